package com.adventnet.me.opmanager.server.util;

public class CriteriaDBUtil {
    private static CriteriaDBUtil instance = null;
    public static synchronized CriteriaDBUtil getInstance() {
        if (instance == null) {
            instance = new CriteriaDBUtil();
        }
        return instance;
    }
}
