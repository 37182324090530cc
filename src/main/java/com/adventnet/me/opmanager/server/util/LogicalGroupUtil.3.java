package com.adventnet.me.opmanager.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.re.group.LogicalGroupRuleEvaluator;
import com.calvodex.opmanager.server.re.rules.RuleUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for logical groups: parent/child group maps, loop checks between nested groups, member
 * validation by name, and writing member and rule rows. Methods return numeric status codes, with
 * 0 meaning no problem found.
 */
public class LogicalGroupUtil
{
    /**
     * Builds MOID to (parent GROUPID to parent NAME) from the group-to-subgroup table, so one MOID
     * can have several parents. Errors are printed and whatever was collected so far is returned.
     */
    public HashMap getAllParentGroupsMap()
    {
        HashMap<String, HashMap<String, String>> allParentGroupsMap = new HashMap();
        try
        {
            SelectQueryImpl parentGroupsSQI = new SelectQueryImpl(new Table("LOGICALGROUPTOSUBGROUP"));
            parentGroupsSQI.addSelectColumn(new Column("LOGICALGROUPTOSUBGROUP", "*"));
            parentGroupsSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            parentGroupsSQI.addJoin(new Join("LOGICALGROUPTOSUBGROUP", "LOGICALGROUP", new String[] {"GROUPID"}, new String[] {"GROUPID"}, 2));
            DataObject dObj = DataAccess.get(parentGroupsSQI);
            if (dObj != null) {
                final Iterator itr = dObj.getRows("LOGICALGROUPTOSUBGROUP");
                while (itr.hasNext()) {
                    final Row grpRow = (Row) itr.next();
                    final Row nameRow = dObj.getRow("LOGICALGROUP", grpRow);
                    final String moid = String.valueOf(grpRow.get("MOID"));
                    // NAME comes from the joined LOGICALGROUP row for the same GROUPID, so the map
                    // is keyed by child and holds parent names.
                    allParentGroupsMap.computeIfAbsent(moid, k -> new HashMap()).put(String.valueOf(grpRow.get("GROUPID")), String.valueOf(nameRow.get("NAME")));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return allParentGroupsMap;
    }

    /**
     * Fills completeParentGroups with every direct and indirect parent of groupID, as group ID to
     * name. Skipping IDs already present stops recursion on repeated parents and on cycles.
     * Example: A under B, B under C gives {B, C} for A.
     */
    public void getCompleteParentGroups(final HashMap<String, HashMap<String, String>> allParentGroupsMap, final HashMap<String, String> completeParentGroups, final String groupID) {
        try {
            final HashMap<String, String> parentGroups = allParentGroupsMap.get(groupID);
            if (parentGroups != null && !parentGroups.isEmpty()) {
                final Set<String> parentGroupsSet = parentGroups.keySet();
                for (final String ID : parentGroupsSet) {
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

    /**
     * Walks upward from groupID through the "groupsList" cached under each group's name. Returns
     * 7504 as soon as any member MOID is already among those parents, since adding it would make a
     * group contain its own ancestor. Any nonzero proceed passed in is returned unchanged, which
     * stops further recursion once a loop is found.
     */
    public int checkSubGroupsLoop(final List groupMemberMOIDList, final long groupID, int proceed) {
        if (proceed != 0) {
            return proceed;
        }

        List parentGroupList = new ArrayList();
        final Properties groupProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(groupID);


        if (groupProps != null) {
            final String groupName = (String) groupProps.get("groupName");
            final Properties groupMemberMOProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject(groupName);

            if (groupMemberMOProps != null) {
                parentGroupList = (List)groupMemberMOProps.get("groupsList");

                if (parentGroupList != null && !parentGroupList.isEmpty()) {
                    for (int i = 0; i < groupMemberMOIDList.size(); ++i) {
                        if (parentGroupList.contains((long)groupMemberMOIDList.get(i))) {
                            return proceed = 7504;
                        }
                    }
                }
            }
        }
        // When the cache has no props for the group, parentGroupList is still the empty list, so
        // recursion ends here. Recursion has no visited set, so it relies on the stored hierarchy
        // having no cycle already.
        if (parentGroupList != null) {
            for (int i = 0; i < parentGroupList.size(); ++i) {
                proceed = this.checkSubGroupsLoop(groupMemberMOIDList, (long) parentGroupList.get(i), proceed);
            }
        }

        return proceed;
    }

    /**
     * Checks downward: returns 7504 when a member group's cached "group" list already holds
     * groupID. The result of the recursive call is discarded, so only loops found at the first
     * level change the return value.
     */
    public int checkParentGroupsLoop(final List groupMemberList, final long groupID) {
        final int proceed = 0;
        List childGroupList = new ArrayList();

        if (groupMemberList != null && !groupMemberList.isEmpty()) {
            for (int i = 0; i < groupMemberList.size(); ++i) {
                final Properties groupProps = (Properties)OpmanagerLogicalGroupCache.getInstance().getObject((Long) groupMemberList.get(i));

                if (groupProps != null && groupProps.get("groupType").equals("group")) {
                    childGroupList = (List)groupProps.get("group");
                    if (childGroupList != null && !childGroupList.isEmpty() && childGroupList.contains(groupID)) {
                        return 7504;
                    }
                }
                // childGroupList keeps its value from an earlier member when the current one is
                // not of type "group", so the same list can be walked again.
                if (childGroupList != null) {
                    for (int j = 0; j < childGroupList.size(); ++j) {
                        this.checkParentGroupsLoop(childGroupList, groupID);
                    }
                }
            }
        }
        return proceed;
    }

    /**
     * Returns the GROUPIDs of groups holding groupID as a member. The result is empty when there
     * is none or when the query fails.
     */
    public ArrayList getParentList(final long groupID) {        
        final ArrayList parentList = new ArrayList();
        try {
            Criteria crit = new Criteria(new Column("LOGICALGROUPTOSUBGROUP", "MOID"), Long.valueOf(groupID), 0);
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

    /**
     * Returns -1 when the lookup throws, for example when no ManagedObject has this name.
     */
    public long getMOId(final String name) {
        long gid = -1L;
        try {
            final SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            final Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), name, 0);
            addGroupIdSQI.setCriteria(crit);
            final DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            gid = (long)addGroupIdDO.getFirstValue("ManagedObject", "MOID");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return gid;
    }

    /**
     * Validates a comma-separated device list against OpManagerObject. Returns 7501 if none or
     * only some names exist, and then puts the unknown names under "Devices" in auditMap. Returns
     * 7505 on a database error and 0 when all exist or the input is empty.
     */
    public int checkDeviceExist(final String deviceMembersInGroup, final HashMap auditMap) {
        if (deviceMembersInGroup != null && !deviceMembersInGroup.equals("")) {
            final String[] devicesArray = deviceMembersInGroup.split(",");
            String query = "select NAME from OpManagerObject where NAME IN(";
            String param = "";
            for (final String device : devicesArray) {
                param += "?,";
            }

            int index = 1;
            // One "?" per name with the trailing comma removed: three names give "IN(?,?,?)". The
            // names are bound as parameters rather than joined into the SQL text.
            query = query + param.substring(0, param.length() - 1) + " )";

            final int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
            final PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
            ResultSet rs = null;
            try {
                final PreparedStatement preparedStmt = ps.getPreparedStatement();

                for (final String device : devicesArray) {
                    preparedStmt.setString(index++, device);
                }

                rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
                if (!rs.next()) {
                    return 7501;
                }

                // The first row was already consumed by the rs.next() test above, so it is added
                // before the loop.
                final List deviceList = new ArrayList();
                if (rs != null) {
                    deviceList.add(rs.getString(1));
                    while (rs.next()) {
                        deviceList.add(rs.getString(1));
                    }
                }

                final List invalidDeviceList = new ArrayList();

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

    /**
     * Same check as for devices, against SnmpInterface. It uses code 7500 and the audit key
     * "Interfaces".
     */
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

    /**
     * Adds one row per MOID that maps groupID to a member in tableName. Rows are only staged in
     * addGroupDO, and the caller writes them. Member counts are audited only when type-based
     * members were given.
     */
    public DataObject addToMappingTable(final String typeBasedMoMembers, final String tableName, final long groupID, final String columnName, DataObject addGroupDO, final HashMap auditMap, final ArrayList groupMembersMOIDList) {
        try {

            Row addGroupMemberRow;
            for (final Object moid : groupMembersMOIDList) {
                addGroupMemberRow = new Row(tableName);
                addGroupMemberRow.set("GROUPID", Long.valueOf(groupID));
                addGroupMemberRow.set(columnName, Long.valueOf((long)moid));
                addGroupDO.addRow(addGroupMemberRow);
            }

            if ( typeBasedMoMembers != null && !typeBasedMoMembers.equals("")) {
                // The audit key is tableName without its first 14 characters.
                auditMap.put(tableName.substring(14), groupMembersMOIDList.size());
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return addGroupDO;
    }

    /**
     * Evaluates the group's criteria query, then stores the matching names as a comma list in
     * groupMemberProps. The group's own name is excluded so it cannot become its own member. The
     * RULESET rows are replaced only when member validation returns 0.
     */
    public int configureMoNamesFromCriteria(Properties ruleSet, long groupID, HashMap auditDetailsMap, String ruleLogicalForm, String groupType, LogicalGroupObject logicalGroupObject, JSONObject json, Properties groupMemberProps, ArrayList groupMembersMOIDList) {
        ResultSet rs = null;
        int val = 0;
        try {
            Properties props = (Properties) ruleSet.get("rules");
            LogicalGroupRuleEvaluator logicalGroupRuleEvaluator = new LogicalGroupRuleEvaluator();
            PreparedStatement preparedStmt = null;
            String groupMembermoNames = "";
            preparedStmt = logicalGroupRuleEvaluator.getRuleProperties(props, groupType, ruleLogicalForm);
            OpManagerLogger.printLog(3, "Query for Group Criteria ::::: " + groupID + "is  :::" + preparedStmt);
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);

            if (rs != null) {
                while (rs.next()) {
                    if (!logicalGroupObject.getGroupName().equals(rs.getString(1))) {
                        // Each name is prefixed with a comma, so the list is cut from index 1 when
                        // stored.
                        groupMembermoNames = groupMembermoNames + "," + rs.getString(1);
                    }
                }
            }

            Properties groupPropsAfterCriteriaEval = new Properties();
            if (groupMembermoNames != null && !groupMembermoNames.equals("")) {
                groupPropsAfterCriteriaEval.put(groupType, groupMembermoNames.substring(1));
                groupMemberProps.put(groupType, groupMembermoNames.substring(1));
            } else {
                groupMemberProps.put(groupType, "");
            }
            val = this.configureMemberMappingTableProps(groupPropsAfterCriteriaEval, groupID, auditDetailsMap, groupType, groupMembersMOIDList, logicalGroupObject.getKeyName());


            // If validation is completed without any issues, add entries in RuleSet and RuleDefinition
            if (val == 0) {

                // Old rules with the group's name are deleted before insertion so the group keeps
                // a single rule set.
                DataAccess.delete(new Criteria(new Column("RULESET", "NAME"), logicalGroupObject.getGroupName(), 0));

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

    /**
     * Returns the CUSTOMFIELDID whose alias matches key for this object type, or 0 when nothing is
     * found or the query fails.
     */
    public int getRuleKeyValue(final String key, final int objectType) {
        int fieldid = 0;
        try {
            final SelectQueryImpl sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
            sqi.addSelectColumn(new Column("CustomFieldsDefinition", "*"));
            sqi.addSelectColumn(new Column("FieldsMetaData", "*"));
            sqi.addSelectColumn(new Column("RelationshipTable", "*"));
            Criteria crit = new Criteria(new Column("CustomFieldsDefinition", "OBJECTTYPE"), Integer.valueOf(objectType),
                    0);
            crit = crit.and(new Criteria(new Column("FieldsMetaData", "ALIASNAME"), key, 0));
            sqi.setCriteria(crit);
            sqi.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable", new String[] { "CUSTOMFIELDID" },
                    new String[] { "CUSTOMFIELDID" }, 1));
            sqi.addJoin(
                    new Join("RelationshipTable", "FieldsMetaData", new String[] { "ID" }, new String[] { "ID" }, 1));
            final DataObject dobj = DataAccess.get(sqi);

            if (!dobj.isEmpty()) {
                fieldid = (int)dobj.getFirstValue("CustomFieldsDefinition", "CUSTOMFIELDID");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldid;
    }

    /**
     * Adds a custom-field rule row plus its rule-set mapping. The rule type is 2 for interface
     * groups and 1 for any other group type.
     */
    public DataObject populateCustomDefinition(DataObject rsDO, final JSONObject ruleObj, final Object rsId, final String groupType) {
        try {
            int ruleType = 1; // as default it will be for device group
            if (groupType.equals("interface")) {
                ruleType = 2;
            }
            Row ruleRow = new Row("CUSTOMFIELDRULEDEFINITION");
            ruleRow.set("RTID", Integer.valueOf(ruleType));
            final int keyid = this.getRuleKeyValue(ruleObj.getString("key"), ruleType);
            ruleRow.set("RULEKEYID", Integer.valueOf(keyid));
            ruleRow.set("OPERATORID", Integer.valueOf(ruleObj.getInt("operator")));
            ruleRow.set("RULEVALUE", ruleObj.getString("value"));
            rsDO.addRow(ruleRow);
            // RULEID is read after addRow so the mapping row uses the same value that was set on
            // the rule row.
            this.addRuleSetVsCFRuleMapping(rsDO, rsId, ruleRow.get("RULEID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rsDO;
    }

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

    /**
     * Writes one rule set with all its rules in a single DataAccess.add. The "and" form is stored
     * as 1 and every other form as 2.
     */
    public void insertIntoRuleTables(JSONObject json, String groupName, String groupType, String ruleLogicalForm) {
        try {
            final DataObject ruleSetDO = new WritableDataObject();
            JSONObject ruleSetObj = json.getJSONObject("ruleSet");
            Object ruleSetId = this.addRuleSetID(ruleSetDO, groupName);
            int ruleLogicalFormNum = 2;
            if (ruleLogicalForm.equals("and")) {
                ruleLogicalFormNum = 1;
            }
            this.addRuleRepresentation(ruleSetDO, ruleSetId, ruleLogicalFormNum);
            this.populateRuleTables(ruleSetDO, ruleSetObj.getJSONObject("rules"), ruleSetId, groupType);
            DataAccess.add(ruleSetDO);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rule type is 1 for device, 5 for interface, 6 for group and 0 otherwise. Keys starting with
     * "UDF" go to custom-field definitions and all other keys to the standard rule definition.
     */
    public void populateRuleTables(DataObject rsDO, final JSONObject ruleObject, final Object rsId, final String groupType) throws Exception {

        final String ruleProps = "PROPERTIES";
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
                // Values are cut to 250 characters and written back into ruleObj, so both paths
                // store the shortened value.
                if (value.length() > 250) {
                    value = value.substring(0, 250);
                }
                ruleObj.put("value", value);
                if (ruleObj.getString("key").startsWith("UDF")) {
                    this.populateCustomDefinition(rsDO, ruleObj, rsId, groupType);
                } else {
                    RuleUtil.getInstance().populateRuleDefinition(rsDO, ruleType, ruleObj, rsId);
                }
            }
        }
    }

}
