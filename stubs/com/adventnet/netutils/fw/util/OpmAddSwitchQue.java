package com.adventnet.netutils.fw.util;

public class OpmAddSwitchQue {

    private static final OpmAddSwitchQue INSTANCE = new OpmAddSwitchQue();

    public static OpmAddSwitchQue getInstance() {
        return INSTANCE;
    }
}
