package com.calvodex.opmanager.nutanix;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * Loggers of the Nutanix monitor. If a named log user is not configured, it falls back to a default
 * log user at level 3.
 */
public class NutanixLogger {

    /**
     * Set once in the static block and never null after it, so printLog and printErr need no null
     * check.
     */
    public static LogUser nutanixOut = null;
    public static LogUser nutanixErr = null;

    static {
        nutanixOut = LogMgr.getLogUser("NUTANIXOUT");
        if (nutanixOut == null) {
            // Used when LogMgr has no log user configured under that name; it logs at level 3.
            nutanixOut = new DefaultLogUser(null, 3, null);
        }
        nutanixErr = LogMgr.getLogUser("NUTANIXERR");
        if (nutanixErr == null) {
            nutanixErr = new DefaultLogUser(null, 3, null);
        }
    }

    public static void printLog(int logLevel, String message) {
        nutanixOut.log(message, logLevel);
    }

    public static void printErr(int logLevel, String message, Throwable exception) {
        nutanixErr.log(message, logLevel);
        // The message is always logged; the stack trace only when an exception is given.
        if (exception != null) {
            nutanixErr.logException(exception, logLevel);
        }
    }
}
