package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.CompareDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.SystemInfoUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.diagnostics.util.DiagnosticsDBUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Data of the diagnostics pages: the rows of the data collection statistics, the rates of
 * configuration backups and log collection, the data that the probes send to the central server
 * (per probe and per module) and the comparison of the central server's tables.
 */
public class DiagnosticsApiUtil {

    /**
     * Created on first use; getInstance is synchronized, so concurrent callers share one instance.
     */
    private static DiagnosticsApiUtil instance = null;

    /** Names of the modules whose data the probes send, by module id. */
    private static final Map<Integer, String> MODULES = new LinkedHashMap<Integer, String>();

    static {
        MODULES.put(19, "CustomFields");
        MODULES.put(23, "APIRequests");
        MODULES.put(24, "APIResponses");
        MODULES.put(25, "DeviceScheduler");
        MODULES.put(26, "Notifications");
        MODULES.put(27, "UserEntities");
        MODULES.put(28, "Files");
    }

    public static synchronized DiagnosticsApiUtil getInstance() {
        if (instance == null) {
            instance = new DiagnosticsApiUtil();
        }
        return instance;
    }

    /** Module id vs name; a module without a name is named by its id. */
    public Map<Integer, String> getModulesMap() {
        // Returns a fresh copy, so callers may change it without touching MODULES. Only get()
        // falls back: an unknown id 20 reads "Module 20", while containsKey(20) stays false.
        return new HashMap<Integer, String>(MODULES) {
            @Override
            public String get(Object key) {
                String name = super.get(key);
                return name != null ? name : "Module " + key;
            }
        };
    }

    /** The period of the request: startTime and endTime (Long). */
    public Map getStartAndEndTime(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        // Copied into a new map, so a caller that changes the result leaves the map from
        // getTimePeriod as it was.
        return new HashMap(SystemInfoUtil.getInstance().getTimePeriod(request));
    }

    // ---------------------------------------------------------------- data collection statistics

    /** Time vs collected row count of the data collection statistics between the two times. */
    public Map getDataCollectionRowMap(String fromTime, String toTime) {
        Map rows = new LinkedHashMap();
        // Both times must be in the form Timestamp.valueOf accepts (yyyy-mm-dd hh:mm:ss[.f]) after
        // trimming; other text throws IllegalArgumentException. BETWEEN includes both ends.
        for (Object[] row : OpManagerDBUtil.selectRows("select Time, ActualRowCount from DataCollectionStatistics where Time between ? and ? order by Time",
                Timestamp.valueOf(fromTime.trim()), Timestamp.valueOf(toTime.trim()))) {
            // Keys keep the time order of the query. Two rows with the same time keep the later
            // count.
            rows.put(String.valueOf(row[0]), String.valueOf(row[1]));
        }
        return rows;
    }

    public boolean deleteDataCollectionRowDetails(String time, String value) {
        return DiagnosticsDBUtil.getInstance().deleteDataCollectionRowDetails(time, value);
    }

    /**
     * Both bounds are inclusive. extra, when given, is ANDed onto the time range. Rows come back
     * ascending by time.
     */
    private DataObject rowsBetween(String table, String timeColumn, Timestamp start, Timestamp end, Criteria extra) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(new Column(table, "*"));
        Criteria crit = new Criteria(new Column(table, timeColumn), start, QueryConstants.GREATER_EQUAL).and(new Criteria(new Column(table, timeColumn), end, QueryConstants.LESS_EQUAL));
        sq.setCriteria(extra == null ? crit : crit.and(extra));
        sq.addSortColumn(new SortColumn(table, timeColumn, true));
        return DataAccess.get(sq);
    }

    /** The configuration backup rates (DataCollectionRate rows of NCM) of the period. */
    public DataObject getNCMBackupRateDO(Timestamp start, Timestamp end) throws Exception {
        return rowsBetween("DataCollectionRate", "COLLECTIONTIME", start, end, new Criteria(new Column("DataCollectionRate", "PROTOCOL"), "NCM", QueryConstants.EQUAL));
    }

    /** The incoming and processed log rates of the log collection of the period. */
    public DataObject getFAFlowRateDO(Timestamp start, Timestamp end) throws Exception {
        return rowsBetween("FAFlowRate", "COLLECTIONTIME", start, end, null);
    }

    // ---------------------------------------------------------------- data from the probes

    /** On the central server: the count of data items each probe sent, a series per probe. */
    public Map getDataCollectionRateForCentral(HttpServletRequest request, Timestamp start, Timestamp end) {
        Map<String, List> series = new LinkedHashMap<String, List>();
        for (Object[] row : OpManagerDBUtil.selectRows("select PROBENAME, COLLECTIONTIME, sum(COUNT) from DataCollectionStatistics where PROBENAME is not null and COLLECTIONTIME>=? and COLLECTIONTIME<=? group by PROBENAME, COLLECTIONTIME order by COLLECTIONTIME", start, end)) {
            // A time that is not a Timestamp is plotted at 0.
            long time = row[1] instanceof Timestamp ? ((Timestamp) row[1]).getTime() : 0L;
            // Series appear in the order of each probe's first row. Because the rows are sorted by
            // time, the points in each series run oldest first.
            series.computeIfAbsent(String.valueOf(row[0]), k -> new ArrayList()).add(new Object[]{time, row[2]});
        }
        List chartData = new ArrayList();
        for (Map.Entry<String, List> e : series.entrySet()) {
            Map s = new HashMap();
            s.put("seriesname", e.getKey());
            s.put("data", e.getValue());
            chartData.add(s);
        }
        Map result = new HashMap();
        result.put("chartData", chartData);
        return result;
    }

    /**
     * Turns the period names of these pages into the keys getTimeForGraph takes. null means
     * "1hour", and any other value is passed on as it stands. A missing startTime or endTime makes
     * parseLong throw.
     */
    private Timestamp[] period(String time) {
        String p = time == null ? "1hour" : time;
        if ("onehour".equalsIgnoreCase(p)) {
            p = "1hour";
        } else if ("sixhours".equalsIgnoreCase(p)) {
            p = "6hours";
        }
        java.util.Properties props = APIUtil.getInstance().getTimeForGraph(p);
        return new Timestamp[]{new Timestamp(Long.parseLong(props.getProperty("startTime"))), new Timestamp(Long.parseLong(props.getProperty("endTime")))};
    }

    /** Probe vs the count of data items it sent in the period. */
    public Map getProbeWiseDataCollectionStats(String time) {
        Timestamp[] p = period(time);
        Map counts = new LinkedHashMap();
        // "order by 2 desc" puts the largest sender first, and the LinkedHashMap keeps that order.
        for (Object[] row : OpManagerDBUtil.selectRows("select PROBENAME, sum(COUNT) from DataCollectionStatistics where PROBENAME is not null and COLLECTIONTIME>=? and COLLECTIONTIME<=? group by PROBENAME order by 2 desc", p[0], p[1])) {
            counts.put(String.valueOf(row[0]), row[1]);
        }
        return counts;
    }

    /** Module vs the count of data items of that module the probe sent in the period. */
    public Map getProbeVSModuleCount(String time, String probeName) {
        Timestamp[] p = period(time);
        Map counts = new LinkedHashMap();
        // The keys are the module ids as text, e.g. "23", not their names.
        for (Object[] row : OpManagerDBUtil.selectRows("select MODULE, sum(COUNT) from DataCollectionStatistics where PROBENAME=? and COLLECTIONTIME>=? and COLLECTIONTIME<=? group by MODULE order by 2 desc", probeName, p[0], p[1])) {
            counts.put(String.valueOf(row[0]), row[1]);
        }
        return counts;
    }

    // ---------------------------------------------------------------- comparison of data

    /** Table vs its row count on this server. */
    public Map getCountComparisionMap() {
        return new CompareDataUtil().getCountCompareDetails();
    }

    /**
     * The rows of a table that differ between the central server and a probe. The probes keep
     * their data in their own databases, which this server does not reach: the answer is a
     * "message" saying so (or that the table is not compared).
     */
    public Map getDataComparisionMap(String tableName, String probeName) {
        Map result = new HashMap();
        // A table outside the compared list is answered before anything about the probe.
        if (!new CompareDataUtil().getDataCompareTables().contains(tableName)) {
            result.put("message", NmsUtil.GetString("The table " + tableName + " is not compared"));
            return result;
        }
        OpManagerLogger.printLog(2, "DiagnosticsApiUtil :: The data of probe " + probeName + " cannot be read for " + tableName);
        result.put("message", NmsUtil.GetString("The data of the probe " + probeName + " cannot be read from this server"));
        return result;
    }
}
