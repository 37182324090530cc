/*
 * Tests an SNMP v1/v2c community credential against one device on a worker thread and reports the
 * outcome. run passes the stored credential and task properties to invokeTest. invokeTest skips
 * devices marked down, tries one get with version value 1 and then 0, and sets the result to
 * Passed, Failed or Skipped. When alarms are enabled it raises a failure event, or a severity 5
 * pass event, and then hands a result row to the shared TestCredentialReports.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.server.util.SnmpLogger;

import java.util.Properties;

public class SNMPV2Tester implements Runnable {

	private final Properties snmpProps; // credential details with required details to test credential
	private final Properties taskProps; // Properties having details with respect to task
	private final TestCredentialReports reporter;

	/**
	 * The first argument is kept as the SNMP credential set; it must carry port, retries and
	 * timeout as Integer objects, since invokeTest casts them directly.
	 */
	SNMPV2Tester(Properties wmiProps, Properties taskProps, TestCredentialReports reporter) {
		super();
		this.snmpProps = wmiProps;
		this.taskProps = taskProps;
		this.reporter = reporter;
	}

	@Override
	public void run() {
		// Any exception, including a ClassCastException from those casts, ends this device's test
		// here with only a printed stack trace, so no report row is added.
		try {
			invokeTest(snmpProps, taskProps);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void invokeTest(Properties snmpProps,Properties taskProps) throws Exception  {	

		String deviceName = snmpProps.getProperty("deviceName");
		String displayName = snmpProps.getProperty("displayName");
		String ipAdress = snmpProps.getProperty("ipAddress");
		String protocol = snmpProps.getProperty("protocol");
		String community = snmpProps.getProperty("community");
		int port = (int) snmpProps.get("port");
		int retries = (int) snmpProps.get("retries");
		int timeout = (int) snmpProps.get("timeout");
		//For Pollusing
		String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName,true);
		SnmpLogger.logSnmpOut(4, "HADebug :: SNMPV2Tester.invokeTest :: address for " + deviceName + " is " + collectMachineName);
		
		SnmpTarget target = null;

		boolean result = false;
		String resultStr = "Passed";
		String reason = "";
		try {
			if (!FailedCredentialUtil.isDeviceDown(deviceName)) {
				target = new SnmpTarget();
				target.setTargetHost(collectMachineName);
				target.setObjectID(".1.3.6.1.2.1.1.2.0");
				target.setSnmpVersion(1);
				target.setTargetPort(port);
				target.setCommunity(community);
				target.setTimeout(timeout);
				target.setRetries(retries);
				String v2Result = target.snmpGet();
				if (v2Result != null) {
					result = true;
				}else {
					// Reached only when the first get returned null; the same target is reused
					// with version 0, and a non-null reply still counts as a pass.
					target.setSnmpVersion(0);
					String v1Result = target.snmpGet();
					result = v1Result !=null;
				}
				// Example: device router1 gives entity SNMPV2_CREDENTIAL_router1 and alarm code
				// SMMP_TEST_FAILrouter1; the rearm branch looks up existing alerts by this entity.
				String entity = "SNMPV2_CREDENTIAL_" + deviceName;
				if (!result) {
					resultStr = "Failed";
					// The library's error text is kept with every occurrence of "Error:" removed.
					reason = target.getErrorString().replaceAll("Error:", "");
				}

				if (!result && "Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm"))) {
					String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
					Properties evtPrp = new Properties();
					evtPrp.put("ALARMCODE", "SMMP_TEST_FAIL" + deviceName);
					evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
					evtPrp.put("displayName", deviceName);
					String msg = "Please verify the SNMP credential";
					OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);

				} else if (result && "Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(taskProps.getProperty("rearm"))) {
					Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
					// A severity 5 pass event is raised only for an existing alert that is not
					// already at 5, so a pass with no prior alert raises nothing.
					if (alert != null && alert.getSeverity() != 5) {
						String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
						Properties evtPrp = new Properties();
						evtPrp.put("ALARMCODE", "SMMP_TEST_PASS" + deviceName);
						evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
						evtPrp.put("displayName", deviceName);
						String msg = "SNMP credential is valid";
						OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
					}
				}
			} else {
				resultStr = "Skipped";
				reason = "Device is down";
			}

			addToReporter(deviceName, displayName, protocol, resultStr, reason);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally{
			// Runs even when the get throws; target stays null when the device was down.
			if(target!= null) target.releaseResources();
		}

	}
	private void addToReporter(String deviceName,String displayName, String protocol, String resultStr, String reason) {
		// Skipped and Failed rows are always recorded; Passed rows are dropped when the reporter
		// asks to skip them.
		if(reporter.isSkipPassedDevices() && resultStr.equals("Passed")){
			return;
		}
		Properties resultProps = new Properties();
		// profileId and time are added with put, so they keep their object types and getProperty
		// returns null for them.
		resultProps.put("profileId", taskProps.get("profileId"));
		resultProps.setProperty("deviceName", deviceName);
		resultProps.setProperty("displayName", displayName);
		resultProps.setProperty("protocol", protocol);
		resultProps.setProperty("result", resultStr);
		resultProps.setProperty("reason", reason);
		resultProps.put("time", System.currentTimeMillis());

		reporter.addResultProps(resultProps);

	}
}
