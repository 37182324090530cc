/*
 * Builds a Nutanix storage pool record from its capacity and its id, which is stored as object_id.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A storage pool of a Nutanix cluster.
 */
public class ServiceNowNutanixStoragePool extends ServiceNowAssetModel {

    public ServiceNowNutanixStoragePool(String capacity, String poolId) {
        put("capacity", capacity);
        put("object_id", poolId);
    }
}
