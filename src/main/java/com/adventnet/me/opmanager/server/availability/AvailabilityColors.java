package com.adventnet.me.opmanager.server.availability;

import java.awt.Color;
import java.awt.Paint;

/**
 * Colours of the availability states in the charts, looked up by the state's text key.
 */
public class AvailabilityColors {

    public static final Color UP = new Color(0x5C, 0xB8, 0x5C);
    public static final Color DOWN = new Color(0xD9, 0x53, 0x4F);
    public static final Color DEPENDENT_UNAVAILABLE = new Color(0xF0, 0xAD, 0x4E);
    public static final Color PARENT_DOWN = new Color(0xE8, 0x7E, 0x04);
    public static final Color ON_HOLD = new Color(0x99, 0x99, 0x99);
    public static final Color ON_MAINTENANCE = new Color(0x5B, 0xC0, 0xDE);
    public static final Color NOT_MONITORED = new Color(0xCC, 0xCC, 0xCC);

    /**
     * The colour of the state whose key (for example webclient.availability.stat.outage) is
     * given; grey for an unknown state.
     */
    public static Paint getColor(String key) {
        // A null key becomes empty, matches nothing and gets grey.
        String k = key == null ? "" : key.toLowerCase();
        if (k.contains("depdown") || k.contains("dependent")) {
            return DEPENDENT_UNAVAILABLE;
        }
        if (k.contains("parentdown")) {
            return PARENT_DOWN;
        }
        // This test must stay before the UP test, because "unavail" also contains "avail".
        if (k.contains("outage") || k.contains("down") || k.contains("unavail")) {
            return DOWN;
        }
        if (k.contains("onhold") || k.contains("hold")) {
            return ON_HOLD;
        }
        if (k.contains("maintenance")) {
            return ON_MAINTENANCE;
        }
        if (k.contains("notmonitored") || k.contains("unmanaged")) {
            return NOT_MONITORED;
        }
        if (k.contains("up") || k.contains("avail")) {
            return UP;
        }
        return NOT_MONITORED;
    }
}
