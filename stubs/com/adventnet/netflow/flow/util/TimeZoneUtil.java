/* Stand-in for the time-zone helper: whether the JDK knows the zone id. */
package com.adventnet.netflow.flow.util;

import java.util.Arrays;
import java.util.TimeZone;

public class TimeZoneUtil {
    public static boolean checkForTimeZone(String timeZone) {
        return timeZone != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone);
    }
}
