/* Stand-in for the firewall-analyser add-on's database helper: the add-on is not installed, so no user holds any of its devices, reports or filters. */
package com.adventnet.fa.server.api;

import java.util.ArrayList;
import java.util.List;

public class FwaApiDBUtil {
    private static final FwaApiDBUtil INSTANCE = new FwaApiDBUtil();

    public static FwaApiDBUtil getInstance() {
        return INSTANCE;
    }

    public List getUserDeviceList(Long userID) {
        return new ArrayList();
    }

    public boolean isOperator(long userID) {
        return false;
    }

    public boolean isAuthorisedResource(long userID, String resourceID) {
        return false;
    }

    public boolean isAuthorisedReport(long userID, String reportID) {
        return false;
    }

    public boolean isAuthorisedInterface(long userID, String interfaceID) {
        return false;
    }

    public boolean isAuthorisedDdid(long userID, String ddid) {
        return false;
    }

    public boolean isAuthorisedFilter(long userID, String filterID) {
        return false;
    }
}
