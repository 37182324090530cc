/*
 * Builds in-memory caches that map API keys and user ids to per-user session data (roles, modules,
 * permissions, time zone, scope), plus AppManager password-sync flags and role names.
 * loadOpManagerAPICache first builds several lookup maps keyed by user id. It then walks one
 * joined query over API keys and merges those maps into an OpManagerAPICache per key, stored under
 * "apicache" and also under "userIdcache". reloadOpManagerAPICache clears those regions and
 * rebuilds them. State lives in static maps behind a lazily created singleton, and getInstance
 * must run before any instance method so that cacheUtil is set.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.dashboard.embed.EmbedCacheUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.itomee.OpmeeCacheHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class UserCacheUtil{
	
	/**
	 * Created once by getInstance, which is synchronized so concurrent first calls still build a
	 * single instance.
	 */
	private static UserCacheUtil userCacheUtil = null;
	/**
	 * Assigned by init during the first getInstance; every cache read and write in this class goes
	 * through it.
	 */
	private static ITOMCacheUtil cacheUtil = null;
	/**
	 * User id to AppManager password-sync flag, filled by loadApmUserStatusCache and changed
	 * afterwards only for ids already present.
	 */
	private static Map userSyncStatus = new HashMap () ;
	/**
	 * User id to AppManager role name; it is replaced as a whole by loadAPMRoleStatusCache and
	 * stays an empty map when AppManager is not installed.
	 */
	private static Map apmUserRole = new HashMap();
	
	private UserCacheUtil() {
		init();
	}
	
	/**
	 * Without AppManager both loads are skipped, so userSyncStatus stays empty until
	 * getUserSyncStatus or updateAPMUserSyncStatus loads it.
	 */
	private void init() {
		cacheUtil = ITOMCacheUtil.getInstance();
		if(AppManagerAuthUtil.isAppManagerInstalled()){
			loadApmUserStatusCache();
			loadAPMRoleStatusCache();
		}
	}
	
	public static synchronized UserCacheUtil getInstance() {
		if (userCacheUtil == null) {
			userCacheUtil = new UserCacheUtil();
		}
		return userCacheUtil;
	}
	
	public void loadOpManagerAPICache() {
		
		// These stay -1 unless the super admin owns an API key row, and the probe entry built
		// further down then carries -1 as its user and login id.
		long adminuserid = -1 ;
		long adminloginid = -1;
		
		try {
			
			EmbedCacheUtil embedCacheUtil = EmbedCacheUtil.getInstance();
			embedCacheUtil.loadEmbedCCTVCache();
			embedCacheUtil.loadEmbedWidgetCache();
			
			Map<Long,String> userAuthTypeMap = getUserAuthMethodTypeMap();
			
			// One role DataObject feeds all three maps below, so the role tables are read once per
			// load.
			DataObject userRoleDO = getUserRoleDO();
			Map<Long,Boolean> userAuthorizationMap = getUserAuthorizationMap(userRoleDO);
			Map<Long,List<String>> userRoleMap = getUserRoleMap(userRoleDO);
			Map<Long,Boolean> userScopeMap = getUserScopeMap(userRoleDO);
			OpManagerLogger.printLog(2,"APICache userAuthorizationMap is "+userAuthorizationMap);
			// This is null unless the product id is 4, 2 or 1 and the product context is 2, and it
			// is only read below under that same test.
			Map<Long, Map<String, Boolean>> centralUserProps = getCentralUserMap();

			SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
			sq.addSelectColumn(new Column("ApiKey","*"));
			sq.addSelectColumn(new Column("ApiKeyToUserMap","*"));
			sq.addSelectColumn(new Column("AaaLogin","*"));
			sq.addSelectColumn(new Column("User_TZone","*"));
			sq.addSelectColumn(new Column("AaaAccount", "*"));
			sq.addSelectColumn(new Column("AaaService", "*"));
			// The inner joins keep only keys mapped to a login, while the left joins keep a login
			// that has no time zone, account or service row, so those getRow calls can return
			// null.
			sq.addJoin(new Join("ApiKey","ApiKeyToUserMap", new String[]{"APIKEYID"}, new String[]{"APIKEYID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("ApiKeyToUserMap","AaaLogin", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("AaaLogin","User_TZone", new String[]{"LOGIN_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaLogin","AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaAccount","AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.LEFT_JOIN));
			
			DataObject obj = DataAccess.get(sq);
			if(!obj.isEmpty()) {
				Iterator itr = obj.getRows("ApiKey");
				while(itr.hasNext()){
					Row apiRow = (Row)itr.next();
					String apiKeyFromDB = (String)apiRow.get("APIKEY");
					// Keys are stored encrypted, and the decrypted text is the cache key used by
					// later lookups.
					String apiKey = new APIKeyGenerator().decryptAPIKey(apiKeyFromDB);
					OpManagerAPICache apicache = new OpManagerAPICache();
					Row  apiUserRow = obj.getRow("ApiKeyToUserMap",apiRow);
					Row userRow = obj.getRow("AaaLogin",apiUserRow);
					Row tzoneRow = obj.getRow("User_TZone",userRow);
					apicache.setAPIKey(apiKey);
					Map<String,Boolean> userModuleMap = new HashMap<String,Boolean>();
					if(userRow != null){
						String userName = (String)userRow.get("NAME");
						String domainName = (String) userRow.get("DOMAINNAME");
						// A domain of "-" becomes null, so "-" is cached as no domain while "CORP"
						// stays "CORP".
						if("-".equals(domainName)){
							domainName = (String) null;
						}
						long userId = (long)userRow.get("USER_ID");
						long loginId = (long)userRow.get("LOGIN_ID");
						long userCreatedTime = 0;
						// These ids are kept for the probe entry, which reuses the super admin's
						// identity.
						if(ITOMAAAUtil.getSuperAdminUserId().equals(userId)){
							adminuserid = userId;
							adminloginid = loginId;
						}
						if(userScopeMap.get(userId) != null) {
							apicache.setIsCustomer(userScopeMap.get(userId));
						}
						if(UserUtil.getInstance().getMSPUserType(userId) != null &&  UserUtil.getInstance().getMSPUserType(userId).equals("Customer")) {
							apicache.setIsMSPCustomer(true);
						}
						if(userAuthTypeMap.get(userId)!= null) {
							apicache.setAuthMethod(userAuthTypeMap.get(userId));
						}
						if(userAuthorizationMap.get(userId) != null) {
							apicache.setIsUserAuthorized(userAuthorizationMap.get(userId));
						}
						if(userRoleMap.get(userId) != null){
							// The list is copied so retainAll leaves the entry in userRoleMap
							// untouched, because the full list is still needed for permissions
							// below; only names in getRoleNamesList survive here.
							List<String> roles = new ArrayList(userRoleMap.get(userId));
							roles.retainAll(ITOMAAAUtil.getRoleNamesList());
							apicache.setUserRole(roles);
						}
						apicache.setDomainName(domainName);
						Row accountRow = obj.getRow("AaaAccount",userRow);
						if(accountRow != null){
							userCreatedTime = (long)accountRow.get("CREATEDTIME");
							Row serviceRow = obj.getRow("AaaService",accountRow);
							if(serviceRow != null && serviceRow.get("NAME") != null){
								apicache.setServiceName((String)serviceRow.get("NAME"));
							}
						}
						userModuleMap = UserUtil.getInstance().getUserModuleMap(userId);
						Map<String,Boolean> visibleModuleMap = UserUtil.getInstance().getUserVisibleModuleMap(userId);
						apicache.setUserModuleMap(userModuleMap);
						// MSP, NetFlow and Lite editions derive both flags from the module map,
						// and other editions that are neither OPM nor OPMPLUS get both flags true.
						// OPM and OPMPLUS set neither flag, so the object's defaults apply.
						if(NmsUtil.isMSPEdition || NmsUtil.isNetFlow || NmsUtil.isOPMLiteEdition){
							boolean isAllModulesEnabled = isAllModulesEnabled(apicache.getUserModuleMap());
							apicache.setIsAllModulesEnabled(isAllModulesEnabled);
							apicache.setAllCoreModulesEnabled(isAllCoreModulesEnabled(userModuleMap));
						}
						else if (!NmsUtil.isOPM && !NmsUtil.isOPMPLUS) {
							apicache.setIsAllModulesEnabled(true);
							apicache.setAllCoreModulesEnabled(true);
						}
						apicache.setVisibleModuleMap(visibleModuleMap);
						apicache.setUserName(userName);
						apicache.setUserId(userId);
						apicache.setLoginId(loginId);
						apicache.setCreatedTime(userCreatedTime);
					}
					// A missing time zone row or a null ZONE_ID falls back to the JVM default zone
					// id, and this also covers keys with no login row.
					if(tzoneRow != null && tzoneRow.get("ZONE_ID") !=null){
						String timeZone = (String)tzoneRow.get("ZONE_ID");
						apicache.setTimeZone(timeZone);
					}
					else {
						apicache.setTimeZone(TimeZone.getDefault().getID());
					}
					// Central user properties
					if ((FrameworkUtil.getProductId()==4 || 
							FrameworkUtil.getProductId()==2 ||
							FrameworkUtil.getProductId()==1) &&
							FrameworkUtil.getProductContext()== 2) {

						// The test above matches getCentralUserMap's, so centralUserProps is
						// non-null inside it. Users with no property rows keep the object's
						// defaults.
						Long userId = apicache.getUserId();

						if (centralUserProps.containsKey(userId)) {

							if (centralUserProps.get(userId).containsKey("CENTRAL_USER")) {
								apicache.setCentralUser(centralUserProps.get(userId).get("CENTRAL_USER"));
							}

							if (centralUserProps.get(userId).containsKey("LOGIN_ALLOWED")) {
								apicache.setLoginAllowed(centralUserProps.get(userId).get("LOGIN_ALLOWED"));
							}
						}
					}


					//Permissions
					Set<String> permissions = ITOMAAAUtil.getAllPermissionsForRoles(userRoleMap.get(apicache.getUserId()),
							apicache.isAllCoreModulesEnabled(), userModuleMap);
					// Permissions come from the unfiltered role list in userRoleMap, not the
					// retained list set as the user role. For a key with no login row,
					// userModuleMap is still the empty map created above.
					apicache.setPermissions(permissions);
					
					// Each key is cached separately; if one user has several keys, the last one
					// processed is the one left in userIdcache.
					cacheUtil.put("apicache", apiKey, apicache);
					if(userRow != null){
						cacheUtil.put("userIdcache", apicache.getUserId(), apicache);
					}
				}
			} 
			// For server role 2, an extra entry is keyed by the probe auth key and acts as
			// "System" with the super admin's ids and an Administrator role.
			// isAllCoreModulesEnabled is not set on it, so the permission call reads the object's
			// default.
			if(NmsUtil.getServerRole() == 2){
				String authKey = DistributedProbeUtil.getAuthKey();
				OpManagerAPICache apicache = new OpManagerAPICache();
				apicache.setAPIKey(authKey);
				apicache.setDomainName("NULL");
				apicache.setUserName("System");
				apicache.setUserId(adminuserid);
				apicache.setLoginId(adminloginid);
				apicache.setIsCustomer(false);
				apicache.setIsUserAuthorized(true);
				apicache.setUserRole(Collections.singletonList("Administrator"));
				apicache.setVisibleModuleMap(UserUtil.getInstance().getUserVisibleModuleMap(adminuserid));
				Map<String,Boolean> userModuleMap = UserUtil.getInstance().getUserModuleMap(adminuserid);
				apicache.setUserModuleMap(userModuleMap);
				// Permissions are looked up by the super admin id in userRoleMap, not from the
				// singleton Administrator list set just above.
				Set<String> permissions = ITOMAAAUtil.getAllPermissionsForRoles(userRoleMap.get(apicache.getUserId()),
						apicache.isAllCoreModulesEnabled(),userModuleMap);
				apicache.setPermissions(permissions);

				String timeZone = TimeZone.getDefault().getID();
				apicache.setTimeZone(timeZone);
				cacheUtil.put("apicache", authKey, apicache);
			}

			// Regional server names are cached by STARTID. A failure here is only printed, and the
			// prepared statement goes back to relapi in finally on every path.
			OpmeeCacheHandler probeCache = new OpmeeCacheHandler();
			String q="select STARTID,NAME from RegionalServerInfo";

			int count=NmsUtil.relapi.getPreparedStatementID(q);
			PreparedStatementWrapper ps=NmsUtil.relapi.fetchPreparedStatement(count);
			ResultSet rs = null;
			try
			{	
				PreparedStatement prepareStmt =  ps.getPreparedStatement();
				rs = NmsUtil.relapi.executeQuery(prepareStmt);
				while(rs.next())
				{ 		
					probeCache.put(rs.getLong(1),rs.getString(2));
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally{
				// The result set is closed before the statement is returned, and errors from close
				// are ignored.
				if(rs!=null){try{rs.close();}catch(Exception e){}}
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
			// Only on MSP central, each ReportSettings row maps its customer id to its widget id.
			// Rows without CUSTOMERID are skipped, and a failure here does not undo the entries
			// already cached.
			if(NmsUtil.isMSPCentral){
				try{
					SelectQuery query = new SelectQueryImpl(new Table("ReportSettings"));
					query.addSelectColumn(new Column("ReportSettings", "*"));	    		
					DataObject widgetDo = DataAccess.get(query);
					Iterator itr = widgetDo.getRows("ReportSettings");
					while(itr.hasNext()){
						Row widgetRow = (Row) itr.next();
						Object customerId = widgetRow.get("CUSTOMERID");
						if(customerId == null){
							continue;
						}
						MSPUtil.getInstance().setCustomerIDVsWidgetIDMap((Long)customerId ,(Long) widgetRow.get("ID"));
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			OpManagerLogger.printLog(2,"APICache added successfully");
		} catch (Exception ex) {
			// An exception before this point abandons the rest of the load, but entries already
			// put stay in the cache.
			OpManagerLogger.printErr(2,"Exception while adding APICache",ex);
		}
	}

	/**
	 * The regions are cleared first so keys deleted from the database disappear. finally runs the
	 * rebuild even if a removeAll throws, and lookups miss between the clear and the rebuild.
	 */
	public void reloadOpManagerAPICache() {
		try {
			cacheUtil.removeAll("apicache");
			cacheUtil.removeAll("userIdcache");
			cacheUtil.removeAll("embedCctvCache");
			cacheUtil.removeAll("embedWidgetCache");
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			loadOpManagerAPICache();
		}
	}

	/**
	 * On MSP, every user in UsertoCustomerMap maps to false, and users not in it stay absent, so
	 * setIsCustomer is skipped for them. Elsewhere a user maps to true when the permissions of
	 * their roles include "bvRestricted". An exception returns the map built so far.
	 */
	private Map<Long,Boolean> getUserScopeMap(DataObject dataObj) {
		Map<Long,Boolean> scopeMap = new HashMap<Long,Boolean>();
		try {
			if(NmsUtil.isMSPEdition){
				SelectQuery sq = new SelectQueryImpl(new Table("UsertoCustomerMap"));
				sq.addSelectColumn(new Column("UsertoCustomerMap","*"));

				DataObject obj1 = DataAccess.get(sq);
				if(!obj1.isEmpty()) {
					Iterator<Row> itr = obj1.getRows("UsertoCustomerMap");
					while(itr.hasNext()) {
						Row r = itr.next();
						long userId = (long)r.get("USERID");
						long customerId = (long)r.get("CUSTOMERID");
						scopeMap.put(userId, false);
					}
				}
			}else{
				// dataObj is the shared role DataObject, and roles are reached through the first
				// AaaAccount row of each login.
				Iterator<Row> itr = dataObj.getRows("AaaLogin");
				while(itr.hasNext()){
					Row row = itr.next();
					long userId = (long)row.get("USER_ID");
					Row accRow = dataObj.getFirstRow("AaaAccount", row );
					List<String> rolesList = new ArrayList<String>();
					Iterator<Row> iter = dataObj.getRows("AaaAuthorizedRole",accRow);
					while(iter.hasNext())
					{
						Row authRow = iter.next();
						Row roleRow = dataObj.getRow("AaaRole",authRow);
						String role = roleRow.get("NAME").toString();
						rolesList.add(role);
					}

					Set<String> permissions = ITOMAAAUtil.getAllPermissionsForRoles(rolesList);
					boolean  isBvUser = permissions.contains("bvRestricted");

					scopeMap.put(userId, isBvUser);
				}
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(2,"Exception while getting getUserScopeMap ",e);
		}
		return scopeMap;
	}

	/**
	 * User id to AUTH_METHOD property value; users without that property are absent, so the loader
	 * leaves their auth method unset.
	 */
	private  Map<Long,String> getUserAuthMethodTypeMap() {
		Map<Long,String> authTypeMap = new HashMap<Long,String>();
		try {

			Criteria crit = new Criteria(new Column("AaaUserProperty","PROP_NAME"),"AUTH_METHOD",QueryConstants.EQUAL);
			DataObject obj = DataAccess.get("AaaUserProperty", crit);
			if(!obj.isEmpty()) {
				Iterator<Row> itr = obj.getRows("AaaUserProperty");
				while(itr.hasNext()) {
					Row r = itr.next();
					long userId = (long)r.get("USER_ID");
					String authType = (String)r.get("PROP_VALUE");
					authTypeMap.put(userId, authType);
				}
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(2,"Exception while getting getUserScopeMap ",e);
		}
		return authTypeMap;
	}

	/**
	 * The role tables are read together, filtered by role name to known roles,
	 * RESTRICTION_PERMISSIONS entries and "superadmin".
	 */
	private DataObject getUserRoleDO() throws DataAccessException {
		List tables = new ArrayList<>();
		tables.add("AaaLogin");
		tables.add("AaaUser");
		tables.add("AaaAccount");
		tables.add("AaaAuthorizedRole");
		tables.add("AaaRole");
		List<String> validRoles = new ArrayList<>();
		validRoles.addAll(ITOMAAAUtil.getRoleNamesList());
		validRoles.addAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS);
		validRoles.add("superadmin");
		Criteria rolecrit = new Criteria(new Column("AaaRole","NAME"),validRoles.toArray(),QueryConstants.IN);
		DataObject dataObj = DataAccess.get(tables, rolecrit);
		return dataObj;
	}
	
	/**
	 * Each login maps to the names of its roles, reached through its first account row. An
	 * exception stops the walk and returns the users collected so far.
	 */
	private Map<Long,List<String>> getUserRoleMap(DataObject dataObj) {
		Map<Long,List<String>> userRoleMap = new HashMap<Long,List<String>>();
		try {
			Iterator<Row> itr = dataObj.getRows("AaaLogin");
			while(itr.hasNext()){
				Row row = itr.next();
				long userId = (long)row.get("USER_ID");
				Row accRow = dataObj.getFirstRow("AaaAccount", row );
				List<String> rolesList = new ArrayList<String>();
				Iterator<Row> iter = dataObj.getRows("AaaAuthorizedRole",accRow);
				while(iter.hasNext())
				{
					Row authRow = iter.next();
					Row roleRow = dataObj.getRow("AaaRole",authRow);
					String role = roleRow.get("NAME").toString();
					rolesList.add(role);
				}
				userRoleMap.put(userId, rolesList);
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(2,"Exception while getting getUserRoleMap ",e);
		}
		return userRoleMap;
	}

	/**
	 * A user is authorized when their permissions include adminAccess or include neither
	 * operatorAccess nor guestAccess. For example, {operatorAccess} gives false, {adminAccess,
	 * operatorAccess} gives true and an empty set gives true.
	 */
	private Map<Long,Boolean> getUserAuthorizationMap(DataObject dObj){
		Map<Long,Boolean> authorizationMap = new HashMap<Long,Boolean>();
		try {
			Iterator<Row> itr = dObj.getRows("AaaLogin");
			while(itr.hasNext()) {
				Row r = itr.next();
				long userId = (long)r.get("USER_ID");
				Row accRow = dObj.getRow("AaaAccount",r);
				List<String> rolesList = new ArrayList<String>();
				Iterator<Row> authRows = dObj.getRows("AaaAuthorizedRole", accRow);
				while(authRows.hasNext()) {
					Row authRow = authRows.next();
					Row roleRow = dObj.getRow("AaaRole",authRow);
					rolesList.add((String)roleRow.get("NAME"));
				}

				Set<String> permissions = ITOMAAAUtil.getAllPermissionsForRoles(rolesList);
				boolean  authorized = false;
				if(permissions.contains("adminAccess") || 
						(!permissions.contains("operatorAccess") && !permissions.contains("guestAccess"))){
					authorized = true;;
				}
				authorizationMap.put(userId, authorized);
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(2,"Exception while getting getUserAuthorizationMap ",e);
		}
		return authorizationMap;
	}


	/**
	 * If APMUSERSYNC holds no rows, one row per user is inserted and every user is cached as
	 * false. Otherwise each stored SYNC_STATUS is cached.
	 */
	public void loadApmUserStatusCache(){
		try{
			Criteria criteria = new Criteria(new Column("APMUSERSYNC", "USER_ID"), -1, QueryConstants.NOT_EQUAL);
			DataObject dataObject = DataAccess.get("APMUSERSYNC",criteria);
			// The iterator is taken before any seeding, so on the seeding path the loop below adds
			// nothing and the flags stay false.
			Iterator itr = dataObject.getRows("APMUSERSYNC");

			if(dataObject.isEmpty()){
				Criteria cri = new Criteria(new Column("AaaUser", "USER_ID"), -1, QueryConstants.NOT_EQUAL);
				DataObject d = DataAccess.get("AaaUser",cri);
				Iterator iterator = d.getRows("AaaUser");
				DataObject db = DataAccess.constructDataObject();
				while(iterator.hasNext()){
					Row r = (Row) iterator.next();
					Row row = new Row("APMUSERSYNC");
					row.set("USER_ID", r.get("USER_ID"));
					db.addRow(row);
					userSyncStatus.put(row.get("USER_ID") , false);
				}
				DataAccess.add(db);
			}
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				userSyncStatus.put(row.get("USER_ID") , (Boolean) row.get("SYNC_STATUS"));
			}
			OpManagerLogger.printLog(1,"AppManager Password Sync Status Added Successfully");
		}catch(Exception e){
			OpManagerLogger.printErr(1,"Exception while adding AppManager Password Sync Status ",e);
		}
	OpManagerLogger.printLog(1,"APM_PLUGIN : loadApmUserStatusCache : userSyncStatus : "+userSyncStatus);
	}

	/**
	 * The map is replaced as a whole; if the call throws, the previous map stays in use.
	 */
	public void loadAPMRoleStatusCache(){
		try{
			apmUserRole = AppManagerAuthUtil.getAPMUserRole();
			
		}catch (Exception ex) {
			OpManagerLogger.printErr(1,"Exception while adding APM user role cache" ,ex);
		}
}


	/**
	 * An empty map triggers a database load first, and an id still absent afterwards reads as
	 * false.
	 */
	public Boolean getUserSyncStatus(Long userId){

		//fetch status from database if the cache is empty
		if(userSyncStatus.isEmpty()){
			loadApmUserStatusCache();
		}

		if(userSyncStatus.get(userId) != null){
			return (Boolean) userSyncStatus.get(userId);
		}
		return false;
	}

	/**
	 * Only ids already in the map are updated, and only in memory; unknown ids are logged and not
	 * added.
	 */
	public void updateAPMUserSyncStatus(Long userId , Boolean syncStatus){
		if(userSyncStatus.isEmpty()){
			loadApmUserStatusCache();
		}

		Object status = userSyncStatus.get(userId);
		if(status != null){
			userSyncStatus.put(userId , syncStatus);
			OpManagerLogger.printLog(1,"AppManager Password Sync Status Updated Successfully");
		}else{
			OpManagerLogger.printLog(1,"AppManager Password Sync Status Update Failed. User Does not Exist.");
		}

	}
		/**
		 * A missing or empty role for the id falls back to APMRoleCache by user name. The result
		 * is "" only when apmUserRole is null; otherwise it is whatever the fallback returns.
		 */
		public String getAPMRole(Long userId, String userName){
		String role = "";
		if(apmUserRole != null){
			role = (String)apmUserRole.get(userId);
			if(role == null || "".equals(role)) {
				role = getAPMRoleCache(userName);
			}
		}
		return role;
	}


		/**
		 * A null user name or a lookup exception yields "". Otherwise the cached value is
		 * returned, which may be null.
		 */
		public String getAPMRoleCache(String userName){
		String apmRole ="";
		try{
			if(userName != null){
				apmRole = (String) ITOMCacheUtil.getInstance().get("APMRoleCache" , userName);
			}
		} catch (Exception ex) {
			OpManagerLogger.printLog(1,"Exception while getting role from cache");
		}

		return apmRole;
	}

	// Central user properties per user id, or null outside the matching product context
	public Map<Long, Map<String, Boolean>> getCentralUserMap() throws DataAccessException {
		// Rows are grouped by user. For example, rows (5, CENTRAL_USER, "true") and (5,
		// LOGIN_ALLOWED, "no") give {5: {CENTRAL_USER: true, LOGIN_ALLOWED: false}}, since
		// Boolean.valueOf is true only for "true" ignoring case.
		if((FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 2 ||
				FrameworkUtil.getProductId() == 1) 
				&& FrameworkUtil.getProductContext() == 2) {
			Map<Long, Map<String, Boolean>> map = new HashMap<Long,Map<String,Boolean>>();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserProperty"));
			sq.setCriteria(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), 
					new String[]{"CENTRAL_USER", "LOGIN_ALLOWED"}, QueryConstants.IN));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = DataAccess.get(sq);

			Iterator<Row> rows = dataObject.getRows("AaaUserProperty");
			while(rows.hasNext()) {
				Row propRow = rows.next();
				Long userId = (Long) propRow.get("USER_ID");

				if(!map.containsKey(userId)){
					map.put(userId, new HashMap<>(2));
				}
				map.get(userId).put((String)propRow.get("PROP_NAME"), Boolean.valueOf((String) propRow.get("PROP_VALUE")));


			}
			return map;
		} else {
			return null;
		}
	}

	/**
	 * An empty module map means not all modules are enabled. A default module absent from the
	 * user's map counts as disabled.
	 */
	public boolean isAllModulesEnabled(Map<String,Boolean> userModuleMap){
		// With default module values {A, B}, the user map {A: true} fails because B is absent,
		// while {A: true, B: true} passes.
		if(userModuleMap.isEmpty() == true){
			return false;
		}
		else {
			Map<String,String> productsModuleMap = UserUtil.getInstance().getDefaultModuleMapForProducts();
			for(String moduleName : productsModuleMap.values()){
				if(!Boolean.TRUE.equals(userModuleMap.get(moduleName))){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only modules in ITOM_CORE_MODULES must be enabled; a non-core module that is disabled or
	 * absent from the map is ignored, and an absent core module counts as disabled.
	 */
	public boolean isAllCoreModulesEnabled(Map<String,Boolean>  userModuleMap){
		// With default module values {A, B}, core modules {A} and the user map {A: true, B:
		// false}, the result is true. With {B: true}, the result is false because A is absent.
		if(userModuleMap.isEmpty() == true){
			return false;
		}
		else {
			Map<String,String> productsModuleMap = UserUtil.getInstance().getDefaultModuleMapForProducts();
			for(String moduleName : productsModuleMap.values()){
				if(!Boolean.TRUE.equals(userModuleMap.get(moduleName)) && UserUtil.ITOM_CORE_MODULES.contains(moduleName)){
					return false;
				}
			}
		}
		return true;
	}

}
