package com.me.opmanager.itomee;

import com.adventnet.nms.util.NmsUtil;

/**
 * Whether settings changed on a probe (such as the rebranding) are also applied on the central
 * server: the server parameter ALLOW_PROBE_SETTINGS_SYNC; off unless set to true.
 */
public class EESettingsSyncUtil {

	public static boolean isSettingsSyncAllowedForCentral() {
		// Only "true", in any case, enables the sync; an unset parameter gives false.
		return Boolean.parseBoolean(NmsUtil.getParameter("ALLOW_PROBE_SETTINGS_SYNC"));
	}
}
