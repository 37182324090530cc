package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Archives raw statistics hour by hour: for each whole hour of the archive window the minimum,
 * maximum and average of every key and entity of the raw day table go into one row of the
 * target family's current table, stamped with the start of the hour.
 */
public class StatsDataHourlyHandler {

    private static StatsDataHourlyHandler handle = null;

    /**
     * Registers the hourly family, whose tables are dropped once the hourly data's days are over,
     * and the daily family, which the daily archive of the hourly statistics writes into.
     */
    private StatsDataHourlyHandler() {
        TableParams tableParams = new TableParams(DynamicTableHandler.STATS_HOURLY);
        tableParams.tableType = 2;
        DynamicTableHandler.getInstance().register(tableParams);
        tableParams = new TableParams(DynamicTableHandler.STATS_DAILY);
        tableParams.tableType = 3;
        DynamicTableHandler.getInstance().register(tableParams);
    }

    public static synchronized StatsDataHourlyHandler getInstance() {
        if (handle == null) {
            handle = new StatsDataHourlyHandler();
        }
        return handle;
    }

    /**
     * tableProps are those of the archive runnable: ARCHIVE_DATA_RECENT (hours), the source
     * (SOURCE_TABLE_NAME, the raw prefix, and its SOURCE_*_FIELD columns) and the target
     * (TARGET_TABLE_NAME, a family or a table, and its TARGET_*_FIELD columns).
     */
    public void doSplitUp(Properties tableProps) throws Exception {
        // A missing or non-integer ARCHIVE_DATA_RECENT throws NumberFormatException before any
        // hour is archived.
        int hours = Integer.parseInt(tableProps.getProperty("ARCHIVE_DATA_RECENT"));
        String srcPrefix = tableProps.getProperty("SOURCE_TABLE_NAME");
        String srcKey = tableProps.getProperty("SOURCE_KEY_FIELD");
        String srcValue = tableProps.getProperty("SOURCE_VALUE_FIELD");
        String srcTime = tableProps.getProperty("SOURCE_TIME_FIELD");
        String srcEntity = tableProps.getProperty("SOURCE_ENTITY_FIELD");
        String target = tableProps.getProperty("TARGET_TABLE_NAME");
        // The last table returned for now is the target. When none is returned, TARGET_TABLE_NAME
        // is used as a table name.
        List<String> targetTables = DynamicTableHandler.getInstance().getTables(target, System.currentTimeMillis(), System.currentTimeMillis());
        if (!targetTables.isEmpty()) {
            target = targetTables.get(targetTables.size() - 1);
        }
        // Placeholders in order: interval, row time stamp, window start, window end.
        String insert = "INSERT INTO " + target + "(" + tableProps.getProperty("TARGET_KEY_FIELD") + "," + tableProps.getProperty("TARGET_ENTITY_FIELD") + ","
                + tableProps.getProperty("TARGET_MIN_VALUE_FIELD") + "," + tableProps.getProperty("TARGET_MAX_VALUE_FIELD") + ","
                + tableProps.getProperty("TARGET_AVG_VALUE_FIELD") + "," + tableProps.getProperty("TARGET_INTERVAL_FIELD") + ","
                + tableProps.getProperty("TARGET_TIME_FIELD") + ") SELECT " + srcKey + "," + srcEntity + ",MIN(" + srcValue + "),MAX(" + srcValue
                + "),AVG(" + srcValue + "),?,? FROM ";
        String where = " WHERE " + srcTime + ">=? AND " + srcTime + "<? GROUP BY " + srcKey + "," + srcEntity;

        Calendar cal = Calendar.getInstance();
        // Truncating to the hour keeps the hour in progress out. E.g. at 10:37 with 3 hours the
        // windows are 07:00-08:00, 08:00-09:00 and 09:00-10:00.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long hourEnd = cal.getTimeInMillis();
        List<long[]> windows = new ArrayList<long[]>();
        // Oldest window first. Hours of 0 or less give no windows.
        for (int i = hours; i >= 1; i--) {
            windows.add(new long[]{hourEnd - i * 3600000L, hourEnd - (i - 1) * 3600000L});
        }
        for (long[] w : windows) {
            // The raw table is chosen by the window start, so each hour reads the table holding
            // that start.
            String rawTable = DynamicTableHandler.getRawTableName(srcPrefix, w[0]);
            PreparedStatement ps = null;
            try {
                ps = ConnectionPool.getInstance().getPreparedStatement(insert + rawTable + where);
                // Every archived row covers one hour: 3,600,000 ms.
                ps.setLong(1, 3600000L);
                // Rows are stamped with the start of their hour.
                ps.setLong(2, w[0]);
                ps.setLong(3, w[0]);
                ps.setLong(4, w[1]);
                int rows = ps.executeUpdate();
                OpManagerLogger.ARCHIVE_OUT.info("StatsDataHourlyHandler ::: " + rows + " rows of " + rawTable + " archived into " + target + " for the hour " + w[0]);
            } catch (Exception e) {
                // A failed hour is logged and skipped. Later hours still run, and rows already
                // inserted stay.
                OpManagerLogger.ARCHIVE_OUT.info("StatsDataHourlyHandler ::: could not archive " + rawTable + " for the hour " + w[0] + ": " + e.getMessage());
            } finally {
                if (ps != null) {
                    // An exception from close leaves doSplitUp and skips the later hours.
                    ps.close();
                }
            }
        }
    }
}
