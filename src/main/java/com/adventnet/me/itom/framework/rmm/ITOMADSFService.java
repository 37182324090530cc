/*
 * Runs the ADSFService lifecycle steps (create, start, stop, destroy) only when
 * NmsUtil.isRMMCentral is true; otherwise each call does nothing. The flag is read on every call,
 * so each step follows its value at that moment.
 */
package com.adventnet.me.itom.framework.rmm;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.service.ADSFService;

public class ITOMADSFService extends ADSFService
{
    @Override
    public void create(final DataObject dataObject) {
        if (NmsUtil.isRMMCentral) {
            super.create(dataObject);
        }
    }
    
    @Override
    public void start() throws Exception {
        if (NmsUtil.isRMMCentral) {
            super.start();
        }
    }
    
    @Override
    public void stop() {
        if (NmsUtil.isRMMCentral) {
            super.stop();
        }
    }
    
    @Override
    public void destroy() {
        if (NmsUtil.isRMMCentral) {
            super.destroy();
        }
    }
}
