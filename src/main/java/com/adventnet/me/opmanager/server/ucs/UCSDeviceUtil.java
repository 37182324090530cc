/*
 * Posts XML requests to managers over HTTP or HTTPS, turns their faults into alarms, and reads the
 * stored inventory tables into property maps and lists. Most readers first resolve the device name
 * to its UCS_ID with getUCSId, load each component table for that id sorted by DN, and relate
 * parents to children only by DN prefix through below, counting or nesting what lies under each
 * parent. Each component's status comes from getComponentStatus on its operability or operational
 * state; the sunburst chart rolls these up, taking the lowest severity number as the worst. Failed
 * reads are logged and yield empty results or null instead of exceptions.
 */
package com.adventnet.me.opmanager.server.ucs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Requests to the XML API of the UCS managers (POST to protocol://address:port/nuova), the
 * alarms their faults raise, and the inventory that UCSDiscovery stored for them (every component
 * row carries the UCS_ID of its manager, which is the manager's MOID, and its distinguished name).
 */
public class UCSDeviceUtil
{
	/**
	 * The singleton holds no other state, so every method depends only on its arguments and the
	 * database.
	 */
	private static UCSDeviceUtil util = null;

	private UCSDeviceUtil()
	{
	}

	public static synchronized UCSDeviceUtil getInstance()
	{
		if(util == null) {
			util = new UCSDeviceUtil();
		}
		return util;
	}

	/**
	 * Sends the XML request to the device's UCS manager and answers its reply as a document.
	 * Throws when the manager cannot be reached or does not answer with XML.
	 */
	public Document getDetails(String deviceName, String protocol, Integer port, String inputXml) throws Exception
	{
		// Prefers the address the device is polled by; a null or blank one falls back to the
		// device name as host.
		String address = APIUtil.getInstance().getPollUsing(deviceName, true);
		if(address == null || address.trim().equals("")) {
			address = deviceName;
		}
		// A null protocol means https; other values are lowercased and used as given, so "HTTP"
		// gives plain http and skips the certificate step.
		String scheme = protocol == null ? "https" : protocol.toLowerCase();
		URL url = new URL(scheme + "://" + address + ":" + port + "/nuova");
		if("https".equals(scheme)) {
			// The managers answer with their own certificates, taken the way the event channel
			// takes them.
			OPMCertificateManager.getInstance().trustCertificateFromURL(url.toString(), true);
		}
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		if(conn instanceof HttpsURLConnection) {
			((HttpsURLConnection)conn).setHostnameVerifier((hostname, session) -> true);
		}
		try {
			// 30 s to connect and 60 s per read; a timeout is thrown to the caller after the
			// finally block disconnects.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("content-type", "text/xml");
			// The body is sent as UTF-8. getInputStream throws on an HTTP error status, so an
			// error reply never reaches the parser.
			OutputStream out = conn.getOutputStream();
			out.write(inputXml.getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// The whole reply is read into memory and the stream closed before parsing begins.
			for(int n; (n = in.read(buf)) != -1;) {
				reply.write(buf, 0, n);
			}
			in.close();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature set, a reply that contains a DOCTYPE declaration fails to parse
			// and the exception reaches the caller.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply.toByteArray()));
		} finally {
			// Runs on success and on failure, releasing the connection either way.
			conn.disconnect();
		}
	}

	/** The alarm severity of a UCS fault severity (critical, major, minor, warning, info, cleared). */
	private int toSeverity(String ucsSeverity)
	{
		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		// Comparison ignores case. null, "info" and any unlisted value get info severity; "minor"
		// and "warning" both map to attention.
		String s = ucsSeverity == null ? "" : ucsSeverity.toLowerCase();
		if(s.equals("critical")) {
			return opmUtil.getCriticalSeverity();
		} else if(s.equals("major")) {
			return opmUtil.getTroubleSeverity();
		} else if(s.equals("minor") || s.equals("warning")) {
			return opmUtil.getAttentionSeverity();
		} else if(s.equals("cleared")) {
			return opmUtil.getClearSeverity();
		}
		return opmUtil.getInfoSeverity();
	}

	/**
	 * Raises the alarm of a fault of the device: its entity is the affected object (dn), its
	 * message the fault's description.
	 */
	public void generateEvent(String deviceName, Properties mesgProps) throws Exception
	{
		TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		ManagedObject mo = topoAPI.getByName(deviceName);
		// Without a managed object, or without its category property, the same fixed default
		// category is used.
		String category = mo == null ? "UCS" : String.valueOf(mo.getProperties().getProperty("category", "UCS"));
		String affected = mesgProps.getProperty("affectedObj", "");
		Properties evtProp = new Properties();
		// The affected object's DN goes into both the alarm code and the entity, so each affected
		// object gets its own alarm. Example: device "ucs1" and "sys/chassis-1/fan-2" give the
		// entity "ucs1_sys/chassis-1/fan-2".
		evtProp.put("ALARMCODE", "UCS_FAULT_" + affected);
		evtProp.put("EVENTTYPE", "UCS Fault");
		evtProp.put("displayName", mo == null ? deviceName : mo.getDisplayName());
		// lastTransition must be numeric; without it the current time in milliseconds is used, and
		// a non-numeric value throws NumberFormatException to the caller.
		long time = Long.parseLong(mesgProps.getProperty("lastTransition", String.valueOf(System.currentTimeMillis())));
		// The alarm message is the fault's descr, or the affected DN when descr is missing.
		OpManagerServerUtil.generateEvent(deviceName, toSeverity(mesgProps.getProperty("severity")), deviceName + "_" + affected, category, mesgProps.getProperty("descr", affected), evtProp, time);
	}

	// ---- the stored inventory ----

	/** The UCS_ID of the UCS device of that name, null when it is none. */
	private Long getUCSId(String deviceName)
	{
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("UCSDevice"));
			sq.addSelectColumn(new Column("UCSDevice", "*"));
			// The inner join on MOID with the name criterion finds the device row; a name with no
			// UCSDevice row gives an empty result and so null.
			sq.addJoin(new Join("UCSDevice", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get(sq);
			return dobj.isEmpty() ? null : (Long)dobj.getFirstValue("UCSDevice", "UCS_ID");
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "UCSDeviceUtil : cannot read the UCS device " + deviceName, e);
			return null;
		}
	}

	/** The name of the UCS device of that UCS_ID, null when there is none. */
	private String getUCSName(Long ucsID)
	{
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
			sq.addSelectColumn(new Column("ManagedObject", "NAME"));
			sq.addSelectColumn(new Column("ManagedObject", "MOID"));
			// The UCS_ID is looked up directly as a MOID, which is how a component row is tied
			// back to its device name.
			sq.setCriteria(new Criteria(new Column("ManagedObject", "MOID"), ucsID, QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get(sq);
			return dobj.isEmpty() ? null : (String)dobj.getFirstValue("ManagedObject", "NAME");
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "UCSDeviceUtil : cannot read the name of UCS " + ucsID, e);
			return null;
		}
	}

	/** The rows of a component table, of one UCS device or (ucsID null) of all, by name. */
	private List<Row> getComponentRows(String table, String column, Object value)
	{
		List<Row> rows = new ArrayList<Row>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table(table));
			sq.addSelectColumn(new Column(table, "*"));
			// A null value adds no criteria and so reads the whole table, across all devices.
			if(value != null) {
				sq.setCriteria(new Criteria(new Column(table, column), value, QueryConstants.EQUAL));
			}
			// Ascending text order on DN, so "chassis-10" sorts before "chassis-2"; every list
			// built from these rows keeps that order.
			sq.addSortColumn(new SortColumn(table, "DN", true));
			Iterator<Row> it = DataAccess.get(sq).getRows(table);
			while(it.hasNext()) {
				rows.add(it.next());
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "UCSDeviceUtil : cannot read " + table, e);
		}
		return rows;
	}

	private List<Row> getComponentRows(String table, String deviceName)
	{
		Long ucsID = getUCSId(deviceName);
		// An unknown device yields an empty list without querying the component table.
		return ucsID == null ? new ArrayList<Row>() : getComponentRows(table, "UCS_ID", ucsID);
	}

	/** The rows of a component table that lie below the distinguished name. */
	private static List<Row> below(List<Row> rows, String dn)
	{
		List<Row> list = new ArrayList<Row>();
		for(Row row : rows) {
			// Appending "/" keeps "sys/chassis-10/blade-1" out of the rows below "sys/chassis-1",
			// and excludes the parent itself. All descendants match, not only direct children, so
			// fans lie below their chassis as well as below their fan module.
			if(String.valueOf(row.get("DN")).startsWith(dn + "/")) {
				list.add(row);
			}
		}
		return list;
	}

	/**
	 * The severity of a component from its operability (or, without it, its operational state):
	 * clear when it works, attention when it is degraded, critical when it fails.
	 */
	public int getComponentStatus(String operability, String operState)
	{
		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		// A non-empty operability wins over operState; with both null or empty the result is info.
		String state = (operability != null && !operability.equals("")) ? operability : operState;
		if(state == null || state.equals("")) {
			return opmUtil.getInfoSeverity();
		}
		state = state.toLowerCase();
		if(state.equals("operable") || state.equals("ok") || state.equals("on") || state.equals("up") || state.equals("online") || state.equals("enabled") || state.equals("indeterminate")) {
			return opmUtil.getClearSeverity();
		}
		// Example: "power-problem" and "degraded-xyz" give attention, while "inoperable" matches
		// none of the lists and falls through to critical.
		if(state.startsWith("degraded") || state.endsWith("-problem") || state.equals("link-down") || state.equals("sfp-not-present") || state.equals("unsupported-config")) {
			return opmUtil.getAttentionSeverity();
		}
		if(state.equals("not-supported") || state.equals("unknown") || state.equals("removed") || state.equals("off") || state.equals("power-off")) {
			return opmUtil.getInfoSeverity();
		}
		return opmUtil.getCriticalSeverity();
	}

	/** The common properties of a component row: id, name, dn, model, serial, vendor, states, status. */
	private Properties toProps(Row row, String idColumn, String idKey)
	{
		Properties props = new Properties();
		// The id is stored as the row's own object, not converted to text like the other keys.
		props.put(idKey, row.get(idColumn));
		putString(props, "dn", row.get("DN"));
		putString(props, "name", row.get("NAME"));
		putString(props, "model", row.get("MODEL"));
		putString(props, "serial", row.get("SERIAL"));
		putString(props, "vendor", row.get("VENDOR"));
		putString(props, "operState", row.get("OPERSTATE"));
		putString(props, "operability", row.get("OPERABILITY"));
		putString(props, "power", row.get("POWER"));
		putString(props, "thermal", row.get("THERMAL"));
		String dn = String.valueOf(row.get("DN"));
		String[] parts = dn.split("/");
		// The equipment a component is part of: "sys/chassis-1/blade-2" is in "chassis-1".
		putString(props, "equipment", parts.length > 2 && parts[0].equals("sys") ? parts[1] : "");
		int status = getComponentStatus((String)row.get("OPERABILITY"), (String)row.get("OPERSTATE"));
		props.put("status", Integer.valueOf(status));
		putString(props, "statusStr", SeverityInfo.getInstance().getName(status));
		return props;
	}

	private static void putString(Properties props, String key, Object value)
	{
		// Missing columns become "" so setProperty never receives null.
		props.setProperty(key, value == null ? "" : String.valueOf(value));
	}

	private Properties serverProps(Row row, List<Row> adaptors, List<Row> processors)
	{
		Properties props = toProps(row, "SERVER_ID", "serverID");
		putString(props, "slotId", row.get("SLOTID"));
		putString(props, "cpus", row.get("NUMOFCPUS") == null ? "0" : row.get("NUMOFCPUS"));
		putString(props, "cores", row.get("NUMOFCORES") == null ? "0" : row.get("NUMOFCORES"));
		putString(props, "totalMemory", row.get("TOTALMEMORY") == null ? "0" : row.get("TOTALMEMORY"));
		// A stored NUMOFADAPTORS wins; counting adaptor rows below the server's DN is used only
		// when that column is null. Processors are always counted from rows.
		int adaptorCount = below(adaptors, String.valueOf(row.get("DN"))).size();
		Object numOfAdaptors = row.get("NUMOFADAPTORS");
		putString(props, "adaptors", numOfAdaptors == null ? String.valueOf(adaptorCount) : numOfAdaptors);
		putString(props, "processors", String.valueOf(below(processors, String.valueOf(row.get("DN"))).size()));
		putString(props, "association", row.get("ASSOCIATION"));
		putString(props, "serviceProfile", row.get("SERVICEPROFILE"));
		return props;
	}

	/** The summary of the UCS manager: name, address, version, mode, uptime, last discovery. */
	public Properties getDeviceDetails(String deviceName)
	{
		Properties props = new Properties();
		Long ucsID = getUCSId(deviceName);
		if(ucsID == null) {
			return props;
		}
		// Without a UCSDetails row the result still carries ucsID, with none of the summary keys.
		List<Row> rows = getComponentRowsByUCS("UCSDetails", ucsID);
		if(!rows.isEmpty()) {
			Row row = rows.get(0);
			putString(props, "name", row.get("NAME"));
			putString(props, "address", row.get("ADDRESS"));
			putString(props, "version", row.get("VERSION"));
			putString(props, "mode", row.get("MODE"));
			putString(props, "uptime", row.get("UPTIME"));
			putString(props, "lastDiscovered", row.get("LASTDISCOVERED"));
		}
		props.put("ucsID", ucsID);
		return props;
	}

	private List<Row> getComponentRowsByUCS(String table, Long ucsID)
	{
		List<Row> rows = new ArrayList<Row>();
		try {
			Iterator<Row> it = DataAccess.get(table, new Criteria(new Column(table, "UCS_ID"), ucsID, QueryConstants.EQUAL)).getRows(table);
			while(it.hasNext()) {
				rows.add(it.next());
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "UCSDeviceUtil : cannot read " + table, e);
		}
		return rows;
	}

	/** How many of each kind of component the UCS device has. */
	public Properties ucsComponetsCount(String deviceName)
	{
		Properties props = new Properties();
		Long ucsID = getUCSId(deviceName);
		List<Row> servers = ucsID == null ? new ArrayList<Row>() : getComponentRows("BladeServer", "UCS_ID", ucsID);
		int rackServers = 0;
		for(Row row : servers) {
			// Rack servers live in the same BladeServer table and are told apart only by the
			// "sys/rack-unit-" DN prefix; serverCount is the remainder.
			if(String.valueOf(row.get("DN")).startsWith("sys/rack-unit-")) {
				rackServers++;
			}
		}
		props.setProperty("chassisCount", String.valueOf(count("ChassisDetails", ucsID)));
		props.setProperty("fabricInterConnectCount", String.valueOf(count("FabricInterConnect", ucsID)));
		props.setProperty("serverCount", String.valueOf(servers.size() - rackServers));
		props.setProperty("rackServerCount", String.valueOf(rackServers));
		props.setProperty("fexCount", String.valueOf(count("FEXDetails", ucsID)));
		props.setProperty("ioModulesCount", String.valueOf(count("UCSIOModule", ucsID)));
		props.setProperty("fanModuleCount", String.valueOf(count("UCSFanModule", ucsID)));
		props.setProperty("psuCount", String.valueOf(count("UCSPSU", ucsID)));
		props.setProperty("adaptorCount", String.valueOf(count("UCSAdaptor", ucsID)));
		props.setProperty("serviceProfileCount", String.valueOf(count("UCSServiceProfiles", ucsID)));
		return props;
	}

	private int count(String table, Long ucsID)
	{
		// A null id counts 0 without querying.
		return ucsID == null ? 0 : getComponentRowsByUCS(table, ucsID).size();
	}

	/** The service profiles of the UCS device by association state, with their total. */
	public HashMap getServiceProfileAssoicationDetails(String deviceName)
	{
		// LinkedHashMap keeps the keys in the order associated, unassociated, total. Any
		// ASSOCSTATE other than "associated" in any case, null included, counts as unassociated.
		HashMap details = new LinkedHashMap();
		int associated = 0;
		int total = 0;
		for(Row row : getComponentRows("UCSServiceProfiles", deviceName)) {
			total++;
			if("associated".equalsIgnoreCase((String)row.get("ASSOCSTATE"))) {
				associated++;
			}
		}
		details.put("associated", Integer.valueOf(associated));
		details.put("unassociated", Integer.valueOf(total - associated));
		details.put("total", Integer.valueOf(total));
		return details;
	}

	private Properties chassisProps(Row row, List<Row> servers, List<Row> fanModules, List<Row> psus, List<Row> ioModules)
	{
		Properties props = toProps(row, "CHASSIS_ID", "chassisID");
		String dn = String.valueOf(row.get("DN"));
		props.setProperty("chassisName", String.valueOf(row.get("NAME")));
		// Counts cover every row of each list that lies below the chassis DN, stored as Integer
		// objects.
		props.put("serverCount", Integer.valueOf(below(servers, dn).size()));
		props.put("fanCount", Integer.valueOf(below(fanModules, dn).size()));
		props.put("psuCount", Integer.valueOf(below(psus, dn).size()));
		props.put("ioModulesCount", Integer.valueOf(below(ioModules, dn).size()));
		return props;
	}

	/** The chassis of the UCS device with their counts of servers, fan modules, PSUs and IO modules. */
	public List<Properties> getAllChassisDetails(String deviceName)
	{
		List<Properties> list = new ArrayList<Properties>();
		Long ucsID = getUCSId(deviceName);
		if(ucsID == null) {
			return list;
		}
		List<Row> servers = getComponentRows("BladeServer", "UCS_ID", ucsID);
		List<Row> fanModules = getComponentRows("UCSFanModule", "UCS_ID", ucsID);
		List<Row> psus = getComponentRows("UCSPSU", "UCS_ID", ucsID);
		List<Row> ioModules = getComponentRows("UCSIOModule", "UCS_ID", ucsID);
		for(Row row : getComponentRows("ChassisDetails", "UCS_ID", ucsID)) {
			list.add(chassisProps(row, servers, fanModules, psus, ioModules));
		}
		return list;
	}

	/**
	 * Whether the current user may see the UCS device: a customer user only sees the devices of
	 * its business views.
	 */
	private boolean isAuthorised(String deviceName, boolean isCustomer)
	{
		// Non-customer users see every device. If the access check itself fails, the device is
		// hidden.
		if(!isCustomer) {
			return true;
		}
		try {
			return APIDBUtil.getInstance().isAuthorised(deviceName);
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "UCSDeviceUtil : cannot check the access to " + deviceName, e);
			return false;
		}
	}

	private List<Properties> fanModuleList(List<Row> fanModules, List<Row> fans)
	{
		List<Properties> list = new ArrayList<Properties>();
		for(Row row : fanModules) {
			Properties props = toProps(row, "FAN_MODULE_ID", "fanModuleID");
			List<Properties> fanList = new ArrayList<Properties>();
			// Each fan row below the module's DN is nested under it, and fanCount is the size of
			// that nested list.
			for(Row fan : below(fans, String.valueOf(row.get("DN")))) {
				fanList.add(toProps(fan, "FAN_ID", "fanID"));
			}
			props.put("fans", fanList);
			props.put("fanCount", Integer.valueOf(fanList.size()));
			list.add(props);
		}
		return list;
	}

	private List<Properties> psuList(List<Row> psus)
	{
		List<Properties> list = new ArrayList<Properties>();
		for(Row row : psus) {
			Properties props = toProps(row, "PSU_ID", "psuID");
			putString(props, "voltage", row.get("VOLTAGE"));
			list.add(props);
		}
		return list;
	}

	/**
	 * The chassis with, as asked, its servers, fan modules and power supplies; null when the user
	 * may not see its UCS device or there is no such chassis.
	 */
	public Map getChassisDetails(Long chassisID, boolean isServerDetails, boolean isFanDetails, boolean isPsuDetails, boolean isCustomer)
	{
		// Looked up by CHASSIS_ID alone; the owning device's name is then found through the row's
		// UCS_ID and access is checked before any other table is read.
		List<Row> chassisRows = getComponentRows("ChassisDetails", "CHASSIS_ID", chassisID);
		if(chassisRows.isEmpty()) {
			return null;
		}
		Row chassis = chassisRows.get(0);
		Long ucsID = (Long)chassis.get("UCS_ID");
		String deviceName = getUCSName(ucsID);
		if(deviceName == null || !isAuthorised(deviceName, isCustomer)) {
			return null;
		}
		String dn = String.valueOf(chassis.get("DN"));
		// The child lists are cut down to this chassis up front, so both the counts and the detail
		// lists cover only its components.
		List<Row> servers = below(getComponentRows("BladeServer", "UCS_ID", ucsID), dn);
		List<Row> fanModules = below(getComponentRows("UCSFanModule", "UCS_ID", ucsID), dn);
		List<Row> psus = below(getComponentRows("UCSPSU", "UCS_ID", ucsID), dn);
		List<Row> ioModules = below(getComponentRows("UCSIOModule", "UCS_ID", ucsID), dn);
		Map resp = new LinkedHashMap();
		// The chassis properties are copied first, then deviceName; detail lists are added only
		// for the flags that are set.
		resp.putAll(chassisProps(chassis, servers, fanModules, psus, ioModules));
		resp.put("deviceName", deviceName);
		if(isServerDetails) {
			// Adaptors and processors are loaded for the whole device, and serverProps keeps only
			// those below each server's DN.
			List<Row> adaptors = getComponentRows("UCSAdaptor", "UCS_ID", ucsID);
			List<Row> processors = getComponentRows("BladeServersProcessorUnit", "UCS_ID", ucsID);
			List<Properties> serverList = new ArrayList<Properties>();
			for(Row row : servers) {
				serverList.add(serverProps(row, adaptors, processors));
			}
			resp.put("servers", serverList);
		}
		if(isFanDetails) {
			resp.put("fanModules", fanModuleList(fanModules, below(getComponentRows("UCSFan", "UCS_ID", ucsID), dn)));
		}
		if(isPsuDetails) {
			resp.put("psus", psuList(psus));
		}
		return resp;
	}

	private List<Properties> getServers(String deviceName, boolean rackMount)
	{
		List<Properties> list = new ArrayList<Properties>();
		Long ucsID = getUCSId(deviceName);
		if(ucsID == null) {
			return list;
		}
		List<Row> adaptors = getComponentRows("UCSAdaptor", "UCS_ID", ucsID);
		List<Row> processors = getComponentRows("BladeServersProcessorUnit", "UCS_ID", ucsID);
		for(Row row : getComponentRows("BladeServer", "UCS_ID", ucsID)) {
			// Comparing with rackMount selects the rack-unit rows when true and all other servers
			// when false.
			if(String.valueOf(row.get("DN")).startsWith("sys/rack-unit-") == rackMount) {
				list.add(serverProps(row, adaptors, processors));
			}
		}
		return list;
	}

	/** The blade servers of the chassis of the UCS device; "equipment" names the chassis. */
	public List getChassisServerDetails(String deviceName)
	{
		return getServers(deviceName, false);
	}

	/** The rack mount servers of the UCS device. */
	public List<Properties> getRackMountServerDetails(String deviceName)
	{
		return getServers(deviceName, true);
	}

	private Properties fabricProps(Row row, List<Row> ports, List<Row> fanModules, List<Row> psus)
	{
		Properties props = toProps(row, "FABRIC_ID", "fabricID");
		String dn = String.valueOf(row.get("DN"));
		putString(props, "ipAddress", row.get("IPADDRESS"));
		putString(props, "totalMemory", row.get("TOTALMEMORY") == null ? "0" : row.get("TOTALMEMORY"));
		props.put("portCount", Integer.valueOf(below(ports, dn).size()));
		props.put("fanCount", Integer.valueOf(below(fanModules, dn).size()));
		props.put("psuCount", Integer.valueOf(below(psus, dn).size()));
		return props;
	}

	/** The fabric interconnects of the UCS device with their counts of ports, fan modules and PSUs. */
	public List<Properties> getAllFabricInterconnectsDetails(String deviceName)
	{
		List<Properties> list = new ArrayList<Properties>();
		Long ucsID = getUCSId(deviceName);
		if(ucsID == null) {
			return list;
		}
		List<Row> ports = getComponentRows("FabricPorts", "UCS_ID", ucsID);
		List<Row> fanModules = getComponentRows("UCSFanModule", "UCS_ID", ucsID);
		List<Row> psus = getComponentRows("UCSPSU", "UCS_ID", ucsID);
		for(Row row : getComponentRows("FabricInterConnect", "UCS_ID", ucsID)) {
			list.add(fabricProps(row, ports, fanModules, psus));
		}
		return list;
	}

	private Properties portProps(Row row)
	{
		Properties props = new Properties();
		// The port id comes from the ID column, not from a table-specific *_ID column as in
		// toProps.
		props.put("portID", row.get("ID"));
		String[][] columns = {{"DN", "dn"}, {"NAME", "name"}, {"PORTID", "port"}, {"SLOTID", "slot"}, {"IFROLE", "role"}, {"IFTYPE", "type"}, {"OPERSTATE", "operState"}, {"ADMINSTATE", "adminState"}, {"OPERSPEED", "speed"}, {"PEERDN", "peer"}};
		for(String[] col : columns) {
			putString(props, col[1], row.get(col[0]));
		}
		String[] parts = String.valueOf(row.get("DN")).split("/");
		// Unlike toProps there is no "sys" check: any DN of three or more segments gives its
		// second segment, e.g. "sys/switch-A/slot-1/port-1" gives "switch-A".
		putString(props, "equipment", parts.length > 2 ? parts[1] : "");
		// Ports have no operability, so only their operational state decides the status.
		int status = getComponentStatus(null, (String)row.get("OPERSTATE"));
		props.put("status", Integer.valueOf(status));
		putString(props, "statusStr", SeverityInfo.getInstance().getName(status));
		return props;
	}

	/**
	 * The fabric interconnect with, as asked, its ports, fan modules and power supplies; null when
	 * the user may not see its UCS device or there is no such fabric interconnect.
	 */
	public Map getFabricDetails(Long fabricID, boolean isPortDetails, boolean isFanDetails, boolean isPsuDetails, boolean isCustomer)
	{
		// Mirrors getChassisDetails: lookup by FABRIC_ID alone, then owner name and access check
		// before reading the child tables.
		List<Row> fabricRows = getComponentRows("FabricInterConnect", "FABRIC_ID", fabricID);
		if(fabricRows.isEmpty()) {
			return null;
		}
		Row fabric = fabricRows.get(0);
		Long ucsID = (Long)fabric.get("UCS_ID");
		String deviceName = getUCSName(ucsID);
		if(deviceName == null || !isAuthorised(deviceName, isCustomer)) {
			return null;
		}
		String dn = String.valueOf(fabric.get("DN"));
		List<Row> ports = below(getComponentRows("FabricPorts", "UCS_ID", ucsID), dn);
		List<Row> fanModules = below(getComponentRows("UCSFanModule", "UCS_ID", ucsID), dn);
		List<Row> psus = below(getComponentRows("UCSPSU", "UCS_ID", ucsID), dn);
		Map resp = new LinkedHashMap();
		resp.putAll(fabricProps(fabric, ports, fanModules, psus));
		resp.put("deviceName", deviceName);
		if(isPortDetails) {
			List<Properties> portList = new ArrayList<Properties>();
			for(Row row : ports) {
				portList.add(portProps(row));
			}
			resp.put("ports", portList);
		}
		if(isFanDetails) {
			resp.put("fanModules", fanModuleList(fanModules, below(getComponentRows("UCSFan", "UCS_ID", ucsID), dn)));
		}
		if(isPsuDetails) {
			resp.put("psus", psuList(psus));
		}
		return resp;
	}

	private Properties serviceProfileProps(Row row)
	{
		Properties props = new Properties();
		props.put("profileID", row.get("ID"));
		String[][] columns = {{"DN", "dn"}, {"NAME", "name"}, {"TYPE", "type"}, {"ASSIGNSTATE", "assignState"}, {"ASSOCSTATE", "assocState"}, {"PNDN", "server"}, {"OPERSTATE", "operState"}, {"CONFIGSTATE", "configState"}};
		for(String[] col : columns) {
			putString(props, col[1], row.get(col[0]));
		}
		// Only the operational state decides a profile's status.
		int status = getComponentStatus(null, (String)row.get("OPERSTATE"));
		props.put("status", Integer.valueOf(status));
		putString(props, "statusStr", SeverityInfo.getInstance().getName(status));
		return props;
	}

	/** The service profiles of the UCS device. */
	public List getServiceProfile(String deviceName)
	{
		List list = new ArrayList();
		for(Row row : getComponentRows("UCSServiceProfiles", deviceName)) {
			list.add(serviceProfileProps(row));
		}
		return list;
	}

	/** The service profiles of all UCS devices, each with the name of its device. */
	public List getAllServiceProfile()
	{
		List list = new ArrayList();
		Map<Long, String> names = new HashMap<Long, String>();
		// A null value reads the profiles of all devices. Names are cached per UCS_ID so each
		// device's name is queried once, and a missing device gives "".
		for(Row row : getComponentRows("UCSServiceProfiles", "UCS_ID", null)) {
			Long ucsID = (Long)row.get("UCS_ID");
			if(!names.containsKey(ucsID)) {
				names.put(ucsID, getUCSName(ucsID));
			}
			Properties props = serviceProfileProps(row);
			putString(props, "deviceName", names.get(ucsID));
			list.add(props);
		}
		return list;
	}

	/** The adaptors of the servers of the UCS device; "server" names the server. */
	public List getAllAdaptorDetails(String deviceName)
	{
		List list = new ArrayList();
		for(Row row : getComponentRows("UCSAdaptor", deviceName)) {
			Properties props = toProps(row, "ADAPTOR_ID", "adaptorID");
			String dn = String.valueOf(row.get("DN"));
			// Example: "sys/chassis-1/blade-2/adaptor-1" gives "chassis-1/blade-2", the DN between
			// "sys/" and the last segment.
			putString(props, "server", dn.startsWith("sys/") ? dn.substring(4, dn.lastIndexOf('/')) : "");
			list.add(props);
		}
		return list;
	}

	/** The IO modules of the chassis and fabric extenders of the UCS device. */
	public List getIOMDetails(String deviceName)
	{
		List list = new ArrayList();
		Long ucsID = getUCSId(deviceName);
		if(ucsID == null) {
			return list;
		}
		List<Row> backPlanePorts = getComponentRows("UCSBackPlanePort", "UCS_ID", ucsID);
		for(Row row : getComponentRows("UCSIOModule", "UCS_ID", ucsID)) {
			Properties props = toProps(row, "IO_MODULE_ID", "ioModuleID");
			putString(props, "side", row.get("SIDE"));
			// Counts the backplane port rows that lie below the IO module's DN.
			props.put("backPlanePortCount", Integer.valueOf(below(backPlanePorts, String.valueOf(row.get("DN"))).size()));
			list.add(props);
		}
		return list;
	}

	/** The processors of the servers of the UCS device; "server" names the server. */
	public List getProcessorDetails(String deviceName)
	{
		List list = new ArrayList();
		for(Row row : getComponentRows("BladeServersProcessorUnit", deviceName)) {
			Properties props = new Properties();
			props.put("processorID", row.get("ID"));
			String[][] columns = {{"DN", "dn"}, {"NAME", "name"}, {"MODEL", "model"}, {"CORES", "cores"}, {"THREADS", "threads"}, {"SPEED", "speed"}, {"ARCH", "arch"}, {"OPERSTATE", "operState"}, {"OPERABILITY", "operability"}};
			for(String[] col : columns) {
				putString(props, col[1], row.get(col[0]));
			}
			String dn = String.valueOf(row.get("DN"));
			int board = dn.indexOf("/board/");
			// Example: "sys/chassis-1/blade-2/board/cpu-1" gives "chassis-1/blade-2". board > 4
			// requires some text between "sys/" and "/board/"; otherwise server is "".
			putString(props, "server", dn.startsWith("sys/") && board > 4 ? dn.substring(4, board) : "");
			int status = getComponentStatus((String)row.get("OPERABILITY"), (String)row.get("OPERSTATE"));
			props.put("status", Integer.valueOf(status));
			putString(props, "statusStr", SeverityInfo.getInstance().getName(status));
			list.add(props);
		}
		return list;
	}

	/** The fan modules of the chassis and fabric interconnects of the UCS device, with their fans. */
	public List getFanModuleDetails(String deviceName)
	{
		Long ucsID = getUCSId(deviceName);
		if(ucsID == null) {
			return new ArrayList();
		}
		// Neither list is cut to one parent, so every module of the device is listed with the fans
		// below its own DN.
		return fanModuleList(getComponentRows("UCSFanModule", "UCS_ID", ucsID), getComponentRows("UCSFan", "UCS_ID", ucsID));
	}

	/** The Ethernet ports of the fabric interconnects of the UCS device. */
	public List getEthernetPortDetails(String deviceName)
	{
		List list = new ArrayList();
		for(Row row : getComponentRows("FabricPorts", deviceName)) {
			list.add(portProps(row));
		}
		return list;
	}

	/** The fabric extenders of the UCS device with their counts of IO modules, fans and PSUs. */
	public List getUCSFEXDetails(String deviceName)
	{
		List list = new ArrayList();
		Long ucsID = getUCSId(deviceName);
		if(ucsID == null) {
			return list;
		}
		List<Row> ioModules = getComponentRows("UCSIOModule", "UCS_ID", ucsID);
		List<Row> fans = getComponentRows("UCSFan", "UCS_ID", ucsID);
		List<Row> psus = getComponentRows("UCSPSU", "UCS_ID", ucsID);
		for(Row row : getComponentRows("FEXDetails", "UCS_ID", ucsID)) {
			Properties props = toProps(row, "FEX_ID", "fexID");
			String dn = String.valueOf(row.get("DN"));
			props.put("ioModulesCount", Integer.valueOf(below(ioModules, dn).size()));
			// Here fans are counted from fan rows, not fan module rows as for chassis and fabric
			// interconnects.
			props.put("fanCount", Integer.valueOf(below(fans, dn).size()));
			props.put("psuCount", Integer.valueOf(below(psus, dn).size()));
			list.add(props);
		}
		return list;
	}

	private Map chartNode(String name, int status, List children)
	{
		Map node = new LinkedHashMap();
		node.put("name", name);
		node.put("status", Integer.valueOf(status));
		node.put("statusStr", SeverityInfo.getInstance().getName(status));
		// Leaves get size 1, the weight a sunburst chart gives each slice; inner nodes carry their
		// children instead.
		if(children != null) {
			node.put("children", children);
		} else {
			node.put("size", Integer.valueOf(1));
		}
		return node;
	}

	/** The worst (lowest numbered, critical being 1) of the severities of the nodes. */
	private int worst(List<Map> nodes)
	{
		// Starting from clear means an empty list gives clear, and only lower numbers replace it.
		int status = OpManagerUtil.getInstance().getClearSeverity();
		for(Map node : nodes) {
			int s = ((Integer)node.get("status")).intValue();
			if(s < status) {
				status = s;
			}
		}
		return status;
	}

	private Map groupNode(String name, List<Row> parents, List<Row> components)
	{
		List<Map> children = new ArrayList<Map>();
		for(Row parent : parents) {
			List<Map> parts = new ArrayList<Map>();
			// Every pooled component below the parent's DN becomes a leaf. The parent's status is
			// the lower of its own and its worst part, so a clear chassis holding one critical
			// blade shows critical.
			for(Row part : below(components, String.valueOf(parent.get("DN")))) {
				parts.add(chartNode(String.valueOf(part.get("NAME")), getComponentStatus((String)part.get("OPERABILITY"), (String)part.get("OPERSTATE")), null));
			}
			int own = getComponentStatus((String)parent.get("OPERABILITY"), (String)parent.get("OPERSTATE"));
			int status = Math.min(own, parts.isEmpty() ? own : worst(parts));
			// A parent without parts becomes a leaf itself rather than a node with an empty
			// children list.
			children.add(chartNode(String.valueOf(parent.get("NAME")), status, parts.isEmpty() ? null : parts));
		}
		// A group with no parents still gets a children key, holding an empty list, and clear
		// status.
		return chartNode(name, children.isEmpty() ? OpManagerUtil.getInstance().getClearSeverity() : worst(children), children);
	}

	/**
	 * The status of the UCS device as a tree for a sunburst chart: the device, its chassis (with
	 * their servers, fan modules, PSUs and IO modules), fabric interconnects, fabric extenders and
	 * rack servers. Each node has name, status, statusStr and children (leaves have size).
	 */
	public Map getUCSStatusSunburstChartData(String deviceName)
	{
		Long ucsID = getUCSId(deviceName);
		if(ucsID == null) {
			return new LinkedHashMap();
		}
		List<Row> parts = new ArrayList<Row>();
		// Components of the four tables are pooled; each group node later picks only those below
		// its own parents' DNs.
		for(String table : new String[]{"BladeServer", "UCSFanModule", "UCSPSU", "UCSIOModule"}) {
			parts.addAll(getComponentRows(table, "UCS_ID", ucsID));
		}
		List<Row> rackServers = new ArrayList<Row>();
		// Rack servers are picked from BladeServer by DN prefix and used as parents of their own
		// group.
		for(Row row : getComponentRows("BladeServer", "UCS_ID", ucsID)) {
			if(String.valueOf(row.get("DN")).startsWith("sys/rack-unit-")) {
				rackServers.add(row);
			}
		}
		List<Map> groups = new ArrayList<Map>();
		// The group names pass through NmsUtil.GetString, so they are shown localized.
		groups.add(groupNode(NmsUtil.GetString("Chassis"), getComponentRows("ChassisDetails", "UCS_ID", ucsID), parts));
		groups.add(groupNode(NmsUtil.GetString("Fabric Interconnects"), getComponentRows("FabricInterConnect", "UCS_ID", ucsID), parts));
		groups.add(groupNode(NmsUtil.GetString("Fabric Extenders"), getComponentRows("FEXDetails", "UCS_ID", ucsID), parts));
		groups.add(groupNode(NmsUtil.GetString("Rack Servers"), rackServers, parts));
		String displayName = deviceName;
		try {
			// If the display name cannot be read, the error is logged and the device name labels
			// the root.
			ManagedObject mo = ((TopoAPI)NmsUtil.getAPI("TopoAPI")).getByName(deviceName);
			if(mo != null) {
				displayName = mo.getDisplayName();
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "UCSDeviceUtil : cannot read " + deviceName, e);
		}
		// The root's status is the worst of the four groups.
		return chartNode(displayName, worst(groups), groups);
	}
}
