package com.adventnet.me.opmanager.server.util;

public class SystemInfoUtil {
    private static SystemInfoUtil instance = null;
    public static synchronized SystemInfoUtil getInstance() {
        if (instance == null) {
            instance = new SystemInfoUtil();
        }
        return instance;
    }
}
