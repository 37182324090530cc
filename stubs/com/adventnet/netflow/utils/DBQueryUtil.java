/* Stand-in for the flow-analyser add-on's query helper: runs the statement with its parameters through the connection pool and gives the first column of the first row. */
package com.adventnet.netflow.utils;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueryUtil {
    private static final DBQueryUtil INSTANCE = new DBQueryUtil();

    public static DBQueryUtil getInstance() {
        return INSTANCE;
    }

    /** Null when the query gives no row or cannot be run (it is logged then). */
    public String executeQueryForSingleValue(String query, LinkedList params) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query)) {
            for (int i = 0; params != null && i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            Logger.getLogger(DBQueryUtil.class.getName()).log(Level.WARNING, "Query not run: " + query, e);
            return null;
        }
    }
}
