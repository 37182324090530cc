/* Stand-in for the persistence framework's UpdateQuery: an UPDATE of one table with new column values
 * (plain values, another column, or an operation), a criteria and optional joins. */
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery extends Query
{
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    /** The new values by column (Column of this table). */
    Map<Column, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}
