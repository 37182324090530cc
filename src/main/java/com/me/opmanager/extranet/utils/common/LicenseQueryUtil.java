package com.me.opmanager.extranet.utils.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.dpi.util.DPIUtil;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.license.SANLicenseChecker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The counts of licensed elements in use on this server (devices, interfaces, monitors, users,
 * the counts of add-ons), per probe on a central, and the passing of license files and counts
 * between central and probes. The counts of add-ons that are not installed are those their
 * add-on reports.
 */
public class LicenseQueryUtil {

	/**
	 * LICENSE_MODULE tags the counts a probe sends, and LICENSE_FILE_MODULE the license files the
	 * central sends. Changing either changes the module number peers receive the data under.
	 */
	public static final int LICENSE_MODULE = 5;
	public static final int LICENSE_FILE_MODULE = 7;

	/** Whether this central was migrated from build 11600 (server parameter MIGRATED_FROM_11600). */
	public static boolean migratedFrom11600 = Boolean.parseBoolean(NmsUtil.getParameter("MIGRATED_FROM_11600"));

	/**
	 * Each module number becomes a key, as text, of the counts a probe sends to the central.
	 */
	private static final int[] PUSHED_MODULES = {1, 3, 10, 11, 12, 13, 14, 15, 16, 19, 20};

	private static LicenseQueryUtil instance = null;

	/**
	 * Shared by all callers through the singleton, so ids stay unique within one run of the
	 * server.
	 */
	private final AtomicInteger requestId = new AtomicInteger();

	private LicenseQueryUtil() {
	}

	public static synchronized LicenseQueryUtil getInstance() {
		if (instance == null) {
			instance = new LicenseQueryUtil();
		}
		return instance;
	}

	private static int count(String sql, Object... params) {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// Parameters bind in order, by their runtime types (long ids, String names).
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// No row and any error both count as 0.
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "LicenseQueryUtil : unable to count with " + sql, e);
			return 0;
		}
	}

	/** Managed devices (monitored, or unmanaged in state 5), without wireless access points. */
	public static int getAvailableDeviceCount() {
		return DeviceDetailsUtil.getDeviceCount(-1L, -1L);
	}

	/** Managed devices without storage devices and wireless access points. */
	public static int getManagedDeviceCountExcludingStorage() {
		return DeviceDetailsUtil.getManagedDeviceCountExcludingStorage();
	}

	/** Active IPSLA monitors. */
	public static int getAvailableIpslaMonitorsCount() {
		return IPSLADBUtil.getInstance().getActiveMonitorsCount(-1L, -1L);
	}

	/** Wireless access points in use. */
	public static int getManagedWirelessApsCount() {
		return WLCLicenseUtil.getInstance().getAvailableAPsCount(-1L, -1L);
	}

	/** Managed storage disks. */
	public static int getManagedStorageDiskCount() {
		Object managed = SANLicenseChecker.getInstance().getManagedDiskMap().get("Managed");
		// A missing or non-numeric entry counts as 0.
		return managed instanceof Number ? ((Number) managed).intValue() : 0;
	}

	/** User accounts. */
	public static int getAvailableUsersCount() {
		return count("SELECT COUNT(*) FROM AaaUser");
	}

	/** Interfaces whose traffic flows are analysed: a count of the flow analysis add-on, none here. */
	public static int getManagedNfaIntfCount() {
		return 0;
	}

	/** Devices whose firewall logs are analysed: a count of the firewall add-on, none here. */
	public static int getManagedFWADeviceCount() {
		return 0;
	}

	/** Deep packet inspection engines in use. */
	public static int getManagedDPIEngineCount() {
		return DPIUtil.getInstance().getEngineList().size();
	}

	/** Devices whose configuration is managed. */
	public static int getManagedNCMDeviceCount() {
		return NCMEEUtil.getInstance().getManagedDeviceCountForCustomer(-1L);
	}

	/** IP addresses managed by the address management add-on. */
	public static int getTotalIpamIPCount() {
		return OpUtilsLicenseManager.getManagedIPsCount();
	}

	/** Switch ports managed by the port mapper add-on. */
	public static int getTotalSpmPortCount() {
		return OpUtilsLicenseManager.getManagedPortsCount();
	}

	/** Refreshes the stored counts of managed devices and interfaces. */
	public static void updateDeviceAndIntfCount() {
		LicenseUtil.getManagedDeviceIntfCount();
	}

	/** URL monitors of the customer and probe (-1 for all). */
	public int getAvailableURLCount(long customerID, long probeID) {
		// -1 for either id drops that condition.
		if (probeID != -1 && customerID != -1) {
			// PARENTKEY is compared with the text 'NULL'; rows whose PARENTKEY is an SQL NULL are
			// not counted.
			return count("SELECT COUNT(*) FROM ManagedObject WHERE TYPE='URL' AND PARENTKEY='NULL' AND PROBEID=? AND SITEID=?", probeID, customerID);
		}
		if (probeID != -1) {
			return count("SELECT COUNT(*) FROM ManagedObject WHERE TYPE='URL' AND PARENTKEY='NULL' AND PROBEID=?", probeID);
		}
		if (customerID != -1) {
			return count("SELECT COUNT(*) FROM ManagedObject WHERE TYPE='URL' AND PARENTKEY='NULL' AND SITEID=?", customerID);
		}
		return count("SELECT COUNT(*) FROM ManagedObject WHERE TYPE='URL' AND PARENTKEY='NULL'");
	}

	/** Whether the URL monitors in use (with one more when adding) exceed the licensed number. */
	public boolean isURLModuleCountExceeded(boolean isAdd) {
		String allowed = LicenseUtil.getInstance().getMaxAllowedURLCount();
		// No limit, or "unlimited", is never exceeded.
		if (allowed == null || allowed.equalsIgnoreCase("unlimited")) {
			return false;
		}
		try {
			// With 10 allowed and 10 in use, adding gives 11 > 10, which is exceeded; without
			// adding, 10 is still within the limit.
			int used = getAvailableURLCount(-1L, -1L) + (isAdd ? 1 : 0);
			return used > Integer.parseInt(allowed.trim());
		} catch (NumberFormatException e) {
			// A limit that is not a number counts as exceeded.
			return true;
		}
	}

	/** Probe name to the number of managed devices it monitors. */
	public Map<String, Integer> getDeviceCountVsProbes() {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		// Counts devices that are managed, or unmanaged in state 5. The inner joins leave out
		// devices without a probe, and probes without such devices are absent from the map.
		String sql = "SELECT probe.NAME, COUNT(oo.NAME) FROM OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR (mo.MANAGED='false' AND mo.STATE=5))"
				+ " INNER JOIN ManagedObject probe ON probe.TYPE='Region' AND probe.MOID=mo.PROBEID GROUP BY probe.NAME";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				counts.put(rs.getString(1), rs.getInt(2));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "LicenseQueryUtil : unable to count the devices of the probes", e);
		}
		return counts;
	}

	private static long probeID(String probeName) {
		return OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
	}

	/** Users that may use the probe: those of its customers, or every user when none is mapped. */
	public static int getProbeUserCount(String probeName) {
		int mapped = count("SELECT COUNT(DISTINCT ucm.USERID) FROM UsertoCustomerMap ucm INNER JOIN ManagedObject probe ON probe.TYPE='Region' AND probe.SITEID=ucm.CUSTOMERID WHERE probe.NAME=?", probeName);
		// With no user mapped to the probe's customers, every user counts, since unmapped users
		// see all customers.
		return mapped > 0 ? mapped : getAvailableUsersCount();
	}

	/** Racks that hold devices of the probe. */
	public static int getProbeRackCount(String probeName) {
		// A rack is counted once, however many of the probe's devices it holds.
		return count("SELECT COUNT(DISTINCT rdm.RACKMOID) FROM RackToDeviceMap rdm INNER JOIN ManagedObject mo ON mo.MOID=rdm.DEVICEMOID WHERE mo.PROBEID=?", probeID(probeName));
	}

	/** Devices of the probe whose configuration is managed. */
	public static int getProbeNCMDeviceCount(String probeName) {
		return NCMEEUtil.getInstance().getNCMDeviceCount(probeName);
	}

	/** Flow analysis interfaces of the probe: none without the flow analysis add-on. */
	public static int getProbeNfaIntfCount(String probeName) {
		return 0;
	}

	/** Deep packet inspection engines of the probe: none without the add-on. */
	public static int getProbeDPIEngineCount(String probeName) {
		return 0;
	}

	/** Firewall devices of the probe: none without the firewall add-on. */
	public static int getProbeFWADeviceCount(String probeName) {
		return 0;
	}

	/** IP addresses of the probe managed by the address management add-on: none without it. */
	public static int getProbeIpamIPCount(String probeName) {
		return 0;
	}

	/** Switch ports of the probe managed by the port mapper add-on: none without it. */
	public static int getProbeSpmPortCount(String probeName) {
		return 0;
	}

	/** A new id for a license request to the central. */
	public int getRequestId() {
		// Starts at 1 and stays unique until the int wraps past Integer.MAX_VALUE.
		return requestId.incrementAndGet();
	}

	/** Copies the file, over an existing one only when overwrite is set. */
	public void copyFile(String source, String destination, boolean overwrite) throws IOException {
		File target = new File(destination);
		if (target.getParentFile() != null) {
			// Missing folders are created first, since Files.copy does not create them.
			target.getParentFile().mkdirs();
		}
		if (overwrite) {
			Files.copy(new File(source).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else if (!target.exists()) {
			Files.copy(new File(source).toPath(), target.toPath());
		}
	}

	/** On a central, sends the license file (from the conf folder) to every probe. */
	public void sendLicenseFileToAllProbe(String licenseFileName) {
		// Only the central (role 1) sends license files.
		if (NmsUtil.getServerRole() != 1) {
			return;
		}
		File file = new File(licenseFileName);
		if (!file.isAbsolute()) {
			// Relative names are taken from the conf folder.
			file = new File(FileConstants.CONF_DIR, licenseFileName);
		}
		try {
			Properties props = new Properties();
			props.setProperty("fileName", file.getName());
			// The file is read once and sent as Base64 text, so binary content survives being a
			// property value.
			props.setProperty("content", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
			for (String probe : OpmeeHandler.getInstance().getAllProbeNames()) {
				// Each probe is given its own data object built from the same properties.
				DataObject dObj = DataObjectUtil.getDataObject(props);
				if (!SPPNOCHandler.getInstance().sendDataToPeer(probe, dObj, LICENSE_FILE_MODULE, true)) {
					// A probe that fails is logged and the rest still get the file; a read failure
					// sends to none of them.
					OpManagerLogger.printLog(1, "LicenseQueryUtil : license file not sent to the probe " + probe);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "LicenseQueryUtil : unable to send the license file " + file + " to the probes", e);
		}
	}

	/** On a probe, sends its counts of licensed elements in use to the central server. */
	public static void pushLicenceModuleCountToNOC() {
		// Only a probe (role 2) reports counts.
		if (NmsUtil.getServerRole() != 2) {
			return;
		}
		Properties counts = new Properties();
		for (int module : PUSHED_MODULES) {
			counts.setProperty(String.valueOf(module), String.valueOf(LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(module)));
		}
		// A failed send is only logged; it is not retried here.
		if (!NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(counts), LICENSE_MODULE, 2)) {
			OpManagerLogger.printLog(1, "LicenseQueryUtil : license counts not sent to the central server");
		}
	}
}
