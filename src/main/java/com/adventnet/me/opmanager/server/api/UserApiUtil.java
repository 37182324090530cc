/*
 * Keeps an in-memory cache of dashboard ownership, names, widget associations and user and role
 * mappings, and uses it to check dashboard access, validate sharing targets and maintain the
 * mapping tables. A lazily created singleton fills the static maps from one joined query when it
 * is constructed. Writers then keep the database and the maps in step: sharing updates, creation,
 * deletion, widget changes and user removal each patch the same static maps. User deletion removes
 * the user's unshared dashboards before the user's mapping rows, because the dashboard lookup
 * joins on those rows.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.dashboard.embed.EmbedCacheUtil;
import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardView;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.api.handler.UsersApiHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeDistributionHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class UserApiUtil {

	/**
	 * Singleton handle; the maps below are static, so every instance reads and writes the same
	 * cache.
	 */
	private static UserApiUtil userApiUtil = null;
	/**
	 * Dashboard id to the CREATEDBY user id, read by the owner shortcut in both access checks.
	 */
	private static Map <Long, Long> dashboardOwnerMap = new HashMap <Long,Long>();
	/**
	 * Dashboard id to its mapped user ids; -1 is added when the dashboard row has ALL_USER_ACCESS
	 * set, and both access checks treat -1 as open to every user.
	 */
	private static Map <Long, Set<Long>> dashboardsUserMap = new HashMap <Long,Set<Long>>();
	/**
	 * Dashboard id to the role ids mapped to it, compared against the caller's permission and role
	 * ids.
	 */
	private static Map <Long, Set<Long>> dashboardsRoleMap = new HashMap <Long,Set<Long>>();
	/**
	 * Widget association id to the dashboard that holds it, so a widget request can be resolved to
	 * a dashboard for the access check.
	 */
	private static Map <Long, Long> widgetToDashboard = new HashMap<Long, Long> ();
	private static Map <String, Long> dashboardNameToId = new HashMap<String,Long>();

	/**
	 * Returns the existing instance without locking; otherwise it locks on the class and
	 * re-checks, so only one thread builds it, and building it loads the cache.
	 */
	public static UserApiUtil getInstance ()
	{	
		if (userApiUtil != null) {
			return userApiUtil;
		} 
		synchronized (UserApiUtil.class) {
			if (userApiUtil == null) {
				userApiUtil = new UserApiUtil ();
			} 
		}
		return userApiUtil;
	}

	/**
	 * Only drops the singleton; the next getInstance builds a new instance, which reloads the
	 * mappings into the static maps.
	 */
	public synchronized static void reloadInstance() {
		userApiUtil = null;

	}
	
	/**
	 * A failed load is logged and swallowed, so the instance is still created and the maps keep
	 * whatever entries they already held.
	 */
	public UserApiUtil() {
		try {
			loadDashboardUserMapping ();
		}
		catch (DataAccessException ex) {
			OpManagerLogger.printErr(1,"Failed to load Dashboard mapping data.", ex);
		}
	}

	/**
	 * Builds the id list a dashboard query can match for this user: the user's own id, -1, then -2
	 * when UserUtil reports the user authorized; otherwise -4 for a NetFlow guest, or -3 plus -4
	 * unless NmsUtil.isNetFlow is set. Example: unauthorized, non-guest, isNetFlow false gives
	 * [id, -1, -3, -4].
	 */
	public Object[] getDashboardUserIDs(long userID) throws DataAccessException{
		List<Long> userIDList = new ArrayList<Long>(Arrays.asList(new Long[]{userID, -1L}));
		if(UserUtil.getInstance().isUserAuthorized(userID)) {
			userIDList.add(-2L);
		}else if(UserUtil.getInstance().isNetFlowGuest()) {
			userIDList.add(-4L);
		} else {
			userIDList.add(-3L);
			if(!NmsUtil.isNetFlow) {
				userIDList.add(-4L);
			}
		}
		return userIDList.toArray();
	}
	
	/**
	 * Admin-privileged users may edit any dashboard except a default one and may always configure
	 * widgets; everyone else gets both rights only as the dashboard owner.
	 */
	public void assessDashboardPermission(Map prop, boolean isDefaultDashboard, boolean isAdminPrivilegedUser, boolean isDashboardOwner){
		if(isAdminPrivilegedUser){
			prop.put("editDashboard", !isDefaultDashboard);
			prop.put("configureWidget", true);
		}else{
			prop.put("editDashboard", isDashboardOwner);
			prop.put("configureWidget", isDashboardOwner);
		}
	}

	/**
	 * Default dashboards are never editable; only admin-privileged users may configure their
	 * widgets.
	 */
	private void assesDefaultDashboardPermission(Properties prop, boolean isAdminPrivilegedUser){
		prop.put("configureWidget", isAdminPrivilegedUser);
		prop.put("editDashboard", false);
	}

	public void assesDefaultDashboardPermission(List<Properties> defaultDashboards, boolean isAdminPrivilegedUser){
		for (Properties defaultDashProp : defaultDashboards) {
			assesDefaultDashboardPermission(defaultDashProp, isAdminPrivilegedUser);

		}
	}
	
	/**
	 * Splits ids by sign: -1 and below go under "group", zero and above under "user". Example:
	 * {-2, 7, -1} gives group [-2, -1] and user [7], in set iteration order.
	 */
	public Map<String, List<Long>> segregateUserIDsList(Set<Long> associateUserIDs){
		List<Long> groupRoleIdList=new ArrayList<Long>(4);
		List<Long> userIdList=new ArrayList<Long>();  
		for(Long userId:associateUserIDs) {
			if(userId <= -1L) {
				groupRoleIdList.add(userId);
			}else {
				userIdList.add(userId);
			}
		}
		Map<String,List<Long>> listMap = new HashMap<String,List<Long>>();
        listMap.put("group",groupRoleIdList);
        listMap.put("user",userIdList);
		return listMap;
	}

	/**
	 * Accepts only -2, -3 and -4 as group or role ids; -1 and anything below -4 are returned as
	 * invalid. Example: [-1, -2, -5] returns [-1, -5].
	 */
	public List<Long> findInvalidGrpRoles(List<Long> associateUserIDs){
		List<Long> invalidGrpIdList = new ArrayList<Long>();
		for(Long roleID:associateUserIDs) {
			if(roleID != -1L && (roleID >= -4L)){
				continue;
			}
			invalidGrpIdList.add(roleID);
		}
		return invalidGrpIdList;
	}

	/**
	 * Starts from a copy of every id and, for an authorized key, removes -2, -3 and -4.
	 * Long.valueOf makes remove take the Object overload rather than an index. For an unauthorized
	 * key every id is reported.
	 */
	public List<Long> findUnAuthorizedGrpRoles(List<Long> associateUserIDs, String apiKey) throws DataAccessException {
		List<Long> unAuthorizedGrpRole = new ArrayList<Long> (associateUserIDs);
		if(UserUtil.getInstance().isUserAuthorized(apiKey)){
			unAuthorizedGrpRole.remove(Long.valueOf(-2L));
			unAuthorizedGrpRole.remove(Long.valueOf(-3L));
			unAuthorizedGrpRole.remove(Long.valueOf(-4L));
		}
		return unAuthorizedGrpRole;
	}

	/**
	 * Valid ids are the uID values of all users returned for the key; any id not among them is
	 * invalid. For an unauthorized key the valid list stays empty, so every passed id is reported
	 * invalid.
	 */
	public List<Long> findInvalidUserID(List<Long> associateUserIDs, Long loggedInUserID, String apiKey) throws Exception {
		List<Long> validUserIdList = new ArrayList<Long>();
		if(UserUtil.getInstance().isUserAuthorized(apiKey)){
				ArrayList<Map> allUserList = UsersApiHandler.getInstance().getAllUsers(apiKey);
				for(Map userMap : allUserList) {
					validUserIdList.add( (Long) userMap.get("uID"));
				}
		}
		List<Long> invalidUserIdList = new ArrayList<Long>(associateUserIDs);
		invalidUserIdList.removeAll(validUserIdList);
		return invalidUserIdList;
	}

	/**
	 * Checks group ids for range, then for authorization, then user ids for existence, and returns
	 * the first failure as the localized message, a space and the offending list, such as "...
	 * [-5]". Returns null when every id passes.
	 */
	public String validateUserIDForDash(Set<Long> associateUserIDs,Long loggedInUserID,String apiKey) throws Exception {

		Map<String,List<Long>> listMap = segregateUserIDsList(associateUserIDs);
		List<Long> groupIdList = listMap.get("group");
		List<Long> userIdList = listMap.get("user");
        if(groupIdList!=null && !groupIdList.isEmpty()) {
        	List<Long> invalidGrpIdList =  findInvalidGrpRoles(groupIdList);
			if(!invalidGrpIdList.isEmpty()) {
				return NmsUtil.GetString("opm.dashboard.invalidGroupRoleId") +" "+invalidGrpIdList;
			}
			invalidGrpIdList = findUnAuthorizedGrpRoles(groupIdList, apiKey);
			if(!invalidGrpIdList.isEmpty()) {
				return NmsUtil.GetString("opm.dashboard.unauthorizedGroupRoleId") +" "+invalidGrpIdList;
			}
        }
        if(userIdList!=null && !userIdList.isEmpty()) {
        	List<Long> invalidUserIdList = findInvalidUserID(userIdList,loggedInUserID, apiKey);
        	if(!invalidUserIdList.isEmpty()) {
        		return NmsUtil.GetString("opm.dashboard.invalidUserId") +" "+invalidUserIdList;
        	}
        }
		return null;
	}
	
	/**
	 * Reads the single Dashboard row with this id and returns its CREATEDBY column straight from
	 * the database, not from the cache.
	 */
	public Long getDashbordOwnerID (long dashboardID) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
		sq.addSelectColumn(new Column("Dashboard","*"));
		sq.setCriteria(new Criteria(new Column("Dashboard","DASHBOARDID"),dashboardID,QueryConstants.EQUAL));
		DataObject dashboardDetailsDO = DataAccess.get(sq);
		Row tempRow= dashboardDetailsDO.getRow("Dashboard");
		return (Long)tempRow.get("CREATEDBY");
	}

	/**
	 * Returns every USER_ID mapped to the dashboard from the database; an unmapped dashboard gives
	 * an empty list.
	 */
	public List<Long> getDashboardAssociatedUserIDs(long dashboardID) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("DashboardUserMapping"));
		sq.addSelectColumn(new Column("DashboardUserMapping","*"));
		sq.setCriteria(new Criteria(new Column("DashboardUserMapping","DASHBOARD_ID"),dashboardID,QueryConstants.EQUAL));
		DataObject dashboardDetailsDO = DataAccess.get(sq);
		Iterator iter = dashboardDetailsDO.getRows("DashboardUserMapping");
		List<Long> userList = new ArrayList<Long>();
		while(iter.hasNext()) {
			userList.add((Long)((Row) iter.next()).get("USER_ID"));
		}
		return userList;
	}
	
	/**
	 * Same lookup as the user variant, against DashboardRoleMapping and its ROLE_ID column.
	 */
	public List<Long> getDashboardAssociatedRoleIDs(long dashboardID) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("DashboardRoleMapping"));
		sq.addSelectColumn(new Column("DashboardRoleMapping","*"));
		sq.setCriteria(new Criteria(new Column("DashboardRoleMapping","DASHBOARD_ID"),dashboardID,QueryConstants.EQUAL));
		DataObject dashboardDetailsDO = DataAccess.get(sq);
		Iterator iter = dashboardDetailsDO.getRows("DashboardRoleMapping");
		List<Long> userList = new ArrayList<Long>();
		while(iter.hasNext()) {
			userList.add((Long)((Row) iter.next()).get("ROLE_ID"));
		}
		return userList;
	}
	
	/**
	 * Replaces the dashboard's user and role mappings with the given sets by deleting all existing
	 * rows and adding one row per id, optionally changing the owner as well. The cached user and
	 * role sets for the dashboard are cleared and refilled in place, so the dashboard is expected
	 * to already have entries in both maps.
	 */
	public void updateDashboardUserList(long dashboardID, Set<Long> userIDList, Set<Long> roleIDList, Long dashboardOwnerID, boolean updateDashboardOwnerId) throws DataAccessException {
		List<String> tables = new ArrayList<String>();
		tables.add("DashboardUserMapping");
		Criteria userCrit = new Criteria(new Column("DashboardUserMapping","DASHBOARD_ID"), dashboardID, QueryConstants.EQUAL);
		Criteria dashboardCrit = null;
		if(updateDashboardOwnerId) {
			tables.add("Dashboard");
			dashboardCrit = new Criteria(new Column("Dashboard","DASHBOARDID"), dashboardID, QueryConstants.EQUAL);
		}
		// With an owner change the Dashboard row is fetched in the same DataObject, so it can be
		// updated and saved in one DataAccess.update call.
		Criteria tableCrit = dashboardCrit!=null? dashboardCrit.and(userCrit) : userCrit;
		DataObject dashboardMap = DataAccess.get(tables, tableCrit);
		// Deletions and additions are staged in the DataObjects and reach the database only in the
		// update calls further down.
		dashboardMap.deleteRows("DashboardUserMapping", userCrit);
		Row tempRow = null;
		for(Long userID : userIDList)
		{
			tempRow = new Row("DashboardUserMapping");
			tempRow.set("DASHBOARD_ID", dashboardID);
			tempRow.set("USER_ID", userID);
			dashboardMap.addRow(tempRow);
		}
		
		Criteria roleCrit = new Criteria(new Column("DashboardRoleMapping","DASHBOARD_ID"), dashboardID, QueryConstants.EQUAL);
		DataObject dashboardRolesMap = DataAccess.get("DashboardRoleMapping", roleCrit);
		dashboardRolesMap.deleteRows("DashboardRoleMapping", roleCrit);
		for(Long roleId : roleIDList)
		{
			tempRow = new Row("DashboardRoleMapping");
			tempRow.set("DASHBOARD_ID", dashboardID);
			tempRow.set("ROLE_ID", roleId);
			dashboardRolesMap.addRow(tempRow);
		}
		
		dashboardsUserMap.get(dashboardID).clear();
		dashboardsUserMap.get(dashboardID).addAll(userIDList);
		dashboardsRoleMap.get(dashboardID).clear();
		dashboardsRoleMap.get(dashboardID).addAll(roleIDList);
		
		if(updateDashboardOwnerId) {
			Row dashboardRow = dashboardMap.getRow("Dashboard", dashboardCrit);
			dashboardRow.set("CREATEDBY", dashboardOwnerID);
			dashboardMap.updateRow(dashboardRow);
			dashboardOwnerMap.put(dashboardID, dashboardOwnerID);
		}
		DataAccess.update(dashboardMap);
		DataAccess.update(dashboardRolesMap);
		// Notifies the embed cache once both DataObjects are written.
		EmbedCacheUtil.getInstance().handleDashboardUpdate(dashboardID);
	}
	
	/**
	 * Lists dashboards created by the user that are shared (shared true) or not (shared false). A
	 * dashboard counts as shared when it has a user mapping for someone other than the creator, or
	 * any role mapping. The inner join means a dashboard with no user mapping rows at all is never
	 * returned. Example: dashboard 10 created by user 5, mapped only to user 5, no roles: not
	 * shared, so it appears only for shared false.
	 */
	public List<Long> getDashboardIdListForUser(Long userID, boolean shared) throws DataAccessException {
		String dashboard = "Dashboard";
        String userDashboardMap = "DashboardUserMapping";
        String roleDashboardMap = "DashboardRoleMapping";
		SelectQuery sq = new SelectQueryImpl(new Table(dashboard));
		sq.addSelectColumn(new Column(dashboard,"*"));
		sq.addSelectColumn(new Column(userDashboardMap,"*"));
		sq.addSelectColumn(new Column(roleDashboardMap,"*"));
		sq.addJoin(new Join(dashboard, userDashboardMap, new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join(dashboard, roleDashboardMap, new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(new Column(dashboard, "CREATEDBY"), userID, QueryConstants.EQUAL));
		DataObject dObj = DataAccess.get(sq);
		List<Long> dashbordIdList=new ArrayList<Long>();
		Iterator dashIter= dObj.getRows(dashboard);
		while(dashIter.hasNext()){
			Long dId=(Long)((Row)dashIter.next()).get("DASHBOARDID");
			Criteria userCrit = new Criteria(new Column(userDashboardMap, "DASHBOARD_ID"), dId, QueryConstants.EQUAL);
			userCrit = userCrit.and(new Criteria(new Column(userDashboardMap, "USER_ID"), userID, QueryConstants.NOT_EQUAL));
			Criteria roleCrit = new Criteria(new Column(roleDashboardMap, "DASHBOARD_ID"), dId, QueryConstants.EQUAL);
			// Both mapping checks filter the rows already fetched in dObj, so no extra query runs
			// per dashboard.
			if(((dObj.getRows(userDashboardMap, userCrit).hasNext()) || (dObj.getRows(roleDashboardMap, roleCrit).hasNext())) == shared ){
				dashbordIdList.add(dId);
			}
		}
		return dashbordIdList;
	}
	
	/**
	 * The delete SQL is built only to be logged; a failure to build it is printed and the delete
	 * still runs.
	 */
	public void deleteUserDashboardMapping(Long[] userIDArr) throws DataAccessException
	{
		Criteria crit = new  Criteria(new Column("DashboardUserMapping", "USER_ID"),userIDArr,QueryConstants.IN);
		try {
			OpManagerLogger.printLog(1,"Deleting DashboardUserMapping for user deletion:"+RelationalAPI.getInstance().getDeleteSQL("DashboardUserMapping", crit));
		} catch (QueryConstructionException e) {
			e.printStackTrace();
		}
		DataAccess.delete("DashboardUserMapping",crit);
	}
	
	/**
	 * Deletes only the user's unshared dashboards; dashboards shared with others or with roles
	 * stay. Their widget report data is cleared first, then each dashboard is removed through
	 * DashboardView.
	 */
	public void deleteUserOwnDashboard(Long userID) throws DataAccessException
	{
		List<Long> dashIDList = getInstance().getDashboardIdListForUser(userID,false);
		if(dashIDList!=null && !dashIDList.isEmpty())
		{
			OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
			reportCache.deleteWidgetDataForDashboard(dashIDList);
			DashboardView dashView = new DashboardView();
			for(Long dashID : dashIDList)
			{
				OpManagerLogger.printLog(1,"Deleting dashboard for user deletion:"+dashID);
				dashView.deleteDashboard(dashID);
			}
		}
		else
		{
			OpManagerLogger.printLog(1,"User don't have own dashboard without sharing :"+userID);
		}
	}
	
	public void deleteUserDashboard(Long[] userIDArr) throws DataAccessException{
		for(Long userID:userIDArr){
			deleteUserOwnDashboard(userID);
		}
	}
	
	/**
	 * Dashboards go first: getDashboardIdListForUser inner-joins the user mapping, so deleting the
	 * mapping rows first would drop dashboards mapped only to this user from the result and leave
	 * them undeleted.
	 */
	public void handleUserDashboardDeletion(Long[] userIDArr) throws DataAccessException
	{
		deleteUserDashboard(userIDArr);
		deleteUserDashboardMapping(userIDArr);
	}
	
	/**
	 * Picks which system setting governs creation: the guest key for a NetFlow guest, otherwise
	 * the operator key.
	 */
	public String getDashboardCreationProperty() {
		String allowDashCreation = "operatorDashboardCreation";
		if(UserUtil.getInstance().isNetFlowGuest()) {
			allowDashCreation  = "guestDashboardCreation";
		}
		return allowDashCreation;
	}
	
	/**
	 * Users holding neither operatorAccess nor guestAccess may always create dashboards; others
	 * only when the system setting chosen by getDashboardCreationProperty is "true", in any case.
	 * A missing setting means false.
	 */
	public boolean allowDashboardCreation(String apiKey) throws DataAccessException
	{
		Long userId = APIUtil.getInstance().getUserID(apiKey);
		if(Collections.disjoint(Arrays.asList(new String[]{"operatorAccess", "guestAccess"}), 
				ITOMAAAUtil.getPermissionsForUser(userId))){
			return true;
		}
		if(("true").equalsIgnoreCase((String)OpManagerServerUtil.systemSettingsProps.get(getDashboardCreationProperty()))){
			return true;
		}
		return false;
	}
	
	/**
	 * Same rule as the API-key overload, for a user id already known.
	 */
	public boolean allowDashboardCreation(Long userId) throws DataAccessException
	{
		if(Collections.disjoint(Arrays.asList(new String[]{"operatorAccess", "guestAccess"}), 
				ITOMAAAUtil.getPermissionsForUser(userId))){
			return true;
		}
		if(("true").equalsIgnoreCase((String)OpManagerServerUtil.systemSettingsProps.get(getDashboardCreationProperty()))){
			return true;
		}
		return false;
	}
	
	/**
	 * Loads every dashboard with its widgets, user mappings and role mappings in one left-joined
	 * query, then splits the rows per dashboard in memory. The left joins keep dashboards with no
	 * widgets or mappings, which get empty sets. Entries are put into the static maps, overwriting
	 * any existing entry for the same id or name.
	 */
	public void loadDashboardUserMapping () throws DataAccessException {
		
		SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
		sq.addJoin(new Join("Dashboard", "WidgetAssociation", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("Dashboard", "DashboardUserMapping", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("Dashboard", "DashboardRoleMapping", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"},Join.LEFT_JOIN));
		sq.addSelectColumn(new Column(null,"*"));

		// Summary dashboards are excluded by name. Lite central mode without scalability also
		// excludes the central exclusion list; lite central with scalability replaces the whole
		// criteria, so only the high-scalability dashboards are loaded.
		Criteria eeScaleDashCrit  = new Criteria(new Column("Dashboard", "DASHBOARDNAME"), OpmeeDistributionHandler.getInstance().getSummaryDashboardsArray(), QueryConstants.NOT_IN);
		if(EEFrameworkUtil.isLiteModeCentral() && !EEFrameworkUtil.isScalabilityModeCentral()){
			eeScaleDashCrit = eeScaleDashCrit.and(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), OpmeeDistributionHandler.getCentralScalabilityExcludeDashboards().toArray(), QueryConstants.NOT_IN));
		}else if(EEFrameworkUtil.isLiteModeCentral() && EEFrameworkUtil.isScalabilityModeCentral()){
			eeScaleDashCrit = new Criteria(new Column("Dashboard", "DASHBOARDNAME"), OpmeeDistributionHandler.getHighScalabilityModeDashboards().toArray(), QueryConstants.IN);
		}
		sq.setCriteria(eeScaleDashCrit);
		DataObject dashDO = DataAccess.get(sq);
		Iterator<Row> dashRowsItr = dashDO.getRows("Dashboard");
		while(dashRowsItr.hasNext()) {
			Row dashRow = dashRowsItr.next();
			Long dashboardId = (Long) dashRow.get("DASHBOARDID");

			String dashboardName = (String) dashRow.get("DASHBOARDNAME");
			dashboardNameToId.put(dashboardName, dashboardId);

			Long dashCreatedUser = (Long) dashRow.get("CREATEDBY");
			dashboardOwnerMap.put(dashboardId, dashCreatedUser);

			// These lookups filter the joined rows already held in dashDO by dashboard id; they do
			// not query the database again.
			Iterator<Row> widgetRowsItr = dashDO.getRows("WidgetAssociation", new Criteria(Column.getColumn("WidgetAssociation", "DASHBOARDID"), dashboardId, QueryConstants.EQUAL));
			while(widgetRowsItr.hasNext()) {
				Row widgetRow = widgetRowsItr.next();
				Long widgetAssociationId = (Long) widgetRow.get("ASSOCIATIONID");
				widgetToDashboard.put(widgetAssociationId, dashboardId);
			}

			Iterator<Row> userRowsItr = dashDO.getRows("DashboardUserMapping", new Criteria(Column.getColumn("DashboardUserMapping", "DASHBOARD_ID"), dashboardId, QueryConstants.EQUAL));
			Set<Long> users = new HashSet<Long>();
			while(userRowsItr.hasNext()) {
				Row userRow = userRowsItr.next();
				Long userId = (Long) userRow.get("USER_ID");
				users.add(userId);
			}
			// ALL_USER_ACCESS adds the -1 marker, which the access checks read as open to all
			// users.
			if((Boolean)dashRow.get("ALL_USER_ACCESS"))
			{
				users.add(-1L);
			}
			dashboardsUserMap.put(dashboardId, users);

			Iterator<Row> roleRowsItr = dashDO.getRows("DashboardRoleMapping", new Criteria(Column.getColumn("DashboardRoleMapping", "DASHBOARD_ID"), dashboardId, QueryConstants.EQUAL));
			Set<Long> roles = new HashSet<Long>();
			while(roleRowsItr.hasNext()) {
				Row roleRow = roleRowsItr.next();
				Long roleId = (Long) roleRow.get("ROLE_ID");
				roles.add(roleId);
			}
			dashboardsRoleMap.put(dashboardId, roles);
		}
	}

	/**
	 * Checks the user taken from APIUtil by passing a null user id.
	 */
	public boolean isUserAuthorizedForDashboard(Long dashboardId) throws Exception {
		return isUserAuthorizedForDashboard(dashboardId, null);
	}
	
	/**
	 * Denies a null or -1 id. On MSP central, a customer user gets only the MSP dashboard. The
	 * owner always passes. A user directly mapped, or on a dashboard holding -1, passes unless
	 * they hold operatorAccess or intfGroupRestricted. Everyone else passes only through a shared
	 * role and only without those two permissions. Example: an operator mapped directly to
	 * dashboard 10 but not its owner falls into the role branch and is denied.
	 */
	public boolean isUserAuthorizedForDashboard (Long dashboardId, Long passedUserID) throws Exception {

		if ((dashboardId == null) || (dashboardId == -1L)) return false;
		Set<Long> authorizedusers = dashboardsUserMap.get(dashboardId);
		Long userId = passedUserID != null ? passedUserID : APIUtil.getInstance().getUserId();
		// Looked up before any early return because the role branch reads the user's role from
		// this cache entry.
		OpManagerAPICache userIdCache = (OpManagerAPICache)ITOMCacheUtil.getInstance().get("userIdcache",userId);
		Long mspDashboardId=getDashboardId("dashboard.name.mspdashboard");
		if(NmsUtil.isMSPCentral && UserUtil.getInstance().isMSPCustomerUser(userId) && !mspDashboardId.equals(dashboardId))
		{
			return false;
		}
		if (dashboardOwnerMap.get(dashboardId).equals(userId) ) {
			return true;
		}
		else if (!authorizedusers.contains(userId) && !(authorizedusers.contains(-1L)) || (ITOMAAAUtil.checkUserPermission(userId, "operatorAccess") || ITOMAAAUtil.checkUserPermission(userId, "intfGroupRestricted"))) {
			// access through a mapped role, denied for operator or interface-group restricted users
			if (!Collections.disjoint(ITOMAAAUtil.getPermissionAndRoleIds(userIdCache.getUserRole()), dashboardsRoleMap.get(dashboardId)) && !ITOMAAAUtil.checkUserPermission(userId, "operatorAccess") && !ITOMAAAUtil.checkUserPermission(userId, "intfGroupRestricted")) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Like isUserAuthorizedForDashboard, but for the current user and with the role taken from
	 * CurrentUserDetails. Only intfGroupRestricted forces the role branch, so a directly mapped
	 * operator passes here. An intfGroupRestricted user who is not the owner is always denied,
	 * because the role branch rejects that permission first.
	 */
	public boolean isDashboardAccessibleForUser (Long dashboardId) throws Exception {

		if ((dashboardId == null) || (dashboardId == -1L)) return false;
		Set<Long> authorizedusers = dashboardsUserMap.get(dashboardId);
		Long userId = APIUtil.getInstance().getUserId();
		Long mspDashboardId=getDashboardId("dashboard.name.mspdashboard");
		if(NmsUtil.isMSPCentral && UserUtil.getInstance().isMSPCustomerUser(userId) && !mspDashboardId.equals(dashboardId))
		{
			return false;
		}
		if (userId.equals(dashboardOwnerMap.get(dashboardId)) ) {
			return true;
		}
		else if ((ITOMAAAUtil.checkUserPermission("intfGroupRestricted") || !authorizedusers.contains(userId) && !(authorizedusers.contains(-1L)))) {
			if (!ITOMAAAUtil.checkUserPermission("intfGroupRestricted") && !Collections.disjoint(ITOMAAAUtil.getPermissionAndRoleIds(CurrentUserDetails.getCurrentUser().getUserRole()), dashboardsRoleMap.get(dashboardId))) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null for a widget association not in the cache.
	 */
	public Long getAssociatedDashboardId (Long widgetAssociationId) {
		return widgetToDashboard.get(widgetAssociationId);
	}

	/**
	 * Returns null for an unknown name; lookup is by exact name.
	 */
	public Long getDashboardId (String dashboardName) {
		return dashboardNameToId.get(dashboardName);
	}

	/**
	 * The old name is removed before the new one is put, so renaming to the same name still leaves
	 * a single entry.
	 */
	public void updateDashboardNameCache (String dashboardName, String oldDashboardName, Long dashboardId) {
		dashboardNameToId.remove(oldDashboardName);
		dashboardNameToId.put(dashboardName, dashboardId);
	}

	/**
	 * Registers a new dashboard in every map; the user and role sets are copied, so later changes
	 * to the caller's sets do not reach the cache.
	 */
	public void updateCacheForDashboardCreation (Long dashboardId, String dashboardName, Long ownerUserId, Long [] widgetIds,Set<Long> associatedUsers, Set<Long> associatedRoles) {

		dashboardNameToId.put(dashboardName, dashboardId);
		dashboardOwnerMap.put(dashboardId, ownerUserId);
		updateCacheForWidgetAssociation(dashboardId, widgetIds, null);
		dashboardsUserMap.put(dashboardId, new HashSet<Long>(associatedUsers));
		dashboardsRoleMap.put(dashboardId, new HashSet<Long>(associatedRoles));
		
	}

	/**
	 * The name and widget maps are keyed the other way round, so they are scanned in full and
	 * every entry pointing at this dashboard is removed.
	 */
	public void updateCacheFordashboardDelete (Long dashboardId) {
		
		Iterator<Map.Entry<String, Long>> dashItr = dashboardNameToId.entrySet().iterator();
		while (dashItr.hasNext()) {
			Map.Entry<String, Long> dashEntry = dashItr.next();
			if (dashEntry.getValue().equals(dashboardId)) {
				dashItr.remove();
			}
		}
		Iterator<Map.Entry<Long, Long>> widgetItr = widgetToDashboard.entrySet().iterator();
		while (widgetItr.hasNext()) {
			Map.Entry<Long, Long> widgetEntry = widgetItr.next();
			if (widgetEntry.getValue().equals(dashboardId)) {
				widgetItr.remove();
			}
		}
		dashboardOwnerMap.remove(dashboardId);
		dashboardsUserMap.remove(dashboardId);
		dashboardsRoleMap.remove(dashboardId);
	}
	
	/**
	 * Either array may be null. Additions run before removals, so an id present in both arrays
	 * ends up removed.
	 */
	public void updateCacheForWidgetAssociation (Long dashboardId, Long[] widgetAssociationIds, Long[] removeAssociationIds) {
		
		if (widgetAssociationIds != null) {
			for (Long id: widgetAssociationIds) {
				widgetToDashboard.put(id, dashboardId);
			}
		}
		if (removeAssociationIds != null) {
			for (Long id: removeAssociationIds) {
				widgetToDashboard.remove(id);
			}
		}
	}

	/**
	 * Drops ownership entries for each deleted user and removes the user from every cached user
	 * set. A null array does nothing, and role mappings are left untouched.
	 */
	public void updateDashboardCacheForUserDelete (Long...userIds) {

		if (userIds != null) {
			for (Long userId: userIds) {
				Iterator<Map.Entry<Long, Long>> dashOwnerItr = dashboardOwnerMap.entrySet().iterator();
				while (dashOwnerItr.hasNext()) {
					Map.Entry<Long, Long> dashOwnerEntry = dashOwnerItr.next();
					if (dashOwnerEntry.getValue().equals(userId)) {
						dashOwnerItr.remove();
					}
				}
				for (Map.Entry<Long, Set<Long>> dashUsersEntry: dashboardsUserMap.entrySet()) {
					dashUsersEntry.getValue().remove(userId);
				}
			}
		}
	}
}
