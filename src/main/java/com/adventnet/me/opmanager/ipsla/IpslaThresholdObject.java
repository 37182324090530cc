package com.adventnet.me.opmanager.ipsla;

/**
 * The warning and error thresholds of one metric of an IP SLA monitor. getType is the trap type
 * of the metric as IPSLATriggerAction reads it.
 */
public abstract class IpslaThresholdObject {

    protected double errorThreshold;
    protected double warningThreshold;

    public double getErrorThreshold() {
        return errorThreshold;
    }

    public void setErrorThreshold(double errorThreshold) {
        this.errorThreshold = errorThreshold;
    }

    public double getWarningThreshold() {
        return warningThreshold;
    }

    public void setWarningThreshold(double warningThreshold) {
        this.warningThreshold = warningThreshold;
    }

    /**
     * Subclasses return the IPSLATriggerAction constant for their metric.
     */
    public abstract int getType();

    /** Whether the value crosses the error threshold: for most metrics by reaching or passing it. */
    public boolean isViolated(double value) {
        // A value equal to the error threshold counts as violated; the warning threshold is not
        // checked here.
        return value >= errorThreshold;
    }
}
