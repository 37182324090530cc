/* Stand-in for the flow-analyser add-on's licence reader: no licence of the add-on is found, so it has no product type. */
package com.adventnet.netflow.utils;

public class IfInfo {
    private static final IfInfo INSTANCE = new IfInfo();

    public static IfInfo getIfInfoInstance() {
        return INSTANCE;
    }

    /** Finds no licence. */
    public void checkLicense(boolean reload) {
    }

    /** No licence, no product type: -1. */
    public int getProductType() {
        return -1;
    }
}
