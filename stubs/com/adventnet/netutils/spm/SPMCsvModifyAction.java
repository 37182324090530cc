/* Stand-in for the switch-port add-on's form handling: the add-on's ping-sweep form and SNMPv3 settings are not installed, so no field or setting is found. */
package com.adventnet.netutils.spm;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class SPMCsvModifyAction {
    public static void constructParamList(Vector addressFields, Vector maskFields, HttpServletRequest request) {
    }

    public Hashtable getSnmpV3Settings(HashMap credentials, String deviceName) {
        return new Hashtable();
    }
}
