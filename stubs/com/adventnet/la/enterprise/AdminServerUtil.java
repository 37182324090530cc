package com.adventnet.la.enterprise;

public class AdminServerUtil {

    private static final AdminServerUtil INSTANCE = new AdminServerUtil();

    public static AdminServerUtil getInstance() {
        return INSTANCE;
    }
}
