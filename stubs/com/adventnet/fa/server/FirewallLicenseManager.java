package com.adventnet.fa.server;

public class FirewallLicenseManager {

    private static final FirewallLicenseManager INSTANCE = new FirewallLicenseManager();

    public static FirewallLicenseManager getInstance() {
        return INSTANCE;
    }
}
