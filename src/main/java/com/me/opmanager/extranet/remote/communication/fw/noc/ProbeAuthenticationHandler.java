package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The keys with which probes authenticate to the central server: one key per probe
 * (EEPIKDetails: REGIONID, AUTHKEY) and the installation key with which a new probe registers
 * (SystemSettings: PROBE_INSTALLATION_KEY), made on first use.
 */
public class ProbeAuthenticationHandler {

	private static final String INSTALLATION_KEY = "PROBE_INSTALLATION_KEY";
	/**
	 * One generator is shared by every key made here.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private static ProbeAuthenticationHandler instance = null;

	private ProbeAuthenticationHandler() {
	}

	public static synchronized ProbeAuthenticationHandler getInstance() {
		if (instance == null) {
			instance = new ProbeAuthenticationHandler();
		}
		return instance;
	}

	private static String newKey() {
		// 24 random bytes are written as 48 lowercase hex characters.
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Each byte gives exactly two characters, with negative bytes wrapped: -1 becomes "ff"
			// and 10 becomes "0a".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static boolean sameKey(String a, String b) {
		// A null on either side never matches. The comparison does not stop at the first differing
		// byte.
		return a != null && b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
	}

	/** The key a new probe registers with; made and stored on first use. */
	public synchronized String getInstallationKey() throws Exception {
		Criteria crit = new Criteria(new Column("SystemSettings", "PROPNAME"), INSTALLATION_KEY, QueryConstants.EQUAL);
		DataObject dObj = DataAccess.get("SystemSettings", crit);
		if (!dObj.isEmpty()) {
			return (String) dObj.getFirstRow("SystemSettings").get("PROPVAL");
		}
		String key = newKey();
		DataObject newDO = new WritableDataObject();
		Row row = new Row("SystemSettings");
		row.set("PROPNAME", INSTALLATION_KEY);
		row.set("PROPVAL", key);
		newDO.addRow(row);
		DataAccess.add(newDO);
		return key;
	}

	/** The key stored for the probe; null when it has none. */
	private String getProbeKey(String regionID) throws Exception {
		DataObject dObj = DataAccess.get("EEPIKDetails", new Criteria(new Column("EEPIKDetails", "REGIONID"), regionID, QueryConstants.EQUAL));
		return dObj.isEmpty() ? null : (String) dObj.getFirstRow("EEPIKDetails").get("AUTHKEY");
	}

	/**
	 * Whether the key authenticates the probe: the probe's own key, or for a probe that has none
	 * yet the installation key. Null when the region or the key is missing.
	 */
	public Boolean validateAuthKey(String regionID, String authKey) {
		// Null rather than false, so callers can tell a missing region or key from a wrong one. A
		// blank value counts as missing.
		if (regionID == null || regionID.trim().length() == 0 || authKey == null || authKey.trim().length() == 0) {
			return null;
		}
		try {
			String probeKey = getProbeKey(regionID);
			// Once a probe has its own key, the installation key no longer authenticates it.
			if (probeKey != null) {
				return sameKey(probeKey, authKey);
			}
			// This may create and store the installation key if none exists yet.
			return sameKey(getInstallationKey(), authKey);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "ProbeAuthenticationHandler : unable to validate the key of " + regionID, e);
			// A lookup failure rejects the key; it is not reported as missing.
			return Boolean.FALSE;
		}
	}

	/** Makes a new key for the probe, stored as its key when store is set. */
	public String generateProbeAuthKey(String probeName, boolean store) {
		String key = newKey();
		if (store) {
			// An unstored key is only returned. validateAuthKey will not accept it until it is
			// stored.
			updateAuthDB(probeName, key);
		}
		return key;
	}

	/** Stores the key of the probe, replacing any earlier one. */
	public synchronized void updateAuthDB(String probeName, String authKey) {
		try {
			Criteria crit = new Criteria(new Column("EEPIKDetails", "REGIONID"), probeName, QueryConstants.EQUAL);
			DataObject dObj = DataAccess.get("EEPIKDetails", crit);
			// With no row one is added; otherwise only the first row for the probe is changed.
			if (dObj.isEmpty()) {
				DataObject newDO = new WritableDataObject();
				Row row = new Row("EEPIKDetails");
				row.set("REGIONID", probeName);
				row.set("AUTHKEY", authKey);
				newDO.addRow(row);
				DataAccess.add(newDO);
			} else {
				Row row = dObj.getFirstRow("EEPIKDetails");
				row.set("AUTHKEY", authKey);
				dObj.updateRow(row);
				DataAccess.update(dObj);
			}
		} catch (Exception e) {
			// Failures are only logged, and the caller is not told.
			OpManagerLogger.printErr(1, "ProbeAuthenticationHandler : unable to store the key of " + probeName, e);
		}
	}
}
