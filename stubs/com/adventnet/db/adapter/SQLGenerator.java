/* Stand-in for the persistence framework's SQL generator of a database adapter: query objects as SQL
 * of this database (PostgreSQL, through SQLBuilder). */
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;

public class SQLGenerator
{
    public String getSQLForSelect(SelectQuery query) throws QueryConstructionException
    {
        return SQLBuilder.select(query, true).getSQL();
    }

    /**
     * The SQL that reads an encrypted column. This stand-in stores such columns as given (no
     * database-side encryption), so the value expression reads it as it is.
     */
    public String getDBSpecificDecryptionString(Column column, String value)
    {
        return value;
    }
}
