/* Stand-in for the storage add-on's query helper: orders by the column and adds the limit and offset placeholders (PostgreSQL: limit, then offset). */
package com.me.opstor.utils;

public class QueryUtil {
    public static String addLimit(String query, int offset, int limit, boolean ascending, String orderColumn) {
        return query + " ORDER BY " + orderColumn + (ascending ? " ASC" : " DESC") + " LIMIT ? OFFSET ?";
    }
}
