package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The system information and performance pages: the server's machine, Java and database, the
 * load it carries, the self monitoring history, the database's activity (PostgreSQL; the query
 * store and the other MSSQL views answer as not available), heap dumps and list sorting helpers.
 */
public class SystemInfoUtil {

    private static SystemInfoUtil instance = null;

    /**
     * Sizes are divided by this with integer division, so fractions are dropped: 1992294 bytes
     * (1.9 MB) show as 1.
     */
    private static final long MB = 1024L * 1024L;

    /** The named queries of the diagnostics pages. */
    private static final Map<String, String> QUERIES = new HashMap<String, String>();

    static {
        QUERIES.put("PolledData", "select PROTOCOL as \"Protocol\", count(ID) as \"Count\", sum(case when ACTIVE='true' then 1 else 0 end) as \"Active\" from PolledData group by PROTOCOL order by 2 desc");
        QUERIES.put("Top10DevicesByMonitorCount", "select ManagedObject.DISPLAYNAME as \"Device\", count(PolledData.ID) as \"MonitorCount\" from PolledData inner join ManagedObject on ManagedObject.NAME=PolledData.AGENT group by ManagedObject.DISPLAYNAME order by 2 desc limit 10");
        QUERIES.put("DatabaseStatistics", "select relname as \"TableName\", n_live_tup as \"RowCount\", pg_size_pretty(pg_total_relation_size(relid)) as \"Size\" from pg_stat_user_tables order by pg_total_relation_size(relid) desc limit 25");
        QUERIES.put("RealTimeWidgetStatistics", "select count(*) as \"RealTimeWidgets\" from RealTimeWidgetDetails");
    }

    public static synchronized SystemInfoUtil getInstance() {
        if (instance == null) {
            instance = new SystemInfoUtil();
        }
        return instance;
    }

    // ---------------------------------------------------------------- queries

    /** The query of a diagnostics page by its name, null for an unknown name. */
    public String getQuery(String name) {
        return QUERIES.get(name);
    }

    /** Each real time widget with its dashboard, monitor and poll settings. */
    public String getRealTimeGraphAssociationQuery() {
        return "select Dashboard.DASHBOARDNAME as \"Dashboard\", ManagedObject.DISPLAYNAME as \"Device\", PolledData.NAME as \"Monitor\", RealTimeWidgetDetails.POLLINTERVAL as \"PollInterval\", RealTimeWidgetDetails.TIMEWINDOW as \"TimeWindow\" from RealTimeWidgetDetails inner join WidgetAssociation on WidgetAssociation.ASSOCIATIONID=RealTimeWidgetDetails.ASSOCIATIONID inner join Dashboard on Dashboard.DASHBOARDID=WidgetAssociation.DASHBOARDID left join WidgetMonitorDetails on WidgetMonitorDetails.ASSOCIATIONID=RealTimeWidgetDetails.ASSOCIATIONID left join PolledData on PolledData.ID=WidgetMonitorDetails.MONITORID left join ManagedObject on ManagedObject.NAME=PolledData.AGENT";
    }

    /** The first column of the first row of a query as text, "" when there is none. */
    public String getDataAsString(String query) {
        List<Object[]> rows = OpManagerDBUtil.selectRows(query);
        // The result is "" both when there is no row and when the value is null. The caller cannot
        // tell the two apart.
        return rows.isEmpty() || rows.get(0)[0] == null ? "" : String.valueOf(rows.get(0)[0]);
    }

    /** The rows of a result set, each as column label vs value (text). */
    public List<Map<String, String>> getDataAsArrayOfMaps(ResultSet rs) throws Exception {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            // JDBC columns start at 1. The label is the alias ("Device"), with its case kept. When
            // two columns share a label, the later one replaces the earlier, and the column order
            // is kept.
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i), rs.getString(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Runs a query with its parameters bound in order from 1. Every value is text. On any failure
     * the error is logged and the result is an empty list, because rows are added only after the
     * whole result set has been read.
     */
    private List<Map<String, Object>> maps(String sql, Object... params) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        java.sql.PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            rs = ps.executeQuery();
            for (Map<String, String> row : getDataAsArrayOfMaps(rs)) {
                list.add(new LinkedHashMap<String, Object>(row));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "SystemInfoUtil :: Exception while executing " + sql, e);
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
        return list;
    }

    /** The tables among the names that exist in the database. */
    public List<String> checkAndGetExistingTables(List<String> tables) {
        List<String> existing = new ArrayList<String>();
        for (String table : tables) {
            // to_regclass returns null for a missing relation instead of raising an error. The
            // name is lowercased because PostgreSQL folds unquoted names to lower case.
            if (OpManagerDBUtil.selectValue("select to_regclass(?)", table.toLowerCase()) != null) {
                existing.add(table);
            }
        }
        return existing;
    }

    // ---------------------------------------------------------------- time

    /** A time as text ("yyyy-MM-dd HH:mm:ss[.f]") in milliseconds; -1 when it is no time. */
    public long convertDateToMillis(String date) {
        try {
            // Timestamp.valueOf needs the seconds. A time given to the minute falls through to the
            // second pattern. A null date fails both and gives -1.
            return Timestamp.valueOf(date.trim()).getTime();
        } catch (Exception e) {
            try {
                // parse reads from the start and ignores anything after the minutes.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date.trim()).getTime();
            } catch (Exception ex) {
                OpManagerLogger.printLog(3, "SystemInfoUtil :: " + date + " is no time");
                return -1;
            }
        }
    }

    /**
     * The period of a request: its "time" (onehour, sixhours, today, yesterday, last7days, ...,
     * custom with "startTime" and "endTime" in milliseconds) as startTime and endTime (Long).
     */
    public Map getTimePeriod(HttpServletRequest request) {
        Map period = new HashMap();
        String time = request.getParameter("time");
        try {
            // The custom bounds count only when both are given and "time" is absent or "custom".
            // Otherwise they are ignored.
            if (request.getParameter("startTime") != null && request.getParameter("endTime") != null && (time == null || "custom".equalsIgnoreCase(time))) {
                period.put("startTime", Long.valueOf(request.getParameter("startTime").trim()));
                period.put("endTime", Long.valueOf(request.getParameter("endTime").trim()));
                return period;
            }
            // With no "time" the period is one hour. The aliases are renamed to the names passed
            // to getTimeForGraph.
            String p = time == null ? "onehour" : time.trim();
            if ("onehour".equalsIgnoreCase(p)) {
                p = "1hour";
            } else if ("sixhours".equalsIgnoreCase(p)) {
                p = "6hours";
            } else if ("oneday".equalsIgnoreCase(p) || "last24hours".equalsIgnoreCase(p)) {
                p = "24hours";
            }
            Properties props = APIUtil.getInstance().getTimeForGraph(p);
            period.put("startTime", Long.valueOf(props.getProperty("startTime")));
            period.put("endTime", Long.valueOf(props.getProperty("endTime")));
        } catch (NumberFormatException e) {
            OpManagerLogger.printLog(3, "SystemInfoUtil :: Invalid period in the request");
        }
        return period;
    }

    // ---------------------------------------------------------------- machine, Java and database

    private static com.sun.management.OperatingSystemMXBean osBean() {
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // Null on a Java runtime whose bean lacks the com.sun extension. The callers then leave
        // out the memory rows.
        return os instanceof com.sun.management.OperatingSystemMXBean ? (com.sun.management.OperatingSystemMXBean) os : null;
    }

    private Map<String, Object> entry(String name, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("name", name);
        // Every value becomes text, and null becomes "".
        m.put("value", value == null ? "" : String.valueOf(value));
        return m;
    }

    /** The server: host, operating system, Java, start time and database. */
    public List getOverview() {
        List list = new ArrayList();
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        try {
            // Host name resolution can fail on a badly configured machine. The row is then blank
            // instead of the whole overview failing.
            list.add(entry("HostName", InetAddress.getLocalHost().getCanonicalHostName()));
        } catch (Exception e) {
            list.add(entry("HostName", ""));
        }
        list.add(entry("OperatingSystem", System.getProperty("os.name") + " " + System.getProperty("os.version")));
        list.add(entry("Architecture", System.getProperty("os.arch")));
        list.add(entry("JavaVersion", System.getProperty("java.runtime.version")));
        list.add(entry("StartTime", new Date(rt.getStartTime())));
        // Whole minutes: 125000 ms gives 2.
        list.add(entry("UpTimeInMinutes", rt.getUptime() / 60000));
        list.add(entry("InstallationDirectory", new File(PureUtils.rootDir).getAbsolutePath()));
        list.add(entry("Database", getDBInfo("SQLVersion")));
        list.add(entry("DatabaseSize", getPgsqlDatabaseSize()));
        return list;
    }

    /** The machine: processors, memory and the disk of the installation. */
    public List getHardwareInfo() {
        List list = new ArrayList();
        com.sun.management.OperatingSystemMXBean os = osBean();
        list.add(entry("LogicalProcessors", Runtime.getRuntime().availableProcessors()));
        if (os != null) {
            list.add(entry("TotalMemoryInMB", os.getTotalMemorySize() / MB));
            list.add(entry("FreeMemoryInMB", os.getFreeMemorySize() / MB));
            list.add(entry("TotalSwapInMB", os.getTotalSwapSpaceSize() / MB));
        }
        File root = new File(PureUtils.rootDir).getAbsoluteFile();
        list.add(entry("DiskTotalInMB", root.getTotalSpace() / MB));
        // This is the space usable by this JVM, which can be less than the free space.
        list.add(entry("DiskFreeInMB", root.getUsableSpace() / MB));
        list.add(entry("JavaMaxHeapInMB", Runtime.getRuntime().maxMemory() / MB));
        return list;
    }

    /** What the server monitors: devices, interfaces, monitors, alarms and users. */
    public List getLoadDetails() {
        List list = new ArrayList();
        String[][] counts = {
            {"Devices", "select count(*) from OpManagerObject"},
            {"ManagedDevices", "select count(*) from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME where ManagedObject.MANAGED='true'"},
            {"Interfaces", "select count(*) from SnmpInterface"},
            {"Monitors", "select count(*) from PolledData"},
            {"ActiveMonitors", "select count(*) from PolledData where ACTIVE='true'"},
            {"ActiveAlarms", "select count(*) from Alert where SEVERITY<>5"},
            {"Users", "select count(*) from AaaLogin"}};
        for (String[] c : counts) {
            list.add(entry(c[0], getDataAsString(c[1])));
        }
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        list.add(entry("Threads", threads.getThreadCount()));
        return list;
    }

    /** Whether each part of the system information is available. */
    public Map getSystemInfoStatus() {
        Map status = new LinkedHashMap();
        // Always true, because the database here is PostgreSQL.
        status.put("isPgsqlDB", true);
        status.put("isOSBeanAvailable", osBean() != null);
        status.put("isQueryStoreAvailable", isQSOptionAvailable());
        // Scans the folders on every call.
        status.put("heapDumps", getHprofFileList().size());
        return status;
    }

    /**
     * A value about the database: SQLVersion is the server's version; the other values
     * (OSType, VirtualMachineType, SQLServerEdition, NumberOfCores, LogicalProcessors, RAM,
     * VirtualMemory) describe an MSSQL server and are "" here.
     */
    public Object getDBInfo(String name) {
        if ("SQLVersion".equals(name)) {
            return getDataAsString("select version()");
        }
        return "";
    }

    public String getPgsqlDatabaseSize() {
        return getDataAsString("select pg_size_pretty(pg_database_size(current_database()))");
    }

    /** The queries running now. */
    public List getActiveRunningQueries() {
        return maps("select pid as \"ProcessID\", usename as \"User\", state as \"State\", query_start as \"StartTime\", now()-query_start as \"Duration\", query as \"Query\" from pg_stat_activity where datname=current_database() and state<>'idle' and pid<>pg_backend_pid() order by query_start");
    }

    /** The most executed queries (pg_stat_statements); a message when that view is not installed. */
    public List getMostExecutedQueries(String top) {
        // A missing count, or one that is not a number, stays at 10.
        int limit = 10;
        try {
            if (top != null) {
                limit = Integer.parseInt(top.trim());
            }
        } catch (NumberFormatException e) {
            // keeps 10
        }
        // Without the view, the result is a single row with a "message" key instead of the query
        // columns.
        if (OpManagerDBUtil.selectValue("select to_regclass('pg_stat_statements')") == null) {
            List list = new ArrayList();
            Map m = new HashMap();
            m.put("message", "pg_stat_statements is not installed in the database");
            list.add(m);
            return list;
        }
        return maps("select calls as \"ExecutionCount\", total_exec_time as \"TotalTime\", query as \"Query\" from pg_stat_statements order by calls desc limit ?", limit);
    }

    /** The dashboards with the count of their widgets. */
    public List getWidgetsPerDashboard() {
        return maps("select Dashboard.DASHBOARDNAME as \"Dashboard\", count(WidgetAssociation.ASSOCIATIONID) as \"WidgetCount\" from Dashboard left join WidgetAssociation on WidgetAssociation.DASHBOARDID=Dashboard.DASHBOARDID group by Dashboard.DASHBOARDNAME order by 2 desc");
    }

    /** The heap dumps (.hprof) in the installation folder and its bin folder: name, size, CreatedTime. */
    public List getHprofFileList() {
        List list = new ArrayList();
        // A folder that does not exist gives null from listFiles and is skipped.
        for (String dir : new String[]{PureUtils.rootDir, PureUtils.rootDir + File.separator + "bin"}) {
            File[] files = new File(dir).listFiles((d, n) -> n.endsWith(".hprof"));
            if (files == null) {
                continue;
            }
            for (File f : files) {
                Map m = new LinkedHashMap();
                m.put("FileName", f.getName());
                m.put("SizeInMB", f.length() / MB);
                // The last modification time in milliseconds stands for the creation time. It is 0
                // when the file cannot be read.
                m.put("CreatedTime", f.lastModified());
                list.add(m);
            }
        }
        return list;
    }

    /** The data collection of the period per protocol: expected, successful, failed and missed polls. */
    public List getDataCollectionStats(HttpServletRequest request) {
        Map period = getTimePeriod(request);
        // No valid period gives an empty list.
        if (period.isEmpty()) {
            return new ArrayList();
        }
        return maps("select PROTOCOL as \"protocol\", sum(EXPECTEDPOLLS) as \"expectedPolls\", sum(SUCCESSCOUNT) as \"successCount\", sum(FAILURECOUNT) as \"failureCount\", sum(NOTPOLLEDCOUNT) as \"notPolledCount\" from DataCollectionRate where COLLECTIONTIME>=? and COLLECTIONTIME<=? group by PROTOCOL order by PROTOCOL",
                new Timestamp((Long) period.get("startTime")), new Timestamp((Long) period.get("endTime")));
    }

    private List<Object[]> timeSeries(String sql) {
        List<Object[]> data = new ArrayList<Object[]>();
        for (Object[] row : OpManagerDBUtil.selectRows(sql)) {
            // Only the first column is converted from Timestamp to milliseconds. The other columns
            // are copied as they are.
            Object time = row[0] instanceof Timestamp ? ((Timestamp) row[0]).getTime() : row[0];
            Object[] point = new Object[row.length];
            point[0] = time;
            System.arraycopy(row, 1, point, 1, row.length - 1);
            data.add(point);
        }
        return data;
    }

    /** The incoming and processed rates of the flow analysis log collection of the query's period. */
    public List getFWAFlowRateDataAsArray(String query) {
        // The query decides the columns. Only the first one is treated as time.
        return timeSeries(query);
    }

    /** The flow count of the network flow collection of the query's period. */
    public List getNFAFlowRateDataAsArray(String query) {
        return timeSeries(query);
    }

    /**
     * The self monitoring history of the named monitors (comma separated, SystemCpuUtilization,
     * JavaMemoryUtilization, ...) for the request's period: "chartData" with a series per
     * monitor. Null when there is no value.
     */
    public Map getSystemPerformanceStats(String monitors, HttpServletRequest request) {
        Map period = getTimePeriod(request);
        if (period.isEmpty()) {
            return null;
        }
        long start = (Long) period.get("startTime");
        long end = (Long) period.get("endTime");
        // The period can span stats tables that were never created. Only the ones that exist are
        // queried.
        List<String> tables = checkAndGetExistingTables(StatsDataDBUtil.getInstance().getStatsDataTables("STATSDATA", start, end));
        List series = new ArrayList();
        // Names are trimmed. A name with no self monitoring poll, or with no values, adds no
        // series.
        for (String monitor : monitors.split(",")) {
            Object pollID = OpManagerDBUtil.selectValue("select ID from PolledData where NAME=? and POLICYNAME='SelfMonitoring'", monitor.trim());
            if (pollID == null) {
                continue;
            }
            List data = new ArrayList();
            for (String table : tables) {
                // Rows are ordered by time within each table only. Across tables, the order of the
                // table list decides.
                for (Object[] row : OpManagerDBUtil.selectRows("select TTIME, VAL from " + table + " where POLLID=? and TTIME>=? and TTIME<=? order by TTIME", pollID, start, end)) {
                    data.add(new Object[]{row[0], row[1]});
                }
            }
            if (!data.isEmpty()) {
                Map s = new HashMap();
                s.put("seriesname", monitor.trim());
                s.put("data", data);
                series.add(s);
            }
        }
        // Null when no monitor has data, the same as when there is no period.
        if (series.isEmpty()) {
            return null;
        }
        Map result = new HashMap();
        result.put("chartData", series);
        return result;
    }

    /**
     * The processes that use most CPU (monitorType containing "cpu") or memory, name vs usage in
     * percent, read from the operating system's process list; empty when it cannot be read.
     */
    public LinkedHashMap<String, String> getProcessVsUsage(String monitorType, int count) {
        LinkedHashMap<String, String> processes = new LinkedHashMap<String, String>();
        boolean cpu = monitorType != null && monitorType.toLowerCase().contains("cpu");
        // There is no ps on Windows, so the map stays empty there.
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            return processes;
        }
        String column = cpu ? "%cpu" : "%mem";
        try {
            // stderr is merged so that its output cannot fill an unread pipe and block ps. --sort
            // with "-" orders the output largest first.
            Process p = new ProcessBuilder("ps", "-eo", "comm," + column, "--sort=-" + column).redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                // The first line is the header and is skipped.
                String line = in.readLine();
                // Stops after count rows. The reader is closed before waitFor, so ps ends even
                // when lines are left unread.
                while ((line = in.readLine()) != null && processes.size() < count) {
                    line = line.trim();
                    // The line is split at the last space because command names can contain
                    // spaces. "java 12.5" gives java vs 12.5.
                    int sep = line.lastIndexOf(' ');
                    if (sep > 0) {
                        // A name seen again keeps its first position but takes the later, smaller
                        // value. So count limits distinct names, not rows.
                        processes.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
                    }
                }
            }
            p.waitFor();
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "SystemInfoUtil :: Unable to read the process list", e);
        }
        return processes;
    }

    /** The lines of a text table: the columns, then a row per entry of the history. */
    public List<String> getDataAsTableToWrite(ArrayList<HashMap> history, Set columns) {
        List<String> lines = new ArrayList<String>();
        if (history == null || history.isEmpty()) {
            return lines;
        }
        StringBuilder header = new StringBuilder();
        for (Object c : columns) {
            // Each column is padded to 22 characters. Longer values are not cut and push the later
            // columns right.
            header.append(String.format("%-22s", c));
        }
        lines.add(header.toString());
        for (HashMap row : history) {
            StringBuilder line = new StringBuilder();
            for (Object c : columns) {
                Object v = row.get(c);
                line.append(String.format("%-22s", v == null ? "-" : v));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    // ---------------------------------------------------------------- MSSQL only

    /** The query store is a feature of MSSQL; the database here is PostgreSQL. */
    public boolean isQSOptionAvailable() {
        // These query store methods always report it as off or unavailable.
        return false;
    }

    public boolean isQSEnabledInProduct() {
        return false;
    }

    public boolean isQSEnabledInSqlServer() {
        return false;
    }

    public boolean enableQueryStore() {
        OpManagerLogger.printLog(2, "SystemInfoUtil :: The query store is not available with PostgreSQL");
        return false;
    }

    public boolean disableQueryStore() {
        OpManagerLogger.printLog(2, "SystemInfoUtil :: The query store is not available with PostgreSQL");
        return false;
    }

    public String queryStoreEnabledTime() {
        return "";
    }

    /** MSSQL database details; none with PostgreSQL. */
    public List getMssqlDatabaseDetails() {
        return new ArrayList();
    }

    /** The CPU use of an MSSQL server; empty with PostgreSQL. */
    public Map getMssqlCpuUtilization() {
        return new HashMap();
    }

    /** The memory use of an MSSQL server; empty with PostgreSQL. */
    public Map getMssqlMemoryUtilization() {
        return new HashMap();
    }

    // ---------------------------------------------------------------- support analysis

    public String createZipOfSupportAnalysis(boolean forDownload) {
        return SupportAnalysisUtil.getInstance().createZipOfSupportAnalysis(forDownload);
    }

    // ---------------------------------------------------------------- sorting

    private static Comparator<Map> byKey(String key, boolean numeric, boolean ignoreCase) {
        return (a, b) -> {
            Object x = a.get(key);
            Object y = b.get(key);
            if (x == null || y == null) {
                // In ascending order nulls come first, and two nulls are equal.
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            if (numeric) {
                try {
                    // Numbers as text compare by value: "9" comes before "10", where as text "10"
                    // would come first. If either value does not parse, the comparison falls
                    // through to the Number or text comparison below.
                    return Double.compare(Double.parseDouble(String.valueOf(x)), Double.parseDouble(String.valueOf(y)));
                } catch (NumberFormatException e) {
                    // compared as text
                }
            }
            if (x instanceof Number && y instanceof Number) {
                return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            }
            return ignoreCase ? String.valueOf(x).compareToIgnoreCase(String.valueOf(y)) : String.valueOf(x).compareTo(String.valueOf(y));
        };
    }

    /** Sorts the maps by a key, ascending; numeric compares the values as numbers. */
    public void sortListOfMaps(List list, String key, boolean numeric, boolean ignoreCase) {
        Collections.sort(list, byKey(key, numeric, ignoreCase));
    }

    /** Sorts the maps by a key, descending. */
    public void sortListOfMaps_reverse(List list, String key, boolean numeric) {
        sortListOfMaps_reverse(list, key, numeric, false);
    }

    public void sortListOfMaps_reverse(List list, String key, boolean numeric, boolean ignoreCase) {
        // Reversing the order also puts the nulls last.
        Collections.sort(list, byKey(key, numeric, ignoreCase).reversed());
    }

    /** The entries of the map, largest value first, added to the list. */
    public List<Entry> sortMap_reverse(LinkedHashMap<Long, Integer> map, List<Entry> sorted) {
        // Entries already in the list are sorted together with the map's entries.
        sorted.addAll(map.entrySet());
        // Largest value first. The sort is stable, so equal values keep the map's order.
        Collections.sort(sorted, (a, b) -> Integer.compare((Integer) b.getValue(), (Integer) a.getValue()));
        return sorted;
    }
}
