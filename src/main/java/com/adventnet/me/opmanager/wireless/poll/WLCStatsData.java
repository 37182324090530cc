package com.adventnet.me.opmanager.wireless.poll;

import java.util.HashMap;

/**
 * The statistics polled for one SSID instance of an access point, keyed by the column of
 * WLCSSIDLastPolledData they are stored in.
 */
public class WLCStatsData extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * This field is outside the map's entries, so HashMap's equals and hashCode ignore it.
     */
    private final String instance;

    public WLCStatsData(String instance) {
        this.instance = instance;
    }

    public String getInstance() {
        return instance;
    }
}
