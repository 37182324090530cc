package com.adventnet.me.opmanager.server.api;

public class APIUtil {
    private static APIUtil instance = null;
    public static synchronized APIUtil getInstance() {
        if (instance == null) {
            instance = new APIUtil();
        }
        return instance;
    }
}
