/*
 * Builds a Nutanix host record from address, disk, CPU and description values set directly. Its
 * virtual machines are held in a separate list.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A Nutanix host, with its virtual machines.
 */
public class ServiceNowNutanixHost extends ServiceNowAssetModel {

    private List<ServiceNowNutanixVM> vms = new ArrayList<ServiceNowNutanixVM>();

    public ServiceNowNutanixHost(String ipAddress, String dnsName, String diskSpace, String cpuCoreCount, String description, String cpuName, String cpuType) {
        put("ip_address", ipAddress);
        put("fqdn", dnsName);
        put("disk_space", diskSpace);
        put("cpu_core_count", cpuCoreCount);
        // The description goes under "short_description" here, set directly rather than through
        // putCommon.
        put("short_description", description);
        put("cpu_name", cpuName);
        put("cpu_type", cpuType);
    }

    public List<ServiceNowNutanixVM> getVms() {
        return vms;
    }

    public void setVms(List<ServiceNowNutanixVM> vms) {
        // A null list becomes an empty one, so getVms never returns null.
        this.vms = vms != null ? vms : new ArrayList<ServiceNowNutanixVM>();
    }
}
