/* Stand-in for the host framework's SnmpInterface: an interface of an SNMP node (SnmpInterface table),
   of type "Interface". */
package com.adventnet.nms.topodb;

import java.util.Objects;
import java.util.Vector;

public class SnmpInterface extends IpAddress
{
    private static final long serialVersionUID = 1L;

    public SnmpInterface()
    {
        setType("Interface");
    }

    /** An interface of the name, address and network mask, in the domain. */
    public SnmpInterface(String name, String ipAddress, String netmask, String domainName)
    {
        this();
        setName(name);
        setIpAddress(ipAddress);
        setNetmask(netmask);
        setDomainName(domainName);
    }

    public long getIfIndex()
    {
        return longVal("ifIndex", 0L);
    }

    public void setIfIndex(long value)
    {
        set("ifIndex", Long.valueOf(value));
    }

    public String getIfDescr()
    {
        return str("ifDescr");
    }

    public void setIfDescr(String value)
    {
        set("ifDescr", value);
    }

    public String getIfName()
    {
        return str("ifName");
    }

    public void setIfName(String value)
    {
        set("ifName", value);
    }

    public String getIfAlias()
    {
        return str("ifAlias");
    }

    public void setIfAlias(String value)
    {
        set("ifAlias", value);
    }

    public long getIfSpeed()
    {
        return longVal("ifSpeed", 0L);
    }

    public void setIfSpeed(long value)
    {
        set("ifSpeed", Long.valueOf(value));
    }

    public long getIfSpeedIn()
    {
        return longVal("ifSpeedIn", 0L);
    }

    public void setIfSpeedIn(long value)
    {
        set("ifSpeedIn", Long.valueOf(value));
    }

    public long getIfSpeedOut()
    {
        return longVal("ifSpeedOut", 0L);
    }

    public void setIfSpeedOut(long value)
    {
        set("ifSpeedOut", Long.valueOf(value));
    }

    public int getIfAdminStatus()
    {
        return intVal("ifAdminStatus", 0);
    }

    public void setIfAdminStatus(int value)
    {
        set("ifAdminStatus", Integer.valueOf(value));
    }

    public int getIfOperStatus()
    {
        return intVal("ifOperStatus", 0);
    }

    public void setIfOperStatus(int value)
    {
        set("ifOperStatus", Integer.valueOf(value));
    }

    public String getPhysAddr()
    {
        return str("physAddr");
    }

    public void setPhysAddr(String value)
    {
        set("physAddr", value);
    }

    public String getPhysMedia()
    {
        return str("physMedia");
    }

    public void setPhysMedia(String value)
    {
        set("physMedia", value);
    }

    public String getIfCircuitID()
    {
        return str("ifCircuitID");
    }

    public void setIfCircuitID(String value)
    {
        set("ifCircuitID", value);
    }

    public boolean getHcTraffic()
    {
        return bool("hcTraffic", false);
    }

    public void setHcTraffic(boolean value)
    {
        set("hcTraffic", Boolean.valueOf(value));
    }

    public boolean getIsSubInterface()
    {
        return bool("isSubInterface", false);
    }

    public void setIsSubInterface(boolean value)
    {
        set("isSubInterface", Boolean.valueOf(value));
    }

    public String getHostNetmask()
    {
        return str("hostNetmask");
    }

    public void setHostNetmask(String value)
    {
        set("hostNetmask", value);
    }

    public String getParentDNS()
    {
        return str("parentDNS");
    }

    public void setParentDNS(String value)
    {
        set("parentDNS", value);
    }

    /** The address of the node the interface belongs to. */
    public void setParentIp(String value)
    {
        set("parentIp", value);
    }

    public void setIfIndex(Long value)
    {
        set("ifIndex", value);
    }

    /** The same interface of a device: the same parent node and ifIndex and, for a sub-interface,
        which shares its parent's ifIndex, the same address. */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof SnmpInterface)) return false;
        SnmpInterface si = (SnmpInterface) other;
        return getIfIndex() == si.getIfIndex() && Objects.equals(getParentNode(), si.getParentNode())
            && getIsSubInterface() == si.getIsSubInterface()
            && (!getIsSubInterface() || Objects.equals(getIpAddress(), si.getIpAddress()));
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getParentNode(), Long.valueOf(getIfIndex()));
    }
}
