/* Stand-in for the remote-management add-on's helper: its Persistence is the one the host framework serves. */
package com.me.rmm.ads.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class AdsCommonUtilExtn {
    public static Persistence getPersistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }
}
