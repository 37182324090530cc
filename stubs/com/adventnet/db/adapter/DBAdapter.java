/* Stand-in for the persistence framework's database adapter: the one for PostgreSQL. */
package com.adventnet.db.adapter;

public class DBAdapter
{
    private final SQLGenerator sqlGenerator = new SQLGenerator();

    public SQLGenerator getSQLGenerator()
    {
        return sqlGenerator;
    }

    public String getDBType()
    {
        return "postgres";
    }
}
