/*
 * Answers client requests by request ID through getResultForRequest. It reads managed-object
 * properties, lists polled instances from today's raw statistics table, edits device properties
 * and the status poll, walks SNMP tables with SnmpTarget, and reads, creates, saves and deletes
 * business views. The business view methods derive names from each other: a view v gives the map
 * v_bview.netmap through toMapName and the group v_bv, and toViewName strips the map suffix, so a
 * request may give either form. saveMembers applies a request's removed and added lists to the map
 * through MapAPI, to MapLink rows and to GroupTable rows, then refreshes the group's status
 * through BusinessViewUtil. Database reads use pooled prepared statements that are closed in
 * finally blocks.
 */
package com.adventnet.me.opmanager.server.commlayer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.BulkOperationsUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedGroupObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Answers the managed-object requests (1xx) and the device, SNMP table and business view requests
 * (2xx). A business view is the map "name_bview.netmap", the group object "name_bv" whose members
 * (GroupTable rows) are the devices on the map, and its BusinessViewDetails row (named by the map).
 */
public class RequestHandler2 implements OpManagerRequestIDs
{
	/**
	 * Example: the view "Core" has the map "Core_bview.netmap".
	 */
	private static final String BV_MAP_SUFFIX = "_bview.netmap";
	/**
	 * Example: the view "Core" has the group object "Core_bv".
	 */
	private static final String BV_GROUP_SUFFIX = "_bv";
	/**
	 * The last field of the status poll key built in updateStatusPoll.
	 */
	private static final String STATUS_OID = "2.2.1.16";

	/**
	 * The columns of the SNMP tables a GET_SNMP_TABLE request names by its "info": the routing
	 * table and the address table of MIB-II and the spanning tree port table of the bridge MIB.
	 */
	private static final Properties SNMP_TABLES = new Properties();
	static {
		// Each value has the form "oid=Label;oid=Label". getSNMPTable takes the part before "=" as
		// the column OID to walk and the part after it as the header label.
		SNMP_TABLES.setProperty("ROUTING", ".1.3.6.1.2.1.4.21.1.1=Destination;.1.3.6.1.2.1.4.21.1.2=Interface;.1.3.6.1.2.1.4.21.1.7=NextHop;.1.3.6.1.2.1.4.21.1.8=Type");
		SNMP_TABLES.setProperty("ADDRESS", ".1.3.6.1.2.1.4.20.1.1=Address;.1.3.6.1.2.1.4.20.1.2=Interface;.1.3.6.1.2.1.4.20.1.3=Netmask");
		SNMP_TABLES.setProperty("STP", ".1.3.6.1.2.1.17.2.15.1.1=Port;.1.3.6.1.2.1.17.2.15.1.2=Priority;.1.3.6.1.2.1.17.2.15.1.3=State;.1.3.6.1.2.1.17.2.15.1.4=Enable;.1.3.6.1.2.1.17.2.15.1.5=PathCost;.1.3.6.1.2.1.17.2.15.1.6=DesignatedRoot;.1.3.6.1.2.1.17.2.15.1.7=DesignatedCost;.1.3.6.1.2.1.17.2.15.1.8=DesignatedBridge;.1.3.6.1.2.1.17.2.15.1.9=DesignatedPort;.1.3.6.1.2.1.17.2.15.1.10=ForwardTransitions");
	}

	/**
	 * The two overloads send a message with an exception to printErr, and a plain message to
	 * printLog as its toString.
	 */
	private static void printLogMessage(int level,Object message,Throwable exp){
		OpManagerLogger.printErr(level,message, exp);
	}

	private static void printLogMessage(int level,Object message){
		OpManagerLogger.printLog(level,message.toString());
	}

	private TopoAPI getTopoAPI() {
		return (TopoAPI)NmsUtil.getAPI("TopoAPI");
	}

	private MapAPI getMapAPI() {
		return (MapAPI)NmsUtil.getAPI("MapAPI");
	}

	/**
	 * Dispatches on the request ID. Requests that only change something answer with empty
	 * properties; a device that cannot be read for GET_DEVICE_PROPS answers null.
	 */
	Properties getResultForRequest(Properties reqProps,int requestID) throws Exception
	{
		Properties resProps = new Properties();
		switch(requestID) {
		case GET_MO_PROPS:
			// The managed object is looked up by the request's MOName.
			resProps.put("MO_PROPS", getTopoAPI().getPropertiesOfObject(reqProps.getProperty("MOName")));
			break;
		case GET_INSTANCES_FOR_MULTIPLE_POLLEDDATA:
			resProps.put("Vector", getInstancesForPolledData(reqProps));
			break;
		case GET_BVMAP_OBJECT_DETAILS:
			// The whole answer is replaced by the view's details.
			resProps = getBusinessViewDetails(reqProps.getProperty("mapName"));
			break;
		case GET_DEVICE_PROPS:
			try {
				// The device details are returned directly. A failure is caught here and answers
				// null, instead of reaching the dispatcher, which would answer empty properties.
				return DeviceDetailsUtil.getDeviceDetails(reqProps);
			} catch(Exception e) {
				printLogMessage(2,"RH2 : cannot read the properties of "+reqProps.getProperty("ObjectName"),e);
				return null;
			}
		case SET_DEVICE_PROPS:
			resProps = setDeviceProperties(reqProps);
			break;
		case GET_SNMP_TABLE:
			resProps.put("SNMPData", getSNMPTable(reqProps));
			break;
		case ADD_BUSINESS_VIEW:
			resProps = addBusinessView(reqProps);
			break;
		case UPDATE_BUSINESS_VIEW:
			updateBusinessView((Properties)reqProps.get("mapProperties"));
			break;
		case DELETE_BUSINESS_VIEW:
			resProps = deleteBusinessView(reqProps.getProperty("nodeName"));
			break;
		case GET_INTERFACES_FOR_DEVICE:
			// Despite the request name, the answer holds the IP SLA monitors between source and
			// target.
			resProps = getIpSlaMonitors(reqProps.getProperty("source"), reqProps.getProperty("target"));
			break;
		case REMOVE_SYMBOL:
			removeSymbol(reqProps.getProperty("mapName"), reqProps.getProperty("name"));
			break;
		case SAVE_BUSINESS_VIEW:
			resProps = saveBusinessView(reqProps);
			break;
		default:
			// An unhandled ID is logged and answered with empty properties.
			printLogMessage(2,"RH2 : request "+requestID+" is not handled");
		}
		return resProps;
	}

	// ---------------------------------------------------------------- polled data

	/**
	 * The instances collected today for the polls of the agent that have the given name (or policy
	 * name) and OID, each as instance, DISPLAYNAME (its InstanceData value, else the instance),
	 * name and oid. A numeric StartTime and EndTime limit the samples to that window.
	 */
	private Vector getInstancesForPolledData(Properties reqProps) {
		Vector instances = new Vector();
		String agent = reqProps.getProperty("AgentName");
		String pdName = reqProps.getProperty("PolledDataName");
		String oid = reqProps.getProperty("OID");
		String pollID = reqProps.getProperty("ID");
		// toLong gives -1 for a missing or non-numeric value, so the time window applies only when
		// both ends are positive.
		long startTime = toLong(reqProps.getProperty("StartTime"));
		long endTime = toLong(reqProps.getProperty("EndTime"));
		// If any of the three required values is missing, an empty Vector is returned without
		// querying.
		if(agent == null || pdName == null || oid == null) {
			return instances;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The statistics table depends on the agent and comes from ReportUtil. It is
			// concatenated into the SQL because a table name cannot be a bind parameter; every
			// request value goes through a placeholder.
			String statsTable = ReportUtil.getInstance().getTodayRawTableName(agent);
			StringBuilder query = new StringBuilder("SELECT DISTINCT ST.INSTANCE, ID.VALUE, PD.NAME, PD.OID FROM PolledData PD INNER JOIN ");
			query.append(statsTable).append(" ST ON PD.ID=ST.POLLID LEFT JOIN InstanceData ID ON ST.POLLID=ID.POLLID AND ST.INSTANCE=ID.INSTANCE");
			// The agent is compared case-insensitively. pdName is bound twice so that it can match
			// either the poll name or the policy name.
			query.append(" WHERE LOWER(PD.AGENT)=LOWER(?) AND (PD.NAME=? OR PD.POLICYNAME=?) AND PD.OID=?");
			if(pollID != null) {
				query.append(" AND PD.ID=?");
			}
			if(startTime > 0 && endTime > 0) {
				query.append(" AND ST.TTIME BETWEEN ? AND ?");
			}
			query.append(" ORDER BY ST.INSTANCE");
			ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
			// Placeholders are bound in the order the clauses were appended. With both the ID and
			// the window present: agent 1, name 2, policy 3, oid 4, id 5, start 6, end 7.
			int i = 1;
			ps.setString(i++, agent);
			ps.setString(i++, pdName);
			ps.setString(i++, pdName);
			ps.setString(i++, oid);
			if(pollID != null) {
				// A non-numeric ID throws NumberFormatException, which is caught below, and an
				// empty Vector is returned.
				ps.setLong(i++, Long.parseLong(pollID));
			}
			if(startTime > 0 && endTime > 0) {
				ps.setLong(i++, startTime);
				ps.setLong(i++, endTime);
			}
			rs = ps.executeQuery();
			while(rs.next()) {
				Properties p = new Properties();
				String instance = rs.getString(1);
				p.setProperty("instance", instance);
				// The InstanceData value is used when the left join found one, otherwise the raw
				// instance.
				p.setProperty("DISPLAYNAME", rs.getString(2) != null ? rs.getString(2) : instance);
				p.setProperty("name", rs.getString(3));
				p.setProperty("oid", rs.getString(4));
				p.setProperty("agentName", agent);
				instances.addElement(p);
			}
		} catch(Exception e) {
			// On an error the rows read so far are still returned.
			printLogMessage(2,"RH2 : cannot read the instances of "+pdName+" on "+agent,e);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
		}
		return instances;
	}

	/**
	 * Examples: " 42 " gives 42; "abc" or null gives -1.
	 */
	private static long toLong(String value) {
		try {
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	// ---------------------------------------------------------------- device properties

	/**
	 * Applies MO_PROPERTIES to the object named OBJECT_NAME and DEPENDENCY to its dependency. The
	 * status poll takes pollEnabled and pollPeriod. A new IP address that another device already
	 * has is not applied (isIpAddressExist), nor is polling over SNMP for a device that does not
	 * answer SNMP (nonSNMPDevice).
	 */
	private Properties setDeviceProperties(Properties reqProps) throws Exception {
		Properties resProps = new Properties();
		String name = reqProps.getProperty("OBJECT_NAME");
		Properties moProps = (Properties)reqProps.get("MO_PROPERTIES");
		// Both flags start false and turn "true" only when that part of the change was dropped.
		resProps.setProperty("isIpAddressExist", "false");
		resProps.setProperty("nonSNMPDevice", "false");
		if(name == null) {
			return resProps;
		}
		TopoAPI topoAPI = getTopoAPI();
		if(moProps != null && !moProps.isEmpty()) {
			// A copy is used, so removing the poll keys and the rejected values leaves the
			// caller's map unchanged.
			Properties props = (Properties)moProps.clone();
			// pollEnabled and pollPeriod belong to the status poll, not to the managed object, so
			// they are taken out before setProperties.
			String pollEnabled = (String)props.remove("pollEnabled");
			String pollPeriod = (String)props.remove("pollPeriod");
			// checkOut returns the object for editing; the finally block unlocks it even when the
			// update throws.
			ManagedObject mo = topoAPI.checkOut(name);
			if(mo == null) {
				// An unknown object returns here, before the dependency is applied.
				printLogMessage(2,"RH2 : no object "+name+" to update");
				return resProps;
			}
			try {
				Properties current = mo.getProperties();
				String ipAddress = props.getProperty("ipAddress");
				// The check runs only when the address changes. If getNodeNameByIP names a
				// different object as owner, the new address is dropped.
				if(ipAddress != null && !ipAddress.equals(current.getProperty("ipAddress"))) {
					String owner = topoAPI.getNodeNameByIP(ipAddress);
					if(owner != null && !owner.equals(name)) {
						props.remove("ipAddress");
						resProps.setProperty("isIpAddressExist", "true");
					}
				}
				// A request to poll over SNMP is dropped unless the device's isSNMP property is
				// "true".
				if("SNMP".equalsIgnoreCase(props.getProperty("pollUsing")) && !"true".equalsIgnoreCase(current.getProperty("isSNMP"))) {
					props.remove("pollUsing");
					resProps.setProperty("nonSNMPDevice", "true");
				}
				mo.setProperties(props);
				topoAPI.updateObject(mo, true, false);
			} finally {
				topoAPI.unlock(mo);
			}
			// The status poll is touched only when the request carried one of its two settings.
			if(pollEnabled != null || pollPeriod != null) {
				updateStatusPoll(name, pollEnabled, pollPeriod);
			}
		}
		// The dependency is applied even when MO_PROPERTIES was missing or empty.
		Properties dependency = (Properties)reqProps.get("DEPENDENCY");
		if(dependency != null) {
			BulkOperationsUtil.getInstance().updateDependency(name, dependency);
		}
		return resProps;
	}

	private void updateStatusPoll(String name, String pollEnabled, String pollPeriod) {
		// Example: the device "Router1" gives "stat\trouter1\t" followed by STATUS_OID; the name
		// is lower-cased.
		String pollKey = "stat\t"+name.toLowerCase()+"\t"+STATUS_OID;
		PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
		try {
			PolledData pData = (PolledData)pollAPI.checkOut(pollKey);
			// A device without this poll is left unchanged.
			if(pData == null) {
				return;
			}
			if(pollEnabled != null) {
				// Boolean.valueOf enables the poll only for "true" in any case; any other text
				// disables it.
				pData.setActive(Boolean.valueOf(pollEnabled).booleanValue());
			}
			// A period of zero or less is ignored. Non-numeric text throws NumberFormatException,
			// which is caught below, and modifyPoll is not called.
			if(pollPeriod != null && Integer.parseInt(pollPeriod) > 0) {
				pData.setPeriod(Integer.parseInt(pollPeriod));
			}
			pollAPI.modifyPoll(pData, true);
		} catch(Exception e) {
			printLogMessage(2,"RH2 : cannot change the status poll of "+name,e);
		}
	}

	// ---------------------------------------------------------------- SNMP tables

	/**
	 * The SNMP table that "info" names (ROUTING, ADDRESS or STP), or the "columns" given, walked
	 * on the device "name" with its own SNMP settings. Null when the device is unknown or does not
	 * answer.
	 */
	private Vector getSNMPTable(Properties reqProps) throws Exception {
		// The device is named by "name", falling back to "ObjectName".
		String name = reqProps.getProperty("name", reqProps.getProperty("ObjectName"));
		String info = reqProps.getProperty("info");
		// Explicit "columns" win over "info". The info value is upper-cased for the lookup, so
		// "stp" selects STP.
		String columns = reqProps.getProperty("columns", info == null ? null : SNMP_TABLES.getProperty(info.toUpperCase()));
		if(name == null || columns == null) {
			return null;
		}
		Properties moProps = getTopoAPI().getPropertiesOfObject(name);
		if(moProps == null) {
			return null;
		}
		// A missing or invalid snmpport becomes -1, and the port then defaults to 161.
		int port = (int)toLong(moProps.getProperty("snmpport"));
		// The target address is the device's ipAddress, or the device name when that property is
		// absent.
		return getSNMPTable(name, port > 0 ? port : 161, moProps.getProperty("community"), columns, moProps.getProperty("version", ""), moProps.getProperty("userName", ""), moProps.getProperty("contextName", ""), moProps.getProperty("ipAddress", name));
	}

	/**
	 * Walks the columns ("oid=Label;oid=Label") of one SNMP table. The first row holds the labels,
	 * each further row the values of one table row in column order. Null when the agent does not
	 * answer.
	 */
	public Vector getSNMPTable(String deviceName, int port, String community, String columns, String version, String userName, String contextName, String targetAddress)
	{
		return getSNMPTable(deviceName, port, community, columns, version, userName, contextName, targetAddress, false);
	}

	/**
	 * As above; a storage device lists far more entries (volumes, disks, LUNs) than other devices,
	 * so its walk may read up to 5000 rows instead of 2000.
	 */
	public Vector getSNMPTable(String deviceName, int port, String community, String columns, String version, String userName, String contextName, String targetAddress, boolean isStorageDevice)
	{
		// Example: "1.2=A;1.3" gives the oids [1.2, 1.3] and the header [A, 1.3]; a column without
		// a label is headed by its OID.
		String[] pairs = columns.split(";");
		String[] oids = new String[pairs.length];
		Vector header = new Vector();
		for(int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			oids[i] = eq == -1 ? pairs[i].trim() : pairs[i].substring(0, eq).trim();
			header.addElement(eq == -1 ? oids[i] : pairs[i].substring(eq + 1).trim());
		}
		SnmpTarget target = new SnmpTarget();
		try {
			target.setTargetHost(targetAddress != null && !targetAddress.equals("") ? targetAddress : deviceName);
			target.setTargetPort(port);
			// "v3" uses the user name and the context name. Every other version uses the
			// community, with version value 0 for "v1" and 1 otherwise, including an empty
			// version.
			if("v3".equalsIgnoreCase(version)) {
				target.setSnmpVersion(3);
				target.setPrincipal(userName);
				target.setContextName(contextName);
			} else {
				target.setSnmpVersion("v1".equalsIgnoreCase(version) ? 0 : 1);
				target.setCommunity(community);
			}
			target.setMaxNumRows(isStorageDevice ? 5000 : 2000);
			target.setObjectIDList(oids);
			// Each inner array is one table row, with values in the order of the OIDs; null means
			// the agent did not answer.
			String[][] result = target.snmpGetAllList();
			if(result == null) {
				printLogMessage(4,"RH2 : SNMP table of "+deviceName+" not read: "+target.getErrorString());
				return null;
			}
			Vector table = new Vector();
			table.addElement(header);
			for(String[] row : result) {
				Vector values = new Vector();
				for(String value : row) {
					values.addElement(value);
				}
				table.addElement(values);
			}
			return table;
		} finally {
			// The target is released in the finally block, so it is freed on the null path and on
			// exceptions too.
			target.releaseResources();
		}
	}

	// ---------------------------------------------------------------- business views

	private static String toMapName(String name) {
		// Idempotent: "Core" and "Core_bview.netmap" both give "Core_bview.netmap".
		return name.endsWith(BV_MAP_SUFFIX) ? name : name + BV_MAP_SUFFIX;
	}

	private static String toViewName(String mapName) {
		// A name without the suffix is returned unchanged.
		return mapName.endsWith(BV_MAP_SUFFIX) ? mapName.substring(0, mapName.length() - BV_MAP_SUFFIX.length()) : mapName;
	}

	/**
	 * Creates the view's map, group object and details row, then places the members given. The
	 * answer holds "result" when the view was made and "error" when a view of that name exists.
	 */
	private Properties addBusinessView(Properties reqProps) throws Exception {
		Properties resProps = new Properties();
		Properties mapProps = (Properties)reqProps.get("mapProperties");
		// mapProperties must be present. Without it a NullPointerException is thrown, and the
		// dispatcher answers that with empty properties.
		String viewName = toViewName(mapProps.getProperty("name"));
		String mapName = toMapName(viewName);
		String groupName = viewName + BV_GROUP_SUFFIX;
		String label = mapProps.getProperty("label", viewName);
		MapAPI mapAPI = getMapAPI();
		// If the map already exists, nothing is created and the answer carries the error text.
		if(mapAPI.doesTheMapExist(mapName)) {
			resProps.setProperty("error", NmsUtil.GetString("webclient.map.exists"));
			return resProps;
		}
		Properties props = (Properties)mapProps.clone();
		props.setProperty("name", mapName);
		props.setProperty("label", label);
		// When addMap fails, neither the group nor the details row is created.
		if(!mapAPI.addMap(mapName, props)) {
			resProps.setProperty("error", NmsUtil.GetString("webclient.businessview.add.failure"));
			return resProps;
		}
		TopoAPI topoAPI = getTopoAPI();
		// An existing group object of that name is reused, not added again.
		if(topoAPI.getByName(groupName) == null) {
			ManagedGroupObject group = new ManagedGroupObject();
			group.setName(groupName);
			group.setDisplayName(label);
			group.setType("MOGroup");
			group.setManaged(true);
			topoAPI.addObject(group);
		}
		BusinessViewUtil.getInstance().addBusinessView(mapName, groupName);
		// The copy, carrying the normalized map name and label, replaces the request's map
		// properties before the members are saved.
		reqProps.put("mapProperties", props);
		saveMembers(mapName, groupName, reqProps);
		resProps.setProperty("result", NmsUtil.GetString("webclient.businessview.add.success"));
		resProps.setProperty("mapName", mapName);
		return resProps;
	}

	/**
	 * Writes the label, background image and layout of the view's map, and the label on its group
	 * object.
	 */
	private void updateBusinessView(Properties mapProps) throws Exception {
		if(mapProps == null || mapProps.getProperty("name") == null) {
			return;
		}
		String mapName = toMapName(mapProps.getProperty("name"));
		UpdateQueryImpl uq = new UpdateQueryImpl("MapDB");
		// Each pair maps a request key to a MapDB column; only keys present in the request are
		// written.
		String[][] columns = {{"label","LABEL"},{"imageName","IMAGENAME"},{"currentTopology","CURRENTTOPOLOGY"},{"bgColor","BACKGROUNDCOLOR"}};
		boolean changed = false;
		for(String[] col : columns) {
			if(mapProps.getProperty(col[0]) != null) {
				uq.setUpdateColumn(col[1], mapProps.getProperty(col[0]));
				changed = true;
			}
		}
		// With none of the keys given, no update is issued and the group keeps its label.
		if(!changed) {
			return;
		}
		uq.setCriteria(new Criteria(new Column("MapDB","NAME"), mapName, QueryConstants.EQUAL));
		DataAccess.update(uq);
		String label = mapProps.getProperty("label");
		if(label != null) {
			TopoAPI topoAPI = getTopoAPI();
			// The new label is also set as the display name of the view's group object.
			ManagedObject group = topoAPI.checkOut(toViewName(mapName) + BV_GROUP_SUFFIX);
			if(group != null) {
				group.setDisplayName(label);
				topoAPI.updateObject(group, true, true);
			}
		}
	}

	/**
	 * Places the members of a SAVE_BUSINESS_VIEW request on the map named by its mapProperties.
	 */
	private Properties saveBusinessView(Properties reqProps) throws Exception {
		Properties resProps = new Properties();
		Properties mapProps = (Properties)reqProps.get("mapProperties");
		if(mapProps == null || mapProps.getProperty("name") == null) {
			return resProps;
		}
		String mapName = toMapName(mapProps.getProperty("name"));
		// If the map does not exist, nothing is saved and the answer carries the error text.
		if(!getMapAPI().doesTheMapExist(mapName)) {
			resProps.setProperty("error", NmsUtil.GetString("webclient.map.notexists"));
			return resProps;
		}
		saveMembers(mapName, toViewName(mapName) + BV_GROUP_SUFFIX, reqProps);
		BusinessViewUtil.getInstance().updateBVStatus(toViewName(mapName) + BV_GROUP_SUFFIX);
		resProps.setProperty("result", NmsUtil.GetString("webclient.businessview.save.success"));
		resProps.setProperty("mapName", mapName);
		return resProps;
	}

	/**
	 * Removed devices, shortcuts and links leave the map (devices also the group); added devices
	 * and shortcuts are placed as symbols (devices also join the group), added links as links;
	 * the selected devices keep their new places. The group then takes its members' worst status.
	 */
	private void saveMembers(String mapName, String groupName, Properties reqProps) throws Exception {
		MapAPI mapAPI = getMapAPI();
		// The removal lists accept either plain names or maps with a "name" entry. removeSymbol
		// then also clears the symbol's links on this map and, for a view map, its group
		// membership.
		for(String key : new String[]{"removedDevices", "removedShortcuts"}) {
			for(Object o : list(reqProps.get(key))) {
				String name = o instanceof Map ? (String)((Map)o).get("name") : String.valueOf(o);
				mapAPI.deleteSymbol(mapName, name);
				removeSymbol(mapName, name);
			}
		}
		for(Object o : list(reqProps.get("removedLinks"))) {
			// The link rows are deleted by the link's name and this map.
			String name = o instanceof Map ? linkName(toProperties((Map)o)) : String.valueOf(o);
			DataAccess.delete(new Criteria(new Column("MapLink","NAME"), name, QueryConstants.EQUAL).and(new Criteria(new Column("MapLink","MAPNAME"), mapName, QueryConstants.EQUAL)));
		}
		// selectedDevices comes last and only updates symbols already on the map; a selected
		// device that is not there is skipped. Entries that are not maps, or that have no name,
		// are skipped.
		for(String key : new String[]{"addedDevices", "shortcuts", "addedShortcuts", "selectedDevices"}) {
			for(Object o : list(reqProps.get(key))) {
				if(!(o instanceof Map)) {
					continue;
				}
				Properties symbol = toProperties((Map)o);
				String name = symbol.getProperty("name");
				if(name == null) {
					continue;
				}
				// mapName is removed so that the symbol goes to the map passed in; objName
				// defaults to the symbol name.
				symbol.remove("mapName");
				if(symbol.getProperty("objName") == null) {
					symbol.setProperty("objName", name);
				}
				// An existing symbol is updated instead of being added a second time.
				if(mapAPI.getSymbolProperties(mapName, name) == null) {
					if("selectedDevices".equals(key)) {
						continue;
					}
					mapAPI.addSymbol(mapName, symbol);
				} else {
					mapAPI.updateSymbol(mapName, symbol);
				}
				// Only added devices that are not MOGroup shortcuts join the view's group.
				if(key.equals("addedDevices") && !"MOGroup".equals(symbol.getProperty("type"))) {
					addGroupMember(groupName, name);
				}
			}
		}
		for(Object o : list(reqProps.get("addedLinks"))) {
			if(o instanceof Map) {
				Properties link = toProperties((Map)o);
				link.remove("mapName");
				// A link without a name gets one from linkName. For example, source "r1" and dest
				// "s1" give "r1~s1".
				link.setProperty("name", linkName(link));
				mapAPI.addLink(mapName, link);
			}
		}
		// The group's status is recalculated from its members after all changes.
		BusinessViewUtil.getInstance().updateBVStatus(Collections.singletonList(groupName));
	}

	private static List list(Object o) {
		// Anything that is not a List, including null, becomes an empty list.
		return o instanceof List ? (List)o : new ArrayList();
	}

	private static Properties toProperties(Map map) {
		Properties p = new Properties();
		for(Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			// Entries with a null key or value are dropped; the others become strings through
			// String.valueOf.
			if(e.getKey() != null && e.getValue() != null) {
				p.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		return p;
	}

	/** A link is named by its "name" (or "Name"), else "source~dest". */
	private static String linkName(Properties link) {
		String name = link.getProperty("name", link.getProperty("Name"));
		// A link without a name and without both ends is named "null~null".
		return name != null ? name : link.getProperty("source") + "~" + link.getProperty("dest");
	}

	private void addGroupMember(String groupName, String member) throws Exception {
		Criteria crit = new Criteria(new Column("GroupTable","NAME"), groupName, QueryConstants.EQUAL).and(new Criteria(new Column("GroupTable","MEMBERNAME"), member, QueryConstants.EQUAL));
		// The row is added only when none exists, so repeated saves never duplicate a membership.
		if(DataAccess.get("GroupTable", crit).isEmpty()) {
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("GroupTable");
			row.set("NAME", groupName);
			row.set("MEMBERNAME", member);
			dobj.addRow(row);
			DataAccess.add(dobj);
		}
	}

	/**
	 * After a symbol left a view's map: its links there go, and it leaves the view's group.
	 */
	private void removeSymbol(String mapName, String name) throws Exception {
		if(mapName == null || name == null) {
			return;
		}
		getMapAPI().deleteSymbol(mapName, name);
		Criteria onMap = new Criteria(new Column("MapLink","MAPNAME"), mapName, QueryConstants.EQUAL);
		// Links where the symbol is the source and links where it is the destination are deleted
		// in two separate statements, both limited to this map.
		DataAccess.delete(onMap.and(new Criteria(new Column("MapLink","SOURCE"), name, QueryConstants.EQUAL)));
		DataAccess.delete(onMap.and(new Criteria(new Column("MapLink","DEST"), name, QueryConstants.EQUAL)));
		// Group membership is removed only on business view maps, whose group name can be derived
		// from the map.
		if(mapName.endsWith(BV_MAP_SUFFIX)) {
			String groupName = toViewName(mapName) + BV_GROUP_SUFFIX;
			DataAccess.delete(new Criteria(new Column("GroupTable","NAME"), groupName, QueryConstants.EQUAL).and(new Criteria(new Column("GroupTable","MEMBERNAME"), name, QueryConstants.EQUAL)));
		}
	}

	/**
	 * Deletes the view's map, group object and details row; the answer holds the view's bvId.
	 */
	private Properties deleteBusinessView(String mapName) throws Exception {
		Properties resProps = new Properties();
		if(mapName == null) {
			return resProps;
		}
		String viewName = toViewName(mapName);
		String groupName = viewName + BV_GROUP_SUFFIX;
		try {
			// The id is read before the details row is deleted below. If the lookup fails it is
			// logged and the answer has no bvId.
			resProps.put("bvId", Long.valueOf(BusinessViewUtil.getInstance().getBusinessViewId(toMapName(viewName))));
		} catch(Exception e) {
			printLogMessage(4,"RH2 : no details row for the business view "+viewName);
		}
		// The map name is normalized, so the request may name either the view or its map.
		getMapAPI().deleteMap(toMapName(mapName));
		// The membership rows are deleted before the group object itself.
		DataAccess.delete(new Criteria(new Column("GroupTable","NAME"), groupName, QueryConstants.EQUAL));
		TopoAPI topoAPI = getTopoAPI();
		ManagedObject group = topoAPI.getByName(groupName);
		if(group != null) {
			topoAPI.deleteObject(group);
		}
		BusinessViewUtil.getInstance().deleteBusinessView(toMapName(viewName));
		return resProps;
	}

	/**
	 * The map's properties, its symbols and links (allMapObjects, each with its className), the
	 * names of the devices on it (deviceList) and the shortcuts to other views (shortcuts).
	 */
	private Properties getBusinessViewDetails(String mapName) throws Exception {
		Properties resProps = new Properties();
		List allMapObjects = new ArrayList();
		List deviceList = new ArrayList();
		List shortcuts = new ArrayList();
		resProps.put("allMapObjects", allMapObjects);
		resProps.put("deviceList", deviceList);
		resProps.put("shortcuts", shortcuts);
		MapAPI mapAPI = getMapAPI();
		// A null name or an unknown map answers three empty lists and no mapProperties.
		MapSymbol map = mapName == null ? null : mapAPI.getMap(mapName);
		if(map == null) {
			return resProps;
		}
		resProps.put("mapProperties", map.getProperties());
		TopoAPI topoAPI = getTopoAPI();
		// Symbol names are read from MapSymbol for this map and sorted; each one is then loaded
		// through MapAPI.
		for(Iterator it = queryColumn("SELECT NAME FROM MapSymbol WHERE MAPNAME=? ORDER BY NAME", mapName).iterator(); it.hasNext();) {
			Properties symbol = mapAPI.getSymbolProperties(mapName, (String)it.next());
			if(symbol == null) {
				continue;
			}
			// objName defaults to the symbol name. The managed object behind it supplies the
			// status, and the type when the symbol has none.
			String objName = symbol.getProperty("objName", symbol.getProperty("name"));
			symbol.setProperty("objName", objName);
			symbol.setProperty("className", "MapSymbol");
			ManagedObject mo = topoAPI.getByName(objName);
			if(mo != null) {
				symbol.setProperty("status", String.valueOf(mo.getStatus()));
				if(symbol.getProperty("type") == null && mo.getType() != null) {
					symbol.setProperty("type", mo.getType());
				}
			}
			if(symbol.getProperty("type") == null) {
				symbol.setProperty("type", "");
			}
			// MOGroup symbols are shortcuts to other views, so they stay out of allMapObjects and
			// deviceList.
			if("MOGroup".equals(symbol.getProperty("type"))) {
				shortcuts.add(symbol);
			} else {
				allMapObjects.add(symbol);
				deviceList.add(objName);
			}
		}
		// Links are appended after all symbols.
		allMapObjects.addAll(getLinks(mapName));
		return resProps;
	}

	private List getLinks(String mapName) {
		List links = new ArrayList();
		PreparedStatement ps = null, userPs = null;
		ResultSet rs = null, userRs = null;
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement("SELECT NAME, SOURCE, DEST, OBJNAME, STATUS, LINKTYPE FROM MapLink WHERE MAPNAME=? ORDER BY NAME");
			ps.setString(1, mapName);
			rs = ps.executeQuery();
			// The user-property query is prepared once and run again for each link with that
			// link's name and this map.
			userPs = ConnectionPool.getInstance().getPreparedStatement("SELECT PROPNAME, PROPVAL FROM MAPUSERPROPS WHERE NAME=? AND MAPNAME=?");
			while(rs.next()) {
				Properties link = new Properties();
				userPs.setString(1, rs.getString(1));
				userPs.setString(2, mapName);
				userRs = userPs.executeQuery();
				while(userRs.next()) {
					// User properties are set first, so the fixed columns set below override any
					// key with the same name; null values are skipped.
					if(userRs.getString(2) != null) {
						link.setProperty(userRs.getString(1), userRs.getString(2));
					}
				}
				// Each per-link result set is closed before the next run; the last one is also
				// closed in the finally block.
				userRs.close();
				link.setProperty("name", rs.getString(1));
				link.setProperty("source", String.valueOf(rs.getString(2)));
				link.setProperty("dest", String.valueOf(rs.getString(3)));
				link.setProperty("objName", rs.getString(4) != null ? rs.getString(4) : rs.getString(1));
				// The status defaults to "5" when the column is null.
				link.setProperty("status", rs.getString(5) != null ? rs.getString(5) : "5");
				if(rs.getString(6) != null) {
					link.setProperty("linkType", rs.getString(6));
				}
				link.setProperty("className", "MapLink");
				if(link.getProperty("type") == null) {
					link.setProperty("type", "");
				}
				links.add(link);
			}
		} catch(Exception e) {
			// On an error the links read so far are still returned.
			printLogMessage(2,"RH2 : cannot read the links of "+mapName,e);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(userRs,userPs);
		}
		return links;
	}

	/**
	 * Runs a one-column query with one string parameter. On an error it logs and returns the
	 * values read so far.
	 */
	private List queryColumn(String sql, String param) {
		List values = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement(sql);
			ps.setString(1, param);
			rs = ps.executeQuery();
			while(rs.next()) {
				values.add(rs.getString(1));
			}
		} catch(Exception e) {
			printLogMessage(2,"RH2 : query failed: "+sql,e);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
		}
		return values;
	}

	// ---------------------------------------------------------------- IP SLA

	/**
	 * The IP SLA monitors of the source device ("IpSla_ID" objects under it) whose target object
	 * ("ID_target") is the given target, as IpSlaMonitors: monitor name to display name. No
	 * IpSlaMonitors entry when there is none.
	 */
	private Properties getIpSlaMonitors(String source, String target) throws Exception {
		Properties resProps = new Properties();
		if(source == null || target == null) {
			return resProps;
		}
		TopoAPI topoAPI = getTopoAPI();
		Properties crit = new Properties();
		crit.setProperty("type", "IpSlaMonitor");
		crit.setProperty("parentKey", source);
		Properties monitors = new Properties();
		// The candidates are objects of type IpSlaMonitor whose parentKey is the source device.
		for(Enumeration en = topoAPI.getObjectNamesWithProps(crit).elements(); en.hasMoreElements();) {
			String monitor = (String)en.nextElement();
			// The id is the text after the first underscore. For example, "IpSla_7" gives "7", and
			// a monitor counts when an object "7_" followed by the target exists. A name without
			// an underscore is used whole.
			String id = monitor.substring(monitor.indexOf('_') + 1);
			if(topoAPI.getByName(id + "_" + target) != null) {
				ManagedObject mo = topoAPI.getByName(monitor);
				// The display name is used when the object has one, otherwise the monitor name.
				monitors.setProperty(monitor, mo != null && mo.getDisplayName() != null ? mo.getDisplayName() : monitor);
			}
		}
		// When no monitor matched, the answer has no IpSlaMonitors key.
		if(!monitors.isEmpty()) {
			resProps.put("IpSlaMonitors", monitors);
		}
		return resProps;
	}
}
