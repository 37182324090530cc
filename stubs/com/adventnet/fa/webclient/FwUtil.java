/* Stand-in for the firewall-analyser add-on's web helper: the add-on is not installed, so no user has its devices, rule-administration access or super-administrator role. */
package com.adventnet.fa.webclient;

public class FwUtil {
    /** The user has no rule-administration mode in the add-on: null. */
    public static String getRAMode(String userID) {
        return null;
    }

    /** The user's device ids, comma-separated: none. */
    public static String getUserDevice(long userID) {
        return "";
    }

    public static boolean isSuperAdmin(String userID, String userName) {
        return false;
    }

    public static void removeFromUserMap(long userID) {
    }
}
