/* Stand-in for the configuration-manager add-on's report helper: the add-on is not installed, so no table settings for its configuration files exist. */
package com.adventnet.ncm.client.report;

import java.util.Properties;

public class ReportUtil {
    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    public Properties getConfigFileTableProperties() {
        return new Properties();
    }
}
