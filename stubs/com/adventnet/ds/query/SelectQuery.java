/* Stand-in for the persistence framework's SelectQuery: a select over a base table with joins,
 * select columns, criteria, sorting, grouping and a range. Implemented by SelectQueryImpl. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query
{
    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    void removeSelectColumn(Column column);

    List<Column> getSelectColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List sortColumns);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void setDistinct(boolean distinct);

    boolean isDistinct();
}
