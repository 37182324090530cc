/*
 * Reads and updates the relational tables that describe discovered Nutanix entities (clusters,
 * hosts, VMs, disks, virtual disks, storage containers, storage pools and volume groups) and their
 * links to monitored ManagedObject and TopoObject rows. NXENTITYPROPS holds the generic entity
 * rows. The host, VM, cluster, disk, container, pool and volume group props tables join to it by
 * using their own id as ENTITY_ID, so an entity id can be passed wherever one of those ids is
 * expected. Most methods build one SelectQueryImpl with joins and a criteria, run it through
 * DataAccess and return the DataObject, logging a failure and returning null, -1, an empty string
 * or an empty collection instead. The writers change rows locally and, on server role 2, forward
 * the same query, criteria or data through MonitorNotifier, while a few counting and reporting
 * methods run raw SQL through the connection pool.
 */
package com.calvodex.opmanager.nutanix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.postgresql.util.PGobject;

/**
 * Nutanix Database Utility
 */
public class NutanixDBUtil {

    /**
     * Created on the first getInstance call and shared afterwards; it is the only state the class
     * keeps, so every method works purely from its arguments and the database.
     */
    private static NutanixDBUtil nxDbUtil = null;

    /**
     * Private, so the shared instance from getInstance is the only way to reach the methods below.
     */
    private NutanixDBUtil() {

    }

    /**
     * Creates and returns the instance
     *
     * @return
     */
    public static NutanixDBUtil getInstance() {
        // The first call creates the instance and every later call returns that same object.
        if (nxDbUtil == null) {
            nxDbUtil = new NutanixDBUtil();
        }
        return nxDbUtil;
    }

    /**
     * Get Parent ID For the Corresponding UUID
     *
     * @param uuid
     * @return
     */
    public long getParentIDFromUUID(String uuid) {
        // Finds the NXENTITYPROPS row whose ENTITY_UUID equals uuid and returns its PARENT_ID. -1
        // is returned both when no row matches and when DataAccess throws, so callers treat -1 as
        // "not found". If several rows share the uuid, the first row the iterator yields is used.
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "ENTITY_ID"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "PARENT_ID"));
            Criteria crit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuid, QueryConstants.EQUAL);
            selQ.setCriteria(crit);

            DataObject parentDO = DataAccess.get(selQ);
            if (parentDO.isEmpty()) {
                return -1;
            }
            Iterator<Row> outputIter = parentDO.getRows("NXENTITYPROPS");
            if (outputIter.hasNext()) {
                Row row = outputIter.next();
                // The cast unboxes the stored value, so PARENT_ID must come back from the row as a
                // Long; ENTITY_ID is selected alongside it but not read.
                return (long) row.get("PARENT_ID");
            }
        } catch (DataAccessException ex) {
            NutanixLogger.printErr(1, "Exception while retrieving ParentID from uuid "+uuid, ex);
        }
        return -1;
    }

    /**
     * Get UUID for the corresponding entity id
     *
     * @param entityId
     * @return
     */
    public String getUUIDFromID(long entityId) {
        // Reverse lookup by ENTITY_ID: the first matching row's ENTITY_UUID is turned into a
        // string. An empty string is returned both when no row exists and when the read fails, so
        // an empty result means "no uuid available".
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "ENTITY_ID"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "ENTITY_UUID"));
            Criteria crit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);

            DataObject entityDO = DataAccess.get(selQ);
            if (entityDO.isEmpty()) {
                return "";
            }

            Row row = entityDO.getFirstRow("NXENTITYPROPS");
            return row.get("ENTITY_UUID").toString();

        } catch (DataAccessException ex) {
            NutanixLogger.printErr(1, "Exception while retrieving uuid from entityid "+entityId, ex);
        }
        return "";
    }

    /**
     * Returns the name of the MO corresponding to the parent's MO
     *
     * @param entityId
     * @return
     */
    public String getParentMoNameFromEntityId(long entityId){
        // Runs two lookups in order: first the entity's PARENT_ID from NXENTITYPROPS, then the
        // NAME of the ManagedObject mapped in NXCLUSTERTOMOMAP to a CLUSTER_ID equal to that
        // parent id. The result stays an empty string when no mapping is found or when any
        // exception is caught, since the catch is for Exception.
        DataObject entityDo=null;
        DataObject parentDo=null;
        String moName="";
        // Starting value for the cluster id; if the entity has no NXENTITYPROPS row the second
        // query still runs, matching CLUSTER_ID against 1.
        long parentId=1;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "ENTITY_ID"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "PARENT_ID"));
            Criteria crit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);
            entityDo=DataAccess.get(selQ);
            
            if (!entityDo.isEmpty()) {
                
                Row entityProps = entityDo.getFirstRow("NXENTITYPROPS");
                parentId = (long) entityProps.get("PARENT_ID");    
            }
            
            //Get the MoName from Parent id
            
            selQ=new SelectQueryImpl(new Table("NXCLUSTERTOMOMAP"));
            selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "MOID"));
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            crit = new Criteria(new Column("NXCLUSTERTOMOMAP", "CLUSTER_ID"), parentId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);
            parentDo=DataAccess.get(selQ);
            if(!parentDo.isEmpty()){
                // Only NAME from the first ManagedObject row is read; if several MOs were mapped
                // to the same cluster id, which one is returned depends on row order.
                Row entityProps = parentDo.getFirstRow("ManagedObject");
                moName=entityProps.get("NAME").toString();
            }
            
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while retrieving ParentId from entityid "+entityId, ex);
        }
        return moName;
        
    }
    /**
     * Get the entity DO for the corresponding UUID
     *
     * @param uuid
     * @return
     */
    public DataObject getIDFromUUID(String uuid) {
        // Returns every NXENTITYPROPS column for the rows matching uuid, so callers can read
        // ENTITY_ID, PARENT_ID or ENTITY_TYPE from it. The result is null when DataAccess throws
        // and an empty DataObject when nothing matches, so callers must handle both cases.
        DataObject entDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            Criteria crit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuid, QueryConstants.EQUAL);

            selQ.setCriteria(crit);
            entDO = DataAccess.get(selQ);
        } catch (DataAccessException ex) {
            NutanixLogger.printErr(1, "Exception while retrieving Server ID from UUID:" + uuid, ex);
        }
        return entDO;
    }
    
    /**
     * Get the entity id for the corresponding UUID
     *
     * @param uuid
     * @return
     */
    public long getIdAsLongFromUUID(String uuid) {
        // Reads ENTITY_ID from the row that getIDFromUUID returns. Because the catch is for
        // Exception, a null DataObject, a missing row or a null ENTITY_ID all end in a logged
        // error and the result -1.
        DataObject entDO = null;
        long entity_ID = -1;
        try {
            entDO = getIDFromUUID(uuid);
            Row entRow = entDO.getRow("NXENTITYPROPS");
                     
            entity_ID = (long) entRow.get("ENTITY_ID");
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while retrieving entity id from uuid "+uuid, ex);
        }
        return entity_ID;
    }
    
    
    /**
     * Get the selection state of corresponding UUID and return the map
     *
     * @param parentUuid
     * @return
     */
    public Map<String, String> getUuidVsSelectionState(String parentUuid) {
        // Builds a map from entity uuid to SELECTIONSTATE for each host and VM whose PARENT_ID
        // equals the PARENT_ID stored on the row for parentUuid. The parent id is therefore read
        // from that entity's own row, and the map covers the hosts and VMs under the same parent.
        // If the uuid is unknown or a step throws, the error is logged and the map holds only what
        // was added before the failure, which is nothing when the lookup itself fails.
        Map uuidVsSelectionState = new HashMap();
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "ENTITY_ID"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "ENTITY_UUID"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "ENTITY_TYPE"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "HOST_ID"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "SELECTIONSTATE"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "VM_ID"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "SELECTIONSTATE"));
            selQ.addSelectColumn(new Column("NXVMTOCLUSTERMAP", "VM_ID"));
            selQ.addSelectColumn(new Column("NXHOSTTOCLUSTERMAP", "HOST_ID"));
            // Left joins keep an entity row even when one of the props tables has no match for it,
            // so host and VM rows come back from one query; the type check in the loop decides
            // which props row is read.
            selQ.addJoin(new Join("NXENTITYPROPS", "NXHOSTPROPS",new String[]{"ENTITY_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXENTITYPROPS", "NXVMPROPS",new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOCLUSTERMAP",new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOCLUSTERMAP",new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));

            List vmHostTypeList = new ArrayList();
            vmHostTypeList.add(NutanixConstants.nutanix_HOST);
            vmHostTypeList.add(NutanixConstants.nutanix_VM);

            // Reads PARENT_ID from the parentUuid row; a null DataObject or missing row throws
            // here, before any query runs, which leaves the map empty.
            long parentId = (long) getIDFromUUID(parentUuid).getRow("NXENTITYPROPS").get("PARENT_ID");

            Criteria entityTypeIn = new Criteria(new Column("NXENTITYPROPS", "ENTITY_TYPE"), vmHostTypeList.toArray(), QueryConstants.IN);
            Criteria parentUuidEquals = new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), parentId, QueryConstants.EQUAL);

            // Both conditions must hold: the entity type is host or VM, and the parent id matches.
            selQ.setCriteria(entityTypeIn.and(parentUuidEquals));
            DataObject dO = DataAccess.get(selQ);

            if (dO != null) {
                Iterator<Row> outputIter = dO.getRows("NXENTITYPROPS");
                while (outputIter.hasNext()) {
                    Row entityPropsRow = outputIter.next();
                    Row hostPropsRow = null;
                    Row vmPropsRow = null;
                    // The selection state comes from the props row that the DataObject relates to
                    // this entity row. For a host it is the NXHOSTPROPS row and for a VM the
                    // NXVMPROPS row. Example: a host with uuid h1 and SELECTIONSTATE 1 adds the
                    // entry h1 -> "1". Other types cannot reach this loop because of the IN
                    // criteria.
                    if (entityPropsRow.get("ENTITY_TYPE").toString().equals(NutanixConstants.nutanix_HOST)) {
                        hostPropsRow = dO.getFirstRow("NXHOSTPROPS", entityPropsRow);
                        uuidVsSelectionState.put(entityPropsRow.get("ENTITY_UUID"),hostPropsRow.get("SELECTIONSTATE").toString());
                        
                    } else if (entityPropsRow.get("ENTITY_TYPE").toString().equals(NutanixConstants.nutanix_VM)) {
                        vmPropsRow = dO.getFirstRow("NXVMPROPS", entityPropsRow);
                        uuidVsSelectionState.put((String) entityPropsRow.get("ENTITY_UUID"), vmPropsRow.get("SELECTIONSTATE").toString());
                    }
                }
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while getting UuidVsSelectionState for parentUuid "+parentUuid, ex);
        }
        return uuidVsSelectionState;
    }

    /**
     * Gets the parent details
     *
     * @param entityID
     * @return
     */
    public DataObject getParentDetails(long entityID) {
        // Returns the entity row together with its NXPARENTPROPS row, matched on PARENT_ID = ID.
        // The join is inner, so an entity whose parent has no NXPARENTPROPS row gives an empty
        // result. Null is returned if the read throws.
        DataObject parentDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXPARENTPROPS", "*"));
            selQ.addJoin(new Join("NXENTITYPROPS", "NXPARENTPROPS", new String[]{"PARENT_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
            selQ.setCriteria(new Criteria(new Column("NXENTITYPROPS", "ENTITY_ID"), entityID, QueryConstants.EQUAL));
            parentDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving parent details "+entityID, e);
        }
        return parentDO;
    }

    /**
     * Gets the cluster details for the corresponding cluster uuid
     *
     * @param clusterUuid
     * @return
     */
    public DataObject getClusterDetails(String clusterUuid) {
        // Selects entity and cluster props for one uuid. The inner join on ENTITY_ID = CLUSTER_ID
        // means a uuid that belongs to a non-cluster entity returns no rows. Only
        // DataAccessException is caught; the result is null in that case.
        DataObject clusterDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERPROPS", "*"));
            selQ.addJoin(new Join("NXENTITYPROPS", "NXCLUSTERPROPS", new String[]{"ENTITY_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.setCriteria(new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), clusterUuid, QueryConstants.EQUAL));
            clusterDO = DataAccess.get(selQ);

        } catch (DataAccessException ex) {
            NutanixLogger.printErr(1, "Exception while retrieving cluster details " + clusterUuid, ex);
        }
        return clusterDO;
    }

    /**
     * Gets the host details corresponding to the cluster id
     *
     * @param clusterId
     * @return
     */
    public DataObject getHostDetailsDO(long clusterId) {
        // Collects every host mapped to clusterId, starting from NXHOSTTOCLUSTERMAP. Host props
        // and entity props are inner-joined, so a host needs both rows to appear. The host MO map
        // is left-joined, so hosts not yet tied to a monitored object are still returned without a
        // map row.
        DataObject hostDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXHOSTTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));

            Criteria crit = new Criteria(new Column("NXHOSTTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);

            selQ.addJoin(new Join("NXHOSTTOCLUSTERMAP", "NXHOSTPROPS", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXENTITYPROPS", new String[]{"HOST_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOMOMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));

            hostDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while retrieving host details for clusterId " + clusterId, ex);
        }
        return hostDO;
    }

    /**
     * Gets the VM details corresponding to the cluster id
     *
     * @param clusterId
     * @return
     */
    public DataObject getVMDetailsDO(long clusterId) {
        // Same shape as getHostDetailsDO, applied to VMs. A VM in the cluster needs NXVMPROPS and
        // NXENTITYPROPS rows, while its host link, MO link and ManagedObject are optional through
        // left joins. ManagedObject columns are selected here, so callers can read the monitored
        // name of each VM that has one.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXVMTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOHOSTMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            Criteria crit = new Criteria(new Column("NXVMTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);

            selQ.addJoin(new Join("NXVMTOCLUSTERMAP", "NXVMPROPS", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXENTITYPROPS", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOHOSTMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));

            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while retrieving VM details for clusterId " + clusterId, ex);
        }
        return vmDO;
    }

    /**
     * Gets the storage contaner details corresponding to the cluster id
     *
     * @param clusterId
     * @return
     */
    public DataObject getSCDetailsDO(long clusterId) {
        // Storage containers of a cluster with their props and entity rows; every join is inner,
        // so a container missing either row is left out.
        DataObject scDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXSTORAGECONTAINERTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXSTORAGECONTAINERTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXSTORAGECONTAINERPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));

            Criteria crit = new Criteria(new Column("NXSTORAGECONTAINERTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);

            selQ.addJoin(new Join("NXSTORAGECONTAINERTOCLUSTERMAP", "NXSTORAGECONTAINERPROPS", new String[]{"SC_ID"}, new String[]{"SC_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXSTORAGECONTAINERPROPS", "NXENTITYPROPS", new String[]{"SC_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            scDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while retrieving storage container details for clusterId " + clusterId, ex);
        }
        return scDO;
    }

    /**
     * Gets the storage pool details corresponding to the cluster id
     *
     * @param clusterId
     * @return
     */
    public DataObject getSPDetailsDO(long clusterId) {
        // Storage pools of a cluster, reached through SP_ID with the same inner-join pattern as
        // the storage container query.
        DataObject sPoolDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXSTORAGEPOOLTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXSTORAGEPOOLTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXSTORAGEPOOLPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));

            Criteria crit = new Criteria(new Column("NXSTORAGEPOOLTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);

            selQ.addJoin(new Join("NXSTORAGEPOOLTOCLUSTERMAP", "NXSTORAGEPOOLPROPS", new String[]{"SP_ID"}, new String[]{"SP_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXSTORAGEPOOLPROPS", "NXENTITYPROPS", new String[]{"SP_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            sPoolDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while retrieving storage pool details for clusterId " + clusterId, ex);
        }
        return sPoolDO;
    }

    /**
     * Gets the volume group details corresponding to the cluster id
     *
     * @param clusterId
     * @return
     */
    public DataObject getVolGrpDetailsDO(long clusterId) {
        // Volume groups of a cluster, reached through VG_ID with inner joins, so each returned
        // group has both a props row and an entity row.
        DataObject sPoolDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVOLGROUPTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXVOLGROUPTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXVOLGROUPPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));

            Criteria crit = new Criteria(new Column("NXVOLGROUPTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);

            selQ.addJoin(new Join("NXVOLGROUPTOCLUSTERMAP", "NXVOLGROUPPROPS", new String[]{"VG_ID"}, new String[]{"VG_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVOLGROUPPROPS", "NXENTITYPROPS", new String[]{"VG_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            sPoolDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while retrieving volume group details for clusterId " + clusterId, ex);
        }
        return sPoolDO;
    }

    /**
     * Gets the disk details corresponding to the cluster id
     *
     * @param clusterId
     * @return
     */
    public DataObject getDiskDetailsDO(long clusterId) {
        // Disks mapped to the cluster with their props and entity rows. The disk-to-host map is
        // left-joined, so disks without a host entry are still returned.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXDISKTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXDISKTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXDISKPROPS", "*"));
            selQ.addSelectColumn(new Column("NXDISKTOHOSTMAP", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));

            Criteria crit = new Criteria(new Column("NXDISKTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);

            selQ.addJoin(new Join("NXDISKTOCLUSTERMAP", "NXDISKPROPS", new String[]{"DISK_ID"}, new String[]{"DISK_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXDISKPROPS", "NXDISKTOHOSTMAP", new String[]{"DISK_ID"}, new String[]{"DISK_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXDISKPROPS", "NXENTITYPROPS", new String[]{"DISK_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while retrieving disk details for clusterId " + clusterId, ex);
        }
        return vmDO;
    }

    /**
     * Gets the vdisk details corresponding to the cluster id
     *
     * @param clusterId
     * @return
     */
    public DataObject getVDiskDetailsDO(long clusterId) {
        // Virtual disks are not mapped to a cluster directly, so they are reached through the VMs:
        // NXVMTOCLUSTERMAP picks the cluster's VMs and NXVDISKPROPS rows are matched by VM_ID. The
        // join is inner, so a VM with no vdisks contributes nothing.
        DataObject sPoolDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXVMTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXVDISKPROPS", "*"));

            Criteria crit = new Criteria(new Column("NXVMTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(crit);

            selQ.addJoin(new Join("NXVMTOCLUSTERMAP", "NXVDISKPROPS", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));

            sPoolDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception while retrieving VDisk details for clusterId " + clusterId, ex);
        }
        return sPoolDO;
    }

    /**
     * Gets the discoverd VM details corresponding to the parent id
     *
     * @param parentId
     * @return
     */
    public DataObject getDiscoveredVMsDO(long parentId) {
        // Returns the entity rows under parentId whose ENTITY_ID appears as VM_ID in NXVMTOMOMAP,
        // together with that mapping. Entities with no VM-to-MO row are dropped by the inner join.
        DataObject devicesDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));

            Criteria selC = new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), parentId, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXENTITYPROPS", "NXVMTOMOMAP", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));

            devicesDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving discovered VMs details for parentId " + parentId, e);
        }
        return devicesDO;
    }

    /**
     * Update Parent props
     *
     * @param parentID
     * @param autoVmDiscovery
     * @param updateInterval
     * @throws java.lang.Exception
     */
    public void updateParentProps(String parentID, boolean autoVmDiscovery, int updateInterval) throws Exception {
        // Sets VM_DISCOVERY and UPDATE_INTERVAL on the NXPARENTPROPS row whose ID equals parentID.
        // Failures are not caught here and propagate to the caller; if the local update throws,
        // the forwarding step below is not reached.
        UpdateQueryImpl updateQry = new UpdateQueryImpl("NXPARENTPROPS");
        Criteria entCrit = new Criteria(new Column("NXPARENTPROPS", "ID"), parentID, QueryConstants.EQUAL);
        updateQry.setCriteria(entCrit);

        updateQry.setUpdateColumn("VM_DISCOVERY", autoVmDiscovery);
        updateQry.setUpdateColumn("UPDATE_INTERVAL", updateInterval);
        DataAccess.update(updateQry);
        // On server role 2 the same update query is also sent through MonitorNotifier with code
        // 365, after the local update has returned.
        if (NmsUtil.getServerRole() == 2) {
            MonitorNotifier.sendUpdateQuery(updateQry, 365);
        }
    }

    /**
     * remove Nx Mo Map
     * @param tableName Table name
     * @param columnName Colum name
     * @param entityId Entity Id
     */
    public void removeNxMoMap(String tableName, String columnName, long entityId) {
        // Deletes every tableName row whose columnName equals entityId. The table and column come
        // from the caller, so the same method can clear any mapping table keyed by an entity id
        // column. Failures are logged, not thrown, so the caller cannot tell whether rows were
        // removed.
        try {
            Criteria entCrit = new Criteria(new Column(tableName, columnName), entityId, QueryConstants.EQUAL);
            DataAccess.delete(entCrit);
            // The delete criteria are forwarded only after the local delete returns; if it throws,
            // the catch skips the forwarding.
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendDeleteCriteria(entCrit, 365);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in deleting " + tableName + " for entityId "+ entityId, ex);
        }
    }

    /**
     * Add Nx Mo Map
     * @param tableName Table Name
     * @param columnName Column Name
     * @param entityId Entity Id
     * @param moId MO Id
     */
    public void addNxMoMap(String tableName, String columnName, long entityId, long moId) {
        // Inserts one row that links entityId, stored under columnName, to moId in tableName. Only
        // these two columns are set, so any other column of the table must accept a default or
        // null. A duplicate or failing insert is logged and not rethrown.
        DataObject addDo = new WritableDataObject();
        try {
            Row moMapRow = new Row(tableName);
            moMapRow.set(columnName, entityId);
            moMapRow.set("MOID", moId);
            addDo.addRow(moMapRow);
            DataAccess.add(addDo);
            // The same DataObject that was added locally is what gets sent on server role 2.
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendData(addDo, 365);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in adding " + tableName + " for entityId "+ entityId, ex);
        }
    }

    /**
     * Update Selection State
     * @param tableName Table Name
     * @param columnName Column Name
     * @param entityId Entity ID
     * @param selectionState Selection state
     */
    public void updateSelectionState(String tableName, String columnName, long entityId, int selectionState) {
        // Writes selectionState to SELECTIONSTATE in every tableName row where columnName equals
        // entityId, so the chosen table must have that column. Setting -5 on a VM row moves it out
        // of the results of getClusterVMPropsDO and getHostVMPropsDO and into those of the
        // orphaned-VM queries, which test for that value.
        try {
            UpdateQueryImpl updateQry = null;
            updateQry = new UpdateQueryImpl(tableName);
            Criteria entCrit = new Criteria(new Column(tableName, columnName), entityId, QueryConstants.EQUAL);
            updateQry.setCriteria(entCrit);

            updateQry.setUpdateColumn("SELECTIONSTATE", selectionState);
            DataAccess.update(updateQry);
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendUpdateQuery(updateQry, 365);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in updating selection state for entityId "+ entityId, ex);
        }
    }

    /**
     * Get Hosts DO
     * @param uuids UUID
     * @return Host DO
     */
    public DataObject getHostsDO(List<String> uuids) {
        // Fetches host entity and props rows for a batch of uuids with one IN criteria. Uuids that
        // are absent, or that do not belong to hosts, produce no row. A null list throws on
        // toArray, which is logged and gives null.
        DataObject entitiesDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));

            Criteria selC = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuids.toArray(), QueryConstants.IN);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXENTITYPROPS", "NXHOSTPROPS", new String[]{"ENTITY_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));

            entitiesDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving host DO for uuids "+uuids, e);
        }
        return entitiesDO;
    }

    /**
     * Gets the VM DO
     * @param uuids UUID
     * @return VM DO
    */
    public DataObject getVMsDO(List<String> uuids) {
        // VM counterpart of getHostsDO, joined to NXVMPROPS on ENTITY_ID = VM_ID instead of to
        // host props.
        DataObject entitiesDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));

            Criteria selC = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuids.toArray(), QueryConstants.IN);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXENTITYPROPS", "NXVMPROPS", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));

            entitiesDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving VM DO for uuids "+uuids, e);
        }
        return entitiesDO;
    }

    /**
     * Get Not In VM's DO
     * @param uuids UUIDS
     * @param parentID Parent ID
     * @return Not In VMS DO
     */
    public DataObject getNotInVMsDO(List<String> uuids, long parentID) {
        // Finds VMs under parentID whose uuid is absent from the given list and whose
        // SELECTIONSTATE is not -5. Passing the uuids currently known therefore yields the stored
        // VMs that are missing from that list, leaving out those already at -5. Example: stored
        // VMs a, b and c with b at -5 and the list [a] gives only c.
        DataObject entitiesDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            Criteria ucrit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_UUID"), uuids.toArray(), QueryConstants.NOT_IN);
            Criteria idcrit = new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), parentID, QueryConstants.EQUAL);
            Criteria orphcrit = new Criteria(new Column("NXVMPROPS", "SELECTIONSTATE"), -5, QueryConstants.NOT_EQUAL);
            selQ.setCriteria(ucrit.and(idcrit).and(orphcrit));
            selQ.addJoin(new Join("NXENTITYPROPS", "NXVMPROPS", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            // The MO map and ManagedObject are left-joined, so missing VMs that were never
            // monitored are still returned.
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));

            entitiesDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving NotInVMs DO for parentID "+parentID+" uuids "+uuids, e);
        }
        return entitiesDO;
    }

    /**
     * Gets the Not In VDisk list
     * @param uuids UUID
     * @param parentID Parent ID
     * @return NotInVDisk List
     */
    public List getNotInVDiskList(List<String> uuids, long parentID) {
        // Returns the UUIDs of vdisks that belong to VMs under parentID and are not in the given
        // list. The parent filter works through the VM: NXVDISKPROPS joins NXVMPROPS on VM_ID and
        // then NXENTITYPROPS, whose PARENT_ID is tested. The list is empty when nothing matches or
        // when the query fails.
        List<String> toRet = new ArrayList();
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVDISKPROPS"));
            selQ.addSelectColumn(new Column("NXVDISKPROPS", "VDISK_ID"));
            selQ.addSelectColumn(new Column("NXVDISKPROPS", "UUID"));
            
            Criteria ucrit = new Criteria(new Column("NXVDISKPROPS", "UUID"), uuids.toArray(), QueryConstants.NOT_IN);            
            Criteria idcrit = new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), parentID, QueryConstants.EQUAL);
            
            selQ.setCriteria(ucrit.and(idcrit));
            selQ.addJoin(new Join("NXVDISKPROPS", "NXVMPROPS", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXENTITYPROPS", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            DataObject entitiesDO = DataAccess.get(selQ);
            if (!entitiesDO.isEmpty()) {
                // Every vdisk row in the result is read, so the list holds each such UUID.
                Iterator<Row> vdiskIter = entitiesDO.getRows("NXVDISKPROPS");
                while (vdiskIter.hasNext()) {
                    Row entityRow = vdiskIter.next();
                    toRet.add((String) entityRow.get("UUID"));
                }
            }
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving NotInVDiskList for parentID "+parentID+" uuids "+uuids, e);
        }

        return toRet;
    }

    /**
     * Get Cluster DO corresponding to the MO Id
     * @param moID MO id
     * @return cluster details DO
     */
    public DataObject getClusterDO(long moID) {
        // Starts from a monitored object's id and returns the cluster MO map, cluster props,
        // entity row and ManagedObject. Every join is inner, so a result appears only when all
        // four rows exist.
        DataObject clusterDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXCLUSTERTOMOMAP"));
            selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            Criteria selC = new Criteria(new Column("NXCLUSTERTOMOMAP", "MOID"), moID, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "NXCLUSTERPROPS", new String[]{"CLUSTER_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERPROPS", "NXENTITYPROPS", new String[]{"CLUSTER_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            clusterDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving cluster DO for moID "+moID, e);

        }
        return clusterDO;
    }

    /**
     * Get Host DO
     * @param moID MO ID
     * @return  Host DO
     */
    public DataObject getHostDO(long moID) {
        // Host version of getClusterDO: MO id to host map, host props and entity row, all
        // inner-joined.
        DataObject hostDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTTOMOMAP"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            Criteria selC = new Criteria(new Column("NXHOSTTOMOMAP", "MOID"), moID, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "NXHOSTPROPS", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXENTITYPROPS", new String[]{"HOST_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            hostDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving host DO for moID "+moID, e);
        }
        return hostDO;
    }

    /**
     * Gets the VM DO
     * @param moID MO ID
     * @return VM DO
     */
    public DataObject getVMDO(long moID) {
        // VM version of getClusterDO and getHostDO, following NXVMTOMOMAP to NXVMPROPS and
        // NXENTITYPROPS.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMTOMOMAP"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            Criteria selC = new Criteria(new Column("NXVMTOMOMAP", "MOID"), moID, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "NXVMPROPS", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXENTITYPROPS", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            vmDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving VM DO for moID "+moID, e);
        }
        return vmDO;
    }

    /**
     * Gets the Hosts MO DO
     * @param parentID Parent ID
     * @return hosts MO DO
     */
    public DataObject getHostsMoDO(long parentID) {
        // Lists the hosts under a parent that already have a monitored object. It takes the entity
        // rows with PARENT_ID equal to parentID and inner-joins host props, the host MO map and
        // ManagedObject, so hosts with no MO mapping are excluded.
        DataObject hostsDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria selC = new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), parentID, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXENTITYPROPS", "NXHOSTPROPS", new String[]{"ENTITY_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOMOMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            hostsDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving hosts MO DO for parentID "+parentID, e);
        }
        return hostsDO;
    }

    /**
     * Get VMs MO DO
     * @param parentID PArent ID
     * @return VMs MO DO
     */
    public DataObject getVMsMoDO(long parentID) {
        // VMs under the parent that have a monitored object. The VM-host map is the only left
        // join, so a VM without a host assignment still appears.
        DataObject vmsDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMTOHOSTMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            Criteria selC = new Criteria(new Column("NXENTITYPROPS", "PARENT_ID"), parentID, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXENTITYPROPS", "NXVMPROPS", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOHOSTMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            vmsDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving VMs MO DO for parentID "+parentID, e);
        }
        return vmsDO;
    }

    /**
     * Gets the cluster DO based on Entity ID
     * @param entID Entity ID
     * @return cluster DO
     */
    public DataObject getClusterDOFromEntID(long entID) {
        // Given a cluster's entity id, returns its entity, parent, cluster props, MO map and
        // ManagedObject rows. Each join is inner, so a cluster missing any of these, such as one
        // not yet mapped to an MO, gives an empty result.
        DataObject clusterDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERPROPS", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("NXPARENTPROPS", "*"));

            Criteria selC = new Criteria(new Column("NXENTITYPROPS", "ENTITY_ID"), entID, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXENTITYPROPS", "NXPARENTPROPS", new String[]{"PARENT_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXENTITYPROPS", "NXCLUSTERPROPS", new String[]{"ENTITY_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERPROPS", "NXCLUSTERTOMOMAP", new String[]{"CLUSTER_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            clusterDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception while retrieving cluster DO for EntityID "+entID, e);
        }

        return clusterDO;
    }

    /**
     * Get Parent Severs DO
     * @return Parent servers DO
     */
    public DataObject getParentServersDO() {
        // No criteria is set, so this reads every NXPARENTPROPS row that has child entities
        // present in NXCLUSTERTOMOMAP, together with those entities and their ManagedObject rows.
        // Children that are not in the cluster MO map are not part of the result.
        DataObject clusterDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXPARENTPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXPARENTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addJoin(new Join("NXPARENTPROPS", "NXENTITYPROPS", new String[]{"ID"}, new String[]{"PARENT_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXENTITYPROPS", "NXCLUSTERTOMOMAP", new String[]{"ENTITY_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            clusterDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting Parent Clusters DO", ex);
        }

        return clusterDO;
    }

    /**
     * Get Cluster MO's DO from Cluster List
     * @return Cluster MO's DO
     */
    public DataObject getClusterMOs(){
        // Passing null makes the overload below skip the customer filter.
        return getClusterMOs(null);
    }
    /**
     * Get Cluster MO's DO from Cluster List
     * @return Cluster MO's DO
     */
    public DataObject getClusterMOs(HttpServletRequest request) {
        // Lists each cluster entity that has an MO mapping, along with its ManagedObject. When
        // NmsUtil.isMSPCentral is set and the request carries a selCustomerID other than -1,
        // CustomerInfo is joined on SITEID = CUSTOMERID and rows are limited to that customer.
        // Otherwise no criteria is applied.
        DataObject clustersMO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            selQ.addJoin(new Join("NXENTITYPROPS", "NXCLUSTERTOMOMAP", new String[]{"ENTITY_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            
            // Short-circuit order matters here: request is checked for null before getParameter is
            // called, and the parameter is checked for null before equals is called on it.
            if (NmsUtil.isMSPCentral && request != null && request.getParameter("selCustomerID") != null && !request.getParameter("selCustomerID").equals("-1")) {
                selQ.addSelectColumn(new Column("CustomerInfo", "*"));
                selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, Join.INNER_JOIN));
                // The customer id is compared as the raw request string, without parsing it into a
                // number.
                Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), QueryConstants.EQUAL);
                selQ.setCriteria(crit1);
            }
            
            clustersMO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting Clusters MO DO", ex);
        }

        return clustersMO;
    }

    /**
     * Get Hosts MO DO from Hosts List
     * @return hosts MO list
     */
    public DataObject getHostsMOs(){
        // Passing null makes the overload below skip the customer filter.
        return getHostsMOs(null);
    }
    /**
     * Get Hosts MO DO from Hosts List
     * @return hosts MO list
     */
    public DataObject getHostsMOs(HttpServletRequest request) {
        // Same customer filter as getClusterMOs, applied to hosts linked through NXHOSTTOMOMAP.
        DataObject hostsMO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            selQ.addJoin(new Join("NXENTITYPROPS", "NXHOSTTOMOMAP", new String[]{"ENTITY_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            if (NmsUtil.isMSPCentral && request != null && request.getParameter("selCustomerID") != null && !request.getParameter("selCustomerID").equals("-1")) {
                selQ.addSelectColumn(new Column("CustomerInfo", "*"));
                selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, Join.INNER_JOIN));
                Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), QueryConstants.EQUAL);
                selQ.setCriteria(crit1);
            }
            
            hostsMO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting Hosts MO DO", ex);
        }

        return hostsMO;
    }

    /**
     * Get VMs MO DO from VM List
     * @return VMs MO List
     */
    public DataObject getVMsMOs(){
        // Passing null makes the overload below skip the customer filter.
        return getVMsMOs(null);
    }
    /**
     * Get VMs MO DO from VM List
     * @return VMs MO List
     */
    public DataObject getVMsMOs(HttpServletRequest request) {
        // Same as getHostsMOs, but for VMs linked through NXVMTOMOMAP.
        DataObject hostsMO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            selQ.addJoin(new Join("NXENTITYPROPS", "NXVMTOMOMAP", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            if (NmsUtil.isMSPCentral && request != null && request.getParameter("selCustomerID") != null && !request.getParameter("selCustomerID").equals("-1")) {
                selQ.addSelectColumn(new Column("CustomerInfo", "*"));
                selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, Join.INNER_JOIN));
                Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), QueryConstants.EQUAL);
                selQ.setCriteria(crit1);
            }
            
            hostsMO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting VMs MO DO", ex);
        }

        return hostsMO;
    }

    /**
     * Get all the VM Details DO
     * @return All VM Details DO
     */
    public DataObject getAllVMDetailsDO() {
        // Reads every VM props row with its host data, MO map and ManagedObject, with no criteria.
        // The MO map and ManagedObject are inner-joined, so only VMs linked to a monitored object
        // appear.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMPROPS"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOHOSTMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOHOSTMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOHOSTMAP", "NXHOSTPROPS", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting All VMs Details DO", ex);
        }
        return vmDO;
    }

    /**
     * Get all the Host Details DO
     * @return All Host Details DO
     */
    public DataObject getAllHostDetailsDO() {
        // All hosts that have a cluster mapping, cluster props and an MO mapping, with no filter;
        // a host lacking any of these is left out.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTPROPS"));

            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERPROPS", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOCLUSTERMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTTOCLUSTERMAP", "NXCLUSTERPROPS", new String[]{"CLUSTER_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOMOMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting All VMs Details DO", ex);
        }
        return vmDO;
    }

    /**
     * Get Nutanix Cluster List DO
     * @return
     */
    public DataObject getNxClusterListDO(Long customerID) {
        // Customer id only: with a null request the request-based filter is skipped.
        return getNxClusterListDO(null, customerID);
    }
    
    /**
     * Get Nutanix Cluster List DO
     * @return
     */
    public DataObject getNxClusterListDO(HttpServletRequest request) {
        // Request only: with a null customerID the server-role filter is skipped.
        return getNxClusterListDO(request, null);        
    }
    
    /**
     * Lists clusters with their props, entity, MO map, ManagedObject and TopoObject rows, where
     * TopoObject is matched to ManagedObject by NAME. Two optional filters exist: a customer id
     * from the request on an MSP central server, and customerID on server role 1, tested against
     * ManagedObject.SITEID.
     */
    public DataObject getNxClusterListDO(HttpServletRequest request, Long customerID) {
        DataObject clusterDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXCLUSTERPROPS"));
            selQ.addSelectColumn(new Column("NXCLUSTERPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));

            selQ.addJoin(new Join("NXCLUSTERPROPS", "NXCLUSTERTOMOMAP", new String[]{"CLUSTER_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERPROPS", "NXENTITYPROPS", new String[]{"CLUSTER_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            
            if (NmsUtil.isMSPCentral && request != null && request.getParameter("selCustomerID") != null && !request.getParameter("selCustomerID").equals("-1")) {
                selQ.addSelectColumn(new Column("CustomerInfo", "*"));
                selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, Join.INNER_JOIN));
                Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), QueryConstants.EQUAL);
                selQ.setCriteria(crit1);
            }
            
            /*
             Filter results by customer site when the server role is 1
             */
            if(NmsUtil.getServerRole()==1 && customerID != null) {
                // This filter compares SITEID with the Long customerID directly, while the request
                // filter above compares a string taken from the request.
                Criteria cxCrit = new Criteria(new Column("ManagedObject", "SITEID"), customerID, QueryConstants.EQUAL);
                selQ.setCriteria(cxCrit);
            }

            clusterDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix cluster details DO", ex);
        }
        return clusterDO;
    }

    /**
     * Get Nutanix Custer List DO for set of Cluster's ID
     * @param clusterId Cluster ID
     * @return Cluster List DO
     */
    public DataObject getNxClusterListDOForClusterId(long clusterId) {
        // Same joins as getNxClusterListDO, narrowed to one CLUSTER_ID and with no customer
        // filtering.
        DataObject clusterDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXCLUSTERPROPS"));
            selQ.addSelectColumn(new Column("NXCLUSTERPROPS", "*"));            
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));
            
            selQ.addJoin(new Join("NXCLUSTERPROPS", "NXCLUSTERTOMOMAP", new String[]{"CLUSTER_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERPROPS", "NXENTITYPROPS", new String[]{"CLUSTER_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));

            Criteria selC = new Criteria(new Column("NXCLUSTERPROPS", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            clusterDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix cluster details DO", ex);
        }
        return clusterDO;
    }

    /**
     * Get Nutanix Host List DO
     * @return Nutanix Host List DO
     */
    public DataObject getNxHostListDO(){
        // Passing null makes the overload below skip the customer filter.
        return getNxHostListDO(null);
    }
    /**
     * Get Nutanix Host List DO
     * @return Nutanix Host List DO
     */
    public DataObject getNxHostListDO(HttpServletRequest request) {
        // Returns hosts that have an entity row and an MO mapping, with their cluster where one is
        // mapped. ManagedObject is left-joined but TopoObject is inner-joined on NAME, so a host
        // is returned only when a TopoObject with its MO name exists. The customer filter matches
        // the one in getClusterMOs.
        DataObject hostDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTPROPS"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));

            selQ.addJoin(new Join("NXHOSTPROPS", "NXENTITYPROPS", new String[]{"HOST_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOMOMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOCLUSTERMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXHOSTTOCLUSTERMAP", "NXCLUSTERPROPS", new String[]{"CLUSTER_ID"}, new String[]{"CLUSTER_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            
            if (NmsUtil.isMSPCentral && request != null && request.getParameter("selCustomerID") != null && !request.getParameter("selCustomerID").equals("-1")) {
                selQ.addSelectColumn(new Column("CustomerInfo", "*"));
                selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, Join.INNER_JOIN));
                Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), QueryConstants.EQUAL);
                selQ.setCriteria(crit1);
            }
            
            hostDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix host details DO", ex);
        }
        return hostDO;
    }

    /**
     * Get Complete Host Details
     * @param entityId Entity id
     * @return Host Details
     */
    public DataObject getCompleteHostDetails(long entityId) {
        // Full details for one host. Because the host id is the entity id, the given value is
        // matched against NXHOSTPROPS.HOST_ID. Cluster and MO data are left joins, while
        // TopoObject is inner-joined to ManagedObject by NAME.
        DataObject hostDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTPROPS"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));

            selQ.addJoin(new Join("NXHOSTPROPS", "NXENTITYPROPS", new String[]{"HOST_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOCLUSTERMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXHOSTTOCLUSTERMAP", "NXCLUSTERPROPS", new String[]{"CLUSTER_ID"}, new String[]{"CLUSTER_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOMOMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));

            Criteria selC = new Criteria(new Column("NXHOSTPROPS", "HOST_ID"), entityId, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            hostDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix host details DO", ex);
        }
        return hostDO;
    }

    /**
     * Gets the host entity props
     * @param entityId Entity ID
     * @return Entity DO
     */
    public DataObject getHostEntityProps(long entityId) {
        // Lighter form of getCompleteHostDetails: host props, the entity row and the optional MO
        // map, with no cluster or topology data.
        DataObject hostDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTPROPS"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));

            selQ.addJoin(new Join("NXHOSTPROPS", "NXENTITYPROPS", new String[]{"HOST_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOMOMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));

            Criteria selC = new Criteria(new Column("NXHOSTPROPS", "HOST_ID"), entityId, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            hostDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix host details DO", ex);
        }
        return hostDO;
    }

    /**
     * Get Nutanix VM list DO
     * @return VM list DO
     */
    public DataObject getNxVmListDO() {
        // Passing null makes the overload below skip the customer filter.
        return getNxVmListDO(null);
    }
    /**
     * Get Nutanix VM list DO
     * @return VM list DO
     */
    public DataObject getNxVmListDO(HttpServletRequest request) {
        // Lists each VM that has an entity row and an MO mapping. Host, ManagedObject and
        // TopoObject data are left-joined, so missing pieces do not drop the VM. The customer
        // filter is the same as for clusters and hosts.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMPROPS"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOHOSTMAP", "*"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));

            selQ.addJoin(new Join("NXVMPROPS", "NXENTITYPROPS", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOHOSTMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOHOSTMAP", "NXHOSTPROPS", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));
            
            if (NmsUtil.isMSPCentral && request != null && request.getParameter("selCustomerID") != null && !request.getParameter("selCustomerID").equals("-1")) {
                selQ.addSelectColumn(new Column("CustomerInfo", "*"));
                selQ.addJoin(new Join("ManagedObject", "CustomerInfo", new String[]{"SITEID"}, new String[]{"CUSTOMERID"}, Join.INNER_JOIN));
                Criteria crit1 = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), request.getParameter("selCustomerID"), QueryConstants.EQUAL);
                selQ.setCriteria(crit1);
            }
            
            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix vmDo details DO", ex);
        }
        return vmDO;
    }

    /**
     * Gets complete VM details
     * @param entityId Entity ID
     * @return VM DO
     */
    public DataObject getCompleteVmDetails(long entityId) {
        // Full details for one VM. Host, cluster map, MO map, ManagedObject and TopoObject are all
        // left-joined, so the VM is returned as long as its props and entity rows exist, even
        // before it is monitored.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMPROPS"));

            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOHOSTMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));

            selQ.addJoin(new Join("NXVMPROPS", "NXENTITYPROPS", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOHOSTMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOCLUSTERMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOHOSTMAP", "NXHOSTPROPS", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));

            Criteria selC = new Criteria(new Column("NXVMPROPS", "VM_ID"), entityId, QueryConstants.EQUAL);
            selQ.setCriteria(selC);
            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix vmDo details DO", ex);
        }
        return vmDO;
    }

    /**
     * Gets VM entity props for the entity id
     * @param entityId Entity ID
     * @return VM entity props DO
     */
    public DataObject getVmEntityProps(long entityId) {
        // Props, entity row and optional MO map for one VM, without the host, cluster or topology
        // joins of getCompleteVmDetails.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMPROPS"));

            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));

            selQ.addJoin(new Join("NXVMPROPS", "NXENTITYPROPS", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));

            Criteria selC = new Criteria(new Column("NXVMPROPS", "VM_ID"), entityId, QueryConstants.EQUAL);
            selQ.setCriteria(selC);
            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix vmDo details DO", ex);
        }
        return vmDO;
    }

    /**
     * Gets the Nx Host MO DO
     * @param hostId Host id
     * @return
     */
    public DataObject getNxHostMoDo(long hostId) {
        // MO map row and ManagedObject for one host id. The join is inner, so the result is empty
        // when the host has no monitored object.
        DataObject hostMoDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTTOMOMAP"));

            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            Criteria selC = new Criteria(new Column("NXHOSTTOMOMAP", "HOST_ID"), hostId, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            hostMoDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix host mo details DO", ex);
        }
        return hostMoDO;
    }

    /**
     * Gets the Nx VM MO DO
     * @param vmId
     * @return
     */
    public DataObject getNxVMMoDO(long vmId) {
        // VM counterpart of getNxHostMoDo, keyed by VM_ID in NXVMTOMOMAP.
        DataObject vmMoDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMTOMOMAP"));

            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            Criteria selC = new Criteria(new Column("NXVMTOMOMAP", "VM_ID"), vmId, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            vmMoDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix host mo details DO", ex);
        }
        return vmMoDO;
    }

    /**
     * Gets the Nx Cluster id basedo on the MO
     * @param moName MO name
     * @return Cluster id DO
     */
    public DataObject getNxClusterIdDO(String moName) {
        // Reverse lookup from a monitored object's name to its cluster mapping; callers read
        // CLUSTER_ID from the NXCLUSTERTOMOMAP row. An MO name with no cluster mapping yields an
        // empty result.
        DataObject clusterIdDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXCLUSTERTOMOMAP"));

            selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            Criteria selC = new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            clusterIdDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix cluster id", ex);
        }
        return clusterIdDO;
    }

    /**
     * Gets the host id DO from the corresponding MO
     * @param moName MO name
     * @return Host id DO
     */
    public DataObject getNxHostIdDO(String moName) {
        // Name-to-host counterpart of getNxClusterIdDO; HOST_ID is read from the NXHOSTTOMOMAP
        // row.
        DataObject hostIdDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTTOMOMAP"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            Criteria selC = new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            hostIdDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix host id", ex);
        }
        return hostIdDO;
    }

    /**
     * Gets the VM id DO
     * @param moName MO name
     * @return VM id DO
     */
    public DataObject getNxVMIdDO(String moName) {
        // Name-to-VM counterpart of getNxClusterIdDO; VM_ID is read from the NXVMTOMOMAP row.
        DataObject vmIdDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMTOMOMAP"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            Criteria selC = new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            vmIdDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting nutanix vm id", ex);
        }
        return vmIdDO;
    }

    /**
     * Gets the Host Props DO for the corresponding Cluster ID
     * @param clusterId Cluster ID
     * @return Host Props DO
     */
    public DataObject getClusterHostPropsDO(long clusterId) {
        // Hosts of a cluster, starting from host props, with MO, ManagedObject and TopoObject
        // optional. Unlike getHostDetailsDO, no NXENTITYPROPS row is needed or returned.
        DataObject hostDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTPROPS"));

            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));

            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOCLUSTERMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOMOMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));

            Criteria selC = new Criteria(new Column("NXHOSTTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            hostDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting host details for cluster id " + clusterId, ex);
        }
        return hostDO;
    }

    /**
     * Gets the VM props DO for the Corresponding Cluster ID
     * @param clusterId Cluster ID
     * @return VM props DO
     */
    public DataObject getClusterVMPropsDO(long clusterId) {
        // VMs of a cluster except those whose SELECTIONSTATE is -5, with optional MO and topology
        // data.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMTOCLUSTERMAP"));

            selQ.addSelectColumn(new Column("NXVMTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));

            selQ.addJoin(new Join("NXVMTOCLUSTERMAP", "NXVMPROPS", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));

            Criteria selC1 = new Criteria(new Column("NXVMTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            // Rows at -5 are excluded here and selected by getClusterOrphanedVMPropsDO, so a VM
            // can be in at most one of the two results.
            Criteria selC2 = new Criteria(new Column("NXVMPROPS", "SELECTIONSTATE"), -5, QueryConstants.NOT_EQUAL);

            selQ.setCriteria(selC1.and(selC2));
            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting vm details for cluster id " + clusterId, ex);
        }
        return vmDO;
    }

    /**
     * Gets the orphaned VM details DO for Corresponding Cluster ID
     * @param clusterId Cluster Id
     * @return orphaned VM DO
     */
    public DataObject getClusterOrphanedVMPropsDO(long clusterId) {
        // Cluster VMs whose SELECTIONSTATE is exactly -5, joined like getClusterVMPropsDO so the
        // two results can be shown side by side.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMTOCLUSTERMAP"));

            selQ.addSelectColumn(new Column("NXVMTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));

            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));

            selQ.addJoin(new Join("NXVMTOCLUSTERMAP", "NXVMPROPS", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));

            Criteria selC1 = new Criteria(new Column("NXVMTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            Criteria selC2 = new Criteria(new Column("NXVMPROPS", "SELECTIONSTATE"), -5, QueryConstants.EQUAL);

            selQ.setCriteria(selC1.and(selC2));
            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting orphaned details for cluster id " + clusterId, ex);
        }
        return vmDO;
    }

    /**
     * Gets the VM props DO for corresponding Host ID
     * @param hostId Host ID
     * @return VM Props DO
     */
    public DataObject getHostVMPropsDO(long hostId) {
        // Same as getClusterVMPropsDO, but the VMs are selected through NXVMTOHOSTMAP for one host
        // id, again excluding SELECTIONSTATE -5.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMTOHOSTMAP"));
            selQ.addSelectColumn(new Column("NXVMTOHOSTMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));

            selQ.addJoin(new Join("NXVMTOHOSTMAP", "NXVMPROPS", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));
            Criteria selC1 = new Criteria(new Column("NXVMTOHOSTMAP", "HOST_ID"), hostId, QueryConstants.EQUAL);
            Criteria selC2 = new Criteria(new Column("NXVMPROPS", "SELECTIONSTATE"), -5, QueryConstants.NOT_EQUAL);
            selQ.setCriteria(selC1.and(selC2));
            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting vm details for host id " + hostId, ex);
        }
        return vmDO;
    }

    /**
     * Gets the Orphaned VM props DO for the corresponding Host Id
     * @param hostId Host ID
     * @return Orphaned VM props DO
     */
    public DataObject getHostOrphanedVMPropsDO(long hostId) {
        // Host counterpart of getClusterOrphanedVMPropsDO: VMs on the host whose SELECTIONSTATE
        // equals -5.
        DataObject vmDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVMTOHOSTMAP"));

            selQ.addSelectColumn(new Column("NXVMTOHOSTMAP", "*"));
            selQ.addSelectColumn(new Column("NXVMPROPS", "*"));
            selQ.addSelectColumn(new Column("NXVMTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("TopoObject", "*"));

            selQ.addJoin(new Join("NXVMTOHOSTMAP", "NXVMPROPS", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXVMPROPS", "NXVMTOMOMAP", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("NXVMTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));

            Criteria selC1 = new Criteria(new Column("NXVMTOHOSTMAP", "HOST_ID"), hostId, QueryConstants.EQUAL);
            Criteria selC2 = new Criteria(new Column("NXVMPROPS", "SELECTIONSTATE"), -5, QueryConstants.EQUAL);

            selQ.setCriteria(selC1.and(selC2));
            vmDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting orphaned vm details for host id " + hostId, ex);
        }
        return vmDO;
    }

    /**
     * Gets the Storage Container Props DO for Corresponding Cluster ID
     * @param clusterId Cluster ID
     * @return Storage Container Props DO
     */
    public DataObject getClusterSCPropsDO(long clusterId) {
        // Container props for a cluster without the entity rows that getSCDetailsDO adds.
        DataObject scDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXSTORAGECONTAINERTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXSTORAGECONTAINERTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXSTORAGECONTAINERPROPS", "*"));
            selQ.addJoin(new Join("NXSTORAGECONTAINERTOCLUSTERMAP", "NXSTORAGECONTAINERPROPS", new String[]{"SC_ID"}, new String[]{"SC_ID"}, Join.INNER_JOIN));

            Criteria selC = new Criteria(new Column("NXSTORAGECONTAINERTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(selC);
            scDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting Container details for cluster id " + clusterId, ex);
        }
        return scDO;
    }

    /**
     * Gets Cluster Storage Pool Props DO for the corresponding Cluster ID
     * @param clusterId Cluster Id
     * @return CLuster Storage Pool Props DO
     */
    public DataObject getClusterSPPropsDO(long clusterId) {
        // Storage pool props for a cluster without the entity rows that getSPDetailsDO adds.
        DataObject spDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXSTORAGEPOOLTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXSTORAGEPOOLTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXSTORAGEPOOLPROPS", "*"));
            selQ.addJoin(new Join("NXSTORAGEPOOLTOCLUSTERMAP", "NXSTORAGEPOOLPROPS", new String[]{"SP_ID"}, new String[]{"SP_ID"}, Join.INNER_JOIN));

            Criteria selC = new Criteria(new Column("NXSTORAGEPOOLTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(selC);
            spDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting Storage Pool details for cluster id " + clusterId, ex);
        }
        return spDO;
    }

    /**
     * Gets the Host MO Details DO for Corresponding Host ID
     * @param hostId Host Id
     * @return Host MO Details DO
     */
    public DataObject getHostMoDetailsFromHostId(long hostId) {
        // Host props with MO map and ManagedObject, all inner-joined, so the result is empty for a
        // host without a monitored object. Only DataAccessException is caught here, and it leaves
        // the result null.
        DataObject hostDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXHOSTPROPS"));
            selQ.addSelectColumn(new Column("NXHOSTPROPS", "*"));
            selQ.addSelectColumn(new Column("NXHOSTTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addJoin(new Join("NXHOSTPROPS", "NXHOSTTOMOMAP", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXHOSTTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selQ.setCriteria(new Criteria(new Column("NXHOSTPROPS", "HOST_ID"), hostId, QueryConstants.EQUAL));

            hostDO = DataAccess.get(selQ);
        } catch (DataAccessException ex) {
            NutanixLogger.printErr(1, "Exception in getting hostmo details from host id  " + hostId, ex);
        }
        return hostDO;
    }

    /**
     * Gets the Cluster MO details for Cluster Id
     * @param clusterId Cluster ID
     * @return Cluster MO details
     */
    public DataObject getClusterMoDetailsFromClusterId(long clusterId) {
        // Cluster counterpart of getHostMoDetailsFromHostId, with the same inner joins and the
        // same single caught exception type.
        DataObject clusterDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXCLUSTERPROPS"));
            selQ.addSelectColumn(new Column("NXCLUSTERPROPS", "*"));
            selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addJoin(new Join("NXCLUSTERPROPS", "NXCLUSTERTOMOMAP", new String[]{"CLUSTER_ID"}, new String[]{"CLUSTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selQ.setCriteria(new Criteria(new Column("NXCLUSTERPROPS", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL));

            clusterDO = DataAccess.get(selQ);
        } catch (DataAccessException ex) {
            NutanixLogger.printErr(1, "Exception in getting clustermo details from cluster id  " + clusterId, ex);
        }
        return clusterDO;
    }
    
    /**
     * Gets the Cluster Disk Props DO for corresponding Cluster Id
     * @param clusterId Cluster ID
     * @return 
     */
    public DataObject getClusterDiskPropsDO(long clusterId) {
        // Disk props for a cluster without entity rows or host links, unlike getDiskDetailsDO.
        DataObject diskDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXDISKTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXDISKTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXDISKPROPS", "*"));
            selQ.addJoin(new Join("NXDISKTOCLUSTERMAP", "NXDISKPROPS", new String[]{"DISK_ID"}, new String[]{"DISK_ID"}, Join.INNER_JOIN));

            Criteria selC = new Criteria(new Column("NXDISKTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(selC);
            diskDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting Disk details for cluster id " + clusterId, ex);
        }
        return diskDO;
    }

    /**
     * Gets the Host Disk Props DO for corresponding Host Id
     * @param hostId Host ID
     * @return Host Disk Props DO
     */
    public DataObject getHostDiskPropsDO(long hostId) {
        // Disks of one host, found through NXDISKTOHOSTMAP and inner-joined to their props.
        DataObject diskDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXDISKTOHOSTMAP"));
            selQ.addSelectColumn(new Column("NXDISKTOHOSTMAP", "*"));
            selQ.addSelectColumn(new Column("NXDISKPROPS", "*"));
            selQ.addJoin(new Join("NXDISKTOHOSTMAP", "NXDISKPROPS", new String[]{"DISK_ID"}, new String[]{"DISK_ID"}, Join.INNER_JOIN));

            Criteria selC = new Criteria(new Column("NXDISKTOHOSTMAP", "HOST_ID"), hostId, QueryConstants.EQUAL);
            selQ.setCriteria(selC);
            diskDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting Disk details for host id " + hostId, ex);
        }
        return diskDO;
    }

    /**
     * Gets the Cluster VG Props DO for corresponding Cluster Id
     * @param clusterId Cluster ID
     * @return Cluster VG Props DO
     */
    public DataObject getClusterVGPropsDO(long clusterId) {
        // Volume group props for a cluster without entity rows, unlike getVolGrpDetailsDO.
        DataObject vgDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVOLGROUPTOCLUSTERMAP"));
            selQ.addSelectColumn(new Column("NXVOLGROUPTOCLUSTERMAP", "*"));
            selQ.addSelectColumn(new Column("NXVOLGROUPPROPS", "*"));
            selQ.addJoin(new Join("NXVOLGROUPTOCLUSTERMAP", "NXVOLGROUPPROPS", new String[]{"VG_ID"}, new String[]{"VG_ID"}, Join.INNER_JOIN));

            Criteria selC = new Criteria(new Column("NXVOLGROUPTOCLUSTERMAP", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
            selQ.setCriteria(selC);
            vgDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting Disk details for cluster id " + clusterId, ex);
        }
        return vgDO;
    }

    /**
     * Gets the VM VDisk Props DO for corresponding VM Id
     * @param vmID VM Id
     * @return VM VDisk Props DO
     */
    public DataObject getVMVDiskPropsDO(long vmID) {
        // All vdisk rows whose VM_ID equals vmID; no join is needed because NXVDISKPROPS carries
        // the VM id itself.
        DataObject vDiskDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXVDISKPROPS"));
            selQ.addSelectColumn(new Column("NXVDISKPROPS", "*"));

            Criteria selC = new Criteria(new Column("NXVDISKPROPS", "VM_ID"), vmID, QueryConstants.EQUAL);
            selQ.setCriteria(selC);
            vDiskDO = DataAccess.get(selQ);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in getting vDisk details for vm id " + vmID, ex);
        }
        return vDiskDO;
    }

    /**
     * Gets the All VM's DO
     * @return All VM's DO
     */
    public DataObject getAllVMsListDO() {
        // Every NXENTITYPROPS row whose type is the VM constant, across all parents and clusters.
        DataObject allVMsDO = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("NXENTITYPROPS"));

            selQ.addSelectColumn(new Column("NXENTITYPROPS", "*"));
            Criteria selC = new Criteria(new Column("NXENTITYPROPS", "ENTITY_TYPE"), NutanixConstants.nutanix_VM, QueryConstants.EQUAL);

            selQ.setCriteria(selC);
            allVMsDO = DataAccess.get(selQ);
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception in getting All VMs List DO", e);
        }
        return allVMsDO;
    }

    /**
     * Gets the Entities Related to the Corresponding Cluster MO Name
     * @param moName Cluster MO Name
     * @return Entity Counts Map
     */
    public Map getEntitiesCountOfCluster(String moName) {
        // Counts the entities whose PARENT_ID equals the cluster id of the cluster MO named
        // moName, grouped by ENTITY_TYPE and leaving out the cluster type itself. Keys are entity
        // types and values are counts read as strings; for example, three host rows and twelve VM
        // rows give two entries with the values "3" and "12". An empty map means no match or a
        // caught failure.
        Map toRet = new HashMap();
        ResultSet rs = null;
        try{
            // moName is bound as a parameter, while the excluded type is concatenated from a
            // constant. Matching PARENT_ID against CLUSTER_ID counts the children whose parent id
            // is the cluster's own id.
            String query = "SELECT  ENTITY_TYPE,count(ENTITY_ID) from NXCLUSTERPROPS Join NXCLUSTERTOMOMAP on NXCLUSTERPROPS.CLUSTER_ID = NXCLUSTERTOMOMAP.Cluster_ID Join ManagedObject on NXCLUSTERTOMOMAP.MOID = ManagedObject.MOID Join NXENTITYPROPS on NXCLUSTERPROPS.CLUSTER_ID = NXENTITYPROPS.PARENT_ID where ManagedObject.NAME = ? and ENTITY_TYPE != '"+NutanixConstants.nutanix_CLUSTER+"' group by ENTITY_TYPE";

            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, moName);
            rs = ps.executeQuery();
            while(rs.next()){

                // Column 2 holds the count; reading it with getString keeps the map values as text
                // rather than numbers.
                toRet.put(rs.getString(1), rs.getString(2));
            }            
        }catch(NmsStorageException | UserTransactionException | SQLException ex){
            NutanixLogger.printErr(1, "Exception in getting getEntitiesCountOfCluster cluster MO "+ moName, ex);
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                NutanixLogger.printErr(1, "Exception while closing resultset in getEntitiesCountOfCluster of cluster moName " + moName, e);
            }
        }
        return toRet;
    }

    /**
     * Gets the Entities count for the corresponding Host MO Name
     * @param moName Host MO Name
     * @return Entity Counts Map
     */
    public Map getEntitiesCountOfHost(String moName) {
        // Counts the VMs and disks attached to a host, grouped by entity type. The host id is
        // found first through the uuid stored for moName in NutanixConstants.moNameVsUuid. When
        // that gives -1, the MO id from the device cache is used to read HOST_ID from
        // NXHOSTTOMOMAP instead.
        Map toRet = new HashMap();
        ResultSet rs = null;
        ResultSet rs1 = null;
        try {
            String uuid = NutanixConstants.moNameVsUuid.get(moName);
            long hostID = getIdAsLongFromUUID(uuid);
            // -1 is what getIdAsLongFromUUID returns when the uuid has no entity row or the lookup
            // fails.
            if (hostID == -1) {
                DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(moName);
                long moID = mo.getMoID();
                String hostQuery = "SELECT HOST_ID FROM NXHOSTTOMOMAP where MOID = ?";
                PreparedStatement ps1 = ConnectionPool.getInstance().getPreparedStatement(hostQuery);
                ps1.setLong(1, moID);
                rs1 = ps1.executeQuery();
                // If the MO has no host mapping, hostID stays -1 and the count query below runs
                // with -1.
                if (rs1.next()) {
                    hostID = rs1.getLong(1);
                }
            }
            // The UNION gathers VM ids from the VM-host map and disk ids from the disk-host map
            // for the same host, so both placeholders get hostID. Example: 4 VMs and 6 disks on a
            // host give two entries with the values "4" and "6".
            String query = "Select ENTITY_TYPE,Count(ENTITY_ID) from NXENTITYPROPS where ENTITY_ID IN (Select VM_ID from NXVMTOHOSTMAP Where HOST_ID = ? UNION Select DISK_ID from NXDISKTOHOSTMAP Where HOST_ID = ?) Group By ENTITY_TYPE";

            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setLong(1, hostID);
            ps.setLong(2, hostID);
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.put(rs.getString(1), rs.getString(2));
            }
        } catch (NmsStorageException | UserTransactionException | SQLException ex) {
            NutanixLogger.printErr(1, "Exception in getting getEntitiesCountOfCluster cluster MO " + moName, ex);
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                // rs1 is set only on the fallback path, hence its separate null check; both result
                // sets are closed in the same finally block.
                if(rs1!=null){
                    rs1.close();
                }
            } catch (Exception e) {
                NutanixLogger.printErr(1, "Exception while closing resultset in getEntitiesCountOfCluster of host moName " + moName, e);
            }
        }
        return toRet;
    }

    /**
     * Update the vendor of the MO in the topo as Nutanix
     * @param moName Mo Name
     */
    public void updateVendorAsNutanix(String moName) {
        try {
            // Looks up the id registered for the Nutanix vendor constant; when the package handler
            // returns null, the topology object is left unchanged.
            Long vendorID = DevicePackageHandler.getInstance().getVendorID(NutanixConstants.nutanix_VENDOR);
            if (vendorID != null) {
                TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                // The object is checked out, changed, written back with updateObject and then
                // passed to unlock; both topology update methods keep this order.
                OpManagerObject opmObj = (OpManagerObject) topoApi.checkOut(moName, 3);
                opmObj.setVendorID(vendorID);
                topoApi.updateObject(opmObj);
                topoApi.unlock(opmObj);
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in updating vendor as nutanix for "+moName, ex);
        }
    }

    /**
     * Update the virtual type of the MO in the topo
     * @param moName Mo Name
     * @param vType Virtual Type
     */
    public void updateVirtualType(String moName, String vType) {
        // Same checkOut, updateObject and unlock sequence as updateVendorAsNutanix, setting the
        // virtual type string instead; failures are only logged.
        try {
            TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerObject opmObj = (OpManagerObject) topoApi.checkOut(moName, 3);
            opmObj.setVirtualType(vType);
            topoApi.updateObject(opmObj);
            topoApi.unlock(opmObj);
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in updating virtual type for "+moName, ex);
        }
    }

    /**
     * Generate unique Parent ID from the highest entity id
     * @return
     */
    public Long generateUniqueParentID() {
        // Derives a new parent id as one more than the largest ENTITY_ID, so at that moment it
        // differs from every stored entity id. Example: a maximum of 41 gives 42. The result stays
        // -1 when no maximum can be read or the query fails.
        Long parentID = -1L;
        try {
            String query = "SELECT MAX(ENTITY_ID) AS \"MAX\" FROM NXENTITYPROPS";
            List resList = MODBUtil.getInstance().executeQueryAsPreparedStmt(NmsUtil.relapi.getPreparedStatement(query));
            if (resList.size() != 0) {
                HashMap resMap = (HashMap) resList.get(0);
                if (!resMap.isEmpty()) {
                    // The MAX alias makes "MAX" the map key; the cast expects the driver to return
                    // the maximum as a Long.
                    parentID = (Long) resMap.get("MAX") + 1;
                }
            }
        } catch (Exception e) {
            NutanixLogger.printErr(1, "Exception in generating parentID", e);
        }
        return parentID;
    }

    /**
     * Get host name for the VMs
     * @param nxVMId
     * @return
     */
    public String gethostNameForVM(Long nxVMId){
        // Joins ManagedObject through the host MO map to the VM-host map, so the MO name returned
        // is that of the host the VM is mapped to; running the query and binding nxVMId are left
        // to VirtualizationUtil.getMoNameForViQuery.
        String hostNameQuery = "select mo.NAME from ManagedObject mo inner join NXHOSTTOMOMAP nxHMO on mo.MOID=nxHMO.MOID inner join NXVMTOHOSTMAP nxVHMAP on nxHMO.HOST_ID=nxVHMAP.HOST_ID where nxVHMAP.VM_ID=?";
        return VirtualizationUtil.getMoNameForViQuery(hostNameQuery, nxVMId);
    }
    
     /**
      * Builds report rows for VMs that have an MO, a host and a TopoObject, optionally limited to
      * one customer site. Each row is a list of seven strings: display name, MO name, IP address,
      * power state label, vCPU count, memory and host name.
      */
     public List getAllVMList(Long customerSiteId)
    {
        List reptData = new ArrayList();
        String siteAppendClause = "";
        if(customerSiteId != null) {
            // The site clause is appended after whatever getQueryFilterIfBVUser returns for the
            // current user, and the site id is the only parameter bound.
            siteAppendClause = " WHERE ManagedObject.SITEID=?";
        }
        // Every join is inner, so a VM without a host mapping or without a TopoObject is not
        // reported.
        String vmQuery = "SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS, NXVMPROPS.POWERSTATE, NXVMPROPS.VCPUCOUNT, NXVMPROPS.MEMORYCAPACITY, NXHOSTPROPS.NAME as HOST_NAME FROM NXVMTOMOMAP JOIN NXVMPROPS ON NXVMTOMOMAP.VM_ID=NXVMPROPS.VM_ID JOIN NXVMTOHOSTMAP ON NXVMPROPS.VM_ID=NXVMTOHOSTMAP.VM_ID JOIN NXHOSTPROPS ON NXVMTOHOSTMAP.HOST_ID = NXHOSTPROPS.HOST_ID JOIN ManagedObject ON NXVMTOMOMAP.MOID=ManagedObject.MOID JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName()) + siteAppendClause;
        ResultSet rs = null;
        List vmData=new ArrayList();
        try
            {
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(vmQuery);
            if(customerSiteId != null) {
                ps.setLong(1, customerSiteId);
            }
            rs = ps.executeQuery();
            while(rs.next())
            {
                // A fresh list per row, so the rows added to reptData do not share state.
                vmData=new ArrayList();
                vmData.add(rs.getString("DISPLAYNAME"));
                 vmData.add( rs.getString("NAME"));
                vmData.add(rs.getString("IPADDRESS"));
                // Known power states become localized labels and any other value is shown as
                // stored; the comparison ignores case, so POWEREDON and poweredOn give the same
                // label.
                if( rs.getString("POWERSTATE").equalsIgnoreCase("poweredOff")){
                     vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredoff"));
                }
                else if( rs.getString("POWERSTATE").equalsIgnoreCase("poweredOn")){
                     vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredon"));
                }
                else if( rs.getString("POWERSTATE").equalsIgnoreCase("suspended")){
                     vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.suspended"));
                }
                else{
                    vmData.add(rs.getString("POWERSTATE"));
                }

                    long no_of_VCPU = rs.getLong("VCPUCOUNT");
                    vmData.add(Long.toString(no_of_VCPU));
                    // MEMORYCAPACITY is treated as megabytes and divided by 1024 with integer
                    // division. 8192 gives "8" and 1536 gives "1". Anything under 1024, such as
                    // 512, gives 0 and is shown as "512 [" plus the megabyte label plus "]"
                    // instead.
                    long mem_mb = Long.valueOf(rs.getLong("MEMORYCAPACITY"));
                    long mem_gb = mem_mb/1024;
                    if(mem_gb != 0){
                        vmData.add(Long.toString(mem_gb));
                    }
                    else{
                        vmData.add(Long.toString(mem_mb)+" ["+ NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte") +"]");
                    }
                    vmData.add(rs.getString("HOST_NAME"));
                    reptData.add(vmData);
            }
        }
        catch (final Exception e)
        {
            // A failure inside the loop ends it, and the rows already added are still returned.
            NutanixLogger.printErr(1, "API exception -> getAllVMList -> Problem in getting All Monitored VM Details ", e);
        }
        finally{
            if(rs != null){
                try {
                    rs.close();
                    rs=null;
                } catch (Exception se) {
                    NutanixLogger.printErr(1, "Exception while closing resultset in getAllVMList", se);
                }
            }
        }
        return reptData;
    }
     /**
      * Runs a query with no bound parameter; the empty string makes the overload below skip
      * setString.
      */
     public List executeQuery(String query){
      return executeQuery(query, "");
    }
    /**
     * Runs the query and returns one HashMap per result row, keyed by the column alias from
     * RelationalUtil.getAlias. PostgreSQL PGobject values are stored as their string form. A
     * non-empty input is bound as the first parameter, so the query then needs at least one
     * placeholder. Exceptions are printed and the rows collected so far are returned.
     */
    public List executeQuery(String query, String input){
      List resultList = new ArrayList();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
        stmt = NmsUtil.relapi.getPreparedStatement(query);
        // Null and empty input both skip binding.
        if(!"".equals(input) && input != null){
            stmt.setString(1,input);
        }
        rs = NmsUtil.relapi.executeQuery(stmt);

        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        while(rs.next())
        {
          String columnName = null;Object value = null;
          HashMap colVsVal = new HashMap();
          // JDBC columns are numbered from 1, hence the loop runs from 1 to columnCount inclusive.
          for(int i=1;i<=columnCount;i++){
            columnName = RelationalUtil.getAlias(metaData.getColumnName(i));
            if(rs.getObject(i) instanceof PGobject){
              value = rs.getObject(i).toString();
            }
            else{
              value = rs.getObject(i);
            }
            // A column whose value is null gets no key in the row map, so callers see a missing
            // key rather than a null value.
            if(value != null)
              colVsVal.put(columnName,value);
            }
          // A map is added for every row as long as the result has columns, even when all of that
          // row's values were null and the map is empty.
          if(columnCount > 0)
            resultList.add(colVsVal);
          }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      finally {
        // The result set and statement are closed here whether the query succeeded or failed.
        OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,stmt);
      }
      return resultList;
    }
    
    /**
     * Long-parameter form of the method above with the same row-map shape; a null input binds
     * nothing.
     */
    public List executeQuery(String query, Long input){
      List resultList = new ArrayList();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
        stmt = NmsUtil.relapi.getPreparedStatement(query);
        if(input != null){
            stmt.setLong(1,input);
        }
        rs = NmsUtil.relapi.executeQuery(stmt);

        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        while(rs.next())
        {
          String columnName = null;Object value = null;
          HashMap colVsVal = new HashMap();
          for(int i=1;i<=columnCount;i++){
            columnName = RelationalUtil.getAlias(metaData.getColumnName(i));
            if(rs.getObject(i) instanceof PGobject){
              value = rs.getObject(i).toString();
            }
            else{
              value = rs.getObject(i);
            }
            if(value != null)
              colVsVal.put(columnName,value);
            }
          if(columnCount > 0)
            resultList.add(colVsVal);
          }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      finally {
        OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,stmt);
      }
      return resultList;
    }
}
