/*
 * Builds a desktop asset record. The shared identity fields go through putCommon, and os,
 * os_version, ram and disk_space are added after them.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A desktop computer.
 */
public class ServiceNowDesktop extends ServiceNowAssetModel {

    public ServiceNowDesktop(String manufacturer, String os, String serialNumber, String ram, String description, String ipAddress, String hardDiskSize, String dnsName, String serviceTag, String osVersion) {
        // The model number slot of putCommon gets null, because a desktop is built without one.
        putCommon(ipAddress, manufacturer, dnsName, null, serviceTag, description, serialNumber);
        put("os", os);
        put("os_version", osVersion);
        put("ram", ram);
        put("disk_space", hardDiskSize);
    }
}
