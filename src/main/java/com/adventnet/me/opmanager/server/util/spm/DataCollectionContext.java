package com.adventnet.me.opmanager.server.util.spm;

import java.util.Hashtable;

/**
 * What one data collection of a switch works with: the device (its address or host name) and
 * the values the steps of the collection hand on to each other by key (SPMConstant).
 */
public class DataCollectionContext {

    private final String ipOrHost;

    /**
     * Hashtable rejects null keys and values, so addKeyValue throws NullPointerException if either
     * is null.
     */
    private final Hashtable keyValues = new Hashtable();

    public DataCollectionContext(String ipOrHost) {
        this.ipOrHost = ipOrHost;
    }

    public String getIpOrHost() {
        return ipOrHost;
    }

    public void addKeyValue(Object key, Object value) {
        keyValues.put(key, value);
    }
}
