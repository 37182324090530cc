package com.adventnet.netflow.api;

public class ApiDBUtil {

    private static final ApiDBUtil INSTANCE = new ApiDBUtil();

    public static ApiDBUtil getInstance() {
        return INSTANCE;
    }
}
