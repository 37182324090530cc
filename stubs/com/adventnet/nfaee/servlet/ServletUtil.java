/* Stand-in for the flow-analyser enterprise add-on's servlet helper: the add-on is not installed, so no collector is known and none is valid. */
package com.adventnet.nfaee.servlet;

public class ServletUtil {
    private static final ServletUtil INSTANCE = new ServletUtil();

    public static ServletUtil getInstance() {
        return INSTANCE;
    }

    public boolean isValidCollector(String collectorID, String uniqueID) {
        return false;
    }
}
