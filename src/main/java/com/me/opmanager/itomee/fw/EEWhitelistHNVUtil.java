package com.me.opmanager.itomee.fw;

import com.adventnet.me.itom.framework.hnv.HNVDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * The host name whitelist of the enterprise setup (module OPMEE of the whitelist tables): the
 * servers, such as probeName_PRIMARY and probeName_SECONDARY, whose certificates are checked.
 */
public class EEWhitelistHNVUtil {

	private static EEWhitelistHNVUtil instance = null;

	private EEWhitelistHNVUtil() {
	}

	public static synchronized EEWhitelistHNVUtil getInstance() {
		if (instance == null) {
			instance = new EEWhitelistHNVUtil();
		}
		return instance;
	}

	/** Whether the server's certificate does not match its host name. */
	public boolean isCertMismatch(String targetIdentifier) {
		// The lookup uses module OPMEE, the same module setHNV checks against.
		return HNVDBUtil.getInstance().getIsMismatch(EEFrameworkUtil.HNV_MODULE, targetIdentifier);
	}

	/** The name the certificate of the server at host:port is kept under. */
	public String getCertName(String hostName, String port) {
		// For example, host "srv" and port "443" give "srv_443".
		return hostName + "_" + port;
	}

	/** Removes a probe's standby server from the whitelist. */
	public void removeStandyHostFromWhitelisting(String targetIdentifier) {
		// The outcome is only logged, so callers cannot tell whether an entry was removed.
		boolean removed = HNVDBUtil.getInstance().delete(EEFrameworkUtil.HNV_MODULE, targetIdentifier);
		OpManagerLogger.printLog(3, "EEWhitelistHNVUtil : " + targetIdentifier + " removed from the whitelist : " + removed);
	}
}
