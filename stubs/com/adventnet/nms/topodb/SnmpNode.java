/* Stand-in for the host framework's SnmpNode: a node that answers SNMP (SnmpNode table). */
package com.adventnet.nms.topodb;

import java.util.Vector;

public class SnmpNode extends Node
{
    private static final long serialVersionUID = 1L;

    public String getSysOID()
    {
        return str("sysOID");
    }

    public void setSysOID(String value)
    {
        set("sysOID", value);
    }

    public String getSysDescr()
    {
        return str("sysDescr");
    }

    public void setSysDescr(String value)
    {
        set("sysDescr", value);
    }

    public String getSysName()
    {
        return str("sysName");
    }

    public void setSysName(String value)
    {
        set("sysName", value);
    }

    /** Whether the node answers only part of the interface extensions table (ifXTable). */
    public boolean getPartialIfx()
    {
        return bool("partialIfx", false);
    }

    public void setPartialIfx(boolean value)
    {
        set("partialIfx", Boolean.valueOf(value));
    }
}
