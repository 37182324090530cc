/* Stand-in for the configuration-manager add-on's query builder: the add-on and its tables are not installed, so no query is built. */
package com.adventnet.ncm.api;

import com.adventnet.ds.query.SelectQuery;

public class NCMSelectQueryUtil {
    public static SelectQuery getConfigletGroupForUser(Long userId) throws Exception {
        throw new Exception("The configuration-manager add-on is not installed");
    }
}
