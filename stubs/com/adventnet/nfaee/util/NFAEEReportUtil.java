package com.adventnet.nfaee.util;

public class NFAEEReportUtil {

    private static final NFAEEReportUtil INSTANCE = new NFAEEReportUtil();

    public static NFAEEReportUtil getInstance() {
        return INSTANCE;
    }
}
