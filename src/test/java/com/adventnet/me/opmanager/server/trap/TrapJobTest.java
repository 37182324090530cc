/*
 * Starts the trap receiver once for the class and checks what received traps turn into. start
 * discovers a device at a loopback address of its own and points TRAP_PORT at a free port. It then
 * runs StartOpManagerJdbc on a temporary home whose NmsProcessesBE.conf holds only the EventMgr
 * line, keeping the module it appends for stop to shut down. Each test adds parsers through
 * addParser as a probe's request, sends v1 or v2c traps through send from the device's address,
 * and waits in alarm for the alert whose ALARMCODE is Trap- plus the prefixed parser name. The
 * prefixed parsers and the device are cleared in start and in stop, which also removes the
 * prefixed alarms.
 */
package com.adventnet.me.opmanager.server.trap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.StartOpManagerJdbc;
import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.NocModuleListener;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP trap reception as the start sets it up: the event module of conf/NmsProcessesBE.conf
 * receives traps on the trap port of the settings (here a free port, on loopback), hands them to
 * the trap filters of the settings and matches them against the trap parsers, which the program
 * writes where a probe's parser reaches the central server (NocModuleListener, that reloads the
 * parsers in force). The device is discovered at a loopback address of its own, which the traps
 * are sent from.
 */
class TrapJobTest {

    /**
     * Discovery adds the device at this address and every trap is sent from it, so the trap's
     * source matches the device.
     */
    private static final String ADDRESS = "127.0.0.62";
    /** An address of no device. */
    private static final String NO_DEVICE = "127.0.3.62";
    /**
     * Prefix for parser names, so the alarm codes read Trap-trapjob-<name> and clean-up can find
     * them.
     */
    private static final String PREFIX = "trapjob-";
    /**
     * The v2 trap OID of the first test; the parser stores it with a leading dot, the trap carries
     * it without.
     */
    private static final String TRAP_OID = "1.3.6.1.4.1.8072.2.3.0.1";

    /**
     * The module the start appended, taken out of the shared list so stop can shut it down.
     */
    private static RunProcessInterface eventModule;
    /**
     * The value TRAP_PORT had before, null if unset; stop puts it back or clears the property.
     */
    private static String savedPort;
    /**
     * Free UDP port that start assigns and send targets.
     */
    private static int port;

    /**
     * Order matters: schema, shipped parsers, old prefixed parsers and devices cleared, discovery,
     * then the port, then the start, so TRAP_PORT is set before the module starts.
     */
    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        SchemaLoader.load();
        // the parsers that ship, as the start loads them
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        deleteParsers();
        removeDevicesAt(ADDRESS);
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(ADDRESS)), null,
            "255.255.255.0", null, false, -1, false);

        // Port 0 lets the system choose a free port; closing the socket frees the number for the
        // event module.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        savedPort = System.getProperty("TRAP_PORT");
        System.setProperty("TRAP_PORT", String.valueOf(port));
        // the event module's line of the installation's back-end modules, started as the start does
        List<String> lines = Files.readAllLines(Paths.get(PureUtils.rootDir, "conf", "NmsProcessesBE.conf")).stream()
            .filter(l -> l.trim().startsWith("com.adventnet.nms.eventdb.EventMgr")).collect(Collectors.toList());
        // Exactly one line must match, otherwise the temporary file would start no module or
        // several.
        assertEquals(1, lines.size());
        // The filtered line becomes the whole conf/NmsProcessesBE.conf of the temporary home
        // passed to the start as ROOT_DIR.
        Files.createDirectories(home.resolve("conf"));
        Files.write(home.resolve("conf/NmsProcessesBE.conf"), lines);
        // Size before the start, so index before is the first module the start appends.
        int before = NmsUtil.runProcessModules.size();
        StartOpManagerJdbc.main(new String[] {"ROOT_DIR", home.toString()});
        eventModule = (RunProcessInterface) NmsUtil.runProcessModules.remove(before);
        // Fails the class at once if the module did not come up.
        assertTrue(eventModule.isInitialized());
    }

    /**
     * Undoes start: shuts the module, restores TRAP_PORT, then deletes every alert whose entity
     * holds Trap-trapjob-, the prefixed parsers and the device.
     */
    @AfterAll
    static void stop() throws Exception {
        if (eventModule != null) {
            eventModule.shutDown();
        }
        if (savedPort == null) {
            System.clearProperty("TRAP_PORT");
        } else {
            System.setProperty("TRAP_PORT", savedPort);
        }
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        // Fetches all alerts with empty criteria and filters them by entity text here.
        for (Object a : alerts.getObjects(null, new Properties())) {
            if (((Alert) a).getEntity().contains("Trap-" + PREFIX)) {
                alerts.deleteAlert(((Alert) a).getEntity());
            }
        }
        deleteParsers();
        removeDevicesAt(ADDRESS);
    }

    private static void deleteParsers() throws Exception {
        // Deletes the TrapParsers rows that the NAME criteria built from PREFIX and "*" selects.
        DataAccess.delete(new Criteria(new Column("TrapParsers", "NAME"), PREFIX + "*", 2));
    }

    /** Removes the objects at the address and their polls. */
    private static void removeDevicesAt(String ipAddress) throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ipAddress);
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            for (Object pd : polls.getPollsForAgent((String) name)) {
                polls.removePoll((PolledData) pd, true);
            }
            ManagedObject mo = topo.getByName((String) name);
            if (mo != null) {
                topo.deleteObject(mo, false, true);
            }
        }
    }

    /**
     * Returns the name of the first OpManagerObject stored at ADDRESS, skipping other objects at
     * the same address, or null when there is none.
     */
    private static String device() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ADDRESS);
        for (Object n : topo.getObjectNamesWithProps(criteria)) {
            if (topo.getByName((String) n) instanceof OpManagerObject) {
                return (String) n;
            }
        }
        return null;
    }

    /** A probe's new trap parser, as the central server receives it. */
    private static void addParser(String name, boolean active, int severity, String message, Row trap) throws Exception {
        com.adventnet.persistence.DataObject rows = DataAccess.constructDataObject();
        Row parser = new Row("TrapParsers");
        parser.set("NAME", PREFIX + name);
        parser.set("STATUS", active);
        parser.set("TYPE", "SnmpV1Traps".equalsIgnoreCase(trap.getTableName()) ? 0 : 1);
        parser.set("SEVERITY", severity);
        parser.set("MESSAGE", message);
        rows.addRow(parser);
        trap.set("PARSERID", parser.get("PARSERID"));
        rows.addRow(trap);
        DataObject request = new DataObject();
        request.setObjectData(rows);
        request.setNotificationType(DataTransferID.TRAP_PARSER_ADD);
        request.setOperationType(0);
        request.setRegionID(PREFIX + "probe");
        Properties p = new Properties();
        p.setProperty("Operation", "add");
        request.setUserProperties(p);
        new NocModuleListener().setRequest(request);
    }

    /**
     * A v2 trap row holds only the trap OID; callers pass it with a leading dot.
     */
    private static Row v2(String trapOID) {
        Row r = new Row("SnmpV2Traps");
        r.set("TRAPOID", trapOID);
        return r;
    }

    /**
     * The transport binds to ADDRESS on any port, so the trap's source is the device's address;
     * the target is the loopback address on the shared port with community public, and the session
     * is closed even when sending fails.
     */
    private static void send(PDU pdu, int version) throws Exception {
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(ADDRESS), 0)));
        try {
            CommunityTarget target = new CommunityTarget(new UdpAddress(InetAddress.getLoopbackAddress(), port), new OctetString("public"));
            target.setVersion(version);
            snmp.send(pdu, target);
        } finally {
            snmp.close();
        }
    }

    /**
     * The bindings, numbered from 0 as the tests' expected messages read them: 0 sysUpTime of 4200
     * ticks, 1 the trap OID, 2 the text, so "$2" in a message becomes the text; extra bindings
     * follow from 3 on.
     */
    private static void sendV2(String trapOID, String text, VariableBinding... more) throws Exception {
        PDU pdu = new PDU();
        pdu.setType(PDU.TRAP);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(4200)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(trapOID)));
        pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.8072.2.3.2.1.0"), new OctetString(text)));
        pdu.addAll(more);
        send(pdu, SnmpConstants.version2c);
    }

    /**
     * True when no alert with the parser's alarm code exists from any source; it does not wait, so
     * callers first wait for a later trap's alarm.
     */
    private static boolean noAlarm(String parser) throws Exception {
        Properties criteria = new Properties();
        criteria.setProperty("ALARMCODE", "Trap-" + PREFIX + parser);
        return ((AlertAPI) NmsUtil.getAPI("AlertAPI")).getObjects(null, criteria).isEmpty();
    }

    /** The alarm of the parser on the device, waited for. */
    private static Alert alarm(String device, String parser) throws Exception {
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        Properties criteria = new Properties();
        criteria.setProperty("source", device);
        criteria.setProperty("ALARMCODE", "Trap-" + PREFIX + parser);
        for (int i = 0; i < 100; i++) {
            Vector v = alerts.getObjects(null, criteria);
            if (!v.isEmpty()) {
                return (Alert) v.get(0);
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void aTrapThatAParserMatchesRaisesTheParsersAlarmOnTheDevice() throws Exception {
        // The device discovered in start; null would mean no OpManagerObject is stored at the
        // address.
        String device = device();
        assertNotNull(device);
        // Severity 2 and template "$2": the text binding has index 2, so "fan 2 stopped" gives
        // "Fan failed: fan 2 stopped".
        addParser("fan", true, 2, "Fan failed: $2", v2("." + TRAP_OID));

        sendV2(TRAP_OID, "fan 2 stopped");

        Alert alert = alarm(device, "fan");
        assertNotNull(alert);
        assertEquals(2, alert.getSeverity());
        assertEquals("Fan failed: fan 2 stopped", alert.getMessage());
        // The alert records that it came from a trap.
        assertEquals("Trap", alert.getProperties().getProperty("EVENTTYPE"));
    }

    /**
     * A disabled parser is not in force; a v1 trap is matched by its enterprise ("*" for any) and
     * generic and specific types. Traps are handled in the order they come, so once the alarm of
     * a later trap is raised, the earlier trap has been handled. The trap of an agent that is no
     * device is an event of its address, which the event log lists.
     */
    @Test
    void disabledParsersAreNotInForceAndV1TrapsMatchByEnterpriseAndTypes() throws Exception {
        String device = device();
        // STATUS false: a parser that is stored but disabled.
        addParser("disabled", false, 1, "disabled", v2(".1.3.6.1.4.1.8072.2.3.0.2"));
        Row v1 = new Row("SnmpV1Traps");
        // "*" matches any enterprise; generic type 6 is the v1 enterprise-specific type, so the
        // specific type 17 selects the trap.
        v1.set("ENTERPRISE", "*");
        v1.set("GENERICTYPE", 6);
        v1.set("SPECIFICTYPE", 17);
        addParser("v1", true, 3, "Specific 17 from $0", v1);

        // Carries the disabled parser's OID; with that parser disabled it must raise no alarm.
        sendV2("1.3.6.1.4.1.8072.2.3.0.2", "not in force");
        PDUv1 trap = new PDUv1();
        trap.setType(PDU.V1TRAP);
        // No parser names this enterprise, so the trap can only match through "*".
        trap.setEnterprise(new OID("1.3.6.1.4.1.8072.4"));
        // The v1 agent-address field names the device; the alarm's source follows it, as the
        // NO_DEVICE case below shows.
        trap.setAgentAddress(new IpAddress(ADDRESS));
        trap.setGenericTrap(6);
        trap.setSpecificTrap(17);
        // The only binding, index 0, so "$0" gives "Specific 17 from unit 4".
        trap.add(new VariableBinding(new OID("1.3.6.1.4.1.8072.2.3.2.1.0"), new OctetString("unit 4")));
        send(trap, SnmpConstants.version1);

        Alert alert = alarm(device, "v1");
        assertNotNull(alert);
        assertEquals(3, alert.getSeverity());
        assertEquals("Specific 17 from unit 4", alert.getMessage());
        assertTrue(noAlarm("disabled"));

        // Only the agent-address field changes; the datagram still leaves from ADDRESS, yet the
        // alarm's source must be NO_DEVICE.
        trap.setAgentAddress(new IpAddress(NO_DEVICE));
        send(trap, SnmpConstants.version1);
        assertNotNull(alarm(NO_DEVICE, "v1"));
        // the event log (alarm/listEvents) with the super admin's key, newest first
        String key = SuperAdmin.key();
        // Lists the events of NO_DEVICE through the web API with the super admin's key and parses
        // the JSON array.
        JSONArray events = new JSONArray(WebApp.call(key, "GET", "/api/json/alarm/listEvents", "deviceName", NO_DEVICE));
        assertEquals(NO_DEVICE + "_Trap-" + PREFIX + "v1", events.getJSONObject(0).getString("entity"));
    }

    /**
     * The hardware trap filter takes a fan trap of a sensor of the device: the sensor's state is
     * written and no parser sees the trap.
     */
    @Test
    void theHardwareFilterTakesTheTrapOfAKnownSensor() throws Exception {
        String device = device();
        // The device's MoID ties the hardware component to it.
        long moid = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(device).getMoID();
        com.adventnet.persistence.DataObject rows = DataAccess.constructDataObject();
        Row component = new Row("HardwareComponent");
        component.set("MOID", moid);
        component.set("ISALARMSUPPRESSED", "false");
        rows.addRow(component);
        // Added on its own first so the COMPONENTID it receives can be read and used for the
        // sensor.
        DataAccess.add(rows);
        long componentId = (Long) component.get("COMPONENTID");
        Row sensor = new Row("HardwareSensor");
        sensor.set("COMPONENTID", componentId);
        // The sensor reuses the component's ID as its SENSORID; its stored status starts at 1.
        sensor.set("SENSORID", componentId);
        sensor.set("SENSORNAME", "Fan 1");
        sensor.set("SENSORSTATUS", 1L);
        com.adventnet.persistence.DataObject sensors = DataAccess.constructDataObject();
        sensors.addRow(sensor);
        DataAccess.add(sensors);
        // Selects the sensor rows of this component, used for the check and the clean-up.
        Criteria ofSensor = new Criteria(new Column("HardwareSensor", "COMPONENTID"), componentId, 0);
        try {
            // A parser for the fan trap's OID: an alarm from it would mean the filter let the trap
            // through to the parsers.
            addParser("hardware", true, 1, "hardware", v2(".1.3.6.1.4.1.9.9.13.3.0.4"));
            // A marker parser for a later trap; its alarm shows that the fan trap, sent earlier,
            // has been handled.
            addParser("after", true, 4, "after", v2(".1.3.6.1.4.1.8072.2.3.0.3"));

            PDU fan = new PDU();
            fan.setType(PDU.TRAP);
            fan.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(4200)));
            fan.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.9.9.13.3.0.4")));
            // The name binding carries the sensor's SENSORNAME, "Fan 1", and the next binding the
            // new state 3.
            fan.add(new VariableBinding(new OID("1.3.6.1.4.1.9.9.13.1.4.1.2.1"), new OctetString("Fan 1")));
            fan.add(new VariableBinding(new OID("1.3.6.1.4.1.9.9.13.1.4.1.3.1"), new org.snmp4j.smi.Integer32(3)));
            send(fan, SnmpConstants.version2c);
            sendV2("1.3.6.1.4.1.8072.2.3.0.3", "after");

            assertNotNull(alarm(device, "after"));
            assertTrue(noAlarm("hardware"));
            // The sensor's STATUSSTR now holds the 3 the trap carried.
            assertEquals("3", DataAccess.get("HardwareSensor", ofSensor).getFirstRow("HardwareSensor").get("STATUSSTR"));
        } finally {
            // Sensor rows are deleted before their component.
            DataAccess.delete(ofSensor);
            DataAccess.delete(new Criteria(new Column("HardwareComponent", "COMPONENTID"), componentId, 0));
        }
    }

    /**
     * A generic trap raises the event of the parser that ships for it: a v2 linkDown of an
     * interface of the device, whose alarm the device's notification profile of traps takes.
     */
    @Test
    void aGenericTrapRaisesTheEventOfTheParserThatShipsForIt() throws Exception {
        String device = device();
        // A v2c trap with the linkDown OID and one ifIndex binding for interface 3; this test adds
        // no parser, so the alarm must come from a shipped one.
        PDU linkDown = new PDU();
        linkDown.setType(PDU.TRAP);
        linkDown.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(4200)));
        linkDown.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.6.3.1.1.5.3")));
        linkDown.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.1.3"), new Integer32(3)));
        send(linkDown, SnmpConstants.version2c);

        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        // The shipped parser's alarm entity: the device name followed by _Trap-IF-MIB_linkDown.
        String entity = device + "_Trap-IF-MIB_linkDown";
        // Waits up to about ten seconds for the alarm, as alarm() does.
        for (int i = 0; i < 100 && alerts.getAlert(entity) == null; i++) {
            Thread.sleep(100);
        }
        try {
            assertEquals(1, alerts.getAlert(entity).getSeverity());
            // The ifIndex value 3 fills the shipped message.
            assertEquals("Link down: interface 3", alerts.getAlert(entity).getMessage());
            // A new Email profile, its name made unique with nanoTime, its PROFILEID returned by
            // the insert.
            Long profileId = (Long) OpManagerDBUtil.selectRows("insert into NotificationProfile (PROFILENAME, ACTIONNAME) values (?,?) returning PROFILEID", PREFIX + System.nanoTime(), "Email").get(0)[0];
            Properties traps = new Properties();
            traps.setProperty("TRAP", "yes");
            // A TRAP=yes criteria ties the profile to the device, so the device's trap alarm is
            // expected to select it.
            NotificationHandler.getInstance().associateProfileToDevice(profileId, CriteriaDBUtil.getInstance().addCriteria(traps), device, "ASSOCIATE");
            // Exactly one profile applies to the alarm.
            assertEquals(1, NotificationHandler.getInstance().getAssociatedProfile(alerts.getAlert(entity)).size());
        } finally {
            // Removes the device's profile associations and the alarm even when a check fails.
            NotificationHandler.getInstance().deleteAssociatedProfileDevicesList(new String[] {device});
            alerts.deleteAlert(entity);
        }
    }
}
