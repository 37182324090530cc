package com.adventnet.netflow.flow.util;

public class NetFlowExtendedUtil {

    private static final NetFlowExtendedUtil INSTANCE = new NetFlowExtendedUtil();

    public static NetFlowExtendedUtil getInstance() {
        return INSTANCE;
    }
}
