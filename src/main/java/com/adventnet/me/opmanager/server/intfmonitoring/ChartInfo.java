package com.adventnet.me.opmanager.server.intfmonitoring;

import java.util.Properties;

/**
 * One series of a chart of the interface at-a-glance report, with its settings.
 */
public class ChartInfo {

    private String id;
    private Properties properties = new Properties();

    public ChartInfo(String id, Properties properties) {
        this.id = id;
        // Null properties leave the empty set, so getProperties never returns null.
        if (properties != null) {
            this.properties = properties;
        }
    }

    public String getId() {
        return id;
    }

    public Properties getProperties() {
        return properties;
    }
}
