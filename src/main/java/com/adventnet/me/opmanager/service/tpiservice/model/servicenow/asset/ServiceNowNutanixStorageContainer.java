/*
 * Builds a Nutanix storage container record from its storage settings, with the container id
 * stored as object_id.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A storage container of a Nutanix cluster.
 */
public class ServiceNowNutanixStorageContainer extends ServiceNowAssetModel {

    public ServiceNowNutanixStorageContainer(String cacheDeduplication, String capacity, String compression, String erasureCoding, String replicationFactor, String containerId) {
        put("cache_deduplication", cacheDeduplication);
        put("capacity", capacity);
        put("compression", compression);
        put("erasure_coding", erasureCoding);
        put("replication_factor", replicationFactor);
        // The container id is stored as object_id, the same key the pool, cluster and VM records
        // use.
        put("object_id", containerId);
    }
}
