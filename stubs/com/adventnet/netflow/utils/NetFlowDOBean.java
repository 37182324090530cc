package com.adventnet.netflow.utils;

public class NetFlowDOBean {

    private static final NetFlowDOBean INSTANCE = new NetFlowDOBean();

    public static NetFlowDOBean getInstance() {
        return INSTANCE;
    }
}
