package com.adventnet.me.opmanager.server.lan.ups;

/**
 * How one raw value of a UPS parameter is shown: its display text and the severity it stands
 * for (5, clear, unless the settings say otherwise).
 */
public class MonitorObject {

    private String value = null;
    /**
     * 5 is clear, so a value whose settings give no severity stays clear.
     */
    private int severity = 5;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }
}
