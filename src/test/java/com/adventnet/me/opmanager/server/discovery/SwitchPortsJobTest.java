/*
 * Runs a loopback SNMP agent holding the system values plus a two-port bridge, discovers its
 * address with a v2c credential, and moves the discovered device to Switch through the web API.
 * The test then reads the bridge values back from the device's user properties and its PortObject
 * children. Because the agent answers from the same map the test holds, editing that map later
 * changes what the agent reports, which the test uses to take one port's interface down.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

import test.PortObject;

/**
 * A device moved to the Switch category through the device API (changeCategory) gets its bridge's
 * properties and a port for each bridge port of its agent's BRIDGE-MIB, on the interface that
 * dot1dBasePortIfIndex names; the switch's poller, at its status poll, raises the alarm of a port
 * whose interface goes down.
 */
class SwitchPortsJobTest {

    private static final String ADDRESS = "127.0.50.11";

    @Test
    void aDeviceMovedToSwitchGetsItsBridgePortsAndAPortGoingDownAlarms() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        String key = SuperAdmin.key();
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("switchagent");
        // Bridge port i is put on ifIndex i + 4, so port 1 sits on interface 5 and port 2 on
        // interface 6; each interface gets an ifDescr of "port" + i and admin and oper status 1
        // (up).
        for (int i = 1; i <= 2; i++) {
            values.put(new OID("1.3.6.1.2.1.2.2.1.2." + (i + 4)), new OctetString("port" + i));
            values.put(new OID("1.3.6.1.2.1.2.2.1.7." + (i + 4)), new Integer32(1));
            values.put(new OID("1.3.6.1.2.1.2.2.1.8." + (i + 4)), new Integer32(1));
            values.put(new OID("1.3.6.1.2.1.17.1.4.1.2." + i), new Integer32(i + 4));
        }
        // dot1dBaseNumPorts, dot1dStpRootCost and dot1dStpRootPort, which the checks after the
        // category change expect back as the strings "2", "19" and "1".
        values.put(new OID("1.3.6.1.2.1.17.1.2.0"), new Integer32(2));
        values.put(new OID("1.3.6.1.2.1.17.2.6.0"), new Integer32(19));
        values.put(new OID("1.3.6.1.2.1.17.2.7.0"), new Integer32(1));
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // The agent is given no port, so it listens on any free one; the credential passes that
        // port to discovery.
        try (SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, values)) {
            // Devices left at this address by an earlier run are removed, so the first name found
            // after discovery belongs to this agent.
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
            NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(ADDRESS)),
                new String[] {SnmpTestAgent.credential(agent.port)}, "255.255.255.0", null, false, -1, false);
            String name = (String) DiscoveryJobTest.at(ADDRESS).get(0);
            WebApp.call(key, "POST", "/api/json/device/changeCategory", "deviceName", name, "category", "Switch");

            ManagedObject device = topo.getByName(name);
            assertEquals("2", device.getUserProperty("numPorts"));
            assertEquals("1", device.getUserProperty("rootPort"));
            assertEquals("19", device.getUserProperty("rootCost"));
            Properties ofSwitch = new Properties();
            ofSwitch.setProperty("parentKey", name);
            Vector ports = topo.getObjects("PortObject", ofSwitch);
            assertEquals(2, ports.size());
            PortObject port = (PortObject) topo.getByName(name + "_Port_2");
            // Bridge port 2 maps to ifIndex 2 + 4 = 6, whose ifDescr "port2" becomes the display
            // name.
            assertEquals(6, port.getPortIfIndex());
            assertEquals("port2", port.getDisplayName());

            // Sets ifOperStatus of interface 6 to 2 (down) in the live map; interface 5 stays up.
            values.put(new OID("1.3.6.1.2.1.2.2.1.8.6"), new Integer32(2));
            AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            Alert alert = null;
            // Checks up to 100 times, 100 ms apart; on tries 0, 20, 40, 60 and 80 it builds the
            // device's poller class by reflection and runs its status poll directly.
            for (int i = 0; i < 100 && (alert = alerts.getAlert(port.getName() + "_Poll")) == null; i++) {
                if (i % 20 == 0) {
                    ManagedObject mo = topo.getByName(name);
                    ((OpManagerStatusPoller) Class.forName(mo.getUClass()).getDeclaredConstructor().newInstance()).test(mo, topo);
                }
                Thread.sleep(100);
            }
            assertTrue(alert != null && alert.getSeverity() != 5);
            // Port 1's interface stayed up, so its port must have raised no alarm.
            assertEquals(null, alerts.getAlert(name + "_Port_1_Poll"));
        } finally {
            // Runs even when an assertion fails, so the next run starts without this device.
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
        }
    }
}
