/*
 * Tests one REST API style credential for one device as a Runnable task. The model property
 * selects an ACI test through RESTAPIUtil or an IPMI test through CredentialTest; any other model
 * does nothing. Each test sets a result of Passed, Failed or Skipped. When generateAlarm is
 * enabled, a failure raises an alarm. When rearm is also enabled, a pass raises a clear event, but
 * only if an earlier alert for that entity is at a severity other than 5. The result is then added
 * to the shared TestCredentialReports.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.nms.alertdb.Alert;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.server.sdn.ACIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RESTAPITester implements Runnable {
	/**
	 * restAPIProps describes one device and credential; taskProps holds task-wide settings such as
	 * generateAlarm, rearm and profileId.
	 */
	private final Properties restAPIProps, taskProps;
	private final TestCredentialReports reporter;

	RESTAPITester(final Properties restAPIProps, final Properties taskProps, final TestCredentialReports reports) {
		this.restAPIProps = restAPIProps;
		this.taskProps = taskProps;
		this.reporter = reports;
	}

	@Override
	public void run() {
		// An exception is only printed, so that device gets no row in the report.
		try {
			invokeTest(restAPIProps, taskProps);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void invokeTest(final Properties restAPIProps, final Properties taskProps) throws Exception {
		String model = restAPIProps.getProperty("model");
		if ("ACI".equals(model)) {
			invokeGenericRESTAPITest(restAPIProps, taskProps);
		} else if("IPMI".equals(model)){
			invokeIPMITest(restAPIProps, taskProps);
		}
	}

	/**
	 * Builds connection, auth and extra maps from the device properties, runs
	 * restAPITestCredential, then raises alarms and reports using model (for example "ACI") as the
	 * protocol column.
	 */
	private void invokeGenericRESTAPITest(Properties restAPIProps, Properties taskProps) throws Exception {
		String credname = restAPIProps.getProperty("credentialName");
		String devicename = restAPIProps.getProperty("deviceName");
		String displayName = restAPIProps.getProperty("displayName");
		String userName = restAPIProps.getProperty("userName");
		String password = restAPIProps.getProperty("password");
		String apiKey = restAPIProps.getProperty("apiKey");
		String protocol = restAPIProps.getProperty("protocol");
		String authType = restAPIProps.getProperty("authType");
		// port and timeout use get().toString(), so a missing key throws NullPointerException,
		// which run() catches.
		String port = restAPIProps.get("port").toString();
		String timeout = restAPIProps.get("timeout").toString();
		String model = restAPIProps.getProperty("model");
		String moName = restAPIProps.getProperty("moName");
		// The host to poll is resolved from moName rather than read from the properties.
		String hostName = ACIUtil.getInstance().getPollUsing(moName);

		Map<String, String> connectionProps = new HashMap<>();
		connectionProps.put("port", port);
		connectionProps.put("host", hostName);
		connectionProps.put("protocol", protocol);
		connectionProps.put("apiDeviceType", model);

		Map<String, String> authParams = new HashMap<>();
		authParams.put("authType", authType);
		authParams.put("timeout", timeout);
		// Only the exact value "RESTAPIUserAuth" sends a username and password; any other authType
		// sends the API key.
		if (authType.equals("RESTAPIUserAuth")) {
			authParams.put("userName", userName);
			authParams.put("password", password);
		} else {
			authParams.put("apiKey", apiKey);
		}

		Map<String, Object> addnlProps = new HashMap<>();
		addnlProps.put("hostName", hostName);
		addnlProps.put("credentialName", credname);

		String result = "Passed", reason = "";
		if (FailedCredentialUtil.isDeviceDown(moName)) {
		}
		boolean testResult = RESTAPIUtil.getInstance().restAPITestCredential(connectionProps, authParams, addnlProps);

		// The same entity string names the failure alarm and is used to look up an existing alert
		// when clearing it.
		String entity = "RESTAPI_CREDENTIAL_" + moName;
		if (testResult == false) {
			result = "Failed";
			reason = "Failure";
		}
		if ("Enabled".equalsIgnoreCase(this.taskProps.getProperty("generateAlarm")) && testResult == false) {
			String category = EventLogDBUtil.getInstance().getCategoryForDevice(moName);
			Properties evtPrp = new Properties();
			evtPrp.put("ALARMCODE", "RESTAPI_TEST_FAIL_" + moName);
			evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
			evtPrp.put("displayName", displayName);
			String msg = "Please verify the RESTAPI credentials";
			OpManagerServerUtil.generateEvent(moName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);
		} else if ("Enabled".equalsIgnoreCase(this.taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(this.taskProps.getProperty("rearm")) && testResult == true) {
			// A pass raises a severity 5 event only when an alert exists for the entity and its
			// severity is not already 5.
			Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
			if (alert != null && alert.getSeverity() != 5) {
				String category = EventLogDBUtil.getInstance().getCategoryForDevice(moName);
				Properties evtPrp = new Properties();
				evtPrp.put("ALARMCODE", "RESTAPI_TEST_PASS_" + moName);
				evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
				evtPrp.put("displayName", displayName);
				String msg = "RESTAPI credential is valid";
				OpManagerServerUtil.generateEvent(moName, 5, entity, category, msg, evtPrp);
			}
		}
		addToReporter(moName, displayName, model, result, reason);
	}
	
	/**
	 * Tests an IPMI credential only when the device is up; a down device is reported as Skipped
	 * with the reason "Device is down", and no alarm is raised.
	 */
	private void invokeIPMITest(Properties ipmiProps, Properties taskProps) throws Exception {
		String deviceName = ipmiProps.getProperty("deviceName");
		String displayName = ipmiProps.getProperty("displayName");
		String ipAddress = ipmiProps.getProperty("ipAddress");
		String credName = ipmiProps.getProperty("credName");
		String type = ipmiProps.getProperty("type");
		String moName = ipmiProps.getProperty("moName");
		String result = "Passed", reason = "";
		if(!FailedCredentialUtil.isDeviceDown(moName)) {
			// The vendor name is derived from the type property and passed to the credential test.
			String vendorName = IPMIUtil.getInstance().getIPMIVendorName(type, null);
			String testMessage	= new CredentialTest().testIPMIAPICredential(ipAddress, credName, vendorName);				
			HardwareLogger.critical("IPMITester :: Credential : "+ipAddress+" | "+credName+" | "+vendorName+" - Test Message - " + testMessage);
			// Only a test message equal to "success", ignoring case, counts as a pass.
			boolean ipmiTestResult = "success".equalsIgnoreCase(testMessage);
			String entity = "IPMI_CREDENTIAL_" + moName;
			if (ipmiTestResult == false) {
				result = "Failed";
				reason = "Failure";
			}
			if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && ipmiTestResult == false) {
				// IPMI events always use the fixed IPMI category instead of the device's category.
				String category = IPMIConstants.ipmi_CATEGORY;
				Properties evtPrp = new Properties();
				evtPrp.put("ALARMCODE", "IPMI_TEST_FAIL_" + moName);
				evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
				evtPrp.put("displayName", displayName);
				String msg = "Please verify the IPMI credentials";
				OpManagerServerUtil.generateEvent(moName, FailedCredentialUtil.severityForCredentialAlert, entity,
						category, msg, evtPrp);
			} else if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm"))
					&& "Enabled".equalsIgnoreCase(taskProps.getProperty("rearm")) && ipmiTestResult == true) {
				Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
				if (alert != null && alert.getSeverity() != 5) {
					String category = IPMIConstants.ipmi_CATEGORY;
					Properties evtPrp = new Properties();
					evtPrp.put("ALARMCODE", "IPMI_TEST_PASS_" + moName);
					evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
					evtPrp.put("displayName", displayName);
					String msg = "IPMI credential is valid";
					OpManagerServerUtil.generateEvent(moName, 5, entity, category, msg, evtPrp);
				}
			}
		} else {
			result = "Skipped";
			reason = "Device is down";
		}
		addToReporter(moName, displayName, "IPMI", result, reason);
	}
	/**
	 * Builds one result row per device and adds it to the shared reporter; when skipPassedDevices
	 * is on, passed rows are dropped, while Failed and Skipped rows are still added.
	 */
	private void addToReporter(final String deviceName, final String displayName, final String protocol, final String resultStr, final String reason) {
		if(this.reporter.isSkipPassedDevices() && resultStr.equals("Passed")) {
			return;
		}
		final Properties resultProps = new Properties();
		resultProps.put("profileId", this.taskProps.get("profileId"));
		resultProps.setProperty("deviceName", deviceName);
		resultProps.setProperty("displayName", displayName);
		resultProps.setProperty("protocol", protocol);
		resultProps.setProperty("result", resultStr);
		resultProps.setProperty("reason", reason);
		// Stored as a Long through put, unlike the String fields set with setProperty.
		resultProps.put("time", System.currentTimeMillis());
		this.reporter.addResultProps(resultProps);
	}
	
}
