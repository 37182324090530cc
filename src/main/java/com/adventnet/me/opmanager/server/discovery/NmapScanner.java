package com.adventnet.me.opmanager.server.discovery;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Scans the /24 network of the address with nmap; true when the scan wrote its XML report.
 */
public class NmapScanner implements Callable<Boolean> {

    private final String ipAddress;

    public NmapScanner(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Boolean call() {
        AutoDiscovery discovery = new AutoDiscovery();
        File report = new File(discovery.nmapXmlPath);
        // The report of an earlier scan is deleted first, so a file left from that scan cannot
        // count as this scan's result.
        report.delete();
        discovery.performNMapForLocalNetwork(ipAddress);
        // An empty report file counts as no report.
        return Boolean.valueOf(report.exists() && report.length() > 0);
    }
}
