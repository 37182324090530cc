package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class define the entity of the OpManager API for the database related classes
 */
public class APIDBUtil {
    /**
     * Provides the list of windows service monitors present in OpManager.
     *
     * @return List – list of nt service monitors
     *
     * @throws Exception
     */
    public List getWindowsServiceMonitorsList() throws Exception {
        List serviceList = new ArrayList();
        // dupname is set only for names that occur more than once when case is ignored, so
        // isDuplicateName is 'true' on each of those rows.
        String query = new String(
                "select name,servicename,id,dnts.dupname,case when dnts.dupname is null then 'false' else 'true' end as isDuplicateName from ntServicesDefinition nts left join (select lower(name) as dupname from ntServicesDefinition group by LOWER(name) having count(*)>1) as dnts on lower(nts.name)=dnts.dupname");
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String displayName = null, fullDisplayName = null, serviceName = null;
        Properties prop = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            rs = getResultSet(stmt);
            while (rs.next()) {
                long id = rs.getLong("ID");
                // This makes one extra lookup per row, while this result set is still open.
                int associatedDeviceCount = getNTServiceAssociatedDeviceCount(id);
                prop = new Properties();
                displayName = rs.getString("name");
                fullDisplayName = displayName;
                serviceName = rs.getString("serviceName");
                // Names that are duplicated get the service name appended, so "Print Spooler" with
                // service "Spooler" becomes "Print Spooler[Spooler]" and the entries stay
                // distinguishable.
                if("true".equals(rs.getString("isDuplicateName"))){
                    fullDisplayName=displayName+"["+serviceName+"]";
                }
                prop.put("serviceID", rs.getString("ID"));
                prop.setProperty("fullDisplayName",fullDisplayName);
                prop.setProperty("name",displayName);
                prop.setProperty("serviceName",serviceName);
                prop.setProperty("associatedDeviceCount",Integer.toString(associatedDeviceCount));
                serviceList.add(prop);
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                    // A close failure thrown here replaces any exception already leaving the try
                    // block.
                    throw new Exception(e);
            }
        }
        return serviceList;
    }

    /**
     * Provides the list of alarm escalation rules available in OpManager
     *
     * @return List – list of alarm escalation rules
     *
     * @throws Exception
     */
    public List getAlarmEscalationRules() throws Exception {
        ResultSet rs = null;
        List toRet = new ArrayList();
        try {
            String query = "Select NAME,STATUS from PolicyObject";
            rs = getResultSet(query);
            while (rs.next()) {
                int status = rs.getInt("STATUS");
                String ruleName = rs.getString("NAME");
                // Only names with an underscore after the first character are listed, and the text
                // up to the first underscore is dropped, so "12_Rule_A" becomes "Rule_A". Names
                // with no underscore, or starting with one, are skipped.
                if (ruleName.indexOf("_") > 0) {
                    Properties prop = new Properties();
                    ruleName = ruleName.substring(ruleName.indexOf("_") + 1);
                    prop.setProperty("ruleName", ruleName);
                    // Status 34 shows as Yes, and every other value as No.
                    if (status == 34) {
                        prop.setProperty("status", NmsUtil.GetString("webclient.admin.notification.Yes"));
                    } else {
                        prop.setProperty("status", NmsUtil.GetString("webclient.admin.notification.No"));
                    }
                    toRet.add(prop);
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        return toRet;
    }

    /**
     * Providing the present availability status for the managed object.
     *
     * @param moId - resource id of the managed object in OpManager; for Ex, 40664
     * @param tObj - TimeObject from the availability report
     *
     * @return Properties – availability status of the managed object
     *
     * @throws Exception
     */
    public Properties getAvailData(long moId, TimeObject tObj) throws Exception {
        // With no time object the range is "6", which the next check routes to
        // getCurrentAvailData.
        if (tObj == null) {
            tObj = AvailRepGenerator.getInstance().getTimeQuery("6", null, null);
        }
        if ((tObj.timeRange != null) && (tObj.timeRange.equals("6"))) {
            return this.getCurrentAvailData(moId, tObj);
        } else {
            if (tObj.params != null) {
                if (tObj.params.time.timeWindow) {
                    if (tObj.tableName.equals("ElementAvailabilityDaily")) {
                        // When less than getCleanupInterval(2) has passed since the start time,
                        // the hourly table is read instead of the daily one. The table list is
                        // rebuilt for the same range.
                        if (System.currentTimeMillis() - tObj.startTime.getTime() < DataMgmtHandler.getInstance().getCleanupInterval(2)) {
                            tObj.tableName = "ElementAvailabilityHourly";
                            tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(tObj.startTime.getTime()), new Long(tObj.endTime.getTime()), tObj.tableName);
                        }
                    }
                }
            }
            Properties toRet = new Properties();
            Properties availProps = new Properties();
            double val;
            double total;
            availProps.put("Not Monitored", new Double(100d));
            Properties query = APIUtil.getInstance().getAvailPercentQuery(moId, tObj);
            OpManagerLogger.printLog(4, "Query for get the availability of the given moid : " + query.getProperty("Query"));
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                // A null or empty Query returns an empty result.
                if (query.getProperty("Query") != null && !query.getProperty("Query").equals("")) {
                    // "NO" runs Query directly. Any other value runs Query as an update first and
                    // then reads SubQuery. The table is dropped with dropQuery only for "YES", and
                    // only after all rows are read without error.
                    if (query.getProperty("TempTable").equals("NO")) {
                        NmsUtil.relapi.getConnectionPool();
                        ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(query.getProperty("Query"));
                        rs = getResultSet(ps);
                    } else {
                        NmsUtil.relapi.getConnectionPool();
                        ps = ConnectionPool.getInstance().getConnection().prepareStatement(query.getProperty("Query"));
                        ps.executeUpdate();
                        NmsUtil.relapi.getConnectionPool();
                        ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(query.getProperty("SubQuery"));
                        rs = getResultSet(ps);
                    }
                    // Column 6 is skipped. Not Monitored is 100 minus the six values read, so Down
                    // 2, Up 95 and the rest 0 give 3. Each row is keyed by column 8 as text.
                    while (rs.next()) {
                        total = 0d;
                        availProps.put("Down", new Double(val = rs.getDouble(1)));
                        total+=val;
                        availProps.put("Parent Down", new Double(val = rs.getDouble(2)));
                        total+=val;
                        availProps.put("Dependent Unavailable", new Double(val = rs.getDouble(3)));
                        total+=val;
                        availProps.put("On Hold", new Double(val = rs.getDouble(4)));
                        total+=val;
                        availProps.put("On Maintenance", new Double(val = rs.getDouble(5)));
                        total+=val;
                        availProps.put("Up", new Double(val = rs.getDouble(7)));
                        total+=val;
                        availProps.put("Not Monitored", new Double(100d - total));
                        toRet.put("" + rs.getObject(8), availProps);
                    }
                    if (query.getProperty("TempTable").equals("YES")) {
                        NmsUtil.relapi.getConnectionPool();
                        ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.getProperty("dropQuery"));
                        ps.executeUpdate();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
            }
            return toRet;
        }
    }

    private Properties getCurrentAvailData(long moID, TimeObject tObj) throws Exception {
        Properties toRet = new Properties();
        Properties availProps = new Properties();
        double val;
        double totalVal, total;
        availProps.put("Not Monitored", new Double(100d));
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The first entry of tablesList is the table substituted for
            // $VARIABLE(ElementAvailabilityHourly).
            String todayAvailQuery = getTodayAvailQuery(moID, (String) tObj.tablesList.get(0));
            // A null query means substitution failed, and the result is then empty.
            if (todayAvailQuery != null) {
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getConnection().prepareStatement(todayAvailQuery);
                rs = ps.executeQuery();
                while (rs.next()) {
                    double currentDownVal = rs.getDouble(1);
                    double currentDependentUnavailVal = rs.getDouble(2);
                    double currentOnHoldVal = rs.getDouble(3);
                    double currentOnMainVal = rs.getDouble(4);
                    double currentParentDownVal = rs.getDouble(5);
                    double currentNotMonitoredVal = rs.getDouble(6);
                    double currentUpTimeVal = rs.getDouble(7);

                    totalVal = currentDownVal + currentDependentUnavailVal + currentOnHoldVal + currentOnMainVal + currentParentDownVal + currentNotMonitoredVal + currentUpTimeVal;
                    total = 0d;
                    // Each value is a share of the summed seconds. With Down 360, Up 3240 and the
                    // rest 0, the total is 3600, so Down is 10 and Up 90. If all seven columns are
                    // 0, every share is NaN.
                    availProps.put("Down", new Double(val = (currentDownVal / totalVal) * (double) 100));
                    total+=val;
                    availProps.put("Parent Down", new Double(val = (currentParentDownVal / totalVal) * (double) 100));
                    total+=val;
                    availProps.put("Dependent Unavailable", new Double(val = (currentDependentUnavailVal / totalVal) * (double) 100));
                    total+=val;
                    availProps.put("On Hold", new Double(val = (currentOnHoldVal / totalVal) * (double) 100));
                    total+=val;
                    availProps.put("On Maintenance", new Double(val = (currentOnMainVal / totalVal) * (double) 100));
                    total+=val;
                    availProps.put("Up", new Double(val = (currentUpTimeVal / totalVal) * (double) 100));
                    total+=val;
                    // Not Monitored is the remainder after the other six shares, not column 6
                    // directly, so rounding error lands here.
                    availProps.put("Not Monitored", new Double(100d - total));
                    toRet.put("" + rs.getObject(8), availProps);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                    throw new Exception(e);
            }
        }
        return toRet;
    }

    /**
     * Each state column adds three parts, in seconds. The first is the time an open state has run
     * in this hour, counted from its start or from the start of the hour if it began earlier. The
     * second is that state's duration from the current-hour temporary table. The third is the
     * summed values from the hourly table. UPTIME is the hourly uptime plus the seconds elapsed in
     * this hour, minus every current-hour part of the other states. Rows are grouped by
     * COLLECTIONTIME, which becomes the result key.
     */
    public String getTodayAvailQuery(long moId, String targetTable) {
        String query = "select "
                + "AVG((CASE WHEN dts.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dts.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dts.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tdh.DURATION > 0 THEN tdh.DURATION ELSE 0 END))"
                + "+(CASE WHEN SUM(eah.ELEMENTDOWN) > 0 THEN SUM(eah.ELEMENTDOWN) ELSE 0 END) as ELEMENTDOWN, "
                + "AVG((CASE WHEN dds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tddh.DURATION > 0 THEN tddh.DURATION ELSE 0 END))"
                + "+(CASE WHEN SUM(eah.DEPENDENTUNAVAILABLE) > 0 THEN SUM(eah.DEPENDENTUNAVAILABLE) ELSE 0 END) as DEPENDENTUNAVAILABLE, "
                + "AVG((CASE WHEN ohs.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN ohs.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN ohs.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN toh.DURATION > 0 THEN toh.DURATION ELSE 0 END))"
                + "+(CASE WHEN SUM(eah.ONHOLD) > 0 THEN SUM(eah.ONHOLD) ELSE 0 END) as ONHOLD, "
                + "AVG((CASE WHEN oms.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN oms.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN oms.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tomh.DURATION > 0 THEN tomh.DURATION ELSE 0 END))"
                + "+(CASE WHEN SUM(eah.ONMAINTENANCE) > 0 THEN SUM(eah.ONMAINTENANCE) ELSE 0 END) as ONMAINTENANCE, "
                + "AVG((CASE WHEN pds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN pds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN pds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tpdh.DURATION > 0 THEN tpdh.DURATION ELSE 0 END)) "
                + "+(CASE WHEN SUM(eah.PARENTDOWN) > 0 THEN SUM(eah.PARENTDOWN) ELSE 0 END) as PARENTDOWN, "
                + "AVG(CASE WHEN tnmh.DURATION > 0 THEN tnmh.DURATION ELSE 0 END)+(CASE WHEN SUM(eah.NOTMONITORED) > 0 THEN SUM(eah.NOTMONITORED) ELSE 0 END) as NOTMONITORED, "
                + "(((CASE WHEN SUM(eah.UPTIME) > 0 THEN SUM(eah.UPTIME) ELSE 0 END)+($VARIABLE(CURRENT_TIME) - $VARIABLE(START_OF_HOURTIME))/1000) "
                + "- AVG((CASE WHEN dts.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dts.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dts.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tdh.DURATION > 0 THEN tdh.DURATION ELSE 0 END)"
                + "+(CASE WHEN dds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tddh.DURATION > 0 THEN tddh.DURATION ELSE 0 END)"
                + "+(CASE WHEN ohs.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN ohs.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN ohs.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN toh.DURATION > 0 THEN toh.DURATION ELSE 0 END)"
                + "+(CASE WHEN oms.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN oms.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN oms.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tomh.DURATION > 0 THEN tomh.DURATION ELSE 0 END)"
                + "+(CASE WHEN pds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN pds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN pds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tpdh.DURATION > 0 THEN tpdh.DURATION ELSE 0 END)"
                + "+(CASE WHEN tnmh.DURATION > 0 THEN tnmh.DURATION ELSE 0 END)"
                + ")) as UPTIME,COLLECTIONTIME FROM AvailabilityElementID as ae LEFT JOIN DownTimeStart as dts ON dts.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempDownTimeHourly) as tdh ON tdh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tdh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN DependentUnavailableStart as dds ON dds.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempDependentUnavailableHourly) as tddh ON tddh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tddh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN OnHoldStart as ohs ON ohs.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempOnHoldHourly) as toh ON toh.ELEMENTID='$VARIABLE(ELEMENTID)' AND toh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN MaintenanceStart as oms ON oms.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempOnMaintenanceHourly) as tomh ON tomh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tomh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN ParentDownStart as pds ON pds.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempParentDownHourly) as tpdh ON tpdh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tpdh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN $VARIABLE(TempNotMonitoredHourly) as tnmh ON tnmh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tnmh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN $VARIABLE(ElementAvailabilityHourly) as eah ON eah.ELEMENTID='$VARIABLE(ELEMENTID)' AND eah.COLLECTIONTIME > '$VARIABLE(HOUR_AND_DAY)' AND COLLECTIONTIME <=  '$VARIABLE(START_OF_HOUR)' INNER JOIN AvailabilityElementID as aeid ON aeid.ELEMENTID='$VARIABLE(ELEMENTID)' AND ae.ELEMENTID='$VARIABLE(ELEMENTID)' GROUP BY COLLECTIONTIME";

        return replaceQueryWithVariables(moId, query, targetTable);
    }

    private String replaceQueryWithVariables(long moId, String query, String targetTable) {
        try {
            String[] hourlyDataTables = {"TempDownTimeHourly",
                "TempDependentUnavailableHourly",
                "TempOnHoldHourly",
                "TempOnMaintenanceHourly",
                "TempParentDownHourly",
                "TempNotMonitoredHourly"};

            // These are the temporary hourly tables for the span from this hour to the next, and
            // only the first table of each list is used. A missing list throws, and the method
            // returns null.
            LinkedHashMap tables = (LinkedHashMap) AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(moId, new Long(getRoundHour(0).getTime()), new Long(getRoundHour(3600000).getTime()), hourlyDataTables);
            Timestamp curTime = getRoundHour(0);
            Timestamp startTime = (Timestamp) curTime.clone();
            // HOUR_AND_DAY is 01:00 of the current day. At 14:37 this gives START_OF_HOUR 14:00,
            // END_OF_HOUR 15:00 and HOUR_AND_DAY 01:00, so hourly rows after 01:00 up to 14:00 are
            // read. setHours works in the local time zone.
            startTime.setHours(1);
            Timestamp endTime = getRoundHour(3600000);
            Properties teReplacePrp = new Properties();
            teReplacePrp.setProperty("START_OF_HOUR", curTime.toString());
            teReplacePrp.setProperty("START_OF_HOURTIME", Long.toString(curTime.getTime()));
            teReplacePrp.setProperty("CURRENT_TIME", Long.toString(System.currentTimeMillis()));
            teReplacePrp.setProperty("END_OF_HOUR", endTime.toString());
            teReplacePrp.setProperty("HOUR_AND_DAY", startTime.toString());
            teReplacePrp.setProperty("TempDownTimeHourly", (String) ((ArrayList) tables.get("TempDownTimeHourly")).get(0));
            teReplacePrp.setProperty("TempDependentUnavailableHourly", (String) ((ArrayList) tables.get("TempDependentUnavailableHourly")).get(0));
            teReplacePrp.setProperty("TempOnHoldHourly", (String) ((ArrayList) tables.get("TempOnHoldHourly")).get(0));
            teReplacePrp.setProperty("TempOnMaintenanceHourly", (String) ((ArrayList) tables.get("TempOnMaintenanceHourly")).get(0));
            teReplacePrp.setProperty("TempParentDownHourly", (String) ((ArrayList) tables.get("TempParentDownHourly")).get(0));
            teReplacePrp.setProperty("TempNotMonitoredHourly", (String) ((ArrayList) tables.get("TempNotMonitoredHourly")).get(0));
            teReplacePrp.setProperty("ElementAvailabilityHourly", targetTable);
            teReplacePrp.setProperty("ELEMENTID", String.valueOf(moId));
            Pattern testPattern = Pattern.compile("[$]VARIABLE\\(([\\w\\.]*)\\)");  // Pattern to search for $VARIABLE(<VARIABLE NAME>) in the input SQL
            Matcher matcher = testPattern.matcher(query);
            // The matcher walks the original text, and each name is substituted everywhere on its
            // first hit. Later hits of the same name replace nothing.
            while (matcher.find()) {
                String replaceVar = matcher.group(1);
                // The name goes into the regex unescaped, so a dot in it matches any character. A
                // name with no property yields null, which makes replaceAll throw, so the method
                // returns null. Values are used as replacement text, where $ and backslash are
                // special.
                query = Pattern.compile("[$]VARIABLE\\(" + replaceVar + "\\)").matcher(query).replaceAll(teReplacePrp.getProperty(replaceVar));
            }

            return query;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This truncates the current local time to the hour and adds the offset in milliseconds. At
     * 14:37:12.500 an offset of 0 gives 14:00:00.0, and 3600000 gives 15:00:00.0.
     */
    private Timestamp getRoundHour(long time) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Timestamp currTime = new OpManagerTimeStamp(cal.getTimeInMillis() + time);
        currTime.setNanos(0);
        return currTime;
    }

    /**
     * Provides name, instance, value and unit for all the probe monitors configured in OpManager
     * for that particular device.
     * return List – list of probe details
     */
    public List getAllProbeDetails(boolean v2Format) {
        // This delegates with null for both remaining arguments.
        return getAllProbeDetails(v2Format, null, null);
    }

    /**
     * Provides name, instance, value and unit for single probe monitor configured in OpManager.
     * return List – list of probe details
     */
    public List getAllProbeDetails(boolean v2Format, String probe_name) {
        // The third argument stays null.
        return getAllProbeDetails(v2Format, probe_name, null);
    }
}
