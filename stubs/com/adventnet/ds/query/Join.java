/* Stand-in for the persistence framework's Join: a base table joined to a referenced table, either on
 * pairs of columns (base column = referenced column) or on a criteria; INNER_JOIN or LEFT_JOIN. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable, Cloneable
{
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
    {
        this(new Table(baseTable), new Table(referencedTable), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, String baseTableAlias, String referencedTableAlias, int joinType)
    {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = null;
        this.referencedTableColumns = null;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType)
    {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Join(String baseTable, String referencedTable, String baseTableAlias, String referencedTableAlias, Criteria criteria, int joinType)
    {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), criteria, joinType);
    }

    public Table getBaseTable()
    {
        return baseTable;
    }

    public Table getReferencedTable()
    {
        return referencedTable;
    }

    public String getBaseTableAlias()
    {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableAlias()
    {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns()
    {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns()
    {
        return referencedTableColumns;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public int getJoinType()
    {
        return joinType;
    }

    public String toString()
    {
        return SQLBuilder.describe(this);
    }
}
