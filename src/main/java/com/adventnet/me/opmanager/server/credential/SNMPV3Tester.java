/*
 * Tests an SNMP v3 user credential against one device on a worker thread and reports the outcome.
 * invokeTest takes one of two paths. The daily credential check profile does a plain get through a
 * session from OPMSnmpAPIUtil. Every other profile builds a target with the user's auth and
 * privacy settings, sets up the v3 tables, and issues a get only when a context name is given.
 * Library error codes become localized reasons. The alarm step runs after the device-down check
 * rather than inside it, and the row then goes to the shared TestCredentialReports unless it is a
 * Passed row the reporter skips.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.snmp.OPMSnmpAPIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.server.util.SnmpLogger;

import java.util.Properties;

public class SNMPV3Tester implements Runnable {

	private final Properties snmpProps; // credential details with required details to test credential
	private final Properties taskProps; // Properties having details with respect to task
	private final TestCredentialReports reporter;

	SNMPV3Tester(Properties wmiProps, Properties taskProps, TestCredentialReports reporter) {
		super();
		this.snmpProps = wmiProps;
		this.taskProps = taskProps;
		this.reporter = reporter;
	}

	@Override
	public void run() {
		try {
			invokeTest(snmpProps, taskProps);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	private void invokeTest(Properties snmpProps,Properties taskProps) throws Exception  {	
		boolean isDCMCredCheck = false;
		// Only the profile id _OpmDailyCredentialCheck selects the session-based path;
		// String.valueOf lets a non-string id be compared as well.
		if(taskProps.get("profileId") != null && "_OpmDailyCredentialCheck".equals(String.valueOf(taskProps.get("profileId")))){
			isDCMCredCheck = true;
		}

		String deviceName = snmpProps.getProperty("deviceName");
		String ipAdress = snmpProps.getProperty("ipAddress");
		String displayName = snmpProps.getProperty("displayName");
		String protocol = snmpProps.getProperty("protocol");
		String userName = snmpProps.getProperty("userName");
		String contextName = snmpProps.getProperty("contextName");
		// port, securityLevel, timeout and retries must be stored as Integer objects; any other
		// type throws ClassCastException, which run only prints.
		int port = (int) snmpProps.get("port");
		String authProtocol = snmpProps.getProperty("authProtocol");
		String authPassword = snmpProps.getProperty("authPassword");
		String privProtocol = snmpProps.getProperty("privProtocol");
		String privPassword = snmpProps.getProperty("privPassword");
		int securityLevel = (int) snmpProps.get("securityLevel");
		int timeout = (int) snmpProps.get("timeout");
		int retries = (int) snmpProps.get("retries");
		
		//For Pollusing
		String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName,true);
		SnmpLogger.logSnmpOut(4, "HADebug :: SNMPV3Tester.invokeTest :: address for " + deviceName + " is " + collectMachineName);

		SnmpTarget target = null;
		// result starts true, so a device skipped as down, or a context-less target whose tables
		// set up without error, ends as a pass for the alarm step.
		boolean result = true;
		String resultStr = "Passed";
		String reason = "";

		try {
			if (!FailedCredentialUtil.isDeviceDown(deviceName)) {
				if(isDCMCredCheck) {
					// This path builds the target on the session from OPMSnmpAPIUtil; none of the
					// auth or privacy properties read above are set on the target here.
					SnmpSession snmpSession = OPMSnmpAPIUtil.getInstance().getSnmpSession(null);
					target = new SnmpTarget(snmpSession, new MibOperations());
					target.setTargetHost(collectMachineName);
					target.setTargetPort(port);
					target.setTimeout(timeout);
					target.setSnmpVersion(3);
					target.setPrincipal(userName);
					target.setContextName(contextName);
					target.setRetries(retries);
					target.setObjectID(".1.3.6.1.2.1.1.2.0");
					String v3Debug=(String) OpManagerServerUtil.systemSettingsProps.get("SNMPV3LOG");
					// Debug is turned on only when the SNMPV3LOG system setting is exactly the
					// string true.
					if(v3Debug.equals("true"))
					{
						target.setDebug(true);
					}

					String resp = target.snmpGet();
					// A reply counts as failed when it is null or when the error code is anything
					// other than -1 or 0.
					if (resp == null || (target.getErrorCode() != -1 && target.getErrorCode() != 0)) {
						result = false;
						resultStr = "Failed";
						int errorcode = target.getErrorCode();
						if (errorcode == 16) {
							// 16 is the SNMP authorizationError status
							reason = NmsUtil.GetString("webclient.admin.devicetype.rfc1213autherror");
						}else if (errorcode == 46) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.unknownusername");
						}else if (errorcode == 51) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.discoveryfailed");
						}else if (errorcode == 52) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.timesyncfailed");
						}else if (errorcode == 48) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectauthprotocol");
						}else if (errorcode == 49) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectprivprotocol");
						}else if (errorcode == 47) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectengineid");
						}else if (errorcode == 46) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.unknownusername");
						}else if (errorcode == 44) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectsecuritylevel");
						}else if (errorcode == 53) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectprivprotocol");
						}else {
							// Codes without a dedicated message key fall back to the library's own
							// text for that code.
							reason = ErrorMessages.getErrorString(target.getErrorCode());

						}
					} else {
						result = true;
					}
				}else {
					target = new SnmpTarget();
					target.setTargetHost(collectMachineName);
					target.setObjectID(".1.3.6.1.2.1.1.2.0");
					target.setSnmpVersion(3);
					target.setTargetPort(port);
					target.setTimeout(timeout);
					target.setPrincipal(userName);
					target.setContextName(contextName);
					target.setRetries(retries);
					boolean alreadyExists = false;
					// Auth settings, and inside them privacy settings, apply only when the
					// protocol is non-null and not "none" in any case. An unrecognised name still
					// sets the password but calls no protocol setter.
					if(!(authProtocol == null || authProtocol.equalsIgnoreCase("none"))) {
						target.validateUser(true);
						target.setAuthPassword(authPassword);
						// Protocol names map to numeric constants the target takes, compared
						// case-sensitively, so "md5" matches none of them.
						if("MD5".equals(authProtocol)) {
							target.setAuthProtocol(21);
						}else if("SHA".equals(authProtocol)){
							target.setAuthProtocol(22);
						}else if("SHA-256".equals(authProtocol)) {
							target.setAuthProtocol(23);
						}else if("SHA-512".equals(authProtocol)) {
							target.setAuthProtocol(24);
						}

						if(!(privProtocol == null || privProtocol.equalsIgnoreCase("none"))) {
							target.setPrivPassword(privPassword);
							if("DES".equals(privProtocol)) {
								target.setPrivProtocol(50);
							}else if("AES-128".equals(privProtocol)){
								target.setPrivProtocol(49);
							}else if(privProtocol.equals("AES-192")) {
								target.setPrivProtocol(48);
							}else if(privProtocol.equals("AES-256")) {
								target.setPrivProtocol(47);
							}
						}
					}
					String v3Debug = (String) OpManagerServerUtil.systemSettingsProps.get("SNMPV3LOG");
					if(v3Debug.equals("true"))
					{
						target.setDebug(true);
					}

					// The return value drives the next steps: -3 is handled right below, and other
					// negative values count as failure unless the tables already existed.
					int discoveryResult = target.create_v3_tables();
					// -3: the v3 table entries already exist, so manage them instead
					if(discoveryResult == -3){
						target.manage_v3_tables();
						alreadyExists = true;
					}
					// && binds tighter than ||, so this fails when setup returned a negative value
					// for new tables, or whenever the error code is not -1, even after
					// manage_v3_tables. Example: result -3 with code -1 passes; result -2 with
					// code -1 fails.
					if(!alreadyExists && discoveryResult < 0 || target.getErrorCode() != -1)
					{
						int errorcode = target.getErrorCode();
						if (errorcode == 51) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.discoveryfailed");
						}else if (errorcode == 52) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.timesyncfailed");
						}else if (errorcode == 48) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectauthprotocol");
						}else if (errorcode == 49) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectprivprotocol");
						}else if (errorcode == 47) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectengineid");
						}else if (errorcode == 46) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.unknownusername");
						}else if (errorcode == 44) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectsecuritylevel");
						}else if (errorcode == 53) {
							reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectprivprotocol");
						}
						resultStr = "Failed";
						result = false;
					} else {
						// Without a context name no get is issued, so successful table setup alone
						// counts as a pass.
						if (contextName != null) {
							target.setSnmpOID(new SnmpOID(".1.3.6.1.2.1.1.2.0"));
							SnmpVarBind varBind = target.snmpGetVariableBinding();
							// Same failure rule as the session path: a null binding or an error
							// code other than -1 or 0.
							if (varBind == null || (target.getErrorCode() != -1 && target.getErrorCode() != 0)) {
								result = false;
								resultStr = "Failed";
								if (target.getErrorCode() == 16) {
									// 16 is the SNMP authorizationError status
									reason = NmsUtil.GetString("webclient.admin.devicetype.rfc1213autherror");
								}else if (target.getErrorCode() == 46) {
									reason = NmsUtil.GetString("webclient.admin.devicetype.unknownusername");
								}else {
									reason = ErrorMessages.getErrorString(target.getErrorCode());
								}
							}
						}
					}
				}
			} else {
				resultStr = "Skipped";
				reason = "Device is down";
			}
			// Example: device router1 gives entity SNMPV3_CREDENTIAL_router1 and alarm codes
			// SMMP_TEST_FAIL_router1 or SMMP_TEST_PASS_router1.
			String entity = "SNMPV3_CREDENTIAL_" + deviceName;

			// With alarms enabled, the specific reason chosen above is replaced by the target's
			// raw error string before the event is raised.
			if (!result && "Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm"))) {
				resultStr = "Failed";
				reason = target.getErrorString();
				String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
				Properties evtPrp = new Properties();
				evtPrp.put("ALARMCODE", "SMMP_TEST_FAIL_" + deviceName);
				evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
				evtPrp.put("displayName", deviceName);
				String msg = "Please verify the SNMP credentials";
				OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);

			} else if (result && "Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(taskProps.getProperty("rearm"))) {
				Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
				// A pass event of severity 5 is raised only for an existing alert on this entity
				// that is not already at 5.
				if (alert != null && alert.getSeverity() != 5) {
					String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
					Properties evtPrp = new Properties();
					evtPrp.put("ALARMCODE", "SMMP_TEST_PASS_" + deviceName);
					evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
					evtPrp.put("displayName", deviceName);
					String msg = "SNMP credential is valid";
					OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
				}
			}

			addToReporter(deviceName, displayName, protocol, resultStr, reason);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally{
			// Runs whichever path was taken; target stays null for a device that was down.
			if(target!= null) target.releaseResources();
		}

	}
	private void addToReporter(String deviceName,String displayName, String protocol, String resultStr, String reason) {
		// Skipped and Failed rows are always recorded; only Passed rows can be dropped.
		if(reporter.isSkipPassedDevices() && resultStr.equals("Passed")){
			return;
		}
		Properties resultProps = new Properties();
		// profileId and time are added with put, keeping their object types, so readers need get
		// rather than getProperty for them.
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
