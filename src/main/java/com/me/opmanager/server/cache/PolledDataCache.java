/*
 * Holds per-polled-item state between polls: the last counter and time values, the failure count
 * and threshold, the previous severity and the last collected value. The first constructor leaves
 * the time at 0 and no collected value; the second also takes a time and a map of collected
 * values, which setLastCollectedValueUsingMap either reduces to a single object or keeps as a map.
 */
package com.me.opmanager.server.cache;

import java.util.HashMap;
import java.util.Map;

public class PolledDataCache {

    private final Long id;
    private long lastTimeValue = 0L;
    private long lastCounterValue = 0L;
    /**
     * -1 is only the field default; both constructors overwrite it.
     */
    private int numericType = -1;
    private int failureCount = 0;
    private int failureThreshold = 0;
    private int previousSeverity;
    private final String protocol;
    /**
     * String.matches needs the whole protocol to equal one alternative, so "RAID" matches but
     * "RAID_X" does not.
     */
    private static String storageProtocolRegex = "CLARiiON|ThreePAR|Symmetrix|LSI|EVA|RAID|IBM_SVC|"
            + "EMCVNX_FILE|EMCISILON|SMIS|HPMSAP2000|"
            + "FCSwitchSensor|"
            + "PURE_STORAGE_STATS|EMC_UNITY|"
            + "StorageRESTAPI|StorageSMI";
    /**
     * Holds either a single unwrapped value or the whole map passed in, depending on
     * setLastCollectedValueUsingMap.
     */
    private Object lastCollectedValue = null;

    /**
     * Takes no time value, so lastTimeValue stays 0 and lastCollectedValue stays null until set.
     */
    public PolledDataCache(long id, int numericType, int failureThreshold, int failureCount, int previousSeverity, long previousData, String protocol) {
        this.id = id;
        this.numericType = numericType;
        this.failureThreshold = failureThreshold;
        this.failureCount = failureCount;
        this.previousSeverity = previousSeverity;
        this.lastCounterValue = previousData;
        this.protocol = protocol;
    }

    /**
     * The map is applied after protocol is assigned, because the filtering in
     * setLastCollectedValueUsingMap reads it.
     */
    public PolledDataCache(long id, int numericType, int failureThreshold, int failureCount, int previousSeverity, long previousData, long previousTime, String protocol, Map<String, Object> collectedValuesMap) {
        this.id = id;
        this.numericType = numericType;
        this.failureThreshold = failureThreshold;
        this.failureCount = failureCount;
        this.previousSeverity = previousSeverity;
        this.lastCounterValue = previousData;
        this.lastTimeValue = previousTime;
        this.protocol = protocol;
        setLastCollectedValueUsingMap(collectedValuesMap);
    }

    public Long getId() {
        return id;
    }

    public int getNumericType() {
        return numericType;
    }

    public void setNumericType(int numericType) {
        this.numericType = numericType;
    }

    public long getLastTimeValue() {
        return lastTimeValue;
    }

    public void setLastTimeValue(long lastTimeValue) {
        this.lastTimeValue = lastTimeValue;
    }

    public long getLastCounterValue() {
        return lastCounterValue;
    }

    public void setLastCounterValue(long lastCounterValue) {
        this.lastCounterValue = lastCounterValue;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public int getFailureThreshold() {
        return failureThreshold;
    }

    public void setFailureThreshold(int failureThreshold) {
        this.failureThreshold = failureThreshold;
    }

    public int getPreviousSeverity() {
        return previousSeverity;
    }

    public void setPreviousSeverity(int previousSeverity) {
        this.previousSeverity = previousSeverity;
    }

    public Object getLastCollectedValue() {
        return lastCollectedValue;
    }

    /**
     * Null or empty input clears the value. For SPOLL without a Device or Packet_Loss key, and for
     * any protocol matched by the storage regex, the method returns early and keeps the previous
     * value. A single entry keyed "-1" is unwrapped, so {"-1": 42L} stores 42L; any other map,
     * such as {"eth0": 5}, is stored by reference, so later changes to it are visible here.
     */
    public void setLastCollectedValueUsingMap(Map<String, Object> lastCollectedValuesMap) {
        if (lastCollectedValuesMap == null || lastCollectedValuesMap.isEmpty()) {
            lastCollectedValue = null;
            return;
        }
        if ("SPOLL".equals(protocol) && !lastCollectedValuesMap.containsKey("Device") && !lastCollectedValuesMap.containsKey("Packet_Loss")) {
            return;
        }
        if (protocol.matches(storageProtocolRegex)) {
            return;
        }
        // Size is 1, so the loop runs once and only reads that single key.
        if (lastCollectedValuesMap.size() == 1) {
            for (String key : lastCollectedValuesMap.keySet()) {
                if (key.equals("-1")) {
                    lastCollectedValue = lastCollectedValuesMap.get(key);
                } else {
                    lastCollectedValue = lastCollectedValuesMap;
                }
            }
        } else {
            this.lastCollectedValue = lastCollectedValuesMap;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{ID=").append(this.id);
        sb.append(", Protocol=").append(this.protocol);
        sb.append(", LastTimeValue=").append(this.lastTimeValue);
        sb.append(", LastCounterValue=").append(this.lastCounterValue);
        sb.append(", NumericType=").append(this.numericType);
        sb.append(", FailureCount=").append(this.failureCount);
        sb.append(", FailureThreshold=").append(this.failureThreshold);
        sb.append(", PreviousSeverity=").append(this.previousSeverity);
        if(lastCollectedValue != null) {
            // Maps are reported by size only, and a value of any other type, or a Map that is not
            // a HashMap, adds nothing to the output.
            if (this.lastCollectedValue instanceof HashMap) {
                sb.append(", LastCollectedValue(Map)=").append(((HashMap)this.lastCollectedValue).size());
            } else if (this.lastCollectedValue instanceof Long) {
                sb.append(", LastCollectedValue(Long)=").append((Long) this.lastCollectedValue);
            } else if (this.lastCollectedValue instanceof String) {
                sb.append(", LastCollectedValue(String)=").append((String) this.lastCollectedValue);
            } else if (this.lastCollectedValue instanceof Double) {
                sb.append(", LastCollectedValue(Double)=").append((Double) this.lastCollectedValue);
            }
        } else {
            sb.append(", LastCollectedValue(Null)=NULL");
        }
        sb.append("}");
        return sb.toString();
    }
}
