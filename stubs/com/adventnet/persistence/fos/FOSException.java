/* Stand-in for the persistence framework's FOSException: a failover operation that failed, with its
 * FOSErrorCode. */
package com.adventnet.persistence.fos;

public class FOSException extends Exception
{
    private final int errorCode;

    public FOSException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public FOSException(String message)
    {
        this(FOSErrorCode.ERROR_MISC, message);
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
