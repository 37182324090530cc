package com.adventnet.me.opmanager.server.lan.ups;

import java.util.HashMap;

/**
 * One UPS parameter: the OID it is read from and, by raw value, how each value is shown
 * (MonitorObject).
 */
public class ParamObject {

    private String oid = null;
    /**
     * Keyed by raw value. The getter returns this map itself, and setMonitorProps replaces it
     * outright.
     */
    private HashMap monitorProps = new HashMap();

    public String getOID() {
        return oid;
    }

    public void setOID(String oid) {
        this.oid = oid;
    }

    public HashMap getMonitorProps() {
        return monitorProps;
    }

    public void setMonitorProps(HashMap monitorProps) {
        this.monitorProps = monitorProps;
    }
}
