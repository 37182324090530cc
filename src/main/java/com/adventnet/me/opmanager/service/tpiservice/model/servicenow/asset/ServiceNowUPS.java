/*
 * Builds a UPS record in one step: the shared identity fields go through putCommon, and the three
 * power readings are stored as strings under their own keys.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * An uninterruptible power supply with its battery status and output.
 */
public class ServiceNowUPS extends ServiceNowAssetModel {

    public ServiceNowUPS(String manufacturer, String ipAddress, String dnsName, String description, String modelNumber, String serialNumber, String serviceTag, String batteryStatus, String outputCurrent, String outputVolts) {
        // putCommon takes ipAddress before manufacturer, the reverse of this constructor's
        // parameter order.
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, serviceTag, description, serialNumber);
        put("battery_status", batteryStatus);
        put("output_current", outputCurrent);
        put("output_voltage", outputVolts);
    }
}
