/*
 * Tests performance polling end to end against one SNMP agent on a loopback address, whose answers
 * come from the shared concurrent map VALUES. A test can change a value at any time and later
 * polls see the new value. start loads the schema, starts the agent and a data Collector that
 * passes poll results to GenerateEvent; stop shuts the Collector down before closing the agent.
 * Each test puts its own OIDs in VALUES, rediscovers the device through device(), and adds a
 * monitor through monitor() the way the device API does. It may then shorten the poll to one
 * second and wait with await for stored values or alarms.
 */
package com.adventnet.me.opmanager.server.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.discovery.SnmpTestAgent;
import com.adventnet.me.opmanager.server.realtime.MonitorListener;
import com.adventnet.me.opmanager.server.realtime.RealTimeParams;
import com.adventnet.me.opmanager.server.util.CustomGraphHandler;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.DevicePackageUtil;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Performance polling: a monitor associated to a device the way the device API does it (the
 * device's SNMP port, community and version, a critical threshold, APIUtil.savePolledData) is
 * polled by the host's data poller (started as NmsProcessesBE.conf starts it) from a small SNMP
 * agent on this machine; the value lands in the day's statistics table, and a value above the
 * threshold raises the program's threshold alarm (GenerateEvent), which a value at or below the
 * re-arm value clears. Then the rules it rests on: a failure threshold of two polls, an alarm the
 * user clears raised again, a monitor of several instances and one of an expression over OIDs, a
 * device that does not answer.
 */
class PerformancePollJobTest {

    /**
     * The one address every test polls. Only the closed-port test sends its polls to a different
     * port.
     */
    private static final String AGENT_ADDRESS = "127.0.0.13";
    /** What the agent answers: each OID's value, in OID order for walks. */
    private static final NavigableMap<OID, Variable> VALUES = new ConcurrentSkipListMap<OID, Variable>();
    /**
     * Created once for all tests and read through agentPort when each test builds its credential.
     */
    private static SnmpTestAgent agent;
    private static int agentPort;
    /**
     * The data poller all tests share. It is stopped in stop before the agent closes.
     */
    private static Collector poller;

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        // Base answers every discovery needs: a description, an object id and a name. The last
        // test changes the object id for a while and restores it.
        VALUES.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("test agent"));
        VALUES.put(new OID("1.3.6.1.2.1.1.2.0"), new OID("1.3.6.1.4.1.99999.1"));
        VALUES.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("perfagent"));
        agent = new SnmpTestAgent(AGENT_ADDRESS, VALUES);
        agentPort = agent.port;
        // the host's data poller, as conf/NmsProcessesBE.conf starts it
        poller = new Collector();
        // Starts the collector with the fault handler class name, so threshold results reach
        // GenerateEvent and become alarms.
        poller.callMain(new String[] {"POLL_TO_FAULT", GenerateEvent.class.getName()});
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops polling first, so no poll is sent to the agent after it closes.
        poller.shutDown();
        agent.close();
        remove(AGENT_ADDRESS);
    }

    /** Removes the objects at the address, and with them their polls. */
    private static void remove(String address) throws Exception {
        // Finds every object stored with this address, not only the device, so interfaces and
        // other children go too.
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", address);
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            ManagedObject mo = topo.getByName((String) name);
            // A name can fail to resolve if it was deleted together with an earlier object in this
            // loop, so null is skipped.
            if (mo != null) {
                topo.deleteObject(mo, false, true);
            }
        }
    }

    /** The device at the address, discovered afresh with an SNMP v2c credential of the port. */
    private static OpManagerObject device(String address, int port) throws Exception {
        // Removes the earlier copy first, so each test gets a freshly discovered device with the
        // port it passes in.
        remove(address);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", address);
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(address)),
            new String[] {SnmpTestAgent.credential(port)}, "255.255.255.0", null, false, -1, false);
        // Returns the first OpManagerObject at the address. It returns null when discovery stored
        // none, which the first test checks.
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            if (topo.getByName((String) name) instanceof OpManagerObject) {
                return (OpManagerObject) topo.getByName((String) name);
            }
        }
        return null;
    }

    /**
     * Associates a monitor of the OID as the device API does, with a critical threshold (above 50,
     * re-armed at 40 or below) of the failure threshold given, none when that is null; its poll.
     */
    private static PolledData monitor(OpManagerObject mo, String oid, String failureThreshold) throws Exception {
        // Defaults the monitor type to "node", a single value. The several-instances test passes
        // "multiple".
        return monitor(mo, oid, "node", failureThreshold);
    }

    private static PolledData monitor(OpManagerObject mo, String oid, String type, String failureThreshold) throws Exception {
        // The nanoTime suffix makes each monitor name unique, so tests in the same run never share
        // a poll. The poll key below is name, device and OID joined by tabs.
        String name = "PerfMon" + System.nanoTime();
        Properties graph = new Properties();
        graph.setProperty(GraphConstants.GRAPHNAME, name);
        graph.setProperty(GraphConstants.GRAPHID, "1");
        graph.setProperty(GraphConstants.OID, oid);
        graph.setProperty(GraphConstants.TIMEINTERVAL, "60");
        graph.setProperty(GraphConstants.GRAPHTYPENAME, type);
        graph.setProperty(GraphConstants.PROTOCOLNAME, "SNMP");
        // A null failure threshold turns the threshold off, but the property is still stored as
        // "1".
        graph.setProperty("THRESHOLDENABLED", String.valueOf(failureThreshold != null));
        graph.setProperty(GraphConstants.FAILURETHRESHOLD, failureThreshold == null ? "1" : failureThreshold);
        // Critical when the value is above 50, re-armed at 40 or below. The placeholders make the
        // messages the tests expect, such as "<name> is 75, above 50" and "<name> is back at 20".
        JSONObject threshold = new JSONObject().put("criticalThresholdValue", "50").put("criticalThresholdType", ">")
            .put("criticalMessage", "$MONITOR is $CURRENTVALUE, above $THRESHOLDVALUE").put("rearmValue", "40")
            .put("clrMessage", "$MONITOR is back at $CURRENTVALUE");
        Set<Properties> thresholds = new HashSet<Properties>();
        thresholds.add(APIUtil.getInstance().getThresholdPropertyFor(OpmCommonUtil.Severity.CRITICAL, threshold));
        graph.put("thresholdSet", thresholds);
        // The poll uses the device's own SNMP port, community and version. This is why the
        // closed-port test changes the port before calling here.
        graph.setProperty("port", String.valueOf(mo.getSnmpport()));
        graph.setProperty("community", mo.getCommunity());
        graph.setProperty("snmpVersion", mo.getVersion());
        // savePolledData returns the graph configuration message on success, so any other answer
        // fails the test here.
        assertEquals(NmsUtil.GetString("webclient.devices.details.graphconf"), APIUtil.getInstance().savePolledData(mo.getName(), graph));
        return ((PollAPI) NmsUtil.getAPI("PollAPI")).getPolledData(name + "\t" + mo.getName() + "\t" + oid);
    }

    /** Shortens the poll's interval to a second, through the poll API. */
    private static void everySecond(PolledData pd) throws Exception {
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        // Fetches the stored poll again by key instead of changing the caller's copy, then saves
        // the new one-second period through modifyPoll.
        PolledData p = polls.getPolledData(pd.getKey());
        p.setPeriod(1);
        polls.modifyPoll(p, false);
    }

    private static Double[] values(PolledData pd, long start) {
        try {
            // Values collected from start until now. Checked exceptions are wrapped as
            // IllegalStateException so the method can be used inside BooleanSupplier lambdas.
            return ((PollAPI) NmsUtil.getAPI("PollAPI")).getCollectedValues(pd.getKey(), start, System.currentTimeMillis()).getValues();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Checks at most 150 times at 100 ms, about fifteen seconds. The final assertTrue fails
        // the test if the condition never held.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Alert alarm(PolledData pd) {
        // A node monitor's alarm entity is the poll id as a string. A monitor of several instances
        // uses id_instance, as in the walk test.
        return alarm(String.valueOf(pd.getId()));
    }

    private static Alert alarm(String entity) {
        try {
            return ((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert(entity);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Double last(PolledData pd, long start) {
        Double[] v = values(pd, start);
        // null when nothing has been collected yet, so await conditions can test for null first.
        return v.length == 0 ? null : v[v.length - 1];
    }

    @Test
    void aMonitorIsPolledStoredAndItsThresholdRaisesThenClearsAnAlarm() throws Exception {
        String oid = ".1.3.6.1.4.1.99999.7.0";
        // 75 is above the threshold of 50, so the first poll raises the alarm. The failure
        // threshold is 1.
        VALUES.put(new OID(oid), new Gauge32(75));
        OpManagerObject mo = device(AGENT_ADDRESS, agentPort);
        assertNotNull(mo);
        long start = System.currentTimeMillis();
        PolledData pd = monitor(mo, oid, "1");
        assertNotNull(pd);

        // The poll starts at its 60-second interval. The first poll is the one it waits for,
        // storing the value and raising the alarm.
        await(() -> last(pd, start) != null && alarm(pd) != null);
        assertEquals(75.0, last(pd, start));
        // the program reads the value back from the day's table
        Properties stats = (Properties) DataCollectionForDevice.getInstance().getGraphStats(pd.getName(), mo.getName(), oid, pd.getName(), null, 95).get(0);
        assertEquals("75", stats.getProperty("lastPolledValue"));
        Alert raised = alarm(pd);
        // Severity 1 is critical. The clear below shows as severity 5.
        assertEquals(1, raised.getSeverity());
        assertEquals(mo.getName(), raised.getSource());
        assertEquals(pd.getName() + " is 75, above 50", raised.getMessage());
        // The alarm code is THRESHOLD-DOWN_ plus the monitor name, looked up by the same entity as
        // the alarm.
        assertEquals("THRESHOLD-DOWN_" + pd.getName(), EventMgr.getFaultMgr().getPropertiesOfAlert(String.valueOf(pd.getId())).getProperty("ALARMCODE"));

        // below the threshold but above the re-arm value: the alarm stays
        everySecond(pd);
        // 45 lies between the re-arm value 40 and the threshold 50, so the poll neither clears nor
        // raises. The severity stays 1.
        VALUES.put(new OID(oid), new Gauge32(45));
        await(() -> Double.valueOf(45).equals(last(pd, start)));
        assertEquals(1, alarm(pd).getSeverity());

        // 20 is at or below the re-arm value 40, so the alarm clears to severity 5 with the clear
        // message.
        VALUES.put(new OID(oid), new Gauge32(20));
        await(() -> alarm(pd).getSeverity() == 5);
        assertEquals(pd.getName() + " is back at 20", alarm(pd).getMessage());
    }

    @Test
    void aThresholdIsRaisedOnlyWhenCrossedForItsFailureThresholdOfPollsInARow() throws Exception {
        String oid = ".1.3.6.1.4.1.99999.8.0";
        // 90 is above 50 on every poll. The first poll alone must not raise the alarm when the
        // failure threshold is 2.
        VALUES.put(new OID(oid), new Gauge32(90));
        OpManagerObject mo = device(AGENT_ADDRESS, agentPort);
        long start = System.currentTimeMillis();
        PolledData pd = monitor(mo, oid, "2");
        everySecond(pd);

        // Right after the first stored value there must still be no alarm. The second poll above
        // the threshold raises it.
        await(() -> values(pd, start).length >= 1);
        assertNull(alarm(pd));
        await(() -> alarm(pd) != null);
        assertTrue(values(pd, start).length >= 2);
        assertEquals(1, alarm(pd).getSeverity());
    }

    @Test
    void anAlarmTheUserClearsIsRaisedAgainWhileTheValueStaysAbove() throws Exception {
        String oid = ".1.3.6.1.4.1.99999.10.0";
        VALUES.put(new OID(oid), new Gauge32(80));
        OpManagerObject mo = device(AGENT_ADDRESS, agentPort);
        PolledData pd = monitor(mo, oid, "1");
        // With a failure threshold of 1 the first poll of 80 raises a critical alarm.
        await(() -> alarm(pd) != null && alarm(pd).getSeverity() == 1);

        String entity = String.valueOf(pd.getId());
        // Clears it as the user would, through the alarm API's Clear operation.
        AlarmApiUtil.getInstance().performOperation(entity, "Clear", "admin", alarm(pd).getProperties(), null);
        assertEquals(5, alarm(pd).getSeverity());
        // Values are counted only from the clear on, so the wait needs a poll made after it. That
        // poll, still at 80, raises the alarm again.
        long cleared = System.currentTimeMillis();
        everySecond(pd);
        await(() -> values(pd, cleared).length >= 1 && alarm(pd).getSeverity() == 1);
    }

    @Test
    void aMonitorOfSeveralInstancesIsWalkedWithThresholdsOfItsOwnAndAnExpressionOfOidsIsWorkedOut() throws Exception {
        // Column 2 holds instances 1 and 2 with values 11 and 22. Column 3, at 99, is outside the
        // walked subtree .20.1.2, so the walk never returns it.
        VALUES.put(new OID("1.3.6.1.4.1.99999.20.1.2.1"), new Gauge32(11));
        VALUES.put(new OID("1.3.6.1.4.1.99999.20.1.2.2"), new Gauge32(22));
        VALUES.put(new OID("1.3.6.1.4.1.99999.20.1.3.1"), new Gauge32(99));
        // The expression below works out (30 * 100) / 120 = 25.
        VALUES.put(new OID("1.3.6.1.4.1.99999.21.0"), new Gauge32(30));
        VALUES.put(new OID("1.3.6.1.4.1.99999.22.0"), new Gauge32(120));
        OpManagerObject mo = device(AGENT_ADDRESS, agentPort);
        long start = System.currentTimeMillis();
        // Type "multiple" makes the poll walk the subtree, storing one value for each instance.
        // Both monitors have no threshold.
        PolledData table = monitor(mo, ".1.3.6.1.4.1.99999.20.1.2", "multiple", null);
        PolledData ratio = monitor(mo, "(.1.3.6.1.4.1.99999.21.0 * 100) / .1.3.6.1.4.1.99999.22.0", null);

        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        // Waits for the expression's value and for at least two stored table values, one per
        // instance.
        await(() -> last(ratio, start) != null && values(table, start).length >= 2);
        assertEquals(25.0, last(ratio, start));
        // Values are read one instance at a time: instance "1" holds only 11 and instance "2" only
        // 22.
        assertEquals(Arrays.asList(11.0), Arrays.asList(polls.getCollectedData("1", table.getKey(), start, System.currentTimeMillis()).getValues()));
        assertEquals(Arrays.asList(22.0), Arrays.asList(polls.getCollectedData("2", table.getKey(), start, System.currentTimeMillis()).getValues()));

        // a threshold of one instance (above 20) raises the alarm of that instance only
        Properties threshold = new Properties();
        // Above 20: instance 2 at 22 crosses it, instance 1 at 11 does not. The message "$INSTANCE
        // is $CURRENTVALUE" becomes "2 is 22".
        threshold.setProperty("criticalThresholdValue", "20");
        threshold.setProperty("criticalThresholdType", ">");
        threshold.setProperty("criticalMessage", "$INSTANCE is $CURRENTVALUE");
        threshold.setProperty("rearmValue", "10");
        threshold.setProperty("clrMessage", "$INSTANCE is back");
        threshold.setProperty("failureThreshold", "1");
        // Sets the threshold on instance "2" of the table poll, named by its id.
        assertTrue(APIDBUtil.getInstance().updateServiceMonitorDetails(mo.getName(), "2", threshold, String.valueOf(table.getId())));
        everySecond(table);
        // The alarm entity of an instance is the poll id, an underscore and the instance. Instance
        // 1's entity stays without an alarm.
        await(() -> alarm(table.getId() + "_2") != null);
        assertEquals(1, alarm(table.getId() + "_2").getSeverity());
        assertEquals("2 is 22", alarm(table.getId() + "_2").getMessage());
        assertNull(alarm(table.getId() + "_1"));
    }

    /** Thresholds of the instances of a device that has no status poll are not set, and the caller learns so. */
    @Test
    void thresholdsOfInstancesOfADeviceWithoutItsStatusPollFail() {
        Properties instance = new Properties();
        instance.setProperty("name", "Spooler");
        instance.setProperty("THRESHOLDNAME", "Spooler_threshold");
        instance.setProperty("THRESHOLDENABLED", "false");
        instance.setProperty("FAILURETHRESHOLD", "1");
        Properties request = new Properties();
        // The agent is a name no test discovers. The instance thresholds are passed as a Vector of
        // Properties under ThresholdProps.
        request.setProperty("agent", "nostatuspoll.example");
        request.put("ThresholdProps", new Vector(Arrays.asList(instance)));
        assertThrows(Exception.class, () -> CustomGraphHandler.getInstance().setMultipleThreshold(request));
    }

    @Test
    void aRealTimeViewOfAMonitorGetsItsValueOnceARound() throws Exception {
        String oid = ".1.3.6.1.4.1.99999.30.0";
        VALUES.put(new OID(oid), new Gauge32(64));
        OpManagerObject mo = device(AGENT_ADDRESS, agentPort);
        // No threshold, so only the real-time view's value is checked.
        PolledData pd = monitor(mo, oid, null);
        // the view's parameters as MonitorRTCListener sets them up: the poll under an id of its own
        RealTimeParams view = new RealTimeParams();
        // The view polls the stored poll as its main and only poll. The listener is attached to
        // that poll.
        view.mainPD = pd;
        view.pdList = new Vector(Arrays.asList(pd));
        view.isApiclientCount = 0;
        pd.rt_listener = new MonitorListener(view);
        // A negative id unique to this run keeps the view's poll apart from the stored poll's id.
        pd.setId(-System.nanoTime());
        try {
            pd.rt_listener.startPoll();
            // Each check of the map holds the map's monitor, and the assertions below take the
            // same lock.
            await(() -> {
                synchronized (view.dataMap) {
                    return !view.dataMap.isEmpty();
                }
            });
            synchronized (view.dataMap) {
                CollectedInfo round = (CollectedInfo) view.dataMap.values().iterator().next();
                // A single value is stored under the instance key "-1". Gauge 64 comes back as the
                // long 64.
                assertEquals(64L, round.getInstanceValuePair(pd.getKey()).get("-1"));
            }
        } finally {
            // Stops the view's polling even when an assertion fails, so it does not keep running
            // into later tests.
            view.stopPolling = true;
        }
    }

    @Test
    void aDeviceThatDoesNotAnswerGetsNoValueAndNoAlarm() throws Exception {
        String oid = ".1.3.6.1.4.1.99999.9.0";
        VALUES.put(new OID(oid), new Gauge32(99));
        // the agent's device, its polls sent to a port where nothing answers
        OpManagerObject mo = device(AGENT_ADDRESS, agentPort);
        // Binds a free UDP port on the agent's address and closes it again. The port is then free
        // and nothing answers on it.
        int closedPort;
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0, java.net.InetAddress.getByName(AGENT_ADDRESS))) {
            closedPort = s.getLocalPort();
        }
        // Set before monitor() copies the device's port into the poll, so every poll goes to the
        // closed port.
        mo.setSnmpport(closedPort);
        long start = System.currentTimeMillis();
        PolledData pd = monitor(mo, oid, "1");
        everySecond(pd);

        // About six one-second polls; with no answer, nothing is stored and no alarm is raised.
        Thread.sleep(6000);
        assertEquals(0, values(pd, start).length);
        assertNull(alarm(pd));
    }

    /**
     * An agent of the net-snmp sysObjectID on Linux is discovered as the device type that ships for
     * it, with its vendor and category and the monitors of that type, which the device's monitor
     * list shows as its own; the memory monitor is worked out from the agent's HOST-RESOURCES-MIB
     * storage of its physical memory, and added again as addPerformanceMonitors adds it, it polls
     * at the template's interval, in seconds.
     */
    @Test
    void aStandardAgentIsDiscoveredWithTheMonitorsOfItsDeviceTypeAndItsMemoryMonitorIsPolled() throws Exception {
        // Storage entry 1 has size 2000 and used 500, so the memory monitor works out 500 * 100 /
        // 2000 = 25.
        VALUES.put(new OID("1.3.6.1.2.1.25.2.3.1.5.1"), new Integer32(2000));
        VALUES.put(new OID("1.3.6.1.2.1.25.2.3.1.6.1"), new Integer32(500));
        VALUES.put(new OID("1.3.6.1.2.1.1.2.0"), new OID("1.3.6.1.4.1.8072.3.2.10"));
        OpManagerObject mo;
        // The finally block restores the generic object id even if discovery fails, so later tests
        // still discover the generic device.
        try {
            mo = device(AGENT_ADDRESS, agentPort);
        } finally {
            VALUES.put(new OID("1.3.6.1.2.1.1.2.0"), new OID("1.3.6.1.4.1.99999.1"));
        }
        assertEquals("Linux", mo.getType());
        assertEquals("net-snmp", OpManagerUtil.getVendorName(mo.getVendorID()));
        assertEquals("Server", mo.getCategory());
        // Fetches the device type's MemoryUtilization graph template. Its OID builds the poll key,
        // in the same form that monitor() uses.
        Properties graph = (Properties) DevicePackageUtil.getInstance().getDeviceTypeGraphs(DevicePackageUtil.getInstance().getDevicePackageID("Linux"),
            Arrays.asList("MemoryUtilization"), null, null).get(0);
        String key = "MemoryUtilization\t" + mo.getName() + "\t" + graph.getProperty(GraphConstants.OID);
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        assertNotNull(polls.getPolledData(key));
        // The device's monitor list shows the template's graph id as one of its own.
        assertTrue(APIDBUtil.getInstance().getGraphIDSAssociatedWithAgent(mo.getName()).containsKey(graph.get(GraphConstants.GRAPHID)));

        // Removes the poll that discovery added, then saves the template again the way
        // addPerformanceMonitors adds it.
        polls.removePoll(polls.getPolledData(key), true);
        graph.setProperty("port", String.valueOf(mo.getSnmpport()));
        graph.setProperty("community", mo.getCommunity());
        graph.setProperty("snmpVersion", mo.getVersion());
        long start = System.currentTimeMillis();
        assertEquals(NmsUtil.GetString("webclient.devices.details.graphconf"), APIUtil.getInstance().savePolledData(mo.getName(), graph));
        PolledData pd = polls.getPolledData(key);
        // The period comes from the template's interval, 300 seconds, not from a value set in this
        // test.
        assertEquals(300, pd.getPeriod());
        // The template's interval sets this poll's timing, so it is not shortened here. The wait
        // holds until the first value is stored, expected to be the 25 worked out above.
        await(() -> last(pd, start) != null);
        assertEquals(25.0, last(pd, start));
    }
}
