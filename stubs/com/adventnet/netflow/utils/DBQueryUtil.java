package com.adventnet.netflow.utils;

public class DBQueryUtil {

    private static final DBQueryUtil INSTANCE = new DBQueryUtil();

    public static DBQueryUtil getInstance() {
        return INSTANCE;
    }
}
