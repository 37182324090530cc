package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lookups on the ManagedObject table by object id (MOID), name and display name, and the vendor
 * of a device type.
 */
public class MODBUtil {

    private static MODBUtil instance = null;

    /** Object ids given since the start that no device list has shown yet (the devices are new). */
    private static final java.util.Set<Long> newMoIDs = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static synchronized MODBUtil getInstance() {
        if (instance == null) {
            instance = new MODBUtil();
        }
        return instance;
    }

    private List<Object[]> rows(String sql, List params) {
        List<Object[]> rows = new ArrayList<Object[]>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Parameters are bound in list order to the placeholders, starting at 1.
            ps = ConnectionPool.getInstance().getPreparedStatement(sql);
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            rs = ps.executeQuery();
            int cols = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[cols];
                for (int c = 0; c < cols; c++) {
                    row[c] = rs.getObject(c + 1);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MODBUtil :: Exception while executing " + sql, e);
        } finally {
            // Closed on every path, including after an exception.
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
        return rows;
    }

    private Object value(String sql, Object... params) {
        List<Object[]> rows = rows(sql, Arrays.asList(params));
        // Gives the first column of the first row, or null when there are no rows.
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /**
     * Gives n placeholders, for example "(?,?,?)" for 3. With 0 it gives "()", which is why
     * callers return early on an empty list.
     */
    private String in(int n) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    private static Long lng(Object o) {
        // Parsed through its text, so any numeric column type or numeric text is accepted.
        // Non-numeric text throws NumberFormatException.
        return o == null ? null : Long.valueOf(String.valueOf(o));
    }

    /** The object id of the object of that name, -1 when there is none. */
    public long getMoID(String name) {
        Long id = lng(value("select MOID from ManagedObject where NAME=?", name));
        // Unlike getIdForMOName, a missing object gives -1 rather than null.
        return id == null ? -1L : id;
    }

    public Long getIdForMOName(String name) {
        return lng(value("select MOID from ManagedObject where NAME=?", name));
    }

    public Long getIdForDisplayName(String displayName) {
        return lng(value("select MOID from ManagedObject where DISPLAYNAME=?", displayName));
    }

    public List getIdForMONames(String[] names) {
        List ids = new ArrayList();
        if (names.length == 0) {
            return ids;
        }
        for (Object[] row : rows("select MOID from ManagedObject where NAME in " + in(names.length), Arrays.asList((Object[]) names))) {
            ids.add(lng(row[0]));
        }
        return ids;
    }

    public String getMONameForId(Long moID) {
        Object name = value("select NAME from ManagedObject where MOID=?", moID);
        return name == null ? null : String.valueOf(name);
    }

    public String getMoNameForMoid(Long moID) {
        return getMONameForId(moID);
    }

    /** The name of the object with the id given as text; null when it is no number or no object. */
    public String getMoNameForMoid(String moID) {
        // Only plain digits pass, so a negative or padded non-numeric id gives null instead of an
        // exception.
        if (moID == null || !moID.trim().matches("\\d+")) {
            return null;
        }
        return getMONameForId(Long.valueOf(moID.trim()));
    }

    public String getDisplayName(String name) {
        Object display = value("select DISPLAYNAME from ManagedObject where NAME=?", name);
        // An object with no display name, or no such object, falls back to the given name.
        return display == null ? name : String.valueOf(display);
    }

    public String getDisplayNameForID(Long moID) {
        Object display = value("select DISPLAYNAME from ManagedObject where MOID=?", moID);
        return display == null ? null : String.valueOf(display);
    }

    /** Name vs [display name, type] of the given objects. */
    public Map<String, ArrayList<String>> getDisplayNamesForNames(String[] names) {
        Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        if (names.length == 0) {
            return map;
        }
        for (Object[] row : rows("select NAME, DISPLAYNAME, TYPE from ManagedObject where NAME in " + in(names.length), Arrays.asList((Object[]) names))) {
            map.put(String.valueOf(row[0]), new ArrayList<String>(Arrays.asList(String.valueOf(row[1]), String.valueOf(row[2]))));
        }
        return map;
    }

    /** Name, display name, type and status of the object of that id. */
    public Map getMoDetailsForID(long moID) {
        Map details = new HashMap();
        List<Object[]> rows = rows("select NAME, DISPLAYNAME, TYPE, STATUS from ManagedObject where MOID=?", Arrays.asList((Object) moID));
        if (!rows.isEmpty()) {
            Object[] row = rows.get(0);
            details.put("name", row[0]);
            details.put("displayname", row[1]);
            details.put("type", row[2]);
            details.put("status", row[3]);
        }
        return details;
    }

    /** Object id vs display name of the given ids. */
    public HashMap<Long, String> getMoDetailsforID(List<String> moIDs) {
        HashMap<Long, String> map = new HashMap<Long, String>();
        if (moIDs.isEmpty()) {
            return map;
        }
        List params = new ArrayList();
        for (String id : moIDs) {
            // Ids are trimmed before parsing. A non-numeric id throws NumberFormatException.
            params.add(Long.valueOf(id.trim()));
        }
        for (Object[] row : rows("select MOID, DISPLAYNAME from ManagedObject where MOID in " + in(params.size()), params)) {
            map.put(lng(row[0]), String.valueOf(row[1]));
        }
        return map;
    }

    /** Object id vs name of the given names. */
    public Map<Long, String> getMoDetailsForMONames(List<String> names) {
        Map<Long, String> map = new HashMap<Long, String>();
        if (names.isEmpty()) {
            return map;
        }
        for (Object[] row : rows("select MOID, NAME from ManagedObject where NAME in " + in(names.size()), new ArrayList(names))) {
            map.put(lng(row[0]), String.valueOf(row[1]));
        }
        return map;
    }

    /** As above, for names given as one comma separated text. */
    public Map<Long, String> getMoDetailsForMONames(String names) {
        List<String> list = new ArrayList<String>();
        if (names != null) {
            for (String name : names.split(",")) {
                if (name.trim().length() > 0) {
                    list.add(name.trim());
                }
            }
        }
        return getMoDetailsForMONames(list);
    }

    /** The given names that are objects. */
    public List getMoNames(List<String> names) {
        return names(names, "");
    }

    /** The given names that are not objects. */
    public List getNonMoList(List names) {
        List existing = getMoNames(names);
        List nonMo = new ArrayList(names);
        // removeAll drops every copy of a name that exists, duplicates included.
        nonMo.removeAll(existing);
        return nonMo;
    }

    /** The given devices that are virtual machines or hosts. */
    public List<String> getVirtualDeviceNames(List<String> names) {
        if (names.isEmpty()) {
            return new ArrayList<String>();
        }
        List<String> list = new ArrayList<String>();
        // An empty VIRTUALTYPE or '-1' means the device is not virtual.
        for (Object[] row : rows("select NAME from OpManagerObject where NAME in " + in(names.size()) + " and VIRTUALTYPE is not null and VIRTUALTYPE<>'' and VIRTUALTYPE<>'-1'", new ArrayList(names))) {
            list.add(String.valueOf(row[0]));
        }
        return list;
    }

    /** The given names that are URL monitors. */
    public List<String> getURLObjsOfBVUser(List<String> names) {
        return names(names, " and TYPE='URL'");
    }

    /** The given names that are external (not polled by this server) objects. */
    public List<String> getExternalObjects(List<String> names) {
        return names(names, " and TYPE='External'");
    }

    public List<String> getNonExternalObjects(List<String> names) {
        return names(names, " and TYPE<>'External'");
    }

    /** The interfaces of the given devices. */
    public List<String> getIntfOfBV(List<String> devices) {
        List<String> list = new ArrayList<String>();
        if (devices.isEmpty()) {
            return list;
        }
        for (Object[] row : rows("select IpAddress.NAME from IpAddress inner join SnmpInterface on SnmpInterface.NAME=IpAddress.NAME where IpAddress.PARENTNODE in " + in(devices.size()), new ArrayList(devices))) {
            list.add(String.valueOf(row[0]));
        }
        return list;
    }

    private List<String> names(List<String> names, String condition) {
        List<String> list = new ArrayList<String>();
        if (names == null || names.isEmpty()) {
            return list;
        }
        for (Object[] row : rows("select NAME from ManagedObject where NAME in " + in(names.size()) + condition, new ArrayList(names))) {
            list.add(String.valueOf(row[0]));
        }
        return list;
    }

    /** Device name vs (interface name vs interface object id) of all interfaces. */
    public HashMap<String, HashMap<String, Long>> getIntfMoDetails() {
        HashMap<String, HashMap<String, Long>> map = new HashMap<String, HashMap<String, Long>>();
        for (Object[] row : rows("select IpAddress.PARENTNODE, ManagedObject.NAME, ManagedObject.MOID from SnmpInterface inner join IpAddress on IpAddress.NAME=SnmpInterface.NAME inner join ManagedObject on ManagedObject.NAME=SnmpInterface.NAME", new ArrayList())) {
            map.computeIfAbsent(String.valueOf(row[0]), k -> new HashMap<String, Long>()).put(String.valueOf(row[1]), lng(row[2]));
        }
        return map;
    }

    public String getCategoryByMoName(String name) {
        Object category = value("select CATEGORY from OpManagerObject where NAME=?", name);
        return category == null ? null : String.valueOf(category);
    }

    public int getRowsCount(String tableName) {
        // The table name cannot be a bind parameter, so only word characters are allowed into the
        // SQL text.
        if (!tableName.matches("\\w+")) {
            throw new IllegalArgumentException("Not a table name: " + tableName);
        }
        Object count = value("select count(*) from " + tableName);
        return count == null ? 0 : Integer.parseInt(String.valueOf(count));
    }

    /** The number of managed devices. */
    public int getAvailableDeviceCount() {
        Object count = value("select count(*) from OpManagerObject inner join ManagedObject on ManagedObject.NAME=OpManagerObject.NAME where ManagedObject.MANAGED='true'");
        return count == null ? 0 : Integer.parseInt(String.valueOf(count));
    }

    /** managedDeviceCount and unManagedDeviceCount of the devices of the given comma separated types. */
    public Map getManagedAndUnManagedDevices(String types) {
        String[] typeArr = types.split(",");
        Map counts = new HashMap();
        // Both counts start at 0, so a type with no devices still gives both keys.
        counts.put("managedDeviceCount", 0L);
        counts.put("unManagedDeviceCount", 0L);
        for (Object[] row : rows("select MANAGED, count(*) from ManagedObject where TYPE in " + in(typeArr.length) + " group by MANAGED", new ArrayList(Arrays.asList((Object[]) typeArr)))) {
            // MANAGED may come back as a boolean or as text, and both are accepted. Any other
            // value counts as unmanaged.
            counts.put(Boolean.TRUE.equals(row[0]) || "true".equalsIgnoreCase(String.valueOf(row[0])) ? "managedDeviceCount" : "unManagedDeviceCount", Long.valueOf(String.valueOf(row[1])));
        }
        return counts;
    }

    public Long getVendorID(String deviceType) {
        return lng(value("select DevicePackageToVendor.VENDORID from DevicePackage inner join DevicePackageToVendor on DevicePackageToVendor.DEVICETYPEID=DevicePackage.DEVICETYPEID where DevicePackage.DEVICETYPE=?", deviceType));
    }

    public String getVendorName(String deviceType) {
        Object vendor = value("select VENDORDETAILS.NAME from DevicePackage inner join DevicePackageToVendor on DevicePackageToVendor.DEVICETYPEID=DevicePackage.DEVICETYPEID inner join VENDORDETAILS on VENDORDETAILS.VENDORID=DevicePackageToVendor.VENDORID where DevicePackage.DEVICETYPE=?", deviceType);
        return vendor == null ? null : String.valueOf(vendor);
    }

    /** The shared counter of object ids: it holds the highest id given, incrementAndGet gives the next. */
    private AtomicLong moCounter = null;

    /**
     * The shared counter of object ids (incrementAndGet gives the next free id); it is moved up to
     * the highest stored id when objects were stored without it.
     */
    public synchronized AtomicLong getMOCounterID() {
        // The stored maximum is read on every call.
        Object max = value("select max(MOID) from ManagedObject");
        long stored = max == null ? 0L : Long.parseLong(String.valueOf(max));
        if (moCounter == null) {
            moCounter = new AtomicLong(stored);
        } else if (moCounter.get() < stored) {
            moCounter.set(stored);
        }
        return moCounter;
    }

    /**
     * Gives the object about to be added a new object id of MANAGEDOBJECTID, recorded with now as
     * the time the object was added (OpmDeviceDetails). The topology database stores the object
     * under that id when it is added. (The callers name a new interface by its id, first building
     * it under a name of its ifIndex, which may be that of a stored interface of another ifIndex.)
     */
    public synchronized Long addMODetails(ManagedObject mo) {
        // The id comes from the MANAGEDOBJECTID table, not from moCounter.
        long newID = lng(value("insert into MANAGEDOBJECTID default values returning MOID"));
        OpManagerDBUtil.getInstance().executeUpdatePS("insert into OpmDeviceDetails (MOID, ADDED_TIME) values (?, ?)", Arrays.asList((Object) newID, System.currentTimeMillis()));
        // Marks the device as new until removeMoidFromList is first called for it.
        newMoIDs.add(newID);
        return newID;
    }

    public void deleteMODetails(Long moID) {
        // Both rows are removed by id, so the added time goes with the object.
        OpManagerDBUtil.getInstance().executeUpdatePS("delete from ManagedObject where MOID=?", Arrays.asList((Object) moID));
        OpManagerDBUtil.getInstance().executeUpdatePS("delete from OpmDeviceDetails where MOID=?", Arrays.asList((Object) moID));
    }

    /** Records now as the time the access point was added under its wireless controller. */
    public void updateAddedTimeForWLC(ManagedObject mo) {
        OpManagerDBUtil.getInstance().executeUpdatePS("update OpmDeviceDetails set ADDED_TIME=? where MOID=?", Arrays.asList((Object) System.currentTimeMillis(), mo.getMoID()));
    }

    /** Whether the device is new (no device list showed it yet); a device is new only once. */
    public boolean removeMoidFromList(long moID) {
        // True only on the first call for an id, after which the device is no longer new.
        return newMoIDs.remove(moID);
    }

    /**
     * Raises an alarm of the product for an administrator's add ("Add") or delete ("Delete") of a
     * device, naming the device and the user who did it.
     */
    public void generateAlarmOnDeviceActions(ManagedObject mo, String action) {
        String product = com.adventnet.me.opmanager.rebrand.RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
        String user = com.adventnet.me.opmanager.server.api.APIUtil.getInstance().getUserName();
        String display = mo.getDisplayName() != null ? mo.getDisplayName() : mo.getName();
        // Any action other than "Delete" reads as "added".
        String verb = "Delete".equalsIgnoreCase(action) ? "deleted" : "added";
        // When no user is known, the "by" part is left out.
        String message = "Device " + display + " (" + mo.getName() + ") was " + verb + (user != null ? " by " + user : "");
        // For example, action "Add" on device router1 gives DEVICE_ADD_router1.
        String alarmCode = "DEVICE_" + action.toUpperCase() + "_" + mo.getName();
        OpManagerLogger.printLog(2, "MODBUtil :: " + message);
        OpManagerServerUtil.generateEvent(product, OpManagerUtil.getInstance().getAttentionSeverity(), alarmCode, product, message, alarmCode, product, "Device " + action);
    }

    /** The rows of a prepared query, each a list of its column values. */
    public List executeQueryAsPreparedStmt(PreparedStatement ps) {
        List rows = new ArrayList();
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            int cols = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // A single-column query gives bare values. Wider queries give one list per row.
                if (cols == 1) {
                    rows.add(rs.getObject(1));
                } else {
                    List row = new ArrayList();
                    for (int c = 1; c <= cols; c++) {
                        row.add(rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MODBUtil :: Exception while executing a query", e);
        } finally {
            // The given statement is closed here, so the caller cannot run it again.
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
        return rows;
    }
}
