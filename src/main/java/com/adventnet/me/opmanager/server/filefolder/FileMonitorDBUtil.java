/*
 * Stores and reads file and folder monitors, their templates, thresholds, status rows and device
 * links for the web pages and for monitor profiles. A new monitor or template first takes an id
 * from PollMgr.getNextPollId through addCommonPollDataId. That id then keys its COMMONPOLLEDDATAID
 * row, its filemonitors or foldermonitors row, its threshold and contains associations, its
 * filemonitorstatus rows and its filemonitorsvsmoid link, all staged in one WritableDataObject
 * before a single DataAccess.add. Associating a template with devices copies the template's rows
 * into a fresh monitor per device, links each copy through filemonitorsvstemplateid, then sends
 * the new rows to MonitorNotifier and starts polling through FileMonitorPollOperation. Edits and
 * deletes go table by table through update queries and criteria deletes, most of them mirrored to
 * MonitorNotifier, or to GetModuleListener for templates. Snapshot and edit-page readers turn the
 * same rows into string maps for the pages.
 */
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsLogMgr;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.severity.SeverityInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.util.Arrays;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import java.net.InetAddress;
import com.adventnet.ds.query.QueryConstants;
import java.math.BigDecimal;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Singleton wrapping the persistence of file and folder monitors and their templates. Each monitor
 * gets one id from the poll manager, and that id is reused as the key in every row that belongs to
 * it.
 *
 * Shared helpers that build the file and folder snapshot maps, count their statuses and load
 * device lists for the monitor pages.
 *
 * Reads and shapes file and folder monitor data (rearm values, templates, device associations) for
 * the edit pages and for association from monitor profiles.
 */
public class FileMonitorDBUtil
 {

    /**
     * Lazily created single instance handed out by getInstance; nothing else in this class assigns
     * it.
     */
    public static FileMonitorDBUtil handle = null;
    /**
     * Ids of pooled prepared statements. Each query method stores here the id that
     * getPreparedStatementID returns for its SQL text and reads it back at once to fetch the
     * statement. Because the fields are static, each one holds the id of the most recent query of
     * its kind, whoever made the call.
     */
    private static int prepareStmtForGettingFileDetailsId;
    private static int prepareStmtForCountNoOfDevices;
    private static int prepareStmtForWMIDevicesQueryID;
    private static int prepareStmtForQueryID;
    private static int prepareStmtCriteriaAction;

    /**
     * Underscore pattern used by clearOrDeleteAlarm to cut alarm entity names such as
     * "FileMonitor_FileSize_42" into monitor type, instance and monitor id.
     */
    private Pattern splitStrPat = null;

    /**
     * Collaborators fetched once when the class loads and shared by every method, the static ones
     * included.
     */
    static OpManagerDBUtil opmDBUtil = OpManagerDBUtil.getInstance();
    static RelationalAPI relAPI = RelationalAPI.getInstance();

    static FileMonitorPollOperation fileMonPollOper = FileMonitorPollOperation.getInstance();
    static FileMonitorThresholdUtil threshUtil = FileMonitorThresholdUtil.getInstance();
    /**
     * Maps audit resource keys such as "webclient.audit.addfilefoldertemplate" to operation ids.
     * Those ids go into the OPERATIONID audit property, either as strings or cast to Long. The map
     * is loaded once per instance, so effectively once.
     */
    Map auditOperations = OpManagerServerUtil.getAllAuditOperations();

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized FileMonitorDBUtil getInstance() {
        if (handle == null) {
            handle = new FileMonitorDBUtil();
        }
        return handle;
    }

    /**
     * The split pattern is compiled once here rather than on every clearOrDeleteAlarm call.
     */
    private FileMonitorDBUtil() {
        this.splitStrPat = Pattern.compile("_");
    }

    /**
     * True when any filemonitorsvsmoid row names this device. That link table holds both file and
     * folder monitors, so a device with only folder monitors also counts. Any exception is printed
     * and the method answers false.
     */
    public boolean isFileMonitorConfigured(long moID) {
        try {
            DataObject devDO = DataAccess.get("filemonitorsvsmoid",new Criteria(new Column("filemonitorsvsmoid","deviceid"),Long.valueOf(moID),QueryConstants.EQUAL,false));
            return !devDO.isEmpty();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Adds File Monitor Information to the Database
     * @param request consists the details of the file monitor
     * @return transaction id of the monitor added
     * @exception Exception, if any exception occurs.
     */
    public long saveFileInformation(HttpServletRequest request, Map dataFetchVal) throws Exception {
        // Every row of the new monitor is staged in one data object so that one DataAccess.add
        // writes them together. addCommonPollDataId must run first, because each later helper keys
        // its rows on the id it returns.
        DataObject addDO = new WritableDataObject();
        long commonPolledDataId = this.addCommonPollDataId(addDO);
        // Each helper returns false only when staging a row throws DataAccessException. Any false
        // skips the add, the notification, the polling and the audit. The id is returned either
        // way. A non-numeric interval throws NumberFormatException, which these helpers do not
        // catch, so it reaches the caller.
        boolean insertFileMonitors = this.addFileMonitors(request, addDO, commonPolledDataId);
        boolean insertThresholdRearm = threshUtil.addThresholdsAndRearm(request, addDO, commonPolledDataId, "FILE", dataFetchVal, false);
        boolean insertmoid = this.addFileMonitorVsMOID(request, addDO, commonPolledDataId);
        // The monitor name plus " - " prefixes the success audit text, for example "Log file - "
        // followed by the localized success message.
        String tempName= request.getParameter("monitorname")+" - ";
        Properties auditProps=new Properties();
        // Device id resolved from the devicename parameter, used only for the audit record;
        // addFileMonitorVsMOID resolves the same name again for the link row.
        Long MoId=MODBUtil.getInstance().getMoID(request.getParameter("devicename"));
        // The general ErrorMsg status row starts at status 5 with zero failures and error code 0.
        // It sits in the staged object but is written only if the guard below passes.
        this.addFileMonitorStatus(addDO, commonPolledDataId, "ErrorMsg");
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
        auditProps.put("MOID", MoId+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");

        // Only a fully staged monitor is written; a partially staged one is dropped without an
        // audit entry.
        if (insertFileMonitors && insertThresholdRearm && insertmoid) {
            try {
                // Order matters here: the rows are stored first, then sent with type code 335 to
                // MonitorNotifier, then the same staged object is handed to the poller.
                DataAccess.add(addDO);
                MonitorNotifier.sendData(addDO, 335);
                fileMonPollOper.pollFileProperties(addDO);
                // Success is audited at level 3 and failure at level 1. The finally block writes
                // exactly one audit entry once the guard is passed, whichever way the add turns
                // out.
                auditProps.put("DESCRIPTION",tempName+NmsUtil.GetString("webclient.audit.filemon.add.success"));
                auditProps.put("LEVEL", 3);
            } catch (Exception ex) {
                ex.printStackTrace();
                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.filefolder.monitor.associate.failure"));
                auditProps.put("LEVEL", 1);
            }finally {
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }
        return commonPolledDataId;
    }

    /**
     * Adds Folder Monitor Information to the Database
     * @param request consists the details of the folder monitor
     * @return transaction id of the monitor added
     * @exception Exception, if any exception occurs.
     */
    public long saveFolderInformation(HttpServletRequest request, Map dataFetchVal) throws Exception {
        // Same flow as saveFileInformation, but for the foldermonitors table: one staged object,
        // one id from addCommonPollDataId, and a write only when all three helpers succeed.
        DataObject addDO = new WritableDataObject();
        long commonPolledDataId = this.addCommonPollDataId(addDO);
        boolean insertFolderMonitors = this.addFolderMonitors(request, addDO, commonPolledDataId);
        // "FOLDER" tells the threshold helper which instance set to read from the request; false
        // as the last argument distinguishes a monitor save from a template save, which passes
        // true.
        boolean insertThresholdRearm = threshUtil.addThresholdsAndRearm(request, addDO, commonPolledDataId, "FOLDER", dataFetchVal, false);
        boolean insertmoid = this.addFileMonitorVsMOID(request, addDO, commonPolledDataId);
        String tempName= request.getParameter("monitorname")+" - ";
        Properties auditProps=new Properties();
        Long MoId=MODBUtil.getInstance().getMoID(request.getParameter("devicename"));
        // A folder monitor gets the same ErrorMsg status row as a file monitor, because both kinds
        // share the filemonitorstatus table keyed by monitor id.
        this.addFileMonitorStatus(addDO, commonPolledDataId, "ErrorMsg");
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", MoId+"");
        // All three staging helpers must succeed; otherwise nothing is added or audited, yet the
        // id is still returned.
        if (insertmoid && insertFolderMonitors && insertThresholdRearm) {
            try {
                DataAccess.add(addDO);
                MonitorNotifier.sendData(addDO, 335);
                // The folder poller receives the staged rows here instead of the file poller.
                fileMonPollOper.pollFolderProperties(addDO);
                auditProps.put("DESCRIPTION",tempName+NmsUtil.GetString("webclient.audit.foldmon.add.success"));
                auditProps.put("LEVEL", 3);
            } catch (Exception ex) {
                ex.printStackTrace();
                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.filefolder.monitor.associate.failure"));
                auditProps.put("LEVEL", 1);
            }finally {
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }
        return commonPolledDataId;
    }

    /**
     * Draws the next poll id and stages a COMMONPOLLEDDATAID row carrying it. Monitors and
     * templates use this same id as their key in every other table. On DataAccessException the
     * trace is printed. The id already drawn is still returned, and -1 comes back only if the
     * failure happens before an id is drawn.
     */
    public long addCommonPollDataId(DataObject addDO) {
        long commonPolledDataId = -1;
        try {
            PollMgr pollmgr = Collector.pollmgr;
            commonPolledDataId = PollMgr.getNextPollId();
            Row commPollDataRow = new Row("COMMONPOLLEDDATAID");
            commPollDataRow.set("COMMONPOLLID", Long.valueOf(commonPolledDataId));
            addDO.addRow(commPollDataRow);
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        return commonPolledDataId;
    }

    /**
     * Stages one filemonitors row keyed by the poll id. Name and path are set only when the
     * operation parameter is "add"; for any other operation the row carries only id, interval and
     * protocol. The protocol name from the request is turned into its id through
     * opmDBUtil.getProtocolID.
     */
    public boolean addFileMonitors(HttpServletRequest request, DataObject addDO, long commonPolledDataId) {
        try {
            Row rowFileMonitors = new Row("filemonitors");
            rowFileMonitors.set("filemonitorid", Long.valueOf(commonPolledDataId));
            if (request.getParameter("operation").equals("add")) {
                rowFileMonitors.set("monitorname", request.getParameter("monitorname"));
                rowFileMonitors.set("filepath", request.getParameter("filepath"));
            }
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric interval.
            // This method does not catch that exception, so it reaches the caller.
            rowFileMonitors.set("pollinterval", Integer.valueOf(request.getParameter("interval")));
            rowFileMonitors.set("protocolid", opmDBUtil.getProtocolID(request.getParameter("protocol")));
            addDO.addRow(rowFileMonitors);
            return true;
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            return false;
        }
    }

    /**
     * Stages one foldermonitors row keyed by the poll id, with name, path, subfolder flag,
     * interval, protocol, wildcard and the alert basis from the request.
     */
    public boolean addFolderMonitors(HttpServletRequest request, DataObject addDO, long commonPolledDataId) {
        try {
            Row rowFolderMonitors = new Row("foldermonitors");
            rowFolderMonitors.set("foldermonitorid", Long.valueOf(commonPolledDataId));
            rowFolderMonitors.set("monitorname", request.getParameter("monitorname"));
            rowFolderMonitors.set("folderpath", request.getParameter("folderpath"));
            // An absent checkbox means false. A present one goes through Boolean.valueOf, so only
            // "true" in any letter case gives true; "on" or "1" give false.
            if (request.getParameter("chksubfldr") != null) {
                rowFolderMonitors.set("subfolder", Boolean.valueOf(request.getParameter("chksubfldr")));
            } else {
                rowFolderMonitors.set("subfolder", new Boolean(false));
            }
            rowFolderMonitors.set("pollinterval", Integer.valueOf(request.getParameter("interval")));
            rowFolderMonitors.set("protocolid", opmDBUtil.getProtocolID(request.getParameter("protocol")));
            // The wildcard is trimmed before storing, so "  *.log " is saved as "*.log".
            rowFolderMonitors.set("wildcard", request.getParameter("wildCard").trim());
            // alertBasedType must be numeric; its parse error is not caught here.
            rowFolderMonitors.set("basedon", Integer.valueOf(request.getParameter("alertBasedType")));
            addDO.addRow(rowFolderMonitors);
            return true;
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            return false;
        }
    }

    /**
     * Stages the device link for a monitor: a MANAGEDOBJECTID row is added first, and the link row
     * reads its MOID from that staged row. For that reason the two addRow calls keep this order.
     * deviceid comes from the devicename parameter through MODBUtil.getMoID.
     */
    public boolean addFileMonitorVsMOID(HttpServletRequest request, DataObject addDO, long commonPolledDataId) {
        try { 
            Row moRow = new Row("MANAGEDOBJECTID");
            addDO.addRow(moRow);

            Row rowFileMonitorVsMOID = new Row("filemonitorsvsmoid");
            rowFileMonitorVsMOID.set("moid", moRow.get("MOID"));
            rowFileMonitorVsMOID.set("filefoldermonitorid", Long.valueOf(commonPolledDataId));
            rowFileMonitorVsMOID.set("deviceid", Long.valueOf(MODBUtil.getInstance().getMoID(request.getParameter("devicename"))));
            addDO.addRow(rowFileMonitorVsMOID);
            return true;
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            return false;
        }
    }

    /**
     * Stages a filemonitorstatus row for one monitor and instance, with status 5 (the clear state,
     * as the snapshot code notes), failurecount 0 and errorcode 0. Monitors get one such row for
     * "ErrorMsg" and one per threshold instance, such as "FileSize" or "FileContains". Failures
     * are printed and not reported to the caller.
     */
    public void addFileMonitorStatus(DataObject addDO, long fileMonitorId, String instance) {
        try {
            Row statusRow = new Row("filemonitorstatus");
            statusRow.set("filemonitorid", Long.valueOf(fileMonitorId));
            statusRow.set("instance", instance);
            statusRow.set("status", Integer.valueOf(5));
            statusRow.set("failurecount", Integer.valueOf(0));
            statusRow.set("errorcode", Integer.valueOf(0));
            addDO.addRow(statusRow);
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    // File Monitors Updation

    /**
     * Updates File Information to the Database
     * @param request consists the details of the file monitor
     * @return true if the monitor and its thresholds were updated
     * @exception Exception, if any exception occurs.
     */
    public boolean updateFileInformation(HttpServletRequest request, Long monitorId, Map dataFetchVal) throws Exception {
        // Both updates run even when the first fails, so thresholds may change while the monitor
        // row stays as it was; only the combined result is reported.
        boolean updateFileMonitors = this.updateFileMonitors(request, monitorId);
        boolean updateThresholdValues = threshUtil.updateThresholdValues(request, monitorId, "FILE", dataFetchVal);

        if (updateFileMonitors && updateThresholdValues) {
            return true;
        }
        return false;
    }

    /**
     * Updates Folder Information to the Database
     * @param request consists the details of the folder monitor
     * @return true if the monitor and its thresholds were updated
     * @exception Exception, if any exception occurs.
     */
    public boolean updateFolderInformation(HttpServletRequest request, long monitorId, Map dataFetchVal) throws Exception {
        // Same as updateFileInformation but for the foldermonitors row; both steps always run and
        // true means both succeeded.
        boolean updateFolderMonitors = this.updateFolderMonitors(request, monitorId);
        boolean updateThresholdValues = threshUtil.updateThresholdValues(request, monitorId, "FOLDER", dataFetchVal);

        if (updateFolderMonitors && updateThresholdValues) {
            return true;
        }
        return false;
    }

    /**
     * Updates only pollinterval and protocolid of one file monitor, leaving name and path as
     * stored. The id column is set to its own value. The same update query is then sent to
     * MonitorNotifier with type code 335. Any exception, a bad interval included, yields false.
     */
    public boolean updateFileMonitors(HttpServletRequest request, Long monitorId) {
        try {
            UpdateQuery updateFileMon;
            updateFileMon = new UpdateQueryImpl("filemonitors");
            updateFileMon.setCriteria(new Criteria(new Column("filemonitors", "filemonitorid"), monitorId, QueryConstants.EQUAL));
            updateFileMon.setUpdateColumn("filemonitorid", monitorId);
            updateFileMon.setUpdateColumn("pollinterval", Integer.valueOf(request.getParameter("interval")));
            updateFileMon.setUpdateColumn("protocolid", opmDBUtil.getProtocolID(request.getParameter("protocol")));
            DataAccess.update(updateFileMon);
            MonitorNotifier.sendUpdateQuery(updateFileMon, 335);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Updates subfolder, interval, protocol, wildcard and alert basis of one folder monitor, then
     * sends the same update query to MonitorNotifier. The subfolder rule matches
     * addFolderMonitors: absent gives false, otherwise Boolean.valueOf. Any exception yields
     * false.
     */
    public boolean updateFolderMonitors(HttpServletRequest request, long monitorId) {
        try {
            UpdateQuery updateFolderMon;
            updateFolderMon = new UpdateQueryImpl("foldermonitors");
            updateFolderMon.setCriteria(new Criteria(new Column("foldermonitors", "foldermonitorid"), Long.valueOf(monitorId), QueryConstants.EQUAL));
            updateFolderMon.setUpdateColumn("foldermonitorid", monitorId);
            if (request.getParameter("chksubfldr") != null) {
                updateFolderMon.setUpdateColumn("subfolder", Boolean.valueOf(request.getParameter("chksubfldr")));
            } else {
                updateFolderMon.setUpdateColumn("subfolder", new Boolean(false));
            }
            updateFolderMon.setUpdateColumn("pollinterval", Integer.valueOf(request.getParameter("interval")));
            updateFolderMon.setUpdateColumn("protocolid", opmDBUtil.getProtocolID(request.getParameter("protocol")));
            updateFolderMon.setUpdateColumn("wildcard", request.getParameter("wildCard").trim());
            updateFolderMon.setUpdateColumn("basedon", Integer.valueOf(request.getParameter("alertBasedType")));
            DataAccess.update(updateFolderMon);
            MonitorNotifier.sendUpdateQuery(updateFolderMon, 335);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Saving Filemonitor Templates

    public DataObject saveTemplate(HttpServletRequest request, Properties tempInfo, String monitorType) throws DataAccessException {
        DataObject addDO = new WritableDataObject();
        long commonPolledDataId = this.addCommonPollDataId(addDO);
        boolean isTemplateAdded = false;
        boolean isThresholdAdded = false;

        if (monitorType.equals("FILE")) {
            isTemplateAdded = addFileFoldertemplates(request, addDO, commonPolledDataId, tempInfo, monitorType);
            // null replaces dataFetchVal and true marks a template save, unlike the monitor saves,
            // which pass false.
            isThresholdAdded = threshUtil.addThresholdsAndRearm(request, addDO, commonPolledDataId, "FILE", null, true);
        } else {
            isTemplateAdded = addFileFoldertemplates(request, addDO, commonPolledDataId, tempInfo, monitorType);
            isThresholdAdded = threshUtil.addThresholdsAndRearm(request, addDO, commonPolledDataId, "FOLDER", null, true);
        }
        if (isTemplateAdded && isThresholdAdded) {
            // Written only when both the template and threshold rows were staged. The notice goes
            // through GetModuleListener with "add" and 331 rather than MonitorNotifier.
            DataAccess.add(addDO);
            GetModuleListener.getInstance().sendData("add", addDO, 331, null);
        }
        return addDO;
    }

    /**
     * Stages the template row and its monitor row under one id, taking name, description, path,
     * interval and wildcard from tempInfo and protocol and alert basis from the request. Returns
     * false only on DataAccessException; a non-numeric tempMoninterval or alertBasedType throws
     * NumberFormatException to the caller.
     */
    public boolean addFileFoldertemplates(HttpServletRequest request, DataObject addDO, long commonPolledDataId, Properties tempInfo, String monType) {
        Row insertRowMon = null;
        try {
            Row rowFileMonitorTemplate = new Row("filemonitortemplates");
            rowFileMonitorTemplate.set("filefoldermonitorid", Long.valueOf(commonPolledDataId));
            rowFileMonitorTemplate.set("templatename", tempInfo.getProperty("tempName"));
            rowFileMonitorTemplate.set("description", tempInfo.getProperty("tempDesc"));
            addDO.addRow(rowFileMonitorTemplate);


            if (monType.equals("FILE")) {
                insertRowMon = new Row("filemonitors");
                insertRowMon.set("filemonitorid", Long.valueOf(commonPolledDataId));
                // Name and path are copied only for the "add" and "copy As" operations; for any
                // other operation the monitor row has neither.
                if (request.getParameter("operation").equals("add") || request.getParameter("operation").equals("copy As")) {
                    insertRowMon.set("monitorname", tempInfo.getProperty("tempName"));
                    insertRowMon.set("filepath", tempInfo.getProperty("tempMonPath"));
                }
            } else {
                insertRowMon = new Row("foldermonitors");
                insertRowMon.set("foldermonitorid", Long.valueOf(commonPolledDataId));
                if (request.getParameter("operation").equals("add") || request.getParameter("operation").equals("copy As")) {
                    insertRowMon.set("monitorname", tempInfo.getProperty("tempName"));
                    insertRowMon.set("folderpath", tempInfo.getProperty("tempMonPath"));
                }

                // Subfolder is true unless the property is missing or equals "false" ignoring
                // case, so "yes" or "1" both give true here.
                if (tempInfo.getProperty("isSubFolder") != null && !tempInfo.getProperty("isSubFolder").equalsIgnoreCase("false")) {
                    insertRowMon.set("subfolder", new Boolean(true));
                } else {
                    insertRowMon.set("subfolder", new Boolean(false));
                }
                insertRowMon.set("wildcard", tempInfo.getProperty("tempWildCard"));
                insertRowMon.set("basedon", Integer.valueOf(request.getParameter("alertBasedType")));

            }
            insertRowMon.set("pollinterval", Integer.valueOf(tempInfo.getProperty("tempMoninterval")));
            insertRowMon.set("protocolid", opmDBUtil.getProtocolID(request.getParameter("protocol")));
            addDO.addRow(insertRowMon);
            return true;
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        return false;

    }

    // for Updation of File Monitor Templates

    public long updateTemplate(HttpServletRequest request, Properties tempInfo, String monitorType) throws DataAccessException {
        long monitorId = Long.parseLong(request.getParameter("monitorId"));

        if (monitorType.equals("FILE")) {
            this.updateFileFoldertemplates(request, monitorId, tempInfo, monitorType);
            threshUtil.updateThresholdValues(request, monitorId, "FILE", null);
        } else {
            this.updateFileFoldertemplates(request, monitorId, tempInfo, monitorType);
            threshUtil.updateThresholdValues(request, monitorId, "FOLDER", null);
        }
        return monitorId;
    }

    /**
     * Loads a template row left-joined to its monitor row, edits both rows inside the fetched data
     * object, and stores them with one DataAccess.update. Afterwards it writes an edit audit entry
     * at level 3. Unlike the other update paths, this write is not sent to MonitorNotifier. Any
     * exception, a missing row included, is printed and gives false.
     */
    public boolean updateFileFoldertemplates(HttpServletRequest request, long monitorId, Properties tempInfo, String monitorType) {
        DataObject dObj = null;
        // Table and column names are picked from monitorType so one query serves both kinds; any
        // type other than "FILE" means folder.
        String tableName = monitorType.equals("FILE") ? "filemonitors" : "foldermonitors";
        String colPath = monitorType.equals("FILE") ? "filepath" : "folderpath";
        String colMonitorId = monitorType.equals("FILE") ? "filemonitorid" : "foldermonitorid";

        SelectQueryImpl selQuery = new SelectQueryImpl(new Table("filemonitortemplates"));
        selQuery.addSelectColumn(new Column("filemonitortemplates", "*"));
        selQuery.addSelectColumn(new Column(tableName, "*"));
        selQuery.addJoin(new Join("filemonitortemplates", tableName, new String[] { "filefoldermonitorid" }, new String[] { colMonitorId },
                Join.LEFT_JOIN));
        Criteria updateCri = new Criteria(new Column("filemonitortemplates", "filefoldermonitorid"), Long.valueOf(monitorId), QueryConstants.EQUAL);
        selQuery.setCriteria(updateCri);
        Row updRow;
	String desc = "";
        try {
            dObj = DataAccess.get(selQuery);
            updRow = dObj.getRow("filemonitortemplates");
            updRow.set("filefoldermonitorid", Long.valueOf(monitorId));
            updRow.set("templatename", tempInfo.getProperty("tempName"));
            updRow.set("description", tempInfo.getProperty("tempDesc"));
            dObj.updateRow(updRow);
            Row updateMonRow = dObj.getRow(tableName);
            updateMonRow.set(colMonitorId, Long.valueOf(monitorId));
            updateMonRow.set("monitorname", tempInfo.getProperty("tempName"));
            updateMonRow.set(colPath, tempInfo.getProperty("tempMonPath"));
            // The interval here is read from the tempMoninterval request parameter, not from
            // tempInfo as addFileFoldertemplates does.
            updateMonRow.set("pollinterval", Integer.valueOf(request.getParameter("tempMoninterval")));
            if (monitorType.equals("FOLDER")) {
                // Boolean.valueOf gives true only for "true" in any letter case; a missing
                // property gives false.
                updateMonRow.set("subfolder", Boolean.valueOf(tempInfo.getProperty("isSubFolder")));
                updateMonRow.set("wildcard", tempInfo.getProperty("tempWildCard"));
                updateMonRow.set("basedon", Integer.valueOf(request.getParameter("alertBasedType")));
            	// The audit text is built from the tempName request parameter. A monitorType that
            	// is neither "FILE" nor "FOLDER" leaves it empty.
            	desc = request.getParameter("tempName") + " - " + NmsUtil.GetString("webclient.audit.foldertemplate.update.success");
            }
            else if (monitorType.equals("FILE")) {
            	desc = request.getParameter("tempName") + " - " + NmsUtil.GetString("webclient.audit.filetemplate.update.success");
            }
            updateMonRow.set("protocolid", opmDBUtil.getProtocolID(request.getParameter("protocol")));
            dObj.updateRow(updateMonRow);
            DataAccess.update(dObj);

            // Runs after the update has been stored, so an audit failure returns false although
            // the rows are already changed.
            AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.editfilefoldertemplate"), desc ,3,"-1");
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Links the monitor identified by commonPolledDataId to the template held in the data object
     * returned by saveTemplate. The template id is read from that object's filemonitortemplates
     * row. The addDO parameter is then pointed at a fresh object, so the caller's object gets no
     * new rows. The link is stored and sent to MonitorNotifier only when it could be staged.
     */
    public void saveMonAssocTem(HttpServletRequest request, long commonPolledDataId, DataObject addDO) throws DataAccessException {
        DataObject dObj2 = addDO;
        Row temRow = dObj2.getRow("filemonitortemplates", (Row) null);
        addDO = new WritableDataObject();
        boolean monitorVstemplate = addFileMonitorVsTemplate(commonPolledDataId, (Long) temRow.get("filefoldermonitorid"), addDO);
        if (monitorVstemplate) {
            DataAccess.add(addDO);
            MonitorNotifier.sendData(addDO, 335);
        }
    }

    /**
     * Stages one filemonitorsvstemplateid row pairing a monitor id with a template id; false only
     * if staging throws.
     */
    private boolean addFileMonitorVsTemplate(Long monitorId, Long templateId, DataObject addDO) {
        try {
            Row rowMonVsTemp = new Row("filemonitorsvstemplateid");
            rowMonVsTemp.set("monitorId", monitorId);
            rowMonVsTemp.set("templateId", templateId);
            addDO.addRow(rowMonVsTemp);
            return true;
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the file monitors configured in the filemonitors table, with their device details.
     */
    public List getFileMonitorObject(){
        // Inner join with the link table, so file monitors without a device link, including
        // templates, are left out. One FileMonitorObject is built per filemonitors row. Only the
        // first link row found in memory supplies its device id and device object, and
        // opmDBUtil.getOpmObj is called once per monitor. Errors are printed and the objects built
        // so far are returned.
        List lstobj = new Vector();
        try {
        	SelectQuery sqi = new SelectQueryImpl(new Table("filemonitors"));
        	  sqi.addSelectColumn(new Column("filemonitors", "*"));
        	  sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
        	  sqi.addJoin(new Join("filemonitors", "filemonitorsvsmoid",
        	    new String[]{"filemonitorid"},
        	    new String[]{"filefoldermonitorid"},Join.INNER_JOIN));
        	DataObject monitorDO=DataAccess.get(sqi);
        	FileMonitorObject fmObject=null;
        	OpManagerObject opmObj=null;
        	Iterator it= monitorDO.getRows("filemonitors");
            while(it.hasNext()){
            	Row itrRow=(Row)it.next();
            	fmObject=new FileMonitorObject();
            	fmObject.setFileMonitorID((Long)itrRow.get("filemonitorid"));
            	fmObject.setMonitorName((String)itrRow.get("monitorname"));
            	fmObject.setFilePath((String)itrRow.get("filepath"));
            	fmObject.setPollInterval((Integer)itrRow.get("pollinterval"));
            	fmObject.setProtocolId((Long)itrRow.get("protocolid"));
            	Iterator fmvsmoidRows=null;
            	// The lookup runs against the rows already fetched, filtered by this monitor's id,
            	// with no further database query.
            	if((fmvsmoidRows=monitorDO.getRows("filemonitorsvsmoid", new Criteria(new Column("filemonitorsvsmoid","filefoldermonitorid"),itrRow.get("filemonitorid"),QueryConstants.EQUAL))).hasNext()){
            		Row moidRows=(Row)fmvsmoidRows.next();
            		fmObject.setMOID((Long)moidRows.get("deviceid"));
            		opmObj=opmDBUtil.getOpmObj((Long)moidRows.get("deviceid"));
            		fmObject.setOpmanagerObject(opmObj);      
            	}             	
            	lstobj.add(fmObject);
            }             	
        }catch (Exception e) {
            e.printStackTrace();
        }
        return lstobj;
    }

    /**
     * Returns the folder monitors configured in the foldermonitors table, with their device details
     * and filter based thresholds.
     */
    public List getFolderMonitorObjects(){
        // Left join, so folder monitors without a device link are included too. Templates are
        // stored in foldermonitors without link rows, so they also appear here, with no device id
        // set. Each object also receives the filter-based threshold map that
        // fileMonPollOper.setFilterBasedThresh builds for its id.
        List lstobj = new Vector();
        try {
        	SelectQuery sqi = new SelectQueryImpl(new Table("foldermonitors"));
        	  sqi.addSelectColumn(new Column("foldermonitors", "*"));
        	  sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
        	  sqi.addJoin(new Join("foldermonitors", "filemonitorsvsmoid",
        	    new String[]{"foldermonitorid"},
        	    new String[]{"filefoldermonitorid"},Join.LEFT_JOIN));
        	DataObject monitorDO=DataAccess.get(sqi);
        	FolderMonitorObject dmObj=null;
        	OpManagerObject opmObj=null;
        	Iterator it= monitorDO.getRows("foldermonitors");
            while(it.hasNext()){
            	Row itrRow=(Row)it.next();
            	dmObj=new FolderMonitorObject();
            	Long monitorID=(Long)itrRow.get("foldermonitorid");
            	dmObj.setFolderMonitorID(monitorID);
            	dmObj.setMonitorName((String)itrRow.get("monitorname"));
            	dmObj.setFolderPath((String)itrRow.get("folderpath"));
            	dmObj.setSubFolder((Boolean)(itrRow.get("subfolder")));
            	dmObj.setPollInterval((Integer)itrRow.get("pollinterval"));
            	dmObj.setProtocolId((Long)itrRow.get("protocolid"));
            	dmObj.setWildCard((String)itrRow.get("wildcard"));
            	dmObj.setAlertBasedOn((Integer)itrRow.get("basedon"));
            	Iterator fmvsmoidRows=null;
            	if((fmvsmoidRows=monitorDO.getRows("filemonitorsvsmoid", new Criteria(new Column("filemonitorsvsmoid","filefoldermonitorid"),itrRow.get("foldermonitorid"),QueryConstants.EQUAL))).hasNext()){
            		Row moidRows=(Row)fmvsmoidRows.next();
            		dmObj.setMOID((Long)moidRows.get("deviceid"));
            		opmObj=opmDBUtil.getOpmObj((Long)moidRows.get("deviceid"));
            		dmObj.setOpmanagerObject(opmObj);      
            	} 
            	// One call per folder monitor, made after the device details are set.
            	Map threshMap = fileMonPollOper.setFilterBasedThresh(monitorID);
                 dmObj.setFilterBasedThresh(threshMap);
            	lstobj.add(dmObj);
            }            	
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return lstobj;
    }

    /**
     * Returns ids of file monitors on a device whose status row for the given instance is not
     * already in the given state. A row matches when its errorcode differs from errCode or its
     * status differs from status. For example, status 5 and errCode 0 select monitors whose row
     * for that instance is anything but clear with no error. Only file monitors qualify, because
     * of the inner join with filemonitors. Errors leave the list as far as built.
     */
    public List getFileDetailsForCriteria(long deviceID,String instance,int status,int errCode) {
    List toReturn=new ArrayList();
    try {
        SelectQueryImpl sqi=new SelectQueryImpl(new Table("filemonitorsvsmoid"));      
        sqi.addSelectColumn(new Column("filemonitorsvsmoid", "filefoldermonitorid"));
        sqi.addSelectColumn(new Column("filemonitorsvsmoid", "deviceid"));
        sqi.addSelectColumn(new Column("filemonitors", "filemonitorid"));
        sqi.addSelectColumn(new Column("filemonitorstatus", "filemonitorid"));
        sqi.addSelectColumn(new Column("filemonitorstatus", "instance"));
        sqi.addSelectColumn(new Column("filemonitorstatus", "errorcode"));
        sqi.addSelectColumn(new Column("filemonitorstatus", "status"));
        sqi.addJoin(new Join("filemonitorsvsmoid","filemonitors",new String[]{"filefoldermonitorid"},new String[]{"filemonitorid"},Join.INNER_JOIN));
        sqi.addJoin(new Join("filemonitorsvsmoid","filemonitorstatus",new String[]{"filefoldermonitorid"},new String[]{"filemonitorid"},Join.INNER_JOIN));
        Criteria selCrit=new Criteria(new Column("filemonitorsvsmoid","deviceid"),deviceID,QueryConstants.EQUAL).and(new Column("filemonitorstatus","instance"), instance, QueryConstants.EQUAL);
        Criteria selCritTwo=new Criteria(new Column("filemonitorstatus","errorcode"),errCode,QueryConstants.NOT_EQUAL).or(new Column("filemonitorstatus","status"), status, QueryConstants.NOT_EQUAL);
        sqi.setCriteria(selCrit.and(selCritTwo));
        DataObject fmDO=DataAccess.get(sqi);
        Iterator fmRows=fmDO.getRows("filemonitors");
        while(fmRows.hasNext())
        {
            Row fmRow=(Row)fmRows.next();
            toReturn.add(fmRow.get("filemonitorid"));
        }
     } catch(Exception e) {
        e.printStackTrace();
     }    
     return toReturn;
}

    /**
     * Lists the file monitors linked to a device as Properties holding the id as a string, the
     * name and the path. The inner join with filemonitors leaves out folder monitors and unlinked
     * templates. Any exception ends the scan and returns what was collected.
     */
    public List getFileDetails(long deviceID) {
        List toReturn=new ArrayList();
        try {
            SelectQueryImpl sqi=new SelectQueryImpl(new Table("filemonitorsvsmoid"));      
            sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
            sqi.addSelectColumn(new Column("filemonitors", "*"));
            sqi.addJoin(new Join("filemonitorsvsmoid","filemonitors",new String[]{"filefoldermonitorid"},new String[]{"filemonitorid"},Join.INNER_JOIN));
            Criteria selCrit=new Criteria(new Column("filemonitorsvsmoid","deviceid"),deviceID,QueryConstants.EQUAL);
            if(selCrit!=null) {
                sqi.setCriteria(selCrit);
                DataObject fmDO=DataAccess.get(sqi);
                Iterator fmRows=fmDO.getRows("filemonitors");
                Properties fileProps=null;
                while(fmRows.hasNext())
                {
                    Row fmRow=(Row)fmRows.next();
                    fileProps=new Properties();
                    fileProps.setProperty("filemonitorid", fmRow.get("filemonitorid").toString());
                    fileProps.setProperty("monitorname", (String)fmRow.get("monitorname"));
                    fileProps.setProperty("filepath", (String)fmRow.get("filepath"));
                    toReturn.add(fileProps);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Folder counterpart of getFileDetails: one Properties per linked folder monitor, with id,
     * name and path.
     */
    public List getFolderDetails(long deviceID) {
        List toReturn=new ArrayList();
        try {
            SelectQueryImpl sqi=new SelectQueryImpl(new Table("filemonitorsvsmoid"));      
            sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
            sqi.addSelectColumn(new Column("foldermonitors", "*"));
            sqi.addJoin(new Join("filemonitorsvsmoid","foldermonitors",new String[]{"filefoldermonitorid"},new String[]{"foldermonitorid"},Join.INNER_JOIN));
            Criteria selCrit=new Criteria(new Column("filemonitorsvsmoid","deviceid"),deviceID,QueryConstants.EQUAL);
            if(selCrit!=null) {
                sqi.setCriteria(selCrit);
                DataObject fmDO=DataAccess.get(sqi);
                Iterator fmRows=fmDO.getRows("foldermonitors");
                Properties folderProps=null;
                while(fmRows.hasNext())
                {
                    Row fmRow=(Row)fmRows.next();
                    folderProps=new Properties();
                    folderProps.setProperty("foldermonitorid", fmRow.get("foldermonitorid").toString());
                    folderProps.setProperty("monitorname",(String) fmRow.get("monitorname"));
                    folderProps.setProperty("folderpath",(String) fmRow.get("folderpath"));
                    toReturn.add(folderProps);
                }
            }
         } catch(Exception e) {
            e.printStackTrace();
         }    
         return toReturn;
    }

    /**
     * Finds the instance name of a threshold association. When several rows match, the last one
     * read wins. null comes back when none match or on error. Rearm rows share their id with the
     * threshold value and association rows (addMonitorForEachDevice sets COMMONREARMID and
     * COMMONASSOCIATIONID to the new COMMONTHRESHOLDID), so the rearm readers pass a rearm id
     * here.
     */
    public String getCommonThresholdInstance(long commonRearmID)
    {
    	String strInstance=null;
    	try
    	{
    		SelectQueryImpl sqi=new SelectQueryImpl(new Table("COMMONTHRESHOLDASSOCIATION"));      
    		sqi.addSelectColumn(new Column("COMMONTHRESHOLDASSOCIATION", "*"));
    		Criteria selCrit=new Criteria(new Column("COMMONTHRESHOLDASSOCIATION","COMMONASSOCIATIONID"),commonRearmID,QueryConstants.EQUAL);
    		if(selCrit!=null) {
    			sqi.setCriteria(selCrit);
    			DataObject commonAssocDO=DataAccess.get(sqi);
    			Iterator commonAssocRows=commonAssocDO.getRows("COMMONTHRESHOLDASSOCIATION");
    			while(commonAssocRows.hasNext())
    			{
    				Row commonAssocRow=(Row)commonAssocRows.next();
    				strInstance=(String)commonAssocRow.get("INSTANCE");
    			}
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}    
    	return strInstance;
    }

    /**
     * Loads everything stored under one poll id: the poll row, the file or folder monitor row, its
     * device link, threshold associations with their values and rearm rows, and, for files only,
     * the contains association and values. Every join is a left join from COMMONPOLLEDDATAID, so a
     * template or monitor without thresholds still returns its monitor row. The same method serves
     * templates and device monitors, since both are keyed by their own poll id.
     */
    public DataObject getMonitorDetailsDO(String monitorType, long monitorID) throws DataAccessException, Exception{
        
    	SelectQuery sqi = new SelectQueryImpl(new Table("COMMONPOLLEDDATAID"));
    	sqi.addSelectColumn(new Column("COMMONPOLLEDDATAID", "*")); 
    	sqi.addSelectColumn((monitorType.equals("FILE"))?new Column("filemonitors", "*"):new Column("foldermonitors", "*"));
    	sqi.addSelectColumn(new Column("COMMONTHRESHOLDVALUES", "*"));
    	sqi.addSelectColumn(new Column("COMMONTHRESHOLDASSOCIATION", "*"));
    	sqi.addSelectColumn(new Column("COMMONREARMVALUES", "*"));
    	sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
    	// Folder results never include the FILECONTAINS tables; a folder's FileContains check is a
    	// common threshold instance instead, as getFolderMonitorThreshold shows.
    	if(monitorType.equals("FILE")){
    		sqi.addSelectColumn(new Column("FILECONTAINSVALUES", "*"));
    		sqi.addSelectColumn(new Column("FILECONTAINSASSOCIATION", "*"));
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","filemonitors",new String[]{"COMMONPOLLID"},new String[]{"filemonitorid"},Join.LEFT_JOIN));
    		sqi.addJoin(new Join("filemonitors","filemonitortemplates",new String[]{"filemonitorid"},new String[]{"filefoldermonitorid"},Join.LEFT_JOIN));
    		sqi.addJoin(new Join("filemonitors","filemonitorsvsmoid",new String[]{"filemonitorid"},new String[]{"filefoldermonitorid"},Join.LEFT_JOIN));
    	}
    	else{ 
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","foldermonitors",new String[]{"COMMONPOLLID"},new String[]{"foldermonitorid"},Join.LEFT_JOIN));
    		sqi.addJoin(new Join("foldermonitors","filemonitortemplates",new String[]{"foldermonitorid"},new String[]{"filefoldermonitorid"},Join.LEFT_JOIN));
    		sqi.addJoin(new Join("foldermonitors","filemonitorsvsmoid",new String[]{"foldermonitorid"},new String[]{"filefoldermonitorid"},Join.LEFT_JOIN));
    	}
    	
    	sqi.addJoin(new Join("COMMONPOLLEDDATAID","COMMONTHRESHOLDASSOCIATION",new String[]{"COMMONPOLLID"},new String[]{"COMMONPOLLID"},Join.LEFT_JOIN));
    	sqi.addJoin(new Join("COMMONTHRESHOLDASSOCIATION","COMMONTHRESHOLDVALUES",new String[]{"COMMONASSOCIATIONID"},new String[]{"COMMONTHRESHOLDID"},Join.LEFT_JOIN));
    	sqi.addJoin(new Join("COMMONTHRESHOLDASSOCIATION","COMMONREARMVALUES",new String[]{"COMMONASSOCIATIONID"},new String[]{"COMMONREARMID"},Join.LEFT_JOIN));
    	if(monitorType.equals("FILE"))
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","FILECONTAINSASSOCIATION",new String[]{"COMMONPOLLID"},new String[]{"COMMONPOLLID"},Join.LEFT_JOIN));
    	   
    	if(monitorType.equals("FILE"))
    		sqi.addJoin(new Join("FILECONTAINSASSOCIATION","FILECONTAINSVALUES",new String[]{"FILEASSOCIATIONID"},new String[]{"FILECONTAINSID"},Join.LEFT_JOIN));
    	 
    	// Only rows hanging off this one poll id are fetched; the generated SQL is logged at level
    	// 4 before it runs.
    	Criteria crit =  new Criteria(new Column("COMMONPOLLEDDATAID","COMMONPOLLID"),monitorID,QueryConstants.EQUAL);
    	sqi.setCriteria(crit);
    	String sqlQuery = relAPI.getSelectSQL(sqi);
    	NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method getMonitorDetailsDO , QUERY FOR MONITOR DETAILS : " + monitorID + " " + sqlQuery,4); 
       	
    	return DataAccess.get(sqi);
    	
    }  
    
    /**
     * Monitor-profile variant of getMonitorDetailsDO. Thresholds come from the
     * MONITORGROUPTHRESHOLD tables instead of the COMMON ones, and interval and folder settings
     * come from the MONITORGROUPTOFILEMONITORS or MONITORGROUPTOFOLDERMONITORS row. That group row
     * is inner-joined on the template id and must match monitorGroupID. When the template is not
     * part of the group, the result is empty.
     */
    public DataObject getMonitorDetailsDO(String monitorType, long monitorID, long monitorGroupID) throws DataAccessException, Exception{
    	
    	SelectQuery sqi = new SelectQueryImpl(new Table("COMMONPOLLEDDATAID"));
    	sqi.addSelectColumn(new Column("COMMONPOLLEDDATAID", "*")); 
    	sqi.addSelectColumn((monitorType.equals("FILE"))?new Column("filemonitors", "*"):new Column("foldermonitors", "*"));
    	if(monitorType.equals("FILE")){
    		sqi.addSelectColumn(new Column("MONITORGROUPTOFILEMONITORS", "*"));
    		sqi.addSelectColumn(new Column("MONITORGROUPFILECONTAINS", "*"));
    	}
    	else
    		sqi.addSelectColumn(new Column("MONITORGROUPTOFOLDERMONITORS", "*"));
    	sqi.addSelectColumn(new Column("MONITORGROUPTHRESHOLDASSOCIATION", "*"));
    	sqi.addSelectColumn(new Column("MONITORGROUPTHRESHOLDVALUES", "*"));
    	sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
    	if(monitorType.equals("FILE")){
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","filemonitors",new String[]{"COMMONPOLLID"},new String[]{"filemonitorid"},Join.LEFT_JOIN));
    		sqi.addJoin(new Join("filemonitors","filemonitortemplates",new String[]{"filemonitorid"},new String[]{"filefoldermonitorid"},Join.LEFT_JOIN));
    		sqi.addJoin(new Join("filemonitors","filemonitorsvsmoid",new String[]{"filemonitorid"},new String[]{"filefoldermonitorid"},Join.LEFT_JOIN));
    	}
    	else{ 
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","foldermonitors",new String[]{"COMMONPOLLID"},new String[]{"foldermonitorid"},Join.LEFT_JOIN));
    		sqi.addJoin(new Join("foldermonitors","filemonitortemplates",new String[]{"foldermonitorid"},new String[]{"filefoldermonitorid"},Join.LEFT_JOIN));
    		sqi.addJoin(new Join("foldermonitors","filemonitorsvsmoid",new String[]{"foldermonitorid"},new String[]{"filefoldermonitorid"},Join.LEFT_JOIN));
    	}
    	if(monitorType.equals("FILE")){
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID", "MONITORGROUPTOFILEMONITORS",new String[]{"COMMONPOLLID"},new String[]{"MONITORID"},Join.INNER_JOIN));
    		sqi.addJoin(new Join("MONITORGROUPTOFILEMONITORS","MONITORGROUPTHRESHOLDASSOCIATION",new String[]{"ASSOCIATIONID"},new String[]{"MONITORASSOCIATIONID"},Join.LEFT_JOIN));
    		// For files, the match-case settings of the group's contains check are joined by
    		// threshold id, so they arrive next to the matching group threshold values.
    		sqi.addJoin(new Join("MONITORGROUPTHRESHOLDASSOCIATION" ,"MONITORGROUPFILECONTAINS",new String[]{"THRESHOLDID"},new String[]{"THRESHOLDID"},Join.LEFT_JOIN));
    	}
    	else{ 
    		sqi.addJoin(new Join("COMMONPOLLEDDATAID","MONITORGROUPTOFOLDERMONITORS",new String[]{"COMMONPOLLID"},new String[]{"MONITORID"},Join.INNER_JOIN));
    		sqi.addJoin(new Join("MONITORGROUPTOFOLDERMONITORS","MONITORGROUPTHRESHOLDASSOCIATION",new String[]{"ASSOCIATIONID"},new String[]{"MONITORASSOCIATIONID"},Join.LEFT_JOIN));
    	}
    	
    	sqi.addJoin(new Join("MONITORGROUPTHRESHOLDASSOCIATION","MONITORGROUPTHRESHOLDVALUES",new String[]{"THRESHOLDID"},new String[]{"THRESHOLDID"},Join.LEFT_JOIN));
    		  
    	Criteria crit =  new Criteria(new Column("COMMONPOLLEDDATAID","COMMONPOLLID"),monitorID,QueryConstants.EQUAL);
    	if(monitorType.equals("FILE"))
    		crit = crit.and(new Column("MONITORGROUPTOFILEMONITORS", "MONITORGROUPID"),monitorGroupID,QueryConstants.EQUAL);
    	else
    		crit = crit.and(new Column("MONITORGROUPTOFOLDERMONITORS", "MONITORGROUPID"),monitorGroupID,QueryConstants.EQUAL);
    	sqi.setCriteria(crit);
    	String sqlQuery = relAPI.getSelectSQL(sqi);
    	NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method getMonitorDetailsDO , QUERY FOR MONITOR DETAILS : " + monitorID + " " + sqlQuery,4); 
       	
    	return DataAccess.get(sqi);
    	
    }
    
    /**
     * Reads the status row of one monitor and instance. When several rows match, the last one read
     * wins; null is returned when none match or the query fails.
     */
    public Row getFileMonitorStatusDetails(long monitorId,String instance){
  
    	Row statusRow = null;
    	
    	SelectQueryImpl sqi=new SelectQueryImpl(new Table("filemonitorstatus"));      
        sqi.addSelectColumn(new Column("filemonitorstatus", "*"));
        Criteria selCrit=new Criteria(new Column("filemonitorstatus","filemonitorid"),monitorId,QueryConstants.EQUAL).and(new Column("filemonitorstatus","instance"), instance, QueryConstants.EQUAL);
        try {
        	if(selCrit!=null) {
        		sqi.setCriteria(selCrit);
        		DataObject statusDO=DataAccess.get(sqi);
        		Iterator statusRows=statusDO.getRows("filemonitorstatus");
        		while(statusRows.hasNext())
        		{
        			Row fmRow=(Row)statusRows.next();
        			statusRow = fmRow;
        		}
        	}
        } 
        catch(Exception e) {
        	e.printStackTrace();
        }    
    	
    	return statusRow;
    	
    }

    /**
    * This method shows the current snapshot of file monitors
    */ 
    public Map showFileMonitorsInSnapshot(long deviceID,String statTableName,String userName)
    {
        Properties prop = new Properties();
        Map checkId = null;
        Map addMap = null;
        Map toReturn = new LinkedHashMap();
        String existVal=null;
        ArrayList stmtValues = new ArrayList();
        ArrayList stmtTypes = new ArrayList();
        String appendQuery = "";
        if(userName != null)
        {
            // The filter text is appended to the SQL; its parameter is bound below at index 2 with
            // userName, after the device id at index 1.
            appendQuery = (String)(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.name", userName, stmtValues, stmtTypes));
        }
        // The inner select picks the row with the greatest TTIME per poll id and instance from the
        // statistics table, so VAL is the latest sample. The outer GROUP BY over every column
        // drops duplicate rows made by the joins. ORDER BY filemonitorid keeps the rows of one
        // monitor next to each other.
        String queryToExecute = "select filemonitorid,monitorname,filepath,INSTANCE,VAL,status,state,stringval from (select fm.filemonitorid as filemonitorid,fm.monitorname as monitorname,fm.filepath as filepath,t2.INSTANCE as INSTANCE ,t2.VAL as VAL, fms.status as status,mo.state as state, FCV.STRINGVALUE as stringval from filemonitors fm INNER JOIN filemonitorsvsmoid fmo on fm.filemonitorid = fmo.filefoldermonitorid and fmo.DEVICEID=? INNER JOIN "+
                "filemonitorstatus fms on fm.filemonitorid = fms.filemonitorid left join "+
                "COMMONTHRESHOLDASSOCIATION CTA on CTA.COMMONPOLLID=fm.filemonitorid left join COMMONTHRESHOLDVALUES CTV on CTV.COMMONTHRESHOLDID=CTA.COMMONASSOCIATIONID "+
                "LEFT JOIN FILECONTAINSASSOCIATION FCA on FCA.COMMONPOLLID=fm.filemonitorid left join FILECONTAINSVALUES FCV on FCV.FILECONTAINSID=FCA.FILEASSOCIATIONID "+
                "LEFT JOIN (select st1.POLLID,st1.instance,st1.ttime,st1.val from "+statTableName+" st1 inner join "+
                "(select pollid,instance,max(TTIME) as ttime from "+statTableName+" where instance in ('FileContains','FileExist','FileSize','FileModified','FileAge') group by instance,pollid) as temp "+
                "on st1.pollid=temp.pollid and st1.instance=temp.instance and st1.ttime=temp.ttime) t2 on t2.POLLID=fm.filemonitorid "+
                " INNER JOIN ManagedObject mo on fmo.deviceid = mo.moid"+appendQuery +")" +
				" as Temp group by filemonitorid,monitorname,filepath,INSTANCE,VAL,status,state,stringval ORDER BY filemonitorid ASC";
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method showFileMonitorsInSnapshot , SNAPSHOT QUERY FOR FILE : "+queryToExecute,4);
        prepareStmtForGettingFileDetailsId  = NmsUtil.relapi.getPreparedStatementID(queryToExecute);
        PreparedStatementWrapper ps =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGettingFileDetailsId);
        ResultSet rs = null;
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, deviceID);
            if(userName != null)
            {
                preparedStmt.setString(2, userName);
            }
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            
            // A monitor yields several rows, one per stored instance value and status row. The
            // first row for an id creates its map; later rows add instance values to addMap. Since
            // rows come ordered by monitor id, addMap still points to that monitor's map when they
            // arrive.
            while(rs.next())
            {
                boolean checkFirstTime = false;
                String monitorId = String.valueOf(rs.getLong("filemonitorid"));
                String monitorName = rs.getString("monitorname");
                String filePath = rs.getString("filepath");
                String instance = rs.getString("INSTANCE");
                int status = 0;
                checkId = (Map)toReturn.get(monitorId);
                if(checkId == null)
                {
                    addMap = new HashMap();
                    addMap.put("filemonitorid",monitorId);
                    addMap.put("monitorname",monitorName);
                    addMap.put("filepath",filePath);
                    addMap.put("state", rs.getString("state"));
                    checkFirstTime = true;
                    // Status 5 gets the clear icon and any other status the alert icon. statusNum
                    // and statusStr carry the number and its severity name.
                    if(rs.getString("status") != null)
                    {
                        status = Integer.parseInt(rs.getString("status"));
                        addMap.put("status",rs.getString("status"));
                        addMap.put("statusNum", status);
                        addMap.put("statusStr", SeverityInfo.getInstance().getName(status));
                        if(status == 5 ) // 5 is clear state of severityinfo.java
                        {
                            addMap.put("statusIcon","/webclient/devices/images/servicestatus5.gif");
                        }
                        else
                        {
                        addMap.put("statusIcon","/webclient/devices/images/servicestatus4.gif");
                        }
                    }
                    // A non-null contains string means a FileContains check exists. Its own status
                    // row is read separately: status 5 shows as "5" with the clear icon, and any
                    // other value shows the row's general status with the alert icon.
                    if(rs.getString("stringval") != null){
                        addMap.put("fileContains","yes");
                        addMap.put("stringVal",rs.getString("stringval"));
                        Row statusRow =  getFileMonitorStatusDetails(Long.valueOf(monitorId), "FileContains");
                        if(statusRow != null){
                            int statusOfContains = (Integer) statusRow.get("status");
                            if(statusOfContains == 5){
                                addMap.put("statusContains","5");
                                addMap.put("statusIconContains","/webclient/devices/images/servicestatus5.gif");
                            }else{
                                addMap.put("statusContains",rs.getString("status"));
                                addMap.put("statusIconContains","/webclient/devices/images/servicestatus4.gif");
                            }
                        }
                    }
                }

                // A null instance means no statistics were joined for this row. FileExist values
                // show as "Yes" when VAL is 1 and "No" otherwise. Other instances go through
                // conversionForDisplayFormat with their instance name.
                if(instance!=null)
                {
                    if(instance.equals("FileExist"))
                    {
                        existVal = ( (rs.getLong("VAL") == 1)?"Yes": "No");
                        addMap.put(instance,existVal);
                    }
                    else
                    {
                        String currVal =  FileMonitorUtil.getInstance().conversionForDisplayFormat(Long.valueOf(rs.getLong("VAL")).doubleValue(),instance);
                        addMap.put(instance,currVal);
                    }
                }
                // Later rows can only lower the shown status. For example, a first row with status
                // 5 followed by a row with status 2 leaves status "2" and the alert icon.
                if(checkFirstTime == false)
                {
                    if(rs.getString("status") != null)
                    {
                        if((Integer.parseInt((String)addMap.get("status"))) > Integer.parseInt(rs.getString("status")))
                        {
                            addMap.put("status",rs.getString("status"));
                            addMap.put("statusIcon","/webclient/devices/images/servicestatus4.gif");
                        }
                    }
                }
                toReturn.put(monitorId,addMap);
            }
        }
        catch(Exception e)
        {
            // On error the monitors gathered so far are returned; the finally block still closes
            // the result set and hands the statement back to the pool.
            e.printStackTrace();
            return toReturn;
        }
        finally
        {
            if(rs != null)
            {
                try
                {
                    rs.close();
                }
                catch(Exception e)
                {
                }
            }
             NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
    * Method to get folders details from database
    */
    public Map showFolderMonitorsInSnapshot(long deviceID,String statTableName,String userName)
    {
        Map checkId = null;
        Map addMap = null;
        Map toReturn = new LinkedHashMap();
        String existVal=null;
        ArrayList stmtValues = new ArrayList();
        ArrayList stmtTypes = new ArrayList();
        String appendQuery = "";
        if(userName != null)
        {
            appendQuery = (String)(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.name", userName, stmtValues, stmtTypes));
        }
        // Same join layout as the file query, keyed by foldermonitorid. The statistics subquery
        // keeps the newest TTIME per instance and poll id, and GROUP BY removes join duplicates.
        String queryToExecute = "select foldermonitorid,monitorname,folderpath,INSTANCE,VAL,status,state from (select fm.foldermonitorid as foldermonitorid,fm.monitorname as monitorname,fm.folderpath as folderpath,"+
           "t2.INSTANCE as INSTANCE ,t2.VAL as VAL, fms.status as status,mo.state as state from foldermonitors fm INNER JOIN filemonitorsvsmoid fmo on fm.foldermonitorid = fmo.filefoldermonitorid and fmo.DEVICEID=? INNER JOIN filemonitorstatus fms on fm.foldermonitorid = fms.filemonitorid left join "+
                "COMMONTHRESHOLDASSOCIATION CTA on CTA.COMMONPOLLID=fm.foldermonitorid left join COMMONTHRESHOLDVALUES CTV on CTV.COMMONTHRESHOLDID=CTA.COMMONASSOCIATIONID "+
                "LEFT JOIN (select st1.POLLID,st1.instance,st1.ttime,st1.val from "+statTableName+" st1 inner join "+
                "(select pollid,instance,max(TTIME) as ttime from "+statTableName+" where instance in ( 'FileContains','FileCount','FolderExist','FolderSize','FolderModified','FileAge') group by instance,pollid) as temp "+
                "on st1.pollid=temp.pollid and st1.instance=temp.instance and st1.ttime=temp.ttime) t2 on t2.POLLID=fm.foldermonitorid "+
                "INNER JOIN ManagedObject mo on fmo.deviceid = mo.moid"+appendQuery+")" +
                        " as Temp group by foldermonitorid,monitorname,folderpath,INSTANCE,VAL,status,state ORDER BY monitorname ASC";
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method showFolderMonitorsInSnapshot , SNAPSHOT QUERY FOR FOLDER : "+queryToExecute,4);
        prepareStmtForGettingFileDetailsId  = NmsUtil.relapi.getPreparedStatementID(queryToExecute);
        PreparedStatementWrapper ps =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGettingFileDetailsId);
        ResultSet rs = null;
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, deviceID);
            if(userName != null)
            {
                preparedStmt.setString(2, userName);
            }
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            // Rows for a folder id already in the map add values to addMap, the map built for the
            // most recent new id; a new id starts a fresh map.
            while(rs.next())
            {
                boolean checkFirstTime = false;
                String monitorId = String.valueOf(rs.getLong("foldermonitorid"));
                String monitorName = rs.getString("monitorname");
                String folderPath = rs.getString("folderpath");
                String instance = rs.getString("INSTANCE");
                int status = 0;
                checkId = (Map)toReturn.get(monitorId);
                if(checkId == null)
                {
                    addMap = new HashMap();
                    addMap.put("foldermonitorid",monitorId);
                    addMap.put("monitorname",monitorName);
                    addMap.put("folderpath",folderPath);
                    addMap.put("state", rs.getString("state"));
                    checkFirstTime = true;
                    if(rs.getString("status") != null)
                    {
                        status = Integer.parseInt(rs.getString("status"));
                        addMap.put("status",rs.getString("status"));
                        addMap.put("statusNum", status);
                        addMap.put("statusStr", SeverityInfo.getInstance().getName(status));
                        if(status == 5 ) // 5 is clear state of severityinfo.java
                        {
                            addMap.put("statusIcon","/webclient/devices/images/servicestatus5.gif");
                        }
                        else
                        {
                        addMap.put("statusIcon","/webclient/devices/images/servicestatus4.gif");
                        }
                    }
                }

                // FolderExist shows "Yes" when VAL is 1 and "No" otherwise; other instances are
                // converted for display by instance name.
                if(instance!=null)
                {
                    if(instance.equals("FolderExist"))
                    {
                        existVal = ( (rs.getLong("VAL") == 1)?"Yes": "No");
                        addMap.put(instance,existVal);
                    }
                    else
                    {
                        String currVal =  FileMonitorUtil.getInstance().conversionForDisplayFormat(new Long(rs.getLong("VAL")).doubleValue(),instance); 
                        addMap.put(instance,currVal);
                    }
                }
                // As for files, a lower status on a later row replaces the stored one and switches
                // to the alert icon.
                if(checkFirstTime == false)
                {
                    if(rs.getString("status") != null)
                    {
                        if((Integer.parseInt((String)addMap.get("status"))) > Integer.parseInt(rs.getString("status")))
                        {
                            addMap.put("status",rs.getString("status"));
                            addMap.put("statusIcon","/webclient/devices/images/servicestatus4.gif");
                        }
                    }
                }
                toReturn.put(monitorId,addMap);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return toReturn;
        }
        finally
        {
            if(rs != null)
            {
                try
                {
                    rs.close();
                }
                catch(Exception e)
                {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
    * Method for getting monitors status and msg
    */
    public Properties displayNoOfMonitors(long deviceId,Map monitorsMap,String monitorType)
    {
        int clr = 0;
        int down = 0;
        Iterator itr = monitorsMap.keySet().iterator();
        while(itr.hasNext())
        {
            Map mapValues = (Map)monitorsMap.get(itr.next());
            int status = Integer.parseInt((String)mapValues.get("status"));
            if(status == 5)         // SeverityInfo.CLEAR
                clr++;
            else
                down++;
        }

        Properties toReturn = new Properties();
        String monitorStatusIcon;
        String monitorStatusMsg;
        int total = down + clr;
        Object[] param = new Object[] {total};
        Object[] downParam = new Object[] {total,down};

        monitorStatusIcon = (down > 0)?"/webclient/devices/images/servicestatus4.gif":"/webclient/devices/images/servicestatus5.gif";
        // With no monitors, the empty-list message depends on monitorType equal to "File" exactly;
        // any other value, "FILE" included, selects the folder message.
        monitorStatusMsg = (total > 0) ? ((down > 0)? MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.monitor.process.errstatus"),downParam) :  MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.monitor.process.errstatus1"),param) ) :
                         ((monitorType.equals("File"))? NmsUtil.GetString("webclient.devices.snapshot.nofilemonitors")  :  NmsUtil.GetString("webclient.devices.snapshot.nofoldermonitors") );

        toReturn.setProperty("monitorStatusIcon",monitorStatusIcon);
        toReturn.setProperty("monitorStatusMsg",monitorStatusMsg);
        return toReturn;
    }

    /**
    * Method to display list of devices present in db qualifying for WMI Monitors
    */
    public Map displayDeviceList(String protocol) throws Exception
    {
        String wmiDevQry = new String("select MOID,DISPLAYNAME from ManagedObject join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME and VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft') "+
                                              "order by DISPLAYNAME");
        prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);
        PreparedStatementWrapper ps =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);
        ResultSet rs = null;
        Map devicesMap = new LinkedHashMap();
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next())
            {
                devicesMap.put(rs.getString("MOID"),rs.getString("DISPLAYNAME"));
            }
        }catch(Exception e)
        {
            throw new Exception(e);
        }finally{
            if(rs != null)
            {
                try
                {
                    rs.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
    }

    /**
    * This method generates query to fetch Available and Selected devices
    */
    public void generateQueryForDeviceList(HttpServletRequest request, long updatedId, String monitorType) throws Exception
    {
        String availDevQry = null;
        String selDevQry = null;
        String tableName = (monitorType.equals("FILE"))?"filemonitors":"foldermonitors";
        String fieldName = (monitorType.equals("FILE"))?"filemonitorid":"foldermonitorid";
        // The protocol picks the TYPE prefix: "wmi" in any case gives "Win", anything else "lin".
        // Hyper types are allowed either way.
        String winOrLin = (request.getParameter("protocol").equalsIgnoreCase("wmi"))? "Win":"lin";
        // Devices whose id appears among the deviceids linked, through filemonitorsvstemplateid,
        // to monitors of template updatedId.
        StringBuffer sqlSelDevQry = new StringBuffer("select MOID,mo.DISPLAYNAME from ManagedObject mo where MOID in (select deviceid from filemonitorsvsmoid fmvsmoid left join ");
                sqlSelDevQry.append("filemonitorsvstemplateid fmvstempid on fmvsmoid.filefoldermonitorid=fmvstempid.monitorid ");
                sqlSelDevQry.append("left join filemonitortemplates fmtemp on fmvstempid.templateid=fmtemp.filefoldermonitorid left join ");
                sqlSelDevQry.append(tableName+" fm on fmtemp.filefoldermonitorid=fm."+fieldName);
                sqlSelDevQry.append(" where fmtemp.filefoldermonitorid="+updatedId);
                sqlSelDevQry.append(") order by mo.DISPLAYNAME");
        selDevQry = sqlSelDevQry.toString();
        System.out.println("Available Device Query :::"+selDevQry);
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method generateQueryForDeviceList , QUERY FOR AVAILABLE DEVICES : "+selDevQry,4);

        // Candidates must match the TYPE prefix, belong to the Server, Desktop or DomainController
        // category directly or through a parent category, and not be linked to this template
        // already.
        StringBuffer sqlAvailDevQry =  new StringBuffer("select MOID,DISPLAYNAME from ManagedObject join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME ");
                sqlAvailDevQry.append("and (TYPE like '"+winOrLin+"%' or TYPE like 'Hyper%') join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY left join ParentCategory on ");
                sqlAvailDevQry.append("CategoryDefinition.CATEGORYID = ParentCategory.CATEGORYID where (CategoryDefinition.CATEGORYNAME in ( 'Server','Desktop','DomainController') or ");
                sqlAvailDevQry.append("ParentCategory.PARENTNAME in ('Server','Desktop','DomainController')) and MOID NOT IN ");
                sqlAvailDevQry.append("(select deviceid from filemonitorsvsmoid fmvsmoid left join ");
                sqlAvailDevQry.append("filemonitorsvstemplateid fmvstempid on fmvsmoid.filefoldermonitorid=fmvstempid.monitorid ");
                sqlAvailDevQry.append("left join filemonitortemplates fmtemp on fmvstempid.templateid=fmtemp.filefoldermonitorid left join ");
                sqlAvailDevQry.append(tableName+" fm on fmtemp.filefoldermonitorid=fm."+fieldName);
                sqlAvailDevQry.append(" where fmtemp.filefoldermonitorid="+updatedId);
                sqlAvailDevQry.append(") order by DISPLAYNAME");
        availDevQry =  sqlAvailDevQry.toString();
        System.out.println("Selected Device Query :::"+availDevQry);
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method generateQueryForDeviceList , QUERY FOR SELECTED DEVICES : "+availDevQry,4);

        Map devicesMap = getSelectQryList(availDevQry);
        Map selectedDevMap = getSelectQryList(selDevQry);

        request.setAttribute("deviceList", devicesMap);
        request.setAttribute("selDevList", selectedDevMap);

    }

    /**
     * Returns device id to Properties (name, displayName, moid) for every device whose monitor is
     * linked to the template. It is a HashMap, so the query's display-name order is not kept.
     * Errors return the entries read so far.
     */
    public Map getAssociatedDevices(long templateID)
    {
        // SELECT Query to get mapped devices
        StringBuffer sqlSelDevQry = new StringBuffer("select mo.NAME,DISPLAYNAME,mo.MOID from ManagedObject mo ");
                sqlSelDevQry.append("inner join filemonitorsvsmoid fmvsmoid on fmvsmoid.deviceid=mo.MOID inner join filemonitorsVsTemplateid fmvstid on fmvstid.monitorid = fmvsmoid.filefoldermonitorid ");
                sqlSelDevQry.append(" where fmvstid.templateid="+templateID);
                sqlSelDevQry.append(" order by mo.DISPLAYNAME");
        String selectDevQry = sqlSelDevQry.toString();
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method getAssociatedDevices , QUERY FOR DISPLAY ASSCOCITAE DEVICES : "+selectDevQry,4);
        prepareStmtForQueryID   = NmsUtil.relapi.getPreparedStatementID(selectDevQry);
        PreparedStatementWrapper ps =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForQueryID);
        ResultSet rs = null;
        Map ret = new HashMap();
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next())
            {
                Properties props = new Properties();
                props.setProperty("name",rs.getString(1));
                props.setProperty("displayName",rs.getString(2));
                props.setProperty("moid",rs.getString(3));
                ret.put(rs.getString(3),props);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return ret;
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
            }
            catch(Exception e)
            {

            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return ret;
    }

    /**
     * Lists name, display name and category of the devices linked to a template, in display-name
     * order. Each row is wrapped in its own try. A row with a null column makes
     * Properties.setProperty throw, which skips only that device. This query runs through
     * relapi.query instead of the pooled prepared statements.
     */
    public Vector getAssocDevAndCat(String monitorType, String protocol, long templateId){
        String tableName = (monitorType.equals("FILE") ? "filemonitors" : "foldermonitors");
        String fieldName = (monitorType.equals("FILE") ? "filemonitorid" : "foldermonitorid");
        StringBuffer sqlSelDevQry = new StringBuffer("select mo.NAME,DISPLAYNAME,CATEGORY from ManagedObject mo,OpManagerObject opm " +
                                "where mo.NAME=opm.NAME and ");
        sqlSelDevQry.append("MOID in (select deviceid from filemonitorsvsmoid fmvsmoid left join ");
        sqlSelDevQry.append("filemonitorsvstemplateid fmvstempid on fmvsmoid.filefoldermonitorid=fmvstempid.monitorid ");
        sqlSelDevQry.append("left join filemonitortemplates fmtemp on fmvstempid.templateid=fmtemp.filefoldermonitorid left join ");
        sqlSelDevQry.append(tableName+" fm on fmtemp.filefoldermonitorid=fm."+fieldName);
        sqlSelDevQry.append(" where fmtemp.filefoldermonitorid="+templateId);
        sqlSelDevQry.append(") order by mo.DISPLAYNAME");
        String selectDevQry = sqlSelDevQry.toString();
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method getAssocDevAndCat , QUERY FOR DISPLAY ASSCOCITAE DEVICES Vs CATEGORY : "+selectDevQry, 4);
        ResultSet rs = null;
        Vector ret = new Vector();
        try{
            rs = NmsUtil.relapi.query(selectDevQry);
            while(rs.next()){
                try{
                    Properties props = new Properties();
                    props.setProperty("Name", rs.getString(1));
                    props.setProperty("DisplayName", rs.getString(2));
                    props.setProperty("Category", rs.getString(3));
                    ret.add(props);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(rs != null){rs.close();}
            }catch(Exception e){}
        }
        return ret;
    }

    /**
     * Gets the devices associated with particular file or folder
     * template.
     * @param String Select query
     * @return java.util.Map devices associated with a template
     * @throws Exception
     */
    public Map getSelectQryList(String deviceQry)throws Exception{
        prepareStmtForQueryID = NmsUtil.relapi.getPreparedStatementID(deviceQry);
        PreparedStatementWrapper ps   =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForQueryID);
        ResultSet rs                  =  null;
        Map devicesMap                =  new LinkedHashMap();
        try{
            PreparedStatement preparedStmt  =  ps.getPreparedStatement();
            rs                              =  NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next()){
                devicesMap.put(rs.getString("MOID"),rs.getString("DISPLAYNAME"));
            }
        }catch(Exception e){
                        throw new Exception(e);
        }finally{
            if(rs!=null){
                try{
                    rs.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
   }

   /**
    * Reads templates, optionally joined to their monitor rows, filtered by the map's templateId or
    * protocol key. Without a monitorType key no monitor table is joined, and only
    * filemonitortemplates columns come back.
    */
   public DataObject getTemplateDetails(Map templateMap) throws Exception{
          DataObject dObj               = null;
          String tableName              = null;
          String fieldName              = null;
          SelectQuery sqi               = new SelectQueryImpl(new Table("filemonitortemplates"));
          sqi.addSelectColumn(new Column("filemonitortemplates","*"));
          if((String)templateMap.get("monitorType")!=null){
              // The inner join keeps only templates that have a row in the chosen monitor table,
              // which is how file and folder templates are told apart.
              tableName = ((String)templateMap.get("monitorType") ).equals("FILE") ? "filemonitors" : "foldermonitors";
              fieldName = ((String)templateMap.get("monitorType") ).equals("FILE") ? "filemonitorid" : "foldermonitorid";
              sqi.addSelectColumn(new Column(tableName,"*"));
              sqi.addJoin(new Join("filemonitortemplates", tableName,new String[]{"filefoldermonitorid"},new String[]{fieldName},Join.INNER_JOIN));
          }

          if(templateMap.get("templateId")!=null ) {
                sqi.setCriteria(new Criteria(new Column("filemonitortemplates","filefoldermonitorid"),templateMap.get("templateId"),QueryConstants.EQUAL));
          }
          if(templateMap.get("protocol")!=null ) {
                // "wmi" maps to protocol id 3 and any other name to 2, the same ids the template
                // list pages label WMI and CLI.
                long protocolId = ((String)templateMap.get("protocol")).equals("wmi") ? 3 : 2;
                sqi.setCriteria(new Criteria(new Column(tableName,"protocolid"),new Long(protocolId),QueryConstants.EQUAL));
          }

          try{
              dObj              = DataAccess.get(sqi);
              return dObj;
          }catch(Exception e){
              throw new Exception(e);
          }
    }

    /**
     * get all the monitors for a particular category using a
     * metadata table
     * @param String    monitor type
     * @return java.util.List of monitors
     */
     public List getTemplateMonitors(String monType){
          List list           = new ArrayList();
          String tableName    = monType.equals("FILE") ? "filemonitors" : "foldermonitors";
          String colName      = monType.equals("FILE") ? "filemonitorid" : "foldermonitorid";
          StringBuffer sqlString  = new StringBuffer("select * from filemonitortemplates where filefoldermonitorid in (");
          sqlString.append("select "+colName+" from "+tableName+")");
          String queryToExecute = sqlString.toString();
          prepareStmtCriteriaAction = NmsUtil.relapi.getPreparedStatementID(queryToExecute);
          PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtCriteriaAction);
          ResultSet rs    = null;
          try{
              PreparedStatement preparedStmt    =  ps.getPreparedStatement();
              rs                                =  NmsUtil.relapi.executeQuery(preparedStmt);
              Map map                           =  null;
              while(rs.next()){
                  map  = new HashMap();
                  map.put("fileFolderMonitiorID", rs.getObject(1));
                  map.put("templateName",rs.getObject(2));
                  map.put("description", rs.getObject(3));
                  list.add(map);
              }
          }catch(Exception e){
              e.printStackTrace();
          }finally{
              try{
                  if(rs!=null){rs.close();}
              }catch(Exception e){}
              NmsUtil.relapi.returnPreparedStatement(ps);
          }
          return list;
     }

    /**
     * Reads template rows for several ids at once through an IN criterion.
     */
    public DataObject getTemplates(Object templateIds) throws Exception{
        SelectQuery selQ = new SelectQueryImpl(new Table("filemonitortemplates"));
        selQ.addSelectColumn(new Column("filemonitortemplates", "*"));
        selQ.setCriteria(new Criteria(new Column("filemonitortemplates", "filefoldermonitorid"), templateIds, QueryConstants.IN));
        return DataAccess.get(selQ);
    }  

    /**
     * The name is self explanatory i.e gets the number of devices
     * for a particular template
     * @param Long templateId
     * @return String number of devices for a particular template
     * @throws Exception
     */
    public String deviceCountForTemplate(Long templateId) throws Exception{
        StringBuffer sqlStringForGlobalCredential  = new StringBuffer("select count(deviceid) as CNTDEVICEID from filemonitorsvsmoid ");
        sqlStringForGlobalCredential.append("left join filemonitorsvstemplateid on filemonitorsvstemplateid.monitorid=filemonitorsvsmoid.filefoldermonitorid ");
        sqlStringForGlobalCredential.append("left join filemonitortemplates on filemonitortemplates.filefoldermonitorid=filemonitorsvstemplateid.templateid ");
        sqlStringForGlobalCredential.append("where filemonitortemplates.filefoldermonitorid="+templateId);
        String queryToExecute = sqlStringForGlobalCredential.toString();
        prepareStmtForCountNoOfDevices = NmsUtil.relapi.getPreparedStatementID(queryToExecute);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCountNoOfDevices);
        ResultSet rs            =  null;
        String resCount         =  null;
        try{
            PreparedStatement preparedStmt    =  ps.getPreparedStatement();
            rs                                =  NmsUtil.relapi.executeQuery(preparedStmt);

            while(rs.next()){
                resCount            =   Integer.toString(rs.getInt("CNTDEVICEID"));
            }
        }catch(Exception e){
            throw new Exception(e);
        }finally{
            if(rs!=null){
                try{
                    rs.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return resCount;
    }

    /**
     * Newly associate a template with devices. Which in turn
     * adds monitors for metadata provided by template.
     *
     * @param String[] Array of devices Strings consting of the details
     *                 of devices selected by user
     * @param HttpServletRequest
     * @throws Exception
     * @throws DataAccessException
     */
    public void newlyAssociateTemplate(String[] deviceStrArray,HttpServletRequest request) throws Exception,DataAccessException{
        List deviceList = new ArrayList(Arrays.asList(deviceStrArray));
        Long templateId = Long.valueOf(request.getParameter("templateId"));
        assoToAddNewDevices(templateId,deviceList,request.getParameter("monitorType") );
        List updateDevLst = new ArrayList();
        setDeviceInfo(deviceStrArray,updateDevLst,request);
    }

    /**
     * Adds monitors for newly associated devices using template
     * as metadata
     *
     * @param Long      template Id
     * @param List      list of devices
     * @throws Exception
     * @throws DataAccessException
     */
    private void assoToAddNewDevices(Long templateId,List deviceList,String monitorType) throws Exception,DataAccessException{
        assoToAddNewDevices(templateId,deviceList,monitorType,false,0);
    }

    /**
     * Adds monitors for newly associated devices using template
     * as metadata
     *
     * @param Long      template Id
     * @param List      list of devices
     * @param isMonitorProfile boolean indicating whether added from monitor profile or not
     * @param monitorGroupId
     * @throws Exception
     * @throws DataAccessException
     */
    private void assoToAddNewDevices(Long templateId,List deviceList,String monitorType,boolean isMonitorProfile,long monitorGroupID) throws Exception,DataAccessException{
        DataObject addDO    = new WritableDataObject();
        DataObject dObj     = null;
        if(isMonitorProfile){
            dObj   = getMonitorDetailsDO(monitorType, templateId, monitorGroupID);
        }else{
            dObj   = getMonitorDetailsDO(monitorType, templateId);
        }
        if(deviceList.size() >0 ){
            for(int i=0;i<deviceList.size();i++){
                String deviceId            =   (String)deviceList.get(i);
                Properties moProps          = AgentDetailsUtil.getInstance().getDevicePropsFromMoid(Long.parseLong(deviceId));
                if(moProps.getProperty("deviceName") != null){
                    HRDetails hrDetails = null;
                    boolean isAgent = Boolean.FALSE;
                    // Only file monitors check for an agent; for folders isAgent stays false, so
                    // folder monitors need host-resource details whose type contains "Windows".
                    if(monitorType.equals("FILE")){
                        isAgent = APIUtil.getInstance().isAgentMonitoredDevice(moProps.getProperty("deviceName"));
                    }
                    if(!isAgent){
                        hrDetails = HostResourceAPI.getInstance().getHRDetails(moProps.getProperty("deviceName"));
                    }

                    // Outcomes per device: an agent-monitored device gets a monitor and an agent
                    // request. A device with host-resource details of a Windows type gets a
                    // monitor. A device without an agent and without details gets nothing. A
                    // device with details of another type is skipped.
                    if(hrDetails == null || hrDetails.getType().contains("Windows")){
                        if(hrDetails != null || isAgent){
                            addMonitorForEachDevice(templateId ,Long.parseLong(deviceId), monitorType, dObj, addDO,isMonitorProfile);
                        }
                        if(isAgent){
                            AgentUtil.sendRequest(deviceId);
                        }
                        hrDetails = null;
                    }
                }
            }// end of for
        }
        DataAccess.add(addDO);
        MonitorNotifier.sendData(addDO,335);
        if(monitorType.equals("FILE")){
            fileMonPollOper.pollFileProperties(addDO);
        }else{
            fileMonPollOper.pollFolderProperties(addDO);
        }
    }

    private void addMonitorForEachDevice(Long templateId,long deviceId,String monitorType,DataObject dObj,DataObject addDO) throws DataAccessException{
        addMonitorForEachDevice(templateId,deviceId,monitorType,dObj,addDO,false);
    }
	
	/**
	 * Copies a template, or a monitor-profile entry, onto one device as a new monitor with its own
	 * poll id. It stages the monitor row, thresholds with rearm and association rows, contains
	 * checks, the device link, the template link and status rows into addDO. The caller stores
	 * them. dObj is the output of getMonitorDetailsDO for the template, the group variant when
	 * isFromMonitorProfile is true.
	 */
	private void addMonitorForEachDevice(Long templateId, long deviceId,
			String monitorType, DataObject dObj, DataObject addDO,
			boolean isFromMonitorProfile) throws DataAccessException {

		long commonPolledDataId = addCommonPollDataId(addDO);
		Row filemonitorRow = null;
		Row foldermonitorRow = null;
		Row insertMonRow = null;
		if (monitorType.equals("FILE")) {
			filemonitorRow = dObj.getRow("filemonitors");
			insertMonRow = new Row("filemonitors");
			insertMonRow.set("filemonitorid", commonPolledDataId);
			insertMonRow.set("monitorname", filemonitorRow.get("monitorname"));
			insertMonRow.set("filepath", filemonitorRow.get("filepath"));
			insertMonRow.set("protocolid", filemonitorRow.get("protocolid"));
			// For a monitor profile the interval comes from the group row; name, path and protocol
			// always come from the template's monitor row.
			if (isFromMonitorProfile) {
				Row montiorGroupToFileMonitorsRow = dObj.getRow("MONITORGROUPTOFILEMONITORS");
				insertMonRow.set("pollinterval", montiorGroupToFileMonitorsRow.get("POLLINTERVAL"));
			} else {
				insertMonRow.set("pollinterval", filemonitorRow.get("pollinterval"));
			}
			addDO.addRow(insertMonRow);
		} else {
			foldermonitorRow = dObj.getRow("foldermonitors");
			insertMonRow = new Row("foldermonitors");
			insertMonRow.set("foldermonitorid", commonPolledDataId);
			insertMonRow.set("monitorname", foldermonitorRow.get("monitorname"));
			insertMonRow.set("folderpath", foldermonitorRow.get("folderpath"));
			insertMonRow.set("protocolid", foldermonitorRow.get("protocolid"));

			// Folder settings (subfolder, interval, wildcard, alert basis) come from the group row
			// in profile mode and from the template's folder row otherwise.
			if (isFromMonitorProfile) {
				Row montiorGroupToFolderMonitorsRow = dObj.getRow("MONITORGROUPTOFOLDERMONITORS");
				insertMonRow.set("subfolder", montiorGroupToFolderMonitorsRow.get("SUBFOLDER"));
				insertMonRow.set("pollinterval", montiorGroupToFolderMonitorsRow.get("POLLINTERVAL"));
				insertMonRow.set("wildcard", montiorGroupToFolderMonitorsRow.get("WILDCARD"));
				insertMonRow.set("basedon", montiorGroupToFolderMonitorsRow.get("BASEDON"));
			} else {
				insertMonRow.set("subfolder", foldermonitorRow.get("subfolder"));
				insertMonRow.set("pollinterval", foldermonitorRow.get("pollinterval"));
				insertMonRow.set("wildcard", foldermonitorRow.get("wildcard"));
				insertMonRow.set("basedon", foldermonitorRow.get("basedon"));
			}
			addDO.addRow(insertMonRow);
		}
		// Profile mode walks the group's threshold values and finds each one's instance through
		// the group association sharing its THRESHOLDID.
		if (isFromMonitorProfile) {
			Iterator iter = dObj.getRows("MONITORGROUPTHRESHOLDVALUES");
			while (iter.hasNext()) {
				Row commonThresRow = (Row) iter.next();
				Row thAssociationRow = dObj.getRow("MONITORGROUPTHRESHOLDASSOCIATION", new Criteria(new Column(
								"MONITORGROUPTHRESHOLDASSOCIATION", "THRESHOLDID"), commonThresRow.get("THRESHOLDID"), QueryConstants.EQUAL ));
				String instance = thAssociationRow.get("INSTANCE").toString();
				// A file FileContains threshold becomes a FILECONTAINSVALUES row. Match case comes
				// from the first group contains row; regular expressions and logical operators are
				// always off.
				if (instance.equals("FileContains") && (monitorType.equals("FILE"))) {
					Row fileContainsRow = dObj.getFirstRow("MONITORGROUPFILECONTAINS");
					Row fileContainsValues = new Row("FILECONTAINSVALUES");
					fileContainsValues.set("STRINGVALUE", commonThresRow.get("STRINGTHRESHOLDVALUES"));
					fileContainsValues.set("MATCHCASE", fileContainsRow.get("MATCHCASE"));
					fileContainsValues.set("USEREGEXP", false);
					fileContainsValues.set("USELOGICALOPERATORS", false);
					fileContainsValues.set("SEVERITY", commonThresRow.get("SEVERITY"));
					fileContainsValues.set("MESSAGE", commonThresRow.get("MESSAGE"));
					fileContainsValues.set("FAILURETHRESHOLD",commonThresRow.get("FAILURETHRESHOLD"));
					addDO.addRow(fileContainsValues);
					Row fileContainsAssoc = null;
					Row insertFileConAssoc = new Row("FILECONTAINSASSOCIATION");
					// The association takes the id the new values row holds once added to addDO,
					// so the values row must be added before this line reads it.
					insertFileConAssoc.set("FILEASSOCIATIONID", fileContainsValues.get("FILECONTAINSID"));
					insertFileConAssoc.set("COMMONPOLLID", commonPolledDataId);
					addDO.addRow(insertFileConAssoc);
					addFileMonitorStatus(addDO, commonPolledDataId, "FileContains");
				} else {
					// Other instances become a common threshold row, a rearm row and an
					// association row. All three share the new COMMONTHRESHOLDID.
					Row insertComThValues = new Row("COMMONTHRESHOLDVALUES");
					insertComThValues.set("THRESHOLDCONDITION",commonThresRow.get("THRESHOLDCONDITION"));
					insertComThValues.set("THRESHOLDVALUES",commonThresRow.get("THRESHOLDVALUES"));
					insertComThValues.set("THRESHOLDUNITS",commonThresRow.get("THRESHOLDUNITS"));
					insertComThValues.set("SEVERITY",commonThresRow.get("SEVERITY"));
					insertComThValues.set("MESSAGE",commonThresRow.get("MESSAGE"));
					insertComThValues.set("FAILURETHRESHOLD",commonThresRow.get("FAILURETHRESHOLD"));
					addDO.addRow(insertComThValues);

					Row insertComRmValues = new Row("COMMONREARMVALUES");
					// FileModified and FolderModified get no rearm row; every other instance gets
					// one built from the group values row, which also carries the rearm columns.
					if(!instance.equals("FileModified") && !instance.equals("FolderModified")){
						insertComRmValues.set("COMMONREARMID", insertComThValues
								.get("COMMONTHRESHOLDID"));
						insertComRmValues.set("REARMCONDITION", commonThresRow
								.get("REARMCONDITION"));
						insertComRmValues.set("REARMVALUES", commonThresRow
								.get("REARMVALUES"));
						insertComRmValues.set("REARMUNITS", commonThresRow
								.get("REARMUNITS"));
						insertComRmValues.set("MESSAGE", commonThresRow
								.get("MESSAGE"));
						addDO.addRow(insertComRmValues);
					}
					Row insertComThAssoc = new Row("COMMONTHRESHOLDASSOCIATION");
					insertComThAssoc.set("COMMONASSOCIATIONID",insertComThValues.get("COMMONTHRESHOLDID"));
					insertComThAssoc.set("COMMONPOLLID", commonPolledDataId);
					insertComThAssoc.set("INSTANCE", instance);
					addDO.addRow(insertComThAssoc);

					Iterator commonThresAssocs = null;
					Row commonThreshAssoc = null;
					if ((commonThresAssocs = dObj.getRows("MONITORGROUPTHRESHOLDASSOCIATION",new Criteria(new Column(
							"MONITORGROUPTHRESHOLDASSOCIATION","THRESHOLDID"), commonThresRow.get("THRESHOLDID"), QueryConstants.EQUAL))).hasNext()) {
						commonThreshAssoc = (Row) commonThresAssocs.next();
					}
					// One status row per threshold instance, named by the group association row
					// found for it.
					addFileMonitorStatus(addDO, commonPolledDataId, commonThreshAssoc.get("INSTANCE").toString());
				}
			}
		} else {
			// Template mode copies each common threshold value row. Its rearm row, found by
			// COMMONREARMID equal to the template's threshold id, is copied only when one exists.
			// Its association is copied with the template's instance name. Every copy is re-keyed
			// to the new threshold id and poll id.
			Iterator iter = dObj.getRows("COMMONTHRESHOLDVALUES");
			while (iter.hasNext()) {
				Row commonThresRow = (Row) iter.next();
				Row insertComThValues = new Row("COMMONTHRESHOLDVALUES");
				insertComThValues.set("THRESHOLDCONDITION", commonThresRow
						.get("THRESHOLDCONDITION"));
				insertComThValues.set("THRESHOLDVALUES", commonThresRow
						.get("THRESHOLDVALUES"));
				insertComThValues.set("THRESHOLDUNITS", commonThresRow
						.get("THRESHOLDUNITS"));
				insertComThValues.set("SEVERITY", commonThresRow
						.get("SEVERITY"));
				insertComThValues
						.set("MESSAGE", commonThresRow.get("MESSAGE"));
				insertComThValues.set("FAILURETHRESHOLD",commonThresRow.get("FAILURETHRESHOLD"));
				addDO.addRow(insertComThValues);

				Iterator commonThresRows = null;
				Row commonRearmRow = null;
				if ((commonThresRows = dObj.getRows("COMMONREARMVALUES",
						new Criteria(new Column("COMMONREARMVALUES",
								"COMMONREARMID"), commonThresRow
								.get("COMMONTHRESHOLDID"), QueryConstants.EQUAL))).hasNext()) {

					commonRearmRow = (Row) commonThresRows.next();
					Row insertComRmValues = new Row("COMMONREARMVALUES");
					insertComRmValues.set("COMMONREARMID", insertComThValues
							.get("COMMONTHRESHOLDID"));
					insertComRmValues.set("REARMCONDITION", commonRearmRow
							.get("REARMCONDITION"));
					insertComRmValues.set("REARMVALUES", commonRearmRow
							.get("REARMVALUES"));
					insertComRmValues.set("REARMUNITS", commonRearmRow
							.get("REARMUNITS"));
					insertComRmValues.set("MESSAGE", commonRearmRow
							.get("MESSAGE"));
					addDO.addRow(insertComRmValues);
				}

				Iterator commonThresAssocs = null;
				Row commonThreshAssoc = null;
				if ((commonThresAssocs = dObj
						.getRows("COMMONTHRESHOLDASSOCIATION", new Criteria(
								new Column("COMMONTHRESHOLDASSOCIATION",
										"COMMONASSOCIATIONID"), commonThresRow
										.get("COMMONTHRESHOLDID"), QueryConstants.EQUAL)))
						.hasNext()) {

					commonThreshAssoc = (Row) commonThresAssocs.next();
					Row insertComThAssoc = new Row(
							"COMMONTHRESHOLDASSOCIATION");
					insertComThAssoc.set("COMMONASSOCIATIONID",
							insertComThValues.get("COMMONTHRESHOLDID"));
					insertComThAssoc.set("COMMONPOLLID", commonPolledDataId);
					insertComThAssoc.set("INSTANCE", commonThreshAssoc
							.get("INSTANCE"));
					addDO.addRow(insertComThAssoc);
				}
				// Adds one status row per copied threshold, named after the instance of its
				// association.
				addFileMonitorStatus(addDO, commonPolledDataId, commonThreshAssoc
						.get("INSTANCE").toString());
			}
		}
		// Template-mode contains checks. getMonitorDetailsDO selects FILECONTAINS tables only for
		// files, so this loop finds nothing for folders. Each copied check gets its association,
		// an agent request for the device and a FileContains status row.
		if (!isFromMonitorProfile) {
			Iterator iter = dObj.getRows("FILECONTAINSVALUES");
			while (iter.hasNext()) {
				Row fileContainsRow = (Row) iter.next();
				Row fileContainsValues = new Row("FILECONTAINSVALUES");
				fileContainsValues.set("STRINGVALUE", fileContainsRow
						.get("STRINGVALUE"));
				fileContainsValues.set("MATCHCASE", fileContainsRow
						.get("MATCHCASE"));
				fileContainsValues.set("USEREGEXP", fileContainsRow
						.get("USEREGEXP"));
				fileContainsValues.set("USELOGICALOPERATORS", fileContainsRow
						.get("USELOGICALOPERATORS"));
				fileContainsValues
						.set("SEVERITY", fileContainsRow.get("SEVERITY"));
				fileContainsValues
						.set("MESSAGE", fileContainsRow.get("MESSAGE"));
				fileContainsValues.set("FAILURETHRESHOLD",fileContainsRow.get("FAILURETHRESHOLD"));
				addDO.addRow(fileContainsValues);
				Iterator fileContainsAssocs = null;
				Row fileContainsAssoc = null;
				if ((fileContainsAssocs = dObj.getRows(
						"FILECONTAINSASSOCIATION",
						new Criteria(new Column("FILECONTAINSASSOCIATION",
								"FILEASSOCIATIONID"), fileContainsRow
								.get("FILECONTAINSID"), QueryConstants.EQUAL))).hasNext()) {

					fileContainsAssoc = (Row) fileContainsAssocs.next();
					Row insertFileConAssoc = new Row(
							"FILECONTAINSASSOCIATION");
					insertFileConAssoc.set("FILEASSOCIATIONID", fileContainsValues.get("FILECONTAINSID"));
					insertFileConAssoc.set("COMMONPOLLID", Long.valueOf(commonPolledDataId));
					addDO.addRow(insertFileConAssoc);
				}
				AgentUtil.getInstance();
				AgentUtil.sendRequest(Long.toString(deviceId));
				addFileMonitorStatus(addDO, commonPolledDataId, "FileContains");
			}
		}
		// Device link and template link for the new monitor, followed by its general ErrorMsg
		// status row. The template link is what later lets modifyAssociateTemplate and
		// getDeviceBasedMonitors find this monitor.
		Row moRow = new Row("MANAGEDOBJECTID");
		addDO.addRow(moRow);
		Row rowFileMonitorVsMOID = new Row("filemonitorsvsmoid");
		rowFileMonitorVsMOID.set("moid", moRow.get("MOID"));
		rowFileMonitorVsMOID.set("filefoldermonitorid", commonPolledDataId);
		rowFileMonitorVsMOID.set("deviceid", deviceId);
		addDO.addRow(rowFileMonitorVsMOID);
		
		Row rowMonVsTemp = new Row("filemonitorsvstemplateid");
		rowMonVsTemp.set("monitorId", commonPolledDataId);
		rowMonVsTemp.set("templateId", templateId);
		addDO.addRow(rowMonVsTemp);
		
		addFileMonitorStatus(addDO, commonPolledDataId, "ErrorMsg");
	}
	
	private void setDeviceInfo(String[] deviceStrArray, List updateDevLst, HttpServletRequest request)
    throws   Exception,DataAccessException {
		setDeviceInfo(deviceStrArray, updateDevLst, request, null);

	}

	/**
	 * Builds a result line and an audit entry per device after an association run. With a request,
	 * monitorType and templateId come from its parameters and the results are stored as request
	 * attributes. Without one (the monitor-profile path), they come from tempProps and nothing is
	 * stored. Any exception stops the remaining devices; the attributes are still set.
	 */
	private void setDeviceInfo(String[]deviceStrArray, List updateDevLst, HttpServletRequest request,Properties tempProps) throws Exception,DataAccessException {
		Properties assoRes = new Properties();
		Properties assoResProp = null;
		List selectedDeviceList = new ArrayList(Arrays.asList(deviceStrArray));
		Properties auditProps = new Properties();
		String monitorType = "";
		if(request != null){
			monitorType = request.getParameter("monitorType");
		}else{
			monitorType = tempProps.getProperty("monitorType");
		}
		if (selectedDeviceList.size() > 0) {
			try {
				// One Properties object is reused for every device, with MOID and DESCRIPTION
				// overwritten each time. TIME is set once, so all entries of a run share the same
				// time.
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("LEVEL", 3);

				for (int i = 0; i < selectedDeviceList.size(); i++) {
					String deviceId = (String) selectedDeviceList.get(i);
					auditProps.put("MOID", Long.parseLong(deviceId) + "");
					Long templateId = new Long(0);
					if(request !=null){
						templateId = new Long(request.getParameter("templateId"));
					}else{
						templateId = new Long(tempProps.getProperty("templateId"));
					}
					assoResProp = new Properties();
					OpManagerObject opmObj = opmDBUtil.getOpmObj(Long.valueOf(deviceId));
					assoResProp.setProperty("displayName", opmObj.getDisplayName());
					HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(opmObj.getName());
					DeviceDetailsUtil.getMOProperties(opmObj.getName());

                    boolean isAgentMonitoring = Boolean.FALSE;
                    // Only the agent type "MON-AGENT" counts as agent monitoring.
                    if (opmObj.getAgentType() != null && opmObj.getAgentType().equals("MON-AGENT")) {
                    	isAgentMonitoring = Boolean.TRUE;
                    }
                    
                    
					String monName = getMonitorNameByTemplateId(templateId) + " - ";
					// Devices in updateDevLst get the "updated" wording and the others the
					// "associated" wording. Within each branch, host-resource details or an agent
					// mean success with the clear icon. Otherwise getLocalHostOrRemote decides
					// between success and a request to configure credentials, shown with the
					// status 1 icon.
					if (updateDevLst.contains(deviceId)) {
						if (hrd != null || (isAgentMonitoring )) {
							assoResProp.setProperty("message",NmsUtil.GetString("webclient.admin.edit.filemonitor.template.resultsuccess"));
							assoResProp.setProperty("imageIcon","/webclient/devices/images/servicestatus5.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.map.filemonitor.updated.successfully"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.map.foldermonitor.updated.successfully"));
							}
						} else if (FileMonitorUtil.getInstance().getLocalHostOrRemote(opmObj)) {
							assoResProp.setProperty("message", NmsUtil.GetString("webclient.admin.edit.filemonitor.template.resultsuccess"));
							assoResProp.setProperty("imageIcon","/webclient/devices/images/servicestatus5.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.map.filemonitor.updated.successfully"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.map.foldermonitor.updated.successfully"));
							}
						} else {
							assoResProp.setProperty("message", NmsUtil.GetString("webclient.admin.edit.filemonitor.template.resultconfigure"));
							assoResProp.setProperty("imageIcon", "/webclient/devices/images/servicestatus1.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.filemon.edit.success.configurecredentials"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.foldmon.edit.success.configurecredentials"));
							}
						}
					} else {
						if (hrd != null || (isAgentMonitoring)) {
							assoResProp.setProperty("message",NmsUtil.GetString("webclient.admin.filemonitor.template.resultsuccess"));
							assoResProp.setProperty("imageIcon","/webclient/devices/images/servicestatus5.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.filemon.associate.success"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.foldmon.associate.success"));
							}
						} else if (FileMonitorUtil.getInstance().getLocalHostOrRemote(opmObj)) {
							assoResProp.setProperty("message", NmsUtil.GetString("webclient.admin.filemonitor.template.resultsuccess"));
							assoResProp.setProperty("imageIcon","/webclient/devices/images/servicestatus5.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.filemon.associate.success"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.foldmon.associate.success"));
							}
						} else {
							assoResProp.setProperty("message", NmsUtil.GetString("webclient.admin.filemonitor.template.resultconfigure"));
							assoResProp.setProperty("imageIcon", "/webclient/devices/images/servicestatus1.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.filemon.associate.success.configurecredentials"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.foldmon.associate.success.configurecredentials"));
							}
						}
					}
					// Results are keyed by device name, so two ids with the same name keep only
					// the later result.
					assoRes.put(opmObj.getName(), assoResProp);
					AuditUtil.getInstance().auditEntry(auditProps);
					hrd = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (request != null) {
			request.setAttribute("message", assoRes);
			request.setAttribute("monitorType",
					request.getParameter("monitorType"));
			request.setAttribute("fromFileTemplate", "true");
		}

	}

    // associate internal 
    public void modifyAssociateTemplate(String[] deviceStrArray, HttpServletRequest request) throws Exception, DataAccessException {

        List deviceList = new java.util.ArrayList(Arrays.asList(deviceStrArray));
        List updateDevLst = new java.util.ArrayList();

        Long templateId = Long.valueOf(request.getParameter("templateId"));
        DataObject dObj = getTemplateBasedMonitors(templateId);
        String operation = request.getParameter("operation");
        String monitorType = request.getParameter("monitorType");
        Properties auditProps = new Properties();

        //check alredy associated monitors if associate is changed to none then delete the tupple
        if (!dObj.isEmpty()) {
            try {
                auditProps.put("OPERATIONID", this.auditOperations.get("webclient.audit.deletefilefoldertemplate") + "");
                auditProps.put("TIME", System.currentTimeMillis() + "");
                Iterator iter = dObj.getRows("filemonitorsvsmoid");
                while (iter.hasNext()) {
                    Row moidRow = (Row) iter.next();
                    String deviceId = moidRow.get("deviceid").toString();
                    auditProps.put("MOID", Long.parseLong(deviceId) +"");                                      
                    if (!deviceList.contains(deviceId)) {
                        if (operation.equals("associate")) {
                            try {
                            // Deleting first clears alarms and resets ErrorMsg status on the
                            // device, then removes threshold values, contains values and the
                            // poll-data row for that monitor id. A failure for one device is
                            // printed, and the loop moves on to the next linked device.
                            deleteMonitorsAndAlarms((Long) moidRow.get("filefoldermonitorid"));
                            deleteThreshold(((Long) moidRow.get("filefoldermonitorid")));
                            if (monitorType.equals("FILE")) {
                                String agentType = AgentDetailsUtil.getAgentTypeByMoid(new Long(deviceId));
                                if (agentType != null && agentType.equalsIgnoreCase("MON-AGENT")) {
                                    AgentUtil.sendRequest(deviceId);
                                }
                            }

                            String monName = getMonitorNameByTemplateId(templateId) + " - ";
                            if (monitorType.equals("FILE")) {
                                auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.filemon.delete.success"));
                            } else {
                                auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.foldmon.delete.success"));
                            }
                            auditProps.put("LEVEL", 3);
                            AuditUtil.getInstance().auditEntry(auditProps);
                            } catch (Exception delEx) {
                                delEx.printStackTrace();
                            }
                        }

                    } else {
                        if (operation.equals("edit") || operation.equals("associate")) {
                            updateDevLst.add(deviceId);
                        }
                        // deviceId is a String, so remove(Object) is called and the matching value
                        // is dropped, not an index.
                        deviceList.remove(deviceId);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        //Associates the templates by creating new Entry in the tables.	
        if (deviceList.size() != 0 && !(deviceList.size() == 1 && "".equals(deviceList.get(0)))) {

            // Skipped when the form sent nothing, which arrives as a single empty string.
            assoToAddNewDevices(templateId, deviceList, request.getParameter("monitorType"));

        }
        if ((updateDevLst.size() != 0)) {
            assoToUpdateExistingDevices(templateId, updateDevLst, request.getParameter("monitorType"));
        }
        setDeviceInfo(deviceStrArray, updateDevLst, request);
    }


    /**
     * Link rows of every monitor tied to the template. The criterion on the joined table drops
     * unlinked monitors, so the left join behaves like an inner join here.
     */
    public DataObject getTemplateBasedMonitors(long templateId) throws DataAccessException {
        DataObject dobj = null;
        SelectQuery sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
        sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
        sqi.addSelectColumn(new Column("filemonitorsvstemplateid", "*"));
        sqi.addJoin(new Join("filemonitorsvsmoid", "filemonitorsvstemplateid", new String[]{"filefoldermonitorid"}, new String[]{"monitorId"}, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("filemonitorsvstemplateid", "templateId"), new Long(templateId), QueryConstants.EQUAL));
        dobj = DataAccess.get(sqi);
        return dobj;
    }

    private void assoToUpdateExistingDevices(Long templateId, List updateDevLst, String monitorType) throws Exception, DataAccessException {
        assoToUpdateExistingDevices(templateId, updateDevLst, monitorType, false, 0);
    }

    //update existing monitors for modify monitor configuration
    private void assoToUpdateExistingDevices(Long templateId, List updateDevLst, String monitorType, boolean isFromMonitorProfile, long monitorGroupID) throws Exception, DataAccessException {
        DataObject templateDataObj = null;
        if (isFromMonitorProfile) {
            templateDataObj = getMonitorDetailsDO(monitorType, templateId, monitorGroupID);
        } else {
            templateDataObj = getMonitorDetailsDO(monitorType, templateId);
        }

        if (updateDevLst.size() > 0) {
            for (int i = 0; i < updateDevLst.size(); i++) {
                String deviceId = (String) updateDevLst.get(i);
                Long monitorId = getDeviceBasedMonitors(templateId, Long.parseLong(deviceId));
                DataObject monitorDataObj = getMonitorDetailsDO(monitorType, monitorId);

                updateFileFolderForEachDevice(monitorId, monitorType, templateDataObj, isFromMonitorProfile);
                updateThresholdForEachDevice(monitorDataObj, monitorId, templateId, monitorType, templateDataObj, isFromMonitorProfile);
                if (monitorType.equals("FILE")) {
                    AgentUtil.sendRequest(deviceId);
                }
            }
        }
    }

    private void updateThresholdForEachDevice(DataObject monitorDataObj, Long monitorId, Long templateId, String monitorType, DataObject templateDataObj) throws Exception, DataAccessException {
        updateThresholdForEachDevice(monitorDataObj, monitorId, templateId, monitorType, templateDataObj, false);
    }

    /**
     * Walks a fixed instance list for the monitor type. For each instance it finds the template's
     * threshold row, if any, and lets assocToUpdateThreshold insert, update or delete the device's
     * copy. File monitors then handle their contains check separately. The folder list includes
     * FileContains and FileSize as ordinary common thresholds.
     */
    private void updateThresholdForEachDevice(DataObject monitorDataObj, Long monitorId, Long templateId, String monitorType, DataObject templateDataObj, boolean isFromMonitorProfile) throws Exception, DataAccessException {
        Row thresRow = null;
        Row rearmRow = null;
        Row matchRow;
        String[] threshFileInstance = {"FileExist", "FileSize", "FileAge", "FileModified"};
        String[] threshFolderInstance = {"FolderExist", "FolderSize", "FileCount", "FileContains", "FileSize", "FileAge", "FolderModified"};
        String[] strArray = monitorType.equals("FILE") ? threshFileInstance : threshFolderInstance;

        for (int i = 0; i < strArray.length; i++) {
            thresRow = null;
            rearmRow = null;
            String instance = strArray[i];
            //Threshold association is updated for the device or not in edit/associate operation is checked
            if (isFromMonitorProfile) {
                Row mRow = null;
                if (monitorType.equals("FILE")) {
                    mRow = templateDataObj.getRow("MONITORGROUPTOFILEMONITORS", new Criteria(new Column("MONITORGROUPTOFILEMONITORS", "MONITORID"), templateId, QueryConstants.EQUAL));
                } else {
                    mRow = templateDataObj.getRow("MONITORGROUPTOFOLDERMONITORS", new Criteria(new Column("MONITORGROUPTOFOLDERMONITORS", "MONITORID"), templateId, QueryConstants.EQUAL));
                }
                if (mRow != null) {
                    matchRow = templateDataObj.getRow("MONITORGROUPTHRESHOLDASSOCIATION", new Criteria(new Column("MONITORGROUPTHRESHOLDASSOCIATION", "INSTANCE"), instance, QueryConstants.EQUAL));
                    if (matchRow != null) {
                        matchRow = templateDataObj.getRow("MONITORGROUPTHRESHOLDASSOCIATION", matchRow);
                        if (matchRow != null) {
                            thresRow = templateDataObj.getRow("MONITORGROUPTHRESHOLDVALUES", matchRow);
                        }
                    }
                    assocToUpdateThreshold(thresRow, thresRow, matchRow, monitorDataObj, templateDataObj, monitorId, instance, monitorType, true);
                }
            } else {
                // Template mode matches the template's association by poll id and instance through
                // a probe row, then fetches the linked values row and its rearm row. Both stay
                // null when the template has no such instance.
                matchRow = new Row("COMMONTHRESHOLDASSOCIATION");
                matchRow.set("COMMONPOLLID", templateId);
                matchRow.set("INSTANCE", instance);
                matchRow = templateDataObj.getRow("COMMONTHRESHOLDASSOCIATION", matchRow);
                if (matchRow != null) {
                    thresRow = templateDataObj.getRow("COMMONTHRESHOLDVALUES", matchRow);
                    rearmRow = templateDataObj.getRow("COMMONREARMVALUES", thresRow);
                }

                assocToUpdateThreshold(thresRow, rearmRow, matchRow, monitorDataObj, templateDataObj, monitorId, instance, monitorType);
            }
        }

        // Contains checks are reconciled only for files; in template mode they are found through
        // the FILECONTAINS tables keyed by the template's poll id.
        if (monitorType.equals("FILE")) {
            Row containsRow = null;
            matchRow = null;
            if (isFromMonitorProfile) {
                matchRow = templateDataObj.getRow("MONITORGROUPTHRESHOLDASSOCIATION", new Criteria(new Column("MONITORGROUPTHRESHOLDASSOCIATION", "INSTANCE"), "FileContains", QueryConstants.EQUAL));
                if (matchRow != null) {
                    containsRow = templateDataObj.getRow("MONITORGROUPTHRESHOLDVALUES", matchRow);
                }
            } else {
                matchRow = new Row("FILECONTAINSASSOCIATION");
                matchRow.set("COMMONPOLLID", templateId);
                matchRow = templateDataObj.getRow("FILECONTAINSASSOCIATION", matchRow);
                if (matchRow != null) {
                    containsRow = templateDataObj.getRow("FILECONTAINSVALUES", matchRow);
                }
            }
            assocToUpdateContains(containsRow, matchRow, monitorDataObj, templateDataObj, monitorId, monitorType, isFromMonitorProfile);
        }
    }

    private void assocToUpdateThreshold(Row thresRow, Row rearmRow, Row matchRow, DataObject monitorDataObj, DataObject templateDataObj, Long monitorId, String instance, String monitorType) throws DataAccessException {
        assocToUpdateThreshold(thresRow, rearmRow, matchRow, monitorDataObj, templateDataObj, monitorId, instance, monitorType, false);
    }

    /**
     * Decides per instance by whether the device monitor and the template have a threshold. Both:
     * update the device's values and rearm rows. Only the device: delete its values and status
     * rows. Only the template: add values, rearm, association and status rows in a new object.
     * Neither: nothing. Every write is mirrored to MonitorNotifier with type code 335.
     */
    private void assocToUpdateThreshold(Row thresRow, Row rearmRow, Row matchRow, DataObject monitorDataObj, DataObject templateDataObj, Long monitorId, String instance, String monitorType, boolean isFromMonitorProfile) throws DataAccessException {
        Row checkThresAss = new Row("COMMONTHRESHOLDASSOCIATION");
        checkThresAss.set("COMMONPOLLID", monitorId);
        checkThresAss.set("INSTANCE", instance);
        Row monitorThresh = null;
        Row monitorRearm = null;
        // The device's association is looked up by its own poll id and the instance, inside the
        // monitor's already loaded data object.
        checkThresAss = monitorDataObj.getRow("COMMONTHRESHOLDASSOCIATION", checkThresAss);

        if (checkThresAss != null) {
        monitorThresh = monitorDataObj.getRow("COMMONTHRESHOLDVALUES", checkThresAss);
        monitorRearm = monitorDataObj.getRow("COMMONREARMVALUES", monitorThresh);
        }
        if (monitorThresh != null) {
            if (thresRow != null) { //Update values
                monitorThresh = threshUtil.assocToUpdateCommonThresh(thresRow, monitorThresh);

                monitorDataObj.updateRow(monitorThresh);
                // Exist and Modified instances carry no rearm row, so only their threshold values
                // are updated.
                if (!(instance.equals("FileModified") || instance.equals("FolderModified") || instance.equals("FileExist") || instance.equals("FolderExist"))) {
                    monitorRearm = threshUtil.assocToUpdateCommonRearm(rearmRow, monitorRearm, monitorThresh, isFromMonitorProfile);
                    monitorDataObj.updateRow(monitorRearm);
                }
                // The copy is taken before DataAccess.update, and that copy is what
                // MonitorNotifier receives, with the extra argument 1. The update writes every row
                // changed in monitorDataObj so far.
                DataObject cloneDo = (DataObject) monitorDataObj.clone();
                DataAccess.update(monitorDataObj);
                MonitorNotifier.sendData(cloneDo, 335, 1);
            } else { //Thresh value deleted 
                //Delete threshold
                if ((matchRow = monitorDataObj.getRow("COMMONTHRESHOLDASSOCIATION", checkThresAss)) != null) {
                    // The id to delete is looked up again through threshUtil by monitor, instance
                    // and type. Both the values row and this instance's status row are removed,
                    // and each delete is mirrored.
                    Long commonThresToDel = (Long) threshUtil.getThreshIdForDelete(monitorId, instance, monitorType);
                    DataAccess.delete("COMMONTHRESHOLDVALUES", new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), commonThresToDel, QueryConstants.EQUAL));
                    MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), commonThresToDel, QueryConstants.EQUAL), 335);
                    //delete status
                    DataAccess.delete("filemonitorstatus", new Criteria(new Column("filemonitorstatus", "filemonitorid"), monitorId, QueryConstants.EQUAL).and(new Column("filemonitorstatus", "instance"), instance, QueryConstants.EQUAL, false));
                    MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("filemonitorstatus", "filemonitorid"), monitorId, QueryConstants.EQUAL).and(new Column("filemonitorstatus", "instance"), instance, QueryConstants.EQUAL, false), 335);
                }

            }
        } else {
            if (thresRow != null) {  //insert threshold in device   
                // Rebinding the parameter leaves the caller's monitor data object untouched; the
                // new rows go into an object of their own that is added and sent on its own.
                monitorDataObj = new WritableDataObject();

                //Add row to common threshold table
                monitorThresh = new Row("COMMONTHRESHOLDVALUES");
                monitorThresh = threshUtil.assocToUpdateCommonThresh(thresRow, monitorThresh);
                monitorDataObj.addRow(monitorThresh);

                if (!(instance.equals("FileModified") || instance.equals("FolderModified") || instance.equals("FileExist") || instance.equals("FolderExist"))) {

                    //Add row to common rearm table
                    monitorRearm = new Row("COMMONREARMVALUES");
                    monitorRearm = threshUtil.assocToUpdateCommonRearm(rearmRow, monitorRearm, monitorThresh, isFromMonitorProfile);
                    monitorDataObj.addRow(monitorRearm);
                }

                //Add row to common threshold association table
                Row rowThreshAssociation = new Row("COMMONTHRESHOLDASSOCIATION");
                rowThreshAssociation = threshUtil.insertThresholdAssociation(rowThreshAssociation, monitorThresh.get("COMMONTHRESHOLDID"), monitorId, instance);
                monitorDataObj.addRow(rowThreshAssociation);

                addFileMonitorStatus(monitorDataObj, monitorId, instance);

                DataAccess.add(monitorDataObj);
                MonitorNotifier.sendData(monitorDataObj, 335);
            }
        }
    }

    private void assocToUpdateContains(Row containsRow, Row matchRow, DataObject monitorDataObj, DataObject templateDataObj, Long monitorId, String monitorType) throws DataAccessException {
        assocToUpdateContains(containsRow, matchRow, monitorDataObj, templateDataObj, monitorId, monitorType, false);
    }

    /**
     * Same insert, update or delete rule as assocToUpdateThreshold, applied to the single
     * FileContains check of a file monitor. In profile mode the presence of any group contains row
     * counts as the template having a check, even when containsRow is null.
     */
    private void assocToUpdateContains(Row containsRow, Row matchRow, DataObject monitorDataObj, DataObject templateDataObj, Long monitorId, String monitorType, boolean isFromMonitorProfile) throws DataAccessException {
        Row monitorGroupFileContainsRow = null;
        if (isFromMonitorProfile) {
            monitorGroupFileContainsRow = templateDataObj.getRow("MONITORGROUPFILECONTAINS");
        }
        Row checkContainsAss = new Row("FILECONTAINSASSOCIATION");
        checkContainsAss.set("COMMONPOLLID", monitorId);
        Row monitorContains = null;

        //check fileContains already configured or not              
        checkContainsAss = monitorDataObj.getRow("FILECONTAINSASSOCIATION", checkContainsAss);
        if (checkContainsAss != null) {
            monitorContains = monitorDataObj.getRow("FILECONTAINSVALUES", checkContainsAss);
        }
        if (monitorContains != null) {
            if ((containsRow != null) || (monitorGroupFileContainsRow != null)) { //Update values
                monitorContains = threshUtil.assocToUpdateFileContains(containsRow, monitorContains, isFromMonitorProfile, monitorGroupFileContainsRow);
                monitorDataObj.updateRow(monitorContains);
                // The clone is sent to the remote side, as in the threshold update.
                DataObject cloneDo = (DataObject) monitorDataObj.clone();
                DataAccess.update(monitorDataObj);
                MonitorNotifier.sendData(cloneDo, 335, 1);
            } else { //Contains Value Deleted
                //delete contains value
                if ((matchRow = monitorDataObj.getRow("FILECONTAINSASSOCIATION", checkContainsAss)) != null) {
                    // Removes the contains values row and the FileContains status row, mirroring
                    // both deletes.
                    Long containsToDel = (Long) threshUtil.getThreshIdForDelete(monitorId, "FileContains", monitorType);
                    DataAccess.delete("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), containsToDel, QueryConstants.EQUAL));
                    MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), containsToDel, QueryConstants.EQUAL), 335);
                    DataAccess.delete("filemonitorstatus", new Criteria(new Column("filemonitorstatus", "filemonitorid"), monitorId, QueryConstants.EQUAL).and(new Column("filemonitorstatus", "instance"), "FileContains", QueryConstants.EQUAL, false));
                    MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("filemonitorstatus", "filemonitorid"), monitorId, QueryConstants.EQUAL).and(new Column("filemonitorstatus", "instance"), "FileContains", QueryConstants.EQUAL, false), 335);
                }
            }
        } else if ((containsRow != null) || (monitorGroupFileContainsRow != null)) {  //insert contains value in device   
            // A new object is built so the insert does not mix with rows of the caller's data
            // object.
            monitorDataObj = new WritableDataObject();

            //Add row to monitor's contains value table
            monitorContains = new Row("FILECONTAINSVALUES");
            monitorContains = threshUtil.assocToUpdateFileContains(containsRow, monitorContains, isFromMonitorProfile, monitorGroupFileContainsRow);
            monitorDataObj.addRow(monitorContains);

            //Add to contains association
            Row rowContainsAssociation = new Row("FILECONTAINSASSOCIATION");
            rowContainsAssociation = threshUtil.insertFileContainsAssociation(rowContainsAssociation, monitorContains.get("FILECONTAINSID"), monitorId);
            monitorDataObj.addRow(rowContainsAssociation);

            addFileMonitorStatus(monitorDataObj, monitorId, "FileContains");

            DataAccess.add(monitorDataObj);
            MonitorNotifier.sendData(monitorDataObj, 335);
        }
    }

    //get the monitor id of the device associated with the template
    public Long getDeviceBasedMonitors(long templateId, long deviceId) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
        sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
        sqi.addSelectColumn(new Column("filemonitorsvstemplateid", "*"));
        sqi.addJoin(new Join("filemonitorsvsmoid", "filemonitorsvstemplateid", new String[]{"filefoldermonitorid"}, new String[]{"monitorId"}, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("filemonitorsvstemplateid", "templateId"), new Long(templateId), QueryConstants.EQUAL).and(new Column("filemonitorsvsmoid", "deviceid"), new Long(deviceId), QueryConstants.EQUAL));
        if (!DataAccess.get(sqi).isEmpty()) {
            return (Long) DataAccess.get(sqi).getFirstValue("filemonitorsvsmoid", "filefoldermonitorid");
        }
        return null;
    }

    /**
     * Maps template id to monitor id, both as strings, for the monitors on one device that came
     * from templates. When one template has several monitors on the device, the last one read
     * wins.
     */
    public Map getMonitorVsTemplateMapForDevice(long moId) {
        Map toReturn = new HashMap();
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        String queryToExecute = "select * from filemonitorsvsmoid a inner join filemonitorsvstemplateid b on a.filefoldermonitorid = b.monitorid where deviceid=?";
        try {
            prepareStmtCriteriaAction = NmsUtil.relapi.getPreparedStatementID(queryToExecute);
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtCriteriaAction);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, moId);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            while (rs.next()) {
                toReturn.put(rs.getString("TEMPLATEID"), rs.getString("MONITORID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    // Deletes the alarms raised for the monitor's entities
    public void deleteMonitorsAndAlarms(Long monitorId) throws Exception {
        long deviceId = updateErrorStatus(monitorId);
        String[] entity = {"FileMonitor_FileSize_" + monitorId, "FileMonitor_FileAge_" + monitorId,
            "FileMonitor_FileExist_" + monitorId, "FileMonitor_FileModified_" + monitorId,
            "FolderMonitor_FolderExist_" + monitorId, "FolderMonitor_FolderSize_" + monitorId,
            "FolderMonitor_FileCount_" + monitorId, "FolderMonitor_FileContains_" + monitorId,
            "FolderMonitor_FolderModified_" + monitorId, "FolderMonitor_FileAge_" + monitorId,
            "FolderMonitor_FileSize_" + monitorId, "FileFolderMonitor_ErrorMsg_" + deviceId, "FileMonitor_FileContains_" + monitorId};
        AlertAPI api = null;
        try {
            api = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
        } catch (Exception e) {
            throw new Exception(e);
        }
        for (int i = 0; i < entity.length; i++) {
            Alert alert = null;
            try {
                alert = api.checkOutIfAvailable(entity[i]);
                if (alert != null) {
                    api.deleteAlert(alert, true);
                    OpManagerServerUtil.sendNotification(entity[i], 38, null, "rmiuser", null);
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
    }
	
	/**
	 * Same alarm clean-up as deleteMonitorsAndAlarms for several monitors of one device, with the
	 * device id given by the caller and no status reset. The device-level ErrorMsg alarm is
	 * checked again for each id, but only the first check can find it. The first failure stops the
	 * whole run.
	 */
	public void bulkDeleteMonitorsAndAlarms(Object[] monitorIdsToDelete, long deviceId) throws Exception{
		AlertAPI api = null;
		try{
			api = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
		}catch(Exception ex){
			throw new Exception(ex);
		}
		for(int j = 0; j < monitorIdsToDelete.length; j++){
			long monitorId = Long.parseLong(monitorIdsToDelete[j].toString());
			String[] entity =new String[]{ 
					"FileMonitor_FileSize_" + monitorId,
					"FileMonitor_FileAge_" + monitorId,
					"FileMonitor_FileExist_" + monitorId,
					"FileMonitor_FileModified_" + monitorId,
					"FolderMonitor_FolderExist_" + monitorId,
					"FolderMonitor_FolderSize_" + monitorId,
					"FolderMonitor_FileCount_" + monitorId,
					"FolderMonitor_FileContains_" + monitorId,
					"FolderMonitor_FolderModified_" + monitorId,
					"FolderMonitor_FileAge_" + monitorId,
					"FolderMonitor_FileSize_" + monitorId,
					"FileFolderMonitor_ErrorMsg_" + deviceId ,
					"FileMonitor_FileContains_" + monitorId};
			for(int i = 0 ; i < entity.length; i++){
				Alert alert = null;
				try{
					alert = api.checkOutIfAvailable(entity[i]);
					if(alert!=null)
					{
						api.deleteAlert(alert, true);
						OpManagerServerUtil.sendNotification(entity[i], 38,
						null, "rmiuser", null);
					}
				}catch(Exception ex){
					throw new Exception(ex);
				}
			}
		}
	}
	
	/**
	 * Looks up the monitor's device, then resets the ErrorMsg status row of every file and folder
	 * monitor on that device to status 5, failure count 0 and error code 0. Returns the device id,
	 * or -1 when the monitor has no link; with -1 both lists come back empty and nothing is reset.
	 */
	public long updateErrorStatus(Long monitorId){
		
		SelectQuery sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
		sqi.addSelectColumn(new Column("filemonitorsvsmoid","*"));
		sqi.setCriteria(new Criteria(new Column("filemonitorsvsmoid","filefoldermonitorid"), monitorId,QueryConstants.EQUAL));
		long deviceId = -1;
		try{
			if (!DataAccess.get(sqi).isEmpty()) {

				deviceId = (Long) DataAccess.get(sqi).getFirstValue(
						"filemonitorsvsmoid", "deviceid");
			}
			
			int status = 5;
			int failureCount = 0;
			int errorCode = 0;
			
		   List fileList = getFileDetails(deviceId);
		   if(!fileList.isEmpty()){
			   Iterator itr = fileList.iterator();
			   while(itr.hasNext()){
				   Properties fileProp = (Properties) itr.next();
                    long monId = Long.parseLong(fileProp.getProperty("filemonitorid"));
				    updateFileMonitorStatus(monId, "ErrorMsg", status, failureCount, errorCode);

			   }
		   }
		   
		    List folderList = getFolderDetails(deviceId);
		   
		   if(!folderList.isEmpty()){
			   Iterator itr = folderList.iterator();
			   while(itr.hasNext()){
				   Properties folderProp = (Properties) itr.next();
				   long monId = Long.parseLong(folderProp.getProperty("foldermonitorid"));
				   updateFileMonitorStatus(monId, "ErrorMsg", status, failureCount, errorCode);

			   }
		   }
		   
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		   return deviceId;
	}
	
	/**
	 * Removes a monitor's threshold data. It deletes the threshold values and contains values
	 * named by its associations, then its COMMONPOLLEDDATAID row, then drops it from the poller's
	 * runnables, mirroring each delete to MonitorNotifier. When contains checks existed and the
	 * device is known, the device also gets an agent request.
	 */
	public void deleteThreshold(Long id) throws DataAccessException {
		DataObject delDO = DataAccess.get("COMMONTHRESHOLDASSOCIATION", new Criteria(new Column("COMMONTHRESHOLDASSOCIATION", "COMMONPOLLID"), id, QueryConstants.EQUAL));
		if (!delDO.isEmpty()) {
			for (Iterator itr = delDO.getRows("COMMONTHRESHOLDASSOCIATION"); itr.hasNext();) {
				Row delRow = (Row) itr.next();
				DataAccess.delete("COMMONTHRESHOLDVALUES", new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), delRow.get("COMMONASSOCIATIONID"), QueryConstants.EQUAL));
				MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), delRow.get("COMMONASSOCIATIONID"), QueryConstants.EQUAL), 335);
			}
		}
		DataObject delDO1 = DataAccess.get("FILECONTAINSASSOCIATION", new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"), id, QueryConstants.EQUAL));
		if (!delDO1.isEmpty()) {
			for (Iterator itr = delDO1.getRows("FILECONTAINSASSOCIATION"); itr.hasNext();) {
				Row delRow = (Row) itr.next();
				DataAccess.delete("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), delRow.get("FILEASSOCIATIONID"), QueryConstants.EQUAL));
				MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), delRow.get("FILEASSOCIATIONID"), QueryConstants.EQUAL), 335);
			}
			long deviceId = getDeviceIdFromMonitorId(id);
			if(deviceId != -1){
				AgentUtil.getInstance().sendRequest(Long.toString(deviceId));
			}
		}
		DataAccess.delete("COMMONPOLLEDDATAID", new Criteria(new Column("COMMONPOLLEDDATAID", "COMMONPOLLID"), id, QueryConstants.EQUAL));
		fileMonPollOper.deleteFromRunnable(id);
		MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONPOLLEDDATAID", "COMMONPOLLID"), id, QueryConstants.EQUAL), 335);
	}
	
	/**
	 * Batch form of deleteThreshold for many monitor ids. It collects every threshold and contains
	 * id first, then deletes each table with one IN criterion. No agent requests are sent here.
	 */
	public void bulkDeleteThreshold(Object[] ids) throws DataAccessException {
		DataObject delDO = DataAccess.get("COMMONTHRESHOLDASSOCIATION", new Criteria(new Column("COMMONTHRESHOLDASSOCIATION", "COMMONPOLLID"), ids, QueryConstants.IN));
		List commonThresholdIds = new ArrayList();
		if (!delDO.isEmpty()) {
			for (Iterator itr = delDO.getRows("COMMONTHRESHOLDASSOCIATION"); itr.hasNext();) {
				Row delRow = (Row) itr.next();
				commonThresholdIds.add(delRow.get("COMMONASSOCIATIONID"));
			}
		}
		DataAccess.delete("COMMONTHRESHOLDVALUES", new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), commonThresholdIds.toArray(), QueryConstants.IN));
		MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), commonThresholdIds.toArray(), QueryConstants.IN), 335);
		DataObject delDO1 = DataAccess.get("FILECONTAINSASSOCIATION", new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"), ids, QueryConstants.IN));
		List fileContainsIds = new ArrayList();
		if (!delDO1.isEmpty()) {
			for (Iterator itr = delDO1.getRows("FILECONTAINSASSOCIATION"); itr.hasNext();) {
				Row delRow = (Row) itr.next();
				fileContainsIds.add(delRow.get("FILEASSOCIATIONID"));
			}
		}
		DataAccess.delete("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), fileContainsIds.toArray(), QueryConstants.IN));
		MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), fileContainsIds.toArray(), QueryConstants.IN), 335);
		DataAccess.delete("COMMONPOLLEDDATAID", new Criteria(new Column("COMMONPOLLEDDATAID", "COMMONPOLLID"), ids, QueryConstants.IN));
		fileMonPollOper.deleteFromRunnable(ids);
		MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONPOLLEDDATAID", "COMMONPOLLID"), ids, QueryConstants.IN), 335);
	}
	
	/**
	 * Device id of a monitor, or -1 when no link row exists or the lookup fails.
	 */
	public long getDeviceIdFromMonitorId(Long monitorId) {

		SelectQuery sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
		sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
		sqi.setCriteria(new Criteria(new Column("filemonitorsvsmoid",
				"filefoldermonitorid"), monitorId, QueryConstants.EQUAL));
		long deviceId = -1;
		try {
			if (!DataAccess.get(sqi).isEmpty()) {

				deviceId = (Long) DataAccess.get(sqi).getFirstValue(
						"filemonitorsvsmoid", "deviceid");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return deviceId;
	}
	
	/**
	 * Adds monitors from several templates to the one device named by the deviceName request
	 * parameter. All rows go into one object that is added, sent to MonitorNotifier and polled
	 * after the loop, even when no template was given. An audit entry is written for each template
	 * that was staged. An agent-monitored device receives one agent request for the whole file
	 * batch.
	 */
	public void assoFromDevice(String[] templateArray,
			HttpServletRequest request) throws Exception, DataAccessException {
		DataObject addDO = new WritableDataObject();
		List templateList = new ArrayList(Arrays.asList(templateArray));

		String monitorType = request.getParameter("monitorType");
		DataObject dObj = null;
		 String userName= (String)request.getSession().getAttribute("userName");
         Properties auditProps=new Properties();
         if(templateList.size()>0)
         {
		try {
		auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
         auditProps.put("MOID",MODBUtil.getInstance().getMoID(request.getParameter("deviceName"))+"");
         auditProps.put("LEVEL",3);
        					
			for (int i = 0; i < templateList.size(); i++) {
				Long templateId = Long.valueOf((String) templateList.get(i));

				// Template details are loaded per template, because each template's rows are
				// copied separately onto the same device.
				dObj = getMonitorDetailsDO(monitorType, templateId);
				addMonitorForEachDevice(templateId, MODBUtil.getInstance()
						.getMoID(request.getParameter("deviceName")),
						monitorType, dObj, addDO);
				
				 String monName=getMonitorNameByTemplateId(templateId)+" - ";
	               auditProps.put("TIME",System.currentTimeMillis()+"");
	             if(monitorType.equals("FILE")){
	               auditProps.put("DESCRIPTION",(monName+NmsUtil.GetString("webclient.audit.filemon.associate.success")));
	             }else{
	                 auditProps.put("DESCRIPTION",(monName+NmsUtil.GetString("webclient.audit.foldmon.associate.success")));
	             }
	               AuditUtil.getInstance().auditEntry(auditProps);	
				
			}
			
			if (monitorType.equals("FILE")){
				boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(request.getParameter("deviceName"));
				if(isAgentDevice){
					AgentUtil.sendRequestbyMoName(request.getParameter("deviceName"));
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			auditProps.put("DESCRIPTION",templateList+" - "+NmsUtil.GetString("webclient.audit.filefolder.monitor.associate.failure"));
            auditProps.put("LEVEL",1);
			
		}
       }
		DataAccess.add(addDO);
		MonitorNotifier.sendData(addDO, 335);
				if (monitorType.equals("FILE")) {
					fileMonPollOper.pollFileProperties(addDO);
				} else {
					fileMonPollOper.pollFolderProperties(addDO);
				}

	}

	/**
	 * Name of the template with this id, or null when it does not exist or the query fails.
	 * Callers append " - " to build audit text.
	 */
	public  static String  getMonitorNameByTemplateId(Long templateId)
    {
         String toRet=null;
        try {
            SelectQuery sq=new SelectQueryImpl(new Table("filemonitortemplates"));
            sq.addSelectColumn(new Column("filemonitortemplates","*"));
            sq.setCriteria(new Criteria(new Column("filemonitortemplates","filefoldermonitorid"),templateId,QueryConstants.EQUAL));
            DataObject dobj=DataAccess.get(sq);
            if(!dobj.isEmpty())
            {
                Row row=dobj.getRow("filemonitortemplates");
                toRet=(String)row.get("templatename");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
	
	/**
	 * Loads the device's monitors of one type together with their template links. The inner join
	 * with the monitor table keeps only monitors of the requested type.
	 */
	public DataObject getAddedTemplatesDO(Long deviceId, String monitorType)
			throws Exception {
		String tableName = "", columnName = "";
		if (monitorType.equals("FILE")) {
			tableName = "filemonitors";
			columnName = "filemonitorid";
		} else {
			tableName = "foldermonitors";
			columnName = "foldermonitorid";
		}
		SelectQuery selQ = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
		selQ.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
		selQ.addSelectColumn(new Column("filemonitorsvstemplateid", "*"));
		selQ.addSelectColumn(new Column(tableName, "*"));

		selQ.addJoin(new Join("filemonitorsvsmoid", "filemonitorsvstemplateid",
				new String[] { "filefoldermonitorid" },
				new String[] { "monitorId" }, Join.LEFT_JOIN));
		selQ.addJoin(new Join("filemonitorsvstemplateid", tableName,
				new String[] { "monitorId" }, new String[] { columnName },
				Join.INNER_JOIN));
		selQ.setCriteria(new Criteria(new Column("filemonitorsvsmoid",
				"deviceid"), deviceId, QueryConstants.EQUAL));
		return DataAccess.get(selQ);
	}

	/**
	 * API form of assoFromDevice taking a device id and template id strings. Monitors are added
	 * and stored first. Then each template gets an audit entry, and a failed entry is ignored.
	 * Last, the rows go to MonitorNotifier and the poller. An empty list still runs the add, the
	 * notice and the polling with no rows.
	 */
	public void assoFromDevice(Long deviceId, List templates, String monitorType)
			throws Exception {
		DataObject addDO = new WritableDataObject();
		DataObject dO = null;
		if (!templates.isEmpty()) {
			for (int i = 0; i < templates.size(); i++) {
				Long templateId = Long.valueOf((String) templates.get(i));
				dO = getMonitorDetailsDO(monitorType, templateId);
				addMonitorForEachDevice(templateId, deviceId, monitorType, dO,
						addDO);
			}
		}
		DataAccess.add(addDO);
		String desc="";
		if (monitorType.equals("FILE")) {
		    desc =" - "+ NmsUtil.GetString("webclient.audit.filemon.associate.success");
		} else if(monitorType.equals("FOLDER")) {
			desc =" - "+ NmsUtil.GetString("webclient.audit.foldmon.associate.success");;
		}
		Properties auditProps=new Properties();
        auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
        
        Properties auditMap = (Properties)APIThreadLocal.get();
		// Audit user and address fall back to "System" and this host's canonical name when no
		// thread-local audit data exists, or when it holds neither USERNAME nor CLIENTADDRESS. A
		// map holding only one of the two keys keeps the caller's values.
		if(auditMap == null || (auditMap != null && !auditMap.containsKey("USERNAME") && !(auditMap.containsKey("CLIENTADDRESS")) )){
			auditProps.put("USERNAME", "System");
			auditProps.put("CLIENTADDRESS",InetAddress.getLocalHost().getCanonicalHostName());
		}
		auditProps.put("MOID",deviceId.toString());
		auditProps.put("LEVEL",3);
        
		for(int i = 0; i < templates.size(); i++){
		    Long templateId = Long.valueOf(templates.get(i).toString());
		    try{
            String monDesc=getMonitorNameByTemplateId(templateId)+desc;
            auditProps.put("DESCRIPTION",monDesc);
            auditProps.put("TIME",System.currentTimeMillis()+"");
            AuditUtil.getInstance().auditEntry(auditProps);
		    }catch(Exception e){
		        
		    }
		}
		
		MonitorNotifier.sendData(addDO, 335);
		if (monitorType.equals("FILE")) {

			fileMonPollOper.pollFileProperties(addDO);
		} else {
			fileMonPollOper.pollFolderProperties(addDO);
		}
	}
	
	private void updateFileFolderForEachDevice(Long monitorId,
			String monitorType, DataObject templDataObject)
			throws DataAccessException {

		updateFileFolderForEachDevice(monitorId, monitorType, templDataObject,false);
	}

	/**
	 * Copies interval, protocol and, for folders, subfolder, wildcard and alert basis from the
	 * template's first monitor row onto one device monitor, leaving name and path unchanged. In
	 * profile mode every value except protocol comes from the group row. The update query is then
	 * sent to MonitorNotifier.
	 */
	private void updateFileFolderForEachDevice(Long monitorId,
			String monitorType, DataObject templDataObject,boolean isFromMonitorProfile)
			throws DataAccessException {

		UpdateQuery updateMon = null;

		if (monitorType.equals("FILE")) {
			updateMon = new UpdateQueryImpl("filemonitors");

			updateMon.setCriteria(new Criteria(new Column("filemonitors",
					"filemonitorid"), monitorId, QueryConstants.EQUAL));

			updateMon.setUpdateColumn("filemonitorid", monitorId);
			if(isFromMonitorProfile){
			   updateMon.setUpdateColumn("pollinterval", (Integer) templDataObject.getFirstValue("MONITORGROUPTOFILEMONITORS", "POLLINTERVAL"));	
			}else{
			updateMon.setUpdateColumn("pollinterval", (Integer) templDataObject
					.getFirstValue("filemonitors", "pollinterval"));
			}
			updateMon.setUpdateColumn("protocolid", (Long) templDataObject
					.getFirstValue("filemonitors", "protocolid"));
		} else {
			updateMon = new UpdateQueryImpl("foldermonitors");

			updateMon.setCriteria(new Criteria(new Column("foldermonitors",
					"foldermonitorid"), monitorId, QueryConstants.EQUAL));

			updateMon.setUpdateColumn("foldermonitorid", monitorId);

			updateMon.setUpdateColumn("protocolid", (Long) templDataObject
					.getFirstValue("foldermonitors", "protocolid"));
			if(isFromMonitorProfile){
				updateMon.setUpdateColumn("subfolder", (Boolean)templDataObject.getFirstValue("MONITORGROUPTOFOLDERMONITORS", "SUBFOLDER"));
				updateMon.setUpdateColumn("pollinterval", (Integer)templDataObject.getFirstValue("MONITORGROUPTOFOLDERMONITORS", "POLLINTERVAL"));
				updateMon.setUpdateColumn("wildcard", (String)templDataObject.getFirstValue("MONITORGROUPTOFOLDERMONITORS", "WILDCARD"));
				updateMon.setUpdateColumn("basedon", (Integer)templDataObject.getFirstValue("MONITORGROUPTOFOLDERMONITORS", "BASEDON"));
			}else{
			updateMon.setUpdateColumn("subfolder", (Boolean) templDataObject
					.getFirstValue("foldermonitors", "subfolder"));
			updateMon.setUpdateColumn("pollinterval", (Integer) templDataObject
					.getFirstValue("foldermonitors", "pollinterval"));
			updateMon.setUpdateColumn("wildcard", (String) templDataObject.getFirstValue("foldermonitors", "wildcard"));
			updateMon.setUpdateColumn("basedon", (Integer) templDataObject.getFirstValue("foldermonitors", "basedon"));
			}
		}
		DataAccess.update(updateMon);
		MonitorNotifier.sendUpdateQuery(updateMon, 335);

	}

    /**
     * Deletes a template's threshold values, contains values and poll-data row, sending each
     * delete through GetModuleListener with "delete" and 331. Unlike deleteThreshold it neither
     * touches the poller nor sends agent requests. Only DataAccessException is caught.
     */
    public void deleteTemplate(Long tempToDel){
        try {
            DataObject delDO = DataAccess.get("COMMONTHRESHOLDASSOCIATION",new Criteria(new Column("COMMONTHRESHOLDASSOCIATION","COMMONPOLLID"),tempToDel,QueryConstants.EQUAL));
            if (!delDO.isEmpty()) {
                Iterator itr = delDO.getRows("COMMONTHRESHOLDASSOCIATION");
                while (itr.hasNext()) {
                    Row delRow = (Row) itr.next();
                    DataAccess.delete("COMMONTHRESHOLDVALUES", new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), delRow.get("COMMONASSOCIATIONID"), QueryConstants.EQUAL));
                    com.adventnet.me.opmanager.server.util.GetModuleListener.getInstance().sendData("delete",(new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), delRow.get("COMMONASSOCIATIONID"), QueryConstants.EQUAL)),331,null);
                }
            }
            DataObject delDO1 = DataAccess.get("FILECONTAINSASSOCIATION",new Criteria(new Column("FILECONTAINSASSOCIATION","COMMONPOLLID"),tempToDel,QueryConstants.EQUAL));
            if (!delDO1.isEmpty()) {
                Iterator itr = delDO1.getRows("FILECONTAINSASSOCIATION");
                while (itr.hasNext()) {
                    Row delRow = (Row) itr.next();
                    DataAccess.delete("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), delRow.get("FILEASSOCIATIONID"), QueryConstants.EQUAL));
                    com.adventnet.me.opmanager.server.util.GetModuleListener.getInstance().sendData("delete",(new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), delRow.get("FILEASSOCIATIONID"), QueryConstants.EQUAL)),331,null);
                }
            }
            DataAccess.delete("COMMONPOLLEDDATAID",new Criteria(new Column("COMMONPOLLEDDATAID","COMMONPOLLID"),tempToDel,QueryConstants.EQUAL));
            com.adventnet.me.opmanager.server.util.GetModuleListener.getInstance().sendData("delete",(new Criteria(new Column("COMMONPOLLEDDATAID","COMMONPOLLID"),tempToDel,QueryConstants.EQUAL)),331,null);
            String s = "Template Deleted Successfully";
        } catch (com.adventnet.persistence.DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    /**
     * Checks whether a monitor of that type already uses the name. Templates live in the same
     * tables, so a template name also counts as taken.
     */
    public boolean isMonitorNamePresent(String monName, String monType)throws DataAccessException{
        String tblName = ((monType.equals("FILE")) ? "filemonitors" : "foldermonitors");
        DataObject monDO = DataAccess.get(tblName,new Criteria(new Column(tblName, "monitorname"), monName, QueryConstants.EQUAL, false));
        if (!monDO.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Resets the status row named by an alarm entity to clear. "FileMonitor_FileSize_42" splits
     * into ["FileMonitor", "FileSize", "42"]. The loop reads type, instance and id in one pass,
     * and that row is set to status 5 with zero failures and error code 0. When the name holds
     * more parts, the last group of three wins. A parse failure is printed and nothing is updated.
     */
    public void clearOrDeleteAlarm(String entityStr) {
        String[] tokens = splitStrPat.split(entityStr);
        String monType = null;
        String instance = null;
        long monitorId = -1;
        try {
            for (int i = 0; i < tokens.length; i++) {
                monType = tokens[i++];
                instance = tokens[i++];
                monitorId = Long.parseLong(tokens[i]);
            }
            int status = 5;
            int failureCount = 0;
            int errorCode = 0;
            updateFileMonitorStatus(monitorId, instance, status, failureCount, errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets status, failure count and error code on the row for one monitor and instance, then
     * sends the same update to MonitorNotifier. A missing row simply matches nothing.
     */
    public void updateFileMonitorStatus(long monitorId, String instance, int status, int failureCount, int errorCode) {
        try {
            UpdateQuery updateStatus = new UpdateQueryImpl("filemonitorstatus");
            updateStatus.setCriteria(new Criteria(new Column("filemonitorstatus", "filemonitorid"), monitorId, QueryConstants.EQUAL).and(new Column("filemonitorstatus", "instance"), instance, QueryConstants.EQUAL));
            updateStatus.setUpdateColumn("filemonitorid", monitorId);
            updateStatus.setUpdateColumn("instance", instance);
            updateStatus.setUpdateColumn("status", status);
            updateStatus.setUpdateColumn("failurecount", failureCount);
            updateStatus.setUpdateColumn("errorcode", errorCode);
            DataAccess.update(updateStatus);
            MonitorNotifier.sendUpdateQuery(updateStatus, 335);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a file monitor's details, as loaded by getMonitorDetailsDO with "FILE", into the field
     * values of the edit form. The contains check comes from the FILECONTAINS tables. Common
     * thresholds are mapped by instance name, and unknown instance names add nothing.
     */
    public Map getFileMonitorThreshold(DataObject editDO) throws Exception {
        Map toReturn = new HashMap();
        SeverityInfo sevInfo = SeverityInfo.getInstance();
        Iterator itrFileContainsThresh = editDO.getRows("FILECONTAINSASSOCIATION");
        while (itrFileContainsThresh.hasNext()) {
            Row fileContainsAssocRow = (Row) itrFileContainsThresh.next();
            Iterator fileContainsThresRows = null;
            Row fileContainsThresRow = null;
            long fileContainsId = ((Long) fileContainsAssocRow.get("FILEASSOCIATIONID")).longValue();
            if ((fileContainsThresRows = editDO.getRows("FILECONTAINSVALUES", (new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), new Long(fileContainsId), QueryConstants.EQUAL)))).hasNext()) {
                fileContainsThresRow = (Row) fileContainsThresRows.next();
                // With more than one contains row, the last one read fills the form.
                toReturn.put("fileContains", (String) fileContainsThresRow.get("STRINGVALUE"));
                boolean matchCase = ((Boolean) fileContainsThresRow.get("MATCHCASE")).booleanValue();
                String matchCaseStr = "false";
                if (matchCase == true) {
                    matchCaseStr = "true";
                }
                toReturn.put("chkMatchCase", matchCaseStr);
                toReturn.put("fileSearchSeverity", sevInfo.getName((Integer) fileContainsThresRow.get("SEVERITY")));
                toReturn.put("fileSearchAlarmMessage", (String) fileContainsThresRow.get("MESSAGE"));
                toReturn.put("fileSearchConsecutiveTimes", (((Integer) fileContainsThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                toReturn.put("monitorFileSearch", "true");
            }
        }
        Iterator itrCommonThresh = editDO.getRows("COMMONTHRESHOLDASSOCIATION");
        while (itrCommonThresh.hasNext()) {
            Row commonAssocRow = (Row) itrCommonThresh.next();
            Iterator commonThresRows = null;
            Row commonThresRow = null;
            String dropDownVal = null;
            int choice = 0;
            long commonAssociateId = ((Long) commonAssocRow.get("COMMONASSOCIATIONID")).longValue();
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileExist")) {
                choice = 1;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileSize")) {
                choice = 2;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileAge")) {
                choice = 3;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileModified")) {
                choice = 4;
            }
            switch (choice) {
                case 1:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        // A stored value of exactly 2.0 selects option "2", any other value option
                        // "1".
                        dropDownVal = (((Double) commonThresRow.get("THRESHOLDVALUES")).compareTo(new Double(2.0D)) == 0) ? "2" : "1";
                        toReturn.put("fileExistanceThresholdType", dropDownVal);
                        toReturn.put("fileExistanceSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("fileExistAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileExistConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                        toReturn.put("monitorFileExist", "true");
                    }
                    break;
                case 2:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        if ((String) commonThresRow.get("THRESHOLDCONDITION") != null) {
                            toReturn.put("fileSizeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        }
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("fileSizeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        // The stored size is turned back into the user's units through
                        // restoreConversionData, using the saved unit string.
                        toReturn.put("fileSizeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FileSize", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("fileSizeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("fileSizeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileSizeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 3:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        if ((String) commonThresRow.get("THRESHOLDCONDITION") != null) {
                            toReturn.put("fileAgeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        }
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("fileAgeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        toReturn.put("fileAgeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FileAge", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("fileAgeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("fileAgeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileAgeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 4:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("fileLastModifiedDateSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        // A Modified threshold only has to exist to tick the checkbox; its values
                        // are not shown.
                        toReturn.put("chkModified", "checked");
                        toReturn.put("fileLastModifiedAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileLastModifiedConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
            }

        }
        return toReturn;
    }

    /**
     * Folder counterpart of getFileMonitorThreshold, mapping seven instance names to edit-form
     * keys. FileContains is read here as a common threshold rather than from the FILECONTAINS
     * tables.
     */
    public Map getFolderMonitorThreshold(DataObject editDO) throws Exception {
        Map toReturn = new HashMap();
        SeverityInfo sevInfo = SeverityInfo.getInstance();
        Iterator itrCommonThresh = editDO.getRows("COMMONTHRESHOLDASSOCIATION");
        while (itrCommonThresh.hasNext()) {
            Row commonAssocRow = (Row) itrCommonThresh.next();
            Iterator commonThresRows = null;
            Row commonThresRow = null;
            String dropDownVal = null;
            int choice = 0;
            long commonAssociateId = ((Long) commonAssocRow.get("COMMONASSOCIATIONID")).longValue();
            if (((String) commonAssocRow.get("INSTANCE")).equals("FolderExist")) {
                choice = 1;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FolderSize")) {
                choice = 2;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileCount")) {
                choice = 3;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileContains")) {
                choice = 4;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileSize")) {
                choice = 5;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FileAge")) {
                choice = 6;
            }
            if (((String) commonAssocRow.get("INSTANCE")).equals("FolderModified")) {
                choice = 7;
            }
            switch (choice) {
                case 1:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        // Exactly 2.0 selects folder option "4", anything else "3".
                        dropDownVal = (((Double) commonThresRow.get("THRESHOLDVALUES")).compareTo(new Double(2.0D)) == 0) ? "4" : "3";
                        toReturn.put("folderExistanceThresholdType", dropDownVal);
                        toReturn.put("folderExistanceSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("folderExistAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("folderExistConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                        toReturn.put("monitorFolderExist", "true");
                    }
                    break;
                case 2:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("folderSizeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("folderSizeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        toReturn.put("folderSizeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FolderSize", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("folderSizeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("folderSizeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("folderSizeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 3:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("fileCountThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        // Rounding mode 1 of setScale is BigDecimal.ROUND_DOWN, so a stored 12.7
                        // is shown as "12" and 12.0 as "12".
                        BigDecimal value = new BigDecimal(Double.toString(((Double) commonThresRow.get("THRESHOLDVALUES")).doubleValue()));
                        toReturn.put("fileCountThresholdVal", value.setScale(0, 1).toString());
                        toReturn.put("fileCountSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("fileCountAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("fileCountConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 4:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        dropDownVal = (((Double) commonThresRow.get("THRESHOLDVALUES")).compareTo(new Double(2.0D)) == 0) ? "2" : "1";
                        toReturn.put("filterFilesExistanceThresholdType", dropDownVal);
                        toReturn.put("filterFilesExistanceSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("filterFilesExistAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("filterFilesExistConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                        toReturn.put("monitorFilterFileExist", "true");
                    }
                    break;
                case 5:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("filterFileSizeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("filterFileSizeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        // A filtered file's size is converted back with the "FolderSize" kind, not
                        // "FileSize".
                        toReturn.put("filterFileSizeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FolderSize", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("filterFileSizeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("filterFileSizeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("filterFileSizeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 6:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        if ((String) commonThresRow.get("THRESHOLDCONDITION") != null) {
                            toReturn.put("filterFileAgeThresholdType", (String) commonThresRow.get("THRESHOLDCONDITION"));
                        }
                        if ((String) commonThresRow.get("THRESHOLDUNITS") != null) {
                            toReturn.put("filterFileAgeThresholdMeasureType", (String) commonThresRow.get("THRESHOLDUNITS"));
                        }
                        toReturn.put("filterFileAgeThresholdVal", (FileMonitorUtil.restoreConversionData((Double) commonThresRow.get("THRESHOLDVALUES"), "FileAge", (String) commonThresRow.get("THRESHOLDUNITS")).toString()));
                        toReturn.put("filterFileAgeSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("filterFileAgeAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("filterFileAgeConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
                case 7:
                    if ((commonThresRows = editDO.getRows("COMMONTHRESHOLDVALUES", (new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), new Long(commonAssociateId), QueryConstants.EQUAL)))).hasNext()) {
                        commonThresRow = (Row) commonThresRows.next();
                        toReturn.put("folderLastModifiedDateSeverity", sevInfo.getName((Integer) commonThresRow.get("SEVERITY")));
                        toReturn.put("chkfldrModified", "checked");
                        toReturn.put("folderLastModifiedAlarmMessage", (String) commonThresRow.get("MESSAGE"));
                        toReturn.put("folderLastModifiedConsecutiveTimes", (((Integer) commonThresRow.get("FAILURETHRESHOLD")).intValue()) + "");
                    }
                    break;
            }

        }
        return toReturn;
    }

    /**
     * This method is called to fetch DataObject of threshold for edit option and store them to generate the html page in edit option.
     * @return HashMap
     */
    public  Map getFileMonitorRearm(DataObject editDO)throws Exception {
		// Fills the rearm fields of the file edit form. Each rearm row's instance is found through
		// getCommonThresholdInstance, which works because rearm ids equal association ids; that
		// costs one query per row. Only FileSize and FileAge produce keys. Rows whose condition is
		// "!=" are skipped.
		Map toReturn = new HashMap();
		String RearmValueFS = null;
		String RearmMTypeFS = null;
		String RearmValueFA = null;
		String RearmMTypeFA = null;

		Iterator itrCommonRearm = editDO.getRows("COMMONREARMVALUES");
		while (itrCommonRearm.hasNext()) {
			Row commonRearmRow = (Row) itrCommonRearm.next();
			int choice = 0;
			long commonRearmID = Long.parseLong(commonRearmRow.get("COMMONREARMID").toString());
			String strInstance = FileMonitorDBUtil.getInstance().getCommonThresholdInstance(commonRearmID);
			if (strInstance.equals("FileSize")) {
				choice = 2;
			}
			if (strInstance.equals("FileAge")) {
				choice = 3;
			}
			switch (choice) {
			case 2:
				if (!((String) commonRearmRow.get("REARMCONDITION")).equals("!=")) {
					RearmMTypeFS = (String) commonRearmRow.get("REARMUNITS");
					toReturn.put("filesizeRearmMeasureType", RearmMTypeFS);
					RearmValueFS =FileMonitorUtil.restoreConversionData((Double) commonRearmRow.get("REARMVALUES"), "FileSize", (String) commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("fileSizeRearmVal", RearmValueFS);
				}
				break;
			case 3:
				if (!((String) commonRearmRow.get("REARMCONDITION")).equals("!=")) {
					RearmMTypeFA = (String) commonRearmRow.get("REARMUNITS");
					toReturn.put("fileageRearmMeasureType", RearmMTypeFA);
					RearmValueFA = FileMonitorUtil.restoreConversionData((Double) commonRearmRow.get("REARMVALUES"), "FileAge", (String) commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("fileAgeRearmVal", RearmValueFA);
				}
			}
		}
		return toReturn;
	}

    /*This method is called to fetch DataObject of threshold for edit option and store them to generate the html page in edit option.
	 * The values of the threshold fetched from this method is used to rearm measure. */
    public Map getFolderMonitorRearm(DataObject editDO) throws Exception {
	// Folder counterpart of getFileMonitorRearm, covering FolderSize, FileCount, FileSize and
	// FileAge rearm rows. It uses the same one-query-per-row instance lookup and skips rows whose
	// condition is "!=".
	Map toReturn = new HashMap();
	String RearmValueFS = null;
	String RearmMTypeFS = null;
	String RearmValueFC = null;
	String RearmTypeFC = null;
	String RearmValueFAt = null;
	String RearmMTypeFAt = null;
	String RearmValueFSt = null;
	String RearmMTypeFSt = null;

		Iterator itrCommonRearm = editDO.getRows("COMMONREARMVALUES");
		while(itrCommonRearm.hasNext()) {
			Row commonRearmRow = (Row)itrCommonRearm.next();
			int choice = 0;
			long commonRearmID = Long.parseLong(commonRearmRow.get("COMMONREARMID").toString());
			String strInstance = FileMonitorDBUtil.getInstance().getCommonThresholdInstance(commonRearmID);
			if(strInstance.equals("FolderSize"))
			{
				choice = 2;
			}
			if(strInstance.equals("FileCount"))
			{
				choice = 3;
			}
			if(strInstance.equals("FileSize"))
			{
				choice = 5;
			}
			if(strInstance.equals("FileAge"))
			{
				choice = 6;
			}
			switch(choice) {
			case 2:
				if(!((String)commonRearmRow.get("REARMCONDITION")).equals("!=")) {
					RearmMTypeFS = (String)commonRearmRow.get("REARMUNITS");
					toReturn.put("folderSizeRearmMeasureType", RearmMTypeFS);
					RearmValueFS = FileMonitorUtil.restoreConversionData((Double)commonRearmRow.get("REARMVALUES"), "FolderSize", (String)commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("folderSizeRearmVal", RearmValueFS);
				}
			break;

			case 3:
				if(!((String)commonRearmRow.get("REARMCONDITION")).equals("!="))
				{
					// File counts store the comparison as their "type" instead of units, and the
					// value is truncated like the threshold, so 7.9 becomes "7".
					RearmTypeFC = (String)commonRearmRow.get("REARMCONDITION");
					toReturn.put("fileCountRearmType", RearmTypeFC);
					BigDecimal value = new BigDecimal(Double.toString(((Double)commonRearmRow.get("REARMVALUES")).doubleValue()));
					RearmValueFC = value.setScale(0, 1).toString();
					toReturn.put("fileCountRearmVal", RearmValueFC);
				}
				break;

			case 5:
				if(!((String)commonRearmRow.get("REARMCONDITION")).equals("!="))
				{
					RearmMTypeFSt = (String)commonRearmRow.get("REARMUNITS");
					toReturn.put("filterFileSizeRearmMeasureType", RearmMTypeFSt);
					RearmValueFSt = FileMonitorUtil.restoreConversionData((Double)commonRearmRow.get("REARMVALUES"), "FileSize", (String)commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("filterFileSizeRearmVal", RearmValueFSt);
				}
				break;

			case 6:
				if(!((String)commonRearmRow.get("REARMCONDITION")).equals("!="))
				{
					RearmMTypeFAt = (String)commonRearmRow.get("REARMUNITS");
					toReturn.put("filterFileageRearmMeasureType", RearmMTypeFAt);
					RearmValueFAt = FileMonitorUtil.restoreConversionData((Double)commonRearmRow.get("REARMVALUES"), "FileAge", (String)commonRearmRow.get("REARMUNITS")).toString();
					toReturn.put("filterFileAgeRearmVal", RearmValueFAt);
				}
				break;

			default:
				break;
			}
		}

		return toReturn;
	}

    /**
	 * This method is called to fetch DataObject of template-details under filemonitor-folder edit option 
	 * and store them to display the all the templates in edit option in map-settings-device->filemonitor.folder.
	 * @return HashMap
	 */

    public Map showFolderMonitorsTempDetails(HttpServletRequest request) throws Exception {
	Map responseMap;
	List dispFolderTemp;
	Map temMap;
	String forwardpage;
		// Lists folder templates for the templates page as Properties. Each entry holds id, name,
		// description (the localized "No Description" text when empty), folder path, protocol
		// label, device count and, on the snapshot page, whether the named device already has the
		// template. Errors return whatever the map holds.
		responseMap = new HashMap();
		dispFolderTemp = new ArrayList();
		temMap = new HashMap();
		temMap.put("monitorType", "FOLDER");
		forwardpage = null;
		try {
			DataObject foldertemplatesDO = FileMonitorDBUtil.getInstance().getTemplateDetails(temMap);
			if(!foldertemplatesDO.isEmpty()){
			Iterator itr = foldertemplatesDO.getRows("filemonitortemplates");
			while(itr.hasNext()){
			Row templateRow = (Row)itr.next();
			Properties prop = new Properties();
			prop.setProperty("templateId", ((Long)templateRow.get("filefoldermonitorid")).toString());
			prop.setProperty("templateName", (String)templateRow.get("templatename"));
			prop.setProperty("description", (String)templateRow.get("description"));
				if(((String)templateRow.get("description")).length() 
				== 0) {
					prop.setProperty("description", NmsUtil.GetString("No Description"));
				} else {
					prop.setProperty("description", (String)templateRow.get("description"));
				}

					Iterator protocolItr = null;
					if((protocolItr = foldertemplatesDO.getRows("foldermonitors", new Criteria(new Column("foldermonitors", "foldermonitorid"), templateRow.get("filefoldermonitorid").toString(), QueryConstants.EQUAL))).hasNext()){

					Row proRow = (Row)protocolItr.next(); 
					long protocolId = ((Long)proRow.get("protocolid")).longValue();
					prop.setProperty("folderPath", (String)proRow.get("folderpath"));
					// Protocol id 3 is labelled WMI and 2 CLI; any other id leaves the protocol
					// unset.
					if(protocolId == 3L){
						prop.setProperty("protocol", "WMI");
					}else if(protocolId == 2L){
						prop.setProperty("protocol", "CLI");
						}
				}

					// One count query per template, with "-" shown when no count comes back.
					String deviceCnt = FileMonitorDBUtil.getInstance().deviceCountForTemplate((Long)templateRow.get("filefoldermonitorid")); 
					if( deviceCnt != null){
						prop.setProperty("devicesCnt", deviceCnt);
					}else{
						prop.setProperty("devicesCnt", "-");
					}
					// Only on the snapshot page is the named device checked for a monitor from
					// this template.
					if(request.getParameter("mainpage") != null && request.getParameter("mainpage").equalsIgnoreCase("snapshot")){
					Long alreadyAssocId = getDeviceBasedMonitors( 
						Long.parseLong(templateRow.get("filefoldermonitorid").toString()),
						MODBUtil.getInstance().getMoID(request.getParameter("devicename")));
					if(alreadyAssocId != null)
						prop.setProperty("alreadyAssociated", "true");
					else
						prop.setProperty("alreadyAssociated", "false");
				}

				dispFolderTemp.add(prop);
			}
		}
		responseMap.put("dtlsFolderTemp", dispFolderTemp);
		responseMap.put("monitorType", "FOLDER");
		responseMap.put("tempHeading",NmsUtil.GetString("webclient.map.foldermonitor.templates.heading"));
		if(request.getParameter("mainpage") != null && request.getParameter("mainpage").equalsIgnoreCase("snapshot")){
		responseMap.put("deviceName", request.getParameter("devicename"));
	}

		} catch(Exception e) {
			e.printStackTrace();
		}
		return responseMap;
	}

    /**
	 * This method is called to fetch DataObject of template-details under filemonitor-file edit option 
	 * and store them to display the all the templates in edit option in map-settings-device->filemonitor.file
	 * @return HashMap
	 */

    public  Map showFileMonitorsTempDetails(HttpServletRequest request)throws Exception {
		// File counterpart of showFolderMonitorsTempDetails, building the same Properties with
		// filePath. On the snapshot page the device name is set as a request attribute instead of
		// a map entry.
		List dispFileTemp = new ArrayList();
		Map responseMap = new HashMap();
		Map temMap = new HashMap();
		temMap.put("monitorType", "FILE");
		String forwardpage = null;
		try {
			DataObject filetemplatesDO = FileMonitorDBUtil.getInstance().getTemplateDetails(temMap);
			if(!filetemplatesDO.isEmpty()){
			Iterator itr = filetemplatesDO.getRows("filemonitortemplates");
			while(itr.hasNext()) {
			Row templateRow = (Row)itr.next();
			Properties prop = new Properties();
			prop.setProperty("templateId", ((Long)templateRow.get("filefoldermonitorid")).toString());
			prop.setProperty("templateName", (String)templateRow.get("templatename"));
				if(((String)templateRow.get("description")).length() 
					 == 0) {
				prop.setProperty("description", NmsUtil.GetString("No Description"));
				} else {
				prop.setProperty("description", (String)templateRow.get("description"));
				}
				Iterator protocolItr = null;
				if((protocolItr = filetemplatesDO.getRows("filemonitors", new Criteria(new Column("filemonitors", "filemonitorid"), templateRow.get("filefoldermonitorid").toString(), QueryConstants.EQUAL))).hasNext()){
				Row proRow = (Row)protocolItr.next();
				long protocolId = ((Long)proRow.get("protocolid")).longValue();
				prop.setProperty("filePath", (String)proRow.get("filepath"));
				if(protocolId == 3L){
					prop.setProperty("protocol", "WMI");
				}else if(protocolId == 2L){
					prop.setProperty("protocol", "CLI");
				}
			}

				String deviceCnt = FileMonitorDBUtil.getInstance().deviceCountForTemplate((Long)templateRow.get("filefoldermonitorid"));
				if(deviceCnt != null) 
				prop.setProperty("devicesCnt", deviceCnt);
				else
				prop.setProperty("devicesCnt", "-");
				if(request.getParameter("mainpage") != null && request.getParameter("mainpage").equalsIgnoreCase("snapshot"))
				{
					Long alreadyAssocId = getDeviceBasedMonitors(Long.parseLong(templateRow.get("filefoldermonitorid").toString()), MODBUtil.getInstance().getMoID(request.getParameter("devicename")));
					if(alreadyAssocId != null)
					prop.setProperty("alreadyAssociated", "true");
					else
					prop.setProperty("alreadyAssociated", "false");
				}

				dispFileTemp.add(prop);
			}
		}
		responseMap.put("dtlsFileTemp", dispFileTemp);
		responseMap.put("monitorType", "FILE");
		responseMap.put("tempHeading",NmsUtil.GetString("webclient.map.filemonitor.templates.heading"));
		if(request.getParameter("mainpage") != null && request.getParameter("mainpage").equalsIgnoreCase("snapshot"))
		{
                request.setAttribute("deviceName", request.getParameter("devicename"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return responseMap;
	}
     
    /**
	 * This method is called to get the list of MOIDs where there are minimum
	 * one filemonitor associated
	 * @return List
	 */

    public List getMoidListOfDevicesWithFileMonitors() {
	// Device ids that have at least one file monitor, each once, in the order first seen. The
	// inner join with filemonitors leaves folder links out.
	List toReturn;
	toReturn = new ArrayList();
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
			sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
			sqi.addJoin(new Join("filemonitorsvsmoid", "filemonitors", new String[] {"filefoldermonitorid"}, new String[] {"filemonitorid"}, Join.INNER_JOIN));
			DataObject fmDO = DataAccess.get(sqi);
			Iterator it = fmDO.getRows("filemonitorsvsmoid");
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long deviceId = (Long)row.get("deviceid");
				if(!toReturn.contains(deviceId))
					toReturn.add(deviceId);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}


    /**
	 * This method is called to get the list of MOIDs where there are minimum
	 * one foldermonitor associated
	 * @return List
	 */

    public List getMoidListOfDevicesWithFolderMonitors() {
	// Device ids that have at least one folder monitor, each once, in first-seen order.
	List toReturn;
		toReturn = new ArrayList();
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
			sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
			sqi.addJoin(new Join("filemonitorsvsmoid", "foldermonitors", new String[] {
				"filefoldermonitorid"
			}, new String[] {
				"foldermonitorid"
			}, Join.INNER_JOIN));
			DataObject fmDO = DataAccess.get(sqi);
			Iterator it = fmDO.getRows("filemonitorsvsmoid");
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long deviceId = (Long)row.get("deviceid");
				if(!toReturn.contains(deviceId))
					toReturn.add(deviceId);
			}
		}
			 catch(Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

    /**
     * Device id of a monitor as a string, or "" when there is no link row or the lookup fails.
     */
    public String getDeviceMOIDFromFileFolderMonitorId(Long monitorId)	{
	String moid;
	SelectQuery sq;
	Criteria cri;
	DataObject dobj;
	moid = "";
		try	{
			sq = (SelectQuery)new SelectQueryImpl(new Table("filemonitorsvsmoid"));
			sq.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
			cri = new Criteria(new Column("filemonitorsvsmoid", "filefoldermonitorid"), (Object)monitorId, QueryConstants.EQUAL);
			sq.setCriteria(cri);
			dobj = DataAccess.get(sq);
			if(!dobj.isEmpty()){
				Row row = dobj.getRow("filemonitorsvsmoid");
				moid = row.get("deviceid") + "";
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return moid;
	}

    /**
     * Looks the id up in filemonitors and then in foldermonitors. TYPE is "FILE" or "FOLDER" for
     * the table that matched, and NAME is the monitor name. When neither matches, only NAME is
     * set, to "".
     */
    public Properties getMonitorNameAndMonitorType(Long monitorId){
	Properties toRet ;
	SelectQuery sq;
	Criteria cri;
	String monName;
	DataObject dobj;
	toRet = new Properties();
		
		try{
			monName = "";
			sq = new SelectQueryImpl(new Table("filemonitors"));
			sq.addSelectColumn(new Column("filemonitors", "*"));
			cri = new Criteria(new Column("filemonitors", "filemonitorid"), monitorId, QueryConstants.EQUAL);
			sq.setCriteria(cri);
			dobj = DataAccess.get(sq);
			if(!dobj.isEmpty()){
				Row row = dobj.getRow("filemonitors");
				monName = row.get("monitorname").toString();
				toRet.setProperty("TYPE", "FILE");
			}else{
				sq = new SelectQueryImpl(new Table("foldermonitors"));
				sq.addSelectColumn(new Column("foldermonitors", "*"));
				cri = new Criteria(new Column("foldermonitors", "foldermonitorid"), monitorId, QueryConstants.EQUAL);
				sq.setCriteria(cri);
				dobj = DataAccess.get(sq);
				if(!dobj.isEmpty()){
					Row row = dobj.getRow("foldermonitors");
					monName = row.get("monitorname").toString();
					toRet.setProperty("TYPE", "FOLDER");
				}
			}
			toRet.setProperty("NAME", monName);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	
	}

    /**
     * Poll interval of a linked file monitor, or -1 when the id has no file monitor with a device
     * link (templates included) or the query fails.
     */
    public long getFileMonitorInterval( long monitorID )
    {
        Iterator fmRows ;

        SelectQueryImpl sqi ;
        DataObject fmDO ;
        Criteria selCrit ;
        Row fmRow ;
        Long pollInt = -1l;

        try
        {
            sqi = new SelectQueryImpl( new Table( "filemonitorsvsmoid" ) );
            sqi.addSelectColumn( new Column( "filemonitorsvsmoid", "*" ) );
            sqi.addSelectColumn( new Column( "filemonitors", "*" ) );
            sqi.addJoin( new Join( "filemonitorsvsmoid", "filemonitors",
                                   new String[]{ "filefoldermonitorid" },
                                   new String[]{ "filemonitorid" },
                                   Join.INNER_JOIN ) );

            selCrit = new Criteria( new Column( "filemonitors", "filemonitorid" ), Long.valueOf( monitorID ), QueryConstants.EQUAL );

            if( selCrit != null )
            {
                sqi.setCriteria( selCrit );
                fmDO = DataAccess.get( sqi );

                fmRows = fmDO.getRows( "filemonitors" );

                if( fmRows.hasNext() )
                {
                    fmRow  = ( Row )fmRows.next();
                    pollInt = ( long )( ( Integer ) fmRow.get( "pollinterval" ) ).intValue() ;
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return pollInt;
    }
    
    /**
     * Maps each file monitor id of the device, as a Long, to a FileMonitorObject holding its
     * settings, device id and device object. The device's link row is reached from each monitor
     * row inside the loaded data object, without another query. On error the map holds what was
     * built.
     */
    public static Map getAllFileMonitorsForDevice( long deviceMoid )
    {
        FileMonitorObject fmObject ;
        SelectQuery sqi ;
        Map toRet ;
        Row itrRow ;
        Row moRow ;
        Iterator fileMonRows ;
        OpManagerObject opmObj ;
        DataObject monitorDO ;

        Criteria keyCrit ;
        long fileMonId;
        toRet = new HashMap();

        try
        {
            sqi = new SelectQueryImpl( new Table( "filemonitors" ) );
            sqi.addSelectColumn( new Column( "filemonitors", "*" ) );
            sqi.addSelectColumn( new Column( "filemonitorsvsmoid", "*" ) );

            sqi.addJoin( new Join( "filemonitors", "filemonitorsvsmoid",
                                   new String[]{ "filemonitorid" },
                                   new String[]{ "filefoldermonitorid" },
                                   Join.INNER_JOIN ) );

            keyCrit = new Criteria( new Column( "filemonitorsvsmoid", "deviceid" ), Long.valueOf( deviceMoid ), QueryConstants.EQUAL );
            sqi.setCriteria( keyCrit );
            monitorDO = DataAccess.get( sqi );

            fmObject = null;
            opmObj = null;

            fileMonRows = monitorDO.getRows( "filemonitors" );

            while( fileMonRows.hasNext() )
            {
                itrRow = ( Row ) fileMonRows.next();
                fmObject = new FileMonitorObject();
                fileMonId = ( ( Long ) itrRow.get( "filemonitorid" ) ).longValue();
                fmObject.setFileMonitorID(fileMonId );
                fmObject.setMonitorName( ( String )itrRow.get( "monitorname" ) );
                fmObject.setFilePath( ( String )itrRow.get( "filepath" ) );
                fmObject.setPollInterval( ( ( Integer ) itrRow.get( "pollinterval" ) ).intValue());
                fmObject.setProtocolId( ( ( Long ) itrRow.get( "protocolid" ) ).longValue());
                moRow = monitorDO.getRow( "filemonitorsvsmoid", itrRow );
                fmObject.setMOID( ( ( Long ) moRow.get( "deviceid" ) ).longValue() );
                opmObj = OpManagerDBUtil.getInstance().getOpmObj( ( ( Long ) moRow.get( "deviceid" ) ).longValue() );
                fmObject.setOpmanagerObject( opmObj );

                toRet.put( fileMonId, fmObject );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return toRet ;
    }

    /**
     * Removes every file and folder monitor linked to a device. It collects their ids, clears
     * their alarms first, then deletes their threshold values, contains values and poll-data rows
     * in bulk. Failures are printed, not thrown.
     */
    public void removeMonitors(long moID)
	{
		try
		{
			SelectQueryImpl selectQueryImpl = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
			selectQueryImpl.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
			Criteria criteria = new Criteria(new Column("filemonitorsvsmoid", "deviceid"), Long.valueOf(moID), QueryConstants.EQUAL);
			selectQueryImpl.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(selectQueryImpl);
			List monitorIdsToDelete = new ArrayList();
			if(!dataObject.isEmpty())
			{
				for(Iterator iterator = dataObject.getRows("filemonitorsvsmoid"); iterator.hasNext();) {
					Row row = (Row)iterator.next();
					long monitorId = Long.valueOf(row.get("filefoldermonitorid").toString()).longValue();
					monitorIdsToDelete.add(Long.valueOf(monitorId));
				}

                                bulkDeleteMonitorsAndAlarms(monitorIdsToDelete.toArray(), moID);
                                bulkDeleteThreshold(monitorIdsToDelete.toArray());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
  
    /**
     * Applies monitor-profile templates to a list of device names. For each template it resolves
     * the names to ids and splits them into new devices and devices already linked. Linked devices
     * are updated only when overwriteExisting is true; otherwise they are left alone. Then come
     * the adds, the updates and the result and audit lines, with no request. Any error is logged
     * and stops the remaining templates.
     */
    public void associateToDevicesFromMonitorProfile(Map<String, Properties> fileFolderTemplateMap, List<String> devicesList, String monitorType, boolean overwriteExisting) {
		DataObject dobj = new WritableDataObject();
		try{
			for (Iterator tempItr = fileFolderTemplateMap.keySet().iterator(); tempItr.hasNext();) {
				String [] deviceStrArray = new String[devicesList.size()];
				long templateID = Long.parseLong(tempItr.next().toString());
				Properties templateProps = fileFolderTemplateMap.get(String.valueOf(templateID));
				// monitorType and templateId are written into the template's properties because
				// setDeviceInfo reads them from there when no request is given.
				templateProps.setProperty("monitorType", monitorType);
				templateProps.setProperty("templateId", String.valueOf(templateID));
				long monitorGroupID = Long.valueOf(fileFolderTemplateMap.get(String.valueOf(templateID)).getProperty("monitorGroupID"));
				Map oldDevices = getAssociatedDevices(templateID);
				List updateDevList = new ArrayList();
				List newDevList = new ArrayList();
				int i=0;
				for(String device: devicesList){
					String deviceId = String.valueOf(MODBUtil.getInstance().getMoID(device));
					deviceStrArray[i++] = deviceId;
					// getAssociatedDevices keys its map by device id strings, so the id is
					// converted with String.valueOf before the lookup.
					if(oldDevices.containsKey(deviceId)){
						if(overwriteExisting) 
							updateDevList.add(deviceId);
					}
					else
						newDevList.add(deviceId);
				}
				if(newDevList.size()!=0)assoToAddNewDevices(Long.valueOf(templateID), newDevList, monitorType, true, monitorGroupID);
				if(updateDevList.size()!=0)assoToUpdateExistingDevices(Long.valueOf(templateID), updateDevList, monitorType, true, monitorGroupID);
				setDeviceInfo(deviceStrArray,updateDevList, null, templateProps);
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1,"MonitorProfile:: Error occured while associating File/Folder monitors ", e);
		}

	}


}//End of class
