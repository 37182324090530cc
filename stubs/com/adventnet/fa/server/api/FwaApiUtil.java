package com.adventnet.fa.server.api;

public class FwaApiUtil {

    private static final FwaApiUtil INSTANCE = new FwaApiUtil();

    public static FwaApiUtil getInstance() {
        return INSTANCE;
    }
}
