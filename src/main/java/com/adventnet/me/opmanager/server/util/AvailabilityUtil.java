package com.adventnet.me.opmanager.server.util;

public class AvailabilityUtil {
    private static AvailabilityUtil instance = null;
    public static synchronized AvailabilityUtil getInstance() {
        if (instance == null) {
            instance = new AvailabilityUtil();
        }
        return instance;
    }
}
