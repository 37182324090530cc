/*
 * Data is prepared in the test JVM first: an operator account with its modules, a device found by
 * discovering one address, a down alarm on it, and a business view of that device tied to the
 * operator. Then the server starter is launched in a child JVM on a free port, and the setup waits
 * for its start line. Tests then call the REST API over HTTP with keys from the mobile sign-in,
 * and the API answers with the data written before the launch. The probe-dispatch tests instead
 * call the dispatcher in this JVM with proxy servlet objects. The static fields hold the user,
 * password, device, view name and port, which every test reads, so the @BeforeAll setup has to
 * finish first.
 */
package com.adventnet.me.opmanager.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.tfa.TFAUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.BusinessViewDBUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.mfw.Starter;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API as the start serves it. A user with the Operators privilege (the host's user
 * configuration API, its modules as the user synchronisation sets them) and a device added by the
 * discovery of its address, with an alarm; the host's starter in its own JVM. The user signs in
 * through the sign-in servlet, which issues its API key, and with that key the API servlet lists
 * the device, gives its summary and lists its alarm. A wrong key, an unknown operation and an
 * operation that the operator's role has no right to are refused.
 */
class ApiJobTest {

    /**
     * Discovery targets this loopback address, and the address is the key used to remove objects
     * left by earlier runs before discovery.
     */
    private static final String ADDRESS = "127.0.0.41";
    /**
     * Set once in setup with a nanoTime suffix, so each run creates a new account instead of
     * colliding with one from a previous run.
     */
    private static String user;
    private static String password;
    /**
     * Name of the managed object that discovery created for the address; setup asserts it is not
     * null before going on.
     */
    private static String device;
    /**
     * Fixed at class load; the map is stored as VIEW + "_bview.netmap", and the API addresses the
     * view group as VIEW + "_bv".
     */
    private static final String VIEW = "apijob" + System.nanoTime();
    private static Process server;
    private static int port;
    /**
     * Written by the reader thread and read by the setup thread while it polls, so the
     * synchronized StringBuffer is used rather than a StringBuilder.
     */
    private static final StringBuffer log = new StringBuffer();

    @BeforeAll
    static void start() throws Exception {
        // The schema is loaded and the configuration populated first, because the user, topology
        // and event APIs called below need the database ready.
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;

        user = "apijob" + System.nanoTime() + "@example.com";
        password = "Pw-" + System.nanoTime();
        UserConfigAPI users = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
        // Fails setup at once if the account cannot be created, since every test that uses
        // signIn() depends on this operator.
        assertTrue(users.createNewAccount(user, "NULL", password, "Operators", 0, 0));
        Long userId = MickeyLiteUtil.getUserId(user);
        // The operator is given the module map that has the OPM module enabled; without it the
        // account would not match the modules that user synchronisation sets.
        MickeyLiteUtil.getPersistence().update(UserUtil.getInstance().updateUserModuleMap(userId,
                UserUtil.getInstance().getModuleMap(new JSONObject().put("enableOPMModule", "true"))));

        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties at = new Properties();
        at.setProperty("ipAddress", ADDRESS);
        // Removes every object still registered at the address, so the discovery below adds a
        // fresh device and the lookup after it cannot pick up a stale one.
        for (Object name : topo.getObjectNamesWithProps(at)) {
            ManagedObject mo = topo.getByName((String) name);
            if (mo != null) {
                topo.deleteObject(mo, false, true);
            }
        }
        // Discovers the single address under a /24 mask. The later assertions rely on the result:
        // the device is polled by address, has no SNMP, and is of unknown type.
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(ADDRESS)), null,
            "255.255.255.0", null, false, -1, false);
        // Several objects may carry the address, but only an OpManagerObject is taken as the
        // device; if more than one matches, the last one listed wins.
        for (Object name : topo.getObjectNamesWithProps(at)) {
            if (topo.getByName((String) name) instanceof OpManagerObject) {
                device = (String) name;
            }
        }
        assertNotNull(device);
        // polled by its address, as the module's system settings give it
        assertEquals("true", ((OpManagerObject) topo.getByName(device)).getPollUsingIPAddress());
        // Severity 1 is the value that the business-view alarm query later filters on with
        // severity=1, and its text is what the alarm list and the alarms report search for.
        Event down = new Event();
        down.setSource(device);
        down.setEntity(device + "_status");
        down.setSeverity(1);
        down.setText("Device not responding");
        down.setCategory("Unknown");
        down.setTime(System.currentTimeMillis());
        down.setUserProperty("ALARMCODE", "DEVICE DOWN");
        down.setUserProperty("EVENTTYPE", "Device Down");
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(down);
        // a business view of the device, which the user may see
        Properties view = new Properties();
        // The view's map properties, its device placed at (700, 400), and a link from the device
        // to itself with link type "1"; the migration test and the link-type test read these
        // values back.
        Properties map = new Properties();
        map.setProperty("name", VIEW);
        view.put("mapProperties", map);
        view.put("selectedDevices", new Vector());
        view.put("addedDevices", new ArrayList(Arrays.asList(Map.of("name", device, "x", "700", "y", "400"))));
        view.put("addedLinks", new ArrayList(Arrays.asList(Map.of("name", "link", "source", device, "dest", device, "objName", device, "linkType", "1"))));
        // The dispatcher request built from these properties creates the business view that the
        // view tests query.
        RequestDispatcher.getInstance().getResultForRequest(view, 233, 0);
        // The operator is tied to the view's map, so the view appears among the views the operator
        // may see.
        BusinessViewUtil.getInstance().associateBVToUser(VIEW + "_bview.netmap", user);

        // The OS picks a free port, and the socket is closed before the child JVM binds it;
        // another process could take the port in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The child runs with the same Java and classpath as the tests, with target/classes as its
        // home, so it reads the configuration the tests use.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + new File("target/classes").getAbsolutePath(), "-Dwebserver.port=" + port));
        // the database of the tests, when one is named
        if (System.getProperty("db.name") != null) {
            // The database name is passed along only when the test JVM was given one, so the child
            // reads the same named database.
            command.add("-Ddb.name=" + System.getProperty("db.name"));
        }
        command.add(Starter.class.getName());
        // Standard error is merged into standard output, so the one reader thread captures both
        // and the log shown on failure holds the whole console.
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The child's output is drained continuously; otherwise a full pipe could block the child
        // before it prints its start line.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    log.append(line).append('\n');
                }
            } catch (Exception e) {
                log.append(e).append('\n');
            }
        });
        // A daemon thread, so it cannot keep the test JVM alive after the child exits or is
        // destroyed.
        reader.setDaemon(true);
        reader.start();
        // Stops when the start line appears, when the child dies, or after 1200 polls of 100 ms,
        // which is 120 seconds.
        for (int i = 0; i < 1200 && server.isAlive() && log.indexOf("Server started successfully") < 0; i++) {
            Thread.sleep(100);
        }
        // On failure the message is the full captured log, which shows why the child did not
        // start.
        assertTrue(log.indexOf("Server started successfully") >= 0, log.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            // Asks the child process to terminate and waits up to 60 seconds for it, so the port
            // and database connections are released before the run ends.
            server.toHandle().destroy();
            server.waitFor(60, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends a request with no body. Any status of 400 or above is read from the error stream, so
     * error answers still come back as the JSON the tests parse.
     */
    private static String call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The user's key, which the sign-in answers with. */
    private static String signIn() throws Exception {
        // Follows IphoneAuth.Details.apiKey in the sign-in answer; every operator-key test starts
        // here.
        return signIn(user, password, null).getJSONObject("IphoneAuth").getJSONObject("Details").getString("apiKey");
    }

    /** The sign-in's answer, from the mobile app of the header when one is given. */
    private static JSONObject signIn(String name, String pw, String app) throws Exception {
        // Posts the name and password as a form to the mobile sign-in servlet. The answer is read
        // from the input stream, so an error status throws an IOException instead of returning
        // JSON.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/mobileNativeLogin").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The header is sent only for an app sign-in; the two-factor case depends on it to get a
        // TwoFactorAuth answer instead of IphoneAuth.
        if (app != null) {
            c.setRequestProperty("ITOM-APP-INFO", app);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(("userName=" + name + "&password=" + pw).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The installation's super admin signs in with its shipped password, reaches the operations for
     * users of all the modules (privacy), and adds an operator through the admin API (once: a second
     * time the name is taken), which the audit report lists with its name and privilege, who gets the super admin's modules
     * (UserUtil.getModuleMap) and signs in at once; with
     * two-factor sign-in on, the sign-in from the mobile app stops at the two-factor step.
     */
    @Test
    void shippedSuperAdminAddsAnOperatorWhoSignsInAtOnce() throws Exception {
        // The installation's shipped admin/admin credentials.
        String admin = signIn("admin", "admin", null).getJSONObject("IphoneAuth").getJSONObject("Details").getString("apiKey");
        String privacy = call("GET", "/api/json/privacy/getAllPIIDetails?apiKey=" + admin);
        assertTrue(new JSONObject(privacy).has("ipAddress"), privacy);
        String other = "apijobop" + System.nanoTime() + "@example.com";
        // The same request is sent twice below: the first call adds the user, and the second, with
        // the name now taken, must fail with error code 5164.
        String add = "/api/json/v2/admin/addUser?apiKey=" + admin + "&userName=" + other + "&password=Pw-1234567&privilege=Operators";
        // Audit rows written by this test carry a LONGTIME at or after this time, which separates
        // them from rows of earlier runs.
        long before = System.currentTimeMillis();
        assertEquals("webclient.api.adduser.successmsg", new JSONObject(call("POST", add)).getJSONObject("result").getString("message"));
        assertEquals(5164, new JSONObject(call("POST", add)).getJSONObject("error").getInt("code"));
        // Only the first audit row is checked, so the report must list this addition first.
        JSONObject audited = new JSONObject(call("GET", "/api/json/reports/getAuditReport?apiKey=" + admin)).getJSONArray("auditData").getJSONObject(0);
        assertEquals("User " + other + " added with privilege Operators", audited.getString("DESCRIPTION"), audited.toString());
        assertTrue(audited.getLong("LONGTIME") >= before);
        // The new operator's module map must equal the super admin's, as the Javadoc says the
        // admin API gives it.
        assertEquals(UserUtil.getInstance().getUserModuleMap(ITOMAAAUtil.getSuperAdminUserId()),
                UserUtil.getInstance().getUserModuleMap(MickeyLiteUtil.getUserId(other)));
        String key = signIn(other, "Pw-1234567", null).getJSONObject("IphoneAuth").getJSONObject("Details").getString("apiKey");
        // Parsing the answer as an array fails if the API answered with an error object, so this
        // line checks that the new key signs in and works.
        new JSONArray(call("GET", "/api/json/device/listDevices?apiKey=" + key));

        // Two-factor sign-in is turned on only for the app sign-in that follows and is disabled in
        // finally, so it does not stop the sign-ins of other tests.
        assertTrue(TFAUtil.configureTFA("TOTP_AUTHENTICATOR", 7));
        try {
            assertEquals("TOTP_AUTHENTICATOR", signIn(other, "Pw-1234567", "OPM_Android_1.0").getJSONObject("TwoFactorAuth")
                    .getJSONObject("Details").getString("tfaMode"));
        } finally {
            TFAUtil.disableTFA();
        }
    }

    /** The audit report of the day, asked with the key of the signed-in user (read from the session), lists the sign-in with the name of the user who signed in. */
    @Test
    void auditReportListsTheSignIn() throws Exception {
        long before = System.currentTimeMillis();
        String admin = signIn("admin", "admin", null).getJSONObject("IphoneAuth").getJSONObject("Details").getString("apiKey");
        String report = call("GET", "/api/json/reports/getAuditReport?apiKey=" + admin);
        JSONArray rows = new JSONObject(report).getJSONArray("auditData");
        boolean signIn = false;
        // The |= keeps the flag true once any row matches; a row counts only if it names the
        // admin's sign-in and is not older than this test.
        for (int i = 0; i < rows.length(); i++) {
            signIn |= "User admin signed in".equals(rows.getJSONObject(i).getString("DESCRIPTION")) && rows.getJSONObject(i).getLong("LONGTIME") >= before;
        }
        assertTrue(signIn, report);
    }

    @Test
    void operatorKeyListsItsDeviceWithSummaryAndAlarm() throws Exception {
        String key = signIn();

        // The operator's key lists its devices, and the discovered device is found by name among
        // them.
        JSONArray devices = new JSONArray(call("GET", "/api/json/device/listDevices?apiKey=" + key));
        JSONObject listed = null;
        for (int i = 0; i < devices.length(); i++) {
            if (device.equals(devices.getJSONObject(i).getString("deviceName"))) {
                listed = devices.getJSONObject(i);
            }
        }
        assertEquals(ADDRESS, listed.getString("ipaddress"));
        assertEquals("Unknown", listed.getString("type"));

        JSONObject summary = new JSONObject(call("GET", "/api/json/device/getDeviceSummary?apiKey=" + key + "&name=" + device));
        assertEquals(device, summary.getString("deviceName"));
        assertEquals(ADDRESS, summary.getString("ipAddress"));
        // The discovered device is expected to have no SNMP, which agrees with the unknown type
        // asserted above.
        assertFalse(summary.getBoolean("isSNMP"));

        JSONArray alarms = new JSONArray(call("GET", "/api/json/alarm/listAlarms?apiKey=" + key));
        boolean found = false;
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            found |= device.equals(alarm.getString("deviceName")) && "Device not responding".equals(alarm.getString("message"));
        }
        assertTrue(found, device);
    }

    @Test
    void theStartReadsTheReportsAndTheAdvancedReportModules() throws Exception {
        String key = signIn();
        // the shipped reports, cached at start: the alarms report lists the device's alarm
        JSONArray types = new JSONArray(call("GET", "/api/json/reports/getReportsList?apiKey=" + key));
        String alarmsReport = null;
        // Each report type except the last holds a nested list, and the id of the entry named
        // AlertReports is taken from it.
        for (int i = 0; i < types.length() - 1; i++) {
            JSONArray reports = types.getJSONObject(i).getJSONArray("list").getJSONObject(0).getJSONArray("list");
            for (int j = 0; j < reports.length(); j++) {
                if ("AlertReports".equals(reports.getJSONObject(j).optString("Name"))) {
                    alarmsReport = reports.getJSONObject(j).get("id").toString();
                }
            }
        }
        // The alarms report, asked for as JSON, must contain the alarm text raised in setup.
        String data = call("GET", "/api/json/reports/getReportsData?apiKey=" + key + "&viewAs=json&reportID=" + alarmsReport);
        assertTrue(data.contains("Device not responding"), data);
        // the device inventory (225), a list of the devices, lists the device of unknown category
        data = call("GET", "/api/json/reports/getReportsData?apiKey=" + key + "&viewAs=json&reportID=225");
        // The inventory row is expected to hold the device name in two adjacent columns.
        assertTrue(data.contains("[\"" + device + "\",\"" + device + "\"]"), data);

        // the modules of conf/AdvancedReportsConfiguration.xml: a report of the devices module
        assertEquals("Devices", new JSONArray(call("GET", "/api/json/reports/getReportModules?apiKey=" + key)).getJSONObject(0).getString("displayName"));
        // The column choice and the header order are JSON sent URL-encoded as query parameters;
        // both select the IPADDRESS column of table id 5.
        String columns = URLEncoder.encode("{\"5\":[\"IPADDRESS\"]}", "UTF-8");
        String headers = URLEncoder.encode("[{\"tableId\":\"5\",\"value\":\"IPADDRESS\"}]", "UTF-8");
        // The advanced report for module 1 with that column must contain the device's address.
        String report = call("GET", "/api/json/reports/generateAdvancedReport?apiKey=" + key + "&moduleId=1&selectedColumns=" + columns + "&headerSequence=" + headers);
        assertTrue(report.contains("\"IPADDRESS\":\"" + ADDRESS + "\""), report);
    }

    /** A user whose name is not a mail address is added. */
    @Test
    void aUserWithAPlainNameIsAdded() throws Exception {
        // A plain name without an @ is the case under test; the user id lookup then confirms the
        // account exists.
        String admin = signIn("admin", "admin", null).getJSONObject("IphoneAuth").getJSONObject("Details").getString("apiKey");
        String other = "apijobplain" + System.nanoTime();
        assertEquals("webclient.api.adduser.successmsg", new JSONObject(call("POST", "/api/json/v2/admin/addUser?apiKey=" + admin + "&userName=" + other
                + "&password=Pw-1234567&privilege=Operators")).getJSONObject("result").getString("message"));
        assertNotNull(MickeyLiteUtil.getUserId(other));
    }

    /** A storage CLI credential is added without a description, which is optional. */
    @Test
    void aStorageCliCredentialIsAddedWithoutADescription() throws Exception {
        // The credential name carries a nanoTime suffix so it is new on each run. No description
        // parameter is sent, and %24 is a URL-encoded dollar sign used as the prompt.
        String admin = signIn("admin", "admin", null).getJSONObject("IphoneAuth").getJSONObject("Details").getString("apiKey");
        assertEquals("webclient.discovery.addcredential.success", new JSONObject(call("POST", "/api/json/storage/addOpStorCLICredentials?apiKey=" + admin
                + "&credentialName=apijobcli" + System.nanoTime() + "&userName=cli&password=Pw-1234567&prompt=%24&timeout=5"))
                .getJSONObject("result").getString("message"));
    }

    @Test
    void wrongKeyUnknownOperationAndOperationBeyondTheRoleAreRefused() throws Exception {
        String key = signIn();

        // Appending one character makes the key unknown, which gives error code 5000 with the
        // auth-failed message.
        JSONObject wrongKey = new JSONObject(call("GET", "/api/json/device/listDevices?apiKey=" + key + "x")).getJSONObject("error");
        assertEquals(5000, wrongKey.getInt("code"));
        assertEquals("webclient.api.xml.authfailed", wrongKey.getString("message"));

        // An operation name that the API servlet does not map gives error code 5002.
        assertEquals(5002, new JSONObject(call("GET", "/api/json/device/noSuchOperation?apiKey=" + key)).getJSONObject("error").getInt("code"));

        String other = "apijobadded" + System.nanoTime() + "@example.com";
        // Adding a user is beyond the Operators role: the answer is the no-privilege message.
        JSONObject beyondRole = new JSONObject(call("POST", "/api/json/v2/admin/addUser?apiKey=" + key + "&userName=" + other
                + "&password=Pw-1234567&privilege=Operators")).getJSONObject("error");
        assertEquals("webclient.general.noprivilege", beyondRole.getString("message"));
        // The refused request must also leave no account behind.
        assertNull(MickeyLiteUtil.getUserId(other));
    }

    /**
     * The device list (v2) of one page gives the time the device was added; its business view, added
     * before the start, lists it and its alarm.
     */
    @Test
    void operatorSeesWhenTheDeviceWasAddedAndItsBusinessView() throws Exception {
        String key = signIn();

        JSONObject list = new JSONObject(call("GET", "/api/json/v2/device/listDevices?apiKey=" + key));
        // The v2 list, asked for with the operator's key, must report exactly one device in total.
        assertEquals(1, list.getInt("total"));
        JSONArray rows = list.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (device.equals(rows.getJSONObject(i).getString("deviceName"))) {
                // An added time in 1970 would mean an epoch-zero default instead of the real time
                // the device was added.
                assertFalse(rows.getJSONObject(i).getString("addedTime").contains("1970"), rows.getJSONObject(i).toString());
            }
        }

        // The view details, looked up by VIEW, list the device as its only member.
        JSONObject members = new JSONObject(call("GET", "/api/json/businessview/getBusinessDetailsView?apiKey=" + key + "&bvName=" + VIEW));
        assertEquals("1", members.getString("totalRecords"));
        assertEquals(device, members.getJSONArray("getBusinessDetailsView").getJSONObject(0).getString("name"));
        JSONObject details = new JSONObject(call("GET", "/api/json/businessview/getBVDetails?apiKey=" + key + "&bvName=" + VIEW));
        assertEquals(device, details.getJSONArray("deviceProperties").getJSONObject(0).getString("name"));
        // the view's names, read at start, give its alarms
        JSONObject alarm = new JSONObject(call("GET", "/api/json/businessview/listBVAlarmDetails?apiKey=" + key + "&shortcutName=" + VIEW
                + "_bv&severity=1")).getJSONArray("alarmDetails").getJSONObject(0);
        assertEquals(device, alarm.getString("moName"));
        assertEquals(VIEW, alarm.getString("mapDisplayName"));
    }

    /** The view's link keeps its type (MapLink.LINKTYPE), read with the link's object and status. */
    @Test
    void theViewsLinkKeepsItsType() throws Exception {
        // Reads the links of the view's map for the device; the "1" given as linkType at setup
        // must come back as the Integer 1, since assertEquals boxes the expected 1.
        List<Properties> links = BusinessViewDBUtil.getInstance().getLinkNames(VIEW + "_bview.netmap", device);
        assertEquals(1, links.get(0).get("linkType"), links.toString());
    }

    /**
     * The maps tab lists the view (its details row named by its map), and the move of the old
     * (flash) views' symbols to the HTML map succeeds and moves the view's device by (-643, -373).
     */
    @Test
    void theMapsTabListsTheViewAndItsOldSymbolsMove() throws Exception {
        // Only the admin key is used here, both to list the maps tab and to run the migration.
        String admin = signIn("admin", "admin", null).getJSONObject("IphoneAuth").getJSONObject("Details").getString("apiKey");
        String maps = call("GET", "/api/json/tab/getTabViewDetails?apiKey=" + admin + "&tabName=maps");
        assertTrue(maps.contains("\"bvName\":\"" + VIEW + "_bv\""), maps);
        // Marks the view as an old view so the migration has a symbol to move.
        OpManagerDBUtil.updateRows("update BusinessViewDetails set ISOLDBV=true where GROUPNAME=?", VIEW + "_bv");
        assertEquals("webclient.bv.flashtohtml.sucess", new JSONObject(call("POST", "/api/json/businessview/migrateFlashToHTML?apiKey=" + admin
                + "&bvName=" + VIEW + "_bview.netmap")).getJSONObject("result").getString("message"));
        // The device symbol was placed at x 700, and moving it by -643 gives 700 - 643 = 57, which
        // is read back as the string "57".
        assertEquals("57", OpManagerDBUtil.selectValue("select X from MapSymbol where MAPNAME=?", VIEW + "_bview.netmap"));
    }

    /** A user limited to the view (added with bvName) gets the view among its device's views. */
    @Test
    void aUserLimitedToTheViewGetsItAmongTheDevicesViews() throws Exception {
        String admin = signIn("admin", "admin", null).getJSONObject("IphoneAuth").getJSONObject("Details").getString("apiKey");
        String customer = "apijobbv" + System.nanoTime() + "@example.com";
        // The bvName parameter limits the new operator to the view, which its key's device-view
        // list must then show first.
        call("POST", "/api/json/v2/admin/addUser?apiKey=" + admin + "&userName=" + customer + "&password=Pw-1234567&privilege=Operators&bvName=" + VIEW);
        String key = signIn(customer, "Pw-1234567", null).getJSONObject("IphoneAuth").getJSONObject("Details").getString("apiKey");
        String views = call("GET", "/api/json/businessview/getDevicesBVList?apiKey=" + key + "&deviceName=" + device);
        assertEquals(VIEW + "_bv", new JSONArray(views).getJSONObject(0).getString("bvName"), views);
    }

    /** A Meraki switch of the device with three ports, listed two a page, gives two pages. */
    @Test
    void theMerakiSwitchPortsAreListedOnTwoPages() throws Exception {
        String key = signIn();
        String meraki = "apijobms" + System.nanoTime();
        // The switch row is linked to the device through the device's object id.
        long moId = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(device).getMoID();
        try {
            OpManagerDBUtil.updateRows("insert into MerakiDeviceDetails (DEVICEMONAME, MOID) values (?, ?)", meraki, moId);
            // Three ports are inserted. With page=1 and row=2 the first page holds 2 ports, and 3
            // ports at 2 a page give a total of 2 pages.
            for (int i = 1; i <= 3; i++) {
                OpManagerDBUtil.updateRows("insert into MerakiDevicePortDetails (DEVICEMONAME, PORTID, TYPE, ENABLED) values (?, ?, ?, ?)", meraki, (long) i, "access", "true");
            }
            JSONObject ports = new JSONObject(call("GET", "/api/json/wireless/getMSPortsDetails?apiKey=" + key + "&deviceName=" + device + "&page=1&row=2"));
            assertEquals(2, ports.getJSONArray("result").length(), ports.toString());
            assertEquals(2, ports.getInt("total"), ports.toString());
        } finally {
            // The port rows are deleted before the switch row, in a finally block, so later runs
            // do not see leftover ports.
            OpManagerDBUtil.updateRows("delete from MerakiDevicePortDetails where DEVICEMONAME=?", meraki);
            OpManagerDBUtil.updateRows("delete from MerakiDeviceDetails where DEVICEMONAME=?", meraki);
        }
    }

    /** The view takes its device's status: Critical while the device is down, Clear once it is. */
    @Test
    void theViewTakesItsDevicesStatus() throws Exception {
        String key = signIn();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String path = "/api/json/businessview/getDevicesBVList?apiKey=" + key + "&deviceName=" + device;
        // The device's status is saved and restored in finally, because the other tests read the
        // same device and its alarm.
        int was = topo.getByName(device).getStatus();
        try {
            // Status 1 and then status 5 must each appear as the view's statusNum string in the
            // device's view list.
            topo.updateStatus(device, 1);
            assertEquals("1", new JSONArray(call("GET", path)).getJSONObject(0).getString("statusNum"));
            topo.updateStatus(device, 5);
            assertEquals("5", new JSONArray(call("GET", path)).getJSONObject(0).getString("statusNum"));
        } finally {
            topo.updateStatus(device, was);
        }
    }

    /** A probe that does not answer within the wait, and with which this server has no session, gets the probe-down error. */
    @Test
    void aProbeWithoutSessionThatDoesNotAnswerGivesTheProbeDownError() throws Exception {
        StringWriter body = new StringWriter();
        HttpServletResponse response = responseWritingTo(body);
        // A probe name that is new on each run, so the server has no session with it; the answer
        // must carry error code 9001.
        MSPRequestDispatcher.getInstance().writeResponse(new APIRequestParams(null, response, "json", null), "apijobprobe" + System.nanoTime(), response, -1L, 0);
        assertEquals(9001, new JSONObject(body.toString()).getJSONObject("error").getInt("code"), body.toString());
    }

    /** In RMM central, enabling or disabling an IP SLA monitor without the operation parameter is answered with an error. */
    @Test
    void aRequestThatFailsOnItsWayToTheProbeIsAnsweredWithAnError() throws Exception {
        StringWriter body = new StringWriter();
        HttpServletResponse response = responseWritingTo(body);
        // The proxy request answers only getRequestURI and returns null for everything else, so
        // the operation parameter is absent.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> "getRequestURI".equals(method.getName()) ? "/client/api/json/admin/enableDisableIpslaMonitor" : null);
        // The RMM central flag is a static field, so it is saved and restored in finally to keep
        // other tests from running as a central.
        boolean rmm = NmsUtil.isRMMCentral;
        NmsUtil.isRMMCentral = true;
        try {
            MSPRequestDispatcher.getInstance().processRequest(request, response, "apijobprobe" + System.nanoTime(), true);
        } finally {
            NmsUtil.isRMMCentral = rmm;
        }
        // Error code 16000 is the answer expected for this failed dispatch.
        assertEquals(16000, new JSONObject(body.toString()).getJSONObject("error").getInt("code"), body.toString());
    }

    /** A probe's JSON answer reaches the client, and neither it nor the same answer sent again after the wait stays kept. */
    @Test
    void aProbesJsonAnswerIsNotKeptAfterItIsSent() throws Exception {
        // The request proxy answers only the methods in the map below. Its session reports no
        // attributes, and its parameter map is empty.
        StringWriter body = new StringWriter();
        HttpServletResponse response = responseWritingTo(body);
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
            (proxy, method, args) -> "getAttributeNames".equals(method.getName()) ? Collections.emptyEnumeration() : null);
        Map<String, Object> answers = Map.of("getRequestURI", "/client/api/json/device/listDevices", "getMethod", "GET", "getParameterMap", new HashMap<>(), "getSession", session);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> answers.get(method.getName()));
        String probe = "apijobprobe" + System.nanoTime();
        Properties reply = new Properties();
        reply.setProperty("contentType", "application/json");
        reply.setProperty("resHeader", "attachment; filename=devices.json");
        // Filled by the answering thread with the request id that the dispatcher registered for
        // the probe; the checks after the join read it.
        AtomicLong id = new AtomicLong();
        // the probe collects the request and answers it
        Thread answer = new Thread(() -> {
            // Polls every 10 ms until the dispatcher holds a pending request for this probe, then
            // answers the first one by its id with a JSON body.
            Map pending;
            while ((pending = MSPRequestDispatcher.getInstance().getRequestDetails(probe)) == null) {
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
            }
            id.set((Long) pending.keySet().iterator().next());
            reply.setProperty("regReqID", String.valueOf(id.get()));
            MSPRequestDispatcher.getInstance().addResponseMap(reply, "{\"result\":{\"message\":\"listed\"}}");
        });
        answer.setDaemon(true);
        answer.start();
        // A credential is set for the dispatch and flushed in finally, so it does not outlast this
        // call.
        AuthUtil.setUserCredential(new Credential(1L, 1L, 1L, 1L, 1L, "admin", "OpManager", "127.0.0.1", null, null, null));
        try {
            MSPRequestDispatcher.getInstance().processRequest(request, response, probe, true);
        } finally {
            AuthUtil.flushCredentials();
        }
        // Waits at most 5 seconds for the answering thread before the body is checked.
        answer.join(TimeUnit.SECONDS.toMillis(5));
        assertEquals("listed", new JSONObject(body.toString()).getJSONObject("result").getString("message"), body.toString());
        // The same answer is sent again after the request is done, to check that a late answer is
        // not stored either.
        MSPRequestDispatcher.getInstance().addResponseMap(reply, "{}");
        // Reads the dispatcher's three static maps by reflection; none may still hold an entry for
        // the answered request id.
        for (String name : new String[] {"responseMap", "contentTypeMap", "resHeaderMap"}) {
            Field map = MSPRequestDispatcher.class.getDeclaredField(name);
            map.setAccessible(true);
            assertFalse(((Map) map.get(null)).containsKey(id.get()), name);
        }
    }

    /** A response, not yet committed, whose writer writes to the body. */
    private static HttpServletResponse responseWritingTo(StringWriter body) {
        // The writer wraps the StringWriter directly, so whatever the dispatcher writes can be
        // read from the body afterwards.
        PrintWriter writer = new PrintWriter(body);
        // The proxy answers getWriter with the writer and isCommitted with false, and returns null
        // for every other method.
        return (HttpServletResponse) Proxy.newProxyInstance(ApiJobTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
            (proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : "isCommitted".equals(method.getName()) ? false : null);
    }
}
