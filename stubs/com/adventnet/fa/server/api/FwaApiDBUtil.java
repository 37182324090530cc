package com.adventnet.fa.server.api;

public class FwaApiDBUtil {

    private static final FwaApiDBUtil INSTANCE = new FwaApiDBUtil();

    public static FwaApiDBUtil getInstance() {
        return INSTANCE;
    }
}
