/* Stand-in for the host framework's SwitchDiscoveryUtil: reads a switch's bridge (BRIDGE-MIB) through
   the target given. The switch gets its number of ports (dot1dBaseNumPorts) and the spanning tree's
   root port and cost (dot1dStpRootPort, dot1dStpRootCost) as its properties numPorts, rootPort and
   rootCost; each bridge port of dot1dBasePortIfIndex becomes a PortObject of the switch, named
   <switch>_Port_<port>, on the switch's interface of that ifIndex (its ifDescr, ifAdminStatus and
   ifOperStatus read from the ifTable), and the switch is stored with its properties. An agent that
   does not answer gives no property and no port. */
package test;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

public class SwitchDiscoveryUtil
{
    private static final String[] BRIDGE = {".1.3.6.1.2.1.17.1.2.0", ".1.3.6.1.2.1.17.2.7.0", ".1.3.6.1.2.1.17.2.6.0"};
    private static final String[] PROPERTIES = {"numPorts", "rootPort", "rootCost"};
    private static final String PORT_IFINDEX = ".1.3.6.1.2.1.17.1.4.1.2";
    private static final String IF_ENTRY = ".1.3.6.1.2.1.2.2.1.";

    public void queryAndSetPropertiesForSwitch(SwitchObject switchObject, SnmpTarget target)
    {
        target.setObjectIDList(BRIDGE);
        SnmpVarBind[] binds = target.snmpGetVariableBindings();
        for (int i = 0; binds != null && i < binds.length; i++) {
            if (binds[i].getVariable() != null && binds[i].getErrindex() == 0) {
                switchObject.setUserProperty(PROPERTIES[i], binds[i].getVariable().toString());
            }
        }
    }

    public void addPortObjects(SwitchObject switchObject, TopoAPI api, SnmpTarget target)
    {
        target.setObjectIDList(new String[] {PORT_IFINDEX});
        SnmpVarBind[][] rows = target.snmpGetAllVariableBindings();
        try {
            for (int i = 0; rows != null && i < rows.length; i++) {
                String port = rows[i][0].getObjectID().toString().substring(PORT_IFINDEX.length() + 1);
                String ifIndex = rows[i][0].getVariable().toString();
                target.setObjectIDList(new String[] {IF_ENTRY + "2." + ifIndex, IF_ENTRY + "7." + ifIndex, IF_ENTRY + "8." + ifIndex});
                String[] intf = target.snmpGetList();
                if (intf == null) {
                    continue;
                }
                PortObject portObject = new PortObject();
                portObject.setName(switchObject.getName() + "_Port_" + port);
                portObject.setDisplayName(intf[0]);
                portObject.setParentKey(switchObject.getName());
                portObject.setIfIndex(Long.parseLong(ifIndex));
                portObject.setIfDescr(intf[0]);
                portObject.setIfAdminStatus(Integer.parseInt(intf[1]));
                portObject.setIfOperStatus(Integer.parseInt(intf[2]));
                portObject.setStatus(OpManagerUtil.getInstance().getIntfStatus(portObject.getIfAdminStatus(), portObject.getIfOperStatus()));
                api.addObject(portObject);
            }
            api.updateObject(switchObject, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
