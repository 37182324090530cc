/*
 * Pushes local users, license state, mail and proxy settings and Windows application data to the
 * APM server over HTTP, and reads monitors, reports, license and user details back from it for the
 * UI. User sync reads the AAA login tables joined to ITOMUserModules in getRegisteredUsers, turns
 * each row into role, mail, name and status properties, and hands them to addModifyUserDetails,
 * which tries an add and falls back to an update. Outbound calls go through getAPIResponse, using
 * the plugin's own credentials, or getAPIResponseUsingUserToken, using the calling user's token,
 * and callers treat the response code 4000 as success. initiateSync needs the APM certificate
 * trusted before any request, then pushes users, then applies the license. Shared state is the
 * static configDetails flag cache and the instance counter devCount, which the application scan's
 * worker threads read.
 */
package com.adventnet.me.appmanager;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;
import HTTPClient.URI;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.oauth.OAuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerRequestUtil {

	/**
	 * Maps audit message keys to operation ids. Values are appended to "" before storing, so a key
	 * missing from the map is recorded as the text "null".
	 */
	private  static Map auditOperations = OpManagerServerUtil.auditOperations;
	/**
	 * Holds the pushMailServerConfiguration and pushProxyServerConfiguration flags from APM. It
	 * stays null until a fetch returns 4000, and nothing in this class resets it afterwards, so
	 * the flags are read from APM once and then reused.
	 */
	private static Map configDetails = null;
		
	/**
	 * Gets the users enabled for the APM module from the AAA tables
	 * and stores them in an ArrayList object.
	 * @return ArrayList
	 */
	public ArrayList<Properties> getRegisteredUsers(HttpServletRequest request) {
		// Passes a null domain, so getRegisteredUsers applies no domain filter and returns APM
		// users from every domain.
		return getRegisteredUsers(request, null);
	}
	
	/**
	 * Builds a map from each contact's USERID to its EMAILID, skipping rows whose email is null. A
	 * repeated USERID keeps the last row read. Any query failure is swallowed and returns whatever
	 * was collected, possibly an empty map. The keys are looked up in getRegisteredUsers with
	 * LOGIN_ID.toString(), so both sides must use the same textual id.
	 */
	public Properties getUserContactEmail() {
		ResultSet rs = null;
		Properties toRet = new Properties();
		try {
			String query = "Select USERID,EMAILID from ContactDetails";
			rs = NmsUtil.relapi.query(query);
			while (rs.next()) {
				if (rs.getString(2) != null) {
					toRet.setProperty(rs.getString(1), rs.getString(2));
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
		}
		return toRet;
	}
	
	/**
	 * Returns one Properties per user to sync, with the keys role, mailid, username and
	 * userStatus. APM-enabled users also get a delegated key. Users not enabled for APM are only
	 * included on a fresh start, and otherwise may be deleted from APM. Any exception stops the
	 * scan and returns the users collected so far.
	 */
	public ArrayList<Properties> getRegisteredUsers(HttpServletRequest request, String domainName) {

		ArrayList<Properties> userList = new ArrayList<Properties>();
		// Fetches every APM user's privilege and permission once, before the loop, so a single
		// HTTP call covers all rows. The map is keyed by user name. It is null when the list call
		// returned an empty body.
		HashMap apmUserMap =  getAPMUserDetails("");
        // The FirstStart request parameter decides whether users not enabled for APM are also
        // synced, as OPERATOR.
        String freshStart = request.getParameter("FirstStart");
		try {
			Properties mailIds = getUserContactEmail();
			List tables = new ArrayList();
			tables.add("AaaLogin");
			tables.add("AaaUser");
			tables.add("AaaAccount");
			tables.add("AaaAuthorizedRole");
			tables.add("AaaAccountStatus");
			tables.add("ITOMUserModules");
			// Only logins whose ITOMUserModules row is for the APM module are loaded. The domain
			// filter is skipped for null, "NULL" and "-", which the code treats as "no domain".
			Criteria crit = new Criteria(new Column("ITOMUserModules", "MODULE"), "APM", QueryConstants.EQUAL);
			if(domainName!=null && !"NULL".equals(domainName) && !"-".equals(domainName)){
				Criteria crit1 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
				crit = crit.and(crit1); 
			}
			// Loads the rows of every listed table that relate to the matching logins.
			// getFirstRow(table, row) below then walks from a login row to its user, account,
			// status and module rows.
			DataObject dObj = DataAccess.get(tables, crit);
			OpManagerLogger.printLog(4, "AppManager: getRegisteredUsers() DataObject :"+dObj);

			Iterator<Row> itr = dObj.getRows("AaaLogin");
			while (itr.hasNext()) {
				Properties userProp = new Properties();
				Row r = itr.next();
				Row userRow = dObj.getFirstRow("AaaUser", r);
				Row accRow = dObj.getFirstRow("AaaAccount", r);
				dObj.getFirstRow("AaaAuthorizedRole", accRow);
				Row accStatusRow = dObj.getFirstRow("AaaAccountStatus", accRow);
				Row userModulesRow = dObj.getFirstRow("ITOMUserModules", userRow);

				String userName = (String) r.get("NAME");
                String userId 	= r.get("LOGIN_ID").toString();
                boolean isAPMEnabled = (boolean) userModulesRow.get("IS_ENABLED");
                if(r.get("DOMAINNAME")!=null){
                	String domain = r.get("DOMAINNAME").toString();
					if(!"-".equals(domain)){
						userName = r.get("DOMAINNAME").toString() + "\\" + userName;
					}
				}
				// Privileges stored locally for this login id take precedence over the ones APM
				// reports for the same user name.
				HashMap privMap = AppManagerAuthUtil.getPrivilegeDetails((Long) r.get("LOGIN_ID"));
                // Falls back to an empty map when APM does not know the user, so the emptiness
                // checks below never dereference null.
                Map userMap = ((apmUserMap != null) && (!apmUserMap.isEmpty()) && (apmUserMap.get(userName) != null)) ? ((HashMap) apmUserMap.get(userName)) : (new HashMap());
                // The account STATUS text is sent as userStatus. addModifyUserDetails turns
                // EXPIRED into InActive and any other non-empty value into Active.
                String isLoginAllowed =accStatusRow.get("STATUS").toString();
                if(isAPMEnabled) {
                	// Users default to OPERATOR. The super admin becomes ADMIN, and either default
                	// is overridden when privilege data exists.
                	String role = "OPERATOR";                	 
					if(ITOMAAAUtil.getSuperAdminUserName().equals(userName)) {
						role = "ADMIN";
					}
					String apmPrivilege = "";
					String apmPermission = "";
					// The role comes from a privilege and permission pair, taken from local data
					// first and from APM's record second. getAPMRole may return "Delegated", which
					// is unfolded further down.
					if ((privMap != null) && (!privMap.isEmpty())) {
						apmPrivilege = (String) privMap.get("apmUserPrivilege");
						apmPermission = (String) privMap.get("apmUserPermission");
						role = AppManagerAuthUtil.getAPMRole(apmPrivilege, apmPermission);
					}
					else {
						if ((userMap != null) && (!userMap.isEmpty())) {
							apmPrivilege = (String) userMap.get("apmUserPrivilege");
							apmPermission = (String) userMap.get("apmUserPermission");
							role = AppManagerAuthUtil.getAPMRole(apmPrivilege, apmPermission);
						}
					}
					// On a probe, central users are forced to OPERATOR when the APM server type is
					// NORM, or when they would be delegated, central user sync has finished, APM
					// does not yet know them and local privileges exist. In the NORM case their
					// status also becomes EXPIRED, so APM receives InActive.
					boolean isAPMProf=  "NORM".equals(AppManagerAuthUtil.apmServerType);
					if(NmsUtil.isOPMProbe && (isAPMProf || ("Delegated".equals(role) && DownloadUserMgmntDOUtil.getInstance().isCentralUserSyncCompleted() && !apmUserMap.containsKey(userName) && (privMap != null && !privMap.isEmpty())  ))){
				     boolean isCentralUser = UserUtil.getInstance().isCentralUser(Long.parseLong(userId));
					 if(isCentralUser){
							   role = "OPERATOR";
							   if(isAPMProf) 
							   isLoginAllowed = "EXPIRED";
					     }
				    }
					 // "Delegated" is not sent as a role. It becomes ADMIN plus delegated=true,
					 // which addModifyUserDetails forwards as delegatedadmin.
					 if("Delegated".equals(role)){
						 role = "ADMIN";
						 userProp.setProperty("delegated", "true");
					 }else{
						 userProp.setProperty("delegated", "false");
					 }
					userProp.setProperty("role", role);
					userProp.setProperty("mailid", AppManagerRequestUtil.removeNull(mailIds.getProperty(userId)));
					userProp.setProperty("username", userName);
					userProp.setProperty("userStatus", isLoginAllowed);
					userList.add(userProp);
				}else if(!isAPMEnabled && CommonUtil.ACTUAL_PLUGIN_BUILD_NO >= 16100 && "true".equals(freshStart)){
					OpManagerLogger.printLog(1, "AppManager: Existing APM not enabled Users sync during freshStart :::");
					userProp.setProperty("role", "OPERATOR");
					userProp.setProperty("mailid", AppManagerRequestUtil.removeNull(mailIds.getProperty(userId)));
					userProp.setProperty("username", userName);
					userProp.setProperty("userStatus", isLoginAllowed);
					userList.add(userProp);
				}else if(!isAPMEnabled && userMap!= null && !userMap.isEmpty()){
					if(UserUtil.getInstance().isIntfGroupUser((Long) r.get("LOGIN_ID"))){
						OpManagerLogger.printLog(1, "AppManager: Deleting users modified as Inftgroup users which synced already as a normal user:::"+userName);
						deleteUser(userName);
	                    DataAccess.delete(new Criteria(new Column("APMUserRoleMapping", "LOGIN_ID"), userId, QueryConstants.EQUAL));
					}
				}
			}
			
			// Logs copies of the entries with the mail ids removed. The list returned to the
			// caller still contains them.
			OpManagerLogger.printLog(1,"AppManager: getRegisteredUsers() Users :"+ removeSensitiveValuesfromUserList(userList));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return userList;
	}

	/**
	 * Returns shallow copies of each entry with every blacklisted key removed. Because the
	 * originals are left untouched, the caller can still send mailid to APM while logging the
	 * copies.
	 */
	private ArrayList<Properties> removeSensitiveValuesfromUserList(ArrayList<Properties> userList) {
		String[] blacklist = { "mailid" };
		ArrayList<Properties> newUserList = new ArrayList<>();
		for(Properties userProp : userList){
			Properties newUserProp =(Properties) userProp.clone();
			for (String key : blacklist) {
				if (userProp.containsKey(key)) {
					newUserProp.remove(key);
				}
			}
			newUserList.add(newUserProp);
		}
		return newUserList;
	}
	
	/**
	* Deletes the user in Applications Manager.		
	* @param userName
	* @return boolean True if user delete operation is success, false otherwise.
	*/
	public static boolean deleteUser(String userName){
		return deleteUser(userName,false);
	}
	
	/**
	 * Deletes one user by URL-encoded name, or with isMultiple a comma-separated list of names
	 * resolved to APM user ids. The outcome is audited in every case, and the user's token cache
	 * entry is removed only on success. The method returns true when the response text contains
	 * 4000 beyond its first character.
	 */
	public static boolean deleteUser(String userName,boolean isMultiple) {
		OpManagerLogger.printLog(1,"AppManagerRequestUtil : deleteUser()");
		String response = "";
		String userParams = "";
		try {		
			if(isMultiple) {
				String[] usersToDelete = userName.split(",");				
				// getUserIdsFromAPMDB returns a comma-separated id list, or an empty string when
				// the lookup finds nothing or fails. In that case the request carries an empty
				// userId.
				String userIds = getUserIdsFromAPMDB(usersToDelete);
				userParams = "?userId=" + userIds;
			}
			else {
				userParams = "?userName=" + encodeParam(userName);
			}		
			
			response =  getAPIResponse(AppManagerAuthUtil.deletePluginUser_APM, userParams );
		} catch (Exception ex) {
			ex.printStackTrace();
			OpManagerLogger.printLog(1,"AppManagerRequestUtil :: Exception Occurred while deleting user in AppManager : " + ex );
		}
		// The audit entry is written even when the request threw. In that case response is still
		// "", so the failure description is recorded.
		Properties auditProps = new Properties();
		  auditProps.put("TIME",System.currentTimeMillis()+"");
		  auditProps.put("LEVEL", 3);
		  auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deleteUserAPM")+"");
		  if(response.indexOf("4000") > 0){
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + userName + " : "+NmsUtil.GetString("webclient.admin.removeuser.succes"));
				AppManagerAuthUtil.getInstance().removeAPMUserTokenCache(userName);
		  }
		  else{
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + userName + " : "+NmsUtil.GetString("webclient.admin.removeuser.failure"));
		  }
		  AuditUtil.getInstance().auditEntry(auditProps);
		return (response.indexOf("4000") > 0) ? true : false;

	}
	
	/**
	 * Looks up APM user ids for the given names directly in the APM database. The IN clause gets
	 * one placeholder per name: three names give "in (?,?,?)", because the loop appends "?," three
	 * times and the trailing comma is cut off. The ids are joined with commas, and the connection,
	 * statement and result set are released through CommonUtil in the finally block.
	 */
	private static String getUserIdsFromAPMDB(String[] usernames){		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String userIds = "";
		try {
			conn = CommonUtil.getAPMDBConnection();			
			if (conn != null) {
				String query = "select userid from AM_UserPasswordTable where username in (";				
				for (int length = usernames.length; length-- > 0;) {					
					query += "?,";
				}				
				query = query.substring(0, query.length() - 1);
				query += ")";				
				ps = conn.prepareStatement(query);
				for (int i = 0; i < usernames.length; i++) {					
					String userName = usernames[i];
					ps.setString(i + 1, userName);
				}				
				rs = ps.executeQuery();			
				while (rs.next()) {
					userIds += rs.getString(1) + ",";
				}
				// Drops the trailing comma. When no row matched, this substring call throws, the
				// catch logs it, and the method returns the empty string.
				userIds = userIds.substring(0, userIds.length() - 1);
			}
			else {
				OpManagerLogger.printLog(1, "APM_PLUGIN: AppManagerRequestUtil: Unable to connect APM DB");
			}
		}
		catch (Exception ex) {
			OpManagerLogger.printLog(1, "APM_PLUGIN: AppManagerRequestUtil: Exception while fetching User IDs from APM DB");
		}
		finally {
			CommonUtil.closeAPMDBConnection(conn,ps,rs);
		}
		return userIds;
	}
	
	/**
	* Validate the user input. If user input is null return empty string, otherwise the trimmed input is returned.
	* @param value
	* @return string
	*/
	public static String removeNull(String value){
        String emptyString= "";

       if( value != null ){
          return value.trim();
       }else{
          return emptyString;		
       }

	}

	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
		}
		catch (UnsupportedEncodingException ex) {
			return value;
		}
	}
	
	/**
	 * Order matters: the APM certificate is trusted first so later HTTPS requests can connect.
	 * Users are then collected and pushed as startup updates, which skip the role and token cache
	 * updates. The license is applied last. In online demo mode the user push is skipped.
	 * addModifyUserDetails swallows its own failures, so "true" means the sequence ran, not that
	 * every user synced.
	 */
	public String initiateSync(HttpServletRequest request) {
		try {
			OPMCertificateManager.getInstance().trustCertificateFromURL(AppManagerAuthUtil.getURL(""), true);
			ArrayList<Properties> userList = getRegisteredUsers(request);
			if (!OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
				for (Properties userProps : userList) {					
					addModifyUserDetails(userProps, false, true);
				}	
			}
			applyAppManagerPluginLicense();
			return "true";
		}
		catch (Exception ex) {
			OpManagerLogger.printLog(1, "AppManagerRequestUtil :: Exception Occurred in initiateSync : " + ex);
			return "false";
		}
	}
	
	
	
	/**
	 * Gets application details from OpManager server and pushes to 
	 * AppManager plugin.
	 */
	@SuppressWarnings("unchecked")
	public Map syncApplicationDetails() {
		// The returned map always holds the result ("true" or "false") and errorMsg (empty on
		// success) keys, whichever path is taken.
		Properties auditProps = new Properties();
		Map<String , String> toRet =  new HashMap<>();
		String result = "false";
		String errorMsg = "";
		try {
			auditProps.put("TIME", System.currentTimeMillis() + "");
			auditProps.put("LEVEL", 3);
			auditProps.put("USERNAME",  "System");
			auditProps.put("MOID", "-1");
			auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
			auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addUserAPM")+"");
			// Scans every credentialed Windows device over WMI using a worker pool, so this call
			// can take long on large networks.
			Map<Object, Object> apmSupportedDevMap = getAPMSupportedDevicesMap();
			OpManagerLogger.printLog(1, "APM_Plugin : AppManagerRequestUtil :: syncApplicationDetails() apmSupportedDevMap ::"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse( APIUtil.getInstance().mapToJSON(apmSupportedDevMap).toString()) );
			if (apmSupportedDevMap != null && !apmSupportedDevMap.isEmpty()) {
				String discoveredDevices = APIUtil.getInstance().mapToJSON(apmSupportedDevMap).toString();
				// The device JSON is sent as a query parameter of a POST. The isHttps flag selects
				// the HTTPS variant of requestApmServer.
				String discResponse = getAPIResponse(AppManagerAuthUtil.syncApplications_APM, "?DiscoveredDevices=" + discoveredDevices, "POST", true);
				OpManagerLogger.printLog(1, "APM_Plugin: syncApplicationDetails() response :"+discResponse);
				// An audit entry is written only when there were devices to send. An empty map
				// returns the "Devices Map is empty" error without auditing.
				if (discResponse.indexOf("4000") < 0) {
					OpManagerLogger.printLog(1,"APM_Plugin: AppManagerRequestUtil :: Exception Occurred in sending application details : " + discResponse);
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.applicationssync.failure"));
					errorMsg = "Discovery failure response returns from APM";
				}
				else {
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.applicationssync.success"));
					result = "true";
				}
				auditProps.put("LEVEL", 3);
				AuditUtil.getInstance().auditEntry(auditProps);
			}
			else {
				errorMsg = "Devices Map is empty";
			}

		}
		catch (Exception ex) {
			OpManagerLogger.printErr(1, "[AppManagerRequestUtil Exception] :: Exception during the applications sync", ex);
			errorMsg = "Exception in the sync process";
		}
		toRet.put("errorMsg",errorMsg);
		toRet.put("result",result);
		return toRet;
	}
	
	/**
	 * Adds the user to AppManager, or updates it when isUpdate is set or adding fails.
	 * The update request is sent with the following parameters:
	 *
	 *    ?userName=<userName>&password=&role=<role>&email=<email>&delegatedadmin=<delegatedadmin>&associateGroupId=<associateGroupId>&removeGroupId=<removeGroupId>
	 *
	 * @param userProps
	 */
		
	public static void addModifyUserDetails(Properties userProps) {
		addModifyUserDetails(userProps, false);

	}
	
	public static void addModifyUserDetails(Properties userProps, boolean isUpdate) {
		addModifyUserDetails(userProps,isUpdate,false);
	}	
	
	/**
	 * Sends one user to APM. Unless isUpdate is set, or the name is "admin", it first calls the
	 * add endpoint. When that is skipped or its response lacks 4000, the update endpoint is called
	 * with group add and remove lists. isStartupUpdate suppresses the role cache and token cache
	 * refresh used during interactive changes. Failures are only printed, and an audit entry is
	 * written for the outcome.
	 */
	public static void addModifyUserDetails(Properties userProps, boolean isUpdate, boolean isStartupUpdate) {
		String userParams = "";
		try {
			String username = userProps.getProperty("username");
			username = PureServerUtils.getDatabaseName().equals("MYSQL") ? username.replace("\\", "\\\\") : username;
			String role = userProps.getProperty("role");
			String email = userProps.getProperty("mailid");
			// Missing optional keys default to "false" for delegated and "" for groups and status,
			// so no parameter is encoded from null.
			String delegatedadmin = userProps.getProperty("delegated") != null ? userProps.getProperty("delegated") : "false";
			String groupId = userProps.getProperty("groupIDs") != null ? userProps.getProperty("groupIDs") : "";
			String removeGroupId = userProps.getProperty("removeGroupIDs") != null ? userProps.getProperty("removeGroupIDs") : "";
			String userStatus = userProps.getProperty("userStatus") != null ? userProps.getProperty("userStatus") : "";
			// APM status mapping: EXPIRED (any case) becomes InActive, an empty status is left out
			// of the request, and any other value such as ACTIVE or LOCKED becomes Active.
			if("EXPIRED".equalsIgnoreCase(userStatus)){
				userStatus= "InActive";
			}
			else if("".equals(userStatus)){
				// an empty status is left as it is
			}
			else {
				userStatus= "Active";
			}
			// The add request names the groups groupId, while the update request below uses
			// associateGroupId and removeGroupId. The password is sent empty in both.
			userParams = "?userName=" + encodeParam(username) + "&password=" + "" + "&role=" + encodeParam(role) + "&email=" + encodeParam(email) + "&delegatedadmin=" + encodeParam(delegatedadmin) + "&groupId=" + encodeParam(groupId);
			if(userStatus != null && !"".equals(userStatus)){
				userParams= userParams +"&userStatus="+encodeParam(userStatus);
			}
			// Builds the log line without the email and unencoded, so it does not match the actual
			// request byte for byte.
			String debugUserParams = "?userName=" + username + "&role=" + role + "&delegatedadmin=" + delegatedadmin + "&groupId=" + groupId+"&userStatus="+userStatus;
			OpManagerLogger.printLog(1,"AppManagerRequestUtil :: debugUserParams : " + debugUserParams + "&removeGroupId ::"+removeGroupId);
			if ("admin".equalsIgnoreCase(username)) {
				isUpdate = true;
			}
			Properties auditProps = new Properties();
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("LEVEL", 3);
			String response = "";			
			// When the add is skipped, response stays "" and fails the 4000 check below. That
			// routes an explicit update and a failed add through the same update path.
			if(!isUpdate) {
				response = getAPIResponse(AppManagerAuthUtil.addPluginUser_APM, userParams);
			}
			if (response.indexOf("4000") < 0) {
				OpManagerLogger.printLog(1,  "APM_Plugin: AppManagerRequestUtil :: Exception Occurred in creating user : " + response);
				userParams = "?userName=" + encodeParam(username) + "&password=" + "" + "&role=" + encodeParam(role) + "&email=" + encodeParam(email) + "&delegatedadmin=" + encodeParam(delegatedadmin) + "&associateGroupId=" + encodeParam(groupId) + "&removeGroupId="+encodeParam(removeGroupId);
				if(userStatus != null && !"".equals(userStatus)){
					userParams= userParams + "&userStatus="+encodeParam(userStatus);
				}
				response = getAPIResponse(AppManagerAuthUtil.updatePluginUser_APM, userParams);

				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.modifyUserAPM")+"");
				if (response.indexOf("4000") < 0){
					OpManagerLogger.printLog(1, "APM_Plugin: AppManagerRequestUtil :: Exception Occurred in updating user : " + response);
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + username + " : " + NmsUtil.GetString("webclient.audit.userapm.update.failure"));
				}
				else {
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + username + " : " + NmsUtil.GetString("webclient.audit.userapm.update.success"));
					// The role cache is updated only for interactive updates. During startup,
					// initiateSync pushes many users and the cache is left to loadUserRoleCache.
					if(!isStartupUpdate){
						ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
						cacheUtil.put("APMRoleCache", username, role);
					}
					
				}
			}
			else {
		       auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addUserAPM")+"");
			   auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + username + " : " + NmsUtil.GetString("webclient.api.adduser.successmsg"));
			   OpManagerLogger.printLog(1,"APM_Plugin: AppManagerRequestUtil :: isStartupUpdate param : "+ isStartupUpdate);
			   if(!isStartupUpdate){
				   // A newly added user's API token is loaded into the token cache so user-token
				   // calls work immediately. This is skipped during startup.
				   AppManagerAuthUtil.getInstance().loadUserTokenCache(username);
			   }
			}
		 	AuditUtil.getInstance().auditEntry(auditProps);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			userParams = null;
		}
	}
	
	/*
	 * Apply AppManager Plugin License.
	 */
	public static boolean applyLicenseForAppManager() {
		String result = null;
	 	 try {
	 		result = applyAppManagerPluginLicense();
		  }
		 catch (Exception e) {
			e.printStackTrace();
		}
	 	return (result != null && result.contains("4000")) ;
	}
	
	
	/**
	 * Element-based licenses add isElementBasedLicense=true. Otherwise the license endpoint is
	 * called with no parameters. The raw response is returned, and it is "" when the request
	 * failed.
	 */
	public static String applyAppManagerPluginLicense() throws Exception {
		OpManagerLogger.printLog(4, " Inside applyAppManagerPluginLicense..");
		String params = "";
		boolean isOPMPlusBasedLicense = LicenseFrameWorkAPI.getInstance().isElementBasedLicense();
		if (isOPMPlusBasedLicense) {
			params = "?isElementBasedLicense=true";
		}
		OpManagerLogger.printLog(4, " is OPM Plus License : " + isOPMPlusBasedLicense);
		OpManagerLogger.printLog(4, " Applying License to APM through RestAPI call ");
		String result = AppManagerRequestUtil.getAPIResponse(AppManagerAuthUtil.applyAPMLicense_APM, params);
		OpManagerLogger.printLog(4, "AppManager: applyLicenseForAppManager() result :" + result);

		return result;
	}
	
	
	/**
	 * Copies APM license edition and remaining days into the HTTP session. Once freeApm is set,
	 * later calls return immediately, so the fetch runs once per session. Missing fields default
	 * to "Evaluation" and "30". An empty or non-JSON response raises JSONException, which sets
	 * freeApm to "" and so also stops later fetches in that session.
	 */
	public static void getApmLicenseDetails(HttpServletRequest req) {
		try {
			String apmEdition = null;
			String apmExpiryDays = null;
			HttpSession session = req.getSession();
			OpManagerLogger.printLog(4, "AppManagerRequestUtil : getApmLicenseDetails -> Fetching the APM License details through RestAPI call ");
			if (session.getAttribute("freeApm") != null) {
				OpManagerLogger.printLog(4, "AppManagerRequestUtil : getApmLicenseDetails -> APM is not installed.Hence , returning none ");
				return;
			}
			String result = AppManagerRequestUtil.getAPIResponse(AppManagerAuthUtil.getAPMLicenseInfo_APM, "");
			JSONObject jsonOutput = new JSONObject(result);
			if (jsonOutput.get("response-code").equals("4000")) {
				JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONArray("result");
				if ((jsonResult != null) && (jsonResult.length() > 0)) {
					JSONObject jsonLicenseInfo = jsonResult.optJSONObject(0);
					apmEdition = jsonLicenseInfo.optString("LicenseType", "Evaluation").trim();
					apmExpiryDays = jsonLicenseInfo.optString("NumberOfDaysRemaining", "30").trim();
					Boolean isFreeEdition = apmEdition.equals("Free Edition");
					OpManagerLogger.printLog(4, "AppManager: getApmLicenseDetails() Edition Type :" + apmEdition);
					OpManagerLogger.printLog(4, "AppManager: getApmLicenseDetails() Expiry Days :" + apmExpiryDays);
					// The expiry warning is stored only for non-free, non-Registered editions with
					// fewer than 30 days left. For example, "Professional" with "12" days stores
					// apmExpiryDays=12, while exactly 30 days stores nothing.
					if ((!isFreeEdition.booleanValue()) && (Integer.parseInt(apmExpiryDays) < 30) && (!apmEdition.equalsIgnoreCase("Registered"))) {
						if (session.getAttribute("apmExpiryDays") != null) {
							session.removeAttribute("apmExpiryDays");
							session.removeAttribute("freeApm");
						}
						session.setAttribute("apmExpiryDays", apmExpiryDays);
					}
					session.setAttribute("apmEdition", apmEdition);
					session.setAttribute("freeApm", isFreeEdition.toString());
				}
			}
		} catch (JSONException e) {
			OpManagerLogger.printLog(1, " Error while updating the license info in OPM session.\n Error Message :: " + e.getMessage());
			OpManagerLogger.printLog(1, " Error Cause :: " + e.getCause());
			e.printStackTrace();

			req.getSession().setAttribute("freeApm", "");
		}
	}
	
	public static String getApplicationsDetails(String server, String userName) throws Exception {

		// Lists APM servers for an IP address using the calling user's own token against
		// localhost. The response is logged with sensitive values removed and returned unchanged,
		// including "" or "unauthorized".
		String result = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.listServer_APM, "?ipaddress=" + encodeParam(server), "GET", userName, "localhost", "List servers");
		OpManagerLogger.printLog(4, "AppManager: getApplicationsDetails() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(result));
		return result;
	}
	
	public static String getAPMReportDetails(String reportCategory, String userName) throws Exception {
		// Same user-token pattern, filtered by a single URL-encoded reportCategory.
		String result = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.listAPMReportDetails, "?reportCategory="+encodeParam(reportCategory), "GET", userName, "localhost", "List Report Details");
		OpManagerLogger.printLog(4, "AppManager: getAPMReportDetails() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(result));
	    return result;
	}
	
	public static String getAPMMonitorGroups(String queryParams,String userName) throws Exception {
		// queryParams is appended as given, so the caller must supply the leading "?" and encode
		// the values.
		String result = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.listAPMMonitorGroups,  queryParams, "GET", userName, "localhost", "List Monitor Groups");
		OpManagerLogger.printLog(4, "AppManager: getAPMMonitorGroups() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(result));
	    return result;
	}
	
	public static String getAPMMonitors(String queryParams, String userName) throws Exception {
		// Shares the SAM bundle monitor-list endpoint with getApplicationsMonitorsListDetails.
		// Only the log label differs.
		String result = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.listMonitorsForSAMBundle_APM, queryParams, "GET", userName, "localhost", "List Monitors");
		OpManagerLogger.printLog(4, "AppManager: getAPMMonitors() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(result));
	    return result;
	}
	
	public static String getApplicationsMonitorTypeDetails(String queryParams,String userName) throws Exception {
		// The next three helpers call fixed JSON paths instead of AppManagerAuthUtil constants.
		// Each passes the caller's queryParams through unchanged.
		String monTypeDetails = AppManagerRequestUtil.getAPIResponseUsingUserToken("/AppManager/json/ListMonitorTypes",  queryParams, "GET", userName, "localhost", "List Monitor Types");
		OpManagerLogger.printLog(4, "AppManager: getApplicationsMonitorTypeDetails() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(monTypeDetails));
	    return monTypeDetails;
	}
	
	public static String getApplicationsMonitorGroups(String queryParams,String userName) throws Exception {
		String monGroups = AppManagerRequestUtil.getAPIResponseUsingUserToken("/AppManager/json/ListMonitorGroups", queryParams, "GET", userName, "localhost", "List Monitor Groups");
		OpManagerLogger.printLog(4, "AppManager: getApplicationsMonitorGroups() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(monGroups));
	    return monGroups;
	}
	
	public static String getApplicationsMonitorGroupDetails(String queryParams,String userName) throws Exception {
		String monGroupDetails = AppManagerRequestUtil.getAPIResponseUsingUserToken("/AppManager/json/ListMGDetails",  queryParams, "GET", userName, "localhost", "List Monitor Groups");
		OpManagerLogger.printLog(4, "AppManager: getApplicationsMonitorGroupDetails() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(monGroupDetails));
	    return monGroupDetails;
	}
	public static String getApplicationsMonitorsListDetails(String queryParams,String userName) throws Exception {
		String monitorDetails = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.listMonitorsForSAMBundle_APM,  queryParams, "GET", userName, "localhost", "List Monitors");
		OpManagerLogger.printLog(4, "AppManager: getApplicationsMonitorsListDetails() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(monitorDetails));
	    return monitorDetails;
	}
	public static String getV3ApplicationsMonitorsListDetails(String queryParams,String userName) throws Exception {
		// Uses the v3 inventory table-view endpoint instead of the JSON listing. The rest is the
		// same user-token pattern.
		String monitorDetails = AppManagerRequestUtil.getAPIResponseUsingUserToken("/api/v3/monitors/inventory/tableview",  queryParams, "GET", userName, "localhost", "List Monitors");
		OpManagerLogger.printLog(4, "AppManager: getV3ApplicationsMonitorsListDetails() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(monitorDetails));
	    return monitorDetails;
	}
	
	public static String getApplicationsMonitorAlarmDetails(String queryParams,String userName) throws Exception {
		// Fetches alarms with the caller's parameters and returns the raw response text.
		String alarmDetails = AppManagerRequestUtil.getAPIResponseUsingUserToken("/AppManager/json/ListAlarms",  queryParams, "GET", userName, "localhost", "List Alarms");
		OpManagerLogger.printLog(4, "AppManager: getApplicationsMonitorAlarmDetails() result :"+ alarmDetails);
		return alarmDetails;	   
	}
	
	/**
	 * Reads apikey and role for an APM user id taken from the request path. optString yields ""
	 * for absent fields, so the map may hold empty strings rather than lacking keys. A failed
	 * call, a non-4000 code or bad JSON gives an empty map.
	 */
	public static Map<String,String> getUserDetailsForUser(String userId){
		String apikey   = null;
		String role     = null;
		Map<String,String> userDetails = new HashMap<>();
		String rsp      = getAPIResponse("/AppManager/json/getPluginUser/"+userId, "");
		if (rsp.trim().length() !=0 ) {
			try {
				JSONObject jsonOutput = new JSONObject(rsp);
				if (jsonOutput.get("response-code").equals("4000")) {
					JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONArray("result");
					if ((jsonResult != null) && (jsonResult.length() > 0)) {
						apikey = jsonResult.optJSONObject(0).optString("apikey");
						role = jsonResult.optJSONObject(0).optString("role");
					}
				}
				if(apikey !=null) {
				userDetails.put("apiKey", apikey);
				}
				if(role !=null) {
					userDetails.put("role", role);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		return userDetails;
	}
		
	
	public static String getAPIResponse(String createUrlString,String  userParams) {
		// Defaults to POST over the plain request variant.
		return getAPIResponse(createUrlString, userParams, "POST");
	}
	
	public static String getAPIResponse(String createUrlString,String  userParams, String httpMethod) {
		return getAPIResponse(createUrlString, userParams, httpMethod, false);
	}
	
	/**
	 * Calls APM with the plugin's own credentials and returns the body. Each line is followed by
	 * '\r', so a one-line body "x" comes back as "x\r". It never returns null: any exception
	 * yields "". Calls to the application-sync endpoint are logged at level 4 and others at level
	 * 1 with sensitive parameters stripped.
	 */
	public static String getAPIResponse(String createUrlString,String  userParams, String httpMethod, boolean isHttps) {
		URLConnection con = null;
		String debugUserParams = AppManagerAuthUtil.removeSensitiveParams(userParams);
		try {
			if (!isHttps) {
				con = AppManagerAuthUtil.requestApmServer((createUrlString + userParams), AppManagerAuthUtil.serverName, "application/x-www-form-urlencoded", true, true, httpMethod);
			}
			else {
				con = AppManagerAuthUtil.requestApmServer((createUrlString + userParams), AppManagerAuthUtil.serverName, "application/x-www-form-urlencoded", true, true, httpMethod, "", false, true);
			}
			InputStream in = con.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuffer response = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}
			rd.close();

			String output = response.toString();
			if(createUrlString.indexOf(AppManagerAuthUtil.syncApplications_APM) != -1) {
				OpManagerLogger.printLog(4, "AppManager: response after syncing application details : response:" + AppManagerAuthUtil.removeSensitiveValuesFromResponse(output));
			}else {
				OpManagerLogger.printLog(1, "AppManager: response after registering user props : debugUserParams : " + debugUserParams + " response:" + AppManagerAuthUtil.removeSensitiveValuesFromResponse(output));		
			}
						
			in.close();
			return output;
		} catch (Exception e) {
			e.printStackTrace();
			if(createUrlString.indexOf(AppManagerAuthUtil.syncApplications_APM) != -1) {
				OpManagerLogger.printLog(1, "AppManagerRequestUtil : getAPIResponse -> Exception in syncing application details props..");
			}else {	
				OpManagerLogger.printLog(1, "AppManagerRequestUtil : getAPIResponse -> Exception in registering user props :" + debugUserParams);
			}
			return "";
		}
		finally {
			con = null;
		}
	}

	/**
	 * Sends a user's credentials to APM's share-password endpoint. It runs only when APM is
	 * installed, the versions are compatible and the decrypted auth token is non-empty. If the
	 * login has a stored password row, its hash, salt and algorithm are sent with
	 * IsHashedPassword=true. Otherwise the supplied password is sent with bcrypt and false.
	 * Success requires the first result's Message to equal the fixed confirmation text, ignoring
	 * case.
	 */
	public static boolean syncOPMUserDetailsInAPM(String userName,String password, String domainName){
		boolean isUserSynced = false;
		String salt ="";
		String isHashed = "false";
		String algorithm = "bcrypt";
		String apm_authToken = AppManagerAuthUtil.getAPMAuthToken();
		apm_authToken = ITOMSecurityUtil.getInstance().decrypt("APM_PLUGIN", apm_authToken);
		if(AppManagerAuthUtil.isAppManagerInstalled() && AppManagerAuthUtil.isAPM_OPMversionsCompatible && apm_authToken !=null && !"".equals(apm_authToken) ){
			try {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaPassword"));	
				Criteria criteria = new Criteria(Column
						.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
				selectQuery.addSelectColumn(Column
						.getColumn("AaaPassword", "*"));
				
				selectQuery.addJoin(new Join("AaaPassword",
						"AaaAccPassword", new String[] { "PASSWORD_ID" }, new String[] { "PASSWORD_ID" }, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("AaaAccPassword",
						"AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));			 
				selectQuery.addJoin(new Join("AaaAccount",
						"AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));	 
				
				  selectQuery.setCriteria(criteria);
				  // Takes the first AaaPassword row joined through account and login for this
				  // name. A lookup failure is logged and the plain-password defaults are kept.
				  DataObject dataObject = DataAccess.get(selectQuery);
				  if( dataObject != null && ! dataObject.isEmpty() ) {
					  Row row = dataObject.getFirstRow("AaaPassword");
					  salt = (String) row.get("SALT");
					  password = (String) row.get("PASSWORD");
					  algorithm = (String) row.get("ALGORITHM");	
					  isHashed = "true";	 			
				  }
				
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1,"APM_PLUGIN: Exception while getting pw details : ",ex);
			}
			try {
				String url = AppManagerAuthUtil.getHttpsURL(AppManagerAuthUtil.shareUserPwd_APM, AppManagerAuthUtil.serverName.toLowerCase());
				OpManagerLogger.printLog(1, "APM_Plugin :: syncOPMUserDetailsInAPM :: URL :: "+ AppManagerAuthUtil.removeSensitiveParams(url));
				URI uri = new URI(url);
				HTTPConnection con = new HTTPConnection(uri);
				HTTPResponse rsp = null;
				NVPair[] formelements = null;
				ArrayList paramlist = new ArrayList();
				// Applies the same domain rule as getRegisteredUsers: null, "NULL" (any case) and
				// "-" leave the bare name, and anything else gives DOMAIN\name.
				userName = domainName!=null && !"NULL".equalsIgnoreCase(domainName) && !"-".equals(domainName) ? domainName+"\\"+userName : userName ; 
				paramlist.add(new NVPair("userName", userName));
				paramlist.add(new NVPair("password", password));
				paramlist.add(new NVPair("Salt", salt));
				paramlist.add(new NVPair("HashedAlgorithm", algorithm));
				paramlist.add(new NVPair("IsHashedPassword", isHashed));
				formelements = new NVPair[paramlist.size()];
				for (int i = 0; i < paramlist.size(); i++) {
					formelements[i] = (NVPair) paramlist.get(i);
				}
				NVPair nvpair1 = new NVPair("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
				NVPair nvpair2 = new NVPair("authtoken", apm_authToken);
				NVPair headers[] = { nvpair1, nvpair2 };
				// The certificate at the URL is trusted before posting, because the request uses
				// the HTTPS URL built above.
				OPMCertificateManager.getInstance().trustCertificateFromURL(url, true);
				rsp = con.Post(url, formelements, headers);
				String responseStr = new String(rsp.getData(), "UTF-8");
				OpManagerLogger.printLog(1, "APM_Plugin :: Response of syncOPMUserDetailsInAPM :: "+ userName + " :: "+responseStr);
				if (responseStr != null) {
					JSONObject responseObject = new JSONObject(responseStr);
					if(responseObject != null && responseObject.get("response") != null){
						JSONObject resultObj = (JSONObject) responseObject.get("response");
						JSONObject msgObj =  (JSONObject) ((JSONArray) resultObj.get("result")).get(0);
						if(msgObj != null && msgObj.get("Message") != null){
							String msg = (String) msgObj.get("Message");
							if(msg.equalsIgnoreCase("User details successfully updated.")){
								isUserSynced = true;
							}
						}
					}
			   }
			}
			catch (Exception ex) {
				OpManagerLogger.printLog(1, "APM_Plugin :: Exception in syncOPMUserDetailsInAPM :: "+userName + " :: "+ ex );
				ex.printStackTrace();
			}
			finally {
				apm_authToken = null;
				algorithm = null;
				salt = null;
				password = null;
				userName = null;
			}
		}
		else {
			// Tells the two failure causes apart by the token alone. A non-empty token means
			// installation or version compatibility failed.
			if(apm_authToken != null && !"".equals(apm_authToken))
			OpManagerLogger.printLog(1, "APM_Plugin :: Error :: Unable to Sync OPM User details to APM because of incompatible Versions");
			else
			OpManagerLogger.printLog(1, "APM_Plugin :: Error :: Unable to Sync OPM User details to APM because Authtoken is not generated in APM Plugin");
		}
		apm_authToken = null;
		return isUserSynced;
	}
	
	/**
	 * Records a first successful password sync by inserting a new APMUSERSYNC row and reloading
	 * the whole APM user status cache. A missing domain is read from the user's details before
	 * syncing. updateAPMUserSyncStatus is the variant for users that already have a row.
	 */
	public static void syncAPMUser(Long userId, String userName, String password, String domainName){
		try {
			if(domainName == null){
				Properties userProps = UserUtil.getInstance().getUserDetailsForUserId(String.valueOf(userId));
				domainName = userProps.getProperty("DOMAINNAME");
			}
			if(syncOPMUserDetailsInAPM(userName, password, domainName)){
				Row row = new Row("APMUSERSYNC");
				row.set("USER_ID", userId);
				row.set("SYNC_STATUS", true);
				DataObject d = DataAccess.constructDataObject();
				d.addRow(row);				
				DataAccess.add(d);
				UserCacheUtil.getInstance().loadApmUserStatusCache();
				OpManagerLogger.printLog(1, "AppManager Password Sync Success");
			}
			else {
				OpManagerLogger.printLog(1, "AppManager Password Sync Failed :userId : "+ userId);
			}
		}
		catch (Exception ex) {
			OpManagerLogger.printErr(1, "AppManager Password Sync Failed:: Exception Occured : ",ex);
		}
	}
	
	/**
	 * Same sync, but it updates the existing APMUSERSYNC row for the user to true and patches only
	 * that user in the cache. The row must already exist for the update to find it.
	 */
	public static void updateAPMUserSyncStatus(Long userId, String userName, String password, String domainName) {
		try {
			if(domainName == null){
				Properties userProps = UserUtil.getInstance().getUserDetailsForUserId(String.valueOf(userId));
				domainName = userProps.getProperty("DOMAINNAME");
			}
			if(syncOPMUserDetailsInAPM(userName, password, domainName)){
				Criteria criteria = new Criteria(new Column("APMUSERSYNC", "USER_ID"), userId,
						   										QueryConstants.EQUAL);
				DataObject d = DataAccess.get("APMUSERSYNC", criteria);
				Row row = d.getRow("APMUSERSYNC", criteria);
				row.set("SYNC_STATUS", true);
				d.updateRow(row);
				DataAccess.update(d);
				UserCacheUtil.getInstance().updateAPMUserSyncStatus(userId, true);
				OpManagerLogger.printLog(1, "AppManager Password Sync Success");
			}
			else {
				OpManagerLogger.printLog(1, "AppManager Password Sync Failed : userId : "+ userId);
			}
		}
		catch (Exception ex) {
			OpManagerLogger.printErr(1, "AppManager Password Sync Failed :: Exception Occurred : ",ex);
		}
	}


	/**
	 * Returns the first result object of the license-count response, or null. getAPIResponse never
	 * returns null, so a failed call arrives as "", fails JSON parsing and is caught, returning
	 * null.
	 */
	public static JSONObject getLicenseCountDetailsFromAPM() {
		try {
			String result = AppManagerRequestUtil.getAPIResponse(AppManagerAuthUtil.getLicenseCountDetailsForSAMBundle_APM, ""); // No I18N
			if (result == null) {
				return null;
			} else {
				JSONObject jsonOutput = new JSONObject(result);
				if ((jsonOutput != null) && (jsonOutput.get("response-code").equals("4000"))) { // No I18N
					JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONArray("result"); // No I18N
					if ((jsonResult != null) && (jsonResult.length() > 0)) {
						JSONObject jsonLicenseInfo = jsonResult.optJSONObject(0);						
						return jsonLicenseInfo;
					}
				}
				else {
					return null;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return null;
	}
	
	/**
	 * Same extraction as getLicenseCountDetailsFromAPM, applied to the license-info endpoint that
	 * getApmLicenseDetails also reads.
	 */
	public static JSONObject getAPMAddonDetails() {
		try {
			String result = AppManagerRequestUtil.getAPIResponse(AppManagerAuthUtil.getAPMLicenseInfo_APM, ""); // No I18N
			if (result == null) {
				return null;
			} else {
				JSONObject jsonOutput = new JSONObject(result);
				if (jsonOutput.get("response-code").equals("4000")) { // No I18N
					JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONArray("result"); // No I18N
					if ((jsonResult != null) && (jsonResult.length() > 0)) {
						JSONObject jsonLicenseInfo = jsonResult.optJSONObject(0);						
						return jsonLicenseInfo;
					}
				}
				else {
					return null;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return null;
	}
	
	/**
	 * Returns the SAM monitor array for a category, optionally only managed ones, using the
	 * caller's token. An "unauthorized" or empty response fails JSON parsing, and an empty or
	 * non-4000 result also gives the empty array, so callers never receive null.
	 */
	public static JSONArray getSAMBundleMonitorDetails(String category,String managed,HttpServletRequest request) {
		JSONArray samMonitorDetails = new JSONArray();
		try {
			String queryParams = "?samCategory=" + encodeParam(category);
			if(managed != null && "true".equalsIgnoreCase(managed)){
				queryParams += "&managed="+"true";
			}
			String userName = OpManagerUtil.getInstance().getUserName(request);
			String result = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.listMonitorsForSAMBundle_APM, queryParams, "GET", userName,  "localhost", "List monitor SAM");
			if(result != null) {
				JSONObject jsonOutput = new JSONObject(result);
				if(jsonOutput.get("response-code").equals("4000")) {
					JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONArray("result");
					if((jsonResult != null) && (jsonResult.length() > 0)) {
						return jsonResult;
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return samMonitorDetails;
		}
		return samMonitorDetails;
	}
	
	/**
	 * Any action other than "manage" (any case) calls the unmanage endpoint. The map gets
	 * responseCode and message only when the result array is non-empty, and the code is kept even
	 * when it is not 4000, so callers must inspect it.
	 */
	public static Map<String,String> manageOrUnManageSAMBundleMonitors(String resourceId, String action, HttpServletRequest request) {
		Map<String,String> output = new HashMap<>();
		try {
			String queryParams = "?resourceid=" + encodeParam(resourceId);
			String apiName = "manage".equalsIgnoreCase(action) ? AppManagerAuthUtil.manageMonitorsForSAMBundle_APM : AppManagerAuthUtil.unManageMonitorsForSAMBundle_APM;
			String userName = OpManagerUtil.getInstance().getUserName(request);
			String result = AppManagerRequestUtil.getAPIResponseUsingUserToken(apiName, queryParams, "POST", userName,  "localhost", "Manage unManage SAM");
			if(result != null) {
				JSONObject jsonOutput = new JSONObject(result);
				if(jsonOutput != null) {
					String responseCode = (String)jsonOutput.get("response-code");
					JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONArray("result");
					if((jsonResult != null) && (jsonResult.length() > 0)) {						
						JSONObject jsonObj = jsonResult.optJSONObject(0);
						String message = jsonObj.optString("message").trim();						
						output.put("responseCode", responseCode);
						output.put("message", message);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Unlike the monitor list, the result here is an object whose TYPE_DETAILS array is returned.
	 * It is requested with POST, and failures give an empty array.
	 */
	public static JSONArray getSAMBundleMonitorTypes(String category, HttpServletRequest request) {
		JSONArray samMonitorTypeDetails = new JSONArray();
		try {
			String queryParams = "?samCategory=" + encodeParam(category);
			String userName = OpManagerUtil.getInstance().getUserName(request);
			String result = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.listMonitorTypesForSAMBundle_APM, queryParams, "POST", userName,  "localhost", "List monitor type SAM");
			if(result != null) {
				JSONObject jsonOutput = new JSONObject(result);
				if(jsonOutput.get("response-code").equals("4000")) {
					JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONObject("result").optJSONArray("TYPE_DETAILS");
					if((jsonResult != null) && (jsonResult.length() > 0)) {
						return jsonResult;
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return samMonitorTypeDetails;
		}
		return samMonitorTypeDetails;
	}
	
	/**
	 * Pushes the primary mail settings, then asks APM to drop its secondary mail server if none
	 * exists locally, then pushes proxy settings. Each push is skipped unless APM's basic
	 * configuration flags allow it.
	 */
	public static void pushBasicConfigurations() {
		pushMailServerConfigurations(false);
		// without a secondary mail server in OPM, remove the one in APM as well
		if(MailServerHandler.getInstance().getSecondaryMailServer()==null){
			pushMailServerConfigurations(true);
		}
		
		pushProxyServerConfiguration();
	}
	
	/**
	 * Synchronized so concurrent pushes do not interleave. The flag lookup is called twice but is
	 * served from configDetails after the first success. deleteRequest=true only sends the
	 * secondary-server delete, and otherwise the primary, plus the secondary if any, is posted as
	 * one form.
	 */
	public static synchronized void pushMailServerConfigurations(boolean deleteRequest) {
		try {
			if ((getBasicConfigurationStatusFromApm() != null) && ((boolean) (((HashMap) getBasicConfigurationStatusFromApm()).get("pushMailServerConfiguration")))) {			  
				
			if(!deleteRequest){  
				OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushMailServerConfigurations() | Proceeding to check and push Mail server configuration to APM Plugin");
				Properties primaryMailProps = MailServerHandler.getInstance().getPrimaryMailServer();
				
				Properties secondaryMailServerProperties = MailServerHandler.getInstance().getSecondaryMailServer();	
				NVPair[] formData = null;
				if (primaryMailProps != null) {			
					int index = 0;
					if(secondaryMailServerProperties != null){
						OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushMailServerConfigurations() | Secondary Mail server configuration found | Adding the necessary parameters to push it to APM Plugin");
						// Slots are counted from the fields below: 8 plain plus 10 OAuth fields
						// for each server, so 36 covers both servers with OAuth and 18 covers the
						// primary alone. Slots not filled, for example when OAuth is not used,
						// remain null.
						formData = new NVPair[36];
						formData[index++] = new NVPair("secSmtpStatus", "true");   			
						formData[index++] = new NVPair("secSmtpServer", secondaryMailServerProperties.getProperty("mailservername"));   			
						formData[index++] = new NVPair("secSmtpPort", secondaryMailServerProperties.getProperty("mailserverport"));   			
						// A null, empty or fixed default sender address is replaced by a fixed APM
						// sender address. Any other configured address is sent unchanged.
						formData[index++] = new NVPair("secSmtpEmail", (secondaryMailServerProperties.getProperty("fromemailid") == null || "".equals(secondaryMailServerProperties.getProperty("fromemailid")) || "notify@nms.example".equals(secondaryMailServerProperties.getProperty("fromemailid"))) ? "notify@apm.example" : secondaryMailServerProperties.getProperty("fromemailid"));
						formData[index++] = new NVPair("secSmtpUserName", secondaryMailServerProperties.getProperty("mailusername"));
						formData[index++] = new NVPair("secSmtpPassword", secondaryMailServerProperties.getProperty("mailpassword"));
						formData[index++] = new NVPair("secTlsAuth", secondaryMailServerProperties.getProperty("tlsMode"));
						formData[index++] = new NVPair("secSslAuth", secondaryMailServerProperties.getProperty("securemode"));
						String authType = secondaryMailServerProperties.getProperty("authType");		
						if("OAuth".equalsIgnoreCase(authType)){
							Map oAuthMap = OAuthUtil.oauthAPMSync();
							// The OAuth profile is looked up by the server's oauthID, parsed as a
							// Long because the map from oauthAPMSync is keyed that way.
							Properties oAuthProps = (Properties) oAuthMap.get(Long.parseLong(secondaryMailServerProperties.getProperty("oauthID")));
							formData[index++] = new NVPair("secOAuthProfileName", oAuthProps.getProperty("profileName"));
							formData[index++] = new NVPair("secOAuthClientID", oAuthProps.getProperty("clientID"));
							formData[index++] = new NVPair("secOAuthClientSecret", oAuthProps.getProperty("clientSec"));
							formData[index++] = new NVPair("secOAuthScope", oAuthProps.getProperty("scope"));
							formData[index++] = new NVPair("secOAuthAuthURI", oAuthProps.getProperty("authURI"));
							formData[index++] = new NVPair("secOAuthTokenURI", oAuthProps.getProperty("tokenURI"));
							formData[index++] = new NVPair("secOAuthRefreshToken", oAuthProps.getProperty("refreshToken"));
							formData[index++] = new NVPair("secOAuthRedirectURI", oAuthProps.getProperty("redirectURI"));
							formData[index++] = new NVPair("secOAuthRequestMethod", "authorization_code");
							formData[index++] = new NVPair("secondaryAuthType","OAuth");
						}
					}
					else{
						formData = new NVPair[18];
					}
					// The index continues after the secondary fields, so the primary fields follow
					// them in the same array.
					OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushMailServerConfigurations() | Primary Mail server configuration found | Adding the necessary parameters to push it to APM Plugin");
					formData[index++] = new NVPair("smtpServer", primaryMailProps.getProperty("mailservername"));  		
					formData[index++] = new NVPair("smtpPort", primaryMailProps.getProperty("mailserverport"));   			
					formData[index++] = new NVPair("smtpEmail", (primaryMailProps.getProperty("fromemailid") == null || "".equals(primaryMailProps.getProperty("fromemailid")) || "notify@nms.example".equals(primaryMailProps.getProperty("fromemailid"))) ? "notify@apm.example" : primaryMailProps.getProperty("fromemailid"));
					formData[index++] = new NVPair("smtpUserName", primaryMailProps.getProperty("mailusername"));
					formData[index++] = new NVPair("smtpPassword", primaryMailProps.getProperty("mailpassword"));
					formData[index++] = new NVPair("prmTlsAuth", primaryMailProps.getProperty("tlsMode"));
					formData[index++] = new NVPair("prmSslAuth", primaryMailProps.getProperty("securemode"));
					formData[index++] = new NVPair("forceAdd", "true");
					String authType = primaryMailProps.getProperty("authType");
					if("OAuth".equalsIgnoreCase(authType)){
						Map oAuthMap = OAuthUtil.oauthAPMSync();
						Properties oAuthProps = (Properties) oAuthMap.get(Long.parseLong(primaryMailProps.getProperty("oauthID")));
						formData[index++] = new NVPair("primaryOAuthProfileName", oAuthProps.getProperty("profileName"));
						formData[index++] = new NVPair("primaryOAuthClientID", oAuthProps.getProperty("clientID"));
						formData[index++] = new NVPair("primaryOAuthClientSecret", oAuthProps.getProperty("clientSec"));
						formData[index++] = new NVPair("primaryOAuthScope", oAuthProps.getProperty("scope"));
						formData[index++] = new NVPair("primaryOAuthAuthURI", oAuthProps.getProperty("authURI"));
						formData[index++] = new NVPair("primaryOAuthTokenURI", oAuthProps.getProperty("tokenURI"));
						formData[index++] = new NVPair("primaryOAuthRefreshToken", oAuthProps.getProperty("refreshToken"));
						formData[index++] = new NVPair("primaryOAuthRedirectURI", oAuthProps.getProperty("redirectURI"));
						formData[index++] = new NVPair("primaryOAuthRequestMethod", "authorization_code");
						formData[index++] = new NVPair("primaryAuthType","OAuth");
					}
					// The form is posted to the mail configuration endpoint through postToApm. The
					// push is skipped when no primary mail server is configured.
					AppManagerAuthUtil.postToApm("/AppManager/json/ConfigureMailServer", formData, true);
				}
			}
			else{ 
				// Sends only the delete flag, removing APM's secondary mail server while keeping
				// its primary.
				getAPIResponse("/AppManager/json/ConfigureMailServer", "?deleteOnlySecondaryMailServer=true" , "DELETE");
			}
		  }
		
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pushes the proxy state when APM's flag allows it. Enabled sends host, port, credentials and
	 * the no-proxy list. Disabled sends only useproxy=false. The method is synchronized like the
	 * mail push and swallows any failure.
	 */
	public  static synchronized void pushProxyServerConfiguration() {
		try {
		    if (getBasicConfigurationStatusFromApm() != null && (boolean) (((HashMap) getBasicConfigurationStatusFromApm()).get("pushProxyServerConfiguration"))){
		    	OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushProxyServerConfiguration() | Proceeding to check and push Proxy server status and configuration to APM Plugin");
				NVPair[] formData = null;
				if (ProxyUtil.getInstance().isProxyEnabled() == true) {
					OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushProxyServerConfiguration() | Proxy enabled in OPM | Proceeding to push the data to APM Plugin");
					Properties proxyDetails = ProxyUtil.getInstance().getProxyProps();
					formData = new NVPair[8];
					formData[0] = new NVPair("useproxy", "true");
					formData[1] = new NVPair("host", proxyDetails.getProperty("host"));		
					formData[2] = new NVPair("port", proxyDetails.getProperty("port"));
					formData[3] = new NVPair("updateCredentials", "true");
					formData[4] = new NVPair("username", proxyDetails.getProperty("username"));		
					formData[5] = new NVPair("password", proxyDetails.getProperty("password"));
					formData[6] =new NVPair("bypassproxy", "false");
					// The local list is comma-separated and APM expects semicolons, so "a,b" is
					// sent as "a;b".
					formData[7] = new NVPair("dontProxyList", proxyDetails.getProperty("noproxyhostlist").replace(",", ";"));		
				}
				else {
					OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushProxyServerConfiguration() | Proxy disabled in OPM | Proceeding to disable in APM Plugin");
					formData = new NVPair[1];
					formData[0] = new NVPair("useproxy", "false");		
				}
				AppManagerAuthUtil.postToApm("/AppManager/json/ConfigureProxyServer", formData, true);
		    }
			
		}
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Fetches APM's push flags once and caches them in configDetails. A failed call or a non-4000
	 * code leaves the field null, so the next call tries again. Callers cast the returned map's
	 * values to boolean, so both flag keys are expected to be present.
	 */
	private static Map getBasicConfigurationStatusFromApm() {
		if(configDetails != null){
			return configDetails;
		}
		try {
			String result = AppManagerRequestUtil.getAPIResponse("/AppManager/json/getBasicConfigurationDetails", "","GET");
			if (result != null && !"".equals(result)) {
				JSONObject jsonOutput = new JSONObject(result);
	            if(jsonOutput.get("response-code").equals("4000"))
		           {
		           JSONObject configStatus = (JSONObject) jsonOutput.getJSONObject("response").getJSONArray("result").get(0);
		           configDetails=new HashMap();
		           configDetails.put("pushMailServerConfiguration",configStatus.getBoolean("pushMailServerConfiguration"));
		           configDetails.put("pushProxyServerConfiguration",configStatus.getBoolean("pushProxyServerConfiguration"));
		           }
	            OpManagerLogger.printLog(1,"AppManagerRequestUtil.getBasicConfigurationStatusFromApm() | configDetails received from APM: "+configDetails);
				}
			OpManagerLogger.printLog(1,"AppManagerRequestUtil.getBasicConfigurationStatusFromApm() | Response from APM Plugin : "+AppManagerAuthUtil.removeSensitiveValuesFromResponse(result));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return configDetails;
	}

	/**
	 * With "" it returns a map from each APM user name to its apmUserPrivilege and
	 * apmUserPermission. With a name it returns that user's privilege, permission and
	 * selectedMonitorGroups directly, matching the name ignoring case. It returns null when the
	 * list call gave an empty body, and an empty map on a non-4000 code or a parse failure.
	 */
	public static HashMap getAPMUserDetails(String userName) { // No I18N
		HashMap apmUserDetails = new HashMap();
		try {
		String apmUserName  = "";
		String userRole     = "";
		String isDelegatedAdmin = "";
        String usersResult = AppManagerRequestUtil.getAPIResponse(AppManagerAuthUtil.listUsers_APM, ""); // No I18N
        if(usersResult == null){
        	return apmUserDetails;
        }
        if (!"".equals(usersResult)) {
            JSONObject jsonOutput = new JSONObject(usersResult);
            if (jsonOutput.get("response-code").equals("4000")) { // No I18N
                JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONArray("result"); // No I18N
                for (int i = 0; i < jsonResult.length(); i++) {
                	List monGroupList = new ArrayList();
                	JSONObject jsonUsersInfo = jsonResult.optJSONObject(i);
                	apmUserName = jsonUsersInfo.optString("userName").trim();
                	userRole = jsonUsersInfo.optString("role").trim();
                	isDelegatedAdmin = jsonUsersInfo.optString("IsDelegatedAdmin").trim();                	
                	JSONArray jsonMonGroupArr = jsonUsersInfo.optJSONArray("AssociatedGroups");
                	if("".equals(userName)){
                		HashMap allUsersMap = new HashMap();
                		// The role and delegated flag are converted to the same privilege and
                		// permission pair that getRegisteredUsers later turns back into a role.
                		HashMap privMap = getAPMPrivilege(userRole, isDelegatedAdmin);
    					allUsersMap.put("apmUserPrivilege", privMap.get("privilege"));
    					allUsersMap.put("apmUserPermission", privMap.get("permission"));
    					apmUserDetails.put(apmUserName, allUsersMap);    					
                	}
                	else{
	                	if(userName.equalsIgnoreCase(apmUserName)){
	                		if(jsonMonGroupArr != null && jsonMonGroupArr.length() > 0){
	                			for(int j=0; j < jsonMonGroupArr.length(); j++){
	                				JSONObject jsonMonObj = jsonMonGroupArr.optJSONObject(j);
	                				String monGroupID = jsonMonObj.optString("groupId").trim();
	                				jsonMonObj.optString("groupName").trim();
	                				// A "-" group id is stored as "", so the list keeps one entry
	                				// per associated group.
	                				if("-".equals(monGroupID)) {
	                					monGroupID = "";
	                				}
	                				monGroupList.add(monGroupID);
	                			}              
	                		}              		
	                		HashMap privMap = getAPMPrivilege(userRole, isDelegatedAdmin);                		
	                		apmUserDetails.put("apmUserPrivilege", privMap.get("privilege"));
	    					apmUserDetails.put("apmUserPermission", privMap.get("permission"));
	                		apmUserDetails.put("selectedMonitorGroups", monGroupList);
	                	}
                	}
                }
            }
            return apmUserDetails;
        }
        return null;
		}
		catch (Exception ex) {
			OpManagerLogger.printErr(1,"[AppManagerRequestUtil] Error while getting the apm user details for the user:: "+userName,ex);
		}
		return apmUserDetails;
    }
	
	
/**
 * Rebuilds the APMRoleCache from APM's user list. An ADMIN with IsDelegatedAdmin "true" is stored
 * as "Delegated", the same label getRegisteredUsers expects. An empty response leaves the cache
 * untouched. JSON errors are logged and nothing is stored.
 */
public static void  loadUserRoleCache() {
		
		HashMap roleMap = new HashMap();
		ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
		String apmUserName  = "";
		String userRole     = "";
		String isDelegatedAdmin = "";
	 		
		 String response = AppManagerRequestUtil.getAPIResponse(AppManagerAuthUtil.listUsers_APM, "");
	        if (response.trim().length() !=0 ) {
		  		   try {

		        	 JSONObject jsonOutput = new JSONObject(response);
		  	         if (jsonOutput.get("response-code").equals("4000")) {
		                JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONArray("result");
		                for (int i = 0; i < jsonResult.length(); i++) {
		                	JSONObject jsonUsersInfo = jsonResult.optJSONObject(i);
		                	apmUserName = jsonUsersInfo.optString("userName").trim();
		                	userRole = jsonUsersInfo.optString("role").trim();
		                	isDelegatedAdmin = jsonUsersInfo.optString("IsDelegatedAdmin").trim();   		                			                	
		                	if("ADMIN".equals(userRole) && "true".equals(isDelegatedAdmin)) {
		                		userRole= "Delegated";
			        		}
		                	roleMap.put(apmUserName, userRole);
		                   }
		                }
	               cacheUtil.putAll("APMRoleCache", roleMap);
	               OpManagerLogger.printLog(1, "APM_Plugin: APM Plugin : user roles are updated successfully");
		  		   }
		  		   catch(JSONException e){
		  			   OpManagerLogger.printErr(1,"[AppManagerRequestUtil] Error while loading user roles for the users from API::",e);
		  		   }
		  	 }
        }
        
	/**
	 * Maps an APM role and delegated flag to privilege and permission constants. Non-delegated
	 * ADMIN or ENTERPRISEADMIN gets full access to all groups, and delegated ADMIN gets full
	 * access to selected groups. USERS gets read-only access to all groups, and OPERATOR or any
	 * other value gets read-only access to selected groups. For example, a delegated
	 * ENTERPRISEADMIN falls through to the read-only default.
	 */
	public static HashMap<String,String> getAPMPrivilege(String userRole, String isDelegatedAdmin) {
		HashMap<String,String> toRet = new HashMap<String, String>();
		String privilege     = AppManagerAuthUtil.apm_READONLYPRIVILEGE;
		String permission     = AppManagerAuthUtil.apm_SELECTEDMONITORGROUPS;
		if (("ADMIN".equals(userRole) || "ENTERPRISEADMIN".equals(userRole)) && "false".equals(isDelegatedAdmin)) {
			privilege     = AppManagerAuthUtil.apm_FULLACCESSPRIVILEGE;
			permission    = AppManagerAuthUtil.apm_ALLMONITORGROUPS;
		}
		else if("ADMIN".equals(userRole) && "true".equals(isDelegatedAdmin)) {
			privilege     = AppManagerAuthUtil.apm_FULLACCESSPRIVILEGE;
			permission     = AppManagerAuthUtil.apm_SELECTEDMONITORGROUPS;
    	}
		else if("USERS".equals(userRole)) {
			privilege     = AppManagerAuthUtil.apm_READONLYPRIVILEGE;
			permission     = AppManagerAuthUtil.apm_ALLMONITORGROUPS;
    	}
    	else if("OPERATOR".equals(userRole)) {
    		privilege     = AppManagerAuthUtil.apm_READONLYPRIVILEGE;
    		permission     = AppManagerAuthUtil.apm_SELECTEDMONITORGROUPS;
    	}
		toRet.put("privilege", privilege);
		toRet.put("permission", permission);
		return toRet;
	}
	
	/**
	 * Runs one query for devices whose vendor matches a fixed vendor name and splits them into
	 * those with an HRDetails row, which hold WMI credentials, and those without. It marks
	 * DomainController devices with isAD and devices whose EXCHANGE value is neither null nor "-1"
	 * with isExchange. On failure the returned map is empty.
	 */
	private Map getAllWindowsDevicesMap() {
			String[] devList = null;
			Map<String, Object> toReturn = new HashMap<String, Object>();
			List<String> noCredDevList = new ArrayList<String>();
			List<String> devWithCredList = new ArrayList<String>();
			Map<String, HashMap> devDetails = new HashMap<String, HashMap>();
			StringBuilder query = new StringBuilder(
					"select ManagedObject.NAME,HRDetails.AGENTNAME, OpManagerObject.CATEGORY, OpManagerObject.EXCHANGE from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID inner join Node on Node.NAME=ManagedObject.NAME and OpManagerObject.VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft') left join HRDetails on HRDetails.AGENTNAME=ManagedObject.NAME");
			ResultSet rs = null;
			PreparedStatement ps = null;
			try {
				ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
				OpManagerLogger.printLog(1 , "APM_Plugin : AppManagerRequestUtil :: getAllWindowsDevices query ::" + query.toString());
				rs = ps.executeQuery();
				while (rs.next()) {
					HashMap devMap = new HashMap();
					String deviceName = rs.getString(1);
					String hrDetailsName = rs.getString(2);
					if ((hrDetailsName != null && !"".equals(hrDetailsName))) {
						devWithCredList.add(deviceName);
					} else {
						noCredDevList.add(deviceName);
					}
					String category = rs.getString(3);
					if (category != null && "DomainController".equals(category)) {
						devMap.put("isAD", true);
					}
					String exchange = rs.getString(4);
					if (exchange != null && !"-1".equals(exchange)) {
						devMap.put("isExchange", true);
					}
					devDetails.put(deviceName, devMap);
				}
				toReturn.put("devDetails", devDetails);
				toReturn.put("devWithCredList", devWithCredList);
				toReturn.put("noCredDevList", noCredDevList);
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1,"[AppManagerRequestUtil Exception] :: Exception while getting Windows Devices List", ex);
			}
			finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (ps != null) {
						ps.close();
					}
				}
				catch (Exception ex) {
					OpManagerLogger.printErr(4,"[AppManagerRequestUtil Exception] :: Exception while closing resultset and PreparedStatement", ex);
				}
			}
			return toReturn;
	}
	
	/**
	 * Counts submitted devices during an application scan and is reset to 0 afterwards. The worker
	 * runnable reads this field when it runs rather than when it is submitted, so the value a
	 * device sees depends on how far submission has progressed.
	 */
	private int devCount = 0;

	/**
	 * Scans every credentialed Windows device on a pool of four threads. It returns
	 * applicationsDetails with one map per device that answered, plus devWithNoCredList when
	 * uncredentialed devices exist. When no device has credentials the map is empty, which
	 * syncApplicationDetails reports as an empty device map.
	 */
	private Map getAPMSupportedDevicesMap() {
			Map apmSupportedDevices = new HashMap();
			List<String> validWinDevicesList = new ArrayList<String>();
			List<HashMap> devWithCredential = new ArrayList<HashMap>();
			List<String> noCredDevices = new ArrayList<String>();
			ExecutorService exec = null;
			String devIP = "";
			boolean completed = false;
			try {
				exec = Executors.newFixedThreadPool(4);
				Map<String, List> allWindowsDevicesMap = getAllWindowsDevicesMap();
				noCredDevices = allWindowsDevicesMap.get("noCredDevList");
				validWinDevicesList = allWindowsDevicesMap.get("devWithCredList");
				Map<String,HashMap> devDetails = (Map) allWindowsDevicesMap.get("devDetails");
				if (validWinDevicesList != null && !validWinDevicesList.isEmpty()) {
					for (final String devName : validWinDevicesList) {
						final Runnable applnRunnable = new Runnable() {
							public void run() {
								// devIP is always "" here. The worker looks up the real address
								// itself and only reassigns its own parameter.
								getApplicationsDetailsFromDevice(devName, devIP, devWithCredential, devCount, devDetails);
							}
						};
						exec.execute(applnRunnable);
						devCount++;
					}
					if (exec != null) {
						exec.shutdown();
					}
					// Polls until every submitted task has finished. There is no timeout, so a
					// hung WMI query blocks the sync.
					while (!exec.isTerminated()) {
						completed = false;
					}
					completed = true;
					if (completed) {
						apmSupportedDevices.put("applicationsDetails", devWithCredential);
						devCount = 0;
					}
					if (noCredDevices != null && !noCredDevices.isEmpty()) {
						apmSupportedDevices.put("devWithNoCredList", noCredDevices);
					}
				}
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1,"[AppManagerRequestUtil Exception] :: Exception while getting supported applications Map", ex);
			}
			return apmSupportedDevices;
	}

	/**
	 * Queries one device's running processes over WMI and keeps those ADMProcessSearch recognises.
	 * It records host, IP from the device cache, the process list, the WMI user name and the
	 * password encrypted with the APM_PLUGIN module key, and merges in the isAD and isExchange
	 * flags. Devices without HRDetails, and devices whose WMI query fails, are left out of the
	 * list.
	 */
	private void getApplicationsDetailsFromDevice(String devName, String devIP, List<HashMap> devWithCredential, int devCount,
			Map<String, HashMap> devDetails) {
		try {
			HostResourceAPI hostRsrcAPI = HostResourceAPI.getInstance();
			HRDetails hrd = hostRsrcAPI.getHRDetails(devName);
			if (hrd != null) {
				HashMap devMap = new HashMap();
				ArrayList varColumns = new ArrayList();
				varColumns.add("ProcessId");
				varColumns.add("Name");
				varColumns.add("ExecutablePath");
				varColumns.add("CommandLine");
				String className = "Win32_Process";
				DeviceCache device = DeviceCacheHandler.getInstance().getDevice(devName);
				if(device!= null){
					devIP = device.getIpAddress();
				}
				String nameOfTheMO = APIUtil.getInstance().getPollUsing(devName);
				// pause on every 50th device to throttle the WMI queries
				if ((devCount % 50) == 0) {
					Thread.sleep(10000);
				}
				try {
					Vector processList = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(
							nameOfTheMO, hrd, null, className, varColumns, null)).getDataVector();
					List<String> apmList = ADMProcessSearch.searchProcessOutput(processList);
					OpManagerLogger.printLog(4, "APM_Plugin : AppManagerRequestUtil :: Supported applications list ::" + apmList);
					devMap.put("HostName", devName);
					devMap.put("IPAddress", devIP);
					if(apmList != null && !apmList.isEmpty()){
					   // The map key is spelled "ProcesssList" in both branches. Renaming it
					   // changes the JSON sent to APM.
					   devMap.put("ProcesssList", apmList);
					}
					else{
					   devMap.put("ProcesssList", new ArrayList());
					}
					if(hrd.getUserName() != null){
						devMap.put("username", hrd.getUserName());
					}
					else{
						devMap.put("username", "");
					}
					if(hrd.getPassWord()!=null && !"".equals(hrd.getPassWord())){
						String password = hrd.getPassWord();
						String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("APM_PLUGIN");
						String encryptedPassword = ITOMSecurityUtil.getInstance().encryptWithKey(key, password);
						devMap.put("password", encryptedPassword);
					}
					else{
						devMap.put("password", "");
					}
					if(devDetails != null && !devDetails.isEmpty()){
						Map tempMap = (Map) devDetails.get(devName);
						if(tempMap != null && !tempMap.isEmpty()) {
							devMap.putAll(tempMap);
						}
					}
					devWithCredential.add(devMap);
					devCount++;
				}
				catch(WMIDataException wmiex){
					OpManagerLogger.printErr(4, "[AppManagerRequestUtil Exception] :: WMIDataException while getting supported applications details", wmiex);	
				}
				catch (Exception ex) {
					OpManagerLogger.printErr(4,"[AppManagerRequestUtil Exception] :: while getting the supported applications details", ex);
				}
			}
		}
		catch (Exception e) {
			OpManagerLogger.printErr(4,"[AppManagerRequestUtil Exception] :: while processing getApplicationsDetailsFromDevice method",e);
		}
	}
	
	/**
	 * Calls APM with the named user's token. In online demo mode the cached demo user is used
	 * instead. It returns the body with '\r' after each line, "unauthorized" when APM answers 403,
	 * and "" for any other failure. The response is logged unless the URL is in the skip set.
	 */
	public static String getAPIResponseUsingUserToken(String createUrlString, String params, String httpMethod, String userName, String serverName, String module) {
            URLConnection con = null;
            AppManagerAuthUtil.removeSensitiveParams(params);
            try {
            	if(OnLineDemoXMLParser.getInstance().isOnLineDemo() && ITOMCacheUtil.getInstance().containsKey("APMUserCache", "demo")){
            		userName = "demo";
            	}
            	con = AppManagerAuthUtil.requestApmServer((createUrlString + params), serverName, "application/x-www-form-urlencoded", true,true, httpMethod, userName,true);
            	InputStream in = con.getInputStream();
            	BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer response = new StringBuffer();
            	String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                String output = response.toString();
                if (!APMPluginConstants.SKIP_API_RESPONSE_PRINT_IN_LOGGER.contains(createUrlString)) {
                	OpManagerLogger.printLog(4, "AppManagerRequestUtil :: response after getting requested details for the module ::"+module+":: response:: " + AppManagerAuthUtil.removeSensitiveValuesFromResponse(output));
                }
                in.close();
                return output;
            } catch (IOException ex) {
                OpManagerLogger.printErr(1, "AppManagerRequestUtil :: getAPIResponseUsingUserToken -> IOException while getting requested details :", ex);
                // Without a connection object the 403 can only be recognised from the exception
                // message. With one, the status is read from the connection itself.
                if (con == null) {
                	String exceptionMessageFromAPM = ex.getMessage();
                	// a 403 from APM means the user token is not authorized
                	if(exceptionMessageFromAPM != null && exceptionMessageFromAPM.indexOf("response code: 403") != -1) {
                		return "unauthorized";
                	}
                }
				else {
					try {
						int responseCode = ((HttpURLConnection) con).getResponseCode();
						if (responseCode == 403) {
							return "unauthorized";
						}
					}
					catch (Exception ex1) {
						OpManagerLogger.printErr(1, "AppManagerRequestUtil :: getAPIResponseUsingUserToken -> Exception while getting response code :", ex1);
					}
				}
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "AppManagerRequestUtil :: getAPIResponseUsingUserToken -> Exception while getting requested details :", e);
               return "";
            }
            finally {
				con = null;
			}
			return "";
    }
	
	/**
	 * Builds the query string from whichever filters are non-null: the first uses "?" and the rest
	 * "&". For example, category "Servers" and page "2", with the others null, give
	 * "?category=Servers&page=2". Everything is URL-encoded, and types falls back to the raw value
	 * if encoding fails.
	 */
	public static String listAPMMonitors(String types, String category,String severity,String sortByColumn,String sortByType,String page,String rows,String userName) {

		StringBuilder requestParams = new StringBuilder();
		boolean isFirstParam = true;
		String result = null;

		try {
			if (types != null) {
				if (isFirstParam) {
					requestParams.append("?types=").append(URLEncoder.encode(types, StandardCharsets.UTF_8.toString()));
					isFirstParam = false;
				} else {
					requestParams.append("&types=").append(URLEncoder.encode(types, StandardCharsets.UTF_8.toString()));
				}
			}
		} catch (UnsupportedEncodingException ex) {
			if (isFirstParam) {
				requestParams.append("?types=").append(types);
				isFirstParam = false;
			} else {
				requestParams.append("&types=").append(types);
			}
		}
		if (category != null) {
			if (isFirstParam) {
				requestParams.append("?category=").append(encodeParam(category));
				isFirstParam = false;
			} else {
				requestParams.append("&category=").append(encodeParam(category));
			}
		}

		if (severity != null) {
			if (isFirstParam) {
				requestParams.append("?severity=").append(encodeParam(severity));
				isFirstParam = false;
			} else {
				requestParams.append("&severity=").append(encodeParam(severity));
			}
		}

		if (sortByColumn != null) {
			if (isFirstParam) {
				requestParams.append("?sortByColumn=").append(encodeParam(sortByColumn));
				isFirstParam = false;
			} else {
				requestParams.append("&sortByColumn=").append(encodeParam(sortByColumn));
			}
		}

		if (sortByType != null) {
			if (isFirstParam) {
				requestParams.append("?sortByType=").append(encodeParam(sortByType));
				isFirstParam = false;
			} else {
				requestParams.append("&sortByType=").append(encodeParam(sortByType));
			}
		}

		if (page != null) {
			if (isFirstParam) {
				requestParams.append("?page=").append(encodeParam(page));
				isFirstParam = false;
			} else {
				requestParams.append("&page=").append(encodeParam(page));
			}
		}

		if (rows != null) {
			if (isFirstParam) {
				requestParams.append("?rows=").append(encodeParam(rows));
			} else {
				requestParams.append("&rows=").append(encodeParam(rows));
			}
		}
		String API_URL =  AppManagerAuthUtil.listAPMMonitors_APM;

		result = AppManagerRequestUtil.getAPIResponseUsingUserToken(API_URL, requestParams.toString(), "GET", userName, "localhost", "List servers");
		OpManagerLogger.printLog(4, "AppManager: listAPMMonitors() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(result));
		return result;
	}
	
	/**
	 * Sends only the encoded types filter, or no parameters when types is null, to the donut-view
	 * listing.
	 */
	public static String listAPMMonitorsInDonutView( String types, String userName) {

		StringBuilder requestParams = new StringBuilder();
		String result = null;
		try {
			if (types != null) {
					requestParams.append("?types=").append(URLEncoder.encode(types, StandardCharsets.UTF_8.toString()));
			}
		} catch (UnsupportedEncodingException ex) {
			if (types != null) {
				requestParams.append("?types=").append(types);			
			} 
		}
		String API_URL = AppManagerAuthUtil.listAPMMonitorsInDonut_APM;
		result = AppManagerRequestUtil.getAPIResponseUsingUserToken(API_URL, requestParams.toString(), "GET", userName, "localhost", "List servers");
		OpManagerLogger.printLog(4, "AppManager: listAPMMonitorsInDonutView() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(result));
		return result;
	}

	/**
	 * Sends only the encoded groupBy value, or nothing when it is null, to the tree-view listing.
	 */
	public static String listAPMMonitorsInTreeView(String groupBy,String userName) {

		StringBuilder requestParams = new StringBuilder();
		String result = null;
		if(groupBy !=null) {
			requestParams.append("?groupBy=").append(encodeParam(groupBy));
		}
		String API_URL = AppManagerAuthUtil.listAPMMonitorsInTree_APM;
		result = AppManagerRequestUtil.getAPIResponseUsingUserToken(API_URL, requestParams.toString(), "GET", userName, "localhost", "List servers");
		OpManagerLogger.printLog(4, "AppManager: listAPMMonitorsInTreeView() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(result));
		return result;

	}

	/**
	 * Returns meta.records from APM's monitor listing, limited to Docker, Kubernetes and OpenShift
	 * when isVirtualizationMonitors is set. It returns 0 when the APM module is hidden for the
	 * current user, the plugin is not token based, tokens are not loaded, the response is empty,
	 * or the JSON lacks meta. An "unauthorized" response also gives 0 through the JSON exception.
	 */
	public static int getAPMMonitorsCountFromAPMServer(String userName, boolean isVirtualizationMonitors) {
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache",APIUtil.getInstance().getUserId());
		Boolean isAPMVisible = apicache.getVisibleModuleMap().get("isAPMVisible");
		if(!isAPMVisible){
			return 0;
		}
		if (!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin) {
			return 0;
		}
		if (!AppManagerAuthUtil.isLoadUserTokenSuccess) {
			OpManagerLogger.printLog(1, "[getAPMMonitorsCountFromAPMServer] :: User tokens are not loaded");
			return 0;
		}
		String params = "";
		if(isVirtualizationMonitors) {
			params = "?types=Docker,Kubernetes,OpenShift";
		}
		String result = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.listAPMMonitors_APM, params, "GET", userName, "localhost", "List servers");
		OpManagerLogger.printLog(4, "AppManager: getContainersCount->  listAPMMonitors() result :"+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(result));
		try {
			if (result == null || "".equals(result)) {
				return 0;
			}
			JSONObject response = new JSONObject(result);
			if (response == null || "".equals(response)) {
				return 0;
			}
			JSONObject metaData = response.getJSONObject("meta");
			if (metaData == null || "".equals(metaData)) {
				return 0;
			}
			return metaData.getInt("records");
		}
		catch (JSONException e) {
	  	   OpManagerLogger.printErr(1,"AppManager: getContainersCount->  listAPMMonitors() -> Unable to operate with JSON "+ AppManagerAuthUtil.removeSensitiveValuesFromResponse(result), e);
		}
		return 0;
	}
	
	/**
	 * Chooses the endpoint: manage "true" manages, a non-null reset unmanages and resets status,
	 * and anything else unmanages. A null manage makes no call and returns null. A null resourceID
	 * sends the request with no parameters.
	 */
	public static String setAPMMonitorsManageOrUnManage(String manage, String resourceID, String reset, String userName){
		StringBuilder requestParams = new StringBuilder();
		String result = null;
		String  apmURL = null;
		if(resourceID != null){
			requestParams.append("?resourceid=").append(encodeParam(resourceID));
		}
		if(manage != null){
			if(manage.equals("true")){
				apmURL = AppManagerAuthUtil.manageMonitorsForSAMBundle_APM;
			}
			else if(reset != null) {
				apmURL = AppManagerAuthUtil.unManageAndResetMonitorStatus;
			}
			else{
				apmURL = AppManagerAuthUtil.unManageMonitorsForSAMBundle_APM;
			}
		}

		if (apmURL!=null){
			 result = AppManagerRequestUtil.getAPIResponseUsingUserToken(apmURL, requestParams.toString(), "POST", userName,  "localhost", "Manage unManage SAM");

		}
		OpManagerLogger.printLog(4, "AppManager: setAPMMonitorsManageOrUnManage() result :"+ result);
		return result;
	}
	
	
	/**
	 * Posts the resource id to APM's delete endpoint with the caller's token. A null id sends no
	 * parameters, and the raw response, "" or "unauthorized" is returned.
	 */
	public static String deleteAPMMonitor(String resourceID, String userName){
		StringBuilder requestParams = new StringBuilder();
		String result = null;
		if(resourceID != null){
			requestParams.append("?resourceid=").append(encodeParam(resourceID));
		}
		result = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.deleteAPMMonitor, requestParams.toString(), "POST", userName,  "localhost", "Manage unManage SAM");
		OpManagerLogger.printLog(4, "AppManager: deleteAPMMonitor() result :"+ result);
		return result;
	}

}
