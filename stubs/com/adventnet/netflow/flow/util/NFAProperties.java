/* Stand-in for the flow-analyser add-on's settings: the add-on is not installed, so no setting is stored and each lookup gives its default. */
package com.adventnet.netflow.flow.util;

public class NFAProperties {
    private static final NFAProperties INSTANCE = new NFAProperties();

    public static NFAProperties getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key, String defaultValue) {
        return defaultValue;
    }
}
