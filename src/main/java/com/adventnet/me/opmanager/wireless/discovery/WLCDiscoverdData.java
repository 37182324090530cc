package com.adventnet.me.opmanager.wireless.discovery;

import java.util.HashMap;

/**
 * The properties polled for one instance (e.g. one client, SSID or rogue AP of a controller),
 * keyed by the column they are stored in.
 */
public class WLCDiscoverdData extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Not part of the map entries. HashMap's equals and hashCode ignore it.
     */
    private final String instance;

    public WLCDiscoverdData(String instance) {
        this.instance = instance;
    }

    public String getInstance() {
        return instance;
    }
}
