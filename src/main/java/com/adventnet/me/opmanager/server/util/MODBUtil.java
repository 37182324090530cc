package com.adventnet.me.opmanager.server.util;

public class MODBUtil {
    private static MODBUtil instance = null;
    public static synchronized MODBUtil getInstance() {
        if (instance == null) {
            instance = new MODBUtil();
        }
        return instance;
    }
}
