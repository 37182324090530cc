/*
 * Reads and writes the database tables behind adaptive thresholds. ATDETAILS rows mark the polled
 * data (PDs) chosen for forecasting. ATGlobalDeviation holds the global deviation settings, with
 * their threshold names in a mapping table. Backup tables keep the manual thresholds a PD had
 * before adaptive ones replaced them. Writes go through DataAccess and DataObjects, or through
 * prepared SQL from ConnectionPool, with mssql and postgresql branches where the comma-separated
 * THRESHOLDLIST must be split into rows. The backup methods fill the backup tables, and
 * revertPreviousManualThresholdIfExist reapplies them through PollAPI and then deletes the
 * restored links. Shared state sits in static fields of AdaptiveThresholdUtil and in the system
 * settings map, which several methods refresh after writing.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.itom.framework.concurrent.ITOMThreadPoolExecutor;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.dynamictables.ForecastedValuesHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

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
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared helper reached through getInstance. Its only field is that instance, so all data
 * it works on lives in the database, in the PollAPI and ThresholdSupport caches, and in the static
 * fields of AdaptiveThresholdUtil. Most methods print and swallow exceptions, so callers receive
 * empty results, null or defaults rather than errors.
 */
@SuppressWarnings("unchecked")
public class AdaptiveThresholdDBUtil {

    /**
     * Created lazily by getInstance on the first call and returned unchanged afterwards; nothing
     * in this class resets it.
     */
    private static AdaptiveThresholdDBUtil atDButil = null;

    /**
     * <p>
     * Method to get AdaptiveThresholdDBUtil static object
     *
     * @return AdaptiveThresholdDBUtil obj
     */
    public static AdaptiveThresholdDBUtil getInstance() {
        if (atDButil == null) {
            atDButil = new AdaptiveThresholdDBUtil();
        }
        return atDButil;
    }

    /**
     * Method to get the PDs associated with Adaptive Thresholds
     *
     * @return PDs
     * @throws Exception on any error
     */
    public DataObject getPDsToBeForecasted() throws Exception {
        // The left join keeps every ATDETAILS row even when no FailedPolldata row has the same
        // poll ID. Callers can therefore see all registered PDs and tell which of them also have a
        // failed-poll record.
        SelectQuery selQ = new SelectQueryImpl(new Table("ATDETAILS"));
        selQ.addSelectColumn(new Column("ATDETAILS", "*"));
        selQ.addSelectColumn(new Column("FailedPolldata", "*"));
        selQ.addJoin(new Join("ATDETAILS", "FailedPolldata", new String[]{"POLLID"}, new String[]{"PollID"}, Join.LEFT_JOIN));
        DataObject outputDO = DataAccess.get(selQ);
        return outputDO;
    }

    /**
     * Method to get the forecasted values for a given PD
     *
     * @param pollID PD id whose forecasted values are requested for
     * @param forecastTime Time at which values are forecasted for
     * @return forecasted values
     * @throws DataAccessException on error
     */
    public JSONObject getForecastedValues(long pollID, long forecastTime) throws DataAccessException {
        SelectQuery selQ = new SelectQueryImpl(new Table("ATDETAILS"));
        selQ.addSelectColumn(new Column("ATDETAILS", "*"));
        // A row counts only when its LASTFORECAST_TIME is later than forecastTime. Rows created in
        // this class start with LASTFORECAST_TIME -1, so for any forecastTime of 0 or later a PD
        // that was never forecast yields null instead of its placeholder FORECAST_VALUE.
        Criteria cri = new Criteria(new Column("ATDETAILS", "POLLID"), pollID, QueryConstants.EQUAL).and(new Criteria(new Column("ATDETAILS", "LASTFORECAST_TIME"), forecastTime, QueryConstants.GREATER_THAN));
        selQ.setCriteria(cri);
        DataObject outputDO = DataAccess.get(selQ);
        if (outputDO.isEmpty()) {
            return null;
        }
        // Only the first matching row is used. Its FORECAST_VALUE text is parsed as a JSON object,
        // and text that is not a JSON object raises org.json's unchecked JSONException to the
        // caller.
        Row atRow = outputDO.getFirstRow("ATDETAILS");
        String ftValues = (String) atRow.get("FORECAST_VALUE");
        return new JSONObject(ftValues);
    }

    /**
     * Method to get ATDetails DataObject from DB
     *
     * @return ATDetails DO
     * @throws DataAccessException on any DB error
     */
    public DataObject getATDetails() throws DataAccessException {
        // Returns every column of every ATDETAILS row, including rows whose MODEL_ID is still the
        // -1 or -2 placeholder.
        SelectQuery selQ = new SelectQueryImpl(new Table("ATDETAILS"));
        selQ.addSelectColumn(new Column("ATDETAILS", "*"));
        DataObject outputDO = DataAccess.get(selQ);
        return outputDO;
    }

    protected DataObject getATDetailsWithModel() throws DataAccessException {
        SelectQuery selQ = new SelectQueryImpl(new Table("ATDETAILS"));
        selQ.addSelectColumn(new Column("ATDETAILS", "POLLID"));
        selQ.addSelectColumn(new Column("ATDETAILS", "MODEL_ID"));
        // MODEL_ID -1 and -2 are the placeholders written when a PD is registered (newly
        // discovered versus associated later). Excluding them leaves only PDs whose model ID has
        // since been replaced with a real one.
        Criteria crit1 = new Criteria(new Column("ATDETAILS", "MODEL_ID"), new String[]{"-1", "-2"}, QueryConstants.NOT_IN);
        selQ.setCriteria(crit1);
        DataObject outputDO = DataAccess.get(selQ);
        return outputDO;
    }

    /**
     * Method to update global deviation settings
     *
     * @param isATEnabled Status of Adaptive Threshold
     * @param request HttpServletRequest containing the global deviation settings
     * @return true on success / false on failure
     */
    public Boolean updateGlobalDeviationSettings(String isATEnabled, HttpServletRequest request) {
        // Flow: read the deviation rows and their threshold mappings, then apply each monitor's
        // JSON from the request to those rows in memory. Next the deletions, changed rows and new
        // mapping rows are persisted, the system-wide flag is updated and the audits run. The
        // static caches are refreshed last, and the changed thresholds are pushed onto devices. A
        // false result means invalid values or a caught exception.
        Boolean isUpdationSuccess = Boolean.FALSE;
        try {
            AdaptiveThresholdUtil atUtil = AdaptiveThresholdUtil.getInstance();
            // Three collectors are filled while monitors are processed. They hold the threshold
            // names to remove from the mapping table, the monitors switched from disabled to
            // enabled (to audit), and the monitors whose deviation changed (to re-audit).
            // checkAndCreateThresholdObjects receives the first and third.
            List<String> toDelThresholds = new ArrayList();
            Map<String, Boolean> auditMap = new HashMap();
            Set<String> deviationChangedMonitors = new HashSet();
            SelectQuery selQuery = new SelectQueryImpl(new Table("ATGlobalDeviationToThresholdMap"));
            selQuery.addSelectColumn(new Column("ATGlobalDeviationToThresholdMap", "*"));
            // readDobj holds the existing deviation-to-threshold mappings and writeDobj collects
            // new ones. Both are handed to checkAndCreateThresholdObjects and written later:
            // readDobj only when the deviation rows changed, writeDobj whenever it is non-empty.
            DataObject readDobj = DataAccess.get(selQuery);
            DataObject writeDobj = new WritableDataObject();
            SelectQuery selQ = new SelectQueryImpl(new Table("ATGlobalDeviation"));
            selQ.addSelectColumn(new Column("ATGlobalDeviation", "*"));
            DataObject dObj = DataAccess.get(selQ);
            // The clone is a snapshot taken before any edit. dObj.diff(cloneDO) later yields only
            // the deviation rows whose values changed, and that diff both gates the table writes
            // and limits which monitors get their device thresholds overwritten.
            DataObject cloneDO = (DataObject) dObj.clone(); // To get the diff info
            // Only monitors listed in allowedATMonitors are read, and a monitor is left untouched
            // when the request has no parameter under its key. The map value is the NAME stored in
            // ATGlobalDeviation, which is used to find the row.
            for (String eachMonitor : AdaptiveThresholdUtil.allowedATMonitors.keySet()) {
                if (request.getParameter(eachMonitor) != null) {
                    JSONObject monitorDetails = new JSONObject(request.getParameter(eachMonitor));
                    monitorDetails.put("name", eachMonitor);
                    Row monitorRow = dObj.getRow("ATGlobalDeviation", new Criteria(new Column("ATGlobalDeviation", "NAME"), AdaptiveThresholdUtil.allowedATMonitors.get(eachMonitor), QueryConstants.EQUAL));
                    // Each level is read as text so numeric and string JSON values are handled
                    // alike. A missing key or an empty string becomes null, and text such as "abc"
                    // throws NumberFormatException, which the outer catch turns into a false
                    // result.
                    String attentionString = monitorDetails.has("attention") ? monitorDetails.get("attention") + "" : null;
                    String troubleString = monitorDetails.has("trouble") ? monitorDetails.get("trouble") + "" : null;
                    String criticalString = monitorDetails.has("critical") ? monitorDetails.get("critical") + "" : null;
                    Double attention = (attentionString == null || attentionString.equals("")) ? null : Double.parseDouble(attentionString);
                    Double trouble = (troubleString == null || troubleString.equals("")) ? null : Double.parseDouble(troubleString);
                    Double critical = (criticalString == null || criticalString.equals("")) ? null : Double.parseDouble(criticalString);
                    // getString and getBoolean throw JSONException when thresholdtype or
                    // is_at_enabled is missing, which also ends in a false result with nothing
                    // written.
                    String thresholdType = monitorDetails.getString("thresholdtype");
                    Boolean isAtEnabled = monitorDetails.getBoolean("is_at_enabled");
                    //Updation of attention,tro..critical should happen only if all the values lie in increasing order 
                    if (atUtil.validateThresholdValues(attention, trouble, critical, thresholdType)) {
                        // Called before the row is changed, so the monitorRow it receives still
                        // carries the previous ATTENTION, TROUBLE, CRITICAL and IS_AT_ENABLED
                        // values alongside the new ones passed as arguments.
                        atUtil.checkAndCreateThresholdObjects(monitorRow, writeDobj, readDobj, attention, trouble, critical, thresholdType, isAtEnabled, eachMonitor, toDelThresholds, deviationChangedMonitors);
                        monitorRow.set("ATTENTION", attention);
                        monitorRow.set("TROUBLE", trouble);
                        monitorRow.set("CRITICAL", critical);
                        monitorRow.set("THRESHOLDTYPE", thresholdType);
                        // Only a switch from false to true is recorded for auditing. Turning a
                        // monitor off, or leaving it on, adds nothing to auditMap.
                        Boolean prevATValue = (Boolean) monitorRow.get("IS_AT_ENABLED");
                        if (!prevATValue && isAtEnabled) {
                            auditMap.put(eachMonitor, Boolean.TRUE);
                        }
                        monitorRow.set("IS_AT_ENABLED", isAtEnabled);
                        dObj.updateRow(monitorRow);
                    } else {
                        OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Not updating Global deviation for values since they are not in increasing/decreasing order  :: " + attention + "," + trouble + "," + critical + "," + thresholdType);
                        // Returns at the first monitor whose values fail validation. None of this
                        // method's DataAccess writes have run yet, so the in-memory edits of
                        // monitors processed earlier are dropped with it.
                        return Boolean.FALSE;
                    }
                }
            }
            if (!toDelThresholds.isEmpty()) {
                // Removes mapping rows for the thresholds that checkAndCreateThresholdObjects
                // listed, before the changed deviation rows are saved.
                DataAccess.delete(new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), toDelThresholds.toArray(), QueryConstants.IN));
                OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] deleted unused previously created thresholds " + toDelThresholds);
            }
            // diffDO holds the rows of dObj that differ from the snapshot. When every submitted
            // value equals the stored one it is empty, and neither the deviation table nor
            // readDobj is written.
            DataObject diffDO = dObj.diff(cloneDO);
            if (!diffDO.isEmpty()) {
                DataAccess.update(dObj);
                DataAccess.update(readDobj);
                OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Updated AT global deviation table and its thresholds table");
            }
            // New mapping rows are added even when diffDO is empty, because they are saved
            // independently of the deviation-row diff.
            if (writeDobj != null && !writeDobj.isEmpty()) {
                OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Added AT global deviation table threshold table");
                DataAccess.update(writeDobj);
            }
            // upadte global AT settings
            if (OpManagerServerUtil.systemSettingsProps.containsKey(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)) {
                // The system-wide flag is written only when the request value differs from the
                // cached one. The database gets "true" or "disabled", while the settings cache
                // receives the raw request value; a change in either direction calls
                // auditAdaptiveThresholds(true, "").
                String previousValue = (String) OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED);
                if (!previousValue.equals(isATEnabled)) {
                    UpdateQueryImpl updateQry = new UpdateQueryImpl("SystemSettings");
                    Criteria crit = new Criteria(new Column("SystemSettings", "PROPNAME"), AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED, QueryConstants.EQUAL);
                    updateQry.setCriteria(crit);
                    updateQry.setUpdateColumn("PROPVAL", isATEnabled.equals("true") ? "true" : "disabled");
                    DataAccess.update(updateQry);
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] updated global AT value to " + isATEnabled);
                    OpManagerServerUtil.systemSettingsProps.put(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED, isATEnabled);
                    atUtil.auditAdaptiveThresholds(true, "");
                }
            }
            // process actions to be done when any monitor gets enabled from disabled state.
            if (!auditMap.isEmpty()) {
                // Each recorded monitor is audited by name; every value in auditMap is TRUE, since
                // only enable transitions are stored.
                for (String monitorName : auditMap.keySet()) {
                    Boolean isAtEnabled = auditMap.get(monitorName);
                    atUtil.auditAdaptiveThresholds(isAtEnabled, monitorName);
                }
            }
            if (!deviationChangedMonitors.isEmpty()) {
                // Monitors flagged as having a changed deviation get a separate audit, whether or
                // not their enabled state changed.
                for (String monitorName : deviationChangedMonitors) {
                    atUtil.auditAdaptiveThresholdsForDeviationChange(monitorName);
                }
            }
            isUpdationSuccess = Boolean.TRUE;
            // Refresh order matters: getGlobalDeviationToThresholdMap looks up the cpuUtilization,
            // memoryUtilization and responseTime ids in globalDeviation, so that cache must be
            // reloaded first. Both reload methods catch their own exceptions.
            AdaptiveThresholdUtil.globalDeviation = getGlobalDeviationSettings();
            AdaptiveThresholdUtil.globalDeviationToThresholdMap = getGlobalDeviationToThresholdMap();
            if (!diffDO.isEmpty()) { // Updating the ATthresholds only if there is some changes in the global config
                // Only the changed deviation rows are passed on, so devices are rewritten just for
                // monitors whose global values actually changed.
                OverwriteAdaptiveThresholdsToDevices(diffDO); // Overwrites the AT thresholds of the devices with the latest global thresholds
            }
        } catch (DataAccessException | JSONException | NumberFormatException ex) {
            ex.printStackTrace();
            isUpdationSuccess = Boolean.FALSE;
        }
        // Feature usage is recorded only after a successful update whose request leaves adaptive
        // thresholds set to "true". A failed update or any other value skips it, and isATEnabled
        // must be non-null here.
        if (isUpdationSuccess && isATEnabled.equals("true")) {
            OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] going to add feature usage METrack for PPM::");
            APIDBUtil.getInstance().updateMETrackFeatureDetails("AdaptiveThresholds");
        }
        return isUpdationSuccess;
    }

    /**
     * Method to get associated PDs to the given monitor
     *
     * @param moName name of monitor
     * @return associated PDs
     */
    public List getAssociatedPDs(String moName) {
        // Returns the IDs of every PolledData row whose AGENT equals moName. On a storage or SQL
        // error, the IDs read so far are returned and the error is only printed.
        List<Long> pds = new ArrayList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String query = "Select ID from PolledData where "
                    + "AGENT =?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, moName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                pds.add(rs.getLong(1));
            }
        } catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        } finally {
            // The result set is closed before its statement. A failure while closing is printed
            // and does not change the returned list.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return pds;
    }

    /**
     * Method to get archive table names that has forecasted values persisted
     *
     * @return archive table names
     * @throws DataAccessException on error
     */
    public List getForecastValueTables() throws DataAccessException {
        List<String> forecastValueTables = new ArrayList<>();
        SelectQuery selQ = new SelectQueryImpl(new Table("MetaTable"));	// No I18N
        selQ.addSelectColumn(new Column("MetaTable", "*"));	// No I18N
        // MetaTable rows whose lookup name is ForecastedValues_AT describe the archive tables that
        // hold forecast values. Their ARCHIVETABLENAME values are returned in row order, or an
        // empty list when there are none.
        Criteria tableCri = new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), "ForecastedValues_AT", QueryConstants.EQUAL);	// No I18N
        selQ.setCriteria(tableCri);
        DataObject tables = DataAccess.get(selQ);
        if (!tables.isEmpty()) {
            Iterator outputIter = tables.getRows("MetaTable");		// No I18N
            while (outputIter.hasNext()) {
                Row metaTableRow = (Row) outputIter.next();
                forecastValueTables.add((String) metaTableRow.get("ARCHIVETABLENAME"));	// No I18N
            }
        }
        return forecastValueTables;
    }

    /**
     * Method to revert manual thresholds to disabled state (failureCount)
     *
     * @param agent agent
     * @param pdName name of pd
     * @param pdPolicy policy name
     */
    protected void revertThresholdsToFalse(List<String> agent, String pdName, String pdPolicy) {
        // Finds every PD that references an AT-enabled threshold, either through its
        // comma-separated THRESHOLDLIST or through POLLTOTHRESHOLDMAP, and turns thresholding off
        // on it. A null agent list means all devices.
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuilder query = new StringBuilder();
            // The union's fifth column is named INSTANCE. In the THRESHOLDLIST part it carries
            // POLICYNAME, and in the POLLTOTHRESHOLDMAP part it carries the mapping's instance,
            // which is why the filter helper is called with requirePolicyFilter false.
            query.append("SELECT DISTINCT pd.ID,pd.NAME,pd.AGENT,pd.OID,pd.POLICYNAME AS INSTANCE FROM (");       //No I18N
            String dbType = PureServerUtils.getDatabaseName();
            // THRESHOLDLIST holds comma-separated names, so each database splits it into one row
            // per name. The mssql branch wraps the text in M elements and expands them with XML
            // nodes(): "T1,T2" becomes "<M>T1</M><M>T2</M>", giving rows T1 and T2. The postgresql
            // branch uses regexp_split_to_table.
            if (dbType.equalsIgnoreCase("mssql")) {
                query.append("SELECT ID,NAME,AGENT,OID,POLICYNAME,THRESHOLDNAME FROM (SELECT ID,NAME,AGENT,OID,POLICYNAME,thresholdlist.value('.', 'VARCHAR(30)') AS THRESHOLDNAME FROM (SELECT ID,NAME,AGENT,OID,POLICYNAME,CAST ('<M>' + REPLACE(THRESHOLDLIST, ',', '</M><M>') + '</M>' AS XML) AS xmlString FROM  PolledData) AS pd CROSS APPLY xmlString.nodes ('/M') AS temptable(thresholdlist)) as mssqlpdquery");//No I18N           
            } else if (dbType.equalsIgnoreCase("postgresql")) {
                query.append("SELECT ID,NAME,AGENT,OID,POLICYNAME,regexp_split_to_table(THRESHOLDLIST, E',') as THRESHOLDNAME FROM PolledData");   //No I18N
            }
            query.append(") as pd INNER JOIN THRESHOLDOBJECTS th on pd.THRESHOLDNAME=th.NAME WHERE th.IS_AT_ENABLED='true' "
                    + "UNION "
                    + "SELECT DISTINCT pd.ID,pd.NAME,pd.AGENT,pd.OID,INSTANCE FROM PolledData pd "
                    + "INNER JOIN POLLTOTHRESHOLDMAP pmap ON pd.id=pmap.POLLID "
                    + "INNER JOIN THRESHOLDOBJECTS th on pmap.THRESHOLDNAME=th.NAME WHERE th.IS_AT_ENABLED='true'");	// No I18N
            // A null agent list leaves the query unfiltered. An empty list still wraps it and may
            // add the stat or policy condition, and a non-empty list adds one AGENT placeholder
            // per device.
            if (agent != null) {
                query = filterQueryWithAgentAndPolicy(query, agent, pdName, pdPolicy, Boolean.FALSE);
            }
            ThresholdSupport thSupport = ThresholdSupport.getInstance();
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");	//No I18N
            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            // Binding mirrors the placeholders from filterQueryWithAgentAndPolicy. Devices take
            // positions 1 to n, and a pdName that is set and is not "stat" takes n+1. For agents
            // ["a","b"] and pdName "CPU" that binds a, b, then CPU at position 3.
            if (agent != null && !agent.isEmpty()) {
                int agentLength = agent.size();
                for (int i = 0; i < agentLength; i++) {
                    ps.setString(i + 1, agent.get(i));
                }
                if (pdName != null && !pdName.equals("stat")) {
                    ps.setString(agentLength + 1, pdName);
                }
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                Long pdID = rs.getLong(1);
                String polleddataName = rs.getString(2);
                String pdAgent = rs.getString(3);
                String pdOID = rs.getString(4);
                String instance = rs.getString(5);
                // PollAPI looks PolledData up by a key of name, trimmed agent and OID joined with
                // tab characters; the same form is used throughout this class.
                String pdKey = polleddataName + "\t" + pdAgent.trim() + "\t" + pdOID;
                PolledData pd = pollAPI.getPolledData(pdKey);
                // For stat PDs the adaptive thresholds sit in POLLTOTHRESHOLDMAP under an
                // instance, so the entry for the instance this row reports is removed. Other PDs
                // carry their thresholds in THRESHOLDLIST, which is cleared below.
                if (polleddataName.equals("stat") && thSupport.getPoll2ThresholdMap(pdID) != null) {
                    thSupport.delPoll2ThresholdMapEntryFor(pdID, instance);
                }
                // Rows whose key PollAPI does not know are skipped. Otherwise the failure count is
                // reset, thresholding is switched off, the name list is emptied, and
                // modifyPoll(pd, true) applies the change.
                if (pd != null) {
                    pd.setFailureCount(0);
                    pd.setThreshold(false);
                    pd.setThresholdNames(new Vector<String>());
                    pollAPI.modifyPoll(pd, true); // reverting failure count will help in clearing previous threshold alarm if alarm occurred
                }
            }
        } catch (Exception e) {
            // Errors are printed and not rethrown; PDs handled before the error keep their
            // reverted state.
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Method to revert the monitor level manual thresholds configured in
     * monitor profiles for the given monitor
     *
     * @param selectedMonitor monitor to be considered
     */
    protected void revertMonitorProfileThresholdsToFalse(String selectedMonitor) {
        List<Long> toDelPreviousThresholds = new ArrayList<>();
        try {
            // Looks up monitor-profile associations whose graph name matches the monitor and whose
            // threshold association has instance ML_Threshold. Only cpuutilization and
            // memoryutilization, compared without regard to case, select a graph-name pattern.
            SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHNAME"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
            sq.addSelectColumn(new Column("MonitorGroupToPerformanceMonitors", "ASSOCIATIONID"));
            sq.addSelectColumn(new Column("MonitorGroupToPerformanceMonitors", "MONITORID"));
            sq.addSelectColumn(new Column("MonitorGroupThresholdAssociation", "MONITORASSOCIATIONID"));
            sq.addSelectColumn(new Column("MonitorGroupThresholdAssociation", "INSTANCE"));
            sq.addJoin(new Join("GRAPHDETAILS", "MonitorGroupToPerformanceMonitors", new String[]{"GRAPHID"}, new String[]{"MONITORID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("MonitorGroupToPerformanceMonitors", "MonitorGroupThresholdAssociation", new String[]{"ASSOCIATIONID"}, new String[]{"MONITORASSOCIATIONID"}, Join.INNER_JOIN));
            Criteria crit = null;
            if (selectedMonitor.equalsIgnoreCase("cpuutilization")) {
                crit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*CPUUtilization*", QueryConstants.LIKE);
            } else if (selectedMonitor.equalsIgnoreCase("memoryutilization")) {
                crit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*MemoryUtilization*", QueryConstants.LIKE);
            }
            crit = crit.and(new Criteria(new Column("MonitorGroupThresholdAssociation", "INSTANCE"), "ML_Threshold", QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            if (dObj != null && !dObj.isEmpty()) {
                // ASSOCIATIONID values are taken from the MonitorGroupToPerformanceMonitors rows
                // of the result, and the same list drives both writes below.
                Iterator<Row> itr = dObj.getRows("MonitorGroupToPerformanceMonitors");
                while (itr.hasNext()) {
                    Row graphRow = itr.next();
                    toDelPreviousThresholds.add((Long) graphRow.get("ASSOCIATIONID"));
                }
            }
            // First disables thresholding on those associations, then deletes their
            // MonitorGroupThresholdAssociation rows by the same IDs. The association rows
            // themselves remain, while their ML_Threshold links go away.
            UpdateQuery updateQry = new UpdateQueryImpl("MonitorGroupToPerformanceMonitors");
            updateQry.setUpdateColumn("THRESHOLDENABLED", Boolean.FALSE);
            Criteria updateCriteria = new Criteria(new Column("MonitorGroupToPerformanceMonitors", "ASSOCIATIONID"), toDelPreviousThresholds.toArray(), QueryConstants.IN);
            updateQry.setCriteria(updateCriteria);
            DataAccess.update(updateQry);
            OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Going to revert MP monitor level manual thresholds configuration alone  :: " + toDelPreviousThresholds);
            DataAccess.delete(new Criteria(new Column("MonitorGroupThresholdAssociation", "MONITORASSOCIATIONID"), toDelPreviousThresholds.toArray(), QueryConstants.IN));
            OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Successfully reverted MP monitor level manual thresholds configuration alone  :: " + toDelPreviousThresholds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to filter the given query with the given list of agent and policy
     *
     * @param query input query
     * @param agent list of agent
     * @param pdName name of pd
     * @param pdPolicy policy name
     * @return query that includes the filters
     */
    private StringBuilder filterQueryWithAgentAndPolicy(StringBuilder query, List<String> agent, String pdName, String pdPolicy, Boolean requirePolicyFilter) {
        // Wraps the given query as derived table temp and appends filters on its AGENT, NAME,
        // INSTANCE and POLICYNAME columns, so the inner query must expose those names. Device
        // names and a non-stat pdName become ? placeholders, while the policy and stat conditions
        // are literal text. requirePolicyFilter chooses the column the policy test runs against:
        // POLICYNAME when true, INSTANCE when false.
        StringBuilder newQuery = new StringBuilder();
        // With no devices, no placeholders are added, so callers bind nothing. The stat clause and
        // the policy clause each open with WHERE in this branch.
        if (agent.isEmpty()) {
            newQuery.append("SELECT * FROM (");			//No I18N
            newQuery.append(query.toString());
            newQuery.append(") AS temp");					//No I18N
            // pdName "stat" narrows the rows to device-level stat rows (INSTANCE 'Device') instead
            // of binding the name as a parameter.
            if (pdName != null && pdName.equals("stat")) {
                newQuery.append(" WHERE temp.NAME = 'stat' AND temp.INSTANCE='Device'");	// No I18N
            }
            if (requirePolicyFilter) {
                // pdPolicy is matched by substring after lowercasing. For example,
                // "Win-CPUUtilization" contains "cpuutilization", so the CPU filter is chosen. A
                // policy matching neither word adds no policy filter, and pdPolicy must be
                // non-null.
                if (pdPolicy.toLowerCase().indexOf("cpuutilization") != -1) {
                    newQuery.append(" WHERE temp.POLICYNAME LIKE '%CPUUtilization%'");	// No I18N
                } else if (pdPolicy.toLowerCase().indexOf("memoryutilization") != -1) {
                    newQuery.append(" WHERE temp.POLICYNAME LIKE '%MemoryUtilization%'");	// No I18N
                }
            } else {
                if (pdPolicy.toLowerCase().indexOf("cpuutilization") != -1) {
                    newQuery.append(" WHERE temp.INSTANCE LIKE '%CPUUtilization%'");	// No I18N
                } else if (pdPolicy.toLowerCase().indexOf("memoryutilization") != -1) {
                    newQuery.append(" WHERE temp.INSTANCE LIKE '%MemoryUtilization%'");	// No I18N
                }
            }
        } else {
            newQuery.append("SELECT * FROM (");			//No I18N
            newQuery.append(query.toString());
            newQuery.append(") AS temp WHERE temp.AGENT IN (");			// No I18N
            newQuery.append("");
            int count = 0;
            // One ? per device, separated by commas: three devices give "temp.AGENT IN (?,?,? )".
            // The order of the list is the order callers bind in.
            for (String moname : agent) {
                count++;
                newQuery.append("?");			// No I18N
                if (count != agent.size()) {
                    newQuery.append(",");			// No I18N
                }
            }
            newQuery.append(" )");				//No I18N
            // In this branch every further condition joins with AND, because the AGENT IN clause
            // has already opened the WHERE.
            if (pdName != null && pdName.equals("stat")) {
                newQuery.append(" AND temp.NAME = 'stat' AND temp.INSTANCE='Device'");	// No I18N
            }
            if (requirePolicyFilter) {
                if (pdPolicy.toLowerCase().indexOf("cpuutilization") != -1) {
                    newQuery.append(" AND temp.POLICYNAME LIKE '%CPUUtilization%'");		// No I18N
                } else if (pdPolicy.toLowerCase().indexOf("memoryutilization") != -1) {
                    newQuery.append(" AND temp.POLICYNAME LIKE '%MemoryUtilization%'");		// No I18N
                }
                // A non-stat pdName adds the only placeholder that is not a device, and callers
                // bind it at position device count + 1.
                if (pdName != null && !pdName.equals("stat")) {
                    newQuery.append(" AND temp.NAME=?");		// No I18N
                }
            } else {
                if (pdPolicy.toLowerCase().indexOf("cpuutilization") != -1) {
                    newQuery.append(" AND temp.INSTANCE LIKE '%CPUUtilization%'");			// No I18N
                } else if (pdPolicy.toLowerCase().indexOf("memoryutilization") != -1) {
                    newQuery.append(" AND temp.INSTANCE LIKE '%MemoryUtilization%'");		// No I18N
                }
                if (pdName != null && !pdName.equals("stat")) {
                    newQuery.append(" AND temp.NAME=?");		// No I18N
                }
            }
        }
        return newQuery;
    }

    /**
     * Wraps a query so its rows come back ordered by ID; the inner query must expose an ID column.
     */
    private StringBuilder sortQueryBasedOnPDID(StringBuilder query) {
        StringBuilder newQuery = new StringBuilder();
        newQuery.append("SELECT * FROM (");			//No I18N
        newQuery.append(query.toString());
        newQuery.append(") AS temp ORDER BY temp.ID");			// No I18N
        return newQuery;
    }

    /**
     * Method to revert previous manual thresholds and return manual thresholds
     * if exist
     *
     * @param agent name of devices to be filtered
     * @param polleddataName name of pd whose previous manual thresholds are
     * requested for
     * @param pdPolicy policy name
     * @return previous manual threshold and its corresponding values
     * configured for the given pd
     */
    protected Map revertPreviousManualThresholdIfExist(List<String> agent, String polleddataName, String pdPolicy) {
        // Restores the manual thresholds saved in the backup tables onto the matching PDs, deletes
        // those PDs' backup links, and returns threshold details for the client. For a single
        // device, the returned map starts from getDefaultThresholds.
        Map<String, String> manualThresholds = new HashMap<String, String>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        // Groups backup rows by poll ID. Each entry maps thresholdList (a Vector of names),
        // instance and failureThreshold (as text); the last row read for an ID decides instance
        // and failureThreshold.
        Map<Long, Map<String, Object>> pdVsThresholdList = new HashMap<Long, Map<String, Object>>();
        StringBuilder query = new StringBuilder();
        List<Long> toDelPreviousThresh = new ArrayList<Long>();
        // Columns are read by position: 1 ID, 2 NAME, 3 AGENT, 4 PDOID, then th.* starting with
        // the threshold name at 5 and the kind through OID type at 6 to 20. prev.INSTANCE and
        // prev.FAILURETHRESHOLD are read at 22 and 23, which assumes th.* spans 5 to 21. The LEFT
        // JOIN keeps backup rows whose PD is gone, with a null ID.
        query.append("SELECT pd.ID,pd.NAME,pd.AGENT,pd.OID AS PDOID,th.*,prev.INSTANCE,prev.FAILURETHRESHOLD,pd.POLICYNAME "	// No I18N
                + "from ATPOLLTOPREVIOUSTHRESHOLDMAP prev INNER JOIN ATPREVIOUSTHRESHOLDOBJECTS th on prev.THRESHOLDNAME=th.THRESHOLDNAME LEFT JOIN PolledData pd on prev.POLLID=pd.ID "); //NO I18N
        // Filtering and sorting happen only when an agent list is given. Sorting by ID keeps each
        // PD's rows adjacent, which the flush-on-ID-change logic below depends on.
        if (agent != null) {
            query = filterQueryWithAgentAndPolicy(query, agent, polleddataName, pdPolicy, Boolean.TRUE);
            query = sortQueryBasedOnPDID(query);
        }
        try {
            ThresholdSupport thSupport = ThresholdSupport.getInstance();
            AdaptiveThresholdUtil atUtil = AdaptiveThresholdUtil.getInstance();
            // Default thresholds are fetched only for exactly one device; with several devices or
            // none, the returned map starts empty.
            if (agent != null && agent.size() == 1) {
                manualThresholds = atUtil.getDefaultThresholds(agent.get(0), polleddataName, pdPolicy);
            }
            // flag marks the first data row, so the prev trackers start at that row's PD instead
            // of 0 and empty keys. This prevents a flush on the first row.
            Boolean flag = true;
            Long prevPollID = 0L;
            String prevPDKey = "";
            String prevPDName = "";
            DataObject dObj = new WritableDataObject();
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");	//No I18N
            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            // Same binding scheme as revertThresholdsToFalse: devices at 1 to n, then a non-stat
            // polleddataName at n+1.
            if (agent != null && !agent.isEmpty()) {
                int agentLength = agent.size();
                for (int i = 0; i < agentLength; i++) {
                    ps.setString(i + 1, agent.get(i));
                }
                if (polleddataName != null && !polleddataName.equals("stat")) {
                    ps.setString(agentLength + 1, polleddataName);
                }
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                Long pdID = rs.getLong(1);
                // getLong returns 0 for SQL NULL, so wasNull is the real test. Backup rows whose
                // PD no longer exists in PolledData are skipped.
                if (rs.wasNull()) {
                    continue;
                }
                String pdName = rs.getString(2);
                String pdAgent = rs.getString(3);
                String pdOID = rs.getString(4);
                String pdKey = pdName + "\t" + pdAgent.trim() + "\t" + pdOID;
                if (flag) {
                    flag = false;
                    prevPollID = pdID;
                    prevPDKey = pdKey;
                    prevPDName = pdName;
                }
                String thresholdName = rs.getString(5);
                // If ThresholdSupport no longer knows the threshold, its definition is rebuilt
                // from the backup row's columns 6 to 20 and registered again with is_AT_enabled
                // false. The restored name then resolves to a manual threshold.
                Properties threshProps = thSupport.getThresholdObjectProps(thresholdName);
                if (threshProps == null) {
                    threshProps = new Properties();
                    threshProps.setProperty("name", thresholdName);
                    threshProps.setProperty("kind", rs.getString(6));
                    threshProps.setProperty("severity", rs.getInt(7) + "");
                    threshProps.setProperty("triggerSeverity", rs.getInt(8) + "");
                    threshProps.setProperty("resetSeverity", rs.getInt(9) + "");
                    threshProps.setProperty("thresholdType", rs.getString(10));
                    threshProps.setProperty("category", rs.getString(11));
                    threshProps.setProperty("thresholdValue", rs.getDouble(12) + "");
                    threshProps.setProperty("rearmValue", rs.getDouble(13) + "");
                    threshProps.setProperty("message", rs.getString(14));
                    threshProps.setProperty("clrMessage", rs.getString(15));
                    threshProps.setProperty("sendClear", rs.getString(16));
                    threshProps.setProperty("allowed", rs.getString(17));
                    threshProps.setProperty("disAllowed", rs.getString(18));
                    threshProps.setProperty("oid", rs.getString(19));
                    threshProps.setProperty("oidType", rs.getString(20));
                    threshProps.setProperty("is_AT_enabled", "false");
                    thSupport.addThresholdObject(thresholdName, threshProps);
                }
                String instance = rs.getString(22);
                int failureThreshold = rs.getInt(23);
                // Each row's threshold properties are passed to addThresholdPropsForClient
                // together with the map this method returns.
                atUtil.addThresholdPropsForClient(threshProps, manualThresholds);
                // A change of ID means all rows of the previous PD have been read, so that PD is
                // restored now. With rows (5,T1), (5,T2), (7,T3), row two only appends T2. Row
                // three flushes PD 5 with [T1,T2], starts PD 7's list, and, being last, also
                // flushes PD 7.
                if (!prevPollID.equals(pdID)) {
                    PolledData pd = pollAPI.getPolledData(prevPDKey);
                    pd.setFailureCount(0);
                    pd.setThreshold(true);
                    Map thresholdMap = pdVsThresholdList.get(prevPollID);
                    Vector<String> thresholdList = (Vector<String>) thresholdMap.get("thresholdList");	// No I18N
                    int availFT = Integer.parseInt((String) thresholdMap.get("failureThreshold"));		// No I18N
                    // stat PDs get their thresholds back as POLLTOTHRESHOLDMAP entries under the
                    // saved instance, after old entries for that instance are removed, plus an
                    // empty name list. Other PDs get the saved failure threshold and name list set
                    // directly. Both paths mark the ID for deletion of its backup links.
                    if (prevPDName.equals("stat")) {
                        String availInstance = (String) thresholdMap.get("instance");	//No I18N
                        if (thSupport.getPoll2ThresholdMap(prevPollID) != null) {
                            thSupport.delPoll2ThresholdMapEntryFor(prevPollID, availInstance);
                        }
                        for (String eachThresholdName : thresholdList) {
                            // Entries are only queued in dObj here; they reach the database in a
                            // single DataAccess.add after the loop.
                            thSupport.addPoll2ThresholdMapEntry(dObj, prevPollID, availInstance, eachThresholdName, availFT);
                        }
                        pd.setThresholdNames(new Vector<>());
                        if (!toDelPreviousThresh.contains(prevPollID)) {
                            toDelPreviousThresh.add(prevPollID);
                        }
                        pollAPI.modifyPoll(pd, true);
                    } else {
                        pd.setFailureThreshold(availFT);
                        pd.setThresholdNames(thresholdList);
                        if (!toDelPreviousThresh.contains(prevPollID)) {
                            toDelPreviousThresh.add(prevPollID);
                        }
                        pollAPI.modifyPoll(pd, true);
                    }
                }
                // The current row is recorded after any flush of the previous PD, so a new ID
                // starts a fresh list instead of joining the old one.
                if (pdVsThresholdList.containsKey(pdID)) {
                    Map<String, Object> thresholdMap = pdVsThresholdList.get(pdID);
                    Vector<String> thresholdList = (Vector<String>) thresholdMap.get("thresholdList");	// No I18N
                    thresholdList.addElement(thresholdName);
                    thresholdMap.put("instance", instance);
                    thresholdMap.put("failureThreshold", failureThreshold + "");
                    thresholdMap.put("thresholdList", thresholdList);
                } else {
                    Map<String, Object> thresholdMap = new HashMap<>();
                    Vector<String> thresholdList = new Vector<>();
                    thresholdList.addElement(thresholdName);
                    thresholdMap.put("thresholdList", thresholdList);
                    thresholdMap.put("instance", instance);
                    thresholdMap.put("failureThreshold", failureThreshold + "");
                    pdVsThresholdList.put(pdID, thresholdMap);
                }
                // The last row has no later ID change to trigger a flush, so its PD is restored
                // here with the same steps as above.
                if (rs.isLast()) {
                    PolledData pd = pollAPI.getPolledData(pdKey);
                    pd.setFailureCount(0);
                    pd.setThreshold(true);
                    Map thresholdMap = pdVsThresholdList.get(pdID);
                    Vector<String> thresholdList = (Vector<String>) thresholdMap.get("thresholdList");	// No I18N
                    int availFT = Integer.parseInt((String) thresholdMap.get("failureThreshold"));		// No I18N
                    if (pdName.equals("stat")) {
                        String availInstance = (String) thresholdMap.get("instance");	//No I18N
                        if (thSupport.getPoll2ThresholdMap(pdID) != null) {
                            thSupport.delPoll2ThresholdMapEntryFor(pdID, availInstance);
                        }
                        for (String eachThresholdName : thresholdList) {
                            thSupport.addPoll2ThresholdMapEntry(dObj, pdID, availInstance, eachThresholdName, availFT);
                        }
                        pd.setThresholdNames(new Vector<>());
                        if (!toDelPreviousThresh.contains(pdID)) {
                            toDelPreviousThresh.add(pdID);
                        }
                        pollAPI.modifyPoll(pd, true);
                    } else {
                        pd.setFailureThreshold(availFT);
                        pd.setThresholdNames(thresholdList);
                        if (!toDelPreviousThresh.contains(pdID)) {
                            toDelPreviousThresh.add(pdID);
                        }
                        pollAPI.modifyPoll(pd, true);
                    }
                }
                // The trackers move to this row so the next row can detect an ID change.
                prevPollID = pdID;
                prevPDKey = pdKey;
                prevPDName = pdName;
            }
            // All collected POLLTOTHRESHOLDMAP entries are added in one call. Then the backup
            // links of every restored PD are deleted, leaving their definitions in
            // ATPREVIOUSTHRESHOLDOBJECTS.
            if (dObj != null && !dObj.isEmpty()) {
                DataAccess.add(dObj);
            }
            if (toDelPreviousThresh != null && !toDelPreviousThresh.isEmpty()) {
                DataAccess.delete(new Criteria(new Column("ATPOLLTOPREVIOUSTHRESHOLDMAP", "POLLID"), toDelPreviousThresh.toArray(), QueryConstants.IN));
            }
        } catch (Exception e) {
            // Errors are printed only; the map is returned with whatever was collected before the
            // failure.
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return manualThresholds;
    }

    /**
     * Method to filter query for the given selected devices and monitor
     *
     * @param query
     * @param selectedDevices
     * @param selectedMonitor
     */
    protected StringBuilder filterForSelectedDevicesAndMonitor(StringBuilder query, String selectedDevices, String selectedMonitor) {
        // Wraps the query as derived table pd and appends device and monitor filters as literal
        // SQL. The inner query must expose AGENT, POLICYNAME, PDNAME and INSTANCE.
        // indexOf("WHERE") scans the whole composed text, so the first filter added opens the
        // WHERE clause and the second joins with AND.
        StringBuilder newQuery = new StringBuilder();
        newQuery.append("SELECT * FROM (");			//No I18N
        newQuery.append(query.toString());
        newQuery.append(") as pd ");		// No I18N
        if (selectedDevices != null && !selectedDevices.equals("")) {
            // selectedDevices is a comma-separated list quoted into the IN list with single quotes
            // doubled: "a,O'b" becomes ('a','O''b' ). Names are not trimmed, so a space after a
            // comma stays part of the name.
            String moNames[] = selectedDevices.split(",");
            if (newQuery.indexOf("WHERE") != -1) {
                newQuery.append(" AND (pd.AGENT IN (");			//No I18N
            } else {
                newQuery.append(" WHERE (pd.AGENT IN (");			//No I18N
            }
            int count = 0;
            for (String moname : moNames) {
                count++;
                newQuery.append("'");			// No I18N
                newQuery.append(moname.replace("'", "''"));
                newQuery.append("'");			// No I18N
                if (count != moNames.length) {
                    newQuery.append(",");			// No I18N
                }
            }
            newQuery.append(" ))");				//No I18N
        }
        if (selectedMonitor != null && !selectedMonitor.equals("")) {
            if (newQuery.indexOf("WHERE") != -1) {
                newQuery.append(" AND (");			//No I18N
            } else {
                newQuery.append(" WHERE (");			//No I18N
            }
            // Monitor matching is a case-sensitive substring test on cpuUtilization,
            // memoryUtilization and responseTime. responseTime keeps stat rows whose INSTANCE is
            // Device or NULL.
            if (selectedMonitor.indexOf("cpuUtilization") != -1) {
                newQuery.append(" pd.POLICYNAME LIKE '%CPUUtilization%'");			// No I18N
            } else if (selectedMonitor.indexOf("memoryUtilization") != -1) {
                newQuery.append(" pd.POLICYNAME LIKE '%MemoryUtilization%'");			// No I18N
            } else if (selectedMonitor.indexOf("responseTime") != -1) {
                newQuery.append(" pd.PDNAME LIKE 'stat' AND ( pd.INSTANCE LIKE 'Device' OR pd.INSTANCE IS NULL)");				//No I18N
            }
            // Any non-empty monitor also excludes rows whose PDNAME contains hrStorage.
            newQuery.append(") AND (pd.PDNAME NOT LIKE '%hrStorage%')");				//No I18N
        }
        return newQuery;
    }

    /**
     * Method to add global deviation thresholds to the devices associated
     * for respective monitors.
     * @param globalDeviation newly created/updated global deviations
     */
    private void OverwriteAdaptiveThresholdsToDevices(DataObject globalDeviation) {
        // Turns changed global deviation rows into the PD keys of every AT-registered PD of that
        // monitor type, then hands those keys to the list overload, which rewrites their
        // thresholds.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, String> i18keyVsMonitorName = new HashMap<String, String>();
        i18keyVsMonitorName.put("webclient.vimonitor.snapshot.dial.CPUUtilization", "cpuUtilization");
        i18keyVsMonitorName.put("webclient.vimonitor.snapshot.dial.MemoryUtilization", "memoryUtilization");
        i18keyVsMonitorName.put("webclient.monitor.responsetime", "responseTime");
        try {
            Iterator<Row> outputIter = globalDeviation.getRows("ATGlobalDeviation");
            List<String> pdKeysToOverwrite = new ArrayList<String>();
            while (outputIter.hasNext()) {
                Row monitorRow = outputIter.next();
                String monitorName = (String) monitorRow.get("NAME");
                // Deviation rows are named by message keys; this map converts them to the short
                // monitor names the query choice below branches on.
                monitorName = i18keyVsMonitorName.get(monitorName);
                String query = "";
                // Each query joins PolledData to ATDETAILS, so only PDs already registered for
                // adaptive thresholds are picked. Response time is matched by INSTANCE 'Device',
                // and CPU and memory by a POLICYNAME substring.
                if (monitorName.equals("responseTime")) {
                    query = "SELECT pd.NAME,pd.AGENT,pd.OID FROM PolledData pd INNER JOIN ATDETAILS atd on pd.ID=atd.POLLID WHERE INSTANCE='Device'";
                } else if (monitorName.equals("cpuUtilization")) {
                    query = "SELECT pd.NAME,pd.AGENT,pd.OID FROM PolledData pd INNER JOIN ATDETAILS atd on pd.ID=atd.POLLID WHERE POLICYNAME LIKE '%CPUUtilization%'";
                } else if (monitorName.equals("memoryUtilization")) {
                    query = "SELECT pd.NAME,pd.AGENT,pd.OID FROM PolledData pd INNER JOIN ATDETAILS atd on pd.ID=atd.POLLID WHERE POLICYNAME LIKE '%MemoryUtilization%'";
                }
                // release the statement of the previous monitor before reuse
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                stmt = ConnectionPool.getInstance().getPreparedStatement(query);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    String pdName = rs.getString(1);
                    String pdAgent = rs.getString(2);
                    String pdOID = rs.getString(3);
                    // Keys use the tab-separated name, agent and OID form of PollAPI lookups; here
                    // the agent is not trimmed. Rows with any null part are logged and skipped.
                    String pdKey = pdName + "\t" + pdAgent + "\t" + pdOID;
                    if (pdName == null || pdAgent == null || pdOID == null) {
                        OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Unable to overwrite this pd since either of the pdkey is null " + pdKey);
                    } else {
                        pdKeysToOverwrite.add(pdKey);
                    }
                }
            }
            // Keys for all changed monitors are gathered first and then processed in one pass.
            if (pdKeysToOverwrite.size() > 0) {
                OverwriteAdaptiveThresholdsToDevices(pdKeysToOverwrite);
            }
        } catch (NmsStorageException | UserTransactionException | SQLException | DataAccessException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Method to add global deviation thresholds to the devices associated
     * for respective monitors.
     * @param pdKeys pdKeys in particular format where the global deviation 
     * threshold rules need to be added.
     */
    protected void OverwriteAdaptiveThresholdsToDevices(List<String> pdKeys) {
        // For each PD key, attaches the cached global adaptive threshold names for the matching
        // monitor and resets the PD's failure count. stat PDs get response-time thresholds as
        // POLLTOTHRESHOLDMAP rows for instance Device. CPU and memory PDs get them as their
        // threshold name list.
        try {
            AdaptiveThresholdUtil atUtil = AdaptiveThresholdUtil.getInstance();
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");	//No I18N
            PolledData pd = null;
            ThresholdSupport thSupport = ThresholdSupport.getInstance();
            DataObject dObj = new WritableDataObject();
            for (String pdKey : pdKeys) {
                if (pollAPI != null) {
                    pd = pollAPI.getPolledData(pdKey);
                    if (pd != null) {
                        // stat is handled first and ends with continue, because its thresholds are
                        // mapped rows rather than the PD's own name list. Existing Device entries
                        // are removed before the new ones are added, each with failure threshold
                        // 1.
                        if (pd.getName().equals("stat")) {
                            Vector<String> thresholdNames = atUtil.getGlobalATThresholdNamesFromCacheFor("responseTime");
                            if (thSupport.getPoll2ThresholdMap(pd.getId()) != null) {
                                thSupport.delPoll2ThresholdMapEntryFor(pd.getId(), "Device");
                            }
                            for (String thresholdName : thresholdNames) {
                                thSupport.addPoll2ThresholdMapEntry(dObj, pd.getId(), "Device", thresholdName, 1);
                            }
                            pd.setFailureCount(0);
                            pd.setThreshold(true);
                            pollAPI.modifyPoll(pd, true);
                            continue;
                        } else if ((pd.getPolicyName().indexOf("CPUUtilization") != -1)) {
                            pd.setFailureCount(0);
                            pd.setThreshold(true);
                            pd.setThresholdNames(atUtil.getGlobalATThresholdNamesFromCacheFor("cpuUtilization"));
                        } else if ((pd.getPolicyName().indexOf("MemoryUtilization") != -1)) {
                            pd.setFailureCount(0);
                            pd.setThreshold(true);
                            pd.setThresholdNames(atUtil.getGlobalATThresholdNamesFromCacheFor("memoryUtilization"));
                        }
                        pollAPI.modifyPoll(pd, true);
                    }
                }
            }
            // The stat mappings gathered across all keys are inserted together after the loop. An
            // exception part-way leaves earlier modifyPoll changes in place, but these rows are
            // not added.
            if (dObj != null && !dObj.isEmpty()) {
                DataAccess.add(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to backup the existing thresholds to previous configured
     * threshold tables
     *
     * @param selectedDevices devices for which backup required
     * @param selectedMonitor monitor for which backup required
     * @param pdKeys pdKeys that has global thresholds as their individual
     * thresholds (to ignore)
     * @param pdIDVsInstance Map consists of pollID and its instance
     */
    protected void backupExistingThresholdsToPreviousThresholdTable(String selectedDevices, String selectedMonitor, List<String> pdKeys, Map<Long, String> pdIDVsInstance) {
        // Copies each selected PD's current manual thresholds into the backup tables. PDs that
        // already use global adaptive thresholds are reported through pdKeys instead of being
        // backed up. pdIDVsInstance gets each backed-up PD's instance: Device for stat, otherwise
        // the PD name.
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM (");			//No I18N
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equalsIgnoreCase("mssql")) {
            // Inner columns by position: 1 ID, 2 PDNAME, 3 AGENT, 4 PDOID, 5 POLICYNAME, 6
            // STATTHRESHOLDNAME, 7 INSTANCE, 8 statFT from POLLTOTHRESHOLDMAP, 9 THRESHOLDNAME
            // split from THRESHOLDLIST, 10 pdFT. THRESHOLDOBJECTS columns follow from 11. The
            // mssql branch splits with the XML technique and the postgresql branch with
            // regexp_split_to_table.
            query.append("SELECT ID,NAME AS PDNAME,AGENT,OID AS PDOID,POLICYNAME,pmap.THRESHOLDNAME as STATTHRESHOLDNAME,pmap.INSTANCE,pmap.FAILURETHRESHOLD as statFT,pd.THRESHOLDNAME,pd.FAILURETHRESHOLD as pdFT "
                    + "FROM (SELECT ID,NAME,AGENT,OID,POLICYNAME,thresholdlist.value('.', 'VARCHAR(30)') AS THRESHOLDNAME,FAILURETHRESHOLD "
                    + "FROM (SELECT ID,NAME,AGENT,OID,POLICYNAME,FAILURETHRESHOLD,CAST ('<M>' + REPLACE(THRESHOLDLIST, ',', '</M><M>') + '</M>' AS XML) AS xmlString "
                    + "FROM  PolledData) AS pd "
                    + "CROSS APPLY xmlString.nodes ('/M') AS temptable(thresholdlist)) as pd "
                    + "LEFT JOIN POLLTOTHRESHOLDMAP pmap ON pd.ID=pmap.POLLID) ");     //No I18N
        } else if (dbType.equalsIgnoreCase("postgresql")) {
            query.append("SELECT ID,NAME AS PDNAME,AGENT,OID AS PDOID,POLICYNAME,pmap.THRESHOLDNAME as STATTHRESHOLDNAME,pmap.INSTANCE,pmap.FAILURETHRESHOLD as statFT,regexp_split_to_table(thresholdlist, E',') as THRESHOLDNAME,pd.FAILURETHRESHOLD as pdFT "
                    + "FROM PolledData pd LEFT JOIN POLLTOTHRESHOLDMAP pmap on pd.ID=pmap.POLLID) ");   //No I18N
        }
        // A threshold object joins when it is either the stat mapping's name or a THRESHOLDLIST
        // name, so one PD can yield several rows. The LEFT JOIN keeps PDs with no matching
        // threshold, and for those column 11 is null.
        query.append("as pd LEFT JOIN THRESHOLDOBJECTS th ON (pd.STATTHRESHOLDNAME=th.NAME OR pd.THRESHOLDNAME=th.NAME)");	// No I18N

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // Device and monitor filters are applied after the join. The result is wrapped again
            // as pd without changing column positions.
            query = filterForSelectedDevicesAndMonitor(query, selectedDevices, selectedMonitor);
            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            rs = ps.executeQuery();
            DataObject prevThresholdDO = new WritableDataObject();
            DataObject prevPoll2ThresholdDO = new WritableDataObject();
            // Holds the names already in ATPREVIOUSTHRESHOLDOBJECTS and grows as definitions are
            // queued, so each definition is backed up once while every PD still gets its own link
            // row.
            List<String> thresholdNameList = getPreviousThresholdObjectNames();
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");	//No I18N
            while (rs.next()) {
                Long pdID = rs.getLong(1);
                String pdName = rs.getString(2);
                String pdAgent = rs.getString(3);
                String pdOID = rs.getString(4);
                String pdKey = pdName + "\t" + pdAgent + "\t" + pdOID;
                String thresholdName = rs.getString(11);
                if (thresholdName == null || thresholdName.equals("")) {
                    continue;	//No other threshold configured for this pd
                }
                // Column 27 is read as the threshold's IS_AT_ENABLED text. "true" marks a global
                // adaptive threshold; that PD's key goes into pdKeys, without duplicates, instead
                // of the backup.
                String is_AT_enabled = rs.getString(27);
                if (is_AT_enabled.equals("true")) {	//Means global threshold
                    if (!pdKeys.contains(pdKey)) {
                        pdKeys.add(pdKey);
                    }
                    continue;
                } else {
                    if (!pdIDVsInstance.containsKey(pdID)) {
                        pdIDVsInstance.put(pdID, pdName.equals("stat") ? "Device" : pdName);
                    }
                    Properties threshProps = new Properties();
                    threshProps.put("pollid", rs.getLong(1) + "");
                    // stat PDs keep their failure threshold in the POLLTOTHRESHOLDMAP row (column
                    // 8), other PDs in PolledData (column 10). A NULL value reads as 0 through
                    // getInt.
                    String failureThreshold = pdName.equals("stat") ? (rs.getInt(8) + "") : (rs.getInt(10) + "");
                    threshProps.put("failureThreshold", failureThreshold);
                    String availInstance = rs.getString(7);
                    // A missing mapping instance is stored as "-1", the value used for non-stat
                    // instances elsewhere in this class.
                    if (availInstance == null || availInstance.equals("")) {
                        availInstance = "-1";
                    }
                    threshProps.put("instance", availInstance);
                    threshProps.put("name", thresholdName);
                    threshProps.put("kind", rs.getString(12));
                    threshProps.put("severity", rs.getInt(13) + "");
                    threshProps.put("triggerSeverity", rs.getInt(14) + "");
                    threshProps.put("resetSeverity", rs.getInt(15) + "");
                    threshProps.put("thresholdType", rs.getString(16));
                    threshProps.put("category", rs.getString(17));
                    threshProps.put("thresholdValue", rs.getDouble(18) + "");
                    threshProps.put("rearmValue", rs.getDouble(19) + "");
                    threshProps.put("message", rs.getString(20));
                    threshProps.put("clrMessage", rs.getString(21));
                    threshProps.put("sendClear", rs.getString(22));
                    threshProps.put("allowed", rs.getString(23));
                    threshProps.put("disAllowed", rs.getString(24));
                    threshProps.put("oid", rs.getString(25));
                    threshProps.put("oidType", rs.getString(26));
                    if (!thresholdNameList.contains(thresholdName)) {
                        addToPreviousThresholdsObject(prevThresholdDO, threshProps);
                        thresholdNameList.add(thresholdName);
                    }
                    // addToPreviousThresholdsMap first deletes earlier backup links of this poll
                    // ID from the database, so a new backup replaces the previous set.
                    addToPreviousThresholdsMap(prevPoll2ThresholdDO, threshProps);
                }
            }
            // Each DataObject is written only when rows were queued in it; definitions are added
            // before links.
            if (prevThresholdDO != null && !prevThresholdDO.isEmpty()) {
                DataAccess.add(prevThresholdDO);
            }
            if (prevPoll2ThresholdDO != null && !prevPoll2ThresholdDO.isEmpty()) {
                DataAccess.add(prevPoll2ThresholdDO);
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Backs up the DeviceToGraphToThreshold rows of one device-graph ID. Each threshold definition
     * is copied to ATPREVIOUSTHRESHOLDOBJECTS once, and each link goes to the device-graph backup
     * map with the given failure threshold. The input DataObject is only read, filtered by dgID in
     * memory.
     */
    public void backupExistingThresholdsForDevicePackageToGraph(DataObject deviceToGraphToThreshold, Long failureThreshold, Long dgID) {
        try {
            DataObject prevDeviceGraphToThresholdDO = new WritableDataObject();
            DataObject prevThresholdDO = new WritableDataObject();
            ThresholdSupport thSupport = ThresholdSupport.getInstance();
            Criteria selCrit = new Criteria(new Column("DeviceToGraphToThreshold", "DEVICEGRAPHID"), dgID, QueryConstants.EQUAL);
            Iterator outputIter = deviceToGraphToThreshold.getRows("DeviceToGraphToThreshold", selCrit);
            List<String> prevThresholdNames = getPreviousThresholdObjectNames();
            while (outputIter.hasNext()) {
                Row existingThresholdDO = (Row) outputIter.next();
                if (existingThresholdDO != null) {
                    Long deviceGraphID = (Long) existingThresholdDO.get("DEVICEGRAPHID");
                    String thresholdName = (String) existingThresholdDO.get("THRESHOLDNAME");
                    // Definitions already backed up, or queued earlier in this loop, are not
                    // copied again. A name unknown to ThresholdSupport gets no definition row but
                    // still gets its link row.
                    if (!prevThresholdNames.contains(thresholdName)) {
                        Properties threshProps = thSupport.getThresholdObjectProps(thresholdName);
                        if (threshProps != null) {
                            addToPreviousThresholdsObject(prevThresholdDO, threshProps);
                            prevThresholdNames.add(thresholdName);
                        }
                    }
                    addToPreviousDeviceGraphToThresholdMap(prevDeviceGraphToThresholdDO, deviceGraphID, thresholdName, failureThreshold);
                }
            }
            if (prevThresholdDO != null && !prevThresholdDO.isEmpty()) {
                OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Adding threshold objects to backup table");
                DataAccess.add(prevThresholdDO);
            }
            if (prevDeviceGraphToThresholdDO != null && !prevDeviceGraphToThresholdDO.isEmpty()) {
                OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Adding threshold objects to deviceToGraph backup table");
                DataAccess.add(prevDeviceGraphToThresholdDO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same backup as the device-graph variant, for the THRESHOLDTEMPLATE rows of a graph template.
     * Here each row's own FAILURETHRESHOLD, read as an Integer, is saved with the link.
     */
    public void backupExistingThresholdsForGraphTemplate(Long graphID, DataObject templateThresholdDO) {
        try {
            DataObject prevGraphTemplateDO = new WritableDataObject();
            DataObject prevThresholdDO = new WritableDataObject();
            ThresholdSupport thSupport = ThresholdSupport.getInstance();
            Iterator outputIter = templateThresholdDO.getRows("THRESHOLDTEMPLATE");
            List<String> prevThresholdNames = getPreviousThresholdObjectNames();
            while (outputIter.hasNext()) {
                Row existingThresholdDO = (Row) outputIter.next();
                if (existingThresholdDO != null) {
                    String thresholdName = (String) existingThresholdDO.get("THRESHOLDNAME");
                    Integer failureThreshold = (Integer) existingThresholdDO.get("FAILURETHRESHOLD");
                    if (!prevThresholdNames.contains(thresholdName)) {
                        Properties threshProps = thSupport.getThresholdObjectProps(thresholdName);
                        if (threshProps != null) {
                            addToPreviousThresholdsObject(prevThresholdDO, threshProps);
                            prevThresholdNames.add(thresholdName);
                        }
                    }
                    addToPreviousGraphTemaplateMap(prevGraphTemplateDO, graphID, thresholdName, failureThreshold);
                }
            }
            if (prevThresholdDO != null && !prevThresholdDO.isEmpty()) {
                OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Adding thresohld objects to backup table");
                DataAccess.add(prevThresholdDO);
            }
            if (prevGraphTemplateDO != null && !prevGraphTemplateDO.isEmpty()) {
                OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Adding thresohld objects to Graph backup table");
                DataAccess.add(prevGraphTemplateDO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to backup the existing thresholds of device to previous
     * configured
     * threshold tables
     *
     * @param pdID
     * @param pdName
     * @param failureThreshold
     * @param previousThresholdNames
     */
    public void backupExistingThresholdsForDeviceLevel(Long pdID, String pdName, int failureThreshold, Vector<String> previousThresholdNames) {
        // Backs up a PD's listed thresholds. New definitions go to ATPREVIOUSTHRESHOLDOBJECTS, and
        // one link row per name goes to ATPOLLTOPREVIOUSTHRESHOLDMAP with instance Device for stat
        // PDs or -1 otherwise.
        try {
            DataObject prevPollToThreshObjectDO = new WritableDataObject();
            DataObject prevThresholdDO = new WritableDataObject();
            List<String> prevThresholdObjects = getPreviousThresholdObjectNames();
            for (String thresholdName : previousThresholdNames) {
                Properties threshProps = new Properties();
                // For a name already backed up, threshProps stays a new empty Properties. That is
                // enough, because the link row only needs the pollid, name, instance and
                // failureThreshold set below.
                if (!prevThresholdObjects.contains(thresholdName)) {
                    threshProps = ThresholdSupport.getInstance().getThresholdObjectProps(thresholdName);
                    if (threshProps != null) {
                        addToPreviousThresholdsObject(prevThresholdDO, threshProps);
                        prevThresholdObjects.add(thresholdName);
                    }
                }
                threshProps.setProperty("pollid", pdID + "");
                threshProps.setProperty("name", thresholdName);
                threshProps.setProperty("instance", pdName.equals("stat") ? "Device" : "-1");
                threshProps.setProperty("failureThreshold", failureThreshold + "");
                // Each call deletes the PD's previously stored links in the database, but rows
                // queued in this loop survive, since the delete runs before they are added.
                addToPreviousThresholdsMap(prevPollToThreshObjectDO, threshProps);
            }
            if (prevThresholdDO != null && !prevThresholdDO.isEmpty()) {
                OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Adding threshold objects to backup table");
                DataAccess.add(prevThresholdDO);
            }
            if (prevPollToThreshObjectDO != null && !prevPollToThreshObjectDO.isEmpty()) {
                OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Adding threshold objects to device backup table");
                DataAccess.add(prevPollToThreshObjectDO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to get previous threshold objects names from backup table
     *
     * @return previous threshold objects names
     */
    protected List getPreviousThresholdObjectNames() {
        // Returns the names in ATPREVIOUSTHRESHOLDOBJECTS as a mutable list that callers extend
        // while queuing definitions. On an error, the names read so far are returned.
        List<String> thresholdNames = new ArrayList();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ATPREVIOUSTHRESHOLDOBJECTS"));
            selQ.addSelectColumn(new Column("ATPREVIOUSTHRESHOLDOBJECTS", "THRESHOLDNAME"));
            DataObject outputDO = DataAccess.get(selQ);
            if (outputDO != null && !outputDO.isEmpty()) {
                Iterator outputIter = outputDO.getRows("ATPREVIOUSTHRESHOLDOBJECTS");
                while (outputIter.hasNext()) {
                    Row prevThresholdRow = (Row) outputIter.next();
                    if (prevThresholdRow != null) {
                        thresholdNames.add((String) prevThresholdRow.get("THRESHOLDNAME"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thresholdNames;
    }

    /**
     * Method to backup the thresholds of graph for the given device (backup of
     * deviceToGraphToThreshold table)
     *
     * @param prevThresholdDO DataObject that has previous threshold configured
     * detail
     * @param deviceGraphID deviceGraphID
     * @param thresholdName name of threshold
     * @param failureThreshold current failure threshold of the threshold
     */
    protected void addToPreviousDeviceGraphToThresholdMap(DataObject prevThresholdDO, Long deviceGraphID, String thresholdName, Long failureThreshold) {
        try {
            // Only queues a row in the caller's DataObject; nothing is written until the caller
            // adds that DataObject. failureThreshold is narrowed from Long to int for
            // DTCONSECUTIVETIME, so a null value throws, is printed, and no row is queued.
            Row deviceGraphToPreviousThresholdRow = new Row("ATDEVICEGRAPHTOPREVIOUSTHREHOLDMAP");
            deviceGraphToPreviousThresholdRow.set("DEVICEGRAPHID", deviceGraphID);
            deviceGraphToPreviousThresholdRow.set("THRESHOLDNAME", thresholdName);
            deviceGraphToPreviousThresholdRow.set("DTCONSECUTIVETIME", Integer.valueOf(failureThreshold.intValue()));
            prevThresholdDO.addRow(deviceGraphToPreviousThresholdRow);
            OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Added threshold objects to deviceToGraph backup table " + thresholdName + "," + deviceGraphID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to backup the threshold of graph template that has graph ID as
     * primary key
     *
     * @param prevThresholdDO DataObject that has previous threshold configured
     * detail
     * @param graphID graphID
     * @param thresholdName name of threshold
     * @param failureThreshold current failure threshold of the threshold
     */
    protected void addToPreviousGraphTemaplateMap(DataObject prevThresholdDO, Long graphID, String thresholdName, Integer failureThreshold) {
        try {
            // Queues one graph-template link row in the caller's DataObject, for the caller to add
            // later.
            Row graphTemplateDO = new Row("ATGRAPHTOPREVIOUSTHRESHOLDMAP");
            graphTemplateDO.set("GRAPHID", graphID);
            graphTemplateDO.set("THRESHOLDNAME", thresholdName);
            graphTemplateDO.set("FAILURETHRESHOLD", failureThreshold);
            prevThresholdDO.addRow(graphTemplateDO);
            OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Added threshold objects to graph backup table " + thresholdName + "," + graphID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to backup the threshold properties to backup table
     *
     * @param prevThresholdDO prevThresholdDO DataObject that has previous
     * threshold configured detail
     * @param threshProps threshold properties
     */
    protected void addToPreviousThresholdsObject(DataObject prevThresholdDO, Properties threshProps) {
        // Converts the string properties to typed columns: severities to Integer, threshold and
        // rearm values to Double. TTIME is stamped with the current time. A missing or non-numeric
        // severity or value throws, is printed, and no row is queued for that threshold.
        try {
            Row prevThresholdRow = new Row("ATPREVIOUSTHRESHOLDOBJECTS");//No I18N
            prevThresholdRow.set("THRESHOLDNAME", threshProps.getProperty("name"));
            prevThresholdRow.set("KIND", threshProps.getProperty("kind"));
            prevThresholdRow.set("SEVERITY", Integer.valueOf(Integer.parseInt(threshProps.getProperty("severity"))));
            prevThresholdRow.set("TRIGGERSEVERITY", Integer.valueOf(Integer.parseInt(threshProps.getProperty("triggerSeverity"))));
            prevThresholdRow.set("RESETSEVERITY", Integer.valueOf(Integer.parseInt(threshProps.getProperty("resetSeverity"))));
            prevThresholdRow.set("THRESHOLDTYPE", threshProps.getProperty("thresholdType"));
            prevThresholdRow.set("CATEGORY", threshProps.getProperty("category"));
            prevThresholdRow.set("THRESHOLDVALUE", Double.valueOf(Double.parseDouble(threshProps.getProperty("thresholdValue"))));
            prevThresholdRow.set("REARMVALUE", Double.valueOf(Double.parseDouble(threshProps.getProperty("rearmValue"))));
            prevThresholdRow.set("MMESSAGE", threshProps.getProperty("message"));
            prevThresholdRow.set("CLEARMESSAGE", threshProps.getProperty("clrMessage"));
            prevThresholdRow.set("SENDCLEAR", threshProps.getProperty("sendClear"));
            prevThresholdRow.set("ALLOWED", threshProps.getProperty("allowed"));
            prevThresholdRow.set("DISALLOWED", threshProps.getProperty("disAllowed"));
            prevThresholdRow.set("OID", threshProps.getProperty("oid"));
            prevThresholdRow.set("OIDTYPE", threshProps.getProperty("oidType"));
            prevThresholdRow.set("TTIME", Long.valueOf(System.currentTimeMillis()));
            prevThresholdDO.addRow(prevThresholdRow);
            OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Added threshold objects to backup table " + threshProps.getProperty("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to backup threshold to poll
     *
     * @param prevPoll2ThresholdDO
     * @param threshProps
     */
    protected void addToPreviousThresholdsMap(DataObject prevPoll2ThresholdDO, Properties threshProps) {
        try {
            // The delete runs against the database at once, while the new row only joins the
            // caller's DataObject. Rows queued earlier in the same batch for this poll ID are
            // kept; only links saved by earlier batches are replaced. A missing or non-numeric
            // pollid stops before the delete.
            Long pdID = Long.parseLong(threshProps.getProperty("pollid"));
            removePDFromPreviousThresholds(pdID);
            Row prevPoll2ThresRow = new Row("ATPOLLTOPREVIOUSTHRESHOLDMAP");
            prevPoll2ThresRow.set("POLLID", pdID);
            prevPoll2ThresRow.set("INSTANCE", threshProps.getProperty("instance"));
            prevPoll2ThresRow.set("THRESHOLDNAME", threshProps.getProperty("name"));
            prevPoll2ThresRow.set("FAILURETHRESHOLD", Integer.valueOf(Integer.parseInt(threshProps.getProperty("failureThreshold"))));
            OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Added threshold objects to device level backup table " + pdID + "," + threshProps.getProperty("name"));
            prevPoll2ThresholdDO.addRow(prevPoll2ThresRow);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every backup link row of the poll ID in one statement; exceptions pass to the
     * caller.
     */
    private void removePDFromPreviousThresholds(Long pdID) throws DataAccessException {
        Criteria crit = new Criteria(new Column("ATPOLLTOPREVIOUSTHRESHOLDMAP", "POLLID"), pdID, QueryConstants.EQUAL);
        DataAccess.delete(crit);
        OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: deleted entry from device level backup table " + pdID);
    }

    /**
     * Method to get Global deviations from DB
     *
     * @return Global deviations
     */
    public Map getGlobalDeviationSettings() {
        // The result holds "is_at_enabled" (a Boolean from the system setting, absent when the
        // setting is unknown) plus one map per deviation row, keyed by short monitor name.
        // Boolean.valueOf treats anything but "true" in any case as false, so a stored "disabled"
        // reads as false.
        Map<String, Object> toRet = new HashMap();
        try {
            Map<String, String> i18keyVsMonitorName = new HashMap<String, String>();
            i18keyVsMonitorName.put("webclient.vimonitor.snapshot.dial.CPUUtilization", "cpuUtilization");        //No I18N
            i18keyVsMonitorName.put("webclient.vimonitor.snapshot.dial.MemoryUtilization", "memoryUtilization");//No I18N
            i18keyVsMonitorName.put("webclient.monitor.responsetime", "responseTime");
            if (OpManagerServerUtil.systemSettingsProps.containsKey(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)) {
                String is_at_enabled = (String) OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED);
                toRet.put("is_at_enabled", Boolean.valueOf(is_at_enabled));
            }
            SelectQuery selQ = new SelectQueryImpl(new Table("ATGlobalDeviation"));
            selQ.addSelectColumn(new Column("ATGlobalDeviation", "*"));
            DataObject dObj = DataAccess.get(selQ);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator<Row> doIter = dObj.getRows("ATGlobalDeviation");
                while (doIter != null && doIter.hasNext()) {
                    Row r = doIter.next();
                    if (r != null) {
                        String monitorName = (String) r.get("NAME");
                        Map<String, Object> monitorMap = new HashMap();
                        monitorMap.put("attention", (Double) r.get("ATTENTION"));
                        monitorMap.put("trouble", (Double) r.get("TROUBLE"));
                        monitorMap.put("critical", (Double) r.get("CRITICAL"));
                        monitorMap.put("thresholdtype", (String) r.get("THRESHOLDTYPE"));
                        monitorMap.put("thresholdMessage", (String) r.get("THRESHOLD_MESSAGE"));
                        monitorMap.put("is_at_enabled", (Boolean) r.get("IS_AT_ENABLED"));
                        monitorMap.put("id", (Long) r.get("ID"));
                        // A NAME outside the three message keys is stored under a null key.
                        toRet.put(i18keyVsMonitorName.get(monitorName), monitorMap);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toRet;
    }

    /**
     * Method to get global deviation to thresholds map
     *
     * @return Global deviations to thresholds map
     */
    public Map getGlobalDeviationToThresholdMap() {
        // Groups the mapping table's threshold names into one Vector per monitor name.
        // globalDeviation must already hold cpuUtilization, memoryUtilization and responseTime
        // entries with an id, since those ids translate each row's ID into a monitor.
        Map<String, Vector> toRet = new HashMap();
        Map<Long, String> idVsName = new HashMap();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ATGlobalDeviationToThresholdMap"));
            selQ.addSelectColumn(new Column("ATGlobalDeviationToThresholdMap", "*"));
            DataObject dObj = DataAccess.get(selQ);
            // If globalDeviation lacks one of the three monitors, this lookup throws; the
            // exception is printed and an empty map is returned.
            idVsName.put((Long) ((Map) AdaptiveThresholdUtil.globalDeviation.get("cpuUtilization")).get("id"), "cpuUtilization");
            idVsName.put((Long) ((Map) AdaptiveThresholdUtil.globalDeviation.get("memoryUtilization")).get("id"), "memoryUtilization");
            idVsName.put((Long) ((Map) AdaptiveThresholdUtil.globalDeviation.get("responseTime")).get("id"), "responseTime");
            if (dObj != null && !dObj.isEmpty()) {
                Iterator<Row> doIter = dObj.getRows("ATGlobalDeviationToThresholdMap");
                while (doIter != null && doIter.hasNext()) {
                    Row r = doIter.next();
                    if (r != null) {
                        String threshName = (String) r.get("THRESHOLDNAME");
                        // Rows whose ID matches none of the three monitors are grouped under a
                        // null key.
                        String monitorName = idVsName.get((Long) r.get("ID"));
                        if (toRet.containsKey(monitorName)) {
                            Vector<String> threshNames = toRet.get(monitorName);
                            threshNames.addElement(threshName);
                        } else {
                            Vector<String> threshNames = new Vector<>();
                            threshNames.addElement(threshName);
                            OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Threshold vs Moniotrs  :: Monitor" + monitorName);
                            toRet.put(monitorName, threshNames);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toRet;
    }

    /**
     * Method to get Global deviations for the specified monitor
     *
     * @param pdName name of PD
     * @return Global deviations for the given monitor
     */
    protected Map getGlobalDeviationFromDBFor(String pdName) {
        // Looks up the deviation row by the NAME that allowedATMonitors maps pdName to, and copies
        // its settings. Only the first row is used, and an unknown monitor or a database error
        // yields an empty map.
        Map<String, Object> monitorMap = new HashMap<>();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ATGlobalDeviation"));
            selQ.addSelectColumn(new Column("ATGlobalDeviation", "*"));
            Criteria crit = new Criteria(new Column("ATGlobalDeviation", "NAME"), AdaptiveThresholdUtil.allowedATMonitors.get(pdName), QueryConstants.EQUAL);
            selQ.setCriteria(crit);
            DataObject dObj = DataAccess.get(selQ);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator<Row> doIter = dObj.getRows("ATGlobalDeviation");
                if (doIter != null && doIter.hasNext()) {
                    Row r = doIter.next();
                    if (r != null) {
                        monitorMap.put("attention", (Double) r.get("ATTENTION"));
                        monitorMap.put("trouble", (Double) r.get("TROUBLE"));
                        monitorMap.put("critical", (Double) r.get("CRITICAL"));
                        monitorMap.put("thresholdtype", (String) r.get("THRESHOLDTYPE"));
                        monitorMap.put("is_at_enabled", (Boolean) r.get("IS_AT_ENABLED"));
                        monitorMap.put("id", (Long) r.get("ID"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return monitorMap;
    }

    /**
     * Method to get global thresholds for the specified monitor
     *
     * @param pdName name of PD
     * @return Global thresholds for the given monitor
     */
    protected Vector getGlobalATThresholdNamesFromDBFor(String pdName) {
        Vector<String> threshNames = new Vector();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ATGlobalDeviationToThresholdMap"));
            selQ.addSelectColumn(new Column("ATGlobalDeviationToThresholdMap", "*"));
            // The deviation id comes from the cached global deviation, not the database, so the
            // cache must already hold pdName. The names themselves are then read fresh from
            // ATGlobalDeviationToThresholdMap.
            Long id = (Long) AdaptiveThresholdUtil.getInstance().getGlobalDeviationFromCacheFor(pdName).get("id");
            Criteria crit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "ID"), id, QueryConstants.EQUAL);
            selQ.setCriteria(crit);
            DataObject dObj = DataAccess.get(selQ);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator<Row> doIter = dObj.getRows("ATGlobalDeviationToThresholdMap");
                while (doIter != null && doIter.hasNext()) {
                    Row r = doIter.next();
                    if (r != null) {
                        threshNames.addElement((String) r.get("THRESHOLDNAME"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return threshNames;
    }

    /**
     * Method to exclude the already added PDs in AT DETAILS
     *
     * @param pdIDs ID of PD to be exluded
     */
    protected void excludeAlreadyModelCreatedPDs(Set<Long> pdIDs) {
        // Removes from the caller's set every poll ID that already has an ATDETAILS row, whatever
        // its MODEL_ID. The set is changed in place, so passing a map's keySet also drops those
        // map entries. On any error the set is left as it was.
        Set<Long> existingPDs = new HashSet();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ATDETAILS"));
            selQ.addSelectColumn(new Column("ATDETAILS", "POLLID"));
            selQ.addSelectColumn(new Column("ATDETAILS", "INSTANCE"));
            selQ.addSelectColumn(new Column("ATDETAILS", "MODEL_ID"));
            // Set elements are unboxed into a long array for the IN criterion, so a null element
            // throws here and is printed.
            long[] pdArray = pdIDs.stream().mapToLong(i -> i).toArray();
            Criteria crit = new Criteria(new Column("ATDETAILS", "POLLID"), pdArray, QueryConstants.IN);
            selQ.setCriteria(crit);
            DataObject dObj = DataAccess.get(selQ);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator<Row> doIter = dObj.getRows("ATDETAILS");
                while (doIter != null && doIter.hasNext()) {
                    Row r = doIter.next();
                    if (r != null) {
                        existingPDs.add((Long) r.get("POLLID"));
                    }
                }
            }
            pdIDs.removeAll(existingPDs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to add PDs with their instance and other properties in AT details
     *
     * @param pdIDVsInstance Map containing the pdID and its respective
     * instance
     * @param isNewlyDiscovered flag to check if the devices are newly
     * discovered or not
     */
    public void addNewlyAssociatedPDsToATDetails(Map<Long, String> pdIDVsInstance, boolean isNewlyDiscovered) {
        // Same as the three-argument form, with POLLTOTHRESHOLDMAP entries still added for newly
        // discovered device PDs.
        addNewlyAssociatedPDsToATDetails(pdIDVsInstance, isNewlyDiscovered, false);
    }

    /**
     * Method to add PDs with their instance and other properties in AT details
     *
     * @param pdIDVsInstance Map containing the pdID and its respective
     * instance
     * @param isNewlyDiscovered flag to check if the devices are newly
     * discovered or not
     * @param skipPollToThreshold flag to skip adding of PS also in
     * POLLTOTHRESHOLDMAP when the devices are newly discovered
     */
    public void addNewlyAssociatedPDsToATDetails(Map<Long, String> pdIDVsInstance, boolean isNewlyDiscovered, boolean skipPollToThreshold) {
        try {
            OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] Adding Thresholds to AT Table :: " + pdIDVsInstance);
            DataObject dObj = new WritableDataObject();
            // pdSet is the keySet view of the map, so removing already registered IDs here also
            // removes them from the caller's map. Later reads of pdIDVsInstance see only new IDs.
            Set<Long> pdSet = pdIDVsInstance.keySet();
            excludeAlreadyModelCreatedPDs(pdSet);
            Set<Long> toRemovePDSet = new HashSet();
            for (Long pdID : pdSet) {
                // modelCount is the shared count of ATDETAILS rows, loaded by
                // cacheATDetailsRowCount. Once it reaches 4000, further PDs are skipped and
                // remembered so no forecast task starts for them. At 3999 the next PD is added and
                // the count becomes 4000, so the PD after that is skipped.
                if (AdaptiveThresholdUtil.modelCount >= 4000) {
                    toRemovePDSet.add(pdID);
                    OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] ATDetails table limit exceeded 4000. Hence skipping in ATDetails for " + pdID);
                    continue;
                }
                AdaptiveThresholdUtil.modelCount++;
                String instance = pdIDVsInstance.get(pdID);
                // Only the exact instance "Device" is kept; any other value, including null,
                // becomes "-1".
                instance = instance != null && instance.equals("Device") ? "Device" : "-1";
                Row r = new Row("ATDETAILS");
                r.set("POLLID", pdID);
                r.set("INSTANCE", instance);
                // MODEL_ID -1 marks newly discovered PDs and -2 other associations. Both are
                // placeholders that getATDetailsWithModel and getATDetailsDOForPDs leave out.
                // LASTFORECAST_TIME -1 keeps getForecastedValues from returning the placeholder
                // FORECAST_VALUE.
                String modelID = isNewlyDiscovered ? "-1" : "-2";
                r.set("MODEL_ID", modelID);
                r.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
                r.set("FORECAST_VALUE", "-1");
                r.set("LASTFORECAST_TIME", Long.valueOf(-1L));
                r.set("FALSEALARM_COUNT", Integer.valueOf(0));
                dObj.addRow(r);
                // The in-memory model map gets the same pollID_instance key form as soon as the
                // row is queued, before the DataObject is written.
                AdaptiveThresholdUtil.pdVsModel.put(pdID + "_" + instance, "-1");
                if (instance.equals("Device") && isNewlyDiscovered && !skipPollToThreshold) { // Add global AT thresholds if the newly discovered device has icmp pd alone
                    // These mapping rows are added immediately, one DataAccess.add per PD, ahead
                    // of the ATDETAILS rows still queued in dObj.
                    Vector<String> thresholdNames = AdaptiveThresholdUtil.getInstance().getGlobalATThresholdNamesFromCacheFor("responseTime");
                    DataObject polltoThresholdDO = new WritableDataObject();
                    for (String thresholdName : thresholdNames) {
                        ThresholdSupport.getInstance().addPoll2ThresholdMapEntry(polltoThresholdDO, pdID, "Device", thresholdName, 1);
                    }
                    if (!polltoThresholdDO.isEmpty()) {
                        DataAccess.add(polltoThresholdDO);
                    }
                }
            }
            if (dObj != null && !dObj.isEmpty()) {
                DataAccess.add(dObj);
            }
            // Only PDs that are not newly discovered get a forecast task right away: one
            // ForecastTask per remaining PD, with -1 as last forecast time and model ID. The
            // executor's queue is sized to the number of PDs. shutdown lets queued tasks finish
            // but does not wait for them.
            if (!isNewlyDiscovered) {
                pdSet.removeAll(toRemovePDSet);
                ITOMThreadPoolExecutor exec = new ITOMThreadPoolExecutor("ADAPTIVETHRESHOLD_BULK_PD_ASSOCIATE_TASK", 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(pdSet.size()));
                for (Long pdID : pdSet) {
                    String instance = pdIDVsInstance.get(pdID);
                    instance = instance != null && instance.equals("Device") ? "Device" : "-1";
                    ForecastTask task = new ForecastTask(pdID, instance, -1L, "-1");
                    exec.execute(task);
                }
                exec.shutdown();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to add PD of newly added devices to ATDetails
     *
     * @param devicesVector newly added devices
     */
    public void addNewATPDsToATDetails(Vector devicesVector) {
        // Each element is cast to its device object type, and its name is passed to the
        // single-device overload, which runs one query per device.
        for (int j = 0; j < devicesVector.size(); j++) {
            addNewATPDsToATDetails(((OpManagerObject) devicesVector.elementAt(j)).getName());
        }
    }

    /**
     * Method to add PD of newly added devices to ATDetails which have threshold
     * configured
     *
     * @param moName device name of the newly added device
     */
    public void addNewATPDsToATDetails(String moName) {
        // Registers in ATDETAILS every PD of the device whose threshold list names an AT-enabled
        // threshold object, within the 4000-row cap.
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String dbType = PureServerUtils.getDatabaseName();
            String query = "";
            // The mssql branch derives up to three candidate names per PD from THRESHOLDLIST,
            // using LEFT, SUBSTRING and RIGHT around the first comma. Only candidates that exactly
            // match an AT-enabled ThresholdObjects name survive the join, and DISTINCT collapses
            // repeated IDs.
            if (dbType.equalsIgnoreCase("mssql")) {
                query = "Select Distinct(ID) from (SELECT ID,SUBSTRING(LEFT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1),1,LEN(LEFT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1)))"
                        + "AS 'ThresholdName',AGENT "
                        + "FROM (SELECT ID,THRESHOLDLIST,AGENT FROM PolledData WHERE THRESHOLDLIST!='') as t1 "
                        + "Union all "
                        + "SELECT ID,SUBSTRING(THRESHOLDLIST, CHARINDEX (',', THRESHOLDLIST)+1, CHARINDEX (',', THRESHOLDLIST+',')-1)"
                        + "AS 'ThresholdName',AGENT "
                        + "FROM (SELECT ID,THRESHOLDLIST,AGENT FROM PolledData WHERE THRESHOLDLIST!='') as t1 "
                        + "Union all "
                        + "SELECT ID,SUBSTRING(RIGHT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1),1,LEN(RIGHT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1)))"
                        + "AS 'ThresholdName',AGENT "
                        + "FROM (SELECT ID,THRESHOLDLIST,AGENT FROM PolledData WHERE THRESHOLDLIST!='') as t1) as Temp "
                        + "join ThresholdObjects on ThresholdName = ThresholdObjects.NAME "
                        + "where ThresholdObjects.IS_AT_ENABLED='true' and AGENT = ?";
            } else if (dbType.equalsIgnoreCase("postgresql")) {
                // The postgresql branch splits the whole list, requires THRESHOLD 'true' on the
                // PD, and skips PDs already present in ATDETAILS.
                query = "Select Distinct(ID) from (SELECT ID,regexp_split_to_table(thresholdlist, E',') as ThresholdName "
                        + " FROM PolledData where  THRESHOLD= 'true' and agent = ?)as temp "
                        + "join ThresholdObjects on THRESHOLDNAME = ThresholdObjects.NAME "
                        + "where ID not in (Select POLLID from ATDETAILS) and ThresholdObjects.IS_AT_ENABLED='true'";
            }

            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, moName);
            rs = stmt.executeQuery();
            DataObject atDetailsDO = new WritableDataObject();
            long ttime = System.currentTimeMillis();
            while (rs.next()) {
                long pollID = rs.getLong(1);
                // Uses the same 4000-row cap and counter as addNewlyAssociatedPDsToATDetails;
                // skipped PDs are only logged.
                if (AdaptiveThresholdUtil.modelCount >= 4000) {
                    OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] ATDetails table limit exceeded 4000. Hence skipping in ATDetails for " + pollID);
                    continue;
                }
                AdaptiveThresholdUtil.modelCount++;
                Row atDetailsRow = new Row("ATDETAILS");
                atDetailsRow.set("POLLID", Long.valueOf(pollID));
                atDetailsRow.set("INSTANCE", "-1");
                atDetailsRow.set("MODEL_ID", "-1");
                atDetailsRow.set("CREATED_TIME", Long.valueOf(ttime));
                atDetailsRow.set("FORECAST_VALUE", Integer.valueOf(-1));
                atDetailsRow.set("LASTFORECAST_TIME", Integer.valueOf(-1));
                atDetailsRow.set("FALSEALARM_COUNT", Integer.valueOf(0));
                atDetailsDO.addRow(atDetailsRow);
                // Rows get instance -1, model ID -1 and -1 forecast placeholders, and pdVsModel
                // gets the key pollID_-1, matching the non-device rows made elsewhere in this
                // class.
                AdaptiveThresholdUtil.pdVsModel.put(pollID + "_-1", "-1");
            }
            DataAccess.add(atDetailsDO);
            OpManagerLogger.printLog(4, "[ ::AT DEBUG:: ] ATDetails entry added . " + moName);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Method to perform clean up process on ATDetails table.
     */
    public void removeStaleEntriesIfAny() {
        PreparedStatement stmt = null;
        PreparedStatement delStmt = null;
        try {
            // Order matters: backup definitions are found through the ATPOLLTOPREVIOUSTHRESHOLDMAP
            // rows of vanished PDs, so they are deleted before those rows. Deleting the map rows
            // first would leave nothing to find them by. ATDETAILS rows of vanished PDs are
            // removed last.
            String prevThresholdDelQuery = "Delete from ATPREVIOUSTHRESHOLDOBJECTS where THRESHOLDNAME In (Select THRESHOLDNAME from ATPOLLTOPREVIOUSTHRESHOLDMAP Where POLLID Not in(Select ID from PolledData))";
            String prevThresholdMapDelQuery = "Delete from ATPOLLTOPREVIOUSTHRESHOLDMAP where POLLID Not IN (Select ID from PolledData )";
            delStmt = ConnectionPool.getInstance().getPreparedStatement(prevThresholdDelQuery);
            stmt = ConnectionPool.getInstance().getPreparedStatement(prevThresholdMapDelQuery);
            delStmt.executeUpdate();
            stmt.executeUpdate();
            // The first statement is closed before the variable is reused; the finally block
            // closes whichever statement it holds at the end.
            stmt.close();
            String atDetailsDelQuery = "Delete from ATDETAILS Where POLLID Not IN (Select ID from PolledData)";
            stmt = ConnectionPool.getInstance().getPreparedStatement(atDetailsDelQuery);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (delStmt != null) {
                    delStmt.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Method to add the forecasted values to the DB
     *
     * @param pollID pollID whose forecast value to be updated
     * @param modelID modelID of the input PD
     * @param instance instance
     * @param ttime DateStamp of the archive table the input PD belongs to
     * @param forecastValues JSONObject string to represent the forecasted value
     * @throws Exception on error
     */
    public void addForecastedValues(long pollID, String modelID, String instance, long ttime, String forecastValues) throws Exception {
        PreparedStatement stmt = null;
        try {
            // The target table is whichever forecast table ForecastedValuesHandler reports as
            // current. The insert is positional, so it relies on the table's columns being in the
            // order poll ID, model ID, instance, time stamp, values.
            String foreCastValuesTable = ForecastedValuesHandler.getInstance().getCurrentForecastTable();
            String addFVQuery = "INSERT INTO " + foreCastValuesTable + " VALUES(?,?,?,?,?)";
            stmt = ConnectionPool.getInstance().getPreparedStatement(addFVQuery);
            stmt.setLong(1, pollID);
            stmt.setString(2, modelID);
            stmt.setString(3, instance);
            stmt.setLong(4, ttime);
            stmt.setString(5, forecastValues);
            stmt.executeUpdate();
        } catch (NmsStorageException | UserTransactionException | SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to get deviceGraphID from devicePackageToGraph DB
     *
     * @param deviceTypeID deviceTypeID
     * @param graphID GraphID
     * @return deviceGraphID
     */
    protected DataObject getDeviceGraphID(Long deviceTypeID, Long graphID) {
        // Returns the DevicePackageToGraph rows for the device type and graph pair: null when the
        // query throws, otherwise a DataObject that may be empty.
        DataObject dObj = null;
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("DevicePackageToGraph"));
            selQ.addSelectColumn(new Column("DevicePackageToGraph", "*"));
            Criteria crit1 = new Criteria(new Column("DevicePackageToGraph", "DEVICETYPEID"), deviceTypeID, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(new Column("DevicePackageToGraph", "GRAPHID"), graphID, QueryConstants.EQUAL);
            selQ.setCriteria(crit1.and(crit2));
            dObj = DataAccess.get(selQ);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dObj;
    }

    /**
     * Returns the graph name joined from GRAPHDETAILS, or an empty string when there is no match
     * or the query fails.
     */
    protected String getDeviceGraphName(Long deviceGraphID) {
        DataObject dObj = null;
        String graphName = "";
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("DevicePackageToGraph"));
            selQ.addSelectColumn(new Column("DevicePackageToGraph", "*"));
            selQ.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
            selQ.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHNAME"));
            Criteria crit1 = new Criteria(new Column("DevicePackageToGraph", "DEVICEGRAPHID"), deviceGraphID, QueryConstants.EQUAL);
            selQ.addJoin(new Join("DevicePackageToGraph", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
            selQ.setCriteria(crit1);
            dObj = DataAccess.get(selQ);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("GRAPHDETAILS");
                if (iter.hasNext()) {
                    Row r = iter.next();
                    graphName = (String) r.get("GRAPHNAME");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return graphName;
    }

    /**
     * Method to get the previous deviceGraphToThreshold thresholds before
     * updating the thresholds for the given deviceGraphID
     *
     * @param deviceGraphID deviceGraphID
     * @return previous thresholds of given deviceGraphID
     */
    protected DataObject getPreviousDeviceToGraphThresholdDO(Long deviceGraphID) {
        // The inner join returns only links whose definition is still in
        // ATPREVIOUSTHRESHOLDOBJECTS; null on error.
        DataObject dObj = null;
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ATDEVICEGRAPHTOPREVIOUSTHREHOLDMAP"));
            selQ.addSelectColumn(new Column("ATDEVICEGRAPHTOPREVIOUSTHREHOLDMAP", "*"));
            selQ.addSelectColumn(new Column("ATPREVIOUSTHRESHOLDOBJECTS", "*"));
            selQ.setCriteria(new Criteria(new Column("ATDEVICEGRAPHTOPREVIOUSTHREHOLDMAP", "DEVICEGRAPHID"), deviceGraphID, QueryConstants.EQUAL));
            selQ.addJoin(new Join("ATDEVICEGRAPHTOPREVIOUSTHREHOLDMAP", "ATPREVIOUSTHRESHOLDOBJECTS", new String[]{"THRESHOLDNAME"}, new String[]{"THRESHOLDNAME"}, Join.INNER_JOIN));
            dObj = DataAccess.get(selQ);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dObj;
    }

    /**
     * Method to get the previous graph template thresholds before updating the
     * thresholds for the given graph template
     *
     * @param graphID graphID
     * @return previous thresholds of given graph
     */
    protected DataObject getPreviousGraphTemplateThresholds(Long graphID) {
        // Same as the device-graph lookup, keyed by graph template ID; null on error.
        DataObject dObj = null;
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ATGRAPHTOPREVIOUSTHRESHOLDMAP"));
            selQ.addSelectColumn(new Column("ATGRAPHTOPREVIOUSTHRESHOLDMAP", "*"));
            selQ.addSelectColumn(new Column("ATPREVIOUSTHRESHOLDOBJECTS", "*"));
            selQ.setCriteria(new Criteria(new Column("ATGRAPHTOPREVIOUSTHRESHOLDMAP", "GRAPHID"), graphID, QueryConstants.EQUAL));
            selQ.addJoin(new Join("ATGRAPHTOPREVIOUSTHRESHOLDMAP", "ATPREVIOUSTHRESHOLDOBJECTS", new String[]{"THRESHOLDNAME"}, new String[]{"THRESHOLDNAME"}, Join.INNER_JOIN));
            dObj = DataAccess.get(selQ);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dObj;
    }

    /**
     * Method to check whether a given graph has atEnabled threshold or not
     *
     * @param graphID
     * @return true if at enabled else false
     */
    public Boolean isAtEnabledForGraph(Long graphID) {
        // True when at least one template threshold of the graph is AT enabled; errors give false.
        // IS_AT_ENABLED in THRESHOLDOBJECTS is compared as the text "true".
        DataObject dObj = null;
        Boolean isAtEnabled = Boolean.FALSE;
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("THRESHOLDTEMPLATE"));
            selQ.addSelectColumn(new Column("THRESHOLDTEMPLATE", "*"));
            selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "NAME"));
            selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"));
            selQ.addJoin(new Join("THRESHOLDTEMPLATE", "THRESHOLDOBJECTS", new String[]{"THRESHOLDNAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"), new String("true"), QueryConstants.EQUAL)
                    .and(new Criteria(new Column("THRESHOLDTEMPLATE", "GRAPHID"), graphID, QueryConstants.EQUAL));
            selQ.setCriteria(crit);
            dObj = DataAccess.get(selQ);
            if (dObj != null && !dObj.isEmpty()) {
                isAtEnabled = Boolean.TRUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAtEnabled;
    }

    /**
     * Method to set the isAtEnabledColumn in devicepackage table for the given
     * deviceGraphID with the value of isAtEnabled
     *
     * @param deviceGraphID deviceGraphID
     * @param isAtEnabled status of AT for the given deviceGraph
     */
    public void updateAdaptiveThresholdsForDevicePackageToGraph(Long deviceGraphID, Boolean isAtEnabled) {
        // Sets the flag on the rows of that device-graph ID; failures are printed, so the caller
        // gets no signal.
        try {
            UpdateQueryImpl updateQry = new UpdateQueryImpl("DevicePackageToGraph");
            Criteria crit = new Criteria(new Column("DevicePackageToGraph", "DEVICEGRAPHID"), deviceGraphID, QueryConstants.EQUAL);
            updateQry.setCriteria(crit);
            updateQry.setUpdateColumn("IS_AT_ENABLED", isAtEnabled);
            DataAccess.update(updateQry);
            OpManagerLogger.printLog(4, "[ ::AT DEBUG:: ] Updated deviceGraphID " + deviceGraphID + " to " + isAtEnabled);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to get all DO from ATDetails for the given list of PDs
     *
     * @param pdIDs list of PDs
     * @return ATDetails DO
     * @throws DataAccessException on error
     */
    protected DataObject getATDetailsDOForPDs(List<Long> pdIDs) throws DataAccessException {
        // Only listed PDs that already have a real model are returned; PDs still on the -1 or -2
        // placeholder are left out.
        SelectQuery selQ = new SelectQueryImpl(new Table("ATDETAILS"));
        selQ.addSelectColumn(new Column("ATDETAILS", "*"));
        Criteria crit1 = new Criteria(new Column("ATDETAILS", "POLLID"), pdIDs.toArray(), QueryConstants.IN);
        Criteria crit2 = new Criteria(new Column("ATDETAILS", "MODEL_ID"), new String[]{"-1", "-2"}, QueryConstants.NOT_IN);
        selQ.setCriteria(crit1.and(crit2));
        DataObject outputDO = DataAccess.get(selQ);
        return outputDO;
    }

    /**
     * Method to cache the rowCount of ATDETAILS DO
     */
    protected void cacheATDetailsRowCount() {
        // Counts ATDETAILS rows through COUNT(MODEL_ID), which skips NULL model IDs, and stores
        // the result in modelCount, the counter the insert paths compare with 4000. The count is
        // read from the row's first column as an Integer; on any error the previous value stays.
        try {
            DataObject dObj = null;
            SelectQuery sq = new SelectQueryImpl(new Table("ATDETAILS"));
            Column countCol = new Column("ATDETAILS", "MODEL_ID").count();
            countCol.setColumnAlias("count");
            sq.addSelectColumn(countCol);
            dObj = DataAccess.get(sq);
            if (dObj != null && !dObj.isEmpty()) {
                Row atRow = dObj.getRow("ATDETAILS");
                if (atRow != null) {
                    Integer atDetailsRowCount = (Integer) atRow.get(1);
                    if (atDetailsRowCount != null) {
                        AdaptiveThresholdUtil.modelCount = atDetailsRowCount.intValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to get the ID of the PD with the given agent, name and policy
     *
     * @param agent name of the device
     * @param pdName name of PD
     * @param pdPolicy policy name of the PD
     * @return ID of the PD, or null if not found
     */
    protected Long getAssociatedPD(String agent, String pdName, String pdPolicy) {
        // Returns the ID of the first PD matching agent, name and policy, or null when none
        // matches or the query fails.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Long pdID = null;
        try {
            String query = "Select ID from PolledData where "
                    + "AGENT =? AND NAME=? AND POLICYNAME=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, agent);
            stmt.setString(2, pdName);
            stmt.setString(3, pdPolicy);
            rs = stmt.executeQuery();
            if (rs.next()) {
                pdID = rs.getLong(1);
            }
        } catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return pdID;
    }

    /**
     * Method to get the ID of the PD with the given agent and name
     *
     * @param agent name of the device
     * @param pdName name of PD
     * @return ID of the PD, or null if not found
     */
    protected Long getAssociatedPDForStat(String agent, String pdName) {
        // Same lookup without the policy, so any PD of that name on the device can match; the
        // first one is returned.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Long pdID = null;
        try {
            String query = "Select ID from PolledData where "
                    + "AGENT =? AND NAME=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, agent);
            stmt.setString(2, pdName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                pdID = rs.getLong(1);
            }
        } catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return pdID;
    }

    /**
     * Method to get associated PDs for a given monitor
     *
     * @param monitorName monitor name whose associated PDs needs to be fetched
     * @return associated PDs for the given monitor
     */
    protected List getAssociatedPDsForMonitor(String monitorName) {
        // Starts from getGeneralListQuery's text, optionally narrows it to one monitor, then keeps
        // the distinct IDs of AT-enabled rows. The base query must expose ID and IS_AT_ENABLED
        // columns.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> pdIDs = new ArrayList();
        AdaptiveThresholdUtil atUtil = AdaptiveThresholdUtil.getInstance();
        try {
            StringBuilder query = new StringBuilder();
            atUtil.getGeneralListQuery(query);
            if (monitorName != null && !monitorName.equals("")) {
                query = atUtil.filterQueryWithSelectedMonitors(query, monitorName);
            }
            query = getOnlyATEnabledPDs(query);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                pdIDs.add(rs.getLong(1));
            }
        } catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return pdIDs;
    }

    /**
     * Method to filter the given query for AT enabled PDs only
     *
     * @param query input query
     * @return query that includes the filters
     */
    private StringBuilder getOnlyATEnabledPDs(StringBuilder query) {
        StringBuilder newQuery = new StringBuilder();
        newQuery.append("SELECT DISTINCT ID FROM (");			//No I18N
        newQuery.append(query.toString());
        // IS_AT_ENABLED is compared as the text 'true', the same way THRESHOLDOBJECTS is queried
        // elsewhere in this class.
        newQuery.append(") as temp WHERE IS_AT_ENABLED='true'");		// No I18N
        return newQuery;
    }

    /**
     * Method to add pd to AT details if configured
     *
     * @param agent name of devices to be filtered
     * @param pdName name of PD
     * @param oid oid of the pd
     * @return response
     */
    public String addPDToATDetails(String agent, String pdName, String oid) {
        // Returns "Success" unless configureATForPD supplies another response. When the PD ID is 0
        // or any exception occurs, the default is returned unchanged.
        String response = "Success";	//No I18N
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI"); // No I18N
            // stat PDs are looked up with a fixed OID text instead of the oid argument; other PDs
            // use the given oid. The agent is trimmed to match PollAPI keys.
            String pdKey = pdName + "\t" + agent.trim() + (pdName.equals("stat") ? "\t2.2.1.16" : ("\t" + oid));
            PolledData pd = pollAPI.getPolledData(pdKey);
            long pdID = pd.getId();
            if (pdID != 0L) {
                Map<Long, String> pdIDVsInstance = new HashMap<>();
                String instance = pdName.equals("stat") ? "Device" : "-1";
                pdIDVsInstance.put(pdID, instance);
                response = AdaptiveThresholdUtil.getInstance().configureATForPD(pdID, instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Method to add bulk response time monitors to ATDetails
     *
     * @param deviceList Devices that needs Response time
     */
    public void addBulkResponseTimeToATDetails(String deviceList) {
        // Collects stat PD IDs for the listed devices, all with instance Device, and registers
        // them as not newly discovered, which also starts forecast tasks for them.
        try {
            Map<Long, String> pdIDVsInstance = new HashMap();
            getStatPDIDsForDevices(deviceList, pdIDVsInstance);
            if (!pdIDVsInstance.isEmpty()) {
                addNewlyAssociatedPDsToATDetails(pdIDVsInstance, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to get PDID of stat for the gven devices
     *
     * @param deviceList devices list whose stat PDID is needed
     */
    private void getStatPDIDsForDevices(String deviceList, Map<Long, String> pdIDVsInstance) {
        List<Long> statPDIDs = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Builds one ? per device: the loop appends "?," for all but the last, and "?)"
            // supplies the last, so "a,b,c" gives IN (?,?,?). Only the whole list is trimmed, so a
            // name after ", " keeps its leading space.
            StringBuilder query = new StringBuilder("SELECT ID FROM PolledData WHERE NAME='stat' AND OID='2.2.1.16' AND AGENT IN (");
            String[] deviceArr = deviceList.trim().split(",");
            int len = deviceArr.length;
            for (int i = 1; i <= len; i++) {
                if (i != len) {
                    query.append("?,");
                }
            }
            query.append("?)");
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            int i = 1;
            for (String device : deviceArr) {
                stmt.setString(i++, device);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Results go into the caller's map, each with instance Device; a device with no
                // stat PD adds nothing.
                pdIDVsInstance.put(rs.getLong(1), "Device");
            }
        } catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Method to increase the association count of the given pollID for its false
     * alarm information
     *
     * @param pollID
     */
    public Properties increaseFalseAlarmCountForPD(Long pollID) {
        // Returned properties: isUpdationSuccess is true after the increment, and isAtDisabled is
        // true when the PD has no ATDETAILS row. Both stay false if an error occurs.
        Properties toRet = new Properties();
        toRet.setProperty("isUpdationSuccess", "false");
        toRet.setProperty("isAtDisabled", "false");
        boolean isUpdationSuccess = false;
        try {
            boolean isAtEnabled = isAtEnabledForPD(pollID);
            if (isAtEnabled) {
                UpdateQuery updateQry = new UpdateQueryImpl("ATDETAILS"); //No I18N
                Criteria crit = new Criteria(new Column("ATDETAILS", "POLLID"), pollID, QueryConstants.EQUAL);
                updateQry.setCriteria(crit);
                // The increment is done in SQL as FALSEALARM_COUNT + 1, so the stored count
                // changes in one statement without being read first.
                Column falseCount_incr = Column.createOperation(Operation.operationType.ADD, Column.getColumn("ATDETAILS", "FALSEALARM_COUNT"), new Integer(1));
                falseCount_incr.setDataType("INTEGER");
                updateQry.setUpdateColumn("FALSEALARM_COUNT", falseCount_incr);
                DataAccess.update(updateQry);
                OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Incremented false alarm count for this pd " + pollID);
                toRet.setProperty("isUpdationSuccess", "true");
            } else {
                toRet.setProperty("isAtDisabled", "true");
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] unable to increment false alarm count for this pd " + pollID + " due to exception");	//No ImpLog
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Method to get AT enabled template info
     *
     * @return AT enabled template info
     * @throws DataAccessException on exception
     */
    protected DataObject getATEnabledTemplate() throws DataAccessException {
        // Returns device-graph links whose DevicePackageToGraph flag is TRUE and whose threshold
        // object is AT enabled. The first flag is compared as a Boolean, the second as the text
        // "true".
        SelectQuery selQ = new SelectQueryImpl(new Table("DevicePackageToGraph"));
        selQ.addSelectColumn(new Column("DevicePackageToGraph", "DEVICEGRAPHID"));
        selQ.addSelectColumn(new Column("DevicePackageToGraph", "DEVICETYPEID"));
        selQ.addSelectColumn(new Column("DevicePackageToGraph", "GRAPHID"));
        selQ.addSelectColumn(new Column("DeviceToGraphToThreshold", "*"));
        selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "NAME"));
        selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"));
        selQ.addJoin(new Join("DevicePackageToGraph", "DeviceToGraphToThreshold", new String[]{"DEVICEGRAPHID"}, new String[]{"DEVICEGRAPHID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("DeviceToGraphToThreshold", "THRESHOLDOBJECTS", new String[]{"THRESHOLDNAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
        Criteria crit1 = new Criteria(new Column("DevicePackageToGraph", "IS_AT_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"), "true", QueryConstants.EQUAL);
        selQ.setCriteria(crit1.and(crit2));
        DataObject outputDO = DataAccess.get(selQ);
        return outputDO;
    }

    /**
     * Method to get Graph enabled template info
     *
     * @return Graph enabled template info
     * @throws DataAccessException on exception
     */
    protected DataObject getGraphEnabledTemplate() throws DataAccessException {
        // Returns every THRESHOLDTEMPLATE row whose threshold object is AT enabled, with the
        // object's name and flag.
        SelectQuery selQ = new SelectQueryImpl(new Table("THRESHOLDTEMPLATE"));
        selQ.addSelectColumn(new Column("THRESHOLDTEMPLATE", "*"));
        selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "NAME"));
        selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"));
        selQ.addJoin(new Join("THRESHOLDTEMPLATE", "THRESHOLDOBJECTS", new String[]{"THRESHOLDNAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
        Criteria crit1 = new Criteria(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"), new String("true"), QueryConstants.EQUAL);
        selQ.setCriteria(crit1);
        DataObject outputDO = DataAccess.get(selQ);
        return outputDO;
    }

    /**
     * Method to get AT enabled device package template info for given monitor
     *
     * @param selectedMonitor selected monitor
     * @return AT enabled template info that includes AT for the selected
     * monitor
     * @throws DataAccessException on exception
     */
    protected DataObject getATEnabledTemplate(String selectedMonitor) throws DataAccessException {
        // Adds GRAPHDETAILS to filter by graph name pattern; only cpuutilization and
        // memoryutilization, compared without regard to case, select a pattern.
        SelectQuery selQ = new SelectQueryImpl(new Table("DevicePackageToGraph"));
        selQ.addSelectColumn(new Column("DevicePackageToGraph", "DEVICEGRAPHID"));
        selQ.addSelectColumn(new Column("DevicePackageToGraph", "DEVICETYPEID"));
        selQ.addSelectColumn(new Column("DevicePackageToGraph", "GRAPHID"));
        selQ.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        selQ.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHNAME"));
        selQ.addSelectColumn(new Column("DeviceToGraphToThreshold", "*"));
        selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "NAME"));
        selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"));
        selQ.addJoin(new Join("DevicePackageToGraph", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("DevicePackageToGraph", "DeviceToGraphToThreshold", new String[]{"DEVICEGRAPHID"}, new String[]{"DEVICEGRAPHID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("DeviceToGraphToThreshold", "THRESHOLDOBJECTS", new String[]{"THRESHOLDNAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
        Criteria crit1 = new Criteria(new Column("DevicePackageToGraph", "IS_AT_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"), "true", QueryConstants.EQUAL);
        Criteria crit3 = null;
        if (selectedMonitor.equalsIgnoreCase("cpuutilization")) {
            crit3 = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*CPUUtilization*", QueryConstants.LIKE);
        } else if (selectedMonitor.equalsIgnoreCase("memoryutilization")) {
            crit3 = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*MemoryUtilization*", QueryConstants.LIKE);
        }
        selQ.setCriteria(crit1.and(crit2).and(crit3));
        DataObject outputDO = DataAccess.get(selQ);
        return outputDO;
    }

    /**
     * Method to get AT enabled graph template info for given monitor
     *
     * @param selectedMonitor selected monitor
     * @return AT enabled template info that includes AT for the selected
     * monitor
     * @throws DataAccessException on exception
     */
    protected DataObject getGraphEnabledTemplate(String selectedMonitor) throws DataAccessException {
        // Graph-template version of the monitor filter, with the same two name patterns.
        SelectQuery selQ = new SelectQueryImpl(new Table("THRESHOLDTEMPLATE"));
        selQ.addSelectColumn(new Column("THRESHOLDTEMPLATE", "*"));
        selQ.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        selQ.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHNAME"));
        selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "NAME"));
        selQ.addSelectColumn(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"));
        selQ.addJoin(new Join("THRESHOLDTEMPLATE", "THRESHOLDOBJECTS", new String[]{"THRESHOLDNAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("THRESHOLDTEMPLATE", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
        Criteria crit1 = new Criteria(new Column("THRESHOLDOBJECTS", "IS_AT_ENABLED"), new String("true"), QueryConstants.EQUAL);
        Criteria crit2 = null;
        if (selectedMonitor.equalsIgnoreCase("cpuutilization")) {
            crit2 = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*CPUUtilization*", QueryConstants.LIKE);
        } else if (selectedMonitor.equalsIgnoreCase("memoryutilization")) {
            crit2 = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*MemoryUtilization*", QueryConstants.LIKE);
        }
        selQ.setCriteria(crit1.and(crit2));
        DataObject outputDO = DataAccess.get(selQ);
        return outputDO;
    }

    /**
     * Method to set the AT status of the device package graphs of the given
     * monitor.
     *
     * @param selectedMonitor monitor to be considered
     * @param isAtEnabled status of AT to be set
     * @throws DataAccessException on failure
     */
    protected void updateAdaptiveThresholdsForDevicePackage(String selectedMonitor, Boolean isAtEnabled) throws DataAccessException {
        // The GRAPHDETAILS join lets the criterion on graph name decide which DevicePackageToGraph
        // rows change.
        UpdateQueryImpl updateQry = new UpdateQueryImpl("DevicePackageToGraph"); //No I18N
        Criteria crit = null;
        if (selectedMonitor.equalsIgnoreCase("cpuutilization")) {
            crit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*CPUUtilization*", QueryConstants.LIKE);
        } else if (selectedMonitor.equalsIgnoreCase("memoryutilization")) {
            crit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*MemoryUtilization*", QueryConstants.LIKE);
        }
        Join join = new Join("DevicePackageToGraph", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN);
        updateQry.addJoin(join);
        updateQry.setCriteria(crit);
        updateQry.setUpdateColumn("IS_AT_ENABLED", isAtEnabled);
        DataAccess.update(updateQry);
        OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] updated devicepackage variable to " + isAtEnabled + " for " + selectedMonitor);
    }

    /**
     * Method to set the AT status of all CPU and memory related device
     * package graphs.
     *
     * @param isAtEnabled status of AT to be set
     * @throws DataAccessException on failure
     */
    protected void updateAdaptiveThresholdsForDevicePackage(Boolean isAtEnabled) throws DataAccessException {
        // Changes both CPU and memory device graphs in one update by OR-ing the two name patterns.
        UpdateQueryImpl updateQry = new UpdateQueryImpl("DevicePackageToGraph"); //No I18N
        Criteria cpuCrit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*CPUUtilization*", QueryConstants.LIKE);
        Criteria memCrit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*MemoryUtilization*", QueryConstants.LIKE);
        Criteria crit = cpuCrit.or(memCrit);
        Join join = new Join("DevicePackageToGraph", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN);
        updateQry.addJoin(join);
        updateQry.setCriteria(crit);
        updateQry.setUpdateColumn("IS_AT_ENABLED", isAtEnabled);
        DataAccess.update(updateQry);
        OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] updated devicepackage variable to " + isAtEnabled + " for all cpu and memory ");
    }

    /**
     * Method to check if the given graph is custom or not
     *
     * @param graphName name of graph
     * @return true is custom else false
     */
    public boolean isCustomGraph(String graphName) {
        // True when some CustomGraph row's graph has exactly this name; false when there is none
        // or the query fails.
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("CustomGraph"));
            sq.addSelectColumn(new Column("CustomGraph", "GRAPHID"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
            sq.setCriteria(new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphName, QueryConstants.EQUAL));
            Join join = new Join("CustomGraph", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            DataObject dObj = DataAccess.get(sq);
            if (dObj == null || dObj.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the ISMULTIPLEPOLLEDDATA text of the first matching PD, or "false" when none matches
     * or the query fails. The two named CPU policies return "false" without querying.
     */
    protected String isMultiplePD(String pdName, String pdAgent, String pdPolicy) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String isMultiplePD = "false";
        if (pdPolicy.equalsIgnoreCase("WMI-CPUUtilization") || pdPolicy.equalsIgnoreCase("Win-CPUUtilization")) {
            return isMultiplePD;
        }
        try {
            String query = "select ISMULTIPLEPOLLEDDATA from PolledData where NAME=? and AGENT=? and POLICYNAME=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, pdName);
            stmt.setString(2, pdAgent);
            stmt.setString(3, pdPolicy);
            rs = stmt.executeQuery();
            if (rs.next()) {
                isMultiplePD = rs.getString(1);
            }
        } catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return isMultiplePD;
    }

    /**
     * Method to get type of graph (graphType/NodeType)
     *
     * @param graphID id of graph
     * @return actual type of graph
     */
    protected String getGraphType(Long graphID) {
        // Defaults to "node", replaced by the GRAPHTYPENAME of the graph's type when one is found.
        String graphType = "node";
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHTYPEID"));
            sq.addSelectColumn(new Column("GRAPHTYPE", "*"));
            sq.setCriteria(new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), graphID, QueryConstants.EQUAL));
            Join join = new Join("GRAPHDETAILS", "GRAPHTYPE", new String[]{"GRAPHTYPEID"}, new String[]{"GRAPHTYPEID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            DataObject dObj = DataAccess.get(sq);
            if (dObj != null && !dObj.isEmpty()) {
                Row r = dObj.getFirstRow("GRAPHTYPE");
                if (r != null) {
                    graphType = (String) r.get("GRAPHTYPENAME");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return graphType;
    }

    /**
     * True when at least one PD with this name, agent and policy has an ATDETAILS row. The agent
     * is bound second to match the order of the query's placeholders.
     */
    protected boolean isAtEnabledForPD(String moName, String pdName, String pdPolicy) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isAtEnabled = false;
        try {
            String query = "select count(*) as count from PolledData pd INNER JOIN ATDETAILS atd on pd.ID=atd.POLLID where NAME=? and AGENT=? and POLICYNAME=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, pdName);
            stmt.setString(2, moName);
            stmt.setString(3, pdPolicy);
            rs = stmt.executeQuery();
            if (rs.next()) {
                if (rs.getLong(1) > 0) {
                    isAtEnabled = true;
                }
            }
        } catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return isAtEnabled;
    }

    /**
     * Method to identify whether the given pd is AT Enabled or not
     *
     * @param pdID ID of the PD to be checked for
     * @returns true if the pd is AT Enabled else false
     */
    public boolean isAtEnabledForPD(Long pdID) {
        // Counts ATDETAILS rows joined to this PD ID; any row counts as enabled, whether or not a
        // model exists yet.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isAtEnabled = false;
        try {
            String query = "select count(*) as count from PolledData pd INNER JOIN ATDETAILS atd on pd.ID=atd.POLLID where pd.ID=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, pdID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                if (rs.getLong(1) > 0) {
                    isAtEnabled = true;
                }
            }
        } catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return isAtEnabled;
    }

    /**
     * Same count without the policy condition, so any PD of that name on the device counts.
     */
    protected boolean isAtEnabledForStatPD(String moName, String pdName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isAtEnabled = false;
        try {
            String query = "select count(*) as count from PolledData pd INNER JOIN ATDETAILS atd on pd.ID=atd.POLLID where NAME=? and AGENT=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, pdName);
            stmt.setString(2, moName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                if (rs.getLong(1) > 0) {
                    isAtEnabled = true;
                }
            }
        } catch (NmsStorageException | UserTransactionException | SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return isAtEnabled;
    }

    // Reverts or disables the global Adaptive Thresholds configuration depending on the edition and a fresh start
    public void updateAdaptiveThresholdSettings() {
        try {
            // When both edition flags are set, the global adaptive threshold configuration is
            // reverted through AdaptiveThresholdUtil.
            if (NmsUtil.isOPMLiteEdition && NmsUtil.isOPMStandardEdition) {
                AdaptiveThresholdUtil.getInstance().revertGlobalAdaptiveThresholds();
                OpManagerLogger.printLog(1, "[::AdaptiveThresholds::]::globally reverted AT in license check");
            } else if (NmsUtil.isFreshStart() && Integer.parseInt(OpManagerUtil.getInstance().getBuildNumber()) >= AdaptiveThresholdUtil.atReleaseBuild) {
                if (NmsUtil.getServerRole() == 1 || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE || NmsUtil.isOpUtils || NmsUtil.isFWA || NmsUtil.isFWADistributed || NmsUtil.isNCMEE || NmsUtil.isNCM) {
                    // Writes "false" to the SystemSettings row and mirrors it in the settings
                    // cache and in globalDeviation, so code reading either cache sees the change
                    // without a reload.
                    UpdateQueryImpl updateQry = new UpdateQueryImpl("SystemSettings");
                    Criteria crit = new Criteria(new Column("SystemSettings", "PROPNAME"), AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED, QueryConstants.EQUAL);
                    updateQry.setCriteria(crit);
                    updateQry.setUpdateColumn("PROPVAL", "false");
                    DataAccess.update(updateQry);
                    OpManagerServerUtil.systemSettingsProps.put(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED, "false");
                    AdaptiveThresholdUtil.globalDeviation.put("is_at_enabled", Boolean.FALSE);
                    OpManagerLogger.printLog(1, "[::AdaptiveThresholds::]::Disabled Adaptive Thresholds for fresh EXE");
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::AdaptiveThresholds::]::Exception while updating adaptivethresholds settings", e);
        }
    }
}
