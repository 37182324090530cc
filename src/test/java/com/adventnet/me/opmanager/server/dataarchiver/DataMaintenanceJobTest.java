/*
 * Exercises data retention and archiving through the server's own handlers against the populated
 * database. The first two tests change the retention days through APIUtil.setDBMaintenanceData and
 * read them back from DatabaseMaintenance, GraphDisplaySettings and DataMgmtHandler. The first
 * test fills shipped with the values it finds, and clean() writes shipped back and drops the
 * scratch table after every test. The archive tests insert rows under POLLID -7 and delete them at
 * the end. The clean-up tests place rows or tables on either side of a retention limit and check
 * that only the older one goes.
 */
package com.adventnet.me.opmanager.server.dataarchiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.management.policydb.NmsPolicyAPI;
import com.adventnet.management.policydb.PolicyEvent;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.StatsDataHourlyHandler;
import com.adventnet.me.opmanager.server.policy.SummaryDataCleanup;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.OpManagerService;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The database maintenance: a new installation keeps each kind of data for the days of the shipped
 * DatabaseMaintenance rows, the settings API changes them (and the GraphDisplaySettings rows), and
 * the clean-up of the daily data then deletes the rows older than the daily data's days.
 */
class DataMaintenanceJobTest {

    /**
     * One day in milliseconds, 86,400,000; intervals are compared both in these units and in whole
     * days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The shipped days, set back after the test. */
    private static final Properties shipped = new Properties();

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
    }

    /** Sets the shipped days back and removes the table of the test. */
    @AfterEach
    void clean() throws Exception {
        APIUtil.getInstance().setDBMaintenanceData(shipped);
        NmsUtil.relapi.execute("DROP TABLE IF EXISTS PartsCleanupData");
    }

    /**
     * Reads the named column of the first row selected by the criteria on the table's ID column,
     * and returns it as an int.
     */
    private static int interval(String table, String column, int id) throws Exception {
        Row row = DataAccess.get(table, new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(table, "ID"), Integer.valueOf(id), 0)).getFirstRow(table);
        return ((Number) row.get(column)).intValue();
    }

    @Test
    void theSettingsKeepTheDailyDataForTheDaysGiven() throws Exception {
        DataMgmtHandler.getInstance().cleanupInt = null;
        String[] keys = {"rawdata", "hourlydata", "dailydata", "alarms", "eventdata"};
        // Type numbers 1 to 5 match keys in order: 1 rawdata, 2 hourlydata, 3 dailydata, 4 alarms,
        // 5 eventdata.
        for (int type = 1; type <= 5; type++) {
            long kept = DataMgmtHandler.getInstance().getCleanupInterval(type);
            assertTrue(kept > 0, keys[type - 1]);
            // Every kind except alarms is stored in shipped as whole days; alarms keeps its
            // millisecond value, matching the settings call below, which takes alarms as 3 * DAY
            // and the others in days.
            shipped.setProperty(keys[type - 1], String.valueOf(type == 4 ? kept : kept / DAY));
        }

        Properties days = new Properties();
        days.setProperty("rawdata", "2");
        days.setProperty("hourlydata", "20");
        days.setProperty("dailydata", "30");
        days.setProperty("alarms", String.valueOf(3 * DAY));
        days.setProperty("eventdata", "10");
        APIUtil.getInstance().setDBMaintenanceData(days);

        // The stored rows hold days: alarms given as 3 * DAY = 259200000 ms reads back as 3 in row
        // 4, while the others read back as passed.
        assertEquals(2, interval("DatabaseMaintenance", "CLEANUPINTERVAL", 1));
        assertEquals(30, interval("DatabaseMaintenance", "CLEANUPINTERVAL", 3));
        assertEquals(3, interval("DatabaseMaintenance", "CLEANUPINTERVAL", 4));
        assertEquals(10, interval("DatabaseMaintenance", "CLEANUPINTERVAL", 5));
        // The hourly setting is read back from GraphDisplaySettings, not from DatabaseMaintenance.
        assertEquals(20, interval("GraphDisplaySettings", "DISPLAYINTERVAL", 2));
        // The handler answers in milliseconds, so 30 days is 2592000000.
        assertEquals(30 * DAY, DataMgmtHandler.getInstance().getCleanupInterval(3));

        long now = System.currentTimeMillis();
        NmsUtil.relapi.execute("CREATE TABLE PartsCleanupData (TTIME BIGINT)");
        // One row 31 days old and one 29 days old lie on either side of the 30 daily days just
        // set.
        NmsUtil.relapi.execute("INSERT INTO PartsCleanupData VALUES (" + (now - 31 * DAY) + "), (" + (now - 29 * DAY) + ")");
        Properties cleanup = new Properties();
        cleanup.setProperty("id", "CLEANUP_DAILY_DATA");
        cleanup.setProperty("TABLE_LIST", "PartsCleanupData");
        cleanup.setProperty("TIME_FIELD", "TTIME");
        // The id CLEANUP_DAILY_DATA ties this clean-up to the daily data's days, while TABLE_LIST
        // and TIME_FIELD point it at the scratch table and its time column.
        assertTrue(new DefaultDataCleanupIfcImpl().doCleanup(cleanup));

        try (ResultSet rs = NmsUtil.relapi.query("SELECT TTIME FROM PartsCleanupData")) {
            assertTrue(rs.next());
            // Only the 29-day row is left, since now - 29 * DAY falls within the 30 days kept.
            assertEquals(now - 29 * DAY, rs.getLong(1));
            assertTrue(!rs.next());
        }
    }

    /**
     * Setting the days of one kind of data alone keeps the days of the other kinds in force.
     */
    @Test
    void settingTheEventDaysAloneKeepsTheRawDataDays() throws Exception {
        // Both values are read first: the event days to restore them in finally, and the raw days
        // to check that they stay unchanged.
        int eventDays = interval("DatabaseMaintenance", "CLEANUPINTERVAL", 5);
        int rawDays = interval("DatabaseMaintenance", "CLEANUPINTERVAL", 1);
        DataMgmtHandler.getInstance().cleanupInt = null;
        Properties days = new Properties();
        days.setProperty("eventdata", "10");
        try {
            APIUtil.getInstance().setDBMaintenanceData(days);
            assertEquals(10 * DAY, DataMgmtHandler.getInstance().getCleanupInterval(5));
            // Raw data was not in the Properties passed, yet its interval must still equal the
            // days read before.
            assertEquals(rawDays * DAY, DataMgmtHandler.getInstance().getCleanupInterval(1));
        } finally {
            // Writes the original event days back whether or not the assertions passed.
            days.setProperty("eventdata", String.valueOf(eventDays));
            APIUtil.getInstance().setDBMaintenanceData(days);
        }
    }

    /**
     * The shipped hourly archive (conf/DataManagement.xml) sums up the raw values of the hour just
     * ended, per poll and instance, into the hourly statistics that the graphs and reports read.
     */
    @Test
    void theHourlyArchiveSumsUpTheLastHour() throws Exception {
        // The hour just ended: the start of the current hour minus 3600000 ms.
        long hour = RunArchiveHandler.getInstance().getCurHourOfMillis(System.currentTimeMillis()) - 3600000L;
        String raw = DynamicTableHandler.getRawTableName("STATSDATA", hour);
        NmsUtil.relapi.execute("CREATE TABLE IF NOT EXISTS " + raw + " (POLLID BIGINT, TTIME BIGINT, INSTANCE VARCHAR(250), VAL NUMERIC)");
        // The raw table is only created if absent, so it may survive from an earlier run; leftover
        // -7 rows are cleared first.
        NmsUtil.relapi.execute("DELETE FROM " + raw + " WHERE POLLID=-7");
        // Two values in that hour, 10 and 30, at one and two minutes past its start; the hourly
        // row should get minimum 10, maximum 30 and VAL 20, their mean.
        NmsUtil.relapi.execute("INSERT INTO " + raw + " VALUES (-7, " + (hour + 60000) + ", '', 10), (-7, " + (hour + 120000) + ", '', 30)");
        Vector hourly = (Vector) DataMgmtXmlParser.getInstance().getAllArchiveList().get("STATSDATA_HOURLY");
        new DefaultDataArchiveIfcImpl().doArchive((Properties[]) hourly.toArray(new Properties[0]));

        String table = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
        try (ResultSet rs = NmsUtil.relapi.query("SELECT MINVALUE, MAXVALUE, VAL FROM " + table + " WHERE POLLID=-7 AND TTIME=" + hour)) {
            assertTrue(rs.next());
            assertEquals(10, rs.getInt(1));
            assertEquals(30, rs.getInt(2));
            assertEquals(20, rs.getInt(3));
        }
        // The -7 rows are removed from both tables so that a later run starts with none.
        NmsUtil.relapi.execute("DELETE FROM " + table + " WHERE POLLID=-7");
        NmsUtil.relapi.execute("DELETE FROM " + raw + " WHERE POLLID=-7");
    }

    /**
     * The shipped daily archive sums up the hourly statistics of the last day into the daily
     * statistics' table written to now, where the graphs and reports look for them.
     */
    @Test
    void theDailyArchiveSumsUpTheLastDay() throws Exception {
        DataMgmtHandler.getInstance();
        StatsDataHourlyHandler.getInstance();
        // Two hours back, so both inserted hours, hour and hour - 3600000, lie before the current
        // hour.
        long hour = RunArchiveHandler.getInstance().getCurHourOfMillis(System.currentTimeMillis()) - 2 * 3600000L;
        String hourly = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
        // Hourly rows with VAL 20 and 40, minima 10 and 30, and maxima 30 and 50; the daily row
        // should hold minimum 10, maximum 50 and VAL 30, the mean of 20 and 40.
        NmsUtil.relapi.execute("INSERT INTO " + hourly + " (POLLID, INSTANCE, TTIME, VAL, MINVALUE, MAXVALUE) VALUES (-7, '', " + hour + ", 20, 10, 30), (-7, '', "
                + (hour - 3600000L) + ", 40, 30, 50)");
        Vector daily = (Vector) DataMgmtXmlParser.getInstance().getAllArchiveList().get("STATSDATA_DAILY");
        ArchiveRunnable archive = new ArchiveRunnable();
        // initialize takes the jobs' properties before run, and the test calls run on this thread
        // rather than scheduling it.
        archive.initialize((Properties[]) daily.toArray(new Properties[0]));
        archive.run();

        long now = System.currentTimeMillis();
        List<String> tables = DynamicTableHandler.getInstance().getTables(DynamicTableHandler.STATS_DAILY, now, now);
        // Of the daily tables listed for the instant now, the last one in the list is the one
        // checked.
        String table = tables.get(tables.size() - 1);
        try (ResultSet rs = NmsUtil.relapi.query("SELECT MINVALUE, MAXVALUE, VAL FROM " + table + " WHERE POLLID=-7")) {
            assertTrue(rs.next());
            assertEquals(10, rs.getInt(1));
            assertEquals(50, rs.getInt(2));
            assertEquals(30, rs.getInt(3));
        }
        NmsUtil.relapi.execute("DELETE FROM " + table + " WHERE POLLID=-7");
        NmsUtil.relapi.execute("DELETE FROM " + hourly + " WHERE POLLID=-7");
    }

    /**
     * The raw data's retention as the start adds it at the startup-complete message, the policy
     * statsDataCleanUp with the raw data's days of DatabaseMaintenance: run at its cleanup hour, it
     * drops the day table of the raw values older than those days and keeps a newer one.
     */
    @Test
    void theRawDayTablesOlderThanTheRawDataDaysAreDropped() throws Exception {
        DataMgmtHandler.getInstance().cleanupInt = null;
        // Raw retention in whole days, because getCleanupInterval returns milliseconds.
        long days = DataMgmtHandler.getInstance().getCleanupInterval(1) / DAY;
        long now = System.currentTimeMillis();
        // With 7 days kept, for example, old is the day table of 9 days ago and kept the one of 6
        // days ago, one on each side of the limit.
        String old = DynamicTableHandler.getRawTableName("STATSDATA", now - (days + 2) * DAY);
        String kept = DynamicTableHandler.getRawTableName("STATSDATA", now - (days - 1) * DAY);
        for (String table : new String[] {old, kept}) {
            NmsUtil.relapi.execute("CREATE TABLE IF NOT EXISTS " + table + " (POLLID BIGINT, TTIME BIGINT, INSTANCE VARCHAR(250), VAL NUMERIC)");
        }
        new OpManagerService().addRawDataRetention();
        SummaryDataCleanup policy = (SummaryDataCleanup) ((NmsPolicyAPI) NmsUtil.getAPI("NmsPolicyAPI")).getPolicy(SummaryDataCleanup.POLICY_NAME);
        // addRawDataRetention must have set the policy's DeleteAfter to this same number of days.
        assertEquals(String.valueOf(days), policy.getUserProperty("DeleteAfter"));
        // The cleanup hour is set to the current hour so that executeAction, called right away,
        // falls in it.
        policy.setUserProperty("CleanupHour", String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
        policy.executeAction(new PolicyEvent(this));

        assertFalse(OpManagerUtil.getInstance().checkIfTableExists(old, false), old);
        assertTrue(OpManagerUtil.getInstance().checkIfTableExists(kept, false), kept);
        // The kept table survives the policy, so the test drops it itself.
        NmsUtil.relapi.execute("DROP TABLE " + kept);
    }

    /** The info fetcher's daily clean-up drops the performance statistics older than 30 days and keeps the newer ones. */
    @Test
    void theDailyCleanUpDropsThePerformanceStatisticsOlderThanThirtyDays() throws Exception {
        long now = System.currentTimeMillis();
        String instance = "infoclean-" + System.nanoTime();
        // One row 31 days old and one 29 days old, both under a unique INSTANCE so that only this
        // test's rows are counted.
        OpManagerDBUtil.updateRows("insert into PerformanceStatistics (TIMEVALUE, TASKID, INSTANCE, VALUE) values (?,3,?,'1'), (?,3,?,'1')",
            now - 31 * DAY, instance, now - 29 * DAY, instance);
        NmsUtil.webNMSModulesStarted = true;
        OpManagerInfoFetcher.getInstance().cleanUp(null);
        List<Object[]> left = OpManagerDBUtil.selectRows("select TIMEVALUE from PerformanceStatistics where INSTANCE=?", instance);
        assertEquals(1, left.size());
        // The surviving row is the 29-day one, inside the 30 days.
        assertEquals(now - 29 * DAY, ((Number) left.get(0)[0]).longValue());
        OpManagerDBUtil.updateRows("delete from PerformanceStatistics where INSTANCE=?", instance);
    }
}
