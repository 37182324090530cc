/* Stand-in for the device-configuration library's device: address, type codes and SNMP credentials as set. */
package com.adventnet.wifi.mediation;

public class Device {
    private final String ipAddress;
    private final int deviceCategory;
    private final int deviceType;
    private SNMPCredentials snmpCredentials;

    public Device(String ipAddress, int deviceCategory, int deviceType) {
        this.ipAddress = ipAddress;
        this.deviceCategory = deviceCategory;
        this.deviceType = deviceType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getDeviceCategory() {
        return deviceCategory;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public SNMPCredentials getSNMPCredentials() {
        return snmpCredentials;
    }

    public void setSNMPCredentials(SNMPCredentials snmpCredentials) {
        this.snmpCredentials = snmpCredentials;
    }
}
