package com.adventnet.me.opmanager.server.discovery;

import java.util.concurrent.Callable;

/**
 * Reads the computers of the Active Directory domain from its domain controller; true when some
 * were found (they are in AutoDiscovery.adDeviceMap).
 */
public class ADScanner implements Callable<Boolean> {

    private final String domainName;
    private final String domainController;

    public ADScanner(String domainName, String domainController) {
        this.domainName = domainName;
        this.domainController = domainController;
    }

    /**
     * The result comes from the static AutoDiscovery.adDeviceMap, not from this scan alone, so
     * entries put there by another scan also make it true.
     */
    public Boolean call() {
        new AutoDiscovery().getDevicesFromAD(domainName, domainController);
        return Boolean.valueOf(!AutoDiscovery.adDeviceMap.isEmpty());
    }
}
