package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Steps of the discovery API that follow the addition of a device.
 */
public class DiscoveryApiUtil {

    /** Inventory level of the first read of a VMware server: its clusters and hosts. */
    private static final int BASIC_INVENTORY = 2;

    /**
     * The clusters and hosts of a VMware server just added (vCenter or ESX host, its
     * discoveryVType), read with its credentials: entitydetails, cluster_first_node and
     * host_first_node, or ErrorMessage when they could not be read.
     */
    public Map getVMwareInventoryDevices(String dnsName, String moName, String[] credNames, String discoveryVType) {
        // An exception and a null inventory both end in the same ErrorMessage map below.
        try {
            // The credential the server was added with is mapped to it; the first of the names
            // given when none is.
            VMwareCredInfo credInfo = VMwareCredentialUtil.getInstance().getVMwareServerCredential(dnsName);
            List<VMwareCredInfo> credList = VMwareCredentialUtil.getVMwareCredList(credNames);
            // If no credential is mapped and no names match, credInfo stays null and is passed on
            // as null.
            if (credInfo == null && !credList.isEmpty()) {
                credInfo = credList.get(0);
            }
            Map inventory = VMManagerDiscoveryUtil.checkAndGetBasicVMwareInventory(dnsName, moName, credInfo, BASIC_INVENTORY, discoveryVType);
            if (inventory != null) {
                return inventory;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryApiUtil :: Unable to read the VMware inventory of " + moName, e);
        }
        Map error = new HashMap();
        error.put("ErrorMessage", NmsUtil.GetString("webclient.vmware.inventory.fetch.failed"));
        return error;
    }
}
