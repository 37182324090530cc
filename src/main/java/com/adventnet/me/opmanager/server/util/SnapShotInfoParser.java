package com.adventnet.me.opmanager.server.util;

public class SnapShotInfoParser {
    private static SnapShotInfoParser instance = null;
    public static synchronized SnapShotInfoParser getInstance() {
        if (instance == null) {
            instance = new SnapShotInfoParser();
        }
        return instance;
    }
}
