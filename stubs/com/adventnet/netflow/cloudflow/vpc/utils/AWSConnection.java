package com.adventnet.netflow.cloudflow.vpc.utils;

public class AWSConnection {

    private static final AWSConnection INSTANCE = new AWSConnection();

    public static AWSConnection getInstance() {
        return INSTANCE;
    }
}
