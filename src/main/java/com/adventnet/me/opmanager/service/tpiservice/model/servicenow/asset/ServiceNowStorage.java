/*
 * Builds a storage server record from the seven shared identity fields alone. Every putCommon slot
 * is filled from an argument.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A storage server.
 */
public class ServiceNowStorage extends ServiceNowAssetModel {

    public ServiceNowStorage(String ipAddress, String manufacturer, String dnsName, String modelNumber, String serviceTag, String description, String serialNumber) {
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, serviceTag, description, serialNumber);
    }
}
