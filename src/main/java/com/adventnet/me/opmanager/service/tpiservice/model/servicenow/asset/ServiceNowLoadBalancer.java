/*
 * Builds a load balancer record from the seven shared identity fields alone. Every putCommon slot
 * is filled from an argument.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A load balancer.
 */
public class ServiceNowLoadBalancer extends ServiceNowAssetModel {

    public ServiceNowLoadBalancer(String ipAddress, String manufacturer, String dnsName, String modelNumber, String serviceTag, String description, String serialNumber) {
        putCommon(ipAddress, manufacturer, dnsName, modelNumber, serviceTag, description, serialNumber);
    }
}
