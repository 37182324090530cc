/* Stand-in for the CLI library's CLILogMgr: debug messages go to the named log user of LogMgr. */
package com.adventnet.cli.util;

import com.adventnet.management.log.LogMgr;

public class CLILogMgr {

    public static void setDebugMessage(String logUser, String message, int level, Throwable t) {
        LogMgr.getLogUser(logUser).log(message, level);
        if (t != null) {
            LogMgr.getLogUser(logUser).logException(t, level);
        }
    }
}
