package com.adventnet.fa.server.lc;

public class FAFlowRate {

    private static final FAFlowRate INSTANCE = new FAFlowRate();

    public static FAFlowRate getInstance() {
        return INSTANCE;
    }
}
