package com.adventnet.me.opmanager.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.calvodex.server.pns.PNSManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The alarm actions of the alarm API (AlarmApiHandler hands them to performOperation): an alarm
 * raised by an event is acknowledged by the user, cleared with the clear code of its event type,
 * and deleted; its properties name its severity, and its device takes the severity of the worst
 * alarm it has left, also when the program removes an alarm through AlertAPI itself. Through the
 * API servlet of the start's web server (WebApp), with the super admin's key: the event log by each
 * of its filters, the "All alarms" widget with an alarm that no poll raised, the root cause analysis
 * of a device's poll, and the registration of a phone for push notifications.
 */
class AlarmApiUtilTest {

    private static String key;

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        new DBConfPopulator().populate();
        key = SuperAdmin.key();
    }

    /** The entities of the events that the event log lists by the filter (name, value). */
    private static Set<String> events(String... filter) throws Exception {
        JSONArray list = new JSONArray(WebApp.call(key, "GET", "/api/json/alarm/listEvents", filter));
        Set<String> entities = new HashSet<String>();
        for (int i = 0; i < list.length(); i++) {
            entities.add(list.getJSONObject(i).getString("entity"));
        }
        return entities;
    }

    private static void raise(String host, String suffix, int severity, String text, String alarmCode, String eventType) throws Exception {
        Event event = new Event();
        event.setSource(host);
        event.setEntity(host + suffix);
        event.setSeverity(severity);
        event.setText(text);
        event.setCategory("Server");
        event.setUserProperty("ALARMCODE", alarmCode);
        event.setUserProperty("EVENTTYPE", eventType);
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);
    }

    private static TopoAPI addDevice(String host) throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject device = new OpManagerObject();
        device.setName(host);
        device.setClassname(OpManagerObject.class.getName());
        topo.addObject(device, false, false);
        return topo;
    }

    @Test
    void alarmIsAcknowledgedClearedAndDeleted() throws Exception {
        String host = "alarmops-" + System.nanoTime();
        TopoAPI topo = addDevice(host);
        raise(host, "_slow", 3, "Device responding slowly", "RESPONSE TIME", "Response Time");
        raise(host, "_status", 1, "Device not responding", "DEVICE DOWN", "Device Down");
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        Properties props = alerts.getAlert(host + "_status").getProperties();
        AlarmApiUtil util = AlarmApiUtil.getInstance();
        assertEquals("Critical", util.getAlertProperties("admin", host + "_status").getProperty("stringseverity"));
        assertEquals(1, topo.getByName(host).getStatus());

        util.performOperation(host + "_status", "Ack", "admin", props, null);
        assertEquals("admin", alerts.getAlert(host + "_status").getWho());

        util.performOperation(host + "_status", "Clear", "admin", props, null);
        Alert cleared = alerts.getAlert(host + "_status");
        assertEquals(5, cleared.getSeverity());
        assertEquals("DEVICE-DOWN-CLEAR", cleared.getUserProperty("ALARMCODE"));
        assertEquals(3, topo.getByName(host).getStatus());

        util.performOperation(host + "_status", "Delete", "admin", props, null);
        assertNull(alerts.getAlert(host + "_status"));
        util.performOperation(host + "_slow", "Delete", "admin", alerts.getAlert(host + "_slow").getProperties(), null);
        assertEquals(5, topo.getByName(host).getStatus());
        topo.deleteObject(topo.getByName(host), false, true);
    }

    /** The alarm list of the unacknowledged alarms counts both the acknowledged and the unacknowledged alarms of its filter. */
    @Test
    void alarmListOfUnacknowledgedAlarmsCountsTheAcknowledgedOnes() throws Exception {
        String host = "ackcount-" + System.nanoTime();
        raise(host, "_status", 1, "Device not responding", "DEVICE DOWN", "Device Down");
        raise(host, "_slow", 3, "Device responding slowly", "RESPONSE TIME", "Response Time");
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        AlarmApiUtil util = AlarmApiUtil.getInstance();
        util.performOperation(host + "_status", "Ack", "admin", alerts.getAlert(host + "_status").getProperties(), null);
        JSONObject list = new JSONObject(WebApp.call(key, "GET", "/api/json/alarm/listAlarms", "isFluidic", "true", "isAcknowledge", "false",
            "entity", host + "_status," + host + "_slow"));
        assertEquals("1", String.valueOf(list.get("Acknowledge")), list.toString());
        assertEquals("1", String.valueOf(list.get("Unacknowledge")), list.toString());
        util.performOperation(host + "_status", "Delete", "admin", alerts.getAlert(host + "_status").getProperties(), null);
        util.performOperation(host + "_slow", "Delete", "admin", alerts.getAlert(host + "_slow").getProperties(), null);
    }

    /** The alarm of a monitor, removed with the monitor (OpManagerUtil.removeAlert, through AlertAPI). */
    @Test
    void alarmRemovedThroughAlertApiLeavesItsDeviceClear() throws Exception {
        String host = "alarmremove-" + System.nanoTime();
        TopoAPI topo = addDevice(host);
        raise(host, "_monitor", 2, "Memory above threshold", "THRESHOLD", "Threshold");
        assertEquals(2, topo.getByName(host).getStatus());

        OpManagerUtil.getInstance().removeAlert(host + "_monitor");
        assertNull(((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert(host + "_monitor"));
        assertEquals(5, topo.getByName(host).getStatus());
        topo.deleteObject(topo.getByName(host), false, true);
    }

    @Test
    void eventLogListsTheEventsOfEachFilter() throws Exception {
        String host = "eventlog-" + System.nanoTime();
        raise(host, "_status", 1, "Device not responding", "DEVICE DOWN", "Device Down");
        raise(host + "-b", "_cpu", 3, "CPU above threshold", "THRESHOLD", "Threshold");

        assertEquals(Set.of(host + "_status"), events("deviceName", host));
        assertEquals(Set.of(host + "-b_cpu"), events("entity", host + "-b_cpu"));
        Set<String> critical = events("severity", "Critical");
        assertTrue(critical.contains(host + "_status") && !critical.contains(host + "-b_cpu"), critical.toString());
        Set<String> thresholds = events("eventType", "Threshold");
        assertTrue(thresholds.contains(host + "-b_cpu") && !thresholds.contains(host + "_status"), thresholds.toString());
        assertFalse(events("period", "yesterday").contains(host + "_status"));
        // the counts of the listed events by severity
        JSONObject counted = new JSONObject(WebApp.call(key, "GET", "/api/json/alarm/listEvents", "isCountNeeded", "true", "deviceName", host + "-b"));
        assertEquals(1, counted.getJSONArray("List").length());
        assertEquals(1, counted.getJSONObject("severityVsCount").getInt("Attention"));
    }

    /** The "All alarms" widget of the catalogue (AllAlarmsView), put on a dashboard, lists the alarm of a trap, which no poll raised. */
    @Test
    void allAlarmsWidgetListsAnAlarmOfNoPoll() throws Exception {
        String host = "widget-" + System.nanoTime();
        raise(host, "_Trap-coldStart", 3, "Cold start of the agent", "Trap-coldStart", "Trap");
        String dashboard = "alarms" + System.nanoTime();
        String id = String.valueOf(new JSONObject(WebApp.call(key, "POST", "/api/json/dashboard/createDashboard", "dashboardName", dashboard,
            "dashboardDesc", "job")).getJSONObject("result").get("dashboardID"));
        try {
            String widget = String.valueOf(new JSONObject(WebApp.call(key, "POST", "/api/json/dashboard/addWidgets", "dashboardName", dashboard,
                "widgetIDs", "28")).getJSONObject("result").getJSONArray("widgetAssociationID").get(0));
            String data = WebApp.call(key, "GET", "/api/json/dashboard/getWidgetData", "widgetID", widget, "isFluidic", "true");
            assertTrue(data.contains("\"entity\":\"" + host + "_Trap-coldStart\""), data);
        } finally {
            WebApp.call(key, "POST", "/api/json/dashboard/deleteDashboard", "dashboardId", id);
        }
    }

    /**
     * Root cause analysis of a device's poll: listed among the device's monitors, its value of the
     * day's statistics table laid out over the window and exported, and a note by the signed-in user.
     */
    @Test
    void rootCauseAnalysisShowsTheStoredValuesOfADevicesPoll() throws Exception {
        String host = "rca-" + System.nanoTime();
        long now = System.currentTimeMillis();
        Object pollId = OpManagerDBUtil.selectValue("insert into PolledData (NAME, AGENT, OID, PARENTOBJ, POLICYNAME, PROTOCOL) values ('CPUUtilization',?,'1',?,'CPUUtilization','SNMP') returning ID", host, host);
        String table = DynamicTableHandler.getRawTableName("STATSDATA", now);
        NmsUtil.relapi.execute("CREATE TABLE IF NOT EXISTS " + table + " (POLLID BIGINT, TTIME BIGINT, INSTANCE VARCHAR(250), VAL NUMERIC)");
        OpManagerDBUtil.updateRows("insert into " + table + " values (?,?,'-1',42)", pollId, now - 1000);
        assertTrue(WebApp.call(key, "GET", "/api/json/alarm/fetchMonitors", "deviceNames", host).contains("\"pollId\":" + pollId));
        String rca = "{\"rcaName\":\"" + host + "\",\"startTime\":" + (now - 60000) + ",\"endTime\":" + now + ",\"monitors\":[{\"pollId\":" + pollId + "}]}";
        String csv = WebApp.call(key, "GET", "/api/json/alarm/exportRCA", "rcaData", rca);
        assertTrue(csv.contains("\"CPUUtilization\",\"" + host + "\",\"-1\"," + (now - 1000) + ",42"), csv);
        String rcaId = String.valueOf(new JSONObject(WebApp.call(key, "POST", "/api/json/alarm/saveRCA", "rcaData", rca)).get("rcaId"));
        WebApp.call(key, "POST", "/api/json/alarm/addRCANotes", "rcaId", rcaId, "notes", "load rises");
        JSONObject data = new JSONObject(WebApp.call(key, "GET", "/api/json/alarm/getRCAData", "rcaId", rcaId));
        assertEquals(42, data.getJSONArray("graphs").getJSONObject(0).getJSONArray("data").getJSONArray(0).getInt(1));
        assertEquals(SuperAdmin.ensure(), data.getJSONArray("notes").getJSONObject(0).getString("USERNAME"));
        OpManagerDBUtil.updateRows("delete from " + table + " where POLLID=?", pollId);
        OpManagerDBUtil.updateRows("delete from PolledData where ID=?", pollId);
    }

    /** An analysis saved again under its id with a new status keeps that status. */
    @Test
    void anAnalysisSavedAgainWithANewStatusKeepsIt() throws Exception {
        String name = "rcastatus-" + System.nanoTime();
        String rcaId = String.valueOf(new JSONObject(WebApp.call(key, "POST", "/api/json/alarm/saveRCA", "rcaData", "{\"rcaName\":\"" + name + "\",\"status\":\"Open\"}")).get("rcaId"));
        WebApp.call(key, "POST", "/api/json/alarm/saveRCA", "rcaData", "{\"rcaId\":" + rcaId + ",\"rcaName\":\"" + name + "\",\"status\":\"Resolved\"}");
        assertEquals("Resolved", new JSONObject(WebApp.call(key, "GET", "/api/json/alarm/getRCAData", "rcaId", rcaId)).getString("STATUS"));
    }

    /** A device's interface monitor (an SNMP poll of a row of IF-MIB's ifXTable) is listed for the root cause analysis only when interfaces are chosen. */
    @Test
    void rootCauseAnalysisListsTheInterfaceMonitorsOfADeviceOnlyWhenChosen() throws Exception {
        String host = "rcaintf-" + System.nanoTime();
        Object pollId = OpManagerDBUtil.selectValue("insert into PolledData (NAME, AGENT, OID, PARENTOBJ, POLICYNAME, PROTOCOL) values ('eth0',?,'.1.3.6.1.2.1.31.1.1.1.6.2',?,'InterfaceInOctets','SNMP') returning ID", host, host);
        assertFalse(WebApp.call(key, "GET", "/api/json/alarm/fetchMonitors", "deviceNames", host, "isInterfaceSelected", "false").contains("\"pollId\":" + pollId));
        assertTrue(WebApp.call(key, "GET", "/api/json/alarm/fetchMonitors", "deviceNames", host, "isInterfaceSelected", "true").contains("\"pollId\":" + pollId));
        OpManagerDBUtil.updateRows("delete from PolledData where ID=?", pollId);
    }

    /** A phone registered for push notifications is stored with its platform, and removed when it deregisters. */
    @Test
    void phoneRegisteredForPushNotificationsIsStoredUntilItDeregisters() throws Exception {
        String token = "phone" + System.nanoTime();
        WebApp.call(key, "POST", "/api/json/alarm/pnsRegisterDevice", "deviceToken", token, "isAndroid", "true");
        assertEquals(Boolean.TRUE, OpManagerDBUtil.selectValue("select ISANDROID from PushNotificationDevices where DEVICETOKEN=?", token));
        WebApp.call(key, "POST", "/api/json/alarm/pnsDeRegisterDevice", "deviceToken", token);
        assertNull(OpManagerDBUtil.selectValue("select DEVICEID from PushNotificationDevices where DEVICETOKEN=?", token));
    }

    /** A phone registered again by another user is no longer a phone of the user who registered it first. */
    @Test
    void phoneRegisteredAgainByAnotherUserLeavesTheFirstUser() throws Exception {
        String token = "phone" + System.nanoTime();
        String name = "phoneuser" + System.nanoTime() + "@example.com";
        WebApp.call(key, "POST", "/api/json/v2/admin/addUser", "userName", name, "password", "Pw-1234567", "privilege", "Administrators");
        String other = new APIKeyGenerator().checkAndGenerateApiKey(MickeyLiteUtil.getUserId(name), -1L);
        UserCacheUtil.getInstance().loadOpManagerAPICache();
        WebApp.call(key, "POST", "/api/json/alarm/pnsRegisterDevice", "deviceToken", token, "isAndroid", "true");
        String first = String.valueOf(OpManagerDBUtil.selectValue("select LOGINID from PushNotificationDevices where DEVICETOKEN=?", token));
        WebApp.call(other, "POST", "/api/json/alarm/pnsRegisterDevice", "deviceToken", token, "isAndroid", "true");
        assertFalse(first.equals(String.valueOf(OpManagerDBUtil.selectValue("select LOGINID from PushNotificationDevices where DEVICETOKEN=?", token))));
        assertFalse(PNSManager.getInstance().getDevices(first).stream().anyMatch(d -> token.equals(d.getToken())));
        WebApp.call(other, "POST", "/api/json/alarm/pnsDeRegisterDevice", "deviceToken", token);
    }

    /** An alarm for a registered Android phone does not hold up the notification queue when the push service takes the request and never answers. */
    @Test
    void pushServiceThatNeverAnswersDoesNotHoldTheNotificationQueue() throws Exception {
        String token = "phone" + System.nanoTime();
        WebApp.call(key, "POST", "/api/json/alarm/pnsRegisterDevice", "deviceToken", token, "isAndroid", "true");
        PNSManager pns = PNSManager.getInstance();
        String url = pns.fcm_notify_url;
        try (ServerSocket silent = new ServerSocket(0)) {
            pns.fcm_notify_url = "http://127.0.0.1:" + silent.getLocalPort() + "/fcm/send";
            Properties alert = new Properties();
            alert.setProperty("severity", "1");
            alert.setProperty("stringseverity", "Critical");
            alert.setProperty("source", token);
            alert.setProperty("displayName", token);
            alert.setProperty("entity", token + "_status");
            alert.setProperty("message", "Device not responding");
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> pns.notifyAlert(alert));
        } finally {
            pns.fcm_notify_url = url;
            WebApp.call(key, "POST", "/api/json/alarm/pnsDeRegisterDevice", "deviceToken", token);
        }
    }
}
