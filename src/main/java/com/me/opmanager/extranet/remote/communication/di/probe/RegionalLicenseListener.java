package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.Properties;

/** Sends a probe's use of a licensed module (for example 12, firewall devices) to its central server. */
public class RegionalLicenseListener {

	/**
	 * Notification module id of license messages, apart from 1, 3 and 4 used by the other probe
	 * senders.
	 */
	public static final int LICENSE_MODULE = 5;

	private static RegionalLicenseListener instance = null;

	private RegionalLicenseListener() {
	}

	public static synchronized RegionalLicenseListener getInstance() {
		if (instance == null) {
			instance = new RegionalLicenseListener();
		}
		return instance;
	}

	/** Sends the module's count in use on this probe for the request; false when not sent. */
	public boolean sendLicenseDataToNOC(int operation, int requestID, int licenseModuleID) {
		Properties props = new Properties();
		props.setProperty("operation", String.valueOf(operation));
		props.setProperty("requestID", String.valueOf(requestID));
		props.setProperty("moduleID", String.valueOf(licenseModuleID));
		// The count is asked for at send time; every value is turned into a string, as Properties
		// stores text.
		props.setProperty("availableCount", String.valueOf(LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(licenseModuleID)));
		// Failure is logged and returned to the caller; nothing here retries the send.
		boolean sent = NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(props), LICENSE_MODULE, 1);
		if (!sent) {
			OpManagerLogger.DISTOUT.log("RegionalLicenseListener : license use of the module " + licenseModuleID + " not sent to the central server", 3);
		}
		return sent;
	}
}
