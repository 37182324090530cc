package com.adventnet.netflow.beans;

public class ReportDetailsUtil {

    private static final ReportDetailsUtil INSTANCE = new ReportDetailsUtil();

    public static ReportDetailsUtil getInstance() {
        return INSTANCE;
    }
}
