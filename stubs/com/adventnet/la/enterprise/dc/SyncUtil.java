package com.adventnet.la.enterprise.dc;

public class SyncUtil {

    private static final SyncUtil INSTANCE = new SyncUtil();

    public static SyncUtil getInstance() {
        return INSTANCE;
    }
}
