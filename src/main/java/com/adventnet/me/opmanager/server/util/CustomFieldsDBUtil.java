package com.adventnet.me.opmanager.server.util;

public class CustomFieldsDBUtil {
    private static CustomFieldsDBUtil instance = null;
    public static synchronized CustomFieldsDBUtil getInstance() {
        if (instance == null) {
            instance = new CustomFieldsDBUtil();
        }
        return instance;
    }
}
