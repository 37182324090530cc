/*
 * Builds a server record from the shared fields plus RAM, disk, OS details and the virtual flag.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A server.
 */
public class ServiceNowServer extends ServiceNowAssetModel {

    public ServiceNowServer(String manufacturer, String ipAddress, String dnsName, String serialNumber, String description, String ram, String hardDiskSize, String os, String serviceTag, boolean virtual, String osVersion) {
        // The model number slot gets null, because a server is built without one.
        putCommon(ipAddress, manufacturer, dnsName, null, serviceTag, description, serialNumber);
        put("ram", ram);
        put("disk_space", hardDiskSize);
        put("os", os);
        put("os_version", osVersion);
        // virtual is a primitive, so it is always stored as true or false.
        put("virtual", virtual);
    }
}
