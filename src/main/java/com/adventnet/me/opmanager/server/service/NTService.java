package com.adventnet.me.opmanager.server.service;

/**
 * Plain holder for one monitored service's row values; no field is validated here.
 */
public class NTService
{
    String name = null;
    String serviceName = null;
    String serviceDisplayName = null;
    int status = 0;
    int action = 0;
    int state = 0;

    /**
     * moid and id are separate values; setID/getID touch only id, setMoid/getMoid only moid.
     */
    long moid = 0L;
    long id = 0L;

    /**
     * Kept private while the other fields are package-visible, so classes in this package can set
     * the rest directly.
     */
    private int failureCount = 0;
    private int failureThreshold = 0;

    /**
     * @param id the id to set
     */
    public void setID(long id) {
        this.id = id;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @param serviceName the serviceName to set
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    /**
     * @param serviceDisplayName the serviceDisplayName to set
     */
    public void setServiceDisplayName(String serviceDisplayName) {
        this.serviceDisplayName = serviceDisplayName;
    }
    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }
    /**
     * @param action the action to set
     */
    public void setAction(int action) {
        this.action = action;
    }
    /**
     * @param state the state to set
     */
    public void setState(int state) {
        this.state = state;
    }
    /**
     * @param moid the moid to set
     */
    public void setMoid(long moid) {
        this.moid = moid;
    }
    /**
     * @param failureCount the failureCount to set
     */
    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }
    /**
     * @param failureThreshold the failureThreshold to set
     */
    public void setFailureThreshold(int failureThreshold) {
        this.failureThreshold = failureThreshold;
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }
    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }
    /**
     * @return the action
     */
    public int getAction() {
        return action;
    }
    /**
     * @return the state
     */
    public int getState() {
        return state;
    }
    /**
     * @return the moid
     */
    public long getMoid() {
        return moid;
    }
    /**
     * @return the failureCount
     */
    public int getFailureCount() {
        return failureCount;
    }
    /**
     * @return the failureThreshold
     */
    public int getFailureThreshold() {
        return failureThreshold;
    }
    /**
     * @return the id
     */
    public long getID() {
        return this.id;
    }
    /**
     * @return the serviceDisplayName
     */
    public String getServiceDisplayName() {
        return serviceDisplayName;
    }
}
