/* Stand-in for the persistence framework's GroupByClause: the GROUP BY columns and an optional
 * HAVING criteria. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable, Cloneable
{
    private final List<Column> groupByColumns;
    private final Criteria havingCriteria;

    public GroupByClause(List groupByColumns)
    {
        this(groupByColumns, null);
    }

    public GroupByClause(List groupByColumns, Criteria havingCriteria)
    {
        this.groupByColumns = new ArrayList<Column>(groupByColumns);
        this.havingCriteria = havingCriteria;
    }

    public List<Column> getGroupByColumns()
    {
        return groupByColumns;
    }

    public Criteria getCriteriaForHavingClause()
    {
        return havingCriteria;
    }
}
