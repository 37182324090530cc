/* Stand-in for the log-analysis framework's persistence handle: the Persistence the host framework serves. */
package com.adventnet.la.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

public class PersistenceDBUtil {
    public static Persistence getPersistence() throws DataAccessException {
        try {
            return (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            throw new DataAccessException("The Persistence bean is not available: " + e.getMessage(), e);
        }
    }
}
