/*
 * Serves the workflow (run book) API: creating, updating, importing, exporting and deleting
 * workflows, listing them with their tasks, devices and triggers, and starting runs on devices.
 * Each public method reads request parameters, checks them, and answers through params.resp;
 * getResponseData turns a numeric error code plus a value stored in params.resp.prop into a
 * localized error message. A run is started by building a TaskInput, calling
 * ExecuteRunBook.initialize on the request thread to get an execution ID, and handing execute to a
 * background thread. getWorkflowExecutionStatus polls ExecuteRunBook.currentJobs and reads the log
 * tables through executionLogs and updateTaskLog once a run is no longer in that map. Successful
 * create, update, delete and device changes write an audit entry, and import audits failures too.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.OpManagerTags;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.rba.ExecuteRunBook;
import com.adventnet.me.opmanager.server.rba.RBDynamicTables;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookUtil;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.task.ExecuteNCMTasks;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.RunBookLogs;
import com.adventnet.me.opmanager.server.service.NTServicesUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.server.util.WindowsMgmtUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.util.ConvertToAndFromXML;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.tomcat.util.codec.binary.Base64;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkflowApiHandler extends DefaultAPIHandler {

    /**
     * Rejects workflow names containing backslash, slash, colon, asterisk, question mark, double
     * quote, backtick, angle brackets, pipe, ampersand, semicolon, percent or hash. Callers use
     * find(), so a single such character anywhere fails the check; for example "Reboot;Now" is
     * refused.
     */
    Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#]");
    /**
     * Fault manager that triggerWorkflowToAlarm uses to resolve alarm IDs to the entity they were
     * raised on.
     */
    FaultMgr fmgr = EventMgr.getFaultMgr();

    /**
     * Answers with the workflow name as headerName and, for known trigger types, the devices tied
     * to the workflow. Types 0 and 2 both read the schedule's device list and type 1 reads the
     * criteria list. Any other type leaves defaultDevices null, so that key is left out of the
     * JSON rather than sent empty. A missing or non-numeric wfID makes Long.valueOf throw before
     * anything is sent.
     */
    public void showDevicesForWorkflow(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map toRet = new HashMap();
        Long wfID = Long.valueOf(request.getParameter("wfID"));
        RunBookUtil rbUtil = RunBookUtil.getInstance();
        int triggerType = rbUtil.getTriggerType(wfID);
        Map defaultDevices = null;
        switch (triggerType) {
            case 0:
                defaultDevices = rbUtil.getAssocDevicesForSchedule(wfID);//used to get the devices available for schedule type trigger
                break;
            case 1:
                defaultDevices = rbUtil.getAssocDevicesForCriteria(wfID);//used to get the devices available for criteria type trigger
                break;
            case 2:
                defaultDevices = rbUtil.getAssocDevicesForSchedule(wfID);//used to get the devices available for scheduleCriteria type trigger
                break;
        }
        toRet.put("headerName", rbUtil.getWfName(wfID));
        if (defaultDevices != null) {
            toRet.put("defaultDevices", defaultDevices);
        }
        // util.mapToJSON serializes the whole map, including the nested device map, into the
        // response body.
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }
    
    /**
     * Starts one run of workflow wfID for each value in the comma-separated deviceName list and
     * answers with the execution IDs in the same order. The checks run in a fixed order,
     * deviceName then wfID then triggerType, and the first failure returns. An absent parameter
     * gives 5003 and an empty or non-numeric one gives 5009, with the parameter's name put in
     * params.resp.prop for the message.
     */
    public void executeWorkflow(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String wfID = request.getParameter("wfID");
        String deviceName = request.getParameter("deviceName");
        String triggerType = request.getParameter("triggerType");
        //Error Handling
        if(deviceName==null){
            // getResponseData reads the params entry to fill the missing-parameter text, so it has
            // to be set before the call.
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if("".equals(deviceName)){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if(wfID==null){
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // The empty-string test runs first, so util.isNumber is only asked about non-empty text.
        if("".equals(wfID) || !util.isNumber(wfID)){
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if(triggerType==null){
            params.resp.prop.put("params", "triggerType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if("".equals(triggerType) || !util.isNumber(triggerType)){
            params.resp.prop.put("params", "triggerType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        List toRet = new ArrayList();
        String[] deviceArr = deviceName.split(",");
        int i = 0;
        final int MAX_POOL_SIZE = 7;
        // A fixed pool of seven threads limits how many runs from this request execute at once.
        // With ten devices, seven start and three wait in the pool's queue.
        ExecutorService executor = Executors.newFixedThreadPool(MAX_POOL_SIZE);
        // Each value is parsed as a number and used directly as tInput.moID; for example "301,302"
        // becomes the two runs for MO 301 and MO 302.
        long[] moidArr = OpmCommonUtil.getInstance().getStringArrAsLongArr(deviceArr);
        for (long moID : moidArr) {
            // Each device gets its own TaskInput, so runs share no trigger state.
            TaskInput tInput = new TaskInput(Integer.parseInt(triggerType));
            tInput.rbID = Long.parseLong(wfID);
            tInput.moID = moID;
            final ExecuteRunBook execRB = new ExecuteRunBook(tInput);
            // initialize runs on the request thread, so every execution ID exists and can be
            // returned for polling before execute is queued. Two devices therefore yield a JSON
            // list of two IDs.
            Long executionID = execRB.initialize();
            toRet.add(executionID);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only NoDataFoundException is caught and logged here. Callers follow a
                        // run's progress through getWorkflowExecutionStatus, not through this
                        // thread.
                        execRB.execute();
                    } catch (NoDataFoundException nde) {
                        OpManagerLogger.RBA_ERR.logException(nde, 1);
                    }
                }
            });
        }
        // shutdown makes the pool refuse new work but lets queued runs finish, and the threads end
        // once they are done. The response goes out without waiting for any run.
        executor.shutdown();
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }
    
    
    /**
     * Reports one status entry for each ID in the comma-separated executionID parameter, based on
     * ExecuteRunBook.currentJobs. An ID missing from that map is reported COMPLETED, with its
     * stored logs from executionLogs under the key "exectionlogs". An ID present with no
     * currentTask is NOT_STARTED. Otherwise the run is RUNNING, with the device display name, the
     * current task and the logs of tasks already finished. An absent executionID parameter throws
     * before any response.
     */
    public void getWorkflowExecutionStatus(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        List toRet = new ArrayList();
        String[] execIDArr = request.getParameter("executionID").split(",");
        for (String execID : execIDArr) {
            Map resMap = new HashMap();
            // Long.parseLong throws on a non-numeric ID, which fails the whole request rather than
            // just that entry.
            RBExecutionResult result = ExecuteRunBook.currentJobs.get(Long.parseLong(execID));
            resMap.put("id", execID);
            if (result == null) {
                resMap.put("status", "COMPLETED");
                // Each completed ID is looked up separately, with a one-element array, so every
                // such ID costs the two queries of executionLogs and updateTaskLog.
                resMap.put("exectionlogs", this.executionLogs(new String[]{execID}));
            } else if (result.currentTask == null) {
                resMap.put("status", "NOT_STARTED");
            } else {
                List <Map> list = result.getExecutedTaskLogs();
                Map <String, String> map = result.getCurrentExecDetails();
                // The moID entry in the current execution details is text; it is converted to a
                // Long to look up the device's display name.
                String displayName = MODBUtil.getInstance().getDisplayNameForID(Long.valueOf(map.get("moID")));
                String currentTaskName = result.currentTask.name;
                resMap.put("status", "RUNNING");
                resMap.put("displayName", displayName);
                resMap.put("currentTask", currentTaskName);
                // The log key is left out, not sent empty, until at least one task has logged.
                if(list.size() > 0){
                    resMap.put("log", list);
                }
            }
            toRet.add(resMap);
        }
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }
    
    /**
     * Builds a map from each execution ID, as text, to a summary: MO ID, display name, workflow
     * name, and the run-level log severity and message. The table names come from RBDynamicTables
     * at call time, so the query targets whichever tables are current. All joins are inner joins,
     * so an execution that lacks a RunBook, run log, log detail or ManagedObject row is left out.
     * updateTaskLog then adds the per-task logs. A DataAccessException is logged and not rethrown,
     * and the map is returned as far as it was filled.
     */
    private Map executionLogs(String[] execID) {
        Map execMap = new HashMap();
        String execTable = RBDynamicTables.rbook_exec.currentTable;
        String logDetailsTable = RBDynamicTables.log_details.currentTable;
        String logTable = RBDynamicTables.rbexec_log.currentTable;
        long[] execIDArr = OpmCommonUtil.getInstance().getStringArrAsLongArr(execID);
        SelectQuery sq = new SelectQueryImpl(new Table(execTable));
        sq.addSelectColumn(new Column(execTable, "*"));
        sq.addSelectColumn(new Column("RunBook", "*"));
        sq.addSelectColumn(new Column(logTable, "*"));
        sq.addSelectColumn(new Column(logDetailsTable, "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addJoin(new Join(execTable, "RunBook", new String[]{"RBID"}, new String[]{"RBID"}, Join.INNER_JOIN));
        sq.addJoin(new Join(execTable, logTable, new String[]{"EXECUTIONID"}, new String[]{"EXECUTIONID"}, Join.INNER_JOIN));
        sq.addJoin(new Join(execTable, "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        sq.addJoin(new Join(logTable, logDetailsTable, new String[]{"LOGID"}, new String[]{"LOGID"}, Join.INNER_JOIN));
        // All requested IDs go into one IN criterion, so every execution's rows come back from a
        // single query.
        sq.setCriteria(new Criteria(new Column(execTable, "EXECUTIONID"), execIDArr, QueryConstants.IN));
        try {
            DataObject masterDO = DataAccess.get(sq);
            if (!masterDO.isEmpty()) {
                Iterator ite = null;
                Map execProp = null;
                for (ite = masterDO.getRows(execTable); ite.hasNext();) {
                    Row execRow = (Row) ite.next();
                    // The assignment inside put stores the new map first; the lines below then
                    // fill that same stored map.
                    execMap.put(execRow.get("EXECUTIONID").toString(), execProp = new HashMap());
                    Row rbRow = masterDO.getRow("RunBook", execRow);
                    // The log detail row is reached in two steps: from the execution to its run
                    // log row, then from that row to its LOGID detail.
                    Row logRow = masterDO.getRow(logDetailsTable, masterDO.getRow(logTable, execRow));
                    Row moRow = masterDO.getRow("ManagedObject", execRow);
                    execProp.put("moID", moRow.get("MOID"));
                    execProp.put("displayName", moRow.get("DISPLAYNAME"));
                    execProp.put("rbName", rbRow.get("NAME"));
                    execProp.put("logSeverity", logRow.get("LOGSEVERITY"));
                    String logMsg = (String) logRow.get("LOGMESSAGE");
                    String agentMsg = "";
                    String[] logMsgArr = logMsg.split(",");
                    // Messages for agent-based devices are stored as comma-separated fields and
                    // are replaced by localized text. For "AgentBasedMonitoring,$Agent,srv01", the
                    // third field fills the device-specific message. For "AgentBasedMonitoring"
                    // alone, or with any other second field, the generic message is used. These
                    // entries also carry isAgentDevice=true, which other entries do not have.
                    if (logMsgArr.length > 0 && logMsgArr[0].equalsIgnoreCase("AgentBasedMonitoring")) {
                        if (logMsgArr.length > 2 && logMsgArr[1].equalsIgnoreCase("$Agent")) {
                            agentMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.workflow.notsupported.device"), new Object[]{logMsgArr[2]});
                        } else {
                            agentMsg = NmsUtil.GetString("webclient.agent.workflow.notsupported");
                        }
                        execProp.put("logMessage", agentMsg);
                        execProp.put("isAgentDevice", true);
                    } else {
                        execProp.put("logMessage", logMsg);
                    }
                }
            }
            // This runs even when the first query found nothing, and it adds per-task logs to the
            // entries built above.
            updateTaskLog(execIDArr, execMap);
        } catch (DataAccessException dae) {
            OpManagerLogger.RBA_ERR.logException(dae, 1);
        }
        return execMap;
    }
    
    /**
     * Adds a logData list to each execution's entry in execMap, with one element per task log row
     * holding the task name, severity and formatted message. Rows are sorted by LOGID ascending,
     * so each list follows the order in which the tasks logged. ManagedObject is joined on the
     * task log's own MOID, because a task's device can differ from the run's. A
     * DataAccessException is logged and not rethrown.
     */
    private void updateTaskLog(long[] execIDArr,Map<String, Map> execMap) {
        String execTable = RBDynamicTables.rbook_exec.currentTable;
        String logDetailsTable = RBDynamicTables.log_details.currentTable;
        String rbTaskLogTable = RBDynamicTables.task_log.currentTable;
        SelectQuery sq = new SelectQueryImpl(new Table(execTable));
        sq.addSelectColumn(new Column(execTable, "*"));
        sq.addSelectColumn(new Column("RunBook", "*"));
        sq.addSelectColumn(new Column(rbTaskLogTable, "*"));
        sq.addSelectColumn(new Column(logDetailsTable, "*"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addJoin(new Join(execTable, "RunBook", new String[]{"RBID"}, new String[]{"RBID"}, Join.INNER_JOIN));
        sq.addJoin(new Join(execTable, rbTaskLogTable, new String[]{"EXECUTIONID"}, new String[]{"EXECUTIONID"},Join.INNER_JOIN));
        sq.addJoin(new Join(rbTaskLogTable, logDetailsTable,new String[]{"LOGID"}, new String[]{"LOGID"}, Join.INNER_JOIN));
        sq.addJoin(new Join(rbTaskLogTable,"ManagedObject", new String[]{"MOID"}, new String[]{"MOID"},Join.INNER_JOIN));
        // The true argument makes the sort ascending, so earlier LOGIDs come first in each logData
        // list.
        sq.addSortColumn(new SortColumn(rbTaskLogTable, "LOGID", true));
        sq.setCriteria(new Criteria(new Column(execTable, "EXECUTIONID"),execIDArr, QueryConstants.IN));
        try {
            DataObject logDO = DataAccess.get(sq);
            if (!logDO.isEmpty()) {
                Iterator ite = null;
                Iterator ite1 = null;
                Row execRow = null;
                Map execProp = null;
                ArrayList taskList = null;
                HashMap taskLog = null;
                for (ite = logDO.getRows(execTable); ite.hasNext();) {
                    execRow = (Row) ite.next();
                    execProp = execMap.get(execRow.get("EXECUTIONID").toString());
                    // The list is stored before it is filled; the entries appended through
                    // taskList below therefore appear in execMap.
                    execProp.put("logData", taskList = new ArrayList());
                    for (ite1 = logDO.getRows(rbTaskLogTable, execRow); ite1.hasNext();) {
                        Row rbTaskLogRow = (Row) ite1.next();
                        Row logRow = logDO.getRow(logDetailsTable, rbTaskLogRow);
                        taskList.add(taskLog = new HashMap());
                        taskLog.put("taskName", rbTaskLogRow.get("TASKNAME"));
                        taskLog.put("logSeverity", logRow.get("LOGSEVERITY"));
                        // The raw message goes through RunBookLogs.formatLogMessage before it is
                        // sent.
                        taskLog.put("logMessage", RunBookLogs.formatLogMessage(logRow.get("LOGMESSAGE").toString()));
                        // displayName is added only when the task's device differs from the
                        // execution's device. For example, in a run on MO 10, a task that logged
                        // against MO 12 gets MO 12's display name, while tasks on MO 10 carry
                        // none.
                        if (((Long) execProp.get("moID")).longValue() != ((Long) rbTaskLogRow.get("MOID")).longValue()) {
                            taskLog.put("displayName", logDO.getRow("ManagedObject", rbTaskLogRow).get("DISPLAYNAME"));
                        }
                    }
                }
            }
        } catch (DataAccessException dae) {
            OpManagerLogger.RBA_ERR.logException(dae, 1);
        }
    }
    
    /**
     * Hands the lookup to RunBookLogs, which leaves its result on the request as the logData
     * attribute; those entries are returned as the workflows list. An absent or empty attribute,
     * or a DataNotFoundException, produces an empty list instead of an error.
     */
    public void getRecentLogs(final APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties returnProp = new Properties();
        RunBookLogs rbLogs = new RunBookLogs();
        try{
            rbLogs.getRecentLogs(request, response);
            if (request.getAttribute("logData") != null && !request.getAttribute("logData").equals("")) {
                // The attribute is a TreeMap keyed by Long, so the values below are added in
                // ascending key order.
                TreeMap<Long, Map> logData = (TreeMap<Long, Map>) request.getAttribute("logData");
                List rblogs = new ArrayList();
                Iterator itr = logData.keySet().iterator();
                while (itr.hasNext()) {
                    Map temp = logData.get((Long) itr.next());
                    rblogs.add(temp);
                }
                returnProp.put("workflows", rblogs);
            }
            else{
                returnProp.put("workflows", new ArrayList());
            }
        }
        catch(DataNotFoundException e){
            returnProp.put("workflows", new ArrayList());
        }
        params.resp.sendResponse(response, util.propertiesToJson(returnProp));
    }
    
    /**
     * Deletes workflow wfID and writes an audit entry that names it. When util.getUserName()
     * returns non-null, the call answers 5050 (no privilege) and deletes nothing. A non-numeric
     * wfID raises NumberFormatException, which is caught and answered with the delete-failed
     * message.
     */
    public void deleteWorkflow(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        RunBookUtil rbUtil = RunBookUtil.getInstance();
        Map operationsMap = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        try {
            if (util.getUserName() != null) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
            if (request.getParameter("wfID") == null) {
                params.resp.prop.put("params", "wfID");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            Long wfID = Long.valueOf(request.getParameter("wfID"));
            // The name is read before deleteWorkflow runs, because the audit description written
            // afterwards needs it.
            String wfName = rbUtil.getWfName(wfID);
            rbUtil.deleteWorkflow(wfID);
            // The operation ID is looked up by message key and turned into text with + ""; if the
            // key is absent, the stored text is "null".
            auditProps.put("OPERATIONID", operationsMap.get("webclient.workflow.deleted") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("DESCRIPTION", wfName + " - " + NmsUtil.GetString("webclient.workflow.template.delsuccess"));
            auditProps.put("MOID", "-1");
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.workflow.template.delsuccess")));
        } catch (NumberFormatException ex) {
            OpManagerLogger.RBA_ERR.logException(ex, 1);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.workflow.template.delfailed")));
        }
    }
    
    /**
     * Decides whether a criteria-triggered workflow uses only rules that NCM mode supports;
     * addWorkflow and updateWorkflow call it for trigger types 1 and 2 when NmsUtil.isNCM is set.
     * It returns true only when selectAllRules is "no" (in any case) and every flag below is
     * absent or "no". Any exception, such as a missing criteriaDetails or selectAllRules, gives
     * false.
     */
    public boolean checkNCMCriteria(Properties triggerProps) {
        try {
            Properties criteriaDetails = (Properties) triggerProps.get("criteriaDetails");
            if (!"no".equalsIgnoreCase(criteriaDetails.get("selectAllRules").toString())) {
                return false;
            }
            // These flags sit directly in criteriaDetails; for example, chkNFAAlarm="yes" makes
            // the method return false at once.
            String[] criteria = {"chkNFAAlarm", "devicemissespolls", "hardwareMonitorCheck", "ucsFaultCheck", "chkStorageAlarm", "clearalarm", "agentDownCheck"};
            for (int i = 0; i < criteria.length; i++) {
                if (criteriaDetails.get(criteria[i]) != null && !"no".equalsIgnoreCase(criteriaDetails.get(criteria[i]).toString())) {
                    return false;
                }
            }
            // Each of these names a nested Properties whose entry under the same name holds the
            // flag, for example criteriaDetails.serviceCheck.serviceCheck. A header with no nested
            // Properties, or with no such entry, is skipped.
            String[] criteriaHead = {"printerCheck", "upsCheck", "interfaceAndPorts", "serviceCheck", "NTserviceCheck", "mssqlServiceCheck", "adServiceCheck", "exchangeServiceCheck", "exchangeMonitorCheck", "adMonitorCheck", "mssqlMonitorCheck", "trapsCheck", "thresholdCheck", "urlCheck", "ScriptMonitorCheck", "processMonitorCheck", "FileMonitorCheck", "FolderMonitorCheck", "eventLogCheck", "sysLogCheck", "VirtualDeviceMonitorCheck"};
            for (int i = 0; i < criteriaHead.length; i++) {
                if (criteriaDetails.get(criteriaHead[i]) != null && ((Properties) criteriaDetails.get(criteriaHead[i])).get(criteriaHead[i]) != null) {
                    if (!"no".equalsIgnoreCase(((Properties) criteriaDetails.get(criteriaHead[i])).get(criteriaHead[i]).toString())) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is printed and not rethrown, and the false result makes the caller
            // report the criteria as unsupported.
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Scans a task map for script text that XSSUtil.detectXSS flags, and returns true on the first
     * hit. Only the values under arguments, processCmd, scriptBody and cmdLine are checked.
     * success and failure hold the follow-up task maps, so the scan recurses through the whole
     * chain, reaching for example mainTask.success.failure.cmdLine. All other keys are ignored,
     * and an empty map gives false.
     */
    public boolean checkXSSVulnerablity(Map tempMap) {
        Iterator<String> iterator = tempMap.keySet().iterator();
        while (iterator.hasNext()) {
            String paramName = iterator.next();
            if ("success".equals(paramName) || "failure".equals(paramName)) {
                Map temp = (Map) tempMap.get(paramName); // 1st case,will go recursive
                if (temp != null && checkXSSVulnerablity(temp)) {
                    return true;
                }
            } else if ("arguments".equals(paramName) || "processCmd".equals(paramName) || "scriptBody".equals(paramName) || "cmdLine".equals(paramName)) {
                String value = (String) tempMap.get(paramName); // 2nd case with this key
                if (value != null && XSSUtil.detectXSS(value)) {
                    // The flagged value and its key are logged before the method returns true.
                    OpManagerLogger.printLog(1, " The Value [" + value + "] present in the parameter [" + paramName + "] was vulnerable");
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Creates a workflow from the JSON in jsonData. taskProps holds the task chain starting at
     * mainTask, and triggerProps holds workflowDetails plus the criteria or schedule settings.
     * Checks run before any write, in this order: privilege, XSS in the tasks, NCM support,
     * forbidden name characters and duplicate name. The workflow row is added next, followed by
     * its tags, tasks, criteria (types 1 and 2) and schedule (types 0 and 2). If anything throws
     * after the row exists, the catch deletes that workflow.
     */
    public void addWorkflow(final APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map operationsMap = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        Long wfID = null;
        RunBookUtil rbUtil = RunBookUtil.getInstance();
        String userName = util.getUserName();
        try {
            OpManagerLogger.RBA_OUT.log("RunBookAdmin:: Inside addWorkflow", 4);
            if (userName != null) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
            String jsonData = request.getParameter("jsonData");
            // The casts below need triggerProps and workflowDetails to come back as Properties.
            // Any other type throws ClassCastException, which the catch answers with the
            // unknown-error message.
            Map jsonProp = util.JSONObjectToMap(new JSONObject(jsonData));
            Map taskProps = (Map) jsonProp.get("taskProps");
            Map mainTask = (Map) taskProps.get("mainTask");
            if(mainTask != null){
                if (this.checkXSSVulnerablity(mainTask)) {
                    params.resp.prop.put("params", "jsonData");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
            Properties triggerProps = (Properties) jsonProp.get("triggerProps");
            Properties workflowDetails = (Properties) triggerProps.get("workflowDetails");
            String wfDesc = workflowDetails.getProperty("wfDescription");
            String wfName = workflowDetails.getProperty("wfName");
            String triggerType = workflowDetails.getProperty("triggerType");
            // The trigger description defaults to the not-available text and is replaced only for
            // criteria-based types 1 and 2.
            String triggerDesc = NmsUtil.GetString("webclient.general.notavailable");
            // A missing or non-numeric triggerType throws here, before anything is written, and
            // the exception reaches the catch.
            int trigger = Integer.parseInt(triggerType);
            if (NmsUtil.isNCM && (trigger == 1 || trigger == 2)) {
                if (!checkNCMCriteria(triggerProps)) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.workflow.criterianotsupported")));
                    return;
                }
            }
            if (trigger == 1 || trigger == 2) {
                triggerDesc = NmsUtil.GetString("webclient.wf.alarm.trigger.configure");
            }
            Matcher matcher=namePattern.matcher(wfName);
            if(matcher.find()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.workflow.workflowName")));
                return;
            }
            // Names are compared with existing workflows; a match is answered with code 5248,
            // which carries the name.
            boolean workflowNameExists = rbUtil.isWorkflowNameExists(wfName);
            if(workflowNameExists) {
                params.resp.prop.put("wfName", wfName);
                params.resp.sendResponse(response, getResponseData(params.resp, 5248));
                return;
            }
            Map wfProp = new HashMap();
            wfProp.put("triggerDesc", triggerDesc);
            wfProp.put("wfName", wfName);
            wfProp.put("wfDesc", wfDesc);
            wfProp.put("triggerType", Integer.valueOf(triggerType));
            // New workflows are stored with workflowType 2 and the ID of the calling API user.
            wfProp.put("workflowType", 2);
            wfProp.put("userID", APIUtil.getInstance().getUserId());
            wfID = rbUtil.addWorkflow(wfProp);
            OpManagerLogger.RBA_OUT.log("RunBookAdmin:addWorkflow:: wfID: " + wfID, 4);
            // The new ID is placed on the request before util.addCriteria, which receives the
            // request.
            request.setAttribute("wfID", wfID.toString());
            String tagName = workflowDetails.getProperty("tagName");
            // tagName is a comma-separated list, so "core,edge" attaches two tags to the workflow.
            if (tagName != null && !tagName.equals("")) {
                OpManagerTags.getInstance().addTag(tagName.split(","), wfID, "Workflow");
            }
            // taskProps carries the new wfID into util.addWfTasks so that the tasks are stored
            // under this workflow.
            taskProps.put("wfID", wfID);
            util.addWfTasks(taskProps);
            if (trigger == 1 || trigger == 2) {
                util.addCriteria(request, triggerProps);
            }
            
            // Type 2 passes both this test and the one above, so it gets criteria and a schedule.
            if (trigger == 0 || trigger == 2) {
                util.addSchedule(triggerProps, wfID);
            }
            auditProps.put("OPERATIONID", operationsMap.get("webclient.workflow.created") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.workflow.wfcreatesuccess"), new Object[]{wfName}));
            auditProps.put("MOID", "-1");
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
            MessageProvider msgProvider = MessageProvider.getInstance();
            // Once a workflow is saved, the messages for both workflow alarm-action entries are
            // hidden through MessageProvider.
            msgProvider.hideMessageForAction("WORKFLOW_ALARMACTION");
            msgProvider.hideMessageForAction("WORKFLOW_ALARMACTION2");
            params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.workflow.wfcreatesuccess"), new Object[]{wfName})));
        } catch (Exception e) {
            // An exception whose message contains "Workflow task not supported" gets its own text;
            // every other failure gets the generic unknown-error text.
            if (e.getMessage() != null && e.getMessage().contains("Workflow task not supported")) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.workflow.wfnotsupported")));
            } else {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
            }
            OpManagerLogger.RBA_ERR.logException(e, 1);
            // wfID becomes non-null only after rbUtil.addWorkflow returns, so a failure during
            // validation deletes nothing.
            if (wfID != null) {
                rbUtil.deleteWorkflow(wfID);
            }
        }
    }
    
    /**
     * Updates an existing workflow from jsonData, using the same privilege, XSS,
     * forbidden-character and NCM checks as addWorkflow. The workflow's ID comes from
     * workflowDetails.wfID, while the tags come from the separate tagName request parameter. The
     * trigger type decides which of criteria and schedule are kept: each is updated if its row
     * exists and added if not, and stored rows of a kind the new type does not use are removed.
     * Failures are reported and logged.
     */
    public void updateWorkflow(final APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map operationsMap = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        RunBookUtil rbUtil = RunBookUtil.getInstance();
        try {
            OpManagerLogger.RBA_OUT.log("RunBookAdmin:: Inside updateWorkflow", 4);
            if (util.getUserName() != null) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
            String jsonData = request.getParameter("jsonData");
            Map jsonProp = util.JSONObjectToMap(new JSONObject(jsonData));
            Map taskProps = (Map) jsonProp.get("taskProps");
            Map mainTask = (Map) taskProps.get("mainTask");
            if(mainTask != null){
                if (this.checkXSSVulnerablity(mainTask)) {
                    params.resp.prop.put("params", "jsonData");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
            Properties triggerProps = (Properties) jsonProp.get("triggerProps");
            Properties workflowDetails = (Properties) triggerProps.get("workflowDetails");
            String wfDesc = workflowDetails.getProperty("wfDescription");
            String wfName = workflowDetails.getProperty("wfName");
            Matcher matcher=namePattern.matcher(wfName);
            if(matcher.find()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.workflow.workflowName")));
                return;
            }
            String triggerType = workflowDetails.getProperty("triggerType");
            String wfID = workflowDetails.getProperty("wfID");
            String tagName = request.getParameter("tagName");
            String triggerDesc = NmsUtil.GetString("webclient.general.notavailable");
            // A missing or non-numeric triggerType throws here, after the name check and before
            // any write, and the exception reaches the catch.
            int trigger = Integer.parseInt(triggerType);
            if (NmsUtil.isNCM && (trigger == 1 || trigger == 2)) {
                if (!checkNCMCriteria(triggerProps)) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.workflow.criterianotsupported")));
                    return;
                }
            }
            request.setAttribute("wfID", wfID);
            HashMap wfProp = new HashMap();
            wfProp.put("wfID", wfID);
            wfProp.put("wfName", wfName);
            wfProp.put("wfDesc", wfDesc);
            wfProp.put("triggerType", triggerType);
            wfProp.put("triggerDesc", triggerDesc);
            rbUtil.updateWorkflow(wfProp);
            // A non-empty tagName replaces the workflow's tags with its comma-separated values; an
            // absent or empty one deletes all of its tags.
            if (tagName != null && !tagName.equals("")) {
                String[] tags = tagName.split(",");
                OpManagerTags.getInstance().updateTag(tags, Long.valueOf(wfID), "Workflow");
            } else {
                OpManagerTags.getInstance().deleteTag(Long.valueOf(wfID), "Workflow");
            }
            taskProps.put("wfID", wfID);
            util.updateWfTasks(taskProps);
            // This is read after the tasks are saved. Its RunBookNotification and RBTaskSchedule
            // rows show which trigger parts already exist; for example, a workflow moving from
            // type 0 to type 1 has a schedule row but no notification row.
            DataObject dataObj = rbUtil.getWfDO(Long.valueOf(wfID));
            // Type 1 keeps only criteria. They are updated or added, then any schedule rows are
            // removed from the object and the removal is written with DataAccess.update.
            if (trigger == 1) {
                if (dataObj.getRow("RunBookNotification") != null) {
                    util.updateCriteria(request, triggerProps, rbUtil);
                } else {
                    util.addCriteria(request, triggerProps);
                }
                Row rbTaskScheduleRow = dataObj.getRow("RBTaskSchedule");
                if (rbTaskScheduleRow != null) {
                    dataObj.deleteRows("RBTaskSchedule", (Criteria) null);
                    DataAccess.update(dataObj);
                }
            } else if (trigger == 0) {
                if (dataObj.getRow("RBTaskSchedule") != null) {
                    util.updateSchedule(triggerProps, Long.valueOf(wfID));
                } else {
                    util.addSchedule(triggerProps, Long.valueOf(wfID));
                }
                if (dataObj.getRow("RunBookNotification") != null) {
                    rbUtil.deleteCriteria(Long.valueOf(wfID));
                    dataObj.deleteRows("RunBookNotification", (Criteria) null);
                    DataAccess.update(dataObj);
                }
            } else if (trigger == 2) {
                if (dataObj.getRow("RunBookNotification") != null) {
                    util.updateCriteria(request, triggerProps, rbUtil);
                } else {
                    util.addCriteria(request, triggerProps);
                }
                if (dataObj.getRow("RBTaskSchedule") != null) {
                    util.updateSchedule(triggerProps, Long.valueOf(wfID));
                } else {
                    util.addSchedule(triggerProps, Long.valueOf(wfID));
                }
            }
            auditProps.put("OPERATIONID", operationsMap.get("webclient.workflow.updated") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.workflow.wfupdatesuccess"), new Object[]{wfName}));
            auditProps.put("MOID", "-1");
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("WORKFLOW_ALARMACTION");
            msgProvider.hideMessageForAction("WORKFLOW_ALARMACTION2");
            params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.workflow.wfupdatesuccess"), new Object[]{wfName})));
        } catch (Exception ex) {
            if (ex.getMessage() != null && ex.getMessage().contains("Workflow task not supported")) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.workflow.wfnotsupported")));
            } else {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
            }
            OpManagerLogger.RBA_ERR.logException(ex, 1);
        }
    }
    
    /**
     * Asks the NCM plugin for its template names by sending the GET_TEMPLATE_NAMES action with the
     * API key stored in AddOnProps under NCM_PLUGIN_API_KEY. The reply's response object maps each
     * template name to its variables, and these are copied into NCMTemplates. A failed call
     * becomes an Error text inside the Response map, so the client gets a JSON reply either way.
     */
    public void getNCMTemplateNames(final APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map respMap = new HashMap();
        try {
            ExecuteNCMTasks ncmTask = new ExecuteNCMTasks();
            JSONObject reqJSON = new JSONObject();
            Map map = new HashMap();
            Map hash = new HashMap();
            respMap.put("Response", hash);
            try {
                reqJSON.put("ACTION", "GET_TEMPLATE_NAMES");
                String apiKey = "";
                try {
                    SelectQuery queryImpl = new SelectQueryImpl(new Table("AddOnProps"));
                    queryImpl.addSelectColumn(new Column("AddOnProps", "*"));
                    Criteria cri = new Criteria(new Column("AddOnProps", "PROPERTY"), "NCM_PLUGIN_API_KEY", QueryConstants.EQUAL);
                    queryImpl.setCriteria(cri);
                    DataObject dObj = DataAccess.get(queryImpl);
                    // If the key cannot be read, the failure is printed and the request is still
                    // sent.
                    if (dObj.containsTable("AddOnProps")) {
                        Row r = dObj.getFirstRow("AddOnProps");
                        apiKey = (String) r.get("VALUE");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reqJSON.put("API_KEY", apiKey);
                String param = reqJSON.toString();
                String resp = ncmTask.apiCall(param);
                JSONObject resJSON = new JSONObject(resp);
                resJSON = resJSON.getJSONObject("response");
                Iterator keys = resJSON.keys();
                String key = "";
                String tempVariables = "";
                String tempVariablesValue = "";
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    tempVariables = resJSON.getString(key);
                    // A value that starts with "No variables for this" becomes NONE. Any other
                    // value loses its first and last characters; for example "[hostname, port]"
                    // becomes "hostname, port".
                    if (tempVariables.startsWith("No variables for this")) {
                        map.put(key, "NONE");
                    } else {
                        int len = tempVariables.length();
                        tempVariablesValue = tempVariables.substring(1, len - 1);
                        map.put(key, tempVariablesValue);
                    }
                }
                hash.put("NCMTemplates", map);
            }catch (Exception exp) {
                exp.printStackTrace();
                // A refused connection gets a text asking to check the plugin. Any other failure,
                // including a malformed reply, gets a generic API-failure text.
                if(exp.getMessage() != null && exp.getMessage().startsWith("Connection refused")) {
                    hash.put("Error", "Check if the NCM plugin if Up and try again.");
                }
                else {
                    hash.put("Error", "API Call failed.");
                }
            }
            OpManagerLogger.RBA_OUT.log("TemplateList Hash : " + respMap, 4);
        } catch (Exception ex) {
            OpManagerLogger.RBA_ERR.logException(ex, 1);
        }
        params.resp.sendResponse(response, util.mapToJSON(respMap));
    }
    
    /**
     * Lists Windows services for a workflow service task. When deviceName is given, services are
     * discovered live from that device with the supplied credentials, keeping only entries that
     * have both a display name and a service name. Without deviceName, the known services from
     * RunBookUtil are used. Both lists end with a ${Alarm.ServiceName} entry used as name,
     * serviceName and fullDisplayName. Exceptions are logged and no response is written.
     */
    public void getNTServicesForWorkflow(final APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String deviceName = request.getParameter("deviceName");
            Map hash = new HashMap();
            Vector services=null;
            Properties ntServicsDetails=null;
            if(deviceName!=null) {
                String userName=request.getParameter("userName");
                String password = request.getParameter("password");
                // A missing password is passed on as an empty string.
                password = password == null ? "" : password;
                OpManagerLogger.RBA_OUT.log("UserName : " + userName + " : " + deviceName, 4);
                // A TreeMap keeps the discovered services sorted by key, so the returned list is
                // ordered by that key.
                Map<String, Properties> temp = new TreeMap<>();
                String errMessage = NTServicesUtil.getInstance().discoverServicesFromDevice(deviceName, userName, password, (TreeMap)temp);
                // A null return from discovery is treated as success; any text is sent back as
                // ErrMessage, with no Services list.
                if (errMessage == null) {
                    services = new Vector();
                    for(Map.Entry<String, Properties> entry : temp.entrySet()) {
                        String displayName = entry.getValue().getProperty("displayName");
                        String servName = entry.getValue().getProperty("serviceName");
                        if(displayName!=null && servName!=null) {
                            ntServicsDetails = new  Properties() ;
                            ntServicsDetails.setProperty("name",displayName);
                            ntServicsDetails.setProperty("serviceName",servName);
                            ntServicsDetails.setProperty("fullDisplayName",displayName);
                            services.add(ntServicsDetails);
                        }
                    }
                    ntServicsDetails = new  Properties() ;
                    ntServicsDetails.setProperty("name","${Alarm.ServiceName}");
                    ntServicsDetails.setProperty("serviceName","${Alarm.ServiceName}");
                    ntServicsDetails.setProperty("fullDisplayName","${Alarm.ServiceName}");
                    services.add(ntServicsDetails);
                    hash.put("Services", services);
                }
                else{
                    hash.put("ErrMessage", errMessage);
                }

            } else {
                // In this branch no device is contacted; the list comes from stored service
                // definitions, one per unique display name.
                services  = RunBookUtil.getInstance().getAllServicesByUniqueDispName();
                OpManagerLogger.RBA_OUT.log("Existing NtServices from NTServicesDefinition : "+ services, 4);
                ntServicsDetails = new  Properties() ;
                ntServicsDetails.setProperty("name","${Alarm.ServiceName}");
                ntServicsDetails.setProperty("serviceName","${Alarm.ServiceName}");
                ntServicsDetails.setProperty("fullDisplayName","${Alarm.ServiceName}");
                services.add(ntServicsDetails);
                hash.put("Services",services);
            }
            params.resp.sendResponse(response, util.mapToJSON(hash));
            OpManagerLogger.RBA_OUT.log("Final NTServices List for Workflow : " + hash,4);
        }catch (Exception ex) {
            OpManagerLogger.RBA_ERR.logException(ex, 1);
        }
    }
    
    /**
     * Lists processes on a device for a process task, answering with id, name, path and args for
     * each process, or with an error whose code is errID. The method is tried in this order: WMI
     * for Windows devices, CLI with the given credentials or stored host-resource details for
     * other devices, and SNMP as a fallback when those produce nothing and the device is
     * SNMP-enabled. Exceptions are logged and handled like an empty result.
     */
    public void getProcessesForWorkflow(final APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String errMsg = null;
        char errID = '0';
        Map processesList = null;
        List procList = new ArrayList();
        try {
            String deviceName = request.getParameter("deviceName");
            // An unknown deviceName makes util.getMO return null, which leads to the find-device
            // message further down.
            OpManagerObject devObj = util.getMO(deviceName);
            if(devObj!=null) {
                String userName = request.getParameter("userName");
                HRDetails hrDet=null;
                boolean isLocalHost=false;                
                // This condition short-circuits. The host-resource lookup runs only when no
                // userName is given, and the local-host check runs only when that lookup also
                // finds nothing; otherwise isLocalHost stays false. The error branch is taken when
                // there are no credentials, no stored details and the device is not local. errID
                // becomes '1' for Windows types and '2' for others.
                if ((userName == null && (hrDet = HostResourceAPI.getInstance().getObject(deviceName, devObj.getType())) == null) && !(isLocalHost=OpmCommonUtil.isResourceLocalHost(deviceName))) {
                    errMsg = NmsUtil.GetString("webclient.devices.snapshot.addprocessmonitor.nologinmsg");
                    errID = (devObj.getType().startsWith("Win"))?'1':'2';
                } else if (devObj.getType().startsWith("Win")) {
                    if (WindowsMgmtUtil.doesOpMSupportWinMgmt()) {
                        // When there are no stored details, a new HRDetails is built from the
                        // device and, if given, the request's credentials.
                        if(hrDet==null) {
                            hrDet=new HRDetails();
                            hrDet.setAgentName(deviceName);
                            hrDet.setType(devObj.getType());
                            if (userName != null) {
                                hrDet.setUserName(userName);
                                hrDet.setPassWord(request.getParameter("password"));
                            }
                        }
                        processesList = ProcessMonitorUtil.getInstance().showProcessUsingWMI(hrDet, devObj, deviceName, request, hrDet.getType());
                    } else {
                        errMsg = NmsUtil.GetString("webclient.process.linuxwmierror");
                    }
                } else {
                    // For a local non-Windows host the no-login error is prepared, but the lookup
                    // below still runs; if it returns processes, that error is not used.
                    if(isLocalHost) {
                        errMsg = NmsUtil.GetString("webclient.devices.snapshot.addprocessmonitor.nologinmsg");
                        errID = '2';
                    }
                    if (userName != null) {
                        Properties hostProp = new Properties();
                        hostProp.setProperty("userName", userName);
                        hostProp.setProperty("passWord", request.getParameter("password"));
                        hostProp.setProperty("agentName", devObj.getDnsName());
                        hostProp.setProperty("type", devObj.getType());
                        hostProp.setProperty("prompt", request.getParameter("commandPrompt"));
                        hostProp.setProperty("loginPrompt", request.getParameter("loginPrompt"));
                        hostProp.setProperty("passwordPrompt", request.getParameter("passwordPrompt"));
                        // Port 22 selects SSH; any other port, or none, selects CLI.
                        hostProp.setProperty("protocol", ("22".equals(request.getParameter("portNumber"))) ? "SSH" : "CLI");
                        hostProp.setProperty("port", request.getParameter("portNumber"));
                        processesList = ProcessMonitorUtil.getInstance().listProcessUsingCLI(hostProp, request , deviceName);
                    } else {
                        hrDet = HostResourceAPI.getInstance().getObject(deviceName, devObj.getType());
                        processesList = ProcessMonitorUtil.getInstance().showProcessUsingCLI(deviceName, request,hrDet,devObj);
                    }
                }               
                //for SNMP
                if (processesList == null && (devObj.getIsSNMP())) {
                    // SNMP is tried only after the WMI or CLI route left processesList null.
                    processesList = ProcessMonitorUtil.getInstance().showProcessUsingSNMP(deviceName,request);
                }
                if(processesList!=null) {
                    // The process map's keys become the id field, and cmdLineArgs is renamed to
                    // args.
                    Iterator ite=processesList.keySet().iterator();
                    while(ite.hasNext()) {
                        Object id=ite.next();
                        Properties prop=(Properties) processesList.get(id);
                        Properties procProp=new Properties();
                        procProp.setProperty("id", id.toString());
                        procProp.setProperty("name", prop.getProperty("name"));
                        procProp.setProperty("path", prop.getProperty("path"));
                        procProp.setProperty("args", prop.getProperty("cmdLineArgs"));
                        procList.add(procProp);
                    }
                }
                // When no list was produced, an ErrorMsg attribute left on the request by the
                // lookups takes precedence over the message prepared here.
                if(processesList==null) {
                    errMsg = request.getAttribute("ErrorMsg") != null ? (String) request.getAttribute("ErrorMsg") : errMsg;
                }
            } else{
                errMsg = NmsUtil.GetString("webclient.infomessage.find");
            }
        }catch (Exception ex) {
            OpManagerLogger.RBA_ERR.logException(ex, 1);
        }
        if (processesList == null) {
            // A null message, or the literal "No error", is replaced by the generic unknown-error
            // text. errID is a digit character, so '1' is sent as error code 1 and the untouched
            // default '0' as code 0.
            errMsg = (errMsg == null || errMsg.equals("No error")) ? NmsUtil.GetString("webclient.general.unknownerror") : errMsg;
            params.resp.sendResponse(response, params.resp.getErrorResponse(Integer.parseInt(String.valueOf(errID)),errMsg));
        } else {
            params.resp.sendResponse(response, util.listToJSON(procList));
        }
    
    }
    
    /**
     * Returns a workflow's details for editing: name, description, trigger type, its own tags and
     * all tags, plus criteria and schedules chosen by trigger type. Type 1 loads stored criteria
     * with no schedules. Type 0 loads stored schedules with the profile criteria list for
     * deviceName, which is skipped in NCM mode. Type 2 loads both stored parts, and type 3 only
     * the profile criteria list. Any other type sends criteria and schedules as null, and an
     * unknown wfID is answered with 5009.
     */
    public void getWorkFlowInfo(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String wfID = request.getParameter("wfID");
        String deviceName = request.getParameter("deviceName");
        if (wfID == null) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(wfID) || !util.isNumber(wfID)) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        RunBookUtil rbUtil = RunBookUtil.getInstance();
        DataObject workflowDO = rbUtil.getWorkflowForID(Long.parseLong(wfID));
        if (workflowDO.isEmpty()) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Row wfRow = workflowDO.getRow("RunBook");
        String wfName = wfRow.get("NAME").toString();
        Map wfMap = new HashMap();
        wfMap.put("allTags", rbUtil.getTagsAsString());
        wfMap.put("tagName", OpManagerTags.getInstance().getTags(Long.valueOf(wfID), "Workflow"));
        // TRIGGERTYPE is read from the row and unboxed to an int, and it is sent back as text.
        int triggerType = (int) wfRow.get("TRIGGERTYPE");
        wfMap.put("triggerType", String.valueOf(triggerType));
        wfMap.put("wfName", wfName);
        wfMap.put("wfDescription", wfRow.get("DESCRIPTION").toString());
        Map critMap=null;
        Map wfSchedules= null;
        if (triggerType == 1) {
            critMap = util.getWFCriteria(Long.valueOf(wfID));
            wfSchedules = new HashMap();
        } else if (triggerType == 0) {
            critMap = new HashMap();
            if(!NmsUtil.isNCM) {
                critMap.put("criteriaProp", util.getProfileCriteriaList(-1L, deviceName));
            }
            wfSchedules = util.getWFSchedules(wfID, triggerType);
        } else if (triggerType == 2) {
            critMap = util.getWFCriteria(Long.valueOf(wfID));
            wfSchedules = util.getWFSchedules(wfID, triggerType);
        } else if (triggerType == 3) {
            critMap = new HashMap();
            // The -1L profile argument here and for type 0 asks for the general criteria list
            // rather than one tied to a stored profile ID.
            critMap.put("criteriaProp", util.getProfileCriteriaList(-1L, deviceName));
            wfSchedules = new HashMap();
        }
        wfMap.put("criteria", critMap);
        wfMap.put("schedules", wfSchedules);
        params.resp.sendResponse(response, util.mapToJSON(wfMap));
    }

    /**
     * Looks up the task map for workflowID and answers 5175 when RunBookUtil returns null. A
     * non-numeric workflowID makes Long.parseLong throw, and no response is sent.
     */
    public void getWorkFlowTaskDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {        
        String workflowID = request.getParameter("workflowID");
        if (workflowID == null) {
            params.resp.prop.put("params", "workflowID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        HashMap wfMap = RunBookUtil.getInstance().getWorkFlowMap(Long.valueOf(Long.parseLong(workflowID)));
        if(wfMap==null){
            params.resp.sendResponse(response, getResponseData(params.resp, 5175));
            return;
        }
        params.resp.sendResponse(response, util.mapToJSON(wfMap));
    }

    /**
     * Lists every workflow with its ID, name, description, workflow and trigger types, trigger
     * description, and the report ID from APIUtil.rbReportID. The response itself is built by
     * getWorkflowResponse from the workflowList entry in params.resp.prop.
     */
    public void getWorkflowList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        List rbaList = new ArrayList();
        Iterator ite = RunBookUtil.getInstance().getWorkflowsDO().getRows("RunBook");
        while (ite.hasNext()) {
            Properties prop = new Properties();
            Row wfRow = (Row) ite.next();
            prop.put("rbID", wfRow.get("RBID"));
            StringEscapeUtils utils = new StringEscapeUtils();
            // The name goes through NmsUtil.GetString before escapeHtml4, so resource keys become
            // their text and markup characters are escaped; for example "A<B" is sent as "A&lt;B".
            prop.put("name", StringEscapeUtils.escapeHtml4(NmsUtil.GetString((String) wfRow.get("NAME"))));
            utils = new StringEscapeUtils();
            prop.put("description",StringEscapeUtils.escapeHtml4(NmsUtil.GetString((String) wfRow.get("DESCRIPTION"))));
            prop.put("workflowType", wfRow.get("WORKFLOWTYPE"));
            prop.put("triggerType", wfRow.get("TRIGGERTYPE"));
            prop.put("triggerdesc", NmsUtil.GetString((String) wfRow.get("TRIGGERDESCRIPTION")));
            prop.put("reportID", APIUtil.rbReportID);
            rbaList.add(prop);
        }
        params.resp.prop.put("workflowList", rbaList);
        params.resp.getWorkflowResponse(params, request, response);
    }

    /**
     * Runs a workflow on devices given either directly as moID parameters or found through alarms.
     * When alarmId resolves to an entity, that entity's device replaces any moID values, and the
     * entity becomes each run's trigger instance; an entity with no device gives 5194. An absent
     * or empty triggerType defaults to "1". The success message is sent once the runs are queued,
     * not when they finish.
     */
    public void triggerWorkflowToAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String moIDArr[] = null;
        String wfID = request.getParameter("wfID");
        moIDArr = request.getParameterValues("moID");
        String triggerType = request.getParameter("triggerType");
        if (wfID == null) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(wfID) || !util.isNumber(wfID)) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if(triggerType==null || "".equals(triggerType)) {
            triggerType = "1";
        }

        //API for Alarm starts here
        String alarmid = request.getParameter("alarmId");
        String entity = null;
        // alarmId is required at this point, and an absent one throws. The comma-separated IDs,
        // for example "12,15", are passed together and yield a single entity.
        entity = fmgr.getEntityForAlarm(alarmid.split(","));
        if(entity != null){
            Long deviceID = OpManagerDBUtil.getInstance().getMoIDForEntity(entity);
            if(deviceID == null){
                params.resp.sendResponse(response, getResponseData(params.resp, 5194));
                return;
            }
            moIDArr = new String[]{deviceID.toString()};
        }
        //API for Alarm ends here
        
        
        int i = 0;
        final int MAX_POOL_SIZE = 7;
        ExecutorService executor = Executors.newFixedThreadPool(MAX_POOL_SIZE);
        // Each device gets its own TaskInput and ExecuteRunBook, initialized on this thread and
        // executed on the seven-thread pool.
        for (String moID : moIDArr) {
            TaskInput tInput = new TaskInput(Integer.parseInt(triggerType));
            tInput.rbID = Long.parseLong(wfID);
            if(entity != null){
                tInput.trigger.instance = entity;
            }
            tInput.moID = Long.parseLong(moID);
            final ExecuteRunBook execRB = new ExecuteRunBook(tInput);
            execRB.initialize();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        execRB.execute();
                    } catch (NoDataFoundException nde) {
                        OpManagerLogger.RBA_ERR.logException(nde, 1);
                    }
                }
            });
        }
        executor.shutdown();
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.workflow.triggersuccess")));
    }
    
    /**
     * Delegates to triggerWorkflowInfo, which sends its own success response and returns 0. Any
     * other returned code is an error, whose message getResponseData builds here.
     */
    public void triggerWorkflow(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int respCode = this.triggerWorkflowInfo(params, request, response);
        if (respCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    /**
     * Starts the workflow named workflowName on the device named deviceName and returns a response
     * code. 5003 reports every missing parameter at once, for example "deviceName" and
     * "workflowName" joined by util.getListAsString. 5051 means an unknown device, 5175 an unknown
     * workflow, and 0 that the run was started and answered. The TaskInput's trigger type comes
     * from the stored workflow, while trigger.type is set to 1, and the run gets a new thread of
     * its own instead of a pool thread.
     */
    private int triggerWorkflowInfo(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        String wfName = request.getParameter("workflowName");
        List errList = new ArrayList();
        if(deviceName==null){
            errList.add("deviceName");
        }
        if(wfName==null){
            errList.add("workflowName");
        }
        if(!errList.isEmpty()){
            params.resp.prop.put("params",util.getListAsString(errList));
            return 5003;
        }
        DataObject dataObj = dbUtil.getDeviceDO(deviceName);
        if (dataObj.isEmpty()) {
            params.resp.prop.put("deviceName", deviceName);
            return 5051;
        }
        DataObject wfDO = RunBookUtil.getInstance().getWfDOForName(wfName);
        if (wfDO.isEmpty()) {
            params.resp.prop.put("wfName", wfName);
            return 5175;
        }
        Row wfRow = wfDO.getRow("RunBook");
        Row moRow = dataObj.getRow("ManagedObject");
        // The MOID comes from the device's ManagedObject row, so the device is resolved by name
        // without the caller passing an ID.
        long moID = (Long) moRow.get("MOID");
        TaskInput tInput = new TaskInput(((int) wfRow.get("TRIGGERTYPE")));
        tInput.rbID = (Long) wfRow.get("RBID");
        tInput.moID = moID;
        tInput.trigger.type = 1;
        ExecuteRunBook execRB = new ExecuteRunBook(tInput);
        // initialize runs on the request thread before execution starts on its own thread.
        final Long executionID = execRB.initialize();
        final ExecuteRunBook execRBForThread = execRB;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    execRBForThread.execute();
                } catch (NoDataFoundException nde) {
                    OpManagerLogger.RBA_ERR.logException(nde, 1);
                }
            }
        }).start();
        RBExecutionResult result = ExecuteRunBook.currentJobs.get(executionID);
        params.resp.wfTriggerResponse(params, request, response);
        return 0;
    }

    /**
     * Groups the available task definitions under their tags. For each OpManagerTag, its
     * RunBookTag rows point to task definitions. Tasks that customizeTaskForSetup rejects are
     * skipped, and in MSP probe or central mode so are task IDs 57, 101, 102, 105 and 108. Each
     * kept task lists its tag, name, IDs, icon, dialog ID, whether an evaluator row exists and,
     * where present, the supported-device filter ID. A tag whose tasks are all skipped still adds
     * an empty entry to the list.
     */
    public void getWorkflowTaskList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DataObject dataObj = RunBookUtil.getInstance().getAllTasksDO();
        Row rbTaskRow = null;
        Iterator ite = null;
        Iterator ite1 = null;
        Properties opmTagProp = null;
        Properties runBookTagProp = null;
        List opmTagList = new ArrayList();
        for (ite = dataObj.getRows("OpManagerTag"); ite.hasNext();) {
            Row opmTagRow = (Row) ite.next();
            opmTagProp = new Properties();
            List runBookTagList = new ArrayList();
            for (ite1 = dataObj.getRows("RunBookTag", opmTagRow); ite1.hasNext();) {
                Row runBookRow = (Row) ite1.next();
                runBookTagProp = new Properties();
                Row taskDefRow = dataObj.getRow("RunBookTaskDefinition", runBookRow);
                Row evalTaskRow = dataObj.getRow("RunBookEvaluatorTask", taskDefRow);
                rbTaskRow = dataObj.getRow("RBTaskSupportedDevices",taskDefRow);
                if (!RunBookUtil.getInstance().customizeTaskForSetup(rbTaskRow)) {
                    continue;
                }
                Long taskId = (Long) taskDefRow.get("TASKID");
                // taskId is a Long compared with int literals, so it is unboxed and compared
                // numerically.
                if ((NmsUtil.isMSPProbe || NmsUtil.isMSPCentral) && (taskId == 102 || taskId == 101 || taskId == 57 || taskId == 105 || taskId == 108)) {
                    continue;
                }
                runBookTagProp.put("tagid", runBookRow.get("TAGID"));
                runBookTagProp.put("name", NmsUtil.GetString(taskDefRow.get("NAME").toString()));
                runBookTagProp.put("taskid", taskDefRow.get("TASKID"));
                runBookTagProp.put("handlerid", taskDefRow.get("HANDLERID"));
                runBookTagProp.put("iconname", taskDefRow.get("ICONNAME"));
                runBookTagProp.put("createdialogid", taskDefRow.get("CREATEDIALOGID"));
                boolean isCheck =true ;
                // A task definition with a RunBookEvaluatorTask row is flagged true, and all
                // others false.
                if(evalTaskRow==null) {
                    isCheck=false;
                }
                runBookTagProp.put("RunBookEvaluatorTask",isCheck);
                if (rbTaskRow != null) {
                    runBookTagProp.put("filterid", rbTaskRow.get("FILTERID"));
                }
                runBookTagList.add(runBookTagProp);
            }
            if (!runBookTagList.isEmpty()) {
                // This one tag's localized text is a pattern whose placeholder is filled with
                // OpUtils; other tags use their localized text as it is.
                if(opmTagRow.get("TAGNAME").toString().equalsIgnoreCase("dashboard.name.OpUtils.workflow")){
                     opmTagProp.put( MessageFormat.format((NmsUtil.GetString(opmTagRow.get("TAGNAME").toString())),"OpUtils"), runBookTagList);
                }else{
                     opmTagProp.put(NmsUtil.GetString(opmTagRow.get("TAGNAME").toString()), runBookTagList);
                }
            }
            opmTagList.add(opmTagProp);
        }
        params.resp.sendResponse(response, util.listToJSON(opmTagList));
    }
    
    /**
     * Imports a workflow under the name wfName from an XML file uploaded in the multipart field
     * workflowFile. Name, privilege and duplicate checks run first. The XML is then parsed into a
     * task map, and its version is compared with the server's Workflow template version. Files
     * with an older version have their task names turned into task IDs by includeTaskID, while
     * newer files and files without a version are refused. The workflow is created with trigger
     * type 3 and the not-configured trigger text, and every failure and the success are audited.
     */
    public void importWorkflow(final APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String wfName = request.getParameter("wfName");

        RunBookUtil rbUtil = RunBookUtil.getInstance();
        Map operationsMap = OpManagerServerUtil.auditOperations;
        try {
            OpManagerLogger.RBA_OUT.log("RunBookAdmin:: Inside importWorkflow", 4);
            if (wfName == null) {
                params.resp.prop.put("params","wfName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                AuditUtil.getInstance().doAudit((Long) operationsMap.get("webclient.workflow.import.failure"), NmsUtil.GetString("webclient.workflow.importfailed"), 1, null);
                return;
            }
            Matcher matcher=namePattern.matcher(wfName);
            if(matcher.find()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.workflow.workflowName")));
                AuditUtil.getInstance().doAudit((Long) operationsMap.get("webclient.workflow.import.failure"), NmsUtil.GetString("webclient.workflow.importfailed"), 1, null);
                return;
            }
            if (util.getUserName() != null) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                AuditUtil.getInstance().doAudit((Long) operationsMap.get("webclient.workflow.import.failure"), NmsUtil.GetString("webclient.workflow.importfailed"), 1, null);
                return;
            }
            // A name that matches an existing workflow is refused with the name-already-exists
            // text.
            if(rbUtil.isWorkflowNameExists(wfName,null)) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.workflow.namealreadyexists")));
                    AuditUtil.getInstance().doAudit((Long) operationsMap.get("webclient.workflow.import.failure"), NmsUtil.GetString("webclient.workflow.importfailed"), 1, null);
                    return;
            }
            Map taskList=null;
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            // The upload is read through the security request wrappers, which provide the uploaded
            // file for the workflowFile field.
            SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
            ITOMSecurityRequestWrapper secReq=new ITOMSecurityRequestWrapper(securityRequest);
            if(isMultipart){
                Enumeration<String> reqParams = securityRequest.getParameterNames();
                if (reqParams.hasMoreElements()) {
                    Document doc=null;
                    UploadedFileItem item=secReq.getMultipartParameter("workflowFile");
                    File file=item.getUploadedFile();
                    // A file that XmlUtil cannot parse gives a null document, answered with code
                    // 5413.
                    doc = XmlUtil.parseXML(file);
                    if(doc==null){
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5413,NmsUtil.GetString("webclient.import.invalid.xml.error")));
                        AuditUtil.getInstance().doAudit((Long) operationsMap.get("webclient.workflow.import.failure"), NmsUtil.GetString("webclient.workflow.importfailed"), 1, null);
                        return;
                   }
                   Element root = doc.getDocumentElement();
                   taskList = ConvertToAndFromXML.getInstance().convertToMap(root);
                }
            }
            OpmDataUtil.getInstance();
            // The template version is read as a long from the Workflow property, and
            // exportWorkflow stamps the same property into the files it writes. A file exported
            // and imported on the same server therefore has an equal version and skips conversion.
            // For example, with server version 5, a file at version 3 is converted and one at
            // version 6 is refused.
            long rbaVersion = Long.parseLong(OpmDataUtil.getTemplateVersions().getProperty("Workflow"));
            if(taskList.get("version")!=null && new Long((String) taskList.get("version")) < rbaVersion) {
                // Equal versions fall through without conversion. The cast requires convertToMap
                // to have returned a Properties object.
                includeTaskID((Properties)taskList,DataAccess.get("RunBookTaskDefinition",(Criteria)null));
            } else if(taskList.get("version")!=null && new Long((String) taskList.get("version")) > rbaVersion) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.workflow.olderversion")));
                AuditUtil.getInstance().doAudit((Long) operationsMap.get("webclient.workflow.import.failure"), NmsUtil.GetString("webclient.workflow.importfailed"), 1, null);
                return;
            } else if(taskList.get("version")==null) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.wf.unable.addtemp")));
                AuditUtil.getInstance().doAudit((Long) operationsMap.get("webclient.workflow.import.failure"), NmsUtil.GetString("webclient.workflow.importfailed"), 1, null);
                return;
            }
            Map wfProp = new HashMap();
            wfProp.put("triggerDesc",NmsUtil.GetString("webclient.workflow.triggernotconfigured"));
            wfProp.put("wfName",wfName);
            // A file without a description gets the description-not-given text.
            wfProp.put("wfDesc",taskList.get("description")!=null?taskList.get("description"):NmsUtil.GetString("webclient.workflow.descnotgiven"));
            wfProp.put("triggerType",Integer.toString(3));
            wfProp.put("workflowType",2);
            wfProp.put("userID",APIUtil.getInstance().getUserId());
            // The new workflow's ID is put into the task map so that util.addWfTasks stores the
            // tasks under it.
            taskList.put("wfID", rbUtil.addWorkflow(wfProp));
            util.addWfTasks(taskList); 
            AuditUtil.getInstance().doAudit((Long) operationsMap.get("webclient.workflow.import.success"), NmsUtil.GetString("webclient.workflow.importsuccess"), 1, null);
            params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.workflow.importsuccess")));
        } catch (Exception ex) {
            ex.printStackTrace();
            OpManagerLogger.RBA_ERR.logException(ex, 1);
            // Any exception above, including a parse or cast failure, is audited as an import
            // failure and answered with the import-failed text.
            AuditUtil.getInstance().doAudit((Long) operationsMap.get("webclient.workflow.import.failure"), NmsUtil.GetString("webclient.workflow.importfailed"), 1, null);
            params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.workflow.importfailed")));
        }
    }
    
    /**
     * Exports workflow wfID as an XML download built from RunBookUtil.getWfMap plus a version
     * entry. Privilege is checked first, an unknown workflow gives 5175, and any exception is
     * logged and answered with the export-failed text. The file name is the workflow's name plus
     * .xml, encoded for the browser by getEncodedFileName.
     */
    public void exportWorkflow(final APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            OpManagerLogger.RBA_OUT.log("RunBookAdmin:: Inside exportWorkflow", 4);
            ConvertToAndFromXML xmlUtil=ConvertToAndFromXML.getInstance();
            if (util.getUserName() != null) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
            long wfID=Long.valueOf(request.getParameter("wfID"));
            Map map = RunBookUtil.getInstance().getWfMap(wfID);
            if(map.isEmpty()) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5175));
                return;
            }
            OpmDataUtil.getInstance();
            // The version stamped here is the one importWorkflow compares against its own template
            // version.
            map.put("version",Integer.parseInt(OpmDataUtil.getTemplateVersions().getProperty("Workflow")));
            response.setContentType("text/xml;charset=UTF-8");
            String fileName=this.getEncodedFileName(request.getHeader("user-agent"),map.get("name")+".xml");
            response.setHeader("Content-Disposition", "attachment;filename=\""+fileName+"\"");
            // The document is written straight to the response stream as UTF-8, so on success
            // nothing goes through params.resp.
            xmlUtil.saveDocument(xmlUtil.convertToXMLDocument(map), response.getOutputStream(), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            OpManagerLogger.RBA_ERR.logException(ex, 1);
            params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.workflow.exportfailed")));
        }
    }

    /**
     * Rewrites an older-format workflow map in place, replacing each taskName entry with a taskID
     * looked up by name in RunBookTaskDefinition, at every nesting level. The loop walks a clone,
     * so entries can be removed from taskList during iteration. Because Properties.clone is
     * shallow, recursing into a nested Properties from the clone changes the same object that
     * taskList holds. For example, {taskName=X, success={taskName=Y}} becomes {taskID=X's ID,
     * success={taskID=Y's ID}}.
     */
    private void includeTaskID(Properties taskList,DataObject dataObj) throws DataAccessException {
      Properties prop=(Properties) taskList.clone();
      Iterator<Map.Entry<Object,Object>> ite=prop.entrySet().iterator();
      while(ite.hasNext()){
          Map.Entry entry=ite.next();
          Object key=entry.getKey();
          Object value=entry.getValue();
          if(value instanceof Properties){
              this.includeTaskID((Properties)value, dataObj);
              continue;
          }
          if(key.toString().equals("taskName")) {
                Row taskDefRow = (Row)dataObj.getRows("RunBookTaskDefinition",new Criteria( new Column("RunBookTaskDefinition","NAME"),value,QueryConstants.EQUAL)).next();
                taskList.put("taskID", taskDefRow.get("TASKID"));
                taskList.remove(key);
            }
      }
    }
    
    /**
     * Builds the Content-Disposition file name from tempName with all spaces removed. Internet
     * Explorer and Opera user agents get URL encoding; any other agent gets a MIME encoded word.
     * For example, "a b.xml" becomes "ab.xml" and then "=?UTF-8?B?YWIueG1s?=". A null user agent
     * or an encoding failure is caught and leaves the UntitledTemplate.xml fallback.
     */
    private String getEncodedFileName(String userAgent,String tempName){
        String fileName = "UntitledTemplate.xml";
        tempName = tempName.replaceAll(" ", "");
        try {
            if (userAgent.contains("MSIE") || userAgent.contains("Opera")) {
                fileName = URLEncoder.encode(tempName, "UTF-8");
            } else {
                byte[] b = Base64.encodeBase64(tempName.getBytes("UTF-8"));
                fileName = "=?UTF-8?B?" + new String(b, "UTF-8") + "?=";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
       return fileName;
    }

    /**
     * Turns a response code into an error response with a localized message. 5003 and 5009 use the
     * parameter name in resp.prop params, 5051 uses deviceName, 5175 and 5248 use wfName, and 5050
     * uses a fixed no-privilege text. Any other code, such as 5194, is sent with a null message.
     * For example, with params=wfID in resp.prop, code 5003 fills the missing-parameter text with
     * wfID.
     */
    private String getResponseData(APIResponse resp, int respCode) {
        String msg = null;
        switch (respCode) {
            case 5003:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
                break;
            case 5009:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("params"));
                break;
            case 5050:
                msg = NmsUtil.GetString("webclient.general.noprivilege");
                break;
            case 5051:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), resp.prop.get("deviceName"));
                break;
            case 5175:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wf.notexist"), resp.prop.get("wfName"));
                break;
            case 5248:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.map.flash.rbNameAlready"), resp.prop.get("wfName"));
                break;
        }
        return resp.getErrorResponse(respCode, msg);
    }

    /**
     * Saves device-level criteria from jsonData through util.addCriteriaForDevice, then audits the
     * change against the device's MO ID and the workflow's name. deviceName and wfID must be
     * present; jsonData is not checked here, so a missing one throws when it is parsed.
     */
    public void updateDeviceCriteria(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        String wfID = request.getParameter("wfID");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (wfID == null) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String jsonData = request.getParameter("jsonData");
        Map jsonProp = util.JSONObjectToMap(new JSONObject(jsonData));
        util.addCriteriaForDevice(request, jsonProp);
        String wfName = RunBookUtil.getInstance().getWfName(Long.parseLong(wfID));
        Map operationsMap = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID", operationsMap.get("webclient.workflow.device.update") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("DESCRIPTION", wfName + " - " + NmsUtil.GetString("webclient.workflow.updatewf.success"));
        // The audit entry is tied to the device's MO ID, unlike workflow-level changes, which use
        // -1.
        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.workflow.updatewf.success")));
    }
    
    /**
     * Lists the workflows associated with the device given in name, each with the report ID added.
     * A missing name is answered with 5009. When util.getUserName() is non-null,
     * dbUtil.isAuthorised must accept the device; otherwise a no-authorization message is sent as
     * a normal response.
     */
    public void getWorkFlows(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("name");
        List workflows=null;
        if(deviceName ==null){
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if(this.util.getUserName()!=null && !dbUtil.isAuthorised(deviceName)){
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        Map <String, Properties> associatedWorkflows=RunBookUtil.getInstance().getAssociatedWorkflows(deviceName);
        Iterator itr=null;
        workflows = new ArrayList();
        for (itr = associatedWorkflows.keySet().iterator(); itr.hasNext(); ) {
            Properties temp = associatedWorkflows.get(itr.next());
            // The report ID is written into each Properties object that getAssociatedWorkflows
            // returned, before it is added to the list.
            temp.put("reportID", APIUtil.rbReportID);
            workflows.add(temp);
        }        
        params.resp.prop.put("deviceDetails", workflows);
        params.resp.deviceDetailsResponse(params, request, response);        
    }
        
    /**
     * Removes a workflow's association with a device for the given trigger type. All missing
     * parameters are reported together with 5003, and a non-numeric wfID makes Long.valueOf throw
     * before triggerType is checked. The boolean from util.removeAssociatedWorkflow decides
     * between an audited success message and an error message, each sent as a plain JSON object.
     */
    public void deleteAssociatedWorkflow(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String wfIDParam = request.getParameter("wfID");
        String deviceName = request.getParameter("deviceName");
        String triggerType = request.getParameter("triggerType");
        List errList = new ArrayList();
        if(deviceName==null){
            errList.add("deviceName");
        }
        if(wfIDParam==null){
            errList.add("wfID");
        }
        if (triggerType==null) {
            errList.add("triggerType");
        }
        if(!errList.isEmpty()){
            params.resp.prop.put("params",util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        Long wfID = Long.valueOf(wfIDParam);
        if (!util.isNumber(triggerType)) {
            params.resp.prop.put("params", "triggerType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Map operationsMap = OpManagerServerUtil.auditOperations;
        boolean status=util.removeAssociatedWorkflow(deviceName, wfID, Integer.parseInt(triggerType));
        if(status) {
            String wfName = RunBookUtil.getInstance().getWfName(wfID);
            Properties auditProps = new Properties();
            auditProps.put("OPERATIONID", operationsMap.get("webclient.workflow.device.delete") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("DESCRIPTION",wfName + " - " + NmsUtil.GetString("webclient.api.workflow.delete.success"));
            auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
            params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString("webclient.api.workflow.delete.success")).toString());
        }
        else{
            params.resp.sendResponse(response, new JSONObject().put("error", NmsUtil.GetString("webclient.api.workflow.delete.failure")).toString());
        }
    }
    
    /**
     * Runs workflow wfID once on the device named deviceName, after the same ordered parameter
     * checks as executeWorkflow. The name is resolved to an MO ID with MODBUtil.getMoID. The run
     * is initialized on this thread and executed on a seven-thread pool, and the success message
     * is sent without waiting for the run to finish.
     */
    public void executeWorkflowToDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String wfID = request.getParameter("wfID");
        String deviceName = request.getParameter("deviceName");
        String triggerType = request.getParameter("triggerType");
        //Error Handling
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(deviceName)) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (wfID == null) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(wfID) || !util.isNumber(wfID)) {
            params.resp.prop.put("params", "wfID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (triggerType == null) {
            params.resp.prop.put("params", "triggerType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(triggerType) || !util.isNumber(triggerType)) {
            params.resp.prop.put("params", "triggerType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        long moID=MODBUtil.getInstance().getMoID(deviceName);
        int i = 0;
        final int MAX_POOL_SIZE = 7;
        ExecutorService executor = Executors.newFixedThreadPool(MAX_POOL_SIZE);
        TaskInput tInput = new TaskInput(Integer.parseInt(triggerType));
        tInput.rbID = Long.parseLong(wfID);
        tInput.moID = moID;
        final ExecuteRunBook execRB = new ExecuteRunBook(tInput);
        execRB.initialize();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    execRB.execute();
                } catch (NoDataFoundException nde) {
                    OpManagerLogger.RBA_ERR.logException(nde, 1);
                }
            }
        });
        // shutdown lets the single queued run finish and then lets the pool's thread end.
        executor.shutdown();
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.workflow.triggersuccess")));
    }
}
