/* Stand-in for the flow-analyser add-on's dashboards: the add-on is not installed, so no dashboard of it can be made. */
package com.adventnet.netflow.dashboard;

import java.util.ArrayList;

public class DashboardOperations {
    private static final DashboardOperations INSTANCE = new DashboardOperations();

    public static DashboardOperations getInstance() {
        return INSTANCE;
    }

    public long getDashBoardId(String name, String description, long type, int[] columnWidths, ArrayList<String> widgets) throws Exception {
        throw new Exception("The flow-analyser add-on is not installed");
    }
}
