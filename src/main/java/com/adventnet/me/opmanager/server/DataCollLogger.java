package com.adventnet.me.opmanager.server;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * Logger for data collection (polling) output. If the named log user is not configured, it falls
 * back to a default log user at level 3.
 */
public class DataCollLogger {

    public static LogUser dataCollOut = null;

    static {
        // DATACOLLOUT must be configured in the log manager to be used.
        dataCollOut = LogMgr.getLogUser("DATACOLLOUT");
        // When it is not, a default log user at level 3 takes its place, so printLog has a user to
        // write to.
        if (dataCollOut == null) {
            dataCollOut = new DefaultLogUser(null, 3, null);
        }
    }

    public static void printLog(int logLevel, Object message) {
        // A null message is logged as the text "null".
        dataCollOut.log(String.valueOf(message), logLevel);
    }
}
