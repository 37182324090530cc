/* Stand-in for the host framework's TopoObject: a ManagedObject with an address and the SNMP settings to reach it (TopoObject table). */
package com.adventnet.nms.topodb;

import java.util.Vector;

/**
 * Each getter passes a property name to the inherited str, bool or intVal, and for flags and
 * numbers also a default: false, 0, or 161 for snmpport. Each setter stores its value under the
 * same name through set, boxing booleans and ints first.
 */
public class TopoObject extends ManagedObject
{
    private static final long serialVersionUID = 1L;

    public String getIpAddress()
    {
        return str("ipAddress");
    }

    public void setIpAddress(String value)
    {
        set("ipAddress", value);
    }

    public String getNetmask()
    {
        return str("netmask");
    }

    public void setNetmask(String value)
    {
        set("netmask", value);
    }

    public boolean getIsSNMP()
    {
        return bool("isSNMP", false);
    }

    public void setIsSNMP(boolean value)
    {
        set("isSNMP", Boolean.valueOf(value));
    }

    public String getCommunity()
    {
        return str("community");
    }

    public void setCommunity(String value)
    {
        set("community", value);
    }

    public String getWriteCommunity()
    {
        return str("writeCommunity");
    }

    public void setWriteCommunity(String value)
    {
        set("writeCommunity", value);
    }

    public int getSnmpport()
    {
        return intVal("snmpport", 161);
    }

    public void setSnmpport(int value)
    {
        set("snmpport", Integer.valueOf(value));
    }

    public String getVersion()
    {
        return str("version");
    }

    public void setVersion(String value)
    {
        set("version", value);
    }

    public String getUserName()
    {
        return str("userName");
    }

    public void setUserName(String value)
    {
        set("userName", value);
    }

    public String getContextName()
    {
        return str("contextName");
    }

    public void setContextName(String value)
    {
        set("contextName", value);
    }

    public int getSnmpRetries()
    {
        return intVal("snmpRetries", 0);
    }

    public void setSnmpRetries(int value)
    {
        set("snmpRetries", Integer.valueOf(value));
    }

    public int getSnmpTimeout()
    {
        return intVal("snmpTimeout", 0);
    }

    public void setSnmpTimeout(int value)
    {
        set("snmpTimeout", Integer.valueOf(value));
    }

    public boolean getIsNode()
    {
        return bool("isNode", false);
    }

    public void setIsNode(boolean value)
    {
        set("isNode", Boolean.valueOf(value));
    }

    public boolean getIsInterface()
    {
        return bool("isInterface", false);
    }

    public void setIsInterface(boolean value)
    {
        set("isInterface", Boolean.valueOf(value));
    }

    public boolean getIsNetwork()
    {
        return bool("isNetwork", false);
    }

    public void setIsNetwork(boolean value)
    {
        set("isNetwork", Boolean.valueOf(value));
    }

    public boolean getIsDHCP()
    {
        return bool("isDHCP", false);
    }

    public void setIsDHCP(boolean value)
    {
        set("isDHCP", Boolean.valueOf(value));
    }

    public String getWebNMS()
    {
        return str("webNMS");
    }

    public void setWebNMS(String value)
    {
        set("webNMS", value);
    }

    public boolean getIsIpv6()
    {
        return bool("isIpv6", false);
    }

    public void setIsIpv6(boolean value)
    {
        set("isIpv6", Boolean.valueOf(value));
    }

    public String getDomainName()
    {
        return str("domainName");
    }

    public void setDomainName(String value)
    {
        set("domainName", value);
    }
}
