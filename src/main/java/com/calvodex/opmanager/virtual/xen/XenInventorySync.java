/*
 * Runs one discovery or rediscovery pass for a XenServer pool and stores the result. inventorySync
 * registers discovery status for the pool master and looks up an already cached connection, since
 * this class never opens one. It then reads the pool properties and fetches every pool entity;
 * createEntityObjects turns them into a map of entity type to UUID to entity object, and
 * updateDiscoveredDataToDB hands that map to XenStoreData. When the store step is reached, a
 * failed store raises a failure event; for discovery type 1 a success raises a completion event
 * and the next rediscovery is scheduled.
 */
package com.calvodex.opmanager.virtual.xen;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.xen.etypes.XenEntityObject;
import com.calvodex.opmanager.virtual.xen.etypes.XenHostObject;
import com.calvodex.opmanager.virtual.xen.etypes.XenNetworkObject;
import com.calvodex.opmanager.virtual.xen.etypes.XenSRObject;
import com.calvodex.opmanager.virtual.xen.etypes.XenVMObject;
import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;
import com.calvodex.opmanager.virtual.xen.util.XenDBUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.VM;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XenInventorySync {
    String poolMaster = null;
    /**
     * Only the value 1 raises the completion event and schedules the next rediscovery; a failure
     * event is raised for any type.
     */
    int discoveryType = 1;
    /**
     * Optional; while it is null, isVMAutoDiscoveryEnabled reports true.
     */
    private XenCredInfo apiCredential = null; 
    
    private XenInventorySync() {
    	
    }
    
    public void setApiCredential(XenCredInfo apiCredential) {
        this.apiCredential = apiCredential;
	}
   
    public XenInventorySync(String masterName, int discType) throws Exception{
        poolMaster = masterName;
        discoveryType = discType;
    }
    
    /**
     * Returns true only when the database update succeeds. The early returns (no cached
     * connection, pool props flagged "false", a fetch exception, no entities) give false without
     * raising any event or scheduling a rediscovery.
     */
    public boolean inventorySync() {
       long startTime = System.currentTimeMillis();
       boolean result = Boolean.FALSE;
        String resultString = "FAILED";
        
        // Register the discovery status details for this pool master
        VMDiscoveryStatus discStatus = VMDiscoveryStatus.getInstance();
        discStatus.setAutoVMDiscoveryForHost(poolMaster,isVMAutoDiscoveryEnabled());
        // An existing credential array for the master is kept; a null entry is registered only
        // when none exists.
        if (discStatus.getCredentialArray(poolMaster) == null) { 
            String[] credArr = null;
            discStatus.setCredentialArray(poolMaster,credArr);
        }
        discStatus.setDiscoveryMode(poolMaster,1);
        
    	Map<String,Map<String,XenEntityObject>> xenEntities = Collections.EMPTY_MAP;
    	String poolMasterMOName = XenDBUtil.getMONamefromDNS(poolMaster);
      	// Building the singleton first makes sure its keep-alive timer and shutdown hook are
      	// running before the static connection map is read.
      	XenSessionHandler.getInstance();
    	// The lookup lower-cases the name and evicts an entry whose session reference is null, so
    	// a stale session also ends discovery here.
    	XenConnection connInfo = XenSessionHandler.getXenConnectionInfoIfExists(poolMasterMOName);
    	
    	if(connInfo == null){
    	    VirtualLogger.printLog(1,"Xen Discovery : XenConnection Info not found for Master XenServer :: "+poolMaster);
    		return result;
    	}
    	
   	 Map poolProps = Collections.EMPTY_MAP;
   	 
   	  try{
    	poolProps = XenAPIUtil.getXenPoolProps(connInfo);
    	// A map without a "success" key throws inside this try, and the catch below also returns
    	// false.
    	if(poolProps.get("success").equals("false")){
    	    VirtualLogger.printLog(1,"Xen Discovery : XenPool Props not found -> discovery discarded ");
    	    return result;
    	}
    	
        	VirtualLogger.printLog(1,"Xen Discovery : Getting Pool Entities for XenServer :: "+poolMaster);
        	 xenEntities = getXenPoolEntities(poolMasterMOName,connInfo);
   	 }catch(Exception e){
   	     VirtualLogger.printErr(1,"Problem in getting pool inventory data:"+poolMaster,e);
   		 return result;
   	 }
   	 
   	    // Empty when the entity fetch failed, when the pool returned nothing, or when no entity
   	    // could be converted.
   	    if (xenEntities.isEmpty()) {
            VirtualLogger.printErr(1,"No inventory data found for xenserver pool:"+poolMaster,null);
            return result;
        }
   	 
   	    // These keys match the eType strings set in createEntityObjects; either group may be
   	    // missing, which the null checks below allow for.
   	    Map<String,XenEntityObject> vmEntities = xenEntities.get("VirtualMachine");
        Map<String,XenEntityObject> hostEntities = xenEntities.get("HostSystem");
        
        int totalVMs=0;
        int totalHosts=0;
        if (vmEntities != null && !vmEntities.isEmpty()) {
            totalVMs=vmEntities.size();
         }
	    
         if (hostEntities != null && !hostEntities.isEmpty()) {
            totalHosts=hostEntities.size();
         }
         
		VirtualLogger.printLog(1,"Xen Discovery : API Objects Returned :HostSystem's -> "+totalHosts+" && VirtualMachines's -> "+totalVMs);
   	 
   	 
   	 boolean updtSt = updateDiscoveredDataToDB(poolProps,xenEntities,poolMaster,discoveryType);      
   	
   	long endTime = System.currentTimeMillis();
    long totaltime = endTime - startTime;
    // Integer division: a run of 2500 ms is logged as 2 seconds.
    VirtualLogger.printLog(1,"Time taken for xen pool (re)discovery process:"+totaltime/1000+"seconds");
    
    if(updtSt && discoveryType == 1){
        // For master "pool1" and type 1 this is "pool1_1", used as both source and entity of the
        // event.
        String srcEntity = poolMaster+"_"+discoveryType;
        String message = "Xenserver pool "+poolMaster+" discovery("+discoveryType+") completed....";
        OpManagerServerUtil.generateEvent(srcEntity, 6, srcEntity, "XEN_DISCOVERY", message, "XEN_DISCOVERY", poolMaster);
    }else if(!updtSt){
        String srcEntity = poolMaster+"_"+discoveryType;
        String message = "Xenserver pool discovery failed. Contact OpManager support for further details.";
        OpManagerServerUtil.generateEvent(srcEntity, 1, srcEntity, "XEN_DISCOVERY", message, "XEN_DISCOVERY", poolMaster);
    }
    
    // Schedule the next rediscovery two hours from now
    if(discoveryType  == 1){
        // Runs whether or not the store succeeded, so a failed discovery is retried on the same
        // interval.
        XenUtil.getInstance().scheduleXenRediscovery(poolMaster, System.currentTimeMillis()+7200000L);
    }
    	
    	return updtSt; 
    }
    
    
    private boolean updateDiscoveredDataToDB(Map poolProps,Map<String,Map<String,XenEntityObject>> xenEntities,String masterDNS,int discoveryType) {
        try{
    		XenStoreData storeData = new XenStoreData();
    		// Any exception from the store is logged and turned into false, which inventorySync
    		// reports as a failed discovery.
    		boolean isSuccess = storeData.updateDataIntoDB(poolProps,xenEntities,masterDNS,discoveryType);    		
        	return isSuccess;
    	}
    	catch(Exception e){
    	    VirtualLogger.printErr(1,"Problem in updating the Xen "+masterDNS+" server inventory data:",e);
    		return Boolean.FALSE;
    	}
    }
    
    /**
     * poolMaster here is the managed-object name, not the DNS name. A fetch exception is logged
     * and treated like an empty pool.
     */
    private static Map<String,Map<String,XenEntityObject>> getXenPoolEntities(String poolMaster,XenConnection connInfo) {
    	List poolEntities;
    	try {
		poolEntities = XenAPIUtil.getPoolEntities(poolMaster);
		} 
    	catch (Exception e) {
    		 poolEntities = Collections.EMPTY_LIST;
        	 VirtualLogger.printErr(1,"Problem in getting pool inventory data from xen "+poolMaster+" server.",e);
		}
    	if (poolEntities.isEmpty()) {
		        return Collections.EMPTY_MAP;
		}
    	return createEntityObjects(poolEntities,connInfo);
    }

    /**
     * Each raw API reference is matched by its class, its record fetched over the connection and
     * wrapped in a typed entity object. Reference kinds other than host, VM, SR and network are
     * skipped. Exceptions are caught per entity, so one bad record is logged and dropped without
     * losing the rest.
     */
    private static Map<String,Map<String,XenEntityObject>> createEntityObjects(List poolEntities,XenConnection connInfo) {
      //Key -> EntityType with string , value -> will be EntityUuid, Entity Object key value pair
        Map<String,Map<String,XenEntityObject>> toRet = new HashMap(poolEntities.size());
        
		Iterator it = poolEntities.iterator();
		while (it.hasNext()) {
			Object entityRef = it.next();
			XenEntityObject entObj = null;
			String eType = null;
			String eUuid = null;
			try {
				if (entityRef instanceof Host) {
				    //New Host Object 
				    	eType = "HostSystem";
					Host.Record hostRec = XenAPIUtil
							.getHostRecord(connInfo.getServerConnection(),(Host) entityRef);
					if (hostRec != null) {
							entObj = new XenHostObject(hostRec, connInfo);
					}
				} else if (entityRef instanceof VM) {
				    	eType = "VirtualMachine";
					VM.Record vmRec = XenAPIUtil.getVMRecord(connInfo.getServerConnection(),(VM) entityRef);
					if (vmRec != null) {
						 	// Snapshots, templates and the control domain are logged at debug
						 	// level and left out, so only real VMs are counted.
						 	if(!vmRec.isASnapshot && !vmRec.isATemplate && !vmRec.isControlDomain) {
						 	    	//New VM Object 
								entObj = new XenVMObject(vmRec, connInfo);
						 	} else {
						 	 VirtualLogger.printLog(4,"Non VM property found for vm:"+vmRec.nameLabel);	
						 	}
					}
				} else if (entityRef instanceof SR) {
				    //New SR Object 
				    	eType = "StorageRepository";
					SR.Record srRec = XenAPIUtil.getSRRecord(connInfo.getServerConnection(),(SR) entityRef);
					if (srRec != null) {
							entObj = new XenSRObject(srRec, connInfo);
					}
				} else if (entityRef instanceof Network) {
				    // New Network Object 
				    	eType = "Network";
					Network.Record netRec = XenAPIUtil
							.getNetworkRecord(connInfo.getServerConnection(),(Network) entityRef);
					if (netRec != null) {
							entObj = new XenNetworkObject(netRec, connInfo);
					}
				}
				Map<String, XenEntityObject> uuidToEntMap;
				if (entObj != null) {
				 	// The inner map is created on the first entity of a type; re-putting it
				 	// afterwards is harmless. A repeated UUID replaces the earlier object.
				 	if (toRet.containsKey(eType)) {
				 	 uuidToEntMap = toRet.get(eType);
					} 
				 	else {
				 	 uuidToEntMap = new HashMap();
					}
        			uuidToEntMap.put(entObj.getEntityUuid(), entObj);
        			toRet.put(eType, uuidToEntMap);
				}
			} catch (Exception e) {
			 VirtualLogger.printErr(1,"Problem in converting xen api data to required format.",e);
			}
	   }
	   return toRet;
	}
    
    /**
     * Defaults to true when no API credential was set.
     */
    private boolean isVMAutoDiscoveryEnabled(){
        boolean isEnable =  Boolean.TRUE;
        if(apiCredential != null){
            return apiCredential.getAutoVMDiscovery();
        }
        return isEnable;
    }
    
}
