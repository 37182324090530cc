package com.calvodex.opmanager.server.sdn;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Views of the Cisco ACI fabrics kept by {@link ACIDBHandler}: inventory, nodes, topology,
 * tenants, endpoint groups and their endpoints, and the faults read live from the APIC. The
 * controller, spine and leaf nodes are devices of the SDN device types.
 */
public class ACIUtil {

    private static final ACIUtil INSTANCE = new ACIUtil();

    public static final String APIC_TYPE = "Cisco APIC";
    public static final String SPINE_TYPE = "Cisco ACI Spine";
    public static final String LEAF_TYPE = "Cisco ACI Leaf";
    static final List<String> SDN_TYPES = Arrays.asList(APIC_TYPE, SPINE_TYPE, LEAF_TYPE);

    public static ACIUtil getInstance() {
        return INSTANCE;
    }

    private static List<Map<String, Object>> rows(String sql, Object... values) {
        return ACIDBHandler.rows(sql, values);
    }

    /** The id of the ACI of that managed object name (its APIC's moid), or null. */
    private static Long aciIdOf(String aciName) {
        List<Map<String, Object>> r = rows("SELECT ACIID FROM ACIObject WHERE NAME=?", aciName);
        return r.isEmpty() ? null : ((Number) r.get(0).get("ACIID")).longValue();
    }

    // ------------------------------------------------------------------ types and parents

    public boolean isSDNDT(String deviceType) {
        return deviceType != null && SDN_TYPES.contains(deviceType);
    }

    public boolean isACIObject(String moName) {
        return aciIdOf(moName) != null;
    }

    public boolean isACIObject(OpManagerObject obj) {
        return obj != null && isACIObject(obj.getName());
    }

    /** The managed object name of the ACI the device is a node of (or is), or null. */
    public String getParentACI(long moid) {
        // The moid is first looked up as a fabric node. When no node has it, it is looked up as
        // the ACI's own id, so a spine, a leaf or the controller all resolve to the same ACI name.
        List<Map<String, Object>> r = rows("SELECT a.NAME FROM ACIFabricObject f INNER JOIN ACIObject a ON a.ACIID=f.ACIID WHERE f.ACIFABRICID=?", moid);
        if (r.isEmpty()) {
            r = rows("SELECT NAME FROM ACIObject WHERE ACIID=?", moid);
        }
        return r.isEmpty() ? null : (String) r.get(0).get("NAME");
    }

    public String getParentACI(ManagedObject mo) {
        return mo == null ? null : getParentACI(mo.getMoID());
    }

    public String getParentACI(OpManagerObject mo) {
        return getParentACI((ManagedObject) mo);
    }

    public String getParentACI(TopoObject mo) {
        return getParentACI((ManagedObject) mo);
    }

    public String getACIOutBandIP(Long moid) {
        List<Map<String, Object>> r = rows("SELECT OUTBANDIP FROM ACIObject WHERE ACIID=?", moid);
        return r.isEmpty() ? null : (String) r.get(0).get("OUTBANDIP");
    }

    /** The address its REST monitors are polled through: its ACI's APIC; its own name otherwise. */
    public String getPollUsing(String moName) {
        // There are three lookups in priority order: the name as an ACI, then as a fabric node's
        // device, then as a tenant. Only the first row is used, so an ACI match wins. With no
        // match, or a null OUTBANDIP, the name itself is returned.
        List<Map<String, Object>> r = rows("SELECT a.OUTBANDIP FROM ACIObject a WHERE a.NAME=? UNION ALL "
                + "SELECT a.OUTBANDIP FROM ACIFabricObject f INNER JOIN ACIObject a ON a.ACIID=f.ACIID INNER JOIN ManagedObject mo ON mo.MOID=f.ACIFABRICID WHERE mo.NAME=? UNION ALL "
                + "SELECT a.OUTBANDIP FROM ACITenants t INNER JOIN ACIObject a ON a.ACIID=t.ACIID WHERE t.NAME=?", moName, moName, moName);
        return r.isEmpty() || r.get(0).get("OUTBANDIP") == null ? moName : (String) r.get(0).get("OUTBANDIP");
    }

    /** Ids of the REST API graphs of the device type. */
    public List<Long> getRESTAPIGraphIDs(String deviceType) {
        List<Long> ids = new ArrayList<Long>();
        try {
            DataObject dObj = RESTAPIUtil.getInstance().getRESTAPIGraphsDO(deviceType);
            Iterator<Row> it = dObj.getRows("GRAPHDETAILS");
            while (it.hasNext()) {
                // GRAPHID must be a Long. A failure is logged, and the ids read before it are
                // still returned.
                ids.add((Long) it.next().get("GRAPHID"));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ACI :: REST API graphs of " + deviceType, ex);
        }
        return ids;
    }

    // ------------------------------------------------------------------ inventory

    /** The number of controllers (apic), switches (fabric), tenants or endpoint groups (epg) in the data object. */
    public int getACIEntityCount(DataObject aciDO, String entity) {
        if (aciDO == null) {
            return 0;
        }
        try {
            if ("tenant".equals(entity)) {
                return aciDO.size("ACITenants");
            }
            if ("epg".equals(entity)) {
                return aciDO.size("ACIEPG");
            }
            int count = 0;
            Iterator<Row> it = aciDO.getRows("ACIFabricObject");
            while (it.hasNext()) {
                // Any entity other than tenant and epg counts fabric rows. "apic" counts
                // controller rows; every other value, including "fabric" or an unknown word,
                // counts the non-controller rows. With 3 controllers, 2 spines and 4 leaves, apic
                // gives 3 and fabric gives 6.
                boolean controller = "controller".equals(it.next().get("ROLE"));
                if ("apic".equals(entity) == controller) {
                    count++;
                }
            }
            return count;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ACI :: entity count " + entity, ex);
            return 0;
        }
    }

    /** Per ACI: name, display name, status and its counts of controllers, spines, leaves, tenants and endpoint groups. */
    public List<Map<String, Object>> getSDNInventory(List<Long> aciIds) {
        List<Map<String, Object>> inventory = new ArrayList<Map<String, Object>>();
        for (Long aciId : aciIds) {
            // The LEFT JOIN keeps an ACI whose managed object row is missing; DISPLAYNAME and
            // STATUS are then null. An unknown ACI id is skipped, so the list can be shorter than
            // aciIds.
            List<Map<String, Object>> a = rows("SELECT a.NAME, mo.DISPLAYNAME, mo.STATUS, a.OUTBANDIP FROM ACIObject a LEFT JOIN ManagedObject mo ON mo.MOID=a.ACIID WHERE a.ACIID=?", aciId);
            if (a.isEmpty()) {
                continue;
            }
            // The row is copied into a LinkedHashMap so the counts come after the row's own
            // columns.
            Map<String, Object> m = new LinkedHashMap<String, Object>(a.get(0));
            for (String role : new String[] {"controller", "spine", "leaf"}) {
                m.put(role + "Count", rows("SELECT ACIFABRICID FROM ACIFabricObject WHERE ACIID=? AND ROLE=?", aciId, role).size());
            }
            m.put("tenantCount", rows("SELECT TENANTID FROM ACITenants WHERE ACIID=?", aciId).size());
            m.put("epgCount", rows("SELECT EPGID FROM ACIEPG WHERE ACIID=?", aciId).size());
            inventory.add(m);
        }
        return inventory;
    }

    private List<Map<String, Object>> nodes(String aciName, String... roles) {
        Long aciId = aciIdOf(aciName);
        List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
        if (aciId == null) {
            return nodes;
        }
        // Rows come sorted by role, then name, and the filter keeps that order. The LEFT JOIN
        // keeps nodes that have no managed object.
        for (Map<String, Object> n : rows("SELECT f.*, mo.NAME AS MONAME, mo.DISPLAYNAME, mo.STATUS FROM ACIFabricObject f LEFT JOIN ManagedObject mo ON mo.MOID=f.ACIFABRICID WHERE f.ACIID=? ORDER BY f.ROLE, f.NAME", aciId)) {
            // When no roles are given, every node is kept.
            if (roles.length == 0 || Arrays.asList(roles).contains(n.get("ROLE"))) {
                nodes.add(n);
            }
        }
        return nodes;
    }

    /** The nodes of the ACI with their role and device status. */
    public List<java.util.Properties> getInfraHealthStat(String aciName) {
        List<java.util.Properties> health = new ArrayList<java.util.Properties>();
        for (Map<String, Object> n : nodes(aciName)) {
            java.util.Properties p = new java.util.Properties();
            for (Map.Entry<String, Object> e : n.entrySet()) {
                // Null columns are left out because Properties cannot hold a null value.
                if (e.getValue() != null) {
                    p.setProperty(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            health.add(p);
        }
        return health;
    }

    public List<Map<String, Object>> getAPICSummary(String aciName) {
        return nodes(aciName, "controller");
    }

    public Map<String, Object> getFabricDetails(String aciName) {
        Map<String, Object> fabric = new HashMap<String, Object>();
        fabric.put("spines", nodes(aciName, "spine"));
        fabric.put("leaves", nodes(aciName, "leaf"));
        return fabric;
    }

    /** Node moid to role for the entity: fabric (spines and leaves), spine, leaf or apic. */
    public Map<Long, String> getFabricRoleMap(String aciName, String entity) {
        Map<Long, String> roles = new LinkedHashMap<Long, String>();
        // "apic" maps to the role "controller". Any other entity is used as the role itself, so an
        // unknown entity gives an empty map.
        String[] wanted = "fabric".equals(entity) ? new String[] {"spine", "leaf"} : ("apic".equals(entity) ? new String[] {"controller"} : new String[] {entity});
        for (Map<String, Object> n : nodes(aciName, wanted)) {
            roles.put(((Number) n.get("ACIFABRICID")).longValue(), (String) n.get("ROLE"));
        }
        return roles;
    }

    /** The nodes of the ACI and the links between them. */
    public Map<String, Object> getACITopoMap(String aciName) {
        Map<String, Object> topo = new HashMap<String, Object>();
        Long aciId = aciIdOf(aciName);
        topo.put("nodes", nodes(aciName));
        // When the name is not an ACI, the links are an empty list rather than a query result.
        topo.put("links", aciId == null ? new ArrayList<Map<String, Object>>() : rows("SELECT SOURCE_MOID, DEST_MOID FROM ACITopology WHERE ACIID=?", aciId));
        return topo;
    }

    // ------------------------------------------------------------------ tenants and endpoint groups

    public List<Map<String, Object>> listACITenants(String aciName) {
        Long aciId = aciIdOf(aciName);
        return aciId == null ? new ArrayList<Map<String, Object>>() : rows("SELECT * FROM ACITenants WHERE ACIID=? ORDER BY TENANTNAME", aciId);
    }

    private Map<String, Object> tenant(String tenantName) {
        // The name is matched as the managed object name or as the APIC tenant name. The query is
        // not limited to one ACI; when several tenants match, the first row is taken.
        List<Map<String, Object>> t = rows("SELECT * FROM ACITenants WHERE NAME=? OR TENANTNAME=?", tenantName, tenantName);
        return t.isEmpty() ? null : t.get(0);
    }

    public Map<String, Object> getTenantSummary(String tenantName) {
        Map<String, Object> t = tenant(tenantName);
        Map<String, Object> summary = new HashMap<String, Object>();
        if (t != null) {
            summary.putAll(t);
            summary.put("epgCount", rows("SELECT EPGID FROM ACIEPG WHERE TENANTID=?", t.get("TENANTID")).size());
        }
        // An unknown tenant gives an empty map.
        return summary;
    }

    /** The tenant's endpoint groups. */
    public Map<String, Object> getTenantChildren(String tenantName) {
        Map<String, Object> children = new HashMap<String, Object>();
        Map<String, Object> t = tenant(tenantName);
        children.put("epgs", t == null ? new ArrayList<Map<String, Object>>() : rows("SELECT * FROM ACIEPG WHERE TENANTID=? ORDER BY NAME", t.get("TENANTID")));
        return children;
    }

    public List<Map<String, Object>> listEndPointGroups(String aciName) {
        Long aciId = aciIdOf(aciName);
        return aciId == null ? new ArrayList<Map<String, Object>>()
                : rows("SELECT g.*, t.TENANTNAME FROM ACIEPG g LEFT JOIN ACITenants t ON t.TENANTID=g.TENANTID WHERE g.ACIID=? ORDER BY g.NAME", aciId);
    }

    /** 1 when the endpoint group exists, -1 when it does not. */
    public int isAuthorizedEPG(Long epgId) {
        return rows("SELECT EPGID FROM ACIEPG WHERE EPGID=?", epgId).isEmpty() ? -1 : 1;
    }

    public List<Map<String, Object>> getEPGMembers(Long epgId) {
        return rows("SELECT m.*, mo.NAME AS MONAME, mo.DISPLAYNAME FROM ACIEPGMembers m LEFT JOIN ManagedObject mo ON mo.MOID=m.MOID WHERE m.EPGID=? ORDER BY m.IP", epgId);
    }

    /** 1 when every endpoint exists, -1 when one does not. */
    public int isAuthorizedEPGMember(List<Long> memberIds) {
        // The loop stops at the first missing endpoint. An empty list gives 1.
        for (Long id : memberIds) {
            if (rows("SELECT MEMBERID FROM ACIEPGMembers WHERE MEMBERID=?", id).isEmpty()) {
                return -1;
            }
        }
        return 1;
    }

    /** The endpoints' addresses (their MAC when they have none), comma separated. */
    public String getEPGMemberNames(List<Long> memberIds) {
        List<String> names = new ArrayList<String>();
        for (Long id : memberIds) {
            for (Map<String, Object> m : rows("SELECT IP, MAC FROM ACIEPGMembers WHERE MEMBERID=?", id)) {
                // The IP is used when it is neither null nor empty. Otherwise the MAC is used,
                // which becomes the text "null" when it is null too.
                names.add(m.get("IP") != null && !"".equals(m.get("IP")) ? String.valueOf(m.get("IP")) : String.valueOf(m.get("MAC")));
            }
        }
        return String.join(",", names);
    }

    /**
     * Starts (action "start") the advanced monitoring of the endpoints, each discovered as a
     * device with its ACI's child credentials, or stops it.
     */
    public boolean updateAdvanceMonitoring(List<Long> memberIds, String action, Map<String, Object> addnlProps) {
        // Any action other than "start" stops the monitoring.
        boolean start = "start".equals(action);
        boolean ok = true;
        for (Long id : memberIds) {
            List<Map<String, Object>> m = rows("SELECT m.IP, m.MOID, a.CHILDCREDENTIALS FROM ACIEPGMembers m INNER JOIN ACIEPG g ON g.EPGID=m.EPGID INNER JOIN ACIObject a ON a.ACIID=g.ACIID WHERE m.MEMBERID=?", id);
            if (m.isEmpty()) {
                ok = false;
                continue;
            }
            Object moid = m.get(0).get("MOID");
            String ip = (String) m.get(0).get("IP");
            // Discovery runs only when starting, when the endpoint has no device yet, and when it
            // has an IP. The IP is given as both name and address, with netmask 255.255.255.0. The
            // child credentials are split on commas, and none gives an empty array.
            if (start && moid == null && ip != null && !ip.isEmpty()) {
                String creds = (String) m.get(0).get("CHILDCREDENTIALS");
                Map r = VirtualizationUtil.discoverDevice(ip, ip, creds != null ? creds.split(",") : new String[0], "255.255.255.0", null);
                moid = r.get("moID");
                // When discovery gives no moID, the result becomes false but the row is still
                // updated, with a null MOID.
                ok &= moid != null;
            }
            // Stopping writes back the stored MOID, so the endpoint keeps its device. The result
            // is true only when every endpoint was found, discovered when needed, and its row
            // updated.
            ok &= ACIDBHandler.update("UPDATE ACIEPGMembers SET ADVANCEMONITORING=?, MOID=? WHERE MEMBERID=?", start, moid, id) > 0;
        }
        return ok;
    }

    // ------------------------------------------------------------------ faults and deletion

    /**
     * The faults the APIC reports for the ACI (by name) or for one of its tenants.
     *
     * @param severity only faults of this severity; null for all
     */
    public List<Map<String, Object>> getACIFaults(String name, String severity) {
        List<Map<String, Object>> faults = new ArrayList<Map<String, Object>>();
        Map<String, Object> t = tenant(name);
        // For a tenant name, its ACI is found through the tenant's ACIID; any other name is taken
        // as an ACI name.
        String aciName = t != null ? rows("SELECT NAME FROM ACIObject WHERE ACIID=?", t.get("ACIID")).stream().map(r -> (String) r.get("NAME")).findFirst().orElse(null) : name;
        List<Map<String, Object>> aci = aciName == null ? new ArrayList<Map<String, Object>>() : rows("SELECT OUTBANDIP, CREDENTIALNAME FROM ACIObject WHERE NAME=?", aciName);
        if (aci.isEmpty()) {
            return faults;
        }
        ACIDiscoveryHandler.ApicClient client = ACIDiscoveryHandler.connect((String) aci.get(0).get("OUTBANDIP"), (String) aci.get(0).get("CREDENTIALNAME"));
        // When no client is returned, the result is an empty list.
        if (client == null) {
            return faults;
        }
        try {
            String tenantDn = t != null ? (String) t.get("DNAME") : null;
            for (JSONObject f : client.classObjects("faultInst")) {
                String dn = f.optString("dn");
                // Faults are kept only when their dn lies under the tenant's dn. The added "/"
                // stops tenant uni/tn-a from matching faults of uni/tn-ab. When the tenant has no
                // DNAME, every fault of the ACI is returned. Severity is compared without regard
                // to case.
                if ((tenantDn != null && !dn.startsWith(tenantDn + "/")) || (severity != null && !severity.equalsIgnoreCase(f.optString("severity")))) {
                    continue;
                }
                Map<String, Object> fault = new LinkedHashMap<String, Object>();
                fault.put("code", f.optString("code"));
                fault.put("severity", f.optString("severity"));
                fault.put("description", f.optString("descr"));
                fault.put("dn", dn);
                fault.put("created", f.optString("created"));
                fault.put("lifecycle", f.optString("lc"));
                faults.add(fault);
            }
        } catch (Exception ex) {
            // A failure part way through returns the faults collected so far.
            OpManagerLogger.printErr(1, "ACI :: faults of " + name + " not read", ex);
        }
        return faults;
    }

    /** Forgets the ACI of a deleted controller device: its nodes, links, tenants and endpoint groups. */
    public void handleTenantsDeletion(String deviceName, Long moid) {
        Long aciId = aciIdOf(deviceName);
        if (aciId == null) {
            // When the device name is not an ACI name, the moid is taken as the ACI id.
            aciId = moid;
        }
        // Endpoints are tied to the ACI only through their endpoint group, so they must be deleted
        // while the ACIEPG rows still exist.
        ACIDBHandler.update("DELETE FROM ACIEPGMembers WHERE EPGID IN (SELECT EPGID FROM ACIEPG WHERE ACIID=?)", aciId);
        for (String table : new String[] {"ACIEPG", "ACITenants", "ACITopology", "ACIFabricObject", "ACIObject"}) {
            // The table name comes only from the fixed list above.
            ACIDBHandler.update("DELETE FROM " + table + " WHERE ACIID=?", aciId);
        }
    }
}
