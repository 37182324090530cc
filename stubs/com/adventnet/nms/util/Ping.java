/* Stand-in for the host framework's Ping: reachability of a host through the JDK's
 * InetAddress.isReachable (ICMP echo when permitted, else a TCP echo). */
package com.adventnet.nms.util;

import java.net.InetAddress;

public class Ping
{
    private static final int TIMEOUT_MS = 3000;

    /** Whether the host answers, trying up to retries + 1 times. */
    public static boolean ping(String host, int retries)
    {
        if (host == null || host.trim().length() == 0)
        {
            return false;
        }
        try
        {
            InetAddress addr = InetAddress.getByName(host.trim());
            for (int i = 0; i <= Math.max(0, retries); i++)
            {
                if (addr.isReachable(TIMEOUT_MS))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // not resolvable or not reachable
        }
        return false;
    }
}
