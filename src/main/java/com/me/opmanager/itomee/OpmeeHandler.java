package com.me.opmanager.itomee;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The probes and customers (sites) known to a central server. A probe is a managed object of type
 * Region: its MOID is the probe id, NAME the probe name, DISPLAYNAME its display name and SITEID
 * its customer; customers are the CustomerInfo rows. A server that is not a central has none.
 * The probes are read again after reInitializeCache, or a minute after they were last read.
 */
public class OpmeeHandler {

	/**
	 * One minute.
	 */
	private static final long CACHE_TIME = 60 * 1000L;
	/**
	 * Used only by getProbeJoin; its aliases are the ProbeDetails column names the joins expose.
	 */
	private static final String PROBE_COLUMNS = "SELECT NAME as PROBENAME, DISPLAYNAME as PROBEDISPLAYNAME, STATUS, MOID as PROBEID, SITEID FROM ManagedObject WHERE TYPE='Region'";

	private static OpmeeHandler instance = null;

	/**
	 * null until the first read and after reInitializeCache.
	 */
	private List<Probe> probes = null;
	private long probesReadTime = 0;

	private static class Probe {
		long id;
		String name;
		String displayName;
		long customerID;
	}

	private OpmeeHandler() {
	}

	public static synchronized OpmeeHandler getInstance() {
		if (instance == null) {
			instance = new OpmeeHandler();
		}
		return instance;
	}

	/**
	 * The next getProbes call reads the table again.
	 */
	public synchronized void reInitializeCache() {
		probes = null;
	}

	/**
	 * Synchronized so concurrent callers do not read the table at the same time, and all see one
	 * list.
	 */
	private synchronized List<Probe> getProbes() {
		// A list read at time t is reused until t + 60 000 ms, or until the cache is reset.
		if (probes == null || System.currentTimeMillis() - probesReadTime > CACHE_TIME) {
			List<Probe> list = new ArrayList<Probe>();
			try (Connection con = RelationalAPI.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement("SELECT MOID, NAME, DISPLAYNAME, SITEID FROM ManagedObject WHERE TYPE='Region' ORDER BY MOID");
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Probe probe = new Probe();
					probe.id = rs.getLong(1);
					probe.name = rs.getString(2);
					// A probe without a display name is shown by its name.
					probe.displayName = rs.getString(3) != null ? rs.getString(3) : probe.name;
					// getLong returns 0 for SQL NULL, so a probe with no SITEID has customer 0.
					probe.customerID = rs.getLong(4);
					list.add(probe);
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "OpmeeHandler : unable to read the probes", e);
			}
			// A failed read still replaces the cache with the rows read before the failure,
			// possibly none, and keeps them for CACHE_TIME. The list is unmodifiable and replaced,
			// not changed, so lists handed out earlier keep their rows.
			probes = Collections.unmodifiableList(list);
			probesReadTime = System.currentTimeMillis();
		}
		return probes;
	}

	private Probe probeById(long probeID) {
		// The probes are in MOID order, so the first match is the lowest id.
		for (Probe probe : getProbes()) {
			if (probe.id == probeID) {
				return probe;
			}
		}
		return null;
	}

	private Probe probeByName(String probeName) {
		for (Probe probe : getProbes()) {
			// An exact, case-sensitive match; a probe with a null name never matches.
			if (probe.name != null && probe.name.equals(probeName)) {
				return probe;
			}
		}
		return null;
	}

	/** The names of all probes. */
	public Vector<String> getAllProbeNames() {
		Vector<String> names = new Vector<String>();
		for (Probe probe : getProbes()) {
			names.add(probe.name);
		}
		return names;
	}

	/** Probe id to display name of all probes. */
	public Map<Long, String> getProbeIDVsDisplayName() {
		Map<Long, String> map = new LinkedHashMap<Long, String>();
		for (Probe probe : getProbes()) {
			map.put(probe.id, probe.displayName);
		}
		return map;
	}

	/** Probe name to display name of all probes. */
	public Map<String, String> getProbeNameVsDisplayName() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Probe probe : getProbes()) {
			// When names repeat, the later probe's display name wins while the key keeps its first
			// position.
			map.put(probe.name, probe.displayName);
		}
		return map;
	}

	/** Probe id (as text) to display name of all probes, for probe filters. */
	public Map<String, String> getProbeList() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Probe probe : getProbes()) {
			map.put(String.valueOf(probe.id), probe.displayName);
		}
		return map;
	}

	/** The probe's id; -1 when there is no such probe. */
	public long getProbeIDForProbeName(String probeName) {
		Probe probe = probeByName(probeName);
		return probe == null ? -1 : probe.id;
	}

	/** The name of the probe with this id; null when there is none. */
	public String getProbeName(String probeID) {
		try {
			// A null or non-numeric id is caught and gives null.
			Probe probe = probeById(Long.parseLong(probeID.trim()));
			return probe == null ? null : probe.name;
		} catch (Exception e) {
			return null;
		}
	}

	/** The display name of the probe with this id; null when there is none. */
	public String getProbeDisplayName(long probeID) {
		Probe probe = probeById(probeID);
		return probe == null ? null : probe.displayName;
	}

	/** The display name of the named probe; the name itself when there is no such probe. */
	public String getProbeDisplayName(String probeName) {
		Probe probe = probeByName(probeName);
		// Unlike the id overload, an unknown probe gives the name back instead of null.
		return probe == null ? probeName : probe.displayName;
	}

	/** The name of the probe shown with this display name; null when there is none. */
	public String getProbeNameFromDisplayName(String displayName) {
		for (Probe probe : getProbes()) {
			// When display names repeat, the probe with the lowest id is returned.
			if (probe.displayName != null && probe.displayName.equals(displayName)) {
				return probe.name;
			}
		}
		return null;
	}

	/** The name of the customer's probe shown with this display name; null when there is none. */
	public String getProbeNameFromDisplayName(String customerName, String displayName) {
		for (Probe probe : getProbes()) {
			// Each probe checked reads CustomerInfo again through getCustomerName.
			if (probe.displayName != null && probe.displayName.equals(displayName) && customerName != null
					&& customerName.equals(getCustomerName(String.valueOf(probe.customerID)))) {
				return probe.name;
			}
		}
		return null;
	}

	/** The names of the customer's probes. */
	public List<String> getProbeNameList(String customerID) {
		List<String> names = new ArrayList<String>();
		for (Probe probe : getProbes()) {
			// The id must match the text exactly: "5" matches, but " 5" and "05" do not.
			if (String.valueOf(probe.customerID).equals(customerID)) {
				names.add(probe.name);
			}
		}
		return names;
	}

	/** The customer of the probe; -1 when there is no such probe. */
	public long getCustomerIDForProbe(long probeID) {
		Probe probe = probeById(probeID);
		return probe == null ? -1 : probe.customerID;
	}

	/** The customer of the probe; -1 when there is no such probe. */
	public long getCustomerIDForProbe(Long probeID) {
		// A null id gives -1, as an unknown probe does.
		return probeID == null ? -1 : getCustomerIDForProbe(probeID.longValue());
	}

	/** Customer id (as text) to name of all customers, in name order. */
	public Map<String, String> getCustomerMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Not cached: every call queries CustomerInfo. On failure the map holds the rows read so
		// far.
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT CUSTOMERID, CUSTOMERNAME FROM CustomerInfo ORDER BY CUSTOMERNAME");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				map.put(String.valueOf(rs.getLong(1)), rs.getString(2));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "OpmeeHandler : unable to read the customers", e);
		}
		return map;
	}

	/** The customers of the widgets' site filter: customer id (as text) to name. */
	public Map<String, String> getCustomerMapForWidget() {
		return getCustomerMap();
	}

	/** The ids (as text) of all customers. */
	public List<String> getAllCustomerIDs() {
		return new ArrayList<String>(getCustomerMap().keySet());
	}

	/** The customer's name; null when there is no such customer. */
	public String getCustomerName(String customerID) {
		// The id is trimmed before the lookup.
		return customerID == null ? null : getCustomerMap().get(customerID.trim());
	}

	/** The name the customer (site) is shown with; null when there is no such customer. */
	public String getCustomerDisplayName(Long customerID) {
		return customerID == null ? null : getCustomerName(String.valueOf(customerID));
	}

	/**
	 * A join that adds the probe columns (ProbeDetails.PROBENAME, PROBEDISPLAYNAME, PROBEID) to
	 * rows whose customer column is siteColumn.
	 */
	public String getProbeJoin(String siteColumn) {
		// An inner join matched on the customer column only.
		return getProbeJoin(siteColumn, false, true, null);
	}

	/** As getProbeJoin, as a left join when leftJoin. */
	public String getProbeJoin(String siteColumn, boolean leftJoin) {
		return getProbeJoin(siteColumn, leftJoin, true, null);
	}

	/**
	 * A join that adds the probe columns: matched on the probe column (ProbeDetails.PROBEID) when
	 * one is given, and on the customer column when matchSite or when no probe column is given.
	 */
	public String getProbeJoin(String siteColumn, boolean leftJoin, boolean matchSite, String probeColumn) {
		// Example: getProbeJoin("X.SITEID") gives " INNER JOIN (" + PROBE_COLUMNS + ")
		// ProbeDetails ON ProbeDetails.SITEID=X.SITEID ". The column names are written into the
		// SQL as given.
		StringBuilder join = new StringBuilder(leftJoin ? " LEFT JOIN (" : " INNER JOIN (");
		join.append(PROBE_COLUMNS).append(") ProbeDetails ON ");
		if (probeColumn != null) {
			join.append("ProbeDetails.PROBEID=").append(probeColumn);
			// matchSite only matters when a probe column is given; without one the join is always
			// on the customer column.
			if (matchSite && siteColumn != null) {
				join.append(" AND ProbeDetails.SITEID=").append(siteColumn);
			}
		} else {
			join.append("ProbeDetails.SITEID=").append(siteColumn);
		}
		// The trailing space lets the caller append the next clause directly.
		return join.append(' ').toString();
	}

	/** The probe join for alarm queries, whose device may be missing: as getProbeJoin. */
	public String getAlertProbeJoin(String siteColumn, boolean leftJoin, boolean matchSite, String probeColumn) {
		// Gives exactly the same join as getProbeJoin.
		return getProbeJoin(siteColumn, leftJoin, matchSite, probeColumn);
	}
}
