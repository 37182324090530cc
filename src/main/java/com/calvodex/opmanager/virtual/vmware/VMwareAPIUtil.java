/*
 * Reads data from vSphere through the per-device connection held by VMwareSessionHandler:
 * inventory, event types, performance counters, host hardware, datastores and guest disks. It also
 * calls the vCenter REST API over HTTPS to copy tag names into a per-device custom field. Most
 * readers start from getServiceContent or getRootFolder for a device name and search with
 * InventoryNavigator. Many of them catch exceptions and return null, an empty collection or -1
 * instead of throwing. The tag path runs in a fixed order: open a session, list tags, list their
 * associations, resolve each tag name, log out, then write fields through
 * updateCustomFieldsForDevice. The static refIdForTags list carries entity references from one tag
 * run to the next.
 */
package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VICounterInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareConstants;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.EventDescription;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostDnsConfig;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.VirtualMachineToolsVersionStatus;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class VMwareAPIUtil
{
	
        /**
         * Holds the entity reference ids whose tag field was written by the last insertTagsIntoDB
         * run. The next run clears the field for any id that is no longer tagged, then replaces
         * this list with its own written ids. One list is shared by all callers and all vCenters.
         */
        static List<String> refIdForTags = new ArrayList<String>();
    
    
    /**
     * Returns null when there is no service content for the device or it has no about info.
     * Otherwise returns the version string from that about info.
     */
    public static String getAgentVersion(String deviceName) {
        String version = null;
        ServiceContent sc=VMwareSessionHandler.getInstance().getServiceContent(deviceName);
        if (sc != null) {
            AboutInfo deviceInfo = sc.about;
            if(deviceInfo!=null){
            version = deviceInfo.version;
            }
        }
        return version;
    }

    /**
     * Any exception, including a null service content, is printed and gives a null reference.
     */
    public static ManagedObjectReference getRootFolderRef(String deviceName)
    {
        VMwareSessionHandler sessionMgr = VMwareSessionHandler.getInstance();
        ManagedObjectReference rootFolderRef = null;
        try
        {
        ServiceContent sc = sessionMgr.getServiceContent(deviceName);
        rootFolderRef = sc.getRootFolder();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rootFolderRef;
    }
    
    /**
     * No null handling here: if the device has no server connection, the NullPointerException
     * reaches the caller.
     */
    public static Folder getRootFolder(String deviceName)
    {
    	VMwareSessionHandler sessionMgr = VMwareSessionHandler.getInstance();
        ServiceInstance si= sessionMgr.getServerConnection(deviceName).getServiceInstance();
        return si.getRootFolder();
    }

    /**
     * Exceptions are dropped silently, so null means either no session for the device or no
     * collector reference.
     */
    public static ManagedObjectReference getPropCollectorRef(String deviceName)
    {
        VMwareSessionHandler sessionMgr = VMwareSessionHandler.getInstance();
        ManagedObjectReference pCollector = null;
        try
        {
            ServiceContent sc = sessionMgr.getServiceContent(deviceName);
            pCollector = sc.getPropertyCollector();
        }
        catch (Exception e)
        {
            //swallowed exception
        }

        return pCollector;
    }

    public static VimPortType getVimServicePortType(String deviceName)
    {
        VMwareSessionHandler sessionMgr = VMwareSessionHandler.getInstance();
        try
        {
            return sessionMgr.getVimService(deviceName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches below the given folder for every managed entity of the given vSphere type name,
     * such as "HostSystem".
     */
    public static ManagedEntity[] getServerEntities(Folder serverRootFolder, String entityType) throws Exception
    {
        return new InventoryNavigator(serverRootFolder).searchManagedEntities(entityType);
    }

    /**
     * Finds one entity of the given type by its display name, searching below the given folder.
     */
    public static ManagedEntity getServerManagedEntity(Folder serverRootFolder, String entityType, String entityName) throws Exception
    {
        return new InventoryNavigator(serverRootFolder).searchManagedEntity(entityType, entityName);
    }

    /**
     * Maps each concrete event type key to a severity derived from its event category by
     * VMwareEventUtil. A missing connection or service instance returns the shared immutable empty
     * map, and so does any exception.
     */
    public static Map<String, String> getServerAvailableEvents(String serverMOName)
    {
        VMwareSessionHandler sessionMgr = VMwareSessionHandler.getInstance();
        try
        {
            ServerConnection sc = sessionMgr.getServerConnection(serverMOName);
            if(sc==null) {
            	return Collections.EMPTY_MAP;
            }
            ServiceInstance sInst = sc.getServiceInstance();
            if(sInst==null) {
            	return Collections.EMPTY_MAP;
            }
            EventManager eventMgr = sInst.getEventManager();
            EventDescription eventsDesc = eventMgr.getDescription();
            int totalEvents = eventsDesc.eventInfo.length;
            EventDescriptionEventDetail[] allEvents = eventsDesc.eventInfo;
            Map<String, String> toRet = new HashMap<String, String>(totalEvents);
            ArrayList<String> abstractList = getAbstractEventList();
            for(int k=0;k<totalEvents;k++)
            {
            	EventDescriptionEventDetail detail=allEvents[k];
                // Base event types are skipped so that only concrete, raisable event keys reach
                // the map. Each check is a linear scan of the twenty-entry list.
                if(!abstractList.contains(detail.key))
                {
                	toRet.put(detail.key, VMwareEventUtil.getSeverityType(detail.category));
                }
            }
            return toRet;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Collections.EMPTY_MAP;
    }
    
    /**
     * Builds a new mutable list on every call, so callers may change it without affecting later
     * calls.
     */
    private static ArrayList<String> getAbstractEventList()
    {
        return new ArrayList<String>(
            Arrays.asList("VmEvent", "HostEvent", "EventEx", "DatastoreEvent", "ClusterEvent", "AuthorizationEvent", 
                         "AlarmEvent", "CustomFieldEvent", "DatacenterEvent", "DVPortgroupEvent", "DvsEvent", "GeneralEvent",
                         "LicenseEvent", "ProfileEvent", "ResourcePoolEvent", "ScheduledTaskEvent", "SessionEvent", "TaskEvent",
                         "TemplateUpgradeEvent", "UpgradeEvent"));
    }

    /**
     * Builds a lookup of the server's performance counters in which each VICounterInfo is stored
     * twice: once under "group.name.rollup", for example "cpu.usage.average", and once under the
     * numeric counter key. A null service instance, or a null counter array, yields an empty map;
     * a null connection throws and is caught, with the same result.
     */
    public static Map getServerAvailablePerfCounters(String serverMOName)
    {
        VMwareSessionHandler sessionMgr = VMwareSessionHandler.getInstance();
        try
        {
            ServiceInstance sInst = sessionMgr.getServerConnection(serverMOName).getServiceInstance();
            if(sInst!=null)
            {
            PerformanceManager perfMgr = sInst.getPerformanceManager();
            PerfCounterInfo[] perfCounters = perfMgr.getPerfCounter();
            if(perfCounters==null)
            {
            	return Collections.EMPTY_MAP;
            }
            int perfLength=perfCounters.length;
            // The map is sized for two entries per counter because of the double keying below.
            Map countersMap = new HashMap(perfLength*2);
            for(int j=0;j<perfCounters.length;j++)
            {
            	PerfCounterInfo pcInfo=perfCounters[j];
            	VICounterInfo cinfo = new VICounterInfo();
            	String grpKey = pcInfo.getGroupInfo().getKey();
            	String nameKey = pcInfo.getNameInfo().getKey();
            	String rollUpType = pcInfo.getRollupType().toString();
            	String counterFormat=grpKey+"."+nameKey+"."+rollUpType;
            	cinfo.counterFormat=counterFormat;
            	cinfo.id=pcInfo.getKey();
            	cinfo.rollupType=rollUpType;
            	countersMap.put(counterFormat, cinfo);
            	// The int key is autoboxed to Integer, so callers must look it up with an Integer
            	// and not with a String.
            	countersMap.put(cinfo.id, cinfo);
            }
            return countersMap;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Collects entities of several types. Datastores and networks are not searched directly; they
     * are read from the Datacenter entities found in the first pass. As a result they come back
     * only when "Datacenter" is also requested, e.g. ["HostSystem","Datastore"] returns only
     * hosts. Datacenter is matched case-insensitively, but the later contains checks for
     * "Datastore" and "Network" are case-sensitive.
     */
    public static List<ManagedEntity> getServerEntities(Folder serverRootFolder, ArrayList<String> entityTypes) throws Exception
    {
    	List<ManagedEntity> toRet = new ArrayList<ManagedEntity>(50);
    	List<Datacenter> dcEntities = new ArrayList<Datacenter>(5);
        for(int k=0;k<entityTypes.size();k++){
 		   String eType=entityTypes.get(k);
 		   // Datastore and Network are excluded here because they are gathered per datacenter
 		   // after the loop.
 		   if(!eType.equalsIgnoreCase("Datastore")&&!eType.equalsIgnoreCase("Network")){
 		   ManagedEntity[] mEntities = new InventoryNavigator(serverRootFolder).searchManagedEntities(entityTypes.get(k));
 		   if (mEntities != null && mEntities.length > 0)
 		   {
 			 for(int l=0;l<mEntities.length;l++)
 			 {
 				 toRet.add(mEntities[l]);
 				 // Each datacenter is remembered so that the datastore and network passes below
 				 // can walk it.
 				 if(eType.equalsIgnoreCase("Datacenter"))
 				 {
 					 dcEntities.add((Datacenter)mEntities[l]);
 				 }
 			 }
 		   }
 		   }
 	   }
       if(entityTypes.contains("Datastore")){
    	   for(Datacenter dcEntity : dcEntities){
    		   Datastore[] dsArr = dcEntity.getDatastores();
            	if(dsArr != null)
            	  {
            		for(Datastore datastore : dsArr){
            			toRet.add(datastore);
            		}
            	  }
    	   }
       }
       
       if(entityTypes.contains("Network")){
    	   for(Datacenter dcEntity : dcEntities){
    		   Network[] netArr = dcEntity.getNetworks();
            	if(netArr != null)
            	  {
            		for(Network network : netArr){
            			toRet.add(network);
            		}
            	  }
    	   }
       }
       dcEntities.clear(); 
 		return toRet;
    } 
    

    /**
     * Builds a nested cluster → hosts → VMs tree of maps for display, along with the first cluster
     * and host ids and the lists of host and VM ids already in existingInventory.
     * existingInventory is keyed by MOR value and read for DNSNAME, NAME and IPADDRESS. An
     * exception leaves a partly filled or empty result; only the printed stack trace records it.
     */
    public static Map getEntitiesCache(Folder root, Map existingInventory) {

        Map resultWithMessage = new HashMap();
        String host_first_node = "";
        String cluster_first_node = "";
        boolean firstNodeFlag = true;
        List hostSelectedList = new ArrayList();
        List vmSelectedList = new ArrayList();
        try {
            List<String> hostUuidList = new ArrayList<String>();
            // vSphere lists standalone hosts and clusters under ComputeResource.
            // ClusterComputeResource is tried only if that search returns null. If both return
            // null, the for loop throws, and the catch leaves the result empty.
            ManagedEntity[] me = new InventoryNavigator(root).searchManagedEntities("ComputeResource");
            if (me == null) {
                me = new InventoryNavigator(root).searchManagedEntities("ClusterComputeResource");
            }
            List toRetList = new ArrayList();
            for (ManagedEntity m : me) {
                Map clusterMap = new LinkedHashMap();
                clusterMap.put("name", m.getName());
                clusterMap.put("id", m.getMOR().getVal());
                ComputeResource cluster = (ComputeResource) m;
                HostSystem[] allHost = cluster.getHosts();
                List hostList = new ArrayList();
                for (HostSystem host : allHost) {
                    String uuid = host.getSummary().getHardware().getUuid();
                    // A hardware UUID already seen under any compute resource stops the host loop
                    // for the current compute resource only. The error message is recorded and the
                    // scan continues with the next compute resource.
                    if (hostUuidList.contains(uuid)) {
                        VirtualLogger.printErr(1, "vCenter inventory fetching discarded due to duplicate Host Uuid"+" "+ uuid +" "+"for more than one Hosts..", null);
                        resultWithMessage.put("ErrorMessage", "HostSystem with Duplicate UUID value found under the vCenter server.");
                        break;
                    }
                    Map hostMap = new LinkedHashMap();
                    hostMap.put("name", host.getName());
                    hostMap.put("id", host.getMOR().getVal());
                    // Records the ids of the first host reached and its compute resource exactly
                    // once, for the caller's initial selection.
                    if (firstNodeFlag) {
                        cluster_first_node = cluster.getMOR().getVal();
                        host_first_node = host.getMOR().getVal();
                        firstNodeFlag = false;
                    }
                    hostMap.put("uuid", uuid);
                    HostDnsConfig dnsConfig = null;
                    String domainName = null;
                    String dnsName = null;
                    if (host.getConfig() != null && host.getConfig().getNetwork() != null) {
                        dnsConfig = host.getConfig().getNetwork().getDnsConfig();
                        if (dnsConfig != null) {
                            domainName = dnsConfig.getDomainName();
                            dnsName = dnsConfig.getHostName();
                        }
                    }
                    // Appends the domain only when both parts exist, e.g. "esx01" and "lab.local"
                    // give "esx01.lab.local". Without a domain the bare host name is kept, and it
                    // may be null.
                    if ((domainName != null && !domainName.equals("")) && (dnsName != null)) {
                        dnsName = dnsName + "." + domainName;
                    }
                    hostMap.put("fullDnsName", dnsName);
                    // A host already in the stored inventory takes its stored DNS name and name.
                    // It is also added to hostSelectedList; the containsKey test is true whenever
                    // this branch runs, because "moname" was just put.
                    if (existingInventory != null) {
                        Map existHDetail = (Map) existingInventory.get(host.getMOR().getVal());
                        if (existHDetail != null && existHDetail.containsKey("DNSNAME")) {
                            hostMap.put("fullDnsName", (String) existHDetail.get("DNSNAME"));
                            hostMap.put("moname", (String) existHDetail.get("NAME"));
			    if(hostMap.containsKey("moname")){
				hostSelectedList.add((String)hostMap.get("id"));
		            }
                        }
                    }
                    // The UUID is recorded only after the checks above, so the duplicate test
                    // compares it with hosts already accepted.
                    hostUuidList.add(uuid);
                    VirtualMachine[] allVMs = host.getVms();
                    List vmList = new ArrayList();
                    for (VirtualMachine vm : allVMs) {
                        Map vmMap = new LinkedHashMap();
                        vmMap.put("name", vm.getName());
                        vmMap.put("id", vm.getMOR().getVal());
                        // Only poweredOn and poweredOff are shortened, to ON and OFF; any other
                        // state, such as suspended, keeps its vSphere name.
                        String powerState = vm.getRuntime().getPowerState().name();
                        if (powerState != null) {
                            if (powerState.equals("poweredOn")) {
                                powerState = "ON";
                            } else if (powerState.equals("poweredOff")) {
                                powerState = "OFF";
                            }
                        }
                        // Falls back to the configured guest OS name when the guest tools report
                        // none.
                        String osName = vm.getGuest().getGuestFullName();
                        if (osName == null) {
                            osName = vm.getSummary().getConfig().getGuestFullName();
                        }
                        String ipAddress = vm.getGuest().getIpAddress();
                        vmMap.put("status", (powerState == null) ? "" : powerState);
                        vmMap.put("guestOS", (osName == null) ? "" : osName);

                        vmMap.put("dns", (vm.getGuest().getHostName() == null) ? "" : vm.getGuest().getHostName());
                        vmMap.put("ip", (vm.getGuest().getIpAddress() == null) ? "" : vm.getGuest().getIpAddress());
                        // As for hosts, a VM found in the stored inventory takes its stored DNS
                        // name, IP and name, with nulls turned into "", and is listed in
                        // vmSelectedList.
                        if (existingInventory != null) {
                            Map existVMDetail = (Map) existingInventory.get(vm.getMOR().getVal());
                            if (existVMDetail != null && existVMDetail.containsKey("DNSNAME")) {
                                vmMap.put("dns", (String) existVMDetail.get("DNSNAME") == null ? "" : (String) existVMDetail.get("DNSNAME"));
                                vmMap.put("ip", (String) existVMDetail.get("IPADDRESS") == null ? "" : (String) existVMDetail.get("IPADDRESS"));
                                vmMap.put("moname", (String) existVMDetail.get("NAME") == null ? "" : (String) existVMDetail.get("NAME"));

                            if(vmMap.containsKey("moname")){
                                vmSelectedList.add((String)vmMap.get("id"));
			    }
				}
                        }
                        vmList.add(vmMap);
                    }
                    hostMap.put("vms", vmList);
                    hostList.add(hostMap);
                    // The hosts key is set only once a host has been added. A compute resource
                    // with no hosts, or whose first host is a duplicate, has no "hosts" entry.
                    clusterMap.put("hosts", hostList);
                }
                toRetList.add(clusterMap);
            }
            resultWithMessage.put("entityDetails", toRetList);
            resultWithMessage.put("cluster_first_node", cluster_first_node);
            resultWithMessage.put("host_first_node", host_first_node);
            resultWithMessage.put("hostSelectedList", hostSelectedList);
            resultWithMessage.put("vmSelectedList", vmSelectedList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultWithMessage;
    }

    /**
     * Returns the hardware UUIDs of all hosts under the device's root folder. Hosts without a
     * summary, hardware summary or UUID are skipped. With no hosts found it returns the immutable
     * empty list.
     */
    public static List<String> getHostSystemUuidList(String devName) throws Exception
    {
    	List<ManagedEntity> mgedEntities=getServerEntities(getRootFolder(devName), new ArrayList<String>(Arrays.asList("HostSystem")));
        if(mgedEntities==null || mgedEntities.isEmpty()){
        	return Collections.EMPTY_LIST;
        }
        List<String> newHostList = new ArrayList<String>();
        for(ManagedEntity mEntity : mgedEntities)
	      {
	        HostSystem hostEntity=(HostSystem)mEntity;
	        HostListSummary hostSummary=hostEntity.getSummary();
	        if(hostSummary==null) {
	        	continue;
	        }
	        HostHardwareSummary hardwareSummary=hostSummary.getHardware();
	             if(hardwareSummary != null && hardwareSummary.getUuid() != null && hardwareSummary.getUuid() != null)
	             {
	           	 newHostList.add( hardwareSummary.getUuid() );
	        }
	      }
        return newHostList;
    }
    
    /**
     * serverMOName selects the session, and serverName is only copied into the result as
     * "dnsName". An absent service content gives the immutable empty map.
     */
    public static Map getServerAboutInfo(String serverName,String serverMOName) throws Exception 
	{
		ServiceContent sc=VMwareSessionHandler.getInstance().getServiceContent(serverMOName);
		if(sc!=null)
		{
			AboutInfo deviceInfo = sc.about;
			Map toRet = new HashMap(10);
			toRet.put("vendor", deviceInfo.getVendor());
			toRet.put("version", deviceInfo.getVersion());
			toRet.put("build", deviceInfo.getBuild());
			toRet.put("osType", deviceInfo.getOsType());
			toRet.put("instanceUuid", deviceInfo.getInstanceUuid());
			toRet.put("apiType", deviceInfo.getApiType());
			toRet.put("apiVersion", deviceInfo.getApiVersion());
			toRet.put("productLineId", deviceInfo.getProductLineId());
			toRet.put("name", deviceInfo.getName());
			toRet.put("dnsName", serverName);
			return toRet;
		}
		return Collections.EMPTY_MAP; 
	}
    
    /**
     * Returns "" when the device has no service content.
     */
    public static String getOsTypeFromAboutInfo(String serverMOName) throws Exception 
	{
		ServiceContent sc=VMwareSessionHandler.getInstance().getServiceContent(serverMOName);
		if(sc!=null)
		{
			AboutInfo deviceInfo = sc.about;
			return deviceInfo.getOsType();
		}
		return "";
   }
    
    /**
     * Copies vCenter tag names into the "VMware_Tags" custom field of each matching monitored
     * entity. Several tags on one entity are joined with commas. All failures, including an empty
     * HTTP response that cannot be parsed as JSON, end in the outer catch and are only logged.
     * timeout is in seconds.
     */
    public static void insertTagsIntoDB(String hostDNSName,String userName,String passwd,int timeout){
    try{    
   // && binds tighter than ||, so this branch runs when the server is none of MSP probe, server
   // role 2 or RMM probe, or when the VMware_Tags field already exists.
   if(!NmsUtil.isMSPProbe && NmsUtil.getServerRole()!=2 && !NmsUtil.isRMMProbe || CustomFieldsDBUtil.getInstance().doesThisFieldAlreadyExists("VMware_Tags", new Integer(1))){
    	// Names containing "..", a backslash, "/" or "%" are refused before they are put into any
    	// URL.
    	if(hostDNSName.contains("..") || hostDNSName.contains("\\") || hostDNSName.contains("/") || hostDNSName.contains("%"))
    	{
    	VirtualLogger.printLog(1,"VMware tags hostDNSName contains vulnerable characters " + hostDNSName);
    	return;
    	}
    	  APIUtil apiUtil = APIUtil.getInstance();
          // A name that is neither a valid IP nor a valid DNS name is only logged here. The URL
          // pattern checks that follow decide whether the run goes on.
          if(!apiUtil.isValidIP(hostDNSName)&& !apiUtil.isValidDNSName(hostDNSName))
          {
               VirtualLogger.printLog(1,"VMware tags hostDNSName does not match DNS or IP pattern " + hostDNSName);
          }
    	String url = "";

    	url = MessageFormat.format(VMwareConstants.sessionEstablishment_URL, hostDNSName);

    	if(!Pattern.matches(VMwareConstants.sessionEstablishment_URL_Pattern, url))
    	{
    	    VirtualLogger.printLog(1,"VMware tags sessionEstablishment_URL_Pattern not matched.." + url  + "\n" + VMwareConstants.sessionEstablishment_URL_Pattern); 
    	    return;
    	}

    	// A user:password string makes sendPostRequest send Basic authentication. The JSON reply's
    	// "value" field holds the session id used by every later call.
    	String sessionInJsonFormat= sendPostRequest(url,userName+":"+passwd,"",timeout);

    	// These local references are dropped once the session exists; from here on, requests carry
    	// only the session id.
    	userName=null;
    	passwd=null;

    	String session=(new JSONObject(sessionInJsonFormat)).get("value").toString();

    	url = MessageFormat.format(VMwareConstants.fetchTagAvailableDetails_URL, hostDNSName);

    	if(!Pattern.matches(VMwareConstants.fetchTagAvailableDetails_URL_Pattern, url))
    	{
    	VirtualLogger.printLog(1,"VMware tags fetchTagAvailableDetails_URL_Pattern not matched.." + url + "\n" + VMwareConstants.fetchTagAvailableDetails_URL_Pattern); 
    	return;
    	}

    	String availableTags=sendGetRequest(url, session, timeout);

    	// Rewrites the tag list reply {"value":[...]} into the request body {"tag_ids":[...]} for
    	// the association call. Every occurrence of "value" in the text is replaced, not only the
    	// key.
    	String inputTags = availableTags.replace("value", "tag_ids");  

    	url= MessageFormat.format(VMwareConstants.fetchTagAssociatedDetails_URL, hostDNSName);
    	if(!Pattern.matches(VMwareConstants.fetchTagAssociatedDetails_URL_Pattern, url))
    	{
    	VirtualLogger.printLog(1,"VMware tags fetchTagAssociatedDetails_URL_Pattern not matched.." + url + "\n" + VMwareConstants.fetchTagAssociatedDetails_URL_Pattern); 
    	return;
    	}

    	String refIdAssociatedTags = sendPostRequest(url,session,inputTags,timeout);

    	JSONObject jo = new JSONObject(refIdAssociatedTags); 
    	// Each element pairs a tag_id with the object_ids it is attached to; only the id of each
    	// object is kept.
    	JSONArray val = (JSONArray)jo.get("value");

    	//tagid vs refid
    	Map tagIdVsRefId = new HashMap();
    	for(int i=0;i<val.length();i++)
    	{
    	JSONObject insideArr =val.getJSONObject(i);
    	JSONArray obj_ids = (JSONArray)insideArr.get("object_ids");

    	List obidsList = new ArrayList(); 
    	for(int j=0;j<obj_ids.length();j++)
    	{
    	JSONObject obids = obj_ids.getJSONObject(j);

    	obidsList.add(obids.get("id"));
    	}
    	tagIdVsRefId.put(insideArr.get("tag_id"), obidsList);
    	}

    	//tagname vs refid
    	Map<String,List> tagNameVsTagId = new HashMap();
    	List inCondition = new ArrayList();
    	for(Object obj: tagIdVsRefId.keySet())
    	{
    	String tagId = (String)obj;
    	// Colons in the tag id are percent-encoded for the URL path, e.g. "a:b" becomes "a%3Ab".
    	String data = tagId.replace(":", "%3A");
    	url = MessageFormat.format(VMwareConstants.fetchTagDetails_URL, hostDNSName , data  );
    	if(!Pattern.matches(VMwareConstants.fetchTagDetails_URL_Pattern, url))
    	{
    	VirtualLogger.printLog(1,"VMware tags fetchTagDetails_URL_Pattern not matched.." + url + "\n" + VMwareConstants.fetchTagDetails_URL_Pattern); 
    	return;
    	}

    	String tagNameInJson= sendGetRequest(url, session,timeout);  //tagname in json format

    	JSONObject tempTagName = new JSONObject(tagNameInJson);
    	JSONObject jar=(JSONObject)tempTagName.get("value");
    	String tagName= (String)jar.get("name");
    	List tagIdList = (List)tagIdVsRefId.get(tagId);  //refid list

    	// Keyed by tag name, so two tags with the same name keep only the entity list of the last
    	// one read.
    	tagNameVsTagId.put(tagName,tagIdList);
    	}
    	sessionInJsonFormat=null;

    	url = MessageFormat.format(VMwareConstants.sessionEstablishment_URL, hostDNSName);
    	if(!Pattern.matches(VMwareConstants.sessionEstablishment_URL_Pattern, url))
    	{
    	VirtualLogger.printLog(1,"VMware tags sessionEstablishment_URL_Pattern(logout) not matched.." + url + "\n" + VMwareConstants.sessionEstablishment_URL_Pattern); 
    	return;
    	}
    	// Logout uses a DELETE on the same session URL. The return statements above exit before
    	// this point and so skip it.
    	logout(url,session,timeout);   //remove session

    	session=null;
    	Map refidVsTags = new HashMap();    

    	for(Map.Entry entry : tagNameVsTagId.entrySet())   //{tagname--vs--refid}
    	{
    	String key = (String)entry.getKey();
    	List refId = (List) entry.getValue();
    	for(int x=0;x<refId.size();x++)
    	{
    	// An entity that already has a tag gets the new name appended with a comma only while the
    	// two lengths sum to under 250. For example, "prod" plus "web" gives "prod,web", while 200
    	// plus 60 characters keeps the existing text. The comma can make the result exactly 250
    	// characters.
    	if(refidVsTags.containsKey(refId.get(x))) //duplicate refId
    	 {
    	 String existingTag =(String) refidVsTags.get(refId.get(x));  //existing
    	 String toAddTag = key;
    	 String newTag = existingTag;

    	 if(existingTag.length()+toAddTag.length()<250)
    	 {
    	  newTag = (existingTag.equals(""))? toAddTag: existingTag+","+toAddTag;
    	 }

    	 refidVsTags.put(refId.get(x),newTag); //duplicate entry gets overwrite
    	 // inCondition can hold the same reference id more than once, once for each tag on that
    	 // entity.
    	 inCondition.add(refId.get(x));
    	}
    	else
    	{
    	String newTag="";

    	// A single tag name of 250 or more characters is stored as an empty string.
    	if(key.length()<250)
    	{
    	newTag = key;
    	}

    	refidVsTags.put(refId.get(x), newTag);
    	inCondition.add(refId.get(x));
    	} 
    	}
    	}

    	Map moNameVsRefid = new HashMap();
    	// Resolves the vCenter's own id from its DNS name so that the reference lookup is limited
    	// to entities of this vCenter.
    	String hostMOName = VMwareDBUtil.getInstance().getMONamefromDNS(hostDNSName);
    	Long vCenterID= VMwareUtil.getInstance().getvCenterId(hostMOName);

    	moNameVsRefid = VMwareDBUtil.getInstance().getmoNameVsRefid(inCondition, vCenterID);


    	// The field is created as text with length 250, which matches the length limits used when
    	// joining tags above.
    	if(!CustomFieldsDBUtil.getInstance().doesThisFieldAlreadyExists("VMware_Tags", new Integer(1))){
    	String description         =  "Tags associated with each entities in VMware environment";
    	CustomFieldsUtil.getInstance().addNewField("VMware_Tags", "Text", 250, description,new Integer(1));

    	VirtualLogger.printLog(1,"vmware tags custom field created");
    	}

    	int ufId= VMwareDBUtil.getInstance().getUfId("VMware_Tags");
    	// The custom field column alias is "UDF" plus the field id, e.g. id 7 gives "UDF7".
    	// updateCustomFieldsForDevice matches it against ALIASNAME.
    	String uFd = "UDF"+ufId;
    	String moNme = "";
    	String entity_refId="";
    	String tagToInsert = "";
        List tempRefIdForTags = new ArrayList();
    	for(Object mo : moNameVsRefid.keySet())
    	{
    	moNme= (String)mo;
    	entity_refId=(String)moNameVsRefid.get(moNme);
        tempRefIdForTags.add(entity_refId);
    	// An entity with no entry in refidVsTags gets null here, which updateCustomFieldsForDevice
    	// stores as "".
    	tagToInsert = (String)refidVsTags.get(entity_refId);


    	updateCustomFieldsForDevice(moNme,uFd,tagToInsert);

    	}
        
        // Whatever remains from the previous run's list was written then but is not tagged now, so
        // those entities get an empty tag value.
        refIdForTags.removeAll(tempRefIdForTags);
        moNameVsRefid.clear();
        moNameVsRefid = VMwareDBUtil.getInstance().getmoNameVsRefid(refIdForTags, vCenterID);
        
    	for(Object mo : moNameVsRefid.keySet())
    	{
    	moNme= (String)mo;
    	tagToInsert = ""; 
    	updateCustomFieldsForDevice(moNme,uFd,tagToInsert);
    	} 
        
    	// Only now does this run's written set replace the shared list. A failure earlier in the
    	// run leaves the previous list in place.
    	refIdForTags=tempRefIdForTags; 
    }
    else
        {
            VirtualLogger.printLog(4 ,"VMware Tags will not be supported for Enterprise setups ");
            return;
        }	
    }

    catch(Exception e)
        {
            VirtualLogger.printErr(1 ,"Exception while fetching/updating vmwareTags for "+hostDNSName,e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every custom field value of the device in the "CustomFieldsForDevices" group. The
     * field whose alias equals uDF gets tagToInsert. Every other field keeps its stored
     * FIELDVALUE, or "" if it has none. A null value becomes "". The data is then added or updated
     * depending on whether the device already has field data. Exceptions are only printed.
     */
    public static void updateCustomFieldsForDevice(String moName, String uDF,String tagToInsert)
    {
    	try{
    	String cFGroupName         =  "CustomFieldsForDevices";
    	 boolean isItUpdation = CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(moName, cFGroupName);
    	 Map fieldsData = APIUtil.getInstance().constructDetailsForUpdate(moName, cFGroupName,new Integer(1), isItUpdation);

    	 String cfID=null;

    	 for (Iterator itr = fieldsData.keySet().iterator(); itr.hasNext();) {
    	 cfID = (String) itr.next();

    	 Properties props = (Properties) fieldsData.get(cfID);
    	 String aliasName = props.getProperty("ALIASNAME");

    	 String fieldValue = "";
    	 // The two conditions are exclusive, so the tag field always takes tagToInsert even when a
    	 // stored FIELDVALUE exists.
    	 if(aliasName.equals(uDF))
    	 {
    	 fieldValue=tagToInsert;
    	 }
    	 if(props.containsKey("FIELDVALUE")&& !aliasName.equals(uDF))
    	 {
    	 fieldValue = props.getProperty("FIELDVALUE");
    	 }
    	 if(fieldValue != null){
    	props.put(aliasName, fieldValue);
    	}else{
    	props.put(aliasName, "");
    	}

    	fieldsData.put(cfID, props);
    	}


    	if(!isItUpdation){
    	CustomFieldsUtil.getInstance().addFieldsForThisDevice(cFGroupName, moName, fieldsData);
    	VirtualLogger.printLog(1,"addfields done for "+moName);
    	}
    	else{
    	CustomFieldsUtil.getInstance().updateFieldsForThisDevice(cFGroupName, moName, fieldsData);
    	VirtualLogger.printLog(1,"already existing...so update done for "+moName);
    	}
    	} catch(Exception ex){
    	ex.printStackTrace();
    	}
    }


    /**
     * Sends a POST with urlParameters as the body. It returns the reply body on HTTP 200, with
     * lines joined and newline characters removed. Any other status, or any exception, gives "".
     * timeout is in seconds and applies to both connect and read.
     */
    public static String sendPostRequest(String url,String authStr,String urlParameters,int timeout) throws Exception
    {

    	HttpsURLConnection con = null;

    	BufferedReader in=null;
    	try {
    		URLWrapper obj = new URLWrapper(url, true);
    		
    		// A ":" marks user:password credentials, which are sent as Basic authentication, e.g.
    		// "u:p" encodes to "dTpw". Anything else is treated as a REST session id.
    		if(authStr.contains(":")) // user credentials for session
    		{
    			String vmwareAuthEncodingHeader = Base64.getEncoder().encodeToString(authStr.getBytes());;
    			obj.setRequestMethod("POST");
    			obj.setRequestProperty("Authorization", "Basic "+vmwareAuthEncodingHeader);
    			obj.setRequestProperty("Content-Type", "application/json");
    			obj.setRequestProperty("Accept", "application/json");
    		}
    		else  //session id
    		{  
    			obj.setRequestMethod("POST");
    			obj.setRequestProperty("vmware-api-session-id", authStr);
    			obj.setRequestProperty("Content-Type", "application/json");
    			obj.setRequestProperty("Accept", "application/json");
    		}

    		// Seconds converted to milliseconds, e.g. 30 gives 30000.
    		obj.setConnectTimeout(timeout*1000);
    		obj.setReadTimeout(timeout*1000);

    		obj.setDoOutput(true);
    		obj.setPostData(urlParameters);
    		
    		OPMCertificateManager cert = OPMCertificateManager.getInstance();
			cert.trustCertificateFromURL(url, true);
			
    		con = (HttpsURLConnection) obj.openURLConnection();


    		int responseCode = con.getResponseCode();

    		if (responseCode == HttpsURLConnection.HTTP_OK) { //connection success


    			in = new BufferedReader(
    					new InputStreamReader(con.getInputStream()));
    			String inputLine;
    			StringBuffer response = new StringBuffer();

    			while ((inputLine = in.readLine()) != null) {
    				response.append(inputLine);
    			}
    			return response.toString();
    		}
    		else
    		{
    			VirtualLogger.printLog(4,"VMware tags request failed "+responseCode);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	finally {
    		if(in!=null)
    			in.close();
    		if(con!=null)
    			con.disconnect();
    	}
    	return "";
    }

    /**
     * Sends a GET with the session id header. Like sendPostRequest, it returns the body on HTTP
     * 200 and "" on any other status or exception.
     */
    public static String sendGetRequest(String url,String session,int timeout) throws Exception
    {

    	HttpsURLConnection con = null;

    	BufferedReader in=null;
    	try {
    		URLWrapper obj = new URLWrapper(url, true);

    		obj.setRequestMethod("GET");
    		obj.setRequestProperty("Content-Type", "application/json");
    		obj.setRequestProperty("Accept", "application/json");
    		obj.setRequestProperty("vmware-api-session-id", session);
    		obj.setConnectTimeout(timeout*1000);
    		obj.setReadTimeout(timeout*1000);
    		
    		OPMCertificateManager cert = OPMCertificateManager.getInstance();
			cert.trustCertificateFromURL(url, true);
			
    		con = (HttpsURLConnection)obj.openURLConnection();


    		int responseCode = con.getResponseCode();

    		if (responseCode == HttpsURLConnection.HTTP_OK) { //connection success
    			in = new BufferedReader(
    					new InputStreamReader(con.getInputStream()));
    			String inputLine;
    			StringBuffer response = new StringBuffer();

    			while ((inputLine = in.readLine()) != null) {
    				response.append(inputLine);
    			}
    			return response.toString();
    		}
    		else
    		{
    			VirtualLogger.printLog(4,"VMware tags request failed "+responseCode);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	finally 
    	{
    		if(in!=null)
    			in.close(); 
    		if(con!=null)
    			con.disconnect();
    	}
    	return "";
    }


    /**
     * Ends a REST session with a DELETE carrying the session id. The outcome is only logged and
     * never reported to the caller.
     */
    private static void logout(String url, String sessionID,int timeout) throws Exception 
    {
    	HttpsURLConnection con = null;

    	BufferedReader in=null;
    	try {
    		URLWrapper obj = new URLWrapper(url, true);
    		
    		obj.setRequestMethod("DELETE");
    		obj.setRequestProperty("vmware-api-session-id", sessionID);
    		obj.setRequestProperty("Content-Type", "application/json");
    		obj.setRequestProperty("Accept", "application/json");
    		obj.setConnectTimeout(timeout*1000);
    		obj.setReadTimeout(timeout*1000);
    		
    		OPMCertificateManager cert = OPMCertificateManager.getInstance();
			cert.trustCertificateFromURL(url, true);
			
    		con = (HttpsURLConnection)obj.openURLConnection();


    		int responseCode = con.getResponseCode();

    		if(responseCode==HttpsURLConnection.HTTP_OK)
    		{
    			VirtualLogger.printLog(4,"Successfully logged out from this RestAPI session ");
    		}
    		else{
    			VirtualLogger.printLog(1,"Unable to logout from this RestAPI session "+responseCode);
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	finally 
    	{
    		if(in!=null)
    			in.close();
    		if(con!=null)
    			con.disconnect();
    	}
    }

    /**
     * Returns an identifier for a datastore. VMFS datastores use their VMFS UUID. NAS datastores
     * use "remoteHost:remotePath", or the datastore name if either part is missing or empty. Other
     * datastores with a URL are read from that URL, and those without one fall back to the name. A
     * URL-based datastore whose type is not VVOL, VSAN or PMEM yields null.
     */
    public static String getDatastoreUUid(Datastore dsEntity) throws Exception
    {
    	DatastoreInfo dsInfo = dsEntity.getInfo();
    	DatastoreSummary summary = dsEntity.getSummary();
    	
    	String uuid = null;
    	String url = summary.getUrl();
    	String dsType = summary.getType();
    	if(dsInfo instanceof VmfsDatastoreInfo)
    	{
    		VmfsDatastoreInfo vmfsInfo=(VmfsDatastoreInfo)dsInfo;
    		uuid = vmfsInfo.getVmfs().getUuid();
    	}
    	else if(dsInfo instanceof NasDatastoreInfo)
    	{
    		NasDatastoreInfo nasInfo = (NasDatastoreInfo) dsInfo;
    		HostNasVolume nasVolume = nasInfo.getNas();
    		String rHost = nasVolume.getRemoteHost();
    		String rPath = nasVolume.getRemotePath();
    		if(rHost!=null && rPath!=null && !rHost.equals("") && !rPath.equals(""))
    		{
    			uuid = nasVolume.getRemoteHost()+":"+nasVolume.getRemotePath();
    		}
    		else
    		{
    			uuid=dsEntity.getName();
    		}
    	}
    	
    	else if(url!=null && !url.equals("")) //for vvol, vsan and pmem datastores the uuid is taken from the url
    	{
    		if("VVOL".equalsIgnoreCase(dsType))
    		{
    			// Takes the text after the last "vvol:" and drops the final character, e.g.
    			// ".../vvol:abc/" gives "abc". If the marker is absent, lastIndexOf gives -1, so
    			// the substring starts at index 4. The VSAN and PMEM branches below work the same
    			// way with their own markers.
    			uuid = url.substring(url.lastIndexOf("vvol:")+5,url.length()-1);
    		}
    		else if("VSAN".equalsIgnoreCase(dsType))
    		{
    			uuid = url.substring(url.lastIndexOf("vsan:")+5,url.length()-1);
    		}
    		else if("PMEM".equalsIgnoreCase(dsType))
    		{
    			uuid = url.substring(url.lastIndexOf("pmem:")+5,url.length()-1);
    		}
    	}
    	
    	else
    	{
    		uuid=dsEntity.getName();
    	}
    	
    	return uuid;
    }
    
    /**
     * Searches every datacenter for a datastore whose MOR value and computed UUID both match. It
     * returns null when there is no match or no datacenters. A failure inside one datacenter is
     * logged and the search moves on to the next.
     */
    public static Datastore getDatastoreManagedEntity(Folder rootFolderRef,String dsUuid,String dsMorId) throws Exception{
    	try{
    		ManagedEntity[] mEntities =new InventoryNavigator(rootFolderRef).searchManagedEntities("Datacenter");
    		if(mEntities==null || mEntities.length < 1)
    		{
    			return null;
    		}
    		else
    		{
	    		for(int l=0;l<mEntities.length;l++)
	    		{
		    		try{
		    			Datacenter dcEntity=(Datacenter)mEntities[l];
		    		   	Datastore[] dsArr = dcEntity.getDatastores();
		        		if(dsArr==null || dsArr.length < 1)
		        		{
		        			continue;
		        		}
		    			for(int k=0;k<dsArr.length;k++)
		            	{
		            		Datastore dEnt=dsArr[k];
		            		String uuid=getDatastoreUUid(dEnt);
		            		ManagedObjectReference dMor=dEnt.getMOR();
		            		if(dMor!=null && dMor.getVal().equals(dsMorId) && uuid!=null && dsUuid.equals(uuid))
		            		{
		            			return dEnt;
		            		}
		            	}
		    		}
			    	catch(Exception exp){
			    		VirtualLogger.printErr(4 ,"Exception in  getting the Datastore ManagedEntity details for Datastore with MorId : "+dsMorId+": and uuid : "+dsUuid,exp);
			    	}
	    		}
    		}
    	}
    	catch(Exception ee){
    		VirtualLogger.printErr(4 ,"Exception in  getting the Datacenter Entities while getting  details for Datastore Managed Entity with MorId : "+dsMorId,ee);
    	}
    	return null;
    }
        
    /**
     * Finds the datastore by MOR value in any datacenter. It returns free space either as a
     * percentage of capacity or in MiB, and null when nothing matches.
     */
    public static Double getDatastoreFreeSpace(Folder rootFolderRef,String dsMorId,boolean inPercent) throws Exception{
    	try{
    		ManagedEntity[] mEntities =new InventoryNavigator(rootFolderRef).searchManagedEntities("Datacenter");
    		if(mEntities==null || mEntities.length < 1)
    		{
    			return null;
    		}
    		else
    		{
	    		for(int l=0;l<mEntities.length;l++)
	    		{
		    		try{
		    			Datacenter dcEntity=(Datacenter)mEntities[l];
		    		   	Datastore[] dsArr = dcEntity.getDatastores();
		        		if(dsArr==null || dsArr.length < 1)
		        		{
		        			continue;
		        		}
		    			for(int k=0;k<dsArr.length;k++)
		            	{
		            		Datastore dEnt=dsArr[k];
		            		ManagedObjectReference dMor=dEnt.getMOR();
		            		if(dMor.getVal().equals(dsMorId))
		            		{
		                        double dsCapacity = dEnt.getSummary().getCapacity();
		                        double dsFreeSpace = dEnt.getSummary().getFreeSpace();

		                        if(inPercent){
		                           // Percentage of capacity, e.g. 25 GiB free of 100 GiB gives
		                           // 25.0. The values are doubles, so a zero capacity gives
		                           // Infinity or NaN rather than an exception.
		                           return (dsFreeSpace/dsCapacity)*100;
		                        }else{
		                           // Bytes divided by 1048576 gives MiB, e.g. 10737418240 bytes
		                           // gives 10240.0.
		                           return (dsFreeSpace/1048576);
		                        }
		            		}
		            	}
		    		}
			    	catch(Exception exp){
			    		VirtualLogger.printErr(4 ,"Exception in  getting the DatastoreFreeSpace details for Datastore with MorId : "+dsMorId,exp);
			    	}
	    		}
    		}
    	}
    	catch(Exception ee){
    		VirtualLogger.printErr(4 ,"Exception in  getting the Datacenter Entities while getting  details for Datastore with MorId : "+dsMorId,ee);
    	}
    	return null;
    }

    /**
     * Looks up the host by name under the vCenter and returns its UUID, model, vendor, CPU model,
     * OS type and OS version. It returns null when the summary is missing, when the hardware
     * summary or UUID is missing, or when any exception occurs, including a host that is not
     * found.
     */
    public static HashMap<String, Object> getHostHardwareData(String vCenterName, String hostEntName) {
    	HashMap<String, Object> componentMap = null;
    	try{
    	   HostSystem hostEntity=(HostSystem) VMwareAPIUtil.getServerManagedEntity(VMwareAPIUtil.getRootFolder(vCenterName), "HostSystem",hostEntName);
    	   HostListSummary hostSummary=hostEntity.getSummary();
    	   if(hostSummary==null) {
    		   return null;
    	   }
    	   HostHardwareSummary hardwareSummary=hostSummary.getHardware();
           if(hardwareSummary != null && hardwareSummary.getUuid() != null){
        	   componentMap = new HashMap<String, Object>();
        	   componentMap.put("HW_UUID", hardwareSummary.getUuid());
        	   componentMap.put("HW_MODEL",hardwareSummary.getModel());
        	   componentMap.put("HW_MANUFACTURER", hardwareSummary.getVendor());
        	   componentMap.put("HW_ARCHITECTURE", hardwareSummary.getCpuModel());
        	   HostConfigSummary configSummary=hostSummary.getConfig();
        	   AboutInfo abtInfo = configSummary.getProduct();
        	   componentMap.put("HW_OS",abtInfo.getOsType());
        	   componentMap.put("HW_OSVERSION",abtInfo.getVersion());
           }
    	}
    	catch(Exception ex){
    		VirtualLogger.printErr(1 ,"Exception in getting the Hardware details(VMware API) for Host : "+hostEntName,ex);
    	}
    	return componentMap;
    }
    
    /**
     * Reads only the first HostSystem found. The caller's connection is used when given; otherwise
     * the device's session connection is used. The map holds "uuid" and "managementServerIP" only
     * when each is present. No connection, no hosts or an exception returns null; an empty host
     * array makes index 0 throw into the catch.
     */
    public static Map<String,String> getESXDetailsForDiscoveryCheck(String devMOName,ServerConnection sConnection)
    {
    	Map<String,String> toRet = null;
    	try{
    		if(sConnection==null){
            	sConnection = VMwareSessionHandler.getInstance().getServerConnection(devMOName);
            }
            if(sConnection==null){
            	return null;
            }
            ServiceInstance si = sConnection.getServiceInstance();
            ManagedEntity[] hostEntities = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("HostSystem");
            if (hostEntities == null){ 
            	return null;
            }
            toRet = new HashMap<String,String>();
            HostSystem hostEntity=(HostSystem)hostEntities[0];
       	    HostListSummary hostSummary=hostEntity.getSummary();
       	    HostHardwareSummary hardwareSummary=hostSummary.getHardware();
       	    if(hardwareSummary != null && hardwareSummary.getUuid() != null){
       	    	toRet.put("uuid", hardwareSummary.getUuid());
       	    }
       	    if(hostSummary.getManagementServerIp()!=null){
       	    	toRet.put("managementServerIP", hostSummary.getManagementServerIp());
       	    }
       	    return toRet;
    	}
    	catch(Exception e){
    		VirtualLogger.printErr(1, "Exception while getting ESX details during discovery for "+devMOName,e);
    	}
    	return null;
    }
    
    /**
     * Fills partitionDetails with one [index, path] row per guest disk of the VM and sets
     * "parentObj" in graphProp to the parent vCenter name. It returns true only if at least one
     * disk was added. Unknown entity or parent names, or guest tools that are not installed or not
     * running, return false.
     */
    public static boolean isVMDiskMonitorAdditionAllowed(String moName,Vector<Vector>partitionDetails,Properties graphProp)
	{
		boolean canAdd = false;
    	try
    	{
    		Map<String,String> entityNameVsParentName = VMwareDBUtil.getInstance().getEntityNameVsParentNameForVM(moName);
    		String entityName = entityNameVsParentName.get("entityName");
    		String parentName = entityNameVsParentName.get("parentName");
    		if(entityName==null || entityName.equals("") || parentName==null || parentName.equals(""))
    		{
    			return canAdd;
    		}
			VirtualMachine vm = (VirtualMachine) VMwareAPIUtil.getServerManagedEntity(VMwareAPIUtil.getRootFolder(parentName), "VirtualMachine", entityName);
			GuestInfo guestinfo = vm.getGuest();
			if(guestinfo.getToolsVersionStatus2().equals(VirtualMachineToolsVersionStatus.guestToolsNotInstalled.toString()) || !guestinfo.getToolsRunningStatus().equals(VirtualMachineToolsRunningStatus.guestToolsRunning.toString()))
			{
				return canAdd;
			}
			if(guestinfo!=null)
			{
				GuestDiskInfo[] diskInfo = guestinfo.getDisk();
				if(diskInfo!=null)
				{
					int index=0;
					for (GuestDiskInfo disk : diskInfo)
					{
						Vector<String> diskDetails = new Vector<String>();
						diskDetails.addElement(String.valueOf(index++));
						String diskPath= disk.getDiskPath();
						// Drops one trailing slash or backslash so that paths match the stored
						// form, e.g. "C:\\" becomes "C:". A lone "/" is kept because len must
						// exceed 1.
						int len=diskPath.length();
						char lastCharOfPath=diskPath.charAt(len-1);
						if((lastCharOfPath=='\\'||lastCharOfPath=='/')&&len>1)
						{
							diskPath=diskPath.substring(0,len-1);
						}
						diskDetails.addElement(diskPath);
						partitionDetails.add(diskDetails);
						canAdd=true;
						graphProp.setProperty("parentObj", parentName);
					}
				}
			}
    	}
    	catch(Exception e)
    	{
    		VirtualLogger.printErr(1,"Unable to add VMware disk partition monitors ",e);
    	}
		return canAdd;
	}

	/**
	 * Returns the used space of the guest disk whose trimmed path equals pdName, as a percentage.
	 * It returns -1.0 when the disk is not found, when guest tools are not installed or not
	 * running, or on any exception.
	 */
	public static Double getVMDiskUsedSpace(Folder rootFolderRef, String entityName, String pdName) 
	{
		Double usedSpace = -1.0;
		try
		{
			ManagedEntity mEntity = new InventoryNavigator(rootFolderRef).searchManagedEntity("VirtualMachine", entityName);
			VirtualMachine vm =(VirtualMachine) mEntity;
			GuestInfo guestinfo = vm.getGuest();
			if(guestinfo.getToolsVersionStatus2().equals(VirtualMachineToolsVersionStatus.guestToolsNotInstalled.toString()) || !guestinfo.getToolsRunningStatus().equals(VirtualMachineToolsRunningStatus.guestToolsRunning.toString()))
			{
				return usedSpace;
			}
			if(guestinfo!=null)
			{
				GuestDiskInfo[] diskInfo = guestinfo.getDisk();
				if(diskInfo!=null)
				{
					for (GuestDiskInfo disk : diskInfo)
					{
						String diskPath=disk.getDiskPath();
						int len=diskPath.length();
						char lastCharOfPath=diskPath.charAt(len-1);
						if((lastCharOfPath=='\\'||lastCharOfPath=='/')&&len>1)
						{
							diskPath=diskPath.substring(0,len-1);
						}
						if(diskPath!=null && diskPath.equals(pdName)){
					    	// Used fraction times 100, e.g. capacity 100 and free 25 give 75.0. A
					    	// zero capacity gives NaN.
					    	usedSpace= ((double)disk.getCapacity()-disk.getFreeSpace())/disk.getCapacity()*100;
					    	return usedSpace;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			VirtualLogger.printErr(1,"Cannot get VMware disk used space ",e);
		}
		return usedSpace;
	}

	/**
	 * For each VM UUID it finds the VM by entity name and compares its guest disks with the stored
	 * disk list. Guest disks not in that list are returned under the UUID, numbered from 0 among
	 * the new disks only. Matched paths are removed from the caller's stored list, and a UUID
	 * whose list ends empty is removed from vmwareVMDiskDetailsFromDB. The map is left holding
	 * only disks that no longer exist.
	 */
	public static Map<String, Vector<Vector<String>>> getDiskDetailsFromEnvironmentForParent(
			String parentMOName,Map<String, Object> vmwareVMDiskDetailsFromDB, Map<String, Object> uuidVsEntityName) {

		Map<String, Vector<Vector<String>>> toRet = new HashMap<String, Vector<Vector<String>>>();
		try
		{
			for(String uuid : uuidVsEntityName.keySet())
			{
				String vmENtityName = (String) uuidVsEntityName.get(uuid);
				List<String> existingDisks=(List)vmwareVMDiskDetailsFromDB.get(uuid);
				VirtualMachine vm = (VirtualMachine)VMwareAPIUtil.getServerManagedEntity(VMwareAPIUtil.getRootFolder(parentMOName), "VirtualMachine", vmENtityName);
				GuestInfo guestinfo = vm.getGuest();
				// VMs whose guest tools are not installed or not running are skipped and keep
				// their stored disk entries untouched.
				if(guestinfo == null || guestinfo.getToolsVersionStatus2().equals(VirtualMachineToolsVersionStatus.guestToolsNotInstalled.toString()) || !guestinfo.getToolsRunningStatus().equals(VirtualMachineToolsRunningStatus.guestToolsRunning.toString()))
				{
					continue;
				}
				if(guestinfo!=null)
				{
					GuestDiskInfo[] diskInfo = guestinfo.getDisk();
					if(diskInfo!=null)
					{
						Vector<Vector<String>> newDisks = new Vector<Vector<String>>();
						int index=0;
						for (GuestDiskInfo disk : diskInfo)
						{
							String diskPath=disk.getDiskPath();
							int len=diskPath.length();
							char lastCharOfPath=diskPath.charAt(len-1);
							if((lastCharOfPath=='\\'||lastCharOfPath=='/')&&len>1)
							{
								diskPath=diskPath.substring(0,len-1);
							}
							// This removes from the caller's list in place. If the UUID has no
							// stored list, existingDisks is null and this throws into the outer
							// catch, which ends the loop for all remaining VMs.
							boolean isDiskExist=existingDisks.remove(diskPath);
							if(!isDiskExist)
							{
								Vector<String> newDisk = new Vector<String>();
								newDisk.addElement(String.valueOf(index++));
						        newDisk.addElement(diskPath);
						        newDisks.addElement(newDisk);
							}
						}
						if(newDisks!=null && !newDisks.isEmpty())
						{
							toRet.put(uuid,newDisks);
						}
						if(existingDisks!=null && existingDisks.isEmpty())
						{
							vmwareVMDiskDetailsFromDB.remove(uuid);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			VirtualLogger.printErr(1, "Cannot get fresh VMware disks from environment "+parentMOName,e);
		}
		return toRet;
	}
}
