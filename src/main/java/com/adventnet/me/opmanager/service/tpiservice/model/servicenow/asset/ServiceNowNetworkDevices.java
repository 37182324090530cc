/*
 * Builds a network device record from the shared fields, plus location, the interface count under
 * "ports" and the category under "device_type".
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A router, switch or firewall; the device type is the category.
 */
public class ServiceNowNetworkDevices extends ServiceNowAssetModel {

    public ServiceNowNetworkDevices(String manufacturer, String ipAddress, String serialNumber, String dnsName, String serviceTag, String description, String location, String modelNumber, String interfaceCount, String category) {
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, serviceTag, description, serialNumber);
        put("location", location);
        // The interface count is stored as text under "ports", not as a list of port records.
        put("ports", interfaceCount);
        put("device_type", category);
    }
}
