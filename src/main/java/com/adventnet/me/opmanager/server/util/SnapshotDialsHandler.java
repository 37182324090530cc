package com.adventnet.me.opmanager.server.util;

public class SnapshotDialsHandler {
    private static SnapshotDialsHandler instance = null;
    public static synchronized SnapshotDialsHandler getInstance() {
        if (instance == null) {
            instance = new SnapshotDialsHandler();
        }
        return instance;
    }
}
