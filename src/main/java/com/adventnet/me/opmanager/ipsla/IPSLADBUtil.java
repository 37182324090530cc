package com.adventnet.me.opmanager.ipsla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Database access of the IP SLA monitors: runs the queries IpslaQueryGenerator builds (a map of
 * "query" and "param", each parameter "value~type"), and reads the monitors (ProbeGroup, Collector,
 * Source, Target, ThresholdValues), their path echo paths and hops, and the IP SLA settings.
 */
public class IPSLADBUtil {

    private static IPSLADBUtil dbUtil = null;

    /**
     * Lazily created; synchronized so that concurrent first calls share a single instance.
     */
    public static synchronized IPSLADBUtil getInstance() {
        if (dbUtil == null) {
            dbUtil = new IPSLADBUtil();
        }
        return dbUtil;
    }

    private IPSLADBUtil() {
    }

    /**
     * A row of a query result: the columns under their labels, looked up without regard to case
     * (the database may give the labels in another case). Null values are left out.
     */
    static class RowProperties extends Properties {

        private static final long serialVersionUID = 1L;

        @Override
        public synchronized Object get(Object key) {
            // An exact match is tried first. Only when it misses are all keys scanned ignoring
            // case, so for a label stored as "maxid", get("MAXID") still finds it.
            Object value = super.get(key);
            if (value == null && key instanceof String) {
                for (Object k : keySet()) {
                    if (k instanceof String && ((String) k).equalsIgnoreCase((String) key)) {
                        return super.get(k);
                    }
                }
            }
            return value;
        }

        @Override
        public String getProperty(String key) {
            Object value = get(key);
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public synchronized boolean containsKey(Object key) {
            // Routed through get() so that containsKey also ignores case, matching the lookup.
            return get(key) != null;
        }
    }

    // -- running queries

    /**
     * Runs the query of the map ("query", and "param": values as "value~type", type String,
     * Integer or Long) and returns its rows, each a Properties of the columns; empty on failure.
     */
    public static List executeQuery(Map queryMap) {
        List<Properties> rows = new ArrayList<Properties>();
        if (queryMap == null || queryMap.get("query") == null) {
            return rows;
        }
        String query = String.valueOf(queryMap.get("query"));
        // The connection, statement and result set are closed by try-with-resources, even when
        // binding or reading fails.
        try (Connection con = NmsUtil.relapi.getConnection(); PreparedStatement ps = con.prepareStatement(stripSemicolon(query))) {
            // A parameter that fails to parse as its type throws here. The exception is caught
            // below and an empty list is returned.
            bindParams(ps, (List) queryMap.get("param"));
            try (ResultSet rs = ps.executeQuery()) {
                rows = readRows(rs);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "IPSLADBUtil.executeQuery :: " + query, e);
        }
        return rows;
    }

    /**
     * Runs the query and returns, for each Y column, the series of its values against the X
     * column: [{"seriesname": name, "data": [[x, y], ...]}]; x is a time in ms when the column is
     * a time.
     */
    public List executeQueryAndGetData(Map queryMap, String[] displayNames, String columnX, String[] columnY) {
        List<Properties> rows = executeQuery(queryMap);
        List<Map<String, Object>> series = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < columnY.length; i++) {
            List<Object[]> data = new ArrayList<Object[]>();
            String colY = columnY[i].trim();
            for (Properties row : rows) {
                Object x = row.get(columnX);
                Object y = row.get(colY);
                // Rows with no X value are skipped; rows with no Y value are kept with a null Y.
                if (x == null) {
                    continue;
                }
                if (x instanceof Timestamp) {
                    x = Long.valueOf(((Timestamp) x).getTime());
                }
                // Numeric Y values are sent as Double whatever their SQL type; other values pass
                // through unchanged.
                data.add(new Object[]{x, y instanceof Number ? Double.valueOf(((Number) y).doubleValue()) : y});
            }
            Map<String, Object> seriesMap = new LinkedHashMap<String, Object>();
            // When there are fewer display names than Y columns, the remaining series are named by
            // their column.
            seriesMap.put("seriesname", i < displayNames.length ? displayNames[i].trim() : colY);
            seriesMap.put("data", data);
            series.add(seriesMap);
        }
        return series;
    }

    private static String stripSemicolon(String query) {
        String q = query.trim();
        // Only a single trailing ';' is removed, after trimming surrounding blanks.
        return q.endsWith(";") ? q.substring(0, q.length() - 1) : q;
    }

    private static void bindParams(PreparedStatement ps, List params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            String param = String.valueOf(params.get(i));
            // The last delimiter splits value from type, so a value that itself holds the
            // delimiter keeps it. A parameter with no delimiter is bound as a String.
            int sep = param.lastIndexOf(IpslaQueryGenerator.DELIMITER);
            String value = sep < 0 ? param : param.substring(0, sep);
            String type = sep < 0 ? IpslaQueryGenerator.STRING : param.substring(sep + 1);
            if (IpslaQueryGenerator.BIGINT.equals(type)) {
                // JDBC parameter indexes start at 1, so list entry i binds to placeholder i + 1.
                ps.setLong(i + 1, Long.parseLong(value.trim()));
            } else if (IpslaQueryGenerator.INTEGER.equals(type)) {
                ps.setInt(i + 1, Integer.parseInt(value.trim()));
            } else {
                ps.setString(i + 1, value);
            }
        }
    }

    private static List<Properties> readRows(ResultSet rs) throws SQLException {
        List<Properties> rows = new ArrayList<Properties>();
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        while (rs.next()) {
            Properties row = new RowProperties();
            for (int c = 1; c <= cols; c++) {
                Object value = rs.getObject(c);
                // Null columns are left out because Properties, a Hashtable, does not accept null
                // values. A missing key therefore reads as SQL NULL.
                if (value != null) {
                    row.put(md.getColumnLabel(c), value);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** Runs a query with the given parameters (bound by their Java type). */
    private static List<Properties> query(String sql, Object... params) {
        try (Connection con = NmsUtil.relapi.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Each value is bound with setObject, so its Java type decides the SQL type:
                // Integer, Long and String are passed as they are.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return readRows(rs);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "IPSLADBUtil.query :: " + sql, e);
            // A failure is logged and gives an empty list, the same as a query with no rows.
            return new ArrayList<Properties>();
        }
    }

    private static int count(String sql, Object... params) {
        List<Properties> rows = query(sql, params);
        if (rows.isEmpty()) {
            return 0;
        }
        // This takes whichever value the first row gives first. It is well defined only for a
        // single-column query such as COUNT(*). An empty or non-numeric result counts as 0.
        Object value = rows.get(0).values().iterator().hasNext() ? rows.get(0).values().iterator().next() : null;
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    // -- monitors

    /** Whether a monitor already uses this IP SLA operation id. */
    public boolean isMonitorPresentWithId(int operationId) {
        return count("SELECT COUNT(*) FROM ProbeGroup WHERE OPERATION_ID=?", Integer.valueOf(operationId)) > 0;
    }

    /** The highest operation id of the monitors (and their path echoes) of the source; -1 when none. */
    public int getMaxOperationId(Long sourceId) {
        // The union covers both the monitors' own operation ids and those of their path echoes,
        // and the source id is bound to both placeholders. MAX over no rows is NULL, which becomes
        // -1.
        List<Properties> rows = query("SELECT MAX(OPERATION_ID) AS MAXID FROM ("
                + "SELECT ProbeGroup.OPERATION_ID FROM ProbeGroup JOIN Collector ON Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID WHERE Collector.SOURCE_ID=? "
                + "UNION ALL SELECT IpPathEcho.OPERATION_ID FROM IpPathEcho JOIN ProbeGroup ON ProbeGroup.PROBE_ID=IpPathEcho.PROBE_ID "
                + "JOIN Collector ON Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID WHERE Collector.SOURCE_ID=?) ops", sourceId, sourceId);
        Object max = rows.isEmpty() ? null : rows.get(0).get("MAXID");
        return max instanceof Number ? ((Number) max).intValue() : -1;
    }

    /** The monitors whose IP SLA managed object is managed, of the customer and probe (-1 for any). */
    public int getActiveMonitorsCount(Long customerID, Long probeID) {
        // A monitor counts as active when its managed object, named "IpSla_" plus its PROBE_ID,
        // has MANAGED='true'.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ProbeGroup JOIN ManagedObject mon ON mon.NAME=CONCAT('IpSla_',ProbeGroup.PROBE_ID)"
                + " JOIN Collector ON Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID JOIN Source ON Source.SOURCE_ID=Collector.SOURCE_ID"
                + " JOIN ManagedObject src ON src.NAME=Source.SOURCENAME WHERE mon.MANAGED='true'");
        List<Object> params = new ArrayList<Object>();
        // Null or -1 means no filter on customer. The same rule applies to the probe below.
        if (customerID != null && customerID.longValue() != -1L) {
            sql.append(" AND src.SITEID=?");
            params.add(customerID);
        }
        if (probeID != null && probeID.longValue() != -1L) {
            sql.append(" AND src.PROBEID=?");
            params.add(probeID);
        }
        return count(sql.toString(), params.toArray());
    }

    public Integer getActiveMonitorsCountByProbe(long probeID) {
        return Integer.valueOf(getActiveMonitorsCount(-1L, probeID));
    }

    /** The active monitors the device is the source of. */
    public int getDeviceActiveIPSLAMonitorCount(String deviceName) {
        return count("SELECT COUNT(*) FROM ProbeGroup JOIN ManagedObject mon ON mon.NAME=CONCAT('IpSla_',ProbeGroup.PROBE_ID)"
                + " JOIN Collector ON Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID JOIN Source ON Source.SOURCE_ID=Collector.SOURCE_ID"
                + " WHERE mon.MANAGED='true' AND Source.SOURCENAME=?", deviceName);
    }

    /** The number of monitors of each collector type (Echo, VoipJitter, Video), of the customer when given. */
    public Map getAllMonitorsCountByType(String customerID) {
        StringBuilder sql = new StringBuilder("SELECT CollectorType.COLLECTORTYPE AS TYPE, COUNT(ProbeGroup.PROBE_ID) AS CNT FROM ProbeGroup"
                + " JOIN Collector ON Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID JOIN CollectorType ON CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID"
                + " JOIN Source ON Source.SOURCE_ID=Collector.SOURCE_ID JOIN ManagedObject src ON src.NAME=Source.SOURCENAME");
        List<Object> params = new ArrayList<Object>();
        // A blank or "-1" customer id counts all customers. A non-numeric id throws
        // NumberFormatException to the caller.
        if (customerID != null && !customerID.trim().isEmpty() && !"-1".equals(customerID.trim())) {
            sql.append(" WHERE src.SITEID=?");
            params.add(Long.valueOf(customerID.trim()));
        }
        // Inner joins and GROUP BY leave out types that have no monitors, so a missing key means
        // 0.
        sql.append(" GROUP BY CollectorType.COLLECTORTYPE");
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Properties row : query(sql.toString(), params.toArray())) {
            Object cnt = row.get("CNT");
            counts.put(row.getProperty("TYPE"), Integer.valueOf(cnt instanceof Number ? ((Number) cnt).intValue() : 0));
        }
        return counts;
    }

    /** Name to display name of the devices that are sources of IP SLA monitors. */
    public Map<String, String> getMoNameVsDisplayName() {
        Map<String, String> names = new HashMap<String, String>();
        for (Properties row : query("SELECT ManagedObject.NAME AS MONAME, ManagedObject.DISPLAYNAME AS DISPNAME FROM ManagedObject"
                + " JOIN Source ON Source.SOURCENAME=ManagedObject.NAME")) {
            String name = row.getProperty("MONAME");
            if (name != null) {
                // Where the display name is null, the name itself is used.
                names.put(name, row.getProperty("DISPNAME") != null ? row.getProperty("DISPNAME") : name);
            }
        }
        return names;
    }

    /**
     * The Cisco routers, switches and firewalls, by category ("Router", "Switch", "Firewall"), each
     * name to display name.
     */
    public Map<String, Map> getAllCiscoRoutersandSwitch() {
        Map<String, Map> devices = new HashMap<String, Map>();
        // All three categories are always present, even when empty.
        devices.put("Router", new LinkedHashMap<String, String>());
        devices.put("Switch", new LinkedHashMap<String, String>());
        devices.put("Firewall", new LinkedHashMap<String, String>());
        for (Properties row : query("SELECT ManagedObject.NAME AS MONAME, ManagedObject.DISPLAYNAME AS DISPNAME, OpManagerObject.CATEGORY AS CATEGORY"
                + " FROM ManagedObject JOIN OpManagerObject ON OpManagerObject.NAME=ManagedObject.NAME"
                + " JOIN VENDORDETAILS ON VENDORDETAILS.VENDORID=OpManagerObject.VENDORID"
                + " WHERE VENDORDETAILS.NAME=? AND OpManagerObject.CATEGORY IN ('Router','Switch','Firewall')", "Cisco")) {
            devices.get(row.getProperty("CATEGORY")).put(row.getProperty("MONAME"), row.getProperty("DISPNAME"));
        }
        return devices;
    }

    public DataObject getSourceDO(String moName) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Source"));
        sq.addSelectColumn(new Column("Source", "*"));
        sq.addSelectColumn(new Column("SourceVsError", "*"));
        // The left join keeps a source that has no SourceVsError row.
        sq.addJoin(new Join("Source", "SourceVsError", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("Source", "SOURCENAME"), moName, QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    public DataObject getTargetDO(String targetName) throws Exception {
        return DataAccess.get("Target", new Criteria(new Column("Target", "TARGETNAME"), targetName, QueryConstants.EQUAL));
    }

    public DataObject getIpPathEchoDO(Long probeId) throws Exception {
        return DataAccess.get("IpPathEcho", new Criteria(new Column("IpPathEcho", "PROBE_ID"), probeId, QueryConstants.EQUAL));
    }

    /** Links the poll that counts the completions of the monitor to it. */
    public DataObject addProbeVsPollId(Long probeId, long pollId) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("ProbeVsPollId");
        row.set("PROBE_ID", probeId);
        row.set("POLLID", Long.valueOf(pollId));
        dobj.addRow(row);
        DataAccess.add(dobj);
        return dobj;
    }

    /** The notification profiles given, with their associations and criteria. */
    public DataObject getProfileDO(Long[] profileIds) throws DataAccessException {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("NotificationProfile"));
        sq.addSelectColumn(new Column("NotificationProfile", "*"));
        sq.addSelectColumn(new Column("ProfileAssociation", "*"));
        sq.addSelectColumn(new Column("ProfileCriteria", "*"));
        // Left joins keep profiles that have no association or criteria.
        sq.addJoin(new Join("NotificationProfile", "ProfileAssociation", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("NotificationProfile", "PROFILEID"), profileIds, QueryConstants.IN));
        return DataAccess.get(sq);
    }

    /** The notification profiles chosen to be attached to new IP SLA monitors. */
    public List<Long> getSelectedProfiles() {
        List<Long> ids = new ArrayList<Long>();
        for (Properties row : query("SELECT PROFILEID FROM IpslaNotificationProfiles")) {
            Object id = row.get("PROFILEID");
            if (id instanceof Number) {
                ids.add(Long.valueOf(((Number) id).longValue()));
            }
        }
        return ids;
    }

    // -- settings

    /**
     * The settings of VoIP (type 1) or video (type 2) monitors: destinationPort and sourcePort
     * (Long), codecId, mosAdvFactor, typeOfService, timeout and pollInterval (Integer); empty when
     * none are stored.
     */
    public Map getVoipSettings(int type) {
        Map<String, Object> settings = new HashMap<String, Object>();
        List<Properties> rows = query("SELECT * FROM IpslaVoipSettings WHERE SETTINGS_TYPE=?", Integer.valueOf(type));
        // Only the first stored row of the type is read. A column that is not numeric maps to
        // null.
        if (!rows.isEmpty()) {
            Properties row = rows.get(0);
            settings.put("destinationPort", toLong(row.get("DESTINATIONPORT")));
            settings.put("sourcePort", toLong(row.get("SOURCEPORT")));
            settings.put("codecId", toInteger(row.get("CODEC_ID")));
            settings.put("mosAdvFactor", toInteger(row.get("MOS_ADV_FACTOR")));
            settings.put("typeOfService", toInteger(row.get("TYPE_OF_SERVICE")));
            settings.put("timeout", toInteger(row.get("TIMEOUT")));
            settings.put("pollInterval", toInteger(row.get("POLLINTERVAL")));
        }
        return settings;
    }

    /**
     * The settings of WAN (echo) monitors: echoPayLoad, typeOfService, timeout and pollInterval
     * (Integer), enablePathEcho ("true"/"false"); empty when none are stored.
     */
    public Map getEchoSettings() {
        Map<String, Object> settings = new HashMap<String, Object>();
        List<Properties> rows = query("SELECT * FROM IpslaEchoSettings");
        if (!rows.isEmpty()) {
            Properties row = rows.get(0);
            settings.put("echoPayLoad", toInteger(row.get("ECHOPAYLOAD")));
            settings.put("typeOfService", toInteger(row.get("TYPE_OF_SERVICE")));
            settings.put("timeout", toInteger(row.get("TIMEOUT")));
            settings.put("pollInterval", toInteger(row.get("POLLINTERVAL")));
            // Parsing ignores case. A missing or non-"true" value gives "false".
            settings.put("enablePathEcho", String.valueOf(Boolean.parseBoolean(row.getProperty("ENABLEPATHECHO"))));
        }
        return settings;
    }

    /** The threshold template: one map per threshold, thresholdID (Integer), warningLimit and errorLimit (Double). */
    public List<Map<String, Object>> getThresholdTemplate() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The list comes back ordered by THRESHOLD_ID.
        for (Properties row : query("SELECT THRESHOLD_ID, WARNING_LIMIT, ERROR_LIMIT FROM IpslaThresholdTemplate ORDER BY THRESHOLD_ID")) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("thresholdID", toInteger(row.get("THRESHOLD_ID")));
            map.put("warningLimit", toDouble(row.get("WARNING_LIMIT")));
            map.put("errorLimit", toDouble(row.get("ERROR_LIMIT")));
            list.add(map);
        }
        return list;
    }

    private static Long toLong(Object o) {
        return o instanceof Number ? Long.valueOf(((Number) o).longValue()) : null;
    }

    private static Integer toInteger(Object o) {
        return o instanceof Number ? Integer.valueOf(((Number) o).intValue()) : null;
    }

    private static Double toDouble(Object o) {
        return o instanceof Number ? Double.valueOf(((Number) o).doubleValue()) : null;
    }

    // -- alarms and latest data shown on maps

    /**
     * The latest alarm of the monitor (entities IPSLA_ECHO_&lt;probe&gt;_n for Echo, IPSLA_VOIP_..
     * for VoipJitter): MODTIME and MMESSAGE; empty when it has none.
     */
    public Properties getAlarmLastModifiedTime(String monitorType, String probeId) {
        Properties props = new Properties();
        String prefix = "VoipJitter".equals(monitorType) ? "IPSLA_VOIP_" : "IPSLA_ECHO_";
        // The escaped underscore must match a literal '_'. Unescaped, '_' matches any character,
        // so probe 1 would also match IPSLA_ECHO_12_…. The newest alarm comes first.
        List<Properties> rows = query("SELECT MODTIME, MMESSAGE FROM Alert WHERE ENTITY LIKE ? ORDER BY MODTIME DESC", prefix + probeId + "\\_%");
        if (!rows.isEmpty()) {
            Properties row = rows.get(0);
            if (row.get("MODTIME") != null) {
                props.setProperty("MODTIME", String.valueOf(row.get("MODTIME")));
            }
            if (row.get("MMESSAGE") != null) {
                props.setProperty("MMESSAGE", String.valueOf(row.get("MMESSAGE")));
            }
        }
        return props;
    }

    /** The link to the hop view of the monitor's path echo at the alarm time: {"url": ...}. */
    public Map getPathEchoMapUrl(String source, long alarmTime, String probeId) {
        Map<String, String> map = new HashMap<String, String>();
        Long triggerId = getTriggerId(probeId);
        // The link is only given when the monitor has a path echo trigger; otherwise the map is
        // empty.
        if (triggerId != null) {
            map.put("url", "/apiclient/ember/index.jsp#/IPSLA/HopView/" + probeId + "?source=" + source + "&time=" + alarmTime);
        }
        return map;
    }

    /** Adds the latest VoIP metrics of the last hour of the monitor to props. */
    public void getLastHourVoipData(String probeId, Properties props, TimeObject timeObj) {
        ArrayList values = new ArrayList();
        ArrayList<Integer> types = new ArrayList<Integer>();
        String qry = IpslaQueryGenerator.getInstance().getLatestVoipMetrics(timeObj, probeId, values, types);
        // Every value the generator collects is bound as a Long. A non-numeric value throws
        // NumberFormatException from toLongs to the caller.
        List<Properties> rows = query(stripSemicolon(qry), toLongs(values));
        if (!rows.isEmpty()) {
            Properties row = rows.get(0);
            for (String key : new String[]{"avgVal", "avgJitterSD", "avgJitterDS", "packetlossSD", "packetlossDS", "avgValDS", "displayDate"}) {
                // Only keys with a value in the latest row are set; keys already in props stay as
                // they were.
                if (row.get(key) != null) {
                    props.setProperty(key, String.valueOf(row.get(key)));
                }
            }
        }
    }

    /** Adds the latest RTT and attempt counts of the last hour of the monitor to props. */
    public void getLatestRTTData(String probeId, Properties props, TimeObject timeObj) {
        ArrayList values = new ArrayList();
        ArrayList<Integer> types = new ArrayList<Integer>();
        String qry = IpslaQueryGenerator.getInstance().getLatestRTTMetrics(timeObj, probeId, values, types);
        List<Properties> rows = query(stripSemicolon(qry), toLongs(values));
        if (!rows.isEmpty()) {
            Properties row = rows.get(0);
            for (String key : new String[]{"MAXLATENCY", "AVERAGE", "MINLATENCY", "TOTALATTEMPTS", "TOTALCOMPLETIONS", "TOTALERRORS", "TOTALOVERTHRESHOLD", "COLLECTIONTIME"}) {
                if (row.get(key) != null) {
                    props.setProperty(key, String.valueOf(row.get(key)));
                }
            }
        }
    }

    private static Object[] toLongs(List values) {
        Object[] params = new Object[values.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = Long.valueOf(String.valueOf(values.get(i)).trim());
        }
        return params;
    }

    // -- path echo

    /** The trigger (path echo probe) of the monitor, the latest one; null when it has none. */
    public static Long getTriggerId(String probeId) {
        if (probeId == null) {
            return null;
        }
        List<Properties> rows;
        try {
            // A probe id that is not a number gives null, the same as no trigger. The newest
            // TRIGGERTIME comes first.
            rows = query("SELECT TRIGGER_ID FROM TriggerOperDetails WHERE PROBE_ID=? ORDER BY TRIGGERTIME DESC", Long.valueOf(probeId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        Object id = rows.isEmpty() ? null : rows.get(0).get("TRIGGER_ID");
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
    }

    public static Timestamp getTimestamp(String time) {
        return Timestamp.valueOf(time.trim());
    }

    /** The path indexes of the trigger that have data in the hour up to the time. */
    public String[] getPathsForProbe(long time, String triggerId) {
        // The window is the hour ending at time. For example, time T covers T - 3,600,000 ms up to
        // T.
        Map queryMap = IpslaQueryGenerator.getInstance().getPathsForProbeQry(new Timestamp(time - 60 * 60 * 1000L), new Timestamp(time), triggerId);
        List<Properties> rows = executeQuery(queryMap);
        String[] paths = new String[rows.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = rows.get(i).getProperty("PATHINDEX");
        }
        return paths;
    }

    /** The paths (PATH_ID) of the trigger. */
    public Long[] getPathsForProbe(String triggerId) {
        List<Long> ids = new ArrayList<Long>();
        try {
            // Paths come back in PATHINDEX order. A non-numeric trigger id is logged and gives an
            // empty array.
            for (Properties row : query("SELECT PATH_ID FROM Path WHERE PROBE_ID=? ORDER BY PATHINDEX", Long.valueOf(triggerId.trim()))) {
                ids.add(Long.valueOf(((Number) row.get("PATH_ID")).longValue()));
            }
        } catch (NumberFormatException e) {
            OpManagerLogger.printLog(1, "IPSLADBUtil.getPathsForProbe :: invalid trigger id " + triggerId);
        }
        return ids.toArray(new Long[0]);
    }

    /** The latest collection of the monitor on the path index at or before the time. */
    public Properties getProbeDetailsForPath(Timestamp time, String probeId, String pathIndex) {
        List<Properties> rows = executeQuery(IpslaQueryGenerator.getInstance().getProbeDetailsForPathQry(time, probeId, pathIndex));
        return rows.isEmpty() ? new Properties() : rows.get(0);
    }

    /** Of the paths, the one with the latest collection in the RTT table; -1 when none has data. */
    public Long getMaxPath(Long[] pathArr, String rttTable) {
        if (pathArr == null || pathArr.length == 0) {
            return Long.valueOf(-1L);
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < pathArr.length; i++) {
            // One placeholder per path; three paths give "?,?,?".
            in.append(i > 0 ? "," : "").append("?");
        }
        List<Properties> rows = query("SELECT PathHop.PATH_ID AS PATH_ID, MAX(" + rttTable + ".COLLECTIONTIME) AS LATEST FROM PathHop JOIN " + rttTable
                + " ON " + rttTable + ".PROBE_ID=PathHop.PATHECHO_ID WHERE PathHop.PATH_ID IN (" + in + ") GROUP BY PathHop.PATH_ID ORDER BY LATEST DESC", (Object[]) pathArr);
        Object id = rows.isEmpty() ? null : rows.get(0).get("PATH_ID");
        // When no path has collections, the first path is returned. -1 is only returned when no
        // paths are given.
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : pathArr[0];
    }

    /**
     * The hops of each path at the time: path id to (hop address to its LEVEL, IPADDRESS, AVERAGE,
     * TOTALATTEMPTS, TOTALCOMPLETIONS, TOTALERRORS and TOTALOVERTHRESHOLD), in hop order.
     */
    public LinkedHashMap getAllHopsInPaths(Long[] pathArr, String rttTable, String totalStatsTable, Timestamp currTime) {
        LinkedHashMap<Long, LinkedHashMap<String, HashMap<String, Object>>> paths = new LinkedHashMap<Long, LinkedHashMap<String, HashMap<String, Object>>>();
        for (Long pathId : pathArr) {
            // A null currTime is passed to the generator as null.
            String qry = IpslaQueryGenerator.getInstance().getAllHopsInPaths(rttTable, totalStatsTable, pathId, currTime == null ? null : currTime.toString());
            LinkedHashMap<String, HashMap<String, Object>> hops = new LinkedHashMap<String, HashMap<String, Object>>();
            for (Properties row : query(stripSemicolon(qry))) {
                HashMap<String, Object> hop = new HashMap<String, Object>();
                String ip = row.getProperty("ipAddress");
                hop.put("IPADDRESS", ip);
                hop.put("LEVEL", toInteger(row.get("LEVEL")));
                hop.put("AVERAGE", row.get("AVERAGE"));
                hop.put("TOTALATTEMPTS", toLong(row.get("TOTALATTEMPTS")));
                hop.put("TOTALCOMPLETIONS", toLong(row.get("TOTALCOMPLETIONS")));
                hop.put("TOTALERRORS", toLong(row.get("TOTALERRORS")));
                hop.put("TOTALOVERTHRESHOLD", toLong(row.get("TOTALOVERTHRESHOLD")));
                // Hops are keyed by address. A repeated address replaces the earlier hop's values
                // but keeps its first position in the order.
                hops.put(ip, hop);
            }
            paths.put(pathId, hops);
        }
        return paths;
    }

    /** The distinct hop addresses of the paths. */
    public ArrayList getAllDistinctHops(Long[] pathArr) {
        ArrayList<String> hops = new ArrayList<String>();
        if (pathArr == null || pathArr.length == 0) {
            return hops;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < pathArr.length; i++) {
            in.append(i > 0 ? "," : "").append("?");
        }
        for (Properties row : query("SELECT DISTINCT HopAddress.IPADDRESS AS IPADDRESS FROM PathHop JOIN HopAddress ON HopAddress.HOP_ID=PathHop.HOP_ID"
                + " WHERE PathHop.PATH_ID IN (" + in + ")", (Object[]) pathArr)) {
            hops.add(row.getProperty("IPADDRESS"));
        }
        return hops;
    }

    /**
     * The hops of the path at the time with their severity as "Name_code": Critical_1 when no probe
     * completed, Trouble_2 when some were over the RTT threshold, else Clear_5.
     */
    public LinkedHashMap getTopHops(String pathId, String rttTable, Timestamp currTime) {
        LinkedHashMap<String, HashMap<String, String>> top = new LinkedHashMap<String, HashMap<String, String>>();
        // The total stats table is chosen from currTime even when pathId turns out not to be a
        // number.
        String totalStatsTable = com.adventnet.me.opmanager.server.util.DynamicTableHandler.getInstance().getTotalStatsTable(currTime, null);
        Long path;
        try {
            path = Long.valueOf(pathId.trim());
        } catch (NumberFormatException e) {
            // A non-numeric path id gives an empty map.
            return top;
        }
        String qry = IpslaQueryGenerator.getInstance().getAllHopsInPaths(rttTable, totalStatsTable, path, currTime == null ? null : currTime.toString());
        for (Properties row : query(stripSemicolon(qry))) {
            long attempts = toLong(row.get("TOTALATTEMPTS")) == null ? 0 : toLong(row.get("TOTALATTEMPTS")).longValue();
            long completions = toLong(row.get("TOTALCOMPLETIONS")) == null ? 0 : toLong(row.get("TOTALCOMPLETIONS")).longValue();
            long over = toLong(row.get("TOTALOVERTHRESHOLD")) == null ? 0 : toLong(row.get("TOTALOVERTHRESHOLD")).longValue();
            HashMap<String, String> hop = new HashMap<String, String>();
            // For example, 10 attempts with 0 completions gives Critical_1, and 10 attempts with 8
            // completions of which 2 are over the threshold gives Trouble_2. No attempts and none
            // over gives Clear_5.
            hop.put("Severity", (attempts > 0 && completions == 0) ? "Critical_1" : over > 0 ? "Trouble_2" : "Clear_5");
            top.put(row.getProperty("ipAddress"), hop);
        }
        return top;
    }

    /**
     * The hops to draw, in order: those of the selected path (its hop maps, by level), then the
     * other hops of the paths, marked ICONTYPE DISABLED.
     */
    public ArrayList getHopPositions(ArrayList hopList, LinkedHashMap eachMap) {
        ArrayList<HashMap> positions = new ArrayList<HashMap>();
        List<HashMap> onPath = new ArrayList<HashMap>();
        for (Iterator it = eachMap.values().iterator(); it.hasNext();) {
            HashMap hop = (HashMap) it.next();
            // eachMap maps hop address to hop, as built by getAllHopsInPaths. Only hops whose
            // address is in hopList are drawn on the path.
            if (hopList.contains(hop.get("IPADDRESS"))) {
                onPath.add(hop);
            }
        }
        onPath.sort((a, b) -> {
            Integer la = (Integer) a.get("LEVEL");
            Integer lb = (Integer) b.get("LEVEL");
            // A hop without a LEVEL sorts as level 0, ahead of level 1.
            return (la == null ? 0 : la.intValue()) - (lb == null ? 0 : lb.intValue());
        });
        positions.addAll(onPath);
        for (Object hop : hopList) {
            // Addresses in hopList that are not on this path are appended after it, marked
            // DISABLED.
            if (!eachMap.containsKey(hop)) {
                HashMap<String, Object> other = new HashMap<String, Object>();
                other.put("IPADDRESS", hop);
                other.put("ICONTYPE", "DISABLED");
                positions.add(other);
            }
        }
        return positions;
    }
}
