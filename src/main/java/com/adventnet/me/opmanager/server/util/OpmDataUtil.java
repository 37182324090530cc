/*
 * Reads device-classification data from the persistence layer: sysOIDs with the device types and
 * ping intervals they map to, and the rule sets and rule definitions linked to them, plus graph
 * display details, template versions, interface failure thresholds and threshold maps. A single
 * lazily created instance loads template versions into a static Properties when it is first built,
 * so getTemplateVersions returns null until getInstance has run once. getOIDListWithRules builds
 * five collections from one joined query, then doReverseIndexing appends two derived indexes,
 * giving a list that callers read by position. Database errors are printed, and whatever was
 * gathered so far is returned.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpmDataUtil
{
    /**
     * Filled by loadTemplateVersions from the TEMPLATEVERSION table, keyed by template name with
     * the version as a string.
     */
    private static Properties versionProps = null;

    private static OpmDataUtil oidUtil = null;
    /**
     * Synchronized so concurrent first calls create only one instance and read template versions
     * only once.
     */
    public static synchronized  OpmDataUtil getInstance(){
        if(oidUtil == null){
            oidUtil = new OpmDataUtil();
        }
        return oidUtil;
    }

    /**
     * Private so instances come only from getInstance; construction triggers the database read of
     * template versions.
     */
    private OpmDataUtil(){
        loadTemplateVersions();
    }

    /**
     * Returns a seven-element list read by position: 0 a Vector of sysOIDs, 1 sysOID to list of
     * device-type names, 2 device-type name to a map of rule-set id to rule-id list, 3 rule id to
     * rule detail map, 4 sysOID to ping interval string, then 5 and 6 appended by
     * doReverseIndexing.
     */
    public List getOIDListWithRules()
    {
        Vector oidVec = new Vector();
        Hashtable pollTable = new Hashtable();
        Hashtable<String, List> sysOidToDeviceType = new Hashtable<String, List>();
        Map<String, Map> deviceTypeToRuleSets = new HashMap<String, Map>();
        Map<Long, Map> rulesMap = new HashMap<Long, Map>();
        try
        {
            // One query pulls each device package, its sysOIDs and the whole rule chain; the inner
            // join keeps only device types that have a sysOID, while the left joins keep sysOIDs
            // that have no rule sets or rules.
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("DevicePackage"));

            sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPEID"));
            sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPE"));
            sqi.addSelectColumn(new Column("DevicePackage", "PINGINTERVAL"));

            sqi.addSelectColumn(new Column("DeviceTypeToSysOID", "*"));
            sqi.addSelectColumn(new Column("SYSOIDVSRULESET", "*"));
            sqi.addSelectColumn(new Column("RULESET", "*"));
            sqi.addSelectColumn(new Column("RULESETVSRULES", "*"));
            sqi.addSelectColumn(new Column("RULEDEFINITION", "*"));
            sqi.addSelectColumn(new Column("RULEKEYS", "*"));
            sqi.addSelectColumn(new Column("OPERATORS", "*"));
            sqi.addSelectColumn(new Column("RULEADDITIONALPROPS", "*"));


            sqi.addJoin(new Join("DevicePackage", "DeviceTypeToSysOID", new String[]
                    {"DEVICETYPEID"}, new String[]
                    {"DEVICETYPEID"}, Join.INNER_JOIN));
            sqi.addJoin(new Join("DeviceTypeToSysOID", "SYSOIDVSRULESET", new String[]
                    {"ID"}, new String[]
                    {"ID"}, Join.LEFT_JOIN));
            sqi.addJoin(new Join("SYSOIDVSRULESET", "RULESET", new String[]
                    {"SETID"}, new String[]
                    {"SETID"}, Join.LEFT_JOIN));
            sqi.addJoin(new Join("RULESET", "RULESETVSRULES", new String[]
                    {"SETID"}, new String[]
                    {"SETID"}, Join.LEFT_JOIN));
            sqi.addJoin(new Join("RULESETVSRULES", "RULEDEFINITION", new String[]
                    {"RULEID"}, new String[]
                    {"RULEID"}, Join.LEFT_JOIN));
            sqi.addJoin(new Join("RULEDEFINITION", "RULEKEYS", new String[]
                    {"RULEKEYID"}, new String[]
                    {"RULEKEYID"}, Join.LEFT_JOIN));
            sqi.addJoin(new Join("RULEDEFINITION", "OPERATORS", new String[]
                    {"OPERATORID"}, new String[]
                    {"OPERATORID"}, Join.LEFT_JOIN));
            sqi.addJoin(new Join("RULEDEFINITION", "RULEADDITIONALPROPS", new String[]
                    {"RULEID"}, new String[]
                    {"RULEID"}, Join.LEFT_JOIN));
            sqi.addSortColumn(new SortColumn("DeviceTypeToSysOID", "SYSOID", Boolean.TRUE));

            DataObject catDO = DataAccess.get(sqi);            
            Row catRow = null;
            Row sysRow = null;            
            // Iteration starts at the sysOID rows, and each one is followed to its device package,
            // rule sets and rule definitions through the data object's join links.
            Iterator catRows = catDO.getRows("DeviceTypeToSysOID");            
            Iterator sysRows = null;
            List dtList = null;            
            Iterator sysoidVsRuleSet = null;
            Iterator ruleSetRows = null;

            Iterator ruleDefRows = null;
            while (catRows.hasNext())
            {
                catRow = (Row) catRows.next();
                String sysOID = (String) catRow.get("SYSOID");
                sysRows = catDO.getRows("DevicePackage", catRow);
                // A sysOID is appended once per DeviceTypeToSysOID row, so a sysOID mapped to two
                // device types appears twice in the vector.
                oidVec.addElement(sysOID);                
                while (sysRows.hasNext())
                {
                    sysRow = (Row) sysRows.next();
                    String deviceTypeName = (String) sysRow.get("DEVICETYPE");
                    // When several device types share a sysOID, the last one processed sets the
                    // ping interval.
                    pollTable.put(sysOID, sysRow.get("PINGINTERVAL").toString());
                    // When the sysOID already has an entry, the name is appended to dtList as left
                    // by the previous iteration, which is the list most recently put in the map.
                    if (sysOidToDeviceType.get(sysOID) != null)
                    {
                        dtList.add(sysRow.get("DEVICETYPE").toString());
                    }
                    else
                    {
                        dtList = new ArrayList();
                        dtList.add(deviceTypeName);
                    }
                    sysOidToDeviceType.put(sysOID, dtList);

                    // Rule sets hang off the sysOID row but are filed under the device-type name,
                    // keyed by rule-set id, so sysOIDs of the same device type share one map.
                    sysoidVsRuleSet = catDO.getRows("SYSOIDVSRULESET", catRow);
                    while (sysoidVsRuleSet.hasNext())
                    {
                        Row ruleSetRow = (Row) sysoidVsRuleSet.next();
                        ruleSetRows = catDO.getRows("RULESET", ruleSetRow);
                        while (ruleSetRows.hasNext())
                        {
                            Row ruleSetVsRulesRow = (Row) ruleSetRows.next();
                            Long setID = (Long) ruleSetVsRulesRow.get("SETID");
                            List ruleList = null;
                            ruleDefRows = catDO.getRows("RULESETVSRULES", ruleSetVsRulesRow);
                            Map<Long, List> setVsRulesMap = deviceTypeToRuleSets.get(deviceTypeName);
                            if (setVsRulesMap == null)
                            {
                                setVsRulesMap = new HashMap();
                                deviceTypeToRuleSets.put(deviceTypeName, setVsRulesMap);
                            }
                            // A rule-set id gets an entry only when at least one rule is linked to
                            // it, so empty sets never appear in the map.
                            if (ruleDefRows.hasNext())
                            {
                                ruleList = new ArrayList();
                                setVsRulesMap.put(setID, ruleList);
                            }

                            while (ruleDefRows.hasNext())
                            {
                                Row ruleDefinitionRow = (Row) ruleDefRows.next();

                                Long ruleID = (Long) ruleDefinitionRow.get("RULEID");
                                ruleList.add(ruleID);

                                    Iterator ruleDefinitionRows = catDO.getRows("RULEDEFINITION", ruleDefinitionRow);
                                    // One detail map per rule link; if the link yields several
                                    // RULEDEFINITION rows, the same map is reused and the last
                                    // row's values win.
                                    Map rulesDetailsMap = new HashMap();
                                    while (ruleDefinitionRows.hasNext())
                                    {
                                        // A missing RULEKEYS or OPERATORS row makes the get below
                                        // throw; the catch skips only this definition's entry in
                                        // rulesMap and the loops carry on.
                                        try
                                        {
                                            ruleDefinitionRow = (Row) ruleDefinitionRows.next();
                                            Long ruleId = (Long) ruleDefinitionRow.get("RULEID");
                                            Row ruleKeyRow = catDO.getRow("RULEKEYS", ruleDefinitionRow);
                                            Row operatorRow = catDO.getRow("OPERATORS", ruleDefinitionRow);
                                            Row ruleAdditionalPropsRow = catDO.getRow("RULEADDITIONALPROPS", ruleDefinitionRow);
                                            // Stored keys are RULENAME, OPERATORID as a string,
                                            // RULEVALUE, and OID, which is the PROPVALUE of
                                            // RULEADDITIONALPROPS or the empty string;
                                            // doReverseIndexing later adds deviceTypeValue and
                                            // ruleID.
                                            rulesDetailsMap.put("RULENAME", (String) ruleKeyRow.get("RULENAME"));
                                            rulesDetailsMap.put("OPERATORID", operatorRow.get("OPERATORID") + "");
                                            rulesDetailsMap.put("RULEVALUE", (String) ruleDefinitionRow.get("RULEVALUE"));
                                            if (ruleAdditionalPropsRow != null)
                                            {
                                                Object oid = ruleAdditionalPropsRow.get("PROPVALUE");
                                                rulesDetailsMap.put("OID", oid);
                                            }
                                            else
                                            {
                                                rulesDetailsMap.put("OID", "");
                                            }
                                            // Keyed by rule id alone, so a rule reached through
                                            // several sets or device types ends up with a single
                                            // detail map.
                                            rulesMap.put(ruleId, rulesDetailsMap);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // The order of these additions fixes the indexes callers and doReverseIndexing use.
        ArrayList list = new ArrayList();
        list.add(oidVec);
        list.add(sysOidToDeviceType);
        list.add(deviceTypeToRuleSets);
        list.add(rulesMap);
        list.add(pollTable);

        // Must run after the five base entries are in place, since it reads indexes 1 to 3 and
        // appends at 5 and 6.
        doReverseIndexing(list);
        return list;
    }

    // Appends a sysOID-to-rule index and a device-type-to-ruleset index to the given details list
    private void doReverseIndexing(List details)
    {
        Hashtable<String, List> sysOidToDeviceType = (Hashtable) details.get(1);
        Map<String, Map> deviceTypeToRuleSets = (Map<String, Map>) details.get(2);
        Map<Long, Map> rulesMap = (Map) details.get(3);
        Hashtable sysOIDIndexMap;
        Hashtable devTypeToRuleSetMap;
        // Index 5 maps sysOID to rule name to probed OID to a list of rule detail maps; index 6
        // maps device-type name to rule name to a list of rule ids.
        sysOIDIndexMap = new Hashtable();
        devTypeToRuleSetMap = new Hashtable();
        details.add(sysOIDIndexMap);
        details.add(devTypeToRuleSetMap);

        Object[] sysoids = sysOidToDeviceType.keySet().toArray();
        for (int i = 0; i < sysoids.length; i++)
        {
            String sysOID = (String) sysoids[i];

            List<String> oidSupportedDTList = (ArrayList) sysOidToDeviceType.get(sysOID);
            HashMap ruleKeyVsRulesMap = (HashMap) sysOIDIndexMap.get(sysOID);
            if (ruleKeyVsRulesMap == null)
            {
                ruleKeyVsRulesMap = new HashMap();
            }

            for (String dtName : oidSupportedDTList)
            {
                // Device types with no rule set at index 2 contribute nothing to either index.
                Map<Long, List> ruleNamesForThisDT = (HashMap) deviceTypeToRuleSets.get(dtName);
                if (ruleNamesForThisDT == null)
                {
                    continue;
                }

                HashMap ruleSetVsRulesMap = (HashMap) devTypeToRuleSetMap.get(dtName);
                if (ruleSetVsRulesMap == null)
                {
                    ruleSetVsRulesMap = new HashMap();
                    devTypeToRuleSetMap.put(dtName, ruleSetVsRulesMap);
                }

                for (Map.Entry<Long, List> entry : ruleNamesForThisDT.entrySet())
                {
                    List<Long> ruleIDList = entry.getValue();
                    for (int m = 0; m < ruleIDList.size(); m++)
                    {
                        Long ruleID = ruleIDList.get(m);
                        // Rule ids whose definition did not load into rulesMap are skipped.
                        Map rulesDefMap = (HashMap) rulesMap.get(ruleID);
                        if (rulesDefMap == null)
                        {
                            continue;
                        }
                        String ruleName = (String) rulesDefMap.get("RULENAME");
                        HashMap oidVsRuleMap = (HashMap) ruleKeyVsRulesMap.get(ruleName);
                        if (oidVsRuleMap == null)
                        {
                            oidVsRuleMap = new HashMap();
                            ruleKeyVsRulesMap.put(ruleName, oidVsRuleMap);
                        }
                        // This list and the OID map above are created for every rule name, even
                        // when the rule turns out to have no OID, so either index can hold empty
                        // entries.
                        ArrayList rulesetRulesList = (ArrayList) ruleSetVsRulesMap.get(ruleName);
                        if (rulesetRulesList == null)
                        {
                            rulesetRulesList = new ArrayList();
                            ruleSetVsRulesMap.put(ruleName, rulesetRulesList);
                         }

                        String customOID = null;
                        // Only CUSTOMOID and SYSDESCR rule names (case-insensitive) produce an OID
                        // and are indexed.
                        if ("CUSTOMOID".equalsIgnoreCase(ruleName) )
                        { 
                            customOID = ((String) rulesDefMap.get("OID")).trim();
                            // Normalises to an instance OID: for example " .1.2.3.4 " becomes
                            // ".1.2.3.4.0", while ".1.2.3.4.0" is kept as it is.
                            customOID = (customOID.endsWith(".0"))?customOID:customOID+".0";
                        } else if ("SYSDESCR".equalsIgnoreCase(ruleName))
                        {
                            // SYSDESCR rules are tied to the standard MIB-II sysDescr.0 object.
                            customOID = ".1.3.6.1.2.1.1.1.0";
                        }
                        if(customOID != null){
                            List ruleList = (ArrayList) oidVsRuleMap.get(customOID);
                            if(ruleList == null){
                                ruleList = new ArrayList();
                                oidVsRuleMap.put(customOID, ruleList);
                            }
                            // These writes change the shared detail map in rulesMap, so a rule
                            // used by several device types keeps the label of the last one
                            // indexed, and the same map object sits in every list it was added to.
                            rulesDefMap.put("deviceTypeValue", dtName);
                            rulesDefMap.put("ruleID", ruleID);
                            ruleList.add(rulesDefMap);
                            rulesetRulesList.add(ruleID);
                        }
                    }
                }
                // Runs after each device type and puts the same map again; a sysOID is indexed
                // once any rule name was seen for it, even if no OID was attached.
                if (ruleKeyVsRulesMap!=null && ruleKeyVsRulesMap.size() > 0)
                {
                    sysOIDIndexMap.put(sysOID, ruleKeyVsRulesMap);
                }
            }
        }
    }

    /**
     * Lighter variant without rules that returns three entries by position: a Vector of sysOIDs,
     * sysOID to device-type name, and sysOID to ping interval; when one sysOID maps to several
     * device types, the later one overwrites the earlier in both tables.
     */
    public ArrayList getOIDList()
    {
        Vector oidVec = new Vector();
        Hashtable pollTable = new Hashtable();
        Hashtable oidTypeTable = new Hashtable();
        
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("DevicePackage"));
            sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPEID"));
            sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPE"));
            sqi.addSelectColumn(new Column("DevicePackage", "PINGINTERVAL"));
            sqi.addSelectColumn(new Column("DeviceTypeToSysOID", "DEVICETYPEID"));
            sqi.addSelectColumn(new Column("DeviceTypeToSysOID", "SYSOID"));
            sqi.addJoin(new Join("DevicePackage","DeviceTypeToSysOID",new String[]{"DEVICETYPEID"},new String[]{"DEVICETYPEID"},Join.INNER_JOIN));
            sqi.addSortColumn(new SortColumn("DeviceTypeToSysOID", "SYSOID", Boolean.TRUE));
            DataObject catDO = DataAccess.get(sqi);

            // Iteration starts at device packages here, unlike getOIDListWithRules, and each
            // package is followed to its sysOID rows.
            Iterator catRows = catDO.getRows("DevicePackage");
            while (catRows.hasNext())
            {
                Row catRow = (Row) catRows.next();
                Iterator sysRows = catDO.getRows("DeviceTypeToSysOID", catRow);
                while (sysRows.hasNext())
                {
                    Row sysRow = (Row) sysRows.next();
                    oidVec.addElement(sysRow.get("SYSOID"));
                    oidTypeTable.put(sysRow.get("SYSOID"), catRow.get("DEVICETYPE").toString());
                    pollTable.put(sysRow.get("SYSOID"), catRow.get("PINGINTERVAL").toString());
                }
            }
        }
        catch (DataAccessException dae)
        {
            dae.printStackTrace();
        }

        ArrayList list = new ArrayList();
        list.add(oidVec);
        list.add(oidTypeTable);
        list.add(pollTable);
        return list;
    }

    /**
     * Returns DISPLAYNAME and UNITS (taken from the y-axis text) for the first graph row with that
     * name, or empty Properties when nothing matches or the read fails.
     */
    public Properties getBasicGraphDetails(String graphName)
    {
        Properties toRet = new Properties();
        try
        {
            DataObject graphDO = DataAccess.get("GRAPHDETAILS", new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphName, QueryConstants.EQUAL));
            if (!graphDO.isEmpty())
            {
                Row graphRow = graphDO.getRow("GRAPHDETAILS");
                toRet.setProperty("DISPLAYNAME", (String) graphRow.get("DISPLAYNAME"));
                toRet.setProperty("UNITS", (String) graphRow.get("YAXISTEXT"));
            }
        }
        catch (DataAccessException dae)
        {
            dae.printStackTrace();
        }
        return toRet;
    }

    /**
     * find is compiled as a regular expression and replace is a regex replacement string, so "."
     * matches any character and "$1" refers to a group; for example findAndReplaceAll("a.b.c",
     * "\\.", "/") gives "a/b/c".
     */
    public String findAndReplaceAll(String strOld, String find, String replace)
    {
        String strNew = "";
        Pattern p = Pattern.compile(find);
        Matcher m = p.matcher(strOld);
        strNew = m.replaceAll(replace);
        return strNew;
    }

   /**
    * Wraps the threshold lookup so callers get an empty Hashtable instead of null, while database
    * failures still propagate as DataAccessException.
    */
   public Hashtable getPoll2ThresholdMap(long pdId) throws DataAccessException
    {
        Hashtable poll2ThresholdLists = ThresholdSupport.getInstance().getPoll2ThresholdMap(pdId);        
        if (poll2ThresholdLists == null || poll2ThresholdLists.isEmpty())
        {
            poll2ThresholdLists = new Hashtable();
        }               
        return poll2ThresholdLists;
    }
   
    /**
     * Assigns a fresh Properties before querying, so after a failure it holds only the rows read
     * before the error; String.valueOf turns a numeric VERSION into its decimal text.
     */
    private static void loadTemplateVersions(){
        versionProps = new Properties();

        SelectQueryImpl sqi = new SelectQueryImpl(new Table("TEMPLATEVERSION"));
        sqi.addSelectColumn(new Column("TEMPLATEVERSION", "TEMPLATE"));
        sqi.addSelectColumn(new Column("TEMPLATEVERSION", "VERSION"));

        try {
            DataObject verDO = DataAccess.get(sqi);
            Iterator verRows = verDO.getRows("TEMPLATEVERSION");
            while(verRows.hasNext()){
                Row verRow = (Row) verRows.next();
                versionProps.setProperty((String) verRow.get("TEMPLATE"), String.valueOf(verRow.get("VERSION")));
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     *
     * @return template versions
     */
    public static Properties getTemplateVersions(){
        return versionProps;
    }
    
    /**
     * Maps each template type id, as a string, to its STATUSPOLLFT value; the cast requires the
     * column to come back as an Integer, and a failed read gives an empty map.
     */
    public Map<String,Integer> getIntfFailureThresholds(){
        Map<String,Integer> toRet = new Hashtable();
        try{
            SelectQueryImpl sql = new SelectQueryImpl(new Table("DefaultTemplateValues"));
            sql.addSelectColumn(new Column("DefaultTemplateValues", "TYPEID"));
            sql.addSelectColumn(new Column("DefaultTemplateValues", "STATUSPOLLFT"));
            DataObject dObj = DataAccess.get(sql);
            Iterator<Row> itr = dObj.getRows("DefaultTemplateValues");
            while(itr.hasNext()){
                Row row = itr.next();
                toRet.put(String.valueOf(row.get("TYPEID")), (Integer)row.get("STATUSPOLLFT"));
            }
        }catch(DataAccessException dae){
            dae.printStackTrace();
        }
        return toRet;
    }
}
