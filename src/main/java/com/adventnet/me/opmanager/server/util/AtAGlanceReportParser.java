package com.adventnet.me.opmanager.server.util;

public class AtAGlanceReportParser {
    private static AtAGlanceReportParser instance = null;
    public static synchronized AtAGlanceReportParser getInstance() {
        if (instance == null) {
            instance = new AtAGlanceReportParser();
        }
        return instance;
    }
}
