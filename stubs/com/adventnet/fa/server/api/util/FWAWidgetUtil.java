package com.adventnet.fa.server.api.util;

public class FWAWidgetUtil {

    private static final FWAWidgetUtil INSTANCE = new FWAWidgetUtil();

    public static FWAWidgetUtil getInstance() {
        return INSTANCE;
    }
}
