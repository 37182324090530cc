/*
 * Builds a Nutanix cluster record from version, address, NCC version, UUID as object_id and
 * cluster id, set directly with put rather than putCommon. Hosts, storage containers and storage
 * pools are held in three separate lists outside the record's fields. Each list starts empty, and
 * each setter turns a null into a new empty list, so no getter ever returns null.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A Nutanix cluster, with its hosts, storage containers and storage pools.
 */
public class ServiceNowNutanixCluster extends ServiceNowAssetModel {

    /**
     * Each getter returns its live list, so a caller may fill a list by adding to it instead of
     * calling the setter.
     */
    private List<ServiceNowNutanixHost> hosts = new ArrayList<ServiceNowNutanixHost>();
    private List<ServiceNowNutanixStorageContainer> storageContainers = new ArrayList<ServiceNowNutanixStorageContainer>();
    private List<ServiceNowNutanixStoragePool> storagePools = new ArrayList<ServiceNowNutanixStoragePool>();

    public ServiceNowNutanixCluster(String aosVersion, String ipAddress, String dnsName, String nccVersion, String uuid, String clusterId) {
        // The AOS version is stored under the generic "version" key.
        put("version", aosVersion);
        put("ip_address", ipAddress);
        put("fqdn", dnsName);
        put("ncc_version", nccVersion);
        put("object_id", uuid);
        put("cluster_id", clusterId);
    }

    public List<ServiceNowNutanixHost> getHosts() {
        return hosts;
    }

    public void setHosts(List<ServiceNowNutanixHost> hosts) {
        this.hosts = hosts != null ? hosts : new ArrayList<ServiceNowNutanixHost>();
    }

    public List<ServiceNowNutanixStorageContainer> getStorageContainers() {
        return storageContainers;
    }

    public void setStorageContainers(List<ServiceNowNutanixStorageContainer> storageContainers) {
        this.storageContainers = storageContainers != null ? storageContainers : new ArrayList<ServiceNowNutanixStorageContainer>();
    }

    public List<ServiceNowNutanixStoragePool> getStoragePools() {
        return storagePools;
    }

    public void setStoragePools(List<ServiceNowNutanixStoragePool> storagePools) {
        this.storagePools = storagePools != null ? storagePools : new ArrayList<ServiceNowNutanixStoragePool>();
    }
}
