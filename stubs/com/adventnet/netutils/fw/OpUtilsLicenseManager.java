/* Stand-in for the IP-address and switch-port add-on's licence manager: no licence is found, so nothing is licensed, no trial day remains, it is no free version and the port licence counts as exceeded. */
package com.adventnet.netutils.fw;

import java.util.logging.Logger;

public class OpUtilsLicenseManager {
    private static final Logger LOGGER = Logger.getLogger(OpUtilsLicenseManager.class.getName());

    public static void printLog(String source, String message) {
        LOGGER.info(source + " : " + message);
    }

    public static long getIPAMAddonRemainingDays() {
        return 0L;
    }

    public static int getIPAMLicensedCountWithGrace() {
        return 0;
    }

    public static int getSPMLicensedCountWithGrace() {
        return 0;
    }

    public static boolean isIPAMFreeVersion() {
        return false;
    }

    public static boolean isSPMFreeVersion() {
        return false;
    }

    public static boolean isSPMLicenceExceeded() {
        return true;
    }

    public static int getManagedIPsCount() {
        return 0;
    }

    public static int getManagedPortsCount() {
        return 0;
    }
}
