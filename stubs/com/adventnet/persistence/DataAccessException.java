/* Stand-in for the persistence framework's DataAccessException: a failed read or write through
 * DataAccess; wraps the SQLException (its SQL state and error code are kept). */
package com.adventnet.persistence;

import java.sql.SQLException;

public class DataAccessException extends Exception
{
    private int errorCode = -1;

    public DataAccessException()
    {
        super();
    }

    public DataAccessException(String message)
    {
        super(message);
    }

    public DataAccessException(Throwable cause)
    {
        super(cause);
        init(cause);
    }

    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
        init(cause);
    }

    private void init(Throwable cause)
    {
        if (cause instanceof SQLException) {
            errorCode = ((SQLException) cause).getErrorCode();
        }
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorString()
    {
        return getMessage();
    }
}
