package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class LogicalGroupUtil {

	/**
	 * Builds the rule editor view of a group: "RuleLogic" is "and" or "or", and "RULETYPES" lists
	 * one Properties per rule, built-in rules first, then custom-field rules. Returns an empty map
	 * when the group has no rule data.
	 */
	public Map getGroupRulesEditProps(String groupName) throws Exception {
		Map toRet = new HashMap();
		DataObject dObj = getRulesDO(groupName);
		ArrayList tempList = new ArrayList();
		if(dObj!=null && !dObj.isEmpty()) {
			// representation 1 means all rules must match, anything else means any rule may match
			String ruleLogic = String.valueOf((Integer) dObj.getFirstValue("RULESETREPRESENTATION", "REPRESENTATION"));
			if(ruleLogic.equalsIgnoreCase("1")) {
				ruleLogic = "and";
			}
			else {
				ruleLogic = "or";
			}
			toRet.put("RuleLogic", ruleLogic);
			Iterator typeIter = dObj.getRows("RULEDEFINITION");
			while(typeIter.hasNext()) {
				Row typeRow = (Row) typeIter.next();
				String ruleValue = (String) typeRow.get("RULEVALUE");
				String ruleID = String.valueOf(typeRow.get("RULEID"));
				Iterator opItr = dObj.getRows("OPERATORS", typeRow);
				Properties prop = new Properties();
				// Only the first operator and first key row per rule are used; a rule with no key
				// row is dropped from the list even if it has an operator.
				if(opItr.hasNext()) {
					Row opRow = (Row) opItr.next();
					String operatorId = String.valueOf(opRow.get("OPERATORID"));
					String operator = NmsUtil.GetString((String) opRow.get("OPERATOR"));
					prop.setProperty("operatorId", operatorId);
					prop.setProperty("operator", operator);
				}
				Iterator keyItr = dObj.getRows("RULEKEYS", typeRow);
				if(keyItr.hasNext()) {
					Row keyRow = (Row) keyItr.next();
					String keyId = String.valueOf(keyRow.get("RULEKEYID"));
					String keyTypeId = String.valueOf(keyRow.get("RULEKEYTYPEID"));
					String displayName = (String) keyRow.get("DISPLAYNAME");
					prop.setProperty("ruleKey", keyId + "_" + keyTypeId);
					prop.setProperty("ruleName", NmsUtil.GetString(displayName));
					prop.setProperty("ruleValue", ruleValue);
					// Keys 504 and 505 hold numeric status codes, mapped to labels for display;
					// any code outside the listed ones falls to the last label, so "9" on key 504
					// shows "Testing". Key 102 is passed through NmsUtil.GetString.
					if(keyId.equals("504") || keyId.equals("505") || keyId.equals("102")) {
						if(keyId.equals("504")) {
							String key = ruleValue.equals("1") ? "Up" : ruleValue.equals("2") ? "Down" : "Testing";
							prop.setProperty("ruleValueKey", key);
						}
						if(keyId.equals("505")) {
							String key = ruleValue.equals("1") ? "Up"
									: ruleValue.equals("2") ? "Down"
									: ruleValue.equals("3") ? "Testing"
									: ruleValue.equals("4") ? "Unknown"
									: ruleValue.equals("5") ? "Dormant"
									: ruleValue.equals("6") ? "Not Present" : "Lower Layer Down";
							prop.setProperty("ruleValueKey", key);
						}
						if(keyId.equals("102")) {
							prop.setProperty("ruleValueKey", NmsUtil.GetString(ruleValue));
						}
					}
					prop.setProperty("ruleID", ruleID);
					tempList.add(prop);
				}
			}
			Iterator itr = dObj.getRows("CUSTOMFIELDRULEDEFINITION");
			while(itr.hasNext()) {
				Row typeRow = (Row) itr.next();
				String ruleValue = (String) typeRow.get("RULEVALUE");
				String ruleID = String.valueOf(typeRow.get("RULEID"));
				Iterator opItr = dObj.getRows("CUSTOMOPERATORS", typeRow);
				Properties prop = new Properties();
				if(opItr.hasNext()) {
					Row opRow = (Row) opItr.next();
					String operatorId = String.valueOf(opRow.get("OPERATORID"));
					String operator = NmsUtil.GetString((String) opRow.get("OPERATOR"));
					prop.setProperty("operatorId", operatorId);
					prop.setProperty("operator", operator);
				}
				Iterator keyItr = dObj.getRows("CustomFieldsDefinition", typeRow);
				if(keyItr.hasNext()) {
					Row keyRow = (Row) keyItr.next();
					// Custom-field rules use the alias name from FieldsMetaData as the key, not
					// the id_type form used for built-in rules; an empty string comes back when
					// the link rows are absent.
					String keyId = getCustomKey(dObj, keyRow);
					String.valueOf(keyRow.get("OBJECTTYPE"));
					String displayName = (String) keyRow.get("FIELDNAME");
					prop.setProperty("ruleKey", keyId);
					prop.setProperty("ruleName", NmsUtil.GetString(displayName));
					prop.setProperty("ruleValue", ruleValue);
					prop.setProperty("ruleID", ruleID);
					tempList.add(prop);
				}
			}
			if(tempList != null) {
				toRet.put("RULETYPES", tempList);
			}
		}
		return toRet;
	}

	public Map getGroupEditProps(final String groupName,final String selCustomerID) {
		HashMap hashMap = new HashMap();
		Map allDetails = new HashMap();
		try {
			hashMap = getGroupEditDetails(groupName);
			List statusNotificationMOList = this.getStatusNotificationMemberList(groupName);
			if(statusNotificationMOList!=null && !statusNotificationMOList.isEmpty()) {
				hashMap.put("alertMembers", statusNotificationMOList);
			}
			// getGroupEditDetails returns an empty map when the group is not found, so
			// parseLong(null) throws here and the method returns allDetails without
			// "GroupDetails".
			long groupId=Long.parseLong((String) hashMap.get("groupID"));
			final String groupType=(String) hashMap.get("groupType");
			
			final List groupMembersMOList = getGroupMembersNameVsDisplayName(groupId, groupType);
				
				if(!groupMembersMOList.isEmpty()) {
					hashMap.put("selectedMembers",groupMembersMOList);
				}
				
			final Map ruleMap = this.getGroupRulesEditProps(groupName);
			// An empty rule map means no RULESETREPRESENTATION rows were found, so the group is
			// treated as manually selected ("1"); any rules switch the editor to rule-based
			// selection ("2").
			if(ruleMap.isEmpty()){
				hashMap.put("selectionMethod", "1");
			}
			else{
				hashMap.put("selectionMethod", "2");
				allDetails.put("ruleDetails", ruleMap);
			}
			// The customer and probe lookups run only on the central MSP server and only when the
			// caller passed "-1" as the selected customer.
			if(NmsUtil.isMSPCentral && "-1".equals(selCustomerID)){
				allDetails.put("customerID", CustomerHandler.getInstance().getSelectedCustomer(groupName));
				allDetails.put("probeId", CustomerHandler.getInstance().getSelProbeForCustomer(groupName));
			}
			allDetails.put("GroupDetails", hashMap);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return allDetails;
	}
	
	/**
	 * Follows CustomFieldsDefinition row to RelationshipTable to FieldsMetaData within the
	 * already-fetched DataObject and returns the first ALIASNAME, or "" on no match or error.
	 */
	public String getCustomKey(DataObject dObj,Row idRow){
		String keyId = "";
		try {

			final Iterator idItr=dObj.getRows("RelationshipTable", idRow);
			
			if(idItr.hasNext()){
				final Row keyRow=(Row) idItr.next();

				final Iterator keyItr=dObj.getRows("FieldsMetaData", keyRow);
				
				if(keyItr.hasNext()){
					final Row valueKey=(Row) keyItr.next();
					keyId = (String) valueKey.get("ALIASNAME");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return keyId;
	}
	
	public HashMap getGroupEditDetails(String groupName) {
		HashMap prop = new HashMap();
		
		// The query lists PolledData in FROM with no join condition, so each matching
		// LogicalGroup/ManagedObject pair repeats once per PolledData row; the loop below just
		// rewrites the same keys, so the last row wins and an empty PolledData table yields no
		// rows at all.
		String query="select LogicalGroup.NAME,LogicalGroup.GROUPID,LogicalGroup.GROUPTYPE,LogicalGroup.DESCRIPTION,"+
		"ManagedObject.DISPLAYNAME,ManagedObject.POLLINTERVAL,ManagedObject.STATUS FROM LOGICALGROUP,ManagedObject,PolledData where ManagedObject.NAME=? and LogicalGroup.NAME=?";
		
		int prepareStmtForGetDevicesID = NmsUtil.relapi
		.getPreparedStatementID(query);
		PreparedStatementWrapper ps = NmsUtil.relapi
				.fetchPreparedStatement(prepareStmtForGetDevicesID);
		ResultSet rs = null;
		try
		{
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, groupName);
			preparedStmt.setString(2, groupName);
			
			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
			if(rs!=null)
			{
				while(rs.next())
				{
					String id = rs.getString(2);
					String groupType = rs.getString(3);
					prop.put("groupName", rs.getString(1));
					prop.put("groupID", id);
					prop.put("groupType", groupType);
					String description = rs.getString(4);
					// The literal text "NULL" in the column is treated the same as a database
					// null.
					if(description!=null && !description.equalsIgnoreCase("NULL")){
						prop.put("description", description);
					}
					else{
					prop.put("description", "");
					}
					prop.put("groupDisplayName", rs.getString(5));
					
					// poll interval is stored in seconds, shown in minutes
					int pollInterval = Integer.parseInt(rs.getString(6))/60;
					prop.put("pollInterval",pollInterval);
					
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
				if(rs != null)
				{
					rs.close();
				}
				// The prepared statement is taken from a shared pool, so it must be returned even
				// when the query fails.
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		return prop;
	}
	
	
/**
 * Inserts the group's interface threshold row when none exists, otherwise updates the row matching
 * GROUPID. Returns false on any exception, including a failed lookup.
 */
public boolean saveGroupThreshold(final HttpServletRequest request,final long groupId) {
	    
		
		try{
			final DataObject addGroupDO=getGroupThresholdDO(groupId);
			
			final String intfEnable = request.getParameter("intfEnabled");
			final String statusPoll = request.getParameter("statusPollEnabled");
			final String enableIntfUtilTemplate = request.getParameter("enableIntfUtilTemplate");
			final String enableIntfErrorTemplate = request.getParameter("enableIntfErrorTemplate");
			final String enableIntfDiscTemplate = request.getParameter("enableIntfDiscTemplate");
			// A checkbox posts "on" when ticked and nothing when not; "true" is accepted too, so
			// an absent parameter becomes false.
			Boolean intfEnableVal = "on".equalsIgnoreCase(intfEnable) || "true".equalsIgnoreCase(intfEnable) ? true : false;
			Boolean statusPollVal = "on".equalsIgnoreCase(statusPoll) || "true".equalsIgnoreCase(statusPoll)? true : false;
			Boolean enableIntfUtilTemplateVal = "on".equalsIgnoreCase(enableIntfUtilTemplate) || "true".equalsIgnoreCase(enableIntfUtilTemplate) ? true : false;
			Boolean enableIntfErrorTemplateVal = "on".equalsIgnoreCase(enableIntfErrorTemplate) || "true".equalsIgnoreCase(enableIntfErrorTemplate) ? true : false;
			Boolean enableIntfDiscTemplateVal = "on".equalsIgnoreCase(enableIntfDiscTemplate) || "true".equalsIgnoreCase(enableIntfDiscTemplate) ? true : false;
			if(addGroupDO ==null || addGroupDO.isEmpty()){ 
				
				final DataObject addGroupDO_new=new WritableDataObject();
		
				final Row addGroupRow=new Row("INTFLOGICALGROUPTHRESHOLD");
				addGroupRow.set("GROUPID", Long.valueOf(groupId));
				// Interval and thresholds are stored as the raw request strings, null when the
				// parameter is absent.
				addGroupRow.set("POLLINTERVAL", request.getParameter("interval"));
				addGroupRow.set("FAILURETHRESHOLD", request.getParameter("failureThreshold"));
				addGroupRow.set("INTFENABLE",intfEnableVal);
				addGroupRow.set("STATUSPOLLENABLE", statusPollVal);
				addGroupRow.set("STATUSPOLLFT",request.getParameter("statusPollFailureThreshold"));
				addGroupRow.set("UTILTHENABLE", enableIntfUtilTemplateVal);
				addGroupRow.set("ERRTHENABLE", enableIntfErrorTemplateVal);
				addGroupRow.set("DISCTHENABLE", enableIntfDiscTemplateVal);
				addGroupDO_new.addRow(addGroupRow);
				
				DataAccess.add(addGroupDO_new);
			}else{
			final UpdateQuery addGroupRow=new UpdateQueryImpl("INTFLOGICALGROUPTHRESHOLD");
			addGroupRow.setUpdateColumn("POLLINTERVAL",request.getParameter("interval"));
			addGroupRow.setUpdateColumn("FAILURETHRESHOLD",request.getParameter("failureThreshold"));
			addGroupRow.setUpdateColumn("INTFENABLE",intfEnableVal);
			addGroupRow.setUpdateColumn("STATUSPOLLENABLE",statusPollVal);
			addGroupRow.setUpdateColumn("STATUSPOLLFT",request.getParameter("statusPollFailureThreshold"));
			addGroupRow.setUpdateColumn("UTILTHENABLE", enableIntfUtilTemplateVal);
			addGroupRow.setUpdateColumn("ERRTHENABLE", enableIntfErrorTemplateVal);
			addGroupRow.setUpdateColumn("DISCTHENABLE", enableIntfDiscTemplateVal);
			Criteria crit=new Criteria(new Column("INTFLOGICALGROUPTHRESHOLD","GROUPID"),Long.valueOf(groupId),QueryConstants.EQUAL);
			addGroupRow.setCriteria(crit);
			
			DataAccess.update(addGroupRow);
			}
			return true;
		}catch(final Exception e){
			e.printStackTrace();
			return false;
		}
		
	}

	/**
	 * Returns the threshold rows for the group; on error it returns an empty WritableDataObject,
	 * which callers read as "no row yet".
	 */
	public DataObject getGroupThresholdDO(final long groupId) {
		DataObject addGroupIdDO = new WritableDataObject();
		try {
			final SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("INTFLOGICALGROUPTHRESHOLD"));
			addGroupIdSQI.addSelectColumn(new Column("INTFLOGICALGROUPTHRESHOLD", "*"));
			final Criteria crit = new Criteria(new Column("INTFLOGICALGROUPTHRESHOLD", "GROUPID"), Long.valueOf(groupId), QueryConstants.EQUAL);
			addGroupIdSQI.setCriteria(crit);
			addGroupIdDO = DataAccess.get(addGroupIdSQI);
		}catch(final Exception e) {
			e.printStackTrace();
		}
		return addGroupIdDO;
	}

	public Map getGroupThreshold(String groupName) {
		// Each condition symbol pairs by index with the name in thConditionVal, so both arrays
		// must keep the same order and length.
		final String[] thConditions = {">=","<=",">","<"};
		final String[] thConditionVal = {"maxequal","minequal","max","min"};
		long groupId=getGroupId(groupName);
		final Map responseMap = new HashMap();
		try{
			DataObject addGroupIdDO=getGroupThresholdDO(groupId); 
			if(addGroupIdDO!=null && !addGroupIdDO.isEmpty()){ 
				Iterator groupRow=addGroupIdDO.getRows("INTFLOGICALGROUPTHRESHOLD");
				while(groupRow.hasNext()){
					Row r=(Row)groupRow.next();
					responseMap.put("groupID",String.valueOf(r.get("GROUPID")));
					responseMap.put("interval",String.valueOf(r.get("POLLINTERVAL")));
					responseMap.put("failureThreshold",String.valueOf(r.get("FAILURETHRESHOLD")));
					responseMap.put("intfEnabled",String.valueOf(r.get("INTFENABLE")));
					responseMap.put("statusPollEnabled",String.valueOf(r.get("STATUSPOLLENABLE")));
					responseMap.put("statusPollFailureThreshold",String.valueOf(r.get("STATUSPOLLFT")));
					responseMap.put("enableIntfUtilTemplate", String.valueOf(r.get("UTILTHENABLE")));
					responseMap.put("enableIntfErrorTemplate", String.valueOf(r.get("ERRTHENABLE")));
					responseMap.put("enableIntfDiscTemplate", String.valueOf(r.get("DISCTHENABLE")));
				}
			}else{
				responseMap.put("groupID",groupId);
				responseMap.put("interval",900);
				responseMap.put("intfEnabled","true");
				responseMap.put("failureThreshold","1");
				responseMap.put("statusPollEnabled","true");
				responseMap.put("statusPollFailureThreshold","1");
				responseMap.put("enableIntfUtilTemplate", "false");
				responseMap.put("enableIntfErrorTemplate", "false");
				responseMap.put("enableIntfDiscTemplate", "false");
			}
			responseMap.put("thConditions",thConditions);
			responseMap.put("thConditionVal",thConditionVal);
			
			
		}catch(final Exception e){
				e.printStackTrace();
		}
		
		return responseMap;
		
	}
	
	/**
	 * Fetches one row of util, error and discard thresholds for the object, plus FAILURETHRESHOLD
	 * from the group row whose GROUPID equals the same MOID. The left joins keep the row with null
	 * columns when a threshold is absent. Returns null on error.
	 */
	public DataSet getGroupEditIntfThresholdDObjForInterface(Long moID, Connection conn) {
		try {
			
			SelectQueryImpl selQuery = new SelectQueryImpl(new Table("MANAGEDOBJECTID"));
			selQuery.addSelectColumn(new Column("MANAGEDOBJECTID", "MOID", "ID"));
			selQuery.addSelectColumn(new Column("IntfUtilThreshold", "THRESHOLDVALUE", "uth"));
			selQuery.addSelectColumn(new Column("IntfUtilThreshold", "REARMVALUE", "utilrearm"));
			selQuery.addSelectColumn(new Column("IntfUtilThreshold", "THRESHOLDTYPE", "utilThType"));
			selQuery.addSelectColumn(new Column("IntfUtilThreshold", "SEVERITY", "utilSeverity"));
			selQuery.addSelectColumn(new Column("IntfErrorThreshold", "THRESHOLDVALUE", "eth"));
			selQuery.addSelectColumn(new Column("IntfErrorThreshold", "REARMVALUE", "errrearm"));
			selQuery.addSelectColumn(new Column("IntfErrorThreshold", "THRESHOLDTYPE", "errThType"));
			selQuery.addSelectColumn(new Column("IntfErrorThreshold", "SEVERITY", "errorSeverity"));
			selQuery.addSelectColumn(new Column("IntfDiscThreshold", "THRESHOLDVALUE", "dth"));
			selQuery.addSelectColumn(new Column("IntfDiscThreshold", "REARMVALUE", "discrearm"));
			selQuery.addSelectColumn(new Column("IntfDiscThreshold", "THRESHOLDTYPE", "discThType"));
			selQuery.addSelectColumn(new Column("IntfDiscThreshold", "SEVERITY", "discSeverity"));
			selQuery.addSelectColumn(new Column("INTFLOGICALGROUPTHRESHOLD","FAILURETHRESHOLD","FAILURETHRESHOLD"));
			selQuery.addJoin(new Join("MANAGEDOBJECTID", "IntfErrorThreshold", new String[]{"MOID"},new String[]{"ID"}, Join.LEFT_JOIN));
			selQuery.addJoin(new Join("MANAGEDOBJECTID", "IntfUtilThreshold", new String[]{"MOID"}, new String[]{"ID"}, Join.LEFT_JOIN));
			selQuery.addJoin(new Join("MANAGEDOBJECTID", "IntfDiscThreshold", new String[]{"MOID"}, new String[]{"ID"}, Join.LEFT_JOIN));
			selQuery.addJoin(new Join("MANAGEDOBJECTID","INTFLOGICALGROUPTHRESHOLD",new String[]{"MOID"},new String[]{"GROUPID"},Join.LEFT_JOIN));
			Criteria crit = new Criteria(new Column("MANAGEDOBJECTID", "MOID"), moID,QueryConstants.EQUAL);
			selQuery.setCriteria(crit);
			
			RelationalAPI relApi = RelationalAPI.getInstance();
			DataSet dataSet = relApi.executeQuery(selQuery, conn);
			OpManagerLogger.printLog(3, "Query for dataset ::::: "+dataSet);
			return dataSet;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return null;
	}
	
	
	
	 
	/**
	 * Acts only when "state" is among the modified keys; objects not held in the logical group
	 * cache are skipped.
	 */
	public void updateDeviceGroupStateDetails(OpManagerObject mo, Vector keysModified) {
		if (keysModified.contains("state")) {
			int mostate = mo.getState();
			mo.getMoID();
			String moName=mo.getName();
			int mostatus=mo.getStatus();
			String moCategory=mo.getCategory();

			Properties groupIDs = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(moName);
			if(groupIDs!=null) {
				List statusList = (List)groupIDs.get("statusList");
				Map alertProps = getAlertProps(statusList);
				checkAndupdateGroupStateAlert(statusList, alertProps, mostate, mostatus, moCategory);
			}
		}
	}
	 
	 
	public void updateInterfaceGroupStateDetails(SnmpInterface mo, Vector keysModified) {
		if (keysModified.contains("state")) {
			int state = mo.getState();
			mo.getMoID();
			String moName=mo.getName();
			int status=mo.getStatus();

			Properties groupIDs = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(moName);
			if(groupIDs!=null) {
				ArrayList statusList = (java.util.ArrayList)groupIDs.get("statusList");
				updateGroupState(statusList, status, state);
			}
		}
	}
		
}
