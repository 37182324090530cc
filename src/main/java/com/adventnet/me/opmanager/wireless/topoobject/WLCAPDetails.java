/*
 * Holds the details of one access point and converts them to and from a Properties map. moID is
 * kept only through its own getter and setter and takes no part in that conversion.
 */
package com.adventnet.me.opmanager.wireless.topoobject;

import java.util.Properties;

public class WLCAPDetails {

    private String macAddress;
    private String ipAddress;
    private String channel;
    private String macInDecimal;
    private String advanceMonitoring;
    private String reportServer;
    private Long moID;

    public WLCAPDetails() {
    }

    public String getReportServer() {
        return reportServer;
    }

    public void setReportServer(String reportServer) {
        this.reportServer = reportServer;
    }
    
    /**
     * These accessors read and write the advanceMonitoring field, which travels under the
     * ADVANCEMONITORING key.
     */
    public String getOpmObjectAdded() {
        return advanceMonitoring;
    }

    public void setOpmObjectAdded(String opmObjectAdded) {
        this.advanceMonitoring = opmObjectAdded;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Properties getProperties() {
        // Only non-null fields are written. The IP address goes out under ipAddress, while the
        // other fields use upper-case keys.
        Properties props = new Properties();
        if (macAddress != null) {
            props.put("MACADDRESS", macAddress);
        }
        if (ipAddress != null) {
            props.put("ipAddress", ipAddress);
        }
        if (channel != null) {
            props.put("CHANNEL", channel);
        }
        if(macInDecimal != null){
            props.put("MACINDECIMAL", macInDecimal);
        }
        if (advanceMonitoring != null) {
            props.put("ADVANCEMONITORING", advanceMonitoring);
        }
        if (reportServer != null) {
            props.put("REPORTSERVER", reportServer);
        }
        
        return props;
    }

    public void setProperties(Properties props) {
        // A missing key leaves the current field value in place, so this call merges into the
        // object rather than resetting it.
        String propName = null;
        if ((propName = props.getProperty("MACADDRESS")) != null) {
            this.macAddress = propName;
        }
        // IPADDRESS wins over ipAddress: with IPADDRESS=a and ipAddress=b the field becomes a.
        // ipAddress is used only when IPADDRESS is absent, which lets the output of getProperties
        // be read back.
        if ((propName = props.getProperty("IPADDRESS", props.getProperty("ipAddress"))) != null) {
            this.ipAddress = propName;
        }
        if ((propName = props.getProperty("CHANNEL")) != null) {
            this.channel = propName;
        }
        if ((propName = props.getProperty("MACINDECIMAL")) != null) {
            this.macInDecimal = propName;
        }
        if ((propName = props.getProperty("ADVANCEMONITORING")) != null) {
            this.advanceMonitoring = propName;
        }
        
        if ((propName = props.getProperty("REPORTSERVER")) != null) {
            this.reportServer = propName;
        }
    }

    public Long getMoID() {
        return moID;
    }

    public void setMoID(Long moID) {
        this.moID = moID;
    }

    public String getMacInDecimal() {
        return macInDecimal;
    }

    public void setMacInDecimal(String macInDecimal) {
        this.macInDecimal = macInDecimal;
    }
}
