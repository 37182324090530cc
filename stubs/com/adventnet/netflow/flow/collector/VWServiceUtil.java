/* Stand-in for the flow-analyser add-on's columnar-database service: the add-on is not installed, so no such database is used. */
package com.adventnet.netflow.flow.collector;

public class VWServiceUtil {
    public static boolean isVWDB() {
        return false;
    }
}
