package com.calvodex.opmanager.hardwaremonitoring.util;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * Loggers of the hardware monitoring (sensor discovery and polling over SNMP, WMI, IPMI and REST). Critical messages and errors are logged at level 1,
 * debug messages at level 4. If a named log user is not configured, it falls back to a default log
 * user at level 3.
 */
public class HardwareLogger {

    /**
     * Set once in the static block below and never null afterwards, since a missing log user is
     * replaced by a default.
     */
    public static LogUser out = null;
    public static LogUser err = null;

    static {
        out = LogMgr.getLogUser("HARDWAREOUT");
        if (out == null) {
            out = new DefaultLogUser(null, 3, null);
        }
        err = LogMgr.getLogUser("HARDWAREERR");
        if (err == null) {
            err = new DefaultLogUser(null, 3, null);
        }
    }

    /**
     * Critical messages go to the out log; only error writes to err.
     */
    public static void critical(String message) {
        out.log(message, 1);
    }

    public static void debug(String message) {
        out.log(message, 4);
    }

    public static void error(String message, Throwable exception) {
        err.log(message, 1);
        if (exception != null) {
            err.logException(exception, 1);
        }
    }
}
