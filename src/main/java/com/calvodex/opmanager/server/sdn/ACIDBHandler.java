/*
 * Reads and writes the stored ACI fabrics, through JDBC helpers that bind the given values to the
 * SQL's ? marks in order, and through DataAccess for the data object reads. Discovery writes
 * replace rather than merge: a node, tenant or endpoint group is deleted by its key and inserted
 * again, and an ACI's topology is rebuilt from its stored node ids, so saveFabricNode must run
 * before saveTopology. saveTenant and saveEPG return the generated keys that saveEPG and
 * saveEPGMembers take as parents. Failures inside the helpers are logged and turned into empty
 * lists or -1 rather than thrown.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The stored Cisco ACI fabrics. ACIObject: one row per ACI, ACIID being the managed object id
 * of its APIC controller; ACIFabricObject: its nodes (ACIFABRICID, the node's managed object id,
 * with role controller, spine or leaf); ACITopology: the node links; ACITenants, ACIEPG and
 * ACIEPGMembers: its tenants, their endpoint groups and the endpoints in them (an endpoint may
 * be mapped to a managed object).
 */
public class ACIDBHandler {

    /**
     * The class has no instance fields, so all callers share this one object.
     */
    private static final ACIDBHandler INSTANCE = new ACIDBHandler();

    /** Graph (polled data) names whose values are health scores. */
    static final String HEALTH_SCORE_MONITOR = "%HealthScore%";

    public static ACIDBHandler getInstance() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------ JDBC helpers

    static List<Map<String, Object>> rows(String sql, Object... values) {
        // Rows read before a failure are still returned, so an empty list means either no match or
        // a failed, logged query.
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Connection, statement and result set are closed on leaving the blocks, also when an
        // exception is thrown.
        try (Connection con = NmsUtil.relapi.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1: values[0] binds the first ? mark.
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        // Keys are the upper-cased column labels, so callers can read ACIID or
                        // DISPLAYNAME whatever case the database returns; of two columns with the
                        // same label the later one wins.
                        row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ACI :: query failed :: " + sql, ex);
        }
        return rows;
    }

    static int update(String sql, Object... values) {
        try (Connection con = NmsUtil.relapi.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            // The count of rows changed, 0 when nothing matched; -1 means the statement failed and
            // was logged.
            return ps.executeUpdate();
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ACI :: update failed :: " + sql, ex);
            return -1;
        }
    }

    static long insert(String sql, Object... values) {
        try (Connection con = NmsUtil.relapi.getConnection(); PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // The first generated key, such as the new EPGID; -1 when the driver returned none
                // or the insert failed.
                return rs.next() ? rs.getLong(1) : -1L;
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ACI :: insert failed :: " + sql, ex);
            return -1L;
        }
    }

    private static Integer intOf(JSONObject o, String key) {
        try {
            // A JSON string such as "90" gives 90; a missing key or text that is not an integer,
            // such as "90.5", gives null.
            return o.has(key) ? Integer.valueOf(o.getString(key)) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    // ------------------------------------------------------------------ reads

    public List<Long> getAllACIMOIds() {
        List<Long> ids = new ArrayList<Long>();
        // Read through Number because the driver may return the id as any numeric type.
        for (Map<String, Object> r : rows("SELECT ACIID FROM ACIObject ORDER BY ACIID")) {
            ids.add(((Number) r.get("ACIID")).longValue());
        }
        return ids;
    }

    /** ACI id to display name; for a customer user (name given) only the ACIs of its customers. */
    public Map<Long, String> getAllACIs(String customerUserName) {
        Map<Long, String> acis = new LinkedHashMap<Long, String>();
        // For a customer user the device's site is joined to that user's customers by login name,
        // so a user mapped to no customer gets an empty map; the LinkedHashMap keeps the query's
        // display name order.
        List<Map<String, Object>> r = customerUserName == null
                ? rows("SELECT a.ACIID, mo.DISPLAYNAME FROM ACIObject a INNER JOIN ManagedObject mo ON mo.MOID=a.ACIID ORDER BY mo.DISPLAYNAME")
                : rows("SELECT a.ACIID, mo.DISPLAYNAME FROM ACIObject a INNER JOIN ManagedObject mo ON mo.MOID=a.ACIID INNER JOIN UsertoCustomerMap uc ON uc.CUSTOMERID=mo.SITEID "
                        + "INNER JOIN AaaLogin l ON l.USER_ID=uc.USERID WHERE l.NAME=? ORDER BY mo.DISPLAYNAME", customerUserName);
        for (Map<String, Object> a : r) {
            acis.put(((Number) a.get("ACIID")).longValue(), (String) a.get("DISPLAYNAME"));
        }
        return acis;
    }

    /** The ACI whose controller has that address, by managed object name; null when none. */
    String getACIMONameForIP(String address) {
        List<Map<String, Object>> r = rows("SELECT NAME FROM ACIObject WHERE OUTBANDIP=?", address);
        // When several ACIs share the address only the first row returned counts.
        return r.isEmpty() ? null : (String) r.get(0).get("NAME");
    }

    /** The tenant of that managed object or tenant name. */
    public DataObject getACITenants(String tenantName) throws DataAccessException {
        // Matches either the stored NAME, which saveTenant builds as the ACI's name, an underscore
        // and the tenant name, or the bare TENANTNAME, so a bare name can match tenants of several
        // ACIs.
        return DataAccess.get("ACITenants", new Criteria(new Column("ACITenants", "NAME"), tenantName, QueryConstants.EQUAL)
                .or(new Criteria(new Column("ACITenants", "TENANTNAME"), tenantName, QueryConstants.EQUAL)));
    }

    /** The fabric node of that managed object id. */
    public DataObject getFabricObjectDO(long moid) throws DataAccessException {
        return DataAccess.get("ACIFabricObject", new Criteria(new Column("ACIFabricObject", "ACIFABRICID"), moid, QueryConstants.EQUAL));
    }

    private DataObject aciDO(List<Long> aciIds, boolean withEPG) throws DataAccessException {
        DataObject dObj = new WritableDataObject();
        // No ids gives an empty data object instead of an IN query with no values.
        if (aciIds == null || aciIds.isEmpty()) {
            return dObj;
        }
        Object[] ids = aciIds.toArray();
        // The endpoint group table is read only when withEPG is set.
        String[] tables = withEPG ? new String[] {"ACIObject", "ACIFabricObject", "ACITenants", "ACIEPG"} : new String[] {"ACIObject", "ACIFabricObject", "ACITenants"};
        for (String t : tables) {
            // Each table is read with its own IN query on ACIID and its rows are copied into the
            // one combined data object.
            DataObject part = DataAccess.get(t, new Criteria(new Column(t, "ACIID"), ids, QueryConstants.IN));
            Iterator<Row> it = part.getRows(t);
            while (it.hasNext()) {
                dObj.addRow(it.next());
            }
        }
        return dObj;
    }

    /** The ACIs with their nodes, tenants and endpoint groups. */
    public DataObject getSDNACIDO(List<Long> aciIds) throws DataAccessException {
        return aciDO(aciIds, true);
    }

    /** The ACIs with their nodes and tenants; a central server keeps no endpoint groups. */
    public DataObject getSDNCentralACIDO(List<Long> aciIds) throws DataAccessException {
        return aciDO(aciIds, false);
    }

    /**
     * The health score query of the entities, one statistics table at a time ($tableName): moid,
     * parent object, display name and value, for the managed object ids bound in place of the
     * placeholders. userProps may hold a time block (timeBlock, an SQL condition on TTIME).
     */
    public String getHSQuery(String type, String placeholders, Properties userProps) {
        String timeBlock = userProps != null ? userProps.getProperty("timeBlock") : null;
        // The $tableName token stays in the SQL for the caller to replace per statistics table.
        // Only the moids are bound: with placeholders "?,?" the condition reads mo.MOID IN (?,?)
        // and takes two ids, while timeBlock is appended as SQL text after AND.
        return "SELECT mo.MOID AS MOID, pd.PARENTOBJ AS PARENTOBJ, mo.DISPLAYNAME AS DISPLAYNAME, st.VAL AS val FROM $tableName st "
                + "INNER JOIN PolledData pd ON pd.ID=st.POLLID INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT "
                + "WHERE mo.MOID IN (" + placeholders + ") AND pd.NAME LIKE '" + HEALTH_SCORE_MONITOR + "'"
                + (timeBlock != null && !timeBlock.isEmpty() ? " AND " + timeBlock : "");
    }

    /** Display name to moid, parent object, display name and health score (val), in order. */
    public LinkedHashMap<String, Properties> getHSResult(ResultSet rs) throws Exception {
        LinkedHashMap<String, Properties> result = new LinkedHashMap<String, Properties>();
        // The caller supplies the result set and closes it. Rows are keyed by display name, so of
        // two rows with the same name only the later values stay, and a null name is stored under
        // the null key with displayName set to "".
        while (rs.next()) {
            Properties p = new Properties();
            p.setProperty("moid", String.valueOf(rs.getLong("MOID")));
            if (rs.getString("PARENTOBJ") != null) {
                p.setProperty("parentObj", rs.getString("PARENTOBJ"));
            }
            String name = rs.getString("DISPLAYNAME");
            p.setProperty("displayName", name != null ? name : "");
            // getDouble returns 0.0 for an SQL NULL, so a missing score reads as 0.0.
            p.setProperty("val", String.valueOf(rs.getDouble("val")));
            result.put(name, p);
        }
        return result;
    }

    /** Maps (or with {@code isAdded} false, unmaps) the endpoints at the device's address to the device. */
    public void updateEPMO(String moName, boolean isAdded) {
        // Mapping binds the name twice, once to find the device's MOID and once to find its IP
        // address in TopoObject; unmapping also turns advance monitoring off for the endpoints it
        // clears.
        if (isAdded) {
            update("UPDATE ACIEPGMembers SET MOID=(SELECT MOID FROM ManagedObject WHERE NAME=?) WHERE IP=(SELECT IPADDRESS FROM TopoObject WHERE NAME=?)", moName, moName);
        } else {
            update("UPDATE ACIEPGMembers SET MOID=NULL, ADVANCEMONITORING=FALSE WHERE MOID=(SELECT MOID FROM ManagedObject WHERE NAME=?)", moName);
        }
    }

    // ------------------------------------------------------------------ writes (discovery)

    void saveACI(long aciId, String moName, String outBandIP, String credentialName, String childCredentials) {
        // Insert or update keyed on ACIID; LASTUPDATEDTIME gets the current time in milliseconds
        // either way.
        if (rows("SELECT ACIID FROM ACIObject WHERE ACIID=?", aciId).isEmpty()) {
            update("INSERT INTO ACIObject (ACIID, NAME, OUTBANDIP, CREDENTIALNAME, CHILDCREDENTIALS, LASTUPDATEDTIME) VALUES (?, ?, ?, ?, ?, ?)",
                    aciId, moName, outBandIP, credentialName, childCredentials, System.currentTimeMillis());
        } else {
            update("UPDATE ACIObject SET NAME=?, OUTBANDIP=?, CREDENTIALNAME=?, CHILDCREDENTIALS=?, LASTUPDATEDTIME=? WHERE ACIID=?",
                    moName, outBandIP, credentialName, childCredentials, System.currentTimeMillis(), aciId);
        }
    }

    void saveFabricNode(long aciId, long moid, JSONObject node) {
        // Deleting by the node's managed object id first means a rediscovered node replaces its
        // row, even one stored under another ACI.
        update("DELETE FROM ACIFabricObject WHERE ACIFABRICID=?", moid);
        // Missing JSON fields are stored as empty strings, except model, which is stored as null.
        update("INSERT INTO ACIFabricObject (ACIFABRICID, ACIID, NAME, DNAME, ROLE, NODEID, SERIAL, MODEL, VERSION, OOBMGMTADDR) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                moid, aciId, node.optString("name"), node.optString("dn"), node.optString("role"), node.optString("id"), node.optString("serial"),
                node.optString("model", null), node.optString("version"), node.optString("oobMgmtAddr"));
    }

    /** fabricLink objects: n1 and n2 are node ids; links are stored between the nodes' managed objects. */
    void saveTopology(long aciId, List<JSONObject> links, Map<String, Long> nodeMoidsByDn) {
        update("DELETE FROM ACITopology WHERE ACIID=?", aciId);
        // Node id to managed object id of this ACI's stored nodes: a node stored with NODEID 101
        // under moid 5 maps "101" to 5.
        Map<String, Long> byNodeId = new LinkedHashMap<String, Long>();
        for (Map<String, Object> r : rows("SELECT ACIFABRICID, NODEID FROM ACIFabricObject WHERE ACIID=?", aciId)) {
            byNodeId.put(String.valueOf(r.get("NODEID")), ((Number) r.get("ACIFABRICID")).longValue());
        }
        for (JSONObject link : links) {
            Long src = byNodeId.get(link.optString("n1"));
            Long dst = byNodeId.get(link.optString("n2"));
            // A link with an end that is not a stored node of this ACI is dropped.
            if (src != null && dst != null) {
                update("INSERT INTO ACITopology (ACIID, SOURCE_MOID, DEST_MOID) VALUES (?, ?, ?)", aciId, src, dst);
            }
        }
    }

    long saveTenant(long aciId, String aciMOName, JSONObject tenant) {
        // Prefixed with the ACI's managed object name, so ACI aci1 and tenant common give
        // aci1_common and equal tenant names of different ACIs get separate rows.
        String name = aciMOName + "_" + tenant.optString("name");
        // Re-saving a tenant deletes its row and inserts a new one, so the tenant gets a new
        // generated id each time.
        update("DELETE FROM ACITenants WHERE NAME=?", name);
        return insert("INSERT INTO ACITenants (NAME, TENANTNAME, NAMEALIAS, DESCRIPTION, DNAME, UID, ACIID, HEALTHSCORE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                name, tenant.optString("name"), tenant.optString("nameAlias"), tenant.optString("descr"), tenant.optString("dn"), tenant.optString("uid"), aciId, intOf(tenant, "healthScore"));
    }

    long saveEPG(long aciId, long tenantId, JSONObject epg) {
        // Members go first, while the ACIEPG row is still there to find their EPGID by DNAME;
        // deleting the group first would leave them unmatched.
        update("DELETE FROM ACIEPGMembers WHERE EPGID IN (SELECT EPGID FROM ACIEPG WHERE DNAME=? AND ACIID=?)", epg.optString("dn"), aciId);
        update("DELETE FROM ACIEPG WHERE DNAME=? AND ACIID=?", epg.optString("dn"), aciId);
        // Returns the new EPGID for saveEPGMembers, or -1 when the insert failed.
        return insert("INSERT INTO ACIEPG (ACIID, TENANTID, NAME, DNAME, DESCRIPTION, HEALTHSCORE) VALUES (?, ?, ?, ?, ?, ?)",
                aciId, tenantId, epg.optString("name"), epg.optString("dn"), epg.optString("descr"), intOf(epg, "healthScore"));
    }

    void saveEPGMembers(long epgId, List<JSONObject> endpoints) {
        for (JSONObject ep : endpoints) {
            // An endpoint without an ip is stored with a null IP and no managed object lookup.
            String ip = ep.optString("ip", null);
            // The endpoint is mapped to the first managed object whose TopoObject has that IP;
            // with none its MOID stays null, which updateEPMO can fill in later.
            List<Map<String, Object>> mo = ip != null ? rows("SELECT mo.MOID FROM TopoObject t INNER JOIN ManagedObject mo ON mo.NAME=t.NAME WHERE t.IPADDRESS=?", ip) : new ArrayList<Map<String, Object>>();
            // Each member is inserted with advance monitoring off; the generated key is not read.
            insert("INSERT INTO ACIEPGMembers (EPGID, MAC, IP, ENCAP, DNAME, MOID, ADVANCEMONITORING) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    epgId, ep.optString("mac"), ip, ep.optString("encap"), ep.optString("dn"), mo.isEmpty() ? null : mo.get(0).get("MOID"), Boolean.FALSE);
        }
    }
}
