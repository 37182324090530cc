package com.calvodex.opmanager.virtual.vmware.util;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class VMwareUtil {

    public static SimpleDateFormat viDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
    
    static Map auditOperations = OpManagerServerUtil.auditOperations;
    
    /**
     * Returns one map per host that can reach the datastores of the given vCenter; an empty list
     * is returned when none are found or when a lookup fails.
     */
    public static List<Map> getHostDetailsForDataStore(long vcenterID){
        List<Map> hostList = new ArrayList();
        try {
        	DataObject hostDO = VMwareDBUtil.getInstance().getDataStoreHostPropsDO(vcenterID);
            if (!hostDO.isEmpty()) {
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
                
                while (hostItr.hasNext()) {
                    Map hostMap = new HashMap();
                    Row hostRow = (Row) hostItr.next();
                    Row entityRow = hostDO.getRow("VwENTITYMOMAPPING",hostRow);
                    Row moRow = hostDO.getRow("ManagedObject",entityRow);
                    // Hosts with no managed object still appear, but with no status or name, and
                    // the entity name serves as their display name.
                    if(moRow!=null){
                    hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                    hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                    hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                    hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                    hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                    hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                    // A power state outside the four known values is passed through unchanged.
                    String powerState = hostRow.get("POWER_STATE").toString();
                    if(powerState.equalsIgnoreCase("poweredOn")){
                    	powerState = "On";
                    }else if(powerState.equalsIgnoreCase("poweredOff")){
                    	powerState = "Off";
                    }else if(powerState.equalsIgnoreCase("standBy")){
                    	powerState = "StandBy";
                    }else if(powerState.equalsIgnoreCase("unknown")){
                    	powerState = "Unknown";
                    }
                    hostMap.put("POWER_STATE", powerState);
                    hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));
                    int status = (Integer) moRow.get("STATUS");
                    hostMap.put("STATUS", status);
                    hostMap.put("STATUS_STR", VirtualizationUtil.getStatusString(status));
                    hostMap.put("NAME", moRow.get("NAME"));
                    hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                    hostMap.put("OS", moRow.get("TYPE"));
                    hostList.add(hostMap);
                    }else{
                        hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                        hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                        hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                        hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                        hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                        hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                        String powerState = hostRow.get("POWER_STATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")){
                        	powerState = "On";
                        }else if(powerState.equalsIgnoreCase("poweredOff")){
                        	powerState = "Off";
                        }else if(powerState.equalsIgnoreCase("standBy")){
                        	powerState = "StandBy";
                        }else if(powerState.equalsIgnoreCase("unknown")){
                        	powerState = "Unknown";
                        }
                        hostMap.put("POWER_STATE", powerState);
                        hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));                       
                        hostMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        hostList.add(hostMap);
                    }
                   
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return hostList;
    }
    
    /**
     * Builds the datastore summary for the UI; the map is empty when the datastore is not found.
     */
    public Map getDataStoreSummary(Long vdID) throws Exception {
    	Map dataStoreMap = new HashMap();
    	com.adventnet.persistence.DataObject dataStoreDO = VMwareDBUtil.getDataStoreSummaryDO(vdID);
    	if(dataStoreDO == null || dataStoreDO.isEmpty()){
    		return dataStoreMap;
        }
    	Row dataStoreRow = dataStoreDO.getRow("VwDATASTOREPROPS");
    	if(dataStoreRow!=null){
    	com.adventnet.persistence.Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING",dataStoreRow);
    	com.adventnet.persistence.Row moRow = dataStoreDO.getRow("ManagedObject",entityRow);
    	dataStoreMap.put("ENTITY_NAME",entityRow.get("ENTITY_NAME"));
    	dataStoreMap.put("IS_ACCESSIBLE",dataStoreRow.get("IS_ACCESSIBLE"));
    	dataStoreMap.put("TYPE",dataStoreRow.get("FILESYSTEM_TYPE"));
    	dataStoreMap.put("DATASTORE_URL",dataStoreRow.get("DATASTORE_URL"));
    	dataStoreMap.put("LASTUPDATEDTIME",dataStoreRow.get("LASTUPDATEDTIME"));
    	dataStoreMap.put("NAS_REMOTE_HOST",dataStoreRow.get("NAS_REMOTE_HOST"));
    	dataStoreMap.put("NAS_REMOTE_PATH",dataStoreRow.get("NAS_REMOTE_PATH"));
    	dataStoreMap.put("FREESPACE_MB",dataStoreRow.get("FREESPACE_MB"));     
        dataStoreMap.put("CAPACITY_MB",dataStoreRow.get("CAPACITY_MB"));
        // A datastore with no managed object is shown with status 7; note that statusNum is then a
        // String and not an Integer.
        if(moRow!=null){
        	int status = (Integer) moRow.get("STATUS");
        	dataStoreMap.put("status", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
        	dataStoreMap.put("statusImg", "/images/devices/status"+status+".gif");
        	dataStoreMap.put("statusNum", status);
        }else{
        	dataStoreMap.put("status", NmsUtil.GetString("Unknown"));
        	dataStoreMap.put("statusImg", "/images/devices/status7.gif");
        	dataStoreMap.put("statusNum", "7");
        }
        Properties vcenterProps = getvCenterDetails((Long)entityRow.get("VCENTER_ID"));
        // Defaults to false so that the key is present even when no vCenter details are found.
        dataStoreMap.put("isESXi", false);
        if(vcenterProps!=null){
        	dataStoreMap.put("VCENTERNAME", vcenterProps.get("NAME"));
        	dataStoreMap.put("VCENTERDISPLAYNAME", vcenterProps.get("DISPLAYNAME"));
        	dataStoreMap.put("isESXi", vcenterProps.get("isESXi"));
        }
    	}
    	return dataStoreMap;
      }
    
    
    /**
     * A reduced form of the datastore summary, with only the fields needed to list the datastore
     * among a VM's related entities.
     */
    public Map getVMDataStoreDetails(long vdID) throws Exception {
    	Map dataStoreMap = new HashMap();
    	com.adventnet.persistence.DataObject dataStoreDO = VMwareDBUtil.getDataStoreSummaryDO(vdID);
    	if(dataStoreDO == null || dataStoreDO.isEmpty()){
    		return dataStoreMap;
        }
    	com.adventnet.persistence.Row dataStoreRow = dataStoreDO.getRow("VwDATASTOREPROPS");
    	if(dataStoreRow!=null){
    	com.adventnet.persistence.Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING",dataStoreRow);
    	com.adventnet.persistence.Row moRow = dataStoreDO.getRow("ManagedObject",entityRow);
    	dataStoreMap.put("ENTITY_NAME",entityRow.get("ENTITY_NAME"));
    	dataStoreMap.put("TYPE",dataStoreRow.get("FILESYSTEM_TYPE"));
    	dataStoreMap.put("ENTITY_TYPE", "VMware-"+entityRow.get("ENTITY_TYPE"));
    	dataStoreMap.put("isDatastore", true);
        if(moRow!=null){
        	int status = (Integer) moRow.get("STATUS");
        	dataStoreMap.put("status", SeverityInfo.getInstance().getName(status));
        	dataStoreMap.put("statusImg", "/images/devices/status"+status+".gif");
        	dataStoreMap.put("statusNum", status);
        }else{
        	dataStoreMap.put("status", NmsUtil.GetString("Unknown"));
        	dataStoreMap.put("statusImg", "/images/devices/status7.gif");
        	dataStoreMap.put("statusNum", "7");
        }
    	}
    	return dataStoreMap;
      }
    
    /**
     * The shared format is a SimpleDateFormat, which is not thread-safe, so concurrent callers
     * share one parser state.
     */
    public static SimpleDateFormat getVIDateFormat() {
        return viDateFormat;
    }
    
    /**
     * Maps a discovered datastore to a new managed object under its vCenter or host, then adds its
     * performance polls; the result map carries "result" ("true"/"false") and a localized "status"
     * message.
     */
    public Map<String,String> mapDataStoreEntity(Long entityId) throws Exception{
     	Map<String,String> rsltMap = new HashMap();
    	Properties auditProps = new Properties();
        // The datastore row must exist, because the entity row is looked up from it.
        DataObject datastoreDO = VMwareDBUtil.getDataStoreSummaryDO(entityId);
        Row dataStoreRow = datastoreDO.getRow("VwDATASTOREPROPS");
        Row entityRow = datastoreDO.getRow("VwENTITYMOMAPPING",dataStoreRow);
        if(entityRow != null){
        	String entNameForAudit = (String)entityRow.get("ENTITY_NAME");
        	long datastoreMOID = (Long)entityRow.get("MOID");
        	// A MOID of -4 aborts before any audit fields are filled, so the audit entry written
        	// here carries only an empty property set.
        	if(datastoreMOID == -4L){
        		rsltMap.put("result", "false");
        		rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.fail"));
        		AuditUtil.getInstance().auditEntry(auditProps);
        		return rsltMap;
        	}
        	auditProps.put("TIME", System.currentTimeMillis()+"");
        	auditProps.put("LEVEL", 3);
        	Long vcID = (Long)entityRow.get("VCENTER_ID");
        	DataObject vcObjectDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcID);
        	Row vcProps = vcObjectDO.getRow("VwVCENTERPROPS");
        	Long vcMOID = (Long)vcProps.get("MOID");
        	auditProps.put("MOID", String.valueOf(vcMOID));
        	// The audit fields start out describing a failure; only after polls are added are
        	// OPERATIONID and DESCRIPTION switched to the success keys, so every early return
        	// audits a failure.
        	auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.datastore.map.failure")+"");
        	auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.datastore.map.failure")+" "+entNameForAudit);        	
        	Long moid = (Long)entityRow.get("MOID");
        	// A positive MOID means the datastore is already mapped to a managed object, so
        	// mapping again is refused and recorded as a failed map.
        	if(moid > 0L){
        		rsltMap.put("result", "false");
        		rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.fail"));
        		AuditUtil.getInstance().auditEntry(auditProps);
        		return rsltMap;
        	}

        	Row moRow = vcObjectDO.getRow("ManagedObject",vcProps);
        	Row nodeRow = vcObjectDO.getRow("Node",moRow);
        	String targetMO = (String)moRow.get("NAME");
        	String vcProdType = (String)vcProps.get("PRODUCT_TYPE");
        	String vcApiType = (String)vcProps.get("VCENTER_APITYPE");
        	String targetDevType = "VMware-Host";
        	// Only a "vpx" product reached through the VirtualCenter API counts as a vCenter; any
        	// other combination is handled as a standalone ESX host.
        	if(vcProdType.equals("vpx") && vcApiType.equals("VirtualCenter")){
        		targetDevType = "VMware-vCenter";
        	}
        	String targetDnsName = (String)nodeRow.get("DNSNAME");        	
        	Properties propsForAdd = new Properties();
        	// The managed object name is the vCenter or host DNS name joined to the entity
        	// reference id, for example "vc1.example_ds-12"; on server role 2 the probe key is
        	// appended so names stay distinct across probes.
        	String moName = targetDnsName+"_"+entityRow.get("ENTITY_REFID");
        	if(NmsUtil.getServerRole() == 2) {
        		moName = moName+"_"+NmsUtil.getProbeKey();
        	}
        	propsForAdd.put("entityName", (String)entityRow.get("ENTITY_NAME"));
        	propsForAdd.put("name", moName); 
        	propsForAdd.put("entityMOType", "VMware-Datastore");
        	try{
        		ManagedObject moObj = VirtualizationUtil.addVirtualManagedObject(propsForAdd, "VMware");
            	Properties moProps = moObj.getProperties();
            	Long dsMOID = Long.parseLong((String)moProps.get("moID"));
            	// The new MOID is stored on the entity and pushed into the cache right after
            	// creation, so that a later call sees a positive MOID and refuses to map the same
            	// datastore twice.
            	VMwareDBUtil.getInstance().updateEntityMoid(entityId, dsMOID);
            	//adding to cache
            	VirtualDeviceCacheHandler.getInstance().addVMwareMapEntityToCache(datastoreDO, dsMOID);
            	
        	}catch(Exception e){
        		e.printStackTrace();        		
        		rsltMap.put("result", "false");
        		rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.fail"));
        		AuditUtil.getInstance().auditEntry(auditProps);
        		return rsltMap;
        	}
        	
        	
        	
        	List<Map<String,Object>> graphLists = VMwareUtil.getInstance().getGraphNamesForVMwareEntity("Datastore");
            if(graphLists == null) {
                // When there are no graph definitions the method returns null instead of a result
                // map, even though the managed object has already been created and mapped.
                return null;
            }
        	List<String> esxBasedDefPDList = new ArrayList(); 
        	esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpace");
        	esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpacePercentage");	
        	for(Map<String,Object> graphDetails : graphLists){
            	try {
            		String graphName = (String)graphDetails.get("GRAPHNAME");
	            	// A datastore reached through a standalone host gets only the two free-space
	            	// graphs in the list above; every other graph in the list is skipped for it.
	            	if(targetDevType.equals("VMware-Host") && !esxBasedDefPDList.contains(graphName)){	
	            		continue;
	            	}

            		PollAPI pollAPI  =  (PollAPI)NmsUtil.getAPI("PollAPI");  
		        	PolledData pd = new PolledData();
		        	pd.setParentObj(moName);
		        	pd.setName((String)graphDetails.get("GRAPHNAME"));
		        	pd.setGraphID(graphDetails.get("GRAPHID").toString());
		        	pd.setPolicyName((String)graphDetails.get("GRAPHNAME"));
		        	pd.setAgent(moName);
		        	pd.setDnsName(moName);
		        	pd.setReportingServer(targetMO);
		        	pd.setOid((String)graphDetails.get("OID"));
		        	pd.setActive(true);
		        	pd.setProtocol("VIWebService");
		        	Long timeInterval = (Long)graphDetails.get("TIMEINTERVAL");
		        	// The graph interval is read as a Long and narrowed to int for the poll
		        	// period.
		        	int period = timeInterval.intValue();
		        	pd.setPeriod(period);
		        	pd.setCommunity("Datastore");
		        	// A poll that cannot be added is logged and skipped, so the mapping still
		        	// reports success with fewer polls.
		        	try{
		        		pollAPI.addPoll(pd);
		        	}catch(Exception ex){
		                VirtualLogger.printErr(1, pd.getOid()+"Error occured on adding polleddata : "+pd.getKey()+" : error : "+ex.getMessage(), null);
		        	}	            	
            	} catch (Exception e) {
            		e.printStackTrace();		
				}

            }
        	auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.datastore.map.success")+"");
        	auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.datastore.map.success")+" "+entNameForAudit);
        	AuditUtil.getInstance().auditEntry(auditProps);
        	rsltMap.put("result", "true");
        	rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.success"));	
        }else{
          rsltMap.put("result", "false");
    	  rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.stale"));	
        }
    	return rsltMap;
    }
    
    /**
     * Adds the single hardware-monitoring poll for a host only when no poll with that protocol,
     * parent and name exists yet, so repeated calls do not duplicate it.
     */
    public void checkAndAddHardwarePolldata(String hostMO,String hostdns,String vCenterMO){
        List<PolledData> hostHardwarePDs = new ArrayList<PolledData>();
        Properties match = new Properties();
        match.setProperty("protocol","VIWebService");
        match.setProperty("parentObj", hostMO);
        match.setProperty("name", "VMware_HardwareMonitoring");
        Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
        if(existPDs == null || existPDs.size() == 0){
            try{
                hostHardwarePDs.add(getHardwarePoll(hostMO,hostdns,vCenterMO));
                VirtualLogger.printLog(1, "[VMwareUtil::] Trying to Add HardwarePds for Host: "+hostMO);
                addHardwarePolls(hostHardwarePDs);
            }catch(Exception e){
                VirtualLogger.printErr(1, "Error occured on adding HardwarePDs for Host: "+hostMO, e);
            }
        }        
    }
    
    public PolledData getHardwarePoll(String hostMO,String hostdns,String vCenterMO){
        // This 15-minute default (900 seconds) applies only if the global property lookup fails,
        // and in that case the method returns null instead of a poll.
        Integer hwPollInterval = 15 * 60;
        try{
            hwPollInterval = Integer.valueOf(HardwareSensorUtil.getGlobalHardwareProps().get("POLLING_INTERVAL").toString());
            PolledData pd = new PolledData();
            pd.setParentObj(hostMO);
            pd.setName("VMware_HardwareMonitoring");
            pd.setAgent(hostMO);
            pd.setDnsName(hostdns);
            pd.setReportingServer(vCenterMO);
            pd.setOid("virtual.vmware.hardware");
            pd.setActive(true);
            pd.setIsMultiplePolledData(Boolean.TRUE);
            pd.setProtocol("VIWebService");
            pd.setPeriod(hwPollInterval);
            pd.setCommunity("HostSystem");
            return pd;
        }catch(Exception e){
            VirtualLogger.printErr(4, "Error occured on getting HardwarePDs for Host: "+hostMO, e);
            return null;
        }       
    }
    
    /**
     * Each poll is added on its own, so one failure does not stop the others.
     */
    public void addHardwarePolls(List<PolledData> esxHardwarePDs){
        try{
            PollAPI pollAPI  =  (PollAPI)NmsUtil.getAPI("PollAPI");
            for(PolledData pdToAdd : esxHardwarePDs){
                try{
                    pollAPI.addPoll(pdToAdd);
                }catch(Exception ex){
                    VirtualLogger.printErr(1, "[vmware.hardware.addpoll] Error occured on adding polleddata : "+pdToAdd.getKey()+" : error : "+ex.getMessage(), null);
                }    
            }
        }catch(Exception e){
            VirtualLogger.printErr(4, "Error occured on adding Host HardwarePDs", e);
        } 
    }
    
    /**
     * Keys of the map are host MOIDs; each inner map loses its ENTITY_NAME entry here, because
     * that entry is removed before the rest is stored as hardware info.
     */
    public void updateHardwareMonitoringData(HashMap<Long,HashMap<String,Object>> allHardwareInfoMap) {
        try {
            String isAlarmSuppressed ="false"; String isMonitored = "false";
            Properties hardwareProp = HardwareSensorUtil.getGlobalHardwareProps();
                isAlarmSuppressed =(String)hardwareProp.get("IS_SUPPRESSED");
                isMonitored = (String)hardwareProp.get("IS_MONITORED");
            int delSensorInterval = 0;
            String isDeleteSensor = (String)hardwareProp.get("IS_DELETED_SENSOR");
            Iterator hostMoIter = allHardwareInfoMap.keySet().iterator();
            while (hostMoIter.hasNext()) {
                Long hostMoid = (Long) hostMoIter.next();
                HashMap<String,Object> hardwareInfo = allHardwareInfoMap.get(hostMoid);
                String hostName = (String) hardwareInfo.remove("ENTITY_NAME");
                HashMap<String, Object> componentMap = new HashMap<String, Object>();
                componentMap.put("componentMOID", hostMoid);
                componentMap.put("ComponentType", "ESXServer");
                componentMap.put("ComponentName",hostName);
                componentMap.put("IsAlarmSuppressed", isAlarmSuppressed);
                componentMap.put("IsMonitored", isMonitored);
                if ("true".equalsIgnoreCase(isDeleteSensor)) {
                    String delInterval =(String)hardwareProp.get("DELETED_SENSOR_DAYS");
                    // When deleted-sensor cleanup is on and no day count is set, the interval
                    // defaults to 30 days; when cleanup is off it stays 0.
                    delSensorInterval = delInterval != null ? Integer.parseInt(delInterval) : 30;
                }
                componentMap.put("DelteInterval", delSensorInterval);
                HardwareSensorUtil.addOrUpdateHardwareComponent(componentMap);
                HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfo);
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Error Occured on Updating Hardware details:", e);
        }
     }
    
    /**
     * Returns an empty string when the MOID has no managed object or when the lookup fails.
     */
    public String getMONameFromMOID(Long moid) {
        String moName ="";
        try {
            VMwareDBUtil.getInstance();
            DataObject dObj = VMwareDBUtil.getMONameDOFromMOID(moid);
            if(!dObj.isEmpty()) {
                Row r = dObj.getRow("ManagedObject");
                if(r != null) {
                    moName = (String)r.get("NAME");
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            VirtualLogger.printErr(1, "Exception in getting moname DO for moid = "+moid, ex);
        }
        return moName;
    }
    
    /**
     * Combines the vCenter properties with VM counts; index 0 of the count list is the total VM
     * count and index 1 is the count of monitored VMs.
     */
    public static Map getvCenterInfo(long moID){
    	Map vCenterMap = new HashMap();
    	try{
    		List vmCountsList = VMwareDBUtil.getInstance().getEntitiesCountOfVM(moID);
    		DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMappedEntityOpmDO(moID);
    		if(vcDO != null && !vcDO.isEmpty() ){
    			Row vcenterRow = vcDO.getRow("VwVCENTERPROPS");
    			if(vcenterRow!= null){
    				vCenterMap.put("VCENTER_OS", (String)vcenterRow.get("VCENTER_OS"));
    				vCenterMap.put("VCENTER_BUILD_NUMBER", (String)vcenterRow.get("VCENTER_BUILD_NUMBER"));
    				vCenterMap.put("VCENTER_VERSION", (String)vcenterRow.get("VCENTER_VERSION"));
    				vCenterMap.put("INSTANCE_UUID", (String)vcenterRow.get("INSTANCE_UUID"));
    				vCenterMap.put("LASTUPDATEDTIME", vcenterRow.get("LAST_UPDATED_TIME")+"");
    				vCenterMap.put("UPDATE_INTERVAL", vcenterRow.get("SCAN_INTERVAL")+"");
    				vCenterMap.put("PRODUCT_TYPE",(String)vcenterRow.get("PRODUCT_TYPE"));
    			}
    			vCenterMap.put("NoOfVm", vmCountsList.get(0));
    			vCenterMap.put("MonitoringVm", vmCountsList.get(1));
    		}
    	}catch(Exception ex){
    		VirtualLogger.printErr(1, "exception in getting vCenter details for moid "+moID, ex);
    	}
    	return vCenterMap;
    }
    
}
