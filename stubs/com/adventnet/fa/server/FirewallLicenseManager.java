/* Stand-in for the firewall-analyser add-on's licence manager: no licence of the add-on is found, so it manages no device and no licence update succeeds. */
package com.adventnet.fa.server;

public class FirewallLicenseManager {
    private static final FirewallLicenseManager INSTANCE = new FirewallLicenseManager();

    public static FirewallLicenseManager getInstance() {
        return INSTANCE;
    }

    public int getUnManagedDeviceCount() {
        return 0;
    }

    /** No licence to update: "failure". */
    public String getLicenseUpdateResult(String devices, long collectorID, String userName) {
        return "failure";
    }

    public void updateCollLicStatus(String devices, long collectorID, String userName) {
    }

    public void resetDeviceLicense() {
    }
}
