/*
 * Holds what one poll collected for one hardware category of an IPMI device. Named lists go in and
 * out through put and get, and per-sensor detail strings through setSensorDetails and
 * getSensorDetails. The poll also stores the category's ids, suppression flag and status OID here.
 * getSeverityStatus turns a polled status into a numeric severity using the table given by
 * setSeverityStatusMap.
 */
package com.calvodex.opmanager.ipmi;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sensor data collected for one hardware category of an IPMI device in one poll: the lists of
 * sensor names, statuses and values, the category's ids and the table that turns a sensor status
 * into a severity.
 */
public class IPMICollectedInfo {

    /**
     * Fixed at construction, so one instance always belongs to the same device.
     */
    private final long moid;
    private Timestamp timeStamp;
    private String category;
    /**
     * Boxed, while getCategoryID and getParamId return long, so setCategoryID and setParamId must
     * be called before those getters are read.
     */
    private Long categoryID;
    private Long paramId;
    private long componentID;
    private boolean isAlarmSuppressed;
    private String statusOid;
    /**
     * Starts empty and setSeverityStatusMap swaps a null argument for an empty map, so
     * getSeverityStatus can always look up and iterate it.
     */
    private Map severityStatusMap = new HashMap();
    /**
     * Never holds null values, because setSensorDetails removes the key instead; getSensorDetails
     * gives null both for unset and cleared keys.
     */
    private final Map<String, String> sensorDetails = new HashMap<String, String>();
    /**
     * Stores the caller's list objects as given, so later changes to a list show through get;
     * putting the same key again replaces the list.
     */
    private final Map<String, List> collectedLists = new HashMap<String, List>();

    public IPMICollectedInfo(long moid) {
        this.moid = moid;
    }

    public long getMoid() {
        return moid;
    }

    public void put(String key, List values) {
        collectedLists.put(key, values);
    }

    public List get(String key) {
        return collectedLists.get(key);
    }

    public Timestamp getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Timestamp timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(Long categoryID) {
        this.categoryID = categoryID;
    }

    public long getParamId() {
        return paramId;
    }

    public void setParamId(Long paramId) {
        this.paramId = paramId;
    }

    public long getComponentID() {
        return componentID;
    }

    public void setComponentID(long componentID) {
        this.componentID = componentID;
    }

    public boolean getIsAlarmSuppressed() {
        return isAlarmSuppressed;
    }

    public void setIsAlarmSuppressed(boolean isAlarmSuppressed) {
        this.isAlarmSuppressed = isAlarmSuppressed;
    }

    public String getStatusOid() {
        return statusOid;
    }

    public void setStatusOid(String statusOid) {
        this.statusOid = statusOid;
    }

    public void setSensorDetails(String key, String value) {
        if (value == null) {
            sensorDetails.remove(key);
        } else {
            sensorDetails.put(key, value);
        }
    }

    public String getSensorDetails(String key) {
        return sensorDetails.get(key);
    }

    public void setSeverityStatusMap(HashMap severityStatusMap) {
        this.severityStatusMap = severityStatusMap != null ? severityStatusMap : new HashMap();
    }

    /**
     * Severity of a sensor status from the category's severity table, matched without regard to
     * case; -1 when the table has no entry for it.
     */
    public long getSeverityStatus(String sensorStatus) {
        if (sensorStatus == null) {
            return -1;
        }
        // An exact key lookup is tried first; the loop below runs only on a miss.
        Object severity = severityStatusMap.get(sensorStatus);
        if (severity == null) {
            for (Object key : severityStatusMap.keySet()) {
                // Both sides are trimmed before the case-insensitive compare, so status " ok "
                // finds key "OK"; the first matching key in the map's iteration order wins.
                if (sensorStatus.trim().equalsIgnoreCase(String.valueOf(key).trim())) {
                    severity = severityStatusMap.get(key);
                    break;
                }
            }
        }
        if (severity == null) {
            return -1;
        }
        try {
            // The value may be stored as any object; for example "1 " gives 1, while a non-numeric
            // value such as "major" gives -1.
            return Long.parseLong(severity.toString().trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
