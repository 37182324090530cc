/*
 * Records a VMware distributed switch's configuration in configProps: its uuid, its port counts,
 * its switch IP address and the product vendor taken from its summary.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.DVSConfigInfo;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VmwareDistributedVirtualSwitch;

import java.util.HashMap;

public class VwDVSwitchObject extends VwEntityObject {
    public VwDVSwitchObject() {
    }

    public VwDVSwitchObject(ManagedEntity mEntity) {
        super(mEntity);
        setMObjectProperties(mEntity);
    }

    protected void setMObjectProperties(ManagedEntity mEntity) {
        VmwareDistributedVirtualSwitch dvSwitchEntity = (VmwareDistributedVirtualSwitch) mEntity;
        configProps = new HashMap<String, Object>(5);

        DVSConfigInfo configInfo = dvSwitchEntity.getConfig();
        // With no config the map stays a new, empty HashMap rather than the shared immutable
        // default, and none of the keys are present.
        if (configInfo == null) {
        	return;
        }
        configProps.put("uuid", configInfo.getUuid());
        configProps.put("numPorts", configInfo.getNumPorts());
        configProps.put("maxPorts", configInfo.getMaxPorts());
        configProps.put("switchIpAddress", configInfo.getSwitchIpAddress());
        configProps.put("vendor", dvSwitchEntity.getSummary().getProductInfo().getVendor());
    }
}
