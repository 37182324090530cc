package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.poll.OpManagerDataDecoder;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;
import com.me.opmanager.server.util.DeviceSnapShotDialsHandler;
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
import java.util.regex.Pattern;

public class APIDBUtil {

    private static int psIDforADAlarm;
    private static int psIDforExchangeAlarm;
    private static int psIDforExchangeAlarmPgsql;
    /**
     * Accepts only an identifier made of a letter or underscore followed by letters, digits or
     * underscores, because the name is pasted into SQL text. A dotted, quoted or spaced name
     * fails.
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private static boolean isTableName(String name) {
        return name != null && TABLE_NAME_PATTERN.matcher(name).matches();
    }

    public List getApplicationAlarms(String deviceName, String appName) {
        List alarmsList = new ArrayList();
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        try {
            String prepareSqlStringForApplicationAlarm = "";
            // Only "AD" and "Exchange" select a statement. For any other appName, ps stays null
            // and the call below ends in the catch block, so an empty list is returned.
            if ("AD".equals(appName)) {
                ps = NmsUtil.relapi.fetchPreparedStatement(psIDforADAlarm);
            } else if ("Exchange".equals(appName)) {
                // Exchange uses a separate statement when the database name is exactly
                // "POSTGRESQL".
                String dbType = PureServerUtils.getDatabaseName();
                if (dbType.equals("POSTGRESQL")) {
                    ps = NmsUtil.relapi.fetchPreparedStatement(psIDforExchangeAlarmPgsql);
                } else {
                    ps = NmsUtil.relapi.fetchPreparedStatement(psIDforExchangeAlarm);
                }
            }
            PreparedStatement preparedStatementForAlarms = ps.getPreparedStatement();
            if (preparedStatementForAlarms != null) {
                preparedStatementForAlarms.setString(1, deviceName);
                rs = NmsUtil.relapi.executeQuery(preparedStatementForAlarms);
                // Property names depend on the statement's column order 1 to 14. Column 3 is read
                // both as text and as a severity number, and columns 6 and 7 both as raw longs and
                // as formatted times.
                while (rs.next()) {
                    Properties alarmProps = new Properties();
                    alarmProps.setProperty("id", rs.getString(1));                          //Id of the Alarm
                    alarmProps.setProperty("category", rs.getString(2));               //Category
                    alarmProps.setProperty("severity", rs.getString(3));                    //Severity
                    alarmProps.setProperty("severityStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(3))));
                    alarmProps.setProperty("previousSeverity", rs.getString(4));            //Previous Severity
                    alarmProps.setProperty("entity", rs.getString(5));
                    alarmProps.setProperty("createdTimeInLong", rs.getString(6));            //CreatedTime as String
                    alarmProps.setProperty("createdTime", ReportUtil.getInstance().formatDefaultTime(rs.getLong(6)));            //CreatedTime
                    alarmProps.setProperty("modTimeInLong", rs.getString(7));                   //ModTimeInLong
                    alarmProps.setProperty("modTime", ReportUtil.getInstance().formatDefaultTime(rs.getLong(7)));                   //ModTime
                    alarmProps.setProperty("mmessage", rs.getString(8));
                    alarmProps.setProperty("source", rs.getString(9));
                    alarmProps.setProperty("who", rs.getString(10));                       //Who
                    alarmProps.setProperty("alarmCode", rs.getString(11));
                    alarmProps.setProperty("displayName", rs.getString(12));                       //Display name
                    alarmProps.setProperty("eventType", rs.getString(13));                //Event Type
                    alarmProps.setProperty("pollId", rs.getString(14));                //Monitor Id
                    alarmsList.add(alarmProps);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while Fetching application alarm Details", e);

        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                // The wrapper goes back to the pool only after the result set is closed.
                if (ps != null) {
                    NmsUtil.relapi.returnPreparedStatement(ps);
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return alarmsList;
    }

    // Method to fetch the list of monitors that are associated with the application specified.
    public List getAssociatedApplicationMonitors(String deviceName, String applicationName, String monitorName, int version) {
        List adMonitorsList = new ArrayList();
        // A null or non-matching name yields an empty list and never reaches the query.
        if (!isTableName(applicationName)) {
            OpManagerLogger.printLog(4, "Invalid application table name for fetching Application Monitors List");
            return adMonitorsList;
        }
        // A table name cannot be bound as a parameter, so it is concatenated here; only
        // isTableName has vetted it. The bound values are AGENT first, MONITORDETAILS.NAME second
        // and VERSION third.
        String query = "Select PolledData.NAME from GRAPHTOPOLLMAP,PolledData," + applicationName + ",MONITORDETAILS " + "where GRAPHTOPOLLMAP.POLLID=PolledData.ID and " + applicationName + ".GRAPHID = GRAPHTOPOLLMAP.GRAPHID " + "and MONITORDETAILS.MONITORID=" + applicationName + ".MONITORID and PolledData.AGENT=? and MONITORDETAILS.NAME=?";
        // A version of -1 means no version filter. This check and the one before setInt must
        // agree, or the placeholder count will not match the bound values.
        if (version != -1) {
            query += " and VERSION=?";
        }
        OpManagerLogger.printLog(4, "Query to fetch Application Monitors List :::::" + query);
        int statementID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(statementID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            preparedStmt.setString(2, monitorName);
            if (version != -1) {
                preparedStmt.setInt(3, version);
            }
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                adMonitorsList.add(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            // The statement is returned even when the query fails.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return adMonitorsList;
    }

    /**
     * Returns the SERVICEDEFINITIONID of each matched ServicesDefinition row. The list is empty
     * when nothing matches or the query fails.
     */
    public List getAssociatedApplicationServices(String deviceName, String applicationTableName) {
        List servicesList = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(applicationTableName));
            sq.addSelectColumn(new Column(applicationTableName, "*"));
            sq.addSelectColumn(new Column("ServicesDefinition", "*"));
            sq.addSelectColumn(new Column("Services", "*"));
            sq.addJoin(new Join(applicationTableName, "ServicesDefinition", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, 2));
            sq.addJoin(new Join(applicationTableName, "Services", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, 2));
            sq.setCriteria(new Criteria(new Column("Services", "PARENTDEVICENAME"), deviceName, 0));
            DataObject obj = DataAccess.get(sq);
            Iterator itr = obj.getRows("ServicesDefinition");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                servicesList.add(row.get("SERVICEDEFINITIONID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return servicesList;
    }

    /**
     * Returns the display name of the first matching row. It returns "" when no row matches or the
     * query fails.
     */
    public String getServiceNameForId(String serviceID) {
        String serviceName = "";
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ServicesDefinition"));
            sq.addSelectColumn(new Column("ServicesDefinition", "*"));
            sq.setCriteria(new Criteria(new Column("ServicesDefinition", "SERVICEDEFINITIONID"), serviceID, 0));
            DataObject obj = DataAccess.get(sq);
            Iterator itr = obj.getRows("ServicesDefinition");
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                serviceName = (String) row.get("DISPLAYNAME");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serviceName;
    }

    /**
     * Returns an empty map when the device type has no snapshot graphs.
     */
    public HashMap getPollInfoData(final String deviceType, final String objName, final String statTableName) {
        final Map<String, Properties> dialGraphs = DeviceSnapShotDialsHandler.getInstance().getSnapshotGraphs(deviceType);
        if (dialGraphs == null) {
            return new HashMap(0);
        }
        
        if (!NmsUtil.leeEnabled) {
            return getDialData(deviceType, objName, statTableName, dialGraphs);
        }

        if (APIUtil.dialsMap.get(objName) != null) {
            HashMap toRet = new HashMap();
            HashMap dialList = (HashMap) APIUtil.dialsMap.get(objName);
            Iterator itr = dialList.keySet().iterator();
            while (itr.hasNext()) {
                String pollKey = (String) itr.next();
                HashMap tempMap = (HashMap) dialList.get(pollKey);
                // The poll id is cached as a string and parsed back for the data-cache lookup.
                long pollId = Long.valueOf((String) tempMap.get("pollId"));
                Long data = OpManagerDataDecoder.getLatestDataCollectionCacheForPD(pollId);

                // A dial with no cached value is left out of this result but stays in the cache
                // with its value cleared.
                if (data != null) {
                    tempMap.put("value", data.toString());
                    toRet.put(pollKey, tempMap);
                } else {
                    //if value is not present in cache not adding.
                    tempMap.remove("value");
                }
                String policyName = (String) tempMap.get("pollKey");
                // tempMap is the map held in APIUtil.dialsMap, so the value changes above persist
                // in the cache. If a cached policy is no longer a snapshot dial, the partly built
                // result is dropped and everything is reloaded.
                if (dialGraphs.get(policyName) == null) {//Cached dial is no longer among the snapshot dials, so load them again.
                    return getLEEDialData(deviceType, objName, dialGraphs);
                }
                tempMap.put("dialType", dialGraphs.get(policyName).getProperty("dialType"));
                tempMap.put("unit", dialGraphs.get(policyName).getProperty("unit"));
            }

            return toRet;
        }

        return getLEEDialData(deviceType, objName, dialGraphs);

    }

    private HashMap getLEEDialData(String deviceType, String objName, Map<String, Properties> dialGraphs) {

        HashMap toRet = new HashMap();
        ResultSet rs1 = null;
        PreparedStatement ps = null;

        try {
            // A LinkedHashMap keeps the indexes in the order they were appended.
            LinkedHashMap<Integer, String> queryParams = new LinkedHashMap();

            StringBuffer query = new StringBuffer("select POLICYNAME,DIAGNOSTICNAME,NAME,GRAPHDETAILS.DISPLAYNAME,"
                    + "PolledData.ID,PolledData.PERIOD,PolledData.PROTOCOL,GRAPHTYPE.GRAPHTYPENAME"
                    + " FROM PolledData inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner"
                    + " join GRAPHTYPE on GRAPHTYPE.GRAPHTYPEID=GRAPHDETAILS.GRAPHTYPEID LEFT JOIN"
                    + " GRAPHDIAGNOSTICS ON GRAPHDETAILS.GRAPHID=GRAPHDIAGNOSTICS.GRAPHID where  PARENTOBJ=?");
            // Placeholder 1 is PARENTOBJ, and the policy names take 2, 3 and so on in dialGraphs
            // order. With three dial graphs the clause is "POLICYNAME IN ( ?, ?, ?  )" with names
            // bound at 2, 3 and 4.
            int i = 0;
            int queryParamsKey = 2;
            for (Map.Entry<String, Properties> entry : dialGraphs.entrySet()) {
                if (i == 0) {
                    query.append(" AND POLICYNAME IN ( ?");
                } else {
                    query.append(", ?");
                }
                queryParams.put(queryParamsKey, entry.getKey());
                queryParamsKey++;
                i++;
            }

            // Grouping by every selected column collapses identical rows that the joins produce.
            query.append("  ) group by POLICYNAME,DIAGNOSTICNAME,NAME,GRAPHDETAILS.DISPLAYNAME,PolledData.ID,PolledData.PERIOD,PolledData.PROTOCOL,GRAPHTYPE.GRAPHTYPENAME");
            String diagnosticName = null;
            String pollKey = null;
            long value = 0;
            boolean cacheDial = true;

            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ps.setString(1, objName);

            for (Map.Entry<Integer, String> entry : queryParams.entrySet()) {
                    ps.setString(entry.getKey(), entry.getValue());
                }
            rs1 = getResultSet(ps);
            HashMap tempHashMap = new HashMap();
            while (rs1.next()) {
                HashMap tempHash = new HashMap();
                pollKey = rs1.getString(1);
                long pollId = rs1.getLong(5);
                long period = rs1.getLong(6);

                String protocol = rs1.getString(7);

                tempHash.put("protocol", protocol);
                diagnosticName = rs1.getString(2);
                tempHash.put("pollKey", pollKey);
                tempHash.put("pollId", String.valueOf(pollId));
                tempHash.put("period", String.valueOf(period));

                String pdName = rs1.getString(3);
                tempHash.put("pdName", pdName);
                String graphType = rs1.getString(8);
                boolean isMulNode = graphType != null && graphType.equalsIgnoreCase("multiplenode");

                String graphDisplayName = NmsUtil.GetString(rs1.getString(4));
                // Multiple-node graphs get the instance name appended unless it equals the policy
                // name. For example, "CPU" with pdName "cpu0" becomes "CPU-cpu0".
                String displayName = isMulNode && !pollKey.equals(pdName) ? graphDisplayName + "-"
                        + pdName : graphDisplayName;

                // The IN filter limits pollKey to keys of dialGraphs.
                tempHash.put("dialType", dialGraphs.get(pollKey).getProperty("dialType"));
                tempHash.put("unit", dialGraphs.get(pollKey).getProperty("unit"));

                // Skip per-instance memory and disk utilization monitors; only the overall one is shown as a dial
                if ((pollKey.equalsIgnoreCase("Win-MemoryUtilization") && !pdName.equalsIgnoreCase(pollKey))
                        || (pollKey.equalsIgnoreCase("DiskUtilization") && !pdName.equalsIgnoreCase(pollKey))) {
                    continue;
                }
                
                tempHash.put("displayName", displayName);

                // A null or empty diagnostic name is stored as "None", with diagnostics flagged
                // off.
                if ((diagnosticName == null) || diagnosticName.isEmpty()) {
                    diagnosticName = "None";
                    tempHash.put("diagnosticsEnabled", false);
                } else {
                    tempHash.put("diagnosticsEnabled", true);
                }
                tempHash.put("DiagnosticName", diagnosticName);
                Long data = OpManagerDataDecoder.getLatestDataCollectionCacheForPD(pollId);

                if (data != null) {
                    tempHash.put("value", data.toString());
                    // Result keys are the policy name and instance name joined by "_", for example
                    // "DiskUtilization_DiskUtilization".
                    toRet.put(pollKey + "_" + pdName, tempHash);
                    tempHashMap.put(pollKey + "_" + pdName, tempHash);
                } else {
                    // One dial read from the database is enough to keep this object out of
                    // APIUtil.dialsMap, so the next call runs this query again.
                    cacheDial = false;
                    //If value is not present in cache get from database.
                    String pID = pollId + "";
                    Map valueMap = getLastCollectedData(pID, protocol);
                    // A dial with no value from either source is omitted.
                    if (valueMap.isEmpty()) {
                        continue;
                    }
                    tempHash.put("value", valueMap.get(pID));
                    toRet.put(pollKey + "_" + pdName, tempHash);
                }

            }

            // The object is cached only when at least one dial was found and every kept dial came
            // from the data cache.
            if (cacheDial && !tempHashMap.isEmpty()) {
                APIUtil.dialsMap.put(objName, tempHashMap);//Cached only when every dial had a value in the data cache.
            }

        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return toRet;
    }

    public Map getLastCollectedData(String pollid, String protocol) {

        Map toRet = new HashMap();
        long value = 0;
        boolean valPresent = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            if (PolledDataCacheUtil.isCacheEnabled()) {
                PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(Long.parseLong(pollid),protocol);
                if (pdc != null) {
                    // Holding the entry's lock keeps code that locks the same entry from changing
                    // it between the type check and the read.
                    synchronized (pdc) {
                        // Entries with numeric type 2 yield no value.
                        if (pdc.getNumericType() != 2) {

                            Object lastCollValObj = pdc.getLastCollectedValue();
                            if (lastCollValObj != null) {
                                // A map value is reduced to the average of its entries.
                                if (lastCollValObj instanceof Map) {
                                    value = PolledDataCacheUtil.getLongAverageFromMap((Map) lastCollValObj);
                                    valPresent = true;
                                } else {
                                    value = PolledDataCacheUtil.getLongValue(lastCollValObj);
                                    valPresent = true;
                                }
                            }
                        }
                    }
                    // The returned map is keyed by the poll id string and stays empty when no
                    // value was read.
                    if (valPresent) {
                        toRet.put(pollid, String.valueOf(value));
                    }
                }
            } else {
                String statTableName = ReportUtil.getInstance().getTodayRawTableName(0L);
                // The subquery finds the latest TTIME for the poll id in today's raw table. The
                // outer query averages every VAL at that time, so rows of 40 and 60 give "50".
                String subQuery = "Select POLLID, MAX(TTIME) as MAXTIME from " + statTableName + " where POLLID=? group by POLLID";
                StringBuffer query = new StringBuffer("select AVG(VAL),st.POLLID FROM (" + subQuery + ") as maxTimes inner join  "
                        + statTableName + " st on st.POLLID=maxTimes.POLLID and ttime=maxTimes.MAXTIME group by st.POLLID");
                stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
                // A non-numeric pollid throws here and ends with an empty map.
                stmt.setLong(1, Long.parseLong(pollid));
                rs = getResultSet(stmt);

                while (rs.next()) {
                    value = rs.getLong(1);
                    long pollId = rs.getLong(2);
                    toRet.put(String.valueOf(pollId), String.valueOf(value));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception Occurred while fetching monitor values", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                OpManagerLogger.printErr(1, "Exception Occurred while closing resultset", e);
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return toRet;
    }

}
