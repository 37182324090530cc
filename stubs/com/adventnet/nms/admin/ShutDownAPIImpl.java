/* Stand-in for the host framework's ShutDownAPIImpl: the shutdown API of the server, handing on to ShutDownServer. */
package com.adventnet.nms.admin;

public class ShutDownAPIImpl
{
    private static final ShutDownAPIImpl instance = new ShutDownAPIImpl();

    public static ShutDownAPIImpl getInstance()
    {
        return instance;
    }

    /** Stops the modules; when exit is set, ends the process normally. */
    public void shutDownNMSServer(boolean exit)
    {
        new ShutDownServer().shutDownNMSServer(exit, 0);
    }
}
