package com.adventnet.la;

public class LaCacheManager {

    private static final LaCacheManager INSTANCE = new LaCacheManager();

    public static LaCacheManager getInstance() {
        return INSTANCE;
    }
}
