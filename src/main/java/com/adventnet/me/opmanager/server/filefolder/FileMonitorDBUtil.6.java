package com.adventnet.me.opmanager.server.filefolder;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class FileMonitorDBUtil {

    private static int prepareStmtCriteriaAction = 0;
    Map auditOperations = OpManagerServerUtil.getAllAuditOperations();
    static FileMonitorThresholdUtil threshUtil = FileMonitorThresholdUtil.getInstance();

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
                    // Parsing to long and back rejects a non-numeric device id with an exception,
                    // which the catch below only prints, ending the loop early for the remaining
                    // rows.
                    auditProps.put("MOID", Long.parseLong(deviceId) +"");                                      
                    // Device ids are compared as strings, so the request values must match the
                    // stored id text exactly; a matched id is removed from deviceList so only
                    // unassociated devices remain for the add step.
                    if (!deviceList.contains(deviceId)) {
                        // Under "edit", devices missing from the list keep their monitors; only
                        // "associate" deletes them.
                        if (operation.equals("associate")) {
                            // Alarms are removed before the threshold rows so the monitor id still
                            // resolves while clearing alerts.
                            deleteMonitorsAndAlarms((Long) moidRow.get("filefoldermonitorid"));
                            deleteThreshold(((Long) moidRow.get("filefoldermonitorid")));
                            if (monitorType.equals("FILE")) {
                                // Only MON-AGENT devices are told about the removal; other agent
                                // types get no request here.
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
                        }

                    } else {
                        if (operation.equals("edit") || operation.equals("associate")) {
                            updateDevLst.add(deviceId);
                        }
                        deviceList.remove(deviceId);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        //Associates the templates by creating new Entry in the tables.	
        if (deviceList.size() != 0 && !(deviceList.size() == 1 && "".equals(deviceList.get(0)))) {

            assoToAddNewDevices(templateId, deviceList, request.getParameter("monitorType"));

        }
        // Devices already associated under "edit" or "associate" get the template's current
        // settings copied onto their existing monitors.
        if ((updateDevLst.size() != 0)) {
            assoToUpdateExistingDevices(templateId, updateDevLst, request.getParameter("monitorType"));
        }
        // Receives the original array, not the trimmed list, so it sees every device chosen in the
        // request.
        setDeviceInfo(deviceStrArray, updateDevLst, request);
    }


    /**
     * Returns every per-device monitor row joined to its template row for the given template;
     * empty when the template is associated to no device.
     */
    public DataObject getTemplateBasedMonitors(long templateId) throws DataAccessException {
        DataObject dobj = null;
        SelectQuery sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
        sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
        sqi.addSelectColumn(new Column("filemonitorsvstemplateid", "*"));
        // The join type value 1 is passed as given, pairing filefoldermonitorid with monitorId.
        sqi.addJoin(new Join("filemonitorsvsmoid", "filemonitorsvstemplateid", new String[]{"filefoldermonitorid"}, new String[]{"monitorId"}, 1));
        sqi.setCriteria(new Criteria(new Column("filemonitorsvstemplateid", "templateId"), new Long(templateId), 0));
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
                // Returns null if the device has no monitor for this template; callers are
                // expected to pass only associated devices.
                Long monitorId = getDeviceBasedMonitors(templateId, Long.parseLong(deviceId));
                DataObject monitorDataObj = getMonitorDetailsDO(monitorType, monitorId);

                updateFileFolderForEachDevice(monitorId, monitorType, templateDataObj, isFromMonitorProfile);
                updateThresholdForEachDevice(monitorDataObj, monitorId, templateId, monitorType, templateDataObj, isFromMonitorProfile);
                // FILE monitors always send the agent request here, unlike the removal path which
                // checks the agent type first.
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
     * For each instance of the monitor type, copies the template's threshold onto the device
     * monitor, adding, updating or deleting it as needed.
     */
    private void updateThresholdForEachDevice(DataObject monitorDataObj, Long monitorId, Long templateId, String monitorType, DataObject templateDataObj, boolean isFromMonitorProfile) throws Exception, DataAccessException {
        Row thresRow = null;
        Row rearmRow = null;
        Row matchRow;
        // FileContains is missing from the file list because file content rules are handled by the
        // separate contains step below.
        String[] threshFileInstance = {"FileExist", "FileSize", "FileAge", "FileModified"};
        String[] threshFolderInstance = {"FolderExist", "FolderSize", "FileCount", "FileContains", "FileSize", "FileAge", "FolderModified"};
        String[] strArray = monitorType.equals("FILE") ? threshFileInstance : threshFolderInstance;

        for (int i = 0; i < strArray.length; i++) {
            // Both rows are reset each pass so a value found for one instance never leaks into the
            // next.
            thresRow = null;
            rearmRow = null;
            String instance = strArray[i];
            //Threshold association is updated for the device or not in edit/associate operation is checked
            if (isFromMonitorProfile) {
                Row mRow = null;
                if (monitorType.equals("FILE")) {
                    mRow = templateDataObj.getRow("MONITORGROUPTOFILEMONITORS", new Criteria(new Column("MONITORGROUPTOFILEMONITORS", "MONITORID"), templateId, 0));
                } else {
                    mRow = templateDataObj.getRow("MONITORGROUPTOFOLDERMONITORS", new Criteria(new Column("MONITORGROUPTOFOLDERMONITORS", "MONITORID"), templateId, 0));
                }
                if (mRow != null) {
                    matchRow = templateDataObj.getRow("MONITORGROUPTHRESHOLDASSOCIATION", new Criteria(new Column("MONITORGROUPTHRESHOLDASSOCIATION", "INSTANCE"), instance, 0));
                    if (matchRow != null) {
                        matchRow = templateDataObj.getRow("MONITORGROUPTHRESHOLDASSOCIATION", matchRow);
                        if (matchRow != null) {
                            thresRow = templateDataObj.getRow("MONITORGROUPTHRESHOLDVALUES", matchRow);
                        }
                    }
                    // The profile path passes the threshold row as its own rearm row, since no
                    // separate rearm row is read for monitor groups.
                    assocToUpdateThreshold(thresRow, thresRow, matchRow, monitorDataObj, templateDataObj, monitorId, instance, monitorType, true);
                }
            } else {
                matchRow = new Row("COMMONTHRESHOLDASSOCIATION");
                matchRow.set("COMMONPOLLID", templateId);
                matchRow.set("INSTANCE", instance);
                matchRow = templateDataObj.getRow("COMMONTHRESHOLDASSOCIATION", matchRow);
                if (matchRow != null) {
                    thresRow = templateDataObj.getRow("COMMONTHRESHOLDVALUES", matchRow);
                    // Rearm is looked up from the threshold row, so a missing threshold leaves
                    // rearmRow null as well.
                    rearmRow = templateDataObj.getRow("COMMONREARMVALUES", thresRow);
                }

                assocToUpdateThreshold(thresRow, rearmRow, matchRow, monitorDataObj, templateDataObj, monitorId, instance, monitorType);
            }
        }

        if (monitorType.equals("FILE")) {
            Row containsRow = null;
            matchRow = null;
            if (isFromMonitorProfile) {
                matchRow = templateDataObj.getRow("MONITORGROUPTHRESHOLDASSOCIATION", new Criteria(new Column("MONITORGROUPTHRESHOLDASSOCIATION", "INSTANCE"), "FileContains", 0));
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
     * Three cases: the device has a threshold and the template too, so it is updated; the device
     * has one but the template does not, so it is deleted; only the template has one, so it is
     * inserted.
     */
    private void assocToUpdateThreshold(Row thresRow, Row rearmRow, Row matchRow, DataObject monitorDataObj, DataObject templateDataObj, Long monitorId, String instance, String monitorType, boolean isFromMonitorProfile) throws DataAccessException {
        Row checkThresAss = new Row("COMMONTHRESHOLDASSOCIATION");
        checkThresAss.set("COMMONPOLLID", monitorId);
        checkThresAss.set("INSTANCE", instance);
        Row monitorThresh = null;
        Row monitorRearm = null;
        checkThresAss = monitorDataObj.getRow("COMMONTHRESHOLDASSOCIATION", checkThresAss);

        if (checkThresAss != null) {
        monitorThresh = monitorDataObj.getRow("COMMONTHRESHOLDVALUES", checkThresAss);
        monitorRearm = monitorDataObj.getRow("COMMONREARMVALUES", monitorThresh);
        }
        if (monitorThresh != null) {
            if (thresRow != null) { //Update values
                monitorThresh = threshUtil.assocToUpdateCommonThresh(thresRow, monitorThresh);

                monitorDataObj.updateRow(monitorThresh);
                // Modified and Exist instances are yes/no checks with no rearm value, so only
                // their threshold row is written.
                if (!(instance.equals("FileModified") || instance.equals("FolderModified") || instance.equals("FileExist") || instance.equals("FolderExist"))) {
                    monitorRearm = threshUtil.assocToUpdateCommonRearm(rearmRow, monitorRearm, monitorThresh, isFromMonitorProfile);
                    monitorDataObj.updateRow(monitorRearm);
                }
                // The clone is taken before the update call so the notifier gets the rows as they
                // were written.
                DataObject cloneDo = (DataObject) monitorDataObj.clone();
                DataAccess.update(monitorDataObj);
                MonitorNotifier.sendData(cloneDo, 335, 1);
            } else { //Thresh value deleted 
                //Delete threshold
                if ((matchRow = monitorDataObj.getRow("COMMONTHRESHOLDASSOCIATION", checkThresAss)) != null) {
                    // The id is looked up fresh by monitor, instance and type rather than read
                    // from the local row.
                    Long commonThresToDel = (Long) threshUtil.getThreshIdForDelete(monitorId, instance, monitorType);
                    DataAccess.delete("COMMONTHRESHOLDVALUES", new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), commonThresToDel, 0));
                    MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), commonThresToDel, 0), 335);
                    //delete status
                    DataAccess.delete("filemonitorstatus", new Criteria(new Column("filemonitorstatus", "filemonitorid"), monitorId, 0).and(new Column("filemonitorstatus", "instance"), instance, 0, false));
                    MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("filemonitorstatus", "filemonitorid"), monitorId, 0).and(new Column("filemonitorstatus", "instance"), instance, 0, false), 335);
                }

            }
        } else {
            if (thresRow != null) {  //insert threshold in device   
                // A fresh object is used so only the new rows are inserted, not the monitor's
                // existing ones.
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
                // The association uses the id held by the new threshold row, linking the two in
                // one add.
                rowThreshAssociation = threshUtil.insertThresholdAssociation(rowThreshAssociation, monitorThresh.get("COMMONTHRESHOLDID"), monitorId, instance);
                monitorDataObj.addRow(rowThreshAssociation);

                // A status row is created with the threshold so the new instance has state from
                // the start.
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
     * Same add/update/delete cases as thresholds, for the file content rule; on the profile path
     * the group's contains row also counts as a template value.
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
                // This clone is never sent, unlike the threshold update which notifies with its
                // clone.
                DataObject cloneDo = (DataObject) monitorDataObj.clone();
                DataAccess.update(monitorDataObj);
            } else { //Contains Value Deleted
                //delete contains value
                if ((matchRow = monitorDataObj.getRow("FILECONTAINSASSOCIATION", checkContainsAss)) != null) {
                    DataAccess.delete("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), threshUtil.getThreshIdForDelete(monitorId, "FileContains", monitorType), 0));
                    DataAccess.delete("filemonitorstatus", new Criteria(new Column("filemonitorstatus", "filemonitorid"), monitorId, 0).and(new Column("filemonitorstatus", "instance"), "FileContains", 0, false));
                }
            }
        } else if ((containsRow != null) || (monitorGroupFileContainsRow != null)) {  //insert contains value in device   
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
        }
    }

    //get the monitor id of the device associated with the template
    public Long getDeviceBasedMonitors(long templateId, long deviceId) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
        sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
        sqi.addSelectColumn(new Column("filemonitorsvstemplateid", "*"));
        sqi.addJoin(new Join("filemonitorsvsmoid", "filemonitorsvstemplateid", new String[]{"filefoldermonitorid"}, new String[]{"monitorId"}, 1));
        sqi.setCriteria(new Criteria(new Column("filemonitorsvstemplateid", "templateId"), new Long(templateId), 0).and(new Column("filemonitorsvsmoid", "deviceid"), new Long(deviceId), 0));
        // The query runs twice: once to test for rows and once to read the first monitor id. When
        // several rows match, only the first is returned.
        if (!DataAccess.get(sqi).isEmpty()) {
            return (Long) DataAccess.get(sqi).getFirstValue("filemonitorsvsmoid", "filefoldermonitorid");
        }
        return null;
    }

    /**
     * Maps template id to monitor id, both as strings, for one device; a failed query yields an
     * empty or partial map.
     */
    public Map getMonitorVsTemplateMapForDevice(long moId) {
        Map toReturn = new HashMap();
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        String queryToExecute = "select * from filemonitorsvsmoid a inner join filemonitorsvstemplateid b on a.filefoldermonitorid = b.monitorid where deviceid=?";
        try {
            // The statement id is kept in a static field shared by all callers of this class.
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
            // The prepared statement is returned even after a failure so it is not left checked
            // out.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    // Deletes the alarms raised for the monitor's entities
    public void deleteMonitorsAndAlarms(Long monitorId) throws Exception {
        // Entity names follow "FileMonitor_" or "FolderMonitor_" plus instance plus id; for id 12
        // that gives "FileMonitor_FileSize_12". Both file and folder names are tried because the
        // monitor type is not known here.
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
                // Only alerts that exist are deleted and notified; missing ones are skipped.
                alert = api.checkOutIfAvailable(entity[i]);
                if (alert != null) {
                    api.deleteAlert(alert, true);
                    OpManagerServerUtil.sendNotification(entity[i], 38, null, "rmiuser", null);
                }
            } catch (Exception e) {
                // The first failing alert stops the loop, leaving later entities' alerts in place.
                throw new Exception(e);
            }
        }
    }
}
