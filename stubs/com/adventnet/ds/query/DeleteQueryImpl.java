/* Stand-in for the persistence framework's DeleteQueryImpl; DataAccess.delete(DeleteQuery) runs it. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery
{
    private final String tableName;
    private Criteria criteria;
    private List<Join> joins = new ArrayList<Join>();

    public DeleteQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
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
    }

    public List<Join> getJoins()
    {
        return joins;
    }

    public Object clone()
    {
        DeleteQueryImpl q = new DeleteQueryImpl(tableName);
        q.criteria = criteria;
        q.joins = new ArrayList<Join>(joins);
        return q;
    }

    public String toString()
    {
        return SQLBuilder.describe(this);
    }
}
