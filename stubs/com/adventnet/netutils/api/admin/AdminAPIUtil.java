/* Stand-in for the IP-address and switch-port add-on's admin API: the add-on is not installed, so it counts nothing and its charts hold no data. */
package com.adventnet.netutils.api.admin;

import org.json.JSONArray;

public class AdminAPIUtil {
    /** Nothing is managed by the add-on: 0 for every count. */
    public static long getOverViewCount(String countName) {
        return 0L;
    }

    public static JSONArray getDashBoardChartData(String value1, String value2) {
        return new JSONArray();
    }

    public static JSONArray getDashBoardChartDataForIPAM(String value1, String value2) {
        return new JSONArray();
    }

    public static JSONArray getDashBoardChartDataForSPM(String value1, String value2) {
        return new JSONArray();
    }

    public static JSONArray getDashBoardChartDataForRogue(String value1, String value2) {
        return new JSONArray();
    }
}
