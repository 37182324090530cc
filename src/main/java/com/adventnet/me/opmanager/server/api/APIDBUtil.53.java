package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.sms.SMSUtility;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogRule;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;
import com.me.opmanager.server.recurring.RecurringDBUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Database helpers for the API layer: device event log and script monitor
 * details, notification profiles, profile associations and add-on API keys.
 */
public class APIDBUtil {
    /**
     * Summarises the event log rules of a device. down is always 0 and the icon is always clear,
     * because no rule status is checked here.
     */
    public Map getDeviceEventLogMonitorDetails(final String deviceName) throws Exception {
        final Map eventlogMap = new LinkedHashMap();
        try {
            int total = 0;
            final List monitors = new ArrayList();
            final ArrayList rules = EventLogDBUtil.getInstance().getRulesForDevice(deviceName);
            final Iterator<String> iterator = rules.iterator();
            total = rules.size();
            while (iterator.hasNext()) {
                final String ruleId = iterator.next();
                final Properties prop = new Properties();
                // Rule ids come back as text. One that does not parse as an int fails the whole
                // call.
                final EventLogRule rule = EventLogDBUtil.getInstance().getRuleObject(Integer.parseInt(ruleId));
                prop.setProperty("id", String.valueOf(rule.getRuleID()));
                prop.setProperty("ruleName", NmsUtil.GetString(rule.getName()));
                monitors.add(prop);
            }
            final Properties deviceProps = EventLogDBUtil.getInstance().getDeviceDetails(deviceName);
            // A device without stored details is reported with period 300 and inactive.
            if (deviceProps == null) {
                eventlogMap.put("period", "300");
                eventlogMap.put("isActive", "false");
                final Properties newDeviceProps = new Properties();
                newDeviceProps.setProperty("deviceName", deviceName);
                newDeviceProps.setProperty("period", "300");
                newDeviceProps.setProperty("active", "false");
                newDeviceProps.setProperty("lastPolledTime", System.currentTimeMillis() + "");
            }
            else {
                eventlogMap.put("period", deviceProps.getProperty("period"));
                eventlogMap.put("isActive", deviceProps.getProperty("active"));
            }
            eventlogMap.put("total", total);
            eventlogMap.put("down", 0);
            eventlogMap.put("monitors", monitors);
            eventlogMap.put("statusIcon", APIUtil.statusClearIcon);
        }
        catch (Exception e) {
            OpManagerLogger.printErr(1, "EVENTLOG:: Error occured while fetching device eventlog details for device " + deviceName, e);
            // The original exception is kept as the cause.
            throw new Exception(e);
        }
        return eventlogMap;
    }
    
    /**
     * Adds one map per instance of the latest stored poll to returnList and returns that poll's
     * time. Errors are logged and not thrown, and the return is then 0 or the last time read.
     */
    public Long getLastPolledListOfScript(final String pollId, final List returnList, final long probeId, final int numericType) throws Exception {
        Long lastTimeValue = 0L;
        PreparedStatement preparedStmt = null;
        ResultSet rs = null;
        try {
            final String statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);
            final String stringTableName = ReportUtil.getInstance().getTodayRawTableName(false);
            String returnString = "VAL";
            // The subquery finds the latest TTIME for this poll id, and the join returns every
            // instance row stored at that time. This gives one map per instance, all sharing the
            // same time.
            final String subQuery = "Select POLLID, MAX(TTIME) as MAXTIME from " + ((numericType == 2) ? stringTableName : statsTableName) + " where POLLID=? group by POLLID";
            String sql = "select TTIME, INSTANCE,VAL from (" + subQuery + ") as maxTimes inner join " + statsTableName + " st on st.POLLID=maxTimes.POLLID and TTIME=maxTimes.MAXTIME";
            // Type 2 values are read from the string table's VALUE column, so the whole statement
            // is rebuilt against that table. Otherwise both halves would use the stats table.
            if (numericType == 2) {
                returnString = "VALUE";
                sql = "select TTIME, INSTANCE,VALUE from (" + subQuery + ") as maxTimes inner join " + stringTableName + " st on st.POLLID=maxTimes.POLLID and TTIME=maxTimes.MAXTIME";
            }
            preparedStmt = NmsUtil.relapi.getConnectionPool().getRestAPIPreparedStatement(sql);
            // A non-numeric pollId ends in the catch below and returns 0.
            preparedStmt.setLong(1, Long.parseLong(pollId));
            rs = this.getResultSet(preparedStmt);
            String inst = "";
            String lastPollVal = "";
            while (rs.next()) {
                lastTimeValue = rs.getLong("TTIME");
                inst = rs.getString("INSTANCE");
                // Type 2 returns the raw text, type 1 drops the fraction ("42.7" gives "42"), and
                // any other type prints as a double ("42" gives "42.0"). A value that does not
                // parse ends the loop in the catch, so returnList keeps only the rows added before
                // it.
                lastPollVal = ((numericType == 2) ? rs.getString(returnString) : ((numericType == 1) ? String.valueOf((long)Double.parseDouble(rs.getString(returnString))) : Double.valueOf(rs.getString(returnString)).toString()));
                final Map tempMap = new HashMap();
                tempMap.put("instance", inst);
                tempMap.put("value", lastPollVal);
                returnList.add(tempMap);
            }
        }
        catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while fetching script last polled details for pollid" + pollId, e);
            e.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, preparedStmt);
        }
        return lastTimeValue;
    }
    
    /**
     * Builds the script monitor snapshot for a device: the monitor rows plus up, down and total
     * counts. Last values come from the polled data cache when it is enabled, and from today's raw
     * tables otherwise.
     */
    public Map getDeviceSnapshotScriptDetails(final String deviceName, final long probeId) throws Exception {
        final Map scriptMon = new LinkedHashMap();
        final String snapshotQry = "select NAME,POLICYNAME,DISPLAYNAME,ID,PERIOD,OID,THRESHOLD,PREVIOUSSEVERITY,PROTOCOL,GRAPHDETAILS.GRAPHID, polledData.NUMERICTYPE,polledData.SSAVE,YAXISTEXT,polledData.active from PolledData left join GRAPHTOPOLLMAP on PolledData.ID=GRAPHTOPOLLMAP.POLLID left join GRAPHDETAILS on GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID where PROTOCOL='SCRIPT' and PARENTOBJ=? order by DISPLAYNAME";
        final PreparedStatement preparedStmt = NmsUtil.relapi.getConnectionPool().getRestAPIPreparedStatement(snapshotQry);
        ResultSet rs = null;
        try {
            boolean isDeviceManaged = true;
            boolean needPollingStatus = false;
            Map<Long, Long> dcmStatusMap = null;
            final DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
            // Device states 4 and 5 mark the device as not managed. A device missing from the
            // cache counts as managed.
            if (moCache != null && (moCache.getState() == 4 || moCache.getState() == 5)) {
                isDeviceManaged = false;
            }
            // The polling status column is filled only for devices not monitored by an agent, and
            // only when the flag is on. Per-monitor failed-poll statuses are fetched only for
            // managed devices that have failed entries while DCM is disabled.
            if (!APIUtil.getInstance().isAgentMonitoredDevice(deviceName) && FailedPDConstants.showPollingStatusColumn) {
                if (isDeviceManaged && FailedPDCacheHandler.isDeviceHavingFailedPDsWhenDCMDisabled(deviceName)) {
                    dcmStatusMap = FailedPDDBUtil.getInstance().getDeviceMonitorsStatus(deviceName, "ScriptMonitors");
                }
                needPollingStatus = true;
            }
            final List monitors = new ArrayList();
            int upMon = 0;
            int downMon = 0;
            int totalMon = 0;
            final Map<String, Integer> alertsMap = this.getAlertsForDevice(deviceName);
            preparedStmt.setString(1, deviceName);
            rs = this.getResultSet(preparedStmt);
            while (rs.next()) {
                final Properties p = new Properties();
                final Long pollId = rs.getLong("ID");
                p.setProperty("pollid", String.valueOf(pollId));
                final boolean active = rs.getBoolean("active");
                // Precedence is: an unmanaged device gives 11, then a failed-poll status from
                // dcmStatusMap, then an inactive monitor gives 111, and otherwise 0.
                if (needPollingStatus) {
                    if (!isDeviceManaged) {
                        p.setProperty("pollingStatus", String.valueOf(11));
                    }
                    else if (dcmStatusMap != null && dcmStatusMap.containsKey(pollId)) {
                        p.setProperty("pollingStatus", dcmStatusMap.get(pollId).toString());
                    }
                    else if (!active) {
                        p.setProperty("pollingStatus", String.valueOf(111));
                    }
                    else {
                        p.setProperty("pollingStatus", String.valueOf(0));
                    }
                }
                final String displayName = rs.getString("DISPLAYNAME");
                p.setProperty("displayName", displayName);
                // Integer division: a PERIOD of 300 gives 5, and 90 gives 1.
                p.setProperty("interval", String.valueOf(rs.getInt("PERIOD") / 60));
                p.setProperty("sSave", String.valueOf(rs.getBoolean("SSAVE")));
                final int numericType = rs.getInt("NUMERICTYPE");
                p.setProperty("numericType", String.valueOf(numericType));
                if (numericType == 2) {
                    p.setProperty("checkNumeric", "false");
                }
                else {
                    p.setProperty("checkNumeric", "true");
                }
                final String oid = rs.getString("OID");
                p.setProperty("OID", oid);
                Long lasttimeVal = 0L;
                int severity = rs.getInt("PREVIOUSSEVERITY");
                final String protocol = rs.getString("PROTOCOL");
                final List lastPolledList = new ArrayList();
                if (PolledDataCacheUtil.isCacheEnabled()) {
                    final PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pollId, protocol);
                    if (pdc != null) {
                        // Time, severity and instance values are read under the entry's own lock,
                        // so an update that takes the same lock cannot interleave with these
                        // reads.
                        synchronized (pdc) {
                            // Only a Map-valued last collection is used. Otherwise lasttimeVal
                            // stays 0 and severity keeps the PREVIOUSSEVERITY from the database.
                            if (pdc.getLastCollectedValue() != null && pdc.getLastCollectedValue() instanceof Map) {
                                lasttimeVal = pdc.getLastTimeValue();
                                severity = pdc.getPreviousSeverity();
                                final Map<String, String> instanceMap = PolledDataCacheUtil.getInstanceValuesStringMap(pdc);
                                for (final String key : instanceMap.keySet()) {
                                    final Map<String, String> map = new HashMap<String, String>();
                                    map.put("instance", key);
                                    map.put("value", instanceMap.get(key));
                                    lastPolledList.add(map);
                                }
                            }
                        }
                    }
                }
                else {
                    lasttimeVal = this.getLastPolledListOfScript(String.valueOf(pollId), lastPolledList, probeId, numericType);
                }
                // A time of 0 means nothing was found, and the time is then shown as a single
                // space.
                final String lastPollTime = (lasttimeVal == 0L) ? " " : ReportUtil.getInstance().formatDefaultTime(lasttimeVal);
                if (lastPolledList != null && !lastPolledList.isEmpty()) {
                    p.setProperty("YAXISTEXT", rs.getString("YAXISTEXT"));
                }
                p.setProperty("lastCollectedTime", lastPollTime);
                p.put("data", lastPolledList);
                int thresholdSeverity = SeverityInfo.getInstance().getClear();
                // An alert counts for this monitor when its entity key begins with the poll id
                // text. Starting from the clear severity, the smallest severity among matching
                // alerts is kept.
                for (final String entity : alertsMap.keySet()) {
                    if (entity.startsWith(rs.getString("ID"))) {
                        final int tempSeverity = alertsMap.get(entity);
                        if (thresholdSeverity == 0) {
                            thresholdSeverity = tempSeverity;
                        }
                        else {
                            thresholdSeverity = ((tempSeverity < thresholdSeverity) ? tempSeverity : thresholdSeverity);
                        }
                    }
                }
                // A polled severity of 4 always counts as down. Otherwise threshold severity 5 or
                // 0 counts as up, and anything else counts as down.
                if (severity == 4) {
                    ++downMon;
                }
                else if (thresholdSeverity == 5 || thresholdSeverity == 0) {
                    ++upMon;
                }
                else {
                    ++downMon;
                }
                // The shown status keeps a polled 4 and otherwise takes the threshold severity, so
                // threshold alerts override other polled severities.
                if (severity != 4) {
                    severity = thresholdSeverity;
                }
                p.setProperty("statusNum", severity + "");
                p.setProperty("statusStr", SeverityInfo.getInstance().getName(severity));
                final boolean thresholdEnabled = rs.getBoolean("THRESHOLD");
                String thresholdSeverityText = null;
                String thresholdSevFont = null;
                if (thresholdEnabled) {
                    // Only threshold severities 1, 2 and 3 are reported as violated when
                    // thresholds are enabled.
                    if (thresholdSeverity == 3 || thresholdSeverity == 2 || thresholdSeverity == 1) {
                        thresholdSeverityText = NmsUtil.GetString("Violated");
                        thresholdSevFont = "#ff6600";
                    }
                    else {
                        thresholdSeverityText = NmsUtil.GetString("Normal");
                        thresholdSevFont = "#99cc66";
                    }
                }
                else {
                    thresholdSeverityText = NmsUtil.GetString("webclient.snapshot.notenabled");
                    thresholdSevFont = "#999999";
                }
                p.setProperty("thresholdSeverity", thresholdSeverityText);
                p.setProperty("thresholdSevFont", thresholdSevFont);
                monitors.add(p);
            }
            scriptMon.put("monitors", monitors);
            // Every row adds to exactly one of up or down, so the total equals the number of
            // monitors returned.
            totalMon = upMon + downMon;
            scriptMon.put("down", downMon);
            if (downMon == 0) {
                scriptMon.put("statusIcon", APIUtil.statusClearIcon);
            }
            else {
                scriptMon.put("statusIcon", APIUtil.statusDownIcon);
            }
            scriptMon.put("total", totalMon);
        }
        catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while fetching device snapshot details for device " + deviceName, e);
            throw new Exception(e);
        }
        finally {
            // An error while closing is wrapped and rethrown, and it replaces any exception
            // already thrown from the try.
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ex) {
                    throw new Exception(ex);
                }
            }
        }
        return scriptMon;
    }
    
    /**
     * Lists notification profiles as property maps, excluding Run Book actions. filterProfile
     * limits the results to one action type. When isGlobal is false, profiles are listed per
     * associated device instead of by global criteria.
     */
    public List getAllNotificationList(final boolean isGlobal, final String filterProfile, final String deviceName) {
        Connection conn = null;
        DataSet ds = null;
        try {
            final Map<String, String> profileIdVsGatewayType = SMSUtility.getInstance().getSMSProileIdVsGatewayType();
            final SelectQuery sq = new SelectQueryImpl(new Table("NotificationProfile"));
            sq.addSelectColumn(new Column("NotificationProfile", "*"));
            sq.addSelectColumn(new Column("NotificationTemplateDetails", "*"));
            sq.addSelectColumn(new Column("ProfileAssociation", "*"));
            sq.addSelectColumn(new Column("ProfileCriteria", "*"));
            sq.addSelectColumn(new Column("ManagedObject", "NAME"));
            sq.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            sq.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));
            sq.addSelectColumn(new Column("ParentChildNPDetails", "*"));
            sq.addJoin(new Join("NotificationProfile", "NotificationTemplateDetails", new String[] { "PROFILEID" }, new String[] { "TEMPLATEID" }, 1));
            sq.addJoin(new Join("NotificationProfile", "ProfileAssociation", new String[] { "PROFILEID" }, new String[] { "PROFILEID" }, 1));
            sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[] { "CRITERIAID" }, new String[] { "CRITERIAID" }, 1));
            sq.addJoin(new Join("ProfileAssociation", "ManagedObject", new String[] { "AGENT" }, new String[] { "NAME" }, 1));
            sq.addJoin(new Join("NotificationProfile", "ParentChildNPDetails", new String[] { "PROFILEID" }, new String[] { "CHILDPROFILEID" }, 1));
            sq.addSortColumn(new SortColumn("NotificationProfile", "PROFILEID", true));
            Criteria crit = new Criteria(new Column("NotificationProfile", "ACTIONNAME"), "Run Book", 1).and(new Criteria(new Column("NotificationTemplateDetails", "TEMPLATEID"), null, 0));
            if (filterProfile != null) {
                if (filterProfile.equals("Log a Ticket")) {
                    crit = crit.and(new Column("NotificationProfile", "ACTIONNAME"), "Log a Ticket", 0).or(new Column("NotificationProfile", "ACTIONNAME"), "SDPOnDemand", 0);
                }
                else {
                    crit = crit.and(new Column("NotificationProfile", "ACTIONNAME"), filterProfile, 0);
                }
            }
            // These three exclusions restrict a non-global listing to device-specific criteria.
            if (!isGlobal) {
                crit = crit.and(new Column("ProfileCriteria", "CRITERIANAME"), "GLOBAL", 1);
                crit = crit.and(new Column("ProfileCriteria", "CRITERIANAME"), "GLOBAL_URL", 1);
                crit = crit.and(new Column("ProfileCriteria", "CRITERIANAME"), "DEVICE_IPSLA", 1);
            }
            sq.setCriteria(crit);
            final RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            final Map<String, Properties> profilesMap = new HashMap<String, Properties>();
            final List<String> assoList = new ArrayList<String>();
            while (ds.next()) {
                final Properties prop = new Properties();
                prop.put("status", ds.getValue("STATUS").toString());
                final String agent = (String)ds.getValue("AGENT");
                final String agentDispName = (String)ds.getValue("DISPLAYNAME");
                final String criteriaName = (String)ds.getValue("CRITERIANAME");
                final String profileid = ds.getValue("PROFILEID").toString();
                final String profileName = (String)ds.getValue("PROFILENAME");
                // Rows for these criteria are skipped once their profile is already in the map, so
                // only the first such association is kept.
                if ("GLOBAL_URL".equals(criteriaName) || "GLOBAL_NETWORKPATH".equals(criteriaName) || "DEVICE_IPSLA".equals(criteriaName)) {
                    if (profilesMap.get(profileid) != null) {
                        continue;
                    }
                }
                // When not global, only rows joined to a device with a display name are listed.
                // When global, a row with a device is kept only for the global criteria names.
                if (!isGlobal) {
                    if (agentDispName == null) {
                        continue;
                    }
                    prop.setProperty("deviceName", agent);
                    prop.setProperty("displayName", agentDispName);
                }
                else if (agent == null) {
                    prop.put("hasCriteria", false);
                }
                else {
                    if (!criteriaName.matches("GLOBAL|GLOBAL_URL|GLOBAL_NETWORKPATH|DEVICE_IPSLA")) {
                        continue;
                    }
                    if (criteriaName.matches("GLOBAL_URL|DEVICE_IPSLA")) {
                        prop.put("hasCriteria", false);
                    }
                }
                if (deviceName != null && deviceName.equalsIgnoreCase(agent)) {
                    assoList.add(profileid);
                }
                String profileType = (String)ds.getValue("ACTIONNAME");
                prop.setProperty("profileID", profileid);
                prop.setProperty("profileName", profileName);
                // SDPOnDemand profiles are labelled and filtered as "Log a Ticket".
                if (profileType.equals("SDPOnDemand")) {
                    profileType = "Log a Ticket";
                }
                prop.setProperty("profileType", NmsUtil.GetString(profileType));
                prop.put("isDevice", false);
                prop.put("hasSubProfiles", false);
                // Modem SMS profiles are labelled with their gateway type when one is known for
                // the profile id.
                if ("Send Modem SMS".equalsIgnoreCase(profileType) && profileIdVsGatewayType.get(profileid) != null) {
                    prop.put("profileLabel", profileIdVsGatewayType.get(profileid));
                }
                else if ("Send SMS".equalsIgnoreCase(profileType)) {
                    prop.setProperty("profileLabel", NmsUtil.GetString("Send Email based SMS"));
                }
                else {
                    prop.setProperty("profileLabel", NmsUtil.GetString(profileType));
                }
                // Several rows can share a profile id, and the last row kept for an id replaces
                // the earlier properties.
                profilesMap.put(profileid, prop);
                // A child profile is moved under its parent. On the first child, the parent gets a
                // subProfiles list headed by a clone of itself, marked hideMigrate. The child is
                // then taken out of the top-level map.
                if (ds.getValue("CHILDPROFILEID") != null) {
                    final String childProfileID = ds.getValue("CHILDPROFILEID").toString();
                    final String parentProfileID = ds.getValue("PARENTPROFILEID").toString();
                    // parentProfileID must already be a key in profilesMap. If it is not,
                    // parentProp is null and the whole call ends in the catch with the empty list.
                    final Properties parentProp = profilesMap.get(parentProfileID);
                    List<Properties> subProfList = null;
                    if (parentProp.get("subProfiles") == null) {
                        final Properties parentClone = (Properties)parentProp.clone();
                        parentClone.put("hideMigrate", true);
                        parentProp.put("subProfiles", subProfList = new ArrayList<Properties>());
                        subProfList.add(parentClone);
                        parentProp.put("hasSubProfiles", true);
                    }
                    else {
                        subProfList = (List<Properties>)parentProp.get("subProfiles");
                    }
                    subProfList.add(profilesMap.remove(childProfileID));
                }
            }
            // hasAssociated marks profiles linked to deviceName, where the device name match
            // ignores case.
            for (final String pId : assoList) {
                profilesMap.get(pId).put("hasAssociated", true);
            }
            final List toRet = new ArrayList(profilesMap.values());
            return toRet;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            this.closeDataSet(ds);
            this.closeConnection(conn);
        }
        // Any failure returns the shared immutable empty list, so callers must not add to the
        // result.
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Removes one device's association with a profile. The matching rows are read before the
     * delete so the cache entries can be cleared with them, since after the delete there is
     * nothing left to read. Failures are only printed.
     */
    public void removeGlobalAssociation(final Long profileID, final String deviceName) {
        try {
            final Criteria assoDelCrit = new Criteria(new Column("ProfileAssociation", "PROFILEID"), profileID, 0).and(new Column("ProfileAssociation", "AGENT"), deviceName, 0);
            final DataObject assoObj = DataAccess.get("ProfileAssociation", assoDelCrit);
            RecurringDBUtil.getInstance().deleteCacheBulk(assoObj);
            DataAccess.delete(assoDelCrit);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads all AddOnAPIKeyDetails rows for one login id.
     */
    private DataObject getAddOnAPIKeyDO(final Long loginID) throws Exception {
        final SelectQueryImpl sqi = new SelectQueryImpl(new Table("AddOnAPIKeyDetails"));
        sqi.addSelectColumn(new Column("AddOnAPIKeyDetails", "*"));
        sqi.setCriteria(new Criteria(new Column("AddOnAPIKeyDetails", "LOGIN_ID"), loginID, 0));
        return DataAccess.get(sqi);
    }
    
    /**
     * Reads all FEED_LOGIN_PARAMS rows for one product name.
     */
    public DataObject getFeedLoginParamsDO(final String productName) throws Exception {
        final SelectQueryImpl sqi = new SelectQueryImpl(new Table("FEED_LOGIN_PARAMS"));
        sqi.addSelectColumn(new Column("FEED_LOGIN_PARAMS", "*"));
        sqi.setCriteria(new Criteria(new Column("FEED_LOGIN_PARAMS", "PRODUCT_NAME"), productName, 0));
        return DataAccess.get(sqi);
    }
}
