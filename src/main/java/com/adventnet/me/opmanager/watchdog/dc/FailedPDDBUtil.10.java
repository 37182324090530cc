package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Database helpers for diagnostic settings, prepared statement parameter
 * binding, polling status and diagnostic history lookups.
 */
public class FailedPDDBUtil { 

    /**
     * Returns an empty Properties rather than null when loading fails. Rows come back sorted by
     * name. A row with a null name or value makes setProperty throw, and the properties read
     * before it are kept.
     */
    public static Properties getDiagnosticSettingsProps() {

        Properties toReturn = new Properties();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("DiagnosticSettings"));
            sqi.addSelectColumn(new Column("DiagnosticSettings", "*"));
            sqi.addSortColumn(new SortColumn("DiagnosticSettings", 
                    "PropName", true));
            DataObject ntServDO = DataAccess.get(sqi);
            Iterator ntRows = ntServDO.getRows("DiagnosticSettings");
            while (ntRows.hasNext()) {
                Row ntRow = (Row) ntRows.next();
                String propName = (String) ntRow.get("PropName");
                String propVal = (String) ntRow.get("PropVal");
                toReturn.setProperty(propName, propVal);
            }
            if (FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1,
                        "DBUtil :: getDiagnosticSettingsProps :: Loaded Properties :: " + toReturn);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getDiagnosticSettingsProps :: Failed to load Loaded:: " + e.getMessage(), e);
        }
        return toReturn;
    }

    /**
     * Inserts a new row and reports false instead of throwing on any failure, including a rejected
     * insert.
     */
    public static boolean addDiagnosticSettingsProps(String propName, String propVal) {

        boolean toRet = false;
        try {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("DiagnosticSettings");
            row.set("PropName", propName);
            row.set("PropVal", propVal);
            dobj.addRow(row);
            DataAccess.add(dobj);

            FailedPDLogger.printLog(1,
                    "DBUtil :: addDiagnosticSettingsProps :: Properties added :: " + propName + "::" + propVal);
            toRet = true;
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: addDiagnosticSettingsProps :: Failed to add Props in DB ::" + propName + "::" + propVal + "::" + e.getMessage(), e);
        }
        return toRet;
    }

    /**
     * Returns true even when no row has this name, because the number of updated rows is not
     * checked. Use the add method for names not yet stored.
     */
    public static boolean updateDiagnosticSettingsPropsInDB(String propName, String propVal) {

        boolean toRet = false;
        try {
            UpdateQuery uqi = new UpdateQueryImpl("DiagnosticSettings");
            uqi.setCriteria(new Criteria(new Column("DiagnosticSettings", "PropName"), propName, 0));
            uqi.setUpdateColumn("PropVal", propVal);
            DataAccess.update(uqi);
            toRet = true;
            FailedPDLogger.printLog(1,
                    "DBUtil :: updateDiagnosticSettingsProps :: Properties Updated :: " + propName + "::" + propVal);
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: updateDiagnosticSettingsProps :: Failed to Update ::" + propName + "::" + propVal + "::" + e.getMessage(), e);
        }
        return toRet;
    }

    // Binds the values in insertion order; each key's prefix (string, long, int) picks the setter.
    public static void setPreparedStatementValues(PreparedStatement ps, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        try {
            Set<String> paramsSet = params.keySet();
            int i = 1;
            String value = null;
            // A key whose lowercase form starts with none of the three prefixes is skipped without
            // using up a placeholder index. A value that fails to parse stops binding at that
            // point, and the error is only logged, never thrown, so the statement can run with
            // unbound placeholders.
            for (String paramType : paramsSet) {
                value = params.get(paramType);
                if (paramType.toLowerCase().startsWith("string")) {
                    ps.setString(i++, value);
                } else if (paramType.toLowerCase().startsWith("long")) {
                    ps.setLong(i++, Long.parseLong(value));
                } else if (paramType.toLowerCase().startsWith("int")) {
                    ps.setInt(i++, Integer.parseInt(value));
                }
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: setPreparedStatementValues :: Failed to Update params::" + params, e);
        }
    }

    /**
     * Every value is bound as a string, at index 1, 2, 3 and so on, in list order.
     */
    public static void setPreparedStatementStringValues(PreparedStatement ps, List<String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        try {
            int i = 1;
            for (String value : params) {
                ps.setString(i++, value);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: setPreparedStatementStringValues :: Failed to Update params::" + params, e);
        }
    }

    /**
     * Close failures are ignored so that cleanup never hides the original result.
     */
    private void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
        }
    }

    private void closeResultSetAndPreparedStmt(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A failure to return the statement to the pool is logged to the poll error log rather than
     * thrown.
     */
    private void returnPreparedStatement(PreparedStatementWrapper preSt) {
        try {
            if (preSt != null) {
                NmsUtil.relapi.returnPreparedStatement(preSt);
            }
        } catch (Exception e) {
            NmsLogMgr.POLLERR.fail(e.getMessage(), e);
        }
    }

    public Map getDeviceMonitorsStatus(String nameOfTheMO, String monitorType) {
        // A version of -1 and null match properties mean "not applicable". They are only safe for
        // types that do not read them.
        return getDeviceMonitorsStatus(nameOfTheMO, monitorType, -1, null);
    }

    public Map getDeviceMonitorsStatus(String nameOfTheMO, String monitorType, int exchangeVersion) {
        return getDeviceMonitorsStatus(nameOfTheMO, monitorType, exchangeVersion, null);
    }

    public Map getDeviceMonitorsStatus(String nameOfTheMO, String monitorType, Properties mssqlMatchProps) {
        return getDeviceMonitorsStatus(nameOfTheMO, monitorType, -1, mssqlMatchProps);
    }

    public Map getDeviceMonitorsStatus(String nameOfTheMO, String monitorType, int exchangeVersion, Properties mssqlMatchProps) {

        StringBuilder query = new StringBuilder("Select pd.id,fpd.status from PolledData pd ");
        // Values are bound in iteration order, so this must stay a LinkedHashMap. A HashMap could
        // reorder the keys and put the values on the wrong placeholders.
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<Long, Long> toReturn = new HashMap<Long, Long>();

        switch (monitorType) {
            case "PerformanceMonitors":
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID WHERE NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') and ADGRAPHS.GRAPHID is NULL and XCHGMONITORS.GRAPHID is NULL and MSSQLGRAPHS.GRAPHID is NULL and PROTOCOL not in ('SCRIPT','INTF','SPOLL') ");
                break;
            case "ADMonitors":
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID WHERE ADGRAPHS.GRAPHID is not NULL ");
                break;
            case "ExchangeMonitors":
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID WHERE XCHGMONITORS.GRAPHID is not NULL and XCHGMONITORS.version=? ");
                params.put("intVersion", String.valueOf(exchangeVersion));
                break;
            case "MSSQLMonitors":
                // This runs outside the try block. For MSSQLMonitors, a null or empty
                // mssqlMatchProps throws to the caller instead of returning an empty map. Only the
                // first key is used, as a column name, and its value becomes the LIKE pattern.
                String[] str = mssqlMatchProps.keySet().toArray(new String[0]);
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID WHERE MSSQLGRAPHS.GRAPHID is not NULL and ").append(str[0]).append(" LIKE ?");
                params.put("stringParam", mssqlMatchProps.getProperty(str[0]));
                break;
            case "ScriptMonitors":
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid WHERE PROTOCOL = 'SCRIPT' ");
                break;
            default:
                // An unknown monitor type returns an empty map without touching the database.
                return toReturn;
        }
        // Every case leaves the agent placeholder last. Any new case must add its own parameters
        // before the agent value is put into params.
        query.append("and pd.agent=?");

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement(query.toString());
            // This is added after any case-specific parameter so it binds to the trailing agent
            // placeholder. For ExchangeMonitors the version goes to index 1 and the agent to index
            // 2.
            params.put("stringOne", nameOfTheMO);
            setPreparedStatementValues(ps, params);
            rs = getResultSet(ps);
            while (rs.next()) {
                Long pollID = rs.getLong(1);
                // Poll ids already queued for removal are left out, so callers never see status
                // for data that is about to be deleted.
                if (!FailedPDCacheHandler.isPDstoRemoveContains(pollID)) {
                    toReturn.put(pollID, rs.getLong(2));
                }
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getDeviceMonitorsStatus :: " + nameOfTheMO + " : " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    public Map getDeviceInterfacesStatus(String nameOfTheMO) {

        String query = "Select si.name,fpd.status,pd.id from PolledData pd INNER JOIN FailedPollData fpd on pd.id=fpd.pollid INNER JOIN SnmpInterface si on pd.parentobj=si.name where agent=?";
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, Long> toReturn = new HashMap<String, Long>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            params.put("stringOne", nameOfTheMO);
            setPreparedStatementValues(ps, params);
            rs = getResultSet(ps);

            while (rs.next()) {
                Long pollID = rs.getLong(3);
                if (!FailedPDCacheHandler.isPDstoRemoveContains(pollID)) {
                    // Results are keyed by interface name, so a later row for the same name
                    // overwrites an earlier one. The poll id is read only for the removal check.
                    toReturn.put(rs.getString(1), rs.getLong(2));
                }
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getInterfacesStatus :: " + nameOfTheMO + " : " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    public Map getMonitorDiagnosticInfo(String monitorType, long monitorID, boolean requiresAllData) {
        Map toReturn = new HashMap();
        long starttime = -1;
        String lastSuccessPollDateTime = "";
        Map<String, String> params = new LinkedHashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = "";

        try {
            if ("monitor".equals(monitorType)) {
                query = "Select startTime,failureReason,protocol from FailedPolldata fpd inner join PolledData pd on pd.id=fpd.pollid where pollId = ?";
                ps = NmsUtil.relapi.getConnection().prepareStatement(query);
                params.put("longOne", String.valueOf(monitorID));
                setPreparedStatementValues(ps, params);
                rs = getResultSet(ps);
                // If no failure row exists, the status keys are absent, but the history is still
                // added.
                if (rs.next()) {
                    starttime = rs.getLong("startTime");
                    lastSuccessPollDateTime = ReportUtil.getInstance().formatDefaultTime(starttime);
                    toReturn.put("lastSuccessPollDateTime", lastSuccessPollDateTime);
                    String failureReason = rs.getString("failureReason");
                    toReturn.put("failureReason", failureReason);
                    String protocol = rs.getString("protocol");
                    // Protocols.valueOf throws on a null or unrecognised protocol. The outer catch
                    // then skips the history lookup on line 294, so the map holds only what was
                    // already put.
                    String docPageLink = getDocPageLinkForFailureReason(Protocols.valueOf(protocol.toUpperCase()), failureReason);
                    toReturn.put("docPageLink", docPageLink);
                }
                toReturn.putAll(getDiagnosticHistoryOfMonitor(monitorID, requiresAllData));
            } else {
                // Each subquery must yield at most one row for the "=" comparison. If there are
                // several, the database raises an error and only the log records it.
                query = "Select startTime,failureReason from FailedPolldata where pollId = (select id from PolledData where parentObj = (select name from ManagedObject where moid = ?))";
                ps = NmsUtil.relapi.getConnection().prepareStatement(query);
                params.put("longOne", String.valueOf(monitorID));
                setPreparedStatementValues(ps, params);
                rs = getResultSet(ps);
                if (rs.next()) {
                    starttime = rs.getLong("startTime");
                    lastSuccessPollDateTime = ReportUtil.getInstance().formatDefaultTime(starttime);
                    toReturn.put("lastSuccessPollDateTime", lastSuccessPollDateTime);
                    String failureReason = rs.getString("failureReason");
                    toReturn.put("failureReason", failureReason);
                    String docPageLink = getDocPageLinkForFailureReason(Protocols.INTF, failureReason);
                    toReturn.put("docPageLink", docPageLink);
                }
                toReturn.putAll(getDiagnosticHistoryOfInterface(monitorID, requiresAllData));
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getMonitorDiagnosticInfo :: " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    private String getDocPageLinkForFailureReason(Protocols protocol, String failureReason) {

        String pageLink = "";
        // A null protocol or reason skips the lookup and returns an empty string.
        if (protocol != null && failureReason != null) {
            try {
                // The link is looked up first by failure reason under the protocol. If none is
                // found, the DEFAULT entry keyed by the protocol's value is used. A protocol with
                // no map of its own throws inside the try, and the result is an empty string.
                if ((pageLink = FailedPDConstants.FAILURE_REASONS_ONLINE_DOCUMENT_LINKS.get(protocol.getValue()).get(failureReason)) == null) {
                    pageLink = FailedPDConstants.FAILURE_REASONS_ONLINE_DOCUMENT_LINKS.get(Protocols.DEFAULT.getValue()).get(protocol.getValue());
                }
            } catch (Exception e) {
                FailedPDLogger.printErr(1,
                        "DBUtil :: Exception :: getDocPageLinkForFailureReason :: " + e.getMessage(), e);
            }
            // This never returns null when both inputs are given. A missing link becomes an empty
            // string.
            return pageLink != null ? pageLink : "";
        }
        return pageLink;
    }

    private Map getDiagnosticHistoryOfMonitor(long pollID, boolean requiresAllData) {
        Map toReturn = new HashMap();
        List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
        toReturn.put("diagnosticHistory", dataList);
        // hasMoreData is present only when the history is limited. Callers asking for all data
        // must not expect the key.
        if (!requiresAllData) {
            toReturn.put("hasMoreData", String.valueOf(Boolean.FALSE));
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = "";

        try {
            String pollAuditTable = FailedPDUtil.getCurrentPollAuditTableName();
            // The audit table name is concatenated into the query, not bound, because placeholders
            // cannot stand for table names.
            query = "select logmessage,logtime,failurereason from " + pollAuditTable + " pa inner join FailedPollData fpd on fpd.pollId=pa.pollId where pa.pollId = ? order by logtime desc";
            // The short form fetches four rows to show three and still detect more. With five
            // history rows stored, four come back, three are listed, and hasMoreData becomes true.
            if (!requiresAllData) {
                if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) {
                    query = "select top 4 logmessage,logtime from " + pollAuditTable + " where pollId = ? order by logtime desc";
                } else {
                    query = "select logmessage,logtime from " + pollAuditTable + " where pollId = ? order by logtime desc limit 4";
                }
            }
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            params.put("longOne", String.valueOf(pollID));
            setPreparedStatementValues(ps, params);
            rs = getResultSet(ps);
            int i = 1;
            while (rs.next()) {
                // A fourth row only signals that more history exists
                if (!requiresAllData && i++ == 4) {
                    toReturn.put("hasMoreData", String.valueOf(Boolean.TRUE));
                    // Returning here still runs the finally block, so the statement and result set
                    // are closed.
                    return toReturn;
                }
                String logMessage = rs.getString(1);
                Long logTime = rs.getLong(2);
                Map<String, String> row = new HashMap<String, String>();
                row.put("timeStamp", ReportUtil.getInstance().formatDefaultTime(logTime));
                row.put("description", logMessage);
                dataList.add(row);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getDiagnosticHistoryOfMonitor :: " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    private Map getDiagnosticHistoryOfInterface(long moID, boolean requiresAllData) {
        Map toReturn = new HashMap();
        List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
        toReturn.put("diagnosticHistory", dataList);
        if (!requiresAllData) {
            toReturn.put("hasMoreData", String.valueOf(Boolean.FALSE));
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = "";

        try {
            String pollAuditTable = FailedPDUtil.getCurrentPollAuditTableName();
            // The history is found through the managed object id. It collects audit rows for every
            // polled data whose parent object is that object's name.
            query = "select logmessage,logtime,failurereason from " + pollAuditTable + " pa inner join FailedPollData fpd on fpd.pollId=pa.pollId inner join PolledData pd on pd.id=fpd.pollId inner join ManagedObject mo on mo.name=pd.parentobj where mo.moid = ? order by logtime desc";
            if (!requiresAllData) {
                if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) {
                    query = "select top 4 logmessage,logtime from " + pollAuditTable + " pa inner join PolledData pd on pd.id=pa.pollId inner join ManagedObject mo on mo.name=pd.parentobj where mo.moid = ? order by logtime desc";
                } else {
                    query = "select logmessage,logtime from " + pollAuditTable + " pa inner join PolledData pd on pd.id=pa.pollId inner join ManagedObject mo on mo.name=pd.parentobj where mo.moid = ? order by logtime desc limit 4";
                }
            }
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            params.put("longOne", String.valueOf(moID));
            setPreparedStatementValues(ps, params);
            rs = getResultSet(ps);
            int i = 1;
            while (rs.next()) {
                // A fourth row only signals that more history exists
                if (!requiresAllData && i++ == 4) {
                    toReturn.put("hasMoreData", String.valueOf(Boolean.TRUE));
                    return toReturn;
                }
                String logMessage = rs.getString(1);
                Long logTime = rs.getLong(2);
                Map<String, String> row = new HashMap<String, String>();
                row.put("timeStamp", ReportUtil.getInstance().formatDefaultTime(logTime));
                row.put("description", logMessage);
                dataList.add(row);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getDiagnosticHistoryOfInterface :: " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    public static List getFailedMonitorInterfaceDevicesList() {
        List<String> failedMonitorDevicesList = new ArrayList<String>();

        // Each agent is listed once, however many of its polled data rows have a matching status.
        String query = "select distinct agent from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where fpd.Status in (6,7)";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            // This query has no parameters, so it is executed directly without binding.
            rs = NmsUtil.relapi.executeQuery(ps);

            while (rs.next()) {
                failedMonitorDevicesList.add(rs.getString("agent"));
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getFailedMonitorInterfaceDevicesList :: " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return failedMonitorDevicesList;
    }

    /**
     * A missing property gives false, because Boolean.valueOf(null) is false. A failed load reads
     * as false in the same way, since the settings loader returns empty properties.
     */
    public static void updateShowPollingStatusColumn() {
        try {
            FailedPDConstants.showPollingStatusColumn = Boolean.valueOf(getDiagnosticSettingsProps().getProperty("showPollingStatusColumn"));
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: updateShowPollingStatusColumn :: " + e.getMessage(), e);
        }
    }
}
