package com.calvodex.opmanager.server.util;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * Logger of the SNMP queries made for discovery and monitoring. If the named log user is not
 * configured, it falls back to a default log user at level 3.
 */
public class SnmpLogger {

    public static LogUser snmpOut = null;

    static {
        // Resolved once at class load; with the fallback below, snmpOut is not null afterwards
        // unless reassigned.
        snmpOut = LogMgr.getLogUser("SNMPOUT");
        if (snmpOut == null) {
            snmpOut = new DefaultLogUser(null, 3, null);
        }
    }

    public static void logSnmpOut(int logLevel, String message) {
        // The log call takes the message first and the level second, the reverse of this method.
        snmpOut.log(message, logLevel);
    }
}
