/*
 * Sorts a graph into a display category by checking, in a fixed order, whether its ID is in the
 * Exchange, MSSQL or Active Directory graph tables, and then whether its protocol is SCRIPT. Each
 * check runs its own prepared statement and closes it quietly afterwards. SQL errors propagate to
 * the caller.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Top N values of one chosen graph.
 */
public class SpecificTopNValues {

    /**
     * The display category of a graph, as WidgetUtil gives it for a monitor: 1 Exchange, 2 MSSQL,
     * 3 Active Directory, 5 Script, 4 otherwise.
     */
    public static String getDisplayCategoryID(String graphID) throws SQLException {
        // A graph ID that is not a number throws NumberFormatException before any query runs. The
        // order of checks decides ties: an ID in both XCHGMONITORS and ADGRAPHS yields "1".
        long id = Long.parseLong(graphID);
        if (hasGraph("XCHGMONITORS", id)) {
            return "1";
        }
        if (hasGraph("MSSQLGRAPHS", id)) {
            return "2";
        }
        if (hasGraph("ADGRAPHS", id)) {
            return "3";
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().prepareStatement("select gd.GRAPHID from GRAPHDETAILS gd join PROTOCOLDETAILS pd on gd.PROTOCOLID=pd.PROTOCOLID where gd.GRAPHID=? and pd.PROTOCOLNAME=?");
            ps.setLong(1, id);
            ps.setString(2, "SCRIPT");
            rs = ps.executeQuery();
            // A graph with a SCRIPT protocol gives "5"; anything else, including an ID with no
            // GRAPHDETAILS row, gives "4".
            return rs.next() ? "5" : "4";
        } finally {
            close(rs, ps);
        }
    }

    private static boolean hasGraph(String table, long graphID) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The table name is concatenated into the SQL and only the ID is bound, so the name
            // must be one of the fixed names passed in by getDisplayCategoryID.
            ps = ConnectionPool.getInstance().prepareStatement("select GRAPHID from " + table + " where GRAPHID=?");
            ps.setLong(1, graphID);
            rs = ps.executeQuery();
            return rs.next();
        } finally {
            close(rs, ps);
        }
    }

    /**
     * Close errors are ignored, so they never replace the query's result or exception.
     */
    private static void close(ResultSet rs, PreparedStatement ps) {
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
