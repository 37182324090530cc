/*
 * Stores a discovered cluster's inventory as linked database rows. storeClusterData writes the
 * cluster itself: a parent row, an entity row, its properties, and links to its MOID and
 * credential. It adds all of these in one persistence call, then updates the device's type and
 * thresholds. storeDiscoveredDataToDB finds the cluster's parent ID from its UUID, then runs the
 * add helpers on one shared data object and one shared UUID-to-entity-ID map before writing
 * everything at once. Hosts are added before VMs and disks, and VMs before vdisks, so the later
 * helpers can resolve the IDs of rows staged earlier. Static collections in NutanixConstants
 * (moNameVsUuid, allVMsList, discoveryMap) carry state across calls.
 */
package com.calvodex.opmanager.nutanix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NutanixStoreData {

    /**
     * Expects props to hold uuid, name, moName, moid, an nxCredential that is a NutanixCredential,
     * and the optional cluster figures. A null uuid, moName or name, or a credential of another
     * type, throws a runtime exception that is not caught here and reaches the caller.
     */
    public void storeClusterData(Properties props) {
        try {
            DataObject DO = new WritableDataObject();
            Row parentRow = new Row("NXPARENTPROPS");
            Long uniqueParentID = NutanixDBUtil.getInstance().generateUniqueParentID();
            if(uniqueParentID!=-1){
                parentRow.set("ID",uniqueParentID);
            }
            parentRow.set("ENTITY_TYPE", NutanixConstants.nutanix_CLUSTER);
            DO.addRow(parentRow);

            Row entityRow = new Row("NXENTITYPROPS");
            entityRow.set("ENTITY_UUID", props.get("uuid"));
            entityRow.set("ENTITY_TYPE", NutanixConstants.nutanix_CLUSTER);
            // PARENT_ID and ENTITY_ID both take the parent ID, so the cluster entity is its own
            // parent. The hosts, VMs and other entities stored later use this same value as their
            // PARENT_ID, which getParentIDFromUUID resolves from the cluster UUID.
            entityRow.set("PARENT_ID",parentRow.get("ID"));
            entityRow.set("ENTITY_ID",parentRow.get("ID"));
            DO.addRow(entityRow);

            Row clusterRow = new Row("NXCLUSTERPROPS");
            clusterRow.set("CLUSTER_ID",entityRow.get("ENTITY_ID"));
            clusterRow.set("NAME", props.get("name"));
            clusterRow.set("NCC_VERSION", props.get("nccVersion"));
            clusterRow.set("AOSVERSION", props.get("aosVersion"));
            clusterRow.set("STORAGECAPACITY", props.get("capacity"));
            clusterRow.set("REDUNDANCYFACTOR", props.get("redundancyFactor"));
            clusterRow.set("LASTUPDATEDTIME", props.get("lastUpdatedTime"));
            // The cluster is always stored with selection state 1. Hosts and VMs instead take
            // theirs from the discovered properties.
            clusterRow.set("SELECTIONSTATE", 1);
            DO.addRow(clusterRow);

            Row clusterTOMORow = new Row("NXCLUSTERTOMOMAP");
            clusterTOMORow.set("CLUSTER_ID", clusterRow.get("CLUSTER_ID"));
            clusterTOMORow.set("MOID", props.get("moid"));
            DO.addRow(clusterTOMORow);

            NutanixConstants.moNameVsUuid.put(props.get("moName").toString(),props.get("uuid").toString());

            Row credentialMapRow = new Row("NXCREDENTIALMAP");
            credentialMapRow.set("MOID", props.get("moid"));
            Long credID = ((NutanixCredential)props.get("nxCredential")).getId();
            credentialMapRow.set("CRED_ID", credID);
            DO.addRow(credentialMapRow);

            // All five rows (parent, entity, cluster, MOID map, credential map) go to persistence
            // in a single add. If that add throws DataAccessException, the type, MO-type and
            // threshold steps below are all skipped.
            MickeyLiteUtil.getPersistence().add(DO);
            // When the server role is 2, the same data object is also passed to MonitorNotifier
            // with code 365. The same pattern appears after each add and delete in this class.
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendData(DO, 365);
            }

            NutanixUtil.updateVirtualType(props.get("moName").toString(), NutanixConstants.nutanix_CLUSTER, NutanixConstants.nutanix_CLUSTER_MOTYPE, props.get("name").toString());
            DeviceCacheHandler.getInstance().getDevice(props.get("moName").toString()).getVendorID().longValue();
            // Applies the cluster MO type only after the rows exist and the virtual type is
            // updated. Adaptive-threshold details are then added for the same moName.
            VirtualizationUtil.applyMOType(props.get("moName").toString(), NutanixConstants.nutanix_CLUSTER_MOTYPE, null, null, true);
            AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(props.get("moName").toString());
            NutanixLogger.printLog(1,"[Nutanix] Successfully stored Cluster Details "+props.get("moName"));
        } catch (DataAccessException ex) {
            // Only DataAccessException is caught and logged. Any other exception escapes to the
            // caller.
            NutanixLogger.printErr(1,"Exception while storing cluster data of "+props.get("moName"),ex);
        }
    }

    /**
     * allEntitiesData maps each cluster UUID to an inner map, keyed by entity-type constant, whose
     * values are List<Properties>. If the cluster UUID has no inner map, the first lookup throws.
     * The generic catch logs that and the discoveryMap entry is still removed.
     */
    public void storeDiscoveredDataToDB(Map allEntitiesData, String clusterUuid){
        try {
            long parentID = NutanixDBUtil.getInstance().getParentIDFromUUID(clusterUuid);
            // With no stored cluster for this UUID, nothing is written. This return also bypasses
            // the discoveryMap removal at the end, so that entry stays.
            if(parentID == -1){
                return;
            }
            DataObject nutanixDO = new WritableDataObject();
            // Filled by each helper with entity UUID to staged ENTITY_ID. addVMData reads host IDs
            // from it, addDiskData reads node IDs, and addVDiskData reads VM IDs, which is why the
            // blocks below run in this order.
            Map uuidVSEntityID = new HashMap();

            // Each entity block runs only when its list is present and non-empty. For example, a
            // cluster with hosts but an empty VM list stages host rows, skips the VM block, and
            // still processes disks.
            if(((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_HOST) != null && ((List) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_HOST)).size()>0){
                List<Properties> hostsList = (List<Properties>) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_HOST);
                addHostData(hostsList,nutanixDO,parentID,uuidVSEntityID);
                NutanixLogger.printLog(1,"[Nutanix] Successfully added Host Details");
            }

            if(((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_VM) != null && ((List) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_VM)).size()>0){
                List<Properties> vmList = (List<Properties>) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_VM);
                addVMData(vmList,nutanixDO,parentID,uuidVSEntityID);
                NutanixLogger.printLog(1,"[Nutanix] Successfully added VM Details");
            }

            if(((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_STORAGECONTAINER) != null && ((List) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_STORAGECONTAINER)).size()>0){
                List<Properties> scList = (List<Properties>) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_STORAGECONTAINER);
                addSCData(scList,nutanixDO,parentID,uuidVSEntityID);
                NutanixLogger.printLog(1,"[Nutanix] Successfully added StorageContainer Details");
            }

            if(((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_STORAGEPOOL) != null && ((List) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_STORAGEPOOL)).size()>0){
                List<Properties> poolList = (List<Properties>) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_STORAGEPOOL);
                addSPoolData(poolList,nutanixDO,parentID,uuidVSEntityID);
                NutanixLogger.printLog(1,"[Nutanix] Successfully added Storage Pool Details");
            }

            if(((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_DISK) != null && ((List) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_DISK)).size()>0){
                List<Properties> diskList = (List<Properties>) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_DISK);
                addDiskData(diskList,nutanixDO,parentID,uuidVSEntityID);
                NutanixLogger.printLog(1,"[Nutanix] Successfully added Disk Details");
            }

            if(((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_VOLUMEGROUP) != null && ((List) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_VOLUMEGROUP)).size()>0){
                List<Properties> vGrpList = (List<Properties>) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_VOLUMEGROUP);
                addvolGroupData(vGrpList,nutanixDO,parentID,uuidVSEntityID);
                NutanixLogger.printLog(1,"[Nutanix] Successfully added Vol Group Details");
            }

            if(((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_VDISK) != null && ((List) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_VDISK)).size()>0){
                List<Properties> vDiskList = (List<Properties>) ((Map) allEntitiesData.get(clusterUuid)).get(NutanixConstants.nutanix_VDISK);
                addVDiskData(vDiskList,nutanixDO,parentID,uuidVSEntityID);
                NutanixLogger.printLog(1,"[Nutanix] Successfully added vDisk Details");
            }

            // A single add writes every staged row of every type, so nothing is persisted until
            // all helpers have run. If no helper staged a row, the add is skipped entirely.
            if(!nutanixDO.isEmpty()){
                MickeyLiteUtil.getPersistence().add(nutanixDO);
                if(NmsUtil.getServerRole() == 2){
                    MonitorNotifier.sendData(nutanixDO,365);
                }
            }
            NutanixLogger.printLog(1,"[Nutanix] Successfully stored discovered data to DB of parentUuid: "+clusterUuid);
        } catch (DataAccessException ex) {
            NutanixLogger.printErr(1,"DataAccessException while storing discovered data to DB of parentUuid: "+clusterUuid,ex);
        } catch (Exception e){
            NutanixLogger.printErr(1,"Exception while storing discovered data to DB of parentUuid: "+clusterUuid,e);
        }
        NutanixConstants.discoveryMap.remove(clusterUuid);
    }

    public void addHostData(List<Properties> hostsList, DataObject nutanixDO, long parentID, Map uuidVSEntityID){
        for (Properties hostProps:hostsList){
            long entityID = -1;
            try {
                Row hostEntityRow = new Row("NXENTITYPROPS");
                hostEntityRow.set("ENTITY_TYPE", NutanixConstants.nutanix_HOST);
                hostEntityRow.set("ENTITY_UUID", hostProps.get("uuid"));
                // Hosts, like every entity type in this class, point at the cluster's parent ID
                // rather than at another entity.
                hostEntityRow.set("PARENT_ID", parentID);
                nutanixDO.addRow(hostEntityRow);

                Row nxHostRow = new Row("NXHOSTPROPS");
                // ENTITY_ID is never set on the entity row. The value read back from that row is
                // reused as the key in the properties and mapping rows so they all refer to the
                // same entity once added.
                nxHostRow.set("HOST_ID", hostEntityRow.get("ENTITY_ID"));
                nxHostRow.set("NAME", hostProps.get("name"));
                // Registers the host so VMs (hostUuid) and disks (node_uuid) later in the same run
                // can resolve its entity ID.
                uuidVSEntityID.put(hostProps.get("uuid"), hostEntityRow.get("ENTITY_ID"));
                nxHostRow.set("TYPE", hostProps.get("hypervisor_type"));
                nxHostRow.set("HYPERVISORDETAIL",hostProps.get("hypervisor_full_name"));
                nxHostRow.set("DISKCAPACITY", hostProps.get("diskCapacity"));
                nxHostRow.set("MEMORYCAPACITY", hostProps.get("memCapacity"));
                nxHostRow.set("BOOTTIME", hostProps.get("bootTime"));
                nxHostRow.set("SSDCAPACITY", hostProps.get("ssdCapacity"));
                nxHostRow.set("NUMCPUCORES", hostProps.get("numCpuCores"));
                nxHostRow.set("CPUMODEL", hostProps.get("cpuModel"));
                // selectionState must be present and its string form an integer, for example "1"
                // gives 1. A missing value throws NullPointerException and the host's properties
                // and cluster map rows are not staged.
                int selState = Integer.parseInt(hostProps.get("selectionState").toString());
                nxHostRow.set("SELECTIONSTATE", selState);
                nutanixDO.addRow(nxHostRow);

                Row hostToClusterRow = new Row("NXHOSTTOCLUSTERMAP");
                hostToClusterRow.set("HOST_ID",hostEntityRow.get("ENTITY_ID"));
                hostToClusterRow.set("CLUSTER_ID",parentID);
                nutanixDO.addRow(hostToClusterRow);
            }catch (DataAccessException ex){
                NutanixLogger.printErr(1,"DataAccessException while adding host data of parentID: "+parentID,ex);
            }
            catch (Exception ex){
                NutanixLogger.printErr(1,"Exception while adding host data of parentID: "+parentID,ex);
            }
        }
    }

    /**
     * Per VM it stages an entity row, a properties row, an optional host link and a cluster link.
     * A VM seen before in this process first has its stored entity rows deleted.
     */
    public void addVMData(List<Properties> vmList, DataObject nutanixDO, long parentID, Map uuidVSEntityID){
        for(Properties vmProps:vmList){
            // Read outside the try, so a non-String hostUuid throws out of the whole method
            // instead of skipping one VM. That exception is then caught by
            // storeDiscoveredDataToDB.
            String hostUUID = (String) vmProps.get("hostUuid");
            long vmID = -1;
            try {
                String vmUUID = vmProps.get("uuid").toString();
                // allVMsList is static and persists across discoveries. A UUID already in it, for
                // example a VM that moved between clusters, has its existing NXENTITYPROPS rows
                // deleted immediately, outside the staged data object. A new UUID is only
                // recorded.
                if(NutanixConstants.allVMsList.contains(vmUUID)){
                    Criteria vmEntityCriteria = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), vmUUID, QueryConstants.EQUAL);
                    MickeyLiteUtil.getPersistence().delete(vmEntityCriteria);
                    if(NmsUtil.getServerRole() == 2){
                        MonitorNotifier.sendDeleteCriteria(vmEntityCriteria,365);
                    }
                } else{
                    NutanixConstants.allVMsList.add(vmUUID);
                }

                Row vmEntityRow = new Row("NXENTITYPROPS");
                vmEntityRow.set("ENTITY_TYPE", NutanixConstants.nutanix_VM);
                vmEntityRow.set("ENTITY_UUID", vmProps.get("uuid"));
                vmEntityRow.set("PARENT_ID", parentID);
                nutanixDO.addRow(vmEntityRow);

                Row vmRow = new Row("NXVMPROPS");
                vmRow.set("VM_ID", vmEntityRow.get("ENTITY_ID"));
                vmRow.set("NAME", vmProps.get("name"));
                uuidVSEntityID.put(vmProps.get("uuid"), vmEntityRow.get("ENTITY_ID"));
                vmRow.set("POWERSTATE", vmProps.get("powerState"));
                vmRow.set("ISCONTROLLERVM", vmProps.get("isController"));
                vmRow.set("DISKCAPACITY", vmProps.get("diskCapacity"));
                vmRow.set("DISKCAPACITY", vmProps.get("diskCapacity"));
                vmRow.set("VCPUCOUNT", vmProps.get("numVCpus"));
                vmRow.set("MEMORYCAPACITY", vmProps.get("memCapacity"));
                vmRow.set("MEMRESERVEDCAPACITY",vmProps.get("memReservedCapacity"));
                vmRow.set("GUESTOS", vmProps.get("guestOS"));
                vmRow.set("NUMNETWORKADAPTERS",vmProps.get("numNetworkAdapters"));
                vmRow.set("TOOLSMOUNTED",vmProps.get("toolsMounted"));
                vmRow.set("TOOLSVERSION",vmProps.get("installedVersion"));
                int selState = Integer.parseInt(vmProps.get("selectionState").toString());
                vmRow.set("SELECTIONSTATE", selState);
                nutanixDO.addRow(vmRow);

                // The host link is staged only when the VM names a host. If that host was not
                // staged in this run, the map lookup yields null for HOST_ID.
                if(hostUUID != null) {
                    Row vmToHostRow = new Row("NXVMTOHOSTMAP");
                    vmToHostRow.set("VM_ID", vmEntityRow.get("ENTITY_ID"));
                    vmToHostRow.set("HOST_ID", uuidVSEntityID.get(hostUUID));
                    nutanixDO.addRow(vmToHostRow);
                }

                // Every VM is linked to the cluster, whether or not it has a host link.
                Row vmToClusterRow = new Row("NXVMTOCLUSTERMAP");
                vmToClusterRow.set("VM_ID", vmEntityRow.get("ENTITY_ID"));
                vmToClusterRow.set("CLUSTER_ID", parentID);
                nutanixDO.addRow(vmToClusterRow);

            } catch (DataAccessException ex) {
                NutanixLogger.printErr(1,"DataAccessException while adding VM data of parentID: "+parentID,ex);
            } catch(Exception ex) {
                NutanixLogger.printErr(1,"Exception while adding VM data of parentID: "+parentID,ex);
            }
        }
    }

    /**
     * Follows the host pattern: entity row, properties row, cluster link, and a UUID entry in the
     * shared map. A failure is logged and skips only the current container.
     */
    public void addSCData(List<Properties> scList, DataObject nutanixDO, long parentID, Map uuidVSEntityID){
        for(Properties scProps:scList){
            try {
                Row scEntityRow = new Row("NXENTITYPROPS");
                scEntityRow.set("ENTITY_TYPE", NutanixConstants.nutanix_STORAGECONTAINER);
                scEntityRow.set("ENTITY_UUID", scProps.get("uuid"));
                scEntityRow.set("PARENT_ID", parentID);
                nutanixDO.addRow(scEntityRow);

                Row scRow = new Row("NXSTORAGECONTAINERPROPS");
                scRow.set("SC_ID", scEntityRow.get("ENTITY_ID"));
                scRow.set("NAME", scProps.get("name"));
                // The map entry is written before the remaining fields are read, so it exists even
                // if a later step for this container throws.
                uuidVSEntityID.put(scProps.get("uuid"), scEntityRow.get("ENTITY_ID"));
                scRow.set("CAPACITY", scProps.get("capacity"));
                scRow.set("USAGE", scProps.get("usage"));
                scRow.set("RF", scProps.get("rf"));
                scRow.set("COMPRESSION", scProps.get("compression"));
                scRow.set("CACHEDEDUPLICATION", scProps.get("cacheDedup"));
                scRow.set("ERASUREENCODING", scProps.get("erasureEncoding"));
                nutanixDO.addRow(scRow);

                Row scToClusterRow = new Row("NXSTORAGECONTAINERTOCLUSTERMAP");
                scToClusterRow.set("SC_ID", scEntityRow.get("ENTITY_ID"));
                scToClusterRow.set("CLUSTER_ID", parentID);
                nutanixDO.addRow(scToClusterRow);

            } catch (DataAccessException ex) {
                NutanixLogger.printErr(1,"DataAccessException while adding storage container data of parentID: "+parentID,ex);
            } catch(Exception ex) {
                NutanixLogger.printErr(1,"Exception while adding storage container data of parentID: "+parentID,ex);
            }
        }
    }

    /**
     * Stages each storage pool as an entity row under the cluster, a properties row and a cluster
     * link. Per-pool failures are logged and the loop continues.
     */
    public void addSPoolData(List<Properties> poolList, DataObject nutanixDO, long parentID, Map uuidVSEntityID){
        for (Properties poolProps:poolList){
            try {
                Row poolEntityRow = new Row("NXENTITYPROPS");
                poolEntityRow.set("ENTITY_TYPE", NutanixConstants.nutanix_STORAGEPOOL);
                poolEntityRow.set("ENTITY_UUID", poolProps.get("uuid"));
                poolEntityRow.set("PARENT_ID", parentID);
                nutanixDO.addRow(poolEntityRow);

                Row poolRow = new Row("NXSTORAGEPOOLPROPS");
                poolRow.set("SP_ID",poolEntityRow.get("ENTITY_ID"));
                poolRow.set("NAME",poolProps.get("name"));
                uuidVSEntityID.put(poolProps.get("uuid"), poolEntityRow.get("ENTITY_ID"));
                poolRow.set("DISKS",poolProps.get("disks"));
                // The discovered capacity value is stored in the MAXSIZE column.
                poolRow.set("MAXSIZE",poolProps.get("capacity"));
                nutanixDO.addRow(poolRow);

                Row poolToClusterRow = new Row("NXSTORAGEPOOLTOCLUSTERMAP");
                poolToClusterRow.set("SP_ID", poolEntityRow.get("ENTITY_ID"));
                poolToClusterRow.set("CLUSTER_ID", parentID);
                nutanixDO.addRow(poolToClusterRow);

            } catch (DataAccessException ex) {
                NutanixLogger.printErr(1,"DataAccessException while adding storage pool data of parentID: "+parentID,ex);
            } catch (Exception ex) {
                NutanixLogger.printErr(1,"Exception while adding storage pool data of parentID: "+parentID,ex);
            }
        }
    }

    /**
     * Stages each volume group the same way: entity row, properties row with disks and capacity,
     * and a cluster link. Each entry is isolated by its own try.
     */
    public void addvolGroupData(List<Properties> volGrpList, DataObject nutanixDO, long parentID, Map uuidVSEntityID){
        for(Properties volGrpProps:volGrpList){
            try{
                Row volGroupEntityRow = new Row("NXENTITYPROPS");
                volGroupEntityRow.set("ENTITY_TYPE", NutanixConstants.nutanix_VOLUMEGROUP);
                volGroupEntityRow.set("ENTITY_UUID", volGrpProps.get("uuid"));
                volGroupEntityRow.set("PARENT_ID", parentID);
                nutanixDO.addRow(volGroupEntityRow);

                Row volGrpRow = new Row("NXVOLGROUPPROPS");
                volGrpRow.set("VG_ID", volGroupEntityRow.get("ENTITY_ID"));
                volGrpRow.set("NAME", volGrpProps.get("name"));
                uuidVSEntityID.put(volGrpProps.get("uuid"), volGroupEntityRow.get("ENTITY_ID"));
                volGrpRow.set("DISKS", volGrpProps.get("disks"));
                volGrpRow.set("CAPACITY", volGrpProps.get("capacity"));
                nutanixDO.addRow(volGrpRow);

                Row volGrpToClusterRow = new Row("NXVOLGROUPTOCLUSTERMAP");
                volGrpToClusterRow.set("VG_ID", volGroupEntityRow.get("ENTITY_ID"));
                volGrpToClusterRow.set("CLUSTER_ID", parentID);
                nutanixDO.addRow(volGrpToClusterRow);

            } catch (DataAccessException ex) {
                NutanixLogger.printErr(1,"DataAccessException while adding volume group data of parentID: "+parentID,ex);
            } catch (Exception ex) {
                NutanixLogger.printErr(1,"Exception while adding volume group data of parentID: "+parentID,ex);
            }
        }
    }

    /**
     * Disks are not added to the UUID map, so nothing later can resolve a disk UUID. Each disk is
     * linked to the cluster and, when its node is known, to a host.
     */
    public void addDiskData(List<Properties> diskList, DataObject nutanixDO, long parentID, Map uuidVSEntityID){
        for (Properties diskProps:diskList){
            try{
                Row diskEntityRow =  new Row("NXENTITYPROPS");
                diskEntityRow.set("ENTITY_TYPE", NutanixConstants.nutanix_DISK);
                diskEntityRow.set("ENTITY_UUID", diskProps.get("uuid"));
                diskEntityRow.set("PARENT_ID", parentID);
                nutanixDO.addRow(diskEntityRow);

                Row diskRow = new Row("NXDISKPROPS");
                diskRow.set("DISK_ID", diskEntityRow.get("ENTITY_ID"));
                diskRow.set("MOUNTPATH", diskProps.get("mountPath"));
                diskRow.set("CAPACITY", diskProps.get("capacity"));
                diskRow.set("USAGE", diskProps.get("usage"));
                diskRow.set("STATUS", diskProps.get("status"));
                diskRow.set("TIER", diskProps.get("tier"));
                diskRow.set("MODEL", diskProps.get("model"));
                diskRow.set("VENDOR", diskProps.get("vendor"));
                diskRow.set("SERIALNUMBER", diskProps.get("serialNumber"));
                diskRow.set("MOUNTED", diskProps.get("mounted"));
                diskRow.set("BOOTDISK", diskProps.get("bootDisk"));
                nutanixDO.addRow(diskRow);

                Row diskToClusterRow = new Row("NXDISKTOCLUSTERMAP");
                diskToClusterRow.set("DISK_ID", diskEntityRow.get("ENTITY_ID"));
                diskToClusterRow.set("CLUSTER_ID", parentID);
                nutanixDO.addRow(diskToClusterRow);

                // node_uuid is matched against hosts registered by addHostData in this run. If it
                // is absent or names an unknown host, continue skips only the host link; the
                // entity, properties and cluster link rows are already staged.
                String hostUuid =(String) diskProps.get("node_uuid");
               if(!(uuidVSEntityID.containsKey(hostUuid))){
                    continue;
                }

                Row diskToHostRow = new Row("NXDISKTOHOSTMAP");
                diskToHostRow.set("DISK_ID", diskEntityRow.get("ENTITY_ID"));
                // containsKey was checked above, so HOST_ID here is the staged host entity ID
                // rather than null.
                diskToHostRow.set("HOST_ID", uuidVSEntityID.get(hostUuid));
                nutanixDO.addRow(diskToHostRow);

            }catch (DataAccessException ex) {
                NutanixLogger.printErr(1,"DataAccessException while adding disk data of parentID: "+parentID,ex);
            } catch (Exception ex) {
                NutanixLogger.printErr(1,"DataAccessException while adding disk data of parentID: "+parentID,ex);
            }
        }
    }

    /**
     * Vdisks get no NXENTITYPROPS row and no cluster link; they exist only as NXVDISKPROPS rows
     * keyed to a VM. A vdisk is stored only when its vmUuid names a VM staged by addVMData in this
     * run. For example, a vdisk whose VM failed or was absent is dropped without a log line.
     */
    public void addVDiskData(List<Properties> vDiskList, DataObject nutanixDO, long parentID, Map uuidVSEntityID){
        for(Properties vDiskProps: vDiskList){
            try{
                String vmUuid = (String) vDiskProps.get("vmUuid");
                if(vmUuid != null && uuidVSEntityID.containsKey(vmUuid)) {
                    Row vDiskRow = new Row("NXVDISKPROPS");
                    vDiskRow.set("DISKADDRESS", vDiskProps.get("diskAddress"));
                    vDiskRow.set("UUID", vDiskProps.get("uuid"));
                    vDiskRow.set("CAPACITY", vDiskProps.get("capacity"));
                    vDiskRow.set("FLASHMODE", vDiskProps.get("flashModeEnabled"));
                    vDiskRow.set("NFSFILEPATH", vDiskProps.get("nfsfilePath"));
                    vDiskRow.set("VM_ID", uuidVSEntityID.get(vmUuid));
                    nutanixDO.addRow(vDiskRow);
                }
            }catch (DataAccessException ex) {
                NutanixLogger.printErr(1,"DataAccessException while adding vdisk data of parentID: "+parentID,ex);
            } catch (Exception ex) {
                NutanixLogger.printErr(1,"Exception while adding vdisk data of parentID: "+parentID,ex);
            }
        }
    }

    /**
     * Takes entity IDs directly, not UUIDs, so the caller must already have resolved both VM and
     * host IDs. Keys must be Long; any other key type fails in the loop header, outside the try,
     * and ends the method.
     */
    public void addVMToHostMapping(Map vmToHostMapping, DataObject nutanixDO, long parentID){
        // The keys are copied into a list first, and each value is then looked up by key to fill
        // HOST_ID.
        List<Long> vmList = new ArrayList<>(vmToHostMapping.keySet());
        for (Long vmEntityId:vmList){
            try {
                Row vmToHostRow = new Row("NXVMTOHOSTMAP");
                vmToHostRow.set("VM_ID", vmEntityId);
                vmToHostRow.set("HOST_ID", vmToHostMapping.get(vmEntityId));
                nutanixDO.addRow(vmToHostRow);
            } catch (DataAccessException ex){
                NutanixLogger.printErr(1,"DataAccessException while adding VM to host mapping of parentID: "+parentID,ex);
            } catch (Exception e){
                NutanixLogger.printErr(1,"Exception while adding VM to host mapping data of parentID: "+parentID,e);
            }

        }
    }

    /**
     * Like addVMToHostMapping, but keyed by disk entity ID with the host entity ID as the value. A
     * non-Long key also fails in the loop header, outside the per-entry try.
     */
    public void addDiskToHostMapping(Map diskToHostMap, DataObject nutanixDO, long parentID) {
        List<Long> diskList = new ArrayList<>(diskToHostMap.keySet());
        for (Long diskEntityID : diskList) {
            try {
                Row diskToHostRow = new Row("NXDISKTOHOSTMAP");
                diskToHostRow.set("HOST_ID", diskToHostMap.get(diskEntityID));
                diskToHostRow.set("DISK_ID", diskEntityID);
                nutanixDO.addRow(diskToHostRow);
            } catch (DataAccessException ex){
                NutanixLogger.printErr(1,"DataAccessException while adding disk to host mapping of parentID: "+parentID,ex);
            } catch (Exception e){
                NutanixLogger.printErr(1,"Exception while adding disk to host mapping of parentID: "+parentID,e);
            }
        }
    }
}
