/*
 * Adds a device to the topology after finding a stored credential that logs in to its XML API,
 * then reads its inventory with one configResolveClass request per object class and stores it as
 * component rows joined by parent-to-child mapping rows. discover resolves the name, rejects known
 * devices, loads the credentials, checks both licenses and tries each credential in turn. It then
 * adds the device and its UCSDevice and UCSCredentialMap rows, and calls readInventory with type
 * ALL. rediscover checks the type and that the device has a UCSDevice row, logs in anew and calls
 * readInventory for one part of the inventory. readInventory fetches every class first, deletes
 * the stored rows the type covers, and builds new rows parents before children, matching each
 * child to the row whose DN is the longest prefix of its own.
 */
package com.adventnet.me.opmanager.server.ucs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds a UCS manager as a device ("UCS System" of the UCS category) after logging in to its XML
 * API with one of the UCS credentials, and reads its inventory (chassis, blade and rack servers,
 * fabric interconnects and their ports, fabric extenders, fans, power supplies, IO modules,
 * adaptors, processors and service profiles) into the UCS tables. Rediscovery reads a part of the
 * inventory again.
 */
public class UCSDiscovery
{
	public static final String RESULT_ADDED = "Device added successfully";
	public static final String RESULT_NO_CREDENTIAL = "No UCS Credential present in OpManager";
	public static final String RESULT_EXISTS = "Node already exists in the database";
	public static final String RESULT_NO_DETAILS = "Unable to get device details";
	public static final String RESULT_LICENSE = "UCS license limit reached";

	/**
	 * resolveClass replaces $COOKIE$ with the session cookie and $CLASSID$ with the class name,
	 * giving one request per class.
	 */
	private static final String RESOLVE_CLASS = "<configResolveClass cookie=\"$COOKIE$\" inHierarchical=\"false\" classId=\"$CLASSID$\"/>";

	/** The columns every component table has and the XML attribute each is read from. */
	private static final String[][] COMMON = {{"NAME", null}, {"MODEL", "model"}, {"SERIAL", "serial"}, {"VENDOR", "vendor"}, {"OPERSTATE", "operState"}, {"OPERABILITY", "operability"}, {"POWER", "power"}, {"THERMAL", "thermal"}};

	/** The part of the inventory each rediscovery type reads, by the distinguished names it covers. */
	private static final Map<String, String[]> TYPE_PREFIXES = new LinkedHashMap<String, String[]>();
	static {
		// Prefixes are matched with startsWith against full DNs, so "sys/chassis-" covers a
		// chassis and everything under it, such as "sys/chassis-1/blade-2/adaptor-1"; "org-" has
		// no "sys/" part because service profile DNs begin with it, as in "org-root/ls-web".
		TYPE_PREFIXES.put("CHASSIS", new String[]{"sys/chassis-"});
		TYPE_PREFIXES.put("FABRIC", new String[]{"sys/switch-"});
		TYPE_PREFIXES.put("FEX", new String[]{"sys/fex-"});
		TYPE_PREFIXES.put("RACK", new String[]{"sys/rack-unit-"});
		TYPE_PREFIXES.put("SERVICEPROFILE", new String[]{"org-"});
	}

	/**
	 * readInventory deletes in this order, so processors, ports and other rows that carry another
	 * row's ID are removed before the servers, extenders, interconnects and chassis tables they
	 * refer to.
	 */
	private static final String[] COMPONENT_TABLES = {"UCSServiceProfiles", "BladeServersProcessorUnit", "UCSBackPlanePort", "FabricPorts", "UCSAdaptor", "UCSFan", "UCSFanModule", "UCSPSU", "UCSIOModule", "BladeServer", "FEXDetails", "FabricInterConnect", "ChassisDetails"};

	/**
	 * Adds the UCS manager at deviceName. The result is one of the RESULT_ texts; the caller
	 * compares it with them.
	 */
	public String discover(String deviceName, String netmask, String[] credNames, String userID)
	{
		String ipAddress = null;
		try {
			// Accepts a host name or a dotted address; the address found here is what the login,
			// the duplicate check and the stored object use.
			ipAddress = InetAddress.getByName(deviceName).getHostAddress();
		} catch(Exception e) {
			OpManagerLogger.printLog(1, "UCSDiscovery : cannot resolve " + deviceName + " : " + e);
			return RESULT_NO_DETAILS;
		}
		DiscoverySettingsApi discApi = DiscoverySettingsApi.getHandle();
		try {
			TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			// Either an object with this address or one named by the lower-cased name counts as
			// present; addDevice names the object in lower case, so the two checks agree.
			if(discApi.getMONameFromIpAddress(ipAddress) != null || topoAPI.isManagedObjectPresent(deviceName.toLowerCase())) {
				return RESULT_EXISTS;
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "UCSDiscovery : cannot look up " + deviceName, e);
			return RESULT_NO_DETAILS;
		}
		// A null or empty credNames array loads every UCS credential.
		List<Properties> credentials = getUCSCredentials(credNames);
		if(credentials.isEmpty()) {
			return RESULT_NO_CREDENTIAL;
		}
		// Both the general device count and the add-on's own NumberOfUCS limit must leave room for
		// one more device.
		if(!discApi.checkLicenseCnt() || !isUCSLicenseAvailable()) {
			OpManagerLogger.printLog(1, "UCSDiscovery : license limit reached, " + deviceName + " is not added");
			return RESULT_LICENSE;
		}
		UCSLoginHandler loginHandler = UCSLoginHandler.getInstance();
		Properties credential = null;
		// The first credential that logs in is kept, in the order the query returned them; the
		// rest are not tried.
		for(Properties cred : credentials) {
			if(loginHandler.ucsTestCredential(ipAddress, cred.getProperty("userName"), cred.getProperty("password"), cred.getProperty("protocol"), Integer.parseInt(cred.getProperty("port")))) {
				credential = cred;
				break;
			}
		}
		if(credential == null) {
			OpManagerLogger.printLog(1, "UCSDiscovery : no UCS credential logs in to " + deviceName);
			return RESULT_NO_DETAILS;
		}
		try {
			// The session is looked up by address; the finally block removes it on every return
			// from this try.
			Properties session = loginHandler.getUCSLoggedProps(ipAddress);
			List<Element> system = resolveClass(ipAddress, session, "topSystem");
			if(system.isEmpty()) {
				return RESULT_NO_DETAILS;
			}
			Element top = system.get(0);
			// The manager's own topSystem name becomes the display name, and the name typed by the
			// user is used when that attribute is empty.
			String displayName = top.getAttribute("name").equals("") ? deviceName : top.getAttribute("name");
			OpManagerObject opmObj = addDevice(deviceName, ipAddress, netmask, displayName);
			if(opmObj == null) {
				return RESULT_NO_DETAILS;
			}
			long moID = opmObj.getMoID();
			// UCS_ID is set to the object's MO ID, which is how rediscover and isUCSDevice later
			// find this device.
			WritableDataObject dObj = new WritableDataObject();
			Row devRow = new Row("UCSDevice");
			devRow.set("UCS_ID", moID);
			devRow.set("MOID", moID);
			dObj.addRow(devRow);
			Row mapRow = new Row("UCSCredentialMap");
			mapRow.set("MOID", moID);
			mapRow.set("CRED_ID", Long.valueOf(credential.getProperty("credID")));
			dObj.addRow(mapRow);
			DataAccess.add(dObj);
			// A failed inventory read does not undo the add: the device and its rows stay, and the
			// result is still RESULT_ADDED.
			try {
				readInventory(ipAddress, session, moID, "ALL", top);
			} catch(Exception e) {
				OpManagerLogger.printErr(1, "UCSDiscovery : " + opmObj.getName() + " added but its inventory could not be read; rediscover it to read the inventory", e);
			}
			OpManagerLogger.printLog(1, "UCSDiscovery : " + opmObj.getName() + " added by user " + userID);
			return RESULT_ADDED;
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "UCSDiscovery : unable to add " + deviceName, e);
			return RESULT_NO_DETAILS;
		} finally {
			loginHandler.removeUCSSession(ipAddress);
		}
	}

	/**
	 * Reads the part of the inventory of the UCS device that the type names (ALL, CHASSIS,
	 * FABRIC, FEX, RACK or SERVICEPROFILE) again. The result holds "result" ("true" or "false")
	 * and "message".
	 */
	public Properties rediscover(String deviceName, String rediscoveryType)
	{
		Properties result = new Properties();
		result.setProperty("result", "false");
		// The type is matched without regard to case ("fex" becomes FEX), and null means ALL.
		String type = rediscoveryType == null ? "ALL" : rediscoveryType.toUpperCase();
		if(!type.equals("ALL") && !TYPE_PREFIXES.containsKey(type)) {
			result.setProperty("message", NmsUtil.GetString("webclient.ucs.rediscovery.invalidtype") + " " + rediscoveryType);
			return result;
		}
		// A name the MO database does not know gives an ID of zero or below and is rejected in the
		// same way as a device that is not a UCS device.
		long moID = deviceName == null ? -1L : MODBUtil.getInstance().getMoID(deviceName);
		if(moID <= 0 || !isUCSDevice(moID)) {
			result.setProperty("message", NmsUtil.GetString("webclient.ucs.rediscovery.notucs"));
			return result;
		}
		UCSLoginHandler loginHandler = UCSLoginHandler.getInstance();
		// A new login, so that a session the manager dropped is not reused.
		loginHandler.removeUCSSession(deviceName);
		Properties session = loginHandler.getUCSLoggedProps(deviceName);
		if(session == null) {
			result.setProperty("message", NmsUtil.GetString("webclient.ucs.rediscovery.loginfailed"));
			return result;
		}
		try {
			List<Element> system = resolveClass(deviceName, session, "topSystem");
			// When topSystem returns nothing, top is null and the stored UCSDetails row is left
			// untouched.
			readInventory(deviceName, session, moID, type, system.isEmpty() ? null : system.get(0));
			result.setProperty("result", "true");
			result.setProperty("message", NmsUtil.GetString("webclient.general.rediscoversucc"));
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "UCSDiscovery : rediscovery of " + deviceName + " failed", e);
			// The exception text is appended to the localized message so the caller can show why
			// the read stopped.
			result.setProperty("message", NmsUtil.GetString("webclient.ucs.rediscovery.failed") + " " + e.getMessage());
		}
		return result;
	}

	private boolean isUCSDevice(long moID)
	{
		try {
			// The device counts as a UCS device only when UCSDevice has a row with this UCS_ID; a
			// failed read counts as not found.
			return !DataAccess.get("UCSDevice", new Criteria(new Column("UCSDevice", "UCS_ID"), Long.valueOf(moID), QueryConstants.EQUAL)).isEmpty();
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "UCSDiscovery : cannot read UCSDevice", e);
			return false;
		}
	}

	/** Whether one more UCS manager fits the UCS add-on's licensed count. */
	private boolean isUCSLicenseAvailable()
	{
		Properties moduleProps = LicenseUtil.getInstance().getModuleProperties(LicenseUtil.UCS_MODULE);
		String allowed = moduleProps == null ? null : moduleProps.getProperty("NumberOfUCS");
		try {
			// With NumberOfUCS "3", two stored managers allow one more and three do not; a missing
			// module, a missing property or a non-numeric value allows none.
			return allowed != null && DeviceDetailsUtil.getUCSDeviceCount().intValue() < Integer.parseInt(allowed.trim());
		} catch(NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The UCS credentials of the names given (all UCS credentials when none is given): credID,
	 * userName, password, protocol and port.
	 */
	private List<Properties> getUCSCredentials(String[] credNames)
	{
		List<Properties> list = new ArrayList<Properties>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
			sq.addSelectColumn(new Column("CredentialManager", "*"));
			sq.addSelectColumn(new Column("UCSCredential", "*"));
			// The inner join drops credential entries of type UCS that have no UCSCredential row.
			sq.addJoin(new Join("CredentialManager", "UCSCredential", new String[]{"CREDENTIALID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN));
			Criteria crit = new Criteria(new Column("CredentialManager", "TYPE"), "UCS", QueryConstants.EQUAL, false);
			if(credNames != null && credNames.length > 0) {
				crit = crit.and(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credNames, QueryConstants.IN));
			}
			sq.setCriteria(crit);
			DataObject dobj = DataAccess.get(sq);
			Iterator<Row> it = dobj.getRows("UCSCredential");
			while(it.hasNext()) {
				Row row = it.next();
				Properties cred = new Properties();
				cred.setProperty("credID", String.valueOf(row.get("CRED_ID")));
				cred.setProperty("userName", String.valueOf(row.get("USERNAME")));
				// A missing password becomes empty, a missing protocol https and a missing port
				// 443, so discover can always build a login from each entry.
				cred.setProperty("password", row.get("PASSWORD") == null ? "" : String.valueOf(row.get("PASSWORD")));
				cred.setProperty("protocol", row.get("PROTOCOL") == null ? "https" : String.valueOf(row.get("PROTOCOL")));
				cred.setProperty("port", row.get("PORT") == null ? "443" : String.valueOf(row.get("PORT")));
				list.add(cred);
			}
		} catch(Exception e) {
			// On a failed read the list holds whatever was collected so far, and an empty list
			// makes discover report that no credential is present.
			OpManagerLogger.printErr(2, "UCSDiscovery : cannot read the UCS credentials", e);
		}
		return list;
	}

	/** Adds the manager to the topology as a UCS System of the Cisco vendor; null on failure. */
	private OpManagerObject addDevice(String deviceName, String ipAddress, String netmask, String displayName) throws Exception
	{
		TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		String domainName = NetWatchUtil.getDomainName("");
		// The lower-cased name is the MO name that discover checks with isManagedObjectPresent.
		String moName = deviceName.toLowerCase();
		OpManagerObject opmObj = new OpManagerObject();
		opmObj.setName(moName);
		opmObj.setIpAddress(ipAddress);
		// A null netmask defaults to a /24 mask.
		opmObj.setNetmask(netmask == null ? "255.255.255.0" : netmask);
		opmObj.setDomainName(domainName);
		opmObj.setIsNode(true);
		opmObj.setDnsName(deviceName);
		opmObj.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
		opmObj.setTester("usertest");
		opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
		opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
		opmObj.setType("UCS System");
		opmObj.setCategory("UCS");
		opmObj.setVendorID(DevicePackageHandler.getInstance().getVendorID("Cisco"));
		opmObj.setIsSNMP(false);
		opmObj.setDisplayName(displayName);
		opmObj.setManaged(true);
		// The MO details are stored first so the object carries its moID before it goes to the
		// topology.
		long moID = MODBUtil.getInstance().addMODetails(opmObj);
		opmObj.setMoID(moID);
		// If an object with this key is already present, it is returned without addObject.
		// Otherwise success is judged by presence after the call, and the returned text is only
		// logged.
		if(!topoAPI.isManagedObjectPresent(opmObj.getKey())) {
			String result = topoAPI.addObject(opmObj, false, false);
			if(!topoAPI.isManagedObjectPresent(opmObj.getKey())) {
				OpManagerLogger.printLog(1, "UCSDiscovery : " + moName + " could not be added to the database: " + result);
				return null;
			}
		}
		return opmObj;
	}

	/**
	 * The objects of one class of the manager; empty when it has none. Throws when the manager
	 * does not answer or answers with an error.
	 */
	private List<Element> resolveClass(String deviceName, Properties session, String classId) throws Exception
	{
		// For classId "equipmentFex" the request becomes <configResolveClass cookie="…"
		// inHierarchical="false" classId="equipmentFex"/> with the session cookie filled in.
		String inputXml = RESOLVE_CLASS.replace("$COOKIE$", session.getProperty("cookie")).replace("$CLASSID$", classId);
		Document doc = UCSDeviceUtil.getInstance().getDetails(deviceName, session.getProperty("protocol"), Integer.valueOf(session.getProperty("port")), inputXml);
		Element root = doc.getDocumentElement();
		// A non-empty errorCode on the root becomes an exception, and in readInventory that stops
		// the read before anything stored is deleted.
		if(!root.getAttribute("errorCode").equals("")) {
			throw new Exception("configResolveClass " + classId + " : " + root.getAttribute("errorCode") + " " + root.getAttribute("errorDescr"));
		}
		List<Element> list = new ArrayList<Element>();
		// Elements are collected by tag name from the whole response, so only objects whose
		// element name equals the class id are returned.
		NodeList nodes = doc.getElementsByTagName(classId);
		for(int i = 0; i < nodes.getLength(); i++) {
			if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element)nodes.item(i));
			}
		}
		return list;
	}

	/** The relative name of a distinguished name: "sys/chassis-1/blade-2" gives "chassis-1/blade-2". */
	private static String nameOf(String dn)
	{
		return dn.startsWith("sys/") ? dn.substring(4) : dn;
	}

	private boolean covers(String type, String dn)
	{
		// Callers pass only ALL or a key of TYPE_PREFIXES, since rediscover rejects other types
		// and discover passes ALL.
		if(type.equals("ALL")) {
			return true;
		}
		// FEX covers "sys/fex-2/slot-1" but not "sys/chassis-1/slot-1"; a DN matching any prefix
		// of the type is enough.
		for(String prefix : TYPE_PREFIXES.get(type)) {
			if(dn.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** The row of the longest distinguished name that holds dn, null when none does. */
	private static Row parentOf(String dn, Map<String, Row> parents)
	{
		Row parent = null;
		int length = -1;
		for(Map.Entry<String, Row> entry : parents.entrySet()) {
			String key = entry.getKey();
			// Adding "/" keeps "sys/chassis-1" from holding "sys/chassis-10/blade-1". With keys
			// "sys/chassis-1" and "sys/chassis-1/blade-2", the DN
			// "sys/chassis-1/blade-2/adaptor-1" gets the blade's row because its key is longer.
			if(dn.startsWith(key + "/") && key.length() > length) {
				parent = entry.getValue();
				length = key.length();
			}
		}
		return parent;
	}

	private Row newRow(String table, long ucsID, Element ele, String[][] extra)
	{
		Row row = new Row(table);
		String dn = ele.getAttribute("dn");
		row.set("UCS_ID", ucsID);
		row.set("DN", dn);
		// These four tables take only NAME from the common columns; the other component tables
		// take all of COMMON.
		String[][] columns = table.equals("FabricPorts") || table.equals("UCSBackPlanePort") || table.equals("UCSServiceProfiles") || table.equals("BladeServersProcessorUnit") ? new String[][]{{"NAME", null}} : COMMON;
		for(String[] col : columns) {
			if(col[1] == null) {
				// A null attribute means the column comes from the DN, so "sys/fex-2" is stored as
				// "fex-2".
				row.set(col[0], nameOf(dn));
			} else if(!ele.getAttribute(col[1]).equals("")) {
				row.set(col[0], ele.getAttribute(col[1]));
			}
		}
		// Extra columns are set after the common ones, so an extra NAME replaces the DN-derived
		// name, as the service profiles do.
		if(extra != null) {
			for(String[] col : extra) {
				String value = ele.getAttribute(col[1]);
				if(value.equals("")) {
					continue;
				}
				// A third entry of "int" or "long" converts the value; "32768" in a "long" column
				// is stored as Long 32768, and a non-numeric value is stored as null.
				if(col.length > 2 && col[2].equals("int")) {
					row.set(col[0], toInteger(value));
				} else if(col.length > 2 && col[2].equals("long")) {
					row.set(col[0], toLong(value));
				} else {
					row.set(col[0], value);
				}
			}
		}
		return row;
	}

	private static Integer toInteger(String value)
	{
		try {
			// Surrounding spaces are trimmed; any other non-numeric text gives null instead of an
			// exception.
			return Integer.valueOf(value.trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}

	private static Long toLong(String value)
	{
		try {
			return Long.valueOf(value.trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Adds one row to a mapping table that holds the parent row's ID in parentCol and the child
	 * row's ID in childCol, both read from the given rows.
	 */
	private static void link(DataObject dObj, String table, String parentCol, Row parent, String parentIdCol, String childCol, Row child, String childIdCol) throws Exception
	{
		Row row = new Row(table);
		row.set(parentCol, parent.get(parentIdCol));
		row.set(childCol, child.get(childIdCol));
		dObj.addRow(row);
	}

	/**
	 * Replaces the part of the stored inventory of the manager that the type covers with what
	 * the manager reports now.
	 */
	private void readInventory(String deviceName, Properties session, long ucsID, String type, Element top) throws Exception
	{
		// Everything is read before anything stored is removed, so a manager that stops
		// answering half way leaves the old inventory in place.
		Map<String, List<Element>> classes = new HashMap<String, List<Element>>();
		// One request per class, fifteen in all; any failing request throws and leaves the stored
		// inventory unchanged.
		String[] classIds = {"equipmentChassis", "computeBlade", "computeRackUnit", "networkElement", "equipmentFex", "equipmentFanModule", "equipmentFan", "equipmentPsu", "equipmentIOCard", "adaptorUnit", "processorUnit", "etherPIo", "etherServerIntFIo", "lsServer", "firmwareRunning"};
		for(String classId : classIds) {
			List<Element> list = new ArrayList<Element>();
			for(Element ele : resolveClass(deviceName, session, classId)) {
				// firmwareRunning objects are kept whatever the type, because they are read only
				// for the system version below.
				if(classId.equals("firmwareRunning") || covers(type, ele.getAttribute("dn"))) {
					list.add(ele);
				}
			}
			classes.put(classId, list);
		}
		Long ucsId = Long.valueOf(ucsID);
		for(String table : COMPONENT_TABLES) {
			Criteria crit = new Criteria(new Column(table, "UCS_ID"), ucsId, QueryConstants.EQUAL);
			// For a partial type, only rows whose DN starts with one of its prefixes are deleted;
			// with FEX, rows under "sys/fex-" go and chassis rows stay.
			if(!type.equals("ALL")) {
				Criteria dnCrit = null;
				for(String prefix : TYPE_PREFIXES.get(type)) {
					Criteria c = new Criteria(new Column(table, "DN"), prefix, QueryConstants.STARTS_WITH);
					dnCrit = dnCrit == null ? c : dnCrit.or(c);
				}
				crit = crit.and(dnCrit);
			}
			DataAccess.delete(crit);
		}

		WritableDataObject dObj = new WritableDataObject();
		Row ucsRow = new Row("UCSDevice");
		ucsRow.set("UCS_ID", ucsId);
		// Without a topSystem object the stored UCSDetails row is kept, so its name, mode, uptime
		// and version stay as they were.
		if(top != null) {
			DataAccess.delete(new Criteria(new Column("UCSDetails", "UCS_ID"), ucsId, QueryConstants.EQUAL));
			Row details = new Row("UCSDetails");
			details.set("UCS_ID", ucsId);
			details.set("NAME", top.getAttribute("name"));
			details.set("ADDRESS", top.getAttribute("address"));
			details.set("MODE", top.getAttribute("mode"));
			details.set("UPTIME", top.getAttribute("systemUpTime"));
			for(Element fw : classes.get("firmwareRunning")) {
				// Only the "sys/mgmt/fw-system" object gives VERSION; if none is found the column
				// stays unset.
				if(fw.getAttribute("dn").equals("sys/mgmt/fw-system")) {
					details.set("VERSION", fw.getAttribute("version"));
				}
			}
			details.set("LASTDISCOVERED", System.currentTimeMillis());
			dObj.addRow(details);
		}

		// The DN maps for chassis, interconnects and extenders are filled before servers, fans,
		// power supplies and IO modules look up their parents. Fan modules come before fans, IO
		// modules before backplane ports and servers before adaptors and processors; reading a
		// child before its parent would leave it unlinked.
		Map<String, Row> chassisByDn = new HashMap<String, Row>();
		for(Element ele : classes.get("equipmentChassis")) {
			Row row = newRow("ChassisDetails", ucsID, ele, null);
			dObj.addRow(row);
			chassisByDn.put(ele.getAttribute("dn"), row);
			link(dObj, "UCSToChassis", "UCS_ID", ucsRow, "UCS_ID", "CHASSIS_ID", row, "CHASSIS_ID");
		}
		Map<String, Row> fabricByDn = new HashMap<String, Row>();
		for(Element ele : classes.get("networkElement")) {
			Row row = newRow("FabricInterConnect", ucsID, ele, new String[][]{{"IPADDRESS", "oobIfIp"}, {"TOTALMEMORY", "totalMemory", "long"}});
			dObj.addRow(row);
			fabricByDn.put(ele.getAttribute("dn"), row);
			link(dObj, "UCSToFabricInterConnect", "UCS_ID", ucsRow, "UCS_ID", "FABRIC_ID", row, "FABRIC_ID");
		}
		Map<String, Row> fexByDn = new HashMap<String, Row>();
		for(Element ele : classes.get("equipmentFex")) {
			Row row = newRow("FEXDetails", ucsID, ele, null);
			dObj.addRow(row);
			fexByDn.put(ele.getAttribute("dn"), row);
			link(dObj, "UCSToFEX", "UCS_ID", ucsRow, "UCS_ID", "FEX_ID", row, "FEX_ID");
		}
		String[][] serverColumns = {{"SLOTID", "slotId"}, {"NUMOFCPUS", "numOfCpus", "int"}, {"NUMOFCORES", "numOfCores", "int"}, {"TOTALMEMORY", "totalMemory", "long"}, {"NUMOFADAPTORS", "numOfAdaptors", "int"}, {"ASSOCIATION", "association"}, {"SERVICEPROFILE", "assignedToDn"}};
		Map<String, Row> serverByDn = new HashMap<String, Row>();
		for(Element ele : classes.get("computeBlade")) {
			Row row = newRow("BladeServer", ucsID, ele, serverColumns);
			dObj.addRow(row);
			serverByDn.put(ele.getAttribute("dn"), row);
			// A blade with no chassis among the rows read this time is stored but gets no
			// ChassisToServer row.
			Row chassis = parentOf(ele.getAttribute("dn"), chassisByDn);
			if(chassis != null) {
				link(dObj, "ChassisToServer", "CHASSIS_ID", chassis, "CHASSIS_ID", "SERVER_ID", row, "SERVER_ID");
			}
		}
		for(Element ele : classes.get("computeRackUnit")) {
			Row row = newRow("BladeServer", ucsID, ele, serverColumns);
			dObj.addRow(row);
			serverByDn.put(ele.getAttribute("dn"), row);
			// Rack servers have no chassis, so they are linked straight to the UCS device.
			link(dObj, "UCSToRackMountServer", "UCS_ID", ucsRow, "UCS_ID", "SERVER_ID", row, "SERVER_ID");
		}
		Map<String, Row> fanModuleByDn = new HashMap<String, Row>();
		for(Element ele : classes.get("equipmentFanModule")) {
			Row row = newRow("UCSFanModule", ucsID, ele, null);
			dObj.addRow(row);
			fanModuleByDn.put(ele.getAttribute("dn"), row);
			String dn = ele.getAttribute("dn");
			Row parent;
			// A fan module is linked to a chassis if one holds it, otherwise to an interconnect;
			// with neither it is stored unlinked.
			if((parent = parentOf(dn, chassisByDn)) != null) {
				link(dObj, "ChassisToFanModule", "CHASSIS_ID", parent, "CHASSIS_ID", "FAN_MODULE_ID", row, "FAN_MODULE_ID");
			} else if((parent = parentOf(dn, fabricByDn)) != null) {
				link(dObj, "FabricToFanModule", "FABRIC_ID", parent, "FABRIC_ID", "FAN_MODULE_ID", row, "FAN_MODULE_ID");
			}
		}
		for(Element ele : classes.get("equipmentFan")) {
			Row row = newRow("UCSFan", ucsID, ele, null);
			dObj.addRow(row);
			String dn = ele.getAttribute("dn");
			Row parent;
			// A fan sits either in a fan module or directly in an extender; the fan module is
			// tried first.
			if((parent = parentOf(dn, fanModuleByDn)) != null) {
				link(dObj, "FanModuleToUCSFan", "FAN_MODULE_ID", parent, "FAN_MODULE_ID", "FAN_ID", row, "FAN_ID");
			} else if((parent = parentOf(dn, fexByDn)) != null) {
				link(dObj, "FEXtoUCSFan", "FEX_ID", parent, "FEX_ID", "FAN_ID", row, "FAN_ID");
			}
		}
		for(Element ele : classes.get("equipmentPsu")) {
			Row row = newRow("UCSPSU", ucsID, ele, new String[][]{{"VOLTAGE", "voltage"}});
			dObj.addRow(row);
			String dn = ele.getAttribute("dn");
			Row parent;
			// A power supply can belong to a chassis, an interconnect or an extender, tried in
			// that order.
			if((parent = parentOf(dn, chassisByDn)) != null) {
				link(dObj, "ChassisToPSU", "CHASSIS_ID", parent, "CHASSIS_ID", "PSU_ID", row, "PSU_ID");
			} else if((parent = parentOf(dn, fabricByDn)) != null) {
				link(dObj, "FabricToPSU", "FABRIC_ID", parent, "FABRIC_ID", "PSU_ID", row, "PSU_ID");
			} else if((parent = parentOf(dn, fexByDn)) != null) {
				link(dObj, "FEXtoUCSPSU", "FEX_ID", parent, "FEX_ID", "PSU_ID", row, "PSU_ID");
			}
		}
		Map<String, Row> ioModuleByDn = new HashMap<String, Row>();
		for(Element ele : classes.get("equipmentIOCard")) {
			Row row = newRow("UCSIOModule", ucsID, ele, new String[][]{{"SIDE", "side"}});
			dObj.addRow(row);
			ioModuleByDn.put(ele.getAttribute("dn"), row);
			String dn = ele.getAttribute("dn");
			Row parent;
			if((parent = parentOf(dn, chassisByDn)) != null) {
				link(dObj, "ChassisToIOModule", "CHASSIS_ID", parent, "CHASSIS_ID", "IO_MODULE_ID", row, "IO_MODULE_ID");
			} else if((parent = parentOf(dn, fexByDn)) != null) {
				link(dObj, "FEXtoUCSIOModule", "FEX_ID", parent, "FEX_ID", "IO_MODULE_ID", row, "IO_MODULE_ID");
			}
		}
		for(Element ele : classes.get("etherServerIntFIo")) {
			Row iom = parentOf(ele.getAttribute("dn"), ioModuleByDn);
			// Backplane ports outside every IO module read this time are not stored at all, unlike
			// processors and fabric ports, which are stored without a parent ID.
			if(iom == null) {
				continue;
			}
			Row row = newRow("UCSBackPlanePort", ucsID, ele, new String[][]{{"PORTID", "portId"}, {"OPERSTATE", "operState"}, {"PEERDN", "peerDn"}});
			row.set("IO_MODULE_ID", iom.get("IO_MODULE_ID"));
			dObj.addRow(row);
		}
		for(Element ele : classes.get("adaptorUnit")) {
			Row row = newRow("UCSAdaptor", ucsID, ele, null);
			dObj.addRow(row);
			Row server = parentOf(ele.getAttribute("dn"), serverByDn);
			if(server != null) {
				link(dObj, "BladeServerToUCSAdaptor", "SERVER_ID", server, "SERVER_ID", "ADAPTOR_ID", row, "ADAPTOR_ID");
			}
		}
		for(Element ele : classes.get("processorUnit")) {
			Row server = parentOf(ele.getAttribute("dn"), serverByDn);
			Row row = newRow("BladeServersProcessorUnit", ucsID, ele, new String[][]{{"MODEL", "model"}, {"OPERSTATE", "operState"}, {"OPERABILITY", "operability"}, {"CORES", "cores", "int"}, {"THREADS", "threads", "int"}, {"SPEED", "speed"}, {"ARCH", "arch"}});
			// A processor stays stored without SERVER_ID when no server read this time holds its
			// DN.
			if(server != null) {
				row.set("SERVER_ID", server.get("SERVER_ID"));
			}
			dObj.addRow(row);
		}
		for(Element ele : classes.get("etherPIo")) {
			Row fabric = parentOf(ele.getAttribute("dn"), fabricByDn);
			Row row = newRow("FabricPorts", ucsID, ele, new String[][]{{"PORTID", "portId"}, {"SLOTID", "slotId"}, {"IFROLE", "ifRole"}, {"IFTYPE", "ifType"}, {"OPERSTATE", "operState"}, {"ADMINSTATE", "adminState"}, {"OPERSPEED", "operSpeed"}, {"PEERDN", "peerDn"}});
			if(fabric != null) {
				row.set("FABRIC_ID", fabric.get("FABRIC_ID"));
			}
			dObj.addRow(row);
		}
		for(Element ele : classes.get("lsServer")) {
			// Only the profiles in use; the templates are not servers' profiles.
			if(ele.getAttribute("type").endsWith("template")) {
				continue;
			}
			// The extra NAME column replaces the DN-derived name with the profile's own name
			// attribute.
			Row row = newRow("UCSServiceProfiles", ucsID, ele, new String[][]{{"NAME", "name"}, {"TYPE", "type"}, {"ASSIGNSTATE", "assignState"}, {"ASSOCSTATE", "assocState"}, {"PNDN", "pnDn"}, {"OPERSTATE", "operState"}, {"CONFIGSTATE", "configState"}});
			dObj.addRow(row);
		}
		// Every new row, detail row and mapping row goes to the database in this one call after
		// the deletes above.
		DataAccess.add(dObj);
		// The counts are of objects read for this type, not of all rows stored for the device.
		OpManagerLogger.printLog(1, "UCSDiscovery : inventory (" + type + ") of " + deviceName + " read: " + chassisByDn.size() + " chassis, " + serverByDn.size() + " servers, " + fabricByDn.size() + " fabric interconnects, " + fexByDn.size() + " fabric extenders");
	}
}
