/*
 * Shares one SNMP agent, one discovered device and one socket listening on port 21 across most
 * tests, all built once in @BeforeAll. Other tests start their own agents at separate addresses
 * and remove their devices. The shared agent answers from VALUES, and the tests add or remove rows
 * there to change what the next poll sees. Status polls are driven by pollUntil: it builds the
 * device's poller class by reflection and retries until a check on alerts or stored statistics
 * holds. Settings go in through WebApp calls and are checked through the API's answers, the
 * database or TopoAPI.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.me.opmanager.application.discovery.ApplnDiscoveryFilter;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.filefolder.FolderMonitorObject;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.DefaultEventRulesHandler;
import com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * The monitors of devices discovered from small agents on this machine (Linux hosts, net-snmp's
 * sysObjectID), checked by their category's pollers at their status poll. A server's: a process
 * associated through the device API has its CPU, memory and instances stored, raises its alarm
 * when it is gone from the agent's running software and clears it when it is back; the well-known
 * service whose port is open on the device (ftp, 21) is found at discovery and alarms when the
 * port closes, clearing when it opens again. A router's (the device moved to the category through
 * the device API): an interface added through the discovery API raises its alarm when its oper
 * status goes down. A device moved to a category whose devices are of their own class (Switch,
 * Printer, UPS, DomainController) keeps its polls, SNMP credential, time added and status poll
 * over SNMP, and is status polled: its agent stopped, it is not responding, and it keeps its
 * class; deleted, discovered again and moved again, it is of that class again; moved on to Server,
 * it is a plain device again. A monitor tested
 * answers the agent's value now; the partitions (fixed disks) are monitors of the device; a process
 * over its CPU threshold raises its alarm, and so does one over its memory threshold in MB; file and folder monitors are saved as templates, edited
 * and deleted, and once deleted are polled no more; kept ones are read with the device they poll;
 * the shipped event log rules are associated with the device and removed. Services deleted
 * together through the device API are all deleted, past one that the device does not run.
 */
class MonitorPollJobTest {

    /**
     * Each address has its own device, so tests that delete and rediscover one leave the shared
     * device at ADDRESS alone.
     */
    private static final String ADDRESS = "127.0.2.38";
    private static final String ROUTER = "127.0.2.39";
    private static final String MOVED = "127.0.2.40";
    private static final String SERVICES = "127.0.2.41";
    /**
     * Column prefix of hrSWRunTable; a column number, a dot and the process index are appended.
     */
    private static final String RUN = "1.3.6.1.2.1.25.4.2.1.";
    /**
     * A concurrent map, since tests write it while the shared agent answers polls from it.
     */
    private static final NavigableMap<OID, Variable> VALUES = new ConcurrentSkipListMap<OID, Variable>();
    private static SnmpTestAgent agent;
    /**
     * Listens on port 21 of ADDRESS; closing and reopening it takes the ftp service down and up.
     */
    private static ServerSocket ftp;
    /**
     * Name of the device discovered at ADDRESS, used by most tests.
     */
    private static String device;
    private static String key;

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        // the server's MIBs, as the host's start loads them
        PureServerUtils.loadMibs();
        key = SuperAdmin.key();
        VALUES.put(new OID("1.3.6.1.2.1.1.2.0"), new OID("1.3.6.1.4.1.8072.3.2.10"));
        VALUES.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("monitoragent"));
        // hrMemorySize: 1,000,000 KB.
        VALUES.put(new OID("1.3.6.1.2.1.25.2.2.0"), new Integer32(1000000));
        // hrProcessorLoad of one processor row, 42; the monitor test later sets it to 43.
        VALUES.put(new OID("1.3.6.1.2.1.25.3.3.1.2.196608"), new Integer32(42));
        // the partition "/": a fixed disk (hrStorageFixedDisk) of 1000 units, 250 used
        Variable[] disk = {new Integer32(31), new OID("1.3.6.1.2.1.25.2.1.4"), new OctetString("/"), new Integer32(4096), new Integer32(1000), new Integer32(250)};
        for (int i = 0; i < disk.length; i++) {
            // hrStorageTable columns 1 to 6 at index 31: index, type, description, allocation
            // units, size and used. The 250 of 1000 units is the 25.0 that the partition test
            // reads.
            VALUES.put(new OID("1.3.6.1.2.1.25.2.3.1." + (i + 1) + ".31"), disk[i]);
        }
        // init and sleep (4242) run from the start; the process test associates 4242.
        process(1, "init", true);
        process(4242, "sleep", true);
        agent = new SnmpTestAgent(ADDRESS, VALUES);
        // The socket is opened before discovery, so the ftp service is found on the device.
        ftp = listen();
        DiscoveryJobTest.removeDevicesAt(ADDRESS);
        // as OpManagerService.onMessage makes it: the services of an added device are discovered
        ApplnDiscoveryFilter.getInstance();
        device = discover(ADDRESS, agent);
    }

    /** The device discovered at the address with the agent's credential. */
    private static String discover(String address, SnmpTestAgent agent) throws Exception {
        return DiscoveryJobTest.discover(address, new String[] {SnmpTestAgent.credential(agent.port)});
    }

    @AfterAll
    static void stop() throws Exception {
        agent.close();
        ftp.close();
        // no poll of the other test classes waits on these agents' timeouts
        DiscoveryJobTest.removeDevicesAt(ADDRESS);
        DiscoveryJobTest.removeDevicesAt(ROUTER);
        DiscoveryJobTest.removeDevicesAt(MOVED);
    }

    /**
     * SO_REUSEADDR lets the address and port be bound again right after a close, even with old
     * connections in TIME_WAIT, which the down-and-up steps need.
     */
    private static ServerSocket listen() throws Exception {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), 21));
        return socket;
    }

    /** A process of the agent's running software (hrSWRunTable, hrSWRunPerfTable) added or removed. */
    private static void process(int index, String name, boolean running) {
        // One row holds index, name, path and parameters, then hrSWRunPerfCPU (7 centiseconds) and
        // hrSWRunPerfMem (500 KB).
        Variable[] row = {new Integer32(index), new OctetString(name), new OctetString("/bin/" + name), new OctetString("300"),
            new Integer32(7), new Integer32(500)};
        String[] columns = {RUN + "1.", RUN + "2.", RUN + "4.", RUN + "5.", "1.3.6.1.2.1.25.5.1.1.1.", "1.3.6.1.2.1.25.5.1.1.2."};
        for (int i = 0; i < columns.length; i++) {
            // Removing deletes all six cells, so the process leaves both tables at once.
            if (running) {
                VALUES.put(new OID(columns[i] + index), row[i]);
            } else {
                VALUES.remove(new OID(columns[i] + index));
            }
        }
    }

    /**
     * The condition pollUntil checks again and again; it may throw, since it reads alerts and the
     * database.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /** Status polls of the device until the check holds (the first process poll of a device is the baseline of its CPU). */
    private static void pollUntil(String device, Check check) throws Exception {
        // Up to 100 checks, 100 ms apart (about 10 seconds). A status poll runs at i = 0, 20, 40,
        // 60 and 80, so there are at most five polls.
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (int i = 0; i < 100 && !check.holds(); i++) {
            if (i % 20 == 0) {
                // The object is read afresh each time and its UClass is built by reflection, so a
                // change of class after a category move is followed.
                ManagedObject mo = topo.getByName(device);
                ((OpManagerStatusPoller) Class.forName(mo.getUClass()).getDeclaredConstructor().newInstance()).test(mo, topo);
            }
            Thread.sleep(100);
        }
        // Fails the test if the check never held within the loop.
        assertTrue(check.holds());
    }

    /**
     * Gives -1 when the entity has no alert, so it never matches the positive severities the tests
     * wait for.
     */
    private static int severity(String entity) throws Exception {
        Alert alert = ((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert(entity);
        return alert == null ? -1 : alert.getSeverity();
    }

    @Test
    void anAssociatedProcessIsCheckedAtTheStatusPollAndAlarmsWhenGone() throws Exception {
        // Associates the sleep process started at setup, polled over SNMP.
        String associated = WebApp.call(key, "POST", "/api/json/device/associateProcessMonitor", "deviceName", device, "processId", "4242",
            "protocol", "SNMP");
        assertTrue(associated.contains("success"), associated);
        // Takes the first assigned monitor as the one just associated; its id names both the
        // statistics rows and the alarm entity.
        String id = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getAssociatedProcessMonitors", "deviceName", device))
            .getJSONArray("AssignedMonitors").getJSONObject(0).getString("id");
        Criteria stats = new Criteria(new Column("ProcessStatistics", "ID"), Long.valueOf(id), 0);

        // Polls until a statistics row for this monitor is stored.
        pollUntil(device, () -> !DataAccess.get("ProcessStatistics", stats).isEmpty());
        // One sleep process runs, so one instance is counted.
        assertEquals(1, ((Number) DataAccess.get("ProcessStatistics", stats).getFirstValue("ProcessStatistics", "INSTANCECOUNT")).intValue());

        // Removing and then restoring the process must first raise the alarm (severity 2) and then
        // clear it (severity 5).
        process(4242, "sleep", false);
        pollUntil(device, () -> severity("ProcessMonitor_" + id) == 2);
        process(4242, "sleep", true);
        pollUntil(device, () -> severity("ProcessMonitor_" + id) == 5);
    }

    @Test
    void theOpenWellKnownPortIsFoundAtDiscoveryAndAlarmsWhenClosed() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // Discovery names the service object device_ftp_21; the loop waits up to 10 seconds for it
        // to appear.
        String service = device + "_ftp_21";
        for (int i = 0; i < 100 && topo.getByName(service) == null; i++) {
            Thread.sleep(100);
        }
        String listed = WebApp.call(key, "GET", "/api/json/device/getAssociatedServiceMonitors", "name", device);
        assertTrue(new JSONObject(listed).getJSONArray("selectedServices").toList().contains("ftp(21)"), listed);
        // The alarm entity is the device name, an underscore and the service object's MOID.
        String entity = device + "_" + topo.getByName(service).getMoID();

        // After the close, any alert severity other than 5 counts as the alarm; reopening must
        // bring it back to 5.
        ftp.close();
        pollUntil(device, () -> severity(entity) > 0 && severity(entity) != 5);
        ftp = listen();
        pollUntil(device, () -> severity(entity) == 5);
    }

    @Test
    void servicesDeletedTogetherAreDeletedPastOneTheDeviceDoesNotRun() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        DiscoveryJobTest.removeDevicesAt(SERVICES);
        // The port is opened before discovery, so the new device gets its ftp service.
        ServerSocket open = new ServerSocket();
        open.setReuseAddress(true);
        open.bind(new InetSocketAddress(InetAddress.getByName(SERVICES), 21));
        try (SnmpTestAgent served = new SnmpTestAgent(SERVICES, SnmpTestAgent.system("servicesagent"))) {
            String name = discover(SERVICES, served);
            String service = name + "_ftp_21";
            for (int i = 0; i < 100 && topo.getByName(service) == null; i++) {
                Thread.sleep(100);
            }
            assertNotNull(topo.getByName(service));
            // ssh (22) is not open on the device, which so has no ssh service
            WebApp.call(key, "POST", "/api/json/device/deleteAssocitedServiceMonitors", "deviceName", name, "serviceName", "ssh,ftp");
            // ftp comes after ssh in the list, so its removal shows the deletion went on past ssh.
            assertNull(topo.getByName(service));
        } finally {
            // Closed and the device removed even if an assertion fails.
            open.close();
            DiscoveryJobTest.removeDevicesAt(SERVICES);
        }
    }

    @Test
    void aRouterHasTheStatusOfItsInterfacesPolledAtItsStatusPoll() throws Exception {
        String address = ROUTER;
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("routeragent");
        // eth0 at 100,000,000 bits per second.
        SnmpTestAgent.eth0(values, address, 100000000);
        // ifName, ifHCInOctets and an empty ifAlias for interface 1.
        values.put(new OID("1.3.6.1.2.1.31.1.1.1.1.1"), new OctetString("eth0"));
        values.put(new OID("1.3.6.1.2.1.31.1.1.1.6.1"), new Counter64(1000));
        values.put(new OID("1.3.6.1.2.1.31.1.1.1.18.1"), new OctetString(""));
        try (SnmpTestAgent router = new SnmpTestAgent(address, values)) {
            DiscoveryJobTest.removeDevicesAt(address);
            String name = discover(address, router);
            // Moved to Router before the interface is added.
            WebApp.call(key, "POST", "/api/json/device/changeCategory", "deviceName", name, "category", "Router");
            String intf = DiscoveryJobTest.addInterface(key, name);

            // ifOperStatus of interface 1 becomes 2 (down), and the interface's _Poll alarm must
            // reach severity 1.
            values.put(new OID("1.3.6.1.2.1.2.2.1.8.1"), new Integer32(2));
            pollUntil(name, () -> severity(intf + "_Poll") == 1);
        }
    }

    @Test
    void aDeviceMovedToACategoryOfItsOwnClassKeepsItsPollsAndIsStatusPolled() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("movedagent");
        // the second move to UPS after the device was deleted and discovered again
        String[][] moves = {{"Switch", "SwitchObject"}, {"Printer", "Printer"}, {"UPS", "UPSObject"}, {"DomainController", "DCObject"},
            {"UPS", "UPSObject"}};
        // Each move starts over: the device is removed and rediscovered from a fresh agent at the
        // same address, so every move begins from a plain device.
        for (String[] move : moves) {
            String category = move[0];
            DiscoveryJobTest.removeDevicesAt(MOVED);
            SnmpTestAgent moved = new SnmpTestAgent(MOVED, values);
            String name = discover(MOVED, moved);
            // A 1-unit SNMP monitoring interval is set before the polls are counted.
            WebApp.call(key, "POST", "/api/json/device/ConfigureMonitoringInterval", "name", name, "interval", "1", "protocol", "SNMP");
            long moID = topo.getByName(name).getMoID();
            // The poll count and ADDED_TIME are recorded before the move and must be unchanged
            // after it.
            int pollCount = polls.getPollsForAgent(name).size();
            String added = "SELECT ADDED_TIME FROM OpmDeviceDetails WHERE MOID=?";
            Object addedTime = OpManagerDBUtil.selectRows(added, moID).get(0)[0];

            WebApp.call(key, "POST", "/api/json/device/changeCategory", "deviceName", name, "category", category);
            assertEquals(category, ((OpManagerObject) topo.getByName(name)).getCategory());
            assertEquals(pollCount, polls.getPollsForAgent(name).size());
            assertFalse(CredentialsUtil.getInstance().getSnmpCredMapDO(moID).isEmpty());
            assertEquals(addedTime, OpManagerDBUtil.selectRows(added, moID).get(0)[0]);
            // With the agent closed, the status poll gets no answer, so the device's _Poll alarm
            // must reach severity 1 while it keeps its class.
            moved.close();
            pollUntil(name, () -> severity(name + "_Poll") == 1);
            // The class's simple name must be the one paired with the category in moves.
            assertEquals(move[1], topo.getByName(name).getClass().getSimpleName());
        }
    }

    @Test
    void aDeviceMovedFromACategoryOfItsOwnClassToServerIsAPlainDeviceAgain() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        DiscoveryJobTest.removeDevicesAt(MOVED);
        try (SnmpTestAgent moved = new SnmpTestAgent(MOVED, SnmpTestAgent.system("movedagent"))) {
            String name = discover(MOVED, moved);
            WebApp.call(key, "POST", "/api/json/device/changeCategory", "deviceName", name, "category", "Printer");
            // The move to Printer first gives the device its own class.
            assertEquals("Printer", topo.getByName(name).getClass().getSimpleName());

            WebApp.call(key, "POST", "/api/json/device/changeCategory", "deviceName", name, "category", "Server");
            assertEquals("Server", ((OpManagerObject) topo.getByName(name)).getCategory());
            // After the move to Server the object is a plain OpManagerObject again.
            assertEquals("OpManagerObject", topo.getByName(name).getClass().getSimpleName());
        } finally {
            DiscoveryJobTest.removeDevicesAt(MOVED);
        }
    }

    @Test
    void aMonitorTestedAnswersTheAgentsValueNow() throws Exception {
        // The load changes to 43, so the answer must come from the agent now and not from the 42
        // seen before.
        VALUES.put(new OID("1.3.6.1.2.1.25.3.3.1.2.196608"), new Integer32(43));
        JSONObject tested = new JSONObject(WebApp.call(key, "GET", "/api/json/device/TestMonitor", "name", device, "policyName", "CPUUtilization",
            "graphName", "CPUUtilization"));
        assertEquals("43", tested.getJSONArray("values").getJSONObject(0).getString("value"), tested.toString());
    }

    @Test
    void thePartitionsOfTheDeviceAreItsMonitors() throws Exception {
        // Every performance monitor is listed; one of them must be partition "/" of the shared
        // device.
        JSONArray monitors = new JSONArray(WebApp.call(key, "GET", "/api/json/device/getPerformanceMonitorsForEditThreshold", "type", "all"));
        assertTrue(monitors.toList().stream().anyMatch(m -> device.equals(((java.util.Map) m).get("deviceName")) && "/".equals(((java.util.Map) m).get("monitorName"))),
            monitors.toString());
        JSONObject tested = new JSONObject(WebApp.call(key, "GET", "/api/json/device/TestMonitor", "name", device, "policyName", "PartitionWiseDiskDetails",
            "graphName", "/"));
        // 250 used of 1000 units gives 25.0.
        assertEquals(25.0, tested.getJSONArray("values").getJSONObject(0).getDouble("value"), tested.toString());
    }

    @Test
    void aProcessOverItsCpuThresholdRaisesItsAlarm() throws Exception {
        // The cron process is added to the agent before association, so the device can find
        // process 4343.
        process(4343, "cron", true);
        String id = monitorProcess("4343", "cron");
        // A CPU threshold of 0 with >= holds for any reading, with failure threshold 1 and rearm
        // 0; the memory and instance thresholds stay empty.
        String updated = WebApp.call(key, "POST", "/api/json/device/updateAssociatedProcessMonitors", "deviceName", device, "templateId", id,
            "displayName", "cron", "matchPath", "false", "matchArgs", "false", "protocol", "SNMP", "cpuThreshold", "0", "cpuCondition", ">=",
            "cpuFailureThreshold", "1", "cpuRearm", "0", "memoryThreshold", "", "instanceThreshold", "");
        assertTrue(updated.contains("result"), updated);
        String entity = "ProcessMonitor_CPU_" + id;
        try {
            pollUntil(device, () -> severity(entity) == 2);
        } finally {
            // Deleted even on failure, so later tests do not see its alarm.
            WebApp.call(key, "POST", "/api/json/device/deleteAssociatedProcessMonitors", "templateIds", id);
        }
    }

    /** Monitors the agent's process by SNMP and gives its monitor's id. */
    private String monitorProcess(String processId, String name) throws Exception {
        WebApp.call(key, "POST", "/api/json/device/associateProcessMonitor", "deviceName", device, "processId", processId, "protocol", "SNMP");
        JSONArray assigned = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getAssociatedProcessMonitors", "deviceName", device))
            .getJSONArray("AssignedMonitors");
        // Keeps the last monitor whose proName matches; null when none does.
        String id = null;
        for (int i = 0; i < assigned.length(); i++) {
            id = name.equals(assigned.getJSONObject(i).getString("proName")) ? assigned.getJSONObject(i).getString("id") : id;
        }
        return id;
    }

    @Test
    void aProcessOverItsMemoryThresholdInMBRaisesItsAlarm() throws Exception {
        process(4444, "rsyslogd", true);
        // 1536 KB in use: 1.5 MB
        VALUES.put(new OID("1.3.6.1.2.1.25.5.1.1.2.4444"), new Integer32(1536));
        String id = monitorProcess("4444", "rsyslogd");
        // A 1.2 MB threshold with >= is below the 1.5 MB in use, so the memory alarm must reach
        // severity 2.
        String updated = WebApp.call(key, "POST", "/api/json/device/updateAssociatedProcessMonitors", "deviceName", device, "templateId", id,
            "displayName", "rsyslogd", "matchPath", "false", "matchArgs", "false", "protocol", "SNMP", "cpuThreshold", "", "memoryThreshold", "1.2",
            "memoryCondition", ">=", "memoryFailureThreshold", "1", "memoryRearm", "0", "memoryUnit", "MB", "instanceThreshold", "");
        assertTrue(updated.contains("result"), updated);
        String entity = "ProcessMonitor_MEM_" + id;
        try {
            pollUntil(device, () -> severity(entity) == 2);
        } finally {
            WebApp.call(key, "POST", "/api/json/device/deleteAssociatedProcessMonitors", "templateIds", id);
        }
    }

    @Test
    void fileAndFolderMonitorsAreSavedAsTemplatesEditedAndDeleted() throws Exception {
        // nanoTime makes the monitor and template name unique to this run.
        String name = "job" + System.nanoTime();
        WebApp.call(key, "POST", "/api/json/device/saveFileDetails", "devicename", device, "filepath", "/var/log/job.log", "monitorname", name,
            "interval", "10", "protocol", "CLI", "operation", "add", "chksaveAsTemplate", "true");
        WebApp.call(key, "POST", "/api/json/device/saveFolderDetails", "devicename", device, "folderpath", "/var/log", "monitorname", name,
            "interval", "10", "protocol", "WMI", "operation", "add", "alertBasedType", "1", "wildCard", "*.log", "chksaveAsTemplate", "true");
        // Both saves with chksaveAsTemplate must leave a template under the name.
        assertTrue(WebApp.call(key, "GET", "/api/json/device/showFileMonitorsTemplates").contains("\"templateName\":\"" + name + "\""));
        assertTrue(WebApp.call(key, "GET", "/api/json/device/showFolderMonitorsTemplates").contains("\"templateName\":\"" + name + "\""));
        // Ordered by monitor id; the first row is taken as the file monitor and the second as the
        // folder monitor.
        String monitors = "select filefoldermonitorid from filemonitorsvsmoid where deviceid=? order by 1";
        long moID = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(device).getMoID();
        String file = String.valueOf(OpManagerDBUtil.selectRows(monitors, moID).get(0)[0]);
        // The interval changes from 10 to 15, and the edit page must answer 15.
        WebApp.call(key, "POST", "/api/json/device/updateFileDetails", "devicename", device, "filepath", "/var/log/job.log", "monitorId", file,
            "interval", "15", "monitorname", name, "protocol", "CLI");
        assertEquals("15", new JSONObject(WebApp.call(key, "POST", "/api/json/device/editFileFolderMonitorPage", "monitorId", file, "monitorType", "FILE"))
            .getString("pollInterval"));

        String folder = String.valueOf(OpManagerDBUtil.selectRows(monitors, moID).get(1)[0]);
        WebApp.call(key, "POST", "/api/json/device/deleteFileFolderMonitors", "deletemonitors", file + "," + folder, "name", device);
        // An empty union means no file row, no folder row and no device link is left.
        assertTrue(OpManagerDBUtil.selectRows("select filemonitorid from filemonitors where filemonitorid=? union select foldermonitorid from foldermonitors"
            + " where foldermonitorid=? union select filefoldermonitorid from filemonitorsvsmoid where deviceid=?", Long.valueOf(file), Long.valueOf(folder), moID).isEmpty());
    }

    /** A file and a folder monitor of the device saved under the name, polled every interval (seconds); answers the ids of the device's monitors. */
    private static String saveFileAndFolderMonitors(String name, String interval) throws Exception {
        WebApp.call(key, "POST", "/api/json/device/saveFileDetails", "devicename", device, "filepath", "/var/log/" + name + ".log", "monitorname", name,
            "interval", interval, "protocol", "CLI", "operation", "add");
        WebApp.call(key, "POST", "/api/json/device/saveFolderDetails", "devicename", device, "folderpath", "/var/log", "monitorname", name,
            "interval", interval, "protocol", "WMI", "operation", "add", "alertBasedType", "1", "wildCard", "*.log");
        long moID = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(device).getMoID();
        // Comma-joined with a trailing comma, such as "12,13,". It holds every monitor of the
        // device, not only the two just saved.
        String ids = "";
        for (Object[] row : OpManagerDBUtil.selectRows("select filefoldermonitorid from filemonitorsvsmoid where deviceid=?", moID)) {
            ids += row[0] + ",";
        }
        return ids;
    }

    @Test
    void deletedFileAndFolderMonitorsArePolledNoMore() throws Exception {
        // An interval of 1 second, so a monitor that was still scheduled would poll inside the
        // capture window.
        String ids = saveFileAndFolderMonitors("gone" + System.nanoTime(), "1");
        WebApp.call(key, "POST", "/api/json/device/deleteFileFolderMonitors", "deletemonitors", ids, "name", device);
        // One second for polls already under way to finish before the capture starts.
        Thread.sleep(1000);
        PrintStream err = System.err;
        ByteArrayOutputStream polled = new ByteArrayOutputStream();
        // Captures System.err of the whole JVM for three seconds, with autoflush so every write
        // reaches the buffer; the old stream is restored in finally.
        System.setErr(new PrintStream(polled, true));
        try {
            Thread.sleep(3000);
        } finally {
            System.setErr(err);
        }
        // Any sendErrorMessages text in the capture is taken as a sign that a deleted monitor was
        // polled.
        assertFalse(polled.toString().contains("sendErrorMessages"), polled.toString());
    }

    @Test
    void keptFileAndFolderMonitorsAreReadWithTheirDevice() throws Exception {
        String name = "kept" + System.nanoTime();
        // An interval of 300, so neither monitor polls while the test runs.
        String ids = saveFileAndFolderMonitors(name, "300");
        try {
            // as the start schedules them: each kept monitor with the device it polls
            List<String> devices = new ArrayList<String>();
            // Reads the monitor objects as the start reads them. Each one with the test's name
            // adds its device's name, or null when it has no device.
            for (Object o : FileMonitorDBUtil.getInstance().getFileMonitorObject()) {
                FileMonitorObject file = (FileMonitorObject) o;
                if (name.equals(file.getMonitorName())) {
                    devices.add(file.getOpmanagerObject() == null ? null : file.getOpmanagerObject().getName());
                }
            }
            for (Object o : FileMonitorDBUtil.getInstance().getFolderMonitorObjects()) {
                FolderMonitorObject folder = (FolderMonitorObject) o;
                if (name.equals(folder.getMonitorName())) {
                    devices.add(folder.getOpmanagerObject() == null ? null : folder.getOpmanagerObject().getName());
                }
            }
            // The file monitor comes first, then the folder monitor, and both belong to the shared
            // device.
            assertEquals(Arrays.asList(device, device), devices);
        } finally {
            WebApp.call(key, "POST", "/api/json/device/deleteFileFolderMonitors", "deletemonitors", ids, "name", device);
        }
    }

    @Test
    void theShippedEventLogRulesAreAssociatedWithTheDeviceAndRemoved() throws Exception {
        JSONObject files = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getEventLogFiles"));
        // The list is empty on a fresh database, until the handler adds the shipped rules.
        if (files.isEmpty()) {
            // as the program's start adds them on a fresh start
            DefaultEventRulesHandler.getInstance();
            files = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getEventLogFiles"));
        }
        String system = null;
        // Keeps the last log id whose name is System.
        for (String id : files.keySet()) {
            system = "System".equals(files.getString(id)) ? id : system;
        }
        // The System log's rule ids, joined by commas for the association call.
        String rules = String.join(",", new JSONObject(WebApp.call(key, "GET", "/api/json/device/getEventLogRulesByLogID", "logID", system))
            .getJSONArray("list").toList().toArray(new String[0]));
        WebApp.call(key, "POST", "/api/json/device/addRemoveEventLogRuleAssociation", "deviceName", device, "ruleIds", rules, "monitorEnabled", "true",
            "period", "300");
        String associated = "\"isAssociated\":\"true\"";
        // With limit -1, split keeps trailing empty parts, so parts minus one is the number of
        // matches: "a X b X" splits into three parts, giving two.
        assertEquals(2, WebApp.call(key, "GET", "/api/json/device/getEventLogRulesForDevices", "deviceName", device).split(associated, -1).length - 1);
        WebApp.call(key, "POST", "/api/json/device/deleteAssociatedEventLogMonitors", "deviceName", device, "ruleNames", rules);
        // After the delete, no rule of the device is marked as associated.
        assertFalse(WebApp.call(key, "GET", "/api/json/device/getEventLogRulesForDevices", "deviceName", device).contains(associated));
    }
}
