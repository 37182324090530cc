package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Interface bookkeeping: the interface settings (InterfaceSettings), the count of managed
 * interfaces overall and per device against their limits, the interfaces the user deleted
 * (DeletedInterfaces, not added again by rediscovery), display names and interface alarms.
 */
public class InterfaceHandlingDBUtil {

    private static InterfaceHandlingDBUtil instance = null;

    /** Settings of interface discovery and monitoring, PROPNAME vs PROPVAL of InterfaceSettings. */
    public static HashMap<String, String> interfaceSettingsProps = new HashMap<String, String>();

    /** Most managed interfaces (without sub-interfaces) overall: setting MAX_INTF_COUNT, else no limit. */
    public static int MAX_INTF_COUNT = Integer.MAX_VALUE;

    /** Most managed interfaces of one device: setting MAX_INTFCOUNT_PER_DEVICE, else no limit. */
    private static int maxIntfCountPerDevice = Integer.MAX_VALUE;

    /** The count is near the limit within this many interfaces. */
    private static final int NEAR_LIMIT = 100;

    private static final AtomicInteger intfCount = new AtomicInteger(0);
    private static final Map<String, AtomicInteger> devIntfCountMap = new ConcurrentHashMap<String, AtomicInteger>();

    private static final String MANAGED_INTF_COUNT = "select IpAddress.PARENTNODE, count(*) from SnmpInterface inner join ManagedObject on SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on IpAddress.NAME=SnmpInterface.NAME where ManagedObject.MANAGED='true' and SnmpInterface.ISSUBINTERFACE='false' group by IpAddress.PARENTNODE";

    static {
        // Settings are read before the counts, so the limits are in place when the class is first
        // used.
        getInterfaceSettings();
        reInitializeIntfCount();
    }

    public static synchronized InterfaceHandlingDBUtil getInstance() {
        if (instance == null) {
            instance = new InterfaceHandlingDBUtil();
        }
        return instance;
    }

    private static List<Object[]> rows(String sql, Object... params) {
        return OpManagerDBUtil.selectRows(sql, params);
    }

    private static boolean update(String sql, Object... params) {
        return OpManagerDBUtil.updateRows(sql, params) >= 0;
    }

    /**
     * A missing, blank or non-numeric setting means no limit (Integer.MAX_VALUE).
     */
    private static int intSetting(String name) {
        String value = interfaceSettingsProps.get(name);
        try {
            return value == null || value.trim().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            OpManagerLogger.printLog(2, "InterfaceHandlingDBUtil :: Invalid value " + value + " for " + name);
            return Integer.MAX_VALUE;
        }
    }

    // ---------------------------------------------------------------- settings

    /** Reads the interface settings again and returns them (PROPNAME vs PROPVAL). */
    public static synchronized HashMap getInterfaceSettings() {
        HashMap<String, String> settings = new HashMap<String, String>();
        for (Object[] row : rows("select PROPNAME, PROPVAL from InterfaceSettings")) {
            if (row[0] != null) {
                settings.put(String.valueOf(row[0]), row[1] == null ? null : String.valueOf(row[1]));
            }
        }
        // The whole map is swapped in at once, so readers never see a half-filled map.
        interfaceSettingsProps = settings;
        MAX_INTF_COUNT = intSetting("MAX_INTF_COUNT");
        maxIntfCountPerDevice = intSetting("MAX_INTFCOUNT_PER_DEVICE");
        return settings;
    }

    // ---------------------------------------------------------------- counts

    /** Counts the managed interfaces (without sub-interfaces) again, overall and per device. */
    public static synchronized void reInitializeIntfCount() {
        int total = 0;
        Map<String, AtomicInteger> counts = new HashMap<String, AtomicInteger>();
        for (Object[] row : rows(MANAGED_INTF_COUNT)) {
            // Rows with no parent node still count towards the total, but get no per-device entry.
            int count = ((Number) row[1]).intValue();
            total += count;
            if (row[0] != null) {
                counts.put(String.valueOf(row[0]), new AtomicInteger(count));
            }
        }
        // The per-device map is rebuilt from the query, so counts for devices no longer found are
        // dropped.
        intfCount.set(total);
        devIntfCountMap.clear();
        devIntfCountMap.putAll(counts);
        OpManagerLogger.printLog(4, "InterfaceHandlingDBUtil :: Managed interface count " + total);
    }

    public static boolean checkIfCountExceeds() {
        return intfCount.get() >= MAX_INTF_COUNT;
    }

    public static boolean checkIfCountIsNear() {
        // With no limit set, the count is never near. With a limit of 5000, it is near from 4900
        // on.
        return MAX_INTF_COUNT != Integer.MAX_VALUE && intfCount.get() >= MAX_INTF_COUNT - NEAR_LIMIT;
    }

    public static void incrementIntfCount() {
        intfCount.incrementAndGet();
    }

    public static void decrementIntfCount() {
        // The count never goes below zero, even when decrements outnumber increments.
        intfCount.updateAndGet(c -> c > 0 ? c - 1 : 0);
    }

    public static void incrementDevIntfCount(String deviceName) {
        if (deviceName != null) {
            // The first interface of an unknown device creates its entry at 1.
            devIntfCountMap.computeIfAbsent(deviceName, d -> new AtomicInteger(0)).incrementAndGet();
        }
    }

    public static void decrementDevIntfCount(String deviceName) {
        // A device with no entry is left without one; a decrement does not create it.
        AtomicInteger count = deviceName == null ? null : devIntfCountMap.get(deviceName);
        if (count != null) {
            count.updateAndGet(c -> c > 0 ? c - 1 : 0);
        }
    }

    public static void deleteFromDevIntfCountMap(String deviceName) {
        if (deviceName != null) {
            devIntfCountMap.remove(deviceName);
        }
    }

    public static boolean isDevIntfExceedsMax(String deviceName) {
        AtomicInteger count = deviceName == null ? null : devIntfCountMap.get(deviceName);
        // A device with no entry is never over its limit.
        return count != null && count.get() >= maxIntfCountPerDevice;
    }

    // ---------------------------------------------------------------- deleted interfaces

    /** The interfaces the user deleted from the device, as SnmpInterface objects. */
    public List deletedInterfacesOfThisDevice(String deviceName) throws Exception {
        List deleted = new ArrayList();
        for (Object[] row : rows("select IFINDEX, INTERFACENAME, DISPLAYNAME, IFDESCR, IFSPEED, IPADDRESS, ISSUBINTERFACE, REASON from DeletedInterfaces where PARENTDEVICE=?", deviceName)) {
            SnmpInterface intf = new SnmpInterface();
            // A null ifIndex or ifSpeed becomes 0.
            intf.setIfIndex(row[0] == null ? 0 : ((Number) row[0]).intValue());
            intf.setName((String) row[1]);
            intf.setDisplayName((String) row[2]);
            intf.setIfDescr((String) row[3]);
            intf.setIfSpeed(row[4] == null ? 0L : ((Number) row[4]).longValue());
            intf.setIpAddress((String) row[5]);
            // The column holds text, so only "true" in any case marks a sub-interface.
            intf.setIsSubInterface("true".equalsIgnoreCase(String.valueOf(row[6])));
            intf.setParentNode(deviceName);
            // The stored reason is carried on the object as its DeletedState user property.
            intf.setUserProperty("DeletedState", (String) row[7]);
            deleted.add(intf);
        }
        return deleted;
    }

    /** Remembers an interface the user deleted, so that rediscovery does not add it again. */
    public void addToDeletedInterfacesTable(long ifIndex, String interfaceName, String parentDevice, String displayName, String ifDescr, long ifSpeed, String ipAddress, boolean isSubInterface, String reason) {
        // The old row is removed first, so an interface name has only one row.
        update("delete from DeletedInterfaces where INTERFACENAME=?", interfaceName);
        update("insert into DeletedInterfaces (IFINDEX, INTERFACENAME, PARENTDEVICE, DISPLAYNAME, IFDESCR, IFSPEED, IPADDRESS, ISSUBINTERFACE, REASON) values (?,?,?,?,?,?,?,?,?)",
                ifIndex, interfaceName, parentDevice, displayName, ifDescr, ifSpeed, ipAddress, String.valueOf(isSubInterface), reason);
    }

    /** Forgets a deleted interface (it is added again). */
    public void deleteThisInterface(String interfaceName) {
        update("delete from DeletedInterfaces where INTERFACENAME=?", interfaceName);
    }

    /** An interface to be removed that no longer exists as an object: its deleted entry is dropped. */
    public void checkAndUpdateDeletedInterfacesTable(String interfaceName) {
        // Deletes only when a row exists, so nothing changes for an interface that was never
        // deleted.
        if (!rows("select INTERFACENAME from DeletedInterfaces where INTERFACENAME=?", interfaceName).isEmpty()) {
            deleteThisInterface(interfaceName);
        }
    }

    // ---------------------------------------------------------------- interfaces of a device

    /** MOID vs name of the interfaces of a device; the caller names the operation for the log. */
    public HashMap<Long, String> getInterfacesIDForDevice(String deviceName, String operation) {
        HashMap<Long, String> intfs = new HashMap<Long, String>();
        for (Object[] row : rows("select ManagedObject.MOID, ManagedObject.NAME from ManagedObject inner join IpAddress on IpAddress.NAME=ManagedObject.NAME inner join SnmpInterface on SnmpInterface.NAME=ManagedObject.NAME where IpAddress.PARENTNODE=?", deviceName)) {
            // An interface found through more than one join row keeps a single entry per MOID.
            intfs.put(((Number) row[0]).longValue(), (String) row[1]);
        }
        OpManagerLogger.printLog(4, "InterfaceHandlingDBUtil :: " + operation + " interfaces of " + deviceName + " : " + intfs.size());
        return intfs;
    }

    /**
     * The display name of an interface: the alias when there is one, else the description, else
     * the interface name ("" when none is known).
     */
    public String getIntfDisplayName(String ifDescr, String ifAlias, String ifName) {
        String descr = ifDescr == null ? "" : ifDescr.trim();
        String alias = ifAlias == null ? "" : ifAlias.trim();
        String name = ifName == null ? "" : ifName.trim();
        // The description comes first, and the name is used only when there is no description.
        String base = !descr.isEmpty() ? descr : name;
        // For example, description "Gi0/1" and alias "uplink" give "Gi0/1-uplink". An alias equal
        // to the base gives the base alone, and an alias with no base gives the alias.
        if (!alias.isEmpty() && !alias.equals(base)) {
            return base.isEmpty() ? alias : base + "-" + alias;
        }
        return base;
    }

    /**
     * The status of an interface that is up: the worst severity among its utilisation, error and
     * discard thresholds when one is violated, else the given status.
     */
    public int getThreshlodStatus(ManagedObject intf, int status) {
        List<Object[]> rows = rows("select UTILTHSEVERITY, ERRTHSEVERITY, DISCTHSEVERITY from IntfThresholdSeverity where ID=?", intf.getMoID());
        int result = status;
        if (!rows.isEmpty()) {
            for (Object value : rows.get(0)) {
                if (value != null) {
                    int severity = ((Number) value).intValue();
                    // A lower number is a worse severity, and 0 or null means no violation. For
                    // example, status 5 with severities 2, 0 and 3 gives 2.
                    if (severity > 0 && severity < result) {
                        result = severity;
                    }
                }
            }
        }
        return result;
    }

    /** Removes the alarms of a deleted interface (its status alarm and the alarms of its monitors). */
    public void deleteInterfaceAlerts(String parentNode, String intfName, long moID) {
        // Matches intfName_Poll exactly, and intfName followed by an underscore and anything. The
        // backslash keeps _ from acting as the single character wildcard of LIKE.
        for (Object[] row : rows("select ENTITY from Alert where SOURCE=? and (ENTITY=? or ENTITY like ?)", parentNode, intfName + "_Poll", intfName + "\\_%")) {
            OpManagerUtil.getInstance().removeAlert((String) row[0]);
        }
        // The severity row is keyed by MOID, so it is removed by id rather than by name.
        update("delete from IntfThresholdSeverity where ID=?", moID);
    }
}
