/* Stand-in for the switch-port add-on's switch check: the add-on's switch detection is not installed, so no device is found to be a switch. */
package com.adventnet.netutils.fw.util;

import java.util.Hashtable;

public class SnmpUtil {
    public static boolean getIsSwitch(int port, int retries, int timeout, Hashtable snmpV3Credentials) {
        return false;
    }

    public static boolean getIsSwitch(String host, String community, int port, int timeout, int retries, int version) {
        return false;
    }
}
