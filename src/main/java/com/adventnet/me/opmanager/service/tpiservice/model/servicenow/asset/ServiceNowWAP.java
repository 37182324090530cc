/*
 * Builds a wireless access point record from the shared identity fields plus its MAC address and
 * channel.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A wireless access point.
 */
public class ServiceNowWAP extends ServiceNowAssetModel {

    public ServiceNowWAP(String ipAddress, String manufacturer, String macAddress, String dnsName, String description, String channel, String modelNumber) {
        // Passes null for the service tag and serial number, which this constructor does not take.
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, null, description, null);
        put("mac_address", macAddress);
        put("channel", channel);
    }
}
