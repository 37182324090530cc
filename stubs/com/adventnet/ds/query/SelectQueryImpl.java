/* Stand-in for the persistence framework's SelectQueryImpl: holds the parts of a select; SQLBuilder
 * turns it into SQL with its values as parameters. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
    private Table baseTable;
    private List<Table> tables = new ArrayList<Table>();
    private List<Column> selectColumns = new ArrayList<Column>();
    private Criteria criteria;
    private List<Join> joins = new ArrayList<Join>();
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Range range;
    private GroupByClause groupByClause;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable)
    {
        this.baseTable = baseTable;
        tables.add(baseTable);
    }

    public Table getBaseTable()
    {
        return baseTable;
    }

    public void addSelectColumn(Column column)
    {
        selectColumns.add(column);
    }

    public void addSelectColumns(List columns)
    {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    public void removeSelectColumn(Column column)
    {
        selectColumns.remove(column);
    }

    public List<Column> getSelectColumns()
    {
        return selectColumns;
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public void addJoin(Join join)
    {
        joins.add(join);
        tables.add(join.getReferencedTable());
    }

    public List<Join> getJoins()
    {
        return joins;
    }

    public List<Table> getTableList()
    {
        return tables;
    }

    public void addSortColumn(SortColumn sortColumn)
    {
        sortColumns.add(sortColumn);
    }

    public void addSortColumns(List sortColumns)
    {
        for (Object s : sortColumns) {
            this.sortColumns.add((SortColumn) s);
        }
    }

    public List<SortColumn> getSortColumns()
    {
        return sortColumns;
    }

    public void setRange(Range range)
    {
        this.range = range;
    }

    public Range getRange()
    {
        return range;
    }

    public void setGroupByClause(GroupByClause groupByClause)
    {
        this.groupByClause = groupByClause;
    }

    public GroupByClause getGroupByClause()
    {
        return groupByClause;
    }

    public void addGroupByColumn(Column column)
    {
        List<Column> columns = groupByClause == null ? new ArrayList<Column>() : new ArrayList<Column>(groupByClause.getGroupByColumns());
        columns.add(column);
        groupByClause = new GroupByClause(columns, groupByClause == null ? null : groupByClause.getCriteriaForHavingClause());
    }

    public void setDistinct(boolean distinct)
    {
        this.distinct = distinct;
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    public Object clone()
    {
        SelectQueryImpl q = new SelectQueryImpl(baseTable);
        q.tables = new ArrayList<Table>(tables);
        q.selectColumns = new ArrayList<Column>(selectColumns);
        q.criteria = criteria;
        q.joins = new ArrayList<Join>(joins);
        q.sortColumns = new ArrayList<SortColumn>(sortColumns);
        q.range = range;
        q.groupByClause = groupByClause;
        q.distinct = distinct;
        return q;
    }

    public String toString()
    {
        return SQLBuilder.describe(this);
    }
}
