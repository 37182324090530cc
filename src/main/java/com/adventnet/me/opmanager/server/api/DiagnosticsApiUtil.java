package com.adventnet.me.opmanager.server.api;

public class DiagnosticsApiUtil {
    private static DiagnosticsApiUtil instance = null;
    public static synchronized DiagnosticsApiUtil getInstance() {
        if (instance == null) {
            instance = new DiagnosticsApiUtil();
        }
        return instance;
    }
}
