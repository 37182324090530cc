package com.calvodex.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs read-only SQL given by the caller and hands the result back in simple forms: rows of
 * strings, a single value, or a map of the first two columns. A failed query is logged and gives
 * an empty result (0, null).
 */
public class DBQueryUtil {

    private static DBQueryUtil dbQueryUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DBQueryUtil getInstance() {
        if (dbQueryUtil == null) {
            dbQueryUtil = new DBQueryUtil();
        }
        return dbQueryUtil;
    }

    private static void close(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "DBQueryUtil: Exception while closing the statement", ex);
        }
    }

    public static ArrayList getDataAsArrays(String query, boolean withColumnNames, boolean nullAsEmpty) {
        return getDataAsArrays(query, withColumnNames, nullAsEmpty, false);
    }

    /**
     * Every row as a String[]; with withColumnNames the column labels come first. nullAsEmpty
     * gives "" for SQL NULL, trimValues trims every value.
     */
    public static ArrayList getDataAsArrays(String query, boolean withColumnNames, boolean nullAsEmpty, boolean trimValues) {
        ArrayList rows = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The query runs exactly as given, with no parameters bound.
            ps = NmsUtil.relapi.getPreparedStatement(query);
            rs = ps.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            if (withColumnNames) {
                String[] header = new String[count];
                for (int i = 0; i < count; i++) {
                    // JDBC columns are numbered from 1.
                    header[i] = meta.getColumnLabel(i + 1);
                }
                rows.add(header);
            }
            while (rs.next()) {
                String[] row = new String[count];
                for (int i = 0; i < count; i++) {
                    String value = rs.getString(i + 1);
                    // A NULL turned into "" is not trimmed; without nullAsEmpty it stays null.
                    if (value == null && nullAsEmpty) {
                        value = "";
                    }
                    if (value != null && trimValues) {
                        value = value.trim();
                    }
                    row[i] = value;
                }
                rows.add(row);
            }
        } catch (Exception ex) {
            // On failure, the header and the rows read so far are returned.
            OpManagerLogger.printErr(1, "DBQueryUtil: Exception while executing " + query, ex);
        } finally {
            close(rs, ps);
        }
        return rows;
    }

    /** The first column of the first row; null when there is none. */
    public static String getDataAsString(String query) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "DBQueryUtil: Exception while executing " + query, ex);
            return null;
        } finally {
            close(rs, ps);
        }
    }

    /** The first column of the first row as a number; 0 when there is none. */
    public static int getDataAsInt(String query) {
        // This is a narrowing cast, so values outside the int range wrap: 2147483648 gives
        // -2147483648.
        return (int) getDataAsLong(query);
    }

    public static long getDataAsLong(String query) {
        String value = getDataAsString(query);
        if (value == null) {
            return 0L;
        }
        try {
            // BigDecimal accepts "12.0" and "1E3". The fraction is dropped, so "12.7" gives 12.
            return new java.math.BigDecimal(value.trim()).longValue();
        } catch (NumberFormatException ex) {
            OpManagerLogger.printErr(1, "DBQueryUtil: " + query + " gave a value that is not a number : " + value, ex);
            return 0L;
        }
    }

    /** The first column of every row against its second column. */
    public static Map getDataAsMap(String query) {
        Map map = new LinkedHashMap();
        for (Object row : getDataAsArrays(query, false, false)) {
            String[] values = (String[]) row;
            // Rows with fewer than two columns are skipped. A repeated key keeps its first
            // position but takes the last value.
            if (values.length >= 2) {
                map.put(values[0], values[1]);
            }
        }
        return map;
    }

    /**
     * The first column of the first row, with the values bound to the query's parameters in
     * order; null when there is no row.
     */
    public String executeQueryForSingleValue(String query, List values) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            // Null values bind nothing. The parameters are numbered from 1 in list order.
            for (int i = 0; values != null && i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "DBQueryUtil: Exception while executing " + query, ex);
            return null;
        } finally {
            close(rs, ps);
        }
    }
}
