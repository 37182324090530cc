/*
 * Plain holder for a monitored device's names, log-reading credentials, poll period and last poll
 * time. Setters store values as given with no checks, so null or zero is accepted.
 */
package com.adventnet.me.opmanager.server.wineventlog;

/**
 * A device whose event logs are monitored: its names, the credentials to read the logs, how
 * often (seconds) and when they were last read.
 */
public class DeviceDetails {

    private String deviceName;
    private String dnsName;
    private String userName;
    private String password;
    /**
     * Poll period in seconds; nothing here enforces a positive value.
     */
    private int period;
    /**
     * Last read time, stored exactly as the caller passes it.
     */
    private long lastPolledTime;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDNSName() {
        return dnsName;
    }

    public void setDNSName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public long getLastPolledTime() {
        return lastPolledTime;
    }

    public void setLastPolledTime(long lastPolledTime) {
        this.lastPolledTime = lastPolledTime;
    }
}
