/*
 * Manages script monitors, stored in three parts: a template made of a ScriptDetails row, a graph
 * (GRAPHDETAILS and POLLDATATEMPLATE) whose OID holds the script id as text, and optional
 * threshold objects. It also manages the per-device polls built from those templates. The
 * singleton is created on the first getInstance call. Creating it registers five shared SQL
 * statement IDs, loads the default alarm texts and sweeps old temp script files. Templates go from
 * a web form through getScriptTemplateMap, ScriptObject and addTemplate into the database, leave
 * as table-keyed property maps in sendTemplateToRemote, and come back through
 * addTemplateFromRemote or updateTemplateFromRemote. At poll time, getExecResult parses script
 * output, generateEvent raises or clears the Script_<pollId> alarm from the exit code and the
 * previous severity, and saveData stores the values by data type.
 */
package com.adventnet.me.opmanager.server.script;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.monitorprofile.MonitorProfileDBUtil;
import com.adventnet.me.opmanager.server.monitorprofile.MonitorProfileUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Instance state is limited to the audit map. The prepared-statement IDs and alarm texts are
 * static but are filled only by the constructor. Methods that use a ...PSID field borrow a pooled
 * statement by ID and must return it in finally. The other methods open their own statements
 * through ConnectionPool and close them.
 */
public class ScriptUtil {

    /**
     * Holds the single instance. It stays null until the first getInstance call, which runs the
     * constructor and therefore initialize.
     */
    private static ScriptUtil handler = null;
    /**
     * This ID and the four below are handed back by relapi when a query text is registered in
     * initialize. They hold 0 until the singleton exists. Callers pass them to
     * fetchPreparedStatement and returnPreparedStatement.
     */
    private static int allTemplatesPSID;
    private static int snapshotPSID;
    private static int pollListPSID;
    private static int graphDetailsPSID;
    private static int allTemplatesForWidgetPSID;
    /**
     * Default alarm texts from GraphInfoDBUtil, loaded once. getAlarmMessage returns index 0 and
     * getClearAlarmMessage returns index 1, and setDefaultAlarmMsgs copies both into form maps.
     */
    private static String[] alarmMessages;
    /**
     * References the shared audit operation map when the instance is built. Only
     * associateTemplatesFromMonitorProfile reads this field; the other methods take the same
     * static map into local variables.
     */
    private Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Private, so getInstance is the only way to build the object. Every side effect of
     * construction lives in initialize.
     */
    private ScriptUtil() {
        initialize();
    }

    /**
     * Builds the instance on the first call, which also registers the statements and deletes old
     * script files. Every later call returns that same object.
     */
    public static ScriptUtil getInstance() {
        if (handler == null) {
            handler = new ScriptUtil();
        }
        return handler;
    }

    /**
     * Builds each query text once and registers it. PostgreSQL needs SCRIPTID cast to text and
     * other databases need it cast to CHAR, because POLLDATATEMPLATE.OID holds the script id as a
     * string. Joining on that cast is what links a ScriptDetails row to its graph.
     */
    private void initialize() {
        String dbType = PureServerUtils.getDatabaseName();
        String allTemplatesQuery = "";
        if (!dbType.equals("POSTGRESQL")) {
            allTemplatesQuery = "select ScriptDetails.SCRIPTID, ScriptDetails.EXECUTEFROM, GRAPHDETAILS.GRAPHID, GRAPHDETAILS.DISPLAYNAME, GRAPHDETAILS.DESCRIPTION from ScriptDetails inner join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as CHAR) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID order by GRAPHDETAILS.GRAPHNAME";
        } else {
            allTemplatesQuery = "select ScriptDetails.SCRIPTID, ScriptDetails.EXECUTEFROM, GRAPHDETAILS.GRAPHID, GRAPHDETAILS.DISPLAYNAME, GRAPHDETAILS.DESCRIPTION from ScriptDetails inner join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as text) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID order by GRAPHDETAILS.GRAPHNAME";
        }
        // The registered ID stands for this SQL text. A pooled PreparedStatement is later fetched
        // by ID, run and handed back; it is never closed here.
        allTemplatesPSID = NmsUtil.relapi.getPreparedStatementID(allTemplatesQuery);

        // Selects the polled data rows of one graph, meaning every device monitor built from a
        // template. deleteTemplate walks these rows to remove alerts, thresholds and device
        // graphs.
        String pollListQuery = "select NAME,AGENT,OID,THRESHOLDLIST,ID from PolledData inner join GRAPHTOPOLLMAP on GRAPHTOPOLLMAP.POLLID=PolledData.ID where GRAPHTOPOLLMAP.GRAPHID=?";
        pollListPSID = NmsUtil.relapi.getPreparedStatementID(pollListQuery);

        // Selects the script polls of one device (PARENTOBJ), with their graph. The left joins
        // keep polls that have no graph mapping, so GRAPHID can be null.
        // getScriptMonitorsForAgent, getSnapshotScriptDetails, getScriptMapForNotif and
        // getTemplates4Device share this statement.
        String snapshotQry = "select NAME,POLICYNAME,DISPLAYNAME,ID,PERIOD,OID,THRESHOLD,PREVIOUSSEVERITY,GRAPHDETAILS.GRAPHID from PolledData left join GRAPHTOPOLLMAP on PolledData.ID=GRAPHTOPOLLMAP.POLLID left join GRAPHDETAILS on GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID where PROTOCOL='SCRIPT' and PARENTOBJ=? order by DISPLAYNAME";
        snapshotPSID = NmsUtil.relapi.getPreparedStatementID(snapshotQry);

        // The THRESHOLDTEMPLATE join returns one row per threshold of the graph, all with the same
        // script and graph columns. sendTemplateToRemote reads the first row fully and only the
        // threshold columns of the rest.
        String graphdetailsQuery = "";
        if (!dbType.equals("POSTGRESQL")) {
            graphdetailsQuery = "select * from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as CHAR) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join THRESHOLDTEMPLATE on THRESHOLDTEMPLATE.GRAPHID=GRAPHDETAILS.GRAPHID where GRAPHDETAILS.GRAPHID=?";
        } else {
            graphdetailsQuery = "select * from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as text) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join THRESHOLDTEMPLATE on THRESHOLDTEMPLATE.GRAPHID=GRAPHDETAILS.GRAPHID where GRAPHDETAILS.GRAPHID=?";     
        }
        graphDetailsPSID = NmsUtil.relapi.getPreparedStatementID(graphdetailsQuery);

        // PROTOCOLID is joined in from a constant, so this statement takes no parameters and is
        // run as is.
        String allTemplatesForWidgetQuery = "select GRAPHID,DISPLAYNAME" +
                " from GRAPHDETAILS where PROTOCOLID=" + ScriptConstants.PROTOCOLID +
                " order by DISPLAYNAME";
        allTemplatesForWidgetPSID = NmsUtil.relapi.getPreparedStatementID(allTemplatesForWidgetQuery);

        // Describes a numeric graph of type multiple with empty name and policy name. The two
        // texts GraphInfoDBUtil returns for that description become the defaults behind
        // getAlarmMessage and getClearAlarmMessage.
        Properties p = new Properties();
        p.setProperty("isNumeric", "true");
        p.setProperty("type", "multiple");
        p.setProperty("name", "");
        p.setProperty("policyName", "");
        alarmMessages = GraphInfoDBUtil.getInstance().getDefaultAlarmMessages(p);
        // Runs once per singleton, after the statements exist. Names made by getScriptFileName
        // start with the same prefix this sweep matches.
        removeScriptFiles();
    }
    /**
     * Joins a fixed prefix, the script id and the current millis, with no extension. For example,
     * id 42 at millis 1234 gives the prefix followed by 42_1234. synchronized makes callers take
     * the clock one at a time.
     */
    public synchronized String getScriptFileName(String scriptID){
        StringBuffer sb = new StringBuffer();
        sb.append("OpManager_Script_").append(scriptID).append("_");
        sb.append(System.currentTimeMillis());
        return sb.toString();            
    }
    
    /**
     * Stores the whole output as is, then scans it line by line. A line starting with "Message:"
     * sets the message to the text after that prefix, untrimmed. The first line starting with
     * "Data:" switches to data mode, and every later line, but not the Data: line itself, goes to
     * setDataMap one at a time. For example, "Message:ok\nData:\ncpu 5\nmem 7" sets message "ok"
     * and passes "cpu 5" and then "mem 7".
     */
    public ScriptResult getExecResult(ScriptResult result, String output) {
        result.setOutput(output);
        Scanner s = new Scanner(output);
        while (s.hasNextLine()) {
            String line = s.nextLine();
            if (line.startsWith("Message:")) {
                result.setMessage(line.substring("Message:".length()));
                continue;
            } else if (line.startsWith("Data:")) {
                // The inner loop drains the scanner, so the outer loop ends right after it. A
                // "Message:" line after "Data:" is treated as data.
                while (s.hasNextLine()) {
                    result.setDataMap(s.nextLine());
                }
            }
        }
        s.close();
        return result;
    }

    /**
     * Returns the text after ${FileName} in the first whitespace-separated token that contains it,
     * dot included. For example, "cscript //nologo ${FileName}.vbs" gives ".vbs" and
     * "${FileName}.tar.gz" gives ".tar.gz". A token that ends at the placeholder gives null. Only
     * that first token is checked, because of the break.
     */
    public String getFileExtension(String cmdLine) throws ScriptExecutionException {
        String ext = null;
        boolean isMatched = false;
        StringTokenizer tokens = new StringTokenizer(cmdLine);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.indexOf("${FileName}") == -1) {
                continue;
            } else {
                isMatched = true;
            }
            // Greedy ".*" anchors on the last ${FileName} in the token. The optional group must
            // then run to the token's end, starting with a dot, so "${FileName}x" does not match.
            Pattern p = Pattern.compile(".*(\\$\\{FileName\\})(\\..+)*");
            Matcher m = p.matcher(token);
            if (m.matches()) {
                ext = m.group(2);
            } else {
                // Thrown when the token has the placeholder but is followed by text that does not
                // start with a dot.
                throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.cmdLinesyntaxincorrect"), cmdLine));
            }
            break;
        }
        // Stays false only when no token contains the placeholder at all; in that case the message
        // names both the placeholder and the command line.
        if (!isMatched) {
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.cmdLinesyntaxcheck"), "${FileName}", cmdLine));
        }
        return ext;
    }

    /**
     * StringTokenizer skips empty tokens, so this returns the last non-empty line, with any
     * trailing \r or spaces kept. For example, "Welcome\nlogin: " gives "login: ". Empty input, or
     * input made only of newlines, gives "".
     */
    public String getExactPrompt(String initialMsg) {
        String lastToken = "";
        StringTokenizer st = new StringTokenizer(initialMsg, "\n");
        while (st.hasMoreTokens()) {
            lastToken = st.nextToken();
        }
        return lastToken;
    }

    /**
     * Blank lines never reach the loop, because consecutive \n delimiters produce no token, so
     * charAt never sees an empty string. One trailing \r is cut from each line, so CRLF output
     * yields the same lines as LF output. A line that is only "\r" becomes an empty entry.
     */
    public Vector convertToVector(String str) {
        StringTokenizer st = new StringTokenizer(str, "\n");
        Vector<String> outputVector = new Vector<String>();
        while (st.hasMoreTokens()) {
            String lineFromOutput = st.nextToken();
            if (lineFromOutput.charAt(lineFromOutput.length() - 1) == '\r') {
                lineFromOutput = lineFromOutput.substring(0, lineFromOutput.length() - 1);
            }
            outputVector.add(lineFromOutput);
        }
        return outputVector;
    }

    /**
     * Saves a new template in a fixed order. The ScriptDetails row comes first, because the
     * graph's OID must be the script id generated for it. Next come the threshold objects, and
     * then the graph through addSingleGraphInfo. Returns the new graph id and sets graphID,
     * scriptID and graphDispName on the request. Any exception is logged with the full script
     * details and gives null.
     */
    public Long addTemplate(ScriptObject sObj, HttpServletRequest request) {
        Long graphID = null;
        try {
            DataObject scriptDO = new WritableDataObject();
            Row scriptDetailsRow = new Row("ScriptDetails");
            scriptDetailsRow.set("COMMANDLINE", sObj.getCmdLine());
            scriptDetailsRow.set("SCRIPTBODY", sObj.getScriptBody());
            scriptDetailsRow.set("TIMEOUT", Integer.valueOf(sObj.getTimeout()));
            scriptDetailsRow.set("EXECUTEFROM", Integer.valueOf(sObj.getExecuteFrom()));
            scriptDetailsRow.set("WORKINGDIRECTORY", sObj.getWorkingDir());
            scriptDO.addRow(scriptDetailsRow);
            // The object returned by update carries the generated SCRIPTID, which is read back
            // here. Its text form becomes the graph's OID below.
            String scriptID = DataAccess.update(scriptDO).getRow("ScriptDetails").get("SCRIPTID").toString();
            String thresholdList = "";
            boolean isEnabled = sObj.isThresholdEnabled();
            if (isEnabled) {
                Map<OpmCommonUtil.Severity, Properties> thresholdMap = sObj.getThresholdMap();
                for (Map.Entry<OpmCommonUtil.Severity, Properties> entry : thresholdMap.entrySet()) {
                    Properties thProp = entry.getValue();
                    // Each threshold is stamped with sendClear and the SCRIPT_THRESHOLD category
                    // before it is stored, the same defaults updateTemplate and
                    // overwriteTemplateToDevice apply.
                    setDefaultThresholdProps(thProp);
                    thProp.setProperty("numericType", String.valueOf(sObj.getDataType()));
                    // Names follow the pattern monitor name plus severity value. updateTemplate
                    // uses the same pattern to choose edit or add, and deleteTemplate sweeps graph
                    // name plus severity, where the graph name is this same monitor name.
                    String thName = sObj.getMonitorName() + entry.getKey().getSeverity();
                    ThresholdSupport.getInstance().addThresholdObject(thName, thProp);
                    thresholdList += "," + thName;
                }
            }
            // Each name was prefixed with a comma, so the first character is dropped. Two names A
            // and B build ",A,B", which becomes "A,B". With thresholds disabled the list stays
            // empty.
            if (thresholdList.length() > 1) {
                thresholdList = thresholdList.substring(1);
            }
            Properties graphProp = new Properties();
            graphProp.setProperty(GraphConstants.GRAPHNAME, sObj.getMonitorName());
            graphProp.setProperty(GraphConstants.DESCRIPTION, sObj.getMonitorDesc());
            graphProp.setProperty(GraphConstants.PROTOCOLNAME, "SCRIPT");
            graphProp.setProperty(GraphConstants.YAXISTEXT, sObj.getYAxisText());
            graphProp.setProperty(GraphConstants.DISPLAYNAME, sObj.getMonitorName());
            graphProp.setProperty(GraphConstants.GRAPHTYPENAME, "multiple");
            graphProp.setProperty(GraphConstants.OID, scriptID);
            graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(sObj.getTimeIntervalInSecs()));
            graphProp.setProperty("numericType", String.valueOf(sObj.getDataType()));
            // Data type 2 is stored as non-numeric and any other type as numeric. The raw type
            // also goes into numericType.
            if (sObj.getDataType() == 2) {
                graphProp.setProperty(GraphConstants.ISNUMERIC, "false");
            } else {
                graphProp.setProperty(GraphConstants.ISNUMERIC, "true");
            }
            graphProp.setProperty(GraphConstants.THRESHOLDNAME, thresholdList);
            graphProp.setProperty(GraphConstants.THRESHOLDENABLED, String.valueOf(sObj.isThresholdEnabled()));
            graphProp.setProperty("FAILURETHRESHOLD", sObj.getFailureThreshold());
            graphID = GraphInfoDBUtil.getInstance().addSingleGraphInfo(graphProp);
            // setDeviceListsInRequest reads graphID back from this attribute when the graphID
            // parameter is empty, so the device assignment step can follow creation within the
            // same request.
            request.setAttribute("graphID", graphID);
            request.setAttribute("scriptID", scriptID);
            request.setAttribute("graphDispName", sObj.getMonitorName());
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "SCRIPT:: addTemplate : " + sObj.completeScriptDetails());
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while adding Script Details in DB", e);
            // Nulling the parameter drops only this method's reference; the caller still holds the
            // object.
            sObj = null;
            return null;
        }
        sObj = null;
        return graphID;
    }

    /**
     * Rewrites the script row through updateScriptDetails, then reconciles thresholds. With
     * thresholds enabled, each severity is edited when its monitor-name-plus-severity name is in
     * the object's current list, and added otherwise. With thresholds disabled, every listed
     * threshold is deleted. Finally the graph is edited. A false from the row update is kept even
     * when the graph edit succeeds, and a failing graph edit also gives false.
     */
    public boolean updateTemplate(ScriptObject sObj) {
        boolean status = updateScriptDetails(sObj);
        StringBuffer thresholdList = new StringBuffer();
        List<String> thNameList = sObj.getThresholdNamesAsList();
        boolean isEnabled = sObj.isThresholdEnabled();
        if (isEnabled) {
            Map<OpmCommonUtil.Severity, Properties> thresholdMap = sObj.getThresholdMap();
            for (Map.Entry<OpmCommonUtil.Severity, Properties> entry : thresholdMap.entrySet()) {
                Properties thProp = entry.getValue();
                setDefaultThresholdProps(thProp);
                String thName = sObj.getMonitorName() + entry.getKey().getSeverity();
                if (thNameList.contains(thName)) {
                    ThresholdSupport.getInstance().editThresholdObject(thName, thProp);
                } else {
                    ThresholdSupport.getInstance().addThresholdObject(thName, thProp);
                }
                thresholdList.append(",").append(thName);
            }
        } else {
            for (String thToDel : thNameList) {
                ThresholdSupport.getInstance().deleteThresholdObject(thToDel);
            }
        }
        // The same leading-comma trim as addTemplate. When thresholds are disabled the string
        // stays empty, which clears the graph's threshold name list.
        String thName = thresholdList.toString();
        if (thName.length() > 1) {
            thName = thName.substring(1);
        }
        Properties graphProp = new Properties();
        graphProp.setProperty(GraphConstants.GRAPHNAME, sObj.getMonitorName());
        graphProp.setProperty(GraphConstants.DESCRIPTION, sObj.getMonitorDesc());
        graphProp.setProperty(GraphConstants.PROTOCOLNAME, "SCRIPT");
        graphProp.setProperty(GraphConstants.YAXISTEXT, sObj.getYAxisText());
        graphProp.setProperty(GraphConstants.DISPLAYNAME, sObj.getMonitorName());
        graphProp.setProperty(GraphConstants.GRAPHTYPENAME, "multiple");
        // Reusing the object's own script id keeps the graph pointing at the row updated above.
        graphProp.setProperty(GraphConstants.OID, String.valueOf(sObj.getScriptID()));
        graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(sObj.getTimeIntervalInSecs()));
        // Both dataType and numericType carry the raw type here, while ISNUMERIC below is false
        // only for type 2.
        graphProp.setProperty("dataType", String.valueOf(sObj.getDataType()));
        graphProp.setProperty("numericType", String.valueOf(sObj.getDataType()));
        if (sObj.getDataType() == 2) {
            graphProp.setProperty(GraphConstants.ISNUMERIC, "false");
        } else {
            graphProp.setProperty(GraphConstants.ISNUMERIC, "true");
        }
        graphProp.setProperty(GraphConstants.THRESHOLDENABLED, String.valueOf(sObj.isThresholdEnabled()));
        graphProp.setProperty(GraphConstants.THRESHOLDNAME, thName);
        graphProp.setProperty("FAILURETHRESHOLD", sObj.getFailureThreshold());
        try {
            GraphInfoDBUtil.getInstance().editSingleGraphInfo(graphProp);
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "SCRIPT:: updateTemplate : " + sObj.completeScriptDetails());
            OpManagerLogger.printErr(1, "Error occured while updating script template:" + sObj.getGraphID(), e);
            status = false;
        }
        sObj = null;
        return status;
    }

    /**
     * Removes a template and each monitor built from it. For every poll of the graph, it clears
     * the poll's alert, collects its thresholds, removes the graph from the device and audits the
     * result. It then deletes the copied script rows, those thresholds, the graph, the template's
     * own script row and the template thresholds. The first exception in the outer block returns
     * false and skips the remaining steps. The pooled statement is returned in every case.
     */
    public boolean deleteTemplate(Long scriptID, Long graphID) {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(pollListPSID);
        ResultSet rs = null;
        ArrayList<Long> scriptIDList = new ArrayList<Long>();
        Vector thresholdList = new Vector();
        AlertAPI alertApi = null;
        try {
            // A failed lookup is only printed, and alertApi stays null. Each per-poll alert
            // removal below then fails inside its own try and is logged, while the rest of the
            // deletion goes on.
            alertApi = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, graphID);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                // A poll's OID is the id of that device's own copy of the script row. A
                // non-numeric OID throws, and the method returns false.
                scriptIDList.add(Long.valueOf(rs.getString("OID")));
                String pId = rs.getString("ID");
                try {
                    Alert alert = null;
                    // Script alarms use the entity Script_<pollId>, the entity generateEvent
                    // raises. A found alert is deleted and notification 38 is sent for it.
                    alert = alertApi.checkOutIfAvailable("Script_" + pId);
                    if (alert != null) {
                        alertApi.deleteAlert(alert, true);
                        OpManagerServerUtil.sendNotification("Script_" + pId, 38, null, "rmiuser", null);
                    }
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptUtil.deleteTemplate. Can not remove the alert of the PD:" + pId, e);
                }
                // THRESHOLDLIST is a comma list. Each name is wrapped in its own Properties under
                // the key name, and the whole Vector is later passed to deleteThresholdObjects. An
                // empty list adds nothing.
                String thList = rs.getString("THRESHOLDLIST");
                if (thList.length() != 0) {
                    StringTokenizer st = new StringTokenizer(thList, ",");
                    while (st.hasMoreTokens()) {
                        Properties thProp = new Properties();
                        thProp.setProperty("name", st.nextToken());
                        thresholdList.add(thProp);
                    }
                }
                String deviceName = rs.getString("AGENT");
                String monitor = rs.getString("NAME");
                Properties prop = new Properties();
                prop.setProperty("name", monitor);
                prop.setProperty("oid", rs.getString("OID"));
                // The removal result picks the audit entry. Success is written at level 3 with the
                // deleteMonitor text, and failure at level 1 with the deleteMonitorFailure text.
                // Both carry the device MOID and the monitor name.
                boolean isMonitorDeleted = DataCollectionForDevice.getInstance().removeGraphForDevice(deviceName, prop);
                Map auditOperations = OpManagerServerUtil.auditOperations;
                Properties auditProps = new Properties();
                auditProps.put("TIME", System.currentTimeMillis() + "");
                if (isMonitorDeleted) {
                    auditProps.put("LEVEL", 3);
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.deleteMonitor") + "");
                    auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.deleteMonitor"), monitor));
                    AuditUtil.getInstance().auditEntry(auditProps);
                } else {
                    auditProps.put("LEVEL", 1);
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.deleteMonitor") + "");
                    auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.deleteMonitorFailure"), monitor));
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            }
            // All copied script rows are removed in one IN delete once the loop has gathered them.
            deleteScriptDetails(scriptIDList);
            ThresholdSupport.getInstance().deleteThresholdObjects(thresholdList);
            // The name is read before deleteSingleGraphInfo removes the graph, because the
            // severity sweep below builds threshold names from it.
            String graphName = GraphInfoDBUtil.getInstance().getGraphName(graphID);
            GraphInfoDBUtil.getInstance().deleteSingleGraphInfo(graphName);
            // Removes the template's own script row, separate from the per-device copies deleted
            // above.
            DataAccess.delete(new Criteria(new Column("ScriptDetails", "SCRIPTID"), scriptID, QueryConstants.EQUAL));
            // Covers every severity except REARM. addTemplate named template thresholds graph name
            // plus severity, so these names are reached only by this sweep and not through the
            // polls.
            Set<OpmCommonUtil.Severity> severitySet = EnumSet.allOf(OpmCommonUtil.Severity.class);
            severitySet.remove(OpmCommonUtil.Severity.REARM);
            for (OpmCommonUtil.Severity sev : severitySet) {
                ThresholdSupport.getInstance().deleteThresholdObject(graphName + sev.getSeverity());
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptUtil.deleteTemplate. graphID:" + graphID, e);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            // Returned by ID in finally, so a failure cannot keep the shared statement out of the
            // pool.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return true;
    }

    /**
     * Deletes only the template side, meaning the graph, the script row and the
     * graph-name-plus-severity thresholds. Device polls and alerts are not touched. It then sends
     * a delete message that carries ScriptID and GraphID, with notification type 228, through
     * GetModuleListener. deleteScriptTemplate takes this path when the server role is 1.
     */
    public boolean deleteTemplateInCentral(Long scriptID, Long graphID) {
        try {
            // Read before the graph is deleted, because the threshold names below derive from it.
            String graphName = GraphInfoDBUtil.getInstance().getGraphName(graphID);
            GraphInfoDBUtil.getInstance().deleteSingleGraphInfo(graphName);
            DataAccess.delete(new Criteria(new Column("ScriptDetails", "SCRIPTID"), scriptID, QueryConstants.EQUAL));
            Set<OpmCommonUtil.Severity> sevSet = OpmCommonUtil.getSeveritiesSet();
            for (OpmCommonUtil.Severity sev : sevSet) {
                ThresholdSupport.getInstance().deleteThresholdObject(graphName + sev.getSeverity());
            }
            Properties p = new Properties();
            p.setProperty("ScriptID", Long.toString(scriptID));
            p.setProperty("GraphID", Long.toString(graphID));
            com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = DataObjectUtil.getDataObject(p);
            // Sent only after every local delete succeeded. Any earlier exception returns false
            // and sends nothing.
            GetModuleListener.getInstance().sendData("delete", dObj, 228, null);
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptUtil.deleteTemplateInCentral. graphID:" + graphID, e);
            return false;
        }
    }

    /**
     * Reads one graph's template with all of its threshold rows and packs it into a map keyed by
     * table name. ScriptDetails, GRAPHDETAILS and POLLDATATEMPLATE are Properties,
     * THRESHOLDTEMPLATE is a set of Properties, and ThresholdObjects holds full threshold
     * definitions. addTemplateFromRemote and updateTemplateFromRemote read this same layout.
     * DataObjectUtil converts the map, which is then sent with the caller's operation,
     * notification type and probe string. Errors are logged and nothing is sent.
     */
    public void sendTemplateToRemote(String operation, int notificationType, String probeStr, Long graphID) {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(graphDetailsPSID);
        ResultSet rs = null;
        try {
            // These empty defaults mean an unknown graph id still sends a map, one with empty
            // entries and no ThresholdObjects key.
            Map templateMap = new HashMap();
            templateMap.put("ScriptDetails", new Properties());
            templateMap.put("GRAPHDETAILS", new Properties());
            templateMap.put("POLLDATATEMPLATE", new Properties());
            templateMap.put("THRESHOLDTEMPLATE", new HashSet());
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, graphID);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            // The first row fills the script, graph and poll template entries. Because the query
            // joins THRESHOLDTEMPLATE, each later row differs only in its threshold columns.
            if (rs.next()) {
                Properties scriptDetailsProp = new Properties();
                scriptDetailsProp.put("SCRIPTID", rs.getLong("SCRIPTID"));
                scriptDetailsProp.setProperty("SCRIPTBODY", rs.getString("SCRIPTBODY"));
                scriptDetailsProp.setProperty("COMMANDLINE", rs.getString("COMMANDLINE"));
                scriptDetailsProp.put("TIMEOUT", rs.getInt("TIMEOUT"));
                scriptDetailsProp.put("EXECUTEFROM", rs.getInt("EXECUTEFROM"));
                scriptDetailsProp.setProperty("WORKINGDIRECTORY", rs.getString("WORKINGDIRECTORY"));
                Properties graphDetailsProp = new Properties();
                graphDetailsProp.put("GRAPHID", rs.getLong("GRAPHID"));
                graphDetailsProp.setProperty("GRAPHNAME", rs.getString("GRAPHNAME"));
                graphDetailsProp.put("PROTOCOLID", rs.getLong("PROTOCOLID"));
                graphDetailsProp.setProperty("DESCRIPTION", rs.getString("DESCRIPTION"));
                graphDetailsProp.setProperty("YAXISTEXT", rs.getString("YAXISTEXT"));
                graphDetailsProp.setProperty("DISPLAYNAME", rs.getString("DISPLAYNAME"));
                graphDetailsProp.put("GRAPHTYPEID", rs.getLong("GRAPHTYPEID"));
                graphDetailsProp.put("DATATYPE", rs.getInt("DATATYPE"));
                Properties pollDataTemplateProp = new Properties();
                pollDataTemplateProp.put("GRAPHID", rs.getLong("GRAPHID"));
                pollDataTemplateProp.setProperty("OID", rs.getString("OID"));
                pollDataTemplateProp.put("TIMEINTERVAL", rs.getLong("TIMEINTERVAL"));
                pollDataTemplateProp.put("TIMEAVG", rs.getBoolean("TIMEAVG"));
                pollDataTemplateProp.put("SAVEABSOLUTES", rs.getBoolean("SAVEABSOLUTES"));
                pollDataTemplateProp.put("PROTOCOLID", rs.getLong("PROTOCOLID"));
                pollDataTemplateProp.put("ISNUMERIC", rs.getBoolean("ISNUMERIC"));
                pollDataTemplateProp.put("POLLDATATYPE", rs.getInt("POLLDATATYPE"));
                Set<Properties> thresholdTemplateSet = new HashSet<Properties>();
                // The ThresholdObjects key is created only when the first row has thresholds
                // enabled. Receivers rebuild thresholds only when that key is present.
                if (rs.getBoolean("THRESHOLDENABLED")) {
                    Properties thresholdTemplateProp = new Properties();
                    thresholdTemplateProp.put("THRESHOLDID", rs.getLong("THRESHOLDID"));
                    thresholdTemplateProp.put("GRAPHID", rs.getLong("GRAPHID"));
                    thresholdTemplateProp.setProperty("THRESHOLDNAME", rs.getString("THRESHOLDNAME"));
                    thresholdTemplateProp.put("THRESHOLDENABLED", rs.getBoolean("THRESHOLDENABLED"));
                    // getString is checked first because getInt turns SQL NULL into 0. A null
                    // column leaves FAILURETHRESHOLD out of the Properties instead of sending 0.
                    if (rs.getString("FAILURETHRESHOLD") != null) {
                        thresholdTemplateProp.put("FAILURETHRESHOLD", rs.getInt("FAILURETHRESHOLD"));
                    }
                    thresholdTemplateSet.add(thresholdTemplateProp);
                    Set<Properties> thresholdSet = new HashSet<Properties>();
                    Properties threshProps = ThresholdSupport.getInstance().getThresholdObjectProps(rs.getString("THRESHOLDNAME"));
                    // A threshold of kind double has numericType set to 3 before it is sent, the
                    // same rule associateScriptTemplate applies.
                    if ("double".equals(threshProps.getProperty("kind"))) {
                        threshProps.setProperty("numericType", "3");
                    }
                    thresholdSet.add(threshProps);
                    templateMap.put("ThresholdObjects", thresholdSet);
                }
                templateMap.put("ScriptDetails", scriptDetailsProp);
                templateMap.put("GRAPHDETAILS", graphDetailsProp);
                templateMap.put("POLLDATATEMPLATE", pollDataTemplateProp);
                templateMap.put("THRESHOLDTEMPLATE", thresholdTemplateSet);
            }
            // Each later row adds another threshold to the same sets. Properties compare by
            // content, so identical entries collapse in the HashSets.
            while (rs.next()) {
                Set<Properties> thresholdTemplateSet = (Set<Properties>) templateMap.get("THRESHOLDTEMPLATE");
                if (rs.getBoolean("THRESHOLDENABLED")) {
                    Properties thresholdTemplateProp = new Properties();
                    thresholdTemplateProp.put("THRESHOLDID", rs.getLong("THRESHOLDID"));
                    thresholdTemplateProp.put("GRAPHID", rs.getLong("GRAPHID"));
                    thresholdTemplateProp.setProperty("THRESHOLDNAME", rs.getString("THRESHOLDNAME"));
                    thresholdTemplateProp.put("THRESHOLDENABLED", rs.getBoolean("THRESHOLDENABLED"));
                    if (rs.getString("FAILURETHRESHOLD") != null) {
                        thresholdTemplateProp.put("FAILURETHRESHOLD", rs.getInt("FAILURETHRESHOLD"));
                    }
                    thresholdTemplateSet.add(thresholdTemplateProp);
                    Set<Properties> thresholdSet = (Set<Properties>) templateMap.get("ThresholdObjects");
                    Properties threshProps = ThresholdSupport.getInstance().getThresholdObjectProps(rs.getString("THRESHOLDNAME"));
                    if ("double".equals(threshProps.getProperty("kind"))) {
                        threshProps.setProperty("numericType", "3");
                    }
                    thresholdSet.add(threshProps);
                }
            }
            com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = DataObjectUtil.getDataObject(templateMap, true);
            GetModuleListener.getInstance().sendData(operation, dObj, notificationType, probeStr, 1);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while constructing data to send to central. GraphID:" + graphID, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Inserts a received template with the sender's ids, because SCRIPTID and GRAPHID are part of
     * the copied Properties. Each table's Properties becomes one row, and all rows go in with a
     * single DataAccess.add. Thresholds are rebuilt only when the map has ThresholdObjects. The
     * outcome is audited only when the server role is 2, and failures are always logged.
     */
    public void addTemplateFromRemote(Map templateMap) {
        // Read before the try so the failure audit can name the template. A map without
        // GRAPHDETAILS throws here, outside the catch.
        String templateName = ((Properties) templateMap.get("GRAPHDETAILS")).getProperty("GRAPHNAME");
        try {
            DataObject toUpdateDO = new WritableDataObject();
            Properties scriptDetails = (Properties) templateMap.get("ScriptDetails");
            Row scriptDetailsRow = new Row("ScriptDetails");
            scriptDetailsRow.setAll(scriptDetails);
            toUpdateDO.addRow(scriptDetailsRow);
            Properties graphDetails = (Properties) templateMap.get("GRAPHDETAILS");
            Row graphDetailsRow = new Row("GRAPHDETAILS");
            graphDetailsRow.setAll(graphDetails);
            toUpdateDO.addRow(graphDetailsRow);
            Properties pollDataTemplate = (Properties) templateMap.get("POLLDATATEMPLATE");
            Row pollDataTemplateRow = new Row("POLLDATATEMPLATE");
            pollDataTemplateRow.setAll(pollDataTemplate);
            toUpdateDO.addRow(pollDataTemplateRow);
            // THRESHOLDTEMPLATE rows are added only together with ThresholdObjects, so a template
            // sent without thresholds gets no threshold rows.
            if (templateMap.containsKey("ThresholdObjects")) {
                Set<Properties> thresholdTemplateSet = (Set<Properties>) templateMap.get("THRESHOLDTEMPLATE");
                for (Properties thresholdTemplate : thresholdTemplateSet) {
                    Row thresholdTemplateRow = new Row("THRESHOLDTEMPLATE");
                    thresholdTemplateRow.setAll(thresholdTemplate);
                    toUpdateDO.addRow(thresholdTemplateRow);
                }
                String threshName = graphDetails.getProperty("GRAPHNAME");
                Set<Properties> thresholdObjects = (Set<Properties>) templateMap.get("ThresholdObjects");
                Set<OpmCommonUtil.Severity> severitySet = OpmCommonUtil.getSeveritiesSet();
                for (OpmCommonUtil.Severity sev : severitySet) {
                    // Existing thresholds named graph name plus severity are removed first. Then
                    // each received definition is added under the name it carries.
                    ThresholdSupport.getInstance().deleteThresholdObject(threshName + sev.getSeverity());
                }
                for (Properties thProp : thresholdObjects) {
                    ThresholdSupport.getInstance().addThresholdObject(thProp.getProperty("name"), thProp);
                }
            }
            // Runs after the threshold objects exist. All rows of the template are written in this
            // one call.
            DataAccess.add(toUpdateDO);
            if (NmsUtil.getServerRole() == 2) {
                Map auditOperations = OpManagerServerUtil.auditOperations;
                AuditUtil.getInstance().doAudit(auditOperations.get("webclient.audit.script.addTemplateFromRemote") + "", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.addTemplateFromRemoteSuccess"), templateName), 3, null);
            }
        } catch (Exception e) {
            if (NmsUtil.getServerRole() == 2) {
                Map auditOperations = OpManagerServerUtil.auditOperations;
                AuditUtil.getInstance().doAudit(auditOperations.get("webclient.audit.script.addTemplateFromRemote") + "", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.addTemplateFromRemoteFailure"), templateName), 1, null);
            }
            OpManagerLogger.printErr(1, "Error occured while adding script template from Remote:", e);
        }
    }

    /**
     * Overwrites an existing template from a received map. The ScriptDetails row with the received
     * SCRIPTID takes every received field. Thresholds are rebuilt as in addTemplateFromRemote
     * while their names are collected. The graph is then edited from the received values through
     * GraphInfoDBUtil. Unlike the add path, success and failure are audited on every server role.
     */
    public void updateTemplateFromRemote(Map templateMap) {
        String thresholdList = "";
        String templateName = ((Properties) templateMap.get("GRAPHDETAILS")).getProperty("GRAPHNAME");
        try {
            Properties scriptDetails = (Properties) templateMap.get("ScriptDetails");
            Properties graphDetails = (Properties) templateMap.get("GRAPHDETAILS");
            Properties pollDataTemplate = (Properties) templateMap.get("POLLDATATEMPLATE");
            HashSet<Properties> thresholdTemplateSet = (HashSet<Properties>) templateMap.get("THRESHOLDTEMPLATE");
            Long scriptID = Long.valueOf(scriptDetails.get("SCRIPTID").toString());
            // A missing row ends in the catch, through either the lookup or the null row, and
            // produces the failure audit.
            DataObject scriptDO = DataAccess.get("ScriptDetails", new Criteria(new Column("ScriptDetails", "SCRIPTID"), scriptID, QueryConstants.EQUAL));
            Row scriptDetailsRow = scriptDO.getRow("ScriptDetails");
            scriptDetailsRow.setAll(scriptDetails);
            scriptDO.updateRow(scriptDetailsRow);
            DataAccess.update(scriptDO);
            if (templateMap.containsKey("ThresholdObjects")) {
                String threshName = graphDetails.getProperty("GRAPHNAME");
                Set<Properties> thresholdObjects = (Set<Properties>) templateMap.get("ThresholdObjects");
                Set<OpmCommonUtil.Severity> severitySet = OpmCommonUtil.getSeveritiesSet();
                for (OpmCommonUtil.Severity sev : severitySet) {
                    ThresholdSupport.getInstance().deleteThresholdObject(threshName + sev.getSeverity());
                }
                for (Properties thProp : thresholdObjects) {
                    threshName = thProp.getProperty("name");
                    // Each name gets a leading comma that substring(1) drops afterwards. For
                    // example, ",X1,X2" becomes "X1,X2". This runs only when ThresholdObjects is
                    // present, and otherwise the list stays empty.
                    thresholdList += "," + threshName;
                    ThresholdSupport.getInstance().addThresholdObject(threshName, thProp);
                }
                thresholdList = thresholdList.substring(1);
            }
            Properties graphProp = new Properties();
            graphProp.setProperty(GraphConstants.GRAPHNAME, graphDetails.getProperty("GRAPHNAME"));
            graphProp.setProperty(GraphConstants.DESCRIPTION, graphDetails.getProperty("DESCRIPTION"));
            graphProp.setProperty(GraphConstants.PROTOCOLNAME, "SCRIPT");
            graphProp.setProperty(GraphConstants.YAXISTEXT, graphDetails.getProperty("YAXISTEXT"));
            graphProp.setProperty(GraphConstants.DISPLAYNAME, graphDetails.getProperty("DISPLAYNAME"));
            graphProp.setProperty(GraphConstants.GRAPHTYPENAME, "multiple");
            graphProp.setProperty(GraphConstants.OID, scriptDetails.get("SCRIPTID").toString());
            graphProp.setProperty(GraphConstants.TIMEINTERVAL, pollDataTemplate.get("TIMEINTERVAL").toString());
            // This default is replaced just below. POLLDATATYPE "2" gives false and any other type
            // gives true, the same rule as data type 2 in addTemplate.
            graphProp.setProperty(GraphConstants.ISNUMERIC, "true");
            graphProp.setProperty(GraphConstants.THRESHOLDNAME, thresholdList);
            graphProp.setProperty("numericType", pollDataTemplate.get("POLLDATATYPE").toString());
            if (pollDataTemplate.get("POLLDATATYPE").toString().equals("2")) {
                graphProp.setProperty(GraphConstants.ISNUMERIC, "false");
            } else {
                graphProp.setProperty(GraphConstants.ISNUMERIC, "true");
            }
            // The failure threshold is taken from whichever THRESHOLDTEMPLATE entry the set
            // iterator yields first. sendTemplateToRemote adds one entry per threshold row.
            if (templateMap.containsKey("ThresholdObjects")) {
                graphProp.setProperty(GraphConstants.THRESHOLDENABLED, "true");
                Properties thresholdProp = thresholdTemplateSet.iterator().next();
                graphProp.setProperty("FAILURETHRESHOLD", thresholdProp.get("FAILURETHRESHOLD").toString());
            } else {
                graphProp.setProperty(GraphConstants.THRESHOLDENABLED, "false");
            }
            GraphInfoDBUtil.getInstance().editSingleGraphInfo(graphProp);
            Map auditOperations = OpManagerServerUtil.auditOperations;
            AuditUtil.getInstance().doAudit(auditOperations.get("webclient.audit.script.updateTemplateFromRemote") + "", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.updateTemplateFromRemoteSuccess"), templateName), 3, null);
        } catch (Exception e) {
            Map auditOperations = OpManagerServerUtil.auditOperations;
            AuditUtil.getInstance().doAudit(auditOperations.get("webclient.audit.script.updateTemplateFromRemote") + "", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.updateTemplateFromRemoteFailure"), templateName), 1, null);
            OpManagerLogger.printErr(1, "Error occured in updateTemplateFromRemote.", e);
        }
    }

    /**
     * Deletes several device polls by id. pollIDs is a comma list such as "12,15", which becomes
     * "in(?,?)" with 12 and 15 bound in order. For each row found, it records the copied script id
     * and the threshold entry, clears the Script_<id> alert and queues the poll's name and oid. It
     * then removes the associations, the script rows and the thresholds. Any exception returns
     * false.
     */
    public boolean deleteMonitors(String deviceName, String pollIDs) {
        ArrayList<Long> scriptIDList = new ArrayList<Long>();
        Vector thresholdList = new Vector();
        Vector pollsVector = new Vector();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        AlertAPI alertApi = null;
        try {

            String queryParams = "";
            LinkedHashMap<Integer, Long> queryParamsMap = new LinkedHashMap<Integer, Long>();

            try {
                alertApi = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pollIDs != null) {
                String[] pollIDsArray = pollIDs.split(",");
                for (int i = 0; i < pollIDsArray.length; i++) {
                    if (i == 0) {
                        queryParams = queryParams + "?";
                    } else {
                        queryParams = queryParams + "," + "?";
                    }
                    // Ids are parsed before querying, so a non-numeric entry throws and the method
                    // returns false. Keys start at 1 to match JDBC parameter positions.
                    queryParamsMap.put(i + 1, Long.parseLong(pollIDsArray[i]));
                }
            }
            String query = "select ID,NAME,OID,THRESHOLDLIST from PolledData where ID in(" + queryParams + ")";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            for (Map.Entry<Integer, Long> entry : queryParamsMap.entrySet()) {
                stmt.setLong(entry.getKey(), entry.getValue());
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                scriptIDList.add(Long.valueOf(rs.getLong("OID")));
                String pId = rs.getString("ID");
                if (rs.getString("THRESHOLDLIST").length() != 0) {
                    Properties thProp = new Properties();
                    thProp.setProperty("name", rs.getString("THRESHOLDLIST"));
                    thresholdList.add(thProp);
                }
                try {
                    Alert alert = null;
                    alert = alertApi.checkOutIfAvailable("Script_" + pId);
                    if (alert != null) {
                        alertApi.deleteAlert(alert, true);
                        OpManagerServerUtil.sendNotification("Script_" + pId, 38, null, "rmiuser", null);
                    }
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptUtil.deleteMonitors. Can not remove the alert of the PD:" + pId, e);
                }
                Properties prop = new Properties();
                prop.setProperty("name", rs.getString("NAME"));
                prop.setProperty("oid", rs.getString("OID"));
                pollsVector.add(prop);
            }
            // All queued polls are removed from the device in one call, before their script rows
            // and thresholds are deleted.
            DataCollectionForDevice.getInstance().removeAssociationsForDevice(deviceName, pollsVector);
            deleteScriptDetails(scriptIDList);
            ThresholdSupport.getInstance().deleteThresholdObjects(thresholdList);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptUtil.deleteMonitors. pollIDs:" + pollIDs, e);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            // This statement comes from ConnectionPool rather than the relapi pool, so it is
            // closed here instead of returned by ID.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /**
     * Finds the device's poll built from the given graph and returns its id, name, oid and
     * thresholdName, from the first row only. When nothing matches, the Properties stay empty and
     * every getProperty returns null. deleteMonitor tests for that case through oid. Errors are
     * rethrown after the statement is closed.
     */
    public Properties getPollProps(String deviceName, String graphID) throws Exception {
        Properties toReturn = new Properties();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String query = "select PolledData.ID,PolledData.NAME,PolledData.OID,PolledData.THRESHOLDLIST from PolledData inner join GRAPHTOPOLLMAP on GRAPHTOPOLLMAP.POLLID=PolledData.ID where GRAPHTOPOLLMAP.GRAPHID=? and PolledData.PARENTOBJ=?";
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            // A non-numeric graphID throws NumberFormatException, which the catch rethrows.
            stmt.setLong(1, Long.parseLong(graphID));
            stmt.setString(2, deviceName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                toReturn.setProperty("id", rs.getString(1));
                toReturn.setProperty("name", rs.getString(2));
                toReturn.setProperty("oid", rs.getString(3));
                toReturn.setProperty("thresholdName", rs.getString(4));
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
        return toReturn;
    }

    public boolean updateScriptDetails(ScriptObject sObj) {
        // Writes to the object's own script id; the overload below does the work.
        boolean result = updateScriptDetails(Long.valueOf(sObj.getScriptID()), sObj);
        sObj = null;
        return result;
    }

    /**
     * Loads the row by the given id, which may differ from sObj's own id.
     * overwriteTemplateToDevice uses this to write template values into a device's copied row.
     * Carriage returns are removed from the body, so a CRLF script is stored with LF only. Any
     * failure, including a missing row, is logged and gives false.
     */
    public boolean updateScriptDetails(Long scriptID, ScriptObject sObj) {
        try {
            DataObject scriptDO = DataAccess.get("ScriptDetails", new Criteria(new Column("ScriptDetails", "SCRIPTID"), scriptID, QueryConstants.EQUAL));
            Row scriptRow = scriptDO.getRow("ScriptDetails");
            scriptRow.set("SCRIPTBODY", sObj.getScriptBody().replaceAll("\r", ""));
            scriptRow.set("COMMANDLINE", sObj.getCmdLine());
            scriptRow.set("TIMEOUT", Integer.valueOf(sObj.getTimeout()));
            scriptRow.set("EXECUTEFROM", Integer.valueOf(sObj.getExecuteFrom()));
            scriptRow.set("WORKINGDIRECTORY", sObj.getWorkingDir());
            scriptDO.updateRow(scriptRow);
            DataAccess.update(scriptDO);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while saving modified Script Details in DB. scriptID:" + scriptID, e);
            sObj = null;
            return false;
        }
        sObj = null;
        return true;
    }

    public String duplicateScriptDetails(Long scriptID) throws Exception {
        // Copies the source row unchanged; see the overload below.
        return duplicateScriptDetails(scriptID, false, null);
    }

    /**
     * Clones a ScriptDetails row under a new id. The fetched row's SCRIPTID is replaced by a
     * UniqueValueHolder bound to the ScriptDetails.ID generator, and the row is added to a fresh
     * data object. The id read back after update is returned as text. With isFromMonitorProfile,
     * body, command line, timeout, execute-from and working directory come from templateProps. A
     * missing source row throws to the caller.
     */
    public String duplicateScriptDetails(Long scriptID, boolean isFromMonitorProfile, Properties templateProps) throws Exception {
        Row scriptDetailsRow = DataAccess.get("ScriptDetails", new Criteria(new Column("ScriptDetails", "SCRIPTID"), scriptID, QueryConstants.EQUAL)).getRow("ScriptDetails");
        UniqueValueHolder uvh = new UniqueValueHolder();
        uvh.setGeneratorName("ScriptDetails.ID");
        uvh.setTableName("ScriptDetails");
        scriptDetailsRow.set("SCRIPTID", uvh);
        if (isFromMonitorProfile) {
            scriptDetailsRow.set("SCRIPTBODY", templateProps.getProperty("scriptBody"));
            scriptDetailsRow.set("COMMANDLINE", templateProps.getProperty("commandline"));
            scriptDetailsRow.set("TIMEOUT", templateProps.getProperty("timeout"));
            scriptDetailsRow.set("EXECUTEFROM", templateProps.getProperty("executeFrom"));
            scriptDetailsRow.set("WORKINGDIRECTORY", templateProps.getProperty("workingDirectory"));
        }
        DataObject newDO = new WritableDataObject();
        newDO.addRow(scriptDetailsRow);
        return DataAccess.update(newDO).getFirstRow("ScriptDetails").get("SCRIPTID").toString();
    }

    /**
     * Deletes a single row and only logs a failure. deleteMonitor calls it for a device's copied
     * script row.
     */
    public void deleteScriptDetails(Long scriptID) {
        try {
            DataAccess.delete(new Criteria(new Column("ScriptDetails", "SCRIPTID"), scriptID, QueryConstants.EQUAL));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Error occured in deleteScriptDetails for scriptid" + scriptID, e);
        }
    }

    /**
     * One IN delete over all the ids. Exceptions reach the caller; deleteTemplate and
     * deleteMonitors turn them into a false result.
     */
    public void deleteScriptDetails(ArrayList scriptIDList) throws Exception {
        DataAccess.delete(new Criteria(new Column("ScriptDetails", "SCRIPTID"), scriptIDList.toArray(), QueryConstants.IN));
    }

    /**
     * True only when the lookup finds no graph with this name. Any error leaves the default false,
     * so a failed check reports the name as unavailable.
     */
    public boolean checkMonNameAvail(String monName) {
        boolean toRet = false;
        try {
            Row scriptRow = DataAccess.get("GRAPHDETAILS", new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), monName, QueryConstants.EQUAL, false)).getRow("GRAPHDETAILS");
            if (scriptRow == null) {
                toRet = true;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while adding Script Details in DB. monName" + monName, e);
        }
        return toRet;
    }

    /**
     * One Properties per template row from the shared statement, ordered by graph name. The keys
     * are scriptID, executeFrom, graphID, graphName (the display name) and graphDesc. An error
     * returns the rows read so far.
     */
    public List getAllScriptTemplates() throws Exception {
        List<Properties> scriptTemplateList = new LinkedList<Properties>();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(allTemplatesPSID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                Properties scriptProp = new Properties();
                scriptProp.setProperty("scriptID", rs.getString("SCRIPTID"));
                scriptProp.setProperty("executeFrom", rs.getString("EXECUTEFROM"));
                scriptProp.setProperty("graphID", rs.getString("GRAPHID"));
                scriptProp.setProperty("graphName", rs.getString("DISPLAYNAME"));
                scriptProp.setProperty("graphDesc", rs.getString("DESCRIPTION"));
                scriptTemplateList.add(scriptProp);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while getting all script templates.", e);
            return scriptTemplateList;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return scriptTemplateList;
    }

    /**
     * True when host resource details exist and their protocol is telnet or ssh, in any case. A
     * missing protocol defaults to "" and gives false.
     */
    public boolean hasRemoteExecSupport(HRDetails hrDetails) {
        boolean result = hrDetails != null
                && ("telnet".equalsIgnoreCase(hrDetails.getProperties().getProperty("protocol", ""))
                || "ssh".equalsIgnoreCase(hrDetails.getProperties().getProperty("protocol", "")));
        hrDetails = null;
        return result;
    }

    /**
     * Lists every script template with a selected flag that tells whether the device already has a
     * poll from it. Devices without telnet or ssh details see only templates whose EXECUTEFROM is
     * 0. In the left-joined subquery, a non-null POLLID marks the template as selected. An error
     * returns what was read, but a device the lookup cannot find throws before the query runs.
     */
    public List getScriptTemplatesForDevice(String deviceName) throws Exception {
        List<Properties> scriptTemplateList = new ArrayList<Properties>();
        StringBuffer templatesForDeviceQry = new StringBuffer("select ScriptDetails.SCRIPTID, GRAPHDETAILS.GRAPHID, GRAPHDETAILS.GRAPHNAME, GRAPHDETAILS.DISPLAYNAME, GRAPHDETAILS.DESCRIPTION, POLLS.POLLID from GRAPHDETAILS inner join POLLDATATEMPLATE on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID inner join ScriptDetails on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as ");
        templatesForDeviceQry.append(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL") ? "text)" : "CHAR)");
        OpManagerObject opmObj = OpManagerDBUtil.getInstance().getMO(deviceName);
        HRDetails hrDetails = HostResourceAPI.getInstance().getObject(opmObj.getName(), opmObj.getType());
        if (!hasRemoteExecSupport(hrDetails)) {
            // Appended while the builder still ends inside the ScriptDetails join's ON clause, so
            // the clause filters that join rather than the whole result.
            templatesForDeviceQry.append(" and ScriptDetails.EXECUTEFROM=0");
        }
        hrDetails = null;
        // The one ? is the device name, which limits the subquery to this device's polls for each
        // graph.
        templatesForDeviceQry.append(" left join (select GRAPHTOPOLLMAP.POLLID, GRAPHTOPOLLMAP.GRAPHID from GRAPHTOPOLLMAP, PolledData where GRAPHTOPOLLMAP.POLLID=PolledData.ID and PolledData.PARENTOBJ=?");
        templatesForDeviceQry.append(") as POLLS on GRAPHDETAILS.GRAPHID=POLLS.GRAPHID order by GRAPHDETAILS.DISPLAYNAME");

        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(templatesForDeviceQry.toString());
            stmt.setString(1, deviceName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Properties p = new Properties();
                p.setProperty("scriptID", rs.getString("SCRIPTID"));
                p.setProperty("graphID", rs.getString("GRAPHID"));
                p.setProperty("graphName", rs.getString("GRAPHNAME"));
                p.setProperty("graphDispName", rs.getString("DISPLAYNAME"));
                p.setProperty("graphDesc", rs.getString("DESCRIPTION"));
                p.setProperty("selected", rs.getString("POLLID") == null ? "false" : "true");

                scriptTemplateList.add(p);
            }

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while getting all script templates for device " + deviceName, e);
            return scriptTemplateList;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
        return scriptTemplateList;
    }

    /**
     * Returns the MOIDs, as strings, of devices with a poll from this graph, linked by PARENTOBJ
     * equal to ManagedObject.NAME. An error returns what was read.
     * associateTemplatesFromMonitorProfile compares String.valueOf(moID) against this list.
     */
    public List<String> getAssociatedDevicesList(String graphID) {
        List<String> toReturn = new ArrayList<String>();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String query = "select ManagedObject.MOID from ManagedObject inner join PolledData on PolledData.PARENTOBJ=ManagedObject.NAME inner join GRAPHTOPOLLMAP on GRAPHTOPOLLMAP.POLLID=PolledData.ID where GRAPHTOPOLLMAP.GRAPHID=?";
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, Long.parseLong(graphID));
            rs = stmt.executeQuery();

            while (rs.next()) {
                toReturn.add(rs.getString(1));
            }

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while getting all devices associated for this graph. graphID" + graphID, e);
            return toReturn;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
        return toReturn;
    }

    /**
     * Splits candidate devices into two request attributes. Both map MOID to display name in
     * display-name order: selDeviceList holds devices that already have a poll from the graph, and
     * deviceList holds the rest. Type Unknown and type ESXServer are always excluded. When
     * executeFrom is "1", types starting with Windows are excluded too, and only the Server,
     * Desktop and DomainController categories, direct or as parent, are kept.
     */
    public void setDeviceListsInRequest(HttpServletRequest request) {
        // An empty graphID parameter falls back to the attribute addTemplate sets. A request
        // without the parameter throws NullPointerException here, before the try.
        String graphID = request.getParameter("graphID").length() == 0 ? request.getAttribute("graphID").toString() : request.getParameter("graphID");
        ResultSet rs = null;
        Boolean isRemote = request.getParameter("executeFrom").equals("1");
        StringBuffer deviceListQry = new StringBuffer().append("select ManagedObject.MOID,ManagedObject.DISPLAYNAME,POLLS.ID from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME and ManagedObject.TYPE not like 'Unknown' and ManagedObject.TYPE not like 'ESXServer'");
        if (isRemote) {
            deviceListQry.append(" and ManagedObject.TYPE not like 'Windows%'");
        }
        // The POLLS subquery holds only this graph's polls, so POLLS.ID is non-null just for
        // devices already using the template. Its ? is the graph id.
        deviceListQry.append(" left join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY left join ParentCategory on ParentCategory.CATEGORYID=CategoryDefinition.CATEGORYID left join (select ID,PARENTOBJ from PolledData left join GRAPHTOPOLLMAP on PolledData.ID=GRAPHTOPOLLMAP.POLLID where GRAPHTOPOLLMAP.GRAPHID=?) as POLLS on POLLS.PARENTOBJ=OpManagerObject.NAME");
        if (isRemote) {
            deviceListQry.append(" where (CategoryDefinition.CATEGORYNAME in ('Server','Desktop','DomainController') or ParentCategory.PARENTNAME in ('Server','Desktop','DomainController'))");
        }
        deviceListQry.append(" order by ManagedObject.DISPLAYNAME");
        OpManagerLogger.printLog(4, "Query to get device list for script monitor bulk association: " + deviceListQry);
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(deviceListQry.toString());
            stmt.setLong(1, Long.parseLong(graphID));
            rs = stmt.executeQuery();
            Map deviceList = new LinkedHashMap();
            Map selDeviceList = new LinkedHashMap();
            while (rs.next()) {
                // A non-null poll id sends the device to the selected map; a null one sends it to
                // the available map.
                if (rs.getString("ID") != null) {
                    selDeviceList.put(rs.getString("MOID"), rs.getString("DISPLAYNAME"));
                } else {
                    deviceList.put(rs.getString("MOID"), rs.getString("DISPLAYNAME"));
                }
            }
            request.setAttribute("deviceList", deviceList);
            request.setAttribute("selDeviceList", selDeviceList);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while getting all devices for graph. graphID" + graphID, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Applies the same device filters as setDeviceListsInRequest without the graph part, and
     * returns NAME mapped to DISPLAYNAME in display-name order. The query has no parameters, so it
     * runs on a plain Statement. An error returns what was read.
     */
    public Map<String, String> getDeviceListForTestScript(Boolean isRemote) {
        Map<String, String> deviceList = new LinkedHashMap<String, String>();
        ResultSet rs = null;
        StringBuffer deviceListQry = new StringBuffer("select ManagedObject.NAME,ManagedObject.DISPLAYNAME from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME and ManagedObject.TYPE not like 'Unknown' and ManagedObject.TYPE not like 'ESXServer'");
        if (isRemote) {
            deviceListQry.append(" and ManagedObject.TYPE not like 'Windows%'");
        }
        deviceListQry.append(" left join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY left join ParentCategory on ParentCategory.CATEGORYID=CategoryDefinition.CATEGORYID");
        if (isRemote) {
            deviceListQry.append(" where (CategoryDefinition.CATEGORYNAME in ('Server','Desktop','DomainController') or ParentCategory.PARENTNAME in ('Server','Desktop','DomainController'))");
        }
        deviceListQry.append(" order by ManagedObject.DISPLAYNAME");
        OpManagerLogger.printLog(4, "Query to get device list for test script monitor: " + deviceListQry);
        try {
            rs = ConnectionPool.getInstance().getConnection().createStatement().executeQuery(deviceListQry.toString());
            while (rs.next()) {
                deviceList.put(rs.getString("NAME"), rs.getString("DISPLAYNAME"));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while getting all devices for test script. isRemote:" + isRemote, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
        return deviceList;
    }

    /**
     * Chooses among three branches. Clear after down raises the up event, resets the previous
     * severity from active alerts and saves a bare sample when the data map is empty. Down after
     * not down, or down again with a changed message, raises the down event unless the device is
     * suppressed, marks the previous severity 4 and saves a bare sample. Anything else raises
     * nothing. For example, exit 1 with previous severity 4 and an unchanged alert message reaches
     * the last branch and only saves a bare sample.
     */
    public void generateEvent(MultiplePolledData mpd, ScriptObject scriptObject, ScriptResult scriptResult) throws Exception {
        // severity 5 is clear, 4 is down
        int severity = (scriptResult.getExitCode() == 0) ? 5 : 4;
        int prevSeverity = mpd.getPreviousSeverity();
        if (severity == 5 && prevSeverity == 4) {
            OpManagerLogger.printLog(4, "SCRIPT: Clear Event for pd " + mpd.getId());
            String alarmMessage;
            // A blank script message falls back to the localized up text, with the monitor name as
            // its one argument.
            if (scriptResult.getMessage().trim().length() == 0) {
                Object[] param = {scriptObject.getMonitorName()};
                alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.script.alarm.up"), param);
            } else {
                alarmMessage = scriptResult.getMessage();
            }
            // The entity is Script_<pollId>, the key the delete methods check out and isNewEvent
            // queries.
            OpManagerServerUtil.generateEvent(scriptObject.getDeviceName(), severity, "Script_" + mpd.getId(), scriptObject.getOpManagerObject().getCategory(), alarmMessage, "SCRIPT_UP_" + mpd.getId(), scriptObject.getOpManagerObject().getDisplayName(), "Script Up");
            // The previous severity becomes the lowest SEVERITY among alerts whose entity starts
            // with the poll id, or 5 when there are none. An active alert of this poll is still
            // reflected after the script recovers.
            severity = getThresholdSeverityForPoll(mpd.getId());
            OpManagerLogger.printLog(4, "SCRIPT: PreviousSevertity to be set " + severity + " for pd " + mpd.getId());
            mpd.setPreviousSeverity(severity);
            // A bare sample is saved only when the data map is non-null and empty. A map with
            // values is left to saveData, which returns early on an empty map.
            if (scriptResult.getDataMap() != null && scriptResult.getDataMap().isEmpty()) {
                Collector.pollmgr.saveData(getCollectedInfo(mpd));
            }
        }
        else if ((severity == 4 && prevSeverity != 4) || (severity == 4 && prevSeverity == 4 && isNewEvent(mpd, scriptObject, scriptResult))){
            // Reached for a first down, or for a repeated down whose message isNewEvent finds
            // different from the stored alert.
            OpManagerLogger.printLog(4, "SCRIPT: Down Event for pd " + mpd.getId());
            String alarmMessage;
            if (scriptResult.getMessage().trim().length() == 0) {
                Object[] param = {scriptObject.getMonitorName()};
                alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.script.alarm.down"), param);
            } else {
                alarmMessage = scriptResult.getMessage();
            }
            // Suppression skips only the event. The previous severity still becomes 4 and the
            // sample is saved, so the next down poll with the same message takes the quiet branch.
            boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(mpd.getAgent());
            if (!isAlarmSuppressed) {
                OpManagerServerUtil.generateEvent(scriptObject.getDeviceName(), severity, "Script_" + mpd.getId(), scriptObject.getOpManagerObject().getCategory(), alarmMessage, "SCRIPT_DOWN_" + mpd.getId(), scriptObject.getOpManagerObject().getDisplayName(), "Script Down");
            }
            mpd.setPreviousSeverity(severity);
            Collector.pollmgr.saveData(getCollectedInfo(mpd));
        } else {
            // Reached for clear with a previous severity other than 4, and for a repeated down
            // with an unchanged message.
            OpManagerLogger.printLog(4, "SCRIPT: Not generating any event. Severity is " + severity + ". Previous Serverity is " + prevSeverity + " for pd " + mpd.getId());
            // A repeated down, or a clear with an empty data map, still stores a sample carrying
            // the current time and no values.
            if (((severity == 4)) || (severity == 5 && scriptResult.getDataMap() != null && scriptResult.getDataMap().isEmpty())) {
                Collector.pollmgr.saveData(getCollectedInfo(mpd));
            }
        }
        scriptObject = null;
    }

    /**
     * Stores values only when the exit code is 0 and the data map is not empty. A null map passes
     * both checks and saves a sample with no values. Each key is an instance name, encoded before
     * use. Values are set by data type: 2 as a string cut to 200 characters, 1 as a Long, and any
     * other type as a Double. A value of another class throws ClassCastException to the caller.
     */
    public void saveData(MultiplePolledData mpd, ScriptResult scriptResult) throws Exception {
        if (scriptResult.getExitCode() != 0) {
            OpManagerLogger.printLog(4, "SCRIPT: ExitCode is " + scriptResult.getExitCode() + " for pd " + mpd.getId() + ".Returning without saving data.");
            return;
        }
        if (scriptResult.getDataMap() != null && scriptResult.getDataMap().isEmpty()) {
            OpManagerLogger.printLog(4, "SCRIPT: DataMap is empty for pd " + mpd.getId() + ".Returning without saving data.");
            return;
        }
        OpManagerLogger.printLog(4, "SCRIPT: PreviousSevertity before applying threshold " + mpd.getPreviousSeverity() + " for pd " + mpd.getId());
        CollectedInfo cinfo = getCollectedInfo(mpd);
        PollingInfo pinfo = scriptResult.getPollInfo();
        Map dataMap = scriptResult.getDataMap();
        int dataType = scriptResult.getDataType();
        if (dataMap != null) {
            for (Object instance : dataMap.keySet()) {
                if (dataType == 2) {
                    String value = dataMap.get(instance.toString()).toString();
                    // Keeps the first 200 characters of a longer string, so a 250-character value
                    // loses its last 50.
                    if (value.length() > 200) {
                        value = value.substring(0, 200);
                    }
                    cinfo.setValue(mpd, value, OpManagerUtil.getInstance().encodeString(instance.toString()));
                } else if (dataType == 1) {
                    long value = (Long) dataMap.get(instance.toString());
                    cinfo.setValue(mpd, value, OpManagerUtil.getInstance().encodeString(instance.toString()));
                } else {
                    double value = (Double) dataMap.get(instance.toString());
                    cinfo.setValue(mpd, value, OpManagerUtil.getInstance().encodeString(instance.toString()));
                }
            }
        }
        // storeTime is taken just before saving and passed to the threshold check along with a
        // fresh current time. A failing check is only printed and does not undo the save.
        long storeTime = System.currentTimeMillis();
        Collector.pollmgr.saveData(cinfo);
        if (pinfo != null) {
            try {
                PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), storeTime, Boolean.TRUE.booleanValue());
            } catch (Exception exTest) {
                exTest.printStackTrace();
            }
        }
    }

    /**
     * Wraps one poll in a CollectedInfo stamped with its agent and the current time. With no
     * values set, this is the bare sample generateEvent saves.
     */
    public CollectedInfo getCollectedInfo(MultiplePolledData mpd) {
        CollectedInfo cinfo = new CollectedInfo();
        cinfo.setAgent(mpd.getAgent());
        cinfo.setTime(System.currentTimeMillis());
        cinfo.addPolledData(mpd);
        return cinfo;
    }

    /**
     * Builds the down message the same way generateEvent does and compares it with MMESSAGE of the
     * Alert rows for Script_<pollId>. Any row with different text returns true. No alert row, or a
     * query error, returns false, and generateEvent then raises no repeated down event.
     */
    public boolean isNewEvent(MultiplePolledData mpd, ScriptObject scriptObject, ScriptResult scriptResult) {
        boolean toReturn = false;
        String query = "select MMESSAGE from Alert where ENTITY='Script_" + mpd.getId() + "'";
        ResultSet rs = null;
        String alarmMessage;
        if (scriptResult.getMessage().trim().length() == 0) {
            Object[] param = {scriptObject.getMonitorName()};
            alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.script.alarm.down"), param);
        } else {
            alarmMessage = scriptResult.getMessage();
        }
        scriptObject = null;
        PreparedStatement stmt = null;
        try {
            // The statement is closed in the finally block together with the ResultSet.
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (!rs.getString(1).equals(alarmMessage)) {
                    OpManagerLogger.printLog(1, "SCRIPT: New down message. Need to update alert.");
                    toReturn = true;
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT: Error occured while checking alarm message for " + mpd.getId(), e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }

        }
        return toReturn;
    }

    /**
     * Returns at most one entry, keyed by the localized script monitor label, whose value is a
     * list of single-entry Properties that map a poll id to its display name. A device with no
     * script polls gets an empty map, and an error returns what was built.
     */
    public Map getScriptMonitorsForAgent(String deviceName) {
        Map toReturn = new LinkedHashMap();
        List scriptMonList = new LinkedList();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(snapshotPSID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                Properties p = new Properties();
                p.setProperty(rs.getString("ID"), rs.getString("DISPLAYNAME"));
                scriptMonList.add(p);
            }
            if (!scriptMonList.isEmpty()) {
                toReturn.put(NmsUtil.GetString("webclient.script.monitor"), scriptMonList);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while fetching script templates for widget for device " + deviceName, e);
            return toReturn;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Maps GRAPHID to DISPLAYNAME for every graph of the script protocol, in display-name order.
     * An error returns what was read.
     */
    public Map getAllScriptTemplatesForWidget() {
        LinkedHashMap toReturn = new LinkedHashMap();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(allTemplatesForWidgetPSID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                toReturn.put(rs.getString("GRAPHID"), rs.getString("DISPLAYNAME"));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while fetching all script templates for widget", e);
            return toReturn;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Builds a device snapshot. Each script poll gets one Properties with its id, display name,
     * interval in minutes, edit and graph javascript links, a status icon and a threshold label.
     * An overall status message and icon are added too. The device's alerts are loaded once and
     * matched to each poll by entity prefix. An error returns what was built.
     */
    public Map getSnapshotScriptDetails(String deviceName) {
        Map scriptMon = new LinkedHashMap();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(snapshotPSID);
        ResultSet rs = null;
        try {
            List monitors = new ArrayList();
            int upMon = 0;
            int downMon = 0;
            int totalMon = 0;
            // Loaded once before the loop, mapping entity to severity for every alert whose source
            // is this device.
            Map<String, Integer> alertsMap = getAlertsForDevice(deviceName);

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                Properties p = new Properties();
                p.setProperty("pollid", rs.getString("ID"));
                p.setProperty("displayName", rs.getString("DISPLAYNAME"));
                // PERIOD is in seconds, so 300 shows as 5. Integer division drops any remainder,
                // so 90 shows as 1.
                p.setProperty("interval", String.valueOf(rs.getInt("PERIOD") / 60));

                String polledName = rs.getString("NAME");
                String policyName = rs.getString("POLICYNAME");
                String oid = rs.getString("OID");
                // The quoted list after each URL names the parameters handed to the javascript
                // helper together with the URL.
                p.setProperty("editLink", "javascript:encodeAndOpen('/admin/ScriptMonitor.do?methodCall=editMonitor&deviceName=" + deviceName + "&policyName=" + policyName + "&polledName=" + polledName + "&scriptID=" + oid + "','policyName,polledName')");
                p.setProperty("graphLink", "javascript:encodeParamsAndLoadGraphWindow('/devices/dynamicGraph.do?name=" + deviceName + "&index=" + polledName + "&requestid=DynamicGraph&graphName=" + policyName + "&oid=" + oid + "&isURLEncoded=true','index,graphName,oid','GRAPH',900,600)");
                // Keeps the lowest severity among alerts whose entity starts with this poll id,
                // with 0 meaning none matched. Alerts of severity 3 and 2 give 2.
                int thresholdSeverity = 0;
                for (String entity : alertsMap.keySet()) {
                    if (entity.startsWith(rs.getString("ID"))) {
                        int tempSeverity = alertsMap.get(entity);
                        if (thresholdSeverity == 0) {
                            thresholdSeverity = tempSeverity;
                        } else {
                            thresholdSeverity = (tempSeverity < thresholdSeverity) ? tempSeverity : thresholdSeverity;
                        }
                    }
                }
                // A poll counts as down when its previous severity is 4, or when a matched alert
                // has a severity other than 5. Otherwise it counts as up. The icon depends only on
                // the previous severity.
                int severity = rs.getInt("PREVIOUSSEVERITY");
                if (severity == 4) {
                    downMon++;
                } else if (thresholdSeverity == 5 || thresholdSeverity == 0) {
                    upMon++;
                } else {
                    downMon++;
                }
                if (severity == 4) {
                    p.setProperty("statusIcon", "/webclient/devices/images/servicestatus4.gif");
                } else {
                    p.setProperty("statusIcon", "/webclient/devices/images/servicestatus5.gif");
                }
                boolean thresholdEnabled = rs.getBoolean("THRESHOLD");
                String thresholdSeverityText = null;
                String thresholdSevFont = null;
                // With thresholds enabled, a lowest alert severity of 1, 2 or 3 shows the Violated
                // text in orange, and anything else shows Normal in green. With thresholds
                // disabled, a grey not-enabled text is shown.
                if (thresholdEnabled) {
                    if (thresholdSeverity == 1 || thresholdSeverity == 2 || thresholdSeverity == 3) {
                        thresholdSeverityText = NmsUtil.GetString("Violated");
                        thresholdSevFont = "#ff6600";
                    } else {
                        thresholdSeverityText = NmsUtil.GetString("Normal");
                        thresholdSevFont = "#99cc66";
                    }
                } else {
                    thresholdSeverityText = NmsUtil.GetString("webclient.snapshot.notenabled");
                    thresholdSevFont = "#999999";
                }
                p.setProperty("thresholdSeverity", thresholdSeverityText);
                p.setProperty("thresholdSevFont", thresholdSevFont);
                monitors.add(p);
            }
            scriptMon.put("monitors", monitors);
            // With any poll down, the error text gets the total and down counts, such as 3 and 1.
            // With all polls up it gets only the total. With no polls it shows the no-association
            // text. Each case sets an icon.
            totalMon = upMon + downMon;
            Object[] param = {String.valueOf(totalMon)};
            Object[] downParam = {String.valueOf(totalMon), String.valueOf(downMon)};
            if (totalMon > 0) {
                if (downMon > 0) {
                    scriptMon.put("statusMsg", MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.monitor.process.errstatus"), downParam));
                    scriptMon.put("statusIcon", "/webclient/devices/images/servicestatus4.gif");
                } else {
                    scriptMon.put("statusMsg", MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.monitor.process.errstatus1"), param));
                    scriptMon.put("statusIcon", "/webclient/devices/images/servicestatus5.gif");
                }
            } else {
                scriptMon.put("statusMsg", NmsUtil.GetString("webclient.snapshot.script.noasso"));
                scriptMon.put("statusIcon", "/webclient/devices/images/servicestatus5.gif");
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while fetching device snapshot details for device " + deviceName, e);
            return scriptMon;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return scriptMon;
    }

    /**
     * Maps poll id to display name for the device's script polls, through the shared snapshot
     * statement. An error returns what was read.
     */
    public Map<String, String> getScriptMapForNotif(String deviceName) {
        Map<String, String> scriptMap = new LinkedHashMap<String, String>();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(snapshotPSID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                scriptMap.put(rs.getString("ID"), rs.getString("DISPLAYNAME"));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT: Could not fetch polleddata for notification criteria for device " + deviceName, e);
            return scriptMap;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return scriptMap;
    }

    /**
     * Maps graph id to display name for every graph carrying the protocol id of SCRIPT, read
     * through DataAccess rather than SQL. An error returns what was read.
     */
    public Map<String, String> getScriptMapForNotif() {
        Map<String, String> scriptMap = new LinkedHashMap<String, String>();
        try {

            Long protocolID = GraphInfoDBUtil.getInstance().getProtocolID("SCRIPT");
            DataObject graphDO = DataAccess.get("GRAPHDETAILS", new Criteria(new Column("GRAPHDETAILS", "PROTOCOLID"), protocolID, QueryConstants.EQUAL));
            Iterator itr = graphDO.getRows("GRAPHDETAILS");
            while (itr.hasNext()) {
                Row graphRow = (Row) itr.next();
                scriptMap.put(graphRow.get("GRAPHID").toString(), graphRow.get("DISPLAYNAME").toString());
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT: Could not fetch graph details for notification criteria for QCW", e);
            return scriptMap;
        }
        return scriptMap;
    }

    /**
     * Inserts a pair of poll id and criteria id into ScriptMonitorRuleList for each poll that
     * comes from a selected template and belongs to one of the listed devices. It does nothing
     * unless critBeanProp has SCRIPTMONITOR set to "yes". The criteria id is the text after the
     * first colon of selectedKey, so "rule:17" gives 17.
     */
    public void addPollsInRuleList(String selectedKey, Vector assoDevList, Properties critBeanProp) {
        // A non-null critBeanProp without SCRIPTMONITOR throws NullPointerException here.
        if (critBeanProp == null || !critBeanProp.getProperty("SCRIPTMONITOR").equals("yes")) {
            return;
        }
        Long criteriaId = Long.valueOf(selectedKey.substring(selectedKey.indexOf(':') + 1));
        Vector selectedTemplates = (Vector) critBeanProp.get("selectedScripts");
        String graphIDString = "";
        String deviceNameString = "";
        // One counter numbers the parameters across both lists, so the device placeholders follow
        // the template ones. Two templates and three devices bind positions 1 and 2 to graph ids
        // and positions 3 to 5 to device names.
        int queryParamKey = 1;
        LinkedHashMap<Integer, Long> graphIdQueryParamsMap = new LinkedHashMap<Integer, Long>();
        for (Enumeration e = selectedTemplates.elements(); e.hasMoreElements();) {
            graphIDString = graphIDString + "?";
            graphIdQueryParamsMap.put(queryParamKey, Long.parseLong((String) e.nextElement()));
            queryParamKey++;
            if (e.hasMoreElements()) {
                graphIDString = graphIDString + ",";
            }
        }
        LinkedHashMap<Integer, String> devNameQueryParamsMap = new LinkedHashMap<Integer, String>();
        for (Enumeration e = assoDevList.elements(); e.hasMoreElements();) {
            deviceNameString = deviceNameString + "?";
            devNameQueryParamsMap.put(queryParamKey, (String) e.nextElement());
            queryParamKey++;
            if (e.hasMoreElements()) {
                deviceNameString = deviceNameString + ",";
            }
        }

        PreparedStatement stmt = null;
        // The criteria id is a parsed Long, so it is written into the statement as a literal
        // selected alongside each poll ID.
        String query = "insert into ScriptMonitorRuleList select ID," + criteriaId + " from PolledData inner join GRAPHTOPOLLMAP on GRAPHTOPOLLMAP.POLLID=PolledData.ID where GRAPHTOPOLLMAP.GRAPHID in (" + graphIDString + ") and PolledData.PARENTOBJ in (" + deviceNameString + ")";
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            for (Map.Entry<Integer, Long> entry : graphIdQueryParamsMap.entrySet()) {
                stmt.setLong(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Integer, String> entry : devNameQueryParamsMap.entrySet()) {
                stmt.setString(entry.getKey(), entry.getValue());
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT: Could not add entry in ScriptMonitorRuleList for QCW for devices " + assoDevList, e);
            return;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the lowest SEVERITY among alerts whose entity matches the poll id followed by '_'.
     * MIN over no rows is SQL NULL, which getInt reads as 0, so the result then falls back to 5.
     * generateEvent and updatePreviousSeverity store this value as the previous severity.
     */
    public int getThresholdSeverityForPoll(long pd) {
        int severity = 0;
        ResultSet rs = null;
        String query = "select min(SEVERITY) from Alert where ENTITY like '" + pd + "_%'";
        PreparedStatement stmt = null;
        try {
            // The statement is closed in the finally block together with the ResultSet.
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            rs = stmt.executeQuery();
            while (rs.next()) {
                severity = rs.getInt(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT: Error occured while fetching threshold alerts for polleddata " + pd, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
        return ((severity != 0) ? severity : 5);
    }

    /**
     * Maps ENTITY to SEVERITY for alerts whose source is the device; a repeated entity keeps the
     * last row read. An error returns what was read.
     */
    public Map<String, Integer> getAlertsForDevice(String deviceName) {
        Map<String, Integer> toReturn = new HashMap<String, Integer>();
        ResultSet rs = null;
        String query = "select ENTITY,SEVERITY from Alert where source=?";
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, deviceName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                toReturn.put(rs.getString("ENTITY"), rs.getInt("SEVERITY"));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT: Error occured in getting alerts for device " + deviceName, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
        return toReturn;
    }

    /**
     * Fetches the poll through its key values and hands it the poll id together with the last
     * '_'-separated part of the entity. For example, entity "12_x" passes "x". An entity without
     * '_' is passed whole, since lastIndexOf gives -1. Failures, including a poll that is not
     * found, are only logged.
     */
    public void updatePreviousSeverity(String pollID, String entity) {
        try {
            MultiplePolledData mpd = (MultiplePolledData) Collector.pollmgr.getPolledData(new OpManagerServerUtil().getPolledDataValues(pollID));
            mpd.handleAlarmClearAndDelete(Long.valueOf(pollID), entity.substring(entity.lastIndexOf('_') + 1));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT: Error occured in setting previous severity of pd:" + pollID, e);
        }
    }

    /**
     * Recomputes the previous severity from current alerts, as generateEvent does after a clear,
     * and writes the poll back with modifyPoll so the poll manager keeps the new value.
     */
    public void updatePreviousSeverity(String pollID) {
        try {
            MultiplePolledData mpd = (MultiplePolledData) Collector.pollmgr.getPolledData(new OpManagerServerUtil().getPolledDataValues(pollID));
            int severity = getThresholdSeverityForPoll(mpd.getId());
            mpd.setPreviousSeverity(severity);
            Collector.pollmgr.modifyPoll(mpd);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT: Error occured in setting previous severity of pd:" + pollID, e);
        }
    }

    public String getAlarmMessage() {
        // Index 0 of the defaults loaded in initialize.
        return alarmMessages[0];
    }

    public String getClearAlarmMessage() {
        // Index 1 of the defaults loaded in initialize.
        return alarmMessages[1];
    }

    /**
     * Adds a template to a device as a new poll. The graph's properties are read, its script row
     * is duplicated and the copy's id becomes the OID. Each named threshold is copied under a new
     * name, and the result goes to addGraphForDevice. TIMEINTERVAL was stored from
     * getTimeIntervalInSecs and is divided by 60 here, so 300 becomes 5.
     */
    public void associateTemplates2Device(String deviceName, Long graphID) throws Exception {

        Properties graphProp = GraphInfoDBUtil.getInstance().getSingleGraphInfo(GraphInfoDBUtil.getInstance().getGraphName(graphID));
        graphProp.setProperty(GraphConstants.OID, duplicateScriptDetails(Long.valueOf(graphProp.getProperty(GraphConstants.OID))));
        if (graphProp.getProperty(GraphConstants.THRESHOLDENABLED).equals("true")) {
            Set<Properties> thresholdSet = new HashSet<Properties>();
            String thresholdName = graphProp.getProperty(GraphConstants.THRESHOLDNAME);
            StringTokenizer st = new StringTokenizer(thresholdName, ",");
            int i = 0;
            while (st.hasMoreTokens()) {
                Properties thresholdProp = ThresholdSupport.getInstance().getThresholdObjectProps(st.nextToken());
                // New names are the current millis plus a running index, so thresholds copied in
                // one call differ. Millis 5000 gives 5000, then 5001.
                String newThresholdName = String.valueOf(System.currentTimeMillis() + i++);
                thresholdProp.setProperty("name", newThresholdName);
                thresholdProp.setProperty(GraphConstants.THRESHOLDNAME, newThresholdName);
                ThresholdSupport.getInstance().addThresholdObject(newThresholdName, thresholdProp);
                thresholdSet.add(thresholdProp);
            }
            graphProp.put("thresholdSet", thresholdSet);
        }
        graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(Integer.parseInt(graphProp.getProperty(GraphConstants.TIMEINTERVAL)) / 60));
        // With no policyName, the graph name is used instead and the poll is filed under the
        // Custom Graphs parent.
        if (graphProp.getProperty("policyName") == null) {
            graphProp.setProperty("policyName", graphProp.getProperty(GraphConstants.GRAPHNAME));
            graphProp.setProperty("PARENT", "Custom Graphs");
        }
        DataCollectionForDevice.getInstance().addGraphForDevice(deviceName, graphProp);
    }

    /**
     * Returns a disconnected copy of the rows, so the shared statement can go back to the pool in
     * the finally block, and the caller must close the set.
     */
    public ResultSet getAllScriptTemplatesRE() throws Exception {
        // The statement is borrowed by ID and returned in finally. The caller keeps only the
        // copied rows, and null means the query failed.
        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(allTemplatesPSID);
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(psw.getPreparedStatement());
            CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
            crs.populate(rs);
            return crs;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while getting all script templates.", e);
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(psw);
        }
    }

    /**
     * Finds action definitions that point to the given script graphs. Both arguments are comma
     * lists, and each id becomes a placeholder: "4,5" and "9" give "in ( ?, ?)" and "in ( ?)",
     * bound to 4, 5 and 9 in that order. On PostgreSQL, PROPERTIES is compared with GRAPHID cast
     * to text. Each row gives a map of actionId, tId (the graph id) and dispName. Errors are
     * printed and the rows read so far are returned.
     */
    public List getScriptTemplatesRE(String templateIds, String actionIds) {
        String[] templateIdsArray = templateIds.split(",");
        String[] actionIdsArray = actionIds.split(",");
        StringBuffer query = new StringBuffer("select ACTIONID, GRAPHID, GRAPHNAME, DISPLAYNAME from ACTIONDEFINITION inner join GRAPHDETAILS on PROPERTIES=GRAPHID where GRAPHID in (");
        if (PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
            query = new StringBuffer("select ACTIONID, GRAPHID, GRAPHNAME, DISPLAYNAME from ACTIONDEFINITION inner join GRAPHDETAILS on PROPERTIES=GRAPHID::text where GRAPHID in (");
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        List list = new ArrayList();
        int setter = 1;
        try {
            for (int i = 0; i < templateIdsArray.length; i++) {
                query.append(" ?,");
            }

            // deleteCharAt removes the trailing comma of the last " ?," before the list is closed.
            query.deleteCharAt(query.length() - 1).append(")");
            query.append(" and ACTIONID in (");
            for (int i = 0; i < actionIdsArray.length; i++) {
                query.append(" ?,");
            }
            query.deleteCharAt(query.length() - 1).append(")");

            ps = NmsUtil.relapi.getPreparedStatement(query.toString());
            for (int i = 0; i < templateIdsArray.length; i++) {
                ps.setLong(setter++, Long.parseLong(templateIdsArray[i]));
            }
            for (int i = 0; i < actionIdsArray.length; i++) {
                ps.setLong(setter++, Long.parseLong(actionIdsArray[i]));
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                Map map = new HashMap();
                map.put("actionId", rs.getLong("ACTIONID"));
                map.put("tId", rs.getString("GRAPHID"));
                map.put("dispName", rs.getString("DISPLAYNAME"));
                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return list;
    }

    /**
     * Returns the graph ids of the device's script polls from the shared snapshot statement. A
     * poll without a graph mapping adds null. Errors while reading return the partial list, but a
     * failure while closing the result set is thrown.
     */
    public List getTemplates4Device(String deviceName) throws Exception {

        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(snapshotPSID);
        List templates = new ArrayList();
        ResultSet rs = null;
        try {
            PreparedStatement ps = psw.getPreparedStatement();
            ps.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(psw.getPreparedStatement());
            while (rs.next()) {
                templates.add(rs.getString("GRAPHID"));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while getting script templates for device.", e);
            return templates;
        } finally {
            if (rs != null) {
                rs.close();
            }
            NmsUtil.relapi.returnPreparedStatement(psw);
        }
        return templates;
    }

    /**
     * Keeps the given graph ids whose template has EXECUTEFROM 1. The list is turned into text
     * through toString, so [3, 8] becomes "3, 8", and then split on commas and trimmed. Each
     * element must print as a number, and an empty list fails parsing. Errors reach the caller.
     */
    public List getRemoteScriptTemplates(List templates) throws Exception {
        String castType = !PureServerUtils.getDatabaseName().equals("POSTGRESQL") ? ("CHAR") : ("text");
        String listAsStr = templates.toString();
        String templatesStr = listAsStr.substring(1, listAsStr.length() - 1);
        ResultSet rs = null;
        List remoteTemplates = new ArrayList();
        PreparedStatement stmt = null;
        try {

            String queryParams = "";
            LinkedHashMap<Integer, Long> queryParamsMap = new LinkedHashMap<Integer, Long>();

            if (templatesStr != null) {
                String[] graphIDsArray = templatesStr.split(",");
                for (int i = 0; i < graphIDsArray.length; i++) {
                    if (i == 0) {
                        queryParams = queryParams + "?";
                    } else {
                        queryParams = queryParams + "," + "?";
                    }
                    queryParamsMap.put(i + 1, Long.parseLong(graphIDsArray[i].trim()));
                }
            }

            String query = "select GRAPHID from POLLDATATEMPLATE inner join ScriptDetails on cast(SCRIPTID as " + castType + ")=OID where GRAPHID in (" + queryParams + ") and EXECUTEFROM=1";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            for (Map.Entry<Integer, Long> entry : queryParamsMap.entrySet()) {
                stmt.setLong(entry.getKey(), entry.getValue());
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                remoteTemplates.add(rs.getString("GRAPHID"));
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
        return remoteTemplates;
    }

    /**
     * Loads the ScriptObject by id and flattens it into properties, including the ScriptTemplate
     * version from OpmDataUtil. Threshold keys and failureThreshold are added only when thresholds
     * are enabled. setProperty rejects null values, so a null field stops filling at that point,
     * and the partial result is returned after logging.
     */
    public Properties getScriptProps(Long scriptID) {
        ScriptObject sObj = new ScriptObject(scriptID);
        Properties graphProp = new Properties();
        try {
            OpmDataUtil.getInstance();
            graphProp.setProperty("version", OpmDataUtil.getTemplateVersions().getProperty("ScriptTemplate"));
            graphProp.setProperty("monitorName", sObj.getMonitorName());
            graphProp.setProperty("monitorDescription", sObj.getMonitorDesc());
            graphProp.setProperty("interval", String.valueOf(sObj.getTimeIntervalInMins()));
            graphProp.setProperty("yaxisText", sObj.getYAxisText());
            graphProp.setProperty("commandLine", sObj.getCmdLine());
            graphProp.setProperty("scriptBody", sObj.getScriptBody());
            graphProp.setProperty("timeout", String.valueOf(sObj.getTimeout()));
            graphProp.setProperty("executeFrom", String.valueOf(sObj.getExecuteFrom()));
            graphProp.setProperty("workingDir", sObj.getWorkingDir());
            graphProp.setProperty("dataType", String.valueOf(sObj.getDataType()));
            graphProp.setProperty("thresholdEnabled", String.valueOf(sObj.isThresholdEnabled()));
            if (sObj.isThresholdEnabled()) {
                setThresholdProperties(graphProp, sObj);
                graphProp.setProperty("failureThreshold", sObj.getFailureThreshold());
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT: Error occured in getting Monitor Properties:" + scriptID, e);
        }
        return graphProp;
    }

    /**
     * Writes per-severity keys prefixed with the severity's lowercased name. A severity printing
     * as "Major" gives majorThresholdType and majorThresholdValue, and string monitors (type 2)
     * use the TextualType and TextValue names instead. Rearm and clear keys have no prefix, so the
     * last entry of the map wins for them.
     */
    public void setThresholdProperties(Properties graphProp, ScriptObject sObj) {
        boolean isStringMonitor = (sObj.getDataType() == 2);
        Map<OpmCommonUtil.Severity, Properties> thMap = sObj.getThresholdMap();
        for (Map.Entry<OpmCommonUtil.Severity, Properties> entry : thMap.entrySet()) {
            String sevStr = entry.getKey().toString().toLowerCase();
            Properties thProp = entry.getValue();
            if (isStringMonitor) {
                graphProp.setProperty(sevStr + "ThresholdTextualType", thProp.getProperty("thresholdTextualType"));
                graphProp.setProperty(sevStr + "ThresholdTextValue", thProp.getProperty("thresholdTextValue"));
                graphProp.setProperty("rearmTextualType", thProp.getProperty("rearmTextualType"));
                graphProp.setProperty("rearmTextValue", thProp.getProperty("rearmTextValue"));
            } else {
                graphProp.setProperty(sevStr + "ThresholdType", thProp.getProperty("thresholdType"));
                graphProp.setProperty(sevStr + "ThresholdValue", thProp.getProperty("thresholdValue"));
                graphProp.setProperty("rearmValue", thProp.getProperty("rearmValue"));
            }
            graphProp.setProperty(sevStr + "Message", thProp.getProperty("message"));
            graphProp.setProperty("clrMessage", thProp.getProperty("clrMessage"));
        }
    }

    /**
     * Applied to each threshold stored from a ScriptObject. SCRIPT_THRESHOLD is the category
     * associateScriptTemplate also sets on thresholds from a monitor profile.
     */
    public void setDefaultThresholdProps(Properties thProp) {
        thProp.setProperty("sendClear", "true");
        thProp.setProperty("category", "SCRIPT_THRESHOLD");
    }

    /**
     * Loads a monitor's ScriptObject and returns its settings as a map. Missing policy, polled,
     * monitor and threshold names default to empty strings. executeFrom reads Remote for 1 and
     * Local otherwise, and failureThreshold defaults to "1" when unset.
     */
    public Map getScriptDetails(long monitorID) {
        ScriptObject sObj = new ScriptObject(Long.valueOf(monitorID));
        Map scriptMap = new HashMap();
        scriptMap.put("deviceName", sObj.getDeviceName());
        scriptMap.put("policyName", sObj.getPolicyName() != null ? sObj.getPolicyName() : "");
        scriptMap.put("polledName", sObj.getPolledName() != null ? sObj.getPolledName() : "");
        scriptMap.put("monitorName", sObj.getMonitorName() != null ? sObj.getMonitorName() : "");
        scriptMap.put("monitorDescription", sObj.getMonitorDesc());
        scriptMap.put("interval", sObj.getTimeIntervalInMins());
        scriptMap.put("yaxisText", sObj.getYAxisText());
        scriptMap.put("scriptID", sObj.getScriptID());
        scriptMap.put("commandLine", sObj.getCmdLine());
        scriptMap.put("scriptBody", sObj.getScriptBody());
        scriptMap.put("timeout", sObj.getTimeout());
        scriptMap.put("dataType", sObj.getDataType());
        int executeFrom = sObj.getExecuteFrom();
        scriptMap.put("executeFrom", (executeFrom == 1) ? "Remote" : "Local");
        scriptMap.put("workingDir", sObj.getWorkingDir());
        scriptMap.put("thresholdEnabled", String.valueOf(sObj.isThresholdEnabled()));
        scriptMap.put("thresholdName", sObj.getThresholdName() != null ? sObj.getThresholdName() : "");
        scriptMap.put("failureThreshold", sObj.getFailureThreshold() != null ? sObj.getFailureThreshold() : "1");
        if (sObj.isThresholdEnabled()) {
            setThresholdProperties(scriptMap, sObj);
            // Puts failureThreshold again without the "1" default, so an enabled monitor with no
            // failure threshold ends up holding null.
            scriptMap.put("failureThreshold", sObj.getFailureThreshold());
        }
        return scriptMap;
    }

    /**
     * Writes the same keys as the public Properties version, into a Map that can hold the null
     * values a missing threshold property yields.
     */
    private void setThresholdProperties(Map scriptMap, ScriptObject sObj) {
        boolean isStringMonitor = (sObj.getDataType() == 2);
        Map<OpmCommonUtil.Severity, Properties> thMap = sObj.getThresholdMap();
        for (Map.Entry<OpmCommonUtil.Severity, Properties> entry : thMap.entrySet()) {
            String sevStr = entry.getKey().toString().toLowerCase();
            Properties thProp = entry.getValue();
            if (isStringMonitor) {
                scriptMap.put(sevStr + "ThresholdTextualType", thProp.getProperty("thresholdTextualType"));
                scriptMap.put(sevStr + "ThresholdTextValue", thProp.getProperty("thresholdTextValue"));
                scriptMap.put("rearmTextValue", thProp.getProperty("rearmTextValue"));
                scriptMap.put("rearmTextualType", thProp.get("rearmTextualType"));
            } else {
                scriptMap.put(sevStr + "ThresholdType", thProp.getProperty("thresholdType"));
                scriptMap.put(sevStr + "ThresholdValue", thProp.getProperty("thresholdValue"));
                scriptMap.put("rearmValue", thProp.get("rearmValue"));
            }
            scriptMap.put(sevStr + "Message", thProp.getProperty("message"));
            scriptMap.put("clrMessage", thProp.getProperty("clrMessage"));
        }
    }

    /**
     * Looks up the graph for the script id. When the server role is 1 it deletes through
     * deleteTemplateInCentral, and otherwise through deleteTemplate. A lookup result of -1 means
     * not found and returns false.
     */
    public boolean deleteScriptTemplate(long scriptID) {
        long graphID = getGraphIDFromScriptID(scriptID);
        if (graphID == -1) {
            OpManagerLogger.printLog(4, new StringBuilder().append("DeleteScriptTemplate : scriptID ").append(scriptID).append(" not found ").toString());
            return false;
        } else {
            try {
                if (NmsUtil.getServerRole() == 1) {
                    getInstance().deleteTemplateInCentral(scriptID, graphID);
                } else {
                    getInstance().deleteTemplate(scriptID, graphID);
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns -1 when there is no row or an error. Through the left joins, a script row without a
     * graph yields SQL NULL, which getLong reads as 0.
     */
    long getGraphIDFromScriptID(long scriptID) {
        StringBuilder query = new StringBuilder();
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("POSTGRESQL")) {
            query.append("select GRAPHDETAILS.GRAPHID from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as text) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID where ScriptDetails.SCRIPTID=?");
        } else {
            query.append("select GRAPHDETAILS.GRAPHID from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as CHAR) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID where ScriptDetails.SCRIPTID=?");
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            stmt.setLong(1, scriptID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
    }

    /**
     * Finds templates by display name, with one placeholder per name and the trailing comma
     * removed. Each row gives a map of dispName, scriptId and graphId. The threshold joins can
     * repeat a template once per threshold.
     */
    List getScriptIds(String[] scriptNames) {
        StringBuilder query = new StringBuilder();
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("POSTGRESQL")) {
            query.append("select DISPLAYNAME,SCRIPTID,GRAPHDETAILS.GRAPHID from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as text) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join THRESHOLDTEMPLATE on THRESHOLDTEMPLATE.GRAPHID=GRAPHDETAILS.GRAPHID left join ThresholdObjects on ThresholdObjects.NAME=THRESHOLDTEMPLATE.THRESHOLDNAME where GRAPHDETAILS.DISPLAYNAME IN (");
        } else {
            query.append("select DISPLAYNAME,SCRIPTID,GRAPHDETAILS.GRAPHID from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as CHAR) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID left join THRESHOLDTEMPLATE on THRESHOLDTEMPLATE.GRAPHID=GRAPHDETAILS.GRAPHID left join ThresholdObjects on ThresholdObjects.NAME=THRESHOLDTEMPLATE.THRESHOLDNAME where GRAPHDETAILS.DISPLAYNAME IN (");
        }
        LinkedHashMap<Integer, String> queryParamsMap = new LinkedHashMap<Integer, String>();
        for (int i = 0; i < scriptNames.length; i++) {
            query = query.append("?,");
            queryParamsMap.put(i + 1, scriptNames[i]);
        }
        query = query.deleteCharAt(query.length() - 1).append(")");

        ResultSet rs = null;
        List scriptList = new ArrayList();
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            for (Map.Entry<Integer, String> entry : queryParamsMap.entrySet()) {
                stmt.setString(entry.getKey(), entry.getValue());
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Map idMap = new HashMap();
                idMap.put("dispName", rs.getString(1));
                idMap.put("scriptId", rs.getString(2));
                idMap.put("graphId", rs.getString(3));
                scriptList.add(idMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return scriptList;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return scriptList;
    }

    public Map testScript(ScriptObject sObj) {
        // Audits the run as a monitor test.
        Map resultMap = testScript(sObj, false);
        sObj = null;
        return resultMap;
    }

    /**
     * Runs the script right away through a new ExecuteScriptHandler and returns exitCode, message
     * and rawoutput, plus dataMap for exit code 0 only. Every run is audited, as a template test
     * when isTemplate is true and as a monitor test otherwise.
     */
    public Map testScript(ScriptObject sObj, boolean isTemplate) {
        Map scriptResultMap = new HashMap();
        ExecuteScriptHandler scriptHandler = new ExecuteScriptHandler();
        ScriptResult sRslt = scriptHandler.executeScript(sObj);
        scriptResultMap.put("exitCode", sRslt.getExitCode());
        scriptResultMap.put("message", sRslt.getMessage());
        if (sRslt.getExitCode() == 0) {
            scriptResultMap.put("dataMap", sRslt.getDataMap());
        }
        scriptResultMap.put("rawoutput", sRslt.getOutput());
        addScriptAudit(sObj, isTemplate);
        sObj = null;
        return scriptResultMap;
    }

    /**
     * True when the script id joins through its poll template to a graph with a display name;
     * otherwise getTemplateNameFromScriptId gives null.
     */
    public boolean isScriptTemplateExists(long scriptTemplateID) {
        String templateName;
        templateName = getTemplateNameFromScriptId(scriptTemplateID);
        if (templateName == null) {
            return false;
        }
        return true;
    }

    /**
     * Null or blank names are rejected before any query runs. A match needs a graph with exactly
     * this display name linked to a script row.
     */
    public boolean isScriptTemplateExists(String scriptTemplateName) {
        if (scriptTemplateName == null || scriptTemplateName.trim().equals("")) {
            return false;
        }
        StringBuilder query = new StringBuilder();
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("POSTGRESQL")) {
            query.append("select GRAPHDETAILS.GRAPHID from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as text) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID where GRAPHDETAILS.DISPLAYNAME=?");
        } else {
            query.append("select SCRIPTID,GRAPHDETAILS.GRAPHID from ScriptDetails left join POLLDATATEMPLATE on POLLDATATEMPLATE.OID=cast(ScriptDetails.SCRIPTID as CHAR) left join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=POLLDATATEMPLATE.GRAPHID where GRAPHDETAILS.DISPLAYNAME=?");
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            stmt.setString(1, scriptTemplateName);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
    }

    public void addScriptAudit(ScriptObject sObj) {
        // Audits the run as a template test.
        addScriptAudit(sObj, true);
        sObj = null;
    }

    /**
     * Writes a level 3 audit for a test run. It carries the device MOID from DeviceCacheHandler
     * and the template or monitor text, filled with the monitor name or "". Errors are logged and
     * printed, never thrown.
     */
    public void addScriptAudit(ScriptObject sObj, boolean isTemplate) {
        String deviceName = sObj.getDeviceName();
        String monitorName = (sObj.getMonitorName() != null) ? sObj.getMonitorName() : "";
        try {
            OpManagerLogger.printLog(4, "SCRIPT:: Going to audit for testScript:deviceName=" + deviceName);
            Properties auditProps = new Properties();
            sObj.getCmdLine();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.testScript") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            auditProps.put("MOID", DeviceCacheHandler.getInstance().getDeviceMoID(sObj.getDeviceName()) + "");
            sObj = null;
            if (isTemplate) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.testScriptTemplate"), monitorName));
            } else {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.testScriptMonitor"), monitorName));
            }
            AuditUtil.getInstance().auditEntry(auditProps);
            OpManagerLogger.printLog(4, "SCRIPT:: Audited testScript:deviceName=" + deviceName);
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "SCRIPT:: Error occured while adding audit for deviceName=" + deviceName, e);
            e.printStackTrace();
        }
    }

    /**
     * Collects the template form into the map the ScriptObject constructor reads. executeFrom
     * "Remote" becomes 1 and any other value 0. interval is parsed as an int, so a missing or
     * non-numeric value throws. failureThreshold defaults to "1" and is replaced only when
     * thresholds are on.
     */
    public Map getScriptTemplateMap(HttpServletRequest request) {
        Map scriptDetailsMap = new HashMap();
        scriptDetailsMap.put("monitorName", request.getParameter("scriptTemplateName"));
        scriptDetailsMap.put("monitorDescription", request.getParameter("description"));
        scriptDetailsMap.put("interval", Integer.parseInt(request.getParameter("interval")));
        scriptDetailsMap.put("yaxisText", request.getParameter("unit"));
        scriptDetailsMap.put("commandLine", request.getParameter("commandLine"));
        scriptDetailsMap.put("scriptBody", request.getParameter("scriptBody"));
        scriptDetailsMap.put("timeout", request.getParameter("timeout"));
        String executeFrom = request.getParameter("executeFrom");
        scriptDetailsMap.put("executeFrom", ("Remote".equals(executeFrom)) ? 1 : 0);
        scriptDetailsMap.put("workingDir", request.getParameter("workingDir"));
        String thresholdEnabled = request.getParameter("thresholdEnabled");
        scriptDetailsMap.put("failureThreshold", "1");
        scriptDetailsMap.put("dataType", request.getParameter("dataType"));
        if ("true".equals(thresholdEnabled)) {
            scriptDetailsMap.put("thresholdEnabled", thresholdEnabled);
            scriptDetailsMap.put("clrMessage", request.getParameter("clrMessage"));
            scriptDetailsMap.put("failureThreshold", request.getParameter("failureThreshold"));
            if ("2".equals(request.getParameter("dataType"))) {
                scriptDetailsMap.put("rearmTextValue", request.getParameter("rearmTextValue"));
                scriptDetailsMap.put("rearmTextualType", request.getParameter("rearmTextualType"));
            } else {
                scriptDetailsMap.put("rearmValue", request.getParameter("rearmValue"));
            }
            Set<OpmCommonUtil.Severity> severitySet = OpmCommonUtil.getSeveritiesSet();
            String thresholdTypeString = "ThresholdType";
            String thresholdValueString = "ThresholdValue";
            if ("2".equals(request.getParameter("dataType"))) {
                thresholdTypeString = "ThresholdTextualType";
                thresholdValueString = "ThresholdTextValue";
            }
            String sevStr, thresholdValue;
            // A severity is included only when its value parameter is non-empty. For data type 2
            // the names read are <sev>ThresholdTextValue and <sev>ThresholdTextualType, and
            // otherwise the numeric names.
            for (OpmCommonUtil.Severity sev : severitySet) {
                sevStr = sev.toString().toLowerCase();
                thresholdValue = request.getParameter(sevStr + thresholdValueString);
                if (thresholdValue == null || thresholdValue.length() == 0) {
                    continue;
                }
                scriptDetailsMap.put(sevStr + thresholdValueString, thresholdValue);
                scriptDetailsMap.put(sevStr + thresholdTypeString, request.getParameter(sevStr + thresholdTypeString));
                scriptDetailsMap.put(sevStr + "Message", request.getParameter(sevStr + "Message"));
            }
        } else {
            scriptDetailsMap.put("thresholdEnabled", "false");
        }
        scriptDetailsMap.put("deviceName", request.getParameter("deviceName"));
        scriptDetailsMap.put("policyName", "");
        scriptDetailsMap.put("polledName", "");
        scriptDetailsMap.put("thresholdName", "");
        return scriptDetailsMap;
    }

    /**
     * Builds the object from the form and saves it through addTemplate, which also sets the
     * request attributes. null means the save failed.
     */
    public Long addScriptTemplate(HttpServletRequest request) {
        ScriptObject sObj = new ScriptObject(getScriptTemplateMap(request), true);
        Long graphID = addTemplate(sObj, request);
        sObj = null;
        return graphID;
    }

    /**
     * Writes the same keys as setThresholdProperties, into any response Map.
     */
    public void setThresholdMap(Map responseMap, ScriptObject sObj) {
        boolean isStringMonitor = (sObj.getDataType() == 2);
        Map<OpmCommonUtil.Severity, Properties> thMap = sObj.getThresholdMap();
        for (Map.Entry<OpmCommonUtil.Severity, Properties> entry : thMap.entrySet()) {
            String sevStr = entry.getKey().toString().toLowerCase();
            Properties thProp = entry.getValue();
            if (isStringMonitor) {
                responseMap.put(sevStr + "ThresholdTextualType", thProp.getProperty("thresholdTextualType"));
                responseMap.put(sevStr + "ThresholdTextValue", thProp.getProperty("thresholdTextValue"));
                responseMap.put("rearmTextValue", thProp.getProperty("rearmTextValue"));
                responseMap.put("rearmTextualType", thProp.getProperty("rearmTextualType"));
            } else {
                responseMap.put(sevStr + "ThresholdType", thProp.getProperty("thresholdType"));
                responseMap.put(sevStr + "ThresholdValue", thProp.getProperty("thresholdValue"));
                responseMap.put("rearmValue", thProp.getProperty("rearmValue"));
            }
            responseMap.put(sevStr + "Message", thProp.getProperty("message"));
            responseMap.put("clrMessage", thProp.getProperty("clrMessage"));
        }
    }

    /**
     * Supplies parallel arrays of labels and values, where index i of a label array pairs with
     * index i of its value array, so ">" pairs with "max". Against the threshold arrays, the rearm
     * arrays hold the opposite comparison at positions 0 and 2 and the same one at positions 1 and
     * 3.
     */
    public void initParams(Map responseMap) {
        String[] thresholdTypes = {">", "=", "<", "!="};
        String[] thresholdTypeValues = {"max", "equal", "min", "notEqual"};
        String[] thresholdTextualTypes = {"Contains", "Equals", "Not Contains", "Not Equals"};
        String[] thresholdTextualValues = {"Contains", "Equals", "Not Contains", "Not Equals"};
        String[] rearmTextualTypes = {"Not Contains", "Equals", "Contains", "Not Equals"};
        String[] rearmTextualValues = {"Not Contains", "Equals", "Contains", "Not Equals"};
        String[] rearmTypes = {"<=", "=", ">=", "!="};
        String[] rearmTypeValues = {"min", "equal", "max", "notEqual"};
        responseMap.put("thresholdTypes", thresholdTypes);
        responseMap.put("thresholdTypeValues", thresholdTypeValues);
        responseMap.put("thresholdTextualTypes", thresholdTextualTypes);
        responseMap.put("thresholdTextualValues", thresholdTextualValues);
        responseMap.put("rearmTextualTypes", rearmTextualTypes);
        responseMap.put("rearmTextualValues", rearmTextualValues);
        responseMap.put("rearmTypes", rearmTypes);
        responseMap.put("rearmTypeValues", rearmTypeValues);
        setDefaultAlarmMsgs(responseMap);
    }

    /**
     * Every severity message defaults to index 0 and clrMessage to index 1, read through
     * getInstance.
     */
    public void setDefaultAlarmMsgs(Map responseMap) {
        Set<OpmCommonUtil.Severity> severitySet = OpmCommonUtil.getSeveritiesSet();
        String alarmMsg = ScriptUtil.getInstance().getAlarmMessage();
        String clearMsg = ScriptUtil.getInstance().getClearAlarmMessage();
        for (OpmCommonUtil.Severity sev : severitySet) {
            responseMap.put(sev.toString().toLowerCase() + "Message", alarmMsg);
        }
        responseMap.put("clrMessage", clearMsg);
    }

    public String associateScriptTemplate(String deviceName, String scriptID, String graphID) {
        return associateScriptTemplate(deviceName, scriptID, graphID, false, null);
    }

    /**
     * Creates a device poll from a template. It duplicates the script row (taking values from
     * templateProps in the profile case), sets the copy's id as OID, builds a fresh threshold set
     * and saves through APIUtil.savePolledData, whose message is returned. Profile thresholds come
     * from the association's MonitorGroupThresholdValues rows. Otherwise each named threshold of
     * the graph is copied under a new name from getThresholdName. Any outer failure returns the
     * polleddataapiex text, which associateTemplatesFromMonitorProfile checks for.
     */
    public String associateScriptTemplate(String deviceName, String scriptID, String graphID, boolean isFromMonitorProfile, Properties templateProps) {
        String message = "";
        try {
            String graphName = GraphInfoDBUtil.getInstance().getGraphName(Long.valueOf(graphID));
            Properties graphProp = GraphInfoDBUtil.getInstance().getSingleGraphInfo(graphName);
            String newScriptID = ScriptUtil.getInstance().duplicateScriptDetails(Long.valueOf(scriptID), isFromMonitorProfile, templateProps);
            graphProp.setProperty(GraphConstants.OID, newScriptID);
            if (isFromMonitorProfile) {
                try {
                    Set<Properties> thresholdSet = new HashSet<Properties>();
                    boolean thresholdEnabled = false;
                    String failureThreshold = "";
                    // templateProps must hold numericType and associationid. Without them the
                    // inner catch prints the error and the poll is saved with the graph's own
                    // settings and the new OID.
                    boolean isNumeric = !(templateProps.getProperty("numericType").equals("2"));
                    DataObject thObj = MonitorProfileDBUtil.getInstance().getMonitorThresholdDO(Long.parseLong(templateProps.getProperty("associationid")));
                    if (thObj != null) {
                        Iterator itr = thObj.getRows("MonitorGroupThresholdValues");
                        while (itr.hasNext()) {
                            thresholdEnabled = true;
                            Row thRow = (Row) itr.next();
                            Properties thresholdProp = MonitorProfileUtil.getInstance().constructMonitorProfileThresholdProps(thRow);
                            thresholdProp.setProperty("category", "SCRIPT_THRESHOLD");
                            String newThresholdName = ThresholdSupport.getInstance().getThresholdName(new Integer(thresholdProp.getProperty("severity")));
                            thresholdProp.setProperty("name", newThresholdName);
                            thresholdProp.setProperty(GraphConstants.THRESHOLDNAME, newThresholdName);
                            // checkNumeric is true only for kinds double and long, and kind double
                            // also gets numericType 3.
                            if ("double".equals(thresholdProp.getProperty("kind")) || "long".equals(thresholdProp.getProperty("kind"))) {
                                thresholdProp.setProperty("checkNumeric", "true");
                            } else {
                                thresholdProp.setProperty("checkNumeric", "false");
                            }
                            if ("double".equals(thresholdProp.getProperty("kind"))) {
                                thresholdProp.setProperty("numericType", "3");
                            }
                            // failureThreshold ends as the value from the last row read.
                            failureThreshold = thRow.get("FAILURETHRESHOLD").toString();
                            ThresholdSupport.getInstance().addThresholdObject(newThresholdName, thresholdProp);
                            thresholdSet.add(thresholdProp);
                        }
                    }
                    if (thresholdEnabled) {
                        graphProp.put("THRESHOLDENABLED", "true");
                        graphProp.put("failureThreshold", failureThreshold);
                        graphProp.put("thresholdSet", thresholdSet);
                    } else {
                        graphProp.put("THRESHOLDENABLED", "false");
                    }
                    graphProp.put("isNumeric", isNumeric);
                    graphProp.put("interval", templateProps.get("interval"));
                    graphProp.put("numericType", templateProps.get("numericType"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (graphProp.getProperty(GraphConstants.THRESHOLDENABLED).equals("true")) {
                Set<Properties> thresholdSet = new HashSet<Properties>();
                String thresholdName = graphProp.getProperty(GraphConstants.THRESHOLDNAME);
                StringTokenizer st = new StringTokenizer(thresholdName, ",");
                while (st.hasMoreTokens()) {
                    Properties thresholdProp = ThresholdSupport.getInstance().getThresholdObjectProps(st.nextToken());
                    String newThresholdName = ThresholdSupport.getInstance().getThresholdName(new Integer(thresholdProp.getProperty("severity")));
                    thresholdProp.setProperty("name", newThresholdName);
                    thresholdProp.setProperty(GraphConstants.THRESHOLDNAME, newThresholdName);
                    if ("double".equals(thresholdProp.getProperty("kind"))) {
                        thresholdProp.setProperty("numericType", "3");
                    }
                    ThresholdSupport.getInstance().addThresholdObject(newThresholdName, thresholdProp);
                    thresholdSet.add(thresholdProp);
                }
                graphProp.put("thresholdSet", thresholdSet);
            }
            message = APIUtil.getInstance().savePolledData(deviceName, graphProp);
        } catch (Exception e) {
            e.printStackTrace();
            message = NmsUtil.GetString("webclient.snapshot.polleddataapiex");
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while associating template to device " + deviceName, e);
        }
        return message;
    }

    public String overwriteTemplateToDevice(String deviceName, String scriptIDStr, String graphID) {
        return overwriteTemplateToDevice(deviceName, scriptIDStr, graphID, false, null);
    }

    /**
     * Pushes template settings onto a device's existing poll. The poll's own script row, its oid,
     * is rewritten with the template's script values. editAssociationsForDevice then receives one
     * poll description with the interval in minutes, type flags, failure threshold and a new
     * threshold set. Returns the success or failure text, and associateTemplatesFromMonitorProfile
     * audits by comparing against the success text.
     */
    public String overwriteTemplateToDevice(String deviceName, String scriptIDStr, String graphID, boolean isFromMonitorProfile, Properties templateProps) {
        String message = "";
        try {
            Long scriptID = Long.valueOf(scriptIDStr);
            // When the device has no poll from this graph, oid is null and Long.valueOf(null)
            // throws, which ends in the failure text.
            Properties p = getInstance().getPollProps(deviceName, graphID);
            String oid = p.getProperty("oid");
            ScriptObject sObj = new ScriptObject(scriptID, isFromMonitorProfile, templateProps);
            getInstance().updateScriptDetails(Long.valueOf(oid), sObj);
            Properties pollProp = new Properties();
            pollProp.setProperty(GraphConstants.GRAPHNAME, p.getProperty("name"));
            pollProp.setProperty(GraphConstants.OID, oid);
            pollProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(sObj.getTimeIntervalInMins()));
            pollProp.setProperty(GraphConstants.GRAPHTYPENAME, "multiple");
            pollProp.setProperty(GraphConstants.THRESHOLDENABLED, String.valueOf(sObj.isThresholdEnabled())); 
            pollProp.setProperty("numericType", String.valueOf(sObj.getDataType()));
            if (sObj.getDataType() == 2) {
                pollProp.setProperty("checkNumeric", "false");
            } else {
                pollProp.setProperty("checkNumeric", "true");
            }
            if (sObj.getFailureThreshold() != null) {
                pollProp.setProperty("FAILURETHRESHOLD", sObj.getFailureThreshold());
            }
            if (sObj.isThresholdEnabled()) {
                Set<Properties> thresholdSet = new HashSet<Properties>();
                for (Map.Entry<OpmCommonUtil.Severity, Properties> entry : sObj.getThresholdMap().entrySet()) {
                    Properties thProp = entry.getValue();
                    // Each threshold gets a fresh name from getThresholdName for its severity,
                    // plus the same defaults addTemplate applies.
                    thProp.setProperty("THRESHOLDNAME", ThresholdSupport.getInstance().getThresholdName(entry.getKey().getSeverity()));
                    getInstance().setDefaultThresholdProps(thProp);
                    thresholdSet.add(thProp);
                }
                pollProp.put("thresholdSet", thresholdSet);
            }
            Vector<Properties> v = new Vector<Properties>();
            v.add(pollProp);
            DataCollectionForDevice.getInstance().editAssociationsForDevice(deviceName, v);
            message = NmsUtil.GetString("webclient.script.asso.success");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while overwriting template to device " + deviceName, e);
            message = NmsUtil.GetString("webclient.script.asso.failure");
        }
        return message;
    }

    /**
     * Removes one device's poll that was built from a graph. It clears the Script_<pollId> alert,
     * deletes the copied script row and each threshold in the comma list, removes the graph from
     * the device and audits the result. No matching poll returns ""; other outcomes return the
     * success or failure text.
     */
    public String deleteMonitor(String deviceName, String scriptID, String graphID) {
        String message = "";
        AlertAPI alertApi = null;
        try {
            // A failed lookup is only printed. The alert step below then fails inside its own try
            // and is logged, and the rest of the removal continues.
            alertApi = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Properties p = getInstance().getPollProps(deviceName, graphID);
            String oid = p.getProperty("oid");
            String pId = p.getProperty("id");
            // Checked right after the lookup, so a device without this poll returns before any
            // alert, row or threshold is touched.
            if (oid == null) {
                return "";
            }
            try {
                Alert alert = null;
                alert = alertApi.checkOutIfAvailable("Script_" + pId);
                if (alert != null) {
                    alertApi.deleteAlert(alert, true);
                    OpManagerServerUtil.sendNotification("Script_" + pId, 38, null, "rmiuser", null);
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "SCRIPT:: Error occured in ScriptUtil.deleteMonitor. Can not remove the alert of the PD:" + pId, e);
            }

            getInstance().deleteScriptDetails(Long.valueOf(oid));
            StringTokenizer st = new StringTokenizer(p.getProperty("thresholdName"), ",");
            while (st.hasMoreTokens()) {
                ThresholdSupport.getInstance().deleteThresholdObject(st.nextToken());
            }
            Properties prop = new Properties();
            prop.setProperty("name", p.getProperty("name"));
            prop.setProperty("oid", oid);
            // The removal result decides the audit. Success is written at level 3 with
            // deleteMonitor and failure at level 1 with deleteMonitorFailure, as in
            // deleteTemplate.
            boolean isMonitorDeleted = DataCollectionForDevice.getInstance().removeGraphForDevice(deviceName, prop);
            Map auditOperations = OpManagerServerUtil.auditOperations;
            Properties auditProps = new Properties();
            auditProps.put("TIME", System.currentTimeMillis() + "");
            if (isMonitorDeleted) {
                auditProps.put("LEVEL", 3);
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.deleteMonitor") + "");
                auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.deleteMonitor"), p.getProperty("name")));
                AuditUtil.getInstance().auditEntry(auditProps);
            } else {
                auditProps.put("LEVEL", 1);
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.deleteMonitor") + "");
                auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.deleteMonitorFailure"), p.getProperty("name")));
                AuditUtil.getInstance().auditEntry(auditProps);
            }
            message = NmsUtil.GetString("webclient.script.asso.success");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while deleting monitor to device " + deviceName, e);
            message = NmsUtil.GetString("webclient.script.asso.failure");
        }
        return message;
    }

    /**
     * Returns the graph ids of the device's script polls, with the same filter as the snapshot
     * query but on a statement prepared for this call. An error returns null rather than a list.
     */
    public List getScriptMonitorList(String deviceName) throws Exception {
        String scriptQry = "select GRAPHDETAILS.GRAPHID from PolledData left join GRAPHTOPOLLMAP on PolledData.ID=GRAPHTOPOLLMAP.POLLID left join GRAPHDETAILS on GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID where PROTOCOL='SCRIPT' and PARENTOBJ=? order by DISPLAYNAME";
        PreparedStatement preparedStmt = NmsUtil.relapi.getPreparedStatement(scriptQry);
        ResultSet rs = null;
        List monitors = new ArrayList();
        try {
            preparedStmt.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                monitors.add(rs.getString("GRAPHID"));
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return monitors;
    }

    /**
     * Gets the template's display name through inner joins, so a script row without a poll
     * template or graph gives null. Errors also give null.
     */
    public String getTemplateNameFromScriptId(long scriptId) {
        String query = "";
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equals("POSTGRESQL")) {
            query = "select gd.displayname from scriptdetails sd inner join polldatatemplate pdt on pdt.oid = cast(sd.scriptid as text) inner join graphdetails gd on gd.graphid = pdt.graphid where sd.scriptid = ?";
        } else {
            query = "select gd.displayname from scriptdetails sd inner join polldatatemplate pdt on pdt.oid = cast(sd.scriptid as CHAR) inner join graphdetails gd on gd.graphid = pdt.graphid where sd.scriptid = ?";
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setLong(1, scriptId);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("DISPLAYNAME");
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting ScriptTemplate displayName from scriptId", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Matches on the polled data OID, that is, a device poll's copied script id, not a template
     * id. Returns the first row's graph display name, or null.
     */
    public String getMonitorNameFromScriptId(String scriptId) {
        String query = "select gd.DISPLAYNAME from polleddata pd inner join graphtopollmap gpm on pd.id=gpm.pollid inner join graphdetails gd on gd.graphid=gpm.graphid where oid=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, scriptId);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("DISPLAYNAME");
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting ScriptMonitor displayName from scriptId", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Same lookup by polled data OID as getMonitorNameFromScriptId, but returns GRAPHNAME.
     */
    public String getGraphNameFromScriptId(String scriptId) {
        String query = "select gd.GRAPHNAME from polleddata pd inner join graphtopollmap gpm on pd.id=gpm.pollid inner join graphdetails gd on gd.graphid=gpm.graphid where oid=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, scriptId);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("GRAPHNAME");
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting ScriptMonitor displayName from scriptId", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * For each script id in the map with a non-empty graphid, adds the template to each selected
     * device that is not agent-monitored, not of type Unknown, not already associated and fit for
     * the template's execute-from mode. Each attempt is audited at level 3 or 2. With
     * overwriteExisting, devices both previously associated and selected get
     * overwriteTemplateToDevice and are audited the same way. Any exception stops the whole run
     * and is logged.
     */
    public void associateTemplatesFromMonitorProfile(Map scriptMonitorsMap, List<String> selectedDevicesList, boolean overwriteExisting) {
        try {
            String scriptID;
            Properties templateProps;
            String graphID;
            List<String> previouslyAssociated;
            String executefrom;
            Iterator itr = scriptMonitorsMap.keySet().iterator();
            while (itr.hasNext()) {
                scriptID = itr.next().toString();
                templateProps = (Properties) scriptMonitorsMap.get(scriptID);
                graphID = templateProps.getProperty("graphid");
                executefrom = templateProps.getProperty("executeFrom");
                if (graphID == null || graphID.equals("")) {
                    continue;
                }
                // Read before associating, so devices added in this pass are not overwritten again
                // in the block below.
                previouslyAssociated = ScriptUtil.getInstance().getAssociatedDevicesList(graphID);
                String templateName = getInstance().getTemplateNameFromScriptId(Long.parseLong(scriptID));
                // One Properties is reused for every audit of this template. Each audit rewrites
                // the four keys it sets, while TIME stays the value taken here.
                Properties auditProps = new Properties();
                auditProps.put("TIME", System.currentTimeMillis() + "");
                String message;
                for (String nameOfTheMO : selectedDevicesList) {
                    ManagedObject obj = null;

                    // A name that resolves to no object throws, which ends processing of every
                    // remaining template.
                    obj = APIUtil.getInstance().getMO(nameOfTheMO);
                    Properties moProps = obj.getProperties();
                    boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(nameOfTheMO);
                    String deviceProtocol = APIUtil.getInstance().getProtocolForDevice(nameOfTheMO, obj.getMoID(), moProps.getProperty("type"));
                    // remote templates are only associated to CLI devices
                    if (!isAgentDevice && !moProps.getProperty("type").equalsIgnoreCase("Unknown") && (!executefrom.equals("1") || deviceProtocol.equals("CLI"))) {
                        // MOIDs are compared as strings to match the output of
                        // getAssociatedDevicesList.
                        if (!previouslyAssociated.contains(String.valueOf(obj.getMoID()))) {
                            message = getInstance().associateScriptTemplate(nameOfTheMO, scriptID, graphID, true, templateProps);
                            if (!message.equals(NmsUtil.GetString("webclient.snapshot.polleddataapiex"))) {
                                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.associateTemplate") + "");
                                auditProps.put("LEVEL", 3);
                                auditProps.put("MOID", obj.getMoID() + "");
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.associateTemplate"), templateName));
                                AuditUtil.getInstance().auditEntry(auditProps);
                            } else {
                                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.associateTemplate") + "");
                                auditProps.put("LEVEL", 2);
                                auditProps.put("MOID", obj.getMoID() + "");
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.associateTemplateFailure"), templateName));
                                AuditUtil.getInstance().auditEntry(auditProps);
                            }
                        }
                    }
                }
                if (overwriteExisting) {
                    for (String moStr : previouslyAssociated) {
                        long moID = Long.valueOf(moStr);
                        // Maps previously associated MOIDs back to names through
                        // DeviceCacheHandler so they can be matched against the selected names.
                        DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(moID));
                        if (selectedDevicesList.contains(mo.getName())) {
                            String nameOfTheMO = mo.getName();
                            message = getInstance().overwriteTemplateToDevice(nameOfTheMO, scriptID, graphID, true, templateProps);
                            if (message.equals(NmsUtil.GetString("webclient.script.asso.success"))) {
                                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.overwriteMonitor") + "");
                                auditProps.put("LEVEL", 3);
                                auditProps.put("MOID", moID + "");
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.overwriteMonitor"), templateName));
                                AuditUtil.getInstance().auditEntry(auditProps);
                            } else {
                                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.overwriteMonitor") + "");
                                auditProps.put("LEVEL", 2);
                                auditProps.put("MOID", moID + "");
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.overwriteMonitorFailure"), templateName));
                                AuditUtil.getInstance().auditEntry(auditProps);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MonitorProfile:: Error occured while associating script monitors ", e);
        }
    }
    
    // Clears leftover temporary script files from earlier runs.
    private void removeScriptFiles(){
        try{
            // Scans rootDir/bin/temp. When the directory is missing, listFiles returns null and
            // the loop throws, which the outer catch logs.
            File scriptExecutingDirectory = new File(PureUtils.rootDir+File.separator+"bin"+File.separator+"temp");
            for(File file : scriptExecutingDirectory.listFiles()){
                if(file.getName().startsWith("OpManager_Script_")){      
                    try {
                        // File.delete reports failure by returning false, so a file that cannot be
                        // removed goes unnoticed. The inner catch sees only runtime errors such as
                        // a SecurityException.
                        file.delete();
                    } catch ( Exception ex ) {
                        MonitoringLogger.printLog(1, "SCRIPT:: Not able to remove the file : "+file.getName()+" due to "+ ex.getMessage());
                    }
                }
            }
        } catch ( Exception e ) {
            MonitoringLogger.printErr(1, "SCRIPT:: Exception occurred while removing the file ", e);
        }
    }
}
