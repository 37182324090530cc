package com.adventnet.me.opmanager.server.utils;

public class GridLayout {
    private static GridLayout instance = null;
    public static synchronized GridLayout getInstance() {
        if (instance == null) {
            instance = new GridLayout();
        }
        return instance;
    }
}
