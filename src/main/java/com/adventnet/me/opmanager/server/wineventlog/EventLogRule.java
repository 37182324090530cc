/*
 * Mutable bean for one Windows event log rule: the fields it matches, the severity it raises and
 * its occurrence threshold. Values are stored without validation. AdvancedELCriteria reads
 * failureThreshold and thresholdInterval to decide whether a match raises the rule.
 */
package com.adventnet.me.opmanager.server.wineventlog;

/**
 * A rule on Windows event logs: which events it matches (log file, event ID, source, category,
 * user, message, type), the severity it raises (status) and how often the event must occur
 * (failureThreshold times within thresholdInterval) before it does.
 */
public class EventLogRule {

    private int ruleID;
    private String name;
    private int logFile;
    private String eventID;
    private String source;
    private String category;
    private String user;
    private String message;
    private int eventType;
    private int status;
    /**
     * Defaults to 1, which AdvancedELCriteria.check treats as reached on the first match, so a
     * rule raises at once unless a larger threshold is set; zero or negative values behave the
     * same way.
     */
    private int failureThreshold = 1;
    /**
     * Window in seconds, multiplied by 1000 when compared with millisecond event times. With the
     * default 0, a match drops every earlier match from the window, so a threshold above one can
     * be reached only by matches with the same time.
     */
    private long thresholdInterval = 0;

    public int getRuleID() {
        return ruleID;
    }

    public void setRuleID(int ruleID) {
        this.ruleID = ruleID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLogFile() {
        return logFile;
    }

    public void setLogFile(int logFile) {
        this.logFile = logFile;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFailureThreshold() {
        return failureThreshold;
    }

    public void setFailureThreshold(int failureThreshold) {
        this.failureThreshold = failureThreshold;
    }

    public long getThresholdInterval() {
        return thresholdInterval;
    }

    public void setThresholdInterval(long thresholdInterval) {
        this.thresholdInterval = thresholdInterval;
    }

    /**
     * Shows only the ID and name, so log lines stay short and leave out the message and user
     * fields.
     */
    public String toString() {
        return "EventLogRule[" + ruleID + ", " + name + "]";
    }
}
