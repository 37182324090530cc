package com.adventnet.me.opmanager.server.util;

public class CredentialsUtil {
    private static CredentialsUtil instance = null;
    public static synchronized CredentialsUtil getInstance() {
        if (instance == null) {
            instance = new CredentialsUtil();
        }
        return instance;
    }
}
