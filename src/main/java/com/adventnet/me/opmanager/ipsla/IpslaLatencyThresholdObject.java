package com.adventnet.me.opmanager.ipsla;

/**
 * Latency thresholds of an IP SLA monitor.
 */
public class IpslaLatencyThresholdObject extends IpslaThresholdObject {

    @Override
    public int getType() {
        // Keeps the base rule: violated at or above the error threshold.
        return IPSLATriggerAction.LATENCY;
    }
}
