package com.adventnet.me.opmanager.server.discovery;

import java.util.Properties;

/**
 * An interface found by an interface scan that is not in the database yet, handed to the page as
 * its properties.
 */
public class ShallowIntfObject {

    private final Properties props = new Properties();

    /**
     * A null value removes the key instead of storing it, because Properties refuses null values;
     * the page then finds the key absent.
     */
    private void set(String key, Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public void setIfName(String ifName) {
        set("ifName", ifName);
    }

    public void setIfIndex(Object ifIndex) {
        set("ifIndex", ifIndex);
    }

    public void setIfDescr(String ifDescr) {
        set("ifDescr", ifDescr);
    }

    public void setIpAddress(String ipAddress) {
        set("ipAddress", ipAddress);
    }

    public void setIfSpeed(Object ifSpeed) {
        set("ifSpeed", ifSpeed);
    }

    public void setName(String name) {
        set("name", name);
    }

    public void setMoid(long moid) {
        set("moid", Long.valueOf(moid));
    }

    public Properties getProperties() {
        // Callers get a copy, so adding or removing keys on it does not change this object.
        return (Properties) props.clone();
    }
}
