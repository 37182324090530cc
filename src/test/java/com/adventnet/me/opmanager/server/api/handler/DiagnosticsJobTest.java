package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.poll.GenerateEvent;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SupportAnalysisUtil;
import com.adventnet.me.opmanager.server.utils.SIFUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.OpManagerService;
import com.calvodex.opmanager.server.diagnostics.DataCollectionRate;
import com.calvodex.opmanager.server.diagnostics.GenerateThreadDump;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Diagnostics on a new database, with the data that ships and the start's database kind, asked with
 * the shipped super admin's key through the program's API servlet (WebApp): the current build
 * number is the build of conf/About.properties, the self-monitoring settings give the monitors of
 * a PostgreSQL installation, enabled (BCPLogFull with its alert interval in minutes), and the
 * database statistics, which only a user of all the core modules reads, answer; the most executed
 * queries are listed with their counts (pg_stat_statements, which the database is started with).
 */
class DiagnosticsJobTest {

    static String key;

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        // the database kind, as the start sets it (its other system properties, the key stores, not)
        Properties start = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/system_properties.conf"))) {
            start.load(in);
        }
        System.setProperty("dbType", start.getProperty("dbType"));
        new DBConfPopulator().populate();
        key = SuperAdmin.key();
    }

    @Test
    void buildNumberSelfMonitoringSettingsAndDatabaseStatisticsAnswerTheSuperAdmin() throws Exception {
        JSONObject build = new JSONObject(WebApp.call(key, "GET", "/api/json/diagnostics/getCurrentBuildNumber"));
        assertEquals(OpManagerUtil.getInstance().getBuildNumber(), build.getString("BuildNumber"));
        JSONObject settings = new JSONObject(WebApp.call(key, "GET", "/api/json/diagnostics/getSMSettings"));
        // the monitors of a PostgreSQL installation: not the other BCP ones (MSSQL) nor VW's
        assertEquals(7, settings.length(), settings.toString());
        assertEquals("true", settings.getJSONObject("DataCollection").getString("isMonitorEnabled"));
        assertEquals("60", settings.getJSONObject("BCPLogFull").getString("alertInterval"));
        String statistics = WebApp.call(key, "GET", "/api/json/diagnostics/getDatabaseStatistics");
        assertTrue(new JSONObject(statistics).has("databaseStats"), statistics);
    }

    @Test
    void theMostExecutedQueriesAreListedWithTheirCounts() throws Exception {
        JSONArray queries = new JSONArray(WebApp.call(key, "GET", "/api/json/diagnostics/getMostExecutedQueries", "top", "3"));
        assertEquals(3, queries.length(), queries.toString());
        assertTrue(queries.getJSONObject(0).getLong("ExecutionCount") > 0, queries.toString());
        assertTrue(queries.getJSONObject(0).has("Query"), queries.toString());
    }

    /**
     * The self-monitoring polls of localhost, added by the start at the startup-complete message, are
     * collected by the host's data poller through SMProvider (conf/polling.conf); the Java CPU
     * monitor's threshold set below its value through the settings raises its alarm.
     */
    @Test
    void aSelfMonitoringMonitorPastTheThresholdOfTheSettingsRaisesItsAlarm() throws Exception {
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        Properties sm = new Properties();
        sm.setProperty("protocol", "SM_POLL");
        new OpManagerService().addSelfMonitoringPolls();
        assertFalse(polls.getObjects("PolledData", sm).isEmpty());
        WebApp.call(key, "POST", "/api/json/diagnostics/updateSMSettings", "JavaCpuUtilization",
            "{\"isMonitorEnabled\":true,\"showNotification\":true,\"sendEmail\":false,\"pollInterval\":1,\"isThresholdEnabled\":true,\"thrshVal\":0,\"consecutiveTime\":1}");
        Collector poller = new Collector();
        poller.callMain(new String[] {"POLL_TO_FAULT", GenerateEvent.class.getName()});
        String entity = null;
        try {
            for (int i = 0; i < 100 && entity == null; i++) {
                Thread.sleep(100);
                String list = WebApp.call(key, "GET", "/api/json/alarm/listAlarms");
                // no alarm yet: an answer that is no list
                JSONArray alarms = list.startsWith("[") ? new JSONArray(list) : new JSONArray();
                for (int a = 0; a < alarms.length(); a++) {
                    if ("SelfMonitoring".equals(alarms.getJSONObject(a).getString("category")) && alarms.getJSONObject(a).getString("entity").endsWith("_JavaCpuUtilization")) {
                        entity = alarms.getJSONObject(a).getString("entity");
                    }
                }
            }
        } finally {
            poller.shutDown();
            for (Object pd : (Vector) polls.getObjects("PolledData", sm)) {
                polls.removePoll((PolledData) pd, true);
            }
        }
        assertTrue(entity != null, "no alarm of the Java CPU monitor");
        // the alarms of the self-monitoring polls go (those of a busy machine's CPU and memory too)
        for (Object[] alarm : OpManagerDBUtil.selectRows("select ENTITY from Alert where CATEGORY=?", "SelfMonitoring")) {
            WebApp.call(key, "POST", "/api/json/alarm/deleteAlarm", "entity", (String) alarm[0]);
        }
    }

    /** The support data download zips the thread dumps that the diagnostics made. */
    @Test
    void theSupportDataHoldsTheThreadDumps() throws Exception {
        String dump = (String) ((Map) GenerateThreadDump.getInstance().generate(1, 1).get(0)).get("fileName");
        try (ZipFile zip = new ZipFile(new File(PureUtils.rootDir, SupportAnalysisUtil.getInstance().createZipOfSupportAnalysis(true)))) {
            assertTrue(zip.getEntry("supportAnalysis/ThreadDump/" + dump) != null, dump);
        }
    }

    /** A support file made a second time holds the support folder without the first one's archive. */
    @Test
    void aSecondSupportFileHoldsNoEarlierSupportFile() throws Exception {
        File support = new File(PureUtils.rootDir, "support");
        try {
            assertEquals("/support/SupportFirst", SIFUtil.createSupportZip("", "SupportFirst"));
            assertEquals("/support/SupportSecond", SIFUtil.createSupportZip("", "SupportSecond"));
            try (ZipFile zip = new ZipFile(new File(support, "SupportSecond.zip"))) {
                assertFalse(zip.stream().anyMatch(entry -> entry.getName().endsWith("SupportFirst.zip")));
            }
        } finally {
            new File(support, "SupportFirst.zip").delete();
            new File(support, "SupportSecond.zip").delete();
        }
    }

    /** The data collection rate's pass, which its thread (set going at start) runs each interval, records the polls of each protocol. */
    @Test
    void theDataCollectionRateRecordsEachProtocolsPolls() throws Exception {
        Method pass = DataCollectionRate.class.getDeclaredMethod("getDataCollectionRate");
        pass.setAccessible(true);
        long before = (Long) OpManagerDBUtil.selectValue("select count(*) from DataCollectionRate where PROTOCOL=?", "SNMP");
        pass.invoke(DataCollectionRate.getInstance());
        assertEquals(before + 1, OpManagerDBUtil.selectValue("select count(*) from DataCollectionRate where PROTOCOL=?", "SNMP"));
    }

    static PolledData silent;
    static List<Object[]> failures;
    static int snmpPolls;

    /**
     * The failure rows (time, reason) of an SNMP poll of a port where no agent answers, collected by
     * the host's data poller for a few periods of a second, and the SNMP polls the audit counted.
     */
    static synchronized List<Object[]> failures() throws Exception {
        if (failures == null) {
            DataCollectionAudit audit = DataCollectionAudit.getInstance();
            audit.clearAndGetActualPolls();
            DataCollectionRate.getInstance();
            silent = new PolledData();
            silent.setName("CPUUtilization");
            silent.setPolicyName("CPUUtilization");
            silent.setAgent("127.0.0.1");
            silent.setOid(".1.3.6.1.2.1.1.3.0");
            try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                silent.setPort(s.getLocalPort());
            }
            silent.setSnmpVersion("v2");
            silent.setSnmpTimeout(1);
            silent.setPeriod(1);
            silent.setProtocol("SNMP");
            ((PollAPI) NmsUtil.getAPI("PollAPI")).addPoll(silent);
            Collector poller = new Collector();
            poller.callMain(new String[0]);
            Thread.sleep(5000);
            poller.shutDown();
            snmpPolls = (Integer) audit.clearAndGetActualPolls().get("SNMP");
            Method flush = DataCollectionAudit.class.getDeclaredMethod("flushData");
            flush.setAccessible(true);
            flush.invoke(audit);
            for (int i = 0; i < 50 && (failures == null || failures.size() < 2); i++) {
                Thread.sleep(100);
                failures = OpManagerDBUtil.selectRows("select POLLTIME, FAILUREREASON from " + audit.getCurrentTable("DataCollectionLog") + " where POLLID=?", silent.getId());
            }
        }
        return failures;
    }

    @AfterAll
    static void removeSilentPoll() throws Exception {
        if (silent != null) {
            ((PollAPI) NmsUtil.getAPI("PollAPI")).removePoll(silent, true);
        }
    }

    /** The failed SNMP data polls are logged with the SNMP error and counted. */
    @Test
    void aFailedSnmpDataPollIsLoggedAndCounted() throws Exception {
        assertFalse(failures().isEmpty());
        assertEquals("Request timed out", failures().get(0)[1]);
        assertTrue(snmpPolls >= failures().size(), snmpPolls + " polls");
    }

    /** Each failure row has the time of the poll that failed. */
    @Test
    void eachFailureRowHasTheTimeOfItsPoll() throws Exception {
        Set<Object> times = new HashSet<Object>();
        for (Object[] row : failures()) {
            times.add(row[0]);
        }
        assertTrue(failures().size() > 1 && times.size() == failures().size(), times.toString());
    }

    /** The rate pass counts the stored SNMP values when the day has no text value table. */
    @Test
    void theRatePassCountsTheStoredPollsOfTheDaysExistingTables() throws Exception {
        failures();
        long time = System.currentTimeMillis();
        CollectedInfo info = new CollectedInfo();
        info.setTime(time);
        info.setValue(silent, 7L, "-1");
        new StoreData(info);
        Method count = DataCollectionRate.class.getDeclaredMethod("getPollingCountFromStatsTable", Map.class, long.class, long.class);
        count.setAccessible(true);
        assertEquals(Map.of("SNMP", 1), count.invoke(DataCollectionRate.getInstance(), Map.of("SNMP", 1), time, time + 1));
    }

    /** The failure statistics of the whole network list the failed poll's device. */
    @Test
    void theFailureStatisticsOfAllDevicesCountTheFailedPolls() throws Exception {
        failures();
        Method pass = DataCollectionRate.class.getDeclaredMethod("getDataCollectionRate");
        pass.setAccessible(true);
        pass.invoke(DataCollectionRate.getInstance());
        JSONArray stats = new JSONArray(WebApp.call(key, "GET", "/api/json/diagnostics/getDataCollectionFailureStats", "category", "device",
            "deviceName", "All", "startTime", "0", "endTime", String.valueOf(System.currentTimeMillis() + 30 * 86400000L)));
        String failed = null;
        for (int i = 0; i < stats.length(); i++) {
            if ("127.0.0.1".equals(stats.getJSONObject(i).getString("deviceIP"))) {
                failed = stats.getJSONObject(i).getString("failureCount");
            }
        }
        assertTrue(failed != null && Integer.parseInt(failed) > 0, stats.toString());
    }
}
