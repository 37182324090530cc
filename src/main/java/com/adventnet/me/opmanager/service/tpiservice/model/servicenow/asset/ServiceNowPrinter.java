/*
 * Builds a printer record from the seven shared identity fields. The constructor takes them in a
 * different order from putCommon.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A printer.
 */
public class ServiceNowPrinter extends ServiceNowAssetModel {

    public ServiceNowPrinter(String manufacturer, String ipAddress, String serialNumber, String dnsName, String modelNumber, String serviceTag, String description) {
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, serviceTag, description, serialNumber);
    }
}
