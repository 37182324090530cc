/* Stand-in for the host framework's SnmpTest: the application discovery's SNMP checks of a target
   described by an XML element. Discovery of applications by SNMP is the host's engine and is not
   rebuilt here: the check finds nothing. */
package com.adventnet.nms.applnfw.discovery.server;

import com.adventnet.nms.applnfw.discovery.server.model.DiscoveryInfo;

import org.w3c.dom.Element;

public class SnmpTest
{
    public boolean snmpPropertyTest(DiscoveryInfo info, int timeout, String community, Element node)
    {
        return false;
    }

    public String getSnmpValue(DiscoveryInfo info, String community, Element node)
    {
        return null;
    }
}
