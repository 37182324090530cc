/*
 * A managed object that keeps its own name, IP address, category and DNS name. These are added to,
 * or taken from, the properties the base ManagedObject handles.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

public class ExternalObject extends ManagedObject {
    private Long moid;
    private String name;
    private String ipAddress;
    private String category;
    private String dnsName;

    public void setIPAddress(String ipAddr) {
        ipAddress = ipAddr;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public void setDNSName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getDNSName() {
        return dnsName;
    }

   
    /**
     * Only non-null fields are added, on top of whatever the base class supplies for the same
     * keys.
     */
    public Properties getProperties() {
        Properties props = super.getProperties();
        if (name != null) props.put("name", name);
        if (ipAddress != null) props.put("ipAddress", ipAddress);
        if (category != null) props.put("category", category);
        if (dnsName != null) props.put("dnsName", dnsName);
        return props;
    }

   
    /**
     * ipAddress, category and dnsName are removed from the caller's map before it reaches the base
     * class, so the caller's map is changed. name is copied but also left in place for the base
     * class.
     */
    public void setProperties(Properties props) {
        String propName = null;
        if ((propName = props.getProperty("name")) != null) {
            name = propName;
        }
        if ((propName = props.getProperty("ipAddress")) != null) {
            ipAddress = propName;
            props.remove("ipAddress");
        }
        if ((propName = props.getProperty("category")) != null) {
            category = propName;
            props.remove("category");
        }
        if ((propName = props.getProperty("dnsName")) != null) {
            dnsName = propName;
            props.remove("dnsName");
        }
        super.setProperties(props);
    }
}
