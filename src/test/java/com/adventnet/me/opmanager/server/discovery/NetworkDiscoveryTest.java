/*
 * Discovers one address through NetworkDiscovery against a local SNMP agent and checks that the
 * resulting device takes the type mapped to the agent's sysOID. The test first stores a new device
 * type with its sysOID row, then serves a system group from an in-memory map. discover clears
 * older devices at the address, runs discovery and returns the first OpManagerObject found there.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * The discovery of a list of addresses: what answers SNMP (a small agent on this machine) takes
 * the device type of its sysOID.
 */
class NetworkDiscoveryTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    private static OpManagerObject discover(String address, String[] credentials) throws Exception {
        // Clearing the address first means the lookup below sees only devices that this run adds.
        DiscoveryJobTest.removeDevicesAt(address);
        // The one-address list is the only source of targets; the remaining arguments are null,
        // false or -1.
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(address)), credentials,
            "255.255.255.0", null, false, -1, false);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // Names at the address that are not OpManagerObjects are skipped; if none qualifies, null
        // is returned and the test's assertNotNull fails.
        for (Object name : DiscoveryJobTest.at(address)) {
            ManagedObject mo = topo.getByName((String) name);
            if (mo instanceof OpManagerObject) {
                return (OpManagerObject) mo;
            }
        }
        return null;
    }

    @Test
    void anSnmpDeviceTakesTheTypeOfItsSysOid() throws Exception {
        // The suffix is nanoTime modulo 1000000, so a nanoTime ending in 81234567 gives
        // 1.3.6.1.4.1.99999.234567, likely new on each run.
        String sysOID = "1.3.6.1.4.1.99999." + (System.nanoTime() % 1000000);
        String type = "snmptype_" + System.nanoTime();
        DataObject d = new WritableDataObject();
        Row pack = new Row("DevicePackage");
        pack.set("DEVICETYPE", type);
        // an icon, as the program gives each type it makes (the device lists read it)
        pack.set("ICONNAME", "default.png");
        d.addRow(pack);
        Row oid = new Row("DeviceTypeToSysOID");
        // The sysOID row points at the package row through its DEVICETYPEID, and both are added in
        // one DataObject.
        oid.set("DEVICETYPEID", pack.get("DEVICETYPEID"));
        oid.set("SYSOID", sysOID);
        d.addRow(oid);
        DataAccess.add(d);
        // The map is ordered by OID comparison.
        NavigableMap<OID, Variable> system = new ConcurrentSkipListMap<OID, Variable>();
        system.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("test agent"));
        system.put(new OID("1.3.6.1.2.1.1.2.0"), new OID(sysOID));
        system.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("testagent"));
        // In MIB-II, ipForwarding 2 means the host does not forward.
        system.put(new OID("1.3.6.1.2.1.4.1.0"), new Integer32(2));
        // try-with-resources closes the agent even when an assertion fails.
        try (SnmpTestAgent agent = new SnmpTestAgent("127.0.0.11", system)) {
            OpManagerObject device = discover("127.0.0.11", new String[] {SnmpTestAgent.credential(agent.port)});
            assertNotNull(device);
            assertTrue(device.getIsSNMP());
            assertEquals(type, device.getType());
            assertEquals("testagent", device.getSysName());
        }
    }
}
