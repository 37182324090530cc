/*
 * Adds, updates and removes monitoring of SQL Server instances on a device, covering the
 * instance's databases, its services and its performance graphs. A shared singleton reads request
 * Properties such as "name", "instanceName", "selectedDatabases", "mssqlservices", "mssqlmonitors"
 * and per-graph "_ThresholdValue" and "_PollInterval" entries. Adding first registers the instance
 * through MSSQLMonitoringUtil, then adds the requested services, then passes each graph to
 * addGraph. addGraph builds the graph's properties, points them at the named instance, prepares a
 * threshold and links the graph to the device. Most failures are logged and reported as a message
 * string or false; a null message means success.
 */
package com.adventnet.me.opmanager.mssql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class MSSQLUtil {

	private static final String[] DATABASE_MONITORS = { "MSSQLLogCacheHitRatio",
	"MSSQLLogFilesUsedSizeKB", "MSSQLLogFilesUsedPercent",
	"MSSQLLogFilesFreeSizeKB", "MSSQLActiveTransactions",
	"MSSQLActiveTransactions", "MSSQLTransactionsPersec", "MSSQLLogGrowths",
	"MSSQLLogShrinks", "MSSQLDataFilesSizeKB" };

	private static String generalErrorMsg = NmsUtil.GetString("webclient.device.addmssqlmonitor.generalErrorMessage");

	private static MSSQLUtil util = null;
	
	private MSSQLUtil() {

	}

	/**
	 * Creates the shared instance on first use; synchronized so concurrent first calls cannot
	 * create two.
	 */
	public static synchronized MSSQLUtil getInstance() {
		if (util == null) {
			util = new MSSQLUtil();
		}
		return util;
	}

	public String addMSSQLMonitors(Properties reqProps)throws Exception{
		// If "os.name" lacks "Win", adding goes ahead only when the WMI_RMI_REMOTE_SERVER
		// parameter is set; otherwise a localized refusal message is returned.
		if(System.getProperty("os.name").indexOf("Win") == -1){
			if(NmsUtil.getParameter("WMI_RMI_REMOTE_SERVER") == null){
				return NmsUtil.GetString("webclient.device.addmssqlmonitor.cannotAddForNonWindows");
			}else{
				return checkDBMonitorsAndAddMSSQL(reqProps);
			}
		}else{
			return checkDBMonitorsAndAddMSSQL(reqProps);
		}
	}

	/**
	 * Returns a map with two lists: "AvailableDatabases" found on the instance and
	 * "SelectedDatabases" already chosen for monitoring.
	 */
	public Map getMSSQLDatabases(String deviceName,String instanceName) throws Exception{
		Map toRet = new HashMap();
		List availDatabases = MSSQLMonitoringUtil.getAvailableDatabasesInDevice(deviceName,instanceName);
		toRet.put("AvailableDatabases", availDatabases);
		List selectedDatabases = MSSQLMonitoringUtil.getSelectedDatabasesForDevice(deviceName, instanceName);
		toRet.put("SelectedDatabases",selectedDatabases);
		return toRet;
	}

	/**
	 * serviceids is a comma-separated list of numeric ids. A bad token or a failed delete returns
	 * false, and services deleted before it stay deleted. The widget cache is cleared only when
	 * every id succeeds.
	 */
	public boolean deleteMSSQLService(String serviceids){
		try{
			StringTokenizer serviceidToks = new StringTokenizer(serviceids,",");
			while(serviceidToks.hasMoreTokens()){
				Long serviceid = new Long(serviceidToks.nextToken());
				// Names are read before deleteExchangeService runs, and the audit entry below uses
				// them.
				List<String> list = getDeviceNameAndDisplayNameOfService(serviceid);
				ConfigureExchangeMonitors.deleteExchangeService(serviceid);
				// An audit entry is written only when both names were found; a blank device or
				// display name leaves one entry in the list, and auditing is skipped.
				if(list != null && list.size() == 2) {
					String desc = list.get(1) + "-";
					Properties auditProps = new Properties();
					Map auditOperations = OpManagerServerUtil.auditOperations;
					auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.deletedt")+"");
					auditProps.put("LEVEL",Integer.valueOf(3));
					auditProps.put("TIME",System.currentTimeMillis()+"");
					// MOID is the managed object id of the parent device, looked up by the name in
					// list element 0.
					auditProps.put("MOID",MODBUtil.getInstance().getMoID(list.get(0))+"");
					auditProps.put("DESCRIPTION",desc + NmsUtil.GetString("webclient.device.addmssqlmonitor.mssqlDeleteSuccess"));
					AuditUtil.getInstance().auditEntry(auditProps);	
				}
			}
			OpmanagerReportCache.getInstance().clearWidgetCache();
		}catch(Exception e){
			OpManagerLogger.printErr(1,"Exception occured while deleting mssql service monitors", e);
			return false;
		}
		return true;
	}

  /**
   * Joins Services to ServicesDefinition on SERVICEDEFINITIONID and filters on SERVICEID. The
   * result is ordered as the parent device name, then the display name. Each is added only when it
   * is non-null and non-empty, and no matching row gives an empty list. Because blanks are
   * skipped, a one-element list cannot show which value it holds.
   */
  public static List<String> getDeviceNameAndDisplayNameOfService(long serviceid) throws Exception{
	SelectQuery sq = new SelectQueryImpl(new Table("Services"));
        sq.addSelectColumn(new Column("Services","*"));
	sq.addSelectColumn(new Column("ServicesDefinition","*"));
	sq.addJoin(new Join("Services","ServicesDefinition",new String[]{"SERVICEDEFINITIONID"},new String[]{"SERVICEDEFINITIONID"},Join.INNER_JOIN));
        Criteria cri = new Criteria(new Column("Services","SERVICEID"),Long.valueOf(serviceid),QueryConstants.EQUAL);
        sq.setCriteria(cri);
	DataObject dataObject = DataAccess.get(sq);
	List<String> list = new ArrayList<String>();
	
 	if(!(dataObject.isEmpty())) {
	        // Takes the first Services row, then the definition row joined to that row.
	        Row serviceRow = dataObject.getRow("Services");
		String deviceName = (String)serviceRow.get("PARENTDEVICENAME");
		if(deviceName != null && !("".equals(deviceName))) {
			list.add(deviceName);
		}		

		Row definitionRow = dataObject.getRow("ServicesDefinition",serviceRow);
		String displayName = (String)definitionRow.get("DISPLAYNAME");
		if(displayName != null && !("".equals(displayName))) {
			list.add(displayName);
		}		
	}
		return list;
    }

	public boolean deleteMSSQLInstance(String deviceName,String instanceName){
		try{
			MSSQLMonitoringUtil.deleteInstanceForDevice(deviceName,instanceName);
		}catch(Exception e){
			OpManagerLogger.printErr(1,"Exception occured while deleting mssql instance monitors", e);
			return false;
		}
		return true;
	}

	/**
	 * The named instance and its WMI data are registered before any services or graphs are added.
	 */
	private String checkDBMonitorsAndAddMSSQL(Properties reqProps)throws Exception{	
		String deviceName = reqProps.getProperty("name");
		String instanceName = reqProps.getProperty("instanceName");
		MSSQLMonitoringUtil.addNamedInstanceAndWMIData(deviceName,instanceName);
		return addMSSQLServicesAndMonitors(reqProps);
	}

	/**
	 * Reconciles the requested databases with those already selected. Example: available [a,b,c],
	 * selected [a,b], request "b,c" gives remainingDB [c], so c is added; b and c are then struck
	 * from the selected list, leaving [a] to remove. The request must carry "selectedDatabases",
	 * because split is called on it directly.
	 */
	public String addDatabases(Properties reqProps)throws Exception{	
		String deviceName = reqProps.getProperty("name");
		String instanceName = reqProps.getProperty("instanceName");
		String[] selDatabases = reqProps.getProperty("selectedDatabases").split(",");
		List selectedDB = MSSQLMonitoringUtil.getSelectedDatabasesForDevice(deviceName,instanceName);
		List availDatabases = MSSQLMonitoringUtil.getAvailableDatabasesInDevice(deviceName,instanceName);

		List remainingDB = new ArrayList();

		for(final Iterator it=availDatabases.iterator();it.hasNext();){
			String db = (String)it.next();
			if(!(selectedDB.contains(db))){
				remainingDB.add(db);
			}
		}

		List selectedDatabases = new ArrayList();
		for(String selDatabase:selDatabases){
			// A requested name is added only if it exists on the instance and is not already
			// selected; an already selected one is neither added nor removed.
			if(remainingDB.contains(selDatabase)){
				selectedDatabases.add(selDatabase);
			}
			// Striking every requested name leaves only the databases the user deselected;
			// removing a name that is absent changes nothing.
			selectedDB.remove(selDatabase);
		}

		String[] addedDB = new String[selectedDatabases.size()];
		int len = selectedDatabases.size();
		for(int i=0;i<len;i++){
			addedDB[i] = (String) selectedDatabases.get(i);
		}

		// removedDB stays null when nothing was deselected, so addDatabasesAndMSSQL gets null
		// rather than an empty array, and the copy loop runs zero times.
		String[] removedDB = null;
		if(!(selectedDB.isEmpty())){
			removedDB = new String[selectedDB.size()];
		}
		int len1 = selectedDB.size();
		for(int i=0;i<len1;i++){
			removedDB[i] = (String) selectedDB.get(i);
		}
		MSSQLMonitoringUtil.addDatabasesAndMSSQL(deviceName,instanceName,addedDB,removedDB);
		// Services and graphs are processed only when the request has "mssqlservices"; otherwise
		// null is returned after the database update.
		if(reqProps.getProperty("mssqlservices") == null) return null;
		return addMSSQLServicesAndMonitors(reqProps);
	}
	
	public String addMSSQLServicesAndMonitors(Properties reqProps)throws Exception{	
		String deviceName = reqProps.getProperty("name");
		String instanceName = reqProps.getProperty("instanceName");
		if((reqProps.getProperty("mssqlservices") != null) && !("").equals(reqProps.getProperty("mssqlservices"))){
			String[] eServices = reqProps.getProperty("mssqlservices").split(",");
			if(eServices != null){
				List eServicesList = new ArrayList(Arrays.asList(eServices));
				Iterator eServicesIte;
				try{
					// Finds the definition id of the service named MSSQLSERVER. If that id was
					// requested, it is moved to the end so it is added last: "7,3,9" with id 3
					// becomes [7,9,3]. A DataAccessException here skips all services but still
					// goes on to the graphs.
					String serDefID = DataAccess.get("ServicesDefinition",new Criteria(new Column("ServicesDefinition","SERVICENAME"),"MSSQLSERVER",QueryConstants.EQUAL)).getFirstValue("ServicesDefinition","SERVICEDEFINITIONID")+"";
					if (eServicesList.remove(serDefID))
						eServicesList.add(serDefID);
					for(eServicesIte = eServicesList.iterator();eServicesIte.hasNext();){
						try{
							// Each id is parsed as an Integer; a bad id or a failed add is logged,
							// and the loop goes on with the next id.
							Integer serviceDefinitionId = new Integer(eServicesIte.next()+"");
							MSSQLMonitoringUtil.addMSSQLService(serviceDefinitionId,deviceName);
						}catch(Exception e){
							OpManagerLogger.printErr(1,"Exception occured while adding mssql service monitors", e);
						}
					}
				}catch (DataAccessException e) {
					OpManagerLogger.printErr(1,"Exception occured while adding mssql service monitors", e);
				}
			}
		}
		try{
			// An exception from any graph stops the remaining graphs and returns the failure
			// message; graphs already added are kept.
			if(reqProps.getProperty("mssqlmonitors") != null && !("").equals(reqProps.getProperty("mssqlmonitors"))){
				String[] mssqlMonitors = (reqProps.getProperty("mssqlmonitors").split(","));
				for(String mssqlMonitor: mssqlMonitors){
					String graphName = mssqlMonitor.toString();
					addGraph(graphName,reqProps,deviceName,instanceName);
				}
			}
		}catch(Exception e){
			OpManagerLogger.printErr(1,"Exception occured while adding mssql service monitors", e);
			return NmsUtil.GetString("webclient.device.addmssqlmonitor.mssqlAddFailed");
		}
		return null;
	}
	
	/**
	 * Builds the properties for one graph and links it to the device. The clone of the parsed
	 * definition is edited, not the object returned by the parser.
	 */
	public void addGraph(String graphName, Properties reqProps,
			String deviceName, String namedInstanceName) throws Exception {
		String tValStr = reqProps
				.getProperty(graphName + "_ThresholdValue");
		String pollIntStr = reqProps.getProperty(graphName
				+ "_PollInterval");
		Properties graphProps = (Properties) CustomGraphInfoParser
				.getInstance().getSingleGraphInfo(graphName).clone();
		// The request must hold "<graph>_PollInterval", since Properties rejects a null value.
		graphProps.put("interval", pollIntStr);
		graphProps.put("Provider", "WMI");
		graphProps.put("GROUPNAME", "WMI");
		String oldOID = graphProps.getProperty("oid");

		// For any instance other than DEFAULT, the OID's first five characters are replaced by
		// "MSSQL$" plus the instance name, and "." plus the instance name is appended: "ABCDE:X"
		// with instance "INST" becomes "MSSQL$INST:X.INST". If the WMI entries cannot be added,
		// the graph is logged and skipped without an error.
		if (!namedInstanceName.equals("DEFAULT")) {
			if (MSSQLMonitoringUtil.checkAndAddNamedInstanceWMIEntries(oldOID, namedInstanceName)) {
				graphProps.put("oid", "MSSQL$" + namedInstanceName
							+ oldOID.substring(5) + "." + namedInstanceName);
			} else {
				OpManagerLogger.printLog(4,
						"Unable to associate the MSSQL monitor 1111::: "
								+ graphName + " for OID::: " + oldOID
								+ " for Instance::: " + namedInstanceName);
				return;
			}
		}

		boolean addThreshold = false;
		// Looks up any threshold already stored for this graph's "name" property.
		Properties thresProps = ThresholdSupport.getInstance()
				.getThresholdObjectProps(graphProps.get("name") + "");
		// A threshold is applied only for a value other than "N/A". The rearm value is one less
		// than the threshold, so 80 gives 79. A non-numeric value disables the threshold for this
		// graph.
		if (tValStr != null && !("N/A".equalsIgnoreCase(tValStr))) {
			try {
				long tVal = Long.parseLong(tValStr + "");
				long realarmVal = tVal - 1;
				String thresholdName = ThresholdSupport.getInstance()
						.getThresholdName(1);
				// With no stored threshold, a new "max" threshold of severity 1 is created. It
				// takes its name from getThresholdName(1) and travels with the graph in
				// "thresholdSet".
				if (thresProps == null) {
					graphProps.put("THRESHOLDNAME", thresholdName);
					graphProps.put("THRESHOLDENABLED", "true");
					thresProps = new Properties();
					thresProps.put("THRESHOLDNAME", thresholdName);
					thresProps.put("clrMessage", namedInstanceName
							+ " Named instance of MSSQL "
							+ graphProps.getProperty("DISPLAYNAME")
							+ " back to normal.");
					thresProps.put("severity", "1");
					thresProps.put("thresholdType", "max");
					thresProps.put("kind", "long");
					thresProps.put("sendClear", "true");
					thresProps.put("message", namedInstanceName
							+ " Named instance of MSSQL "
							+ graphProps.getProperty("DISPLAYNAME")
							+ " reached the threshold level.");
					thresProps.put("name", thresholdName);
					thresProps.put("thresholdValue", tValStr);
					thresProps.put("rearmValue", realarmVal+"");
					HashSet<Properties> thresholdSet = new HashSet<Properties>();
					thresholdSet.add(thresProps);
					graphProps.put("thresholdSet", thresholdSet);
					addThreshold = true;
				} else if (!((thresProps
						.getProperty("thresholdValue")).equals(tValStr))) {
					graphProps.put("THRESHOLDNAME", thresholdName);
					thresProps.put("name",thresholdName);
					thresProps.put("thresholdValue", tValStr);
					thresProps.put("rearmValue", (realarmVal + ""));
					thresProps.put("clrMessage", namedInstanceName
							+ " Named instance of "
							+ thresProps.get("clrMessage"));
					thresProps.put("message", namedInstanceName
							+ " Named instance of "
							+ thresProps.get("message"));
					HashSet<Properties> thresholdSet = new HashSet<Properties>();
					thresholdSet.add(thresProps);
					graphProps.put("thresholdSet", thresholdSet);
					addThreshold = true;
				}
			} catch (NumberFormatException e) {
				graphProps.put("THRESHOLDENABLED", "false");
				graphProps.remove("THRESHOLDNAME");
				graphProps.remove("thresholdProp");
				OpManagerLogger.printErr(1,"NumberFormatException occured while adding mssql graphs", e);
			}
		} else {
			// With no value given, the threshold is disabled and any threshold set is dropped from
			// the graph.
			graphProps.setProperty("THRESHOLDENABLED", "false");
			graphProps.remove("thresholdSet");
		}
		try {
			// Holds the graphs already collected for this device and instance, keyed by graph
			// name.
			Properties deviceGraphs = (Properties) DataCollectionForDevice
					.getInstance().getMSSQLDataCollPropsAssociatedWithAgent(deviceName,MSSQLMonitoringUtil.getMSSQLMatchProps(namedInstanceName)).clone();
			// An existing graph is replaced only when "overwriteExisting" is "true" and polled
			// data for it exists; otherwise it is left alone. A graph not yet present is added.
			if (deviceGraphs.keySet().contains(graphName)) {
				if ("true".equalsIgnoreCase(reqProps
						.getProperty("overwriteExisting"))) {
					Vector v = DataCollectionForDevice.getInstance()
							.getRequiredPolledData(deviceName, graphName,
									graphName);
					if (v != null && !(v.isEmpty())) {
						v = new Vector();
						v.add(graphProps);
						DataCollectionForDevice.getInstance()
								.editAssociationsForDevice(deviceName, v);
					}
				}
			} else {
				DataCollectionForDevice.getInstance().addGraphForDevice(
						deviceName, graphProps);
			}
			// The threshold is stored only after the graph is linked and is tagged with the
			// MSSQL_Threshold category. Errors in this block are logged, not rethrown, so the
			// caller still reports success.
			if (addThreshold) {
				thresProps.put("category", "MSSQL_Threshold");
				ThresholdSupport.getInstance().addThresholdObject(
						thresProps.getProperty("name"), thresProps);
			}
		} catch (Exception exc) {
			OpManagerLogger.printErr(1,"Exception occured while adding mssql graphs", exc);
		}
	}
}
