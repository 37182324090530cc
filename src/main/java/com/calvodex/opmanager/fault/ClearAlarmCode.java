/*
 * Turns the alarm code of a fault into the code of the alarm that clears it, with the rule chosen
 * by event type. Most rules find a DOWN or FAIL token in the code, rewrite it to UP, PASS, Clear
 * or CLEAR, and keep the rest of the code. Some event types map to a fixed clear code. Any code
 * that no rule changes comes back unchanged.
 */
package com.calvodex.opmanager.fault;

/**
 * Maps the code of a down alarm to the code of the alarm that clears it. The result is kept in a
 * field that is reset at the start of each call.
 */
public class ClearAlarmCode {

	String clearAlarmCode = null;

	public ClearAlarmCode() {
	}

	/**
	 * A null downAlarmCode returns null before the switch. A null eventType matches no event type.
	 */
	public String getClearAlarmCode(String downAlarmCode, String eventType) {

		// The field is reset so that an event whose pattern does not match returns its own input.
		clearAlarmCode = null;
		if (downAlarmCode == null) {
			return null;
		}
		// A null eventType becomes the empty string, which reaches the default branch, so STORAGE_
		// codes still map.
		switch (eventType == null ? "" : eventType) {
			case "Interface Down":
			case "IF_ERROR_DOWN":
			case "IF_UTIL_DOWN":
			case "IF_DISCARD_DOWN":
				// The code needs an IF_ or IF- marker and a DOWN_ token, and only the first DOWN_
				// is replaced, so IF_LINK_DOWN_12 becomes IF_LINK_UP_12.
				int intfAlCode = downAlarmCode.indexOf("IF_");
				if (intfAlCode == -1) {
					intfAlCode = downAlarmCode.indexOf("IF-");
				}
				int intfDownCode = downAlarmCode.indexOf("DOWN_");
				if (intfAlCode != -1 && intfDownCode != -1) {
					clearAlarmCode = downAlarmCode.substring(0, intfDownCode) + "UP_" + downAlarmCode.substring(intfDownCode + "DOWN_".length());
				}
				break;
			case "Device Down":
				clearAlarmCode = "DEVICE-DOWN-CLEAR";
				break;
			case "IF_BANDWIDTH_EXCEEDED":
				clearAlarmCode = "IF_BANDWIDTH_EXCEEDED_CLEAR";
				break;
			case "Network Connectivity Lost":
				clearAlarmCode = "Network_Connectivity_Reestablished";
				break;
			case "NETWORK_PATH_DOWN":
				clearAlarmCode = "NETWORK_PATH_UP";
				break;
			case "HAPair":
				clearAlarmCode = "HAPair_ServerUp";
				break;
			case "AGENT_DOWN":
				clearAlarmCode = "AGENT_UP";
				break;
			case "PRINTER DOWN":
				clearAlarmCode = "PRINTER-UP";
				break;
			case "UPS DOWN":
			case "UPS Battery Needs Replacement":
			case "UPS On Battery":
			case "UPS On Low Battery":
				// Keeps the four-character UPS- prefix and drops DOWN at positions 4 to 7, so
				// UPS-DOWN_3 becomes UPS-UP_3.
				if(downAlarmCode.startsWith("UPS-DOWN")){
					clearAlarmCode = downAlarmCode.substring(0, 4) +"UP"+ downAlarmCode.substring(8);
				}
				break;
			case "SWITCHSTACK":
				if (downAlarmCode.startsWith("SWITCHSTACK")) {
					// Only the last character changes, so SWITCHSTACK_1 becomes SWITCHSTACK_5.
					clearAlarmCode = downAlarmCode.substring(0, downAlarmCode.length() - 1) + "5";
				}
				break;
			case "Credential-Test-Failed":
				int credFailIndex = downAlarmCode.indexOf("TEST_FAIL");
				if (credFailIndex != -1) {
					// Keeps the first five characters of TEST_FAIL and swaps FAIL for PASS, so
					// X_TEST_FAIL_9 becomes X_TEST_PASS_9.
					clearAlarmCode = downAlarmCode.substring(0, credFailIndex + 5) + "PASS" + downAlarmCode.substring(credFailIndex + 5 + "FAIL".length());
				}
				break;
			case "URL DOWN":
				if (downAlarmCode.startsWith("URL-DOWN")) {
					// Uses the same positions as the UPS rule, so URL-DOWN_5 becomes URL-UP_5.
					clearAlarmCode = downAlarmCode.substring(0, 4) + "UP" + downAlarmCode.substring(8);
				}
				break;

			case "Service Down":
				if (downAlarmCode.startsWith("SERVICE-DOWN_")) {
					// Index 8 is just after SERVICE-, so SERVICE-DOWN_4 becomes SERVICE-UP_4.
					clearAlarmCode = downAlarmCode.substring(0, 8) + "UP" + downAlarmCode.substring(8 + "DOWN".length());
				}
				break;
			case "Port Down":
				if (downAlarmCode.startsWith("PORT_DOWN")) {
					// Index 5 is just after PORT_, so PORT_DOWN_2 becomes PORT_UP_2.
					clearAlarmCode = downAlarmCode.substring(0, 5) + "UP" + downAlarmCode.substring(5 + "DOWN".length());
				}
				break;
			case "Script Down":
				int scriptDownIndex = downAlarmCode.indexOf("DOWN");
				if (downAlarmCode.startsWith("SCRIPT_")) {
					// The first DOWN anywhere in the code is the one replaced, so SCRIPT_DOWN_7
					// becomes SCRIPT_UP_7.
					clearAlarmCode = downAlarmCode.substring(0, scriptDownIndex) + "UP" + downAlarmCode.substring(scriptDownIndex + "DOWN".length());
				}
				break;
			case "FileMonitor Alarm":
				int downIndex = downAlarmCode.indexOf("_DOWN_");
				if ((downAlarmCode.startsWith("FileMonitor_") || downAlarmCode.startsWith("FileFolderMonitor_")) && downIndex != -1) {
					// Codes starting with FileFolderMonitor_ are accepted by both this rule and
					// the folder rule below.
					clearAlarmCode = downAlarmCode.substring(0, downIndex) + "_UP_" + downAlarmCode.substring(downIndex + "_DOWN_".length());
				}
				break;
			case "FolderMonitor Alarm":
				downIndex = downAlarmCode.indexOf("_DOWN_");
				if ((downAlarmCode.startsWith("FolderMonitor_") || downAlarmCode.startsWith("FileFolderMonitor_")) && downIndex != -1) {
					clearAlarmCode = downAlarmCode.substring(0, downIndex) + "_UP_" + downAlarmCode.substring(downIndex + "_DOWN_".length());
				}
				break;
			case "Process Monitor DOWN":
				downIndex = downAlarmCode.indexOf("_DOWN_");
				if (downAlarmCode.startsWith("ProcessMonitor_") && downIndex != -1) {
					clearAlarmCode = downAlarmCode.substring(0, downIndex) + "_UP_" + downAlarmCode.substring(downIndex + "_DOWN_".length());
				} else if (downAlarmCode.startsWith("ProcessMonitor_2")) {
					clearAlarmCode = "ProcessMonitor_1" + downAlarmCode.substring("ProcessMonitor_2".length());
				}
				break;
			case "Windows Services Down":
				downIndex = downAlarmCode.indexOf("-DOWN_");
				if (downAlarmCode.startsWith("WINNT-SERVICE") && downIndex != -1) {
					clearAlarmCode = downAlarmCode.substring(0, downIndex) + "-UP_" + downAlarmCode.substring(downIndex + "-DOWN_".length());
				} else if (downAlarmCode.startsWith("AD_SERVICE_DOWN")) {
					// Index 11 is just after AD_SERVICE_, so AD_SERVICE_DOWN_1 becomes
					// AD_SERVICE_UP_1.
					clearAlarmCode = downAlarmCode.substring(0, 11) + "UP" + downAlarmCode.substring(11 + "DOWN".length());
				} else if (downAlarmCode.startsWith("Exchange_SERVICE_DOWN")) {
					// The prefix changes case as well, so Exchange_SERVICE_DOWN_2 becomes
					// EXCHANGE_SERVICE_UP_2.
					clearAlarmCode = "EXCHANGE_SERVICE_UP" + downAlarmCode.substring("Exchange_SERVICE_DOWN".length());
				}
				break;
			case "Probe Communication Lost":
				downIndex = downAlarmCode.indexOf("_DOWN_");
				if (downAlarmCode.startsWith("PROBE_DOWN_") && downIndex != -1) {
					clearAlarmCode = downAlarmCode.substring(0, downIndex) + "_UP_" + downAlarmCode.substring(downIndex + "_DOWN_".length());
				}
				break;
			case "WAN RTT SLA Violation":
			case "VoIP QoS Violation":
				if (downAlarmCode.startsWith("IpslaTrap")) {
					// The last character is replaced by 2, so an IpslaTrap code ending in 1 ends
					// in 2.
					clearAlarmCode = downAlarmCode.substring(0, downAlarmCode.length() - 1) + "2";
				}
				break;
			case "Hardware":
				// "Hardware_Critical..." becomes "Hardware_Clear..."
				if (downAlarmCode.startsWith("Hardware_Critical")) {
					clearAlarmCode = downAlarmCode.substring(0, 9) + "Clear" + downAlarmCode.substring(17);
				}
				break;
			case "Syslog Alarm Down":
				downIndex = downAlarmCode.indexOf("-DOWN_");
				// SYSLOG-ALARM-DOWN_3 has -DOWN_ at index 12 and becomes SYSLOG-ALARM-UP_3.
				if (downAlarmCode.startsWith("SYSLOG-ALARM-DOWN") && downIndex != -1) {
					clearAlarmCode = downAlarmCode.substring(0, downIndex) + "-UP_" + downAlarmCode.substring(downIndex + "-DOWN_".length());
				}
				break;
			case "Threshold Down":
				int tdInd = downAlarmCode.indexOf("THRESHOLD-DOWN");
				if (tdInd == -1) {
					tdInd = downAlarmCode.indexOf("THRESHOLD_DOWN");
				}
				if (downAlarmCode.equals("Threshold=down") || tdInd != -1) {
					if (downAlarmCode.equals("Threshold=down")) {
						clearAlarmCode = "Threshold=up";
					} else if (tdInd != -1) {
						// Both spellings are 14 characters long, so the text up to and including
						// THRESHOLD- or THRESHOLD_ is kept and DOWN becomes UP. For example,
						// A_THRESHOLD-DOWN_1 becomes A_THRESHOLD-UP_1.
						clearAlarmCode = downAlarmCode.substring(0, tdInd + "THRESHOLD-DOWN".length()-4) + "UP" + downAlarmCode.substring(tdInd + "THRESHOLD_DOWN".length());
					}
				}
				break;
			case "SelfMonitoring Alarm":
				if (downAlarmCode.startsWith("SM_THRESHOLD_DOWN_")) {
					// Unlike most rules, DOWN becomes CLEAR here and in the FOS variant below.
					clearAlarmCode = "SM_THRESHOLD_CLEAR_" + downAlarmCode.substring("SM_THRESHOLD_DOWN_".length());
				}
				break;
			case "FOS SelfMonitor Alarm":
				if (downAlarmCode.startsWith("FOS_SM_THRESHOLD_DOWN_")) {
					clearAlarmCode = "FOS_SM_THRESHOLD_CLEAR_" + downAlarmCode.substring("FOS_SM_THRESHOLD_DOWN_".length());
				}
				break;
			case "ONE POLL":
				clearAlarmCode = "ONE-POLL-CLEAR";
				break;
			case "THREE POLL":
				clearAlarmCode = "THREE-POLL-CLEAR";
				break;
			default:
				if (downAlarmCode.startsWith("STORAGE_")) {
					// Drops the last four characters and appends UP, which replaces a trailing
					// DOWN, so STORAGE_DISK_DOWN becomes STORAGE_DISK_UP.
					clearAlarmCode = downAlarmCode.substring(0, downAlarmCode.length() - 4) + "UP";
				}
				break;
		}

		if (clearAlarmCode == null) {
			clearAlarmCode = downAlarmCode;
		}
		return clearAlarmCode;
	}
}
