/* Stand-in for the host framework's AccessDeniedException: the host refused an operation to the caller. */
package com.adventnet.nms.util;

public class AccessDeniedException extends Exception
{
    public AccessDeniedException()
    {
        super();
    }

    public AccessDeniedException(String message)
    {
        super(message);
    }
}
