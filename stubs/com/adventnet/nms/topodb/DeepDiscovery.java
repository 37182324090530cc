/* Stand-in for the host framework's DeepDiscovery engine. Reaching devices to discover them is the
   host's engine and is not rebuilt here: a discovery run finds nothing and is complete at once. */
package com.adventnet.nms.topodb;

import java.util.HashMap;
import java.util.Properties;

public class DeepDiscovery
{
    private volatile boolean completed;

    public void deepDiscovery(HashMap addresses, String[] credentials, long rangeID, Properties userProps)
    {
        completed = true;
    }

    public void deepDiscovery(HashMap addresses, String[] credentials, long rangeID, String category)
    {
        completed = true;
    }

    public void deepDiscovery(String ipAddress, String[] credentials, long rangeID, String deviceType, String category)
    {
        completed = true;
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
