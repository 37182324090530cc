/* Stand-in for the host framework's WindowsScriptExecuter: runs the installation's Windows (WMI)
 * scripts against a Windows host. Those scripts need a Windows server with the script host, which
 * this installation is not, so a request to run them fails. */
package com.adventnet.nms.extranet.utils.server;

import com.adventnet.nms.util.NmsUtil;

import java.util.Hashtable;
import java.util.Vector;

public class WindowsScriptExecuter
{
    /** Whether the resource is this machine. */
    public boolean isResourceLocalHost(String resourceName)
    {
        return NmsUtil.isResourceLocalHost(resourceName);
    }

    public Hashtable executeCommands(String deviceArg, String userArg, String passwordArg, Hashtable commands, Vector args)
            throws Exception
    {
        return executeCommands(deviceArg, userArg, passwordArg, commands, args, false, false);
    }

    public Hashtable executeCommands(String deviceArg, String userArg, String passwordArg, Hashtable commands, Hashtable args)
            throws Exception
    {
        throw noScriptHost(commands);
    }

    public Hashtable executeCommands(String deviceArg, String userArg, String passwordArg, Hashtable commands, Vector args,
            boolean wait, boolean logOutput) throws Exception
    {
        throw noScriptHost(commands);
    }

    private static Exception noScriptHost(Hashtable commands)
    {
        return new Exception("The Windows scripts " + (commands == null ? "" : commands.keySet())
                + " need a Windows server with the script host; this server is " + System.getProperty("os.name"));
    }
}
