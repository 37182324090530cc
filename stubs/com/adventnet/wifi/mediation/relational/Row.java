/* Stand-in for the device-configuration library's table row: column values by name. */
package com.adventnet.wifi.mediation.relational;

import java.util.LinkedHashMap;

public class Row {
    private final String tableName;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String column, Object value) {
        values.put(column, value);
    }

    public Object get(String column) {
        return values.get(column);
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
