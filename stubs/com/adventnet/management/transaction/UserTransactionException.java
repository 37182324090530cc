/* Stand-in for the host framework's UserTransactionException: a failed transaction of the host's
 * storage API. */
package com.adventnet.management.transaction;

public class UserTransactionException extends Exception
{
    public UserTransactionException()
    {
        super();
    }

    public UserTransactionException(String message)
    {
        super(message);
    }

    public UserTransactionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
