package com.adventnet.me.opmanager.ipsla;

/**
 * Availability thresholds of an IP SLA monitor.
 */
public class IpslaAvailThresholdObject extends IpslaThresholdObject {

    @Override
    public int getType() {
        return IPSLATriggerAction.AVAILABILITY;
    }

    /** Lower is worse: violated when the value falls below the error threshold. */
    @Override
    public boolean isViolated(double value) {
        // A value exactly at the error threshold is not a violation here, unlike the base rule.
        return value < errorThreshold;
    }
}
