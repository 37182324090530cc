/* Stand-in for the device-configuration library's row set: rows by table name. */
package com.adventnet.wifi.mediation.relational;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DataObject {
    private final LinkedHashMap<String, List<Row>> rows = new LinkedHashMap<String, List<Row>>();

    public void addRow(Row row) {
        rows.computeIfAbsent(row.getTableName(), t -> new ArrayList<Row>()).add(row);
    }

    /** The row at index of the table; -1 is the last one. Null when there is none. */
    public Row getRow(String tableName, int index) {
        List<Row> list = rows.get(tableName);
        if (list == null || list.isEmpty()) {
            return null;
        }
        int i = index < 0 ? list.size() - 1 : index;
        return i < list.size() ? list.get(i) : null;
    }
}
