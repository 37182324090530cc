/*
 * Drives the utilisation threshold of one discovered interface with a running Collector polling a
 * SnmpTestAgent, whose 64-bit in-octets counter the test advances between collections. Collections
 * are detected through the IntfStats poll's LASTTIMEVALUE, alarms by searching listAlarms for the
 * interface's IF_UTIL_ entity, and the interface status through getInterfaces. Each wait polls
 * every 100 ms up to a limit. The static key must be set by the test before any helper calls the
 * web API. The finally block stops the poller before closing the agent and removing the device.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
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
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Interface thresholds: an interface whose utilisation threshold, saved through the device API,
 * is below its traffic raises the utilisation alarm after the saved number of collections, and
 * the alarm clears once the threshold is raised above the traffic.
 */
class InterfaceThresholdJobTest {

    private static final String ADDRESS = "127.0.2.52";
    /**
     * ifHCInOctets of ifIndex 1 in the IF-MIB, the only counter the test advances.
     */
    private static final OID IN_OCTETS = new OID("1.3.6.1.2.1.31.1.1.1.6.1");

    /**
     * Shared by the helpers and assigned at the start of the test.
     */
    private static String key;

    private static long lastTime(long moID) {
        List<Object[]> rows = OpManagerDBUtil.selectRows("SELECT pd.LASTTIMEVALUE FROM PolledData pd JOIN ManagedObject mo ON mo.NAME=pd.PARENTOBJ"
            + " WHERE pd.NAME='IntfStats' AND mo.MOID=?", moID);
        // Gives 0 when the poll has no row yet or no last time, so a wait after 0 waits for the
        // first collection.
        return rows.isEmpty() || rows.get(0)[0] == null ? 0 : ((Number) rows.get(0)[0]).longValue();
    }

    /** Waits for the next collection, the agent having counted the octets of 1 Mbit/s over 4 s before it. */
    private static long nextCollection(long moID, long after, NavigableMap<OID, Variable> values, boolean traffic) throws Exception {
        if (traffic) {
            // 500000 octets are 4,000,000 bits; over the 4 s poll interval that is 1 Mbit/s, or 10
            // % of the 10 Mbit/s interface.
            values.put(IN_OCTETS, new Counter64(((Counter64) values.get(IN_OCTETS)).getValue() + 500000));
        }
        // Waits at most 200 × 100 ms = 20 s for the last collection time to pass the given one.
        for (int i = 0; i < 200 && lastTime(moID) <= after; i++) {
            Thread.sleep(100);
        }
        assertTrue(lastTime(moID) > after);
        // The new time becomes the next call's lower bound.
        return lastTime(moID);
    }

    private static JSONObject alarm(String entity) throws Exception {
        String list = WebApp.call(key, "GET", "/api/json/alarm/listAlarms");
        // no alarm: an answer that is no list
        JSONArray alarms = list.startsWith("[") ? new JSONArray(list) : new JSONArray();
        for (int i = 0; i < alarms.length(); i++) {
            // Returns the first alarm with the entity, or null when none matches.
            if (entity.equals(alarms.getJSONObject(i).optString("entity"))) {
                return alarms.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject waitForAlarm(String entity, String severity) throws Exception {
        // Waits up to 100 × 100 ms = 10 s; the last answer is returned even if it is null or of
        // another severity, leaving the caller's assertion to fail.
        for (int i = 0; i < 100 && (alarm(entity) == null || !severity.equals(alarm(entity).getString("severityString"))); i++) {
            Thread.sleep(100);
        }
        return alarm(entity);
    }

    /** The interface's status once it is the expected one (it follows the alarm), else after 5 s. */
    private static String status(String device, String expected) throws Exception {
        String status = null;
        for (int i = 0; i < 50 && !expected.equals(status); i++) {
            // The first read is made at once; only the later ones wait.
            if (i > 0) {
                Thread.sleep(100);
            }
            // Reads the status of the first listed interface.
            status = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getInterfaces", "name", device)).getJSONArray("interfaces")
                .getJSONObject(0).getString("status");
        }
        return status;
    }

    private static void saveUtilThreshold(String intf, String threshold, String rearm) throws Exception {
        // Sets two failures in a row at a 4 s interval, which matches the counter step of
        // nextCollection. Only the attention level is set, with max as the comparison, and the
        // error and discard templates are off.
        assertTrue(WebApp.call(key, "POST", "/api/json/device/saveInterfaceThreshold", "interfaceName", intf, "failureThreshold", "2", "interval", "4",
            "intfEnabled", "true", "enableIntfUtilTemplate", "on", "utilizationThresholdValueForAttention", threshold,
            "utilizationThresholdValueForTrouble", "", "utilizationThresholdValueForCritical", "", "utilizationRearmValue", rearm,
            "utilizationThresholdType", "max", "enableIntfErrorTemplate", "off", "enableIntfDiscTemplate", "off").contains("threshold.update.success"));
    }

    @Test
    void aThresholdBelowTheTrafficRaisesTheUtilisationAlarmAfterTheFailureCountAndItsRearmClearsIt() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        key = SuperAdmin.key();
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("thresholdagent");
        SnmpTestAgent.eth0(values, ADDRESS, 10000000);
        // 5000000000 is above 2^32 (4294967296), a start value that only a 64-bit counter can
        // hold.
        values.put(IN_OCTETS, new Counter64(5000000000L));
        Collector poller = new Collector();
        // Starts the poller that runs the collections; the finally block shuts it down.
        poller.callMain(new String[0]);
        SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, values);
        try {
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
            String device = DiscoveryJobTest.discover(ADDRESS, new String[] {SnmpTestAgent.credential(agent.port)});
            String intf = DiscoveryJobTest.addInterface(key, device);
            long moID = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(intf).getMoID();
            // The alarm's entity key, for example IF_UTIL_42 for moID 42.
            String entity = "IF_UTIL_" + moID;
            // 1 % of 10 Mbit/s, twice in a row
            saveUtilThreshold(intf, "1", "0.5");

            // the first collection keeps the counters; the second's 10 % is the first failure, the third's raises the alarm
            long time = nextCollection(moID, 0, values, false);
            time = nextCollection(moID, time, values, true);
            // Gives a second so that an alarm raised after this single failure would appear before
            // the null check.
            Thread.sleep(1000);
            assertNull(alarm(entity));
            time = nextCollection(moID, time, values, true);
            JSONObject raised = waitForAlarm(entity, "Attention");
            assertEquals(device, raised.getString("deviceName"), raised.toString());
            JSONObject props = new JSONObject(WebApp.call(key, "GET", "/api/json/alarm/alarmProperties", "entity", entity));
            assertEquals(Arrays.asList("IF_UTIL_DOWN_" + moID, "IF_UTIL_DOWN", intf), Arrays.asList(props.getString("ALARMCODE"), props.getString("EVENTTYPE"),
                props.getString("InterfaceName")));
            // Status 3 follows the Attention alarm; status waits up to 5 s for it.
            assertEquals("3", status(device, "3"));

            // With a 50 % threshold and a 40 % rearm, the next 10 % collection falls below the
            // rearm and clears the alarm.
            saveUtilThreshold(intf, "50", "40");
            nextCollection(moID, time, values, true);
            assertEquals("Clear", waitForAlarm(entity, "Clear").getString("severityString"));
            props = new JSONObject(WebApp.call(key, "GET", "/api/json/alarm/alarmProperties", "entity", entity));
            assertEquals(Arrays.asList("IF_UTIL_UP_" + moID, "IF_UTIL_UP"), Arrays.asList(props.getString("ALARMCODE"), props.getString("EVENTTYPE")));
            // Status 5 follows the cleared alarm.
            assertEquals("5", status(device, "5"));
        } finally {
            poller.shutDown();
            agent.close();
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
        }
    }
}
