/* Stand-in for the persistence framework's DeleteQuery: a DELETE from one table with a criteria and
 * optional joins. */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends Query
{
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}
