package com.adventnet.me.opmanager.server.util;

public class CustomDataCollection {
    private static CustomDataCollection instance = null;
    public static synchronized CustomDataCollection getInstance() {
        if (instance == null) {
            instance = new CustomDataCollection();
        }
        return instance;
    }
}
