package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.util.Protocol;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {
    /*
     * Applies the edited template values to the process details and its
     * CPU, memory and instance count thresholds.
     * Returns "Success", "AlreadyExist" or "Failed".
     */
    public String updateProcessMonitorDetails(String deviceName, String templateId, String displayName, String matchPath,String processPath,String matchArgs,String processArgs,String protocol, String cpuCondition,
            String cpuThreshold, String cpuRearm, String cpuFailureThreshold, String memoryFailureThreshold, String memoryCondition, String memoryThreshold, String memoryRearm, String memoryUnit,
            String instanceCondition, String instanceThreshold, String instanceRearm, String instanceFailureThreshold)
    {
        try {
            APIUtil.getInstance().getMO(deviceName).getMoID();
            SelectQuery sqi = new SelectQueryImpl(new Table("ProcessDetails"));
            sqi.addSelectColumn(new Column("ProcessDetails", "*"));
            sqi.addSelectColumn(new Column("ProcessCPUThreshold", "*"));
            sqi.addSelectColumn(new Column("ProcessMEMThreshold", "*"));
            sqi.addSelectColumn(new Column("ProcessInstanceCountThreshold", "*"));
            sqi.addJoin(new Join("ProcessDetails", "ProcessCPUThreshold", new Criteria(new Column("ProcessDetails", "ID"), new Column("ProcessCPUThreshold", "ID"), 0), 1));
            sqi.addJoin(new Join("ProcessDetails", "ProcessMEMThreshold", new Criteria(new Column("ProcessDetails", "ID"), new Column("ProcessMEMThreshold", "ID"), 0), 1));
            sqi.addJoin(new Join("ProcessDetails", "ProcessInstanceCountThreshold", new Criteria(new Column("ProcessDetails", "ID"), new Column("ProcessInstanceCountThreshold", "ID"), 0), 1));
            sqi.setCriteria(new Criteria(new Column("ProcessDetails", "ID"), templateId, 0));
            DataObject assoDO = DataAccess.get(sqi);
            java.util.Properties processDetails = ProcessMonitorDBUtil.getInstance().getProcessDetailsAlone(templateId);
            // The duplicate check runs before any row is touched. On "AlreadyExist", nothing is
            // written.
            if (ProcessMonitorDBUtil.getInstance().isProcessAlreadyExist(templateId, matchPath, processPath, matchArgs, processArgs, processDetails))
            {
            	return "AlreadyExist";
            }
            // The criteria restrict assoDO to rows whose ID equals templateId.
            Iterator iter = assoDO.getRows("ProcessDetails");
            while (iter.hasNext()) {
                Row newProcessDetails = (Row) iter.next();
                newProcessDetails.set("DISPLAYNAME", displayName);
                newProcessDetails.set("MATCHPATH", Boolean.valueOf(matchPath));
                newProcessDetails.set("MATCHARGS", Boolean.valueOf(matchArgs));
                // The path is overwritten only when path matching is on and the value differs from
                // the stored one after trimming. For example, a stored " /bin/x" and a new
                // "/bin/x" leave the stored value unchanged.
                if(Boolean.valueOf(matchPath) && processPath != null && !processDetails.getProperty("processPath","").trim().equals(processPath.trim()))
                {
                	newProcessDetails.set("EXECUTABLEPATH", processPath);
                }
                // Arguments follow the same rule as the path. They are replaced only when argument
                // matching is on and the trimmed value differs.
                if(Boolean.valueOf(matchArgs) && processArgs != null && !processDetails.getProperty("processArgs","").trim().equals(processArgs.trim()))
                {
                	newProcessDetails.set("ARGUMENTS", processArgs);
                }
                newProcessDetails.set("PROTOCOL", protocol);
                assoDO.updateRow(newProcessDetails);
            }
            List<String> instances = new ArrayList<String>();
            instances.add("CPU");
            instances.add("MEM");
            instances.add("IC");
            for (String instance : instances) {
                // The values are reset on each pass. A "=" condition then stores a rearm of 0
                // instead of the previous instance's rearm.
                String tableName = "";
                Float tval = 0f;
                Integer failval = 0;
                Float rval = 0f;
                String tCondition = "";
                String tUnit = "";

                // A null or blank threshold means no threshold row is written for that instance.
                // The existing row for the template is deleted below.
                Boolean skipInsert = false;
                if (instance.equals("CPU") && (cpuThreshold == null || cpuThreshold.equals(""))) {
                    skipInsert = true;
                }
                if (instance.equals("MEM") && (memoryThreshold == null || memoryThreshold.equals(""))) {
                    skipInsert = true;
                }
                if (instance.equals("IC") && (instanceThreshold == null || instanceThreshold.equals(""))) {
                    skipInsert = true;
                }

                if (!skipInsert) {
                    if (instance.equals("CPU")) {
                        tableName = "ProcessCPUThreshold";
                        // A non-numeric threshold or failure count throws NumberFormatException
                        // here. That ends the method with "Failed".
                        tval = Float.parseFloat(cpuThreshold);
                        failval = Integer.parseInt(cpuFailureThreshold);
                        // The rearm value is parsed only when the condition is not "=". With "=",
                        // cpuRearm may be null or blank and 0 is stored.
                        if (!"=".equals(cpuCondition)) {
                            rval = Float.parseFloat(cpuRearm);
                        }
                        tCondition = cpuCondition;
                    }
                    if (instance.equals("MEM")) {
                        tableName = "ProcessMEMThreshold";
                        tval = Float.parseFloat(memoryThreshold);
                        failval = Integer.parseInt(memoryFailureThreshold);
                        if (!"=".equals(memoryCondition)) {
                            rval = Float.parseFloat(memoryRearm);
                        }
                        tCondition = memoryCondition;
                        tUnit = memoryUnit;
                    }
                    if (instance.equals("IC")) {
                        tableName = "ProcessInstanceCountThreshold";
                        tval = Float.parseFloat(instanceThreshold);
                        failval = Integer.parseInt(instanceFailureThreshold);
                        if (!"=".equals(instanceCondition)) {
                            rval = Float.parseFloat(instanceRearm);
                        }
                        tCondition = instanceCondition;
                    }
                    Row thresRow = new Row("COMMONTHRESHOLDVALUES");
                    Row rearmRow = new Row("COMMONREARMVALUES");
                    thresRow.set("THRESHOLDVALUES", tval);
                    thresRow.set("FAILURETHRESHOLD", failval);
                    thresRow.set("THRESHOLDCONDITION", tCondition);
                    rearmRow.set("REARMVALUES", rval);
                    if (instance.equals("MEM")) {
                        thresRow.set("THRESHOLDUNITS", tUnit);
                    }
                    // The threshold and rearm rows are associated with every ProcessDetails row of
                    // the template.
                    Iterator iter1 = assoDO.getRows("ProcessDetails");
                    while (iter1.hasNext()) {
                    	ProcessMonitorDBUtil.getInstance().associateTemplateEditDetailsToProcess(assoDO, tableName, thresRow, rearmRow, (Row) iter1.next(), instance);
                    }
                }
                // These deletes run on every pass of the loop, so up to three times. Each one
                // commits at once, outside assoDO. If a later threshold fails to parse, the
                // deletes already done stay in place and the method returns "Failed" without
                // writing the other edits.
                if("".equals(cpuThreshold) || cpuThreshold == null)
                {
                	DataAccess.delete("ProcessCPUThreshold", new Criteria(new Column("ProcessCPUThreshold", "ID"), templateId, 0));
                }
                if("".equals(memoryThreshold) || memoryThreshold == null)
                {
                	DataAccess.delete("ProcessMEMThreshold", new Criteria(new Column("ProcessMEMThreshold", "ID"), templateId, 0));
                }
                if("".equals(instanceThreshold) || instanceThreshold == null)
                {
                	DataAccess.delete("ProcessInstanceCountThreshold", new Criteria(new Column("ProcessInstanceCountThreshold", "ID"), templateId, 0));
                }
            }
            // The copy is taken before the write so that the central server is sent the rows
            // exactly as edited here. A failure to send it is only logged in sendUpdateDO, and the
            // method still returns "Success".
            DataObject cloneDO = (DataObject) assoDO.clone();
            DataAccess.update(assoDO);
            sendUpdateDO(cloneDO);
            return "Success";
        } catch (Exception e) {
            e.printStackTrace();
            return "Failed";
        }

    }

    private void sendUpdateDO(DataObject updateDO) {
        try {
            MonitorNotifier.sendData(updateDO, 333, 1);
        } catch (Exception exc) {
            OpManagerLogger.DISTERR.fail("Unable to send monitor data to CENTRAL_SERVER : " + updateDO.toString(), exc);
        }
    }

    public Map getSnapshotScriptDetails(String deviceName) throws Exception {
        Map scriptMon = new LinkedHashMap();
        String snapshotQry = "select NAME,POLICYNAME,DISPLAYNAME,ID,PERIOD,OID,THRESHOLD,PREVIOUSSEVERITY,GRAPHDETAILS.GRAPHID from PolledData left join GRAPHTOPOLLMAP on PolledData.ID=GRAPHTOPOLLMAP.POLLID left join GRAPHDETAILS on GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID where PROTOCOL='SCRIPT' and PARENTOBJ=? order by DISPLAYNAME";
        PreparedStatement preparedStmt = NmsUtil.relapi.getConnectionPool().getRestAPIPreparedStatement(snapshotQry);
        ResultSet rs = null;
        try {
            List monitors = new ArrayList();
            int upMon = 0;
            int downMon = 0;
            int totalMon = 0;
            Map<String, Integer> alertsMap = getAlertsForDevice(deviceName);
            
            preparedStmt.setString(1, deviceName);
            rs = getResultSet(preparedStmt);
            while (rs.next()) {
                java.util.Properties p = new java.util.Properties();
                p.setProperty("pollid", rs.getString("ID"));
                p.setProperty("displayName", rs.getString("DISPLAYNAME"));
                // PERIOD is divided by 60 with integer division, so 90 gives 1 and 59 gives 0.
                p.setProperty("interval", String.valueOf(rs.getInt("PERIOD") / 60));
                String oid = rs.getString("OID");
                p.setProperty("OID", oid);
                // lowest severity value among the alerts of this poll
                int thresholdSeverity = 0;
                for (String entity : alertsMap.keySet()) {
                	// Alert keys are matched by prefix of the poll ID, not by equality.
                	if (entity.startsWith(rs.getString("ID"))) {
                		int tempSeverity = alertsMap.get(entity);
                		if (thresholdSeverity == 0) {
            				thresholdSeverity = tempSeverity;
            			} else {
            				thresholdSeverity = tempSeverity < thresholdSeverity ? tempSeverity : thresholdSeverity;
            			}
                	}
                }
                int severity = rs.getInt("PREVIOUSSEVERITY");
                // Severity 4 always counts as down. Otherwise the monitor is up only when it has
                // no alert or its lowest alert severity is 5.
                if (severity == 4) {
                    downMon++;
                } else {
                    if (thresholdSeverity == 5 || thresholdSeverity == 0) {
                        upMon++;
                    } else {
                        downMon++;
                    }
                }
                if (severity == 4) {
                    p.setProperty("statusIcon", "images/servicestatus4.gif");
                } else {
                    p.setProperty("statusIcon", "images/servicestatus5.gif");
                }
                boolean thresholdEnabled = rs.getBoolean("THRESHOLD");
                String thresholdSeverityText = null;
                String thresholdSevFont = null;
                if (thresholdEnabled) {
                    // With thresholds enabled, only alert severities 1 to 3 show as violated. No
                    // alert, or any other severity, shows as normal.
                    if (thresholdSeverity == 3 || thresholdSeverity == 2 || thresholdSeverity == 1) {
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
            // Every row is counted as either up or down, so the total equals the row count. Only
            // the down and total counts are put in the map.
            totalMon = upMon + downMon;
            scriptMon.put("down", downMon);
            scriptMon.put("total", totalMon);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SCRIPT:: Error occured while fetching device snapshot details for device " + deviceName, e);
            // Any failure is logged, then rethrown wrapped in a new Exception.
            throw new Exception(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    throw new Exception(ex);
                }
            }
        }
        return scriptMon;
    }

    public List getGraphDetails(Long[] graphId) throws Exception {
        return GraphInfoDBUtil.getInstance().getGraphVector(new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), graphId, 8));
    }

    public List getAlarmCodeForNTServices() throws DataAccessException {
        SelectQuery nameQuery = new SelectQueryImpl(new Table("CriteriaOptions"));
        nameQuery.addSelectColumn(new Column("CriteriaOptions", "*"));
        Criteria namecriteria = new Criteria(new Column("CriteriaOptions", "TASK"), "NTSERVICES", 0);
        nameQuery.setCriteria(namecriteria);
        DataObject namedo = DataAccess.get(nameQuery);
        List toRet = new ArrayList();
        // Returns an empty list when no criteria options exist for the NTSERVICES task.
        if (!namedo.isEmpty()) {
            Iterator rows = namedo.getRows("CriteriaOptions");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                toRet.add(row.get("ALARMCODE"));
            }
        }
        return toRet;
    }

    public String getMapCoordinates(String deviceName) throws Exception {
        String mapCoordinates = "";
        long moid = APIUtil.getInstance().getMO(deviceName).getMoID();
        SelectQuery query = new SelectQueryImpl(new Table("RelationshipMapCoordinates"));
        query.addSelectColumn(new Column("RelationshipMapCoordinates", "MAPCOORDINATES"));
        query.addSelectColumn(new Column("RelationshipMapCoordinates", "RELATIONSHIPID"));
        query.setCriteria(new Criteria(new Column("RelationshipMapCoordinates", "MOID"), moid, 0));
        DataObject obj = DataAccess.get(query);
        // Returns an empty string when the device has no coordinates row. Only the first row is
        // read.
        if (!obj.isEmpty()) {
            Row row = obj.getRow("RelationshipMapCoordinates");
            mapCoordinates = (String) row.get("MAPCOORDINATES");
        }
        return mapCoordinates;
    }

    public void updateMapCoordinates(String deviceName, String mapCoordinates) throws Exception {
        long moid = APIUtil.getInstance().getMO(deviceName).getMoID();
        SelectQuery query = new SelectQueryImpl(new Table("RelationshipMapCoordinates"));
        query.addSelectColumn(new Column("RelationshipMapCoordinates", "MAPCOORDINATES"));
        query.addSelectColumn(new Column("RelationshipMapCoordinates", "RELATIONSHIPID"));
        query.setCriteria(new Criteria(new Column("RelationshipMapCoordinates", "MOID"), moid, 0));
        DataObject obj = DataAccess.get(query);
        // Updates the first existing row for the device, otherwise inserts a new row keyed by
        // MOID. This keeps repeated calls from adding rows while one exists.
        if (!obj.isEmpty()) {
            Row row = obj.getRow("RelationshipMapCoordinates");
            row.set("MAPCOORDINATES", mapCoordinates);
            obj.updateRow(row);
            DataAccess.update(obj);
        } else {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("RelationshipMapCoordinates");
            row.set("MOID", moid);
            row.set("MAPCOORDINATES", mapCoordinates);
            dobj.addRow(row);
            DataAccess.add(dobj);
        }
    }

    public void deleteMapCoordinates(String deviceName) throws Exception {
        long moid = APIUtil.getInstance().getMO(deviceName).getMoID();
        DataAccess.delete("RelationshipMapCoordinates", new Criteria(new Column("RelationshipMapCoordinates", "MOID"), moid, 0));
    }

    public List getFileFolderTemplates(String monitorType) throws Exception {
        List toRet = new ArrayList();
        Map map = new HashMap();
        map.put("monitorType", monitorType);
        DataObject dObj = FileMonitorDBUtil.getInstance().getTemplateDetails(map);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("filemonitortemplates");
            while (itr.hasNext()) {
                Row templateRow = (Row) itr.next();
                java.util.Properties prop = new java.util.Properties();
                prop.setProperty("templateId", ((Long) templateRow.get("filefoldermonitorid")).toString());
                prop.setProperty("templateName", (String) templateRow.get("templatename"));
                toRet.add(prop);
            }
        }
        return toRet;

    }
    
    
    /*
     * Property - Key - Type <br> 
     * <li> Template ID - templateId - String <br>
     * <li> Template Name - templateName - String <br>
     * <li> Description - description - String <br>
     * <li> Protocol - protocol - String <br>
     * <li> FilePath - filePath - String <br>
     * <li> Devices Cnt - devicesCnt - String 
     */
    public List getFileFolderTemplateList(DataObject dObj) {
        List listTemp = new ArrayList();
        try {
            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("filemonitortemplates");
                while (itr.hasNext()) {
                    Row templateRow = (Row) itr.next();
                    Properties prop = new Properties();
                    prop.setProperty("templateId", ((Long) templateRow.get("filefoldermonitorid")).toString());
                    prop.setProperty("templateName", (String) templateRow.get("templatename"));
                    
                    // An empty description is replaced by the localized "No Description" text. A
                    // null description throws here, and the catch below returns the templates
                    // collected so far.
                    if(((String) templateRow.get("description")).length() == 0){
                        prop.setProperty("description", NmsUtil.GetString("No Description"));
                    }else{
                        prop.setProperty("description", (String) templateRow.get("description"));
                    }
                    
                    Row proRow;
                    Iterator protocolItr = null;
                    // Only the first monitor row of the template supplies filePath. The protocol
                    // is always reported as WMI.
                    if ((protocolItr = dObj.getRows("filemonitors", new Criteria(new Column("filemonitors", "filemonitorid"), templateRow.get("filefoldermonitorid").toString(), 0))).hasNext()) {
                        proRow = (Row) protocolItr.next();
                        ((Long) proRow.get("protocolid")).longValue();
                        prop.setProperty("filePath", (String) proRow.get("filepath"));
                        prop.setProperty("protocol", Protocol.WMI.toString());
                    }
                    
                    //To calculate no of devices for particular template
                    String deviceCnt = FileMonitorDBUtil.getInstance().deviceCountForTemplate((Long) templateRow.get("filefoldermonitorid"));
                    // "-" is shown when the device count is null.
                    if(deviceCnt != null){
                        prop.setProperty("devicesCnt", deviceCnt);
                    }else{
                        prop.setProperty("devicesCnt", "-");
                    }
                                       
                    listTemp.add(prop);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return listTemp;
    }
    /*
     * This method will delete template from DB
     */
    public boolean deleteFileFolderTemplate(String tempToDel){
        try{
            Map deviceVsMonitorsMap = new HashMap();
            // A non-numeric template ID throws here, and the method returns false before anything
            // is deleted.
            DataObject dObj = FileMonitorDBUtil.getInstance().getTemplateBasedMonitors(Long.parseLong(tempToDel));
            if (!dObj.isEmpty()) {
                Row monRow;
                Iterator iter = dObj.getRows("filemonitorsvsmoid");
                while (iter.hasNext()) {
                    monRow = (Row) iter.next();
                    
                    String moID = monRow.get("deviceid").toString();
                    Long monitorId = Long.valueOf(monRow.get("filefoldermonitorid").toString());
                    
                    // Monitor IDs are grouped per device so that the bulk deletes below run once
                    // per device.
                    if(deviceVsMonitorsMap.get(moID) == null){
                        List monitors = new ArrayList();
                        monitors.add(monitorId);
                        deviceVsMonitorsMap.put(moID, monitors);
                    }else{
                        ((List)deviceVsMonitorsMap.get(moID)).add(monitorId);
                    }
                    
                    java.util.Properties monNameAndType = FileMonitorDBUtil.getInstance().getMonitorNameAndMonitorType(monitorId);
                    String monName = monNameAndType.getProperty("NAME");
                    String desc = "";
                    // A TYPE other than FILE or FOLDER leaves the audit text empty. A missing TYPE
                    // throws, and the method returns false.
                    if (monNameAndType.getProperty("TYPE").equals("FILE")) {
                        desc = monName + " - " + NmsUtil.GetString("webclient.audit.filemon.delete.success");
                    } else if (monNameAndType.getProperty("TYPE").equals("FOLDER")) {
                        desc = monName + " - " + NmsUtil.GetString("webclient.audit.foldmon.delete.success");
                    }
                    String agentType = AgentDetailsUtil.getAgentTypeByMoid(new Long(moID));
                    // Monitoring agents are sent a request before their monitors are deleted
                    // below.
                    if (agentType != null && agentType.equalsIgnoreCase("MON-AGENT")) {
                        AgentUtil.sendRequest(moID);
                    }
                    // A failed audit is printed and does not stop the deletion.
                    try {
                        AuditUtil.getInstance().doAudit((Long) (OpManagerServerUtil.auditOperations.get("webclient.audit.deletefilefoldertemplate")), desc, 3, moID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Monitors, alarms and thresholds are removed per device before the template itself.
            // This way the template row goes last.
            if (!deviceVsMonitorsMap.isEmpty()){
                for (Object moID : deviceVsMonitorsMap.keySet()){
                    FileMonitorDBUtil.getInstance().bulkDeleteMonitorsAndAlarms(((List)deviceVsMonitorsMap.get(moID)).toArray(), Long.parseLong(moID.toString()));
                    FileMonitorDBUtil.getInstance().bulkDeleteThreshold(((List)deviceVsMonitorsMap.get(moID)).toArray());
                }
            }
            FileMonitorDBUtil.getInstance().deleteTemplate(Long.valueOf(tempToDel));
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
    /*
     * Property - Key - Type <br> 
     * <li> Template ID - templateId - String <br>
     * <li> Template Name - templatename - String <br>
     * <li> Description - description - String <br>
     * <li> Protocol - protocol - String <br>
     * <li> Monitor Path - monitorPath - String <br>
     * <li> Monitoring interval - interval - String <br>
     * <li> subfolder - subfolder - String[Valid only for Folder Path]
     */
    public List editTemplateDetails(Map listMap){
        Row templateRow, proRow = null;
        Properties props;
        String monitorType = null;
        List editTemp =  new ArrayList();
        try{
            // Any monitorType other than "FILE" is read from the folder table. A null monitorType
            // throws, and an empty list is returned.
            String tableName = ((monitorType = (String)listMap.get("monitorType")).equals("FILE")) ? "filemonitors" : "foldermonitors";
            String colName = ((String)listMap.get("monitorType")).equals("FILE") ? "filepath" : "folderpath";
            DataObject templateDO = FileMonitorDBUtil.getInstance().getTemplateDetails(listMap);
            Iterator iter = templateDO.getRows("filemonitortemplates");
            while(iter.hasNext()){
                templateRow = (Row)iter.next();
                props = new Properties();
                props.setProperty("templateId", templateRow.get("filefoldermonitorid").toString());
                props.setProperty("templatename", templateRow.get("templatename").toString());
                props.setProperty("description", templateRow.get("description").toString());
                // Path, interval and protocol are set only when a monitor row is linked to the
                // template. Otherwise the entry carries just the ID, name and description.
                if((proRow=templateDO.getRow(tableName, templateRow)) != null){
                    props.setProperty("monitorPath", proRow.get(colName).toString());
                    props.setProperty("interval", proRow.get("pollinterval").toString());
                    // subfolder is read only for folder templates, since only that table is used
                    // for it here.
                    if(monitorType.equals("FOLDER")){
                        props.setProperty("subfolder", proRow.get("subfolder").toString());
                    }
                    props.setProperty("protocol", Protocol.WMI.toString());
                }
                editTemp.add(props);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return editTemp;
    }
}
