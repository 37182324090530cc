/* Stand-in for the persistence framework's SortColumn: a column and its direction in ORDER BY. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable, Cloneable
{
    private final Column column;
    private final boolean ascending;
    private boolean caseSensitive = true;

    public SortColumn(Column column, boolean ascending)
    {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive)
    {
        this(column, ascending);
        this.caseSensitive = caseSensitive;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending)
    {
        this(new Column(tableAlias, columnName), ascending);
    }

    public Column getColumn()
    {
        return column;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public String toString()
    {
        return column + (ascending ? " ASC" : " DESC");
    }
}
