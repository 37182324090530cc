/* Stand-in for the host framework's Node: a host of the topology (Node table); its addresses are the IpAddress rows whose parentNode it is. */
package com.adventnet.nms.topodb;

import java.util.Vector;

public class Node extends TopoObject
{
    private static final long serialVersionUID = 1L;

    public Node()
    {
        setIsNode(true);
    }

    /** A node of the name, address and network mask, in the domain. */
    public Node(String name, String ipAddress, String netmask, String domainName)
    {
        this();
        setName(name);
        setIpAddress(ipAddress);
        setNetmask(netmask);
        set("domainName", domainName);
    }

    public String getDnsName()
    {
        return str("dnsName");
    }

    public void setDnsName(String value)
    {
        set("dnsName", value);
    }

    public boolean getIsRouter()
    {
        return bool("isRouter", false);
    }

    public void setIsRouter(boolean value)
    {
        set("isRouter", Boolean.valueOf(value));
    }

    /** Names of this node's interfaces, from the IpAddress table. */
    public Vector getIpaddrs()
    {
        Vector v = new Vector();
        try {
            v.addAll(TableStore.queryColumn("SELECT NAME FROM IpAddress WHERE PARENTNODE=?", getName()));
        } catch (Exception e) {
            TableStore.LOG.fine("IpAddress: " + e);
        }
        return v;
    }
}
