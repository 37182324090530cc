package com.me.opmanager.itomee;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.ProbeRequestConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes a request of the central server to some of its probes (an on-demand report): one REQUESTID
 * row for the request and, for each probe that is up, a PROBEREQUESTDETAILS row (ENDTIME -1 until
 * the probe answers) mapped to it in REQUESTTOPROBEMAPPING; then sends each probe its part.
 */
public class ProbeRequestGenerator {

	private final int moduleID;
	private final List<String> probeNames = new ArrayList<String>();
	private final List<String> downProbes = new ArrayList<String>();
	private final Map<String, Long> probeRequestIds = new LinkedHashMap<String, Long>();

	public ProbeRequestGenerator(long moduleID, Collection<String> probes) {
		// moduleID must fit in an int, because the cast keeps only its low 32 bits.
		this.moduleID = (int) moduleID;
		for (String probe : probes) {
			// Whether a probe is up is decided once, here. A probe that goes down later stays in
			// probeNames.
			if (DistributedNocUtil.getInstance().isProbeUp(probe)) {
				probeNames.add(probe);
			} else {
				downProbes.add(probe);
			}
		}
	}

	/**
	 * Stores the request and its probe requests; the request id, or ALL_PROBES_DOWN when no
	 * probe is up, or INTERNAL_ERROR when the request cannot be stored.
	 */
	public long startRequestGeneration() {
		// No rows are written when every probe is down.
		if (probeNames.isEmpty()) {
			return ProbeRequestConstants.ALL_PROBES_DOWN;
		}
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			long requestId;
			// The insert returns a single row holding the new request id, which is why rs.next()
			// is read without a check.
			try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("INSERT INTO REQUESTID DEFAULT VALUES RETURNING REQUESTID")) {
				rs.next();
				requestId = rs.getLong(1);
			}
			// Both statements are prepared once and reused for every probe. ENDTIME -1 marks a
			// probe request that has not been answered yet.
			try (PreparedStatement details = con.prepareStatement("INSERT INTO PROBEREQUESTDETAILS (PROBEID, ENDTIME) VALUES (?, -1) RETURNING PROBEREQUESTID");
					PreparedStatement mapping = con.prepareStatement("INSERT INTO REQUESTTOPROBEMAPPING (REQUESTID, PROBEREQUESTID) VALUES (?, ?)")) {
				for (String probe : probeNames) {
					details.setLong(1, OpmeeHandler.getInstance().getProbeIDForProbeName(probe));
					long probeRequestId;
					try (ResultSet rs = details.executeQuery()) {
						rs.next();
						probeRequestId = rs.getLong(1);
					}
					mapping.setLong(1, requestId);
					mapping.setLong(2, probeRequestId);
					mapping.executeUpdate();
					// The map is filled as each probe's rows are stored. If a failure happens part
					// way, the ids of the probes stored before it stay here.
					probeRequestIds.put(probe, probeRequestId);
				}
			}
			return requestId;
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "ProbeRequestGenerator : unable to store the request to the probes " + probeNames, e);
			return ProbeRequestConstants.INTERNAL_ERROR;
		}
	}

	/** Probe name to the id of its probe request. */
	public Map<String, Long> getAllProbeRequestIds() {
		// This returns the live map, not a copy, in the order of probeNames. It is empty until
		// startRequestGeneration stores rows.
		return probeRequestIds;
	}

	/** The probes that are up and take part in the request. */
	public List<String> getProbeNames() {
		return probeNames;
	}

	/** The probes that are down and left out. */
	public List<String> getDownProbes() {
		return downProbes;
	}

	/** Sends the probe its part of the request; false when it cannot be sent. */
	public boolean sendObjectToProbes(String probeName, OnDemandReportBuilder builder) {
		// The builder is wrapped in a DataObject and sent under this generator's module id.
		return SPPNOCHandler.getInstance().sendDataToPeer(probeName, DataObjectUtil.getDataObject(builder), moduleID, true);
	}
}
