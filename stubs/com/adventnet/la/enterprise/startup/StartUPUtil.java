/* Stand-in for the firewall-analyser enterprise add-on's start-up role: the add-on is not installed, so this server is neither its admin server nor its collector. */
package com.adventnet.la.enterprise.startup;

public class StartUPUtil {
    private static final StartUPUtil INSTANCE = new StartUPUtil();

    public static StartUPUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAdminServer() {
        return false;
    }

    public boolean isCollectorServer() {
        return false;
    }

    public boolean validateCollectorReq(String uniqueID, String collectorID) {
        return false;
    }
}
