package com.adventnet.la.enterprise;

public class FwaEEProperties {

    private static final FwaEEProperties INSTANCE = new FwaEEProperties();

    public static FwaEEProperties getInstance() {
        return INSTANCE;
    }
}
