package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataPollHandler;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class APIDBUtil {

    /**
     * Returns one ordered map per device row. It returns an empty list when nothing matches.
     * Unlike the other methods here, query errors propagate to the caller.
     */
    public List getDevicesBySubNet(String subnet) throws Exception {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            List deviceList = new ArrayList();
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps, this.getDevicesSubNetQuery(subnet, psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            Map deviceMap = null;
            while (rs.next()) {
                deviceMap = new LinkedHashMap();
                deviceMap.put("deviceName", rs.getString(1));
                deviceMap.put("displayName", rs.getString(2));
                deviceMap.put("mapName", rs.getString(3));
                deviceMap.put("category", NmsUtil.GetString(rs.getString(4)));
                deviceMap.put("ipaddress", rs.getString(5));
                deviceMap.put("numericStatus", rs.getString(6));
                // Column 6 is read twice: as text for numericStatus and as an int to pick the
                // status image and the severity label.
                final String status = "<img src='/images/devices/status" + rs.getInt(6) + ".gif'>&nbsp;" + SeverityInfo.getInstance().getName(rs.getInt(6));
                deviceMap.put("status", status);
                deviceMap.put("type", rs.getString(7));
                deviceMap.put("vendorName", rs.getString(8));
                deviceMap.put("interfaceCount", rs.getInt(9));
                final String isSNMP = rs.getString(10);
                // Only the exact text "true" counts as SNMP. Null or any other value gives false.
                if ("true".equals(isSNMP)) {
                    deviceMap.put("isSNMP", true);
                }
                else {
                    deviceMap.put("isSNMP", false);
                }
                // The compact name is built from the display name in column 2 with a limit of 13.
                deviceMap.put("compactName", APIUtil.getInstance().getCompactName(rs.getString(2), 13));
                final String imgname = OpManagerServerUtil.getIconNameFromType(rs.getString(7));
                // Types with no icon mapping fall back to pc.png.
                if (imgname == null) {
                    deviceMap.put("iconName", "pc.png");
                }
                else {
                    deviceMap.put("iconName", imgname);
                }
                deviceList.add(deviceMap);
            }
            return deviceList;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Groups device counts by status under each network name. Each entry holds displayName,
     * subnetDisplayName and a "data" list of Status/Count/Label Properties.
     */
    public Map getSubnetDevicesByStatus() {
        final Map toRet = new HashMap();
        ResultSet rs = null;
        PreparedStatement ps = null;
        boolean isCentral = false;
        if (NmsUtil.getServerRole() == 1) {
            isCentral = true;
        }
        try {
            final ArrayList psStmtValues = new ArrayList();
            final ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            // Server role 1 adds the probe display name to the select list, the grouping and a
            // probe join. The later offset insert relies on the probe column coming after
            // OPMNetwork.NAME.
            final StringBuilder sb = new StringBuilder("SELECT count(distinct(ManagedObject.NAME)) AS COUNT,ManagedObject.STATUS,OPMNetwork.NAME" + (isCentral ? ",PROBEDISPLAYNAME" : "") + " from OPMNetwork INNER JOIN IPAddress on IpAddress.parentnet=OPMNetwork.NAME and IPAddress.NAME not in (select NAME from SnmpInterface) INNER JOIN ManagedObject on ManagedObject.NAME=IpAddress.PARENTNODE " + (isCentral ? OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID") : ""));
            final String userName = APIUtil.getInstance().getUserName();
            // Parameter values must be added in the same order as their placeholders appear in the
            // SQL. Here the user filter is the only placeholder.
            if (userName != null) {
                sb.append(this.getQueryFilterIfBVUser("IpAddress.PARENTNODE"));
                psStmtValues.add(userName);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            // Because ManagedObject.NAME is part of the grouping, each row covers one device, so
            // COUNT is per device and one network can yield several rows with the same STATUS.
            sb.append(" GROUP BY ManagedObject.STATUS,ManagedObject.NAME,OPMNetwork.NAME" + (isCentral ? ",PROBEDISPLAYNAME" : ""));
            // offset 88 is right after OPMNetwork.NAME in the select list
            sb.insert(88, ",(select DISPLAYNAME from managedobject where name=OPMNetwork.name) as DISPLAYNAME");
            rs = TopoDBUtil.getInstance().getResultSet(ps, sb.toString(), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                final Properties prop = new Properties();
                final String deviceCount = rs.getString("COUNT");
                final int status = rs.getInt("STATUS");
                final String network = rs.getString("NAME");
                String displayName = rs.getString("NAME");
                final String subnetDisplayName = rs.getString("DISPLAYNAME");
                if (isCentral) {
                    displayName = network.substring(0, network.lastIndexOf(".")) + "[" + rs.getString("PROBEDISPLAYNAME") + "]";
                }
                else if (NmsUtil.getServerRole() == 2) {
                    displayName = network.substring(0, network.lastIndexOf("."));
                }
                prop.setProperty("Status", rs.getString("STATUS"));
                prop.setProperty("Count", deviceCount);
                prop.setProperty("Label", SeverityInfo.getInstance().getName(status));
                List tempList = null;
                HashMap detailMap = null;
                // Rows for one network are appended to a single "data" list. displayName and
                // subnetDisplayName are set only from the first row seen for that network.
                if (toRet.containsKey(network)) {
                    detailMap = (HashMap) toRet.get(network);
                    tempList = (ArrayList) detailMap.get("data");
                }
                else {
                    detailMap = new HashMap();
                    tempList = new ArrayList();
                    detailMap.put("displayName", displayName);
                    detailMap.put("data", tempList);
                    // When the network's display name is just its own name, an empty string is
                    // stored so callers can tell that no separate label exists.
                    if (subnetDisplayName.equals(network)) {
                        detailMap.put("subnetDisplayName", "");
                    }
                    else {
                        detailMap.put("subnetDisplayName", subnetDisplayName);
                    }
                }
                tempList.add(prop);
                toRet.put(network, detailMap);
            }
        }
        catch (Exception ex) {
            // Any failure is only logged, and the map built so far is returned, possibly empty.
            OpManagerLogger.printErr(1, "OpManager API:: getSubnetDevicesByStatus : ", ex);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * Null idleIntfProps or idleInterfacesMOID throws inside the try and is only printed, so
     * nothing is updated or deleted.
     */
    public void removeIdleInterfaces(final Set<Long> idleInterfacesMOID, final Properties idleIntfProps) {
        try {
            OpManagerLogger.printLog(4, "removeIdleInterfaces() is invoked >>> idleInterfacesMOID ::: " + idleInterfacesMOID + " >>> idleIntfProps ::: " + idleIntfProps);
            // fromManaged defaults to false and deleteIdleIntfs to true, so a Properties without
            // these keys deletes without updating managed interfaces.
            final boolean fromManaged = Boolean.parseBoolean(idleIntfProps.getProperty("fromManaged", "false"));
            final boolean deleteIdleIntfs = Boolean.parseBoolean(idleIntfProps.getProperty("deleteIdleIntfs", "true"));
            // The managed-interface update runs before the delete. If the delete then fails, the
            // update is not undone, and the exception is only printed.
            if (fromManaged) {
                IntfDataPollHandler.getInstance().updateManagedIdleIntfs(idleInterfacesMOID, idleIntfProps);
            }
            if (deleteIdleIntfs) {
                final Criteria delCrit = new Criteria(new Column("IdleInterfaces", "MOID"), idleInterfacesMOID.toArray(), 8);
                DataAccess.delete(delCrit);
                // Listeners get the same criteria that drove the local delete, and only after that
                // delete returned.
                GetModuleListener.getInstance().sendData("delete", delCrit, 369, null, 1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts distinct idle interface MOIDs visible to the current user, optionally narrowed by
     * customer/region, categories and classification. It returns 0 on any error.
     */
    public long getIdleInterfacesCount(final String categoryList, final String classification, final String customerID, final String regionID) {
        long count = 0L;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            final ArrayList psStmtValues = new ArrayList();
            final ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            final StringBuilder sb = new StringBuilder("SELECT COUNT(distinct IdleInterfaces.MOID) FROM SnmpInterface INNER JOIN ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME INNER JOIN IpAddress on IpAddress.NAME=SnmpInterface.NAME INNER JOIN IdleInterfaces on IdleInterfaces.MOID=ManagedObject.MOID");
            // The customer/region filter applies only when both IDs are non-blank, and only on MSP
            // or RMM central. A value of "-1" means no narrowing on that ID. Non-numeric IDs make
            // Long.valueOf throw, so the method logs the error and returns 0.
            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && customerID != null && !"".equals(customerID.trim()) && regionID != null && !"".equals(regionID.trim())) {
                String mspCentral = "-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("ManagedObject") : CustomerHandler.getInstance().getCustomerFilter("ManagedObject", (long)Long.valueOf(customerID));
                final StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.probeID=").append(Long.valueOf(regionID));
                mspCentral = ("-1".equals(regionID) ? mspCentral : mspCentral.concat(stringBuffer.toString()));
                sb.append(mspCentral);
            }
            final String userName = APIUtil.getInstance().getUserName();
            // The user filter and the interface-group filter are exclusive. When a user name is
            // present, the group login is never checked. Either value is added before the category
            // values, matching where its placeholder sits in the SQL.
            if (userName != null) {
                sb.append(this.getQueryFilterIfBVUser("IpAddress.PARENTNODE"));
                psStmtValues.add(userName);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            else {
                final Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
                if (intfGrpLoginID != null) {
                    sb.append(GroupUserUtil.getInstance().getQueryFilterIfGroupUser("ManagedObject.MOID", "interface"));
                    psStmtValues.add(intfGrpLoginID);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
            }
            // The category join carries the only WHERE clause, so classification takes effect only
            // when categoryList is given. Classification is matched ignoring case, and an
            // unrecognised value adds no condition.
            if (categoryList != null) {
                sb.append(" inner join OpManagerObject ON OpManagerObject.NAME=IpAddress.PARENTNODE WHERE OpManagerObject.CATEGORY IN (" + TopoDBUtil.getInstance().getQuesCommasforPS(categoryList) + ")");
                TopoDBUtil.getInstance().addPsValueTypeForList(categoryList, psStmtValues, psStmtValTypes, TopoDBUtil.STRING);
                if (classification != null) {
                    if (classification.equalsIgnoreCase("MSSQL")) {
                        sb.append(" AND OpManagerObject.NAME IN (SELECT PARENTDEVICENAME FROM NamedInstanceObject)");
                    }
                    else if (classification.equalsIgnoreCase("Exchange")) {
                        sb.append(" AND NOT OpManagerObject.EXCHANGE=-1");
                    }
                    else if (classification.equalsIgnoreCase("Linux")) {
                        sb.append(" AND OpManagerObject.VENDORID IN (SELECT VENDORID from VENDORDETAILS WHERE NAME IN ('net-snmp', 'Linux'))");
                    }
                    else if (classification.equalsIgnoreCase("Windows")) {
                        sb.append(" AND OpManagerObject.VENDORID = (SELECT VENDORID from VENDORDETAILS WHERE NAME = 'Microsoft')");
                    }
                    else if (classification.equalsIgnoreCase("PhysicalServer")) {
                        sb.append(" AND (OpManagerObject.VIRTUALTYPE = '' OR OpManagerObject.VIRTUALTYPE = 'OPM-DEVICE')");
                    }
                }
            }
            rs = TopoDBUtil.getInstance().getResultSet(ps, sb.toString(), psStmtValues, psStmtValTypes);
            // COUNT returns a single row. count stays 0 if there is no row or on any exception.
            if (rs.next()) {
                count = rs.getLong(1);
            }
            return count;
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "OpManager API:: getIdleInterfacesCount : ", ex);
            return count;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * With all filters null, no customer, region, category or classification narrowing is applied.
     * User and group filters still are.
     */
    public Map getInterfaceTypeByStatus() {
        return this.getInterfaceTypeByStatus(null, null, null, null);
    }

    public Map getInterfaceTypeByStatus(final String categoryList, final String classification, final String customerID, final String regionID) {
        // A Properties is used as a plain map from interface type name to a list of per-status
        // Properties. getProperty on it returns null for these list values.
        final Properties toRet = new Properties();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            final ArrayList psStmtValues = new ArrayList();
            final ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            final StringBuilder sb = new StringBuilder("SELECT ManagedObject.STATUS,count(distinct ManagedObject.NAME),InterfaceDefinitionTemplate.NAME from SnmpInterface INNER JOIN ManagedObject ON ManagedObject.NAME=SnmpInterface.NAME INNER JOIN IpAddress on IpAddress.NAME=SnmpInterface.NAME INNER JOIN InterfaceDefinitionTemplate ON InterfaceDefinitionTemplate.TYPEID=SnmpInterface.PHYSMEDIA");
            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && customerID != null && !"".equals(customerID.trim()) && regionID != null && !"".equals(regionID.trim())) {
                String mspCentral = "-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("ManagedObject") : CustomerHandler.getInstance().getCustomerFilter("ManagedObject", (long)Long.valueOf(customerID));
                final StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.probeID=").append(Long.valueOf(regionID));
                mspCentral = ("-1".equals(regionID) ? mspCentral : mspCentral.concat(stringBuffer.toString()));
                sb.append(mspCentral);
            }
            final String userName = APIUtil.getInstance().getUserName();
            if (userName != null) {
                sb.append(this.getQueryFilterIfBVUser("IpAddress.PARENTNODE"));
                psStmtValues.add(userName);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            else {
                final Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
                if (intfGrpLoginID != null) {
                    sb.append(GroupUserUtil.getInstance().getQueryFilterIfGroupUser("ManagedObject.MOID", "interface"));
                    psStmtValues.add(intfGrpLoginID);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
            }
            if (categoryList != null) {
                sb.append(" inner join OpManagerObject ON OpManagerObject.NAME=IpAddress.PARENTNODE WHERE OpManagerObject.CATEGORY IN (" + TopoDBUtil.getInstance().getQuesCommasforPS(categoryList) + ")");
                TopoDBUtil.getInstance().addPsValueTypeForList(categoryList, psStmtValues, psStmtValTypes, TopoDBUtil.STRING);
                if (classification != null) {
                    if (classification.equalsIgnoreCase("MSSQL")) {
                        sb.append(" AND OpManagerObject.NAME IN (SELECT PARENTDEVICENAME FROM NamedInstanceObject)");
                    }
                    else if (classification.equalsIgnoreCase("Exchange")) {
                        sb.append(" AND NOT OpManagerObject.EXCHANGE=-1");
                    }
                    else if (classification.equalsIgnoreCase("Linux")) {
                        sb.append(" AND OpManagerObject.VENDORID IN (SELECT VENDORID from VENDORDETAILS WHERE NAME IN ('net-snmp', 'Linux'))");
                    }
                    else if (classification.equalsIgnoreCase("Windows")) {
                        sb.append(" AND OpManagerObject.VENDORID = (SELECT VENDORID from VENDORDETAILS WHERE NAME = 'Microsoft')");
                    }
                    else if (classification.equalsIgnoreCase("PhysicalServer")) {
                        sb.append(" AND (OpManagerObject.VIRTUALTYPE = '' OR OpManagerObject.VIRTUALTYPE = 'OPM-DEVICE')");
                    }
                }
            }
            sb.append(" GROUP BY ManagedObject.STATUS,InterfaceDefinitionTemplate.NAME");
            rs = TopoDBUtil.getInstance().getResultSet(ps, sb.toString(), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                final Properties prop = new Properties();
                final String intfType = rs.getString(3);
                final int status = rs.getInt(1);
                prop.setProperty("Status", status + "");
                prop.setProperty("Count", rs.getString(2));
                prop.setProperty("Label", SeverityInfo.getInstance().getName(status));
                List tempList = null;
                // Hashtable rejects null keys, so a null type name throws here. The catch then
                // returns the types collected so far.
                if (toRet.containsKey(intfType)) {
                    tempList = (ArrayList) toRet.get(intfType);
                }
                else {
                    tempList = new ArrayList();
                }
                tempList.add(prop);
                toRet.put(intfType, tempList);
            }
            return toRet;
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "OpManager API:: getInterfaceTypeByStatus : ", ex);
            return toRet;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Same as the full overload with no customer, region, category or classification narrowing.
     */
    public Properties getInterfacesByStatus() {
        return this.getInterfacesByStatus(null, null, null, null);
    }

    /**
     * The result maps each severity name to its interface count. An error returns whatever was
     * filled before it.
     */
    public Properties getInterfacesByStatus(final String categoryList, final String classification, final String customerID, final String regionID) {
        final Properties toRet = new Properties();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            final ArrayList psStmtValues = new ArrayList();
            final ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            final StringBuilder sb = new StringBuilder("SELECT COUNT(distinct SnmpInterface.NAME),ManagedObject.STATUS from SnmpInterface INNER JOIN ManagedObject on SnmpInterface.NAME=ManagedObject.NAME INNER JOIN IpAddress on IpAddress.NAME=SnmpInterface.NAME inner join TopoObject on TopoObject.NAME=SnmpInterface.NAME ");
            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && customerID != null && !"".equals(customerID.trim()) && regionID != null && !"".equals(regionID.trim())) {
                String mspCentral = "-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("ManagedObject") : CustomerHandler.getInstance().getCustomerFilter("ManagedObject", (long)Long.valueOf(customerID));
                final StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.probeID=").append(Long.valueOf(regionID));
                mspCentral = ("-1".equals(regionID) ? mspCentral : mspCentral.concat(stringBuffer.toString()));
                sb.append(mspCentral);
            }
            final String userName = APIUtil.getInstance().getUserName();
            if (userName != null) {
                sb.append(this.getQueryFilterIfBVUser("IpAddress.PARENTNODE"));
                psStmtValues.add(userName);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            else {
                final Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
                if (intfGrpLoginID != null) {
                    sb.append(GroupUserUtil.getInstance().getQueryFilterIfGroupUser("ManagedObject.MOID", "interface"));
                    psStmtValues.add(intfGrpLoginID);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
            }
            if (categoryList != null) {
                sb.append(" inner join OpManagerObject ON OpManagerObject.NAME=IpAddress.PARENTNODE WHERE OpManagerObject.CATEGORY IN (" + TopoDBUtil.getInstance().getQuesCommasforPS(categoryList) + ")");
                TopoDBUtil.getInstance().addPsValueTypeForList(categoryList, psStmtValues, psStmtValTypes, TopoDBUtil.STRING);
                if (classification != null) {
                    if (classification.equalsIgnoreCase("MSSQL")) {
                        sb.append(" AND OpManagerObject.NAME IN (SELECT PARENTDEVICENAME FROM NamedInstanceObject)");
                    }
                    else if (classification.equalsIgnoreCase("Exchange")) {
                        sb.append(" AND NOT OpManagerObject.EXCHANGE=-1");
                    }
                    else if (classification.equalsIgnoreCase("Linux")) {
                        sb.append(" AND OpManagerObject.VENDORID IN (SELECT VENDORID from VENDORDETAILS WHERE NAME IN ('net-snmp', 'Linux'))");
                    }
                    else if (classification.equalsIgnoreCase("Windows")) {
                        sb.append(" AND OpManagerObject.VENDORID = (SELECT VENDORID from VENDORDETAILS WHERE NAME = 'Microsoft')");
                    }
                    else if (classification.equalsIgnoreCase("PhysicalServer")) {
                        sb.append(" AND (OpManagerObject.VIRTUALTYPE = '' OR OpManagerObject.VIRTUALTYPE = 'OPM-DEVICE')");
                    }
                }
            }
            sb.append(" GROUP BY ManagedObject.STATUS");
            rs = TopoDBUtil.getInstance().getResultSet(ps, sb.toString(), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                // The key is the severity name, not the number, so two statuses with the same name
                // overwrite each other.
                toRet.setProperty(SeverityInfo.getInstance().getName(rs.getInt(2)), rs.getString(1));
            }
            return toRet;
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "OpManager API:: getInterfacesByStatus : ", ex);
            return toRet;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
}
