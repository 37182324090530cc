package com.adventnet.me.opmanager.ipsla;

/**
 * MOS thresholds of an IP SLA monitor.
 */
public class IpslaMOSThresholdObject extends IpslaThresholdObject {

    @Override
    public int getType() {
        return IPSLATriggerAction.MOS;
    }

    /** Lower is worse: violated when the value falls below the error threshold. */
    @Override
    public boolean isViolated(double value) {
        // A value exactly at the error threshold is not a violation here, unlike the base rule.
        return value < errorThreshold;
    }
}
