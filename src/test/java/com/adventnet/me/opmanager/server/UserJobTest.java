package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.mfw.WebServer;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * User management: the roles load with the module's configuration, a user added with the
 * Operators privilege (as the admin API adds one, behind its licence check) gets the Operator role
 * and its permission, and signs in through the sign-in servlet with its password (which gives it its
 * API key); a wrong password is refused.
 */
class UserJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        String home = System.getProperty("server.home");
        System.setProperty("server.home", new File("target/classes").getAbsolutePath());
        try {
            new DBConfPopulator().populate();
        } finally {
            restore("server.home", home);
        }
        ITOMAAAUtil.loadRolesAndPermissions();
    }

    @Test
    void addedOperatorSignsInWithItsPassword() throws Exception {
        String name = "operator" + System.nanoTime() + "@example.com";
        String password = "Pw-" + System.nanoTime();
        UserConfigAPI users = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
        assertTrue(users.createNewAccount(name, "NULL", password, "Operators", 0, 0));
        assertTrue(users.assignUserToGroup(name, "NULL", new Vector()));
        assertFalse(users.createNewAccount(name, "NULL", "other", "Operators", 0, 0));

        Long userId = MickeyLiteUtil.getUserId(name);
        List<String> roles = UserUtil.getInstance().getRoleListForUser(userId);
        assertEquals(Collections.singletonList("Operator"), roles);
        assertTrue(ITOMAAAUtil.getAllPermissionsForRoles(roles).contains("operatorAccess"));
        assertFalse(ITOMAAAUtil.getAllPermissionsForRoles(roles).contains("adminAccess"));

        APIKeyGenerator keys = new APIKeyGenerator();
        String home = System.getProperty("server.home");
        String port = System.getProperty("webserver.port");
        System.setProperty("server.home", new File("target/classes").getAbsolutePath());
        int free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        System.setProperty("webserver.port", String.valueOf(free));
        WebServer web = new WebServer();
        try {
            web.start();
            JSONObject refused = signIn(free, name, password + "x");
            assertTrue(refused.toString().contains("Failure"), refused.toString());
            assertFalse(keys.isAPIKeyExists(userId));
            JSONObject signedIn = signIn(free, name, password);
            assertFalse(signedIn.toString().contains("Failure"), signedIn.toString());
            assertTrue(keys.isAPIKeyExists(userId));
        } finally {
            web.stop();
            restore("server.home", home);
            restore("webserver.port", port);
        }
    }

    private static JSONObject signIn(int port, String name, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/mobileNativeLogin").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("userName=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
