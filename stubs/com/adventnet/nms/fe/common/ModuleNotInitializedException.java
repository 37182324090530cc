/* Stand-in for the host framework's ModuleNotInitializedException: a module of the server is not initialized yet. */
package com.adventnet.nms.fe.common;

public class ModuleNotInitializedException extends Exception
{
    public ModuleNotInitializedException()
    {
        super();
    }

    public ModuleNotInitializedException(String message)
    {
        super(message);
    }
}
