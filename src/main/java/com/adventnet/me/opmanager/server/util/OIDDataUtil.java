/*
 * Builds the polled-data entries that schedule data collection for a managed device, and registers
 * them through the poll API. Monitor definitions come from the device-type package, filtered by
 * the protocols the device has credentials for. Each definition becomes one PolledData, a set of
 * per-instance entries for a multiple-node graph, or extra entries for its OTHEROIDS.
 * addMonitorsInBulk only returns the entries it builds, reading per-type lists cached in three
 * maps. addPoll, addOpStorPoll and addExchangeGraphsForDevice register each entry at once and
 * write audit records. Multiple-node graphs get their instances over SNMP or another source,
 * append each index to the monitor OID, and reconcile disk partition monitors with those already
 * stored, all through one lazily created shared instance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdUtil;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.commlayer.RequestHandler2;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.calvodex.opmanager.server.monitor.MonitorHandler;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import com.me.opstor.utils.SANUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class OIDDataUtil {

	/**
	 * The single shared instance. It is created on the first getInstance call and cleared by
	 * releaseResources.
	 */
	private static OIDDataUtil oidUtil                                                  = null;
	/**
	 * Poll API handle used by every method that registers entries. It is resolved when the
	 * instance is built, before the constructor body runs, and set to null by releaseResources.
	 */
	private PollAPI            pollAPI                                                  = (PollAPI) NmsUtil.getAPI("PollAPI");
	/**
	 * Per-device-type cache of monitor definitions, used for bulk adds to devices in neither the
	 * WMI nor the CLI list. Every device of that type shares these lists, so code that reads them
	 * must not write into their Properties.
	 */
	private ConcurrentHashMap<String,List> deviceTypeVsMonitorsCache_SNMP               = new ConcurrentHashMap<String, List>();
	/**
	 * Bulk-add cache for devices whose MOID is in wmiDevicesList; its lists are built with
	 * excludeGraphsIds applied.
	 */
	private ConcurrentHashMap<String,List> deviceTypeVsMonitorsCache_WMI                = new ConcurrentHashMap<String, List>();
	/**
	 * Bulk-add cache for devices whose MOID is in cliDevicesList but not in wmiDevicesList; its
	 * lists are also built with excludeGraphsIds applied.
	 */
	private ConcurrentHashMap<String,List> deviceTypeVsMonitorsCache_CLI                = new ConcurrentHashMap<String, List>();
	/**
	 * MOIDs that getMonitorsForBulkAdd routes to the WMI cache. This list is checked before
	 * cliDevicesList, so an ID present in both counts as WMI. Nothing in this class adds to either
	 * list; getMonitorsForBulkAdd only reads them to pick a cache and to decide on exclusions.
	 */
	public static List<Long> wmiDevicesList                                             = new ArrayList<Long>();
	public static List<Long> cliDevicesList                                             = new ArrayList<Long>();
	
	/**
	 * Graph IDs for the names in OpManagerServerUtil.snmp_MONITORS, loaded once in the
	 * constructor. Bulk adds leave these graphs out for devices in the WMI or CLI list.
	 */
	List excludeGraphsIds            =    null;
	
	private static final String[] WMI_MONITORS             = {"WMI-CPUUtilization","WMI-MemoryUtilization","WMI-DiskUtilization","WMI-PartitionDetails"};
	private static final String[] CLI_MONITORS             = {"Telnet-CPUUtilization","Telnet-MemoryUtilization","Telnet-DiskUtilization","CLI-PartitionDetails"};
	/**
	 * Monitor names treated as disk partition monitors. Their SNMP instances are filtered down to
	 * fixed disks, and addMultipleInstances reconciles them against monitors already stored for
	 * the device.
	 */
	ArrayList diskPartitionMonList = new ArrayList();

	/**
	 * Maps audit message keys to operation IDs. Each audit record stores the looked-up value as a
	 * string, so a missing key is written as "null".
	 */
	Map auditOperations            = OpManagerServerUtil.auditOperations;

	/**
	 * Fills the disk partition name list and loads the excluded graph IDs once per instance. A new
	 * instance created after releaseResources repeats the database lookup.
	 */
	private OIDDataUtil() {
        diskPartitionMonList.add("PartitionWiseDiskDetails");
        diskPartitionMonList.add("Win-FreeDiskSpaceInGB");
        diskPartitionMonList.add("Win-FreeDiskSpaceInMB");

        diskPartitionMonList.add("Win-UsedDiskSpaceInGB");
        diskPartitionMonList.add("Win-UsedDiskSpaceInMB");
        diskPartitionMonList.add("PartitionWiseDiskDetails_Journal");
        
        excludeGraphsIds = OpManagerDBUtil.getInstance().getGraphId(OpManagerServerUtil.snmp_MONITORS);
        
    }

	/**
	 * Synchronized, so concurrent first calls still build only one instance. After
	 * releaseResources, the next call builds a fresh one.
	 */
	public static synchronized OIDDataUtil getInstance() {
		if (oidUtil == null) {
			oidUtil = new OIDDataUtil();
		}
		return oidUtil;
	}

	/**
	 * Maps each device type to its icon name, read from the DevicePackage table. When two rows
	 * share a device type, the later row wins. Hashtable accepts no null key or value, so every
	 * row needs both DEVICETYPE and ICONNAME set. A DataAccessException is printed, and whatever
	 * entries were added before it are returned.
	 */
	public Hashtable getDeviceTypeVsIconMap() {
		Hashtable iconTable = new Hashtable();
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("DevicePackage"));
			sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPEID"));
			sqi.addSelectColumn(new Column("DevicePackage", "DEVICETYPE"));
			sqi.addSelectColumn(new Column("DevicePackage", "ICONNAME"));
			sqi.addSortColumn(new SortColumn("DevicePackage", "DEVICETYPE", true));
			DataObject catDO = DataAccess.get(sqi);
			Iterator catRows = catDO.getRows("DevicePackage");
			while (catRows.hasNext()) {
				Row catRow = (Row) catRows.next();
				iconTable.put(catRow.get("DEVICETYPE"), catRow.get("ICONNAME"));
			}
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return iconTable;
	}
	
	/**
	 * Builds the polled data for a device being added in bulk, without registering it. Input that
	 * is not an OpManagerObject gives null, and an Unknown-type device gets only its status poll.
	 * Otherwise each cached monitor definition becomes one PolledData in the returned vector.
	 * Multiple-node graphs are handed to addMultipleNodeGraph instead of being added to the
	 * vector. A status poll is appended unless the device reports through the monitoring agent.
	 */
	public Vector addMonitorsInBulk(ManagedObject mo) throws Exception {
		if (!(mo instanceof OpManagerObject)) {
			return null;
		}
		Vector monitorsVec = new Vector();
		OpManagerObject obj = (OpManagerObject) mo;
		Properties moProp = obj.getProperties();
		String objName = (String) moProp.get("name");
		String snmpport = (String) moProp.get("snmpport");
		String version = moProp.getProperty("version", "");
		String userName = moProp.getProperty("userName", "");
		String contextName = moProp.getProperty("contextName", "");
		String webNMS = (String) moProp.get("webNMS");
		// Overwritten for each monitor from FAILURETHRESHOLD. A monitor without that property
		// leaves the threshold unset on its PolledData instead of using this value.
		String failureThreshold = "1";
		String dhcp = (String) moProp.get("isDHCP");
		String community = (String) moProp.get("community");
		String dnsName = (String) moProp.get("dnsName");
		// Treated as unmanaged when the property is missing or holds anything other than true
		// (case ignored).
		boolean managed = (Boolean.valueOf(moProp.getProperty("managed"))).booleanValue();
		// Default SNMP port. It takes the device's snmpport value only inside the monitor loop,
		// and from then on that value is what OTHEROIDS entries and the status poll use.
		int port = 161;
		int snmpTimeout = obj.getSnmpTimeout();
		int snmpRetries = obj.getSnmpRetries();
		String agentReportServer = null;
		// Devices whose agent type is MON-AGENT report their own data. Their name becomes the
		// reporting server of every entry, and no status poll is appended after the monitor loop.
		boolean isAgentDevice       =        Boolean.FALSE;
		if(obj.getAgentType().equals("MON-AGENT")){			
			agentReportServer = objName;	
			isAgentDevice     = Boolean.TRUE;			
		}
		
		// An Unknown-type device returns here with only its status poll, whatever monitors its
		// type has.
		if (mo.getType().equalsIgnoreCase("Unknown")) {
			String stat_policyName = getStatusPollingPolicyName((String) moProp.get("category"), (String) moProp.get("type"));
			int stat_monInterval = getStatusPollingInterval((String) moProp.get("category"));
			monitorsVec.add(getStatusPollingPD(objName, dnsName, version, userName, contextName, snmpTimeout, snmpRetries, port, community, stat_policyName, stat_monInterval,managed,agentReportServer));
			return monitorsVec;
		}
		// The returned list may be the shared per-type cache, so the loop below only reads its
		// Properties and clones them before writing.
		List monitors = getMonitorsForBulkAdd(obj);
		// Asks for priority monitors to be associated when the list is empty or holds only
		// SysUpTime. The list iterated below is not reloaded afterwards.
		associatePriorityMonitors(monitors, obj);
		if (monitors != null) {
			int size = monitors.size();
			// Counts up locally for each monitor that reaches the adaptive-threshold step. Once it
			// reaches 4000, no further monitor in this call gets adaptive thresholds.
			int allowedCount = AdaptiveThresholdUtil.modelCount;
			for (int i = 0; i < size; i++) {
				Properties prp = (Properties) monitors.get(i);
				// These two disk space monitors are never built here.
				if(prp.getProperty("name").equals("ISPUsedDiskSpace") || prp.getProperty("name").equals("ISMUsedDiskSpace")){
					continue;
				}
				String pdName = prp.getProperty(GraphConstants.GRAPHNAME);
				// The lite edition keeps only the status monitor named stat.
				if (NmsUtil.isOPMLiteEdition && !pdName.equalsIgnoreCase("stat")) {
					continue;
				}
				String type = prp.getProperty(GraphConstants.GRAPHTYPENAME);
				failureThreshold = prp.getProperty(GraphConstants.FAILURETHRESHOLD);
				if (type.equals("multiplenode")) {
					try {
						// Cloned so that reportServer is not written into cached Properties that
						// other devices of this type share.
						Properties nodeProp = (Properties) prp.clone();
						if(agentReportServer != null){
							nodeProp.setProperty("reportServer", agentReportServer);
						}
						addMultipleNodeGraph(nodeProp, obj, null, false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					PolledData pd = new PolledData();
					pd.setActive(true);
					// Both branches use the lowercased device name as agent; only devices not
					// flagged as DHCP also record the DNS name.
					if (dhcp != null && dhcp.equals("true")) {
						pd.setAgent(objName.toLowerCase());
					} else {
						pd.setAgent(objName.toLowerCase());
						pd.setDnsName(dnsName);
					}
					pd.setName(pdName);
					// numericType is 2 when ISNUMERIC is anything other than true; a missing
					// ISNUMERIC counts as true. Otherwise it is 3 when the numericType property is
					// "3", and 1 in every other case. Example: ISNUMERIC=true with numericType=3
					// gives 3, while ISNUMERIC=false with numericType=3 gives 2.
					int numericType = (prp.getProperty(GraphConstants.ISNUMERIC, "true").equalsIgnoreCase("true") ? 1 : 2);

					if (numericType != 2) {
						String tempType = prp.getProperty("numericType");
						if (tempType != null) {
							if (tempType.equals("3")) {
								numericType = 3;
							} else {
								numericType = 1;
							}
						}
					}
					pd.setNumericType(numericType);
					String policyName = prp.getProperty("POLICYNAME");
					// An empty or missing POLICYNAME falls back to the graph name.
					policyName = ((policyName == null) || policyName.equals("") ? prp.getProperty(GraphConstants.GRAPHNAME) : policyName);
					pd.setPolicyName(policyName);
					String communityStr = prp.getProperty("COMMUNITY");
					// A per-monitor COMMUNITY overrides the device community for this monitor only.
					String pdCommunity = (communityStr == null ? community : communityStr);
					pd.setCommunity(pdCommunity);
					pd.setSnmpTimeout(snmpTimeout);
					pd.setSnmpRetries(snmpRetries);
					if (failureThreshold != null) {
						// A non-numeric threshold makes parseInt throw. Nothing in this branch
						// catches it, so the whole bulk build fails.
						pd.setFailureThreshold(Integer.parseInt(failureThreshold));
					}
					if (snmpport != null) {
						// The parsed port stays in port for the rest of the call, so later
						// OTHEROIDS entries and the status poll use it too.
						port = Integer.parseInt(snmpport);
						pd.setPort(port);
					}
					pd.setSnmpVersion(version);
					// When NmsUtil.isNCM, isNetFlow or isOpUtils is set, entries are created
					// inactive.
					if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOpUtils){
						pd.setActive(false);
					}
					
					pd.setUserName(userName);
					pd.setContextName(contextName);
					pd.setWebNMS(webNMS);
					pd.setParentObj(obj.getName());
					pd.setOwnerName(obj.getOwnerName());

					// A TIMEINTERVAL that does not parse is replaced by 300 instead of failing. A
					// missing one leaves the PolledData default period.
					String interval = prp.getProperty(GraphConstants.TIMEINTERVAL);
					if (interval != null) {
						int indivInterval = -1;
						try {
							indivInterval = Integer.parseInt(interval);
						} catch (Exception e) {
							e.printStackTrace();
							indivInterval = 300;
						}
						pd.setPeriod(indivInterval);
					}

					String protocol = prp.getProperty(GraphConstants.PROTOCOLNAME);
					pd.setProtocol(protocol);
					String groupName = prp.getProperty("GROUPNAME");
					if (groupName != null) {
						pd.setGroupName(groupName);
					}

					// Only the type "multiple" sets the multiple flag; other single-node types
					// keep the default.
					if (type.equals("multiple")) {
						pd.setIsMultiplePolledData(true);
					}

					String oid = prp.getProperty(GraphConstants.OID);
					pd.setOid(oid);
					if(agentReportServer != null){
						pd.setReportingServer(agentReportServer);
					}

					// An explicit thresholdSet takes precedence and its names are attached.
					// Failing that, isAtEnabled=true may attach adaptive thresholds, and otherwise
					// thresholds are off. When no thresholdSet is present, isAtEnabled must be
					// present too, because the cast value is dereferenced.
					Set<Properties> thresholdSet = (Set<Properties>) prp.get("thresholdSet");
					if(thresholdSet != null && !thresholdSet.isEmpty()) {
						pd.setThreshold(true);
						Vector thresholdList = new Vector();
						for(Properties thProp : thresholdSet) {
							thresholdList.addElement(thProp.getProperty("name"));
						}
						pd.setThresholdNames(thresholdList);
					} else if (((String) prp.get("isAtEnabled")).equalsIgnoreCase("true")){
						// Adaptive thresholds need the counter below 4000 and the system setting
						// enabled. The monitor name must also contain cpuutilization or
						// memoryutilization, with adaptive thresholds enabled for that kind. If no
						// global adaptive threshold names are cached for the monitor, the entry
						// keeps its default threshold state.
						if(allowedCount < 4000 ){
							if(OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)!= null && ((String)OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)).equalsIgnoreCase("true")){
								if( (pd.getName().toLowerCase().indexOf("cpuutilization")>-1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("cpuutilization")) || (pd.getName().toLowerCase().indexOf("memoryutilization")>-1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("memoryutilization")) ){
									OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] Adaptive Threshold association part invoked for PD "+pdName);
									Vector atThresholds = AdaptiveThresholdUtil.getInstance().getGlobalATThresholdNamesFromCacheFor(pdName);
									OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] Thresholds retrieved are :: "+atThresholds);
									if(atThresholds != null && !atThresholds.isEmpty()){
										pd.setThreshold(true);
										pd.setThresholdNames(atThresholds);
									}
								}
							}
							allowedCount++;
						}
					}else {
						pd.setThreshold(false);
					}

					// Each OTHEROIDS entry (name to OID) becomes a separate PolledData whose
					// policy is the graph name, built by getPolledData. These entries go into the
					// result ahead of this monitor's own entry. The map is only read, not removed,
					// because prp belongs to the shared cache.
					HashMap otherOIDMap = (HashMap) prp.get("OTHEROIDS");
					if (otherOIDMap != null && !otherOIDMap.isEmpty()) {
						Object[] keyArr = otherOIDMap.keySet().toArray();
						for (int j = 0; j < keyArr.length; j++) {
							String o_name = (String) keyArr[j];
							String o_oid = (String) otherOIDMap.get(o_name);
							monitorsVec.addElement(getPolledData(o_name, prp.getProperty(GraphConstants.GRAPHNAME), objName, o_oid, interval, type, prp.get(GraphConstants.GRAPHID).toString(), userName, contextName, version, pdCommunity, port, snmpTimeout, snmpRetries, dnsName,managed,agentReportServer));
						}
					}
					// new Boolean(String) is true only for "true" (case ignored), so a missing
					// timeAvg or SaveAbsolutes means false.
					Boolean bool = new Boolean(prp.getProperty("timeAvg"));
					boolean timAvg = bool.booleanValue();
					pd.setTimeAvg(timAvg);
					Boolean boolVal = new Boolean(prp.getProperty("SaveAbsolutes"));
					boolean saveAbs = boolVal.booleanValue();
					pd.setSaveAbsolutes(saveAbs);
					// The logged copy drops community, so the community string does not reach the
					// log.
					Properties pr = (Properties) pd.getProperties().clone();
					pr.remove("community");
					OpManagerLogger.printLog(4, "Going to add polled data with properties :::: " + pr);
					// GRAPHID must be a Long here; any other type throws ClassCastException.
					pd.setGraphID((Long) prp.get("GRAPHID") + "");
					// Unmanaged devices get inactive entries. This runs last, so it overrides the
					// edition and default settings set earlier.
					if (!managed) {
						pd.setActive(managed);
					}
					monitorsVec.addElement(pd);
				}
			}
		}
		// Agent-reported devices get no status poll from this path.
		if(!isAgentDevice){
			String policyName = getStatusPollingPolicyName((String) moProp.get("category"), (String) moProp.get("type"));
			int monInterval = getStatusPollingInterval((String) moProp.get("category"));
			monitorsVec.addElement(getStatusPollingPD(objName, dnsName, version, userName, contextName, snmpTimeout, snmpRetries, port, community, policyName, monInterval,managed,agentReportServer));				
		}
        
		return monitorsVec;
	}
	
    /**
     * The status poll interval is the poll interval configured for the device category.
     */
    public int getStatusPollingInterval(String deviceCategory) {
        return CategoryHandler.getInstance().getPollInterval(deviceCategory);
    }

	/**
	 * The URL device type takes precedence over any category; after that the category is matched
	 * exactly, with case. Any other category yields an empty string. A null deviceType throws
	 * NullPointerException, and so does a null category when the type is not URL.
	 */
	public String getStatusPollingPolicyName(String deviceCategory, String deviceType) {
	    String policyName   =    "";
	    if(deviceType.equals("URL"))
            policyName = "OpManagerUrlStatusPoll";
	    else if(deviceCategory.equals("Firewall"))
            policyName = "OpManagerFirewallObjectStatusPoll";
	    else if(deviceCategory.equals("Unknown"))
	        policyName = "OpManagerUnknownObjectStatusPoll";
	    else if(deviceCategory.equals("Router"))
	        policyName = "OpManagerRouterObjectStatusPoll";
	    else if(deviceCategory.equals("Switch"))
	        policyName = "OpManagerSwitchObjectStatusPoll";
	    else if(deviceCategory.equals("Printer"))
	        policyName = "OpManagerPrinterObjectStatusPoll";
	    else if(deviceCategory.equals("Server"))
	        policyName = "OpManagerServerObjectStatusPoll";
	    else if(deviceCategory.equals("Desktop"))
	        policyName = "OpManagerDesktopObjectStatusPoll";
	    else if(deviceCategory.equals("UPS"))
	        policyName = "OpManagerUPSObjectStatusPoll";
	    else if(deviceCategory.equals("Wireless"))
	        policyName = "OpManagerWirelessObjectStatusPoll";
	    else if(deviceCategory.equals("DomainController"))
	        policyName = "OpManagerDCObjectStatusPoll";
	    else if(deviceCategory.equals("LoadBalancer"))
            policyName = "OpManagerLoadBalancerObjectStatusPoll";
	    else if(deviceCategory.equals("WANAccelerator"))
            policyName = "OpManagerWANAcceleratorObjectStatusPoll";
	    else if(deviceCategory.equals("VirtualDevice"))
            policyName = "OPMVirtualDeviceStatusPoll";
	    else if(deviceCategory.equals("Test")) {
	    	policyName = "Test_SPOLL";        	
	    }
	    return policyName;
	}

	 /**
	  * Status poll entry with managed true and no reporting server.
	  */
	 private PolledData getStatusPollingPD(String objName, String dnsName, String version, String userName, String contextName, int snmpTimeout, int snmpRetries, int port, String community, String policyName, int monInterval) {
			return getStatusPollingPD(objName, dnsName, version, userName, contextName, snmpTimeout, snmpRetries, port, community, policyName, monInterval,true,null);
		}
	 
	/**
	 * Builds the status poll entry: name stat, protocol SPOLL, the fixed status OID, and marked as
	 * multiple polled data. The agent is lowercased while the parent keeps the name's original
	 * case. A null or empty community is not set, leaving the PolledData default. The entry is
	 * inactive when the device is unmanaged.
	 */
	private PolledData getStatusPollingPD(String objName, String dnsName, String version, String userName, String contextName, int snmpTimeout, int snmpRetries, int port, String community, String policyName, int monInterval,boolean managed,String reportServer) {
		String statusPollOID = "2.2.1.16";
		PolledData pd = new PolledData();
		pd.setActive(managed);
		pd.setAgent(objName.toLowerCase());
		pd.setName("stat");
		pd.setDnsName(dnsName);
		pd.setOid(statusPollOID);
		pd.setPolicyName(policyName);
		pd.setParentObj(objName);
		pd.setSnmpVersion(version);
		pd.setUserName(userName);
		pd.setContextName(contextName);
		pd.setSnmpTimeout(snmpTimeout);
		pd.setSnmpRetries(snmpRetries);
		pd.setPeriod(monInterval);
		pd.setProtocol("SPOLL");
		if (community != null && !community.equals("")) {
			pd.setCommunity(community);
		}
		pd.setPort(port);
		pd.setIsMultiplePolledData(true);
		if(reportServer != null){
			pd.setReportingServer(reportServer);
		}
		return pd;
	}

	/**
	 * Shorthand for an active entry with no reporting server.
	 */
	private PolledData getPolledData(String name, String policyName, String agentName, String oid, String interval, String type, String graphid, String userName, String contextName, String version, String community, int port, int snmpTimeout, int snmpRetries, String dnsName) {
			return getPolledData(name, policyName, agentName, oid, interval, type, graphid, userName, contextName, version, community, port, snmpTimeout, snmpRetries, dnsName,true,null);
			}


	/**
	 * Builds but does not register. A null interval keeps the default period; otherwise interval
	 * must be a parseable integer, or this throws.
	 */
	private PolledData getPolledData(String name, String policyName, String agentName, String oid, String interval, String type, String graphid, String userName, String contextName, String version, String community, int port, int snmpTimeout, int snmpRetries, String dnsName,boolean managed,String reportServer) {
			PolledData pd = new PolledData();
			pd.setActive(managed);
			pd.setAgent(agentName);
			pd.setName(name);
			pd.setDnsName(dnsName);
			pd.setOid(oid);
			pd.setPolicyName(policyName);
			pd.setParentObj(agentName);
			pd.setSnmpVersion(version);
			pd.setUserName(userName);
			pd.setContextName(contextName);
			pd.setSnmpTimeout(snmpTimeout);
			pd.setSnmpRetries(snmpRetries);
			if (interval != null) {
				pd.setPeriod(Integer.parseInt(interval));
			}
			pd.setCommunity(community);
			pd.setPort(port);
			// "multiple" sets the multiple flag and "interface" clears it; any other type leaves
			// the default. The agent is used as given, not lowercased, and the community is set
			// even when null.
			if (type.equals("multiple")) {
				pd.setIsMultiplePolledData(true);
			}
			if (type.equals("interface")) {
				pd.setIsMultiplePolledData(false);
			}
			if(reportServer != null){
				pd.setReportingServer(reportServer);
			}
			pd.setGraphID(graphid);
			return pd;
		}

	
	/**
	 * Registers polled data for one device right away. Devices whose addDeviceType is an IPMI
	 * virtual type are skipped, and storage categories go to addOpStorPoll. An error while making
	 * these checks is printed, and the normal path then runs. Each monitor from getMonitors
	 * becomes a PolledData added through the poll API with an audit record, and multiple-node
	 * graphs go through addMultipleNodeGraph. No separate status poll is appended; a stat monitor
	 * is handled only if the device type lists it.
	 */
	public void addPoll(ManagedObject mo) throws Exception {
		try{
			if(IPMIUtil.ipmiVirtualTypes.contains(mo.getUserProperty("addDeviceType"))){
				return;
			}
			if(mo instanceof OpManagerObject && SANUtil.storageTypes.contains(((OpManagerObject)mo).getCategory().toLowerCase())){
				addOpStorPoll(mo);
				return;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		if (!(mo instanceof OpManagerObject)) {
			return;
		}
		OpManagerObject obj = (OpManagerObject) mo;
		Properties moProp = obj.getProperties();
		String objName = (String) moProp.get("name");
		String snmpport = (String) moProp.get("snmpport");
		String version = moProp.getProperty("version", "");
		String userName = moProp.getProperty("userName", "");
		String contextName = moProp.getProperty("contextName", "");
		String webNMS = (String) moProp.get("webNMS");
		String failureThreshold = "1";
		String dhcp = (String) moProp.get("isDHCP");
		String community = (String) moProp.get("community");
		String dnsName = (String) moProp.get("dnsName");
		boolean managed = (Boolean.valueOf(moProp.getProperty("managed"))).booleanValue();
		String reportServer = null;
		int port = 161;
		int snmpTimeout = obj.getSnmpTimeout();
		int snmpRetries = obj.getSnmpRetries();
		// getMonitors does not use this class's per-type caches, and prp is written to below
		// (reportServer, OTHEROIDS removal).
		List monitors = getMonitors(obj);
		associatePriorityMonitors(monitors, obj);
		if (monitors != null) {
			// Set only when monitors were found.
			if(obj.getAgentType().equals("MON-AGENT")){			
				reportServer = objName;					
			}
			int size = monitors.size();
			// Maps a PolledData ID to its adaptive-threshold scope: "Device" for the stat monitor
			// and "-1" for any other. The map is written in a single call after the loop.
			Map<Long, String> atAssociatedPDs = new HashMap<Long, String>();

			for (int i = 0; i < size; i++) {
				Properties prp = (Properties) monitors.get(i);
				String pdName = prp.getProperty(GraphConstants.GRAPHNAME);
				if(NmsUtil.isOPMLiteEdition && !pdName.equalsIgnoreCase("stat")){
					continue;
				}
				boolean addToATMap = false;
				String type = prp.getProperty(GraphConstants.GRAPHTYPENAME);
				failureThreshold = prp.getProperty(GraphConstants.FAILURETHRESHOLD);
				if (type.equals("multiplenode")) {
					try {
						if(reportServer != null){
							// Written into the monitor's own Properties, which are then passed to
							// addMultipleNodeGraph.
							prp.setProperty("reportServer", reportServer);
						}
						// rediscovery=true lets addMultipleInstances rewrite the OID of an
						// existing matching entry instead of adding a second one.
						addMultipleNodeGraph(prp, obj, null, true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					PolledData pd = new PolledData();
					pd.setActive(true);
					if (dhcp != null && dhcp.equals("true")) {
						pd.setAgent(objName.toLowerCase());
					} else {
						pd.setAgent(objName.toLowerCase());
						pd.setDnsName(dnsName);
					}
					pd.setName(pdName);
					String policyName = prp.getProperty("POLICYNAME");
					policyName = ((policyName == null) || policyName.equals("") ? prp.getProperty(GraphConstants.GRAPHNAME) : policyName);
					pd.setPolicyName(policyName);
					String communityStr = prp.getProperty("COMMUNITY");
					String pdCommunity = (communityStr == null ? community : communityStr);
					pd.setCommunity(pdCommunity);
					pd.setSnmpTimeout(snmpTimeout);
					pd.setSnmpRetries(snmpRetries);
					if (failureThreshold != null) {
						pd.setFailureThreshold(Integer.parseInt(failureThreshold));
					}
					if (snmpport != null) {
						port = Integer.parseInt(snmpport);
						pd.setPort(port);
					}
					pd.setSnmpVersion(version);
					if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOpUtils){
						pd.setActive(false);
					}
					
					pd.setUserName(userName);
					pd.setContextName(contextName);
					pd.setWebNMS(webNMS);
					pd.setParentObj(obj.getName());
					pd.setOwnerName(obj.getOwnerName());

					String interval = prp.getProperty(GraphConstants.TIMEINTERVAL);
					if (interval != null) {
						int indivInterval = -1;
						try {
							indivInterval = Integer.parseInt(interval);
						} catch (Exception e) {
							e.printStackTrace();
							indivInterval = 300;
						}
						pd.setPeriod(indivInterval);
					}

					String protocol = prp.getProperty(GraphConstants.PROTOCOLNAME);
					pd.setProtocol(protocol);
					String groupName = prp.getProperty("GROUPNAME");
					if (groupName != null) {
						pd.setGroupName(groupName);
					}

					if (type.equals("multiple")) {
						pd.setIsMultiplePolledData(true);
					}

					String oid = prp.getProperty(GraphConstants.OID);
					pd.setOid(oid);

					Set<Properties> thresholdSet = (Set<Properties>) prp.get("thresholdSet");
					if(thresholdSet != null && !thresholdSet.isEmpty()) {
						pd.setThreshold(true);
						Vector thresholdList = new Vector();
						for(Properties thProp : thresholdSet) {
							thresholdList.addElement(thProp.getProperty("name"));
						}
						pd.setThresholdNames(thresholdList);
					} else if (((String) prp.get("isAtEnabled")).equalsIgnoreCase("true")){
						if(OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)!= null && ((String)OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)).equalsIgnoreCase("true")){
							if( (pd.getName().toLowerCase().indexOf("cpuutilization")>-1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("cpuutilization")) || (pd.getName().toLowerCase().indexOf("memoryutilization")>-1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("memoryutilization")) ){
								OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] Adaptive Threshold association part invoked for PD "+pdName);
								Vector atThresholds = AdaptiveThresholdUtil.getInstance().getGlobalATThresholdNamesFromCacheFor(pdName);
								OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] Thresholds retrieved are :: "+atThresholds);
								if(atThresholds != null && !atThresholds.isEmpty()){
									pd.setThreshold(true);
									pd.setThresholdNames(atThresholds);
									// Marks the entry for the adaptive-threshold batch. Its ID is
									// read only after addPoll below.
									addToATMap = true; 
								}								
							}								
						}						
					}					
					else {
						pd.setThreshold(false);
					}

					// The stat monitor can also be flagged for response-time adaptive thresholds.
					// This needs the system setting on, the responseTime monitor enabled, and the
					// global responseTime deviation reporting is_at_enabled. Unlike the CPU and
					// memory case, no threshold names are attached. When that deviation map
					// exists, its is_at_enabled value must be a Boolean.
					if(pdName.equalsIgnoreCase("stat")){
						if(OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)!= null && ((String)OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)).equalsIgnoreCase("true")){
							if( AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("responseTime") ){
								OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] Adaptive Threshold association part invoked for stat PD "+pdName);
								if( AdaptiveThresholdUtil.globalDeviation.get("responseTime")!= null &&((Boolean)((Map)AdaptiveThresholdUtil.globalDeviation.get("responseTime")).get("is_at_enabled"))){
									pd.setThreshold(true);
									addToATMap = true;
								}
							}								
						}	
					}

					// Here numericType is copied as given, with no ISNUMERIC mapping, and must
					// parse as an integer when present.
					String numericType = prp.getProperty("numericType");
					if (numericType != null) {
						pd.setNumericType(Integer.parseInt(numericType));
					}
					
					if(reportServer != null){
						pd.setReportingServer(reportServer);
					}

					// OTHEROIDS are removed from the Properties, and each entry from its map, as
					// they are registered, so a second pass over the same Properties finds none.
					// Each becomes its own registered entry before this monitor's entry is added.
					HashMap otherOIDMap = (HashMap) prp.remove("OTHEROIDS");
					if (otherOIDMap != null && !otherOIDMap.isEmpty()) {
						Object[] keyArr = otherOIDMap.keySet().toArray();
						for (int j = 0; j < keyArr.length; j++) {
							String o_name = (String) keyArr[j];
							String o_oid = (String) otherOIDMap.remove(o_name);
							addPolledData(o_name, prp.getProperty(GraphConstants.GRAPHNAME), objName, o_oid, interval, type, prp.get(GraphConstants.GRAPHID).toString(), userName, contextName, version, pdCommunity, port, snmpTimeout, snmpRetries, dnsName,managed,reportServer);
						}
					}
					Boolean bool = new Boolean(prp.getProperty("timeAvg"));
					boolean timAvg = bool.booleanValue(); 
					pd.setTimeAvg(timAvg);
					Boolean boolVal = new Boolean(prp.getProperty("SaveAbsolutes"));
					boolean saveAbs = boolVal.booleanValue();
					pd.setSaveAbsolutes(saveAbs);
					// Unmanaged devices get inactive entries, overriding the settings above.
					if(!managed){
						pd.setActive(managed);
					}
					Properties pr = (Properties) pd.getProperties().clone();
					pr.remove("community");
					OpManagerLogger.printLog(4, "Going to add polled data with properties :::: " + pr);
					pd.setGraphID((Long) prp.get("GRAPHID") + "");
					Properties auditProps = new Properties();
					String auditDescription = "";

					// A failed addPoll is logged, audited at level 1 and skipped, and the loop
					// moves on to the next monitor. The finally block writes the audit entry in
					// both cases.
					try {
						pollAPI.addPoll(pd);

						auditProps.put("OPERATIONID", auditOperations.get("webclient.api.performancemonitors.add.success") + "");
						auditProps.put("TIME", System.currentTimeMillis() + "");
						auditProps.put("MOID", MODBUtil.getInstance().getMoID(objName) + "");
						// The description includes the policy name only when it differs from the
						// monitor name. Example: monitor CPU with policy P gives "CPU-P-", while
						// CPU with policy CPU gives "CPU-".
						if (pdName.equals(policyName)) {
							auditDescription = pdName + "-";
						} else {
							auditDescription = pdName + "-" + policyName + "-";
						}
						auditProps.put("DESCRIPTION", auditDescription + NmsUtil.GetString("webclient.audit.dtgraph.associate.success"));
						auditProps.put("LEVEL", 3);
						auditProps.setProperty("USERNAME", "System");
						auditProps.put("CLIENTADDRESS", "localhost");
					} catch (Exception e) {
						OpManagerLogger.printErr(1, "Exception while adding  polled data  for " + objName, e);
						auditProps.put("DESCRIPTION", auditDescription + NmsUtil.GetString("webclient.audit.dtgraph.associate.failure") + pdName);
						auditProps.put("LEVEL", 1);

					} finally {
						AuditUtil.getInstance().auditEntry(auditProps);
					}


					if(addToATMap){
						OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] To check if ID is associated for PD : "+pd.getId());
						if(pdName.equalsIgnoreCase("stat")){
							atAssociatedPDs.put(pd.getId(), "Device");
						}else{
							atAssociatedPDs.put(pd.getId(), "-1");
						}
					}
				}
			}
			// Adaptive threshold details are written once per device, and only when at least one
			// entry qualified.
			if(!atAssociatedPDs.isEmpty()){
				AdaptiveThresholdDBUtil.getInstance().addNewlyAssociatedPDsToATDetails(atAssociatedPDs, true);
			}
		}

	}
		
	/**
	 * Calls the monitor handler to associate priority monitors when the device looks unconfigured.
	 * That is the case when the list is null, empty, or holds a single entry named SysUpTime (case
	 * ignored). Lists with two or more entries, and the lite edition, skip the call. Only the
	 * device is passed on, so the caller's list is not refreshed.
	 */
	private void associatePriorityMonitors(List monitors, ManagedObject obj) {
		if(NmsUtil.isOPMLiteEdition){
			return;
		}
		if(monitors != null && monitors.size() > 1 ) {
			return;
		}
		boolean associateMonitor = false;
		if(monitors == null || monitors.isEmpty()) {
			associateMonitor = true;
		}
		else {
			Properties prp = (Properties) monitors.get(0);
			String monName  = prp.getProperty(GraphConstants.GRAPHNAME);
			if(monName != null && monName.equalsIgnoreCase("SysUpTime")) {
				associateMonitor = true;
			}
		}
		if(associateMonitor) {
			OpManagerLogger.printLog(1, "OIDDataUtil going to validate the monitors for deviceType ::::"+obj.getName());
			MonitorHandler.getInstance().associatePriorityMonitors(obj);
		}
		else {
			OpManagerLogger.printLog(1, "OIDDataUtil monitor already associated to the deviceType ::::"+obj.getType());
		}
	}

	/**
	 * Looks up the graph IDs for the given names with an IN criteria, in the order of the database
	 * rows. Errors are printed and the IDs read so far are returned.
	 */
	private List getGraphId(String[] graphNames){
		List graphId = new ArrayList();
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
			sqi.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));			
			Criteria baseCrit = new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"), graphNames, QueryConstants.IN);			
			sqi.setCriteria(baseCrit);
			DataObject graphDO = DataAccess.get(sqi);
			Iterator graphRows = graphDO.getRows("GRAPHDETAILS");
			while (graphRows.hasNext()) {
				Row graphRow = (Row) graphRows.next();
				graphId.add(graphRow.get("GRAPHID"));
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return graphId;
	}

	/**
	 * Registers polled data for a storage device or a storage sub-object. A sub-object that is not
	 * an OpManagerObject takes SNMP timeout, retries, port and device type from the parent named
	 * by its parent key. That parent then becomes the entries' parent object. Multiple-node
	 * monitors go to addMultipleNodeGraphForStorage. The whole method runs in one try, so the
	 * first uncaught failure, such as a rejected addPoll, stops every remaining monitor and is
	 * only printed.
	 */
	public void addOpStorPoll(ManagedObject obj) {
		try {
			Properties moProp = obj.getProperties();
			String objName = (String) moProp.get("name");
			String snmpport = (String) moProp.get("snmpport");
			String version = moProp.getProperty("version", "");
			String userName = moProp.getProperty("userName", "");
			String contextName = moProp.getProperty("contextName", "");
			String webNMS = (String) moProp.get("webNMS");
			String failureThreshold = "1";
			String community = (String) moProp.get("community");
			String dnsName = (String) moProp.get("dnsName");
			boolean managed = (Boolean.valueOf(moProp.getProperty("managed"))).booleanValue();
			int port = 161;
			// Placeholders, always replaced below from the object or its parent.
			int snmpTimeout = 120;
			int snmpRetries = 1;
			Long typeID = null;
			String parentObj = obj.getName();
			if (!(obj instanceof OpManagerObject)) {
				String parent = obj.getParentKey();
				TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
				// The parent must exist and be an OpManagerObject; otherwise the cast or call
				// fails and no monitors are added.
				OpManagerObject parentMo = (OpManagerObject) topo.getByName(parent);
				snmpTimeout = parentMo.getSnmpTimeout();
				snmpRetries = parentMo.getSnmpRetries();
				snmpport = String.valueOf(parentMo.getSnmpport());
				typeID = DevicePackageUtil.getInstance().getDevicePackageID(parentMo.getType());
				parentObj = obj.getParentKey();
			} else {
				snmpTimeout = ((OpManagerObject) obj).getSnmpTimeout();
				snmpRetries = ((OpManagerObject) obj).getSnmpRetries();
				snmpport = String.valueOf(((OpManagerObject) obj).getSnmpport());
				typeID = DevicePackageUtil.getInstance().getDevicePackageID(obj.getType());
			}
			String policyGroupName = moProp.getProperty("policyName");			
			String mib = moProp.getProperty("mib");
			String storageCategory = moProp.getProperty("category");
			// The category property is preferred, and storageCategory is read only when category
			// is absent. The same value is passed for both category arguments of the graph lookup.
			if(moProp.getProperty("category") == null){
				storageCategory = moProp.getProperty("storageCategory");
			}
			List monitors = DevicePackageUtil.getInstance().getDeviceTypeGraphsForStorage(typeID, null, null, null, storageCategory, policyGroupName, mib, storageCategory);
			if (monitors != null) {
				int size = monitors.size();
				for (int i = 0; i < size; i++) {
					Properties prp = (Properties) monitors.get(i);
					String type = prp.getProperty(GraphConstants.GRAPHTYPENAME);
					failureThreshold = prp.getProperty(GraphConstants.FAILURETHRESHOLD);
					if (type.equals("multiplenode")) {
						try {
							addMultipleNodeGraphForStorage(prp, obj, null, true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						PolledData pd = new PolledData();
						pd.setActive(true);
						pd.setAgent(objName.toLowerCase());
						// DNS name fallback order: the dnsName property, then the parent key, then
						// the object name.
						if (dnsName != null) {
							pd.setDnsName(dnsName);
						} else if (obj.getParentKey() != null) {
							pd.setDnsName(obj.getParentKey());
						} else {
							pd.setDnsName(obj.getName());
						}

						pd.setName(prp.getProperty(GraphConstants.GRAPHNAME));
						String policyName = (prp.getProperty("POLICYNAME") == null || prp.getProperty("POLICYNAME").equals("") ? prp.getProperty(GraphConstants.GRAPHNAME) : prp.getProperty("POLICYNAME"));
						pd.setPolicyName(policyName);
						String communityStr = prp.getProperty("COMMUNITY");
						String pdCommunity = (communityStr == null ? community : communityStr);
						pd.setCommunity(pdCommunity);
						pd.setSnmpTimeout(snmpTimeout);
						pd.setSnmpRetries(snmpRetries);
						if (failureThreshold != null) {
							pd.setFailureThreshold(Integer.parseInt(failureThreshold));
						}
						if (snmpport != null) {
							port = Integer.parseInt(snmpport);
							pd.setPort(port);
						}
						pd.setSnmpVersion(version);
						pd.setUserName(userName);
						pd.setContextName(contextName);
						pd.setWebNMS(webNMS);
						pd.setParentObj(parentObj);
						pd.setOwnerName(obj.getOwnerName());
						String interval = prp.getProperty(GraphConstants.TIMEINTERVAL);
						if (interval != null) {
							int indivInterval = -1;
							try {
								indivInterval = Integer.parseInt(interval);
							} catch (Exception e) {
								e.printStackTrace();
								indivInterval = 300;
							}
							pd.setPeriod(indivInterval);
						}
						String protocol = prp.getProperty(GraphConstants.PROTOCOLNAME);
						pd.setProtocol(protocol);
						String groupName = prp.getProperty("GROUPNAME");
						if (groupName != null) {
							pd.setGroupName(groupName);
						}
						if (type.equals("multiple")) {
							pd.setIsMultiplePolledData(true);
						}
						String oid = prp.getProperty(GraphConstants.OID);
						pd.setOid(oid);

						Set<Properties> thresholdSet = (Set<Properties>) prp.get("thresholdSet");
						if (thresholdSet != null && !thresholdSet.isEmpty()) {
							pd.setThreshold(true);
							Vector thresholdList = new Vector();
							for (Properties thProp : thresholdSet) {
								thresholdList.addElement(thProp.getProperty("name"));
							}
							pd.setThresholdNames(thresholdList);
						} else {
							pd.setThreshold(false);
						}

						// OTHEROIDS entries are registered with no reporting server, and their own
						// failures are only logged.
						HashMap otherOIDMap = (HashMap) prp.remove("OTHEROIDS");
						if (otherOIDMap != null && !otherOIDMap.isEmpty()) {
							Object[] keyArr = otherOIDMap.keySet().toArray();
							for (int j = 0; j < keyArr.length; j++) {
								String o_name = (String) keyArr[j];
								String o_oid = (String) otherOIDMap.remove(o_name);
								addPolledData(o_name, prp.getProperty(GraphConstants.GRAPHNAME), objName, o_oid, interval, type, prp.get(GraphConstants.GRAPHID).toString(), userName, contextName, version, pdCommunity, port, snmpTimeout, snmpRetries, dnsName,managed,null);
							}
						}
						Boolean bool = new Boolean(prp.getProperty("timeAvg"));
						boolean timAvg = bool.booleanValue();
						pd.setTimeAvg(timAvg);
						Boolean boolVal = new Boolean(prp.getProperty("SaveAbsolutes"));
						boolean saveAbs = boolVal.booleanValue();
						pd.setSaveAbsolutes(saveAbs);
						Properties pr = (Properties) pd.getProperties().clone();
						pr.remove("community");
						OpManagerLogger.printLog(4, "Going to add polled data with properties :::: " + pr);
						pd.setGraphID((Long) prp.get("GRAPHID") + "");
						// Same numeric mapping as in addMonitorsInBulk, giving 1, 2 or 3.
						int numericType = (prp.getProperty(GraphConstants.ISNUMERIC, "true").equalsIgnoreCase("true") ? 1 : 2);
						if (numericType != 2) {
							String tempType = prp.getProperty("numericType");
							if (tempType != null) {
								if (tempType.equals("3")) {
									numericType = 3;
								} else {
									numericType = 1;
								}
							}
						}
						pd.setNumericType(numericType);
						try {
							// The stats table list is loaded on first use when empty. For each
							// protocol it holds a comma-separated pair: the first name is used for
							// numeric types 1 and 3, the second for type 2, each followed by % as
							// a pattern. Example: a protocol with no entry and type 2 gives
							// STRINGDATA%. A failure here is printed, and the entry is still added
							// without a table name.
							if (SANUtil.statsDataProperties == null || SANUtil.statsDataProperties.size() < 1) {
								SANUtil.loadStatsDataTableList();
							}
							String[] statsTableList = SANUtil.statsDataProperties.getProperty(pd.getProtocol(), "STATSDATA,STRINGDATA").split(",");
							if (numericType == 1 || numericType == 3) {
								pd.setStatsDataTableName(statsTableList[0].concat("%"));
							} else {
								pd.setStatsDataTableName(statsTableList[1].concat("%"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						pollAPI.addPoll(pd);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports which of SNMP and WMI credentials are mapped to the device MOID. It uses left joins
	 * from the credential table and an OR criteria over both map tables. Each name appears at most
	 * once; errors are printed and the names found so far are returned.
	 */
	private List getProtocolListForWindowsType(Long moid) {
		List winCredList = new ArrayList();
		try{
			SelectQuery credQuery = new SelectQueryImpl(new Table("CredentialManager"));
			credQuery.addSelectColumn(new Column("SNMPCredentialMap", "*"));
			credQuery.addSelectColumn(new Column("WMICredentialMap", "*"));
			credQuery.addJoin(new Join("CredentialManager", "WMICredentialMap", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
			credQuery.addJoin(new Join("CredentialManager", "SNMPCredentialMap", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
			Criteria winCredentialCriteria = new Criteria(new Column("SNMPCredentialMap", "MOID"), new Long(moid.longValue()), QueryConstants.EQUAL);
			winCredentialCriteria = winCredentialCriteria.or(new Criteria(new Column("WMICredentialMap", "MOID"), new Long(moid.longValue()), QueryConstants.EQUAL));
			credQuery.setCriteria(winCredentialCriteria);
			DataObject commoncredDO = DataAccess.get(credQuery);
			Row snmpRow = commoncredDO.getRow("SNMPCredentialMap");
			Row wmiRow = commoncredDO.getRow("WMICredentialMap");
			if (snmpRow != null)
				winCredList.add("SNMP");
			if (wmiRow != null)
				winCredList.add("WMI");
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return winCredList;
	}

	/**
	 * Same check as the Windows variant, but for SNMP and CLI credentials.
	 */
	private List getProtocolListForUnixType(Long moid) {
		List unixCredList = new ArrayList();
		try{
			SelectQuery credQuery = new SelectQueryImpl(new Table("CredentialManager"));
			credQuery.addSelectColumn(new Column("SNMPCredentialMap", "*"));
			credQuery.addSelectColumn(new Column("CLICredentialMap", "*"));
			credQuery.addJoin(new Join("CredentialManager", "CLICredentialMap", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
			credQuery.addJoin(new Join("CredentialManager", "SNMPCredentialMap", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
			Criteria cliCredentialCriteria = new Criteria(new Column("SNMPCredentialMap", "MOID"), new Long(moid.longValue()), QueryConstants.EQUAL);
			cliCredentialCriteria = cliCredentialCriteria.or(new Criteria(new Column("CLICredentialMap", "MOID"), new Long(moid.longValue()), QueryConstants.EQUAL));
			credQuery.setCriteria(cliCredentialCriteria);
			DataObject commoncredDO = DataAccess.get(credQuery);
			Row snmpRow = commoncredDO.getRow("SNMPCredentialMap");
			Row cliRow = commoncredDO.getRow("CLICredentialMap");
			if (snmpRow != null)
				unixCredList.add("SNMP");
			if (cliRow != null)
				unixCredList.add("CLI");
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return unixCredList;
	}
	
	/**
	 * Returns monitor definitions for a bulk add, cached per device type in one of three maps
	 * chosen by the device MOID: WMI list first, then CLI list, else SNMP. The cache key is the
	 * device type alone. Every later device of that type in the same map therefore gets the list
	 * built for the first one, including the protocols that device had. An unknown device package
	 * gives an empty list and an empty protocol list gives null; neither result is cached.
	 */
	private List getMonitorsForBulkAdd(OpManagerObject obj) throws Exception {
		
		String dtype = obj.getType();
		Long moid         =     obj.getMoID();
		OpManagerLogger.printLog(4, "dtype getMonitorsForBulkAdd  :: "+dtype+"   moid :: "+moid);
		OpManagerLogger.printLog(4, "getMonitorsForBulkAdd wmiDevicesList  :: "+wmiDevicesList+"  cliDevicesList ::: "+cliDevicesList);
		List monitorsList     =     wmiDevicesList.contains(moid) ? deviceTypeVsMonitorsCache_WMI.get(dtype) : cliDevicesList.contains(moid) ? deviceTypeVsMonitorsCache_CLI.get(dtype) : deviceTypeVsMonitorsCache_SNMP.get(dtype);
		if(monitorsList != null) {
			OpManagerLogger.printLog(4, "getMonitorsForBulkAdd monitorsList cache  :: "+monitorsList);
		        return monitorsList;
		}
		Long typeID = DevicePackageUtil.getInstance().getDevicePackageID(dtype);
		if (typeID == null) {
			OpManagerLogger.printLog(4, "typeid is null for type" + dtype);
			return new ArrayList();
		}
		String type = dtype.toLowerCase();
		List protocolList = Collections.EMPTY_LIST;
		// Agent devices are treated as WMI-only; other devices use the protocols recorded with
		// credentials for them.
		if (obj.getAgentType().equals("MON-AGENT")) {
			protocolList = new ArrayList();
			protocolList.add("WMI");
		} else{
			protocolList = OpManagerDBUtil.getInstance().getProtocolListForADeviceType(obj.getName(), obj.getMoID(), type);
		}
		// This device type also gets VIWMI monitors.
		if(type.equalsIgnoreCase("HyperV-Host"))
                  protocolList.add("VIWMI");

		// A null list is passed through to the graph lookup; only an empty list returns null here.
		if(protocolList!=null && protocolList.isEmpty()) {
			return null;
		}
		// The excluded graph IDs apply only to devices in the WMI or CLI list.
		List excludeIds = wmiDevicesList.contains(moid) || cliDevicesList.contains(moid) ? excludeGraphsIds : null;
		monitorsList    = DevicePackageUtil.getInstance().getDeviceTypeGraphs(typeID, null, protocolList,excludeIds);
		// If two bulk adds of the same type race, putIfAbsent keeps whichever list was stored
		// first; this call still returns its own list.
		if(wmiDevicesList.contains(moid)) {
			deviceTypeVsMonitorsCache_WMI.putIfAbsent(dtype, monitorsList);
		}
		else if(cliDevicesList.contains(moid)){
			deviceTypeVsMonitorsCache_CLI.putIfAbsent(dtype, monitorsList);
		}
		else {
			deviceTypeVsMonitorsCache_SNMP.putIfAbsent(dtype, monitorsList);
		}
		OpManagerLogger.printLog(4, "getMonitorsForBulkAdd monitorsList last  :: "+monitorsList);
		return monitorsList;
	}

	/**
	 * Returns monitor definitions for addPoll, read fresh on each call. The device's credentialed
	 * protocols decide which graphs apply, and UCS System adds UCS. Storage categories return
	 * right after that, before the agent WMI addition and the empty check. The local
	 * excludeGraphsIds stays null and hides the field, so no graphs are excluded here.
	 */
	private List getMonitors(OpManagerObject obj) throws Exception {
		String dtype = obj.getType();
		Long typeID = DevicePackageUtil.getInstance().getDevicePackageID(dtype);
		if (typeID == null) {
			OpManagerLogger.printLog(4, "typeid is null for type" + dtype);
			return new ArrayList();
		}
		List excludeGraphsIds = null;
		String type = dtype.toLowerCase();
		List protocolList = OpManagerDBUtil.getInstance().getProtocolListForADeviceType(obj.getName(), obj.getMoID(), type);
		if(type.equalsIgnoreCase("UCS System")){
			protocolList.add("UCS");
		}
		if (SANUtil.storageTypes.contains(obj.getCategory().toLowerCase())) {
			return DevicePackageUtil.getInstance().getDeviceTypeGraphs(typeID, null, protocolList,excludeGraphsIds);
		}
		// Agent devices add WMI to their protocols.
		if(obj.getAgentType().equals("MON-AGENT")){
			protocolList.add("WMI");
		}

		if(protocolList!=null && protocolList.isEmpty()) {
			return null;
		}
		return DevicePackageUtil.getInstance().getDeviceTypeGraphs(typeID, null, protocolList,excludeGraphsIds);
	} 
		
	/**
	 * Registers one PolledData per graph definition for a device and audits each one. The device
	 * must be an OpManagerObject. Most keys are removed from each Properties as they are read, so
	 * the caller's graph definitions are consumed. The first failure is audited, logged and
	 * rethrown: later graphs are not processed, while earlier ones stay registered.
	 */
	public void addExchangeGraphsForDevice(ManagedObject mo, List<Properties> graphList) throws Exception {
		OpManagerObject obj							= (OpManagerObject) mo;
		String agentName							= obj.getName();
		Properties moProp							= obj.getProperties();
		String userName								= moProp.getProperty("userName", "");
		String contextName							= moProp.getProperty("contextName", "");
		String failureThreshold						= "1";
	    String dnsName								= (String) moProp.get("dnsName");
	    int port									= 161;
	    int snmpTimeout								= obj.getSnmpTimeout();
	    int snmpRetries								= obj.getSnmpRetries();
	    boolean isAgentDevice						= Boolean.FALSE;
	    if(obj.getAgentType() !=  null && obj.getAgentType().equals("MON-AGENT")){
	    	isAgentDevice							= Boolean.TRUE;
	    }
		for(int i=0;i<graphList.size();i++){
			Properties graphProp					= graphList.get(i);
		    // These two disk space monitors are skipped.
		    if(graphProp.getProperty("name").equals("ISPUsedDiskSpace") || graphProp.getProperty("name").equals("ISMUsedDiskSpace")){
				continue;
			}
		    String name								= (String) graphProp.remove(GraphConstants.GRAPHNAME);
			Properties auditProps					= new Properties();
			String auditDescription					= "";
			String graphid							= graphProp.remove(GraphConstants.GRAPHID).toString();
			String policyName						= (String) graphProp.remove("policyName");
			String oid								= (String) graphProp.remove(GraphConstants.OID);
			String interval							= (String) graphProp.remove(GraphConstants.TIMEINTERVAL);
			String type								= (graphProp.remove(GraphConstants.GRAPHTYPENAME)).toString();
			String timeAvg							= (String) graphProp.remove(GraphConstants.TIMEAVG);
			failureThreshold						= (String) graphProp.remove(GraphConstants.FAILURETHRESHOLD);
			String Provider							= graphProp.getProperty("Provider");
			String saveAbsolutes					= graphProp.getProperty("SaveAbsolutes");
			String suffix							= graphProp.getProperty("suffix");
			OpManagerLogger.printLog(4, "Provider###"+Provider);
			OpManagerLogger.printLog(4, "Failure threshold :::"+failureThreshold);
			String thresholdEnabled					= (String) graphProp.remove("THRESHOLDENABLED");
			String sSave							= graphProp.getProperty("sSave");
			// A port that does not parse is printed, and port keeps its previous value.
			if(graphProp.getProperty("port") != null){
				try{
				port = Integer.parseInt((graphProp.getProperty("port")));
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			graphProp.remove("port");
			String community						= (String) graphProp.remove("community");
			String snmpVersion						= (String) graphProp.remove("snmpVersion");
			String groupName						= (String) graphProp.remove("GROUPNAME");
			String parentObj						= (String) graphProp.remove("parentObj");
			int failureCount = 1;
			// Multiple and interface graphs always use the graph name as policy name, replacing
			// any policyName given.
			if(type.equals("multiple") || type.equals("interface")){
			 policyName								= name;
			}
			try{
				PolledData pd						= new PolledData();
				if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOpUtils){
					pd.setActive(false);
				}else{
					pd.setActive(true);
				}
				pd.setAgent(agentName);
				pd.setDnsName(dnsName);
				pd.setName(name);
				pd.setOid(oid);
				pd.setPort(port);
				pd.setSnmpTimeout(snmpTimeout);
				pd.setSnmpRetries(snmpRetries);				
				// Protocol defaults to WMI. A Provider property overrides it, and an empty
				// Provider means SNMP.
				pd.setProtocol(graphProp.getProperty(GraphConstants.PROTOCOLNAME, "WMI"));
				if (timeAvg != null){
					pd.setTimeAvg(Boolean.valueOf(timeAvg).booleanValue()); }
				// Only the exact value "false" turns saving off; anything else leaves the default.
				if (sSave != null) {
					if (sSave.equals("false")) {
						pd.setSave(false);
					}
				}				
				if (Provider != null) {
					if(Provider.equals("")){
						Provider							= "SNMP";
					}
					pd.setProtocol(Provider);
				}				
				if (groupName != null) {
					pd.setGroupName(groupName);
				}					
				if (saveAbsolutes != null) {
					pd.setSaveAbsolutes(saveAbsolutes.equals("true"));
				}					
				if (suffix != null) {
					pd.setSuffix(suffix);
				}									
				/*
				 * Setting Polling Policy Name if it is added as custom poll.
				 */
				if(policyName==null){
			         policyName							= name;
				}
				pd.setPolicyName(policyName);
				/*
				 * Setting ParentObject for a custom poll to plot graphs.
				 */
				if (parentObj != null && !parentObj.equals("")) {
					pd.setParentObj(parentObj);
					/*
					 * For virtual machine instances the parent name is
					 * prefixed to the polled data name.
					 */
					if (community != null && community.equals("VirtualMachine")) {
						pd.setName(parentObj + "_" + name);
					}
				} else {
					pd.setParentObj(agentName);
				}
				// An empty interval keeps the default period; a non-numeric one throws and fails
				// this graph.
				if (interval != null && interval.length() != 0){
					pd.setPeriod(Integer.parseInt(interval)); }
				if (type.equals("multiple")){
					pd.setIsMultiplePolledData(true); }
				if (type.equals("interface")){
					pd.setIsMultiplePolledData(false); }
				// THRESHOLDENABLED sets the flag first. Threshold objects are attached below only
				// when it is "true" or "Enabled" and a non-empty thresholdSet exists.
				// Boolean.valueOf("Enabled") is false, so "Enabled" with no set leaves the flag
				// off, while "Enabled" with a set turns it on below.
				if (thresholdEnabled != null){
					pd.setThreshold((Boolean.valueOf(thresholdEnabled)).booleanValue()); }
				
				// An empty community leaves the PolledData default, and an empty snmpVersion does
				// the same.
				if (community != null && !community.equals("")){
					pd.setCommunity(community); }
				if (snmpVersion != null && !snmpVersion.equals("")){
					pd.setSnmpVersion(snmpVersion); }
				pd.setUserName(userName);
	            pd.setContextName(contextName);
	            if(isAgentDevice){
	            	pd.setReportingServer(agentName);
	            }
				if (failureThreshold != null){
					pd.setFailureThreshold(Integer.parseInt(failureThreshold));
					OpManagerLogger.printLog(4, "Set Failure Threshold ::: "+Integer.parseInt(failureThreshold));
					failureCount						= Integer.parseInt(failureThreshold);
					OpManagerLogger.printLog(4, "failure Count :::"+failureCount);
				}					
				// Each threshold Properties gets a new threshold name from ThresholdSupport and is
				// registered under that name before the name list is attached.
				Set<Properties> thSet = (Set<Properties>) graphProp.remove("thresholdSet");
				if (thresholdEnabled!=null && (thresholdEnabled.equals("true") || thresholdEnabled.equals("Enabled")) &&
		        thSet != null && !thSet.isEmpty()) {
					pd.setThreshold(true);
					Vector thresholdList = new Vector();
					for(Properties thProp : thSet) {
						String threshName = ThresholdSupport.getInstance().getThresholdName(1);
						ThresholdSupport.getInstance().addThresholdObject(threshName, thProp);
						thresholdList.addElement(threshName);
					}
					pd.setThresholdNames(thresholdList);
		        }
				pd.setGraphID(graphid);
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.adddt") + "");
				auditProps.put("TIME", System.currentTimeMillis() + "");
				// The audit MOID is looked up by DNS name, not by agent name.
				auditProps.put("MOID", MODBUtil.getInstance().getMoID(dnsName) + "");
				if (name.equals(policyName)){
					auditDescription = name + "-"; }
				else{
					auditDescription = name + "-" + policyName + "-"; }
				auditProps.put("DESCRIPTION", auditDescription + NmsUtil.GetString("webclient.audit.dtgraph.associate.success"));
				auditProps.put("LEVEL", 3);
				
				Properties pr						= (Properties) pd.getProperties().clone();
				pr.remove("community");
				OpManagerLogger.printLog(4, "Going to add polled data with properties :::: " + pr);
				pollAPI.addPoll(pd);	
			}catch (Exception exp) {
				exp.printStackTrace();
				OpManagerLogger.printLog(1, "Exception while adding  polled data  for " + agentName + " "+exp.getMessage());				
				auditProps.put("DESCRIPTION", auditDescription + NmsUtil.GetString("webclient.audit.dtgraph.associate.failure") + name);
				auditProps.put("LEVEL", 1);
				// Rethrown once the failure fields are set; the finally block still writes the
				// audit entry.
				throw exp;
			} finally {
				AuditUtil.getInstance().auditEntry(auditProps);
			}
		}	
	}

	/**
	 * Shorthand for an active entry with no reporting server.
	 */
	private void addPolledData(String name, String policyName, String agentName, String oid, String interval, String type, String graphid, String userName, String contextName, String version, String community, int port, int snmpTimeout, int snmpRetries, String dnsName) {
		addPolledData(name, policyName, agentName, oid, interval, type, graphid, userName, contextName, version, community, port, snmpTimeout, snmpRetries, dnsName,true,null);
	}
	
	/**
	 * Builds and registers one extra entry for an OTHEROIDS OID, following the same settings
	 * pattern as getPolledData. An empty interval or community is ignored rather than set. A
	 * failed addPoll is logged at level 4 and swallowed, so callers continue. A non-numeric
	 * interval still throws before the add.
	 */
	private void addPolledData(String name, String policyName, String agentName, String oid, String interval, String type, String graphid, String userName, String contextName, String version, String community, int port, int snmpTimeout, int snmpRetries, String dnsName,boolean managed,String reportServer) {
		PolledData pd = new PolledData();
		pd.setActive(true);
		pd.setAgent(agentName);
		pd.setName(name);
		pd.setDnsName(dnsName);
		pd.setOid(oid);
		pd.setPolicyName(policyName);
		pd.setParentObj(agentName);
		pd.setSnmpVersion(version);
		pd.setUserName(userName);
		pd.setContextName(contextName);
		pd.setSnmpTimeout(snmpTimeout);
		pd.setSnmpRetries(snmpRetries);
		if( interval != null && interval.length() != 0 ) {
			pd.setPeriod(Integer.parseInt(interval));
		}
		if (community != null && !community.equals("")) {
			pd.setCommunity(community);
		}
		pd.setPort(port);
		if (type.equals("multiple")) {
			pd.setIsMultiplePolledData(true);
		}
		if (type.equals("interface")) {
			pd.setIsMultiplePolledData(false);
		}
		if(reportServer != null){
			pd.setReportingServer(reportServer);
		}
		pd.setGraphID(graphid);
		if(!managed){
			pd.setActive(managed);
		}
		try {
			pollAPI.addPoll(pd);

		} catch (Exception exp) {
			OpManagerLogger.printLog(4, "Exception while adding  polled data  for " + agentName);
			exp.printStackTrace();
		}
	}
	
	
	
	/**
	 * Inserts one GRAPHTOPOLLMAP row linking a graph to a poll ID. It returns true on success; any
	 * failure is printed and rethrown, so it never returns false.
	 */
	public boolean addGraphToPollMap(Long graphid, Long pollid) throws Exception {
		try {
			DataObject esdDo = new WritableDataObject();
			Row sdRow = new Row("GRAPHTOPOLLMAP");
			sdRow.set("GRAPHID", graphid);
			sdRow.set("POLLID", pollid);
			esdDo.addRow(sdRow);
			DataAccess.add(esdDo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Deletes every GRAPHTOPOLLMAP row for the poll ID, then its RESTAPIPolledData rows. The
	 * second delete reports failure only through a return value that is ignored here, so true is
	 * returned once the first delete succeeds.
	 */
	public boolean deleteGraphToPollMap(Long pollid) throws Exception {
		try {
			Criteria delCrit = new Criteria(new Column("GRAPHTOPOLLMAP", "POLLID"), pollid, QueryConstants.EQUAL);
			DataAccess.delete(delCrit);
			deleteRESTAPIPolledData(pollid);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns false only when the delete throws, not when no row matched.
	 */
	public boolean deleteRESTAPIPolledData(Long pollId){
		try{
			Criteria delCrit = new Criteria(new Column("RESTAPIPolledData", "POLLID"), pollId, QueryConstants.EQUAL);
			DataAccess.delete(delCrit);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null on any exception.
	 */
	public ArrayList getAllVendorDetails()
	{
		try
		{
			return GraphInfoDBUtil.getInstance().getAllVendorDetails();
		}
		catch(Exception epx)
		{
			epx.printStackTrace();
			return null;
		}
	}
	
	public Long getVendorID(String vendor){
		return GraphInfoDBUtil.getInstance().getVendorID(vendor);
	}

	/**
	 * Looks up the vendor name for a vendor ID with a parameterized query, giving null when no row
	 * matches or on error. A null id fails while unboxing inside the try, which also gives null.
	 * The statement and result set are released in finally on every path.
	 */
	public String getVendorName(Long id) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String query = "select NAME from VENDORDETAILS where VENDORID = ?";
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setLong(1, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString("NAME");
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
	}
	
	/**
	 * Looks up the vendor name of the device with this name by joining OpManagerObject to
	 * VENDORDETAILS on VENDORID. Column names go through RelationalUtil.getAlias before being
	 * placed in the SQL. Returns null when no row matches or on error.
	 */
	public String getVendorName(String objName) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String query = "select VENDORDETAILS." + RelationalUtil.getAlias("NAME") + " from OpManagerObject,VENDORDETAILS where OpManagerObject." + RelationalUtil.getAlias("VENDORID") + " = VENDORDETAILS." + RelationalUtil.getAlias("VENDORID") + " and OpManagerObject." + RelationalUtil.getAlias("NAME") + " = ?";
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, objName);
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
	}

	/**
	 * Finds the category of a device type through DevicePackage, its category mapping and
	 * CategoryDefinition. Only the first row is used, so a type mapped to several categories
	 * yields just one of them. No match, or any error, yields "Unknown".
	 */
	public String getCategoryName(String dtype) {
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("CategoryDefinition"));
			sqi.addSelectColumn(new Column("CategoryDefinition", "*"));
			sqi.addSelectColumn(new Column("DevicePackageToCategory", "*"));
			sqi.addSelectColumn(new Column("DevicePackage", "*"));
			sqi.addJoin(new Join("CategoryDefinition", "DevicePackageToCategory", new String[] { "CATEGORYID" }, new String[] { "CATEGORYID" }, Join.INNER_JOIN));
			sqi.addJoin(new Join("DevicePackageToCategory", "DevicePackage", new String[] { "DEVICETYPEID" }, new String[] { "DEVICETYPEID" }, Join.INNER_JOIN));
			Criteria selCrit = new Criteria(new Column("DevicePackage", "DEVICETYPE"), dtype, QueryConstants.EQUAL);
			sqi.setCriteria(selCrit);
			DataObject catDO = DataAccess.get(sqi);
			Iterator catRows = catDO.getRows("CategoryDefinition");
			if (catRows.hasNext()) {
				Row catRow = (Row) catRows.next();
				return (String)catRow.get("CATEGORYNAME");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return "Unknown";
	}

	/**
	 * Adds per-instance entries for a multiple-node graph; the provider comes from PROTOCOLNAME
	 * and is empty when absent. An empty or SNMP provider needs SNMP enabled on the device.
	 * Unknown-type devices allow only an empty or VIWebService provider, and CLI is refused for
	 * types starting with win. WMI is refused when the vendor name is set and differs from the one
	 * tested, unless the type is HyperVServer or HyperVUtil.isHyperV accepts the device. SNMP
	 * providers then walk the device table, and every other provider, including empty, uses
	 * getInstancesWithoutSNMP.
	 */
	public void addMultipleNodeGraph(Properties graphProp, OpManagerObject mo, Map graphsToBeExcluded, boolean rediscovery) throws Exception {
		graphProp.getProperty(GraphConstants.GRAPHTYPENAME);
		String provider = "";
		if (graphProp.getProperty(GraphConstants.PROTOCOLNAME) != null) {
			provider = graphProp.getProperty(GraphConstants.PROTOCOLNAME);
		}
		String deviceName = mo.getName();
		boolean isSNMPEnabled = mo.getIsSNMP();
		if ((provider.equals("") || provider.equals("SNMP")) && !isSNMPEnabled) {
			OpManagerLogger.printLog(4, "SNMP is not enabled for the device " + deviceName + " multiple node graph is not added.:::: ");
			return;
		}
		String deviceType = mo.getType();
		Properties moProps = mo.getProperties();
		// vendorID must be present and numeric, or parseLong throws out of this method before any
		// instance lookup. An unknown ID only gives a null vendor name.
		String vendorName = getVendorName(Long.valueOf(Long.parseLong(moProps.getProperty("vendorID"))));
		if (deviceType.toLowerCase().equals("unknown")) {
			if (!provider.equals("") && !provider.equals("VIWebService")) {
				OpManagerLogger.printLog(4, NmsUtil.GetString("webclient.devices.graphs.error.unknown"));
				return;
			}
		} else if (provider.equals("CLI")) {
			if (deviceType.toLowerCase().startsWith("win")) {
				OpManagerLogger.printLog(4, "Telnet graph cannot be added for " + deviceType);
				return;
			}
		} else if (provider.equals("WMI") && vendorName != null && !vendorName.equalsIgnoreCase("microsoft") && !deviceType.equalsIgnoreCase("HyperVServer")) {
			HyperVUtil.getInstance();
			if (!HyperVUtil.isHyperV(mo)) {
				OpManagerLogger.printLog(4, "Windows performance graph cannot be added for " + deviceType);
				return;
			}
		}

		// Instance lookup failures in either branch are printed and swallowed, so the caller sees
		// no exception. On the non-SNMP side, an empty result becomes an exception only so that it
		// can be printed.
		if (!provider.equals("SNMP")) {
			try {
				// The DNS name falls back to the name property when dnsName is absent.
				Vector rs = getInstancesWithoutSNMP(mo, deviceType, graphProp, moProps.getProperty("dnsName", moProps.getProperty("name")), vendorName);
				if (rs != null && !rs.isEmpty()) {
					addMultipleInstances(rs, deviceName, graphProp, graphsToBeExcluded, rediscovery);
				} else {
					throw new Exception("Error in getting partitions instances for the deviceName - "+deviceName+" Oid => "+graphProp.getProperty("oid"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Vector rs = getInstancesUsingSNMP(mo, graphProp);
				if (rs != null) {
					addMultipleInstances(rs, deviceName, graphProp, graphsToBeExcluded, rediscovery);
				} else {
					OpManagerLogger.printLog(4, NmsUtil.GetString("webclient.devices.details.checkcomstring"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The instances (index, name) of a multiple-node graph that is not read over SNMP: the
	 * partitions the monitoring agent reports, the disks of a VMware VM, or those the host
	 * resource API reads from the device (its type and DNS name as given; a Microsoft device is
	 * read as "Windows"). Empty when the device has no host resource details.
	 */
	public Vector getInstancesWithoutSNMP(OpManagerObject mo, String deviceType, Properties graphProp, String dnsName, String vendorName) throws Exception {
		String deviceName = mo.getName();
		Properties moProps = mo.getProperties();
		Vector rs = new Vector();
		if ("MON-AGENT".equals(mo.getAgentType())) {
			// With no oid on the graph, the agent is asked for partitions by the label Free Disk
			// Space in GB.
			String graphOID = graphProp.getProperty("oid", "Free Disk Space in GB");
			rs = AgentDetailsUtil.getPartitions(graphOID, deviceName);
		} else if(graphProp.getProperty("oid") != null && graphProp.getProperty("oid").equals("vm.disk.used.space") && 
					graphProp.getProperty("name") != null && graphProp.getProperty("name").equals("VMware-vmPartitionDetails")) {
			// This check may fill rs itself. If it refuses, the exception goes to the caller.
			if(!VMwareAPIUtil.isVMDiskMonitorAdditionAllowed(deviceName, rs, graphProp)) {
				throw new Exception(MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.powerops.toolsnotinstalled"), moProps.getProperty("dnsName")));
			}
			
		} else {
			HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, deviceType);
			Properties prop = null;
			if (hrd != null) {
				prop = hrd.getProperties();
				// The host resource Properties get type, DNS name, IP address and, when it
				// matches, the vendor before the partition lookup.
				prop.setProperty("type", deviceType);
				prop.setProperty("dnsName", dnsName);
				if (vendorName != null && vendorName.equalsIgnoreCase("microsoft")) {
					// Only the device type passed to getPartitions changes; the type property set
					// above keeps its original value.
					deviceType = "Windows";
					prop.setProperty("VendorName", vendorName);
				}
				prop.setProperty("ipAddress", moProps.getProperty("ipAddress"));
				rs = HostResourceAPI.getInstance().getPartitions(deviceName, deviceType, prop, graphProp.getProperty("oid"));
			}
			hrd = null;
			prop = null;
		}
		return rs;
	}

	/**
	 * The instances (index, name) of a multiple-node graph read by walking its Index and
	 * DisplayColumn columns on the device; only fixed disks for the disk partition monitors. Null
	 * when the device answered nothing.
	 */
	public Vector getInstancesUsingSNMP(OpManagerObject mo, Properties graphProp) throws Exception {
		String deviceName = mo.getName();
		Properties moProps = mo.getProperties();
		boolean chkType = false;
		if (diskPartitionMonList.contains(graphProp.getProperty("name"))) {
			chkType = true;
		}
		RequestDispatcher disp = RequestDispatcher.getInstance();
		RequestHandler2 req = disp.getRequestHandler2();
		String index = graphProp.getProperty("Index");
		String displayColumn = graphProp.getProperty("DisplayColumn");
		// Column spec for the table walk. Example: Index A and DisplayColumn B give
		// "A=Index;B=DisplayColumn"; disk partition monitors add a third column labelled Type.
		String columns = index + "=Index;" + displayColumn + "=DisplayColumn";
		if (chkType) {
			columns = columns + ";.1.3.6.1.2.1.25.2.3.1.2=Type";
		}
		// Polls through the configured poll address when there is one, otherwise through the
		// device IP.
		String deviceIPorDNS = APIUtil.getInstance().getPollUsing(deviceName, true);
		deviceIPorDNS = (deviceIPorDNS != null && !deviceIPorDNS.isEmpty()) ? deviceIPorDNS : mo.getIpAddress();
		Vector rs = req.getSNMPTable(deviceName, Integer.parseInt(moProps.getProperty("snmpport")), moProps.getProperty("community"), columns, moProps.getProperty("version", ""), moProps.getProperty("userName", ""), moProps.getProperty("contextName", ""), deviceIPorDNS, SANUtil.isStorageDevice(mo));
		// The first element of the result is dropped before use, so a result with one element or
		// fewer counts as no answer.
		if (rs == null || rs.size() <= 1) {
			return null;
		}
		rs.remove(0);
		if (!chkType) {
			return rs;
		}
		Vector finalVec = new Vector();
		Enumeration en = rs.elements();
		while (en.hasMoreElements()) {
			Vector vec = (Vector) en.nextElement();
			// Rows with fewer than three columns have no type and are dropped. The rest are kept
			// when their type text contains one of the listed markers.
			if (vec.size() > 2) {
				String diskType = (String) vec.elementAt(2);
				if ((diskType.indexOf("hrStorageFixedDisk") != -1) || (diskType.indexOf("nwhrStorageVolume") != -1)
						|| (diskType.indexOf("23.2.27.2.1") != -1)
						|| (diskType.indexOf("hrStorageType.4") != -1)
						|| (diskType.indexOf("hrStorageTypes.4") != -1)) {
					finalVec.addElement(vec);
				}
			}
		}
		return finalVec;
	}

	/**
	 * Storage counterpart of addMultipleNodeGraph that always walks the SNMP table. A
	 * non-OpManagerObject polls the address given by its parent key. Only an empty provider stops
	 * it; any non-empty provider walks the table. A missing or non-numeric vendorID throws before
	 * the walk, while failures during the walk and while adding instances are printed, not thrown.
	 */
	public void addMultipleNodeGraphForStorage(Properties graphProp, ManagedObject obj, Map graphsToBeExcluded, boolean rediscovery) throws Exception {
		graphProp.getProperty(GraphConstants.GRAPHTYPENAME);
		String provider = "";
		if (graphProp.getProperty(GraphConstants.PROTOCOLNAME) != null) {
			provider = graphProp.getProperty(GraphConstants.PROTOCOLNAME);
		}
		String deviceName = obj.getName();
		boolean isSNMPEnabled = false;
		String ipAddress = null;
		if (!(obj instanceof OpManagerObject)) {
			ipAddress = obj.getParentKey();
		} else {
			ipAddress = ((TopoObject) obj).getIpAddress();
		}

		if (provider.equals("")) {
			OpManagerLogger.printLog(4, "SNMP is not enabled for the device " + deviceName + " multiple node graph is not added.:::: ");
			return;
		}
		obj.getType();
		Properties moProps = obj.getProperties();
		getVendorName(Long.valueOf(Long.parseLong(moProps.getProperty("vendorID"))));

		RequestDispatcher disp = RequestDispatcher.getInstance();
		RequestHandler2 req = disp.getRequestHandler2();
		try {
			String index = graphProp.getProperty("Index");
			String displayColumn = graphProp.getProperty("DisplayColumn");
			String columns = index + "=Index;" + displayColumn + "=DisplayColumn";
			Vector rs = req.getSNMPTable(deviceName, Integer.parseInt((moProps.getProperty("snmpport"))), moProps.getProperty("community"), columns, moProps.getProperty("version", ""), moProps.getProperty("userName", ""), moProps.getProperty("contextName", ""), ipAddress);
			// As in the non-storage SNMP path, the first element is dropped and at least one more
			// is required.
			if (rs != null && rs.size() > 1) {
				rs.remove(0);
				addMultipleInstances(rs, deviceName, graphProp, graphsToBeExcluded, rediscovery);
			} else {
				OpManagerLogger.printLog(4, NmsUtil.GetString("webclient.devices.details.checkcomstring"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Filters rs in place and returns the same vector. A row is removed when its first column,
	 * read as an Integer, is a key of the device's deleted-interfaces map. A non-numeric first
	 * column or a failed lookup is printed and stops the filtering, leaving the removals made so
	 * far.
	 */
	public Vector removeDeletedIntefaceData(String deviceName,Vector rs){
		try{
			// Remove interface data which are already deleted
			Map deletedInterfaces = (Map)InterfaceHandlingDBUtil.getInstance().deletedInterfacesOfThisDevice(deviceName);
			Iterator ifSet = rs.iterator();
			while(ifSet.hasNext()){
				if(deletedInterfaces.containsKey(new Integer((String)(((Vector)ifSet.next())).elementAt(0)))){
					ifSet.remove();
				}
			}
		}
		catch(Exception exe){
			exe.printStackTrace();
		}
		return rs;
	}
	

	/**
	 * Method to add Polled Data for multiple instances.
	 * 
	 * @param rs
	 * @param deviceName
	 * @param graphProp
	 * @return
	 * @throws Exception
	 */
	public boolean addMultipleInstances(Vector rs, String deviceName, Properties graphProp, Map graphsToBeExcluded, boolean rediscovery) throws Exception {
		if (rs == null) {
			return false;
		}
		String policyName = graphProp.getProperty("name");
		TopoAPI topo;
		OpManagerObject mo;
		try {
			// A lookup exception is printed, and false is returned before any instance is handled.
			topo = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
			mo = (OpManagerObject) topo.getByName(deviceName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		String oid = HandleTrafficCounterChange.getInstance().getHCOidIfPresent(policyName, mo);
		if (oid == null) {
			oid = graphProp.getProperty("oid");
		}
		if (rs != null) {
			int length = rs.size();
			MonitoringLogger.printLog(4,"**************************************************");
			MonitoringLogger.printLog(4,"OIDDataUtil :: addMultipleInstances : DeviceName = "+deviceName+" | PolicyName = "+policyName+" | GraphProp = "+graphProp+" | Response from MIB ("+length+") : "+rs);
			// staleMonitors maps poll ID strings to monitor names, and staleMonitorsProps groups
			// stale entries by name. Both go to getExistingMonitorNameOfPolicyName with the
			// existing map, are adjusted in the loop, and are then handed to
			// checkAndDeleteStaleMonitorsForTheDevice.
			Properties staleMonitors = new Properties();
			Map<String, Vector> staleMonitorsProps = new LinkedHashMap<String, Vector>();
			Map<String, Properties> existingMonitorsProps = new LinkedHashMap<String, Properties>();
			List monitorsFromDevice = new ArrayList();
			if(policyName != null && diskPartitionMonList.contains(policyName)) {
				existingMonitorsProps = GraphInfoDBUtil.getInstance().getExistingMonitorNameOfPolicyName(deviceName, policyName, staleMonitors, staleMonitorsProps);
				MonitoringLogger.printLog(4,"OIDDataUtil :: addMultipleInstances : DeviceName = "+deviceName+" | Existing Monitors Props : "+existingMonitorsProps+" | Stale Monitors Props : "+staleMonitorsProps);
			}
			for (int i = 0; i < length; i++) {
				Vector vec = (Vector) rs.elementAt(i);
				Properties p = (Properties) graphProp.clone();
				String index = (String) vec.elementAt(0);
				String name = (String) vec.elementAt(1);
				// Every name the device returned is collected, including excluded and updated
				// ones, so the stale check sees the full list.
				monitorsFromDevice.add(name);
				String pdOid = getInstanceAppendedOID(oid, index);
				// A disk partition instance already stored under this name is not added again. If
				// its OID differs from the new one, a stale entry with the same name and exactly
				// the new OID is swapped in. The current entry then becomes stale and the matching
				// stale entry becomes current. If no stale entry matches, the stored entry's OID
				// is rewritten to the new index.
				if(policyName != null && diskPartitionMonList.contains(policyName) && existingMonitorsProps.containsKey(name)) {
					Properties monitorProp = existingMonitorsProps.get(name);
					String existingOID = monitorProp.getProperty("oid");
					long pollID = Long.valueOf(monitorProp.getProperty("pollID"));
					if(!pdOid.equals(existingOID)) {
						boolean staleMatchFound = Boolean.FALSE;
						// Example: stored C: has an OID ending .2, the device now reports C: at
						// .3, and a stale C: entry carries the .3 OID. That stale entry becomes
						// current, and the .2 entry is marked stale.
						if(staleMonitorsProps.containsKey(name)) {
							Vector staleVector = staleMonitorsProps.get(name);
							Iterator iterstale = staleVector.iterator();
							while(iterstale.hasNext()) {
								Properties monitorstaleProp = (Properties) iterstale.next();
								String staleOID = monitorstaleProp.getProperty("oid");
								long stalepollID = Long.valueOf(monitorstaleProp.getProperty("pollID"));
								if(pdOid.equals(staleOID)) {
									existingMonitorsProps.remove(name);
									staleMonitors.remove(String.valueOf(stalepollID));
									staleMonitors.setProperty(String.valueOf(pollID), name);
									existingMonitorsProps.put(name, monitorstaleProp);
									staleMatchFound = Boolean.TRUE;
									break;
								}
								
							}
							if(staleMatchFound) {
								MonitoringLogger.printLog(4,"OIDDataUtil :: addMultipleInstances : Original Found in Stale Monitors for DeviceName = "+deviceName+" | Name = "+name+" | ExistingOID :: "+existingOID+" | UpdatedOID : "+pdOid);
								continue;
							}
						}
						GraphInfoDBUtil.getInstance().updatePDwithNewOIDIndex(pollID, existingOID, pdOid);
						MonitoringLogger.printLog(4,"OIDDataUtil :: addMultipleInstances : DeviceName = "+deviceName+" | Name = "+name+" | ExistingOID :: "+existingOID+" | UpdatedOID : "+pdOid);
					}
				} else {
					// The exclusion map is keyed by graph ID as a Long and lists instance names
					// not to add. GRAPHID may be held as a string property or as another object,
					// hence the two reads.
					if (graphsToBeExcluded != null) {
						MonitoringLogger.printLog(4,"OIDDataUtil :: addMultipleInstances : DeviceName = "+deviceName+" | Name - " + name + " in GraphsToBeExcluded list :" + graphsToBeExcluded);
						String graphid = ((p.getProperty("GRAPHID") != null) ? p.getProperty("GRAPHID") : (p.get("GRAPHID") + ""));
						List excludedGraphs = (ArrayList) graphsToBeExcluded.get(Long.valueOf(graphid));
						if (excludedGraphs != null && excludedGraphs.contains(name)) {
							continue;
						}
					}
					p.setProperty("name", name.trim());
					p.setProperty("type", "node");
					p.setProperty("policyName", policyName.trim());

					p.setProperty("oid", pdOid);
					p.setProperty("port", String.valueOf(mo.getSnmpport()));
					p.setProperty("community", mo.getCommunity());
					p.setProperty("snmpVersion", mo.getVersion());
					// TIMEINTERVAL is divided by 60 with integer division, so 300 becomes 5 and 90
					// becomes 1. It must be present and numeric, since a failure here is outside
					// the try and throws out of the method.
					int interval = Integer.parseInt(p.getProperty(GraphConstants.TIMEINTERVAL));
					interval = interval / 60;
					p.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(interval));
					/*
					 * For Custom Poll policyName will be the display Text
					 * entered. And the DevicePackage name is Custom Graphs.
					 */
					if (policyName == null) {
						p.setProperty("policyName", p.getProperty(GraphConstants.GRAPHNAME));
						p.setProperty("PARENT", "Custom Graphs");
					}
					try {
						// On rediscovery, an existing entry with the same agent, name and policy
						// but a different OID has its OID updated instead of being added again. An
						// entry whose OID already matches falls through to addGraphForDevice.
						if (rediscovery && checkAndUpdateIfGraphExistsForThisDevice(deviceName, name, policyName, pdOid)) {
							MonitoringLogger.printLog(4,"OIDDataUtil :: addMultipleInstances : DeviceName = "+deviceName+" | Oid column updated :: Name = " + name + " - PolicyName = " + policyName + " oid = " + pdOid);
						} else if (DataCollectionForDevice.getInstance().addGraphForDevice(deviceName, p)) {
							MonitoringLogger.printLog(4,"OIDDataUtil :: addMultipleInstances : DeviceName = "+deviceName+" | For addGraphForDevice :: Name = " + name + " :: oid = " + pdOid + " :: Properties = " + p);
							MonitoringLogger.printLog(4, NmsUtil.GetString("webclient.devices.details.graphconf"));
						} else {
							MonitoringLogger.printLog(4,"OIDDataUtil :: addMultipleInstances : DeviceName = "+deviceName+" | addGraphForDevice failed for :: Name = " + name + " :: oid = " + pdOid + " :: properties " + p);
							MonitoringLogger.printLog(4, NmsUtil.GetString("webclient.devices.details.graphunconf"));
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			// Stale deletion runs only for disk partition policies, and only when the device
			// returned at least one instance.
			if(policyName != null && diskPartitionMonList.contains(policyName) && !monitorsFromDevice.isEmpty()) {
				GraphInfoDBUtil.getInstance().checkAndDeleteStaleMonitorsForTheDevice(deviceName, staleMonitors, existingMonitorsProps, monitorsFromDevice);
			}
			MonitoringLogger.printLog(4,"**************************************************");
		}

		return true;
	}

	/**
	 * Append the instance to the OID.
	 * 
	 * @eg If OID is .1.3.6.1.4.1.9.2.11.1.7.1.1.8 instance is 1 Then the
	 *     instance_appended OID is .1.3.6.1.4.1.9.2.11.1.7.1.1.8.1
	 * 
	 * @param exprOID
	 * @param instance
	 * @return String - instanceAppendedOID
	 */
	public String getInstanceAppendedOID(String exprOID, String instance) {
		// The virtual disk pseudo-OID is returned unchanged, with no instance added. Any other
		// null expression throws NullPointerException below.
		if(exprOID != null && exprOID.equals("vm.disk.used.space")) {
			return "vm.disk.used.space";
		}
		String instanceAppendedOID = "";
		char[] exprOIDArr = exprOID.toCharArray();
		char prevChar = ' ';
		// Inserts ".instance" wherever a character other than a digit or dot follows a
		// dot-and-digit run, and once more if the text ends in such a run. Example with instance
		// 5: (.1.2+.1.3) gives (.1.2.5+.1.3.5). A character with no dot since the previous such
		// character gets nothing, so a plain name like abc is returned unchanged.
		for (int i = 0; i < exprOIDArr.length; i++) {
			char currChar = exprOIDArr[i];
			switch (currChar) {
			case '.':
				prevChar = currChar;
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				break;
			default:
				// prevChar holds the last non-digit seen; digits are copied without changing it.
				if (prevChar == '.') {
					instanceAppendedOID = instanceAppendedOID + "." + instance;
				}
				prevChar = currChar;
				break;
			}
			instanceAppendedOID = instanceAppendedOID + currChar;
		}
		if (prevChar == '.') {
			instanceAppendedOID = instanceAppendedOID + "." + instance;
		}
		return instanceAppendedOID;
	}

	/**
	 * Method called which destroys the existing variables used.
	 */
	public void releaseResources() {
		pollAPI = null;
		oidUtil = null;
	}
	
	/**
	 * Looks up the first PolledData row matching agent, name and policy. When that row's OID
	 * differs from updatedOid, the OID is updated and true is returned. It returns false when no
	 * row matches or the OID already matches. Errors during the lookup, including a null OID in
	 * the row, are printed and also give false.
	 */
	private boolean checkAndUpdateIfGraphExistsForThisDevice(String deviceName,String name,String policyName,String updatedOid){
		boolean isExists = false;
		String pdQuery = "select NAME, AGENT, OID,ID  from Polleddata where AGENT = ? and NAME = ? and  POLICYNAME = ?";
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		String oid = "";
		long pollId = -1;
		PreparedStatement stmt = null;
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement(pdQuery);
			ps.setString(1, deviceName);
			ps.setString(2, name);
			ps.setString(3, policyName);
			rs = ps.executeQuery();
			if (rs.next()) {
				oid = rs.getString(3);
				pollId = rs.getLong(4);
				if(!oid.equals(updatedOid)){
					isExists = true;
					// The update runs on its own statement from a pooled connection and is closed
					// in finally together with the query.
					stmt = ConnectionPool.getInstance().getConnection().prepareStatement("Update PolledData set OID = ? where NAME = ? and ID = ?");
					stmt.setString(1, updatedOid);
					stmt.setString(2, name);
					stmt.setLong(3, pollId);
					stmt.executeUpdate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
				if (stmt != null) {
					stmt.close();
				}

			} catch (Exception e) {
			}
		}

		return isExists;
	}

}
