/*
 * Runs the daily credential test on its own thread and acts on its results. A run stops at once
 * when credential testing is disabled, and the first run in the JVM waits one minute before
 * starting. invokeCredentialTest reads the protocol-to-device mapping and the failures stored by
 * the last run. It then runs BulkCredentialTester and replaces the stored failure rows with the
 * new results. When the watchdog is enabled, compareAndHandlePollFailures diffs the old and new
 * failures using the fields that invokeCredentialTest filled in, and queues background actions for
 * each device. The static isTestCredCompleted flag lets other code see whether a test is in
 * progress.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.watchdog.dc.DataCollWatchDogScheduler;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.watchdog.dc.Protocols;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OpManagerCredentialTester extends Thread {

	/**
	 * Deep copy of protocol to device names, used by the compare step to act only on devices that
	 * are still mapped to a protocol.
	 */
	private Map<String, List<String>> protocolVsDevices = null;
	/**
	 * Entries in the form "device::protocol" from the previous run; the compare step removes
	 * entries from this list in place.
	 */
	private List<String> previousFailureList = null;
	/**
	 * "device::protocol" entries read back from the task Properties under the key
	 * noCredAssoDevice.
	 */
	private List<String> noCredAssoDevice = null;
	/**
	 * One Properties per failed test, carrying deviceName, protocol, reason and optionally result.
	 */
	private List<Properties> currentFailureList = null;

	/**
	 * Static, so only the first run of any instance in this JVM gets the startup delay.
	 */
	private static boolean isFirstStart = true;
	/**
	 * Static; false while invokeCredentialTest runs and set back to true in its finally block,
	 * even when the test throws.
	 */
	private static boolean isTestCredCompleted = false;

	@Override
	public void run() {

		// When disabled, nothing is tested and lastCredentialTestRunTime is left unchanged.
		if (!DataCollWatchDogScheduler.isCredentialTestEnabled()) {
			FailedPDLogger.printLog(1, "TestCredential :: Daily Credential Test Not enabled hence returining...");
			return;
		}

		try {

			this.setName("DC_WatchDog_CredentialTest :: " + FailedPDUtil.uiDateFrmt.format(new Date()));

			if (isFirstStart) {
				// One-minute delay on the first run only; an InterruptedException here skips the
				// whole run through the catch below.
				Thread.sleep(60 * 1000L);
				isFirstStart = false;
			}

			this.invokeCredentialTest();

			// Failure rows are still written to the DB when the watchdog is off; only the suspend,
			// resume and notify actions are skipped.
			if (FailedPDUtil.isWatchDogEnabled()) {
				this.compareAndHandlePollFailures(this.protocolVsDevices, this.previousFailureList, this.currentFailureList, this.noCredAssoDevice);
			}

			// invokeCredentialTest catches its own exceptions, so the run time is recorded even
			// when the test itself failed.
			FailedPDUtil.updateDiagnosticValuseInCacheAndDB("lastCredentialTestRunTime", String.valueOf(System.currentTimeMillis()));

		} catch (Exception e) {
			FailedPDLogger.printLog(1, "TestCredential :: Exception :: Problem in initializing TestCredential ...");
		}

	}

	/**
	 * Builds the inputs, runs the bulk test, and writes the results to the DB and cache, leaving
	 * its state in the instance fields for the compare step. On an empty mapping it returns before
	 * setting any field.
	 */
	private void invokeCredentialTest() {

		BulkCredentialTester tester = null;
		Map<String, List<String>> protocolVsDevices = null;
		try {

			// Cleared first so pollers of isTestCredCompleted see false for the whole test.
			OpManagerCredentialTester.isTestCredCompleted = false;

			protocolVsDevices = FailedPDDBUtil.getInstance().getMonitorsAssociatedProtocolsVsDevicesList();

			if (protocolVsDevices == null || protocolVsDevices.isEmpty()) {
				FailedPDLogger.printLog(1, "TestCredential :: invokeCredentialTest :: protocolVsDevices is empty hence returing");
				return;
			}

			// Copies each device list, so later changes to the map handed to BulkCredentialTester
			// cannot reach the copy used for comparison.
			this.protocolVsDevices = new LinkedHashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> entry : protocolVsDevices.entrySet()) {
				this.protocolVsDevices.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
			}

			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printLog(1, "TestCredential :: invokeCredentialTest :: protocolVsDevices ::" + protocolVsDevices);
			}

			// Must be read before removeOldCredentialDetails runs further down, or the previous
			// failures would be lost.
			previousFailureList = loadPreviousFailedCredentialsInfo();

			Properties credentaskProps = new Properties();
			setDefaultTaskProps(credentaskProps);

			tester = new BulkCredentialTester(protocolVsDevices, credentaskProps);
			// Read only after the tester is built from the same Properties object;
			// setDefaultTaskProps does not set this key.
			this.noCredAssoDevice = (ArrayList<String>) credentaskProps.get("noCredAssoDevice");

			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printLog(1, "TestCredential :: invokeCredentialTest :: noCredAssoDevice ::" + noCredAssoDevice);
			}

			this.currentFailureList = tester.test(credentaskProps);
			// The order matters: old rows are removed, the cache is cleared, and then the current
			// failures plus the devices with no credential are written.
			FailedPDDBUtil.getInstance().removeOldCredentialDetails();

			FailedCredentialUtil.clearFailedCredentialCache();
			FailedPDDBUtil.getInstance().dumpToFailedCredentialsTable(currentFailureList, noCredAssoDevice);

		} catch (Exception e) {
			FailedPDLogger.printErr(1, "TestCredential :: Exception :: invokeCredentialTest ::" + e.getMessage(), e);
		} finally {
			OpManagerCredentialTester.isTestCredCompleted = true;
			// The test can return while its worker is still busy; this case is only logged.
			if (tester != null && !tester.isCompleted()) {
				FailedPDLogger.printLog(1, "TestCredential :: invokeCredentialTest :: Daily Credential Test Thread stil running !!!");
			}

		}
	}

	/**
	 * With skipPassedDevices set, passed results are not reported, so the current failure list
	 * holds only non-passed entries.
	 */
	private void setDefaultTaskProps(Properties credentialProps) {

		credentialProps.put("profileId", "_OpmDailyCredentialCheck");
		credentialProps.setProperty("skipPassedDevices", "true");
	}

	/**
	 * Returns "device::protocol" strings; false is passed straight through to the DB loader.
	 */
	private List<String> loadPreviousFailedCredentialsInfo() {
		List<String> failedDevVsPro = FailedPDDBUtil.getInstance().loadFailedCredentialDetailsFromDB(false);

		if (FailedPDConstants.isAdditionalLog) {
			FailedPDLogger.printLog(1, "TestCredential :: loadOldData :: Previously Failed Devices ::" + failedDevVsPro);
		}

		return failedDevVsPro;
	}

	/**
	 * Runs three passes. Devices that failed before and pass now are resumed. Devices with no
	 * associated credential are cached and suspended with code 301. Current failures are cached,
	 * then suspended or notified according to the suspend preference.
	 */
	private void compareAndHandlePollFailures(Map<String, List<String>> protocolVsDevices, List<String> previousFailedList, List<Properties> currentlyFailedList, List<String> noCredAssoDevice) {

		// noCredAssoDevice is not checked here.
		if (protocolVsDevices == null || previousFailedList == null || currentlyFailedList == null) {
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: is Null hence Skipping process");
			return;
		}

		String deviceName = null;
		String protocol = null;
		String reason = null;
		if (FailedPDConstants.isAdditionalLog) {
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: protocolVsDevices ::" + protocolVsDevices);
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: previousFailedList ::" + previousFailedList);
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: currentlyFailedList ::" + currentlyFailedList);
			FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: noCredAssoDevice ::" + noCredAssoDevice);
		}

		Iterator<Properties> credFailedIt = currentlyFailedList.iterator();
		Properties failedProps = null;

		// SNMP - SNMP V1 | SNMP V2 | SNMP V3 -> SNMP
		while (credFailedIt.hasNext()) {
			failedProps = credFailedIt.next();

			deviceName = failedProps.getProperty("deviceName");
			protocol = failedProps.getProperty("protocol");

			// Collapses any protocol containing SNMP; for example, "SNMP V2" on router1 becomes
			// "router1::SNMP", which matches the stored key.
			protocol = protocol.contains("SNMP") ? "SNMP" : protocol;

			// previous failed list
			if (previousFailedList.contains(deviceName + "::" + protocol)) {
				previousFailedList.remove(deviceName + "::" + protocol);
			}

		}

		List<String> devicesList = null;
		// Devices with no credential are also dropped, so they are not treated as passing.
		previousFailedList.removeAll(noCredAssoDevice);
		for (String previousFailure : previousFailedList) {
			// For example, "host1::WMI" splits into device host1 and protocol WMI.
			String[] devVsPro = previousFailure.split("::");
			deviceName = devVsPro[0];
			protocol = devVsPro[1];

			devicesList = protocolVsDevices.get(protocol);
			if (devicesList != null && devicesList.contains(deviceName)) {
				// VM protocols use the constructor that takes the extra true flag; other protocols
				// use the shorter form.
				if (FailedPDConstants.VM_PROTOCOLS.contains(protocol)) {
					if (FailedPDConstants.isAdditionalLog) {
						FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Previous Test failed and current Test Passed ::" + deviceName + "::" + protocol);
					}
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), true, "_CredentialPasssed"));
				} else {
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), "_CredentialPasssed"));
				}
			} else {
				if (FailedPDConstants.isAdditionalLog) {
					FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Previous Test failed and current Test Passed :: device mapping is missing ::" + deviceName + "::" + protocol);
				}
			}

		}

		// noCred will have only Monitor Name & Protocol
		for (String credFailed : noCredAssoDevice) {
			// Entries use the same "device::protocol" format as the previous-failure list.
			String[] devVsPro = credFailed.split("::");
			deviceName = devVsPro[0];
			protocol = devVsPro[1];

			FailedCredentialUtil.addFailedCredentilalInfoToCache(deviceName, protocol);

			devicesList = protocolVsDevices.get(protocol);
			if (devicesList != null && devicesList.contains(deviceName)) {
				if (FailedPDConstants.isAdditionalLog) {
					FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Credential not Associated hence checking and suspending the poll ::" + deviceName + "::" + protocol);
				}
				if (FailedPDConstants.VM_PROTOCOLS.contains(protocol)) {
					// 301 is the fixed action code for a missing credential.
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), true, 301, "_CredentialNotAssociated"));
				} else {
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), 301, "_CredentialNotAssociated"));
				}
			} else {
				if (FailedPDConstants.isAdditionalLog) {
					FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Credential not Associated hence checking and suspending the poll :: device mapping is missing ::" + deviceName + "::" + protocol);
				}
			}

		}

		// A fresh iterator, because the first pass used up the earlier one.
		credFailedIt = currentlyFailedList.iterator();
		while (credFailedIt.hasNext()) {
			failedProps = credFailedIt.next();
			deviceName = failedProps.getProperty("deviceName");
			protocol = failedProps.getProperty("protocol");

			// The same SNMP collapse as in the first pass, so cache keys and map lookups match.
			protocol = protocol.contains("SNMP") ? "SNMP" : protocol;

			FailedCredentialUtil.addFailedCredentilalInfoToCache(deviceName, protocol);

			reason = failedProps.getProperty("reason");
			devicesList = protocolVsDevices.get(protocol);
			if (devicesList != null && devicesList.contains(deviceName)) {
				// A non-zero preference is passed on as the action code; zero only sends a
				// notification, with result defaulting to "Failed".
				if (FailedCredentialUtil.getCredBasedSuspendPreference() != 0) {
					if (FailedPDConstants.isAdditionalLog) {
						FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Credential Failed hence checking and proceeding action " + FailedCredentialUtil.getCredBasedSuspendPreference() + " for ::" + deviceName + "::" + protocol);
					}

					if (FailedPDConstants.VM_PROTOCOLS.contains(protocol)) {
						FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), true, FailedCredentialUtil.getCredBasedSuspendPreference(), "_CredentialFailed"));
					} else {
						FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), FailedCredentialUtil.getCredBasedSuspendPreference(), "_CredentialFailed"));
					}
				} else {
					FailedCredentialUtil.getInstance().notifyFailures(deviceName, Protocols.valueOf(protocol.toUpperCase()), failedProps.getProperty("result", "Failed"), reason, null);
				}

			} else {
				if (FailedPDConstants.isAdditionalLog) {
					FailedPDLogger.printLog(1, "TestCredential :: compareAndHandlePollFailures :: Credential Failed action skipped ::  device mapping is missing ::" + deviceName + "::" + protocol);
				}
			}

		}

	}

	/**
	 * Read by other code without synchronization; it returns true before any run has started.
	 */
	public static boolean isTestCredCompleted() {
		return isTestCredCompleted;
	}
}
