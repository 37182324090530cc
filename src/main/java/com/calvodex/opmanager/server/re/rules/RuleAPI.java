/*
 * Loads rule-engine lookup tables once, at class initialization, into static DataObjects and
 * forwards rule-engine operations to the RuleUtil singleton. The static block runs the loaders in
 * a fixed order: CENTRAL_ACTIONS is filled before the action-types query that reads it, and
 * OPERATORS is loaded before the two operator subsets cut from it. Each loader builds a
 * SelectQuery and runs it through DataAccess; on any exception it prints the trace and yields
 * null, so any of these constants can be null. On a non-Windows host the queries drop rows whose
 * SUPPORTEDOS is "windows", and on a central server (NmsUtil.isOPMCentral or isMSPCentral) they
 * narrow to the central subset that validateRuleAction also checks.
 */
package com.calvodex.opmanager.server.re.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.re.actions.ActionTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleAPI {

	public static final DataObject RULETYPES;
	public static final DataObject OPERATORS;

	public static final DataObject STRINGOPERATORS;
	public static final DataObject NUMERICOPERATORS;

	public static final DataObject ACTIONTYPES;

	public static final DataObject DEVTEMPLATERULETYPES;

	public static final String MODULE_NAME = "ruleengine";

	public static enum STATUS {DISABLED, ENABLED}
	
	/**
	 * Action type ids allowed on a central server; read by getActionTypes and validateRuleAction.
	 */
	public static final ArrayList<Integer> CENTRAL_ACTIONS = new ArrayList<Integer>();
	// CENTRAL_ACTIONS must be filled before the action types are loaded
	static{
		CENTRAL_ACTIONS.add(Integer.valueOf(7));
		CENTRAL_ACTIONS.add(Integer.valueOf(11));
		// OPERATORS must be assigned before the two getIndiOperators calls, which filter it; if
		// those lines were swapped, each call would read a null field, throw, catch the exception
		// and leave its constant null.
		RULETYPES = getRuleTypes();
		OPERATORS = getOperators();
		STRINGOPERATORS = getIndiOperators(1);
		NUMERICOPERATORS = getIndiOperators(2);
		ACTIONTYPES = getActionTypes();
		DEVTEMPLATERULETYPES = getDeviceTemplateRuleType();
	}

	/**
	 * Selects rule keys whose rule type is DISCOVERYPROPS; the inner join drops keys with no
	 * matching RULETYPES row.
	 */
	private static DataObject getDeviceTemplateRuleType() {
		String[] rtID = {"RTID"};

		SelectQuery selQ = new SelectQueryImpl(new Table("RULEKEYS"));
		selQ.addSelectColumn(new Column("RULEKEYS", "*"));;
		selQ.addSelectColumn(new Column("RULETYPES", "*"));

		selQ.addJoin(new Join("RULEKEYS", "RULETYPES", rtID, rtID, Join.INNER_JOIN));

		Criteria criteria = new Criteria(new Column("RULETYPES", "RULETYPE"), "DISCOVERYPROPS", QueryConstants.EQUAL);;

		selQ.setCriteria(criteria);

		try {
			return (DataAccess.get(selQ));
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static DataObject getActionTypes(){
		SelectQuery selQ = new SelectQueryImpl(new Table("ACTIONTYPES"));
		selQ.addSelectColumn(new Column("ACTIONTYPES","*"));
		Criteria criteria = null;
		// On a non-Windows host, excludes action types marked SUPPORTEDOS "windows".
		if(System.getProperty("os.name").indexOf("Windows") == -1){
			criteria = new Criteria(new Column("ACTIONTYPES","SUPPORTEDOS"), "windows", QueryConstants.NOT_EQUAL);
		}
		if(NmsUtil.isOPMCentral || NmsUtil.isMSPCentral){//Adding Criteria for Central
			// On a central server, only the CENTRAL_ACTIONS ids remain, ANDed with the OS filter
			// when it is present; if neither applies, no criteria is set and every action type row
			// is returned.
			Criteria centCrit = new Criteria(new Column("ACTIONTYPES","ACTIONTYPEID"), CENTRAL_ACTIONS.toArray(), QueryConstants.IN);
			criteria = (criteria != null) ? criteria.and(centCrit) : centCrit;
		}
		if(criteria != null){
			selQ.setCriteria(criteria);
		}
		try {
			return (DataAccess.get(selQ));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Selects rule keys with their rule type, key type and module rows, limited to the
	 * "ruleengine" module and sorted by RULEKEYID ascending. The left joins keep keys that lack a
	 * rule type or key type, but the inner join to OPMModule plus the MODULENAME criteria drop any
	 * key whose type has no module mapping.
	 */
	private static DataObject getRuleTypes(){

		String[] rtID = {"RTID"};

		String[] rkTypeId = {"RULEKEYTYPEID"};

		String[] moduleId = {"MODULEID"};


		SelectQuery selQ = new SelectQueryImpl(new Table("RULEKEYS"));

		selQ.addSelectColumn(new Column("RULEKEYS", "*"));;
		selQ.addSelectColumn(new Column("RULETYPES", "*"));
		selQ.addSelectColumn(new Column("RULEKEYTYPES", "*"));
		selQ.addSelectColumn(new Column("RULETYPESVSMODULES", "*"));
		selQ.addSelectColumn(new Column("OPMModule", "*"));

		selQ.addJoin(new Join("RULEKEYS", "RULETYPES", rtID, rtID, Join.LEFT_JOIN));
		selQ.addJoin(new Join("RULEKEYS", "RULEKEYTYPES", rkTypeId, rkTypeId, Join.LEFT_JOIN));
		selQ.addJoin(new Join("RULETYPES", "RULETYPESVSMODULES", rtID, rtID, Join.LEFT_JOIN));
		selQ.addJoin(new Join("RULETYPESVSMODULES", "OPMModule", moduleId, moduleId, Join.INNER_JOIN));

		selQ.addSortColumn(new SortColumn("RULEKEYS", "RULEKEYID", true));


		Criteria criteria = new Criteria(new Column("OPMModule", "MODULENAME"), MODULE_NAME, QueryConstants.EQUAL);

		//If the server is not running on windows, leave out the windows specific rule types.
		if(System.getProperty("os.name").indexOf("Windows") == -1){
			criteria = criteria.and(new Column("RULETYPES","SUPPORTEDOS"), "windows", QueryConstants.NOT_EQUAL);
		}

		if(NmsUtil.isOPMCentral || NmsUtil.isMSPCentral){//Adding Criteria for Central
			// A central server keeps only the rule type with RTID 1, the same id that
			// validateRuleAction accepts as central.
			criteria = criteria.and(new Criteria(new Column("RULETYPES","RTID"), Integer.valueOf(1), QueryConstants.EQUAL));
		}
		
		selQ.setCriteria(criteria);

		try
		{
			return ( DataAccess.get(selQ));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}


	/**
	 * Selects every operator-to-rule-key-type mapping with its OPERATORS and RULEKEYTYPES rows,
	 * unfiltered; getIndiOperators slices this cached result instead of querying again.
	 */
	private static DataObject getOperators(){

		String[] operatorId = {"OPERATORID"};

		String[] rKeyId = {"RULEKEYTYPEID"};
			
		SelectQuery selQ = new SelectQueryImpl(new Table("OPERATORRULEKEYTYPEMAPPING"));

		selQ.addSelectColumn(new Column("OPERATORRULEKEYTYPEMAPPING", "*"));;
		selQ.addSelectColumn(new Column("OPERATORS", "*"));
		selQ.addSelectColumn(new Column("RULEKEYTYPES","*"));
		

		selQ.addJoin(new Join("OPERATORRULEKEYTYPEMAPPING", "OPERATORS", operatorId, operatorId, Join.LEFT_JOIN));
		selQ.addJoin(new Join("OPERATORRULEKEYTYPEMAPPING", "RULEKEYTYPES", rKeyId, rKeyId, Join.LEFT_JOIN));

		try
		{
			return ( DataAccess.get(selQ));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the mapping and OPERATORS rows in the cached OPERATORS result that relate to the
	 * RULEKEYTYPES row whose RULEKEYTYPEID equals type; for example, type 2 yields the rows held
	 * in NUMERICOPERATORS. If OPERATORS is null, the call throws, the exception is caught and null
	 * is returned.
	 */
	private static DataObject getIndiOperators(Integer type){
		List tableNames = new ArrayList();

		tableNames.add("OPERATORRULEKEYTYPEMAPPING");
		tableNames.add("OPERATORS");

		Row row = new Row("RULEKEYTYPES");

		row.set("RULEKEYTYPEID", type);

		try
		{
			return OPERATORS.getDataObject(tableNames, row);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * This method and the ones after it, up to validateRuleAction, forward to
	 * RuleUtil.getInstance() and pass its exceptions on.
	 */
	public static boolean addRuleEngine(JSONObject ruleEngine) throws Exception{
		return RuleUtil.getInstance().addRuleEngine(ruleEngine);
	}

	public static boolean editRuleEngine(Object rsId, JSONObject ruleEngine, JSONObject oldRuleEngine) throws Exception{
		return RuleUtil.getInstance().editRuleEngine(rsId, ruleEngine, oldRuleEngine);
	}

	/**
	 * Passes null for the id array, where the overload below passes the caller's array.
	 */
	public static List<RuleSet> getDiscoveryRuleSetsList() throws Exception{
		return RuleUtil.getInstance().getDiscoveryRuleSetsList(null);
	}

	public static List<RuleSet> getDiscoveryRuleSetsList(long rEIDsArr[]) throws Exception{
		return RuleUtil.getInstance().getDiscoveryRuleSetsList(rEIDsArr);
	}

	public static DataObject getDiscoveryRuleSets() throws Exception{
		return RuleUtil.getInstance().getDiscoveryRuleSets();
	}
	public static DataObject getDiscoveryRuleSetsDO() throws Exception{
		return RuleUtil.getInstance().getDiscoveryRuleSetsDO(null);
	}

	public static DataObject getActionsAssociatedWithDiscTemplate(Object dTId) throws Exception{
		return RuleUtil.getInstance().getActionsAssociatedWithDiscTemplate(dTId);
	}

	public static Map getActionsMap(Object dTId) throws Exception{
		return RuleUtil.getInstance().getActionsMap(dTId);
	}

	public static DataObject getREDetails(Object dTId) throws Exception{
		return RuleUtil.getInstance().getREDetails(dTId);
	}

	public static DataObject getRulesDO(Object dTId) throws Exception{
		return RuleUtil.getInstance().getRulesDO(dTId);
	}

	public static JSONArray getActionArray(Integer actionType) throws Exception{
		return RuleUtil.getInstance().getActionArray(actionType);
	}

	public static void deleteRuleEngine(Object dTId) throws Exception{
		RuleUtil.getInstance().deleteRuleEngine(dTId);
	}

	public static void changeStatusRuleEngine(Object dTId, Object status) throws Exception{
		RuleUtil.getInstance().changeStatusRuleEngine(dTId, status);
	}

	public static boolean isRuleEngineExists(String reName) throws Exception{
		return RuleUtil.getInstance().isRuleEngineExists(reName);
	}

	public static DataObject isRuleEngineIdExists(String[] reName) throws Exception{
		return RuleUtil.getInstance().isRuleEngineIdExists(reName);
	}

	public static List getDeletedTemplates(String subQuery, int actionType, Object dTId) {
		return RuleUtil.getInstance().getDeletedTemplates(subQuery,actionType,dTId);
	}
	
	/**
	 * Returns true as soon as the payload uses a rule type other than id 1 or an action type
	 * outside CENTRAL_ACTIONS. It returns false when every type is in the central subset,
	 * including when both objects are empty. Rule keys are constant names resolved by the enum's
	 * built-in valueOf(String), so an unknown name throws IllegalArgumentException. For example,
	 * rule key DEVICEPROPS (1) with only central actions gives false, while adding PROCESSCHECK
	 * (3) returns true in the first loop.
	 */
	public static boolean validateRuleAction(JSONObject ruleAction) {		
		JSONObject rulesObj = ruleAction.getJSONObject("ruleSet").getJSONObject("rules");
		Iterator rItr = rulesObj.keys();
		while(rItr.hasNext()){
			String typeId = (String)rItr.next();
			int ruleType = RuleTypes.valueOf(typeId).getValue();
			if(ruleType != 1){
				return true;
			}
		}
		JSONObject actionsObj = ruleAction.getJSONObject("actions");
		Iterator aItr = actionsObj.keys();
		while(aItr.hasNext()){
			String typeId = (String)aItr.next();
			int actionType = ActionTypes.valueOf(typeId).getValue();
			// actionType is boxed to Integer here, so contains compares it by value against the
			// stored ids.
			if(!CENTRAL_ACTIONS.contains(actionType)){
				return true;
			}
		}
		return false;
	}

}
