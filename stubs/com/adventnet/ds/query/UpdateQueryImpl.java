/* Stand-in for the persistence framework's UpdateQueryImpl; DataAccess.update(UpdateQuery) runs it. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
    private final String tableName;
    private Map<Column, Object> updateColumns = new LinkedHashMap<Column, Object>();
    private Criteria criteria;
    private List<Join> joins = new ArrayList<Join>();

    public UpdateQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setUpdateColumn(String columnName, Object value)
    {
        updateColumns.put(new Column(tableName, columnName), value);
    }

    public Map<Column, Object> getUpdateColumns()
    {
        return updateColumns;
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
        UpdateQueryImpl q = new UpdateQueryImpl(tableName);
        q.updateColumns = new LinkedHashMap<Column, Object>(updateColumns);
        q.criteria = criteria;
        q.joins = new ArrayList<Join>(joins);
        return q;
    }

    public String toString()
    {
        return SQLBuilder.describe(this);
    }
}
