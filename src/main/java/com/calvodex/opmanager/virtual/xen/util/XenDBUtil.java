package com.calvodex.opmanager.virtual.xen.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the Xen inventory. Every Xen entity (pool, host, virtual machine, storage repository,
 * network) has a XenEntityMOMap row: its ENTITY_ID, UUID, ENTITY_NAME, ENTITY_TYPE, the MOID of
 * the device that stands for it (below 1 when none) and MASTER_ID, the entity id of its pool
 * master. The entity's own properties are in XenServerProps (XENSERVER_ID), XenVMProps (VM_ID),
 * XenSRProps (SR_ID), XenNetworkProps (NETWORK_ID) and XenServerPools (POOL_ID), keyed by its
 * entity id.
 */
public class XenDBUtil {

    private static XenDBUtil xenDBUtil = null;

    /**
     * Synchronized so concurrent first calls share one instance; the instance holds no state.
     */
    public static synchronized XenDBUtil getInstance() {
        if (xenDBUtil == null) {
            xenDBUtil = new XenDBUtil();
        }
        return xenDBUtil;
    }

    /**
     * The device name of a Xen server by its DNS name; the DNS name itself when no device has it.
     */
    public static String getMONamefromDNS(String dnsName) {
        return VMDiscoveryStatus.getInstance().getParentMOName(dnsName);
    }

    // ---------------------------------------------------------------- query building

    /** A query of the entity table with the device (ManagedObject, TopoObject) of each entity. */
    private static SelectQuery entityQuery(String propsTable, String propsKey) {
        // With propsTable null only XenEntityMOMap is read. Otherwise the inner join keeps only
        // entities that have a row in propsTable, where propsKey is that table's column equal to
        // ENTITY_ID.
        SelectQuery sq;
        if (propsTable != null) {
            sq = new SelectQueryImpl(new Table(propsTable));
            sq.addSelectColumn(new Column(propsTable, "*"));
            sq.addSelectColumn(new Column("XenEntityMOMap", "*"));
            sq.addJoin(new Join(propsTable, "XenEntityMOMap", new String[]{propsKey}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        } else {
            sq = new SelectQueryImpl(new Table("XenEntityMOMap"));
            sq.addSelectColumn(new Column("XenEntityMOMap", "*"));
        }
        return sq;
    }

    /**
     * Joins from XenEntityMOMap, so call it after entityQuery. INNER_JOIN drops entities whose
     * MOID matches no ManagedObject; LEFT_JOIN keeps them without device columns. TopoObject is
     * always left-joined by NAME, so a missing TopoObject row never drops an entity.
     */
    private static void addDevice(SelectQuery sq, boolean withTopo, int joinType) {
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addJoin(new Join("XenEntityMOMap", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, joinType));
        if (withTopo) {
            sq.addSelectColumn(new Column("TopoObject", "*"));
            sq.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));
        }
    }

    /**
     * Either side may be null; both null gives null, which get treats as no filter.
     */
    private static Criteria and(Criteria first, Criteria second) {
        return first == null ? second : (second == null ? first : first.and(second));
    }

    /** The site of the request's customer on a central server; null when not filtered. */
    private static Criteria customerCriteria(HttpServletRequest request) {
        // Filters only on an MSP central server. A missing, blank or "-1" selCustomerID means all
        // customers, and a non-numeric one throws NumberFormatException from Long.valueOf.
        if (request == null || !NmsUtil.isMSPCentral) {
            return null;
        }
        String customerID = request.getParameter("selCustomerID");
        if (customerID == null || customerID.trim().isEmpty() || "-1".equals(customerID.trim())) {
            return null;
        }
        // Filters on ManagedObject, so only pass it to queries that join ManagedObject. On a left
        // join it also drops entities without a device.
        return new Criteria(new Column("ManagedObject", "SITEID"), Long.valueOf(customerID.trim()), QueryConstants.EQUAL);
    }

    /**
     * A null criteria reads every row of the query.
     */
    private static DataObject get(SelectQuery sq, Criteria criteria) throws Exception {
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        return DataAccess.get(sq);
    }

    private static Criteria typeIs(String entityType) {
        return new Criteria(new Column("XenEntityMOMap", "ENTITY_TYPE"), entityType, QueryConstants.EQUAL);
    }

    // ---------------------------------------------------------------- servers

    public DataObject getXenServerEntityDO(String uuid) throws Exception {
        // No device is joined, so only the entity and XenServerProps rows come back.
        SelectQuery sq = entityQuery("XenServerProps", "XENSERVER_ID");
        return get(sq, new Criteria(new Column("XenEntityMOMap", "UUID"), uuid, QueryConstants.EQUAL));
    }

    public DataObject getXenServerListDO() throws Exception {
        return getXenServerListDO(null);
    }

    /** Every Xen host with its device, if any. */
    public DataObject getXenServerListDO(HttpServletRequest request) throws Exception {
        SelectQuery sq = entityQuery("XenServerProps", "XENSERVER_ID");
        addDevice(sq, true, Join.LEFT_JOIN);
        return get(sq, customerCriteria(request));
    }

    /** The Xen host that the named device stands for. */
    public DataObject getXenServerDetailsDO(String moName) throws Exception {
        SelectQuery sq = entityQuery("XenServerProps", "XENSERVER_ID");
        // Inner join, so the result is empty when moName is not the device of a Xen host.
        addDevice(sq, false, Join.INNER_JOIN);
        return get(sq, new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL));
    }

    /** The pool master with this entity id, with its device. */
    public DataObject getXenMasterServersDO(Long masterID) throws Exception {
        SelectQuery sq = entityQuery("XenServerProps", "XENSERVER_ID");
        addDevice(sq, false, Join.LEFT_JOIN);
        return get(sq, new Criteria(new Column("XenEntityMOMap", "ENTITY_ID"), masterID, QueryConstants.EQUAL));
    }

    /** The entity row of the pool master with this entity id. */
    public DataObject getMasterByID(Long masterID) throws Exception {
        // No type check, so any entity with this id is returned.
        return get(entityQuery(null, null), new Criteria(new Column("XenEntityMOMap", "ENTITY_ID"), masterID, QueryConstants.EQUAL));
    }

    /** The hosts of the pool whose master has this entity id. */
    public DataObject getXenPoolhostDO(Long masterID) throws Exception {
        SelectQuery sq = entityQuery("XenServerProps", "XENSERVER_ID");
        addDevice(sq, true, Join.LEFT_JOIN);
        return get(sq, new Criteria(new Column("XenEntityMOMap", "MASTER_ID"), masterID, QueryConstants.EQUAL));
    }

    /**
     * Pool master device name to its DNS name, for every master that a device stands for.
     */
    public Map<String, String> getXenMasterServerMONamesInfo() throws Exception {
        Map<String, String> masters = new HashMap<String, String>();
        SelectQuery sq = entityQuery("XenServerProps", "XENSERVER_ID");
        addDevice(sq, false, Join.INNER_JOIN);
        // Node is left-joined, so a master without a Node row still appears. Its DNS name then
        // falls back to the device name, e.g. device "xen01" with no DNSNAME maps "xen01" to
        // "xen01".
        sq.addSelectColumn(new Column("Node", "*"));
        sq.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));
        DataObject dObj = get(sq, new Criteria(new Column("XenServerProps", "IS_MASTER"), Boolean.TRUE, QueryConstants.EQUAL));
        Iterator<Row> itr = dObj.getRows("ManagedObject");
        while (itr.hasNext()) {
            Row moRow = itr.next();
            Row nodeRow = dObj.getRow("Node", moRow);
            String name = (String) moRow.get("NAME");
            masters.put(name, nodeRow != null && nodeRow.get("DNSNAME") != null ? (String) nodeRow.get("DNSNAME") : name);
        }
        return masters;
    }

    /** True when the named device stands for a pool master. */
    public boolean isParent(String moName) {
        // An error and an unknown name both give false, so callers cannot tell them apart.
        try {
            DataObject dObj = getXenServerDetailsDO(moName);
            Row row = dObj.getRow("XenServerProps");
            // A null IS_MASTER counts as not a master.
            return row != null && Boolean.TRUE.equals(row.get("IS_MASTER"));
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while checking whether " + moName + " is a Xen pool master", ex);
            return false;
        }
    }

    // ---------------------------------------------------------------- virtual machines

    private static SelectQuery vmQuery() {
        // The host map is left-joined, so a virtual machine with no host mapping is still listed.
        SelectQuery sq = entityQuery("XenVMProps", "VM_ID");
        addDevice(sq, true, Join.LEFT_JOIN);
        sq.addSelectColumn(new Column("XenVMToHostMap", "*"));
        sq.addJoin(new Join("XenVMProps", "XenVMToHostMap", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
        return sq;
    }

    public DataObject getXenVMListDO(HttpServletRequest request) throws Exception {
        return get(vmQuery(), customerCriteria(request));
    }

    /** The virtual machine that the named device stands for. */
    public DataObject getXenVMDetailsDO(String moName) throws Exception {
        return get(vmQuery(), new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL));
    }

    /** The virtual machines running on the host with this entity id. */
    public DataObject getXenServerVMDO(Long serverID) throws Exception {
        // The criterion is on the left-joined map, so only virtual machines mapped to this host
        // are returned.
        return get(vmQuery(), new Criteria(new Column("XenVMToHostMap", "XENSERVER_ID"), serverID, QueryConstants.EQUAL));
    }

    /** The virtual machines of the pool whose master has this entity id. */
    public DataObject getXenPoolVMDO(Long masterID) throws Exception {
        return get(vmQuery(), new Criteria(new Column("XenEntityMOMap", "MASTER_ID"), masterID, QueryConstants.EQUAL));
    }

    /** The entity (any type) with this id, with its device and, for a virtual machine, its props. */
    public DataObject getXenVMEntityDO(Long entityId) throws Exception {
        SelectQuery sq = entityQuery(null, null);
        addDevice(sq, false, Join.LEFT_JOIN);
        sq.addSelectColumn(new Column("XenVMProps", "*"));
        // Joined on ENTITY_ID equal to VM_ID by a left join, so an entity that is not a virtual
        // machine comes back without a XenVMProps row.
        sq.addJoin(new Join("XenEntityMOMap", "XenVMProps", new String[]{"ENTITY_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
        return get(sq, new Criteria(new Column("XenEntityMOMap", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
    }

    /** The entity row of the host that runs the virtual machine with this entity id. */
    public DataObject getXenVMMappedHostDO(Long vmEntityId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("XenVMToHostMap"));
        sq.addSelectColumn(new Column("XenVMToHostMap", "*"));
        sq.addSelectColumn(new Column("XenEntityMOMap", "*"));
        sq.addJoin(new Join("XenVMToHostMap", "XenEntityMOMap", new String[]{"XENSERVER_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        // XenEntityMOMap here is the host's row, so the device joined is the host's.
        addDevice(sq, false, Join.LEFT_JOIN);
        return get(sq, new Criteria(new Column("XenVMToHostMap", "VM_ID"), vmEntityId, QueryConstants.EQUAL));
    }

    public DataObject getVIFListForVMDO(Long vmID) throws Exception {
        return DataAccess.get("XenVMVIFProps", new Criteria(new Column("XenVMVIFProps", "VM_ID"), vmID, QueryConstants.EQUAL));
    }

    /** The virtual disks that the virtual machine with this entity id uses. */
    public DataObject getVDiskListForVMDO(Long vmID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("XenSRVDIProps"));
        sq.addSelectColumn(new Column("XenSRVDIProps", "*"));
        sq.addSelectColumn(new Column("XenVMVDIMap", "*"));
        // Disks are matched by UUID to VDI_UUID, not by entity id.
        sq.addJoin(new Join("XenSRVDIProps", "XenVMVDIMap", new String[]{"UUID"}, new String[]{"VDI_UUID"}, Join.INNER_JOIN));
        return get(sq, new Criteria(new Column("XenVMVDIMap", "VM_ID"), vmID, QueryConstants.EQUAL));
    }

    // ---------------------------------------------------------------- storage, networks, pools

    private static SelectQuery srQuery() {
        return entityQuery("XenSRProps", "SR_ID");
    }

    public DataObject getXenSRListDO() throws Exception {
        return get(srQuery(), null);
    }

    /** The storage repositories attached to the host with this entity id. */
    public DataObject getSRListForServerDO(Long serverID) throws Exception {
        SelectQuery sq = srQuery();
        sq.addSelectColumn(new Column("XenServerToSRMap", "*"));
        sq.addJoin(new Join("XenSRProps", "XenServerToSRMap", new String[]{"SR_ID"}, new String[]{"SR_ID"}, Join.INNER_JOIN));
        return get(sq, new Criteria(new Column("XenServerToSRMap", "XENSERVER_ID"), serverID, QueryConstants.EQUAL));
    }

    /** The entity rows of the storage repositories attached to the host with this entity id. */
    public DataObject getXenServerSRDO(Long serverID) throws Exception {
        // Returns the same rows as getSRListForServerDO, including the props and map rows.
        return getSRListForServerDO(serverID);
    }

    /** The storage repositories of the pool whose master has this entity id. */
    public DataObject getSRListForPoolDO(Long masterID) throws Exception {
        return get(srQuery(), new Criteria(new Column("XenEntityMOMap", "MASTER_ID"), masterID, QueryConstants.EQUAL));
    }

    public DataObject getPIFListForServerDO(Long serverID) throws Exception {
        return DataAccess.get("XenServerPIFProps", new Criteria(new Column("XenServerPIFProps", "XENSERVER_ID"), serverID, QueryConstants.EQUAL));
    }

    /** The entity rows of every pool. */
    public DataObject getPoolNamesDO() throws Exception {
        return get(entityQuery(null, null), typeIs("Pool"));
    }

    /** The pool entity of the master with this entity id. */
    public DataObject getXenMasterPoolDO(Long masterID) throws Exception {
        return get(entityQuery(null, null), and(typeIs("Pool"), new Criteria(new Column("XenEntityMOMap", "MASTER_ID"), masterID, QueryConstants.EQUAL)));
    }

    /** The pool with this entity id and its XenServerPools row. */
    public DataObject getXenPoolSummary(Long poolId) throws Exception {
        SelectQuery sq = entityQuery("XenServerPools", "POOL_ID");
        return get(sq, new Criteria(new Column("XenServerPools", "POOL_ID"), poolId, QueryConstants.EQUAL));
    }

    // ---------------------------------------------------------------- entities and devices

    /** The entity that the named device stands for. */
    public DataObject getXenMOEntityDO(String moName) throws Exception {
        SelectQuery sq = entityQuery(null, null);
        addDevice(sq, false, Join.INNER_JOIN);
        return get(sq, new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL));
    }

    /** The entity with this id and its device. */
    public DataObject getXenMOEntityDO(Long entityId) throws Exception {
        SelectQuery sq = entityQuery(null, null);
        // Inner join, so the result is empty when the entity has no device.
        addDevice(sq, false, Join.INNER_JOIN);
        return get(sq, new Criteria(new Column("XenEntityMOMap", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
    }

    /** Every entity that a device stands for, with its device. */
    public DataObject getXenMOEntitiesDO(HttpServletRequest request) throws Exception {
        SelectQuery sq = entityQuery(null, null);
        addDevice(sq, false, Join.INNER_JOIN);
        return get(sq, customerCriteria(request));
    }

    /**
     * The entity's name ("EntityName") and the MOID of its pool master's device ("MasterMOID");
     * empty when the entity is not known.
     */
    public Map<String, String> getEntityMasterMOID(Long entityId) throws Exception {
        Map<String, String> details = new HashMap<String, String>();
        DataObject entDO = DataAccess.get("XenEntityMOMap", new Criteria(new Column("XenEntityMOMap", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
        // An unknown id gives an empty map. An entity with no MASTER_ID gives only EntityName.
        if (entDO.isEmpty()) {
            return details;
        }
        Row entRow = entDO.getFirstRow("XenEntityMOMap");
        details.put("EntityName", (String) entRow.get("ENTITY_NAME"));
        Object masterId = entRow.get("MASTER_ID");
        if (masterId != null) {
            // Assumes MASTER_ID is stored as a Long; another type throws ClassCastException.
            DataObject masterDO = getMasterByID((Long) masterId);
            Row masterRow = masterDO.getRow("XenEntityMOMap");
            // Only a null MOID is left out. A master whose MOID is below 1 still gives that value,
            // e.g. "-6".
            if (masterRow != null && masterRow.get("MOID") != null) {
                details.put("MasterMOID", String.valueOf(masterRow.get("MOID")));
            }
        }
        return details;
    }

    /**
     * Records the device that stands for the entity; a value below 1 records that there is none
     * (-6: the device was taken away from the entity).
     */
    public void updateEntityMoid(Long entityId, Long moid) throws Exception {
        PreparedStatement ps = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement("UPDATE XenEntityMOMap SET MOID = ? WHERE ENTITY_ID = ?");
            // Both ids are unboxed, so a null moid or entityId throws NullPointerException before
            // anything is written. An unknown entityId updates no row and raises no error.
            ps.setLong(1, moid);
            ps.setLong(2, entityId);
            ps.executeUpdate();
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /** An empty data object for writing Xen rows. */
    DataObject newDataObject() {
        return new WritableDataObject();
    }
}
