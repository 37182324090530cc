package com.calvodex.opmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.discovery.DiscoveryJobTest;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorPollOperation;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start: the host's starter, run in its own JVM on the installation folder (target/classes)
 * as scripts/start.sh runs it, starts a fresh installation (no fresh start recorded yet):
 * OpManagerService created with its ServiceProperties and started, its back-end modules of
 * conf/NmsProcessesBE.conf started, the startup-complete message handled, the fresh start
 * recorded, the REST API serving its operations, the self-monitoring polls of localhost added and
 * collected (their values in the day's statistics table; the system CPU's with its threshold, whose
 * alarm text begins with the product name of conf/brandProps.properties), the maintenance tasks scheduled (no
 * failure making ProblemHandler), a file monitor kept in the database polled with its device,
 * and no table the start reads missing, a shipped row that was
 * removed (the Linux type's CPU dial) not added again, as the database is not new; SIGTERM then
 * stops the service and the web server.
 */
class StartJobTest {

    private static final String MONITORED = "127.0.0.67";

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
    }

    /**
     * The row of DBPrepopulatedDetails whose MODULE_NAME is isFreshStart.
     */
    private static Criteria freshStartRow() {
        return new Criteria(Column.getColumn("DBPrepopulatedDetails", "MODULE_NAME"), "isFreshStart", 0);
    }

    @Test
    void starterStartsAFreshInstallationAndStopsOnSigterm() throws Exception {
        // With this row gone, the start counts as fresh. It is then expected to write the row
        // again with ISPREPOPULATED "false".
        DataAccess.delete(freshStartRow());
        // a file monitor kept in the database, of a device found by ping, polled once here and then no more by this JVM
        DiscoveryJobTest.removeDevicesAt(MONITORED);
        String device = DiscoveryJobTest.discover(MONITORED, null);
        String key = SuperAdmin.key();
        WebApp.call(key, "POST", "/api/json/device/saveFileDetails", "devicename", device, "filepath", "/var/log/start.log", "monitorname", "start",
            "interval", "300", "protocol", "CLI", "operation", "add");
        // String.valueOf then Long.valueOf takes the id whatever numeric type the driver returns.
        Long monitor = Long.valueOf(String.valueOf(OpManagerDBUtil.selectValue("select f.filefoldermonitorid from filemonitorsvsmoid f inner join"
            + " ManagedObject m on m.MOID=f.deviceid where m.NAME=?", device)));
        String error = "select errorcode from filemonitorstatus where filemonitorid=? and instance=?";
        // Waits up to 100 × 100 ms = 10 s for this JVM's first poll to record -1 for the ErrorMsg
        // instance.
        for (int i = 0; i < 100 && !"-1".equals(String.valueOf(OpManagerDBUtil.selectValue(error, monitor, "ErrorMsg"))); i++) {
            Thread.sleep(100);
        }
        // Dropped from this JVM's polling, and its errorcode set to 0. The later wait for -1 can
        // then only be met by a poll of the started server.
        FileMonitorPollOperation.getInstance().deleteFromRunnable(monitor);
        OpManagerDBUtil.updateRows("update filemonitorstatus set errorcode=0 where filemonitorid=?", monitor);
        String cpuDial = "from DevicePackageToDialGraph where GRAPHID=(select GRAPHID from GRAPHDETAILS where GRAPHNAME=?)";
        // The shipped CPU dial is removed, and the started server must not add it back.
        OpManagerDBUtil.updateRows("delete " + cpuDial, "CPUUtilization");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + new File("target/classes").getAbsolutePath(), "-Dwebserver.port=" + port));
        // the database of the tests, when one is named
        if (System.getProperty("db.name") != null) {
            command.add("-Ddb.name=" + System.getProperty("db.name"));
        }
        command.add(Starter.class.getName());
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        // StringBuffer is synchronized, since the reader thread appends while this thread reads.
        StringBuffer log = new StringBuffer();
        // Drains the child's merged output the whole time, so it never blocks on a full pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    log.append(line).append('\n');
                }
            } catch (Exception e) {
                log.append(e).append('\n');
            }
        });
        reader.start();
        String start;
        String stop;
        try {
            // Up to 1200 × 100 ms = 120 s. The loop ends early if the process exits.
            for (int i = 0; i < 1200 && server.isAlive() && log.indexOf("Server started successfully") < 0; i++) {
                Thread.sleep(100);
            }
            start = log.toString();
            assertTrue(start.contains("Server started successfully"), start);
            assertEquals(0L, ((Number) OpManagerDBUtil.selectValue("select count(*) " + cpuDial, "CPUUtilization")).longValue());
            // AppManagerProcess must be started after MickeyInit.
            assertTrue(start.indexOf("Started com.adventnet.me.appmanager.AppManagerProcess") > start.indexOf("Started com.adventnet.me.opmanager.server.MickeyInit"));
            assertEquals("false", DataAccess.get("DBPrepopulatedDetails", freshStartRow()).getFirstValue("DBPrepopulatedDetails", "ISPREPOPULATED"));
            // a known operation asks for the API key (5000), where an unknown one is an unknown URL
            try (InputStream in = new URL("http://127.0.0.1:" + port + "/api/json/alarm/pnsGetNotificationSettings").openStream()) {
                assertEquals(5000, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("error").getInt("code"));
            }
            // The name of the day's statistics table comes from the current time.
            String stored = "select count(distinct s.POLLID) from " + DynamicTableHandler.getRawTableName("STATSDATA", System.currentTimeMillis())
                + " s inner join PolledData p on p.ID=s.POLLID where p.AGENT=? and p.POLICYNAME=? and p.PROTOCOL=?";
            long collected = 0;
            // Up to 10 s for at least 5 distinct self-monitoring polls to have values.
            for (int i = 0; i < 100 && collected < 5; i++) {
                Thread.sleep(100);
                List<Object[]> rows = OpManagerDBUtil.selectRows(stored, "localhost", "SelfMonitoring", "SM_POLL");
                collected = rows.isEmpty() ? 0 : ((Number) rows.get(0)[0]).longValue();
            }
            // system and Java CPU, memory, disk space, connections, threads: at least 5 of them
            assertTrue(collected >= 5, "self-monitoring polls with values: " + collected);
            // the system CPU monitor, the first added, has its threshold, its alarm text beginning with the product name
            Object message = OpManagerDBUtil.selectValue("select t.MESSAGE from PolledData p inner join ThresholdObjects t on t.NAME=p.THRESHOLDLIST"
                + " where p.NAME=? and p.PROTOCOL=?", "SystemCpuUtilization", "SM_POLL");
            assertTrue(String.valueOf(message).startsWith("Network-monitoring server "), String.valueOf(message));
            assertFalse(start.contains("ProblemHandler.getProblems"), start);
            // the kept file monitor polled with its device (its error, no Windows script host here, recorded again)
            for (int i = 0; i < 100 && !"-1".equals(String.valueOf(OpManagerDBUtil.selectValue(error, monitor, "ErrorMsg"))); i++) {
                Thread.sleep(100);
            }
            assertEquals("-1", String.valueOf(OpManagerDBUtil.selectValue(error, monitor, "ErrorMsg")), log.toString());
        } finally {
            // The log length at this point marks where the shutdown output begins.
            int stopFrom = log.length();
            // destroy asks for normal termination, which on Linux is SIGTERM.
            server.toHandle().destroy();
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
            // Bounded, so a reader that does not end cannot hold up the cleanup.
            reader.join(10000);
            stop = log.substring(stopFrom);
            // the self-monitoring polls go, so that the data pollers of the other tests collect none
            OpManagerDBUtil.updateRows("delete from PolledData where PROTOCOL=?", "SM_POLL");
            new DBConfPopulator().populate();
            WebApp.call(key, "POST", "/api/json/device/deleteFileFolderMonitors", "deletemonitors", String.valueOf(monitor), "name", device);
            DiscoveryJobTest.removeDevicesAt(MONITORED);
        }
        // Checked after the finally, so the cleanup always runs first.
        assertTrue(stop.contains("OpManagerService [Stopped]") && stop.contains("Server stopped"), stop);
        // Matches "No table " and the database's missing relation or column error.
        Pattern missingTable = Pattern.compile("No table |ERROR: (relation|column) \\S+ does not exist");
        assertFalse(missingTable.matcher(start).find(), start);
        assertFalse(missingTable.matcher(stop).find(), stop);
    }
}
