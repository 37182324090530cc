/*
 * Runs a shallow interface discovery request end to end. It checks the rule set and an interface
 * count limit, then evaluates the device rules into a list of device names through a prepared
 * statement from LogicalGroupRuleEvaluator. It turns the interface rules into a
 * ShallowIntfFilterObject, answers the HTTP caller, and hands the device list and filter to an
 * InterfaceDiscoveryScheduler. The static isIntfDiscRunning flag and the static intfTypeMap are
 * shared with the discovery code, and intfTypeMap is refilled each time interface rules are
 * evaluated. The other helpers map rule keys and operators to SQL fragments or rule names, build
 * criteria lists for the UI, wrap progress data for pushing, and keep a counter row in
 * InterfaceSettings.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.re.group.LogicalGroupRuleEvaluator;
import com.calvodex.opmanager.server.re.rules.Operator;
import com.me.opmanager.server.discovery.intf.ShallowInterfaceDiscovery;
import com.me.opmanager.server.discovery.intf.ShallowIntfFilterObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class InterfaceDiscoveryUtil {
	
	/**
	 * Lazily created singleton; getInstance is synchronized, so concurrent first calls still
	 * create only one instance.
	 */
	private static InterfaceDiscoveryUtil handle = null;
	
	public static final String[] ADMIN_STATE = new String[] {"1","2","3"};
	public static final String[] OPER_STATE = new String[] {"1","2","3","4","5","6","7"};
	/**
	 * Raw map from TYPEID (a Long) to the type NAME, filled by constructIntfTypeValue; entries are
	 * added or overwritten there but never removed in this class.
	 */
	public static Map intfTypeMap = new HashMap<>();
	public static boolean isIntfDiscRunning = false;

	 public static synchronized InterfaceDiscoveryUtil getInstance() 
	    {
	        if ( handle == null )
	        {
	            handle = new InterfaceDiscoveryUtil();
	        }
	        return handle;
	    }
	 
	
	 /**
	  * Expects intfRuleProps to hold a "ruleSet" Properties containing "deviceRules" and
	  * "interfaceRules" Vectors. An empty rule set, empty device rules, empty interface rules or a
	  * null filter make it return without sending any response. Only the count-limit and
	  * empty-device cases send an error.
	  */
	 public void startIntfDiscovery(Properties intfRuleProps,
             APIRequestParams params, HttpServletResponse response) {
		 
		 Properties ruleSetProps = (Properties) intfRuleProps.get("ruleSet");
		 String deviceLogicForm =(String) intfRuleProps.get("deviceLogicForm");
		 String interfaceLogicForm =(String) intfRuleProps.get("interfaceLogicForm");
		 HashMap auditOperations = OpManagerServerUtil.auditOperations;
		 Properties auditProps = new Properties();

		 try {
				 // A missing ruleSet throws NullPointerException here, which the catch prints
				 // before returning; the finally block still writes an audit entry.
				 if(ruleSetProps.isEmpty()){
					return;
				 }
			 
				 // The limit is checked before any device evaluation, and a breach is answered
				 // with error code 5000 and a localized message.
				 if(InterfaceHandlingDBUtil.checkIfCountExceeds()){
					 	params.resp.sendResponse(response, params.resp
	                     .getErrorResponse(5000,
	                             NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand")));
					 	return;
				 }
			
				 Vector deviceRules = (Vector) ruleSetProps.get("deviceRules");
				 if(deviceRules.isEmpty()){
					 return;
				 }
				 // Set while the devices are evaluated (only SNMP devices are taken) and again once
				 // the run starts; ShallowInterfaceDiscovery clears it when the run ends or is stopped.
				 isIntfDiscRunning = true;
				 // customerID may be null, and a null value selects the unscoped evaluator.
				 List deviceList = deviceRulesEvaluator(deviceRules,deviceLogicForm,(String)intfRuleProps.get("customerID"));
				 // The flag is reset here, so it stays false if a later check returns early or
				 // throws before the scheduler starts.
				 isIntfDiscRunning = false;
				 
				 if (deviceList.isEmpty()) {
					 	params.resp.sendResponse(response, params.resp
	                     .getErrorResponse(5000,
	                             NmsUtil.GetString("webclient.discovery.devices.criteria.empty")));
						return;
				 }
				 
				 Vector interfaceRules = (Vector) ruleSetProps.get("interfaceRules");
				 if(interfaceRules.isEmpty()){
					 return;
				 }
				 ShallowIntfFilterObject intfObj = interfaceRuleEvaluator(interfaceRules,interfaceLogicForm);
				 if(intfObj == null){
					 return;
				 }
				 
				 // TIME and LEVEL are set only after both rule sets passed, while OPERATIONID and
				 // DESCRIPTION are set only after start, so a failure in between audits a partial
				 // entry.
				 auditProps.put("TIME", System.currentTimeMillis()+"");
				 auditProps.put("LEVEL", 3);
				
				 // The "initiated" reply goes out before the scheduler is created, so the caller
				 // sees success even if starting it later throws.
				 params.resp.sendResponse(response, params.resp
	                     .generateResponse(NmsUtil.GetString("webclient.discovery.interface.initiated")));
				  
				 ShallowInterfaceDiscovery intfDiscovery = new ShallowInterfaceDiscovery();
				 String sessionId = (String)intfRuleProps.get("sessionID"); 
				 if(sessionId != null){
					 intfDiscovery.setSessionID(sessionId);
				 }
				 InterfaceDiscoveryScheduler intf = new InterfaceDiscoveryScheduler(intfDiscovery,deviceList,intfObj);
				 isIntfDiscRunning = true;
				 intf.start();
				 
				 auditProps.put("OPERATIONID",auditOperations.get("webclient.discovery.interface.initiated")+"");
				 auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.discovery.interface.initiated"));
				
				 } catch(Exception e) {
				 e.printStackTrace();
				 return;
				 }finally{
					// auditProps is assigned before the try, so this test always passes and every
					// exit from the try, including early returns, writes an audit entry.
					if (!(auditProps == null)) {
		                AuditUtil.getInstance().auditEntry(auditProps);
		            }
				}
	 }
	 
	 /**
	  * Overload with no customer scope; it passes null, which takes the two-argument evaluator
	  * branch.
	  */
	 public List deviceRulesEvaluator(Vector deviceRules,String deviceLogicForm){
			return deviceRulesEvaluator(deviceRules,deviceLogicForm,null);
	}
	 /**
	  * Collects the first column of every result row as a string. An exception is printed and the
	  * rows read so far are returned, so the caller can get a partial or empty list.
	  */
	 public List deviceRulesEvaluator(Vector deviceRules,String deviceLogicForm,String customerID){
		 ResultSet rs = null;
         List deviceList = new ArrayList();
         PreparedStatementWrapper ps = null;
		 PreparedStatement preparedStmt = null;
		 	try {
         			if(customerID != null){
         				preparedStmt =new LogicalGroupRuleEvaluator().RuleSetEvaluationDevice(deviceRules,deviceLogicForm,customerID);
         			}else{
         				preparedStmt =new LogicalGroupRuleEvaluator().RuleSetEvaluationDevice(deviceRules,deviceLogicForm);
         			}
         			rs = APIDBUtil.getInstance()
                     .getResultSet(preparedStmt);

                     if (rs != null) {
                         while (rs.next()) {
                               deviceList.add(rs.getString(1));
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
         return deviceList;
}
	 /**
	  * Maps a device rule key to a column expression with a leading space, ready to concatenate
	  * into SQL. Most keys are wrapped in lower() for case-insensitive matching, while IPADDRESS
	  * and PARENTNET are used raw. An unknown key yields an empty string.
	  */
	 public String constructQueryFromKey(String key) {
			String query = "";
			switch (key) {
			case "NAME":
				query = " lower(NODE.DNSNAME)";
				break;
			case "CATEGORY":
				query = " lower(OpManagerobject.CATEGORY)";
				break;
			case "TYPE":
				query = " lower(ManagedObject.TYPE)";
				break;
			case "VENDOR":
				query = " lower(VENDORDETAILS.NAME)";
				break;
			case "IPADDRESS":
				query = " TopoObject.IPADDRESS";
				break;
			case "DISPLAYNAME":
				query = " lower(ManagedObject.DISPLAYNAME)";
				break;
			case "PARENTNET":
				query = " IpAddress.PARENTNET";
				break;
			}

			return query;
		}

	 /**
	  * CONTAINS, PREFIX and SUFFIX all produce a like placeholder, so any wildcard placement must
	  * come from the bound value. Operators not listed yield an empty string, and a null operator
	  * throws from the switch.
	  */
	 public String constructQueryFromOperator(Operator operator) {
			String operatorvalue = "";

			switch (operator) {

			case EQUALS:
				operatorvalue = " =? ";
				break;

			case NOTEQUALS:
				operatorvalue = " != ? ";
				break;

			case CONTAINS:
				operatorvalue = " like ? ";
				break;

			case NOTCONTAINS:
				operatorvalue = " not like ?";
				break;

			case PREFIX:
				operatorvalue = "like ?";
				break;

			case SUFFIX:
				operatorvalue = " like ?";
				break;
			}
			return operatorvalue;

		}
	 
	 
	 /**
	  * Rewrites each rule Properties in place: the key becomes its mapped key from getRuleKeys,
	  * and the operator's numeric id is parsed and replaced by the Operator enum. A key missing
	  * from keyMap puts null into Properties, which a Hashtable rejects with NullPointerException;
	  * that is not caught here and reaches the caller's catch.
	  */
	 public ShallowIntfFilterObject interfaceRuleEvaluator(Vector interfaceRules,String interfaceLogicForm){
		 
		 Map keyMap = new LogicalGroupRuleEvaluator().getRuleKeys(interfaceRules);
	       if(keyMap == null || keyMap.isEmpty()){
	    	   return null;
	       }
	       List temp = new ArrayList();
	       for (Iterator itr = interfaceRules.iterator(); itr.hasNext();) {
				Properties prop = (Properties) itr.next();
				String key = (String)prop.get("key");		
				prop.put("key",keyMap.get(key));
				int id = Integer.parseInt((String.valueOf(prop.get("operator"))));
				Operator op = Operator.valueOf(id);
				prop.put("operator",op);
				temp.add(prop);
	       }
	       // Refreshes intfTypeMap before the filter object is built from these rules.
	       constructIntfTypeValue();
	       ShallowIntfFilterObject intf = new ShallowIntfFilterObject(temp,interfaceLogicForm);
	       return intf;
	 }

	 /**
	  * Reads every row of InterfaceDefinitionTemplate into intfTypeMap. On an error it prints the
	  * exception and keeps whatever entries were already added.
	  */
	 public void constructIntfTypeValue(){
		 ResultSet rs = null;
	     PreparedStatementWrapper ps = null;
		 try {
			 String query = "Select *from InterfaceDefinitionTemplate";
			 int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			 ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			 PreparedStatement preparedStmt = ps.getPreparedStatement();
			 rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
			 if(rs != null){
				 while (rs.next()) {
					 intfTypeMap.put(rs.getLong("TYPEID"),rs.getString("NAME"));		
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
				     } catch (Exception e) {
				         e.printStackTrace();
				     }
				}
	}
		 

	 /**
	  * Translates an interface property key into its rule name; any key not listed is returned
	  * unchanged.
	  */
	 public String constructRuleName(String key){
		 	switch (key) {
		 	case "TYPE":
		 		key = "INTFTYPES";
		 		break;
		 		
			case "NAME":
				key = "INTFNAME";
				break;
				
			case "IFDESCR":
				key = "INTFDESCR";
				break;
				
			case "ADMINSTATUS":
				key = "ADMINSTATES";
				break;
				
			case "OPERSTATUS":
				key = "OPERSTATES";
				break;
				
			case "SPEED":
				key = "INTFSPEED";
				break;
				
			}	 
		 return key;
	 }
	 
	 /**
	  * Builds the criteria map for the UI from the device operator lists, the device rule types
	  * and the interface property list. A missing device or interface definition simply leaves its
	  * entries out.
	  */
	 public Map getIntfDiscCriteriaProps() {

		 Map criteriaRules = new HashMap();
		 Map deviceProperties = LogicalGroupUtil.getInstance().getCriteriasForGroup("device");
		 
		 if(deviceProperties != null){
			 criteriaRules.put("STRINGOPERATORS", deviceProperties.get("STRINGOPERATORS"));
			 criteriaRules.put("NUMERICOPERATORS", deviceProperties.get("NUMERICOPERATORS"));
			 criteriaRules.put("DEVICEPROPERTIES", deviceProperties.get("RULETYPES"));
		 }
		 
		 Map interfaceProps = LogicalGroupUtil.getInstance().getCriteriasForGroup("interface",true);
		 
		 if(interfaceProps != null){
			 
			 Map tempMap = (Map)interfaceProps.get("RULETYPES");
			 if(tempMap != null){
				 List interfaceProperties = (List)tempMap.get("PROPERTIES");
				 if(interfaceProperties != null){
					 // This is the int overload of List.remove, so it drops the element at index 6
					 // of the list LogicalGroupUtil returned. It needs at least seven entries, or
					 // it throws IndexOutOfBoundsException.
					 interfaceProperties.remove(6);
					 criteriaRules.put("INTERFACEPROPERTIES", interfaceProperties);
				 }
			 }
		 }
		 
		 return criteriaRules;
	 }
	 
	 /**
	  * Keeps only rule keys under rule type 5 whose key id is 503, 504 or 505. Each kept key
	  * becomes a ruleKey "keyId_keyTypeId" with a localized name; for example, key 503 with key
	  * type 2 gives "503_2". A null or empty definition, or any exception, returns the list built
	  * so far.
	  */
	 public ArrayList getIntfFilterCriteria() {
		 ArrayList propertiesRuleList = new ArrayList();
	     try {
	         DataObject dObj = LogicalGroupUtil.getInstance().getGroupCriteriaDO("interface");
	         
	         if(dObj == null || dObj.isEmpty()){
	        	 return propertiesRuleList;
	         }
	         
	         Iterator typeIter = dObj.getRows("RULETYPES");
	         while (typeIter.hasNext()) {
	             Row r = null;
	             Row typeRow = (Row) typeIter.next();
	             Iterator itr = dObj.getRows("RULEKEYS", typeRow);
	             while (itr.hasNext()) {
	                 r = (Row) itr.next();
	                 String keyId = String.valueOf(r.get("RULEKEYID"));
	                 String keyTypeId = String.valueOf(r.get("RULEKEYTYPEID"));
	                 String displayName = (String) r.get("DISPLAYNAME");
	                 String typeID = String.valueOf(r.get("RTID"));
	                 if (typeID.equals("5") && (keyId.equals("503") || keyId.equals("504") || keyId.equals("505"))) {
	                     Properties prop = new Properties();
	                     prop.setProperty("ruleKey", keyId + "_" + keyTypeId);
	                     prop.setProperty("ruleName", NmsUtil.GetString(displayName));
	                     propertiesRuleList.add(prop);
	                 }
	             }
	         }
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	     return propertiesRuleList;
	 }	 
	 
	 /**
	  * Puts the percentage and the optional discovery properties into a JSONObject stored under
	  * "data". If the conversion throws, the returned map is empty.
	  */
	 public Map<String, Object> getDataToPush(int percentage, Properties shallowDiscObject) {
	     Map<String, Object> map=new HashMap<String, Object>();
	     try {
	         Properties prop=new Properties();
	         prop.put("percentage", percentage);
	         if(shallowDiscObject!=null){
	             prop.put("data",shallowDiscObject);
	         }
	         JSONObject dataObj=APIUtil.getInstance().propertiesToJSONObject(prop);
	         map.put("data", dataObj);       
	     } catch (Exception ex) {
	         ex.printStackTrace();
	     }
	    return map;
	 }
	 
	 /**
	  * Reads the stored count, adds one and writes it back; for example, a stored "4" becomes 5.
	  * If the read yields null, Long.parseLong throws NumberFormatException, which is caught, and
	  * nothing is updated.
	  */
	 public void  addEntryForShallowIntfDiscovery(){
		 try{
			 long count =Long.parseLong(getShallowIntfDiscCount());
			 count++;
			 UpdateQuery updateQuery = new UpdateQueryImpl("InterfaceSettings");
			 updateQuery.setCriteria(new Criteria(new Column("InterfaceSettings","PROPNAME"),"SHALLOW_INTF_DISC_COUNT",QueryConstants.EQUAL,true));
			 updateQuery.setUpdateColumn("PROPVAL", count);
		     DataAccess.update(updateQuery);
		 }catch(Exception e){
			e.printStackTrace();
		 }
		 
	 }
	 
	 /**
	  * The "0" default survives only when the query throws; otherwise the stored PROPVAL string is
	  * returned as is.
	  */
	 private String getShallowIntfDiscCount(){
		 	String count = "0";
		 	try{
				SelectQueryImpl intfDiscoveryCount = new SelectQueryImpl(new Table("InterfaceSettings"));
				intfDiscoveryCount.addSelectColumn(new Column("InterfaceSettings", "*"));
				Criteria crit = new Criteria(new Column("InterfaceSettings", "PROPNAME"),"SHALLOW_INTF_DISC_COUNT",QueryConstants.EQUAL);
				intfDiscoveryCount.setCriteria(crit);
				DataObject intfDiscoveryDO = DataAccess.get(intfDiscoveryCount);
				count = (String) intfDiscoveryDO.getFirstValue("InterfaceSettings", "PROPVAL");
		   } catch (Exception e) {
		       e.printStackTrace();
		   }
		 	return count;
	 }
	 
}
