/*
 * Reads the columns, primary key columns and literal column defaults of a table through JDBC
 * DatabaseMetaData the first time any getter asks for it, then serves them from three caches.
 * Loading is serialized on the class lock. A table that cannot be found or read is logged and not
 * cached, so its getters return null and the next call tries again. Column names are stored in
 * upper case.
 */
package com.adventnet.me.opmanager.server.scheduler.persistence;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The columns, primary key columns and column defaults of the schedule tables, read once per
 * table from the database's own description of it.
 */
public class TablePKMapping {

    /**
     * All three maps are keyed by the table name exactly as the caller passed it.
     */
    private static final Map<String, String[]> columns = new ConcurrentHashMap<String, String[]>();
    private static final Map<String, String[]> pkColumns = new ConcurrentHashMap<String, String[]>();
    private static final Map<String, Map<String, Object>> defaults = new ConcurrentHashMap<String, Map<String, Object>>();

    public static String[] getColumns(String tableName) {
        load(tableName);
        return columns.get(tableName);
    }

    public static String[] getPKColumns(String tableName) {
        load(tableName);
        return pkColumns.get(tableName);
    }

    /**
     * The default of the column (a number or text literal), null when it has none.
     */
    public static Object getDefaultVal(String tableName, String columnName) {
        load(tableName);
        Map<String, Object> d = defaults.get(tableName);
        // Defaults are keyed by upper-case column name, so the column may be given in any case.
        return d == null ? null : d.get(columnName.toUpperCase());
    }

    private static synchronized void load(String tableName) {
        // The presence of a columns entry marks a loaded table. Checking it under the class lock
        // means a table is read from the database at most once.
        if (tableName == null || columns.containsKey(tableName)) {
            return;
        }
        Connection con = null;
        try {
            con = ConnectionPool.getInstance().getConnection();
            DatabaseMetaData md = con.getMetaData();
            List<String> cols = new ArrayList<String>();
            Map<String, Object> defs = new HashMap<String, Object>();
            // Databases store identifiers in different cases, so the name is tried as given, then
            // in lower case, then in upper case. The first spelling that yields columns is used
            // for the primary key lookup too.
            for (String name : new String[]{tableName, tableName.toLowerCase(), tableName.toUpperCase()}) {
                try (ResultSet rs = md.getColumns(null, null, name, null)) {
                    while (rs.next()) {
                        String col = rs.getString("COLUMN_NAME").toUpperCase();
                        cols.add(col);
                        Object def = parseDefault(rs.getString("COLUMN_DEF"));
                        if (def != null) {
                            defs.put(col, def);
                        }
                    }
                }
                if (!cols.isEmpty()) {
                    List<String> pk = new ArrayList<String>();
                    try (ResultSet rs = md.getPrimaryKeys(null, null, name)) {
                        while (rs.next()) {
                            pk.add(rs.getString("COLUMN_NAME").toUpperCase());
                        }
                    }
                    // This can be an empty array when the table has no primary key.
                    pkColumns.put(tableName, pk.toArray(new String[0]));
                    break;
                }
            }
            // No spelling returned any columns, so nothing is cached.
            if (cols.isEmpty()) {
                NmsLogMgr.SCHEDULE.log("TablePKMapping: no table " + tableName, 2);
                return;
            }
            columns.put(tableName, cols.toArray(new String[0]));
            defaults.put(tableName, defs);
        } catch (Exception e) {
            NmsLogMgr.SCHEDULE.log("TablePKMapping: cannot read the columns of " + tableName + ": " + e, 2);
        } finally {
            try {
                if (con != null) {
                    // The pooled connection is closed whether the load succeeded or not; errors on
                    // close are ignored.
                    con.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * '5', 5, 'text'::character varying -> 5, 5, text; a function or sequence default is none.
     */
    private static Object parseDefault(String def) {
        if (def == null) {
            return null;
        }
        String d = def.trim();
        int cast = d.indexOf("::");
        // Strips a trailing type cast such as ::integer. A "::" at position 0 is kept.
        if (cast > 0) {
            d = d.substring(0, cast);
        }
        // A quoted literal loses its quotes. Unquoted text must be a number, otherwise it is a
        // function or sequence default and gives null; for example nextval('s'::regclass) becomes
        // nextval('s' and is rejected.
        if (d.startsWith("'") && d.endsWith("'") && d.length() >= 2) {
            d = d.substring(1, d.length() - 1);
        } else if (!d.matches("-?\\d+(\\.\\d+)?")) {
            return null;
        }
        // An integer such as '5'::integer becomes "5" and then Long 5. A decimal, non-numeric
        // text, or an integer too large for a long is returned as a String.
        if (d.matches("-?\\d+")) {
            try {
                return Long.valueOf(d);
            } catch (NumberFormatException nfe) {
                return d;
            }
        }
        return d;
    }
}
