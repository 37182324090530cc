/* Stand-in for the device-configuration library's IP SLA schedule: start, lifetime and age-out as set. */
package com.adventnet.wifi.mediation.beans;

public class IpslaMonitorScheduler extends AbstractBean {
    private long startTime;
    private long lifeTime;
    private Integer ageout;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getLifeTime() {
        return lifeTime;
    }

    public void setLifeTime(long lifeTime) {
        this.lifeTime = lifeTime;
    }

    public Integer getAgeout() {
        return ageout;
    }

    public void setAgeout(Integer ageout) {
        this.ageout = ageout;
    }
}
