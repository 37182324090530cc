/* Stand-in for the storage add-on's monitor test: the add-on is not installed, so no instance is ignored. */
package com.me.opstor.performance.testconnection;

import java.util.HashMap;
import java.util.Map;

public class StorageTestMonitor {
    private final String moName;

    public StorageTestMonitor(String moName) {
        this.moName = moName;
    }

    public Map getIgnoredInstances(String moName, long graphID) {
        return new HashMap();
    }
}
