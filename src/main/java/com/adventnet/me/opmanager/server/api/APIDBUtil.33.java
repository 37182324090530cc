package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogRule;
import com.adventnet.me.opmanager.server.wineventlog.EventLogScheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class APIDBUtil {

	/**
	 * Returns standard name mapped to a list of graph Properties for one category. A graph with no
	 * threshold row gets thresholdEnabled "false", as does any graph when isMonitorProfile is
	 * false.
	 */
	public Map getStandardGraphs(Long catID, String vendorName, Properties graphProps, boolean isMonitorProfile) throws Exception {
		Map toRet = new TreeMap();
		SelectQuery sq = new SelectQueryImpl(new Table("CategoryDefinition"));
		sq.addSelectColumn(new Column("CategoryDefinition", "*"));
		sq.addSelectColumn(new Column("CATEGORYVSSTANDARD", "*"));
		sq.addSelectColumn(new Column("STANDARDDETAILS", "*"));
		sq.addSelectColumn(new Column("STANDARDGRAPHDETAILS", "*"));
		sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
		sq.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));
		sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
		sq.addSelectColumn(new Column("THRESHOLDTEMPLATE", "*"));
		sq.addJoin(new Join("CategoryDefinition", "CATEGORYVSSTANDARD", new String[] { "CATEGORYID" }, new String[] { "CATEGORYID" }, 2));
		sq.addJoin(new Join("CATEGORYVSSTANDARD", "STANDARDDETAILS", new String[] { "STANDARDID" }, new String[] { "STANDARDID" }, 2));
		sq.addJoin(new Join("STANDARDDETAILS", "STANDARDGRAPHDETAILS", new String[] { "STANDARDID" }, new String[] { "STANDARDID" }, 2));
		sq.addJoin(new Join("STANDARDGRAPHDETAILS", "GRAPHDETAILS", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 2));
		sq.addJoin(new Join("GRAPHDETAILS", "POLLDATATEMPLATE", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 2));
		sq.addJoin(new Join("POLLDATATEMPLATE", "PROTOCOLDETAILS", new String[] { "PROTOCOLID" }, new String[] { "PROTOCOLID" }, 2));
		sq.addJoin(new Join("GRAPHDETAILS", "THRESHOLDTEMPLATE", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 1));
		Criteria condition = new Criteria(new Column("CategoryDefinition", "CATEGORYID"), catID, 0);
		sq.setCriteria(condition);
		DataObject devToGraphDO = DataAccess.get(sq);
		Iterator rowData = devToGraphDO.getRows("GRAPHDETAILS");
		Properties prp;
		Row row;
		Row protocolRow, pollRow, thresholdTempRow;
		List monitorsList = null;
		Row subRow = null;
		String subCategoryName = null;
		while (rowData.hasNext()) {
			prp = new Properties();
			row = (Row) rowData.next();
			prp = populateGraphInfo(row);
			protocolRow = new Row("PROTOCOLDETAILS");
			protocolRow.set("PROTOCOLID", row.get("PROTOCOLID"));
			protocolRow = devToGraphDO.getFirstRow("PROTOCOLDETAILS", protocolRow);
			String protocolName = (String) protocolRow.get("PROTOCOLNAME");
			// WMI based monitors are only usable on a Windows server
			if (System.getProperty("os.name").toLowerCase().indexOf("win") == -1 && (protocolName.equals("WMI") || protocolName.equals("VIWMI"))) {
				continue;
			}
			prp.setProperty(GraphConstants.PROTOCOLNAME, protocolName);
			// graphProps keys must equal the GRAPHID column value, including its type, for a graph
			// to be marked as selected.
			if (graphProps.containsKey(row.get("GRAPHID"))) {
				prp.setProperty("isSelected", "true");
			} else {
				prp.setProperty("isSelected", "false");
			}
			Row stGrRow = devToGraphDO.getRow("STANDARDGRAPHDETAILS", row);
			if (stGrRow != null) {
				Row stRow = devToGraphDO.getRow("STANDARDDETAILS", stGrRow);
				subCategoryName = (String) stRow.get("NAME");
				prp.setProperty("STANDARDNAME", subCategoryName);
			}
			pollRow = new Row("POLLDATATEMPLATE");
			pollRow.set("GRAPHID", row.get("GRAPHID"));
			pollRow = devToGraphDO.getFirstRow("POLLDATATEMPLATE", pollRow);
			thresholdTempRow = devToGraphDO.getRow("THRESHOLDTEMPLATE", row);
			if (isMonitorProfile && thresholdTempRow != null) {
				prp.setProperty("thresholdEnabled", (thresholdTempRow.get("THRESHOLDENABLED")).toString());
			} else {
				prp.setProperty("thresholdEnabled", "false");
			}
			populatePollDataTemplateInfo(prp, pollRow, isMonitorProfile);
			// Microsoft CLI monitors are left out of the standard list. getCustomGraphsForVendor
			// adds CLI to its protocol filter for the same vendor.
			if (vendorName != null && vendorName.equalsIgnoreCase("Microsoft") && protocolName != null && protocolName.equalsIgnoreCase("CLI")) {
				continue;
			}
			// Groups are keyed by the NmsUtil.GetString form of the standard name, and the TreeMap
			// keeps them sorted by that string.
			if ((monitorsList = (List) toRet.get(NmsUtil.GetString(subCategoryName))) == null) {
				toRet.put(NmsUtil.GetString(subCategoryName), monitorsList = new ArrayList());
			}
			monitorsList.add(prp);
		}
		return toRet;
	}

	public Map getCustomGraphsForVendor(Properties graphProps, String vendorName) throws Exception {
		return getCustomGraphsForVendor(graphProps, vendorName, Boolean.FALSE);
	}

	/**
	 * The result always holds exactly one key, the NmsUtil.GetString form of "Custom Monitor". Its
	 * list may be empty.
	 */
	public Map getCustomGraphsForVendor(Properties graphProps, String vendorName, boolean isMonitorProfile) throws Exception {
		Map toRet = new TreeMap();
		SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
		sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
		sq.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));
		sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
		sq.addSelectColumn(new Column("THRESHOLDTEMPLATE", "*"));
		sq.addSelectColumn(new Column("CustomGraph", "*"));
		sq.addJoin(new Join("GRAPHDETAILS", "POLLDATATEMPLATE", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 2));
		sq.addJoin(new Join("POLLDATATEMPLATE", "PROTOCOLDETAILS", new String[] { "PROTOCOLID" }, new String[] { "PROTOCOLID" }, 1));
		sq.addJoin(new Join("GRAPHDETAILS", "THRESHOLDTEMPLATE", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 1));
		sq.addJoin(new Join("GRAPHDETAILS", "CustomGraph", new String[] { "GRAPHID" }, new String[] { "GRAPHID" }, 2));
		Criteria condition = new Criteria();
		// For Microsoft vendors, CLI joins WMI and VIWMI in the protocol-name criteria.
		if (vendorName != null && vendorName.equalsIgnoreCase("Microsoft")) {
			condition = new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), new String[] { "WMI", "VIWMI", "CLI" }, 9);
		} else {
			condition = new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), new String[] { "WMI", "VIWMI" }, 9);
		}
		sq.setCriteria(condition);
		Properties prp;
		Row row;
		String protocol = null;
		Row protocolRow, pollRow, thresholdTempRow;
		List monitorsList = new ArrayList();
		DataObject devToGraphDO = DataAccess.get(sq);
		Iterator rowData = devToGraphDO.getRows("GRAPHDETAILS");
		while (rowData.hasNext()) {
			prp = new Properties();
			row = (Row) rowData.next();
			prp = populateGraphInfo(row);
			protocolRow = new Row("PROTOCOLDETAILS");
			protocolRow.set("PROTOCOLID", row.get("PROTOCOLID"));
			protocolRow = devToGraphDO.getFirstRow("PROTOCOLDETAILS", protocolRow);
			protocol = (String) protocolRow.get("PROTOCOLNAME");
			prp.setProperty(GraphConstants.PROTOCOLNAME, protocol);
			pollRow = new Row("POLLDATATEMPLATE");
			pollRow.set("GRAPHID", row.get("GRAPHID"));
			if (graphProps.containsKey(row.get("GRAPHID"))) {
				prp.setProperty("isSelected", "true");
			} else {
				prp.setProperty("isSelected", "false");
			}
			prp.setProperty("isCustomGraph", "true");
			// populatePollDataTemplateInfo reads from this row, so each custom graph needs a
			// POLLDATATEMPLATE row.
			pollRow = devToGraphDO.getFirstRow("POLLDATATEMPLATE", pollRow);
			thresholdTempRow = devToGraphDO.getRow("THRESHOLDTEMPLATE", row);
			if (isMonitorProfile && thresholdTempRow != null) {
				prp.setProperty("thresholdEnabled", (thresholdTempRow.get("THRESHOLDENABLED")).toString());
			} else {
				prp.setProperty("thresholdEnabled", "false");
			}
			populatePollDataTemplateInfo(prp, pollRow, isMonitorProfile);
			monitorsList.add(prp);
		}
		toRet.put(NmsUtil.GetString("Custom Monitor"), monitorsList);
		return toRet;
	}
	/**
	 * Copies only columns that exist in the row and are non-null. DISPLAYNAME and DESCRIPTION go
	 * through NmsUtil.GetString. The other values are stored as raw objects, so getProperty
	 * returns null for any that are not Strings.
	 */
	public Properties populateGraphInfo(Row row) {
		Properties prop = new Properties();
		String columnNames[] = { "GRAPHNAME", "DESCRIPTION", "DISPLAYNAME", "GRAPHID", "TIMEINTERVAL" };
		String graphPropNames[] = { "name", "Description", "DISPLAYNAME", "GRAPHID", "interval" };
		List colNameList = row.getColumns();
		for (int i = 0, length = columnNames.length; i < length; i++) {
			if (colNameList.contains(columnNames[i])) {
				if (row.get(columnNames[i]) != null) {
					if (columnNames[i].equals("DISPLAYNAME") || columnNames[i].equals("DESCRIPTION")) {
						prop.put(graphPropNames[i], NmsUtil.GetString((row.get(columnNames[i]).toString())));
					} else {
						prop.put(graphPropNames[i], row.get(columnNames[i]));
					}
				}

			}
		}
		return prop;
	}

	public Properties populatePollDataTemplateInfo(Properties prop, Row polldataRow) throws Exception {
		return populatePollDataTemplateInfo(prop, polldataRow, Boolean.FALSE);
	}

	/**
	 * The polled interval is divided by 60 with integer division only for monitor profiles, so 300
	 * becomes "5" and 90 becomes "1". Otherwise the raw value is kept. The value must be a Long or
	 * the cast fails. OID is only set in the monitor-profile case, and a null prop is returned
	 * unchanged.
	 */
	public Properties populatePollDataTemplateInfo(Properties prop, Row polldataRow, boolean isMonitorProfile) throws Exception {
		if (prop == null) {
			return prop;
		}
		if (isMonitorProfile) {
			prop.setProperty(GraphConstants.OID, (polldataRow.get(GraphConstants.getColumnAlias(GraphConstants.OID))).toString());
			prop.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(((Long) polldataRow.get(GraphConstants.getColumnAlias(GraphConstants.TIMEINTERVAL))).longValue() / 60));
		} else {
			prop.setProperty(GraphConstants.TIMEINTERVAL, polldataRow.get(GraphConstants.getColumnAlias(GraphConstants.TIMEINTERVAL)).toString());
		}
		return prop;
	}

	/**
	 * Maps entity to severity for alerts whose source is deviceName. If an entity appears more
	 * than once, the last row read wins. On error the failure is logged and the entries read so
	 * far are returned.
	 */
	public Map<String, Integer> getAlertsForDevice(String deviceName) {
		Map<String, Integer> toReturn = new HashMap();
		ResultSet rs = null;
		String query = "select ENTITY,SEVERITY from Alert where source=?";
		PreparedStatement stmt = null;
		try {
			ConnectionPool pool = ConnectionPool.getInstance();
			stmt = pool.getPreparedStatement(query);
			stmt.setString(1, deviceName);
			rs = getResultSet(stmt);
			while (rs.next()) {
				toReturn.put(rs.getString("ENTITY"), rs.getInt("SEVERITY"));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "SCRIPT: Error occured in getting alerts for device " + deviceName, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
				}

			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e1) {
				}

			}
		}
		return toReturn;
	}

	/**
	 * Reading a device with no stored details has side effects. It saves defaults of period "300"
	 * and inactive, queues the device to run 5*60*1000 = 300000 ms from now, and switches the
	 * scheduler on. "down" is always 0, and "total" counts the rule ids. Any failure, including a
	 * non-numeric rule id, is logged and rethrown wrapped.
	 */
	public Map getEventLogMonitorDetails (String deviceName) throws Exception{
		Map eventlogMap = new LinkedHashMap();
		try { //Get monitor objects for a device
			int total = 0;
			List monitors = new ArrayList();
			ArrayList rules = EventLogDBUtil.getInstance().getRulesForDevice(deviceName);
			Iterator<String> iterator = rules.iterator();
			total = rules.size();
			while (iterator.hasNext()){
				String ruleId = iterator.next();
				Properties prop = new Properties();
				EventLogRule rule = EventLogDBUtil.getInstance().getRuleObject(Integer.parseInt(ruleId));
				prop.setProperty("id", String.valueOf(rule.getRuleID()));
				prop.setProperty("ruleName", rule.getName());
				monitors.add(prop);
			}
			Properties deviceProps = EventLogDBUtil.getInstance().getDeviceDetails(deviceName);
			if(deviceProps == null){
				eventlogMap.put("period","300");
				eventlogMap.put("isActive","false");
				Properties newDeviceProps = new Properties();
				newDeviceProps.setProperty("deviceName", deviceName);
				newDeviceProps.setProperty("period", "300");
				newDeviceProps.setProperty("active", "false");
				newDeviceProps.setProperty("lastPolledTime", System.currentTimeMillis()+"");
				EventLogDBUtil.getInstance().addDeviceDetails(newDeviceProps);
				// The first run is queued 300000 ms after the current time.
				EventLogDBUtil.getInstance().addIntoRunnable(deviceName,(System.currentTimeMillis()+ 5*60*1000l));
				EventLogScheduler.getInstance().setActive(true);
			}else{
				eventlogMap.put("period",deviceProps.getProperty("period"));
				eventlogMap.put("isActive",deviceProps.getProperty("active"));
			}
			eventlogMap.put("total", total);
			eventlogMap.put("down", 0);
			eventlogMap.put("monitors",monitors);
		}catch(Exception e){
			OpManagerLogger.printErr(1, "EVENTLOG:: Error occured while fetching device eventlog details for device " + deviceName,e);
			throw new Exception(e);
		}
		return eventlogMap;
	}

	/**
	 * Protocols are probed in the order WMI, CLI, SNMP, and the first non-null result wins.
	 * Agent-monitored devices return after the WMI probe without "ActiveProcesses" or "protocol".
	 * If nothing answers, those keys are also absent. On any exception the map gets "error" =
	 * "Failed." and keeps whatever was added before it.
	 */
	public Map getProcessMonitors(String deviceName,HttpServletRequest request) {
		Map processMonitors = new HashMap();
		processMonitors.put("deviceName",deviceName);
		try{
			Long deviceMoid = APIUtil.getInstance().getMO(deviceName).getMoID();
			List<Properties> assignedArray = new ArrayList<>();
			List<Properties> notAssignedArray = new ArrayList<>();
			assignedArray= ProcessMonitorDBUtil.getInstance().getProcesses(deviceMoid.longValue());
			notAssignedArray = getProcessTemplatesList();
			// removeAll relies on Properties equality, which compares all entries. A template is
			// dropped only when every key and value matches an assigned process.
			notAssignedArray.removeAll(assignedArray);
			processMonitors.put("AssignedMonitors", assignedArray);
			processMonitors.put("Templates",notAssignedArray);
			Map wmiActive = ProcessMonitorUtil.getInstance().getActiveProcesses4Device(deviceName,"WMI",request);
			if(wmiActive != null) {
				processMonitors.put("ActiveProcesses", wmiActive);
				processMonitors.put("protocol", "WMI");
				return processMonitors;
			}
			//return early if device monitored via Agent
			if(APIUtil.getInstance().isAgentMonitoredDevice(deviceName)) {
				return processMonitors;
			}
			Map cliActive = ProcessMonitorUtil.getInstance().getActiveProcesses4Device(deviceName,"CLI",request);
			if (cliActive != null) {
				processMonitors.put("ActiveProcesses", cliActive);
				processMonitors.put("protocol", "CLI");
				return processMonitors;
			}
			Map snmpActive = ProcessMonitorUtil.getInstance().getActiveProcesses4Device(deviceName,"SNMP",request);
			if (snmpActive != null) {
				processMonitors.put("ActiveProcesses", snmpActive);
				processMonitors.put("protocol", "SNMP");
				return processMonitors;
			}
		}catch(Exception e){
			e.printStackTrace();
			processMonitors.put("error","Failed.");

		}
		return processMonitors;
	}
}
