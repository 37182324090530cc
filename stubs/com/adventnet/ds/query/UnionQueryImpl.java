/* Stand-in for the persistence framework's UnionQueryImpl: selects joined by UNION (UNION ALL when
 * duplicate rows are retained). */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements Query
{
    private final List<Query> queries = new ArrayList<Query>();
    private final List<Boolean> retainDuplicates = new ArrayList<Boolean>();

    public UnionQueryImpl(Query first, Query second, boolean retainDuplicateRows)
    {
        queries.add(first);
        union(second, retainDuplicateRows);
    }

    public void union(Query query, boolean retainDuplicateRows)
    {
        queries.add(query);
        retainDuplicates.add(retainDuplicateRows);
    }

    public List<Query> getQueries()
    {
        return queries;
    }

    /** Whether the union before query i (i >= 1) keeps duplicates. */
    public boolean isRetainDuplicateRows(int i)
    {
        return retainDuplicates.get(i - 1);
    }

    public Object clone()
    {
        UnionQueryImpl u = new UnionQueryImpl(queries.get(0), queries.get(1), retainDuplicates.get(0));
        for (int i = 2; i < queries.size(); i++) {
            u.union(queries.get(i), retainDuplicates.get(i - 1));
        }
        return u;
    }

    public String toString()
    {
        return SQLBuilder.describe(this);
    }
}
