package com.adventnet.la.enterprise.startup;

public class StartUPUtil {

    private static final StartUPUtil INSTANCE = new StartUPUtil();

    public static StartUPUtil getInstance() {
        return INSTANCE;
    }
}
