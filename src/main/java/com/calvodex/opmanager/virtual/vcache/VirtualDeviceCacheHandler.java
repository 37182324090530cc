/*
 * Caches, in one shared instance, the row that links each virtual entity to its managed object,
 * for three entity kinds, in ConcurrentHashMaps. Each getter looks in its map first; on a miss it
 * runs a query that joins the kind's mapping table with ManagedObject on MOID, stores every
 * matching row and returns what was found. The add, remove and update methods drop or reload
 * entries when mappings change or a discovery ends. For two of the kinds, an entry sits under two
 * keys (name and MOID), and every removal clears both.
 */
package com.calvodex.opmanager.virtual.vcache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVTables;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, for the virtual entities (VMware, Xen and Hyper-V) that are monitored as devices, the row
 * that maps the entity to its managed object, so that polls find the entity of a device without a
 * query. An entity not yet kept is read from the database on first use.
 */
public class VirtualDeviceCacheHandler {

    /**
     * Built eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final VirtualDeviceCacheHandler INSTANCE = new VirtualDeviceCacheHandler();

    /** VwENTITYMOMAPPING row (with the device's NAME) by device name and by MOID. */
    private final Map<String, Properties> vmwareByName = new ConcurrentHashMap<String, Properties>();
    /**
     * Both maps hold the same Properties object for an entity, so an in-place change made through
     * one key is seen through the other.
     */
    private final Map<Long, Properties> vmwareByMoid = new ConcurrentHashMap<Long, Properties>();
    /** Xen entity uuid by device name, and device name by MOID. */
    private final Map<String, String> xenUuidByName = new ConcurrentHashMap<String, String>();
    /**
     * Device name by MOID lets a removal by MOID find the name key to clear in xenUuidByName.
     */
    private final Map<Long, String> xenNameByMoid = new ConcurrentHashMap<Long, String>();
    /** HyperVEntityMOMap row by MOID. */
    private final Map<Long, Properties> hyperVByMoid = new ConcurrentHashMap<Long, Properties>();

    private VirtualDeviceCacheHandler() {
    }

    public static VirtualDeviceCacheHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Copies only non-null column values, because Properties, a Hashtable, rejects null values;
     * then sets NAME from the managed object, overwriting any NAME column of the mapping row
     * itself.
     */
    private static Properties toProperties(Row row, String moName) {
        Properties props = new Properties();
        for (String column : row.getColumns()) {
            Object value = row.get(column);
            if (value != null) {
                props.put(column, value);
            }
        }
        if (moName != null) {
            props.put("NAME", moName);
        }
        return props;
    }

    /**
     * Selects every column of the mapping table plus ManagedObject's MOID and NAME. The inner join
     * leaves out mapping rows without a managed object, and the criteria may name a column of
     * either table.
     */
    private DataObject getMappedEntities(String table, Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(new Column(table, "*"));
        sq.addSelectColumn(new Column("ManagedObject", "MOID"));
        sq.addSelectColumn(new Column("ManagedObject", "NAME"));
        sq.addJoin(new Join(table, "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        sq.setCriteria(criteria);
        return DataAccess.get(sq);
    }

    // ---------------------------------------------------------------- VMware

    private Properties loadVMwareEntity(Criteria criteria) {
        try {
            // Every matching row is stored under both keys. The method returns the last one
            // stored, or null when nothing matched. A miss is not remembered, so each lookup of a
            // device that is no such entity queries again.
            DataObject dObj = getMappedEntities("VwENTITYMOMAPPING", criteria);
            Iterator<Row> itr = dObj.getRows("VwENTITYMOMAPPING");
            Properties found = null;
            while (itr.hasNext()) {
                Row row = itr.next();
                Row moRow = dObj.getRow("ManagedObject", row);
                // A row whose related managed object is not in the result is skipped and not
                // cached.
                if (moRow == null) {
                    continue;
                }
                String moName = (String) moRow.get("NAME");
                Properties props = toProperties(row, moName);
                vmwareByName.put(moName, props);
                vmwareByMoid.put((Long) moRow.get("MOID"), props);
                found = props;
            }
            return found;
        } catch (Exception ex) {
            // The exception is logged and swallowed, so callers see the same null as for a device
            // that is no entity.
            VirtualLogger.printErr(1, "Exception while reading VMware entity details for " + criteria, ex);
            return null;
        }
    }

    /**
     * The VMware entity monitored as the named device; null when the device is no VMware entity.
     */
    public Properties getVMwareEntityDetails(String moName) {
        if (moName == null) {
            return null;
        }
        Properties props = vmwareByName.get(moName);
        // On a miss this queries by ManagedObject.NAME, which also fills the MOID index for that
        // device.
        return props != null ? props : loadVMwareEntity(new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL));
    }

    public Properties getVMwareEntityDetails(Long moid) {
        if (moid == null) {
            return null;
        }
        Properties props = vmwareByMoid.get(moid);
        // On a miss this queries by the mapping table's MOID column.
        return props != null ? props : loadVMwareEntity(new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), moid, QueryConstants.EQUAL));
    }

    /**
     * Keeps the entity just mapped to the device with this MOID.
     */
    public void addVMwareMapEntityToCache(DataObject entityDO, Long moid) {
        // The old entry is dropped first so that, if the device was renamed, its stale name key
        // does not survive the reload from the database.
        removeVMwareDevice(moid);
        loadVMwareEntity(new Criteria(new Column("VwENTITYMOMAPPING", "MOID"), moid, QueryConstants.EQUAL));
    }

    public void removeVMwareDevice(Long moid) {
        if (moid == null) {
            return;
        }
        Properties props = vmwareByMoid.remove(moid);
        // The name key is found through the NAME stored in the cached row, since the name map
        // cannot be searched by MOID.
        if (props != null && props.get("NAME") != null) {
            vmwareByName.remove((String) props.get("NAME"));
        }
    }

    /**
     * Applies changed entity properties (by entity id, each with its device's MOID) to the kept
     * entities.
     */
    public void updateVMwareDevPropToCache(Map<Long, Map<String, Object>> entityProps) {
        // The outer keys are not used; each inner map must carry its device's MOID as a Long, or
        // it is skipped. For example, {MOID=12, STATE=on} sets STATE=on on the entry cached for
        // MOID 12. Devices not cached are not loaded here.
        for (Map<String, Object> changed : entityProps.values()) {
            Object moid = changed.get("MOID");
            Properties props = moid instanceof Long ? vmwareByMoid.get((Long) moid) : null;
            if (props == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : changed.entrySet()) {
                // Null values are skipped because Properties rejects them, and MOID is left as it
                // is because it is a key of the cache.
                if (entry.getValue() != null && !"MOID".equals(entry.getKey())) {
                    props.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * After a discovery: the devices added (by name) are read in, the removed ones (by MOID)
     * forgotten.
     */
    public void updateVMwareCacheDisc(List<String> newMOs, List<Long> deletedMoids, Long parentID, int discoveryType) {
        // Deleted devices are dropped before added ones are read, so a MOID that appears in both
        // lists ends up loaded from the database.
        if (deletedMoids != null) {
            for (Long moid : deletedMoids) {
                removeVMwareDevice(moid);
            }
        }
        if (newMOs != null) {
            for (String moName : newMOs) {
                // An added name that is already cached is dropped under both keys before it is
                // reread, so no stale MOID key is left behind.
                Properties old = vmwareByName.remove(moName);
                if (old != null && old.get("MOID") != null) {
                    vmwareByMoid.remove(old.get("MOID"));
                }
                loadVMwareEntity(new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL));
            }
        }
        // The parent id and discovery type are used only in this log line.
        VirtualLogger.printLog(4, "VMware device cache updated after discovery type " + discoveryType + " of " + parentID);
    }

    // ---------------------------------------------------------------- Xen

    private String loadXenEntity(Criteria criteria) {
        try {
            DataObject dObj = getMappedEntities("XenEntityMOMap", criteria);
            Iterator<Row> itr = dObj.getRows("XenEntityMOMap");
            String uuid = null;
            while (itr.hasNext()) {
                Row row = itr.next();
                Row moRow = dObj.getRow("ManagedObject", row);
                // Rows without a UUID are skipped, since ConcurrentHashMap rejects null values.
                // The value returned is the UUID of the last row kept.
                if (moRow == null || row.get("UUID") == null) {
                    continue;
                }
                String moName = (String) moRow.get("NAME");
                uuid = (String) row.get("UUID");
                xenUuidByName.put(moName, uuid);
                xenNameByMoid.put((Long) moRow.get("MOID"), moName);
            }
            return uuid;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while reading Xen entity details for " + criteria, ex);
            return null;
        }
    }

    /**
     * The uuid of the Xen entity monitored as the named device; null when it is no Xen entity.
     */
    public String getXenEntityUuid(String moName) {
        if (moName == null) {
            return null;
        }
        String uuid = xenUuidByName.get(moName);
        // On a miss this queries by ManagedObject.NAME and caches both indexes for that device.
        return uuid != null ? uuid : loadXenEntity(new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL));
    }

    public void addXenDevDOToCache(DataObject entityDO, Long moid) {
        // Drops the old name and UUID before the reload, so a renamed device leaves no stale name
        // key.
        removeXenDevice(moid);
        loadXenEntity(new Criteria(new Column("XenEntityMOMap", "MOID"), moid, QueryConstants.EQUAL));
    }

    public void removeXenDevice(Long moid) {
        if (moid == null) {
            return;
        }
        String moName = xenNameByMoid.remove(moid);
        if (moName != null) {
            xenUuidByName.remove(moName);
        }
    }

    // ---------------------------------------------------------------- Hyper-V

    private void loadHyperVEntities(Criteria criteria) {
        String table = HyperVTables.HYPERVENTITYMOMAP.NAME();
        try {
            DataObject dObj = getMappedEntities(table, criteria);
            Iterator<Row> itr = dObj.getRows(table);
            while (itr.hasNext()) {
                Row row = itr.next();
                Row moRow = dObj.getRow("ManagedObject", row);
                if (moRow != null) {
                    // Hyper-V rows are indexed only by MOID, so there is no second key to keep in
                    // step.
                    hyperVByMoid.put((Long) moRow.get("MOID"), toProperties(row, (String) moRow.get("NAME")));
                }
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed; callers then read the map and find no entry.
            VirtualLogger.logHyperVError(1, "Exception while reading Hyper-V entity details for " + criteria, ex);
        }
    }

    public Properties getHyperVEntityDetails(Long moid) {
        Properties props = hyperVByMoid.get(moid);
        if (props == null && moid != null) {
            loadHyperVEntities(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), moid, QueryConstants.EQUAL));
            // The map is read again after the load, so the result is null when no mapping row
            // matched.
            props = hyperVByMoid.get(moid);
        }
        return props;
    }

    /**
     * Reads the Hyper-V host with this MOID into the cache once it is (re)discovered.
     */
    public void checkAndUpdateHyperVCache(Long hostMoid) {
        if (hostMoid == null) {
            return;
        }
        // Removing before the reload means a host whose mapping row is gone ends up absent instead
        // of kept stale.
        hyperVByMoid.remove(hostMoid);
        loadHyperVEntities(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), hostMoid, QueryConstants.EQUAL));
    }

    public void updateHyperVCacheDisc(List<Long> addedMoids, List<Long> deletedMoids) {
        removeHyperVDevicesFromCache(deletedMoids);
        if (addedMoids != null && !addedMoids.isEmpty()) {
            // Reads all added devices in one IN query; for added MOIDs [5, 9], both rows, if
            // present, are cached by one database round trip.
            loadHyperVEntities(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), addedMoids.toArray(new Long[0]), QueryConstants.IN));
        }
    }

    public void removeHyperVDevice(Long moid) {
        if (moid != null) {
            hyperVByMoid.remove(moid);
        }
    }

    public void removeHyperVDevicesFromCache(Collection<Long> moids) {
        if (moids != null) {
            for (Long moid : moids) {
                // Each MOID goes through removeHyperVDevice, which ignores null elements.
                removeHyperVDevice(moid);
            }
        }
    }
}
