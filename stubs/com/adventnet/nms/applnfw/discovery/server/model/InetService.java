/* Stand-in for the host framework's InetService: a service (a port) of a device, a managed object
   of the topology database (InetService table where the schema has it). */
package com.adventnet.nms.applnfw.discovery.server.model;

import com.adventnet.nms.topodb.ManagedObject;

public class InetService extends ManagedObject
{
    private static final long serialVersionUID = 1L;

    public int getPortNo()
    {
        return intVal("portNo", 0);
    }

    public void setPortNo(int portNo)
    {
        set("portNo", Integer.valueOf(portNo));
    }

    public String getTargetAddress()
    {
        return str("targetAddress");
    }

    public void setTargetAddress(String targetAddress)
    {
        set("targetAddress", targetAddress);
    }

    /** The device the service runs on. */
    public String getTargetName()
    {
        String t = str("targetName");
        return t == null ? getParentKey() : t;
    }

    public void setTargetName(String targetName)
    {
        set("targetName", targetName);
    }
}
