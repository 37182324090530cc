/*
 * Sends the watchdog's messages to two named log users, one for normal output and one for errors.
 * printAdditionalLog marks its lines with an "[Additional]" prefix, and printErr writes the
 * message first and then, when one is given, the exception.
 */
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * The log of the data collection watchdog. printAdditionalLog is the detailed trace that the
 * callers write only while FailedPDConstants.isAdditionalLog is set.
 */
public class FailedPDLogger {

    private static LogUser outLogger = LogMgr.getLogUser("DCWatchDogOut");
    private static LogUser errLogger = LogMgr.getLogUser("DCWatchDogErr");

    static {
        // If the log manager returns no user for a name, a DefaultLogUser takes its place, so the
        // print methods have a target from class load onward.
        if (outLogger == null) {
            outLogger = new DefaultLogUser(null, 3, null);
        }
        if (errLogger == null) {
            errLogger = new DefaultLogUser(null, 3, null);
        }
    }

    private FailedPDLogger() {
    }

    public static void printLog(int logLevel, String message) {
        outLogger.log(String.valueOf(message), logLevel);
    }

    public static void printAdditionalLog(int logLevel, String message) {
        outLogger.log("[Additional] " + message, logLevel);
    }

    public static void printErr(int logLevel, String message, Exception exception) {
        errLogger.log(String.valueOf(message), logLevel);
        if (exception != null) {
            errLogger.logException(exception, logLevel);
        }
    }
}
