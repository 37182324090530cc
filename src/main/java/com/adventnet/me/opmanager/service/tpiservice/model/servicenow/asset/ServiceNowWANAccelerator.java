/*
 * Builds a WAN accelerator record from the shared identity fields alone, passing its seven
 * arguments to putCommon in the order it receives them.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A WAN accelerator.
 */
public class ServiceNowWANAccelerator extends ServiceNowAssetModel {

    public ServiceNowWANAccelerator(String ipAddress, String manufacturer, String dnsName, String modelNumber, String serviceTag, String description, String serialNumber) {
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, serviceTag, description, serialNumber);
    }
}
