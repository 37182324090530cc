package com.adventnet.me.opmanager.server.util;

public class LogVariables {
    private static LogVariables instance = null;
    public static synchronized LogVariables getInstance() {
        if (instance == null) {
            instance = new LogVariables();
        }
        return instance;
    }
}
