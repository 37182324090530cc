package com.adventnet.me.itom.framework.usermgmnt.saml;

import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.util.AuthHandler;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * SAML sign-in details of this server as the service provider, the identity provider settings of
 * the sign-in framework, and the state of an administrator's SAML test connection.
 */
public class ITOMSAMLUtil {

	/**
	 * The state of one sign-in step, or of the whole test in its summary.
	 */
	public enum TestConnectionStatus {
		NOT_TESTED, SUCCESS, FAILED
	}

	/**
	 * The sign-in steps in their reporting order. The LinkedHashMap of loginResults keeps this
	 * order.
	 */
	private static final String[] LOGIN_STEPS = {"idpResponse", "responseValidation", "userValidation"};

	private static ITOMSAMLUtil instance = null;

	private final Map<String, String> spDetails = new HashMap<String, String>();
	/**
	 * Null while no test is running. It is built on first use and cleared by
	 * sendTestconnectionResponse. There is one instance per server, so every administrator shares
	 * this state.
	 */
	private Map<String, Map<String, TestConnectionStatus>> testConnectionData = null;
	private String testConnectionError = null;

	private ITOMSAMLUtil() {
	}

	public static synchronized ITOMSAMLUtil getInstance() {
		if (instance == null) {
			instance = new ITOMSAMLUtil();
		}
		return instance;
	}

	/** The address of this server's web client: protocol://host:port. */
	public String getServerURL() {
		return NmsUtil.getProtocolName() + "://" + NmsUtil.localHostName + ":" + NmsUtil.getWebServerPort();
	}

	/** Works out the service provider details that an identity provider is configured with. */
	public synchronized void populateSPDetails() {
		String serverUrl = getServerURL();
		// The entity id is the bare server address, and the sign-in and logout addresses are paths
		// under it. spDetails changes only here, so a new host or port needs this to run again.
		spDetails.put("spEntityID", serverUrl);
		spDetails.put("acsURL", serverUrl + "/samlLogin");
		spDetails.put("sloURL", serverUrl + "/sso_logoutreq");
		OpManagerLogger.printLog(3, "SAML service provider details : " + spDetails);
	}

	/**
	 * The service provider details with the state of SAML sign-in: isSAMLEnabled, otherAuthDisabled
	 * (only SAML sign-in allowed) and isIDPLogoutAvailable, all "false" when the sign-in framework
	 * has no SAML settings.
	 */
	public synchronized Map<String, String> getSAMLDetails() {
		// A copy, so callers cannot change spDetails.
		Map<String, String> details = new HashMap<String, String>(spDetails);
		Properties settings = null;
		boolean enabled = false;
		try {
			AuthHandler handler = AuthUtil.getAuthHandler();
			settings = handler.getSamlSettings(null);
			// enabled is true only when settings is present.
			enabled = settings != null && handler.isSamlEnabled(null);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Unable to read the SAML settings", e);
		}
		details.put("isSAMLEnabled", String.valueOf(enabled));
		// While enabled is false, the && stops before settings.getProperty, so null settings never
		// reach these calls.
		details.put("otherAuthDisabled", String.valueOf(enabled && Boolean.parseBoolean(settings.getProperty("otherAuthDisabled"))));
		// A logout address made only of spaces counts as none.
		details.put("isIDPLogoutAvailable", String.valueOf(enabled && settings.getProperty("idpLogoutURL") != null && settings.getProperty("idpLogoutURL").trim().length() > 0));
		return details;
	}

	/** True when the request is the identity provider's answer to a test connection. */
	public boolean isTestConnection(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		// getSession(false) avoids creating a session just to answer false.
		return session != null && Boolean.TRUE.equals(session.getAttribute("testConnection"));
	}

	/** The results of the running test connection, every step not tested yet when none has run. */
	public synchronized Map<String, Map<String, TestConnectionStatus>> getTestConnectionData() {
		if (testConnectionData == null) {
			Map<String, TestConnectionStatus> loginResults = new LinkedHashMap<String, TestConnectionStatus>();
			for (String step : LOGIN_STEPS) {
				loginResults.put(step, TestConnectionStatus.NOT_TESTED);
			}
			Map<String, TestConnectionStatus> summary = new LinkedHashMap<String, TestConnectionStatus>();
			// The summary starts as FAILED, so a test that never reports success stays failed.
			summary.put("status", TestConnectionStatus.FAILED);
			testConnectionData = new HashMap<String, Map<String, TestConnectionStatus>>();
			testConnectionData.put("loginResults", loginResults);
			testConnectionData.put("summary", summary);
			// A new test also drops the error left by an earlier one.
			testConnectionError = null;
		}
		return testConnectionData;
	}

	public synchronized void setTestConnectionData(Map<String, Map<String, TestConnectionStatus>> data) {
		this.testConnectionData = data;
	}

	/** Records a test connection whose SAML response could not be taken: every step not passed fails. */
	public synchronized void processTestConnectionError(SamlException e) {
		Map<String, Map<String, TestConnectionStatus>> data = getTestConnectionData();
		for (Map.Entry<String, TestConnectionStatus> step : data.get("loginResults").entrySet()) {
			// Steps that already passed keep SUCCESS, so the result shows how far the sign-in got.
			if (step.getValue() != TestConnectionStatus.SUCCESS) {
				step.setValue(TestConnectionStatus.FAILED);
			}
		}
		data.get("summary").put("status", TestConnectionStatus.FAILED);
		testConnectionError = e.getMessage();
		OpManagerLogger.printLog(1, "SAML test connection failed : " + testConnectionError);
	}

	/**
	 * Hands the results of the finished test connection to the administrator's session
	 * (samlTestConnectionResult) and ends the test.
	 */
	public synchronized void sendTestconnectionResponse(HttpServletRequest request) {
		// A copy, taken before the state is cleared. The next test builds new maps, so this
		// session result is left unchanged.
		Map<String, Object> result = new HashMap<String, Object>(getTestConnectionData());
		if (testConnectionError != null) {
			result.put("error", testConnectionError);
		}
		// getSession() creates a session when there is none, so the result always has somewhere to
		// go.
		HttpSession session = request.getSession();
		session.setAttribute("samlTestConnectionResult", result);
		session.removeAttribute("testConnection");
		// Clearing ends the test. The next getTestConnectionData starts again from NOT_TESTED.
		testConnectionData = null;
		testConnectionError = null;
	}
}
