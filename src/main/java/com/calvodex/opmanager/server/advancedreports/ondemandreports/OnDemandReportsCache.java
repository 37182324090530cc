/*
 * Holds the working state of one on-demand report while probes answer it: identifiers and status
 * fixed at construction, a settable view, schedule, user and outcome flags, a per-probe count of
 * received files, and the list of probes still expected to reply. Callers fill the pending list
 * with setProbesToRespond, strike names off with removeRespondedProbe as replies arrive, and poll
 * allProbesResponded to see when none remain.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @category This class maintains the On demand report properties in cache
 **/ 
public class OnDemandReportsCache {
    private long reportId;
    private int generationType;
    private String viewType;
    private String sessionId;
    private String apmUserName;
    private long userId;
    private long reportStatus;
    private Map scheduleProps = null;
    private boolean isRequestTimedOut = false;
    private boolean isPartiallyGenerated = false;
    private Map<String,Integer> filesReceivedPerProbe = new HashMap();
    private DataObject dataObject = null;
    /**
     * Starts empty, so allProbesResponded returns true until setProbesToRespond supplies the
     * expected probes.
     */
    private List<String> probesToRespond = new ArrayList();

    /**
     * reportId, generationType, sessionId and reportStatus are set only here, and none of them has
     * a setter.
     */
    public OnDemandReportsCache(long reportId, int generationType, String sessionId, long reportStatus) {
        this.reportId = reportId;
        this.generationType = generationType;
        this.sessionId = sessionId;
        this.reportStatus = reportStatus;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public long getReportStatus() {
        return reportStatus;
    }
    
    public long getReportId() {
        return reportId;
    }

    public int getGenerationType() {
        return generationType;
    }
    
    public String getViewType() {
        return viewType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setScheduleProps(Map scheduleProps) {
        this.scheduleProps = scheduleProps;
    }

    public Map getScheduleProps() {
        return scheduleProps;
    }

    public boolean isRequestTimedOut() {
        return isRequestTimedOut;
    }

    public void setRequestTimedOut(boolean requestTimedOut) {
        isRequestTimedOut = requestTimedOut;
    }
    
    public boolean isPartiallyGenerated() {
        return isPartiallyGenerated;
    }

    public void setPartiallyGenerated(boolean partiallyGenerated) {
        isPartiallyGenerated = partiallyGenerated;
    }

    public String getApmUserName() {
        return apmUserName;
    }

    public void setApmUserName(String apmUserName) {
        this.apmUserName = apmUserName;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
    
    /**
     * The first call for a probe stores 1 and each later call adds one, so three calls for the
     * same name leave a count of 3.
     */
    public void incrementFilesReceivedPerProbe(String probeName) {
        if(filesReceivedPerProbe.containsKey(probeName)) {
            Integer filesReceivedPerProbe = this.filesReceivedPerProbe.get(probeName);
            filesReceivedPerProbe++;
            this.filesReceivedPerProbe.put(probeName,filesReceivedPerProbe);
        }
        else {
            filesReceivedPerProbe.put(probeName, 1);
        }
    }
    
    /**
     * The stored Integer is unboxed, so asking for a probe that was never incremented throws
     * NullPointerException instead of returning 0.
     */
    public int getFilesReceivedPerProbe(String probeName) {
        return filesReceivedPerProbe.get(probeName);
    }
    
    public DataObject getDataObject() {
        return dataObject;
    }
    
    public void setDataObject(DataObject dataObject) {
        this.dataObject = dataObject;
    }
   
    public List<String> getProbesToRespond() {
        return probesToRespond;
    }
    
    /**
     * Keeps the caller's list itself rather than a copy, so later removals change that list too.
     */
    public void setProbesToRespond(List<String> probesToRespond) {
        this.probesToRespond = probesToRespond;
    }
    
    /**
     * List.remove drops only the first matching name, so a probe listed twice needs two removals
     * before allProbesResponded turns true.
     */
    public void removeRespondedProbe(String probeName) {
        probesToRespond.remove(probeName);
    }
    
    public boolean allProbesResponded() {
        if(probesToRespond.isEmpty()) {
            return true;
        }
        return false;
    }
}
