package com.adventnet.me.opmanager.server.process;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The process monitors of the devices: ProcessDetails (what is matched on which device), their
 * ProcessStatus, their CPU, memory and instance-count thresholds, the templates they come from
 * (ProcessTemplates, ProcessTemplateAssociation) and the statistics tables their samples go to
 * (the ProcessStatistics family and its hourly and daily roll-ups).
 */
public class ProcessMonitorDBUtil
{
	private static ProcessMonitorDBUtil dbUtil = null;

	private static final String RAW = "ProcessStatistics";
	private static final String HOURLY = "ProcessStatisticsHourly";
	private static final String DAILY = "ProcessStatisticsDaily";
	private static final String[] THRESHOLD_TABLES = {"ProcessCPUThreshold", "ProcessMEMThreshold", "ProcessInstanceCountThreshold"};

	private ProcessMonitorDBUtil()
	{
	}

	/**
	 * Synchronized so that concurrent first calls make a single instance.
	 */
	public static synchronized ProcessMonitorDBUtil getInstance()
	{
		if(dbUtil == null) {
			dbUtil = new ProcessMonitorDBUtil();
		}
		return dbUtil;
	}

	private static Criteria eq(String table, String column, Object value)
	{
		return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
	}

	// ---------------------------------------------------------------- monitors

	/**
	 * Adds a monitor of the process to the device, with its status row (up, clear). Null when the
	 * device already monitors such a process or the store fails; else its ID.
	 */
	public Long addProcess(Long deviceID, ProcessDetails process, String protocol)
	{
		try {
			// Stored path and arguments are judged under the new monitor's matching flags, not the
			// flags stored with them.
			DataObject existing = DataAccess.get("ProcessDetails", eq("ProcessDetails", "DEVICEID", deviceID).and(eq("ProcessDetails", "PROCESSNAME", process.name)));
			for(Iterator it = existing.getRows("ProcessDetails"); it.hasNext();) {
				Row row = (Row)it.next();
				ProcessDetails stored = new ProcessDetails(process.name, (String)row.get("EXECUTABLEPATH"), (String)row.get("ARGUMENTS"), process.matchPath, process.matchArgs);
				if(stored.equals(process)) {
					// A duplicate answers null, as a failed store does; associateTemplatesToDevice
					// counts it as a failure.
					return null;
				}
			}
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("ProcessDetails");
			// an id of the managed objects (MANAGEDOBJECTID): its down time is recorded under it, which no device shares
			row.set("ID", OpManagerDBUtil.selectValue("insert into MANAGEDOBJECTID default values returning MOID"));
			row.set("DEVICEID", deviceID);
			row.set("PROCESSNAME", process.name);
			row.set("DISPLAYNAME", process.dispName != null ? process.dispName : process.name);
			row.set("EXECUTABLEPATH", process.processPath);
			row.set("ARGUMENTS", process.processArgs);
			row.set("MATCHPATH", Boolean.valueOf(process.matchPath));
			row.set("MATCHARGS", Boolean.valueOf(process.matchArgs));
			row.set("PROTOCOL", protocol);
			dobj.addRow(row);
			// The status row goes into the same DataObject, so the monitor and its status are
			// added by one call.
			dobj.addRow(newStatusRow(row.get("ID")));
			DataAccess.add(dobj);
			return (Long)row.get("ID");
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot add the process " + process.name + " to " + deviceID, e);
			return null;
		}
	}

	/**
	 * A status with nothing wrong: clear severity, STATE 1, all three thresholds passing and no
	 * failures counted. insertProcessStatus reuses it and then overwrites every column but ID.
	 */
	private Row newStatusRow(Object id)
	{
		Row status = new Row("ProcessStatus");
		status.set("ID", id);
		status.set("STATUS", Integer.valueOf(OpManagerUtil.getInstance().getClearSeverity()));
		status.set("STATE", Integer.valueOf(1));
		status.set("CPUSTATE", Boolean.TRUE);
		status.set("MEMSTATE", Boolean.TRUE);
		status.set("ICSTATE", Boolean.TRUE);
		status.set("CPUFAILURECOUNT", Integer.valueOf(0));
		status.set("MEMFAILURECOUNT", Integer.valueOf(0));
		status.set("ICFAILURECOUNT", Integer.valueOf(0));
		return status;
	}

	/** Removes the monitor with its status, thresholds and template association. */
	public void deleteProcesses(Long id)
	{
		try {
			// ProcessDetails is deleted last, after the rows that share its ID. A failure ends the
			// loop, so the later tables, ProcessDetails included, keep their rows.
			for(String table : new String[]{"ProcessStatus", "ProcessCPUThreshold", "ProcessMEMThreshold", "ProcessInstanceCountThreshold", "ProcessTemplateAssociation", "ProcessDetails"}) {
				DataAccess.delete(eq(table, "ID", id));
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot delete the process monitor " + id, e);
		}
	}

	/** Removes the monitors of the device, as its deletion does. */
	public void deleteDeviceProcesses(long deviceID)
	{
		// Reads without statistics, since only the IDs are needed. If the read fails, the list is
		// empty and nothing is deleted.
		for(Properties process : getProcesses(deviceID, false)) {
			deleteProcesses(Long.valueOf(process.getProperty("id")));
		}
	}

	/**
	 * Left joins, so a monitor with no status, or with no threshold of some kind, still comes
	 * back.
	 */
	private SelectQuery getDetailsQuery(Criteria crit)
	{
		SelectQuery sq = new SelectQueryImpl(new Table("ProcessDetails"));
		sq.addSelectColumn(new Column("ProcessDetails", "*"));
		sq.addSelectColumn(new Column("ProcessStatus", "*"));
		sq.addJoin(new Join("ProcessDetails", "ProcessStatus", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
		for(String table : THRESHOLD_TABLES) {
			sq.addSelectColumn(new Column(table, "*"));
			sq.addJoin(new Join("ProcessDetails", table, new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
		}
		sq.setCriteria(crit);
		sq.addSortColumn(new SortColumn("ProcessDetails", "DISPLAYNAME", true));
		return sq;
	}

	/** The monitor with its status and thresholds; empty when there is none. */
	public DataObject getProcessDetails(long id) throws Exception
	{
		return DataAccess.get(getDetailsQuery(eq("ProcessDetails", "ID", Long.valueOf(id))));
	}

	public DataObject getProcessDetails(Long id) throws Exception
	{
		return getProcessDetails(id.longValue());
	}

	/** The monitors of the device with their status and thresholds, by display name. */
	public DataObject getProcessDetailsDO(long deviceID) throws Exception
	{
		return DataAccess.get(getDetailsQuery(eq("ProcessDetails", "DEVICEID", Long.valueOf(deviceID))));
	}

	/** The name, display name, path, arguments and matching flags of the monitor. */
	public Properties getProcessDetailsAlone(String id)
	{
		Properties props = new Properties();
		try {
			DataObject dobj = DataAccess.get("ProcessDetails", eq("ProcessDetails", "ID", Long.valueOf(id)));
			if(!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("ProcessDetails");
				props.setProperty("processName", String.valueOf(row.get("PROCESSNAME")));
				props.setProperty("displayName", String.valueOf(row.get("DISPLAYNAME")));
				props.setProperty("processPath", row.get("EXECUTABLEPATH") == null ? "" : row.get("EXECUTABLEPATH").toString());
				props.setProperty("processArgs", row.get("ARGUMENTS") == null ? "" : row.get("ARGUMENTS").toString());
				props.setProperty("matchPath", String.valueOf(row.get("MATCHPATH")));
				props.setProperty("matchArgs", String.valueOf(row.get("MATCHARGS")));
				props.setProperty("deviceID", String.valueOf(row.get("DEVICEID")));
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot read the process monitor " + id, e);
		}
		return props;
	}

	/**
	 * Whether another monitor of the same device would, with the edited matching, watch the same
	 * process as the monitor being edited.
	 */
	public boolean isProcessAlreadyExist(String id, String matchPath, String processPath, String matchArgs, String processArgs, Properties processDetails)
	{
		try {
			// Only "true", in any case, counts as true; null or any other text is false.
			boolean mPath = Boolean.valueOf(matchPath).booleanValue();
			boolean mArgs = Boolean.valueOf(matchArgs).booleanValue();
			String name = processDetails.getProperty("processName");
			// The request's path or arguments is used only when it is matched on and given;
			// otherwise the stored one is kept.
			ProcessDetails edited = new ProcessDetails(name, mPath && processPath != null ? processPath : processDetails.getProperty("processPath"), mArgs && processArgs != null ? processArgs : processDetails.getProperty("processArgs"), mPath, mArgs);
			DataObject dobj = DataAccess.get("ProcessDetails", eq("ProcessDetails", "DEVICEID", Long.valueOf(processDetails.getProperty("deviceID"))).and(eq("ProcessDetails", "PROCESSNAME", name)));
			for(Iterator it = dobj.getRows("ProcessDetails"); it.hasNext();) {
				Row row = (Row)it.next();
				// The monitor being edited is skipped, comparing its ID as text.
				if(row.get("ID").toString().equals(id)) {
					continue;
				}
				if(edited.equals(new ProcessDetails(name, (String)row.get("EXECUTABLEPATH"), (String)row.get("ARGUMENTS"), mPath, mArgs))) {
					return true;
				}
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot check the process monitor " + id, e);
		}
		// A failed check also answers false.
		return false;
	}

	/**
	 * Puts the edited threshold (the THRESHOLDVALUES, FAILURETHRESHOLD, THRESHOLDCONDITION and
	 * THRESHOLDUNITS of thresRow, the REARMVALUES of rearmRow) into the monitor's row of the
	 * threshold table, added to the DataObject (of the trouble severity, as the process poll's
	 * alarms) when the monitor has none; the caller writes it.
	 */
	public void associateTemplateEditDetailsToProcess(DataObject dobj, String tableName, Row thresRow, Row rearmRow, Row processRow, String instance) throws Exception
	{
		Object id = processRow.get("ID");
		// Looks only among the rows already in dobj; nothing is read from the store.
		Row row = dobj.getRow(tableName, eq(tableName, "ID", id));
		boolean isNew = row == null;
		if(isNew) {
			row = new Row(tableName);
			row.set("ID", id);
			// Severity is set only on a new row, so an edited row keeps its own.
			row.set("SEVERITY", Integer.valueOf(OpManagerUtil.getInstance().getTroubleSeverity()));
		}
		row.set("THRESHOLDVALUE", thresRow.get("THRESHOLDVALUES"));
		row.set("FAILURETHRESHOLD", thresRow.get("FAILURETHRESHOLD"));
		row.set("THRESHOLDCONDITION", thresRow.get("THRESHOLDCONDITION"));
		row.set("REARMVALUE", rearmRow.get("REARMVALUES"));
		// Only the memory threshold carries a unit; for other kinds THRESHOLDUNIT is left as it
		// is.
		if("MEM".equals(instance)) {
			row.set("THRESHOLDUNIT", thresRow.get("THRESHOLDUNITS"));
		}
		if(isNew) {
			dobj.addRow(row);
		} else {
			dobj.updateRow(row);
		}
	}

	/**
	 * The monitors of the device, each as id, name (display name), proName, path, cmdLineArgs,
	 * status and statusStr; with stats also its last cpu, mem and instanceCount of today.
	 */
	public List<Properties> getProcesses(long deviceID, boolean withStats)
	{
		List<Properties> list = new ArrayList<Properties>();
		try {
			DataObject dobj = getProcessDetailsDO(deviceID);
			// Statistics are read once for the device and matched to each monitor by its ID as
			// text.
			Map lastValues = withStats ? getLastValues(deviceID) : null;
			for(Iterator it = dobj.getRows("ProcessDetails"); it.hasNext();) {
				Row row = (Row)it.next();
				Row status = dobj.getRow("ProcessStatus", row);
				Properties p = new Properties();
				p.setProperty("id", row.get("ID").toString());
				p.setProperty("name", String.valueOf(row.get("DISPLAYNAME")));
				p.setProperty("proName", String.valueOf(row.get("PROCESSNAME")));
				p.setProperty("path", row.get("EXECUTABLEPATH") == null ? "" : row.get("EXECUTABLEPATH").toString());
				p.setProperty("cmdLineArgs", row.get("ARGUMENTS") == null ? "" : row.get("ARGUMENTS").toString());
				p.setProperty("protocol", String.valueOf(row.get("PROTOCOL")));
				// A monitor with no status row is shown as clear.
				int severity = status == null ? OpManagerUtil.getInstance().getClearSeverity() : ((Number)status.get("STATUS")).intValue();
				p.setProperty("status", String.valueOf(severity));
				p.setProperty("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(severity)));
				Properties last = lastValues == null ? null : (Properties)lastValues.get(row.get("ID").toString());
				if(last != null) {
					// Only adds cpu, mem and instanceCount, which are not set above.
					p.putAll(last);
				}
				list.add(p);
			}
		} catch(Exception e) {
			// The monitors read before a failure are still returned.
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot read the process monitors of " + deviceID, e);
		}
		return list;
	}

	public List<Properties> getProcesses(long deviceID)
	{
		return getProcesses(deviceID, true);
	}

	/** Monitor ID to its latest cpu, mem and instanceCount in the current statistics table. */
	private Map getLastValues(long deviceID)
	{
		Map values = new LinkedHashMap();
		// Only the current raw table is read, so a monitor with no sample in it gets no
		// statistics.
		String table = getCurrentTable(RAW);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The subquery finds each monitor's latest COLLECTIONTIME across the whole table; the
			// device filter applies after the join.
			ps = ConnectionPool.getInstance().getPreparedStatement("SELECT ST.ID, ST.PCPU, ST.PMEM, ST.INSTANCECOUNT FROM " + table + " ST INNER JOIN ProcessDetails PD ON PD.ID=ST.ID INNER JOIN (SELECT ID, MAX(COLLECTIONTIME) AS LASTTIME FROM " + table + " GROUP BY ID) L ON L.ID=ST.ID AND L.LASTTIME=ST.COLLECTIONTIME WHERE PD.DEVICEID=?");
			ps.setLong(1, deviceID);
			rs = ps.executeQuery();
			while(rs.next()) {
				Properties p = new Properties();
				// A NULL column reads as 0 through JDBC, so a missing sample shows as 0.0 or 0.
				p.setProperty("cpu", String.valueOf(rs.getFloat(2)));
				p.setProperty("mem", String.valueOf(rs.getFloat(3)));
				p.setProperty("instanceCount", String.valueOf(rs.getInt(4)));
				values.put(rs.getString(1), p);
			}
		} catch(Exception e) {
			OpManagerLogger.printLog(4, "ProcessMonitorDBUtil : no statistics of " + deviceID + " in " + table + " : " + e);
		} finally {
			close(rs, ps);
		}
		return values;
	}

	/**
	 * Errors on closing are dropped.
	 */
	private static void close(ResultSet rs, PreparedStatement ps)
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

	public int getDeviceProcessCount(Long deviceID)
	{
		try {
			// Reads the device's monitor rows just to count them; the count is 0 when the read
			// fails.
			return DataAccess.get("ProcessDetails", eq("ProcessDetails", "DEVICEID", deviceID)).size("ProcessDetails");
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot count the process monitors of " + deviceID, e);
			return 0;
		}
	}

	public boolean isProcessConfigured(long deviceID)
	{
		return getDeviceProcessCount(Long.valueOf(deviceID)) > 0;
	}

	public boolean isProcessConfigured(Long deviceID)
	{
		// A null device answers false.
		return deviceID != null && isProcessConfigured(deviceID.longValue());
	}

	public String getProcessDisplayName(Long id)
	{
		try {
			DataObject dobj = DataAccess.get("ProcessDetails", eq("ProcessDetails", "ID", id));
			return dobj.isEmpty() ? null : (String)dobj.getFirstRow("ProcessDetails").get("DISPLAYNAME");
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot read the process monitor " + id, e);
			return null;
		}
	}

	/** Monitor ID (as a string) to its display name, for all monitors. */
	public Map getProcessDispNameMap()
	{
		Map map = new LinkedHashMap();
		try {
			// A null criteria reads every monitor.
			DataObject dobj = DataAccess.get("ProcessDetails", (Criteria)null);
			for(Iterator it = dobj.getRows("ProcessDetails"); it.hasNext();) {
				Row row = (Row)it.next();
				map.put(row.get("ID").toString(), row.get("DISPLAYNAME"));
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot read the process monitors", e);
		}
		return map;
	}

	/** The monitors with the given display names on the given devices, with their devices. */
	public DataObject getProcessMonitorsDO(String[] displayNames, String[] deviceNames) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("ProcessDetails"));
		sq.addSelectColumn(new Column("ProcessDetails", "*"));
		sq.addSelectColumn(new Column("ManagedObject", "*"));
		sq.addJoin(new Join("ProcessDetails", "ManagedObject", new String[]{"DEVICEID"}, new String[]{"MOID"}, Join.INNER_JOIN));
		// The two lists are matched independently. With names {a, b} and devices {x, y}, monitor b
		// on device x is returned too.
		sq.setCriteria(new Criteria(new Column("ProcessDetails", "DISPLAYNAME"), displayNames, QueryConstants.IN).and(new Criteria(new Column("ManagedObject", "NAME"), deviceNames, QueryConstants.IN)));
		return DataAccess.get(sq);
	}

	/** The status of all monitors of the device, after the device's state changed. */
	public void updateAvailState(long deviceID, int state, int status)
	{
		PreparedStatement ps = null;
		try {
			// One statement covers all the device's monitors. Threshold states and failure counts
			// are left as they are.
			ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE ProcessStatus SET STATE=?, STATUS=? WHERE ID IN (SELECT ID FROM ProcessDetails WHERE DEVICEID=?)");
			ps.setInt(1, state);
			ps.setInt(2, status);
			ps.setLong(3, deviceID);
			ps.executeUpdate();
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot update the process status of " + deviceID, e);
		} finally {
			close(null, ps);
		}
	}

	/** Writes the result of the latest threshold check of the monitor. */
	public void insertProcessStatus(long id, int status, int state, boolean cpuState, boolean memState, boolean icState, Timestamp collectionTime, int cpuFailureCount, int memFailureCount, int icFailureCount)
	{
		try {
			UpdateQueryImpl uq = new UpdateQueryImpl("ProcessStatus");
			uq.setUpdateColumn("STATUS", Integer.valueOf(status));
			uq.setUpdateColumn("STATE", Integer.valueOf(state));
			uq.setUpdateColumn("CPUSTATE", Boolean.valueOf(cpuState));
			uq.setUpdateColumn("MEMSTATE", Boolean.valueOf(memState));
			uq.setUpdateColumn("ICSTATE", Boolean.valueOf(icState));
			uq.setUpdateColumn("COLLECTIONTIME", collectionTime);
			uq.setUpdateColumn("CPUFAILURECOUNT", Integer.valueOf(cpuFailureCount));
			uq.setUpdateColumn("MEMFAILURECOUNT", Integer.valueOf(memFailureCount));
			uq.setUpdateColumn("ICFAILURECOUNT", Integer.valueOf(icFailureCount));
			uq.setCriteria(eq("ProcessStatus", "ID", Long.valueOf(id)));
			// When no status row matched, a new one is added with the same values.
			if(DataAccess.update(uq) == 0) {
				DataObject dobj = DataAccess.constructDataObject();
				Row row = newStatusRow(Long.valueOf(id));
				row.set("STATUS", Integer.valueOf(status));
				row.set("STATE", Integer.valueOf(state));
				row.set("CPUSTATE", Boolean.valueOf(cpuState));
				row.set("MEMSTATE", Boolean.valueOf(memState));
				row.set("ICSTATE", Boolean.valueOf(icState));
				row.set("COLLECTIONTIME", collectionTime);
				row.set("CPUFAILURECOUNT", Integer.valueOf(cpuFailureCount));
				row.set("MEMFAILURECOUNT", Integer.valueOf(memFailureCount));
				row.set("ICFAILURECOUNT", Integer.valueOf(icFailureCount));
				dobj.addRow(row);
				DataAccess.add(dobj);
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot write the status of the process monitor " + id, e);
		}
	}

	/**
	 * Clears the monitor after its alarm was cleared by hand. The alarm's entity names it:
	 * ProcessMonitor_ID for the process being down, ProcessMonitor_CPU_ID, _MEM_ID or _IC_ID for
	 * a threshold, whose state and failure count start again.
	 */
	public void updateProcessStatus(String entity)
	{
		try {
			// The ID is the text after the last underscore: ProcessMonitor_CPU_42 gives 42. Text
			// that is not a number is logged and nothing changes.
			long id = Long.parseLong(entity.substring(entity.lastIndexOf('_') + 1));
			UpdateQueryImpl uq = new UpdateQueryImpl("ProcessStatus");
			// STATUS is cleared in every case.
			uq.setUpdateColumn("STATUS", Integer.valueOf(OpManagerUtil.getInstance().getClearSeverity()));
			String[] kinds = {"CPU", "MEM", "IC"};
			boolean threshold = false;
			for(String kind : kinds) {
				// Plain ProcessMonitor_42 holds none of the kinds, so it is taken as the process
				// being down and only STATE is reset.
				if(entity.indexOf("_" + kind + "_") != -1) {
					uq.setUpdateColumn(kind + "STATE", Boolean.TRUE);
					uq.setUpdateColumn(kind + "FAILURECOUNT", Integer.valueOf(0));
					threshold = true;
				}
			}
			if(!threshold) {
				uq.setUpdateColumn("STATE", Integer.valueOf(1));
			}
			uq.setCriteria(eq("ProcessStatus", "ID", Long.valueOf(id)));
			DataAccess.update(uq);
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot clear the process monitor of " + entity, e);
		}
	}

	// ---------------------------------------------------------------- templates

	public DataObject getProcessTemplatesDO() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("ProcessTemplates"));
		sq.addSelectColumn(new Column("ProcessTemplates", "*"));
		sq.addSortColumn(new SortColumn("ProcessTemplates", "TEMPLATENAME", true));
		return DataAccess.get(sq);
	}

	/**
	 * Makes a monitor of each template on the device and records it as made from the template.
	 * The answer holds status (all made) and response (the message to show).
	 */
	public Properties associateTemplatesToDevice(long deviceID, List<String> templateIds)
	{
		Properties resp = new Properties();
		List<String> failed = new ArrayList<String>();
		try {
			for(String templateId : templateIds) {
				// A template ID that is not a number ends the loop. The exception's message is
				// reported, and the remaining templates are not made.
				DataObject tdo = DataAccess.get("ProcessTemplates", eq("ProcessTemplates", "TID", Long.valueOf(templateId)));
				if(tdo.isEmpty()) {
					failed.add(templateId);
					continue;
				}
				Row template = tdo.getFirstRow("ProcessTemplates");
				// Without a process name, the template name is used.
				String name = (String)(template.get("PROCESSNAME") != null ? template.get("PROCESSNAME") : template.get("TEMPLATENAME"));
				// Only a stored TRUE turns matching on; null counts as off.
				ProcessDetails process = new ProcessDetails(name, (String)template.get("DISPLAYNAME"), (String)template.get("EXECUTABLEPATH"), (String)template.get("ARGUMENTS"), Boolean.TRUE.equals(template.get("MATCHPATH")), Boolean.TRUE.equals(template.get("MATCHARGS")));
				Long id = addProcess(Long.valueOf(deviceID), process, (String)template.get("PROTOCOL"));
				if(id == null) {
					// Monitors that could not be made are reported by template name, missing
					// templates by their ID.
					failed.add(String.valueOf(template.get("TEMPLATENAME")));
					continue;
				}
				DataObject assoc = DataAccess.constructDataObject();
				Row row = new Row("ProcessTemplateAssociation");
				row.set("TID", template.get("TID"));
				row.set("ID", id);
				assoc.addRow(row);
				// Added after the monitor by a separate call, so a failure here leaves the monitor
				// in place and ends the loop.
				DataAccess.add(assoc);
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot associate the process templates to " + deviceID, e);
			failed.add(e.getMessage());
		}
		// status is "true" only when nothing failed; otherwise the failures are appended to the
		// message.
		resp.setProperty("status", String.valueOf(failed.isEmpty()));
		resp.setProperty("response", failed.isEmpty() ? NmsUtil.GetString("webclient.monitor.process.associate.success") : NmsUtil.GetString("webclient.monitor.process.associate.failure") + " " + failed);
		return resp;
	}

	// ---------------------------------------------------------------- credentials and devices

	/** The name of the credential the device is mapped to in the map table; null when none. */
	public String getDevAssociatedCred(String mapTable, Long deviceID)
	{
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
			sq.addSelectColumn(new Column("CredentialManager", "*"));
			sq.addSelectColumn(new Column(mapTable, "*"));
			sq.addJoin(new Join("CredentialManager", mapTable, new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
			// mapTable must have MOID and CREDENTIALID columns. When several credentials match,
			// the first row's name is returned.
			sq.setCriteria(eq(mapTable, "MOID", deviceID));
			DataObject dobj = DataAccess.get(sq);
			return dobj.isEmpty() ? null : (String)dobj.getFirstRow("CredentialManager").get("CREDENTIALNAME");
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot read the credential of " + deviceID, e);
			return null;
		}
	}

	/** The devices the query selects: its first column (name) to its second (display name). */
	public Map getDeviceMap(String query)
	{
		Map devices = new LinkedHashMap();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The query runs as given. A repeated name keeps its last display name, and the order
			// the rows come in is kept.
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			rs = ps.executeQuery();
			while(rs.next()) {
				devices.put(rs.getString(1), rs.getString(2));
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "ProcessMonitorDBUtil : cannot read the devices", e);
		} finally {
			close(rs, ps);
		}
		return devices;
	}

	// ---------------------------------------------------------------- statistics tables

	/** The table of the family being written now; the family's name when it has none. */
	public String getCurrentTable(String lookupTable)
	{
		long now = System.currentTimeMillis();
		// Asks for the tables covering this instant and takes the last one listed.
		List<String> tables = DynamicTableHandler.getInstance().getTables(lookupTable, now, now);
		return tables == null || tables.isEmpty() ? lookupTable : tables.get(tables.size() - 1);
	}

	private List<String> getTables(String lookupTable, long startTime, long endTime)
	{
		List<String> tables = DynamicTableHandler.getInstance().getTables(lookupTable, startTime, endTime);
		return tables == null ? new ArrayList<String>() : tables;
	}

	/**
	 * The tables a report of the period reads: the hourly ones for a time-window report, the raw
	 * ones while they are kept (with raw allowed), the hourly ones while they are kept, else the
	 * daily ones; a coarser family is tried when the first has none.
	 */
	public List<String> selectLastingTableForReports(long startTime, long endTime, boolean isTimeWindow, boolean isRawAllowed)
	{
		long now = System.currentTimeMillis();
		List<String> tables;
		if(isTimeWindow) {
			return getTables(HOURLY, startTime, endTime);
		}
		// Only the period's start is compared with how far back the family goes. A period that
		// starts earlier goes to a coarser family even if most of it is recent.
		if(isRawAllowed && startTime > now - DataMgmtHandler.getInstance().getCleanupInterval(1)) {
			tables = getTables(RAW, startTime, endTime);
			if(!tables.isEmpty()) {
				return tables;
			}
		}
		if(startTime > now - DataMgmtHandler.getInstance().getCleanupInterval(2)) {
			tables = getTables(HOURLY, startTime, endTime);
			if(!tables.isEmpty()) {
				return tables;
			}
		}
		tables = getTables(DAILY, startTime, endTime);
		// With no daily tables, the hourly ones are tried even when the check above skipped them.
		// The result may still be empty.
		return tables.isEmpty() ? getTables(HOURLY, startTime, endTime) : tables;
	}

	/** The tables a report of one monitor over the period reads. */
	public List<String> selectLastingTableForReports(long id, long startTime, long endTime)
	{
		return selectLastingTableForReports(startTime, endTime, false, true);
	}

	/**
	 * The tables a graph of one monitor over the period reads: the finer the shorter the period;
	 * just "error" when the period is longer than the daily graphs show.
	 */
	public List<String> selectLastingTableForGraphs(Long id, long startTime, long endTime)
	{
		long now = System.currentTimeMillis();
		long span = endTime - startTime;
		DataMgmtHandler dm = DataMgmtHandler.getInstance();
		// Too long a period is refused before the tables' age is looked at.
		if(span > dm.getGraphDisplayInterval(3)) {
			List<String> error = new ArrayList<String>();
			error.add("error");
			return error;
		}
		if(startTime > now - dm.getCleanupInterval(1) && span <= dm.getGraphDisplayInterval(1)) {
			// Unlike for reports, an empty family is returned as it is, with no coarser one tried.
			return getTables(RAW, startTime, endTime);
		}
		if(startTime > now - dm.getCleanupInterval(2) && span <= dm.getGraphDisplayInterval(2)) {
			return getTables(HOURLY, startTime, endTime);
		}
		return getTables(DAILY, startTime, endTime);
	}

	/** The samples of the monitor in the table within the period, by time. */
	public DataObject getDOFromStorageTables(Long id, long startTime, long endTime, String tableName) throws Exception
	{
		return getProcessStaticsticsDataDO(tableName, new Long[]{id}, startTime, endTime);
	}

	/** The samples of the monitors in the table within the period, by time. */
	public DataObject getProcessStaticsticsDataDO(String tableName, Long[] ids, long startTime, long endTime) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "*"));
		// Both ends of the period are included.
		sq.setCriteria(new Criteria(new Column(tableName, "ID"), ids, QueryConstants.IN)
				.and(new Criteria(new Column(tableName, "COLLECTIONTIME"), new Timestamp(startTime), QueryConstants.GREATER_EQUAL))
				.and(new Criteria(new Column(tableName, "COLLECTIONTIME"), new Timestamp(endTime), QueryConstants.LESS_EQUAL)));
		sq.addSortColumn(new SortColumn(tableName, "COLLECTIONTIME", true));
		return DataAccess.get(sq);
	}

	/** A memory size in KB as it is shown: KB, MB or GB with two decimals. */
	public String getAbsoluteMemory(String kb)
	{
		if(kb == null || kb.trim().equals("")) {
			return "";
		}
		try {
			double value = Double.parseDouble(kb.trim());
			DecimalFormat df = new DecimalFormat("0.##");
			if(value >= 1024 * 1024) {
				return df.format(value / (1024 * 1024)) + " GB";
			} else if(value >= 1024) {
				return df.format(value / 1024) + " MB";
			}
			return df.format(value) + " KB";
		} catch(NumberFormatException e) {
			return kb;
		}
	}
}
