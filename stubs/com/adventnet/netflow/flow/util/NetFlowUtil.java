package com.adventnet.netflow.flow.util;

public class NetFlowUtil {

    private static final NetFlowUtil INSTANCE = new NetFlowUtil();

    public static NetFlowUtil getInstance() {
        return INSTANCE;
    }
}
