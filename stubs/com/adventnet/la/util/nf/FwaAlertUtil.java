package com.adventnet.la.util.nf;

public class FwaAlertUtil {

    private static final FwaAlertUtil INSTANCE = new FwaAlertUtil();

    public static FwaAlertUtil getInstance() {
        return INSTANCE;
    }
}
