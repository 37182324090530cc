/* Stand-in for the host framework's IpAddress: an address of a node in a network (IpAddress table). */
package com.adventnet.nms.topodb;

import java.util.Vector;

public class IpAddress extends TopoObject
{
    private static final long serialVersionUID = 1L;

    public String getParentNode()
    {
        return str("parentNode");
    }

    public void setParentNode(String value)
    {
        set("parentNode", value);
    }

    public String getParentNet()
    {
        return str("parentNet");
    }

    public void setParentNet(String value)
    {
        set("parentNet", value);
    }

    public IpAddress()
    {
        setIsInterface(true);
    }
}
