/*
 * Builds and prepares SQL queries that select the members of a logical group from a list of rule
 * conditions, for device, interface or group members. getRuleProperties picks the evaluator by
 * group type. Each evaluator resolves rule key ids to rule names through the RULEKEYS table and
 * turns each rule into a column expression, an operator fragment with a '?' placeholder and the
 * joining word. It then trims the last joining word, adds MSP probe filters and binds one value
 * per rule in the same order. The customerID and probeID fields are state shared by all evaluators
 * and persist between calls; an exception before preparation yields null, one during binding a
 * partly bound statement.
 */
package com.calvodex.opmanager.server.re.group;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.re.rules.Operator;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class LogicalGroupRuleEvaluator {

    /*Get the rule and properties. If it is MSP, Customer ID, Probe ID also will be set*/
    String customerID = null;
    /**
     * Both IDs drive only the MSP filters; they stay null for non-MSP use, and the two-argument
     * evaluators reuse whatever the last call on this instance stored.
     */
    String probeID = null;
    public PreparedStatement getRuleProperties(Properties props, String groupType, String logicalForm) {
        // Passing nulls clears IDs left by an earlier MSP call, so none of the probe filters is
        // applied.
        return getRuleProperties(props, groupType, logicalForm, null, null);
    }

    //Overloaded method for MSP     
    public PreparedStatement getRuleProperties(Properties props, String groupType,String logicalForm, String customerID, String probeID) {
        // The rules are read as a Vector of Properties under the PROPERTIES key, each with key,
        // operator and value entries.
        Vector ruleSet = (Vector)props.get("PROPERTIES"); 
        PreparedStatement preparedstatement = null;
        // Stored on the instance rather than passed on, because the evaluators read them from
        // these fields.
        this.customerID= customerID;
        this.probeID= probeID;
        // A null groupType throws NullPointerException in this String switch; an unrecognised type
        // falls to default and the method returns null.
        switch(groupType){
            case "device": 
                preparedstatement= RuleSetEvaluationDevice(ruleSet,logicalForm);
                break;
            case "interface" :
                preparedstatement= RuleSetEvaluationInterface(ruleSet,logicalForm);
                break;
            case "group" :
                preparedstatement= RuleSetEvaluationGroup(ruleSet,logicalForm);   
                break;
            default:
                break;
        }
        return preparedstatement;
    }

    /*The below methods are used to fetch the query for logical group types like device, interface, group. 
    RuleSetEvaluationDevice,RuleSetEvaluationInterface ,RuleSetEvaluationGroup*/
    
    public PreparedStatement RuleSetEvaluationDevice(Vector ruleSet, String logicForm,String customerID){
        // Only the customer ID is replaced; probeID keeps its previous value, so the MSP central
        // probe filter depends on what an earlier call stored.
        this.customerID = customerID;
        return RuleSetEvaluationDevice(ruleSet, logicForm);
    }
    
    /**
     * Device variant: rule names from RULEKEYS become columns of the joined device tables, and UDF
     * keys become CustomFieldsForDevices columns typed by FieldsMetaData object type 1.
     */
    public PreparedStatement RuleSetEvaluationDevice(Vector ruleSet, String logicForm) {
        PreparedStatement preparedStmt = null;
        try {
            // The text ends with where so the condition group can follow; the left joins keep a
            // device in the join even when it has no topology, vendor, IP, custom field or node
            // row.
            String query = "select ManagedObject.NAME,ManagedObject.DISPLAYNAME FROM ManagedObject "
                    + "INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME LEFT JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME LEFT JOIN VENDORDETAILS "
                    + "ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN IPADDRESS ON IPADDRESS.PARENTNODE=ManagedObject.NAME "
                    + "LEFT JOIN CustomFieldsForDevices ON CustomFieldsForDevices.DEVICENAME=ManagedObject.NAME "
                    + " LEFT JOIN NODE ON NODE.NAME=ManagedObject.NAME where";
            
            String condition = "";
            // Non-UDF keys are RULEKEYID values; this map turns them into rule names, which
            // constructQueryForDevice matches against its cases.
            Map keyNameMap = getRuleKeys(ruleSet);            
            Map customFieldDataTypeMap = getCustomFieldType(1);
            Iterator itr = ruleSet.iterator();
            while (itr.hasNext()) {
                Properties prop = (Properties) itr.next();
                String key = prop.getProperty("key");
                // A key id missing from RULEKEYS becomes null here, and the startsWith call in
                // constructQueryForDevice then throws, so the catch returns null.
                if(!key.startsWith("UDF")){
                 key = (String) keyNameMap.get((String) prop.get("key"));
                }
                else if (!customFieldDataTypeMap.containsKey(key)) {
                    // Thrown before the statement is prepared, so an unknown custom field alias
                    // makes the method return null.
                    throw new IllegalArgumentException("Unknown custom field: " + key);
                }
                // String.valueOf lets the operator be stored as a number or as its text; the
                // interface and group paths instead require an Integer.
                int id = Integer.parseInt(String.valueOf(prop.get("operator")));
                Operator op = Operator.valueOf(id);
                // Example with logicForm and: a DISPLAYNAME rule with CONTAINS gives '
                // lower(ManagedObject.DISPLAYNAME) like ? and'; the next rule is appended right
                // after, so one trailing and is left to trim.
                String queryStr = constructQueryForDevice(key,customFieldDataTypeMap) + applyOperator(op, (String) prop.get("value"), key) + logicForm;                               
                condition = condition + queryStr;
            }
            // Removes the final joining word, 3 characters for and, 2 for or; any other logicForm
            // also loses 2 characters. An empty rule set gives a negative end index, which throws
            // and makes the method return null.
            if (logicForm.equalsIgnoreCase("and")) {
                condition = condition.substring(0, condition.length() - 3);
            } else {
                condition = condition.substring(0, condition.length() - 2);  
            }
            
            // The rule conditions are grouped first, so the SNMP filter is joined with "and" to
            // the whole rule set.
            if(InterfaceDiscoveryUtil.isIntfDiscRunning){
                condition = "(" + condition + ") and TopoObject.ISSNMP = 'true'";
            }

            // The parentheses keep or-joined rules together so the probe filters appended below
            // restrict the whole set; the trailing space separates them.
            query = query + " (" + condition + ") ";
            
            
            // On the MSP central server the probe filter is added only when both IDs are non-blank
            // and the probe is among the customer's probes; otherwise the result is not restricted
            // by probe. Non-numeric IDs throw in Long.valueOf and end in the catch.
            if (NmsUtil.isMSPCentral && (customerID != null && !customerID.trim().equals(""))  && (probeID != null && !probeID.trim().equals(""))) {
                HashMap probeIDList = CustomerHandler.getInstance().getProbeIdVsNameForCustomer(Long.valueOf(customerID));
                if (probeIDList != null && !probeIDList.isEmpty() && probeIDList.containsKey(Long.valueOf(probeID))) {
                    // The value inserted is a parsed Long, so the SQL text receives only its
                    // decimal digits and sign.
                    query = query + "and ManagedObject.PROBEID=" + Long.valueOf(probeID) + " ";
                }
            }
            
            // On an MSP probe, while interface discovery runs, devices are limited to all probes
            // listed for the customer; probeID is not consulted on this path.
            if (NmsUtil.isMSPProbe && InterfaceDiscoveryUtil.isIntfDiscRunning && (customerID != null && !customerID.trim().equals("")) ) {
                List<Properties> probeIDList = CustomerHandler.getInstance().getProbeListForCustomer(Long.valueOf(customerID));
                StringBuffer probeIDs = new StringBuffer();
                for (Properties prop : probeIDList) {
                    probeIDs.append("'" + prop.getProperty("ProbeID") + "',");
                }
                // Drops the trailing comma, e.g. '1','2', becomes '1','2'. With no probes for the
                // customer the length is 0, setLength(-1) throws, and the method returns null.
                probeIDs.setLength(probeIDs.length() - 1); 
                query += "and ManagedObject.PROBEID IN (" + probeIDs.toString() + ")";
            }
            
            // Grouping by both selected columns collapses the duplicate rows the left joins can
            // produce, for example one per IPADDRESS row of a device.
            query += " group by ManagedObject.NAME,ManagedObject.DISPLAYNAME";
            
            // The finished SQL text is registered with relapi to obtain an ID, and the wrapper
            // fetched for that ID supplies the JDBC statement to bind.
            int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            preparedStmt = ps.getPreparedStatement();
            // JDBC parameters are 1-based; rules are walked in the same order as when the
            // condition was built, so each rule fills the placeholder its own fragment added.
            int index = 1;
            for (int i = 0; i < ruleSet.size(); i++) {
                Properties prop = (Properties) ruleSet.get(i);
                int id = Integer.parseInt(String.valueOf(prop.get("operator")));
                Operator op = Operator.valueOf(id);
                // The unmapped key is used here, which for custom fields is the UDF alias that
                // getCustomFieldType keyed its map by.
                String key = (String) prop.get("key");
                String isNumeric = (String) customFieldDataTypeMap.get(key);
                if ( isNumeric != null  && isNumeric.equalsIgnoreCase("Numeric") ) {
                    String val= (String)prop.get("value");
                    // A value with a decimal point binds as float, otherwise as long: '2.5' gives
                    // 2.5f and '10' gives 10L. A non-numeric value throws after preparation, so a
                    // partly bound statement is returned.
                    if(val.contains(".")){
                        preparedStmt.setFloat(index++, Float.parseFloat(val));
                    }
                    else{
                        preparedStmt.setLong(index++, Long.parseLong(val)); 
                    }
                }
                else if (!op.equals(Operator.CONTAINS) && !op.equals(Operator.NOTCONTAINS) && !op.equals(Operator.PREFIX) && !op.equals(Operator.SUFFIX)) {
                    // Values are lowercased to match the lower(...) expressions that
                    // constructQueryForDevice uses for text columns.
                    preparedStmt.setString(index++, ((String) prop.get("value")).toLowerCase());                    
                } else {
                    // CONTAINS and NOTCONTAINS wrap the value in %, PREFIX appends % and SUFFIX
                    // prepends it; with value Sw, PREFIX binds sw% to the like placeholder.
                    switch (op) {
                        case CONTAINS:
                            preparedStmt.setString(index++, "%" + ((String) prop.get("value")).toLowerCase() + "%");
                            break;
                        case NOTCONTAINS:
                            preparedStmt.setString(index++, "%" + ((String) prop.get("value")).toLowerCase() + "%");
                            break;
                        case PREFIX:
                            preparedStmt.setString(index++, ((String) prop.get("value")).toLowerCase() + "%");
                            break;
                        case SUFFIX:
                            preparedStmt.setString(index++, "%" + ((String) prop.get("value")).toLowerCase());
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed; the caller gets null if preparation never happened, or
            // the statement as far as it was bound.
            e.printStackTrace();
        }
        return preparedStmt;

    }
    
    /**
     * Interface variant: selects each interface with its device display name and parent node,
     * using object type 2 custom fields from CustomFieldsForInterfaces.
     */
    public PreparedStatement RuleSetEvaluationInterface(Vector ruleSet, String logicForm) {
        PreparedStatement preparedStmt = null;
        try {
            String query = "SELECT SnmpInterface.NAME,ManagedObject.DISPLAYNAME,IpAddress.PARENTNODE FROM SnmpInterface "
                    + "inner join InterfaceDefinitionTemplate on InterfaceDefinitionTemplate.TYPEID=SnmpInterface.PHYSMEDIA "
                    + "INNER JOIN MANAGEDOBJECT ON  MANAGEDOBJECT.NAME=SnmpInterface.NAME INNER JOIN  IpAddress ON IpAddress.NAME=SnmpInterface.NAME "
                    + "LEFT JOIN CustomFieldsForInterfaces ON CustomFieldsForInterfaces.DEVICENAME=ManagedObject.NAME where";
            String condition = "";
            Map keyNameMap = getRuleKeys(ruleSet);
            Map customFieldDataTypeMap = getCustomFieldType(2);
            Iterator itr = ruleSet.iterator();
            while (itr.hasNext()) {
                Properties prop = (Properties) itr.next();
                String key = (String) prop.get("key");

                // This cast needs the operator stored as an Integer; a String value throws
                // ClassCastException before preparation and the method returns null.
                int id = (Integer) prop.get("operator");
                // Custom field keys become their column expression here, numeric fields plain and
                // others wrapped in lower(); constructQueryForInterface has no case for them and
                // returns them unchanged.
                if(key.startsWith("UDF")){
                    if (!customFieldDataTypeMap.containsKey(key)) {
                        throw new IllegalArgumentException("Unknown custom field: " + key);
                    }
                    String isNumeric = (String) customFieldDataTypeMap.get(key);
                    if ( isNumeric != null && isNumeric.equalsIgnoreCase("Numeric") ) {
                       key=" CustomFieldsForInterfaces."+key;                     
                    }
                    else{
                     key="lower(CustomFieldsForInterfaces."+key+")";
                    }
                }
                else{
                 // A key id unknown to RULEKEYS becomes null and fails at the equalsIgnoreCase
                 // below, ending in the catch with null.
                 key = (String) keyNameMap.get(key);
                }
                Operator op = Operator.valueOf(id);
                String queryStr="";
                // PARENTNODE opens an IN subquery matching the parent device by lowercased display
                // name, and the extra ' ) ' closes it after the operator, e.g. '
                // IPADDRESS.PARENTNODE IN (Select ... where lower(ManagedObject.DisplayName)  =?
                // ) or'.
                if(key.equalsIgnoreCase("PARENTNODE")){
                   
                    queryStr=" " + constructQueryForInterface(key) + applyOperator(op, (String) prop.get("value"),key)+" ) "+ logicForm;
                }
                else{
                    queryStr=" " + constructQueryForInterface(key) + applyOperator(op, (String) prop.get("value"),key) + logicForm;                  
                }
                condition = condition + queryStr;
            }
            if (logicForm.equalsIgnoreCase("and")) {
                //HEre 3 is the length of the String which needs to be omitted from the query string
                condition = condition.substring(0, condition.length() - 3);
            } else {
                //Here 2 is the length of the String which needs to be omitted from the query string                
                condition = condition.substring(0, condition.length() - 2);
            }
            // No SNMP filter and no group by are added on this path, unlike the device query.
            query = query + " (" + condition + ") ";
           
            // Same MSP central check as the device query: the probe filter applies only when the
            // probe is one of the customer's probes.
            if (NmsUtil.isMSPCentral && (customerID != null && !customerID.trim().equals(""))  && (probeID != null && !probeID.trim().equals(""))) {
                 HashMap probeIDList = CustomerHandler.getInstance().getProbeIdVsNameForCustomer(Long.valueOf(customerID));
                  if (probeIDList != null && !probeIDList.isEmpty() && probeIDList.containsKey(Long.valueOf(probeID))) {
                        query = query + "and ManagedObject.PROBEID=" + Long.valueOf(probeID) + " ";
                  }
            }
            if (NmsUtil.isMSPProbe && InterfaceDiscoveryUtil.isIntfDiscRunning && (customerID != null && !customerID.trim().equals(""))) {

                    List<Properties> probeIDList = CustomerHandler.getInstance().getProbeListForCustomer(Long.valueOf(customerID));
                    StringBuffer probeIDs = new StringBuffer();
                    for (Properties prop : probeIDList) {
                        probeIDs.append("'" + prop.getProperty("ProbeID") + "',");
                    }
                    // Removes the trailing comma; with no probes for the customer this throws and
                    // the method returns null.
                    probeIDs.setLength(probeIDs.length() - 1);
                    query += "and ManagedObject.PROBEID IN (" + probeIDs.toString() + ")";
            }
            int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            preparedStmt = ps.getPreparedStatement();
            int index = 1;
            // Placeholders are filled in rule order; the PARENTNODE subquery still holds exactly
            // one placeholder, so the count stays one per rule.
            for (int i = 0; i < ruleSet.size(); i++) {
                Properties prop = (Properties) ruleSet.get(i);
                String key = (String) prop.get("key");
                // The key is mapped again because the condition loop did not keep its mapped name;
                // custom field aliases stay as they are for the type lookup.
                if(!key.startsWith("UDF")){
                 key = (String) keyNameMap.get(key);
                }
                int id = (Integer) prop.get("operator");
                Operator op = Operator.valueOf(id);
                String isNumeric = (String) customFieldDataTypeMap.get(key);
                // ADMINSTATUS and OPERSTATUS bind as int and IFSPEED as long, matching columns
                // that are compared without lower(); e.g. value '1' binds the int 1.
                if (key.equalsIgnoreCase("ADMINSTATUS") || key.equalsIgnoreCase("OPERSTATUS")) {
                    preparedStmt.setInt(index++, Integer.parseInt((String) prop.get("value")));
                } else if (key.equalsIgnoreCase("IFSPEED")) {
                    preparedStmt.setLong(index++, Long.parseLong((String) prop.get("value")));
                } 
                else if ( isNumeric != null  && isNumeric.equalsIgnoreCase("Numeric") ) {
                    // Same float or long choice as the device path, decided by whether the text
                    // contains a decimal point.
                    String val= (String)prop.get("value");
                    if(val.contains(".")){
                        preparedStmt.setFloat(index++, Float.parseFloat(val));
                    }
                    else{
                        preparedStmt.setLong(index++, Long.parseLong(val)); 
                    }
                }
                else if (!op.equals(Operator.CONTAINS) && !op.equals(Operator.NOTCONTAINS) && !op.equals(Operator.PREFIX) && !op.equals(Operator.SUFFIX)) {
                    preparedStmt.setString(index++, ((String) prop.get("value")).toLowerCase());
                } else {
                    switch (op) {
                        case CONTAINS:
                            preparedStmt.setString(index++, "%" + ((String) prop.get("value")).toLowerCase() + "%");
                            break;
                        case NOTCONTAINS:
                            preparedStmt.setString(index++, "%" + ((String) prop.get("value")).toLowerCase() + "%");
                            break;
                        case PREFIX:
                            preparedStmt.setString(index++, ((String) prop.get("value")).toLowerCase() + "%");
                            break;
                        case SUFFIX:
                            preparedStmt.setString(index++, "%" + ((String) prop.get("value")).toLowerCase());
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return preparedStmt;
    }
    
    /**
     * Group variant: selects logical groups joined to their ManagedObject rows; rules match the
     * group's display name, its group type, or a rule name used as a column as it stands.
     */
    public PreparedStatement RuleSetEvaluationGroup(Vector ruleSet, String logicForm) {
        PreparedStatement preparedStmt = null;
        try {
            String query = "SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME FROM LOGICALGROUP INNER JOIN ManagedObject ON ManagedObject.NAME=LOGICALGROUP.NAME WHERE ";
            String condition = "";
            Iterator itr = ruleSet.iterator();
            while (itr.hasNext()) {
                Properties prop = (Properties) itr.next();
                String key = (String) prop.get("key");
                // Each rule resolves its key id with its own RULEKEYS query, rather than the
                // single batched getRuleKeys query of the other variants.
                key = getRuleKey(key);
                int id = (Integer) prop.get("operator");
                Operator op = Operator.valueOf(id);

                // Name and ELEMENTTYPE are the only translated names; any other rule name is
                // inserted into the SQL unchanged as the column expression.
                if (key.equalsIgnoreCase("Name")) {
                    key = " lower(ManagedObject.DISPLAYNAME)";
                } else if (key.equalsIgnoreCase("ELEMENTTYPE")) {
                    key = " lower(LOGICALGROUP.GROUPTYPE)";
                }

                // Same fragment shape as the other variants, e.g. '  lower(LOGICALGROUP.GROUPTYPE)
                // =? and'.
                String queryStr = " " + key  + applyOperator(op, (String) prop.get("value"), key) + logicForm;
                condition = condition + queryStr;
            }
            if (logicForm.equalsIgnoreCase("and")) {
                //HEre 3 is the length of the String which needs to be omitted from the query string
                condition = condition.substring(0, condition.length() - 3);
            } else {
                //Here 2 is the length of the String which needs to be omitted from the query string                
                condition = condition.substring(0, condition.length() - 2);
            }
            query = query + " (" + condition + ") ";
             
            // On MSP central, restricts groups to those recorded in MSPGroupedInfo for this
            // customer and probe, without the probe-ownership check used for devices; parseLong
            // keeps the inserted text numeric and throws on anything else.
            if (NmsUtil.isMSPCentral && (customerID != null && !customerID.trim().equals(""))  && (probeID != null && !probeID.trim().equals(""))) {
                query +=" and LOGICALGROUP.GROUPID IN (Select MOID from MSPGroupedInfo where CUSTOMERID ="+Long.parseLong(customerID)+" and PROBEID="+ Long.parseLong(probeID) +")"; 
            } 
            int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            preparedStmt = ps.getPreparedStatement();
            int index = 1;
            for (int i = 0; i < ruleSet.size(); i++) {
                Properties prop = (Properties) ruleSet.get(i);
                int id = (Integer) prop.get("operator");
                Operator op = Operator.valueOf(id);
                // Group rules always bind text: each value is lowercased, with % added by the
                // pattern operators.
                if (!op.equals(Operator.CONTAINS) && !op.equals(Operator.NOTCONTAINS) && !op.equals(Operator.PREFIX) && !op.equals(Operator.SUFFIX)) {
                    preparedStmt.setString(index++, ((String) prop.get("value")).toLowerCase());
                } else {
                    switch (op) {
                        case CONTAINS:
                            preparedStmt.setString(index++, "%" + ((String) prop.get("value")).toLowerCase() + "%");
                            break;
                        case NOTCONTAINS:
                            preparedStmt.setString(index++, "%" + ((String) prop.get("value")).toLowerCase() + "%");
                            break;
                        case PREFIX:
                            preparedStmt.setString(index++, ((String) prop.get("value")).toLowerCase() + "%");
                            break;
                        case SUFFIX:
                            preparedStmt.setString(index++, "%" + ((String) prop.get("value")).toLowerCase());
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return preparedStmt;

    }

    /**
     * Maps a device rule name to its column expression, lowercasing text columns so the lowercased
     * bound values compare case-insensitively; UDF keys go to the CustomFields case, which uses
     * the original alias as the column name.
     */
    public String constructQueryForDevice(String key,Map customFieldDataTypeMap) {
        String query;        
        String value="";
        // The alias is saved in value because key is replaced by the case label CustomFields.
        if(key.startsWith("UDF")){
            value = key;
            key="CustomFields";
        }
        switch(key) {
            case "NAME" :
                query = " lower(NODE.DNSNAME)";
                break;
            case "CATEGORY" :
                query = " lower(OpManagerobject.CATEGORY)";
                break;
            case "TYPE" :
                query = " lower(ManagedObject.TYPE)";
                break;
            case "VENDOR" :
                query = " lower(VENDORDETAILS.NAME)";
                break;
            case "IPADDRESS" :
                // The IP address and parent network columns are compared as stored, without
                // lower().
                query = " TopoObject.IPADDRESS";
                break;
            case "DISPLAYNAME" :
                query = " lower(ManagedObject.DISPLAYNAME)";
                break;
            case "PARENTNET":
                query = " IpAddress.PARENTNET";
                break;
            case "CustomFields" :
                String isNumeric = (String) customFieldDataTypeMap.get(value);
                if ( isNumeric != null  && isNumeric.equalsIgnoreCase("Numeric") ) {
                    query=" CustomFieldsForDevices." + value;
                }
                else{
                    query=" lower(CustomFieldsForDevices." + value + ")";
                }
                break;
            default:
                // An unmatched rule name yields an empty expression, so the condition starts
                // directly with the operator fragment.
                query = "";
                break;
        }
        return query;
    }

    /**
     * Maps an interface rule name to its column expression; ADMINSTATUS, OPERSTATUS and SPEED gain
     * an IF prefix, so SPEED becomes IFSPEED, and names with no case, including custom field
     * expressions, are returned as given.
     */
    public String constructQueryForInterface(String key) {
        switch(key) {
            case "TYPE" :                
                key ="lower(InterfaceDefinitionTemplate.NAME)";
                break;
            case "NAME" :                
                key ="lower(ManagedObject.DISPLAYNAME)";
                break;
            case "IFDESCR" :  
                key ="lower(IFDESCR)";
                break;
            case "ADMINSTATUS" :   
                key="IF"+key;
                break;
            case "OPERSTATUS" :
                key="IF"+key;
                break;
            case "SPEED" :
                key="IF"+key;
                break;
            case "PARENTNODE":
                 // Leaves the subquery open; RuleSetEvaluationInterface appends the operator and '
                 // ) ' to close it, and does so only for PARENTNODE.
                 key="IPADDRESS."+key+" IN (Select ManagedObject.NAME from ManagedObject INNER JOIN IPADDRESS on IPADDRESS.PARENTNODE=ManagedObject.NAME where lower(ManagedObject.DisplayName) ";
                 break;
            case "IFALIAS" :
                key="lower(SnmpInterface.IFALIAS)";
                 break;
        }   
        return key;    
    }

    
    /**
     * Looks up one RULEKEYS row by id and returns its RULENAME; if the lookup throws, the empty
     * string is returned.
     */
    public String getRuleKey(String keyid){
       String keyName="";
       try {
            Criteria crit = new Criteria(new Column("RULEKEYS", "RULEKEYID"), keyid, QueryConstants.EQUAL);
            SelectQueryImpl getStatusSQI = new SelectQueryImpl(new Table("RULEKEYS"));
            getStatusSQI.addSelectColumn(new Column("RULEKEYS", "*"));
            getStatusSQI.setCriteria(crit);
            DataObject getStatusDO = DataAccess.get(getStatusSQI);
            keyName = (String) getStatusDO.getFirstValue("RULEKEYS", "RULENAME");
       }
       catch(Exception e){
           e.printStackTrace();
       }
        return keyName;
    }
     
    // This method is used get the rule names for the given rule keys
    public Map getRuleKeys(Vector groupMember) {
        // Keys are stored as strings, e.g. id 5 becomes '5', so they match the string key values
        // held in the rule Properties.
        Map keyNameMap = new HashMap();
        try {
            int size= groupMember.size();
            // UDF entries leave their slot in the array null, since custom fields are not RULEKEYS
            // rows.
            String[] keys = new String[size];
            for(int i=0;i<size;i++)
            {
                Properties prop = (Properties) groupMember.get(i);
                String key= prop.getProperty("key");
                if(!key.startsWith("UDF")){
                 keys[i]=key;
                }
            }
            // One IN query fetches all names at once; a key id repeated in the rules gives a
            // single map entry.
            Criteria crit = new Criteria(new Column("RULEKEYS", "RULEKEYID"), keys, QueryConstants.IN);
            SelectQueryImpl getStatusSQI = new SelectQueryImpl(new Table("RULEKEYS"));
            getStatusSQI.addSelectColumn(new Column("RULEKEYS", "*"));
            getStatusSQI.setCriteria(crit);
            DataObject getStatusDO = DataAccess.get(getStatusSQI);
            Iterator itr = getStatusDO.getRows("RULEKEYS");
            while (itr.hasNext()) {
                Row rule = (Row) itr.next();
                // The (int) cast on an Object unboxes an Integer; any other type throws and the
                // map keeps only the rows read so far.
                int keyId = (int)rule.get("RULEKEYID");
                String keyName = (String) rule.get("RULENAME");
                keyNameMap.put(keyId+"", keyName);
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyNameMap;
    }
    
    // This method is used get CustomField type 
    public Map getCustomFieldType(int objectType) {
        // Returns custom field alias to DATATYPE for one object type; callers pass 1 for devices
        // and 2 for interfaces and treat only Numeric, in any letter case, specially. On failure
        // the map is empty, so every UDF rule is then rejected as unknown.
        Map keyNameMap = new HashMap();
        try {
            Criteria crit = new Criteria(new Column("FieldsMetaData", "OBJECTTYPE"), Integer.valueOf(objectType), QueryConstants.EQUAL);
            SelectQueryImpl getStatusSQI = new SelectQueryImpl(new Table("FieldsMetaData"));
            getStatusSQI.addSelectColumn(new Column("FieldsMetaData", "*"));
            getStatusSQI.setCriteria(crit);
            DataObject getStatusDO = DataAccess.get(getStatusSQI);
            Iterator itr = getStatusDO.getRows("FieldsMetaData");
            while (itr.hasNext()) {
                Row rule = (Row) itr.next();
                String keyId = (String)rule.get("ALIASNAME");
                String keyName = (String) rule.get("DATATYPE");
                keyNameMap.put(keyId, keyName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyNameMap;
    }
        
    // This method is used to map the operator to its SQL comparison with a bind placeholder.
    public String applyOperator(Operator operator, String value,String key) {
        // Any operator without a case returns the empty string, so no comparison or placeholder is
        // added for it.
        String operatorvalue = "";
        // Each fragment carries spaces so it fits between a column expression and the joining
        // word; CONTAINS, PREFIX and SUFFIX all become like, and only the % placement in the bound
        // value tells them apart.
        switch (operator) {
            case CONTAINS:
                operatorvalue = " like ? ";
                break;
            case NOTCONTAINS:
                operatorvalue = " not like ? ";
                break;
            case PREFIX:
                operatorvalue = "  like ? ";
                break;
            case SUFFIX:
                operatorvalue = "  like ? ";
                break;
            // EQUALS and EQ give the same comparison, as do NOTEQUALS and NEQ.
            case EQUALS:
                operatorvalue = " =? ";
                break;
            case NOTEQUALS:
                operatorvalue = " != ? ";
                break;
            case EQ:
                operatorvalue = " = ? ";
                break;
            case NEQ:
                operatorvalue = " != ? ";
                break;
            case GT:
                operatorvalue = " > ? ";
                break;
            case LT:
                operatorvalue = " < ? ";
                break;
            case GE:
                operatorvalue = " >= ? ";
                break;
            case LE:
                operatorvalue = " <=? ";
                break;
            default:
                break;
        }
        return operatorvalue;
    }
}
