/*
 * Builds a domain controller asset record from the shared identity fields, with the directory type
 * stored under "used_for".
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A domain controller and its directory type.
 */
public class ServiceNowDomainController extends ServiceNowAssetModel {

    public ServiceNowDomainController(String manufacturer, String ipAddress, String dnsName, String serialNumber, String description, String serviceTag, String adType) {
        // The model number slot gets null. The service tag and serial number are passed through.
        putCommon(ipAddress, manufacturer, dnsName, null, serviceTag, description, serialNumber);
        put("used_for", adType);
    }
}
