/* Stand-in for the firewall-analyser enterprise add-on's admin server: the add-on is not installed, so no operator has collectors. */
package com.adventnet.la.enterprise;

import java.util.ArrayList;
import java.util.List;

public class AdminServerUtil {
    private static final AdminServerUtil INSTANCE = new AdminServerUtil();

    public static AdminServerUtil getInstance() {
        return INSTANCE;
    }

    public List getColIdForOprUser(String userID) {
        return new ArrayList();
    }
}
