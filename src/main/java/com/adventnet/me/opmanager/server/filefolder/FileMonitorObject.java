/*
 * Holds one file monitor's settings and polling state in mutable fields with matching getters and
 * setters, plus a statistics flag and a linked OpManagerObject; no method validates or derives a
 * value.
 */
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

public class FileMonitorObject {
    /**
     * The id, protocol id, MOID and last polled time start at -1 until their setters run.
     */
    long fileMonitorId = -1;
    int pollInterval = 15;
    long protocolId = -1;
    long moid = -1;
    long lastPolledtime = -1;
    /**
     * Name and path start as empty strings rather than null.
     */
    String monitorName = "";
    String filePath = "";
    /**
     * Stays null until setOpmanagerObject is called, so the getter can return null.
     */
    OpManagerObject opmObj=null;
    /**
     * Boolean.FALSE is unboxed into the primitive, so statistics start disabled.
     */
    private boolean collStats = Boolean.FALSE;
    
    /**
     * Stores the argument as given, so passing false also turns collection off.
     */
    public void enableStats(boolean isData){
    	collStats =  isData;
    	
    }
    public boolean isStatsEnabled(){
    	return collStats;
    }
    
    public void setFileMonitorID(long fileMonitorId) {
        this.fileMonitorId = fileMonitorId;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public void setMOID(long moid) {
        this.moid = moid;
    }

    public void setLastPolledTime(long lastPolledtime) {
        this.lastPolledtime = lastPolledtime;
    }

    public long getFileMonitorID() {
        return this.fileMonitorId;
    }

    public String getMonitorName() {
        return this.monitorName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public int getPollInterval() {
        return this.pollInterval;
    }

    public long getProtocolId() {
        return this.protocolId;
    }

    public long getMOID() {
        return this.moid;
    }

    public long getLastPolledTime() {
        return this.lastPolledtime;
    }
    
    public void setOpmanagerObject(OpManagerObject opmObj)
    {
    	this.opmObj=opmObj;
    }
    public OpManagerObject getOpmanagerObject()
    {	
    	return this.opmObj;
    }
}
