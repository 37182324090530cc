/*
 * Builds an ESX host record from thirteen string values in its constructor, then links it to its
 * vCenter through setvCenterReference and holds its virtual machines in a list kept apart from the
 * put fields. The host sits between ServiceNowVCenter, whose list holds it, and
 * ServiceNowVMWareVM, which it holds.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A VMware ESX host, with its virtual machines and the vCenter it belongs to.
 */
public class ServiceNowVMWareHost extends ServiceNowAssetModel {

    /**
     * Never null: empty at first, and setVmList replaces a null argument with a new empty list.
     */
    private List<ServiceNowVMWareVM> vmList = new ArrayList<ServiceNowVMWareVM>();

    public ServiceNowVMWareHost(String connectionStatus, String cpuCoreCount, String cpuName, String cpuType, String cpuCount, String cpuSpeed, String cpuThreads, String dnsName, String ipAddress, String ram, String osType, String powerState, String manufacturer) {
        put("connection_state", connectionStatus);
        put("cpu_core_count", cpuCoreCount);
        put("cpu_name", cpuName);
        put("cpu_type", cpuType);
        put("cpu_count", cpuCount);
        put("cpu_speed", cpuSpeed);
        // The thread count is stored under cpu_core_thread.
        put("cpu_core_thread", cpuThreads);
        put("fqdn", dnsName);
        put("ip_address", ipAddress);
        put("ram", ram);
        put("os", osType);
        put("power_state", powerState);
        put("manufacturer", manufacturer);
    }

    /**
     * Writes the same vcenter_ref key that ServiceNowVMWareVM uses for its vCenter link.
     */
    public void setvCenterReference(String vCenterReference) {
        put("vcenter_ref", vCenterReference);
    }

    public List<ServiceNowVMWareVM> getVmList() {
        return vmList;
    }

    public void setVmList(List<ServiceNowVMWareVM> vmList) {
        this.vmList = vmList != null ? vmList : new ArrayList<ServiceNowVMWareVM>();
    }
}
