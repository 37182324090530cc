/*
 * Builds DataAccess select queries over the VMware inventory tables, plus a few raw SQL counts,
 * and returns DataObjects, maps, lists or numbers. Most readers compose the small helpers: query
 * names the tables whose columns are selected, join links them, eq and in build criteria, and get
 * applies an optional criteria and runs the query. entities, entitiesWithvCenter and vCenters are
 * the shapes reused most. Raw SQL goes through NmsUtil.relapi and closes its result set and
 * statement in finally. Writes use UpdateQueryImpl or DataAccess add and delete, and
 * populatechildCredentialsCache refreshes the shared map in VMwareConstants.
 */
package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads and updates of the VMware inventory tables. Every VMware entity has a row in
 * VwENTITYMOMAPPING (ENTITY_ID, ENTITY_TYPE, ENTITY_NAME, ENTITY_REFID, MOID, VCENTER_ID); its
 * properties are in the table of its type, keyed by the same id (VwVMProps.VM_ID,
 * VwHOSTPROPS.VHOST_ID, VwDATASTOREPROPS.VDATASTORE_ID, ...). A monitored entity's MOID is its
 * managed object's; an entity that is not monitored has MOID -5. VwVCENTERPROPS holds a vCenter
 * (or a directly monitored ESX server) by VCENTER_ID, with the MOID of its managed object.
 * Events: VwEventTemplate (EVENT_ID, EVENT_NAME, SEVERITY) and the per vCenter VwEventMapping
 * (VCENTER_ID, EVENT_ID, SEVERITY).
 */
public class VMwareDBUtil {

    /**
     * Created when the class loads, so getInstance needs no locking; getUfId also reaches the
     * non-static methods through it.
     */
    private static final VMwareDBUtil INSTANCE = new VMwareDBUtil();

    /**
     * Table names shared by the query helpers below. They are package-private, so the rest of this
     * package can use them as well.
     */
    static final String E = "VwENTITYMOMAPPING";
    static final String MO = "ManagedObject";
    static final String VC = "VwVCENTERPROPS";
    static final String VM = "VwVMProps";
    static final String HOST = "VwHOSTPROPS";
    static final String DS = "VwDATASTOREPROPS";
    static final String CHILD_CREDS = "VwvCenterChildCredentials";

    /** MOID of an entity that is not monitored. */
    static final long NOT_MONITORED = -5L;

    /**
     * Returns the one eager instance. The class has no fields that change, so sharing it across
     * threads adds no state.
     */
    public static VMwareDBUtil getInstance() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------ query helpers

    private static SelectQuery query(String base, String... tables) {
        // Selects all columns of the base table and of each extra table. The caller must add the
        // joins that link each extra table; the DataObject returned by get then holds rows of
        // every listed table, related through those joins.
        SelectQuery sq = new SelectQueryImpl(new Table(base));
        sq.addSelectColumn(new Column(base, "*"));
        for (String t : tables) {
            sq.addSelectColumn(new Column(t, "*"));
        }
        return sq;
    }

    /**
     * Joins on one column pair; type is Join.INNER_JOIN or Join.LEFT_JOIN as passed.
     */
    private static void join(SelectQuery sq, String base, String ref, String baseCol, String refCol, int type) {
        sq.addJoin(new Join(base, ref, new String[] {baseCol}, new String[] {refCol}, type));
    }

    /**
     * The value is passed as given, so a Long or a long (boxed) works the same.
     */
    private static Criteria eq(String table, String col, Object value) {
        return new Criteria(new Column(table, col), value, QueryConstants.EQUAL);
    }

    /**
     * values is the array of allowed values for the column, typically from List.toArray.
     */
    private static Criteria in(String table, String col, Object[] values) {
        return new Criteria(new Column(table, col), values, QueryConstants.IN);
    }

    /**
     * A null criteria leaves the query unfiltered, so a caller passing null reads every row of the
     * join.
     */
    private static DataObject get(SelectQuery sq, Criteria crit) throws DataAccessException {
        if (crit != null) {
            sq.setCriteria(crit);
        }
        return DataAccess.get(sq);
    }

    /** The entity rows joined with their properties table and, when monitored, their managed object. */
    private static DataObject entities(String propsTable, String pkCol, Criteria crit) throws DataAccessException {
        // The properties table is inner joined, so only entities of that type come back. The
        // managed object is left joined, so an entity is kept even when no ManagedObject row
        // matches its MOID.
        SelectQuery sq = query(E, propsTable, MO);
        join(sq, E, propsTable, "ENTITY_ID", pkCol, Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        return get(sq, crit);
    }

    /** The entity rows with their managed object and their vCenter's properties. */
    private static DataObject entitiesWithvCenter(Criteria crit) throws DataAccessException {
        // Both joins are left joins, so only the criteria decides which entity rows come back. The
        // VC row is the entity's vCenter, and its MOID is the vCenter's managed object, not the
        // entity's.
        SelectQuery sq = query(E, MO, VC);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        join(sq, E, VC, "VCENTER_ID", "VCENTER_ID", Join.LEFT_JOIN);
        return get(sq, crit);
    }

    /** The vCenter rows with their managed object. */
    private static DataObject vCenters(Criteria crit) throws DataAccessException {
        // Left join, so a vCenter row is kept even without a matching managed object.
        SelectQuery sq = query(VC, MO);
        join(sq, VC, MO, "MOID", "MOID", Join.LEFT_JOIN);
        return get(sq, crit);
    }

    /**
     * Values bind in order to the ? placeholders, 1-based for JDBC. The first column of the first
     * row is returned, or 0 when there is no row; a failure is logged and also returns 0.
     */
    private static int count(String sql, Object... values) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(sql);
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: count failed :: " + sql, ex);
            return 0;
        } finally {
            close(rs, ps);
        }
    }

    /**
     * Each close has its own try, so a failing result set close still lets the statement close;
     * errors are dropped because the result has already been read.
     */
    private static void close(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception ex) {
            // nothing to do
        }
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (Exception ex) {
            // nothing to do
        }
    }

    /** The vCenter named by the request's "vCenterName", or null for all. */
    private static Criteria vCenterOfRequest(String table, HttpServletRequest request) {
        // Example: vCenterName=vc1 with id 7 filters on VCENTER_ID 7. An unknown name filters on
        // -1, giving the rows of that id instead of all rows. A missing or empty parameter, or a
        // null request, gives null, which get treats as no filter.
        String vcName = request != null ? request.getParameter("vCenterName") : null;
        if (vcName == null || vcName.isEmpty()) {
            return null;
        }
        Long vcId = VMwareUtil.getvCenterId(vcName);
        return vcId == null ? eq(table, "VCENTER_ID", -1L) : eq(table, "VCENTER_ID", vcId);
    }

    /**
     * Combines two optional criteria with AND, a null side dropping out; both null gives null.
     */
    private static Criteria and(Criteria a, Criteria b) {
        return a == null ? b : (b == null ? a : a.and(b));
    }

    // ------------------------------------------------------------------ vCenters

    /** The vCenter whose managed object has that id, with its Node row. */
    public DataObject getVCenterIDDO(Long moId) throws DataAccessException {
        // The inner join to ManagedObject drops vCenter rows whose managed object is gone. Node is
        // left joined, so a vCenter without a Node row still returns.
        SelectQuery sq = query(VC, MO, "Node");
        join(sq, VC, MO, "MOID", "MOID", Join.INNER_JOIN);
        join(sq, MO, "Node", "NAME", "NAME", Join.LEFT_JOIN);
        return get(sq, eq(VC, "MOID", moId));
    }

    /** The vCenter whose managed object has that name, with its Node row. */
    public DataObject getVCenterIDDO(String moName) throws DataAccessException {
        // Same shape as the overload by id, but filtered on ManagedObject.NAME, so a device name
        // leads to its VCENTER_ID and Node row.
        SelectQuery sq = query(VC, MO, "Node");
        join(sq, VC, MO, "MOID", "MOID", Join.INNER_JOIN);
        join(sq, MO, "Node", "NAME", "NAME", Join.LEFT_JOIN);
        return get(sq, eq(MO, "NAME", moName));
    }

    /**
     * Returns exactly what getVCenterIDDO(moName) returns.
     */
    public DataObject getVCenterReqPropsDO(String moName) throws DataAccessException {
        return getVCenterIDDO(moName);
    }

    /** The vCenter row of the server whose managed object has that id. */
    public DataObject getVCenterPropsDO(Long serverMoid) throws DataAccessException {
        // Filtered on VwVCENTERPROPS.MOID; the managed object row is optional through the left
        // join.
        return vCenters(eq(VC, "MOID", serverMoid));
    }

    /**
     * The criteria on ManagedObject.NAME drops vCenters without a managed object, even though
     * vCenters left joins it.
     */
    public DataObject getVCenterPropsDO(String moName) throws DataAccessException {
        return vCenters(eq(MO, "NAME", moName));
    }

    /** The vCenter of that id with its managed object. */
    public DataObject getVCenterMOPropsDO(Long vCenterId) throws DataAccessException {
        // Filtered on VCENTER_ID, the key the entity tables point to, not on the managed object
        // id.
        return vCenters(eq(VC, "VCENTER_ID", vCenterId));
    }

    /**
     * Only boxes the id and delegates.
     */
    public DataObject getVCenterMOPropsDO(long vCenterId) throws DataAccessException {
        return getVCenterMOPropsDO(Long.valueOf(vCenterId));
    }

    /** The vCenter whose managed object has that id. */
    public DataObject getVCenterMappedEntityOpmDO(long moId) throws DataAccessException {
        // This long overload returns the vCenter whose managed object has the id. The Long
        // overload below returns an entity row with its vCenter instead, and the compiler picks
        // between them by the argument's static type.
        return vCenters(eq(VC, "MOID", moId));
    }

    /** The entity whose managed object has that id, with its vCenter. */
    public DataObject getVCenterMappedEntityOpmDO(Long moId) throws DataAccessException {
        // Entity rows whose own MOID matches, with the MO row and the VC row of their vCenter when
        // present.
        return entitiesWithvCenter(eq(E, "MOID", moId));
    }

    /** The vCenter of that managed object id, with the managed object. */
    public DataObject getEntityMOvCenterDO(Long moId) throws DataAccessException {
        // Same query as getVCenterPropsDO(Long).
        return vCenters(eq(VC, "MOID", moId));
    }

    /**
     * Every vCenter, including ones with no managed object row, since vCenters uses a left join.
     */
    public DataObject getVCenterListDO() throws DataAccessException {
        return vCenters(null);
    }

    /** The vCenters with their managed and topology objects. */
    public DataObject getVCenterListDO(HttpServletRequest request) throws DataAccessException {
        // The managed object join is inner and TopoObject is left joined, so vCenters without a
        // topology row are still listed. The request may narrow the list to one vCenter.
        SelectQuery sq = query(VC, MO, "TopoObject");
        join(sq, VC, MO, "MOID", "MOID", Join.INNER_JOIN);
        join(sq, MO, "TopoObject", "NAME", "NAME", Join.LEFT_JOIN);
        return get(sq, vCenterOfRequest(VC, request));
    }

    /**
     * Unlike getVCenterListDO(null), the inner join drops vCenters whose managed object is gone,
     * and no TopoObject rows are read.
     */
    public DataObject getAllvCenterEntitiesDO(HttpServletRequest request) throws DataAccessException {
        SelectQuery sq = query(VC, MO);
        join(sq, VC, MO, "MOID", "MOID", Join.INNER_JOIN);
        return get(sq, vCenterOfRequest(VC, request));
    }

    /** The vCenters whose managed object exists and is managed. */
    public DataObject getAllMonitoredVCentersProps() throws DataAccessException {
        // MANAGED is compared with Boolean.TRUE. vCenters with MANAGED false, or whose managed
        // object row is gone, are left out.
        SelectQuery sq = query(VC, MO);
        join(sq, VC, MO, "MOID", "MOID", Join.INNER_JOIN);
        return get(sq, eq(MO, "MANAGED", Boolean.TRUE));
    }

    /** Managed object id to name of every vCenter. */
    public Map<Long, String> getVCenterMONamesInfo() throws DataAccessException {
        // null skips the request filter, so every vCenter with a managed object is read. Keys are
        // the managed object ids, not VCENTER_ID.
        Map<Long, String> info = new HashMap<Long, String>();
        DataObject dObj = getAllvCenterEntitiesDO(null);
        Iterator<Row> it = dObj.getRows(MO);
        while (it.hasNext()) {
            Row r = it.next();
            info.put((Long) r.get("MOID"), (String) r.get("NAME"));
        }
        return info;
    }

    /** The DNS name of the vCenter's managed object, or null. */
    public String getServerDNSName(String vCenterMO) {
        try {
            // Reads only the Node table by NAME; getRow yields the first row, or null when nothing
            // matched.
            DataObject dObj = DataAccess.get("Node", eq("Node", "NAME", vCenterMO));
            Row r = dObj.getRow("Node");
            return r != null ? (String) r.get("DNSNAME") : null;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: DNS name of " + vCenterMO, ex);
            return null;
        }
    }

    /** The managed object named, or addressed, by the DNS name; the name itself when none. */
    public String getMONamefromDNS(String dnsName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The same value binds all three placeholders, so a DNS name, an IP address or an
            // exact managed object name all match. The inner join to Node admits only managed
            // objects with a Node row. Example: an IP held in TopoObject.IPADDRESS returns its
            // managed object name; no match, or a failure, returns the input unchanged.
            ps = NmsUtil.relapi.getPreparedStatement("SELECT ManagedObject.NAME FROM ManagedObject INNER JOIN Node ON Node.NAME=ManagedObject.NAME LEFT JOIN TopoObject ON TopoObject.NAME=ManagedObject.NAME WHERE Node.DNSNAME=? OR TopoObject.IPADDRESS=? OR ManagedObject.NAME=?");
            ps.setString(1, dnsName);
            ps.setString(2, dnsName);
            ps.setString(3, dnsName);
            rs = NmsUtil.relapi.executeQuery(ps);
            return rs.next() ? rs.getString(1) : dnsName;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: managed object of " + dnsName, ex);
            return dnsName;
        } finally {
            close(rs, ps);
        }
    }

    // ------------------------------------------------------------------ entities by vCenter

    public DataObject getVCenterVMPropsDO(Long vCenterId) throws DataAccessException {
        // Filters on the entity's VCENTER_ID. Each typed getter in this section pairs its
        // properties table with the key column that equals ENTITY_ID.
        return entities(VM, "VM_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    /**
     * The long overloads in this section only box the id and delegate to the Long ones.
     */
    public DataObject getVCenterVMPropsDO(long vCenterId) throws DataAccessException {
        return getVCenterVMPropsDO(Long.valueOf(vCenterId));
    }

    public DataObject getVCenterHostPropsDO(Long vCenterId) throws DataAccessException {
        return entities(HOST, "VHOST_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    public DataObject getVCenterHostPropsDO(long vCenterId) throws DataAccessException {
        return getVCenterHostPropsDO(Long.valueOf(vCenterId));
    }

    public DataObject getVCenterDatastorePropsDO(Long vCenterId) throws DataAccessException {
        return entities(DS, "VDATASTORE_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    public DataObject getVCenterDatastorePropsDO(long vCenterId) throws DataAccessException {
        return getVCenterDatastorePropsDO(Long.valueOf(vCenterId));
    }

    public DataObject getVCenterDatacenterPropsDO(Long vCenterId) throws DataAccessException {
        return entities("VwDATACENTERPROPS", "DATACENTER_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    public DataObject getVCenterFolderPropsDO(Long vCenterId) throws DataAccessException {
        return entities("VwFOLDERPROPS", "FOLDER_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    public DataObject getVCenterClusterPropsDO(Long vCenterId) throws DataAccessException {
        return entities("VwCLUSTERPROPS", "CLUSTER_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    public DataObject getVCenterPoolPropsDO(Long vCenterId) throws DataAccessException {
        return entities("VwRESOURCEPOOLPROPS", "POOL_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    public DataObject getVCenterVAppPropsDO(Long vCenterId) throws DataAccessException {
        return entities("VwVirtualAppProps", "VAPP_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    public DataObject getVCenterNetworkPropsDO(Long vCenterId) throws DataAccessException {
        return entities("VwNETWORKPROPS", "NETWORK_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    public DataObject getVCenterDVSwitchPropsDO(Long vCenterId) throws DataAccessException {
        return entities("VwDVSWITCHPROPS", "DVSWITCH_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    public DataObject getVCenterDVPortGroupPropsDO(Long vCenterId) throws DataAccessException {
        return entities("VwDVPORTGROUPPROPS", "DVPORTGROUP_ID", eq(E, "VCENTER_ID", vCenterId));
    }

    /** The entities of the vCenter of the given types, with their managed objects. */
    public DataObject getvCenterMappedEntities(Long vCenterId, List<String> entityTypes) throws DataAccessException {
        // entityTypes goes through toArray, so a null list throws NullPointerException. The left
        // join keeps entities without a managed object.
        SelectQuery sq = query(E, MO);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        return get(sq, eq(E, "VCENTER_ID", vCenterId).and(in(E, "ENTITY_TYPE", entityTypes.toArray())));
    }

    /** As getvCenterMappedEntities, with the managed objects' node and topology rows. */
    public DataObject getvCenterMappedEntitiesMODetail(Long vCenterId, ArrayList<String> entityTypes) throws DataAccessException {
        // Unlike getvCenterMappedEntities, the managed object join is inner, so only entities with
        // a managed object come back, each with optional Node and TopoObject rows.
        SelectQuery sq = query(E, MO, "Node", "TopoObject");
        join(sq, E, MO, "MOID", "MOID", Join.INNER_JOIN);
        join(sq, MO, "Node", "NAME", "NAME", Join.LEFT_JOIN);
        join(sq, MO, "TopoObject", "NAME", "NAME", Join.LEFT_JOIN);
        return get(sq, eq(E, "VCENTER_ID", vCenterId).and(in(E, "ENTITY_TYPE", entityTypes.toArray())));
    }

    /** The parent of every entity of the vCenter. */
    public DataObject getEntityVsParentDO(Long vCenterId) throws DataAccessException {
        // VwENTITYPARENTMAPPING is the base table, filtered through the joined entity row's
        // VCENTER_ID, so the result has one row per mapped child of the vCenter.
        SelectQuery sq = query("VwENTITYPARENTMAPPING", E);
        join(sq, "VwENTITYPARENTMAPPING", E, "ENTITY_ID", "ENTITY_ID", Join.INNER_JOIN);
        return get(sq, eq(E, "VCENTER_ID", vCenterId));
    }

    /** The entities of the vCenter whose UUID or instance UUID is given. */
    public DataObject getEntityIdsDOForUUIDs(List uuids, List instanceUuids, Long vCenterId) throws DataAccessException {
        // Only VMs are searched, since VwVMProps is inner joined.
        SelectQuery sq = query(E, VM);
        join(sq, E, VM, "ENTITY_ID", "VM_ID", Join.INNER_JOIN);
        Criteria byUuid = null;
        if (uuids != null && !uuids.isEmpty()) {
            byUuid = in(VM, "UUID", uuids.toArray());
        }
        if (instanceUuids != null && !instanceUuids.isEmpty()) {
            Criteria byInst = in(VM, "INSTANCE_UUID", instanceUuids.toArray());
            byUuid = byUuid == null ? byInst : byUuid.or(byInst);
        }
        // With both lists null or empty, no query runs and an empty WritableDataObject returns.
        // Otherwise a VM matches when its UUID or its INSTANCE_UUID is in the given lists, always
        // within that vCenter.
        if (byUuid == null) {
            return new WritableDataObject();
        }
        return get(sq, eq(E, "VCENTER_ID", vCenterId).and(byUuid));
    }

    /** Managed object name to entity reference of the vCenter's monitored entities with those references. */
    public Map<String, String> getmoNameVsRefid(List<String> refIds, Long vCenterId) throws DataAccessException {
        // A null or empty refIds returns an empty map without a query.
        Map<String, String> moNameVsRefid = new HashMap<String, String>();
        if (refIds == null || refIds.isEmpty()) {
            return moNameVsRefid;
        }
        SelectQuery sq = query(E, MO);
        // The inner join keeps only entities whose MOID matches a managed object.
        join(sq, E, MO, "MOID", "MOID", Join.INNER_JOIN);
        DataObject dObj = get(sq, eq(E, "VCENTER_ID", vCenterId).and(in(E, "ENTITY_REFID", refIds.toArray())));
        Iterator<Row> it = dObj.getRows(E);
        while (it.hasNext()) {
            Row e = it.next();
            // getRow with the entity row follows the join to that entity's MO row.
            Row mo = dObj.getRow(MO, e);
            if (mo != null) {
                moNameVsRefid.put((String) mo.get("NAME"), (String) e.get("ENTITY_REFID"));
            }
        }
        return moNameVsRefid;
    }

    // ------------------------------------------------------------------ single entities

    public static DataObject getEntityDetailsMODO(Long moId) throws DataAccessException {
        // Static form of the same entity-with-vCenter read that getVirtualDeviceMODO(Long) does.
        return entitiesWithvCenter(eq(E, "MOID", moId));
    }

    /** The entity of that managed object name, with its VM properties if it is a VM. */
    public static DataObject getEntityDetailsMODO(String moName) throws DataAccessException {
        // The inner join to ManagedObject needs the entity to have a managed object. VwVMProps is
        // left joined, so a host or datastore of that name still returns, just without a VM row.
        SelectQuery sq = query(E, MO, VM);
        join(sq, E, MO, "MOID", "MOID", Join.INNER_JOIN);
        join(sq, E, VM, "ENTITY_ID", "VM_ID", Join.LEFT_JOIN);
        return get(sq, eq(MO, "NAME", moName));
    }

    /**
     * Entity by its own MOID, with the optional MO and vCenter rows.
     */
    public DataObject getVirtualDeviceMODO(Long moId) throws DataAccessException {
        return entitiesWithvCenter(eq(E, "MOID", moId));
    }

    public DataObject getVirtualDeviceMODO(String moName) throws DataAccessException {
        // Both joins in entitiesWithvCenter are left joins, but the criteria on MO.NAME still
        // drops entities without a managed object.
        return entitiesWithvCenter(eq(MO, "NAME", moName));
    }

    public DataObject getVMwareMOEntityDO(Long entityId) throws DataAccessException {
        SelectQuery sq = query(E, MO);
        // Left join, so an entity without a managed object still returns its entity row.
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        return get(sq, eq(E, "ENTITY_ID", entityId));
    }

    public DataObject getEntityReferenceIDForMOID(long moId) throws DataAccessException {
        // Reads the entity table alone, with no join, by MOID.
        return DataAccess.get(E, eq(E, "MOID", moId));
    }

    /** The entity's vCenter (and managed objects) by entity id. */
    public DataObject getEntityvCenterDO(Long entityId) throws DataAccessException {
        // This Long overload filters on ENTITY_ID, while the long overload below filters on MOID.
        return entitiesWithvCenter(eq(E, "ENTITY_ID", entityId));
    }

    /** The vCenter of the entity whose managed object has that id. */
    public DataObject getEntityvCenterDO(long moId) throws DataAccessException {
        // Filtered on the entity's MOID; the call resolves here only when the argument's static
        // type is long.
        return entitiesWithvCenter(eq(E, "MOID", moId));
    }

    /** The managed object of that id, with its vCenter row when it is one. */
    public static DataObject getMONameDOFromMOID(Long moId) throws DataAccessException {
        // Left join, so any managed object returns, and the VC row appears only when that managed
        // object is a vCenter's.
        SelectQuery sq = query(MO, VC);
        join(sq, MO, VC, "MOID", "MOID", Join.LEFT_JOIN);
        return get(sq, eq(MO, "MOID", moId));
    }

    /** The name on the server of the entity with that reference, or null. */
    public static String getEntityNameFromRefId(String refId) {
        try {
            // No vCenter filter is applied, so if several entities share the reference, the first
            // row returned is used.
            Row r = DataAccess.get(E, eq(E, "ENTITY_REFID", refId)).getRow(E);
            return r != null ? (String) r.get("ENTITY_NAME") : null;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: entity of reference " + refId, ex);
            return null;
        }
    }

    /** entityName: the VM's name on the server; parentName: its vCenter's managed object name. */
    public Map<String, String> getEntityNameVsParentNameForVM(String moName) {
        // A lookup failure is logged and returns whatever names were already filled.
        Map<String, String> names = new HashMap<String, String>();
        try {
            // Reuses the entity-with-vCenter read by managed object name. The vCenter row only
            // gives the vCenter's MOID, so a second read below fetches that managed object for its
            // name.
            DataObject dObj = getVirtualDeviceMODO(moName);
            Row e = dObj.getRow(E);
            if (e == null) {
                return names;
            }
            // entityName is set even when no vCenter row or vCenter managed object is found;
            // parentName is then absent.
            names.put("entityName", (String) e.get("ENTITY_NAME"));
            Row vc = dObj.getRow(VC, e);
            if (vc != null) {
                Row vcMO = DataAccess.get(MO, eq(MO, "MOID", vc.get("MOID"))).getRow(MO);
                if (vcMO != null) {
                    names.put("parentName", (String) vcMO.get("NAME"));
                }
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: parent of " + moName, ex);
        }
        return names;
    }

    /**
     * Filtered on the entity's MOID; the VM props row is required and the managed object row is
     * optional.
     */
    public static DataObject getVirtualMachineMODO(Long moId) throws DataAccessException {
        return entities(VM, "VM_ID", eq(E, "MOID", moId));
    }

    /**
     * Boxes and delegates to the Long overload.
     */
    public static DataObject getVirtualMachineMODO(long moId) throws DataAccessException {
        return getVirtualMachineMODO(Long.valueOf(moId));
    }

    /**
     * By managed object name; the name criteria drops VMs without a managed object.
     */
    public static DataObject getVirtualMachineMODO(String moName) throws DataAccessException {
        return entities(VM, "VM_ID", eq(MO, "NAME", moName));
    }

    /** The VM of the vCenter with that UUID, or that instance UUID. */
    public DataObject getVirtualMachineMODO(Long vCenterId, String uuid, String instanceUuid) throws DataAccessException {
        // uuid is always part of the condition. instanceUuid only adds an OR alternative. Example:
        // uuid A and instanceUuid B return the vCenter's VMs whose UUID is A or whose
        // INSTANCE_UUID is B; a null instanceUuid matches by UUID alone.
        Criteria byUuid = eq(VM, "UUID", uuid);
        if (instanceUuid != null) {
            byUuid = byUuid.or(eq(VM, "INSTANCE_UUID", instanceUuid));
        }
        return entities(VM, "VM_ID", eq(E, "VCENTER_ID", vCenterId).and(byUuid));
    }

    /**
     * By ENTITY_ID, which equals VwVMProps.VM_ID.
     */
    public DataObject getVirtualMachineDO(Long entityId) throws DataAccessException {
        return entities(VM, "VM_ID", eq(E, "ENTITY_ID", entityId));
    }

    /**
     * This overload and the static long one below both filter on ENTITY_ID and run the same query.
     */
    public DataObject getHostSystemDO(Long entityId) throws DataAccessException {
        return entities(HOST, "VHOST_ID", eq(E, "ENTITY_ID", entityId));
    }

    /**
     * Static twin of the Long overload.
     */
    public static DataObject getHostSystemDO(long entityId) throws DataAccessException {
        return entities(HOST, "VHOST_ID", eq(E, "ENTITY_ID", entityId));
    }

    /** The host whose managed object has that id. */
    public static DataObject getHostSystemDetails(long moId) throws DataAccessException {
        // By the entity's MOID, not its ENTITY_ID, unlike getHostSystemDO.
        return entities(HOST, "VHOST_ID", eq(E, "MOID", moId));
    }

    /**
     * By managed object name, so a host without a managed object is not found.
     */
    public static DataObject getHostSystemMODO(String moName) throws DataAccessException {
        return entities(HOST, "VHOST_ID", eq(MO, "NAME", moName));
    }

    /**
     * A UUID match restricted to the one vCenter.
     */
    public DataObject getHostSystemMODO(Long vCenterId, String uuid) throws DataAccessException {
        return entities(HOST, "VHOST_ID", eq(E, "VCENTER_ID", vCenterId).and(eq(HOST, "UUID", uuid)));
    }

    /** The entities of a type under the vCenter whose managed object has that id. */
    private static DataObject entitiesOfvCenterMO(String propsTable, String pkCol, long vCenterMoid) throws DataAccessException {
        // Both joins are inner, so an entity needs a properties row and a vCenter row. The filter
        // is on the vCenter's managed object id, not on VCENTER_ID.
        SelectQuery sq = query(E, propsTable, VC);
        join(sq, E, propsTable, "ENTITY_ID", pkCol, Join.INNER_JOIN);
        join(sq, E, VC, "VCENTER_ID", "VCENTER_ID", Join.INNER_JOIN);
        return get(sq, eq(VC, "MOID", vCenterMoid));
    }

    /** The clusters of the vCenter whose managed object has that id. */
    public static DataObject getClusterDO(long vCenterMoid) throws DataAccessException {
        // Clusters of the vCenter found by its managed object id.
        return entitiesOfvCenterMO("VwCLUSTERPROPS", "CLUSTER_ID", vCenterMoid);
    }

    /** The datacenters of the vCenter whose managed object has that id. */
    public static DataObject getDataCenterDO(long vCenterMoid) throws DataAccessException {
        // Datacenters of the vCenter found by its managed object id.
        return entitiesOfvCenterMO("VwDATACENTERPROPS", "DATACENTER_ID", vCenterMoid);
    }

    // ------------------------------------------------------------------ counts

    private static final String COUNT_OF_VCENTER_MO = "SELECT COUNT(*) FROM VwENTITYMOMAPPING e INNER JOIN VwVCENTERPROPS vc ON vc.VCENTER_ID=e.VCENTER_ID WHERE vc.MOID=? AND e.ENTITY_TYPE=?";
    /**
     * COUNT_OF_VCENTER_MO takes a vCenter's managed object id and reaches VCENTER_ID through
     * VwVCENTERPROPS, while this query takes VCENTER_ID directly. Both bind the id first and the
     * entity type second, and the type strings passed below must equal the ENTITY_TYPE values
     * exactly.
     */
    private static final String COUNT_OF_VCENTER = "SELECT COUNT(*) FROM VwENTITYMOMAPPING WHERE VCENTER_ID=? AND ENTITY_TYPE=?";

    /** VMs of the vCenter whose managed object has that id. */
    public int getVirtualMachineCountForvCenter(long vCenterMoid) {
        // The methods ending ForvCenter take the vCenter's managed object id; those ending
        // ForvCenterID take VCENTER_ID.
        return count(COUNT_OF_VCENTER_MO, vCenterMoid, "VirtualMachine");
    }

    /**
     * Hosts are counted under the type string HostSystem.
     */
    public int getHostCountForvCenter(long vCenterMoid) {
        return count(COUNT_OF_VCENTER_MO, vCenterMoid, "HostSystem");
    }

    public int getDatastoreCountForvCenter(long vCenterMoid) {
        return count(COUNT_OF_VCENTER_MO, vCenterMoid, "Datastore");
    }

    public int getDatacenterCountForvCenter(long vCenterMoid) {
        return count(COUNT_OF_VCENTER_MO, vCenterMoid, "Datacenter");
    }

    public int getClusterCountForvCenter(long vCenterMoid) {
        // Clusters are stored under the type string ClusterComputeResource.
        return count(COUNT_OF_VCENTER_MO, vCenterMoid, "ClusterComputeResource");
    }

    public int getHostCountForvCenterID(long vCenterId) {
        // Same count as getHostCountForvCenter, keyed by VCENTER_ID.
        return count(COUNT_OF_VCENTER, vCenterId, "HostSystem");
    }

    public int getVirtualMachineCountForvCenterID(long vCenterId) {
        return count(COUNT_OF_VCENTER, vCenterId, "VirtualMachine");
    }

    public int getDatastoreCountForvCenterID(long vCenterId) {
        return count(COUNT_OF_VCENTER, vCenterId, "Datastore");
    }

    /** VMs of the vCenter that are monitored as devices. */
    public int getMonitoredVirtualMachineCountForvCenterID(long vCenterId) {
        // Appends MOID>0 to the WHERE clause. Unmonitored entities carry MOID -5 and so are not
        // counted.
        return count(COUNT_OF_VCENTER + " AND MOID>0", vCenterId, "VirtualMachine");
    }

    /** [VMs, monitored VMs] of the vCenter whose managed object has that id. */
    public List<Integer> getEntitiesCountOfVM(long vCenterMoid) {
        // Two separate queries fill the list: element 0 holds all VMs and element 1 the monitored
        // ones. Example: 10 VMs, 4 of them with a positive MOID, gives [10, 4]. A failing query
        // puts 0 in its own slot only.
        List<Integer> counts = new ArrayList<Integer>(2);
        counts.add(count(COUNT_OF_VCENTER_MO, vCenterMoid, "VirtualMachine"));
        counts.add(count(COUNT_OF_VCENTER_MO + " AND e.MOID>0", vCenterMoid, "VirtualMachine"));
        return counts;
    }

    public int getVMsCountForHost(long hostId) {
        // Counts VwVMProps rows by their VHOST_ID column, the host's entity id.
        return count("SELECT COUNT(*) FROM VwVMProps WHERE VHOST_ID=?", hostId);
    }

    public int getHostCountForDatastore(long datastoreId) {
        // The same map table is counted from the datastore side here and from the host side below.
        return count("SELECT COUNT(*) FROM VwHostDatastoreMap WHERE VDATASTORE_ID=?", datastoreId);
    }

    public int getDatastoreCountForHost(long hostId) {
        return count("SELECT COUNT(*) FROM VwHostDatastoreMap WHERE VHOST_ID=?", hostId);
    }

    /** Paths through the host bus adapter. */
    public int getLUNMultipathCountForHBA(long hbaId) {
        // Counts VwLUNMultiPath rows of the adapter by VHOSTHBA_ID.
        return count("SELECT COUNT(*) FROM VwLUNMultiPath WHERE VHOSTHBA_ID=?", hbaId);
    }

    /**
     * Expects a query with one ? bound to the name and two columns, a type and a count. Both
     * columns are read as strings, e.g. {VirtualMachine=12, HostSystem=3}. Types with no entity
     * are absent rather than 0, and a failure returns the entries read before it.
     */
    private static Map<String, String> countsByType(String sql, String moName) {
        Map<String, String> counts = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(sql);
            ps.setString(1, moName);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                counts.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: entity counts of " + moName, ex);
        } finally {
            close(rs, ps);
        }
        return counts;
    }

    /** Entity type to the number of entities of the vCenter of that managed object name. */
    public Map<String, String> getEntitiesCountOfvCenter(String moName) {
        // Groups by ENTITY_TYPE, so each type present under the vCenter gets one entry; the
        // vCenter is found through its managed object name.
        return countsByType("SELECT e.ENTITY_TYPE, COUNT(e.ENTITY_ID) FROM VwENTITYMOMAPPING e INNER JOIN VwVCENTERPROPS vc ON vc.VCENTER_ID=e.VCENTER_ID "
                + "INNER JOIN ManagedObject mo ON mo.MOID=vc.MOID WHERE mo.NAME=? GROUP BY e.ENTITY_TYPE", moName);
    }

    /** Entity type to the number of the ESX host's VMs and datastores (by managed object name). */
    public Map<String, String> getEntitiesCountOfEsxHost(String moName) {
        Map<String, String> counts = new HashMap<String, String>();
        try {
            // The name criteria needs the host's managed object row, and only the first host row
            // is used; if no host is found, the map stays empty.
            DataObject host = getHostSystemMODO(moName);
            Row h = host.getRow(HOST);
            if (h != null) {
                // VHOST_ID of the props row is the host's entity id, the key VwVMProps and
                // VwHostDatastoreMap use. Counts are stored as strings to match
                // getEntitiesCountOfvCenter.
                long hostId = ((Number) h.get("VHOST_ID")).longValue();
                counts.put("VirtualMachine", String.valueOf(getVMsCountForHost(hostId)));
                counts.put("Datastore", String.valueOf(getDatastoreCountForHost(hostId)));
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: entity counts of " + moName, ex);
        }
        return counts;
    }

    // ------------------------------------------------------------------ lists

    public DataObject getVmListDO() throws DataAccessException {
        // No criteria: every VM with its props row and optional managed object.
        return entities(VM, "VM_ID", null);
    }

    /** The VMs, with their managed and topology objects. */
    public DataObject getVmListDO(HttpServletRequest request) throws DataAccessException {
        // Both the managed object and TopoObject are left joined, so VMs without a managed object
        // stay in the list without either row. The request may narrow it to one vCenter.
        SelectQuery sq = query(E, VM, MO, "TopoObject");
        join(sq, E, VM, "ENTITY_ID", "VM_ID", Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        join(sq, MO, "TopoObject", "NAME", "NAME", Join.LEFT_JOIN);
        return get(sq, vCenterOfRequest(E, request));
    }

    public DataObject getVmHostListDO() throws DataAccessException {
        // This overload joins TopoObject and reads every host. The request overload below uses the
        // plain entities shape without TopoObject.
        SelectQuery sq = query(E, HOST, MO, "TopoObject");
        join(sq, E, HOST, "ENTITY_ID", "VHOST_ID", Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        join(sq, MO, "TopoObject", "NAME", "NAME", Join.LEFT_JOIN);
        return get(sq, null);
    }

    public DataObject getVmHostListDO(HttpServletRequest request) throws DataAccessException {
        // Hosts with their managed objects, filtered on the entity's VCENTER_ID when the request
        // names a vCenter.
        return entities(HOST, "VHOST_ID", vCenterOfRequest(E, request));
    }

    public DataObject getDataStoreListDO(HttpServletRequest request) throws DataAccessException {
        // Datastores, with the same optional vCenter filter from the request.
        return entities(DS, "VDATASTORE_ID", vCenterOfRequest(E, request));
    }

    /** The entities monitored as devices. */
    public DataObject getAllVMwareMOEntitiesDO(HttpServletRequest request) throws DataAccessException {
        // The managed object inner join keeps only entities with a managed object. Datastore props
        // are left joined, so they appear only for datastore entities.
        SelectQuery sq = query(E, MO, DS);
        join(sq, E, MO, "MOID", "MOID", Join.INNER_JOIN);
        join(sq, E, DS, "ENTITY_ID", "VDATASTORE_ID", Join.LEFT_JOIN);
        return get(sq, vCenterOfRequest(E, request));
    }

    /** The datastores, which are not devices of their own, with their vCenter's managed object. */
    public DataObject getAllVMwareNonMOEntitiesDO(HttpServletRequest request) throws DataAccessException {
        // Datastore props are inner joined, so only datastores come back. The managed object
        // joined here is the vCenter's, reached through VwVCENTERPROPS, not the datastore's own.
        SelectQuery sq = query(E, DS, VC, MO);
        join(sq, E, DS, "ENTITY_ID", "VDATASTORE_ID", Join.INNER_JOIN);
        join(sq, E, VC, "VCENTER_ID", "VCENTER_ID", Join.INNER_JOIN);
        join(sq, VC, MO, "MOID", "MOID", Join.LEFT_JOIN);
        return get(sq, vCenterOfRequest(E, request));
    }

    /** Names of the managed objects that are VMware entities. */
    public List<String> getOPMDEVICEList() {
        List<String> names = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The inner join on MOID keeps only entities whose MOID matches a managed object. A
            // failure returns the names read before it.
            ps = NmsUtil.relapi.getPreparedStatement("SELECT ManagedObject.NAME FROM ManagedObject INNER JOIN VwENTITYMOMAPPING e ON e.MOID=ManagedObject.MOID");
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: VMware device list", ex);
        } finally {
            close(rs, ps);
        }
        return names;
    }

    // ------------------------------------------------------------------ datastores

    /** The managed object id of the datastore of that name, or null when it is not one. */
    public Long getMoidIFDatastore(String moName) {
        try {
            SelectQuery sq = query(E, MO);
            join(sq, E, MO, "MOID", "MOID", Join.INNER_JOIN);
            // Both conditions must hold: a managed object of that name, mapped to an entity of
            // type Datastore. A monitored VM of the same name returns null.
            Row mo = get(sq, eq(MO, "NAME", moName).and(eq(E, "ENTITY_TYPE", "Datastore"))).getRow(MO);
            return mo != null ? (Long) mo.get("MOID") : null;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: datastore check of " + moName, ex);
            return null;
        }
    }

    public boolean isDataStore(String moName) {
        // True exactly when getMoidIFDatastore finds a MOID, so a lookup error also reads as
        // false.
        return getMoidIFDatastore(moName) != null;
    }

    public static DataObject getDataStoreSummaryDO(Long datastoreId) throws DataAccessException {
        // The datastore by ENTITY_ID, with its own managed object and its vCenter row, both
        // optional.
        SelectQuery sq = query(E, DS, MO, VC);
        join(sq, E, DS, "ENTITY_ID", "VDATASTORE_ID", Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        join(sq, E, VC, "VCENTER_ID", "VCENTER_ID", Join.LEFT_JOIN);
        return get(sq, eq(E, "ENTITY_ID", datastoreId));
    }

    public static DataObject getDataStoreSummaryDO(long datastoreId) throws DataAccessException {
        // Boxes and delegates.
        return getDataStoreSummaryDO(Long.valueOf(datastoreId));
    }

    /** Capacity, free and used space (MB) and used percentage of the datastore. */
    public static Map<String, Object> getDataStoreDials(Long datastoreId) throws DataAccessException {
        Map<String, Object> dials = new HashMap<String, Object>();
        Row ds = DataAccess.get(DS, eq(DS, "VDATASTORE_ID", datastoreId)).getRow(DS);
        if (ds == null) {
            return dials;
        }
        // A missing column counts as 0. USED_PERCENTAGE keeps two decimals: capacity 1000 and free
        // 333 give used 667, then 667 * 10000.0 / 1000 = 6670, rounded and divided by 100 = 66.7.
        // Zero capacity gives 0.0 rather than a division by zero.
        long capacity = ds.get("CAPACITY_MB") != null ? ((Number) ds.get("CAPACITY_MB")).longValue() : 0L;
        long free = ds.get("FREESPACE_MB") != null ? ((Number) ds.get("FREESPACE_MB")).longValue() : 0L;
        dials.put("CAPACITY_MB", capacity);
        dials.put("FREESPACE_MB", free);
        dials.put("USEDSPACE_MB", capacity - free);
        dials.put("USED_PERCENTAGE", capacity > 0 ? Math.round((capacity - free) * 10000.0 / capacity) / 100.0 : 0.0);
        return dials;
    }

    /** The datastores of the host. */
    public DataObject getDataStoreDOForHost(long hostId) throws DataAccessException {
        // The map table is joined from the datastore props and filtered on its VHOST_ID, so each
        // datastore appears once per link row to the host.
        SelectQuery sq = query(E, DS, MO, "VwHostDatastoreMap");
        join(sq, E, DS, "ENTITY_ID", "VDATASTORE_ID", Join.INNER_JOIN);
        join(sq, DS, "VwHostDatastoreMap", "VDATASTORE_ID", "VDATASTORE_ID", Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        return get(sq, eq("VwHostDatastoreMap", "VHOST_ID", hostId));
    }

    /** The datastores of the VM. */
    public DataObject getDataStoreDOForVM(long vmId) throws DataAccessException {
        // Same shape as the host version, using the VM to datastore map filtered on VM_ID.
        SelectQuery sq = query(E, DS, MO, "VwVMDatastoreMap");
        join(sq, E, DS, "ENTITY_ID", "VDATASTORE_ID", Join.INNER_JOIN);
        join(sq, DS, "VwVMDatastoreMap", "VDATASTORE_ID", "VDATASTORE_ID", Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        return get(sq, eq("VwVMDatastoreMap", "VM_ID", vmId));
    }

    /** The hosts using the datastore. */
    public DataObject getDataStoreHostPropsDO(long datastoreId) throws DataAccessException {
        // The reverse of getDataStoreDOForHost: hosts linked to the datastore through
        // VwHostDatastoreMap.
        SelectQuery sq = query(E, HOST, MO, "VwHostDatastoreMap");
        join(sq, E, HOST, "ENTITY_ID", "VHOST_ID", Join.INNER_JOIN);
        join(sq, HOST, "VwHostDatastoreMap", "VHOST_ID", "VHOST_ID", Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        return get(sq, eq("VwHostDatastoreMap", "VDATASTORE_ID", datastoreId));
    }

    /** The VMs using the datastore, with their topology objects. */
    public DataObject getDatastoreMappedVirtualMachineDO(long datastoreId) throws DataAccessException {
        // VMs linked through VwVMDatastoreMap; the managed object and TopoObject are left joined,
        // so unmonitored VMs still appear.
        SelectQuery sq = query(E, VM, MO, "TopoObject", "VwVMDatastoreMap");
        join(sq, E, VM, "ENTITY_ID", "VM_ID", Join.INNER_JOIN);
        join(sq, VM, "VwVMDatastoreMap", "VM_ID", "VM_ID", Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.LEFT_JOIN);
        join(sq, MO, "TopoObject", "NAME", "NAME", Join.LEFT_JOIN);
        return get(sq, eq("VwVMDatastoreMap", "VDATASTORE_ID", datastoreId));
    }

    public DataObject getAllDatastoreHostMapping() throws DataAccessException {
        // No filter: every datastore with every host link. The datastore props table is the base
        // here, joined to its entity row.
        SelectQuery sq = query(DS, E, "VwHostDatastoreMap");
        join(sq, DS, E, "VDATASTORE_ID", "ENTITY_ID", Join.INNER_JOIN);
        join(sq, DS, "VwHostDatastoreMap", "VDATASTORE_ID", "VDATASTORE_ID", Join.INNER_JOIN);
        return get(sq, null);
    }

    public DataObject getAllDatastoreVMMapping() throws DataAccessException {
        // No filter: every datastore with every VM link.
        SelectQuery sq = query(DS, E, "VwVMDatastoreMap");
        join(sq, DS, E, "VDATASTORE_ID", "ENTITY_ID", Join.INNER_JOIN);
        join(sq, DS, "VwVMDatastoreMap", "VDATASTORE_ID", "VDATASTORE_ID", Join.INNER_JOIN);
        return get(sq, null);
    }

    /** The VMs on the host. */
    public static DataObject getVHostMappedVirtualMachineDO(long hostId) throws DataAccessException {
        // Filtered on VwVMProps.VHOST_ID, so only VMs whose props point at the host.
        return entities(VM, "VM_ID", eq(VM, "VHOST_ID", hostId));
    }

    public DataObject getVHostMappedVirtualMachineDO(Long hostId) throws DataAccessException {
        // hostId is unboxed, so a null id throws NullPointerException.
        return getVHostMappedVirtualMachineDO(hostId.longValue());
    }

    // ------------------------------------------------------------------ relations and host parts

    private static void addAll(DataObject to, DataObject from) throws DataAccessException {
        // Adds every row of every table in from to to, merging several single-table reads into one
        // DataObject for the caller.
        for (Object table : from.getTableNames()) {
            Iterator<Row> it = from.getRows((String) table);
            while (it.hasNext()) {
                to.addRow(it.next());
            }
        }
    }

    /**
     * Reads the props rows first, collects their keyCol values, then reads each map table for rows
     * with those keys, all merged into one WritableDataObject. Example: host 42 with
     * VwHostDatastoreMap and VwHostNetworkMap gives the host row plus its datastore and network
     * links. When no props row matches, no map table is read. Each map table must have a column
     * named keyCol.
     */
    private static DataObject relations(String propsTable, String keyCol, Criteria crit, String... mapTables) throws DataAccessException {
        DataObject props = DataAccess.get(propsTable, crit);
        DataObject dObj = new WritableDataObject();
        addAll(dObj, props);
        List<Object> ids = new ArrayList<Object>();
        Iterator<Row> it = props.getRows(propsTable);
        while (it.hasNext()) {
            ids.add(it.next().get(keyCol));
        }
        if (ids.isEmpty()) {
            return dObj;
        }
        for (String mapTable : mapTables) {
            addAll(dObj, DataAccess.get(mapTable, in(mapTable, keyCol, ids.toArray())));
        }
        return dObj;
    }

    /** The host with its VMs and its datastore, network and port group links. */
    public DataObject getHostRelationsDO(Long hostId) throws DataAccessException {
        // VwVMProps is passed as a map table, so VM rows whose VHOST_ID is the host's come back as
        // its VMs. The vCenter-wide version below leaves them out.
        return relations(HOST, "VHOST_ID", eq(HOST, "VHOST_ID", hostId), VM, "VwHostDatastoreMap", "VwHostNetworkMap", "VwHostDVPortGroupMap");
    }

    /** The VM with its datastore, network and port group links. */
    public DataObject getVMRelationsDO(Long vmId) throws DataAccessException {
        // The VM row with its datastore, network and port group link rows, keyed by VM_ID.
        return relations(VM, "VM_ID", eq(VM, "VM_ID", vmId), "VwVMDatastoreMap", "VwVMNetworkMap", "VwVMDVPortGroupMap");
    }

    public DataObject getvCenterHostRelationsDO(Long vCenterId) throws DataAccessException {
        // Filters on HOST.VCENTER_ID, a column of the props table itself rather than of the entity
        // mapping.
        return relations(HOST, "VHOST_ID", eq(HOST, "VCENTER_ID", vCenterId), "VwHostDatastoreMap", "VwHostNetworkMap", "VwHostDVPortGroupMap");
    }

    public DataObject getvCenterVMRelationsDO(Long vCenterId) throws DataAccessException {
        // VMs of the vCenter, filtered on VwVMProps.VCENTER_ID, with their link rows.
        return relations(VM, "VM_ID", eq(VM, "VCENTER_ID", vCenterId), "VwVMDatastoreMap", "VwVMNetworkMap", "VwVMDVPortGroupMap");
    }

    public DataObject getHostSystemCPUDO(Long hostId) throws DataAccessException {
        // CPU rows of the host by VHOST_ID, with no join.
        return DataAccess.get("VwHostCPUProps", eq("VwHostCPUProps", "VHOST_ID", hostId));
    }

    public DataObject getHostSystemNetworkDO(Long hostId) throws DataAccessException {
        return DataAccess.get("VwPhysicalNicProps", eq("VwPhysicalNicProps", "VHOST_ID", hostId));
    }

    /** The host's bus adapters with their SCSI targets. */
    public DataObject getHostSystemHBASCSITargetDO(Long hostId) throws DataAccessException {
        SelectQuery sq = query("VwHostBusAdapters", "VwSCSITargetProps");
        // Left join, so adapters without SCSI targets still appear.
        join(sq, "VwHostBusAdapters", "VwSCSITargetProps", "VHOSTHBA_ID", "VHOSTHBA_ID", Join.LEFT_JOIN);
        return get(sq, eq("VwHostBusAdapters", "VHOST_ID", hostId));
    }

    /** The LUNs the host sees. */
    public DataObject getHostSystemLunsDO(Long hostId) throws DataAccessException {
        SelectQuery sq = query("VwHostLunMapping", "VwLUNProps");
        // Inner join, so only mapping rows whose LUN props exist come back.
        join(sq, "VwHostLunMapping", "VwLUNProps", "LUN_ID", "LUN_ID", Join.INNER_JOIN);
        return get(sq, eq("VwHostLunMapping", "VHOST_ID", hostId));
    }

    /** The paths from the host's bus adapters to its LUNs. */
    public DataObject getHostSystemHBALunPathsDO(Long hostId) throws DataAccessException {
        SelectQuery sq = query("VwLUNMultiPath", "VwHostBusAdapters");
        // The filter is on the adapter's host, so only paths through that host's adapters are
        // read.
        join(sq, "VwLUNMultiPath", "VwHostBusAdapters", "VHOSTHBA_ID", "VHOSTHBA_ID", Join.INNER_JOIN);
        return get(sq, eq("VwHostBusAdapters", "VHOST_ID", hostId));
    }

    private static DataObject hostPartsOfServer(String table, Long serverMoid) throws DataAccessException {
        // table must have a VHOST_ID column. It links to ENTITY_ID and on to the vCenter row,
        // which is filtered by that row's MOID. The server is therefore named by its managed
        // object id, and a directly monitored ESX host works the same way.
        SelectQuery sq = query(table, E, VC);
        join(sq, table, E, "VHOST_ID", "ENTITY_ID", Join.INNER_JOIN);
        join(sq, E, VC, "VCENTER_ID", "VCENTER_ID", Join.INNER_JOIN);
        return get(sq, eq(VC, "MOID", serverMoid));
    }

    /** The bus adapters of every host of the server (vCenter or ESX) whose managed object has that id. */
    public DataObject getvCenterHBADO(Long serverMoid) throws DataAccessException {
        // Adapters of every host under the server.
        return hostPartsOfServer("VwHostBusAdapters", serverMoid);
    }

    /** The physical NICs of every host of the server whose managed object has that id. */
    public DataObject getvCenterNICDO(Long serverMoid) throws DataAccessException {
        return hostPartsOfServer("VwPhysicalNicProps", serverMoid);
    }

    public DataObject getvCenterLunPropsDO(Long vCenterId) throws DataAccessException {
        // Filters by VCENTER_ID, not by the managed object id like the two methods above.
        return DataAccess.get("VwLUNProps", eq("VwLUNProps", "VCENTER_ID", vCenterId));
    }

    /** The physical NICs of the host of that managed object name. */
    public DataObject getHostNicDO(String moName) throws DataAccessException {
        SelectQuery sq = query("VwPhysicalNicProps", E, MO);
        // Both joins are inner. The NICs are found through the host's managed object name, so a
        // host without a managed object gives none.
        join(sq, "VwPhysicalNicProps", E, "VHOST_ID", "ENTITY_ID", Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.INNER_JOIN);
        return get(sq, eq(MO, "NAME", moName));
    }

    /** The virtual NICs of the VM of that managed object name. */
    public DataObject getVMNicPropsDO(String moName) throws DataAccessException {
        SelectQuery sq = query("VwVMNicProps", E, MO);
        // Same shape as getHostNicDO for a VM's virtual NICs, keyed by VM_ID.
        join(sq, "VwVMNicProps", E, "VM_ID", "ENTITY_ID", Join.INNER_JOIN);
        join(sq, E, MO, "MOID", "MOID", Join.INNER_JOIN);
        return get(sq, eq(MO, "NAME", moName));
    }

    /** The graphs of the sub category, with their poll templates. */
    public DataObject getVMwareEntityGraphsDO(String subCategoryName) throws DataAccessException {
        SelectQuery sq = query("VENDORSUBCATEGORYDETAILS", "GRAPHDETAILS", "POLLDATATEMPLATE");
        // Graphs are inner joined and poll templates left joined, so graphs without template rows
        // still return.
        join(sq, "VENDORSUBCATEGORYDETAILS", "GRAPHDETAILS", "GRAPHID", "GRAPHID", Join.INNER_JOIN);
        join(sq, "GRAPHDETAILS", "POLLDATATEMPLATE", "GRAPHID", "GRAPHID", Join.LEFT_JOIN);
        return get(sq, eq("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME", subCategoryName));
    }

    /**
     * The disks already monitored for the monitored VMs of the server (vCenter or ESX) of that
     * managed object name: diskDetails (UUID to disk instances), vmToPDKeys (UUID to polled data
     * ids), uuidVsEntityName and uuidVsMOName.
     */
    public Map<String, Map<String, Object>> getDiskDetailsFromDBForParent(String parentMOName) {
        // All four maps are keyed by VM UUID.
        Map<String, Object> diskDetails = new HashMap<String, Object>();
        Map<String, Object> vmToPDKeys = new HashMap<String, Object>();
        Map<String, Object> uuidVsEntityName = new HashMap<String, Object>();
        Map<String, Object> uuidVsMOName = new HashMap<String, Object>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The PolledData name condition sits in the LEFT JOIN's ON clause, so a VM without a
            // partition poll still gives one row, with null polled data columns. Only VMs with a
            // managed object, under the server whose managed object is named parentMOName, are
            // read.
            ps = NmsUtil.relapi.getPreparedStatement("SELECT vm.UUID, e.ENTITY_NAME, mo.NAME, pd.ID, pd.INSTANCE FROM VwENTITYMOMAPPING e "
                    + "INNER JOIN VwVMProps vm ON vm.VM_ID=e.ENTITY_ID INNER JOIN ManagedObject mo ON mo.MOID=e.MOID "
                    + "INNER JOIN VwVCENTERPROPS vc ON vc.VCENTER_ID=e.VCENTER_ID INNER JOIN ManagedObject vcmo ON vcmo.MOID=vc.MOID "
                    + "LEFT JOIN PolledData pd ON pd.AGENT=mo.NAME AND pd.NAME=? WHERE vcmo.NAME=?");
            // The first ? is the polled data name in the ON clause; the second is the parent name
            // in WHERE.
            ps.setString(1, "VMware-vmPartitionDetails");
            ps.setString(2, parentMOName);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                String uuid = rs.getString(1);
                uuidVsEntityName.put(uuid, rs.getString(2));
                uuidVsMOName.put(uuid, rs.getString(3));
                List<String> disks = (List<String>) diskDetails.get(uuid);
                List<Long> pdKeys = (List<Long>) vmToPDKeys.get(uuid);
                // Lists are created on the first row of each UUID, so every VM read gets entries,
                // possibly empty ones.
                if (disks == null) {
                    disks = new ArrayList<String>();
                    pdKeys = new ArrayList<Long>();
                    diskDetails.put(uuid, disks);
                    vmToPDKeys.put(uuid, pdKeys);
                }
                // getLong returns 0 for SQL NULL, so wasNull decides whether a polled data row was
                // joined. disks and pdKeys grow together, so a disk instance and its id share an
                // index. Example: rows (11, C:) and (12, D:) give disks [C:, D:] and pdKeys [11,
                // 12].
                long pdId = rs.getLong(4);
                if (!rs.wasNull()) {
                    pdKeys.add(pdId);
                    disks.add(rs.getString(5));
                }
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: disk details of " + parentMOName, ex);
        } finally {
            close(rs, ps);
        }
        // The four maps are returned even after a failure, holding the rows read so far.
        Map<String, Map<String, Object>> details = new HashMap<String, Map<String, Object>>();
        details.put("diskDetails", diskDetails);
        details.put("vmToPDKeys", vmToPDKeys);
        details.put("uuidVsEntityName", uuidVsEntityName);
        details.put("uuidVsMOName", uuidVsMOName);
        return details;
    }

    // ------------------------------------------------------------------ updates

    private static void updateEntityColumn(Long entityId, String column, Object value) throws DataAccessException {
        // Updates every entity row with that ENTITY_ID and writes the value as given, null
        // included.
        UpdateQueryImpl uq = new UpdateQueryImpl(E);
        uq.setUpdateColumn(column, value);
        uq.setCriteria(eq(E, "ENTITY_ID", entityId));
        DataAccess.update(uq);
    }

    /** Maps the entity to a managed object; -5 leaves it unmonitored. */
    public void updateEntityMOID(Long entityId, Long moId) throws DataAccessException {
        // The MOID is not checked against ManagedObject; NOT_MONITORED is the value that unmaps an
        // entity.
        updateEntityColumn(entityId, "MOID", moId);
    }

    public void updateEntityMOID(Long entityId, long moId) throws DataAccessException {
        // Boxes and delegates.
        updateEntityMOID(entityId, Long.valueOf(moId));
    }

    public void updateEntityMoid(Long entityId, Long moId) throws DataAccessException {
        // This spelling and the one below forward to updateEntityMOID.
        updateEntityMOID(entityId, moId);
    }

    public void updateEntityMoid(Long entityId, long moId) throws DataAccessException {
        updateEntityMOID(entityId, Long.valueOf(moId));
    }

    public void updateEntityName(Long entityId, String entityName) throws DataAccessException {
        // Renames the entity in VwENTITYMOMAPPING only; its properties table is untouched.
        updateEntityColumn(entityId, "ENTITY_NAME", entityName);
    }

    /** Sets columns of the entity's properties table. */
    public void updateEntityProperties(long entityId, String entityType, Map properties) throws DataAccessException {
        // The table and key column come from VMwareUtil by entity type. An unknown type yields
        // null and the call does nothing, as does a null or empty map. Each key must be a column
        // of that table, and values are written as given.
        VMwareUtil vmUtil = VMwareUtil.getInstance();
        String table = vmUtil.getEntityPropTable(entityType);
        String pkCol = vmUtil.getEntityPropsPKCol(entityType);
        if (table == null || pkCol == null || properties == null || properties.isEmpty()) {
            return;
        }
        UpdateQueryImpl uq = new UpdateQueryImpl(table);
        for (Object key : properties.keySet()) {
            uq.setUpdateColumn((String) key, properties.get(key));
        }
        uq.setCriteria(eq(table, pkCol, entityId));
        DataAccess.update(uq);
    }

    // ------------------------------------------------------------------ events

    public DataObject getDefaultEventsDO() throws DataAccessException {
        // A null criteria reads the whole template table.
        return DataAccess.get("VwEventTemplate", (Criteria) null);
    }

    /** The events mapped to the vCenter, with their templates. */
    public DataObject getvCenterDesiredEventsDO(Long vCenterId) throws DataAccessException {
        // The inner join drops mappings whose template is gone. Both rows carry a SEVERITY; the
        // mapping's is the vCenter's own.
        SelectQuery sq = query("VwEventMapping", "VwEventTemplate");
        join(sq, "VwEventMapping", "VwEventTemplate", "EVENT_ID", "EVENT_ID", Join.INNER_JOIN);
        return get(sq, eq("VwEventMapping", "VCENTER_ID", vCenterId));
    }

    public DataObject getEventsvCenterMappings(Long vCenterId) throws DataAccessException {
        // Returns exactly what getvCenterDesiredEventsDO returns.
        return getvCenterDesiredEventsDO(vCenterId);
    }

    private static Object[] eventIds(List<String> eventNames) throws DataAccessException {
        List<Object> ids = new ArrayList<Object>();
        // Names with no template are dropped, and a null list throws at toArray; an empty result
        // makes the callers skip their writes.
        Iterator<Row> it = DataAccess.get("VwEventTemplate", in("VwEventTemplate", "EVENT_NAME", eventNames.toArray())).getRows("VwEventTemplate");
        while (it.hasNext()) {
            ids.add(it.next().get("EVENT_ID"));
        }
        return ids.toArray();
    }

    /** Deletes the event templates and their mappings to every vCenter. */
    public boolean deleteTemplateEvents(List<String> eventNames) {
        try {
            Object[] ids = eventIds(eventNames);
            // The mappings are deleted first, then the templates they refer to.
            if (ids.length > 0) {
                DataAccess.delete(in("VwEventMapping", "EVENT_ID", ids));
                DataAccess.delete(in("VwEventTemplate", "EVENT_ID", ids));
            }
            // Also returns true when none of the names exists; false comes only after a logged
            // exception.
            return true;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: deleting event templates " + eventNames, ex);
            return false;
        }
    }

    /** Unmaps the events from the vCenter. */
    public boolean dissociateEventsFromDevice(List<String> eventNames, Long vCenterId) {
        try {
            Object[] ids = eventIds(eventNames);
            if (ids.length > 0) {
                // Only this vCenter's mappings of those events are deleted; the templates and
                // other vCenters' mappings stay.
                DataAccess.delete(eq("VwEventMapping", "VCENTER_ID", vCenterId).and(in("VwEventMapping", "EVENT_ID", ids)));
            }
            return true;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: unmapping events " + eventNames + " from " + vCenterId, ex);
            return false;
        }
    }

    /** The severity of the event on the vCenter. */
    public void updateDeviceEventSeverity(Long vCenterId, String eventName, String severity) throws DataAccessException {
        Object[] ids = eventIds(java.util.Collections.singletonList(eventName));
        // An unknown event name changes nothing and raises no error.
        if (ids.length == 0) {
            return;
        }
        UpdateQueryImpl uq = new UpdateQueryImpl("VwEventMapping");
        uq.setUpdateColumn("SEVERITY", severity);
        uq.setCriteria(eq("VwEventMapping", "VCENTER_ID", vCenterId).and(in("VwEventMapping", "EVENT_ID", ids)));
        DataAccess.update(uq);
    }

    /** The template's severity, which vCenters mapped from now on take. */
    public void updateEventSeverity(String eventName, String severity) throws DataAccessException {
        UpdateQueryImpl uq = new UpdateQueryImpl("VwEventTemplate");
        uq.setUpdateColumn("SEVERITY", severity);
        // Changes only the template; existing VwEventMapping rows keep their own SEVERITY.
        uq.setCriteria(eq("VwEventTemplate", "EVENT_NAME", eventName));
        DataAccess.update(uq);
    }

    // ------------------------------------------------------------------ child credentials

    /** Ids of the credentials tried on the vCenter's hosts. */
    public List<Long> getvCenterChildCredentials(Long vCenterId) throws DataAccessException {
        List<Long> ids = new ArrayList<Long>();
        // One id per child credential row of the vCenter, in the order DataAccess returns them.
        Iterator<Row> it = DataAccess.get(CHILD_CREDS, eq(CHILD_CREDS, "VCENTER_ID", vCenterId)).getRows(CHILD_CREDS);
        while (it.hasNext()) {
            ids.add((Long) it.next().get("CREDENTIALID"));
        }
        return ids;
    }

    /** credentialIDs and credentialNames of the credentials of those names. */
    public Map<String, List> getCredentialIDsForCredNames(List credentialNames) throws DataAccessException {
        // Both lists are present even when credentialNames is null or empty or nothing matches.
        // ids and names line up by index, in row order rather than the order asked, and unknown
        // names are dropped.
        Map<String, List> creds = new HashMap<String, List>();
        List<Long> ids = new ArrayList<Long>();
        List<String> names = new ArrayList<String>();
        if (credentialNames != null && !credentialNames.isEmpty()) {
            Iterator<Row> it = DataAccess.get("CredentialManager", in("CredentialManager", "CREDENTIALNAME", credentialNames.toArray())).getRows("CredentialManager");
            while (it.hasNext()) {
                Row r = it.next();
                ids.add((Long) r.get("CREDENTIALID"));
                names.add((String) r.get("CREDENTIALNAME"));
            }
        }
        creds.put("credentialIDs", ids);
        creds.put("credentialNames", names);
        return creds;
    }

    public void addvCenterChildCredentials(Long vCenterId, List credentialIds) throws DataAccessException {
        DataObject dObj = new WritableDataObject();
        // One row per id, added in a single call; an empty list writes nothing. Rows already
        // present for the vCenter are not checked here.
        for (Object id : credentialIds) {
            Row r = new Row(CHILD_CREDS);
            r.set("VCENTER_ID", vCenterId);
            r.set("CREDENTIALID", id);
            dObj.addRow(r);
        }
        if (!dObj.isEmpty()) {
            DataAccess.add(dObj);
        }
    }

    public void removevCenterChildCredentials(Long vCenterId, List credentialIds) throws DataAccessException {
        // A null or empty list deletes nothing; otherwise only the listed ids are unmapped from
        // that vCenter.
        if (credentialIds == null || credentialIds.isEmpty()) {
            return;
        }
        DataAccess.delete(eq(CHILD_CREDS, "VCENTER_ID", vCenterId).and(in(CHILD_CREDS, "CREDENTIALID", credentialIds.toArray())));
    }

    /** Fills VMwareConstants.childCredentialsMap: vCenter id to child credential names. */
    public void populatechildCredentialsCache() throws DataAccessException {
        SelectQuery sq = query(CHILD_CREDS, "CredentialManager");
        // The inner join drops child rows whose credential no longer exists; the null check below
        // guards the same case row by row.
        join(sq, CHILD_CREDS, "CredentialManager", "CREDENTIALID", "CREDENTIALID", Join.INNER_JOIN);
        DataObject dObj = get(sq, null);
        Map<Long, List> byvCenter = new HashMap<Long, List>();
        Iterator<Row> it = dObj.getRows(CHILD_CREDS);
        while (it.hasNext()) {
            Row r = it.next();
            Row cred = dObj.getRow("CredentialManager", r);
            if (cred == null) {
                continue;
            }
            Long vcId = (Long) r.get("VCENTER_ID");
            List names = byvCenter.get(vcId);
            if (names == null) {
                names = new ArrayList<String>();
                byvCenter.put(vcId, names);
            }
            names.add(cred.get("CREDENTIALNAME"));
        }
        // The map is rebuilt in full from the database, so a vCenter with no child credentials
        // left loses its entry.
        VMwareConstants.childCredentialsMap.clear();
        VMwareConstants.childCredentialsMap.putAll(byvCenter);
    }

    // ------------------------------------------------------------------ custom fields

    /** Id of the custom field of that name, -1 when there is none. */
    public int getCustomFieldId(String fieldName) {
        try {
            // Only the first definition with that field name is read. A failure is logged and
            // returns -1, the same as no field.
            Row r = DataAccess.get("CustomFieldsDefinition", eq("CustomFieldsDefinition", "FIELDNAME", fieldName)).getRow("CustomFieldsDefinition");
            return r != null ? ((Number) r.get("CUSTOMFIELDID")).intValue() : -1;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMwareDBUtil :: custom field " + fieldName, ex);
            return -1;
        }
    }

    /** The number of the user defined field (column UDF&lt;n&gt;) of the custom field. */
    public static int getUfId(String fieldName) {
        // Delegates to the shared instance, so it returns CUSTOMFIELDID or -1.
        return INSTANCE.getCustomFieldId(fieldName);
    }
}
