/*
 * Discovers the devices of one profile over a list of IP addresses built from the profile
 * properties, and streams what it finds to a notifier queue. initDiscovery must run first: it sets
 * profileId, isIPv6 and the rule flags, then builds the address list and calls
 * startDevicesDiscovery. startDevicesDiscovery schedules one task per host on its own thread pool
 * and blocks until every host is counted or a timeout passes. SNMP hosts are queried through
 * SnmpAsyncPing, whose replies return through processSnmp to SNMPDiscoveryResponseHandler; other
 * hosts go to NonSNMPDeviceDetailsHandler, which pings them and probes CLI/WMI credentials. Both
 * handlers report an already managed node, or store a new DiscoveredDeviceObject and queue its
 * summary, then add to the shared noOfReqsReceived counter that the wait loop and
 * DiscoveryStatusRunnable read.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.nms.util.Ping;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.me.opmanager.itomee.fw.EEWSNotifier;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Overrides the Discovery callbacks processSnmp and addNonSnmpTempList so that asynchronous SNMP
 * results are handled on this run's discoverySchedule.
 */
public class ShallowDiscovery extends Discovery{
	
	/**
	 * Number of hosts in the current list. The wait loop compares it with noOfReqsReceived,
	 * stopDiscovery sets it to 0 so that loop ends, and the status thread turns 0 into 1 before
	 * dividing.
	 */
	int totalRequests = 0;
	/**
	 * Raised only through incrementReqsReceived under reqsReceivedLock, but read without the lock
	 * by the wait loop and the status thread.
	 */
	int noOfReqsReceived = 0;
	private final Object reqsReceivedLock = new Object();
	/**
	 * The constructor replaces this start value with the scheduler's configured count for
	 * "discovery", and startDevicesDiscovery then scales and caps it.
	 */
	int threadCount = 10;
	long profileId = 0;
	/**
	 * Built with this instance, so SNMP replies come back through processSnmp.
	 */
	private SnmpAsyncPing asyncSnmp = new SnmpAsyncPing(this);
	private DiscoveryUtil discUtil = DiscoveryUtil.getInstance();
	private ShallowDiscoveryUtil shallowUtil = ShallowDiscoveryUtil.getInstance();
	/**
	 * A copy-on-write list, so pool threads can read and add at the same time;
	 * startDevicesDiscovery swaps in every existing display name when DiscoveryUtil.uniqueSysName
	 * is set.
	 */
	public List displayNameList = new CopyOnWriteArrayList(); 
	/**
	 * Hosts in this list are skipped and counted as received at once.
	 */
	public List<String> ignoredDevices = new ArrayList<>();
	
	private DiscoveryNotificationRunnable discNotifier;
	private DiscoveryStatusRunnable discStatusNotifier;
	/**
	 * The same Properties object given to the constructor. initDiscovery writes the rule flags
	 * into it, and the handlers read "csvDetailsMap" from it: a map from IP to a map holding
	 * "displayName" and "deviceType".
	 */
	private Properties discProfileProps = null;
	/**
	 * When non-empty, addToQueue(DiscoveredDeviceObject) pushes only devices whose display name,
	 * type or category contains it; already managed nodes are pushed regardless.
	 */
	private String searchText = null;
	/**
	 * True when any of the three rule flags is set; only then is ScheduleDiscoveryUtil.checkRule
	 * called for each new device.
	 */
	private boolean checkRule;
	private boolean isCSV;
	private boolean isIPv6 = false;
	/**
	 * Set by setNonSnmpCredDO; while it is null or empty, getNonSnmpProperties returns empty
	 * properties without probing.
	 */
	private DataObject nonSnmpCredDO = null;
	/**
	 * Created anew by each startDevicesDiscovery call; processSnmp and addNonSnmpTempList schedule
	 * onto it, so they must only be called after it exists.
	 */
	private Scheduler discoverySchedule;
	
	
	public ShallowDiscovery(Properties prp)
	{
		threadCount = Scheduler.getNoOfThreadsSpecified("discovery");
		this.discProfileProps = prp; 
	}
	
	public DiscoveryNotificationRunnable getDiscoveryRunnable()
	{
		return discNotifier;
	}
	
	/**
	 * Reads the profile settings and hands the address list to the IPv4 or IPv6 builder. A missing
	 * "profileId" makes Long.valueOf throw NumberFormatException, and "credentialNames" is a
	 * comma-separated list that becomes null when absent.
	 */
	public void initDiscovery(Properties prp)
	{
		Properties logProps = NmsUtil.getLogReqProps(prp);
		DiscoveryAPI.println(1,"ShallowDiscovery initiated with properties ::::"+logProps);
		
		profileId = Long.valueOf(prp.getProperty("profileId"));
		
		String credentialNames =prp.getProperty("credentialNames");
		String[] credentialArr = credentialNames == null ? null : credentialNames.split(",");
		
		String discoveryType = prp.getProperty("discoveryType");
		String ipVersion = prp.getProperty("ipVersion");
		String netmask = prp.getProperty("netmask");
		// Any ipVersion containing "6", such as "IPv6", selects the IPv6 path; null or "4" selects
		// IPv4.
		isIPv6 = (ipVersion!=null && ipVersion.contains("6"))?true:false;
		String rangeDetails = prp.getProperty("rangeDetails");
		
		boolean ignoreRule = Boolean.parseBoolean(prp.getProperty("ignoreRule","false"));
		boolean rediscoveryRule = Boolean.parseBoolean(prp.getProperty("rediscoveryDeviceRule","false"));
		boolean addRule = Boolean.parseBoolean(prp.getProperty("addRule","false"));
		checkRule = ignoreRule || rediscoveryRule || addRule;
		// The flags are stored back as Boolean objects so the rule check, which receives
		// discProfileProps, can read them.
		if(checkRule) {
			discProfileProps.put("ignoreRule", ignoreRule);
			discProfileProps.put("rediscoveryDeviceRule", rediscoveryRule);
			discProfileProps.put("addRule", addRule);
		}
		
		if(!isIPv6)
		{
			initDiscovery(discoveryType, credentialArr, rangeDetails, netmask, prp);
		}
		else //For IPV6 device.
		{
			initIPV6Discovery(discoveryType,credentialArr,rangeDetails, netmask, prp);
		}
	}
	
	private void initDiscovery(String discoveryType, String[] credentialArr, String rangeDetails, String netmask, Properties prp) {
		List deviceList = new ArrayList();
		if(discoveryType.toLowerCase().contains("singledevice")) 
		{
			// A single device uses only the FromIP of the first entry; its ToIP is ignored.
			String[] ipRangeInfo = rangeDetails.split(":");
			String ipRangeItr = ipRangeInfo[0];
			String[] rangeArr = ipRangeItr.split(",");
			String fromIP = rangeArr[0].replaceAll("FromIP=", "");
			deviceList.add(fromIP);
		}
		else if(discoveryType.toLowerCase().contains("iprange")) 
		{
			String[] ipRangeInfo = rangeDetails.split(":");
			for(String ipRangeItr:ipRangeInfo)
			{
				String[] rangeArr = ipRangeItr.split(",");
				String fromIP = rangeArr[0].replaceAll("FromIP=", "");
				String toIP = rangeArr[1].replaceAll("ToIP=", "");
				deviceList.addAll(discUtil.getDevicesIPList(fromIP.trim(), toIP.trim()));
				DiscoveryAPI.println(1,"ShallowDiscovery initiated for range fromIP::::"+fromIP+" :::: toIP::::"+toIP);
			}
		}
		else if(discoveryType.toLowerCase().contains("cidr")) 
		{
			String fromIP = rangeDetails.replaceAll("FromIP=", "");
			// netmask is replaced by what getNetMask returns for it after setNetMaskMap has run,
			// and the CIDR list is built from the base address and that value.
			setNetMaskMap();
			netmask = getNetMask(netmask);
			deviceList = discUtil.getDevicesIPListCIDR(fromIP, netmask);
		}
		else if(discoveryType.toLowerCase().contains("csv")) 
		{
			isCSV = true;
			deviceList = ScheduleDiscoveryUtil.getInstance().getCSVDevicesList(prp);
			DiscoveryAPI.println(1,"ShallowDiscovery initiated for csv deviceList::::"+deviceList);
		}
		
		else if(discoveryType.toLowerCase().contains("existingdevices"))
		{
			deviceList = ScheduleDiscoveryUtil.getInstance().getDevicesList(prp);
			DiscoveryAPI.println(1,"ShallowDiscovery initiated for existing deviceList::::"+deviceList);
		}
		else if(discoveryType.toLowerCase().contains("activedirectory"))
		{
		    deviceList = ScheduleDiscoveryUtil.getInstance().getADDeviceList(prp);
		    DiscoveryAPI.println(1,"ShallowDiscovery initiated for active directory deviceList::::"+deviceList);
		}
		startDevicesDiscovery(deviceList,credentialArr);
	}
	
	/**
	 * Here rangeDetails is split only on commas, since colons occur inside IPv6 addresses. The CSV
	 * and active directory types have no branch here, so they start with an empty list.
	 */
	private void initIPV6Discovery(String discoveryType,String[] credentialArr,String rangeDetails, String netmask, Properties prp) 
	{
		List deviceList = new ArrayList();
		if(discoveryType.toLowerCase().contains("singledevice")) 
		{
			String[] rangeArr = rangeDetails.split(",");
			String fromIP = rangeArr[0].replaceAll("FromIP=", "");
			deviceList.add(fromIP);
		}
		else if(discoveryType.toLowerCase().contains("iprange")) 
		{
			String[] rangeArr = rangeDetails.split(",");
			String fromIP = rangeArr[0].replaceAll("FromIP=", "");
			String toIP = rangeArr[1].replaceAll("ToIP=", "");
			deviceList = discUtil.getIPV6DevicesList(fromIP, toIP, netmask, true, -1);
		}
		else if(discoveryType.toLowerCase().contains("cidr")) 
		{
			String fromIP = rangeDetails.replaceAll("FromIP=", "");
			// For IPv6 CIDR the netmask is a prefix length such as "64"; a non-numeric value makes
			// parseInt throw before any discovery starts.
			int maskBit = Integer.parseInt(netmask);
			deviceList = discUtil.getIPV6DevicesList(fromIP, null, netmask, false, maskBit);
		}
		else if(discoveryType.toLowerCase().contains("existingdevices"))
		{
			deviceList = ScheduleDiscoveryUtil.getInstance().getDevicesList(prp);
			DiscoveryAPI.println(1,"ShallowDiscovery initiated for existing deviceList::::"+deviceList);
		}
		startDevicesDiscovery(deviceList,credentialArr);
	}
	
	/**
	 * Synchronized, so two runs on the same instance cannot overlap. It blocks the caller until
	 * every host is counted, the timeout passes or stopDiscovery clears totalRequests, and then
	 * always runs the cleanup in finally.
	 */
	public synchronized void startDevicesDiscovery(List devicesList,String[] credentialArray)
	{
		try
		{
			int totalDevicesCount = devicesList.size();
			
			//Calculation of thread count required for concurrent discovery			
			if(totalDevicesCount > 254)
			{
				threadCount += (totalDevicesCount/254)*10;
			}
			threadCount = threadCount > 30 ? 30 : threadCount;
			threadCount = totalDevicesCount < threadCount ? totalDevicesCount : threadCount;
			
			discoverySchedule = Scheduler.createScheduler("ShallowDiscovery_"+String.valueOf(System.currentTimeMillis()), threadCount);
			discoverySchedule.start();
			
			displayNameList = DiscoveryUtil.uniqueSysName ? discUtil.getAllExistingDisplayNameList() : displayNameList; // Adding Existing DispalyNames to the existing list,for comparing with each discovered device details.
			// The general timeout is configured in seconds and turned into milliseconds; the SNMP
			// timeout and retries are handed unchanged to each SNMPRequestScheduler.
			int timeoutinms = new Integer(DiscoveryUtil.discoveryTimeOut).intValue()*1000;
			int SNMPTimeout = new Integer(DiscoveryUtil.discoveryTimeOut_SNMP);
			int SNMPRetries = new Integer(DiscoveryUtil.discoveryRetries_SNMP);
			//Calculation of discovery timeout based on device count
			int advance_timeout = -1;
			// For example, 5000 devices on 30 threads give 5000/30 = 166 rounds times 12000 =
			// 1,992,000 ms. That value is used only when it exceeds the configured timeout, and
			// any result is capped at 3,600,000 ms.
			if( totalDevicesCount > 1000 )
			{
				advance_timeout = totalDevicesCount / threadCount * 12000; //12 seconds for each round of concurrent requests
			}
			timeoutinms = advance_timeout != -1 && advance_timeout > timeoutinms ? advance_timeout : timeoutinms;
			timeoutinms = timeoutinms > 3600000 ? 3600000 : timeoutinms;
			
			// Set before any task is scheduled, so the wait loop and the status thread never see a
			// partial total.
			totalRequests = totalDevicesCount;
			
			// The notifier must exist before tasks run, because every handler pushes results onto
			// discNotifier.logQueue.
			discNotifier = new DiscoveryNotificationRunnable();
			discNotifier.start();
			discNotifier.doStart(profileId);
			discStatusNotifier = new DiscoveryStatusRunnable();
			discStatusNotifier.start();
			
			DataObject snmpCredentials = DiscoveryUtil.getInstance().getSnmpCredentials(credentialArray);
			// A single decision for the whole run: if any SNMP credential row exists, every host
			// starts on the SNMP path; otherwise every host goes straight to the non-SNMP handler.
			boolean isSNMP = snmpCredentials == null || snmpCredentials.isEmpty() ? false : true;
			
			DiscoveryAPI.println(1,"ShallowDiscovery isSNMP ::::"+isSNMP);
			// Loaded before any task is scheduled, because both handlers call
			// getNonSnmpProperties.
			setNonSnmpCredDO(credentialArray);
			DiscoveryAPI.println(1,"Shallow Discovery has totalRequests  ::::"+totalRequests);
			ignoredDevices = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
			
			for(int i = 0; i < totalDevicesCount; i++)
			{
				String hostIP = (String)devicesList.get(i);
				hostIP = hostIP.trim();
				
				if((hostIP.endsWith(".0") && !DiscoveryUtil.getInstance().addDeviceIPEnding0) || (hostIP.endsWith(".255") && !DiscoveryUtil.getInstance().addDeviceIPEnding255) || ignoredDevices.contains(hostIP))
				 {
					 incrementReqsReceived();
					 continue;
				 }
				
				try
				{
					if(isSNMP)
					{
						discoverySchedule.scheduleTask(new SNMPRequestScheduler(hostIP, snmpCredentials,SNMPTimeout,SNMPRetries), System.currentTimeMillis());
					}
					else
					{
						discoverySchedule.scheduleTask(new NonSNMPDeviceDetailsHandler(hostIP), System.currentTimeMillis());
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					incrementReqsReceived();
				}
			}
				long discoveryStartTime = System.currentTimeMillis();
				DiscoveryAPI.println(1,"Shallow Discovery timeoutinms  ::::"+timeoutinms);
				DiscoveryAPI.println(1,"Shallow Discovery noOfReqsReceived  ::::"+noOfReqsReceived);
				// Polls once a second; tasks that are still running are not cancelled here, only
				// when the scheduler is stopped in finally.
				while(totalRequests > noOfReqsReceived && (System.currentTimeMillis()-discoveryStartTime ) < timeoutinms)
				{
					try{
						Thread.sleep(1000);
						DiscoveryAPI.println(1,"Shallow Discovery noOfReqsReceived1  ::::"+noOfReqsReceived);
					}
					catch(Exception e){
						e.printStackTrace();
					}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Ends both notifier threads, then waits in one-second steps until the notifier has
			// drained logQueue, so queued results are delivered before the scheduler stops.
			discNotifier.doComplete();
			discStatusNotifier.doComplete();
			DiscoveryAPI.println(1,"Shallow Discovery has been completed  ::::"+profileId);
			while(!discNotifier.logQueue.isEmpty())
			{
				try 
				{
					Thread.sleep(1000);
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
			discoverySchedule.stopThis();
			// The central session registered under "networkDiscovery" for this profile is removed
			// once the run ends.
			String sessionid = shallowUtil.getProfileSessionId(profileId);
			if(sessionid!=null)
			{
				EEWSNotifier.getInstance().removeCentralSessionID("networkDiscovery", sessionid);	
			}
		}
	}
	
	/**
	 * Clearing logQueue first lets the drain loop in startDevicesDiscovery finish, and setting
	 * totalRequests to 0 ends its wait loop. The devices stored for the profile are cleared as
	 * well. The parameter hides the profileId field.
	 */
	public void stopDiscovery(Long profileId) 
	{
		try {
			discNotifier.logQueue.clear();
			discNotifier.doComplete();
			discStatusNotifier.doComplete();
			totalRequests = 0;
			discoverySchedule.stopThis();
			shallowUtil.clearShallowDiscoveredDevices(profileId);
			String sessionid = shallowUtil.getProfileSessionId(profileId);
			if(sessionid!=null)
			{
				EEWSNotifier.getInstance().removeCentralSessionID("networkDiscovery", sessionid);	
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The Linux prompt data and common credentials are loaded only when non-SNMP credentials
	 * exist; getNonSnmpProperties tries Linux rows only when that prompt data is present.
	 */
	private void setNonSnmpCredDO(String[] credentialArray) 
	{
		try
		{
			nonSnmpCredDO = DiscoveryUtil.getInstance().getNonSnmpCredentials(credentialArray);
			if(nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty())
			{
				DiscoveryUtil.getInstance().setLinuxPromptDO();
				DiscoveryUtil.getInstance().setCommonCredentialDO();
			}
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
	}
	
	/**
	 * Hands each SNMP reply to the pool, so parsing and database lookups run on discovery threads
	 * rather than on the caller's thread.
	 */
	@Override
	public void processSnmp(String ipAddress,SnmpPDU pdu,Row credentialObj)
	{
		DiscoveryAPI.println(1,"ShallowDiscovery processSnmp for the device ::::"+ipAddress);
		discoverySchedule.scheduleTask(new SNMPDiscoveryResponseHandler(ipAddress, pdu, credentialObj), System.currentTimeMillis());
	}
	
	/**
	 * The Discovery callback that moves a host onto the ping and CLI/WMI path on this run's pool.
	 */
	@Override
	public void addNonSnmpTempList(String hostIP)
	{
		DiscoveryAPI.println(1,"ShallowDiscovery addNonSnmpTempList for the device ::::"+hostIP);
		discoverySchedule.scheduleTask(new NonSNMPDeviceDetailsHandler(hostIP), System.currentTimeMillis());
	}
	
	/**
	 * Turns one SNMP reply into a managed-node report or a new discovered device. The reply is
	 * read as variable 0 = sysDescr, 1 = sysOID and 2 = sysName. Every exit, early returns
	 * included, counts the host in finally.
	 */
	class SNMPDiscoveryResponseHandler implements Runnable
	{
		SnmpPDU pdu = null;
		String ipAddress = null;
		Row credentialObj = null;
		
		public SNMPDiscoveryResponseHandler(String ipAddress,SnmpPDU pdu,Row credentialObj)
		{
			this.pdu = pdu;
			this.ipAddress = ipAddress;
			this.credentialObj = credentialObj;
		}
		
		public void run()
		{
			try
			{
				DiscoveryAPI.println(1,"ShallowDiscovery SNMPDiscoveryResponseHandler for the device ::::"+ipAddress);
				Properties deviceNameProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(pdu, ipAddress);
				
				String deviceName = deviceNameProps.getProperty("DeviceName", ipAddress);
				String displayName = deviceNameProps.getProperty("DisplayName", ipAddress);
				Long credId = (Long)credentialObj.getOriginalValue("CREDENTIALID");
				String sysDescr = pdu.getVariable(0).toString();
				// A description longer than 500 characters is cut to its first 498; one of 500
				// characters or fewer is kept whole. In the same way, a sysName longer than 255
				// characters keeps its first 254.
				if(sysDescr.length()>500)
				{
					sysDescr = sysDescr.substring(0, 498);
				}
				String sysOID = pdu.getVariable(1).toString();
				String sysName = pdu.getVariable(2).toString();
				sysName = NmsUtil.removeUnwantedChars(sysName);
				if(sysName.length() > 255)
				{
					sysName = sysName.substring(0, 254);
				}
				
				// PDU version 3 maps to "v3" and 0 to "v1"; any other value, such as 1, maps to
				// "v2".
				int version = pdu.getVersion();
				String snmpVersion = "v2";
				if(version == 3)
				{
					snmpVersion = "v3";
				}
				else if(version == 0)
				{
					snmpVersion = "v1";
				}
				else
				{
					snmpVersion = "v2";
				}
				
				String deviceType = DiscoveryUtil.getInstance().getDeviceType(ipAddress, sysOID, sysDescr,pdu.getVersion(),credentialObj);
								
				
				// The lowercased real name is the DNS name that getNodeProps matches.
				String domainName = NetWatchUtil.getDomainName("");
				String opmObjName = NetWatchUtil.getRealName(deviceName, domainName);
				opmObjName= opmObjName.toLowerCase();
				
				Properties nodeProps;
				// For a CSV host with a non-empty CSV display name, that name replaces the
				// discovered one in the managed-node lookup; an empty string falls back to the
				// discovered name.
				if(isCSV && discProfileProps.get("csvDetailsMap") !=null && ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress) !=null){
					Map detailsMap = (Map) ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress);
					String csvDisplayName=(String)detailsMap.get("displayName");
					nodeProps = getNodeProps(opmObjName,ipAddress,csvDisplayName.equals("") ? displayName : csvDisplayName);
				}else
				nodeProps = getNodeProps(opmObjName,ipAddress,displayName);
				
				
				// An already managed device is only reported to the queue, and no
				// DiscoveredDeviceObject is created or stored for it.
				if(nodeProps!=null && !nodeProps.isEmpty()) //Returns only device is managed and added to OpManager.
				{
					DiscoveryAPI.println(1,"ShallowDiscovery SNMPDiscoveryResponseHandler NodeExist added to queue ::::"+ipAddress);
					addToQueue(nodeProps);
					return;
				}
				
				DiscoveredDeviceObject deviceObj = new DiscoveredDeviceObject(profileId,deviceName.toLowerCase(),ipAddress);
				
				Map vendorDetails = DevicePackageHandler.getInstance().getCategoryAndVendor(deviceType);
				String category = (String)vendorDetails.get("category");
				String vendorName = (String)vendorDetails.get("vendor");
				
				category = (category==null)?"Unknown":category;
				vendorName = (vendorName==null)?"Unknown":vendorName;
				
				// For a known type whose device package is not installed, the vendor name comes
				// from the OID filter list instead of the package.
				if(!"Unknown".equals(deviceType) && !DevicePackageHandler.getInstance().doesDevPackExist(deviceType))
				{
					vendorName=DBServer.filterList.getVendorNameFromOID(sysOID);
				}
				
				deviceObj.category=category;
				deviceObj.vendorName=vendorName;
				deviceObj.deviceType = deviceType;
				deviceObj.sysName = sysName;
				deviceObj.sysOID = sysOID;
				deviceObj.sysDesc = sysDescr;
				deviceObj.displayName = displayName;
				deviceObj.snmpCredentialID = credId;
				deviceObj.snmpVersion = snmpVersion;
				
				// Non-SNMP credentials are probed for SNMP devices too; the first one that passes
				// is recorded as the WMI or CLI credential.
				Properties props = getNonSnmpProperties(ipAddress);
				String credentialType = (String)props.get("credentialType");
				if(credentialType != null)
				{
					Long credentialID = (Long)props.get("credentialID");
					if(credentialType.equalsIgnoreCase("windows"))
					{
						deviceObj.wmiCredentialID = credentialID;
					}
					else if(credentialType.equalsIgnoreCase("linux"))
					{
						deviceObj.cliCredentialID = credentialID;
					}
				}
				// The CSV device type is used only when discovery produced "Unknown", and the raw
				// CSV display name is passed to setDeviceNameAndType even when it is empty.
				if(isCSV && discProfileProps.get("csvDetailsMap") !=null && ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress) !=null){
					Map detailsMap = (Map) ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress);
					String csvDisplayName=(String)detailsMap.get("displayName");
					displayName = csvDisplayName.equals("") ? displayName : csvDisplayName;
					deviceType = "Unknown".equalsIgnoreCase(deviceType) ? (String)detailsMap.get("deviceType") : deviceType;
					ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(csvDisplayName, deviceType, deviceObj);
				}

				// A device that fails the profile rules is neither stored nor queued, but it is
				// still counted in finally.
				if(checkRule) {
					if(!ScheduleDiscoveryUtil.getInstance().checkRule(deviceObj, discProfileProps)) {
						return;
					}
				}
				// The device is stored here first; the later unique-name check for CSV hosts
				// decides only whether it is also pushed to the queue.
				boolean addShallowObj= shallowUtil.addDeviceObject(deviceObj);
				DiscoveryAPI.println(1,"ShallowDiscovery SNMPDiscoveryResponseHandler addDeviceObject result::::"+ipAddress+" :::: "+addShallowObj);
				if(isCSV && discProfileProps.get("csvDetailsMap") !=null && ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress) !=null){
				    try {
	                    if(DiscoveryUtil.uniqueSysName){
	                        boolean isShallowObjPresent = shallowUtil.isShallowObjDisplayNamePresent(discProfileProps,displayName);
	                        if(isShallowObjPresent){
	                            DiscoveryAPI.println(1,"ShallowDiscovery SNMPDiscoveryResponseHandler Unique System Name Check : Display name '"+displayName+"' already present in shallow objects. So skipping this device ::::"+ipAddress);
	                            return;
	                        }
	                    }
	                } catch (Exception e) {
	                    DiscoveryAPI.println(1,"ShallowDiscovery SNMPDiscoveryResponseHandler error while unique sysname check for ::::"+ipAddress+" :::: "+addShallowObj);
	                    e.printStackTrace();
	                }
				}
				if(addShallowObj){
					addToQueue(deviceObj);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally{
				DiscoveryAPI.println(1,"ShallowDiscovery SNMPDiscoveryResponseHandler completed for the device ::::"+ipAddress);
				incrementReqsReceived();
			}
			
		}
	}
	
	/**
	 * Handles hosts that have no SNMP reply. IPv4 hosts are pinged with Ping.ping(ip, 0) and
	 * name-resolved, while IPv6 hosts use OpManagerPing and skip name lookup, so their device name
	 * defaults to the IP.
	 */
	class NonSNMPDeviceDetailsHandler implements Runnable
	{
		String ipAddress;
		
		public NonSNMPDeviceDetailsHandler(String ipAddr)
		{
			this.ipAddress = ipAddr;
		}
		
		public void run()
		{
			try
			{
				DiscoveryAPI.println(1,"ShallowDiscovery NonSNMPDeviceDetailsHandler for the device ::::"+ipAddress);
				String category = null;
				String deviceType = null;
				String vendorName = null;
				boolean pingTest = false;
				if(isIPv6)
				{
					pingTest = OpManagerPing.ping(ipAddress);
				}
				else
				{
					pingTest = Ping.ping(ipAddress, 0);
				}
				DiscoveryAPI.println(1,"ShallowDiscovery NonSNMPDeviceDetailsHandler pingTest for the device ::::"+ipAddress+" is ::: "+pingTest);
				Properties deviceProps = isIPv6 ? new Properties() : DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(null, ipAddress);
				
				String deviceName = deviceProps.getProperty("DeviceName", ipAddress);
				// The host is recorded if it answers the ping, if it is a CSV host and
				// discNonPingCSV is set, or if the external-node option is on and its name is
				// external. Otherwise nothing is recorded and it is only counted.
				if (pingTest || (isCSV && !pingTest && DiscoveryUtil.getInstance().discNonPingCSV) || (DiscoveryUtil.discoverExternalNode && DiscoveryUtil.isExternalNode(deviceName))) 
				{
					
					String displayName = deviceProps.getProperty("DisplayName", ipAddress);
					Properties props = getNonSnmpProperties(ipAddress);
					DiscoveryAPI.println(1,"ShallowDiscovery NonSNMPDeviceDetailsHandler props ::::"+props);
					// The probe properties may carry "type" and "isDomainController". The category
					// becomes DomainController only when the probe says "YES" and that category
					// exists.
					if (props != null && !props.isEmpty()) 
					{					
						deviceType = (String)props.get("type");
						Map vendorDetails = DevicePackageHandler.getInstance().getCategoryAndVendor(deviceType);
						category = (String)vendorDetails.get("category");
						vendorName = (String)vendorDetails.get("vendor");
						if (deviceType != null) 
						{
							String isDomainController = (String)props.get("isDomainController");
							if("YES".equalsIgnoreCase(isDomainController) && CategoryHandler.getInstance().isCategoryPresent("DomainController"))
							{
								category = "DomainController";
							}
						}
					}
					
					String domainName = NetWatchUtil.getDomainName("");
					String opmObjName = NetWatchUtil.getRealName(deviceName, domainName);
					
					deviceType = (deviceType==null)?"Unknown":deviceType;
					category = (category==null)?"Unknown":category;
					vendorName = (vendorName==null)?"Unknown":vendorName;
					
					Properties nodeProps;
					if(isCSV && discProfileProps.get("csvDetailsMap") !=null && ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress) !=null){
						Map detailsMap = (Map) ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress);
						String csvDisplayName=(String)detailsMap.get("displayName");
						nodeProps = getNodeProps(opmObjName,ipAddress,csvDisplayName.equals("") ? displayName : csvDisplayName);
					}else
					nodeProps = getNodeProps(opmObjName,ipAddress,displayName);
					
					if(nodeProps!=null && !nodeProps.isEmpty()) //Returns only device is managed and added to OpManager.
					{
						DiscoveryAPI.println(1,"ShallowDiscovery NonSNMPDeviceDetailsHandler NodeExist added to queue ::::"+ipAddress);
						addToQueue(nodeProps);
						return;
					}
					
					DiscoveredDeviceObject deviceObj = new DiscoveredDeviceObject(profileId,deviceName.toLowerCase(),ipAddress);
					deviceObj.category = category;
					deviceObj.deviceType = deviceType;
					deviceObj.vendorName = vendorName;
					deviceObj.displayName = displayName;
					
					// getNonSnmpProperties always returns a Properties object, so props is not
					// null here; when no credential passed, credentialType is null and no
					// credential ID is set.
					String credentialType = (String)props.get("credentialType");
					if(credentialType != null)
					{
						Long credentialID = (Long)props.get("credentialID");
						if(credentialType.equalsIgnoreCase("windows"))
						{
							deviceObj.wmiCredentialID = credentialID;
						}
						else if(credentialType.equalsIgnoreCase("linux"))
						{
							deviceObj.cliCredentialID = credentialID;
						}
					}
					if(isCSV && discProfileProps.get("csvDetailsMap") !=null && ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress) !=null){
						Map detailsMap = (Map) ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress);
						String csvDisplayName=(String)detailsMap.get("displayName");
						displayName = csvDisplayName.equals("") ? displayName : csvDisplayName;
						deviceType = "Unknown".equalsIgnoreCase(deviceType) ? (String)detailsMap.get("deviceType") : deviceType;
						ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(displayName, deviceType, deviceObj);
					}
					// A CSV host that did not answer the ping is still recorded, but it is marked
					// unreachable.
					if(isCSV && !pingTest)
					{
						deviceObj.deviceReachable = false;
					}
					if(checkRule) {
						if(!ScheduleDiscoveryUtil.getInstance().checkRule(deviceObj, discProfileProps)) {
							return;
						}
					}
				
					boolean addShallowObj= shallowUtil.addDeviceObject(deviceObj);
					DiscoveryAPI.println(1,"ShallowDiscovery NonSNMPDeviceDetailsHandler addDeviceObject result::::"+ipAddress+" :::: "+addShallowObj);
					if(isCSV && discProfileProps.get("csvDetailsMap") !=null && ((Map) discProfileProps.get("csvDetailsMap")).get(ipAddress) !=null){
	                    try {
	                        if(DiscoveryUtil.uniqueSysName){
	                            boolean isShallowObjPresent = shallowUtil.isShallowObjDisplayNamePresent(discProfileProps,displayName);
	                            if(isShallowObjPresent){
	                                DiscoveryAPI.println(1,"ShallowDiscovery NonSNMPDeviceDetailsHandler Unique System Name Check : Display name '"+displayName+"' already present in shallow objects. So skipping this device ::::"+ipAddress);
	                                return;
	                            }
	                        }
	                    } catch (Exception e) {
	                        DiscoveryAPI.println(1,"ShallowDiscovery NonSNMPDeviceDetailsHandler error while unique sysname check for ::::"+ipAddress+" :::: "+addShallowObj);
	                        e.printStackTrace();
	                    }
	                }
					if(addShallowObj){
						addToQueue(deviceObj);
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally{
				DiscoveryAPI.println(1,"ShallowDiscovery NonSNMPDeviceDetailsHandler completed for the device ::::"+ipAddress);
				incrementReqsReceived();
			}
		}
	}
	
	/**
	 * Resolves the vendor and vendor ID again from the device type, keeping "Unknown" and 0 when
	 * the type is unknown or the lookup returns nothing. String.contains makes the search filter
	 * case-sensitive. Each summary is built by getDataToPush with the current progress percentage.
	 */
	private void addToQueue(DiscoveredDeviceObject deviceObj) 
	{
		try
		{
			Properties objProps = new Properties();
			String vendor = "Unknown";
			Long vendorId = 0L;
			if(deviceObj.deviceType!=null && !deviceObj.deviceType.equalsIgnoreCase("Unknown"))
			{
				Map vendorDetails = DevicePackageHandler.getInstance().getCategoryAndVendor(deviceObj.deviceType);
				vendor = (String)vendorDetails.get("vendor");
				vendorId = (Long)vendorDetails.get("vendorId");
				vendor = (vendor==null)?"Unknown":vendor;
				vendorId = (vendorId==null)?0:vendorId;
			}
			Properties deviceProps = deviceObj.getProperties();
			
			if(searchText!=null && !searchText.equals("")) 
			{
				String displayName = (String) deviceProps.get("displayName");
				String type = (String) deviceProps.get("type");
				String category = (String) deviceProps.get("category");
				if(displayName.contains(searchText) || type.contains(searchText) || category.contains(searchText))
				{
					objProps.put("profileId", profileId);
					objProps.put("vendorName", vendor);
					objProps.put("vendorId", vendorId);
					objProps.put("props",deviceProps);
					Map<String, Object> discoveredDetails = shallowUtil.getDataToPush(discNotifier.discoveryPercentage, objProps);
					discNotifier.logQueue.add(discoveredDetails);
				}
			}
			else 
			{
				objProps.put("profileId", profileId);
				objProps.put("vendorName", vendor);
				objProps.put("vendorId", vendorId);
				objProps.put("props",deviceProps);
				Map<String, Object> discoveredDetails = shallowUtil.getDataToPush(discNotifier.discoveryPercentage, objProps);
				discNotifier.logQueue.add(discoveredDetails);
			}
		}
		catch(Exception ex)
		{
			DiscoveryAPI.println(1,"ShallowDiscovery exception while additing device to queue ::::"+deviceObj.name);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reports an already managed node: the vendor is the localized "existing devices" label, and
	 * vendorId -1 tells these entries apart from new devices. These entries are not filtered by
	 * searchText.
	 */
	private void addToQueue(Properties deviceObj) 
	{
		try
		{
			Properties objProps = new Properties();
			
			objProps.put("profileId", profileId);
			objProps.put("vendorName", NmsUtil.GetString("webclient.api.discovery.existing.devices"));
			objProps.put("vendorId", -1L);
			objProps.put("props",deviceObj);
			Map<String, Object> discoveredDetails = shallowUtil.getDataToPush(discNotifier.discoveryPercentage, objProps);
			discNotifier.logQueue.add(discoveredDetails);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Tries the non-SNMP credential rows in order. Linux rows are probed over CLI only when Linux
	 * prompt data is loaded; Windows rows are probed over WMI only when this server's os.name
	 * contains "windows". The first success adds credentialID and credentialType and stops the
	 * loop. The probes receive props, so whatever they fill in, such as "type", is returned too.
	 */
	public Properties getNonSnmpProperties(String ipAddress) throws DataAccessException 
	{
		Properties props = new Properties();
		if(nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty())
		{
			boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 ? true : false;		
			
			Iterator<Row> itr = nonSnmpCredDO.getRows("CredentialManager");
			while(itr.hasNext())
			{
				Row row = itr.next();
				String credType = row.get("TYPE").toString();
				Long credID = (Long)row.get("CREDENTIALID");
				boolean isCliPassed = false;
				boolean isWmiPassed = false;
				
				if(credType.equalsIgnoreCase("linux") && (discUtil.getLinuxPromptDO() != null && !discUtil.getLinuxPromptDO().isEmpty()))
				{
					isCliPassed = DiscoveryUtil.getInstance().getTypeUsingCLI(ipAddress, credID, props);
				}
				else if(isWindows && credType.equalsIgnoreCase("windows"))
				{
					isWmiPassed = DiscoveryUtil.getInstance().getTypeUsingWMI(ipAddress,credID,props);
				}
				
				if(isCliPassed || isWmiPassed)
				{
					props.put("credentialID", credID);
					props.put("credentialType", credType);
					break;
				}
			}
		}
		return props;
	}
	
	/**
	 * Only starts the asynchronous SNMP query and does not count the host itself;
	 * SNMPDiscoveryResponseHandler and NonSNMPDeviceDetailsHandler do the counting in their
	 * finally blocks.
	 */
	class SNMPRequestScheduler implements Runnable
	{
		String hostIP;
		DataObject snmpCredentials;
		int timeout,retries;
		
		public SNMPRequestScheduler(String hostIP, DataObject snmpCredentials,int timeout,int retries)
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
				asyncSnmp.getRequiredSystemDetails(hostIP, snmpCredentials, timeout, retries);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Recomputes discNotifier.discoveryPercentage every five seconds until it reaches 100 or
	 * doComplete clears status.
	 */
	class DiscoveryStatusRunnable extends Thread
	{				
		boolean status=true;
		
		public void run()
		{
			try
			{
				while(discNotifier.discoveryPercentage <= 100 && status){
					
					Thread.sleep(5*1000);
					// With a single host and nothing received yet, it waits here in one-second
					// steps before computing anything.
					while(totalRequests == 1 && noOfReqsReceived == 0 ) {
						Thread.sleep(1000); 
					}
					// Guards the division after stopDiscovery has set totalRequests to 0.
					totalRequests = totalRequests ==0 ? 1 : totalRequests;
					
					// For example, 45 of 60 received gives 75. With none received, the percentage
					// is shown as 1.
					discNotifier.discoveryPercentage = noOfReqsReceived == 0 ? 1  :noOfReqsReceived*100/totalRequests ;
					// The loop stops once every request is counted, since the percentage then
					// reaches 100.
					status = discNotifier.discoveryPercentage < 100 ? true : false;
					
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		public void doComplete()
		{
			status = false;
		}
	}
	
	/**
	 * Looks up an already managed node. The conditions are joined with OR: DNS name, IP address,
	 * and, only when uniqueSysName is set, display name. Since no wildcards are added, LIKE
	 * matches the exact values unless they contain % or _. Only the first row is used. Returns
	 * null when no row matches or the query fails.
	 */
	public Properties getNodeProps(String devName,String ipAddress,String displayName){
		Properties nodeProps = new Properties();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ArrayList psStmtValues = new ArrayList();
			ArrayList psStmtValTypes = new ArrayList();
			String query = "Select ManagedObject.NAME as moName,  "
					+ "ManagedObject.DISPLAYNAME as dispName, "
					+ "TopoObject.IPADDRESS as ipAddress,  "
					+ "ManagedObject.TYPE as type from TopoObject JOIN ManagedObject ON TopoObject.NAME = ManagedObject.NAME JOIN OpManagerObject on "
					+ " OpManagerObject.NAME = ManagedObject.NAME inner join Node on Node.NAME = ManagedObject.NAME";
			if (devName != null && !"".equals(devName.trim())) {
				query += " where Node.DNSNAME like ?";
				psStmtValues.add(devName.trim());
				psStmtValTypes.add(TopoDBUtil.STRING);
			}
			if (ipAddress != null && !"".equals(ipAddress.trim())) {
				query += (psStmtValues.size()>0)?(" OR IPADDRESS like ?"):(" where IPADDRESS like ?");
				psStmtValues.add(ipAddress.trim());
				psStmtValTypes.add(TopoDBUtil.STRING);
			}
			if(DiscoveryUtil.uniqueSysName){
			if (displayName != null && !"".equals(displayName.trim())) {
				query += (psStmtValues.size()>0)?(" OR ManagedObject.DISPLAYNAME like ?"):(" where ManagedObject.DISPLAYNAME like ?");
				psStmtValues.add(displayName.trim());
				psStmtValTypes.add(TopoDBUtil.STRING);
			}
			}
			

			// ps is still null when handed over, and the result set and statement are closed
			// together in finally.
			rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues,psStmtValTypes);
			if(rs.next()){
				String moName = rs.getString("moName");
				String dispName = rs.getString("dispName");
				String ipAddr = rs.getString("ipAddress");
				String type = rs.getString("type");
				// The name is lowercased to match the lowercased names used for
				// DiscoveredDeviceObject.
				nodeProps.put("name",moName.toLowerCase());
				nodeProps.put("displayName",dispName);
				nodeProps.put("ipAddress",ipAddr);
				nodeProps.put("deviceType",type);
			}
			else
				return null;
		} catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return nodeProps;
	}
	
	public void setSearchText(String searchText) 
	{
		this.searchText = searchText;
	}
	
	/**
	 * Handlers finish on several pool threads, and ++ is not atomic, so the increment is made
	 * under reqsReceivedLock.
	 */
	private void incrementReqsReceived()
	{
		synchronized(reqsReceivedLock)
		{
			noOfReqsReceived++;
		}
	}
	
	/**
	 * Returns true if the name is already listed; otherwise it adds the name and returns false, so
	 * the first caller claims it.
	 */
	private boolean isSysNameExist(String displayName) {
		if (displayNameList.contains(displayName)) {
			DiscoveryAPI.println(1,"DisplayName '" + displayName + "' already present");
			return true;
		}
		displayNameList.add(displayName);
		return false;
	}

	
}
