package com.calvodex.opmanager.server.advancedreports.ondemandreports;

/**
 * One inventory filter of an on-demand report: a column of a table, its type (TEXT or numeric),
 * the operator and the value to compare with.
 */
public class OnDemandReportFilterObject {

    private final String columnName;
    private final Object columnValue;
    private final String tableName;
    private final String columnType;
    private final String operator;

    /**
     * The arguments are stored as given, with no checks, and cannot change afterwards. columnValue
     * is an Object, so its Java type is whatever the caller passed.
     */
    public OnDemandReportFilterObject(String columnName, Object columnValue, String tableName, String columnType, String operator) {
        this.columnName = columnName;
        this.columnValue = columnValue;
        this.tableName = tableName;
        this.columnType = columnType;
        this.operator = operator;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getColumnValue() {
        return columnValue;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnType() {
        return columnType;
    }

    public String getOperator() {
        return operator;
    }
}
