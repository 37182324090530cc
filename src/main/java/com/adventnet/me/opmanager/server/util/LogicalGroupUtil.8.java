package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LogicalGroupUtil {

    /**
     * Builds the summary properties for one logical group from its LOGICALGROUP, ManagedObject and
     * member rows. Errors are printed and whatever was filled so far is returned.
     */
    public Properties getGroupPropsForSummary(String groupName) {
        Properties prop = new Properties();
        String groupType = getGroupType(groupName);
        String tableName = getTableNamefromType(groupType);
        // Count of rows in the type's member table; with an inner join a group with no members
        // yields no row and prop stays empty.
        String query = "select LOGICALGROUP.NAME,LOGICALGROUP.GROUPID,LOGICALGROUP.GROUPTYPE,LOGICALGROUP.DESCRIPTION,ManagedObject.DISPLAYNAME,ManagedObject.STATUS, count(" + tableName + ".GROUPID) as DEVICECOUNT " +
                "FROM LOGICALGROUP inner join ManagedObject on ManagedObject.NAME=LOGICALGROUP.NAME " +
                "inner join " + tableName + " on " + tableName + ".GROUPID=LOGICALGROUP.GROUPID where LOGICALGROUP.NAME=? group by " +
                "LOGICALGROUP.NAME,LOGICALGROUP.GROUPID,LOGICALGROUP.GROUPTYPE,LOGICALGROUP.DESCRIPTION,ManagedObject.DISPLAYNAME," +
                "ManagedObject.STATUS";
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            psStmtValues.add(groupName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            
            if (rs != null) {
                while (rs.next()) {
                    String id = rs.getString(2);
                    groupType = rs.getString(3);
                    String status = rs.getString(6);
                    prop.put("groupName", rs.getString(1));
                    prop.put("groupID", id);
                    // Capitalises the first letter, e.g. "device" becomes "Device"; an empty type
                    // would throw and leave prop partly filled.
                    String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                    prop.put("groupType", upperGroupType);
                    String desc = rs.getString(4);
                    // The stored text "NULL" is treated like a missing description.
                    if (desc != null && !desc.equalsIgnoreCase("NULL") && !desc.equalsIgnoreCase("")) {
                        prop.put("description", desc);
                    } else {
                        prop.put("description", "No Description");
                    }
                    prop.put("groupDisplayName", rs.getString(5));
                    prop.put("status", status);
                    // Status "7" shows the unmanaged label; any other value is looked up as a
                    // severity and must parse as an integer.
                    if (status.equals("7")) {
                        prop.put("statusLabel",NmsUtil.GetString("webclient.map.view.unmanaged"));
                    } else {
                        prop.put("statusLabel", NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(status))));
                    }
                    prop.put("statusImg", "/images/devices/status" + Integer.parseInt(status) + ".gif");

                    int count = rs.getInt(7);
                    switch (groupType){
                        case "group":prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.audit.logicalgroup"));
                            break;
                        case "device":prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.wf.category.device"));
                            break;
                        case "interface": prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.snapshot.desc.interface"));
                            break;      
                    }
                    // Key joins the raw and capitalised type, e.g. "device" with 12 members gives
                    // "deviceDevice_Count" = "12".
                    prop.put(groupType + upperGroupType + "_Count", String.valueOf(count));
                    prop.put("count", String.valueOf(count));

                    if (groupType.equals("interface")) {
                        // Interface groups list the alerts and count them here; other types get
                        // both counts from one call.
                        List groupAlertMap = getGroupAlerts(Long.parseLong(id), groupType, groupName);
                        prop.put("alertCount", groupAlertMap.size());
                        prop.put("statusChangeCount", getGroupMemberStatusCount(groupName, groupType));
                    } else {
                        List alertAndStatusCountList = new ArrayList();
                        alertAndStatusCountList = getGroupAlertCountAndMemberStatusCount(groupName, groupType);
                        // Index 0 is the alert count and index 1 the member status count; nothing
                        // is put when the list is empty.
                        if (!alertAndStatusCountList.isEmpty() && alertAndStatusCountList != null) {
                            prop.put("alertCount", alertAndStatusCountList.get(0));
                            prop.put("statusChangeCount", alertAndStatusCountList.get(1));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally  {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
        }
        return prop;

    }

    /**
     * Same base fields as the summary without member counts, status or alerts, so no member table
     * is joined and groups with no members still return data.
     */
    public Properties getGroupPropsForSnapshot(String groupName) {
        Properties prop = new Properties();
        String query = "select LOGICALGROUP.NAME,LOGICALGROUP.GROUPID,LOGICALGROUP.GROUPTYPE,LOGICALGROUP.DESCRIPTION,ManagedObject.DISPLAYNAME " +
                "FROM LOGICALGROUP inner join ManagedObject on ManagedObject.NAME=LOGICALGROUP.NAME where LOGICALGROUP.NAME=? ";
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            psStmtValues.add(groupName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            
            if (rs != null) {
                while (rs.next()) {
                    String id = rs.getString(2);
                    String groupType = rs.getString(3);

                    prop.put("groupName", rs.getString(1));
                    prop.put("groupID", id);
                    String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                    prop.put("groupType", upperGroupType);
                    String desc = rs.getString(4);
                    if (desc != null && !desc.equalsIgnoreCase("NULL") && !desc.equalsIgnoreCase("")) {
                        prop.put("description", desc);
                    } else {
                        prop.put("description", "No Description");
                    }
                    prop.put("groupDisplayName", rs.getString(5));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally  {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
        }
        return prop;

    }


    /**
     * Expects getGroupProperties to hold "groupId" as a Long and "groupType" as a String; a
     * missing id fails on unboxing.
     */
    public List getGroupAlerts(String groupName) {
        Properties prop = getGroupProperties(groupName);
        long groupID = (Long) prop.get("groupId");
        String groupType = (String) prop.get("groupType");
        List groupAlertMap = getGroupAlerts(groupID, groupType, groupName);
        return groupAlertMap;
    }

    /**
     * Returns an empty list when the group has no members, and for types other than device, group
     * or interface.
     */
    public List getGroupAlerts(long groupID, String groupType, String groupName) {
        List groupAlertMap = new ArrayList();
        ArrayList groupMemberMOList = new ArrayList();
        
        groupMemberMOList = groupMemberList(groupID, getTableNamefromType(groupType));
        
        if (!groupMemberMOList.isEmpty()) {
            if (groupType.equals("device") || groupType.equals("group")) {
                // Array has one slot per member plus one for the group's own id, which
                // getAlertFromTable writes at the last index; e.g. 3 members give a length of 4.
                String groupMemberMOarray[] = new String[groupMemberMOList.size() + 1];                
                getAlertFromTable(groupMemberMOList, groupAlertMap, groupID, groupMemberMOarray, groupType);
            } else if (groupType.equals("interface")) {
                // Interface members are matched by name and moid against alert entities, not by
                // MOID in the ManagedObject join used for devices and groups.
                getInterfaceAlerts(groupMemberMOIDvsMONameList(groupID, getTableNamefromType(groupType)), groupAlertMap, groupName, groupID);
                String groupMemberMOarray[] = new String[1];
                groupMemberMOarray[0] = String.valueOf(groupID);
                // Null list keeps the one-element array as built, so only alarms on the interface
                // group object itself are added after the member interface alerts.
                getAlertFromTable(null, groupAlertMap, groupID, groupMemberMOarray, groupType);
            }
        }

        return groupAlertMap;

    }

    /**
     * Loads every alert whose entity looks like an interface alert, then keeps those that belong
     * to a member in groupMemberMOList, adding them to groupAlertMap. Each list entry must be a
     * Properties with "moName", "moid" (a Long) and "displayName". The same alert Properties
     * object is added again and updated with the latest member name if more than one member
     * matches it.
     */
    public void getInterfaceAlerts(ArrayList groupMemberMOList, List groupAlertMap, String groupName, long groupID) {
        List alertMap = new ArrayList();
        String queryBuf = new String();
        PreparedStatementWrapper ps = null;
        queryBuf = "select MMESSAGE,SEVERITY,MODTIME,ENTITY from Alert where ENTITY like 'IF_%_%' or ENTITY like 'IF-%_Poll'  ";
        ResultSet rs = null;
        try {            
            int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(queryBuf);
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
                
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
                if (rs != null)
                {
                    while (rs.next())
                    {
                        Properties prop = new Properties();
                        prop.put("message", rs.getString(1));
                        int status = rs.getInt(2);
                        prop.put("status", status);
                        prop.put("severity", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));                        
                        prop.put("severityString","/images/devices/status" + status + ".gif");                        
                        prop.put("modTime", ReportUtil.getInstance().formatDefaultTime(rs.getLong(3)));
                        prop.put("entity", rs.getString(4));
                        prop.put("groupType", "interface");
                        alertMap.add(prop);
                    }
                }
            // An alert belongs to a member interface if its entity is "<name>_Poll" or "IF_..._<moid>"
            for (int i = 0; i < groupMemberMOList.size(); i++) {
                Properties prop1 = (Properties) groupMemberMOList.get(i);                
                String intfName = (String) prop1.get("moName");
                long moid = (Long) prop1.get("moid");
                 
                for (int j = 0; j < alertMap.size(); j++)
                {
                    Properties prop = (Properties) alertMap.get(j);                    
                    String entity = (String) prop.get("entity");                    
                    // Suffix test uses "_" plus moid, e.g. moid 42 matches "IF_x_42"; it also
                    // matches moid 2 with "IF_x_142" only if the text ends in "_2", so the
                    // underscore keeps 4 from matching 42.
                    String temp = "_" + moid;
                    String name = intfName + "_Poll";
                    if (name.equals(entity)) {                        
                        prop.put("name", intfName);
                        prop.put("displayName", (String) prop1.get("displayName"));                        
                        groupAlertMap.add(prop);
                    } else if (entity.startsWith("IF_") && entity.endsWith(temp)) {                  
                        prop.put("name", intfName);
                        prop.put("displayName", (String) prop1.get("displayName"));
                        groupAlertMap.add(prop);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                // Returns the pooled statement even after a failure; an exception from closing is
                // only printed.
                NmsUtil.relapi.returnPreparedStatement(ps);
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Fills groupMemberMOarray from groupMemberMOList and returns alerts whose source object's
     * MOID is in that array and whose severity passes the criteria, appended to groupAlertMap. The
     * array must hold at least size+1 slots when a list is passed; with a null or empty list the
     * array is used as given.
     */
    public List getAlertFromTable(ArrayList groupMemberMOList, List groupAlertMap, long groupID, String groupMemberMOarray[], String groupType) {
        if (groupMemberMOList != null && !groupMemberMOList.isEmpty()) {
            for (int i = 0; i < groupMemberMOList.size(); i++) {
                groupMemberMOarray[i] = String.valueOf(groupMemberMOList.get(i));
            }
            // The last slot always holds the group id, so alarms raised on the group object itself
            // are returned with the members' alarms.
            groupMemberMOarray[groupMemberMOList.size()] = String.valueOf(groupID);//adding the logical groupID to get the group alarm from table
        }
        try {

            SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("Alert"));
            getGroupIdSQI.addSelectColumn(new Column("Alert", "*"));
            getGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            // Join type 2 is passed to the persistence layer as is; the ManagedObject columns give
            // each alert's DISPLAYNAME.
            Join join1 = new Join("Alert", "ManagedObject", new String[]{"SOURCE"}, new String[]{"NAME"}, 2);

            // Comparator 8 with an array selects rows whose MOID is among the array's values.
            Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), groupMemberMOarray, 8);
            crit = crit.and(new Criteria(new Column("Alert", "SEVERITY"), 5, 7));
            getGroupIdSQI.setCriteria(crit);
            getGroupIdSQI.addJoin(join1);

            DataObject addGroupIdDO = DataAccess.get(getGroupIdSQI);
            Iterator itr = addGroupIdDO.getRows("Alert");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                Properties prop = new Properties();

                String name = (String) r.get("SOURCE");
                prop.put("name", name);
                prop.put("displayName", (String) r.get("DISPLAYNAME"));
                prop.put("message", r.get("MMESSAGE"));
                prop.put("status", r.get("SEVERITY"));
                
                prop.put("severity", NmsUtil.GetString(SeverityInfo.getInstance().getName((Integer) r.get("SEVERITY"))));

                prop.put("severityString","/images/devices/status" + (Integer)r.get("SEVERITY")+ ".gif");
                
                prop.put("modTime", ReportUtil.getInstance().formatDefaultTime((Long) r.get("MODTIME")));
                prop.put("entity", r.get("ENTITY"));
                prop.put("alarmId", r.get("ID"));
                prop.put("groupType", groupType);
                String type=groupType;
                // Any group type other than "group", including "interface", is labelled "device"
                // for the caller.
                if(type.equalsIgnoreCase("group")){
                    prop.put("type", "group");
                }else
                    prop.put("type", "device");
                
                groupAlertMap.add(prop);
                
            }
        } catch (Exception e) {
        	 e.printStackTrace();
        }
        return groupAlertMap;
    }
    
    /**
     * Appends member MOIDs to the given list and returns that same list, so callers can collect
     * several groups into one.
     */
    public ArrayList groupMemberList(long groupID, String tableName, ArrayList memberList) {
        try {

            DataObject getGroupDO = getGroupDO(groupID, tableName);
            if(getGroupDO != null && !getGroupDO.isEmpty()){
                Iterator groupRow = getGroupDO.getRows(tableName);

                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    String deviceId = String.valueOf(r1.get("MOID"));
                    memberList.add(Long.parseLong(deviceId));
                }   
            }
           
        } catch (Exception e) {
        	 e.printStackTrace();
        }
        return memberList;
    }
    
     public ArrayList groupMemberList(long groupID, String tableName) {
        ArrayList memberList = new ArrayList();
        try {

            DataObject getGroupDO = getGroupDO(groupID, tableName);
            if(getGroupDO != null && !getGroupDO.isEmpty()){
                Iterator groupRow = getGroupDO.getRows(tableName);

                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    String deviceId = String.valueOf(r1.get("MOID"));
                    memberList.add(Long.parseLong(deviceId));
                }   
            }
           
        } catch (Exception e) {
        	 e.printStackTrace();
        }
        return memberList;
    }

    /**
     * Reads ManagedObject rows from the group data object, so getGroupDO is expected to include
     * member ManagedObject rows.
     */
    public ArrayList groupMemberMOIDvsMONameList(long groupID, String tableName) {
        ArrayList memberList = new ArrayList();
        try {

            DataObject getGroupDO = getGroupDO(groupID, tableName);
            if(getGroupDO != null && !getGroupDO.isEmpty()){
                Iterator groupRow = getGroupDO.getRows("ManagedObject");

                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    Properties prop = new Properties();                    
                    prop.put("moid",r1.get("MOID"));
                    prop.put("moName",r1.get("NAME"));
                    prop.put("displayName",r1.get("DISPLAYNAME"));
                    memberList.add(prop);
                }  
            }
            
        } catch (Exception e) {
        	 e.printStackTrace();
        }
        return memberList;
    }

    /**
     * Returns "" when the lookup fails and whatever getFirstValue gives when no row has that moid.
     */
    public String getMoName(long moid) {
        String moName = "";
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("ManagedObject"));
            sqi.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), moid, 0);
            sqi.setCriteria(crit);
            DataObject dobj = DataAccess.get(sqi);
            moName = (String) dobj.getFirstValue("ManagedObject", "NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moName;

    }
    
    /**
     * Keys the map by NAME, not by the id passed in; ids are taken exactly as split on commas.
     */
    public Map getGroupNames(String groupids) {
        String[] groupID = groupids.split(",");
        Map groupNames = new HashMap();

        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("ManagedObject"));
            sqi.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), groupID, 8);
            sqi.setCriteria(crit);
            DataObject dObj = DataAccess.get(sqi);

            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("ManagedObject");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String name = (String) r.get("NAME");
                    String displayName = (String) r.get("DISPLAYNAME");
                    groupNames.put(name, displayName);
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return groupNames;
    }

    /**
     * Joins each rule match's "key" with commas, e.g. keys a and b give "a,b"; no matches give "".
     */
    public String getAllMembersForCriteria(Properties groupProp) {

        List names = getMoNamesFromRules(groupProp);
        String members = "";
        for (int i = 0; i < names.size(); i++) {
            Properties prop = (Properties) names.get(i);
            members = members + "," + prop.getProperty("key");
        }

        if (members != null && !members.equalsIgnoreCase("")) {
            members = members.substring(1);
        }

        return members;
    }

    /**
     * Joins the members with commas for the String overload; an empty list produces "".
     */
    public int getMinStatusOfGroupMembers(ArrayList groupMoMembersList) {
		String groupMoMembers = "";
		for (int i = 0; i < groupMoMembersList.size(); i++) {
			groupMoMembers = groupMoMembers + "," + groupMoMembersList.get(i);
		}
		if (groupMoMembers != null && !groupMoMembers.equalsIgnoreCase("")) {
			groupMoMembers = groupMoMembers.substring(1);
		}
		return getMinStatusOfGroupMembers(groupMoMembers);
	}
    /**
     * Starts from 5 so that 5 is returned when there are no rows or the query fails. The lowest
     * status among the named objects is taken, so one worse member sets the group's status.
     */
    public int getMinStatusOfGroupMembers(String groupMoMembers){
        int groupStatus = 5;
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        try {
        	String[] groupMoMembersArray = groupMoMembers.split(",");
        	String query = "SELECT MIN(STATUS) FROM ManagedObject WHERE NAME IN( ";
        	String preparedStatementSuffix = "";
        	// One placeholder per name keeps the names as bound values; splitting "" still gives
        	// one element, so the IN list is never empty.
        	for(int i = 0;i < groupMoMembersArray.length;++i) {
        		preparedStatementSuffix += "?,";
        	}
        	query = query + preparedStatementSuffix.substring(0, preparedStatementSuffix.length()-1)+" )";
        	
            int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            int index = 1;
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            for(String moMember:groupMoMembersArray){
            	preparedStmt.setString(index++, moMember);
            }  
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            OpManagerLogger.printLog(3, "Query for Staus Polling ::::: " + preparedStmt);
            
            // MIN over no matching rows gives SQL NULL, which getInt reads as 0.
            if (rs != null && rs.next()){
                groupStatus = rs.getInt(1);
            }
            
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                NmsUtil.relapi.returnPreparedStatement(ps);
            } catch (Exception ee) {
            	ee.printStackTrace();
            }
        }
        return groupStatus;        
    }
}
