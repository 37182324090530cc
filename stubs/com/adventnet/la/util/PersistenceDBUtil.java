/* Stand-in for the log-analysis framework's persistence handle: the Persistence the host framework serves. */
package com.adventnet.la.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class PersistenceDBUtil {
    public static Persistence getPersistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }
}
