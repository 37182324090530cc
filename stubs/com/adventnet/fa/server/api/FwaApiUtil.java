/* Stand-in for the firewall-analyser add-on's API helper: the add-on is not installed, so its resource table holds no row. */
package com.adventnet.fa.server.api;

public class FwaApiUtil {
    private static final FwaApiUtil INSTANCE = new FwaApiUtil();

    public static FwaApiUtil getInstance() {
        return INSTANCE;
    }

    public static Object getValFromResTable(String column, Object value, String resultColumn) {
        return null;
    }
}
