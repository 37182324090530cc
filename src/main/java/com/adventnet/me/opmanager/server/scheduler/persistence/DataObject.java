package com.adventnet.me.opmanager.server.scheduler.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of one or more tables of the schedules, table by table in the order they were added.
 */
public class DataObject {

    /**
     * LinkedHashMap keeps the tables in the order of their first row, and getTableNames and
     * toString follow that order.
     */
    private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();

    public synchronized void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), k -> new ArrayList<Row>()).add(row);
    }

    /**
     * The rows of the table; null when it has none.
     */
    public synchronized List getRows(String tableName) {
        // The live list is returned rather than a copy, so changing it changes this object.
        return tables.get(tableName);
    }

    public synchronized Row getFirstRow(String tableName) {
        List<Row> rows = tables.get(tableName);
        // A table whose list exists but is empty also gives null.
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Puts the row in place of the row of its table with the same primary key (or the same row);
     * a row that is not there yet is added.
     */
    public synchronized void updateRow(Row row) {
        List<Row> rows = tables.get(row.getTableName());
        if (rows == null) {
            addRow(row);
            return;
        }
        // A row matches by identity, or by equal values in every PK column, where two nulls count
        // as equal. With no PK columns only identity matches, so an equal copy is appended.
        String[] pk = row.getPKColumns();
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r == row || (pk != null && pk.length > 0 && samePK(r, row, pk))) {
                rows.set(i, row);
                return;
            }
        }
        rows.add(row);
    }

    private static boolean samePK(Row a, Row b, String[] pk) {
        for (String col : pk) {
            Object va = a.get(col);
            Object vb = b.get(col);
            if (va == null ? vb != null : !va.equals(vb)) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean containsTable(String tableName) {
        List<Row> rows = tables.get(tableName);
        // An empty list counts as no table.
        return rows != null && !rows.isEmpty();
    }

    public synchronized List getTableNames() {
        return new ArrayList<String>(tables.keySet());
    }

    public synchronized boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public synchronized String toString() {
        return tables.toString();
    }
}
