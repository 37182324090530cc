/*
 * Builds a wireless device record: the identity fields go through putCommon, and six more values
 * follow under their own keys.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A wireless LAN controller or other wireless device; the device type is the category.
 */
public class ServiceNowWireless extends ServiceNowAssetModel {

    public ServiceNowWireless(String ipAddress, String manufacturer, String dnsName, String description, String macAddress, String serviceTag, String location, String serialNumber, String softwareVersion, String modelNumber, String interfaceCount, String channel, String category) {
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, serviceTag, description, serialNumber);
        put("mac_address", macAddress);
        put("location", location);
        // The software version is stored as firmware_version, the interface count as ports, and
        // further down the category argument as device_type.
        put("firmware_version", softwareVersion);
        put("ports", interfaceCount);
        put("channel", channel);
        put("device_type", category);
    }
}
