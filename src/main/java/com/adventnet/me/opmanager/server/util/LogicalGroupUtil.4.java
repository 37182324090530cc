package com.adventnet.me.opmanager.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.re.group.LogicalGroupRuleEvaluator;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LogicalGroupUtil {

    /**
     * This field must be set before any method that deletes a group is called, since those methods
     * dereference it.
     */
    private TopoAPI topoAPI = null;

    /**
     * Returns the same DataObject with the representation row added, or null if building the row
     * fails.
     */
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

    /**
     * Returns the SETID read back from the new RULESET row once it is added, or null if building
     * the row fails.
     */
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

    public void deleteFailedLogicalGroup(String groupName) {
        try {
            if (groupName != null) {
                ManagedObject logicalGroupObject = topoAPI.getByName(groupName);
                if (logicalGroupObject != null) {
                    long groupID = logicalGroupObject.getMoID();
                    logicalGroupObject.setName(groupName);
                    topoAPI.deleteObject(logicalGroupObject);
                    // Rows keyed by MO id are deleted only for a non-zero ID. The rule set is
                    // still deleted by name.
                    if (groupID != 0) {
                        DataAccess.delete(new Criteria(new Column("MANAGEDOBJECTID", "MOID"), groupID, 0));
                    }
                    DataAccess.delete(new Criteria(new Column("RULESET", "NAME"), groupName, 0));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void setAlertConditionForGroup(Properties groupProp, long groupID, ArrayList statusNotificationMOListForCache) {
        try {
                // Selected members take precedence. Otherwise, the member list is read from the
                // property whose key is the value of "groupType".
                if (groupProp.getProperty("selectedMembers") != null && !groupProp.getProperty("selectedMembers").equals("")) {
                    insertIntoAlertMapping(groupID, (String) groupProp.getProperty("selectedMembers"), statusNotificationMOListForCache);
                } else {
                    insertIntoAlertMapping(groupID, (String) groupProp.getProperty(groupProp.getProperty("groupType")), statusNotificationMOListForCache);
                }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void insertIntoAlertMapping(long groupID, String statusNotificationMOList, ArrayList statusNotificationMOListForCache) {
        try {
            // A null or empty member list adds nothing to the database or to the cache list.
            if (statusNotificationMOList != null && !statusNotificationMOList.equals("")) {
                DataObject addAlertDO = new WritableDataObject();
                // Each resolved member puts its name in the cache list and gets one mapping row,
                // and all rows are stored in a single add.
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
        Properties rules = (Properties) props.get("ruleSet");
        String groupName = (String) props.get("groupName");
        String groupType = (String) props.get("groupType");
        String logicalForm = (String) props.get("logicalForm");
        String customerID = null, probeID = null;
        // Customer and probe scoping apply only on the central MSP server. Elsewhere both stay
        // null.
        if (NmsUtil.isMSPCentral) {
            customerID = (String) props.get("customerID");
            probeID = (String) props.get("probeID");
        }
        return getMoNamesFromRules(rules, groupName, groupType, logicalForm, customerID, probeID);
    }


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
                    // Drops any row whose key or value matches the group's own name, ignoring
                    // case, so a group is never listed as its own member. A null groupName throws
                    // inside the try, and the list collected up to that point is returned.
                    if (!groupName.equalsIgnoreCase(rs.getString(1)) && !groupName.equalsIgnoreCase(rs.getString(2))) {
                        Properties prop = new Properties(); //No I18N
                        prop.put("key", rs.getString(1));   //No I18N
                        prop.put("value", rs.getString(2)); //No I18N
                        // Only interface groups get "deviceName", which is built from the third
                        // column. A null groupType throws here.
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
        // With no groups stored, any input gives false.
        if (groupNameList.isEmpty()) {
            return false;
        }

        // Every comma-separated name must match a stored name exactly, including case and
        // surrounding spaces. For example, "A, B" fails on " B".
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
            // Names are split on commas without trimming, and a name with no matching object is
            // skipped silently.
            String[] groupNameArray = groupNames.split(",");
            int groupsCount = groupNameArray.length;
            for (String groupName : groupNameArray) {
                ManagedObject logicalGroupObject = topoAPI.getByName(groupName);
                if (logicalGroupObject != null) {
                    displayName = displayName + logicalGroupObject.getDisplayName() + ",";
                    long groupID = logicalGroupObject.getMoID();
                    logicalGroupObject.setName(groupName);
                    String groupType = getGroupType(groupName);
                    //Removing maintenances for the group when it is being deleted
                    try {
                        // Interface groups skip the maintenance detach step. A failure in that
                        // step is logged, and the delete continues.
                        if (!"interface".equals(groupType)) {
                            Properties dtgrpProps = new Properties();
                            dtgrpProps.setProperty("filterType", "GROUP");
                            dtgrpProps.setProperty("isGroupUpdate", "true");
                            dtgrpProps.setProperty("selectedLogicalGroups", groupName);
                            dtgrpProps.setProperty("logicalGroupID", String.valueOf(groupID));
                            dtgrpProps.setProperty("groupType", groupType);
                            // The current members are read before the topology object is deleted,
                            // so maintenance can be detached from exactly those elements.
                            List updateRemoveList = groupMemberList(groupID, getTableNamefromType(groupType));
                            dtgrpProps.put("removedElements", updateRemoveList);
                            dtgrpProps.setProperty("isDeleteGroup", "true");
                            dtgrpProps.put("groupsCount", groupsCount);
                            APIUtil.getInstance().associateMaintenanceElements(dtgrpProps);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The topology object and its sub-elements are removed first. After that, the
                    // MO id row, the alerts raised with the group as source, and the rule set
                    // stored under the group name are deleted.
                    topoAPI.deleteObjectAndSubElements(logicalGroupObject.getName());
                    DataAccess.delete(new Criteria(new Column("MANAGEDOBJECTID", "MOID"), groupID, 0));
                    DataAccess.delete(new Criteria(new Column("Alert", "SOURCE"), groupName, 0));
                    DataAccess.delete(new Criteria(new Column("RULESET", "NAME"), groupName, 0));

                    // Status and state are recomputed only after the group's rows are gone.
                    getInstance().updateStatusOfAGroup(groupName);
                    getInstance().updateGroupState(groupName);

                    // The in-memory caches are cleared by group ID so they do not keep referring
                    // to the deleted group.
                    OpmanagerLogicalGroupCache.getInstance().deleteGroupFromMONamesvsGroupIDCache(groupID);
                    OpmanagerLogicalGroupCache.getInstance().deletegroupIDFromCache(groupID);
                    GroupUserUtil.getInstance().removeGroupFromCache(groupID);
                    OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
                    reportCache.handleGroupModification(groupID);
                    auditProps.put("TIME", System.currentTimeMillis() + "");
                    auditProps.put("LEVEL", 3);
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.delete.success") + "");
                    // displayName builds up as "G1,G2," across the loop, and the substring drops
                    // the trailing comma, giving "G1,G2". The description is rewritten for each
                    // group, so the last one names every group deleted so far.
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.delete.success"), displayName.trim().substring(0, displayName.length() - 1)));
                }
            }
            // The shared rule sets are reloaded once, after all the listed groups are processed.
            DiscoveryUtil.ruleSets = getInstance().getRuleSets();
        } catch (Exception e) {
            auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.delete.failure") + "");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.delete.failure"), displayName.trim()));
            e.printStackTrace();
            return true;
        } finally {
            // Exactly one audit entry is written per call, after the loop or after a failure. If
            // no listed name matched a group, the properties stay empty.
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        return true;
    }

    public LinkedHashMap getAvailabilityForGroups(TimeObject timeObj, com.adventnet.me.opmanager.server.widgets.WidgetParams params) throws DataAccessException {
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        LinkedHashMap avail = new LinkedHashMap();
        try {

            //Hourly
            timeObj.tableName = "ElementAvailabilityHourly";
            List<String> tableList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(timeObj.startTime.getTime()), new Long(timeObj.endTime.getTime()), timeObj.tableName);
            StringBuffer sb = new StringBuffer();
            for (String table : tableList) {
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
            // The inner per-table queries are summed again per group, so hourly tables split over
            // several periods add up into one total. Availability is 100 * (1 - down / (down +
            // up)), where down is ELEMENTDOWN + PARENTDOWN + DEPENDENTUNAVAILABLE. The .0001 keeps
            // the division defined when every count is zero. ONHOLD, ONMAINTENANCE and
            // NOTMONITORED are left out of the ratio. For example, down 30 and up 270 gives about
            // 90.00.
            String query = "select NAME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 2) as avail from (select DISPLAYNAME,NAME,PARENTKEY,SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from (" + sb.toString() + " ) as TEMP group by NAME,DISPLAYNAME,PARENTKEY ) as finalBlock order by avail DESC";
            OpManagerLogger.printLog(4,"WidgetID : "+params.reportID+" : "+params.name+" Widget Availability Query : \n"+query);
            // The statement is taken from a pool and is handed back in the finally block whether
            // or not the query succeeds.
            int prepareStmtForGroupAvailID = NmsUtil.relapi.getPreparedStatementID(query);
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGroupAvailID);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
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
                // This runs even when the query failed, so the pooled statement is always
                // returned.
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
        HashMap groupsMap = new HashMap();
        PreparedStatement preparedStatement = null;
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        try {
            String query = "SELECT LG.GROUPID AS ID,MO.NAME AS GROUPNAME,"
                    + "*FROM LOGICALGROUP LG "
                    + "INNER JOIN ManagedObject MO ON LG.NAME=MO.NAME "
                    + "LEFT JOIN ((Select GROUPID,count(MOID) AS DeviceCount FROM LOGICALGROUPTODEVICE LGT group by GROUPID)) AS DeviceTable ON DeviceTable.GROUPID=LG.GROUPID "
                    + "LEFT JOIN ((Select GROUPID,count(MOID) AS IntfCount FROM LOGICALGROUPTOINTERFACE LGT group by GROUPID)) AS IntfTable ON IntfTable.GROUPID=LG.GROUPID "
                    + "LEFT JOIN ((SELECT GROUPID,count(MOID) AS SubGroupcount FROM LOGICALGROUPTOSUBGROUP LGT group by GROUPID)) AS SubGroupTable ON SubGroupTable.GROUPID=LG.GROUPID ";
            if (!isAllGroups) {
                // REPORTID sits in the WHERE clause, so only groups linked to this report are
                // returned.
                query += " LEFT JOIN ReportDefaultLogicalGroup RDP ON RDP.LOGICALGROUPID = LG.GROUPID WHERE REPORTID = ?";
                preparedStatement = ConnectionPool.getInstance().getPreparedStatement(query);
                preparedStatement.setLong(1, params.reportID);
            } else if (intfGrpLoginID != null) {
                List<Long> authGroups = GroupUserUtil.getInstance().getAuthorisedGroupIDs(intfGrpLoginID, "interface");
                // One "?," is added for each authorised group ID, and the last comma is then cut.
                // For two IDs this gives " ? , ? )". The IDs are bound in the same order from
                // index 1.
                query += " WHERE LG.GROUPID IN ( ";
                for (Long authGroup : authGroups) {
                    query += " ? ,";
                }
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
                // Every group gets "NA" as its availability here. No figure is computed in this
                // method.
                prop.setProperty("availability", "NA");

                groupsMap.put(groupname, prop);
            }

            // When no groups are tied to the report, the method repeats the lookup over all
            // groups. That call passes isAllGroups as true, so it recurses at most once.
            if (groupsList.isEmpty() && !isAllGroups) {

                groupsMap = getLogicalGroupsAvailability(params, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupsMap;
    }

    public ArrayList getAllDeviceAndInterfaceGroups() {
        ArrayList groupsList = new ArrayList();
        try {
            SelectQueryImpl getGroupSQI = new SelectQueryImpl(new com.adventnet.ds.query.Table("LOGICALGROUP"));

            getGroupSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            getGroupSQI.addSelectColumn(new Column("ManagedObject", "*"));
            getGroupSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            DataObject dObj = DataAccess.get(getGroupSQI);
            groupsList = getDeviceAndInterfaceGroupProperty(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupsList;
    }
}
