/* Stand-in for the configuration-manager add-on's custom-report helper: the add-on is not installed; only its instance is handed out. */
package com.adventnet.ncm.client.report;

public class CustomReportUtil {

    private static final CustomReportUtil INSTANCE = new CustomReportUtil();

    public static CustomReportUtil getInstance() {
        return INSTANCE;
    }
}
