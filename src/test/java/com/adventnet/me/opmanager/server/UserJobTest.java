package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in: a user added with the Operators privilege who gives a wrong password to the sign-in
 * servlet (WebApp) is refused, and no API key is made for it (ApiJobTest signs users in).
 */
class UserJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        new DBConfPopulator().populate();
        ITOMAAAUtil.loadRolesAndPermissions();
    }

    @Test
    void wrongPasswordIsRefusedWithoutAKey() throws Exception {
        String name = "operator" + System.nanoTime() + "@example.com";
        String password = "Pw-" + System.nanoTime();
        assertTrue(((UserConfigAPI) NmsUtil.getAPI("UserConfigAPI")).createNewAccount(name, "NULL", password, "Operators", 0, 0));

        JSONObject refused = WebApp.signIn(name, password + "x");
        assertTrue(refused.toString().contains("Failure"), refused.toString());
        assertFalse(new APIKeyGenerator().isAPIKeyExists(MickeyLiteUtil.getUserId(name)));
    }

    /**
     * A user added through the admin API with a business view (bvName) is put in the view's group
     * and in Customers, whose role implies bvRestricted: it lists that view alone, the super admin
     * every view.
     */
    @Test
    void aUserAddedWithAViewListsOnlyThatView() throws Exception {
        String view = "userjob" + System.nanoTime();
        for (String name : new String[] {view, view + "other"}) {
            Properties map = new Properties();
            map.setProperty("name", name);
            Properties request = new Properties();
            request.put("mapProperties", map);
            request.put("selectedDevices", new Vector());
            RequestDispatcher.getInstance().getResultForRequest(request, 233, 0);
        }
        String admin = SuperAdmin.key();
        String name = "customer" + System.nanoTime() + "@example.com";
        String added = WebApp.call(admin, "POST", "/api/json/v2/admin/addUser", "userName", name, "password", "Pw-1234567", "privilege", "Operators", "bvName", view);
        assertTrue(added.contains("webclient.api.adduser.successmsg"), added);
        String key = new APIKeyGenerator().checkAndGenerateApiKey(MickeyLiteUtil.getUserId(name), -1L);
        UserCacheUtil.getInstance().loadOpManagerAPICache();
        JSONArray views = new JSONArray(WebApp.call(key, "GET", "/api/json/businessview/getBusinessView"));
        assertEquals(1, views.length(), views.toString());
        assertEquals(view + "_bv", views.getJSONObject(0).getString("name"));
        String all = WebApp.call(admin, "GET", "/api/json/businessview/getBusinessView");
        assertTrue(all.contains(view + "_bv\"") && all.contains(view + "other_bv"), all);
    }

    /**
     * A user added with a view lists, among the managed endpoints (a customer's devices under its
     * probe), the view's device and not the customer's other device.
     */
    @Test
    void aUserAddedWithAViewListsOnlyItsDeviceAmongTheManagedEndpoints() throws Exception {
        String view = "userjobep" + System.nanoTime();
        OpManagerDBUtil.updateRows("insert into CustomerInfo (CUSTOMERNAME) values (?)", view);
        Long customer = ((Number) OpManagerDBUtil.selectValue("select CUSTOMERID from CustomerInfo where CUSTOMERNAME=?", view)).longValue();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject probe = new ManagedObject();
        probe.setName(view + "-probe");
        probe.setType("Region");
        topo.addObject(probe);
        long probeID = topo.getByName(probe.getName()).getMoID();
        for (String name : new String[] {view + "-seen", view + "-other"}) {
            OpManagerObject device = new OpManagerObject();
            device.setName(name);
            device.setCategory("Server");
            device.setSiteID(customer);
            device.setProbeID(probeID);
            topo.addObject(device);
        }
        Properties map = new Properties();
        map.setProperty("name", view);
        Properties request = new Properties();
        request.put("mapProperties", map);
        request.put("selectedDevices", new Vector());
        request.put("addedDevices", new ArrayList(Arrays.asList(Map.of("name", view + "-seen", "x", "700", "y", "400"))));
        RequestDispatcher.getInstance().getResultForRequest(request, 233, 0);
        String name = "customer" + System.nanoTime() + "@example.com";
        WebApp.call(SuperAdmin.key(), "POST", "/api/json/v2/admin/addUser", "userName", name, "password", "Pw-1234567", "privilege", "Operators", "bvName", view);
        String key = new APIKeyGenerator().checkAndGenerateApiKey(MickeyLiteUtil.getUserId(name), -1L);
        UserCacheUtil.getInstance().loadOpManagerAPICache();
        String endpoints = WebApp.call(key, "GET", "/api/json/device/getManagedEndpoints");
        assertTrue(endpoints.contains("\"endpoint\":\"" + view + "-seen\"") && !endpoints.contains(view + "-other"), endpoints);
    }

    /**
     * A custom (editable) role kept in the database is reported as available once the class is
     * loaded after the schema, as at a start (in a class loader of its own, so that it loads anew).
     */
    @Test
    void aCustomRoleInTheDatabaseAtTheStartIsAvailable() throws Exception {
        String role = "userjobrole" + System.nanoTime();
        OpManagerDBUtil.updateRows("insert into AaaRole (NAME, DESCRIPTION) values (?, 'job role')", role);
        OpManagerDBUtil.updateRows("insert into ITOMRole (ROLE_ID, EDITABLE, CREATEDBY) select ROLE_ID, true, 'admin' from AaaRole where NAME=?", role);
        List<URL> classPath = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toURL());
        }
        try (URLClassLoader start = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Class.forName("org.postgresql.Driver", true, start);
            start.loadClass(SchemaLoader.class.getName()).getMethod("load").invoke(null);
            Class<?> loaded = Class.forName(ITOMAAAUtil.class.getName(), true, start);
            assertTrue((Boolean) loaded.getMethod("isCustomRoleAvailable").invoke(null));
        } finally {
            OpManagerDBUtil.updateRows("delete from AaaRole where NAME=?", role);
        }
    }
}
