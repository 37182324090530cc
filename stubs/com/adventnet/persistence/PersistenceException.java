/* Stand-in for the persistence framework's PersistenceException: a failure while the persistence
 * layer is set up or its tables are defined. */
package com.adventnet.persistence;

public class PersistenceException extends Exception
{
    public PersistenceException(String message)
    {
        super(message);
    }

    public PersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PersistenceException(Throwable cause)
    {
        super(cause);
    }
}
