package com.adventnet.netflow.dashboard;

public class DashboardOperations {

    private static final DashboardOperations INSTANCE = new DashboardOperations();

    public static DashboardOperations getInstance() {
        return INSTANCE;
    }
}
