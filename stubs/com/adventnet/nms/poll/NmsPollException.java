/* Stand-in for the host framework's NmsPollException: a failure of the polling module. */
package com.adventnet.nms.poll;

public class NmsPollException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NmsPollException(String message)
    {
        super(message);
    }

    public NmsPollException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
