/*
 * Stores one discovery pass through updateDataIntoDB. It saves the master host first, which sets
 * masterEntityId; every later saveEntity stamps that id as MASTER_ID. After the master come the
 * pool, the other hosts, the virtual machines, the storage repositories and the networks, each
 * saved with saveEntity for its id and then replaceRows for its detail tables. The ids recorded
 * under the master's previous MASTER_ID are read before any write, and those not written again in
 * this pass are removed. masterEntityId and now are instance state, so an instance carries them
 * from one call into the next.
 */
package com.calvodex.opmanager.virtual.xen;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryHdlr;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.xen.etypes.XenEntityObject;
import com.calvodex.opmanager.virtual.xen.etypes.XenHostObject;
import com.calvodex.opmanager.virtual.xen.etypes.XenNetworkObject;
import com.calvodex.opmanager.virtual.xen.etypes.XenSRObject;
import com.calvodex.opmanager.virtual.xen.etypes.XenVMObject;
import com.calvodex.opmanager.virtual.xen.util.XenDBUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Writes one discovery pass of a Xen pool into the database: the pool, its hosts (with CPUs and
 * physical interfaces), virtual machines (with their host, interfaces and disks), storage
 * repositories (with their disks and hosts) and networks. Entities that the pool no longer has
 * are removed, and the devices that stood for them are detached. A first discovery also hands the
 * hosts and virtual machines to the network discovery.
 */
public class XenStoreData {

    /**
     * Maps each uuid to an ENTITY_ID, and also records the entity's MOID and MASTER_ID.
     */
    private static final String ENTITY_TABLE = "XenEntityMOMap";

    /**
     * Stays null until the first HostSystem passes through saveEntity. That host becomes the
     * master, and every row saved afterwards gets this id as MASTER_ID.
     */
    private Long masterEntityId = null;
    /**
     * A single timestamp, taken at construction, is used for every LASTUPDATEDTIME written in the
     * pass.
     */
    private final Timestamp now = new Timestamp(System.currentTimeMillis());

    /**
     * True when the pass was written; false when the pool has no master host in it.
     */
    public boolean updateDataIntoDB(Map poolProps, Map<String, Map<String, XenEntityObject>> entities, String masterDNS, int discoveryType) throws Exception {
        String masterUuid = (String) poolProps.get("MASTER_UUID");
        // A missing entity type becomes an empty map, so its loop does nothing and its count is
        // logged as 0.
        Map<String, XenEntityObject> hosts = entities.get("HostSystem") != null ? entities.get("HostSystem") : Collections.<String, XenEntityObject>emptyMap();
        XenHostObject master = (XenHostObject) hosts.get(masterUuid);
        if (master == null) {
            VirtualLogger.printErr(1, "Xen Discovery : master " + masterUuid + " of " + masterDNS + " is not among the pool's hosts", null);
            return false;
        }
        String masterMOName = XenDBUtil.getMONamefromDNS(masterDNS);
        // Only the master's entity row receives a device id. Every other entity is saved with null
        // and keeps the MOID it had before.
        Long masterMOID = VMDiscoveryStatus.getInstance().getParentMOID(masterDNS);

        // Read before any write, so the set reflects the previous pass. A master uuid seen for the
        // first time gives an empty set, and nothing is removed.
        Set<Long> previous = getPoolEntityIds(masterUuid);
        Set<Long> current = new HashSet<Long>();

        // This must be the first saveEntity of the pass. While masterEntityId is null, saveEntity
        // makes whichever HostSystem it saves first the master of all later rows.
        masterEntityId = saveEntity(masterUuid, master.getEntityName(), "HostSystem", masterMOID);
        current.add(masterEntityId);

        // The pool row is saved with a null MOID, so a new pool row gets -1.
        Long poolId = saveEntity((String) poolProps.get("POOL_UUID"), (String) poolProps.get("POOL_NAME"), "Pool", null);
        current.add(poolId);
        Row poolRow = new Row("XenServerPools");
        poolRow.set("POOL_ID", poolId);
        poolRow.set("HA_ENABLED", poolProps.get("HA_ENABLED"));
        poolRow.set("WLB_ENABLED", poolProps.get("WLB_ENABLED"));
        poolRow.set("WLB_URL", poolProps.get("WLB_URL"));
        poolRow.set("VSWITCH_CONTROLLER", poolProps.get("VSWITCH_CONTROLLER"));
        replaceRows("XenServerPools", "POOL_ID", poolId, Collections.singletonList(poolRow));

        Map<String, Long> hostIds = new HashMap<String, Long>();
        for (XenEntityObject entity : hosts.values()) {
            XenHostObject host = (XenHostObject) entity;
            // The master already got its id from the first save, so only its detail rows are
            // written for it here.
            Long hostId = host == master ? masterEntityId : saveEntity(host.getEntityUuid(), host.getEntityName(), "HostSystem", null);
            // hostIds, keyed by uuid, lets saveVM and saveSR turn host uuids into entity ids.
            hostIds.put(host.getEntityUuid(), hostId);
            current.add(hostId);
            saveHost(host, hostId, host == master);
        }

        // Virtual machines must be saved before storage repositories. saveVM clears each machine's
        // XenVMVDIMap rows and saveSR writes them again, so the reverse order would drop those
        // mappings.
        Map<String, Long> vmIds = new HashMap<String, Long>();
        Map<String, XenEntityObject> vms = entities.get("VirtualMachine") != null ? entities.get("VirtualMachine") : Collections.<String, XenEntityObject>emptyMap();
        for (XenEntityObject entity : vms.values()) {
            XenVMObject vm = (XenVMObject) entity;
            Long vmId = saveEntity(vm.getEntityUuid(), vm.getEntityName(), "VirtualMachine", null);
            vmIds.put(vm.getEntityUuid(), vmId);
            current.add(vmId);
            // If the machine's host uuid is not among this pass's hosts, the lookup gives null and
            // saveVM clears the machine's host mapping.
            saveVM(vm, vmId, hostIds.get(vm.getHostUuid()));
        }

        Map<String, XenEntityObject> srs = entities.get("StorageRepository") != null ? entities.get("StorageRepository") : Collections.<String, XenEntityObject>emptyMap();
        for (XenEntityObject entity : srs.values()) {
            XenSRObject sr = (XenSRObject) entity;
            Long srId = saveEntity(sr.getEntityUuid(), sr.getEntityName(), "StorageRepository", null);
            current.add(srId);
            saveSR(sr, srId, hostIds, vmIds);
        }

        Map<String, XenEntityObject> networks = entities.get("Network") != null ? entities.get("Network") : Collections.<String, XenEntityObject>emptyMap();
        for (XenEntityObject entity : networks.values()) {
            XenNetworkObject network = (XenNetworkObject) entity;
            Long networkId = saveEntity(network.getEntityUuid(), network.getEntityName(), "Network", null);
            current.add(networkId);
            Row row = new Row("XenNetworkProps");
            row.set("NETWORK_ID", networkId);
            setAll(row, network.getConfigProps());
            row.set("LASTUPDATEDTIME", now);
            replaceRows("XenNetworkProps", "NETWORK_ID", networkId, Collections.singletonList(row));
        }

        // What remains is the set of stale ids. For example, previous {10, 11, 12} minus current
        // {10, 12, 13} leaves {11}, so only entity 11 is removed.
        previous.removeAll(current);
        for (Long staleId : previous) {
            removeEntity(staleId);
        }

        if (masterMOName != null) {
            VirtualizationUtil.updateVirtualType(masterMOName, "Xen-Host");
        }
        // Only a discovery type of 1 hands the hosts and machines on to the network discovery.
        if (discoveryType == 1) {
            discoverHostsAndVMs(masterDNS, hosts.values(), vms.values(), master);
        }
        // After removeAll, previous.size() is the number of stale entities removed.
        VirtualLogger.printLog(1, "Xen Discovery : stored the pool of " + masterDNS + " : " + hosts.size() + " hosts, " + vms.size() + " VMs, " + srs.size()
                + " SRs, " + networks.size() + " networks; " + previous.size() + " stale entities removed");
        return true;
    }

    /** The entity ids recorded under the same master as the host that has this uuid. */
    private Set<Long> getPoolEntityIds(String masterUuid) throws Exception {
        Set<Long> ids = new HashSet<Long>();
        // The pool is found through the MASTER_ID recorded on the master's own row, not through
        // the master uuid, so this collects every entity stored under that earlier master.
        DataObject masterDO = DataAccess.get(ENTITY_TABLE, new Criteria(new Column(ENTITY_TABLE, "UUID"), masterUuid, QueryConstants.EQUAL));
        if (masterDO.isEmpty()) {
            return ids;
        }
        Long oldMasterId = (Long) masterDO.getFirstValue(ENTITY_TABLE, "MASTER_ID");
        DataObject poolDO = DataAccess.get(ENTITY_TABLE, new Criteria(new Column(ENTITY_TABLE, "MASTER_ID"), oldMasterId, QueryConstants.EQUAL));
        Iterator<Row> itr = poolDO.getRows(ENTITY_TABLE);
        while (itr.hasNext()) {
            ids.add((Long) itr.next().get("ENTITY_ID"));
        }
        return ids;
    }

    /**
     * Adds or updates the entity row of the uuid and returns its id. A device given for it is
     * recorded; an entity keeps the device recorded before otherwise.
     */
    private Long saveEntity(String uuid, String name, String type, Long moid) throws Exception {
        // An entity is identified by its uuid alone, so one uuid always updates the same row.
        DataObject dObj = DataAccess.get(ENTITY_TABLE, new Criteria(new Column(ENTITY_TABLE, "UUID"), uuid, QueryConstants.EQUAL));
        Row row;
        boolean isNew = dObj.isEmpty();
        if (isNew) {
            dObj = new WritableDataObject();
            row = new Row(ENTITY_TABLE);
            row.set("UUID", uuid);
            // -1 marks an entity with no device. removeEntity treats it as having nothing to
            // detach.
            row.set("MOID", moid != null ? moid : -1L);
        } else {
            row = dObj.getFirstRow(ENTITY_TABLE);
            // When no device is given, an existing row keeps the MOID it already has.
            if (moid != null) {
                row.set("MOID", moid);
            }
        }
        row.set("ENTITY_NAME", name);
        row.set("ENTITY_TYPE", type);
        // The first host of a pass is written without a MASTER_ID and gets its own id as MASTER_ID
        // just below.
        if (masterEntityId != null) {
            row.set("MASTER_ID", masterEntityId);
        }
        if (isNew) {
            dObj.addRow(row);
            DataAccess.add(dObj);
        } else {
            dObj.updateRow(row);
            DataAccess.update(dObj);
        }
        // The row is read back by uuid because the id of a newly added row is never set in this
        // code.
        Long entityId = (Long) DataAccess.get(ENTITY_TABLE, new Criteria(new Column(ENTITY_TABLE, "UUID"), uuid, QueryConstants.EQUAL)).getFirstValue(ENTITY_TABLE, "ENTITY_ID");
        if (masterEntityId == null && "HostSystem".equals(type)) {
            // the master is written first and is its own master
            masterEntityId = entityId;
            DataObject self = DataAccess.get(ENTITY_TABLE, new Criteria(new Column(ENTITY_TABLE, "ENTITY_ID"), entityId, QueryConstants.EQUAL));
            Row selfRow = self.getFirstRow(ENTITY_TABLE);
            selfRow.set("MASTER_ID", entityId);
            self.updateRow(selfRow);
            DataAccess.update(self);
        }
        return entityId;
    }

    /**
     * A null map leaves the row unchanged. Null values are skipped, and keys are trimmed before
     * they are used as column names.
     */
    private static void setAll(Row row, Map<String, Object> props) {
        if (props == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            if (entry.getValue() != null) {
                row.set(entry.getKey().trim(), entry.getValue());
            }
        }
    }

    /**
     * Skips null values and any Collection value, such as a disk's VM_LIST, which saveSR reads
     * separately. Keys are turned into column names with String.valueOf.
     */
    private static Row toRow(String table, String keyColumn, Long key, Properties props) {
        Row row = new Row(table);
        row.set(keyColumn, key);
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (entry.getValue() != null && !(entry.getValue() instanceof Collection)) {
                row.set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return row;
    }

    /** Replaces the rows of the table that belong to the key. */
    private static void replaceRows(String table, String keyColumn, Long key, List<Row> rows) throws Exception {
        // The delete runs even when the list is empty, so an empty list clears every row of the
        // key.
        DataAccess.delete(table, new Criteria(new Column(table, keyColumn), key, QueryConstants.EQUAL));
        if (rows.isEmpty()) {
            return;
        }
        DataObject dObj = new WritableDataObject();
        for (Row row : rows) {
            dObj.addRow(row);
        }
        DataAccess.add(dObj);
    }

    private void saveHost(XenHostObject host, Long hostId, boolean isMaster) throws Exception {
        Row row = new Row("XenServerProps");
        row.set("XENSERVER_ID", hostId);
        setAll(row, host.getConfigProps());
        // PIF_COUNT is the size of the interface map, the same map whose entries become rows
        // below.
        row.set("PIF_COUNT", host.getPIFProps().size());
        row.set("IS_MASTER", isMaster);
        row.set("LASTUPDATEDTIME", now);
        replaceRows("XenServerProps", "XENSERVER_ID", hostId, Collections.singletonList(row));

        List<Row> cpuRows = new ArrayList<Row>();
        for (Properties cpu : host.getCPUProps().values()) {
            cpuRows.add(toRow("XenServerCPUProps", "XENSERVER_ID", hostId, cpu));
        }
        replaceRows("XenServerCPUProps", "XENSERVER_ID", hostId, cpuRows);

        List<Row> pifRows = new ArrayList<Row>();
        for (Map.Entry<String, Properties> pif : host.getPIFProps().entrySet()) {
            Row pifRow = toRow("XenServerPIFProps", "XENSERVER_ID", hostId, pif.getValue());
            // The map key is the physical interface uuid, and it is stored in the UUID column.
            pifRow.set("UUID", pif.getKey());
            pifRows.add(pifRow);
        }
        replaceRows("XenServerPIFProps", "XENSERVER_ID", hostId, pifRows);
    }

    private void saveVM(XenVMObject vm, Long vmId, Long hostId) throws Exception {
        Row row = new Row("XenVMProps");
        row.set("VM_ID", vmId);
        setAll(row, vm.getConfigProps());
        row.set("VIF_COUNT", vm.getVIFProps().size());
        row.set("LASTUPDATEDTIME", now);
        replaceRows("XenVMProps", "VM_ID", vmId, Collections.singletonList(row));

        List<Row> hostRows = new ArrayList<Row>();
        // Without a host the list stays empty, so replaceRows only deletes the machine's previous
        // host mapping.
        if (hostId != null) {
            Row hostRow = new Row("XenVMToHostMap");
            hostRow.set("VM_ID", vmId);
            hostRow.set("XENSERVER_ID", hostId);
            hostRows.add(hostRow);
        }
        replaceRows("XenVMToHostMap", "VM_ID", vmId, hostRows);

        List<Row> vifRows = new ArrayList<Row>();
        for (Map.Entry<String, Properties> vif : vm.getVIFProps().entrySet()) {
            Row vifRow = toRow("XenVMVIFProps", "VM_ID", vmId, vif.getValue());
            vifRow.set("UUID", vif.getKey());
            vifRows.add(vifRow);
        }
        replaceRows("XenVMVIFProps", "VM_ID", vmId, vifRows);
        // This only clears the machine's disk mappings. saveSR rebuilds them later in the same
        // pass from each disk's VM_LIST.
        DataAccess.delete("XenVMVDIMap", new Criteria(new Column("XenVMVDIMap", "VM_ID"), vmId, QueryConstants.EQUAL));
    }

    private void saveSR(XenSRObject sr, Long srId, Map<String, Long> hostIds, Map<String, Long> vmIds) throws Exception {
        Map<String, Properties> vdis = sr.getVDIDetails();
        Row row = new Row("XenSRProps");
        row.set("SR_ID", srId);
        setAll(row, sr.getConfigProps());
        row.set("VDI_COUNT", vdis.size());
        // A repository counts as attached when at least one host uuid is listed for it.
        row.set("CURRENTLY_ATTACHED", !sr.getHostsList().isEmpty());
        row.set("LASTUPDATEDTIME", now);
        replaceRows("XenSRProps", "SR_ID", srId, Collections.singletonList(row));

        List<Row> hostRows = new ArrayList<Row>();
        for (String hostUuid : sr.getHostsList()) {
            // Host uuids that are not among this pass's hosts are skipped, not mapped.
            Long hostId = hostIds.get(hostUuid);
            if (hostId != null) {
                Row mapRow = new Row("XenServerToSRMap");
                mapRow.set("XENSERVER_ID", hostId);
                mapRow.set("SR_ID", srId);
                hostRows.add(mapRow);
            }
        }
        replaceRows("XenServerToSRMap", "SR_ID", srId, hostRows);

        List<Row> vdiRows = new ArrayList<Row>();
        DataObject vmDiskDO = new WritableDataObject();
        for (Map.Entry<String, Properties> vdi : vdis.entrySet()) {
            Row vdiRow = toRow("XenSRVDIProps", "SR_ID", srId, vdi.getValue());
            vdiRow.set("UUID", vdi.getKey());
            vdiRows.add(vdiRow);
            // VM_LIST is read only when it is a Collection. Each element is turned into a String
            // and looked up among this pass's machines, and unknown uuids are skipped.
            Object vmList = vdi.getValue().get("VM_LIST");
            if (vmList instanceof Collection) {
                for (Object vmUuid : (Collection) vmList) {
                    Long vmId = vmIds.get(String.valueOf(vmUuid));
                    if (vmId != null) {
                        Row mapRow = new Row("XenVMVDIMap");
                        mapRow.set("VM_ID", vmId);
                        mapRow.set("VDI_UUID", vdi.getKey());
                        vmDiskDO.addRow(mapRow);
                    }
                }
            }
        }
        replaceRows("XenSRVDIProps", "SR_ID", srId, vdiRows);
        // The mappings are added without a prior delete because saveVM already deleted each
        // machine's rows.
        if (!vmDiskDO.isEmpty()) {
            DataAccess.add(vmDiskDO);
        }
    }

    /**
     * Removes an entity the pool no longer has, detaching the device that stood for it.
     */
    private void removeEntity(Long entityId) {
        try {
            DataObject dObj = DataAccess.get(ENTITY_TABLE, new Criteria(new Column(ENTITY_TABLE, "ENTITY_ID"), entityId, QueryConstants.EQUAL));
            if (dObj.isEmpty()) {
                return;
            }
            Row row = dObj.getFirstRow(ENTITY_TABLE);
            Object moid = row.get("MOID");
            // Only a positive MOID, meaning a device was recorded, leads to detaching. The -1 from
            // saveEntity is skipped.
            if (moid != null && ((Long) moid) > 0) {
                XenUtil.clearMOMappings(entityId, Boolean.FALSE);
            }
            // The type of the entity is not checked, so its id is deleted from every detail table
            // under each key column. XenVMToHostMap and XenServerToSRMap are listed twice, once
            // for each side of the mapping.
            String[][] tables = {{"XenServerProps", "XENSERVER_ID"}, {"XenServerCPUProps", "XENSERVER_ID"}, {"XenServerPIFProps", "XENSERVER_ID"},
                {"XenServerToSRMap", "XENSERVER_ID"}, {"XenVMToHostMap", "XENSERVER_ID"}, {"XenVMProps", "VM_ID"}, {"XenVMToHostMap", "VM_ID"},
                {"XenVMVIFProps", "VM_ID"}, {"XenVMVDIMap", "VM_ID"}, {"XenSRProps", "SR_ID"}, {"XenSRVDIProps", "SR_ID"}, {"XenServerToSRMap", "SR_ID"},
                {"XenNetworkProps", "NETWORK_ID"}, {"XenServerPools", "POOL_ID"}};
            for (String[] table : tables) {
                DataAccess.delete(table[0], new Criteria(new Column(table[0], table[1]), entityId, QueryConstants.EQUAL));
            }
            // The entity row is deleted last, after its detail rows.
            DataAccess.delete(ENTITY_TABLE, new Criteria(new Column(ENTITY_TABLE, "ENTITY_ID"), entityId, QueryConstants.EQUAL));
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Xen Discovery : Exception while removing the stale entity " + entityId, ex);
        }
    }

    /**
     * Hands the pool's hosts (and, when automatic VM discovery is on, its virtual machines) to the
     * network discovery.
     */
    private void discoverHostsAndVMs(String masterDNS, Collection<XenEntityObject> hosts, Collection<XenEntityObject> vms, XenHostObject master) {
        List<Map> devices = new ArrayList<Map>();
        for (XenEntityObject entity : hosts) {
            XenHostObject host = (XenHostObject) entity;
            // The master is skipped and is not handed on to the network discovery.
            if (host == master) {
                continue;
            }
            Map device = new HashMap();
            device.put("entitytype", "HostSystem");
            device.put("entityname", host.getEntityName());
            // Hosts carry a DNS name and an address. Machines below carry only an address.
            device.put("dnsname", host.getHostName());
            device.put("ipaddress", host.getHostAddress());
            devices.add(device);
        }
        if (VMDiscoveryStatus.getInstance().isAutoVMDiscoveryEnabledForHost(masterDNS)) {
            for (XenEntityObject entity : vms) {
                XenVMObject vm = (XenVMObject) entity;
                Map device = new HashMap();
                device.put("entitytype", "VirtualMachine");
                device.put("entityname", vm.getEntityName());
                device.put("ipaddress", vm.getHostAddress());
                devices.add(device);
            }
        }
        VMManagerDiscoveryHdlr.getInstance().discoverHostAndVms(devices, masterDNS);
    }
}
