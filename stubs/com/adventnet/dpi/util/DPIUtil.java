package com.adventnet.dpi.util;

public class DPIUtil {

    private static final DPIUtil INSTANCE = new DPIUtil();

    public static DPIUtil getInstance() {
        return INSTANCE;
    }
}
