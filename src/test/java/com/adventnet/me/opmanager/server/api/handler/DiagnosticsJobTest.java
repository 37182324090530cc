package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.poll.GenerateEvent;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SupportAnalysisUtil;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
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
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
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

    /** The data collection rate's pass, which its thread (set going at start) runs each interval, records the polls of each protocol. */
    @Test
    void theDataCollectionRateRecordsEachProtocolsPolls() throws Exception {
        Method pass = DataCollectionRate.class.getDeclaredMethod("getDataCollectionRate");
        pass.setAccessible(true);
        long before = (Long) OpManagerDBUtil.selectValue("select count(*) from DataCollectionRate where PROTOCOL=?", "SNMP");
        pass.invoke(DataCollectionRate.getInstance());
        assertEquals(before + 1, OpManagerDBUtil.selectValue("select count(*) from DataCollectionRate where PROTOCOL=?", "SNMP"));
    }
}
