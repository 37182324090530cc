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
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.me.opmanager.itomee.OpmeeCacheHandler;
import java.text.MessageFormat;
import java.util.Arrays;
import org.json.JSONObject;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.server.re.group.LogicalGroupRuleEvaluator;
import com.calvodex.opmanager.server.re.rules.RuleUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.json.JSONArray;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.persistence.DataAccessException;
import java.util.LinkedHashMap;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.severity.SeverityInfo;
import java.sql.Statement;
import java.text.DecimalFormat;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.Vector;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.SnmpInterface;
import java.sql.Connection;
import com.calvodex.opmanager.server.re.discovery.LogicalGroupDiscoveryActionObsever;
import com.calvodex.opmanager.server.re.rules.RuleEvaluationTarget;
import com.calvodex.opmanager.server.re.rules.RuleScheduler;
import com.calvodex.opmanager.server.re.rules.RuleSet;
import com.calvodex.opmanager.server.re.rules.RuleSetEvaluator;
import java.util.HashSet;

/**
 * Helpers for logical groups: parent/child group maps, loop checks between nested groups, member
 * validation by name, and writing member and rule rows. Methods return numeric status codes, with
 * 0 meaning no problem found.
 *
 * Updates logical group membership, builds the group summary and snapshot properties, and counts
 * alerts and non-clear member statuses per group. The mapping table for each group type comes from
 * getTableNamefromType.
 */
@SuppressWarnings({"unused","rawtypes"})
public class LogicalGroupUtil{

	// Topology handle used to add, check out, update, unlock and delete group objects; the
	// constructor keeps asking NmsUtil for it until a non-null value comes back.
	private TopoAPI topoAPI = null;
	// Fetched in the constructor with the same blocking loop as topoAPI, so construction does not
	// finish until both APIs are registered.
	private PollAPI pollAPI = null;
	// Single shared instance created lazily by getInstance; static initialisation of cfGroupRules
	// is the first call, so the instance exists as soon as the class is loaded.
	private static LogicalGroupUtil handle = null;
	// setMaxGroupElementCount declares a local variable with the same name, so the value parsed
	// there never reaches this field.
	private String elementCount = null;
	// Upper limit on members per group, read from the ELEMENTS_PER_GROUPCOUNT parameter. With a
	// limit of 100, a create or update whose member string splits into 101 names returns 7507; the
	// initial -1 switches the check off.
	private static Long groupElementCount = -1L; //NO I18N
	// Chooses which group events generateAlert is asked for: "STATE" makes state transitions raise
	// GROUP_MEMBER_DOWN or GROUP_MEMBER_UP, "STATUS" makes status changes raise SEVERITY_CHANGE.
	// The constructor replaces this default with the GROUP_ALERT_TYPE parameter, and getAlertProps
	// copies it into groups that have no ALERTTYPE property.
	public static String defaultAlertType = "STATUS";
	// When true, groups that have rows in LOGICALGROUPADDITIONALPARAMS get their state and status
	// from the alert-profile paths (alert category and count) instead of the plain minimum over
	// members.
	public static boolean alertNotificationProfileEnabled = false;
	// When true, generateAlert returns without raising any event, while status, state and
	// availability updates still happen.
	public static boolean disableGroupALarms = false;
	// Localised message text attached to GROUP_MEMBER_UP events; field initialisers run before the
	// constructor body, so these are ready before configuration is read.
	private String upMessage = NmsUtil.GetString("webclient.logicalgroup.currently.up");
	// Localised message text attached to GROUP_MEMBER_DOWN events.
	private String downMessage = NmsUtil.GetString("webclient.logicalgroup.currently.down");
	/**
	 * Initialised through getInstance() while the class itself is being initialised, so the
	 * constructor runs before this field is assigned. It must stay the last static initialiser:
	 * anything declared after it would still hold its default value when the constructor reads or
	 * writes it.
	 *
	 * Filled once when the class loads, through getInstance, and refreshed on each getRuleSets
	 * call; readers may see the older map until then.
	 *
	 * Filled once when the class loads, so rules added later are not seen by validateCFRule until
	 * reload.
	 */
	public static Map cfGroupRules = getInstance().getCFRules();
	// Polls every 50 ms until NmsUtil returns both TopoAPI and PollAPI, then reads the group size
	// limit and the three alert settings. If the API is never registered the loop does not end,
	// and any exception is logged, leaving the settings that were not yet read at their defaults.
	private LogicalGroupUtil(){
		try{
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
			// Must run after the APIs are found, because any exception thrown from here on would
			// skip the remaining parameter reads below.
			setMaxGroupElementCount();
			// GROUP_ALERT_TYPE is compared with equalsIgnoreCase against "STATE" and "STATUS" in
			// the update paths, so its case does not matter.
			defaultAlertType = NmsUtil.getParameter("GROUP_ALERT_TYPE");
			// Boolean.parseBoolean yields false for a missing parameter, so the alert-profile path
			// stays off unless the parameter reads "true" in any case.
			alertNotificationProfileEnabled = Boolean.parseBoolean(NmsUtil.getParameter("ENABLE_GROUP_ALERT_PROFILE"));
			disableGroupALarms = Boolean.parseBoolean(NmsUtil.getParameter("DISABLE_GROUP_ALARMS"));
		}	
		catch (Exception e)
		{
			OpManagerLogger.printErr(2, "Exception while creating instance in LogicalGroupUtil", e);
		}	
	}
	// Synchronized so that two threads calling at the same moment cannot both see a null handle
	// and build two instances, each with its own blocking constructor.
	public static synchronized LogicalGroupUtil getInstance(){
		if (handle==null){
			handle = new LogicalGroupUtil();
		}
		return handle;
	}
	// Returns the limit as a Long; -1 means no parameter was configured or it could not be parsed.
	public Long getMaxGroupElementCount(){
		return groupElementCount;
	}
	// Leaves the limit at -1 when the parameter is absent; a value that is not a number throws
	// NumberFormatException, which is printed and also leaves the previous limit in place.
	private void setMaxGroupElementCount(){
		try{
			String elementCount = NmsUtil.getParameter("ELEMENTS_PER_GROUPCOUNT");
			if(elementCount != null){
				groupElementCount = Long.parseLong(elementCount);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	// Builds a list of Properties with "key" holding a device's name and "value" its display name,
	// for devices of the given category found by APIUtil. The customer and probe arguments only
	// add a PROBEID filter; parse failures on them are caught, so a non-numeric ID yields an empty
	// list.
	public List getMoNamesVsDisplayNamesOfDevices(String categoryID,String customerID,String probeID){
		List devicesList = new ArrayList();
		String criteria = null;
		try{
			// In central MSP mode, with both IDs non-blank, the probe filter is applied only when
			// the probe belongs to that customer according to CustomerHandler.
			if(NmsUtil.isMSPCentral && (customerID != null) && (!customerID.trim().equals("")) && (probeID != null) && (!probeID.trim().equals(""))){        		
				  HashMap probeIDList = CustomerHandler.getInstance().getProbeIdVsNameForCustomer(Long.valueOf(customerID));
					if(probeIDList.containsKey(Long.valueOf(probeID))){
						 criteria = " ManagedObject.PROBEID="+Long.valueOf(probeID)+" ";
					}
			    }
			   else if (customerID != null && !"-1".equals(customerID)) {
			    criteria = " ManagedObject.PROBEID="+Long.valueOf(customerID)+" ";
			   }
			// The returned map's values are per-device maps that carry at least "name" and
			// "displayName"; only those two are copied out.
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
	// Convenience overload that lists every logical group except the named one, with no customer
	// or probe filter.
	public List getMoNamesVsDisplayNamesOfGroup(String groupName){
		return getMoNamesVsDisplayNamesOfGroup(groupName,null,null);
	}

	// Lists logical groups as key (NAME) and value (DISPLAYNAME) Properties, leaving out groupName
	// when it is given; a null groupName keeps every group. Errors are printed and give a partly
	// filled or empty list.
	public List getMoNamesVsDisplayNamesOfGroup(String groupName, String customerID, String probeID){
		List groupNamesList = new ArrayList();
		try{
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
			addGroupIdSQI.addSelectColumn(new Column("ManagedObject","*"));		
			Criteria crit = new Criteria(new Column("ManagedObject","TYPE"),"LogicalGroup",QueryConstants.EQUAL);
			if(groupName != null){
				crit = crit.and(new Criteria(new Column("ManagedObject","NAME"),groupName,QueryConstants.NOT_EQUAL));
			}

			// In central MSP mode with both IDs set, an inner join to MSPGroupedInfo keeps only
			// groups recorded for that customer and probe; groups with no MSPGroupedInfo row drop
			// out.
			if(NmsUtil.isMSPCentral && (customerID != null) && (!customerID.trim().equals("")) && (probeID != null) && (!probeID.trim().equals(""))){
			    String devicesJoinTableName = "MSPGroupedInfo";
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

	// Shorthand for getGroupDO(groupType, false), which returns only groups of that type.
	public DataObject getGroupDO(String groupType) {
		return getGroupDO(groupType, false);
	}

	// Returns the LOGICALGROUP rows of the given type joined by NAME to their ManagedObject rows;
	// with isAllGroups true the type is ignored and every group is returned. Returns null when the
	// query throws.
	public DataObject getGroupDO(String groupType, boolean isAllGroups) {
		try{				
				SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
				getGroupDO.addSelectColumn(new Column("ManagedObject","*"));
				getGroupDO.addSelectColumn(new Column("LOGICALGROUP","*"));
				// Inner join, so a LOGICALGROUP row without a ManagedObject of the same NAME is
				// left out.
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
		// The map is returned empty, not null, when no device or interface group exists or the
		// query fails.
		HashMap groupNamesList = new HashMap();
		try{				
				SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
				getGroupDO.addSelectColumn(new Column("ManagedObject","*"));
				getGroupDO.addSelectColumn(new Column("LOGICALGROUP","*"));
				getGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
				// The OR keeps groups of type "device" or "interface"; groups of type "group",
				// which hold other groups, are left out.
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
					// Keyed by the raw NAME value; String.valueOf turns a missing display name
					// into the text "null".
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
		// Same shape as getAllGroupsExceptSubGroups, but for one given type plus every group of
		// type "group".
		HashMap groupNamesList = new HashMap();
		try{				
				SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
				getGroupDO.addSelectColumn(new Column("ManagedObject","*"));
				getGroupDO.addSelectColumn(new Column("LOGICALGROUP","*"));
				getGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
				Criteria crit = new Criteria(new Column("LOGICALGROUP","GROUPTYPE"),groupType,QueryConstants.EQUAL);
				// Groups of type "group" are added to every call, so for groupType "device" the
				// result holds device groups and all nested-group containers.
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
	// Shorthand that keeps interface rule keys 508 and 509 out of the result.
	public Map getCriteriasForGroup(String groupType) {
		return getCriteriasForGroup(groupType, false);
	}
	// Builds the rule editor's choices: "RULETYPES" maps to a map with a "PROPERTIES" list of rule
	// keys and a "CUSTOMFIELDS" list of custom fields, and "STRINGOPERATORS" and
	// "NUMERICOPERATORS" hold operator lists. Each rule key is written as RULEKEYID_RULEKEYTYPEID,
	// so key 101 of key type 2 becomes "101_2". Empty lists are left out of RULETYPES, and errors
	// give a partly filled map.
	public Map getCriteriasForGroup(String groupType, boolean isIntfDiscovery){
		Map toRet = new HashMap();
		try{
			DataObject dObj = getGroupCriteriaDO(groupType);
			if(dObj != null) {
				ArrayList propertiesRuleList = new ArrayList();
				ArrayList customFieldRuleList = new ArrayList();
				// For "device" the data object is RuleAPI.RULETYPES; for other types it comes from
				// the logicalgroup module query in getGroupCriteriaDO, and its RULEKEYS rows are
				// read through each RULETYPES row.
				Iterator typeIter = dObj.getRows("RULETYPES");
				HashMap rulesMap = new HashMap();
				while(typeIter.hasNext()){
					Row typeRow = (Row)typeIter.next();
					NmsUtil.GetString((String)typeRow.get("DISPLAYNAME"));
					Iterator itr = dObj.getRows("RULEKEYS",typeRow);
					while(itr.hasNext()){
						Row r = (Row)itr.next();
						String keyId = String.valueOf(r.get("RULEKEYID"));
						String keyTypeId = String.valueOf(r.get("RULEKEYTYPEID"));
						String displayName = (String)r.get("DISPLAYNAME");
						String typeID = String.valueOf(r.get("RTID"));
						// Device groups take only rule keys of rule type 1 and drop keys 108, 109
						// and 110.
						if((groupType.equals("device")) && (typeID.equals("1")) && (!keyId.equals("108")) && (!keyId.equals("109")) && (!keyId.equals("110"))) {
								Properties prop = new Properties();
								prop.setProperty("ruleKey",keyId+"_"+keyTypeId);
								prop.setProperty("ruleName",NmsUtil.GetString(displayName));
								propertiesRuleList.add(prop);
						}
						// Interface groups take rule type 5; keys 508 and 509 are offered only
						// when isIntfDiscovery is true.
						if(groupType.equals("interface") && typeID.equals("5")){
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
						// Groups of groups take every key of rule type 6, with no exclusions.
						if(groupType.equals("group") && typeID.equals("6")){
							Properties prop = new Properties();
							prop.setProperty("ruleKey",keyId+"_"+keyTypeId);
							prop.setProperty("ruleName", NmsUtil.GetString(displayName));
							propertiesRuleList.add(prop);
						}
					}
				}
				// Custom-field choices use object type 2 for interface groups and 1 for device
				// groups, the same numbers populateCustomDefinition writes as RTID; groups of
				// groups get none.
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
			// Operator lists come from static data objects held by RuleAPI; a null one is skipped
			// and its key is missing from the result.
			DataObject operatorsObj = RuleAPI.STRINGOPERATORS;
			if(operatorsObj != null) {
				ArrayList stringOperatorsList = new ArrayList();
				Iterator itr = operatorsObj.getRows("OPERATORS");
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					String operatorId = String.valueOf(r.get("OPERATORID"));
					String operator = NmsUtil.GetString((String)r.get("OPERATOR"));
					// String operators 13 and 14 are not offered; numeric operators below are
					// offered without exceptions.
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

	// Returns the rule-type, rule-key and module rows used to list rule choices for a group type.
	// "device" (any case) takes the RuleAPI.RULETYPES data object as it is; other types run the
	// query below. On an exception the initial empty WritableDataObject is returned, and a null
	// type lands there too.
	public DataObject getGroupCriteriaDO(String groupType){
		DataObject dObj = new WritableDataObject();
		try{
			if(groupType.equalsIgnoreCase("device")) {
				dObj = RuleAPI.RULETYPES;
			} else {
				String [] rtIds = {"RTID"};
				String [] rkTypeIds = {"RULEKEYTYPEID"};
				String [] moduleIds = {"MODULEID"};
				// RULEKEYS is the base table, with rule types, key types and the module link
				// joined onto it; only the last join to OPMModule is an inner join, so keys whose
				// rule type has no module row are dropped.
				SelectQuery selQ = new SelectQueryImpl(new Table("RULEKEYS"));
				selQ.addSelectColumn(new Column("RULEKEYS","*"));
				selQ.addSelectColumn(new Column("RULETYPES","*"));
				selQ.addSelectColumn(new Column("RULEKEYTYPES","*"));
				selQ.addSelectColumn(new Column("RULETYPESVSMODULES","*"));
				selQ.addSelectColumn(new Column("OPMModule","*"));
				selQ.addJoin(new Join("RULEKEYS","RULETYPES",rtIds,rtIds,Join.LEFT_JOIN));
				selQ.addJoin(new Join("RULEKEYS","RULEKEYTYPES",rkTypeIds,rkTypeIds,Join.LEFT_JOIN));
				selQ.addJoin(new Join("RULETYPES","RULETYPESVSMODULES",rtIds,rtIds,Join.LEFT_JOIN));
				selQ.addJoin(new Join("RULETYPESVSMODULES","OPMModule",moduleIds,moduleIds,Join.INNER_JOIN));
				// Sorted by RULEKEYID ascending, which fixes the order of the property choices
				// built from these rows.
				selQ.addSortColumn(new SortColumn("RULEKEYS","RULEKEYID",true));                                                                   
				Criteria criteria  = new Criteria(new Column("OPMModule","MODULENAME"), "logicalgroup" ,QueryConstants.EQUAL);
				// On hosts whose os.name does not contain "Windows", rule types marked with
				// SUPPORTEDOS "windows" are excluded.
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

	
	// Tells whether any logical group already uses groupName as its display name, ignoring case.
	// It loads every LogicalGroup display name in lower case, so "Core" matches a stored "CORE";
	// with no groups, or when the query fails, it returns false.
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
        // Result code returned to the caller: 0 when members were mapped, otherwise the code from
        // configureGroupPropsBasedOnSelectionMethod; early exits return 5054, 7507 or 7505.
        int proceed=0;
        ArrayList groupMembersMOIDList = new ArrayList();
        ArrayList groupMembersMONameList = null;
        HashMap auditDetailsMap= new HashMap();
        HashMap auditOperations= OpManagerServerUtil.auditOperations;
        try {
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 3);
            String groupType = p.getProperty("groupType");
            String customerID=p.getProperty("customerID");
            String probeID= p.getProperty("probeID");
            // In central MSP mode every chosen member must belong to the selected customer and
            // probe. The member list is the "device" property for device groups and the "group"
            // property for any other type; on a mismatch 5054 is returned, and the finally block
            // still writes an audit entry carrying only TIME and LEVEL.
            if(NmsUtil.isMSPCentral && (customerID!=null && !"".equals(customerID.trim()) ) && (probeID!=null && !"".equals(probeID.trim()) ) ){
                String grpMembers = groupType.equals("device")?p.getProperty("device"):p.getProperty("group");
                if(grpMembers!=null && !"".equals(grpMembers.trim()) ){
                    if(!CustomerHandler.getInstance().isSameCustomer(Arrays.asList(grpMembers.split(",")), Long.valueOf(customerID), Long.valueOf(probeID)) ){
                        return 5054;
                    }
                }
            }

            // Reserves a new MOID by inserting a MANAGEDOBJECTID row; if the insert fails the
            // starting value 0 comes back and is used as the group ID.
            groupID = addToManagedObjectID(groupID);
            // configurePropertiesForMO reads groupID from p and then removes it; the value is put
            // back into p once the group is created successfully.
            p.put("groupID", groupID);
            String groupElements = null;

            // selectionType must be an Integer in p, otherwise the cast throws and 7505 is
            // returned. 1 takes the member names stored under the group type's key; 2 evaluates
            // the rule set now through getAllMembersForCriteria; any other value leaves the member
            // string null.
            String selectionType = String.valueOf(((Integer)p.get("selectionType")).intValue()) ;
            if("1".equals(selectionType)){
                groupElements = p.getProperty(groupType);
            }else if("2".equals(selectionType)){
                groupElements = this.getAllMembersForCriteria(p);
            }
            OpManagerLogger.printLog(4," [LogicalGroupUtil] Group Elements in group creation --> "+groupElements);

            // Counts names by splitting on commas, so "a,b,c" counts as 3 against the configured
            // limit.
            if(groupElements!=null ){
                String[] elementsArr = groupElements.split( "," );
                if(groupElementCount != -1 && elementsArr.length > groupElementCount){
                    return 7507;
                }
            }
            // The topology object is added before any mapping rows exist; if the mapping step
            // fails, deleteFailedLogicalGroup removes it again.
            LogicalGroupObject logicalGroupObject = new LogicalGroupObject();
            // Besides building the object's properties, this turns p's groupName into lower case
            // with "-" and the group ID appended, so "Core" with ID 3001 becomes "core-3001" both
            // on the object and in p.
            Properties groupPropsForMO = configurePropertiesForMO(p,groupID);
            logicalGroupObject.setName(groupPropsForMO.getProperty("name"));
            logicalGroupObject.setType("LogicalGroup");
            // Members chosen for status notification default to all resolved members when the
            // request gives none.
            selectedMembers = p.getProperty("selectedMembers")==null?groupElements:p.getProperty("selectedMembers");

            // A new group starts at status 5 and state 1. The minimum member status replaces 5, so
            // members with statuses 5, 3 and 2 give 2; the state query only finds STATE 2, so any
            // member in state 2 makes the group state 2, otherwise -1 keeps 1.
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
            // A group created already in state 2 opens its down period in availability tracking at
            // the creation time.
            if(state==2){
                AvailabilityHandler.getInstance().startDownState(groupID, System.currentTimeMillis());
            }
            // Stores the resolved member string under the group type's key, so rule-based members
            // are mapped the same way as chosen ones.
            p.put(groupType,groupElements);
            // Names with no ManagedObject row yield no MOID, so this list can be shorter than the
            // name list.
            groupMembersMOIDList = getMOidVsMonames(groupElements);
            // Writes the mapping rows (and for rule-based groups the rule rows); a non-zero code
            // means the group is rolled back below.
            proceed = configureGroupPropsBasedOnSelectionMethod(p, groupID, auditDetailsMap, groupType, logicalGroupObject, js,groupMembersMOIDList);
            if(proceed!=0){
                String groupName =p.getProperty("groupName");
                auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.add.failure") + "");
                if(!auditDetailsMap.isEmpty()){
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.add.failure"), new Object[] { displayName.trim() }) +auditDetailsMap);
                }
                else{
                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.add.failure"), new Object[] { displayName.trim() }));

                }
                if(groupName!=null){
                    OpManagerLogger.printLog(4," [LogicalGroupUtil] Group Creation Failed----> "+groupName);

                    // groupName in p is the suffixed name by now, which is the name the topology
                    // object was added under.
                    deleteFailedLogicalGroup(groupName);

                }
            }
            else{
                ArrayList statusNotificationMOListForCache = new ArrayList();
                // Writes one LOGICALGROUPMEMBERTOALERT row per resolvable selected member and
                // collects those member names for the cache.
                this.insertIntoAlertMapping(groupID,selectedMembers,statusNotificationMOListForCache);
                p.put("groupObject", logicalGroupObject);
                // The cache entry keeps names under "<type>_Names" and MOIDs under the plain type
                // key, so p's type entry switches from a string to a list of MOIDs here.
                groupMembersMONameList = new ArrayList(Arrays.asList(groupElements.split(",")));
                p.put("status", logicalGroupObject.getStatus());
                p.put("state", logicalGroupObject.getState());
                p.put("isEnabled", logicalGroupObject.getIsEnabled());
                p.put("groupID", groupID);
                p.put(groupType+"_Names",groupMembersMONameList) ;
                p.put(groupType, groupMembersMOIDList);
                p.put("selectedMembers", statusNotificationMOListForCache);
                // Groups of groups also record their device and interface descendant group IDs in
                // p before p is cached.
                if(groupType.equals("group")){
                    this.getAllChildGroupsList(p,groupID);
                }
                // Central MSP mode records which customer and probe own the new group; the strings
                // must parse as longs.
                if(NmsUtil.isMSPCentral && customerID!=null && probeID!=null){
                	CustomerHandler.getInstance().updateSelectedCustomer(p.getProperty("groupName"), Long.parseLong(customerID), Long.parseLong(probeID), "false", groupID);
                }
                OpManagerLogger.printLog(4,p.getProperty("groupName")+"[LogicalGroupUtil] Group status Notification list----> "+statusNotificationMOListForCache);
                OpManagerLogger.printLog(4,p.getProperty("groupName")+"[LogicalGroupUtil] Group Member list while creating----> "+groupMembersMOIDList);
                OpManagerLogger.printLog(4,"[LogicalGroupUtil] Group Properties while creating----> "+displayName +" is "+ p);

                // p is stored as the ID-keyed cache entry, and the member names are linked back to
                // this group in the name-keyed entries.
                OpmanagerLogicalGroupCache.getInstance().addGroupPropsCache(groupID, p);
                OpmanagerLogicalGroupCache.getInstance().addMONamesvsGroupIDCache(groupMembersMONameList,statusNotificationMOListForCache, p, logicalGroupObject);

                // Reloads the discovery rule sets so a new rule-based group takes part in
                // discovery; getRuleSets also refreshes cfGroupRules.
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
            // Any exception after the topology object was added returns 7505 without removing that
            // object.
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
        // Rewrites the "group" and "selectedMembers" entries of p in place and returns the same
        // object. Each incoming name is mapped through getProbGroupName, so an entry like
        // "core-3001" becomes the NAME of the group whose display name, ignoring case, is "core".
        try{
            String[] groupMembers = null;

            if((String)p.get("group")!=null){
                groupMembers = ((String)p.get("group")).split(",");
            }
            // Keys of this map are lower-cased display names and values are group NAMEs, matching
            // the lookup in getProbGroupName.
            HashMap map = getInstance().getLowerCaseGroupNameVsDisplayNameMap();
            StringBuffer groupMembersObj = new StringBuffer("");
            StringBuffer selectedMembersObj = new StringBuffer("");

            ArrayList<String> selectedMembersList = null;
            if((String)p.get("selectedMembers")!=null){
                selectedMembersList = new ArrayList(Arrays.asList(((String)p.get("selectedMembers")).split(",")));
            }

            if(groupMembers!=null){
                for(String group:groupMembers){
                    // A name without "-" maps to null, which is appended as the text "null".
                    String subGrpName = getProbGroupName(group, map);

                    groupMembersObj.append( subGrpName + "," );
                    // A selected member is kept only if it also appears in the group list, and it
                    // is written in its mapped form.
                    if(selectedMembersList!=null && selectedMembersList.contains(group)){
                        selectedMembersObj.append( subGrpName + ",");
                    }
                }
            }
            // When p has no group list, every selected member is mapped on its own.
            if(groupMembers == null &&selectedMembersList!=null && !selectedMembersList.isEmpty()){
                for(String group:selectedMembersList){
                    selectedMembersObj.append( getProbGroupName(group, map) + "," );
                }
            }
            // Each name was appended with a trailing comma; the last one is cut before storing, so
            // "a,b," becomes "a,b".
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

    // Takes the text before the last "-" as a display name and returns the group NAME registered
    // for it in map, or null when the map lacks it or the name has no "-". Example: "edge-west-42"
    // looks up "edge-west".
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

    // Sends the group name to the probe that owns the group, as a "delete" request through
    // GetModuleListener. The probe ID comes from CustomerHandler and its name from
    // OpmeeCacheHandler; a missing or non-numeric ID throws, and the exception is printed.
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

    // Inserts an empty MANAGEDOBJECTID row and reads its MOID back from the row after
    // DataAccess.add, relying on the add to fill it in. The groupID argument is only the fallback
    // returned when the insert throws.
    public long addToManagedObjectID(long groupID)
    {
        try
        {
            // The row is added to a fresh WritableDataObject so the add writes this single row.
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

    // Builds the Properties the LogicalGroupObject carries and moves several entries out of p. p
    // must hold groupID, displayName, groupName and isEnabled as a Boolean; the ID is removed from
    // p here and groupName in p gets the ID suffix.
    public Properties configurePropertiesForMO(Properties p, long groupID)
    {
        Properties groupPropForMO = new Properties();
        // moID and groupID are both the reserved MOID as text, so the topology object and the
        // LOGICALGROUP row share one ID.
        groupPropForMO.setProperty("moID",String.valueOf(p.get("groupID")));
        groupPropForMO.setProperty("groupID", String.valueOf(p.get("groupID")));
        p.remove("groupID");
        groupPropForMO.setProperty("displayName",(String)p.get("displayName"));
        // The group's NAME is the lower-cased request name plus "-" and the ID, so two groups with
        // the same display name still get distinct names.
        groupPropForMO.setProperty("groupName", ((String)p.get("groupName")).toLowerCase()+"-"+groupID);
        groupPropForMO.setProperty("name", ((String)p.get("groupName")).toLowerCase()+"-"+groupID);
        p.setProperty("groupName", ((String)p.get("groupName")).toLowerCase()+"-"+groupID);

        // Poll interval arrives in minutes and is stored in seconds: "5" becomes "300".
        if(p.get("groupPollInterval")!=null && !p.get("groupPollInterval").equals("")){
            int poll =Integer.parseInt((String)p.get("groupPollInterval"))*60;
            groupPropForMO.setProperty("pollInterval",String.valueOf(poll));
        }

        if(p.get("description")!=null && !p.get("description").equals("")){
            groupPropForMO.setProperty("description",(String)p.get("description"));
            p.remove("description");
        }
        // isEnabled must be a Boolean in p; its value is copied across as "true" or "false".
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


    // Chooses how members are mapped. Selection type 1 maps the given names. Any other type maps
    // the already resolved names and then replaces the rule set, or, when no names were resolved,
    // evaluates the rules here through configureMoNamesFromCriteria. Returns 0 or the first error
    // code met.
    public int configureGroupPropsBasedOnSelectionMethod(Properties p, long groupID,HashMap auditDetailsMap,String groupType,LogicalGroupObject logicalGroupObject,JSONObject json,ArrayList groupMembersMOIDList){
        int proceed=0;
        String selectionType = String.valueOf(((Integer)p.get("selectionType")).intValue()) ;
        String groupName = logicalGroupObject.getName();

        // Manual groups write mapping rows only; no rule tables are touched.
        if(selectionType.equalsIgnoreCase("1")){
            proceed=configureMemberMappingTableProps(p,groupID,auditDetailsMap,groupType,groupMembersMOIDList, groupName);
        }
        else{
            String groupElements =(String) p.get(groupType);
            String ruleLogicalForm=(String)p.get("logicalForm");

            // Rule-based groups created through addLogicalGroup reach this branch, since that
            // method already resolved the members.
            if(groupElements!=null){
                proceed=configureMemberMappingTableProps(p,groupID,auditDetailsMap,groupType,groupMembersMOIDList, groupName);
                if(proceed==0){
                    try
                    {
                        // Rule rows are written only after mapping succeeds; deleting rule sets
                        // with this name first replaces any set left under the same name instead
                        // of adding a second one.
                        DataAccess.delete(new Criteria(new Column("RULESET","NAME"),logicalGroupObject.getGroupName(),QueryConstants.EQUAL));
                        insertIntoRuleTables(json,logicalGroupObject.getGroupName(),groupType,ruleLogicalForm);

                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }

                }
            }
            else{
                // This branch needs a "ruleSet" Properties in p holding a "rules" entry.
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
        // All rows are staged in one data object and written by the single DataAccess.add below,
        // so a failed check returns before anything is stored.
        try{
            DataObject addGroupDO = new WritableDataObject();
            // For groups of groups the candidate sub groups are checked for loops and depth first;
            // the checker's own code is returned.
            if((groupType).equalsIgnoreCase("group")){
                String tableName="LOGICALGROUPTOSUBGROUP";
                String columnName="MOID";
                String subGroupMembersInGroup=(String)p.get("group");
                // groupID is already reserved, so the check can see the new group's own ID among
                // the candidates.
                int proceed = checkallSubGroupsLoop(subGroupMembersInGroup,groupID);
                if(proceed!=0){
                    return proceed;
                }
                addToMappingTable(subGroupMembersInGroup, tableName, groupID, columnName, addGroupDO,auditMap,groupMembersMOIDList);

            }
            else if((groupType).equalsIgnoreCase("device")){
                // Device and interface names are checked against ManagedObject first; any failure
                // is reported as 7501 for devices or 7500 for interfaces, with the unknown names
                // put into auditMap.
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
            // Adds the staged rows at once; for a type not listed above the data object is empty
            // and 0 is still returned.
            DataAccess.add(addGroupDO);
            return 0;
        }
            catch(Exception e){
                e.printStackTrace();
                return 7505;
            }
    }


    // Walks up the hierarchy one level per call and counts the levels. For each ID in "groupList"
    // it reads the ID-keyed cache entry, then the entry stored under that group's name, and
    // gathers its "groupsList" IDs as the next level. Example: A under B under C, starting with
    // [A] and levelCount 0, gives [B] and 1, [C] and 2, [] and 3.
    public HashMap getParentLevel(HashMap groupObject){
        List childIDList = new ArrayList();
        // Entries of groupList must be Long, because each is cast before the cache lookup.
        List groupList = (List) groupObject.get("groupList");
        for(int i=0;i<groupList.size();i++){
            List parentGroupList = new ArrayList();
            Properties groupProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(Long.valueOf(((Long)groupList.get(i)).longValue()));
            if(groupProps!=null){
                String groupName = (String) groupProps.get("groupName");
                // The name-keyed cache entry is where a group's "groupsList" is kept; a missing
                // entry adds nothing for that group.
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
        // levelCount goes up once per call, including the last call that finds nothing, so a group
        // with no parents ends at 1 when started from 0.
        groupObject.put("levelCount", ((Integer)groupObject.get("levelCount")).intValue()+1);
        if(!childIDList.isEmpty()){
            return getParentLevel(groupObject);
        }
        else
            return groupObject;

    }

    // Same walk as getParentLevel but downward: the next level is the "group" list (sub group IDs)
    // of each ID-keyed cache entry, with levelCount raised once per call.
    public HashMap getSubGroupLevel(HashMap groupObject){
        List childIDList = new ArrayList();
        List groupList = (List) groupObject.get("groupList");
        for(int i=0;i<groupList.size();i++){
            List parentGroupList = new ArrayList();
            Properties groupProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(Long.valueOf(((Long)groupList.get(i)).longValue()));
            if(groupProps!=null){
                // Only groups of groups carry a "group" list of IDs; other entries either lack it
                // or hold members that lead no further down.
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

    	// The MOIDs of the candidate sub groups, resolved by name; names with no ManagedObject row
    	// are simply missing.
    	List typeMemberList=new ArrayList();
        // A null or empty member string needs no checks and yields 0.
        if(typeMember!=null && !typeMember.isEmpty()){
            String[] groupMemberMOIDarray = typeMember.split(",");
            try{
                // A single IN query resolves all candidate names at once.
                Criteria crit = new Criteria(new Column("ManagedObject", "NAME"),groupMemberMOIDarray,QueryConstants.IN);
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
            // The three checks run in order and the first non-zero code is returned: an ancestor
            // chosen as a member, a member group that already contains this group, then nesting
            // too deep.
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

    // Returns 7503 when nesting would exceed 5 levels. Levels above groupId are counted with
    // getParentLevel starting from 0; levels from the members down are counted with
    // getSubGroupLevel starting from 1; the two are added. Example: a group with no parents counts
    // 1, and members holding one more level of sub groups count 3, for a total of 4, which is
    // allowed.
    public int checkGroupDepth(String typeMember,long groupId){
        HashMap groupObject = new HashMap();
        List groupList = new ArrayList();
        groupList.add(groupId);
        groupObject.put("groupList", groupList);
        groupObject.put("levelCount", 0);
        int level = 0;
        groupObject = getParentLevel(groupObject);
        level = ((Integer)groupObject.get("levelCount")).intValue();
        // The parent side alone can already reach the limit, so it is checked before the member
        // side is walked.
        if(level>5){
            return 7503;
        }
        groupObject = new HashMap();
        groupList = new ArrayList();
        // Members are looked up by NAME in LOGICALGROUP; an unknown name gives ID 0, which has no
        // cache entry and adds nothing below it.
        String[] groupMember = typeMember.split(",");
        for(int i=0;i<groupMember.length;i++){
            long groupMemberID = this.getGroupId(groupMember[i]);
            groupList.add(groupMemberID);
        }
        groupObject.put("groupList", groupList);
        groupObject.put("levelCount", 1);
        groupObject=getSubGroupLevel(groupObject);
        // The total adds the parent-side count to the member-side count, so both walks contribute
        // their starting level.
        level=level+((Integer)groupObject.get("levelCount")).intValue();
        if(level>5){
            return 7503;
        }
        return 0;
    }

    // Builds a map from each sub group's MOID to a map of its direct parents, parent GROUPID to
    // parent NAME, all as strings. A group held by two parents has two entries in its inner map.
    public HashMap getAllParentGroupsMap()
    {
        HashMap<String, HashMap<String, String>> allParentGroupsMap = new HashMap();
        try
        {
            SelectQueryImpl parentGroupsSQI = new SelectQueryImpl(new Table("LOGICALGROUPTOSUBGROUP"));
            parentGroupsSQI.addSelectColumn(new Column("LOGICALGROUPTOSUBGROUP", "*"));
            parentGroupsSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            // The join is on GROUPID, so the LOGICALGROUP row read for each mapping row is the
            // parent, not the member.
            parentGroupsSQI.addJoin(new Join("LOGICALGROUPTOSUBGROUP", "LOGICALGROUP", new String[] {"GROUPID"}, new String[] {"GROUPID"}, Join.INNER_JOIN));
            DataObject dObj = DataAccess.get(parentGroupsSQI);
            if (dObj != null) {
                final Iterator itr = dObj.getRows("LOGICALGROUPTOSUBGROUP");
                while (itr.hasNext()) {
                    final Row grpRow = (Row) itr.next();
                    final Row nameRow = dObj.getRow("LOGICALGROUP", grpRow);
                    final String moid = String.valueOf(grpRow.get("MOID"));
                    // computeIfAbsent creates the inner map the first time a child MOID is seen.
                    allParentGroupsMap.computeIfAbsent(moid, k -> new HashMap()).put(String.valueOf(grpRow.get("GROUPID")), String.valueOf(nameRow.get("NAME")));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return allParentGroupsMap;
    }

    // Adds every ancestor of groupID to completeParentGroups by depth-first search over the map
    // from getAllParentGroupsMap. Example: {"5":{"7":"b"}, "7":{"9":"c"}} with groupID "5" fills
    // {"7":"b", "9":"c"}.
    public void getCompleteParentGroups(final HashMap<String, HashMap<String, String>> allParentGroupsMap, final HashMap<String, String> completeParentGroups, final String groupID) {
        try {
            final HashMap<String, String> parentGroups = allParentGroupsMap.get(groupID);
            if (parentGroups != null && !parentGroups.isEmpty()) {
                final Set<String> parentGroupsSet = parentGroups.keySet();
                for (final String ID : parentGroupsSet) {
                    // An ancestor already collected is not visited again, so shared ancestors are
                    // added once and a cycle in the data ends the walk.
                    if (!completeParentGroups.containsKey(ID)) {
                        completeParentGroups.put(ID, parentGroups.get(ID));
                        this.getCompleteParentGroups(allParentGroupsMap, completeParentGroups, ID);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Returns 7504 when any candidate member MOID is an ancestor of groupID, reading ancestors
    // from each group's name-keyed "groupsList" and recursing into them. proceed carries the
    // result through the recursion, and once it is non-zero each later call returns at once.
    public int checkSubGroupsLoop(final List groupMemberMOIDList, final long groupID, int proceed) {
        if (proceed != 0) {
            return proceed;
        }

        List parentGroupList = new ArrayList();
        // The cache is looked up by the long ID here, and by the group's name for its parent list
        // just below.
        final Properties groupProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(groupID);


        if (groupProps != null) {
            final String groupName = (String) groupProps.get("groupName");
            final Properties groupMemberMOProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(groupName);

            if (groupMemberMOProps != null) {
                parentGroupList = (List)groupMemberMOProps.get("groupsList");

                if (parentGroupList != null && !parentGroupList.isEmpty()) {
                    for (int i = 0; i < groupMemberMOIDList.size(); ++i) {
                        // Candidates must be Long, because each is cast to long and boxed again
                        // before contains is checked.
                        if (parentGroupList.contains((long)groupMemberMOIDList.get(i))) {
                            return proceed = 7504;
                        }
                    }
                }
            }
        }
        // Recursion climbs to each listed parent so that grandparents and higher are checked as
        // well.
        if (parentGroupList != null) {
            for (int i = 0; i < parentGroupList.size(); ++i) {
                proceed = this.checkSubGroupsLoop(groupMemberMOIDList, (long) parentGroupList.get(i), proceed);
            }
        }

        return proceed;
    }

    // Returns 7504 when a candidate member that is a group of groups already lists groupID among
    // its own sub groups in the cache; otherwise the result is 0.
    public int checkParentGroupsLoop(final List groupMemberList, final long groupID) {
        final int proceed = 0;
        List childGroupList = new ArrayList();

        if (groupMemberList != null && !groupMemberList.isEmpty()) {
            for (int i = 0; i < groupMemberList.size(); ++i) {
                final Properties groupProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject((Long) groupMemberList.get(i));

                // Only cache entries whose groupType is "group" are looked at, because only they
                // hold sub group IDs under "group".
                if (groupProps != null && groupProps.get("groupType").equals("group")) {
                    childGroupList = (List)groupProps.get("group");
                    if (childGroupList != null && !childGroupList.isEmpty() && childGroupList.contains(groupID)) {
                        return 7504;
                    }
                }
                if (childGroupList != null) {
                    for (int j = 0; j < childGroupList.size(); ++j) {
                        this.checkParentGroupsLoop(childGroupList, groupID);
                    }
                }
            }
        }
        return proceed;
    }

    // Returns the GROUPIDs of the groups that hold groupID as a sub group, read straight from
    // LOGICALGROUPTOSUBGROUP rather than from the cache.
    public ArrayList getParentList(final long groupID) {        
        final ArrayList parentList = new ArrayList();
        try {
            // The MOID column holds the member group and GROUPID the containing group.
            Criteria crit = new Criteria(new Column("LOGICALGROUPTOSUBGROUP", "MOID"), Long.valueOf(groupID), QueryConstants.EQUAL);
            final SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUPTOSUBGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPTOSUBGROUP", "*"));
            addGroupIdSQI.setCriteria(crit);
            final DataObject dObj = DataAccess.get(addGroupIdSQI);
            if (!dObj.isEmpty()) {
                final Iterator itr = dObj.getRows("LOGICALGROUPTOSUBGROUP");
                while (itr.hasNext()) {
                    final Row r = (Row) itr.next();
                    final String subGroupId = String.valueOf(r.get("GROUPID"));
                    parentList.add(Long.parseLong(subGroupId));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return parentList;
    }

    // Returns the MOID of the ManagedObject with this NAME, or -1 when the lookup or the cast of
    // its value throws.
    public long getMOId(final String name) {
        long gid = -1L;
        try {
            final SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            final Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), name, QueryConstants.EQUAL);
            addGroupIdSQI.setCriteria(crit);
            final DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            gid = (long)addGroupIdDO.getFirstValue("ManagedObject", "MOID");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return gid;
    }

    // Checks that every comma-separated name exists in OpManagerObject. Returns 0 for a null or
    // empty string or when all are found, 7501 when none or some are missing, putting the missing
    // names under "Devices" in auditMap, and 7505 when the query throws.
    public int checkDeviceExist(final String deviceMembersInGroup, final HashMap auditMap) {
        if (deviceMembersInGroup != null && !deviceMembersInGroup.equals("")) {
            final String[] devicesArray = deviceMembersInGroup.split(",");
            // One "?" per name is added, so "a,b,c" gives "IN(?,?,? )", and each name is bound
            // below in the same order.
            String query = "select NAME from OpManagerObject where NAME IN(";
            String param = "";
            for (final String device : devicesArray) {
                param += "?,";
            }

            int index = 1;
            query = query + param.substring(0, param.length() - 1) + " )";

            // The statement comes from the relapi pool; the finally block hands it back on every
            // return path, including the early 7501.
            final int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
            final PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            ResultSet rs = null;
            try {
                final PreparedStatement preparedStmt = ps.getPreparedStatement();

                for (final String device : devicesArray) {
                    preparedStmt.setString(index++, device);
                }

                rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
                // A query that finds none of the names returns 7501 without filling auditMap.
                if (!rs.next()) {
                    return 7501;
                }

                final List deviceList = new ArrayList();
                if (rs != null) {
                    deviceList.add(rs.getString(1));
                    while (rs.next()) {
                        deviceList.add(rs.getString(1));
                    }
                }

                final List invalidDeviceList = new ArrayList();

                // Names are compared exactly, so a case difference from the stored NAME counts as
                // missing.
                for (final String device : devicesArray) {
                    if (!deviceList.contains(device)) {
                        invalidDeviceList.add(device);
                    }
                }

                if (!invalidDeviceList.isEmpty()) {
                    auditMap.put("Devices", invalidDeviceList);
                    return 7501;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return 7505;
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    NmsUtil.relapi.returnPreparedStatement(ps);
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return 0;
    }

    // Same check as checkDeviceExist against SnmpInterface, returning 7500 and listing missing
    // names under "Interfaces".
    public int checkInterfaceExist(final String interfaceMembersInGroup, final HashMap auditMap) {
        if (interfaceMembersInGroup != null && !interfaceMembersInGroup.equals("")) {
            final String[] interfacesArray = interfaceMembersInGroup.split(",");
            String query = " select NAME from SnmpInterface where NAME IN ( ";
            String param = "";
            for (final String intf : interfacesArray) {
                param += "?,";
            }

            int index = 1;
            query = query + param.substring(0, param.length() - 1) + " )";

            final int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
            final PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            ResultSet rs = null;
            try {
                final PreparedStatement preparedStmt = ps.getPreparedStatement();

                for (final String intf : interfacesArray) {
                    preparedStmt.setString(index++, intf);
                }

                rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
                // As for devices, finding no names at all returns 7500 without any audit detail.
                if (!rs.next()) {
                    return 7500;
                }
                final List interfaceList = new ArrayList();
                if (rs != null) {
                    interfaceList.add(rs.getString(1));
                    while (rs.next()) {
                        interfaceList.add(rs.getString(1));
                    }
                }
                final List invalidInterfaceList = new ArrayList();

                for (final String intf : interfacesArray) {
                    if (!interfaceList.contains(intf)) {
                        invalidInterfaceList.add(intf);
                    }
                }

                if (!invalidInterfaceList.isEmpty()) {
                    auditMap.put("Interfaces", invalidInterfaceList);
                    return 7500;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return 7505;
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    NmsUtil.relapi.returnPreparedStatement(ps);
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return 0;
    }

    // Stages one row per MOID in groupMembersMOIDList into addGroupDO; the caller writes the data
    // object. The name string only decides whether the member count is recorded for the audit.
    public DataObject addToMappingTable(final String typeBasedMoMembers, final String tableName, final long groupID, final String columnName, DataObject addGroupDO, final HashMap auditMap, final ArrayList groupMembersMOIDList) {
        try {

            Row addGroupMemberRow;
            // Rows come from the resolved MOIDs, not from the names, so names without a
            // ManagedObject get no row.
            for (final Object moid : groupMembersMOIDList) {
                addGroupMemberRow = new Row(tableName);
                addGroupMemberRow.set("GROUPID", Long.valueOf(groupID));
                addGroupMemberRow.set(columnName, Long.valueOf((long)moid));
                addGroupDO.addRow(addGroupMemberRow);
            }

            // The audit key drops the 14-character "LOGICALGROUPTO" prefix: "LOGICALGROUPTODEVICE"
            // records "DEVICE", "LOGICALGROUPTOSUBGROUP" records "SUBGROUP", each with the MOID
            // count.
            if ( typeBasedMoMembers != null && !typeBasedMoMembers.equals("")) {
                auditMap.put(tableName.substring(14), groupMembersMOIDList.size());
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return addGroupDO;
    }

    // Runs the group's rules as a query, records the matching names in groupMemberProps and writes
    // mapping and rule rows. Returns the code from configureMemberMappingTableProps, or 0 when
    // evaluation throws first.
    public int configureMoNamesFromCriteria(Properties ruleSet, long groupID, HashMap auditDetailsMap, String ruleLogicalForm, String groupType, LogicalGroupObject logicalGroupObject, JSONObject json, Properties groupMemberProps, ArrayList groupMembersMOIDList) {
        ResultSet rs = null;
        int val = 0;
        try {
            Properties props = (Properties) ruleSet.get("rules");
            LogicalGroupRuleEvaluator logicalGroupRuleEvaluator = new LogicalGroupRuleEvaluator();
            PreparedStatement preparedStmt = null;
            String groupMembermoNames = "";
            // LogicalGroupRuleEvaluator turns the rules Properties, group type and "and"/"or" form
            // into a prepared statement whose first column is the member NAME.
            preparedStmt = logicalGroupRuleEvaluator.getRuleProperties(props, groupType, ruleLogicalForm);
            OpManagerLogger.printLog(3, "Query for Group Criteria ::::: " + groupID + "is  :::" + preparedStmt);
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);

            if (rs != null) {
                while (rs.next()) {
                    // The group's own name is skipped, so a rule that matches the group object
                    // itself does not add it. Rows "r1", "core-3001", "r2" for group "core-3001"
                    // build ",r1,r2".
                    if (!logicalGroupObject.getGroupName().equals(rs.getString(1))) {
                        groupMembermoNames = groupMembermoNames + "," + rs.getString(1);
                    }
                }
            }

            Properties groupPropsAfterCriteriaEval = new Properties();
            // substring(1) drops the leading comma; when nothing matched the member entry is set
            // to "".
            if (groupMembermoNames != null && !groupMembermoNames.equals("")) {
                groupPropsAfterCriteriaEval.put(groupType, groupMembermoNames.substring(1));
                groupMemberProps.put(groupType, groupMembermoNames.substring(1));
            } else {
                groupMemberProps.put(groupType, "");
            }
            // Names are checked using the evaluated list alone, but the mapping rows are built
            // from groupMembersMOIDList, which the caller resolved beforehand.
            val = this.configureMemberMappingTableProps(groupPropsAfterCriteriaEval, groupID, auditDetailsMap, groupType, groupMembersMOIDList, logicalGroupObject.getKeyName());


            // If validation is completed without any issues, add entries in RuleSet and RuleDefinition
            if (val == 0) {

                // Rule rows are replaced only after mapping succeeded, deleting any set with the
                // same name before inserting the new one.
                DataAccess.delete(new Criteria(new Column("RULESET", "NAME"), logicalGroupObject.getGroupName(), QueryConstants.EQUAL));

                this.insertIntoRuleTables(json, logicalGroupObject.getGroupName(), groupType, ruleLogicalForm);
            }
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return val;
    }

    // Returns the CUSTOMFIELDID of the custom field whose alias name is key and whose OBJECTTYPE
    // is objectType, or 0 when none matches or the query fails.
    public int getRuleKeyValue(final String key, final int objectType) {
        int fieldid = 0;
        try {
            final SelectQueryImpl sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
            sqi.addSelectColumn(new Column("CustomFieldsDefinition", "*"));
            sqi.addSelectColumn(new Column("FieldsMetaData", "*"));
            sqi.addSelectColumn(new Column("RelationshipTable", "*"));
            Criteria crit = new Criteria(new Column("CustomFieldsDefinition", "OBJECTTYPE"), Integer.valueOf(objectType),
                    QueryConstants.EQUAL);
            // The alias lives in FieldsMetaData, reached through RelationshipTable, so both left
            // joins are needed to filter on it.
            crit = crit.and(new Criteria(new Column("FieldsMetaData", "ALIASNAME"), key, QueryConstants.EQUAL));
            sqi.setCriteria(crit);
            sqi.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable", new String[] { "CUSTOMFIELDID" },
                    new String[] { "CUSTOMFIELDID" }, Join.LEFT_JOIN));
            sqi.addJoin(
                    new Join("RelationshipTable", "FieldsMetaData", new String[] { "ID" }, new String[] { "ID" }, Join.LEFT_JOIN));
            final DataObject dobj = DataAccess.get(sqi);

            // With several matches only the first CUSTOMFIELDID is used.
            if (!dobj.isEmpty()) {
                fieldid = (int)dobj.getFirstValue("CustomFieldsDefinition", "CUSTOMFIELDID");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldid;
    }

    public DataObject populateCustomDefinition(DataObject rsDO, final JSONObject ruleObj, final Object rsId, final String groupType) {
        try {
            int ruleType = 1; // as default it will be for device group
            // Rule type 2 for interface groups and 1 for others match the OBJECTTYPE numbers used
            // by getColumnNameCFs, and getRulesDO joins on the pair RULEKEYID plus RTID.
            if (groupType.equals("interface")) {
                ruleType = 2;
            }
            Row ruleRow = new Row("CUSTOMFIELDRULEDEFINITION");
            ruleRow.set("RTID", Integer.valueOf(ruleType));
            // ruleObj must carry "key", "operator" as an int and "value"; a missing one throws and
            // only the partial row staging is printed.
            final int keyid = this.getRuleKeyValue(ruleObj.getString("key"), ruleType);
            ruleRow.set("RULEKEYID", Integer.valueOf(keyid));
            ruleRow.set("OPERATORID", Integer.valueOf(ruleObj.getInt("operator")));
            ruleRow.set("RULEVALUE", ruleObj.getString("value"));
            rsDO.addRow(ruleRow);
            // RULEID is read from the row after it is added to the data object and used to link
            // the rule to the rule set.
            this.addRuleSetVsCFRuleMapping(rsDO, rsId, ruleRow.get("RULEID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rsDO;
    }

    // Stages the RULESETVSCUSTOMFIELDS row linking a custom-field rule to its rule set; returns
    // null only if setting the row throws.
    public DataObject addRuleSetVsCFRuleMapping(DataObject rsDO, final Object rsId, final Object ruleId) {
        try {
            Row ruleSetVsCFRow = new Row("RULESETVSCUSTOMFIELDS");
            ruleSetVsCFRow.set("SETID", rsId);
            ruleSetVsCFRow.set("RULEID", ruleId);
            rsDO.addRow(ruleSetVsCFRow);
            return rsDO;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Writes one rule set named after the group: the RULESET row, its representation and one row
    // per rule, all staged in one data object and added together. Failures are printed and nothing
    // is written.
    public void insertIntoRuleTables(JSONObject json, String groupName, String groupType, String ruleLogicalForm) {
        try {
            final DataObject ruleSetDO = new WritableDataObject();
            // json must look like
            // {"ruleSet":{"rules":{"PROPERTIES":[{"key":..,"operator":..,"value":..}]}}}.
            JSONObject ruleSetObj = json.getJSONObject("ruleSet");
            Object ruleSetId = this.addRuleSetID(ruleSetDO, groupName);
            // "and" is stored as 1 and any other form as 2; getGroupRulesEditProps reads 1 back as
            // "and" and anything else as "or".
            int ruleLogicalFormNum = 2;
            if (ruleLogicalForm.equals("and")) {
                ruleLogicalFormNum = 1;
            }
            this.addRuleRepresentation(ruleSetDO, ruleSetId, ruleLogicalFormNum);
            this.populateRuleTables(ruleSetDO, ruleSetObj.getJSONObject("rules"), ruleSetId, groupType);
            // The single add writes the set, its representation and every rule at once.
            DataAccess.add(ruleSetDO);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stages one rule row per element of the "PROPERTIES" array; a missing array adds nothing.
    public void populateRuleTables(DataObject rsDO, final JSONObject ruleObject, final Object rsId, final String groupType) throws Exception {

        final String ruleProps = "PROPERTIES";
        // Rule types 1, 5 and 6 for device, interface and group groups are the same RTIDs
        // getCriteriasForGroup offers; any other type leaves 0.
        Integer ruleType = 0;
        if (groupType.equals("device")) {
            ruleType = 1;
        }
        else if (groupType.equals("interface")) {
            ruleType = 5;
        }
        else if (groupType.equals("group")) {
            ruleType = 6;
        }
        final JSONArray rules = ruleObject.optJSONArray(ruleProps);
        if (rules != null) {
            for (int i = 0; i < rules.length(); i++) {
                final JSONObject ruleObj = rules.getJSONObject(i);
                String value = ruleObj.getString("value");
                // Values longer than 250 characters are cut to their first 250 before storing, and
                // the cut value is written back into ruleObj.
                if (value.length() > 250) {
                    value = value.substring(0, 250);
                }
                ruleObj.put("value", value);
                // Keys starting with "UDF" are custom-field rules and go to
                // CUSTOMFIELDRULEDEFINITION; the rest are written by RuleUtil.
                if (ruleObj.getString("key").startsWith("UDF")) {
                    this.populateCustomDefinition(rsDO, ruleObj, rsId, groupType);
                } else {
                    RuleUtil.getInstance().populateRuleDefinition(rsDO, ruleType, ruleObj, rsId);
                }
            }
        }
    }

    // Stages the representation row that marks the set's rules as all-must-match (1) or
    // any-may-match (2).
    private DataObject addRuleRepresentation(DataObject rsDO, Object setId, int logicalForm) throws Exception {
        try {
            Row ruleRepresentationRow = new Row("RULESETREPRESENTATION");
            ruleRepresentationRow.set("SETID", setId);
            ruleRepresentationRow.set("REPRESENTATION", logicalForm);
            rsDO.addRow(ruleRepresentationRow);
            return rsDO;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Stages the RULESET row and returns its SETID read back from the row, which the
    // representation and rule rows then refer to.
    private Object addRuleSetID(DataObject rulesetDO, String groupName) throws Exception {
        try {
            Row rulesetRow = new Row("RULESET");
            rulesetRow.set("NAME", groupName);
            rulesetDO.addRow(rulesetRow);
            return rulesetRow.get("SETID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Undoes a partly created group: removes the topology object, its MANAGEDOBJECTID row and any
    // rule set with its name. A name with no topology object is left alone.
    public void deleteFailedLogicalGroup(String groupName) {
        try {
            if (groupName != null) {
                ManagedObject logicalGroupObject = topoAPI.getByName(groupName);
                if (logicalGroupObject != null) {
                    long groupID = logicalGroupObject.getMoID();
                    logicalGroupObject.setName(groupName);
                    topoAPI.deleteObject(logicalGroupObject);
                    // An ID of 0 would come from a failed MOID reservation, so that row is not
                    // deleted.
                    if (groupID != 0) {
                        DataAccess.delete(new Criteria(new Column("MANAGEDOBJECTID", "MOID"), groupID, QueryConstants.EQUAL));
                    }
                    DataAccess.delete(new Criteria(new Column("RULESET", "NAME"), groupName, QueryConstants.EQUAL));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // Chooses which members get alert rows: the "selectedMembers" string when non-empty, otherwise
    // the member string stored under the group type's key.
    public void setAlertConditionForGroup(Properties groupProp, long groupID, ArrayList statusNotificationMOListForCache) {
        try {
                if (groupProp.getProperty("selectedMembers") != null && !groupProp.getProperty("selectedMembers").equals("")) {
                    insertIntoAlertMapping(groupID, groupProp.getProperty("selectedMembers"), statusNotificationMOListForCache);
                } else {
                    insertIntoAlertMapping(groupID, groupProp.getProperty(groupProp.getProperty("groupType")), statusNotificationMOListForCache);
                }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Writes one LOGICALGROUPMEMBERTOALERT row per member name that MODBUtil resolves to a MOID,
    // and adds the resolved names to statusNotificationMOListForCache. Null or empty input writes
    // nothing.
    public void insertIntoAlertMapping(long groupID, String statusNotificationMOList, ArrayList statusNotificationMOListForCache) {
        try {
            if (statusNotificationMOList != null && !statusNotificationMOList.equals("")) {
                DataObject addAlertDO = new WritableDataObject();
                // Names with no ManagedObject are absent from this map, so they get neither a row
                // nor a cache entry.
                Map<Long,String> statusNotificationMOIDMap = MODBUtil.getInstance().getMoDetailsForMONames(statusNotificationMOList);
                for(Map.Entry<Long,String> entry: statusNotificationMOIDMap.entrySet()) {
                     statusNotificationMOListForCache.add(entry.getValue());
                     Row addAlertRow = new Row("LOGICALGROUPMEMBERTOALERT");
                     addAlertRow.set("GROUPID", groupID);
                     addAlertRow.set("MEMBERID", entry.getKey());
                     addAlertDO.addRow(addAlertRow);
                }
                DataAccess.add(addAlertDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /*
     * To get the list of MONames for the rules specified
     */
    public List getMoNamesFromRules(Properties props) {
        // Unpacks "ruleSet", "groupName", "groupType" and "logicalForm" from the request
        // properties; customer and probe are passed only in central MSP mode, else they stay null.
        Properties rules = (Properties) props.get("ruleSet");
        String groupName = (String) props.get("groupName");
        String groupType = (String) props.get("groupType");
        String logicalForm = (String) props.get("logicalForm");
        String customerID = null, probeID = null;
        if (NmsUtil.isMSPCentral) {
            customerID = (String) props.get("customerID");
            probeID = (String) props.get("probeID");
        }
        return getMoNamesFromRules(rules, groupName, groupType, logicalForm, customerID, probeID);
    }


    // Runs the rules Properties under rules.get("rules") and returns key (name) and value (display
    // name) Properties for each match. An exception while building the statement is not caught
    // here and reaches the caller.
    public List getMoNamesFromRules(Properties rules, String groupName, String groupType, String logicalForm, String customerID, String probeID) {
        List groupMemberMONames = new ArrayList();
        Properties ruleSet = (Properties) rules.get("rules");
        LogicalGroupRuleEvaluator groupRuleEvalObj = new LogicalGroupRuleEvaluator();
        PreparedStatement preparedStmt = groupRuleEvalObj.getRuleProperties(ruleSet, groupType, logicalForm, customerID, probeID);
        OpManagerLogger.printLog(3, "[LogicalGroupUtil] Query for Group Criteria is Group Name :: "+groupName+" Query ::  "+preparedStmt);
        ResultSet rs = null;
        try {
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            if (rs != null) {
                while (rs.next()) {
                    // Rows whose name or display name equals the group's own name, ignoring case,
                    // are left out so a group cannot match itself.
                    if (!groupName.equalsIgnoreCase(rs.getString(1)) && !groupName.equalsIgnoreCase(rs.getString(2))) {
                        Properties prop = new Properties(); //No I18N
                        prop.put("key", rs.getString(1));   //No I18N
                        prop.put("value", rs.getString(2)); //No I18N
                        // For interface groups the third column holds the parent device's name,
                        // turned into its display name by a per-row query.
                        if (groupType.equals("interface")) {
                            prop.put("deviceName", getDisplayName(rs.getString(3)));    //No I18N
                        }
                        groupMemberMONames.add(prop);

                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return groupMemberMONames;
    }


    // Returns true only when every comma-separated name is an exact NAME in LOGICALGROUP. Example:
    // "a,b" with only "a" stored returns false; with no groups at all, or if the query fails, the
    // answer is false.
    public boolean isGroupNameExist(String groupNames) {
        ArrayList groupNameList = new ArrayList();
        try {

            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            if (addGroupIdDO != null) {
                Iterator itr = addGroupIdDO.getRows("LOGICALGROUP");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String othergroupNames = String.valueOf(r.get("NAME"));
                    groupNameList.add(othergroupNames);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (groupNameList.isEmpty()) {
            return false;
        }

        String[] groupNamesArray = groupNames.split(",");
        for (String groupName : groupNamesArray) {
            if (!groupNameList.contains(groupName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Method to delete logical groups, given as a comma separated list of names
     */
    public boolean deleteLogicalGroup(String groupNames) {
        Properties auditProps = new Properties();
        HashMap auditOperations = OpManagerServerUtil.auditOperations;
        String displayName = "";
        try {
            // Each name is handled in turn; names with no topology object are skipped without any
            // audit detail.
            String[] groupNameArray = groupNames.split(",");
            int groupsCount = groupNameArray.length;
            for (String groupName : groupNameArray) {
                ManagedObject logicalGroupObject = topoAPI.getByName(groupName);
                if (logicalGroupObject != null) {
                    displayName = displayName + logicalGroupObject.getDisplayName() + ",";
                    long groupID = logicalGroupObject.getMoID();
                    logicalGroupObject.setName(groupName);
                    // The group type is read from LOGICALGROUP before the rows below are deleted.
                    String groupType = getGroupType(groupName);
                    //Removing maintenances for the group when it is being deleted
                    try {
                        // Maintenance associations are removed for device groups and groups of
                        // groups while the member list can still be read from the mapping table;
                        // interface groups are left out.
                        if (!"interface".equals(groupType)) {
                            Properties dtgrpProps = new Properties();
                            dtgrpProps.setProperty("filterType", "GROUP");
                            dtgrpProps.setProperty("isGroupUpdate", "true");
                            dtgrpProps.setProperty("selectedLogicalGroups", groupName);
                            dtgrpProps.setProperty("logicalGroupID", String.valueOf(groupID));
                            dtgrpProps.setProperty("groupType", groupType);
                            List updateRemoveList = groupMemberList(groupID, getTableNamefromType(groupType));
                            dtgrpProps.put("removedElements", updateRemoveList);
                            dtgrpProps.setProperty("isDeleteGroup", "true");
                            dtgrpProps.put("groupsCount", groupsCount);
                            APIUtil.getInstance().associateMaintenanceElements(dtgrpProps);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Deletes the group's topology object together with its sub-elements.
                    topoAPI.deleteObjectAndSubElements(logicalGroupObject.getName());
                    DataAccess.delete(new Criteria(new Column("MANAGEDOBJECTID", "MOID"), groupID, QueryConstants.EQUAL));
                    // Alerts raised for the group itself have the group name as SOURCE and are
                    // removed with it.
                    DataAccess.delete(new Criteria(new Column("Alert", "SOURCE"), groupName, QueryConstants.EQUAL));
                    DataAccess.delete(new Criteria(new Column("RULESET", "NAME"), groupName, QueryConstants.EQUAL));

                    // The deleted group can itself be a member of other groups; these calls
                    // recompute those groups' status and state by its name.
                    getInstance().updateStatusOfAGroup(groupName);
                    getInstance().updateGroupState(groupName);

                    // The name-keyed and ID-keyed cache entries, the user-group cache and report
                    // cache are cleared after the database rows, in that order.
                    OpmanagerLogicalGroupCache.getInstance().deleteGroupFromMONamesvsGroupIDCache(groupID);
                    OpmanagerLogicalGroupCache.getInstance().deletegroupIDFromCache(groupID);
                    GroupUserUtil.getInstance().removeGroupFromCache(groupID);
                    OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
                    reportCache.handleGroupModification(groupID);
                    auditProps.put("TIME", System.currentTimeMillis() + "");
                    auditProps.put("LEVEL", 3);
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.delete.success") + "");
                    // The description lists every display name handled so far, with the trailing
                    // comma cut: "Core,Edge," becomes "Core,Edge".
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.delete.success"), displayName.trim().substring(0, displayName.length() - 1)));
                }
            }
            // Reloads the discovery rule sets once after all names are processed, so deleted
            // rule-based groups drop out.
            DiscoveryUtil.ruleSets = getInstance().getRuleSets();
        } catch (Exception e) {
            auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.delete.failure") + "");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.delete.failure"), displayName.trim()));
            e.printStackTrace();
            // true is returned on the exception path as well as on success; only the audit entry
            // tells them apart.
            return true;
        } finally {
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        return true;
    }

    // Returns group NAME mapped to availability percent over the TimeObject range, highest first.
    // It sets timeObj.tableName on the caller's object, builds one sub-query per hourly table in
    // the range, and the outer query sums across tables before computing the percent.
    public LinkedHashMap getAvailabilityForGroups(TimeObject timeObj, com.adventnet.me.opmanager.server.widgets.WidgetParams params) throws DataAccessException {
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        LinkedHashMap avail = new LinkedHashMap();
        try {

            //Hourly
            timeObj.tableName = "ElementAvailabilityHourly";
            // The hourly data is split across tables by period; only those covering the start and
            // end times are queried.
            List<String> tableList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(timeObj.startTime.getTime()), new Long(timeObj.endTime.getTime()), timeObj.tableName);
            StringBuffer sb = new StringBuffer();
            for (String table : tableList) {
                // Each per-table sub-query groups rows by group and time-bucket columns, and the
                // outer query below adds those rows up per group.
                sb.append(" select DISPLAYNAME,mo.NAME,mo.PARENTKEY,SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
                sb.append(table);
                sb.append(" , ManagedObject mo,LogicalGroup LGrp where ELEMENTID=LGrp.GROUPID AND mo.NAME=LGrp.NAME ");
                sb.append(" AND COLLECTIONTIME >= '");
                sb.append(timeObj.startTime);
                sb.append("' AND COLLECTIONTIME <= '");
                sb.append(timeObj.endTime);
                sb.append("'  group by mo.NAME,mo.DISPLAYNAME,mo.PARENTKEY,PARENTDOWN,ELEMENTDOWN,DEPENDENTUNAVAILABLE,UPTIME");
                // 'UNION ALL' goes between the per-table queries, not after the last one.
                if (tableList.indexOf(table) != tableList.size() - 1) {
                    sb.append(" UNION ALL ");
                }
            }
            // avail = (1 − (down + parent down + dependent unavailable) / (that sum + uptime +
            // 0.0001)) × 100, rounded to 2 places. Uptime 3500 and element down 100 give 1 −
            // 100/3600.0001 ≈ 0.9722, so 97.22; the 0.0001 keeps the divisor above zero, and all
            // zeros give 100.
            String query = "select NAME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 2) as avail from (select DISPLAYNAME,NAME,PARENTKEY,SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from (" + sb.toString() + " ) as TEMP group by NAME,DISPLAYNAME,PARENTKEY ) as finalBlock order by avail DESC";
            OpManagerLogger.printLog(4,"WidgetID : "+params.reportID+" : "+params.name+" Widget Availability Query : \n"+query);
            int prepareStmtForGroupAvailID = NmsUtil.relapi.getPreparedStatementID(query);
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGroupAvailID);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            // A LinkedHashMap keeps the "order by avail DESC" order of the result set.
            while (rs.next()) {
                avail.put(rs.getString("NAME"), rs.getFloat("avail"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                NmsUtil.relapi.returnPreparedStatement(ps);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return avail;
    }

    /**
     * To get groups and interface group and sub groups avaialbility
     *
     * @param : [WidgetParams]
     * @return : [java.util.HashMap] of group name to group properties, with "availability" set to "NA".
     */
    public HashMap getLogicalGroupsAvailability(WidgetParams params, boolean isAllGroups) {
        // Returns each group's properties keyed by group name; availability is set to "NA" for
        // every group here, overriding the value getAllGroups filled in.
        HashMap groupsMap = new HashMap();
        PreparedStatement preparedStatement = null;
        // A non-null login ID means the current user's access is limited to some interface groups.
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        try {
            String query = "SELECT LG.GROUPID AS ID,MO.NAME AS GROUPNAME,"
                    + "*FROM LOGICALGROUP LG "
                    + "INNER JOIN ManagedObject MO ON LG.NAME=MO.NAME "
                    + "LEFT JOIN ((Select GROUPID,count(MOID) AS DeviceCount FROM LOGICALGROUPTODEVICE LGT group by GROUPID)) AS DeviceTable ON DeviceTable.GROUPID=LG.GROUPID "
                    + "LEFT JOIN ((Select GROUPID,count(MOID) AS IntfCount FROM LOGICALGROUPTOINTERFACE LGT group by GROUPID)) AS IntfTable ON IntfTable.GROUPID=LG.GROUPID "
                    + "LEFT JOIN ((SELECT GROUPID,count(MOID) AS SubGroupcount FROM LOGICALGROUPTOSUBGROUP LGT group by GROUPID)) AS SubGroupTable ON SubGroupTable.GROUPID=LG.GROUPID ";
            // With isAllGroups false, only groups linked to this widget's report in
            // ReportDefaultLogicalGroup are returned.
            if (!isAllGroups) {
                query += " LEFT JOIN ReportDefaultLogicalGroup RDP ON RDP.LOGICALGROUPID = LG.GROUPID WHERE REPORTID = ?";
                preparedStatement = ConnectionPool.getInstance().getPreparedStatement(query);
                preparedStatement.setLong(1, params.reportID);
            } else if (intfGrpLoginID != null) {
                List<Long> authGroups = GroupUserUtil.getInstance().getAuthorisedGroupIDs(intfGrpLoginID, "interface");
                query += " WHERE LG.GROUPID IN ( ";
                for (Long authGroup : authGroups) {
                    query += " ? ,";
                }
                // Strips the trailing comma of " ? , ? ," before closing the IN list.
                query = query.substring(0, query.length() - 1) + ")";
                int i = 1;
                preparedStatement = ConnectionPool.getInstance().getPreparedStatement(query);
                for (Long authGroup : authGroups) {
                    preparedStatement.setLong(i++, authGroup);
                }
            } else {
                preparedStatement = ConnectionPool.getInstance().getPreparedStatement(query);
            }

            List groupsList = getAllGroups(preparedStatement);
            for (Iterator itr = groupsList.iterator(); itr.hasNext();) {
                Properties prop = (Properties) itr.next();
                String groupname = prop.getProperty("groupName");
                prop.setProperty("availability", "NA");

                groupsMap.put(groupname, prop);
            }

            // A report with no linked groups falls back to every group by calling this method
            // again with isAllGroups true.
            if (groupsList.isEmpty() && !isAllGroups) {

                groupsMap = getLogicalGroupsAvailability(params, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupsMap;
    }

    // Loads every group joined to its ManagedObject and keeps only device and interface groups
    // through getDeviceAndInterfaceGroupProperty.
    public ArrayList getAllDeviceAndInterfaceGroups() {
        ArrayList groupsList = new ArrayList();
        try {
            SelectQueryImpl getGroupSQI = new SelectQueryImpl(new com.adventnet.ds.query.Table("LOGICALGROUP"));

            getGroupSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            getGroupSQI.addSelectColumn(new Column("ManagedObject", "*"));
            getGroupSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            DataObject dObj = DataAccess.get(getGroupSQI);
            groupsList = getDeviceAndInterfaceGroupProperty(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupsList;
    }

    // Lists every group with member counts; the three left-joined sub-queries count rows per
    // GROUPID in each mapping table, so a group with no rows in a table gets a null count, read as
    // 0.
    public ArrayList getAllLogicalGroups() {
        ArrayList groupsList = new ArrayList();

        PreparedStatement preparedStatement = null;

        try {
            String query = "SELECT LG.GROUPID AS ID,MO.NAME AS GROUPNAME,*FROM LOGICALGROUP LG INNER JOIN ManagedObject MO ON LG.NAME=MO.NAME LEFT JOIN ((Select GROUPID,count(MOID) AS DeviceCount FROM LOGICALGROUPTODEVICE LGT group by GROUPID)) AS DeviceTable ON DeviceTable.GROUPID=LG.GROUPID LEFT JOIN ((Select GROUPID,count(MOID) AS IntfCount FROM LOGICALGROUPTOINTERFACE LGT group by GROUPID)) AS IntfTable ON IntfTable.GROUPID=LG.GROUPID LEFT JOIN ((SELECT GROUPID,count(MOID) AS SubGroupcount FROM LOGICALGROUPTOSUBGROUP LGT group by GROUPID)) AS SubGroupTable ON SubGroupTable.GROUPID=LG.GROUPID ";
            preparedStatement = ConnectionPool.getInstance().getPreparedStatement(query);
            groupsList = getAllGroups(preparedStatement);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return groupsList;
    }

    // Turns each result row into display Properties: ID, name, status with label and image path,
    // description, type label, member count, capitalised type and today's availability. Closes the
    // result set and the caller's statement in its finally block, so the statement cannot be
    // reused.
    public ArrayList getAllGroups(PreparedStatement preparedStatement) {
        ArrayList groupsList = new ArrayList();
        // Today's availability is computed once per call and looked up by group name for each row.
        HashMap availability = getAvailabilityForGroups();
        ResultSet rs = null;
        try {
            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                Properties groupProp = new Properties();
                String groupID = String.valueOf(rs.getLong("ID"));
                String groupName = rs.getString("GROUPNAME");
                String groupDescr = rs.getString("DESCRIPTION");
                String groupStatus = String.valueOf(rs.getInt("STATUS"));
                String groupType = rs.getString("GROUPTYPE");

                groupProp.setProperty("groupID", groupID);
                groupProp.setProperty("groupName", groupName);
                groupProp.setProperty("status", groupStatus);
                // Status 7 gets the "unmanaged" label; other values take their name from
                // SeverityInfo.
                if(groupStatus.equals("7")){ 
                    groupProp.put("statusLabel",NmsUtil.GetString("webclient.map.view.unmanaged"));
                }
                else{ 
                    groupProp.setProperty("statusLabel",NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(groupStatus))));
                }
                groupProp.setProperty("statusImg","/images/devices/status"+Integer.parseInt(groupStatus)+".gif");
                groupProp.setProperty("groupDisplayName", rs.getString("DISPLAYNAME"));

                // A null, empty or literal "NULL" description is replaced by the localised "no
                // description" text.
                if (groupDescr != null && !groupDescr.equalsIgnoreCase("NULL") && !groupDescr.equalsIgnoreCase("")) groupProp.setProperty("description", groupDescr);
                else groupProp.setProperty("description", NmsUtil.GetString("webclient.logicalgroup.nodescription"));
                // The count column depends on type: SubGroupcount for "group", DeviceCount for
                // "device", IntfCount for "interface"; other types get no count or type label.
                switch (groupType) {
                    case "group":
                        groupProp.setProperty("displayGroupType",NmsUtil.GetString("webclient.audit.logicalgroup"));
                        groupProp.setProperty("count", String.valueOf(rs.getInt("SubGroupcount")));
                        break;
                    case "device": 
                        groupProp.setProperty("displayGroupType",NmsUtil.GetString("webclient.wf.category.device"));
                        groupProp.setProperty("count", String.valueOf(rs.getInt("DeviceCount")));
                        break;
                    case "interface":
                        groupProp.setProperty("displayGroupType",NmsUtil.GetString("webclient.snapshot.desc.interface"));
                        groupProp.setProperty("count", String.valueOf(rs.getInt("IntfCount")));
                        break;
                }

                // Only the first letter is upper-cased: "interface" becomes "Interface".
                String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                groupProp.setProperty("groupType", upperGroupType);
                // Groups with no availability data today show "NA"; otherwise the formatted string
                // from getAvailabilityForGroups.
                groupProp.setProperty("availability", (availability == null || availability.isEmpty() || !availability.containsKey(groupName)) ? "NA" : String.valueOf(availability.get(groupName)));
                groupsList.add(groupProp);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } 
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, preparedStatement);
        }

        return groupsList;
    }
    
    // Returns group NAME mapped to today's availability as text with at most two decimals. Uses
    // the same per-table union and formula as the TimeObject version, but the range comes from
    // ReportUtil's "Today".
    public HashMap getAvailabilityForGroups(){
        ResultSet rs=null;
        Statement stmt=null;
        HashMap avail=new HashMap();

        try {
            // StartTime and EndTime arrive as strings of epoch milliseconds and are parsed to
            // long.
            HashMap dates = ReportUtil.getInstance().getDates("Today");

            long startTime = Long.valueOf((String) dates.get("StartTime"));
            long endTime = Long.valueOf((String) dates.get("EndTime"));

            // Only hourly tables overlapping today's range are included in the union.
            List<String> tableList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(startTime, endTime, "ElementAvailabilityHourly");
            StringBuffer sb = new StringBuffer();

            for (String table : tableList) {
                //evaluate the availability for ALL the available tables
                sb.append(" select DISPLAYNAME,mo.NAME,mo.PARENTKEY,SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
                sb.append(table);
                sb.append(" , ManagedObject mo,LogicalGroup LGrp where ELEMENTID=LGrp.GROUPID AND mo.NAME=LGrp.NAME ");
                sb.append(" AND COLLECTIONTIME >= '");
                sb.append(new OpManagerTimeStamp(startTime).toString());
                sb.append("' AND COLLECTIONTIME <= '");
                sb.append(new OpManagerTimeStamp(endTime).toString());
                sb.append("'  group by mo.NAME,mo.DISPLAYNAME,mo.PARENTKEY,PARENTDOWN,ELEMENTDOWN,DEPENDENTUNAVAILABLE,UPTIME");

                if (tableList.indexOf(table) != tableList.size() - 1) {
                    sb.append(" UNION ALL ");
                }
            }

            // Rounded to 3 places here; the DecimalFormat below reduces this to at most 2.
            String query = "select NAME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail from (select DISPLAYNAME,NAME,PARENTKEY,SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from (" + sb.toString() + " ) as TEMP group by NAME,DISPLAYNAME,PARENTKEY ) as finalBlock";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs=stmt.executeQuery(query);

            // "#.##" drops trailing zeros: 97.222 becomes "97.22" and 100.000 becomes "100".
            DecimalFormat df = new DecimalFormat("#.##");
            while(rs.next()){
                avail.put(rs.getString("NAME"), df.format(rs.getFloat("AVAIL")));
            }
        } catch (Exception e) {
                e.printStackTrace();
        }finally{
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return avail;
    }

//returns only device and intf group props
    public ArrayList getDeviceAndInterfaceGroupProperty (DataObject dObj){
        ArrayList groupsList = new ArrayList();
        try{
            // An empty data object gives an empty list.
            if(!dObj.isEmpty()){
            Iterator itr = dObj.getRows("LOGICALGROUP");
            while (itr.hasNext()) {
                Properties prop = new Properties();
				Row r = (Row)itr.next();
				String id=String.valueOf(r.get("GROUPID"));
                String name=(String) r.get("NAME");
                String desc=(String) r.get("DESCRIPTION");
                String groupType=(String) r.get("GROUPTYPE");
                prop.setProperty("groupID",id);
                prop.setProperty("groupName",name);
                Row moRow = dObj.getRow("ManagedObject",r);
                String displayName=String.valueOf(moRow.get("DISPLAYNAME"));
                prop.setProperty("groupDisplayName",displayName);
                String status=String.valueOf(moRow.get("STATUS"));//NO I18N
                prop.setProperty("status",status);
                // The filter ignores case, but the switch below is case-sensitive, so a type
                // stored as "Device" passes the filter without getting a type label.
                if (groupType.equalsIgnoreCase("device") || groupType.equalsIgnoreCase("interface")) {
                    switch (groupType) {
                        case "device":
                            prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.wf.category.device"));
                            break;
                        case "interface": 
                            prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.snapshot.desc.interface"));
                            break;
                    }
                    String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                prop.setProperty("groupType",upperGroupType);
                groupsList.add(prop);  
                }
            }
            } 
        }catch(Exception e){
            e.printStackTrace();
        }
        return groupsList;
    }

    // Builds display Properties for each LOGICALGROUP row like getAllGroups, but fetches status,
    // member count and display name with separate queries per group.
    public ArrayList getGroupPropertyfromDO (DataObject dObj){
        // Today's availability is computed once and reused for every row.
        HashMap availability = getAvailabilityForGroups();
        ArrayList groupsList = new ArrayList();
        try{
            if(!dObj.isEmpty()){
            Iterator itr = dObj.getRows("LOGICALGROUP");
            while (itr.hasNext()) {
                Properties prop = new Properties();
				Row r = (Row)itr.next();
				String id=String.valueOf(r.get("GROUPID"));
                String name=(String) r.get("NAME");
                String desc=(String) r.get("DESCRIPTION");
                // getGroupStatus returns 0 when the group has no ManagedObject row.
                String status = String.valueOf(getGroupStatus(name));
                String groupType=(String) r.get("GROUPTYPE");
                // Member count is the number of mapping rows that also have a ManagedObject, from
                // the same inner join getGroupDO(long, String) uses.
                DataObject dObj1 = getGroupDO(Long.parseLong(id),getTableNamefromType(groupType));
                int count = dObj1.size(getTableNamefromType(groupType));
                // A size of -1 is treated as 0.
                if(count == -1){ count = 0;}
                prop.setProperty(groupType+"_Count",String.valueOf(count));
                prop.setProperty("count",String.valueOf(count));
                prop.setProperty("groupID",id);
                prop.setProperty("groupName",name);
                if (desc != null && !desc.equalsIgnoreCase("NULL") && !desc.equalsIgnoreCase("")) prop.setProperty("description", desc);
                else prop.setProperty("description", NmsUtil.GetString("webclient.logicalgroup.nodescription"));
                prop.setProperty("status",status);
                if(status.equals("7")){ 
                    prop.put("statusLabel",NmsUtil.GetString("webclient.map.view.unmanaged"));
                }
                else{ 
                    prop.setProperty("statusLabel",NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(status))));
                }
                prop.setProperty("statusImg","/images/devices/status"+Integer.parseInt(status)+".gif");
                
                // Display name comes from a per-group ManagedObject query by NAME.
                prop.setProperty("groupDisplayName",getDisplayName(name));
                switch (groupType) {
                    case "group":
                        prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.audit.logicalgroup"));
                        break;
                    case "device": 
                        prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.wf.category.device"));
                        break;
                    case "interface": 
                        prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.snapshot.desc.interface"));
                        break;
                }
                String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                prop.setProperty("groupType",upperGroupType);
                prop.setProperty("availability", (availability == null || availability.isEmpty() || !availability.containsKey(name)) ? "NA" : String.valueOf(availability.get(name)));
                groupsList.add(prop);    
            }
            } 
        }catch(Exception e){
            e.printStackTrace();
        }
        return groupsList;
    }

    // Reads the STATUS of the ManagedObject with this NAME; 0 when there is no such row or the
    // query fails.
    public int getGroupStatus(String name){
        int status = 0;
        try{
            Criteria crit = new Criteria(new Column("ManagedObject", "NAME"),(Object)name,QueryConstants.EQUAL);//NO I18N
            SelectQueryImpl getStatusSQI = new SelectQueryImpl(new Table("ManagedObject"));//NO I18N
            getStatusSQI.addSelectColumn(new Column("ManagedObject","*"));//NO I18N
            getStatusSQI.setCriteria(crit);
            DataObject getStatusDO = DataAccess.get(getStatusSQI);//NO I18N
            if(getStatusDO != null && !getStatusDO.isEmpty()){
                status = (int)getStatusDO.getFirstValue("ManagedObject","STATUS");
            } 
        }catch(Exception e){
            e.printStackTrace();
        }   
        return status;
    }

    // Maps a group type to its mapping table: "device", "interface" and "group" map to the three
    // LOGICALGROUPTO tables, any other string to "". A null type throws NullPointerException from
    // the switch.
    public String getTableNamefromType(String groupType){
        String tableName = "";
        switch (groupType) {
            case "device":
                tableName = "LOGICALGROUPTODEVICE";//NO I18N
                break;
            case "interface":
                tableName = "LOGICALGROUPTOINTERFACE";//NO I18N
                break;
            case "group":
                tableName = "LOGICALGROUPTOSUBGROUP";//NO I18N
                break;
        }
        return tableName;
    }

    // Returns the mapping rows of one group joined to the members' ManagedObject rows, or null
    // when the query throws (an unknown type's empty table name does this).
    public DataObject getGroupDO(long groupID,String tableName) {
        try{
			SelectQueryImpl getGroupSQI = new SelectQueryImpl(new Table(tableName));
            getGroupSQI.addSelectColumn(new Column(tableName,"*"));
            getGroupSQI.addSelectColumn(new Column("ManagedObject","*"));
            Criteria crit = new Criteria(new Column(tableName,"GROUPID"),groupID,QueryConstants.EQUAL);//NO I18N
            getGroupSQI.setCriteria(crit);
            // Inner join on MOID, so mapping rows whose member no longer has a ManagedObject are
            // left out.
            Join join = new Join(tableName,"ManagedObject",new String[] {
                "MOID"//NO I18N
            }, new String[] {
                "MOID"//NO I18N
            }, Join.INNER_JOIN);
            getGroupSQI.addJoin(join);
            DataObject getGroupDO = DataAccess.get(getGroupSQI);//NO I18N
            return getGroupDO;
		} catch (Exception e) {
            e.printStackTrace();
		}
        return null;
	}

    // Returns the GROUPID for a group NAME, or 0 when none exists.
    public long getGroupId(String groupName) {
        long groupid=0;
        try{
			SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            getGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP","NAME"),(Object)groupName,QueryConstants.EQUAL);//NO I18N
            getGroupIdSQI.setCriteria(crit);
            DataObject getGroupIdDO = DataAccess.get(getGroupIdSQI);//NO I18N
            if(getGroupIdDO != null && !getGroupIdDO.isEmpty()){
                groupid = (long)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPID");
            } 
		} catch (Exception e) {
            e.printStackTrace();
		}
        return groupid;
	}

    // Returns "groupId" (Long) and "groupType" for a group NAME; the Properties stay empty when
    // the group is not found.
    public Properties getGroupProperties(String groupName) {
        Properties groupProp=new Properties();
        long groupid=0;
        try{
			SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            getGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP","NAME"),(Object)groupName,QueryConstants.EQUAL);//NO I18N
            getGroupIdSQI.setCriteria(crit);
            DataObject getGroupIdDO = DataAccess.get(getGroupIdSQI);//NO I18N
            if(getGroupIdDO != null && !getGroupIdDO.isEmpty()){
                groupProp.put("groupId",(long)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPID"));
                groupProp.put("groupType",(String)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPTYPE"));//NO I18N
            } 
		} catch (Exception e) {
            e.printStackTrace();
		}
        return groupProp;
	}

    // Returns the DISPLAYNAME of the ManagedObject with this NAME; "" when the query throws.
    public String getDisplayName(String moName) {
        String displayName = "";
        try{
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject","*"));
            Criteria crit = new Criteria(new Column("ManagedObject","NAME"),moName,QueryConstants.EQUAL);//NO I18N
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);//NO I18N
            displayName = (String)addGroupIdDO.getFirstValue("ManagedObject","DISPLAYNAME");
		} catch (Exception e) {
            e.printStackTrace();
		}
        return displayName;
	}

    // Same lookup by MOID.
    public String getDisplayName(long groupId) {
        String displayName = "";
        try{
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject","*"));
            Criteria crit = new Criteria(new Column("ManagedObject","MOID"),(Object)groupId,QueryConstants.EQUAL);//NO I18N
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);//NO I18N
            displayName = (String)addGroupIdDO.getFirstValue("ManagedObject","DISPLAYNAME");
		} catch (Exception e) {
            e.printStackTrace();
		}
        return displayName;
	}

    // Looks up the group's type, then lists its members from the matching mapping table.
    public ArrayList getLogicalGroupMembersList(String groupName) {
        String groupType = getGroupType(groupName);
        ArrayList groupMemberList =  getMembersFromMappingTable(groupName,getTableNamefromType(groupType),groupType);//No I18N
		return groupMemberList;
	}

    // Returns GROUPTYPE for a group NAME, or "" when not found.
    public String getGroupType(String groupName) {
        String groupType = "";
		try{
			SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
			getGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP","NAME"),(Object)groupName,QueryConstants.EQUAL);//NO I18N
			getGroupIdSQI.setCriteria(crit);
			DataObject getGroupIdDO = DataAccess.get(getGroupIdSQI);//NO I18N
			if(getGroupIdDO != null && !getGroupIdDO.isEmpty()){
                groupType = (String)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPTYPE");//NO I18N
			} 
		} catch (Exception e) {
            e.printStackTrace();
		}
        return groupType;
	}

    // Returns GROUPTYPE for a GROUPID, or "" when not found.
    public String getGroupType(long groupID) {
        String groupType = "";
		try{
			SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
			getGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP","GROUPID"),(Object)groupID,QueryConstants.EQUAL);//NO I18N
			getGroupIdSQI.setCriteria(crit);
			DataObject getGroupIdDO = DataAccess.get(getGroupIdSQI);//NO I18N
			if(getGroupIdDO != null && !getGroupIdDO.isEmpty()){
                groupType = (String)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPTYPE");//NO I18N
			} 
		} catch (Exception e) {
            e.printStackTrace();
		}
        return groupType;
	}

	// Loads the mapping rows of the named group with three joins: its own LOGICALGROUP row, each
	// member's ManagedObject, and, under the alias LogicalGroupTypeObject, the member's
	// LOGICALGROUP row when the member is itself a group. Returns null on an exception.
	public DataObject getMembersDO(String groupName, String tableName) throws Exception {
		try {
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table(tableName));
			addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
			addGroupIdSQI.addSelectColumn(new Column(tableName, "*"));
			addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
			addGroupIdSQI.addSelectColumn(new Column("LogicalGroupTypeObject", "*"));
			// This join supplies the LOGICALGROUP.NAME the criteria below filters on.
			addGroupIdSQI.addJoin(new Join(tableName, "LOGICALGROUP", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.LEFT_JOIN));
			addGroupIdSQI.addJoin(new Join(tableName, "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
			// MOID to GROUPID works because a group's MOID equals its GROUPID; for device or
			// interface members this left join finds nothing.
			addGroupIdSQI.addJoin(new Join(new Table(tableName), new Table("LOGICALGROUP", "LogicalGroupTypeObject"), new String[]{"MOID"}, new String[]{"GROUPID"}, Join.LEFT_JOIN));
			Criteria crit = new Criteria(new Column("LOGICALGROUP", "NAME"), groupName, QueryConstants.EQUAL);
			addGroupIdSQI.setCriteria(crit);
			DataObject dObj = DataAccess.get(addGroupIdSQI);
			return dObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Builds one Properties per member with name, display name, localised type label, status
	// number and text, MOID and capitalised group type. Interface members get type, source and
	// parent name from getTypeOfInterface, and members without that data are dropped.
	public ArrayList getMembersFromMappingTable(String groupName, String tableName, String groupType) {
		ArrayList memberMOIDList = new ArrayList();
		HashMap interfaceMOIDPropList = new HashMap();
		String interfaceList = "";
		try {
			DataObject getGroupDO = getMembersDO(groupName, tableName);
			// A null data object throws here, and the exception path returns the empty list.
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
					// For members that are groups, devicetype is replaced by that group's own
					// type; the type label written below depends on the containing group's type
					// instead.
					if (devicetype.equalsIgnoreCase("LogicalGroup")) {
						Criteria crit = new Criteria(new Column("LogicalGroupTypeObject", "GROUPID"),id, QueryConstants.EQUAL);
						Iterator itr = getGroupDO.getRows("LogicalGroupTypeObject", crit);
						while (itr.hasNext()) {
							Row gRow = (Row) itr.next();
							Row r1 = getGroupDO.getFirstRow("LogicalGroupTypeObject", gRow);
							devicetype = (String) r1.get("GROUPTYPE");
						}
					}
					// The "type" label follows groupType, the type of the group being listed.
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
					// The status string is converted to int, so a member whose STATUS is missing
					// throws and ends the loop.
					prop.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(status))));
					prop.put("moid", id);//No I18N
					String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
					prop.put("groupType", upperGroupType);
					memberMOIDList.add(prop);

					// Interface names are collected as ",a,b" for the follow-up query.
					if (groupType.equals("interface")) {
						interfaceList += "," + moName;
					}
				}
			}
			// Device groups and groups of groups are done here; only interface groups need the
			// extra lookup.
			if(interfaceList.equalsIgnoreCase("")) {	
				return memberMOIDList;
			}
			// substring(1) drops the leading comma before the names are split again.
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
		// Returns display Properties for a single MOID; for groupType "group" the ManagedObject is
		// joined to LOGICALGROUP so the type can come from GROUPTYPE. Empty when the MOID does not
		// exist.
		Properties prop = new Properties();
		try {
			Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), moid, QueryConstants.EQUAL);
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
			addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));

			// For "group" the join is an inner join, so a MOID with no LOGICALGROUP row returns
			// nothing.
			if (groupType.equals("group")) {
				addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
				Join join1 = new Join("ManagedObject", "LOGICALGROUP", new String[]{"MOID"}, new String[]{"GROUPID"}, Join.INNER_JOIN);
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
					// A group's "type" is its own GROUPTYPE; other MOIDs keep the ManagedObject
					// TYPE column.
					if(groupType.equalsIgnoreCase("group")) {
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
		// Returns interface NAME mapped to Properties with "type" (interface template name),
		// "source" (the IpAddress PARENTNODE) and "parentName" (that parent's display name).
		// Interfaces missing any of the joined rows are absent.
		HashMap interfaceList = new HashMap();
		String query = "select InterfaceDefinitionTemplate.NAME,IpAddress.PARENTNODE,ManagedObject.DISPLAYNAME,SnmpInterface.NAME from SnmpInterface inner join InterfaceDefinitionTemplate on InterfaceDefinitionTemplate.TYPEID=SnmpInterface.PHYSMEDIA inner join IpAddress on IpAddress.NAME=SnmpInterface.NAME inner join ManagedObject on ManagedObject.NAME=IpAddress.PARENTNODE where SnmpInterface.NAME IN ( ";
		String[] memberarray = members.split(",");
		String subQuery = "";
		// One placeholder per name, joined with commas after the leading one is cut: three names
		// give "?,?,?".
		for (int i = 0; i < memberarray.length; i++) {
			subQuery = subQuery + ","+"?";
		}
		if(!subQuery.equals("")) {
			query += subQuery.substring(1)+")";
		}
		// The statement is fetched from the relapi pool and returned in the finally block.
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
					// The fourth column, SnmpInterface.NAME, is the map key so members can be
					// matched by name.
					String moNAme = rs.getString(4);
					prop.put("type", rs.getString(1));
					prop.put("source", rs.getString(2));
					prop.put("parentName", rs.getString(3));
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
		// Merges the interface details into each member Properties in place and returns only
		// members found in interfaceMOIDPropList, keeping their original order.
		ArrayList propList = new ArrayList();
		for (int i = 0; i < memberMOIDList.size(); i++) {
			Properties prop = (Properties) memberMOIDList.get(i);
			String moName = (String) prop.get("name");
			if (interfaceMOIDPropList.containsKey(moName)) {
				Properties intfprop = (Properties) interfaceMOIDPropList.get(moName);
				// putAll overwrites any same-named keys; the member's "type" label is replaced by
				// the interface template name.
				prop.putAll(intfprop);
				propList.add(prop);
			}
		}
		return propList;
	}

	// Applies an edit to an existing group: resolves members, recomputes status and state, updates
	// the topology object, rewrites mapping and alert rows, refreshes caches and maintenance
	// links. Returns 0 or an error code; the checked-out object is unlocked in the finally block
	// on every path.
	public int updateLogicalGroup(Properties groupProps, JSONObject json) {
		LogicalGroupObject logicalGroupObject = null;
		ArrayList groupMembersMOIDList = new ArrayList();
		int proceed=0;
		try {
			String groupElements = null;

			// As in addLogicalGroup, 1 reads the chosen names under the group type's key; any
			// other selection type evaluates the rules now.
			if (String.valueOf(((Integer)groupProps.get("selectionType")).intValue()).equals("1")) {
				groupElements = groupProps.getProperty((String) groupProps.get("groupType"));
			} else {
				groupElements = getAllMembersForCriteria(groupProps);
			}

			// Enforces the same member limit as creation before anything is locked.
			if (groupElements != null) {
				String[] elementsArr = groupElements.split(",");
				if (( groupElementCount != -1L) && (elementsArr.length > groupElementCount)) {
					proceed = 7507;
					return proceed;
				}
			}
			String name = (String) groupProps.get("groupName");
			// checkOut locks the topology object for editing; a group that is not found returns
			// the current code, 0, without changes.
			logicalGroupObject = (LogicalGroupObject)topoAPI.checkOut(name, 5);
			if(logicalGroupObject == null){
				return proceed;			
			}
			String displayName = logicalGroupObject.getDisplayName();
			long groupId = logicalGroupObject.getMoID();
			// Device and interface names in groupProps must all exist; otherwise 7501 or 7500 is
			// returned before any change.
			proceed = validateJsonObject(groupProps);
			if(proceed!=0) {
				return proceed;
			}
			// Removes pollInterval, description and isEnabled from groupProps while building the
			// object's new properties.
			Properties props = configureUpdateProps(name, groupProps);
			int oldStatus = logicalGroupObject.getStatus(); 
			int oldstate = logicalGroupObject.getState();
			
			// Status notification members default to all resolved members when none are given.
			String selectedMembers = (groupProps.getProperty(("selectedMembers")) == null) ? groupElements : groupProps.getProperty(("selectedMembers"));

			// Same start values and minimum rules as creation: status is the lowest member status,
			// state is 2 if any member is in state 2.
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
			// Alert profile lookup for this one group; an empty map means the group has no
			// additional parameters.
			Map alertProps = this.getAlertProps(moidList);
			// With profiles enabled, ALERTCATEGORY and ALERTCOUNT decide the state: enough down
			// members of that category make the group down, otherwise it is forced up with status
			// 5.
			if(alertNotificationProfileEnabled &&  alertProps != null && alertProps.containsKey(groupId)) {
				Properties prop = (Properties) alertProps.get(groupId);
				String alertCategory = (String) prop.get("ALERTCATEGORY");
				int alertCount = Integer.parseInt((String) prop.get("ALERTCOUNT"));
				// Counts selected members of the category that are in state 2; the map is empty
				// when none are.
				Map groupVsStateMap = this.getUpdatedAlertCountvsState(selectedMembers, alertCategory);
				if(groupVsStateMap!= null && !groupVsStateMap.isEmpty()) {
					int currentCount = (Integer)groupVsStateMap.get("CURRENTCOUNT");
					// Example: ALERTCOUNT 3 with four down members of the category meets the
					// threshold, so state becomes 2 and status comes from the profile query.
					if(currentCount >= alertCount) {
						 state = (Integer)groupVsStateMap.get("CURRENTSTATE");
						 status = getMinElementStatusofAlertProfile(groupId,alertCategory,alertCount,selectedMembers);
						 // The profile status is collapsed: any value other than 5 is written as
						 // 1.
						 if(status != 5 ) {
							 status = 1;
						 }
					}else {
						 // Below the threshold the group is treated as up with status 5, whatever
						 // the plain minimum was.
						 state = 1;
						 status = 5;
					}
				}
			} 
			// With no profile, or a profile with no down members, the plain minimum status and
			// state from above are kept.
			logicalGroupObject.setStatus(status);
			logicalGroupObject.setState(state);
			logicalGroupObject.setProperties(props);
			topoAPI.updateObject(logicalGroupObject, true, false);
			
			// Only a change of state opens or closes a down period; STATE alerts are raised only
			// when the configured alert type is "STATE".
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
			
			
			// Stores the resolved member string under the object's group type so the mapping
			// update sees the same members.
			groupProps.put(logicalGroupObject.getGroupType(), groupElements);
			ArrayList statusNotificationMOListForCache = new ArrayList();
			List updateRemoveList = new ArrayList();
			// Unknown names produce no MOID, so they are not mapped.
			groupMembersMOIDList = getMOidVsMonames(groupElements);
			// Writes the new mapping and alert rows, fills statusNotificationMOListForCache and
			// collects removed MOIDs in updateRemoveList.
			proceed = updateLogicalGroupMapping(groupProps, displayName, logicalGroupObject, json, groupMembersMOIDList,statusNotificationMOListForCache, updateRemoveList);
			String customerID=(String) groupProps.get("customerID");
			String probeID=(String) groupProps.get("probeID");
			// In central MSP mode, with a non-blank probe, ownership is updated with the "true"
			// flag used for edits.
			if(NmsUtil.isMSPCentral && customerID!=null && customerID !=null && probeID!=null && !"".equals(probeID.trim())) {
				CustomerHandler.getInstance().updateSelectedCustomer(name, Long.parseLong(customerID), Long.parseLong(probeID), "true", groupId);//No I18N
			}

			// Caches, alerts and maintenance are touched only after a successful mapping update.
			if(proceed == 0){
				// entriesAddedS1 is set by updateLogicalGroupMembers for manual groups; rule-based
				// groups count as having additions through entriesAddedS2.
				boolean entriesAddedS1 = (groupProps.getProperty("entriesAdded") == null) ? false : Boolean.parseBoolean(groupProps.getProperty("entriesAdded"));
				boolean entriesAddedS2 = (String.valueOf(((Integer)groupProps.get("selectionType")).intValue()).equals("1")) ? false : true;
				boolean entriesRemoved = !updateRemoveList.isEmpty();

				//Place to update only during edit
				String memberNames = (String) groupProps.get((String) groupProps.get("groupType")); 
				// groupProps still holds the member string under the type key here, set above; it
				// is replaced by the MOID list a few lines below.
				String[] member = memberNames.split(",");
				ArrayList groupMembersMONames = new ArrayList();
				for(int i =0;i<member.length;i++){
					groupMembersMONames.add(member[i]);
				}
				
				// The cache entry gets the object's status, state and enabled flag as set above.
				groupProps.put("status", logicalGroupObject.getStatus());
				groupProps.put("state", logicalGroupObject.getState());
				groupProps.put("isEnabled", logicalGroupObject.getIsEnabled());
				groupProps.put("groupID", groupId);
				// Groups of groups recompute their descendant device and interface groups before
				// being cached again.
				if(((String) groupProps.get("groupType")).equals("group")) {
					getAllChildGroupsList(groupProps,(Long) groupProps.get("groupID"));//No I18N
				} 
				groupProps.put((groupProps.get("groupType")+"_Names"), groupMembersMONames);//No I18N
				groupProps.put((String) groupProps.get("groupType"), groupMembersMOIDList);
				groupProps.put("selectedMembers", statusNotificationMOListForCache);
				// The name-keyed entries are updated first, then the old ID-keyed entry is dropped
				// and the new one stored.
				OpmanagerLogicalGroupCache.getInstance().updateGroupInMOvsGroupIDCache(groupMembersMONames, statusNotificationMOListForCache, groupProps, logicalGroupObject);//No I18N 
				OpmanagerLogicalGroupCache.getInstance().deletegroupIDFromCache(groupId);
				OpManagerLogger.printLog(4, name+"[LogicalGroupUtil] Group Properties while updating--> "+groupProps);
				OpManagerLogger.printLog(4, name+"[LogicalGroupUtil] Group status Notification list while updating--> "+statusNotificationMOListForCache);
				OpManagerLogger.printLog(4, name+"[LogicalGroupUtil] Group Member list while updating--> "+groupMembersMOIDList);
				OpmanagerLogicalGroupCache.getInstance().addGroupPropsCache(groupId,groupProps);
				// Updates the parent-side cache for added and removed member groups.
				OpmanagerLogicalGroupCache.getInstance().updateChildGroupsInParentGroup(groupMembersMOIDList,updateRemoveList,groupId,name,1);
				// Reports that depend on group membership are refreshed only when members were
				// added or removed.
				if(entriesAddedS1 || entriesRemoved){
					OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
					reportCache.handleGroupModification(groupId);
				}
				// Generating event for status change
				int status_new = logicalGroupObject.getStatus();
				int state_new = logicalGroupObject.getState();
				String message = MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.severity.change"),NmsUtil.GetString(SeverityInfo.getInstance().getName(oldStatus)), NmsUtil.GetString(SeverityInfo.getInstance().getName(status_new)));
				// A SEVERITY_CHANGE event is raised only when the status changed and the alert
				// type is "STATUS".
				if (oldStatus != status_new && defaultAlertType.equalsIgnoreCase("STATUS")) {
					LogicalGroupUtil.getInstance().generateAlert(groupId, name, status_new, name+"_STATUS", "SEVERITY_CHANGE", message);
				}
				
				//Adding or removing elements from DTG
				String groupType = (String) groupProps.get("groupType");
				// Removed interfaces are also taken out of widgets; interface groups get no
				// maintenance update.
				if("interface".equals(groupType)) {
					//This is to remove the removed interfaces from the widgets
					if(entriesRemoved)
						GroupUserUtil.getInstance().removeWidgetIntfs(updateRemoveList);
				}
				// Other group types update maintenance links when anything was added or removed,
				// or the group is rule-based.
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
				// Reloads discovery rule sets because the group's rules may have changed.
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
		// Builds the object properties for an edit and removes the consumed entries from props.
		// Unlike creation, a description is copied even when empty, so clearing a description is
		// possible.
		Properties groupProp = new Properties();
		// Minutes are converted to seconds: "15" becomes "900".
		if ((props.get("groupPollInterval")) != null && !(props.get("groupPollInterval")).equals("")) {
			int poll = (Integer.parseInt((String) props.get("groupPollInterval")) * 60);
			groupProp.setProperty("pollInterval", String.valueOf(poll));
			props.remove("groupPollInterval");
		}

		if ((props.get("description")) != null) {
			groupProp.setProperty("description", (String) props.get("description"));
			props.remove("description");
		}

		// isEnabled must be a Boolean in props; it is copied as "true" or "false" and then
		// removed.
		if (String.valueOf(((Boolean)props.get("isEnabled")).booleanValue()) != null) {
			if ((props.get("isEnabled")).equals("")) {
				groupProp.setProperty("isEnabled", "true");
			} else {
				groupProp.setProperty("isEnabled", String.valueOf(((Boolean)props.get("isEnabled")).booleanValue()));
			}
			props.remove("isEnabled");
		}
		// groupType is copied but left in props, because later steps read it.
		if ((props.get("groupType")) != null && !(props.get("groupType")).equals("")) {
			groupProp.setProperty("groupType", (String) props.get("groupType"));
		}
		return groupProp;
	}


	// Releases a lock taken by topoAPI.checkOut; a null object, from a failed checkOut, is
	// ignored.
	protected void unlockTopo(ManagedObject mObj) {
		try {
			if (mObj != null) {
				topoAPI.unlock(mObj);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    // Rewrites membership for an edit and returns 0 or an error code. Manual groups apply a
    // row-by-row difference to the existing mapping rows; rule-based groups delete all mapping
    // rows and re-evaluate. Alert rows are then replaced, and an audit entry is written in the
    // finally block.
    public int updateLogicalGroupMapping(Properties groupProps, String displayName, LogicalGroupObject logicalGroupObject, JSONObject js, ArrayList groupMembersMOIDList, ArrayList statusNotificationMOListForCache, List updateRemoveList) {
        int proceed = 0;
        Properties auditProps = new Properties();
        HashMap auditDetailsMap = new HashMap();
        HashMap auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        try {
            // Group ID and type come from the checked-out object, not from groupProps.
            long groupID = logicalGroupObject.getGroupID();
            String groupType = logicalGroupObject.getGroupType();
            DataObject dObj = new WritableDataObject();
            // selectionType 1: members are picked explicitly; otherwise they come from criteria rules
            if (String.valueOf((int) groupProps.get("selectionType")).equals("1")) {
                // Loads the existing mapping rows of the group's own type into the data object
                // that will be updated.
                dObj = getGroupMembersFromMappingTables(groupType, groupID);
                if (groupType.equals("group")) {
                    // Groups of groups repeat the loop and depth checks with the new member names
                    // before any change.
                    proceed = checkallSubGroupsLoop((String) groupProps.get("group"), groupID);
                    if (proceed != 0) {
                        return proceed;
                    }
                }
                // Returns null when the nested check fails; the method then returns without
                // writing.
                dObj = updateLogicalGroupMembers(groupProps, groupID, proceed, dObj, groupMembersMOIDList, updateRemoveList);
                if (dObj == null) {
                    return proceed;
                }
            } else {
                // Rule-based path: the mapping table is cleared and refilled from the rules.
                String logicalForm = (String) groupProps.get("logicalForm");
                Properties rules = (Properties) groupProps.get("ruleSet");
                String tableName = getTableNamefromType(groupType);
                // All mapping rows are deleted first, so the add inside
                // configureMoNamesFromCriteria does not collide with old rows.
                DataAccess.delete(new Criteria(new Column(tableName, "GROUPID"), groupID, QueryConstants.EQUAL));
                proceed = configureMoNamesFromCriteria(rules, groupID, auditDetailsMap, logicalForm, groupType, logicalGroupObject, js, groupProps, groupMembersMOIDList);
                if (proceed != 0) {
                    return proceed;
                }
                // Removed members are found by comparing the cached MOID list with the new one,
                // since the old rows are already gone.
                Properties prop = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(groupID);
                if (prop != null && !prop.isEmpty()) {
                    List oldMOIDList = (ArrayList) prop.get(groupType);
                    for (int i = 0; i < oldMOIDList.size(); i++) {
                        if (!groupMembersMOIDList.contains(oldMOIDList.get(i))) {
                            updateRemoveList.add(oldMOIDList.get(i));
                        }
                    }
                }
            }
            // For rule-based groups the data object is the empty one created above, so this update
            // writes nothing.
            if (dObj != null) {
                DataAccess.update(dObj);
                // Alert rows are deleted and rebuilt from the new selected members, which also
                // refills the cache list.
                DataAccess.delete(new Criteria(new Column("LOGICALGROUPMEMBERTOALERT", "GROUPID"), groupID, QueryConstants.EQUAL));
                setAlertConditionForGroup(groupProps, groupID, statusNotificationMOListForCache);
                auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.update.success") + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.update.success"), displayName.trim()));
            } else {
                // Reached when dObj is null; the failure audit is written and 5000 returned.
                auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.update.failure") + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.update.failure"), displayName.trim()));
                return 5000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        return proceed;
    }

    // Returns the group's rows from the mapping table of its type, joined to ManagedObject; null
    // when the query throws.
    public DataObject getGroupMembersFromMappingTables(String groupType, long groupID) {
        DataObject dObj = new WritableDataObject();
        dObj = getGroupDO(groupID, getTableNamefromType(groupType));
        return dObj;
    }

    // Checks the "device" and "interface" name strings in groupProps against ManagedObject.
    // Returns 7501 or 7500 on the first failing check and 0 when both pass or are absent.
    public int validateJsonObject(Properties groupProps) {
        int code = 0;
        HashMap auditMap = new HashMap();
        String deviceStr = (String) groupProps.get("device");
        // The device check runs first, so a request with bad devices and bad interfaces returns
        // 7501.
        if ((deviceStr != null) && (!deviceStr.equals(""))) {
            if (validateGroupElementsMickey(deviceStr, auditMap, "device") != 0) {
                return 7501;
            } else {
                code = 0;
            }
        }
        String intfStr = (String) groupProps.get("interface");
        if ((intfStr != null) && (!intfStr.equals(""))) {
            if (validateGroupElementsMickey(intfStr, auditMap, "interface") != 0) {
                return 7500;
            } else {
                code = 0;
            }
        }
        return code;
    }

    // Applies the requested members to dObj table by table. A table with a non-empty name string
    // goes through updateMembers; a table with no names has all its rows deleted and their MOIDs
    // added to updateRemoveList. Returns null only when the nested-group check fails.
    public DataObject updateLogicalGroupMembers(Properties groupProps, long groupid, int proceed, DataObject dObj, ArrayList groupMembersMOIDList, List updateRemoveList) {
        try {
            boolean[] result = new boolean[0];
            String subGroupMembersInGroup = (String) groupProps.get("group");
            // Only the group type's own table has rows in dObj, so the other two tables find
            // nothing to delete.
            if ((subGroupMembersInGroup != null) && (!subGroupMembersInGroup.equals(""))) {
                proceed = checkallSubGroupsLoop(subGroupMembersInGroup, groupid);
                if (proceed != 0) {
                    dObj = null;
                    return dObj;
                }
                // The proceed parameter is only a local copy; the caller learns of failure from
                // the null return.
                result = updateMembers("LOGICALGROUPTOSUBGROUP", subGroupMembersInGroup, groupid, dObj, groupMembersMOIDList, updateRemoveList);
            } else {
                // Empty name string: every existing sub group row is removed.
                Iterator groupRow = dObj.getRows("LOGICALGROUPTOSUBGROUP");
                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    updateRemoveList.add(r1.get("MOID"));
                    dObj.deleteRow(r1);
                }
            }
            // The same MOID list is passed for each table; it holds the members of the group's one
            // type.
            String deviceMembersInGroup = (String) groupProps.get("device");
            if ((deviceMembersInGroup != null) && (!deviceMembersInGroup.equals(""))) {
                result = updateMembers("LOGICALGROUPTODEVICE", deviceMembersInGroup, groupid, dObj, groupMembersMOIDList, updateRemoveList);
            } else {
                Iterator groupRow = dObj.getRows("LOGICALGROUPTODEVICE");
                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    updateRemoveList.add(r1.get("MOID"));
                    dObj.deleteRow(r1);
                }
            }
            String interfaceMembersInGroup = (String) groupProps.get("interface");
            if ((interfaceMembersInGroup != null) && (!interfaceMembersInGroup.equals(""))) {
                result = updateMembers("LOGICALGROUPTOINTERFACE", interfaceMembersInGroup, groupid, dObj, groupMembersMOIDList, updateRemoveList);
            } else {
                Iterator groupRow = dObj.getRows("LOGICALGROUPTOINTERFACE");
                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    updateRemoveList.add(r1.get("MOID"));
                    dObj.deleteRow(r1);
                }
            }
            // entriesAdded reflects the last table that went through updateMembers.
            if (result.length == 2) {
                groupProps.setProperty("entriesAdded", String.valueOf(result[1]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObj;
    }

    // Makes the rows of tableName in dObj match groupMembersMOIDList. Example: existing MOIDs
    // {1,2,3} and wanted {2,3,4} delete the row for 1, add a row for 4 and return {true, true}.
    // Element 0 is set true on every return and element 1 tells whether any row was added.
    public boolean[] updateMembers(String tableName, String typeBasedMoMembers, long groupId, DataObject dObj, ArrayList groupMembersMOIDList, List updateRemoveList) {
        boolean[] result = new boolean[]{false, false};
        try {
            // A copy, so removing matched MOIDs below does not alter the caller's list.
            ArrayList groupMemberMOList = new ArrayList();
            ArrayList groupMemberDeleteMOList = new ArrayList();
            String[] deviceMembersID = typeBasedMoMembers.split(",");
            // The names string is split but not used; the wanted set comes from the MOID list.
            List deviceMembersList = groupMembersMOIDList;
            Iterator itr = deviceMembersList.iterator();
            while (itr.hasNext()) {
                groupMemberMOList.add(itr.next());
            }
            Row addGrouprow = null;
            // Rows are collected first and deleted after the loop, so the data object is not
            // changed while its rows are being iterated.
            Iterator groupRow = dObj.getRows(tableName);
            while (groupRow.hasNext()) {
                Row r1 = (Row) groupRow.next();
                long deviceId = (long) r1.get("MOID");
                // A row whose MOID is not wanted is removed; MOIDs must be Long for contains to
                // match.
                if (!groupMemberMOList.contains(deviceId) || groupMemberMOList.isEmpty()) {
                    groupMemberDeleteMOList.add(r1);
                    continue;
                }
                // Removing a wanted MOID that already has a row leaves only new MOIDs in the list;
                // the cast removes the Long by value, not by index.
                groupMemberMOList.remove((Object) deviceId);
            }
            for (Object deleteMO : groupMemberDeleteMOList) {
                Row r = (Row) deleteMO;
                updateRemoveList.add(r.get("MOID"));
                dObj.deleteRow(r);
            }
            // Anything left is a new member and gets a new row.
            if (!groupMemberMOList.isEmpty()) {
                result[1] = true;
            }
            Iterator itr1 = groupMemberMOList.iterator();
            while (itr1.hasNext()) {
                long id = (long) itr1.next();
                addGrouprow = new Row(tableName);
                addGrouprow.set("MOID", id);
                addGrouprow.set("GROUPID", groupId);
                dObj.addRow(addGrouprow);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result[0] = true;
        return result;
    }

    // Builds the group snapshot data: without a "snapType" request parameter it includes dashboard
    // availability and the summary properties; with one, only the basic snapshot properties.
    public Map getGroupSnapShotProps(String groupName, String period, HttpServletRequest request, HttpServletResponse response, String category) {
        HashMap summaryList = new HashMap();
        try {
            if (request.getParameter("snapType") == null) {
                summaryList.put("DashBoardDetails", APIUtil.getInstance().getAvailabilityDashboardData(period, groupName, request, response, null));
                summaryList.put("GroupDetails", getGroupPropsForSummary(groupName));
            } else {
                summaryList.put("GroupDetails", getGroupPropsForSnapshot(groupName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return summaryList;
    }

    // Counts the group's alerts with SEVERITY below 5 whose SOURCE is a member name or the group
    // name itself. Each alert ID is grouped once, so an alert joined to several member rows
    // through the OR is counted once.
    public int getGroupAlertCount(String groupName, String groupType) {
        int alertCount = 0;
        String tableName = getTableNamefromType(groupType);
        // The table name is spliced in from getTableNamefromType's fixed names; only the group
        // name is bound.
        String query = "select count(*) from (select count(Alert.ID) as Names from Alert inner join ManagedObject on  ManagedObject.NAME=Alert.SOURCE or Alert.SOURCE =? inner join " + tableName + " on " + tableName + ".MOID=ManagedObject.MOID inner join LOGICALGROUP on LOGICALGROUP.GROUPID=" + tableName + ".GROUPID where LOGICALGROUP.NAME=?  and Alert.SEVERITY <5  group by Alert.ID) as count";
        int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // Both placeholders take the group name: the first matches the group's own alerts, the
            // second selects the group.
            preparedStmt.setString(1, groupName);
            preparedStmt.setString(2, groupName);
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            if (rs != null) {
                if (rs.next()) {
                    alertCount = rs.getInt(1);
                } else if (rs.next()) {
                    alertCount = rs.getInt(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        return alertCount;
    }

    // Counts distinct members of the named group whose ManagedObject STATUS is below 5.
    public int getGroupMemberStatusCount(String groupName, String groupType) {
        int otherStatusCount = 0;
        String tableName = getTableNamefromType(groupType);
        // The inner GROUP BY NAME gives one row per member, and the outer count counts those rows.
        String query = "select count(*) from (select ManagedObject.NAME as Names from  ManagedObject inner join " + tableName + " on " + tableName + ".MOID=ManagedObject.MOID inner join LOGICALGROUP on LOGICALGROUP.GROUPID=" + tableName + ".GROUPID where LOGICALGROUP.NAME=?  and ManagedObject.STATUS <5  group by ManagedObject.NAME) as count";
        int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, groupName);
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            if (rs != null) {
                if (rs.next()) {
                    otherStatusCount = rs.getInt(1);
                } else if (rs.next()) {
                    otherStatusCount = rs.getInt(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        return otherStatusCount;
    }

    // Returns [alert count, member count] from one query, or an empty list if no row comes back.
    // Both use DISTINCT, and the member count only includes members with STATUS below 5 that
    // joined to an alert below severity 5.
    public List getGroupAlertCountAndMemberStatusCount(String groupName, String groupType) {
        List<Integer> alertAndStatusCountList = new ArrayList<>();
        ArrayList psStmtValues = null;
        ArrayList<Integer> psStmtValTypes = null;
        String tableName = getTableNamefromType(groupType);
        // The join matches alerts on member names or on the group's own name, like
        // getGroupAlertCount.
        String query = "select count(DISTINCT Alert.ID) as alertCount ,count(DISTINCT  ManagedObject.NAME) as statusCount from Alert inner join ManagedObject on  ManagedObject.NAME=Alert.SOURCE or Alert.SOURCE =? inner join " + tableName + " on " + tableName + ".MOID=ManagedObject.MOID inner join LOGICALGROUP on LOGICALGROUP.GROUPID=" + tableName + ".GROUPID where LOGICALGROUP.NAME=?  and Alert.SEVERITY <5 and ManagedObject.STATUS <5  ";
        psStmtValues = new ArrayList<>();
        psStmtValTypes = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            psStmtValues.add(groupName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(groupName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            TopoDBUtil.getInstance();
            rs = TopoDBUtil.getResultSet(ps, query, psStmtValues, psStmtValTypes);
            // An aggregate query returns one row, so a successful run gives both counts.
            if (rs.next()) {
                alertAndStatusCountList.add(rs.getInt(1));
                alertAndStatusCountList.add(rs.getInt(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return alertAndStatusCountList;
    }

    // Builds display properties for one group, plus member count, alert count and the count of
    // members below status 5.
    public Properties getGroupProps(String groupName) {
        Properties prop = new Properties();
        // PolledData is in FROM with no join condition, which repeats the group row once per
        // PolledData row; GROUP BY folds those repeats back to one row.
        String query = "select LogicalGroup.NAME,LogicalGroup.GROUPID,LogicalGroup.GROUPTYPE,LogicalGroup.DESCRIPTION,ManagedObject.DISPLAYNAME,ManagedObject.POLLINTERVAL,ManagedObject.STATUS FROM LOGICALGROUP,ManagedObject,PolledData where ManagedObject.NAME=? and LogicalGroup.NAME=? group by LogicalGroup.NAME,LogicalGroup.GROUPID,LogicalGroup.GROUPTYPE,LogicalGroup.DESCRIPTION,ManagedObject.DISPLAYNAME,ManagedObject.POLLINTERVAL,ManagedObject.STATUS";
        int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, groupName);
            preparedStmt.setString(2, groupName);
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            if (rs != null) {
                // Each row rewrites the same keys, so the last row's values are kept.
                while (rs.next()) {
                    String id = rs.getString(2);
                    String groupType = rs.getString(3);
                    String status = rs.getString(7);
                    prop.put("groupName", rs.getString(1));
                    prop.put("groupID", id);
                    // "device" becomes "Device" for display.
                    String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                    prop.put("groupType", upperGroupType);
                    String desc = rs.getString(4);
                    if (desc != null && !desc.equalsIgnoreCase("NULL") && !desc.equalsIgnoreCase("")) {
                        prop.put("description", desc);
                    } else {
                        prop.put("description", "No Description");
                    }
                    prop.put("groupDisplayName", rs.getString(5));
                    prop.put("status", status);
                    if (status.equals("7")) {
                        prop.put("statusLabel", NmsUtil.GetString("webclient.map.view.unmanaged"));
                    } else {
                        prop.put("statusLabel", NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(status))));
                    }
                    prop.put("statusImg", "/images/devices/status" + Integer.parseInt(status) + ".gif");
                    // The member count uses a second query on the mapping table, joined to
                    // ManagedObject.
                    DataObject dObj1 = getGroupDO(Long.parseLong(id), getTableNamefromType(groupType));
                    int count = 0;
                    if (dObj1 != null) {
                        count = dObj1.size(getTableNamefromType(groupType));
                    }
                    // A size of -1 is stored as 0.
                    if (count == -1) {
                        count = 0;
                    }
                    switch (groupType) {
                        case "group":
                            prop.setProperty("displayGroupType", NmsUtil.GetString("webclient.audit.logicalgroup"));
                            break;
                        case "device":
                            prop.setProperty("displayGroupType", NmsUtil.GetString("webclient.wf.category.device"));
                            break;
                        case "interface":
                            prop.setProperty("displayGroupType", NmsUtil.GetString("webclient.snapshot.desc.interface"));
                            break;
                    }
                    // The key joins the raw and capitalised type: "device" gives
                    // "deviceDevice_Count".
                    prop.put(groupType + upperGroupType + "_Count", String.valueOf(count));
                    prop.put("count", String.valueOf(count));
                    // Interface groups count alerts through getGroupAlerts, which matches
                    // interface alerts by entity; other types use the SQL count.
                    if (groupType.equals("interface")) {
                        List groupAlertMap = getGroupAlerts(Long.parseLong(id), groupType, groupName);
                        prop.put("alertCount", groupAlertMap.size());
                    } else {
                        prop.put("alertCount", getGroupAlertCount(groupName, groupType));
                    }
                    // Counts the members whose STATUS is below 5.
                    prop.put("statusChangeCount", getGroupMemberStatusCount(groupName, groupType));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        return prop;
    }

    // Summary variant of getGroupProps that gets the member count from the same query; a group
    // with no mapping rows returns no row, so the Properties stay empty.
    public Properties getGroupPropsForSummary(String groupName) {
        Properties prop = new Properties();
        String groupType = getGroupType(groupName);
        String tableName = getTableNamefromType(groupType);
        // count(GROUPID) over the inner join to the mapping table counts member rows per group.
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
            
            // One group name gives at most one grouped row.
            if (rs != null) {
                while (rs.next()) {
                    String id = rs.getString(2);
                    groupType = rs.getString(3);
                    String status = rs.getString(6);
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
                    prop.put("status", status);
                    if (status.equals("7")) {
                        prop.put("statusLabel",NmsUtil.GetString("webclient.map.view.unmanaged"));
                    } else {
                        prop.put("statusLabel", NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(status))));
                    }
                    prop.put("statusImg", "/images/devices/status" + Integer.parseInt(status) + ".gif");

                    // Column 7 is the member count from the inner join.
                    int count = rs.getInt(7);
                    switch (groupType){
                        case "group":prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.audit.logicalgroup"));
                            break;
                        case "device":prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.wf.category.device"));
                            break;
                        case "interface": prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.snapshot.desc.interface"));
                            break;      
                    }
                    // Same key form as getGroupProps: "interface" gives
                    // "interfaceInterface_Count".
                    prop.put(groupType + upperGroupType + "_Count", String.valueOf(count));
                    prop.put("count", String.valueOf(count));

                    // Interface groups take separate alert and member-status counts; other types
                    // take both from one query.
                    if (groupType.equals("interface")) {
                        List groupAlertMap = getGroupAlerts(Long.parseLong(id), groupType, groupName);
                        prop.put("alertCount", groupAlertMap.size());
                        prop.put("statusChangeCount", getGroupMemberStatusCount(groupName, groupType));
                    } else {
                        List alertAndStatusCountList = new ArrayList();
                        alertAndStatusCountList = getGroupAlertCountAndMemberStatusCount(groupName, groupType);
                        // The two counts are set only when the combined query returned a row.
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

    // Returns only name, ID, capitalised type, description and display name for one group; no
    // counts are computed.
    public Properties getGroupPropsForSnapshot(String groupName) {
        Properties prop = new Properties();
        // Inner join on NAME, so a LOGICALGROUP row without a ManagedObject gives empty
        // Properties.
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


    // Looks up the group's ID and type by name and returns its alerts; the name must exist in
    // LOGICALGROUP, because a missing groupId throws when unboxed.
    public List getGroupAlerts(String groupName) {
        Properties prop = getGroupProperties(groupName);
        long groupID = (Long) prop.get("groupId");
        String groupType = (String) prop.get("groupType");
        List groupAlertMap = getGroupAlerts(groupID, groupType, groupName);
        return groupAlertMap;
    }

    // Returns Properties for the group's open alerts. Device groups and groups of groups query
    // Alert for members and the group; interface groups match interface alerts by entity and then
    // add the group's own alerts. A group with no mapping rows returns an empty list.
    public List getGroupAlerts(long groupID, String groupType, String groupName) {
        List groupAlertMap = new ArrayList();
        ArrayList groupMemberMOList = new ArrayList();
        
        // MOIDs come from the mapping table of the group's type.
        groupMemberMOList = groupMemberList(groupID, getTableNamefromType(groupType));
        
        if (!groupMemberMOList.isEmpty()) {
            if (groupType.equals("device") || groupType.equals("group")) {
                // One slot more than the members, so getAlertFromTable can put the group's own ID
                // last.
                String groupMemberMOarray[] = new String[groupMemberMOList.size() + 1];                
                getAlertFromTable(groupMemberMOList, groupAlertMap, groupID, groupMemberMOarray, groupType);
            } else if (groupType.equals("interface")) {
                // Interface alerts are matched by ENTITY text rather than by SOURCE, so the
                // members' names and MOIDs are needed.
                getInterfaceAlerts(groupMemberMOIDvsMONameList(groupID, getTableNamefromType(groupType)), groupAlertMap, groupName, groupID);
                // A one-element array holding only the group's ID fetches the group's own alerts;
                // passing null as the list keeps the array unchanged.
                String groupMemberMOarray[] = new String[1];
                groupMemberMOarray[0] = String.valueOf(groupID);
                getAlertFromTable(null, groupAlertMap, groupID, groupMemberMOarray, groupType);
            }
        }

        return groupAlertMap;

    }

    // Loads all alerts whose ENTITY looks like an interface entity, then adds to groupAlertMap
    // those belonging to the given member interfaces, tagged with the member's name and display
    // name.
    public void getInterfaceAlerts(ArrayList groupMemberMOList, List groupAlertMap, String groupName, long groupID) {
        List alertMap = new ArrayList();
        String queryBuf = new String();
        PreparedStatementWrapper ps = null;
        // In SQL LIKE, "_" matches any single character, so this filter is looser than the Java
        // checks below.
        queryBuf = "select MMESSAGE,SEVERITY,MODTIME,ENTITY from Alert where ENTITY like 'IF_%_%' or ENTITY like 'IF-%_Poll'  ";
        ResultSet rs = null;
        try {            
            int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(queryBuf);
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
                
            // Every matching alert in the table is read, not just those for this group.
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
                // moName, moid and displayName come from groupMemberMOIDvsMONameList; moid must be
                // a Long.
                String intfName = (String) prop1.get("moName");
                long moid = (Long) prop1.get("moid");
                 
                for (int j = 0; j < alertMap.size(); j++)
                {
                    Properties prop = (Properties) alertMap.get(j);                    
                    String entity = (String) prop.get("entity");                    
                    // Example: MOID 4021 gives the suffix "_4021", which an entity "IF_x_4021"
                    // ends with.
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
                NmsUtil.relapi.returnPreparedStatement(ps);
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
            }
        }
    }

    // Queries Alert rows with SEVERITY below 5 whose SOURCE is the NAME of a ManagedObject whose
    // MOID is in groupMemberMOarray, appends one Properties per alert to groupAlertMap and returns
    // it.
    public List getAlertFromTable(ArrayList groupMemberMOList, List groupAlertMap, long groupID, String groupMemberMOarray[], String groupType) {
        // When a member list is given, the array is filled from it and the group's ID is written
        // after the last member; the array must be one longer than the list.
        if (groupMemberMOList != null && !groupMemberMOList.isEmpty()) {
            for (int i = 0; i < groupMemberMOList.size(); i++) {
                groupMemberMOarray[i] = String.valueOf(groupMemberMOList.get(i));
            }
            groupMemberMOarray[groupMemberMOList.size()] = String.valueOf(groupID);//adding the logical groupID to get the group alarm from table
        }
        try {

            SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("Alert"));
            getGroupIdSQI.addSelectColumn(new Column("Alert", "*"));
            getGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            // Alerts are linked to objects by SOURCE equal to NAME.
            Join join1 = new Join("Alert", "ManagedObject", new String[]{"SOURCE"}, new String[]{"NAME"}, Join.INNER_JOIN);

            // The MOIDs are passed as strings for the IN criteria.
            Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), groupMemberMOarray, QueryConstants.IN);
            crit = crit.and(new Criteria(new Column("Alert", "SEVERITY"), 5, QueryConstants.LESS_THAN));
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
                // Alerts are labelled "group" for groups of groups and "device" for every other
                // type, interface included.
                String type=groupType;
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
    
    // Appends the MOIDs of the group's mapping rows to memberList and returns that same list.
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
    
     // Returns the MOIDs in the group's mapping table that still have a ManagedObject, as Long
     // values.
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

    // Returns Properties with "moid", "moName" and "displayName" for each member, read from the
    // joined ManagedObject rows.
    public ArrayList groupMemberMOIDvsMONameList(long groupID, String tableName) {
        ArrayList memberList = new ArrayList();
        try {

            DataObject getGroupDO = getGroupDO(groupID, tableName);
            if(getGroupDO != null && !getGroupDO.isEmpty()){
                Iterator groupRow = getGroupDO.getRows("ManagedObject");

                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    Properties prop = new Properties();                    
                    // moid keeps the stored object type; getInterfaceAlerts casts it to Long.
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

    // Returns the NAME for a MOID, or "" when the lookup throws.
    public String getMoName(long moid) {
        String moName = "";
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("ManagedObject"));
            sqi.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), moid, QueryConstants.EQUAL);
            sqi.setCriteria(crit);
            DataObject dobj = DataAccess.get(sqi);
            moName = (String) dobj.getFirstValue("ManagedObject", "NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moName;

    }
    
    // Returns NAME mapped to DISPLAYNAME for the comma-separated MOIDs; IDs that do not exist are
    // simply missing.
    public Map getGroupNames(String groupids) {
        String[] groupID = groupids.split(",");
        Map groupNames = new HashMap();

        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("ManagedObject"));
            sqi.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), groupID, QueryConstants.IN);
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

    // Evaluates the group's rules and joins the matched names: three matches "a", "b", "c" give
    // "a,b,c", and no matches give "".
    public String getAllMembersForCriteria(Properties groupProp) {

        List names = getMoNamesFromRules(groupProp);
        String members = "";
        for (int i = 0; i < names.size(); i++) {
            Properties prop = (Properties) names.get(i);
            members = members + "," + prop.getProperty("key");
        }

        // substring(1) removes the comma added before the first name.
        if (members != null && !members.equalsIgnoreCase("")) {
            members = members.substring(1);
        }

        return members;
    }

    // Joins the list with commas and delegates to the string version: [a, b] becomes "a,b".
    public int getMinStatusOfGroupMembers(ArrayList groupMoMembersList) {
		String groupMoMembers = "";
		for (int i = 0; i < groupMoMembersList.size(); i++) {
			groupMoMembers = groupMoMembers + "," + groupMoMembersList.get(i);
		}
		// An empty list stays "", which the string version splits into one empty name.
		if (groupMoMembers != null && !groupMoMembers.equalsIgnoreCase("")) {
			groupMoMembers = groupMoMembers.substring(1);
		}
		return getMinStatusOfGroupMembers(groupMoMembers);
	}

    // Returns MIN(STATUS) over the ManagedObjects with the given names, or 5 when the query fails
    // or returns no row.
    public int getMinStatusOfGroupMembers(String groupMoMembers){
        int groupStatus = 5;
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        try {
        	// One "?" per name, e.g. "a,b" builds "IN( ?,? )" once the trailing comma is cut.
        	String[] groupMoMembersArray = groupMoMembers.split(",");
        	String query = "SELECT MIN(STATUS) FROM ManagedObject WHERE NAME IN( ";
        	String preparedStatementSuffix = "";
        	for(int i = 0;i < groupMoMembersArray.length;++i) {
        		preparedStatementSuffix += "?,";
        	}
        	// The last character of "?,?," is the trailing comma being removed.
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
            
            // Only the first row is read, since MIN returns a single row.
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

    // Returns 2 if any of the given members has STATE 2, otherwise 1
    public int getMinState(String groupMoMembers) {
        // An empty string is checked first, because it would otherwise build an IN list with one
        // empty name.
        int groupState = 1;
        if (!groupMoMembers.isEmpty() && !groupMoMembers.equals("")) {
            ResultSet rs = null;
            PreparedStatementWrapper ps = null;
            try {
                String[] groupMoMembersArray = groupMoMembers.split(",");

                String query = "SELECT STATE FROM ManagedObject WHERE NAME IN( ";
                String preparedStatementSuffix = "";
                for (int i = 0; i < groupMoMembersArray.length; i++) {
                    preparedStatementSuffix = preparedStatementSuffix + "?,";
                }
                // Filtering on STATE=2 means any row read here has state 2.
                query += preparedStatementSuffix.substring(0, preparedStatementSuffix.length() - 1) + " ) and STATE=2";

                int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
                ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
                int index = 1;
                PreparedStatement preparedStmt = (PreparedStatement) ps.getPreparedStatement();
                for (String moMember : groupMoMembersArray) {
                    preparedStmt.setString(index++, moMember);
                }

                rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
                // Only the first row matters; with no row the default 1 stays.
                if (rs != null && rs.next()) {
                    groupState = rs.getInt(1);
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
        }

        return groupState;

    }

    // fetch the Group DisplayNames
    public ArrayList getGroupDisplayNameList() {
        // Lists the display names of all LogicalGroup objects as strings; a missing display name
        // becomes "null".
        ArrayList groupNames = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "LogicalGroup", QueryConstants.EQUAL);
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.add("" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    // Display names of groups of the given type and of all groups of type "group".
    public ArrayList getDisplayNamebasedTypeList(String groupType) {
        ArrayList displayNameList = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL);
            // Groups of type "group" are included for every groupType.
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", QueryConstants.EQUAL));
            addGroupIdSQI.setCriteria(crit);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                displayNameList.add("" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayNameList;
    }

    //For fetching group names w.r.t. groupType from DB  
    public ArrayList getGroupNamesbasedOnType(String groupType) {
        // Names, as strings, of groups of the given type plus every group of type "group".
        ArrayList groupNames = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", QueryConstants.EQUAL));
            addGroupIdSQI.setCriteria(crit);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.add(r.get("NAME") + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For fetching all group names from DB 
    public ArrayList getGroupNamesList() {
        // Lists every LOGICALGROUP NAME as a string.
        ArrayList groupNames = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("LOGICALGROUP");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.add("" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For fetching all group ids based on the groupType
    public ArrayList getGroupIDList(String groupType) {
        // Lists GROUPIDs as strings for groups of the given type and of type "group".
        ArrayList groupIDs = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", QueryConstants.EQUAL));
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("LOGICALGROUP");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupIDs.add("" + r.get("GROUPID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupIDs;
    }

    //For getting MoId-Displayname Map For Widgets
    public HashMap getMoidGroupNamesForWidget(String groupType, String name) {
        // Maps MOID, as stored, to display name for groups of the given type and of type "group";
        // the name parameter is not used.
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addJoin(new Join("ManagedObject", "LOGICALGROUP", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", QueryConstants.EQUAL));
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                // Keys keep the MOID's stored type, so lookups must use a Long.
                groupNames.put(r.get("MOID"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For getting MoId-Displayname Map 
    public HashMap getMoidGroupNames() {
        // Maps MOID to display name for every LogicalGroup object.
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "LogicalGroup", QueryConstants.EQUAL);
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.put(r.get("MOID"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For getting GroupName-Displayname Map
    public HashMap getGroupandDisplayNames() {
        // Maps NAME to display name for every LogicalGroup object.
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "LogicalGroup", QueryConstants.EQUAL);
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.put(r.get("NAME"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For getting "group_"+MoId vs Displayname Map for the given groupType alone
    public HashMap getGroupNameswithDeviceType(String groupType) {
        // Maps "group_" plus MOID to display name for groups of exactly this type: MOID 3001 gives
        // the key "group_3001". Groups of type "group" are not added here.
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL);
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.put("group_" + r.get("MOID"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

     //For fetching groupMoName vs GroupDisplayNameMap , to get the groupName by groupDisplayName.
    public HashMap getGroupMONameVsDisplayNameMap() {
        // Despite the method name, keys are display names and values are group NAMEs, so a name
        // can be found from what the user sees.
        HashMap groupMONameVsDisplayMap = new HashMap();
        try {
            SelectQueryImpl groupSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            groupSQI.addSelectColumn(new Column("ManagedObject", "*"));
            groupSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            groupSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            DataObject getGroupMONameDO = DataAccess.get(groupSQI);
            Iterator groupRow = getGroupMONameDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                // If two groups share a display name, the later row overwrites the earlier one.
                groupMONameVsDisplayMap.put("" + r.get("DISPLAYNAME"), "" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupMONameVsDisplayMap;
    }

    //For fetching LowerCase groupMoName vs GroupDisplayNameMap , to get the groupName by groupDisplayName.
    public HashMap getLowerCaseGroupNameVsDisplayNameMap() {
        // Same as getGroupMONameVsDisplayNameMap, but display names are lower-cased for lookups
        // that ignore case.
        HashMap groupMONameVsDisplayMap = new HashMap();
        try {
            SelectQueryImpl groupSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            groupSQI.addSelectColumn(new Column("ManagedObject", "*"));
            groupSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            groupSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            DataObject getGroupMONameDO = DataAccess.get(groupSQI);
            Iterator groupRow = getGroupMONameDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                // Lower-casing can merge two display names that differ only in case; the later row
                // wins.
                groupMONameVsDisplayMap.put(("" + r.get("DISPLAYNAME")).toLowerCase(), "" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupMONameVsDisplayMap;
    }

    public HashMap getGroupNamesForFilters(String groupType) {
        // Same "group_" plus MOID keys as getGroupNameswithDeviceType, but also includes every
        // group of type "group".
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", QueryConstants.EQUAL));
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.put("group_" + r.get("MOID"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    // Loads the group's LOGICALGROUPTODEVICE rows with their ManagedObject rows; returns an empty
    // data object when the query throws.
    public DataObject getDevicesDO(long groupID) {
        DataObject addGroupIdDO = new WritableDataObject();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUPTODEVICE"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPTODEVICE", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUPTODEVICE", "GROUPID"), Long.valueOf(groupID), QueryConstants.EQUAL);
            addGroupIdSQI.setCriteria(crit);
            // A left join, so mapping rows are returned even when the device's ManagedObject is
            // gone.
            addGroupIdSQI.addJoin(new Join("LOGICALGROUPTODEVICE", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            addGroupIdDO = DataAccess.get(addGroupIdSQI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addGroupIdDO;
    }

    // Same as getDevicesDO for several GROUPIDs given as strings.
    public DataObject getMultipleGroupsDevicesDO(String[] groupID) {
        DataObject addGroupIdDO = new WritableDataObject();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUPTODEVICE"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPTODEVICE", "*"));
            // The IN criteria takes the ID strings as they are.
            Criteria crit = new Criteria(new Column("LOGICALGROUPTODEVICE", "GROUPID"), groupID, QueryConstants.IN);
            addGroupIdSQI.setCriteria(crit);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUPTODEVICE", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            addGroupIdDO = DataAccess.get(addGroupIdSQI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addGroupIdDO;
    }

    // Returns the MOIDs from the mapping rows as strings, including rows whose ManagedObject is
    // gone.
    public ArrayList getDevices(long groupID) {
        ArrayList deviceList = new ArrayList();
        try {
            DataObject addGroupIdDO = getDevicesDO(groupID);
            Iterator groupRow = addGroupIdDO.getRows("LOGICALGROUPTODEVICE");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                deviceList.add("" + r.get("MOID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    public Vector getDeviceNames(String groupName) {
        // An unknown group name gives ID 0, which matches no rows.
        long groupID = getGroupId(groupName);
        Vector deviceNames = new Vector();
        try {
            DataObject addGroupIdDO = getDevicesDO(groupID);
            // Reading ManagedObject rows means only devices that still exist are named.
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                deviceNames.add("" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceNames;
    }

    // Returns the device NAMEs of all given group IDs, in a Vector.
    public Vector getDeviceNamesFromMultipleGroups(String groupids) {
        String[] groupID = groupids.split(",");
        Vector deviceNames = new Vector();
        try {
            DataObject addGroupIdDO = getMultipleGroupsDevicesDO(groupID);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                deviceNames.add("" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceNames;
    }

    //To get the list of device names of the given groups
    public List getDeviceListFromMultipleGroups(String groupids) {
        String[] groupID = groupids.split(",");
        List deviceNames = new ArrayList();
        try {
            DataObject addGroupIdDO = getMultipleGroupsDevicesDO(groupID);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                deviceNames.add("" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceNames;
    }

    // Interface version of getDevicesDO.
    public DataObject getInterfaceDO(long groupID) {
        DataObject addGroupIdDO = new WritableDataObject();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUPTOINTERFACE"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPTOINTERFACE", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUPTOINTERFACE", "GROUPID"), Long.valueOf(groupID), QueryConstants.EQUAL);
            addGroupIdSQI.setCriteria(crit);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUPTOINTERFACE", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.LEFT_JOIN));
            addGroupIdDO = DataAccess.get(addGroupIdSQI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addGroupIdDO;
    }
	   
	// Returns the NAMEs of the interfaces of the named group that still have a ManagedObject row.
	public Vector getInterfaceNames(String groupName){
		
		long groupID=getGroupId(groupName);
		
		Vector interfaceNames=new Vector();
		try{
			DataObject addGroupIdDO=getInterfaceDO(groupID);
	        // An empty data object, which is also what a failed query returns, gives an empty
	        // Vector.
	        if (addGroupIdDO!=null && !addGroupIdDO.isEmpty()){
	            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
		        while (groupRow.hasNext()){
		            Row r = (Row)groupRow.next();
		            interfaceNames.add(String.valueOf(r.get("NAME")));
		        }   
	        } 
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return interfaceNames;
	}
	
	/**
	 * @param groupName:String  
	 * @return 
	 * get the groupStatus from the data base
	 */
	public boolean getIsEnabled(String groupName){
		// Reads the group's ISENABLED flag; true when the group is not found or the query fails.
		boolean isEnable=true;
		try{
			Criteria crit = new Criteria(new Column("LOGICALGROUP","NAME"),groupName,QueryConstants.EQUAL);
			SelectQueryImpl getStatusSQI=new SelectQueryImpl(new Table("LOGICALGROUP"));
			getStatusSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
			getStatusSQI.setCriteria(crit);
			DataObject getStatusDO=DataAccess.get(getStatusSQI);
			if (getStatusDO!=null && !getStatusDO.isEmpty()){
				// The column must hold a Boolean for this cast.
				isEnable=(Boolean)getStatusDO.getFirstValue("LOGICALGROUP", "ISENABLED");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isEnable;
	}
	
	// Inserts one LOGICALGROUPTODEVICE row; no name check, limit check or cache update is done
	// here.
	public void adddeviceToMapTable(long moid, long groupID)
    { 
	   try
	   {
		    // A fresh data object holds just this row.
		    DataObject addGroupDO=new WritableDataObject(); 
		    Row addGroupRow1=new Row("LOGICALGROUPTODEVICE");
            addGroupRow1.set("GROUPID",new Long(groupID));
            addGroupRow1.set("MOID",new Long(moid));
            addGroupDO.addRow(addGroupRow1);
            DataAccess.add(addGroupDO);     
     }catch (Exception e){
         e.printStackTrace();
     }
   }
	
	
	/**
	 * @param moid:long  groupID:long  
	 * @return void
	 * adds the interface map to the MapTable
	 */
	public void addInterfaceToMapTable(long moid, long groupID)
    { 
	   // Inserts one LOGICALGROUPTOINTERFACE row; like adddeviceToMapTable, caches and limits are
	   // left to the caller.
	   try
	   {
		    DataObject addGroupDO=new WritableDataObject(); 
		    Row addGroupRow1=new Row("LOGICALGROUPTOINTERFACE");
            addGroupRow1.set("GROUPID",new Long(groupID));
            addGroupRow1.set("MOID",new Long(moid));
            addGroupDO.addRow(addGroupRow1);
            DataAccess.add(addGroupDO);     
     }catch (Exception e){
         e.printStackTrace();
     }
   }
	
	// Returns comma-joined MOIDs of the interfaces in the named groups, optionally limited to
	// SnmpInterface.PHYSMEDIA equal to typeId. A typeId of -1 means no type filter; "" is returned
	// when nothing matches.
	public String getInterfaceMoid(String groupName,long typeId)
    {
        String [] groupNameArr=groupName.split(",");
        long[] groupIDArr = new long[groupNameArr.length];
        String param="";
        for(int i=0;i<groupNameArr.length;i++){
            // Names are resolved one by one; an unknown name gives ID 0 and matches nothing.
            long groupID = getGroupId(groupNameArr[i]);
            groupIDArr[i]=groupID;
            param = param+"?,";
        }   
        String query= "select LOGICALGROUPTOINTERFACE.MOID from ManagedObject"
        +" inner join LOGICALGROUPTOINTERFACE on LOGICALGROUPTOINTERFACE.MOID=ManagedObject.MOID"
        +" inner join SnmpInterface on ManagedObject.NAME=SnmpInterface.NAME"
        +" where LOGICALGROUPTOINTERFACE.GROUPID IN ( ";
        // Cutting the trailing comma: "?,?," becomes "?,?".
        query=query+param.substring(0,param.length()-1)+")";
        // The extra placeholder is bound after all group IDs, at the next index.
        if(typeId != -1)
        {
        	query=query+" and SnmpInterface.PHYSMEDIA=?"  ;	
        }
        int index=1;
        String moid="";
        int prepareStmtForGetDevicesID=NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps=NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
        PreparedStatement preparedStmt=null;
        ResultSet rs = null;
        try{
             preparedStmt=ps.getPreparedStatement(); 
           
            for(long groupID:groupIDArr)
            {
            	preparedStmt.setLong(index++,groupID);
            }
            if(typeId != -1)
            {
            preparedStmt.setLong(index,typeId);	
            }
            rs=APIDBUtil.getInstance().getResultSet(preparedStmt);
            
           // Each MOID is prefixed with a comma; the first one is cut after the loop.
           if (rs!=null){
                   while (rs.next()){
                   moid=moid+","+rs.getString(1);
                 
                   }
           }
        } 
        
       catch(Exception e){ 
            e.printStackTrace();
        }
        finally{
                try{
                    if(rs!=null) 
                    rs.close();
                    NmsUtil.relapi.returnPreparedStatement(ps);
                }catch (Exception ee){
                   ee.printStackTrace();
                }
        }
        // Only a non-empty result has a leading comma to remove.
        if(!moid.equals("")){
            moid=moid.substring(1);
        }
        return moid;
    }
	
	/**
	 * Gets the groups, optionally filtered by status and group type
	 * @param severity
	 * @param groupType
	 * @return ArrayList
	 */
	public ArrayList getInventoryViewOfGroups(String severity,String groupType)
    {
        PreparedStatement preparedStatement = null;
        ArrayList groupsList = new ArrayList();
        try
        {
      
            // Same member-count query as getAllLogicalGroups; the filters below are appended to
            // it.
            String query = "SELECT LG.GROUPID AS ID,MO.NAME AS GROUPNAME,"
                +"*"+
                "FROM LOGICALGROUP LG INNER JOIN ManagedObject MO ON LG.NAME=MO.NAME LEFT JOIN ((Select GROUPID,count(MOID) AS DeviceCount FROM LOGICALGROUPTODEVICE LGT group by GROUPID)) "
                +"AS DeviceTable ON DeviceTable.GROUPID=LG.GROUPID LEFT JOIN ((Select GROUPID,count(MOID) AS IntfCount FROM LOGICALGROUPTOINTERFACE LGT group by GROUPID)) "
                +"AS IntfTable ON IntfTable.GROUPID=LG.GROUPID LEFT JOIN ((SELECT GROUPID,count(MOID) AS SubGroupcount FROM LOGICALGROUPTOSUBGROUP LGT group by GROUPID)) "
                +"AS SubGroupTable ON SubGroupTable.GROUPID=LG.GROUPID ";
            
           // With only a severity the clause is " WHERE MO.STATUS = ?"; with both, " AND GROUPTYPE
           // = ?" follows.
           boolean hasSeverity = (severity != null) && !(severity.equals(""));
           if (hasSeverity)
                        query = query + " WHERE MO.STATUS = ?";
           if ((groupType != null) && !(groupType.equals("")))
               query = query + (hasSeverity ? " AND" : " WHERE") + " GROUPTYPE = ?";

           preparedStatement = ConnectionPool.getInstance().getPreparedStatement(query);
           // paramIndex follows the clauses added: severity "2" with groupType "device" binds 2 at
           // index 1 and "device" at index 2; the type alone binds at index 1.
           int paramIndex = 1;
           if (hasSeverity)
               preparedStatement.setInt(paramIndex++, Integer.parseInt(severity));
           if ((groupType != null) && !(groupType.equals("")))
               preparedStatement.setString(paramIndex, groupType);
           groupsList = getAllGroups(preparedStatement);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return groupsList;
    }
	

	// Lists the custom fields of an object type as rule choices: "ruleKey" is the field's alias,
	// "ruleName" the localised field name, and "datatype" is set only for "Numeric" fields.
	// Callers use 1 for devices and 2 for interfaces.
	public ArrayList getColumnNameCFs(int objectType) throws Exception{
		ArrayList tempList = new ArrayList();
		try{
			SelectQueryImpl sqi=new SelectQueryImpl(new Table("CustomFieldsDefinition"));
			sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));
			sqi.addSelectColumn(new Column("FieldsMetaData","*"));
			sqi.addSelectColumn(new Column("RelationshipTable","*"));
			Criteria crit=new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"),objectType,QueryConstants.EQUAL);
			sqi.setCriteria(crit);
			sqi.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable",
					 				new String[]{"CUSTOMFIELDID"}, new String[]{"CUSTOMFIELDID"}, Join.LEFT_JOIN));
			sqi.addJoin(new Join("RelationshipTable", "FieldsMetaData",
									new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
			DataObject dobj = DataAccess.get(sqi);
			// An empty result gives an empty list.
			if(!dobj.isEmpty()){
				Iterator groupRow = dobj.getRows("RelationshipTable");
		        while (groupRow.hasNext()){
		        	Properties prop = new Properties();
		            Row r = (Row)groupRow.next(); 
		            // The alias row is reached from each RelationshipTable row, so one choice is
		            // listed per relationship row.
		            Row field = dobj.getRow("FieldsMetaData",r);
		            prop.put("ruleKey", String.valueOf(field.get("ALIASNAME")));
		            Row alias = dobj.getRow("CustomFieldsDefinition",r);
		            prop.put("ruleName", NmsUtil.GetString((String)alias.get("FIELDNAME")));
		            String datatype = (String) alias.get("DATATYPE");
		            // Non-numeric fields get no "datatype" entry; the check ignores case.
		            if(datatype.equalsIgnoreCase("Numeric")){
		            	prop.put("datatype", datatype);
		            }
		            tempList.add(prop);
		        }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * @param groupID:Long
	 * @return 
	 * @Gets the members of the groups based on the group id & type
	 */
	public ArrayList getGroupMembersNameVsDisplayName(long groupID,String groupType){   
	    // Unknown types give "" here, which only the non-interface branch uses.
	    String tableName= getTableNamefromType(groupType);  
	    ArrayList memberList= new ArrayList();
	    
	    try{
	    	// Interface members come from plain SQL so the parent node from IpAddress can be added
	    	// as "deviceName"; it is the parent's NAME, not its display name.
	    	if(groupType.equals("interface")){
	    		String query= 
					"select mo.NAME,DISPLAYNAME,PARENTNODE from ManagedObject mo"
					+" inner join IpAddress on IpAddress.NAME=mo.NAME"
					+" inner join LOGICALGROUPTOINTERFACE ON LOGICALGROUPTOINTERFACE.MOID=mo.MOID"
					+" where LOGICALGROUPTOINTERFACE.GROUPID=?";
				int prepareStmtForGetDevicesID=NmsUtil.relapi.getPreparedStatementID(query);
				PreparedStatementWrapper ps=NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
				PreparedStatement preparedStmt=null;
				ResultSet rs = null;
				try{
				     preparedStmt=ps.getPreparedStatement();
				     preparedStmt.setLong(1,groupID);
				     rs=APIDBUtil.getInstance().getResultSet(preparedStmt);
				   
				    if (rs!=null){
				            while (rs.next()){
				            Properties prop = new Properties();
				            prop.put("key",rs.getString(1));
				            prop.put("value",rs.getString(2));
				            // Interfaces with no IpAddress row are left out by the inner join.
				            prop.put("deviceName",rs.getString(3));
				            memberList.add(prop);
				            }
				    }
				} 
				catch(Exception e){ 
				    e.printStackTrace();
				}
				finally{
				        try{
				            if(rs!=null) 
				            rs.close();
				            NmsUtil.relapi.returnPreparedStatement(ps);
				        }catch (Exception ee){
				           ee.printStackTrace();
				        }
				}
	    	}
	    	else{
		    	// Other types read members through an inner join with the group's mapping table.
		    	SelectQueryImpl addGroupIdSQI=new SelectQueryImpl(new Table("ManagedObject"));
		    	addGroupIdSQI.addSelectColumn(new Column(tableName,"*"));
		    	addGroupIdSQI.addSelectColumn(new Column("ManagedObject","*"));
		    	addGroupIdSQI.addJoin(new Join("ManagedObject", tableName, new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
		    	Criteria crit = new Criteria(new Column(tableName, "GROUPID"), groupID, QueryConstants.EQUAL);
		    	addGroupIdSQI.setCriteria(crit);
			
		    	DataObject addGroupIdDO= DataAccess.get(addGroupIdSQI);
		    	Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
	        	while (groupRow.hasNext()){ 
	        		Row r = (Row)groupRow.next();
	        	    Properties prop = new Properties();
	        	    prop.put("key",String.valueOf(r.get("NAME")));
	        	    prop.put("value",String.valueOf(r.get("DISPLAYNAME")));
	        	    memberList.add(prop);
	        	}
	    	} 
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    return memberList;
	}
	
	
	/**
	 * @param groupName:String
	 * @return 
	 * @Gets the members of the group that are set for status notification
	 */
	public ArrayList getStatusNotificationMemberList(String groupName){   
	    // Lists name and display name of the members that have alert rows for the named group.
	    ArrayList statusNotificationMOList= new ArrayList();
	    
	    try{
	    	SelectQueryImpl getGroupSQI=new SelectQueryImpl(new Table("LOGICALGROUPMEMBERTOALERT"));
			getGroupSQI.addSelectColumn(new Column("LOGICALGROUPMEMBERTOALERT","*"));
			getGroupSQI.addSelectColumn(new Column("ManagedObject","*"));
			Criteria crit = new Criteria(new Column("LOGICALGROUPMEMBERTOALERT", "GROUPID"), getGroupId(groupName), QueryConstants.EQUAL);
			getGroupSQI.setCriteria(crit);
			// An unknown group name gives ID 0, so nothing is found.
			getGroupSQI.addJoin(new Join("LOGICALGROUPMEMBERTOALERT", "ManagedObject", new String[]{"MEMBERID"}, new String[]{"MOID"}, Join.INNER_JOIN));
		    	
		    DataObject addGroupIdDO= DataAccess.get(getGroupSQI);
		    Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
	        while (groupRow.hasNext()){
	        	Row r = (Row)groupRow.next();
	        	Properties prop = new Properties();
	        	prop.put("key",String.valueOf(r.get("NAME")));
	        	prop.put("value",String.valueOf(r.get("DISPLAYNAME")));
	        	statusNotificationMOList.add(prop);
	        }
	        	
	    	} 
	    catch(Exception e){
	        e.printStackTrace();
	    }
	    return statusNotificationMOList;
	}
	
	
	/**
	 * @param groupName:String
	 * @return 
	 * @get the rules data object
	 */
	public DataObject getRulesDO(String groupName){
		// Loads a group's rule set with its representation, property rules with operators and
		// keys, and custom-field rules with operators and field definitions; an empty data object
		// comes back when none exists or the query fails.
		DataObject addGroupIdDO=new WritableDataObject();
		try{
			SelectQueryImpl addGroupIdSQI=new SelectQueryImpl(new Table("RULESET"));
	        addGroupIdSQI.addSelectColumn(new Column("RULESET","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RULEDEFINITION","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RULESETREPRESENTATION","*"));
	        addGroupIdSQI.addSelectColumn(new Column("OPERATORS","*"));
	        addGroupIdSQI.addSelectColumn(new Column("CUSTOMFIELDRULEDEFINITION","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RULESETVSCUSTOMFIELDS","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RULEKEYS","*"));
	        addGroupIdSQI.addSelectColumn(new Column("CUSTOMOPERATORS","*"));
	        addGroupIdSQI.addSelectColumn(new Column("CustomFieldsDefinition","*"));
	        addGroupIdSQI.addSelectColumn(new Column("FieldsMetaData","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RelationshipTable","*"));
	        	
	        Criteria crit = new Criteria(new Column("RULESET", "NAME"), groupName, QueryConstants.EQUAL);
	        addGroupIdSQI.setCriteria(crit);
	        addGroupIdSQI.addJoin(new Join("RULESET", "RULESETREPRESENTATION", new String[]{"SETID"}, new String[]{"SETID"}, Join.LEFT_JOIN));
	        addGroupIdSQI.addJoin(new Join("RULESET", "RULESETVSRULES", new String[]{"SETID"}, new String[]{"SETID"}, Join.LEFT_JOIN));
	        addGroupIdSQI.addJoin(new Join("RULESETVSRULES", "RULEDEFINITION", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN));
	        addGroupIdSQI.addJoin(new Join("RULEDEFINITION", "OPERATORS", new String[]{"OPERATORID"}, new String[]{"OPERATORID"}, Join.LEFT_JOIN));
	        addGroupIdSQI.addJoin(new Join("RULEDEFINITION", "RULEKEYS", new String[]{"RULEKEYID"}, new String[]{"RULEKEYID"}, Join.LEFT_JOIN));
	        addGroupIdSQI.addJoin(new Join("RULESET", "RULESETVSCUSTOMFIELDS", new String[]{"SETID"}, new String[]{"SETID"}, Join.LEFT_JOIN));
	        addGroupIdSQI.addJoin(new Join("RULESETVSCUSTOMFIELDS", "CUSTOMFIELDRULEDEFINITION", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN));
	        // Custom rules match a field definition on both CUSTOMFIELDID and OBJECTTYPE, the pair
	        // populateCustomDefinition writes as RULEKEYID and RTID.
	        addGroupIdSQI.addJoin(new Join("CUSTOMFIELDRULEDEFINITION", "CustomFieldsDefinition", new String[]{"RULEKEYID","RTID"}, new String[]{"CUSTOMFIELDID", "OBJECTTYPE"}, Join.LEFT_JOIN));
	        addGroupIdSQI.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable", new String[]{"CUSTOMFIELDID"}, new String[]{"CUSTOMFIELDID"}, Join.LEFT_JOIN));
	        addGroupIdSQI.addJoin(new Join("RelationshipTable", "FieldsMetaData", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
	        // OPERATORS is joined a second time under the alias CUSTOMOPERATORS, so property rules
	        // and custom rules each get their own operator rows.
	        addGroupIdSQI.addJoin(new Join(new Table("CUSTOMFIELDRULEDEFINITION"),new Table("OPERATORS","CUSTOMOPERATORS"),new String[]{"OPERATORID"},new String[]{"OPERATORID"},Join.LEFT_JOIN));
	        addGroupIdDO= DataAccess.get(addGroupIdSQI);
		}catch(Exception e){
			e.printStackTrace();
		}
		return addGroupIdDO;
	}

	public Map getGroupRulesEditProps(String groupName) throws Exception {
		// Rebuilds a group's rules for the edit form: "RuleLogic" is "and" or "or", and
		// "RULETYPES" lists one Properties per property rule and per custom-field rule. An empty
		// map means the group has no rule set.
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
			// Operator and key rows are read through each RULEDEFINITION row using the joins set
			// up in getRulesDO.
			Iterator typeIter = dObj.getRows("RULEDEFINITION");
			while(typeIter.hasNext()) {
				Row typeRow = (Row) typeIter.next();
				String ruleValue = (String) typeRow.get("RULEVALUE");
				String ruleID = String.valueOf(typeRow.get("RULEID"));
				// A rule with no operator row still gets its key and value but no operator
				// entries.
				Iterator opItr = dObj.getRows("OPERATORS", typeRow);
				Properties prop = new Properties();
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
					// Keys 504, 505 and 102 also get a readable "ruleValueKey" alongside the
					// stored value.
					if(keyId.equals("504") || keyId.equals("505") || keyId.equals("102")) {
						if(keyId.equals("504")) {
							// Key 504 maps "1" to "Up", "2" to "Down", and any other value to
							// "Testing".
							String key = ruleValue.equals("1") ? "Up" : ruleValue.equals("2") ? "Down" : "Testing";
							prop.setProperty("ruleValueKey", key);
						}
						if(keyId.equals("505")) {
							// Key 505 maps "1" through "6" to the labels listed, so "5" gives
							// "Dormant"; any other value gives "Lower Layer Down".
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
			// Custom-field rules are appended after all property rules.
			Iterator itr = dObj.getRows("CUSTOMFIELDRULEDEFINITION");
			while(itr.hasNext()) {
				Row typeRow = (Row) itr.next();
				String ruleValue = (String) typeRow.get("RULEVALUE");
				String ruleID = String.valueOf(typeRow.get("RULEID"));
				// Custom rules use the CUSTOMOPERATORS alias for their operator rows.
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
					// The custom rule's key is the field alias reached through RelationshipTable
					// and FieldsMetaData, the same text stored as ruleKey in getColumnNameCFs.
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
			// tempList is never null here, so RULETYPES is set, possibly to an empty list.
			if(tempList != null) {
				toRet.put("RULETYPES", tempList);
			}
		}
		return toRet;
	}

	// Collects everything the group edit form needs under "GroupDetails", plus "ruleDetails" for
	// rule-based groups and, in central MSP mode with selCustomerID "-1", the owning customer and
	// probe. Errors are printed and give a partly filled map.
	public Map getGroupEditProps(final String groupName,final String selCustomerID) {
		HashMap hashMap = new HashMap();
		Map allDetails = new HashMap();
		try {
			// The base details come from getGroupEditDetails; a missing group leaves "groupID"
			// unset, and parsing it below throws.
			hashMap = getGroupEditDetails(groupName);
			List statusNotificationMOList = this.getStatusNotificationMemberList(groupName);
			if(statusNotificationMOList!=null && !statusNotificationMOList.isEmpty()) {
				hashMap.put("alertMembers", statusNotificationMOList);
			}
			// groupID is stored there as a string and is parsed here.
			long groupId=Long.parseLong((String) hashMap.get("groupID"));
			final String groupType=(String) hashMap.get("groupType");
			
			final List groupMembersMOList = getGroupMembersNameVsDisplayName(groupId, groupType);
				
				if(!groupMembersMOList.isEmpty()) {
					hashMap.put("selectedMembers",groupMembersMOList);
				}
				
			// Having any rule rows decides the selection method: "2" for rule-based, "1" for
			// manual.
			final Map ruleMap = this.getGroupRulesEditProps(groupName);
			if(ruleMap.isEmpty()){
				hashMap.put("selectionMethod", "1");
			}
			else{
				hashMap.put("selectionMethod", "2");
				allDetails.put("ruleDetails", ruleMap);
			}
			// "-1" here asks for the customer and probe recorded for the group.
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
	
	// Follows a CustomFieldsDefinition row to its RelationshipTable row and then to
	// FieldsMetaData, returning the ALIASNAME or "" when either link is missing.
	public String getCustomKey(DataObject dObj,Row idRow){
		String keyId = "";
		try {

			// Only the first link is followed at each step.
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
	
	// Returns name, ID, raw type, description, display name and poll interval for one group, for
	// editing.
	public HashMap getGroupEditDetails(String groupName) {
		HashMap prop = new HashMap();
		
		// PolledData is in FROM with no condition and there is no GROUP BY, so the loop can see
		// many identical rows; each rewrites the same keys.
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
				// Each row overwrites the same keys with the same values.
				while(rs.next())
				{
					String id = rs.getString(2);
					String groupType = rs.getString(3);
					prop.put("groupName", rs.getString(1));
					prop.put("groupID", id);
					prop.put("groupType", groupType);
					String description = rs.getString(4);
					// A null or literal "NULL" description becomes "".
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
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		return prop;
	}
	
	
// Stores interface-group thresholds from request parameters, inserting a new
// INTFLOGICALGROUPTHRESHOLD row when none exists for the group and updating by GROUPID otherwise.
// Returns false only when an exception is caught.
public boolean saveGroupThreshold(final HttpServletRequest request,final long groupId) {
	    
		
		try{
			final DataObject addGroupDO=getGroupThresholdDO(groupId);
			
			final String intfEnable = request.getParameter("intfEnabled");
			final String statusPoll = request.getParameter("statusPollEnabled");
			final String enableIntfUtilTemplate = request.getParameter("enableIntfUtilTemplate");
			final String enableIntfErrorTemplate = request.getParameter("enableIntfErrorTemplate");
			final String enableIntfDiscTemplate = request.getParameter("enableIntfDiscTemplate");
			// A checkbox counts as set for "on" or "true", ignoring case; any other value, or a
			// missing parameter, stores false.
			Boolean intfEnableVal = "on".equalsIgnoreCase(intfEnable) || "true".equalsIgnoreCase(intfEnable) ? true : false;
			Boolean statusPollVal = "on".equalsIgnoreCase(statusPoll) || "true".equalsIgnoreCase(statusPoll)? true : false;
			Boolean enableIntfUtilTemplateVal = "on".equalsIgnoreCase(enableIntfUtilTemplate) || "true".equalsIgnoreCase(enableIntfUtilTemplate) ? true : false;
			Boolean enableIntfErrorTemplateVal = "on".equalsIgnoreCase(enableIntfErrorTemplate) || "true".equalsIgnoreCase(enableIntfErrorTemplate) ? true : false;
			Boolean enableIntfDiscTemplateVal = "on".equalsIgnoreCase(enableIntfDiscTemplate) || "true".equalsIgnoreCase(enableIntfDiscTemplate) ? true : false;
			// A null or empty data object from getGroupThresholdDO means no row exists yet.
			if(addGroupDO ==null || addGroupDO.isEmpty()){ 
				
				final DataObject addGroupDO_new=new WritableDataObject();
		
				final Row addGroupRow=new Row("INTFLOGICALGROUPTHRESHOLD");
				addGroupRow.set("GROUPID", Long.valueOf(groupId));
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
			// The update is limited by GROUPID, so only this group's row changes.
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

	// Loads the group's threshold row; an empty data object comes back when the query fails.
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

	// Returns the group's interface threshold settings as strings, or the defaults when no row
	// exists, plus two parallel arrays: each comparison sign in thConditions pairs with the value
	// at the same index in thConditionVal, so ">=" pairs with "maxequal".
	public Map getGroupThreshold(String groupName) {
		// The arrays are index-aligned; reordering one without the other breaks the pairing.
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
				// Defaults: interval 900 (as an Integer, unlike the strings read from a row),
				// failure thresholds "1", interface and status polling enabled, the three
				// templates disabled.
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
			// The arrays are added for both the stored and the default case.
			responseMap.put("thConditions",thConditions);
			responseMap.put("thConditionVal",thConditionVal);
			
			
		}catch(final Exception e){
				e.printStackTrace();
		}
		
		return responseMap;
		
	}
	
	// Reads the utilisation, error and discard threshold settings and the failure threshold for
	// one ID into a DataSet with aliased columns. The caller supplies the connection and must
	// close the DataSet; null is returned when the query throws.
	public DataSet getGroupEditIntfThresholdDObjForInterface(Long moID, Connection conn) {
		try {
			
			// MANAGEDOBJECTID is the base so every threshold table can be left-joined; a missing
			// threshold row gives null columns.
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
			// Each threshold table keys its rows by ID equal to the MOID.
			selQuery.addJoin(new Join("MANAGEDOBJECTID", "IntfErrorThreshold", new String[]{"MOID"},new String[]{"ID"}, Join.LEFT_JOIN));
			selQuery.addJoin(new Join("MANAGEDOBJECTID", "IntfUtilThreshold", new String[]{"MOID"}, new String[]{"ID"}, Join.LEFT_JOIN));
			selQuery.addJoin(new Join("MANAGEDOBJECTID", "IntfDiscThreshold", new String[]{"MOID"}, new String[]{"ID"}, Join.LEFT_JOIN));
			selQuery.addJoin(new Join("MANAGEDOBJECTID","INTFLOGICALGROUPTHRESHOLD",new String[]{"MOID"},new String[]{"GROUPID"},Join.LEFT_JOIN));
			Criteria crit = new Criteria(new Column("MANAGEDOBJECTID", "MOID"), moID,QueryConstants.EQUAL);
			selQuery.setCriteria(crit);
			
			RelationalAPI relApi = RelationalAPI.getInstance();
			// The query runs on the caller's connection, which is not closed here.
			DataSet dataSet = relApi.executeQuery(selQuery, conn);
			OpManagerLogger.printLog(3, "Query for dataset ::::: "+dataSet);
			return dataSet;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return null;
	}
	
	
	
	 
	// Reacts to a device change only when "state" is among the modified keys: the groups that list
	// the device as an alert member are re-evaluated with their alert profiles.
	public void updateDeviceGroupStateDetails(OpManagerObject mo, Vector keysModified) {
		// Status-only changes do not reach this method's group update.
		if (keysModified.contains("state")) {
			int mostate = mo.getState();
			mo.getMoID();
			String moName=mo.getName();
			int mostatus=mo.getStatus();
			String moCategory=mo.getCategory();

			// The name-keyed cache entry's "statusList" holds the IDs of groups that track this
			// member.
			Properties groupIDs = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(moName);
			if(groupIDs!=null) {
				List statusList = (List)groupIDs.get("statusList");
				// Alert profiles are loaded once for all these groups.
				Map alertProps = getAlertProps(statusList);
				checkAndupdateGroupStateAlert(statusList, alertProps, mostate, mostatus, moCategory);
			}
		}
	}
	 
	 
	// Interface version: the groups that track the interface are updated with the plain minimum
	// rules; alert profiles are not consulted.
	public void updateInterfaceGroupStateDetails(SnmpInterface mo, Vector keysModified) {
		if (keysModified.contains("state")) {
			int state = mo.getState();
			mo.getMoID();
			String moName=mo.getName();
			int status=mo.getStatus();

			Properties groupIDs = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(moName);
			if(groupIDs!=null) {
				ArrayList statusList = (java.util.ArrayList)groupIDs.get("statusList");
				// statusList must be an ArrayList for this cast.
				updateGroupState(statusList, status, state);
			}
		}
	}

	// Updates the state, status and alerts of logical groups.
	public void updateGroupStateDetails(LogicalGroupObject mo, Vector keysModified) {
		// Handles a group that is itself a member of other groups, propagating its state change up
		// one level.
		if (keysModified.contains("state")) {

			int state = mo.getState();
			mo.getMoID();
			String moName = mo.getName();
			int status = mo.getStatus();
			// The group's own name-keyed cache entry lists the parent groups that track it.
			Properties props = ((Properties) OpmanagerLogicalGroupCache.getInstance().getObject(moName));
			if (props != null) {
				ArrayList statusList = (ArrayList) props.get("statusList");
				updateGroupState(statusList, status, state);
			}
		}
	}

	// Returns the STATE stored for an MOID, or 0 when not found.
	public int getOLDMOstate(long id) {
		int state = 0;
		try {
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
			addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
			Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), Long.valueOf(id), QueryConstants.EQUAL);
			addGroupIdSQI.setCriteria(crit);
			DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
			if (addGroupIdDO != null && !addGroupIdDO.isEmpty()) {
				state = (Integer) (addGroupIdDO.getFirstValue("ManagedObject", "STATE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	// Shorthand with member state 1 and no category.
	public void updateGroupState(String moName){
		updateGroupState(moName, 1, null);
	}

	// Shorthand with member state 1 and the given category.
	public void updateGroupState(String moName, String moCategory) {
		updateGroupState(moName, 1, moCategory);
	}


	// Re-evaluates the state of every group that tracks moName, leaving that member out, for use
	// when it is deleted or removed. Groups with an alert profile go through
	// updateGroupStateAlert; others become state 2 only if another tracked member is in state 2.
	public void updateGroupState(String moName, int moState, String moCategory) {
		Properties prop = ((Properties) OpmanagerLogicalGroupCache.getInstance().getObject(moName));
		// A member tracked by no group has no cache entry, and nothing is done.
		if (prop == null || prop.isEmpty()) {
			return;
		}
		List groupIDList = (List) prop.get("statusList");
		if (groupIDList == null || groupIDList.isEmpty()) {
			return;
		}
		// State ignores moName; only groups with another member in state 2 appear in this map.
		Map groupVsStateMap = getMinStateAfterMoDeletion(groupIDList, moName);
		// The status here is the minimum over all tracked members, moName included.
		Map statusVsGroupIdMap = getInstance().getMinStatusOfGroup(groupIDList,false);
		// Loaded once for all affected groups.
		Map alertProps = getAlertProps(groupIDList);

		for (int i = 0; i < groupIDList.size(); i++) {
			int state = 1;
			long groupID = (Long) groupIDList.get(i);

			int severity = (Integer)statusVsGroupIdMap.get(groupID);

			// Groups with a profile are updated through their category and count rules instead.
			if (alertNotificationProfileEnabled && alertProps != null && alertProps.containsKey(groupID)) {

					updateGroupStateAlert(groupID, moState, alertProps, moCategory, severity);

			} else {

				// A group missing from the map has no other member down and becomes state 1.
				if (groupVsStateMap.containsKey(groupID)) {
					state = (Integer) groupVsStateMap.get(groupID);
				}
				Properties groupProp = (Properties) OpmanagerLogicalGroupCache.getInstance()
						.getObject(Long.valueOf(groupID));

				String name = "";
				int oldState = 1;
				boolean isEnabled = true;

				// Previous state, name and enabled flag come from the group's cache entry; without
				// one the defaults 1, "" and true are used.
				if (groupProp != null && !groupProp.isEmpty()) {
					oldState = (Integer) groupProp.get("state");
					name = (String) groupProp.get("groupName");
					isEnabled = (Boolean) groupProp.get("isEnabled");
				}

				// Going down forces severity 1 and opens a down period; coming up forces 5 and
				// closes it. STATE events follow the configured alert type.
				if (state == 2 && oldState != 2) {
					AvailabilityHandler.getInstance().startDownState(groupID, System.currentTimeMillis());
					severity=1;
					if(defaultAlertType.equalsIgnoreCase("STATE")) {
						generateAlert(groupID, name, severity, name + "_STATE","GROUP_MEMBER_DOWN", downMessage);
					}
				} else if (state != 2 && oldState == 2) {
					severity=5;
					AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
					if(defaultAlertType.equalsIgnoreCase("STATE")) {
						generateAlert(groupID, name,severity,name + "_STATE","GROUP_MEMBER_UP", upMessage);
					}

				}
				// The object is locked, updated and unlocked even when the state did not change,
				// so the status is refreshed either way.
				LogicalGroupObject logicalGroupObject = null;
				try {
					logicalGroupObject = (LogicalGroupObject) topoAPI.checkOut(name, 5);
					logicalGroupObject.setState(state);
					logicalGroupObject.setStatus(severity);
					logicalGroupObject.setIsEnabled(isEnabled);
					topoAPI.updateObject(logicalGroupObject, true, false);
					OpmanagerLogicalGroupCache.getInstance().updateStateInCache(groupID, state);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					unlockTopo(logicalGroupObject);
				}
			}
		}
	}

	// Updates each listed group from its members' minimum state and status, falling back to the
	// given status and state when a group has no alert members.
	public void updateGroupState(ArrayList groupIDs, int status, int state) {
		try {
			if (groupIDs == null || groupIDs.isEmpty()) {
				return;
			}
			long[] groupIDsArray = new long[groupIDs.size()];
			// Both maps are fetched once for all groups.
			Map groupVsStateMap = getMinStateOfGroup(groupIDs);
			Map statusVsGroupIdMap = getMinStatusOfGroup(groupIDs, false);
			for (int i = 0; i < groupIDs.size(); i++) {
				groupIDsArray[i] = (Long) groupIDs.get(i);
				long groupID = groupIDsArray[i];

				// A group in the state map has at least one member in state 2.
				if (groupVsStateMap.containsKey(groupID)) {
					state = (Integer) groupVsStateMap.get(groupID);
				}
				if(statusVsGroupIdMap.containsKey(groupID)){
				 status = (Integer)statusVsGroupIdMap.get(groupID);
				}

				// The per-group method handles down periods, events and the topology update.
				updateGroupState(groupID, status, state);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Writes one group's state and severity, opening or closing its down period when the state
	// moves into or out of 2. The name comes from the database and the previous state from the
	// cache.
	public void updateGroupState(long groupID, int severity, int state) {
		try {

			Properties groupProp = (Properties) OpmanagerLogicalGroupCache.getInstance()
					.getObject(Long.valueOf(groupID));

			// getMoName returns "" for an unknown ID, and checkOut of "" then fails inside the
			// inner try.
			String name = getMoName(groupID);
			int oldState = 1;
			boolean isEnabled = true;

			// Without a cache entry the previous state is taken as 1.
			if (groupProp != null && !groupProp.isEmpty()) {

				oldState = (Integer) groupProp.get("state");

				isEnabled = (Boolean) groupProp.get("isEnabled");

			}

			// When going down, severity is forced to 1 only if the alert type is "STATE".
			if (state == 2 && oldState != 2) {
				AvailabilityHandler.getInstance().startDownState(groupID, System.currentTimeMillis());
				if(defaultAlertType.equalsIgnoreCase("STATE")) {
					severity=1;
					generateAlert(groupID, name,severity, name + "_STATE","GROUP_MEMBER_DOWN",downMessage);
				}
			} else if (state != 2 && oldState == 2) {
				// Coming up from state 2 forces severity 5 whatever the member minimum was.
				severity=5;
				AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
				if(defaultAlertType.equalsIgnoreCase("STATE")) {
					generateAlert(groupID, name, severity, name + "_STATE", "GROUP_MEMBER_UP", upMessage);
				}
			}

			// checkOut locks the object; unlockTopo in finally releases it even when the update
			// throws.
			LogicalGroupObject logicalGroupObject = null;
			try {
				logicalGroupObject = (LogicalGroupObject) topoAPI.checkOut(name, 5);
				logicalGroupObject.setState(state);
				logicalGroupObject.setStatus(severity);
				logicalGroupObject.setIsEnabled(isEnabled);
				topoAPI.updateObject(logicalGroupObject, true, false);
				OpmanagerLogicalGroupCache.getInstance().updateStateInCache(groupID, state);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				unlockTopo(logicalGroupObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Applies a group's alert profile to its status after a member's status change. Only a member
	// of the profile's ALERTCATEGORY counts. When at least ALERTCOUNT tracked members of that
	// category are down, the topology status becomes 1 unless the profile status is 5; below the
	// count it becomes 5.
	public void checkAndUpdateSeverity(String moCategory, Map alertProps, int severity,
			long groupID, String groupName) {
		try {
			// Groups without a profile entry are left alone.
			Properties prop = (Properties) alertProps.get(groupID);
			if (prop == null) {
				return;
			}

			String alertCategory = (String) prop.get("ALERTCATEGORY");
			// The category comparison ignores case; getAlertProps stores categories in lower case.
			if (moCategory.equalsIgnoreCase(alertCategory)) {
				int alertCount = Integer.parseInt((String) prop.get("ALERTCOUNT"));

				// Counts this group's tracked members of the category in state 2; an empty map
				// means none are down, and nothing changes.
				Map groupVsStateMap = getAlertCountvsState(groupID, alertCategory);
				if (groupVsStateMap == null || groupVsStateMap.isEmpty()) {
					return;
				}
				int currentCount = (Integer) groupVsStateMap.get("CURRENTCOUNT");
				// Example: ALERTCOUNT "2" and three tracked members of the category down meets the
				// threshold.
				if (currentCount >= alertCount) {
					severity = getMinStatusofAlertProfile(groupID, false,alertCategory, alertCount);
					// The topology gets 1 for any non-5 profile status, while the cache keeps the
					// finer value.
					if (severity!=5){
						topoAPI.updateStatus(groupName, 1);
					}
					OpmanagerLogicalGroupCache.getInstance().updateStatusInCache(groupID, severity);
				} else if (currentCount < alertCount) {
					// Below the threshold the topology status is 5, but the cache receives the
					// severity passed in.
					topoAPI.updateStatus(groupName, 5);
					OpmanagerLogicalGroupCache.getInstance().updateStatusInCache(groupID, severity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Returns the lowest status other than 5 among the named members of a category, provided those
	// members together number at least alertCount; otherwise 5. Example: statuses 2, 2, 3 with
	// alertCount 3 sum to 3 and give 2; with alertCount 4 no row comes back and 5 is returned.
	public int getMinElementStatusofAlertProfile(long groupId, String alertCategory, int alertCount, String selectedMembers) {
		int severity = 5;
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		try {
			// No members means no query, and 5 is returned.
			if(selectedMembers==null){
				return severity;
			}
			String[] groupMoMembersArray = selectedMembers.split(",");
			// The inner query counts members per status; the outer HAVING compares the total of
			// those counts with alertCount.
			String query = "Select min(status) as STATUS from (Select status,count(status) as COUNT from ManagedObject MO INNER JOIN OpManagerObject OO on OO.Name=MO.Name "
					+ "where lower(OO.Category) = ? and status != 5 and MO.NAME IN (";
			String preparedStatementSuffix = "";
			for (int i = 0; i < groupMoMembersArray.length; i++) {
				preparedStatementSuffix = preparedStatementSuffix + "?,";
			}
			query = query + preparedStatementSuffix.substring(0, preparedStatementSuffix.length() - 1) ;
			// The HAVING applies to the whole derived table, so the threshold is on the total, not
			// on any single status.
			query = query + ") group by status) as STATUS having sum(COUNT) >= ? ";

			int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();

			int index = 1;
			// The category is compared with lower(OO.Category), so it must already be lower case,
			// as getAlertProps stores it.
			preparedStmt.setString(index++, alertCategory);
			for (String moMember : groupMoMembersArray) {
				preparedStmt.setString(index++, moMember);
			}
			// alertCount is bound last, after all member names.
			preparedStmt.setLong(index, alertCount);

			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);

			if (rs != null) {
				// The aggregate gives at most one row.
				while (rs.next()) {
					severity = rs.getInt("STATUS");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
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
		return severity;
	}

	// Same as getMinElementStatusofAlertProfile, but the members are the group's
	// LOGICALGROUPMEMBERTOALERT entries instead of a name list.
	public int getMinStatusofAlertProfile(long groupId, boolean isManage, String alertCategory, int alertCount) {
		int severity = 5;
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		try {

			// Three placeholders: category, group ID, alert count.
			String query = "Select min(status) as STATUS from (Select status,count(status) as COUNT from ManagedObject MO INNER JOIN OpManagerObject OO on OO.Name=MO.Name "
					    + "inner join LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where lower(OO.Category) = ? and LG.GROUPID = ? and status != 5 "
					    + "group by status) as STATUS having sum(COUNT) >= ? ";
			// isManage swaps in a per-group query that keeps 7 when any member's status is 7.
			if (isManage) {
				query = "select LG.GROUPID, case when max(status)=7 then 7 else min(status) end as STATUS from ManagedObject MO INNER JOIN "
						+ "LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where lower(OO.Category)  = ? and LG.GROUPID = ? group by LG.GROUPID";
			}

			int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();

			// Binding order follows the placeholders of the default query.
			preparedStmt.setString(1, alertCategory);
			preparedStmt.setLong(2, groupId);
			preparedStmt.setLong(3, alertCount);

			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);

			if (rs != null) {
				while (rs.next()) {
					severity = rs.getInt("STATUS");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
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
		return severity;
	}

	// Re-evaluates every group that tracks a changed device. Groups with an alert profile use
	// updateGroupStateAlert with the device's state and status; others take their members' minimum
	// state and status, falling back to the device's own values.
	public void checkAndupdateGroupStateAlert(List groupIDs, Map alertProps, int moState, int moStatus, String moCategory) {
		try {
			// Both maps are fetched once for all listed groups.
			Map groupVsStateMap = getMinStateOfGroup(groupIDs);
			Map statusVsGroupIdMap = getMinStatusOfGroup(groupIDs,false);
			for (int i = 0; i < groupIDs.size(); i++) {
				long groupID = (Long) groupIDs.get(i);
				int severity = moStatus;
				// The profile path needs the flag on and an entry for the group.
				if (alertNotificationProfileEnabled && alertProps != null && alertProps.containsKey(groupID)) {

						updateGroupStateAlert(groupID, moState, alertProps, moCategory, severity);

				} else {
					// Starts from the member's own state and status, replaced by the group values
					// when the maps have them.
					int state = moState;
					if (groupVsStateMap.containsKey(groupID)) {
						state = (Integer) groupVsStateMap.get(groupID);
					}
					if(statusVsGroupIdMap.containsKey(groupID)){
						 severity = (Integer)statusVsGroupIdMap.get(groupID);
					}

					updateGroupState(groupID, severity, state);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// Applies an alert profile to a group's state. When a member of the profile category changes,
	// the group goes down once ALERTCOUNT tracked members of that category are down, and comes
	// back up when fewer are down or none. Only an actual state change updates the topology
	// object.
	public void updateGroupStateAlert(long groupID, int state, Map alertProps, String moCategory, int severity) {
		try {

			// A group without profile properties is skipped.
			Properties prop = (Properties) alertProps.get(groupID);
			if (prop == null || prop.isEmpty()) {
				return;
			}

			String alertCategory = (String) prop.get("ALERTCATEGORY");
			// Members of other categories do not affect this group's profile state.
			if (moCategory.equalsIgnoreCase(alertCategory)) {
				int alertCount = Integer.parseInt((String) prop.get("ALERTCOUNT"));
				// ALERTTYPE is always set by getAlertProps, defaulting to defaultAlertType.
				String alertType = (String) prop.get("ALERTTYPE");
				// The map is empty when no tracked member of the category is down.
				Map groupVsStateMap = getAlertCountvsState(groupID, alertCategory);

				Properties groupProp = (Properties) OpmanagerLogicalGroupCache.getInstance()
						.getObject(Long.valueOf(groupID));

				// Without a cache entry the group is taken as previously up (1) and enabled, with
				// a null name.
				int oldState = 1;
				int currentState = 1;
				boolean isEnabled = true;
				String name = null;

				if (groupProp != null && !groupProp.isEmpty()) {
					oldState = (Integer) groupProp.get("state");
					isEnabled = (Boolean) groupProp.get("isEnabled");
					name = (String) groupProp.get("groupName");
				}
				boolean toUpdateState = false;
				// Three outcomes: threshold met and newly down; below threshold while down; or no
				// member down while down.
				if (groupVsStateMap != null && !groupVsStateMap.isEmpty()) {
					int currentCount = (Integer) groupVsStateMap.get("CURRENTCOUNT");
					// Example: ALERTCOUNT "3" and three down members of the category meet the
					// threshold; two do not.
					if (currentCount >= alertCount) {
						currentState = (Integer) groupVsStateMap.get("CURRENTSTATE");
						// Only a transition into state 2 is acted on; a group already down stays
						// as it is.
						if (currentState == 2 && oldState != 2) {
							severity=1;
							toUpdateState = true;
							AvailabilityHandler.getInstance().startDownState(groupID, System.currentTimeMillis());
							if(alertType.equalsIgnoreCase("STATE")) {

								generateAlert(groupID, name, severity, name + "_STATE","GROUP_MEMBER_DOWN",downMessage);

							}

						}
					} else if (currentCount < alertCount && oldState == 2) {
						// Falling below the threshold while down returns the group to state 1 and
						// severity 5.
						currentState = 1;
						toUpdateState = true;
						severity=5;
						AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
						if(alertType.equalsIgnoreCase("STATE")) {

							generateAlert(groupID, name, severity, name + "_STATE", "GROUP_MEMBER_UP", upMessage);

						}
					}
				} else if ((groupVsStateMap == null || groupVsStateMap.isEmpty()) && oldState == 2) {
						// With no member of the category down at all, a down group also comes back
						// up.
						currentState = 1;
						toUpdateState = true;
						severity=5;
					AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
						if(alertType.equalsIgnoreCase("STATE")) {
							generateAlert(groupID, name, severity, name + "_STATE", "GROUP_MEMBER_UP", upMessage);
						}

				}
				// The object is locked, updated and unlocked only when a transition happened.
				if (toUpdateState) {
					LogicalGroupObject logicalGroupObject = null;
					try {
						logicalGroupObject = (LogicalGroupObject) topoAPI.checkOut(name, 5);
						logicalGroupObject.setState(currentState);
						logicalGroupObject.setStatus(severity);
						logicalGroupObject.setIsEnabled(isEnabled);
						topoAPI.updateObject(logicalGroupObject, true, false);
						OpmanagerLogicalGroupCache.getInstance().updateStateInCache(groupID, currentState);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						unlockTopo(logicalGroupObject);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Raises a LogicalGroup event for the group unless group alarms are disabled. The entity is
	// passed in by the caller, "<name>_STATE" or "<name>_STATUS", and the event carries the
	// group's display name and ID.
	public void generateAlert(long groupId, String groupName, int state,
			String entity, String eventType, String message) {
		// The flag suppresses events only; callers still update state, status and availability.
		if(!disableGroupALarms) {
			// The display name is looked up by a query on each call.
			OpManagerServerUtil.generateEvent(groupName, state, entity,
					"LogicalGroup", message, "GROUP_STATE",
					(getDisplayName(groupName)), eventType,(String.valueOf(groupId)));
		}
	}

	// Returns the SETIDs of rule sets named after existing groups, comma-joined, such as "41,42";
	// "" when there are none.
	public String getRuleSet() {
		String ruleIDs = "";
		try {
			SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
			getGroupDO.addSelectColumn(new Column("RULESET", "*"));
			getGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
			// Inner join by NAME, so rule sets with no matching group are left out.
			getGroupDO.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"},
					Join.INNER_JOIN));
			DataObject addGroupIdDO = DataAccess.get(getGroupDO);

			Iterator groupRow = addGroupIdDO.getRows("RULESET");
			while (groupRow.hasNext()) {
				Row r = (Row) groupRow.next();
				// Each ID is prefixed with a comma; the first is cut before returning.
				ruleIDs += "," + ((Long) r.get("SETID")).longValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ruleIDs is never null here; only the emptiness check matters.
		if(ruleIDs != null && !ruleIDs.isEmpty()) {
			return ruleIDs.substring(1);
		}
		return ruleIDs;
	}


    // Returns the GROUPIDs (not SETIDs) of rule-based groups owned by the given customer and
    // probe. getRuleSetForSpecificMO compares these IDs with each rule set's DTId.
    public ArrayList<Long> getCusProbeBasedRuleSet(Long customerID,Long probeID){
        ArrayList<Long> ruleIDs = new ArrayList<Long>();
        try {
            SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
            getGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
            getGroupDO.addSelectColumn(new Column("ManagedObject", "*"));
            getGroupDO.addSelectColumn(new Column("RULESET", "*"));
            getGroupDO.addSelectColumn(new Column("MSPGroupedInfo", "*"));

            getGroupDO.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            getGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            // Ownership comes from MSPGroupedInfo, joined by the group's NAME.
            getGroupDO.addJoin(new Join("ManagedObject", "MSPGroupedInfo", new String[]{"NAME"}, new String[]{"MONAME"}, Join.INNER_JOIN));
            Criteria crit = null;

            // With either ID null the criteria stays null, and every rule-based group with an
            // MSPGroupedInfo row is returned.
            if(customerID != null && probeID != null ){
                crit= new Criteria(new Column("MSPGroupedInfo", "CUSTOMERID"), customerID, QueryConstants.EQUAL);
                crit=crit.and(new Criteria(new Column("MSPGroupedInfo", "PROBEID"), probeID, QueryConstants.EQUAL));
            }

            getGroupDO.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(getGroupDO);

            Iterator groupRow=addGroupIdDO.getRows("LOGICALGROUP");
            while(groupRow.hasNext()) {
                Row r = (Row)groupRow.next();
                ruleIDs.add((Long)r.get("GROUPID"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return ruleIDs;
    }

    // Loads the groups that have a rule set of the same NAME, with their RULESET rows.
    private DataObject getGroupObjWithRuleSet() throws DataAccessException {
        DataObject addGroupIdDO=null;

        SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
        getGroupDO.addSelectColumn(new Column("RULESET", "*"));
        getGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
        getGroupDO.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));

        addGroupIdDO = DataAccess.get(getGroupDO);
        return addGroupIdDO;

    }

    // Maps NAME to display name for groups of a type whose rule set uses the given representation:
    // 1 for "and", 2 for "or", as insertIntoRuleTables stores them.
    public HashMap getCriteriaBasedGroupNames(String groupType,int logicalForm) throws DataAccessException {

        HashMap groupObj = new HashMap();

        SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
        getGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
        getGroupDO.addSelectColumn(new Column("ManagedObject", "*"));
        getGroupDO.addSelectColumn(new Column("RULESET", "*"));
        getGroupDO.addSelectColumn(new Column("RULESETREPRESENTATION", "*"));

        // LOGICALGROUP joins ManagedObject on GROUPID = MOID here, not on NAME.
        getGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"GROUPID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        getGroupDO.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
        getGroupDO.addJoin(new Join("RULESET", "RULESETREPRESENTATION", new String[]{"SETID"}, new String[]{"SETID"}, Join.INNER_JOIN));

        // Both the representation and the group type must match.
        Criteria crit = new Criteria(new Column("RULESETREPRESENTATION", "REPRESENTATION"), logicalForm, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL));

        getGroupDO.setCriteria(crit);
        DataObject groupIdDO = DataAccess.get(getGroupDO);

        Iterator<Row>  groupRow2=groupIdDO.getRows("ManagedObject");
        while (groupRow2.hasNext()) {
            Row r=groupRow2.next();
            groupObj.put(r.get("NAME"), r.get("DISPLAYNAME"));
        }
        return groupObj;
    }

    // Maps NAME to display name for groups of a type that have no rule set.
    public HashMap getManualGroupNames(String groupType) {
        HashMap groupObj = new HashMap();
        try
        {
            // First collects the names of all groups that have a rule set, of any type.
            DataObject dataObj = getGroupObjWithRuleSet();
            ArrayList groupNames = new ArrayList();
            Iterator groupRow=dataObj.getRows("LOGICALGROUP");
            while(groupRow.hasNext()) {
                Row r=(Row)groupRow.next();
                groupNames.add(r.get("NAME"));
            }

            // Those names are then excluded with NOT IN.
            DataObject groupIdDO= getManualGroupNamesDO(groupType, groupNames.toArray(new String[0]));

            Iterator<Row>  groupRowObj=groupIdDO.getRows("ManagedObject");
            while (groupRowObj.hasNext()) {
                Row r=groupRowObj.next();
                groupObj.put(r.get("NAME"), r.get("DISPLAYNAME"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return groupObj;
    }

    // Loads groups of a type whose NAME is not in groupNames, joined to ManagedObject on GROUPID =
    // MOID.
    private DataObject getManualGroupNamesDO(String groupType,Object[] groupNames)throws DataAccessException {
        SelectQueryImpl newgetGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
        newgetGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
        newgetGroupDO.addSelectColumn(new Column("ManagedObject", "*"));
        newgetGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"GROUPID"}, new String[]{"MOID"}, Join.INNER_JOIN));

        // The two conditions are combined with AND.
        Criteria crit=new Criteria(new Column("LOGICALGROUP", "NAME"), groupNames, QueryConstants.NOT_IN).and(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL));
        newgetGroupDO.setCriteria(crit);
        DataObject groupDO = DataAccess.get(newgetGroupDO);
        return groupDO;
    }

    // Returns the names of the members that have alert rows for a group.
    public ArrayList getGroupStatusNotificationMOList(long groupID){
        ArrayList statusNotificationList = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI=new SelectQueryImpl(new Table("LOGICALGROUPMEMBERTOALERT"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPMEMBERTOALERT", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUPMEMBERTOALERT", "GROUPID"), (Object)groupID, QueryConstants.EQUAL);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUPMEMBERTOALERT", "ManagedObject", new String[] {"MEMBERID"},new String[]{"MOID"},Join.INNER_JOIN));
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator itr=addGroupIdDO.getRows("ManagedObject");
            while(itr.hasNext()) {
                Row r=(Row)itr.next();
                statusNotificationList.add((String)r.get("NAME"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return statusNotificationList;
    }


    // Loads every group with its members for building the cache; an empty list comes back on
    // errors.
    public ArrayList getAllLogicalGroupsForCache() {
        ArrayList groupPropList = new ArrayList();
        try {
            DataObject allGroupObj =getAllGroupsDO();
            groupPropList = getLogicalGroupsForCache(groupPropList, allGroupObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return groupPropList;
    }

    // Loads every LOGICALGROUP row with its ManagedObject, joined on GROUPID = MOID and limited to
    // TYPE LogicalGroup; null when the query throws.
    public DataObject getAllGroupsDO() {
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            // This join relies on a group's MOID equalling its GROUPID.
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"GROUPID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "LogicalGroup", QueryConstants.EQUAL);
            addGroupIdSQI.setCriteria(crit);
            DataObject dObj = DataAccess.get(addGroupIdSQI);

            return dObj;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Builds one cache Properties per group, then fills in members by type. Each entry has groupID
    // as a string, groupName, isEnabled, lower-cased groupType, status, state, and empty lists for
    // selected members, member MOIDs and member names. Groups whose type is not one of the three
    // known types are dropped.
    public ArrayList getLogicalGroupsForCache(ArrayList groupPropList, DataObject allGroupdObj) {
        try {
            ArrayList devGroupIds=new ArrayList();
            Map<String, Properties> groupDetails =new HashMap<>();
            ArrayList intfGroupIds=new ArrayList();
            ArrayList grpGroupIds=new ArrayList();

            // The sub-group data object is loaded once and shared by every group of groups.
            Iterator itr=allGroupdObj.getRows("LOGICALGROUP");
            DataObject subGroupDO = getAllSubGroupDO();

            while(itr.hasNext()) {
                Properties prop=new Properties();

                Row r=(Row)itr.next();

                // The group ID stays a string here because the batches below are joined with
                // String.join.
                String id =String.valueOf(r.get("GROUPID"));
                String name=(String)r.get("NAME");
                Boolean isEnabled=(Boolean)r.get("ISENABLED");
                String groupType=(String)r.get("GROUPTYPE");

                Row moRow=allGroupdObj.getRow("ManagedObject",r);

                Integer status = (Integer) moRow.get("STATUS");
                Integer state = (Integer) moRow.get("STATE");

                Long.parseLong(id);
                prop.put("groupID", id);
                prop.put("groupName", name);
                prop.put("isEnabled", isEnabled);
                prop.put("groupType", groupType.toLowerCase());
                prop.put("status", status);
                prop.put("state", state);

                // The lists start empty so members can be appended in place below; groups with no
                // members keep them empty.
                prop.put("selectedMembers", new ArrayList());
                prop.put(groupType, new ArrayList());
                prop.put(groupType+"_"+"Names", new ArrayList());
                // Each type keeps its own ID list so members are read from the matching mapping
                // table.
                switch(groupType){
                    case "group":
                        grpGroupIds.add(id);
                        groupDetails.put(id,prop);
                        break;
                    case "device":
                        devGroupIds.add(id);
                        groupDetails.put(id,prop);
                        break;
                    case "interface":
                        intfGroupIds.add(id);
                        groupDetails.put(id,prop);
                        break;
                }
            }

            // Device, group and interface members are read one type at a time.
            getGroupMembersForCache(devGroupIds, getTableNamefromType("device"), groupDetails, subGroupDO);
            getGroupMembersForCache(grpGroupIds, getTableNamefromType("group"), groupDetails, subGroupDO);
            getGroupMembersForCache(intfGroupIds, getTableNamefromType("interface"), groupDetails, subGroupDO);

            // The result order follows the HashMap, not the database.
            groupPropList = new ArrayList<Properties>(groupDetails.values());
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return groupPropList;
    }

    // Fills the member lists of the cached group Properties, reading the mapping table for up to
    // 50 groups per query. MOIDs, names and alert members are appended in place to the lists
    // already in groupDetails. Groups of groups also get their descendant groups computed once.
    private void getGroupMembersForCache(ArrayList groupIds, String tableName, Map<String,Properties> groupDetails, DataObject subGroupDO){
        ArrayList statusNotificationList = new ArrayList();
        ArrayList groupMemberMOIDList = new ArrayList();
        ArrayList groupMemberMONameList = new ArrayList();
        List existingGroupList = new ArrayList();

        // members are queried in batches of 50 group ids
        for (int i = 0; i < groupIds.size(); i += 50) {
            // Example: 120 IDs run as three batches covering indexes 0 to 49, 50 to 99 and 100 to
            // 119.
            int maxLength = Math.min(i + 50, groupIds.size());
            PreparedStatement ps = null;
            ResultSet rs = null;
            // groupIds must hold strings for String.join; getLogicalGroupsForCache adds them that
            // way.
            String grpIDsinString=String.join(",", groupIds.subList(i,maxLength));

            try
            {
                ArrayList psStmtValues = new ArrayList();
                ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
                // The left join to LOGICALGROUPMEMBERTOALERT, matching both member and group,
                // makes MEMBERID non-null only for members with alert rows in that group.
                String query = "Select ManagedObject.NAME, ManagedObject.MOID,"+tableName+".GROUPID,LOGICALGROUPMEMBERTOALERT.MEMBERID FROM ManagedObject AS ManagedObject INNER JOIN "+tableName+" AS "+tableName+" ON ManagedObject.MOID="+tableName+".MOID LEFT JOIN LOGICALGROUPMEMBERTOALERT AS LOGICALGROUPMEMBERTOALERT ON ((ManagedObject.MOID = LOGICALGROUPMEMBERTOALERT.MEMBERID) AND ("+tableName+".GROUPID = LOGICALGROUPMEMBERTOALERT.GROUPID)) WHERE "+tableName+".GROUPID IN ("+ TopoDBUtil.getInstance().getQuesCommasforPS(grpIDsinString)+")";
                TopoDBUtil.getInstance().addPsValueTypeForList(grpIDsinString, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);

                rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);

                Properties prop=new Properties();
                // Each row is one membership; a member of two groups in the same batch appears
                // twice.
                while(rs.next())
                {
                    long moId = rs.getLong("MOID");
                    long groupId = rs.getLong("GROUPID");
                    String memName = rs.getString("NAME");
                    String memberId = rs.getString("MEMBERID");
                    // These fresh lists are replaced by the cached ones when the group is found,
                    // so appends go to the cached lists.
                    groupMemberMOIDList = new ArrayList();
                    groupMemberMONameList = new ArrayList();
                    statusNotificationList = new ArrayList();

                    // Cache keys are strings, so the long group ID is turned into text for the
                    // lookup.
                    if(groupDetails.get(String.valueOf(groupId))!=null){
                        prop=groupDetails.get(String.valueOf(groupId));
                        String groupType = (String) prop.get("groupType");
                        statusNotificationList = (ArrayList) prop.get("selectedMembers")==null ? new ArrayList() : (ArrayList) prop.get("selectedMembers");
                        groupMemberMOIDList = (ArrayList) prop.get(groupType)==null ? new ArrayList() : (ArrayList) prop.get(groupType);
                        groupMemberMONameList = (ArrayList) prop.get(groupType+"_"+"Names")==null ? new ArrayList() : (ArrayList) prop.get(groupType+"_"+"Names");

                        groupMemberMOIDList.add(moId);
                        groupMemberMONameList.add(memName);

                        // Only members with an alert row in this group are added to
                        // selectedMembers.
                        if( memberId != null){
                            statusNotificationList.add(memName);
                        }

                        prop.put("selectedMembers", statusNotificationList);
                        prop.put(groupType, groupMemberMOIDList);
                        prop.put(groupType+"_"+"Names", groupMemberMONameList);

                        // Descendant groups are computed once per group, even though the group's
                        // rows arrive one by one.
                        if(groupType.equalsIgnoreCase("group")  && !existingGroupList.contains(groupId)){
                            getAllChildGroupsList(prop,groupId,subGroupDO);
                            existingGroupList.add(groupId);
                        }
                    }
                }
            }

            catch (Exception e) {
                e.printStackTrace();
            }
            finally{
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
            }
        }
    }


    // Schedules immediate evaluation of the given rule sets against an interface; the observer
    // receives the results. In central MSP mode only the rule sets of the interface's customer and
    // probe are used.
    public void scheduleInterfaceRuleEvaluation(SnmpInterface si,List<RuleSet> ruleSets) {
        RuleEvaluationTarget target = new RuleEvaluationTarget();
        try {
            // A null interface schedules nothing.
            if (si == null) {
                return;
            }
            // When filtering returns null the target is scheduled with no rule sets set.
            if(NmsUtil.isMSPCentral){
               ArrayList<RuleSet> newRuleSets = (ArrayList) getRuleSetForSpecificMO(si,ruleSets);
                if (newRuleSets != null) {
                    target.setRuleSets(newRuleSets);
                }
            } else {
                 target.setRuleSets(ruleSets);
            }
            target.setSnmpInterface(si);
            // The evaluator is created per call, so each interface is evaluated on its own.
            RuleSetEvaluator evaluator = new RuleSetEvaluator(target);
            evaluator.addObserver(new LogicalGroupDiscoveryActionObsever());
            // scheduleNow queues the evaluation with RuleScheduler instead of running it in this
            // thread.
            RuleScheduler.getInstance().scheduleNow(evaluator);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Device version: also attaches the device's credential object, loaded from the database,
    // before scheduling.
    public void scheduleDeviceRuleEvaluation(OpManagerObject opmObj,List<RuleSet> ruleSets) {
        RuleEvaluationTarget target = new RuleEvaluationTarget();
        try {
            if (opmObj == null) {
                return;
            }
            if(NmsUtil.isMSPCentral){
                ArrayList<RuleSet> newRuleSets = (ArrayList) getRuleSetForSpecificMO(opmObj,ruleSets);
                if (newRuleSets != null) {
                    target.setRuleSets(newRuleSets);
                }
            } else {
                target.setRuleSets(ruleSets);
            }

            target.setOpManagerObject(opmObj);
            // Credentials are loaded for the object just set on the target.
            target.setCredentialObject(OpManagerDBUtil.getInstance().getCredentialObject(target.getOpManagerObject()));

            RuleSetEvaluator evaluator = new RuleSetEvaluator(target);
            evaluator.addObserver(new LogicalGroupDiscoveryActionObsever());
            RuleScheduler.getInstance().scheduleNow(evaluator);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Returns a copy of ruleSets keeping only those whose DTId is among the rule-based group IDs
    // of the object's customer and probe; null when mo is null.
    public List<RuleSet> getRuleSetForSpecificMO(ManagedObject mo,List<RuleSet> ruleSets){
        List<RuleSet> newRuleSets = null;
        if(mo != null){
            Long customerID = mo.getSiteID();
            Long probeID = mo.getProbeID();
            // A copy, so removing entries below leaves the caller's list unchanged.
            newRuleSets = new ArrayList(ruleSets);
            ArrayList<Long> cusprobeRuleSetId = new ArrayList<Long>();

            // With either ID null the allowed list stays empty, so every rule set is removed.
            if (customerID != null && probeID != null) {
                cusprobeRuleSetId = getCusProbeBasedRuleSet(customerID, probeID);
            }

            // Iterating the original while removing from the copy avoids changing the list being
            // iterated.
            for (RuleSet ruleSet : ruleSets) {
                Long groupRuleId = (Long) ruleSet.getDTId();

                // DTId must be a Long for the comparison with the group IDs.
                if (cusprobeRuleSetId != null && !cusprobeRuleSetId.contains(groupRuleId)) {
                    newRuleSets.remove(ruleSet);
                }
            }
        }

        return newRuleSets;
    }

    // Reloads the rule sets of every rule-based group through RuleUtil and refreshes cfGroupRules;
    // an empty list comes back when there are none or on an error.
    public List getRuleSets() {
        List ruleList = new ArrayList();
        try {
            String ruleStr =getInstance().getRuleSet();
            // An empty SETID string means no rule-based groups.
            if(!ruleStr.isEmpty()) {
                String[] ruleArray = ruleStr.split(",");
                long[] ruleIDs = new long[ruleArray.length];
                for (int i = 0; i < ruleArray.length; i++) {
                    ruleIDs[i] = Long.parseLong(String.valueOf(ruleArray[i]));
                }
                // RuleUtil builds the discovery rule sets from the parsed SETIDs.
                ruleList = RuleUtil.getInstance().getGroupDiscoveryRuleSetsList(ruleIDs);
            }
            // cfGroupRules is refreshed on each call, so readers that take the map before this
            // line see the earlier map.
            cfGroupRules=LogicalGroupUtil.getInstance().getCFRules();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ruleList;
    }

    // Maps GROUPID to SETID for groups whose rule set uses representation 1 ("and") and has at
    // least one custom-field rule. validateCFRule reads this map through cfGroupRules.
    public  Map getCFRules(){
        Map customFieldRuleMap=new HashMap<Long, Long>();
        try {
            SelectQueryImpl selectGroupQry = new SelectQueryImpl(new Table("LOGICALGROUP"));
            selectGroupQry.addSelectColumn(new Column("LOGICALGROUP", "*"));
            selectGroupQry.addSelectColumn(new Column("RULESET", "*"));
            selectGroupQry.addSelectColumn(new Column("RULESETREPRESENTATION", "*"));
            selectGroupQry.addSelectColumn(new Column("RULESETVSCUSTOMFIELDS", "*"));

            // LOGICALGROUP and RULESET are left-joined, but the representation criteria leaves
            // only groups that have a rule set.
            selectGroupQry.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"},Join.LEFT_JOIN));
            selectGroupQry.addJoin(new Join("RULESET", "RULESETREPRESENTATION", new String[]{"SETID"}, new String[]{"SETID"}, Join.LEFT_JOIN));
            // The inner join keeps only rule sets that have custom-field rules.
            selectGroupQry.addJoin(new Join("RULESET", "RULESETVSCUSTOMFIELDS", new String[]{"SETID"}, new String[]{"SETID"}, Join.INNER_JOIN));

            // Representation 1 is what insertIntoRuleTables stores for "and".
            Criteria criteria = new Criteria(new Column("RULESETREPRESENTATION", "REPRESENTATION"), 1, QueryConstants.EQUAL);
            selectGroupQry.setCriteria(criteria);
            DataObject groupDObj =(DataObject) DataAccess.get(selectGroupQry);
            if (groupDObj != null) {
                Iterator logicalGroupItr = groupDObj.getRows("LOGICALGROUP");
                while (logicalGroupItr.hasNext()) {
                    Row logicalGroupRow = (Row) logicalGroupItr.next();
                    logicalGroupRow.get("NAME").toString();
                    long groupid = (long) logicalGroupRow.get("GROUPID");
                    Row ruleSetRow = groupDObj.getRow("RULESET", logicalGroupRow);
                    Row ruleSetRepRow =groupDObj.getRow("RULESETREPRESENTATION", ruleSetRow);
                    Integer.parseInt(ruleSetRepRow.get("REPRESENTATION").toString());
                    long ruleSetId = (long) ruleSetRow.get("SETID");


                    // A group with several custom rules is put several times with the same SETID.
                    customFieldRuleMap.put(groupid, ruleSetId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return customFieldRuleMap;
    }
	
	// Tells whether a group ID is in the custom-field rule map; the key must be a Long, matching
	// how getCFRules boxes GROUPID.
	public boolean validateCFRule(Long id){
		Map cfMap = cfGroupRules;
		// A null or empty map gives false.
		if(cfMap != null && !cfMap.isEmpty() && cfMap.containsKey(id)){
			return true;
		}
		return false;
	}

	// Loads the sub-group mapping once and stores the group's descendant device and interface
	// group IDs in p.
	public void getAllChildGroupsList(Properties p,long groupID){
		
		try {			
			DataObject subGroupDO = getAllSubGroupDO();
			getAllChildGroupsList(p, groupID, subGroupDO);	
		}
		catch (Exception ex) {			
			ex.printStackTrace();
		}		
		
	}

	// Adds "deviceChildGroupList" and "interfaceChildGroupList" to p when the group has
	// descendants of those types; groups of groups are walked through but not stored.
	public void getAllChildGroupsList(Properties p,long groupID, DataObject subGroupDO){
		
		try {	
			HashMap subGroupMap = new HashMap();
			// The map is keyed by group type and collects descendants at every depth.
			getAllChildGroupsList(groupID,subGroupMap, subGroupDO);
			if(subGroupMap !=null && !subGroupMap.isEmpty()){
				
				// Empty lists are not stored, so readers treat a missing key as no descendants.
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

	// Loads every sub-group mapping row with the member group's own LOGICALGROUP row, so each
	// child's type is at hand.
	public DataObject getAllSubGroupDO() throws Exception{
		SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUPTOSUBGROUP"));//No I18N
		addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPTOSUBGROUP", "*"));//No I18N
		addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));//No I18N
		// Joining MOID to GROUPID picks the child's LOGICALGROUP row rather than the parent's.
		addGroupIdSQI.addJoin(new Join("LOGICALGROUPTOSUBGROUP","LOGICALGROUP",new String[]{"MOID"}, new String[]{"GROUPID"},Join.INNER_JOIN));//No I18N
		DataObject dObj = DataAccess.get(addGroupIdSQI);	
		return dObj;
	}
	
	// Walks the sub-group tree recursively, collecting child group ids by group type into subGroupMap
	public void getAllChildGroupsList(long groupID,HashMap subGroupMap, DataObject subGroupDO){
		// Example: group 1 holds 2 (device) and 3 (group), and 3 holds 4 (interface), which gives
		// {device:[2], group:[3], interface:[4]}.
		ArrayList subGroupList = getSubGroupList(groupID, subGroupMap, subGroupDO);
		if (!subGroupList.isEmpty()) {
			for (int i = 0; i < subGroupList.size(); i++) {
				getAllChildGroupsList(((Long) subGroupList.get(i)).longValue(), subGroupMap, subGroupDO);
			}
		}
	}
	
	// Returns the direct child group IDs of groupID and adds each to subGroupMap under its
	// GROUPTYPE, skipping IDs already listed for that type.
	public ArrayList getSubGroupList(long groupID,HashMap subGroupMap, DataObject dObj) {
		ArrayList subGroupList = new ArrayList();
		try {
			if (dObj != null) {
				// Rows are filtered in memory from the preloaded data object, with no extra query.
				Criteria crit = new Criteria(new Column("LOGICALGROUPTOSUBGROUP", "GROUPID"), Long.valueOf(groupID), QueryConstants.EQUAL);

				Iterator itr = dObj.getRows("LOGICALGROUPTOSUBGROUP", crit);//No I18N
				while (itr.hasNext()) {
					Row gRow = (Row) itr.next();
					// The joined LOGICALGROUP row belongs to the child group.
					Row r = dObj.getFirstRow("LOGICALGROUP", gRow);//No I18N
					long subGroupId = ((Long) r.get("GROUPID")).longValue();
					String groupType = String.valueOf((Object) r.get("GROUPTYPE"));//No I18N
					// The contains check boxes the long to a Long, so an ID reached through two
					// parents is listed once per type.
					if(subGroupMap.containsKey(groupType)){
						List groupTypesGroupList = (List)subGroupMap.get(groupType);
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
					// The returned list is not de-duplicated, so a shared child is walked again.
					subGroupList.add(Long.valueOf(subGroupId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subGroupList;
	}
	
	// Looks up the group's ID by name and returns its device child group IDs.
	public String getLogicalGroupChildGroups(String groupName){
		long groupID = getInstance().getGroupId(groupName);
		return getLogicalGroupChildGroups(groupID);
	}
	
	// Returns the cached descendant device group IDs comma-joined, such as "12,15"; when there are
	// none, or no cache entry, it returns the group's own ID, such as "10". The group's own ID is
	// not included when descendants exist.
	public String getLogicalGroupChildGroups(long groupID){
		String groupids = "";
		// Reads from the cache, so a group not yet cached gives just its own ID.
		Properties prop = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(Long.valueOf(groupID));
		if (prop != null) {
			List deviceGroupsList = (List) prop.get("deviceChildGroupList");
			// The list is filled by getAllChildGroupsList only for groups of groups.
			if (deviceGroupsList != null && !deviceGroupsList.isEmpty()) {
				for(int i = 0; i < deviceGroupsList.size(); i++){
					groupids+=","+deviceGroupsList.get(i);
				}
				groupids = groupids.substring(1);
			} else {
				// Without device descendants the group itself is the only ID to search.
				groupids +=groupID;
			}
		} else {
			// Same fallback when the group has no cache entry.
			groupids +=groupID;
		} 
		return groupids;
	}
	
	// Looks up the group's ID by name and returns its interface child group IDs.
	public String getInterfaceLogicalGroupChildGroups(String groupName){
		long groupID = getInstance().getGroupId(groupName);
		return getInterfaceLogicalGroupChildGroups(groupID);
	}
	
	// Interface version of getLogicalGroupChildGroups, reading "interfaceChildGroupList" with the
	// same fallback to the group's own ID.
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
	
	// Returns the PARENTNODE recorded in IPADDRESS for a name; "" when none, and with several rows
	// the last one wins.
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
				// Each row overwrites the previous value.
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
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		
		return parentNode;
	}
	

	// Returns "PARENTNODE" and "TYPE" (the interface template name) for one interface; empty
	// Properties when the joins find nothing.
	public Properties getParentNodeAndTypeForIntfDisc(String name)
	{
		Properties intfMap = new Properties();
		ResultSet rs=null;
        PreparedStatementWrapper ps = null;
		
		try
		{
			// Interfaces missing an IPADDRESS row or a template for their PHYSMEDIA are not found.
			String query = "select INTERFACEDEFINITIONTEMPLATE.NAME,SNMPINTERFACE.NAME,PARENTNODE from SNMPINTERFACE inner join INTERFACEDEFINITIONTEMPLATE on PHYSMEDIA=TYPEID  inner join IPADDRESS ON SNMPINTERFACE.NAME=IPADDRESS.NAME where SNMPINTERFACE.NAME=?";
			int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, name);
			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
			if(rs!=null){
				while(rs.next()){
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
	
	// Returns GROUPID mapped to the minimum STATUS of its alert members for the given groups.
	// Groups with no alert members are absent, and callers supply their own default.
	public Map getMinStatusOfGroup(List groupMOList,boolean isManage){
		
		Map statusVsGroupNameMap = new HashMap();
		
		ResultSet rs = null;
        PreparedStatementWrapper ps = null;		
		
		try {
			// A null or empty list runs no query and gives an empty map.
			if(groupMOList != null && !groupMOList.isEmpty()){
				String query ="select min(status) as STATUS,LG.GROUPID from ManagedObject MO INNER JOIN LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where LG.GROUPID in(";
				if(isManage){
				// A member status of 7 is kept as the group status instead of the minimum
				query = "select LG.GROUPID, case when max(status)=7 then 7 else min(status) end as STATUS from ManagedObject MO INNER JOIN LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where LG.GROUPID in(";
				}
				String groupids = "";
				
				for(Object groupMOs : groupMOList){
					groupids+=",?";
				}
				if(!groupids.equals("")) {
					groupids = groupids.substring(1);
				}
				
				// One "?" per group ID, e.g. two IDs give "in(?,? )group by LG.GROUPID".
				query+=groupids+" )group by LG.GROUPID";
				int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
				ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
				PreparedStatement preparedStmt = ps.getPreparedStatement();
				int index = 1;
				// IDs must be Long for this cast.
				for(Object groupId : groupMOList){
					preparedStmt.setLong(index++, (Long)groupId);
				}
				rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
				while(rs.next()) {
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
	
	// Like getMinStatusOfGroup, but leaves out the member named moName, so groups whose only alert
	// member was moName are absent and callers fall back to 5.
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
				
				// The NAME placeholder comes after all group IDs and is bound last.
				query+=groupids+" ) and NAME!= ? group by LG.GROUPID";
				int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
				ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
				PreparedStatement preparedStmt = ps.getPreparedStatement();
				int index = 1;
				for(Object groupId : groupMOList){
					preparedStmt.setLong(index++, (Long)groupId);
				}
				// moName is bound at the index following the last group ID.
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
	
	// Returns GROUPID mapped to 2 for each listed group with at least one alert member in state 2;
	// other groups are absent.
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
				
				// Grouping by GROUPID and STATE with STATE=2 gives one row per down group.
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

    // Counts the named members of a category that are in state 2, returning "CURRENTSTATE" 2 and
    // "CURRENTCOUNT", or an empty map when none are down or the name list is null.
    public Map getUpdatedAlertCountvsState(String selectedMembers,String alertCategory){
	Map stateMap =      new HashMap();
	ResultSet rs = null;
	String[] groupMoMembersArray;
	PreparedStatementWrapper psw = null;
	try{
	    // Null means no selected members, and no query is run.
	    if(selectedMembers == null) {
		return stateMap;
	    }
		
		groupMoMembersArray = selectedMembers.split(",");
		PreparedStatement preparedStmt=null;
		// Category is compared in lower case on both sides
		String query = "select STATE,count(STATE) as COUNT from ManagedObject MO INNER JOIN OpManagerObject OO on OO.NAME=MO.NAME where STATE = 2 AND  lower(OO.CATEGORY) = ? AND MO.NAME in (";
		String preparedStatementSuffix= "";
		// One placeholder per member after the category placeholder.
		for(int i=0;i<groupMoMembersArray.length; i++){
			preparedStatementSuffix += "?,";
		}
		query+=preparedStatementSuffix.substring(0,preparedStatementSuffix.length()-1);
		query+=") group by STATE";

		int prepareStmtid = NmsUtil.relapi.getPreparedStatementID(query);
		psw =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtid);
		preparedStmt= psw.getPreparedStatement();
		preparedStmt.setString(1, alertCategory.toLowerCase());
		// index starts at 1 and is raised before each bind, so member names fill positions 2
		// onward after the category at 1.
		int index=1;
		for(String moMember: groupMoMembersArray){
			index++;
			preparedStmt.setString(index, moMember);
		}
		rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
		// STATE=2 with GROUP BY STATE gives at most one row.
		while(rs.next()) {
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
    
    
    // Counts a group's alert members of a category in state 2, returning "CURRENTSTATE" and
    // "CURRENTCOUNT"; an empty map means none are down.
    public Map getAlertCountvsState(long groupID, String alertCategory) {
        //Get Status wise Mo Id
        Map stateMap = new Properties();
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        try {
            // The category is lower-cased on both sides, so any case works for the argument.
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

    
     // Returns GROUPID mapped to 2 for listed groups that have another alert member in state 2
     // apart from moName.
     public Map getMinStateAfterMoDeletion(List groupMOList, String moName){
        Map statusVsGroupNameMap = new HashMap();
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        try{
           
            if (groupMOList != null && !groupMOList.isEmpty()) {
                String query = "select STATE,LG.GROUPID from ManagedObject MO INNER JOIN LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where LG.GROUPID in(";
                String groupids = "";
                for (int i = 0; i < groupMOList.size(); i++) {
                    groupids = groupids + ",?";

                }
                if(!groupids.equals("")){
                    groupids = groupids.substring(1);
                }

                // moName is excluded before grouping, so a group whose only down member is moName
                // is absent.
                query = query+groupids+" ) and NAME!= ? and STATE=2 group by LG.GROUPID,STATE";
                int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
                ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);

                PreparedStatement preparedStmt = ps.getPreparedStatement();
                int index = 1;
                for (Object groupId:groupMOList)
                {
                    preparedStmt.setLong(index++, (long)groupId);
                }
                preparedStmt.setString(index++, moName);
                rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
                while(rs.next()){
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
     
    // Shorthand with no category; groups with an alert profile then have a null category in
    // checkAndUpdateSeverity.
    public void updateStatusOfAGroup(String moName){
        updateStatusOfAGroup(moName, null);
    }
    
    // Recomputes the status of every group tracking moName with moName left out, as after its
    // removal. Changed groups either go through their alert profile or get the new minimum written
    // to topology, cache and, for the STATUS alert type, an event.
    public void updateStatusOfAGroup(String moName, String moCategory) {
        try {
            ArrayList statusMoListForGroup = new ArrayList();
            // The member's name-keyed cache entry lists the groups that track it.
            Properties prop = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(moName);
            if (prop != null) {
                statusMoListForGroup = (ArrayList) prop.get("statusList"); //NO I18N
            }
            // A member with no cache entry, or no list, changes nothing.
            if(statusMoListForGroup != null) {
                //update the status of each group based on the current state of its members
                Map statusVsGroupIdMap = getMinStatusAfterMoDeletion(statusMoListForGroup, moName);
                // Profiles are loaded once for all affected groups.
                Map alertProps = LogicalGroupUtil.getInstance().getAlertProps(statusMoListForGroup);
                for(int i=0;i<statusMoListForGroup.size();i++){
                    // A group with no other alert members falls back to status 5.
                    int minStatus = 5;

                    long groupID = (long)statusMoListForGroup.get(i);
                    Properties groupProp = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(Long.valueOf(groupID));
                    String groupName = (String) groupProp.get("groupName"); //NO I18N
                    // The map's values are Integer, unboxed here for the comparison.
                    if(statusVsGroupIdMap.containsKey(groupID)){
                        minStatus = (int) statusVsGroupIdMap.get(groupID);
                    }
                    int oldStatus = (int) groupProp.get("status"); //NO I18N
                    String message = MessageFormat
                            .format(NmsUtil.GetString("webclient.logicalgroup.severity.change"),//NO I18N
                                    NmsUtil.GetString(SeverityInfo.getInstance().getName(oldStatus)), NmsUtil.GetString(SeverityInfo.getInstance().getName(minStatus)));
                    // Nothing is written when the status is unchanged.
                    if (oldStatus != minStatus) {
                        // Profile groups use the category-and-count rule instead of the plain
                        // minimum.
                        if (alertNotificationProfileEnabled && alertProps != null && alertProps.containsKey(groupID)) {
                            LogicalGroupUtil.getInstance().checkAndUpdateSeverity(moCategory, alertProps, minStatus, groupID, groupName);
                        } else {
                            topoAPI.updateStatus(groupName, minStatus);
                            // Returning to status 5 from anything else closes the group's down
                            // period.
                            if (oldStatus != 5 && minStatus == 5) {
                                AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
                            }
                            if(defaultAlertType.equalsIgnoreCase("STATUS")){
                                LogicalGroupUtil.getInstance().generateAlert(groupID, groupName, minStatus,groupName+"_STATUS", "SEVERITY_CHANGE", message);
                            }
                            OpmanagerLogicalGroupCache.getInstance().updateStatusInCache(groupID, minStatus);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Returns true when at least one of the comma-separated names is an interface group. Example:
    // "a,b" with only "b" of type interface counts 1 and returns true.
    public boolean isInterfaceGroup(String groupName){
        boolean status = false;
        String[] groupNameArr = groupName.split(",");
        String param = "";
        for(int i=0; i < groupNameArr.length; i++){
            param = param + "?,";//NO I18N
        }
        
        // The type is fixed in the query text; only the names are bound.
        String query = "select count(*) as COUNT from LOGICALGROUP where GROUPTYPE = 'interface' and NAME IN ( ";//NO I18N
        query = query + param.substring(0, param.length()-1) + ")" ;
        int index = 1;
        int prepareStmtForIsInterfaceID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForIsInterfaceID);
        ResultSet rs = null;
        try{
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            for(String gName : groupNameArr){
                preparedStmt.setString(index++, gName);
            }
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            // COUNT(*) returns one row, so the first row holds the total.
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
    
    // Adds the given MOIDs to a group's mapping table, skipping those already there, and enforces
    // the member limit. Returns 0 on success, 7507 when the limit would be exceeded, 7505 on an
    // error. newMOIDList is changed by the caller's side: existing members are removed from it.
    public int addToGroup(String groupName, String groupType, ArrayList newMOIDList, String tableName) {//NO I18N
        int result = 0;
        try {
            // Checked before the database is read, so an oversized request fails quickly.
            if (groupElementCount != -1 && (newMOIDList.size() > groupElementCount)) {
                return 7507;
            }
            // An unknown name gives ID 0.
            Long groupID = getGroupId(groupName);
            //From the mapping table, get the existing group members
            DataObject dObj = new WritableDataObject();
            // The existing rows become the data object that the new rows are added to and that is
            // then updated.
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
            // A group already over the limit accepts no additions.
            if (groupElementCount != -1 && (oldMOIDList.size() > groupElementCount)) {
                return 7507;
            }
            // After this, newMOIDList holds only MOIDs not already mapped.
            newMOIDList.removeAll(oldMOIDList);
            // Example: limit 10, 8 existing members and 3 new MOIDs of which one is already mapped
            // leave 2 new ones, for a total of 10, which is allowed.
            int count = newMOIDList.size() + oldMOIDList.size();

            // -1 means the group size is not limited
            if (groupElementCount == -1 || count <= groupElementCount) {
                addSelectedMembersToGroup(groupName, groupType, newMOIDList, tableName, dObj, groupID);
            } else {
                return 7507;
            }
            // One update writes all added rows together.
            DataAccess.update(dObj);
            result = 0;

            // Maintenance links are updated only for non-interface groups when something was
            // actually added.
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
            result = 7505;
        }
        return result;
    }

    // Stages one mapping row per new MOID. For interface groups that have a rule set with the same
    // name, it also stages a rule definition for each added interface, built from that interface's
    // display name.
    private void addSelectedMembersToGroup(String groupName, String groupType, ArrayList newMOIDList, String tableName, DataObject dObj, Long groupID) {
        try  {
            // Groups with rule sets are loaded once, not per interface.
            DataObject ruleObj=getGroupObjWithRuleSet();
            Iterator itr = newMOIDList.iterator();
            while(itr.hasNext()){                    
                long id = (long)itr.next();
                Row addGrouprow = new Row(tableName);
                addGrouprow.set("MOID", id);//NO I18N
                addGrouprow.set("GROUPID", groupID);//NO I18N
                dObj.addRow(addGrouprow); 
                // The rule set is found by comparing group names without regard to case.
                if(groupType.equals("interface")){//NO I18N
                    Iterator it=ruleObj.getRows("RULESET");//NO I18N
                     while (it.hasNext()) {
                         Row dRow=(Row)it.next();
                         String name=(String) dRow.get("NAME");//NO I18N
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

    // Returns the device names of the named group's descendant device groups, or of the group
    // itself when it has none, as a set without duplicates; an empty set for a null name.
    public Set getAllDevicesFromGroup(String groupName) {
        Set toRet = new HashSet();
        Vector devices = new Vector();
        if (groupName == null) return toRet;
        // This call returns the group's own ID when it has no device descendants.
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
    
    // Inserts one alert-member row for a group; caches are not updated here.
    public void addToAlertTable(long groupID, long moid){

        try {
                DataObject addAlertDO = new WritableDataObject();  
                Row addAlertRow = new Row("LOGICALGROUPMEMBERTOALERT");  
                addAlertRow.set("GROUPID", groupID);
                addAlertRow.set("MEMBERID", moid);
                addAlertDO.addRow(addAlertRow);
                DataAccess.add(addAlertDO);
        }
       catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resolves comma-separated names to MOIDs as Long values; names without a ManagedObject are
    // dropped, and the order follows the query result rather than the input.
    public ArrayList getMOidVsMonames(String moNames){
        ArrayList moidList = new ArrayList();
        try{
            // A null string throws here and the empty list is returned.
            String[] moNamesArr = moNames.split(",");
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("MANAGEDOBJECT")); //NO I18N
            addGroupIdSQI.addSelectColumn(new Column("MANAGEDOBJECT", "*")); //NO I18N
            Criteria crit = new Criteria(new Column("MANAGEDOBJECT","NAME"), moNamesArr, QueryConstants.IN);// No I18N
            addGroupIdSQI.setCriteria(crit);
            DataObject dObj = DataAccess.get(addGroupIdSQI);
            if(!dObj.isEmpty()){
                Iterator itr = dObj.getRows("MANAGEDOBJECT");//NO I18N
                while(itr.hasNext()){
                    Row r = (Row)itr.next();
                    String moid = String.valueOf(r.get("MOID")); //NO I18N
                    moidList.add(Long.parseLong(moid));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return moidList;
    }
  
    // Returns -1 or one value over the named objects. For "status" it is MIN(STATUS); for "state"
    // it is 2 when any of them is in state 2. The connection is taken from RelationalAPI and
    // closed in the finally block.
    public int getMinValueOfElementMickey(String groupMoMembers, String type) {
        int minimumValue = -1;
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();

             SelectQuery sq = new SelectQueryImpl(new Table("MANAGEDOBJECT"));
            Criteria colCriteria = new Criteria(new Column("MANAGEDOBJECT", "NAME"), groupMoMembers.split(","),
                    QueryConstants.IN);
            sq.setCriteria(colCriteria);
            // MIN over all named objects, aliased so both branches read the same column name.
            if("status".equalsIgnoreCase(type)){
             Column minStatus = new Column("MANAGEDOBJECT", "STATUS").minimum();
            minStatus.setColumnAlias("minValue");
            sq.addSelectColumn(minStatus);
            }else if("state".equalsIgnoreCase(type)){
                Column minState = new Column("MANAGEDOBJECT", "STATE");
                minState.setColumnAlias("minValue");
                sq.addSelectColumn(minState);
                colCriteria = colCriteria.and(new Criteria(new Column("MANAGEDOBJECT", "STATE"), "2",
                        QueryConstants.EQUAL));
                sq.setCriteria(colCriteria);
                sq.addGroupByColumn(new Column("MANAGEDOBJECT", "STATE"));
            }
                
            
            relAPI.getSelectSQL(sq);
            // The connection is opened here and must be closed below, which the finally block
            // does.
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            if (ds != null) {

                while (ds.next()) {
                    // A null value, which MIN gives when no name matched, yields -1 so callers
                    // keep their defaults.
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
    
    // Checks that every comma-separated name exists in ManagedObject. Returns 0 when all exist or
    // the input is null or empty; otherwise it lists the missing names in auditMap and returns
    // 7501 for device groups or 7500 for any other type.
    public int validateGroupElementsMickey(String elementsInGroup, HashMap auditMap, String groupType) {
        try{
        if (elementsInGroup == null || elementsInGroup.equals("")) { //NO I18N
            return 0;
        }
        String[] elemnentsArray = elementsInGroup.split(",");
        List elementList = new ArrayList();

        SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("MANAGEDOBJECT")); //NO I18N
        addGroupIdSQI.addSelectColumn(new Column("MANAGEDOBJECT", "*")); //NO I18N
        // A single IN query finds all existing names at once.
        Criteria crit = new Criteria(new Column("MANAGEDOBJECT", "NAME"), elemnentsArray, QueryConstants.IN);// No I18N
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
        // Each requested name is checked against the found names exactly, so case must match.
        if (elemnentsArray.length != 0) {
            for (String elements : elemnentsArray) {
                if (!elementList.contains(elements)) {
                    invalidElementsList.add(elements);
                }
            }
        }
        // The missing names go under "Devices" or "Interfaces" depending on the group type.
        if (invalidElementsList!=null && !invalidElementsList.isEmpty()) {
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
        return 0;
    }
    
    
    
    // Loads the LOGICALGROUPADDITIONALPARAMS rows of the given groups into GROUPID mapped to
    // Properties, with property names upper-cased and values lower-cased. Example: a row (10,
    // "alertCount", "3") gives {10: {ALERTCOUNT: "3", ALERTTYPE: defaultAlertType}}.
    public Map getAlertProps(List groupIDs) {
        Map alertProps = new HashMap();
        try {
            // IDs are passed as strings for the IN criteria.
            String[] groupIDsArray = new String[groupIDs.size()];

            for (int i = 0; i < groupIDs.size(); i++) {
                groupIDsArray[i] = String.valueOf(groupIDs.get(i));
            }
            SelectQueryImpl groupSQI = new SelectQueryImpl(new Table("LOGICALGROUPADDITIONALPARAMS")); //NO I18N
            groupSQI.addSelectColumn(new Column("LOGICALGROUPADDITIONALPARAMS", "*")); //NO I18N
            // Only groups with parameter rows appear in the result; callers treat a missing key as
            // no profile.
            Criteria crit = new Criteria(new Column("LOGICALGROUPADDITIONALPARAMS", "GROUPID"), groupIDsArray, QueryConstants.IN);// No I18N
            groupSQI.setCriteria(crit);
            DataObject dObj = DataAccess.get(groupSQI);
            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("LOGICALGROUPADDITIONALPARAMS");//NO I18N
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    long groupID = (long) r.get("GROUPID"); //NO I18N
                    // Rows of the same group are merged into one Properties; the keys are Long.
                    Properties props = (Properties) alertProps.get(groupID);
                    if (props != null) {
                        props.put(String.valueOf(r.get("PROPNAME")).toUpperCase(), String.valueOf(r.get("PROPVALUE")).toLowerCase());
                    } else {
                        props = new Properties();
                        props.put(String.valueOf(r.get("PROPNAME")).toUpperCase(), String.valueOf(r.get("PROPVALUE")).toLowerCase());
                    }
                    // ALERTTYPE is added when the group has none yet; a later ALERTTYPE row
                    // replaces this default.
                    if (!props.containsKey("ALERTTYPE")) {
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
