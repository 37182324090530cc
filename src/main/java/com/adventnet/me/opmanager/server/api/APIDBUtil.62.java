package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.fe.map.MapFE;
import com.adventnet.nms.fe.map.MapSessionBean;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class APIDBUtil {

	/**
	 * To get the installed softwares by running the given command.
	 */
    /** Get software. */
    public Map showSoftwaresUsingCLI(String cmd, String type, Properties hrProp, String osType) {
        // The returned map holds either "softwareList" or "errorMessage", never both.
        Map processMap = new HashMap();

        try {
        	Hashtable outputs = ProcessMonitorUtil.getInstance().getOutputHashtable(cmd, type, hrProp);

            if (outputs.get("ErrorMsg") == null) {
                List processList = discoverSoftwaresForLinux(outputs, cmd, type, osType);
                processMap.put("softwareList", processList);
                return processMap;
            } else {
                processMap.put("errorMessage", outputs.get("ErrorMsg"));
                return processMap;
            }
        } catch (Exception ex) {
            // Any failure, including a null result from getOutputHashtable, is reported as an
            // unsupported type rather than rethrown.
            OpManagerLogger.printLog(4, "type :" + type + " osType :" + osType + " cmd :" + cmd);
            processMap.put("errorMessage", NmsUtil.GetString("webclient.devices.snapshot.installedsoftware.notsupportedtype"));
            return processMap;
        }

    }

    /** Discover software for cli. */
    public List discoverSoftwaresForLinux(Hashtable out, String cmd, String type, String osType) {
        List toReturn = new ArrayList();

        Vector procOutput = procOutput(cmd, out);

        for (int i = 0; i < procOutput.size(); i++) {
            String softVal = ((String)procOutput.elementAt(i)).trim();
            Map software = new HashMap();
            String[] val = new String[4];
            try {
                // Linux output is split on spaces and all other types on "=". A null osType throws
                // on every line, and each throw is caught below, so the list comes back empty.
                if (osType.equals("Linux")) {
                    val = getCLIValues(softVal, " ");
                } else {
                    val = getCLIValues(softVal, "=");
                }
                if ((val[0] != null) && (val[1] != null)) {
                	String name = val[0];
                    String date = val[1];
                    software.put("SoftwareName", name);
                    software.put("InstalledDate", date);
                    software.put("protocol", "CLI");
                }
                // Only lines that parsed without an exception are added. getCLIValues always fills
                // entries 0 and 1, so every added map carries all three keys.
                toReturn.add(software);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return toReturn;
    }

    /** Get CLI values. */
    public String[] getCLIValues(String eachVal, String splitString) {
        // Splits one output line into a name and the text after it. An empty or delimiter-only
        // line makes nextToken throw NoSuchElementException, which the caller catches, so that
        // line is dropped.
        StringTokenizer tok = new StringTokenizer(eachVal, splitString);
        String[] newVal = new String[6];

        newVal[0] = tok.nextToken();
        // The second entry is never null, so callers get "" when the line holds only a name.
        newVal[1] = "";

        if (tok.hasMoreTokens()) {
            String tempToken = tok.nextToken();
            // If the second token contains the name, as in "bash bash-5.1 x86_64", it is treated
            // as a repeat of the name and skipped. The value is then the text after it, " x86_64"
            // with its leading delimiter kept. If no token follows, the value stays "".
            if (tempToken.indexOf(newVal[0]) != -1) {
                if (tok.hasMoreTokens()) {
                    newVal[1] = eachVal.substring(eachVal.indexOf(tempToken) + tempToken.length());
                }
            } else {
                // Otherwise the value runs from the second token to the end of the line, so "zip
                // 3.0 2020" gives "zip" and "3.0 2020".
                newVal[1] = eachVal.substring(eachVal.indexOf(tempToken));
            }
        }

        return newVal;
    }

	/**
	 * To get all monitor information including graph detail based on given pollIDs.
	 * 
	 * @param pollIDs comma separated poll IDs
	 */
    /** Get graphand polleddata details for poll id. */
    public Map<String, Properties> getGraphandPolleddataDetailsForPollID(String pollIDs) {
        ResultSet rs = null;
        Map<String, Properties> toRet = new HashMap<String, Properties>();
        // Null, "" and "-1" all mean no poll IDs and give an empty map without touching the
        // database.
        if ((pollIDs == null) || ("-1".equals(pollIDs)) || ("".equals(pollIDs))) {
            return toRet;
        }
        // pollIDs goes into the query text, so only a list of numeric IDs is accepted
        if (!pollIDs.matches("\\s*'?-?\\d+'?\\s*(,\\s*'?-?\\d+'?\\s*)*")) {
            // Input that is not a comma list of integers, optionally quoted and negative such as
            // "12, '34',-5", is rejected with an empty map, because pollIDs is pasted into the
            // query text.
            OpManagerLogger.printLog(4, "Invalid PollID(s) : " + pollIDs);
            return toRet;
        }
        try {
            String query =
                    "SELECT GRAPHTOPOLLMAP.POLLID,GRAPHDETAILS.DISPLAYNAME,GRAPHDETAILS.GRAPHNAME,GRAPHTYPE.GRAPHTYPENAME,POLLEDDATA.NAME,POLLEDDATA.POLICYNAME,"
                            + "GRAPHDETAILS.DESCRIPTION,POLLEDDATA.PROTOCOL,GRAPHDETAILS.YAXISTEXT,POLLEDDATA.PERIOD,POLLEDDATA.REPORTSERVER "
                            + "FROM GRAPHTOPOLLMAP AS GRAPHTOPOLLMAP "
                            + "INNER JOIN GRAPHDETAILS ON GRAPHDETAILS.GRAPHID=GRAPHTOPOLLMAP.GRAPHID "
                            + "INNER JOIN GRAPHTYPE ON GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID "
                            + "INNER JOIN POLLEDDATA ON POLLEDDATA.ID=GRAPHTOPOLLMAP.POLLID "
                            + "INNER JOIN POLLDATATEMPLATE AS POLLDATATEMPLATE ON GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID "
                            + "WHERE POLLEDDATA.ID in (" + pollIDs + ")";
            OpManagerLogger.printLog(4, "Query to get Graph and Polleddata Details For given PollID(s) : " + query);
            rs = getResultSet(query);
            while (rs.next()) {
                Properties prop = new Properties();
                String tempPollID = rs.getString("POLLID");
                String monitorDisplayName = rs.getString("DISPLAYNAME");
                String protocol = rs.getString("PROTOCOL");
                String graphTypeName = rs.getString("GRAPHTYPENAME");
                String instance = "";
                // Only multiplenode graphs carry an instance, and it is appended to the name, as
                // in "CPU for eth0". Other types get "".
                if ("multiplenode".equals(graphTypeName)) {
                    instance = rs.getString("NAME");
                    monitorDisplayName = monitorDisplayName + " for " + instance;
                }
                // Properties rejects null values, so a null display name, type or protocol throws.
                // The catch below then returns only the rows read so far.
                prop.setProperty("monitorName", monitorDisplayName);
                prop.setProperty("graphTypeName", graphTypeName);
                prop.setProperty("instance", instance);
                prop.setProperty("protocol", protocol);
                // Results are keyed by POLLID. When one poll ID joins to several graph rows, the
                // last row read replaces the earlier ones.
                toRet.put(tempPollID, prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    // nothing to do here
                }
            }
        }
        OpManagerLogger.printLog(4, "Graph and Polleddata Details of given PollID(s) : " + toRet);
        return toRet;
    }

	/**
	 * To import device to Google Map.
	 * 
	 * @param dataMap
	 * @param userID
	 */
    /** Import devices to google map. */
    public boolean importDevicesToMap(Map dataMap, Long userID) {
        boolean isSuccess = Boolean.FALSE;
        try {
            Iterator itr = dataMap.values().iterator();
            while (itr.hasNext()) {
                Map eachValueMap = (Map)itr.next();
                // A missing IPADDRESS, LATITUDE or LONGITUDE key, or a non-numeric coordinate,
                // throws and aborts the whole import.
                String ipAddress = eachValueMap.get("IPADDRESS").toString();
                boolean isExists = OpManagerUtil.getInstance().isDeviceExist(ipAddress, ipAddress);
                TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                // Devices that do not exist are skipped without a log entry.
                if (isExists) {
                    String latitude = eachValueMap.get("LATITUDE").toString();
                    String longitude = eachValueMap.get("LONGITUDE").toString();
                    String moName = OpManagerDBUtil.getInstance().getDeviceNameForIP(ipAddress);
                    if (moName == null) {
                        OpManagerLogger.printLog(4, "GMap :: ManagedObject entry is not present for the device :: " + ipAddress);
                        continue;
                    }
                    ManagedObject localManagedObject = topoAPI.getByName(moName);
                    MapSymbol mapSymbol = new MapSymbol(moName);
                    mapSymbol.setLatitude(new Double(latitude));
                    mapSymbol.setLongitude(new Double(longitude));
                    mapSymbol.setObjName(moName);
                    mapSymbol.setLabel(localManagedObject.getDisplayName());
                    mapSymbol.setStatus(localManagedObject.getStatus());
                    MapSessionBean mapSessionBean = MapFE.getMapSession();
                    // The symbol is added to the map under the caller's user ID as owner.
                    if (mapSessionBean.addSymbol(userID.toString(), "Google_Map.netmap", mapSymbol.getProperties())) {
                        OpManagerLogger.printLog(4, "GMap :: Device :: " + ipAddress + " added successfully");
                    } else {
                        OpManagerLogger.printLog(4, "GMap :: Device :: " + ipAddress + " addition failed");
                    }
                }
            }
            // The result is true once the loop finishes, even if some devices were skipped or
            // addSymbol failed. It is false only when an exception stops the import, and devices
            // added before that point stay on the map.
            isSuccess = Boolean.TRUE;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSuccess;
    }

	/**
	 * To export device from Google Map
	 * 
	 * @param statusString
	 * @param deviceType
	 */
    /** Export devices from google map. */
    public List exportDevicesFromMap(String statusString, String deviceType) {
        List devicesList = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            int paramIndex = 0;
            ArrayList<String> arrObj = null;
            String statusCriteria = "";
            if (statusString != null) {
                String[] statusArray = statusString.split(",");
                StringBuffer strQuery = new StringBuffer();
                arrObj = new ArrayList<String>();
                for (String status : statusArray) {
                    arrObj.add(status.replace("'", ""));
                    // One placeholder is added per status, and quotes are stripped from the
                    // values, so "'1','5'" binds "1" and "5" against "?,?".
                    strQuery.append("?,");
                }
                // The trailing comma is overwritten with a space, which keeps "?,?," from reaching
                // the query. An empty statusString still yields one placeholder bound to "".
                strQuery.setCharAt(strQuery.length() - 1, ' ');
                statusCriteria = "  and mo.STATUS in(" + strQuery + ")";
            }
            String deviceTypeCriteria = "";
            if (deviceType != null) {
                deviceTypeCriteria = "  and mo.TYPE =?";
            }
            String query =
                    "select ms.LABEL,tp.IPADDRESS,mo.TYPE,ms.X,ms.Y,ms.WIDTH,ms.HEIGHT from MapSymbol ms inner join ManagedObject mo on  mo.NAME=ms.OBJNAME and ms.MAPNAME='Google_Map.netmap' " + statusCriteria + " " + deviceTypeCriteria + " left join OpManagerObject o on o.NAME=mo.NAME left join CategoryDefinition cd on cd.CATEGORYNAME=o.CATEGORY " + OpManagerDBUtil.getInstance()
                            .getQueryFilterIfBVUser("ms.NAME", APIUtil.getInstance().getUserName()) + " inner join TopoObject tp on mo.NAME=tp.NAME ";
            NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);

            // Binding follows the order of the placeholders in the query text: statuses first,
            // then the device type. Any new placeholder must keep that order.
            if (statusString != null) {
                for (String status : arrObj) {
                    paramIndex++;
                    ps.setString(paramIndex, status);
                }
            }
            if (deviceType != null) {
                paramIndex++;
                ps.setString(paramIndex, deviceType);
            }
            rs = getResultSet(ps);

            int rowIndex = 1;
            while (rs.next()) {
                Properties prop = new Properties();
                prop.put("displayName", rs.getString(1));
                prop.put("IpAddress", rs.getString(2));
                prop.put("DeviceType", rs.getString(3));
                // X and WIDTH, and Y and HEIGHT, must parse as integers. A non-numeric or null
                // value throws, ending the loop with only the rows read so far.
                String latitude = "" + getCancatValue(Integer.valueOf(rs.getString(4)).intValue(), Integer.valueOf(rs.getString(6)).intValue());
                String longitude = "" + getCancatValue(Integer.valueOf(rs.getString(5)).intValue(), Integer.valueOf(rs.getString(7)).intValue());
                prop.put("Lattitude", latitude);
                prop.put("Longitude", longitude);
                devicesList.add(prop);
                rowIndex++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return devicesList;
    }

    /* To get the device count for NT Service monitor */
    public int getNTServiceAssociatedDeviceCount(long id) {
        int deviceCount = 0;
        try {
        	SelectQueryImpl sq = new SelectQueryImpl(new Table("NTServices"));
			sq.addSelectColumn(new Column("NTServices", "*"));
			Criteria criteria = new Criteria(new Column("NTServices", "ntServiceID"), id, 0);
			sq.setCriteria(criteria);
			DataObject dObj = DataAccess.get(sq);
            // The count is the number of matching rows, and it is 0 when nothing matches or the
            // query fails.
            if (!dObj.isEmpty()) {
                deviceCount = dObj.size("NTServices");
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return deviceCount;
    }

	/**
	 * To get the device count for process template tid.
	 * 
	 * @param tid
	 */
    /* To get the device count for Process Template monitor */
    public String getProcessTemplateAssociatedDeviceCount(long tid) {
        int deviceCount = 0;
        try {
        	SelectQueryImpl sq = new SelectQueryImpl(new Table("ProcessTemplateAssociation"));
			sq.addSelectColumn(new Column("ProcessTemplateAssociation", "*"));
			sq.setCriteria(new Criteria(new Column("ProcessTemplateAssociation", "TID"), tid, 0));
			DataObject dObj = DataAccess.get(sq);

            if (!dObj.isEmpty()) {
                // The count is returned as a String, unlike getNTServiceAssociatedDeviceCount,
                // which returns an int.
                deviceCount = dObj.size("ProcessTemplateAssociation");
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return Integer.toString(deviceCount);
    }

	/**
	 * To get the device count for service monitor serviceName.
	 * 
	 * @param serviceName
	 */
    /* To get the device count for Service monitor */
    public String getServiceAssociatedDeviceCount(String serviceName) {
        int deviceCount = 0;
        try {
        	SelectQueryImpl sq = new SelectQueryImpl(new Table("ManagedObject"));
			sq.addSelectColumn(new Column("ManagedObject", "*"));
			sq.setCriteria(new Criteria(new Column("ManagedObject", "TYPE"), serviceName, 0));
			DataObject dObj = DataAccess.get(sq);

            if (!dObj.isEmpty()) {
                deviceCount = dObj.size("ManagedObject");
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return Integer.toString(deviceCount);
    }

	/**
	 * To get the device count for eventlog rule monitor ruleID.
	 * 
	 * @param ruleID
	 */
    /* To get the device count for Event Log Rule monitor */
    public String getEventLogAssociatedDeviceCount(int ruleID) {
        int deviceCount = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "select count(ruleID) from DeviceToEventLogRuleMap where ruleID=?";
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setInt(1, ruleID);
            rs = NmsUtil.relapi.executeQuery(ps);

            // The count query returns one row, so the loop reads it once. The result is "0" on any
            // error.
            while (rs.next()) {
                deviceCount = rs.getInt(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Integer.toString(deviceCount);
    }

	/**
	 * To get the device count for performance monitor policyName.
	 * 
	 * @param policyName
	 */
    /* To get the device count for Performance monitor */
    public String getPerformanceMonitorAssociatedDeviceCount(String policyName) {
        int deviceCount = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // DISTINCT counts each agent once, however many polled entries it has under the
            // policy.
            String query = "Select count(DISTINCT agent) from PolledData where POLICYNAME=?";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, policyName);

            rs = ps.executeQuery();
            while (rs.next()) {
                deviceCount = rs.getInt(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Integer.toString(deviceCount);
    }

	/**
	 * To get associated device info for performance monitor policyName.
	 * 
	 * @param policyName
	 */
    /* To get list of Devices mapped with the given performance monitor policy name */
    public List getPerfMonitorAssociatedDevices(String policyName) {
        List toReturn = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The inner join drops agents with no ManagedObject row, so this list can be shorter
            // than the count from getPerformanceMonitorAssociatedDeviceCount.
            String query = "select DISTINCT PolledData.AGENT,ManagedObject.DISPLAYNAME from PolledData inner join ManagedObject on PolledData.AGENT=ManagedObject.NAME where PolledData.POLICYNAME=?";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, policyName);

            rs = ps.executeQuery();
            while (rs.next()) {
                Map deviceMap = new HashMap();
                deviceMap.put("name", rs.getString(1));
                deviceMap.put("displayName", rs.getString(2));
                toReturn.add(deviceMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toReturn;
    }

	/**
	 * To get associated device info for file / folder monitor.
	 * 
	 * @param monitorID
	 * @param monitorType
	 * @throws Exception
	 */
    /* To get list of Devices mapped with the given File / Folder monitors */
    public List getFileFolderAssociatedList(long monitorID, String monitorType) throws Exception {
        // Any monitorType other than "FILE" selects the folder tables. A null monitorType throws
        // here, outside the try, so it reaches the caller, while later errors only yield an empty
        // or partial list.
        String tableName = (monitorType.equals("FILE")) ? "filemonitors" : "foldermonitors";
        String fieldName = (monitorType.equals("FILE")) ? "filemonitorid" : "foldermonitorid";
        StringBuffer query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List toReturn = new ArrayList();

        try {
            query =
                    new StringBuffer(
                            "select MOID,mo.DISPLAYNAME,mo.NAME from ManagedObject mo where MOID in (select deviceid from filemonitorsvsmoid fmvsmoid left join ");
            query.append("filemonitorsvstemplateid fmvstempid on fmvsmoid.filefoldermonitorid=fmvstempid.monitorid ");
            query.append("left join filemonitortemplates fmtemp on fmvstempid.templateid=fmtemp.filefoldermonitorid left join ");
            // The table and column names come only from the two literals above, so only monitorID
            // is bound as a parameter.
            query.append(tableName + " fm on fmtemp.filefoldermonitorid=fm." + fieldName);
            query.append(" where fmtemp.filefoldermonitorid=?");
            query.append(") order by mo.DISPLAYNAME");
            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ps.setLong(1, monitorID);

            rs = ps.executeQuery();
            while (rs.next()) {
                Map deviceMap = new HashMap();
                deviceMap.put("name", rs.getString("NAME"));
                deviceMap.put("displayName", rs.getString("DISPLAYNAME"));
                toReturn.add(deviceMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toReturn;
    }

	/**
	 * To get associated device info for ruleID.
	 * 
	 * @param ruleID
	 */
    /* To get list of Devices mapped with the given event log rules */
    public List getEventLogAssociatedDeviceList(int ruleID) {
        List toReturn = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query =
                    "select DeviceToEventLogRuleMap.deviceName,ManagedObject.DISPLAYNAME from DeviceToEventLogRuleMap left join ManagedObject on DeviceToEventLogRuleMap.devicename=ManagedObject.name where ruleID=?";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setInt(1, ruleID);
            rs = ps.executeQuery();
            while (rs.next()) {
                Map deviceMap = new HashMap();
                deviceMap.put("name", rs.getString("deviceName"));
                deviceMap.put("displayName", rs.getString("DISPLAYNAME"));
                toReturn.add(deviceMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toReturn;
    }
}
