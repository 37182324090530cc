package com.adventnet.netflow.flow.util;

public class NetFlowParamsHandler {

    private static final NetFlowParamsHandler INSTANCE = new NetFlowParamsHandler();

    public static NetFlowParamsHandler getInstance() {
        return INSTANCE;
    }
}
