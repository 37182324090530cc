package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.poll.GenerateEvent;
import com.adventnet.me.opmanager.server.util.DisplayNameUpdater;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * A device discovered with SNMP from a small agent on this machine, a Linux host (net-snmp's
 * sysObjectID) with an HP server's management agent (a fan of CPQHLTH) and two interfaces (eth0
 * up, eth1 shut down): its hardware is discovered as the device is added and polled at the shipped
 * global hardware settings (every 900 seconds, monitored) by the host's data poller, its model and
 * serial number listed in the hardware information report, the fan listed
 * with its speed and status, its failed condition raising the hardware alarm and its ok one
 * clearing it; its interfaces are read from the device (the discovery
 * API's getAllInterfacesForDevice) and added (updateInterfaces) with the status of their admin and
 * oper status; a rediscovery (the device API's RediscoverDevice) without credential names takes the
 * device's changed system group with the device's own credential, and that of an ACI's controller
 * fails when its APIC (a small server here) refuses its tenants; the display names from SysName
 * (updateDeviceDisplayName) are the devices' sysName; its running processes and installed software
 * are listed from its HOST-RESOURCES-MIB tables, walked by column name in the server's MIBs; the MIB
 * browser lists its ifXTable, of which it serves three columns, and shows the octets of its
 * interface's address; as an IPMI device of a vendor whose OID it lacks it is a vendor mismatch; it
 * is listed among the servers, with its monitors and graphs (the router graphs asked for, each
 * under its name), in its subnet (and among the subnet's
 * and the map's devices), with the snapshot dials
 * chosen for its device type and a trace route to it. The API requests go to the program's API
 * servlet (WebApp) with the super admin's key.
 */
class SnmpDeviceJobTest {

    private static final String ADDRESS = "127.0.2.11";
    private static final NavigableMap<OID, Variable> VALUES = new ConcurrentSkipListMap<OID, Variable>();
    private static final OID SYSDESCR = new OID("1.3.6.1.2.1.1.1.0");
    private static final OID SYSNAME = new OID("1.3.6.1.2.1.1.5.0");
    private static final OID FAN_CONDITION = new OID("1.3.6.1.4.1.232.6.2.6.7.1.9.0.1");
    private static SnmpTestAgent agent;
    private static String credential;
    private static String device;
    private static String key;

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        OpManagerServerUtil.getSystemSettings();
        // the host's start loads the server's MIBs (conf/mibsToBeLoaded.conf)
        PureServerUtils.loadMibs();
        key = SuperAdmin.key();
        VALUES.put(SYSDESCR, new OctetString("test agent"));
        VALUES.put(new OID("1.3.6.1.2.1.1.2.0"), new OID("1.3.6.1.4.1.8072.3.2.10"));
        VALUES.put(SYSNAME, new OctetString("deviceagent"));
        // the version of the HP server's management agent, by which the hardware discovery knows it
        VALUES.put(new OID("1.3.6.1.4.1.232.11.2.2.1.0"), new OctetString("11.1.0"));
        // its OS version, serial number, service tag and model, which the hardware information keeps
        VALUES.put(new OID("1.3.6.1.4.1.232.11.2.2.2.0"), new OctetString("6.1"));
        VALUES.put(new OID("1.3.6.1.4.1.232.2.2.2.1.0"), new OctetString("SERIAL-1"));
        VALUES.put(new OID("1.3.6.1.4.1.232.2.2.2.6.0"), new OctetString("TAG-1"));
        VALUES.put(new OID("1.3.6.1.4.1.232.2.2.4.2.0"), new OctetString("Model 1"));
        // a fan: its location, speed (rpm) and condition (ok 2, failed 4)
        VALUES.put(new OID("1.3.6.1.4.1.232.6.2.6.7.1.11.0.1"), new OctetString("System Fan 1"));
        VALUES.put(new OID("1.3.6.1.4.1.232.6.2.6.7.1.12.0.1"), new Integer32(3000));
        VALUES.put(FAN_CONDITION, new Integer32(2));
        // a running process (hrSWRunTable: index, name, path, type application) and an installed
        // package (hrSWInstalledTable: name, date as DateAndTime)
        VALUES.put(new OID("1.3.6.1.2.1.25.4.2.1.1.4321"), new Integer32(4321));
        VALUES.put(new OID("1.3.6.1.2.1.25.4.2.1.2.4321"), new OctetString("sshd"));
        VALUES.put(new OID("1.3.6.1.2.1.25.4.2.1.4.4321"), new OctetString("/usr/sbin/sshd"));
        VALUES.put(new OID("1.3.6.1.2.1.25.4.2.1.6.4321"), new Integer32(4));
        VALUES.put(new OID("1.3.6.1.2.1.25.6.3.1.2.1"), new OctetString("openssh-server_9.2p1-2_arm64"));
        VALUES.put(new OID("1.3.6.1.2.1.25.6.3.1.5.1"), new OctetString(new byte[] {0x07, (byte) 0xea, 12, 13, 21, 18, 59, 0, '+', 0, 0}));
        // its physical memory (hrStorageSize, hrStorageUsed), which its memory monitor polls
        VALUES.put(new OID("1.3.6.1.2.1.25.2.3.1.5.1"), new Integer32(2000));
        VALUES.put(new OID("1.3.6.1.2.1.25.2.3.1.6.1"), new Integer32(500));
        String[] names = {"eth0", "eth1"};
        for (int i = 1; i <= 2; i++) {
            String ifTable = "1.3.6.1.2.1.2.2.1.";
            VALUES.put(new OID(ifTable + "1." + i), new Integer32(i));
            VALUES.put(new OID(ifTable + "2." + i), new OctetString(names[i - 1]));
            VALUES.put(new OID(ifTable + "3." + i), new Integer32(6));
            VALUES.put(new OID(ifTable + "5." + i), new Gauge32(100000000));
            VALUES.put(new OID(ifTable + "6." + i), new OctetString(new byte[] {2, 0, 0, 0, 0, (byte) i}));
            VALUES.put(new OID(ifTable + "7." + i), new Integer32(i));
            VALUES.put(new OID(ifTable + "8." + i), new Integer32(i));
            VALUES.put(new OID("1.3.6.1.2.1.31.1.1.1.1." + i), new OctetString(names[i - 1]));
            VALUES.put(new OID("1.3.6.1.2.1.31.1.1.1.6." + i), new Counter64(1000 * i));
            VALUES.put(new OID("1.3.6.1.2.1.31.1.1.1.18." + i), new OctetString(""));
        }
        VALUES.put(new OID("1.3.6.1.2.1.4.20.1.1." + ADDRESS), new IpAddress(ADDRESS));
        VALUES.put(new OID("1.3.6.1.2.1.4.20.1.2." + ADDRESS), new Integer32(1));
        VALUES.put(new OID("1.3.6.1.2.1.4.20.1.3." + ADDRESS), new IpAddress("255.255.255.0"));
        agent = new SnmpTestAgent(ADDRESS, VALUES);
        credential = SnmpTestAgent.credential(agent.port);
        DiscoveryJobTest.removeDevicesAt(ADDRESS);
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(ADDRESS)), new String[] {credential},
            "255.255.255.0", null, false, -1, false);
        device = (String) DiscoveryJobTest.at(ADDRESS).get(0);
    }

    @AfterAll
    static void stop() throws Exception {
        agent.close();
    }

    @Test
    void theHardwareOfTheAddedServerIsDiscoveredAndPolledAtTheGlobalHardwareSettings() throws Exception {
        PollAPI poll = (PollAPI) NmsUtil.getAPI("PollAPI");
        String name = "HardwareMonitoring_HP_Device\t" + device + "\tHealthMonitoring";
        for (int i = 0; i < 100 && poll.getPolledData(name) == null; i++) {
            Thread.sleep(100);
        }
        PolledData hardware = poll.getPolledData(name);
        assertNotNull(hardware);
        assertEquals(900, hardware.getPeriod());
        assertTrue(hardware.getActive());
    }

    /** The hardware information report (reportID 271) lists the server's model, serial number and the time they were read. */
    @Test
    void theHardwareInformationReportListsTheModelSerialNumberAndTimeOfTheServer() throws Exception {
        JSONArray row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            JSONArray rows = new JSONArray(WebApp.call(key, "GET", "/api/json/reports/getReportsData", "viewAs", "json", "reportID", "271"))
                .getJSONObject(0).getJSONArray("graphDetails");
            for (int r = 0; r < rows.length(); r++) {
                if (device.equals(rows.getJSONArray(r).getString(1))) {
                    row = rows.getJSONArray(r);
                }
            }
            Thread.sleep(row == null ? 100 : 0);
        }
        assertNotNull(row, "no row of the server");
        assertEquals("Model 1", row.getString(4));
        assertEquals("SERIAL-1", row.getString(8));
        assertTrue(row.getLong(9) > System.currentTimeMillis() - 600000, row.toString());
    }

    /** The IPMI information report (reportID 273) of the server as an IPMI device with a managed server has a header over each value of its row. */
    @Test
    void theIpmiInformationReportHasAHeaderOverEachValueOfTheServersRow() throws Exception {
        long moid = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(device).getMoID();
        OpManagerDBUtil.updateRows("insert into IPMIToMOMapping (IPMI_MOID, Vendor) values (?, 'HP')", moid);
        Object ipmiId = OpManagerDBUtil.selectValue("select IPMI_ID from IPMIToMOMapping where IPMI_MOID=?", moid);
        OpManagerDBUtil.updateRows("insert into IPMIManagedServers (IPMI_ID, HostName) values (?, 'blade1')", ipmiId);
        try {
            JSONObject report = null;
            JSONArray row = null;
            for (int i = 0; i < 100 && row == null; i++) {
                report = new JSONArray(WebApp.call(key, "GET", "/api/json/reports/getReportsData", "viewAs", "json", "reportID", "273")).getJSONObject(0);
                JSONArray rows = report.optJSONArray("graphDetails");
                for (int r = 0; rows != null && r < rows.length(); r++) {
                    if (device.equals(rows.getJSONArray(r).getString(1))) {
                        row = rows.getJSONArray(r);
                    }
                }
                Thread.sleep(row == null ? 100 : 0);
            }
            assertNotNull(row, "no row of the server");
            assertEquals(row.length(), report.getJSONArray("graphHeaders").length(), report.toString());
        } finally {
            OpManagerDBUtil.updateRows("delete from IPMIManagedServers where IPMI_ID=?", ipmiId);
            OpManagerDBUtil.updateRows("delete from IPMIToMOMapping where IPMI_ID=?", ipmiId);
        }
    }

    @Test
    void theSensorsArePolledWithTheirStatusAndAFailedOneRaisesTheHardwareAlarmThatItsReturnClears() throws Exception {
        pollHardware(() -> fan() != null && fan().has("value"));
        assertEquals(3000, fan().getInt("value"));
        assertEquals(5, fan().getInt("sensorstatus"));
        VALUES.put(FAN_CONDITION, new Integer32(4));
        pollHardware(() -> fan().getInt("sensorstatus") == 1);
        assertEquals("Critical", fanAlarm());
        VALUES.put(FAN_CONDITION, new Integer32(2));
        pollHardware(() -> fan().getInt("sensorstatus") == 5);
        assertEquals("Clear", fanAlarm());
    }

    /**
     * The host's data poller, started as at start (it collects the polls that are due at once),
     * until the condition holds.
     */
    private static void pollHardware(Callable<Boolean> until) throws Exception {
        Collector poller = new Collector();
        poller.callMain(new String[] {"POLL_TO_FAULT", GenerateEvent.class.getName()});
        try {
            for (int i = 0; i < 100 && !until.call(); i++) {
                Thread.sleep(100);
            }
        } finally {
            poller.shutDown();
        }
    }

    private static JSONObject fan() throws Exception {
        JSONArray sensors = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getHardwareDetails", "deviceName", device))
            .getJSONObject("hardwareData").getJSONArray("sensors");
        for (int i = 0; i < sensors.length(); i++) {
            if (sensors.getJSONObject(i).getString("sensorname").startsWith("System Fan 1")) {
                return sensors.getJSONObject(i);
            }
        }
        return null;
    }

    private static String fanAlarm() throws Exception {
        JSONArray alarms = new JSONArray(WebApp.call(key, "GET", "/api/json/alarm/listAlarms"));
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            if (device.equals(alarm.getString("deviceName")) && alarm.getString("message").contains("System Fan 1")) {
                return alarm.getString("severityString");
            }
        }
        return null;
    }

    @Test
    void theInterfacesAreReadFromTheDeviceAndAddedWithTheStatusOfTheirAdminAndOperStatus() throws Exception {
        JSONArray listed = new JSONArray(WebApp.call(key, "GET", "/api/json/discovery/getAllInterfacesForDevice", "deviceName", device));
        assertEquals(2, listed.length(), listed.toString());
        assertEquals("eth0", listed.getJSONObject(0).getString("ifName"));
        assertEquals("true", listed.getJSONObject(0).getString("hcTraffic"));
        assertEquals("2", listed.getJSONObject(1).getString("AdminStatus"));

        WebApp.call(key, "POST", "/api/json/discovery/updateInterfaces", "deviceName", device, "update", "true", "interfaceIDs", "[1,2]");
        JSONArray added = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getInterfaces", "name", device)).getJSONArray("interfaces");
        assertEquals(2, added.length(), added.toString());
        assertEquals("5", added.getJSONObject(0).getString("status"));
        // shut down: the severity that the installation's interface severities give it
        assertEquals("3", added.getJSONObject(1).getString("status"));
    }

    @Test
    void aRediscoveryWithoutCredentialNamesTakesTheChangedSystemGroupOfTheDevice() throws Exception {
        VALUES.put(SYSNAME, new OctetString("renamed" + System.nanoTime()));
        VALUES.put(SYSDESCR, new OctetString("rebuilt" + System.nanoTime()));
        String answer = WebApp.call(key, "POST", "/api/json/device/RediscoverDevice", "name", device);
        assertTrue(answer.contains("result"), answer);
        JSONObject summary = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getDeviceSummary", "name", device));
        assertEquals(VALUES.get(SYSNAME).toString(), summary.getString("sysName"));
        assertEquals(VALUES.get(SYSDESCR).toString(), summary.getString("sysDescr"));
    }

    /** The rediscovery of an ACI's controller whose APIC refuses its tenants (an error answer) fails. */
    @Test
    void aRediscoveryOfAnAciWhoseApicRefusesItsTenantsFails() throws Exception {
        String apic = "127.0.2.13";
        HttpServer server = HttpServer.create(new InetSocketAddress(apic, 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.endsWith("fvTenant.json") ? 403 : 200;
            String body = path.endsWith("aaaLogin.json") ? "{\"imdata\":[{\"aaaLogin\":{\"attributes\":{\"token\":\"t\"}}}]}"
                : path.endsWith("topSystem.json") ? "{\"imdata\":[{\"topSystem\":{\"attributes\":{\"role\":\"controller\",\"name\":\"apic1\",\"oobMgmtAddr\":\"" + apic + "\",\"dn\":\"topology/pod-1/node-1/sys\"}}}]}"
                : code == 403 ? "{\"imdata\":[{\"error\":{\"attributes\":{\"code\":\"403\",\"text\":\"Forbidden\"}}}]}" : "{\"imdata\":[]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String name = "aci" + System.nanoTime();
            Map<String, String> cred = new HashMap<String, String>();
            cred.put("credentialName", name);
            cred.put("type", "RESTAPI");
            cred.put("protocol", "http");
            cred.put("port", String.valueOf(server.getAddress().getPort()));
            cred.put("timeout", "10");
            cred.put("authType", "RESTAPIUserAuth");
            cred.put("userName", "admin");
            cred.put("password", "secret");
            RESTAPIUtil.getInstance().updateRESTAPICredential(cred, false);
            DiscoveryJobTest.removeDevicesAt(apic);
            OpManagerObject mo = new OpManagerObject();
            mo.setName(name);
            mo.setIpAddress(apic);
            mo.setType("Unknown");
            mo.setCategory("Unknown");
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            topo.addObject(mo);
            long moid = topo.getByName(name).getMoID();
            OpManagerDBUtil.updateRows("insert into ACIObject (ACIID, NAME, OUTBANDIP, CREDENTIALNAME) values (?,?,?,?)", moid, name, apic, name);
            String answer = WebApp.call(key, "POST", "/api/json/device/RediscoverDevice", "name", name, "aciCredentialNames", name);
            assertTrue(answer.contains("\"code\":5000"), answer);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void theRunningProcessesAndInstalledSoftwareAreListedFromTheHostResourcesTables() throws Exception {
        JSONArray processes = new JSONArray(WebApp.call(key, "GET", "/api/json/device/getProcessDetails", "deviceName", device));
        assertEquals(1, processes.length(), processes.toString());
        assertEquals("4321", processes.getJSONObject(0).getString("id"));
        assertEquals("sshd", processes.getJSONObject(0).getString("name"));
        assertEquals("/usr/sbin/sshd", processes.getJSONObject(0).getString("path"));
        JSONArray software = new JSONArray(WebApp.call(key, "GET", "/api/json/device/getInstalledSoftwareDetails", "deviceName", device));
        assertEquals(1, software.length(), software.toString());
        assertEquals("openssh-server_9.2p1-2_arm64", software.getJSONObject(0).getString("SoftwareName"));
        assertEquals("2026-12-13,21:18:59.0,+0:0", software.getJSONObject(0).getString("InstalledDate"));
    }

    @Test
    void theDisplayNameFromSysNameIsTheSysNameOfTheDevice() throws Exception {
        VALUES.put(SYSNAME, new OctetString("sysname" + System.nanoTime()));
        new DisplayNameUpdater(new String[] {device}, null, "SysName").run();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (int i = 0; i < 100 && !VALUES.get(SYSNAME).toString().equals(topo.getByName(device).getDisplayName()); i++) {
            Thread.sleep(100);
        }
        assertEquals(VALUES.get(SYSNAME).toString(), topo.getByName(device).getDisplayName());
    }

    @Test
    void theMibBrowserListsTheRowsOfATableOfWhichTheAgentServesSomeColumns() throws Exception {
        // the browser opens with the default MIB's tree
        WebApp.call(key, "GET", "/api/json/mibbrowser/loadMibModulesAndNodes");
        JSONArray rows = new JSONObject(WebApp.call(key, "GET", "/api/json/mibbrowser/snmpTable", "host", ADDRESS, "credentialNames", credential,
            "mibname", "IF-MIB", "oid", ".1.3.6.1.2.1.31.1.1")).getJSONArray("result");
        assertEquals(2, rows.length(), rows.toString());
        assertEquals("eth1", rows.getJSONObject(1).getString("ifName"));
    }

    @Test
    void theMibBrowserShowsTheOctetsOfAnAddressThatIsNoText() throws Exception {
        String answer = WebApp.call(key, "GET", "/api/json/mibbrowser/snmpGet", "host", ADDRESS, "credentialNames", credential,
            "mibname", "RFC1213-MIB", "oid", "ifPhysAddress.2");
        assertEquals("ifPhysAddress.2: 02:00:00:00:00:02", new JSONObject(answer).getJSONArray("result").getString(0));
    }

    /** The agent lacks the OID of a Dell server's agent: the SNMP check fails with "no such variable". */
    @Test
    void anIpmiDeviceOfAVendorWhoseOidTheAgentLacksIsAVendorMismatch() throws Exception {
        String answer = WebApp.call(key, "POST", "/api/json/discovery/addIPMIDevice", "deviceName", ADDRESS, "credentialName", credential, "vendor", "Dell");
        assertTrue(answer.contains("5602"), answer);
    }

    @Test
    void theServersAreListedByTheirCategory() throws Exception {
        assertTrue(WebApp.call(key, "GET", "/api/json/device/fetchDevicesList", "category", "Server").contains("\"" + device + "\""));
        assertTrue(WebApp.call(key, "GET", "/api/json/device/getDevicesForCategory", "catagory", "Server").contains("\"" + device + "\""));
        assertFalse(new JSONArray(WebApp.call(key, "GET", "/api/json/device/getDevicesForCategory", "catagory", "Router")).toString().contains("\"" + device + "\""));
    }

    @Test
    void theMonitorsOfTheDeviceAndTheirGraphsAreListed() throws Exception {
        assertTrue(WebApp.call(key, "GET", "/api/json/device/fetchMonitorsList", "deviceList", device).contains("\"MemoryUtilization\""));
        assertTrue(WebApp.call(key, "GET", "/api/json/device/getGraphNames", "name", device).contains("\"MemoryUtilization\""));
    }

    @Test
    void theRouterGraphsAskedForAreEachGivenUnderTheirName() throws Exception {
        JSONObject graphs = new JSONObject(WebApp.call(key, "GET", "/api/json/v2/device/getRouterGraphs", "name", device,
            "graphName", "CiscoMemoryUtilization,RouterCPUUtilization"));
        assertTrue(graphs.has("CiscoMemoryUtilization") && graphs.has("RouterCPUUtilization"), graphs.toString());
    }

    @Test
    void theSubnetOfTheDeviceIsListed() throws Exception {
        assertTrue(new JSONObject(WebApp.call(key, "GET", "/api/json/device/listSubnets")).has("127.0.2.0"));
    }

    @Test
    void theDevicesOfTheSubnetAndOfTheMapAreListed() throws Exception {
        assertTrue(WebApp.call(key, "GET", "/api/json/device/listDevices", "isSubnet", "true", "subnetName", "127.0.2.0").contains("\"" + device + "\""));
        assertTrue(WebApp.call(key, "GET", "/api/json/device/listDevices", "isMapView", "true").contains("\"" + device + "\""));
    }

    @Test
    void theDialsChosenForTheDeviceTypeAreTheDialsOfItsSnapshot() throws Exception {
        for (String dial : new String[] {"MemoryUtilization", "CPUUtilization"}) {
            WebApp.call(key, "POST", "/api/json/device/updateSnapshotDials", "deviceMOName", device,
                "dialArray", String.valueOf(DevicePackageHandler.getInstance().getGraphID(dial)));
            pollHardware(() -> dials().contains("MemoryUtilization") == dial.startsWith("Memory"));
            assertEquals(dial.startsWith("Memory"), dials().contains("MemoryUtilization"));
        }
    }

    private static String dials() throws Exception {
        return WebApp.call(key, "GET", "/api/json/device/getAssociatedDials", "name", device);
    }

    @Test
    void anUnknownCredentialLeavesTheDeviceItsOwn() throws Exception {
        WebApp.call(key, "POST", "/api/json/device/updateDevicePassword", "name", device, "snmpCredentialName", "nosuch");
        assertEquals(credential, new JSONObject(WebApp.call(key, "GET", "/api/json/device/getAssociatedCredentials", "name", device)).getString("SnmpCredentialName"));
    }

    /** A v1 credential given to the device makes it poll with SNMP v1. */
    @Test
    void aV1CredentialGivenToTheDeviceMakesItPollWithV1() throws Exception {
        String v1 = SnmpTestAgent.credential(agent.port);
        OpManagerDBUtil.updateRows("update SnmpCredentialDetails set VERSION='v1' where CREDENTIALID=(select CREDENTIALID from CredentialManager where CREDENTIALNAME=?)", v1);
        try {
            WebApp.call(key, "POST", "/api/json/device/updateDevicePassword", "name", device, "snmpCredentialName", v1);
            assertEquals("v1", ((TopoObject) ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(device)).getVersion());
        } finally {
            WebApp.call(key, "POST", "/api/json/device/updateDevicePassword", "name", device, "snmpCredentialName", credential);
        }
    }

    /** A pair set through the device operation (mode 2, the secondary's address) shows in the device's summary until it is removed (toDelete). */
    @Test
    void aPairSetThroughTheDeviceOperationShowsInItsSummaryUntilRemoved() throws Exception {
        WebApp.call(key, "POST", "/api/json/device/updateHAMonitoringDetails", "primaryDevName", device, "secondaryIP", "127.0.2.12", "mode", "2");
        JSONObject summary = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getDeviceSummary", "name", device, "snapType", "MonitoringDevice"));
        assertEquals("127.0.2.12", summary.getJSONObject("haInfo").getString("secondaryIP"), summary.toString());
        WebApp.call(key, "POST", "/api/json/device/updateHAMonitoringDetails", "primaryDevName", device, "secondaryIP", "127.0.2.12", "mode", "2", "toDelete", "true");
        assertFalse(new JSONObject(WebApp.call(key, "GET", "/api/json/device/getDeviceSummary", "name", device, "snapType", "MonitoringDevice")).has("haInfo"));
    }

    @Test
    void theTraceRouteListsTheHopsToTheDevice() throws Exception {
        assertTrue(WebApp.call(key, "GET", "/api/json/device/getTraceResponse", "deviceName", device).contains(" 1  " + ADDRESS), device);
    }
}
