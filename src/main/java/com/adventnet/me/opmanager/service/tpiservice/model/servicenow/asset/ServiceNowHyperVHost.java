/*
 * Builds a Hyper-V host record from the shared fields plus OS, CPU, RAM, the is_host flag and the
 * UUID as object_id. Its virtual machines are kept in a separate list, outside the record's
 * fields.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A Hyper-V host, with its virtual machines.
 */
public class ServiceNowHyperVHost extends ServiceNowAssetModel {

    private List<ServiceNowHyperVVm> vms = new ArrayList<ServiceNowHyperVVm>();

    public ServiceNowHyperVHost(String ipAddress, String description, String dnsName, String manufacturer, String serialNumber, String os, String cpuCoreCount, String cpuSpeed, String cpuName, String cpuType, String ram, boolean isHost, String uuid) {
        // Both the model number and service tag slots of putCommon get null.
        putCommon(ipAddress, manufacturer, dnsName, null, null, description, serialNumber);
        put("os", os);
        put("cpu_core_count", cpuCoreCount);
        put("cpu_speed", cpuSpeed);
        put("cpu_name", cpuName);
        put("cpu_type", cpuType);
        put("ram", ram);
        // isHost is a primitive, so it is always stored as true or false.
        put("is_host", isHost);
        put("object_id", uuid);
    }

    public List<ServiceNowHyperVVm> getVms() {
        return vms;
    }

    public void setVms(List<ServiceNowHyperVVm> vms) {
        // A null list becomes an empty one. Together with the field's initial value, this means
        // getVms never returns null.
        this.vms = vms != null ? vms : new ArrayList<ServiceNowHyperVVm>();
    }
}
