/*
 * Drives the dashboard HTTP API end to end through WebApp against a loaded schema and a populated
 * database, and checks the JSON answers or the rows left in the database. The one-time setup
 * clears the users, dashboards, widgets and device left by earlier runs, then signs up an
 * administrator and an operator whose API keys are static state shared by every test, so it must
 * finish before any test runs. Helpers build on each other: dashboard returns a new dashboard's
 * id, placedWidget and placedShipped put a widget on that dashboard by name and return the
 * placement id, and listed and devicesOfStatus read back. Names get a System.nanoTime suffix so
 * runs never clash, and their prefixes match the LIKE patterns the setup deletes by.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMConstants;
import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardOperations;
import com.adventnet.me.opmanager.server.widgets.InfrastructureView;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dashboards: an administrator creates a dashboard, makes a widget of the device-status data
 * source and puts it on the dashboard, lists the dashboard and its widgets, and reads the
 * widget's data (the devices of the database counted by status) through the program's API servlet
 * as the host's web server serves it (WebApp); then the edits, a report builder widget's
 * parameters, the CCTV views, the checks of names
 * and ids, and what an operator may not do.
 */
class DashboardJobTest {

    /** The device-status data source of the shipped widget catalogue, and the type of its widgets. */
    static final String SOURCE = "DeviceSeveritySummary";
    static final String TYPE = "DeviceSeveritySummary";
    /**
     * Name of the only topology device the tests add; removeDevice finds it by this name, and the
     * setup removes a copy left by an interrupted run.
     */
    static final String DEVICE = "dashjob-device";
    /**
     * Set once in start; call sends every request with this key, while operatorKey is used only
     * through callAs.
     */
    static String adminKey;
    static String operatorKey;

    @BeforeAll
    static void start() throws Exception {
        // The schema is loaded first, before any DataAccess query or delete in this setup runs.
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        String home = System.getProperty("server.home");
        // server.home points at target/classes only while the populator runs, and the finally
        // block restores the earlier value even if populate throws.
        System.setProperty("server.home", new File("target/classes").getAbsolutePath());
        try {
            new DBConfPopulator().populate();
        } finally {
            System.setProperty("server.home", home);
        }
        SuperAdmin.ensure();
        // what earlier runs left: their users (with their keys and modules), dashboards and widgets
        DataObject earlier = DataAccess.get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), "dashadmin*", QueryConstants.LIKE));
        // The USER_ID of each login matching the dashadmin* pattern selects the AaaUser row to
        // delete, so signed-up users from every earlier run go, not only the last one's.
        for (Iterator<Row> it = earlier.getRows("AaaLogin"); it.hasNext();) {
            DataAccess.delete(new Criteria(new Column("AaaUser", "USER_ID"), it.next().get("USER_ID"), QueryConstants.EQUAL));
        }
        DataObject dashboards = DataAccess.get("Dashboard", new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "Dash job *", QueryConstants.LIKE));
        for (Iterator<Row> it = dashboards.getRows("Dashboard"); it.hasNext();) {
            // Dashboards are removed through APIUtil.deleteDashboard rather than a plain row
            // delete, and only those whose names start with the "Dash job " prefix the tests use.
            APIUtil.getInstance().deleteDashboard((Long) it.next().get("DASHBOARDID"));
        }
        // The pattern covers the widget names made by placedWidget, by the report builder test and
        // by the renamed widget, which all start with "dashjob widget".
        DataAccess.delete(new Criteria(new Column("Widget", "WIDGETNAME"), "dashjob widget*", QueryConstants.LIKE));
        // A device left by a failed run would make the status counts in the first test start one
        // too high.
        removeDevice();
        // Both users are signed up before the cache load below, so their keys and permissions are
        // in the cache when the first request arrives.
        adminKey = signedUpUser("Administrators");
        operatorKey = signedUpUser("Operators");
        // the users' API keys and permissions, as the start loads them
        UserCacheUtil.getInstance().loadOpManagerAPICache();
    }

    /** A user of the privilege with all modules enabled, and the user's API key. */
    static String signedUpUser(String privilege) throws Exception {
        // The nanoTime suffix keeps the name unique between calls and runs and still matches the
        // setup's dashadmin* cleanup pattern.
        String name = "dashadmin" + System.nanoTime();
        UserConfigAPI users = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
        // A false answer from createNewAccount fails the whole setup here, instead of surfacing
        // later as a failed request.
        assertTrue(users.createNewAccount(name, "NULL", "Pw-" + System.nanoTime(), privilege, 0, 0));
        assertTrue(users.assignUserToGroup(name, "NULL", new Vector()));
        // The new account's id is read back by name, because createNewAccount only answers true or
        // false.
        Long id = MickeyLiteUtil.getUserId(name);
        Map<String, String> modules = new HashMap<String, String>();
        // Every module key in the map gets "true"; updateUserModuleMap turns the map into the
        // change that getPersistence().update then stores.
        for (String key : ITOMConstants.MODULE_STATUS_KEY_MAP.values()) {
            modules.put(key, "true");
        }
        MickeyLiteUtil.getPersistence().update(UserUtil.getInstance().updateUserModuleMap(id, modules));
        return new APIKeyGenerator().generateAPIKey(id, -1L);
    }

    /**
     * Uses adminKey, so it works only after start has set that key.
     */
    static String call(String method, String path, String... params) throws Exception {
        return WebApp.call(adminKey, method, path, params);
    }

    static String callAs(String key, String method, String path, String... params) throws Exception {
        return WebApp.call(key, method, path, params);
    }


    /**
     * Does nothing when no device of that name exists, so it can run both in the setup and in
     * finally blocks whether or not the add succeeded.
     */
    static void removeDevice() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        if (topo.getByName(DEVICE) != null) {
            topo.deleteObject(topo.getByName(DEVICE), false, true);
        }
    }

    /** The count of the widget's data (rows of severity name, status, count) for the status. */
    static int devicesOfStatus(String widgetId, String status) throws Exception {
        JSONObject data = new JSONObject(call("GET", "/api/json/dashboard/getWidgetData", "widgetID", widgetId, "isFluidic", "true"));
        // The whole answer is the failure message, so an error reply shows what came back instead
        // of only the missing field.
        assertEquals("severitySummary", data.getString("WidgetForwardPage"), data.toString());
        JSONArray rows = data.getJSONArray("WidgetData");
        // Each row is an array; element 1 is compared as a string and element 2 is the count, so a
        // row ["x","2",4] gives 4 for status "2".
        for (int i = 0; i < rows.length(); i++) {
            if (status.equals(rows.getJSONArray(i).getString(1))) {
                return rows.getJSONArray(i).getInt(2);
            }
        }
        // A status no row carries counts as 0, so the first test works even when the database has
        // no device of that status yet.
        return 0;
    }

    static int errorCode(String answer) {
        // org.json throws when the answer has no "error" object, so a call that succeeds where an
        // error was expected fails the test.
        return new JSONObject(answer).getJSONObject("error").getInt("code");
    }

    /** A new dashboard of the administrator, by its id. */
    static String dashboard(String name) throws Exception {
        JSONObject created = new JSONObject(call("POST", "/api/json/dashboard/createDashboard", "dashboardName", name, "dashboardDesc", "job"));
        // String.valueOf turns the id into a string whether the JSON holds it as a number or as
        // text, because listed and the later asserts compare it with string Id values.
        return String.valueOf(created.getJSONObject("result").get("dashboardID"));
    }

    /** A widget of the device-status data source, made in the catalogue and put on the dashboard: its placement's id. */
    static String placedWidget(String dashboard) throws Exception {
        String widget = "dashjob widget " + System.nanoTime();
        // The answer is ignored; the widget's id is found afterwards by its unique name in the
        // catalogue.
        call("POST", "/api/json/dashboard/createWidget", "widgetName", widget, "widgetDesc", "devices by status",
                "dataSourceName", SOURCE, "typeName", TYPE);
        String widgetId = null;
        JSONArray catalogue = new JSONArray(call("GET", "/api/json/dashboard/showWidgets"));
        // The loop keeps the last match; when no entry has the name, widgetId stays null and is
        // sent as the widgetIDs value.
        for (int i = 0; i < catalogue.length(); i++) {
            if (widget.equals(catalogue.getJSONObject(i).getString("name"))) {
                widgetId = catalogue.getJSONObject(i).getString("widgetID");
            }
        }
        // The widget is placed by the dashboard's name, not its id, and the answer lists one
        // placement id for each widget id sent.
        JSONObject added = new JSONObject(call("POST", "/api/json/dashboard/addWidgets", "dashboardName", dashboard, "widgetIDs", widgetId));
        // Only one widget was sent, so the first placement id is the one just made.
        return String.valueOf(added.getJSONObject("result").getJSONArray("widgetAssociationID").get(0));
    }

    static JSONObject listed(String key, String dashboardId) throws Exception {
        JSONArray list = new JSONArray(callAs(key, "GET", "/api/json/dashboard/getDashboardList"));
        for (int i = 0; i < list.length(); i++) {
            // Returns null when the key's user does not see the dashboard in its list, which the
            // operator test relies on.
            if (dashboardId.equals(list.getJSONObject(i).getString("Id"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void dashboardWithAWidgetCountsTheDevicesByStatus() throws Exception {
        String dashboard = "Dash job " + System.nanoTime();
        String dashboardId = dashboard(dashboard);
        String placed = placedWidget(dashboard);
        JSONObject listed = listed(adminKey, dashboardId);
        assertEquals(dashboard, listed.getString("Name"));
        // The administrator who made the dashboard gets it listed as editable.
        assertTrue(listed.getBoolean("editDashboard"));
        JSONObject shown = new JSONObject(call("GET", "/api/json/dashboard/getWidgetsList", "dashboardName", dashboard));
        assertEquals(dashboardId, shown.getString("dashboardID"));
        // Only one widget was placed, so its placement is the first entry in widgetList.
        assertEquals(placed, shown.getJSONArray("widgetList").getJSONObject(0).getString("id"), shown.toString());
        JSONArray custom = new JSONObject(call("GET", "/api/json/v2/dashboard/getDashboardList")).getJSONArray("customDashboards");
        // The check runs on the serialized text, so it expects the id as a quoted string under
        // "dashboardId".
        assertTrue(custom.toString().contains("\"dashboardId\":\"" + dashboardId + "\""), custom.toString());

        // the widget's data: the devices of the database by status
        int before = devicesOfStatus(placed, "2");
        OpManagerObject device = new OpManagerObject();
        device.setName(DEVICE);
        device.setClassname(OpManagerObject.class.getName());
        device.setCategory("Server");
        // Status 2 is the same status the widget is asked for as "2", so the new device must raise
        // that row's count.
        device.setStatus(2);
        assertTrue(((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device));
        try {
            assertEquals(before + 1, devicesOfStatus(placed, "2"));
        } finally {
            // The device goes even when the count assert fails, so it cannot shift the counts of
            // later tests.
            removeDevice();
        }
        // The widget is read again after the removal, and the count must fall back, so the data
        // must not be kept from the earlier read.
        assertEquals(before, devicesOfStatus(placed, "2"));
    }

    @Test
    void theShippedWidgetsArePutOnADashboardAndListedWithIt() throws Exception {
        String dashboard = "Dash job " + System.nanoTime();
        dashboard(dashboard);
        JSONArray catalogue = new JSONArray(call("GET", "/api/json/dashboard/showWidgets", "tabFrom", "all"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < catalogue.length(); i++) {
            // The catalogue is shared, so dashjob widgets made by other tests in this run are
            // skipped and only the shipped widgets are placed, as a comma list such as "3,7,9".
            if (!catalogue.getJSONObject(i).getString("name").startsWith("dashjob")) {
                ids.append(ids.length() > 0 ? "," : "").append(catalogue.getJSONObject(i).getString("widgetID"));
            }
        }
        JSONArray placed = new JSONObject(call("POST", "/api/json/dashboard/addWidgets", "dashboardName", dashboard, "widgetIDs", ids.toString()))
                .getJSONObject("result").getJSONArray("widgetAssociationID");
        // One placement is expected for each id sent.
        assertEquals(ids.toString().split(",").length, placed.length());
        // all of them; the rack and floor views only where the role has the maps permission
        JSONArray listed = new JSONObject(call("GET", "/api/json/dashboard/getWidgetsList", "dashboardName", dashboard)).getJSONArray("widgetList");
        int maps = 0;
        for (int i = 0; i < listed.length(); i++) {
            // The dots in the pattern match any character, so it counts the names
            // widget.name.viewRack and widget.name.viewFloor.
            maps += listed.getJSONObject(i).getString("name").matches("widget.name.view(Rack|Floor)") ? 1 : 0;
        }
        // With 40 placed, a role with the maps permission lists 40 with 2 map views, and one
        // without lists 38 with none; both sides then give 38, which assumes the catalogue has
        // exactly one rack and one floor view.
        assertEquals(placed.length() - 2, listed.length() - maps, listed.toString());
    }

    @Test
    void dashboardAndWidgetAreEditedAndDeleted() throws Exception {
        String name = "Dash job " + System.nanoTime();
        String dashboardId = dashboard(name);
        String placed = placedWidget(name);
        String widgetName = "dashjob widget renamed " + System.nanoTime();
        // The widget is renamed by its placement id, the same id the version 2 read below uses.
        call("POST", "/api/json/dashboard/updateWidget", "widgetID", placed, "widgetName", widgetName);
        // read as the version 2 API reads widgets, by their placements' ids
        JSONObject data = new JSONObject(call("GET", "/api/json/v2/dashboard/getWidgetData", "widgetID", placed)).getJSONObject(placed);
        // The version 2 answer is an object keyed by placement id, which the line above opens.
        assertEquals(widgetName, data.getString("WidgetName"));
        assertEquals("severitySummary", data.getString("WidgetForwardPage"));
        call("POST", "/api/json/dashboard/deleteWidget", "widgetID", placed);
        // After deleteWidget no WidgetAssociation row with the placement id is left.
        assertTrue(DataAccess.get("WidgetAssociation", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), Long.valueOf(placed), 0)).isEmpty());

        String renamed = "Dash job renamed " + System.nanoTime();
        JSONObject saved = new JSONObject(call("POST", "/api/json/dashboard/updateDashboardLayout", "dashboardId", dashboardId, "dashboardName", renamed));
        // The updateDashboardLayout answer must echo the new name.
        assertEquals(renamed, saved.getString("dashboardName"), saved.toString());
        // The name is also read back through DashboardOperations, apart from the API's own answer.
        assertEquals(renamed, new DashboardOperations().getDashboardParams(Long.parseLong(dashboardId)).getProperty("dashboardName"));

        call("POST", "/api/json/dashboard/deleteDashboard", "dashboardId", dashboardId);
        assertTrue(DataAccess.get("Dashboard", new Criteria(new Column("Dashboard", "DASHBOARDID"), Long.valueOf(dashboardId), 0)).isEmpty());
    }

    /** The shipped widget of the name, put on the dashboard: its placement's id. */
    static String placedShipped(String dashboard, String widgetName) throws Exception {
        // Unlike placedWidget, this searches the whole catalogue (tabFrom all) and places a
        // shipped widget; widgetId stays null when no entry has the name.
        JSONArray catalogue = new JSONArray(call("GET", "/api/json/dashboard/showWidgets", "tabFrom", "all"));
        String widgetId = null;
        for (int i = 0; i < catalogue.length(); i++) {
            if (widgetName.equals(catalogue.getJSONObject(i).getString("name"))) {
                widgetId = catalogue.getJSONObject(i).getString("widgetID");
            }
        }
        return String.valueOf(new JSONObject(call("POST", "/api/json/dashboard/addWidgets", "dashboardName", dashboard, "widgetIDs", widgetId))
                .getJSONObject("result").getJSONArray("widgetAssociationID").get(0));
    }

    /** A report builder widget put on a dashboard takes its additional parameters (its graph type) along. */
    @Test
    void aReportBuilderWidgetTakesItsGraphTypeOntoTheDashboard() throws Exception {
        String name = "Dash job " + System.nanoTime();
        dashboard(name);
        String widget = "dashjob widget " + System.nanoTime();
        // graphReportType is passed with the widget; the test then looks for it among the
        // placement's additional parameters.
        call("POST", "/api/json/dashboard/createWidget", "widgetName", widget, "widgetDesc", "report builder",
                "dataSourceName", "ReportBuilder", "typeName", "widget.typename.customWidget", "graphReportType", "bar");
        // The widget id is read straight from WidgetUtil by name, rather than by scanning the
        // catalogue.
        Object placed = new JSONObject(call("POST", "/api/json/dashboard/addWidgets", "dashboardName", name, "widgetIDs", String.valueOf(WidgetUtil.getWidgetID(widget))))
                .getJSONObject("result").getJSONArray("widgetAssociationID").get(0);
        // AddnlReportParams rows share the placement id, one per key, and the next line picks the
        // value of the graphReportType key.
        DataObject params = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), Long.valueOf(placed.toString()), QueryConstants.EQUAL));
        assertEquals("bar", params.getValue("AddnlReportParams", "VALUECOLUMN", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "graphReportType", QueryConstants.EQUAL)));
    }

    @Test
    void theRackHeatMapKeepsTheRackChosenLast() throws Exception {
        String name = "Dash job " + System.nanoTime();
        dashboard(name);
        String placed = placedShipped(name, "RackHeatMapWidget");
        // Two updates in a row, rack 11 then rack 12; only the later one may stay.
        for (String rack : new String[] {"11", "12"}) {
            call("POST", "/api/json/dashboard/updateWidget", "widgetID", placed, "widgetName", "dashjob rack", "rackId", rack);
        }
        JSONObject edit = new JSONObject(call("POST", "/api/json/dashboard/editWidget", "widgetID", placed));
        // optString gives "" when rackId is missing, so the assert then fails with the whole
        // answer as its message.
        assertEquals("12", edit.optString("rackId"), edit.toString());
    }

    @Test
    void aDashboardSetToOneColumnIsReadBackWithOneColumn() throws Exception {
        String name = "Dash job " + System.nanoTime();
        String dashboardId = new JSONObject(call("POST", "/api/json/dashboard/createDashboard", "dashboardName", name, "noOfColumns", "2"))
                .getJSONObject("result").get("dashboardID").toString();
        // The request uses noOfColumns, but the stored parameters read below name it
        // numberOfColumns; the unchanged name is sent along with the column count.
        call("POST", "/api/json/dashboard/updateDashboardLayout", "dashboardId", dashboardId, "dashboardName", name, "noOfColumns", "1");
        assertEquals("1", new DashboardOperations().getDashboardParams(Long.parseLong(dashboardId)).getProperty("numberOfColumns"));
    }

    @Test
    void aDashboardMadeOnTheNcmTabIsListedThere() throws Exception {
        String name = "Dash job " + System.nanoTime();
        String dashboardId = new JSONObject(call("POST", "/api/json/dashboard/createDashboard", "dashboardName", name, "tabFrom", "NCM"))
                .getJSONObject("result").get("dashboardID").toString();
        // Only the NCM tab's list is read; the id must appear in it as a quoted string under "Id".
        JSONArray list = new JSONArray(call("GET", "/api/json/dashboard/getDashboardList", "tabFrom", "NCM"));
        assertTrue(list.toString().contains("\"Id\":\"" + dashboardId + "\""), list.toString());
    }

    @Test
    void theFailedChecksWidgetRanksADeviceBesideOneWithOnlyOtherResponses() throws Exception {
        String name = "Dash job " + System.nanoTime();
        dashboard(name);
        // The catalogue widget with id 31 is placed directly by that id, without a lookup.
        String placed = String.valueOf(new JSONObject(call("POST", "/api/json/dashboard/addWidgets", "dashboardName", name, "widgetIDs", "31"))
                .getJSONObject("result").getJSONArray("widgetAssociationID").get(0));
        call("POST", "/api/json/dashboard/updateWidget", "widgetID", placed, "widgetName", "dashjob widget " + System.nanoTime(),
                "toplimit", "500", "protocol", "All");
        // The nanoTime gives schedule ids id, id + 1 and id + 2 and device names unique to this
        // run.
        long id = System.nanoTime();
        String failing = "auditjob-" + id, other = "auditjob-other-" + id;
        // The failing device gets two schedules and the other device one, all on ICMP.
        OpManagerDBUtil.updateRows("insert into MonitorScheduleLog (SCHEDULE_ID, DEVICENAME, PROTOCOL) values (?,?,'ICMP'),(?,?,'ICMP'),(?,?,'ICMP')",
                id, failing, id + 1, failing, id + 2, other);
        // Responses by schedule: id is Success, id + 1 a failure, id + 2 Skipped; the expected 50
        // fits one failure in the failing device's two responses, and the other device has only a
        // Skipped response.
        OpManagerDBUtil.updateRows("insert into MonitorResponseLog (SCHEDULE_ID, RESPONSE) values (?,'Success'),(?,'Failure: no reply'),(?,'Skipped')",
                id, id + 1, id + 2);
        try {
            String data = call("GET", "/api/json/dashboard/getWidgetData", "widgetID", placed, "isFluidic", "true");
            assertTrue(data.contains("[\"" + failing + "\",50]"), data);
        } finally {
            // The responses are deleted before their schedules, and both deletes run even when the
            // assert fails.
            OpManagerDBUtil.updateRows("delete from MonitorResponseLog where SCHEDULE_ID between ? and ?", id, id + 2);
            OpManagerDBUtil.updateRows("delete from MonitorScheduleLog where SCHEDULE_ID between ? and ?", id, id + 2);
        }
    }

    @Test
    void theInfrastructureViewOfABusinessViewAndAGroupListsTheCategories() throws Exception {
        String name = "Dash job " + System.nanoTime();
        dashboard(name);
        String placed = placedShipped(name, "InfrastructureView");
        OpManagerObject device = new OpManagerObject();
        device.setName(DEVICE);
        device.setClassname(OpManagerObject.class.getName());
        device.setCategory("Server");
        assertTrue(((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device));
        try {
            // the view is known by an object's id, the group by its id
            call("POST", "/api/json/dashboard/updateWidget", "widgetID", placed, "widgetName", "dashjob infra", "catIdSorted", "1",
                    "bview", String.valueOf(MODBUtil.getInstance().getMoID(DEVICE)), "logicalGroup", "1");
            JSONObject data = new JSONObject(call("GET", "/api/json/dashboard/getWidgetData", "widgetID", placed, "isFluidic", "true"));
            // The answer only needs at least one row; which categories appear is not checked.
            assertTrue(data.getJSONArray("WidgetData").length() > 0, data.toString());
        } finally {
            removeDevice();
        }
    }

    @Test
    void theVoipTileOfACustomersInfrastructureViewCountsOnlyThatCustomersProbesInError() throws Exception {
        // site and otherSite reuse the id numbers, so the probe ids and site ids happen to be
        // equal.
        long id = System.nanoTime(), site = id, otherSite = id + 1;
        Object type = OpManagerDBUtil.selectValue("select COLLECTORTYPE_ID from CollectorType where COLLECTORTYPE='VoipJitter'");
        // An existing VoipJitter collector type is reused; otherwise a new one gets the next free
        // id, such as 8 when the largest is 7 or 1 on an empty table, and it is left in place for
        // later runs to find.
        if (type == null) {
            type = OpManagerDBUtil.selectValue("select coalesce(max(COLLECTORTYPE_ID),0)+1 from CollectorType");
            OpManagerDBUtil.updateRows("insert into CollectorType (COLLECTORTYPE_ID, COLLECTORTYPE) values (?,'VoipJitter')", type);
        }
        // a VoIP probe of the customer, clear, and one of another customer, critical
        OpManagerDBUtil.updateRows("insert into ProbeId (PROBE_ID) values (?),(?)", id, id + 1);
        // Each probe gets a probe group with the same id, and the Collector rows tie both groups
        // to the VoipJitter type.
        OpManagerDBUtil.updateRows("insert into ProbeGroup (PROBEGROUP_ID, PROBE_ID) values (?,?),(?,?)", id, id, id + 1, id + 1);
        OpManagerDBUtil.updateRows("insert into Collector (PROBEGROUP_ID, COLLECTORTYPE_ID) values (?,?),(?,?)", id, type, id + 1, type);
        OpManagerDBUtil.updateRows("insert into ManagedObject (NAME, STATUS, SITEID) values (?,5,?),(?,1,?)", "IpSla_" + id, site, "IpSla_" + (id + 1), otherSite);
        // the tile as the central server (role 1) makes it for a widget of the customer
        WidgetParams params = new WidgetParams();
        params.customerId = site;
        // The earlier server role is saved so the finally block can restore it for the other
        // tests.
        int role = NmsUtil.getServerRole();
        NmsUtil.setServerRole(1);
        try {
            Properties voip = new InfrastructureView().fetchIPSLAMonitorData("VoIP Monitor", params);
            // Only the customer's own probe is counted, with its status 5 and no error, so the
            // other customer's probe in error is left out of the tile.
            assertEquals("1", voip.getProperty("total"), voip.toString());
            assertEquals("0", voip.getProperty("error"), voip.toString());
            assertEquals("5", voip.getProperty("status"), voip.toString());
        } finally {
            NmsUtil.setServerRole(role);
            OpManagerDBUtil.updateRows("delete from ManagedObject where NAME in (?,?)", "IpSla_" + id, "IpSla_" + (id + 1));
            OpManagerDBUtil.updateRows("delete from ProbeId where PROBE_ID in (?,?)", id, id + 1);
        }
    }

    @Test
    void cctvViewShowsTheDashboardAndIsDeleted() throws Exception {
        String name = "Dash job " + System.nanoTime();
        String dashboardId = dashboard(name);
        String cctvName = "Dash job view " + System.nanoTime();
        // The view shows the dashboard, and its id is read from the cctvID field of the answer.
        String cctvId = new JSONObject(call("POST", "/api/json/dashboard/addCCTVView", "dashboardId", dashboardId, "cctvName", cctvName, "time", "60")).getString("cctvID");
        JSONObject view = new JSONObject(call("GET", "/api/json/dashboard/getCCTVView", "cctvID", cctvId));
        assertEquals(cctvName, view.getString("cctvName"));
        assertEquals(name, view.getJSONArray("dashboardList").getJSONObject(0).getString("dashboardName"));
        // The embed URL must carry the view's id in its path followed by an authKey query
        // parameter.
        assertTrue(new JSONObject(call("POST", "/api/json/dashboard/embedCCTVView", "cctvID", cctvId)).getString("embedURL").contains("/EmbedCCTV/" + cctvId + "?authKey="));
        call("POST", "/api/json/dashboard/deleteCCTVView", "cctvID", cctvId);
        // The Cctv row is gone after deleteCCTVView.
        assertTrue(DataAccess.get("Cctv", new Criteria(new Column("Cctv", "ID"), Long.valueOf(cctvId), 0)).isEmpty());
    }

    @Test
    void namesAndIdsAreChecked() throws Exception {
        String name = "Dash job " + System.nanoTime();
        dashboard(name);
        // The test expects code 5002 for a repeated name and, on the next line, for a name with
        // parentheses; the row check after that shows the second call stored nothing.
        assertEquals(5002, errorCode(call("POST", "/api/json/dashboard/createDashboard", "dashboardName", name)));
        assertEquals(5002, errorCode(call("POST", "/api/json/dashboard/createDashboard", "dashboardName", "Dash job (x)")));
        assertTrue(DataAccess.get("Dashboard", new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "Dash job (x)", 0)).isEmpty());
        // Without a dashboardId the update gets 5003, and with the id -1 it gets 5009.
        assertEquals(5003, errorCode(call("POST", "/api/json/dashboard/updateDashboardLayout", "dashboardName", name)));
        assertEquals(5009, errorCode(call("POST", "/api/json/dashboard/updateDashboardLayout", "dashboardId", "-1", "dashboardName", name)));
        assertEquals(5003, errorCode(call("POST", "/api/json/dashboard/addWidgets", "widgetIDs", "1")));
        // An empty dashboardName gets 5006, unlike a missing one, which gets 5003 above.
        assertEquals(5006, errorCode(call("POST", "/api/json/dashboard/addWidgets", "dashboardName", "", "widgetIDs", "1")));
        assertEquals(5003, errorCode(call("POST", "/api/json/dashboard/deleteDashboard")));
    }

    @Test
    void anOperatorNeitherSeesNorReadsNorMakesDashboards() throws Exception {
        String name = "Dash job " + System.nanoTime();
        String dashboardId = dashboard(name);
        String placed = placedWidget(name);
        // The administrator's dashboard is not in the operator's list.
        assertNull(listed(operatorKey, dashboardId));
        assertEquals(5000, errorCode(callAs(operatorKey, "GET", "/api/json/dashboard/getWidgetData", "widgetID", placed, "isFluidic", "true")));
        assertEquals(5000, errorCode(callAs(operatorKey, "POST", "/api/json/dashboard/deleteDashboard", "dashboardId", dashboardId)));
        // The operator's refused delete left the dashboard in place for its owner.
        assertNotNull(listed(adminKey, dashboardId));
        // operators make dashboards only when the system settings allow it (operatorDashboardCreation)
        assertEquals(5000, errorCode(callAs(operatorKey, "POST", "/api/json/dashboard/createDashboard", "dashboardName", name + " op")));
    }

    @Test
    void overviewShowsTheAddOnsThatAreNotInstalledAsSamplePages() throws Exception {
        JSONArray cards = new JSONArray(call("GET", "/api/json/dashboard/getOverviewList"));
        Map<String, JSONObject> byName = new HashMap<String, JSONObject>();
        for (int i = 0; i < cards.length(); i++) {
            // Cards are keyed by dataDName; a repeated name keeps the last card.
            byName.put(cards.getJSONObject(i).getString("dataDName"), cards.getJSONObject(i));
        }
        // A missing add-on card makes byName.get return null and the test fail with a
        // NullPointerException.
        for (String addOn : new String[] {"NFA", "NCM", "FWA", "DPI", "OPUTILS"}) {
            // Each add-on here is expected with value1 of 0 and shown as a sample page.
            assertEquals(0, byName.get(addOn).getInt("value1"), addOn);
            assertTrue(byName.get(addOn).getBoolean("isSamplePage"), addOn);
        }
    }
}
