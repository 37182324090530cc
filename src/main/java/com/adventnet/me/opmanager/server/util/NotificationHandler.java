package com.adventnet.me.opmanager.server.util;

public class NotificationHandler {
    private static NotificationHandler instance = null;
    public static synchronized NotificationHandler getInstance() {
        if (instance == null) {
            instance = new NotificationHandler();
        }
        return instance;
    }
}
