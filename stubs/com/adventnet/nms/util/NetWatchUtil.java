/* Stand-in for the host framework's NetWatchUtil: the management domain of discovered objects and
 * their names within it. The domain is the server parameter DOMAIN_NAME; a fresh installation has
 * none, and then an object's name is its plain name. */
package com.adventnet.nms.util;

public class NetWatchUtil
{
    /** The management domain of an address: the configured one, or null when there is none. */
    public static String getDomainName(String address)
    {
        String d = NmsUtil.getParameter("DOMAIN_NAME");
        return d == null || d.trim().length() == 0 ? null : d.trim();
    }

    /** The management domain of a network. */
    public static String getDomainNameFromNetwork(String network, String netmask)
    {
        return getDomainName(network);
    }

    /** The name of an object within a domain: the plain name, or name.domain when there is a domain. */
    public static String getRealName(String name, String domainName)
    {
        if (name == null || domainName == null || domainName.trim().length() == 0 || "NULL".equalsIgnoreCase(domainName)
                || name.endsWith("." + domainName))
        {
            return name;
        }
        return name + "." + domainName;
    }

    /** The name of the network of an address and netmask within a domain. */
    public static String getNetAddr(String addr, String netmask, String domainName)
    {
        String net = WatchUtil.getNetAddr(addr, netmask);
        return net == null ? null : getRealName(net, domainName);
    }
}
