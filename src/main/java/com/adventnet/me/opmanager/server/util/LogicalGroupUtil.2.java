package com.adventnet.me.opmanager.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.itomee.OpmeeCacheHandler;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import org.json.JSONObject;

public class LogicalGroupUtil {

    private TopoAPI topoAPI = null;
    private static Long groupElementCount = -1L;

    /**
     * This method is used to add a new logical group. The group information is obtained in properties object.
     * The meta information contains the group name, criteria, members, and rules of the Group. These information are stored
     * in the database and in memory (Cache).
     * @param p the properties object contains all the information
     * @param js the rule information of the group
     * @return 0 on success, otherwise an error code
     */
    public int addLogicalGroup(Properties p,JSONObject js){
        OpManagerLogger.printLog(4," [LogicalGroupUtil] Group Creation Initiated");
        long groupID=0;
        Properties auditProps = new Properties();
        String displayName = p.getProperty("displayName");

        String selectedMembers = null;
        int proceed=0;
        ArrayList groupMembersMOIDList = new ArrayList();
        ArrayList groupMembersMONameList = null;
        HashMap auditDetailsMap= new HashMap();
        HashMap auditOperations= OpManagerServerUtil.auditOperations;
        try {
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            String groupType = (String)p.getProperty("groupType");
            String customerID=p.getProperty("customerID");
            String probeID= p.getProperty("probeID");
            if(NmsUtil.isMSPCentral && (customerID!=null && !"".equals(customerID.trim()) ) && (probeID!=null && !"".equals(probeID.trim()) ) ){
                String grpMembers = groupType.equals("device")?p.getProperty("device"):p.getProperty("group");
                if(grpMembers!=null && !"".equals(grpMembers.trim()) ){
                    if(!CustomerHandler.getInstance().isSameCustomer(Arrays.asList(grpMembers.split(",")), Long.valueOf(customerID), Long.valueOf(probeID)) ){
                        return 5054;
                    }
                }
            }

            groupID = addToManagedObjectID(groupID);
            p.put("groupID", groupID);
            String groupElements = null;

            String selectionType = String.valueOf(((Integer)p.get("selectionType")).intValue()) ;
            if("1".equals(selectionType)){
                groupElements = p.getProperty(groupType);
            }else if("2".equals(selectionType)){
                groupElements = this.getAllMembersForCriteria(p);
            }
            OpManagerLogger.printLog(4," [LogicalGroupUtil] Group Elements in group creation --> "+groupElements);

            if(groupElements!=null ){
                String[] elementsArr = groupElements.split( "," );
                if(groupElementCount != -1 && elementsArr.length > groupElementCount){
                    return 7507;
                }
            }
            LogicalGroupObject logicalGroupObject = new LogicalGroupObject();
            Properties groupPropsForMO = configurePropertiesForMO(p,groupID);
            logicalGroupObject.setName(groupPropsForMO.getProperty("name"));
            logicalGroupObject.setType("LogicalGroup");
            selectedMembers = p.getProperty("selectedMembers")==null?groupElements:p.getProperty("selectedMembers");

            int status=5;
            int state = 1;
            if(selectedMembers!=null){
                int temp2=this.getMinValueOfElementMickey(selectedMembers, "status");
                status= temp2!=-1? temp2:5;
                temp2=this.getMinValueOfElementMickey(selectedMembers, "state");
                state = temp2!=-1? temp2:1;
            }
            logicalGroupObject.setStatus(status);
            logicalGroupObject.setState(state);
            logicalGroupObject.setProperties(groupPropsForMO);
            if(logicalGroupObject!=null){
                this.topoAPI.addObject(logicalGroupObject);
            }
            OpManagerLogger.printLog(3,"[LogicalGroupUtil] Group MO Added :: " + logicalGroupObject.getProperties());
            if(state==2){
                AvailabilityHandler.getInstance().startDownState(groupID, System.currentTimeMillis());
            }
            p.put(groupType,groupElements);
            groupMembersMOIDList = getMOidVsMonames(groupElements);
            proceed = configureGroupPropsBasedOnSelectionMethod(p, groupID, auditDetailsMap, groupType, logicalGroupObject, js,groupMembersMOIDList);
            if(proceed!=0){
                String groupName =(String)p.getProperty("groupName");
                auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.add.failure") + "");
                if(!auditDetailsMap.isEmpty()){
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.add.failure"), new Object[] { displayName.trim() }) +auditDetailsMap);
                }
                else{
                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.add.failure"), new Object[] { displayName.trim() }));

                }
                if(groupName!=null){
                    OpManagerLogger.printLog(4," [LogicalGroupUtil] Group Creation Failed----> "+groupName);

                    deleteFailedLogicalGroup(groupName);

                }
            }
            else{
                ArrayList statusNotificationMOListForCache = new ArrayList();
                this.insertIntoAlertMapping(groupID,selectedMembers,statusNotificationMOListForCache);
                p.put("groupObject", logicalGroupObject);
                groupMembersMONameList = new ArrayList(Arrays.asList(groupElements.split(",")));
                p.put("status", logicalGroupObject.getStatus());
                p.put("state", logicalGroupObject.getState());
                p.put("isEnabled", logicalGroupObject.getIsEnabled());
                p.put("groupID", groupID);
                p.put(groupType+"_Names",groupMembersMONameList) ;
                p.put(groupType, groupMembersMOIDList);
                p.put("selectedMembers", statusNotificationMOListForCache);
                if(groupType.equals("group")){
                    this.getAllChildGroupsList(p,groupID);
                }
                if(NmsUtil.isMSPCentral && customerID!=null && probeID!=null){
                	CustomerHandler.getInstance().updateSelectedCustomer(p.getProperty("groupName"), Long.parseLong(customerID), Long.parseLong(probeID), "false", groupID);
                }
                OpManagerLogger.printLog(4,p.getProperty("groupName")+"[LogicalGroupUtil] Group status Notification list----> "+statusNotificationMOListForCache);
                OpManagerLogger.printLog(4,p.getProperty("groupName")+"[LogicalGroupUtil] Group Member list while creating----> "+groupMembersMOIDList);
                OpManagerLogger.printLog(4,"[LogicalGroupUtil] Group Properties while creating----> "+displayName +" is "+ p);

                OpmanagerLogicalGroupCache.getInstance().addGroupPropsCache(groupID, p);
                OpmanagerLogicalGroupCache.getInstance().addMONamesvsGroupIDCache(groupMembersMONameList,statusNotificationMOListForCache, p, logicalGroupObject);

                DiscoveryUtil.ruleSets = getInstance().getRuleSets();
                auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.add.success") + "");

                if(!auditDetailsMap.isEmpty()){
                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.add.success"), new Object[] { displayName.trim() })+auditDetailsMap );
                }
                else{
                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.add.success"), new Object[] { displayName.trim() }));

                }

            }
            return proceed;
        }

        catch(Exception e){
            e.printStackTrace();
            return 7505;
        }
        finally{
            if(auditProps != null){
            AuditUtil.getInstance().auditEntry(auditProps);
            }
        }
    }

  //replaces the comma separated sub group names with their display names
    public Properties setSubGroupNamesForGroups(Properties p){
        try{
            String[] groupMembers = null;

            if((String)p.get("group")!=null){
                groupMembers = ((String)p.get("group")).split(",");
            }
            HashMap map = getInstance().getLowerCaseGroupNameVsDisplayNameMap();
            StringBuffer groupMembersObj = new StringBuffer("");
            StringBuffer selectedMembersObj = new StringBuffer("");

            ArrayList<String> selectedMembersList = null;
            if((String)p.get("selectedMembers")!=null){
                selectedMembersList = new ArrayList(Arrays.asList(((String)p.get("selectedMembers")).split(",")));
            }

            if(groupMembers!=null){
                for(String group:groupMembers){
                    String subGrpName = getProbGroupName(group, map);

                    groupMembersObj.append( subGrpName + "," );
                    if(selectedMembersList!=null && selectedMembersList.contains(group)){
                        selectedMembersObj.append( subGrpName + ",");
                    }
                }
            }
            if(groupMembers == null &&selectedMembersList!=null && !selectedMembersList.isEmpty()){
                for(String group:selectedMembersList){
                    selectedMembersObj.append( getProbGroupName(group, map) + "," );
                }
            }
            if( groupMembersObj.length() > 0 ){
                groupMembersObj.setLength( groupMembersObj.length() - 1 );
                p.put("group", groupMembersObj.toString());
            }
            if( selectedMembersObj.length() > 0 ){
                selectedMembersObj.setLength( selectedMembersObj.length() - 1 );
                p.put("selectedMembers", selectedMembersObj.toString());
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return p;
    }
    public String getProbGroupName(String groupName,HashMap map)
    {
       String displayGroupName = null;
       if(groupName.contains("-")){
           displayGroupName = groupName.substring(0,groupName.lastIndexOf("-"));
           if(!map.containsKey(displayGroupName.toLowerCase())){ return null;}
           displayGroupName = (String) map.get(displayGroupName.toLowerCase());
       }
       return displayGroupName;
    }
    public void deleteLogicalGroupInProbe(String groupName)
    {
        try
        {
            Properties groupPropsObj = new Properties();
            groupPropsObj.setProperty("groupName", groupName );
            com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
            sendDo.setObjectData(groupPropsObj);
            String probeID =CustomerHandler.getInstance().getSelProbeForCustomer(groupName);
            OpmeeCacheHandler probeCache = new OpmeeCacheHandler();
            String probeName=probeCache.get(Long.valueOf(probeID));
            GetModuleListener.getInstance().sendData("delete", sendDo, 556, probeName, 1);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    public long addToManagedObjectID(long groupID)
    {
        try
        {
            DataObject addGroupDO = new WritableDataObject();
            Row addGrouprow = new Row("MANAGEDOBJECTID");
            addGroupDO.addRow(addGrouprow);
            DataAccess.add(addGroupDO);
            Object moid = addGrouprow.get("MOID");
            groupID=(Long)moid;
        } catch (Exception e){
            e.printStackTrace();
        }
        return groupID;
    }
    public Properties configurePropertiesForMO(Properties p, long groupID)
    {
        Properties groupPropForMO = new Properties();
        groupPropForMO.setProperty("moID",String.valueOf(p.get("groupID")));
        groupPropForMO.setProperty("groupID", String.valueOf(p.get("groupID")));
        p.remove("groupID");
        groupPropForMO.setProperty("displayName",(String)p.get("displayName"));
        groupPropForMO.setProperty("groupName", ((String)p.get("groupName")).toLowerCase()+"-"+groupID);
        groupPropForMO.setProperty("name", ((String)p.get("groupName")).toLowerCase()+"-"+groupID);
        p.setProperty("groupName", ((String)p.get("groupName")).toLowerCase()+"-"+groupID);

        if(p.get("groupPollInterval")!=null && !p.get("groupPollInterval").equals("")){
            int poll =Integer.parseInt((String)p.get("groupPollInterval"))*60;
            groupPropForMO.setProperty("pollInterval",String.valueOf(poll));
        }

        if(p.get("description")!=null && !p.get("description").equals("")){
            groupPropForMO.setProperty("description",(String)p.get("description"));
            p.remove("description");
        }
        if(String.valueOf(((Boolean)p.get("isEnabled")).booleanValue())!=null){
            if(p.get("isEnabled").equals("")){
                groupPropForMO.setProperty("isEnabled", "true");
            }
            else{
                groupPropForMO.setProperty("isEnabled", String.valueOf(((Boolean)p.get("isEnabled")).booleanValue()));
            }

        }
        if(p.get("groupType")!=null && !p.get("groupType").equals("")){
            groupPropForMO.setProperty("groupType",(String)p.get("groupType"));
        }

        return groupPropForMO;
    }


    public int configureGroupPropsBasedOnSelectionMethod(Properties p, long groupID,HashMap auditDetailsMap,String groupType,LogicalGroupObject logicalGroupObject,JSONObject json,ArrayList groupMembersMOIDList){
        int proceed=0;
        String selectionType = String.valueOf(((Integer)p.get("selectionType")).intValue()) ;
        String groupName = logicalGroupObject.getName();

        if(selectionType.equalsIgnoreCase("1")){
            proceed=configureMemberMappingTableProps(p,groupID,auditDetailsMap,groupType,groupMembersMOIDList, groupName);
        }
        else{
            String groupElements =(String) p.get(groupType);
            String ruleLogicalForm=(String)p.get("logicalForm");

            if(groupElements!=null){
                proceed=configureMemberMappingTableProps(p,groupID,auditDetailsMap,groupType,groupMembersMOIDList, groupName);
                if(proceed==0){
                    try
                    {
                        DataAccess.delete(new Criteria(new Column("RULESET","NAME"),logicalGroupObject.getGroupName(),0));
                        insertIntoRuleTables(json,logicalGroupObject.getGroupName(),groupType,ruleLogicalForm);

                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }

                }
            }
            else{
                Properties rulesSet= (Properties)p.get("ruleSet");
                proceed= configureMoNamesFromCriteria(rulesSet, groupID, auditDetailsMap,ruleLogicalForm,groupType,logicalGroupObject,json,p,groupMembersMOIDList);
            }
        }
        return proceed;
    }
    /**
     * Maps the selected members of the group to the mapping table of its group type.
     * @return 0 on success, otherwise an error code
     */
    public int configureMemberMappingTableProps(Properties p,long groupID,HashMap auditMap,String groupType,ArrayList groupMembersMOIDList,String groupName)
    {
        try{
            DataObject addGroupDO = new WritableDataObject();
            if((groupType).equalsIgnoreCase("group")){
                String tableName="LOGICALGROUPTOSUBGROUP";
                String columnName="MOID";
                String subGroupMembersInGroup=(String)p.get("group");
                int proceed = checkallSubGroupsLoop(subGroupMembersInGroup,groupID);
                if(proceed!=0){
                    return proceed;
                }
                addToMappingTable(subGroupMembersInGroup, tableName, groupID, columnName, addGroupDO,auditMap,groupMembersMOIDList);

            }
            else if((groupType).equalsIgnoreCase("device")){
                String tableName="LOGICALGROUPTODEVICE";
                String columnName="MOID";
                String deviceMembersInGroup=(String)p.get("device");
                int proceed= validateGroupElementsMickey(deviceMembersInGroup, auditMap, groupType);
                if(proceed!=0){
                    return 7501;

                }
                addToMappingTable(deviceMembersInGroup, tableName, groupID, columnName, addGroupDO,auditMap,groupMembersMOIDList);
            }
            else if((groupType).equalsIgnoreCase("interface")){

                String tableName="LOGICALGROUPTOINTERFACE";
                String columnName="MOID";
                String interfaceMembersInGroup=(String)p.get("interface");
                int proceed= validateGroupElementsMickey(interfaceMembersInGroup, auditMap, groupType);
                if(proceed!=0){
                    return 7500;

                }
                addToMappingTable(interfaceMembersInGroup, tableName, groupID, columnName, addGroupDO,auditMap,groupMembersMOIDList);
            }
            DataAccess.add(addGroupDO);
            return 0;
        }
            catch(Exception e){
                e.printStackTrace();
                return 7505;
            }
    }


    public HashMap getParentLevel(HashMap groupObject){
        List childIDList = new ArrayList();
        List groupList = (List) groupObject.get("groupList");
        for(int i=0;i<groupList.size();i++){
            List parentGroupList = new ArrayList();
            Properties groupProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(Long.valueOf(((Long)groupList.get(i)).longValue()));
            if(groupProps!=null){
                String groupName = (String) groupProps.get("groupName");
                Properties groupMemberMOProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(groupName);
                if(groupMemberMOProps!=null){
                    parentGroupList = (List) groupMemberMOProps.get("groupsList");
                }
            }
            if((parentGroupList!=null && !parentGroupList.isEmpty())){
                childIDList.addAll(parentGroupList);
            }
        }
        groupObject.put("groupList", childIDList);
        groupObject.put("levelCount", ((Integer)groupObject.get("levelCount")).intValue()+1);
        if(!childIDList.isEmpty()){
            return getParentLevel(groupObject);
        }
        else
            return groupObject;

    }
    public HashMap getSubGroupLevel(HashMap groupObject){
        List childIDList = new ArrayList();
        List groupList = (List) groupObject.get("groupList");
        for(int i=0;i<groupList.size();i++){
            List parentGroupList = new ArrayList();
            Properties groupProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(Long.valueOf(((Long)groupList.get(i)).longValue()));
            if(groupProps!=null){
                parentGroupList = (List) groupProps.get("group");
            }
            if((parentGroupList!=null && !parentGroupList.isEmpty())){
                childIDList.addAll(parentGroupList);
            }
        }
        groupObject.put("groupList", childIDList);
        groupObject.put("levelCount", ((Integer)groupObject.get("levelCount")).intValue()+1);
        if(!childIDList.isEmpty()){
            return getSubGroupLevel(groupObject);
        }
        else
            return groupObject;

    }

    /**
     * Checks the given sub groups for loops and nesting depth.
     * @return 0 if the sub groups can be added, otherwise an error code
     */
    public int checkallSubGroupsLoop(String typeMember,long groupID){

    	List typeMemberList=new ArrayList();
        if(typeMember!=null && !typeMember.isEmpty()){
            String[] groupMemberMOIDarray = typeMember.split(",");
            try{
                Criteria crit = new Criteria(new Column("ManagedObject", "NAME"),groupMemberMOIDarray,8);
                SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
                addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
                addGroupIdSQI.setCriteria(crit);
                DataObject dObj = DataAccess.get(addGroupIdSQI);
                if(dObj!=null){
                    Iterator itr =dObj.getRows("ManagedObject");
                    while(itr.hasNext()){
                        Row r =(Row)itr.next();

                        String subGroupId = String.valueOf(r.get("MOID"));
                        typeMemberList.add(Long.parseLong(subGroupId));
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            if(typeMemberList.contains(groupID)){
                return 7504;//a group cannot be its own sub group
            }
            int value=0;
            value=checkSubGroupsLoop(typeMemberList, groupID, value);
            if(value!=0){
                return value;
            }
            value=checkParentGroupsLoop(typeMemberList, groupID);
            if(value!=0){
                return value;
            }
            value = checkGroupDepth(typeMember,groupID);
            if(value!=0){
                return value;
            }
        }

        return 0;
    }
    public int checkGroupDepth(String typeMember,long groupId){
        HashMap groupObject = new HashMap();
        List groupList = new ArrayList();
        groupList.add(groupId);
        groupObject.put("groupList", groupList);
        groupObject.put("levelCount", 0);
        int level = 0;
        groupObject = getParentLevel(groupObject);
        level = ((Integer)groupObject.get("levelCount")).intValue();
        if(level>5){
            return 7503;
        }
        groupObject = new HashMap();
        groupList = new ArrayList();
        String[] groupMember = typeMember.split(",");
        for(int i=0;i<groupMember.length;i++){
            long groupMemberID = this.getGroupId(groupMember[i]);
            groupList.add(groupMemberID);
        }
        groupObject.put("groupList", groupList);
        groupObject.put("levelCount", 1);
        groupObject=getSubGroupLevel(groupObject);
        level=level+((Integer)groupObject.get("levelCount")).intValue();
        if(level>5){
            return 7503;
        }
        return 0;
    }

}
