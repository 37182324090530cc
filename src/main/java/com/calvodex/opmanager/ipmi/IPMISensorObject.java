package com.calvodex.opmanager.ipmi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values collected for one sensor table OID, by instance (the part of the returned OID after the
 * requested one).
 */
public class IPMISensorObject {

    private final String oid;
    /**
     * Instances keep the order they were first put in; putting an instance again replaces its
     * value without moving it.
     */
    private final Map<String, String> instanceValues = new LinkedHashMap<String, String>();

    public IPMISensorObject(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    public synchronized void put(String instance, String value) {
        instanceValues.put(instance, value);
    }

    public synchronized String get(String instance) {
        return instanceValues.get(instance);
    }

    public synchronized Set<String> keySet() {
        // Returns a copy, so callers may iterate while other threads put values.
        return new java.util.LinkedHashSet<String>(instanceValues.keySet());
    }
}
