/*
 * Reads the Hyper-V inventory for screens, reports and discovery, and changes which managed object
 * a VM is tied to. Most readers pass parameterised SQL to the private rows helper, which returns
 * each row as a map keyed by upper-cased column labels and logs any query failure instead of
 * throwing. The DataObject readers build queries through the persistence API and merge separate
 * per-table fetches into one writable object. Lookups by managed object name go through the entity
 * map to a HOSTID or VMID. mapVMWithMO and unMapEntity rewrite a VM's MOID and update the Hyper-V
 * device cache.
 */
package com.calvodex.opmanager.virtual.hyperv.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.hyperv.HyperVTask;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads and updates of the Hyper-V inventory. Hosts and VMs are mapped to their managed objects
 * in HyperVEntityMOMap (ENTITYID, ENTITYTYPE "HyperV-Host" or "HyperV-VM", ENTITYNAME, MOID, -5
 * for a VM not monitored as a device). HyperVHostProps is keyed by HOSTID and HyperVVMProps by
 * VMID, both entity ids; a VM's HOSTID is its host's. The host's CPUs, disks and NICs and the
 * VM's CPUs, disks, NICs and resource shares are in the tables beside them.
 */
public class HyperVUtil {

    /**
     * The only instance handed out by getInstance; the class has no mutable fields, so every
     * caller works on the same stateless object.
     */
    private static final HyperVUtil INSTANCE = new HyperVUtil();

    /**
     * ENTITYTYPE values in the entity map: getHyperVLeftTabDetails splits rows on HOST_TYPE, and
     * unMapEntity accepts only VM_TYPE rows.
     */
    static final String HOST_TYPE = "HyperV-Host";
    static final String VM_TYPE = "HyperV-VM";
    /**
     * MOID stored for a VM that is not a device; readers treat a null MOID the same way, and
     * counts and failed-device lookups treat any MOID at or below zero as unmonitored.
     */
    static final long NOT_MONITORED = -5L;

    /**
     * Table names resolved once from the enum and used by the persistence-API queries below.
     */
    private static final String EMAP = HyperVTables.HYPERVENTITYMOMAP.NAME();
    private static final String HOSTP = HyperVTables.HYPERVHOSTPROPS.NAME();
    private static final String VMP = HyperVTables.HYPERVVMPROPS.NAME();

    public static HyperVUtil getInstance() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------ helpers

    /** Rows of a parameterised query, each as column label to value. */
    private static List<Map> rows(String sql, Object... values) {
        // Collects rows in result order; on any failure the error is logged and the rows gathered
        // so far are returned, so a failed query gives the caller a partial or empty list rather
        // than an exception.
        List<Map> rows = new ArrayList<Map>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(sql);
            // Binds values to placeholders in order, 1-based as JDBC requires; the number of
            // values must equal the number of ? marks in sql.
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                // Column labels are upper-cased so keys such as HOSTID are the same whatever case
                // the driver reports; null values stay as entries, and a later column with the
                // same label overwrites the earlier one in the map.
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
                }
                rows.add(row);
            }
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "HyperVUtil :: query failed :: " + sql, ex);
        } finally {
            // Closes the result set before its statement; a failure while closing is ignored so it
            // cannot replace the rows being returned.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                // nothing to do
            }
        }
        return rows;
    }

    /**
     * Builds n comma-separated placeholders for an IN list: in(3) gives ?,?,? and in(0) gives an
     * empty string, so its callers check for an empty list before querying.
     */
    private static String in(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Appends hostId after the IN values so the arguments line up with SQL that ends in HOSTID=?
     * or HOSTID<>?: values [a, b] with host 7 give [a, b, 7].
     */
    private static Object[] withHost(List<?> values, Long hostId) {
        Object[] args = new Object[values.size() + 1];
        for (int i = 0; i < values.size(); i++) {
            args[i] = values.get(i);
        }
        args[values.size()] = hostId;
        return args;
    }

    private static Criteria eq(String table, String col, Object value) {
        return new Criteria(new Column(table, col), value, QueryConstants.EQUAL);
    }

    /**
     * Starts a select over base that returns every column of base and of each named table; the
     * caller must add the joins that link those tables.
     */
    private static SelectQuery query(String base, String... tables) {
        SelectQuery sq = new SelectQueryImpl(new Table(base));
        sq.addSelectColumn(new Column(base, "*"));
        for (String t : tables) {
            sq.addSelectColumn(new Column(t, "*"));
        }
        return sq;
    }

    /**
     * Copies every row of every table in from into to, so several single-table fetches can be
     * returned as one result.
     */
    private static void addAll(DataObject to, DataObject from) throws DataAccessException {
        for (Object table : from.getTableNames()) {
            Iterator<Row> it = from.getRows((String) table);
            while (it.hasNext()) {
                to.addRow(it.next());
            }
        }
    }

    /**
     * Reaches the host row from a managed object name through the entity map; VM_OF_MO does the
     * same for a VM and also returns the entity name and MOID from the map.
     */
    private static final String HOST_OF_MO = "SELECT h.* FROM HyperVHostProps h INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=h.HOSTID INNER JOIN ManagedObject mo ON mo.MOID=e.MOID WHERE mo.NAME=?";
    private static final String VM_OF_MO = "SELECT v.*, e.ENTITYNAME, e.MOID FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=v.VMID INNER JOIN ManagedObject mo ON mo.MOID=e.MOID WHERE mo.NAME=?";

    // ------------------------------------------------------------------ hosts

    /** Whether the device is a Hyper-V host or VM (its virtual type or its device type says so). */
    public static boolean isHyperV(OpManagerObject opmObj) {
        if (opmObj == null) {
            return false;
        }
        String vType = opmObj.getVirtualType();
        String type = opmObj.getType();
        // True when the virtual type starts with HyperV, when the device type equals HyperVServer
        // in any case, or when the type starts with HyperV exactly as written: type hypervserver
        // passes the second test, while hyperv-node fails both type tests.
        return (vType != null && vType.startsWith("HyperV")) || "HyperVServer".equalsIgnoreCase(type) || (type != null && type.startsWith("HyperV"));
    }

    /** The host of that managed object name: HOSTID, SCAN_INTERVAL, AUTOVM_DISCOVERY and the rest of its row. */
    public Properties getHyperVHostProps(String moName) {
        // Copies only non-null columns, because Properties, being a Hashtable, rejects null
        // values; with no matching host the result is empty.
        Properties props = new Properties();
        List<Map> hosts = rows(HOST_OF_MO, moName);
        if (!hosts.isEmpty()) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) hosts.get(0)).entrySet()) {
                if (e.getValue() != null) {
                    props.put(e.getKey(), e.getValue());
                }
            }
        }
        return props;
    }

    /** The host's id, -1 when the managed object is no Hyper-V host. */
    public long getHyperVHostID(String moName) {
        List<Map> hosts = rows(HOST_OF_MO, moName);
        // Uses the first matching host; its HOSTID column is read as a Number.
        return hosts.isEmpty() ? -1L : ((Number) hosts.get(0).get("HOSTID")).longValue();
    }

    /** The host's properties for its snapshot page. */
    public Map getHyperVHostDetails(String moName) {
        Map details = new HashMap();
        List<Map> hosts = rows(HOST_OF_MO, moName);
        if (hosts.isEmpty()) {
            return details;
        }
        Map<String, Object> h = hosts.get(0);
        // Starts from every column of the host row, then adds display fields: NUMOFCPUCORES 8 with
        // CPUMODEL X gives CPUCORES "8 x X".
        details.putAll(h);
        Object cores = h.get("NUMOFCPUCORES");
        details.put("CPUCORES", cores + " x " + h.get("CPUMODEL"));
        Object mem = h.get("MEMCAPACITYMB");
        // Memory from 1024 MB up is shown in whole GB by integer division, below that in MB: 1536
        // gives "1 GB" and 1023 gives "1023 MB"; a non-numeric value adds no MEMCAPACITY.
        if (mem instanceof Number) {
            long mb = ((Number) mem).longValue();
            details.put("MEMCAPACITY", mb > 1023 ? (mb / 1024) + " GB" : mb + " MB");
        }
        return details;
    }

    /** The host of that managed object name with its CPU, disk and NIC rows. */
    public DataObject getHyperVHostDetailsDO(String moName) throws DataAccessException {
        // Selects all columns of the host, its entity map row and its managed object, joining host
        // to map on HOSTID=ENTITYID and map to managed object on MOID, filtered by the managed
        // object's NAME.
        SelectQuery sq = query(HOSTP, EMAP, "ManagedObject");
        sq.addJoin(new Join(HOSTP, EMAP, new String[] {"HOSTID"}, new String[] {"ENTITYID"}, Join.INNER_JOIN));
        sq.addJoin(new Join(EMAP, "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("ManagedObject", "NAME", moName));
        return DataAccess.get(sq);
    }

    /** The host of that name with its CPU, disk and NIC rows, as discovery stores them. */
    public DataObject getHyperVHostObjectDO(String hostName) throws DataAccessException {
        // Looks the host up by its HOSTNAME column, not by managed object name, then merges its
        // row with its CPU, disk and NIC rows.
        DataObject host = DataAccess.get(HOSTP, eq(HOSTP, "HOSTNAME", hostName));
        DataObject dObj = new WritableDataObject();
        addAll(dObj, host);
        // Only the first host row supplies the HOSTID for the child fetches; with no host row the
        // result stays empty.
        Row h = host.getRow(HOSTP);
        if (h != null) {
            Object hostId = h.get("HOSTID");
            addAll(dObj, DataAccess.get(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), eq(HyperVTables.HYPERVHOSTCPUINSTANCE.NAME(), "HOSTID", hostId)));
            addAll(dObj, DataAccess.get(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), eq(HyperVTables.HYPERVHOSTDISKPROPS.NAME(), "HOSTID", hostId)));
            addAll(dObj, DataAccess.get(HyperVTables.HYPERVHOSTNICPROPS.NAME(), eq(HyperVTables.HYPERVHOSTNICPROPS.NAME(), "HOSTID", hostId)));
        }
        return dObj;
    }

    public List<Map> getHyperVHostDiskDetails(long hostId) {
        return rows("SELECT DISKNAME, CAPACITYINMB, FREESPACEINMB FROM HyperVHostDiskProps WHERE HOSTID=?", hostId);
    }

    public List<Map> getHyperVHostNICDetails(long hostId) {
        return rows("SELECT NICNAME, DESCRIPTION, MACADDRESS, DRIVERNAME FROM HyperVHostNICProps WHERE HOSTID=?", hostId);
    }

    /** The resource shares of the host's VMs. */
    public List<Map> getHyperVResourceSharingForHost(long hostId) {
        // Resource shares are joined to VM rows so they can be filtered by the VMs' HOSTID and
        // labelled with VMNAME.
        return rows("SELECT v.VMNAME, r.CPURESERVATIONMHZ, r.CPULIMITMHZ, r.MEMRESERVATIONMB, r.MEMLIMITMB FROM HyperVVMResSharing r INNER JOIN HyperVVMProps v ON v.VMID=r.VMID WHERE v.HOSTID=?", hostId);
    }

    /** The hosts with their managed objects. */
    public List<Map> getHyperVHostList(HttpServletRequest request) {
        // The inner joins keep only hosts that have an entity map row and a managed object; rows
        // are sorted by display name.
        return rows("SELECT mo.NAME, mo.DISPLAYNAME, mo.STATUS, h.* FROM HyperVHostProps h INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=h.HOSTID INNER JOIN ManagedObject mo ON mo.MOID=e.MOID ORDER BY mo.DISPLAYNAME");
    }

    /** The disks of every host. */
    public List<Map> getHyperVDiskList() {
        return rows("SELECT h.HOSTNAME, d.DISKNAME, d.CAPACITYINMB, d.FREESPACEINMB FROM HyperVHostDiskProps d INNER JOIN HyperVHostProps h ON h.HOSTID=d.HOSTID ORDER BY h.HOSTNAME");
    }

    /** Per host (display name), its disks: DISKNAME, CAPACITY_MB, FREESPACE_MB. */
    public List<Map> getAllHostsDiskMapping(Long customerSiteId) {
        // The site filter and its placeholder are added together with the matching argument, so
        // the SQL and the argument list agree in both cases.
        String sql = "SELECT mo.DISPLAYNAME, d.DISKNAME, d.CAPACITYINMB, d.FREESPACEINMB FROM HyperVHostDiskProps d INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=d.HOSTID INNER JOIN ManagedObject mo ON mo.MOID=e.MOID"
                + (customerSiteId != null ? " WHERE mo.SITEID=?" : "") + " ORDER BY mo.DISPLAYNAME";
        List<Map> rows = customerSiteId != null ? rows(sql, customerSiteId) : rows(sql);
        // Groups disks by display name in first-seen order, which follows the ORDER BY: rows (A,
        // C:), (A, D:), (B, C:) give A with two disks, then B with one; hosts sharing a display
        // name end up in one group.
        Map<String, List<Map<String, Object>>> byHost = new LinkedHashMap<String, List<Map<String, Object>>>();
        for (Map<String, Object> r : rows) {
            String host = String.valueOf(r.get("DISPLAYNAME"));
            List<Map<String, Object>> disks = byHost.get(host);
            if (disks == null) {
                disks = new ArrayList<Map<String, Object>>();
                byHost.put(host, disks);
            }
            Map<String, Object> disk = new HashMap<String, Object>();
            disk.put("DISKNAME", r.get("DISKNAME"));
            disk.put("CAPACITY_MB", r.get("CAPACITYINMB"));
            disk.put("FREESPACE_MB", r.get("FREESPACEINMB"));
            disks.add(disk);
        }
        List<Map> report = new ArrayList<Map>();
        // Each report entry carries the display name under HOSTNAME and its disk list under
        // subTableData.
        for (Map.Entry<String, List<Map<String, Object>>> e : byHost.entrySet()) {
            Map<String, Object> host = new HashMap<String, Object>();
            host.put("HOSTNAME", e.getKey());
            host.put("subTableData", e.getValue());
            report.add(host);
        }
        return report;
    }

    /** Number of VMs of the host and of those monitored as devices. */
    public Map<String, Object> getEntitiesCountOfHost(String hostMOName) {
        Map<String, Object> counts = new HashMap<String, Object>();
        long hostId = getHyperVHostID(hostMOName);
        List<Map> vms = rows("SELECT e.MOID FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=v.VMID WHERE v.HOSTID=?", hostId);
        int monitored = 0;
        for (Map<String, Object> vm : vms) {
            Object moid = vm.get("MOID");
            // Only a positive MOID counts as monitored, so a VM stored as NOT_MONITORED or without
            // a MOID adds to NoOfVm alone.
            if (moid instanceof Number && ((Number) moid).longValue() > 0) {
                monitored++;
            }
        }
        counts.put("NoOfVm", vms.size());
        counts.put("MonitoringVm", monitored);
        return counts;
    }

    /** Managed object ids of every Hyper-V host and VM. */
    public List<Long> getAllHypervMOID() {
        List<Long> moids = new ArrayList<Long>();
        // MOID>0 leaves out VMs stored as NOT_MONITORED.
        for (Map<String, Object> r : rows("SELECT MOID FROM HyperVEntityMOMap WHERE MOID>0")) {
            moids.add(((Number) r.get("MOID")).longValue());
        }
        return moids;
    }

    /**
     * The WMI credential mapped to the host's managed object: userName and password; null when
     * none is.
     */
    public Properties getAssociatedHyperVHostCredential(String hostMOName) {
        // Matches credentials through the WMI credential map of the managed object named
        // hostMOName; when several are mapped, only the first row returned is used.
        List<Map> creds = rows("SELECT c.USERNAME, c.PASSWORD FROM WMICredentialMap m INNER JOIN ManagedObject mo ON mo.MOID=m.MOID INNER JOIN CommonCredential c ON c.CREDENTIALID=m.CREDENTIALID WHERE mo.NAME=?", hostMOName);
        if (creds.isEmpty()) {
            return null;
        }
        Properties props = new Properties();
        props.setProperty("userName", String.valueOf(creds.get(0).get("USERNAME")));
        props.setProperty("password", String.valueOf(creds.get(0).get("PASSWORD")));
        return props;
    }

    /** Hosts, VMs and their states for the virtualization tab. */
    public Map getHyperVLeftTabDetails(HttpServletRequest request) {
        Map toReturn = new HashMap();
        List<Map> hosts = new ArrayList<Map>();
        List<Map> vms = new ArrayList<Map>();
        // The inner join keeps only map rows whose MOID matches a managed object; each such row
        // becomes its own entry with Count 1, so nothing is summed here.
        for (Map<String, Object> r : rows("SELECT e.ENTITYTYPE, mo.STATUS FROM HyperVEntityMOMap e INNER JOIN ManagedObject mo ON mo.MOID=e.MOID")) {
            Map im = new HashMap();
            int status = ((Number) r.get("STATUS")).intValue();
            im.put("Status", String.valueOf(status));
            im.put("Count", "1");
            im.put("Label", SeverityInfo.getInstance().getName(status));
            // Every entity type other than HOST_TYPE is listed under the virtual machines.
            if (HOST_TYPE.equals(r.get("ENTITYTYPE"))) {
                hosts.add(im);
            } else {
                vms.add(im);
            }
        }
        toReturn.put("HyperV Servers", hosts.toArray());
        toReturn.put("Virtual Machines", vms.toArray());
        return toReturn;
    }

    /** The host of that managed object name and its VMs, as nodes and links of its map. */
    public Map getHyperVMapRelation(String moName) {
        Map relation = new HashMap();
        long hostId = getHyperVHostID(moName);
        // A name that is not a Hyper-V host gives an empty map without nodes or links keys.
        if (hostId < 0) {
            return relation;
        }
        List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
        Map<String, Object> host = new HashMap<String, Object>();
        host.put("id", hostId);
        host.put("name", moName);
        host.put("type", HOST_TYPE);
        nodes.add(host);
        for (Map<String, Object> vm : getHyperVVMListForHost(hostId)) {
            Map<String, Object> node = new HashMap<String, Object>();
            node.put("id", vm.get("VMID"));
            // getHyperVVMListForHost left-joins managed objects, so a VM without one has no NAME
            // and is labelled with its VMNAME instead.
            node.put("name", vm.get("NAME") != null ? vm.get("NAME") : vm.get("VMNAME"));
            node.put("type", VM_TYPE);
            node.put("powerState", vm.get("POWERSTATE"));
            nodes.add(node);
            Map<String, Object> link = new HashMap<String, Object>();
            // Each link runs from the host node's id, its HOSTID, to the VM node's id, its VMID.
            link.put("source", hostId);
            link.put("target", vm.get("VMID"));
            links.add(link);
        }
        relation.put("nodes", nodes);
        relation.put("links", links);
        return relation;
    }

    // ------------------------------------------------------------------ VMs

    public long getHyperVVMID(String moName) {
        // Uses the first VM matching the managed object name, or -1 when there is none.
        List<Map> vms = rows(VM_OF_MO, moName);
        return vms.isEmpty() ? -1L : ((Number) vms.get(0).get("VMID")).longValue();
    }

    public Map getHyperVVMDetails(String moName) {
        Map details = new HashMap();
        List<Map> vms = rows(VM_OF_MO, moName);
        if (!vms.isEmpty()) {
            // Copies all VM columns plus ENTITYNAME and MOID, then sets HOSTNAME to the host's
            // managed object name, which takes a second query.
            details.putAll(vms.get(0));
            details.put("HOSTNAME", getHyperVVMHostMOName(moName));
        }
        return details;
    }

    /** The managed object name of the VM's host, or null. */
    public String getHyperVVMHostMOName(String vmMOName) {
        // Joins the entity map twice: from VMID to the VM's managed object, matched by name, and
        // from HOSTID to the host's managed object, whose NAME is returned.
        List<Map> r = rows("SELECT hmo.NAME FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap ve ON ve.ENTITYID=v.VMID INNER JOIN ManagedObject vmo ON vmo.MOID=ve.MOID "
                + "INNER JOIN HyperVEntityMOMap he ON he.ENTITYID=v.HOSTID INNER JOIN ManagedObject hmo ON hmo.MOID=he.MOID WHERE vmo.NAME=?", vmMOName);
        return r.isEmpty() ? null : (String) r.get(0).get("NAME");
    }

    /** hostmoname, ishostmanaged and vmUUID of the VM of that managed object name. */
    public Map<String, String> getVMDetails(String moName) {
        Map<String, String> details = new HashMap<String, String>();
        List<Map> r = rows("SELECT v.UUID, hmo.NAME, hmo.MANAGED FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap ve ON ve.ENTITYID=v.VMID INNER JOIN ManagedObject vmo ON vmo.MOID=ve.MOID "
                + "INNER JOIN HyperVEntityMOMap he ON he.ENTITYID=v.HOSTID INNER JOIN ManagedObject hmo ON hmo.MOID=he.MOID WHERE vmo.NAME=?", moName);
        // The map stays empty when the VM or its host has no managed object, since both joins are
        // inner; ishostmanaged holds the host's MANAGED column as text.
        if (!r.isEmpty()) {
            details.put("hostmoname", (String) r.get(0).get("NAME"));
            details.put("ishostmanaged", String.valueOf(r.get(0).get("MANAGED")));
            details.put("vmUUID", (String) r.get(0).get("UUID"));
        }
        return details;
    }

    public List<Map> getHyperVVMListForHost(long hostId) {
        // The left join keeps VMs without a managed object, with NAME, DISPLAYNAME and STATUS
        // null; rows are sorted by VMNAME.
        return rows("SELECT v.*, mo.NAME, mo.DISPLAYNAME, mo.STATUS FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=v.VMID LEFT JOIN ManagedObject mo ON mo.MOID=e.MOID WHERE v.HOSTID=? ORDER BY v.VMNAME", hostId);
    }

    /** The host's VMs with their managed objects. */
    public DataObject getHyperVVMListForHostDO(Long hostId) throws DataAccessException {
        SelectQuery sq = query(VMP, EMAP, "ManagedObject");
        sq.addJoin(new Join(VMP, EMAP, new String[] {"VMID"}, new String[] {"ENTITYID"}, Join.INNER_JOIN));
        // A left join here too, so unmonitored VMs are included, while the inner join to the map
        // leaves out a VM without a map row.
        sq.addJoin(new Join(EMAP, "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, Join.LEFT_JOIN));
        sq.setCriteria(eq(VMP, "HOSTID", hostId));
        return DataAccess.get(sq);
    }

    /** Every VM with its entity map row. */
    public DataObject getHyperVVMListDO() throws DataAccessException {
        SelectQuery sq = query(VMP, EMAP);
        sq.addJoin(new Join(VMP, EMAP, new String[] {"VMID"}, new String[] {"ENTITYID"}, Join.INNER_JOIN));
        return DataAccess.get(sq);
    }

    /** The VMs with their managed objects and hosts. */
    public List<Map> getHyperVVMList(HttpServletRequest request) {
        // The inner join on managed objects keeps only VMs that are devices; the host join is
        // left, so HOSTNAME is null when the host row is absent.
        return rows("SELECT v.*, mo.NAME, mo.DISPLAYNAME, mo.STATUS, h.HOSTNAME FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=v.VMID INNER JOIN ManagedObject mo ON mo.MOID=e.MOID LEFT JOIN HyperVHostProps h ON h.HOSTID=v.HOSTID ORDER BY mo.DISPLAYNAME");
    }

    /** The monitored VMs: display name, name, address, power state, virtual CPUs, memory, host. */
    public List<List<String>> getAllVMList(Long customerSiteId) {
        // IPADDRESS comes from the topology row with the same name as the managed object; the
        // optional site filter adds its placeholder together with its argument.
        String sql = "SELECT mo.NAME, mo.DISPLAYNAME, t.IPADDRESS, v.POWERSTATE, v.NUMOFVCPUS, v.MEMCAPACITYMB, h.HOSTNAME FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=v.VMID "
                + "INNER JOIN ManagedObject mo ON mo.MOID=e.MOID LEFT JOIN TopoObject t ON t.NAME=mo.NAME LEFT JOIN HyperVHostProps h ON h.HOSTID=v.HOSTID" + (customerSiteId != null ? " WHERE mo.SITEID=?" : "");
        List<List<String>> report = new ArrayList<List<String>>();
        for (Map<String, Object> r : customerSiteId != null ? rows(sql, customerSiteId) : rows(sql)) {
            // Each VM becomes a list of seven strings in a fixed column order; String.valueOf
            // turns any null column into the text null.
            List<String> vm = new ArrayList<String>();
            vm.add(String.valueOf(r.get("DISPLAYNAME")));
            vm.add(String.valueOf(r.get("NAME")));
            vm.add(String.valueOf(r.get("IPADDRESS")));
            vm.add(String.valueOf(r.get("POWERSTATE")));
            vm.add(String.valueOf(r.get("NUMOFVCPUS")));
            Object mem = r.get("MEMCAPACITYMB");
            long mb = mem instanceof Number ? ((Number) mem).longValue() : 0L;
            // From 1024 MB up the whole GB number is given with no unit, below that the MB value
            // with the unit text: 4096 gives 4, 1536 gives 1, and 512 gives 512 followed by the
            // bracketed unit; a missing value counts as 0.
            vm.add(mb / 1024 != 0 ? Long.toString(mb / 1024) : mb + " [" + NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte") + "]");
            vm.add(String.valueOf(r.get("HOSTNAME")));
            report.add(vm);
        }
        return report;
    }

    public List<Map> getHyperVDiskShareForVM(long vmId) {
        return rows("SELECT DISKNAME, DISKPATH FROM HyperVVMDiskShare WHERE VMID=?", vmId);
    }

    public List<Map> getHyperVNICForVM(long vmId) {
        return rows("SELECT NICNAME FROM HyperVVMNICProps WHERE VMID=?", vmId);
    }

    /** The VM of that UUID with its CPU, disk, NIC and resource rows, as discovery stores them. */
    public DataObject getHyperVVMObjectDO(String uuid) throws DataAccessException {
        // Finds the VM by UUID; only the first matching row's VMID drives the fetches from the
        // four VM tables beside HyperVVMProps.
        DataObject vm = DataAccess.get(VMP, eq(VMP, "UUID", uuid));
        DataObject dObj = new WritableDataObject();
        addAll(dObj, vm);
        Row v = vm.getRow(VMP);
        if (v != null) {
            Object vmId = v.get("VMID");
            for (HyperVTables t : new HyperVTables[] {HyperVTables.HYPERVVMCPUINSTANCE, HyperVTables.HYPERVVMDISKSHARE, HyperVTables.HYPERVVMNICPROPS, HyperVTables.HYPERVVMRESSHARING}) {
                addAll(dObj, DataAccess.get(t.NAME(), eq(t.NAME(), "VMID", vmId)));
            }
        }
        return dObj;
    }

    /** The host's VMs (HyperVVMProps rows). */
    public DataObject getVmManagedObjectDO(Long hostId) throws DataAccessException {
        return DataAccess.get(VMP, eq(VMP, "HOSTID", hostId));
    }

    /** UUID to managed object id of the host's VMs. */
    public Map<String, Long> getAllVMsForHost(Long hostId) {
        Map<String, Long> vms = new HashMap<String, Long>();
        // A VM without a numeric MOID maps to NOT_MONITORED; a repeated UUID keeps the value of
        // the last row.
        for (Map<String, Object> r : rows("SELECT v.UUID, e.MOID FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=v.VMID WHERE v.HOSTID=?", hostId)) {
            Object moid = r.get("MOID");
            vms.put((String) r.get("UUID"), moid instanceof Number ? ((Number) moid).longValue() : NOT_MONITORED);
        }
        return vms;
    }

    /** UUIDs of the host's VMs that could not be discovered as devices. */
    public List<String> getNetworkDiscoverFailedDevices(Long hostId) {
        List<String> uuids = new ArrayList<String>();
        // A missing MOID and any value at or below zero, such as NOT_MONITORED, both count as
        // failed.
        for (Map<String, Object> r : rows("SELECT v.UUID FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=v.VMID WHERE v.HOSTID=? AND (e.MOID IS NULL OR e.MOID<=0)", hostId)) {
            uuids.add((String) r.get("UUID"));
        }
        return uuids;
    }

    /** UUIDs of the host's VMs that discovery keeps. */
    public List<String> getAlreadyDiscoveredVMUUIDForHost(long hostId) {
        List<String> uuids = new ArrayList<String>();
        // A null MARKFORDELETE counts as kept, so only rows flagged by updateMarkForDelete drop
        // out.
        for (Map<String, Object> r : rows("SELECT UUID FROM HyperVVMProps WHERE HOSTID=? AND (MARKFORDELETE IS NULL OR MARKFORDELETE=FALSE)", hostId)) {
            uuids.add((String) r.get("UUID"));
        }
        return uuids;
    }

    /** Managed object names of the host's VMs with those UUIDs. */
    public List<String> getVmManagedObjectNames(List<String> uuids, Long hostId) {
        List<String> names = new ArrayList<String>();
        // Takes the MONAME list from the combined lookup; the MOIDs it also fetches are not used
        // here.
        for (Object name : getVmManagedObjectNamesAndMOID(uuids, hostId).get("MONAME")) {
            names.add((String) name);
        }
        return names;
    }

    /** MONAME and MOID lists of the host's VMs with those UUIDs that are devices. */
    public Map<String, List> getVmManagedObjectNamesAndMOID(List<String> uuids, Long hostId) {
        Map<String, List> result = new HashMap<String, List>();
        List<String> names = new ArrayList<String>();
        List<Long> moids = new ArrayList<Long>();
        // No query runs for a null or empty list; both keys are always present, holding empty
        // lists when nothing matches.
        if (uuids != null && !uuids.isEmpty()) {
            // The inner join to managed objects keeps only VMs that are devices; names and MOIDs
            // are added in pairs, so the two lists line up by index.
            for (Map<String, Object> r : rows("SELECT mo.NAME, mo.MOID FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=v.VMID INNER JOIN ManagedObject mo ON mo.MOID=e.MOID WHERE v.UUID IN (" + in(uuids.size()) + ") AND v.HOSTID=?", withHost(uuids, hostId))) {
                names.add((String) r.get("NAME"));
                moids.add(((Number) r.get("MOID")).longValue());
            }
        }
        result.put("MONAME", names);
        result.put("MOID", moids);
        return result;
    }

    /** Marks the host's VMs with those UUIDs as gone from the host. */
    public void updateMarkForDelete(List<String> uuids, Long hostId) throws DataAccessException {
        if (uuids == null || uuids.isEmpty()) {
            return;
        }
        UpdateQueryImpl uq = new UpdateQueryImpl(VMP);
        uq.setUpdateColumn("MARKFORDELETE", Boolean.TRUE);
        // Limits the update to rows whose UUID is in the list and whose HOSTID is this host, so
        // the same UUID under another host keeps its flag.
        uq.setCriteria(new Criteria(new Column(VMP, "UUID"), uuids.toArray(), QueryConstants.IN).and(eq(VMP, "HOSTID", hostId)));
        DataAccess.update(uq);
    }

    /**
     * The VMs with those UUIDs that are stored under another host, having moved to this one:
     * toDeleteEntityIDs, toDeleteUUIDs and uuidVsMOID.
     */
    public Map checkIfUUIDsAlreadyExist(List uuids, Long hostId) {
        Map result = new HashMap();
        List<Long> entityIds = new ArrayList<Long>();
        List<String> found = new ArrayList<String>();
        Map<String, Long> uuidVsMOID = new HashMap<String, Long>();
        if (uuids != null && !uuids.isEmpty()) {
            // HOSTID<>? finds the given UUIDs stored under any other host: a VM that moved from
            // host 3 and is checked for host 7 returns its old VMID, its UUID and its MOID.
            for (Map<String, Object> r : rows("SELECT v.VMID, v.UUID, e.MOID FROM HyperVVMProps v INNER JOIN HyperVEntityMOMap e ON e.ENTITYID=v.VMID WHERE v.UUID IN (" + in(uuids.size()) + ") AND v.HOSTID<>?", withHost(uuids, hostId))) {
                entityIds.add(((Number) r.get("VMID")).longValue());
                found.add((String) r.get("UUID"));
                Object moid = r.get("MOID");
                // A missing MOID maps to NOT_MONITORED; toDeleteEntityIDs and toDeleteUUIDs line
                // up by index.
                uuidVsMOID.put((String) r.get("UUID"), moid instanceof Number ? ((Number) moid).longValue() : NOT_MONITORED);
            }
        }
        result.put("toDeleteEntityIDs", entityIds);
        result.put("toDeleteUUIDs", found);
        result.put("uuidVsMOID", uuidVsMOID);
        return result;
    }

    /** Deletes the VMs' rows and their entity map rows. */
    public void deleteFromEntityMOMap(List<Long> entityIds) throws Exception {
        if (entityIds == null || entityIds.isEmpty()) {
            return;
        }
        // A VM's VMID equals its ENTITYID, so the same ids filter both the VM tables and the map.
        Object[] ids = entityIds.toArray();
        // Deletes the CPU, disk, NIC and resource rows first, then the VM rows, and the map rows
        // last; an exception stops the remaining deletes and goes to the caller.
        for (HyperVTables t : new HyperVTables[] {HyperVTables.HYPERVVMCPUINSTANCE, HyperVTables.HYPERVVMDISKSHARE, HyperVTables.HYPERVVMNICPROPS, HyperVTables.HYPERVVMRESSHARING, HyperVTables.HYPERVVMPROPS}) {
            DataAccess.delete(new Criteria(new Column(t.NAME(), "VMID"), ids, QueryConstants.IN));
        }
        DataAccess.delete(new Criteria(new Column(EMAP, "ENTITYID"), ids, QueryConstants.IN));
    }

    /** The managed objects of VMs gone from Hyper-V become plain devices again. */
    public void updatePolledDataParamsAndVirtualType(List<String> moNames) {
        if (moNames == null) {
            return;
        }
        // A failure for one name is logged and the loop goes on with the next name.
        for (String moName : moNames) {
            try {
                VirtualizationUtil.updateEntityMODefParams(moName);
            } catch (Exception ex) {
                VirtualLogger.logHyperVError(1, "HyperVUtil :: resetting " + moName, ex);
            }
        }
    }

    /** A VM's device takes the type of its operating system. */
    public void updateTypeAndVendorForHyperVVM(String osType, OpManagerObject opmObj) {
        String os = osType != null ? osType.toLowerCase() : "";
        // Matches OS text case-insensitively, or the bare codes 2 and 3: Windows Server gives
        // Windows and 3 gives Linux; anything else, including a null osType, keeps the current
        // type unless it is null or Unknown, which becomes HyperV-VM.
        if (os.contains("windows") || "2".equals(os)) {
            opmObj.setType("Windows");
        } else if (os.contains("linux") || "3".equals(os)) {
            opmObj.setType("Linux");
        } else if (opmObj.getType() == null || opmObj.getType().equalsIgnoreCase("Unknown")) {
            opmObj.setType(VM_TYPE);
        }
    }

    // ------------------------------------------------------------------ VM tasks and mapping

    /** Runs a power task (12 on, 13 off) on the VM: success, or error with the reason. */
    public Map<String, String> executeTask(int taskId, String moName) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            // A HyperVTaskException message goes to infoerror as is, and other exceptions are
            // logged and reported with the generic failure text, so the map holds exactly one of
            // success, infoerror or error.
            HyperVTask.getInstance().executeHyperVTask(moName, Boolean.TRUE, taskId);
            result.put("success", NmsUtil.GetString("webclient.vimonitor.powerops.success"));
        } catch (HyperVTask.HyperVTaskException ex) {
            result.put("infoerror", ex.getMessage());
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "HyperVUtil :: task " + taskId + " on " + moName + " failed", ex);
            result.put("error", NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }
        return result;
    }

    /** Monitors the VM as the device at that address: result and status. */
    public Map<String, String> mapVMWithMO(String ipAddress, Long entityId, String[] credentials, String netmask) {
        Map<String, String> result = new HashMap<String, String>();
        // result starts as false so every early return below reports failure; only the final step
        // sets it to true.
        result.put("result", "false");
        try {
            // A value that is not a valid IP is taken as a host name and resolved; when the
            // resolved value is still not valid, the VM is reported unreachable.
            String resolvedIP = VirtualizationUtil.isValidIPAddress(ipAddress) ? ipAddress : WatchUtil.getIP(ipAddress);
            if (!VirtualizationUtil.isValidIPAddress(resolvedIP)) {
                result.put("status", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new Object[] {ipAddress}));
                return result;
            }
            List<Map> vm = rows("SELECT e.ENTITYNAME, e.MOID, v.OSNAME FROM HyperVEntityMOMap e INNER JOIN HyperVVMProps v ON v.VMID=e.ENTITYID WHERE e.ENTITYID=?", entityId);
            if (vm.isEmpty()) {
                result.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
                return result;
            }
            // A positive MOID means the VM is already a device and is refused with that MOID in
            // the message; a null or NOT_MONITORED MOID lets mapping go on.
            Object existing = vm.get(0).get("MOID");
            if (existing instanceof Number && ((Number) existing).longValue() > 0) {
                result.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.exists"), existing));
                return result;
            }
            String displayName = (String) vm.get(0).get("ENTITYNAME");
            Map updateProps = new HashMap();
            updateProps.put("updtObject", Boolean.FALSE);
            Map discovery = VirtualizationUtil.discoverDevice(displayName, resolvedIP, credentials, VirtualizationUtil.isNullOrBlank(netmask) ? "255.255.255.0" : netmask, updateProps);
            Long newMoid = (Long) discovery.get("moID");
            String newMOName = (String) discovery.get("name");
            // Discovery must return a name and result TRUE; otherwise its message becomes the
            // status.
            if (newMOName == null || !Boolean.TRUE.equals(discovery.get("result"))) {
                result.put("status", (String) discovery.get("message"));
                return result;
            }
            // A device already tied to any virtual server is refused, so it is not mapped to this
            // VM as well.
            if (VirtualizationUtil.isDeviceMappedToAnyVirtualServer(newMoid)) {
                result.put("status", NmsUtil.GetString("webclient.virtual.vm.ip.duplicate"));
                return result;
            }
            // Only after every check does the map row take the new MOID; the device then gets the
            // VM type and is added to the Hyper-V cache.
            UpdateQueryImpl uq = new UpdateQueryImpl(EMAP);
            uq.setUpdateColumn("MOID", newMoid);
            uq.setCriteria(eq(EMAP, "ENTITYID", entityId));
            DataAccess.update(uq);
            VirtualizationUtil.applyMOType(newMOName, VM_TYPE);
            List<Long> added = new ArrayList<Long>();
            added.add(newMoid);
            VirtualDeviceCacheHandler.getInstance().updateHyperVCacheDisc(added, null);
            result.put("result", "true");
            result.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.success"), displayName, ipAddress));
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "HyperVUtil :: mapping the VM " + entityId + " to " + ipAddress + " failed", ex);
            result.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.failed"));
        }
        return result;
    }

    /** Stops monitoring the VM as a device: result and status. */
    public Map<String, String> unMapEntity(Long entityId) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("result", "false");
        // The failure result and message stand for every early return and for any exception.
        result.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
        try {
            // A left join, so a VM without a managed object is still found and reported as having
            // no address.
            List<Map> vm = rows("SELECT e.ENTITYTYPE, mo.NAME, mo.MOID FROM HyperVEntityMOMap e LEFT JOIN ManagedObject mo ON mo.MOID=e.MOID WHERE e.ENTITYID=?", entityId);
            // An unknown entity id or a host entity leaves the failure result unchanged.
            if (vm.isEmpty() || !VM_TYPE.equals(vm.get(0).get("ENTITYTYPE"))) {
                return result;
            }
            String moName = (String) vm.get(0).get("NAME");
            if (moName == null) {
                result.put("status", NmsUtil.GetString("webclient.virtual.vm.noip"));
                return result;
            }
            UpdateQueryImpl uq = new UpdateQueryImpl(EMAP);
            // Resets the map row to NOT_MONITORED before resetting the device and removing it from
            // the cache, which uses the MOID read before this update.
            uq.setUpdateColumn("MOID", NOT_MONITORED);
            uq.setCriteria(eq(EMAP, "ENTITYID", entityId));
            DataAccess.update(uq);
            VirtualizationUtil.updateEntityMODefParams(moName);
            VirtualDeviceCacheHandler.getInstance().removeHyperVDevice(((Number) vm.get(0).get("MOID")).longValue());
            result.put("result", "true");
            result.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "HyperVUtil :: unmapping the VM " + entityId + " failed", ex);
        }
        return result;
    }
}
