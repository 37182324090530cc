/* Stand-in for the firewall-analyser enterprise add-on's collector sync: the add-on is not installed, so there is no collector to sync. */
package com.adventnet.la.enterprise.dc;

public class SyncUtil {
    private static final SyncUtil INSTANCE = new SyncUtil();

    public static SyncUtil getInstance() {
        return INSTANCE;
    }

    public void setUnManageFWStatus() {
    }
}
