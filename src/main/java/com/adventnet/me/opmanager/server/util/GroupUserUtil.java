/*
 * Maps user logins to logical groups and answers scoping questions for users limited to interface
 * groups. getInstance builds one instance, which fixes the allowed menu tabs and loads every
 * login-to-group pair into a shared static cache. Writes go to USERTOGROUPMAP through persistence
 * and then update that cache. Removals also delete report-default and widget rows tied to the
 * dropped groups. Reads check the cache first: a cached login filters LOGICALGROUP by its group
 * IDs, otherwise the query joins USERTOGROUPMAP and AaaLogin on the login ID. Authorisation checks
 * test the requested names, IDs or alarm entities against those results, and most of them print
 * any exception and return false or an empty result.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class GroupUserUtil {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static GroupUserUtil grpUserUtil = null;
    /**
     * Fixed set of menu tab names that isAuthorisedTab accepts; filled once in init and never
     * changed afterwards.
     */
    private static Set<String> authorisedMenuTabs = null;
    /**
     * Login ID to the group IDs that login may see. The map is concurrent, but its values are
     * plain lists that are edited in place by removeGroupFromCache. A missing key makes the query
     * builders fall back to joins on USERTOGROUPMAP.
     */
    private static ConcurrentHashMap<Long, List<Long>> userToGroupsCache = null;

    /**
     * Runs init, so the first getInstance call also pays for the full cache load from the
     * database.
     */
    private GroupUserUtil() {
        init();
    }

    /**
     * Synchronized so concurrent first callers cannot build two instances, each reloading the
     * static cache.
     */
    public static synchronized GroupUserUtil getInstance() {
        if (grpUserUtil == null) {
            grpUserUtil = new GroupUserUtil();
        }
        return grpUserUtil;
    }

    private void init() {
        authorisedMenuTabs = new HashSet<>();
        authorisedMenuTabs.add("Dashboard");
        authorisedMenuTabs.add("Dashboard_Custom");
        authorisedMenuTabs.add("Inventory");
        authorisedMenuTabs.add("Alarms");
        authorisedMenuTabs.add("Alarms_All");
        authorisedMenuTabs.add("Alarms_Active");
        authorisedMenuTabs.add("Reports");
        authorisedMenuTabs.add("Reports_OpManager");

        // The map must exist before loadUserGroupsCache writes into it; a failed load leaves it
        // empty rather than null.
        userToGroupsCache = new ConcurrentHashMap<>();
        loadUserGroupsCache();
    }

    /**
     * Reads the groups of the given type from LogicalGroupUtil's DataObject and maps each group
     * NAME to its MOID. If an exception occurs, it returns whatever was collected before the
     * failure, possibly nothing.
     */
    public Map getTypeBasedGroupIDs(String groupType) {
        Map groupIDs = new HashMap<>();
        try {
            DataObject groupsDO = LogicalGroupUtil.getInstance().getGroupDO(groupType);
            Iterator grpItr = groupsDO.getRows("ManagedObject");
            while (grpItr.hasNext()) {
                Row grpRow = (Row) grpItr.next();
                String grpName = (String) grpRow.get("NAME");
                Long groupID = (Long) grpRow.get("MOID");
                groupIDs.put(grpName, groupID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return groupIDs;
    }

    /**
     * Same walk as getTypeBasedGroupIDs, but maps each group NAME to its DISPLAYNAME;
     * getUserIntfGroupsMap uses it to list all interface groups.
     */
    public Map getTypeBasedGroupDisplayNames(String groupType) {
        Map groups = new HashMap<>();
        try {
            DataObject groupsDO = LogicalGroupUtil.getInstance().getGroupDO(groupType);
            Iterator grpItr = groupsDO.getRows("ManagedObject");
            while (grpItr.hasNext()) {
                Row grpRow = (Row) grpItr.next();
                String grpName = (String) grpRow.get("NAME");
                String dispName = (String) grpRow.get("DISPLAYNAME");
                groups.put(grpName, dispName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return groups;
    }

    /**
     * Has a side effect: it merges every group of the type into the caller's map as name to ID,
     * which associateGroupsToUser later reads to turn names into IDs. The names are split on
     * commas without trimming. For example, "g1,g2" when only g1 exists returns false, and so does
     * any input when the type has no groups.
     */
    public boolean isGroupExists(String groupNames, String groupType, Map allGroupMap) {
        try {
            String[] groups = groupNames.split(",");
            allGroupMap.putAll(getTypeBasedGroupIDs(groupType));
            Set<String> allGroups = allGroupMap.keySet();

            if (allGroups.isEmpty()) {
                return false;
            }
            for (String grpName : groups) {
                if (!allGroups.contains(grpName)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves the login ID from user and domain, then passes a null list so no widget cleanup
     * runs.
     */
    public void associateGroupsToUser(String selectedGroups, Map allGroupsMap, String userName, String domainName) throws DataAccessException {
        Long loginID = MickeyLiteUtil.getLoginId(userName, domainName);
        associateGroupsToUser(null, selectedGroups, allGroupsMap, loginID);
    }

    /**
     * Adds one USERTOGROUPMAP row per selected group name, with IDs looked up in allGroupsMap; a
     * name missing from the map gives a null ID. Existing rows for the login are not deleted here,
     * which is the job of removeGroupsFromUser.
     */
    public void associateGroupsToUser(List<Long> associatedGroupIDs, String selectedGroups, Map<String, Long> allGroupsMap, Long loginID) throws DataAccessException {
        String[] groupNames = selectedGroups.split(",");
        List<Long> selectedGroupIDs = new ArrayList<>();
        DataObject grpToUserDO = DataAccess.constructDataObject();

        for (String grpName : groupNames) {
            Long groupID = allGroupsMap.get(grpName);
            selectedGroupIDs.add(groupID);
            Row mapRow = new Row("USERTOGROUPMAP");
            mapRow.set("LOGINID", loginID);
            mapRow.set("GROUPID", groupID);
            grpToUserDO.addRow(mapRow);
        }

        // After removeAll, the caller's list holds groups the login had before but did not
        // reselect. For example, old [1,2,3] and selected [2,4] leave [1,3], whose widget and
        // report rows are deleted.
        if (associatedGroupIDs != null) {
            associatedGroupIDs.removeAll(selectedGroupIDs);
            //Widget intfs that should be deleted
            updateWidgetGroups(associatedGroupIDs);
        }

        // The cache entry is replaced by exactly the new selection, not merged with what was
        // cached before.
        MickeyLiteUtil.getPersistence().add(grpToUserDO);
        //Adding new Group IDs to Cache;
        setUserGroupsInCache(loginID, selectedGroupIDs);
    }

    /**
     * Deletes every USERTOGROUPMAP row of the login and its cache entry. When isRemoveAlone is
     * false, widget cleanup is left to the caller. The returned list matches the first parameter
     * of associateGroupsToUser, which then cleans up only the groups that were not reselected.
     */
    public List<Long> removeGroupsFromUser(Long loginID, boolean isRemoveAlone) throws DataAccessException {
        // Must run before the delete and the cache removal; afterwards both the cache and the
        // database would report no groups. "ALL" skips the group type filter.
        List<Long> associatedGroupIDs = getAuthorisedGroupIDs(loginID, "ALL");
        Criteria crit = new Criteria(new Column("USERTOGROUPMAP", "LOGINID"), loginID, QueryConstants.EQUAL);
        MickeyLiteUtil.getPersistence().delete(crit);
        //removing it from cache;
        removeUserFromCache(loginID);

        if (isRemoveAlone) {
            updateWidgetGroups(associatedGroupIDs);
        }
        return associatedGroupIDs;
    }

    /**
     * Stores the caller's list itself as the cache value, so later edits to that list show up in
     * the cache.
     */
    public void setUserGroupsInCache(Long loginID, List<Long> groupIDs) {
            userToGroupsCache.put(loginID, groupIDs);
    }

    /**
     * Deletes the widget interface rows of the group first, then drops its ID from every cached
     * login list.
     */
    public void removeGroupFromCache(Long groupID) {
        List<Long> groups = new ArrayList<>();
        groups.add(groupID);
        updateWidgetIntfs(groups);

        // groupID is a Long, so List.remove(Object) removes that value and not an index; lists
        // without it are left unchanged.
        userToGroupsCache.forEach((loginID, grpList) -> grpList.remove(groupID));
    }

    public void removeUserFromCache(Long loginID) {
        userToGroupsCache.remove(loginID);
    }

    /**
     * Returns the live cached list, or null when the login has no entry; callers that change it
     * must copy it first, as getAuthorisedGroupIDs does.
     */
    private List<Long> getUserGroupsFromCache(Long loginID) {
        List<Long> authorisedGroups = userToGroupsCache.get(loginID);
        DefaultLogger.INTF_DEBUG.printLog(Level.INFO ,"GroupUserUtil ::: Authorised Groups for user "+loginID+" is "+authorisedGroups);
        return authorisedGroups;
    }

    /**
     * Fills the cache with one entry per login that has at least one group mapping.
     */
    private void loadUserGroupsCache() {
        Connection conn = null;
        DataSet userGrpDS = null;

        try {
            SelectQuery userGrpSQ = new SelectQueryImpl(new Table("LOGICALGROUP"));
            userGrpSQ.addSelectColumn(new Column("USERTOGROUPMAP", "LOGINID"));
            userGrpSQ.addSelectColumn(new Column("LOGICALGROUP", "GROUPID"));
            // The inner joins keep only pairs whose group exists in LOGICALGROUP and whose login
            // exists in AaaLogin.
            userGrpSQ.addJoin(new Join("LOGICALGROUP", "USERTOGROUPMAP", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
            userGrpSQ.addJoin(new Join("USERTOGROUPMAP", "AaaLogin", new String[]{"LOGINID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));

            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            userGrpDS = relAPI.executeQuery(userGrpSQ, conn);
            while (userGrpDS.next()) {
                Long loginID = userGrpDS.getAsLong("LOGINID");
                Long groupID = userGrpDS.getAsLong("GROUPID");
                // computeIfAbsent creates the list on a login's first row and appends later rows
                // to it, so a login with groups 3 and 7 ends up as [3, 7].
                userToGroupsCache.computeIfAbsent(loginID, k -> new ArrayList<>()).add(groupID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes the data set and connection even when the query or iteration fails.
            OpManagerDBUtil.getInstance().closeDataSetAndConn(userGrpDS, conn);
        }
    }

    /**
     * Deletes the report default rows that point at the removed groups, then the widget interface
     * rows of their member interfaces. A failure in the first delete propagates to the caller;
     * failures in the second are only printed.
     */
    private void updateWidgetGroups(List<Long> removedGroupIDs) throws DataAccessException {
        Criteria delCrit = new Criteria(new Column("ReportDefaultLogicalGroup", "LOGICALGROUPID"), removedGroupIDs.toArray(), QueryConstants.IN);
        DataAccess.delete(delCrit);

        updateWidgetIntfs(removedGroupIDs);
    }

    /**
     * The join through LOGICALGROUPTOINTERFACE selects the widget rows whose MOID is an interface
     * belonging to any of the given groups.
     */
    private void updateWidgetIntfs(List<Long> removedGroupIDs) {
        try {
            DeleteQuery delQ = new DeleteQueryImpl("WidgetMOIDDetails");
            delQ.addJoin(new Join("WidgetMOIDDetails", "LOGICALGROUPTOINTERFACE", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            Criteria delCrit = new Criteria(new Column("LOGICALGROUPTOINTERFACE", "GROUPID"), removedGroupIDs.toArray(), QueryConstants.IN);
            delQ.setCriteria(delCrit);
            DataAccess.delete(delQ);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes widget rows by interface MOID directly, without going through group membership.
     */
    public void removeWidgetIntfs(List removedIntfs) {
        try {
            Criteria delCrit = new Criteria(new Column("WidgetMOIDDetails", "MOID"), removedIntfs.toArray(), QueryConstants.IN);
            DataAccess.delete(delCrit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns full LOGICALGROUP rows of one type visible to the login. It filters by the cached
     * IDs when the login has a cache entry, or otherwise joins through USERTOGROUPMAP and
     * AaaLogin. The ManagedObject join keeps only groups that have a matching managed object.
     */
    public DataObject getGroupsToUserDO(Long loginID, String groupType) throws Exception {
        List<Long> associatedGroupIDs = getUserGroupsFromCache(loginID);
        SelectQuery sq = new SelectQueryImpl(new Table("LOGICALGROUP"));
        sq.addSelectColumn(new Column("LOGICALGROUP", "*"));
        if (associatedGroupIDs == null) {
            // These joins are needed only for the login ID filter; the cached path filters on
            // GROUPID alone and skips them.
            sq.addJoin(new Join("LOGICALGROUP", "USERTOGROUPMAP", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("USERTOGROUPMAP", "AaaLogin", new String[]{"LOGINID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        }
        sq.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"GROUPID"}, new String[]{"MOID"}, Join.INNER_JOIN));

        Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL);
        crit = associatedGroupIDs == null ? crit.and(new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL)) : crit.and(new Criteria(new Column("LOGICALGROUP", "GROUPID"), associatedGroupIDs.toArray(), QueryConstants.IN));

        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Builds the query shared by the three group readers below. It selects MOID, NAME and
     * DISPLAYNAME of each group's ManagedObject, joined on GROUPID = MOID.
     */
    private SelectQuery getGroupsToUserSQ(Long loginID, String groupType) throws Exception {
        List<Long> associatedGroupIDs = getUserGroupsFromCache(loginID);

        SelectQuery sq = new SelectQueryImpl(new Table("LOGICALGROUP"));
        sq.addSelectColumn(new Column("ManagedObject", "MOID"));
        sq.addSelectColumn(new Column("ManagedObject", "NAME"));
        sq.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));
        if (associatedGroupIDs == null) {
            sq.addJoin(new Join("LOGICALGROUP", "USERTOGROUPMAP", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("USERTOGROUPMAP", "AaaLogin", new String[]{"LOGINID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        }
        sq.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"GROUPID"}, new String[]{"MOID"}, Join.INNER_JOIN));

        Criteria crit = associatedGroupIDs == null ? new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL) : new Criteria(new Column("LOGICALGROUP", "GROUPID"), associatedGroupIDs.toArray(), QueryConstants.IN);
        // A groupType of "ALL" adds no GROUPTYPE condition, so groups of every type are returned.
        crit = "ALL".equals(groupType) ? crit : crit.and(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        return sq;
    }

    /**
     * Group NAME to DISPLAYNAME for the login's groups of the type; empty on any error.
     */
    public Map getGroupsAssociatedToUser(Long loginID, String groupType) {
        Map associatedGroups = new HashMap<>();
        Connection conn = null;
        DataSet grpDS = null;

        try {
            SelectQuery grpSQ = getGroupsToUserSQ(loginID, groupType);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            grpDS = relAPI.executeQuery(grpSQ, conn);
            while (grpDS.next()) {
                String grpName = grpDS.getAsString("NAME");
                String grpDispName = grpDS.getAsString("DISPLAYNAME");
                associatedGroups.put(grpName, grpDispName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeDataSetAndConn(grpDS, conn);
        }
        return associatedGroups;
    }

    /**
     * Group MOID to DISPLAYNAME; the MOID equals the GROUPID through the join.
     */
    public Map getGroupIDDisplayMap(Long loginID, String groupType) {
        Map associatedGroups = new HashMap<>();
        Connection conn = null;
        DataSet grpDS = null;

        try {
            SelectQuery grpSQ = getGroupsToUserSQ(loginID, groupType);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            grpDS = relAPI.executeQuery(grpSQ, conn);
            while (grpDS.next()) {
                Long moid = grpDS.getAsLong("MOID");
                String grpDispName = grpDS.getAsString("DISPLAYNAME");
                associatedGroups.put(moid, grpDispName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeDataSetAndConn(grpDS, conn);
        }
        return associatedGroups;
    }

    /**
     * Database-only list of the login's group IDs; it ignores the cache's contents except to
     * choose the filter.
     */
    private List getAuthorisedGroupIDsFromDB(Long loginID, String groupType){
        List associatedGroups = new ArrayList<>();
        Connection conn = null;
        DataSet grpDS = null;
        try {
            SelectQuery grpSQ = getGroupsToUserSQ(loginID, groupType);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            grpDS = relAPI.executeQuery(grpSQ, conn);
            while (grpDS.next()) {
                Long moid = grpDS.getAsLong("MOID");
                associatedGroups.add(moid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeDataSetAndConn(grpDS, conn);
        }
        return associatedGroups;
    }

    /**
     * Cached IDs win when present; groupType is then not applied and only affects the database
     * fallback.
     */
    public List getAuthorisedGroupIDs(Long loginID, String groupType) {
        List associatedGroups = new ArrayList<>();
        try {
            List<Long> userGroups = getUserGroupsFromCache(loginID);
            // Copies the cached list so callers such as associateGroupsToUser can remove from the
            // result without changing the cache.
            List<Long> associatedGroupIDs = (userGroups!=null)?new ArrayList<>(userGroups):null;
            // An empty cached list is treated like a missing one and goes to the database.
            if (associatedGroupIDs == null || associatedGroupIDs.isEmpty()) {
                associatedGroups = getAuthorisedGroupIDsFromDB(loginID, groupType);
            } else {
                associatedGroups = associatedGroupIDs;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return associatedGroups;
    }

    /**
     * Unlike getGroupsToUserSQ, it selects the member entities of the groups. It reaches them
     * through the membership table that LogicalGroupUtil names for the type, then through
     * ManagedObject.
     */
    public SelectQuery getGroupEntitiesToUserSQ(Long loginID, String groupType) throws Exception {
        List<Long> associatedGroupIDs = getUserGroupsFromCache(loginID);
        String grpTableName = LogicalGroupUtil.getInstance().getTableNamefromType(groupType);

        SelectQuery sq = new SelectQueryImpl(new Table("LOGICALGROUP"));
        sq.addSelectColumn(new Column("ManagedObject", "MOID"));
        sq.addSelectColumn(new Column("ManagedObject", "NAME"));
        sq.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));
        if (associatedGroupIDs == null) {
            sq.addJoin(new Join("LOGICALGROUP", "USERTOGROUPMAP", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("USERTOGROUPMAP", "AaaLogin", new String[]{"LOGINID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        }
        sq.addJoin(new Join("LOGICALGROUP", grpTableName, new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
        sq.addJoin(new Join(grpTableName, "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        Criteria crit = associatedGroupIDs == null ? new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL) : new Criteria(new Column("LOGICALGROUP", "GROUPID"), associatedGroupIDs.toArray(), QueryConstants.IN);
        sq.setCriteria(crit);
        return sq;
    }

    /**
     * Returns a map with two keys: "names" holds member NAME to DISPLAYNAME, and "moids" holds the
     * set of member MOIDs. On error the map is empty and neither key is present.
     */
    public Map getGroupEntitiesAssociatedToUser(Long loginID, String groupType) {
        Map associatedEntities = new HashMap<>();
        Connection conn = null;
        DataSet grpEntityDS = null;

        try {
            SelectQuery grpEntitySQ = getGroupEntitiesToUserSQ(loginID, groupType);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            grpEntityDS = relAPI.executeQuery(grpEntitySQ, conn);
            Map nameVsDisp = new HashMap<>();
            Set moids = new HashSet();
            while (grpEntityDS.next()) {
                Long moid = grpEntityDS.getAsLong("MOID");
                String grpName = grpEntityDS.getAsString("NAME");
                String grpDispName = grpEntityDS.getAsString("DISPLAYNAME");
                nameVsDisp.put(grpName, grpDispName);
                moids.add(moid);
            }
            associatedEntities.put("names", nameVsDisp);
            associatedEntities.put("moids", moids);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeDataSetAndConn(grpEntityDS, conn);
        }
        return associatedEntities;
    }

    /**
     * Uses empty properties, so neither the SNMP-only filter nor probe names apply.
     */
    public boolean isAuthorisedParentDevice(Long intfGrpLoginID, Long deviceID) {
        Map authorisedDevices = getAuthorisedParentDevices(intfGrpLoginID, new Properties());
        Set authDevIDs = authorisedDevices.keySet();
        return authDevIDs.contains(deviceID);
    }

    /**
     * Lists devices that are parent nodes of interfaces the login may see, as MOID to display
     * name. The LinkedHashMap keeps the order set by ORDER BY DISPLAYNAME.
     */
    public Map getAuthorisedParentDevices(Long loginID, Properties customProps) {
        Map parentDevices = new LinkedHashMap<>();
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            boolean isSNMP = Boolean.parseBoolean(customProps.getProperty("snmpAlone","false"));
            boolean needProbeName = Boolean.parseBoolean(customProps.getProperty("needProbeName", "false"));
            // needProbeName is honoured only when NmsUtil reports server role 1; for any other
            // role it is forced false.
            needProbeName = NmsUtil.getServerRole() == 1 ? needProbeName : false;

            List<Long> associatedGroupIDs = getAuthorisedGroupIDs(loginID, "interface");
            StringBuilder intfQuery = new StringBuilder("SELECT mo.MOID, mo.DISPLAYNAME");
            if (needProbeName) {
                intfQuery.append(", PROBEDISPLAYNAME"); //No I18N
            }
            intfQuery.append(" from OpManagerObject opm inner join ManagedObject mo on opm.NAME = mo.NAME"); //No I18N
            if (isSNMP) {
                intfQuery.append(" inner join TopoObject topo on opm.NAME = topo.NAME and topo.ISSNMP = 'true'"); //No I18N
            }
            if(needProbeName){
                intfQuery.append(OpmeeHandler.getInstance().getProbeJoin("mo.SITEID"));
            }
            // The subquery collects parent node names from interface IP addresses; the branch
            // below adds the group filter and closes it.
            intfQuery.append(" where opm.NAME in (select DISTINCT ip.PARENTNODE from SnmpInterface si inner join ManagedObject mo ON si.NAME = mo.NAME inner join IpAddress ip on si.NAME = ip.NAME"); //No I18N
            
            // Without cached groups, the joins from getQueryFilterIfGroupUser carry one
            // placeholder, bound next to the login ID, and ")" closes the subquery.
            if (associatedGroupIDs == null || associatedGroupIDs.isEmpty()) {
                intfQuery.append(getQueryFilterIfGroupUser("mo.MOID", "interface"));
                psStmtValues.add(loginID);
                psStmtValTypes.add(TopoDBUtil.LONG);
                intfQuery.append(")");
            } else {
                intfQuery.append(" inner join LOGICALGROUPTOINTERFACE intfgrp on intfgrp.MOID = mo.MOID where intfgrp.GROUPID in (");  //No I18N
                
                // One placeholder per associated group
                String param = "";
                // This branch runs only with at least one group, so the trailing comma always
                // exists to be cut. For example, groups [5, 9] give "?,?,", which becomes "?,?"
                // with 5 and 9 bound in that order.
                for (Long groupID : associatedGroupIDs) {
                    param += "?,";
                    psStmtValues.add(groupID);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
                intfQuery.append(param.substring(0,param.length()-1));
                // The first ")" closes the IN list and the second closes the subquery.
                intfQuery.append("))");
            }
            intfQuery.append(" order by mo.DISPLAYNAME");
            // Values and types are passed as two parallel lists, in the order of the placeholders
            // in the text.
            rs = TopoDBUtil.getInstance().getResultSet(ps, intfQuery.toString(), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                Long moid = rs.getLong("MOID");
                String devDispName = rs.getString("DISPLAYNAME");
                if(needProbeName){
                    String probeDispName = rs.getString("PROBEDISPLAYNAME");
                    // With probe names on, the entry reads "device[probe]".
                    String dispName = devDispName+"["+probeDispName+"]";
                    parentDevices.put(moid, dispName);
                }else{
                    parentDevices.put(moid, devDispName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return parentDevices;
    }

    /**
     * Lists the interfaces the login may see on one device, as MOID to display name, ordered by
     * display name.
     */
    public Map getAuthorisedIntfs(Long loginID, Long deviceMOID) {
        Map intfs = new LinkedHashMap<>();
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            List<Long> associatedGroupIDs = getAuthorisedGroupIDs(loginID, "interface");
            StringBuilder intfQuery = new StringBuilder("SELECT mo.MOID, mo.DISPLAYNAME from SnmpInterface si inner join ManagedObject mo ON si.NAME = mo.NAME inner join IpAddress ip on si.NAME = ip.NAME");
            if (associatedGroupIDs == null || associatedGroupIDs.isEmpty()) {
                intfQuery.append(getQueryFilterIfGroupUser("mo.MOID", "interface"));
                psStmtValues.add(loginID);
                psStmtValTypes.add(TopoDBUtil.LONG);
                // The device is matched by the NAME of its ManagedObject row. Its MOID is bound
                // after the login ID, which matches the placeholder order.
                intfQuery.append(" and ip.PARENTNODE = (select NAME from ManagedObject where MOID = ?) ");
                psStmtValues.add(deviceMOID);
                psStmtValTypes.add(TopoDBUtil.LONG);
            } else {
                intfQuery.append(" inner join LOGICALGROUPTOINTERFACE intfgrp on intfgrp.MOID = mo.MOID where intfgrp.GROUPID in (");  //No I18N
                String param = "";
                for (Long groupID : associatedGroupIDs) {
                    param += "?,";
                    psStmtValues.add(groupID);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
                intfQuery.append(param.substring(0,param.length()-1));
                intfQuery.append(")");
                // In this branch the device MOID is bound after every group ID, matching the
                // placeholder order.
                intfQuery.append(" and ip.PARENTNODE = (select NAME from ManagedObject where MOID = ?) ");
                psStmtValues.add(deviceMOID);
                psStmtValTypes.add(TopoDBUtil.LONG);
            }
            intfQuery.append(" order by mo.DISPLAYNAME");
            rs = TopoDBUtil.getInstance().getResultSet(ps, intfQuery.toString(), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                Long moid = rs.getLong("MOID");
                String intfDispName = rs.getString("DISPLAYNAME");
                intfs.put(moid, intfDispName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return intfs;
    }


    /**
     * Splits the interface groups into "selectedIntfGroups", those the login holds, and
     * "availableIntfGroups", all others. Both are name to display name maps.
     */
    public Map getUserIntfGroupsMap(Long loginID) {
        Map resultMap = new HashMap<>();
        try {
            Map<String, String> associatedIntfGroups = getGroupsAssociatedToUser(loginID, "interface");
            Map allIntfGroups = getTypeBasedGroupDisplayNames("interface");

            // Removes held groups from the full list, so no group appears in both maps.
            for (String grpName : associatedIntfGroups.keySet()) {
                allIntfGroups.remove(grpName);
            }
            resultMap.put("selectedIntfGroups", associatedIntfGroups);
            resultMap.put("availableIntfGroups", allIntfGroups);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Returns a join fragment that ends in one "?" placeholder; the caller must bind the login ID
     * at that position.
     */
    public String getQueryFilterIfGroupUser(String columnName, String groupType) {
        String grpTableName = LogicalGroupUtil.getInstance().getTableNamefromType(groupType);
        return (" inner join " + grpTableName + " on " + columnName + " = " + grpTableName + ".MOID inner join USERTOGROUPMAP on " + grpTableName + ".GROUPID = USERTOGROUPMAP.GROUPID inner join AaaLogin on USERTOGROUPMAP.LOGINID = AaaLogin.LOGIN_ID and AaaLogin.LOGIN_ID = ? ");

    }

    /**
     * Same joins, but with the login ID written into the text, so no value needs binding.
     */
    public String getQueryFilterIfGroupUser(String columnName, String groupType,Long loginID) {
        String grpTableName = LogicalGroupUtil.getInstance().getTableNamefromType(groupType);
        return (" inner join " + grpTableName + " on " + columnName + " = " + grpTableName + ".MOID inner join USERTOGROUPMAP on " + grpTableName + ".GROUPID = USERTOGROUPMAP.GROUPID inner join AaaLogin on USERTOGROUPMAP.LOGINID = AaaLogin.LOGIN_ID and AaaLogin.LOGIN_ID = "+loginID);
    }

    /**
     * Joins on group NAME rather than MOID and ends in a "?" that the caller binds to the login
     * ID.
     */
    public String getQueryFilterForGroup(String columnName) {
        return " inner join LOGICALGROUP on " + columnName + " = LOGICALGROUP.NAME inner join USERTOGROUPMAP on LOGICALGROUP.GROUPID = USERTOGROUPMAP.GROUPID inner join AaaLogin on USERTOGROUPMAP.LOGINID = AaaLogin.LOGIN_ID and AaaLogin.LOGIN_ID = ?";
    }

    /**
     * Name-based variant with the login ID written into the SQL text.
     */
    public String getQueryFilterForGroup(String columnName, Long loginID) {
        return " inner join LOGICALGROUP on " + columnName + " = LOGICALGROUP.NAME inner join USERTOGROUPMAP on LOGICALGROUP.GROUPID = USERTOGROUPMAP.GROUPID inner join AaaLogin on USERTOGROUPMAP.LOGINID = AaaLogin.LOGIN_ID and AaaLogin.LOGIN_ID = "+loginID;
    }

    /**
     * True only when the request's thread-local properties exist and their PERMISSIONS set
     * contains "intfGroupRestricted". Any exception is printed and gives false.
     */
    public boolean isIntfGroupUser() {
        boolean isIntfScopeUser = false;
        try {
            Properties userProps = (Properties) APIThreadLocal.get();
            isIntfScopeUser = userProps != null ? ((Set) userProps.get("PERMISSIONS")).contains("intfGroupRestricted") : false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isIntfScopeUser;
    }

    /**
     * Returns the thread-local LOGIN_ID only for users restricted to interface groups; otherwise,
     * or on a parse error, it returns null.
     */
    public Long getIntfGroupUserLoginID() {
        Long loginID = null;
        try {
            Properties userProps = (Properties) APIThreadLocal.get();
            boolean isIntfScopeUser = userProps != null ? ((Set) userProps.get("PERMISSIONS")).contains("intfGroupRestricted") : false;
            if (isIntfScopeUser && userProps.get("LOGIN_ID") != null) {
                loginID = Long.parseLong(userProps.getProperty("LOGIN_ID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return loginID;
    }

    /**
     * Checks the MOID against the member interfaces of the login's interface groups.
     */
    public boolean isAuthorisedIntf(Long intfGrpLoginID, Long intfID) {
        Map authorisedIntfs = getGroupEntitiesAssociatedToUser(intfGrpLoginID, "interface");
        Set authIntfMOIDs = (Set) authorisedIntfs.get("moids");
        return authIntfMOIDs.contains(intfID);
    }

    /**
     * Counts the distinct interface names in the login's groups that are among the requested
     * names. The result is true only if the count equals the number of requested names.
     */
    public boolean isAuthorisedIntfs(Long intfGrpLoginID, String interfaces) {
        boolean isAuth = false;
        Connection conn = null;
        DataSet authIntfDS = null;

        try {
            String[] selectedIntfs = interfaces.split(",");
            List<Long> associatedGroupIDs = getAuthorisedGroupIDs(intfGrpLoginID, "interface");
            String grpTableName = "LOGICALGROUPTOINTERFACE";
            SelectQuery intfSQ = new SelectQueryImpl(new Table("LOGICALGROUP"));
            // Counting distinct names means an interface reached through two groups is counted
            // once.
            Column intfCountCol = new Column("ManagedObject", "NAME").distinct().count();
            intfCountCol.setColumnAlias("INTFCOUNT");

            intfSQ.addSelectColumn(intfCountCol);

            if (associatedGroupIDs == null) {
                intfSQ.addJoin(new Join("LOGICALGROUP", "USERTOGROUPMAP", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
                intfSQ.addJoin(new Join("USERTOGROUPMAP", "AaaLogin", new String[]{"LOGINID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            }
            intfSQ.addJoin(new Join("LOGICALGROUP", grpTableName, new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
            intfSQ.addJoin(new Join(grpTableName, "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            Criteria crit = associatedGroupIDs == null ? new Criteria(new Column("AaaLogin", "LOGIN_ID"), intfGrpLoginID, QueryConstants.EQUAL) : new Criteria(new Column("LOGICALGROUP", "GROUPID"), associatedGroupIDs.toArray(), QueryConstants.IN);
            // Restricts the count to the requested names, so interfaces outside the request never
            // add to it.
            crit = crit.and(new Criteria(new Column("ManagedObject", "NAME"), selectedIntfs, QueryConstants.IN));

            intfSQ.setCriteria(crit);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            authIntfDS = relAPI.executeQuery(intfSQ, conn);
            if (authIntfDS.next()) {
                Long fetchedIntfCount = authIntfDS.getAsLong("INTFCOUNT");
                fetchedIntfCount = fetchedIntfCount == null ? 0L : fetchedIntfCount;
                // For example, "eth0,eth1" with both authorised gives 2 == 2, which is true.
                // "eth0,eth0" gives 1 against 2, which is false.
                if (fetchedIntfCount == selectedIntfs.length) {
                    isAuth = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeDataSetAndConn(authIntfDS, conn);
        }
        return isAuth;
    }

    /**
     * Plain membership test on the authorised group IDs, from the cache or the database.
     */
    public boolean isAuthorisedIntfGroup(Long intfGrpLoginID, Long groupID) {
        List<Long> associatedGroupIDs = getAuthorisedGroupIDs(intfGrpLoginID, "interface");
        return associatedGroupIDs.contains(groupID);
    }

    /**
     * Every comma-separated ID must be authorised. A non-numeric entry throws
     * NumberFormatException out of this method, because nothing here catches it.
     */
    public boolean isAuthorisedIntfGroupIDs(Long intfGrpLoginID, String groupIDs) {
        String[] selectedGroups = groupIDs.split(",");
        List<Long> associatedGroupIDs = getAuthorisedGroupIDs(intfGrpLoginID, "interface");
        for (String group : selectedGroups) {
            Long groupID = Long.parseLong(group);
            if (!associatedGroupIDs.contains(groupID)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Same counting approach as isAuthorisedIntfs, but for interface group names. The count is
     * taken over the ManagedObject rows of the groups themselves.
     */
    public boolean isAuthorisedIntfGroups(Long intfGrpLoginID, String groups) {
        boolean isAuth = false;
        Connection conn = null;
        DataSet authIntfGrpDS = null;

        try {
            String[] selectedGroups = groups.split(",");
            List<Long> associatedGroupIDs = getAuthorisedGroupIDs(intfGrpLoginID, "interface");
            SelectQuery intfGrpSQ = new SelectQueryImpl(new Table("LOGICALGROUP"));
            Column intfGrpCountCol = new Column("ManagedObject", "NAME").distinct().count();
            intfGrpCountCol.setColumnAlias("GROUPCOUNT");

            intfGrpSQ.addSelectColumn(intfGrpCountCol);

            if (associatedGroupIDs == null) {
                intfGrpSQ.addJoin(new Join("LOGICALGROUP", "USERTOGROUPMAP", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
                intfGrpSQ.addJoin(new Join("USERTOGROUPMAP", "AaaLogin", new String[]{"LOGINID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            }
            // Groups are matched to their ManagedObject row by GROUPID = MOID, which supplies the
            // NAME compared with the requested names.
            intfGrpSQ.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"GROUPID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "interface", QueryConstants.EQUAL);
            crit = associatedGroupIDs == null ? crit.and(new Criteria(new Column("AaaLogin", "LOGIN_ID"), intfGrpLoginID, QueryConstants.EQUAL)) : crit.and(new Criteria(new Column("LOGICALGROUP", "GROUPID"), associatedGroupIDs.toArray(), QueryConstants.IN));
            crit = crit.and(new Criteria(new Column("ManagedObject", "NAME"), selectedGroups, QueryConstants.IN));
            intfGrpSQ.setCriteria(crit);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            authIntfGrpDS = relAPI.executeQuery(intfGrpSQ, conn);
            if (authIntfGrpDS.next()) {
                Long fetchedIntfGrpCount = authIntfGrpDS.getAsLong("GROUPCOUNT");
                fetchedIntfGrpCount = fetchedIntfGrpCount == null ? 0L : fetchedIntfGrpCount;
                if (fetchedIntfGrpCount == selectedGroups.length) {
                    isAuth = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeDataSetAndConn(authIntfGrpDS, conn);
        }
        return isAuth;
    }

    /**
     * Exact, case-sensitive match against the fixed tab set from init.
     */
    public boolean isAuthorisedTab(String menuTab) {
        if (authorisedMenuTabs.contains(menuTab)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only if every comma-separated alarm entity belongs to the login's interfaces or
     * interface groups.
     */
    public boolean isAuthorisedIntfAlarm(String alarmEntity, Long intfGrpLoginID) {
        boolean isAuth = false;
        try {
            Map authorisedIntfs = getGroupEntitiesAssociatedToUser(intfGrpLoginID, "interface");
            Set authIntfNames = ((Map) authorisedIntfs.get("names")).keySet();
            Set authIntfMOIDs = (Set) authorisedIntfs.get("moids");
            Map<String, String> associatedIntfGroups = getGroupsAssociatedToUser(intfGrpLoginID, "interface");

            // Every entity must be authorised; the entity format decides whether it is checked by interface name, group name or MOID
            String[] alarmEntities = alarmEntity.split(",");
            for (String entity : alarmEntities) {
                // The checks run in order and the first match wins. For example,
                // "IF_BANDWIDTH_EXCEEDED_eth0_STATUS" takes this branch, not the _STATUS one.
                // substring(22) drops exactly the prefix, so "IF_BANDWIDTH_EXCEEDED_eth0" gives
                // "eth0".
                if (entity.startsWith("IF_BANDWIDTH_EXCEEDED_")) {
                    String intfName = entity.substring(22);
                    isAuth = authIntfNames.contains(intfName);
                } else if (entity.endsWith("_Poll")) {
                    // indexOf finds the first "_Poll", so "eth0_Poll" gives "eth0".
                    String intfName = entity.substring(0, entity.indexOf("_Poll"));
                    isAuth = authIntfNames.contains(intfName);
                } else if (entity.endsWith("_STATUS")) {
                    // These suffixes name an interface group, so they are checked against the
                    // group names and not the interface names.
                    String groupName = entity.substring(0, entity.indexOf("_STATUS"));
                    isAuth = associatedIntfGroups.keySet().contains(groupName);
                } else if (entity.endsWith("_STATE")) {
                    String groupName = entity.substring(0, entity.indexOf("_STATE"));
                    isAuth = associatedIntfGroups.keySet().contains(groupName);
                } else {
                    // Other entities are expected to end in "_<MOID>". An empty or non-numeric
                    // tail throws NumberFormatException, the catch logs it, and the result is
                    // false.
                    String intfMOID = entity.substring(entity.lastIndexOf("_") + 1);
                    isAuth = authIntfMOIDs.contains(Long.parseLong(intfMOID));
                }
                // Stops at the first unauthorised entity. If there are no entities, for example an
                // empty string, the loop still runs once with "" and ends in the MOID branch.
                if (!isAuth) {
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isAuth = false;
        }
        return isAuth;
    }
    
    /**
     * The cache is checked first. If the login is not there, a USERTOGROUPMAP row for it still
     * counts, so a login missing from the cache is not wrongly rejected.
     */
    public boolean isInterfaceGroupUser(Long loginID) {
		try {
			if(userToGroupsCache != null && userToGroupsCache.containsKey(loginID)) {
				return true;
			}
			
			// Reads the mapping rows for this login directly; any database error is printed and
			// the method returns false.
			DataObject dObj = DataAccess.get("USERTOGROUPMAP",new Criteria(new Column("USERTOGROUPMAP", "LOGINID"), loginID, QueryConstants.EQUAL));
			if(dObj != null &&  dObj.size("USERTOGROUPMAP") > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
