/* Stand-in for the host framework's BulkDataSaver: rows handed to it for a kind of table are
   inserted into the table named for that kind (set by updateTableName, else the kind itself). */
package com.adventnet.nms.poll;

import com.adventnet.nms.topodb.TableStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class BulkDataSaver
{
    private static final BulkDataSaver INSTANCE = new BulkDataSaver();

    private final Map<String, String> tables = new ConcurrentHashMap<String, String>();

    public static BulkDataSaver getInstance()
    {
        return INSTANCE;
    }

    public void updateTableName(String kind, String table)
    {
        if (kind != null && table != null) {
            tables.put(kind, table);
        }
    }

    /** Inserts the row's values, in column order, into the kind's table. */
    public void add(String kind, Object[] row)
    {
        String table = tables.containsKey(kind) ? tables.get(kind) : kind;
        if (row == null || !PollMgr.safe(table) || !TableStore.exists(table)) {
            return;
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        try {
            TableStore.execute("INSERT INTO " + table + " VALUES (" + marks + ")", row);
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Saving a row of " + table, e);
        }
    }
}
