package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewDBUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {

    /**
     * Lists top-level URL monitors, optionally filtered by comma-separated status ids and
     * availability bands. It also groups them by availability band and counts them per severity.
     */
    public Map listURLMonitors(String severity, String filterAvailPercentage, boolean onlyMonitorName) {
        Map toRet = new LinkedHashMap();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            Map availDetailsMap = new LinkedHashMap();
            Map dialProp = new LinkedHashMap();
            List resVec = new ArrayList();
            String query = "SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME,ManagedObject.STATUS,ManagedObject.MOID,URLObject.URL FROM ManagedObject INNER JOIN URLObject ON URLObject.NAME=ManagedObject.NAME AND ManagedObject.TYPE='URL' AND ManagedObject.PARENTKEY='NULL'";
            if (severity != null && !severity.isEmpty()) {
                query += " WHERE ManagedObject.STATUS IN (" + ReportUtil.getQueryParamsFromIdsList(severity) + ")";
            }
            String[] arrFilter = null;
            if (filterAvailPercentage != null) {
                arrFilter = filterAvailPercentage.split(",");
            }
            query += " ORDER BY ManagedObject.DISPLAYNAME";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            // Binds one int per comma-separated id, in order, to the IN list added above. For
            // example, "1,3" binds 1 and 3. A non-numeric id throws, and the catch then returns an
            // empty map.
            if (severity != null && !severity.isEmpty()) {
                String[] sevArray = severity.split(",");
                for (int i = 0; i < sevArray.length; i++) {
                    stmt.setInt(i + 1, Integer.parseInt(sevArray[i]));
                }
            }
            rs = getResultSet(stmt);
            while (rs.next()) {
                HashMap map = new HashMap();
                String name = rs.getString(1);
                String displayName = rs.getString(2);
                int status = rs.getInt(3);
                String statusStr = SeverityInfo.getInstance().getName(status);
                long moID = rs.getLong(4);
                String url = rs.getString(5);
                Map p = null;
                Double availPercentage = null;
                if (!onlyMonitorName) {
                    p = AvailRepGenerator.getInstance().getAvailPercent(moID, null, null, null, null);
                    availPercentage = (Double) p.get(AvailabilityReportConstants.PERIOD_VALUES[2]);
                }
                boolean flag = true;
                // Each filter band includes its upper bound and excludes its lower bound, except
                // "00-10%", which also includes 0. For example, 25.0 matches "10-25%" and not
                // "25-40%". An unrecognised label matches nothing. The band edges must stay in
                // step with the bucketing further down.
                if (arrFilter != null) {
                    flag = false;
                    for (String perc : arrFilter) {
                        if (perc.equals("00-10%")) {
                            if (availPercentage <= 10 && availPercentage >= 0) {
                                flag = true;
                                break;
                             }
                        } else if (perc.equals("10-25%")) {
                            if (availPercentage <= 25 && availPercentage > 10) {
                                flag = true;
                                break;
                            }
                        } else if (perc.equals("25-40%")) {
                            if (availPercentage <= 40 && availPercentage > 25) {
                                flag = true;
                                break;
                            }
                        } else if (perc.equals("40-55%")) {
                            if (availPercentage <= 55 && availPercentage > 40) {
                                flag = true;
                                break;
                            }
                        } else if (perc.equals("55-70%")) {
                            if (availPercentage <= 70 && availPercentage > 55) {
                                flag = true;
                                break;
                            }
                        } else if (perc.equals("70-85%")) {
                            if (availPercentage <= 85 && availPercentage > 70) {
                                flag = true;
                                break;
                            }
                        } else if (perc.equals("85-100%")) {
                            if (availPercentage <= 100 && availPercentage > 85) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }
                if (!flag) {
                    continue;
                } 
                // The map is added before it is filled. The later puts are still visible through
                // the same reference.
                resVec.add(map);
                map.put("availPercentage", availPercentage);
                map.put("statusNum", status);
                map.put("statusStr", statusStr);
                map.put("url", url);
                map.put("urlName", displayName);
                map.put("name", name);
                map.put("moID", moID);
                // With onlyMonitorName, monitors get no response time, dial count or band entry,
                // so Details and DialCounter stay empty.
                if (onlyMonitorName) {
                    continue;
                }
                if (status != 4) {
                    long resTime = ServiceResponseTime.getURLResponseTime(name);
                    // A response time of -1 is reported as "NA". Any other value is reported as
                    // its decimal string.
                    if (resTime == -1) {
                        map.put("RESPONSETIME", "NA");
                    } else {
                        map.put("RESPONSETIME", "" + resTime);
                    }
                } else {
                    map.put("RESPONSETIME", NmsUtil.GetString("webclient.map.url.response"));
                }
                // Counts monitors per severity name. The LinkedHashMap keeps the first-seen order,
                // which follows DISPLAYNAME ordering.
                int count = dialProp.get(statusStr) == null ? 1 : Integer.parseInt(dialProp.get(statusStr).toString()) + 1;
                dialProp.put(statusStr,count);
                ArrayList tempList = null;
                String headerKey = "00-10%";
                // The bands are tested in ascending order, so each value lands in the first band
                // whose upper bound it does not exceed. A value of 0 or below goes to "00-10%".
                if (availPercentage <= 10) {
                    tempList = (ArrayList) availDetailsMap.get("00-10%");
                } else if (availPercentage <= 25) {
                    tempList = (ArrayList) availDetailsMap.get("10-25%");
                    headerKey = "10-25%";
                } else if (availPercentage <= 40) {
                    tempList = (ArrayList) availDetailsMap.get("25-40%");
                    headerKey = "25-40%";
                } else if (availPercentage <= 55) {
                    tempList = (ArrayList) availDetailsMap.get("40-55%");
                    headerKey = "40-55%";
                } else if (availPercentage <= 70) {
                    tempList = (ArrayList) availDetailsMap.get("55-70%");
                    headerKey = "55-70%";
                } else if (availPercentage <= 85) {
                    tempList = (ArrayList) availDetailsMap.get("70-85%");
                    headerKey = "70-85%";
                } else if (availPercentage <= 100) {
                    tempList = (ArrayList) availDetailsMap.get("85-100%");
                    headerKey = "85-100%";
                }
                tempList = tempList == null ? new ArrayList() : tempList;
                HashMap cMap = null;
                // Each availability band holds one entry per severity label with a running Count.
                // For example, three monitors at 95%, two with label A and one with label B, give
                // "85-100%" = [{A, Count 2}, {B, Count 1}].
                if (tempList.isEmpty()) {
                    cMap = new HashMap();
                    cMap.put("Status", status);
                    cMap.put("Label", statusStr);
                    cMap.put("Count", 1);
                    tempList.add(cMap);
                    availDetailsMap.put(headerKey, tempList);
                } else {
                    Iterator newItr = tempList.iterator();
                    // The loop does not break, so every entry with a matching label is
                    // incremented. A new entry is added only when none matched.
                    int skipInsert = -1;
                    while (newItr.hasNext()) {
                        cMap = (HashMap) newItr.next();
                        if (cMap.get("Label").equals(statusStr)) {
                            skipInsert = 0;
                            cMap.put("Count", Integer.parseInt(cMap.get("Count").toString()) + 1);
                        }
                    }
                    if (skipInsert == -1) {
                        cMap = new HashMap();
                        cMap.put("Status", status);
                        cMap.put("Label", statusStr);
                        cMap.put("Count", 1);
                        tempList.add(cMap);
                    }
                }
            }
            List dialCounterList = new ArrayList();
            Iterator dialPropItr = dialProp.keySet().iterator();
            while (dialPropItr.hasNext()) {
                String sev = (String) dialPropItr.next();
                HashMap hMap = new HashMap();
                hMap.put("title", sev);
                hMap.put("value", dialProp.get(sev));
                hMap.put("status", SeverityInfo.getInstance().getValue(sev));
                dialCounterList.add(hMap);
            }
            // The result keys are only put here, after the loop. Any exception therefore returns a
            // map with none of Details, List or DialCounter.
            toRet.put("Details", availDetailsMap);
            toRet.put("List", resVec);
            toRet.put("DialCounter", dialCounterList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result set is closed before its statement.
            if(rs != null) { try{rs.close();}catch(SQLException e) {} }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return toRet;
    }
    public boolean isAuthorisedInterfaces(String[] interfaces) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String query="SELECT count(distinct ManagedObject.NAME) from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("IpAddress.PARENTNODE", APIUtil.getInstance().getUserName())+" AND ManagedObject.NAME IN (";
            StringBuilder sb = new StringBuilder(query);
            for(String interfaceName :  interfaces) {
                sb.append("?,");
            }
            // Drops the trailing comma. With an empty array there is no comma, so the "(" is
            // dropped instead and the statement is malformed. Any exception returns false.
            sb.setLength(sb.length() - 1);
            sb.append(")");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            int i = 1;
            for(String interfaceName :  interfaces){
                ps.setString(i, interfaceName);
                i++;
            }
            rs = ps.executeQuery();
            int rsCount = 0;
            while (rs.next()){
                rsCount = rs.getInt(1);
            }
          // Returns true only when every requested name is among the distinct names the user
          // filter lets through. A duplicated name raises the array length above the distinct
          // count, so it returns false.
          if(interfaces.length != rsCount){
              return false;
          }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return true;
    }
    /**
     * This method will return device name of the interface
     * @param moID of the interface
     * @return  device name of the interface
     */
    public String getInterfaceParentDeviceForMOID(long moID) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String moName = null;
        try {
            String query = "SELECT IpAddress.PARENTNODE from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME " + " AND ManagedObject.MOID=?";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setLong(1, moID);
            rs = ps.executeQuery();
            // Only the first matching row is used. The method returns null when nothing matches or
            // on error.
            if (rs.next()) {
                moName = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return moName;
    }
    /**
     *@param vlanNames (comma separated)
     * @return All parent device names of the respective vlans
     * */
    public String getVlanParents(String vlanNames) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String deviceNames="";
        // Split runs before the try, so a null vlanNames throws to the caller. An empty string
        // yields one placeholder bound to "".
        String[] vlanName = vlanNames.split(",");
        try{
            StringBuilder query = new StringBuilder("select distinct(mobj.NAME) as deviceName from VlanInfo vInfo "
                    + "inner join ManagedObject mobj on mobj.moid=vInfo.parentmoid where vInfo.name in(");
            for(int i=0;i<vlanName.length;i++){
                query.append("?,");
            }
            query.setLength(query.length() - 1);
            query.append(")");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
            for(int i=0;i<vlanName.length;i++){
                ps.setString(i+1, vlanName[i]);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                deviceNames += rs.getString(1) +",";
            }
            // Strips the trailing comma, giving "a,b" rather than "a,b,". With no rows, or on
            // error, the result stays "".
            if(deviceNames.length()>=1) {
                deviceNames = deviceNames.substring(0, deviceNames.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceNames;
    }
    
    /**
     * This will return device name of the interface
     * @param interfaces name of the interface whose device name needs to be found
     * @return device name of the interface
     */
    public String getInterfaceParentDevice(String interfaces) {

        PreparedStatement ps = null;
        ResultSet rs = null;
        String moName = null;
        try {
            String query = "SELECT IpAddress.PARENTNODE from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME " + " AND ManagedObject.NAME=?";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setString(1, interfaces);
            rs = ps.executeQuery();
            // Only the first matching row is used. The method returns null when nothing matches or
            // on error.
            if (rs.next()) {
                moName = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return moName;
    }

    /**
     * This method will return all parent device names, each followed by a comma ","
     * @param interfaces interface names
     * @return All parent device names
     */
    public String getAllParentDevices(String[] interfaces){
        PreparedStatement ps =null;
        ResultSet rs = null;
        String deviceNames="";
        try{
            String query = "SELECT DISTINCT IpAddress.PARENTNODE from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME "+" AND ManagedObject.NAME IN (";
            // Every name gets "?," except the last, which gets "?)" to close the list. An empty
            // array leaves "IN (" open, so the query fails and "" is returned.
            for(int i=0; i<interfaces.length;i++){
                if(i < interfaces.length-1){
                    query = query + "?,";
                }else{
                    query = query +"?)";
                }
            }
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            int index = 1;
            for(String intfname : interfaces){
                ps.setString(index++, intfname);
            }
            rs = ps.executeQuery();
            while(rs.next()) {
                // Each device name is followed by a comma, and the trailing comma is kept.
                // getVlanParents strips it.
                deviceNames += rs.getString(1) +",";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceNames;
    }

    private String getBviewListQuery(String customerID, String regionID) {
        String dbType = PureServerUtils.getDatabaseName();
        StringBuilder query = new StringBuilder();
        // FAILEDDEV and ALERT are forced to 0 when their left join finds no row. getMapsBVList
        // reads the columns by position 1 to 8, so the select order must not change.
        query.append("select DISTINCT mdb.LABEL as DISPLAYNAME,mgo.NAME as MAPNAME,mdb.NAME,TOTALDEV,"
                + "case when FAILEDDEV is NULL then 0 else FAILEDDEV end as FAILEDDEV,STATUS,case when ALERT is NULL then 0 else ALERT end as ALERT,bv.ISOLDBV "
                + "from ManagedGroupObject mgo inner join MapDB mdb on mdb.NAME=");

        // MSSQL joins strings with "+", while the other databases use concat(). Both append the
        // same suffix to the group name to form the MapDB name.
        if (dbType.equals("MSSQL")) {
            query.append("mgo.NAME+'iew.netmap'");
        } else {
            query.append("concat(mgo.NAME,'iew.netmap')");
        }
        if(APIUtil.getInstance().getUserName() != null) {
            query.append(getQueryFilterForBV("mgo.NAME") + " ");
        }
        query.append(" inner join ManagedObject mo on mgo.NAME=mo.NAME left join "
                + "(select MapSymbol.MAPNAME,count(MapSymbol.NAME) as TOTALDEV from MapSymbol group by MapSymbol.MAPNAME) as TotalDevices "
                + "on mdb.NAME=TotalDevices.MAPNAME left join (select MapSymbol.MAPNAME,count(MapSymbol.NAME) as FAILEDDEV from MapSymbol "
                + "inner join ManagedObject mo on MapSymbol.NAME=mo.NAME and mo.STATUS <5 group by MapSymbol.MAPNAME) as FailedDevices on "
                + "mdb.NAME=FailedDevices.MAPNAME");
        query.append(" inner join BusinessViewDetails bv on mdb.NAME=bv.NAME ");
        query.append(" left join (select MapSymbol.MAPNAME,count(al.ID) as ALERT from MapSymbol inner join Alert al on MapSymbol.NAME=al.SOURCE and al.SEVERITY<5 group by MapSymbol.MAPNAME) as "
                + "AT on mdb.NAME = AT.MAPNAME");
        if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && customerID != null && !customerID.equals("-1") && regionID != null && !regionID.equals("-1")) {
            // These two placeholders are bound by getMapsBVList only under this same condition. If
            // one condition changes without the other, the value count stops matching the
            // placeholders.
            query.append(" inner join MSPGroupedInfo mspinf  on mo.NAME=mspinf.MONAME where mspinf.CUSTOMERID=?");
            query.append(" and mspinf.PROBEID=?");
        }
        query.append(BusinessViewUtil.getInstance().getCentralBVSkipWhereClause("bv"));
        query.append(" order by STATUS, DISPLAYNAME");
        return query.toString();
    }

    private String getBVListByStatus() {
        StringBuilder query = new StringBuilder("SELECT ManagedObject.STATUS,COUNT(ManagedObject.NAME) AS count FROM ManagedObject inner Join GroupTable on GroupTable.MEMBERNAME=ManagedObject.Name ");
        String userName = APIUtil.getInstance().getUserName();
        if(userName != null) {
            // A named user gets a query without the GroupTable join. The view restriction comes
            // from the user filter instead, and the central skip filter moves after the WHERE.
            query = new StringBuilder("SELECT ManagedObject.STATUS,COUNT(ManagedObject.NAME) AS count FROM ManagedObject ");
            query.append(getQueryFilterIfBVUser("ManagedObject.NAME")+" ");
        }
        else {
            query.append(BusinessViewUtil.getInstance().getCentralBVSkipFilter("GroupTable.NAME"));
        }
        query.append(" WHERE ManagedObject.Name NOT IN(SELECT TOPOUSERPROPS.NAME FROM TOPOUSERPROPS WHERE PROPNAME='DeviceReachable')");
        if(userName != null) {
            query.append(BusinessViewUtil.getInstance().getCentralBVSkipFilter());
        }
        query.append(" GROUP BY ManagedObject.STATUS ORDER BY ManagedObject.STATUS");
        return query.toString();
    }

    public Map getMapsBVList(String customerID, String regionID) {
        Map toRet = new LinkedHashMap();
        ResultSet rs = null;
        PreparedStatement ps = null;
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList();
        try {
            int bvDeviceCnt = 0;
            List bvList = new ArrayList();
            Map shortCut = BusinessViewDBUtil.getInstance().getShortcutDetails();
            Map bvStatus = getBVStatus();
            if (APIUtil.getInstance().getUserName() != null) {
                psStmtValues.add(APIUtil.getInstance().getUserName());
                psStmtValTypes.add(TopoDBUtil.STRING);
            }

            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && customerID != null && !customerID.equals("-1") && regionID != null && !regionID.equals("-1")) {
                psStmtValues.add(Long.valueOf(Long.parseLong(customerID)));
                psStmtValTypes.add(TopoDBUtil.LONG);
                psStmtValues.add(Long.valueOf(Long.parseLong(regionID)));
                psStmtValTypes.add(TopoDBUtil.LONG);
            }
            TopoDBUtil.getInstance();
            // The parameter list must follow the placeholder order in getBviewListQuery: the
            // user-name filter comes first, then the customer id, then regionID, which binds to
            // mspinf.PROBEID. The MSP/RMM condition here must match the one in that method
            // exactly, or the placeholder count will not match the values.
            rs = TopoDBUtil.getResultSet(ps, getBviewListQuery(customerID, regionID), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                Properties bvProps = new Properties();
                bvProps.setProperty("bvLabel", rs.getString(1));
                bvProps.setProperty("bvName", rs.getString(2));
                String status = rs.getString(6);
                // A status of 5 is replaced by the view's entry in bvStatus, keyed by map name. If
                // the view has no entry, "7" is used.
                if (Integer.parseInt(status) == 5) {
                    String stat = (String) bvStatus.get(rs.getString(2));
                    if (stat == null) {
                        status = "7";
                    } else {
                        status = stat;
                    }
                }
                bvProps.setProperty("statusNum", status);
                // TOTALDEV can be SQL NULL for a map with no symbols. getInt returns 0 then, so
                // the sum is unaffected.
                int totalCount = rs.getInt(4);
                bvProps.setProperty("totalCount", totalCount + "");
                bvProps.setProperty("alertVal", rs.getInt(7) + "");
                bvProps.setProperty("failedcount", rs.getInt(5) + "");
                bvProps.setProperty("isOldBV", String.valueOf(rs.getBoolean(8)));
                if (shortCut.get(rs.getString(3)) != null) {
                    bvProps.setProperty("shortCutCount", "" + shortCut.get(rs.getString(3)));
                } else {
                    bvProps.setProperty("shortCutCount", "0");
                }
                bvList.add(bvProps);
                bvDeviceCnt += totalCount;
            }
            toRet.put("List", bvList);
            toRet.put("Count", bvDeviceCnt);
            toRet.put("Bar", getBarGraphDetails());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

}
