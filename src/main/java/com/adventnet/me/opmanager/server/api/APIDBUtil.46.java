package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import org.w3c.dom.Element;

public class APIDBUtil
{
    private static APIDBUtil dbUtil = null;

    public Map getRuleEngineAttributes() throws Exception{
        Map toRet =new HashMap();
        DataObject dObj = RuleAPI.RULETYPES;
        // Each section is added only when its RuleAPI data object is non-null, so callers must
        // allow for a missing RULETYPES, OPERATORS or ACTIONTYPES key.
        if(dObj != null) {
            Iterator typeIter = dObj.getRows("RULETYPES");
            HashMap map = new HashMap();
            while(typeIter.hasNext()){
                ArrayList tempList = new ArrayList();
                Row typeRow = (Row)typeIter.next();
                String typeDisp = NmsUtil.GetString((String)typeRow.get("DISPLAYNAME"));
                Iterator itr = dObj.getRows("RULEKEYS", typeRow);
                while(itr.hasNext()) {
                    Row r = (Row)itr.next();
                    String keyId = String.valueOf(r.get("RULEKEYID"));
                    // Rule keys whose id starts with 5 or 6 are never offered in this list.
                    if(keyId.startsWith("5") || keyId.startsWith("6")) {
                        continue;
                    }
                    String keyTypeId = String.valueOf(r.get("RULEKEYTYPEID"));
                    String displayName = (String)r.get("DISPLAYNAME");
                    Properties prop = new Properties();
                    // ruleKey joins the two ids with an underscore, e.g. key 12 of key type 3
                    // gives "12_3".
                    prop.setProperty("ruleKey", keyId+"_"+keyTypeId);
                    prop.setProperty("ruleName", NmsUtil.GetString(displayName));
                    tempList.add(prop);
                }
                // The map is keyed by the localized type display name, so two types with the same
                // display name overwrite each other and the last one wins.
                map.put(typeDisp, tempList);

            }
            toRet.put("RULETYPES", map);
        }
        DataObject operatorsObj = RuleAPI.STRINGOPERATORS;
        if(operatorsObj != null) {
            ArrayList tempList = new ArrayList();
            Iterator itr = operatorsObj.getRows("OPERATORS");
            while(itr.hasNext()) {
                Row r = (Row)itr.next();
                String operatorId = String.valueOf(r.get("OPERATORID"));
                String operator =  NmsUtil.GetString((String)r.get("OPERATOR"));
                Properties prop = new Properties();
                prop.setProperty("operatorId", operatorId);
                prop.setProperty("operator", operator);
                tempList.add(prop);
            }
            toRet.put("OPERATORS", tempList);
        }
        DataObject actionObj = RuleAPI.ACTIONTYPES;
        if(actionObj != null) {
            ArrayList tempList = new ArrayList();
            Iterator itr = actionObj.getRows("ACTIONTYPES");
            while(itr.hasNext()) {
                Row r = (Row)itr.next();
                // In the MSP edition the ADDTOBV action type is never listed.
                if (NmsUtil.isMSPEdition) {
                 String actionType = (String) r.get("ACTIONTYPE");
                 if (actionType != null && actionType.equals("ADDTOBV")) {
                     continue;
                 }
                }
                String actionId = String.valueOf(r.get("ACTIONTYPEID"));
                String displayName = NmsUtil.GetString((String)r.get("DISPLAYNAME"));
                Properties prop = new Properties();
                prop.setProperty("actionId", actionId);
                prop.setProperty("displayName", displayName);
                tempList.add(prop);
            }
            toRet.put("ACTIONTYPES", tempList);
        }
        return toRet;
    }
    /**
     * Builds one entry per rule key of each rule definition for the given device template.
     * ACTIONTYPES is always present, even when there are no rules.
     */
    public Map getREDetails(Object dtID) throws Exception{
        Map toRet =new HashMap();
        DataObject dObj = RuleAPI.getRulesDO(dtID);
        if(dObj != null) {
            Iterator typeIter = dObj.getRows("RULEDEFINITION");
            ArrayList tempList = new ArrayList();
            while(typeIter.hasNext()){
                Row typeRow = (Row)typeIter.next();
                String ruleValue = (String)typeRow.get("RULEVALUE");
                String ruleID = String.valueOf(typeRow.get("RULEID"));
                Iterator itr = dObj.getRows("RULEKEYS", typeRow);
                while(itr.hasNext()) {
                    Row r = (Row)itr.next();
                    // Only the first OPERATORS row linked to the rule definition is used. If there
                    // is none, the entry has no operatorId or operator.
                    Iterator opItr = dObj.getRows("OPERATORS", typeRow);
                    Properties prop = new Properties();
                    if(opItr.hasNext()){
                        Row opRow = (Row)opItr.next();
                        String operatorId = String.valueOf(opRow.get("OPERATORID"));
                        String operator =  NmsUtil.GetString((String)opRow.get("OPERATOR"));
                        prop.setProperty("operatorId", operatorId);
                        prop.setProperty("operator", operator);
                    }
                    String keyId = String.valueOf(r.get("RULEKEYID"));
                    String keyTypeId = String.valueOf(r.get("RULEKEYTYPEID"));
                    String displayName = (String)r.get("DISPLAYNAME");
                    prop.setProperty("ruleKey", keyId+"_"+keyTypeId);
                    prop.setProperty("ruleName", NmsUtil.GetString(displayName));
                    // Properties rejects null values, so a rule definition with a null RULEVALUE
                    // makes this call throw.
                    prop.setProperty("ruleValue", ruleValue);
                    prop.setProperty("ruleID", ruleID);
                    tempList.add(prop);
                }
            }
            toRet.put("RULETYPES", tempList);
        }
        toRet.put("ACTIONTYPES", RuleAPI.getActionsMap(dtID));
        return toRet;
    }

    public Properties getCriteriaList(long criteriaID)  throws DataAccessException
    {
        Properties p = new Properties();
        // An unknown criteriaID yields an empty Properties object rather than null.
        DataObject data = DataAccess.get("ProfileCriteria",new Criteria(new Column("ProfileCriteria","CRITERIAID"),criteriaID,0));
        if(data.isEmpty())
            return p;
        Row row = data.getFirstRow("ProfileCriteria");
        List columns = row.getColumns();
        int len = columns.size();
        for(int i =0;i<len;i++)
        {
            String columnName = (String)columns.get(i);
            // The id and description are not flags, and columns restricted by edition are left out
            // of the result.
            if(columnName.equalsIgnoreCase("CRITERIAID") || columnName.equalsIgnoreCase("CRITERIADESCRIPTION") || APIUtil.getInstance().isNPCriteriaRestrictedForStdEdition(columnName))
               continue;
            // Only the exact string "no" maps to false; any other value, including "No", maps to
            // true. A null column value throws here.
            if(((String)row.get(columnName)).equals("no"))
                p.put(columnName,false);
            else
            p.put(columnName,true);
        }

        return p;
    }


    public Map getMonDefaultThreshList(String type, boolean sendATDefaultMessage) {
        Map toReturn = new HashMap();
        Properties prop = new Properties();
        // These arrays are parallel by index. thresholdTypes[i] is rearmed by rearmTypes[i], e.g.
        // ">" rearms at "<=" and "<" at ">=". Keep all four arrays the same length and order.
        String [] thresholdTypes = {">","=","<","!="};
        String [] rearmTypes = {"<=","=",">=","="};
        String [] thresholdTypeValues = {NmsUtil.GetString("webclient.devicetemplate.bulkedit.maxthresholdstypeval"), NmsUtil.GetString("webclient.devicetemplate.bulkedit.equalthresholdstypeval"),
                            NmsUtil.GetString("webclient.devicetemplate.bulkedit.minthresholdstypeval"), NmsUtil.GetString("webclient.devicetemplate.bulkedit.notequalthresholdstypeval")};
        String [] rearmTypeValues = {NmsUtil.GetString("webclient.devicetemplate.bulkedit.equalthresholdstypeval"), NmsUtil.GetString("webclient.devicetemplate.bulkedit.equalthresholdstypeval"),NmsUtil.GetString("webclient.devicetemplate.bulkedit.maxthresholdstypeval"), NmsUtil.GetString("webclient.devicetemplate.bulkedit.equalthresholdstypeval")};
        // The five textual arrays follow the same index rule; e.g. "contains" rearms on "not
        // contains", and the regex entry is fifth in each.
        String[] thresholdTextualTypes = {NmsUtil.GetString("webclient.threshold.condition.contains"),
                                          NmsUtil.GetString("webclient.threshold.condition.equals"),
                                          NmsUtil.GetString("webclient.threshold.condition.notcontains"),
                                          NmsUtil.GetString("webclient.threshold.condition.notequals"),
                                          NmsUtil.GetString("webclient.threshold.condition.matchregex")};
        String[] thresholdTextualValues = {NmsUtil.GetString("webclient.threshold.condition.contains"),
                                           NmsUtil.GetString("webclient.threshold.condition.equals"),
                                           NmsUtil.GetString("webclient.threshold.condition.notcontains"),
                                           NmsUtil.GetString("webclient.threshold.condition.notequals"),
                                           NmsUtil.GetString("webclient.devicetemplate.bulkedit.regexrearmtextualvalues")};
        String[] rearmTextualTypes = {NmsUtil.GetString("webclient.threshold.condition.notcontains"),
                                      NmsUtil.GetString("webclient.threshold.condition.equals"),
                                      NmsUtil.GetString("webclient.threshold.condition.contains"),
                                      NmsUtil.GetString("webclient.threshold.condition.notequals"),
                                      NmsUtil.GetString("webclient.threshold.condition.matchregex")};
        String[] rearmTextualValues = {NmsUtil.GetString("webclient.threshold.condition.notcontains"),
                                       NmsUtil.GetString("webclient.threshold.condition.equals"),
                                       NmsUtil.GetString("webclient.threshold.condition.contains"),
                                       NmsUtil.GetString("webclient.threshold.condition.notequals"),
                                       NmsUtil.GetString("webclient.devicetemplate.bulkedit.regexrearmtextualvalues")};
        prop.put("thresholdTypes",thresholdTypes);
        prop.put("thresholdTypeValues",thresholdTypeValues);
        prop.put("rearmTypes",rearmTypes);
        prop.put("rearmTypeValues",rearmTypeValues);
        // textual support
        prop.put("thresholdTextualTypes", thresholdTextualTypes);
        prop.put("thresholdTextualValues", thresholdTextualValues);
        prop.put("rearmTextualTypes", rearmTextualTypes);
        prop.put("rearmTextualValues", rearmTextualValues);
        //end of textual support
        if(type != null){
            if("node".equals(type))   {
                prop.put("nodeAlarmMsg",GraphInfoDBUtil.STRING_ALARM_MESSAGES[0]);
                prop.put("nodeClearAlarmMsg",GraphInfoDBUtil.STRING_ALARM_MESSAGES[1]);
            }
            else       {
                prop.put("multipleAlarmMsg", GraphInfoDBUtil.STRING_MULTIPLE_ALARM_MESSAGES[0]);
                prop.put("multipleClearAlarmMsg", GraphInfoDBUtil.STRING_MULTIPLE_ALARM_MESSAGES[1]);
            }
        }
        if (sendATDefaultMessage) {
            prop.put("defaultMessage_AT",NmsUtil.GetString("webclient.alarmmessage.atthreshold.utilalarmmsg"));
        }
        // A failure here is only printed. Because Properties rejects null values, a missing key in
        // the expression map stops the remaining entries, but the thresholds above are still
        // returned.
        try {
            HashMap functionExp = (HashMap)GraphInfoDBUtil.getInstance().functionalExpressionMap("SNMP");
            prop.put("numericFunctionalExp", functionExp.get("numericFunctionalExp"));
            prop.put("numericFunctionalExpDispName",functionExp.get("numericFunctionalExpDispName"));
            //textual threshold support++
            prop.put("stringFunctionalExp", functionExp.get("stringFunctionalExp"));
            prop.put("stringFunctionalExpDispName",functionExp.get("stringFunctionalExpDispName"));
            //textual threshold support--
        } catch(Exception e) {
            e.printStackTrace();
        }
        toReturn.put("threshold",prop);

        return toReturn;
    }

    /**
     * Returns null when no GRAPHDETAILS row matches. Query errors are printed and rethrown.
     */
    public String getGraphDisplayName(Long graphID) throws Exception {
        try{
            Criteria baseCrit = new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), graphID, 0);
            SelectQueryImpl sqi =  new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sqi.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
            sqi.addSelectColumn(new Column("GRAPHDETAILS", "DISPLAYNAME"));
            sqi.setCriteria(baseCrit);
            DataObject graphDO = DataAccess.get(sqi);
            Iterator graphRows = graphDO.getRows("GRAPHDETAILS");
            if(!graphRows.hasNext()) {
                return null;
            }
            else {
                Row graphRow = (Row)graphRows.next();
                return (String)graphRow.get("DISPLAYNAME");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The type is trimmed before lookup. A null deviceType throws.
     */
    public boolean isDeviceTemplateExist(String deviceType) {
        if (DevicePackageHandler.getInstance().doesDevPackExist(deviceType.trim())){
            return true;
        }else{
            return false;
        }

    }

    public boolean isSysOIDExist(String sysOID) {
        List devList = DevicePackageHandler.getInstance().isSysOIDExist(sysOID);
        // A null or empty list of matching templates both count as not found.
        if (devList != null && !devList.isEmpty()){
            return true;
        }else{
            return false;
        }
    }

    public String deleteDeviceTemplate(String deviceType) {
        boolean isDone = false;
        try{
            if (dbUtil.isDeviceTemplateExist(deviceType)) {
                Long deviceTypeID =  DevicePackageHandler.getInstance().getDeviceTemplateID(deviceType);
                if(DevicePackageHandler.getInstance().deleteDevicePackage(new Long(deviceTypeID.longValue()))){
                    DevicePackageHandler.getInstance().deleteMyDeviceTemplateToExport(new Long(deviceTypeID.longValue()));
                    if(NmsUtil.getServerRole() == 1){
                        OpManagerLogger.printLog(4,"Debug: Delete Device Template --->"+deviceType);
                        GetModuleListener.getInstance().sendData("delete", new Criteria(new Column("DevicePackage", "DEVICETYPEID"), new Long(deviceTypeID.longValue()), 0), 219, null);
                    }
                    // Set before the return so that the finally block, which runs after the return
                    // value is computed, audits a success.
                    isDone = true;
                    return  NmsUtil.GetString("webclient.admin.template.deleted");
                }else{
                    isDone = false;
                    return NmsUtil.GetString("webclient.admin.template.unabletodelete");
                }
            }else{
                isDone = false;
                return  NmsUtil.GetString("webclient.admin.template.unabletodelete");
            }
        }catch(Exception e){
            isDone = false;
            e.printStackTrace();
        }finally {
            try{
                Map auditOperations = OpManagerServerUtil.auditOperations;
                if (isDone) {
                    String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.delDT.success"), deviceType);//NO I18N
                    AuditUtil.getInstance().doAudit(((Long)auditOperations.get("webclient.audit.deletedt")), desc, 3, null);//NO I18N
                } else {
                    String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.delDT.fail"), deviceType);//NO I18N
                    AuditUtil.getInstance().doAudit(((Long)auditOperations.get("webclient.audit.deletedt")), desc, 3, null);//NO I18N
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Reached only when the try block throws. The caller then gets null rather than a message,
        // and the audit records a failure.
        return null;
    }

    public String addNewDeviceTemplate(HttpServletRequest request){
        boolean isDone = false;
        String deviceType = null;
        try{
            deviceType = request.getParameter("deviceType");
            request.getParameter("sysOID");

            DataObject devTypeDO = new WritableDataObject();

            Object devTypeID = addDeviceTemplate(request, devTypeDO, true);
            addDeviceTypeToCategory(request, devTypeDO, devTypeID);
            Long vendorID = addDeviceTypeToVendor(request, devTypeDO, devTypeID);
            addDeviceTypeToSysOID(request, devTypeDO, devTypeID);
            List<String> idList = addDeviceTypeToGraphs(request, devTypeDO, devTypeID, vendorID);
            // This check comes after the category, vendor, sysOID and graph helpers have already
            // run with the same devTypeID. Returning here leaves isDone false, so a failure is
            // audited.
            if (devTypeID == null) {
                return null;
            }

            devTypeDO = DataAccess.add(devTypeDO);
            String[] strArr = (String[] ) idList.toArray(new String[idList.size()]);
            ArrayList<Properties> monProps = DevicePackageHandler.getInstance().getMonitorProps(strArr);
            // DEVICETYPEID is read from the object returned by DataAccess.add, not from the one
            // built above. The threshold and snapshot steps below depend on this id and on the
            // monitor properties, so they must stay after the add.
            Row devRow = devTypeDO.getRow("DevicePackage");
            Long devId = (Long ) devRow.get("DEVICETYPEID");

            addDeviceTypeToThresholds(request, devTypeDO, monProps);
            addSnapShotDialGraphs(request, devId);

            // Any role other than 0 pushes the full new package content with the "add" operation.
            if(NmsUtil.getServerRole() != 0 ){
                Element elem =  DevicePackageHandler.getInstance().getNewDevicePackageContent(devId, true);
                com.me.opmanager.extranet.remote.communication.fw.DataObject dObj
                = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
                dObj.setElementData(elem);
                GetModuleListener.getInstance().sendData("add", dObj, 319, null);
            }

            //initializing freshly added sys oid
            DBServer.filterList.refreshOIDData();
            isDone = true;
            return "template added successfully";
        }catch(Exception e){
            isDone = false;
            e.printStackTrace();
        }finally{
            try{
                Map auditOperations = OpManagerServerUtil.auditOperations;
                if (isDone) {
                    String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.addDT.success"), deviceType);//NO I18N
                    AuditUtil.getInstance().doAudit(((Long)auditOperations.get("webclient.audit.adddt")), desc, 3, null);//NO I18N
                } else {
                    String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.addDT.fail"), deviceType);//NO I18N
                    AuditUtil.getInstance().doAudit(((Long)auditOperations.get("webclient.audit.adddt")), desc, 3, null);//NO I18N
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Does nothing unless the object has a DevicePackage row. Send errors are printed and not
     * propagated to the caller.
     */
    public void sendDeviceTemplateData(DataObject dObj) {
        try {
            Row devRow = dObj.getRow("DevicePackage");
            if (devRow != null) {
                Long devPackId =  (Long) devRow.get("DEVICETYPEID");
                OpManagerLogger.printLog(4,  " Send Device Template Data for DT ID="+devPackId);
                Element elem =  DevicePackageHandler.getInstance().getNewDevicePackageContent(devPackId, true);
                com.me.opmanager.extranet.remote.communication.fw.DataObject dObjDT = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
                dObjDT.setElementData(elem);
                GetModuleListener.getInstance().sendData("add", dObjDT, 319, null);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }//End of sendDeviceTemplateData

}//EOC
