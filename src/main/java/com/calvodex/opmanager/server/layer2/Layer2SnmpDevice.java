package com.calvodex.opmanager.server.layer2;

import com.calvodex.opmanager.server.util.SnmpDevice;

/**
 * A device asked over SNMP while a layer 2 map is discovered: the SNMP settings, the map it
 * belongs to, the kind of device the discovery found it to be, and why it could not be used.
 */
public class Layer2SnmpDevice extends SnmpDevice {

    /**
     * Null until the device is tied to a map, the field being a Long.
     */
    private Long mapId;
    private int type;
    /**
     * Null while nothing has kept the device from being used.
     */
    private String error;

    public Long getMapId() {
        return mapId;
    }

    public void setMapId(Long mapId) {
        this.mapId = mapId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
