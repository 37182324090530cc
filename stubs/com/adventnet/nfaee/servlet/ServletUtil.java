package com.adventnet.nfaee.servlet;

public class ServletUtil {

    private static final ServletUtil INSTANCE = new ServletUtil();

    public static ServletUtil getInstance() {
        return INSTANCE;
    }
}
