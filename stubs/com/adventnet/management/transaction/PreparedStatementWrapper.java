/* Stand-in for the host framework's PreparedStatementWrapper: a prepared statement handed out by the
 * host's relational API together with the means to reach it. */
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;

public class PreparedStatementWrapper
{
    private final PreparedStatement preparedStatement;

    public PreparedStatementWrapper(PreparedStatement preparedStatement)
    {
        this.preparedStatement = preparedStatement;
    }

    public PreparedStatement getPreparedStatement()
    {
        return preparedStatement;
    }
}
