package com.calvodex.opmanager.agent.logger;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * Logger of the agent based monitoring. If the named log user is not configured, it falls back to a
 * default log user at level 3.
 */
public class AgentLogger {

    /**
     * Set once by the static block below and never null after it, so printLog needs no check.
     */
    public static LogUser agentOut = null;

    static {
        agentOut = LogMgr.getLogUser("AGENTOUT");
        if (agentOut == null) {
            agentOut = new DefaultLogUser(null, 3, null);
        }
    }

    public static void printLog(int logLevel, String message) {
        agentOut.log(message, logLevel);
    }
}
