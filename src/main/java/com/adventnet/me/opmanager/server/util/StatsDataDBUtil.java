package com.adventnet.me.opmanager.server.util;

public class StatsDataDBUtil {
    private static StatsDataDBUtil instance = null;
    public static synchronized StatsDataDBUtil getInstance() {
        if (instance == null) {
            instance = new StatsDataDBUtil();
        }
        return instance;
    }
}
