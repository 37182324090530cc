/*
 * Static helpers the server shares for alarm actions, event raising, poll settings,
 * system-settings storage, service status summaries and number rounding. The static initializer
 * blocks until the database module is up. It then caches the topology, poll and event API handles
 * and loads audit operation IDs, SystemSettings and DebugLoggingSettings rows, firewall IPs and
 * IPMI data into public static fields, which many methods read and update. Clearing and deleting
 * an alarm go through actionForClearOrDeleteAlarm, which rewrites alarm codes, calls the fault
 * manager, audits the result, forwards the operation through sendNotification and resets the
 * related poll data. Cached API handles are fetched lazily whenever they are null, so
 * releaseResources only forces them to be fetched again.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LoggingXMLReader;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.DataCollLogger;
import com.adventnet.me.opmanager.server.OpManagerAlertObserver;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.alert.AlarmNotesHandler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.credential.ScheduleTestCredentialUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorThresholdUtil;
import com.adventnet.me.opmanager.server.hostresource.CLITelnetHandler;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.realtime.RealTimeHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.sm.SMEventNotifier;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityNode;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.CommonModuleAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.fault.ClearAlarmCode;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.ipmi.IPMIDBUtil;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opmanager.server.recurring.RecurringDBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpManagerServerUtil {

	private static Vector deviceTypes = null;

	/**
	 * Event API handle, set by the initializer, by setAPIvalues or lazily by the final
	 * generateEvent overload. releaseResources sets it back to null.
	 */
	private static EventAPI eApi = null;

	private static TopoAPI topoAPI = null;

	/**
	 * Fault manager handle, fetched on the first alert update, clear or delete and reset to null
	 * by releaseResources.
	 */
	private static FaultMgr fmgr = null;

	private static AlertAPI alertHandle = null;

	private static PollAPI pollAPI = null;

	private static Wield wield = null;

	private static OpManagerLogger logger = null;

	private static Hashtable deviceOIDs = null;

	/**
	 * Device type to icon name table, loaded once by the first getIconNameFromType call.
	 * setTypeVsIconMap can change it only after that load.
	 */
	private static Hashtable typeVsIconMap = null;

	/**
	 * Numeric clear severity read once at class load. The service status summaries count a service
	 * as up only when its status equals this value.
	 */
	private static int clearSeverity;

	/**
	 * Monitor names grouped by collection protocol, filled in the static initializer.
	 */
	public static List wmi_MONITORS = new ArrayList();
	public static List cli_MONITORS = new ArrayList();
	public static List snmp_MONITORS = new ArrayList();

	/**
	 * Maps each operation name to its Long ID from the Operation table. Audit entries look up
	 * their OPERATIONID here by resource key.
	 */
	public static HashMap auditOperations = new HashMap();

	/**
	 * In-memory copy of the SystemSettings and DebugLoggingSettings rows, keyed by property or log
	 * name. getSystemSettings refills it, updateSystemSettings and addToSystemSettings write to it
	 * after their database writes, and several methods read flags from it instead of querying the
	 * table.
	 */
	public static HashMap systemSettingsProps = new HashMap();

	public static HashMap apiclientSessionDetails = new HashMap();

	/**
	 * Firewall IPs split from the FIREWALLIPS entry of SystemConfigurations at class load.
	 */
	public static List fwIPs = new ArrayList();

	/**
	 * Parsed case-insensitively at load from the SNMPV3ErrorHandling and
	 * UpdateV3TablesOnPollIfAnyError settings. Any value other than "true", including a missing
	 * one, gives false.
	 */
	public static boolean snmpV3ErrorHandling = Boolean.FALSE;
	public static boolean updateV3TablesOnPoll = Boolean.FALSE;
	/**
	 * updateSystemSettings sets this true when showRemoteDesktop changes from false to true and
	 * false when showRemoteDesktop is submitted as false. Any other update leaves it unchanged.
	 */
	public static boolean isRDPChanged = false;
	/**
	 * Alias names of custom fields, looked up for "SerialNumber" during class load.
	 */
	public static HashMap<String, String> fieldAlaisNames = new HashMap();
	public static List<ScheduledFuture> thConfigSchedules = new ArrayList<ScheduledFuture>();

    public static List<String> calledGraphs = new ArrayList();

	/**
	 * IPMI hardware-info and sensor OID tables, replaced by loadIPMIDetails when IPMI loading
	 * applies.
	 */
	public static Map<String, HashMap> ipmiHWInfoOIDs = new HashMap<>();

	public static Map<String, HashMap> ipmiHWSensorOIDs = new HashMap<>();

	public static Map<String, HashMap> ipmiSeverityMap = new HashMap<>();

	/**
	 * These initializers sit above the static block, so both singletons already exist when the
	 * block calls loadIPMIDetails. Moving them below the block would leave them null at that
	 * point.
	 */
	private static IPMIDBUtil ipmiDBUtil = IPMIDBUtil.getInstance();

	private static IPMIUtil ipmiUtil = IPMIUtil.getInstance();

	static {
		// Order matters here. The database must be up before any API or table is read, and
		// systemSettingsProps must be loaded before updateDebugLoggingToLoggers and the flag
		// parsing read it. Any exception is logged and skips the remaining steps, so later fields
		// keep their defaults.
		try {

			waitTillDBServerStarted();
			if (topoAPI == null) {
				topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			}
			if (pollAPI == null) {
				pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			}
			if (eApi == null) {
				eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
			}

			clearSeverity = SeverityInfo.getInstance().getClear();
			wmi_MONITORS.add("WMI-CPUUtilization");
			wmi_MONITORS.add("WMI-MemoryUtilization");
			wmi_MONITORS.add("WMI-DiskUtilization");
			wmi_MONITORS.add("WMI-PartitionDetails");
			wmi_MONITORS.add("WMI-CPUUtilization");

			cli_MONITORS.add("Telnet-CPUUtilization");
			cli_MONITORS.add("Telnet-MemoryUtilization");
			cli_MONITORS.add("Telnet-DiskUtilization");
			cli_MONITORS.add("CLI-PartitionDetails");
			cli_MONITORS.add("Telnet-CPUUtilization");

			snmp_MONITORS.add("Lin-CPUUtilization");
			snmp_MONITORS.add("Win-MemoryUtilization");
			snmp_MONITORS.add("DiskUtilization");
			snmp_MONITORS.add("PartitionWiseDiskDetails");
			snmp_MONITORS.add("Win-CPUUtilization");

			auditOperations = getAllAuditOperations();
			systemSettingsProps = getSystemSettings();
			updateDebugLoggingToLoggers();
			fwIPs = getFirewallIPs();
			snmpV3ErrorHandling = "true".equalsIgnoreCase((String) systemSettingsProps.get("SNMPV3ErrorHandling")) ? Boolean.TRUE : Boolean.FALSE;
			updateV3TablesOnPoll = "true".equalsIgnoreCase((String) systemSettingsProps.get("UpdateV3TablesOnPollIfAnyError")) ? Boolean.TRUE : Boolean.FALSE;
			// Image rendering is on only when renderingMode equals "IMAGE", ignoring case. A
			// missing setting turns it off.
			RealTimeHandler.isImageRenderingMode = "IMAGE".equalsIgnoreCase((String) systemSettingsProps.get("renderingMode"));
                        String fieldNames[] = {"SerialNumber"};
                        fieldAlaisNames = CustomFieldsDBUtil.getInstance().getCustomFieldAliasNames(fieldNames);
                        loadIPMIDetails();
		}

		catch (Exception xmlExp) {
			printLog("ServerUtil", 4, "Exception while initializing elements ", xmlExp);
		}

	}

    /**
     * Applies the debug switches held in systemSettingsProps. WMILOG and CLILOG must equal "true"
     * exactly, with case counting. DEBUGPRINTS goes through enableDebugPrints, which rewrites
     * logger levels, and MONSTATS is passed to the poll audit only when present. Failures are
     * printed, not rethrown.
     */
    public static void updateDebugLoggingToLoggers(){
        try{
            WMIProvider.setWMIDebug("true".equals(systemSettingsProps.get("WMILOG"))? true: false);
            CLITelnetHandler.getInstance().setCLIDebug("true".equals(systemSettingsProps.get("CLILOG"))? true: false);
            if("true".equals(systemSettingsProps.get("DEBUGPRINTS"))){
                enableDebugPrints("enable");
            }else{
                enableDebugPrints("disable");
            }
            	 if(systemSettingsProps.get("MONSTATS") != null){
                	 PollDataCollAudit.getInstance().setMonitorLog("MONSTATS", (String) systemSettingsProps.get("MONSTATS"));
                 }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Returns false only when the license user type is "F". Every other type allows adding a
	 * network.
	 */
	public static boolean canNetworkBeAddedForFreeVersion() {
		boolean result = true;
		Wield wield = Wield.getInstance();
		String usrLicType = wield.getUserType();
		System.out.println("License User Type =========" + usrLicType);
		if (usrLicType.equals("F")) {
			result = false; /* Network device cant be added for Free Version */
		}
		return result;
	}

	/**
	 * Fetches the three cached API handles again right away, for example after releaseResources.
	 * An exception is swallowed, and any handle already assigned before it keeps its new value.
	 */
	public static void setAPIvalues() {
		try {
			topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
		} catch (Exception e) {
		}

	}

	/**
	 * Sleeps in 50 ms steps until the module startup flag is set, then scans the run-process
	 * modules for the DBServer and sleeps again until it reports initialized. If no DBServer is
	 * registered, the method returns once the scan ends, without further waiting.
	 */
	private static void waitTillDBServerStarted() {
		while (NmsUtil.webNMSModulesStarted == false) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {

			}
		}
		Enumeration e = NmsUtil.runProcessModules.elements();
		while (e.hasMoreElements()) {
			RunProcessInterface rpi = (RunProcessInterface) e.nextElement();
			if (rpi instanceof DBServer) {
				while (rpi.isInitialized() == false) { // wait till DBServer is initialised
					try {
						Thread.sleep(50);
					} catch (Exception e1) {
					}
				}
				return; // return only after the DBServer is found and initialized
			}
		}
	}

	/**
	 * Blocks until the named API is available, retrying every 100 ms with no upper limit. Only an
	 * exception, such as an interrupt during the sleep, ends the loop early, and the result can
	 * then be null.
	 */
	public static CommonModuleAPI getAPI(String apiName) {
		CommonModuleAPI api = null;
		try {
			while (api == null) {
				api = NmsUtil.getAPI(apiName);
				if (api == null) {
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return api;
	}

	/**
	 * Unlike printErr, which writes straight to standard error, this message goes through the
	 * shared logger at level 4.
	 */
	public static void printOut(String debugMessage) {
		OpManagerLogger.printLog(4, "OpManager ::: "+debugMessage);
	}

	public static void printErr(String debugMessage) {
		System.err.println("OpManager ::: "+debugMessage);
	}

	/**
	 * Prints the message, then one tab-indented "at" line per stack frame, to standard error.
	 * Cause exceptions are not printed.
	 */
	public static void printException(Exception exc) {
		System.err.println(exc.getMessage());
		StackTraceElement[] exElems = exc.getStackTrace();
		for (int i = 0; i < exElems.length; i++) {
			System.err.println("\tat " + exElems[i].toString());
		}
	}

	/**
	 * The map is loaded on first use and then reused, so later database changes reach it only
	 * through setTypeVsIconMap. A type with no entry gives null.
	 */
	public static String getIconNameFromType(String type) {
		if (typeVsIconMap == null) {
			typeVsIconMap = OIDDataUtil.getInstance().getDeviceTypeVsIconMap();
		}
		return (String) typeVsIconMap.get(type);
	}

	/**
	 * Builds a table keyed by the OID attribute of each child element. Each value holds the TYPE
	 * attribute as "type", and "custom" is "true" only when a CUSTOM attribute is present.
	 * Non-element nodes and TYPE "Unknown" are skipped, and a later element with the same OID
	 * replaces an earlier one.
	 */
	private static Hashtable getOIDs(Element root) {
		Hashtable devOIDs = new Hashtable();
		NodeList list = root.getChildNodes();
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node nextNode = list.item(i);
			if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
				Element resourceTypeNode = (Element) nextNode;

				Properties deviceOID = new Properties();
				String deviceType = resourceTypeNode.getAttribute("TYPE");
				if (!deviceType.equals("Unknown")) {
					deviceOID.put("type", deviceType);
					// for custom device type, we need an extra key saying custom "custom"
					if (resourceTypeNode.hasAttribute("CUSTOM")) {
						deviceOID.put("custom", "true");
					} else {
						deviceOID.put("custom", "false");
					}
					devOIDs.put(resourceTypeNode.getAttribute("OID"), deviceOID);
				}
			}
		}
		return devOIDs;
	}

	/**
	 * Wraps a single element named nodeName, which carries the given attributes, inside a new root
	 * element named rootNodeName.
	 */
	public static XMLNode constructNode(String nodeName, Hashtable hash, String rootNodeName) {
		XMLNode rootNode = new XMLNode();
		rootNode.setNodeType(Node.ELEMENT_NODE);
		rootNode.setNodeName(rootNodeName);
		XMLNode xmlNode = new XMLNode();
		xmlNode.setNodeType(Node.ELEMENT_NODE);
		xmlNode.setNodeName(nodeName);
		xmlNode.setAttributeList(hash);
		rootNode.addChildNode(xmlNode);
		return rootNode;
	}

	public static Vector getDeviceTypes() {
		return DevicePackageHandler.getInstance().getAllDeviceTemplates();
	}

	/**
	 * Maps each service type to its port as text, skipping services with a null type or port 0.
	 * When two services share a type, the later one's port wins. This overload does not use
	 * objectName.
	 */
	public static Properties getDiscoveredServices(String objectName, Vector serviceObjects) {
		Properties discoveredServices = new Properties();
		for (int i = 0; i < serviceObjects.size(); i++) {
			String service = ((InetService) serviceObjects.elementAt(i)).getType();
			int port = ((InetService) serviceObjects.elementAt(i)).getPortNo();
			if (service != null && port != 0) {
				discoveredServices.setProperty(service, "" + port);
			}
		}
		return discoveredServices;
	}

	/**
	 * Same mapping as the overload above, but the services are looked up from topology by
	 * interface name.
	 */
	public static Properties getDiscoveredServices(String objectName) {
		Properties discoveredServices = new Properties();
		Vector serviceObjects = getDiscoveredServiceObjects(objectName);
		for (int i = 0; i < serviceObjects.size(); i++) {
			String service = ((InetService) serviceObjects.elementAt(i)).getType();
			int port = ((InetService) serviceObjects.elementAt(i)).getPortNo();
			if (service != null && port != 0) {
				discoveredServices.setProperty(service, "" + port);
			}
		}
		return discoveredServices;
	}

	/**
	 * Service objects are stored in topology under objectName, serviceName and port joined by
	 * underscores; for example "host1", "HTTP" and "80" give "host1_HTTP_80". Returns null when
	 * the API can't be obtained, the object doesn't exist or the lookup throws.
	 */
	public static InetService getServiceObject(String objectName, String serviceName, String port) {
		try {
			if (topoAPI == null) {
				topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			}
		} catch (Exception xmlExp) {
			printLog("ServerUtil", 4, "Exception while initializing elements ", xmlExp);
			return null;
		}

		try {
			ManagedObject mo = topoAPI.getByName(objectName + "_" + serviceName + "_" + port);
			if (mo == null) {
				return null;
			}
			return (InetService) mo;
		} catch (Exception xxp) {
			printLog("ServerUtil", 4, "Exception while fetching discovered services ", xxp);
		}
		return null;
	}

	/**
	 * Builds one Properties entry per service type (name, status, port, plus responseTime when
	 * respTimes has it) and two summary keys. Any status other than the clear severity counts as
	 * down. For example, three services with one not clear give the servicestatus4 icon and the
	 * message "1/3 " followed by the localized down text. A null vector yields an empty table, and
	 * respTimes must be non-null when there are services.
	 */
	public static Hashtable getDeviceServiceStatus(Vector servObjects, Properties respTimes) {
		Hashtable servHash = new Hashtable();
		if (servObjects != null) {
			int clrService = 0;
			int downService = 0;
			Enumeration enns = servObjects.elements();
			while (enns.hasMoreElements()) {
				InetService inetServ = (InetService) enns.nextElement();
				Properties servProps = new Properties();
				String name = inetServ.getType();
				servProps.setProperty("name", name);
				servProps.setProperty("status", "" + inetServ.getStatus());
				if (inetServ.getStatus() == clearSeverity) {
					clrService++;
				} else {
					downService++;
				}
				servProps.setProperty("portNo", "" + inetServ.getPortNo());
				if (respTimes.containsKey(name)) {
					servProps.setProperty("responseTime", respTimes.getProperty(name));
				}
				servHash.put(name, servProps);

			}
			int total = downService + clrService;
			if (downService > 0) {
				servHash.put("serviceStatusIcon", "/webclient/devices/images/servicestatus4.gif");
			} else {
				servHash.put("serviceStatusIcon", "/webclient/devices/images/servicestatus5.gif");
			}
			if (total > 0) {
				servHash.put("serviceStatusMsg", downService + "/" + total + " " + NmsUtil.GetString("webclient.devices.monitor.down"));
			} else {
				servHash.put("serviceStatusMsg", NmsUtil.GetString("webclient.devices.monitor.noasso"));
			}
		}
		return servHash;
	}

	/**
	 * Builds the same summary as getDeviceServiceStatus, but the services come from topology and
	 * the response times from today's raw statistics table for the object.
	 */
	public static Hashtable getDiscoveredServiceStatus(String objectName) {
		Vector servObjects = getDiscoveredServiceObjects(objectName);
		String statsTableName = ReportUtil.getInstance().getTodayRawTableName(objectName);
		Properties respTimes = ServiceResponseTime.getResponseTimes(objectName, getDiscoveredServices(objectName), statsTableName);

		Hashtable servHash = new Hashtable();
		if (servObjects != null) {
			int clrService = 0;
			int downService = 0;
			Enumeration enns = servObjects.elements();
			while (enns.hasMoreElements()) {
				InetService inetServ = (InetService) enns.nextElement();
				Properties servProps = new Properties();
				String name = inetServ.getType();
				servProps.setProperty("name", name);
				servProps.setProperty("status", "" + inetServ.getStatus());
				if (inetServ.getStatus() == clearSeverity) {
					clrService++;
				} else {
					downService++;
				}
				servProps.setProperty("portNo", "" + inetServ.getPortNo());
				if (respTimes.containsKey(name)) {
					servProps.setProperty("responseTime", respTimes.getProperty(name));
				}
				servHash.put(name, servProps);

			}
			int total = downService + clrService;
			if (downService > 0) {
				servHash.put("serviceStatusIcon", "/webclient/devices/images/servicestatus4.gif");
			} else {
				servHash.put("serviceStatusIcon", "/webclient/devices/images/servicestatus5.gif");
			}
			if (total > 0) {
				servHash.put("serviceStatusMsg", downService + "/" + total + " " + NmsUtil.GetString("webclient.devices.monitor.down"));
			} else {
				servHash.put("serviceStatusMsg", NmsUtil.GetString("webclient.devices.monitor.noasso"));
			}
		}
		return servHash;
	}

	/**
	 * Queries topology for InetService objects whose interfaceName is the given name. Returns null
	 * when the API can't be obtained or the query throws.
	 */
	public static Vector getDiscoveredServiceObjects(String objectName) {
		try {
			if (topoAPI == null) {
				topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			}
		} catch (Exception xmlExp) {
			printLog("ServerUtil", 4, "Exception while initializing elements ", xmlExp);
			return null;
		}

		try {
			Properties criteria = new Properties();
			criteria.setProperty("interfaceName", objectName);
			criteria.setProperty("classname", "InetService");
			return topoAPI.getObjects("InetService", criteria);
		} catch (Exception xxp) {
			printLog("ServerUtil", 4, "Exception while fetching discovered services ", xxp);
		}
		return null;
	}

	/**
	 * Expects a Vector of per-alarm Properties under "alarms" and applies updateAlertDB to each
	 * entry. The result is true if at least one update returned true. A missing vector throws
	 * inside the try, is printed and gives false.
	 */
	public static boolean updateAlertsDB(Properties p) {
		boolean result = false;
		Vector v = (Vector) p.get("alarms");
		try {
			Enumeration e = v.elements();
			while (e.hasMoreElements()) {
				p = (Properties) e.nextElement();
				if (updateAlertDB(p)) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks the alert out with argument 5, then toggles its acknowledgement according to the
	 * "Acknowledge" value in p. An alert whose who field is "Unacknowledge" can only be
	 * acknowledged, and any other alert can only be unacknowledged. A request that asks for the
	 * state the alert is already in sets result false and audits a failure at level 1. When no
	 * alert exists, nothing is changed or audited and true is returned.
	 */
	public static boolean updateAlertDB(Properties p) {
		boolean result = true;
		Properties auditProps = new Properties();
		Properties alertProps = null;
		Alert alert = null;
		try {
			if (fmgr == null) {
				fmgr = EventMgr.getFaultMgr();
			}

			if (alertHandle == null)
				alertHandle = (AlertAPI) NmsUtil.getAPI("AlertAPI");

			String entity = (String) p.get("entity");
			alert = alertHandle.checkOut(entity, 5);
			if (alert != null) {
				auditProps.put("TIME", System.currentTimeMillis() + "");
				alertProps = alert.getProperties();
				String who = alert.getWho();
				Long MoId = OpManagerDBUtil.getInstance().getMoIDForEntity(entity);
				if (MoId != null) {
					auditProps.put("MOID", MoId + "");
				} else {
					auditProps.put("MOID", -1);
				}

				// The who field holds the acknowledging user's name. The literal "Unacknowledge"
				// marks an unacknowledged alert, and the unacknowledge branch writes that literal
				// back.
				if (who.trim().equalsIgnoreCase("Unacknowledge")) {
					auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.acknowledge") + "");
					if (((String) p.get("Acknowledge")).equalsIgnoreCase("true")) { // for acknowledge
						alert.setWho(p.getProperty("who"));
						result = fmgr.updateAlert(alert, p.getProperty("who"), true, false);
						// The notification carries operation 39 from the acknowledge branch and 40
						// from the unacknowledge branch. sendNotification decides by server role
						// whether these are forwarded.
						sendNotification(entity, 39, alert.getWho(), "rmiuser", null);
						auditProps.put("DESCRIPTION", alertProps.get("message") + "-" + NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.success"));
						auditProps.put("LEVEL", 3);
					} else {
						result = false;
						auditProps.put("DESCRIPTION", alertProps.get("message") + " - " + NmsUtil.GetString("webclient.audit.alarm.acknowledge.status.failure"));
						auditProps.put("LEVEL", 1);
					}
				} else {// unack
					auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.unacknowledge") + "");
					if (((String) p.get("Acknowledge")).equalsIgnoreCase("false")) {
						who = "Unacknowledge";
						alert.setWho(who);
						result = fmgr.updateAlert(alert, p.getProperty("who"), true, false);
						sendNotification(entity, 40, who, "rmiuser", null);
						auditProps.put("DESCRIPTION", alertProps.get("message") + "-" + NmsUtil.GetString("webclient.fault.alarm.unacknowledge.status.success"));
						auditProps.put("LEVEL", 3);
					} else {
						result = false;
						auditProps.put("DESCRIPTION", alertProps.get("message") + "-" + NmsUtil.GetString("webclient.audit.alarm.unacknowledge.status.failure"));
						auditProps.put("LEVEL", 1);
					}
				}
			}
		} catch (Exception e) {
			String alertMsg = (alertProps != null) ? (String) alertProps.get("message") : "";
			auditProps.put("DESCRIPTION", alertMsg + "-" + NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.failure"));
			auditProps.put("LEVEL", 3);
			e.printStackTrace();
			OpManagerLogger.printErr(2, "Exception while updating alertDB: ", e);
		} finally {
			try {
				if (alertHandle != null) {
					alertHandle.unlock(alert);
				}
				if (alert != null) {
					AuditUtil.getInstance().auditEntry(auditProps);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Sets VmState to poweredOn on the VMACHINE row whose ID is the entity text before the first
	 * underscore; for example "42_x" updates ID "42".
	 */
	private static void updateVmStatus(String entityStr) {
		PreparedStatement vmStatePS = null;
		try {
			String[] id = entityStr.split("_");
			vmStatePS = NmsUtil.relapi.getPreparedStatement("UPDATE VMACHINE set VmState = 'poweredOn' WHERE ID=?");
			vmStatePS.setString(1, id[0]);
			System.out.println("vmStatePS ::" + vmStatePS);
			NmsUtil.relapi.executeUpdate(vmStatePS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (vmStatePS != null) {
					vmStatePS.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the threshold kind to a poll name: UTIL to ifInUnknownProtos, ERROR to ifInErrors and
	 * DISCARD to ifInDiscards. It adds the managed object's name as parent and returns the first
	 * matching poll key. No match or a failed lookup gives "", and an unrecognised kind adds no
	 * name filter.
	 */
	private static String getPolledDataKey(Long moId, String threshKey) {
		Properties pollProps = new Properties();
		if (threshKey.equals("UTIL")) {
			pollProps.setProperty("name", "ifInUnknownProtos");
		} else if (threshKey.equals("ERROR")) {
			pollProps.setProperty("name", "ifInErrors");
		} else if (threshKey.equals("DISCARD")) {
			pollProps.setProperty("name", "ifInDiscards");
		}
		String moName = MODBUtil.getInstance().getMONameForId(moId);

		if (moName != null) {
			pollProps.setProperty("parentObj", moName);
		}
		String key = "";
		try {
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			Vector pollVect = pollAPI.getObjectNamesWithProps(pollProps);
			if (pollVect != null && !pollVect.isEmpty()) {
				key = (String) pollVect.firstElement();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Resets the poll to clear previous severity with zero failures and saves it. When
	 * checkOutIfAvailable returns null, nothing is changed.
	 */
	private static void updatePolledDataStats(String key) {
		PolledData toEditPd = null;
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		try {
			toEditPd = pollAPI.checkOutIfAvailable(key);
			if (toEditPd != null) {
				// set previous severity
				toEditPd.setPreviousSeverity(SeverityInfo.getInstance().getClear());
				toEditPd.setFailureCount(0);
				pollAPI.modifyPoll(toEditPd, true);
			}

		} catch (Exception e) {
			System.out.println("Exception while updating PolledData after clearing alert:" + e);
			e.printStackTrace();
		}

	}

	/**
	 * Adds each element of second that is not already in first, keeping second's order, so
	 * repeated calls add nothing twice. A null second does nothing.
	 */
	public static void appendTo(Vector first, Vector second) {
		if (second != null) {
			if (first == null) {
				first = new Vector();
			}
			Enumeration enn = second.elements();
			while (enn.hasMoreElements()) {
				Object obj = enn.nextElement();
				if (!first.contains(obj)) {
					first.addElement(obj);
				}
			}
		}
	}

	/**
	 * Parses the text as a double and rounds it as roundOff(double, boolean) does. Text that can't
	 * be parsed throws NumberFormatException.
	 */
	public static double roundOff(String dblStr, boolean byteVal) {
		double dblValue = (new Double(dblStr)).doubleValue();
		return roundOff(dblValue, byteVal);
	}

	/*
	 * This method returns the double value rounded to two decimals.
	 */

	public static double roundOff(double dblValue) {
		// Formats with an English-locale pattern so the decimal separator is a dot when parsed
		// back; for example 3.14159 becomes 3.14. DecimalFormat rounds half-even by default.
		NumberFormat formatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));
		return Double.parseDouble(formatter.format(dblValue));
	}

	/**
	 * Rounds half up by scaling. With 2 decimals, 2.346 becomes 234.6 + 0.5 = 235.1, truncated to
	 * 235, then divided by 100 to give 2.35. The scaled value is cast to int, so it has to fit in
	 * an int; roundOffLong below does the same with a long.
	 */
	public static double roundOff(double dblValue, double decimals) {
		int temp = (int) ((dblValue * (Math.pow(10, decimals))) + .5);
		double den = Math.pow(10, decimals);
		double result = ((double) temp / den);
		return result;
	}

	public static double roundOffLong(double dblValue, double decimals) {
		long temp = (long) ((dblValue * (Math.pow(10, decimals))) + .5);
		double den = Math.pow(10, decimals);
		double result = ((double) temp / den);
		return result;
	}

	/**
	 * With byteVal set, bytes are converted to megabytes by dividing by 1024 twice before rounding
	 * to two decimals; for example 5767168 bytes becomes 5.5.
	 */
	public static double roundOff(double dblValue, boolean byteVal) {
		double val = dblValue;
		if (byteVal) {
			val = dblValue / 1024 / 1024;
		}
		int temp = (int) ((val * 100) + .5);
		double result = ((double) temp / 100.0);
		return result;
	}

	/**
	 * Divides by 1000 twice and rounds to two decimals. For example "1500000" gives 1.5 and
	 * "1234567" gives 123.4567 + 0.5, truncated to 123, which is 1.23.
	 */
	public static double roundOffToMbps(String dblStr) {
		double dblValue = (new Double(dblStr)).doubleValue();
		double val = dblValue;
		val = dblValue / 1000 / 1000;
		int temp = (int) ((val * 100) + .5);
		double result = ((double) temp / 100.0);
		return result;
	}

	/**
	 * Builds the icon from the severity node's IMAGE attribute under ./images/, relative to the
	 * working directory. Returns null when the severity or its image name is unknown.
	 */
	public static ImageIcon getSeverityIcon(int severity) {
		SeverityNode sevNode = SeverityInfo.getInstance().getSeverityNode(severity);
		ImageIcon sevIcon = null;
		if (sevNode != null) {
			String imgName = (String) sevNode.getAttribute("IMAGE");
			if (imgName != null) {
				sevIcon = new ImageIcon("./images/" + imgName.trim());
				return sevIcon;
			}
		}
		return null;
	}

	/**
	 * Returns null for a null name, a missing polling object or any exception.
	 */
	public static Properties getPollingObjectProperties(String pollingObjectName) {
		if (pollingObjectName == null) {
			return null;
		}

		try {
			if (pollAPI == null) {
				pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			}

			PollingObject pollingObj = pollAPI.getPollingObject(pollingObjectName);
			if (pollingObj == null) {
				return null;
			}
			return pollingObj.getProperties();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns true, meaning polling is active, for a null name, missing properties, missing
	 * collection criteria or any exception. Otherwise the result is true only when Active is
	 * "true" ignoring case, so a missing Active value gives false.
	 */
	public static boolean getPollingStatus(String pollingObjectName) {
		if (pollingObjectName != null) {
			try {
				if (pollAPI == null) {
					pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
				}
				PollingObject pollingObj = pollAPI.getPollingObject(pollingObjectName);
				Properties pObjectProps = pollingObj.getProperties();
				OpManagerLogger.printLog(4, " PollingObject Properties : " + pObjectProps);

				if (pObjectProps == null) {
					return true;
				}
				Properties collCrit = (Properties) pObjectProps.get("collectionCriteria");
				if (collCrit == null) {
					return true;
				}
				String pollEn = collCrit.getProperty("Active");
				try {
					return new Boolean(pollEn).booleanValue();
				} catch (Exception xx) {
					xx.printStackTrace();
					return true;
				}
			} catch (Exception polEx) {
				OpManagerLogger.printErr(2, " Exception while updating poll interval for :" + pollingObjectName, polEx);
				return true;
			}
		}
		return true;
	}

	/**
	 * Returns pollingPeriod from CommonCriteria. The result is -1 when the name is null, the
	 * object or its criteria are missing, the value isn't an integer or anything throws.
	 */
	public static int getPollingInterval(String pollingObjectName) {
		if (pollingObjectName != null) {
			try {
				if (pollAPI == null) {
					pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
				}
				PollingObject pollingObj = pollAPI.getPollingObject(pollingObjectName);
				Properties pObjectProps = pollingObj.getProperties();
				OpManagerLogger.printLog(4, " PollingObject Properties : " + pObjectProps);
				if (pObjectProps == null) {
					return -1;
				}
				Properties commCrit = (Properties) pObjectProps.get("CommonCriteria");
				if (commCrit == null) {
					return -1;
				}
				String pint = commCrit.getProperty("pollingPeriod");
				try {
					int pinterval = Integer.parseInt(pint);
					return pinterval;
				} catch (Exception e) {
					return -1;
				}
			} catch (Exception polEx) {
				OpManagerLogger.printErr(2, " Exception while updating poll interval for : " + pollingObjectName, polEx);
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Edits the polling object in place through setPollProperty, then saves it with
	 * modifyPollingObject. A missing object is skipped, but the success line is logged in either
	 * case.
	 */
	public static void setPollInterval(String pollingObjectName, int interval, String enableStr) {

		try {
			if (pollAPI == null) {
				pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			}
			PollingObject pollingObj = pollAPI.getPollingObject(pollingObjectName);
			OpManagerLogger.printLog(4, " Polling Object got : " + pollingObj);
			if (pollingObj != null) {
				setPollProperty(pollingObj, interval, enableStr);
				pollAPI.modifyPollingObject(pollingObj, true);
			}
			OpManagerLogger.printLog(4, "Polling object updated successfully.. ");
		} catch (Exception polEx) {
			OpManagerLogger.printErr(2, " Exception while setting poll interval : " + polEx.getMessage(), polEx);
		}
	}

	/**
	 * Writes the interval as text into pollingPeriod of CommonCriteria and sets Active to
	 * enableStr on every entry of the CollectionCriteria vector. Each missing section is skipped
	 * on its own.
	 */
	private static void setPollProperty(PollingObject pObject, int interval, String enableStr) throws Exception {
		if (pObject != null) {
			Properties pObjectProps = pObject.getProperties();
			OpManagerLogger.printLog(4, " PollingObject Properties : " + pObjectProps);
			if (pObjectProps != null) {
				Properties commCrit = (Properties) pObjectProps.get("CommonCriteria");
				if (commCrit != null) {
					commCrit.setProperty("pollingPeriod", "" + interval);
				}
				Vector collCriteria = (Vector) pObjectProps.get("CollectionCriteria");
				if (collCriteria != null) {
					OpManagerLogger.printLog(4, " Size of collection criteria : " + collCriteria.size());
					Enumeration enums = collCriteria.elements();
					while (enums.hasMoreElements()) {
						Properties props = (Properties) enums.nextElement();
						OpManagerLogger.printLog(4, " Polling COLLECTION CRITERIA : " + props);
						props.setProperty("Active", enableStr);
					}
				}
				OpManagerLogger.printLog(4, " PollingObject Properties  after Update : " + pObjectProps);
			}
		}
	}

	public static void printLog(String moduleName, int logLevel, Object message) {
		OpManagerLogger.printLog(4, message.toString());
	}

	public static void printLog(String moduleName, int logLevel, Object message, Throwable exception) {
		OpManagerLogger.printLog(4, message.toString());
		exception.printStackTrace();
	}

	public static String getFirstNetworkIP(String network, String netmask) {

		WatchUtil.getNumIPs(network, netmask);

		long networkLong = WatchUtil.getAddrLong(network);
		String startIp = WatchUtil.convertAddr(networkLong + 1);

		return startIp;
	}

	/**
	 * Adds the address count minus one to the network address; with a count of 256, the result is
	 * the network address plus 255.
	 */
	public static String getLastNetworkIP(String network, String netmask) {

		long numberOfIps = WatchUtil.getNumIPs(network, netmask);

		long networkLong = WatchUtil.getAddrLong(network);

		String endIp = WatchUtil.convertAddr(networkLong + (numberOfIps - 1));

		return endIp;
	}

	/**
	 * Sets ALARMCODE and displayName as event properties and raises the event with the current
	 * time. Properties rejects null values, so neither argument may be null.
	 */
	public static void generateEvent(String source, int severity, String entity, String category, String message, String alarmCode, String displayName) {
		Properties evtProp = new Properties();
		evtProp.setProperty("ALARMCODE", alarmCode);
		evtProp.setProperty("displayName", displayName);
		generateEvent(source, severity, entity, category, message, evtProp);
	}

	/**
	 * Also stores entityID as "pollid" and, when non-null, eventType as EVENTTYPE. entityID must
	 * not be null, because setProperty would throw.
	 */
	public static void generateEvent(String source, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType, String entityID) {
		Properties evtProp = new Properties();
		evtProp.setProperty("ALARMCODE", alarmCode);
		evtProp.setProperty("displayName", displayName);
		evtProp.setProperty("pollid", entityID);
		if (eventType != null) {
			evtProp.setProperty("EVENTTYPE", eventType);
		}
		generateEvent(source, severity, entity, category, message, evtProp);
	}

	/**
	 * Passing a long timestamp makes this call resolve to the overload that takes eventTime, not
	 * the one taking a String entityID, so no pollid is set.
	 */
	public static void generateEvent(String source, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType) {
		generateEvent(source, severity, entity, category, message, alarmCode, displayName, eventType, System.currentTimeMillis());
	}

	/**
	 * pollid is stored only when eventType is "Applications_Alarm". On a probe, APM events also
	 * register the alert's user properties with the probe key before the event is raised. category
	 * must not be null.
	 */
	public static void generateEvent(String source, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType, long eventTime, long pollID) {
		Properties evtProp = new Properties();
		evtProp.setProperty("ALARMCODE", alarmCode);
		evtProp.setProperty("displayName", displayName);
		if (eventType != null) {
			evtProp.setProperty("EVENTTYPE", eventType);
		}
		if("Applications_Alarm".equals(eventType)){
			evtProp.setProperty("pollid", String.valueOf(pollID));
		}
		if (category.equals("APM") && NmsUtil.isOPMProbe) {
			OpManagerAlertObserver os = new OpManagerAlertObserver();
			os.addAlertUserPropsObject(entity, source, String.valueOf(pollID), NmsUtil.getProbeKey());
		}
		generateEvent(source, severity, entity, category, message, evtProp, eventTime);
	}

	/**
	 * An eventTime of -1 is replaced by the current time.
	 */
	public static void generateEvent(String source, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType, long eventTime) {
		Properties evtProp = new Properties();
		evtProp.setProperty("ALARMCODE", alarmCode);
		evtProp.setProperty("displayName", displayName);
		if (eventType != null) {
			evtProp.setProperty("EVENTTYPE", eventType);
		}
		eventTime = eventTime == -1 ? System.currentTimeMillis() : eventTime;
		generateEvent(source, severity, entity, category, message, evtProp, eventTime);
	}

	public static void generateEvent(String source, int severity, String entity, String category, String message, Properties evtProp) {
		generateEvent(source, severity, entity, category, message, evtProp, System.currentTimeMillis());
	}

	/**
	 * Every overload ends here. The InputEvent is filled from the arguments and handed to the
	 * event API. A failure is printed and not rethrown, so callers can't tell whether the event
	 * was added.
	 */
	public static void generateEvent(String source, int severity, String entity, String category, String message, Properties evtProp, long eventTime) {
		OpManagerLogger.printLog(4, "Generating Event for " + entity + "  with message " + message);
		if (eApi == null) {
			eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
		}
		InputEvent ievt = new InputEvent();
		ievt.setCategory(category);
		ievt.setEntity(entity);

		ievt.setProperties(evtProp);
		ievt.setSeverity(severity);
		ievt.setSource(source);
		ievt.setText(message);
		ievt.setTime(eventTime);
		try {
			OpManagerLogger.printLog(4, "eApi " + eApi + " ievt " + ievt);
			eApi.addEvent(ievt);
		} catch (Exception e) {
			System.err.println("Exception while adding event object");
			e.printStackTrace();
		}
	}

	/**
	 * For each IP of the object that topology holds as an SNMP interface, reads the ifDescr column
	 * of the standard interfaces table at that interface's ifIndex and stores the result. Version
	 * "v3" also sets the principal and context, "v2" maps to 1, any other value maps to 0, and a
	 * null version leaves the target's default. Any exception stops the remaining interfaces.
	 */
	public static void updateSysDescr(OpManagerObject empObj) {
		try {
			if (topoAPI == null) {
				topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			}

			SnmpTarget target = new SnmpTarget();
			target.setTargetHost(empObj.getIpAddress());
			target.setCommunity(empObj.getCommunity());
			target.setTargetPort(empObj.getSnmpport());
			// SNMP_TIMEOUT is multiplied by 1000 because the target takes milliseconds, so the
			// parameter is in seconds.
			target.setTimeoutInMilliSec(NmsUtil.SNMP_TIMEOUT * 1000);

			String snmpVersion = empObj.getVersion();
			if (snmpVersion != null) {
				if (snmpVersion.equals("v3")) {
					target.setSnmpVersion(3);
					target.setPrincipal(empObj.getUserName());
					target.setContextName(empObj.getContextName());
				} else if (snmpVersion.equals("v2")) {
					target.setSnmpVersion(1);
				} else {
					target.setSnmpVersion(0);
				}
			}

			Vector ipAddrList = empObj.getIpaddrs();
			for (int i = 0; i < ipAddrList.size(); i++) {
				String ipAddr = (String) ipAddrList.elementAt(i);
				IpAddress ia = topoAPI.getInterface(ipAddr);
				if (ia instanceof SnmpInterface) {
					SnmpInterface si = (SnmpInterface) ia;
					String ifIndex = String.valueOf(si.getIfIndex());
					SnmpVar snmpvar = target.snmpGet(new SnmpOID(".1.3.6.1.2.1.2.2.1.2." + ifIndex));

					// Replies whose text is "NULL", in any case, are skipped so they don't
					// overwrite the stored description.
					if (snmpvar != null && !snmpvar.toString().trim().equalsIgnoreCase(("NULL"))) {
						try {
							si.setIfDescr(new String(snmpvar.toBytes(), empObj.getEncoding()));
						} catch (UnsupportedEncodingException uee) {
							// fall back to the default encoding
							si.setIfDescr(new String(snmpvar.toBytes(), NmsUtil.getParameter("CHAR_ENCODING")));
						}
						topoAPI.updateObject(si, false, false); // dont change lastmodifiedtime
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Validates the license before reading it. Returns the named property of the module, or null
	 * when the module or its properties are absent.
	 */
	public static String getLicenseProperty(String module, String property) {
		Properties moduleProp = null;
		wield = Wield.getInstance();
		wield.validateInvoke("AdventNet CalvoDex OpManager", PureUtils.rootDir, false, "lib", true);
		if (wield == null) {
			printLog("ServerUtil", 4, "License API not Initialized");
			return null;
		}
		if (!wield.isModulePresent(module)) {
			printLog("ServerUtil", 4, module + " Module not present in the license file.");
			return null;
		}
		moduleProp = wield.getModuleProperties(module);
		if (moduleProp != null) {
			String strValue = moduleProp.getProperty(property);
			return strValue;
		}

		return null;

	}

	/**
	 * Reads VALUE from the InstanceData row keyed by poll ID and instance; a missing row or a
	 * failed fetch gives null. The ID is parsed before the try, so non-numeric text throws
	 * NumberFormatException to the caller.
	 */
	public static String getInstanceData(String id, String instance) {
		String value = null;
		Row row = new Row("InstanceData");
		row.set("POLLID", Long.valueOf(id));
		row.set("INSTANCE", instance);
		try {
			DataObject data = DataAccess.get("InstanceData", row);
			row = data.getFirstRow("InstanceData");
			value = (String) row.get("VALUE");
		} catch (Exception e) {
			OpManagerLogger.printLog(4, "Exception while fetching InstanceData with pollid " + id + " " + e);
		}
		return value;
	}

	/**
	 * Returns a new vector in natural order and leaves the input untouched. Elements must be
	 * mutually Comparable, or Arrays.sort throws ClassCastException. Null input gives null.
	 */
	public static Vector sortItemsInVector(Vector data) {
		if (data != null) {
			Vector vec = new Vector();
			Object[] dataArr = data.toArray();
			Arrays.sort(dataArr);
			int size = dataArr.length;
			for (int i = 0; i < size; i++) {
				vec.addElement(dataArr[i]);
			}
			return vec;
		}
		return null;
	}

	/**
	 * find is a regular expression, and "$" or "\" in the replacement are read as group references
	 * and escapes. Use escapeRegexSpecialChars when find should match brackets literally.
	 */
	public static String findAndReplaceAll(String source, String find, String replacement) {

		return Pattern.compile(find).matcher(source).replaceAll(replacement);

	}

	/**
	 * Has no effect until getIconNameFromType has loaded the map.
	 */
	public static void setTypeVsIconMap(String deviceType, String iconFromClient) {
		if (typeVsIconMap != null) {
			typeVsIconMap.put(deviceType, iconFromClient);
		}
	}

	/**
	 * Clearing the handles makes the lazy null checks in other methods fetch them again. The
	 * settings caches filled by the initializer are left as they are.
	 */
	public static void releaseResources() {
		topoAPI = null;
		pollAPI = null;
		eApi = null;
		fmgr = null;
		alertHandle = null;
	}

	/**
	 * Clears or deletes the alarm for entity according to operationType ("Clear" or "Delete"),
	 * then undoes the down-state side effects in the module the alarm code points to. Returns
	 * false only when an exception reaches the outer handler. Failures of the fault-manager call
	 * are audited and swallowed. The alert stays checked out until the finally block unlocks it.
	 */
	public boolean actionForClearOrDeleteAlarm(String source, String entity, String operationType, String userName) {
		boolean status = true;
		AlertAPI alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		Alert alert = null;
		Properties alertProps = new Properties();
		try {
			alert = alertAPI.checkOutIfAvailable(entity);
			if (alert != null) {
				alertProps = alert.getProperties();
				String alarmCode = alertProps.getProperty("ALARMCODE");
				String entityStr = alertProps.getProperty("entity");
				boolean updateIntfPD=false;
				
				// When the alarm code contains both "IF_" and "_DOWN_", the row in
				// IntfThresholdSeverity for that interface is reset to clear before the alarm is
				// removed.
				int intfAlCode = alarmCode.indexOf("IF_");
				int intfDownCode= alarmCode.indexOf("_DOWN_");
				if(intfAlCode != -1 && intfDownCode != -1){
					updateIntfPD=true;
				}
				if(updateIntfPD){
					updatePolledDataSeverity(entityStr);
				}
			}
			// This runs on every call, even when no alert exists for the entity.
			OpManagerDataCollector.getInstance().handleAlarmClearDelete(entity);
			if (fmgr == null) {
				fmgr = EventMgr.getFaultMgr();
			}
			if (alert != null) {
				String message = alertProps.getProperty("message");
				String alarmCode = alertProps.getProperty("ALARMCODE");
				String entityStr = alertProps.getProperty("entity");
				Properties auditProps = new Properties();
				Long MoId = OpManagerDBUtil.getInstance().getMoIDForEntity(entity);
				String agentKey= null;
				boolean updatePD = false;
				if (MoId != null) {
					auditProps.put("MOID", MoId + "");
				} else {
					auditProps.put("MOID", -1);
				}
				if (operationType != null && operationType.equals("Clear")) {
					auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.clearalert") + "");
					auditProps.put("TIME", System.currentTimeMillis() + "");

					String eventType = alert.getUserProperty("EVENTTYPE");
					ClearAlarmCode clrAlarmCode = new ClearAlarmCode();
					String upAlarmCode = null;
					// A non-clear alert takes its up code from ClearAlarmCode, while an alert that
					// is already clear keeps its code. The new code goes into alertProps so the
					// clear carries it.
					if(alert.getSeverity() != SeverityInfo.getInstance().getClear()){
						upAlarmCode = clrAlarmCode.getClearAlarmCode(alarmCode, alert.getUserProperty("EVENTTYPE"));
					}else{
						upAlarmCode = alarmCode;
					}
                                        alertProps.setProperty("ALARMCODE", upAlarmCode);

					// Poll data is reset later for "Threshold Down" events and for
					// SM_THRESHOLD_DOWN_ codes that contain neither BCP nor VW.
					if ("Threshold Down".equals(eventType)) {
						updatePD = true;
					}else if(alarmCode.startsWith("SM_THRESHOLD_DOWN_") && (!alarmCode.contains("BCP")) && (!(alarmCode.contains("VW")))){
							updatePD = true;
					}

					if(alarmCode.indexOf("AGENT_DOWN") != -1){
						agentKey = AgentDetailsUtil.getAgentIDForDeviceName(source);
					}
					
					try {
						// When the notifyManualClearAlarms system property is true and the alert
						// is not yet clear, a clear event naming the user is also raised. Its text
						// is cut to 3996 characters plus "...", so a 5000-character message
						// becomes 3999 characters, and alertProps gets the same text.
						if(Boolean.parseBoolean(System.getProperty("notifyManualClearAlarms", "false")) && alert.getSeverity() != SeverityInfo.getInstance().getClear()){
							//generate a event and manual clear the event
							Event evt = new Event();		
							Properties evtProp = new Properties();
							String clearText = "User " + userName + " Cleared : " + alert.getMessage();
							if(clearText.length() > 4000){
								clearText = clearText.substring(0, 3996);
								clearText = clearText + "...";
							}
							evt.setEntity(alert.getEntity());
							evt.setText(clearText);
							alertProps.setProperty("message", clearText);
							evt.setCategory(alert.getCategory());
							evt.setSeverity(SeverityInfo.getInstance().getClear());
							evt.setTime(System.currentTimeMillis());
							evt.setSource(alert.getSource());
							evtProp.setProperty("pollid", alert.getUserProperty("pollid"));
							evtProp.setProperty("displayName", alert.getUserProperty("displayName"));
							evtProp.setProperty("ALARMCODE", upAlarmCode);
							evtProp.setProperty("EVENTTYPE", alert.getUserProperty("EVENTTYPE"));
							evt.setProperties(evtProp);
												
							EventMgr.emgr.manualClear(evt);
						}
						// Storing alertProps before clearing lets the fault manager and the
						// notification see the rewritten code and message. The audit entry is
						// written in finally whatever the outcome.
						alert.setProperties(alertProps);
						fmgr.clearAlert(alert, true, userName);
						sendNotification(entity, 37, null, "rmiuser", null,alert.getProperties());
						auditProps.put("DESCRIPTION", message + "-" + NmsUtil.GetString("webclient.fault.alarm.clear.status.success"));
						auditProps.put("LEVEL", 3);
					} catch (Exception e) {
						e.printStackTrace();
						auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.alarm.clear.status.failure"));
						auditProps.put("LEVEL", 1);
					} finally {
						AuditUtil.getInstance().auditEntry(auditProps);
					}
				} else if (operationType != null && operationType.equals("Delete")) {
					auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletealert") + "");
					auditProps.put("TIME", System.currentTimeMillis() + "");
					// For a delete, down codes are rewritten to up codes before deletion, much
					// like the code a clear carries.
					if (alarmCode != null) {
						int tdInd = alarmCode.indexOf("THRESHOLD-DOWN");
						if (tdInd == -1) {
							tdInd = alarmCode.indexOf("THRESHOLD_DOWN");
						}
						if (alarmCode.equals("Threshold=down") || tdInd != -1) {
							if (alarmCode.equals("Threshold=down")) {
								alertProps.setProperty("ALARMCODE", "Threshold=up");
							} else if (tdInd != -1) {
								// replace the DOWN part of the alarm code with UP
								String upAlarmCode = alarmCode.substring(0, tdInd + 10) + "UP" + alarmCode.substring(tdInd + 14, alarmCode.length());
								alertProps.setProperty("ALARMCODE", upAlarmCode);
							}
							alert.setProperties(alertProps);
							updatePD = true;
						}
						if (alarmCode.equals("VM_poweredOff") || alarmCode.equals("VM_suspended")) {
							alertProps.setProperty("ALARMCODE", "VM_poweredOn");
						}else if(alarmCode.startsWith("SM_THRESHOLD_DOWN_")){
							// For example "SM_THRESHOLD_DOWN_CPU" becomes
							// "SM_THRESHOLD_CLEAR_CPU". updatePD is recomputed here, so BCP and VW
							// codes don't reset poll data even if the threshold branch above set
							// it.
							String upAlarmCode ="SM_THRESHOLD_CLEAR_" + alarmCode.substring("SM_THRESHOLD_DOWN_".length());
							alertProps.setProperty("ALARMCODE", upAlarmCode);
							alert.setProperties(alertProps);
							updatePD = false;
							if((!alarmCode.contains("BCP")) && (!(alarmCode.contains("VW")))){
								updatePD = true;
							}
						}
						
						// AGENT_UP is written only when the device has a known agent. The same
						// agent key drives the agent status update after deletion.
						if(alarmCode.indexOf("AGENT_DOWN") != -1){
							agentKey = AgentDetailsUtil.getAgentIDForDeviceName(source);
							if(agentKey != null){
								alertProps.setProperty("ALARMCODE", "AGENT_UP");
								alert.setProperties(alertProps);
							}
						}
					}
					try {
						fmgr.deleteAlert(alert, userName, true);
						sendNotification(entity, 38, null, "rmiuser", null,alert.getProperties());
						auditProps.put("DESCRIPTION", message + "-" + NmsUtil.GetString("webclient.fault.alarm.delete.status.success"));
						auditProps.put("LEVEL", 3);
					} catch (Exception e) {
						auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.alarm.delete.status.failure"));
						auditProps.put("LEVEL", 1);
						e.printStackTrace();
					} finally {
						AuditUtil.getInstance().auditEntry(auditProps);
					}
				}
				// The dispatch below tests the original alarm code, not the rewritten one, and
				// only the first matching prefix is handled.
				if (operationType != null && (operationType.equals("Delete") || operationType.equals("Clear"))) {
					if (alarmCode.startsWith("SERVICE-DOWN")) {
						ServicesUtil.getInstance().manualClear(topoAPI, entityStr);
					} else if (alarmCode.startsWith("WINNT-SERVICE-DOWN")) {
						NTServicesDBUtil.getInstance().manualClear(entityStr);
					} else if (alarmCode.startsWith("MSSQL_SERVICE_DOWN") || alarmCode.startsWith("AD_SERVICE_DOWN") || alarmCode.startsWith("Exchange_SERVICE_DOWN")) {
						WMIServicesPoller.manualClear(entityStr);
					} else if (alarmCode.indexOf("ProcessMonitor") != -1) {
						ProcessMonitorDBUtil.getInstance().updateProcessStatus(entityStr);
					} else if (alarmCode.startsWith("SCRIPT_")) {
						// The poll ID is the text after the last underscore; for example
						// "SCRIPT_DOWN_42" gives "42".
						String pollID = alarmCode.substring(alarmCode.lastIndexOf('_') + 1);
						if(alarmCode.startsWith("SCRIPT_THRESHOLD_DOWN_")){
						ScriptUtil.getInstance().updatePreviousSeverity(pollID, entityStr);
						}else if(alarmCode.startsWith("SCRIPT_DOWN_")){
							ScriptUtil.getInstance().updatePreviousSeverity(pollID);
						}
					} else if (alarmCode.startsWith("URL-DOWN_") || alarmCode.startsWith("THRESHOLD-DOWN_Url")) {
						ManagedObject mo = null;
						// The device name is the entity text before "_Poll". For threshold codes,
						// the part of that name before "_Url" is a poll ID, whose parent object
						// gives the device name.
						String deviceName = entityStr.split("_Poll")[0];
						String elementID="";
						if (alarmCode.startsWith("URL-DOWN_")){
							elementID=String.valueOf(MODBUtil.getInstance().getMoID(deviceName));
						}else{ 
							String pollId=deviceName.split("_Url")[0];
							deviceName=getAgentNameWithPollId(pollId);
							elementID=String.valueOf(MODBUtil.getInstance().getMoID(deviceName));
						}
						if (topoAPI != null) {
							mo = (ManagedObject) topoAPI.checkOut(deviceName, DBServer.topodb.getLockTimeout());
						}
						if (mo != null) {
							// Unless the object's status is 7, a state of 2 becomes 1 and the
							// status and failure count are reset to clear and zero. The object is
							// saved in either case.
							if (mo.getStatus() != 7) {
								if (mo.getState() == 2) {
									mo.setState(1);
								}
								mo.setStatus(OpManagerUtil.getInstance().getClearSeverity());
								mo.setFailureCount(0);
							}
							topoAPI.updateObject(mo, false, true);
						}
					} else if (alarmCode.indexOf("FileMonitor") != -1) {
						FileMonitorDBUtil.getInstance().clearOrDeleteAlarm(entityStr);
						if(entityStr.indexOf("FileModified") != -1){
							FileMonitorThresholdUtil.getInstance().updateFileModifiedThresh(entityStr);
						}
					} else if (alarmCode.indexOf("FolderMonitor") != -1) {
						FileMonitorDBUtil.getInstance().clearOrDeleteAlarm(entityStr);
					} else if (alarmCode.startsWith("Hardware")) {
						HardwareSensorUtil.actionForClearOrDeleteAlarm(entityStr);
					} else if (alarmCode.startsWith("SM_THRESHOLD_DOWN_") || alarmCode.startsWith("FOS_SM_THRESHOLD_DOWN_")) {
						// notify system monitor alert clear
						SMEventNotifier.getInstance().notify(alert);
					} else if (alarmCode.startsWith("HAPair")) {
						OpManagerDataCollector.getInstance().handleAlarmClearDeleteForHADevices(alert);
					}
					// A poll-data reset takes precedence; the agent status update with 5 runs only
					// when no poll-data reset is needed.
					if (updatePD) {
						updatePolledDataStatus(entityStr);
					}else if (agentKey != null ){
						AgentDetailsUtil.updateAgentObjectStatus(agentKey, 5);
					}
				}
				// With notifyManualClearAlarms enabled, the notification-sent log entry survives a
				// clear and is removed only on delete. Otherwise both operations remove it.
				if(Boolean.parseBoolean(System.getProperty("notifyManualClearAlarms", "false"))){
					if ("Delete".equals(operationType)) {
						NotificationSentLogs.getInstance().removeFromNotificationSentLog(entityStr);
					}
				}else {
					NotificationSentLogs.getInstance().removeFromNotificationSentLog(entityStr);
				}
				// Runs whenever an alert was found, whatever the operationType.
				RecurringDBUtil.getInstance().removeFromRunnable(alert.getEntity());
			}
		} catch (Exception e) {
			status = false;
			System.out.println("Exception while getting alert when clearing alarm " + e);
			e.printStackTrace();
		} finally {
			try {
				if (alert != null) {
					alertAPI.unlock(alert);
				}
			} catch (Exception e) {
			}
		}
		return status;
	}

	/**
	 * Returns PARENTOBJ of the poll row with that ID, or null when there is no such row or the ID
	 * isn't numeric. The pooled statement is always returned in finally.
	 */
	private String getAgentNameWithPollId(String pollId) {
		
		String agentName=null;
        int prepareStmtToGetAgentObj = NmsUtil.relapi.getPreparedStatementID(new String("select PARENTOBJ from PolledData where ID=?"));
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetAgentObj);
        PreparedStatement preparedStmt;
        ResultSet rs = null;
        try {
            preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, Long.parseLong(pollId));
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if (rs.next()) {
            	agentName=rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
		return agentName;
	}

	
	/**
	 * The entity text before the first underscore is the poll ID, and the second part goes to the
	 * multiple-polled-data handler. A single poll is set back to clear previous severity with no
	 * owner and saved. The check-out lock is released in finally.
	 */
	public void updatePolledDataStatus(String entityStr) {
		String ent[]=entityStr.split("_");
		String pollId=ent[0];
		String key=getPolledDataValues(pollId);
		PolledData toEditPd = null;
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		try {
			toEditPd = pollAPI.checkOutIfAvailable(key);
			 if(toEditPd.getIsMultiplePolledData()){
				 MultiplePolledData mul=new MultiplePolledData();
				 mul.handleAlarmClearAndDelete(toEditPd.getId(),ent[1]);
	            }else{
			toEditPd.setPreviousSeverity(SeverityInfo.getInstance().getClear());
			toEditPd.setOwnerName(null);
			pollAPI.modifyPoll(toEditPd, true);
	            }
		} catch (Exception e) {
			System.out.println("Exception while updating PolledData after clearing alert:" + e);
			e.printStackTrace();
		} finally {
			try {
				if (toEditPd != null) {
					pollAPI.unlock(toEditPd);
				}
			} catch (Exception e) {
			}
		}
		
	}
	/**
	 * Builds the poll key as name, agent and OID joined by tabs, which is the key form
	 * checkOutIfAvailable is given. If several rows match, the last one read wins. With no row or
	 * a non-numeric ID, the key is just two tabs with empty parts.
	 */
	public String getPolledDataValues(String pollId)
	{
		String qry = "select NAME, AGENT, OID from PolledData where ID=";
		ResultSet rs = null;
		String isMult="";
		String pdName = "";
		String agent = "";
		String oid = "";
		try
		{
			rs = NmsUtil.relapi.query(qry + Long.parseLong(pollId));
			while(rs.next())
			{
				pdName = rs.getString(1);
				agent = rs.getString(2);
				oid = rs.getString(3);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		String key = pdName+"\t"+agent+"\t"+oid;
		return key;
	}

	/**
	 * Returns the NAME of the poll with that ID, or "" when there is none or the query fails.
	 */
	public static String getAttrName(int pollId)
	{
		String qry = "select NAME from PolledData where ID="+pollId;
		ResultSet rs = null;
		String attrName = "";
		try
		{
			rs = NmsUtil.relapi.query(qry);
			while(rs.next())
			{
				attrName = rs.getString(1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		return attrName;
	}
	
	/**
	 * Splits the entity on underscores: the second part is the threshold kind and the third the
	 * interface ID, so "x_UTIL_1234" gives UTIL and 1234. A non-numeric third part throws.
	 */
	private void updatePolledDataSeverity(String entityStr) {
		String[] threshKey = entityStr.split("_");
		UpdateIntfThresholdSeverity(new Long(threshKey[2]), threshKey[1]);
	}
	
	
	/**
	 * UTIL, ERROR and DISCARD each reset their own severity column to clear and their own failure
	 * count to zero on the row with that ID.
	 */
	private void UpdateIntfThresholdSeverity(Long moId, String threshKey) {
		UpdateQuery updateQry= new UpdateQueryImpl("IntfThresholdSeverity");
		updateQry.setCriteria(new Criteria(new Column("IntfThresholdSeverity", "ID"), moId, QueryConstants.EQUAL));
			if (threshKey.equals("UTIL")) {
				updateQry.setUpdateColumn("UTILTHSEVERITY", SeverityInfo.getInstance().getClear());
				updateQry.setUpdateColumn("UTILFAILURECOUNT", new Integer(0));
			} else if (threshKey.equals("ERROR")) {
				updateQry.setUpdateColumn("ERRTHSEVERITY", SeverityInfo.getInstance().getClear());
				updateQry.setUpdateColumn("ERRFAILURECOUNT", new Integer(0));
			} else if (threshKey.equals("DISCARD")) {
				updateQry.setUpdateColumn("DISCTHSEVERITY", SeverityInfo.getInstance().getClear());
				updateQry.setUpdateColumn("DISCFAILURECOUNT", new Integer(0));
			}
		
		try {
			DataAccess.update(updateQry);
		}
		catch(DataAccessException dex) {
			dex.printStackTrace();
		}
	
	}

	/**
	 * Loads RSSfeed.properties from the configuration directory. A missing or unreadable file
	 * gives an empty or partly loaded object, never null.
	 */
	public Properties loadRSSPropertiesFile() {
		FileInputStream fis = null;
		Properties rssFeedProp = null;
		try {
			rssFeedProp = new Properties();
			fis = new FileInputStream(FileConstants.CONF_DIR + "RSSfeed.properties");
			rssFeedProp.load(fis);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return rssFeedProp;
	}

	/**
	 * A null or blank host is replaced by this machine's host name. The port comes from the
	 * webserver.port system property.
	 */
	public String getRSSServerURL(String host) {
		try {
			if (host == null || host.trim().length() == 0) {
				host = InetAddress.getLocalHost().getHostName();
			}
		} catch (Exception e) {
			System.err.println("Error in forming the url for RSS");
			e.printStackTrace();
		}
		return NmsUtil.getProtocolName() + "://" + host + ":" + System.getProperty("webserver.port");
	}

	/**
	 * Sends with no alert properties, so the message starts from a new empty Properties object.
	 */
	public static void sendNotification(String entity, int operation, String who, String userName, String notes) {
		sendNotification(entity, operation, who, userName, notes, null);
	}

	/**
	 * The supplied Properties object is reused and changed. On server role 2, every operation is
	 * turned into an AlarmOperation XML element tagged with the region and sent through
	 * NOCServerCommAPI, with sendEventsImmediate choosing the last send argument. On role 1, only
	 * operations 39, 40 and 42 are sent, over the session of the probe named by getProbeID. Other
	 * roles send nothing.
	 */
	private static void sendNotification(String entity, int operation, String who, String userName, String notes,Properties alertProps) {
		Properties prop = (alertProps == null)? new Properties():alertProps;
		prop.setProperty("modTime", String.valueOf(System.currentTimeMillis()));
		if (NmsUtil.getServerRole() == 2) {
			// For operation 37 under notifyManualClearAlarms, the alert message is sent as text
			// with the current time, which requires alertProps to be non-null here.
			if(Boolean.parseBoolean(System.getProperty("notifyManualClearAlarms", "false")) && operation == 37){
				prop.setProperty("text",alertProps.getProperty("message"));
				prop.setProperty("time",String.valueOf(System.currentTimeMillis()));
			}
			prop.setProperty("entity", entity);
			prop.setProperty("operation", String.valueOf(operation));
			prop.setProperty("userName", userName);
			prop.setProperty("region", NOCServerCommAPI.getInstance().getRegionID());
			if(who != null)prop.setProperty("who", who);
			if(notes != null)prop.setProperty("notes", notes);
			Element elt = XmlParseUtil.createNodeFromProperties(prop, "AlarmOperation");
			Element element = XmlParseUtil.createDocElement(elt);
			com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj = DataObjectUtil.getDataObject(element);
			if (DistributedProbeUtil.sendEventsImmediate) {
				NOCServerCommAPI.getInstance().sendData(dataObj, 2, 1);
			} else {
				NOCServerCommAPI.getInstance().sendData(dataObj, 2, 2);
			}
		} else if (NmsUtil.getServerRole() == 1) {
			if (operation == 39 || operation == 40 || operation == 42) {
				prop.setProperty("entity", entity);
				prop.setProperty("operation", String.valueOf(operation));
				prop.setProperty("userName", userName);
				if(who != null)prop.setProperty("who", who);
				if(notes != null)prop.setProperty("notes", notes);
				Element elt = XmlParseUtil.createNodeFromProperties(prop, "AlarmOperation");
				Element element = XmlParseUtil.createDocElement(elt);
				com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj = DataObjectUtil.getDataObject(element);
				SPPNOCHandler.getInstance().getSession(getProbeID(entity)).sendDataToPeer(dataObj, 2);
			}
		}
	}
	
	/**
	 * Returns false as soon as one row exists. An empty table or a query failure gives true.
	 */
	public static boolean isNTServicesDefnTableEmpty(){
		
        ResultSet rs = null;
        Statement stmt = null;
        boolean toRet = true;
        String query = "select name from NTServicesDefinition";
        try{
           stmt = ConnectionPool.getInstance().getConnection().createStatement();
           rs = stmt.executeQuery(query);
           if(rs.next()){
        	   toRet = false;
           }
        }catch (Exception e) {
               e.printStackTrace();
        }finally{
        	try{
        		if( rs != null){
                    rs.close();
        		}
            }catch (Exception e) {
            }
            try{
                if( stmt != null){
                    stmt.close();
                }
            }catch (Exception e) {
            }
        }
        return toRet;

	}
	/**
	 * Falls back to the device name when the node isn't found or the lookup throws.
	 */
	public static  String getDnsName(final String deviceName) {
		com.adventnet.nms.topodb.Node n = null;
		try {
			n = (com.adventnet.nms.topodb.Node) topoAPI.getByName(deviceName);
		} catch (Exception e) {
			e.printStackTrace();
		}
        final String dnsName = ((n != null) ? n.getDnsName() : deviceName);
        return dnsName;
    }
	
	 /**
	  * MSP editions resolve the regional server name through the object's probe ID. Other editions
	  * resolve the customer name through the site ID, with column names mapped by RelationalUtil.
	  * Returns the first row's value, or null.
	  */
	 public static String getProbeID(String entity) {
	        ResultSet rs = null;
	        PreparedStatement stmt = null;
	        String query = "";
	        if (NmsUtil.isMSPEdition) {
	            query = "select regionalserverinfo.name from Alert inner join ManagedObject on Alert.source = ManagedObject.name inner join regionalserverinfo on  regionalserverinfo.startid = ManagedObject.PROBEID where entity = ?";
	        }
	        else {
	            query = "select CustomerInfo." + RelationalUtil.getAlias("customerName") + " from Alert inner join ManagedObject on " + RelationalUtil.getAlias("source") + " = " + RelationalUtil.getAlias("name") + " inner join CustomerInfo on ManagedObject." + RelationalUtil.getAlias("siteID") + " = CustomerInfo." + RelationalUtil.getAlias("customerID") + " where " + RelationalUtil.getAlias("entity") + " = ?";
	        }
	        try {
	            stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
	            stmt.setString(1, entity);
	            rs = stmt.executeQuery();
	            if (rs.next()) {
	                return rs.getString(1);
	            }
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	        finally {
	            try {
	                if (rs != null) {
	                    rs.close();
	                }
	            }
	            catch (Exception ex) {}
	            try {
	                if (stmt != null) {
	                    stmt.close();
	                }
	            }
	            catch (Exception ex2) {}
	        }
	        return null;
	    }

	/**
	 * Returns false when no alert exists for the entity. Otherwise the note is added with the user
	 * as who, and the handler's result is returned.
	 */
	public static boolean updateNotes(String userName, String entity, String notes) {
		AlertAPI alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
		Alert alert = null;
		try {
			alert = alertAPI.getAlert(entity);
			if (alert == null) {
				return false;
			} else {
				Properties noteProps = new Properties();
				noteProps.setProperty("entity", entity);
				noteProps.setProperty("notes", notes);
				noteProps.setProperty("who", userName);
				return AlarmNotesHandler.getInstance().addNote(noteProps);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds each operation name and ID pair to the shared auditOperations map and returns that same
	 * map. Existing entries are kept or overwritten, never removed.
	 */
	public static HashMap getAllAuditOperations() {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery("SELECT OPERATIONNAME,OPERATIONID FROM Operation");
			while (rs.next()) {
				long operationId = rs.getLong("OPERATIONID");
				String operationname = rs.getString("OPERATIONNAME");
				auditOperations.put(operationname, operationId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		return auditOperations;
	}

	/**
	 * Fills the shared systemSettingsProps map and returns it. enableDPIModule is forced to
	 * "false" when neither the DPI nor the DPIEngine license module is present. On MSP central,
	 * MSP probe or scalability-mode central servers, the listed settings are forced to "false"
	 * instead of taking their stored values. DebugLoggingSettings rows are added afterwards, keyed
	 * by log name, and replace any setting of the same name.
	 */
	public static HashMap getSystemSettings() {
		SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
		sq.addSelectColumn(new Column("SystemSettings", "*"));
		try {
			DataObject dObj = DataAccess.get(sq);
			for (Iterator itr = dObj.getRows("SystemSettings"); itr.hasNext();) {
				Row row = (Row) itr.next();
				if (((String) row.get("PROPNAME")).equalsIgnoreCase("enableDPIModule")) {
					if(!LicenseFrameWorkAPI.getInstance().isModulePresent("DPI")
							&& !LicenseFrameWorkAPI.getInstance().isModulePresent("DPIEngine")){
						systemSettingsProps.put("enableDPIModule", "false");
						continue;
					}
				}
				
                    final ArrayList<String> centralSettingList = new ArrayList<String>(Arrays.asList("isWidgetActions", "renderingMode", "addDeviceToIPAM"));
                    final ArrayList<String> probeSettingList = (ArrayList<String>)new ArrayList(Arrays.asList("isWidgetActions", "SHOW_QUICKLINKS", "SHOW_LOGIN_ADS", "Product_Help_Band", "operatorDashboardCreation", "showLiveChat", "renderingMode", "addDeviceToIPAM"));
                    final ArrayList<String> eeCentralScalabilitySettingsList = new ArrayList<String>(Arrays.asList("isWidgetActions", "operatorDashboardCreation"));
                    // RMM editions also force login ads, live chat and operator dashboard creation
                    // off on MSP central.
                    if (NmsUtil.isRMMEdition) {
                        centralSettingList.add("SHOW_LOGIN_ADS");
                        centralSettingList.add("showLiveChat");
                        centralSettingList.add("operatorDashboardCreation");
                    }
                    if (NmsUtil.isMSPCentral && centralSettingList.contains((String) row.get("PROPNAME"))) {
                        OpManagerServerUtil.systemSettingsProps.put((String) row.get("PROPNAME"), "false");
                    }
                    else if (NmsUtil.isMSPProbe && probeSettingList.contains((String) row.get("PROPNAME"))) {
                        OpManagerServerUtil.systemSettingsProps.put((String) row.get("PROPNAME"), "false");
                    }
                    else if (EEFrameworkUtil.isScalabilityModeCentral() && eeCentralScalabilitySettingsList.contains((String) row.get("PROPNAME"))) {
                        OpManagerServerUtil.systemSettingsProps.put((String) row.get("PROPNAME"), "false");
                    }
                    else {
                        OpManagerServerUtil.systemSettingsProps.put((String) row.get("PROPNAME"), (String) row.get("PROPVAL"));
                    }
			}
			sq = new SelectQueryImpl(new Table("DebugLoggingSettings"));
			sq.addSelectColumn(new Column("DebugLoggingSettings", "*"));
			dObj = DataAccess.get(sq);
			for (Iterator itr = dObj.getRows("DebugLoggingSettings"); itr.hasNext();) {
				Row row = (Row) itr.next();
				systemSettingsProps.put((String) row.get("LOG_NAME"), (String) row.get("STATUS"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return systemSettingsProps;
	}

	public void updateSystemSettings(Properties dbProps) {
		updateSystemSettings(dbProps, true);
	}
	
	 /**
	  * A null version is ignored; otherwise a SQL_VERSION row is inserted.
	  */
	 public void addMSSQLVersion(String version) {
	        try {
	            if (version == null) {
	                return;
	            }
	            addToSystemSettings("SQL_VERSION", version);
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	 /**
	  * Reads showRemoteDesktop from the table rather than the cache. A missing row or an error
	  * gives false.
	  */
	 public boolean rdpState(){
	        try{
	        	SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSTEMSETTINGS"));
	            selectQuery.addSelectColumn(new Column("SYSTEMSETTINGS", "PROPNAME"));
	            selectQuery.addSelectColumn(new Column("SYSTEMSETTINGS", "PROPVAL"));
	            selectQuery.setCriteria(new Criteria(new Column("SYSTEMSETTINGS", "PROPNAME"), (Object)"showRemoteDesktop", QueryConstants.EQUAL));
	            DataObject d=DataAccess.get(selectQuery);
	            Iterator iterator=d.getRows("SYSTEMSETTINGS");
	            if (!iterator.hasNext()) {
	            	return false;
	            }
	            Row row=(Row)iterator.next();
	        	return Boolean.parseBoolean(row.get("PROPVAL").toString());
	        	
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	           return false;
	        }
	    }    
	 
	/**
	 * Reloads the settings first so that properties whose names end in "Alarms" are written back
	 * with their stored values, not the submitted ones. auditDesc and apiKey are removed from
	 * dbProps, which changes the caller's object. Each remaining property is written with an
	 * UPDATE, so a name with no row changes nothing in the table but is still cached. When an
	 * audit is wanted, it is written in finally.
	 */
	public void updateSystemSettings(Properties dbProps, boolean isAuditNeeded) {
		PreparedStatement preparedStmt = null;
		PreparedStatementWrapper ps = null;
		Properties auditProps = new Properties();
		if (isAuditNeeded) {
			auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updatesyssettings") + "");
			auditProps.put("TIME", System.currentTimeMillis() + "");
			auditProps.put("MOID", -1);
		}
		try {
			HashMap settingMap = getSystemSettings();
			boolean rdpState=rdpState();
			int prepareStmtID = NmsUtil.relapi.getPreparedStatementID(new String("UPDATE SystemSettings SET PROPVAL=?  where PROPNAME=?"));
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtID);
			preparedStmt = ps.getPreparedStatement();
			String auditDesc = (String) dbProps.remove("auditDesc"); // it is used for attaching to audit desc
			dbProps.remove("apiKey"); // Not required to update in System Settings
			Set propskey = dbProps.keySet();
			Iterator propsItr = propskey.iterator();
			String propValue = null;
			String propName =null;
			// The flag turns on only when the submitted value is true and differs from the stored
			// one, and turns off whenever the submitted value is false.
			if(dbProps.getProperty("showRemoteDesktop") !=null && (rdpState != Boolean.parseBoolean(dbProps.getProperty("showRemoteDesktop"))) && Boolean.parseBoolean(dbProps.getProperty("showRemoteDesktop")))
			{
				isRDPChanged=true;
			}else if(dbProps.getProperty("showRemoteDesktop") != null && !Boolean.parseBoolean(dbProps.getProperty("showRemoteDesktop"))) //if RDP is made false
			{
				isRDPChanged=false; 
			}
			while (propsItr.hasNext()) {
				propName = (String) propsItr.next();
				if (propName.endsWith("Alarms")) {
					propValue = (String) settingMap.get(propName);
				} else {
					propValue = dbProps.getProperty(propName);
				}
				preparedStmt.setString(1, propValue);
				preparedStmt.setString(2, propName);
				NmsUtil.relapi.executeUpdate(preparedStmt);
				systemSettingsProps.put(propName, propValue);
			}
			if (isAuditNeeded) {
				auditDesc = (auditDesc == null) ? "" : "(" + auditDesc + ")";
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.systemsettings") + auditDesc + " " + NmsUtil.GetString("UpdatedSuccessFully"));
				auditProps.put("LEVEL", 3);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (isAuditNeeded) {
				auditProps.put("DESCRIPTION", "Exception while changing system settings");
				auditProps.put("LEVEL", 1);
			}
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
			if (isAuditNeeded) {
				AuditUtil.getInstance().auditEntry(auditProps);
			}
		}
	}

	/**
	 * Inserts is_ColdStart_Success as "true" only when no row has that name with the value "true".
	 */
	public void updateProductColdStart(){
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
			sq.addSelectColumn(new Column("SystemSettings", "*"));
			sq.setCriteria(new Criteria(new Column("SystemSettings", "PROPNAME"), (Object) "is_ColdStart_Success", QueryConstants.EQUAL).and(new Criteria(new Column("SystemSettings", "PROPVAL"), (Object)
			"true", QueryConstants.EQUAL)));
			DataObject dObject = DataAccess.get(sq);
			if (dObject.isEmpty()) {
				addToSystemSettings("is_ColdStart_Success", "true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Checks the cache, not the table, so the time is stored only when no registration time is
	 * cached yet.
	 */
	public void updateLicenseSubscriptionTime(long time){
		String licenseSubscriptionTime = (String) systemSettingsProps.get("License_Registration_Time");
		if(licenseSubscriptionTime == null){
			addToSystemSettings("License_Registration_Time", time+"");
		}
	}

	/**
	 * Inserts a new row rather than updating one. The cache changes only after the insert
	 * succeeds.
	 */
	public static void addToSystemSettings(String propKey, String propVal) {
		try {
			DataObject dObj = new WritableDataObject();
			Row row = new Row("SystemSettings");
			row.set("PROPNAME", propKey);
			row.set("PROPVAL", propVal);
			dObj.addRow(row);
			DataAccess.add(dObj);
			systemSettingsProps.put(propKey, propVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored value when the name already exists; otherwise stores propVal and returns
	 * it.
	 */
	public static String checkAndSaveProp(String propKey, String propVal) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("SystemSettings"));
			Criteria crit = new Criteria(new Column("SystemSettings", "PROPNAME"), propKey, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(new Column("SystemSettings", "*"));
			DataObject dObj = DataAccess.get(sq);
			if (dObj.isEmpty()) {
				addToSystemSettings(propKey, propVal);
			} else {
				Row rw = dObj.getRow("SystemSettings");
				return (String) rw.get("PROPVAL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return propVal;
	}

	/**
	 * Escapes only brackets, parentheses and braces, so "a[b]" becomes "a\[b\]". Other regex
	 * characters such as "." or "*" pass through unchanged.
	 */
	public static String escapeRegexSpecialChars(String sourceStr) {
		try {
			char[] regexEscapeChar = new char[] { '[', ']', '(', ')', '{', '}' };
			for (int i = 0; i < regexEscapeChar.length; i++) {
				sourceStr = sourceStr.replaceAll("\\" + regexEscapeChar[i], "\\\\" + regexEscapeChar[i]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sourceStr;
	}

	/**
	 * Returns the names of probes whose failover status is UpgradeFailed, joined by ", " with the
	 * list brackets stripped, so [p1, p2] gives "p1, p2". Returns null when there are none.
	 */
	public static String getUpgradeStatusOfAllProbes(){
		List<String> probeNames = new ArrayList<String>();
		ResultSet rs = null;
        Statement stmt = null;
        String probeQry = "select r.NAME from RegionalServerInfo r, FailOverDetails p"
        		+ " where p.ID=r.STARTID and p.STATUS='UpgradeFailed'";
        try{
             stmt = ConnectionPool.getInstance().getConnection().createStatement();
             rs = stmt.executeQuery(probeQry);
             while (rs.next()) {
            	 probeNames.add(rs.getString("NAME"));
             }
        }catch (Exception e) {
             e.printStackTrace();
        }finally{
            try{
                if( rs != null){
                    rs.close();
                }
            }catch (Exception e) {
               e.printStackTrace();
            }
            try{
                if( stmt != null){
                    stmt.close();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (probeNames.isEmpty()) {
        	return null;
        }
	    String upgradeStatusOfProbes = String.copyValueOf(probeNames.toString().toCharArray(), 1, probeNames.toString().length() - 2);
	    return upgradeStatusOfProbes;
	}

	/**
	 * "enable" sets every listed logger to level 4; any other value sets level 3 and returns the
	 * two interface debug loggers to their defaults. Each logging configuration file is read for
	 * its log users, the level is applied in memory, and the file is rewritten with that level so
	 * it still holds after a restart. A failure in one file doesn't stop the next.
	 */
	public static void enableDebugPrints(String debugPrints) {
		FileInputStream fis = null;
		BufferedReader fileBuf = null;
		try {
			int logLevel = debugPrints.equalsIgnoreCase("enable") ? 4 : 3;
			if (logLevel == 4) {
				DefaultLogger.INTF_DEBUG.setLevel(Level.ALL);
				DefaultLogger.REDISCOVERYINTF_DEBUG.setLevel(Level.ALL);
			} else {
				DefaultLogger.INTF_DEBUG.setDefaultLevel();
				DefaultLogger.REDISCOVERYINTF_DEBUG.setDefaultLevel();
			}
                        List <String> loggingFileList = new ArrayList<String> ();
                        loggingFileList.add(FileConstants.LOGGING_PARAMETERS_CONF);
                        loggingFileList.add(FileConstants.CONF_DIR + File.separator + "clilogging_parameters.conf");

                        for(String logFile: loggingFileList) {
                            try {
                                File logParamConf = new File(logFile);
                                fis = new FileInputStream(logParamConf);
                                LoggingXMLReader reader = new LoggingXMLReader(fis);
                                Properties logUserProp = reader.getLogUserProperties();
                                Enumeration en = logUserProp.keys();
                                while (en.hasMoreElements()) {
                                    // The key is split on spaces: the first token and every fourth
                                    // token from index 4 name loggers. For example, a key of nine
                                    // tokens sets levels on tokens 0, 4 and 8.
                                    String[] strTokens = en.nextElement().toString().split(" ");
                                    LogMgr.getLogUser(strTokens[0]).setLevel(logLevel);
                                    int tokenCounts = strTokens.length;
                                    if (tokenCounts >= 4) {
                                        for (int i = 4; i < tokenCounts; i += 4) {
                                            try {
                                                LogMgr.getLogUser(strTokens[i]).setLevel(logLevel);
                                            }
                                            catch (Exception e)
                                            {
                                                continue; // a missing segment must not stop parsing of the remaining ones
                                            }
                                        }
                                    }
                                }
				fis.close();
                                fileBuf = new BufferedReader(new FileReader(logParamConf));
                                List toWrite = new ArrayList();
                                // Only single-digit LogLevel attributes match the pattern and are
                                // rewritten.
                                Pattern logLevelPattern = Pattern.compile("LogLevel=\\\"\\d\\\"");
                                String line;
                                String logLevelString = "LogLevel=\"" + logLevel + "\"";
                                while ((line = fileBuf.readLine()) != null) {
                                    line = logLevelPattern.matcher(line).replaceAll(logLevelString);
                                    toWrite.add(line);
                                }
                                PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logParamConf), "UTF-8"));
                                for (int l=0; l<toWrite.size();l++) {
                                    out.println(toWrite.get(l));
                                }
                                out.flush();
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			try {
				if (fileBuf != null) {
					fileBuf.close();
				}
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

	}

	public static String trimAlarmMessage(String message) {
		return message;
	}
	
	/**
	 * Returns the names of graphs whose protocol is WMI and whose graph type is multiplenode. An
	 * error gives an empty list.
	 */
	public static List getDefaultWMIBasedMultipleNodeGraphs() {
		List<String> graphsList = new ArrayList<>();
		SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
		sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
		sqi.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
		sqi.addSelectColumn(new Column("GRAPHTYPE", "*"));
		sqi.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String [] {"PROTOCOLID"},new String [] {"PROTOCOLID"}, Join.INNER_JOIN));
		sqi.addJoin(new Join("GRAPHDETAILS", "GRAPHTYPE", new String [] {"GRAPHTYPEID"},new String [] {"GRAPHTYPEID"}, Join.INNER_JOIN));
		// The graph-type filter is added to the protocol filter, so both apply.
		sqi.setCriteria(new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), "WMI", QueryConstants.EQUAL));
		sqi.setCriteria(sqi.getCriteria().and(new Criteria(new Column("GRAPHTYPE", "GRAPHTYPENAME"), "multiplenode", QueryConstants.EQUAL)));
		try {
			DataObject dObj = DataAccess.get(sqi);
			Iterator<Row> itr = dObj.getRows("GRAPHDETAILS");
			while (itr.hasNext()) {
				graphsList.add((String) itr.next().get("GRAPHNAME"));
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return graphsList;
	}

        /**
         * Does nothing unless leeEnabled is set. The interval is written into the SQL text while
         * the category is bound as a parameter, and every IntfStats poll of a device in that
         * category gets the new period.
         */
        public static void setIntfPollProps(String categoryName, int interval) {
            if(!NmsUtil.leeEnabled){
                return;
            }
            String query  = "update PolledData set period='" + interval + "' where name='IntfStats' and agent in(select name from OpManagerObject where category=?)";
            int prepareStmt = NmsUtil.relapi.getPreparedStatementID(query);
            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmt);
            PreparedStatement preparedStmt;
            try {
                preparedStmt = ps.getPreparedStatement();
                preparedStmt.setString(1, categoryName);
                NmsUtil.relapi.executeUpdate(preparedStmt);
            }catch(Exception x) {
                x.printStackTrace();
            }finally {
                NmsUtil.relapi.returnPreparedStatement(ps);
            }
    }

	/**
	 * Splits the first FIREWALLIPS value on commas without trimming, so "a, b" yields "a" and "
	 * b". No row gives an empty list.
	 */
	public static List getFirewallIPs() {
		List<String> fwIPList = new ArrayList<>();
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("SystemConfigurations"));
		sqi.addSelectColumn(new Column("SystemConfigurations", "*"));
		sqi.setCriteria(new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "FIREWALLIPS", QueryConstants.EQUAL));
		try {
			DataObject dobj = DataAccess.get(sqi);
			Iterator<Row> itr = dobj.getRows("SystemConfigurations");
			if (itr.hasNext()) {
				String fwIPS = (String) itr.next().get("CONF_VALUE");
				String[] fwIPArr = fwIPS.split(",");
				for (int i = 0; i < fwIPArr.length; i++) {
					fwIPList.add(fwIPArr[i]);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fwIPList;
	}

	/**
	 * Copies the user's module flags, then the visible-module flags, from the per-user cache into
	 * session attributes as "true" or "false" text. A visible-module entry replaces a user entry
	 * of the same name because it is set later.
	 */
	public static void updateModuleActivation(HttpSession session) {
		Map<String, Boolean> moduleMap = null;
		long userId = APIUtil.getInstance().getUserId();
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
		moduleMap = apicache.getUserModuleMap();
		if (!moduleMap.isEmpty()) {
			for (String moduleName : moduleMap.keySet()) {
				session.setAttribute(moduleName, moduleMap.get(moduleName).toString());
			}
		}
		Map<String, Boolean> visibleModules = apicache.getVisibleModuleMap();
		if (!visibleModules.isEmpty()) {
			for (String moduleName : visibleModules.keySet()) {
				session.setAttribute(moduleName, visibleModules.get(moduleName).toString());
			}
		}
		session.setAttribute("isAllModulesEnabled", apicache.isAllModulesEnabled());
		session.setAttribute("isAllCoreModulesEnabled", apicache.isAllCoreModulesEnabled());
	}

	public static Set<Integer> getEnabledModuleIds() {
		long userId = APIUtil.getInstance().getUserId();
		return getEnabledModuleIds(userId);
	}

	/**
	 * Maps each enabled module flag to a fixed numeric ID; for example, only enableOPMModule and
	 * enableNCMModule set to true gives {1, 4}. Every flag tested here must be present in the
	 * cached map.
	 */
	public static Set<Integer> getEnabledModuleIds(long userId) {
		Map moduleMap = null;
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
		moduleMap = apicache.getUserModuleMap();

		Set<Integer> modules = new HashSet<>();
		if (Boolean.valueOf(moduleMap.get("enableOPMModule").toString())) {
			modules.add(1);
		}
		if (Boolean.valueOf(moduleMap.get("enableNFAModule").toString())) {
			modules.add(2);
		}
		if (Boolean.valueOf(moduleMap.get("enableNCMModule").toString())) {
			modules.add(4);
		}
		if (Boolean.valueOf(moduleMap.get("enableFWAModule").toString())) {
			modules.add(3);
		}
		if (Boolean.valueOf(moduleMap.get("enableIPAMModule").toString())) {
			modules.add(5);
		}
		if (Boolean.valueOf(moduleMap.get("enableAPMModule").toString())) {
			modules.add(8);
		}
		return modules;
	}

	/**
	 * A subscription user whose first-time flag is already "false" is refused at once. A missing
	 * flag is created as "true". Otherwise the result is true for new evaluation users, or for
	 * subscription users within 10 whole days of License_Registration_Time; days are truncated, so
	 * 10 days 23 hours counts as 10, and a missing registration time counts as 0. After that, the
	 * flag is set to "false" in both the table and the cache.
	 */
	public static boolean checkIfAPMAppSearchAllowed() {
		boolean isAPMAppSearchAllowed = false;
		long diff = 0l;
		boolean isSubscriptionUser = LicenseUtil.getInstance().isSubscriptionUser();
		try {
			String isFirstTimeRegisteredUser = (String) systemSettingsProps.get("FirstTime_Registered_User");
			if (isSubscriptionUser) {
				if (isFirstTimeRegisteredUser == null) {
					isFirstTimeRegisteredUser = "true";
					addToSystemSettings("FirstTime_Registered_User", isFirstTimeRegisteredUser);
				} else if ("false".equals(isFirstTimeRegisteredUser)) {
					return false;
				}
				String registeredTime = (String) systemSettingsProps.get("License_Registration_Time");
				if (registeredTime != null) {
					long currentTime = System.currentTimeMillis();
					long timeDiff = currentTime - Long.parseLong(registeredTime);
					diff = TimeUnit.MILLISECONDS.toDays(timeDiff);
				}
			}
			if (LicenseUtil.getInstance().isEvaluationUserNew() || (isSubscriptionUser && "true".equals(isFirstTimeRegisteredUser) && diff <= 10)) {
				isAPMAppSearchAllowed = true;
			} else if (isSubscriptionUser && "true".equals(isFirstTimeRegisteredUser) && diff > 10) {
				UpdateQuery updateQuery = new UpdateQueryImpl("SystemSettings");
				updateQuery.setUpdateColumn("PROPVAL", "false");
				Criteria criteria = new Criteria(new Column("SystemSettings", "PROPNAME"), "FirstTime_Registered_User", QueryConstants.EQUAL);
				updateQuery.setCriteria(criteria);
				DataAccess.update(updateQuery);
				systemSettingsProps.put("FirstTime_Registered_User", "false");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isAPMAppSearchAllowed;
	}
	
	/**
	 * IPMI data is loaded only when the server role is not 1 and the OPM or OPMPLUS flag is set.
	 * The schedule starts before the OID tables and status details are read. Errors are logged.
	 */
	public static void loadIPMIDetails(){
		try {
			if(NmsUtil.getServerRole() != 1 && (NmsUtil.isOPM || NmsUtil.isOPMPLUS)){
			ipmiUtil.startSchedule();
			ipmiHWInfoOIDs = ipmiDBUtil.getHardwareInfoOIDs();	
                        ipmiHWSensorOIDs = ipmiDBUtil.getSensorOIDs();
			ipmiUtil.getStatusDetailsfromXML();	
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(2, "Exception while getting IPMIDetails",ex);
		}
	}

    // This method is used for raising critical and cleared Alert for 'Poll Drop Threshold' Criteria 
    public static void raisePollDropAlerts(List<String> criticalAlertNeededProtocols,List<String> clearAlertNeededProtocols) 
    {
        // Uses the normal, non-startup rearm message.
        raisePollDropAlerts(criticalAlertNeededProtocols, clearAlertNeededProtocols, false);
    }

    /**
     * For each protocol, the entity is "DataCollection_PollQueueSize_" plus the protocol, so "CLI"
     * gives "DataCollection_PollQueueSize_CLI" with source "CLI_DataCollection". A critical event
     * is raised unless that alert is already critical. A clear event is raised only while it is
     * critical, so repeated calls add nothing. isStartup selects the startup variant of the rearm
     * message.
     */
    public static void raisePollDropAlerts(List<String> criticalAlertNeededProtocols,List<String> clearAlertNeededProtocols, boolean isStartup) 
    {
        if (!criticalAlertNeededProtocols.isEmpty()) {
            DataCollLogger.printLog(1, "OpManagerServerUtil :: Poll drop reached threshold : pollDropThresholdReachedProtocols --> "+ criticalAlertNeededProtocols
                    + " , Poll drop threshold limits --> CLI="+PollMgr.cliPollDropThresholdLimit);
            for (String protocol : criticalAlertNeededProtocols) {
                String entity = "DataCollection_PollQueueSize_" + protocol;
                Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                if (alert != null && alert.getSeverity() == OpManagerUtil.getInstance().getCriticalSeverity()) {
                    continue;
                }
                generateEvent(protocol + "_DataCollection", OpManagerUtil.getInstance().getCriticalSeverity(), entity, "Data Collection", MessageFormat.format(NmsUtil.GetString("scheduler.datacollection.polldropthreshold.reached"),protocol,protocol), "DataCollection_PollQueueSize_DOWN", "Data Collection","DataCollection_DOWN");
            }
        }
        // poll drop threshold rearmed (Critical->Clear)
        if (!clearAlertNeededProtocols.isEmpty()) {
            DataCollLogger.printLog(1, "OpManagerServerUtil :: Poll drop threshold rearmed : pollDropThresholdRearmedProtocols --> "+clearAlertNeededProtocols);
            for (String protocol : clearAlertNeededProtocols) {
                String entity = "DataCollection_PollQueueSize_" + protocol;
                Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                String alarmMessage = MessageFormat.format(NmsUtil.GetString("scheduler.datacollection.polldropthreshold.rearmed"),protocol);
                if(isStartup){
                    alarmMessage = MessageFormat.format(NmsUtil.GetString("scheduler.datacollection.polldropthreshold.startup.rearmed"),protocol);
                }
                if (alert != null && alert.getSeverity() == OpManagerUtil.getInstance().getCriticalSeverity()) {
                    generateEvent(protocol + "_DataCollection", OpManagerUtil.getInstance().getClearSeverity(), entity, "Data Collection", alarmMessage, "DataCollection_PollQueueSize_UP", "Data Collection","DataCollection_UP");
                }
            }
        }
    }
}
