/*
 * Manages OAuth client profiles. Each profile is stored in the OAuthProviderDetails table and
 * mirrored as a Properties entry in a static Hashtable keyed by Long ID. Tokens are obtained or
 * renewed by POSTing form data to the profile's token endpoint. Add and update write the database
 * first and then reload that one row into the cache; delete removes the row and the cache entry
 * together, and all three record an audit entry. updateAccessToken renews an access token, marks a
 * failing profile down and tracks it in a shared list. After add, delete and the startup load, the
 * refresh scheduler is resumed or paused according to whether the cache is empty.
 */
package com.adventnet.me.itom.framework.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.me.opmanager.service.tpiservice.handler.MSTeamsTPIHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Holds only static members, so the cache, the expired-ID list, latestOAuthID and failureMessage
 * are shared by every caller in the process.
 */
public class OAuthUtil {

	/**
	 * Margin in milliseconds (2 × 60 × 1000 = 120000) that isAccessTokenExpired subtracts from a
	 * token's expiry, so a token counts as expired two minutes early.
	 */
	static long bufferTime = 2 * 60 * 1000L;

	private static LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");
	/**
	 * Sent as redirect_uri in the authorization-code exchange and handed out by oauthAPMSync;
	 * OAuth providers generally reject a code exchange whose redirect_uri differs from the one
	 * used when the code was issued.
	 */
	public static String redirectURI = "https://www.vendor.example/itom/OAuthAuthorization.html";
	/**
	 * Maps a Long profile ID to a Properties holding that profile's fields under keys such as
	 * clientSec, refreshToken, accTk and expiresIn (absolute epoch ms), plus an optional status of
	 * up or down; the refresh methods read and write these Properties in place.
	 */
	public static Map oauthDetailsHash = new Hashtable(); //To store all the OAuth details from DB
	/**
	 * Set by getTokensFromHttpConnection to a localized message for some recognized failures (bad
	 * token URI, bad client, timeout); nothing here clears it, so it may still hold an earlier
	 * failure's text.
	 */
	public static String failureMessage = null;
	/**
	 * Only a successful add that is not a settings sync sets this, to the ID the database
	 * generated for the new row.
	 */
	public static long latestOAuthID=0L;
	/**
	 * IDs whose last refresh failed; updateAccessToken adds an ID at most once, and a successful
	 * refresh, a delete or a reload with updateStatus true removes it. Removal passes a boxed
	 * Long, so List.remove(Object) runs rather than the index overload.
	 */
	public static List<Long> expiredOAuthProfiles = new ArrayList<>();

	/**
	 * Creates a profile and returns Properties with status success or failed, plus oauthID and
	 * message on success. On the sync path the caller supplies the ID, the tokens and an absolute
	 * expiresIn; otherwise the auth code in props is exchanged, and the tokens and new ID are
	 * written back into props. Any exception yields failed, and the audit entry is written in
	 * finally either way.
	 */
	public static Properties addOAuthProvider(Properties props) {
		Properties result = new Properties();

		if(props==null) {
			result.setProperty("status", "failed");
			return result;
		}
		Map auditOperations = OpManagerServerUtil.auditOperations;
		Properties auditProps = new Properties();
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addoauthprovider") + "");
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", -1);	//Dummy MOID for audit entry

		String profileName = null; long oauthID=0L; String profile=null;
		try {
			DataObject data = DataAccess.constructDataObject();
			Row oAuthRow = new Row("OAuthProviderDetails");

			profileName = props.getProperty("profileName");
			String description = props.getProperty("description");
			String authProvider = props.getProperty("authProvider");
			String clientID = props.getProperty("clientID");
			String clientSec = props.getProperty("clientSec");
			String scope = props.getProperty("scope");
			String authURI = props.getProperty("authURI");
			String tokenURI = props.getProperty("tokenURI");

			int timeout = Integer.parseInt(props.getProperty("timeout"));
			// Timeouts outside 10..300 seconds fall back to the maximum: 5 becomes 300, and 60
			// stays 60. A missing or non-numeric value throws, and the add is reported failed.
			if(timeout<10 || timeout>300) timeout = 300;

			String refreshToken = null;
			String accTk = null;
			long expiresIn = 0;
			boolean isSettingsSync = Boolean.parseBoolean(props.getProperty("isSettingsSync","false"));
			if(isSettingsSync) {
				refreshToken = props.getProperty("refreshToken");
				accTk = props.getProperty("accTk");
				expiresIn = Long.parseLong(props.getProperty("expiresIn"));
				oauthID = Long.parseLong(props.getProperty("oauthID")); // Same OAuthID in Probe
				oAuthRow.set("OAUTH_ID", oauthID);
				oAuthRow.set("SYNCED_FROM_CENTRAL",true);
				// The synced name gets the _noc suffix. Passing -1 means no cached profile is
				// excluded from the clash check unless one is keyed -1, so Mail becomes Mail_noc,
				// or Mail_noc_1 if that is taken.
				profileName = setProfileName(profileName,-1);
			}else{
				// If the exchange fails, the returned Properties has no expiresIn, so the parse
				// below throws on null and the add ends in the failed branch with nothing stored.
				Properties tokens = generateTokensFromAuthCode(props);
				refreshToken = tokens.getProperty("refreshToken");
				accTk = tokens.getProperty("accTk");
				// Provider lifetimes are in seconds, but the stored value is an absolute time:
				// expires_in 3599 at current time N is stored as N + 3,599,000 ms.
				expiresIn = (Long.parseLong(tokens.getProperty("expiresIn")) * 1000L) + System.currentTimeMillis();

				// The tokens and the absolute expiry are copied back into the caller's props, so
				// the caller sees exactly what was stored.
				props.setProperty("refreshToken",refreshToken);
				props.setProperty("accTk",accTk);
				props.setProperty("expiresIn",String.valueOf(expiresIn));
			}

			oAuthRow.set("PROFILE_NAME", profileName);
			oAuthRow.set("AUTH_PROVIDER", authProvider);
			oAuthRow.set("DESCRIPTION", description);
			oAuthRow.set("CLIENT_ID", clientID);
			oAuthRow.set("CLIENT_SECRET", clientSec);
			oAuthRow.set("SCOPE", scope);
			oAuthRow.set("AUTH_URI", authURI);
			oAuthRow.set("TOKEN_URI", tokenURI);
			oAuthRow.set("TIMEOUT", timeout);
			oAuthRow.set("REFRESH_TOKEN", refreshToken);
			oAuthRow.set("ACCESS_TOKEN", accTk);
			oAuthRow.set("EXPIRES_IN", expiresIn);

			data.addRow(oAuthRow);
			DataAccess.add(data);

			if(!isSettingsSync) {
				// Only on this path does the database generate the ID; it is read back from the
				// added row after DataAccess.add and copied into both latestOAuthID and props.
				Row buildRow = data.getFirstRow("OAuthProviderDetails");
				oauthID = Long.valueOf(buildRow.get("OAUTH_ID").toString());
				latestOAuthID = oauthID;
				props.setProperty("oauthID", String.valueOf(oauthID));
			}
			// Passing a null row makes loadOAuthDetails re-query by ID, and updateStatus true sets
			// status up, so the cache matches the database before the scheduler is checked.
			loadOAuthDetails(oauthID, null, true);
			oauthScheduler();//To run Scheduler for token regeneration(only if it is not running)

			result.setProperty("status","success");
			result.setProperty("oauthID",String.valueOf(oauthID));
			result.setProperty("message",NmsUtil.GetString("webclient.api.audit.addoauthprovider.success"));
			auditProps.put("DESCRIPTION", profileName+" : "+NmsUtil.GetString("webclient.api.audit.addoauthprovider.success"));
			auditProps.put("LEVEL", 3);

		}catch(Exception e) {
			profile = oauthID+"-"+profileName;
			notificationLog.fail("Exception while adding "+profile+" OAuth provider", e);
			result.setProperty("status","failed");
			auditProps.put("DESCRIPTION", profileName+" : "+NmsUtil.GetString("webclient.api.audit.addoauthprovider.failed"));
			auditProps.put("LEVEL", 1);
		}finally{
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		return result;
	}

	/**
	 * Updates a profile and returns false on any exception, true otherwise; the audit entry is
	 * still written in finally after the early return. Without isSettingsSync the secret and
	 * tokens are kept from the cached entry, so that entry must exist. Only authenticate=true
	 * replaces the secret with the one in props and exchanges a new auth code.
	 */
	public static Boolean updateOAuthProvider(Properties props) {
		if(props==null)
			return false;

		Map auditOperations = OpManagerServerUtil.auditOperations;
		Properties auditProps = new Properties();
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updateoauthprovider") + "");
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", -1);	//Dummy MOID for audit entry

		String profileName = null; long oauthID=0L; String profile=null;
		try {
			UpdateQuery uquery = new UpdateQueryImpl("OAuthProviderDetails");

			// A missing or non-numeric oauthID throws here, and the method returns false before
			// any write.
			oauthID = Long.parseLong(props.getProperty("oauthID"));
			profileName = props.getProperty("profileName");
			String description = props.getProperty("description");
			String authProvider = props.getProperty("authProvider");
			String clientID = props.getProperty("clientID");
			String scope = props.getProperty("scope");
			String authURI = props.getProperty("authURI");
			String tokenURI = props.getProperty("tokenURI");
			boolean authenticate = Boolean.parseBoolean(props.getProperty("authenticate"));
			int timeout = Integer.parseInt(props.getProperty("timeout"));

			if(timeout < 10 || timeout > 300)
				timeout = 300;

			String clientSec = null;
			String refreshToken = null;
			String accTk = null;
			long expiresIn=0;
			boolean isSettingsSync = Boolean.parseBoolean(props.getProperty("isSettingsSync","false"));
			if(isSettingsSync){
				clientSec = props.getProperty("clientSec");
				refreshToken = props.getProperty("refreshToken");
				accTk = props.getProperty("accTk");
				expiresIn = Long.parseLong(props.getProperty("expiresIn"));
				// Adds the _noc suffix while excluding this profile's own ID, so keeping its
				// current name does not count as a clash.
				profileName = setProfileName(profileName,oauthID);
				uquery.setUpdateColumn("SYNCED_FROM_CENTRAL", true);
			}else{
				// Each lookup goes through the cache; with no entry for this ID the value is null,
				// and the update fails before anything is written.
				clientSec = ((Properties) oauthDetailsHash.get(oauthID)).getProperty("clientSec");
				refreshToken = ((Properties) oauthDetailsHash.get(oauthID)).getProperty("refreshToken");
				accTk = ((Properties) oauthDetailsHash.get(oauthID)).getProperty("accTk");
				expiresIn = Long.parseLong(((Properties) oauthDetailsHash.get(oauthID)).getProperty("expiresIn"));
				if(authenticate){
					clientSec = props.getProperty("clientSec");
					Properties tokens = generateTokensFromAuthCode(props);
					refreshToken = tokens.getProperty("refreshToken");
					accTk = tokens.getProperty("accTk");
					expiresIn = (Long.parseLong(tokens.getProperty("expiresIn")) * 1000L) + System.currentTimeMillis();
				}
				// Copying back into props lets the caller see the secret and tokens that were
				// stored.
				props.setProperty("clientSec", clientSec);
				props.setProperty("refreshToken",refreshToken);
				props.setProperty("accTk",accTk);
				props.setProperty("expiresIn",String.valueOf(expiresIn));
			}
			uquery.setUpdateColumn("PROFILE_NAME", profileName);
			uquery.setUpdateColumn("DESCRIPTION", description);
			uquery.setUpdateColumn("AUTH_PROVIDER", authProvider);
			uquery.setUpdateColumn("CLIENT_ID", clientID);
			uquery.setUpdateColumn("SCOPE", scope);
			uquery.setUpdateColumn("AUTH_URI", authURI);
			uquery.setUpdateColumn("TOKEN_URI", tokenURI);
			uquery.setUpdateColumn("TIMEOUT",timeout);
			uquery.setUpdateColumn("CLIENT_SECRET",clientSec);
			uquery.setUpdateColumn("REFRESH_TOKEN",refreshToken);
			uquery.setUpdateColumn("ACCESS_TOKEN",accTk);
			uquery.setUpdateColumn("EXPIRES_IN",expiresIn);

			uquery.setCriteria(new Criteria(new Column("OAuthProviderDetails", "OAUTH_ID"), oauthID, QueryConstants.EQUAL));

			// The database is written before the cache reload; reloading with updateStatus true
			// marks the profile up and removes it from expiredOAuthProfiles.
			DataAccess.update(uquery);

			loadOAuthDetails(oauthID, null, true);//Update Hash
			postOAuthUpdateConfig(oauthID);

			auditProps.put("DESCRIPTION", profileName+" : "+NmsUtil.GetString("webclient.api.audit.updateoauthprovider.success"));
			auditProps.put("LEVEL", 3);
		}
		catch(Exception e) {
			profile = oauthID+"-"+profileName;
			notificationLog.fail("Exception while updating "+profile+" OAuth provider", e);

			auditProps.put("DESCRIPTION", profileName+" : "+NmsUtil.GetString("webclient.api.audit.updateoauthprovider.failed"));
			auditProps.put("LEVEL", 1);
			return false;
		}finally{
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		return true;
	}

	/**
	 * Removes the profile from the database, the cache and the expired list, then lets
	 * oauthScheduler pause the scheduler if no profiles remain. The profile name is read from the
	 * cache before the try block, so the ID is expected to be cached. False is returned only when
	 * a step inside the try throws.
	 */
	public static boolean deleteOAuthProvider(long oauthID) {
		String profileName = ((Properties) oauthDetailsHash.get(oauthID)).getProperty("profileName");
		String profile = oauthID+"-"+profileName;
		Map auditOperations = OpManagerServerUtil.auditOperations;
		Properties auditProps = new Properties();
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deleteoauthprovider") + "");
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", -1);	//Dummy MOID for audit entry

		try {
			if(oauthDetailsHash.containsKey(oauthID)) {

				DataAccess.delete(new Criteria (new Column("OAuthProviderDetails","OAUTH_ID"),oauthID,QueryConstants.EQUAL));
				oauthDetailsHash.remove(oauthID);//Delete from hash
				expiredOAuthProfiles.remove(oauthID);
				auditProps.put("DESCRIPTION", profileName+" : "+NmsUtil.GetString("webclient.api.audit.deleteoauthprovider.success"));
				auditProps.put("LEVEL", 3);

				oauthScheduler();//To pause Scheduler for token regeneration(only if Hash is empty)
			}
		}catch(Exception e) {
			notificationLog.fail("Exception while deleting "+profile+" OAuth provider", e);
			auditProps.put("DESCRIPTION", profileName+" : "+NmsUtil.GetString("webclient.api.audit.deleteoauthprovider.failed"));
			auditProps.put("LEVEL", 1);
			return false;
		}finally{
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		return true;
	}

	/**
	 * Startup load: reads every row in ascending ID order and caches each one with updateStatus
	 * false, so no status key is set and listOAuthProviders treats them as up. A row that fails is
	 * logged by loadOAuthDetails and skipped, while a failing query stops the load. The scheduler
	 * is then resumed if anything was cached.
	 */
	public static void loadAllOAuthDetails() {
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("OAuthProviderDetails"));
			selectQuery.addSelectColumn(new Column("OAuthProviderDetails", "*"));
			selectQuery.addSortColumn(new SortColumn("OAuthProviderDetails", "OAUTH_ID", true));
			DataObject dataObj = DataAccess.get(selectQuery);
			Iterator itr = dataObj.getRows("OAuthProviderDetails");
			while(itr.hasNext()) {
				Row rs = (Row) itr.next();
				Long oauthID = (Long)rs.get("OAUTH_ID");
				loadOAuthDetails(oauthID, rs, false);
			}
		} catch(Exception e) {
			notificationLog.fail("Exception occurred while adding OAuth data in cache during startup",e);
		}
		notificationLog.log("OAuth data successfully added in cache during startup",4);
		oauthScheduler();
	}

	/**
	 * Builds the cached Properties for one profile from rs, or from a fresh query by ID when rs is
	 * null. It stores the result under oauthID, replacing any earlier entry and so dropping that
	 * entry's status key, and returns the shared cache itself. setProperty rejects null values and
	 * TIMEOUT, EXPIRES_IN and SYNCED_FROM_CENTRAL are unboxed, so a null column throws; the
	 * failure is only logged, and any earlier entry stays in place.
	 */
	public static Map loadOAuthDetails(long oauthID, Row rs, boolean updateStatus) {
		String profileName = null;
		try {
			if(rs == null) {
				SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("OAuthProviderDetails"));
				selectQuery.addSelectColumn(new Column("OAuthProviderDetails", "*"));
				selectQuery.setCriteria(new Criteria(new Column("OAuthProviderDetails", "OAUTH_ID"), oauthID, QueryConstants.EQUAL));

				DataObject dataObj = DataAccess.get(selectQuery);
				rs = dataObj.getRow("OAuthProviderDetails");
			}
			profileName = (String) rs.get("PROFILE_NAME");
			String authProvider = (String) rs.get("AUTH_PROVIDER");
			String description = (String) rs.get("DESCRIPTION");
			String clientID = (String) rs.get("CLIENT_ID");
			String clientSec = (String) rs.get("CLIENT_SECRET");
			String scope = (String) rs.get("SCOPE");
			String authURI = (String) rs.get("AUTH_URI");
			String tokenURI = (String) rs.get("TOKEN_URI");
			int timeout = (Integer) rs.get("TIMEOUT");
			String refreshToken = (String) rs.get("REFRESH_TOKEN");
			String accTk = (String) rs.get("ACCESS_TOKEN");
			long expiresIn = (Long) rs.get("EXPIRES_IN");
			boolean syncedWithCentral = (Boolean) rs.get("SYNCED_FROM_CENTRAL");

			Properties oauthProp = new Properties();
			oauthProp.setProperty("oauthID", String.valueOf(oauthID));
			oauthProp.setProperty("profileName",profileName);
			oauthProp.setProperty("authProvider",authProvider);
			oauthProp.setProperty("description",description);
			oauthProp.setProperty("clientID",clientID);
			oauthProp.setProperty("clientSec",clientSec);
			oauthProp.setProperty("scope",scope);
			oauthProp.setProperty("authURI",authURI);
			oauthProp.setProperty("tokenURI",tokenURI);
			oauthProp.setProperty("timeout",String.valueOf(timeout));
			oauthProp.setProperty("refreshToken",refreshToken);
			oauthProp.setProperty("accTk",accTk);
			oauthProp.setProperty("expiresIn",String.valueOf(expiresIn));
			oauthProp.setProperty("syncedWithCentral",String.valueOf(syncedWithCentral));
			// With updateStatus true the profile is marked up and taken off the expired list; with
			// false the new entry carries no status key at all.
			if(updateStatus){
				oauthProp.setProperty("status", "up");
				expiredOAuthProfiles.remove(oauthID);
			}
			oauthDetailsHash.put(oauthID, oauthProp);
		} catch (Exception e) {
			String data = oauthID+"-"+profileName;
			notificationLog.fail("Exception occurred in OAuthUtil.loadOAuthProviders() ::  "+data+" OAuth provider", e);
		}
		return oauthDetailsHash;
	}

	/**
	 * Returns the display fields, leaving out the secret and tokens, plus canEdit. For an ID not
	 * in the cache the lookup yields null, the exception is logged, and an empty Properties is
	 * returned.
	 */
	public static Properties getOAuthDetails(long oauthID) {
		Properties getOAuthProp = new Properties();
		String profileName = null;
		try{
			Properties oauthProp = (Properties) oauthDetailsHash.get(oauthID);
			profileName = oauthProp.getProperty("profileName");
			getOAuthProp.setProperty("oauthID",String.valueOf(oauthID));
			getOAuthProp.setProperty("profileName",profileName);
			getOAuthProp.setProperty("authProvider",oauthProp.getProperty("authProvider"));
			getOAuthProp.setProperty("description",oauthProp.getProperty("description"));
			getOAuthProp.setProperty("clientID",oauthProp.getProperty("clientID"));
			getOAuthProp.setProperty("authURI",oauthProp.getProperty("authURI"));
			getOAuthProp.setProperty("tokenURI",oauthProp.getProperty("tokenURI"));
			getOAuthProp.setProperty("scope",oauthProp.getProperty("scope"));
			getOAuthProp.setProperty("timeout",oauthProp.getProperty("timeout"));
			getOAuthProp.setProperty("canEdit",String.valueOf(!isOAuthPushedFromCentral(oauthID))); // Profiles pushed from Central are not editable
		}catch (Exception e) {
			String data = oauthID+"-"+profileName;
			notificationLog.fail("Exception occurred in OAuthUtil.getOAuthProviders() :: "+data+" OAuth provider", e);
		}
		return getOAuthProp;
	}

	/**
	 * Builds a summary for each cached profile in a new map, so callers cannot alter the cache
	 * through it. A profile that throws while being summarized is logged and left out.
	 */
	public static Map listOAuthProviders() {
		Map oauthMap = new Hashtable();
		for(Object oauthID : oauthDetailsHash.keySet()) {
			String profileName = null;
			try {
				Properties oauthProp = (Properties) oauthDetailsHash.get(oauthID);
				profileName = oauthProp.getProperty("profileName");
				String authProvider = oauthProp.getProperty("authProvider");
				String description = oauthProp.getProperty("description");
				// A missing status counts as up; this covers profiles loaded at startup with
				// updateStatus false.
				String status = oauthProp.getProperty("status", "up");

				// Status mapping: up and used by some module gives active, up and unused gives
				// inactive, and any other status (down after a failed refresh) gives tokenExpired.
				if(status.equalsIgnoreCase("up")) {
					String usedModules = isOAuthProfileUsed((long)oauthID);
					if(usedModules!=null && !usedModules.equals(""))
						status = "active";
					else
						status = "inactive";
				}else{
					status = "tokenExpired";
				}

				// canDelete becomes false only when the profile counts as pushed from central,
				// basic settings sync is enabled, and its syncedWithCentral flag is true (true
				// when absent). isBasicSyncSettingsEnabled queries the database once for each such
				// profile.
				boolean canDelete = true;
				if(isOAuthPushedFromCentral((long)oauthID)){
					boolean syncedWithCentral = Boolean.parseBoolean(oauthProp.getProperty("syncedWithCentral","true"));
					if(isBasicSyncSettingsEnabled() && syncedWithCentral)
						canDelete = false;
				}
				Properties newOAuthProp = new Properties();
				newOAuthProp.setProperty("oauthID",String.valueOf(oauthID));
				newOAuthProp.setProperty("profileName", profileName);
				newOAuthProp.setProperty("authProvider", authProvider);
				newOAuthProp.setProperty("description", description);
				newOAuthProp.setProperty("status", status);
				newOAuthProp.setProperty("canDelete", String.valueOf(canDelete));
				oauthMap.put((long)oauthID,newOAuthProp);
			} catch(Exception e) {
				String data = oauthID+"-"+profileName;
				notificationLog.fail("Exception occurred in OAuthUtil.listOAuthProviders() :: "+data+" OAuth provider", e);
			}
		}
		return oauthMap;
	}

	/**
	 * Acts only when the mail server uses this profile and CommonUtil reports the plugin
	 * installed. The push of mail server settings runs on a new thread so the caller does not wait
	 * for it, and exceptions raised inside that thread are not caught by this method.
	 */
	public static void postOAuthUpdateConfig (long oauthID){
		if(RelationalMailServer.getInstance().isOAuthMapped(oauthID)) {
			try{
				if(CommonUtil.isAppManagerInstalled()) {
					OpManagerLogger.printLog(1, "Proceeding to start a thread to push OAuth profile which is configured with Mail server to APM Plugin");
					Thread pluginPushMailServerThread = new Thread(()-> AppManagerRequestUtil.pushMailServerConfigurations(false));
					pluginPushMailServerThread.start();
				}
			}catch (Exception e) {
				notificationLog.fail("Exception occurred in OAuthUtil.postOAuthUpdateConfig() :: ",e);
			}
		}
	}

	/**
	 * Exchanges an authorization code for tokens using the client credentials from props and
	 * redirectURI. Values are URL-encoded and the grant type is a fixed literal. timeout is in
	 * seconds and must parse; a null code, client ID or secret makes URLEncoder throw to the
	 * caller.
	 */
	public static Properties generateTokensFromAuthCode (Properties props) throws Exception{
		String tokenURI =props.getProperty("tokenURI");
		String authCode = props.getProperty("authCode");
		String clientID = props.getProperty("clientID");
		String clientSec = props.getProperty("clientSec");
		String redirectURL = redirectURI;
		String grantType = "authorization_code";
		int timeout = Integer.parseInt(props.getProperty("timeout"));//In secs.

		String URLData = "code="+ URLEncoder.encode(authCode, "UTF-8") + "&client_id=" + URLEncoder.encode(clientID, "UTF-8") + "&client_secret=" + URLEncoder.encode(clientSec, "UTF-8") + "&redirect_uri=" + URLEncoder.encode(redirectURL, "UTF-8") + "&grant_type=" + grantType;
		return getTokensFromHttpConnection(tokenURI, URLData,timeout);
	}

	/**
	 * Builds the refresh request from a profile's cached Properties, which updateAccessToken
	 * passes directly, so these key names must match those written by loadOAuthDetails. No
	 * redirect_uri is sent on this grant.
	 */
	public static Properties generateAccessTokenFromRefreshToken (Properties props) throws Exception{
		String tokenURI = props.getProperty("tokenURI");
		String refreshToken = props.getProperty("refreshToken");
		String clientID = props.getProperty("clientID");
		String clientSec = props.getProperty("clientSec");
		String grantType = "refresh_token";
		int timeout = Integer.parseInt(props.getProperty("timeout"));//In secs.

		String URLData = "refresh_token="+URLEncoder.encode(refreshToken, "UTF-8")+"&client_id="+URLEncoder.encode(clientID, "UTF-8")+"&client_secret="+URLEncoder.encode(clientSec, "UTF-8")+"&grant_type="+grantType;
		return getTokensFromHttpConnection(tokenURI, URLData,timeout);
	}

	/**
	 * POSTs the form body to tokenURI, through the configured HTTP proxy when one is enabled, and
	 * parses the JSON reply. On an error field, an empty reply or a connection failure it logs,
	 * may set failureMessage, and returns Properties without accTk; after an error field, those
	 * Properties carry error and errorDescription instead. On success they hold accTk, expiresIn
	 * in seconds, and refreshToken only when the reply had one.
	 */
	private static Properties getTokensFromHttpConnection(String tokenURI, String data, int timeout){

		String response = "";
		DataOutputStream dos = null;
		String errMsg="";
		Properties tokenProps = new Properties();
		try {
			URL url = new URL(tokenURI);
			HttpURLConnection conn = null;
			Properties proxyProps = ProxyUtil.getInstance().isProxyEnabled() ? ProxyUtil.getInstance().getProxyProps() : null;
			if(proxyProps != null) {//If HTTP Proxy is configured
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("host"), Integer.valueOf(proxyProps.getProperty("port"))));
				conn = (HttpURLConnection) url.openConnection(proxy);
				notificationLog.log("Proxy Enabled: "+ProxyUtil.getInstance().isProxyEnabled()+" :: OAuth HttpConnection is made through proxy",4);
			}else{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Content-Length counts chars, but the body is URL-encoded ASCII written by writeBytes
			// at one byte per char, so the two counts agree.
			conn.setRequestProperty("Content-Length", Integer.toString(data.length()));
			// timeout is in seconds while both limits take milliseconds, so 30 becomes 30000.
			conn.setConnectTimeout(timeout * 1000);//ms
			conn.setReadTimeout(timeout * 1000);//ms
			conn.setUseCaches(false);

			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(data);

			// For error status codes, HttpURLConnection throws an IOException here with a message
			// such as 'Server returned HTTP response code: 400 for URL', or a
			// FileNotFoundException for 404; the catch blocks below inspect these.
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				response += line;
			}

			// Lines are concatenated without separators before parsing; a body that is not JSON
			// throws and ends in the generic catch.
			JSONObject authJSON = new JSONObject(response);
			if(authJSON.has("error")) {
				String error = authJSON.getString("error");
				String errorDescription = authJSON.getString("error_description");
				tokenProps.setProperty("error",error);
				tokenProps.setProperty("errorDescription",errorDescription);
				notificationLog.log("Error while configuring OAuthProvider :: Error: "+error+" | Error Description: "+errorDescription,1);
				// Known error codes map to a readable cause, while an unlisted code gives just
				// 'Error due to in the request.'. The exception thrown below is caught by the
				// generic catch in this same method, so callers receive the error keys rather than
				// an exception.
				errMsg = "Error due to ";
				if (error.equalsIgnoreCase("invalid_grant")) {
					// Refresh bodies begin with refresh_token=, which is what separates the two
					// invalid_grant messages.
					if (data.contains("refresh_token")){
						errMsg+="inactive or incorrect refresh_token ";
					}else{
						errMsg+="inactive or incorrect authentication_code ";
					}
				} else if (error.equalsIgnoreCase("invalid_client")) {
					errMsg+="incorrect client_ID or client_secret ";
				} else if (error.equalsIgnoreCase("invalid_request")) {
					errMsg += "missing parameters ";
				} else if (error.equalsIgnoreCase("redirect_uri_mismatch")) {
					errMsg += "mismatch of redirect_URI ";
				} else if (error.equalsIgnoreCase("unsupported_grant_type")) {
					errMsg += "unsupported or incorrect grant_type ";
				}
				errMsg+="in the request.";
				notificationLog.fail(errMsg,new Exception(errMsg));
				throw new Exception(errMsg);
			}

			// authJSON cannot be null at this point, so only an empty object {} takes the else
			// branch.
			if(authJSON!=null && authJSON.length()>0){
				String refreshToken = authJSON.has("refresh_token") ? authJSON.getString("refresh_token") : null;
				String accTk = authJSON.has("access_token") ? authJSON.getString("access_token") : null ;
				// A reply without expires_in is treated as valid for 3599 seconds.
				long expiresIn = authJSON.has("expires_in") ? authJSON.getLong("expires_in") : 3599L;//default validity in secs

				// refreshToken is left out when absent, so updateAccessToken keeps the stored
				// refresh token. accTk is set unguarded, and a null value makes setProperty throw
				// into the generic catch.
				if(refreshToken != null)
					tokenProps.setProperty("refreshToken",refreshToken);
				tokenProps.setProperty("accTk",accTk);
				tokenProps.setProperty("expiresIn",String.valueOf(expiresIn));
			}else{
				errMsg="OAuth JSON response Null or Unavailable.";
				notificationLog.fail(errMsg,new Exception(errMsg));
				throw new Exception(errMsg);
			}
		}catch(UnknownHostException uhe){
			String host = tokenURI.substring(tokenURI.indexOf("//")+2,tokenURI.indexOf("/",tokenURI.indexOf("//")+2));
			if(uhe.getMessage().contains(host)) {
				errMsg="Error due to use of invalid host name '"+host+"' in TokenURI";
				failureMessage=NmsUtil.GetString("webclient.api.oauthprovider.error.invalidTokenURI");
			}
			notificationLog.fail("Error while getting tokens for OAuth process. "+errMsg,uhe);
		}catch(FileNotFoundException fnfe){
			if(fnfe.getMessage().contains(tokenURI)) {
				// Keeps everything after the first .com, so a host ending in .com followed by
				// /o/token gives /o/token.
				String file = tokenURI.substring(tokenURI.indexOf(".com") + 4);
				errMsg = "Error due to use of invalid file name '" + file + "' in TokenURI";
				failureMessage=NmsUtil.GetString("webclient.api.oauthprovider.error.invalidTokenURI");
			}
			notificationLog.fail("Error while getting tokens for OAuth process. "+errMsg,fnfe);
		}catch(Exception e){
			// Matches the message text HttpURLConnection uses for error status codes: 400 and 403
			// point at the token URI or the grant, 401 at the client credentials, and a message
			// containing 'timed out' at the configured timeout. Any other message leaves errMsg
			// empty and failureMessage unchanged.
			if(e.getMessage().contains("Server returned HTTP response code: 400 for URL")) {
				errMsg="Error due to use of invalid Token URI or Authentication code or Refresh Token";
				failureMessage=NmsUtil.GetString("webclient.api.oauthprovider.error.invalidTokenURI");
			}else if(e.getMessage().contains("Server returned HTTP response code: 401 for URL")) { //Invalid Client
				errMsg="Error due to wrong/expired ClientID or ClientSecret";
				failureMessage=NmsUtil.GetString("webclient.api.oauthprovider.error.invalidClient");
			}else if(e.getMessage().contains("timed out")){
				errMsg="Unable to connect within the timeout condition ("+timeout+"sec) configured";
				failureMessage=NmsUtil.GetString("webclient.api.oauthprovider.error.timeout");
			}else if(e.getMessage().contains("Server returned HTTP response code: 403 for URL")) { //Invalid URL
				errMsg="Error due to use of invalid TokenURI";
				failureMessage=NmsUtil.GetString("webclient.api.oauthprovider.error.invalidTokenURI");
			}
			notificationLog.fail("Error while getting tokens for OAuth process. "+errMsg,e);
		} finally {
			// If the connection failed before the output stream was opened, dos is still null; the
			// exception from close is then only logged.
			try {
				dos.close();
			} catch(Exception ex) {
				notificationLog.fail("Error while closing DataOutputStream in OAuth process",ex);
			}
		}
		return tokenProps;
	}

	/**
	 * Renews one cached profile's access token and returns the access token from the reply, if
	 * any. On success the database and the cached Properties get the new token and absolute
	 * expiry, status becomes up, and the ID leaves the expired list. On a missing token or any
	 * exception the profile is marked down and its ID is added once to the expired list. The name
	 * lookup runs before the try, so the ID must be cached.
	 */
	public static String updateAccessToken(long oauthID) {
		String accTk = null; String expIn = null; String refreshToken=null;
		Properties oauthProp = (Properties) oauthDetailsHash.get(oauthID);
		String profileName = oauthProp.getProperty("profileName");
		String data = oauthID+"-"+profileName;
		try {
			Properties tokenProps = generateAccessTokenFromRefreshToken(oauthProp);
			accTk = tokenProps.getProperty("accTk");
			expIn = tokenProps.getProperty("expiresIn");
			refreshToken = tokenProps.getProperty("refreshToken");

			if(accTk==null || accTk.isEmpty() || expIn==null || expIn.isEmpty()) {
				notificationLog.log("Issue while regenerating AccessToken for "+data+" OAuth provider",1);
				oauthProp.setProperty("status", "down");
				if(!expiredOAuthProfiles.contains(oauthID)) {
					expiredOAuthProfiles.add(oauthID);
				}
				return accTk;
			}

			// Same conversion as on add: 3599 seconds at current time N is stored as N + 3,599,000
			// ms.
			long expiresIn = (Long.parseLong(expIn) * 1000L) + System.currentTimeMillis();

			UpdateQuery uquery = new UpdateQueryImpl("OAuthProviderDetails");
			uquery.setUpdateColumn("ACCESS_TOKEN", accTk);
			uquery.setUpdateColumn("EXPIRES_IN", expiresIn);
			if(refreshToken!=null && !refreshToken.isEmpty()) {//Refresh token is updated only if it is available from the access token generated
				uquery.setUpdateColumn("REFRESH_TOKEN", refreshToken);
				oauthProp.setProperty("refreshToken",refreshToken);
			}
			uquery.setCriteria(new Criteria(new Column("OAuthProviderDetails", "OAUTH_ID"), oauthID, QueryConstants.EQUAL));
			DataAccess.update(uquery);

			oauthProp.setProperty("accTk",accTk);
			oauthProp.setProperty("expiresIn",String.valueOf(expiresIn));
			oauthProp.setProperty("status", "up");
			expiredOAuthProfiles.remove(oauthID);//Remove the failed OAuth Profile, if already exists in the list
			notificationLog.log("AccessToken regenerated successfully for: "+data+" :: Next Regeneration time: "+expiresIn,1);
		} catch(Exception e) {
			oauthProp.setProperty("status", "down");
			if(!expiredOAuthProfiles.contains(oauthID)) {
				expiredOAuthProfiles.add(oauthID);
			}
			notificationLog.fail("Exception occurred while regenerating AccessToken for "+data+" OAuth provider",e);
			return accTk;
		} finally {
			// Also runs after the early returns, so a down status set on failure reaches the
			// cache. oauthProp is the object taken from the cache, so this put keeps the same
			// entry.
			oauthDetailsHash.put(oauthID,oauthProp);
		}
		return accTk;
	}

	/**
	 * Returns true once the current time passes expiresIn minus bufferTime: with expiry E, any
	 * time after E − 120000 ms counts as expired.
	 */
	public static Boolean isAccessTokenExpired(long expiresIn) {
		long bufferTime = OAuthUtil.bufferTime;
		long currentTime = System.currentTimeMillis();
		if(currentTime > (expiresIn - bufferTime))//2mins buffer time excluded from validity of Access token
			return true;
		return false;
	}

	/**
	 * To check whether the given profile exists
	 * @param  oauthID of the particular OAuth Profile
	 * @return true if profile exists, false otherwise.
	 */
	public static boolean isOAuthProfileExist(long oauthID) {
		// Checks only the cache, so a row that the startup load failed to cache counts as absent.
		return oauthDetailsHash.containsKey(oauthID);
	}

	/**
	 * Compares name, ignoring case, with every cached profile except the one keyed by id, so Mail
	 * matches MAIL. A null name throws; the exception is logged and false is returned.
	 */
	public static boolean isProfileNameExist(String name, long id) {
		Map oauthMap = oauthDetailsHash;
		try {
			for(Object oauthID : oauthMap.keySet()) {
				if(id == (long)oauthID) { //if same profileName has same oauthID. Eg updating same profile with other data but same name
					continue;
				}
				Properties oauthProp = (Properties) oauthMap.get(oauthID);
				String profileName = oauthProp.getProperty("profileName");
				if(name.equalsIgnoreCase(profileName)){
					return true;
				}
			}
		}catch (Exception e) {
			notificationLog.fail("Exception occurred in OAuthUtil.isProfileNameExist()", e);
		}
		return false;
	}

	/**
	 * To check whether the given profile is used by any of the package
	 * @param  oauthID of the particular OAuth Profile
	 * @return comma separated names of the modules using the profile, empty string otherwise.
	 */
	public static String isOAuthProfileUsed(long oauthID) {
		List usedModulesList = new ArrayList();
		//Mail Server
		if(RelationalMailServer.getInstance().isOAuthMapped(oauthID)){
			usedModulesList.add(NmsUtil.GetString("webclient.api.oauthProvider.used.mailserver"));
		}
		if(MSTeamsTPIHandler.getInstance().isOAuthMapped(oauthID)){
			usedModulesList.add(NmsUtil.GetString("webclient.tpi.integration.msteams"));
		}
		// Two using modules give their localized names joined as 'A, B'; none gives the empty
		// string.
		String usedModules = String.join(", ", usedModulesList);
		return usedModules;
	}

	/**
	 * Looks for another cached profile with the same client ID and secret (exact match) and an
	 * equivalent scope after formatScope, returning its name, or null if none matches. The
	 * request's own ID (default -1) and profiles pushed from central are skipped. Hashtable order
	 * is unspecified, so with several matches any one of them may be returned.
	 */
	public static String oauthConfigAlreadyExist(Properties props) {
		String profileName=null;
		long reqOAuthID = Long.parseLong(props.getProperty("oauthID","-1"));
		String reqClinetID = props.getProperty("clientID","");
		String reqClientSecret = props.getProperty("clientSec","");
		String reqScope = formatScope(props.getProperty("scope",""));
		Map oauthMap = oauthDetailsHash;
		try {
			for(Object oauthID : oauthMap.keySet()) {
				if(reqOAuthID == (long)oauthID || isOAuthPushedFromCentral((long) oauthID)) { //if same profileName has same oauthID. Eg updating same profile with other data but same name.
					continue;                                                   //Or if the OAuth profile is pushed from central (To avoid duplication while push again)
				}
				Properties oauthProp = (Properties) oauthMap.get(oauthID);
				String clientID = oauthProp.getProperty("clientID");
				String clientSecret = oauthProp.getProperty("clientSec");
				String scope = formatScope(oauthProp.getProperty("scope"));
				// Missing request values default to empty strings and so match only an empty
				// cached value. Scope 'b a/' equals 'a b' because both normalize to [a, b].
				if(reqClinetID.equals(clientID) && reqClientSecret.equals(clientSecret) && reqScope.equalsIgnoreCase(scope)){
					profileName = oauthProp.getProperty("profileName");
					return profileName;
				}
			}
		}catch (Exception e) {
			notificationLog.fail("Exception occurred in OAuthUtil.oauthConfigAlreadyExist()", e);
		}
		return profileName;
	}

	/**
	 * Normalizes a scope so that order and a trailing slash do not matter: 'b a/' loses the slash,
	 * splits to [b, a], is sorted, and returns the string [a, b]. An empty scope throws on
	 * charAt(-1) and a null one on length(); both are logged and returned unchanged.
	 */
	private static String formatScope(String scope){
		try{
			int len = scope.length();
			String lastChar = String.valueOf(scope.charAt(len-1));
			if (lastChar.equals("/"))
				scope = scope.substring(0, len - 1);
			String[] scopeArr = scope.split(" ");// Scope values are space delimited
			Arrays.sort(scopeArr);
			// The result is in the bracketed Arrays.toString form, so it compares equal only with
			// other formatScope output.
			scope = Arrays.toString(scopeArr);
		}catch (Exception e) {
			notificationLog.fail("Exception occurred in OAuthUtil.formatScope()", e);
		}
		return scope;
	}

	/**
	 * Writes the flag to the database and then to the cached entry. If the ID is not cached, the
	 * database change is already made when the cache lookup fails, and the error is only logged.
	 */
	public static void updateSyncedWithCentral(long oauthID,boolean syncedWithCentral){
		try {
			UpdateQuery uquery = new UpdateQueryImpl("OAuthProviderDetails");
			uquery.setUpdateColumn("SYNCED_FROM_CENTRAL",syncedWithCentral);
			uquery.setCriteria(new Criteria(new Column("OAuthProviderDetails", "OAUTH_ID"), oauthID, QueryConstants.EQUAL));
			DataAccess.update(uquery);

			Properties oauthProp = (Properties) oauthDetailsHash.get(oauthID);
			oauthProp.setProperty("syncedWithCentral",String.valueOf(syncedWithCentral));
			oauthDetailsHash.put(oauthID, oauthProp);
		}catch (Exception e) {
			notificationLog.fail("Exception occurred in OAuthUtil.updateSyncedWithCentral()", e);
		}
	}

	/**
	 * True only on a probe, for an ID below 10000000000 whose cached name contains _noc, the
	 * suffix that setProfileName appends. A cache entry is required: for an unknown ID the lookup
	 * is null and this throws to the caller.
	 */
	public static boolean isOAuthPushedFromCentral(long oauthID) {
		String profileName = ((Properties) oauthDetailsHash.get(oauthID)).getProperty("profileName");
		if(NmsUtil.isOPMProbe && oauthID<10000000000L && profileName.contains("_noc")){
			return true;
		}
		return false;
	}

	/**
	 * Appends _noc and, while that name clashes with another cached profile (case-insensitive, id
	 * excluded), tries _noc_1, _noc_2 and so on: if Mail_noc and Mail_noc_1 exist, Mail becomes
	 * Mail_noc_2.
	 */
	private static String setProfileName(String name, long id){
		String profileName = name+"_noc";
		if(isProfileNameExist(profileName,id)){
			int count = 1;
			profileName=profileName + "_";
			while(isProfileNameExist(profileName+count, id))
				count++;
			profileName=profileName + count;
		}
		return profileName;
	}

	/**
	 * Renames each stored profile with the _noc suffix, sets SYNCED_FROM_CENTRAL, and pushes mail
	 * settings when the profile is mapped. Clash checks read the cache, which this loop does not
	 * update, so cached names and flags stay as they were until reloaded. An exception stops
	 * processing of the remaining rows.
	 */
	public static void updateOAuthDetailsInProbe(){
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("OAuthProviderDetails"));
			selectQuery.addSelectColumn(new Column("OAuthProviderDetails", "*"));
			selectQuery.addSortColumn(new SortColumn("OAuthProviderDetails", "OAUTH_ID", true));
			DataObject dataObj = DataAccess.get(selectQuery);
			Iterator itr = dataObj.getRows("OAuthProviderDetails");
			while (itr.hasNext()) {
				Row rs = (Row) itr.next();
				Long oauthID = (Long) rs.get("OAUTH_ID");
				String profileName = (String) rs.get("PROFILE_NAME");
				profileName = setProfileName(profileName,oauthID);
				UpdateQuery uquery = new UpdateQueryImpl("OAuthProviderDetails");
				uquery.setUpdateColumn("PROFILE_NAME", profileName);
				uquery.setUpdateColumn("SYNCED_FROM_CENTRAL",true); //Updates all the profiles synced_from_central flag
				uquery.setCriteria(new Criteria(new Column("OAuthProviderDetails", "OAUTH_ID"), oauthID, QueryConstants.EQUAL));
				DataAccess.update(uquery);
				postOAuthUpdateConfig(oauthID);
			}
		} catch (Exception e) {
			notificationLog.fail("Exception occurred while adding OAuth data in cache during startup",e);
		}
	}

	/**
	 * Defaults to true: only a syncBasicSettings row whose PROPVAL equals false, ignoring case,
	 * returns false. A missing row or null value throws, is logged, and leaves the result true.
	 */
	public static boolean isBasicSyncSettingsEnabled() {
		boolean isSynced = true;
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("EESettings"));
			selectQuery.addSelectColumn(new Column("EESettings", "*"));
			selectQuery.setCriteria(new Criteria(new Column("EESettings", "PROPNAME"), "syncBasicSettings", QueryConstants.EQUAL));
			DataObject dataObj = DataAccess.get(selectQuery);
			Row rs = dataObj.getRow("EESettings");
			String propVal = (String) rs.get("PROPVAL");
			if (propVal.equalsIgnoreCase("false")) {
				isSynced = false;
			}
		} catch (Exception e) {
			notificationLog.fail("Exception occurred in OAuthUtil.isBasicSyncSettingsEnabled() :: ", e);
		}
		return isSynced;
	}

	/**
	 * Resumes the scheduler when profiles exist and it is not running, pauses it when none exist,
	 * and otherwise does nothing, so calling it after every change is harmless.
	 */
	private static void oauthScheduler(){
		if(!oauthDetailsHash.isEmpty() && !OAuthRunnable.isRunning)
			OAuthRunnable.getInstance().resumeScheduler();
		else if(oauthDetailsHash.isEmpty())
			OAuthRunnable.getInstance().pauseScheduler();
	}

	/**
	 * Reads profiles straight from the database rather than the cache and returns a new map from
	 * ID to Properties, including the client secret, refresh token, redirectURI and a fixed
	 * requestMethod. A null column makes setProperty throw, which ends the loop, so the map then
	 * holds only the rows read before it.
	 */
	public static Map oauthAPMSync(){
		Map oauthMap = new Hashtable();
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("OAuthProviderDetails"));
			selectQuery.addSelectColumn(new Column("OAuthProviderDetails", "*"));
			selectQuery.addSortColumn(new SortColumn("OAuthProviderDetails", "OAUTH_ID", true));
			DataObject dataObj = DataAccess.get(selectQuery);

			Iterator itr = dataObj.getRows("OAuthProviderDetails");
			while (itr.hasNext()) {
				Row rs = (Row) itr.next();
				Long oauthID = (Long) rs.get("OAUTH_ID");
				String profileName = (String) rs.get("PROFILE_NAME");
				String clientID = (String) rs.get("CLIENT_ID");
				String clientSec = (String) rs.get("CLIENT_SECRET");
				String scope = (String) rs.get("SCOPE");
				String authURI = (String) rs.get("AUTH_URI");
				String tokenURI = (String) rs.get("TOKEN_URI");
				String refreshToken = (String) rs.get("REFRESH_TOKEN");

				Properties oauthProp = new Properties();
				oauthProp.setProperty("oauthID", String.valueOf(oauthID));
				oauthProp.setProperty("profileName",profileName);
				oauthProp.setProperty("clientID",clientID);
				oauthProp.setProperty("clientSec",clientSec);
				oauthProp.setProperty("scope",scope);
				oauthProp.setProperty("authURI",authURI);
				oauthProp.setProperty("tokenURI",tokenURI);
				oauthProp.setProperty("refreshToken",refreshToken);
				oauthProp.setProperty("redirectURI",OAuthUtil.redirectURI);
				oauthProp.setProperty("requestMethod","authorization_code");
				oauthMap.put(oauthID, oauthProp);
			}
		} catch (Exception e) {
			notificationLog.fail("Exception occurred in OAuthUtil.oauthAPMSync()",e);
		}
		return oauthMap;
	}
}
