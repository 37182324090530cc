/* Stand-in for the device-configuration library's IP SLA reaction: the monitored element (1, round-trip time, unless given) and its thresholds and triggers as set. */
package com.adventnet.wifi.mediation.beans;

public class IpslaReactionConfigBean extends AbstractBean {
    private int thresholdName = 1;
    private int reactionType;
    private Integer risingThreshold;
    private Integer fallingThreshold;
    private int thresholdType;
    private int[] thresholdArgs;
    private boolean triggerForVerifyError;
    private boolean triggerForConnectionLoss;
    private boolean triggerForTimeout;

    public IpslaReactionConfigBean() {
    }

    public IpslaReactionConfigBean(int thresholdName) {
        this.thresholdName = thresholdName;
    }

    public int getThresholdName() {
        return thresholdName;
    }

    public int getReactionType() {
        return reactionType;
    }

    public void setReactionType(int reactionType) {
        this.reactionType = reactionType;
    }

    public Integer getRisingThreshold() {
        return risingThreshold;
    }

    public void setRisingThreshold(int risingThreshold) {
        this.risingThreshold = risingThreshold;
    }

    public Integer getFallingThreshold() {
        return fallingThreshold;
    }

    public void setFallingThreshold(int fallingThreshold) {
        this.fallingThreshold = fallingThreshold;
    }

    public void setThresholdType(int thresholdType, int[] thresholdArgs) {
        this.thresholdType = thresholdType;
        this.thresholdArgs = thresholdArgs;
    }

    public int getThresholdType() {
        return thresholdType;
    }

    public int[] getThresholdArgs() {
        return thresholdArgs;
    }

    public void setTriggerForVerifyError(boolean trigger) {
        this.triggerForVerifyError = trigger;
    }

    public void setTriggerForConnectionLoss(boolean trigger) {
        this.triggerForConnectionLoss = trigger;
    }

    public void setTriggerForTimeout(boolean trigger) {
        this.triggerForTimeout = trigger;
    }

    public boolean isTriggerForVerifyError() {
        return triggerForVerifyError;
    }

    public boolean isTriggerForConnectionLoss() {
        return triggerForConnectionLoss;
    }

    public boolean isTriggerForTimeout() {
        return triggerForTimeout;
    }
}
