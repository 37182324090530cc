package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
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
	 * Filled once when the class loads, so rules added later are not seen by validateCFRule until
	 * reload.
	 */
	public static Map cfGroupRules = LogicalGroupUtil.getInstance().getCFRules();
	
	/**
	 * True only when the id is a key of the rules loaded at class load time; a null or empty map
	 * gives false.
	 */
	public boolean validateCFRule(Long id){
		Map cfMap = cfGroupRules;
		if(cfMap != null && !cfMap.isEmpty() && cfMap.containsKey(id)){
			return true;
		}
		return false;
	}
	public void getAllChildGroupsList(Properties p,long groupID){
		
		try {			
			DataObject subGroupDO = getAllSubGroupDO();
			getAllChildGroupsList(p, groupID, subGroupDO);	
		}
		catch (Exception ex) {			
			ex.printStackTrace();
		}		
		
	}

	/**
	 * Stores the descendant lists only when they are non-empty, so a missing key means the group
	 * has no children of that type.
	 */
	public void getAllChildGroupsList(Properties p,long groupID, DataObject subGroupDO){
		
		try {	
			HashMap subGroupMap = new HashMap();
			getAllChildGroupsList(groupID,subGroupMap, subGroupDO);
			if(subGroupMap !=null && !subGroupMap.isEmpty()){
				
				List allDeviceGroupsList =(List) subGroupMap.get("device");  //No I18N
				if(allDeviceGroupsList !=null && !allDeviceGroupsList.isEmpty()){
					p.put("deviceChildGroupList", allDeviceGroupsList);
				}
				List allInterfaceGroupsList =(List) subGroupMap.get("interface");  //No I18N
				if(allInterfaceGroupsList !=null && !allInterfaceGroupsList.isEmpty()){
				  	p.put("interfaceChildGroupList", allInterfaceGroupsList);
				}
			}
		}
		catch (Exception ex) {			
			ex.printStackTrace();
		}
	
	}
	/**
	 * One query loads every group-to-subgroup link joined to its group row, so the recursive walk
	 * below works in memory without further queries.
	 */
	public DataObject getAllSubGroupDO() throws Exception{
		SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUPTOSUBGROUP"));//No I18N
		addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPTOSUBGROUP", "*"));//No I18N
		addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));//No I18N
		addGroupIdSQI.addJoin(new Join("LOGICALGROUPTOSUBGROUP","LOGICALGROUP",new String[]{"MOID"}, new String[]{"GROUPID"},2));//No I18N
		DataObject dObj = DataAccess.get(addGroupIdSQI);	
		return dObj;
	}
	
	// Walks the sub-group tree recursively, collecting child group ids by group type into subGroupMap
	public void getAllChildGroupsList(long groupID,HashMap subGroupMap, DataObject subGroupDO){
		ArrayList subGroupList = getSubGroupList(groupID, subGroupMap, subGroupDO);
		if (!subGroupList.isEmpty()) {
			for (int i = 0; i < subGroupList.size(); i++) {
				getAllChildGroupsList(((Long) subGroupList.get(i)).longValue(), subGroupMap, subGroupDO);
			}
		}
	}
	
	/**
	 * Appends each direct subgroup of groupID to the list for its GROUPTYPE in subGroupMap and
	 * returns those direct ids for the caller to recurse into. Errors are printed and the ids
	 * found so far are returned.
	 */
	public ArrayList getSubGroupList(long groupID,HashMap subGroupMap, DataObject dObj) {
		ArrayList subGroupList = new ArrayList();
		try {
			if (dObj != null) {
				Criteria crit = new Criteria(new Column("LOGICALGROUPTOSUBGROUP", "GROUPID"), Long.valueOf(groupID), 0);

				Iterator itr = dObj.getRows("LOGICALGROUPTOSUBGROUP", crit);//No I18N
				while (itr.hasNext()) {
					Row gRow = (Row) itr.next();
					Row r = dObj.getFirstRow("LOGICALGROUP", gRow);//No I18N
					long subGroupId = ((Long) r.get("GROUPID")).longValue();
					String groupType = String.valueOf((Object) r.get("GROUPTYPE"));//No I18N
					if(subGroupMap.containsKey(groupType)){
						List groupTypesGroupList = (List)subGroupMap.get(groupType);
						// The list holds Long values, so the long id is boxed here and the
						// duplicate check compares by value.
						if(!groupTypesGroupList.contains(subGroupId)) {
							groupTypesGroupList.add(Long.valueOf(subGroupId));
						}
						subGroupMap.put(groupType, groupTypesGroupList);
					}else{
						List groupTypesGroupList = new ArrayList();
						if(!groupTypesGroupList.contains(subGroupId)) {
							groupTypesGroupList.add(Long.valueOf(subGroupId));
						}
						subGroupMap.put(groupType, groupTypesGroupList);
					}	
					subGroupList.add(Long.valueOf(subGroupId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subGroupList;
	}
	
	public String getLogicalGroupChildGroups(String groupName){
		long groupID = getInstance().getGroupId(groupName);
		return getLogicalGroupChildGroups(groupID);
	}
	
	/**
	 * Returns the cached device descendants as a comma-separated id list, such as "12,15" for
	 * children 12 and 15; with no cache entry or no device children it returns the group's own id
	 * alone.
	 */
	public String getLogicalGroupChildGroups(long groupID){
		String groupids = "";
		Properties prop = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(Long.valueOf(groupID));
		if (prop != null) {
			List deviceGroupsList = (List) prop.get("deviceChildGroupList");
			if (deviceGroupsList != null && !deviceGroupsList.isEmpty()) {
				for(int i = 0; i < deviceGroupsList.size(); i++){
					groupids+=","+deviceGroupsList.get(i);
				}
				// Drops the leading comma added before the first id.
				groupids = groupids.substring(1);
			} else {
				groupids +=groupID;
			}
		} else {
			groupids +=groupID;
		} 
		return groupids;
	}
	
	public String getInterfaceLogicalGroupChildGroups(String groupName){
		long groupID = getInstance().getGroupId(groupName);
		return getInterfaceLogicalGroupChildGroups(groupID);
	}
	
	/**
	 * Same as the device variant, but reads the interface descendant list.
	 */
	public String getInterfaceLogicalGroupChildGroups(long groupID){
		String groupids = "";
		Properties prop = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(Long.valueOf(groupID));
		if (prop != null) {
			List interfaceGroupsList = (List) prop.get("interfaceChildGroupList");
			if (interfaceGroupsList != null && !interfaceGroupsList.isEmpty()) {
				for(int i = 0; i < interfaceGroupsList.size(); i++){
					groupids+=","+interfaceGroupsList.get(i);
				}
				groupids = groupids.substring(1);
			} else {
				groupids +=groupID;
			}
		} else {
			groupids +=groupID;
		} 
		
		return groupids;
	}
	
	/**
	 * If several rows match, the last one read wins; with no match the result is an empty string.
	 */
	public String getParentNode(String name)
	{
		String parentNode = "";
		
		ResultSet rs=null;
		
        PreparedStatementWrapper ps = null;
		
		try
		{
			String query = "select PARENTNODE from IPADDRESS where NAME=?";
			int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, name);
			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
			if(rs!=null){
				while(rs.next()){
					parentNode = rs.getString("PARENTNODE");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs!=null) { rs.close(); }
				// The statement wrapper is returned to the pool even after a failure, so pooled
				// statements are not lost.
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		
		return parentNode;
	}
	

	/**
	 * The columns are read by position: 1 is the template name and 3 is the parent node. With no
	 * match the returned Properties is empty.
	 */
	public Properties getParentNodeAndTypeForIntfDisc(String name)
	{
		Properties intfMap = new Properties();
		ResultSet rs=null;
        PreparedStatementWrapper ps = null;
		
		try
		{
			String query = "select INTERFACEDEFINITIONTEMPLATE.NAME,SNMPINTERFACE.NAME,PARENTNODE from SNMPINTERFACE inner join INTERFACEDEFINITIONTEMPLATE on PHYSMEDIA=TYPEID  inner join IPADDRESS ON SNMPINTERFACE.NAME=IPADDRESS.NAME where SNMPINTERFACE.NAME=?";
			int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, name);
			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
			if(rs!=null){
				while(rs.next()){
					// Properties rejects null values, so a null column here throws and leaves the
					// map as filled so far.
					intfMap.setProperty("PARENTNODE", rs.getString(3));
					intfMap.setProperty("TYPE", rs.getString(1));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs!=null) { rs.close(); }
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		
		return intfMap;
	}
	
	public Map getMinStatusOfGroup(List groupMOList,boolean isManage){
		
		Map statusVsGroupNameMap = new HashMap();
		
		ResultSet rs = null;
        PreparedStatementWrapper ps = null;		
		
		try {
			if(groupMOList != null && !groupMOList.isEmpty()){
				String query ="select min(status) as STATUS,LG.GROUPID from ManagedObject MO INNER JOIN LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where LG.GROUPID in(";
				if(isManage){
				// A member status of 7 is kept as the group status instead of the minimum
				query = "select LG.GROUPID, case when max(status)=7 then 7 else min(status) end as STATUS from ManagedObject MO INNER JOIN LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where LG.GROUPID in(";
				}
				String groupids = "";
				
				// One placeholder per list entry; entries are bound as Long below, so any other
				// element type fails the cast and yields an empty or partial map.
				for(Object groupMOs : groupMOList){
					groupids+=",?";
				}
				if(!groupids.equals("")) {
					groupids = groupids.substring(1);
				}
				
				query+=groupids+" )group by LG.GROUPID";
				int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
				ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
				PreparedStatement preparedStmt = ps.getPreparedStatement();
				int index = 1;
				for(Object groupId : groupMOList){
					preparedStmt.setLong(index++, (Long)groupId);
				}
				rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
				while(rs.next()) {
					// Keyed by group id with the computed status; groups that have no members do
					// not appear in the map.
					statusVsGroupNameMap.put(rs.getLong("GROUPID"),rs.getInt("STATUS"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			try 
			{
				if (rs != null) {
					rs.close();
				}
				
				NmsUtil.relapi.returnPreparedStatement(ps);
			} catch (Exception ee) 
			{
				ee.printStackTrace();
			}
		}
		return statusVsGroupNameMap;	
	}
	
	public Map getMinStatusAfterMoDeletion(List groupMOList,String moName) {
		Map statusVsGroupNameMap = new HashMap();
		
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		
		try {
			if(groupMOList != null && !groupMOList.isEmpty()){
				String query ="select min(status),LG.GROUPID from ManagedObject MO INNER JOIN LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where LG.GROUPID in(";
				String groupids = "";
				
				for(int i=0;i<groupMOList.size(); i++){
					groupids+=",?";
				}
				if(!groupids.equals("")) {
					groupids = groupids.substring(1);
				}
				
				// The named object is excluded from every group, so each group's minimum is taken
				// over its remaining members; a group whose only member is that object has no row
				// in the result.
				query+=groupids+" ) and NAME!= ? group by LG.GROUPID";
				int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
				ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
				PreparedStatement preparedStmt = ps.getPreparedStatement();
				int index = 1;
				for(Object groupId : groupMOList){
					preparedStmt.setLong(index++, (Long)groupId);
				}
				preparedStmt.setString(index++, moName);
				rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
				while(rs.next()) {
					statusVsGroupNameMap.put(rs.getLong(2),rs.getInt(1));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			try 
			{
				if (rs != null) {
					rs.close();
				}
				NmsUtil.relapi.returnPreparedStatement(ps);
			} catch (Exception ee) 
			{
				ee.printStackTrace();
			}
		}
		return statusVsGroupNameMap;	
	}
	
	public Map getMinStateOfGroup(List groupMOList){
		Map statusVsGroupNameMap = new HashMap();
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;	
		try {
			if(groupMOList != null && !groupMOList.isEmpty()){
				String query ="select STATE,LG.GROUPID from ManagedObject MO INNER JOIN LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where LG.GROUPID in(";
				String groupids = "";
				
				for(int i=0;i<groupMOList.size();i++){
					groupids+=",?";
				}
				if(!groupids.equals("")) {
					groupids = groupids.substring(1);
				}
				
				// Only members in state 2 are selected, so a group appears in the map, with value
				// 2, only when at least one member has state 2.
				query+=groupids+" ) AND STATE=2 group by LG.GROUPID,STATE";
				int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
				ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
				PreparedStatement preparedStmt = ps.getPreparedStatement();
				int index = 1;
				for(Object groupId : groupMOList){
					preparedStmt.setLong(index++, (Long)groupId);
				}
				rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
				while(rs.next()) {
					statusVsGroupNameMap.put(rs.getLong(2),rs.getInt(1));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			try 
			{
				if (rs != null) {
					rs.close();
				}
				NmsUtil.relapi.returnPreparedStatement(ps);
			} catch (Exception ee) 
			{
				ee.printStackTrace();
			}
		}
		return statusVsGroupNameMap;	
	}

    public Map getUpdatedAlertCountvsState(String selectedMembers,String alertCategory){
	Map stateMap =      new HashMap();
	ResultSet rs = null;
	String[] groupMoMembersArray;
	PreparedStatementWrapper psw = null;
	try{
	    // A null member string returns an empty map without querying; an empty string still splits
	    // into one empty name and is bound as a single parameter.
	    if(selectedMembers == null) {
		return stateMap;
	    }
		
		groupMoMembersArray = selectedMembers.split(",");
		PreparedStatement preparedStmt=null;
		// Category is compared in lower case on both sides
		String query = "select STATE,count(STATE) as COUNT from ManagedObject MO INNER JOIN OpManagerObject OO on OO.NAME=MO.NAME where STATE = 2 AND  lower(OO.CATEGORY) = ? AND MO.NAME in (";
		String preparedStatementSuffix= "";
		for(int i=0;i<groupMoMembersArray.length; i++){
			preparedStatementSuffix += "?,";
		}
		// With one member this leaves "?"; the substring drops the trailing comma. Parameter 1 is
		// the category, so members bind from index 2 onward.
		query+=preparedStatementSuffix.substring(0,preparedStatementSuffix.length()-1);
		query+=") group by STATE";

		int prepareStmtid = NmsUtil.relapi.getPreparedStatementID(query);
		psw =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtid);
		preparedStmt= psw.getPreparedStatement();
		preparedStmt.setString(1, alertCategory.toLowerCase());
		// Starts at 1 and is incremented before each bind, so the first member goes to parameter 2
		// after the category in parameter 1.
		int index=1;
		for(String moMember: groupMoMembersArray){
			index++;
			preparedStmt.setString(index, moMember);
		}
		rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
		while(rs.next()) {
			// Only STATE=2 rows are counted and grouped by STATE, so at most one row returns; the
			// map holds that state and its count, or stays empty when no member matches.
			stateMap.put("CURRENTSTATE",rs.getInt("STATE"));
			stateMap.put("CURRENTCOUNT",rs.getInt("COUNT"));
		 }
	}
	catch(Exception e){
	    e.printStackTrace();
	}
	finally
	{
	    try{
		if(rs != null){
		    rs.close();
		}
		NmsUtil.relapi.returnPreparedStatement(psw);
	    }
	    catch(Exception ee){
		ee.printStackTrace();
	    }
	}
	return stateMap;
    }
    }
