package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Alarms: an event recorded through the event API raises an alarm through the program's
 * correlator (named in conf/serverparameters.conf), which marks it unacknowledged; the alarm
 * listeners named there hand it to the notification profiles of its device, whose mail action
 * sends it through the mail server of the settings and whose program action runs its command, the
 * alarm's variables replaced in both, and whose web alarm action stores the alarm for its users;
 * alarms exported to mail go as a PDF attached.
 */
class AlarmJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        // as after the start (StartOpManagerJdbc), which the program's utilities wait for
        NmsUtil.webNMSModulesStarted = true;
    }

    static Event event(String source, String entity, int severity, String text) {
        Event event = new Event();
        event.setSource(source);
        event.setEntity(entity);
        event.setSeverity(severity);
        event.setText(text);
        event.setCategory("Server");
        event.setTime(System.currentTimeMillis());
        return event;
    }

    @Test
    void eventRaisesThenUpdatesAnUnacknowledgedAlarm() throws Exception {
        String entity = "alarmjob-host_" + System.nanoTime();
        EventAPI events = (EventAPI) NmsUtil.getAPI("EventAPI");
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");

        events.addEvent(event("alarmjob-host", entity, 1, "Device not responding"));
        Alert raised = alerts.getAlert(entity);
        assertNotNull(raised);
        assertEquals(1, raised.getSeverity());
        assertEquals("Unacknowledge", raised.getWho());

        events.addEvent(event("alarmjob-host", entity, 3, "Device responding slowly"));
        Alert updated = alerts.getAlert(entity);
        assertEquals(3, updated.getSeverity());
        assertEquals("Unacknowledge", updated.getWho());
    }

    /** One mail taken by a minimal SMTP server on this machine: the lines of its DATA. */
    static CompletableFuture<String> fakeSmtp(ServerSocket server) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                StringBuilder data = new StringBuilder();
                out.print("220 localhost\r\n");
                out.flush();
                for (String line; (line = in.readLine()) != null;) {
                    String cmd = line.toUpperCase();
                    // it offers STARTTLS but cannot do it: a mail server set up without TLS is not asked to
                    out.print(cmd.startsWith("EHLO") ? "250-localhost\r\n250 STARTTLS\r\n" : cmd.startsWith("STARTTLS") ? "454 TLS not available\r\n"
                        : cmd.startsWith("DATA") ? "354 go on\r\n" : cmd.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                    out.flush();
                    if (cmd.startsWith("DATA")) {
                        while (!(line = in.readLine()).equals(".")) {
                            data.append(line).append('\n');
                        }
                        out.print("250 queued\r\n");
                        out.flush();
                    } else if (cmd.startsWith("QUIT")) {
                        break;
                    }
                }
                return data.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A mail server that greets but refuses the client's hello is not taken as working. */
    @Test
    void mailServerRefusingTheClientFailsTheCheck() throws Exception {
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<Void> refusing = CompletableFuture.runAsync(() -> {
                try (Socket s = smtp.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                     PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    out.print("220 localhost\r\n");
                    out.flush();
                    for (String line; (line = in.readLine()) != null;) {
                        out.print("554 no service\r\n");
                        out.flush();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertFalse(MailServerHandler.checkMailServer("127.0.0.1", String.valueOf(smtp.getLocalPort()), null, null, false, "10"));
            refusing.get(30, TimeUnit.SECONDS);
        }
    }

    /** The mail that the job sends through the primary mail server, set to a listener for it. */
    static String mailOf(Executable job) throws Throwable {
        List<Object[]> mailServer = OpManagerDBUtil.selectRows("select row_to_json(m)::text from MailServer m where SETTINGSID=1");
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<String> mail = fakeSmtp(smtp);
            NmsUtil.loadMailServerSettings();
            Properties server = new Properties();
            server.setProperty("settingsId", "1");
            server.setProperty("mailservername", "127.0.0.1");
            server.setProperty("mailserverport", String.valueOf(smtp.getLocalPort()));
            server.setProperty("timeout", "10");
            server.setProperty("fromemailid", "opm@localhost");
            assertTrue(RelationalMailServer.getInstance().updateMailServerSettings(server));
            NmsUtil.loadMailServerSettings();
            job.execute();
            return mail.get(30, TimeUnit.SECONDS);
        } finally {
            // the mail server settings as they were
            OpManagerDBUtil.updateRows("delete from MailServer where SETTINGSID=1");
            if (!mailServer.isEmpty()) {
                OpManagerDBUtil.updateRows("insert into MailServer select * from json_populate_record(null::MailServer, ?::json)", mailServer.get(0)[0]);
            }
            NmsUtil.loadMailServerSettings();
        }
    }

    /** A notification profile of the action with its settings (name, value, ...), associated to the device for its down alarms. */
    static void profile(String device, String action, String... settings) throws Exception {
        Long profileId = (Long) OpManagerDBUtil.selectRows("insert into NotificationProfile (PROFILENAME, ACTIONNAME) values (?,?) returning PROFILEID",
            device + " " + action, action).get(0)[0];
        for (int i = 0; i < settings.length; i += 2) {
            OpManagerDBUtil.updateRows("insert into NotificationProfileProps (PROFILEID, PROPNAME, PROPVALUE) values (?,?,?)", profileId, settings[i], settings[i + 1]);
        }
        Properties criteria = new Properties();
        criteria.setProperty("STATUSPOLL", "yes");
        NotificationHandler.getInstance().associateProfileToDevice(profileId, CriteriaDBUtil.getInstance().addCriteria(criteria), device, "ASSOCIATE");
    }

    /**
     * The mail and the program of the profiles of a device carry its alarm's variables: the device's
     * display name, the name of the severity, the message and the entity, each value put into the
     * command quoted for the shell where it stands.
     */
    @Test
    void alarmIsMailedAndRunsTheProgramOfTheProfilesOfItsDevice(@TempDir Path dir) throws Throwable {
        String host = "alarmmail-" + System.nanoTime();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject device = new OpManagerObject();
        device.setName(host);
        device.setDisplayName("Mail host");
        device.setClassname(OpManagerObject.class.getName());
        topo.addObject(device, false, false);
        Path out = dir.resolve("out");
        try {
            String data = mailOf(() -> {
                profile(host, "Email", "toAddress", "noc@localhost", "subject", "$displayName is $stringseverity", "message", "$message on $entity");
                profile(host, "Run a Program", "command", "printf '%s|' \"$displayName\" $stringseverity '$message' '$entity' > " + out);
                Event down = event(host, host + "_status", 1, "Fan 'B' stopped");
                down.setUserProperty("ALARMCODE", "DEVICE DOWN");
                ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(down);
            });
            assertTrue(data.contains("Subject: Mail host is Critical"), data);
            assertTrue(data.contains("To: noc@localhost"), data);
            assertTrue(data.contains("Fan 'B' stopped on " + host + "_status"), data);
            for (int i = 0; i < 100 && !Files.exists(out); i++) {
                Thread.sleep(100);
            }
            assertEquals("Mail host|Critical|Fan 'B' stopped|" + host + "_status|", Files.readString(out));
        } finally {
            topo.deleteObject(topo.getByName(host), false, true);
        }
    }

    /** The web alarm action of a profile stores the device's alarm for each of its users (selUserIds, comma separated). */
    @Test
    void webAlarmOfTheProfileOfADeviceIsStoredForItsUsers() throws Exception {
        new DBConfPopulator().populate();
        Long admin = ITOMAAAUtil.getSuperAdminUserId();
        String host = "webalarm-" + System.nanoTime();
        profile(host, "Web Alarm", "selUserIds", String.valueOf(admin));
        Event down = event(host, host + "_status", 1, "Device not responding");
        down.setUserProperty("ALARMCODE", "DEVICE DOWN");
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(down);
        Object user = null;
        for (int i = 0; i < 100 && (user = OpManagerDBUtil.selectValue("select USERID from WebAlarms where ENTITY=?", host + "_status")) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(admin, user);
    }

    @Test
    void alarmsAreMailedAsAPdf() throws Throwable {
        String host = "alarmpdf-" + System.nanoTime();
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event(host, host + "_status", 1, "Device not responding"));
        Map<String, String> params = Map.of("toEmailid", "noc@localhost,ops@localhost");
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
        String data = mailOf(() -> assertEquals(0, AlarmApiUtil.getInstance().exportAlarms(
            AlarmApiUtil.getInstance().getAlarmData(new HashMap<String, String>(Map.of("entity", host + "_status"))), "EMAIL", null, request)));
        assertTrue(data.contains("To: noc@localhost, ops@localhost"), data);
        assertTrue(data.contains("filename=Alarms.pdf"), data);
    }

    /** The latest event of an IP SLA probe is its own, not the more severe one of a probe whose id starts with the same digits. */
    @Test
    void theEventOfAnIpslaProbeIsItsOwn() throws Exception {
        String probe = String.valueOf(System.nanoTime() % 1000000000L);
        EventAPI events = (EventAPI) NmsUtil.getAPI("EventAPI");
        events.addEvent(event("alarmjob-sla", "IPSLA_ECHO_" + probe + "7_1", 1, "RTT over threshold"));
        events.addEvent(event("alarmjob-sla", "IPSLA_ECHO_" + probe + "_1", 3, "RTT over threshold"));
        OpManagerDBUtil.updateRows("insert into MetaTable (LOOKUPTABLENAME, ARCHIVETABLENAME, FROMTIME, ENDTIME) values ('Event', 'Event', 1, -1)");
        try {
            String sql = IpslaQueryGenerator.getInstance().getEntityForProbeQry(probe, System.currentTimeMillis());
            assertEquals("IPSLA_ECHO_" + probe + "_1", OpManagerDBUtil.selectValue(sql));
        } finally {
            OpManagerDBUtil.updateRows("delete from MetaTable where LOOKUPTABLENAME='Event' and FROMTIME=1");
        }
    }
}
