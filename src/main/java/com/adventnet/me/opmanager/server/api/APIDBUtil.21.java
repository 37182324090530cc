package com.adventnet.me.opmanager.server.api;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {

    /**
     * Groups maintenance device names by instance ID. Keys are the ID as a decimal string and
     * values are name lists in row order. Only one ID is bound, so the map holds at most one key.
     * An unparsable taskIdString is caught below and yields an empty map.
     */
    public Map getMaintenanceDeviceMap(String taskIdString) {
        HashMap deviceMap = new HashMap();
        List deviceList = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // Ordering by MD_INSTANCEID keeps each ID's rows together, although the map lookup
            // below does not depend on that.
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("select MD_INSTANCEID,MD_NAME from MaintenanceDevices where MD_INSTANCEID in ( ? ) order by MD_INSTANCEID");
            ps.setLong(1, Long.parseLong(taskIdString));
            rs = getResultSet(ps);
            while (rs.next()) {
                // The existing list for this ID is reused and names are appended, so duplicate
                // names stay as separate entries.
                deviceList = (ArrayList) deviceMap.get(String.valueOf(rs.getLong(1)));
                if (deviceList == null) {
                    deviceList = new ArrayList();
                }
                deviceList.add(rs.getString(2));
                deviceMap.put(String.valueOf(rs.getLong(1)), deviceList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceMap;
    }

    /**
     * Fills Util, Errors and Discards with a severity or "NA". Unmanaged interfaces skip the query
     * and get "NA" for all three. If no IntfThresholdSeverity row exists, info is left untouched.
     */
    public void updateThresholdStatus(long moID, Properties info, boolean managed) {
        if (managed) {
            ArrayList psStmtValues = new ArrayList();
            ArrayList psStmtValTypes = new ArrayList();
            String query = "select uth.ID,UTILTHSEVERITY,errth.ID,ERRTHSEVERITY,discth.ID,DISCTHSEVERITY from IntfThresholdSeverity thsev left join IntfUtilThreshold uth on thsev.ID=uth.ID left join IntfErrorThreshold errth on thsev.ID=errth.ID left join IntfDiscThreshold discth on thsev.ID=discth.ID  where thsev.ID=?";
            psStmtValues.add(Long.valueOf(moID));
            psStmtValTypes.add(TopoDBUtil.LONG);
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
                if (rs.next()) {
                    // Each threshold table is left-joined, so a null ID column means no threshold
                    // of that kind is configured. The ID column is tested rather than the severity
                    // column.
                    info.setProperty("Util", rs.getString(1) != null ? rs.getString(2) : "NA");
                    info.setProperty("Errors", rs.getString(3) != null ? rs.getString(4) : "NA");
                    info.setProperty("Discards", rs.getString(5) != null ? rs.getString(6) : "NA");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
        } else {
            info.setProperty("Util", "NA");
            info.setProperty("Errors", "NA");
            info.setProperty("Discards", "NA");
        }
    }

    /**
     * Writes eight traffic keys into info, or "NA" for each when the interface has no last-polled
     * row. If an exception occurs midway, the keys already set stay in info.
     */
    public void updateTrafficDetails(SnmpInterface intfObj, Properties info) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        long rxPackets = 0;
        long txPackets = 0;
        ArrayList psStmtValues = new ArrayList();
        ArrayList psStmtValTypes = new ArrayList();
        String query = IntfTemplatesDBUtil.getInstance().getIntfLastPolledDataQuery();
        psStmtValues.add(Long.valueOf(intfObj.getMoID()));
        psStmtValTypes.add(TopoDBUtil.LONG);
        try {
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            if (rs.next()) {
                // Column order comes from getIntfLastPolledDataQuery: delta time, in octets, out
                // octets, rx packets, tx packets.
                long deltaTime = rs.getLong(1);
                long inOctets = rs.getLong(2);
                long outOctets = rs.getLong(3);
                rxPackets = rs.getLong(4);
                txPackets = rs.getLong(5);
                double rxPPS = IntfTemplatesDBUtil.getInstance().calculateErrorDiscardValue(rxPackets, deltaTime);
                info.setProperty("rxPackets", OpManagerUtil.getInstance().formatIfSpeed(rxPPS));
                double txPPS = IntfTemplatesDBUtil.getInstance().calculateErrorDiscardValue(txPackets, deltaTime);
                info.setProperty("txPackets", OpManagerUtil.getInstance().formatIfSpeed(txPPS));
                // The averages combine octets with packet counts from the same poll, not with the
                // per-second rates above.
                double avgInPackets = APIUtil.getInstance().calculateAveragePackets(inOctets, rxPackets);
                info.setProperty("avgInPackets", OpManagerUtil.getInstance().formatIfSpeed(avgInPackets));
                double avgOutPackets = APIUtil.getInstance().calculateAveragePackets(outOctets, txPackets);
                info.setProperty("avgOutPackets", OpManagerUtil.getInstance().formatIfSpeed(avgOutPackets));
                double inTraffic = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(inOctets, deltaTime);
                String inTraf = OpManagerUtil.getInstance().formatIfSpeed(inTraffic);
                info.setProperty("inTraffic", inTraf + "");
                // Utilisation compares the per-second traffic with the interface's configured
                // in/out speed and is rounded before it is stored as text.
                Double rxUtil = (new Double(OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(inTraffic, intfObj.getIfSpeedIn()))));
                info.setProperty("rxUtil", rxUtil.toString());
                double outTraffic = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(outOctets, deltaTime);
                String outTraf = OpManagerUtil.getInstance().formatIfSpeed(outTraffic);
                info.setProperty("outTraffic", outTraf + "");
                Double txUtil = (new Double(OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(outTraffic, intfObj.getIfSpeedOut()))));
                info.setProperty("txUtil", txUtil.toString());
            } else {
                info.setProperty("rxPackets", "NA");
                info.setProperty("txPackets", "NA");
                info.setProperty("avgInPackets", "NA");
                info.setProperty("avgOutPackets", "NA");
                info.setProperty("inTraffic", "NA");
                info.setProperty("rxUtil", "NA");
                info.setProperty("outTraffic", "NA");
                info.setProperty("txUtil", "NA");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Returns one Properties per device with "name" and "displayName", ordered by display name.
     * The excludeWLC, excludeAgentDevice, excludeIPMI and snmpCriteria keys act on presence alone,
     * and their values are ignored.
     */
    public List fetchDevicesList(Map filters) {
        int index = 0;
        List deviceList = new ArrayList();
        ArrayList criteriasObj = filters.get("category") == null ? new ArrayList() : new ArrayList(Arrays.asList((String[]) filters.get("category")));
        ArrayList bvCriteriaObj = (ArrayList) filters.get("bview");
        ArrayList vTypeCriteriaObj = filters.get("vtype") == null ? new ArrayList() : new ArrayList(Arrays.asList((String[]) filters.get("vtype")));
        Long probeID = (Long) filters.get("probeID");
        PreparedStatement preparedStatment = null;
        ResultSet rs = null;
        try {
            Properties prop = null;
            String criteria = filters.get("category") == null ? "" : "AND OpManagerObject.CATEGORY IN ("; //NO I18N
            String vTypeCriteria;
            if (filters.get("category") != null) {
                // Builds one placeholder per category; the last one closes the IN list. Two
                // categories give "IN (?,?)".
                for (int i = 0; i < criteriasObj.size(); i++) {
                    if (i < criteriasObj.size() - 1) {
                        criteria = criteria + "?,"; //NO I18N
                    } else {
                        criteria = criteria + "?)";  //NO I18N
                    }
                }
            }
            vTypeCriteria = filters.get("vtype") == null ? "" : " AND OpManagerObject.VIRTUALTYPE IN ( ";
            if (filters.get("vtype") != null) {
                for (int i = 0; i < vTypeCriteriaObj.size(); i++) {
                    if (i < vTypeCriteriaObj.size() - 1) {
                        vTypeCriteria = vTypeCriteria + "?,"; //NO I18N
                    } else {
                        vTypeCriteria = vTypeCriteria + "?)";  //NO I18N
                    }
                }
            }
            String snmpCriteria = filters.get("snmpCriteria") == null ? "" : " inner join TopoObject on TopoObject.NAME=ManagedObject.NAME inner join SNMPCredentialMap on SNMPCredentialMap.MOID=ManagedObject.MOID ";
            // With no user name the group filter joins GroupTable itself as GT. Otherwise it
            // refers to GroupTable directly, which has to be joined by an earlier fragment of the
            // query.
            String bvCriteria = filters.get("bview") == null ? "" : (APIUtil.getInstance().getUserName() == null ? " INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME IN (" : " AND GroupTable.NAME IN ("); //NO I18N
            if (filters.get("bview") != null) {
                for (int i = 0; i < bvCriteriaObj.size(); i++) {
                    if (i < bvCriteriaObj.size() - 1) {
                        bvCriteria += "?,";   //NO I18N
                    } else if (filters.get("bview") != null) {
                        bvCriteria += "?)";     //NO I18N
                    }
                }
            }
            String probeCriteria = "";
            if (probeID != null) {
                probeCriteria = " AND Managedobject.PROBEID=?";   //NO I18N
            }
            final String apCriteria = filters.get("excludeWLC") != null ? " AND OpManagerObject.CATEGORY NOT IN ('WirelessAccessPoint','WirelessLANController','MerakiController', 'SDN') " : ""; //NO I18N
            String agentCriteria = filters.get("excludeAgentDevice") != null ? " AND OpManagerObject.AGENTTYPE NOT IN ('MON-AGENT') " : ""; //NO I18N
            // This exclusion is appended only to the query for servers whose role is not 1.
            String ipmiCriteria = filters.get("excludeIPMI") != null ? " AND OpManagerObject.CATEGORY NOT IN ('" + IPMIConstants.ipmi_CATEGORY + "') " : "";
            String query = null;
            // Role 1 adds the probe display name column and the probe join. The row loop below
            // relies on that third column for the same role.
            if (NmsUtil.getServerRole() == 1) {
                query = "Select ManagedObject.NAME,ManagedObject.DISPLAYNAME,ProbeDetails.PROBEDISPLAYNAME from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME "  //NO I18N
                        + criteria + apCriteria + agentCriteria + vTypeCriteria + snmpCriteria + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", APIUtil.getInstance().getUserName()) + bvCriteria + OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID", true) + probeCriteria + " ORDER BY ManagedObject.DISPLAYNAME";  //NO I18N

            } else {
                query = "Select ManagedObject.NAME,ManagedObject.DISPLAYNAME from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME "  //NO I18N
                        + criteria + apCriteria + agentCriteria + ipmiCriteria + vTypeCriteria + snmpCriteria + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", APIUtil.getInstance().getUserName()) + bvCriteria + " ORDER BY ManagedObject.DISPLAYNAME";  //NO I18N
            }
            preparedStatment = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            // Binding order must follow placeholder order in the query text: categories, then
            // virtual types, then business views, then probe ID. If fragments are reordered, this
            // sequence has to change with them.
            if (filters.get("category") != null) {
                for (int i = 0; i < criteriasObj.size(); i++) {
                    index++;
                    preparedStatment.setString(index, (String) criteriasObj.get(i));
                }
            }
            if (filters.get("vtype") != null) {
                for (int i = 0; i < vTypeCriteriaObj.size(); i++) {
                    index++;
                    preparedStatment.setString(index, (String) vTypeCriteriaObj.get(i));
                }
            }
            if (filters.get("bview") != null) {
                for (int i = 0; i < bvCriteriaObj.size(); i++) {
                    index++;
                    preparedStatment.setString(index, (String) bvCriteriaObj.get(i));
                }
            }
            if (probeID != null) {
                index++;
                preparedStatment.setLong(index, probeID);
            }
            rs = getResultSet(preparedStatment);

            while (rs.next()) {
                prop = new Properties();
                prop.setProperty("name", rs.getString(1));
                if (NmsUtil.getServerRole() == 1) {
                    // On role 1 the probe is shown in brackets, for example "core-sw" on probe
                    // "P1" becomes "core-sw[P1]".
                    prop.setProperty("displayName", rs.getString(2) + "[" + rs.getString(3) + "]");
                } else {
                    prop.setProperty("displayName", rs.getString(2));
                }
                deviceList.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, preparedStatment);
        }
        return deviceList;
    }

    /*
    gets the list of interfaces
     */
    public List fetchInterfacesList(Map filters) {
        // Returns the interfaces whose parent node is in the "deviceList" filter, ordered by
        // display name. A missing list throws inside the try, and an empty result is returned.
        List deviceList = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Properties prop = null;
            StringBuffer sb = new StringBuffer("Select ManagedObject.NAME,ManagedObject.DISPLAYNAME from ManagedObject inner join IpAddress on IpAddress.NAME=ManagedObject.NAME AND IpAddress.PARENTNODE IN (");
            List<String> devices = (List) filters.get("deviceList");
            for (String deviceName : devices) {
                sb.append("?,"); //NO I18N
            }
            // Drops the trailing comma left by the placeholder loop.
            sb.setLength(sb.length() - 1);
            sb.append(") " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("IpAddress.PARENTNODE", APIUtil.getInstance().getUserName()));
            sb.append(" ORDER BY ManagedObject.DISPLAYNAME ASC ");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            int i = 1;
            // Binds names in the same iteration order that produced the placeholders.
            for (String deviceName : devices) {
                ps.setString(i, deviceName);
                i++;
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                prop = new Properties();
                prop.setProperty("name", rs.getString(1));
                prop.setProperty("displayName", rs.getString(2));
                deviceList.add(prop);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceList;
    }


    /**
     * Builds hourly summed in/out traffic for the selected interfaces across every archive table
     * that covers the period. Returns an empty map when no table covers it.
     */
    public Map getReportData(Map filters) {
        final String DBTYPE = PureServerUtils.getDatabaseName();
        Map toRet = new HashMap();
        String period = (String) filters.get("period");
        Properties timeProps = APIUtil.getInstance().getTimeForGraph(period);
        long startTime = Long.valueOf(timeProps.getProperty("startTime"));
        long endTime = Long.valueOf(timeProps.getProperty("endTime"));
        boolean isReportView = true;
        // Null, empty, "Today" and "twelvehours" periods are not treated as report views when
        // choosing tables.
        if (period == null || period.equals("") || period.equals("Today") || period.equals("twelvehours")) {
            isReportView = false;
        }
        Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, false, isReportView);

        if (tables.isEmpty()) {
            return toRet;
        }
        List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
        String selectedInterfaces = (String) filters.get("interfaceList");
        StringBuffer queryBuf = new StringBuffer();
        StringBuilder query = new StringBuilder("SELECT dataCollectionTime,inTraffic,outTraffic FROM ");

        queryBuf.append("SELECT ");
        // Each database gets an expression that cuts the collection time to the hour. MSSQL style
        // 120 trimmed to 13 characters and the PostgreSQL format both give text like "yyyy-mm-dd
        // 14", which getResult completes to a full timestamp.
        if (DBTYPE.equals("MSSQL")) {
            queryBuf.append("left(convert(varchar,COLLECTIONTIME,120),13)");
        } else if (DBTYPE.equals("MYSQL")) {
            queryBuf.append("DATE_FORMAT(collectiontime,'%b %c %Y %H')");
        } else if (DBTYPE.equals("POSTGRESQL")) {
            queryBuf.append("to_char(collectiontime,'YYYY-MM-DD HH24')");
        } else {
            queryBuf.append("COLLECTIONTIME");
        }
        // The same scaling constant is applied to both sums, and each row is divided by its own
        // DELTATIME before summing.
        queryBuf.append(" as dataCollectionTime, SUM(INOCTETS*800000/(DELTATIME)) as inTraffic,"
                + "sum(OUTOCTETS*800000/(DELTATIME)) as outTraffic FROM SnmpInterface inner join IPAddress on SnmpInterface.NAME=IPAddress.NAME inner join ManagedObject on SnmpInterface.Name=ManagedObject.Name AND SNMPInterface.NAME IN (");
        String temp = "";
        String[] list = null;
        if (selectedInterfaces != null && !"".equals(selectedInterfaces)) {
            list = selectedInterfaces.split(",");
            for (int i = 0; i < list.length; i++) {
                if (i < list.length - 1) {
                    temp = temp + "?,"; //NO I18N
                } else {
                    temp = temp + "?";  //NO I18N
                }
            }
        }
        // The time bounds are written into the SQL as literals, while interface names go in as
        // parameters. $tableName is left in place here and replaced once per archive table below.
        queryBuf.append(temp).append(")inner join OpManagerObject on OpManagerObject.NAME=IPAddress.ParentNode INNER JOIN $tableName intfData on intfData.ID=ManagedObject.MOID and IFSPEEDIN!=0 and IFSPEEDOUT!=0 and COLLECTIONTIME BETWEEN '").append(new OpManagerTimeStamp(startTime).toString()).append("' AND '"); //NO I18N
        queryBuf.append(new OpManagerTimeStamp(endTime).toString());
        queryBuf.append("' group by ParentNode,"); //NO I18N

        // The GROUP BY expression must match the SELECT expression exactly, or the aggregate query
        // is rejected.
        if (DBTYPE.equals("MSSQL")) {
            queryBuf.append("left(convert(varchar,COLLECTIONTIME,120),13)");
        } else if (DBTYPE.equals("MYSQL")) {
            queryBuf.append("DATE_FORMAT(collectiontime,'%b %c %Y %H')");
        } else if (DBTYPE.equals("POSTGRESQL")) {
            queryBuf.append("to_char(collectiontime,'YYYY-MM-DD HH24')");
        } else {
            queryBuf.append("COLLECTIONTIME");
        }
        String unionSelQuery = queryBuf.toString();
        Iterator it = tableNamesList.iterator();
        StringBuffer unionQueryBuf = new StringBuffer();
        unionQueryBuf.append("(");
        String tableName;
        // Each archive table gets its own copy of the select, joined with UNION ALL so identical
        // rows from different tables are all kept. The outer select then orders the combined rows
        // by hour.
        unionQueryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", tableName = it.next().toString()));
        while (it.hasNext()) {
            unionQueryBuf.append(") UNION ALL (").append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", tableName = it.next().toString()));
        }
        unionQueryBuf.append(")");
        String unionQuery = unionQueryBuf.toString();
        query.append(unionQuery);
        query.append(" as intfDetails order by dataCollectionTime");
        try {
            PreparedStatement stmt = null;
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            int count = 1;
            if (selectedInterfaces != null && !"".equals(selectedInterfaces)) {
                list = selectedInterfaces.split(",");
                for (int i = 0; i < list.length; i++) {
                    stmt.setString(count++, list[i]);
                }
            }

            toRet = getResult(stmt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Produces "RxTraffic" and "TxTraffic", each a list of {x, y} maps with one entry per row in
     * the same order. x is epoch seconds and y is the summed value as a long.
     */
    private Map getResult(PreparedStatement stmt) {
        Map toRet = new HashMap();
        ResultSet rs = null;
        try {
            rs = getResultSet(stmt);
            List row = null;
            List rxList = new ArrayList();
            List txList = new ArrayList();
            while (rs.next()) {
                Map rxtemp = new HashMap();
                // The hour bucket is completed with ":00:00" to fit the parse pattern, so
                // "yyyy-mm-dd 14" is read as 14:00:00 local time.
                Date date = getDate(rs.getObject(1) + ":00:00");
                // Milliseconds are divided by 1000, so 1,500,000 ms becomes x = 1500.
                rxtemp.put("x", (date.getTime() / 1000));
                rxtemp.put("y", rs.getLong(2));
                rxList.add(rxtemp);
                Map temp = new HashMap();
                temp.put("x", (date.getTime() / 1000));
                temp.put("y", rs.getLong(3));
                txList.add(temp);
            }
            toRet.put("RxTraffic", rxList);
            toRet.put("TxTraffic", txList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return toRet;
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    private Date getDate(String dateStr) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Caps a utilisation value at 100: 123.4 becomes 100.0 and 57.5 stays 57.5. Negative values
     * pass through, and NaN becomes 100 because the comparison with NaN is false.
     */
    protected Object round(float utilVal) {
        return new Float((utilVal < 100) ? utilVal : 100);
    }

    public Properties getGraphProperties(Long intfId, Map archiveTables, String oldExp, String exp,
            String[] seriesNames, long startTime, long endTime, boolean ifHourly, boolean isFluidic) {
        // Delegates with isXLS set to false.
        return getGraphProperties(intfId, archiveTables, oldExp, exp, seriesNames, startTime, endTime, ifHourly,
                isFluidic, false);
    }

    public Properties getGraphProperties(Long intfId, Map archiveTables, String oldExp, String exp,
            String[] seriesNames, long startTime, long endTime, boolean ifHourly, boolean isFluidic, boolean isXLS) {
        // Delegates with one further trailing flag set to false.
        return getGraphProperties(intfId, archiveTables, oldExp, exp, seriesNames, startTime, endTime, ifHourly,
                isFluidic, isXLS, false);
    }

}
