package com.adventnet.la;

public class LaUtil {

    private static final LaUtil INSTANCE = new LaUtil();

    public static LaUtil getInstance() {
        return INSTANCE;
    }
}
