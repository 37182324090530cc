/*
 * Builds a tape library record from the seven shared identity fields alone. Every putCommon slot
 * is filled from an argument.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A tape library.
 */
public class ServiceNowTapeLibrary extends ServiceNowAssetModel {

    public ServiceNowTapeLibrary(String ipAddress, String manufacturer, String dnsName, String modelNumber, String serviceTag, String description, String serialNumber) {
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, serviceTag, description, serialNumber);
    }
}
