/* Stand-in for the host framework's PortObject: a port of a switch (a bridge port), a managed object
   whose parent key is the switch. It is the switch's interface that the bridge port is on, an
   SnmpInterface, as the switch's poller hands its ports to the interface status poller: its
   ifIndex, admin and oper status are the port's; its port state ("up", "down") is a property. */
package test;

import com.adventnet.nms.topodb.SnmpInterface;

public class PortObject extends SnmpInterface
{
    private static final long serialVersionUID = 1L;

    public long getPortIfIndex() { return getIfIndex(); }
    public int getPortIfAdminStatus() { return getIfAdminStatus(); }
    public int getPortIfOperStatus() { return getIfOperStatus(); }
    public void setPortState(String portState) { setUserProperty("portState", portState); }
}
