/* Stand-in for the host framework's DiscoveryAPI: the discovery log (the framework's DISCOVERYUSER log). */
package com.adventnet.nms.netwatch;

import com.adventnet.nms.util.NmsLogMgr;

public class DiscoveryAPI
{
    /** Writes to the discovery log at level 3. */
    public static void println(String message)
    {
        NmsLogMgr.DISCOVERYUSER.log(message, 3);
    }

    /** Writes to the discovery log at the given level. */
    public static void println(int level, String message)
    {
        NmsLogMgr.DISCOVERYUSER.log(message, level);
    }
}
