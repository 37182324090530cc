package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Time-partitioned tables. A family (its lookup name) writes to one open table at a time and
 * moves to a new one when its period is over (at the swap time its TableParams ask for) or its
 * row limit is reached. Every table of a family is listed in MetaTable with the time it was
 * opened (FROMTIME) and closed (ENDTIME, -1 while open), so the tables of a time range can be
 * found later; old tables are dropped by TableCleanUpTaskHandler.
 * <p>
 * Statistics: the raw data of a day is in its own table (STATSDATA plus the date), the hourly
 * and daily archives are the families STATSDATA_HOURLY and STATSDATA_DAILY. The lookups for a
 * time range pick the most detailed data that is still kept; "PollAPI" in a returned list stands
 * for the raw day tables, which the callers name themselves.
 */
public class DynamicTableHandler {

    /**
     * A marker, not a table name: a caller that gets it back in a list looks up the raw day tables
     * itself.
     */
    public static final String RAW_TABLES = "PollAPI";
    public static final String STATS_HOURLY = "STATSDATA_HOURLY";
    public static final String STATS_DAILY = "STATSDATA_DAILY";
    public static final String STATSUM_HOURLY = "STATSUMDATA_HOURLY";
    public static final String STATSUM_DAILY = "STATSUMDATA_DAILY";

    /** Table types of DatabaseMaintenance and GraphDisplaySettings. */
    private static final int RAW_TYPE = 1;
    private static final int HOURLY_TYPE = 2;
    private static final int DAILY_TYPE = 3;

    /**
     * Five minutes in milliseconds. Both timers first run five minutes after the first
     * registration, so a swap can happen up to five minutes after it becomes due.
     */
    private static final long SWAP_CHECK_INTERVAL = 5 * 60 * 1000L;

    private static DynamicTableHandler handle = null;

    private final Map<String, TableParams> registered = new ConcurrentHashMap<String, TableParams>();
    private Timer swapTimer = null;

    private DynamicTableHandler() {
    }

    public static synchronized DynamicTableHandler getInstance() {
        if (handle == null) {
            handle = new DynamicTableHandler();
        }
        return handle;
    }

    /**
     * Registers the family: opens its first table when none is open, sets currentTable, hands
     * it to the cleanup task and checks it for swapping and its old tables for dropping from now on.
     */
    public synchronized void register(TableParams tableParams) {
        if (tableParams.listener == null) {
            tableParams.listener = new DefaultTableListener();
        }
        try {
            // An open row (ENDTIME -1) left from earlier is reused rather than opening a second
            // one, so a family keeps at most one open row.
            Row openRow = getOpenRow(tableParams.lookupTable);
            if (openRow == null) {
                openNewTable(tableParams, System.currentTimeMillis());
            } else {
                tableParams.currentTable = tableParams.listener.getCurrentTable(tableParams, (String) openRow.get("ARCHIVETABLENAME"));
            }
        } catch (Exception e) {
            // The family is still registered after a failure. If no open row exists, the next swap
            // check opens a table.
            NmsLogMgr.CONFIG.log("DynamicTableHandler: could not register " + tableParams.lookupTable + ": " + e, 2);
            e.printStackTrace();
        }
        registered.put(tableParams.lookupTable, tableParams);
        TableCleanUpTaskHandler.getInstance().addTable(tableParams);
        // The timers are created only on the first registration. Both are daemon timers, so they
        // do not keep the JVM running.
        if (swapTimer == null) {
            swapTimer = new Timer("DynamicTableSwap", true);
            swapTimer.schedule(new TimerTask() {
                public void run() {
                    checkAndSwapTables();
                }
            }, SWAP_CHECK_INTERVAL, SWAP_CHECK_INTERVAL);
            new Timer("TableCleanUp", true).schedule(TableCleanUpTaskHandler.getInstance(), SWAP_CHECK_INTERVAL, SWAP_CHECK_INTERVAL);
        }
    }

    /**
     * If several rows are open, only the first one is returned.
     */
    private Row getOpenRow(String lookupTable) throws Exception {
        Criteria crit = new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), lookupTable, QueryConstants.EQUAL)
                .and(new Criteria(new Column("MetaTable", "ENDTIME"), Long.valueOf(-1), QueryConstants.EQUAL));
        DataObject metaDO = DataAccess.get("MetaTable", crit);
        return metaDO.isEmpty() ? null : metaDO.getFirstRow("MetaTable");
    }

    private void openNewTable(TableParams tableParams, long fromTime) throws Exception {
        // The suffix is the family's SimpleDateFormat pattern applied to the opening time, in the
        // JVM's default time zone.
        String suffix = new SimpleDateFormat(tableParams.tableSuffix).format(new Date(fromTime));
        String archiveName = tableParams.listener.createTable(tableParams, suffix);
        Row metaRow = new Row("MetaTable");
        metaRow.set("LOOKUPTABLENAME", tableParams.lookupTable);
        metaRow.set("ARCHIVETABLENAME", archiveName);
        metaRow.set("FROMTIME", Long.valueOf(fromTime));
        metaRow.set("ENDTIME", Long.valueOf(-1));
        metaRow.set("PROBEID", Long.valueOf(NmsUtil.getBatch_StartID()));
        DataObject metaDO = DataAccess.constructDataObject();
        metaDO.addRow(metaRow);
        // The table is created before it is listed. If this add fails, no open row exists and the
        // next check opens a table again.
        DataAccess.add(metaDO);
    }

    /**
     * Runs on the timer thread. Each family is checked under the instance lock, so a check never
     * interleaves with register. A failure for one family is logged and the others are still
     * checked.
     */
    private void checkAndSwapTables() {
        long now = System.currentTimeMillis();
        for (TableParams tableParams : registered.values()) {
            try {
                synchronized (this) {
                    Row openRow = getOpenRow(tableParams.lookupTable);
                    if (openRow == null) {
                        // With no open row, a table is opened at once, without waiting for the
                        // period.
                        openNewTable(tableParams, now);
                        tableParams.listener.tableSwapped(tableParams);
                        continue;
                    }
                    long fromTime = ((Number) openRow.get("FROMTIME")).longValue();
                    // The short-circuit means the COUNT query runs only when the period check has
                    // not already asked for a swap.
                    if (isSwapDue(tableParams, fromTime, now) || isFull(tableParams)) {
                        swap(tableParams, openRow, now);
                    }
                }
            } catch (Exception e) {
                NmsLogMgr.CONFIG.log("DynamicTableHandler: could not swap " + tableParams.lookupTable + ": " + e, 2);
            }
        }
    }

    /**
     * The period is over, and the swap time asked for has come: at once, at the end of the hour,
     * at the end of the day, or half an hour into the new day.
     */
    private boolean isSwapDue(TableParams tableParams, long fromTime, long now) {
        // No swap happens before the period has passed since FROMTIME, whatever swap time is asked
        // for.
        if (now - fromTime < tableParams.period) {
            return false;
        }
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(fromTime);
        Calendar cur = Calendar.getInstance();
        cur.setTimeInMillis(now);
        switch (tableParams.swapTime) {
        case TableParams.END_OF_HOUR:
            // The elapsed-hour arm covers the same hour on a later day. With a one-minute period,
            // a table opened at 10:20 is swapped at the first check after 11:00.
            return cur.get(Calendar.HOUR_OF_DAY) != from.get(Calendar.HOUR_OF_DAY) || now - fromTime >= 3600000L;
        case TableParams.END_OF_DAY:
            // A table opened at 23:50 is swapped at the first check after midnight, once the
            // period has passed.
            return cur.get(Calendar.DAY_OF_YEAR) != from.get(Calendar.DAY_OF_YEAR) || now - fromTime >= 86400000L;
        case TableParams.EOD_MIDDLE_HOUR:
            // A new day alone is not enough: a table opened at 23:00 is still kept at 00:10 and is
            // swapped from 00:30 on.
            return (cur.get(Calendar.DAY_OF_YEAR) != from.get(Calendar.DAY_OF_YEAR) || now - fromTime >= 86400000L)
                    && (cur.get(Calendar.HOUR_OF_DAY) > 0 || cur.get(Calendar.MINUTE) >= 30);
        default:
            return true;
        }
    }

    private boolean isFull(TableParams tableParams) {
        // A negative upperBound means there is no row limit. A failing count answers "not full",
        // so a count error never forces a swap. Only a count strictly above the bound is full.
        if (tableParams.upperBound < 0 || tableParams.currentTable == null) {
            return false;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT COUNT(*) FROM " + tableParams.currentTable);
            rs = ps.executeQuery();
            return rs.next() && rs.getLong(1) > tableParams.upperBound;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs, ps);
        }
    }

    /**
     * Every open row of the family is closed at now, the same time the new table opens with. The
     * ranges therefore meet, and a lookup at that instant returns both tables. If the update
     * throws, no new table is opened. If opening fails after the update, the next check opens one.
     */
    private void swap(TableParams tableParams, Row openRow, long now) throws Exception {
        DataObject metaDO = DataAccess.get("MetaTable", new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), tableParams.lookupTable, QueryConstants.EQUAL)
                .and(new Criteria(new Column("MetaTable", "ENDTIME"), Long.valueOf(-1), QueryConstants.EQUAL)));
        for (Iterator it = metaDO.getRows("MetaTable"); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("ENDTIME", Long.valueOf(now));
            metaDO.updateRow(row);
        }
        DataAccess.update(metaDO);
        openNewTable(tableParams, now);
        NmsLogMgr.CONFIG.log("DynamicTableHandler: " + tableParams.lookupTable + " now writes to " + tableParams.currentTable, 4);
        tableParams.listener.tableSwapped(tableParams);
    }

    /**
     * Archive names of the family's tables that hold data of [startTime, endTime], oldest first.
     */
    public List<String> getTables(String lookupTable, long startTime, long endTime) {
        List<String> tables = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // A table overlaps the range when it opened no later than endTime and is still open or
            // closed no earlier than startTime. Both bounds are inclusive. On an error, the tables
            // read so far are returned; the result is never null.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT ARCHIVETABLENAME FROM MetaTable WHERE LOOKUPTABLENAME=? AND FROMTIME<=? AND (ENDTIME=-1 OR ENDTIME>=?) ORDER BY FROMTIME");
            ps.setString(1, lookupTable);
            ps.setLong(2, endTime);
            ps.setLong(3, startTime);
            rs = ps.executeQuery();
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        } catch (Exception e) {
            NmsLogMgr.CONFIG.log("DynamicTableHandler: could not read the tables of " + lookupTable + ": " + e, 2);
        } finally {
            close(rs, ps);
        }
        return tables;
    }

    /**
     * The tables of each family with data of the range, by family; a family without such a
     * table is left out.
     */
    public Map<String, List<String>> getTables(String[] lookupTables, long startTime, long endTime) {
        // Keeps the order of lookupTables.
        Map<String, List<String>> tables = new java.util.LinkedHashMap<String, List<String>>();
        for (String lookup : lookupTables) {
            List<String> list = getTables(lookup, startTime, endTime);
            if (!list.isEmpty()) {
                tables.put(lookup, list);
            }
        }
        return tables;
    }

    /**
     * The tables of all the families for the range, family by family.
     */
    public List<String> getTableList(Object[] lookupTables, long startTime, long endTime) {
        List<String> tables = new ArrayList<String>();
        for (Object lookup : lookupTables) {
            // Tables are not de-duplicated; a family given twice adds its tables twice.
            tables.addAll(getTables(String.valueOf(lookup), startTime, endTime));
        }
        return tables;
    }

    /**
     * Statistics tables of the range: today's raw table when the range is within today, else the
     * hourly archives while hourly data is kept for its start, else the daily archives.
     */
    public List<String> getTables(long startTime, long endTime, boolean timeWindow) {
        return getTables(startTime, endTime, timeWindow, false);
    }

    public List<String> getTables(long startTime, long endTime, boolean timeWindow, boolean isGraphView) {
        long now = System.currentTimeMillis();
        // The range end is not looked at here; a start from midnight today always gives only
        // today's raw table.
        if (startTime >= getStartOfDay(now) && !timeWindow) {
            List<String> today = new ArrayList<String>();
            today.add(getRawTableName("STATSDATA", now));
            return today;
        }
        // The retention is subtracted from now, so it must be in milliseconds.
        if (startTime >= now - getKeptFor(HOURLY_TYPE, isGraphView)) {
            return getTables(STATS_HOURLY, startTime, endTime);
        }
        return getTables(STATS_DAILY, startTime, endTime);
    }

    /**
     * The most detailed statistics kept for the start of the range: the raw tables ("PollAPI"),
     * else the hourly, else the daily archives; for a graph view null when none of those tables
     * exists, else an empty list.
     */
    public List<String> getMoreGranularTables(long startTime, long endTime, boolean isGraphView) {
        return getGranular(RAW_TABLES, STATS_HOURLY, STATS_DAILY, startTime, endTime, isGraphView, isGraphView);
    }

    /**
     * As getMoreGranularTables; checkGraphSettings also applies the graph display periods when
     * the data is not for a graph view.
     */
    public List<String> getMoreGranularTables(long startTime, long endTime, boolean isGraphView, boolean checkGraphSettings) {
        return getGranular(RAW_TABLES, STATS_HOURLY, STATS_DAILY, startTime, endTime, isGraphView || checkGraphSettings, isGraphView);
    }

    public List<String> getMoreGranularStatSumTables(long startTime, long endTime, boolean isGraphView) {
        return getGranular(RAW_TABLES, STATSUM_HOURLY, STATSUM_DAILY, startTime, endTime, isGraphView, isGraphView);
    }

    /**
     * As getMoreGranularTables for the statistics of another family (its hourly and daily
     * archives are statsTable_HOURLY and statsTable_DAILY).
     */
    public List<String> getStatsTables(String statsTable, long startTime, long endTime, boolean isGraphView) {
        return getGranular(RAW_TABLES, statsTable + "_HOURLY", statsTable + "_DAILY", startTime, endTime, isGraphView, isGraphView);
    }

    private List<String> getGranular(String raw, String hourly, String daily, long startTime, long endTime, boolean graphPeriods, boolean isGraphView) {
        long now = System.currentTimeMillis();
        List<String> tables;
        // With raw data still kept for the start, the single marker is returned whatever endTime
        // is. graphPeriods chooses the display or cleanup periods; isGraphView only decides
        // whether an empty result becomes null.
        if (startTime >= now - getKeptFor(RAW_TYPE, graphPeriods)) {
            tables = new ArrayList<String>();
            tables.add(raw);
            return tables;
        }
        if (startTime >= now - getKeptFor(HOURLY_TYPE, graphPeriods)) {
            tables = getTables(hourly, startTime, endTime);
        } else {
            tables = getTables(daily, startTime, endTime);
        }
        return tables.isEmpty() && isGraphView ? null : tables;
    }

    /**
     * The hourly statistics table written to now, null when there is none.
     */
    public String getCurrentHourlyStatsTables() {
        TableParams tp = registered.get(STATS_HOURLY);
        // The registered family's current table wins. Otherwise the latest MetaTable table
        // covering now is used; it comes last because getTables sorts by FROMTIME.
        if (tp != null && tp.currentTable != null) {
            return tp.currentTable;
        }
        long now = System.currentTimeMillis();
        List<String> tables = getTables(STATS_HOURLY, now, now);
        return tables.isEmpty() ? null : tables.get(tables.size() - 1);
    }

    /**
     * A copy of the definition of referenceTable under the name actualTable.
     */
    public TableDefinition copyTableDefinition(String referenceTable, String actualTable) throws DataAccessException {
        TableDefinition refDef = MetaDataUtil.findTableDefinition(referenceTable);
        // A missing definition throws rather than returning null.
        if (refDef == null) {
            throw new DataAccessException("No table definition for " + referenceTable);
        }
        TableDefinition copy = (TableDefinition) refDef.clone();
        copy.setTableName(actualTable);
        return copy;
    }

    /**
     * Records until when the data of the table was archived.
     */
    public void updateArchiveTime(String archiveTableName, long archiveTime) {
        updateArchiveTime(archiveTableName, null, archiveTime);
    }

    public void updateArchiveTime(String archiveTableName, String lookupTable, long archiveTime) {
        try {
            // With lookup "L", the name "LT1" is matched as "T1". A name not starting with the
            // lookup name is used as it is.
            if (lookupTable != null && archiveTableName.startsWith(lookupTable)) {
                // a table named as its family plus its archive name (the availability tables)
                archiveTableName = archiveTableName.substring(lookupTable.length());
            }
            Criteria crit = new Criteria(new Column("MetaTable", "ARCHIVETABLENAME"), archiveTableName, QueryConstants.EQUAL);
            if (lookupTable != null) {
                crit = crit.and(new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), lookupTable, QueryConstants.EQUAL));
            }
            DataObject metaDO = DataAccess.get("MetaTable", crit);
            // An unknown table is not an error; nothing is written. Failures are logged, not
            // thrown.
            if (metaDO.isEmpty()) {
                return;
            }
            for (Iterator it = metaDO.getRows("MetaTable"); it.hasNext();) {
                Row row = (Row) it.next();
                row.set("ARCHIVETIME", Long.valueOf(archiveTime));
                metaDO.updateRow(row);
            }
            DataAccess.update(metaDO);
        } catch (Exception e) {
            NmsLogMgr.CONFIG.log("DynamicTableHandler: could not update the archive time of " + archiveTableName + ": " + e, 2);
        }
    }

    /**
     * MetaTable rows of the family's tables closed before the time.
     */
    public DataObject getOldTables(String lookupTable, long beforeTime) {
        // The open table (ENDTIME -1) is never returned. Rows are sorted by closing time, earliest
        // first. On an error, an empty DataObject is returned instead of null.
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("MetaTable"));
            sq.addSelectColumn(new Column("MetaTable", "*"));
            sq.setCriteria(new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), lookupTable, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("MetaTable", "ENDTIME"), Long.valueOf(-1), QueryConstants.NOT_EQUAL))
                    .and(new Criteria(new Column("MetaTable", "ENDTIME"), Long.valueOf(beforeTime), QueryConstants.LESS_THAN)));
            sq.addSortColumn(new SortColumn("MetaTable", "ENDTIME", true));
            return DataAccess.get(sq);
        } catch (Exception e) {
            NmsLogMgr.CONFIG.log("DynamicTableHandler: could not read the old tables of " + lookupTable + ": " + e, 2);
            return new WritableDataObject();
        }
    }

    /**
     * The raw day table of the prefix: STATSDATA3_5_2024 for 5 March 2024, with the probe key
     * on a probe.
     */
    public static String getRawTableName(String prefix, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Calendar.MONTH counts from 0. Month and day are not zero-padded.
        String name = prefix + (cal.get(Calendar.MONTH) + 1) + "_" + cal.get(Calendar.DATE) + "_" + cal.get(Calendar.YEAR);
        // On server role 2, each probe gets its own name for the same day.
        if (NmsUtil.getServerRole() == 2) {
            name = name + "_" + NmsUtil.getProbeKey();
        }
        return name;
    }

    /**
     * Midnight in the JVM's default time zone.
     */
    private static long getStartOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static long getKeptFor(int tableType, boolean isGraphView) {
        DataMgmtHandler dmh = DataMgmtHandler.getInstance();
        // A graph view uses the display period of the type, otherwise its cleanup period.
        return isGraphView ? dmh.getGraphDisplayInterval(tableType) : dmh.getCleanupInterval(tableType);
    }

    private static void close(ResultSet rs, PreparedStatement ps) {
        // Close errors are ignored.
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
