package com.adventnet.me.opmanager.server.util;

public class InterfaceHandlingDBUtil {
    private static InterfaceHandlingDBUtil instance = null;
    public static synchronized InterfaceHandlingDBUtil getInstance() {
        if (instance == null) {
            instance = new InterfaceHandlingDBUtil();
        }
        return instance;
    }
}
