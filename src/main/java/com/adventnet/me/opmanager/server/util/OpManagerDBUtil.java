package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.DataSet;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Database helpers of the server: closing JDBC resources, single-value queries, lookups of
 * devices (ManagedObject / OpManagerObject / IpAddress) and the business view filter that limits
 * a restricted user's queries to the devices of the business views assigned to that user.
 */
public class OpManagerDBUtil {

    private static OpManagerDBUtil instance = null;

    /** IP address of each switch or router vs its device name. */
    public static final Map switchRouterMap = new ConcurrentHashMap();

    /**
     * Ends in "AaaLogin.", so the caller appends the column condition ("LOGIN_ID=..." or
     * "NAME=?").
     */
    private static final String BV_MEMBERS = "select distinct GroupTable.MEMBERNAME from GroupTable,BusinessViewDetails,USERTOBUSINESSVIEWMAPPINGS,AaaLogin where GroupTable.NAME=BusinessViewDetails.GROUPNAME AND BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID AND USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=AaaLogin.LOGIN_ID AND AaaLogin.";

    public static synchronized OpManagerDBUtil getInstance() {
        if (instance == null) {
            instance = new OpManagerDBUtil();
        }
        return instance;
    }

    // ---------------------------------------------------------------- closing

    public static void closeResultSetAndPreparedStmt(ResultSet rs, PreparedStatement ps) {
        // A PreparedStatement is a Statement, so the general method closes it.
        closeResultSetAndStmt(rs, ps);
    }

    /**
     * Each close has its own try, so a failing result set close still closes the statement.
     * Failures are only logged.
     */
    public static void closeResultSetAndStmt(ResultSet rs, Statement stmt) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "OpManagerDBUtil :: Exception while closing a result set", e);
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "OpManagerDBUtil :: Exception while closing a statement", e);
        }
    }

    // ---------------------------------------------------------------- plain queries

    private List<Object[]> rows(String sql, Object... params) {
        return selectRows(sql, params);
    }

    /** The rows of a query with the given parameter values, each row as its column values. */
    public static List<Object[]> selectRows(String sql, Object... params) {
        List<Object[]> rows = new ArrayList<Object[]>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based and bound in the order given. The values must match
                // the "?" placeholders in the text one for one.
                ps.setObject(i + 1, params[i]);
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
            OpManagerLogger.printErr(1, "OpManagerDBUtil :: Exception while executing " + sql, e);
        } finally {
            closeResultSetAndPreparedStmt(rs, ps);
        }
        return rows;
    }

    /** The first column of the first row of a query with the given parameter values, null when there is no row. */
    public static Object selectValue(String sql, Object... params) {
        List<Object[]> rows = selectRows(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Runs an update with the given parameter values; the count of rows it changed, -1 when it failed. */
    public static int updateRows(String sql, Object... params) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerDBUtil :: Exception while executing " + sql, e);
            return -1;
        } finally {
            closeResultSetAndPreparedStmt(null, ps);
        }
    }

    private Object value(String sql, Object... params) {
        List<Object[]> rows = rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Parses through the text form, so a non-numeric value throws NumberFormatException.
     */
    private static Long lng(Object o) {
        return o == null ? null : Long.valueOf(String.valueOf(o));
    }

    /** The first column of the first row of a query as text, null when there is no row. */
    public String executeQuery(String query) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerDBUtil :: Exception while executing " + query, e);
            return null;
        } finally {
            closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** Runs an update; true when it ran. */
    public boolean executeUpdate(String query) {
        return executeUpdatePS(query, null);
    }

    /** Runs an update with the given parameter values; true when it ran. */
    public boolean executeUpdatePS(String query, List values) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    ps.setObject(i + 1, values.get(i));
                }
            }
            ps.executeUpdate();
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerDBUtil :: Exception while executing " + query, e);
            return false;
        } finally {
            closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /** The first column of the first row of a prepared query, null when there is no row. */
    public Object getQueryObject(PreparedStatement ps) {
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerDBUtil :: Exception while executing a query", e);
            return null;
        } finally {
            closeResultSetAndPreparedStmt(rs, null);
        }
    }

    /** Creates the given tables (each a CREATE TABLE statement or a table name) of a module. */
    public void createMickeyTables(List tables, String module) {
        for (Object table : tables) {
            String t = String.valueOf(table).trim();
            // Only entries that start with "create" (any case, after trimming) are run. Plain
            // table names are only logged.
            if (t.toLowerCase().startsWith("create")) {
                executeUpdate(t);
            } else {
                OpManagerLogger.printLog(2, "OpManagerDBUtil :: No definition given for table " + t + " of module " + module);
            }
        }
    }

    /** The suffix of the statistics table of the day of the given time: M_D_YYYY (STATSDATA3_5_2024). */
    public String getTableName(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Calendar months are 0-based, hence +1, and no part is zero padded. For example, 5 March
        // 2024 gives "3_5_2024". The day is taken in the default time zone.
        return (cal.get(Calendar.MONTH) + 1) + "_" + cal.get(Calendar.DAY_OF_MONTH) + "_" + cal.get(Calendar.YEAR);
    }

    public String trimName(String name, int length) {
        if (name == null || name.length() <= length) {
            return name;
        }
        // The result is length + 3 characters long. For example, trimName("abcdef", 3) gives
        // "abc...".
        return name.substring(0, length) + "...";
    }

    // ---------------------------------------------------------------- business view filter

    private String unquote(String userName) {
        // Strips one pair of enclosing single quotes and turns doubled quotes into single ones, so
        // "'a''b'" becomes "a'b". A lone "'" is left as it is.
        if (userName != null && userName.length() > 1 && userName.startsWith("'") && userName.endsWith("'")) {
            return userName.substring(1, userName.length() - 1).replace("''", "'");
        }
        return userName;
    }

    /** Whether the user sees only the devices of the business views assigned to it. */
    public boolean isBVUser(String userName) {
        userName = unquote(userName);
        if (userName == null) {
            return false;
        }
        Object userId = value("select USER_ID from AaaLogin where NAME=?", userName);
        if (userId == null) {
            return false;
        }
        try {
            // Restricted means a customer login.
            return UserUtil.getInstance().isCustomerLogin(Long.valueOf(String.valueOf(userId)));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerDBUtil :: Unable to find whether " + userName + " is a restricted user", e);
            // A failed check counts as restricted, so the user sees at most the devices of their
            // business views.
            return true;
        }
    }

    /**
     * For a restricted user, a join that keeps only the rows whose column holds a device of the
     * user's business views; "" for any other user.
     */
    public String getQueryFilterIfBVUser(String column, String userName) {
        if (!isBVUser(userName)) {
            return "";
        }
        Object loginId = value("select LOGIN_ID from AaaLogin where NAME=?", unquote(userName));
        // The name is bound for the lookup, and only the login id goes into the text. An unknown
        // user gives "LOGIN_ID=null", which matches no row.
        return " inner join (" + BV_MEMBERS + "LOGIN_ID=" + loginId + ") bvmembers on " + column + "=bvmembers.MEMBERNAME ";
    }

    /** As above, with the user name as a statement value appended to values and types. */
    public String getQueryFilterIfBVUser(String column, String userName, ArrayList values, ArrayList types) {
        if (!isBVUser(userName)) {
            return "";
        }
        // The name is appended to values at the point where this join's "?" sits. Values for
        // placeholders after the join must be added after this call, as isAuthorisedVlanName does
        // with the VLAN name.
        values.add(unquote(userName));
        types.add(ReportUtil.STRING);
        return " inner join (" + BV_MEMBERS + "NAME=?) bvmembers on " + column + "=bvmembers.MEMBERNAME ";
    }

    /**
     * A join that keeps only the rows whose column holds the group name of one of the user's
     * business views. The name is bound to look up the user's login id, and only that number goes
     * into the text (an unknown user gives LOGIN_ID=null, which no row matches). No user (one not
     * restricted to business views) gives no filter.
     */
    public String getQueryFilterForBV(String column, String userName) {
        if (userName == null) {
            return "";
        }
        Object loginId = value("select LOGIN_ID from AaaLogin where NAME=?", unquote(userName));
        return " inner join BusinessViewDetails on " + column + "=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID and USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=" + loginId + " ";
    }

    public boolean isAuthorised(String type, String name, String userId) {
        // A non-numeric userId throws NumberFormatException. An unknown user falls through to the
        // membership check, which finds no row and gives false.
        Object user = value("select NAME from AaaLogin where USER_ID=?", Long.valueOf(userId));
        if (user != null && !isBVUser(str(user))) {
            return true;
        }
        // The name matches when it is a business view member itself, or when the member is the
        // parent device of that name in IpAddress (an interface or service of a member device).
        return value("select GroupTable.MEMBERNAME from GroupTable,BusinessViewDetails,USERTOBUSINESSVIEWMAPPINGS,AaaLogin where GroupTable.NAME=BusinessViewDetails.GROUPNAME AND BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID AND USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=AaaLogin.LOGIN_ID AND AaaLogin.USER_ID=? AND (GroupTable.MEMBERNAME=? OR GroupTable.MEMBERNAME=(select PARENTNODE from IpAddress where NAME=?))", Long.valueOf(userId), name, name) != null;
    }

    public boolean isEntityAuthorised(String entity, String userId, boolean isInterface) {
        return isEntityAuthorised(entity, userId, isInterface, false, null);
    }

    /** Whether the user may see the alarm of the entity: through the alarm's source device. */
    public boolean isEntityAuthorised(String entity, String userId, boolean isInterface, boolean isFromWebSocket, String source) {
        String name = source;
        // A given source skips the alarm lookup. An entity with no alarm is never authorised.
        if (name == null) {
            name = str(value("select SOURCE from Alert where ENTITY=?", entity));
        }
        return name != null && isAuthorised("entity", name, userId);
    }

    /** Application alarms are visible to users who are not restricted to business views. */
    public boolean isAPMAlarmAuthorised(Long userId) {
        Object user = value("select NAME from AaaLogin where USER_ID=?", userId);
        return user != null && !isBVUser(str(user));
    }

    public boolean isAuthorisedVlanName(String vlanName) {
        ArrayList values = new ArrayList();
        String filter = getQueryFilterIfBVUser("mo.NAME", APIUtil.getInstance().getUserName(), values, new ArrayList());
        values.add(vlanName);
        // An empty filter means the user is not restricted, and that user is allowed without
        // checking that the VLAN exists.
        return filter.isEmpty() || value("select vInfo.NAME from VlanInfo vInfo inner join ManagedObject mo on mo.MOID=vInfo.PARENTMOID" + filter + " where vInfo.NAME=?", values.toArray()) != null;
    }

    // ---------------------------------------------------------------- devices

    public OpManagerObject getMO(String name) {
        return APIUtil.getInstance().getMO(name);
    }

    public OpManagerObject getOpmObj(Long moID) {
        String name = str(value("select NAME from ManagedObject where MOID=?", moID));
        return name == null ? null : getMO(name);
    }

    public String getDisplayName(String name) {
        String display = str(value("select DISPLAYNAME from ManagedObject where NAME=?", name));
        return display == null ? name : display;
    }

    public String getDNSName(String name) {
        String dns = str(value("select DNSNAME from Node where NAME=?", name));
        return dns == null ? name : dns;
    }

    public static String getIPAddress(String name) {
        return str(getInstance().value("select IPADDRESS from TopoObject where NAME=?", name));
    }

    public String getDeviceNameForIP(String ipAddress) {
        return str(value("select NAME from TopoObject where IPADDRESS=? and ISNODE=?", ipAddress, "true"));
    }

    public Long getMOIDForIP(String ipAddress) {
        return lng(value("select ManagedObject.MOID from ManagedObject inner join TopoObject on ManagedObject.NAME=TopoObject.NAME where TopoObject.IPADDRESS=?", ipAddress));
    }

    /** The device of an alarm entity (source_monitor, interface or device name). */
    public static Long getMoIDForEntity(String entity) {
        return lng(getInstance().value("select ManagedObject.MOID from Alert inner join ManagedObject on Alert.SOURCE=ManagedObject.NAME where Alert.ENTITY=?", entity));
    }

    public static String getIPAddressForEntity(String entity) {
        return str(getInstance().value("select TopoObject.IPADDRESS from Alert inner join TopoObject on Alert.SOURCE=TopoObject.NAME where Alert.ENTITY=?", entity));
    }

    public String getTypeForEntity(String entity) {
        return str(value("select ManagedObject.TYPE from Alert inner join ManagedObject on Alert.SOURCE=ManagedObject.NAME where Alert.ENTITY=?", entity));
    }

    /** The customer (site) id and region (probe) id of a device, null for an unknown device. */
    public String[] getDeviceProps(String name) {
        List<Object[]> rows = rows("select SITEID, PROBEID from ManagedObject where NAME=?", name);
        if (rows.isEmpty()) {
            return null;
        }
        return new String[] {str(rows.get(0)[0]), str(rows.get(0)[1])};
    }

    /** The device's status read from the database (not the cache); -1 for an unknown device. */
    public int getDeviceStateByDBQuery(String name) {
        Object status = value("select STATUS from ManagedObject where NAME=?", name);
        // A status that is not an integer throws NumberFormatException.
        return status == null ? -1 : Integer.parseInt(String.valueOf(status));
    }

    public boolean isDeviceAvailable(String name) {
        return value("select NAME from ManagedObject where NAME=?", name) != null;
    }

    public int getDeviceCount() {
        Object count = value("select count(*) from OpManagerObject inner join ManagedObject on ManagedObject.NAME=OpManagerObject.NAME where ManagedObject.MANAGED='true'");
        return count == null ? 0 : Integer.parseInt(String.valueOf(count));
    }

    public ArrayList getAllDevices(ArrayList devices) {
        for (Object[] row : rows("select NAME from OpManagerObject order by NAME")) {
            devices.add(row[0]);
        }
        return devices;
    }

    public Map getAllDevicesAndID() {
        return getAllDevicesAndID(null);
    }

    /** Device id vs display name of the managed devices (of the user's business views). */
    public Map getAllDevicesAndID(String userName) {
        return idVsName("select ManagedObject.MOID, ManagedObject.DISPLAYNAME from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME" + bvFilter("ManagedObject.NAME", userName) + " order by ManagedObject.DISPLAYNAME");
    }

    public Map getAllSNMPDevicesAndID() {
        return getAllSNMPDevicesAndID(null);
    }

    public Map getAllSNMPDevicesAndID(String userName) {
        return idVsName("select ManagedObject.MOID, ManagedObject.DISPLAYNAME from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME" + bvFilter("ManagedObject.NAME", userName) + " where OpManagerObject.ISSNMP=true order by ManagedObject.DISPLAYNAME");
    }

    public Map getAllURLs() {
        return getAllURLs(null);
    }

    public Map getAllURLs(String userName) {
        return idVsName("select ManagedObject.MOID, ManagedObject.DISPLAYNAME from ManagedObject" + bvFilter("ManagedObject.NAME", userName) + " where ManagedObject.TYPE='URL' order by ManagedObject.DISPLAYNAME");
    }

    public Map getDevicesWithServices(int availConst) {
        return getDevicesWithServices(availConst, null);
    }

    /** Devices that have monitored services (availConst: the type of service objects). */
    public Map getDevicesWithServices(int availConst, String userName) {
        // The service type is bound as text to match the TYPE column.
        return idVsName("select distinct ManagedObject.MOID, ManagedObject.DISPLAYNAME from ManagedObject inner join IpAddress svc on svc.PARENTNODE=ManagedObject.NAME inner join ManagedObject svcmo on svcmo.NAME=svc.NAME" + bvFilter("ManagedObject.NAME", userName) + " where svcmo.TYPE=? order by ManagedObject.DISPLAYNAME", String.valueOf(availConst));
    }

    /** Service id vs name of the services of a device. */
    public Map getServicesMOIDMap(Long deviceId, Integer availConst) {
        return idVsName("select svcmo.MOID, svcmo.DISPLAYNAME from ManagedObject dev inner join IpAddress svc on svc.PARENTNODE=dev.NAME inner join ManagedObject svcmo on svcmo.NAME=svc.NAME where dev.MOID=? and svcmo.TYPE=? order by svcmo.DISPLAYNAME", deviceId, String.valueOf(availConst));
    }

    /** Interface id vs display name of the interfaces of a device. */
    public Map getInterfaces(long deviceId) {
        return idVsName("select intf.MOID, intf.DISPLAYNAME from ManagedObject dev inner join IpAddress on IpAddress.PARENTNODE=dev.NAME inner join SnmpInterface on SnmpInterface.NAME=IpAddress.NAME inner join ManagedObject intf on intf.NAME=SnmpInterface.NAME where dev.MOID=? order by intf.DISPLAYNAME", deviceId);
    }

    /** Monitor (polled data) id vs name of a device. */
    public Map getAllMonitorsForDevice(Long deviceId) {
        return idVsName("select PolledData.ID, PolledData.NAME from PolledData inner join ManagedObject on PolledData.AGENT=ManagedObject.NAME where ManagedObject.MOID=? order by PolledData.NAME", deviceId);
    }

    public List getAllPartitionMonitoredDevices() {
        List devices = new ArrayList();
        for (Object[] row : rows("select distinct AGENT from PolledData where NAME like 'Partition%' or POLICYNAME like '%Partition%'")) {
            devices.add(row[0]);
        }
        return devices;
    }

    /** The MOIDs of the devices not managed. */
    public List getNotMonitoredDevices() {
        List devices = new ArrayList();
        // MANAGED and ISNODE are compared as the strings "false" and "true".
        for (Object[] row : rows("select ManagedObject.MOID from ManagedObject inner join TopoObject on TopoObject.NAME=ManagedObject.NAME where ManagedObject.MANAGED=? and TopoObject.ISNODE=?", "false", "true")) {
            devices.add(lng(row[0]));
        }
        return devices;
    }

    public Properties getNameVsDisplayName() {
        Properties props = new Properties();
        for (Object[] row : rows("select NAME, DISPLAYNAME from ManagedObject")) {
            if (row[0] != null && row[1] != null) {
                props.setProperty(str(row[0]), str(row[1]));
            }
        }
        return props;
    }

    /** IP address vs the device's moid, moName, dispName, category, deviceType and status. */
    public Map<String, Map<String, String>> getIpVsDeviceDetails() {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        // The six keys follow columns 2 to 7 of this select. When several devices share an IP
        // address, the last row wins.
        for (Object[] row : rows("select TopoObject.IPADDRESS, ManagedObject.MOID, ManagedObject.NAME, ManagedObject.DISPLAYNAME, OpManagerObject.CATEGORY, ManagedObject.TYPE, ManagedObject.STATUS from ManagedObject inner join TopoObject on ManagedObject.NAME=TopoObject.NAME inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME")) {
            Map<String, String> details = new HashMap<String, String>();
            String[] keys = {"moid", "moName", "dispName", "category", "deviceType", "status"};
            for (int i = 0; i < keys.length; i++) {
                details.put(keys[i], str(row[i + 1]));
            }
            map.put(str(row[0]), details);
        }
        return map;
    }

    public int getExchangeVersionFromDB(String name) {
        Object version = value("select EXCHANGE from OpManagerObject where NAME=?", name);
        try {
            // A non-numeric value also gives -1.
            return version == null ? -1 : Integer.parseInt(String.valueOf(version).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Business views (name, id) visible to the user. */
    public List<Properties> getBusinessViewList(String isCustomer, String userName, String client) {
        return getBusinessViewList(isCustomer, userName, client, false, null);
    }

    public List<Properties> getBusinessViewList(String isCustomer, String userName, String client, boolean isSubTab, String customerId) {
        List<Properties> list = new ArrayList<Properties>();
        // Customer users get only the views mapped to their login; everyone else gets all views.
        List<Object[]> rows = "true".equalsIgnoreCase(isCustomer)
                ? rows("select BusinessViewDetails.ID, BusinessViewDetails.GROUPNAME from BusinessViewDetails inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=AaaLogin.LOGIN_ID where AaaLogin.NAME=? order by BusinessViewDetails.GROUPNAME", unquote(userName))
                : rows("select ID, GROUPNAME from BusinessViewDetails order by GROUPNAME");
        for (Object[] row : rows) {
            Properties p = new Properties();
            p.setProperty("id", str(row[0]));
            p.setProperty("name", str(row[1]));
            list.add(p);
        }
        return list;
    }

    /** The devices of a business view map (its group "name_bv"), one page: TotalRecords and the device rows (DeviceVector). */
    public Hashtable getDeviceListForBusinessView(String mapName, String startIndex, String viewSize) {
        Hashtable result = new Hashtable();
        // "x_bview.netmap" becomes group "x_bv", and any other name just gets "_bv" appended.
        String group = (mapName.endsWith("_bview.netmap") ? mapName.substring(0, mapName.length() - "_bview.netmap".length()) : mapName) + "_bv";
        List<Object[]> rows = rows("select ManagedObject.NAME, ManagedObject.DISPLAYNAME, ManagedObject.TYPE, ManagedObject.STATUS from GroupTable inner join ManagedObject on GroupTable.MEMBERNAME=ManagedObject.NAME where GroupTable.NAME=? order by ManagedObject.DISPLAYNAME", group);
        // startIndex is 1-based, and values below 1 count as 1. For example, startIndex 11 with
        // viewSize 10 gives rows 11 to 20. A viewSize of 0 or less gives an empty page. Both throw
        // NumberFormatException when not numbers.
        int start = Math.max(1, Integer.parseInt(startIndex));
        int size = Integer.parseInt(viewSize);
        List<Properties> devices = new ArrayList<Properties>();
        for (int i = start - 1; i < rows.size() && devices.size() < size; i++) {
            Properties p = new Properties();
            Object[] row = rows.get(i);
            p.setProperty("name", str(row[0]));
            p.setProperty("displayName", str(row[1] == null ? row[0] : row[1]));
            p.setProperty("type", String.valueOf(row[2]));
            p.setProperty("status", String.valueOf(row[3]));
            devices.add(p);
        }
        // TotalRecords counts every device of the view, not just this page.
        result.put("TotalRecords", Long.valueOf(rows.size()));
        result.put("DeviceVector", devices);
        return result;
    }

    public Properties getProbeDisplayNames() {
        Properties props = new Properties();
        for (Object[] row : rows("select ID, DISPLAYNAME from RegionalServerInfo")) {
            if (row[0] != null && row[1] != null) {
                props.setProperty(str(row[0]), str(row[1]));
            }
        }
        return props;
    }

    // ---------------------------------------------------------------- monitors

    public Long getProtocolID(String protocol) {
        return lng(value("select PROTOCOLID from ProtocolDetails where PROTOCOLNAME=?", protocol));
    }

    /** The protocols (SNMP, WMI, CLI, ...) of the monitors of a device type, its name in any case. */
    public List getProtocolListForADeviceType(String deviceName, long moID, String deviceType) {
        List protocols = new ArrayList();
        // The device type is compared without regard to case.
        for (Object[] row : rows("select distinct PROTOCOLDETAILS.PROTOCOLNAME from GRAPHDETAILS inner join PROTOCOLDETAILS on PROTOCOLDETAILS.PROTOCOLID=GRAPHDETAILS.PROTOCOLID inner join DeviceTypeVsGraphs on DeviceTypeVsGraphs.GRAPHID=GRAPHDETAILS.GRAPHID where LOWER(DeviceTypeVsGraphs.DEVICETYPE)=LOWER(?)", deviceType)) {
            if (row[0] != null) {
                protocols.add(row[0]);
            }
        }
        return protocols;
    }

    /** The ids of the graphs of the given graph names. */
    public List getGraphId(List graphNames) {
        List ids = new ArrayList();
        for (Object name : graphNames) {
            // Names with no graph are skipped, so the result can be shorter than the input and
            // does not line up with it by position.
            Object id = value("select GRAPHID from GRAPHDETAILS where GRAPHNAME=?", String.valueOf(name));
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The monitors (PolledData) of the policy on the device, for their real-time graph. */
    public Vector getRealTimePDList(String policyName, String deviceName) {
        Properties match = new Properties();
        match.setProperty("agent", deviceName);
        match.setProperty("policyName", policyName);
        return polledData(match);
    }

    /** The monitors (PolledData) of one instance (pdName) of a multiple-node policy on the device. */
    public Vector getRealTimePDListForMultipleNode(String policyName, String pdName, String deviceName) {
        Properties match = new Properties();
        match.setProperty("agent", deviceName);
        match.setProperty("policyName", policyName);
        match.setProperty("name", pdName);
        return polledData(match);
    }

    /** The PolledData that match the properties; empty when there are none or PollAPI fails. */
    private Vector polledData(Properties match) {
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            Vector pds = pollAPI == null ? null : pollAPI.getObjects("PolledData", match);
            // A missing PollAPI or a null result gives an empty Vector, so callers never get null.
            return pds == null ? new Vector() : pds;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil :: Unable to read the monitors matching " + match, e);
            return new Vector();
        }
    }

    /** Polled data collected per second by the active monitors (of one protocol when given). */
    public String getPdPerSecRate(String agent, String protocol) {
        // Each monitor contributes 1/PERIOD samples per second. For example, periods of 300 s and
        // 60 s give 1/300 + 1/60 = 0.02. PERIOD>0 keeps a zero period out of the division.
        StringBuilder sql = new StringBuilder("select sum(1.0/PERIOD) from PolledData where ACTIVE=true and PERIOD>0");
        List params = new ArrayList();
        if (agent != null) {
            sql.append(" and AGENT=?");
            params.add(agent);
        }
        // A null protocol, or "All" in any case, applies no protocol filter.
        if (protocol != null && !"All".equalsIgnoreCase(protocol)) {
            sql.append(" and PROTOCOL=?");
            params.add(protocol);
        }
        Object rate = value(sql.toString(), params.toArray());
        return rate == null ? "0" : String.valueOf(rate);
    }

    // ---------------------------------------------------------------- users

    /** The id of the user of that name and domain, -1 when there is no such user. */
    public static long getUserIdIfExistsInUserPasswordTable(String userName, String domainName) {
        // A null, empty or "NULL" domain matches local users, whose DOMAINNAME is stored as null,
        // "-" or "NULL".
        Object id = (domainName == null || "NULL".equalsIgnoreCase(domainName) || "".equals(domainName))
                ? getInstance().value("select USER_ID from AaaLogin where NAME=? and (DOMAINNAME is null or DOMAINNAME='-' or upper(DOMAINNAME)='NULL')", userName)
                : getInstance().value("select USER_ID from AaaLogin where NAME=? and DOMAINNAME=?", userName, domainName);
        return id == null ? -1L : Long.parseLong(String.valueOf(id));
    }

    /** The web client settings of a user (WebClientState rows). */
    public Properties getWebClientStateProps(Long userId) {
        Properties props = new Properties();
        for (Object[] row : rows("select PROPNAME, PROPVALUE from WebClientState where USERID=?", userId)) {
            if (row[0] != null && row[1] != null) {
                props.setProperty(str(row[0]), str(row[1]));
            }
        }
        return props;
    }

    // ---------------------------------------------------------------- helpers

    private String bvFilter(String column, String userName) {
        return userName == null ? "" : getQueryFilterIfBVUser(column, userName);
    }

    private Map idVsName(String sql, Object... params) {
        // Keeps the order of the query. When an id repeats, the last name wins but the key keeps
        // its first position.
        Map map = new LinkedHashMap();
        for (Object[] row : rows(sql, params)) {
            map.put(lng(row[0]), str(row[1]));
        }
        return map;
    }
    // ---------------------------------------------------------------- more lookups

    public void closeDataSetAndConn(DataSet ds, Connection conn) {
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "OpManagerDBUtil :: Exception while closing a data set", e);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "OpManagerDBUtil :: Exception while closing a connection", e);
        }
    }

    /** Whether an alarm with the entity exists. */
    public boolean checkEntityAvailable(String entity) {
        return value("select ENTITY from Alert where ENTITY=?", entity) != null;
    }

    /** The categories, name vs display name. */
    public Map getDefaultCategoryMap() {
        Map map = new LinkedHashMap();
        for (Object[] row : rows("select CATEGORYNAME, MAPDISPLAY from CategoryDefinition order by CATEGORYNAME")) {
            map.put(str(row[0]), row[1] == null ? str(row[0]) : str(row[1]));
        }
        return map;
    }

    /** The IP addresses of the devices (those that have one). */
    public List getIPAddressListForDevices(List<String> deviceNames) {
        List ips = new ArrayList();
        for (String name : deviceNames) {
            // Devices without an IP address are skipped, so the result does not line up with the
            // input by position.
            String ip = str(value("select IPADDRESS from TopoObject where NAME=?", name));
            if (ip != null) {
                ips.add(ip);
            }
        }
        return ips;
    }

    /** The names of the devices that the given name stands for: a name, display name, DNS name or IP address. */
    public List getMOName4GivenDeviceName(String givenName) {
        List names = new ArrayList();
        // The left join lets devices without a TopoObject row still match by name, display name or
        // DNS name. distinct lists a device once even when it matches in several ways. Several
        // devices can come back, for example when they share a display name.
        for (Object[] row : rows("select distinct ManagedObject.NAME from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME left join TopoObject on TopoObject.NAME=ManagedObject.NAME where ManagedObject.NAME=? or ManagedObject.DISPLAYNAME=? or OpManagerObject.DNSNAME=? or TopoObject.IPADDRESS=?", givenName, givenName, givenName, givenName)) {
            names.add(str(row[0]));
        }
        return names;
    }

    /** The configuration management devices: the count managed and the count the licence allows. */
    public Map getNCMDeviceProps() {
        Map props = new HashMap();
        props.put("managedNCMDeviceCount", LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(11));
        props.put("allowedNCMDeviceCount", LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(11));
        return props;
    }

    /** The most devices of the Lite edition that may be status polled in less than five minutes. */
    private static final int MAX_SHORT_POLL_DEVICES = 50;

    /** Whether another device may not get a status poll interval of the given seconds. */
    public boolean isCountExceed(String deviceName, int pollPeriodSeconds) {
        // 300 seconds is five minutes, and intervals at or above it are never limited.
        if (pollPeriodSeconds >= 300) {
            return false;
        }
        // The device itself is excluded, so changing its own short interval is not counted against
        // it. With 50 other devices already under five minutes, the result is true.
        Object count = value("select count(*) from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME where ManagedObject.POLLINTERVAL>0 and ManagedObject.POLLINTERVAL<300 and ManagedObject.NAME<>?", deviceName);
        return count != null && ((Number) count).intValue() >= MAX_SHORT_POLL_DEVICES;
    }

    /** The credentials of a device for the rules that classify it. */
    public CredentialObject getCredentialObject(OpManagerObject obj) {
        // A null object gives null.
        return obj == null ? null : new CredentialObject(obj.getName(), obj.getMoID());
    }

    /**
     * The traffic of the interfaces of a device in the period, a row each: index, display name,
     * in speed, out speed, receive and transmit utilisation in percent, errors.
     */
    public Vector getIfData(OpManagerObject obj, long startTime, long endTime) {
        Vector data = new Vector();
        if (obj == null) {
            return data;
        }
        String table = com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler.getInstance().getIfHCRaw();
        // The left join keeps interfaces with no samples in the period. Their sums are null, which
        // shows as "NA" utilisation and "0" errors. Both time bounds are inclusive.
        for (Object[] row : rows("select SnmpInterface.IFINDEX, ManagedObject.DISPLAYNAME, SnmpInterface.IFSPEEDIN, SnmpInterface.IFSPEEDOUT, sum(t.INOCTETS), sum(t.OUTOCTETS), sum(t.DELTATIME), sum(coalesce(t.INERRORS,0)+coalesce(t.OUTERRORS,0)) from SnmpInterface inner join ManagedObject on ManagedObject.NAME=SnmpInterface.NAME inner join IpAddress on IpAddress.NAME=SnmpInterface.NAME left join " + table + " t on t.ID=ManagedObject.MOID and t.COLLECTIONTIME>=? and t.COLLECTIONTIME<=? where IpAddress.PARENTNODE=? group by SnmpInterface.IFINDEX, ManagedObject.DISPLAYNAME, SnmpInterface.IFSPEEDIN, SnmpInterface.IFSPEEDOUT order by SnmpInterface.IFINDEX",
                new Timestamp(startTime), new Timestamp(endTime), obj.getName())) {
            // DELTATIME is summed in milliseconds and divided by 1000 to get seconds.
            double seconds = row[6] == null ? 0 : ((Number) row[6]).doubleValue() / 1000;
            Vector r = new Vector();
            r.add(str(row[0]));
            r.add(str(row[1]));
            r.add(str(row[2]));
            r.add(str(row[3]));
            r.add(percent(row[4], row[2], seconds));
            r.add(percent(row[5], row[3], seconds));
            r.add(row[7] == null ? "0" : str(row[7]));
            data.add(r);
        }
        return data;
    }

    /** Octets over seconds as a share of the speed (bits per second), two decimals; "NA" without data. */
    private String percent(Object octets, Object speed, double seconds) {
        // Missing data, no elapsed time or a speed of 0 or less gives "NA", which keeps a zero out
        // of the divisions.
        if (octets == null || speed == null || seconds <= 0 || ((Number) speed).doubleValue() <= 0) {
            return "NA";
        }
        // Octets × 8 gives bits, ÷ seconds gives bits per second, ÷ speed × 100 gives percent. For
        // example, 75,000,000 octets in 60 s on a 100,000,000 bps link gives 6e8 / 60 / 1e8 × 100
        // = 10.00.
        double pct = ((Number) octets).doubleValue() * 8 / seconds / ((Number) speed).doubleValue() * 100;
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's locale.
        return String.format(java.util.Locale.ROOT, "%.2f", pct);
    }
}
