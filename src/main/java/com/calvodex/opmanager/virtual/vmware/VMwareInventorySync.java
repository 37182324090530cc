/*
 * Runs one discovery pass against a VMware server and returns whether it was stored. It first
 * records the discovery type, and any preset server type, in the shared VMDiscoveryStatus. It then
 * logs in with the credential and keeps that session in VMwareSessionHandler. Next it reads the
 * server's about details and the entities of each type in ENTITY_TYPES into a map by type and
 * managed object reference. Both go to VMwareStoreData.updateDataIntoDB. setApiCredential must be
 * called before inventorySync. A failed login, read or store raises a discovery-failed event
 * through raiseFailure.
 */
package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.etypes.VwClusterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVPortGroupObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVSwitchObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatacenterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatastoreObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwFolderObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwHostSystemObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwNetworkObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwResourcePoolObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVAppObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVMObject;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualApp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One inventory discovery pass of a vCenter or ESX host: logs in with the credential, reads every
 * entity of the inventory (datacenters, folders, clusters, hosts, resource pools, vApps,
 * datastores, networks, distributed switches and portgroups, virtual machines) and hands them to
 * VMwareStoreData, by entity type and managed object reference. The session stays open for the
 * polls that follow.
 */
public class VMwareInventorySync {

    /**
     * Types are searched in this order, and the result map keeps it. A type's entry holds only
     * entities whose reference type equals it exactly. So a subtype listed here is kept under its
     * own name rather than also under its parent type: ClusterComputeResource under
     * ComputeResource, VirtualApp under ResourcePool, DistributedVirtualPortgroup under Network.
     */
    private static final String[] ENTITY_TYPES = {"Datacenter", "Folder", "ClusterComputeResource", "ComputeResource", "HostSystem", "ResourcePool",
        "VirtualApp", "Datastore", "Network", "VmwareDistributedVirtualSwitch", "DistributedVirtualPortgroup", "VirtualMachine"};

    private final String serverDNS;
    /**
     * Passed to VMDiscoveryStatus and built into the failure event's source entity and message; no
     * value of it changes the flow of this class.
     */
    private final int discoveryType;
    /**
     * Null until setApiCredential is called; while it is null, inventorySync returns false without
     * logging in and without raising an event.
     */
    private VMwareCredInfo apiCredential = null;
    /**
     * When left null, inventorySync derives the server type from the API type the server reports
     * after login.
     */
    private String serverType = null;

    public VMwareInventorySync(String serverDNS, int discoveryType) {
        this.serverDNS = serverDNS;
        this.discoveryType = discoveryType;
    }

    public void setApiCredential(VMwareCredInfo apiCredential) {
        this.apiCredential = apiCredential;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    /**
     * True when the inventory was read and stored; false when the server cannot be logged in to or
     * nothing could be stored.
     */
    public boolean inventorySync() {
        // Used only for the elapsed time logged at the end, which integer division truncates (1999
        // ms logs as 1 second).
        long startTime = System.currentTimeMillis();
        VMDiscoveryStatus discStatus = VMDiscoveryStatus.getInstance();
        // The discovery type and a preset server type are recorded before the credential check, so
        // they are set even when the pass stops for lack of a credential.
        discStatus.setDiscoveryType(serverDNS, discoveryType);
        if (serverType != null) {
            discStatus.setDiscoveryServerType(serverDNS, serverType);
        }
        if (apiCredential == null) {
            VirtualLogger.printErr(1, "VMware Discovery : no credential for " + serverDNS, null);
            return false;
        }
        // The session is kept under the parent managed object name the status holds for this
        // address. VMwareSessionHandler.getSession looks sessions up by managed object name, so
        // polls that use this name find the login already open. putSession logs out a different
        // session held before under the same key.
        String serverMO = discStatus.getParentMOName(serverDNS);
        ServiceInstance si;
        try {
            si = VMwareSessionHandler.getInstance().login(serverDNS, apiCredential);
            VMwareSessionHandler.getInstance().putSession(serverMO, si);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMware Discovery : unable to log in to " + serverDNS, ex);
            raiseFailure();
            return false;
        }
        // Stays false unless the store returns true, so an exception anywhere in reading or
        // storing ends in raiseFailure.
        boolean result = false;
        try {
            AboutInfo about = si.getAboutInfo();
            // Only non-null about values go in, through put, so the store sees an absent key
            // rather than a null value; dnsName is always present.
            Map serverInfo = new HashMap();
            serverInfo.put("dnsName", serverDNS);
            put(serverInfo, "apiType", about.getApiType());
            put(serverInfo, "apiVersion", about.getApiVersion());
            put(serverInfo, "build", about.getBuild());
            put(serverInfo, "instanceUuid", about.getInstanceUuid());
            put(serverInfo, "osType", about.getOsType());
            put(serverInfo, "productLineId", about.getProductLineId());
            put(serverInfo, "vendor", about.getVendor());
            put(serverInfo, "version", about.getVersion());
            // With no preset type, an API type of HostAgent, in any letter case, marks a
            // standalone ESX host. Any other value, including null, marks a vCenter; calling
            // equalsIgnoreCase on the literal keeps a null API type from throwing.
            if (serverType == null) {
                discStatus.setDiscoveryServerType(serverDNS, "HostAgent".equalsIgnoreCase(about.getApiType()) ? "ESX" : "vCenter");
            }

            // Counted only for the log line; types with no converted entity have no entry and add
            // nothing.
            Map<String, Map<String, VwEntityObject>> entityObjects = getEntityObjects(si);
            int count = 0;
            for (Map<String, VwEntityObject> entities : entityObjects.values()) {
                count += entities.size();
            }
            VirtualLogger.printLog(1, "VMware Discovery : " + count + " entities read from " + serverDNS);
            result = new VMwareStoreData().updateDataIntoDB(serverInfo, entityObjects);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMware Discovery : Problem in getting the inventory of " + serverDNS, ex);
            result = false;
        }
        if (!result) {
            raiseFailure();
        }
        VirtualLogger.printLog(1, "Time taken for VMware (re)discovery of " + serverDNS + " : " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
        return result;
    }

    /**
     * Skips null values, so absent server details leave no key in the map.
     */
    private static void put(Map map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private void raiseFailure() {
        // The source entity joins the address and discovery type with an underscore, for example
        // address vc01 with type 2 gives vc01_2, so each discovery type of one server has its own
        // failure source.
        String srcEntity = serverDNS + "_" + discoveryType;
        String message = "VMware server " + serverDNS + " discovery(" + discoveryType + ") failed.";
        OpManagerServerUtil.generateEvent(srcEntity, 1, srcEntity, "VMware-Discovery", message, "VMware-Discovery", serverDNS);
    }

    private Map<String, Map<String, VwEntityObject>> getEntityObjects(ServiceInstance si) throws Exception {
        // LinkedHashMap keeps the ENTITY_TYPES order for the store, and each inner map keeps the
        // order the navigator returned.
        Map<String, Map<String, VwEntityObject>> entityObjects = new LinkedHashMap<String, Map<String, VwEntityObject>>();
        InventoryNavigator navigator = new InventoryNavigator(si.getRootFolder());
        for (String type : ENTITY_TYPES) {
            // A null result means no entity of that type was found, and the type is skipped.
            ManagedEntity[] entities = navigator.searchManagedEntities(type);
            if (entities == null) {
                continue;
            }
            Map<String, VwEntityObject> byMor = new LinkedHashMap<String, VwEntityObject>();
            for (ManagedEntity entity : entities) {
                if (!type.equals(entity.getMOR().getType())) {
                    // a subtype (a cluster among compute resources, a vApp among resource pools,
                    // a portgroup among networks) is read under its own type
                    continue;
                }
                // An entity whose conversion throws is logged and left out; the other entities of
                // its type are still read.
                try {
                    VwEntityObject object = createEntityObject(type, entity);
                    if (object != null) {
                        // Keyed by the reference value; a repeated value would keep only the later
                        // object.
                        byMor.put(entity.getMOR().getVal(), object);
                    }
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, "VMware Discovery : Problem in reading the " + type + " " + entity.getMOR().getVal() + " of " + serverDNS, ex);
                }
            }
            // Types with no converted entity get no entry, so the store never receives an empty
            // inner map.
            if (!byMor.isEmpty()) {
                entityObjects.put(type, byMor);
            }
        }
        return entityObjects;
    }

    /**
     * Maps a type name to its wrapper; null means the entity is not kept under that type. The
     * instanceof checks on ResourcePool and Network drop vApps and distributed portgroups,
     * alongside the reference-type check in getEntityObjects. Both compute-resource types share
     * the cluster wrapper. An unlisted type gives a cluster wrapper only for a
     * ClusterComputeResource instance.
     */
    private static VwEntityObject createEntityObject(String type, ManagedEntity entity) {
        switch (type) {
            case "Datacenter":
                return new VwDatacenterObject(entity);
            case "Folder":
                return new VwFolderObject(entity);
            case "ClusterComputeResource":
            case "ComputeResource":
                return new VwClusterObject(entity);
            case "HostSystem":
                return new VwHostSystemObject(entity);
            case "ResourcePool":
                return entity instanceof VirtualApp ? null : new VwResourcePoolObject(entity);
            case "VirtualApp":
                return new VwVAppObject(entity);
            case "Datastore":
                return new VwDatastoreObject(entity);
            case "Network":
                return entity instanceof DistributedVirtualPortgroup ? null : new VwNetworkObject(entity);
            case "VmwareDistributedVirtualSwitch":
                return new VwDVSwitchObject(entity);
            case "DistributedVirtualPortgroup":
                return new VwDVPortGroupObject(entity);
            case "VirtualMachine":
                return new VwVMObject(entity);
            default:
                return entity instanceof ClusterComputeResource ? new VwClusterObject(entity) : null;
        }
    }
}
