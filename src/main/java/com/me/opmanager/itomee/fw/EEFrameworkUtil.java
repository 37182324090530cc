package com.me.opmanager.itomee.fw;

import com.adventnet.me.itom.framework.hnv.ITOMHNVerifier;
import com.adventnet.nms.util.NmsUtil;

import javax.net.ssl.HttpsURLConnection;

/**
 * Modes of the enterprise (central and probes) setup, from the server parameters: a central in
 * lite mode (EE_CENTRAL_LITE_MODE) keeps only summary data of its probes, one in scalability mode
 * (EE_CENTRAL_SCALABILITY_MODE) serves many probes, and a probe with the unified console view
 * (EE_UNIFIED_CONSOLE_VIEW) is used through the central's web client. All are off unless set to
 * true.
 */
public class EEFrameworkUtil {

	public static final String HNV_MODULE = "OPMEE";

	/**
	 * This is read once, when the class loads. A later change of the parameter shows in
	 * isScalabilityModeCentral but not here.
	 */
	public static boolean isOPMEEScalabilityMode = NmsUtil.isOPMCentral && Boolean.parseBoolean(NmsUtil.getParameter("EE_CENTRAL_SCALABILITY_MODE"));

	public static boolean isLiteModeCentral() {
		// Boolean.parseBoolean gives false for a missing parameter or for any text other than
		// "true" (case ignored).
		return NmsUtil.isOPMCentral && Boolean.parseBoolean(NmsUtil.getParameter("EE_CENTRAL_LITE_MODE"));
	}

	public static boolean isScalabilityModeCentral() {
		return NmsUtil.isOPMCentral && Boolean.parseBoolean(NmsUtil.getParameter("EE_CENTRAL_SCALABILITY_MODE"));
	}

	public static boolean isUnifiedConsoleViewEnabledProbe() {
		return NmsUtil.isOPMProbe && Boolean.parseBoolean(NmsUtil.getParameter("EE_UNIFIED_CONSOLE_VIEW"));
	}

	/**
	 * Sets the host name check of a connection to the central server: with whitelist, only the
	 * host addresses whitelisted for the central (primary and standby) are accepted.
	 */
	public static void setHNV(HttpsURLConnection connection, boolean whitelist) {
		// Without whitelist, the connection keeps its default host name verifier.
		if (!whitelist) {
			return;
		}
		// These are the identifiers under which the central's primary and standby hosts are
		// whitelisted in module OPMEE.
		String[] targets = {"CENTRAL_PRIMARY", "CENTRAL_SECONDARY"};
		connection.setHostnameVerifier(new ITOMHNVerifier(HNV_MODULE, targets));
	}
}
