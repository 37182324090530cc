package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.mfw.WebServer;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The servlets of web.xml in the start's embedded Tomcat, each answering through its mapping as its
 * code does on a standalone server: the probe migration and the central's patch files refuse a
 * server that is no central, the application-monitoring call back without a token or with an
 * empty one (no key is stored) fails the sync, and the API servlet's prefixed mappings reach its
 * dispatch. A websocket endpoint answers its client, and errors answer through the program's valve.
 */
class WebAppServletsTest {

    static WebServer web;
    static int port;
    static String home;
    static String webPort;

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        home = System.getProperty("server.home");
        webPort = System.getProperty("webserver.port");
        System.setProperty("server.home", new File("target/classes").getAbsolutePath());
        new DBConfPopulator().populate();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("webserver.port", String.valueOf(port));
        web = new WebServer();
        web.start();
    }

    @AfterAll
    static void stop() {
        web.stop();
        restore("server.home", home);
        restore("webserver.port", webPort);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** The status and the body of the request. */
    static Object[] request(String method, String path, String form) throws Exception {
        return request(method, path, form, null);
    }

    /** The status and the body of the request, with an empty APM_AUTHTOKEN header when asked. */
    static Object[] request(String method, String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("APM_AUTHTOKEN", token);
        }
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Object[] {status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    @Test
    void mappedServletsAnswerAsTheirCode() throws Exception {
        // a standalone server is no central: neither migration data nor patch files are taken
        assertEquals(401, request("POST", "/servlet/MigrationServlet", "x=1")[0]);
        assertEquals(405, request("GET", "/servlets/EEPatchVerificationProvider", null)[0]);
        assertEquals(401, request("POST", "/servlets/EEPatchVerificationProvider", "productType=1&copyFileName=x")[0]);

        Object[] sync = request("POST", "/servlets/AppManagerServlet", "action=initiateSync");
        assertEquals(200, sync[0]);
        assertTrue(((String) sync[1]).contains("SyncResult=false"), (String) sync[1]);
        assertEquals("INIT_SYNC_FAILURE", AppManagerAuthUtil.apmSyncStatus);
        Object[] empty = request("POST", "/servlets/AppManagerServlet", "action=initiateSync", "");
        assertTrue(((String) empty[1]).contains("invalid authToken"), (String) empty[1]);

        // the API servlet under its prefixes: a known operation asks for the key, an unknown one is
        // an unknown URL (in XML where the prefix is not a JSON one)
        Object[] known = request("GET", "/client/api/json/dashboard/getDashboardList", null);
        assertEquals(5000, new JSONObject((String) known[1]).getJSONObject("error").getInt("code"));
        Object[] unknown = request("GET", "/apmplugin/api/json/dashboard/noSuchOperation", null);
        assertEquals(5002, new JSONObject((String) unknown[1]).getJSONObject("error").getInt("code"));
        assertTrue(((String) request("GET", "/tpi/api/json/dashboard/noSuchOperation", null)[1]).contains("<code>5002</code>"));
    }

    @Test
    void callBackWithoutValidTokenIsNoPluginCallBack() throws Exception {
        // the start's wait for the plugin goes on: a call back failing its token is not the plugin's
        request("POST", "/servlets/AppManagerServlet", "action=initiateSync");
        request("POST", "/servlets/AppManagerServlet", "action=initiateSync", "");
        assertFalse(AppManagerAuthUtil.isServletCalled);
    }

    @Test
    void websocketEndpointAndErrorPagesAnswer() throws Exception {
        CompletableFuture<String> closed = new CompletableFuture<String>();
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/NotificationServer"),
            new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
                    closed.complete(code + " " + reason);
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
        assertEquals("1003 clientID missing", closed.get(10, TimeUnit.SECONDS));

        // the valve of conf/server.xml: no server version, no stack trace
        Object[] unknown = request("GET", "/noSuchPage", null);
        assertEquals(404, unknown[0]);
        assertFalse(((String) unknown[1]).contains("Tomcat"), (String) unknown[1]);
        Object[] failed = request("POST", "/servlets/EEPatchVerificationProvider", "copyFileName=x");
        assertEquals(500, failed[0]);
        assertFalse(((String) failed[1]).contains("NumberFormatException"), (String) failed[1]);
    }
}
