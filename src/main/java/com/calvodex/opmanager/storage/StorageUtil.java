/*
 * Reads NetApp filer inventory over SNMP for a managed object id. Each public method first builds
 * a target with targetOf. It finds the device name by MOID in the database and copies the address,
 * port, community and version from its topology object. A null target gives an empty result.
 * Scalars are read one OID at a time through get, and a missing one is left out; tables are read
 * column by column through table, keeping null cells. Each call reconfigures the target, so one
 * target serves a method's calls in turn.
 */
package com.calvodex.opmanager.storage;

import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The storage inventory of NetApp filers, read over SNMP from the NetApp MIB (enterprise 789):
 * the product, the disk counts by state, the file systems (volumes) with their space, the
 * aggregates and the LUNs. A filer that does not answer gives empty results.
 */
public class StorageUtil {

    /**
     * Enterprise prefix to which every OID below is appended.
     */
    private static final String NETAPP = ".1.3.6.1.4.1.789";

    /**
     * Pairs of result key and scalar OID, where the .0 suffix is the scalar instance;
     * getInventoryDetails fills its map in this order.
     */
    private static final String[][] PRODUCT = {
            {"PRODUCT_MODEL", NETAPP + ".1.1.5.0"}, {"PRODUCT_VERSION", NETAPP + ".1.1.2.0"},
            {"SERIAL_NUMBER", NETAPP + ".1.1.9.0"}, {"FIRMWARE_VERSION", NETAPP + ".1.1.6.0"}};
    /** diskTotalCount, diskActiveCount, diskFailedCount, diskSpareCount. */
    private static final String[][] DISK_COUNTS = {
            {"TOTAL_DISKS", NETAPP + ".1.6.4.1.0"}, {"ACTIVE_DISKS", NETAPP + ".1.6.4.2.0"},
            {"FAILED_DISKS", NETAPP + ".1.6.4.7.0"}, {"SPARE_DISKS", NETAPP + ".1.6.4.8.0"}};
    /** dfTable: dfFileSys, dfKBytesTotal, dfKBytesUsed, dfKBytesAvail, dfPerCentKBytesCapacity. */
    private static final SnmpOID[] DF_TABLE = oids(NETAPP + ".1.5.4.1.2", NETAPP + ".1.5.4.1.3", NETAPP + ".1.5.4.1.4", NETAPP + ".1.5.4.1.5", NETAPP + ".1.5.4.1.6");
    /** aggrTable: aggrName, aggrState, aggrStatus, aggrRaidType. */
    private static final SnmpOID[] AGGR_TABLE = oids(NETAPP + ".1.5.11.1.2", NETAPP + ".1.5.11.1.5", NETAPP + ".1.5.11.1.6", NETAPP + ".1.5.11.1.11");
    /** lunTable: lunName. */
    private static final SnmpOID[] LUN_TABLE = oids(NETAPP + ".1.17.15.2.1.2");

    private StorageUtil() {
    }

    /**
     * Keeps the given order, which fixes the column order of the rows that table returns.
     */
    private static SnmpOID[] oids(String... oids) {
        SnmpOID[] o = new SnmpOID[oids.length];
        for (int i = 0; i < oids.length; i++) {
            o[i] = new SnmpOID(oids[i]);
        }
        return o;
    }

    /** A target for the filer with that managed object id, from its SNMP settings; null when there is none. */
    private static SnmpTarget targetOf(Long moid) {
        // A null id, an id with no ManagedObject row, a device that is not a TopoObject, or any
        // error all end in null.
        if (moid == null) {
            return null;
        }
        String name = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement("SELECT NAME FROM ManagedObject WHERE MOID=?");
            ps.setLong(1, moid);
            rs = NmsUtil.relapi.executeQuery(ps);
            name = rs.next() ? rs.getString(1) : null;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "StorageUtil :: device of MOID " + moid, ex);
        } finally {
            // Close failures are ignored, since by then the name has been read or is known to be
            // missing.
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
        if (name == null) {
            return null;
        }
        try {
            ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
            if (!(mo instanceof TopoObject)) {
                return null;
            }
            TopoObject t = (TopoObject) mo;
            SnmpTarget target = OPMSNMPUtils.getSNMPTargetInstance();
            target.setTargetHost(t.getIpAddress());
            target.setTargetPort(t.getSnmpport());
            target.setCommunity(t.getCommunity());
            // "v3" sets SNMP version code 3 with the user and context name; "v2" gives code 1, and
            // any other value, null included, gives code 0.
            if ("v3".equals(t.getVersion())) {
                target.setSnmpVersion(3);
                target.setPrincipal(t.getUserName());
                target.setContextName(t.getContextName());
            } else {
                target.setSnmpVersion("v2".equals(t.getVersion()) ? 1 : 0);
            }
            return target;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "StorageUtil :: SNMP settings of " + name, ex);
            return null;
        }
    }

    private static String get(SnmpTarget target, String oid) {
        // Setting the object id replaces the previous one on the shared target, so calls on one
        // target must not overlap.
        target.setObjectID(oid);
        return target.snmpGet();
    }

    private static List<String[]> table(SnmpTarget target, SnmpOID[] columns) {
        List<String[]> rows = new ArrayList<String[]>();
        target.setSnmpOIDList(columns);
        // Each row holds one variable binding per requested column, in the order of columns; a
        // null reply gives no rows.
        SnmpVarBind[][] all = target.snmpGetAllVariableBindings();
        if (all == null) {
            return rows;
        }
        for (SnmpVarBind[] row : all) {
            String[] values = new String[row.length];
            for (int c = 0; c < row.length; c++) {
                // A binding without a variable becomes a null cell, so row positions stay aligned
                // with the columns.
                values[c] = row[c].getVariable() != null ? row[c].getVariable().toString() : null;
            }
            rows.add(values);
        }
        return rows;
    }

    /** Product model, version, serial number, firmware and the disk counts. */
    public static Map<String, Object> getInventoryDetails(long moid) {
        Map<String, Object> inventory = new LinkedHashMap<String, Object>();
        // The long id is boxed here, so targetOf's null check never fires for this method.
        SnmpTarget target = targetOf(moid);
        if (target == null) {
            return inventory;
        }
        // Product items come first, then the disk counts; an item whose get returns null is left
        // out, so a filer that never answers gives an empty map.
        for (String[][] group : new String[][][] {PRODUCT, DISK_COUNTS}) {
            for (String[] item : group) {
                String value = get(target, item[1]);
                if (value != null) {
                    inventory.put(item[0], value);
                }
            }
        }
        return inventory;
    }

    /** The disks by state: rows of state and count. */
    public static List<Map<String, Object>> getDiskDriveList(Long moid) {
        List<Map<String, Object>> disks = new ArrayList<Map<String, Object>>();
        SnmpTarget target = targetOf(moid);
        if (target == null) {
            return disks;
        }
        // One row per answered count; STATE holds the key's label, e.g. FAILED_DISKS with COUNT 2
        // when the filer reports two failed disks.
        for (String[] item : DISK_COUNTS) {
            String value = get(target, item[1]);
            if (value != null) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("STATE", item[0]);
                row.put("COUNT", value);
                disks.add(row);
            }
        }
        return disks;
    }

    /** The file systems: name, total, used and available KB, used percentage. */
    public static List<Map<String, Object>> getVolumeList(Long moid) {
        List<Map<String, Object>> volumes = new ArrayList<Map<String, Object>>();
        SnmpTarget target = targetOf(moid);
        if (target == null) {
            return volumes;
        }
        // Cells follow DF_TABLE's order: name, total, used, available and percentage; the values
        // stay the strings SNMP returned.
        for (String[] v : table(target, DF_TABLE)) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("NAME", v[0]);
            row.put("TOTAL_KB", v[1]);
            row.put("USED_KB", v[2]);
            row.put("AVAILABLE_KB", v[3]);
            row.put("USED_PERCENTAGE", v[4]);
            volumes.add(row);
        }
        return volumes;
    }

    /** The aggregates: name, state, status, RAID type. */
    public static List<Map<String, Object>> getAggregateList(Long moid) {
        List<Map<String, Object>> aggregates = new ArrayList<Map<String, Object>>();
        SnmpTarget target = targetOf(moid);
        if (target == null) {
            return aggregates;
        }
        // Cells follow AGGR_TABLE's order: name, state, status and RAID type.
        for (String[] v : table(target, AGGR_TABLE)) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("NAME", v[0]);
            row.put("STATE", v[1]);
            row.put("STATUS", v[2]);
            row.put("RAID_TYPE", v[3]);
            aggregates.add(row);
        }
        return aggregates;
    }

    /** The LUNs by path. */
    public static List<Map<String, Object>> getLUNList(Long moid) {
        List<Map<String, Object>> luns = new ArrayList<Map<String, Object>>();
        SnmpTarget target = targetOf(moid);
        if (target == null) {
            return luns;
        }
        // Only the name column is read, so each row has a single cell.
        for (String[] v : table(target, LUN_TABLE)) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("NAME", v[0]);
            luns.add(row);
        }
        return luns;
    }
}
