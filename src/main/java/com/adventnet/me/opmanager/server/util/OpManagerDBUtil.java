package com.adventnet.me.opmanager.server.util;

public class OpManagerDBUtil {
    private static OpManagerDBUtil instance = null;
    public static synchronized OpManagerDBUtil getInstance() {
        if (instance == null) {
            instance = new OpManagerDBUtil();
        }
        return instance;
    }
}
