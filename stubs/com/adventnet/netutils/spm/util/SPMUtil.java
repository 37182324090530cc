/* Stand-in for the switch-port add-on's helper: the add-on is not installed, so it has no switches or ports. */
package com.adventnet.netutils.spm.util;

public class SPMUtil {
    public static long getScannedSwitchCount() {
        return 0L;
    }

    public static int getNoOfPorts() {
        return 0;
    }

    public static int addedPortCount() {
        return 0;
    }

    public static boolean isExist(String ipAddress, String deviceName) {
        return false;
    }

    public static void deleteSwitchFromOpUtils(String deviceNames) {
    }
}
