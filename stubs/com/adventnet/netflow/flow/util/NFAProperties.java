package com.adventnet.netflow.flow.util;

public class NFAProperties {

    private static final NFAProperties INSTANCE = new NFAProperties();

    public static NFAProperties getInstance() {
        return INSTANCE;
    }
}
