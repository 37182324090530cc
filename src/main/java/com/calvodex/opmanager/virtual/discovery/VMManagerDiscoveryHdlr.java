/*
 * Queues VMware and Xen inventory discoveries per server and runs each kind on its own background
 * worker thread. Separately, it resolves the names of newly found hosts and VMs so that only
 * addresses not already in the topology go to network discovery. discoverVMwareServer and
 * discoverXenPool refuse a server that is already queued or marked INPROGRESS in
 * VMDiscoveryStatus. Otherwise they mark it INPROGRESS, queue its credentials and start a worker
 * if none is running. The worker loops over its queue until it is empty, syncing inventory and
 * then releasing the server's status. discoverHostAndVms spreads name resolution over a thread
 * pool, waits on a shared counter, then starts network discovery and clears the shared
 * collections.
 */
package com.calvodex.opmanager.virtual.discovery;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import com.calvodex.opmanager.virtual.vmware.VMwareInventorySync;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.xen.XenInventorySync;
import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class VMManagerDiscoveryHdlr {

	/**
	 * Lazily created singleton, so every caller shares the queues, flags and collections below.
	 */
	private static VMManagerDiscoveryHdlr discoveryHandle = null;
	/**
	 * Credentials of VMware servers waiting for sync, keyed by device name. A present key makes
	 * discoverVMwareServer refuse a repeat request, and the worker removes the entry after the
	 * sync succeeds or fails.
	 */
	private Map<String, VMwareCredInfo> discoveryQueue = new ConcurrentHashMap<String, VMwareCredInfo>();
	/**
	 * serverType and discoveryType for each queued device; the worker reads them to build the
	 * inventory sync.
	 */
	private Map<String, Properties> discoveryPropsMap = new ConcurrentHashMap<String, Properties>();
	/**
	 * True while a VMware worker thread is running; it is set and cleared only while
	 * discoveryProcessLock is held.
	 */
	private boolean discoverProcessStatus = Boolean.FALSE;
	private Lock discoveryProcessLock = new ReentrantLock();
	/**
	 * Audit properties taken from the requesting thread's APIThreadLocal, so that the worker
	 * thread can record the user and client address. When none were present, the audit entry is
	 * made as System.
	 */
	private Map<String, Properties> vmwareAuditMap = new ConcurrentHashMap<String, Properties>();
	
	private Map<String, XenCredInfo> xenDiscQueue = new ConcurrentHashMap<String, XenCredInfo>();
	/**
	 * Discovery type per Xen master; the Xen worker reads it but never removes it.
	 */
	private Map<String, Integer> xenDiscTypeMap = new ConcurrentHashMap<String, Integer>();
	private boolean xenProcessStatus = Boolean.FALSE;
	private Lock xenProcessLock = new ReentrantLock();
	
	private VMManagerDiscoveryHdlr() {
		
	}


	/**
	 * Synchronized so that concurrent first calls still create exactly one instance.
	 */
	public static synchronized VMManagerDiscoveryHdlr getInstance() {
		if(discoveryHandle == null) {
			discoveryHandle = new VMManagerDiscoveryHdlr();
		}
		return discoveryHandle;
	}

	/**
	 * Returns INPROGRESS when the server is queued, otherwise HOST_DISCOVERY_ALREADY_INITIATED. A
	 * server that is not queued but whose status is still INPROGRESS is refused as well.
	 */
	public String discoverVMwareServer(String deviceName, VMwareCredInfo credInfo, String serverType, int discoveryType) {
		if(discoveryQueue.containsKey(deviceName)) {
			VirtualLogger.printErr(1,"Server already added into discovery Queue:"+deviceName,null);
			return "HOST_DISCOVERY_ALREADY_INITIATED";
		}
		String hostDiscStatus = VMDiscoveryStatus.getInstance().getStatus(deviceName);
		if(!"INPROGRESS".equalsIgnoreCase(hostDiscStatus)) {
			Properties props = new Properties();
			props.put("serverType", serverType);
			// Stored as a boxed Integer; the worker unboxes it with an (int) cast.
			props.put("discoveryType", discoveryType);
			discoveryPropsMap.put(deviceName, props);
			setDiscoverProcessStatus(true, deviceName, credInfo);
			return "INPROGRESS";
		}else{
			VirtualLogger.printErr(1,"Server discovery already initiated:"+deviceName,null);
			return "HOST_DISCOVERY_ALREADY_INITIATED";
		}
	}

	/**
	 * With status true, queues the server and starts a worker if none is running. With false, the
	 * worker calls it after each pass, and the flag is cleared only if the queue is empty, so a
	 * server queued during a pass keeps the loop going.
	 */
	private void setDiscoverProcessStatus(boolean status, String serverName, VMwareCredInfo credInfo) {
		try {
			if(status) {		// Discovery Initiated
				VMDiscoveryStatus.getInstance().setStatus(serverName,"INPROGRESS");
			}
			discoveryProcessLock.lock();
			if(status) {		// Discovery Initiated
				discoveryQueue.put(serverName, credInfo);
				Properties auditProperties = (Properties) APIThreadLocal.get();
				if(auditProperties != null){
					vmwareAuditMap.put(serverName, auditProperties);
				}
				// The start decision and the flag change happen together under the lock, so two
				// concurrent requests cannot both start a worker.
				if(!discoverProcessStatus && discoveryQueue.size() > 0) {
					discoverProcessStatus = true;
					new Thread(new VIDiscoveryThread()).start();
				}
			} else {			// Discovery completed
				if(discoverProcessStatus && discoveryQueue.isEmpty()) {
					discoverProcessStatus = false;
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			discoveryProcessLock.unlock();
		}
	}


	class VIDiscoveryThread implements Runnable{

		@Override
		public void run() {
			// Each pass iterates a weakly consistent ConcurrentHashMap key view, so a device added
			// mid-pass may be handled in this pass or the next. The loop also stops once
			// VMwareSessionHandler.shutdown is set.
			while(!VMwareSessionHandler.shutdown && discoverProcessStatus) {
				for(String deviceName : discoveryQueue.keySet()) {
					boolean result=Boolean.FALSE;
					String auditMessage = "Failed";
					DeviceCache device = null;
					VMwareCredInfo credInfo = null;
					try {
						Properties discoverProps = discoveryPropsMap.get(deviceName);
						String serverType = (String)discoverProps.get("serverType");
						// A missing props entry throws here; the catch block below then removes
						// the device's credentials and the audit records Failed.
						int discType = (int)discoverProps.get("discoveryType");
						
						VMwareInventorySync vmwareSync = new VMwareInventorySync(deviceName, discType);
						vmwareSync.setApiCredential(discoveryQueue.get(deviceName));
						vmwareSync.setServerType(serverType);
						result = vmwareSync.inventorySync();
						// The credentials are removed only after the sync, and the removed object
						// is reused for tag insertion before being cleared.
						credInfo = discoveryQueue.remove(deviceName);
						// For vCenter servers, tags are fetched with the same credentials. The
						// elapsed time is logged in whole seconds, so 2500 ms logs as 2.
						if(VMDiscoveryStatus.getInstance().getDiscoveryServerType(deviceName).equals("vCenter")) {
							Long startTime = System.currentTimeMillis();
							VMwareAPIUtil.insertTagsIntoDB(deviceName, credInfo.getUserName(), credInfo.getPassword(),credInfo.getTimeOut());
							Long endTime = System.currentTimeMillis();
							VirtualLogger.printLog(4,	"Time taken for vmware tags operation is "+((endTime-startTime)/1000)+" seconds");
						}
						if(credInfo!=null)
							credInfo.clearCredential();
						if(!result) {
							auditMessage = "Failed";
						} else if(result) {
							auditMessage = "Success";
						}
					}catch(Exception ex) {
						auditMessage = "Failed";
						ex.printStackTrace();
						// Removing the credentials on failure too keeps a failed device from
						// staying in the queue and being retried on every pass.
						if(credInfo == null)
							credInfo = discoveryQueue.remove(deviceName);
						if(credInfo!=null)
							credInfo.clearCredential();
					}finally{
						try{
							// The device is looked up through its MO name derived from the DNS
							// name; its display name and MO id fill the audit record.
							device = DeviceCacheHandler.getInstance().getDevice(VMwareDBUtil.getInstance().getMONamefromDNS(deviceName));
							Properties auditProps = new Properties();
							Properties auditMap = vmwareAuditMap.remove(deviceName);
							Map auditOperations = OpManagerServerUtil.auditOperations;
							if(auditMessage.equals("Success")){
								// OPERATIONID comes from OpManagerServerUtil.auditOperations,
								// keyed by the same resource key whose localized text forms the
								// description.
								auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.inventory.success")+"");
								auditProps.put("DESCRIPTION",device.getDisplayName()+" "+NmsUtil.GetString("webclient.audit.vmware.inventory.success"));
							}else if(auditMessage.equals("Failed")){
								auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.vmware.inventory.failure")+"");
								auditProps.put("DESCRIPTION",device.getDisplayName()+" "+NmsUtil.GetString("webclient.audit.vmware.inventory.failure"));
							}
							auditProps.put("TIME",System.currentTimeMillis()+"");
							auditProps.put("MOID",String.valueOf(device.getMoID()));
							if(auditMap == null){
								auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
								auditProps.put("USERNAME","System");
							}else{
								auditProps.put("USERNAME",auditMap.getProperty("USERNAME"));
								// A request from the IPv6 loopback address 0:0:0:0:0:0:0:1 is
								// recorded under the local host name instead.
								if(Pattern.matches("0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:1{1}",auditMap.getProperty("clientAddress"))){
									auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
								}else{
									auditProps.put("CLIENTADDRESS",auditMap.getProperty("clientAddress"));
								}
							}
							auditProps.put("LEVEL",3);
							AuditUtil.getInstance().auditEntry(auditProps);
							// releaseResources runs on both the normal and the error path of the
							// audit, so the device's discovery status is released either way.
							VMDiscoveryStatus.getInstance().releaseResources(deviceName);
						}catch(Exception ex){
							VirtualLogger.printErr(1,"Error while auditing updateInventory for VMware "+deviceName,null);
							VMDiscoveryStatus.getInstance().releaseResources(deviceName);
						}
					}

				}
				// After a full pass, tries to clear the running flag; it stays set if new devices
				// were queued meanwhile.
				setDiscoverProcessStatus(false, "", null);
			}
		}

	}

	/**
	 * Xen counterpart of discoverVMwareServer, with the same return values; Xen syncs write no
	 * audit entries.
	 */
	public String discoverXenPool(String xenMaster, XenCredInfo credInfo, int discoveryType) {
		if(xenDiscQueue.containsKey(xenMaster)) {
			VirtualLogger.printErr(1, "Master already added into discovery Queue:"+ xenMaster, null);
			return "HOST_DISCOVERY_ALREADY_INITIATED";
		}
		String status = VMDiscoveryStatus.getInstance().getStatus(xenMaster);
		if(!"INPROGRESS".equalsIgnoreCase(status)) {
			xenDiscTypeMap.put(xenMaster, new Integer(discoveryType));
			setXenProcessStatus(true, xenMaster, credInfo);
			return "INPROGRESS";
		}else {
			VirtualLogger.printErr(1, "Xen Master discovery already initiated:"+xenMaster,null);
			return "HOST_DISCOVERY_ALREADY_INITIATED";
		}
	}
	/**
	 * Same locking and single-worker logic as setDiscoverProcessStatus, applied to the Xen queue
	 * and flag.
	 */
	private void setXenProcessStatus(boolean status, String serverName, XenCredInfo credInfo) {
		try {
			if(status) {		// Discovery Initiated
				VMDiscoveryStatus.getInstance().setStatus(serverName,"INPROGRESS");
			}
			xenProcessLock.lock();
			if(status) {		// Discovery Initiated
				xenDiscQueue.put(serverName, credInfo);
				if(!xenProcessStatus && xenDiscQueue.size() > 0) {
					xenProcessStatus = true;
					new Thread(new XenDiscoveryThread()).start();
				}
			} else {			// Discovery completed
				if(xenProcessStatus && xenDiscQueue.isEmpty()) {
					xenProcessStatus = false;
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			xenProcessLock.unlock();
		}
	}


	class XenDiscoveryThread implements Runnable{

		@Override
		public void run() {
			// Unlike the VMware worker, only xenProcessStatus ends this loop.
			while(xenProcessStatus) {
				for(String master : xenDiscQueue.keySet()) {
					try {
						int discType = xenDiscTypeMap.get(master);
						XenInventorySync xenSync = new XenInventorySync(master, discType);
						// The master leaves the queue as soon as its credentials are handed over,
						// even if inventorySync then throws.
						xenSync.setApiCredential(xenDiscQueue.remove(master));
						xenSync.inventorySync();
					}catch(Exception ex) {
						ex.printStackTrace();
					}finally{
						// Releases the master's status whatever the outcome, so a later
						// discoverXenPool call is not refused.
						VMDiscoveryStatus.getInstance().releaseResources(master);
					}
				}
				setXenProcessStatus(false, "", null);
			}
		}
	}

	// Filled concurrently by the ResolveInetAddr workers
	Set<String> devicesToDiscover = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Canonical and given names of devices that resolved successfully; these are passed to
	 * VMDiscoveryStatus and then cleared.
	 */
	List<String> resolvedDevices = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * IP addresses of existing topology objects; the resolver tasks only read it, to skip devices
	 * already known.
	 */
	List existIpList = new ArrayList();
	/**
	 * Chosen on each call from the parent device's poll-by-IP setting, and read by every resolver
	 * task.
	 */
	private Boolean pollUsingIpAddress = Boolean.TRUE;
	private AtomicInteger remAddrToResolve;
	ExecutorService inetAddrExecutor;

	/**
	 * This method used to discover newly added host and vms
	 * @param discoverDevices newly added vms and hosts
	 * @param mgmtServer management server the devices belong to
	 */
	public void discoverHostAndVms(List<Map> discoverDevices, String mgmtServer) {
		// Does nothing for an empty list, a blank server name, or a discovery mode other than 1.
		if(discoverDevices.isEmpty() || VirtualizationUtil.isNullOrBlank(mgmtServer))
			return;
		VMDiscoveryStatus discStatus =  VMDiscoveryStatus.getInstance();
		if(discStatus.getDiscoveryMode(mgmtServer) != 1){  //Not network discovery
			return;
		}
		VirtualLogger.printLog(4,"discoverHostsAndVMs for "+mgmtServer+"::"+discoverDevices);
		try{
			// Fills existIpList from OpManagerObject and DomainController objects. A failure here
			// is only printed, so resolution goes on with whatever was collected.
			TopoAPI topoAPI = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
			Properties props = new Properties();
			props.setProperty("classname", "OpManagerObject");
			Vector existDevices=topoAPI.getObjects("OpManagerObject", props);
			int i;
			if(existDevices!=null){
				int length=existDevices.size();
				for(i=0; i<length;i++)
				{
					OpManagerObject obj=(OpManagerObject)existDevices.get(i);
					if(obj!=null)
					{
						existIpList.add(obj.getIpAddress());
					}
				}
				existDevices.clear();
				existDevices=null;
			}
			//getting the domain controller alone from topo objects.
			Properties dcprops = new Properties();
			dcprops.setProperty("category", "DomainController");
			Vector existDC = topoAPI.getObjects("DCObject", dcprops);
			//adding domain controller in the existing list.
			if(existDC!=null){
				int dcLen = existDC.size();
				for(int k=0; k<dcLen; k++)
				{
					OpManagerObject dcObj = (OpManagerObject) existDC.get(k);
					if(dcObj!=null && !existIpList.contains(dcObj.getIpAddress()))
					{
						existIpList.add(dcObj.getIpAddress());
					}
				}
				existDC.clear();
				existDC = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		String parentMOName = discStatus.getParentMOName(mgmtServer);
		DeviceCache deviceMO = DeviceCacheHandler.getInstance().getDevice(parentMOName);
		// Only the string "false" switches to preferring the resolved address; a missing parent
		// device keeps IP polling.
		if(deviceMO != null && deviceMO.getPollUsingIPAddress().equals("false")) {
			pollUsingIpAddress = Boolean.FALSE;
		}else {
			pollUsingIpAddress = Boolean.TRUE;
		}
		int numberOfDevices = discoverDevices.size();
		// The pool size comes from DiscoveryUtil based on the device count.
		int executorCount = DiscoveryUtil.getInstance().getThreadCount(numberOfDevices, 40, 100);
		// The counter grows by one for each submitted task, and each task decrements it in its
		// finally block, so it reaches 0 once every submitted task has finished.
		remAddrToResolve=new AtomicInteger(0);
		// Fixed-size pool with an unbounded queue, so every device is accepted and waits for a
		// free thread.
		inetAddrExecutor = new ThreadPoolExecutor(executorCount, executorCount, 0L, TimeUnit.MILLISECONDS,new LinkedBlockingQueue());

		for(int i= 0;i< numberOfDevices;i++) {
			Map devParams = discoverDevices.get(i);
			String devType = (String)devParams.get("entitytype");
			// Entries without an entitytype get no task and do not count toward remAddrToResolve.
			if(devType != null) {
				String devName = (String)devParams.get("entityname");
				String devIpAddress = null;
				String devDNSName = null;
				if(devParams.get("dnsname") != null) {
					devDNSName = (String)devParams.get("dnsname");
				}
				if(devParams.get("ipaddress") != null){
					devIpAddress = (String)devParams.get("ipaddress");
				}
				// Without a DNS name, the entity name is resolved instead.
				if(VirtualizationUtil.isNullOrBlank(devDNSName)) {
					devDNSName = devName;
				}
				// Incremented before execute, so the wait loop cannot see 0 while a submitted task
				// is still pending.
				remAddrToResolve.incrementAndGet();
				inetAddrExecutor.execute(new ResolveInetAddr(devDNSName, devIpAddress));
			}
		}
		// shutdown lets queued tasks finish but accepts no new ones.
		inetAddrExecutor.shutdown();
		// Polls the counter once a second; exceptions such as an interrupt are printed and the
		// wait continues.
		while(true){
			try {
				int remainingCount = remAddrToResolve.get();
				if(remainingCount > 0)
				{
					Thread.sleep(1 * 1000);
				}else{
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		discStatus.setDiscoveredDevicesList(mgmtServer, resolvedDevices);
		
		VirtualLogger.printLog(1,"Network Discovery for devices:"+devicesToDiscover);
		// Network discovery starts only when at least one new address was found, using the
		// server's stored credentials and netmask.
		if(devicesToDiscover.size() > 0){
			NetworkDiscovery.getInstance().startDevicesDiscovery(new ArrayList(devicesToDiscover), discStatus.getCredentialArray(mgmtServer), discStatus.getNetmask(mgmtServer), true);
		}
		VirtualLogger.printLog(1,"Network Discovery finished for devices:"+devicesToDiscover);
		// Cleared so that the next call starts empty.
		devicesToDiscover.clear();
		resolvedDevices.clear();
		existIpList.clear();
	}
    
	/**
	 * Resolves one device and, unless its chosen address is already in existIpList, adds it to
	 * devicesToDiscover.
	 */
	class ResolveInetAddr implements Runnable {
		String devName = null;
		String ipAddr = null;

		ResolveInetAddr(String deviceName, String ipAddress) {
			devName = deviceName;
			ipAddr = ipAddress;
		}

		public void run() {
			String deviceToAdd = null;
			try{
				// getByName does the DNS lookup; an unknown host throws and falls through to the
				// catch block.
				InetAddress inAddr = InetAddress.getByName(devName);
				String dnsName = inAddr.getCanonicalHostName();
				String ipAddress = inAddr.getHostAddress();
				if(pollUsingIpAddress) {
					if(!VirtualizationUtil.isNullOrBlank(ipAddr))
						deviceToAdd = ipAddr;
					else if(!VirtualizationUtil.isNullOrBlank(ipAddress))
						deviceToAdd = ipAddress;
					else if(!VirtualizationUtil.isNullOrBlank(devName))
						deviceToAdd = devName;
				}else {
					if(!VirtualizationUtil.isNullOrBlank(ipAddress))
						deviceToAdd = ipAddress;
					else if(!VirtualizationUtil.isNullOrBlank(ipAddr))
						deviceToAdd = ipAddr;
					else if(!VirtualizationUtil.isNullOrBlank(devName))
						deviceToAdd = devName;
				}
				// Both names are recorded only when the lookup succeeded.
				resolvedDevices.add(dnsName);
				resolvedDevices.add(devName);
			}catch(Exception ex){
				// When the lookup fails, only a supplied IP can still be queued; without one the
				// device is dropped.
				if(!VirtualizationUtil.isNullOrBlank(ipAddr)){
					deviceToAdd = ipAddr;
				}
			}finally{
				// The set removes duplicates, and addresses already in the topology are skipped.
				if(deviceToAdd != null && !existIpList.contains(deviceToAdd)){
					devicesToDiscover.add(deviceToAdd);
				}
				// Decremented in finally, so a failed lookup still lets the wait loop in
				// discoverHostAndVms end.
				remAddrToResolve.decrementAndGet();
			}
		}
	}


}
