/*
 * Copies user-management data from a central server to its probes, and applies that data on the
 * probe. On the central side, getDataForProbe collects users, AD and RADIUS settings, custom
 * roles, profile images, trusted certificates and languages into one transport map. Before
 * sending, it replaces local numeric keys (roles, services, account profiles, password profiles
 * and rules, implied roles) with names, and adds "_noc" to some names. On the probe,
 * updateDBWithDownloadedData turns those names back into local ids, renames clashing logins,
 * inserts the rows table by table, then adds per-user properties, business-view links, images,
 * certificates and languages. A lazily created singleton holds two shared values: the
 * sync-completed flag and a cached copy of the resync setting. getResyncDOforProbes compares the
 * probe's user ids with the central ones so that only missing users are sent.
 */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.certificate.OPMKeystore;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Singleton: all callers share the state below through getInstance.
 */
public class DownloadUserMgmntDOUtil {
	
	    /**
	     * Created on first getInstance call and never replaced afterwards.
	     */
	    private static DownloadUserMgmntDOUtil instance = null;
	    
	    /**
	     * Starts from the constructor's check of the superadmin users, and is rewritten after each
	     * successful download in updateDBWithDownloadedData.
	     */
	    private boolean isCentralUserSyncCompleted = false;
	    
	    /**
	     * Cached SystemSettings value; the empty string means "not read yet", so the next
	     * isOPMEEUserResyncRequired call queries the database.
	     */
	    private String isOPMEEUserResyncRequired = "";
	    
	    private DownloadUserMgmntDOUtil() {
	    	// Finds the users holding the superadmin role and asks UserUtil whether they are
	    	// central users; on any exception the flag keeps its default of false until a download
	    	// succeeds.
	    	try {
		    	List<Long> superAdminUserIds = ITOMAAAUtil.getUserIdsForRole(AuthUtil.getRoleId("superadmin"));
		    	isCentralUserSyncCompleted = UserUtil.getInstance().isCentralUser(superAdminUserIds.toArray(new Long[superAdminUserIds.size()]));
	    	}catch(Exception e) {
	    		OpManagerLogger.DISTERR.log("Error : Exception during user sync completed check.", 3);
	    		e.printStackTrace();
	    	}
	    }
	    
	    /**
	     * Synchronized, so threads racing on the first call still end up with a single instance.
	     */
	    public synchronized static DownloadUserMgmntDOUtil getInstance() {
	        if (instance == null) {
	            instance = new DownloadUserMgmntDOUtil();
	        }
	        return instance;
	    }
	    
	    /**
	     * Applies, on a probe, a map built by getDataForProbe or getResyncDOforProbes. Returns
	     * true only if every step finishes; the first exception returns false and leaves the flag
	     * unchanged. Steps already done before that point are not undone here.
	     */
	    public boolean updateDBWithDownloadedData(HashMap<String, Object> reqMap) {
	    	OpManagerLogger.DISTOUT.log("Processing user management data from Central at Probe", 3);
	    	// Filled by makeChangesInDOForProbe from USERTOBUSINESSVIEWMAPPINGS rows (login id to
	    	// central BV ids) and used after the table inserts.
	    	Map<Long, List<Long>> centralUserBvIdMap = new HashMap<>();
	    	// Each listed table gets its own DataAccess.add call, in this order. Tables not listed
	    	// here, such as USERTOBUSINESSVIEWMAPPINGS, reach the database only through the steps
	    	// that follow.
	    	String[] tablesList = new String[] {
					"AaaUser",
					"AaaLogin",
					"AaaAccount",
					"AaaPassword",
					"AaaPasswordStatus",
					"AaaAccountStatus",
					"AaaAccPassword",
					"AaaAuthorizedRole",
					"AaaUserStatus",
					"AaaAccOwnerProfile",
					"AaaUserProperty",
					"User_TZone",
					"CONTACTDETAILS",
					"ActiveDirectoryInfo",
					"ADInfo",
					"AAARadiusConfig",
					"ITOMUserModules",
					"UserResourceView"
					};
	    	//add app manager related table to existing list of table to be downloaded.
	    	if(AppManagerAuthUtil.isAppManagerInstalled()) {
	    		// The list holds one more element than tablesList, so toArray returns a new,
	    		// larger array with APMUserRoleMapping last.
	    		ArrayList<String> tempList = new ArrayList<>(Arrays.asList(tablesList));
	    		tempList.add("APMUserRoleMapping");
	    		tablesList = tempList.toArray(tablesList);
	    	}
	        // Keys match those set in getDataForProbe. Any key can be absent: when a resync finds
	        // no missing users, only allUsersSynced is sent, userObj is null and all user steps
	        // are skipped.
	        DataObject userObj = (DataObject) reqMap.get("userDO");
	        DataObject adObj = (DataObject) reqMap.get("adDo");
	        Map<String, Object> imageMap = (Map) reqMap.get("imageMap");
	        Certificate[] trustedCerts = (Certificate[]) reqMap.get("trustedCerts");
	        DataObject customRoleObj = (DataObject) reqMap.get("rolesDO");
	        try {
	            if (userObj != null) {
	                // AD and RADIUS rows are merged in so that makeChangesInDOForProbe can filter
	                // them and the table loop below inserts them with the user tables.
	                userObj.append(adObj);
	                // Roles go first because the role names in AaaAuthorizedRole, including custom
	                // "_noc" roles, are resolved with AuthUtil.getRoleId in the next call. This
	                // also means ITOMRole CREATEDBY takes the user names as central sent them,
	                // before any probe-side rename.
	                makeChangesInRolesDOAndSynch(customRoleObj,userObj);
	                makeChangesInDOForProbe(userObj,centralUserBvIdMap);
	                for (String tableName : Arrays.asList(tablesList)) {
	                    // A fresh DataObject per table, so each table is added in its own call; a
	                    // table with no rows still triggers an add with an empty object.
	                    DataObject userInsertObj = DataAccess.constructDataObject();
	                    Iterator<Row> tableRow = userObj.getRows(tableName);
	                    while (tableRow.hasNext()) {
	                    	userInsertObj.addRow(tableRow.next());
	                    }
						DataAccess.add(userInsertObj);
						// Rows remain here only when makeChangesInDOForProbe kept them, that is
						// when the probe had no RADIUS config of its own.
						if (tableName.equals("AAARadiusConfig") && !userInsertObj.isEmpty()) {
                            NetFlowUtil.getInstance().radiusUserEnabled = true;
                        }
	                }
	                // Runs after the inserts so that the user ids exist when API keys and
	                // properties are written.
	                addUserProperties(userObj);
	                // Reloaded only after users and properties are stored, so the cache sees the
	                // new users.
	                UserCacheUtil.getInstance().reloadOpManagerAPICache();
					for(Long loginId : centralUserBvIdMap.keySet()) {
						// Central BV ids are mapped to this probe's BV ids, then linked to the
						// login id taken from the central mapping rows.
						List<Long> probeBvIds = UserScopeSyncUtil.getInstance().getCentralBVsInProbe(centralUserBvIdMap.get(loginId));
						BusinessViewUtil.getInstance().associateBVToUser(probeBvIds.toArray(new Long[probeBvIds.size()]), loginId);
					}
	            }
	            if(imageMap != null) {
	            	// Keys are user-id strings taken from central folder names; each value is the
	            	// raw image bytes.
	            	for(String userId : imageMap.keySet()) {
	                	Map<String, Object> imgMap = new HashMap<String, Object>();
	                	imgMap.put("userId", userId);
	                	imgMap.put("item", imageMap.get(userId));
	                	UserUtil.getInstance().updateUserImageinProbes(imgMap);
	                }
	            }
	           if(trustedCerts != null) {
	        	   // Certificates from the central truststore, minus aliases starting with
	        	   // "cacerts_".
	        	   OPMCertificateManager.getInstance().addTrustedCertificates(trustedCerts);
	           }
	           // Present only when the sender was an OPM or MSP central.
	           if(reqMap.containsKey("langMap")) {
	        	   Map<Long, String> usersLang = (Map)reqMap.get("langMap");
	        	   for(Long userId : usersLang.keySet()) {
	        		   Properties langProps = new Properties();
	        		   langProps.setProperty("language", usersLang.get(userId));
	        		   APIDBUtil.getInstance().setDefaultWebClientStateProps(userId, langProps);
	        	   }
	           }
	            OpManagerLogger.DISTOUT.log("Processed user management data from Central at Probe successfully", 3);
	            // Only a probe that received a full sync stores "false" as the resync setting.
	            if(NmsUtil.isOPMProbe && "true".equals(reqMap.get("allUsersSynced"))) {
	            	updateOPMEEUserResyncRequired("false");
	            }
				// On a probe, the flag follows allUsersSynced, so a map without that key leaves
				// sync incomplete; on other builds any successful call marks it complete.
				isCentralUserSyncCompleted = NmsUtil.isOPMProbe ? "true".equals(reqMap.get("allUsersSynced")) : true;
	           return true;
	        }catch(Exception e) {
	        	e.printStackTrace();
	    	return false;
	        }
	    } 
	    
	    /**
	     * Rewrites role rows from central and inserts them. Implied-role names become local role
	     * ids, every role gets the local "System" service id, and ITOMRole rows become
	     * non-editable. CREATEDBY changes from a central user id to that user's FIRST_NAME found
	     * in the received user data, or to the superadmin name when the user is not in it.
	     */
	    private void makeChangesInRolesDOAndSynch(DataObject roleDO, DataObject userDO) throws Exception {
	    	String[] roleTablesList = new String[] {
					"AAARole",
					"AAAImpliedRole",
					"ITOMRole"
					};
	    	// IMPLIEDROLE_ID arrives as a role name, set by getCustomRolesDO, and is resolved to
	    	// this server's id.
	    	Iterator<Row> itr = roleDO.getRows("AAAImpliedRole");
	    	Row roleRow = null,userRow=null,impliedRoleRow=null;
	    	while(itr != null && itr.hasNext()) {
	    		impliedRoleRow = itr.next();
	    		Long roleId = AuthUtil.getRoleId((String)impliedRoleRow.get("IMPLIEDROLE_ID"));
	    		impliedRoleRow.set("IMPLIEDROLE_ID", roleId);   		
	    	}
	    	itr = roleDO.getRows("AAARole");
	    	while(itr != null && itr.hasNext()) {
	    		roleRow = itr.next();
	    		roleRow.set("SERVICE_ID",AuthUtil.getServiceId("System"));
	    	}
	    	itr = roleDO.getRows("ITOMRole");
	    	while(itr!=null&&itr.hasNext()) {
	    		roleRow=itr.next();
	    		roleRow.set("EDITABLE",false);
	    		// CREATEDBY arrives as a user id, set by getCustomRolesDO, and is looked up among
	    		// the received AaaUser rows.
	    		Long userId = (Long)roleRow.get("CREATEDBY");
	    		Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
	    		userRow = userDO.getRow("AaaUser", crit);
	    		if(userRow!=null) {
	    			roleRow.set("CREATEDBY", (String)userRow.get("FIRST_NAME"));
	    		}else {
	    			roleRow.set("CREATEDBY", ITOMAAAUtil.getSuperAdminUserName());
	    		}
	    	}
	    	Row customRoleRow = null;	 
	    	// Inserts per role: the AAARole, AAAImpliedRole and ITOMRole rows related to each role
	    	// row go in as separate adds.
	    	Iterator<Row> customRoleRows = roleDO.getRows("AAARole");
	    	while(customRoleRows.hasNext()) {
	    		customRoleRow = customRoleRows.next();
	    		for (String tableName : Arrays.asList(roleTablesList)) {
	                DataObject userInsertObj = DataAccess.constructDataObject();
	                Iterator<Row> tableRow = roleDO.getRows(tableName,customRoleRow);
	                while (tableRow.hasNext()) {
	                	userInsertObj.addRow(tableRow.next());
	                }
	                
	                // A failing add is only logged, so the remaining tables and roles are still
	                // tried and the method itself does not fail.
	                try {
	                	DataAccess.add(userInsertObj);
	                }catch(Exception ex) {
	                	OpManagerLogger.DISTERR.log("Error : Exception during roles DO update. "+ex.getMessage(), 3);
	                }
	            }
	    	}
	    	OpManagerLogger.DISTOUT.log("Custom role data from Central were synced successfully at Probe server.", 3);
	    }
	    
	    /**
	     * Edits the received user data in place before insertion: resolves names to local ids,
	     * renames logins that clash with local ones, and removes RADIUS and AD rows the probe
	     * already has. It also collects business-view mappings into centralUserBvIdMap for the
	     * caller.
	     */
	    private void makeChangesInDOForProbe(DataObject userDO,Map<Long, List<Long>> centralUserBvIdMap) throws Exception {
	    	Row roleRow=null;
			Iterator<Row> userRolesItr = userDO.getRows("AaaAuthorizedRole");
			while(userRolesItr.hasNext()){
				roleRow = userRolesItr.next();
				// ROLE_ID holds a role name, set by getUserDO, and is replaced with the local id
				// for that name.
				Long roleId = AuthUtil.getRoleId((String)roleRow.get("ROLE_ID"));
				roleRow.set("ROLE_ID", roleId);
			}
	    	// Service and account-profile tables are each read once and then searched in memory
	    	// for every account.
	    	SelectQueryImpl serviceSq = new SelectQueryImpl(Table.getTable("AaaService"));
	    	serviceSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject serviceDO = DataAccess.get(serviceSq);
	        SelectQueryImpl accProfileSq = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
	        accProfileSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject accProfileDO = DataAccess.get(accProfileSq);
	        Iterator<Row> itr = userDO.getRows("AaaAccount");
	        while(itr.hasNext()) {
	            Row accRow = itr.next();
	            // SERVICE_ID and ACCOUNTPROFILE_ID hold names from central; each is replaced by
	            // the probe's id for the row with that NAME.
	            accRow.set("SERVICE_ID",serviceDO.getValue("AaaService","SERVICE_ID",new Criteria(Column.getColumn("AaaService", "NAME"), accRow.get("SERVICE_ID"), QueryConstants.EQUAL)));
	            Long accProfileId=(Long)accProfileDO.getValue("AaaAccAdminProfile","ACCOUNTPROFILE_ID",new Criteria(Column.getColumn("AaaAccAdminProfile", "NAME"), accRow.get("ACCOUNTPROFILE_ID"), QueryConstants.EQUAL));
	            accRow.set("ACCOUNTPROFILE_ID", accProfileId);
	            Row loginRow = userDO.getFirstRow("AaaLogin", accRow);
	            String userName = (String)loginRow.get("NAME");
	            String domainName = (String)loginRow.get("DOMAINNAME");
	            try {
	            	// If a local user already has this name and domain, the incoming login and
	            	// user become name_noc; for example, an incoming "ops" becomes "ops_noc". If
	            	// the lookup throws, the original name is kept.
	            	if(MickeyLiteUtil.getUserId(userName, domainName) != null) {
	            		userName = userName+"_noc";
	            		loginRow.set("NAME", userName);
	            		userDO.getFirstRow("AaaUser", loginRow).set("FIRST_NAME", userName);
	            	}
	            } catch(Exception e) {
	            	//do-nothing.continue with original username.
	            }
	        }
	
	        SelectQueryImpl passSq = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
	        passSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject passDO = DataAccess.get(passSq);
	        SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
	        passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject passRuleDO = DataAccess.get(passRuleSq);
	        itr = userDO.getRows("AaaPassword");
	        while(itr.hasNext()) {
	            Row passRow=itr.next();
	            // Same name-to-id swap as for accounts, for password profile and password rule.
	            Long passId = (Long)passDO.getValue("AaaPasswordProfile","PASSWDPROFILE_ID",new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), passRow.get("PASSWDPROFILE_ID"), QueryConstants.EQUAL));
	            Long passruleId = (Long)passRuleDO.getValue("AaaPasswordRule","PASSWDRULE_ID",new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), passRow.get("PASSWDRULE_ID"), QueryConstants.EQUAL));
	            passRow.set("PASSWDPROFILE_ID", passId);
	            passRow.set("PASSWDRULE_ID", passruleId);
	        }
	        itr = userDO.getRows("AAARadiusConfig");
	        // If central sent a RADIUS config and the probe already has one, all incoming RADIUS
	        // rows are dropped. The local config stays, and the NetFlowUtil flag is not set by the
	        // caller.
	        if (itr.hasNext()) {
	            DataObject radiusDO = DataAccess.get("AAARadiusConfig", (Criteria) null);
	            Row existingRadius = radiusDO != null && !radiusDO.isEmpty() ? radiusDO.getFirstRow("AAARadiusConfig") : null;
	            if (existingRadius != null) {
	                userDO.deleteRows("AAARadiusConfig", (Criteria) null);
	            }
	        }

			itr = userDO.getRows("ActiveDirectoryInfo");
			// Matches are collected first and deleted afterwards, so rows are not removed from
			// ActiveDirectoryInfo while it is being iterated.
			List<Row> existingDomainRows = new ArrayList<>();
			while(itr.hasNext()) {
				Row centralDomainRow = itr.next();
				// A domain the probe already knows, by DEFAULTDOMAIN, is dropped together with its
				// related ADInfo rows, which keeps the local AD settings.
				if(WinDomainDiscoveryUtil.getInstance().isDomainExists((String) centralDomainRow.get("DEFAULTDOMAIN"))) {
					existingDomainRows.add(centralDomainRow);
				}
			}
			for(Row domainRow :existingDomainRows) {
	            userDO.deleteRows("ActiveDirectoryInfo", domainRow);
	            userDO.deleteRows("ADInfo", domainRow);
	        }
			// These rows exist only when the sender was an OPM central, because only then does
			// getUserDO join this table.
			itr = userDO.getRows("USERTOBUSINESSVIEWMAPPINGS");
	        while(itr.hasNext()) {
	        	Row bvMapRow = itr.next();
	        	Long loginId = (Long) bvMapRow.get("LOGIN_ID");
	        	Long bvId = (Long) bvMapRow.get("BV_ID");
	        	// Groups BV ids by login; for example, rows (5,10) and (5,11) give {5=[10,11]}.
	        	if(!centralUserBvIdMap.containsKey(loginId)) { 
	        		centralUserBvIdMap.put(loginId, new ArrayList<>());
	        	}
	        	centralUserBvIdMap.get(loginId).add(bvId);
	        }
	    }
	    
	    /**
	     * For each incoming user: creates an API key if none exists, adds CENTRAL_USER=true and
	     * sets LOGIN_ALLOWED. LOGIN_ALLOWED is "true" only when central sent PROBE_LOGIN_OPT "-1";
	     * otherwise the user is set to EXPIRED.
	     */
	    private void addUserProperties(DataObject userObj) throws Exception {
	    	DataObject userInsertObj = DataAccess.constructDataObject();
	        Iterator<Row> itr = userObj.getRows("AaaUser");
	        APIKeyGenerator api=new APIKeyGenerator();
	        while(itr.hasNext()) {
	            Long userId = (Long)itr.next().get("USER_ID");
	            if(!api.isAPIKeyExists(userId)) {
	                api.generateAPIKey(userId, -1L);
	            }
	            Row userProp = new Row("AaaUserProperty");
	            userProp.set("USER_ID", userId);
	            userProp.set("PROP_NAME", "CENTRAL_USER");
	            userProp.set("PROP_VALUE", "true");
	            userInsertObj.addRow(userProp);
	            Row loginProp = new Row("AaaUserProperty");
	            loginProp.set("USER_ID", userId);
	            loginProp.set("PROP_NAME", "LOGIN_ALLOWED");
	            Criteria userCrit = new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL);
	            userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "PROBE_LOGIN_OPT", QueryConstants.EQUAL));
	            Row centralProp = userObj.getRow("AaaUserProperty",userCrit);
	            // A missing PROBE_LOGIN_OPT counts as "0", so that user is expired and gets
	            // LOGIN_ALLOWED false.
	            String propVal = centralProp != null ?(String)centralProp.get("PROP_VALUE") : "0"; 
	            if(!propVal.equals("-1")) {
	                UserUtil.getInstance().updateUserStatus(userId, "EXPIRED");
	                loginProp.set("PROP_VALUE", "false");
	            } else {
	                loginProp.set("PROP_VALUE", "true");
	            }
	            userInsertObj.addRow(loginProp);
	            if(centralProp != null) {
	                // The PROBE_LOGIN_OPT row was already inserted with the AaaUserProperty table,
	                // so it is removed from the database once it has been turned into
	                // LOGIN_ALLOWED.
	                DataAccess.delete(centralProp);
	            }
	        }
	        // All new property rows go in with one add, after the loop. getAllUserIds(true) later
	        // relies on the CENTRAL_USER rows added here.
	        DataAccess.add(userInsertObj);
	    }
	    
	    /**
	     * Central side: builds the transport object for one probe. With no missingUserIds, all
	     * qualifying users are sent; otherwise only those ids are sent. Returns null if any step
	     * throws.
	     */
	    public com.me.opmanager.extranet.remote.communication.fw.DataObject getDataForProbe(String regionID, Long... missingUserIds) {
	    	OpManagerLogger.DISTOUT.log("Processing data to be sent from Central for Probe : "+regionID, 3);
	        HashMap<String, Object> reqMap = new HashMap<String, Object>();
	        try {
	        	 reqMap.put("userDO", getUserDO(regionID, missingUserIds));
	        	 if(NmsUtil.isOPMCentral) {
	        		 // An OPM central always marks the set as complete, including missing-user
	        		 // sends from getResyncDOforProbes; the probe then sets its sync flag from
	        		 // this value.
	        		 reqMap.put("allUsersSynced", "true");
	        	 }
	             reqMap.put("adDo", getADDO());
	             reqMap.put("imageMap", getProfileImgMap());
	             reqMap.put("trustedCerts", getTrustedCerts());
	             reqMap.put("rolesDO", getCustomRolesDO());
	             if(NmsUtil.isOPMCentral || NmsUtil.isMSPCentral) {
	            	 // Language entries are limited to the same missing ids, or cover all users
	            	 // when none are given.
	            	 reqMap.put("langMap", getUserLangDetails(missingUserIds));
	             }
	             OpManagerLogger.DISTOUT.log("Processed data to be sent from Central successfully for Probe "+regionID, 3);
	             return DataObjectUtil.getDataObject(reqMap);
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
			return null;
	    }
	    
	    /**
	     * Reads users with their accounts, passwords, roles, status, properties, timezone and
	     * modules, then swaps local ids for names. Inner joins mean a user missing any of those
	     * rows is not sent. Contact details, APM role mapping, resource views and BV mappings are
	     * optional left joins.
	     */
	    private DataObject getUserDO(String regionID, Long... missingUserIds) throws Exception {	      
	        SelectQuery userSq = new SelectQueryImpl(Table.getTable("AaaLogin"));
	        userSq.addJoin(new Join("AaaLogin", "AaaAccount",        new String[]{"LOGIN_ID"},       new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaAccount", "AaaAccountStatus",    new String[]{"ACCOUNT_ID"},   new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole",   new String[]{"ACCOUNT_ID"},   new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaAccount", "AaaAccPassword",      new String[]{"ACCOUNT_ID"},   new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaAccount", "AaaAccOwnerProfile",  new String[]{"ACCOUNT_ID"},   new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaAccPassword", "AaaPassword",     new String[]{"PASSWORD_ID"},  new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaPassword", "AaaPasswordStatus",  new String[]{"PASSWORD_ID"},  new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaLogin", "AaaUser",               new String[]{"USER_ID"},      new String[]{"USER_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaUser", "AaaUserStatus",          new String[]{"USER_ID"},      new String[]{"USER_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaUser", "AaaUserProperty",        new String[]{"USER_ID"},      new String[]{"USER_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaUser", "User_TZone",             new String[]{"USER_ID"},      new String[]{"USER_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaUser", "ITOMUserModules",        new String[]{"USER_ID"},      new String[]{"USER_ID"}, Join.INNER_JOIN));
	        userSq.addJoin(new Join("AaaUser", "CONTACTDETAILS",         new String[]{"USER_ID"},      new String[]{"USERID"},  Join.LEFT_JOIN));
		    if(AppManagerAuthUtil.isAppManagerInstalled()) {
		    	userSq.addJoin(new Join("AaaLogin", "APMUserRoleMapping",        new String[]{"LOGIN_ID"},     new String[]{"LOGIN_ID"},   Join.LEFT_JOIN));
		    }
	        if(NmsUtil.isOPMCentral) {
	        	userSq.addJoin(new Join("AaaUser", "UserResourceView",       new String[]{"USER_ID"},      new String[]{"USER_ID"}, Join.LEFT_JOIN));
	        	userSq.addJoin(new Join("AaaLogin", "USERTOBUSINESSVIEWMAPPINGS",        new String[]{"LOGIN_ID"},     new String[]{"LOGIN_ID"},   Join.LEFT_JOIN));
	        }
	        
	        // Only AUTH_METHOD and PROBE_LOGIN_OPT properties are sent, and because the property
	        // join is inner, a user with neither property is left out.
	        Criteria userPropCrit = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), Arrays.asList("AUTH_METHOD", "PROBE_LOGIN_OPT").toArray(), QueryConstants.IN);
	        userSq.setCriteria(userPropCrit);
	        
	        // An empty varargs array means no id filter; otherwise the id filter is ANDed with the
	        // property filter.
	        if (missingUserIds.length > 0) {
	        	OpManagerLogger.DISTOUT.log("Constructing user's data at Central for missing user's in Probe server : "+regionID, 3);
	            userSq.setCriteria(userSq.getCriteria().and(new Criteria(new Column("AaaUser", "USER_ID"), missingUserIds, QueryConstants.IN)));
	        }    
	        userSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject userDO = DataAccess.get(userSq);
	
	        // The superadmin's FIRST_NAME and login NAME are sent with "_noc" added; a superadmin
	        // named X arrives on the probe as X_noc.
	        Row adminUserRow = userDO.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ITOMAAAUtil.getSuperAdminUserName(), QueryConstants.EQUAL,false));
	        if (adminUserRow != null) {
	            adminUserRow.set("FIRST_NAME", adminUserRow.get("FIRST_NAME")+"_noc");
	            userDO.updateRow(adminUserRow);
	        }
	        Row adminLoginRow = userDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), ITOMAAAUtil.getSuperAdminUserName(), QueryConstants.EQUAL,false));
	        if (adminLoginRow != null) {
	            adminLoginRow.set("NAME", adminLoginRow.get("NAME")+"_noc");
	            userDO.updateRow(adminLoginRow);
	        }
	        // ROLE_ID is replaced by the role's NAME so that the probe can map it to its own id.
	        // Custom roles get "_noc", matching the names produced by getCustomRolesDO. On an MSP
	        // central, the name is then passed through getMSPProbeRoles.
	        Iterator<Row> roleRows = userDO.getRows("AaaAuthorizedRole");
	        SelectQueryImpl rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
	        rolesSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject rolesDO = DataAccess.get(rolesSq);
	        while(roleRows != null && roleRows.hasNext()) {
	            Row roleRow = roleRows.next();
	            Long roleId = (Long)roleRow.get("ROLE_ID");
	            String roleName = (String)rolesDO.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "ROLE_ID"), roleId, QueryConstants.EQUAL)).get("NAME");
	            if (ITOMAAAUtil.isCustomRole(roleName)) {
	                roleName = roleName + "_noc";
				}
	            if(NmsUtil.isMSPCentral) {
	            	roleName = ITOMAAAUtil.getMSPProbeRoles(roleName);
	            }
	            roleRow.set("ROLE_ID", roleName);
	        }

			Map<Long, List<Long>> userCustMap = new HashMap<>();
			Long custId = null;
			// The first customer whose probe name equals regionID is chosen; custId stays null
			// when none matches.
			if(NmsUtil.isMSPCentral) {
			    	MSPUtil.getInstance().loadCustomerVsProbeName();
			    	for (Long custKey : MSPUtil.getInstance().customerVsProbeMap.keySet()) {
			    		String probeName = MSPUtil.getInstance().customerVsProbeMap.get(custKey);
			    		if(regionID.equals(probeName)){
			    			custId = custKey;
			    			break;
			    		}
			    	}
			    	userCustMap = MSPUtil.getInstance().getUserCustomerMap();
			}

	        Iterator<Row> userRows = userDO.getRows("AaaUser");
	        while(userRows != null && userRows.hasNext()) {
	            Row userRow = userRows.next();
	            String description = (String)userRow.get("DESCRIPTION");
	            Long userId = (Long)userRow.get("USER_ID");
	            if(NmsUtil.isMSPCentral) {
	            	if(userCustMap.containsKey(userId)) {
	            		List<Long> custList = userCustMap.get(userId);
						// A user gets PROBE_LOGIN_OPT "-1", which the probe turns into
						// LOGIN_ALLOWED true, if their customer list holds -1 and they are not the
						// superadmin, or if it holds this probe's customer.
						if((custList.contains(-1L) && !userId.equals(ITOMAAAUtil.getSuperAdminUserId()))
								|| (custId != null && custList.contains(custId))) {
							Row userProp = new Row("AaaUserProperty");
		                    userProp.set("USER_ID", userId);
		                    userProp.set("PROP_NAME", "PROBE_LOGIN_OPT");
		                    userProp.set("PROP_VALUE", "-1");
		                    userDO.addRow(userProp);
						}
	            	}
	            	// For a non-custom description containing a space, only the second word is
	            	// kept; for example, "a b c" becomes "b".
	            	if(!ITOMAAAUtil.isCustomRole(description) && description.contains(" ")) {
	            		userRow.set("DESCRIPTION", description.split(" ")[1]);
	            	}
	            }
	            // Checks the description as read from the row, so a custom-role description gets
	            // "_noc" just like its role name.
	            if (ITOMAAAUtil.isCustomRole(description)) {
	                description = description + "_noc";
	                userRow.set("DESCRIPTION", description);
	            }
	        }
	        
	        SelectQueryImpl serviceSq = new SelectQueryImpl(Table.getTable("AaaService"));
	        serviceSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject serviceDO = DataAccess.get(serviceSq);
	        SelectQueryImpl accProfileSq = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
	        accProfileSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject accProfileDO = DataAccess.get(accProfileSq);
	        // Reverse of the probe-side lookup: SERVICE_ID and ACCOUNTPROFILE_ID are replaced by
	        // the matching NAME values.
	        Iterator<Row> itr = userDO.getRows("AaaAccount");
	        while(itr != null && itr.hasNext()) {
	            Row accRow = itr.next();
	            Long serviceId=(Long)accRow.get("SERVICE_ID");
	            String accProfileId=(String)accProfileDO.getValue("AaaAccAdminProfile","NAME",new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), accRow.get("ACCOUNTPROFILE_ID"), QueryConstants.EQUAL));
	            accRow.set("ACCOUNTPROFILE_ID", accProfileId);
	            accRow.set("SERVICE_ID",serviceDO.getValue("AaaService","NAME",new Criteria(Column.getColumn("AaaService", "SERVICE_ID"), serviceId, QueryConstants.EQUAL)));
	            userDO.updateRow(accRow);
	        }
	
	        SelectQueryImpl passSq = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
	        passSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject passDO = DataAccess.get(passSq);
	        SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
	        passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject passRuleDO = DataAccess.get(passRuleSq);
	        // Password profile and rule ids are replaced by their names, for the probe to resolve
	        // back.
	        itr = userDO.getRows("AaaPassword");
	        while(itr != null && itr.hasNext()) {
	            Row passRow=itr.next();
	            String passId = (String)passDO.getValue("AaaPasswordProfile","NAME",new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"), passRow.get("PASSWDPROFILE_ID"), QueryConstants.EQUAL));
	            String passruleId = (String)passRuleDO.getValue("AaaPasswordRule","NAME",new Criteria(Column.getColumn("AaaPasswordRule", "PASSWDRULE_ID"), passRow.get("PASSWDRULE_ID"), QueryConstants.EQUAL));
	            passRow.set("PASSWDPROFILE_ID", passId);
	            passRow.set("PASSWDRULE_ID", passruleId);
	            userDO.updateRow(passRow);
	        }
	        OpManagerLogger.DISTOUT.log("User's data constructed successfully at Central. Number of users : "+userDO.size("AaaUser"), 3);
	        return userDO;
	    }
	
	    /**
	     * Reads AD settings joined with their domain info. Auto-login is switched off, and its
	     * login type and privilege cleared, before sending. The whole RADIUS config is then
	     * appended to the same object.
	     */
	    private DataObject getADDO() throws Exception {
	        SelectQuery adSq = new SelectQueryImpl(Table.getTable("ADInfo"));
	        adSq.addJoin(new Join("ADInfo", "ActiveDirectoryInfo", new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.INNER_JOIN));
	        adSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject adDO = DataAccess.get(adSq);
	        Iterator<Row> itr = adDO.getRows("ADInfo");
	        while(itr.hasNext()) {
	            Row adRow = itr.next();
	            if((Boolean) adRow.get("AUTOLOGIN")) {
	                adRow.set("AUTOLOGIN", Boolean.valueOf(false));
	                adRow.set("LOGINTYPE", null);
	                adRow.set("ALLUSERPRIVILEGE", null);
	                adDO.updateRow(adRow);
	            }
	        }
	        SelectQuery radiusSq = new SelectQueryImpl(Table.getTable("AAARadiusConfig"));
	        radiusSq.addSelectColumn(Column.getColumn(null, "*"));
	        adDO.append(DataAccess.get(radiusSq));
	        return adDO;
	    }
	    
	    /**
	     * Returns every truststore certificate whose alias does not start with "cacerts_". On an
	     * error, whatever was collected so far is returned, so the result may be empty but is
	     * never null.
	     */
	    private Certificate[] getTrustedCerts () {
	    	OPMCertificateManager certManager = OPMCertificateManager.getInstance();
	    	List<Certificate> certs = new ArrayList();
	    	
	    	try {
				OPMKeystore opmTruststore = new OPMKeystore(certManager.getTrustStorePath(), certManager.getTrustStorePass());
				Enumeration<String> aliases = opmTruststore.getAliases();
				while(aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					if(!alias.startsWith("cacerts_")) {
						certs.add(opmTruststore.getCertificate(alias));
					}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	return certs.toArray(new Certificate[0]);
	    }
	
	    /**
	     * Each numeric subfolder of USERS_DIR is taken as a user id; if it holds userprofile.png,
	     * the whole file is read into the map. Returns an empty map when USERS_DIR does not exist.
	     */
	    private  Map<String, Object> getProfileImgMap() throws Exception {
	    	Map<String, Object> imageMap = new HashMap<String, Object>();
		    File fileStorPath = new  File(FileConstants.USERS_DIR);	
		    if(!fileStorPath.exists())
		    {
		    	return imageMap;
		    }
		    for (final File fileEntry : fileStorPath.listFiles()) {
		        if (fileEntry.isDirectory()) {
		        	String userId = fileEntry.getName();
		        	if(StringUtils.isNumeric(userId)) {
		        		// The folder path is USERS_DIR joined directly to the id, with no
		        		// separator added between them.
		        		String folderStoragePath = FileConstants.USERS_DIR + userId;
		        		File imgStorPath =new File(folderStoragePath + File.separator + "userprofile.png");
		        		if (imgStorPath.exists())
				        {
		        			byte[] bFile = Files.readAllBytes(imgStorPath.toPath()); 
		        			imageMap.put(userId, bFile);
		        		}
		        	}
		        }		        	      
		    }
		    return imageMap;
		}
	
	    /**
	     * Selects roles whose ITOMRole CREATEDBY is not "System"; the inner join with
	     * AAAImpliedRole also drops roles that have no implied roles.
	     */
	    private DataObject getCustomRolesDO() throws Exception {
	    	SelectQuery customRoles = new SelectQueryImpl(Table.getTable("AAARole"));
	    	customRoles.addJoin(new Join("AAARole", "ITOMRole",      new String[]{"ROLE_ID"},   new String[]{"ROLE_ID"}, Join.INNER_JOIN));
	    	customRoles.addJoin(new Join("AAARole", "AAAImpliedRole",  new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
	    	Criteria criteria = new Criteria(Column.getColumn("ITOMRole", "CREATEDBY"), "System", QueryConstants.NOT_EQUAL);
	    	customRoles.setCriteria(criteria);
	        customRoles.addSelectColumn(Column.getColumn(null, "*"));
	        
	        DataObject customRolesDO = DataAccess.get(customRoles);
	        SelectQueryImpl rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
	        rolesSq.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject rolesDO = DataAccess.get(rolesSq);
	        
	        Iterator<Row> impliedRows = customRolesDO.getRows("AAAImpliedRole");
	        while(impliedRows != null && impliedRows.hasNext()) {
	            Row impliedRow = impliedRows.next();
	            Long permissionId = (Long)impliedRow.get("IMPLIEDROLE_ID");
	            // Implied-role ids become role names, looked up in the full AAARole table, because
	            // the probe resolves them by name.
	            impliedRow.set("IMPLIEDROLE_ID", rolesDO.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "ROLE_ID"), permissionId, QueryConstants.EQUAL)).get("NAME"));
	            customRolesDO.updateRow(impliedRow);
	        }
	        
	        Iterator<Row> roleRows = customRolesDO.getRows("AAARole");
	        while(roleRows != null && roleRows.hasNext()) {
	            Row roleRow = roleRows.next();
	            String roleName = (String)roleRow.get("NAME");
	            // Custom roles get "_noc", and CREATEDBY changes from a user name to that user's
	            // id, or the superadmin id if not found. The probe turns the id back into a name
	            // from the user data.
	            if (ITOMAAAUtil.isCustomRole(roleName)) {
	                roleRow.set("NAME", roleName+"_noc");
	                customRolesDO.updateRow(roleRow);
	                Row itomRoleRow = customRolesDO.getFirstRow("ITOMRole", roleRow);
	                String userName = (String)itomRoleRow.get("CREATEDBY");
	                Long createdUserId = MickeyLiteUtil.getUserId(userName);
	                itomRoleRow.set("CREATEDBY",createdUserId!=null?createdUserId:ITOMAAAUtil.getSuperAdminUserId());
	                customRolesDO.updateRow(itomRoleRow);
	            }
	        }
	        return customRolesDO;
	    }
	
	    /**
	     * The left join gives every selected user an entry. Users without a LANGUAGE row get the
	     * server default built as language_country, for example "en" and "US" give "en_US".
	     */
	    public Map<Long, String> getUserLangDetails( Long... missingUserIds ) throws Exception {
	    	Map<Long, String> userLangData = new HashMap<>();
	    	SelectQuery langData = new SelectQueryImpl(Table.getTable("AaaUser"));
	    	langData.addJoin(new Join("AaaUser", "USERWEBCLIENTSTATEPROPS", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
	    	langData.addSelectColumn(Column.getColumn(null, "*"));
	    	if (missingUserIds.length > 0) {
	    		langData.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"), missingUserIds, QueryConstants.IN));
	    	}
	    	DataObject langDO = DataAccess.get(langData);
	    	Iterator<Row> userLangRows = langDO.getRows("AaaUser");
	    	while(userLangRows.hasNext()) {
	    		Row userRow = userLangRows.next();
	    		long userId = (Long) userRow.get("USER_ID");
	    		Row langRow = langDO.getRow("USERWEBCLIENTSTATEPROPS", userRow);
	    		String userLang = langRow != null ? (String) langRow.get("LANGUAGE") : NmsUtil.language+"_"+NmsUtil.country;
	    		userLangData.put(userId, userLang);
	    	}
			return userLangData;
	    }
	    /**
	     * Logs when the flag is false, because new user-management requests are then ignored until
	     * a sync completes.
	     */
	    public boolean isCentralUserSyncCompleted() {
	    	if(!isCentralUserSyncCompleted) {
	    		OpManagerLogger.printLog(1,"New UserMgmnt DO requests will be ignored. User's sync will be initiated after communication.");
	    	}
	    	return isCentralUserSyncCompleted;
	    }
	    /**
	     * Every AaaUser id, not only those synced from central.
	     */
	    public List<Long> getAllUserIds() {
	    	return getAllUserIds(false);
	    }
	    
	    public List<Long> getAllUserIds(boolean isCentralSyncedUsers) {
	        List<Long> userIds = new ArrayList<Long>();
	        try {
	            SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
	            // Restricts the ids to users carrying the CENTRAL_USER property written by
	            // addUserProperties.
	            if(isCentralSyncedUsers) {
	            	sq.addJoin(new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
	            	sq.setCriteria(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "CENTRAL_USER", QueryConstants.EQUAL));
	            }
	            sq.addSelectColumn(Column.getColumn(null, "*"));
	            DataObject userData = DataAccess.get(sq);
	        
	            if (userData != null && !userData.isEmpty()) {
	                Iterator<Row> userRows = userData.getRows("AaaUser");
	                while(userRows.hasNext()) {
	                	Row userRow = userRows.next();
	                	userIds.add((Long)userRow.get("USER_ID"));
	                }
	            }
	        }catch(Exception ex) {
	        	ex.printStackTrace();
	        }
	        return userIds;
	    }
	 
	   /**
	    * Returns the cached value if set. Otherwise it reads SystemSettings and caches either the
	    * stored value or "true" when no row exists; nothing is written in that case. After an
	    * exception the cache stays empty, so the next call queries again.
	    */
	   public String isOPMEEUserResyncRequired(){
		   if(isOPMEEUserResyncRequired != null && !isOPMEEUserResyncRequired.isEmpty() ) {
			   return isOPMEEUserResyncRequired;
		   }
				try{	
					DataObject systemSettingsDO = DataAccess.get("SystemSettings", new Criteria(Column.getColumn("SystemSettings","PROPNAME"),"isOPMEEUserResyncRequired", QueryConstants.EQUAL));
					if(systemSettingsDO != null && !systemSettingsDO.isEmpty() ) {
						Row row = systemSettingsDO.getRow("SystemSettings");
					 	isOPMEEUserResyncRequired = (String)row.get("PROPVAL");
					}
					else {
						isOPMEEUserResyncRequired = "true";
					}
				}catch(Exception e){
					OpManagerLogger.DISTERR.log("Exception occurred while fetching system settings "+e.getMessage(), 3);
				}
				return isOPMEEUserResyncRequired;  
	}
	   /**
	    * Returns early when the cache already equals currentStatus. Otherwise a row is written
	    * only when SystemSettings has none for this name, and only then is the cache updated. When
	    * a row already exists, neither the database nor the cache changes.
	    */
	   private void updateOPMEEUserResyncRequired(String currentStatus){
		   if(isOPMEEUserResyncRequired != null && !isOPMEEUserResyncRequired.isEmpty() ) {
			   if(isOPMEEUserResyncRequired.equals(currentStatus)) {
				   return;
			   }
		   }
			   try{	
					DataObject systemSettingsDO = DataAccess.get("SystemSettings", new Criteria(Column.getColumn("SystemSettings","PROPNAME"), "isOPMEEUserResyncRequired", QueryConstants.EQUAL));
					if(systemSettingsDO != null && systemSettingsDO.isEmpty() ) {
						Long currentTime = System.currentTimeMillis();
					 	Row row = new Row("SystemSettings");
					    row.set("PROPNAME", "isOPMEEUserResyncRequired");
					    row.set("PROPVAL", currentStatus);
					    systemSettingsDO.addRow(row);
					    DataAccess.add(systemSettingsDO);					    
					    isOPMEEUserResyncRequired = currentStatus;
					}
									
				}catch(Exception e){
					OpManagerLogger.DISTERR.log("Exception occurred while updating system settings "+e.getMessage(), 3);
				}
		   }
	   /**
	    * resyncUsersData lists, comma-separated, the user ids the probe already has. For example,
	    * "3,7" against central users [3,7,9] sends user 9 only. When nothing is missing, only
	    * allUsersSynced is sent, and the probe skips the user steps but still marks sync complete.
	    */
	   public com.me.opmanager.extranet.remote.communication.fw.DataObject getResyncDOforProbes(String regionID, String resyncUsersData){
		   com.me.opmanager.extranet.remote.communication.fw.DataObject centralUserDO = null;
		   try {
			   // A non-numeric entry, or an empty string, throws here; it is caught below and null
			   // is returned.
			   List<Long> probeSyncedUsers = Arrays.stream(resyncUsersData.split(",")).map(Long::valueOf).collect(Collectors.toList());
			   List<Long> centralUsers = getAllUserIds();
			   // CollectionUtils.removeAll keeps the central ids that are absent from the probe's
			   // list.
			   List<Long> missingUserIds = new ArrayList<Long>(CollectionUtils.removeAll(centralUsers, probeSyncedUsers));
			   if(!missingUserIds.isEmpty()) {
				   OpManagerLogger.DISTOUT.log("Few users were missing in Central. Constructing missing user's data in Central.",1);
				   centralUserDO = getDataForProbe(regionID, missingUserIds.toArray(new Long[missingUserIds.size()]));
			   }
			   else {
				   OpManagerLogger.DISTOUT.log("Users from Central were already available in Probe.",1);
				   HashMap<String, Object> reqMap = new HashMap<String, Object>();
				   reqMap.put("allUsersSynced", "true");
				   centralUserDO = DataObjectUtil.getDataObject(reqMap);
			   }
		   } catch(Exception ex) {
			   ex.printStackTrace();
		   }
		   return centralUserDO;
	   }
}
