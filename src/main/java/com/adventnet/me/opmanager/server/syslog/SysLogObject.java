/*
 * Holds one syslog rule as plain mutable state: what it matches, the alarm it raises, its repeat
 * count and interval, and its clear criteria. No matching is done here. The defaults are ruleID
 * -1, facility "0", an empty severity list and a count and interval of zero, while the rearm
 * fields start null; isRearmSet looks only at the rearm severity list.
 */
package com.adventnet.me.opmanager.server.syslog;

import java.util.ArrayList;

/**
 * A syslog rule: the messages it raises an alarm for (facility, syslog severities, text), the
 * alarm's severity and message, how many times it must match (consecutiveTime) within
 * timeInterval seconds, and the messages that clear it (the rearm criteria).
 */
public class SysLogObject {

    /**
     * -1 marks a rule with no id; the Long overload of setRuleID maps null to it.
     */
    private long ruleID = -1;
    private String ruleName;
    private String description;
    /**
     * Kept as text, not parsed here; "0" until set.
     */
    private String facilityID = "0";
    /**
     * The getter returns this list itself and the setter stores the given list, not a copy, so a
     * caller changing the list changes the rule.
     */
    private ArrayList severityList = new ArrayList();
    private String matchString;
    private int alertSeverity;
    private String alarmMessage;
    /**
     * The Integer overload maps null to 0, the same value a new rule starts with.
     */
    private int consecutiveTime = 0;
    /**
     * Seconds; only an Integer setter exists, and it maps null to 0.
     */
    private int timeInterval = 0;
    private String rearmFacilityID;
    /**
     * null means the rule has no clear criteria. isRearmSet tests only this field, so a rearm
     * facility or match string without a severity list still counts as unset.
     */
    private ArrayList rearmSeverityList;
    private String rearmMatchString;

    public long getRuleID() {
        return ruleID;
    }

    public void setRuleID(long ruleID) {
        this.ruleID = ruleID;
    }

    public void setRuleID(Long ruleID) {
        this.ruleID = ruleID == null ? -1 : ruleID.longValue();
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFacilityID() {
        return facilityID;
    }

    public void setFacilityID(String facilityID) {
        this.facilityID = facilityID;
    }

    /**
     * The syslog severities (upper case names) the rule matches.
     */
    public ArrayList getSeverityList() {
        return severityList;
    }

    public void setSeverityList(ArrayList severityList) {
        this.severityList = severityList;
    }

    public String getMatchString() {
        return matchString;
    }

    public void setMatchString(String matchString) {
        this.matchString = matchString;
    }

    public int getAlertSeverity() {
        return alertSeverity;
    }

    public void setAlertSeverity(int alertSeverity) {
        this.alertSeverity = alertSeverity;
    }

    public String getAlarmMessage() {
        return alarmMessage;
    }

    public void setAlarmMessage(String alarmMessage) {
        this.alarmMessage = alarmMessage;
    }

    public int getConsecutiveTime() {
        return consecutiveTime;
    }

    public void setConsecutiveTime(int consecutiveTime) {
        this.consecutiveTime = consecutiveTime;
    }

    public void setConsecutiveTime(Integer consecutiveTime) {
        this.consecutiveTime = consecutiveTime == null ? 0 : consecutiveTime.intValue();
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(Integer timeInterval) {
        this.timeInterval = timeInterval == null ? 0 : timeInterval.intValue();
    }

    public String getRearmFacilityID() {
        return rearmFacilityID;
    }

    public void setRearmFacilityID(String rearmFacilityID) {
        this.rearmFacilityID = rearmFacilityID;
    }

    public ArrayList getRearmSeverityList() {
        return rearmSeverityList;
    }

    public void setRearmSeverityList(ArrayList rearmSeverityList) {
        this.rearmSeverityList = rearmSeverityList;
    }

    public String getRearmMatchString() {
        return rearmMatchString;
    }

    public void setRearmMatchString(String rearmMatchString) {
        this.rearmMatchString = rearmMatchString;
    }

    /**
     * Whether the rule has clear criteria.
     */
    public boolean isRearmSet() {
        return rearmSeverityList != null;
    }

    /**
     * Leaves out the alarm, count, interval and rearm fields.
     */
    public String toString() {
        return "SysLogRule[" + ruleID + ", " + ruleName + ", facility=" + facilityID + ", severities=" + severityList + ", match=" + matchString + "]";
    }
}
