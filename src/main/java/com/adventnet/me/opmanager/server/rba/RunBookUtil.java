/*
 * Reads and writes the stored workflows and the data around them, for the screens and runs that
 * use them. The instance is a lazily made singleton with no fields of its own, so every method
 * works directly on the database. DataAccess and SelectQuery serve the workflow tables, and pooled
 * prepared statements serve the joins with devices, tags, services and execution logs. The JDBC
 * readers log any failure, return whatever they had collected, and release the result set and
 * statement through close. Deleting follows a fixed order in which the IDs needed by the next step
 * are read before the rows holding them go.
 */
package com.adventnet.me.opmanager.server.rba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The workflows as they are stored: RunBook (one row a workflow), its tasks in
 * RunBookTaskAssociation (ASSOCID, RBID, TASKID, TASKNAME, MOID, ISMAINTASK and the NEXT-, ABORT-
 * and FAILASSOCID that follow) with their settings in RunBookTaskAttributes (ASSOCID, ATTRNAME,
 * ATTRVALUE, ISDYNAMIC), the notification profiles that trigger them on alarms
 * (RunBookNotification) and their schedules (RBTaskSchedule, RBTaskScheduleVsElement).
 */
public class RunBookUtil {

    /**
     * Made on the first call to getInstance, which is synchronized so that concurrent first calls
     * share one instance.
     */
    private static RunBookUtil util = null;

    private RunBookUtil() {
    }

    public static synchronized RunBookUtil getInstance() {
        if (util == null) {
            util = new RunBookUtil();
        }
        return util;
    }

    // ------------------------------------------------------------------ workflows

    /**
     * Adds the workflow (wfName, wfDesc, triggerType, triggerDesc, workflowType, userID) and
     * returns its ID.
     */
    public Long addWorkflow(Map wfProp) throws Exception {
        Row row = new Row("RunBook");
        setWorkflowColumns(row, wfProp);
        Object type = wfProp.get("workflowType");
        // workflowType defaults to 2 when absent; a non-numeric value throws NumberFormatException
        // before anything is written.
        row.set("WORKFLOWTYPE", Integer.valueOf(type == null ? 2 : Integer.parseInt(type.toString())));
        if (wfProp.get("userID") != null) {
            row.set("USERID", Long.valueOf(wfProp.get("userID").toString()));
        }
        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(row);
        // The returned DataObject carries the RBID the database generated, which is read back from
        // its first RunBook row.
        dObj = DataAccess.add(dObj);
        return (Long) dObj.getFirstRow("RunBook").get("RBID");
    }

    /**
     * Changes the name, description and trigger of the workflow wfID.
     */
    public void updateWorkflow(HashMap wfProp) throws Exception {
        // wfID must be present; a missing key makes toString throw NullPointerException before any
        // lookup.
        Long wfID = Long.valueOf(wfProp.get("wfID").toString());
        DataObject dObj = getWorkflowForID(wfID.longValue());
        if (dObj.isEmpty()) {
            throw new Exception("No workflow with the ID " + wfID);
        }
        Row row = dObj.getFirstRow("RunBook");
        setWorkflowColumns(row, wfProp);
        dObj.updateRow(row);
        DataAccess.update(dObj);
    }

    /**
     * NAME and DESCRIPTION are always set, so a missing wfName or wfDesc stores null; the trigger
     * columns change only when their keys are given.
     */
    private void setWorkflowColumns(Row row, Map wfProp) {
        row.set("NAME", wfProp.get("wfName"));
        row.set("DESCRIPTION", wfProp.get("wfDesc"));
        if (wfProp.get("triggerType") != null) {
            row.set("TRIGGERTYPE", Integer.valueOf(Integer.parseInt(wfProp.get("triggerType").toString())));
        }
        if (wfProp.get("triggerDesc") != null) {
            row.set("TRIGGERDESCRIPTION", wfProp.get("triggerDesc"));
        }
    }

    /**
     * Deletes the workflow with its tasks, trigger profiles and schedules.
     */
    public void deleteWorkflow(Long wfID) throws Exception {
        // deleteCriteria runs first so the trigger profiles go while RunBookNotification still
        // points to them.
        deleteCriteria(wfID);
        DataObject assocDO = DataAccess.get("RunBookTaskAssociation", new Criteria(new Column("RunBookTaskAssociation", "RBID"), wfID, QueryConstants.EQUAL));
        // The ASSOCIDs are collected before the association rows go, because the attribute rows
        // can be found only through them.
        List<Object> assocIDs = new ArrayList<Object>();
        for (Iterator it = assocDO.getRows("RunBookTaskAssociation"); it.hasNext();) {
            assocIDs.add(((Row) it.next()).get("ASSOCID"));
        }
        if (!assocIDs.isEmpty()) {
            DataAccess.delete(new Criteria(new Column("RunBookTaskAttributes", "ASSOCID"), assocIDs.toArray(), QueryConstants.IN));
            DataAccess.delete(new Criteria(new Column("RunBookTaskAssociation", "RBID"), wfID, QueryConstants.EQUAL));
        }
        DataObject schedDO = DataAccess.get("RBTaskSchedule", new Criteria(new Column("RBTaskSchedule", "RBID"), wfID, QueryConstants.EQUAL));
        // The element rows of each schedule are removed by SCHED_TASK_ID before the schedules
        // themselves, and the RunBook row goes last.
        for (Iterator it = schedDO.getRows("RBTaskSchedule"); it.hasNext();) {
            Object schedID = ((Row) it.next()).get("SCHED_TASK_ID");
            DataAccess.delete(new Criteria(new Column("RBTaskScheduleVsElement", "SCHED_TASK_ID"), schedID, QueryConstants.EQUAL));
        }
        DataAccess.delete(new Criteria(new Column("RBTaskSchedule", "RBID"), wfID, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(new Column("RunBook", "RBID"), wfID, QueryConstants.EQUAL));
    }

    /**
     * Removes the alarm trigger of the workflow: its notification profiles and their links.
     */
    public void deleteCriteria(Long wfID) throws Exception {
        // Profile IDs are read before the RunBookNotification rows are deleted, since after that
        // nothing would lead to the ProfileAssociation and NotificationProfile rows to remove.
        List<Object> profileIDs = getNotificationProfileIDs(wfID);
        DataAccess.delete(new Criteria(new Column("RunBookNotification", "RBID"), wfID, QueryConstants.EQUAL));
        // With no profiles, the two IN deletes are skipped rather than run over an empty array.
        if (!profileIDs.isEmpty()) {
            DataAccess.delete(new Criteria(new Column("ProfileAssociation", "PROFILEID"), profileIDs.toArray(), QueryConstants.IN));
            DataAccess.delete(new Criteria(new Column("NotificationProfile", "PROFILEID"), profileIDs.toArray(), QueryConstants.IN));
        }
    }

    private List<Object> getNotificationProfileIDs(Long wfID) throws Exception {
        List<Object> ids = new ArrayList<Object>();
        DataObject dObj = DataAccess.get("RunBookNotification", new Criteria(new Column("RunBookNotification", "RBID"), wfID, QueryConstants.EQUAL));
        for (Iterator it = dObj.getRows("RunBookNotification"); it.hasNext();) {
            ids.add(((Row) it.next()).get("PROFILEID"));
        }
        return ids;
    }

    public String getWfName(Long wfID) throws Exception {
        DataObject dObj = getWorkflowForID(wfID.longValue());
        return dObj.isEmpty() ? null : (String) dObj.getFirstRow("RunBook").get("NAME");
    }

    /**
     * 0 schedule, 1 alarm criteria, 2 both, 3 none; -1 when there is no such workflow.
     */
    public int getTriggerType(Long wfID) throws Exception {
        DataObject dObj = getWorkflowForID(wfID.longValue());
        if (dObj.isEmpty()) {
            return -1;
        }
        Object type = dObj.getFirstRow("RunBook").get("TRIGGERTYPE");
        // A workflow row whose TRIGGERTYPE is null also gives -1.
        return type == null ? -1 : ((Number) type).intValue();
    }

    public DataObject getWorkflowForID(long wfID) throws Exception {
        return DataAccess.get("RunBook", new Criteria(new Column("RunBook", "RBID"), Long.valueOf(wfID), QueryConstants.EQUAL));
    }

    public DataObject getWfDOForName(String wfName) throws Exception {
        return DataAccess.get("RunBook", new Criteria(new Column("RunBook", "NAME"), wfName, QueryConstants.EQUAL));
    }

    /**
     * The workflow with its alarm trigger profiles and schedules.
     */
    public DataObject getWfDO(Long wfID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("RunBook"));
        sq.addSelectColumn(new Column("RunBook", "*"));
        sq.addSelectColumn(new Column("RunBookNotification", "*"));
        sq.addSelectColumn(new Column("RBTaskSchedule", "*"));
        // Both joins are left joins, so the workflow row comes back even with no trigger profile
        // or schedule; the DataObject is empty when wfID matches nothing.
        sq.addJoin(new Join("RunBook", "RunBookNotification", new String[]{"RBID"}, new String[]{"RBID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("RunBook", "RBTaskSchedule", new String[]{"RBID"}, new String[]{"RBID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("RunBook", "RBID"), wfID, QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    public DataObject getWorkflowsDO() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("RunBook"));
        sq.addSelectColumn(new Column("RunBook", "*"));
        sq.addSortColumn(new SortColumn("RunBook", "NAME", true));
        return DataAccess.get(sq);
    }

    /**
     * True when another workflow (not wfID) has the name.
     */
    public boolean isWorkflowNameExists(String wfName, Long wfID) throws Exception {
        DataObject dObj = getWfDOForName(wfName);
        for (Iterator it = dObj.getRows("RunBook"); it.hasNext();) {
            Row row = (Row) it.next();
            // Example: renaming workflow 7 to a name that only 7 holds gives false; if workflow 9
            // also holds it, true. With wfID null, any row with the name counts.
            if (wfID == null || !wfID.equals(row.get("RBID"))) {
                return true;
            }
        }
        return false;
    }

    public boolean isWorkflowNameExists(String wfName) throws Exception {
        return isWorkflowNameExists(wfName, null);
    }

    /**
     * Every tag given to a workflow, joined by commas.
     */
    public String getTagsAsString() {
        List<String> tags = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Takes only tags of the entity type Workflow, each once and in name order; after a
            // database error the tags read so far are joined, and no tags give an empty string.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT DISTINCT TAGNAME FROM OpManagerTags WHERE ENTITYTYPE=? ORDER BY TAGNAME");
            ps.setString(1, "Workflow");
            rs = ps.executeQuery();
            while (rs.next()) {
                tags.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 2);
        } finally {
            close(rs, ps);
        }
        return String.join(",", tags);
    }

    // ------------------------------------------------------------------ tasks

    /**
     * The kinds of task by tag: OpManagerTag, RunBookTag, RunBookTaskDefinition and, where
     * present, RunBookEvaluatorTask and RBTaskSupportedDevices.
     */
    public DataObject getAllTasksDO() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("OpManagerTag"));
        sq.addSelectColumn(new Column("OpManagerTag", "*"));
        sq.addSelectColumn(new Column("RunBookTag", "*"));
        sq.addSelectColumn(new Column("RunBookTaskDefinition", "*"));
        sq.addSelectColumn(new Column("RunBookEvaluatorTask", "*"));
        sq.addSelectColumn(new Column("RBTaskSupportedDevices", "*"));
        // The inner joins keep only tags that have task definitions; the left joins keep
        // definitions that have no evaluator or supported-device rows.
        sq.addJoin(new Join("OpManagerTag", "RunBookTag", new String[]{"TAGID"}, new String[]{"TAGID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("RunBookTag", "RunBookTaskDefinition", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("RunBookTaskDefinition", "RunBookEvaluatorTask", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("RunBookTaskDefinition", "RBTaskSupportedDevices", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        return DataAccess.get(sq);
    }

    /**
     * Whether a kind of task is offered on this server: a task limited to the editions listed in
     * its EDITIONS (central, probe, NCM, flow analysis) is left out elsewhere.
     */
    public boolean customizeTaskForSetup(Row rbTaskRow) {
        // A null row or an empty EDITIONS column means the task is offered on every server.
        if (rbTaskRow == null || rbTaskRow.get("EDITIONS") == null) {
            return true;
        }
        String editions = rbTaskRow.get("EDITIONS").toString();
        // The first true flag in this order decides the edition, with OpManager when none is set.
        String current = NmsUtil.isMSPCentral ? "MSPCentral" : NmsUtil.isMSPProbe ? "MSPProbe" : NmsUtil.isNCM ? "NCM" : NmsUtil.isNetFlow ? "NetFlow" : "OpManager";
        // Example: EDITIONS "OpManager, NCM" on a server where isNCM is the first true flag gives
        // current "NCM", which matches " NCM" after trimming and ignoring case, so the task is
        // offered.
        for (String ed : editions.split(",")) {
            if (ed.trim().equalsIgnoreCase(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The workflow for export: name, description, trigger and its tasks (each with its kind,
     * name, position and settings, the empty ones left out, as the export writes values only);
     * empty when there is no such workflow.
     */
    public Map getWfMap(long wfID) throws Exception {
        Map wfMap = new LinkedHashMap();
        DataObject wfDO = getWorkflowForID(wfID);
        // Unlike getWorkFlowMap, a missing workflow gives an empty map, not null.
        if (wfDO.isEmpty()) {
            return wfMap;
        }
        Row wfRow = wfDO.getFirstRow("RunBook");
        wfMap.put("name", wfRow.get("NAME"));
        wfMap.put("description", wfRow.get("DESCRIPTION"));
        wfMap.put("triggerType", String.valueOf(wfRow.get("TRIGGERTYPE")));
        List<Map> tasks = getTaskList(Long.valueOf(wfID));
        for (Map task : tasks) {
            // removeIf on values() removes whole entries from the backing map; the attributes and
            // dynamicVariables maps are never null here, since getTaskList always puts them, so
            // the casts below always find a map.
            task.values().removeIf(v -> v == null);
            ((Map) task.get("attributes")).values().removeIf(v -> v == null);
            ((Map) task.get("dynamicVariables")).values().removeIf(v -> v == null);
        }
        wfMap.put("tasks", tasks);
        wfMap.values().removeIf(v -> v == null);
        return wfMap;
    }

    /**
     * The tasks of the workflow for its editor, with its name and description; null when there
     * is no such workflow.
     */
    public HashMap getWorkFlowMap(Long wfID) throws Exception {
        // Returns null for a missing workflow, where getWfMap returns an empty map; task values
        // are kept as stored, nulls included.
        DataObject wfDO = getWorkflowForID(wfID.longValue());
        if (wfDO.isEmpty()) {
            return null;
        }
        Row wfRow = wfDO.getFirstRow("RunBook");
        HashMap wfMap = new HashMap();
        wfMap.put("wfID", wfID);
        wfMap.put("wfName", wfRow.get("NAME"));
        wfMap.put("wfDescription", wfRow.get("DESCRIPTION"));
        wfMap.put("triggerType", String.valueOf(wfRow.get("TRIGGERTYPE")));
        wfMap.put("tasks", getTaskList(wfID));
        return wfMap;
    }

    private List<Map> getTaskList(Long wfID) throws Exception {
        List<Map> tasks = new ArrayList<Map>();
        SelectQuery sq = new SelectQueryImpl(new Table("RunBookTaskAssociation"));
        sq.addSelectColumn(new Column("RunBookTaskAssociation", "*"));
        sq.addSelectColumn(new Column("RunBookTaskAttributes", "*"));
        // The left join keeps tasks that have no settings, and the sort by ASSOCID gives the
        // editor and the export a fixed task order.
        sq.addJoin(new Join("RunBookTaskAssociation", "RunBookTaskAttributes", new String[]{"ASSOCID"}, new String[]{"ASSOCID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("RunBookTaskAssociation", "RBID"), wfID, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn("RunBookTaskAssociation", "ASSOCID", true));
        DataObject dObj = DataAccess.get(sq);
        for (Iterator it = dObj.getRows("RunBookTaskAssociation"); it.hasNext();) {
            Row row = (Row) it.next();
            Map task = new LinkedHashMap();
            task.put("associationID", row.get("ASSOCID"));
            task.put("taskID", row.get("TASKID"));
            task.put("taskName", row.get("TASKNAME"));
            task.put("moID", row.get("MOID"));
            task.put("isMainTask", row.get("ISMAINTASK"));
            task.put("nextTask", row.get("NEXTASSOCID"));
            task.put("abortTask", row.get("ABORTASSOCID"));
            task.put("failTask", row.get("FAILASSOCID"));
            Map attrs = new LinkedHashMap();
            Map dynVars = new LinkedHashMap();
            // getRows with the association row yields only the attribute rows joined to it; a
            // repeated ATTRNAME overwrites the earlier value, and null values stay null here,
            // unlike RunBook.constructRunBook, which stores an empty string.
            for (Iterator ai = dObj.getRows("RunBookTaskAttributes", row); ai.hasNext();) {
                Row attr = (Row) ai.next();
                (Boolean.TRUE.equals(attr.get("ISDYNAMIC")) ? dynVars : attrs).put(attr.get("ATTRNAME"), attr.get("ATTRVALUE"));
            }
            task.put("attributes", attrs);
            task.put("dynamicVariables", dynVars);
            tasks.add(task);
        }
        return tasks;
    }

    // ------------------------------------------------------------------ devices and triggers

    /**
     * Devices the workflow's schedules run on, name to display name.
     */
    public Map getAssocDevicesForSchedule(Long wfID) {
        // Only the single placeholder is bound, with the workflow ID.
        return getDevices("SELECT DISTINCT mo.NAME, mo.DISPLAYNAME FROM RBTaskSchedule s JOIN RBTaskScheduleVsElement se ON s.SCHED_TASK_ID=se.SCHED_TASK_ID JOIN ManagedObject mo ON mo.MOID=se.MOID WHERE s.RBID=?", wfID);
    }

    /**
     * Devices whose alarms trigger the workflow, name to display name.
     */
    public Map getAssocDevicesForCriteria(Long wfID) {
        // Alarm profiles link to devices by name: ProfileAssociation.AGENT is matched against
        // ManagedObject.NAME, not MOID.
        return getDevices("SELECT DISTINCT mo.NAME, mo.DISPLAYNAME FROM RunBookNotification rn JOIN ProfileAssociation pa ON rn.PROFILEID=pa.PROFILEID JOIN ManagedObject mo ON mo.NAME=pa.AGENT WHERE rn.RBID=?", wfID);
    }

    private Map getDevices(String query, Long wfID) {
        // Keyed by device name in query order, so rows with the same name leave one entry; after a
        // database error the entries read so far are returned.
        Map devices = new LinkedHashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setLong(1, wfID.longValue());
            rs = ps.executeQuery();
            while (rs.next()) {
                devices.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 2);
        } finally {
            close(rs, ps);
        }
        return devices;
    }

    /**
     * The workflows that run on the device, by ID: rbID, name, description and triggerType.
     */
    public Map<String, Properties> getAssociatedWorkflows(String deviceName) {
        Map<String, Properties> workflows = new LinkedHashMap<String, Properties>();
        // The device name is bound twice, once for each subquery; the OR lets a workflow triggered
        // by schedule, alarm or both appear once.
        String query = "SELECT DISTINCT rb.RBID, rb.NAME, rb.DESCRIPTION, rb.TRIGGERTYPE FROM RunBook rb WHERE rb.RBID IN "
                + "(SELECT s.RBID FROM RBTaskSchedule s JOIN RBTaskScheduleVsElement se ON s.SCHED_TASK_ID=se.SCHED_TASK_ID JOIN ManagedObject mo ON mo.MOID=se.MOID WHERE mo.NAME=?) "
                + "OR rb.RBID IN (SELECT rn.RBID FROM RunBookNotification rn JOIN ProfileAssociation pa ON rn.PROFILEID=pa.PROFILEID WHERE pa.AGENT=?)";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, deviceName);
            ps.setString(2, deviceName);
            rs = ps.executeQuery();
            while (rs.next()) {
                Properties p = new Properties();
                p.put("rbID", String.valueOf(rs.getLong(1)));
                p.put("name", rs.getString(2));
                p.put("description", rs.getString(3) == null ? "" : rs.getString(3));
                // JDBC getInt returns 0 for SQL NULL, so a null TRIGGERTYPE appears here as "0"; a
                // null description becomes "".
                p.put("triggerType", String.valueOf(rs.getInt(4)));
                // Keyed by RBID as a string, in the order the rows arrive.
                workflows.put(String.valueOf(rs.getLong(1)), p);
            }
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 2);
        } finally {
            close(rs, ps);
        }
        return workflows;
    }

    /**
     * Names of the notification profiles that run workflows on alarms of the device.
     */
    public Vector getAssociatedWfProfiles(String source) {
        Vector profiles = new Vector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Profiles are matched to the device by AGENT, its name, as in
            // getAssocDevicesForCriteria.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT DISTINCT np.PROFILENAME FROM RunBookNotification rn JOIN NotificationProfile np ON rn.PROFILEID=np.PROFILEID JOIN ProfileAssociation pa ON pa.PROFILEID=rn.PROFILEID WHERE pa.AGENT=?");
            ps.setString(1, source);
            rs = ps.executeQuery();
            while (rs.next()) {
                profiles.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 2);
        } finally {
            close(rs, ps);
        }
        return profiles;
    }

    /**
     * A device that the suite's other products manage is not in this server's topology.
     */
    public boolean isExternalMO(String moID) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT MOID FROM ManagedObject WHERE MOID=?");
            // A moID that is not a number throws NumberFormatException, which is caught and gives
            // false, as any database error does; the result is true only when the query runs and
            // finds no ManagedObject row.
            ps.setLong(1, Long.parseLong(moID));
            rs = ps.executeQuery();
            return !rs.next();
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 2);
            return false;
        } finally {
            close(rs, ps);
        }
    }

    /**
     * Details of a device of the suite's other products; they are asked through the suite, which
     * is not installed here, so there are none.
     */
    public JSONObject getExternalMODetails(String moID, String deviceName) {
        // Every call logs at level 4 and returns null, so callers must handle null.
        OpManagerLogger.RBA_OUT.log("No details for the external device " + deviceName + " (" + moID + "): the suite does not answer", 4);
        return null;
    }

    /**
     * Windows services by display name, each once: name, serviceName and fullDisplayName.
     */
    public Vector getAllServicesByUniqueDispName() {
        Vector services = new Vector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Grouping by display name gives one row per name; MIN keeps the lowest serviceName
            // among services sharing that name, so only that one is offered.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT name, MIN(serviceName) FROM NTServicesDefinition GROUP BY name ORDER BY name");
            rs = ps.executeQuery();
            while (rs.next()) {
                Properties p = new Properties();
                p.setProperty("name", rs.getString(1));
                p.setProperty("serviceName", rs.getString(2));
                p.setProperty("fullDisplayName", rs.getString(1));
                services.add(p);
            }
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 2);
        } finally {
            close(rs, ps);
        }
        return services;
    }

    // ------------------------------------------------------------------ execution

    /**
     * Logs of the execution so far, oldest first: taskName, deviceName, logSeverity, logTime and
     * logMessage.
     */
    public List<Map> getLoggedDetails(Long moID, Long rbID, Long executionID) {
        List<Map> logs = new ArrayList<Map>();
        // Table names are read from RBDynamicTables at call time and joined into the SQL text,
        // because parameters can bind values but not table names; the execution ID is the only
        // bound value.
        String taskLog = RBDynamicTables.task_log.currentTable;
        String logDetails = RBDynamicTables.log_details.currentTable;
        // The left join keeps log lines whose device has no ManagedObject row, with a null
        // deviceName; LOGID breaks ties between lines with the same LOGTIME.
        String query = "SELECT tl.TASKNAME, mo.DISPLAYNAME, ld.LOGSEVERITY, ld.LOGTIME, ld.LOGMESSAGE FROM " + taskLog + " tl JOIN " + logDetails
                + " ld ON tl.LOGID=ld.LOGID LEFT JOIN ManagedObject mo ON mo.MOID=tl.MOID WHERE tl.EXECUTIONID=? ORDER BY ld.LOGTIME, ld.LOGID";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setLong(1, executionID.longValue());
            rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, String> log = new HashMap<String, String>();
                log.put("taskName", rs.getString(1));
                log.put("deviceName", rs.getString(2));
                log.put("logSeverity", String.valueOf(rs.getInt(3)));
                log.put("logTime", String.valueOf(rs.getTimestamp(4)));
                log.put("logMessage", rs.getString(5));
                logs.add(log);
            }
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 2);
        } finally {
            close(rs, ps);
        }
        return logs;
    }

    /**
     * Shows the message on the Windows host (msg * /SERVER:host): cmd, exitCode (Integer) and
     * cmdOutput.
     */
    public Properties sendPopup(Properties reqProp) {
        Properties resp = new Properties();
        // The command is passed as a list with no shell, so the message reaches msg as one
        // argument whatever it contains.
        List<String> cmd = new ArrayList<String>();
        cmd.add("msg");
        cmd.add("*");
        cmd.add("/SERVER:" + reqProp.getProperty("ipAddress"));
        cmd.add(reqProp.getProperty("message", ""));
        resp.setProperty("cmd", String.join(" ", cmd));
        StringBuilder out = new StringBuilder();
        int exitCode = -1;
        try {
            // redirectErrorStream merges error output into the same stream, so one reader collects
            // both.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // The output is read to its end before waiting, so the child cannot block on a
                // full pipe; the 60-second limit therefore starts only after the output stream
                // closes.
                while ((line = br.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
            if (p.waitFor(60, TimeUnit.SECONDS)) {
                exitCode = p.exitValue();
            } else {
                // After a timeout, or when the process cannot start, exitCode stays -1.
                p.destroy();
                out.append("Timed out");
            }
        } catch (Exception e) {
            out.append(e.getMessage());
        }
        // exitCode is stored as an Integer with put, so getProperty returns null for it; callers
        // must read it with get.
        resp.put("exitCode", Integer.valueOf(exitCode));
        resp.setProperty("cmdOutput", out.toString());
        return resp;
    }

    /**
     * The result set is closed before its statement, and any error while closing is dropped.
     */
    private static void close(ResultSet rs, PreparedStatement ps) {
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
}
