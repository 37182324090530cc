/*
 * Tests that alarms reach help-desk and chat integrations, each through a local HTTP server that
 * stands in for the remote service. A one-time setup loads the schema and the module's data files,
 * then starts TPIMickeyService. Each test stores the integration's settings, pointed at its
 * server's port. It then links a new notification profile to a fresh host and adds a down event
 * there. Finally it waits up to 30 seconds for the request that the server's handler captured. The
 * database, TPIDao and the handler singletons are shared across tests, so each test clears its own
 * settings in a finally block.
 */
package com.adventnet.me.opmanager.service.tpiservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Help-desk and chat integrations: the integrations of TPIServiceMap (loaded at start from the
 * module's data files) are built by the host's TPIMickeyService; a webhook set up through its
 * handler and called by a notification profile receives the alarm that an event raises on the
 * profile's device, with the alarm's values in its URL and body; a ServiceDesk Plus request is
 * raised through a profile's log-a-ticket action for the alarm of an event that has no type, and
 * a ServiceNow incident through such an action for a device's down alarm.
 */
class HelpDeskJobTest {

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        // The property is saved so the finally block can restore it; System.setProperty rejects a
        // null value, so an unset property is cleared instead.
        String home = System.getProperty("server.home");
        // The populator reads the module's data files from the build output folder while
        // server.home points there.
        System.setProperty("server.home", new File("target/classes").getAbsolutePath());
        try {
            new DBConfPopulator().populate();
        } finally {
            if (home == null) {
                System.clearProperty("server.home");
            } else {
                System.setProperty("server.home", home);
            }
        }
        // Started only after the populator has loaded the integrations' data.
        new TPIMickeyService().start();
    }

    @Test
    void alarmIsSentToTheWebhookOfTheProfile() throws Exception {
        // The nanoTime suffix gives each run a host and profile name that earlier runs never used,
        // so their associations cannot match this event.
        String host = "helpdesk-" + System.nanoTime();
        // Completed on the server's handler thread and read by the test thread; get throws
        // TimeoutException if nothing arrives within 30 seconds.
        CompletableFuture<String> received = new CompletableFuture<String>();
        // Port 0 lets the system pick a free port, which is then read back through getAddress; a
        // backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            // Method, URI and body are joined with spaces, e.g. "POST
            // /hook?entity=helpdesk-42_status Alarm: Device not responding".
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 means the 200 reply has no body; the reply is sent and closed before
            // the future is completed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            received.complete(request);
        });
        server.start();
        try {
            Webhook webhook = new Webhook();
            // $entity in the URL becomes the alarm's entity, which downAlarm sets to host +
            // "_status".
            webhook.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/hook?entity=$entity");
            webhook.setMethodType("POST");
            webhook.setTimeOut(10);
            // The raw body prop holds $message, which the assertion expects to become the event's
            // text.
            webhook.setWebhookProps(Arrays.asList(new WebhookProps("header", "Content-Type", "text/plain"), new WebhookProps("raw", "body", "Alarm: $message")));
            Long webhookId = WebhookTPIHandler.getInstance().addWebhook(webhook).getId();

            // The RETURNING clause yields the generated PROFILEID as the first column of the only
            // row; the action name picks the webhook action.
            Long profileId = (Long) OpManagerDBUtil.selectRows("insert into NotificationProfile (PROFILENAME, ACTIONNAME) values (?,?) returning PROFILEID", host, "Invoke a Webhook").get(0)[0];
            OpManagerDBUtil.updateRows("insert into WebhookProfileMapping (PROFILEID, WEBHOOKID) values (?,?)", profileId, webhookId);
            downAlarm(host, profileId);

            assertEquals("POST /hook?entity=" + host + "_status Alarm: Device not responding", received.get(30, TimeUnit.SECONDS));
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** New settings of the product's integration at the server (those of earlier runs removed), as its handlers add them through TPIDao. */
    static TPISettings settings(String product, String url) throws Exception {
        // Old settings are removed first, so the later addTPIService stores fresh ones; the object
        // is returned unsaved so callers can set product-specific fields.
        TPIDao.getInstance().removeTPIService(product);
        TPISettings settings = new TPISettings(product);
        settings.setServerURL(url);
        settings.setUserName("opm");
        return settings;
    }

    /** The down alarm of an event without type on the device, with a log-a-ticket profile of the product (and further props, name and value). */
    static void ticketOfDownAlarm(String host, String product, String... props) throws Exception {
        // Started again after the caller has stored the product's settings.
        new TPIMickeyService().start();
        Long profileId = (Long) OpManagerDBUtil.selectRows("insert into NotificationProfile (PROFILENAME, ACTIONNAME) values (?,?) returning PROFILEID", host, "Log a Ticket").get(0)[0];
        // productName picks the integration; the subject's $message becomes "Down: Device not
        // responding", which the tests assert.
        OpManagerDBUtil.updateRows("insert into NotificationProfileProps (PROFILEID, PROPNAME, PROPVALUE) values (?,?,?),(?,?,?)",
            profileId, "productName", product, profileId, "subject", "Down: $message");
        // Extra props come in name/value pairs: JIRA passes one pair, giving one more row. An odd
        // count makes props[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < props.length; i += 2) {
            OpManagerDBUtil.updateRows("insert into NotificationProfileProps (PROFILEID, PROPNAME, PROPVALUE) values (?,?,?)", profileId, props[i], props[i + 1]);
        }
        downAlarm(host, profileId);
    }

    /** The down alarm of an event without type on the device, which the profile is associated with. */
    static void downAlarm(String host, Long profileId) throws Exception {
        // The stored criteria's id and the host tie the profile to this device only.
        Properties criteria = new Properties();
        criteria.setProperty("STATUSPOLL", "yes");
        NotificationHandler.getInstance().associateProfileToDevice(profileId, CriteriaDBUtil.getInstance().addCriteria(criteria), host, "ASSOCIATE");

        // The event sets no type; its text is the $message the profiles expand, and ALARMCODE
        // marks it as a down alarm.
        Event down = new Event();
        down.setSource(host);
        down.setEntity(host + "_status");
        down.setSeverity(1);
        down.setText("Device not responding");
        down.setCategory("Server");
        down.setUserProperty("ALARMCODE", "DEVICE DOWN");
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(down);
    }

    @Test
    void alarmOfAnEventWithoutTypeIsRaisedAsAServiceDeskRequest() throws Exception {
        String host = "helpdesk-sdp-" + System.nanoTime();
        CompletableFuture<String> received = new CompletableFuture<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdpapi/request", exchange -> {
            // The form body is URL-decoded so that the subject can be matched as plain text.
            String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
            // Only the add-request call completes the future; any other operation still gets a 200
            // reply.
            if (form.contains("OPERATION_NAME=ADD_REQUEST")) {
                received.complete(form);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            TPISettings sdp = settings("SDPRESTAPI", "http://127.0.0.1:" + server.getAddress().getPort());
            sdp.setApikey("key");
            TPIDao.getInstance().addTPIService(sdp);
            ticketOfDownAlarm(host, "SDPRESTAPI");

            String request = received.get(30, TimeUnit.SECONDS);
            assertTrue(request.contains("Down: Device not responding"), request);
        } finally {
            server.stop(0);
            TPIDao.getInstance().removeTPIService("SDPRESTAPI");
        }
    }

    @Test
    void alarmIsRaisedAsAServiceNowIncident() throws Exception {
        String host = "helpdesk-snow-" + System.nanoTime();
        CompletableFuture<String> received = new CompletableFuture<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/now/table/", exchange -> {
            // Only a POST to the incident table is captured; other table calls get an empty result
            // array.
            if (exchange.getRequestURI().getPath().endsWith("/incident")) {
                received.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = "{\"result\":[]}".getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front because this response has a body, unlike the
            // bodiless replies above.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            TPISettings snow = settings("SERVICENOW", "http://127.0.0.1:" + server.getAddress().getPort());
            snow.setPassword("pw");
            snow.setIncident_permission("111");
            TPIDao.getInstance().addTPIService(snow);
            ticketOfDownAlarm(host, "SERVICENOW");

            String incident = received.get(30, TimeUnit.SECONDS);
            assertTrue(incident.contains("\"short_description\":\"Down: Device not responding\""), incident);
        } finally {
            server.stop(0);
            TPIDao.getInstance().removeTPIService("SERVICENOW");
        }
    }

    @Test
    void cascadingOptionChosenByIdIsSetOnTheJiraIssue() throws Exception {
        String host = "helpdesk-jira-" + System.nanoTime();
        CompletableFuture<String> received = new CompletableFuture<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/api/2/issue", exchange -> {
            received.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 201 reply carrying an id and key, in the form of a created issue.
            byte[] answer = "{\"id\":\"10001\",\"key\":\"OPM-1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            TPISettings jira = settings("JIRA", "http://127.0.0.1:" + server.getAddress().getPort());
            jira.setPassword("pw");
            TPIDao.getInstance().addTPIService(jira);
            // The prop named JOP_id_customfield_10010 carries an option-with-child value chosen by
            // id (10, child 11). The test checks that it reaches the issue as
            // fields.customfield_10010 with id "10" and child.id "11".
            ticketOfDownAlarm(host, "JIRA", "JOP_id_customfield_10010", "{\"type\":\"option-with-child\",\"value\":{\"id\":\"10\",\"childValue\":\"11\"}}");

            String issue = received.get(30, TimeUnit.SECONDS);
            JSONObject option = new JSONObject(issue).getJSONObject("fields").getJSONObject("customfield_10010");
            assertEquals("10", option.getString("id"), issue);
            assertEquals("11", option.getJSONObject("child").getString("id"), issue);
        } finally {
            // The server is stopped and the settings removed even on failure, so later tests and
            // runs start without this integration.
            server.stop(0);
            TPIDao.getInstance().removeTPIService("JIRA");
        }
    }
}
