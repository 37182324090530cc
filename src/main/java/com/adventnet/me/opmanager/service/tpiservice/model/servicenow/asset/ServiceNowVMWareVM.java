/*
 * Builds a virtual machine record: the constructor stores eight string values, and two setters add
 * the object id and the vCenter link afterwards.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A VMware virtual machine.
 */
public class ServiceNowVMWareVM extends ServiceNowAssetModel {

    public ServiceNowVMWareVM(String ipAddress, String dnsName, String memory, String cpus, String disks, String nics, String instanceUuid, String pathName) {
        put("ip_address", ipAddress);
        put("fqdn", dnsName);
        put("memory", memory);
        put("cpus", cpus);
        put("disks", disks);
        put("nics", nics);
        // The instance UUID goes under vm_instance_uuid, a separate key from the object_id that
        // setVmInstanceId writes.
        put("vm_instance_uuid", instanceUuid);
        put("path", pathName);
    }

    public void setVmInstanceId(String vmInstanceId) {
        put("object_id", vmInstanceId);
    }

    public void setvCenterReference(String vCenterReference) {
        put("vcenter_ref", vCenterReference);
    }
}
