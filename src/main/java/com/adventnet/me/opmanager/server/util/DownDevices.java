package com.adventnet.me.opmanager.server.util;

public class DownDevices {
    private static DownDevices instance = null;
    public static synchronized DownDevices getInstance() {
        if (instance == null) {
            instance = new DownDevices();
        }
        return instance;
    }
}
