package com.adventnet.ncm.client.report;

public class CustomReportUtil {

    private static final CustomReportUtil INSTANCE = new CustomReportUtil();

    public static CustomReportUtil getInstance() {
        return INSTANCE;
    }
}
