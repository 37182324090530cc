/*
 * Reads stored VLAN rows, each joined to its parent managed object, as maps, and deletes VLANs
 * through the topology API. Every read goes through select or count. These append an optional
 * filter and a WHERE clause to a fixed query, then bind the given strings in order. customerFilter
 * and userFilter build the filter text for central installs and for restricted users. SQL errors
 * are logged and become 0 or the rows read so far. deleteVlans reads a device's VLAN names with
 * getDeviceVlanInfo before it hands them to deleteObject.
 */
package com.calvodex.opmanager.server.vlan.db;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads of the stored VLANs (VlanInfo, with the member interfaces in VlanInfoMappingDetails)
 * and their deletion through the topology store. Each VLAN is given as a map: name, vlanName,
 * vlanIndex, vlanStatus (text), switchName, parentMoId and displayName.
 */
public enum VlanObjectPersistence {

    PERSISTENCE;

    /**
     * The inner join keeps only VLANs whose parent managed object exists; the filter and WHERE
     * text from select follow the trailing space.
     */
    private static final String SELECT = "SELECT vInfo.NAME, vInfo.SWITCHNAME, vInfo.VLANINDEX, vInfo.VLANNAME, vInfo.VLANSTATUS, vInfo.PARENTMOID, mo.DISPLAYNAME "
            + "FROM VlanInfo vInfo INNER JOIN ManagedObject mo ON mo.MOID=vInfo.PARENTMOID ";

    public int getAllVlansCount() {
        // An empty filter and no WHERE clause count every VLAN whose parent exists.
        return count("", null);
    }

    public int getAllVlansCount(String customerID) {
        // customerFilter runs before count's try block, so on a central install a customer id that
        // is neither -1 nor a number throws NumberFormatException to the caller instead of giving
        // 0.
        return count(customerFilter(customerID), null);
    }

    /** The VLANs of the devices the customer user may see. */
    public int getAllVlansCount(String userName, String customerID) {
        // The user filter is appended after the customer filter; each is empty outside its case,
        // so with neither this gives the plain count.
        return count(customerFilter(customerID) + userFilter(userName), null);
    }

    public List<Map<String, Object>> getAllVlans(String customerID) {
        return select(customerFilter(customerID), "", new String[0]);
    }

    public List<Map<String, Object>> getAllVlans(String userName, String customerID) {
        return select(customerFilter(customerID) + userFilter(userName), "", new String[0]);
    }

    /**
     * The VLANs of a switch, or of one VLAN name on it.
     *
     * @param vlanName null for all of the switch's VLANs
     */
    public List<Map<String, Object>> getDeviceVlanInfo(String switchName, String vlanName) {
        if (vlanName == null) {
            // Matches the parent managed object's name, not the stored SWITCHNAME column.
            return select("", " WHERE mo.NAME=?", new String[] {switchName});
        }
        return select("", " WHERE mo.NAME=? AND vInfo.VLANNAME=?", new String[] {switchName, vlanName});
    }

    /** The VLAN of that name, with its member interfaces under "interfaces". */
    public List<Map<String, Object>> geVlanInfoDetails(String vlanName) {
        List<Map<String, Object>> vlans = select("", " WHERE vInfo.NAME=?", new String[] {vlanName});
        VlanUtil util = VlanUtil.getInstance();
        for (Map<String, Object> vlan : vlans) {
            // The interfaces are looked up by the name passed in, so every returned row gets the
            // same ifIndex list; an empty list skips the detail query and stores an empty list.
            List<Integer> ifIndexes = util.getIfIndexesForVlan(vlanName);
            vlan.put("interfaces", ifIndexes.isEmpty() ? new ArrayList() : util.getVlanInterfaceDetails((String) vlan.get("switchName"), ifIndexes));
        }
        return vlans;
    }

    /** Those of the names that are stored VLANs. */
    public List<String> getVlanList(String[] vlanNames) {
        List<String> names = new ArrayList<String>();
        // Null or empty input returns the empty list without running a query.
        if (vlanNames == null || vlanNames.length == 0) {
            return names;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < vlanNames.length; i++) {
            // One placeholder per name, e.g. three names give ?,?,? for the IN list.
            in.append(i == 0 ? "?" : ",?");
        }
        String[] trimmed = new String[vlanNames.length];
        for (int i = 0; i < vlanNames.length; i++) {
            // Names are trimmed before binding, so " sw1_VLAN_10 " matches the stored sw1_VLAN_10.
            trimmed[i] = vlanNames[i].trim();
        }
        // The result follows select's switch-and-index order, not the input order, and leaves out
        // names with no stored row.
        for (Map<String, Object> vlan : select("", " WHERE vInfo.NAME IN (" + in + ")", trimmed)) {
            names.add((String) vlan.get("name"));
        }
        return names;
    }

    /** Deletes the VLANs of a device that is being deleted. */
    public void deleteVlans(String deviceName) {
        List<String> names = new ArrayList<String>();
        for (Map<String, Object> vlan : getDeviceVlanInfo(deviceName, null)) {
            names.add((String) vlan.get("name"));
        }
        // A switch with no stored VLANs gives an empty list, and deleteObject then does nothing.
        deleteObject(names);
    }

    /** Deletes the named VLANs from the topology store, which removes their VlanInfo rows. */
    public void deleteObject(List<String> vlanNames) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (String name : vlanNames) {
            try {
                // A name with no topology object is skipped; a failure on one name is logged and
                // the loop goes on with the rest.
                ManagedObject vlan = topoAPI.getByName(name);
                if (vlan != null) {
                    topoAPI.deleteObject(vlan, true, true);
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "VlanObjectPersistence: Error Occurred while deleting the vlan " + name, ex);
            }
        }
    }

    private static String customerFilter(String customerID) {
        // No filter unless this is a central install and a customer id is given; "-1" asks for the
        // filter without a specific customer.
        if (!NmsUtil.isMSPCentral || customerID == null || customerID.isEmpty()) {
            return "";
        }
        // Only a number reaches the SQL text.
        return "-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("mo")
                : CustomerHandler.getInstance().getCustomerFilter("mo", Long.parseLong(customerID));
    }

    private static String userFilter(String userName) {
        return userName == null ? "" : OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName);
    }

    private int count(String joins, String where) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // where is null at every call here; COUNT uses the same join as SELECT, so both agree
            // for the same filter.
            ps = NmsUtil.relapi.getPreparedStatement("SELECT COUNT(*) FROM VlanInfo vInfo INNER JOIN ManagedObject mo ON mo.MOID=vInfo.PARENTMOID " + joins + (where != null ? where : ""));
            rs = NmsUtil.relapi.executeQuery(ps);
            // A result with no row gives 0, as does any error caught below.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "VlanObjectPersistence: Error Occurred while counting vlans", ex);
            return 0;
        } finally {
            // Closing runs whether the query succeeded or failed.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
    }

    private List<Map<String, Object>> select(String joins, String where, String[] values) {
        List<Map<String, Object>> vlans = new ArrayList<Map<String, Object>>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Rows come sorted by switch name, then VLAN index; the values bind to the ? marks in
            // array order, starting at JDBC index 1.
            ps = NmsUtil.relapi.getPreparedStatement(SELECT + joins + where + " ORDER BY vInfo.SWITCHNAME, vInfo.VLANINDEX");
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            VlanUtil util = VlanUtil.getInstance();
            while (rs.next()) {
                Map<String, Object> vlan = new HashMap<String, Object>();
                vlan.put("name", rs.getString("NAME"));
                vlan.put("switchName", rs.getString("SWITCHNAME"));
                vlan.put("vlanIndex", rs.getLong("VLANINDEX"));
                vlan.put("vlanName", rs.getString("VLANNAME"));
                // The stored status number is turned into text by VlanUtil.
                vlan.put("vlanStatus", util.getVlanRowStatus(rs.getInt("VLANSTATUS")));
                vlan.put("parentMoId", rs.getLong("PARENTMOID"));
                vlan.put("displayName", rs.getString("DISPLAYNAME"));
                vlans.add(vlan);
            }
        } catch (Exception ex) {
            // An error after some rows have been read leaves those rows in the returned list.
            OpManagerLogger.printErr(1, "VlanObjectPersistence: Error Occurred while reading vlans", ex);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return vlans;
    }
}
