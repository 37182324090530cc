package com.adventnet.me.opmanager.server.service;

import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Windows service definitions and monitors (see WinServicesDBUtil) as the reports, the alarms
 * and the central server see them. Requests from the central server name the NTServices columns
 * in their properties (deviceMoid, ntServiceID, moid, status, state, prevState, failureCount;
 * deviceNames as a comma list), in any case.
 */
public class NTServicesDBUtil
{
	private static NTServicesDBUtil util = null;

	private NTServicesDBUtil()
	{
	}

	/**
	 * Created on first use; synchronized so two first callers get the same instance.
	 */
	public static synchronized NTServicesDBUtil getInstance()
	{
		if(util == null) {
			util = new NTServicesDBUtil();
		}
		return util;
	}

	/** Whether no service has been defined yet (a fresh installation). */
	public boolean isFreshStart()
	{
		// LIMIT 1 reads only whether a row exists. A failed query also returns an empty list, so
		// it too reads as a fresh start.
		return WinServicesDBUtil.query("SELECT ID FROM NTServicesDefinition LIMIT 1").isEmpty();
	}

	public boolean isServicePresent(String displayName, String serviceName)
	{
		return WinServicesDBUtil.getInstance().getServiceID(serviceName, displayName) != null;
	}

	/** Defines the service under the ID the central server gave it. */
	public boolean addService(String id, String displayName, String serviceName, int defaultAction)
	{
		// Long.valueOf throws NumberFormatException for a non-numeric ID. A failed insert gives
		// -1, so the method returns false.
		return WinServicesDBUtil.update("INSERT INTO NTServicesDefinition (ID, NAME, SERVICENAME, DEFAULTACTION, FAILURETHRESHOLD) VALUES (?,?,?,?,1)", Long.valueOf(id), displayName, serviceName, Integer.valueOf(defaultAction)) > 0;
	}

	/** Removes the service's monitors and its definition. */
	public boolean deleteService(String serviceID)
	{
		Long id = Long.valueOf(serviceID);
		// The monitors go first because they name the definition by NTSERVICEID. This delete's
		// result is not checked, so true means only that the definition was removed.
		WinServicesDBUtil.update("DELETE FROM NTServices WHERE NTSERVICEID=?", id);
		return WinServicesDBUtil.update("DELETE FROM NTServicesDefinition WHERE ID=?", id) > 0;
	}

	/** The alarm entities of the service's monitors: device name, "_", monitor MOID. */
	public List<String> getAlertEntitiesOfServiceID(String serviceID)
	{
		List<String> entities = new ArrayList<String>();
		for(Object[] row : WinServicesDBUtil.query("SELECT MO.NAME, NTS.MOID FROM NTServices NTS INNER JOIN ManagedObject MO ON MO.MOID=NTS.DEVICEMOID WHERE NTS.NTSERVICEID=?", Long.valueOf(serviceID))) {
			// The same name_moid form that manualClear parses back.
			entities.add(row[0] + "_" + row[1]);
		}
		return entities;
	}

	/** Clears the monitor whose alarm (entity: device name, "_", monitor MOID) was cleared by hand. */
	public void manualClear(String entity)
	{
		try {
			// Takes the text after the last underscore, so a device name that contains underscores
			// still parses. An entity with no underscore is parsed whole.
			long moid = Long.parseLong(entity.substring(entity.lastIndexOf('_') + 1));
			// PREVSTATE=STATE reads the state from before this update, because SQL evaluates every
			// right-hand side on the old row.
			WinServicesDBUtil.update("UPDATE NTServices SET PREVSTATE=STATE, STATE=1, STATUS=5, FAILURECOUNT=0 WHERE MOID=?", Long.valueOf(moid));
		} catch(NumberFormatException e) {
			OpManagerLogger.printLog(2, "NTServicesDBUtil : no service monitor in the entity " + entity);
		}
	}

	/** The state and status of every service monitor of the device, after the device's state changed. */
	public void updateNTServicesAvailState(String deviceName, int state, int status)
	{
		// Parameters must follow the placeholders: state, then status, then the device name for
		// DEVICE_MOID's subquery.
		WinServicesDBUtil.update("UPDATE NTServices SET PREVSTATE=STATE, STATE=?, STATUS=? WHERE DEVICEMOID=" + WinServicesDBUtil.DEVICE_MOID, Integer.valueOf(state), Integer.valueOf(status), deviceName);
	}

	/** Lowercased display names that more than one monitored service of the device has. */
	public List<String> isUniqueDispNameInDeviceLevel(long deviceMoid)
	{
		List<String> names = new ArrayList<String>();
		// Grouped in lower case, so names that differ only in case count as the same name.
		for(Object[] row : WinServicesDBUtil.query("SELECT LOWER(NTSD.NAME) FROM NTServices NTS INNER JOIN NTServicesDefinition NTSD ON NTSD.ID=NTS.NTSERVICEID WHERE NTS.DEVICEMOID=? GROUP BY LOWER(NTSD.NAME) HAVING COUNT(*) > 1", Long.valueOf(deviceMoid))) {
			names.add((String)row[0]);
		}
		return names;
	}

	/** (service name, "::", display name) in lower case, to the service ID, for every definition. */
	public Map<String, String> getAllServicesWithSvcName()
	{
		Map<String, String> services = new HashMap<String, String>();
		for(Object[] row : WinServicesDBUtil.query("SELECT SERVICENAME, NAME, ID FROM NTServicesDefinition")) {
			// Example: service name svc with display name My Service gives the key svc::my
			// service. Rows with equal lowercased keys overwrite each other, and the last one
			// wins.
			services.put((row[0] + "::" + row[1]).toLowerCase(), row[2].toString());
		}
		return services;
	}

	public Map getAllServicesIDVsUniqueDispName()
	{
		return getServicesIDVsUniqueDispName(true, null, null);
	}

	/**
	 * Service ID to display name, for the definitions whose column (ID, NAME or SERVICENAME, any
	 * case) has the value, or all when no column is named. With unique, a display name that
	 * several definitions share gets its service name appended in brackets.
	 */
	public Map getServicesIDVsUniqueDispName(boolean unique, String column, String value)
	{
		// LinkedHashMap keeps the ORDER BY NAME order.
		Map services = new LinkedHashMap();
		List<Object[]> rows;
		if(column == null) {
			rows = WinServicesDBUtil.query("SELECT ID, NAME, SERVICENAME FROM NTServicesDefinition ORDER BY NAME");
		} else if(column.equalsIgnoreCase("ID")) {
			// Long.valueOf throws for a non-numeric value.
			rows = WinServicesDBUtil.query("SELECT ID, NAME, SERVICENAME FROM NTServicesDefinition WHERE ID=? ORDER BY NAME", Long.valueOf(value));
		} else {
			// Any column other than ID or SERVICENAME filters on NAME.
			String col = column.equalsIgnoreCase("SERVICENAME") ? "SERVICENAME" : "NAME";
			rows = WinServicesDBUtil.query("SELECT ID, NAME, SERVICENAME FROM NTServicesDefinition WHERE " + col + "=? ORDER BY NAME", value);
		}
		List<String> shared = new ArrayList<String>();
		if(unique) {
			// Shared names are counted over all definitions, not just the filtered rows, so a
			// single filtered row can still get the bracket.
			for(Object[] row : WinServicesDBUtil.query("SELECT LOWER(NAME) FROM NTServicesDefinition GROUP BY LOWER(NAME) HAVING COUNT(*) > 1")) {
				shared.add((String)row[0]);
			}
		}
		for(Object[] row : rows) {
			String name = (String)row[1];
			// Example: two definitions named Agent with service names a1 and a2 become Agent[a1]
			// and Agent[a2]. The comparison ignores case.
			services.put(row[0].toString(), shared.contains(name.toLowerCase()) ? name + "[" + row[2] + "]" : name);
		}
		return services;
	}

	/**
	 * On a probe, tells the central server of a service just defined here (the service addition
	 * the central server receives with ID, name and serviceName).
	 */
	public void sendNTServiceData(String id, String displayName, String serviceName)
	{
		if(NmsUtil.getServerRole() != 2) {
			return;
		}
		Document doc = XmlParseUtil.createNewDocument();
		Element root = doc.createElement("NTServiceAddition");
		root.setAttribute("probeID", NmsUtil.getBatch_StartID() + "");
		root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
		root.setAttribute("Operation", "add");
		doc.appendChild(root);
		Element element = doc.createElement("Element");
		element.setAttribute("ID", id);
		element.setAttribute("name", displayName);
		element.setAttribute("serviceName", serviceName);
		root.appendChild(element);
		DataObject sendDo = DataObjectUtil.getDataObject(root);
		try {
			// A send failure is logged, not thrown, so the local definition stays whether or not
			// the central server received it.
			GetModuleListener.getInstance().sendData("add", sendDo, 329, null);
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "NTServicesDBUtil : cannot send the service " + displayName, e);
		}
	}

	private static String get(Properties props, String key)
	{
		// Scans every key so that keys match in any case. If two keys differ only in case,
		// whichever the Hashtable iterates first wins.
		for(Object k : props.keySet()) {
			if(key.equalsIgnoreCase(String.valueOf(k))) {
				return props.getProperty(String.valueOf(k));
			}
		}
		return null;
	}

	private static Long getLong(Properties props, String key)
	{
		String value = get(props, key);
		// Blank counts as absent. Any other non-numeric text throws NumberFormatException to the
		// caller; getInt behaves the same way.
		return value == null || value.trim().equals("") ? null : Long.valueOf(value.trim());
	}

	private static Integer getInt(Properties props, String key)
	{
		String value = get(props, key);
		return value == null || value.trim().equals("") ? null : Integer.valueOf(value.trim());
	}

	/** Removes every service monitor of the device (deviceMoid). */
	public void deleteServiceUsingDevMOID(Properties props)
	{
		Long deviceMoid = getLong(props, "deviceMoid");
		if(deviceMoid != null) {
			WinServicesDBUtil.update("DELETE FROM NTServices WHERE DEVICEMOID=?", deviceMoid);
		}
	}

	/** Removes every service monitor of the devices named (deviceNames, comma separated). */
	public void deleteServicesUsingDevMONames(Properties props)
	{
		String names = get(props, "deviceNames");
		// Falls back to deviceName for a single device.
		if(names == null) {
			names = get(props, "deviceName");
		}
		if(names == null) {
			return;
		}
		for(String name : names.split(",")) {
			// One delete per trimmed name, so "a, b" removes both. A name with no device makes the
			// subquery null, which matches no rows.
			WinServicesDBUtil.update("DELETE FROM NTServices WHERE DEVICEMOID=" + WinServicesDBUtil.DEVICE_MOID, name.trim());
		}
	}

	/** Removes the monitor of the service (ntServiceID) on the device (deviceMoid). */
	public void deleteServiceUsingDeviceMOIDAndServiceID(Properties props)
	{
		Long deviceMoid = getLong(props, "deviceMoid");
		Long serviceID = getLong(props, "ntServiceID");
		if(deviceMoid != null && serviceID != null) {
			WinServicesDBUtil.update("DELETE FROM NTServices WHERE DEVICEMOID=? AND NTSERVICEID=?", deviceMoid, serviceID);
		}
	}

	/** Writes status, state and prevState of the monitor (moid). */
	public void updateServiceStatusStatePrevStateUsingMOID(Properties props)
	{
		Long moid = getLong(props, "moid");
		if(moid != null) {
			// COALESCE keeps the stored value of any property that is absent or blank, so a
			// request may set any subset of the columns.
			WinServicesDBUtil.update("UPDATE NTServices SET STATUS=COALESCE(?, STATUS), STATE=COALESCE(?, STATE), PREVSTATE=COALESCE(?, PREVSTATE) WHERE MOID=?", getInt(props, "status"), getInt(props, "state"), getInt(props, "prevState"), moid);
		}
	}

	/** Writes status and failureCount of the monitor (moid). */
	public void updateStatusFailureCountUsingMOID(Properties props)
	{
		Long moid = getLong(props, "moid");
		if(moid != null) {
			// As above, an absent property leaves its column unchanged.
			WinServicesDBUtil.update("UPDATE NTServices SET STATUS=COALESCE(?, STATUS), FAILURECOUNT=COALESCE(?, FAILURECOUNT) WHERE MOID=?", getInt(props, "status"), getInt(props, "failureCount"), moid);
		}
	}

	/** Adds the monitor the properties describe (its NTServices columns). */
	public void inserIntoNTServices(Properties props)
	{
		Long deviceMoid = getLong(props, "deviceMoid");
		Long serviceID = getLong(props, "ntServiceID");
		// Both keys are required; without them nothing is inserted.
		if(deviceMoid == null || serviceID == null) {
			return;
		}
		Long moid = getLong(props, "moid");
		Integer status = getInt(props, "status");
		Integer state = getInt(props, "state");
		Integer action = getInt(props, "action");
		Integer failureThreshold = getInt(props, "failureThreshold");
		// MOID is inserted only when it is given; otherwise the column is left out of the insert.
		if(moid != null) {
			// Both branches must keep the same defaults: status 5, state 1, action 0 and threshold
			// 1, with PREVSTATE starting equal to STATE and FAILURECOUNT at 0.
			WinServicesDBUtil.update("INSERT INTO NTServices (MOID, DEVICEMOID, NTSERVICEID, STATUS, STATE, PREVSTATE, FAILURECOUNT, ACTION, FAILURETHRESHOLD) VALUES (?,?,?,?,?,?,0,?,?)", moid, deviceMoid, serviceID, status == null ? Integer.valueOf(5) : status, state == null ? Integer.valueOf(1) : state, state == null ? Integer.valueOf(1) : state, action == null ? Integer.valueOf(0) : action, failureThreshold == null ? Integer.valueOf(1) : failureThreshold);
		} else {
			WinServicesDBUtil.update("INSERT INTO NTServices (DEVICEMOID, NTSERVICEID, STATUS, STATE, PREVSTATE, FAILURECOUNT, ACTION, FAILURETHRESHOLD) VALUES (?,?,?,?,?,0,?,?)", deviceMoid, serviceID, status == null ? Integer.valueOf(5) : status, state == null ? Integer.valueOf(1) : state, state == null ? Integer.valueOf(1) : state, action == null ? Integer.valueOf(0) : action, failureThreshold == null ? Integer.valueOf(1) : failureThreshold);
		}
	}
}
