/*
 * Runs one network discovery at a time through a single shared instance. A discovery profile (IP
 * range, CIDR block, single device, agent list or CSV list) is turned into a list of addresses,
 * ignored and HA-secondary hosts are filtered out, and one task per address is scheduled on a
 * thread pool sized for the run. SNMP tasks come back through processSnmp to
 * SNMPDiscoveryResponseHandler, and non-SNMP hosts go to NonSNMPDeviceDetailsHandler; both either
 * add a new managed object or merge changes into an existing one through getUpdatedObject. Each
 * finished task bumps a shared counter that the coordinating thread polls against a timeout, then
 * monitors are collected in a second round of tasks and availability and reports are updated.
 * Per-run fields (credentials, mask, flags, result vectors) are written before tasks start, read
 * by the tasks, and cleared by resetValues, which is why the main entry points are synchronized on
 * the instance.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdUtil;
import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.statuspoll.DevicePoller;
import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiConstants;
import com.adventnet.me.opmanager.wireless.topoobject.MerakiController;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.NCMDiscoveryReportManager;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.nms.util.Ping;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.calvodex.opmanager.server.coordinates.CoordinatesUtil;
import com.calvodex.opmanager.server.discovery.Ipv6CIDRCalculator;
import com.calvodex.opmanager.server.discovery.Ipv6Util;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extends Discovery and overrides its processSnmp and addNonSnmpTempList callbacks, which put
 * per-host work back onto the current run's scheduler.
 */
public class NetworkDiscovery extends Discovery {

	// counters used to wait until all the device requests are processed
	int	totalRequests		=	10;
	/**
	 * Counts finished host requests, including hosts that were skipped. The wait loop in
	 * startDevicesDiscovery compares it with totalRequests, whose default of 10 is replaced by the
	 * device-list size before that loop starts. It is volatile so the coordinating thread, which
	 * polls once a second without the lock, sees increments made on scheduler threads; resetValues
	 * sets it back to 0.
	 */
	volatile int noOfReqsReceived	=	0;
	/**
	 * Guards only the increment: ++ on a volatile field is a separate read and write, so two
	 * handler threads could lose a count and leave the wait loop running until its timeout.
	 */
	private final Object reqsReceivedLock = new Object();
	
	// these fields are for logging the discovery report
	private String discoveryStatus   = "NOT_YET_STARTED";
	
	// this field specifies the number of concurrent threads that can be run at a time 
	private int threadCount  = 10;
	
	//Class variables are declared
	private static NetworkDiscovery netDiscovery	=	null;

	//this vector is to store the discovered devices
	private		Vector		    discoveredDevicesVec 		= 	new Vector();
	/**
	 * Working copy of the discovered devices (those whose addObject reported success) for monitor
	 * addition. Each MonitorsHandler removes its device once its monitors are stored, and the
	 * coordinator waits for this vector to empty; it stays empty when canProceedWithLEEPD is
	 * false.
	 */
	private		Vector		    discoveredDevicesCloneVec 	= 	new Vector();
	/**
	 * Copy of the discovered devices given to the availability batch, taken whether or not
	 * monitors are collected.
	 */
	private		Vector          discoveredDevicesListForAvailability= new Vector();
	/**
	 * Results of OIDDataUtil.addMonitorsInBulk, appended by MonitorsHandler tasks and persisted in
	 * one bulk call after the monitor wait loop.
	 */
	private		Vector			discoveredMonitorsVec		= 	new Vector();
	
	/**
	 * Credential names chosen for the run, kept so addNonSnmpTempList can give late non-SNMP tasks
	 * the same list; cleared by resetValues.
	 */
	private String[] selectedCredentialsList;
	/**
	 * Non-SNMP credentials loaded by setNonSnmpCredDO; when null or empty, no credential-to-device
	 * mapping is written for non-SNMP devices.
	 */
	private DataObject nonSnmpCredDO;
	/**
	 * Switches the handlers to OpManagerPing instead of Ping, skips name lookups for non-SNMP
	 * hosts, and marks new objects as IPv6.
	 */
	private boolean isIPv6;
	private String networkAddress = "";
	/**
	 * Profile passed to invokeNetworkDiscovery; handlers read the rule flags, profileId,
	 * csvDetailsMap and per-IP agent properties from it. It is null between runs and when
	 * startDevicesDiscovery is called without going through invokeNetworkDiscovery.
	 */
	private Properties discProfileProps = null;
	/**
	 * Result map returned by invokeNetworkDiscovery, keyed by IP address; concurrent because many
	 * handler tasks put into it at once.
	 */
	private Map discoveredObjMap = null;
	/**
	 * True when any of the ignore, rediscovery or add rules is enabled; handlers then ask
	 * ScheduleDiscoveryUtil.checkRule before adding or updating a device.
	 */
	private boolean checkRule;
	/**
	 * When true, handlers build the object but neither add nor update it, and go straight to
	 * filling discoveredObjMap.
	 */
	private boolean skipAdd;
	/**
	 * When both are true, returnProp wins and the map holds the object's Properties instead of the
	 * object.
	 */
	private boolean returnProp;
	private boolean returnObj;
	/**
	 * Makes handlers log each add or update into the profile's discovery report.
	 */
	private boolean logReport;
	/**
	 * Set for the CSV path; lets unreachable CSV hosts be added when discNonPingCSV allows it and
	 * applies per-IP display names and types from csvDetailsMap.
	 */
	private boolean isCSV;
	/**
	 * POLL_USING_IPADDRESS system setting, read once per run and copied onto every object the
	 * handlers build.
	 */
	private String pollUsingIPAddress = "";
	/**
	 * Agent discovery skips credential lookup and DNS lookup, treats every host as reachable, and
	 * reads device details from discProfileProps under the host's IP.
	 */
	private boolean isAgentDiscovery = Boolean.FALSE;
	/**
	 * When true, a non-SNMP host is added even if it does not answer ping; resetValues sets it
	 * back to false.
	 */
	public boolean isACIDiscovery = Boolean.FALSE;
    /**
     * Extra properties given to startDevicesDiscovery, held for the run and cleared by
     * resetValues.
     */
    private Map<String,Object> discoveryAddnlProps = null;
	/**
	 * Topology API handle looked up once for the instance and used for every add, update, lookup
	 * and delete of topology objects.
	 */
	private TopoAPI topoAPI=(TopoAPI)NmsUtil.getAPI("TopoAPI");

	/**
	 * Copy of the device list; handlers remove their host when they finish it, and whatever
	 * remains after the wait loop is reported as not discovered.
	 */
	Vector devicesListClone;
	/**
	 * ID of the four-column IpAddress insert statement registered in the constructor.
	 */
	private int psIDForIPAddress;
	/**
	 * Thread pool created per run with a name carrying the current time, and stopped at the end of
	 * startDevicesDiscovery.
	 */
	Scheduler discoverySchedule;
	String networkMask = "255.255" +"." + "255.0";
    /**
     * Set by startDiscovery and startDevicesDiscovery and cleared in their finally blocks;
     * startDiscovery refuses to start while it is true.
     */
    public boolean isDiscoveryInProgress = false;
	
    /**
     * True for any database other than MSSQL, and for MSSQL only when NmsUtil.fileDumpSupported;
     * when false, the monitor-addition round is skipped.
     */
    private boolean canProceedWithLEEPD;
    
    /**
     * Display names already in use, seeded at the start of each run; handler threads read and add
     * to it at once, hence the copy-on-write list.
     */
    private List displayNameList = new CopyOnWriteArrayList();
    
    public List activeDirectoryDevicesList= new ArrayList();
    
    /**
     * Lower-cased names of newly added devices that were on the unapproved list; after the run
     * they are reported as added and removed from the unapproved list.
     */
    public List unApprovedDevicesList = new ArrayList();
    
    /**
     * Snapshot of unapproved devices taken at the start of startDevicesDiscovery and checked by
     * the non-SNMP handler when it adds a device.
     */
    List unApprovedDevices = new ArrayList();
    
    /**
     * Sends the SNMP requests for the run and is given this instance at construction.
     */
    SnmpAsyncPing asyncSnmp = new SnmpAsyncPing(this);    
    
	/**
	 * Private so getInstance is the only way to create the object.
	 */
	private NetworkDiscovery()
	{
		// Base thread count from the scheduler's "discovery" setting; startDevicesDiscovery scales
		// it per run and resetValues reads it again.
		threadCount = Scheduler.getNoOfThreadsSpecified("discovery");
		DiscoveryAPI.println("Total Thread Count.......... "+ threadCount);
		String psForIPAddress = new String("insert into IpAddress  values (?,?,?,?)");
        // The insert is registered once here and only its ID is kept.
        psIDForIPAddress = NmsUtil.relapi.getPreparedStatementID(psForIPAddress);
	}
	
	/**
	 * get the single instance of NetworkDiscovery
	 */	
	public static synchronized NetworkDiscovery getInstance()
	{
		// Created lazily under the class lock, so concurrent first calls still share one instance.
		if(netDiscovery == null)
		{
			netDiscovery	=	new NetworkDiscovery();
		}
		return netDiscovery;
	}
		
	/**
	 * get the status of Discovery
	 * @return
	 */
	public String getDiscoveryStatus()
	{
		return discoveryStatus;
	}

	private void incrementReqsReceived()
	{
		// Called from every handler exit path and for each host the loop skips, so the wait loop
		// can reach totalRequests without waiting for its timeout.
		synchronized(reqsReceivedLock)
		{
			noOfReqsReceived++;
		}
	}
	
    /**
     * Reads the profile, picks the discovery path from discoveryType, runs the whole discovery on
     * the calling thread, and returns the result map, which stays empty unless returnProp or
     * returnObj is set. The map is created anew on each call.
     */
    public synchronized Map invokeNetworkDiscovery(Properties prp ) {
        // map which holds the discovered devices
        discoveredObjMap = new ConcurrentHashMap();

        // profile properties are kept for rule checking
        discProfileProps = prp;

        String credentialNames = prp.getProperty("credentialNames");
        // Credential names are comma-separated; with no credentialNames property the array is
        // null.
        String[] credentialArr = credentialNames == null ? null : credentialNames.split(",");
        String discoveryType = prp.getProperty("discoveryType");
        String ipVersion = prp.getProperty("ipVersion");
        String profileID = prp.getProperty("profileId");

        // Any ipVersion containing "6" selects IPv6, so both "6" and "ipv6" do.
        boolean isIPv6 = (ipVersion != null && ipVersion.contains("6")) ? true : false;
        String rangeDetails = prp.getProperty("rangeDetails");

        List devicesList = (List) prp.get("devicesList");

        String netmask = prp.getProperty("netmask");
        prp.getProperty("applicationNames");

        boolean ignoreRule = Boolean.parseBoolean(prp.getProperty("ignoreRule", "false"));
        boolean rediscoveryRule = Boolean.parseBoolean(prp.getProperty("rediscoveryDeviceRule", "false"));
        boolean addRule = Boolean.parseBoolean(prp.getProperty("addRule", "false"));

        logReport = Boolean.parseBoolean(prp.getProperty("logReport", "false"));

        // The three flags are put back into the profile as Boolean objects because the non-SNMP
        // handler casts them to Boolean when it reads them.
        checkRule = (ignoreRule || rediscoveryRule || addRule) ? true : false;
        if(checkRule){
            discProfileProps.put("ignoreRule", ignoreRule);
            discProfileProps.put("rediscoveryDeviceRule", rediscoveryRule);
            discProfileProps.put("addRule", addRule);
        }
        skipAdd = Boolean.parseBoolean(prp.getProperty("skipAdd", "false"));
        returnProp = Boolean.parseBoolean(prp.getProperty("returnProp", "false"));
        returnObj = Boolean.parseBoolean(prp.getProperty("returnObj", "false"));

        //Rule Object based Approach
        try {
            // Rule sets are refreshed before each run; a failure is only printed and the previous
            // rule sets stay in use.
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map toRet = null;
        // discoveryType is matched by case-insensitive substring, checked in order iprange, cidr,
        // singledevice, then OPM_AGENT exactly; any other value falls through to CSV.
        if (discoveryType.toLowerCase().contains("iprange")) {
            if (!isIPv6) {
                String[] ipRangeInfo = rangeDetails.split(":");
                List deviceList = new ArrayList();

                for (String ipRangeItr : ipRangeInfo) {
                    String[] rangeArr = ipRangeItr.split(",");
                    String fromIP = rangeArr[0].replaceAll("FromIP=", "");
                    String toIP = rangeArr[1].replaceAll("ToIP=", "");
                    DiscoveryAPI.println("****Going to discover devices FromIP: " + fromIP + " toIP is :: " + toIP);
                    deviceList.addAll(getDevicesIPList(fromIP.trim(), toIP.trim()));
                    if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){
                        NCMDiscoveryReportManager.getInstance().addDevicesToDiscoveryReport(deviceList, profileID, String.valueOf(prp.getProperty("profileName")).contains("CMDB_DEVICES"));
                    }
                    DiscoveryAPI.println("****Discovery will process  FromIP: " + fromIP + " toIP is :: " + toIP);
                }
                // All ranges are discovered in one run: from and to are null, so startDiscovery
                // takes the device-list path.
                startDiscovery(null, null, deviceList, credentialArr, netmask, netmask, false, -1, isIPv6);
            } else {
                // IPv6 takes a single range split on commas only, because IPv6 addresses
                // themselves contain colons.
                String[] rangeArr = rangeDetails.split(",");
                String fromIP = rangeArr[0].replaceAll("FromIP=", "");
                String toIP = rangeArr[1].replaceAll("ToIP=", "");
                DiscoveryAPI.println("****Going to discover devices IPV6 FromIP: " + fromIP + " toIP is :: " + toIP);
                // IPv6 ranges call startNetworkDiscoveryForIPv6 directly, with profileID so the
                // NCM report receives the generated addresses.
                startNetworkDiscoveryForIPv6(fromIP.trim(), toIP.trim(), netmask, true, credentialArr, -1,profileID); // For IPV6 Range Discovery
            }
        } else if (discoveryType.toLowerCase().contains("cidr")) {
            if (!isIPv6) {
                // For CIDR, rangeDetails holds just "FromIP=address" and netmask holds the prefix
                // length as a number, such as "24"; a dotted mask here makes parseInt throw.
                String fromIP = rangeDetails.replaceAll("FromIP=", "");
                int maskBit = Integer.parseInt(netmask);
                DiscoveryAPI.println("****CIDR Discovery :: Going to discover devices from " + fromIP + " with maskBit as " + maskBit);
                // isRange is false, so startDiscovery calls the CIDR overload of
                // startNetworkDiscovery with maskBit.
                startDiscovery(fromIP.trim(), null, null, credentialArr, netmask, netmask, false, maskBit, isIPv6); // For IPV4 CIDR Discovery
            } else {
                String fromIP = rangeDetails.replaceAll("FromIP=", "");
                int maskBit = Integer.parseInt(netmask);
                startNetworkDiscoveryForIPv6(fromIP.trim(), null, netmask, false, credentialArr, maskBit); // For IPV6 CIDR Discovery
            }
        } //For SingleDevice Discovery(Hostname or IP)
        else if (discoveryType.toLowerCase().contains("singledevice")) {
            if (!isIPv6) {
                // Only the first entry's FromIP is used; it may be a host name instead of an
                // address.
                String[] ipRangeInfo = rangeDetails.split(":");
                List deviceList = new ArrayList();
                String ipRangeItr = ipRangeInfo[0];
                String[] rangeArr = ipRangeItr.split(",");
                String fromIP = rangeArr[0].replaceAll("FromIP=", "");
                deviceList.add(fromIP);
                DiscoveryAPI.println("****Single Device Discovery :: Going to discover device :: " + fromIP);
                if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){
                    List deviceIP = new ArrayList();
                    String ip = null;
                    boolean errorOccured = false;
                    try {
                        // The name is resolved only for the NCM report. If it cannot be resolved,
                        // the raw name is reported and marked 4_FAILURE, but discovery still goes
                        // ahead with it.
                        InetAddress address = InetAddress.getByName(fromIP);
                        ip = address.getHostAddress();
                    } catch (UnknownHostException ex) {
                        ex.printStackTrace();
                        ip = fromIP;
                        errorOccured = true;
                    }
                    deviceIP.add(ip);
                    NCMDiscoveryReportManager.getInstance().addDevicesToDiscoveryReport(deviceIP, profileID, String.valueOf(prp.getProperty("profileName")).contains("CMDB_DEVICES"));
                    if (errorOccured) {
                        NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(fromIP, profileID, "4_FAILURE", true);
                    }
                }
                startDiscovery(null, null, deviceList, credentialArr, netmask, netmask, false,-1, isIPv6);
            } else {
               String[] rangeArr = rangeDetails.split(",");
               String fromIP = rangeArr[0].replaceAll("FromIP=", "");                
               DiscoveryAPI.println("****Going to discover devices single IPV6 FromIP: " + fromIP );
               startNetworkDiscoveryForIPv6(fromIP.trim(), fromIP.trim(), netmask, true, credentialArr, -1,profileID); // For IPV6 Range Discovery
               DiscoveryAPI.println("****Discovery will process  single IPV6 FromIP: " + fromIP );
            }
        } //For OpManagerAgent based Discovery
        else if (discoveryType.equalsIgnoreCase("OPM_AGENT")) {
            // The agent path takes its addresses from devicesList; the per-device details come
            // from the profile under each IP.
            isAgentDiscovery = Boolean.TRUE;
            DiscoveryAPI.println("****CredentialLess Discovery :: Going to initiate Agent based discovery");
            startDiscovery(null, null, devicesList, credentialArr, netmask, netmask, false,-1, isIPv6);
        } //For CSVbased Discovery
        else {
            // Any other discovery type is treated as CSV, with devicesList already filled by the
            // caller.
            isCSV = true;
            DiscoveryAPI.println("****CSV Discovery :: Going to initiate CSV discovery");
            if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
                NCMDiscoveryReportManager.getInstance().addDevicesToDiscoveryReport(devicesList, profileID, String.valueOf(prp.getProperty("profileName")).contains("CMDB_DEVICES"));
            startDiscovery(null, null, devicesList, credentialArr, netmask, netmask, false,-1, isIPv6);
        }
        return discoveredObjMap;
    }
	/**
     * Start the Network Discovery
     * 
     * @param fromIP
     * @param toIP
     * @param devicesList
     * @param credentialArray
     * @param netMask
     * @param networkAddr
     * @param isRange
     * @param maskBit
     * @param isIPv6Addr
     */
    public synchronized String startDiscovery(String fromIP, String toIP,
    												List devicesList, String[] credentialArray,
    												String netMask, String networkAddr, boolean isRange,int maskBit,boolean isIPv6Addr) 
    {	
    	//if the discovery is not in progress then only start new discovery
        if(!isDiscoveryInProgress)
        {
        	//set the discovery in progress
            isDiscoveryInProgress = true;
    		// Runs the whole discovery on the calling thread. The finally below restores FINISHED
    		// and clears the flag even when a step throws, and that status is returned; if a run
    		// was already flagged, the current status is returned and nothing starts.
    		discoveryStatus = "IN_PROGRESS";
    		try
    		{
	        	//set for ipv6 devices
	        	this.isIPv6 = isIPv6Addr;
	        	this.networkAddress = networkAddr;
	        	//if the devicesList is not null then initiate 
	    		//discovery for devices list
	    		if(devicesList != null)
	    		{   
	    		    // A non-null list takes precedence over fromIP, toIP and maskBit.
	    		    DiscoveryAPI.println(4,"Network Discovery :: Devices to discover :: "+devicesList);
	    			// Agent devices arrive with their own names, so DiscoveryUtil is told to do
	    			// DNS lookups only for other lists.
	    			if(!isAgentDiscovery) //DNS lookup is not done for Agent discovery
	    			        DiscoveryUtil.getInstance().dnsLookup = true;
	    			startDevicesDiscovery(devicesList, credentialArray, netMask);
	    		}
	    		else
	    		{
	    			// Address-based discovery checks the IPv6 flag first, then isRange picks
	    			// between the from-to overload and the CIDR overload.
	    			if (isIPv6) {
	                    startNetworkDiscoveryForIPv6(fromIP, toIP, netMask, isRange, credentialArray, maskBit);
	                } else if (isRange) {
	                    startNetworkDiscovery(fromIP, toIP, credentialArray, netMask);
	                } else {
	                    startNetworkDiscovery(fromIP, credentialArray, maskBit);
	                }
	    		}
    		}
    		finally
    		{
	            discoveryStatus = "FINISHED";
	            isDiscoveryInProgress = false;
    		}
        	return discoveryStatus;
        }
        else
        	return  discoveryStatus;
    }
    
    /**
     * Expands a CIDR block into addresses. setNetMaskMap fills the lookup that getNetMask reads to
     * turn the prefix length into a mask, CIDRCalculator gives the first and last address of the
     * block, and the list runs from the first address for the counted number of hosts. The
     * resulting mask, not the prefix length, becomes networkMask for the run.
     */
    private void startNetworkDiscovery(String fromIP, String[] credentialArray, int maskBit) 
    {
    	setNetMaskMap();
        String netMask = getNetMask(String.valueOf(maskBit));
        CIDRCalculator cidrCalciIP = new CIDRCalculator(fromIP, netMask);
    	String startIP   	  =  cidrCalciIP.getStartingIP();
    	String toIP           =  cidrCalciIP.getFinalIP();
    	int totalDevices      =  cidrCalciIP.checkIP(startIP,toIP);
    	List devicesList      =  cidrCalciIP.getDevicesList(startIP,totalDevices);
		startDevicesDiscovery(devicesList,credentialArray,netMask);
	}
    
    
    /**
     * Expands an inclusive from-to pair into a list with CIDRCalculator without starting
     * discovery; invokeNetworkDiscovery merges several of these.
     */
    private List getDevicesIPList(String fromIP,String toIP){
        CIDRCalculator cidrCalciIP = new CIDRCalculator();
        int totalDevices = cidrCalciIP.checkIP(fromIP, toIP);
        List devicesList = cidrCalciIP.getDevicesList(fromIP, totalDevices);
        return devicesList;
    }
    
	/**
	 * Same expansion as getDevicesIPList, followed directly by discovery with the caller's mask.
	 */
	private void startNetworkDiscovery(String fromIP,String toIP, String[] credentialArray,String netMask) 
	{
		CIDRCalculator cidrCalciIP = new CIDRCalculator();
	    int 	   totalDevices    =  cidrCalciIP.checkIP(fromIP,toIP);
	    List 	   devicesList     =  cidrCalciIP.getDevicesList(fromIP,totalDevices);
		startDevicesDiscovery(devicesList,credentialArray,netMask);
	}
	
    /**
     * No profile ID means no NCM discovery report entries are written.
     */
    public synchronized void startNetworkDiscoveryForIPv6(String fromIP,String toIP,String netMask,boolean range,String[] credentialArray,int maskBit){
    	startNetworkDiscoveryForIPv6(fromIP, toIP, netMask, range, credentialArray, maskBit, null);
    }
	
	/**
	 * Builds every address between the IPv6 start and end by counting the interface ID part upward
	 * and writing it into the low bytes of fromIP's 16-byte address.
	 */
	public synchronized void startNetworkDiscoveryForIPv6(String fromIP,String toIP,String netMask,boolean range,String[] credentialArray,int maskBit,String profileID)
	{
		List devicesList = new ArrayList();
		try{
            // Set here as well as in startDiscovery because invokeNetworkDiscovery calls this
            // method directly.
            isIPv6 = true;
			Ipv6Util ipv6Util = new Ipv6Util();
			Ipv6CIDRCalculator ipv6CIDR = null;
            // A range is given by two addresses; a CIDR block by the start address and prefix
            // length.
            if (range) {
                ipv6CIDR = new Ipv6CIDRCalculator(fromIP, toIP);
            } else {
                ipv6CIDR = new Ipv6CIDRCalculator(fromIP, maskBit);
            }
			
			//Initializing the ipv6CIDR
			ipv6CIDR.initialize();
			// The device count bounds the loop; the start value is the interface ID of the first
			// address as a long.
			long noOfAvailableDevices = ipv6CIDR.getDeviceCount();
			long startingIp = ipv6CIDR.getStartIp();
			ipv6CIDR.getInterfaceIDBitsCount();
			// The upper bytes of this array keep fromIP's values; each iteration overwrites only
			// as many low bytes as the hex value needs.
			byte[] address = InetAddress.getByName(fromIP).getAddress();
			
            // the interface id of each device replaces the lower bytes of the start address
            for (int devCnt = 0; devCnt < noOfAvailableDevices; ++devCnt) {
                // For example, a start value of 0x1ff becomes "1ff", getByteArray pads it to
                // "01ff" and returns {0x01, 0xFF}, which are copied into address bytes 14 and 15.
                String ipaddr = Long.toHexString(startingIp++);
			    byte[] intfIdAddr = getByteArray(ipaddr);

			    System.arraycopy(intfIdAddr,0,address,16-intfIdAddr.length,intfIdAddr.length);
			    devicesList.add(ipv6Util.getIpv6AddressAsString(address));
			}
		}catch(Exception x)
		{
			x.printStackTrace();
		}
		// The report is written only when a profile ID was given and the build is NCM or NetFlow.
		if(profileID != null && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)){
				NCMDiscoveryReportManager.getInstance().addDevicesToDiscoveryReport(devicesList, profileID);
		}
		// Discovery runs with whatever addresses were produced before any exception, which may be
		// none.
		startDevicesDiscovery(devicesList, credentialArray, netMask);
	}
    
	
	////////////////////////////////////////////////////////////////////////////////
	//////////////////////// N E T   W O R K   D I S C O V E R Y ///////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Start the discovery of the given devices
	 * @param devicesList
	 * @param credentialArray
	 * @param netMask
	 */
        
        public synchronized void startDevicesDiscovery(List devicesList, String[] credentialArray,String netMask)
        {
            // Overloads default to a non-virtual discovery with no extra properties.
            startDevicesDiscovery(devicesList, credentialArray, netMask, false);
        }

        public synchronized void startDevicesDiscovery(List devicesList, String[] credentialArray,String netMask, boolean isVirtualDiscovery)
        {    
            	startDevicesDiscovery(devicesList, credentialArray, netMask, isVirtualDiscovery, null);
        }
        
        /**
         * Coordinates one run. It removes ignored addresses from the caller's list, sizes and
         * starts a scheduler, schedules an SNMP or non-SNMP task per address, and waits until
         * every request is counted or the timeout passes. It then schedules monitor collection for
         * devices that were added, waits again, persists monitors and availability elements in
         * bulk, updates the unapproved-device reports, and resets all run state in the finally
         * block.
         */
        public synchronized void startDevicesDiscovery(List devicesList, String[] credentialArray,String netMask, boolean isVirtualDiscovery, Map<String, Object> discoveryAddnlProps)
        {
	    	DiscoveryAPI.println("***************************************** Starting Network Discovery *********************************************************");
                Thread.dumpStack();
            	//set the discovery in progress to true and state to inprogress
	    	if(!isDiscoveryInProgress)
	    	{
	            isDiscoveryInProgress = true;
					discoveryStatus       = "IN_PROGRESS";
	    	}
	    	unApprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
	    	// ignored devices are not discovered
	    	List ignoreDeviceList = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
	    	// Ignored addresses are removed from the caller's list itself, so the caller sees the
	    	// shorter list afterwards.
	    	Iterator itr = ignoreDeviceList.iterator();
	    	while(itr.hasNext())
	    	{
	    		String ip = (String)itr.next();
	    		if(devicesList.contains(ip))
	    		{
	    			devicesList.remove(ip);
	    		}
	    	}
			int  totalDevicesCount  = devicesList.size();
			// Progress logging runs in its own DiscoveryLogRunnable; a "Started" entry is queued
			// and doComplete is called with the discovered count at the end.
			DiscoveryLogRunnable discNotify = new DiscoveryLogRunnable();
			discNotify.start();
			discNotify.totalDevices = totalDevicesCount;
			HashMap logObj = new HashMap();
			logObj.put("discoveryStatus", "Started");
			this.discoveryAddnlProps = discoveryAddnlProps;
			// Seeds the name list that isSysNameExist checks, so a display name already in the
			// inventory counts as taken.
			displayNameList = DiscoveryUtil.getInstance().getAllExistingDisplayNameList();
			DiscoveryLogRunnable.logQueue.add(logObj);
		try
		{
			String dbType = PureServerUtils.getDatabaseName();
			canProceedWithLEEPD = !dbType.equalsIgnoreCase("MSSQL") ? true : dbType.equalsIgnoreCase("MSSQL") && NmsUtil.fileDumpSupported;
	        // Devices will be added one by one
	        // and it holds the devicesListClone for checking all the devices are
	        // added successfully
	        boolean isSNMP              =  false;
	        // networkMask and selectedCredentialsList are written before any task is scheduled
	        // because the handlers read them.
	        networkMask  = netMask;
	        selectedCredentialsList = credentialArray;
			long startTime    = System.currentTimeMillis();
			// Handlers remove each host from this copy as they finish it; what remains after
			// waiting is reported as not discovered.
			devicesListClone    =   new Vector(devicesList);	
                        // For example, with a base of 10 threads and 1000 devices, 1000/254 is 3,
                        // so 10 + 30 gives 40, capped to 30; with 5 devices the count drops to 5
                        // so no thread sits idle.
                        if(totalDevicesCount>254) threadCount+=(10*(totalDevicesCount/254));
                        threadCount = (threadCount >30)?30:threadCount;
                        threadCount = (totalDevicesCount<threadCount)?totalDevicesCount:threadCount;
			discoverySchedule	    =	Scheduler.createScheduler("NetworkDiscovery_"+String.valueOf(System.currentTimeMillis()),threadCount);
			discoverySchedule.start();
            DiscoveryUtil.getInstance();
            // The base timeout is configured in seconds and converted to milliseconds.
            int timeoutinms  = new Integer(DiscoveryUtil.discoveryTimeOut).intValue() * 1000;
			DataObject snmpCredentials = null;
			Map<String,String> settingMap 		= OpManagerServerUtil.getSystemSettings();
			pollUsingIPAddress      = settingMap.get("POLL_USING_IPADDRESS");
			DiscoveryUtil.getInstance();
			int SNMPTimeout =  new Integer(DiscoveryUtil.discoveryTimeOut_SNMP);
			DiscoveryUtil.getInstance();
			int SNMPRetries =  new Integer(DiscoveryUtil.discoveryRetries_SNMP);
                        int advance_timeout = -1;
                        if(totalDevicesCount>1000){
                            // Above 1000 devices the wait grows with the load per thread: 3000
                            // devices on 30 threads gives 100 × 12000 = 1,200,000 ms. The larger
                            // of this and the base is used, then capped by discoveryMaxTimeOut.
                            advance_timeout = (totalDevicesCount/threadCount) * 12000;
                        }
                        timeoutinms = (advance_timeout != -1 && advance_timeout > timeoutinms)?advance_timeout:timeoutinms;
			DiscoveryUtil.getInstance();
			int maxtimeoutinms  = new Integer(DiscoveryUtil.discoveryMaxTimeOut).intValue() * 1000;
			// A Max discovery timeout has been provided to avoid discovery of large no Of IPs
                        timeoutinms = (timeoutinms>maxtimeoutinms?maxtimeoutinms:timeoutinms);
			// Agent discovery loads no credentials, so isSNMP stays false and every host goes to
			// the non-SNMP handler.
			if(!isAgentDiscovery)
			{
			    snmpCredentials =  DiscoveryUtil.getInstance().getSnmpCredentials(selectedCredentialsList);
			    setNonSnmpCredDO(selectedCredentialsList);
			    // When any SNMP credential is selected, every host is first tried through SNMP.
			    if(snmpCredentials!=null && !snmpCredentials.isEmpty())
	        	{
	        		isSNMP = Boolean.TRUE;
	        	}
			}
	        AvailabilityUtil availabilityUtil = AvailabilityUtil.getInstance();
	        DiscoveryAPI.println("Total devices = "+totalDevicesCount+ " : Thread Count = "+threadCount+" : SNMPTimeout for a device = "+SNMPTimeout + " total discovery timeout :: "+timeoutinms);
	        DeviceCache primaryDevice=null;
	        // Every address is counted once, either by its task or here when skipped, so the
	        // counter can reach the list size.
	        for(int i=0; i< totalDevicesCount;i++)
	        {
	        	String  hostIP   = (String)devicesList.get(i);
	        	hostIP = hostIP.trim();
				//addresses ending with .0 or .255 are skipped unless configured otherwise
				if( hostIP != null &&
                    (!hostIP.endsWith(".0") || DiscoveryUtil.getInstance().addDeviceIPEnding0) &&
                    (!hostIP.endsWith(".255") || DiscoveryUtil.getInstance().addDeviceIPEnding255) )
	        	{	             
	                try
	        		{
	        			// The secondary of a high-availability pair is not discovered; only its
	        			// request is counted.
	        			primaryDevice	=	availabilityUtil.getHAPairedDevice(hostIP);
						if(primaryDevice != null){
                            DiscoveryAPI.println(1,"NetworkDiscovery.startDevicesDiscovery: High Availability Pair exist for "+hostIP+", Paired Primary device : "+primaryDevice.getDisplayName());
							incrementReqsReceived();
							continue;// skip the  request for secondary device
						}          	
	        			
	        			if(isSNMP)
	        			{
	        				DiscoveryAPI.println(4,"Network Discovery - Going to fetch the Device system details for the host IP : "+hostIP);
	        				// The task sends the SNMP request; its response is processed by an
	        				// SNMPDiscoveryResponseHandler that processSnmp schedules on this same
	        				// scheduler.
	        				discoverySchedule.scheduleTask(new SNMPRequestScheduler(hostIP,snmpCredentials,SNMPTimeout,SNMPRetries), System.currentTimeMillis());
	        			}
	        			else
	        			{
	        				DiscoveryAPI.println(4,"Network Discovery - Dicovering the non-snmp device ip : "+hostIP);
	        				discoverySchedule.scheduleTask(new NonSNMPDeviceDetailsHandler(hostIP,credentialArray), System.currentTimeMillis());
	        			}
	        		}
	        		catch(Exception x)
	        		{
	        			x.printStackTrace();
	        			// A scheduling failure counts the request so the wait loop is not held up
	        			// by it.
	        			incrementReqsReceived();
	        			continue;
	        		}
	        	}
	        	else
	        	{
	        		incrementReqsReceived();
	        	}
	        }
	        
	        // Set after scheduling; tasks may already have counted themselves, which is fine
	        // because the loop only compares totals.
	        totalRequests    = devicesList.size();
	        long discoveryStartTime = System.currentTimeMillis();
                int bulkAddLimit=250;
                int uploadedDevices=0;
	        // Polls once a second until all requests are counted or the run timeout passes; tasks
	        // still running after the timeout are not waited for.
	        while(totalRequests > noOfReqsReceived && (System.currentTimeMillis() - discoveryStartTime) < timeoutinms)
			{
			try
			{
					Thread.sleep(1000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			}  
	        
	        //if there are devices which are not responding for our SNMP Requests
	        if(devicesListClone.size() > 0)
	        {
                    // In NCM and NetFlow builds each leftover address gets a 4_FAILURE record
                    // against the profile.
                    if(!isAgentDiscovery && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)){
                        for(Object ip : devicesListClone){
                            NCMDiscoveryReportManager.getInstance().addRecordForStatusChange((String) ip, discProfileProps.getProperty("profileId"), "4_FAILURE", true);
                        }
                    }
                    DiscoveryAPI.println("********************************* Error in discovering the devices... "+devicesListClone);
	        }

	        // process with devices discovery time
	        long devicesDiscoveryTime = System.currentTimeMillis() - startTime;
	        
	        
	        DiscoveryAPI.println("Discovered Devices Size........ "+discoveredDevicesVec.size());
		
            // Both copies are taken under the vector's lock so no handler adds a device between
            // them.
            synchronized (discoveredDevicesVec) {
                // With the monitor round disabled the working copy is empty, so the monitor wait
                // loop exits at once.
                discoveredDevicesCloneVec = canProceedWithLEEPD?(Vector) discoveredDevicesVec.clone():new Vector();
                discoveredDevicesListForAvailability = (Vector) discoveredDevicesVec.clone();
            }
	        
	        
	        if(canProceedWithLEEPD){
						for (int j = 0; j < discoveredDevicesVec.size(); j++) {
			           // One monitor task per discovered device, on the same pool the device tasks
			           // used.
			           discoverySchedule.scheduleTask(new MonitorsHandler(
											(OpManagerObject) discoveredDevicesVec
									.elementAt(j)), System.currentTimeMillis());
	        		}
						}

	        // monitors addition time
	        long monitorAdditionStartTime = System.currentTimeMillis();
	        
	        long monitors_timeout  = DiscoveryUtil.getInstance().getMonitorsTimeout();
	        DiscoveryAPI.println("Monitor addition timeout in Network Devices Discovery*********"+monitors_timeout);
	        // Waits until every MonitorsHandler has removed its device or the monitor timeout
	        // passes, comparing elapsed milliseconds with the timeout.
	        while((discoveredDevicesCloneVec.isEmpty() == false || discoveredDevicesCloneVec.size() > 0) && (System.currentTimeMillis() - monitorAdditionStartTime) < monitors_timeout)
			{
			try
			{
					Thread.sleep(1000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			} 
	        
	        // This will add all the discovered devices's Monitors in a bulk
	        if(discoveredMonitorsVec.isEmpty() == false && discoveredMonitorsVec.size() > 0){
	        	// Monitors from all devices are written in one bulk call; adaptive thresholds are
	        	// then set up when the ADAPTIVETHRESHOLDS setting is "true".
	        	DiscoveryUtil.getInstance().persistMonitorsInBulk(discoveredMonitorsVec);
	        	if(OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED) != null && ((String)OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)).equalsIgnoreCase("true")){
	        		AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(discoveredDevicesVec); // This will add the new atpd's if adaptive thresholds  
	        		AdaptiveThresholdUtil.getInstance().associateAdaptiveThresholdForStatPD(discoveredDevicesVec);
	        	}
	        }
	        if(discoveredDevicesCloneVec.size() > 0)
	        {
	            // Devices still in the working copy had no monitors stored, either from an
	            // exception or because the timeout passed.
	            DiscoveryAPI.println("*****************************************Error in adding Monitors for the devices... "+discoveredDevicesCloneVec);
	        }  
                
		// Availability elements are added for every discovered device, even when monitor
		// collection was skipped.
		AvailabilityHandler.getInstance().addAvailabilityElementInBatch(discoveredDevicesListForAvailability);
		// Added devices that were waiting for approval are reported as added and then dropped from
		// the unapproved list.
		List<String> deviceDisplayNameList = ShallowDiscoveryUtil.getInstance().getDevicesDisplayName("DiscoveryUnapprovedDevices",unApprovedDevicesList);
		ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully", deviceDisplayNameList);
		ShallowDiscoveryUtil.getInstance().removeFromUnApprovedDevices(unApprovedDevicesList);
	        // monitor process time
	        long monitorProcessTime = System.currentTimeMillis() - monitorAdditionStartTime;
	        
	        DiscoveryAPI.println("Time taken to complete Network Devices Discovery*********"+devicesDiscoveryTime);
	        DiscoveryAPI.println("Time taken to complete Monitors Addition*********"+monitorProcessTime);
	        	        
	        // overall time
	        DiscoveryAPI.println("Time taken to complete Network Discovery*********"+(System.currentTimeMillis() - startTime));
			if(isVirtualDiscovery){
				// Virtual discovery passes the discovered devices to the rule engine thread.
				ScheduleDiscoveryUtil.getInstance().startRuleEngineThread(discoveredDevicesVec, null);
			}
	        // The pool is stopped and the flag cleared before logging completes; the finally block
	        // clears the flag again when an earlier step throws.
	        discoverySchedule.stopThis();
			isDiscoveryInProgress = false;
	        discNotify.doComplete(discoveredDevicesVec.size());

                // Add-device and interface messages are handled only outside NCM and NetFlow
                // builds.
                if(!NmsUtil.isNCM && !NmsUtil.isNetFlow && !NmsUtil.isNetFlowDE){
                    DiscoveryAPI.println("Network Discovery*** calling handleAddDeviceMsgs() - discovereed devices count ***"+discoveredDevicesVec.size()+" , devicesList : "+discoveredDevicesListForAvailability);
                    OpManagerUtil.getInstance().handleAddDeviceMsgs();
                    OpManagerUtil.getInstance().handleInterfaceMsgs();
                }
		}
		finally
		{
            discoveryStatus = "FINISHED";
            isDiscoveryInProgress = false;
			 // Runs even after an exception so the next run starts from empty vectors, a zero
			 // counter and default flags.
			 resetValues();
		}		
	}
        
	
        /**
         * Puts every per-run field back to its starting value, including the static WMI and CLI
         * device lists in OIDDataUtil and the thread count from scheduler settings; DiscoveryUtil
         * resets its own state too.
         */
        private void resetValues(){
            discoveredDevicesVec    = new Vector();
            discoveredDevicesCloneVec    = new Vector();
            discoveredDevicesListForAvailability = new Vector();
            discoveredMonitorsVec		= new Vector();
            noOfReqsReceived = 0;
            selectedCredentialsList = null;
            OIDDataUtil.getInstance(); //NO I18N 
			OIDDataUtil.wmiDevicesList = new ArrayList();
			OIDDataUtil.getInstance(); //NO I18N 
			OIDDataUtil.cliDevicesList = new ArrayList();
			displayNameList = new CopyOnWriteArrayList();
            nonSnmpCredDO = null;
            DiscoveryUtil.getInstance().resetValues();
            isIPv6 = false;
            discProfileProps = null;
            checkRule = false;
            logReport = false;
            skipAdd = false;
            returnProp = false;
            returnObj = false;
            isCSV = false;
            threadCount = Scheduler.getNoOfThreadsSpecified("discovery");
            isAgentDiscovery = Boolean.FALSE;
            isACIDiscovery = Boolean.FALSE;
            discoveryAddnlProps = null;
        }
        
        
    
	/**
	 * for handling the monitors addition
	 */
	class MonitorsHandler implements Runnable
	{
		/**
		 * Device whose monitors this task collects; it is the same object held in
		 * discoveredDevicesCloneVec, so remove matches it.
		 */
		ManagedObject mObj = null;
		
		public MonitorsHandler(ManagedObject mObj)
		{
			this.mObj = mObj;
		}
		
		/**
		 * If addMonitorsInBulk throws, the device stays in the working copy, the coordinator waits
		 * for it until the monitor timeout, and then lists it among the devices whose monitors
		 * failed.
		 */
		public void run()
		{
			try
			{
				//store the add result
				discoveredMonitorsVec.addElement(OIDDataUtil.getInstance().addMonitorsInBulk(mObj));

				// after the result is stored in the discoveredMonitorsVec, then
				// remove it  from the discoveredDevicesCloneVec
				discoveredDevicesCloneVec.remove(mObj);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * for fetching the system details of a device through SNMP
	 */
	class SNMPRequestScheduler implements Runnable
	{
		/**
		 * Host address, credentials, timeout and retry count for one SNMP request.
		 */
		String hostIP;
		DataObject snmpCredentials;
		int timeout;
		int retries;

		public SNMPRequestScheduler(String hostIP, DataObject snmpCredentials, int timeout, int retries)
		{
			this.hostIP = hostIP;
			this.snmpCredentials = snmpCredentials;
			this.timeout = timeout;
			this.retries = retries;
		}

		public void run()
		{
			try
			{
				// Only sends the request; the response is not handled here, and an exception is
				// only printed.
				asyncSnmp.getRequiredSystemDetails(hostIP, snmpCredentials, timeout, retries);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * for handling the  discovery process without SNMP
	 */
	class NonSNMPDeviceDetailsHandler implements Runnable
	{
		/**
		 * Replaced during run by the address the name lookup returns; the original stays in
		 * hostName for removal from devicesListClone.
		 */
		String ipAddress;
		String[] selCredentials;
		/**
		 * Carries deviceAlreadyExists into ScheduleDiscoveryUtil.checkRule for rediscovery
		 * decisions.
		 */
		Properties additionalProps;
		
		public NonSNMPDeviceDetailsHandler(String ipAddr,String[] credArray)
		{
			this.ipAddress    =		ipAddr;
			this.selCredentials		=		credArray;
			additionalProps			=		new Properties();
		}
		
		/**
		 * Pings the host, resolves its names, and either adds a new object, updates an existing
		 * one, or applies the rediscovery rule for an unreachable existing device. Every path ends
		 * by counting the request, either in the early returns or in the steps after the main
		 * branch.
		 */
		public void run()
		{
			boolean pingTest=false;
			boolean add2DListFlag = true;
           	// IPv6 hosts use OpManagerPing with exceptions printed; IPv4 hosts use Ping with a
           	// second argument of 0; agent hosts are assumed reachable.
           	if(!isAgentDiscovery)
			{
            	if(isIPv6)
            	{
            		try {
            			pingTest = OpManagerPing.ping(ipAddress);
            		}
            		catch(Exception x)
            		{
            			x.printStackTrace();
            		}
            	}else{
            	    pingTest = Ping.ping(ipAddress,0);
            	}
			}else{
				pingTest=true;
			}
			
            String hostName = ipAddress;
            Properties devPropsVIAAgent = new Properties();
			DiscoveryUtil disUtil = DiscoveryUtil.getInstance();
			// Agent details are stored in the profile under the host's IP address.
			if(isAgentDiscovery && discProfileProps.containsKey(ipAddress))
				devPropsVIAAgent=(Properties)discProfileProps.get(ipAddress);
            
            //get the device details from DNS lookup or from the agent
            Properties deviceProps=isIPv6?new Properties():isAgentDiscovery?disUtil.getDeviceNameAndDisplayNameVIAAgent(devPropsVIAAgent.getProperty("DisplayName"),devPropsVIAAgent.getProperty("DnsName")):disUtil.getDeviceNameAndDisplayName(null,ipAddress);
            String deviceName=deviceProps.getProperty("DeviceName", ipAddress);
            String displayName=deviceProps.getProperty("DisplayName", ipAddress);
            ipAddress=deviceProps.getProperty("ipAddress", ipAddress);
            
            List<String> exNodes = new ArrayList();
            exNodes.add(ipAddress);
            exNodes.add(deviceName.toLowerCase());
            // Any external-node object with this address or name is deleted before the device is
            // added as a normal node.
            DiscoveryUtil.getInstance().deleteExternalObjectMO(exNodes, true); // No I18N

            DiscoveryAPI.println("NetworkDiscovery :: ping Test for the device "+deviceName+" is "+pingTest);
            
            // An empty discovery type when there is no profile, so the ExistingDevices check
            // cannot match.
            String discoveryType = discProfileProps != null ? discProfileProps.getProperty("discoveryType") : "";

            String domainName = NetWatchUtil.getDomainName("");
			// The object name is generated from the device name, qualified with the domain and
			// lower-cased, so lookups by name must use lower case.
			String opmObjName = DiscoveryUtil.getInstance().generateMOName(deviceName, new Properties());
			opmObjName = NetWatchUtil.getRealName(opmObjName, domainName);
			opmObjName = opmObjName.toLowerCase();
            // A host is processed when it answered ping; when it is an unreachable CSV entry and
            // discNonPingCSV is on outside an ExistingDevices run; when it is a recognised
            // external node; during ACI discovery; or when NCM-to-OpManager sync allows its
            // address.
            if(pingTest || (isCSV && !pingTest && DiscoveryUtil.getInstance().discNonPingCSV && !"ExistingDevices".equalsIgnoreCase(discoveryType)) ||  // No I18N
                    (DiscoveryUtil.discoverExternalNode && DiscoveryUtil.isExternalNode(deviceName)) ||  //No i18N
                    isACIDiscovery || DiscoveryUtil.isNcmOpmSyncAllowed(ipAddress)){

				Node node = new Node(opmObjName, ipAddress, networkMask, domainName);
				
				node.setDnsName(deviceName.toLowerCase());
				// Base properties for the node come from the filter list and are copied onto the
				// new object below.
				ManagedObject mgObj = DBServer.filterList.getMOProperties(node);
                OpManagerObject opmObj = new OpManagerObject();
                try {

					opmObj.setName(opmObjName);
					opmObj.setCategory("Unknown");
					opmObj.setDisplayName(displayName);
					opmObj.setUserProperty("speedyDiscovery", "true");
					opmObj.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
					opmObj.setTester("usertest");
					opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
					opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
					opmObj.setProperties(mgObj.getProperties());
					opmObj.setPollUsingIPAddress(pollUsingIPAddress);
					
					//Setting the pollInterval
					int pollingInterval = DiscoveryUtil.getInstance().getPollingInterval(opmObj.getName(), opmObj.getType(), opmObj.getCategory());
					opmObj.setPollInterval(pollingInterval);
					
		            if(isIPv6){
		            	opmObj.setIsIpv6(true);
		            }
                    
                    // In NCM, NetFlow and OpUtils builds the device is added unmanaged.
                    if (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOpUtils) {
                        opmObj.setManaged(false);
					}

                    if (!skipAdd) {
                        // Existence is checked by DNS name, address and, with unique system names,
                        // display name.
                        boolean deviceAlreadyExists = isExist(deviceName.toLowerCase(), ipAddress, displayName);
                        additionalProps.put("deviceAlreadyExists", deviceAlreadyExists);
						if(isAgentDiscovery)
						{
							opmObj.setAgentType("MON-AGENT");
							opmObj.setTester("usertest");
							opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
							String agentKey = devPropsVIAAgent.getProperty("agentKey");
							opmObj.setUserProperty("agentKey", agentKey);
							opmObj.setUserProperty("ramSize_Agent", devPropsVIAAgent.getProperty("ramSize"));
							opmObj.setUserProperty("diskSize_Agent", devPropsVIAAgent.getProperty("diskSize"));
							// An agent that reports an existing device name is treated as existing
							// even when isExist found nothing.
							if(!deviceAlreadyExists && devPropsVIAAgent.containsKey("existDevName")){
								deviceAlreadyExists=Boolean.TRUE;
							}
							if (!deviceAlreadyExists) {
								// The MO row is written before addObject so the object carries its
								// MO ID; the ID also goes into the WMI device list.
								long moID = MODBUtil.getInstance().addMODetails(opmObj);
								opmObj.setMoID(moID);
                                OIDDataUtil.getInstance();
                                OIDDataUtil.wmiDevicesList.add(new Long(moID));
								opmObj.setUserProperty("isAgentDevice", "Yes");
							}
							String osType = devPropsVIAAgent.getProperty("OSTYPE");
							String isDomainController = devPropsVIAAgent.getProperty("isAD");
							String exchangeVersion = devPropsVIAAgent.getProperty("xchgServer", "NONE");
							//updating os type here..
							if(osType!=null)
							{ 
								//For AD devices
								//if isAD is YES and if DomainController category is present then set it into MO_INFO
								//So after addDevices this device will directly move to DomainController Category
								try{
									// An AD agent device goes straight to DomainController when
									// that category exists; a non-numeric exchange version is
									// caught and printed.
									if(isDomainController!=null && isDomainController.equals("YES") && CategoryHandler.getInstance().isCategoryPresent("DomainController"))
										opmObj.setUserProperty("DefCategory", "DomainController");
									// XChange server usage string
									if(exchangeVersion!=null && !"".equals(exchangeVersion.trim()) && !"NONE".equalsIgnoreCase(exchangeVersion))
										opmObj.setExchangeVersion(Integer.valueOf(exchangeVersion));
								}catch(Exception ee){ee.printStackTrace();}
								// The agent's OS type becomes both the device type and the OS.
								opmObj.setType(osType);
								opmObj.setOS(osType); 
							}
						}
						else
						{
							// New non-agent devices get an MO row, a DeviceReachable of "no" when
							// they are unreachable CSV entries, credential mappings when non-SNMP
							// credentials exist, and a default interface.
							if (!deviceAlreadyExists) {
	                            if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
	                                opmObj.setUserProperty("profileId", discProfileProps.getProperty("profileId"));
								long moID =  MODBUtil.getInstance().addMODetails(opmObj);
	                            if(isCSV && !pingTest){
	                                opmObj.setUserProperty("DeviceReachable", "no");
	                            }
								opmObj.setMoID(moID);
								if (nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty()) {
										disUtil.addCredentialToMOMappings(ipAddress, nonSnmpCredDO, opmObj, moID);
								}
								disUtil.addDefaultInterface(opmObj.getName(), ipAddress, networkMask,domainName);
							}else if (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
	                                NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, discProfileProps.getProperty("profileId"), "2_DEVICE_ALREADY_EXISTS", true);
	                        }
							// During an automatic local network scan, stored scan properties
							// supply category and type; Desktop devices and those left
							// Unknown/Unknown are dropped and their request counted before
							// returning.
							if (AutoDiscovery.isAutoScanOfLocalNtwrk && ("Unknown".equalsIgnoreCase(opmObj.getType()))) {
								Properties prop = (Properties) AutoDiscovery.propertyList.get(ipAddress);
								if (prop != null) {
									opmObj.setCategory((String) prop.get("Category"));
									String deviceType = "Unknown".equalsIgnoreCase(opmObj.getType()) ? ((String) prop.get("DeviceType")) : opmObj.getType();
									ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(displayName, deviceType, opmObj);

									if (opmObj.getCategory().equalsIgnoreCase("Desktop")
											|| (opmObj.getCategory().equalsIgnoreCase("Unknown") && opmObj.getType().equalsIgnoreCase("Unknown"))) {
										incrementReqsReceived();
										return;
									} else {

										opmObj.setUserProperty("DEVICE_AUTO_DISCOVERED", "yes");
									}
								}
							}
						}

					// A known type maps to its category, except that a DomainController default
					// category is kept and passed through that category's discovery filter.
					if(!"Unknown".equalsIgnoreCase(opmObj.getType())){
						String typeCate = OIDDataUtil.getInstance().getCategoryName(opmObj.getType());
						String defCategory=(String)opmObj.getProperties().get("DefCategory"); 
						if(defCategory!=null && defCategory.equalsIgnoreCase("DomainController"))
						{
							opmObj.setCategory(defCategory);
							FoundFilter discFilter = (FoundFilter)CategoryHandler.getInstance().getDiscFilter(defCategory);
							if(discFilter!=null)
								opmObj =(OpManagerObject)discFilter.filterObject(opmObj,topoAPI);
						}
						else
							opmObj.setCategory(typeCate);

						ScheduleDiscoveryUtil.getInstance().setVendor(opmObj);
					}
				// For NCM-synced addresses, NCM details are copied in and, when the address maps
				// to an NCM resource ID, an OPM-to-NCM mapping is recorded.
				if((DiscoveryUtil.isNcmOpmSyncAllowed(ipAddress))){
                                DiscoveryUtil.getInstance().syncNCMDevDetailsInOPM(opmObj, ipAddress);
                                opmObj.setUserProperty("DeviceSync_NCM", "True");
								HashMap<String, Long> rsIDvsIpAdr = RESTApiQueryUtil.getInstance().getIpMappedRsidFromIpArr(ipAddress.split(","));
								if (!(rsIDvsIpAdr.isEmpty()) && (rsIDvsIpAdr.get(ipAddress) != null)) {
									new OPMDiscoveryNotifier().addOPMToNCMMapping(opmObj.getMoID(), rsIDvsIpAdr.get(ipAddress));
								}
                        }

					if (isCSV && discProfileProps.get("csvDetailsMap")!=null && ((Map)discProfileProps.get("csvDetailsMap")).get(ipAddress) != null){
						Map detailsMap = (Map)((Map)discProfileProps.get("csvDetailsMap")).get(ipAddress);
						String csvDisplayName = (String)detailsMap.get("displayName");
						// An empty CSV display name keeps the discovered one; the CSV type is used
						// only when the discovered type is Unknown.
						displayName = csvDisplayName.equals("") ? displayName : csvDisplayName;
						String deviceType = "Unknown".equalsIgnoreCase(opmObj.getType()) ? ((String)detailsMap.get("deviceType")) : opmObj.getType();
						ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(csvDisplayName, deviceType, opmObj);
                            }
                        if (!deviceAlreadyExists) {
                            DiscoveryAPI.println("IPAddress :: "+ipAddress);
                            String result = null;
                            // A failed add rule leaves the device out of the result map and skips
                            // addObject, so result stays null and the device is not counted as
                            // discovered.
                            if (!isAgentDiscovery && checkRule && !ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps)) {
                                add2DListFlag = false;
                            } else {
                                opmObj.setDisplayName(displayName);
                                result = topoAPI.addObject(opmObj, false, false);
								DiscoveryAPI.println("Result :: "+result+"IPAddress :: "+ipAddress);
                                if (unApprovedDevices.contains(deviceName.toLowerCase()) || unApprovedDevices.contains(opmObj.getIpAddress()))
                                    unApprovedDevicesList.add(deviceName.toLowerCase());
                                ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(), true);
                                if (logReport) {
                                    ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Added Successfully", "ADD", discProfileProps);//No I18N
                                } 
                                //updating serial number via Agent Protocol
                                if (isAgentDiscovery) {
                                    HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames;
                                    boolean isItUpdateSerialNumber = CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(opmObj.getName(), "customfieldsfordevices", (String) fieldAliasNames.get("SerialNumber"));
                                    if (opmObj != null && devPropsVIAAgent.containsKey("serialNo") && isItUpdateSerialNumber) {
                                        APIUtil.getInstance().updateSerialNumberusingAgent(devPropsVIAAgent.getProperty("serialNo"), opmObj.getName(), fieldAliasNames);
                                    }
								}else if ((NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) && result != null && result.contains("Already Exists")) {
                                        NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, discProfileProps.getProperty("profileId"), "7_MULTIPLE_IP", true);
                                    }
                            }
                            DiscoveryAPI.println("Non-SNMP Device " + ipAddress + " added with Device Type " + opmObj.getType());
                            logDiscoveryStatus(ipAddress, opmObj.getType(), false, true);
                            // Only a result containing the localised success text puts the device
                            // in discoveredDevicesVec, which drives monitor collection and
                            // availability.
                            if (result != null && result.trim().indexOf(NmsUtil.GetString("Successfully Added to Database")) != -1) {
                                discoveredDevicesVec.addElement(opmObj);
                                if (AutoDiscovery.isAutoScanOfLocalNtwrk) {
									AutoDiscovery discovery = new AutoDiscovery();
									discovery.addSmartDiscoveredDevices(opmObj);
								}	
							}
						} else {
                            // The existing object is found by the stored device name when one is
                            // known, otherwise by the generated name.
                            String name = isAgentDiscovery && devPropsVIAAgent.containsKey("existDevName") ? devPropsVIAAgent.getProperty("existDevName") : disUtil.getNameOfTheDevice(deviceName.toLowerCase(), ipAddress, displayName);
							TopoObject oldMO;
							if (name != null) {
								opmObj.setName(name);
								oldMO = (TopoObject) topoAPI.getByName(name);
							} else {
								oldMO = (TopoObject) topoAPI.getByName(opmObj.getName());
							}
							opmObj.setDisplayName(displayName);
                            // Agent discovery always rediscovers; otherwise the rule check decides
                            // when rules are on, and the decision also controls whether the device
                            // enters the result map.
                            boolean doRediscover = isAgentDiscovery ? Boolean.TRUE : (checkRule ? ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps, oldMO, additionalProps) : true);
                            add2DListFlag = doRediscover;
							// SDN and Meraki controller devices are left untouched; the host is
							// removed and counted here because the return skips the common exit
							// steps.
							if(skipDeviceDiscovery((OpManagerObject)oldMO))
							{
								DiscoveryAPI.println("****Discovery skipped for "+((OpManagerObject)oldMO).getCategory()+ " - "+oldMO.getName());
								devicesListClone.remove(hostName);
								incrementReqsReceived();
								return;
							}
							if (doRediscover) {
								boolean isStorageDevice = false;
								boolean isIPMIDevice = false;
								String oldDnsName = "";

								// Devices already in an IPMI virtual type or in RAID, FCSwitch or
								// TapeLibrary are not rediscovered.
								if(oldMO instanceof OpManagerObject){
										oldDnsName = ((OpManagerObject)oldMO).getDnsName();
										String category = (String)(((OpManagerObject)oldMO).getCategory());
										String oldVtype = (String)(((OpManagerObject)oldMO).getVirtualType()); // For IPMI devices
										if(IPMIUtil.ipmiVirtualTypes.contains(oldVtype)){ // Device exists in IPMI Category need to skip the rediscovery
											DiscoveryAPI.println("****Device ("+oldMO.getName()+") already exists in IPMI category ("+category+"). So skip the rediscovery");
											isIPMIDevice = true;
										}

										if(category.equals("RAID") || category.equals("FCSwitch") || category.equals("TapeLibrary")){ // For Storage Devices
											DiscoveryAPI.println("****Device ("+oldMO.getName()+") already exists in storage category ("+category+"). So skip the rediscovery");
											isStorageDevice = true;
										}

								}


								if (oldMO != null && !isStorageDevice && !isIPMIDevice) {
									// With agent discovery or non-SNMP credentials, credential
									// mappings are refreshed for the old MO ID and the category is
									// worked out again for known types.
									if(isAgentDiscovery || (nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty())) {
										if(!isAgentDiscovery)
											disUtil.addCredentialToMOMappings(ipAddress, nonSnmpCredDO, opmObj, oldMO.getMoID());
			
										if(!"Unknown".equalsIgnoreCase(opmObj.getType())){
											String category = CategoryFinder.getInstance().checkAndGetCategory(opmObj);
											opmObj.setCategory(category);
											String defCategory = (String) opmObj.getProperties().get("DefCategory");
											if (defCategory != null && defCategory.equalsIgnoreCase("DomainController")) {
												opmObj.setCategory(defCategory);
												FoundFilter discFilter = (FoundFilter) CategoryHandler.getInstance().getDiscFilter(defCategory);
												if (discFilter != null)
													opmObj = (OpManagerObject) discFilter.filterObject(opmObj, topoAPI);
											}
										}
									}
                                    boolean isWMIPassedDevice =Boolean.FALSE;
                                    if(isAgentDiscovery)
                                    {
                                    	opmObj.setMoID(oldMO.getMoID());
                                        InventoryCollection.getInstance().performInventoryCollectionUsingAgent(opmObj);
                                        String agentDiscoverType = devPropsVIAAgent.getProperty("agentDiscoverType");
                						if(agentDiscoverType==null)
                						{
                							opmObj.setUserProperty("DISCOVER_AgentExistDevice", "true");
                							if(((OpManagerObject)oldMO).getAgentType().equals("MON-AGENT"))
                            				{
                            					opmObj.setUserProperty("DISCOVER_AgentExistDevice", "false");
                            				}
                						}else{
                							opmObj.setUserProperty("agentDiscoverType", agentDiscoverType);
                						}
                						if(devPropsVIAAgent.containsKey("ipAddressList") && devPropsVIAAgent.getProperty("ipAddressList")!=null && !devPropsVIAAgent.getProperty("ipAddressList").equals(""))//If there is change in IP than update to the new one
							                opmObj.setUserProperty("ipAddressList", devPropsVIAAgent.getProperty("ipAddressList"));
                                    }else {
                                        // A non-agent device that now passes WMI has its inventory
                                        // collected through WMI; agent devices are collected
                                        // through the agent under the old MO ID.
                                        isWMIPassedDevice = CredentialsUtil.getInstance().isWMIPassedDevice(opmObj);
                                        // inventory is collected again when the device now passes WMI
                                        if(isWMIPassedDevice){
                                            InventoryCollection.getInstance().performInventoryCollectionUsingWMI(opmObj);
                                        }
                                    }

									Properties oldProps = oldMO.getProperties();
									boolean toUpdate = false;
									// A device previously marked unreachable that now answers ping
									// is marked reachable, forcing an update.
									if(pingTest && oldProps.containsKey("DeviceReachable") && ((String)oldProps.get("DeviceReachable")).equals("no")){
										opmObj.setUserProperty("DeviceReachable", "yes");
										toUpdate = true;
									}
									Properties prop = new Properties();
									// Fills prop with oldDnsName and newDnsName when the DNS name
									// changed.
									boolean updateDns = APIUtil.getInstance().updateDeviceDnsName(opmObj,topoAPI,prop);

									// getUpdatedObject merges the changed fields into opmObj; when
									// nothing changed and reachability is the same, the device is
									// only logged as existing.
									if (getUpdatedObject(oldMO, opmObj) || toUpdate) {
										ScheduleDiscoveryUtil.getInstance().setVendor(opmObj);
										try {
											topoAPI.updateObject(opmObj,false,false);
                                            ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(),false);	
											logDiscoveryStatus(ipAddress, opmObj.getType(), false, false);
											if(updateDns){
												DevicePoller.updatePolledData(opmObj.getName(), prop.getProperty("oldDnsName"), prop.getProperty("newDnsName"));
												// Cleared once the polled data is renamed so the
												// later DNS step does not repeat it.
												updateDns = false;
											}
											if (logReport) {
                                           ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Updated Successfully", "UPDATE", discProfileProps);
                                            }
										} catch (Exception x) {
											x.printStackTrace();
										}
									} else {
										logDiscoveryStatus(ipAddress, opmObj.getType(), false, null);
									}
									
									// A DNS change not yet applied is written here, on the old
									// object when the new type is Unknown, and the polled data is
									// renamed.
									if(updateDns && pingTest){
										if(opmObj.getType().equalsIgnoreCase("Unknown")){
											((OpManagerObject) oldMO).setDnsName(prop.getProperty("newDnsName"));
											topoAPI.updateObject(oldMO);
										}else {
											topoAPI.updateObject(opmObj);	
										}
										
										DevicePoller.updatePolledData(opmObj.getName(), prop.getProperty("oldDnsName"), prop.getProperty("newDnsName"));
									}
									//For WMI/Agent protocol we can collect serialnumber. So check for the same
									try{
											HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames;
											ArrayList virtualType = VirtualizationUtil.getExcludedVTypetoFetchSerialNumber(); 	// get the excluded VirtualType to fetch the serialNumber
											boolean isItUpdateSerialNumber = CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(opmObj.getName(), "customfieldsfordevices", (String)fieldAliasNames.get("SerialNumber"));
											// Serial numbers are updated from WMI or agent data
											// only when the custom field allows it and the virtual
											// type is not excluded; errors are logged, not thrown.
											if(opmObj != null && (isWMIPassedDevice || (isAgentDiscovery && devPropsVIAAgent.containsKey("serialNo"))) && isItUpdateSerialNumber && !virtualType.contains(opmObj.getVirtualType())){ 
												if(isAgentDiscovery){
													APIUtil.getInstance().updateSerialNumberusingAgent(devPropsVIAAgent.getProperty("serialNo"),opmObj.getName(),fieldAliasNames);
												}else{
													APIUtil.getInstance().updateSerialNumberusingWMI(opmObj,opmObj.getName(),fieldAliasNames);
												}			
											} 
									}catch(Exception ex){
											OpManagerLogger.printErr(4,"Exception occured while getting serialNumber for WMI/Agent protocol for the device "+opmObj.getName(),ex);
									}
								}
                                    }
							}
                        }
                    // Rule-rejected devices are left out of the result map.
                    if (add2DListFlag) {
                        if (returnProp) {
                            discoveredObjMap.put(opmObj.getIpAddress(), opmObj.getProperties());
                        } else if (returnObj) {
                            discoveredObjMap.put(opmObj.getIpAddress(), opmObj);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
			}
            } else if (checkRule && (Boolean) discProfileProps.get("rediscoveryDeviceRule") && isExist(ipAddress, ipAddress, displayName)) {
                boolean ignoreRule = (Boolean) discProfileProps.get("ignoreRule");
                boolean doProceed = true;
                if (ignoreRule) {
				try
				{
							String name = disUtil.getNameOfTheDevice(deviceName.toLowerCase(), ipAddress, displayName);
							TopoObject oldMO;
							if (name != null) {
								oldMO = (TopoObject) topoAPI.getByName(name);
							} else {
								oldMO = (TopoObject) topoAPI.getByName(opmObjName);
					}
                        doProceed = ScheduleDiscoveryUtil.getInstance().checkIgnoreRule(oldMO, discProfileProps);
				}catch (Exception ex){
					ex.printStackTrace();
				}
                }

                if (doProceed) {
				ScheduleDiscoveryUtil.getInstance().checkRediscoveryRule4DownDevice(ipAddress, discProfileProps);
			}
            }
			// These steps run after either branch above, so the host leaves devicesListClone,
			// counts as received and is recorded as processed for the log.
			devicesListClone.remove(hostName);
			incrementReqsReceived();
			DiscoveryAPI.println("Device is not responding for SNMP requests.......... "+ipAddress);
                        if (!isAgentDiscovery && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) {
                                NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, discProfileProps.getProperty("profileId"), "4_FAILURE", true);
                        }
                        DiscoveryLogRunnable.discoveredDevIps.add(ipAddress);
		}
	}

	/**
	 * True for Meraki controllers and for devices in the SDN category; false for null and when an
	 * exception occurs.
	 */
	public boolean skipDeviceDiscovery(OpManagerObject oldMO)
	{
		try{
			if(oldMO==null){return false;}
			if((oldMO instanceof MerakiController)){
				return true;
			}
			if(!"SDN".equals(oldMO.getCategory()))
			{
				return false;
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * process the snmp response for a device
	 * @param ipAddress
	 * @param pdu
	 * @param credentialObj
	 */
	@Override
	public void processSnmp(String ipAddress,SnmpPDU pdu, Row credentialObj)
	{
		// Called while a run is active, since the handler is scheduled on that run's
		// discoverySchedule.
		DiscoveryAPI.println("Received SNMP Device Details for "+ ipAddress);
		// Processing the SNMP response in a thread
		discoverySchedule.scheduleTask(new SNMPDiscoveryResponseHandler(ipAddress,pdu,credentialObj), System.currentTimeMillis());
	}
	
	@Override
	public void addNonSnmpTempList(String hostIP)
	{
		// Gives a host to the non-SNMP handler with the run's selected credentials; like
		// processSnmp it needs the run's scheduler to exist.
		discoverySchedule.scheduleTask(new NonSNMPDeviceDetailsHandler(hostIP,selectedCredentialsList), System.currentTimeMillis());
	}
	
	/**
	 * SNMP devices in the listed network categories are passed on to other modules with the NCM
	 * and IPAM flags; in NCM and NetFlow builds other devices are recorded with status 6_UNKNOWN.
	 */
	public void notifyToOtherModules(TopoObject newMO)
	{
		OpManagerObject newOpMObj = (OpManagerObject)newMO;
		String newCat = newOpMObj.getCategory();
		DiscoveryAPI.println("Inside notify other modules");
		if(newOpMObj.getIsSNMP() && (newCat.equals("Router") || newCat.equals("Switch") || 
				newCat.equals("Firewall") || newCat.equals("LoadBalancer") ||
				newCat.equals("Unknowm")))
		{
			DiscoveryAPI.println("Notifying modules");
			OpManagerUtil.getInstance().notifyUpdateToOtherModule(newMO, DiscoveryUtil.addToNCM, DiscoveryUtil.addToIPAM);
		}
        else if ((NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE )) {
			String ipAddress = newOpMObj.getIpAddress();
			String profileId = newOpMObj.getUserProperty("profileId");
			NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, profileId, "6_UNKNOWN");
		}
	}
	
	/**
	 * for handling the  discovery process with SNMP
	 */
	class SNMPDiscoveryResponseHandler implements Runnable
	{
		SnmpPDU pdu;
		String ipAddress;
		Row credentialObj = null;
		/**
		 * Carries deviceAlreadyExists into the rule checks and into the rollback decision when
		 * adding fails.
		 */
		Properties additionalProps = null;
		
		public SNMPDiscoveryResponseHandler(String ipAddress,SnmpPDU pdu, Row credentialObj)
		{
			this.pdu    =		pdu;
			this.ipAddress		=		ipAddress;
			this.credentialObj = credentialObj;
			additionalProps	= new Properties();
			
		}
		
		/**
		 *  To get the parent metwork for the given IP
		 */
		public String getParentNetwork(String ipAddress,String netmask)
                {
                    String[] ipBits    =       ipAddress.split("\\.");
                    String[] netmaskBits       =       netmask.split("\\.");
                    int[] parentNetBits    =       new int[4];
					for(int i=0;i<4;i++)
                    {
                        parentNetBits[i]    =       Integer.parseInt(ipBits[i]) & 
                                                Integer.parseInt(netmaskBits[i]);
                    }
                         return parentNetBits[0]+"."+parentNetBits[1]+"."+
                            parentNetBits[2]+"."+parentNetBits[3];
                }
		
        /**
         * Builds a device from the SNMP response, then either adds it with its MO row, credential
         * map and default interface, or merges changes into the existing object. Any return inside
         * the outer try still counts the request through the finally block, but skips recording
         * the address for the log.
         */
        @SuppressWarnings("unchecked")
		public void run()
        {
			// process each snmp response also inside a thread
            boolean add2DListFlag = true;
			try
			{
                boolean pingTest = false;
                if(isIPv6)
                {
                	try {
                		pingTest = OpManagerPing.ping(ipAddress);
                	}
                	catch(Exception x)
                	{
                		x.printStackTrace();
                	}
                }else{
                    pingTest = Ping.ping(ipAddress,0);
                }
                DiscoveryAPI.println("Starting to process SNMP Response for the Device " +ipAddress);
				
				String hostName = ipAddress;
	        	//get the device details from DNS lookup
	        	
				Properties deviceNameProps = DiscoveryUtil.getInstance().
						getDeviceNameAndDisplayName(pdu,ipAddress);
				// device name
				String deviceName   = deviceNameProps.getProperty("DeviceName", ipAddress);
				String displayName  = deviceNameProps.getProperty("DisplayName", ipAddress);
				
                String domainName = NetWatchUtil.getDomainName("");
                ipAddress = isIPv6 ? ipAddress : deviceNameProps.getProperty("ipAddress", ipAddress);
				
                List<String> exNodes = new ArrayList();
                exNodes.add(ipAddress);
                exNodes.add(deviceName.toLowerCase());
                DiscoveryUtil.getInstance().deleteExternalObjectMO(exNodes, true); // No I18N
				
                // ID of the credential that answered, stored in the SNMP credential map for the
                // device.
                Long credId = (Long)credentialObj.getOriginalValue("CREDENTIALID");
				// The first four PDU variables are read by position as description, object ID,
				// name and forwarding flag; a description longer than 500 characters is cut to
				// 498.
				String sysDescr = pdu.getVariable(0).toString();
				if(sysDescr.length()>500)
					sysDescr=sysDescr.substring(0,498);
				String sysOID   = pdu.getVariable(1).toString();
				String sysName  = pdu.getVariable(2).toString();
				String ipForwardFlag    =   pdu.getVariable(3).toString();
	            String type = DiscoveryUtil.getInstance().getDeviceType(ipAddress, 
	            				sysOID, sysDescr, pdu.getVersion(),credentialObj);
				String opmObjName = DiscoveryUtil.getInstance().generateMOName(deviceName, new Properties());
				
                opmObjName = NetWatchUtil.getRealName(opmObjName, domainName);
				opmObjName = opmObjName.toLowerCase();
                Properties deviceProps = new Properties();
                deviceProps.setProperty("name", opmObjName);
                deviceProps.setProperty("ipAddress", ipAddress);
                deviceProps.setProperty("sysDescr", sysDescr);
                deviceProps.setProperty("sysName", sysName);
                deviceProps.setProperty("sysOID", sysOID);
                deviceProps.setProperty("isSNMP", "true");
				deviceProps.setProperty("isIpv6", isIPv6+"");
				deviceProps.setProperty("hostNetmask", networkMask);
				deviceProps.setProperty("netmask",networkMask);
				deviceProps.setProperty("type", type);
				deviceProps.setProperty("dnsName", deviceName.toLowerCase());
				deviceProps.setProperty("statusPollEnabled", "false");
				deviceProps.setProperty("displayName", displayName);
				// A forwarding value of "1" marks the device as a router.
				if(ipForwardFlag.equals("1"))
	            {
	                deviceProps.setProperty("isRouter", "true");
	            }
				// The port is cast as Integer for version 3 credentials and as Long otherwise,
				// matching the value types the two credential rows hold.
				if(pdu.getVersion() == 3){
	            	deviceProps.setProperty("snmpport", ((Integer)credentialObj.getOriginalValue("PORT")).toString());
	            }else{
	            	deviceProps.setProperty("snmpport", ((Long)credentialObj.getOriginalValue("PORT")).toString());
	            }
				deviceProps.setProperty("snmpTimeout", credentialObj.getOriginalValue("TIMEOUT").toString());
				deviceProps.setProperty("snmpRetries", credentialObj.getOriginalValue("RETRIES").toString());
                if(pdu.getVersion() == 3)
                {
                    deviceProps.setProperty("version", "v3");
                    deviceProps.setProperty("userName", (String)credentialObj.getOriginalValue("USERNAME"));
                    deviceProps.setProperty("contextName", (String)credentialObj.getOriginalValue("CONTEXTNAME"));
                }    else {
                    // Version 0 maps to v1 and any value other than 0 or 3 to v2; v3 devices store
                    // user and context names instead of communities.
                    if (pdu.getVersion() == 0) {
                        deviceProps.setProperty("version", "v1");
                    } else {
                        deviceProps.setProperty("version", "v2");
                    }

                    deviceProps.setProperty("community", (String)credentialObj.getOriginalValue("READCOMMUNITY"));
                    deviceProps.setProperty("writeCommunity", (String)credentialObj.getOriginalValue("WRITECOMMUNITY"));
                }
                OpManagerObject opmObj = new OpManagerObject();
				try
				{	
					// Local snapshot, separate from the field the non-SNMP handler uses.
					List unApprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
                    opmObj.setName(opmObjName);
                    opmObj.setType(type);
					opmObj.setProperties(deviceProps);
	                // An unrecognised type with forwarding on is filed as Router without
	                // consulting CategoryFinder.
	                if(ipForwardFlag.equals("1") && type.equalsIgnoreCase("Unknown")) {
	            	   opmObj.setCategory("Router");
	                }else{                    
	                  opmObj.setCategory(CategoryFinder.getInstance().checkAndGetCategory(opmObj));
	                }

					String category = opmObj.getCategory();
                    //Setting the polling interval
                    int pollingInterval = DiscoveryUtil.getInstance().getPollingInterval(opmObj.getName(), opmObj.getType(), opmObj.getCategory());
                    opmObj.setPollInterval(pollingInterval);
					opmObj.setUserProperty("speedyDiscovery", "true");
                    opmObj.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
                    opmObj.setTester("usertest");
                    opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
					opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
					// Added the poll using ipaddress/dnsname property
					opmObj.setPollUsingIPAddress(pollUsingIPAddress);
                    if (isIPv6) {
                        opmObj.setIsIpv6(true);
                    }
                    if (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOpUtils) {
                        opmObj.setManaged(false);
					}
                    if (!skipAdd) {
                        boolean deviceAlreadyExists = isExist(deviceName.toLowerCase(), ipAddress, displayName);
                        additionalProps.put("deviceAlreadyExists", deviceAlreadyExists);
                        if(!deviceAlreadyExists)
 						{                            
                            if (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
                                opmObj.setUserProperty("profileId", discProfileProps.getProperty("profileId"));
                            }
							long moID =  MODBUtil.getInstance().addMODetails(opmObj);
							opmObj.setMoID(moID);
                            // Add its credential associations in the CredentialMap
                            DiscoveryUtil.getInstance().clearCredentialMap("SNMPCredentialMap", moID);
                            DiscoveryUtil.getInstance().addToSNMPCredentialMap(moID, credId);
                            if(pdu.getVersion() == 3){
                                OPMSNMPUtils.manageV3Tables(ipAddress, moID);
                            }
 							// Server, Desktop, DomainController and Unknown devices also get
 							// non-SNMP credential mappings when such credentials were selected.
 							if((category.equals("Server") || category.equals("Desktop") || category.equals("DomainController") || category.equals("Unknown")) &&
 									(nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty())){
 								DiscoveryUtil.getInstance().addCredentialToMOMappings(ipAddress, nonSnmpCredDO, opmObj, moID);
 							}
							DiscoveryUtil.getInstance().addDefaultInterface(opmObj.getName(), ipAddress,networkMask,domainName);
						}else if (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
							NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, discProfileProps.getProperty("profileId"), "2_DEVICE_ALREADY_EXISTS", true);
						}
                        // NCM-synced addresses stay unmanaged unless NCM manages them, and are
                        // removed from the pending NCM device list.
                        if((DiscoveryUtil.isNcmOpmSyncAllowed(ipAddress))){
                            if(!RESTApiQueryUtil.getInstance().isIpManagedInNCM(ipAddress)){
								opmObj.setManaged(false);
                            }
                            opmObj.setUserProperty("DeviceSync_NCM", "True");
                            DiscoveryUtil.ncmDeviceList.remove(ipAddress);
                        }
                        FoundFilter discFilter =(FoundFilter) CategoryHandler.getInstance().getDiscFilter(category);
                        String name = DiscoveryUtil.getInstance().getNameOfTheDevice(deviceName.toLowerCase(), ipAddress, displayName);
                        TopoObject oldMO;
                        if(name != null){
                            opmObj.setName(name);
                            oldMO = (TopoObject) topoAPI.getByName(name);            
                        }else{
                            oldMO = (TopoObject) topoAPI.getByName(opmObj.getName());
                        }
                        opmObj.setDisplayName(displayName);
						// SDN and Meraki controller devices are skipped; the finally block counts
						// the request.
						if(skipDeviceDiscovery((OpManagerObject)oldMO))
						{
							DiscoveryAPI.println("****Discovery skipped for "+((OpManagerObject)oldMO).getCategory()+ " - "+oldMO.getName());
							devicesListClone.remove(hostName);
							return;
						}
                        // Existing devices added as WirelessLANController are left untouched.
                        if(deviceAlreadyExists && "WirelessLANController".equals(oldMO.getUserProperty("addDeviceType"))){
                            DiscoveryAPI.println("****Discovery skipped for WirelessLANController - "+oldMO.getName());
                                    devicesListClone.remove(hostName);
                                    return;
                        }
                        // The device takes the vendor of its device type, whether or not its
                        // category has a discovery filter.
                        ScheduleDiscoveryUtil.getInstance().setVendor(opmObj);
                        if (discFilter != null) {
                            try {
                            	boolean skipObjAdd = false;
								// A failed rule, or a filter that returns null, ends processing
								// without adding the device.
								if(checkRule && !ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps, oldMO, additionalProps)){
									skipObjAdd = true;
									devicesListClone.remove(hostName);
								}else{
								    opmObj = (OpManagerObject)discFilter.filterObject(opmObj, topoAPI);
								}
                                if (opmObj == null || skipObjAdd) {
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (isCSV && discProfileProps.get("csvDetailsMap")!=null && ((Map)discProfileProps.get("csvDetailsMap")).get(ipAddress) != null){
                            Map detailsMap = (Map)((Map)discProfileProps.get("csvDetailsMap")).get(ipAddress);
                            String csvDeviceType = (String)detailsMap.get("deviceType");
							String csvDisplayName = (String)detailsMap.get("displayName");
							displayName = csvDisplayName.equals("") ? displayName : csvDisplayName;
                            csvDeviceType = "Unknown".equalsIgnoreCase(opmObj.getType()) ? csvDeviceType : opmObj.getType();
                            ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(displayName, csvDeviceType, opmObj);
                        }
                        
                        // During an automatic scan, an Unknown type is set from the SNMP type, and
                        // Desktop devices are dropped.
                        if (AutoDiscovery.isAutoScanOfLocalNtwrk && "Unknown".equalsIgnoreCase(opmObj.getType())) {
						ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(displayName, type, opmObj);
                                                if (opmObj.getCategory().equalsIgnoreCase("Desktop")) {
                                                    return;
                                                } else{
                                                    opmObj.setUserProperty("DEVICE_AUTO_DISCOVERED", "yes");
                                                }
                                        }
                        
                        if (!deviceAlreadyExists) {
                            String result = null;
                            if (checkRule && !ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps)) {
                                add2DListFlag = false;
                            } else {
                                result = topoAPI.addObject(opmObj, false, false);
														if (unApprovedDevices.contains(deviceName.toLowerCase()) || unApprovedDevices.contains(opmObj.getIpAddress()))
															unApprovedDevicesList.add(deviceName.toLowerCase());
                                ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(), true);
                                DiscoveryAPI.println("Result :: "+result+"IPAddress :: "+ipAddress);
																// A duplicate in the database keeps the device out
																// of the result map.
																if(result.contains("Already Exists in the database")){
                                
                                                                    DiscoveryAPI.println("Already Exists in the database "+ipAddress+" So Skipping the device for interface query");
																	add2DListFlag = false;
																}
                                if (logReport) {
                                    ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Added Successfully", "ADD", discProfileProps);//No I18N
                                }
                                if ((NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) && result != null && result.contains("Already Exists")) {
                                        NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, discProfileProps.getProperty("profileId"), "7_MULTIPLE_IP", true);
                                    }
                            }
                            if (result != null && result.trim().indexOf(NmsUtil.GetString("Successfully Added to Database")) != -1) {
                                discoveredDevicesVec.addElement(opmObj);
                                logDiscoveryStatus(ipAddress, opmObj.getType(), true, true);
                                if (AutoDiscovery.isAutoScanOfLocalNtwrk) {
									AutoDiscovery discovery = new AutoDiscovery();
									discovery.addSmartDiscoveredDevices(opmObj);
								}
							}
						} else {
						    Properties prop = new Properties();
                            boolean updateDns = APIUtil.getInstance().updateDeviceDnsName(opmObj, topoAPI, prop);
                            boolean isStorageDevice = false;
                            boolean isIPMIDevice = false;
                            if(oldMO instanceof OpManagerObject){
							    	String oldCategory = (String)(((OpManagerObject) oldMO).getCategory());
                                	String oldVtype = (String)(((OpManagerObject)oldMO).getVirtualType()); // For IPMI devices
								    if(IPMIUtil.ipmiVirtualTypes.contains(oldVtype)){ // Device exists in IPMI Category need to skip the rediscovery
									        DiscoveryAPI.println("****Device ("+oldMO.getName()+") already exists in IPMI category ("+category+"). So Skipping Rediscovery");
									        isIPMIDevice = true;
								    }
    							if(oldCategory.equals("RAID") || oldCategory.equals("FCSwitch") || oldCategory.equals("TapeLibrary")){ // For Storage Devices
        								DiscoveryAPI.println("****Device ("+oldMO.getName()+") already exists in storage category ("+category+"). So skip the rediscovery");
        								isStorageDevice = true;
            					}                    
		                    }
						    // A missing old object, or an old object in a storage or IPMI
						    // category, ends processing with nothing updated.
						    if (oldMO == null || isStorageDevice || isIPMIDevice) {
						        return;
						    }
								boolean doRediscover = checkRule ? ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps, oldMO, additionalProps) : true;
								add2DListFlag = doRediscover;
                                if (doRediscover) {
                                    Properties oldProps = oldMO.getProperties();
                                    boolean toUpdate = false;
                                    // An SNMP answer from a device previously marked unreachable
                                    // marks it reachable and forces an update.
                                    if (opmObj.getIsSNMP() && oldProps.containsKey("DeviceReachable") && ((String) oldProps.get("DeviceReachable")).equals("no")) {
								    opmObj.setUserProperty("DeviceReachable", "yes");
								    toUpdate = true;
								}

									if((category.equals("Server") || category.equals("Desktop") || category.equals("DomainController") || category.equals("Unknown")) &&
											(nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty())){
										DiscoveryUtil.getInstance().addCredentialToMOMappings(ipAddress, nonSnmpCredDO, (OpManagerObject)oldMO, oldMO.getMoID());
									}
                                    // On change, inventory is collected again and the old MO's
                                    // credential map is replaced with the answering credential.
                                    if (getUpdatedObject(oldMO, opmObj) || toUpdate) {
                                        ScheduleDiscoveryUtil.getInstance().setVendor(opmObj);
									InventoryCollection.getInstance().performInventoryCollection(opmObj);
									//Need to clear old credential mappings
									DiscoveryUtil.getInstance().clearCredentialMap("SNMPCredentialMap", oldMO.getMoID());
									// Add its credential associations in the CredentialMap
									DiscoveryUtil.getInstance().addToSNMPCredentialMap(oldMO.getMoID(), credId);
										String encoding    = ((OpManagerObject)oldMO).getEncoding();	   		
									// With the same character encoding the object is updated in
									// full; otherwise the system description is refreshed and the
									// object is written only when the old type was Unknown or
									// reachability changed.
									if(encoding.equals(NmsUtil.getParameter("CHAR_ENCODING")))
									{
										topoAPI.updateObject(opmObj, false,false);	
                                            ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(), false);
										if (updateDns) {
                                            DevicePoller.updatePolledData(opmObj.getName(), prop.getProperty("oldDnsName"),
                                                        prop.getProperty("newDnsName"));
											updateDns = false;
										}
										if (logReport) {
                                                ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Updated Successfully", "UPDATE", discProfileProps);//No I18N
											}
                                            logDiscoveryStatus(ipAddress, opmObj.getType(), true, false);
									}else{
                                            if (opmObj.getIsSNMP()) {
                                                OpManagerServerUtil.updateSysDescr(opmObj);
									}
                                            if (oldMO.getType().equalsIgnoreCase("Unknown") || toUpdate) {
										topoAPI.updateObject(opmObj, false, false);
                                                ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(), false);
                                                if (updateDns) {
                                                    DevicePoller.updatePolledData(opmObj.getName(), prop.getProperty("oldDnsName"),
                                                        prop.getProperty("newDnsName"));
											updateDns = false;
								}
									}
                                            if (logReport) {
                                                ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Updated Successfully", "UPDATE", discProfileProps);//No I18N
								}
                                            logDiscoveryStatus(ipAddress, opmObj.getType(), true, false);
							}
									// The stored object is read back by name so other modules are
									// notified with what was actually saved.
									TopoObject newMO = (TopoObject) topoAPI.getByName(opmObj.getName());
									notifyToOtherModules(newMO);
								} else {
										logDiscoveryStatus(ipAddress, opmObj.getType(), false, null);
								}
								// A DNS change not yet applied is written for reachable devices,
								// on the old object when the type is Unknown.
								if (updateDns && pingTest) {
                                    if (opmObj.getType().equalsIgnoreCase("Unknown")) {
											((OpManagerObject) oldMO).setDnsName(prop.getProperty("newDnsName"));
											topoAPI.updateObject(oldMO);
										} else {
											topoAPI.updateObject(opmObj);
										}
                                        DevicePoller.updatePolledData(opmObj.getName(), prop.getProperty("oldDnsName"),
                                                prop.getProperty("newDnsName"));
								}
									// MiMOMax builds also request GPS coordinates for the device.
									if("true".equals(NmsUtil.getParameter("isMiMOMaxBuild"))){
										OpManagerLogger.printLog(1, "NetworkDiscovery :: Fetch GPS coordinate initiated for "+opmObj.getName());
										CoordinatesUtil.getInstance().addDeviceInGMap(opmObj);
								}
                            }
							}
							}
				devicesListClone.remove(hostName);
				DiscoveryAPI.println("Discovered the Device "+ipAddress+" Size is "+discoveredDevicesVec.size());
				DiscoveryAPI.println("SNMP Device " + opmObj.getName() + " added with Device type " + opmObj.getType());
                // Serial numbers are updated for SNMP devices whether added or updated.
                APIUtil.getInstance().updateSerialNumberForSnmpDevices(opmObj);

				}catch(Exception ex)
                {
                    ex.printStackTrace();
                    NmsLogMgr.TOPOERR.fail("Exception in NetworkDiscovery while adding object "+opmObj.getName(),ex);
                    try
                    {
                        // On failure, a partly added new device is removed: topology object,
                        // interface row, MO row, then credential map. A device that already
                        // existed is left in place. Errors here are only printed.
                        if (!Boolean.TRUE.equals(additionalProps.get("deviceAlreadyExists"))) {
                        // Removal runs in the reverse order of creation; a failure at any step
                        // skips the remaining ones.
                        topoAPI.deleteObject(opmObj,true,true);
                        deleteDefaultInterface(opmObj.getName());
                        MODBUtil.getInstance().deleteMODetails(Long.valueOf(opmObj.getMoID()));
                        //remove the credential map unconditionally
                        DiscoveryUtil.getInstance().clearCredentialMap("SNMPCredentialMap", opmObj.getMoID());
                        }
                    }
		    catch(Exception ex1)
		    {
		        ex1.printStackTrace();
		    }
                }
                // Rule-rejected and duplicate devices are left out of the result map.
                if(add2DListFlag)
				{
                    if (returnProp) {
                        discoveredObjMap.put(opmObj.getIpAddress(), opmObj.getProperties());
                    }
                    else if (returnObj) {
                        discoveredObjMap.put(opmObj.getIpAddress(), opmObj);
                    }
				}
			}
	
			catch(Exception x)
			{
                            x.printStackTrace(); 
			}
			finally
			{
	            // the request is counted as received once its response has been processed
				incrementReqsReceived();
			}
            DiscoveryLogRunnable.discoveredDevIps.add(ipAddress);
		}
	}	
	
    /**
     * isSnmp picks the SNMP or non-SNMP label. isAdded true means added and false means updated;
     * null, or false with type Unknown, means already exists. For example, an update call with
     * type "Unknown" is logged as exists.
     */
    private void logDiscoveryStatus(String ipAddress, String type, Boolean isSnmp, Boolean isAdded) {
        HashMap logObj = new HashMap();
        String device = (isSnmp != null && isSnmp.booleanValue()) ? NmsUtil.GetString("webclient.discovery.device.snmp") : NmsUtil.GetString("webclient.discovery.device.nonsnmp");//No I18N
        String messgae = (isAdded != null && isAdded.booleanValue()) ? NmsUtil.GetString("webclient.discovery.device.added") : NmsUtil.GetString("webclient.discovery.device.updated");//No I18N
        if(isAdded == null || (!isAdded && "Unknown".equalsIgnoreCase(type))){
				messgae = NmsUtil.GetString("webclient.discovery.device.exists");//No I18N
		}
        logObj.put("title",ipAddress+" - "+device+" "+messgae+" "+type);//No I18N
        DiscoveryLogRunnable.logQueue.add(logObj);
        DiscoveryLogRunnable.discoveredDevIps.add(ipAddress);
    }
    
    /**
     * Removes the default interface row named "IF-" plus the device name that addDefaultInterface
     * creates; quotes are doubled, so "core'sw" becomes "core''sw".
     */
    private void deleteDefaultInterface(String deviceName)
    {
        try
        {
            // quotes in the name are escaped for the SQL literal
            String escapedName = deviceName == null ? null : deviceName.replace("'", "''");
            NmsUtil.relapi.execute("DELETE FROM IPADDRESS WHERE NAME='IF-"+escapedName+"'");
        }catch(Exception e1)
        {
            e1.printStackTrace();
        }
        
    }

	/**
	 * Compares the old and new objects and removes from the old property set every key whose new
	 * value should be kept, then gives the remaining old properties to newMO. Returns true when
	 * anything changed, and the caller then writes newMO back.
	 */
	private boolean getUpdatedObject(TopoObject oldMO, TopoObject newMO)
	{
		boolean update = false;
		Properties oldProps = oldMO.getProperties();
		String oldVirtualType = ((OpManagerObject)oldMO).getVirtualType();
		String newAgentType = ((OpManagerObject)newMO).getAgentType();
        
        // A changed address drops parentNet, the mask fields and isDHCP. The address itself is
        // replaced when IPADDRESS rediscovery is on and either the old device does not poll by IP,
        // or an allowed agent's address list no longer holds the old address on a non-vCenter
        // device.
        if(! oldMO.getIpAddress().equals(newMO.getIpAddress()))
		{			
			oldProps.remove("parentNet");
                    if(Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("IPADDRESS")) && 
						(newAgentType.equals("MON-AGENT") && 
						AgentConstants.isDynamicIPUpdateAllowed && 
						newMO.getUserProperty("ipAddressList")!=null && 
						!Arrays.asList(newMO.getUserProperty("ipAddressList").replace(" ","").split(",")).contains(oldMO.getIpAddress()) && 
						oldVirtualType != null && !oldVirtualType.equals("VMware-vCenter") || 
						!Boolean.valueOf(((OpManagerObject)oldMO).getPollUsingIPAddress())
                       ))    
                {   // updating the ipAddress change
					oldProps.remove("ipAddress");
				}
			oldProps.remove("netmask");
			oldProps.remove("isDHCP");
			oldProps.remove("hostNetmask");
            
            // the services associated to this interface are moved to the new address
            try
             {
            	 Properties prop = new Properties();
            	 prop.setProperty("interfaceName", newMO.getName());
                 // Services bound to this interface are retargeted at the new address; a failure
                 // is printed and the address change still counts.
                 Vector services = topoAPI.getObjectNamesWithProps(prop); //No I18N
                 if(services != null)
                 {
                	 for (Enumeration enu=services.elements(); enu.hasMoreElements();)
             	     {
                		 String serviceName = (String) enu.nextElement();
                		 InetService inetServ =(InetService)topoAPI.checkOutIfAvailable(serviceName);
             			if(inetServ ==null)continue;
             			inetServ.setTargetAddress(newMO.getIpAddress());
             			topoAPI.updateObject(inetServ, true, true);
             	     }
                 }
             }catch (Exception ex){
             	ex.printStackTrace();
             }
			update = true;
		}
                Boolean isEntityNameAsDisplayNameEnabled = Boolean.FALSE;
                if (oldVirtualType != null && (oldVirtualType.equals("VMware-Host") || oldVirtualType.equals("VMware-VM"))) {
                    isEntityNameAsDisplayNameEnabled = VirtualizationUtil.isEntityNameAsDisplayNameEnabled(((OpManagerObject) oldMO).getName());
                }
		// The SNMP fields are dropped when the new object is SNMP, or when the old one was SNMP
		// but has no stored SNMP credential; errors looking up the credential leave it null.
		if(oldMO.getIsSNMP() != newMO.getIsSNMP() || newMO.getIsSNMP())
		{
				String snmpCredential = null;
				try {
                    snmpCredential = APIDBUtil.getInstance().getSnmpCredentialName(oldMO.getMoID(), "SNMPCredentialMap");
                } catch (Exception e) {
									
				}
				if((snmpCredential == null || snmpCredential.equals("")) && oldMO.getIsSNMP() || newMO.getIsSNMP()){
					oldProps.remove("isSNMP");
					oldProps.remove("version");
					oldProps.remove("snmpport");
					oldProps.remove("community");
					oldProps.remove("writeCommunity");
					oldProps.remove("userName");
					oldProps.remove("contextName");
					oldProps.remove("sysName");
					oldProps.remove("sysDescr");
					oldProps.remove("sysOID");
					oldProps.remove("isRouter");
				update = true;
				}
		}
		// A numeric exchange version other than -1 replaces the old one.
		if (Integer.parseInt(newMO.getProperties().getProperty("exchangeVersion", "-1"))!=-1) {
			oldProps.remove("exchangeVersion");
			update = true;
		}
		if(newMO.getProperties().containsKey("DeviceReachable") && newMO.getProperties().getProperty("DeviceReachable").equals("yes")){
			oldProps.remove("DeviceReachable");
				update = true;
			}
		//Updating display name
		if(Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("DISPLAYNAME")) && 
                   !oldMO.getDisplayName().equals(newMO.getDisplayName()) && !isEntityNameAsDisplayNameEnabled ) {
                    String dispName = newMO.getDisplayName();
                    if(dispName != null && !DiscoveryUtil.getInstance().isIPAddress(dispName)){
                        oldProps.remove("displayName");
			update = true;
                }
            }

            boolean isACIChild = ACIUtil.getInstance().isSDNDT(oldMO.getType()) && ACIUtil.getInstance().getParentACI(oldMO) != null;
            // ACI child devices and Meraki categories keep their type; for others, a new type that
            // is not unknown replaces vendor, OS, type, category and poll interval when DEVICETYPE
            // rediscovery is on.
            if (!isACIChild && !MerakiConstants.MERAKI_DEVICE_CATEGORIES.contains(((OpManagerObject) oldMO).getCategory())) {
            if(Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("DEVICETYPE")) && !oldMO.getType().equals(newMO.getType()) 
			        && !newMO.getType().trim().equalsIgnoreCase("unknown"))
                {
                    oldProps.remove("vendorID");
                    oldProps.remove("OS");
                    oldProps.remove("type");
                    oldProps.remove("category");
                    oldProps.remove("pollInterval");
                update = true;
	}
		}



        String oldCategory = oldMO.getProperties().getProperty("category")!=null?oldMO.getProperties().getProperty("category"):"";
        String newCategory = newMO.getProperties().getProperty("category");
        // The category is replaced when the old one was Unknown or the new one is
        // DomainController, and they differ.
        if(("Unknown".equalsIgnoreCase(oldCategory) || "DomainController".equals(newCategory)) && !oldCategory.equals(newCategory)) {
            oldProps.remove("category");
			update = true;
		}				
	// RAM and disk size are replaced when their rediscovery settings are on and the values differ.
	if(Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("RAMSIZE")) && ((OpManagerObject)oldMO).getRamSize() != ((OpManagerObject)newMO).getRamSize())
                {
                    oldProps.remove("ramSize");
			update = true;
		}
		
	if(Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE")) && ((OpManagerObject)oldMO).getHardDiskSize() != ((OpManagerObject)newMO).getHardDiskSize())
                {
                    oldProps.remove("hardDiskSize");
			update = true;
		}
		
        // An agent type is applied when no agentDiscoverType is set or when it was MAPPING_DEVICE;
        // that property is removed from newMO as it is read.
        if (!newAgentType.equals("") && (newMO.getUserProperty("agentDiscoverType") == null 
											|| (newMO.getUserProperty("agentDiscoverType")!=null && newMO.removeUserProperty("agentDiscoverType").equals("MAPPING_DEVICE")) ))
             {
                    oldProps.remove("agentType");
                    oldProps.remove("tester");
                    oldProps.remove("uClass");
			update = true;
		}
		if(update)
		{
                    // Name and DNS name are always taken from newMO when an update happens.
                    oldProps.remove("name");
                    oldProps.remove("dnsName");
			
				newMO.setProperties(oldProps);
		}
		return update;
	}
    /**
     * Returns true when a node matches the device name or address, or, with unique system names,
     * the display name, either in the run's name list or in the database.
     */
    public boolean isExist(String devName, String ipAddress, String displayName) {
        // With no name and no address the answer is false unless unique system names are on and a
        // display name is given.
        if ((devName == null || "".equals(devName.trim())) && (ipAddress == null || "".equals(ipAddress.trim()))) {
            if (!DiscoveryUtil.uniqueSysName) {
                return false;
            }
            if (displayName == null || "".equals(displayName.trim())) {
                return false;
            }
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList psStmtValues = new ArrayList();
        ArrayList psStmtValTypes = new ArrayList();
        String query = "select TopoObject.NAME from Node inner join TopoObject on Node.NAME = TopoObject.NAME";
        //Check and add displayName
        if (DiscoveryUtil.uniqueSysName) {
            // isSysNameExist also records the name, so a second device with the same display name
            // in the same run is treated as existing.
            if (isSysNameExist(displayName)) {
                DiscoveryAPI.println("DisplayName/SysName : " + displayName + " already exists hence skipping to add the device :: " + ipAddress);
                return true;
            }
            query = "Select ManagedObject.NAME from Node inner join TopoObject on Node.NAME = TopoObject.NAME inner join ManagedObject ON TopoObject.NAME = ManagedObject.NAME";
        }
        //If device name is given add it in the query
        int count = 0;
        if (devName != null && !"".equals(devName)) {
            // Name and address are matched with LIKE and joined by OR; the values are bound as
            // parameters.
            query += " where Node.DNSNAME like ?";
            count = 1;
            psStmtValues.add(devName.trim());
            psStmtValTypes.add(TopoDBUtil.STRING);
        }

		//If ipAddress is given add it in the query
        if (ipAddress != null && !"".equals(ipAddress)) {
            if (count == 1) {
                query += " OR IPADDRESS like ?";
            } else {
                query += " where IPADDRESS like ?";
                count = 1;
            }
            psStmtValues.add(ipAddress);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        if (DiscoveryUtil.uniqueSysName && displayName != null && !"".equals(displayName)) {
            query += (count == 1) ? " OR ManagedObject.DISPLAYNAME = ?" : " where ManagedObject.DISPLAYNAME = ?";
            psStmtValues.add(displayName);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        // Without unique element addresses, the query is narrowed to node rows.
        if (!DiscoveryUtil.uniqueElementIPAddress) {
            query = query.concat(" AND ISNODE='true' ");
        }
        try {
            try {
                rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
                if (rs.next()) {
                    // A single matching row is enough; an error in the query is printed and the
                    // method returns false.
                    return true;
		}
		}
            catch (Exception ex) {
                ex.printStackTrace();
		}
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return false;
	}
    
    public boolean isDeviceExist(String moName, String ipAddress) throws DataAccessException {
		// Selects ManagedObject joined with TopoObject by name, matching either the MO name or the
		// address exactly; true when any ManagedObject row comes back.
		SelectQueryImpl sq =new SelectQueryImpl(new Table("ManagedObject"));
        sq.addSelectColumn(new Column("ManagedObject","*"));
        sq.addSelectColumn(new Column("TopoObject","*"));
        sq.addJoin(new Join("ManagedObject","TopoObject",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
        Criteria crit=new Criteria(new Column("ManagedObject","NAME"),moName,QueryConstants.EQUAL);
        crit=crit.or(new Criteria(new Column("TopoObject","IPADDRESS"),ipAddress,QueryConstants.EQUAL));
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if(dObj != null && dObj.size("ManagedObject") > 0){
			return true;
		}
		return false;             
	}
	
	public void discoverVlans(List moList)
	{
	}
	
   
       /**
        * Checks and records the display name in one call: the first call with a name returns false
        * and adds it, later calls return true.
        */
       private boolean isSysNameExist(String displayName){
		if(displayNameList.contains(displayName)){
			return true;
		}else{
			displayNameList.add(displayName);
			return false;
		}
	}
       /**
        * When non-SNMP credentials exist, the Linux prompt and common credential data are loaded
        * as well; errors are printed and nonSnmpCredDO keeps whatever was assigned.
        */
       private void setNonSnmpCredDO(String[] credentialArray){
		try{
                 nonSnmpCredDO =  DiscoveryUtil.getInstance().getNonSnmpCredentials(credentialArray);
                 if(nonSnmpCredDO!= null && !nonSnmpCredDO.isEmpty()){
							DiscoveryUtil.getInstance().setLinuxPromptDO();
							DiscoveryUtil.getInstance().setCommonCredentialDO();
                  }
            }catch(Exception x){x.printStackTrace();}
		}
        
        /**
         * Turns a hex string into bytes two digits at a time, padding an odd length with a leading
         * zero: "1a2" becomes "01a2" and then {0x01, 0xA2}.
         */
        private byte[] getByteArray(String ipaddr) {
            StringBuilder buff = new StringBuilder();
            if (ipaddr.length() % 2 != 0) {
                ipaddr = "0" + ipaddr;
			}
            byte[] ipv6Addr = new byte[ipaddr.length() / 2];
            int i = 0;
            for (int j = 0; i < ipaddr.length() - 1; ++j) {
                ipv6Addr[j] = (byte) (Integer.parseInt(ipaddr.substring(i, i + 2), 16) & 0xFF);
                i += 2;
			}
			return ipv6Addr;
		}
}
