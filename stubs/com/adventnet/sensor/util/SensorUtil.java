/* Stand-in for the flow sensor add-on's SensorUtil. The add-on is not installed, so no device is one of its sensors. */
package com.adventnet.sensor.util;

public class SensorUtil {

    public static boolean isNFGDevice(String ipAddress) {
        return false;
    }
}
