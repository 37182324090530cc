/* Stand-in helper for the host framework's stores (topology, polling, alerts, events, maps):
   rows of the program's tables read and written with parameterised SQL over the connection of
   the persistence stand-in (RelationalAPI). Property keys of the framework's objects are matched
   to the tables' columns without regard to case. */
package com.adventnet.nms.topodb;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TableStore
{
    public static final Logger LOG = Logger.getLogger("nms.store");

    /** table (lower case) -> column (lower case) -> JDBC type; an empty map for a missing table */
    private static final Map<String, Map<String, Integer>> COLUMNS = new ConcurrentHashMap<String, Map<String, Integer>>();

    private TableStore()
    {
    }

    public static Connection connection() throws SQLException
    {
        return RelationalAPI.getInstance().getConnection();
    }

    /** Columns of a table as found in the database, lower case, in table order. */
    public static Map<String, Integer> columns(String table)
    {
        String key = table.toLowerCase();
        Map<String, Integer> cols = COLUMNS.get(key);
        if (cols != null) {
            return cols;
        }
        cols = new LinkedHashMap<String, Integer>();
        try (Connection con = connection()) {
            DatabaseMetaData md = con.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, key, null)) {
                while (rs.next()) {
                    cols.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE"));
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "columns of " + table, e);
            return cols;
        }
        COLUMNS.put(key, cols);
        return cols;
    }

    /** Forgets what is known of the table's columns (after it is made or changed). */
    public static void forget(String table)
    {
        COLUMNS.remove(table.toLowerCase());
    }

    public static boolean exists(String table)
    {
        return !columns(table).isEmpty();
    }

    /** The values of props whose keys name columns of the table, converted to the column types. */
    public static Map<String, Object> toColumns(String table, Properties props)
    {
        Map<String, Integer> cols = columns(table);
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Enumeration<?> en = props.propertyNames(); en.hasMoreElements();) {
            Object k = en.nextElement();
            if (!(k instanceof String)) {
                continue;
            }
            String col = ((String) k).toLowerCase();
            Integer type = cols.get(col);
            if (type == null) {
                continue;
            }
            values.put(col, convert(props.get(k), type.intValue()));
        }
        return values;
    }

    /** Names of the keys of props that some column of the table takes, lower case. */
    public static boolean hasColumn(String table, String key)
    {
        return key != null && columns(table).containsKey(key.toLowerCase());
    }

    static Object convert(Object value, int type)
    {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value).trim();
        try {
            switch (type) {
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    if (s.length() == 0 || "null".equalsIgnoreCase(s)) {
                        return null;
                    }
                    if (value instanceof Number) {
                        return Long.valueOf(((Number) value).longValue());
                    }
                    return Long.valueOf((long) Double.parseDouble(s));
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                case Types.NUMERIC:
                case Types.DECIMAL:
                    if (s.length() == 0 || "null".equalsIgnoreCase(s)) {
                        return null;
                    }
                    return Double.valueOf(s);
                case Types.BOOLEAN:
                case Types.BIT:
                    return Boolean.valueOf(s);
                default:
                    return String.valueOf(value);
            }
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    private static void bind(PreparedStatement ps, int index, Object value) throws SQLException
    {
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else {
            ps.setObject(index, value);
        }
    }

    public static void insert(String table, Map<String, Object> values) throws SQLException
    {
        if (values.isEmpty()) {
            return;
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String c : values.keySet()) {
            cols.append(cols.length() == 0 ? "" : ",").append(c);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        String sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")";
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            int i = 1;
            for (Object v : values.values()) {
                bind(ps, i++, v);
            }
            ps.executeUpdate();
        }
    }

    /** Updates the row whose keyCol is key; returns the number of rows changed. */
    public static int update(String table, Map<String, Object> values, String keyCol, Object key) throws SQLException
    {
        Map<String, Object> set = new LinkedHashMap<String, Object>(values);
        set.remove(keyCol.toLowerCase());
        if (set.isEmpty()) {
            return count(table, keyCol, key) > 0 ? 1 : 0;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        boolean first = true;
        for (String c : set.keySet()) {
            sql.append(first ? "" : ",").append(c).append("=?");
            first = false;
        }
        sql.append(" WHERE ").append(keyCol).append("=?");
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql.toString())) {
            int i = 1;
            for (Object v : set.values()) {
                bind(ps, i++, v);
            }
            bind(ps, i, key);
            return ps.executeUpdate();
        }
    }

    /** Updates the row, or adds it when there is none. */
    public static void save(String table, Map<String, Object> values, String keyCol, Object key) throws SQLException
    {
        if (update(table, values, keyCol, key) == 0) {
            Map<String, Object> row = new LinkedHashMap<String, Object>(values);
            row.put(keyCol.toLowerCase(), key);
            insert(table, row);
        }
    }

    public static int delete(String table, String keyCol, Object key) throws SQLException
    {
        try (Connection con = connection();
             PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE " + keyCol + "=?")) {
            bind(ps, 1, key);
            return ps.executeUpdate();
        }
    }

    public static int count(String table, String keyCol, Object key) throws SQLException
    {
        try (Connection con = connection();
             PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE " + keyCol + "=?")) {
            bind(ps, 1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** The rows of the SQL as properties (keys are the lower-case column names). */
    public static List<Properties> query(String sql, Object... params) throws SQLException
    {
        List<Properties> rows = new ArrayList<Properties>();
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                bind(ps, i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Properties p = new CaseInsensitiveProperties();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        Object v = rs.getObject(c);
                        if (v != null) {
                            p.put(md.getColumnLabel(c).toLowerCase(), String.valueOf(v));
                        }
                    }
                    rows.add(p);
                }
            }
        }
        return rows;
    }

    /** The first column of each row of the SQL, as strings. */
    public static List<String> queryColumn(String sql, Object... params) throws SQLException
    {
        List<String> values = new ArrayList<String>();
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                bind(ps, i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }

    public static int execute(String sql, Object... params) throws SQLException
    {
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                bind(ps, i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    public static Properties selectOne(String table, String keyCol, Object key) throws SQLException
    {
        List<Properties> rows = query("SELECT * FROM " + table + " WHERE " + keyCol + "=?", key);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The next value of the serial column's sequence. */
    public static long nextId(String table, String col) throws SQLException
    {
        List<String> v = queryColumn("SELECT nextval(pg_get_serial_sequence(?, ?))", table.toLowerCase(), col.toLowerCase());
        return v.isEmpty() || v.get(0) == null ? 0L : Long.parseLong(v.get(0));
    }

    /**
     * A WHERE clause (without the word) matching every criterion on the columns of the table
     * aliased as alias (a value after "!" matching any other value, a "*" in a value any text);
     * criteria whose keys are not columns are left in rest.
     */
    public static String where(String table, String alias, Properties criteria, List<Object> params, Properties rest)
    {
        StringBuilder sb = new StringBuilder();
        for (Enumeration<?> en = criteria.propertyNames(); en.hasMoreElements();) {
            String k = String.valueOf(en.nextElement());
            Object v = criteria.get(k);
            if (hasColumn(table, k)) {
                sb.append(sb.length() == 0 ? "" : " AND ");
                if (v == null) {
                    sb.append(alias).append('.').append(k.toLowerCase()).append(" IS NULL");
                } else {
                    boolean not = String.valueOf(v).startsWith("!");
                    String value = String.valueOf(v).substring(not ? 1 : 0);
                    boolean like = value.indexOf('*') >= 0;
                    sb.append("CAST(").append(alias).append('.').append(k.toLowerCase()).append(" AS VARCHAR)")
                        .append(like ? (not ? " NOT LIKE ?" : " LIKE ?") : (not ? "<>?" : "=?"));
                    params.add(like ? value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%') : value);
                }
            } else if (rest != null && v != null) {
                rest.put(k, v);
            }
        }
        return sb.toString();
    }

    /** Properties whose look-ups ignore the case of the key, as read back from columns. */
    public static class CaseInsensitiveProperties extends Properties
    {
        /**
         * Looks up the exact key first, then the first stored key that equals it without regard to
         * case; java.util.Properties itself matches keys exactly. Where two stored keys differ
         * only in case, which one is found depends on hash order.
         */
        private Object realKey(Object key)
        {
            if (key instanceof String && !super.containsKey(key)) {
                for (Object k : super.keySet()) {
                    if (k instanceof String && ((String) k).equalsIgnoreCase((String) key)) {
                        return k;
                    }
                }
            }
            return key;
        }

        @Override
        public synchronized Object get(Object key)
        {
            return super.get(realKey(key));
        }

        @Override
        public String getProperty(String key)
        {
            Object v = get(key);
            return v instanceof String ? (String) v : null;
        }

        @Override
        public String getProperty(String key, String def)
        {
            String v = getProperty(key);
            return v == null ? def : v;
        }

        @Override
        public synchronized boolean containsKey(Object key)
        {
            return super.containsKey(realKey(key));
        }

        @Override
        public synchronized Object remove(Object key)
        {
            return super.remove(realKey(key));
        }

        @Override
        public synchronized Object put(Object key, Object value)
        {
            // A key that matches a stored key in another case replaces that entry's value and
            // keeps the stored spelling, where java.util.Properties would add a second entry.
            return super.put(realKey(key), value);
        }
    }
}
