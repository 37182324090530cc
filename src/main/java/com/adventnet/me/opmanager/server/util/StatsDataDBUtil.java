package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Names of the statistics tables. Collected values go to one table per day, named by the base
 * name and the day (STATSDATA_M_D, see OpManagerDBUtil.getTableName); archived values to the
 * archive table of their granularity.
 */
public class StatsDataDBUtil {

    private static StatsDataDBUtil instance = null;

    public static synchronized StatsDataDBUtil getInstance() {
        if (instance == null) {
            instance = new StatsDataDBUtil();
        }
        return instance;
    }

    /** The daily tables of the base name for each day from start to end. */
    public List<String> getTables(String baseName, long startTime, long endTime) {
        List<String> tables = new ArrayList<String>();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startTime);
        // Starts at local midnight so that every day is reached. Example: from 23:00 on day 1 to
        // 01:00 on day 2, stepping from 23:00 would reach day 2 at 23:00, past the end, and skip
        // day 2.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The end is inclusive. An end before the start's midnight gives an empty list.
        while (day.getTimeInMillis() <= endTime) {
            String table = baseName + OpManagerDBUtil.getInstance().getTableName(day.getTimeInMillis());
            // Keeps each name once should getTableName give two days the same name.
            if (!tables.contains(table)) {
                tables.add(table);
            }
            // Adding a calendar day stays at midnight across daylight saving changes, where adding
            // 24 hours would not.
            day.add(Calendar.DATE, 1);
        }
        return tables;
    }

    public List<String> getStatsDataTables(String baseName, long startTime, long endTime) {
        return getTables(baseName, startTime, endTime);
    }

    /**
     * The daily tables of the base name that hold values of the range (its end excluded) and
     * exist, oldest first; empty when there is none.
     */
    public List<String> getSourceTable(long startTime, long endTime, String baseName) {
        // End minus 1 excludes the end, so a range ending at day 2 00:00 only looks up day 1.
        // Math.max still looks up the start's day when the end is not after the start.
        List<String> tables = getTables(baseName, startTime, Math.max(startTime, endTime - 1));
        List<String> existing = new ArrayList<String>();
        Connection con = null;
        try {
            con = ConnectionPool.getInstance().getConnection();
            DatabaseMetaData md = con.getMetaData();
            for (String table : tables) {
                // Tries the name as built, then in upper and lower case, since databases differ in
                // the case they store. The built name is added once.
                for (String name : new String[]{table, table.toUpperCase(), table.toLowerCase()}) {
                    try (ResultSet rs = md.getTables(null, null, name, null)) {
                        if (rs.next()) {
                            existing.add(table);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "StatsDataDBUtil :: Unable to look up the tables " + tables, e);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                // nothing to release
            }
        }
        return existing;
    }

    /** The archive table of a granularity (STATSDATA_HOURLY, STATSDATA_DAILY, ...). */
    public String getArchiveTable(String archiveName) {
        // Only upper-cases, so "statsdata_hourly" gives "STATSDATA_HOURLY". A null name throws.
        return archiveName.toUpperCase();
    }
}
