package com.me.opmanager.extranet.remote.services.probe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

/**
 * Settings of a probe in a distributed setup: its key for the central server, and how its alarms
 * and events go to the central (server parameters PROBE_ALERT_FILTER_ENABLED and
 * SEND_EVENTS_IMMEDIATE, both off unless set to true).
 */
public class DistributedProbeUtil {

	/** Whether alarm operations are sent to the central at once rather than with the next batch. */
	public static boolean sendEventsImmediate = Boolean.parseBoolean(NmsUtil.getParameter("SEND_EVENTS_IMMEDIATE"));

	/** This probe's key for the central server (EEPIKDetails); null when it has none. */
	public static String getAuthKey() {
		String regionID = NOCServerCommAPI.getInstance().getRegionID();
		// Without a region id the probe has no key, and null is returned without a database read.
		if (regionID == null) {
			return null;
		}
		try {
			DataObject dObj = DataAccess.get("EEPIKDetails", new Criteria(new Column("EEPIKDetails", "REGIONID"), regionID, QueryConstants.EQUAL));
			// This reads the same EEPIKDetails row that ProbeAuthenticationHandler stores for the
			// region. No row gives null.
			return dObj.isEmpty() ? null : (String) dObj.getFirstRow("EEPIKDetails").get("AUTHKEY");
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DistributedProbeUtil : unable to read the key of " + regionID, e);
			// A read failure looks the same as having no key.
			return null;
		}
	}

	/** Whether this probe filters its alarms before sending them to the central. */
	public static boolean isAlertFilterEnabled() {
		// Read on each call, unlike sendEventsImmediate, which is read once when the class loads.
		// Only "true", in any case, turns it on; null or any other value is false.
		return Boolean.parseBoolean(NmsUtil.getParameter("PROBE_ALERT_FILTER_ENABLED"));
	}
}
