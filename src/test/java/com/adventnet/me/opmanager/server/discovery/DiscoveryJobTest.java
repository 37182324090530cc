package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Adding a device by its address. The add (DiscoverySettingsApi.addDevice) is guarded by the
 * device licence, which finds none here, so the test begins behind that check, with the program's
 * discovery of a list of addresses that the add and the API's device list hand on to: 127.0.0.1
 * answers a ping but no SNMP, and is added as a managed device of unknown type and category, with
 * its status poll, in the device cache at once; one whose agent answers only an SNMPv3 user's
 * authenticated requests is added as an SNMP v3 device with that user's credential, and its SNMP
 * target gets the agent's answers. An address that is not one the API's add refuses before that
 * check. The network of a device's default interface, for an IPv6 address, takes the netmask that
 * its network address tells, to the bit.
 */
public class DiscoveryJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    /** Names of the objects at the address. */
    static Vector at(String ipAddress) throws Exception {
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ipAddress);
        return ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getObjectNamesWithProps(criteria);
    }

    /** Removes what an earlier run left at the address: its objects, and with them their polls and alarms. */
    public static void removeDevicesAt(String ipAddress) throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (Object name : at(ipAddress)) {
            ManagedObject mo = topo.getByName((String) name);
            if (mo != null) {
                topo.deleteObject(mo, true, true);
            }
        }
    }

    /** Discovers the address with the credentials (none: by ping alone) and answers the name of its device. */
    public static String discover(String address, String[] credentials) throws Exception {
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(address)), credentials,
            "255.255.255.0", null, false, -1, false);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (Object name : at(address)) {
            if (topo.getByName((String) name) instanceof OpManagerObject) {
                return (String) name;
            }
        }
        return null;
    }

    /** Adds the device's interface of ifIndex 1 through the discovery API and answers its name. */
    static String addInterface(String key, String device) throws Exception {
        WebApp.call(key, "GET", "/api/json/discovery/getAllInterfacesForDevice", "deviceName", device);
        WebApp.call(key, "POST", "/api/json/discovery/updateInterfaces", "deviceName", device, "update", "true", "interfaceIDs", "[1]");
        return new JSONObject(WebApp.call(key, "GET", "/api/json/device/getInterfaces", "name", device)).getJSONArray("interfaces")
            .getJSONObject(0).getString("name");
    }

    @Test
    void addsADeviceThatAnswersAsAManagedDeviceOfUnknownType() throws Exception {
        removeDevicesAt("127.0.0.1");
        // the device cache, loaded before the discovery as the start loads it
        DeviceCacheHandler.getInstance();

        String name = discover("127.0.0.1", null);

        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        assertNotNull(name);
        OpManagerObject device = (OpManagerObject) topo.getByName(name);
        assertEquals("Unknown", device.getType());
        assertEquals("Unknown", device.getCategory());
        assertFalse(device.getIsSNMP());
        assertTrue(device.getManaged());
        assertTrue(device.getMoID() > 0);
        PolledData statusPoll = ((PollAPI) NmsUtil.getAPI("PollAPI")).getPolledData("stat\t" + name + "\t2.2.1.16");
        assertNotNull(statusPoll);
        assertEquals("SPOLL", statusPoll.getProtocol());
        assertEquals(Long.valueOf(device.getMoID()), DeviceCacheHandler.getInstance().getDeviceMoID(name));
    }

    /**
     * A device whose agent answers its SNMPv3 user's authenticated requests alone is discovered as
     * an SNMP v3 device with that user's credential, and its SNMP target gets the agent's answers.
     */
    @Test
    void discoversADeviceThatAnswersAnAuthenticatedSnmpV3UserAsAnSnmpV3Device() throws Exception {
        String address = "127.0.5.31";
        removeDevicesAt(address);
        try (SnmpTestAgent agent = new SnmpTestAgent(address, 0, SnmpTestAgent.system("v3agent"), "opmv3user", "opmv3authpass")) {
            String name = discover(address, new String[] {SnmpTestAgent.v3Credential(agent.port, "opmv3user", "opmv3authpass")});
            OpManagerObject device = (OpManagerObject) ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
            assertTrue(device.getIsSNMP());
            assertEquals("v3", device.getVersion());
            SnmpTarget target = OPMSNMPUtils.getSnmpTarget(device);
            target.setObjectID(".1.3.6.1.2.1.1.5.0");
            assertEquals("v3agent", target.snmpGet());
        }
    }

    /** The add through the API refuses an address with an octet above 255 as an invalid address. */
    @Test
    void addRefusesAnAddressWithAnOctetAbove255() throws Exception {
        new DBConfPopulator().populate();
        String answer = WebApp.call(SuperAdmin.key(), "POST", "/api/json/discovery/addDevice", "deviceName", "300.1.1.1");
        assertEquals(5121, new JSONObject(answer).getJSONObject("error").getInt("code"), answer);
    }

    /** An IPv6 device's network fd00:0:0:10::0 (its address with the last group 0, as discovery gives it) is a /60 network. */
    @Test
    void theNetworkOfAnIpv6DeviceTakesTheNetmaskOfItsNetworkAddress() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String device = "v6dev-" + System.nanoTime();
        String network = "fd00:0:0:10::0";
        if (topo.getNet(network) != null) {
            topo.deleteObject(topo.getNet(network), false, false);
        }
        try {
            DiscoveryUtil.getInstance().addDefaultInterface(device, "fd00:0:0:10::1", network, null, true);
            Network net = topo.getNet(network);
            assertNotNull(net);
            assertEquals("ffff:ffff:ffff:fff0:0:0:0:0", net.getNetmask());
        } finally {
            if (topo.getNet(network) != null) {
                topo.deleteObject(topo.getNet(network), false, false);
            }
            OpManagerDBUtil.updateRows("delete from IpAddress where NAME=?", "IF-" + device);
            OpManagerDBUtil.updateRows("delete from TopoObject where NAME=?", "IF-" + device);
        }
    }
}
