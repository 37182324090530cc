package com.adventnet.netflow.api.handler;

public class NFAAudit {

    private static final NFAAudit INSTANCE = new NFAAudit();

    public static NFAAudit getInstance() {
        return INSTANCE;
    }
}
