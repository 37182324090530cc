package com.adventnet.me.opmanager.server.util;

public class ThresholdSupport {
    private static ThresholdSupport instance = null;
    public static synchronized ThresholdSupport getInstance() {
        if (instance == null) {
            instance = new ThresholdSupport();
        }
        return instance;
    }
}
