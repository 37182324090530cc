/*
 * Holds the shared constants for installing and syncing the APM plugin: numeric codes for install
 * and sync states, name-check regexes, folder and file paths, and API name lists. Static
 * initializers fill the maps and the response-skip list when the class loads, so any reader sees
 * them already populated. These collections are public and mutable, and every caller shares them.
 */
package com.adventnet.me.appmanager.install;

import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APMPluginConstants {

	/**
	 * Maps each install state to the number callers use for it. It is filled in the static block
	 * below.
	 */
	public static Map<STATUS, Integer> statusMap = new HashMap<STATUS, Integer>();
	public static Map<String, Integer> syncStatusMap = new HashMap<String, Integer>();
	
	public static enum STATUS {
		YET_TO_START,
		DOWNLOAD_INPROGRESS,
		CHECKING_PREREQUISITES,
		INSTALLATION_INPROGRESS,
		DOWNLOAD_ERROR,
		PREREQUISITE_CHECK_FAILED,
		NO_DISK_SPACE_ERROR,
		INSTALLATION_ERROR,
		ERROR,
		OPM_SHUTDOWN_DURING_INSTALLATION,
		ALREADY_INSTALLED,
		INSTALLATION_COMPLETED
	}
	
	static {
		// Progress states take codes 1 to 5 and failure states take 20 to 24, so the two ranges
		// stay apart. ALREADY_INSTALLED and NO_DISK_SPACE_ERROR get no entry, so a lookup for
		// either returns null.
		statusMap.put(STATUS.YET_TO_START, 1);
		statusMap.put(STATUS.DOWNLOAD_INPROGRESS, 2);
		statusMap.put(STATUS.CHECKING_PREREQUISITES, 3);
		statusMap.put(STATUS.INSTALLATION_INPROGRESS, 4);
		statusMap.put(STATUS.INSTALLATION_COMPLETED, 5);
		statusMap.put(STATUS.ERROR, 20);
		statusMap.put(STATUS.DOWNLOAD_ERROR, 21);
		statusMap.put(STATUS.PREREQUISITE_CHECK_FAILED, 22);
		statusMap.put(STATUS.INSTALLATION_ERROR, 23);
		statusMap.put(STATUS.OPM_SHUTDOWN_DURING_INSTALLATION, 24);
		
		// Sync states are keyed by plain strings, not by an enum, so a key must match exactly to
		// find its code.
		syncStatusMap.put("IN_PROGRESS", 1);
		syncStatusMap.put("INIT_SYNC_FAILURE", 2);
		syncStatusMap.put("INIT_SYNC_SUCCESS", 3);
	}
	
	/**
	 * Because of the star quantifier, the empty string also matches.
	 */
	public static final String REGEX_ALPHA_NUMERIC = "^[a-zA-Z0-9]*$";
	/**
	 * Only the start of the name is anchored. The prefix may be followed by "_64bit", then any
	 * single character, then exe or bin.
	 */
	public static final String REGEX_PLUGIN_INSTALLER_FILE_NAME = "^CalvoDex_OpManager_APM_PlugIn(_64bit)?.(exe|bin){1}";
	
	/**
	 * Lowercase hex digits indexed by a 4-bit value, so index 10 gives 'a'.
	 */
	public static final char[] HEX = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	public static final String APM_LIST_SERVER = "List servers";
	public static final String MANAGE_UNMANAGE_SAM = "Manage unManage SAM";
	public static final String LIST_MON_SAM = "List monitor SAM";
	public static final String LIST_MONTYPE_SAM = "List monitor type SAM";
	public static final String APM_ADVANCED_REPORT = "APM AdvancedReport";
	public static final String LIST_APM_REPORTS = "List Report Details";
	public static final String LIST_MONITOR_GROUPS = "List Monitor Groups";
	public static final String LIST_MONITORS = "List Monitors";
	
	public static final String APM_LIST_MONITOR_TYPES = "List Monitor Types";
	public static final String APM_LIST_MONITOR_GROUPS = "List Monitor Groups";
	public static final String APM_LIST_MONITORS = "List Monitors";
	public static final String APM_LIST_ALARMS = "List Alarms";

	enum EDITIONS {
		PROFESSIONAL, CENTRAL, PROBE
	}

	static final String FS = File.separator;

	/**
	 * Each path ends with the separator, so a file name can be appended directly, as the installer
	 * log path below does.
	 */
	static final String PLUGIN_ROOT_FOLDER_PATH = PureUtils.rootDir + FS;

	static final String PLUGIN_CONF_FOLDER_PATH = PLUGIN_ROOT_FOLDER_PATH + "APMPlugin" + FS;

	static final String PLUGIN_ISS_PATH = FileConstants.CONF_DIR + "APMPlugin" + FS;

	static final String PLUGIN_INSTALLER_LOG_FILE = PLUGIN_CONF_FOLDER_PATH + "PLUGIN_INSTALLER.log";

	static final String PLUGIN_CREATOR_PROPERTIES_URL = "https://downloads.vendor.example/products/applications_manager/source/apmPluginSilentInstallation.properties";
	
	public static final List<String> POSSIBLE_APM_EDITIONS = Arrays.asList("Evaluation","Free Edition","Registered","Runtime");
	
	/**
	 * Additional plugin APIs allowed for white listing.
	 */
	public static final List<String> WHITE_LIST_APIS =  Arrays.asList(
			"/apmplugin/api/json/alarm/addNotes",
			"/apmplugin/api/json/events/addEvent",
			"/apmplugin/api/json/admin/getLicenseElementsCount",
			"/apmplugin/api/json/admin/updateUsedSAMBundleCount",
			"/apmplugin/api/json/admin/isOPMPlusElementBasedLicense"
			);
	
	/**
	 * APIs for which response body should be not printed
	 * in the log.
	 */
	public static final List<String> SKIP_API_RESPONSE_PRINT_IN_LOGGER = new ArrayList<>();
	static {
		// These entries are read from AppManagerAuthUtil fields, so loading this class first
		// initializes that class.
		SKIP_API_RESPONSE_PRINT_IN_LOGGER.add(AppManagerAuthUtil.advModuleDataApi);
		SKIP_API_RESPONSE_PRINT_IN_LOGGER.add(AppManagerAuthUtil.advReportDataApi);
		SKIP_API_RESPONSE_PRINT_IN_LOGGER.add(AppManagerAuthUtil.advEditReportDataApi);
	}
}
