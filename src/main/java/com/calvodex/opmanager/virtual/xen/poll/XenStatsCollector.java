/*
 * Polls one Xen host or VM metric through the Xen API and hands the result on to be stored. run
 * calls collectPollMetrics, which chooses the host or VM path from the polled data's community or
 * name. That path looks up the entity by uuid and then dispatches on the oid to a metric method,
 * which queries data sources and builds a CollectedInfo. Every Xen API call here runs under one
 * static lock shared by all instances, and most calls are timed into the shared PollingInfo. A
 * null result at any stage ends in a failure audit instead of a store.
 */
package com.calvodex.opmanager.virtual.xen.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.StoreData;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.xen.XenAPIUtil;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.VM;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * XenStatsCollector provides capability to collect Xen stats from Xen
 * servers. It uses XenAPI classes to get the xen data.
 */
public class XenStatsCollector implements Runnable {
	/**
	 * Supplies the PolledData, the Xen connection, the entity uuid and the PollingInfo for this
	 * collector's single poll.
	 */
	private XenPollEntity pollInfo;
	/**
	 * Refreshed at the start of collectPollMetrics; while it is null, updatePollingInfo does
	 * nothing.
	 */
	private PollingInfo pinfo = null;
	/**
	 * Shared audit singleton: it records failures and counts each data-source query made through
	 * getHostMetricValue and getVMMetricValue.
	 */
	private DataCollectionAudit audit = DataCollectionAudit.getInstance();
	
	/**
	 * Xen Stats Collector constructor
	 * @param pollEntity entity to be polled
	 */
	public XenStatsCollector(XenPollEntity pollEntity){
		pollInfo = pollEntity;
	}

	public void run(){
		collectPollMetrics();
	}
	
	/**
	 * Static, so Xen API calls from every collector instance and thread run one at a time. Methods
	 * that already hold it call helpers that lock it again, which works because Java monitors are
	 * reentrant.
	 */
	private static Object syncObj = new Object();
	/**
	 * Collects the polling stats from Xen servers
	 */
	public void collectPollMetrics(){
		PolledData pdata = pollInfo.getPolledData();
		// Without polled data there is nothing to identify or store, so the poll ends quietly with
		// no failure audit.
		if(pdata == null)
		{
			return;
		}

		pinfo = pollInfo.getPollInfo();
		VirtualLogger.logXenOut(4,"Unique Id :: "+pdata.getId()+":"+pdata.getKey()+" :: Schedule Started Time : "+XenAPIUtil.getXenDateFormat().format(System.currentTimeMillis()));
		// The entity type is carried in the community field and the metric id in the oid field.
		String eType=pdata.getCommunity();
		String eId=pdata.getOid();
		String pdName=pdata.getName();
		Boolean isRemote = Boolean.FALSE;
		CollectedInfo colInfo=null;
		try
		{	
			VirtualLogger.logXenOut(4,"Unique Id :: "+pdata.getId()+":"+pdata.getKey()+" :: PD reqest sent Time : "+XenAPIUtil.getXenDateFormat().format(System.currentTimeMillis()));
			// A match on either the type or the name substring picks the branch. If neither branch
			// matches, colInfo stays null and the failure audit below runs. A null community
			// throws inside the try and is only logged.
			if(eType.equals("HostSystem") || pdName.indexOf("Xen-host") != -1){
				colInfo=collectHostMetrics(pollInfo);
			}
			else if(eType.equals("VirtualMachine") || pdName.indexOf("Xen-vm") != -1){
				colInfo=collectVMMetrics(pollInfo);
			}
			VirtualLogger.logXenOut(4,"Unique Id :: "+pdata.getId()+":"+pdata.getKey()+" :: PD reqest data received Time : "+XenAPIUtil.getXenDateFormat().format(System.currentTimeMillis()));
		}
		catch(Exception e){
			// Exceptions leave colInfo null, so control still reaches the failure audit below.
			VirtualLogger.logXenErr(4,"Problem in collecting stats for the entity : "+pdata.getParentObj()+" for metric "+pdata.getName(), e);
		}
		
		if(colInfo != null){
			VirtualLogger.logXenOut(4,"Stats Collected for pd:"+pdata.getAgent()+":"+pdata.getOid()+":"+pdata.getPolicyName()+":"+pdata.getCommunity());
			// The agent and the polling info are attached only after collection, so the store sees
			// the timings gathered during this poll.
			colInfo.setAgent(pdata.getAgent());
			if (pinfo != null){
				colInfo.addPollingInfo(pinfo);
				colInfo.setStoreTime(System.currentTimeMillis());
			}
			// Constructing StoreData is what passes the collected values on; the instance itself
			// is not kept.
			new StoreData(colInfo);
			VirtualLogger.logXenOut(4,"Unique Id :: "+pdata.getId()+":"+pdata.getKey()+" :: Data stored Time : "+XenAPIUtil.getXenDateFormat().format(System.currentTimeMillis()));
		}else{
			VirtualLogger.logXenOut(4,"No Stats Collected for pd:"+pdata.getAgent()+":"+pdata.getOid()+":"+pdata.getPolicyName()+":"+pdata.getCommunity());
			// The inner collectors may already have audited their own failure for the same polled
			// data before this one.
			audit.logFailure(pdata, "No response received from Xen API",true);
		}
	}
	
	/**
	 * The first request time is set only while it is still 0, so across the several Xen calls of
	 * one poll the earliest send time is kept. Each call's send and receive times still go to
	 * setReqProcessOffset.
	 */
	private void updatePollingInfo(long reqSentTime, long respRecTime){
		if(pinfo != null){
			if(pinfo.getReqToDevTime() == 0){
				pinfo.setReqToDevTime(reqSentTime);
			}
			pinfo.setReqProcessOffset(reqSentTime, respRecTime,true);
		}
	}
	
	/**
	 * Resolves the host by uuid, then computes the metric named by the oid. A failed lookup is
	 * logged and audited and returns null. Exceptions from the metric methods are also logged and
	 * audited and return null. An oid matching no case returns null with no audit here, which
	 * leaves the audit to collectPollMetrics.
	 */
	private CollectedInfo collectHostMetrics(XenPollEntity pollInfo)
	{	
		PolledData pdata = pollInfo.getPolledData();
		XenConnection xenConnInfo = pollInfo.getConnectionInfo();
		String oid = pdata.getOid();
		Host hostRef = null;
		
		synchronized(syncObj){
			try{
				long reqSentTime = System.currentTimeMillis();
				hostRef = getHostByUuid(xenConnInfo, pollInfo.getEntityUuid());
				updatePollingInfo(reqSentTime, System.currentTimeMillis());
			}catch(Exception e){
				VirtualLogger.logXenErr(4,"Problem in getting Xen Host DataSources for VM: "+pdata.getParentObj()+" with Uuid "+pollInfo.getEntityUuid()+" report Server "+pdata.getReportingServer(), e);
				audit.logFailure(pdata, "No response from Xen API for host data source",true);
			}
		}
		
		// A null host means the lookup failed or found nothing, and either way no metric can be
		// queried.
		if(hostRef==null){
			return null;
		}
		
		try{
			if(oid.equals("xen.cpu.usage")){
				return getCPUUsageForHostEntity(xenConnInfo, hostRef, pdata);
			}
			else if(oid.equals("xen.mem.usage")){
				return getMemUsageForHostEntity(xenConnInfo, hostRef, pdata);
			}
			else if(oid.equals("xen.net.usage")){
				return getNetUsageForHostEntity(xenConnInfo, hostRef, pdata);
			}
			else if(oid.equals("xenhost.xapi.memusage")){
				return getXApiMemUsageForHostEntity(xenConnInfo, hostRef, pdata);
			}
			else if(oid.equals("xenhost.net.receive")){
				return getNetReceivedRateForHost(xenConnInfo, hostRef, pdata);
			}
			else if(oid.equals("xenhost.net.transmit")){
				return getNetTransmittedRateForHost(xenConnInfo, hostRef, pdata);
			}
			else if(oid.equals("loadavg") || oid.equals("xapi_allocation_kib")){
				Double val = getHostMetricValue(oid, hostRef, xenConnInfo);
				Long metricVal;
				// loadavg is scaled by 100 before rounding to keep two decimals, so 0.734 is
				// stored as 73. xapi_allocation_kib is only rounded. A null value throws on
				// unboxing, which the catch below turns into an audited failure.
				if(oid.equals("loadavg")){
					metricVal = Math.round(val*100);
				}
				else{
					metricVal = Math.round(val);
				}
				CollectedInfo colInfo=new CollectedInfo();
				colInfo.setTime(System.currentTimeMillis());
				
				// "-1" is the instance key used for single-valued metrics. Per-instance metrics
				// use the data-source name instead, such as cpu0.
				colInfo.setValue(pdata,metricVal,"-1");
				return colInfo;
			}
		}catch(Exception e){
			VirtualLogger.logXenErr(4,"Problem in collecting Xen Hosts stats for the entity : "+pdata.getParentObj()+" for metric "+pdata.getName(), e);
			audit.logFailure(pdata, "Problem in collecting data from this entity",true);
		}
		return null;
	}
	
	/**
	 * Mirrors collectHostMetrics for VMs. Any oid other than the four named ones is queried as a
	 * raw VM data-source name, scaled by 100 and rounded, so 0.25 is stored as 25.
	 */
	private CollectedInfo collectVMMetrics(XenPollEntity pollInfo)
	{	
		PolledData pdata = pollInfo.getPolledData();
		XenConnection xenConnInfo = pollInfo.getConnectionInfo();
		String oid = pdata.getOid();
		VM vmRef = null;
		
		synchronized(syncObj){
			try{
				long reqSentTime = System.currentTimeMillis();
				vmRef = getVMByUuid(xenConnInfo, pollInfo.getEntityUuid());
				updatePollingInfo(reqSentTime, System.currentTimeMillis());
			}catch(Exception e){
				VirtualLogger.logXenErr(4,"Problem in getting Xen VM DataSources for VM: "+pdata.getParentObj()+" with Uuid "+pollInfo.getEntityUuid()+" report Server "+pdata.getReportingServer(), e);
				audit.logFailure(pdata, "No response from Xen API for VM data source",true);
			}
		}
		
		if(vmRef==null){
			return null;
		}
		
		try{
			if(oid.equals("xen.cpu.usage")){
				return getCPUUsageForVMEntity(xenConnInfo, vmRef, pdata);
			}
			else if(oid.equals("xen.mem.usage")){
				return getMemUsageForVMEntity(xenConnInfo, vmRef, pdata);
			}
			else if(oid.equals("xen.net.usage")){
				return getNetUsageForVMEntity(xenConnInfo, vmRef, pdata);
			}
			else if(oid.equals("xen.disk.usage")){
				return getDiskUsageForVMEntity(xenConnInfo, vmRef, pdata);
			}
			else{
				Double val = getVMMetricValue(oid, vmRef, xenConnInfo);
				Long metricVal = Math.round(val*100);
				CollectedInfo colInfo=new CollectedInfo();
				colInfo.setTime(System.currentTimeMillis());
				
				colInfo.setValue(pdata,metricVal,"-1");
				return colInfo;
			}
		}catch(Exception e){
			VirtualLogger.logXenErr(4,"Problem in collecting Xen VM stats for the entity : "+pdata.getParentObj()+" for metric "+pdata.getName(), e);
			audit.logFailure(pdata, "Problem in collecting data from this entity",true);
		}
		return null;
	}
	
	/**
	 * Stores one value per host CPU, keyed by the data source "cpu" plus the record's number. Each
	 * fraction is multiplied by 100 and truncated, so 0.456 gives 45. A failing CPU is logged and
	 * skipped. Null and an audit result only when no CPU value was collected for the key. A
	 * failure fetching the CPU records propagates to collectHostMetrics.
	 */
	private CollectedInfo getCPUUsageForHostEntity(XenConnection xenConnInfo, Host hostRef, PolledData pd) throws Exception{
		
		Map<HostCpu, HostCpu.Record> cpuRecords;
		synchronized(syncObj){
			long reqSentTime = System.currentTimeMillis();
			cpuRecords = XenAPIUtil.getCpuRecordsForHost(xenConnInfo.getServerConnection(), hostRef);
			updatePollingInfo(reqSentTime, System.currentTimeMillis());
		}
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		for (HostCpu cpuEntry : cpuRecords.keySet()){
			HostCpu.Record cpuRecord = cpuRecords.get(cpuEntry);
			try{
				String ds = new StringBuffer().append("cpu").append(cpuRecord.number).toString();
				double cpuUtil = getHostMetricValue(ds, hostRef, xenConnInfo);
				colInfo.setValue(pd,Double.valueOf(cpuUtil*100).longValue(),ds);
			}catch(Exception e){
				VirtualLogger.logXenErr(4,"Problem in collecting Xen Hosts CPU Usage stats for the entity : "+pd.getParentObj()+" for metric "+pd.getName(), e);
			}
		}
		if(!colInfo.isDataCollected(pd.getKey())){
			audit.logFailure(pd, "No response received from Xen API",true);
			return null;
		}
		return colInfo;
	}
	
	/**
	 * The VCPU count at startup decides the data sources cpu0 to cpuN-1. A count of 0 collects
	 * nothing, so the method audits and returns null. Values are scaled and truncated as in the
	 * host CPU case.
	 */
	private CollectedInfo getCPUUsageForVMEntity(XenConnection xenConnInfo, VM vmRef, PolledData pd) throws Exception{
		int cpuCount = 0;
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		
		synchronized(syncObj){
			long stTime = System.currentTimeMillis();
			cpuCount = vmRef.getVCPUsAtStartup(xenConnInfo.getServerConnection()).intValue();
			updatePollingInfo(stTime, System.currentTimeMillis());
		}
		
		for(int i=0;i<cpuCount;i++){
			String ds = new StringBuffer().append("cpu").append(i+"").toString();
			try{
				double cpuUtil = getVMMetricValue(ds, vmRef, xenConnInfo);
				colInfo.setValue(pd,Double.valueOf(cpuUtil*100).longValue(),ds);
			}catch(Exception exp){
				VirtualLogger.logXenErr(4,"Problem in collecting Xen VM CPU Usage stats for the entity : "+pd.getParentObj()+" for metric "+pd.getName(), exp);
			}
		}
		if(!colInfo.isDataCollected(pd.getKey())){
			audit.logFailure(pd, "No response received from Xen API",true);
			return null;
		}
		return colInfo;
	}
	
	/**
	 * The percentage is (total - free) / total * 100, truncated. The conversion to bytes cancels
	 * out in the ratio. For example, total 8,388,608 KiB and free 2,097,152 KiB give 75. If both
	 * are 0 the ratio is NaN, which longValue turns into 0.
	 */
	private CollectedInfo getMemUsageForHostEntity(XenConnection xenConnInfo, Host hostRef, PolledData pd) throws Exception{
		
		String ds = "memory_free_kib";
		double freeMemoryInKib = getHostMetricValue(ds, hostRef, xenConnInfo);
		ds = "memory_total_kib";
		double totalMemoryInKib = getHostMetricValue(ds, hostRef, xenConnInfo);
		
		new Double(totalMemoryInKib).longValue();
		double freeMemoryInByte = freeMemoryInKib * 1024;
		double totalMemoryInByte = totalMemoryInKib * 1024;
		double memoryUsedInByte = totalMemoryInByte - freeMemoryInByte;
		new Double(totalMemoryInKib - freeMemoryInKib).longValue();
		
		double memoryUsageInPercent = (memoryUsedInByte / totalMemoryInByte)*100;
		
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		colInfo.setValue(pd,Double.valueOf(memoryUsageInPercent).longValue(),"-1");
		return colInfo;
	}
	
	/**
	 * The total is free plus live memory, and the result is live / total * 100, truncated. Free
	 * 300,000 KiB and live 100,000 KiB give 25.
	 */
	private CollectedInfo getXApiMemUsageForHostEntity(XenConnection xenConnInfo, Host hostRef, PolledData pd) throws Exception{
		
		String ds = "xapi_free_memory_kib";
		double freeMemoryInKib = getHostMetricValue(ds, hostRef, xenConnInfo);
		ds = "xapi_live_memory_kib";
		double liveMemoryInKib = getHostMetricValue(ds, hostRef, xenConnInfo);
		
		double freeMemoryInByte = freeMemoryInKib * 1024;
		double liveMemoryInByte = liveMemoryInKib * 1024;
		
		double totalMemoryInByte = freeMemoryInByte+liveMemoryInByte; 
		
		Double xApiMemUsagePerc = Double.valueOf (liveMemoryInByte/totalMemoryInByte)*100;
		
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		colInfo.setValue(pd,xApiMemUsagePerc.longValue(),"-1");
		return colInfo;
	}
	
	/**
	 * "memory" comes in bytes and is divided by 1024 to match memory_internal_free in KB. A value
	 * of 4,294,967,296 bytes becomes 4,194,304 KB, and with 1,048,576 KB free the result is 75.
	 */
	private CollectedInfo getMemUsageForVMEntity(XenConnection xenConnInfo, VM vmRef, PolledData pd) throws Exception{
		
		double totalMemInBytes = getVMMetricValue("memory", vmRef, xenConnInfo);
		double memFreeInKB = getVMMetricValue("memory_internal_free", vmRef, xenConnInfo);
		
		double totalMemInKB = totalMemInBytes/1024;
		double consumedMemInKB = totalMemInKB - memFreeInKB;
		
		double memUtilPerc = (consumedMemInKB/totalMemInKB)*100;
	
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		colInfo.setValue(pd,Double.valueOf(memUtilPerc).longValue(),"-1");
		return colInfo;
	}
	
	/**
	 * Adds receive and transmit for every physical interface. Each value is divided by 1024 and
	 * truncated on its own before adding, so rx 5,000 and tx 3,000 give 4 + 2 = 6. A failing
	 * interface is skipped, and with nothing collected the stored value is 0, not null.
	 */
	private CollectedInfo getNetUsageForHostEntity(XenConnection xenConnInfo, Host hostRef, PolledData pd) throws Exception{
		Set<PIF> pifs;
		Long netUsageKbps = 0l;
		
		synchronized(syncObj){
			long stTime = System.currentTimeMillis();
			pifs = hostRef.getPIFs(xenConnInfo.getServerConnection());
			updatePollingInfo(stTime, System.currentTimeMillis());
		}
		
		for(PIF pif : pifs){
			try{
				String pifDev;
				// The device name is needed to build the pif_<device>_rx and pif_<device>_tx
				// data-source names. It is fetched under the lock but not timed into the polling
				// info.
				synchronized(syncObj){
					pifDev = pif.getDevice(xenConnInfo.getServerConnection());
				}
				String ds = new StringBuffer().append("pif_").append(pifDev).append("_rx").toString();
				Double rxVal = getHostMetricValue(ds, hostRef, xenConnInfo);
				ds = new StringBuffer().append("pif_").append(pifDev).append("_tx").toString();
				Double txVal = getHostMetricValue(ds, hostRef, xenConnInfo);
				
				txVal = txVal/1024;
				Long longTxVal = txVal.longValue();
				rxVal = rxVal/1024;
				Long longRxVal = rxVal.longValue();
				
				netUsageKbps = netUsageKbps + longTxVal + longRxVal;
			}catch(Exception e){
				VirtualLogger.logXenErr(4,"Problem in collecting Xen Hosts Net Usage stats for the entity : "+pd.getParentObj()+" for metric "+pd.getName(), e);
			}
		}
		
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		colInfo.setValue(pd,netUsageKbps.longValue(),"-1");
		return colInfo;
	}
	
	/**
	 * Receive rates for all interfaces are summed after each is divided by 1024 and rounded rather
	 * than truncated, so 5,000 gives 5. A failing interface is logged and skipped.
	 */
	private CollectedInfo getNetReceivedRateForHost(XenConnection xenConnInfo, Host hostRef, PolledData pd) throws Exception{
		Set<PIF> pifs;
		
		synchronized(syncObj){
			long stTime = System.currentTimeMillis();
			pifs = hostRef.getPIFs(xenConnInfo.getServerConnection());
			updatePollingInfo(stTime, System.currentTimeMillis());
		}
		
		Long totalVal = 0L;
		for(PIF pif : pifs){
			try{
				String pifDev;
				synchronized(syncObj){
					pifDev = pif.getDevice(xenConnInfo.getServerConnection());
				}
				String ds = new StringBuffer().append("pif_").append(pifDev).append("_rx").toString();
				Double rxVal = getHostMetricValue(ds, hostRef, xenConnInfo);
				
				totalVal = totalVal + Math.round(rxVal/1024);
			}catch(Exception e){
				VirtualLogger.logXenErr(4,"Problem in collecting Xen Host Network(Rx) stats for the entity : "+pd.getParentObj()+" for metric "+pd.getName(), e);
			}
		}
		
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		colInfo.setValue(pd,totalVal.longValue(),"-1");
		return colInfo;
	}
	
	/**
	 * Same as the receive rate but over the pif_<device>_tx sources, so 3,000 gives 3.
	 */
	private CollectedInfo getNetTransmittedRateForHost(XenConnection xenConnInfo, Host hostRef, PolledData pd) throws Exception{
		Set<PIF> pifs;
		
		synchronized(syncObj){
			long stTime = System.currentTimeMillis();
			pifs = hostRef.getPIFs(xenConnInfo.getServerConnection());
			updatePollingInfo(stTime, System.currentTimeMillis());
		}
		
		Long totalVal = 0L;
		for(PIF pif : pifs){
			try{
				String pifDev;
				synchronized(syncObj){
					pifDev = pif.getDevice(xenConnInfo.getServerConnection());
				}
				String ds = new StringBuffer().append("pif_").append(pifDev).append("_tx").toString();
				Double txVal = getHostMetricValue(ds, hostRef, xenConnInfo);
				
				totalVal = totalVal + Math.round(txVal/1024);
			}catch(Exception e){
				VirtualLogger.logXenErr(4,"Problem in collecting Xen Host Network(Tx) stats for the entity : "+pd.getParentObj()+" for metric "+pd.getName(), e);
			}
		}
		
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		colInfo.setValue(pd,totalVal.longValue(),"-1");
		return colInfo;
	}
	
	/**
	 * Sums tx and rx for every VIF device, each divided by 1024 and truncated on its own. There is
	 * no per-device try, so one failing or null query aborts the whole metric through
	 * collectVMMetrics' catch.
	 */
	private CollectedInfo getNetUsageForVMEntity(XenConnection xenConnInfo, VM vmRef, PolledData pd) throws Exception{
		
		List<String> vifDevices;
		
		synchronized(syncObj){
			long stTime = System.currentTimeMillis();
			vifDevices = XenAPIUtil.getVirtualMachineVIFDevices(xenConnInfo.getServerConnection(), vmRef);
			updatePollingInfo(stTime, System.currentTimeMillis());
		}
		
		Long netUsageKbps = 0l;

		for(String vifDev : vifDevices){
			String ds = "vif_"+vifDev+"_tx";
			Double txVal = getVMMetricValue(ds, vmRef, xenConnInfo);
			ds = "vif_"+vifDev+"_rx";
			Double rxVal = getVMMetricValue(ds, vmRef, xenConnInfo);
			
			txVal = txVal/1024;
			Long longTxVal = txVal.longValue();
			rxVal = rxVal/1024;
			Long longRxVal = rxVal.longValue();
			
			netUsageKbps = netUsageKbps + longTxVal + longRxVal;
		}
		
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		colInfo.setValue(pd,netUsageKbps.longValue(),"-1");
		return colInfo;
	}
	
	/**
	 * Read and write values for every VBD device are truncated, added, then divided by 1024 as
	 * whole numbers. Read 1,500 and write 700 give 2,200 / 1024 = 2. The device-list call here is
	 * not timed into the polling info.
	 */
	private CollectedInfo getDiskUsageForVMEntity(XenConnection xenConnInfo, VM vmRef, PolledData pd) throws Exception{

		List<String> vbdDevices;
		
		synchronized(syncObj){
			vbdDevices = XenAPIUtil.getVirtualMachineVBDDevices(xenConnInfo.getServerConnection(), vmRef);
		}
		
		long totaldiskUsage = 0l;

		String errorMsg = null;
		boolean foundData = Boolean.FALSE;
		for(String vbdDev : vbdDevices){
			String ds = new StringBuffer().append("vbd_").append(vbdDev).append("_").append("read").toString();
			Double rVal = getVMMetricValue(ds, vmRef, xenConnInfo);
			
			long rLongVal = 0l;
			// A null read or write counts as 0, so one missing side still yields a value for the
			// device.
			if(rVal != null){
				rLongVal = rVal.longValue();
			}

			ds = new StringBuffer().append("vbd_").append(vbdDev).append("_").append("write").toString();
			Double wVal = getVMMetricValue(ds, vmRef, xenConnInfo);
			
			long wLongVal = 0l;
			if(wVal != null){
				wLongVal = wVal.longValue();
			}
			
			totaldiskUsage += ((wLongVal+rLongVal)/1024);
			foundData = Boolean.TRUE;
		}

		// Only an empty device list reaches this. No audit happens here because errorMsg is null;
		// the failure audit is left to collectPollMetrics.
		if (!foundData){
			if(errorMsg != null){
				audit.logFailure(pd, errorMsg);
			}
			return null;
		}
	
		CollectedInfo colInfo=new CollectedInfo();
		colInfo.setTime(System.currentTimeMillis());
		colInfo.setValue(pd,totaldiskUsage,"-1");
		return colInfo;
	}
	
	/**
	 * Gets the VM reference for the given uuid
	 */
	private VM getVMByUuid(XenConnection xenConnInfo, String uuid) throws Exception
	{
		// Callers already hold this lock, and reentrancy lets the helper lock it again.
		synchronized(syncObj){
			return XenAPIUtil.getVMByUuid(xenConnInfo.getServerConnection(), uuid);
		}
	}

	/**
	 * Gets the Host reference for the given uuid.
	 */
	private Host getHostByUuid(XenConnection xenConnInfo, String uuid) throws Exception
	{
		synchronized(syncObj){
			return XenAPIUtil.getHostByUuid(xenConnInfo.getServerConnection(), uuid);		
		}
	}
	
	/**
	 * Each query is counted in the audit and timed into the polling info. The raw Double from
	 * queryDataSource is returned without scaling, and callers decide the units and rounding.
	 */
	private Double getHostMetricValue(String dataSource, Host hostRef, XenConnection xenConnInfo) throws Exception{
		synchronized(syncObj){
			audit.incrementXenPollCount();
			long stTime = System.currentTimeMillis();
			Double val = hostRef.queryDataSource(xenConnInfo.getServerConnection(), dataSource);
			updatePollingInfo(stTime, System.currentTimeMillis());
			return val;
		}
	}
	
	/**
	 * The VM counterpart of getHostMetricValue, with the same counting, timing and unscaled
	 * result.
	 */
	private Double getVMMetricValue(String dataSource, VM vmRef, XenConnection xenConnInfo) throws Exception{
		synchronized(syncObj){
			audit.incrementXenPollCount();
			long stTime = System.currentTimeMillis();
			Double val = vmRef.queryDataSource(xenConnInfo.getServerConnection(), dataSource);
			updatePollingInfo(stTime, System.currentTimeMillis());
			return val;
		}
	}
}
