/* Stand-in for the host framework's InvalidDataException: data given to a host utility is not valid. */
package com.adventnet.nms.util;

public class InvalidDataException extends Exception
{
    public InvalidDataException()
    {
        super();
    }

    public InvalidDataException(String message)
    {
        super(message);
    }
}
