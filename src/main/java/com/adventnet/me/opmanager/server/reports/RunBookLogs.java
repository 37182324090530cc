/*
 * Serves paged runbook execution logs to a report page and to several request handlers. Each entry
 * point builds ReportParams and calls getLogData on one of the inner log sources. getLogParams
 * finds or creates a LogParams in a per-session cache keyed by a random request ID, so later pages
 * reuse its filters and its chosen source. That source runs a master query over execution rows,
 * newest first, and updateRunBookLog and updateTaskLog then fill each row with its log line and
 * task list. Results go to the request as attributes, and paging continues below the last
 * execution ID of the previous page.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.rba.RBDynamicTables;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Report data source whose generateReport serves the log report page, plus public handlers that
 * fill request attributes for recent, alarm and device logs; the inner log sources share this
 * instance's report utility and query helpers.
 */
public class RunBookLogs implements ReportDataSource, RunBookConstants {

    /**
     * Lookup names of the four runbook dynamic tables; generateReport requires a table list for
     * each of them in the time range.
     */
    private static final String[] lookupTables;
    /**
     * Generates the random IDs that key each cached LogParams in the session.
     */
    private static final Random idGen;
    /**
     * Guards the creation of the per-session cache map in getLogParams.
     */
    private static Object syncObj;
    /**
     * Most LogParams entries a session keeps; the cache drops its oldest entry once an insert
     * makes it 11.
     */
    private static final int MAX_IN_CACHE = 10;
    /**
     * Values of the logType parameter and LogParams.type; createLogParams switches the source only
     * for DEVICE and SCHEDULED, COMMON is the default and ALARM causes no switch.
     */
    public static final int COMMON = 1;
    public static final int DEVICE = 2;
    public static final int ALARM = 3;
    public static final int SCHEDULED = 4;
    private Map headers;
    /**
     * Maps a task log severity to its localized label for logSeverityStr; a severity missing from
     * the map gives a null label.
     */
    private static final Map<Integer, String> statusLabels;
    String dbType;
    ReportUtil rep;
    static OpManagerUtil opmUtil;
    /**
     * One instance per log source; the entry points choose which one runs, and a cached LogParams
     * may point to another through its dataSource.
     */
    DefaultLogs dl;
    InitAlarmLogs iAL;
    AlarmLogs almL;
    DeviceLogs devL;
    ScheduleLogs schedL;

    public RunBookLogs() {
        // dbType is read once here and used by getCountQuery, while getMasterQuery reads the
        // database name again on each call.
        dbType = PureServerUtils.getDatabaseName();
        rep = ReportUtil.getInstance();
        dl = new DefaultLogs();
        iAL = new InitAlarmLogs();
        almL = new AlarmLogs();
        devL = new DeviceLogs();
        schedL = new ScheduleLogs();
        headers = null;
    }

    /**
     * Column titles in display order mapped to their widths, which add up to 100%; a new map is
     * built on every call.
     */
    private Map getHeaders() {
        headers = new LinkedHashMap();
        headers.put(NmsUtil.GetString("webclient.workflow.name"), "15%");
        headers.put(NmsUtil.GetString("webclient.workflow.taskname"), "20%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.message"), "30%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.severity"), "15%");
        headers.put(NmsUtil.GetString("webclient.devices.details.time"), "20%");
        return headers;
    }

    /**
     * Fetches the dynamic tables spanning the time range, loads one page through the default
     * source, then counts all matching executions for the pager. Throws DataNotFoundException when
     * any of the four lookup names has no table for the range, or when the cached request is gone.
     */
    public ReportResponse generateReport(final ReportParams params) throws DataNotFoundException {
        final ReportResponse toRet = new ReportResponse();
        toRet.headers = this.getHeaders();
        toRet.pageDef = "workflowLogs";
        final String wfID = params.request.getParameter("wfID");
        // Adds the workflow filter to the page's link URL so links from the page keep it.
        if (wfID != null && params.request.getAttribute("linkURL") != null) {
            final String linkURL = params.request.getAttribute("linkURL").toString() + "&wfID=" + wfID;
            params.request.setAttribute("linkURL", (Object)linkURL);
        }
        params.request.setAttribute("action", (Object)this.getParams(params.request));
        final Map dynaTables = DynamicTableHandler.getInstance().getTables(RunBookLogs.lookupTables, params.time.startTime, params.time.endTime);
        if (dynaTables.size() < RunBookLogs.lookupTables.length) {
            throw new DataNotFoundException(NmsUtil.GetString("MetaTable doesn't have sufficient entries"));
        }
        final LogParams rbLogParams = this.dl.getLogData(params, dynaTables);
        // The count uses the source chosen by getLogParams, so it applies the same filters as the
        // page query but no cursor or row limit.
        rbLogParams.totalRecords = rbLogParams.dataSource.getTotalRecords(rbLogParams, params, (List)dynaTables.get(RBDynamicTables.rbook_exec.lookupTable));
        final Map addnlMap = new HashMap();
        addnlMap.put("RECORDS", rbLogParams.totalRecords);
        addnlMap.put("workflowLogs", "");
        toRet.additionalRespData = addnlMap;
        toRet.pageHeader = NmsUtil.GetString("webclient.workflow.wflogs");
        params.request.setAttribute("viewId", (Object)("Report_" + params.reportID));
        return toRet;
    }

    /**
     * Appends each present filter parameter to the request's action attribute so paging requests
     * repeat the same filters. The request must already carry an action attribute, since its
     * toString is called. Example: action a with wfID 5 and logType 2 gives a&wfID=5&logType=2.
     */
    private String getParams(final HttpServletRequest request) {
        final StringBuilder urlBuf = new StringBuilder(request.getAttribute("action").toString());
        String temp;
        if ((temp = request.getParameter("rbLogRequestID")) != null) {
            urlBuf.append("&rbLogRequestID=").append(temp);
        }
        if ((temp = request.getParameter("deviceID")) != null) {
            urlBuf.append("&deviceID=").append(temp);
        }
        if ((temp = request.getParameter("wfID")) != null) {
            urlBuf.append("&wfID=").append(temp);
        }
        if ((temp = request.getParameter("triggerID")) != null) {
            urlBuf.append("&triggerID=").append(temp);
        }
        if ((temp = request.getParameter("logType")) != null) {
            urlBuf.append("&logType=").append(temp);
        }
        return urlBuf.toString();
    }

    /**
     * Reads only the current tables; the recentLogs flag makes getMasterQuery add an offset and
     * limit built from FROM_INDEX and showOnly.
     */
    public void getRecentLogs(final HttpServletRequest request, final HttpServletResponse response) throws DataNotFoundException {
        final ReportParams params = this.getBaseReportParams(request, response);
        params.parameterMap.put("recentLogs", "true");
        this.dl.getLogData(params, this.getCurrentTables());
    }

    /**
     * Three executions per page; on the first request InitAlarmLogs.createLogParams takes the
     * trigger instance from the alarmId or entity parameter.
     */
    public void initAlarmLogs(final HttpServletRequest request, final HttpServletResponse response) throws DataNotFoundException {
        final ReportParams params = this.getBaseReportParams(request, response);
        params.parameterMap.put("viewLength", "3");
        this.iAL.getLogData(params, this.getCurrentTables());
    }

    /**
     * Three executions per page; an alarmSpecific value other than true selects DeviceLogs, which
     * filters by device, while an absent or true value selects AlarmLogs, which keeps the default
     * criteria, trigger instance included.
     */
    public void getAlarmLogs(final HttpServletRequest request, final HttpServletResponse response) throws DataNotFoundException {
        final ReportParams params = this.getBaseReportParams(request, response);
        params.parameterMap.put("viewLength", "3");
        String temp;
        if ((temp = request.getParameter("alarmSpecific")) != null && !temp.equals("true")) {
            this.devL.getLogData(params, this.getCurrentTables());
        }
        else {
            this.almL.getLogData(params, this.getCurrentTables());
        }
    }

    /**
     * Maps each of the four lookup names to a one-element list holding its current table, the same
     * shape generateReport gets from DynamicTableHandler, so the handlers skip the time range
     * lookup.
     */
    private Map getCurrentTables() {
        return new HashMap() {
            {
                this.put(RBDynamicTables.rbook_exec.lookupTable, new ArrayList() {
                    {
                        this.add(RBDynamicTables.rbook_exec.currentTable);
                    }
                });
                this.put(RBDynamicTables.rbexec_log.lookupTable, new ArrayList() {
                    {
                        this.add(RBDynamicTables.rbexec_log.currentTable);
                    }
                });
                this.put(RBDynamicTables.task_log.lookupTable, new ArrayList() {
                    {
                        this.add(RBDynamicTables.task_log.currentTable);
                    }
                });
                this.put(RBDynamicTables.log_details.lookupTable, new ArrayList() {
                    {
                        this.add(RBDynamicTables.log_details.currentTable);
                    }
                });
            }
        };
    }

    /**
     * Uses report ID 1, so the handlers share the Report_1 viewLength setting, and copies the
     * request parameter map, whose values are String arrays; later puts go into the copy, not the
     * request.
     */
    private ReportParams getBaseReportParams(final HttpServletRequest request, final HttpServletResponse response) {
        final ReportParams params = new ReportParams();
        params.reportID = 1L;
        params.request = request;
        params.response = response;
        (params.parameterMap = new HashMap()).putAll(request.getParameterMap());
        return params;
    }

    /**
     * Adds each execution's log time, severity and message from the execution log and detail
     * tables, overwriting the start time that getMasterLogData stored in logTime. Each EXECUTIONID
     * read is a key of logData, because the in list is built from its keys. When several rows
     * share an execution the last one read stays. Errors are printed and values already set are
     * kept.
     */
    private void updateRunBookLog(final TreeMap<Long, Map> logData, final String asIn) {
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query("select EXECUTIONID,LOGTIME,LOGSEVERITY,LOGMESSAGE from " + RBDynamicTables.rbexec_log.currentTable + " as rbl, " + RBDynamicTables.log_details.currentTable + " as ld where rbl.LOGID=ld.LOGID and EXECUTIONID in " + asIn);
            Map rbLog = null;
            while (rs.next()) {
                rbLog = logData.get(rs.getLong(1));
                rbLog.put("logTime", this.rep.formatDefaultTime(rs.getTimestamp(2)));
                rbLog.put("logSeverity", rs.getInt(3));
                final String logMsg = rs.getString(4);
                String agentMsg = "";
                // Messages whose first comma-separated token is AgentBasedMonitoring are replaced
                // by a localized notice. Example: AgentBasedMonitoring,$Agent,host1 formats the
                // device notice with host1, while AgentBasedMonitoring alone gives the general
                // notice.
                final String[] logMsgArr = logMsg.split(",");
                if (logMsgArr.length > 0 && logMsgArr[0].equalsIgnoreCase("AgentBasedMonitoring")) {
                    if (logMsgArr.length > 2 && logMsgArr[1].equalsIgnoreCase("$Agent")) {
                        agentMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.workflow.notsupported.device"), logMsgArr[2]);
                    }
                    else {
                        agentMsg = NmsUtil.GetString("webclient.agent.workflow.notsupported");
                    }
                    rbLog.put("logMessage", agentMsg);
                }
                else {
                    rbLog.put("logMessage", logMsg);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {}
            }
        }
    }

    /**
     * Builds one task entry per task log row and appends it to its execution's taskList, which
     * getMasterLogData created empty; ordering by LOGID keeps each list in the order the logs were
     * written. Errors are printed and entries already added stay.
     */
    private void updateTaskLog(final TreeMap<Long, Map> logData, final String asIn) {
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query("select EXECUTIONID,LOGTIME,LOGSEVERITY,LOGMESSAGE,TASKNAME,mo.MOID,mo.DISPLAYNAME from " + RBDynamicTables.task_log.currentTable + " as rtl, " + RBDynamicTables.log_details.currentTable + " as ld, ManagedObject as mo where rtl.LOGID=ld.LOGID and rtl.MOID=mo.MOID and EXECUTIONID in " + asIn + " order by ld.LOGID");
            Map taskLog = null;
            while (rs.next()) {
                taskLog = new HashMap();
                taskLog.put("logTime", this.rep.formatDefaultTime(rs.getTimestamp(2)));
                // The raw Timestamp is kept next to the formatted string.
                taskLog.put("logTimeLong", rs.getTimestamp(2));
                final int logSeverity = rs.getInt(3);
                taskLog.put("logSeverity", logSeverity);
                taskLog.put("logSeverityStr", RunBookLogs.statusLabels.get(logSeverity));
                taskLog.put("logMessage", formatLogMessage(rs.getString(4)));
                taskLog.put("taskName", rs.getString(5));
                final Map map = logData.get(rs.getLong(1));
                // show the device name only when the task ran on another device than the workflow
                if (((Long)map.get("moID")).longValue() != rs.getLong(6)) {
                    taskLog.put("moDispName", rs.getString(7));
                }
                ((List)map.get("taskList")).add(taskLog);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {}
            }
        }
    }

    /**
     * Runs findAndReplaceAll on the message with the pattern \\r and an empty replacement;
     * updateTaskLog applies it to every task message.
     */
    public static String formatLogMessage(final String message) {
        return RunBookLogs.opmUtil.findAndReplaceAll(message, "\\r", "");
    }

    // builds an SQL "in" list like (1,2,3) from the execution ids
    private String getInList(final Map logData) {
        // Every key gets a leading comma and the replace below turns the opening (, into (.
        // Example: keys 9 and 7 give (,9,7), then (9,7). The only caller passes a non-empty map.
        final StringBuffer toRet = new StringBuffer("(");
        final Set<Long> keys = logData.keySet();
        for (final Long execID : keys) {
            toRet.append(",").append(execID);
        }
        toRet.append(")");
        return RunBookLogs.opmUtil.findAndReplaceAll(toRet.toString(), "\\(,", "(");
    }

    // request parameters arrive as String[], values put by this class as String
    private static String paramValue(final Object value) {
        if (value instanceof String[]) {
            final String[] arr = (String[])value;
            return (arr.length > 0) ? arr[0] : null;
        }
        return (String)value;
    }

    @Override
    public boolean copyAs(final Object originalID, final Object toCopyID, final DataObject toWrite) {
        return true;
    }

    static {
        lookupTables = new String[] { RBDynamicTables.rbook_exec.lookupTable, RBDynamicTables.rbexec_log.lookupTable, RBDynamicTables.task_log.lookupTable, RBDynamicTables.log_details.lookupTable };
        idGen = new Random();
        RunBookLogs.syncObj = new Object();
        // CLEAR_STATUS is labeled as info.
        statusLabels = new HashMap() {
            {
                this.put(RunBookLogs.ERROR_STATUS, NmsUtil.GetString("webclient.general.error"));
                this.put(RunBookLogs.WARNING_STATUS, NmsUtil.GetString("webclient.general.warning"));
                this.put(RunBookLogs.CLEAR_STATUS, NmsUtil.GetString("webclient.general.info"));
            }
        };
        RunBookLogs.opmUtil = OpManagerUtil.getInstance();
    }

    /**
     * Filters and paging state of one log request, cached in the session under rbLogRequestID and
     * reused for every later page of that request.
     */
    class LogParams
    {
        int type;
        long triggerID;
        String triggerInstance;
        Long deviceID;
        Long rbID;
        String rbLogRequestID;
        int currentPage;
        long totalRecords;
        /**
         * Maps a page number to the EXECUTIONID bound as that page's exclusive upper cursor; page
         * 1 has no entry, so its query has no cursor. The map is concurrent because the cached
         * object is reachable from any request of the session that sends the same ID.
         */
        Map<Integer, Long> execIDMap;
        /**
         * Source that runs the queries; it can differ from the source that created the entry,
         * which is how a cached request keeps its device or schedule filters across pages.
         */
        DefaultLogs dataSource;
        
        LogParams(final String rbLogRequestID, final int type, final DefaultLogs dataSource) {
            this.execIDMap = new ConcurrentHashMap<Integer, Long>();
            this.dataSource = null;
            this.rbLogRequestID = rbLogRequestID;
            this.type = type;
            this.dataSource = dataSource;
        }
    }
    
    /**
     * Base log source whose criteria filter on trigger instance, workflow and device. Subclasses
     * change how LogParams are created or retrieved and which criteria are added, and getLogData
     * runs the page query on the source stored in LogParams.dataSource, not on itself.
     */
    class DefaultLogs
    {
        /**
         * Resolves the LogParams, fetches the requested page below its stored cursor, fills logs
         * and tasks, and stores the next page's cursor. Results go to the request as logData and
         * logDataSize, with logData set to an empty string when nothing matched. A null LogParams,
         * as for an evicted ID, ends in DataNotFoundException.
         */
        protected LogParams getLogData(final ReportParams params, final Map dynaTables) throws DataNotFoundException {
            final LogParams rbLogParams = this.getLogParams(params);
            if (rbLogParams == null) {
                OpManagerLogger.RBA_OUT.log("rbLogParams is null, may be very old request", 4);
                throw new DataNotFoundException();
            }
            final Map extraParam = new HashMap();
            extraParam.put("rbLogRequestID", rbLogParams.rbLogRequestID);
            params.parameterMap.put("extraParam", extraParam);
            params.request.setAttribute("rbLogRequestID", (Object)rbLogParams.rbLogRequestID);
            final String[] temp;
            // PAGE_NUMBER arrives as a String array; the default page is 1.
            final int currentPage = ((temp = (String[])params.parameterMap.get("PAGE_NUMBER")) != null) ? Integer.parseInt(temp[0]) : 1;
            final int showOnly = Integer.parseInt((String)params.parameterMap.get("viewLength"));
            params.request.setAttribute("viewLength", (Object)showOnly);
            final TreeMap<Long, Map> logData = rbLogParams.dataSource.getMasterLogData(params, dynaTables, showOnly, rbLogParams.execIDMap.get(currentPage), rbLogParams);
            if (logData.isEmpty()) {
                params.request.setAttribute("logData", (Object)"");
            }
            else {
                final String asIn = RunBookLogs.this.getInList(logData);
                RunBookLogs.this.updateRunBookLog(logData, asIn);
                RunBookLogs.this.updateTaskLog(logData, asIn);
                // The map is sorted newest first, so lastKey is the smallest ID on this page and
                // becomes the next page's cursor. Example: a page holding executions 50 down to 41
                // stores 41 under the next page number, whose query then adds EXECUTIONID<41.
                rbLogParams.execIDMap.put(currentPage + 1, logData.lastKey());
                params.request.setAttribute("logData", (Object)logData);
                params.request.setAttribute("logDataSize", (Object)logData.size());
                rbLogParams.currentPage = currentPage;
            }
            return rbLogParams;
        }
        
        /**
         * Without an rbLogRequestID parameter, starts a new request: ensures the session holds the
         * cache, stores a new LogParams under a random ID, copies the filters from the parameters
         * and lets createLogParams finish it. With the parameter, looks the entry up and passes it
         * to retrieveLogParams, which gets null when the session has no cache or the ID was
         * evicted. logType defaults to COMMON.
         */
        protected LogParams getLogParams(final ReportParams params) throws DataNotFoundException {
            Map<String, LogParams> rbLogPropCache = (Map<String, LogParams>)params.request.getSession().getAttribute("rbLogPropCache");
            LogParams rbLogParams = null;
            String[] temp = (String[])params.parameterMap.get("firstTime");
            if (params.parameterMap.get("rbLogRequestID") == null) {
                synchronized (RunBookLogs.syncObj) {
                    if (rbLogPropCache == null) {
                        params.request.getSession().setAttribute("rbLogPropCache", (Object)(rbLogPropCache = Collections.synchronizedMap(new LinkedHashMap() {
                            // keeps only the 10 most recent requests of the session
                            @Override
                            protected boolean removeEldestEntry(final Map.Entry eldest) {
                                return this.size() > MAX_IN_CACHE;
                            }
                        })));
                    }
                }
                // getLogData hands this ID back through a request attribute and extraParam, so the
                // next page can send it.
                final String rbLogRequestID = Long.toString(RunBookLogs.idGen.nextLong());
                rbLogPropCache.put(rbLogRequestID, rbLogParams = new LogParams(rbLogRequestID, ((temp = (String[])params.parameterMap.get("logType")) != null) ? Integer.parseInt(temp[0]) : COMMON, this));
                if ((temp = (String[])params.parameterMap.get("triggerID")) != null) {
                    rbLogParams.triggerID = Long.parseLong(temp[0]);
                }
                if ((temp = (String[])params.parameterMap.get("triggerInstance")) != null) {
                    rbLogParams.triggerInstance = temp[0];
                }
                if ((temp = (String[])params.parameterMap.get("deviceID")) != null) {
                    rbLogParams.deviceID = Long.parseLong(temp[0]);
                }
                if ((temp = (String[])params.parameterMap.get("wfID")) != null) {
                    rbLogParams.rbID = Long.parseLong(temp[0]);
                }
                return this.createLogParams(params, rbLogParams);
            }
            rbLogParams = (rbLogPropCache != null) ? rbLogPropCache.get(((String[])params.parameterMap.get("rbLogRequestID"))[0]) : null;
            return this.retrieveLogParams(params, rbLogParams);
        }
        
        /**
         * Defaults viewLength to 10 and records it in the session's viewLengthProps under Report_
         * plus the report ID, where retrieveLogParams finds it later. Only when the creating
         * source is DefaultLogs itself, compared by simple class name, does the entry move to the
         * device or schedule source per its type; other creators stay the source.
         */
        protected LogParams createLogParams(final ReportParams params, final LogParams rbLogParams) throws DataNotFoundException {
            String showOnly;
            if ((showOnly = (String)params.parameterMap.get("viewLength")) == null) {
                params.parameterMap.put("viewLength", showOnly = "10");
            }
            final Properties viewLengthProps = (Properties)params.request.getSession().getAttribute("viewLengthProps");
            if (viewLengthProps != null) {
                viewLengthProps.put("Report_" + params.reportID, Integer.parseInt(showOnly));
            }
            if (rbLogParams.dataSource.getClass().getSimpleName().equals(RunBookLogs.this.dl.getClass().getSimpleName())) {
                switch (rbLogParams.type) {
                    case DEVICE: {
                        rbLogParams.dataSource = RunBookLogs.this.devL;
                        break;
                    }
                    case SCHEDULED: {
                        rbLogParams.dataSource = RunBookLogs.this.schedL;
                        break;
                    }
                }
            }
            return rbLogParams;
        }
        
        /**
         * Only fills a missing viewLength for later pages: the value stored in viewLengthProps for
         * this report, else 10, which is then also stored there. The LogParams passes through
         * unchanged, null included.
         */
        protected LogParams retrieveLogParams(final ReportParams params, final LogParams rbLogParams) throws DataNotFoundException {
            if (params.parameterMap.get("viewLength") == null) {
                final Properties viewLengthProps = (Properties)params.request.getSession().getAttribute("viewLengthProps");
                if (viewLengthProps != null) {
                    final Integer showOnly = (Integer)viewLengthProps.get("Report_" + params.reportID);
                    if (showOnly != null) {
                        params.parameterMap.put("viewLength", showOnly.toString());
                    }
                    else {
                        params.parameterMap.put("viewLength", "10");
                        viewLengthProps.put("Report_" + params.reportID, 10);
                    }
                }
                else {
                    params.parameterMap.put("viewLength", "10");
                }
            }
            return rbLogParams;
        }
        
        /**
         * Runs the master query and maps each execution ID to a row of workflow ID and name,
         * device ID and name, and formatted start time. Errors are printed and the rows read so
         * far are returned, so a failure can look like an empty page to getLogData.
         */
        protected TreeMap getMasterLogData(final ReportParams params, final Map dynaTables, final int showOnly, final Long recentExecID, final LogParams rbLogParams) {
            // newest execution first
            final TreeMap logData = new TreeMap(new Comparator<Long>() {
                @Override
                public int compare(final Long o1, final Long o2) {
                    return 0 - o1.compareTo(o2);
                }
            });
            Map rbLog = null;
            ResultSet rs = null;
            PreparedStatement statement = null;
            int i = 1;
            try {
                // The bind order below must match the order of the placeholders in the query text:
                // the cursor, then triggerInstance, then rbID, then deviceID. The cursor clause
                // comes before appendCriteria in getMasterQuery. An override of appendCriteria
                // that adds or drops a placeholder shifts every later index.
                statement = NmsUtil.relapi.getConnection().prepareStatement(this.getMasterQuery(params, dynaTables, showOnly, recentExecID, rbLogParams));
                if (recentExecID != null) {
                    statement.setLong(i++, recentExecID);
                }
                if (rbLogParams.triggerInstance != null) {
                    statement.setString(i++, rbLogParams.triggerInstance);
                }
                if (rbLogParams.rbID != null) {
                    statement.setLong(i++, rbLogParams.rbID);
                }
                if (rbLogParams.deviceID != null) {
                    statement.setLong(i++, rbLogParams.deviceID);
                }
                // The update clause runs after each row's body, so every row gets its own empty
                // taskList before the next row is read.
                for (rs = statement.executeQuery(); rs.next(); rbLog.put("taskList", new ArrayList())) {
                    logData.put(rs.getLong(1), rbLog = new HashMap());
                    rbLog.put("rbID", rs.getLong(2));
                    rbLog.put("rbName", rs.getString(3));
                    rbLog.put("moID", rs.getLong(4));
                    rbLog.put("moDispName", rs.getString(5));
                    rbLog.put("logTime", RunBookLogs.this.rep.formatDefaultTime(rs.getTimestamp(6)));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                }
                catch (Exception ex) {}
            }
            return logData;
        }
        
        /**
         * Builds the page query over the first table listed for the execution lookup name, joined
         * with workflows and devices. After the optional cursor come appendCriteria and the time
         * range, sorted by EXECUTIONID descending. MYSQL and POSTGRESQL limit rows only on the
         * recentLogs path, while other databases always take Top endIndex rows.
         */
        protected String getMasterQuery(final ReportParams params, final Map<String, List> dynaTables, final int showOnly, final Long recentExecID, final LogParams rbLogParams) {
            final String dbType = PureServerUtils.getDatabaseName();
            String temp = RunBookLogs.paramValue(params.parameterMap.get("FROM_INDEX"));
            // FROM_INDEX and TO_INDEX are 1-based and inclusive; without them the page is rows 1
            // to showOnly.
            final int startIndex = (temp == null) ? 1 : Integer.parseInt(temp);
            temp = RunBookLogs.paramValue(params.parameterMap.get("TO_INDEX"));
            final int endIndex = (temp == null) ? showOnly : Integer.parseInt(temp);
            final StringBuffer sb = new StringBuffer();
            if (!dbType.equals("MYSQL") && !dbType.equals("POSTGRESQL")) {
                sb.append("select Top ").append(Integer.toString(endIndex));
            }
            else {
                sb.append("select");
            }
            sb.append(" EXECUTIONID,rb.RBID,rb.NAME,mo.MOID,mo.DISPLAYNAME,STARTTIME from ");
            sb.append(dynaTables.get(RBDynamicTables.rbook_exec.lookupTable).get(0));
            sb.append(" as rbe, RunBook as rb, ManagedObject as mo where rbe.RBID=rb.RBID and rbe.MOID=mo.MOID");
            sb.append((recentExecID != null) ? " and EXECUTIONID<?" : "");
            this.appendCriteria(rbLogParams, sb);
            // The range is bound inclusively by between, with the Timestamps written as quoted
            // literals; ReportUtil may add a further time-window block, joined with AND.
            if (params.time != null) {
                final StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "STARTTIME", dbType);
                if (timeWindowBlock.length() > 0) {
                    timeWindowBlock.insert(0, " AND");
                }
                sb.append(" and STARTTIME between '");
                sb.append(new Timestamp(params.time.startTime));
                sb.append("' and '");
                sb.append(new Timestamp(params.time.endTime)).append("'").append(timeWindowBlock);
            }
            sb.append(" order by EXECUTIONID desc");
            final String isRecentLogs = (String)params.parameterMap.get("recentLogs");
            // Example with FROM_INDEX 11, TO_INDEX 20 and showOnly 10: MYSQL gets limit 10,10 and
            // POSTGRESQL limit 10 offset 10, both rows 11 to 20. Other databases wrap the Top 20
            // query, take its 10 oldest rows and sort them back newest first.
            if ("true".equals(isRecentLogs)) {
                if (dbType.equals("MYSQL")) {
                    sb.append(" limit ").append(Integer.toString(startIndex - 1)).append(",").append(showOnly);
                }
                else if (dbType.equals("POSTGRESQL")) {
                    sb.append(" limit ").append(showOnly).append(" offset ").append(Integer.toString(startIndex - 1));
                }
                else {
                    final int diff = endIndex - startIndex;
                    // diff+1 is the inclusive row count; when diff equals showOnly, as for 1 to 11
                    // with showOnly 10, showOnly rows are taken instead.
                    final String limit = (diff != showOnly) ? Integer.toString(diff + 1) : Integer.toString(showOnly);
                    sb.insert(0, "select * from (select Top " + limit + " * from (").append(")as table1 order by EXECUTIONID) as table2 order by EXECUTIONID desc");
                }
            }
            OpManagerLogger.RBA_OUT.log("Master query is " + sb.toString(), 4);
            return sb.toString();
        }
        
        /**
         * Same join, criteria and time range as the master query but with no cursor, Top or limit,
         * so the result is the total across all pages.
         */
        protected String getCountQuery(final LogParams rbLogParams, final ReportParams params, final List rbExecList) {
            final StringBuffer innerBuf = new StringBuffer("select count(EXECUTIONID) from ");
            innerBuf.append(rbExecList.get(0));
            innerBuf.append(" as rbe, RunBook rb, ManagedObject as mo where rbe.RBID=rb.RBID and rbe.MOID=mo.MOID");
            this.appendCriteria(rbLogParams, innerBuf);
            if (params.time != null) {
                final StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "STARTTIME", RunBookLogs.this.dbType);
                if (timeWindowBlock.length() > 0) {
                    timeWindowBlock.insert(0, " AND");
                }
                innerBuf.append(" and STARTTIME between '");
                innerBuf.append(new Timestamp(params.time.startTime));
                innerBuf.append("' and '");
                innerBuf.append(new Timestamp(params.time.endTime)).append("'").append(timeWindowBlock);
            }
            return innerBuf.toString();
        }
        
        protected void appendCriteria(final LogParams rbLogParams, final StringBuffer sb) {
            if (rbLogParams.triggerInstance != null) {
                sb.append(" and TRIGGERINSTANCE=?");
            }
            if (rbLogParams.rbID != null) {
                sb.append(" and rbe.RBID=?");
            }
            if (rbLogParams.deviceID != null) {
                sb.append(" and mo.MOID=?");
            }
        }
        
        /**
         * Binds the criteria values in the order appendCriteria writes them, starting at index 1
         * because the count query has no cursor. Any failure, and a result with no row, ends in
         * DataNotFoundException.
         */
        protected long getTotalRecords(final LogParams rbLogParams, final ReportParams params, final List rbExecList) throws DataNotFoundException {
            ResultSet rs = null;
            PreparedStatement statement = null;
            int i = 1;
            try {
                statement = NmsUtil.relapi.getConnection().prepareStatement(this.getCountQuery(rbLogParams, params, rbExecList));
                if (rbLogParams.triggerInstance != null) {
                    statement.setString(i++, rbLogParams.triggerInstance);
                }
                if (rbLogParams.rbID != null) {
                    statement.setLong(i++, rbLogParams.rbID);
                }
                if (rbLogParams.deviceID != null) {
                    statement.setLong(i++, rbLogParams.deviceID);
                }
                rs = statement.executeQuery();
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            catch (Exception e) {
                throw new DataNotFoundException(e);
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                }
                catch (Exception ex) {}
            }
            throw new DataNotFoundException();
        }
    }
    
    /**
     * Source for the first alarm log request, whose trigger instance comes from the alarm rather
     * than from the request's filters.
     */
    class InitAlarmLogs extends DefaultLogs
    {
        @Override
        protected LogParams createLogParams(final ReportParams params, final LogParams rbLogParams) {
            final String alarmid = params.request.getParameter("alarmId");
            String entity = params.request.getParameter("entity");
            if (alarmid != null && !"".equals(alarmid)) {
                final FaultMgr fmgr = EventMgr.getFaultMgr();
                entity = null;
                try {
                    entity = fmgr.getEntityForAlarm(alarmid.split(","));
                }
                catch (NmsStorageException e) {
                    e.printStackTrace();
                }
            }
            rbLogParams.triggerInstance = entity;
            return rbLogParams;
        }
    }
    
    /**
     * On later pages makes itself the source of the cached entry, so its queries run here with the
     * default criteria.
     */
    class AlarmLogs extends DefaultLogs
    {
        @Override
        protected LogParams retrieveLogParams(final ReportParams params, final LogParams rbLogParams) throws DataNotFoundException {
            super.retrieveLogParams(params, rbLogParams);
            if (rbLogParams == null) {
                return null;
            }
            rbLogParams.dataSource = this;
            return rbLogParams;
        }
    }
    
    /**
     * Source that filters by device: on later pages it takes over the cached entry and, when no
     * device ID was given, resolves one from the trigger instance, throwing DataNotFoundException
     * when none matches.
     */
    class DeviceLogs extends DefaultLogs
    {
        @Override
        protected LogParams retrieveLogParams(final ReportParams params, final LogParams rbLogParams) throws DataNotFoundException {
            super.retrieveLogParams(params, rbLogParams);
            if (rbLogParams == null) {
                return null;
            }
            rbLogParams.dataSource = this;
            if (rbLogParams.deviceID == null) {
                final Long deviceID = OpManagerDBUtil.getInstance().getMoIDForEntity(rbLogParams.triggerInstance);
                if (deviceID == null) {
                    throw new DataNotFoundException(MessageFormat.format(NmsUtil.GetString("Device ID not found for the entity {0}"), rbLogParams.triggerInstance));
                }
                rbLogParams.deviceID = deviceID;
            }
            return rbLogParams;
        }
        
        @Override
        protected void appendCriteria(final LogParams rbLogParams, final StringBuffer sb) {
            if (rbLogParams.deviceID != null) {
                sb.append(" and mo.MOID=?");
            }
        }
    }
    
    /**
     * Source for scheduled runs: selects executions with TRIGGERTYPE 2 and the request's
     * TRIGGERID, both written into the query as numbers with no placeholders; without a triggerID
     * parameter the field stays 0, so the filter is TRIGGERID=0.
     */
    class ScheduleLogs extends DefaultLogs
    {
        @Override
        protected void appendCriteria(final LogParams rbLogParams, final StringBuffer sb) {
            sb.append(" and TRIGGERTYPE=");
            sb.append(2);
            sb.append(" and TRIGGERID=");
            sb.append(rbLogParams.triggerID);
        }
    }
}
