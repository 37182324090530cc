/* Stand-in for the host framework's ShutDownServer: stops the modules the host started, in reverse
 * order, and ends the process when asked to, with the given exit status (121 asks the service
 * wrapper for a restart). */
package com.adventnet.nms.admin;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShutDownServer
{
    /** The exit status that asks the service wrapper to start the server again. */
    public static final int RESTART_EXIT_STATUS = 121;

    /** Stops the server and ends the process with the restart status. */
    public static void restartService()
    {
        new ShutDownServer().shutDownNMSServer(true, RESTART_EXIT_STATUS);
    }

    /** Stops the modules; when exit is set, ends the process with the status. */
    public void shutDownNMSServer(boolean exit, int status)
    {
        synchronized (ShutDownServer.class)
        {
            if (!NmsUtil.isShutdownRequestReceived)
            {
                NmsUtil.isShutdownRequestReceived = true;
                List modules;
                synchronized (NmsUtil.runProcessModules)
                {
                    modules = new ArrayList(NmsUtil.runProcessModules);
                }
                Collections.reverse(modules);
                for (Object m : modules)
                {
                    try
                    {
                        ((RunProcessInterface) m).shutDown();
                    }
                    catch (Exception e)
                    {
                        NmsLogMgr.MISCERR.fail("Exception while stopping " + m.getClass().getName(), e);
                    }
                }
            }
        }
        if (exit)
        {
            System.exit(status);
        }
    }
}
