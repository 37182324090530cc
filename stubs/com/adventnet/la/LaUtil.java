/* Stand-in for the log-analysis framework's helper: the firewall-analyser add-on is not installed, so it has no dashboard statistics to fill. */
package com.adventnet.la;

public class LaUtil {
    private static final LaUtil INSTANCE = new LaUtil();

    public static LaUtil getInstance() {
        return INSTANCE;
    }

    public void populateFWADashboardStatistics(String dashboardName) {
    }
}
