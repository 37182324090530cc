package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.process.ProcessDetails;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.NavigableMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Deleting a device as the API's deleteDevice does (DiscoverySettingsApi.deleteObject, a
 * DeleteObject for each device) by a user who may write discovery: with the system settings of a
 * new installation an SNMP device (a small agent on this machine), status polled by the host's
 * status poller, its status polled over SNMP and a threshold on its poll through the device API,
 * leaves the topology, and its polls, SNMP credential mapping and rows of the device (status poll
 * protocol, time added, hardware, threshold, a trap's alarm, a process monitor) go with it;
 * discovered again, it is polled and clear at once, not a poll interval after its last poll nor
 * critical from its old alarm. More than ten names deleted at once through the API (the bulk
 * deletion, DeleteDevices) take the devices' SNMP credential mappings, status poll protocols and
 * times added with them, so that the devices discovered again are status polled over SNMP.
 */
class DeleteDeviceJobTest {

    /**
     * Address of the single-device test and the first device of the bulk test. Each test removes
     * what an earlier run left there before it discovers.
     */
    private static final String ADDRESS = "127.0.0.63";
    private static String key;
    private static DBServer statusPoller;

    @BeforeAll
    static void schema() throws Exception {
        // The order matters: the schema, then the module's data, then the module flag and the
        // settings read over that data.
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        // the settings as the start reads them, after the module's data
        OpManagerServerUtil.getSystemSettings();
        // Key of the super admin, used by every WebApp.call in this class.
        key = SuperAdmin.key();
        // the host's status poller, as conf/NmsProcessesBE.conf starts it
        statusPoller = new DBServer();
        // Without this poller running, discover would wait out its 30 seconds and fail on the
        // status assertion.
        statusPoller.callMain(null);
    }

    @AfterAll
    static void stop() {
        // Stops the poller started in schema so that it does not outlive the class.
        statusPoller.shutDown();
    }

    /** The device at the address, discovered with the credential, once the status poller found it clear. */
    private static String discover(String address, String credential) throws Exception {
        // Netmask 255.255.255.0. The credential array holds only the agent's credential.
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(address)),
            new String[] {credential}, "255.255.255.0", null, false, -1, false);
        // The first name at the address. Callers remove earlier devices at it first, so this is
        // the new device.
        String name = (String) DiscoveryJobTest.at(address).get(0);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // Checks every 100 ms, at most 300 times (30 seconds), for status 5, the status the poller
        // gives a clear device.
        for (int i = 0; i < 300 && topo.getByName(name).getStatus() != 5; i++) {
            Thread.sleep(100);
        }
        // Asserted after the loop so that a timeout fails here instead of returning a device that
        // is not yet clear.
        assertEquals(5, topo.getByName(name).getStatus());
        return name;
    }

    /** How many rows of the device there are in DeviceStatusPollProps, OpmDeviceDetails, HardwareComponent, ThresholdObjects, Alert and ProcessDetails. */
    private static long rows(String name, long moID, String threshold) {
        // One number: the sum of six counts. One row in each table gives 6, and none gives 0. The
        // bind values follow the order of the placeholders: name, moID, moID, threshold, name,
        // moID.
        return ((Number) OpManagerDBUtil.selectRows("SELECT (SELECT COUNT(*) FROM DeviceStatusPollProps WHERE MONAME=?)"
            + " + (SELECT COUNT(*) FROM OpmDeviceDetails WHERE MOID=?) + (SELECT COUNT(*) FROM HardwareComponent WHERE MOID=?)"
            + " + (SELECT COUNT(*) FROM ThresholdObjects WHERE NAME=?) + (SELECT COUNT(*) FROM Alert WHERE SOURCE=?)"
            + " + (SELECT COUNT(*) FROM ProcessDetails WHERE DEVICEID=?)", name, moID, moID, threshold, name, moID).get(0)[0]).longValue();
    }

    @Test
    void aDeviceDeletedByAUserWhoMayWriteDiscoveryLeavesWithItsPollsAndRowsAndIsPolledAtOnceWhenDiscoveredAgain() throws Exception {
        NavigableMap<OID, Variable> system = SnmpTestAgent.system("deleteagent");
        // The agent's sysDescr.0.
        system.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("test agent"));
        DiscoveryJobTest.removeDevicesAt(ADDRESS);
        String name;
        // The agent answers only during discovery. Everything after it works on the stored device.
        try (SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, system)) {
            name = discover(ADDRESS, SnmpTestAgent.credential(agent.port));
        }
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        long moID = topo.getByName(name).getMoID();
        assertFalse(polls.getPollsForAgent(name).isEmpty());
        assertFalse(CredentialsUtil.getInstance().getSnmpCredMapDO(moID).isEmpty());
        // Status polling over SNMP every 15, which stores the device's row in
        // DeviceStatusPollProps.
        WebApp.call(key, "POST", "/api/json/device/ConfigureMonitoringInterval", "name", name, "interval", "15", "protocol", "SNMP");
        // A threshold on the "stat" poll. Its name is read below to count its ThresholdObjects
        // row.
        WebApp.call(key, "POST", "/api/json/device/updateThresholdForPerfMonitors", "selectedGraphs", "[{\"isGraphNeeded\":\"true\","
            + "\"policyName\":\"stat\",\"name\":\"" + name + "\",\"graphName\":\"stat\"}]", "thresholdName", "stat", "yaxisText", "ms",
            "type", "", "interval", "15", "failureThreshold", "1", "timeAvg", "false", "criticalThresholdValue", "500");
        // A polled data key is tab separated: poll name, device name, then the OID.
        String threshold = (String) polls.getPolledData("stat\t" + name + "\t2.2.1.16").getThresholdNames().get(0);
        // The trap's alarm gives the Alert row with this source that rows counts.
        Event linkDown = new Event();
        linkDown.setSource(name);
        linkDown.setEntity(name + "_Trap-linkDown");
        linkDown.setSeverity(1);
        linkDown.setText("Link down");
        linkDown.setTime(System.currentTimeMillis());
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(linkDown);
        ProcessMonitorDBUtil.getInstance().addProcess(moID, new ProcessDetails("sleep", "/bin/sleep", "", false, false), "SNMP");
        // 6 means one row of the device in each of the six tables before the deletion.
        assertEquals(6, rows(name, moID, threshold));

        Properties user = new Properties();
        // The only permission this user holds is discoveryWrite.
        user.put("PERMISSIONS", Collections.singleton("discoveryWrite"));
        APIThreadLocal.set(user);
        try {
            // BEING_PROCESSED means the deletion runs after the call returns, so the loop below
            // waits for it.
            assertEquals(DiscoverySettingsApi.BEING_PROCESSED, DiscoverySettingsApi.deleteObject("admin", "-", name));
        } finally {
            // Cleared in finally so that later tests on this thread do not run as this user.
            APIThreadLocal.remove();
        }
        // Waits up to 30 seconds until the device, its polls and all six kinds of rows are gone.
        for (int i = 0; i < 300 && (topo.getByName(name) != null || !polls.getPollsForAgent(name).isEmpty() || rows(name, moID, threshold) > 0); i++) {
            Thread.sleep(100);
        }
        assertNull(topo.getByName(name));
        assertTrue(polls.getPollsForAgent(name).isEmpty());
        assertTrue(CredentialsUtil.getInstance().getSnmpCredMapDO(moID).isEmpty());
        assertEquals(0, rows(name, moID, threshold));

        try (SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, system)) {
            // Same agent, same address, same name. discover asserts the device is clear right
            // after the rediscovery.
            assertEquals(name, discover(ADDRESS, SnmpTestAgent.credential(agent.port)));
        }
        DiscoveryJobTest.removeDevicesAt(ADDRESS);
    }

    /** A pair set by the address of a managed device (mode passive, rmConfirmed) deletes that device and is made. */
    @Test
    void aPairSetByTheAddressOfAManagedDeviceDeletesThatDeviceAndIsMade() throws Exception {
        DiscoveryJobTest.removeDevicesAt("127.0.0.65");
        DiscoveryJobTest.removeDevicesAt("127.0.0.66");
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // Discovered by ping alone.
        long primary = topo.getByName(DiscoveryJobTest.discover("127.0.0.65", null)).getMoID();
        String secondary = DiscoveryJobTest.discover("127.0.0.66", null);
        // Passive mode names the secondary by address. rmConfirmed lets the pair take the place of
        // the managed device at that address.
        String answer = WebApp.call(key, "POST", "/api/json/hamonitoring/configurePair", "mode", "passive", "primaryMOID", String.valueOf(primary),
            "secondaryIP", "127.0.0.66", "rmConfirmed", "true");
        // The answer itself is the failure message.
        assertTrue(answer.contains("webclient.action.message"), answer);
        // The device at the secondary address is deleted after the call returns. This waits up to
        // 30 seconds.
        for (int i = 0; i < 300 && topo.getByName(secondary) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(topo.getByName(secondary));
        assertEquals("127.0.0.66", OpManagerDBUtil.selectValue("SELECT SECONDARYIP FROM HAMonitoringDetails WHERE PRIMARYMOID=?", primary));
        // The secondary is already gone, so only the primary is removed.
        DiscoveryJobTest.removeDevicesAt("127.0.0.65");
    }

    /** The secondary of an active pair, deleted after its primary (each with ten other names, the bulk deletion), leaves the device cache. */
    @Test
    void theSecondaryOfAnActivePairDeletedAfterItsPrimaryLeavesTheDeviceCache() throws Exception {
        DiscoveryJobTest.removeDevicesAt("127.0.4.65");
        DiscoveryJobTest.removeDevicesAt("127.0.4.66");
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String primary = DiscoveryJobTest.discover("127.0.4.65", null);
        String secondary = DiscoveryJobTest.discover("127.0.4.66", null);
        WebApp.call(key, "POST", "/api/json/hamonitoring/configurePair", "mode", "active", "primaryMOID", String.valueOf(topo.getByName(primary).getMoID()),
            "secondaryMOID", String.valueOf(topo.getByName(secondary).getMoID()));
        // Checks that the cache marks the secondary as paired before any deletion.
        assertEquals(1, DeviceCacheHandler.getInstance().getDevice(secondary).getHAMode());
        // Ten names that match no device. With them each call names eleven, more than ten, which
        // takes the bulk deletion.
        String others = ",none1,none2,none3,none4,none5,none6,none7,none8,none9,none10";
        // The primary is deleted first. This order is the case under test.
        for (String name : new String[] {primary, secondary}) {
            WebApp.call(key, "POST", "/api/json/discovery/deleteDevice", "deviceName", name + others);
            // Up to 10 seconds for the device to leave the cache.
            for (int i = 0; i < 100 && DeviceCacheHandler.getInstance().getDeviceMoID(name) != null; i++) {
                Thread.sleep(100);
            }
            assertNull(DeviceCacheHandler.getInstance().getDeviceMoID(name));
        }
    }

    /** The rows of the two devices in SNMPCredentialMap, OpmDeviceDetails and DeviceStatusPollProps. */
    private static long mapRows(String[] names, long[] moIDs) {
        // One row of each device in each of the three tables gives 6.
        return ((Number) OpManagerDBUtil.selectRows("SELECT (SELECT COUNT(*) FROM SNMPCredentialMap WHERE MOID IN (?,?))"
            + " + (SELECT COUNT(*) FROM OpmDeviceDetails WHERE MOID IN (?,?)) + (SELECT COUNT(*) FROM DeviceStatusPollProps WHERE MONAME IN (?,?))",
            moIDs[0], moIDs[1], moIDs[0], moIDs[1], names[0], names[1]).get(0)[0]).longValue();
    }

    /**
     * Eleven names deleted at once through the API (the bulk deletion; two of them devices, status
     * polled over SNMP) leave no row of the devices in the three tables, and the devices discovered
     * again are status polled over SNMP under their new ids.
     */
    @Test
    void elevenNamesDeletedAtOnceLeaveNoRowsOfTheDevicesWhichAddedAgainArePolledOverSnmp() throws Exception {
        String[] addresses = {ADDRESS, "127.0.0.64"};
        String[] names = new String[2];
        long[] moIDs = new long[2];
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // Round 0 discovers, configures and deletes. Round 1 discovers again and checks that the
        // rows are back under the new ids.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 2; i++) {
                NavigableMap<OID, Variable> system = SnmpTestAgent.system("bulkagent" + i);
                DiscoveryJobTest.removeDevicesAt(addresses[i]);
                try (SnmpTestAgent agent = new SnmpTestAgent(addresses[i], system)) {
                    names[i] = discover(addresses[i], SnmpTestAgent.credential(agent.port));
                }
                moIDs[i] = topo.getByName(names[i]).getMoID();
                WebApp.call(key, "POST", "/api/json/device/ConfigureMonitoringInterval", "name", names[i], "interval", "15", "protocol", "SNMP");
                // The row must carry the current moID. In round 1, a row left under the old id
                // would fail here.
                assertEquals(moIDs[i], ((Number) OpManagerDBUtil.selectValue("SELECT MOID FROM DeviceStatusPollProps WHERE MONAME=?", names[i])).longValue());
            }
            assertEquals(6, mapRows(names, moIDs));
            if (round == 0) {
                // Two devices and nine other names make eleven, which takes the bulk deletion.
                WebApp.call(key, "POST", "/api/json/discovery/deleteDevice", "deviceName", String.join(",", names) + ",none1,none2,none3,none4,none5,none6,none7,none8,none9");
                // Asserted without waiting: the bulk deletion has finished when the call answers.
                assertNull(topo.getByName(names[0]));
                assertNull(topo.getByName(names[1]));
                assertEquals(0, mapRows(names, moIDs));
            }
        }
        DiscoveryJobTest.removeDevicesAt(addresses[0]);
        DiscoveryJobTest.removeDevicesAt(addresses[1]);
    }
}
