/* Stand-in for the configuration-manager add-on's lookup helper: its Persistence is the one the host framework serves. */
package com.adventnet.ncm.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class NCMLookupUtil {
    private static final NCMLookupUtil INSTANCE = new NCMLookupUtil();

    public static NCMLookupUtil getInstance() {
        return INSTANCE;
    }

    public Persistence getPersistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }
}
