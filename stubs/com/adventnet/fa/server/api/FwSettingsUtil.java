package com.adventnet.fa.server.api;

public class FwSettingsUtil {

    private static final FwSettingsUtil INSTANCE = new FwSettingsUtil();

    public static FwSettingsUtil getInstance() {
        return INSTANCE;
    }
}
