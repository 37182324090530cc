package com.adventnet.me.opmanager.server.util;

public class SupportAnalysisUtil {
    private static SupportAnalysisUtil instance = null;
    public static synchronized SupportAnalysisUtil getInstance() {
        if (instance == null) {
            instance = new SupportAnalysisUtil();
        }
        return instance;
    }
}
