/* Stand-in for the flow-analyser add-on's report details: the add-on is not installed, so no interface has application traffic. */
package com.adventnet.netflow.beans;

import java.util.ArrayList;
import java.util.List;

public class ReportDetailsUtil {
    private static final ReportDetailsUtil INSTANCE = new ReportDetailsUtil();

    public static ReportDetailsUtil getInstance() {
        return INSTANCE;
    }

    public List getInterfaceAppList(String interfaceID, String userName, String timePeriod) {
        return new ArrayList();
    }
}
