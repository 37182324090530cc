package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogParser;
import com.adventnet.me.opmanager.server.wineventlog.EventLogRule;
import com.adventnet.me.opmanager.server.wineventlog.EventLogUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class APIDBUtil{

    /**
     * Copies template settings into form fields, turning "true" flags into "on" and anything else
     * into "off". Every key read here must exist in defaultProps. A missing flag fails on equals,
     * and a missing value fails because Properties rejects null values.
     */
    public void showValuesInEditForm(Properties defaultProps, Properties formProps){

        if(defaultProps.getProperty("intfEnable").equals("true")){
            formProps.setProperty("intfEnabled", "on");
            formProps.setProperty("templatePrevStatus", "true");
        }else {
            formProps.setProperty("intfEnabled", "off");
            formProps.setProperty("templatePrevStatus", "false");
        }

        formProps.setProperty("pollInterval",defaultProps.getProperty("pollInterval"));
        formProps.setProperty("failureThreshold",defaultProps.getProperty("failureThreshold"));

        if(defaultProps.getProperty("utilThEnable").equals("true")){
            formProps.setProperty("enableIntfUtilTemplate", "on");
        }else{
            formProps.setProperty("enableIntfUtilTemplate","off");
        }

        if(defaultProps.getProperty("errThEnable").equals("true")){
            formProps.setProperty("enableIntfErrorTemplate", "on");
        }else{
            formProps.setProperty("enableIntfErrorTemplate","off");
        }

        if(defaultProps.getProperty("discThEnable").equals("true")){
            formProps.setProperty("enableIntfDiscTemplate", "on");
        }else{
            formProps.setProperty("enableIntfDiscTemplate","off");
        }

        formProps.setProperty("utilRearm", defaultProps.getProperty("utilRearm"));
        formProps.setProperty("errorRearm", defaultProps.getProperty("errorRearm"));
        formProps.setProperty("discRearm", defaultProps.getProperty("discRearm"));

        formProps.setProperty("utilThType", defaultProps.getProperty("utilThType"));
        formProps.setProperty("errorThType", defaultProps.getProperty("errorThType"));
        formProps.setProperty("discThType", defaultProps.getProperty("discThType"));

        formProps.put("thresholdDetails",(Properties)defaultProps.get("thresholdDetails"));
    }

    /**
     * Syncs the threshold row for one severity with the form. If checkBoxVar is null the checkbox
     * is not checked. Otherwise an unchecked box deletes every row in tableName, not only this
     * severity's row. The checkbox, threshold, rearm and condition parameters must be present,
     * because a missing one throws a NullPointerException.
     */
    private void compareAndSaveThresholdValues(DataObject dataObj, HttpServletRequest request, Long typeId,
                                       String tableName, String thresholdVar, String rearmVar,
                                       String thCondition, int severity, String checkBoxVar)throws Exception{
        if(checkBoxVar != null && !(request.getParameter(checkBoxVar).equals("on"))){
            if(dataObj.getRows(tableName) != null){
                dataObj.deleteRows(tableName, (Row) null);
            }
            return;
        }
        Criteria crit =new Criteria(new Column(tableName, "SEVERITY"), severity, 0);
        Row thRow = dataObj.getRow(tableName, crit);
        // A blank threshold removes this severity's row. Surrounding spaces are trimmed only when
        // parsing, so "  " is not blank here and fails in the Float parse.
        if("".equals(request.getParameter(thresholdVar))){
            if(thRow != null){
                dataObj.deleteRow(thRow);
            }
        }else{
            Float utilThreshold = new Float(request.getParameter(thresholdVar).trim());
            Float utilRearm = new Float(request.getParameter(rearmVar).trim());
            String thType=request.getParameter(thCondition).trim();
            if(thRow == null){
                Row rowToAdd = new Row(tableName);
                rowToAdd.set("ID",typeId);
                rowToAdd.set("THRESHOLDVALUE", utilThreshold);
                rowToAdd.set("REARMVALUE", utilRearm);
                rowToAdd.set("THRESHOLDTYPE", thType);
                rowToAdd.set("SEVERITY", severity);
                dataObj.addRow(rowToAdd);
            }else{
                // Each column is written only when its value differs, so an unchanged form leaves
                // the row unmodified.
                if(!thRow.get("THRESHOLDVALUE").equals(utilThreshold)){
                    thRow.set("THRESHOLDVALUE", utilThreshold);
                    dataObj.updateRow(thRow);
                }
                if(!thRow.get("REARMVALUE").equals(utilRearm)){
                    thRow.set("REARMVALUE", utilRearm);
                    dataObj.updateRow(thRow);
                }
                if(!thRow.get("THRESHOLDTYPE").equals(thType)){
                    thRow.set("THRESHOLDTYPE", thType);
                    dataObj.updateRow(thRow);
                }
            }
        }
    }

    /**
     * For tables where only the row's presence counts: a checked box ensures one row with ID
     * typeId, and an unchecked box removes it.
     */
    private void compareAndSaveThresholdValues(DataObject dataObj, HttpServletRequest request, Long typeId,
                                       String tableName, String checkBoxVar)throws Exception{
        Row idRow = dataObj.getRow(tableName);
        if(!(request.getParameter(checkBoxVar).equals("on"))){
            if(idRow != null){
                dataObj.deleteRow(idRow);
            }
        }else{
            if(idRow == null){
                Row rowToAdd = new Row(tableName);
                rowToAdd.set("ID",typeId);
                dataObj.addRow(rowToAdd);
            }
        }
    }

    public int deleteEventlogRules(HttpServletRequest request){
        long id = -1;
        Properties auditProps = new Properties();
        String eventLogName = "";
        int level=1;
        int retVal=3034;
        try{
            auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.deleteeventrule")+"");
            auditProps.put("TIME", System.currentTimeMillis()+"");
            auditProps.put("MOID", -1);
            SelectQuery sq=new SelectQueryImpl(new Table("CriteriaOptions"));
            sq.addSelectColumn(new Column("CriteriaOptions","*"));
            // The rule is found through the ALARMCODE column of its CriteriaOptions row. If no
            // such row exists, id stays -1, and the deletes and broadcasts run against -1.
            Criteria selCrit=new Criteria(new Column("CriteriaOptions","RULEID"),Long.valueOf(request.getParameter("ruleid")),0);
            sq.setCriteria(selCrit);
            DataObject dobj=DataAccess.get(sq);
            if(!dobj.isEmpty()){
                id = Long.parseLong(dobj.getFirstValue("CriteriaOptions","ALARMCODE").toString());
            }
            // A failed name lookup does not stop the delete; the audit text then starts with an
            // empty name.
            try {
                SelectQuery sql=new SelectQueryImpl(new Table("EventLogRule"));
                sql.addSelectColumn(new Column("EventLogRule","*"));
                Criteria cri=new Criteria(new Column("EventLogRule","ID"),id,0);
                sql.setCriteria(cri);
                DataObject dobj2=DataAccess.get(sql);
                if(!dobj2.isEmpty()){
                    eventLogName = dobj2.getFirstValue("EventLogRule","name").toString();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // The device list is read before deleteRuleAssociationForDevices removes the rule's
            // device mappings, so one audit entry can still be written per affected device.
            Properties props = EventLogDBUtil.getInstance().getDevicesForRules(Long.valueOf(id).toString());
            Vector listOfDevs = (Vector)props.get("list");
            DataAccess.delete("EventLogRule",new Criteria(new Column("EventLogRule","ID"),id,0));
            Properties toBeSent = new Properties();
            toBeSent.setProperty("ID",id+"");
            EventLogDBUtil.getInstance().sendUpdateDeleteDataToAll(toBeSent,363,"delete",2);
            deleteRuleAssociationForDevices((int)id);
            String desc1 = eventLogName + " - ";
            desc1 = desc1 + (NmsUtil.GetString("webclient.eventlogrule.delete.sucess"));
            for(Object devName : listOfDevs){
                AuditUtil.getInstance().doAudit((Long)OpManagerServerUtil.auditOperations.get("webclient.audit.deleteeventrule"),desc1,3,MODBUtil.getInstance().getMoID(devName.toString())+"");
            }
            auditProps.put("DESCRIPTION",desc1);
            auditProps.put("LEVEL",3);
        }
        catch (Exception e) {
            e.printStackTrace();
            auditProps.put("DESCRIPTION",eventLogName+" - "+NmsUtil.GetString("webclient.audit.eventlog.delete.failure"));
            auditProps.put("LEVEL",level);
            retVal=3033;
        }
        finally{
            // Runs on both success (level 3, returns 3034) and failure (level 1, returns 3033), so
            // every delete attempt is audited.
            AuditUtil.getInstance().auditEntry(auditProps);
        }

        return retVal;
    }

    public void deleteRuleAssociationForDevices(int id){
        try{
            // Other parties are told about the removed mappings only when the delete reports that
            // it removed them. Exceptions are printed and swallowed, so the caller still reports
            // success.
            if(EventLogDBUtil.getInstance().deleteFromDeviceToEventLogRuleMapUsingRuleID(id)){
                Properties toBeSent = new Properties();
                toBeSent.setProperty("RULEID",id+"");
                EventLogDBUtil.getInstance().sendUpdateDeleteDataToAll(toBeSent,363,"delete",3);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Given the logfile name it will return the ID from the EventLogFile Table
    public int getLogFileID(String logFileName){
        try{
            SelectQuery sq=new SelectQueryImpl(new Table("EventLogFile"));
            sq.addSelectColumn(new Column("EventLogFile","ID"));
            Criteria selCrit=new Criteria(new Column("EventLogFile","logFile"),logFileName,0);
            sq.setCriteria(selCrit);
            DataObject dobj=DataAccess.get(sq);
            if(dobj.isEmpty()){
                return 0;
            }
            return Integer.parseInt(dobj.getFirstValue("EventLogFile","ID").toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int addEventLogRule(HttpServletRequest request){
        try{
            // The name check and the insert are separate steps. An error during the lookup returns
            // an empty DataObject, which is treated the same as no existing rule.
            DataObject isdobj=this.getEventLogRuleDO(request.getParameter("ruleName"));
            if(isdobj.getRow("EventLogRule")!=null){
                return 3059;
            }
            // Every number is parsed before DataAccess.add, so a bad status, failureThreshold or
            // thresholdInterval writes nothing and returns 3035.
            DataObject dobj=new WritableDataObject();
            Row dtRow=new Row("EventLogRule");
            Long id=GraphInfoDBUtil.getInstance().getNewMaxID("EventLogRule","ID");
            dtRow.set("ID",id);
            String ruleName=request.getParameter("ruleName");
            dtRow.set("name",ruleName);
            String logFileName=request.getParameter("logFileName");
            // Returns 0 when the log file is unknown, and the rule is stored with logFileID 0.
            int logFileId=this.getLogFileID(logFileName);
            dtRow.set("logFileID",logFileId);
            String eventID=request.getParameter("eventID");
            dtRow.set("eventID",eventID!=null?eventID:"");
            String category=request.getParameter("category");
            category=category!=null?category:"";
            dtRow.set("category",category);
            String source=request.getParameter("source");
            source=source!=null?source:"";
            dtRow.set("source",source);
            String username=request.getParameter("userName");
            username=username!=null?username:"";
            dtRow.set("userName",username);
            String message=request.getParameter("message");
            message=(message!=null)?(message.trim()):"";
            dtRow.set("message",message);
            String eventypeStr=request.getParameter("eventType");
            int eventype= 0;
            eventype = eventypeStr==null?0:this.getEventType(eventypeStr.split(","), request.getParameter("logFileName"));
            dtRow.set("eventType",eventype);
            int status=Integer.parseInt(request.getParameter("status"));
            dtRow.set("status",status);
            int failureThreshold=Integer.parseInt(request.getParameter("failureThreshold"));
            dtRow.set("FAILURETHRESHOLD",failureThreshold);
            // -1 means no interval; getEventlogRuleData shows it as an empty field.
            long thresholdTime = -1;
            if(request.getParameter("thresholdInterval")!=null && !"".equals(request.getParameter("thresholdInterval")) ){
                thresholdTime=Long.parseLong(request.getParameter("thresholdInterval"));
            }
            dtRow.set("THRESHOLDINTERVAL", thresholdTime);
            dobj.addRow(dtRow);
            DataAccess.add(dobj);
            EventLogRule eRule=new EventLogRule();
            eRule.setRuleID(id.intValue());
            eRule.setName(ruleName);
            eRule.setLogFile(logFileId);
            eRule.setEventID(eventID);
            eRule.setSource(source);
            eRule.setCategory(category);
            eRule.setUser(username);
            eRule.setMessage(message);
            eRule.setEventType(eventype);
            eRule.setStatus(status);
            eRule.setFailureThreshold(failureThreshold);
            eRule.setThresholdInterval(thresholdTime);
            // The parser cache gets the rule only after the database insert succeeds.
            EventLogParser.getInstance().addToCache(eRule, logFileName);
            // 3059 means the name already exists, 3036 means added, 3035 means failed.
            return 3036;
        }
        catch (Exception ee) {
            ee.printStackTrace();
            return 3035;
        }
    }

    public int updateEventLogRule(HttpServletRequest request){
        try{
            // Rules are looked up by name; the name and logFileID are never changed here. 3058
            // means not found, 3038 means updated, 3037 means failed.
            DataObject dobj=this.getEventLogRuleDO(request.getParameter("ruleName"));
            Row dtRow=dobj.getRow("EventLogRule");
            if(dtRow==null){
                return 3058;
            }
            String eventID=request.getParameter("eventID");
            dtRow.set("eventID",eventID!=null?eventID:"");
            String category=request.getParameter("category");
            dtRow.set("category",category!=null?category:"");
            String source=request.getParameter("source");
            dtRow.set("source",source!=null?source:"");
            String username=request.getParameter("userName");
            dtRow.set("userName",username!=null?username:"");
            String message=request.getParameter("message");
            dtRow.set("message",message!=null?message.trim():"");
            String eventype=request.getParameter("eventType");
            // The code is built using the logFileName sent in the request.
            dtRow.set("eventType",eventype==null?0:this.getEventType(eventype.split(","),request.getParameter("logFileName")));
            dtRow.set("status",Integer.parseInt(request.getParameter("status")));
            dtRow.set("FAILURETHRESHOLD",Integer.parseInt(request.getParameter("failureThreshold")));
            long thresholdTime = -1;
            if(request.getParameter("thresholdInterval")!=null && !"".equals(request.getParameter("thresholdInterval")) ){
                thresholdTime=Long.parseLong(request.getParameter("thresholdInterval"));
            }
            dtRow.set("THRESHOLDINTERVAL",thresholdTime);
            dobj.updateRow(dtRow);
            DataAccess.update(dobj);
            // The cache is refreshed from the saved rule rather than from the request values.
            EventLogParser.getInstance().addToCache(EventLogDBUtil.getInstance().getRuleObject((Integer)dtRow.get("ID")), request.getParameter("logFileName"));
            return 3038;
        }
        catch (Exception ee) {
            ee.printStackTrace();
            return 3037;
        }
    }

    /**
     * Returns an empty DataObject on error, so callers cannot tell an error apart from "no rule
     * with this name".
     */
    public DataObject getEventLogRuleDO(String ruleName){
        try{
            SelectQuery sq=new SelectQueryImpl(new Table("EventLogRule"));
            sq.addSelectColumn(new Column("EventLogRule","*"));
            Criteria selCrit=new Criteria(new Column("EventLogRule","name"),ruleName,0);
            sq.setCriteria(selCrit);
            DataObject dobj=DataAccess.get(sq);
            return dobj;
        }
        catch (Exception e) {
            e.printStackTrace();
            return new WritableDataObject();
        }
    }

    /**
     * Expects the DataObject to hold both an EventLogFile row and an EventLogRule row. Any missing
     * row or value is caught, and the keys set up to that point are returned.
     */
    public Properties getEventlogRuleData(DataObject eventLogDO){
        Properties prop=new Properties();
        try{
            Row efRow = eventLogDO.getRow("EventLogFile");
            String logFileName = efRow.get("logFile").toString();
            Row dtRow=eventLogDO.getRow("EventLogRule");
            prop.setProperty("ruleID",dtRow.get("ID").toString());
            prop.setProperty("ruleName",dtRow.get("name").toString());
            prop.setProperty("ruleDisplayName",NmsUtil.GetString(dtRow.get("name").toString()));
            prop.setProperty("logFileName", logFileName);
            prop.setProperty("logFileID",dtRow.get("logFileID").toString());
            prop.setProperty("eventID",dtRow.get("eventID").toString());
            prop.setProperty("category",dtRow.get("category").toString());
            prop.setProperty("source",dtRow.get("source").toString());
            prop.setProperty("userName",dtRow.get("userName").toString());
            prop.setProperty("message",dtRow.get("message").toString());
            ArrayList eventTypeList = getSelectedList(Integer.parseInt(dtRow.get("eventType").toString()), logFileName);
            prop.put("eventType", eventTypeList);
            prop.setProperty("FAILURETHRESHOLD",dtRow.get("FAILURETHRESHOLD").toString());
            // -1 is stored when there is no interval and is shown as an empty field.
            prop.setProperty("THRESHOLDINTERVAL",(((Long)dtRow.get("THRESHOLDINTERVAL")).longValue() == -1)?"":dtRow.get("THRESHOLDINTERVAL").toString());
            String statusStr = dtRow.get("status").toString();
            // A stored status of -2 is shown as 0.
            if("-2".equals(statusStr)) statusStr = "0";
            prop.setProperty("status", statusStr);
            prop.put("severity",Arrays.asList(EventLogUtil.getInstance().getSeverityList()));
            prop.put("securityEvent",Arrays.asList(EventLogUtil.getInstance().getSecurityEventTypes()));
            prop.put("otherEvent",Arrays.asList(EventLogUtil.getInstance().getOtherEventTypes()));
            prop.put("logFileList", getLogFileList());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    //Maps an event type code built by getEventType back to the selected type names
    private ArrayList getSelectedList(int eventType, String logFileName) {
        ArrayList toReturn = new ArrayList();
        if((logFileName != null) && (eventType != 0)){
            if(logFileName.equals("security")){
                if (eventType == 3) {
                    toReturn.add("audit success");
                    toReturn.add("audit failure");
                } else if (eventType == 1) {
                    toReturn.add("audit success");
                } else if (eventType == 2) {
                    toReturn.add("audit failure");
                }
            } else {
                // Each case is one sum of distinct weights; 47 is all four (7+11+5+24).
                switch(eventType){
                    case 7: toReturn.add("error");
                        break;
                    case 11: toReturn.add("warning");
                        break;
                    case 5: toReturn.add("information");
                        break;
                    case 24: toReturn.add("critical");
                        break;
                    case 12: toReturn.add("information");
                        toReturn.add("error");
                        break;
                    case 16: toReturn.add("information");
                        toReturn.add("warning");
                        break;
                    case 18: toReturn.add("warning");
                        toReturn.add("error");
                        break;
                    case 23: toReturn.add("information");
                        toReturn.add("error");
                        toReturn.add("warning");
                        break;
                    case 29 : toReturn.add("information");
                        toReturn.add("critical");
                        break;
                    case 31 : toReturn.add("error");
                        toReturn.add("critical");
                        break;
                    case 35 : toReturn.add("critical");
                        toReturn.add("warning");
                        break;
                    case 36: toReturn.add("information");
                        toReturn.add("critical");
                        toReturn.add("error");
                        break;
                    case 40: toReturn.add("information");
                        toReturn.add("critical");
                        toReturn.add("warning");
                        break;
                    case 42: toReturn.add("critical");
                        toReturn.add("error");
                        toReturn.add("warning");
                        break;
                    case 47 : toReturn.add("error");
                        toReturn.add("warning");
                        toReturn.add("information");
                        toReturn.add("critical");
                        break;
                }
            }
            return toReturn;
        }
        return toReturn;
    }

    public Properties showEventlogRuleData(){
        Properties prop=new Properties();
        try{
            prop.put("severity",Arrays.asList(EventLogUtil.getInstance().getSeverityList()));
            prop.put("securityEvent",Arrays.asList(EventLogUtil.getInstance().getSecurityEventTypes()));
            prop.put("otherEvent",Arrays.asList(EventLogUtil.getInstance().getOtherEventTypes()));
            prop.put("logFileList", getLogFileList());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Turns the selected type names into one code. Non-security logs use the weights error 7,
     * warning 11, information 5 and critical 24, and every subset of them has a different sum, so
     * getSelectedList can decode it; for example information plus error is 5+7=12. The security
     * log uses audit success 1 and audit failure 2, so both give 3. Unknown names add nothing, and
     * a repeated name is added twice: "error,error" gives 14, which getSelectedList decodes to an
     * empty list. logFileName must not be null.
     */
    public int getEventType(String selEventType[],String logFileName){
        int length=selEventType.length;
        int toRet=0;
        if(logFileName.equals("security")){
            for(int i=0;i<length;i++){
                if(selEventType[i].equals("audit success")){
                    toRet=toRet+1;
                }
                else if(selEventType[i].equals("audit failure")){
                    toRet=toRet+2;
                }
            }
        }
        else{
            for(int i=0;i<length;i++){
                if(selEventType[i].equals("error")){
                    toRet=toRet+7;
                }
                else if(selEventType[i].equals("warning")){
                    toRet=toRet+11;
                }
                else if(selEventType[i].equals("information")){
                    toRet=toRet+5;
                }
                else if(selEventType[i].equals("critical")){
                    toRet=toRet+24;
                }
            }
        }
        return toRet;
    }

}
