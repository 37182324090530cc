/*
 * Turns devices found by an earlier shallow scan into managed topology objects, with credentials,
 * a default interface, monitors and availability tracking. A constructor builds a bounded queue
 * and starts a fetcher thread. The fetcher drains the queue and hands each device to a scheduler
 * thread pool. Each pool task skips devices that are HA-paired or already present, then takes the
 * SNMP or the non-SNMP add path. The addToDiscoveryQueue methods fill the queue and load the SNMP
 * credential data the SNMP path reads. The flags lastActiveAt, toBeStopped, isCompleted and
 * exitThread are shared by the caller threads, the fetcher and the pool tasks.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OPMCommonTopoListener;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.discovery.NetworkDiscoveryReports;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class performs actual creation,managment and deletion of objects.
 */
public class DeviceDeepDiscovery
{
    /** The discovery schedule. */
    private Scheduler discoverySchedule;
    
    /** The device queue. */
    private BlockingQueue<DiscoveredDeviceObject> deviceQueue = null;
    
    /** The last active at. */
    private long lastActiveAt;
    
    /** The to be stopped. */
    private boolean toBeStopped;
    
    /** The is completed. */
    private boolean isCompleted = false;
    
    /** The exit thread. */
    private boolean exitThread = true;
    
    /** The topo api. */
    private TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
    
    /** The shallow util. */
    private ShallowDiscoveryUtil shallowUtil = ShallowDiscoveryUtil.getInstance();
    
    /** The reports. */
    protected NetworkDiscoveryReports reports;
    
    /** The discovered devices list. */
    private List<ManagedObject> discoveredDevicesList = new ArrayList<ManagedObject>();
    
    /** The dis profile props. */
    private Properties discProfileProps;
    
    /** The is ipv6. */
    private boolean isIpv6;
    
    /** The is csv. */
    private boolean isCSV;
    
    /** The poll using ip address. */
    private String pollUsingIPAddress = "";
    
    /** The add device to ncm. */
    private String addDeviceToNCM = (String)OpManagerServerUtil.systemSettingsProps.get("addDeviceToNCM");
    
    /** The add device to op u. */
    private String addDeviceToOpU = (String)OpManagerServerUtil.systemSettingsProps.get("addDeviceToIPAM");
    
    /** The credential do. */
    private DataObject credentialDO = null;

    /**
     * Instantiates a new device deep discovery.
     */
    public DeviceDeepDiscovery()
    {
        // No profile and a device count of 0 mean a queue capacity of 500, no reports object, and
        // a scheduler thread count taken unchanged from configuration.
        initialize(false);
    }

    /**
     * Instantiates a new device deep discovery.
     *
     * @param discProfileProps the dis profile props
     */
    public DeviceDeepDiscovery(Properties discProfileProps){        
        // The profile must be stored before initialize(true) runs, because initialize reads
        // discovery type, profile id and isIpv6 from it.
        this.discProfileProps = discProfileProps;
        // The "deviceCount" entry must hold an Integer; a missing entry makes the unboxing throw
        // NullPointerException before any thread is started.
        int devicesAvail = (int)(Integer)discProfileProps.get("deviceCount");
        initialize(true,devicesAvail);
    }

    /**
     * Instantiates a new device deep discovery.
     *
     * @param deviceCount the device count
     */
    public DeviceDeepDiscovery(int deviceCount) {
        // A non-zero deviceCount caps the scheduler threads; with no profile, reports stays null,
        // so stopDiscovery cannot dump reports for such an instance.
        initialize(false,deviceCount);
    }

    /**
     * Initialize.
     *
     * @param profileAssociated the profile associated
     */
    private void initialize(boolean profileAssociated)
    {
        // Passing 0 as the device count leaves the configured thread count uncapped.
        initialize(profileAssociated,0);
    }

    /**
     * Initialize.
     *
     * @param profileAssociated the profile associated
     * @param devicesAvailable the devices available
     */
    private void initialize(boolean profileAssociated,int devicesAvailable) {
        // The queue holds 500 devices without a profile and 3000 with one.
        int queueCapacity = 500;
        if(profileAssociated)
        {
            isCSV = "csv".equalsIgnoreCase(discProfileProps.getProperty("discoveryType"));
            // The reports object is keyed by the profile id and put into the same Properties that
            // are later passed to every logReport call.
            reports = new NetworkDiscoveryReports(Long.valueOf(discProfileProps.getProperty("profileId")));
            discProfileProps.put("reports",reports);
            queueCapacity = 3000;
        }
        // Starting the clock here makes the fetcher's 15-minute idle timeout count from
        // construction until the first device is queued.
        lastActiveAt = System.currentTimeMillis();
        exitThread = true;
        // The queue must exist before the fetcher thread starts, because the fetcher reads it at
        // once. add on this bounded queue throws IllegalStateException when it is full.
        deviceQueue = new LinkedBlockingQueue<DiscoveredDeviceObject>(queueCapacity);
        Runnable deepDiscovery = new DeepDiscoveryQueueFetcher();
        new Thread(deepDiscovery).start();
        // Example: with 10 threads configured and deviceCount 4, the pool gets 4 threads; with
        // deviceCount 0 or 12, it keeps 10.
        int noOfThreads = Scheduler.getNoOfThreadsSpecified("discovery");
        if(noOfThreads>devicesAvailable && devicesAvailable!=0)
        {
            noOfThreads = devicesAvailable;
        }
        // Boolean.valueOf yields false when "isIpv6" is absent, so IPv4 masks are used unless the
        // profile says otherwise.
        if(discProfileProps!=null)
                isIpv6 = Boolean.valueOf(discProfileProps.getProperty("isIpv6"));
        Map<String,String> settingMap = OpManagerServerUtil.getSystemSettings();
        // This value is copied onto every object created by both add paths.
        pollUsingIPAddress = settingMap.get("POLL_USING_IPADDRESS");
        // The scheduler name carries the current time in milliseconds, so separate instances get
        // separate pool names.
        discoverySchedule = Scheduler.createScheduler("DeviceDeepDiscovery_"+String.valueOf(System.currentTimeMillis()), noOfThreads);
        discoverySchedule.start();
    }

    /**
     * Adds the non snmp opm object.
     *
     * @param deviceObj the device obj
     * @return true, if successful
     */
    @SuppressWarnings("deprecation")
	public boolean addNonSNMPOpmObject(DiscoveredDeviceObject deviceObj)
    {
        // Any exception inside is printed and reported as false. True is returned even when the
        // object ended up neither added nor present.
        try
        {
            String name = deviceObj.name;
            String ipAddress = deviceObj.ipAddress;
            String displayName = deviceObj.displayName;
            String type = deviceObj.deviceType;
            // The default IPv4 mask is a /24; it is replaced below for IPv6.
            String mask = "255.255.255.0";
            String category = deviceObj.category;
            List<String> exNodes=new ArrayList<String>();
    		exNodes.add(ipAddress);
    		exNodes.add(name);
    		// External objects recorded under this IP address or name are deleted before the
    		// managed object is built.
    		DiscoveryUtil.getInstance().deleteExternalObjectMO(exNodes,true);
            
            OpManagerObject opmObj = new OpManagerObject();
            String domainName = NetWatchUtil.getDomainName("");
            // The object name is derived from the DNS name, qualified with the local domain and
            // lowercased. The same string serves as the Node name and the object name.
            String moName = DiscoveryUtil.getInstance().generateMOName(name,new Properties());
            moName = NetWatchUtil.getRealName(moName,domainName);
            moName = moName.toLowerCase();
            
			if(isIpv6) {
				// Example: "2001:db8::5" has its last colon at index 9, so the mask becomes
				// "2001:db8:" + ":0" = "2001:db8::0". An address with no colon makes substring
				// throw, and the method returns false.
				int index = ipAddress.lastIndexOf(":");
				mask = ipAddress.substring(0, index)+":0";
			}
            // The Node exists only so that the filter list can supply default properties, which
            // then seed the object.
            Node node = new Node(moName,ipAddress,mask,domainName);
            node.setDnsName(name);
            
            ManagedObject mgObj = DBServer.filterList.getMOProperties(node);
            opmObj.setName(moName);
            opmObj.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
            opmObj.setTester("usertest");
            opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
            opmObj.setProperties(mgObj.getProperties());
            if(isIpv6)
            {
                opmObj.setIsIpv6(isIpv6);
            }
            // Persisting the details yields the moID, which the credential maps below depend on,
            // so this must come first.
            long moID = MODBUtil.getInstance().addMODetails(opmObj);
            opmObj.setMoID(moID);
            opmObj.setCategory(category);
            opmObj.setType(type);
            addCredentialsMap(moID, deviceObj, opmObj, ipAddress);
            opmObj.setIsSNMP(false);
            opmObj.setDisplayName(displayName);
            opmObj.setPollUsingIPAddress(pollUsingIPAddress);
            int pollInterval = DiscoveryUtil.getInstance().getPollingInterval(moName, type, category);
            opmObj.setPollInterval(pollInterval);
            // A device the shallow scan could not reach is flagged through the user property
            // "DeviceReachable" = "no".
            if(!deviceObj.deviceReachable){
            	opmObj.setUserProperty("DeviceReachable", "no");
            }
            //to include Modeler Api types Polling
            ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(displayName,type, opmObj);
            // If the calls above leave the category as Server while the scan reported
            // DomainController, the scanned value is put back.
            if(opmObj.getCategory().equals("Server") && category.equals("DomainController")){
            	opmObj.setCategory(category);
	}
            // Only known types get the DefCategory override and a category discovery filter.
            // Unknown types go to the topology as they are.
            if (!"Unknown".equalsIgnoreCase(opmObj.getType())) {
                String defCategory = (String) opmObj.getProperties().get("DefCategory");
                if (defCategory != null && defCategory.equalsIgnoreCase("DomainController")) {
                    opmObj.setCategory(defCategory);
                    category = defCategory;
                }
                FoundFilter device = CategoryHandler.getInstance().getDiscFilter(opmObj.getCategory());
                if (device != null) {
                    device.filterObject(opmObj, this.topoAPI);
                }
            }
            String result = null;
            // The add is only attempted for keys not yet present. For an existing key, result
            // stays null.
            if(!topoAPI.isManagedObjectPresent(opmObj.getKey())){
                 opmObj.setUserProperty("speedyDiscovery", "true");
                 result = topoAPI.addObject(opmObj,false,false);
            }
            // The default interface is added whether or not this call added the object.
            DiscoveryUtil.getInstance().addDefaultInterface(opmObj.getName(), ipAddress, mask, domainName,isIpv6);
            
            DiscoveryAPI.println("Approved device : "+name + " result " + result);

            // && binds tighter than ||, so this reads as (success text found) OR (key present). A
            // device that already existed is therefore also listed, reported and passed to the
            // other modules, while addMonitors skips it because result is null.
            if(result != null && result.trim().indexOf(NmsUtil.GetString("Successfully Added to Database"))!=-1 || (topoAPI.isManagedObjectPresent(opmObj.getKey()))){
                discoveredDevicesList.add(opmObj);
                addMonitors(opmObj, result);
                if(discProfileProps!=null)
                    ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Added Successfully", "ADD", discProfileProps);
                
                DiscoveryAPI.println("Approved device : "+name + " for NCM is : " + addDeviceToNCM + " add device for OpUtils is :: " + addDeviceToOpU);
                // The two flags come from the system settings "addDeviceToNCM" and
                // "addDeviceToIPAM", read when the instance was created.
                OPMCommonTopoListener.getInstance().addDevicesToOtherModules(opmObj, addDeviceToNCM, addDeviceToOpU);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Adds the snmp opm object.
     *
     * @param deviceObj the device obj
     * @return true, if successful
     */
    @SuppressWarnings("deprecation")
	public boolean addSNMPOpmObject(DiscoveredDeviceObject deviceObj) {
        // Same contract as the non-SNMP path: exceptions give false, and anything else gives true.
        try {
            String name = deviceObj.name;
            String ipAddress = deviceObj.ipAddress;
            String displayName = deviceObj.displayName;
            String descr = deviceObj.sysDesc;
            String sysnam = deviceObj.sysName;
            String sysOid = deviceObj.sysOID;
            String type = deviceObj.deviceType;
            String category = deviceObj.category;
            String version = deviceObj.snmpVersion;
            String mask = "255.255.255.0";
			if(isIpv6) {
				int index = ipAddress.lastIndexOf(":");
				mask = ipAddress.substring(0, index)+":0";
			}
			
    		List<String> exNodes=new ArrayList<>();
    		exNodes.add(ipAddress);
    		exNodes.add(name);
    		DiscoveryUtil.getInstance().deleteExternalObjectMO(exNodes,true);
    		
            String domainName = NetWatchUtil.getDomainName("");
            String moName = DiscoveryUtil.getInstance().generateMOName(name,new Properties());
            moName = NetWatchUtil.getRealName(moName,domainName);
            moName = moName.toLowerCase();
            // Unlike the non-SNMP path, the properties are built here from the scan values rather
            // than taken from the filter list. Status polling starts disabled.
            Properties props = new Properties();
            props.setProperty("name", moName);
            props.setProperty("ipAddress", ipAddress);
            props.setProperty("sysDescr", descr);
            props.setProperty("sysName", sysnam);
            props.setProperty("sysOID", sysOid);
            props.setProperty("isSNMP","true");
            props.setProperty("isIpv6", isIpv6+"");
            props.setProperty("hostNetmask",mask);
            props.setProperty("netmask",mask);
            props.setProperty("type",type);
            props.setProperty("dnsName", name);
            props.setProperty("statusPollEnabled", "false");
            props.setProperty("displayName",displayName);
            // equalsIgnoreCase on a null category throws, and the method then returns false.
            if(category.equalsIgnoreCase("Router"))
                props.setProperty("isRouter","true");
                        
            OpManagerObject opmObj = new OpManagerObject();
            opmObj.setName(moName);
            opmObj.setType(type);
            opmObj.setCategory(category);
            opmObj.setProperties(props);
            opmObj.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
            opmObj.setTester("usertest");
            opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
            opmObj.setPollUsingIPAddress(pollUsingIPAddress);
            opmObj.setProperties(props);
            opmObj.setDisplayName(displayName);
            int pollInterval = DiscoveryUtil.getInstance().getPollingInterval(moName, type, category);
            opmObj.setPollInterval(pollInterval);
            
            // credentialDO must already have been loaded by addToDiscoveryQueue. If it is still
            // null or has no row for the credential id, getRow or its result throws and the device
            // is not added.
            if(version.equalsIgnoreCase("v3"))
            {
                Criteria snmpc = new Criteria(new Column("SNMPV3CREDENTIALDETAILS","CREDENTIALID"),Long.valueOf(deviceObj.snmpCredentialID),QueryConstants.EQUAL);
                Row snmpcomObj = credentialDO.getRow("SNMPV3CREDENTIALDETAILS",snmpc);
                // PORT is read as an Integer from the v3 table and as a Long from the v1/v2c
                // table.
                props.setProperty("snmpport", ((Integer)snmpcomObj.getOriginalValue("PORT")).toString());
                props.setProperty("userName", (String)snmpcomObj.getOriginalValue("USERNAME"));
                props.setProperty("contextName", (String)snmpcomObj.getOriginalValue("CONTEXTNAME"));
            }
            else
            {
                Criteria snmpc = new Criteria(new Column("SnmpCredentialDetails","CREDENTIALID"),Long.valueOf(deviceObj.snmpCredentialID),QueryConstants.EQUAL);
                Row snmpcomObj = credentialDO.getRow("SnmpCredentialDetails",snmpc);
                props.setProperty("snmpport", ((Long)snmpcomObj.getOriginalValue("PORT")).toString());
                props.setProperty("snmpTimeout", snmpcomObj.getOriginalValue("TIMEOUT").toString());
                props.setProperty("snmpRetries", snmpcomObj.getOriginalValue("RETRIES").toString());
                props.setProperty("community", (String)snmpcomObj.getOriginalValue("READCOMMUNITY"));
                props.setProperty("writeCommunity",(String)snmpcomObj.getOriginalValue("WRITECOMMUNITY"));
            }
            props.setProperty("version", version);
            // props is passed again after the credential fields and version are written, so the
            // object is given the completed set.
            opmObj.setProperties(props);

            if(isIpv6)
            {
                opmObj.setIsIpv6(isIpv6);
            }
            long moID = MODBUtil.getInstance().addMODetails(opmObj);
            opmObj.setMoID(moID);
            // The SNMP credential map for this moID is cleared before addCredentialsMap adds the
            // scan's credential, so the map holds only that credential.
            DiscoveryUtil.getInstance().clearCredentialMap("SNMPCredentialMap", moID);
            addCredentialsMap(moID, deviceObj, opmObj, ipAddress);
            opmObj.setIsSNMP(true);
            // The v3 tables need the moID, so they can only be handled after addMODetails.
            if(version.equalsIgnoreCase("v3"))
                OPMSNMPUtils.manageV3Tables(ipAddress, Long.valueOf(moID));
            // DefCategory is read before setDeviceNameAndType runs and applied after it, so a
            // DomainController default wins over a category that call sets.
            String defCategory = (String)opmObj.getProperties().get("DefCategory");
            //to include Modeler Api types Polling
            ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(displayName,type, opmObj);
            if(defCategory!=null && defCategory.equalsIgnoreCase("DomainController"))
            {
                opmObj.setCategory(defCategory);
                category = defCategory;
            }
            // Here the interface is added before the filter and the topology add, whereas the
            // non-SNMP path adds it afterwards.
            DiscoveryUtil.getInstance().addDefaultInterface(opmObj.getName(), ipAddress, mask, domainName,isIpv6);
            // The filter lookup runs for every type, with no "Unknown" check as in the non-SNMP
            // path.
            FoundFilter device = CategoryHandler.getInstance().getDiscFilter(opmObj.getCategory());
            if(device!=null) {
                // Vendor is set before the discovery filter runs on the object
                ScheduleDiscoveryUtil.getInstance().setVendor(opmObj);
                device.filterObject(opmObj, this.topoAPI);
            }
            
            String result = null;
            if(!topoAPI.isManagedObjectPresent(opmObj.getKey())) {
                opmObj.setUserProperty("speedyDiscovery", "true");
                result = topoAPI.addObject(opmObj,false,false);
            }
            DiscoveryAPI.println("Approved device : "+name + " result " + result);
            // Same precedence as the non-SNMP path: success text or an existing key admits the
            // device to the list, the report and the other modules.
            if(result != null  && result.trim().indexOf(NmsUtil.GetString("Successfully Added to Database"))!=-1 || (topoAPI.isManagedObjectPresent(opmObj.getKey()))) {
                discoveredDevicesList.add(opmObj);
                addMonitors(opmObj, result);
                if(discProfileProps!=null) {
                    ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Added Successfully", "ADD", discProfileProps);
                }
                DiscoveryAPI.println("Add device : "+name + " for NCM is : " + addDeviceToNCM + " add device for OpUtils is :: " + addDeviceToOpU);                
                OPMCommonTopoListener.getInstance().addDevicesToOtherModules(opmObj, addDeviceToNCM, addDeviceToOpU);
            }  
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Adds the status poll, the monitors and the availability element of a device that was added
     * (not one already present), as the network discovery does for the devices it adds.
     *
     * @param opmObj the opm obj
     * @param result the result of the add
     */
    private void addMonitors(ManagedObject opmObj, String result) {
        // This repeats the success-text test so that objects admitted by the caller only because
        // they already existed get no new monitors.
        if(result == null || result.trim().indexOf(NmsUtil.GetString("Successfully Added to Database"))==-1) {
            return;
        }
        try {
            // Both batch APIs take Vectors, so this single device's monitors and the device itself
            // are each wrapped as one element.
            Vector monitorsVec = new Vector();
            monitorsVec.addElement(OIDDataUtil.getInstance().addMonitorsInBulk(opmObj));
            DiscoveryUtil.getInstance().persistMonitorsInBulk(monitorsVec);
            Vector devicesVec = new Vector();
            devicesVec.addElement(opmObj);
            AvailabilityHandler.getInstance().addAvailabilityElementInBatch(devicesVec);
        }
        catch(Exception ex) {
            // Failures are only printed. The device stays in the topology without its monitors or
            // availability element.
            ex.printStackTrace();
        }
    }

    /**
     * Adds the credentials map.
     *
     * @param moID the mo id
     * @param deviceObj the device obj
     * @param opmObj the opm obj
     * @param ipAddress the ip address
     */
    private void addCredentialsMap(long moID, DiscoveredDeviceObject deviceObj,		ManagedObject opmObj, String ipAddress) {
		// -1 marks a credential type the scan did not find. An exception here is printed, and the
		// add path that called it carries on.
		try {
			long snmpCredID = deviceObj.snmpCredentialID;
			long wmiCredID = deviceObj.wmiCredentialID;
			long cliCredID = deviceObj.cliCredentialID;
			// add snmp credential id to the table			
			if (snmpCredID != -1) {
				// The SNMP credential is mapped unconditionally. WMI and CLI are mapped only when
				// wmiCheck or cliCheck accepts the credential for this device.
				DiscoveryUtil.getInstance().addToSNMPCredentialMap(moID, snmpCredID);
			}		
			// To add wmi credential id to the table 
			if (wmiCredID != -1 && DiscoveryUtil.getInstance().wmiCheck(moID,ipAddress, opmObj, wmiCredID)) {
				DiscoveryUtil.getInstance().addToWMICredentialMap(moID, wmiCredID);
			}
			// To add cli credential id to the table 
			if (cliCredID != -1 && DiscoveryUtil.getInstance().cliCheck(moID,ipAddress, opmObj, cliCredID)) {
				DiscoveryUtil.getInstance().addToCLICredentialMap(moID, cliCredID);
			
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Stop discovery.
     *
     * @param profileID the profile id
     */
    public void stopDiscovery(Long profileID){
        // The order matters. First, stop intake and wait for the fetcher to drain the queue. Next,
        // log the devices still in the shallow results as unapproved and wait for the running
        // tasks to finish. Only then dump reports, move those devices to the unapproved list, stop
        // the pool and clear the shallow results.
        try{
            this.toBeStopped = true;
            this.waitUntillCompleted();
            // With a null address list, the shallow util is queried by profile id alone.
            List<DiscoveredDeviceObject> devices = this.shallowUtil.getDiscoveredDevices(null, profileID, false);
            for(DiscoveredDeviceObject device : devices){
                ScheduleDiscoveryUtil.getInstance().logReport(device, "UnApproved","UN_APPROVED", this.discProfileProps);
            }
            this.waitUntillScheduleCompletes();
            // reports is only set by the profile constructor. Without a profile this throws, and
            // the later steps are skipped by the catch.
            this.reports.dump();
            this.shallowUtil.moveToUnApprovedDevices(null, profileID);
            this.discoverySchedule.stopThis();
            this.shallowUtil.clearShallowDiscoveredDevices(profileID);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stop threadsin discovery.
     */
    public void stopThreadsinDiscovery()
    {
        // Unlike stopDiscovery, this only waits for the fetcher to return and then stops the pool.
        // It does not wait for running tasks, log anything or move devices.
        try{
            this.toBeStopped = true;
            this.waitUntillCompleted();
            this.exitThread = false;
            this.discoverySchedule.stopThis();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wait untill completed.
     */
    private void waitUntillCompleted() {
        // This polls once a second with no timeout. It returns only after the fetcher has emptied
        // the queue and set isCompleted, and an interrupt is printed without ending the wait.
        while (!this.isCompleted) {
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Wait untill schedule completes.
     */
    private void waitUntillScheduleCompletes()
    {
        // This polls the pool once a second until no task thread is active, so any running add
        // finishes before reports are dumped.
        while(this.discoverySchedule.getActiveThreads() != 0)
        {
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds the to discovery queue.
     *
     * @param ipAddressList the ip address list
     * @param profileID the profile id
     */
    public void addToDiscoveryQueue(List<String> ipAddressList,Long profileID)
    {
        // Refreshing the timestamp restarts the fetcher's idle timeout for each new batch.
        this.lastActiveAt = System.currentTimeMillis();
        List<DiscoveredDeviceObject> discoveredDevs = this.shallowUtil.getDiscoveredDevices(ipAddressList, profileID, false);
        // The SNMP credential data is reloaded on every call, before queuing, so SNMP tasks for
        // this batch read the credentials as they are now.
        credentialDO = CredentialsUtil.getInstance().getAllSNMPCredentialDO();
        for(DiscoveredDeviceObject deviceObj : discoveredDevs)
        {
            // If the queue is already full (500 or 3000 entries), add throws and the remaining
            // devices, along with the removals below, are not processed.
            this.deviceQueue.add(deviceObj);
            // SNMP devices leave the per-profile SNMP shallow list by name; the other lists are
            // cleared by IP afterwards.
            if(deviceObj.isSnmp)
                this.shallowUtil.removeFromSNMPDiscoveredDevices(profileID, deviceObj.name);
        }
        this.shallowUtil.removeFromDiscoveredDevices(ipAddressList);
        this.shallowUtil.removeFromUnApprovedDevices(ipAddressList);
    }
    
    /**
     * Adds the to discovery queue.
     *
     * @param ipAddressList the ip address list
     * @param deepDisc the deep disc
     */
    public void addToDiscoveryQueue(List<String> ipAddressList,DeviceDeepDiscovery deepDisc)
    {
        // Devices are fetched by address with the flag set instead of by profile, and lastActiveAt
        // is not refreshed here.
        List<DiscoveredDeviceObject> discoveredDevs = this.shallowUtil.getDiscoveredDevices(ipAddressList, null, true);
        credentialDO = CredentialsUtil.getInstance().getAllSNMPCredentialDO();
        for(DiscoveredDeviceObject deviceObj : discoveredDevs)
        {
            this.deviceQueue.add(deviceObj);
        }
        this.shallowUtil.removeFromUnApprovedDevices(ipAddressList);
        this.shallowUtil.removeFromSNMPDiscoveredDevices(ipAddressList);
        this.shallowUtil.updateNetworkDiscoveryReports("APPROVED", ipAddressList);
        // Stop is requested right after queuing. The fetcher still drains what is queued and then
        // finishes, which lets stopThreadsinDiscovery on deepDisc return.
        this.toBeStopped = true;
        if(deepDisc != null)
        {
            deepDisc.stopThreadsinDiscovery();            
        }
    }

    /**
     * The Class DeepDiscoveryQueueFetcher.
     */
    class DeepDiscoveryQueueFetcher implements Runnable{
        
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run(){
            // exitThread stays true until stopThreadsinDiscovery clears it, so the loop normally
            // ends through the return below.
            while (exitThread) {
				try {
					// The loop continues while devices remain or no stop has been requested. After
					// a stop, queued devices are still scheduled before the loop completes.
					if ((!deviceQueue.isEmpty() || !toBeStopped)) {
						if (!deviceQueue.isEmpty()) {
							DiscoveredDeviceObject deviceObj = deviceQueue.poll();
							DeepDiscoveryRunnble runnable = new DeepDiscoveryRunnble(deviceObj);
							// Each device gets its own task, scheduled to run at once on the pool.
							discoverySchedule.scheduleTask(runnable, System.currentTimeMillis());
						} else {
							Thread.sleep(1000L);
						}
						// stop after 15 minutes without activity
						if (System.currentTimeMillis() - lastActiveAt > 900000L) {
							toBeStopped = true;
						}
					} else {
						// This flag releases waitUntillCompleted in the stop methods.
						isCompleted = true;
						return;
					}
				} catch (Exception ex) {
					// A failing iteration is printed and the loop keeps going.
					ex.printStackTrace();
				}
			}
        }
    }

    /**
     * The Class DeepDiscoveryRunnble.
     */
    class DeepDiscoveryRunnble implements Runnable {
        
        /** The device obj. */
        DiscoveredDeviceObject deviceObj;

        /**
         * Instantiates a new deep discovery runnble.
         *
         * @param deviceObj the device obj
         */
        DeepDiscoveryRunnble(DiscoveredDeviceObject deviceObj) {
            // One task is created per queued device and runs on a scheduler thread.
            this.deviceObj = deviceObj;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {
        	// A device that is part of a High Availability pair whose primary
        	// is already known is not added again
    		DeviceCache primaryDevice = AvailabilityUtil.getInstance().getHAPairedDevice(this.deviceObj.ipAddress);
    		// Every exit path refreshes lastActiveAt, so the idle timeout counts from the most
    		// recently finished task.
    		if(primaryDevice != null){
    			DiscoveryAPI.println(1,"DeviceDeepDiscovery.DeepDiscoveryRunnble.run: High Availability "
    					+ "Pair exist for "+this.deviceObj.ipAddress+", Paired Primary device : "+primaryDevice.getDisplayName());
    			lastActiveAt = System.currentTimeMillis();
    			return;
    	}

            /** Shallow node creation **/                
            ShallowDiscovery shallowObj = new ShallowDiscovery(null);
            // Non-empty node properties for this name, IP address and display name mean the node
            // already exists, and the add is skipped.
            Properties mgObj = shallowObj.getNodeProps(this.deviceObj.name,this.deviceObj.ipAddress,deviceObj.displayName);

            if(mgObj != null && !mgObj.isEmpty()){
                DiscoveryAPI.println(1,"DeviceDeepDiscovery:: Unique System Display name check. Node Exists. So skipping the add ::::"+deviceObj.ipAddress);
                lastActiveAt = System.currentTimeMillis();
                return;
            }

        	// isSnmp picks the path. The boolean result is ignored, since failures have already
        	// been printed inside.
        	if(this.deviceObj.isSnmp){
                addSNMPOpmObject(deviceObj);
        	}
        	else{
                addNonSNMPOpmObject(deviceObj);
        	}
        	lastActiveAt = System.currentTimeMillis();
        }
    }
}
