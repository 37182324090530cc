package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Properties;

/**
 * Fills the map properties of a symbol or container from the OpManager object it stands for:
 * its label, type, status and (for containers) the object it opens.
 */
public class PropertyUpdateMapFilter {

    private static PropertyUpdateMapFilter instance = null;

    public static synchronized PropertyUpdateMapFilter getInstance() {
        if (instance == null) {
            instance = new PropertyUpdateMapFilter();
        }
        return instance;
    }

    /**
     * Writes into the given properties and returns them, using a new object when they are null. A
     * null obj leaves them untouched.
     */
    public Properties updateProps(Properties mapProps, boolean isContainer, OpManagerObject obj) {
        Properties props = mapProps == null ? new Properties() : mapProps;
        if (obj == null) {
            return props;
        }
        // The display name is preferred; the name is used when it is null.
        String displayName = obj.getDisplayName() != null ? obj.getDisplayName() : obj.getName();
        if (displayName != null) {
            props.setProperty("label", displayName);
        }
        if (obj.getType() != null) {
            props.setProperty("type", obj.getType());
        }
        props.setProperty("status", String.valueOf(obj.getStatus()));
        if (isContainer) {
            // getName() must not be null here, because Properties rejects null values.
            props.setProperty("containerName", obj.getName());
        }
        return props;
    }
}
