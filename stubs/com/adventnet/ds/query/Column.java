/* Stand-in for the persistence framework's Column: a column of a table (or its alias) in a query,
 * optionally with an alias, an aggregate (count, distinct, max, min, sum, avg) or an arithmetic
 * operation. Names stay unquoted in the SQL, so PostgreSQL folds them to lower case. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.sql.Types;

public class Column implements Serializable, Cloneable
{
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private int type = Types.OTHER;
    private String dataType;
    /** An aggregate around {@link #inner}: COUNT, DISTINCT, MAX, MIN, SUM or AVG. */
    private String function;
    private Column inner;
    private Operation operation;

    public Column(String tableAlias, String columnName)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias)
    {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    private Column(String function, Column inner)
    {
        this.function = function;
        this.inner = inner;
        this.tableAlias = inner.tableAlias;
        this.columnName = inner.columnName;
    }

    public static Column getColumn(String tableAlias, String columnName)
    {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias)
    {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public static Column createOperation(Operation.operationType type, Object lhs, Object rhs)
    {
        Column c = new Column(lhs instanceof Column ? ((Column) lhs).getTableAlias() : null,
                lhs instanceof Column ? ((Column) lhs).getColumnName() : null);
        c.operation = new Operation(type, lhs, rhs);
        return c;
    }

    public Column count()
    {
        return new Column("COUNT", this);
    }

    public Column distinct()
    {
        return new Column("DISTINCT", this);
    }

    public Column maximum()
    {
        return new Column("MAX", this);
    }

    public Column minimum()
    {
        return new Column("MIN", this);
    }

    public Column summation()
    {
        return new Column("SUM", this);
    }

    public Column average()
    {
        return new Column("AVG", this);
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getColumnAlias()
    {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias)
    {
        this.columnAlias = columnAlias;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    /** Takes the type of the column from its definition. */
    public void setDefinition(com.adventnet.db.persistence.metadata.ColumnDefinition definition)
    {
        this.dataType = definition.getDataType();
        this.type = definition.getSQLType();
    }

    public String getFunction()
    {
        return function;
    }

    public Column getColumn()
    {
        return inner;
    }

    public Operation getOperation()
    {
        return operation;
    }

    /** True for a plain table column (no aggregate, no operation, not "*"). */
    public boolean isPlain()
    {
        return function == null && operation == null && columnName != null && !"*".equals(columnName);
    }

    public Object clone()
    {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && eq(function, c.function)
                && eq(columnAlias, c.columnAlias) && (inner == null ? c.inner == null : inner.equals(c.inner));
    }

    private static boolean eq(String a, String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public int hashCode()
    {
        return (columnName == null ? 0 : columnName.toLowerCase().hashCode()) * 31
                + (tableAlias == null ? 0 : tableAlias.toLowerCase().hashCode());
    }

    public String toString()
    {
        String s;
        if (operation != null) {
            s = operation.toString();
        }
        else if (function != null) {
            s = "DISTINCT".equals(function) ? "DISTINCT " + inner : function + "(" + inner + ")";
        }
        else {
            s = tableAlias == null ? columnName : tableAlias + "." + columnName;
        }
        return columnAlias == null ? s : s + " AS " + columnAlias;
    }
}
