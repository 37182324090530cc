package com.adventnet.me.opmanager.server.dataarchiver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the archiving jobs share: the hours and days they work on, the source and destination
 * tables of a period, when a family was last archived (ARCHIVETIME of MetaTable) and the results
 * of the last runs by family and period.
 */
public class RunArchiveHandler {

    private static final long HOUR = 60 * 60 * 1000L;

    private static RunArchiveHandler handler = null;

    /**
     * This run of the server began here; until then it was down, so what was missed is archived
     * up to this time.
     */
    private final long serverStartTime = System.currentTimeMillis();

    /**
     * Results by family, then by period. Entries are only added or replaced, never removed.
     */
    private final Map<String, Map<String, String>> resultsInMemory = new ConcurrentHashMap<String, Map<String, String>>();

    private RunArchiveHandler() {
    }

    public static synchronized RunArchiveHandler getInstance() {
        if (handler == null) {
            handler = new RunArchiveHandler();
        }
        return handler;
    }

    public Timestamp convertToTimeStamp(long millis) {
        return new Timestamp(millis);
    }

    /**
     * The start of the hour of the time.
     */
    public long getCurHourOfMillis(long time) {
        // Uses the default time zone; 10:47:12.345 becomes 10:00:00.000.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public long getNextHourOfMillis(long time) {
        return getCurHourOfMillis(time) + HOUR;
    }

    /**
     * The start of the day of the time.
     */
    public long getCurDayOfMillis(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // HOUR_OF_DAY clears afternoon hours too, giving local midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public long getNextDayOfMillis(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getCurDayOfMillis(time));
        // Adds a calendar day rather than 24 hours, so the result is the next local midnight even
        // on 23- or 25-hour days.
        cal.add(Calendar.DATE, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Until when the family was last archived; -1 when it never was.
     */
    public long getLastArchiveTime(String lookupTable) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // MAX spans every table of the family and returns one row, holding NULL when none
            // match.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT MAX(ARCHIVETIME) FROM MetaTable WHERE LOOKUPTABLENAME=?");
            ps.setString(1, lookupTable);
            rs = ps.executeQuery();
            if (rs.next()) {
                long time = rs.getLong(1);
                // getLong gives 0 for NULL, so wasNull is what tells "never archived" apart from
                // time 0.
                return rs.wasNull() ? -1 : time;
            }
        } catch (Exception e) {
            OpManagerLogger.ARCHIVE_ERR.info("RunArchiveHandler ::: cannot read the last archive time of " + lookupTable + ": " + e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
        // An error also returns -1, so a failed read looks like "never archived".
        return -1;
    }

    /**
     * Whether the table has a row in (startTime, endTime]; isTimestamp when the column holds
     * timestamps rather than milliseconds.
     */
    public boolean foundEntryInTable(String tableName, String column, long startTime, long endTime, boolean isTimestamp) {
        return foundEntryInTable(tableName, column, startTime, endTime, isTimestamp, false);
    }

    /**
     * As above; startInclusive takes the start into the window.
     */
    public boolean foundEntryInTable(String tableName, String column, long startTime, long endTime, boolean isTimestamp, boolean startInclusive) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The window is (startTime, endTime], or [startTime, endTime] with startInclusive;
            // LIMIT 1 stops at the first match.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT 1 FROM " + tableName + " WHERE " + column + (startInclusive ? ">=" : ">") + "? AND " + column + "<=? LIMIT 1");
            if (isTimestamp) {
                ps.setTimestamp(1, new Timestamp(startTime));
                ps.setTimestamp(2, new Timestamp(endTime));
            } else {
                ps.setLong(1, startTime);
                ps.setLong(2, endTime);
            }
            rs = ps.executeQuery();
            return rs.next();
        } catch (Exception e) {
            OpManagerLogger.ARCHIVE_ERR.info("RunArchiveHandler ::: cannot look for rows of " + tableName + ": " + e);
            // An error returns false, the same as finding no rows.
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Whether the statistics table has data of (startTime, endTime].
     */
    public boolean foundEntryInStatsTable(String tableName, String column, long startTime, long endTime, boolean isTimestamp) {
        return foundEntryInTable(tableName, column, startTime, endTime, isTimestamp, false);
    }

    public long getServerShutdownTime() {
        return serverStartTime;
    }

    /**
     * The table of the family that holds the period; null when there is none.
     */
    public String getDestinationtable(long archiveFrom, long archiveEnd, String lookupTable, boolean isDaily) {
        // Looks up only archiveEnd - 1, the last millisecond of the period: for 10:00 to 11:00
        // that is 10:59:59.999. A table starting at archiveEnd is therefore not taken, and when
        // several tables match, the last in the list is used.
        List<String> tables = DynamicTableHandler.getInstance().getTables(lookupTable, archiveEnd - 1, archiveEnd - 1);
        return tables.isEmpty() ? null : tables.get(tables.size() - 1);
    }

    /**
     * As above; the availability families are named with their archive name appended.
     */
    public String getDestinationtable(long archiveFrom, long archiveEnd, String lookupTable, boolean isDaily, boolean isAvailability, String suffix) {
        if (!isAvailability) {
            String table = getDestinationtable(archiveFrom, archiveEnd, lookupTable, isDaily);
            // The suffix is appended here too; a null suffix adds nothing.
            return table == null ? null : table + (suffix == null ? "" : suffix);
        }
        // Uses the same last-millisecond rule as the other families.
        List<String> tables = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(Long.valueOf(archiveEnd - 1), Long.valueOf(archiveEnd - 1), lookupTable);
        return tables.isEmpty() ? null : tables.get(tables.size() - 1) + (suffix == null ? "" : suffix);
    }

    /**
     * The tables of the family with data of the period, oldest first.
     */
    public List<String> getSourceTable(long archiveFrom, long archiveEnd, String lookupTable, boolean isDaily) {
        return DynamicTableHandler.getInstance().getTables(lookupTable, archiveFrom, archiveEnd);
    }

    /**
     * The period as it is shown: the day, or the day and hour.
     */
    public String getTimePeriod(long startTime, boolean isDaily) {
        // A new SimpleDateFormat on each call, since one instance is not safe to share between
        // threads. It uses the default time zone, and ":00" is printed literally.
        return new SimpleDateFormat(isDaily ? "yyyy-MM-dd" : "yyyy-MM-dd HH:00").format(new Date(startTime));
    }

    /**
     * The text of a result of an archive run.
     */
    public String getResponseString(int res) {
        switch (res) {
        case 1:
            return "Archived successfully";
        case 2:
            return "Already archived";
        case 3:
            return "No source data";
        case 4:
            return "Archiving failed";
        case 5:
            return "No previous archive";
        case 6:
            return "Archiving is up to date";
        case 8:
            // Codes without a case, as 7, fall through: 7 gives "Not archived (7)".
            return "No destination table";
        default:
            return "Not archived (" + res + ")";
        }
    }

    /**
     * Keeps the results of the last run of the family, period by period.
     */
    public void UpdateResultInMemory(String lookupTable, Map<String, String> results) {
        // computeIfAbsent lets concurrent first calls share one map. putAll replaces periods with
        // the same key and keeps the others.
        Map<String, String> stored = resultsInMemory.computeIfAbsent(lookupTable, k -> new ConcurrentHashMap<String, String>());
        stored.putAll(results);
    }

    public Map<String, String> getResultInMemory(String lookupTable) {
        // Null for a family that has no results yet.
        return resultsInMemory.get(lookupTable);
    }

    /**
     * Every table of MetaTable by the time it was closed (the open ones, ENDTIME -1, first).
     */
    public DataObject getMetaDOAscByEndTime() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("MetaTable"));
        sq.addSelectColumn(new Column("MetaTable", "*"));
        sq.addSortColumn(new SortColumn("MetaTable", "ENDTIME", true));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
}
