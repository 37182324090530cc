/* Stand-in for the persistence framework's IPHandler: whether an address answers. */
package com.adventnet.persistence.fos;

public class IPHandler
{
    public static boolean ping(String ip)
    {
        return FOSUtil.reachable(ip);
    }
}
