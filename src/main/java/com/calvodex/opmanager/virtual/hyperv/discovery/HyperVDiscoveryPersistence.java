/*
 * Writes the result of a Hyper-V host scan and its VMs into the entity-map, property and child
 * tables. Each write is mirrored through MonitorNotifier when NmsUtil.getServerRole() returns 2.
 * updateHyperVHostObjectToDB runs first: it adds or updates the host, and the host ID it sets on
 * hostObj becomes the HOSTID of every host child row and VM row. HyperVVMObjectToDB then walks
 * vmObjMap, chooses a MOID for each VM (existing managed object, fresh network discovery or a
 * negative marker), stores the VM through the same add-or-update split, and marks VMs no longer
 * reported for delete. Updates follow one pattern: existing rows are changed in a fetched
 * DataObject, rows not found go into a separate add DataObject, and stored child rows whose names
 * were not reported are deleted.
 */
package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVEntityObject;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVHostObject;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVVMObject;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVTables;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The public methods read these fields as they stand. HyperVVMObjectToDB returns FALSE at once
 * when vmObjMap is empty, and it leaves notSelectedVMList null when it finishes.
 */
public abstract class HyperVDiscoveryPersistence {

    /**
     * Host being persisted. The add and update paths set its host ID, which then serves as HOSTID
     * for every host child row and VM row and as the key for finding this host's stored VMs.
     */
    protected HyperVHostObject hostObj = new HyperVHostObject();
    /**
     * VMs reported by the scan, keyed by UUID. HyperVVMObjectToDB stores one VM per entry, and any
     * stored VM of this host whose UUID is not a key here is marked for delete.
     */
    protected Map<String, HyperVVMObject> vmObjMap = new HashMap<String, HyperVVMObject>();
    /**
     * UUIDs of VMs not selected for discovery. handleNetworkDiscovery and the VM loop narrow it in
     * place, it drives the negative MOID markers, and it is cleared and set to null at the end of
     * HyperVVMObjectToDB.
     */
    protected List notSelectedVMList = new ArrayList();

    /**
     * Chooses between add and update from isUpdate and from whether a host row is already stored
     * for hostObj's host name. Returns TRUE only when the chosen path succeeds, and any exception
     * gives FALSE. hostDnsName is only used on the add path, to look up the discovery type.
     */
    public Boolean updateHyperVHostObjectToDB(boolean isUpdate, String hostDnsName) {
        Boolean isDiscoverySuccess = Boolean.FALSE;
        try {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence called for " + (isUpdate ? "update" : "add"));
            VirtualLogger.logHyperVOut(1, "HyperV Host data print ::::" + hostObj.print());
            DataObject hostDO = HyperVUtil.getInstance().getHyperVHostObjectDO(hostObj.getHostName());
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence hostDO ::::" + hostDO);
            //add only a new host; an existing entry without update is treated as stale
            if (hostDO.isEmpty() && !isUpdate) {
                isDiscoverySuccess = addHyperVHostObject(hostDnsName);
            } else if (isUpdate) {
                isDiscoverySuccess = updateHyperVHostObject(hostDO);
            } else {
                VirtualLogger.logHyperVOut(1, "Stale entry exist for this host " + isUpdate + "\t" + hostDO);
                isDiscoverySuccess = Boolean.FALSE;
            }
            // The cache is refreshed by host MOID only after a successful add or update, so a
            // failed or stale run leaves the cache as it was.
            if (isDiscoverySuccess) {
                VirtualDeviceCacheHandler.getInstance().checkAndUpdateHyperVCache(hostObj.getHostMoid());
            }
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while updateHyperVHostObjectToDB", ex);
            isDiscoverySuccess = Boolean.FALSE;
        }
        return isDiscoverySuccess;
    }

    /**
     * Creates the host. It resolves or creates the entity-map row to get the host ID, then builds
     * the props, CPU, disk and NIC rows in one DataObject and adds them together. If anything
     * throws once the ID is known, deleteHostObject removes the entity-map row for that ID.
     */
    private Boolean addHyperVHostObject(String hostDnsName) {
        Boolean isDiscoverySuccess = Boolean.FALSE;
        DataObject hostDO = new WritableDataObject();
        // -1 marks that no host ID is known yet; deleteHostObject skips its delete for this value,
        // so a failure before an ID is found deletes nothing.
        Long hostId = -1L;
        try {
            VirtualLogger.logHyperVOut(1, "HyperV discovery addHyperVHostObject hostObj Moid::::" + hostObj.getHostMoid() + "::hostName::" + hostObj.getHostName());
            // The host MOID is copied into the generic MOID field because updateHyperVEntityMOMap
            // writes entityObj.getMOId() into a new map row.
            hostObj.setMOId(hostObj.getHostMoid());
            // The discovery type is read per host DNS name from VMDiscoveryStatus.
            int onlyHost = VMDiscoveryStatus.getInstance().getDiscoveryType(hostDnsName); //Host only discovery
            // In host-only discovery the map row is looked up by the host UUID and created when
            // missing. Otherwise it must already exist under the host's MOID, and updateHostMOMap
            // only refreshes its name.
            if (onlyHost == 2) { //Discovery type only host
                DataObject dObj = updateHyperVEntityMOMap(hostObj, Boolean.TRUE);
                hostId = ((Long) (dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME()).get("ENTITYID")));
            } else {  //Auto Host and VM Discovery
                hostId = updateHostMOMap(hostObj);
            }

            // updateHostMOMap returns -1 when no map row has this MOID, and the host is then not
            // added at all.
            if (hostId.longValue() == -1) {
                VirtualLogger.logHyperVError(1, "HyperV discovery : addHyperVHostObject : hostId not present ", null);
                return Boolean.FALSE;
            }

            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence host entity added ::::" + hostObj.getHostName());

            // The ID must be set before the row builders run, since each of them writes
            // hostObj.getHostId() into HOSTID.
            hostObj.setHostId(hostId);
            addHyperVHostProps(hostDO, hostObj);
            addHyperVHostCPUInstance(hostDO, hostObj);
            addHyperVHostDiskProps(hostDO, hostObj);
            addHyperVHostNICProps(hostDO, hostObj);
            // All host rows go in with a single add and share the HOSTID set above.
            DataAccess.add(hostDO);
            // When the server role is 2, the same rows are also sent through MonitorNotifier with
            // 367. The same check follows the other writes in this class.
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendData(hostDO, 367);//adding host details for client
            }
            isDiscoverySuccess = Boolean.TRUE;
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in addHyperVHostObject", ex);
            isDiscoverySuccess = Boolean.FALSE;
            // Removes the entity-map row again; with hostId still -1 nothing is deleted.
            deleteHostObject(hostId);
        }
        return isDiscoverySuccess;
    }

    /**
     * Finds the entity-map row whose MOID equals the host's MOID and returns its ENTITYID, or -1
     * when there is none. It never creates a row, and it rewrites only ENTITYNAME when that
     * differs from the host's current name. Example: stored name "hv01" and scanned name
     * "hv01.lab" give one update, then the stored ID is returned.
     */
    private Long updateHostMOMap(HyperVHostObject entityObj) throws Exception {
        Long entityID = -1L;

        Long hostMoid = entityObj.getHostMoid();
        SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        Criteria moCrit = new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), hostMoid, QueryConstants.EQUAL);
        selQ.setCriteria(moCrit);

        DataObject dObj = DataAccess.get(selQ);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows(HyperVTables.HYPERVENTITYMOMAP.NAME());
            // Only the first matching row is used; further rows with the same MOID are ignored.
            if (itr.hasNext()) {
                Row entityRow = (Row) itr.next();
                entityID = (Long) entityRow.get("ENTITYID");
                String existingEntityName = (String) entityRow.get("ENTITYNAME");
                if (!existingEntityName.equals(entityObj.getEntityName())) {
                    entityRow.set("ENTITYNAME", entityObj.getEntityName());
                    dObj.updateRow(entityRow);
                    // The clone is taken before DataAccess.update, and that copy is what
                    // MonitorNotifier.updateData receives; the other update paths in this class
                    // follow the same order.
                    DataObject dObjCloneDO = (DataObject)dObj.clone();
                    DataAccess.update(dObj);
                    if (NmsUtil.getServerRole() == 2) {
                        MonitorNotifier.updateData(dObjCloneDO, 367);
                    }
                }
            }
        }
        return entityID;
    }

    /**
     * Deletes the entity-map row with this ENTITYID and, when the server role is 2, sends the same
     * criteria through MonitorNotifier. Failures are only logged, so the caller's FALSE result
     * stands either way.
     */
    private void deleteHostObject(Long hostId) {
        try {
            if (hostId == -1) {
                return;
            }
            DataAccess.delete(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"), hostId, QueryConstants.EQUAL));
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendDeleteCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ENTITYID"), hostId, QueryConstants.EQUAL), 367);//delete host details for client
            }
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in deleteHostObject", ex);
        }
    }

    /**
     * Looks up the entity-map row of a host or VM by the UUID in its props table: HYPERVHOSTPROPS
     * joined on HOSTID, or HYPERVVMPROPS joined on VMID. The returned DataObject holds the map row
     * in every outcome, so callers can read ENTITYID from it. An existing row is rewritten only
     * when its MOID is negative or its name changed; a row with a positive MOID and the same name
     * comes back untouched even if entityObj carries another MOID. With no match a new row is
     * built, and when addNewEntityToDB is false it is returned unsaved.
     */
    protected DataObject updateHyperVEntityMOMap(HyperVEntityObject entityObj, boolean addNewEntityToDB) throws Exception {
        String tableToJoin = "";
        String columnName = "";
        // Entity types other than these two leave the join table and column empty.
        if (entityObj.getEntityType().equals("HyperV-Host")) {
            tableToJoin = HyperVTables.HYPERVHOSTPROPS.NAME();
            columnName = "HOSTID";
        } else if (entityObj.getEntityType().equals("HyperV-VM")) {
            tableToJoin = HyperVTables.HYPERVVMPROPS.NAME();
            columnName = "VMID";
        }

        SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
        selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
        selQ.addSelectColumn(new Column(tableToJoin, "*"));
        Criteria moCrit = new Criteria(new Column(tableToJoin, "UUID"), entityObj.getEntityUUID(), QueryConstants.EQUAL);
        selQ.setCriteria(moCrit);
        // Inner join: a map row without a props row for the UUID is not found, so such an entity
        // takes the new-row branch.
        Join entityMOMapJoin = new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), tableToJoin, new String[]{"ENTITYID"}, new String[]{columnName}, Join.INNER_JOIN);
        selQ.addJoin(entityMOMapJoin);

        DataObject dObj = DataAccess.get(selQ);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows(HyperVTables.HYPERVENTITYMOMAP.NAME());
            if (itr.hasNext()) {
                Row entityRow = (Row) itr.next();
                Long moID = (Long) entityRow.get("MOID");
                String existingEntityName = (String) entityRow.get("ENTITYNAME");

                if (moID < 0 || !existingEntityName.equals(entityObj.getEntityName())) { //entity without a valid MOID or with a changed name
                    // Example: a stored MOID of -3 and a VM now discovered with MOID 812 give a
                    // rewrite of type, name and MOID to 812, and the updated DataObject is
                    // returned.
                    DataObject updateDO = updateHyperVEntityMOMap(entityRow, entityObj, dObj);
                    return updateDO;
                }
            }
            // Returns the fetched DataObject, which also carries the joined props rows.
            return dObj;
        } else {
            // ENTITYID is not set here; callers read it from the DataObject returned after the
            // add.
            Row entityRow = new Row(HyperVTables.HYPERVENTITYMOMAP.NAME());
            entityRow.set("ENTITYTYPE", entityObj.getEntityType());
            entityRow.set("ENTITYNAME", entityObj.getEntityName());
            Long moId = entityObj.getMOId();
            entityRow.set("MOID", moId);
            dObj.addRow(entityRow);
            // Unsaved return: addHyperVVMObject adds this row itself together with the VM rows.
            if (!addNewEntityToDB) {
                return dObj;
            }
            // Callers read ENTITYID from the DataObject that DataAccess.add returns.
            DataObject addedObj = DataAccess.add(dObj);
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendData(dObj, 367);//adding entity details for client
            }
            return addedObj;
        }
    }

    /**
     * Overwrites type, name and MOID of the found map row from entityObj and saves it. It mirrors
     * the pre-update clone when the server role is 2 and returns the DataObject from
     * DataAccess.update.
     */
    private DataObject updateHyperVEntityMOMap(Row entityRow, HyperVEntityObject entityObj, DataObject dObj) throws Exception {

        entityRow.set("ENTITYTYPE", entityObj.getEntityType());
        entityRow.set("ENTITYNAME", entityObj.getEntityName());
        Long moId = entityObj.getMOId();
        entityRow.set("MOID", moId);
        dObj.updateRow(entityRow);

        DataObject dObjClone = (DataObject)dObj.clone();
        DataObject updtObj = DataAccess.update(dObj);
        if (NmsUtil.getServerRole() == 2) {
            MonitorNotifier.updateData(dObjClone, 367);//update entity details for client
        }
        return updtObj;
    }

    /**
     * Builds the single HYPERVHOSTPROPS row for a new host from hostObj; HOSTID must already be
     * set on hostObj. The row is only added to dObj, and the caller writes it.
     */
    private void addHyperVHostProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {
        Row hostRow = new Row(HyperVTables.HYPERVHOSTPROPS.NAME());
        hostRow.set("HOSTID", hostObj.getHostId());
        hostRow.set("HOSTNAME", hostObj.getHostName());
        String dnsName = "";
        // A DNS name carried on hostObj wins; when it is null or empty, the name is resolved from
        // the host name through HyperVDiscoveryUtil.
        if (hostObj.getDnsName() != null && !hostObj.getDnsName().equals("")) {
            dnsName = hostObj.getDnsName();
        } else {
            dnsName = HyperVDiscoveryUtil.getInstance().getDnsName(hostObj.getHostName());
        }
        hostRow.set("DNSNAME", dnsName);
        hostRow.set("UUID", hostObj.getUUID());
        hostRow.set("HOSTTYPE", hostObj.getHostType());
        hostRow.set("VENDORNAME", hostObj.getVendorName());
        hostRow.set("VERSION", hostObj.getVersion());
        hostRow.set("BUILDNUMBER", hostObj.getBuildNumber());
        hostRow.set("HARDWAREVENDOR", hostObj.getHardwareVendor());
        hostRow.set("POWERSTATE", hostObj.getPowerState());
        hostRow.set("CPUMODEL", hostObj.getCPUModel());
        hostRow.set("NUMOFCPUCORES", hostObj.getNumOfCPU());
        hostRow.set("NUMOFLOGICALPROCESSORS", hostObj.getNumOfLogicalProcessors());
        hostRow.set("AVGCPUSPEEDMHZ", hostObj.getCPUSpeed());
        hostRow.set("MEMCAPACITYMB", hostObj.getMemCapacityInMb());
        hostRow.set("NUMOFNICS", hostObj.getNumOfNICs());
        hostRow.set("LASTSYSUPTIME", hostObj.getLastSysUpTime());
        hostRow.set("LASTUPDATEDTIME", hostObj.getLastUpdatedTime());
        hostRow.set("SCAN_INTERVAL", hostObj.getScanInterval());
        hostRow.set("AUTOVM_DISCOVERY", hostObj.isAutoVMDiscEnabled());
        dObj.addRow(hostRow);
    }

    /**
     * One HYPERVHOSTCPUINSTANCE row per CPU name; an empty list adds no rows.
     */
    private void addHyperVHostCPUInstance(DataObject dObj, HyperVHostObject hostObj) throws Exception {
        List<String> cpuList = hostObj.getCPUProps();
        for (String cpuName : cpuList) {
            Row cpuRow = new Row(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME());
            cpuRow.set("HOSTID", hostObj.getHostId());
            cpuRow.set("CPUNAME", cpuName);
            dObj.addRow(cpuRow);
        }
    }

    /**
     * Each value of the disk map is itself a map with diskName, capacityInMB and freeSpaceInMB,
     * and the outer keys are not stored. A value of another type fails the casts and aborts the
     * whole add.
     */
    private void addHyperVHostDiskProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {
        Map<String, Object> diskProps = hostObj.getDiskProps();
        for (Map.Entry<String, Object> diskProp : diskProps.entrySet()) {
            Map<String, Object> disk = (Map<String, Object>) diskProp.getValue();
            Row diskRow = new Row(HyperVTables.HYPERVHOSTDISKPROPS.NAME());
            diskRow.set("HOSTID", hostObj.getHostId());
            diskRow.set("DISKNAME", (String) disk.get("diskName"));
            diskRow.set("CAPACITYINMB", (Long) disk.get("capacityInMB"));
            diskRow.set("FREESPACEINMB", (Long) disk.get("freeSpaceInMB"));
            dObj.addRow(diskRow);
        }
    }

    /**
     * Same shape as the disk rows: each value map supplies nicName, vendorDesc, macAddress and
     * driverName, stored as NICNAME, DESCRIPTION, MACADDRESS and DRIVERNAME.
     */
    private void addHyperVHostNICProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {
        Map<String, Object> nicProps = hostObj.getNicProps();
        for (Map.Entry<String, Object> nicProp : nicProps.entrySet()) {
            Map<String, Object> nic = (Map<String, Object>) nicProp.getValue();
            Row nicRow = new Row(HyperVTables.HYPERVHOSTNICPROPS.NAME());
            nicRow.set("HOSTID", hostObj.getHostId());
            nicRow.set("NICNAME", (String) nic.get("nicName"));
            nicRow.set("DESCRIPTION", (String) nic.get("vendorDesc"));
            nicRow.set("MACADDRESS", (String) nic.get("macAddress"));
            nicRow.set("DRIVERNAME", (String) nic.get("driverName"));
            dObj.addRow(nicRow);
        }
    }

    /**
     * Updates a stored host in place. hostDO holds the existing props and child rows: matching
     * rows are changed in it, new ones collect in hostAddDO, and child rows no longer reported are
     * deleted from it. hostDO is written with DataAccess.update first, then hostAddDO is added.
     */
    private Boolean updateHyperVHostObject(DataObject hostDO) {
        Boolean isDiscoverySuccess = Boolean.FALSE;
        try {
            // Passing TRUE stores a new map row right away when none exists, so the ENTITYID read
            // next comes from a stored row.
            DataObject dObj = updateHyperVEntityMOMap(hostObj, Boolean.TRUE);
            DataObject hostAddDO = new WritableDataObject();
            Long hostId = (Long) dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME()).get("ENTITYID");
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence entity updated ::::" + hostObj.getHostName());
            hostObj.setHostId(hostId);
            updateHyperVHostProps(hostDO, hostObj);
            updateHyperVHostCPUInstance(hostDO, hostObj, hostAddDO);
            updateHyperVHostDiskProps(hostDO, hostObj, hostAddDO);
            updateHyperVHostNICProps(hostDO, hostObj, hostAddDO);
            DataObject hostDOClone = (DataObject)hostDO.clone();
            DataAccess.update(hostDO);
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.updateData(hostDOClone, 367);//updating host details for client
            }
            // New rows are added through MickeyLiteUtil's persistence after the update, and only
            // when there are any.
            if (!hostAddDO.isEmpty()) {
                MickeyLiteUtil.getPersistence().add(hostAddDO);
                if (NmsUtil.getServerRole() == 2) {
                    MonitorNotifier.sendData(hostAddDO, 367);//adding host details for client
                }
            }
            isDiscoverySuccess = Boolean.TRUE;
        } catch (Exception ex) {
            isDiscoverySuccess = Boolean.FALSE;
            VirtualLogger.logHyperVError(1, "Exception in updateHyperVHostObject", ex);
        }
        return isDiscoverySuccess;
    }

    /**
     * Updates the host's props row found in dObj by UUID. It takes the first match without a
     * hasNext check, so dObj must contain that row; otherwise next() throws and the whole host
     * update returns FALSE.
     */
    private void updateHyperVHostProps(DataObject dObj, HyperVHostObject hostObj) throws Exception {
        Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTPROPS.NAME(), "UUID"), hostObj.getUUID(), QueryConstants.EQUAL);
        Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTPROPS.NAME(), criteria);
        Row hostRow = itr.next();
        hostRow.set("HOSTID", hostObj.getHostId());
        hostRow.set("HOSTNAME", hostObj.getHostName());
        String dnsName = "";
        // Same DNS fallback as in addHyperVHostProps.
        if (hostObj.getDnsName() != null && !hostObj.getDnsName().equals("")) {
            dnsName = hostObj.getDnsName();
        } else {
            dnsName = HyperVDiscoveryUtil.getInstance().getDnsName(hostObj.getHostName());
        }
        hostRow.set("DNSNAME", dnsName);
        hostRow.set("UUID", hostObj.getUUID());
        hostRow.set("HOSTTYPE", hostObj.getHostType());
        hostRow.set("VENDORNAME", hostObj.getVendorName());
        hostRow.set("VERSION", hostObj.getVersion());
        hostRow.set("BUILDNUMBER", hostObj.getBuildNumber());
        hostRow.set("HARDWAREVENDOR", hostObj.getHardwareVendor());
        hostRow.set("POWERSTATE", hostObj.getPowerState());
        hostRow.set("CPUMODEL", hostObj.getCPUModel());
        hostRow.set("NUMOFCPUCORES", hostObj.getNumOfCPU());
        hostRow.set("NUMOFLOGICALPROCESSORS", hostObj.getNumOfLogicalProcessors());
        hostRow.set("AVGCPUSPEEDMHZ", hostObj.getCPUSpeed());
        hostRow.set("MEMCAPACITYMB", hostObj.getMemCapacityInMb());
        hostRow.set("NUMOFNICS", hostObj.getNumOfNICs());
        hostRow.set("LASTSYSUPTIME", hostObj.getLastSysUpTime());
        hostRow.set("LASTUPDATEDTIME", hostObj.getLastUpdatedTime());
        hostRow.set("SCAN_INTERVAL", hostObj.getScanInterval());
        hostRow.set("AUTOVM_DISCOVERY", hostObj.isAutoVMDiscEnabled());
        dObj.updateRow(hostRow);
    }

    /**
     * Syncs the host CPU rows with hostObj's CPU list. A stored row with the same CPUNAME is
     * rewritten, an unknown name becomes a new row in addObj, and stored names not in the list are
     * deleted from dObj. Example: stored cpu0, cpu1, cpu2 and reported cpu0, cpu1, cpu3 update two
     * rows, add cpu3 and delete cpu2.
     */
    private void updateHyperVHostCPUInstance(DataObject dObj, HyperVHostObject hostObj, DataObject addObj) throws Exception {
        List<String> cpuList = hostObj.getCPUProps();
        for (String cpuName : cpuList) {
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), "CPUNAME"), cpuName, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), criteria);
            if (itr.hasNext()) {
                Row cpuRow = itr.next();
                cpuRow.set("HOSTID", hostObj.getHostId());
                cpuRow.set("CPUNAME", cpuName);
                dObj.updateRow(cpuRow);
            } else {
                Row cpuRow = new Row(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME());
                cpuRow.set("HOSTID", hostObj.getHostId());
                cpuRow.set("CPUNAME", cpuName);
                addObj.addRow(cpuRow);
            }
        }
        // With an empty list the NOT_IN delete is skipped, so an empty report leaves all stored
        // CPU rows in place.
        if (!cpuList.isEmpty()) {
            VirtualLogger.logHyperVOut(4, "HyperV discovery persistence deleted host CPU ::::" + cpuList);
            String[] cpus = cpuList.toArray(new String[cpuList.size()]);
            Criteria critera = new Criteria(new Column(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), "CPUNAME"), cpus, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), critera);
        }
    }

    /**
     * Disk rows are matched and kept by DISKNAME. A matched row gets its capacity and free space
     * overwritten, and stored disks not reported are deleted; diskList collects the names for that
     * delete.
     */
    private void updateHyperVHostDiskProps(DataObject dObj, HyperVHostObject hostObj, DataObject addObj) throws Exception {
        Map<String, Object> diskProps = hostObj.getDiskProps();
        List<String> diskList = new ArrayList<String>();
        for (Map.Entry<String, Object> diskProp : diskProps.entrySet()) {
            Map<String, Object> disk = (Map<String, Object>) diskProp.getValue();
            String diskname = (String) disk.get("diskName");
            diskList.add(diskname);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), "DISKNAME"), diskname, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), criteria);
            if (itr.hasNext()) {
                Row diskRow = itr.next();
                diskRow.set("HOSTID", hostObj.getHostId());
                diskRow.set("DISKNAME", (String) disk.get("diskName"));
                diskRow.set("CAPACITYINMB", (Long) disk.get("capacityInMB"));
                diskRow.set("FREESPACEINMB", (Long) disk.get("freeSpaceInMB"));
                dObj.updateRow(diskRow);
            } else {
                Row diskRow = new Row(HyperVTables.HYPERVHOSTDISKPROPS.NAME());
                diskRow.set("HOSTID", hostObj.getHostId());
                diskRow.set("DISKNAME", (String) disk.get("diskName"));
                diskRow.set("CAPACITYINMB", (Long) disk.get("capacityInMB"));
                diskRow.set("FREESPACEINMB", (Long) disk.get("freeSpaceInMB"));
                addObj.addRow(diskRow);
            }
        }
        // Skipped for an empty disk map, which leaves the stored disk rows untouched.
        if (!diskList.isEmpty()) {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence deleted host disks ::::" + diskList);
            String[] disks = diskList.toArray(new String[diskList.size()]);
            Criteria critera = new Criteria(new Column(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), "DISKNAME"), disks, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), critera);
        }
    }

    /**
     * NIC rows follow the disk pattern, keyed by NICNAME. A NIC whose description, MAC address or
     * driver changed under the same name is updated, not added again.
     */
    private void updateHyperVHostNICProps(DataObject dObj, HyperVHostObject hostObj, DataObject addObj) throws Exception {
        Map<String, Object> nicProps = hostObj.getNicProps();
        List<String> nicList = new ArrayList<String>();
        for (Map.Entry<String, Object> nicProp : nicProps.entrySet()) {
            Map<String, Object> nic = (Map<String, Object>) nicProp.getValue();
            String nicName = (String) nic.get("nicName");
            nicList.add(nicName);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTNICPROPS.NAME(), "NICNAME"), nicName, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVHOSTNICPROPS.NAME(), criteria);
            if (itr.hasNext()) {
                Row nicRow = itr.next();
                nicRow.set("HOSTID", hostObj.getHostId());
                nicRow.set("NICNAME", (String) nic.get("nicName"));
                nicRow.set("DESCRIPTION", (String) nic.get("vendorDesc"));
                nicRow.set("MACADDRESS", (String) nic.get("macAddress"));
                nicRow.set("DRIVERNAME", (String) nic.get("driverName"));
                dObj.updateRow(nicRow);
            } else {
                Row nicRow = new Row(HyperVTables.HYPERVHOSTNICPROPS.NAME());
                nicRow.set("HOSTID", hostObj.getHostId());
                nicRow.set("NICNAME", (String) nic.get("nicName"));
                nicRow.set("DESCRIPTION", (String) nic.get("vendorDesc"));
                nicRow.set("MACADDRESS", (String) nic.get("macAddress"));
                nicRow.set("DRIVERNAME", (String) nic.get("driverName"));
                addObj.addRow(nicRow);
            }
        }
        // An empty NIC map deletes nothing, so the stored rows stay.
        if (!nicList.isEmpty()) {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence deleted host NIC ::::" + nicList);
            String[] nics = nicList.toArray(new String[nicList.size()]);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVHOSTNICPROPS.NAME(), "NICNAME"), nics, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVHOSTNICPROPS.NAME(), criteria);
        }
    }

    /**
     * Persists every VM in vmObjMap for the current host. Returns TRUE unless vmObjMap is empty,
     * the setup throws, or any single VM throws; a failed VM does not stop the loop. For each VM
     * it derives the OS type and name from vmInfo, picks a MOID, stores the VM through
     * updateHyperVVMObjectToDB, and for a positive MOID updates the managed object and queues the
     * MOID for the cache. hostObj's host ID must already be set.
     */
    public Boolean HyperVVMObjectToDB(Map<String, Object> vmInfo, boolean isUpdate, String hostDnsName) {
        Boolean statusOfDiscovery = Boolean.FALSE;
        // Nothing to persist: returns FALSE without touching the database or the cache.
        if (vmObjMap.isEmpty()) {
            return statusOfDiscovery;
        } else {
            statusOfDiscovery = Boolean.TRUE; //Discovery status of VMS and HOSTS
        }
        try {
            // Credentials recorded for this host's discovery, passed to every network discovery in
            // this run.
            String[] credentialList = VMDiscoveryStatus.getInstance().getCredentialArray(hostDnsName);
            // allVMMoidList maps each positive MOID to its VM's UUID across all stored VMs. Rows
            // with a MOID of 0 or below are left out, so containsValue(uuid) later means the VM
            // already has a positive MOID.
            DataObject allVMDOs = HyperVUtil.getInstance().getHyperVVMListDO();
            Map<Long, String> allVMMoidList = new HashMap<Long, String>();
            if (!allVMDOs.isEmpty()) {
                Iterator vmItr = allVMDOs.getRows("HyperVEntityMOMap");
                while (vmItr.hasNext()) {
                    Row eERow = (Row) vmItr.next();
                    Row vmRow = allVMDOs.getRow("HyperVVMProps", eERow);
                    String uuid = (String) vmRow.get("UUID");
                    Long vmoid = (Long) eERow.get("MOID");
                    String eName = (String) eERow.get("ENTITYNAME");
                    if (vmoid > 0) {
                        allVMMoidList.put(vmoid, uuid);
                    }
                }
            }

            List<String> currHostVMList = new ArrayList<String>();
            List<Long> vmMOListForCache = new ArrayList<Long>();
            List<Long> delVMMOIDForCache = null;

            // currHostVMList starts with every UUID stored for this host. Each UUID handled in the
            // loop is removed, so what remains afterwards are VMs that are no longer reported.
            DataObject currHostVMDO = HyperVUtil.getInstance().getVmManagedObjectDO(hostObj.getHostId());
            if (!currHostVMDO.isEmpty()) {
                Iterator<Row> currIter = currHostVMDO.getRows("HyperVVMProps");
                while (currIter.hasNext()) {
                    Row r = currIter.next();
                    currHostVMList.add((String) r.get("UUID"));
                }
            }

            // Runs before the loop: it removes entity-map rows handled as migrations and returns
            // their UUID-to-MOID map, which is used below to flag migrated VMs.
            Map<String, Long> migratedVMs = handleVMotionCases(new ArrayList<String>(vmInfo.keySet()), hostObj.getHostId());
            // MOIDs already used by Hyper-V entities. The loop adds each newly discovered MOID, so
            // a MOID found by discovery is not handed to a second VM in the same run.
            List existingHypervMOID = HyperVUtil.getInstance().getAllHypervMOID();
            Map<String, String> discoverVMMap = new HashMap<String, String>();
            List<String> networkDiscoveryFailedDevices = HyperVUtil.getInstance().getNetworkDiscoverFailedDevices(hostObj.getHostId());
            Map<String, Long> existingVMsMap = HyperVUtil.getInstance().getAllVMsForHost(hostObj.getHostId());
            // Fills discoverVMMap and narrows notSelectedVMList, so it must run before the loop
            // reads either.
            handleNetworkDiscovery(vmInfo, discoverVMMap, credentialList, networkDiscoveryFailedDevices, existingVMsMap, hostDnsName);

            List<String> vms = new ArrayList<String>();
            for (Map.Entry<String, HyperVVMObject> vmObjEntry : vmObjMap.entrySet()) {
                try {
                    String uuid = vmObjEntry.getKey();
                    HyperVVMObject vmObj = vmObjEntry.getValue();
                    VirtualLogger.logHyperVOut(1, "HyperV Vm data print ::::" + vmObj.print());

                    String vmName = vmObj.getVmName();
                    // Removing the UUID keeps this VM out of the delete marking after the loop.
                    currHostVMList.remove(uuid);
                    Properties vmProps = (Properties) vmInfo.get(uuid);
                    int osType = 0;
                    String ipAddress = null;
                    String osName = "Unknown";
                    // The OS type comes from the name: a name containing "Windows" gives 2, one
                    // containing "Linux" gives 3, anything else 0. A null or blank name becomes
                    // "Unknown". Example: "Microsoft Windows Server" gives osType 2. Without
                    // properties the defaults 0 and "Unknown" stay.
                    if (vmProps != null) {
                        osName = vmProps.getProperty("osName");
                        if (osName != null && osName.indexOf("Windows") != -1) {
                            osType = 2;
                        } else if (osName != null && osName.indexOf("Linux") != -1) {
                            osType = 3;
                        }
                        if (osName == null || osName.trim().equals("")) {
                            osName = "Unknown";
                        }
                        ipAddress = vmProps.getProperty("ipAddress");
                    }
                    String vmDnsName;
                    // A name resolved for discovery wins; otherwise the VM name is used as the DNS
                    // name.
                    if (discoverVMMap.containsKey(uuid)) {
                        vmDnsName = discoverVMMap.get(uuid);
                    } else {
                        vmDnsName = vmName;
                    }
                    vmObj.setOsType(osType + "");
                    vmObj.setOsName(osName);
                    vms.add(vmDnsName);
                    boolean forceDiscovery = false;
                    // -4 is the starting value and stays while no managed object is known for the
                    // VM; the discovery branch below tests for exactly this value.
                    Long moId = -4L;
                    String moName = null;
                    VirtualLogger.logHyperVOut(1, "vmDnsName::" + vmDnsName + ":ipAddress:" + ipAddress + ":vmProps:" + vmProps);
                    // Discovery is forced when NmsUtil.isVMManagerPlus is off and leeEnabled is
                    // on.
                    if (!NmsUtil.isVMManagerPlus && NmsUtil.leeEnabled) {
                        forceDiscovery = true;
                    }
                    boolean existMOvm = Boolean.FALSE;
                    boolean isRediscovery = Boolean.FALSE;
                    // When the VM already has a positive MOID, the MOID and managed object name
                    // come from the stored rows. When a Node row exists, its DNS name replaces
                    // vmDnsName and the run counts as a rediscovery.
                    if (allVMMoidList.containsValue(uuid) && !allVMDOs.isEmpty()) {
                        Criteria vmNameCri = new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"), uuid, QueryConstants.EQUAL);
                        Iterator<Row> itr = allVMDOs.getRows("HyperVEntityMOMap", vmNameCri);
                        if (itr.hasNext()) {
                            Row vmRow = itr.next();
                            moId = (Long) vmRow.get("MOID");
                            Row moRow = allVMDOs.getRow("ManagedObject", vmRow);
                            Row topoRow = allVMDOs.getRow("TopoObject", moRow);
                            Row nodeRow = allVMDOs.getRow("Node", topoRow);
                            if (nodeRow != null) {
                                vmDnsName = ((String) nodeRow.get("DNSNAME"));
                                isRediscovery = Boolean.TRUE;
                            }
                            moName = ((String) moRow.get("NAME"));
                            existMOvm = Boolean.TRUE;
                        }
                    }
                    // previousMOID is the MOID stored for this UUID on this host, or -1 when none
                    // is stored.
                    Long previousMOID = -1L;
                    if (existingVMsMap.containsKey(uuid)) {
                        previousMOID = existingVMsMap.get(uuid);
                    }
                    // Snapshot of the not-selected list taken before failed network discoveries
                    // are removed from it, used later for the migration check. The removal changes
                    // the shared field itself.
                    List<Long> tempNotSelectedVMList = new ArrayList<Long>();
                    tempNotSelectedVMList.addAll(notSelectedVMList);
                    notSelectedVMList.removeAll(networkDiscoveryFailedDevices);
                    // The discovery type is read again for each VM; type 2 blocks discovery here
                    // and forces -3 below.
                    int onlyHost = VMDiscoveryStatus.getInstance().getDiscoveryType(hostDnsName); //Host only discovery
                    // Network discovery runs only when no managed object is known (name null and
                    // MOID still -4), the VM is not in the not-selected list, and the discovery
                    // type is not host-only.
                    if (moName == null && moId.equals(-4L) && !(notSelectedVMList.contains(uuid)) && (onlyHost != 2)) {
                        VirtualLogger.logHyperVError(1, "Trying to add VM ::::" + vmName, null);
                        Map<String, Object> discoveryMap = HyperVDiscoveryUtil.getInstance().checkAndDiscoverDevice(vmDnsName, null, credentialList, true, forceDiscovery, isRediscovery);
                        moId = (Long) discoveryMap.get("moId");
                        moName = (String) discoveryMap.get("moName");
                        // A discovered MOID already held by a Hyper-V entity falls back to -4 with
                        // no name, so one managed object is not bound to two VMs; a new MOID is
                        // recorded for the rest of the loop. Example: when two VMs resolve to the
                        // same DNS name, the second one ends with -4.
                        if (moId > 0 && existingHypervMOID.contains(moId)) {
                            VirtualLogger.logHyperVOut(1, vmName + " Device already exists with MOID " + moId + " for dnsname " + vmDnsName);
                            moId = -4L;
                            moName = null;
                        } else if (moId > 0 && !existingHypervMOID.contains(moId)) {
                            existingHypervMOID.add(moId);
                        }
                    }
                    // Final MOID: a positive MOID is kept. Otherwise a not-selected VM stored with
                    // -5 keeps -5, and any other not-selected VM whose stored MOID is not -4 gets
                    // -3. A VM with no stored entry has previousMOID -1, so it also gets -3.
                    // Host-only discovery gives -3, and in all other cases moId stays as it is.
                    Long currentMOID = moId;
                    Long newMOID = moId;
                    Boolean isMigratedVM = Boolean.FALSE;
                    if (currentMOID > 0) {
                        newMOID = moId;
                    } else if (currentMOID < 0 && existingVMsMap.containsKey(uuid) && existingVMsMap.get(uuid) == -5L && notSelectedVMList.contains(uuid)) {
                        newMOID = -5L;
                    } else if (currentMOID < 0 && notSelectedVMList.contains(uuid) && previousMOID != -4L) {
                        newMOID = -3L;
                    } else if (onlyHost == 2) {
                        newMOID = -3L;
                    }
                    VirtualLogger.logHyperVOut(1, "vMotion has been occured for " + migratedVMs);
                    // The VM counts as migrated when handleVMotionCases returned a positive MOID
                    // for its UUID and the UUID was not in the not-selected list at the start of
                    // this iteration. isMigratedVM is passed to updateHyperVVMMO.
                    if (migratedVMs != null && migratedVMs.size() > 0 && migratedVMs.containsKey(uuid) && migratedVMs.get(uuid) > 0 && !tempNotSelectedVMList.contains(uuid)) {
                        //migrated VM: take over the MOID recorded for it
                        Long tempMOID = migratedVMs.get(uuid);
                        if (newMOID > 0 && newMOID == tempMOID) {
                            newMOID = migratedVMs.get(uuid);
                        }
                        isMigratedVM = Boolean.TRUE;
                    }
                    // The chosen MOID goes onto vmObj because updateHyperVEntityMOMap writes
                    // getMOId() into the VM's map row.
                    vmObj.setMOId(newMOID);
                    boolean result = updateHyperVVMObjectToDB(vmObj, vmProps, isUpdate);
                    // Only a VM stored with a positive MOID gets its managed object updated and
                    // its MOID queued for the cache; VMs with negative markers are stored in the
                    // tables but skipped here.
                    if (newMOID != null && newMOID > 0 && result) {
                        HyperVDiscoveryUtil.getInstance().updateHyperVVMMO(moName, hostObj.getHostMoid(), isMigratedVM, osName);
                        vmMOListForCache.add(newMOID);
                    }
                } catch (Exception ex) {
                    statusOfDiscovery = Boolean.FALSE; //Discovery status of VM
                    VirtualLogger.logHyperVError(1, "Exception in HyperVVMObjectToDB vmObjEntry::::" + vmObjEntry.getKey(), ex);
                }
            }
            // UUIDs still in currHostVMList are stored VMs of this host that were not in vmObjMap.
            // They are marked for delete, their polled data and virtual type are updated by
            // managed object name, and their MOIDs are kept for removal from the cache.
            if (!currHostVMList.isEmpty()) {
                HyperVUtil.getInstance().updateMarkForDelete(currHostVMList, hostObj.getHostId());

                Map delVMs = HyperVUtil.getInstance().getVmManagedObjectNamesAndMOID(currHostVMList, hostObj.getHostId());
                List<String> delVMMOName = (List<String>) delVMs.get("MONAME");
                HyperVUtil.getInstance().updatePolledDataParamsAndVirtualType(delVMMOName);

                //MOIDs of deleted VMs to remove from the cache
                delVMMOIDForCache = (List<Long>) delVMs.get("MOID");

                if (delVMs != null) {
                    delVMs.clear();
                    delVMs = null;
                }
            }
            //update the cache with the added and deleted VMs
            VirtualDeviceCacheHandler.getInstance().updateHyperVCacheDisc(vmMOListForCache, delVMMOIDForCache);
            // The lists are cleared after the cache update; notSelectedVMList is a field, so it
            // stays null after this call.
            if (currHostVMList != null) {
                currHostVMList.clear();
                currHostVMList = null;
            }
            if (allVMMoidList != null) {
                allVMMoidList.clear();
                allVMMoidList = null;
            }
            if (notSelectedVMList != null) {
                notSelectedVMList.clear();
                notSelectedVMList = null;
            }
        } catch (Exception ex) {
            statusOfDiscovery = Boolean.FALSE;
            VirtualLogger.logHyperVError(1, "Exception in HyperVVMObjectToDB", ex);
        }
        return statusOfDiscovery;
    }

    /**
     * Adds when nothing is stored for the UUID and this is not an update, and updates whenever
     * isUpdate is set. A stored VM with isUpdate false is left alone and FALSE is returned, as it
     * is for any exception.
     */
    private boolean updateHyperVVMObjectToDB(HyperVVMObject vmObj, Properties vmProps, boolean isUpdate) {
        boolean result = Boolean.FALSE;
        try {
            DataObject vmDO = HyperVUtil.getInstance().getHyperVVMObjectDO(vmObj.getUUID());
            if (vmDO.isEmpty() && !isUpdate) {
                result = addHyperVVMObject(vmProps, vmObj);
            } else if (isUpdate) {
                result = updateHyperVVMObject(vmDO, vmObj, vmProps);
            }
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while updateHyperVVMObjectToDB ::::" + vmObj.getVmName(), ex);
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Builds every row of a new VM in one DataObject and adds it with a single call. The map row
     * comes from updateHyperVEntityMOMap with FALSE, so a new map row is not yet stored. Its
     * ENTITYID is put into vmProps under "vmId", and each row builder reads VMID from there.
     */
    private boolean addHyperVVMObject(Properties vmProps, HyperVVMObject vmObj) {
        boolean result = Boolean.FALSE;
        DataObject vmDO = new WritableDataObject();
        try {
            DataObject dObj = updateHyperVEntityMOMap(vmObj, Boolean.FALSE);
            Row mapRow = dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME());
            Object vmId = mapRow.get("ENTITYID");
            // An ENTITYID held as a UniqueValueHolder means the map row is the unsaved one just
            // built, so it is added with the VM rows; a stored map row is not added again.
            if (isUniqueValueGenerator(vmId)) {
                vmDO.addRow(mapRow);
            }
            // vmProps must not be null here: put on null throws, and the VM is then reported as
            // failed.
            vmProps.put("vmId", vmId);
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence vm entity added ::::" + vmObj.getVmName());
            addHyperVVMProps(vmDO, vmProps, vmObj);
            addHyperVVMCPUInstance(vmDO, vmProps, vmObj);
            addHyperVVMDiskShare(vmDO, vmProps, vmObj);
            addHyperVVMNICProps(vmDO, vmProps, vmObj);
            addHyperVVMResSharing(vmDO, vmProps, vmObj);
            MickeyLiteUtil.getPersistence().add(vmDO);
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendData(vmDO, 367);//adding vm details for client
            }
            // After the add, the VM ID is read back from the map row in vmDO and stored on vmObj.
            vmObj.setVmId((Long) (vmDO.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME()).get("ENTITYID")));
            result = Boolean.TRUE;
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while updateHyperVVMObjectToDB ::::" + vmObj.getVmName(), ex);
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Builds the HYPERVVMPROPS row of a new VM. VMID comes from vmProps and HOSTID from hostObj,
     * and MARKFORDELETE starts false.
     */
    private void addHyperVVMProps(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {
        Object vmId = vmProps.get("vmId");
        Row vmRow = new Row(HyperVTables.HYPERVVMPROPS.NAME());
        vmRow.set("VMID", vmId);
        vmRow.set("HOSTID", hostObj.getHostId());
        vmRow.set("VMNAME", vmObj.getVmName());
        vmRow.set("OSTYPE", vmObj.getOsType());
        vmRow.set("OSNAME", vmObj.getOsName());
        vmRow.set("UUID", vmObj.getUUID());
        vmRow.set("POWERSTATE", vmObj.getPowerState());
        vmRow.set("MAXCPUALLOCATIONMHZ", vmObj.getMaxCPUAllocation());
        vmRow.set("MAXMEMALLOCATIONMB", vmObj.getMaxMemAllocation());
        vmRow.set("MEMCAPACITYMB", vmObj.getMemCapacityInMb());
        vmRow.set("NUMOFVCPUS", vmObj.getNumOfCPU());
        Integer numOfDisks = vmObj.getNumOfDisks();
        //the first disk path of the VM properties is counted as an extra disk
        if (vmProps != null && vmProps.getProperty("vmDiskPath") != null) {
            String vmDiskPath = vmProps.getProperty("vmDiskPath");
            // Only the part before the first comma is used; then backslashes become dashes and the
            // first "--" is dropped. Example: "\\srv\vm\a.vhdx,D:\b.vhdx" becomes
            // "--srv-vm-a.vhdx" and then "srv-vm-a.vhdx", while "C:\VMs\a.vhdx" becomes
            // "C:-VMs-a.vhdx".
            int index = vmDiskPath.indexOf(",");
            if(index !=-1){
                vmDiskPath =  vmDiskPath.substring(0,index);
            }
            vmDiskPath = vmDiskPath.replace('\\','-');
            vmDiskPath = vmDiskPath.replaceFirst("--","");
            vmObj.setVhdFilePath(vmDiskPath);
            // The converted path is also added to vmObj's disk map, so addHyperVVMDiskShare, which
            // runs after this method, builds a share row for it when it matches a host disk.
            vmObj.addDiskProps(vmDiskPath, vmDiskPath);
            vmRow.set("VHD_FILEPATH", vmDiskPath);
            // Example: 3 reported disks plus a VHD path give NUMOFVDISKS 4; with no reported count
            // it is 1.
            numOfDisks = (numOfDisks) == null ? 1 : numOfDisks + 1;
        }
        vmRow.set("NUMOFVDISKS", numOfDisks);
        vmRow.set("MARKFORDELETE", false);
        Map<String, Object> nicProps = vmObj.getNicProps();
        // NUMOFNICS is the size of the NIC map, not a separately reported count.
        vmRow.set("NUMOFNICS", nicProps.size());
        vmRow.set("LASTSYSUPTIME", vmObj.getLastSysUpTime());
        vmRow.set("LASTUPDATEDTIME", vmObj.getLastUpdatedTime());
        dObj.addRow(vmRow);
    }

    /**
     * One HYPERVVMCPUINSTANCE row per CPU name, all under the VMID from vmProps.
     */
    private void addHyperVVMCPUInstance(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {
        Object vmId = vmProps.get("vmId");
        List<String> cpuList = vmObj.getCPUProps();
        for (String cpuName : cpuList) {
            Row cpuRow = new Row(HyperVTables.HYPERVVMCPUINSTANCE.NAME());
            cpuRow.set("VMID", vmId);
            cpuRow.set("CPUNAME", cpuName);
            dObj.addRow(cpuRow);
        }
    }

    /**
     * Each disk path of the VM becomes a share row named after the host disk it contains; paths
     * that match no host disk are skipped.
     */
    private void addHyperVVMDiskShare(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {
        Object vmId = vmProps.get("vmId");
        Map<String, Object> diskProps = vmObj.getDiskProps();
        for (Map.Entry<String, Object> diskProp : diskProps.entrySet()) {
            String diskPath = diskProp.getKey();
            Row diskRow = new Row(HyperVTables.HYPERVVMDISKSHARE.NAME());
            diskRow.set("VMID", vmId);
            String disk = getDiskShare(diskPath);
            if (disk == null) {
                continue;
            }
            diskRow.set("DISKNAME", disk);
            diskRow.set("DISKPATH", diskPath);
            dObj.addRow(diskRow);
        }
    }

    /**
     * NIC names are the keys of the NIC map, and the values are not stored.
     */
    private void addHyperVVMNICProps(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {
        Object vmId = vmProps.get("vmId");
        Map<String, Object> nicProps = vmObj.getNicProps();
        for (Map.Entry<String, Object> nicProp : nicProps.entrySet()) {
            String nic = nicProp.getKey();
            Row nicRow = new Row(HyperVTables.HYPERVVMNICPROPS.NAME());
            nicRow.set("VMID", vmId);
            nicRow.set("NICNAME", nic);
            dObj.addRow(nicRow);
        }
    }

    /**
     * One resource-sharing row per VM, holding the CPU and memory reservation and limit.
     */
    private void addHyperVVMResSharing(DataObject dObj, Properties vmProps, HyperVVMObject vmObj) throws Exception {
        Object vmId = vmProps.get("vmId");
        Row vmresRow = new Row(HyperVTables.HYPERVVMRESSHARING.NAME());
        vmresRow.set("VMID", vmId);
        vmresRow.set("CPURESERVATIONMHZ", vmObj.getCPUReservation());
        vmresRow.set("CPULIMITMHZ", vmObj.getCPULimit());
        vmresRow.set("MEMRESERVATIONMB", vmObj.getMemReservation());
        vmresRow.set("MEMLIMITMB", vmObj.getMemLimit());
        dObj.addRow(vmresRow);
    }

    /**
     * Updates a stored VM. The map row is refreshed or created first, its ENTITYID becomes the VM
     * ID on vmObj, and then each builder changes rows in vmDO or adds missing ones to vmAddDO.
     * vmDO is written with DataAccess.update before vmAddDO is added.
     */
    private boolean updateHyperVVMObject(DataObject vmDO, HyperVVMObject vmObj, Properties vmProps) {
        boolean result = Boolean.FALSE;
        try {
            DataObject dObj = updateHyperVEntityMOMap(vmObj, Boolean.TRUE);
            Long vmId = (Long) dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME()).get("ENTITYID");
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence vm entity updated ::::" + vmObj.getVmName());
            vmObj.setVmId(vmId);
            DataObject vmAddDO = new WritableDataObject();
            updateHyperVVMProps(vmDO, vmProps, vmObj, vmAddDO);
            updateHyperVVMCPUInstance(vmDO, vmProps, vmObj, vmAddDO);
            updateHyperVVMDiskShare(vmDO, vmProps, vmObj, vmAddDO);
            updateHyperVVMNICProps(vmDO, vmProps, vmObj, vmAddDO);
            updateHyperVVMResSharing(vmDO, vmProps, vmObj, vmAddDO);
            DataObject vmDOClone = (DataObject)vmDO.clone();
            DataAccess.update(vmDO);
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.updateData(vmDOClone, 367);//updating vm details for client
            }
            if (!vmAddDO.isEmpty()) {
                MickeyLiteUtil.getPersistence().add(vmAddDO);
                if (NmsUtil.getServerRole() == 2) {
                    MonitorNotifier.sendData(vmAddDO, 367);//adding vm details for client
                }
            }
            result = Boolean.TRUE;
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while updateHyperVVMObject ::::" + vmObj.getVmName(), ex);
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Rewrites the props row found by UUID, or builds a new one into addObj when vmDO has none.
     * VMID comes from vmObj.getVmId(), which updateHyperVVMObject sets just before.
     */
    private void updateHyperVVMProps(DataObject dObj, Properties vmProps, HyperVVMObject vmObj, DataObject addObj) throws Exception {
        Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "UUID"), vmObj.getUUID(), QueryConstants.EQUAL);
        Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMPROPS.NAME(), criteria);
        boolean isUpdate = false;
        Row vmRow;
        if (itr.hasNext()) {
            vmRow = itr.next();
            isUpdate = true;
        } else {
            vmRow = new Row(HyperVTables.HYPERVVMPROPS.NAME());
        }
        vmRow.set("VMID", vmObj.getVmId());
        vmRow.set("HOSTID", hostObj.getHostId());
        vmRow.set("VMNAME", vmObj.getVmName());
        vmRow.set("OSTYPE", vmObj.getOsType());
        vmRow.set("OSNAME", vmObj.getOsName());
        vmRow.set("UUID", vmObj.getUUID());
        vmRow.set("POWERSTATE", vmObj.getPowerState());
        vmRow.set("MAXCPUALLOCATIONMHZ", vmObj.getMaxCPUAllocation());
        vmRow.set("MAXMEMALLOCATIONMB", vmObj.getMaxMemAllocation());
        vmRow.set("MEMCAPACITYMB", vmObj.getMemCapacityInMb());
        vmRow.set("NUMOFVCPUS", vmObj.getNumOfCPU());
        Integer numOfDisks = vmObj.getNumOfDisks();
        //the first disk path of the VM properties is counted as an extra disk
        if (vmProps != null && vmProps.getProperty("vmDiskPath") != null) {
            String vmDiskPath = vmProps.getProperty("vmDiskPath");
            int index = vmDiskPath.indexOf(",");
            if(index !=-1){
                vmDiskPath =  vmDiskPath.substring(0,index);
            }
            // The raw path, before the dash conversion, is stored on vmObj and in its disk map;
            // only VHD_FILEPATH gets the converted form.
            vmObj.setVhdFilePath(vmDiskPath);
            vmObj.addDiskProps(vmDiskPath, vmDiskPath);
            vmDiskPath = vmDiskPath.replace('\\','-');
            vmDiskPath = vmDiskPath.replaceFirst("--","");
            vmRow.set("VHD_FILEPATH", vmDiskPath);
            numOfDisks = (numOfDisks) == null ? 1 : numOfDisks + 1;
        }
        vmRow.set("NUMOFVDISKS", numOfDisks);
        vmRow.set("MARKFORDELETE", false);
        Map<String, Object> nicProps = vmObj.getNicProps();
        vmRow.set("NUMOFNICS", nicProps.size());
        vmRow.set("LASTSYSUPTIME", vmObj.getLastSysUpTime());
        vmRow.set("LASTUPDATEDTIME", vmObj.getLastUpdatedTime());
        // A found row is updated in dObj; a new one goes to addObj and is written with the other
        // new rows.
        if (isUpdate) {
            dObj.updateRow(vmRow);
        } else {
            addObj.addRow(vmRow);
        }
    }

    /**
     * Same sync as the host CPU rows, keyed by CPUNAME and written with this VM's ID. A match is
     * updated, unknown names go to addObj, unreported names are deleted, and an empty list deletes
     * nothing.
     */
    private void updateHyperVVMCPUInstance(DataObject dObj, Properties vmProps, HyperVVMObject vmObj, DataObject addObj) throws Exception {
        List<String> cpuList = vmObj.getCPUProps();
        for (String cpuName : cpuList) {
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMCPUINSTANCE.NAME(), "CPUNAME"), cpuName, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMCPUINSTANCE.NAME(), criteria);
            if (itr.hasNext()) {
                Row cpuRow = itr.next();
                cpuRow.set("VMID", vmObj.getVmId());
                cpuRow.set("CPUNAME", cpuName);
                dObj.updateRow(cpuRow);
            } else {
                Row cpuRow = new Row(HyperVTables.HYPERVVMCPUINSTANCE.NAME());
                cpuRow.set("VMID", vmObj.getVmId());
                cpuRow.set("CPUNAME", cpuName);
                addObj.addRow(cpuRow);
            }
        }
        if (!cpuList.isEmpty()) {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence deleted vm CPU::::" + cpuList);
            String[] cpus = cpuList.toArray(new String[cpuList.size()]);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMCPUINSTANCE.NAME(), "CPUNAME"), cpus, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVVMCPUINSTANCE.NAME(), criteria);
        }
    }

    /**
     * Disk shares are keyed by the host disk name from getDiskShare, not by path, and a matched
     * row gets the current path. Paths with no matching host disk are skipped and not put in
     * diskList, so a stored share whose name is absent from it is deleted.
     */
    private void updateHyperVVMDiskShare(DataObject dObj, Properties vmProps, HyperVVMObject vmObj, DataObject addObj) throws Exception {
        Map<String, Object> diskProps = vmObj.getDiskProps();
        List<String> diskList = new ArrayList<String>();
        for (Map.Entry<String, Object> diskProp : diskProps.entrySet()) {
            String diskPath = diskProp.getKey();
            String disk = getDiskShare(diskPath);
            if (disk == null) {
                continue;
            }
            diskList.add(disk);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMDISKSHARE.NAME(), "DISKNAME"), disk, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMDISKSHARE.NAME(), criteria);
            if (itr.hasNext()) {
                Row diskRow = itr.next();
                diskRow.set("VMID", vmObj.getVmId());
                diskRow.set("DISKNAME", disk);
                diskRow.set("DISKPATH", diskPath);
                dObj.updateRow(diskRow);
            } else {
                Row diskRow = new Row(HyperVTables.HYPERVVMDISKSHARE.NAME());
                diskRow.set("VMID", vmObj.getVmId());
                diskRow.set("DISKNAME", disk);
                diskRow.set("DISKPATH", diskPath);
                addObj.addRow(diskRow);
            }
        }
        if (!diskList.isEmpty()) {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence deleted vm disk share::::" + diskList);
            String[] disks = diskList.toArray(new String[diskList.size()]);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMDISKSHARE.NAME(), "DISKNAME"), disks, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVVMDISKSHARE.NAME(), criteria);
        }
    }

    /**
     * NIC rows are keyed by the NIC map keys. Unreported names are deleted, and an empty map
     * deletes nothing.
     */
    private void updateHyperVVMNICProps(DataObject dObj, Properties vmProps, HyperVVMObject vmObj, DataObject addObj) throws Exception {
        Map<String, Object> nicProps = vmObj.getNicProps();
        List<String> nicList = new ArrayList<String>();
        for (Map.Entry<String, Object> nicProp : nicProps.entrySet()) {
            String nic = nicProp.getKey();
            nicList.add(nic);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMNICPROPS.NAME(), "NICNAME"), nic, QueryConstants.EQUAL);
            Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMNICPROPS.NAME(), criteria);
            if (itr.hasNext()) {
                Row nicRow = itr.next();
                nicRow.set("VMID", vmObj.getVmId());
                nicRow.set("NICNAME", nic);
                dObj.updateRow(nicRow);
            } else {
                Row nicRow = new Row(HyperVTables.HYPERVVMNICPROPS.NAME());
                nicRow.set("VMID", vmObj.getVmId());
                nicRow.set("NICNAME", nic);
                addObj.addRow(nicRow);
            }
        }
        if (!nicList.isEmpty()) {
            VirtualLogger.logHyperVOut(1, "HyperV discovery persistence deleted vm NIC ::::" + nicList);
            String[] nics = nicList.toArray(new String[nicList.size()]);
            Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMNICPROPS.NAME(), "NICNAME"), nics, QueryConstants.NOT_IN);
            dObj.deleteRows(HyperVTables.HYPERVVMNICPROPS.NAME(), criteria);
        }
    }

    /**
     * The resource-sharing row is found by VMID, so vmObj's VM ID must be set; when no row
     * matches, a new one goes to addObj.
     */
    private void updateHyperVVMResSharing(DataObject dObj, Properties vmProps, HyperVVMObject vmObj, DataObject addObj) throws Exception {
        Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVVMRESSHARING.NAME(), "VMID"), vmObj.getVmId(), QueryConstants.EQUAL);
        Iterator<Row> itr = dObj.getRows(HyperVTables.HYPERVVMRESSHARING.NAME(), criteria);
        boolean isUpdate = false;
        Row vmresRow;
        if (itr.hasNext()) {
            vmresRow = itr.next();
            isUpdate = true;
        } else {
            vmresRow = new Row(HyperVTables.HYPERVVMRESSHARING.NAME());
        }
        vmresRow.set("VMID", vmObj.getVmId());
        vmresRow.set("CPURESERVATIONMHZ", vmObj.getCPUReservation());
        vmresRow.set("CPULIMITMHZ", vmObj.getCPULimit());
        vmresRow.set("MEMRESERVATIONMB", vmObj.getMemReservation());
        vmresRow.set("MEMLIMITMB", vmObj.getMemLimit());
        if (isUpdate) {
            dObj.updateRow(vmresRow);
        } else {
            addObj.addRow(vmresRow);
        }
    }

    /**
     * Returns the first host disk name that occurs anywhere in diskPath, or null when none does.
     * Example: host disks "C:" and "D:" with path "D:\VMs\a.vhdx" give "D:". When several names
     * occur in the path, the map's iteration order decides.
     */
    private String getDiskShare(String diskPath) {
        Map<String, Object> hostDisk = hostObj.getDiskProps();
        for (Map.Entry<String, Object> hostDiskEntry : hostDisk.entrySet()) {
            Map<String, Object> values = (Map<String, Object>) hostDiskEntry.getValue();
            String disk = (String) values.get("diskName");
            if (diskPath.indexOf(disk) != -1) {
                return disk;
            }
        }
        return null;
    }

    /**
     * Works out which reported VMs still need network discovery and starts it. allVMs begins as
     * all UUIDs in vmInfo and loses those already discovered for this host and those in the
     * not-selected list minus failed discoveries; host-only discovery empties it. Exceptions are
     * only logged, so the VM loop still runs with whatever discoverVMMap holds.
     */
    private void handleNetworkDiscovery(Map vmInfo, Map discoverVMMap, String[] credentialList, List networkDiscoveryFailedDevices, Map existingVMsMap, String hostDnsName) {
        try {
            HyperVDiscoveryUtil.getInstance().getResolvedVMsforDiscover(vmInfo, discoverVMMap);
            List unSelectedList = new ArrayList();
            unSelectedList.addAll(notSelectedVMList);
            List discoveredVMs = HyperVUtil.getInstance().getAlreadyDiscoveredVMUUIDForHost(hostObj.getHostId()); //VMs already discovered for this host
            unSelectedList.removeAll(networkDiscoveryFailedDevices);
            List allVMs = new ArrayList(vmInfo.keySet());
            List tempList = new ArrayList();
            tempList.addAll(allVMs);
            allVMs.removeAll(discoveredVMs); //removed already discovered VM's from the list
            if (!hostObj.isClient() && hostObj.isAutoVMDiscEnabled()) {
                //VMs not yet known for this host are no longer treated as not selected
                List existingVMs = new ArrayList(existingVMsMap.keySet());
                // Example: vmInfo has A, B and C, existingVMsMap has A and B, and nothing failed.
                // tempList ends as C, so C leaves both not-selected lists and stays in allVMs.
                // With no VMs stored yet the block does nothing.
                if (existingVMs.size() > 0) {
                    existingVMs.removeAll(networkDiscoveryFailedDevices);
                    tempList.removeAll(existingVMs);
                    unSelectedList.removeAll(tempList);
                    notSelectedVMList.removeAll(tempList);
                }
            }
            allVMs.removeAll(unSelectedList); //removed notSelected VM's from DISCOVERY LIST
            int onlyHost = VMDiscoveryStatus.getInstance().getDiscoveryType(hostDnsName); //Host only discovery
            if(onlyHost == 2){
                allVMs.clear();
            }
            VirtualLogger.logHyperVOut(1, "HYPERV VM DISCOVERY - List of VM's DNS/IP Used for Discovery Process::" + discoverVMMap.toString());
            // Hands the narrowed UUID list, the resolved names and the credentials to
            // HyperVDiscoveryUtil together with vmObjMap.
            HyperVDiscoveryUtil.getInstance().discoveryAllVMs(vmObjMap, discoverVMMap, credentialList, allVMs, hostDnsName);
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception during network discovery......", ex);
        }
    }

    /**
     * Asks HyperVUtil which reported UUIDs need migration handling for this host. The answer is
     * used only when it has exactly three entries; otherwise the empty defaults stand. For listed
     * entity IDs, their UUIDs are marked for delete, polled data is updated for their managed
     * object names, the map rows are deleted and their MOIDs leave the cache. The UUID-to-MOID map
     * is returned even after an exception, and it may be empty.
     */
    private Map handleVMotionCases(List uuid, Long hostID) {
        Map<String, Long> uuidVsMOID = new HashMap<String, Long>();
        List<Long> toDeleteEntityIDs = new ArrayList<Long>();
        List<String> toDeleteUUIDs = new ArrayList<String>();
        try {
            Map result = HyperVUtil.getInstance().checkIfUUIDsAlreadyExist(uuid, hostID);
            if (result != null && result.size() == 3) {
                toDeleteEntityIDs = (List<Long>) result.get("toDeleteEntityIDs");
                uuidVsMOID = (Map<String, Long>) result.get("uuidVsMOID");
                toDeleteUUIDs = (List<String>) result.get("toDeleteUUIDs");
            }
            //Delete from EntityMOMap used for migrated vm
            if (toDeleteEntityIDs.size() > 0) {
                //markfordelete the VM's
                HyperVUtil.getInstance().updateMarkForDelete(toDeleteUUIDs, hostID);
                List<String> delVMs = HyperVUtil.getInstance().getVmManagedObjectNames(toDeleteUUIDs, hostID);
                if (delVMs.size() > 0) {
                    HyperVUtil.getInstance().updatePolledDataParamsAndVirtualType(delVMs);
                }
                HyperVUtil.getInstance().deleteFromEntityMOMap(toDeleteEntityIDs);
                List<Long> removeMOIDFromCache = new ArrayList<Long>(uuidVsMOID.values());
                VirtualDeviceCacheHandler.getInstance().removeHyperVDevicesFromCache(removeMOIDFromCache);
            }
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "exception while handling vmotion cases", ex);
        }
        return uuidVsMOID;
    }

    /**
     * TRUE when the value is a UniqueValueHolder rather than a stored ID; addHyperVVMObject uses
     * this to tell an unsaved map row from a stored one.
     */
    private boolean isUniqueValueGenerator(Object idObj) {
        if (idObj instanceof UniqueValueHolder) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }
}
