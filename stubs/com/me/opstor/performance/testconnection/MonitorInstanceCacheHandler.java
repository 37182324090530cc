/* Stand-in for the storage add-on's monitor-instance cache: the add-on is not installed, so nothing is cached. */
package com.me.opstor.performance.testconnection;

import java.util.List;

public class MonitorInstanceCacheHandler {
    private static final MonitorInstanceCacheHandler INSTANCE = new MonitorInstanceCacheHandler();

    public static MonitorInstanceCacheHandler getInstance() {
        return INSTANCE;
    }

    public void clearCacheByPollId(long pollID) {
    }

    public void clearCacheBymoid(long moID) {
    }

    public String getGraphName(long graphID) {
        return null;
    }

    /** Manages or unmanages instances of a storage monitor: none is known here, so nothing changes. */
    public boolean updateIgnoredInstance(long pollID, long moID, List<Integer> instances, boolean manage) {
        return false;
    }
}
