/*
 * Holds the identity of one alarm: device name, entity, alarm id and probe id. It is built either
 * from a Properties map or from an Alert plus a probe id, and after that it is only read through
 * getters.
 */
package com.me.opmanager.server.cache;

import com.adventnet.nms.alertdb.Alert;

import java.util.Properties;

public class AlarmCache {

    private String deviceName;
    private String entity;
    private String alarmID;
    private Long probeID;

    private AlarmCache() {

    }

    public AlarmCache(Properties prop) throws Exception {
        this();
        // Throws NumberFormatException when "probeID" is missing or not numeric, so no object is
        // created without a probe id.
        this.probeID = Long.parseLong((String) prop.get("probeID"));
        this.entity = (String) prop.get("entity");
        this.deviceName = (String) prop.get("source");
        this.alarmID = (String) prop.get("id");
    }

    public AlarmCache(Alert alert, Long probeID) {
        this();
        this.probeID = probeID;
        this.entity = alert.getEntity();
        this.deviceName = alert.getSource();
        // The int alert id is stored as its decimal text, e.g. 42 becomes "42", to match the
        // String keys used for id lookups.
        this.alarmID = Integer.toString(alert.getId());

    }

    public java.lang.Long getProbeID() {
        return probeID;
    }

    public String getEntity() {
        return entity;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAlarmID() {
        return alarmID;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[entity=").append(entity).append(", AlarmID=").append(alarmID).append(", eeProbeID=").append(probeID)
                .append(", deviceName=").append(deviceName);
        sb.append("]");
        return sb.toString();
    }

}
