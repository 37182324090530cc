package com.calvodex.opmanager.virtual.vmware.poll;

import com.adventnet.nms.poll.PolledData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The VMware entities (hosts, virtual machines, datastores) polled together through one
 * vCenter or ESX session: for each entity's managed object name, its name on the server, its
 * type, the unique key stored at discovery and the polled data to collect.
 */
public class VIPollEntityInfo {

    /**
     * Insertion order is kept, and getAllEntityMONames returns entities in the order they were
     * first added.
     */
    private final Map<String, String> entityNames = new LinkedHashMap<String, String>();
    private final Map<String, String> entityTypes = new HashMap<String, String>();
    private final Map<String, String> uniqueKeys = new HashMap<String, String>();
    private final HashMap<String, List<PolledData>> entityPDs = new HashMap<String, List<PolledData>>();

    /**
     * Adds a polled data of an entity.
     *
     * @param moName     the entity's managed object name
     * @param entityName the entity's name on the server
     * @param entityType HostSystem, VirtualMachine or Datastore
     * @param uniqueKey  the key stored at discovery ("uuid:refId" for datastores)
     */
    public synchronized void addPolledData(String moName, String entityName, String entityType, String uniqueKey, PolledData pd) {
        // A later call for the same entity overwrites its name, type and key; the last call wins.
        entityNames.put(moName, entityName);
        entityTypes.put(moName, entityType);
        uniqueKeys.put(moName, uniqueKey);
        List<PolledData> pds = entityPDs.get(moName);
        if (pds == null) {
            pds = new ArrayList<PolledData>();
            entityPDs.put(moName, pds);
        }
        // A null pd still registers the entity, with an empty list.
        if (pd != null) {
            pds.add(pd);
        }
    }

    public List<String> getAllEntityMONames() {
        // A copy, so callers may change it freely.
        return new ArrayList<String>(entityNames.keySet());
    }

    /** Entity name by managed object name. */
    public Map<String, String> getEntityNameInfo() {
        // The live map, not a copy. Later addPolledData calls show through it.
        return entityNames;
    }

    public List<PolledData> getEntityPDList(String moName) {
        return entityPDs.get(moName);
    }

    /** The polled data of every entity, by managed object name. */
    public Map<String, List<PolledData>> getEntityPDataList() {
        // The live map; its lists are the ones addPolledData appends to.
        return entityPDs;
    }

    public String getEntityType(String moName) {
        return entityTypes.get(moName);
    }

    public String getMOUnikeyKey(String moName) {
        return uniqueKeys.get(moName);
    }
}
