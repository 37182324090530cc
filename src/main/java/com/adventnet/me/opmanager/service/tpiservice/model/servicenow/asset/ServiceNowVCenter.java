/*
 * Builds a vCenter record from its connection and version details, and holds the ESX host models
 * it manages in a list kept apart from the put fields.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A VMware vCenter server, with the ESX hosts it manages.
 */
public class ServiceNowVCenter extends ServiceNowAssetModel {

    /**
     * Never null: set to an empty list here, and setVmWareHostList replaces a null argument with a
     * new empty list.
     */
    private List<ServiceNowVMWareHost> vmWareHostList = new ArrayList<ServiceNowVMWareHost>();

    public ServiceNowVCenter(String url, String instanceUuid, String version, String ipAddress, String dnsName, String productType, String buildNumber) {
        put("url", url);
        put("instance_uuid", instanceUuid);
        put("version", version);
        put("ip_address", ipAddress);
        // The DNS name is stored under fqdn and the product type under short_description.
        put("fqdn", dnsName);
        put("short_description", productType);
        put("build", buildNumber);
    }

    public List<ServiceNowVMWareHost> getVmWareHostList() {
        return vmWareHostList;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setVmWareHostList(List<ServiceNowVMWareHost> vmWareHostList) {
        this.vmWareHostList = vmWareHostList != null ? vmWareHostList : new ArrayList<ServiceNowVMWareHost>();
    }
}
