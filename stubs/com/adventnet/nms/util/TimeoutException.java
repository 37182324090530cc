/* Stand-in for the host framework's TimeoutException: an operation of the host ran out of time. */
package com.adventnet.nms.util;

public class TimeoutException extends Exception
{
    public TimeoutException()
    {
        super();
    }

    public TimeoutException(String message)
    {
        super(message);
    }
}
