package com.adventnet.me.opmanager.ipsla;

/**
 * Jitter thresholds of an IP SLA monitor.
 */
public class IpslaJitterThresholdObject extends IpslaThresholdObject {

    @Override
    public int getType() {
        // Keeps the base rule: violated at or above the error threshold.
        return IPSLATriggerAction.JITTER;
    }
}
