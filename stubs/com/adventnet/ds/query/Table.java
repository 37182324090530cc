/* Stand-in for the persistence framework's Table: a table name with an optional alias, as used in
 * queries and joins. Names stay unquoted in the SQL, so PostgreSQL folds them to lower case. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable, Cloneable
{
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName)
    {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias)
    {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName)
    {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias)
    {
        return new Table(tableName, tableAlias);
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public Object clone()
    {
        return new Table(tableName, tableAlias);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Table)) {
            return false;
        }
        Table t = (Table) o;
        return tableName.equalsIgnoreCase(t.tableName) && tableAlias.equalsIgnoreCase(t.tableAlias);
    }

    public int hashCode()
    {
        return tableAlias.toLowerCase().hashCode();
    }

    public String toString()
    {
        return tableName.equalsIgnoreCase(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
