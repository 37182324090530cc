package com.adventnet.me.opmanager.server.discovery;

/**
 * A device found reachable by the scan of a single address, to be discovered in depth.
 */
public class NmapObject {

    private String ipAddress;
    private String netMask;

    /**
     * Both values are kept exactly as given; neither is checked or parsed here.
     */
    public NmapObject(String ipAddress, String netMask) {
        this.ipAddress = ipAddress;
        this.netMask = netMask;
    }

    public String getipAddress() {
        return ipAddress;
    }

    public String getNetMask() {
        return netMask;
    }
}
