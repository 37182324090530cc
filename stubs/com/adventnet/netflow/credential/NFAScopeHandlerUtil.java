package com.adventnet.netflow.credential;

public class NFAScopeHandlerUtil {

    private static final NFAScopeHandlerUtil INSTANCE = new NFAScopeHandlerUtil();

    public static NFAScopeHandlerUtil getInstance() {
        return INSTANCE;
    }
}
