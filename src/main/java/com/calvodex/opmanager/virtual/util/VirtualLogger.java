/*
 * Resolves one pair of log users, output and error, for each monitor family once at class load.
 * Each method writes to its pair's user at the caller's level. The error methods log the message
 * first and, when an exception is given, its trace at the same level.
 */
package com.calvodex.opmanager.virtual.util;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * Loggers of the virtualisation monitors (VMware, Xen, Nutanix and Hyper-V). If a named log user is
 * not configured, it falls back to a default log user at level 3.
 */
public class VirtualLogger {

    /**
     * Looked up only once, so a log user configured after class load is not picked up; the fields
     * are public and can be replaced.
     */
    public static LogUser virtualOut = getUser("VIRTUALOUT");
    public static LogUser virtualErr = getUser("VIRTUALERR");
    public static LogUser hyperVOut = getUser("HYPERVOUT");
    public static LogUser hyperVErr = getUser("HYPERVERR");
    public static LogUser xenOut = getUser("XENOUT");
    public static LogUser xenErr = getUser("XENERR");

    /**
     * Any name that LogMgr does not know gets a default user at level 3 instead of null, so the
     * log calls below never see a null user.
     */
    private static LogUser getUser(String name) {
        LogUser user = LogMgr.getLogUser(name);
        if (user == null) {
            user = new DefaultLogUser(null, 3, null);
        }
        return user;
    }

    public static void printLog(int logLevel, String message) {
        virtualOut.log(message, logLevel);
    }

    /**
     * With a null exception only the message is written.
     */
    public static void printErr(int logLevel, String message, Throwable exception) {
        virtualErr.log(message, logLevel);
        if (exception != null) {
            virtualErr.logException(exception, logLevel);
        }
    }

    public static void logHyperVOut(int logLevel, String message) {
        hyperVOut.log(message, logLevel);
    }

    public static void logHyperVError(int logLevel, String message) {
        // Passes a null exception, so only the message is written.
        logHyperVError(logLevel, message, null);
    }

    public static void logHyperVError(int logLevel, String message, Throwable exception) {
        hyperVErr.log(message, logLevel);
        if (exception != null) {
            hyperVErr.logException(exception, logLevel);
        }
    }

    public static void logXenOut(int logLevel, String message) {
        xenOut.log(message, logLevel);
    }

    public static void logXenErr(int logLevel, String message, Throwable exception) {
        xenErr.log(message, logLevel);
        if (exception != null) {
            xenErr.logException(exception, logLevel);
        }
    }
}
