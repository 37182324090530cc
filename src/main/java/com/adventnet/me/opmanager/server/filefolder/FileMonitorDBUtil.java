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

/**
 * Singleton wrapping the persistence of file and folder monitors and their templates. Each monitor
 * gets one id from the poll manager, and that id is reused as the key in every row that belongs to
 * it.
 */
public class FileMonitorDBUtil
 {

    public static FileMonitorDBUtil handle = null;
    private static int prepareStmtForGettingFileDetailsId;
    private static int prepareStmtForCountNoOfDevices;
    private static int prepareStmtForWMIDevicesQueryID;
    private static int prepareStmtForQueryID;
    private static int prepareStmtCriteriaAction;

    private Pattern splitStrPat = null;

    static OpManagerDBUtil opmDBUtil = OpManagerDBUtil.getInstance();
    static RelationalAPI relAPI = RelationalAPI.getInstance();

    static FileMonitorPollOperation fileMonPollOper = FileMonitorPollOperation.getInstance();
    static FileMonitorThresholdUtil threshUtil = FileMonitorThresholdUtil.getInstance();
    Map auditOperations = OpManagerServerUtil.getAllAuditOperations();

    /**
     * Lazily creates the single instance. It is synchronized so that two threads starting together
     * cannot each build their own copy.
     */
    public static synchronized FileMonitorDBUtil getInstance() {
        if (handle == null) {
            handle = new FileMonitorDBUtil();
        }
        return handle;
    }

    private FileMonitorDBUtil() {
        this.splitStrPat = Pattern.compile("_");
    }

    /**
     * Returns true when at least one filemonitorsvsmoid row has the given device id. Any lookup
     * failure is logged and treated as "not configured".
     */
    public boolean isFileMonitorConfigured(long moID) {
        try {
            DataObject devDO = DataAccess.get("filemonitorsvsmoid",new Criteria(new Column("filemonitorsvsmoid","deviceid"),Long.valueOf(moID),0,false));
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
        DataObject addDO = new WritableDataObject();
        long commonPolledDataId = this.addCommonPollDataId(addDO);
        boolean insertFileMonitors = this.addFileMonitors(request, addDO, commonPolledDataId);
        boolean insertThresholdRearm = threshUtil.addThresholdsAndRearm(request, addDO, commonPolledDataId, "FILE", dataFetchVal, false);
        boolean insertmoid = this.addFileMonitorVsMOID(request, addDO, commonPolledDataId);
        String tempName= request.getParameter("monitorname")+" - ";
        Properties auditProps=new Properties();
        Long MoId=MODBUtil.getInstance().getMoID(request.getParameter("devicename"));
        // The status row is added before the success check, so it is only stored when the other
        // rows are stored too.
        this.addFileMonitorStatus(addDO, commonPolledDataId, "ErrorMsg");
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
        auditProps.put("MOID", MoId+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");

        if (insertFileMonitors && insertThresholdRearm && insertmoid) {
            try {
                // The ordering is storage, then notification, then the first poll, so that the
                // remote side and the poller both see rows that already exist. If any of these
                // steps throws, the audit entry is recorded as a failure at level 1 rather than
                // the success level 3.
                DataAccess.add(addDO);
                MonitorNotifier.sendData(addDO, 335);
                fileMonPollOper.pollFileProperties(addDO);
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
        DataObject addDO = new WritableDataObject();
        long commonPolledDataId = this.addCommonPollDataId(addDO);
        boolean insertFolderMonitors = this.addFolderMonitors(request, addDO, commonPolledDataId);
        boolean insertThresholdRearm = threshUtil.addThresholdsAndRearm(request, addDO, commonPolledDataId, "FOLDER", dataFetchVal, false);
        boolean insertmoid = this.addFileMonitorVsMOID(request, addDO, commonPolledDataId);
        String tempName= request.getParameter("monitorname")+" - ";
        Properties auditProps=new Properties();
        Long MoId=MODBUtil.getInstance().getMoID(request.getParameter("devicename"));
        this.addFileMonitorStatus(addDO, commonPolledDataId, "ErrorMsg");
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", MoId+"");
        if (insertmoid && insertFolderMonitors && insertThresholdRearm) {
            try {
                DataAccess.add(addDO);
                MonitorNotifier.sendData(addDO, 335);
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
     * Takes the next id from PollMgr and records it in COMMONPOLLEDDATAID. On DataAccessException
     * the method returns -1, and callers still use that value as the monitor id.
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
     * The name and path are only set when operation is "add". For any other operation those
     * columns stay unset on the new row. A missing "operation" or "interval" parameter throws an
     * unchecked exception, and that exception is not caught here.
     */
    public boolean addFileMonitors(HttpServletRequest request, DataObject addDO, long commonPolledDataId) {
        try {
            Row rowFileMonitors = new Row("filemonitors");
            rowFileMonitors.set("filemonitorid", Long.valueOf(commonPolledDataId));
            if (request.getParameter("operation").equals("add")) {
                rowFileMonitors.set("monitorname", request.getParameter("monitorname"));
                rowFileMonitors.set("filepath", request.getParameter("filepath"));
            }
            // Integer.valueOf throws NumberFormatException when the interval is empty or not a
            // number.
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
     * A missing chksubfldr parameter means subfolders are not included. Any value other than
     * "true" (case-insensitive) also reads as false. A missing wildCard parameter throws a
     * NullPointerException from trim().
     */
    public boolean addFolderMonitors(HttpServletRequest request, DataObject addDO, long commonPolledDataId) {
        try {
            Row rowFolderMonitors = new Row("foldermonitors");
            rowFolderMonitors.set("foldermonitorid", Long.valueOf(commonPolledDataId));
            rowFolderMonitors.set("monitorname", request.getParameter("monitorname"));
            rowFolderMonitors.set("folderpath", request.getParameter("folderpath"));
            if (request.getParameter("chksubfldr") != null) {
                rowFolderMonitors.set("subfolder", Boolean.valueOf(request.getParameter("chksubfldr")));
            } else {
                rowFolderMonitors.set("subfolder", new Boolean(false));
            }
            rowFolderMonitors.set("pollinterval", Integer.valueOf(request.getParameter("interval")));
            rowFolderMonitors.set("protocolid", opmDBUtil.getProtocolID(request.getParameter("protocol")));
            rowFolderMonitors.set("wildcard", request.getParameter("wildCard").trim());
            rowFolderMonitors.set("basedon", Integer.valueOf(request.getParameter("alertBasedType")));
            addDO.addRow(rowFolderMonitors);
            return true;
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            return false;
        }
    }

    /**
     * Adds an empty MANAGEDOBJECTID row and copies its MOID into the link row. This relies on the
     * data object filling in MOID for the new row. It also links the monitor id to the device id
     * resolved from devicename.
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
     * Seeds the status row with status 5 and zeroed failure count and error code, keyed by the
     * monitor id and the given instance.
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
        boolean updateFolderMonitors = this.updateFolderMonitors(request, monitorId);
        boolean updateThresholdValues = threshUtil.updateThresholdValues(request, monitorId, "FOLDER", dataFetchVal);

        if (updateFolderMonitors && updateThresholdValues) {
            return true;
        }
        return false;
    }

    /**
     * The filemonitorid is set to its own value, which leaves it unchanged. The name and path are
     * never updated here. The same update query is then forwarded through MonitorNotifier so the
     * remote side applies the same change.
     */
    public boolean updateFileMonitors(HttpServletRequest request, Long monitorId) {
        try {
            UpdateQuery updateFileMon;
            updateFileMon = new UpdateQueryImpl("filemonitors");
            updateFileMon.setCriteria(new Criteria(new Column("filemonitors", "filemonitorid"), monitorId, 0));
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
     * This applies the same subfolder rule as addFolderMonitors, and the update is forwarded in
     * the same way as the file variant.
     */
    public boolean updateFolderMonitors(HttpServletRequest request, long monitorId) {
        try {
            UpdateQuery updateFolderMon;
            updateFolderMon = new UpdateQueryImpl("foldermonitors");
            updateFolderMon.setCriteria(new Criteria(new Column("foldermonitors", "foldermonitorid"), Long.valueOf(monitorId), 0));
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
            isThresholdAdded = threshUtil.addThresholdsAndRearm(request, addDO, commonPolledDataId, "FILE", null, true);
        } else {
            isTemplateAdded = addFileFoldertemplates(request, addDO, commonPolledDataId, tempInfo, monitorType);
            isThresholdAdded = threshUtil.addThresholdsAndRearm(request, addDO, commonPolledDataId, "FOLDER", null, true);
        }
        if (isTemplateAdded && isThresholdAdded) {
            DataAccess.add(addDO);
            GetModuleListener.getInstance().sendData("add", addDO, 331, null);
        }
        return addDO;
    }

    /**
     * Writes the template row plus a filemonitors or foldermonitors row that shares the template's
     * id. The name and path are only set for the "add" and "copy As" operations.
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

                // Subfolder is true for any non-null value other than "false", ignoring case. This
                // is looser than the Boolean.valueOf rule used for request parameters.
                if (tempInfo.getProperty("isSubFolder") != null && !tempInfo.getProperty("isSubFolder").equalsIgnoreCase("false")) {
                    insertRowMon.set("subfolder", new Boolean(true));
                } else {
                    insertRowMon.set("subfolder", new Boolean(false));
                }
                insertRowMon.set("wildcard", tempInfo.getProperty("tempWildCard"));
                insertRowMon.set("basedon", Integer.valueOf(request.getParameter("alertBasedType")));

            }
            // Here the interval comes from tempInfo. The template update method instead reads it
            // from the request parameter "tempMoninterval".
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
     * Loads the template row joined to its monitor row, changes both, and writes them back with
     * one DataAccess.update. Unlike the save path, subfolder here uses Boolean.valueOf, so only
     * "true" (case-insensitive) gives true. Any failure, including a missing joined row, makes the
     * method return false without an audit entry.
     */
    public boolean updateFileFoldertemplates(HttpServletRequest request, long monitorId, Properties tempInfo, String monitorType) {
        DataObject dObj = null;
        String tableName = monitorType.equals("FILE") ? "filemonitors" : "foldermonitors";
        String colPath = monitorType.equals("FILE") ? "filepath" : "folderpath";
        String colMonitorId = monitorType.equals("FILE") ? "filemonitorid" : "foldermonitorid";

        SelectQueryImpl selQuery = new SelectQueryImpl(new Table("filemonitortemplates"));
        selQuery.addSelectColumn(new Column("filemonitortemplates", "*"));
        selQuery.addSelectColumn(new Column(tableName, "*"));
        selQuery.addJoin(new Join("filemonitortemplates", tableName, new String[] { "filefoldermonitorid" }, new String[] { colMonitorId },
                1));
        Criteria updateCri = new Criteria(new Column("filemonitortemplates", "filefoldermonitorid"), Long.valueOf(monitorId), 0);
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
            updateMonRow.set("pollinterval", Integer.valueOf(request.getParameter("tempMoninterval")));
            if (monitorType.equals("FOLDER")) {
                updateMonRow.set("subfolder", Boolean.valueOf(tempInfo.getProperty("isSubFolder")));
                updateMonRow.set("wildcard", tempInfo.getProperty("tempWildCard"));
                updateMonRow.set("basedon", Integer.valueOf(request.getParameter("alertBasedType")));
            	desc = request.getParameter("tempName") + " - " + NmsUtil.GetString("webclient.audit.foldertemplate.update.success");
            }
            else if (monitorType.equals("FILE")) {
            	desc = request.getParameter("tempName") + " - " + NmsUtil.GetString("webclient.audit.filetemplate.update.success");
            }
            updateMonRow.set("protocolid", opmDBUtil.getProtocolID(request.getParameter("protocol")));
            dObj.updateRow(updateMonRow);
            DataAccess.update(dObj);

            // The audit entry is written only after the update has succeeded.
            AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.editfilefoldertemplate"), desc ,3,"-1");
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Links a monitor to the template found in the given DataObject. The addDO parameter is then
     * reused as a new, empty object that holds only the link row. If that DataObject has no
     * template row, temRow is null and the cast fails with an exception.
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


}
