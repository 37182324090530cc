package com.adventnet.nfaee.util;

public class CriticalDataSender {

    private static final CriticalDataSender INSTANCE = new CriticalDataSender();

    public static CriticalDataSender getInstance() {
        return INSTANCE;
    }
}
