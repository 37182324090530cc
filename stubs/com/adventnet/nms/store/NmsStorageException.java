/* Stand-in for the host framework's NmsStorageException: a failure of the object store. */
package com.adventnet.nms.store;

public class NmsStorageException extends Exception
{
    public NmsStorageException()
    {
        super();
    }

    public NmsStorageException(String message)
    {
        super(message);
    }

    public NmsStorageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
