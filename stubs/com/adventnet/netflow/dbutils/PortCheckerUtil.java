package com.adventnet.netflow.dbutils;

public class PortCheckerUtil {

    private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();

    public static PortCheckerUtil getInstance() {
        return INSTANCE;
    }
}
