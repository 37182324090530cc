package com.me.opstor.performance.testconnection;

public class MonitorInstanceCacheHandler {

    private static final MonitorInstanceCacheHandler INSTANCE = new MonitorInstanceCacheHandler();

    public static MonitorInstanceCacheHandler getInstance() {
        return INSTANCE;
    }
}
