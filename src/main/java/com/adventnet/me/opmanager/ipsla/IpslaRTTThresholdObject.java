package com.adventnet.me.opmanager.ipsla;

/**
 * RTT thresholds of an IP SLA monitor.
 */
public class IpslaRTTThresholdObject extends IpslaThresholdObject {

    @Override
    public int getType() {
        // Keeps the base rule: violated at or above the error threshold.
        return IPSLATriggerAction.RTT;
    }
}
