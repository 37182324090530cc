/* Stand-in for the flow-analyser enterprise add-on's collector details: the add-on is not installed, so no collector is registered and this server is none. */
package com.adventnet.nfaee.util;

import java.util.ArrayList;
import java.util.List;

public class CollectorDetails {
    private long collID = -1L;
    private String uniqueID;
    private String collectorName;

    public static List getAllCollDetails() {
        return new ArrayList();
    }

    public static String getCollIDforRouter(Long routerID) {
        return "";
    }

    public long getCollID() {
        return collID;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public String getCollectorName() {
        return collectorName;
    }
}
