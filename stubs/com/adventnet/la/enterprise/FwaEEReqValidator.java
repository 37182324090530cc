package com.adventnet.la.enterprise;

public class FwaEEReqValidator {

    private static final FwaEEReqValidator INSTANCE = new FwaEEReqValidator();

    public static FwaEEReqValidator getInstance() {
        return INSTANCE;
    }
}
