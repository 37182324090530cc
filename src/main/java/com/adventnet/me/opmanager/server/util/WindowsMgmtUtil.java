package com.adventnet.me.opmanager.server.util;

/**
 * Whether this server can manage Windows machines itself (WMI queries, event logs): only when it
 * runs on Windows.
 */
public class WindowsMgmtUtil {

    public static boolean doesOpMSupportWinMgmt() {
        // A missing os.name gives "", which is false. Lowercasing lets "Windows ..." match.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
