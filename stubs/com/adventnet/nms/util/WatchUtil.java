/* Stand-in for the host framework's WatchUtil: IPv4 address arithmetic and name resolution. */
package com.adventnet.nms.util;

import java.net.InetAddress;

public class WatchUtil
{
    /** The address of a host name or address, or null when it cannot be resolved. */
    public static String getIP(String host)
    {
        if (host == null || host.trim().length() == 0)
        {
            return null;
        }
        try
        {
            return InetAddress.getByName(host.trim()).getHostAddress();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** A dotted IPv4 address as a number, or -1 when it is none. */
    public static long getAddrLong(String addr)
    {
        if (addr == null)
        {
            return -1;
        }
        String[] parts = addr.trim().split("\\.");
        if (parts.length != 4)
        {
            return -1;
        }
        long value = 0;
        try
        {
            for (String p : parts)
            {
                int octet = Integer.parseInt(p);
                if (octet < 0 || octet > 255)
                {
                    return -1;
                }
                value = (value << 8) | octet;
            }
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
        return value;
    }

    /** A number as a dotted IPv4 address. */
    public static String convertAddr(long addr)
    {
        return ((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >> 8) & 0xff) + "." + (addr & 0xff);
    }

    /** The network address of an address and its netmask, or null when either is no address. */
    public static String getNetAddr(String addr, String netmask)
    {
        long a = getAddrLong(addr);
        long m = getAddrLong(netmask);
        if (a < 0 || m < 0)
        {
            return null;
        }
        return convertAddr(a & m);
    }

    /** How many addresses a network of this netmask spans, or 0 when the netmask is none. */
    public static long getNumIPs(String network, String netmask)
    {
        long m = getAddrLong(netmask);
        if (m < 0)
        {
            return 0;
        }
        return (~m & 0xffffffffL) + 1;
    }
}
