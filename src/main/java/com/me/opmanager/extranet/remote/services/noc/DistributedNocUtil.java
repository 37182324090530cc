package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The central's view of its probes: whether they are up, their addresses and their builds. */
public class DistributedNocUtil {

	private static DistributedNocUtil instance = null;

	private DistributedNocUtil() {
	}

	public static synchronized DistributedNocUtil getInstance() {
		if (instance == null) {
			instance = new DistributedNocUtil();
		}
		return instance;
	}

	/** Whether the probe's managed object (type Region) is managed and not down (status 1). */
	public boolean isProbeUp(String probeName) {
		String sql = "SELECT STATUS, MANAGED FROM ManagedObject WHERE TYPE='Region' AND NAME=?";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, probeName);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// Any status but 1 counts as up, provided MANAGED is the text true. An unknown
					// probe falls through to false.
					return rs.getInt(1) != 1 && "true".equalsIgnoreCase(rs.getString(2));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DistributedNocUtil : unable to read the status of the probe " + probeName, e);
		}
		return false;
	}

	/**
	 * The address of the probe the request names (probeID, or probeName): probeID, probeName and
	 * probeURL; empty when the request names no known probe.
	 */
	public Map getProbeURLDetails(HttpServletRequest request) {
		Map details = new HashMap();
		try {
			long probeID = -1;
			String probeName = request.getParameter("probeName");
			// probeID wins over probeName. The name is then looked up from the id, so a request
			// may send either one.
			if (request.getParameter("probeID") != null) {
				// A non-numeric id ends in the NumberFormatException catch with an empty map.
				probeID = Long.parseLong(request.getParameter("probeID").trim());
				probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
			} else if (probeName != null) {
				probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
			}
			// An id of 0 or less names no probe.
			if (probeID <= 0) {
				return details;
			}
			String url = RegionalServerHandler.getInstance().getProbeURL(probeID);
			// A probe without an address gives an empty map, not a partial one.
			if (url != null) {
				details.put("probeID", probeID);
				details.put("probeName", probeName);
				details.put("probeURL", url);
			}
		} catch (NumberFormatException e) {
			OpManagerLogger.printLog(1, "DistributedNocUtil : invalid probe id " + request.getParameter("probeID"));
		}
		return details;
	}

	/**
	 * The lowest build the probes run. A central without probes has none older than itself
	 * (Long.MAX_VALUE); the builds of probes are reported through the communication transport and
	 * are not known here, so with probes present it is 0.
	 */
	public long getMinimumProbeVersion() {
		// Only whether probes exist matters here, not how many there are or which builds they run.
		return OpmeeHandler.getInstance().getAllProbeNames().isEmpty() ? Long.MAX_VALUE : 0L;
	}

	/**
	 * On a central, which holds the alarms of all its probes, the alarm table's row limit
	 * (server parameter ALERT_TABLE_LIMIT, when set) is raised to that limit for each probe and
	 * for the central itself.
	 */
	public static void updateAlertTableLimit() {
		// Runs only where either flag marks this server as a central.
		if (!NmsUtil.isCentral && NmsUtil.getServerRole() != 1) {
			return;
		}
		String limit = NmsUtil.getParameter("ALERT_TABLE_LIMIT");
		if (limit == null) {
			OpManagerLogger.printLog(3, "DistributedNocUtil : no alarm table limit is configured");
			return;
		}
		try {
			long perServer = Long.parseLong(limit.trim());
			// One share per probe plus one for the central: a limit of 50000 with 3 probes gives
			// 200000.
			int servers = OpmeeHandler.getInstance().getAllProbeNames().size() + 1;
			// The property is replaced on each call, so calling again after probes are added or
			// removed brings the total up to date.
			System.setProperty("ALERT_TABLE_LIMIT", String.valueOf(perServer * servers));
			OpManagerLogger.printLog(3, "DistributedNocUtil : alarm table limit set to " + (perServer * servers) + " for " + servers + " servers");
		} catch (NumberFormatException e) {
			OpManagerLogger.printLog(1, "DistributedNocUtil : invalid alarm table limit " + limit);
		}
	}
}
