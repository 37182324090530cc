/*
 * Gathers the attributes found for one device during a discovery profile run and flattens them
 * into a Properties map. Unset optional fields are left out of the map.
 */
package com.adventnet.me.opmanager.server.discovery;

import java.util.Properties;

public class DiscoveredDeviceObject {
    /**
     * Unboxed from the Long constructor argument, so a null profile ID throws.
     */
    long profileID;
    public  String name;
    public  String ipAddress;
    public  String category = null;
    public  String deviceType = null;
    public  String displayName = null;
    public  String vendorName = null;
    public  boolean isSnmp = false;
    /**
     * -1 means no credential of that kind is assigned; getProperties still writes the -1.
     */
    long snmpCredentialID = -1;
    long wmiCredentialID = -1;
    long cliCredentialID = -1;
    public  String sysOID = null;
    String sysName = null;
    String sysDesc = null;
    String sysLoc = null;
    String sysContact = null;
    String snmpVersion = null;
    boolean deviceReachable = true;
    Properties prop = new Properties();

    public DiscoveredDeviceObject(Long profileID, String name, String ipAddress) {
        this.profileID = profileID;
        this.name = name;
        this.ipAddress = ipAddress;
    }

    /**
     * name must be non-null because it is lower-cased. Optional strings are added only when set,
     * since Properties rejects null values.
     */
    public Properties getProperties() {
        Properties props = new Properties();
        props.put("profileId", profileID);
        props.put("name", name.toLowerCase());
        props.put("ipAddress", ipAddress);

        if(displayName != null)
            props.put("displayName", displayName);

        if(category != null)
            props.put("category", category);

        if(deviceType != null)
            props.put("deviceType", deviceType);

        if(vendorName != null)
            props.put("vendorName", vendorName);

        if(sysOID != null)
            props.put("sysOID", sysOID);

        if(sysName != null)
            props.put("sysName", sysName);

        if(sysDesc!= null)
            props.put("sysDesc", sysDesc);

        if(sysLoc != null)
            props.put("sysLoc", sysLoc);

        if(sysContact != null)
            props.put("sysContact", sysContact);
        
        // Any assigned SNMP credential forces isSnmp to true, and the field stays true after this
        // call.
        if(snmpCredentialID != -1)
        	isSnmp = true;

        if(snmpVersion != null)
            props.put("snmpVersion", snmpVersion);
        
        props.put("deviceReachable", deviceReachable);
        props.put("isSnmp", isSnmp);
        props.put("snmpCredentialID", snmpCredentialID);
        props.put("wmiCredentialID", wmiCredentialID);
        props.put("cliCredentialID", cliCredentialID);
        return props;
    }
}
