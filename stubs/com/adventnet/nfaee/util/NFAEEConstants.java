/* Stand-in for the flow-analyser enterprise add-on's settings: the add-on is not installed, so this server has no collector registration and no central server. */
package com.adventnet.nfaee.util;

import java.util.HashMap;

public class NFAEEConstants {
    public static CollectorDetails collDetails = new CollectorDetails();

    public static String serverIP = null;

    public static int httpsPort = -1;

    public static boolean isHttp = false;

    public static long dataSrcID = -1L;

    public static HashMap skippedWidgetDataSrcList = new HashMap();
}
