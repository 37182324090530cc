/* Stand-in for the flow-analyser add-on's main helper: the add-on is not installed, so it has no routers, counts nothing and is over no licence; the radius flag is plain state. */
package com.adventnet.netflow.flow.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetFlowUtil {
    private static final NetFlowUtil INSTANCE = new NetFlowUtil();

    /** Router address to router id. */
    public static final Map ipVsId = new ConcurrentHashMap();

    /** Router id to router address. */
    private static final Map idVsIp = new ConcurrentHashMap();

    public static long ipamCumulativeCount = 0L;

    public static long spmCumulativeCount = 0L;

    /** Whether a RADIUS user has been set up. */
    public boolean radiusUserEnabled = false;

    public static NetFlowUtil getInstance() {
        return INSTANCE;
    }

    public static Map getIDVSIP() {
        return idVsIp;
    }

    public static boolean isLicenseExceededCheckInCollector() {
        return false;
    }

    public static boolean isWlcrID(Long routerID) {
        return false;
    }

    public boolean isSFlowDevice(Long interfaceID) {
        return false;
    }

    public boolean isSFlowDevice(Long routerID, boolean isRouter) {
        return false;
    }

    public void defaultSNMP(String ipAddress) {
    }
}
