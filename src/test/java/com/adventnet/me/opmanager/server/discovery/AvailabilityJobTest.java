package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.HourlyAvailabilityArchive;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtXmlParser;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * A device that stops answering its status polls (SNMP, or the default ICMP) is down until it
 * answers again: the change of state that the status poll writes reaches the topology listeners,
 * which record the down time, and the availability report of the archived hour shows it.
 */
class AvailabilityJobTest {

    private static final String ADDRESS = "127.0.2.45";

    /** Outside 127.0.0.0/8, which the loopback answers whole: it answers pings while on the loopback interface. */
    private static final String ICMP_ADDRESS = "198.18.2.45";

    private static long count(String table, Object id) {
        return ((Number) OpManagerDBUtil.selectValue("select count(*) from " + table + " where ELEMENTID=?", id)).longValue();
    }

    /** Status polls of the device until its count of rows in the table is the one expected. */
    private static void pollUntil(String device, String table, Object id, long expected) throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // Checks every 100 ms for about 10 s but polls only every 20th time, about every 2 s, so
        // at most 5 polls.
        for (int i = 0; i < 100 && count(table, id) != expected; i++) {
            if (i % 20 == 0) {
                ManagedObject mo = topo.getByName(device);
                ((OpManagerStatusPoller) Class.forName(mo.getUClass()).getDeclaredConstructor().newInstance()).test(mo, topo);
            }
            Thread.sleep(100);
        }
        assertEquals(expected, count(table, id));
    }

    /** Archives the hour, as at its end, and asserts the availability report of that hour shows the device below 100 %. */
    private static void assertReportedDown(String key, String device, long hour) throws Exception {
        String hourly = AvailabilityDataTableHandler.getInstance().getTableName("ElementAvailabilityHourly");
        // The hour's rows are deleted first, so the rerun writes them afresh.
        OpManagerDBUtil.updateRows("delete from " + hourly + " where COLLECTIONTIME=?", new Timestamp(hour + 3600000));
        Vector jobs = (Vector) DataMgmtXmlParser.getInstance().getAllArchiveList().get("ElementAvailabilityHourly");
        new HourlyAvailabilityArchive().reRunArchive((Properties[]) jobs.toArray(new Properties[0]), hour, hour + 3600000, false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(hour);
        // The hour in the local time zone, used for the report's startHour and endHour.
        int at = calendar.get(Calendar.HOUR_OF_DAY);
        String report = WebApp.call(key, "GET", "/api/json/reports/getReportsData", "reportID", "223", "viewAs", "json", "show", "Show Report",
            "startTime", String.valueOf(hour), "startHour", String.valueOf(at), "endTime", String.valueOf(hour), "endHour", String.valueOf(at + 1));
        JSONArray rows = new JSONArray(report).getJSONObject(0).getJSONArray("graphDetails");
        // Starts at 100, so a device missing from the report fails the assertion.
        double available = 100;
        for (int i = 0; i < rows.length(); i++) {
            available = device.equals(rows.getJSONObject(i).getString("name")) ? rows.getJSONObject(i).getDouble("avail") : available;
        }
        assertTrue(available < 100, report);
    }

    private static String key;

    /** The start of the current hour, once at least three minutes of it are left for a test's down time. */
    private static long hour() throws Exception {
        // At 10:58:30, 90 s are left, under 180 s, so this sleeps 91 s to 11:00:01.
        long left = 3600000 - System.currentTimeMillis() % 3600000;
        if (left < 180000) {
            Thread.sleep(left + 1000);
        }
        return System.currentTimeMillis() / 3600000 * 3600000;
    }

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        key = SuperAdmin.key();
    }

    /** Adds the address to the loopback interface, or removes it ("add", "del"). */
    private static void loopback(String change, String address) throws Exception {
        // Waits for the command to finish. Its exit status is not read.
        new ProcessBuilder("ip", "addr", change, address + "/32", "dev", "lo").inheritIO().start().waitFor();
    }

    @Test
    void aDeviceInTheDefaultIcmpStatusPollThatStopsAnsweringHasItsDownTimeInTheAvailabilityReport() throws Exception {
        // The address must be on the loopback before discovery so that it answers pings.
        loopback("add", ICMP_ADDRESS);
        DiscoveryJobTest.removeDevicesAt(ICMP_ADDRESS);
        try {
            String device = DiscoveryJobTest.discover(ICMP_ADDRESS, null);
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            long id = topo.getByName(device).getMoID();
            long hour = hour();

            // With the address gone, pings go unanswered and the poll records a down start.
            loopback("del", ICMP_ADDRESS);
            pollUntil(device, "DownTimeStart", id, 1);
            Thread.sleep(2000);
            loopback("add", ICMP_ADDRESS);
            // Once the address answers again, its down start row goes and one DownTime row is
            // left.
            pollUntil(device, "DownTimeStart", id, 0);
            assertEquals(1L, count(AvailabilityDataTableHandler.getInstance().getTableName("DownTime"), id));
            assertReportedDown(key, device, hour);
        } finally {
            // Removes the address again, since it was added back.
            loopback("del", ICMP_ADDRESS);
            DiscoveryJobTest.removeDevicesAt(ICMP_ADDRESS);
        }
    }

    @Test
    void aDeviceDownForItsStatusPollsHasItsDownTimeInTheAvailabilityReport() throws Exception {
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("availagent");
        SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, values);
        DiscoveryJobTest.removeDevicesAt(ADDRESS);
        try {
            String device = DiscoveryJobTest.discover(ADDRESS, new String[] {SnmpTestAgent.credential(agent.port)});
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            // Switched to SNMP, so closing the agent makes the status poll fail.
            WebApp.call(key, "POST", "/api/json/v2/device/updateStatusPollProtocol", "name", device, "protocol", "SNMP");
            long id = topo.getByName(device).getMoID();
            long hour = hour();

            agent.close();
            pollUntil(device, "DownTimeStart", id, 1);
            // down for whole seconds, which the hour's down time counts
            Thread.sleep(2000);
            agent = new SnmpTestAgent(ADDRESS, values);
            // The new agent's port is written to the device so that the next poll reaches it.
            OpManagerDBUtil.updateRows("update TopoObject set SNMPPORT=? where NAME=?", agent.port, device);
            pollUntil(device, "DownTimeStart", id, 0);
            assertEquals(1L, count(AvailabilityDataTableHandler.getInstance().getTableName("DownTime"), id));

            assertReportedDown(key, device, hour);
        } finally {
            // Closes whichever agent is current, the first or its replacement.
            agent.close();
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
        }
    }
}
