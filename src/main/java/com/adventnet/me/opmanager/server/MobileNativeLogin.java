/*
 * Serves login for the native mobile app. A POST is dispatched on operationName to one of four
 * things: a domain list, a password login, sending or checking a second factor, or rebuilding the
 * session payload from an API key. A GET serves only the domain list. A login checks the app
 * header against a stored minimum version, authenticates through PAM and gets an API key. It then
 * either returns the success payload or starts a second-factor step. That step is kept for 15
 * minutes in the "tfaAppSession" cache under a random authKey, which a later twoFactorAuth call
 * looks up, validates and removes. Each POST ends by invalidating the HTTP session, so state
 * between the steps lives only in the cache.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.twofactor.TwoFactorAuth;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.i18n.AdventNetResourceBundle;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.mobileapp.MobileAppUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OPMJsonUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.calvodex.server.pns.PNSManager;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The class has no fields. Per-login state is read from and written to the "tfaAppSession" and
 * "apicache" cache regions.
 */
public class MobileNativeLogin extends HttpServlet {
	/**
	 * GET answers only getDomainList. Any other operation gets a 405-coded JSON error whose
	 * message is formatted with "POST".
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The wrapper is needed because performLogin casts the request back to
		// APIServletRequestWrapper to rewrite AUTHRULE_NAME and PAM.DOMAINNAME.
		request = new APIServletRequestWrapper(request);
		String operName = request.getParameter("operationName");
		if ("getDomainList".equals(operName)) {
			getDomainList(response);
		} else {
			response.setContentType("text/html");
			try {
				OPMJsonUtil.getInstance()
						.sendJSONErrorResponse("405",
								MessageFormat.format(NmsUtil.GetString("webclient.api.xml.unsupportedmethod"), "POST"),
								"error", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request = new APIServletRequestWrapper(request);
		request.setAttribute("isMobileRequest", true);

		String operName = request.getParameter("operationName");
		// A missing operation name becomes "" and reaches the default branch, so a plain
		// credential POST performs a login.
		operName = operName == null ? "" : operName;

		try {

			switch (operName) {
				case "getDomainList":
					getDomainList(response);
					return;
				// handleTFA takes "authKey" from the cached map through getOrDefault. A resend
				// therefore reissues the same key with a fresh 15-minute validity and asks the
				// factor implementation to send the code again.
				case "resendOTP":
					if (request.getParameter("authKey") != null) {
						String authKey = request.getParameter("authKey");
						Map<String, Object> userMap = getTwoFactorSession(authKey);
						if (userMap == null) {
							sendInvalidTFASessionResponse(response);
							return;
						}
						handleTFA(request, response, userMap);
						break;
					} else {
						sendInvalidTFASessionResponse(response);
						return;
					}
				// An unknown or expired key yields the invalid-session payload. On a valid code
				// the full success payload is sent and only then is the cache entry removed, so
				// the key works once. On a wrong code, the lock deadline in the session decides
				// between an incorrect-OTP error and an accountLocked payload.
				case "twoFactorAuth":
					if (request.getParameter("authKey") != null) {
						String authKey = request.getParameter("authKey");
						Map<String, Object> userMap = getTwoFactorSession(request.getParameter("authKey"));
						if (userMap == null) {
							sendInvalidTFASessionResponse(response);
							return;
						}
						Long userId = (Long) userMap.get("userId");
						try {
							boolean validation = ((TwoFactorAuth) AuthUtil.getTwoFactorImpl(userId)).validate(userId, request, response);
							if (validation) {
								sendMobileAuthSuccessResponse(response, userMap);
								removeTwoFactorSession(authKey);
							} else {
								checkAndSendLockedResponse(request, response);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						break;
					}
					sendInvalidTFASessionResponse(response);
					return;
				// Rebuilds the success payload for a client that already holds an API key, which
				// must be present in "apicache". The map built here has no "password", so
				// sendMobileAuthSuccessResponse skips its user-sync step.
				case "getConfiguration":
					if (!isAppCompatible(request, response)) {
						return;
					}
					String apiKey=request.getParameter("apiKey");
					OpManagerAPICache apicache = (OpManagerAPICache)ITOMCacheUtil.getInstance().get("apicache", apiKey);
					if(apicache == null){						
                        OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", NmsUtil.GetString("webclient.general.noprivilege"), "IphoneAuth", response);
                        break;
					}
					Map<String, Object> userMap = new HashMap<>();
					userMap.put("userId", apicache.getUserId());
					userMap.put("userName", apicache.getUserName());
					userMap.put("domainName", apicache.getDomainName());
					userMap.put("apiKey", apicache.getAPIKey());
					sendMobileAuthSuccessResponse(response, userMap);
                    
                    // The header is underscore-separated as product_os_version_deviceId. For
                    // example, "P_ios_5.2_dev1" splits into four parts. Only that four-part form
                    // carries a device ID, so only then is last access recorded.
                    String appInfoStr = request.getHeader("ITOM-APP-INFO");
                    if(appInfoStr != null) {
                        String[] appInfo = appInfoStr.split("_");
                        if(appInfo.length == 4) {
                            addToMobileAppCache(appInfo, apicache.getUserId());
                        }
                    }
                    break;
				// Any other operation name, including none, is treated as a login attempt.
				default:
					performLogin(request, response);
			}
		} catch (Exception e) {
			try {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("ErrorMessage", e.getMessage(), "IphoneAuth",
						response);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			// This also discards the session that handleTFA created, so attributes such as
			// lockTimeout or maskedEmail last only for the request that set them.
			request.getSession().invalidate();
		}
	}

    /**
     * The caller has already checked that there are four parts. Index 0, the product, is not used
     * here; indices 1 to 3 are the OS, version and device ID.
     */
    private void addToMobileAppCache(String[] appInfo, long userID){
        String appType = appInfo[1];
        String appVersion = appInfo[2];
        String deviceID = appInfo[3];

        MobileAppUtil.getInstance().updateLastAccessTimeCache(deviceID, userID, appType, appVersion,System.currentTimeMillis());
    }

	/**
	 * invalidSession=true tells the app that its authKey was missing, unknown or expired.
	 */
	private void sendInvalidTFASessionResponse(HttpServletResponse response) throws Exception {
		Properties prop = new Properties();
		prop.put("invalidSession", "true");
		prop.put("status", "Failure");

		OPMJsonUtil.getInstance().sendJSONResponseProp(prop, "TwoFactorAuth", response);
	}

	/**
	 * lockTimeout is an epoch-millisecond deadline left in the session by the factor
	 * implementation. The remaining seconds are (deadline - now) / 1000, floored at 0: 90 500 ms
	 * left gives 90, while 400 ms left gives 0. A zero, or no deadline at all, produces a plain
	 * incorrect-OTP error instead of the accountLocked payload.
	 */
	private void checkAndSendLockedResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long timeLeft = 0;
		Long lockTimeout = (Long) request.getSession().getAttribute("lockTimeout");
		if (lockTimeout != null) {
			timeLeft = (lockTimeout - System.currentTimeMillis()) / 1000;
			if (timeLeft <= 0) {
				timeLeft = 0;
			}
		}
		if (timeLeft == 0) {
			OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure",
					NmsUtil.GetString("webclient.usermgmt.tfa.incorrectotp"), "TwoFactorAuth", response);
		} else {
			Properties prop = new Properties();
			prop.put("accountLocked", "true");
			prop.put("timeLeft", timeLeft);
			prop.put("status", "Failure");

			OPMJsonUtil.getInstance().sendJSONResponseProp(prop, "TwoFactorAuth", response);
		}
	}

	/**
	 * Returns the pending-login map, or null. An entry past its "validity" timestamp is removed on
	 * read and reported as null, so expiry is enforced here whenever the entry is looked up.
	 */
	public static Map<String, Object> getTwoFactorSession(String authKey) {
		Map<String, Object> tfSession = (Map) ITOMCacheUtil.getInstance().get("tfaAppSession", authKey);
		if (tfSession != null) {
			if (System.currentTimeMillis() > (Long) tfSession.get("validity")) {
				tfSession = null;
				removeTwoFactorSession(authKey);
			}
		}
		return tfSession;
	}

	/**
	 * Stores the user map under the random authKey that is handed to the app.
	 */
	private void addTwoFactorSession(String authKey, Map<String, Object> userMap) {
		ITOMCacheUtil.getInstance().put("tfaAppSession", authKey, userMap);
	}

	private static void removeTwoFactorSession(String authKey) {
		ITOMCacheUtil.getInstance().remove("tfaAppSession", authKey);
	}

	private void performLogin(HttpServletRequest request, HttpServletResponse response)
			throws Exception, PAMException, LoginException {

		if (!isAppCompatible(request, response)) {
			return;
		}

		// Each credential is looked up in three places, in order: the plain parameter, then the
		// request attribute, then the j_ form parameter. The first non-null value wins.
		String userName = request.getParameter("userName");
		if (userName == null) {
			userName = (String) request.getAttribute("reqUserName");
			if (userName == null) {
				userName = request.getParameter("j_username");
			}
		}

		String password = request.getParameter("password");
		if (password == null) {
			password = (String) request.getAttribute("reqPasswd");
			if (password == null) {
				password = request.getParameter("j_password");
			}
		}

		// Blank or whitespace-only credentials are rejected before any authentication attempt.
		if (userName == null || userName.trim().equals("")) {
			OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure",
					NmsUtil.GetString("webclient.login.username.required.message"), "IphoneAuth", response);
			return;
		}
		if (password == null || password.trim().equals("")) {
			OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure",
					NmsUtil.GetString("webclient.login.password.required.message"), "IphoneAuth", response);
			return;
		}

		String remoteHost = request.getRemoteHost();

		if (remoteHost == null || remoteHost.trim().equals("")) {
			remoteHost = request.getRemoteAddr();
		}

		Properties userProps = new Properties();
		userProps.setProperty("hostname", remoteHost);

		String domainName = null;
		Subject subObj = null;
		/* Determine Authentication type */
		String authenticationType = request.getParameter("authType");
		// Active Directory login rewrites AUTHRULE_NAME to LDAPAuthenticator on the request passed
		// to PAM.login. It also requires a domain name that the discovery utility can resolve to a
		// domain controller. Every failure here, including an exception from PAM.login, ends in a
		// JSON failure reply.
		if (authenticationType != null && authenticationType.equals("adUserLogin")) {

			APIServletRequestWrapper requestWarapper = (APIServletRequestWrapper) request;

			requestWarapper.removeParameter("AUTHRULE_NAME");
			requestWarapper.setParameter("AUTHRULE_NAME", "LDAPAuthenticator");

			domainName = request.getParameter("domainName");
			if (domainName == null || domainName.trim().equals("")) {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure",
						NmsUtil.GetString("webclient.login.loginfailed.message"), "IphoneAuth", response);
				return;
			}

			String domainControllerName = WinDomainDiscoveryUtil.getInstance()
					.getDomainController(domainName); // No I18N
			if (domainControllerName == null) {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure",
						NmsUtil.GetString("webclient.login.loginfailed.message"), "IphoneAuth", response);
				return;
			}

			boolean isAuthenticated = false;
			try {

				subObj = PAM.login(userName, password, "System", request);// NO I18N
				if (subObj != null) {
					isAuthenticated = true;
				}
				if (!isAuthenticated) {
					OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure",
							NmsUtil.GetString("webclient.login.loginfailed.notautheticated"), "IphoneAuth", response);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure",
						NmsUtil.GetString("webclient.login.loginfailed.notautheticated"), "IphoneAuth", response);
				return;
			}
		} else {

			/* check and perform local login */
			String authRuleName = request.getParameter("AUTHRULE_NAME");
			// Local login uses the literal domain "NULL" as the key for the user lookup. With the
			// RADIUS rule, PAM.DOMAINNAME on the request is replaced by "RADIUS", which becomes
			// the domain instead.
			domainName = "NULL";
			if (authRuleName != null && authRuleName.equals("RadiusAuthenticator")) {
				APIServletRequestWrapper requestWarapper = (APIServletRequestWrapper) request;
				requestWarapper.removeParameter(PAM.DOMAINNAME);
				requestWarapper.setParameter(PAM.DOMAINNAME, "RADIUS");
				domainName = "RADIUS";
			}
			// Unlike the Active Directory branch, an exception thrown here propagates to doPost
			// and becomes an ErrorMessage reply.
			subObj = PAM.login(userName, password, "System", request);// NO I18N
			if (subObj == null) {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure",
						NmsUtil.GetString("webclient.login.loginfailed.message"), "IphoneAuth", response);
				return;
			}
		}

		// The user id is found by name and domain ("NULL", "RADIUS" or the Active Directory
		// domain). The returned key is used to read the "apicache" entry just below.
		Long userId = MickeyLiteUtil.getUserId(userName, domainName);
		String apiKey = new APIKeyGenerator().checkAndGenerateApiKey(userId, -1L);
		// This applies when the product id is 4 or 1 and the product context is 2. A central user
		// is then refused unless the cached entry allows login; other users pass.
		if ((FrameworkUtil.getProductId() == 4 || FrameworkUtil.getProductId() == 1)
				&& FrameworkUtil.getProductContext() == 2) {
			OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache",
					apiKey);
			boolean isAllowed = true;
			if (apicache.isCentralUser()) {
				isAllowed = apicache.isLoginAllowed();
			}
			if (!isAllowed) {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure",
						NmsUtil.GetString("webclient.login.loginfailed.message"), "IphoneAuth", response);
				return;
			}
		}

		// This map is also what gets cached for the second factor, so the same fields are
		// available when the code is checked. The password is kept for the user-sync step in
		// sendMobileAuthSuccessResponse.
		Map<String, Object> userMap = new HashMap<>();
		userMap.put("userId", userId);
		userMap.put("userName", userName);
		userMap.put("domainName", domainName);
		userMap.put("password", password);
		userMap.put("apiKey", apiKey);

		// The second factor applies only to clients that send the app header and to users who have
		// it enabled. If handleTFA returns false, the login falls through to the success payload.
		String appHeader = request.getHeader("ITOM-APP-INFO");
		if (appHeader != null) {
			if (AuthUtil.isTwofactorLoginEnabled(userId)) {
				Principal userPrincipal = getUserPrincipal(subObj);
				userMap.put("2FactorPrincipal", userPrincipal);

				if (handleTFA(request, response, userMap)) {
					return;
				}

			}
		}

		/* Construct JSON successLogin response */
		sendMobileAuthSuccessResponse(response, userMap);
	}

	/**
	 * A request without the header passes unchecked. Otherwise the header must have 3 or 4 parts,
	 * and its first part must equal the product name for the product id, with id 6 mapped to 1.
	 * Each false return has already written a JSON reply, so callers only need to return.
	 */
	private boolean isAppCompatible(HttpServletRequest request, HttpServletResponse response) {
		String appInfo = request.getHeader("ITOM-APP-INFO");
		if (appInfo == null) { // API KeyBased Authentication
			return true;
		}
		String[] info = appInfo.split("_");
		String appProduct = info[0];
		int productId = FrameworkUtil.getProductId();
		productId = (productId == 6 ? 1 : productId);

		if (info.length != 3 && info.length != 4 || !appProduct.equals(FrameworkUtil.getProductName(productId))) {
			try {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", "APP_MISMATCH",
						"IphoneAuth", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		String os = info[1];
		String version = info[2];
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ITOMMobileApp"));
		sq.setCriteria(new Criteria(Column.getColumn("ITOMMobileApp", "PRODUCT_ID"),
				Integer.valueOf(productId), QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		try {
			DataObject dObj = DataAccess.get(sq);
			if (!dObj.isEmpty()) {
				Row config = dObj.getFirstRow("ITOMMobileApp");
				// The column name is built from the upper-cased OS part; for example, "ios" reads
				// MIN_IOS_VERSION.
				String minRequiredVersion = (String) config.get("MIN_" + os.toUpperCase() + "_VERSION");
				if (!checkVersion(minRequiredVersion, version)) {
					OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", "UPGRADE_APP",
							"IphoneAuth", response);
					return false;
				}
			} else {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", "UPGRADE_APP",
						"IphoneAuth", response);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", "APP_MISMATCH",
						"IphoneAuth", response);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Compares the versions numerically part by part, treating missing parts as 0 and returning
	 * true when they are equal. For example, minimum "5.2" against "5.10" compares 5 = 5 and then
	 * 2 < 10, giving true. "5.2.0" against "5.2" is equal, giving true, while "6" against "5.9"
	 * stops at 6 > 5, giving false.
	 */
	private boolean checkVersion(String minRequiredVersion, String version) {
		if (version == null) {
			return false;
		}
		String[] required = minRequiredVersion.split("\\.");
		String[] actual = version.split("\\.");
		int length = Math.max(required.length, actual.length);
		int requiredPart, actualPart;
		for (int i = 0; i < length; i++) {
			requiredPart = (i < required.length ? Integer.parseInt(required[i]) : 0);
			actualPart = (i < actual.length ? Integer.parseInt(actual[i]) : 0);
			if (requiredPart < actualPart) {
				return true;
			}
			if (requiredPart > actualPart) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the thread-local locale so that locale-dependent lookups during the factor call see the
	 * user's language. It then lets the user's factor implementation handle the request, which
	 * returns whether it handled it. Only a handled request caches the map; the finally block
	 * clears the thread-local on every path.
	 */
	private boolean handleTFA(HttpServletRequest request, HttpServletResponse response, Map<String, Object> userMap) throws Exception {
		try {
			Long userId = (Long) userMap.get("userId");
			setLangInThreadLocal(userId);

			// On resendOTP the principal comes from the map cached at login, because the map built
			// by doPost is the cached one.
			request.getSession(true).setAttribute("2FactorPrincipal", userMap.get("2FactorPrincipal")); // NO I18N

			boolean handle = ((TwoFactorAuth) AuthUtil.getTwoFactorImpl(userId)).handle(userId, request, response);

			if (!handle) {
				return handle;
			}

			String authKey = (String) userMap.getOrDefault("authKey", UUID.randomUUID().toString());
			userMap.put("authKey", authKey);
			// The validity is now plus 15 * 60 * 1000 = 900 000 ms, and getTwoFactorSession
			// compares it with the clock on each lookup.
			userMap.put("validity", System.currentTimeMillis() + (15 * 60 * 1000)); // Twofactor session valid for 15
																					// Min
			addTwoFactorSession(authKey, userMap);

			HttpSession session = request.getSession();

			// These session attributes are set by the factor implementation's handle call during
			// this same request.
			if (session.getAttribute("maskedEmail") != null) { // NO I18N
				userMap.put("email", session.getAttribute("maskedEmail")); // NO I18N
			} else if (session.getAttribute("totpAppNotConfigured") != null && // NO I18N
					(Boolean) session.getAttribute("totpAppNotConfigured")) { // NO I18N
				userMap.put("totpAppNotConfigured", true); // NO I18N
				// Without a configured authenticator there is nothing to verify, so the pending
				// entry is dropped at once.
				removeTwoFactorSession(authKey);
			}

			if (session.getAttribute("lockTimeout") == null) { // NO I18N
				constructTFAResponse(userMap, request, response);
			} else {
				userMap.put("lockTimeout", session.getAttribute("lockTimeout"));
				checkAndSendLockedResponse(request, response);
			}
			return handle;
		} finally {
			APIThreadLocal.remove();
		}
	}

	/**
	 * Builds the login payload from build and licence data, time settings, the API key,
	 * notification state and the enabled modules. Entries from AppManager are added only when
	 * AppManagerAuthUtil reports it installed, and each is added only if its lookup returns a
	 * value.
	 */
	private void sendMobileAuthSuccessResponse(HttpServletResponse response, Map<String, Object> userMap)
			throws Exception {
		Properties pr = new Properties();
		pr.put("message", NmsUtil.GetString("webclient.login.page.title"));
		pr.put("status", "Success");
		pr.put("BUILD_NUMBER", OpManagerUtil.getInstance().getBuildNumber());
		pr.put("BUILD_VERSION", OpManagerUtil.getInstance().getBuildVersion());
		Wield licenseObj = Wield.getInstance();
		pr.put("productType", licenseObj.getLicenseTypeString());
		getProductContext(pr, licenseObj.getLicenseTypeString());
		pr.put("ProductVersion", licenseObj.getProductVersion());
		pr.put("timeZone", System.getProperty("user.timezone"));
		pr.put("timeFormat", ReportUtil.getInstance().getDefaultDateTimeformat().toPattern());
		pr.put("apiKey", userMap.get("apiKey"));
		pr.put("notificationEnabled", PNSManager.getInstance().getNotificationStatus((Long) userMap.get("userId")));
		if (!PNSManager.getInstance().getAppleGatewayAllowed()) {
			pr.put("gatewayBlocked", true);
		}
		if (!PNSManager.getInstance().getAndroidEnabled()) {
			pr.put("androidBlocked", true);
		}
		pr.put("nfaTimeZone", ApiDBUtil.getInstance().getTimeZone((String) userMap.get("apiKey")));
		pr.putAll(UserUtil.getInstance().getEnabledModules((Long) userMap.get("userId")));
		if (AppManagerAuthUtil.isAppManagerInstalled()) {
			CommonUtil cm = new CommonUtil();
			String apm_userID = cm.getAPMUserIDFromDB((String) userMap.get("userName"), (String) userMap.get("domainName"));
			if (apm_userID != null) {
			Map<String,String> userDetails = AppManagerRequestUtil.getUserDetailsForUser(apm_userID);
			if(userDetails != null) {
					if (userDetails.get("apiKey") != null) {
						pr.put("apm_apiKey", userDetails.get("apiKey"));
					}
					if (userDetails.get("role") != null) {
						pr.put("apm_role", userDetails.get("role"));
					}
			}
		}
			String apm_Port = AppManagerAuthUtil.getInstance().getAPMPortNumber();
			if (apm_Port != null) {
				pr.put("apm_Port", apm_Port);
			}

		}

		// User sync runs only when the map carries a password, which holds for direct logins and
		// for second-factor completions using the cached map, and only if the user is not already
		// synced. A failure here is printed and does not stop the success reply.
		try {
			if (userMap.containsKey("password") && AppManagerAuthUtil.isAppManagerInstalled() && !UserCacheUtil.getInstance().getUserSyncStatus((Long)userMap.get("userId"))) {
				AppManagerRequestUtil.updateAPMUserSyncStatus ((Long)(userMap.get("userId")),(String)userMap.get("userName"), (String)userMap.get("password"), (String)userMap.get("domainName"));
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}



		OPMJsonUtil.getInstance().sendJSONResponseProp(pr, "IphoneAuth", response);
	}

	/**
	 * A masked email means EMAIL mode. Otherwise TOTP_AUTHENTICATOR mode is used, and if no
	 * authenticator is configured the authKey is left out of the reply, matching the cache entry
	 * already removed in handleTFA.
	 */
	private void constructTFAResponse(Map<String, Object> userMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Properties props = new Properties();
		props.put("authKey", userMap.get("authKey"));
		if (userMap.containsKey("email")) {
			props.put("email", userMap.get("email"));
			props.put("tfaMode", "EMAIL");
		} else {
			props.put("tfaMode", "TOTP_AUTHENTICATOR");
			if ((Boolean) userMap.getOrDefault("totpAppNotConfigured", false)) {
				props.put("totpAppNotConfigured", "true");
				props.remove("authKey");
			}
		}

		OPMJsonUtil.getInstance().sendJSONResponseProp(props, "TwoFactorAuth", response);
	}

	/**
	 * Returns the first UserPrincipal among the subject's principals, or null if there is none.
	 */
	private Principal getUserPrincipal(Subject subObj) {
		for (Principal p : subObj.getPrincipals()) {
			if (p instanceof UserPrincipal) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Only an Enterprise licence adds productContext: OPMCentral for server role 1, otherwise
	 * OPMProbe.
	 */
	private void getProductContext(Properties pr, String licenseType) {
		if (licenseType.equals("Enterprise")) {
			String productContext = NmsUtil.getServerRole() == 1 ? "OPMCentral" : "OPMProbe";
			pr.put("productContext", productContext);
		}
	}

	/**
	 * The locale is the user's saved "sellang" web-client setting, falling back to the server's
	 * language_country pair. The bundle for it is loaded before the thread-local is set.
	 */
	private void setLangInThreadLocal(Long userId) {
		String userLocale = null;
		if (userId != null) {
			Properties prop = OpManagerDBUtil.getInstance().getWebClientStateProps(userId);
			userLocale = prop.getProperty("sellang", NmsUtil.language + "_" + NmsUtil.country);
		} else {
			userLocale = NmsUtil.language + "_" + NmsUtil.country;
		}
		Properties threadlocalProp = new Properties();
		threadlocalProp.put("userLocale", userLocale);
		AdventNetResourceBundle.getInstance().loadBundleForLocale(userLocale);
		APIThreadLocal.set(threadlocalProp);
	}

	/**
	 * Reads no request data. It collects DEFAULTDOMAIN from each ActiveDirectoryInfo row, adds the
	 * RADIUS-enabled flag and wraps both under "IphoneAuth". Any failure is reported as an
	 * ErrorMessage reply and printed.
	 */
	private void getDomainList(HttpServletResponse response) {
		WinDomainDiscoveryUtil dUtil = WinDomainDiscoveryUtil.getInstance();
		DataObject domainList = dUtil.getAllDomainsInfo();
		Row r;
		Iterator rows;
		try {
			rows = domainList.getRows("ActiveDirectoryInfo");
			List domains = new ArrayList();
			while (rows.hasNext()) {
				r = (Row) rows.next();
				String domainName = (String) r.get("DEFAULTDOMAIN");
				domains.add(domainName);
			}

			JSONObject json = new JSONObject();
			json.put("domainNames", domains);
			json.put("isRadiusEnabled", NetFlowUtil.getInstance().radiusUserEnabled);
			JSONObject jobj = OPMJsonUtil.getInstance().wrapOperationObject("IphoneAuth", json);

			OPMJsonUtil.getInstance().writeOutputResponse(jobj.toString(), response, "json");

		} catch (DataAccessException ex) {
			try {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("ErrorMessage", ex.getMessage(), "IphoneAuth",
						response);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
			ex.printStackTrace();
		} catch (Exception ex) {
			try {
				OPMJsonUtil.getInstance().sendJSONErrorResponse("ErrorMessage", ex.getMessage(), "IphoneAuth",
						response);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
			ex.printStackTrace();
		}
	}
}
