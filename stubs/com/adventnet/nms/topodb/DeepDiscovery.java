/* Stand-in for the host framework's DeepDiscovery engine: the addresses given are handed to the
   program's own discovery of a list of devices (NetworkDiscovery), which reaches each device with
   the credentials given and adds what answers; a run is complete when that discovery returns. */
package com.adventnet.nms.topodb;

import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class DeepDiscovery
{
    private volatile boolean completed;

    public void deepDiscovery(HashMap addresses, String[] credentials, long rangeID, Properties userProps)
    {
        discover(new ArrayList(addresses.values()), credentials);
    }

    public void deepDiscovery(HashMap addresses, String[] credentials, long rangeID, String category)
    {
        discover(new ArrayList(addresses.values()), credentials);
    }

    public void deepDiscovery(String ipAddress, String[] credentials, long rangeID, String deviceType, String category)
    {
        List devices = new ArrayList();
        devices.add(ipAddress);
        discover(devices, credentials);
    }

    private void discover(List devices, String[] credentials)
    {
        boolean ipv6 = !devices.isEmpty() && String.valueOf(devices.get(0)).indexOf(':') != -1;
        try {
            NetworkDiscovery.getInstance().startDiscovery(null, null, devices, credentials, "255.255.255.0", null, false, -1, ipv6);
        } finally {
            completed = true;
        }
    }

    public boolean getIsCompleted()
    {
        return completed;
    }

    /** No network tables are kept for a discovery run. */
    public void cleanupNetworkTables(long rangeID)
    {
    }
}
