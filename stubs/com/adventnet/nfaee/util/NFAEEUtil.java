package com.adventnet.nfaee.util;

public class NFAEEUtil {

    private static final NFAEEUtil INSTANCE = new NFAEEUtil();

    public static NFAEEUtil getInstance() {
        return INSTANCE;
    }
}
