package com.adventnet.me.opmanager.server.util;

public class DynamicTableHandler {
    private static DynamicTableHandler instance = null;
    public static synchronized DynamicTableHandler getInstance() {
        if (instance == null) {
            instance = new DynamicTableHandler();
        }
        return instance;
    }
}
