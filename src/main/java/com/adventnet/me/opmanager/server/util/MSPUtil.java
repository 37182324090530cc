package com.adventnet.me.opmanager.server.util;

public class MSPUtil {
    private static MSPUtil instance = null;
    public static synchronized MSPUtil getInstance() {
        if (instance == null) {
            instance = new MSPUtil();
        }
        return instance;
    }
}
