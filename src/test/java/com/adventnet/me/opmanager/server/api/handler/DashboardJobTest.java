package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMConstants;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.APIContainer;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.ApiOperation;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dashboards: an administrator creates a dashboard, makes a widget of the device-status data
 * source on it, lists the dashboard and its widgets, and reads the widget's data (the devices of
 * the database counted by status) through the dashboard API handlers, each request dispatched as
 * OpManagerAPIServlet dispatches a signed-in user's request (the operation of restapi-conf.xml,
 * its handler's processRequest).
 */
class DashboardJobTest {

    static final String SOURCE = "dashjob.DeviceSeveritySummary";
    static final String TYPE = "dashjob.Summary";
    static final String DEVICE = "dashjob-device";
    static Tomcat tomcat;
    static int port;
    static String apiKey;
    static Long userId;
    static String userName;

    /** The last steps of OpManagerAPIServlet for a known API key: its user's credential, then the operation's handler. */
    public static class Dispatch extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) {
            Matcher m = Pattern.compile("(/client|/apmplugin|/tpi)?/api/(json|xml)(/v1|/v2)?(/.*)/([^/]*)").matcher(request.getRequestURI());
            try {
                ApiOperation operation = m.matches() ? APIContainer.getInstance().getOperation(m.group(4), m.group(5), m.group(3)) : null;
                if (operation == null || !operation.getMethod().equalsIgnoreCase(request.getMethod())) {
                    response.sendError(404);
                    return;
                }
                OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", request.getParameter("apiKey"));
                APIThreadLocal.set(apicache.getProperties());
                AuthUtil.setUserCredential(AuthDBUtil.constructCredential(apicache.getUserName(), apicache.getServiceName(), null));
                operation.getHandler().processRequest(request, response);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                AuthUtil.flushCredentials();
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        String home = System.getProperty("server.home");
        System.setProperty("server.home", new File("target/classes").getAbsolutePath());
        try {
            new DBConfPopulator().populate();
        } finally {
            System.setProperty("server.home", home);
        }
        ITOMAAAUtil.loadRolesAndPermissions();
        // what earlier runs left: their users (with their keys and modules), dashboards and widgets
        DataObject earlier = DataAccess.get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), "dashadmin*", QueryConstants.LIKE));
        for (Iterator<Row> it = earlier.getRows("AaaLogin"); it.hasNext();) {
            DataAccess.delete(new Criteria(new Column("AaaUser", "USER_ID"), it.next().get("USER_ID"), QueryConstants.EQUAL));
        }
        DataObject dashboards = DataAccess.get("Dashboard", new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "Dash job *", QueryConstants.LIKE));
        for (Iterator<Row> it = dashboards.getRows("Dashboard"); it.hasNext();) {
            APIUtil.getInstance().deleteDashboard((Long) it.next().get("DASHBOARDID"));
        }
        DataAccess.delete(new Criteria(new Column("Widget", "WIDGETNAME"), "dashjob widget*", QueryConstants.LIKE));
        removeDevice();
        // the widget catalogue ships no rows: the test's data source (a class of the program) and type
        if (DataAccess.get("WidgetDataSource", new Criteria(new Column("WidgetDataSource", "DATASOURCENAME"), SOURCE, 0)).isEmpty()) {
            DataObject catalogue = new WritableDataObject();
            Row source = new Row("WidgetDataSource");
            source.set("DATASOURCENAME", SOURCE);
            source.set("CLASSNAME", "com.adventnet.me.opmanager.server.widgets.DeviceSeveritySummary");
            catalogue.addRow(source);
            Row type = new Row("WidgetType");
            type.set("TYPENAME", TYPE);
            catalogue.addRow(type);
            DataAccess.add(catalogue);
        }
        userName = "dashadmin" + System.nanoTime();
        UserConfigAPI users = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
        assertTrue(users.createNewAccount(userName, "NULL", "Pw-" + System.nanoTime(), "Administrators", 0, 0));
        assertTrue(users.assignUserToGroup(userName, "NULL", new Vector()));
        userId = MickeyLiteUtil.getUserId(userName);
        apiKey = new APIKeyGenerator().generateAPIKey(userId, -1L);
        Map<String, String> modules = new HashMap<String, String>();
        for (String key : ITOMConstants.MODULE_STATUS_KEY_MAP.values()) {
            modules.put(key, "true");
        }
        MickeyLiteUtil.getPersistence().update(UserUtil.getInstance().updateUserModuleMap(userId, modules));
        // the users' API keys and permissions, as the start loads them
        UserCacheUtil.getInstance().loadOpManagerAPICache();

        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/dashjob-tomcat").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "api", new Dispatch());
        context.addServletMappingDecoded("/api/*", "api");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    static String call(String method, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder("apiKey=" + apiKey);
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c;
        if ("GET".equals(method)) {
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path + "?" + query).openConnection();
        } else {
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int count(JSONObject widget, String status) {
        JSONArray rows = widget.optJSONArray("WidgetData");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (status.equals(rows.getJSONArray(i).getString(1))) {
                return rows.getJSONArray(i).getInt(2);
            }
        }
        return 0;
    }

    static void removeDevice() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        if (topo.getByName(DEVICE) != null) {
            topo.deleteObject(topo.getByName(DEVICE), false, true);
        }
    }

    /** The count of the widget's data (rows of severity name, status, count) for the status. */
    static int devicesOfStatus(String widgetId, String status) throws Exception {
        JSONObject data = new JSONObject(call("GET", "/api/json/dashboard/getWidgetData", "widgetID", widgetId, "isFluidic", "true"));
        assertEquals("severitySummary", data.getString("WidgetForwardPage"), data.toString());
        JSONArray rows = data.getJSONArray("WidgetData");
        for (int i = 0; i < rows.length(); i++) {
            if (status.equals(rows.getJSONArray(i).getString(1))) {
                return rows.getJSONArray(i).getInt(2);
            }
        }
        return 0;
    }

    @Test
    void dashboardWithAWidgetCountsTheDevicesByStatus() throws Exception {
        String dashboard = "Dash job " + System.nanoTime();
        JSONObject created = new JSONObject(call("POST", "/api/json/dashboard/createDashboard", "dashboardName", dashboard, "dashboardDesc", "job"));
        String dashboardId = String.valueOf(created.getJSONObject("result").get("dashboardID"));

        // a widget of the device-status data source, made in the catalogue and put on the dashboard
        String widget = "dashjob widget " + System.nanoTime();
        call("POST", "/api/json/dashboard/createWidget", "widgetName", widget, "widgetDesc", "devices by status",
                "dataSourceName", SOURCE, "typeName", TYPE);
        String widgetId = null;
        JSONArray catalogue = new JSONArray(call("GET", "/api/json/dashboard/showWidgets"));
        for (int i = 0; i < catalogue.length(); i++) {
            if (widget.equals(catalogue.getJSONObject(i).getString("name"))) {
                widgetId = catalogue.getJSONObject(i).getString("widgetID");
            }
        }
        JSONObject added = new JSONObject(call("POST", "/api/json/dashboard/addWidgets", "dashboardName", dashboard, "widgetIDs", widgetId));
        String placed = String.valueOf(added.getJSONObject("result").getJSONArray("widgetAssociationID").get(0));

        JSONArray list = new JSONArray(call("GET", "/api/json/dashboard/getDashboardList"));
        assertEquals(1, list.length(), list.toString());
        assertEquals(dashboardId, list.getJSONObject(0).getString("Id"));
        assertTrue(list.getJSONObject(0).getBoolean("editDashboard"));

        // the widget's data: the devices of the database by status
        int before = devicesOfStatus(placed, "2");
        OpManagerObject device = new OpManagerObject();
        device.setName(DEVICE);
        device.setClassname("Server");
        device.setCategory("Server");
        device.setStatus(2);
        assertTrue(((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device));
        try {
            assertEquals(before + 1, devicesOfStatus(placed, "2"));
        } finally {
            removeDevice();
        }
        assertEquals(before, devicesOfStatus(placed, "2"));
    }
}
