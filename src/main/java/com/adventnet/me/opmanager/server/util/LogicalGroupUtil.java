package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class LogicalGroupUtil{
	private TopoAPI topoAPI = null;
	private PollAPI pollAPI = null;
	private static LogicalGroupUtil handle = null;
	private String elementCount = null;
	private static Long groupElementCount = -1L;
	public static String defaultAlertType = "STATUS";
	public static boolean alertNotificationProfileEnabled = false;
	public static boolean disableGroupALarms = false;
	private String upMessage = NmsUtil.GetString("webclient.logicalgroup.currently.up");
	private String downMessage = NmsUtil.GetString("webclient.logicalgroup.currently.down");
	/**
	 * Initialised through getInstance() while the class itself is being initialised, so the
	 * constructor runs before this field is assigned. It must stay the last static initialiser:
	 * anything declared after it would still hold its default value when the constructor reads or
	 * writes it.
	 */
	public static Map cfGroupRules = getInstance().getCFRules();
	private LogicalGroupUtil(){
		try{
			// Spins in 50 ms steps until the API is registered, so the first getInstance() call
			// blocks until the topology service is up. An exception thrown here leaves pollAPI
			// null and skips the parameter reads below.
			while (topoAPI == null) 
			{
				topoAPI = (TopoAPI)(NmsUtil.getAPI("TopoAPI"));
				Thread.sleep(50);
			}

			while (pollAPI == null) 
			{
				pollAPI = (PollAPI)(NmsUtil.getAPI("PollAPI"));
				Thread.sleep(50);
			}
			setMaxGroupElementCount();
			// This overwrites the "STATUS" default with whatever the parameter holds, including
			// null when the parameter is not set.
			defaultAlertType = NmsUtil.getParameter("GROUP_ALERT_TYPE");
			alertNotificationProfileEnabled = Boolean.parseBoolean(NmsUtil.getParameter("ENABLE_GROUP_ALERT_PROFILE"));
			disableGroupALarms = Boolean.parseBoolean(NmsUtil.getParameter("DISABLE_GROUP_ALARMS"));
		}	
		catch (Exception e)
		{
			OpManagerLogger.printErr(2, "Exception while creating instance in LogicalGroupUtil", e);
		}	
	}
	/**
	 * Lazily creates the single shared instance. Because it is synchronized, concurrent first
	 * calls cannot build two instances or run the spin-waits twice.
	 */
	public static synchronized LogicalGroupUtil getInstance(){
		if (handle==null){
			handle = new LogicalGroupUtil();
		}
		return handle;
	}
	/**
	 * Returns -1 when ELEMENTS_PER_GROUPCOUNT is missing or cannot be parsed.
	 */
	public Long getMaxGroupElementCount(){
		return groupElementCount;
	}
	private void setMaxGroupElementCount(){
		try{
			// This local variable shadows the elementCount field, so the field itself is never set
			// here.
			String elementCount = NmsUtil.getParameter("ELEMENTS_PER_GROUPCOUNT");
			if(elementCount != null){
				// A non-numeric value throws NumberFormatException, which is caught and printed,
				// so the previous count is kept.
				groupElementCount = Long.parseLong(elementCount);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns one Properties per device, with "key" set to the managed object name and "value" set
	 * to its display name. Any failure yields the list built so far, which may be empty.
	 */
	public List getMoNamesVsDisplayNamesOfDevices(String categoryID,String customerID,String probeID){
		List devicesList = new ArrayList();
		String criteria = null;
		try{
			// On MSP central the probe filter applies only when both ids are given and the probe
			// belongs to the customer. Otherwise criteria stays null and no probe filter is
			// applied.
			if(NmsUtil.isMSPCentral && (customerID != null) && (!customerID.trim().equals("")) && (probeID != null) && (!probeID.trim().equals(""))){        		
				  HashMap probeIDList = CustomerHandler.getInstance().getProbeIdVsNameForCustomer(Long.valueOf(customerID));
					if(probeIDList.containsKey(Long.valueOf(probeID))){
						 criteria = " ManagedObject.PROBEID="+Long.valueOf(probeID)+" ";
					}
			    }
			   else if (customerID != null && !"-1".equals(customerID)) {
			    criteria = " ManagedObject.PROBEID="+Long.valueOf(customerID)+" ";
			   }
			Map devices = APIUtil.getInstance().getFilteredDevicesWIthMOID(categoryID,criteria,null);
			Set entrySet = devices.entrySet();
			Iterator it = entrySet.iterator();
			while(it.hasNext()){
				Map.Entry me = (Map.Entry)it.next();
				Map temp = (HashMap)me.getValue();
				Properties prop = new Properties();
                prop.put("key", temp.get("name"));
				prop.put("value", temp.get("displayName"));
				devicesList.add(prop);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return devicesList;
	}
	public List getMoNamesVsDisplayNamesOfGroup(String groupName){
		return getMoNamesVsDisplayNamesOfGroup(groupName,null,null);
	}

	/**
	 * Lists every logical group except the one named groupName, so a group can be offered other
	 * groups without itself. A null groupName lists all groups.
	 */
	public List getMoNamesVsDisplayNamesOfGroup(String groupName, String customerID, String probeID){
		List groupNamesList = new ArrayList();
		try{
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
			addGroupIdSQI.addSelectColumn(new Column("ManagedObject","*"));		
			Criteria crit = new Criteria(new Column("ManagedObject","TYPE"),"LogicalGroup",QueryConstants.EQUAL);
			if(groupName != null){
				crit = crit.and(new Criteria(new Column("ManagedObject","NAME"),groupName,QueryConstants.NOT_EQUAL));
			}

			if(NmsUtil.isMSPCentral && (customerID != null) && (!customerID.trim().equals("")) && (probeID != null) && (!probeID.trim().equals(""))){
			    String devicesJoinTableName = "MSPGroupedInfo";
		       	// The inner join drops groups that have no MSPGroupedInfo row, so only groups
		       	// mapped to the given customer and probe remain.
		       	Join devicesJoin = new Join("ManagedObject",devicesJoinTableName,new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN);
		       	addGroupIdSQI.addJoin(devicesJoin);
		       	crit = crit.and(new Criteria(new Column("MSPGroupedInfo","CUSTOMERID"),customerID,QueryConstants.EQUAL));
		       	crit = crit.and(new Criteria(new Column("MSPGroupedInfo","PROBEID"),probeID,QueryConstants.EQUAL));
			}
		    addGroupIdSQI.setCriteria(crit);		
		    DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
		    Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
			while(groupRow.hasNext()){
				Row r = (Row)groupRow.next();
				Properties prop = new Properties();
				prop.put("key", r.get("NAME"));
				prop.put("value", r.get("DISPLAYNAME"));
				groupNamesList.add(prop);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();		
		}
		return groupNamesList;
	}

	public DataObject getGroupDO(String groupType) {
		return getGroupDO(groupType, false);
	}

	/**
	 * When isAllGroups is true, groupType is ignored and every group is returned. Returns null on
	 * any failure, so callers must check for it.
	 */
	public DataObject getGroupDO(String groupType, boolean isAllGroups) {
		try{				
				SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
				getGroupDO.addSelectColumn(new Column("ManagedObject","*"));
				getGroupDO.addSelectColumn(new Column("LOGICALGROUP","*"));
				getGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
				if(!isAllGroups){
					Criteria crit = new Criteria(new Column("LOGICALGROUP","GROUPTYPE"),groupType,QueryConstants.EQUAL);
					getGroupDO.setCriteria(crit);
				}

			    DataObject addGroupIdDO = DataAccess.get(getGroupDO);
			    return addGroupIdDO;			
		}
		catch(Exception e)
		{
			e.printStackTrace();					
		}
		return null;
	}

	/**
	 * <p>
	 * This method returns the groups of type device and interface with group name and display name
	 * as Map
	 * </p>
	 *
	 * @return groupNamesList (group vs displayname in Map)
	 */
	public HashMap getAllGroupsExceptSubGroups(){
		HashMap groupNamesList = new HashMap();
		try{				
				SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
				getGroupDO.addSelectColumn(new Column("ManagedObject","*"));
				getGroupDO.addSelectColumn(new Column("LOGICALGROUP","*"));
				getGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
				Criteria crit = new Criteria(new Column("LOGICALGROUP","GROUPTYPE"),"device",QueryConstants.EQUAL);
				crit = crit.or(new Criteria(new Column("LOGICALGROUP","GROUPTYPE"),"interface",QueryConstants.EQUAL));
				getGroupDO.setCriteria(crit);

			    DataObject addGroupIdDO = DataAccess.get(getGroupDO);
			    if(addGroupIdDO == null || addGroupIdDO.isEmpty()){
					return groupNamesList;
				}
			    Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
				while(groupRow.hasNext()){
					Row r = (Row)groupRow.next();
					groupNamesList.put((r.get("NAME")), (String.valueOf(r.get("DISPLAYNAME"))));
				}			    			
		}
		catch(Exception e)
		{
			e.printStackTrace();		
		}
		return groupNamesList;
	}

	/**
	 * <p>
	 * This method returns the groups of the given type and of type group with group name and display name
	 * as Map
	 * </p>
	 *
	 * @return groupNamesList (group vs displayname in Map)
	 */
	public HashMap getTypeBasedGroupsList(String groupType){
		HashMap groupNamesList = new HashMap();
		try{				
				SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
				getGroupDO.addSelectColumn(new Column("ManagedObject","*"));
				getGroupDO.addSelectColumn(new Column("LOGICALGROUP","*"));
				getGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
				Criteria crit = new Criteria(new Column("LOGICALGROUP","GROUPTYPE"),groupType,QueryConstants.EQUAL);
				// Groups of type "group" are always included alongside the requested type.
				crit = crit.or(new Criteria(new Column("LOGICALGROUP","GROUPTYPE"),"group",QueryConstants.EQUAL));
				getGroupDO.setCriteria(crit);

			    DataObject addGroupIdDO = DataAccess.get(getGroupDO);
			    if(addGroupIdDO == null || addGroupIdDO.isEmpty()){
					return groupNamesList;
				}
			    Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
				while(groupRow.hasNext()){
					Row r = (Row)groupRow.next();
					groupNamesList.put((r.get("NAME")), (String.valueOf(r.get("DISPLAYNAME"))));
				}			    			
		}
		catch(Exception e)
		{
			e.printStackTrace();		
		}
		return groupNamesList;
	}
	public Map getCriteriasForGroup(String groupType) {
		return getCriteriasForGroup(groupType, false);
	}
	/**
	 * Builds the rule keys and operator lists for the rule editor. The returned map may lack
	 * RULETYPES, STRINGOPERATORS or NUMERICOPERATORS when their source is null. Any failure
	 * returns whatever was collected so far.
	 */
	public Map getCriteriasForGroup(String groupType, boolean isIntfDiscovery){
		Map toRet = new HashMap();
		try{
			DataObject dObj = getGroupCriteriaDO(groupType);
			if(dObj != null) {
				ArrayList propertiesRuleList = new ArrayList();
				ArrayList customFieldRuleList = new ArrayList();
				Iterator typeIter = dObj.getRows("RULETYPES");
				HashMap rulesMap = new HashMap();
				while(typeIter.hasNext()){
					Row typeRow = (Row)typeIter.next();
					// The returned string is discarded, so this call has no effect on the result.
					NmsUtil.GetString((String)typeRow.get("DISPLAYNAME"));
					Iterator itr = dObj.getRows("RULEKEYS",typeRow);
					while(itr.hasNext()){
						Row r = (Row)itr.next();
						String keyId = String.valueOf(r.get("RULEKEYID"));
						String keyTypeId = String.valueOf(r.get("RULEKEYTYPEID"));
						String displayName = (String)r.get("DISPLAYNAME");
						String typeID = String.valueOf(r.get("RTID"));
						// Each key is emitted as "keyId_keyTypeId". For example, key 105 of key
						// type 2 becomes "105_2".
						if((groupType.equals("device")) && (typeID.equals("1")) && (!keyId.equals("108")) && (!keyId.equals("109")) && (!keyId.equals("110"))) {
								Properties prop = new Properties();
								prop.setProperty("ruleKey",keyId+"_"+keyTypeId);
								prop.setProperty("ruleName",NmsUtil.GetString(displayName));
								propertiesRuleList.add(prop);
						}
						if(groupType.equals("interface") && typeID.equals("5")){
							// Keys 508 and 509 are offered only when isIntfDiscovery is true.
							if(isIntfDiscovery){
								Properties prop = new Properties();
									prop.setProperty("ruleKey",keyId+"_"+keyTypeId);
									prop.setProperty("ruleName", NmsUtil.GetString(displayName));
									propertiesRuleList.add(prop);
							}else{
								if((!keyId.equals("508")) && (!keyId.equals("509"))){
									Properties prop = new Properties();
									prop.setProperty("ruleKey",keyId+"_"+keyTypeId);
									prop.setProperty("ruleName", NmsUtil.GetString(displayName));
									propertiesRuleList.add(prop);
								}
							}
						}
						if(groupType.equals("group") && typeID.equals("6")){
							Properties prop = new Properties();
							prop.setProperty("ruleKey",keyId+"_"+keyTypeId);
							prop.setProperty("ruleName", NmsUtil.GetString(displayName));
							propertiesRuleList.add(prop);
						}
					}
				}
				// Custom fields are collected only for the device and interface types. The group
				// type never gets a CUSTOMFIELDS entry.
				if(groupType.equals("interface")){
					customFieldRuleList = getColumnNameCFs(2);
				}else if(groupType.equals("device")){
					customFieldRuleList = getColumnNameCFs(1);
				}
				if(!propertiesRuleList.isEmpty()){
					rulesMap.put("PROPERTIES",propertiesRuleList);
				}
				if(!customFieldRuleList.isEmpty()){
					rulesMap.put("CUSTOMFIELDS",customFieldRuleList);
				}
				toRet.put("RULETYPES",rulesMap);
			}
			DataObject operatorsObj = RuleAPI.STRINGOPERATORS;
			if(operatorsObj != null) {
				ArrayList stringOperatorsList = new ArrayList();
				Iterator itr = operatorsObj.getRows("OPERATORS");
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					String operatorId = String.valueOf(r.get("OPERATORID"));
					String operator = NmsUtil.GetString((String)r.get("OPERATOR"));
					// Operator ids 13 and 14 are left out of the string operator list.
					if((!operatorId.equals("13")) && (!operatorId.equals("14"))){
					Properties prop = new Properties();
					prop.setProperty("operatorId",operatorId);
					prop.setProperty("operator",operator);
					stringOperatorsList.add(prop);
				}
				}
				toRet.put("STRINGOPERATORS",stringOperatorsList);
			}
			DataObject operatorsNumObj = RuleAPI.NUMERICOPERATORS;
			if(operatorsNumObj != null){
				ArrayList numericOperatorsList = new ArrayList();
				Iterator itr = operatorsNumObj.getRows("OPERATORS");
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					String operatorId = String.valueOf(r.get("OPERATORID"));
					String operator = NmsUtil.GetString((String)r.get("OPERATOR"));
					Properties prop = new Properties();
					prop.setProperty("operatorId",operatorId);
					prop.setProperty("operator",operator);
					numericOperatorsList.add(prop);
				}   		      
				toRet.put("NUMERICOPERATORS",numericOperatorsList);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * For "device", this returns the shared RuleAPI.RULETYPES object rather than a copy, so
	 * callers must not modify it. Any other type queries the rule keys of the logicalgroup module,
	 * sorted by RULEKEYID. groupType must not be null, because a null value throws before the try
	 * block's catch can return the empty object.
	 */
	public DataObject getGroupCriteriaDO(String groupType){
		DataObject dObj = new WritableDataObject();
		try{
			if(groupType.equalsIgnoreCase("device")) {
				dObj = RuleAPI.RULETYPES;
			} else {
				String [] rtIds = {"RTID"};
				String [] rkTypeIds = {"RULEKEYTYPEID"};
				String [] moduleIds = {"MODULEID"};
				SelectQuery selQ = new SelectQueryImpl(new Table("RULEKEYS"));
				selQ.addSelectColumn(new Column("RULEKEYS","*"));
				selQ.addSelectColumn(new Column("RULETYPES","*"));
				selQ.addSelectColumn(new Column("RULEKEYTYPES","*"));
				selQ.addSelectColumn(new Column("RULETYPESVSMODULES","*"));
				selQ.addSelectColumn(new Column("OPMModule","*"));
				selQ.addJoin(new Join("RULEKEYS","RULETYPES",rtIds,rtIds,Join.LEFT_JOIN));
				selQ.addJoin(new Join("RULEKEYS","RULEKEYTYPES",rkTypeIds,rkTypeIds,Join.LEFT_JOIN));
				selQ.addJoin(new Join("RULETYPES","RULETYPESVSMODULES",rtIds,rtIds,Join.LEFT_JOIN));
				// This is an inner join, so keys whose rule type has no module mapping are dropped
				// even though the earlier joins are left joins.
				selQ.addJoin(new Join("RULETYPESVSMODULES","OPMModule",moduleIds,moduleIds,Join.INNER_JOIN));
				selQ.addSortColumn(new SortColumn("RULEKEYS","RULEKEYID",true));                                                                   
				Criteria criteria  = new Criteria(new Column("OPMModule","MODULENAME"), "logicalgroup" ,QueryConstants.EQUAL);
				// On operating systems other than Windows, rule types marked as Windows-only are
				// excluded.
				if(System.getProperty("os.name").indexOf("Windows") == -1){
					criteria = criteria.and(new Column("RULETYPES","SUPPORTEDOS"), "windows" , QueryConstants.NOT_EQUAL);
				}
				selQ.setCriteria(criteria);
			    dObj = DataAccess.get(selQ);
			 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dObj;
	}

	
	/**
	 * Compares the name case-insensitively against the display names of every logical group. A
	 * null display name is stored as "null". If the query fails, the list stays empty and this
	 * returns false.
	 */
	public boolean isDisplayNameExist(String groupName){
		ArrayList nameList = new ArrayList();
		try{
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
			addGroupIdSQI.addSelectColumn(new Column("ManagedObject","*"));
			Criteria criteria = new Criteria(new Column("ManagedObject","TYPE"),"LogicalGroup",QueryConstants.EQUAL);
			addGroupIdSQI.setCriteria(criteria);
			DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
			if(addGroupIdDO!=null)
			{
				Iterator itr1 = addGroupIdDO.getRows("ManagedObject");
				while(itr1.hasNext()){
					Row r = (Row)itr1.next();
					String deviceName = String.valueOf(r.get("DISPLAYNAME"));
					nameList.add(deviceName.toLowerCase());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(nameList.isEmpty()){
			return false;
		}else{
			// stored names are lower-cased, so compare case-insensitively
			return groupName != null && nameList.contains(groupName.toLowerCase());
		}
	}
}
