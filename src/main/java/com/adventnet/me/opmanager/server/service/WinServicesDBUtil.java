package com.adventnet.me.opmanager.server.service;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The Windows services that can be monitored (NTServicesDefinition: ID, NAME shown, SERVICENAME,
 * DEFAULTACTION, FAILURETHRESHOLD) and their monitors on the devices (NTServices: MOID of the
 * monitor, DEVICEMOID, NTSERVICEID, STATUS, STATE, PREVSTATE, FAILURECOUNT, ACTION,
 * FAILURETHRESHOLD).
 */
public class WinServicesDBUtil
{
	private static WinServicesDBUtil util = null;

	/** Of the monitor's device, by device name. */
	static final String DEVICE_MOID = "(SELECT MOID FROM ManagedObject WHERE NAME=?)";

	private WinServicesDBUtil()
	{
	}

	public static synchronized WinServicesDBUtil getInstance()
	{
		if(util == null) {
			util = new WinServicesDBUtil();
		}
		return util;
	}

	/**
	 * Returns the number of rows changed, or -1 when the statement fails. The failure is logged,
	 * not thrown.
	 */
	static int update(String sql, Object... params)
	{
		PreparedStatement ps = null;
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement(sql);
			for(int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "WinServicesDBUtil : failed: " + sql, e);
			return -1;
		} finally {
			// Only the statement is closed here; no connection is taken or closed in this method.
			close(null, ps);
		}
	}

	/** The rows of the query, each as its column values in order. */
	static List<Object[]> query(String sql, Object... params)
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement(sql);
			for(int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while(rs.next()) {
				Object[] row = new Object[columns];
				for(int i = 0; i < columns; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch(Exception e) {
			// A failure is logged and the rows read so far are returned, so an empty list can mean
			// either no rows or an error.
			OpManagerLogger.printErr(1, "WinServicesDBUtil : failed: " + sql, e);
		} finally {
			close(rs, ps);
		}
		return rows;
	}

	static void close(ResultSet rs, PreparedStatement ps)
	{
		try {
			if(rs != null) {
				rs.close();
			}
			if(ps != null) {
				ps.close();
			}
		} catch(Exception e) {
		}
	}

	private static int toInt(Object o)
	{
		// SQL NULL reads as 0; a column that is not a number throws ClassCastException.
		return o == null ? 0 : ((Number)o).intValue();
	}

	/** Defines a service to monitor; false when it is defined already or the store fails. */
	public boolean addService(String displayName, String serviceName, int defaultAction, int failureThreshold)
	{
		// getServiceID compares both names without regard to case, so a definition that differs
		// only in case is refused.
		if(getServiceID(serviceName, displayName) != null) {
			return false;
		}
		// Unlike NTServicesDBUtil.addService, no ID is given in this insert.
		return update("INSERT INTO NTServicesDefinition (NAME, SERVICENAME, DEFAULTACTION, FAILURETHRESHOLD) VALUES (?,?,?,?)", displayName, serviceName, Integer.valueOf(defaultAction), Integer.valueOf(failureThreshold)) > 0;
	}

	/** The ID of the service of that service name and display name; null when not defined. */
	public String getServiceID(String serviceName, String displayName)
	{
		List<Object[]> rows = query("SELECT ID FROM NTServicesDefinition WHERE LOWER(SERVICENAME)=LOWER(?) AND LOWER(NAME)=LOWER(?)", serviceName, displayName);
		// When several definitions match, the first row returned is used. There is no ORDER BY, so
		// which one comes first is up to the database.
		return rows.isEmpty() ? null : rows.get(0)[0].toString();
	}

	/** The defaultAction and failureThreshold of the service. */
	public Properties getProperties(String serviceID)
	{
		Properties p = new Properties();
		// Also sets name and serviceName; String.valueOf turns a null column into the text "null".
		// An unknown ID leaves the Properties empty, and a non-numeric ID throws.
		List<Object[]> rows = query("SELECT NAME, SERVICENAME, DEFAULTACTION, FAILURETHRESHOLD FROM NTServicesDefinition WHERE ID=?", Long.valueOf(serviceID));
		if(!rows.isEmpty()) {
			Object[] row = rows.get(0);
			p.setProperty("name", String.valueOf(row[0]));
			p.setProperty("serviceName", String.valueOf(row[1]));
			p.setProperty("defaultAction", String.valueOf(toInt(row[2])));
			p.setProperty("failureThreshold", String.valueOf(toInt(row[3])));
		}
		return p;
	}

	/** The IDs of the services monitored on the device. */
	public ArrayList getAssociatedServiceIDs(String deviceName)
	{
		ArrayList ids = new ArrayList();
		for(Object[] row : query("SELECT NTSERVICEID FROM NTServices WHERE DEVICEMOID=" + DEVICE_MOID, deviceName)) {
			ids.add(row[0].toString());
		}
		return ids;
	}

	/** The devices that monitor the service: list (names) and displayList (display names). */
	public Properties getDevicesForServiceID(String serviceID)
	{
		Properties p = new Properties();
		List<String> names = new ArrayList<String>();
		List<String> displayNames = new ArrayList<String>();
		for(Object[] row : query("SELECT MO.NAME, MO.DISPLAYNAME FROM NTServices NTS INNER JOIN ManagedObject MO ON MO.MOID=NTS.DEVICEMOID WHERE NTS.NTSERVICEID=? ORDER BY MO.DISPLAYNAME", Long.valueOf(serviceID))) {
			names.add((String)row[0]);
			displayNames.add((String)row[1]);
		}
		// Two parallel lists: the same index refers to the same device.
		p.put("list", names);
		p.put("displayList", displayNames);
		return p;
	}

	/** The action and failure threshold of the service's monitor on the device; empty if none. */
	public List<Integer> getNTServiceDetails(String deviceName, String serviceID)
	{
		List<Integer> details = new ArrayList<Integer>();
		List<Object[]> rows = query("SELECT ACTION, FAILURETHRESHOLD FROM NTServices WHERE NTSERVICEID=? AND DEVICEMOID=" + DEVICE_MOID, Long.valueOf(serviceID), deviceName);
		if(!rows.isEmpty()) {
			// Index 0 is ACTION and index 1 is FAILURETHRESHOLD; NULL columns read as 0.
			details.add(Integer.valueOf(toInt(rows.get(0)[0])));
			details.add(Integer.valueOf(toInt(rows.get(0)[1])));
		}
		return details;
	}

	public Boolean removeServiceFromDevice(String serviceID, String deviceName)
	{
		// True only when a row was deleted; both a failed statement (-1) and no match give false.
		return Boolean.valueOf(update("DELETE FROM NTServices WHERE NTSERVICEID=? AND DEVICEMOID=" + DEVICE_MOID, Long.valueOf(serviceID), deviceName) > 0);
	}

	public Boolean updateActionAndFailureThreshold(String serviceID, String deviceName, int action, int failureThreshold)
	{
		return Boolean.valueOf(update("UPDATE NTServices SET ACTION=?, FAILURETHRESHOLD=? WHERE NTSERVICEID=? AND DEVICEMOID=" + DEVICE_MOID, Integer.valueOf(action), Integer.valueOf(failureThreshold), Long.valueOf(serviceID), deviceName) > 0);
	}

	/** The services monitored on the device with their monitors' status, as NTService. */
	public Vector getServices(String deviceName)
	{
		Vector services = new Vector();
		for(Object[] row : query("SELECT NTSD.ID, NTSD.NAME, NTSD.SERVICENAME, NTS.STATUS, NTS.STATE, NTS.MOID, NTS.FAILURECOUNT, NTS.FAILURETHRESHOLD, NTS.ACTION FROM NTServices NTS INNER JOIN NTServicesDefinition NTSD ON NTSD.ID=NTS.NTSERVICEID WHERE NTS.DEVICEMOID=" + DEVICE_MOID + " ORDER BY NTSD.NAME", deviceName)) {
			NTService service = new NTService();
			service.setID(((Number)row[0]).longValue());
			service.setName((String)row[1]);
			// The display name is used for both the name and the service display name.
			service.setServiceDisplayName((String)row[1]);
			service.setServiceName((String)row[2]);
			service.setStatus(toInt(row[3]));
			service.setState(toInt(row[4]));
			// ID and MOID are cast directly, so a NULL in either throws instead of reading as 0.
			service.setMoid(((Number)row[5]).longValue());
			service.setFailureCount(toInt(row[6]));
			service.setFailureThreshold(toInt(row[7]));
			service.setAction(toInt(row[8]));
			services.addElement(service);
		}
		return services;
	}

	/** The status and state of the service's monitor on the device; the old state is kept as PREVSTATE. */
	public void updateStatus(long deviceMoid, String serviceID, int status, int state)
	{
		update("UPDATE NTServices SET PREVSTATE=STATE, STATUS=?, STATE=? WHERE DEVICEMOID=? AND NTSERVICEID=?", Integer.valueOf(status), Integer.valueOf(state), Long.valueOf(deviceMoid), Long.valueOf(serviceID));
	}

	public void updateFailureCount(long deviceMoid, String serviceID, int failureCount)
	{
		update("UPDATE NTServices SET FAILURECOUNT=? WHERE DEVICEMOID=? AND NTSERVICEID=?", Integer.valueOf(failureCount), Long.valueOf(deviceMoid), Long.valueOf(serviceID));
	}
}
