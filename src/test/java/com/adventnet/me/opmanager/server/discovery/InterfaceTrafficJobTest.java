/*
 * Runs one live collection cycle from start to finish and compares the stored delta with what the
 * interface views answer. An SNMP agent in the test serves a value map that the test changes. A
 * Collector started in the test polls that agent. Progress is seen only through the LASTTIMEVALUE
 * of the interface's IntfStats poll in PolledData. The counters are moved between two stored
 * collections and the agent is then closed. The newest raw row's delta time is turned into the
 * received rate that the monitors, graph and report must show.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Interface traffic collection: an interface added through the discovery API gets its traffic
 * poll, with the interval saved through the device API, and the host's data poller collects it
 * from the agent. What the agent counts between two
 * collections (octets of IF-MIB's ifXTable, errors of the ifTable) shows in the interface's
 * monitors, graphs, summary and traffic report; an agent that stops answering adds no row.
 */
class InterfaceTrafficJobTest {

    /**
     * Each test class of this package uses its own loopback address, so its devices do not collide
     * with the others'.
     */
    private static final String ADDRESS = "127.0.40.31";
    /**
     * Column prefixes of ifTable and ifXTable: a column number and the interface index are
     * appended, so IF_TABLE + "14" + ".1" is column 14 of interface 1.
     */
    private static final String IF_TABLE = "1.3.6.1.2.1.2.2.1.";
    private static final String IFX_TABLE = "1.3.6.1.2.1.31.1.1.1.";

    /**
     * Finds the poll through the ManagedObject with the given MOID, whose NAME is the poll's
     * PARENTOBJ. Answers 0 when there is no such poll or no time yet, so a wait with after = 0
     * waits for the first stored collection.
     */
    private static long lastTime(long moID) {
        List<Object[]> rows = OpManagerDBUtil.selectRows("SELECT pd.LASTTIMEVALUE FROM PolledData pd JOIN ManagedObject mo ON mo.NAME=pd.PARENTOBJ"
            + " WHERE pd.NAME='IntfStats' AND mo.MOID=?", moID);
        return rows.isEmpty() || rows.get(0)[0] == null ? 0 : ((Number) rows.get(0)[0]).longValue();
    }

    /**
     * Checks every 100 ms, up to 200 times (about 20 seconds), until the stored time passes after.
     * It then fails the test if the time has not moved.
     */
    private static void waitForAnotherRow(long moID, long after) throws Exception {
        for (int i = 0; i < 200 && lastTime(moID) <= after; i++) {
            Thread.sleep(100);
        }
        assertTrue(lastTime(moID) > after);
    }

    @Test
    void theTrafficThatTheAgentCountsShowsInTheInterfaceViews() throws Exception {
        // Builds the schema and default configuration and marks the modules as started before any
        // API is used, as the other classes here do.
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        // The key sent with every WebApp call in this test.
        String key = SuperAdmin.key();
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("trafficagent");
        SnmpTestAgent.eth0(values, ADDRESS, 10000000);
        // The ifTable counters of interface 1 all start at 100. Only column 14 (ifInErrors) is
        // moved later, by 7, so every other error delta is 0.
        for (int column : new int[] {10, 11, 13, 14, 15, 16, 17, 19, 20}) {
            values.put(new OID(IF_TABLE + column + ".1"), new Counter32(100));
        }
        values.put(new OID(IFX_TABLE + "1.1"), new OctetString("eth0"));
        // ifXTable columns 6 to 13 are the 64-bit octet and packet counters. They start at
        // 5,000,000,000, which is above the 32-bit counter limit of 4,294,967,295, so only
        // Counter64 values can carry them.
        for (int column = 6; column <= 13; column++) {
            values.put(new OID(IFX_TABLE + column + ".1"), new Counter64(5000000000L));
        }
        // the host's data poller, as conf/NmsProcessesBE.conf starts it
        Collector poller = new Collector();
        // Started with no arguments in this JVM; it is shut down after the collections and again
        // in finally.
        poller.callMain(new String[0]);
        SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, values);
        try {
            // Clears any device left at the address by an earlier run before discovering it
            // afresh.
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
            String device = DiscoveryJobTest.discover(ADDRESS, new String[] {SnmpTestAgent.credential(agent.port)});
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            String intf = DiscoveryJobTest.addInterface(key, device);
            long moID = topo.getByName(intf).getMoID();
            // The interval saved here is the value getInterfaceSummary must give back as
            // pollInterval at the end.
            assertTrue(WebApp.call(key, "POST", "/api/json/device/saveInterfaceThreshold", "interfaceName", intf, "failureThreshold", "1", "interval", "4",
                "intfEnabled", "true", "enableIntfUtilTemplate", "off", "enableIntfErrorTemplate", "off", "enableIntfDiscTemplate", "off")
                .contains("threshold.update.success"));

            // the first collection keeps the counters, the second adds a row; then the agent counts traffic and errors
            waitForAnotherRow(moID, 0);
            // The time of the first stored collection; the counters move only after it.
            long first = lastTime(moID);
            // In octets grow by 1,500,000, out octets by 300,000 and in-errors by 7, so the next
            // raw row holds exactly these deltas.
            values.put(new OID(IFX_TABLE + "6.1"), new Counter64(5000000000L + 1500000));
            values.put(new OID(IFX_TABLE + "10.1"), new Counter64(5000000000L + 300000));
            values.put(new OID(IF_TABLE + "14.1"), new Counter32(100 + 7));
            waitForAnotherRow(moID, first);
            long second = lastTime(moID);
            // After the agent is closed, six more seconds pass, and the stored time must not
            // change.
            agent.close();
            Thread.sleep(6000);
            assertEquals(second, lastTime(moID));
            poller.shutDown();

            // The raw table the handler names now; the newest row of the interface is the second
            // collection's.
            String raw = IntfDataTableHandler.getInstance().getIfHCRaw();
            Object[] row = OpManagerDBUtil.selectRows("SELECT DELTATIME, INOCTETS, OUTOCTETS, INERRORS, INUCAST FROM " + raw
                + " WHERE ID=? ORDER BY COLLECTIONTIME DESC", moID).get(0);
            // Compared in order: in octets, out octets, in errors, in unicast packets. The last
            // stays 0 because ifHCInUcastPkts (column 7) never changed.
            assertEquals(Arrays.asList(1500000L, 300000L, 7L, 0L), Arrays.asList(((Number) row[1]).longValue(), ((Number) row[2]).longValue(),
                ((Number) row[3]).longValue(), ((Number) row[4]).longValue()));
            // Bits per second to two decimals: octets × 8 × 1000 / DELTATIME in ms. For example, a
            // delta of 4000 ms gives 1,500,000 × 8 × 1000 / 4000 = 3,000,000.0.
            double rx = Math.round(1500000 * 8 * 1000.0 / ((Number) row[0]).longValue() * 100) / 100.0;
            // Formatted as the server formats speeds, so the monitors answer can be checked by its
            // text.
            String rxText = OpManagerUtil.getInstance().getFormattedIfSpeed(rx);

            String monitors = WebApp.call(key, "GET", "/api/json/device/getInterfaceMonitors", "interfaceName", intf);
            // The seven in-errors must show as a packet count beside the formatted rate.
            assertTrue(monitors.contains(rxText) && monitors.contains("\"7 Packets\""), monitors);
            JSONArray points = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getInterfaceGraphs", "interfaceName", intf, "graphName", "traffic",
                "period", "today")).getJSONArray("graphData").getJSONObject(0).getJSONArray("data");
            // The graph's last point may differ from the computed rate by up to 1.
            assertEquals(rx, points.getJSONObject(points.length() - 1).getDouble("y"), 1);
            assertEquals("4", new JSONObject(WebApp.call(key, "GET", "/api/json/device/getInterfaceSummary", "interfaceName", intf)).getString("pollInterval"));
            JSONObject report = new JSONArray(WebApp.call(key, "GET", "/api/json/v2/device/getIntfTrafficReport", "deviceList", intf, "timePeriod", "Today"))
                .getJSONObject(0).getJSONArray("consolidatedValues").getJSONObject(0);
            // The report's maximum must match the rate to 0.01.
            assertEquals(rx, report.getDouble("exactMaxVal"), 0.01);
        } finally {
            // Runs even after the earlier shutDown and close, so a failed assertion still stops
            // the poller and agent and removes the device.
            poller.shutDown();
            agent.close();
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
        }
    }
}
