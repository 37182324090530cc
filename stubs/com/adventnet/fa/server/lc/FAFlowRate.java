/* Stand-in for the firewall-analyser add-on's log-rate sampler: the add-on is not installed, so it samples nothing and has no interval. */
package com.adventnet.fa.server.lc;

public class FAFlowRate {
    private static final FAFlowRate INSTANCE = new FAFlowRate();

    public static FAFlowRate getInstance() {
        return INSTANCE;
    }

    public long getTimeInterval() {
        return 0L;
    }
}
