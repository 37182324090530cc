package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class LogicalGroupUtil{
      
    private TopoAPI topoAPI = null;
    
    private static Long groupElementCount = -1L; //NO I18N

    public static String defaultAlertType = "STATUS";
    
    public static boolean alertNotificationProfileEnabled = false;
    
    
    public Map getAlertCountvsState(long groupID, String alertCategory) {
        //Get Status wise Mo Id
        Map stateMap = new Properties();
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        try {
            String query = "select STATE,LG.GROUPID,count(STATE) as COUNT from ManagedObject MO INNER JOIN LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID "
            + "INNER JOIN OpManagerObject OO on OO.NAME=MO.NAME where LG.GROUPID = ? AND STATE = 2 AND  lower(OO.CATEGORY) = ? group by LG.GROUPID,STATE";
           
            int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
           
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, groupID);
            preparedStmt.setString(2,alertCategory.toLowerCase());
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            while (rs.next()) {
                stateMap.put("CURRENTSTATE", rs.getInt("STATE"));//NO I18N
                stateMap.put("CURRENTCOUNT", rs.getInt("COUNT"));//NO I18N
            }
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs != null) {
                    rs.close();
                }
             NmsUtil.relapi.returnPreparedStatement(ps);
            
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return stateMap;
    }

    
     public Map getMinStateAfterMoDeletion(List groupMOList, String moName){
        Map statusVsGroupNameMap = new HashMap();
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        try{
           
            if (groupMOList != null && !groupMOList.isEmpty()) {
                // Builds one "?" placeholder per group ID so the IN list is bound, never
                // concatenated; the list is checked non-empty above, so the IN clause always has
                // at least one placeholder.
                String query = "select STATE,LG.GROUPID from ManagedObject MO INNER JOIN LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where LG.GROUPID in(";
                String groupids = "";
                for (int i = 0; i < groupMOList.size(); i++) {
                    groupids = groupids + ",?";

                }
                if(!groupids.equals("")){
                    groupids = groupids.substring(1);
                }

                query = query+groupids+" ) and NAME!= ? and STATE=2 group by LG.GROUPID,STATE";
                int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
                ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);

                PreparedStatement preparedStmt = ps.getPreparedStatement();
                int index = 1;
                for (Object groupId:groupMOList)
                {
                    // Each element is unboxed as a long, so the list must hold Long values; any
                    // other type throws here, and the catch returns whatever map was filled so far
                    // (empty at this point).
                    preparedStmt.setLong(index++, (long)groupId);
                }
                // The member name binds after all group IDs, so it must take the placeholder that
                // follows the last group ID; changing the order of these binds shifts every
                // parameter.
                preparedStmt.setString(index++, moName);
                rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
                while(rs.next()){
                    // Keyed by group ID with the state as value; because the query filters STATE=2
                    // and groups by GROUPID, each group appears at most once with state 2.
                    statusVsGroupNameMap.put(rs.getLong(2),rs.getInt(1));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs != null) {
                    rs.close();
                }
             NmsUtil.relapi.returnPreparedStatement(ps);

            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return statusVsGroupNameMap;
    }
     
    public void updateStatusOfAGroup(String moName){
        updateStatusOfAGroup(moName, null);
    }
    
    public void updateStatusOfAGroup(String moName, String moCategory) {
        try {
            ArrayList statusMoListForGroup = new ArrayList();
            Properties prop = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(moName);
            if (prop != null) {
                statusMoListForGroup = (ArrayList) prop.get("statusList"); //NO I18N
            }
            if(statusMoListForGroup != null) {
                //update the status of each group based on the current state of its members
                Map statusVsGroupIdMap = getMinStatusAfterMoDeletion(statusMoListForGroup, moName);
                Map alertProps = LogicalGroupUtil.getInstance().getAlertProps(statusMoListForGroup);
                for(int i=0;i<statusMoListForGroup.size();i++){
                    // 5 is the value the severity reaches when no member of the group has state 2;
                    // the transition from another status to 5 is what ends the down state below.
                    int minStatus = 5;

                    // The status list must hold Long group IDs; the cast unboxes each one.
                    long groupID = (long)statusMoListForGroup.get(i);
                    Properties groupProp = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(Long.valueOf(groupID));
                    // groupProp must be in the cache for every listed group; a missing entry
                    // throws a NullPointerException, the outer catch swallows it, and the
                    // remaining groups in the list are skipped.
                    String groupName = (String) groupProp.get("groupName"); //NO I18N
                    if(statusVsGroupIdMap.containsKey(groupID)){
                        minStatus = (int) statusVsGroupIdMap.get(groupID);
                    }
                    // The cached status must be a non-null Integer, or the unboxing throws.
                    int oldStatus = (int) groupProp.get("status"); //NO I18N
                    String message = MessageFormat
                            .format(NmsUtil.GetString("webclient.logicalgroup.severity.change"),//NO I18N
                                    NmsUtil.GetString(SeverityInfo.getInstance().getName(oldStatus)), NmsUtil.GetString(SeverityInfo.getInstance().getName(minStatus)));
                    if (oldStatus != minStatus) {
                        // Groups with additional params take the profile path, which handles
                        // severity itself; the status update, alert and cache write in the else
                        // branch apply only when no profile exists.
                        if (alertNotificationProfileEnabled && alertProps != null && alertProps.containsKey(groupID)) {
                            LogicalGroupUtil.getInstance().checkAndUpdateSeverity(moCategory, alertProps, minStatus, groupID, groupName);
                        } else {
                            topoAPI.updateStatus(groupName, minStatus);
                            // Only a change from a non-5 status to 5 closes the availability down
                            // interval, so staying at 5 never ends it twice.
                            if (oldStatus != 5 && minStatus == 5) {
                                AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
                            }
                            if(defaultAlertType.equalsIgnoreCase("STATUS")){
                                LogicalGroupUtil.getInstance().generateAlert(groupID, groupName, minStatus,groupName+"_STATUS", "SEVERITY_CHANGE", message);
                            }
                            // The cache is written last, so a failure in the topo update or alert
                            // leaves the old status cached and the next call sees the change
                            // again.
                            OpmanagerLogicalGroupCache.getInstance().updateStatusInCache(groupID, minStatus);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean isInterfaceGroup(String groupName){
        boolean status = false;
        // Accepts a comma-separated list of names; a group counts as an interface group when any
        // one of the names matches.
        String[] groupNameArr = groupName.split(",");
        String param = "";
        for(int i=0; i < groupNameArr.length; i++){
            // One "?" per name; the trailing comma is cut below. split always returns at least one
            // element, so the placeholder list is never empty.
            param = param + "?,";//NO I18N
        }
        
        String query = "select count(*) as COUNT from LOGICALGROUP where GROUPTYPE = 'interface' and NAME IN ( ";//NO I18N
        query = query + param.substring(0, param.length()-1) + ")" ;
        int index = 1;
        int prepareStmtForIsInterfaceID = NmsUtil.relapi.getPreparedStatementID(query);
        // The statement is fetched outside the try, so a failure here propagates to the caller
        // instead of being printed.
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForIsInterfaceID);
        ResultSet rs = null;
        try{
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            for(String gName : groupNameArr){
                preparedStmt.setString(index++, gName);
            }
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            if(rs.next()){
                if(rs.getInt("COUNT")!=0){ //NO I18N
                    status =true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs != null) {
                    rs.close();
                }
             NmsUtil.relapi.returnPreparedStatement(ps);

            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
       return status; 
    }
    
    public int addToGroup(String groupName, String groupType, ArrayList newMOIDList, String tableName) {//NO I18N
        int result = 0;
        try {
            // -1 means no limit on group size. Returns 7507 when the request alone already exceeds
            // the limit, before any database read.
            if (groupElementCount != -1 && (newMOIDList.size() > groupElementCount)) {
                return 7507;
            }
            Long groupID = getGroupId(groupName);
            //From the mapping table, get the existing group members
            DataObject dObj = new WritableDataObject();
            // The WritableDataObject made on the line above is discarded; dObj is the one returned
            // by the lookup, and a null result returns 0 with nothing changed.
            dObj = getGroupMembersFromMappingTables(groupType, groupID);
            if (dObj == null) {
                return result;
            }
            ArrayList oldMOIDList = new ArrayList();
            Iterator groupRow = dObj.getRows(tableName);
            while (groupRow.hasNext()) {
                Row r1 = (Row) groupRow.next();
                oldMOIDList.add((Long) r1.get("MOID")); //NO I18N
            }
            // The existing members may already exceed a lowered limit; in that case the group
            // rejects any addition.
            if (groupElementCount != -1 && (oldMOIDList.size() > groupElementCount)) {
                return 7507;
            }
            // Removes MOIDs already in the group, so the count below adds only new members. For
            // example, a limit of 10, 6 old members and 5 requested with 2 overlapping gives 6 + 3
            // = 9, which is accepted. Note that this changes the caller's list.
            newMOIDList.removeAll(oldMOIDList);
            int count = newMOIDList.size() + oldMOIDList.size();

            // -1 means the group size is not limited
            if (groupElementCount == -1 || count <= groupElementCount) {
                addSelectedMembersToGroup(groupName, groupType, newMOIDList, tableName, dObj, groupID);
            } else {
                return 7507;
            }
            // Row additions are written in one update after the members are added; on a rejection
            // the method returns before this line and nothing is written.
            DataAccess.update(dObj);
            result = 0;

            // Maintenance associations are updated only when members were actually added and the
            // group type is not interface.
            if (!newMOIDList.isEmpty() && !"interface".equals(groupType)) { //NO I18N
                Properties dtgrpProps = new Properties();
                dtgrpProps.setProperty("filterType", "GROUP");//NO I18N
                dtgrpProps.setProperty("isGroupUpdate", "true");//NO I18N
                dtgrpProps.setProperty("selectedLogicalGroups", groupName);//NO I18N              
                dtgrpProps.setProperty("logicalGroupID", String.valueOf(groupID)); //NO I18N
                dtgrpProps.setProperty("groupType", groupType);
                dtgrpProps.put("removedElements", new ArrayList());//NO I18N
                dtgrpProps.setProperty("isAddToGroup", "true");//NO I18N
                APIUtil.getInstance().associateMaintenanceElements(dtgrpProps);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure reports 7505, even if the update above already went through.
            result = 7505;
        }
        return result;
    }

    private void addSelectedMembersToGroup(String groupName, String groupType, ArrayList newMOIDList, String tableName, DataObject dObj, Long groupID) {
        try  {
            DataObject ruleObj=getGroupObjWithRuleSet();
            Iterator itr = newMOIDList.iterator();
            while(itr.hasNext()){                    
                // Elements must be Long values.
                long id = (long)itr.next();
                Row addGrouprow = new Row(tableName);
                addGrouprow.set("MOID", id);//NO I18N
                addGrouprow.set("GROUPID", groupID);//NO I18N
                dObj.addRow(addGrouprow); 
                if(groupType.equals("interface")){//NO I18N
                    Iterator it=ruleObj.getRows("RULESET");//NO I18N
                     while (it.hasNext()) {
                         Row dRow=(Row)it.next();
                         String name=(String) dRow.get("NAME");//NO I18N
                         // A ruleset is matched to the group by name, case-insensitively; each
                         // matching ruleset gets a rule definition for every new interface.
                         if(groupName.equalsIgnoreCase(name)){
                             APIDBUtil.getInstance().populateRuleDefinition(dObj,MODBUtil.getInstance().getDisplayNameForID(id),5,"501",dRow.get("SETID").toString(),"7",null);//NO I18N
                         }
                    }                     
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Set getAllDevicesFromGroup(String groupName) {
        Set toRet = new HashSet();
        Vector devices = new Vector();
        if (groupName == null) return toRet;
        // A non-empty child-group ID string means the devices are collected from those groups;
        // otherwise only this group's own ID is used.
        String groupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(groupName);
        if (groupIds!=null && !groupIds.equals("")) {
            devices = LogicalGroupUtil.getInstance().getDeviceNamesFromMultipleGroups(groupIds);
        }
        else {
            long groupId = LogicalGroupUtil.getInstance().getGroupId(groupName);
            devices = LogicalGroupUtil.getInstance().getDeviceNamesFromMultipleGroups(String.valueOf(groupId));
        }
        toRet.addAll(devices);
        return toRet;
    }
    
    public void addToAlertTable(long groupID, long moid){

        try {
                DataObject addAlertDO = new WritableDataObject();  
                Row addAlertRow = new Row("LOGICALGROUPMEMBERTOALERT");  
                addAlertRow.set("GROUPID", groupID);
                addAlertRow.set("MEMBERID", moid);
                addAlertDO.addRow(addAlertRow);
                // Uses add, not update, so a row for a pair that already exists may fail; the
                // failure is printed and ignored.
                DataAccess.add(addAlertDO);
        }
       catch (Exception e) {
            e.printStackTrace();
        }
    }
    public ArrayList getMOidVsMonames(String moNames){
        ArrayList moidList = new ArrayList();
        try{
            String[] moNamesArr = moNames.split(",");
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("MANAGEDOBJECT")); //NO I18N
            addGroupIdSQI.addSelectColumn(new Column("MANAGEDOBJECT", "*")); //NO I18N
            // Operator 8 matches NAME against the whole array as an IN-style filter, the same
            // pattern used in the other lookups below.
            Criteria crit = new Criteria(new Column("MANAGEDOBJECT","NAME"), moNamesArr, 8);// No I18N
            addGroupIdSQI.setCriteria(crit);
            DataObject dObj = DataAccess.get(addGroupIdSQI);
            if(!dObj.isEmpty()){
                Iterator itr = dObj.getRows("MANAGEDOBJECT");//NO I18N
                while(itr.hasNext()){
                    Row r = (Row)itr.next();
                    // Goes through String.valueOf and then parseLong, so MOID values of any
                    // numeric type become Long.
                    String moid = String.valueOf(r.get("MOID")); //NO I18N
                    moidList.add(Long.parseLong(moid));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return moidList;
    }
  
    public int getMinValueOfElementMickey(String groupMoMembers, String type) {
        int minimumValue = -1;
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();

             SelectQuery sq = new SelectQueryImpl(new Table("MANAGEDOBJECT"));
            Criteria colCriteria = new Criteria(new Column("MANAGEDOBJECT", "NAME"), groupMoMembers.split(","),
                    8);
            sq.setCriteria(colCriteria);
            if("status".equalsIgnoreCase(type)){
             Column minStatus = new Column("MANAGEDOBJECT", "STATUS").minimum();
            minStatus.setColumnAlias("minValue");
            sq.addSelectColumn(minStatus);
            }else if("state".equalsIgnoreCase(type)){
                Column minState = new Column("MANAGEDOBJECT", "STATE");
                minState.setColumnAlias("minValue");
                sq.addSelectColumn(minState);
                // For "state", only rows with STATE equal to 2 are kept, grouped by STATE, so the
                // result is 2 or stays -1 when none match; operator 0 is used as equality here.
                colCriteria = colCriteria.and(new Criteria(new Column("MANAGEDOBJECT", "STATE"), "2",
                        0));
                sq.setCriteria(colCriteria);
                sq.addGroupByColumn(new Column("MANAGEDOBJECT", "STATE"));
            }
                
            
            // The generated SQL string is not used.
            relAPI.getSelectSQL(sq);
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            if (ds != null) {

                // When several rows come back, the last row wins. -1 means no row, a null value,
                // or an unknown type, which leaves the query without a select column.
                while (ds.next()) {
                    minimumValue = ds.getValue("minValue") != null ? (int) ds.getValue("minValue") : -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return minimumValue;
    }
    
    public int validateGroupElementsMickey(String elementsInGroup, HashMap auditMap, String groupType) {
        try{
        if (elementsInGroup == null || elementsInGroup.equals("")) { //NO I18N
            return 0;
        }
        String[] elemnentsArray = elementsInGroup.split(",");
        List elementList = new ArrayList();

        SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("MANAGEDOBJECT")); //NO I18N
        addGroupIdSQI.addSelectColumn(new Column("MANAGEDOBJECT", "*")); //NO I18N
        Criteria crit = new Criteria(new Column("MANAGEDOBJECT", "NAME"), elemnentsArray, 8);// No I18N
        addGroupIdSQI.setCriteria(crit);
        DataObject dObj = DataAccess.get(addGroupIdSQI);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("MANAGEDOBJECT");//NO I18N
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                String moName = String.valueOf(r.get("NAME")); // NO I18N
                elementList.add(moName);
            }
        }
        List invalidElementsList = new ArrayList();
        // Every requested name that is not found in MANAGEDOBJECT is reported. Names are compared
        // exactly, so a name with padding counts as invalid.
        if (elemnentsArray.length != 0) {
            for (String elements : elemnentsArray) {
                if (!elementList.contains(elements)) {
                    invalidElementsList.add(elements);
                }
            }
        }
        if (invalidElementsList!=null && !invalidElementsList.isEmpty()) {
            // The returned code depends on groupType: 7501 for devices, 7500 for anything else.
            // The invalid names are put into auditMap under the matching key.
            if (groupType.equalsIgnoreCase("device")) {
                auditMap.put("Devices", invalidElementsList);//no i18n
                return 7501;
            } else {
                auditMap.put("Interfaces", invalidElementsList);//no i18n
                return 7500;
            }
        } else {
            return 0;
        }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception, so failures are reported as valid.
        return 0;
    }
    
    
    
    public Map getAlertProps(List groupIDs) {
        Map alertProps = new HashMap();
        try {
            String[] groupIDsArray = new String[groupIDs.size()];

            for (int i = 0; i < groupIDs.size(); i++) {
                groupIDsArray[i] = String.valueOf(groupIDs.get(i));
            }
            SelectQueryImpl groupSQI = new SelectQueryImpl(new Table("LOGICALGROUPADDITIONALPARAMS")); //NO I18N
            groupSQI.addSelectColumn(new Column("LOGICALGROUPADDITIONALPARAMS", "*")); //NO I18N
            Criteria crit = new Criteria(new Column("LOGICALGROUPADDITIONALPARAMS", "GROUPID"), groupIDsArray, 8);// No I18N
            groupSQI.setCriteria(crit);
            DataObject dObj = DataAccess.get(groupSQI);
            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("LOGICALGROUPADDITIONALPARAMS");//NO I18N
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    long groupID = (long) r.get("GROUPID"); //NO I18N
                    Properties props = (Properties) alertProps.get(groupID);
                    if (props != null) {
                        // Property names are stored in upper case and values in lower case, so
                        // lookups must use upper-case keys.
                        props.put(String.valueOf(r.get("PROPNAME")).toUpperCase(), String.valueOf(r.get("PROPVALUE")).toLowerCase());
                    } else {
                        props = new Properties();
                        props.put(String.valueOf(r.get("PROPNAME")).toUpperCase(), String.valueOf(r.get("PROPVALUE")).toLowerCase());
                    }
                    if (!props.containsKey("ALERTTYPE")) {
                        // A group without its own ALERTTYPE inherits the value defaultAlertType
                        // has at this moment.
                        props.put("ALERTTYPE", defaultAlertType);
                    }
                    alertProps.put(groupID, props);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertProps;
    }
}
