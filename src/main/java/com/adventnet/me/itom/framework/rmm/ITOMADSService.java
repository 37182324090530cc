/*
 * Exposes ADSService as a Service whose create, start, stop and destroy pass through to the parent
 * only when NmsUtil.isRMMCentral is true, and otherwise do nothing. Exceptions from the parent
 * reach the caller unchanged. The flag is checked separately on each call.
 */
package com.adventnet.me.itom.framework.rmm;

import com.adventnet.mfw.service.Service;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.me.rmm.util.ADSService;

public class ITOMADSService extends ADSService implements Service
{
    
    @Override
    public void create(final DataObject dataObject) throws Exception {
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
    public void stop() throws Exception {
        if (NmsUtil.isRMMCentral) {
            super.stop();
        }
    }
    
    @Override
    public void destroy() throws Exception {
        if (NmsUtil.isRMMCentral) {
            super.destroy();
        }
    }
}
