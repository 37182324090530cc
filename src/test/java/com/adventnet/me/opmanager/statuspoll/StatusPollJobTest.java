package com.adventnet.me.opmanager.statuspoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryJobTest;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.wan.RouterInterfaceStatusPoller;
import com.adventnet.me.opmanager.server.wan.RouterPoller;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.CollectedData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.InterfaceCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Status polling and data collection: the device's status tester (its uClass, run by the status
 * poller at its poll interval) hands the device's status poll to the SPOLL provider of
 * polling.conf, which pings the device. A device that answers is up (clear) and its response time
 * is stored in the day's statistics table; one that does not answer (its address moved to the
 * loopback network's broadcast address, to which Linux sends no echo without SO_BROADCAST, so no
 * packet leaves the machine) is down and raises the DEVICE DOWN alarm, which clears when it
 * answers again; the device's address is put back even when a check fails. A device is unmanaged
 * through the device API's bulk operation in a list that names a device no longer there. An
 * interface whose status is polled by ICMP (a router's, polled by its category poller) counts only
 * the failures in a row toward its failure threshold; one polled by the light polling engine that
 * stays down while its oper status changes is not marked up.
 */
class StatusPollJobTest {

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        // the device polling levels, loaded at start from the installation's conf/OpManager
        String home = System.getProperty("server.home");
        System.setProperty("server.home", PureUtils.rootDir);
        try {
            new DBConfPopulator().populate();
        } finally {
            if (home == null) {
                System.clearProperty("server.home");
            } else {
                System.setProperty("server.home", home);
            }
        }
        NmsUtil.webNMSModulesStarted = true;
    }

    private static OpManagerObject device(TopoAPI topo, String ipAddress) throws Exception {
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ipAddress);
        criteria.setProperty("isNode", "true");
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            ManagedObject mo = topo.getByName((String) name);
            if (mo instanceof OpManagerObject) {
                return (OpManagerObject) mo;
            }
        }
        return null;
    }

    private static void moveTo(TopoAPI topo, OpManagerObject device, String ipAddress) throws Exception {
        OpManagerObject moved = (OpManagerObject) topo.getByName(device.getName());
        moved.setIpAddress(ipAddress);
        topo.updateObject(moved, false, false);
    }

    @Test
    void statusFollowsReachabilityAndRaisesThenClearsTheAlarm() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        OpManagerObject old = device(topo, "127.0.0.1");
        if (old != null) {
            for (Object pd : polls.getPollsForAgent(old.getName())) {
                polls.removePoll((PolledData) pd, true);
            }
            alerts.deleteAlert(old.getName() + "_Poll");
            topo.deleteObject(old, false, true);
        }
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList("127.0.0.1")), null,
            "255.255.255.0", null, false, -1, false);
        OpManagerObject device = device(topo, "127.0.0.1");
        String name = device.getName();
        // the alarms that other jobs raised on this machine's own name (its self-monitoring), which 127.0.0.1 takes
        for (Object[] alarm : OpManagerDBUtil.selectRows("select ENTITY from Alert where SOURCE=?", name)) {
            alerts.deleteAlert((String) alarm[0]);
        }
        String statusPoll = "stat\t" + name + "\t2.2.1.16";
        OpManagerStatusPoller tester = (OpManagerStatusPoller) Class.forName(device.getUClass()).getDeclaredConstructor().newInstance();
        long start = System.currentTimeMillis();

        tester.test(topo.getByName(name), topo);
        assertEquals(5, topo.getByName(name).getStatus());
        CollectedData responseTimes = null;
        for (int i = 0; i < 50 && (responseTimes == null || responseTimes.getValues().length == 0); i++) {
            Thread.sleep(100);
            responseTimes = polls.getCollectedData("Device", statusPoll, start, System.currentTimeMillis());
        }
        assertTrue(responseTimes.getValues().length > 0);

        moveTo(topo, device, "127.255.255.255");
        try {
            tester.test(topo.getByName(name), topo);
            assertEquals(1, topo.getByName(name).getStatus());
            Alert down = alerts.getAlert(name + "_Poll");
            assertNotNull(down);
            assertEquals(1, down.getSeverity());
            assertEquals("DEVICE DOWN", EventMgr.getFaultMgr().getPropertiesOfAlert(name + "_Poll").getProperty("ALARMCODE"));
        } finally {
            moveTo(topo, device, "127.0.0.1");
        }
        tester.test(topo.getByName(name), topo);
        assertEquals(5, topo.getByName(name).getStatus());
        assertEquals(5, alerts.getAlert(name + "_Poll").getSeverity());
    }

    /** The status polling that the device API sets (ConfigureMonitoringInterval) is that of the status poll, and its audit entry tells it. */
    @Test
    void theMonitoringIntervalOfTheDeviceApiSetsTheStatusPoll() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        if (device(topo, "127.0.0.73") == null) {
            NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList("127.0.0.73")), null,
                "255.255.255.0", null, false, -1, false);
        }
        String name = device(topo, "127.0.0.73").getName();
        APIUtil.getInstance().setMonitoringInterval(name, "false", null, "2");
        PolledData statusPoll = polls.getPolledData("stat\t" + name + "\t2.2.1.16");
        assertFalse(statusPoll.getActive());
        assertEquals(120, statusPoll.getPeriod());
        String key = SuperAdmin.key();
        WebApp.call(key, "POST", "/api/json/device/ConfigureMonitoringInterval", "name", name, "interval", "1", "pollenabled", "true");
        assertEquals(Boolean.TRUE, APIUtil.getInstance().getMonitoringDetails(name).get("statusPollEnabled"));
        assertEquals(60, polls.getPolledData("stat\t" + name + "\t2.2.1.16").getPeriod());
        // its audit entry tells the status polling that was set
        JSONObject audited = new JSONObject(WebApp.call(key, "GET", "/api/json/reports/getAuditReport")).getJSONArray("auditData").getJSONObject(0);
        assertEquals("Monitoring interval 1 min, status poll true : " + name, audited.getString("DESCRIPTION"));
    }

    @Test
    void theBulkUnmanageOfTheDeviceApiGoesPastANameOfNoDevice() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        DiscoveryJobTest.removeDevicesAt("127.0.0.74");
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList("127.0.0.74")), null,
            "255.255.255.0", null, false, -1, false);
        String name = device(topo, "127.0.0.74").getName();
        try {
            WebApp.call(SuperAdmin.key(), "POST", "/api/json/device/updateBulkManageObjects", "unmanagedList", "gone" + System.nanoTime() + "," + name);
            assertFalse(topo.getByName(name).getManaged());
        } finally {
            DiscoveryJobTest.removeDevicesAt("127.0.0.74");
        }
    }

    /** The interface's address moved to one that answers (true) or does not, and its router polled once. */
    private static SnmpInterface pollAt(TopoAPI topo, OpManagerObject router, PolledData statusPoll, String intf, boolean answers) throws Exception {
        SnmpInterface moved = (SnmpInterface) topo.getByName(intf);
        moved.setIpAddress(answers ? "127.0.0.76" : "127.255.255.255");
        topo.updateObject(moved, false, false);
        new RouterPoller().poll(router, statusPoll, null, null);
        return (SnmpInterface) topo.getByName(intf);
    }

    /** A ping that answers between two failed ones clears the count: three failures apart, of a threshold of 3, keep the interface up. */
    @Test
    void anIcmpPolledInterfaceCountsOnlyFailuresInARow() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        DiscoveryJobTest.removeDevicesAt("127.0.0.75");
        String name = DiscoveryJobTest.discover("127.0.0.75", null);
        OpManagerObject router = (OpManagerObject) topo.getByName(name);
        PolledData statusPoll = ((PollAPI) NmsUtil.getAPI("PollAPI")).getPolledData("stat\t" + name + "\t2.2.1.16");
        SnmpInterface intf = new SnmpInterface("IF-" + name + "-" + System.nanoTime(), "127.0.0.76", "255.255.255.0", null);
        intf.setParentNode(name);
        intf.setIfIndex(2);
        intf.setIfAdminStatus(1);
        intf.setIfOperStatus(1);
        intf.setState(1);
        intf.setStatus(5);
        intf.setManaged(true);
        intf.setStatusPollEnabled(true);
        intf.setFailureThreshold(3);
        topo.addObject(intf);
        OpmStatusPollDAO.getInstance().setStatusPollProtocol((SnmpInterface) topo.getByName(intf.getName()), "ICMP");
        try {
            assertEquals(1, pollAt(topo, router, statusPoll, intf.getName(), false).getFailureCount());
            assertEquals(0, pollAt(topo, router, statusPoll, intf.getName(), true).getFailureCount());
            pollAt(topo, router, statusPoll, intf.getName(), false);
            pollAt(topo, router, statusPoll, intf.getName(), true);
            SnmpInterface polled = pollAt(topo, router, statusPoll, intf.getName(), false);
            assertEquals(1, polled.getState());
            assertEquals(1, polled.getFailureCount());
        } finally {
            OpmStatusPollDAO.getInstance().setStatusPollProtocol((SnmpInterface) topo.getByName(intf.getName()), "SNMP");
            topo.deleteObject(topo.getByName(intf.getName()), false, true);
            DiscoveryJobTest.removeDevicesAt("127.0.0.75");
        }
    }

    /** A down interface whose oper status changes from down (2) to lower layer down (7) stays down. */
    @Test
    void anInterfaceOfTheLightPollingThatStaysDownIsNotMarkedUp() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        DiscoveryJobTest.removeDevicesAt("127.0.0.77");
        String name = DiscoveryJobTest.discover("127.0.0.77", null);
        SnmpInterface intf = new SnmpInterface("IF-" + name + "-" + System.nanoTime(), "127.0.0.78", "255.255.255.0", null);
        intf.setParentNode(name);
        intf.setIfIndex(2);
        intf.setIfAdminStatus(1);
        intf.setIfOperStatus(2);
        intf.setStatus(3);
        intf.setManaged(true);
        intf.setStatusPollEnabled(true);
        topo.addObject(intf);
        try {
            SnmpInterface down = (SnmpInterface) topo.getByName(intf.getName());
            down.setState(2);
            topo.updateObject(down, false, false);
            InterfaceCache cached = new InterfaceCache(new DeviceCache((OpManagerObject) topo.getByName(name)), (SnmpInterface) topo.getByName(intf.getName()));
            RouterInterfaceStatusPoller.getInstance().processData(1, 7, cached);
            SnmpInterface polled = (SnmpInterface) topo.getByName(intf.getName());
            assertEquals(2, polled.getState());
            assertEquals(3, polled.getStatus());
        } finally {
            topo.deleteObject(topo.getByName(intf.getName()), false, true);
            DiscoveryJobTest.removeDevicesAt("127.0.0.77");
        }
    }
}
