/* Stand-in for the host framework's Network: a network of the topology (OPMNetwork table); its nodes and addresses are read from the IpAddress rows whose parentNet it is. */
package com.adventnet.nms.topodb;

import java.util.Vector;

public class Network extends TopoObject
{
    private static final long serialVersionUID = 1L;

    public boolean getDiscover()
    {
        return bool("discover", false);
    }

    public void setDiscover(boolean value)
    {
        set("discover", Boolean.valueOf(value));
    }

    private transient Vector ipaddrs;
    private transient Vector nodes;

    public Network()
    {
        setIsNetwork(true);
    }

    /** The network of the address and mask (its name is its address). */
    public Network(String ipAddress, String netmask)
    {
        this();
        setName(ipAddress);
        setIpAddress(ipAddress);
        setNetmask(netmask);
    }

    public Network(String ipAddress, String netmask, String domainName)
    {
        this(ipAddress, netmask);
        set("domainName", domainName);
    }

    /** Addresses in this network, from the IpAddress table; the list is kept with the object. */
    public Vector getIpaddrs()
    {
        if (ipaddrs == null) {
            ipaddrs = column("SELECT NAME FROM IpAddress WHERE PARENTNET=?");
        }
        return ipaddrs;
    }

    /** Nodes with an address in this network, from the IpAddress table. */
    public Vector getNodes()
    {
        if (nodes == null) {
            nodes = column("SELECT DISTINCT PARENTNODE FROM IpAddress WHERE PARENTNET=?");
        }
        return nodes;
    }

    private Vector column(String sql)
    {
        Vector v = new Vector();
        try {
            v.addAll(TableStore.queryColumn(sql, getName()));
        } catch (Exception e) {
            TableStore.LOG.fine("IpAddress: " + e);
        }
        return v;
    }
}
