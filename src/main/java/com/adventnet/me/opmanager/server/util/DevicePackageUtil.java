package com.adventnet.me.opmanager.server.util;

public class DevicePackageUtil {
    private static DevicePackageUtil instance = null;
    public static synchronized DevicePackageUtil getInstance() {
        if (instance == null) {
            instance = new DevicePackageUtil();
        }
        return instance;
    }
}
