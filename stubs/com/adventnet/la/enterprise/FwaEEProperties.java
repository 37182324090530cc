/* Stand-in for the firewall-analyser enterprise add-on's settings: the add-on is not installed, so no admin-server, sequence or proxy setting is stored. */
package com.adventnet.la.enterprise;

import java.util.Properties;

public class FwaEEProperties {
    private static final FwaEEProperties INSTANCE = new FwaEEProperties();

    public static FwaEEProperties getInstance() {
        return INSTANCE;
    }

    public Properties getPropDetails() {
        return new Properties();
    }

    public Properties getProxyDetails() {
        return new Properties();
    }

    public String getSeq() {
        return null;
    }
}
