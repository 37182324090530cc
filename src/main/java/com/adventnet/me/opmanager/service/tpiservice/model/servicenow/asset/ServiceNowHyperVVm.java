/*
 * Builds a Hyper-V virtual machine record from its network identity, CPU, disk and NIC values,
 * with the UUID stored as object_id and the OS stored as guest_os.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A Hyper-V virtual machine.
 */
public class ServiceNowHyperVVm extends ServiceNowAssetModel {

    public ServiceNowHyperVVm(String ipAddress, String dnsName, String cpus, String disks, String nics, String uuid, String os) {
        put("ip_address", ipAddress);
        put("fqdn", dnsName);
        put("cpus", cpus);
        put("disks", disks);
        put("nics", nics);
        put("object_id", uuid);
        put("guest_os", os);
    }
}
