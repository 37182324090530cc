package com.adventnet.me.opmanager.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;

@SuppressWarnings({"unused","rawtypes"})
public class LogicalGroupUtil {
	private TopoAPI topoAPI = null;
	private static Long groupElementCount = -1L;
	public static String defaultAlertType = "STATUS";
	public static boolean alertNotificationProfileEnabled = false;

	private String upMessage = NmsUtil.GetString("webclient.logicalgroup.currently.up");
	private String downMessage = NmsUtil.GetString("webclient.logicalgroup.currently.down");

	public DataObject getMembersDO(String groupName, String tableName) throws Exception {
		try {
			// The select is rooted at the mapping table, with LOGICALGROUP joined twice. The
			// second join, aliased LogicalGroupTypeObject, joins member MOIDs to GROUPIDs so that
			// members which are themselves groups bring their group type with them.
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table(tableName));
			addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
			addGroupIdSQI.addSelectColumn(new Column(tableName, "*"));
			addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
			addGroupIdSQI.addSelectColumn(new Column("LogicalGroupTypeObject", "*"));
			addGroupIdSQI.addJoin(new Join(tableName, "LOGICALGROUP", new String[]{"GROUPID"}, new String[]{"GROUPID"}, 1));
			addGroupIdSQI.addJoin(new Join(tableName, "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
			addGroupIdSQI.addJoin(new Join(new Table(tableName), new Table("LOGICALGROUP", "LogicalGroupTypeObject"), new String[]{"MOID"}, new String[]{"GROUPID"}, 1));
			Criteria crit = new Criteria(new Column("LOGICALGROUP", "NAME"), groupName, 0);
			addGroupIdSQI.setCriteria(crit);
			DataObject dObj = DataAccess.get(addGroupIdSQI);
			return dObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A query failure returns null instead of throwing. Callers that call isEmpty() on the
		// result then throw a NullPointerException.
		return null;
	}

	public ArrayList getMembersFromMappingTable(String groupName, String tableName, String groupType) {
		ArrayList memberMOIDList = new ArrayList();
		HashMap interfaceMOIDPropList = new HashMap();
		String interfaceList = "";
		try {
			DataObject getGroupDO = getMembersDO(groupName, tableName);
			if (!getGroupDO.isEmpty()) {
				Iterator groupRow = getGroupDO.getRows("ManagedObject");
				while (groupRow.hasNext()) {
					Row r = (Row) groupRow.next();
					Properties prop = new Properties();
					String deviceName = String.valueOf(r.get("DISPLAYNAME"));
					String moName = String.valueOf(r.get("NAME"));
					String devicetype = String.valueOf(r.get("TYPE"));
					String status = String.valueOf(r.get("STATUS"));
					String id = String.valueOf(r.get("MOID"));
					prop.put("name", moName);
					prop.put("displayname", deviceName);
					// A member that is itself a LogicalGroup has its type looked up in the aliased
					// join rows, and the last matching row wins. The result does not reach prop,
					// because type is set from groupType below.
					if (devicetype.equalsIgnoreCase("LogicalGroup")) {
						Criteria crit = new Criteria(new Column("LogicalGroupTypeObject", "GROUPID"),id, 0);
						Iterator itr = getGroupDO.getRows("LogicalGroupTypeObject", crit);
						while (itr.hasNext()) {
							Row gRow = (Row) itr.next();
							Row r1 = getGroupDO.getFirstRow("LogicalGroupTypeObject", gRow);
							devicetype = (String) r1.get("GROUPTYPE");
						}
					}
					switch (groupType) {
						case "group":
							prop.put("type", NmsUtil.GetString("webclient.audit.logicalgroup"));
							break;
						case "device":
							prop.put("type", NmsUtil.GetString("webclient.wf.category.device"));
							break;
						case "interface":
							prop.put("type", NmsUtil.GetString("webclient.snapshot.desc.interface"));
							break;
						default:
							break;
					}
					prop.put("statusNum", status);
					prop.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(status))));
					prop.put("moid", id);//No I18N
					// This assumes groupType is non-empty, for example "interface" becomes
					// "Interface". An empty string would throw here.
					String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
					prop.put("groupType", upperGroupType);
					memberMOIDList.add(prop);

					if (groupType.equals("interface")) {
						// Names are collected with a leading comma, for example ",eth0,eth1". The
						// substring(1) at line 118 removes it.
						interfaceList += "," + moName;
					}
				}
			}
			if(interfaceList.equalsIgnoreCase("")) {	
				return memberMOIDList;
			}
			// For interface groups only members found by the interface query are returned. Members
			// without a matching row are dropped by compareAndUpdateTypeofInterface.
			interfaceMOIDPropList = getTypeOfInterface(interfaceList.substring(1));
			return compareAndUpdateTypeofInterface(interfaceMOIDPropList, memberMOIDList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return memberMOIDList;
	}

	/**
	 * This method returns the information of a particular group.
	 */
	public Properties getLogicalGroupinfo(long moid, String groupType) {
		Properties prop = new Properties();
		try {
			Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), moid, 0);
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
			addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));

			if (groupType.equals("group")) {
				addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
				Join join1 = new Join("ManagedObject", "LOGICALGROUP", new String[]{"MOID"}, new String[]{"GROUPID"}, 2);
				addGroupIdSQI.addJoin(join1);
			}
			addGroupIdSQI.setCriteria(crit);
			DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
			if ((addGroupIdDO != null) && !addGroupIdDO.isEmpty()) {
				Iterator itr1 = addGroupIdDO.getRows("ManagedObject");
				while (itr1.hasNext()) {
					Row r = (Row) itr1.next();
					String deviceName = String.valueOf(r.get("DISPLAYNAME"));
					String moName = String.valueOf(r.get("NAME"));
					String devicetype = String.valueOf(r.get("TYPE"));
					String status = String.valueOf(r.get("STATUS"));
					String id = String.valueOf(r.get("MOID"));
					prop.put("name", moName);
					prop.put("displayname", deviceName);
					if(groupType.equalsIgnoreCase("group")) {
						// The type is taken from the first LOGICALGROUP row, so when the group
						// type is "group" it replaces the ManagedObject TYPE.
						devicetype = (String) addGroupIdDO.getFirstValue("LOGICALGROUP", "GROUPTYPE");
					}
					prop.put("type", devicetype);
					prop.put("statusNum", status);
					prop.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(status))));
					prop.put("moid", id);
					String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
					prop.put("groupType", upperGroupType);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}

	/*
	 * getting the interface type by passing the comma separated interface name
	 */
	public HashMap getTypeOfInterface(String members) {
		HashMap interfaceList = new HashMap();
		// The query holds one ? placeholder per name, for example "a,b" gives IN ( ?,?). Names are
		// bound as parameters, never placed into the SQL text.
		String query = "select InterfaceDefinitionTemplate.NAME,IpAddress.PARENTNODE,ManagedObject.DISPLAYNAME,SnmpInterface.NAME from SnmpInterface inner join InterfaceDefinitionTemplate on InterfaceDefinitionTemplate.TYPEID=SnmpInterface.PHYSMEDIA inner join IpAddress on IpAddress.NAME=SnmpInterface.NAME inner join ManagedObject on ManagedObject.NAME=IpAddress.PARENTNODE where SnmpInterface.NAME IN ( ";
		String[] memberarray = members.split(",");
		String subQuery = "";
		for (int i = 0; i < memberarray.length; i++) {
			subQuery = subQuery + ","+"?";
		}
		// split always yields at least one element, so subQuery is never empty and the IN list is
		// always closed.
		if(!subQuery.equals("")) {
			query += subQuery.substring(1)+")";
		}
		int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = (PreparedStatement) ps.getPreparedStatement();
			int index = 1; 
			for (int i = 0; i < memberarray.length; i++) {
				preparedStmt.setString(index++, memberarray[i]);
			}
			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
			if (rs != null) {
				while (rs.next()) {
					Properties prop = new Properties();
					String moNAme = rs.getString(4);
					prop.put("type", rs.getString(1));
					prop.put("source", rs.getString(2));
					prop.put("parentName", rs.getString(3));
					// Results are keyed by interface name, so if an interface has several rows the
					// last one wins.
					interfaceList.put(moNAme, prop);
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				// The pooled statement is returned even when the query fails, so the pool does not
				// lose it.
				NmsUtil.relapi.returnPreparedStatement(ps);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return interfaceList;
	}
	/*
	 * Comparing and updating the interface type
	 */
	public ArrayList compareAndUpdateTypeofInterface(HashMap interfaceMOIDPropList, ArrayList memberMOIDList) {
		ArrayList propList = new ArrayList();
		for (int i = 0; i < memberMOIDList.size(); i++) {
			Properties prop = (Properties) memberMOIDList.get(i);
			String moName = (String) prop.get("name");
			if (interfaceMOIDPropList.containsKey(moName)) {
				Properties intfprop = (Properties) interfaceMOIDPropList.get(moName);
				prop.putAll(intfprop);
				propList.add(prop);
			}
		}
		return propList;
	}

	public int updateLogicalGroup(Properties groupProps, JSONObject json) {
		LogicalGroupObject logicalGroupObject = null;
		ArrayList groupMembersMOIDList = new ArrayList();
		int proceed=0;
		try {
			String groupElements = null;

			// selectionType 1 means members were picked by hand and are read from the property
			// named by groupType; any other value means members are found by matching criteria. A
			// missing or non-Integer selectionType throws here, and the catch below returns 0.
			if (String.valueOf(((Integer)groupProps.get("selectionType")).intValue()).equals("1")) {
				groupElements = groupProps.getProperty((String) groupProps.get("groupType"));
			} else {
				groupElements = getAllMembersForCriteria(groupProps);
			}

			if (groupElements != null) {
				String[] elementsArr = groupElements.split(",");
				// A groupElementCount of -1 means there is no limit. Otherwise a member list
				// longer than the limit stops the update with 7507 before the group is checked
				// out, so nothing needs unlocking.
				if (( groupElementCount != -1L) && (elementsArr.length > groupElementCount)) {
					proceed = 7507;
					return proceed;
				}
			}
			String name = (String) groupProps.get("groupName");
			// checkOut locks the group object, and the finally block must release it. Every return
			// after this line still passes through unlockTopo.
			logicalGroupObject = (LogicalGroupObject)topoAPI.checkOut(name, 5);
			// When no group matches the name, proceed is still 0 here, so the caller gets the same
			// result as a successful update.
			if(logicalGroupObject == null){
				return proceed;			
			}
			String displayName = logicalGroupObject.getDisplayName();
			long groupId = logicalGroupObject.getMoID();
			proceed = validateJsonObject(groupProps);
			if(proceed!=0) {
				return proceed;
			}
			Properties props = configureUpdateProps(name, groupProps);
			int oldStatus = logicalGroupObject.getStatus(); 
			int oldstate = logicalGroupObject.getState();
			
			// Status and state are worked out from selectedMembers when that property is set, and
			// from the full element list otherwise.
			String selectedMembers = (groupProps.getProperty(("selectedMembers")) == null) ? groupElements : groupProps.getProperty(("selectedMembers"));

			// The defaults of status 5 and state 1 apply when there are no members, or when the
			// helper returns -1 for no value.
			int status = 5;
			int state = 1;
			if (selectedMembers != null) {
				int temp = getMinValueOfElementMickey(selectedMembers, "status");
				status = (temp != -1) ? temp : 5;
				temp = getMinValueOfElementMickey(selectedMembers, "state");
				state = (temp != -1) ? temp : 1;
			}
			
			List moidList =new ArrayList();
			moidList.add(groupId);
			Map alertProps = this.getAlertProps(moidList);
			// With an alert profile, the group changes state only once at least ALERTCOUNT members
			// match the category. Below that count it is forced back to status 5 and state 1.
			// Above it, any status other than 5 becomes 1.
			if(alertNotificationProfileEnabled &&  alertProps != null && alertProps.containsKey(groupId)) {
				Properties prop = (Properties) alertProps.get(groupId);
				String alertCategory = (String) prop.get("ALERTCATEGORY");
				int alertCount = Integer.parseInt((String) prop.get("ALERTCOUNT"));
				Map groupVsStateMap = this.getUpdatedAlertCountvsState(selectedMembers, alertCategory);
				if(groupVsStateMap!= null && !groupVsStateMap.isEmpty()) {
					int currentCount = (Integer)groupVsStateMap.get("CURRENTCOUNT");
					if(currentCount >= alertCount) {
						 state = (Integer)groupVsStateMap.get("CURRENTSTATE");
						 status = getMinElementStatusofAlertProfile(groupId,alertCategory,alertCount,selectedMembers);
						 if(status != 5 ) {
							 status = 1;
						 }
					}else {
						 state = 1;
						 status = 5;
					}
				}
			} 
			logicalGroupObject.setStatus(status);
			logicalGroupObject.setState(state);
			logicalGroupObject.setProperties(props);
			topoAPI.updateObject(logicalGroupObject, true, false);
			
			// Down-state tracking starts or ends only when state crosses 2, so a repeat update
			// with the same state records nothing.
			if(state == 2 && oldstate != 2) {
				AvailabilityHandler.getInstance().startDownState(groupId,System.currentTimeMillis());
				if(defaultAlertType.equalsIgnoreCase("STATE")) {
					generateAlert(groupId,name,status,name+"_STATE","GROUP_MEMBER_DOWN",downMessage);
				}
			}else if(state != 2 && oldstate == 2){
				AvailabilityHandler.getInstance().endDownState(groupId,System.currentTimeMillis());
				if(defaultAlertType.equalsIgnoreCase("STATE")) {
					generateAlert(groupId,name,status,name+"_STATE","GROUP_MEMBER_UP",upMessage);
				}
			}
			
			
			// The raw comma-separated names are stored under the group type key first. Line 354
			// later replaces them with the MOID list once the mapping update succeeds.
			groupProps.put(logicalGroupObject.getGroupType(), groupElements);
			ArrayList statusNotificationMOListForCache = new ArrayList();
			List updateRemoveList = new ArrayList();
			groupMembersMOIDList = getMOidVsMonames(groupElements);
			proceed = updateLogicalGroupMapping(groupProps, displayName, logicalGroupObject, json, groupMembersMOIDList,statusNotificationMOListForCache, updateRemoveList);
			String customerID=(String) groupProps.get("customerID");
			String probeID=(String) groupProps.get("probeID");
			// customerID is checked twice, while a blank customerID is not checked at all. An
			// empty string would throw NumberFormatException in Long.parseLong.
			if(NmsUtil.isMSPCentral && customerID!=null && customerID !=null && probeID!=null && !"".equals(probeID.trim())) {
				CustomerHandler.getInstance().updateSelectedCustomer(name, Long.parseLong(customerID), Long.parseLong(probeID), "true", groupId);//No I18N
			}

			if(proceed == 0){
				boolean entriesAddedS1 = (groupProps.getProperty("entriesAdded") == null) ? false : Boolean.parseBoolean((String) groupProps.getProperty("entriesAdded"));
				// Criteria-based groups, with a selectionType other than 1, always count as having
				// added entries, so their maintenance association is refreshed on every edit.
				boolean entriesAddedS2 = (String.valueOf(((Integer)groupProps.get("selectionType")).intValue()).equals("1")) ? false : true;
				boolean entriesRemoved = !updateRemoveList.isEmpty();

				//Place to update only during edit
				String memberNames = (String) groupProps.get((String) groupProps.get("groupType")); 
				// This read fails with a NullPointerException if the group type property is
				// missing. The exception is caught below and proceed keeps the value from the
				// mapping update.
				String[] member = memberNames.split(",");
				ArrayList groupMembersMONames = new ArrayList();
				for(int i =0;i<member.length;i++){
					groupMembersMONames.add(member[i]);
				}
				
				groupProps.put("status", logicalGroupObject.getStatus());
				groupProps.put("state", logicalGroupObject.getState());
				groupProps.put("isEnabled", logicalGroupObject.getIsEnabled());
				groupProps.put("groupID", groupId);
				if(((String) groupProps.get("groupType")).equals("group")) {
					getAllChildGroupsList(groupProps,(Long) groupProps.get("groupID"));//No I18N
				} 
				groupProps.put((groupProps.get("groupType")+"_Names"), groupMembersMONames);//No I18N
				groupProps.put((String) groupProps.get("groupType"), groupMembersMOIDList);
				groupProps.put("selectedMembers", statusNotificationMOListForCache);
				// The member-to-group cache is rebuilt before the group's entry is deleted and
				// added again, so this order follows the sequence the cache calls expect.
				OpmanagerLogicalGroupCache.getInstance().updateGroupInMOvsGroupIDCache(groupMembersMONames, statusNotificationMOListForCache, groupProps, logicalGroupObject);//No I18N 
				OpmanagerLogicalGroupCache.getInstance().deletegroupIDFromCache(groupId);
				OpManagerLogger.printLog(4, name+"[LogicalGroupUtil] Group Properties while updating--> "+groupProps);
				OpManagerLogger.printLog(4, name+"[LogicalGroupUtil] Group status Notification list while updating--> "+statusNotificationMOListForCache);
				OpManagerLogger.printLog(4, name+"[LogicalGroupUtil] Group Member list while updating--> "+groupMembersMOIDList);
				OpmanagerLogicalGroupCache.getInstance().addGroupPropsCache(groupId,groupProps);
				OpmanagerLogicalGroupCache.getInstance().updateChildGroupsInParentGroup(groupMembersMOIDList,updateRemoveList,groupId,name,1);
				// The report cache is told about the change only when members were added or
				// removed, not when other properties change.
				if(entriesAddedS1 || entriesRemoved){
					OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
					reportCache.handleGroupModification(groupId);
				}
				// Generating event for status change
				int status_new = logicalGroupObject.getStatus();
				int state_new = logicalGroupObject.getState();
				String message = MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.severity.change"),NmsUtil.GetString(SeverityInfo.getInstance().getName(oldStatus)), NmsUtil.GetString(SeverityInfo.getInstance().getName(status_new)));
				// A severity-change alert goes out only in STATUS alert mode, and only when the
				// status really changed. Down and up alerts are raised above only in STATE mode.
				if (oldStatus != status_new && defaultAlertType.equalsIgnoreCase("STATUS")) {
					LogicalGroupUtil.getInstance().generateAlert(groupId, name, status_new, name+"_STATUS", "SEVERITY_CHANGE", message);
				}
				
				//Adding or removing elements from DTG
				String groupType = (String) groupProps.get("groupType");
				// Interface groups only drop removed interfaces from widgets. Every other group
				// type instead gets its maintenance element association recomputed.
				if("interface".equals(groupType)) {
					//This is to remove the removed interfaces from the widgets
					if(entriesRemoved)
						GroupUserUtil.getInstance().removeWidgetIntfs(updateRemoveList);
				}
				if(!"interface".equals(groupType) && (entriesAddedS1 || entriesAddedS2 || entriesRemoved)) {
					Properties dtgrpProps = new Properties();
				    dtgrpProps.setProperty("filterType", "GROUP");
				    dtgrpProps.setProperty("isGroupUpdate", "true");
				    dtgrpProps.setProperty("selectedLogicalGroups", name);
				    dtgrpProps.setProperty("logicalGroupID", String.valueOf(groupId));
					dtgrpProps.setProperty("groupType", groupType);
					dtgrpProps.put("removedElements",updateRemoveList);
				    dtgrpProps.setProperty("isEditGroup", "true");
					APIUtil.getInstance().associateMaintenanceElements(dtgrpProps);
				}
				DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			unlockTopo(logicalGroupObject);
		}
		return proceed;
	}

	//building the poll interval, isEnabled, description and groupType properties of the group's mo object.
	public Properties configureUpdateProps(String groupName, Properties props) {
		Properties groupProp = new Properties();
		if ((props.get("groupPollInterval")) != null && !(props.get("groupPollInterval")).equals("")) {
			// The interval is given in minutes and stored in seconds, for example "5" becomes 300.
			// Each consumed key is removed from the caller's props.
			int poll = (Integer.parseInt((String) props.get("groupPollInterval")) * 60);
			groupProp.setProperty("pollInterval", String.valueOf(poll));
			props.remove("groupPollInterval");
		}

		if ((props.get("description")) != null) {
			groupProp.setProperty("description", (String) props.get("description"));
			props.remove("description");
		}

		// This check is always true, and a missing isEnabled throws a NullPointerException
		// instead. A Boolean value never equals "", so line 420 is never reached.
		if (String.valueOf(((Boolean)props.get("isEnabled")).booleanValue()) != null) {
			if ((props.get("isEnabled")).equals("")) {
				groupProp.setProperty("isEnabled", "true");
			} else {
				groupProp.setProperty("isEnabled", String.valueOf(((Boolean)props.get("isEnabled")).booleanValue()));
			}
			props.remove("isEnabled");
		}
		if ((props.get("groupType")) != null && !(props.get("groupType")).equals("")) {
			groupProp.setProperty("groupType", (String) props.get("groupType"));
		}
		return groupProp;
	}


	// Unlock failures are only logged, so they never hide the result of the update that called
	// this method.
	protected void unlockTopo(ManagedObject mObj) {
		try {
			if (mObj != null) {
				topoAPI.unlock(mObj);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	}
