/* Stand-in for the log-analysis framework's cache of the firewall-analyser add-on: the add-on is not installed, so no firewall or resource is cached. */
package com.adventnet.la;

public class LaCacheManager {
    private static final LaCacheManager INSTANCE = new LaCacheManager();

    public static LaCacheManager getInstance() {
        return INSTANCE;
    }

    public Object getFirewallId(String deviceName) {
        return null;
    }

    public String getResourceName(String ipAddress) {
        return null;
    }

    public Object getResourceID(String resourceName) {
        return null;
    }
}
