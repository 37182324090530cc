package com.calvodex.opmanager.server.vlan.discovery;

import com.calvodex.opmanager.server.util.SnmpDevice;

/**
 * What a VLAN retriever needs to read the VLANs of one switch: the switch's managed object
 * name and id, its vendor, and the SNMP device built from the credential that answered.
 */
public class VlanDiscoveryParams {

    /**
     * All fields are final, but snmpDevice is the caller's object as given, so later changes to it
     * are seen by the retriever.
     */
    private final String switchName;
    private final long switchMoId;
    private final String vendorName;
    private final SnmpDevice snmpDevice;

    public VlanDiscoveryParams(String switchName, long switchMoId, String vendorName, SnmpDevice snmpDevice) {
        this.switchName = switchName;
        this.switchMoId = switchMoId;
        this.vendorName = vendorName;
        this.snmpDevice = snmpDevice;
    }

    public String getSwitchName() {
        return switchName;
    }

    public long getSwitchMoId() {
        return switchMoId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public SnmpDevice getSnmpDevice() {
        return snmpDevice;
    }
}
