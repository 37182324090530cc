/*
 * Tests that SNMP VLAN discovery stores a switch's VLANs with their ports and stores none for a
 * host. Two local SNMP agents answer from OID-to-value maps that each test fills. Discovery first
 * adds the devices; then either the web API's discoverVLANs call or VlanDiscoveryServer runs the
 * VLAN discovery, and the results are read back through the device API, VlanUtil and
 * VlanObjectPersistence. Each test deletes stored VLANs and devices at its addresses before it
 * starts and again in its finally block, so repeated runs start from the same state.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.calvodex.opmanager.server.vlan.db.VlanObjectPersistence;
import com.calvodex.opmanager.server.vlan.discovery.VlanDiscoveryServer;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * The VLANs of a switch (the discovery API's discoverVLANs, through WebApp): a switch answering
 * Q-BRIDGE-MIB (VLAN 10 "users" on bridge ports 1 and 2, ifIndexes 1 and 2; VLAN 20 "voice" on
 * port 3) gets its VLANs with their interfaces, listed by the device API's getDeviceVlans and
 * getAllVlans; a host answering no VLAN table gets none.
 */
class VlanDiscoveryJobTest {

    /**
     * Loopback addresses, one for each agent, so the switch and the host are discovered as
     * separate devices.
     */
    private static final String SWITCH = "127.0.40.11";
    private static final String HOST = "127.0.40.12";

    /**
     * Adds a description value to the agent's base answers at the OID put here. Discovery can then
     * read it along with the name that SnmpTestAgent.system supplies.
     */
    private static NavigableMap<OID, Variable> system(String sysName) {
        NavigableMap<OID, Variable> values = SnmpTestAgent.system(sysName);
        values.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("test agent"));
        return values;
    }

    /** Whether each VLAN listed has its ports stored. */
    private static boolean withPorts(JSONArray vlans) {
        // Returns false as soon as one VLAN has no ifIndexes stored, and true for an empty array.
        // The polling loop therefore also checks the count, so it does not stop before any VLAN is
        // listed.
        for (int i = 0; i < vlans.length(); i++) {
            // The lookup key is the stored object's "name" field, not its "vlanName". The
            // assertions below use the same key.
            if (VlanUtil.getInstance().getIfIndexesForVlan(vlans.getJSONObject(i).getString("name")).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Test
    void theVlansOfASwitchAnsweringQBridgeAreAddedWithTheirPortsAndAHostGetsNone() throws Exception {
        // Loads the schema and the configuration data, then marks the modules as started so the
        // API calls below are accepted.
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        String key = SuperAdmin.key();
        NavigableMap<OID, Variable> bridge = system("vlanswitch");
        // Bridge port n maps to ifIndex n, and its port VLAN is 10 when port < 3, else 20. So
        // ports 1 and 2 fall in VLAN 10 and port 3 in VLAN 20.
        for (int port = 1; port <= 3; port++) {
            bridge.put(new OID("1.3.6.1.2.1.17.1.4.1.2." + port), new Integer32(port));
            bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.5.1.1." + port), new Gauge32(port < 3 ? 10 : 20));
        }
        // The VLAN names and status values are indexed by VLAN id. Status 1 is read back below as
        // "active".
        bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.3.1.1.10"), new OctetString("users"));
        bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.3.1.1.20"), new OctetString("voice"));
        bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.3.1.5.10"), new Integer32(1));
        bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.3.1.5.20"), new Integer32(1));
        // Try-with-resources closes both agents even when an assertion fails. The finally block
        // then removes what discovery stored.
        try (SnmpTestAgent switchAgent = new SnmpTestAgent(SWITCH, bridge); SnmpTestAgent hostAgent = new SnmpTestAgent(HOST, system("vlanhost"))) {
            for (String address : new String[] {SWITCH, HOST}) {
                // Clears VLANs and devices left by an earlier run, so the first lookup below finds
                // only this run's objects.
                VlanObjectPersistence.PERSISTENCE.deleteVlans(address);
                DiscoveryJobTest.removeDevicesAt(address);
            }
            NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(SWITCH)),
                new String[] {SnmpTestAgent.credential(switchAgent.port)}, "255.255.255.0", null, false, -1, false);
            NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(HOST)),
                new String[] {SnmpTestAgent.credential(hostAgent.port)}, "255.255.255.0", null, false, -1, false);
            // Takes the first object found at each address, so both discovery calls above must
            // have stored their device by the time they return.
            String switchName = (String) DiscoveryJobTest.at(SWITCH).get(0);
            String hostName = (String) DiscoveryJobTest.at(HOST).get(0);

            // the host first: its discovery is over once the switch's VLANs are there
            String answer = WebApp.call(key, "POST", "/api/json/discovery/discoverVLANs", "deviceName", hostName + "," + switchName);
            // The answer is only an acknowledgement; the VLANs are stored later. The loop below
            // waits for them.
            assertTrue(answer.contains("webclient.vlan.discovery.initiated"), answer);
            String listed = null;
            JSONArray vlans = new JSONArray();
            // the VLANs are stored one at a time, each before its ports
            for (int i = 0; i < 100 && !(vlans.length() == 2 && withPorts(vlans)); i++) {
                Thread.sleep(100);
                listed = WebApp.call(key, "GET", "/api/json/device/getDeviceVlans", "deviceName", switchName);
                // Any answer that is not a JSON array, such as a message key, counts as no VLANs
                // yet.
                vlans = listed.startsWith("[") ? new JSONArray(listed) : new JSONArray();
            }
            // The last raw answer is the failure message, so a timeout shows what the API
            // returned.
            assertEquals(2, vlans.length(), listed);
            // The assertions expect VLAN 10 to be listed first, ahead of VLAN 20.
            assertEquals("users", vlans.getJSONObject(0).getString("vlanName"));
            assertEquals(10, vlans.getJSONObject(0).getInt("vlanIndex"));
            assertEquals("active", vlans.getJSONObject(0).getString("vlanStatus"));
            // Ports 1 and 2 map to ifIndexes 1 and 2 through the port table filled above, so VLAN
            // 10 yields [1, 2] and VLAN 20 yields [3].
            assertEquals(Arrays.asList(1, 2), VlanUtil.getInstance().getIfIndexesForVlan(vlans.getJSONObject(0).getString("name")));
            assertEquals(Arrays.asList(3), VlanUtil.getInstance().getIfIndexesForVlan(vlans.getJSONObject(1).getString("name")));
            assertTrue(WebApp.call(key, "GET", "/api/json/device/getAllVlans").contains(vlans.getJSONObject(1).getString("name")));
            answer = WebApp.call(key, "GET", "/api/json/device/getDeviceVlans", "deviceName", hostName);
            // The host's agent answers no VLAN table, so its lookup returns the not-found message
            // instead of an array.
            assertTrue(answer.contains("webclient.vlan.notfound"), answer);
        } finally {
            // Runs after every outcome, so a failed run leaves no devices or VLANs at these
            // addresses.
            for (String address : new String[] {SWITCH, HOST}) {
                VlanObjectPersistence.PERSISTENCE.deleteVlans(address);
                DiscoveryJobTest.removeDevicesAt(address);
            }
        }
    }

    @Test
    void aRediscoveryStoresTheChangedNameAndStatusOfAnExistingVlan() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NavigableMap<OID, Variable> bridge = system("vlanswitch2");
        // One port, mapped to ifIndex 1, in VLAN 10, named "users" with status 1.
        bridge.put(new OID("1.3.6.1.2.1.17.1.4.1.2.1"), new Integer32(1));
        bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.5.1.1.1"), new Gauge32(10));
        bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.3.1.1.10"), new OctetString("users"));
        bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.3.1.5.10"), new Integer32(1));
        String address = "127.0.40.13";
        try (SnmpTestAgent agent = new SnmpTestAgent(address, bridge)) {
            VlanObjectPersistence.PERSISTENCE.deleteVlans(address);
            DiscoveryJobTest.removeDevicesAt(address);
            // Discovers the device through the shared helper, which returns its name.
            String switchName = DiscoveryJobTest.discover(address, new String[] {SnmpTestAgent.credential(agent.port)});
            // startVlanDiscovery takes a list of managed objects, so the one object is wrapped.
            List sw = Arrays.asList(((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(switchName));
            // The first run stores VLAN 10 as "users". The values are changed only after it
            // returns, so the second run sees different answers.
            VlanDiscoveryServer.getInstance().startVlanDiscovery(sw, false);
            bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.3.1.1.10"), new OctetString("staff"));
            // Status 2 is expected back as "notInService" below.
            bridge.put(new OID("1.3.6.1.2.1.17.7.1.4.3.1.5.10"), new Integer32(2));
            VlanDiscoveryServer.getInstance().startVlanDiscovery(sw, false);
            // The second call's results are read right after it returns, without waiting, so the
            // update must already be stored. get(0) works because the switch has a single VLAN.
            Map<String, Object> vlan = VlanObjectPersistence.PERSISTENCE.getDeviceVlanInfo(switchName, null).get(0);
            assertEquals("staff", vlan.get("vlanName"));
            assertEquals("notInService", vlan.get("vlanStatus"));
        } finally {
            VlanObjectPersistence.PERSISTENCE.deleteVlans(address);
            DiscoveryJobTest.removeDevicesAt(address);
        }
    }
}
