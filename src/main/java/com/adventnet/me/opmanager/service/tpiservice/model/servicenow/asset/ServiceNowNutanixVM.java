/*
 * Builds a Nutanix virtual machine record from address, memory, disk, NIC and CPU values.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A Nutanix virtual machine.
 */
public class ServiceNowNutanixVM extends ServiceNowAssetModel {

    public ServiceNowNutanixVM(String ipAddress, String dnsName, String memory, String disks, String nics, String cpus, String vmId, String uuid) {
        put("ip_address", ipAddress);
        put("fqdn", dnsName);
        put("memory", memory);
        // The disks argument is stored as "disks_size".
        put("disks_size", disks);
        put("nics", nics);
        put("cpus", cpus);
        // vmId and uuid are kept under separate keys, "vm_id" and "object_id".
        put("vm_id", vmId);
        put("object_id", uuid);
    }
}
