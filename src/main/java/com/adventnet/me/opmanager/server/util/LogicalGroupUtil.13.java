package com.adventnet.me.opmanager.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.re.discovery.LogicalGroupDiscoveryActionObsever;
import com.calvodex.opmanager.server.re.rules.RuleEvaluationTarget;
import com.calvodex.opmanager.server.re.rules.RuleScheduler;
import com.calvodex.opmanager.server.re.rules.RuleSet;
import com.calvodex.opmanager.server.re.rules.RuleSetEvaluator;
import com.calvodex.opmanager.server.re.rules.RuleUtil;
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
     * Filled once when the class loads, through getInstance, and refreshed on each getRuleSets
     * call; readers may see the older map until then.
     */
    public static  Map cfGroupRules=LogicalGroupUtil.getInstance().getCFRules();


    /**
     * Collects GROUPID values for groups tied to the given customer and probe. When either id is
     * null no criteria is set, so every joined group is returned. Any failure is printed and an
     * empty or partial list is returned.
     */
    public ArrayList<Long> getCusProbeBasedRuleSet(Long customerID,Long probeID){
        ArrayList<Long> ruleIDs = new ArrayList<Long>();
        try {
            SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
            getGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
            getGroupDO.addSelectColumn(new Column("ManagedObject", "*"));
            getGroupDO.addSelectColumn(new Column("RULESET", "*"));
            getGroupDO.addSelectColumn(new Column("MSPGroupedInfo", "*"));

            getGroupDO.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            getGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            getGroupDO.addJoin(new Join("ManagedObject", "MSPGroupedInfo", new String[]{"NAME"}, new String[]{"MONAME"}, 2));
            Criteria crit = null;

            if(customerID != null && probeID != null ){
                crit= new Criteria(new Column("MSPGroupedInfo", "CUSTOMERID"), customerID, 0);
                crit=crit.and(new Criteria(new Column("MSPGroupedInfo", "PROBEID"), probeID, 0));
            }

            getGroupDO.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(getGroupDO);

            // GROUPID is read from LOGICALGROUP rows, and callers compare these ids with
            // RuleSet.getDTId, so both must hold the same id.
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
    private DataObject getGroupObjWithRuleSet() throws DataAccessException {
        DataObject addGroupIdDO=null;

        SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
        getGroupDO.addSelectColumn(new Column("RULESET", "*"));
        getGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
        getGroupDO.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"}, 2));

        addGroupIdDO = DataAccess.get(getGroupDO);
        return addGroupIdDO;

    }

    /**
     * Returns a map of ManagedObject NAME to DISPLAYNAME for groups of the given type whose rule
     * set has the given representation. Groups are matched by GROUPID equal to MOID.
     */
    public HashMap getCriteriaBasedGroupNames(String groupType,int logicalForm) throws DataAccessException {

        HashMap groupObj = new HashMap();

        SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
        getGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
        getGroupDO.addSelectColumn(new Column("ManagedObject", "*"));
        getGroupDO.addSelectColumn(new Column("RULESET", "*"));
        getGroupDO.addSelectColumn(new Column("RULESETREPRESENTATION", "*"));

        getGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"GROUPID"}, new String[]{"MOID"}, 2));
        getGroupDO.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        getGroupDO.addJoin(new Join("RULESET", "RULESETREPRESENTATION", new String[]{"SETID"}, new String[]{"SETID"}, 2));

        Criteria crit = new Criteria(new Column("RULESETREPRESENTATION", "REPRESENTATION"), logicalForm, 0);
        crit = crit.and(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, 0));

        getGroupDO.setCriteria(crit);
        DataObject groupIdDO = DataAccess.get(getGroupDO);

        Iterator<Row>  groupRow2=groupIdDO.getRows("ManagedObject");
        while (groupRow2.hasNext()) {
            Row r=groupRow2.next();
            groupObj.put(r.get("NAME"), r.get("DISPLAYNAME"));
        }
        return groupObj;
    }

    /**
     * Manual groups are found as the groups of this type whose names appear in the
     * LOGICALGROUP-RULESET join. Errors are printed and whatever was collected so far is returned.
     */
    public HashMap getManualGroupNames(String groupType) {
        HashMap groupObj = new HashMap();
        try
        {
            DataObject dataObj = getGroupObjWithRuleSet();
            ArrayList groupNames = new ArrayList();
            Iterator groupRow=dataObj.getRows("LOGICALGROUP");
            while(groupRow.hasNext()) {
                Row r=(Row)groupRow.next();
                groupNames.add(r.get("NAME"));
            }

            // If no names were found the array is empty and the IN criteria is built with no
            // values.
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

    private DataObject getManualGroupNamesDO(String groupType,Object[] groupNames)throws DataAccessException {
        SelectQueryImpl newgetGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
        newgetGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
        newgetGroupDO.addSelectColumn(new Column("ManagedObject", "*"));
        newgetGroupDO.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"GROUPID"}, new String[]{"MOID"}, 2));

        Criteria crit=new Criteria(new Column("LOGICALGROUP", "NAME"), groupNames, 9).and(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, 0));
        newgetGroupDO.setCriteria(crit);
        DataObject groupDO = DataAccess.get(newgetGroupDO);
        return groupDO;
    }

    /**
     * Returns the NAME of each managed object flagged for alerting in the given group; on failure
     * an empty or partial list is returned.
     */
    public ArrayList getGroupStatusNotificationMOList(long groupID){
        ArrayList statusNotificationList = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI=new SelectQueryImpl(new Table("LOGICALGROUPMEMBERTOALERT"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPMEMBERTOALERT", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUPMEMBERTOALERT", "GROUPID"), (Object)groupID, 0);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUPMEMBERTOALERT", "ManagedObject", new String[] {"MEMBERID"},new String[]{"MOID"},2));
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


    /**
     * Returns an empty list when the query or the cache build fails, since the exception is only
     * printed.
     */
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

    /**
     * Returns null on failure; getLogicalGroupsForCache then fails on getRows and returns its
     * input list unchanged.
     */
    public DataObject getAllGroupsDO() {
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"GROUPID"}, new String[]{"MOID"}, 2));
            Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "LogicalGroup", 0);
            addGroupIdSQI.setCriteria(crit);
            DataObject dObj = DataAccess.get(addGroupIdSQI);

            return dObj;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one Properties per group with its ids, status, member MOIDs under the group type key,
     * member names under type plus "_Names" and alert members under selectedMembers. The passed-in
     * list is returned only if building fails.
     */
    public ArrayList getLogicalGroupsForCache(ArrayList groupPropList, DataObject allGroupdObj) {
        try {
            ArrayList devGroupIds=new ArrayList();
            Map<String, Properties> groupDetails =new HashMap<>();
            ArrayList intfGroupIds=new ArrayList();
            ArrayList grpGroupIds=new ArrayList();

            Iterator itr=allGroupdObj.getRows("LOGICALGROUP");
            DataObject subGroupDO = getAllSubGroupDO();

            while(itr.hasNext()) {
                Properties prop=new Properties();

                Row r=(Row)itr.next();

                String id =String.valueOf(r.get("GROUPID"));
                String name=(String)r.get("NAME");
                Boolean isEnabled=(Boolean)r.get("ISENABLED");
                String groupType=(String)r.get("GROUPTYPE");

                Row moRow=allGroupdObj.getRow("ManagedObject",r);

                Integer status = (Integer) moRow.get("STATUS");
                Integer state = (Integer) moRow.get("STATE");

                // Parsing makes a non-numeric group id throw here, skipping the rest of the cache
                // build.
                Long.parseLong(id);
                prop.put("groupID", id);
                prop.put("groupName", name);
                prop.put("isEnabled", isEnabled);
                // groupType is stored lower-cased, and that lower-cased value is the key the
                // member loop reads the lists from; the lists themselves are put under the
                // original case.
                prop.put("groupType", groupType.toLowerCase());
                prop.put("status", status);
                prop.put("state", state);

                prop.put("selectedMembers", new ArrayList());
                prop.put(groupType, new ArrayList());
                prop.put(groupType+"_"+"Names", new ArrayList());
                // Only the lower-case types group, device and interface are kept; any other type
                // is left out of the cache.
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

            // Member lists are filled per type because each type reads members from its own table.
            getGroupMembersForCache(devGroupIds, getTableNamefromType("device"), groupDetails, subGroupDO);
            getGroupMembersForCache(grpGroupIds, getTableNamefromType("group"), groupDetails, subGroupDO);
            getGroupMembersForCache(intfGroupIds, getTableNamefromType("interface"), groupDetails, subGroupDO);

            groupPropList = new ArrayList<Properties>(groupDetails.values());
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return groupPropList;
    }

    private void getGroupMembersForCache(ArrayList groupIds, String tableName, Map<String,Properties> groupDetails, DataObject subGroupDO){
        ArrayList statusNotificationList = new ArrayList();
        ArrayList groupMemberMOIDList = new ArrayList();
        ArrayList groupMemberMONameList = new ArrayList();
        List existingGroupList = new ArrayList();

        // members are queried in batches of 50 group ids
        for (int i = 0; i < groupIds.size(); i += 50) {
            int maxLength = Math.min(i + 50, groupIds.size());
            PreparedStatement ps = null;
            ResultSet rs = null;
            String grpIDsinString=String.join(",", groupIds.subList(i,maxLength));

            try
            {
                ArrayList psStmtValues = new ArrayList();
                ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
                // The group ids are bound as LONG parameters, one placeholder per id, so only the
                // table name is concatenated; tableName comes from getTableNamefromType and must
                // stay a fixed table name.
                String query = "Select ManagedObject.NAME, ManagedObject.MOID,"+tableName+".GROUPID,LOGICALGROUPMEMBERTOALERT.MEMBERID FROM ManagedObject AS ManagedObject INNER JOIN "+tableName+" AS "+tableName+" ON ManagedObject.MOID="+tableName+".MOID LEFT JOIN LOGICALGROUPMEMBERTOALERT AS LOGICALGROUPMEMBERTOALERT ON ((ManagedObject.MOID = LOGICALGROUPMEMBERTOALERT.MEMBERID) AND ("+tableName+".GROUPID = LOGICALGROUPMEMBERTOALERT.GROUPID)) WHERE "+tableName+".GROUPID IN ("+ TopoDBUtil.getInstance().getQuesCommasforPS(grpIDsinString)+")";
                TopoDBUtil.getInstance().addPsValueTypeForList(grpIDsinString, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);

                rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);

                Properties prop=new Properties();
                while(rs.next())
                {
                    long moId = rs.getLong("MOID");
                    long groupId = rs.getLong("GROUPID");
                    String memName = rs.getString("NAME");
                    String memberId = rs.getString("MEMBERID");
                    // These lists are reset per row and then replaced by the group's own lists, so
                    // each row appends to the lists already stored in that group's Properties
                    // rather than to a shared list.
                    groupMemberMOIDList = new ArrayList();
                    groupMemberMONameList = new ArrayList();
                    statusNotificationList = new ArrayList();

                    // Rows for group ids that have no entry in groupDetails are skipped, so
                    // members of groups whose type was not group, device or interface are dropped.
                    if(groupDetails.get(String.valueOf(groupId))!=null){
                        prop=groupDetails.get(String.valueOf(groupId));
                        String groupType = (String) prop.get("groupType");
                        statusNotificationList = (ArrayList) prop.get("selectedMembers")==null ? new ArrayList() : (ArrayList) prop.get("selectedMembers");
                        groupMemberMOIDList = (ArrayList) prop.get(groupType)==null ? new ArrayList() : (ArrayList) prop.get(groupType);
                        groupMemberMONameList = (ArrayList) prop.get(groupType+"_"+"Names")==null ? new ArrayList() : (ArrayList) prop.get(groupType+"_"+"Names");

                        groupMemberMOIDList.add(moId);
                        groupMemberMONameList.add(memName);

                        // MEMBERID comes from a LEFT JOIN, so it is null unless the member is also
                        // listed in LOGICALGROUPMEMBERTOALERT for this same group; only those
                        // members go into selectedMembers.
                        if( memberId != null){
                            statusNotificationList.add(memName);
                        }

                        prop.put("selectedMembers", statusNotificationList);
                        prop.put(groupType, groupMemberMOIDList);
                        prop.put(groupType+"_"+"Names", groupMemberMONameList);

                        // A group can appear on many rows, one per member; existingGroupList makes
                        // child groups get resolved once per group id across all batches of this
                        // call.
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
                // The ResultSet is closed for every batch, even after an exception, so a failed
                // batch does not hold its cursor while later batches run.
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
            }
        }
    }


    /**
     * Does nothing for a null interface. On an MSP central server the rule sets are narrowed to
     * the interface's customer and probe; if that yields null, no rule sets are set on the target.
     */
    public void scheduleInterfaceRuleEvaluation(SnmpInterface si,List<RuleSet> ruleSets) {
        RuleEvaluationTarget target = new RuleEvaluationTarget();
        try {
            if (si == null) {
                return;
            }
            if(NmsUtil.isMSPCentral){
               ArrayList<RuleSet> newRuleSets = (ArrayList) getRuleSetForSpecificMO(si,ruleSets);
                if (newRuleSets != null) {
                    target.setRuleSets(newRuleSets);
                }
            } else {
                 target.setRuleSets(ruleSets);
            }
            target.setSnmpInterface(si);
            RuleSetEvaluator evaluator = new RuleSetEvaluator(target);
            evaluator.addObserver(new LogicalGroupDiscoveryActionObsever());
            RuleScheduler.getInstance().scheduleNow(evaluator);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as interface scheduling, plus the device's credential object is looked up and
     * attached before the evaluator is queued.
     */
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
            target.setCredentialObject(OpManagerDBUtil.getInstance().getCredentialObject(target.getOpManagerObject()));

            RuleSetEvaluator evaluator = new RuleSetEvaluator(target);
            evaluator.addObserver(new LogicalGroupDiscoveryActionObsever());
            RuleScheduler.getInstance().scheduleNow(evaluator);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null object. When the site or probe id is null, the id list stays empty
     * and every rule set is removed, giving an empty list. Otherwise only rule sets whose DTId is
     * in the customer and probe list are kept.
     */
    public List<RuleSet> getRuleSetForSpecificMO(ManagedObject mo,List<RuleSet> ruleSets){
        List<RuleSet> newRuleSets = null;
        if(mo != null){
            Long customerID = mo.getSiteID();
            Long probeID = mo.getProbeID();
            // A copy is filtered so removals do not change the caller's list while it is being
            // iterated.
            newRuleSets = new ArrayList(ruleSets);
            ArrayList<Long> cusprobeRuleSetId = new ArrayList<Long>();

            if (customerID != null && probeID != null) {
                cusprobeRuleSetId = getCusProbeBasedRuleSet(customerID, probeID);
            }

            for (RuleSet ruleSet : ruleSets) {
                Long groupRuleId = (Long) ruleSet.getDTId();

                if (cusprobeRuleSetId != null && !cusprobeRuleSetId.contains(groupRuleId)) {
                    newRuleSets.remove(ruleSet);
                }
            }
        }

        return newRuleSets;
    }
    /**
     * Reads a comma-separated list of rule ids, for example "3,7" gives {3, 7}, and loads those
     * rule sets; an empty string yields an empty list. The custom field rule map is refreshed too.
     */
    public List getRuleSets() {
        List ruleList = new ArrayList();
        try {
            String ruleStr =getInstance().getRuleSet();
            // A null string throws here and is only printed, leaving an empty list and
            // cfGroupRules unrefreshed.
            if(!ruleStr.isEmpty()) {
                String[] ruleArray = ruleStr.split(",");
                long[] ruleIDs = new long[ruleArray.length];
                for (int i = 0; i < ruleArray.length; i++) {
                    ruleIDs[i] = Long.parseLong(String.valueOf(ruleArray[i]));
                }
                ruleList = RuleUtil.getInstance().getGroupDiscoveryRuleSetsList(ruleIDs);
            }
            cfGroupRules=LogicalGroupUtil.getInstance().getCFRules();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ruleList;
    }

    /**
     * Maps GROUPID to SETID for groups whose rule set has representation 1 and at least one custom
     * field row. A failure leaves the map empty or partial.
     */
    public  Map getCFRules(){
        Map customFieldRuleMap=new HashMap<Long, Long>();
        try {
            SelectQueryImpl selectGroupQry = new SelectQueryImpl(new Table("LOGICALGROUP"));
            selectGroupQry.addSelectColumn(new Column("LOGICALGROUP", "*"));
            selectGroupQry.addSelectColumn(new Column("RULESET", "*"));
            selectGroupQry.addSelectColumn(new Column("RULESETREPRESENTATION", "*"));
            selectGroupQry.addSelectColumn(new Column("RULESETVSCUSTOMFIELDS", "*"));

            selectGroupQry.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"},1));
            selectGroupQry.addJoin(new Join("RULESET", "RULESETREPRESENTATION", new String[]{"SETID"}, new String[]{"SETID"}, 1));
            selectGroupQry.addJoin(new Join("RULESET", "RULESETVSCUSTOMFIELDS", new String[]{"SETID"}, new String[]{"SETID"}, 2));

            Criteria criteria = new Criteria(new Column("RULESETREPRESENTATION", "REPRESENTATION"), 1, 0);
            selectGroupQry.setCriteria(criteria);
            DataObject groupDObj =(DataObject) DataAccess.get(selectGroupQry);
            if (groupDObj != null) {
                Iterator logicalGroupItr = groupDObj.getRows("LOGICALGROUP");
                while (logicalGroupItr.hasNext()) {
                    Row logicalGroupRow = (Row) logicalGroupItr.next();
                    logicalGroupRow.get("NAME").toString();
                    // A null GROUPID or SETID throws when unboxed, which ends the loop and returns
                    // the rows read so far.
                    long groupid = (long) logicalGroupRow.get("GROUPID");
                    Row ruleSetRow = groupDObj.getRow("RULESET", logicalGroupRow);
                    Row ruleSetRepRow =groupDObj.getRow("RULESETREPRESENTATION", ruleSetRow);
                    // The parse result is unused, but a non-numeric representation still throws
                    // here and stops the loop.
                    Integer.parseInt(ruleSetRepRow.get("REPRESENTATION").toString());
                    long ruleSetId = (long) ruleSetRow.get("SETID");


                    customFieldRuleMap.put(groupid, ruleSetId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return customFieldRuleMap;
    }
}
