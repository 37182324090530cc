package com.adventnet.me.opmanager.server.util;

public class HandleTrafficCounterChange {
    private static HandleTrafficCounterChange instance = null;
    public static synchronized HandleTrafficCounterChange getInstance() {
        if (instance == null) {
            instance = new HandleTrafficCounterChange();
        }
        return instance;
    }
}
