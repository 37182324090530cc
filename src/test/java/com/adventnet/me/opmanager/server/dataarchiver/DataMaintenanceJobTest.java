package com.adventnet.me.opmanager.server.dataarchiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;

import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The database maintenance: the settings API keeps each kind of data for the days given
 * (DatabaseMaintenance, GraphDisplaySettings rows by table type, which the test writes), and the
 * clean-up of the daily data then deletes the rows older than the daily data's days.
 */
class DataMaintenanceJobTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
    }

    /** Removes the rows and the table of the test; the intervals are read anew from the rows. */
    @AfterEach
    void clean() throws Exception {
        NmsUtil.relapi.execute("DELETE FROM DatabaseMaintenance WHERE ID BETWEEN 1 AND 5");
        NmsUtil.relapi.execute("DELETE FROM GraphDisplaySettings WHERE ID BETWEEN 1 AND 3");
        NmsUtil.relapi.execute("DROP TABLE IF EXISTS PartsCleanupData");
        DataMgmtHandler.getInstance().cleanupInt = null;
        DataMgmtHandler.getInstance().graphDisplayInt = null;
    }

    private static void addRow(DataObject dobj, String table, int id, String type, String intervalColumn, String unitColumn) throws Exception {
        Row row = new Row(table);
        row.set("ID", Integer.valueOf(id));
        row.set("TABLETYPE", type);
        row.set(intervalColumn, Integer.valueOf(1));
        row.set(unitColumn, "DAYS");
        dobj.addRow(row);
    }

    private static int interval(String table, String column, int id) throws Exception {
        Row row = DataAccess.get(table, new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(table, "ID"), Integer.valueOf(id), 0)).getFirstRow(table);
        return ((Number) row.get(column)).intValue();
    }

    @Test
    void theSettingsKeepTheDailyDataForTheDaysGiven() throws Exception {
        clean();
        DataObject dobj = DataAccess.constructDataObject();
        String[] types = {"RAW", "HOURLY", "DAILY", "ALERT", "EVENT"};
        for (int id = 1; id <= 5; id++) {
            addRow(dobj, "DatabaseMaintenance", id, types[id - 1], "CLEANUPINTERVAL", "CLEANUPUNIT");
        }
        for (int id = 1; id <= 3; id++) {
            addRow(dobj, "GraphDisplaySettings", id, types[id - 1], "DISPLAYINTERVAL", "DISPLAYUNIT");
        }
        DataAccess.add(dobj);

        Properties days = new Properties();
        days.setProperty("rawdata", "2");
        days.setProperty("hourlydata", "20");
        days.setProperty("dailydata", "30");
        days.setProperty("alarms", String.valueOf(3 * DAY));
        days.setProperty("eventdata", "10");
        APIUtil.getInstance().setDBMaintenanceData(days);

        assertEquals(2, interval("DatabaseMaintenance", "CLEANUPINTERVAL", 1));
        assertEquals(30, interval("DatabaseMaintenance", "CLEANUPINTERVAL", 3));
        assertEquals(3, interval("DatabaseMaintenance", "CLEANUPINTERVAL", 4));
        assertEquals(10, interval("DatabaseMaintenance", "CLEANUPINTERVAL", 5));
        assertEquals(20, interval("GraphDisplaySettings", "DISPLAYINTERVAL", 2));
        assertEquals(30 * DAY, DataMgmtHandler.getInstance().getCleanupInterval(3));

        long now = System.currentTimeMillis();
        NmsUtil.relapi.execute("CREATE TABLE PartsCleanupData (TTIME BIGINT)");
        NmsUtil.relapi.execute("INSERT INTO PartsCleanupData VALUES (" + (now - 31 * DAY) + "), (" + (now - 29 * DAY) + ")");
        Properties cleanup = new Properties();
        cleanup.setProperty("id", "CLEANUP_DAILY_DATA");
        cleanup.setProperty("TABLE_LIST", "PartsCleanupData");
        cleanup.setProperty("TIME_FIELD", "TTIME");
        assertTrue(new DefaultDataCleanupIfcImpl().doCleanup(cleanup));

        try (ResultSet rs = NmsUtil.relapi.query("SELECT TTIME FROM PartsCleanupData")) {
            assertTrue(rs.next());
            assertEquals(now - 29 * DAY, rs.getLong(1));
            assertTrue(!rs.next());
        }
    }
}
