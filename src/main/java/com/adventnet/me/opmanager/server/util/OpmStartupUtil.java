package com.adventnet.me.opmanager.server.util;

public class OpmStartupUtil {
    private static OpmStartupUtil instance = null;
    public static synchronized OpmStartupUtil getInstance() {
        if (instance == null) {
            instance = new OpmStartupUtil();
        }
        return instance;
    }
}
