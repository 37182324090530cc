/*
 * Counts, lists and reports managed endpoints (devices, storage disks, access points and IPSLA
 * monitors) by customer and probe, and sends count changes to a remote product through RestAPI. A
 * lazily created singleton loads three caches when built: customer id to name, product tag to
 * product id, and MOID to marked state from ManagedObjectStateSync. When NmsUtil.isRMMCentral is
 * set, it also starts an hourly timer that refreshes the remote endpoint count. Many counting and
 * listing queries leave out objects whose MOID is in ManagedObjectStateSync, so markForDeletion,
 * which writes there, drops devices from later counts, and updateManagedEndpointsCount checks the
 * same cache so those devices are not reported twice. License checks ask the remote product first
 * and fall back to comparing local plus remote counts with the licensed module limit.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.MSPRequestDispatcher;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.File;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every instance method relies on the caches that init fills, so callers reach the class through
 * getInstance; the only constructor is private.
 */
public class RMMEndpointsUtil {

    /**
     * Maps the endpoint type ids below to the label stored under endpointType in each endpoint
     * map. It is static but filled by init, so it stays empty until the first getInstance call.
     */
    public static Map<Integer, String> endpointIdToType = new HashMap();
    /**
     * Endpoint type ids. getManagedEndpoints compares them as strings with the requested id list,
     * so callers pass values "1" to "4" rather than integers.
     */
    public static final int DEVICE = 1;
    public static final int STORAGE = 2;
    public static final int WLC = 3;
    public static final int IPSLA = 4;
    /**
     * Managed status values sent as managedStatus in the remote count update. For a MOID already
     * in the marked-state cache, any status other than MANAGE is treated as already counted and is
     * not sent.
     */
    public static final int UNMANAGE = 0;
    public static final int MANAGE = 1;
    /**
     * One-shot switch. The next updateManagedEndpointsCount call that finds it true clears it and
     * sends nothing, so one assignment suppresses exactly one update.
     */
    public static boolean skipDeviceUpdate = false;

    private static RMMEndpointsUtil endpoint = null;
    private APIUtil util = null;
    private boolean isPgsql = false;
    /**
     * Product tag name to PRODUCT_ID from ADSProducts. Every RestAPI call here looks up the "DC"
     * entry, and a missing entry gives a null product id to RestAPIUtil.
     */
    private Map<String, Long> productTagNameToId;
    /**
     * Last managedDCEndpointsCount read from the remote usage status. It stays 0 until
     * persistDCEndpointsCount succeeds, and both license checks add it to the local count.
     */
    private int dcEndpointsCount;
    /**
     * Timer intervals in milliseconds: 3,600,000 for the hourly period and 300,000 for the
     * five-minute first delay.
     */
    private long oneHour = 60 * 60 * 1000;
    private long min_5 = 5 * 60 * 1000;
    /**
     * A named Timer is created with every instance, but tasks are scheduled on it only when
     * startDCLicenseInfoFetcher runs.
     */
    private Timer dcLicenseInfoFetcher = new Timer("DC_LICENSE_INFO_FETCH_SCHEDULER");
    /**
     * Keys are Long CUSTOMERID values read with getLong, so lookups must pass a Long such as the
     * siteID argument. An unknown key triggers a reload in updateManagedEndpointsCount.
     */
    public Map customerIDvsName;
    /**
     * MOID (Long) to MARKED_STATE (Integer), loaded from ManagedObjectStateSync and updated by
     * markForDeletion and updateManagedEndpointsCount.
     */
    private Map moStateSync;
    /**
     * Protocol and port, filled on the first getDCServerPort call and returned unchanged after
     * that.
     */
    private Properties dcServerProps = null;
    /**
     * Both are set only by addOrUpdateRMMParams, so their getters return null until that method
     * has read the conf file.
     */
    private String rmmBuildNumber = null;
    private String rmmProbeExeLink = null;

    private RMMEndpointsUtil() {
        init();
    }

    /**
     * Synchronized so that two threads making the first call at the same moment build a single
     * instance and run init once.
     */
    public static synchronized RMMEndpointsUtil getInstance() {
        if (endpoint == null) {
            endpoint = new RMMEndpointsUtil();
        }
        return endpoint;
    }

    /**
     * Each cache loader catches its own errors, so a failed table read leaves that cache empty
     * while the others still load. Only an exception from APIUtil or OpmCommonUtil jumps past the
     * remaining steps to the catch below.
     */
    private void init() {
        try {
            endpointIdToType.put(DEVICE, "Device");
            endpointIdToType.put(STORAGE, "Storage");
            endpointIdToType.put(WLC, "WLC");
            endpointIdToType.put(IPSLA, "IPSLA");
            util = APIUtil.getInstance();
            // The database kind chooses between ilike and like for text search, and between CONCAT
            // and '+' with a cast when building IpSla_ names in the queries below.
            isPgsql = OpmCommonUtil.getInstance().isPgsqlDB();
            initCustomerIDvsName();
            initProductTagNameToId();
            initMOStateSync();
            if (NmsUtil.isRMMCentral) {
                startDCLicenseInfoFetcher();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh map and swaps it in rather than clearing the old one, so the cache exactly
     * mirrors the table after each call, including after markForDeletion writes its rows.
     */
    private void initMOStateSync() {
        moStateSync = new HashMap();
        String query = "SELECT MOID, MARKED_STATE from ManagedObjectStateSync";
        try {
            try (ResultSet rs = NmsUtil.relapi.query(query)) {
                while (rs.next()) {
                    // getLong and getInt box the values as Long and Integer, which matches the
                    // Long moid passed to containsKey in updateManagedEndpointsCount.
                    moStateSync.put(rs.getLong(1), rs.getInt(2));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When two ADSProducts rows share a TAG_NAME, the later row read wins. A null column makes
     * toString throw, and the catch stops loading the remaining rows.
     */
    private void initProductTagNameToId() {
        productTagNameToId = new HashMap();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ADSProducts"));
            sq.addSelectColumn(new Column("ADSProducts", "PRODUCT_ID"));
            sq.addSelectColumn(new Column("ADSProducts", "TAG_NAME"));
            DataObject dataObject = DataAccess.get(sq);
            if (dataObject != null) {
                Iterator iterator = dataObject.getRows("ADSProducts");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long productId = Long.parseLong(row.get("PRODUCT_ID").toString());
                    String productTagName = row.get("TAG_NAME").toString();
                    productTagNameToId.put(productTagName, productId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reloaded from CustomerInfo whenever updateManagedEndpointsCount meets a siteID it does not
     * know, so customers added after start are picked up on first use.
     */
    private void initCustomerIDvsName() {
        customerIDvsName = new HashMap();
        String qry = "SELECT CUSTOMERID,CUSTOMERNAME from CustomerInfo;";
        try {
            try (ResultSet rs = NmsUtil.relapi.query(qry)) {
                while (rs.next()) {
                    customerIDvsName.put(rs.getLong(1), rs.getString(2));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first run comes five minutes after start and the task then repeats every hour on the
     * timer's own thread; persistDCEndpointsCount catches its own errors, so a failed fetch does
     * not end the schedule.
     */
    private void startDCLicenseInfoFetcher() {
        dcLicenseInfoFetcher.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                persistDCEndpointsCount();
            }
        }, min_5, oneHour);
    }

    /**
     * Sums DeviceDetailsUtil.getDeviceCount, the storage disk count and the IPSLA monitor count,
     * then subtracts the rows pending in ManagedObjectStateSync only when that number is smaller.
     * Example: 40 + 10 + 5 = 55 with 3 pending gives 52; with 60 pending the result stays 55. An
     * exception before the sum leaves 0.
     */
    public int getManagedEndpointsCount() {
        int IPSLAPerProbe, IPSLACount, diskCount, count = 0;
        try {
            IPSLACount = DeviceDetailsUtil.getDeviceCount();
            diskCount = getStorageDiskCount();
            IPSLAPerProbe = getIPSLAMonitorCount();
            count = IPSLACount + diskCount + IPSLAPerProbe;
            int size = getMOStateUpdatePendingCount();
            if (size < count) {
                count = count - size;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns one map per customer with customerName, endpointsCount and an addons list holding a
     * single ncmAddon count. The SQL sums three per-customer counts: devices that are not access
     * points, disks whose parent is not pending, and managed IPSLA monitors; each part leaves out
     * rows in ManagedObjectStateSync. Customers known to OpmeeHandler but absent from the result
     * are added afterwards with an endpoint count of 0.
     */
    public List getManagedEndpointsCountPerCustomer() {
        List toRet = new ArrayList();
        Set<String> customersAdded = new HashSet();
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT temp.CUSTOMERID,temp.CUSTOMERNAME, SUM(temp.rows) as sum from (");
        sb.append("(SELECT ci.CUSTOMERID,ci.CUSTOMERNAME, count(mo.MOID) as rows from OpManagerObject oo");
        sb.append(" INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) LEFT JOIN ApDetails ap on oo.NAME = ap.NAME inner join CustomerInfo ci on mo.SITEID =ci.CUSTOMERID");
        sb.append(" WHERE ap.NAME IS NULL AND mo.MOID not in (SELECT MOID from ManagedObjectStateSync) GROUP BY ci.CUSTOMERID,ci.CUSTOMERNAME)");
        sb.append(" UNION ALL ");

        sb.append("(SELECT ci.CUSTOMERID,ci.CUSTOMERNAME, count(mo.NAME) as rows from  ManagedObject mo");
        sb.append(" INNER JOIN CustomerInfo ci on mo.SITEID =ci.CUSTOMERID AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))");
        sb.append(" WHERE mo.TYPE='DISK' AND mo.PARENTKEY not in (SELECT mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on mob.MOID = moss.MOID) GROUP BY ci.CUSTOMERID,ci.CUSTOMERNAME)");
        sb.append(" UNION ALL ");

        // Builds the managed object name of an IPSLA monitor from its PROBE_ID in the dialect of
        // the database, so PROBE_ID 7 matches the object named IpSla_7.
        String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";
        sb.append("(SELECT ci.CUSTOMERID,ci.CUSTOMERNAME, count(PROBE_ID) as rows from ProbeGroup pb");
        sb.append(" INNER JOIN Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID INNER JOIN ManagedObject mo on mo.NAME=").append(concat).append(" and mo.MANAGED='true' INNER JOIN CustomerInfo ci on mo.SITEID =ci.CUSTOMERID");
        sb.append(" WHERE mo.MOID not in (SELECT MOID from ManagedObjectStateSync) GROUP BY ci.CUSTOMERID,ci.CUSTOMERNAME)");

        sb.append(") as temp GROUP BY temp.CUSTOMERID,temp.CUSTOMERNAME;");
        String query = sb.toString();

        try {
            try (ResultSet rs = NmsUtil.relapi.query(query)) {
                while (rs.next()) {
                    Map map = new HashMap();
                    // The NCM count is fetched per result row. If it throws, the outer catch ends
                    // the loop, and the customers not yet read fall through to the zero-count
                    // entries added below.
                    int ncmDeviceCount = NCMEEUtil.getInstance().getManagedDeviceCountForCustomer(rs.getLong(1));
                    map.put("customerName", rs.getString(2));
                    map.put("endpointsCount", rs.getInt(3));
                    List addOnList = new ArrayList();
                    Map addOnMap = new HashMap();
                    addOnMap.put("addonName", "ncmAddon");
                    addOnMap.put("endpointsCount", ncmDeviceCount);
                    addOnList.add(addOnMap);
                    map.put("addons", addOnList);
                    toRet.add(map);
                    // The id is stored as text so it can be removed from the String keys of the
                    // customer map returned by OpmeeHandler.
                    customersAdded.add(rs.getString(1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> customers = OpmeeHandler.getInstance().getCustomerMap();
        // The keys are copied into a new set because removeAll on the keySet view would delete
        // entries from the handler's map.
        Set<String> customerIDs = new HashSet(customers.keySet());
        customerIDs.removeAll(customersAdded);
        for (String customerID : customerIDs) {
            Map map = new HashMap();
            map.put("customerName", customers.get(customerID));
            map.put("endpointsCount", 0);
            int ncmDeviceCount = 0;
            try {
                // A customer id that is not numeric makes parseLong throw; the catch keeps the NCM
                // count at 0 and the customer is still listed.
                ncmDeviceCount = NCMEEUtil.getInstance().getManagedDeviceCountForCustomer(Long.parseLong(customerID));
            } catch (Exception e) {
                e.printStackTrace();
            }
            List addOnList = new ArrayList();
            Map addOnMap = new HashMap();
            addOnMap.put("addonName", "ncmAddon");
            addOnMap.put("endpointsCount", ncmDeviceCount);
            addOnList.add(addOnMap);
            map.put("addons", addOnList);
            toRet.add(map);
        }
        return toRet;
    }

    public int getMOStateUpdatePendingCount() {
        return getMOStateUpdatePendingCount(null);
    }

    /**
     * With no probe name, counts every row in ManagedObjectStateSync. With one, joins each pending
     * MOID to its managed object and RegionalServerInfo and counts only rows whose rsi.NAME equals
     * the given name, bound as the single parameter. A count query returns one row, so the loop
     * keeps that value; errors give 0.
     */
    public int getMOStateUpdatePendingCount(String probeName) {
        String query = "select count(moss.MOID) from ManagedObjectStateSync moss";
        if (probeName != null) {
            query += " INNER JOIN ManagedObject mo on mo.MOID = moss.MOID LEFT JOIN RegionalServerInfo rsi ON rsi.NAME=mo.NAME";
            query += " WHERE rsi.NAME = ?;";
        }
        ResultSet rs = null;
        PreparedStatement preparedStmt = null;
        int toRet = 0;
        try {
            preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            if (probeName != null) {
                preparedStmt.setString(1, probeName);
            }
            rs = preparedStmt.executeQuery();
            while (rs.next()) {
                toRet = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (preparedStmt != null) {
                    preparedStmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Counts disks that are managed, or unmanaged with STATE 5, whose parent object is not in
     * ManagedObjectStateSync. Returns 0 when the query gives no row or fails.
     */
    private int getStorageDiskCount() {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(mo.name) as rows from ManagedObject mo").append(" WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))").append(" and mo.TYPE='DISK' and mo.PARENTKEY not in (select mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on moss.MOID = mob.MOID)");
        String qry = sb.toString();
        try {
            try (ResultSet rs = NmsUtil.relapi.query(qry)) {
                if (rs.next()) {
                    int i = rs.getInt(1);
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A null or empty probe name adds no probe clause, so the count covers every probe; otherwise
     * rsi.NAME is bound as the only parameter. The pending-parent exclusion is appended in both
     * cases.
     */
    public int getStorageDiskCountForProbe(String probeName) {
        String qry = "select count(mo.name) as rows from ManagedObject mo LEFT JOIN RegionalServerInfo rsi ON rsi.NAME=mo.NAME WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) and mo.TYPE='DISK'";
        String temp = " AND ";
        if (probeName != null && !probeName.equals("")) {
            qry += temp + " rsi.NAME = ?";
        }
        qry += temp + "mo.PARENTKEY not in (select mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on moss.MOID = mob.MOID)";
        ResultSet rs = null;
        PreparedStatement preparedStmt = null;
        int toRet = 0;
        try {
            preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
            if (probeName != null && !probeName.equals("")) {
                preparedStmt.setString(1, probeName);
            }
            rs = preparedStmt.executeQuery();
            while (rs.next()) {
                toRet = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (preparedStmt != null) {
                    preparedStmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Uses the managed rule (MANAGED true, or false with STATE 5).
     */
    public int getStorageDiskCount(String[] deviceArr) {
        return getStorageDiskCount(deviceArr, true);
    }

    /**
     * Counts disks whose PARENTKEY is one of the given names and whose parent is not pending. With
     * managed false, only MANAGED='false' disks count, with no STATE check. A null or empty array
     * returns 0 without a query.
     */
    public int getStorageDiskCount(String[] deviceArr, boolean managed) {
        if (deviceArr != null && deviceArr.length > 0) {
            // one placeholder per device name
            String placeholders = "";
            for (String name : deviceArr) {
                placeholders += "?,";
            }
            // Drops the trailing comma, so three names give "?,?,?" and bind to parameters 1 to 3
            // in array order.
            placeholders = placeholders.substring(0, placeholders.length() - 1);
            String qry = "select count(mo.name) as rows from  ManagedObject mo  WHERE " + (managed ? "(mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))" : "mo.MANAGED='false'") + " and mo.TYPE='DISK' and mo.PARENTKEY in (" + placeholders + ")";
            qry += " and mo.PARENTKEY not in (select mob.NAME from ManagedObject mob INNER JOIN ManagedObjectStateSync moss on moss.MOID = mob.MOID)";
            ResultSet rs = null;
            PreparedStatement preparedStmt = null;
            int toRet = 0;
            try {
                preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
                for (int i = 0; i < deviceArr.length; i++) {
                    preparedStmt.setString(i + 1, deviceArr[i]);
                }
                rs = preparedStmt.executeQuery();
                while (rs.next()) {
                    toRet = rs.getInt(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (preparedStmt != null) {
                        preparedStmt.close();
                    }
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
            return toRet;
        }
        return 0;
    }

    /**
     * Counts Collector rows whose IpSla_ managed object is MANAGED='true'. This count does not
     * exclude MOIDs in ManagedObjectStateSync; getManagedEndpointsCount subtracts the pending
     * total after adding it.
     */
    private int getIPSLAMonitorCount() {
        String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";
        String qry = "select count(PROBE_ID) as count from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME=" + concat + " and mo.MANAGED='true'";
        try {
            try (ResultSet rs = NmsUtil.relapi.query(qry)) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    return count;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public List getManagedEndpoints() {
        return getManagedEndpoints(null, null, null);
    }

    public List getManagedEndpoints(List endpointIds) {
        return getManagedEndpoints(endpointIds, null, null);
    }

    public List getManagedEndpoints(String endpointDisplayName) {
        return getManagedEndpoints(null, endpointDisplayName, null);
    }

    /**
     * A null endpointIds list returns all four types; otherwise only types whose id, as a string,
     * is in the list. Results come in a fixed order: storage, IPSLA, WLC, then devices. The
     * display name and customer id filters pass through unchanged to each type's query.
     */
    public List getManagedEndpoints(List endpointIds, String endpointDisplayName, List<Integer> customerIds) {
        List toRet = new ArrayList();
        // !(endpointIds != null) is simply endpointIds == null, so a null list selects every type.
        if (!(endpointIds != null) || endpointIds.contains(String.valueOf(STORAGE))) {
            List<Map> storage = getStorageManagedDevice(endpointDisplayName, customerIds);
            if (storage != null) {
                for (Map<String, Object> map : storage) {
                    String name = (String) map.get("name");
                    String displayName = (String) map.get("displayName");
                    String customerName = (String) map.get("customerName");
                    Long cxId = (Long) map.get("customerId");
                    String probeName = (String) map.get("probeName");
                    String probeDisplayName = (String) map.get("probeDisplayName");
                    // Only storage endpoints carry data in metaData, the diskCount of their
                    // parent; the other types get an empty map from the shorter getEndpointAsMap.
                    Integer diskCount = (Integer) map.get("diskCount");
                    Map metaData = new HashMap();
                    metaData.put("diskCount", diskCount);
                    toRet.add(getEndpointAsMap(name, displayName, STORAGE, customerName, cxId, probeName, probeDisplayName, metaData));
                }
            }
        }
        if (!(endpointIds != null) || endpointIds.contains(String.valueOf(IPSLA))) {
            List<Map> ipsla = getAllActiveMonitorNames(endpointDisplayName, customerIds);
            if (ipsla != null) {
                for (Map<String, Object> map : ipsla) {
                    String monitor = (String) map.get("monitorName");
                    // For IPSLA the endpoint value is the PROBE_ID as text and the display name is
                    // the collector name, unlike the other types, which use the managed object
                    // name.
                    String probeId = String.valueOf(map.get("probeId"));
                    Long cxId = (Long) map.get("customerId");
                    String customerName = (String) map.get("customerName");
                    String probeName = (String) map.get("probeName");
                    String probeDisplayName = (String) map.get("probeDisplayName");
                    toRet.add(getEndpointAsMap(probeId, monitor, IPSLA, customerName, cxId, probeName, probeDisplayName));
                }
            }
        }
        if (!(endpointIds != null) || endpointIds.contains(String.valueOf(WLC))) {
            List<Map> wlc = getManagedAccessPoints(endpointDisplayName, customerIds);
            if (wlc != null) {
                for (Map<String, Object> map : wlc) {
                    String displayName = (String) map.get("displayName");
                    String name = (String) map.get("name");
                    Long cxId = (Long) map.get("customerId");
                    String customerName = (String) map.get("customerName");
                    String probeName = (String) map.get("probeName");
                    String probeDisplayName = (String) map.get("probeDisplayName");
                    toRet.add(getEndpointAsMap(name, displayName, WLC, customerName, cxId, probeName, probeDisplayName));
                }
            }
        }
        if (!(endpointIds != null) || endpointIds.contains(String.valueOf(DEVICE))) {
            List<Map> device = getManagedDevices(endpointDisplayName, customerIds);
            if (device != null) {
                for (Map<String, Object> map : device) {
                    String displayName = (String) map.get("displayName");
                    String name = (String) map.get("name");
                    Long cxId = (Long) map.get("customerId");
                    String customerName = (String) map.get("customerName");
                    String probeName = (String) map.get("probeName");
                    String probeDisplayName = (String) map.get("probeDisplayName");
                    toRet.add(getEndpointAsMap(name, displayName, DEVICE, customerName, cxId, probeName, probeDisplayName));
                }
            }
        }
        return toRet;
    }

    private Map getEndpointAsMap(String endpointName, String endpointDisplayName, int endpointId, String customerName, Long customerId, String probeName, String probeDisplayName) {
        return getEndpointAsMap(endpointName, endpointDisplayName, endpointId, customerName, customerId, probeName, probeDisplayName, new HashMap());
    }

    /**
     * Builds the uniform endpoint map that getManagedEndpoints returns; endpointType is the label
     * from endpointIdToType and endpointTypeId the raw id.
     */
    private Map getEndpointAsMap(String endpointName, String endpointDisplayName, int endpointId, String customerName, Long customerId, String probeName, String probeDisplayName, Map metaData) {
        Map toRet = new HashMap();
        toRet.put("endpoint", endpointName);
        toRet.put("endpointDisplayName", endpointDisplayName);
        toRet.put("endpointType", endpointIdToType.get(endpointId));
        toRet.put("endpointTypeId", endpointId);
        toRet.put("customerName", customerName);
        toRet.put("customerId", customerId);
        toRet.put("probeName", probeName);
        toRet.put("probeDisplayName", probeDisplayName);
        toRet.put("metaData", metaData);
        return toRet;
    }

    /**
     * Builds the WHERE text for getDeviceList: managed rule, optional user filter, no pending
     * MOIDs, and no access points with advanced monitoring. Placeholders are added in a fixed
     * order, display name first and then customer ids, which getDeviceList binds in that same
     * order.
     */
    public List getManagedDevices(String endpointDisplayName, List<Integer> customerIds) {
        String criteria = "(ManagedObject.MANAGED='true' OR( ManagedObject.MANAGED='false' AND ManagedObject.STATE=5)) ";
        String sep = "AND";
        if (util.getUserName() != null) {
            // The user filter clause is added directly to the SQL text, so it takes no
            // placeholder.
            criteria += (sep + " ManagedObject.NAME IN (Select ManagedObject.NAME from ManagedObject " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", util.getUserName()) + ") ");
            sep = " AND ";
        }
        criteria += (sep + " ManagedObject.MOID not in (select MOID from ManagedObjectStateSync)");
        criteria += (sep + " OpManagerObject.NAME not in (select NAME from APDetails where ADVANCEMONITORING='true')");
        if (endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
            String like = isPgsql ? "ilike" : "like";
            // The display name is bound as a parameter and wrapped in % on both sides, so "core"
            // matches "dc-core-01"; on PostgreSQL ilike also ignores case.
            criteria += (sep + " ManagedObject.DISPLAYNAME " + like + " CONCAT('%', ? ,'%')");
        }
        if (customerIds != null && !customerIds.isEmpty()) {
            // Starts with one "?" and adds ",?" for each further id, so three customer ids give
            // "?,?,?".
            StringBuilder temp = new StringBuilder("?");
            int len = customerIds.size();
            for (int i = 1; i < len; i++) {
                temp.append(",?");
            }
            criteria += (sep + " CustomerInfo.CUSTOMERID in (" + temp.toString() + ")");
        }
        return getDeviceList(criteria, util.getUserName(), endpointDisplayName, customerIds);
    }

    /**
     * Same filters as getManagedDevices except the access-point clause is inverted: only names in
     * APDetails with ADVANCEMONITORING true are kept. Together the two methods split managed
     * objects into devices and access points.
     */
    public List getManagedAccessPoints(String endpointDisplayName, List<Integer> customerIds) {
        String criteria = "(ManagedObject.MANAGED='true' OR( ManagedObject.MANAGED='false' AND ManagedObject.STATE=5)) ";
        String sep = "AND";
        if (util.getUserName() != null) {
            criteria += (sep + " ManagedObject.NAME IN (Select ManagedObject.NAME from ManagedObject " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", util.getUserName()) + ") ");
            sep = " AND ";
        }
        criteria += (sep + " ManagedObject.MOID not in (select MOID from ManagedObjectStateSync)");
        criteria += (sep + " OpManagerObject.NAME in (select NAME from APDetails where ADVANCEMONITORING='true')");
        if (endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
            String like = isPgsql ? "ilike" : "like";
            criteria += (sep + " ManagedObject.DISPLAYNAME " + like + " CONCAT('%', ? ,'%')");
        }
        if (customerIds != null && !customerIds.isEmpty()) {
            StringBuilder temp = new StringBuilder("?");
            int len = customerIds.size();
            for (int i = 1; i < len; i++) {
                temp.append(",?");
            }
            criteria += (sep + " CustomerInfo.CUSTOMERID in (" + temp.toString() + ")");
        }
        return getDeviceList(criteria, util.getUserName(), endpointDisplayName, customerIds);
    }

    /**
     * Runs the device query with the caller's WHERE text. The inner joins on Node, CustomerInfo
     * and the probe's managed object leave out objects that lack any of those rows; the left join
     * on VENDORDETAILS filters nothing. Results are sorted by display name, and any failure
     * returns the rows read so far.
     */
    private List getDeviceList(String criteria, String userName, String endpointDisplayName, List<Integer> customerIds) {
        List<Map> toRet = new ArrayList();
        StringBuffer sb = new StringBuffer("select ManagedObject.NAME,ManagedObject.DISPLAYNAME,CustomerInfo.CUSTOMERNAME,CustomerInfo.CUSTOMERID,probeMO.NAME,probeMO.DISPLAYNAME as PROBEDISPLAYNAME from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID inner join Node on Node.NAME=ManagedObject.NAME inner join CustomerInfo on ManagedObject.SITEID =CustomerInfo.CUSTOMERID inner join ManagedObject probeMO on ManagedObject.PROBEID=probeMO.MOID");
        if (criteria != null) {
            sb.append(" where ").append(criteria);
        }
        sb.append(" order by DISPLAYNAME");
        ResultSet rs = null;
        PreparedStatement preparedStmt = null;
        int cnt = 1;
        try {
            preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(sb.toString());
            // Parameters are bound in the same order the criteria were built: display name, then
            // customer ids; the user filter is already part of the criteria text.
            if (criteria != null) {
                if (endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
                    preparedStmt.setString(cnt, endpointDisplayName);
                    cnt++;
                }
                if (customerIds != null && !customerIds.isEmpty()) {
                    for (Integer customerId : customerIds) {
                        preparedStmt.setInt(cnt, customerId);
                        cnt++;
                    }
                }
            }
            rs = preparedStmt.executeQuery();
            while (rs.next()) {
                Map map = new HashMap();
                map.put("name", rs.getString(1));
                map.put("displayName", rs.getString(2));
                map.put("customerName", rs.getString(3));
                // customerId is read with getLong so getManagedEndpoints can cast it to Long.
                map.put("customerId", rs.getLong(4));
                map.put("probeName", rs.getString(5));
                map.put("probeDisplayName", rs.getString(6));
                toRet.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (preparedStmt != null) {
                    preparedStmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Lists storage devices of category RAID or TapeLibrary with their disk counts. The customer
     * comes through CustomerToRegionalServerMap from the object's PROBEID, not from SITEID. The
     * user filter text goes between the joins and the WHERE keyword, and parameters bind in build
     * order: display name, then customer ids.
     */
    private List getStorageManagedDevice(String endpointDisplayName, List<Integer> customerIds) {
        List<Map> list = new ArrayList();
        StringBuffer qry = new StringBuffer("select mo.name,mo.DISPLAYNAME,ci.customername,ci.CUSTOMERID,probemo.name,probemo.DISPLAYNAME as PROBEDISPLAYNAME from OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) inner join CustomerToRegionalServerMap crs on crs.REGIONALSERVERID = mo.PROBEID inner join customerinfo ci on ci.CUSTOMERID=crs.CUSTOMERID inner join ManagedObject probemo on mo.PROBEID=probemo.MOID");
        qry.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", APIUtil.getInstance().getUserName()));
        qry.append(" where oo.CATEGORY in ('RAID','TapeLibrary') ");
        if (endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
            String like = isPgsql ? "ilike" : "like";
            qry.append(" AND mo.DISPLAYNAME ").append(like).append(" CONCAT('%', ? ,'%')");
        }
        if (customerIds != null && !customerIds.isEmpty()) {
            StringBuilder temp = new StringBuilder("?");
            int len = customerIds.size();
            for (int i = 1; i < len; i++) {
                temp.append(",?");
            }
            qry.append(" AND ci.CUSTOMERID in (");
            qry.append(temp);
            qry.append(")");
        }
        qry.append(" AND mo.MOID not in (select MOID from ManagedObjectStateSync)");
        ResultSet rs = null;
        PreparedStatement preparedStmt = null;
        try {
            int cnt = 1;
            preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry.toString());
            if (endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
                preparedStmt.setString(cnt, endpointDisplayName);
                cnt++;
            }
            if (customerIds != null && !customerIds.isEmpty()) {
                for (Integer customerId : customerIds) {
                    preparedStmt.setInt(cnt, customerId);
                    cnt++;
                }
            }
            rs = preparedStmt.executeQuery();
            while (rs.next()) {
                Map map = new HashMap();
                String name = rs.getString(1);
                map.put("name", name);
                map.put("displayName", rs.getString(2));
                map.put("customerName", rs.getString(3));
                map.put("customerId", rs.getLong(4));
                map.put("probeName", rs.getString(5));
                map.put("probeDisplayName", rs.getString(6));
                // Runs one extra count query for every storage device listed, giving the number of
                // its managed disks.
                map.put("diskCount", getDiskCount(name));
                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (preparedStmt != null) {
                    preparedStmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Counts disks whose PARENTKEY equals the given storage name, using the same managed rule as
     * the other disk counts but without the pending check. Returns 0 on failure.
     */
    private int getDiskCount(String storageName) {
        String qry = "select count(mo.name) as rows from  ManagedObject mo  WHERE (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) and mo.PARENTKEY=? and mo.TYPE='DISK'";
        ResultSet rs = null;
        PreparedStatement preparedStmt = null;
        int toRet = 0;
        try {
            preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
            preparedStmt.setString(1, storageName);
            rs = preparedStmt.executeQuery();
            while (rs.next()) {
                toRet = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (preparedStmt != null) {
                    preparedStmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Lists managed IPSLA monitors with their customer and probe. The customer comes through
     * CustomerToRegionalServerMap from the monitor's PROBEID, the display-name filter matches
     * COLLECTORNAME, and probeId is stored as a Long.
     */
    public List getAllActiveMonitorNames(String endpointDisplayName, List<Integer> customerIds) {
        List list = new ArrayList();
        String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";
        String qry = "select PROBE_ID, COLLECTORNAME, ci.customername, ci.customerid, probemo.NAME, probemo.DISPLAYNAME as PROBEDISPLAYNAME from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME=" + concat + " and mo.MANAGED='true' inner join CustomerToRegionalServerMap crs on crs.REGIONALSERVERID = mo.PROBEID inner join customerinfo ci on ci.CUSTOMERID=crs.CUSTOMERID inner join ManagedObject probemo on mo.PROBEID=probemo.MOID";
        // term starts as the WHERE keyword and becomes AND once the display-name clause has been
        // appended.
        String term = " where ";
        if (endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
            String like = isPgsql ? "ilike" : "like";
            qry += (term + " COLLECTORNAME " + like + " CONCAT('%', ? ,'%')");
            term = " AND ";
        }
        if (customerIds != null && !customerIds.isEmpty()) {
            StringBuilder temp = new StringBuilder("?");
            int len = customerIds.size();
            for (int i = 1; i < len; i++) {
                temp.append(",?");
            }
            qry += (term + " ci.customerid in (" + temp.toString() + ")");
        }
        qry += (term + " mo.MOID not in (select MOID from ManagedObjectStateSync)");
        ResultSet rs = null;
        PreparedStatement preparedStmt = null;
        try {
            int cnt = 1;
            preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
            if (endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
                preparedStmt.setString(cnt, endpointDisplayName);
                cnt++;
            }
            if (customerIds != null && !customerIds.isEmpty()) {
                for (Integer customerId : customerIds) {
                    preparedStmt.setInt(cnt, customerId);
                    cnt++;
                }
            }
            rs = preparedStmt.executeQuery();
            while (rs.next()) {
                Map map = new HashMap();
                map.put("probeId", rs.getLong(1));
                map.put("monitorName", rs.getString(2));
                map.put("customerName", rs.getString(3));
                map.put("customerId", rs.getLong(4));
                map.put("probeName", rs.getString(5));
                map.put("probeDisplayName", rs.getString(6));
                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (preparedStmt != null) {
                    preparedStmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Asks the remote product for its usage status. A null, empty or non-JSON reply, or an empty
     * object, counts as not reached. Any exception, including a reply that lacks
     * isOPMEndpointsLicenseLimitReached, falls back to the local check, whose own exceptions leave
     * this method uncaught.
     */
    public boolean isLicenseLimitReached() {
        String productName = "DC";
        try {
            Long productId = productTagNameToId.get(productName);
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            Long apiId = RestAPIUtil.getAPIId(productId, "GET_USAGE_STATUS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
            if (responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
                return false;
            }
            JSONObject jsonObject = (JSONObject) responseJSON;
            if (jsonObject.length() == 0) {
                return false;
            }
            Boolean limitReached = (Boolean) jsonObject.getBoolean("isOPMEndpointsLicenseLimitReached");
            if (limitReached == null) {
                return false;
            }
            return limitReached;
        } catch (Exception e) {
            return checkLicenseLimitReached();
        }
    }

    /**
     * Shorter forms fill in defaults: count 1, no MOID, and no add-on name.
     */
    public void updateManagedEndpointsCount(int managedStatus, Long siteID) {
        updateManagedEndpointsCount(managedStatus, siteID, null);
    }

    public void updateManagedEndpointsCount(int managedStatus, Long siteID, Long moid) {
        updateManagedEndpointsCount(1, managedStatus, siteID, moid);
    }

    public void updateManagedEndpointsCount(int count, int managedStatus, Long siteID, Long moid) {
        updateManagedEndpointsCount(count, managedStatus, siteID, moid, false);
    }

    /**
     * Sends one count change to the remote product: a countDetails array with one entry for the
     * customer of siteID, plus productTag, managedStatus and, for NCM, the ncmAddon name. The
     * customer cache is reloaded when siteID is unknown. Errors are printed and the update is
     * dropped.
     */
    public void updateManagedEndpointsCount(int count, int managedStatus, Long siteID, Long moid, boolean isNCM) {
        if (skipDeviceUpdate) {
            skipDeviceUpdate = false;
            return;
        }
        String productName = "DC";
        try {
            // endpoints already marked for deletion were counted out when they were marked
            if (moid != null && managedStatus != MANAGE && moStateSync.containsKey(moid)) {
                // The entry is removed, so only the first non-manage update for a marked MOID is
                // swallowed; a later one for the same MOID is sent.
                moStateSync.remove(moid);
                return;
            }
            if (customerIDvsName == null || !customerIDvsName.containsKey(siteID)) {
                initCustomerIDvsName();
            }
            String customerName = (String) customerIDvsName.get(siteID);
            Long productId = productTagNameToId.get(productName);
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            JSONArray countDetails = new JSONArray();
            JSONObject mJson = new JSONObject();
            mJson.put("customerName", customerName);
            mJson.put("endpointsCount", count);
            // The array holds the object's JSON text rather than the JSONObject itself.
            countDetails.put(mJson.toString());
            reqParams.put("productTag", "OpManager");
            reqParams.put("managedStatus", managedStatus);
            reqParams.put("countDetails", countDetails);
            if (isNCM) {
                reqParams.put("addonName", "ncmAddon");
            }
            Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_MANAGED_ENDPOINTS_COUNT");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            restAPI.execute(productId, apiId, reqParams, headerProps, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each name that getDetailsOfManagedDevices found managed, sends one unmanage update of
     * count 1 with its SITEID and MOID. Passing the MOID lets updateManagedEndpointsCount skip
     * devices already marked for deletion. Names not found are skipped.
     */
    public void updateEndpointCountOnBulkDeletion(String[] devices) {
        try {
            Map<String, Map> details = getDetailsOfManagedDevices(devices);
            for (String device : devices) {
                Map<String, Long> deviceDetails = details.get(device);
                if (deviceDetails == null) {
                    continue;
                }
                getInstance().updateManagedEndpointsCount(UNMANAGE, deviceDetails.get("SITEID"), deviceDetails.get("MOID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or empty array; otherwise maps each name in the array with
     * MANAGED='true' to a map holding its MOID and SITEID as Longs. Errors leave the rows read so
     * far.
     */
    private Map getDetailsOfManagedDevices(String[] devices) {
        if (devices == null || devices.length == 0) {
            return null;
        }
        Map toRet = new HashMap();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = (new Criteria(new Column("ManagedObject", "NAME"), devices, QueryConstants.IN)).and(new Column("ManagedObject", "MANAGED"), "true", QueryConstants.EQUAL);
            sq.setCriteria(crit);
            try {
                DataObject dataObject = DataAccess.get(sq);
                Iterator itr = dataObject.getRows("ManagedObject");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String name = String.valueOf(row.get("NAME"));
                    String siteID = String.valueOf(row.get("SITEID"));
                    String moid = String.valueOf(row.get("MOID"));
                    if (siteID != null && moid != null) {
                        Map details = new HashMap();
                        details.put("MOID", Long.valueOf(moid));
                        details.put("SITEID", Long.valueOf(siteID));
                        toRet.put(name, details);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Stores managedDCEndpointsCount from the remote usage status in dcEndpointsCount. On a
     * missing, empty or non-JSON reply, or an error, the previous value stays.
     */
    public void persistDCEndpointsCount() {
        String productName = "DC";
        Long productId = productTagNameToId.get(productName);
        try {
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            Long apiId = RestAPIUtil.getAPIId(productId, "GET_USAGE_STATUS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
            if (responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
                return;
            }
            JSONObject jsonObject = (JSONObject) responseJSON;
            if (jsonObject.length() == 0) {
                return;
            }
            Integer count = (Integer) jsonObject.getInt("managedDCEndpointsCount");
            if (count == null) {
                return;
            }
            dcEndpointsCount = count;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached when local plus remote endpoints are at or above NumberOfEndpoint of the
     * EndpointManagement module. Example: limit 100 with 60 local and 40 remote gives 100, which
     * counts as reached. A missing property or "unlimited" in any case gives false; a non-numeric
     * value makes parseInt throw to the caller.
     */
    private boolean checkLicenseLimitReached() {
        Integer opmEndpointsCount = getManagedEndpointsCount();
        Integer totalEndpoints = opmEndpointsCount + dcEndpointsCount;
        Properties props = LicenseUtil.getInstance().getModuleProperties("EndpointManagement");
        if (props != null) {
            String numOfEndpoints = props.getProperty("NumberOfEndpoint");
            if (numOfEndpoints != null && !(numOfEndpoints.equalsIgnoreCase("unlimited"))) {
                Integer licensedCount = Integer.parseInt(numOfEndpoints);
                if (totalEndpoints >= licensedCount) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same sum and limit as checkLicenseLimitReached but strictly greater: a total of 100 against
     * a limit of 100 is false and 101 is true.
     */
    public boolean checkLicenseLimitExceeded() {
        Integer opmEndpointsCount = getManagedEndpointsCount();
        Integer totalEndpoints = opmEndpointsCount + dcEndpointsCount;
        Properties props = LicenseUtil.getInstance().getModuleProperties("EndpointManagement");
        if (props != null) {
            String numOfEndpoints = props.getProperty("NumberOfEndpoint");
            if (numOfEndpoints != null && !(numOfEndpoints.equalsIgnoreCase("unlimited"))) {
                Integer licensedCount = Integer.parseInt(numOfEndpoints);
                if (totalEndpoints > licensedCount) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns MARKED_STATE of the first ManagedObjectStateSync row joined to the named managed
     * object, or 0 when there is no such row, the column is null or the lookup fails.
     */
    public int getDeviceMarkedState(String deviceName) {
        Integer state = 0;
        SelectQuery sq = new SelectQueryImpl(new Table("ManagedObjectStateSync"));
        sq.addSelectColumn(new Column("ManagedObjectStateSync", "*"));
        sq.addJoin(new Join("ManagedObjectStateSync", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        try {
            DataObject dataObject = DataAccess.get(sq);
            Iterator itr = dataObject.getRows("ManagedObjectStateSync");
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                state = (Integer) row.get("MARKED_STATE");
                if (state == null) {
                    return 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * For each customer id, joins its probe names with commas, puts the customer's device and
     * ipsla lists into the request as comma-separated strings and dispatches the request to those
     * probes. Names from every customer are collected and marked for deletion once, after all
     * dispatches.
     */
    public void handleEndpointDeletion(Map<Long, HashMap> customerEndpoints, HttpServletRequest request, HttpServletResponse response) {
        List devices = new ArrayList();
        List ipslas = new ArrayList();
        for (Map.Entry<Long, HashMap> entry : customerEndpoints.entrySet()) {
            Long id = entry.getKey();
            List<String> probeNameList = OpmeeHandler.getInstance().getProbeNameList(String.valueOf(id));
            String probeNames = String.join(",", probeNameList);
            HashMap<String, List> endpoints = entry.getValue();
            String ipsla = new String();
            String device = new String();
            if (endpoints.containsKey("ipsla")) {
                List ipslaMonitors = endpoints.get("ipsla");
                ipsla = listToCommaSepString(ipslaMonitors);
                ipslas.addAll(ipslaMonitors);
            }
            if (endpoints.containsKey("device")) {
                List devicesList = endpoints.get("device");
                device = listToCommaSepString(devicesList);
                devices.addAll(devicesList);
            }
            // Both parameters are overwritten on every pass, so a customer with no IPSLA entries
            // sends an empty string instead of the previous customer's list.
            request.getParameterMap().put("device", new String[]{device});
            request.getParameterMap().put("ipsla", new String[]{ipsla});
            MSPRequestDispatcher.getInstance().processRequest(request, response, probeNames, false);
        }
        markForDeletion(devices, ipslas);
    }

    /**
     * Writes a ManagedObjectStateSync row with MARKED_STATE 2 for each resolved MOID and puts it
     * in the cache as well. It then reloads the cache from the table. If the insert fails, the
     * reload is skipped and the cache keeps the in-memory entries.
     */
    private void markForDeletion(List device, List ipsla) {
        List moids = getMOIDs(device, ipsla);
        try {
            DataObject dataObject = new WritableDataObject();
            for (int i = 0; i < moids.size(); i++) {
                Row row = new Row("ManagedObjectStateSync");
                row.set("MOID", moids.get(i));
                row.set("MARKED_STATE", 2);
                dataObject.addRow(row);
                moStateSync.put(moids.get(i), 2);
            }
            DataAccess.add(dataObject);
            initMOStateSync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves device names to MOIDs, and IPSLA PROBE_IDs, bound as strings, to the MOIDs of their
     * managed IpSla_ objects. Both queries skip MOIDs already marked with state 2, so marking the
     * same endpoint twice adds no second row. Device results come first in the returned list.
     */
    private List getMOIDs(List<String> device, List<String> ipsla) {
        List moids = new ArrayList();
        if (device != null && device.size() > 0) {
            String qry = "SELECT mo.MOID from ManagedObject mo WHERE mo.NAME in (";
            for (int i = 0; i < device.size(); i++) {
                qry += "?,";
            }
            qry = qry.substring(0, qry.length() - 1);
            qry += ") and mo.MOID not in (select moss.MOID from ManagedObjectStateSync moss where moss.MARKED_STATE=2);";
            ResultSet rs = null;
            PreparedStatement preparedStmt = null;
            try {
                preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
                for (int i = 0; i < device.size(); i++) {
                    preparedStmt.setString(i + 1, device.get(i));
                }
                rs = preparedStmt.executeQuery();
                while (rs.next()) {
                    moids.add(rs.getLong(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (preparedStmt != null) {
                        preparedStmt.close();
                    }
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
        }
        if (ipsla.size() > 0) {
            String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";
            String qry = "select mo.MOID from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME=" + concat + " and mo.MANAGED='true' WHERE pb.PROBE_ID in (";
            for (int i = 0; i < ipsla.size(); i++) {
                qry += "?,";
            }
            qry = qry.substring(0, qry.length() - 1);
            qry += ") and mo.MOID not in (select moss.MOID from ManagedObjectStateSync moss where moss.MARKED_STATE=2);";
            ResultSet rs = null;
            PreparedStatement preparedStmt = null;
            try {
                preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(qry);
                for (int i = 0; i < ipsla.size(); i++) {
                    preparedStmt.setString(i + 1, ipsla.get(i));
                }
                rs = preparedStmt.executeQuery();
                while (rs.next()) {
                    moids.add(rs.getLong(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (preparedStmt != null) {
                        preparedStmt.close();
                    }
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
        }
        return moids;
    }

    /**
     * Joins elements with commas by prefixing each one and dropping the first character: [a, b]
     * becomes ",a,b" and then "a,b"; an empty list gives "".
     */
    private String listToCommaSepString(List mList) {
        String str = new String();
        int size = mList.size();
        for (int i = 0; i < size; i++) {
            str += ("," + mList.get(i));
        }
        if (str.length() > 0) {
            str = str.substring(1);
        }
        return str;
    }

    /**
     * Scopes rows by SITEID from customerID, or by PROBEID when probeID is present, which takes
     * precedence. searchKey and searchValue are parallel comma lists; the endpointType value picks
     * the union parts by substring, so "dev" selects only devices, while "d" selects disks and
     * devices. count records how many parts were added.
     */
    public List listElements(Properties filter) {
        String searchKey = filter.getProperty("searchKey");
        String searchValue = filter.getProperty("searchValue");
        String filterParam = filter.getProperty("customerID");
        String whereClause = "mo.SITEID in (?)";

        if (filter.getProperty("probeID") != null) {
            filterParam = filter.getProperty("probeID");
            // Each union part has one "in (?)" placeholder, so the filter value is bound once for
            // every part added.
            whereClause = "mo.PROBEID in (?)";
        }

        String type = null;
        String[] keys = null;
        String[] values = null;
        if (searchKey != null) {
            keys = searchKey.split(",");
            values = searchValue.split(",");
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals("endpointType")) {
                    type = values[i].toLowerCase();
                    break;
                }
            }
        }
        String query = new String();
        int count = 0;
        if (type == null || "disk".contains(type)) {
            query += "(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, ProbeData.ProbeDisplayName, 'Disk' as endpointType, mo.PARENTKEY from ManagedObject mo inner join (SELECT moid as probeMoid, name as ProbeName, DISPLAYNAME as ProbeDisplayName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID and mo.TYPE='DISK' WHERE " + whereClause + " and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
            count++;
        }
        if (type == null || "accesspoint".contains(type)) {
            if (!query.isEmpty()) {
                query += " UNION ALL ";
            }
            query += "(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, ProbeData.ProbeDisplayName, 'AccessPoint' as endpointType, mo.PARENTKEY from ManagedObject mo inner join (SELECT moid as probeMoid, name as ProbeName, DISPLAYNAME as ProbeDisplayName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID INNER JOIN OpManagerObject op on mo.NAME = op.NAME and op.NAME in (select NAME from APDetails where ADVANCEMONITORING='true') WHERE " + whereClause + " and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
            count++;
        }
        if (type == null || "device".contains(type)) {
            if (!query.isEmpty()) {
                query += " UNION ALL ";
            }
            query += "(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, ProbeData.ProbeDisplayName, 'Device' as endpointType, mo.PARENTKEY from  ManagedObject mo inner join (select moid as probeMoid, name as ProbeName, DISPLAYNAME as ProbeDisplayName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID INNER JOIN OpManagerObject op on mo.NAME = op.NAME and op.NAME not in (select NAME from APDetails where ADVANCEMONITORING='true') WHERE " + whereClause + " and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
            count++;
        }
        if (type == null || "ipsla".contains(type)) {
            if (!query.isEmpty()) {
                query += " UNION ALL ";
            }
            String concat = isPgsql ? "CONCAT('IpSla_',pb.PROBE_ID)" : "'IpSla_'+cast(pb.PROBE_ID as varchar)";
            query += "(SELECT mo.STATUS, mo.DISPLAYNAME, ProbeData.ProbeName, ProbeData.ProbeDisplayName, 'IPSLA' as endpointType, mo.PARENTKEY from ProbeGroup pb inner join Collector c on pb.PROBEGROUP_ID=c.PROBEGROUP_ID inner join ManagedObject mo on mo.NAME=" + concat + " inner join (select moid as probeMoid, name as ProbeName, DISPLAYNAME as ProbeDisplayName from ManagedObject where TYPE = 'Region') as ProbeData on ProbeData.probeMoid=mo.PROBEID WHERE " + whereClause + " and (mo.MANAGED='true' or (mo.MANAGED='false' and mo.STATE=5)))";
            count++;
        }
        return listElements(query, keys, values, count, filterParam);
    }

    /**
     * Wraps the union as temp and adds dispName, the display name of each row's parent.
     * endpointType keys were applied by the caller, status is filtered in Java after the query,
     * and other keys become LIKE clauses on the named temp column. An unknown key returns an empty
     * list without querying.
     */
    private List listElements(String query, String[] keys, String[] values, int count, String filterParam) {
        List toRet = new ArrayList();
        Map<Integer, Map<String, String>> queryMap = new HashMap();
        int cnt = 0;
        if (!query.isEmpty()) {
            String status = null;
            query = "SELECT temp.STATUS, temp.DISPLAYNAME, temp.ProbeName, temp.ProbeDisplayName, temp.endpointType, (select mob.DISPLAYNAME from ManagedObject mob where mob.NAME=temp.PARENTKEY) as dispName from (" + query + ") as temp";
            if (keys != null) {
                String condition = " WHERE ";
                String like = isPgsql ? " ilike " : " like ";
                String whereClause = new String();
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    String value = values[i];
                    switch (key) {
                        case "endpointType":
                            break;
                        case "status":
                            status = value.toLowerCase();
                            break;
                        default:
                            // Each extra search key names a temp column and adds one placeholder
                            // for the value, so queryMap keeps the key and value together
                            // under the order they were added, starting at 1.
                            String column = getTempColumn(key);
                            if (column == null) {
                                return toRet;
                            }
                            whereClause += (condition + "temp." + column + like + " CONCAT('%', ? ,'%')");
                            cnt++;
                            Map<String, String> temp = new HashMap<>();
                            temp.put(key, value);
                            queryMap.put(cnt, temp);
                            condition = " AND ";
                            break;
                    }
                }
                query += whereClause;
            }
            ResultSet rs = null;
            PreparedStatement preparedStmt = null;
            try {
                preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
                int c = 1;
                // The filter value is bound first, once per union part, and the search values
                // follow in the order their clauses were added. A null or non-numeric filter value
                // makes Long.valueOf throw, giving an empty list.
                for (int i = 1; i <= count; i++) {
                    preparedStmt.setLong(c, Long.valueOf(filterParam));
                    c++;
                }
                for (int i = 1; i <= cnt; i++) {
                    Map<String, String> temp = queryMap.get(i);
                    Map.Entry<String, String> entry = temp.entrySet().iterator().next();
                    preparedStmt.setString(c, entry.getValue());
                    c++;
                }
                rs = preparedStmt.executeQuery();
                while (rs.next()) {
                    // STATUS is turned into a severity name, with "Unknown" shown as "UnManaged".
                    // The status search is a case-insensitive substring test, so "managed" keeps
                    // UnManaged rows.
                    String severity = SeverityInfo.getInstance().getName(rs.getInt(1));
                    if (severity.equals("Unknown")) {
                        severity = "UnManaged";
                    }
                    if (status != null && !severity.toLowerCase().contains(status)) {
                        continue;
                    }
                    HashMap map = new HashMap();
                    String endpointType = rs.getString(5);
                    String displayName = rs.getString(2);
                    // A disk shows its parent's display name in parentheses, so disk "Disk1" under
                    // "Array-A" is listed as "Disk1 (Array-A)".
                    if (endpointType.equals("Disk")) {
                        displayName += (" (" + rs.getString(6) + ")");
                    }
                    map.put("displayName", displayName);
                    map.put("probeName", rs.getString(3));
                    map.put("probeDisplayName", rs.getString(4));
                    map.put("status", severity);
                    map.put("endpointType", endpointType);
                    toRet.add(map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (preparedStmt != null) {
                        preparedStmt.close();
                    }
                } catch (SQLException se) {
                    se.printStackTrace();
                }
            }
        }
        return toRet;
    }

    /**
     * Matches the search key to one of four temp columns ignoring case and returns its fixed
     * spelling, so "probename" gives "ProbeName" and only these four names reach the SQL text.
     */
    private String getTempColumn(String key) {
        for (String column : new String[]{"DISPLAYNAME", "ProbeName", "ProbeDisplayName", "dispName"}) {
            if (column.equalsIgnoreCase(key)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Counts the storage device's managed disks and, when there are any, sends one update with
     * that count and state. No MOID is passed, so the marked-state check never swallows it; zero
     * disks sends nothing.
     */
    public void updateStorageCount(String moName, int state, Long siteID) {
        int count = getStorageDiskCount(new String[]{moName});
        if (count > 0) {
            updateManagedEndpointsCount(count, state, siteID, null);
        }
    }

    /**
     * The result is cached after the first call even when the query failed or found no row,
     * leaving an empty Properties. When several rows match the DC tag, the last one's protocol and
     * port win.
     */
    public Properties getDCServerPort() {
        if (dcServerProps != null) {
            return dcServerProps;
        }
        try {
            dcServerProps = new Properties();
            SelectQuery sq = new SelectQueryImpl(new Table("ADSProductDetails"));
            sq.addSelectColumn(new Column("ADSProductDetails", "PRODUCT_ID"));
            sq.addSelectColumn(new Column("ADSProductDetails", "PORT"));
            sq.addSelectColumn(new Column("ADSProductDetails", "PROTOCOL"));
            sq.addJoin(new Join("ADSProductDetails", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
            Criteria tagNameCriteria = new Criteria(new Column("ADSProducts", "TAG_NAME"), "DC", QueryConstants.EQUAL);
            sq.setCriteria(tagNameCriteria);
            DataObject dataObject = DataAccess.get(sq);
            if (dataObject != null) {
                Iterator iterator = dataObject.getRows("ADSProductDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    dcServerProps.setProperty("protocol", row.get("PROTOCOL").toString());
                    dcServerProps.setProperty("port", row.get("PORT").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dcServerProps;
    }
    
    /**
     * Each call makes a new timer that runs addOrUpdateRMMParams once, five minutes (300,000 ms)
     * later, and then cancels itself so its thread ends.
     */
    public void syncDBIfRequired()
    {
        try
        {
            Timer rmm_build_number_sync_scheduler = new Timer("RMM_DB_SYNC_SCHEDULER");
            rmm_build_number_sync_scheduler.schedule(new TimerTask(){
                @Override
                public void run()
                {
                    addOrUpdateRMMParams();
                    rmm_build_number_sync_scheduler.cancel();
                } 
            },(1000*60*5));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads rmm_fw_buildnumber and probe_exe_download_link from rmm-product.conf under the conf
     * directory and keeps both for the getters. It then inserts the OpManager_RMM_FW_BUILDNUMBER
     * row when none exists, or updates each row whose value differs, calling
     * DBSynchronizer.syncWithSubscribers after every write. If the select or file read fails,
     * nothing is written.
     */
    public void addOrUpdateRMMParams()
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmParams"));
            selectQuery.addSelectColumn(new Column("RmmParams", "*"));
            Criteria criteria = new Criteria(new Column("RmmParams", "PARAM_NAME"), new String[]{"OpManager_RMM_FW_BUILDNUMBER"}, QueryConstants.IN);
            selectQuery.setCriteria(criteria);
            DataObject dObject = AdsCommonUtilExtn.getPersistence().get(selectQuery);
            String rmm_product = FileConstants.CONF_ACTUALDIR+"RMM"+File.separator+"rmm-product.conf";
            Properties build_props = new Properties();
            build_props.load(new FileReader(rmm_product));
            String current_buildNumber = build_props.getProperty("rmm_fw_buildnumber");
            this.rmmProbeExeLink = build_props.getProperty("probe_exe_download_link");
            this.rmmBuildNumber = current_buildNumber;
            if(dObject.isEmpty())
            {
                DataObject dataObject = AdsCommonUtilExtn.getPersistence().constructDataObject();
                Row row = new Row("RmmParams");
                final long currentTime = System.currentTimeMillis();
                row.set("PARAM_NAME",  "OpManager_RMM_FW_BUILDNUMBER");
                row.set("PARAM_VALUE", current_buildNumber);
                row.set("MODIFIED_TIME", (Object)currentTime);
                dataObject.addRow(row);
                AdsCommonUtilExtn.getPersistence().add(dataObject);
                DBSynchronizer.syncWithSubscribers();
            }
            else
            {
                Iterator itr = dObject.getRows("RmmParams");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String buildNumber = String.valueOf(row.get("PARAM_VALUE"));
                    // A stored value equal to the file's build number causes no write and no sync.
                    if (!buildNumber.equals(current_buildNumber)) {
                        final long currentTime = System.currentTimeMillis();
                        row.set("PARAM_VALUE", current_buildNumber);
                        row.set("MODIFIED_TIME", (Object)currentTime);
                        dObject.updateRow(row);
                        AdsCommonUtilExtn.getPersistence().update(dObject);
                        DBSynchronizer.syncWithSubscribers();
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public String getRMMBuildNumber()
    {
        return this.rmmBuildNumber;
    }
    
    public String getRMMProbeExeLink()
    {
        return this.rmmProbeExeLink;
    }
    
    /**
     * Asks the remote product for add-on details and returns its isMultiLangEnabled flag. A
     * missing, empty or non-JSON reply, an empty object or any exception, including a missing
     * flag, gives false.
     */
    public boolean isMultiLangEnabled() {
        String productName = "DC";
        Long productId = productTagNameToId.get(productName);
        try {
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            Long apiId = RestAPIUtil.getAPIId(productId, "GET_ADDON_DETAILS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
            if (responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
                return false;
            }
            JSONObject jsonObject = (JSONObject) responseJSON;
            if (jsonObject.length() == 0) {
                return false;
            }
            Boolean isMultiLangEnabled = (Boolean) jsonObject.getBoolean("isMultiLangEnabled");
            if (isMultiLangEnabled == null) {
                return false;
            }
            return isMultiLangEnabled;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns the LANGUAGE column of the USERWEBCLIENTSTATEPROPS row for the user id, or null when
     * the lookup throws.
     */
    public String getUserLanguage(long userID) {
        String lang = null;
        try {
            Criteria con = new Criteria(new Column("USERWEBCLIENTSTATEPROPS", "USERID"), Long.valueOf(userID), QueryConstants.EQUAL);
            DataObject obj = DataAccess.get("USERWEBCLIENTSTATEPROPS", con);
            if (obj != null) {
                Row row = obj.getRow("USERWEBCLIENTSTATEPROPS");
                lang = (String) row.get("LANGUAGE");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lang;
    }
}
