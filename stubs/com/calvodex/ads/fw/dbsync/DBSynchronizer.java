/* Stand-in for the remote-management framework's database sync: the framework is not installed, so there is no subscriber to sync with. */
package com.calvodex.ads.fw.dbsync;

public class DBSynchronizer {
    public static void syncWithSubscribers() {
    }
}
