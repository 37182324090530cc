/* Stand-in for the persistence framework's TableDefinition: a table's columns, primary key and
 * foreign keys, as read from PostgreSQL by MetaDataUtil. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable, Cloneable
{
    private String tableName;
    private List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    private List<String> primaryKeyColumns = new ArrayList<String>();
    /** Foreign keys: {local column, referenced table, referenced column}. */
    private List<String[]> foreignKeys = new ArrayList<String[]>();
    private List<String> referringTables = new ArrayList<String>();

    public TableDefinition()
    {
    }

    public TableDefinition(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public List<ColumnDefinition> getColumnList()
    {
        return columns;
    }

    public List<String> getColumnNames()
    {
        List<String> names = new ArrayList<String>();
        for (ColumnDefinition cd : columns) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName)
    {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    /** The type name of the column (e.g. BOOLEAN), or null for no such column. */
    public String getColumnType(String columnName)
    {
        ColumnDefinition cd = getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getDataType();
    }

    /** The tables whose foreign keys refer to this one. */
    public List<String> getReferringTables()
    {
        return referringTables;
    }

    public void addColumnDefinition(ColumnDefinition cd)
    {
        columns.add(cd);
    }

    public List<String> getPrimaryKeyColumns()
    {
        return primaryKeyColumns;
    }

    public List<String[]> getForeignKeys()
    {
        return foreignKeys;
    }

    public Object clone()
    {
        TableDefinition td = new TableDefinition(tableName);
        for (ColumnDefinition cd : columns) {
            td.columns.add((ColumnDefinition) cd.clone());
        }
        td.primaryKeyColumns.addAll(primaryKeyColumns);
        td.foreignKeys.addAll(foreignKeys);
        td.referringTables.addAll(referringTables);
        return td;
    }

    public String toString()
    {
        return tableName + columns + " PK" + primaryKeyColumns;
    }
}
