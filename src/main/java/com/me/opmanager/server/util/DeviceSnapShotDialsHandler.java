package com.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The graphs shown as dials on a device's snapshot page, per device type
 * (DevicePackageToDialGraph: DEVICETYPEID, GRAPHID). For each the cache keeps, by graph (policy)
 * name, the graph's id, its dial type (the GRAPHTYPE name of GRAPHDETAILS.GRAPHTYPEID) and unit
 * (GRAPHDETAILS.YAXISTEXT).
 */
public class DeviceSnapShotDialsHandler {

	private static DeviceSnapShotDialsHandler instance = null;

	/**
	 * Device type name to graph name to dial details.
	 */
	private final Map<String, Map<String, Properties>> dials = new ConcurrentHashMap<String, Map<String, Properties>>();

	private DeviceSnapShotDialsHandler() {
		setDialProps();
	}

	public static synchronized DeviceSnapShotDialsHandler getInstance() {
		if (instance == null) {
			instance = new DeviceSnapShotDialsHandler();
		}
		return instance;
	}

	/** Reads the dials of every device type again. */
	public synchronized void setDialProps() {
		String sql = "SELECT dp.DEVICETYPE, gd.GRAPHID, gd.GRAPHNAME, gt.GRAPHTYPENAME, gd.YAXISTEXT FROM DevicePackageToDialGraph dd"
				+ " INNER JOIN DevicePackage dp ON dp.DEVICETYPEID=dd.DEVICETYPEID INNER JOIN GRAPHDETAILS gd ON gd.GRAPHID=dd.GRAPHID"
				+ " LEFT JOIN GRAPHTYPE gt ON gt.GRAPHTYPEID=gd.GRAPHTYPEID ORDER BY dd.DEVICETYPEID, gd.GRAPHID";
		// The map is filled separately and swapped in only after a full read, so a failed read
		// keeps the previous dials. Readers may see no dials between the clear and the putAll.
		Map<String, Map<String, Properties>> loaded = new LinkedHashMap<String, Map<String, Properties>>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Properties dial = new Properties();
				dial.setProperty("graphId", String.valueOf(rs.getLong(2)));
				dial.setProperty("graphName", rs.getString(3));
				dial.setProperty("dialType", rs.getString(4) == null ? "" : rs.getString(4));
				dial.setProperty("unit", rs.getString(5) == null ? "" : rs.getString(5));
				// Two graphs with the same name under one device type keep only the later one,
				// which has the higher GRAPHID.
				loaded.computeIfAbsent(rs.getString(1), k -> new LinkedHashMap<String, Properties>()).put(rs.getString(3), dial);
			}
			dials.clear();
			dials.putAll(loaded);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DeviceSnapShotDialsHandler : unable to read the snapshot dials", e);
		}
	}

	/** Graph name to dial details of the device type's dials; null when it has none. */
	public Map<String, Properties> getSnapshotGraphs(String deviceType) {
		// A null type gives null here, because ConcurrentHashMap would throw on a null key.
		return deviceType == null ? null : dials.get(deviceType);
	}

	/** The ids of the device type's dial graphs. */
	public List<Long> getGraphIds(String deviceType) {
		List<Long> ids = new ArrayList<Long>();
		Map<String, Properties> graphs = getSnapshotGraphs(deviceType);
		if (graphs != null) {
			for (Properties dial : graphs.values()) {
				ids.add(Long.valueOf(dial.getProperty("graphId")));
			}
		}
		return ids;
	}

	/** The ids of the device type's dial graphs. */
	public List<Long> getGraphIds(Long deviceTypeId) {
		// An unknown or null id gives an empty list.
		return getGraphIds(getDeviceType(deviceTypeId));
	}

	/** The name of the device type; null when there is none. */
	public String getDeviceType(Long deviceTypeId) {
		if (deviceTypeId == null) {
			return null;
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT DEVICETYPE FROM DevicePackage WHERE DEVICETYPEID=?")) {
			ps.setLong(1, deviceTypeId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DeviceSnapShotDialsHandler : unable to read the device type " + deviceTypeId, e);
			return null;
		}
	}

	/** Shows the graphs as dials of the device type. */
	public void addAll(Long deviceTypeId, Long[] graphIds) {
		update("INSERT INTO DevicePackageToDialGraph (DEVICETYPEID, GRAPHID) VALUES (?, ?)", deviceTypeId, graphIds);
	}

	/** Stops showing the graphs as dials of the device type. */
	public void removeAll(Long deviceTypeId, Long[] graphIds) {
		update("DELETE FROM DevicePackageToDialGraph WHERE DEVICETYPEID=? AND GRAPHID=?", deviceTypeId, graphIds);
	}

	private void update(String sql, Long deviceTypeId, Long[] graphIds) {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			// All rows go in one batch. A null array, id or element throws when unboxed, and that
			// is logged like a database error.
			for (Long graphId : graphIds) {
				ps.setLong(1, deviceTypeId);
				ps.setLong(2, graphId);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "DeviceSnapShotDialsHandler : unable to change the dials of the device type " + deviceTypeId, e);
		}
		// The dials are read again after every change, including one that failed, so the cache
		// follows the table.
		setDialProps();
	}
}
