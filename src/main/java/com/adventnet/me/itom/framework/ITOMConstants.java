package com.adventnet.me.itom.framework;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ITOMConstants {

	/**
	 * Module code to the key of its enabled flag in the user module settings. The upper-cased code
	 * is also the column of the module in the AD module tables.
	 */
	public static final Map<String, String> MODULE_STATUS_KEY_MAP;

	static {
		// A LinkedHashMap keeps the listed order on iteration. For example "APM" maps to
		// "enableAPMModule".
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String module : new String[] {"OPM", "NFA", "NCM", "FWA", "IPAM", "DPI", "Storage", "APM"}) {
			map.put(module, "enable" + module + "Module");
		}
		// Unmodifiable, so no caller can change the shared map.
		MODULE_STATUS_KEY_MAP = Collections.unmodifiableMap(map);
	}
}
