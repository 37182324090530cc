/*
 * Holds two shared log channels, MONITORINGOUT for messages and MONITORINGERR for errors, resolved
 * once when the class loads. printLog and printErr write to these channels at the level given.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class MonitoringLogger {

    public static LogUser monitoringOut = null;
    public static LogUser monitoringErr = null;

    static {
        monitoringOut = LogMgr.getLogUser("MONITORINGOUT");
        // When LogMgr has no user under the name, the channel falls back to a DefaultLogUser at
        // level 3.
        if (monitoringOut == null) {
            monitoringOut = new DefaultLogUser(null, 3, null);
        }
        monitoringErr = LogMgr.getLogUser("MONITORINGERR");
        if (monitoringErr == null) {
            monitoringErr = new DefaultLogUser(null, 3, null);
        }
    }

    public static void printLog(int logLevel, Object message) {
        // message must be non-null, since its toString is called.
        monitoringOut.log(message.toString(), logLevel);
    }

    public static void printErr(int logLevel, Object message, Throwable exception) {
        monitoringErr.log(message.toString(), logLevel);
        if (exception != null) {
            monitoringErr.logException(exception, logLevel);
        }
    }
}
