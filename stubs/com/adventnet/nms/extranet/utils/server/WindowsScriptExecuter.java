/* Stand-in for the host framework's WindowsScriptExecuter: runs the installation's Windows (WMI)
 * scripts against a Windows host. Those scripts need a Windows server with the script host, which
 * this installation is not, so a request to run them fails: the answer holds the reason under
 * "ErrorMsg" and, for each command, a ProcessOutput that did not run. */
package com.adventnet.nms.extranet.utils.server;

import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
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
    {
        return executeCommands(deviceArg, userArg, passwordArg, commands, args, false, false);
    }

    public Hashtable executeCommands(String deviceArg, String userArg, String passwordArg, Hashtable commands, Hashtable args)
    {
        return noScriptHost(commands);
    }

    public Hashtable executeCommands(String deviceArg, String userArg, String passwordArg, Hashtable commands, Vector args,
            boolean wait, boolean logOutput)
    {
        return noScriptHost(commands);
    }

    private static Hashtable noScriptHost(Hashtable commands)
    {
        String reason = "The Windows scripts need a Windows server with the script host; this server is " + System.getProperty("os.name");
        Hashtable output = new Hashtable();
        output.put("ErrorMsg", reason);
        if (commands != null) {
            for (Object command : commands.keySet()) {
                output.put(command, new ProcessOutput(reason));
            }
        }
        return output;
    }
}
