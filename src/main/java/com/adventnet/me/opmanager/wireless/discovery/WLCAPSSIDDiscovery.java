/*
 * Rebuilds the stored SSID details of one access point by querying its wireless LAN controller
 * over SNMP. pollAndStoreData clears the saved details and walks the controller's SSID instance
 * table under the AP's MAC with GETBULK, collecting instance suffixes that pass the template
 * filter. It then issues one GET per instance for the per-SSID property OIDs. Each converted value
 * lands in dataToSave keyed by instance, unless a non-nullable property comes back empty, which
 * drops that instance for the rest of the run. The map is saved and the AP's SSID statistics poll
 * is moved to one minute later.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WLCAPSSIDDiscovery 
{
	/**
	 * Decimal form of the AP MAC, appended to the instance OID so the walk is rooted under this AP
	 * only.
	 */
	private String apMacInDecimal;
	private String apName;
	
	/**
	 * oidProps, instanceOID and the two utility fields are filled in pollAndStoreData after the
	 * walk; pollAndFillSSIDProperties reads them, so it must only run after that point.
	 */
	private List<WLCOIDProps> oidProps;
	private WLCInstanceDataOID instanceOID;
	
	private WLCOIDCacheUtils wlcOIDUtils = null;
	private WLCSNMPUtils wlcsnmpUtils = null;
	private ManagedObject wlcManagedObject = null;
    
    /**
     * Instances dropped because a non-nullable property was empty; addDataToSave checks this
     * first, so later properties of such an instance are ignored.
     */
    private Map<String, String> removedInstance = new HashMap<String, String>();
    /**
     * Per-instance property maps that pollAndStoreData saves; addDataToSave creates an entry when
     * the first value for an instance arrives.
     */
    protected Map<String, WLCDiscoverdData> dataToSave = new HashMap<String, WLCDiscoverdData>();
    
    public WLCAPSSIDDiscovery(String apName, String apMacInDecimal) 
	{
		super();
		this.apName = apName;
		this.apMacInDecimal = apMacInDecimal;
	}
	
    public void pollAndStoreData(){
    	
        try{
        	WLCTopoUtil wlcTopoUtil = WLCTopoUtil.getInstance();
        	// Old details are cleared before anything is polled, so an empty walk or an exception
        	// further on leaves the AP with no saved SSID details.
        	wlcTopoUtil.deleteSSIDDetails(apName);
        	
        	long startTime = System.currentTimeMillis();
        	String wlcMoName = wlcTopoUtil.getWLCMoName(apName);
        	
        	TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			
        	wlcManagedObject= topoAPI.getByName(wlcMoName);
        	

            OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : Going to getSSIDInstanceData for Access Point : " + apName, 4); 
        	// Any exception from here on is caught at the bottom and only logged, including the
        	// RuntimeException getInstanceData throws when the controller gives no answer.
        	WLCInstanceDataOID instanceOIDObj = WLCOIDCacheUtils.getInstance().getAPSSIDInstanceOID(wlcManagedObject.getType());
            List<String> instanceData = getInstanceData(wlcManagedObject, instanceOIDObj, apName, apMacInDecimal);
            OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : Time taken to getInstanceData : " + (System.currentTimeMillis()-startTime)
            		+ " for instance count : " + instanceData.size(), 4); 	
            
        	OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : Going to discover SSID Data for " + " WLC " + wlcManagedObject.getName() 
            		+ " for apName : "+ apName + ". Instance List size : "+ instanceData.size() + " .",  1);
    		
            // With no instances the method returns without saving and without rescheduling the
            // poll.
            if(instanceData.isEmpty()){
                return;
            }
            wlcOIDUtils = WLCOIDCacheUtils.getInstance();
            wlcsnmpUtils = WLCSNMPUtils.getInstance();

            oidProps = wlcOIDUtils.getAPSSIDNameOID(wlcManagedObject.getType());
            instanceOID = wlcOIDUtils.getAPSSIDInstanceOID(wlcManagedObject.getType());
            
            startTime = System.currentTimeMillis();
            
            // One GET round trip per instance, each on its own SnmpTarget.
            for(String instance:instanceData) {
            	pollAndFillSSIDProperties(instance);
            }
            
            
            OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : dataToSave: " + dataToSave, 4);
            WLCTopoUtil.getInstance().saveSSIDDetails(apName, dataToSave);
            
            OpManagerLogger.WIRELESS_OUT.log("SSIDDiscovery.pollAndStoreData : Time taken to poll and save SSID Data : " + (System.currentTimeMillis()-startTime)
            		+ " for instance count : " + instanceData.size(), 1); 
            
            // Reached only after a successful save.
            schedulePollData(apName);
        }catch(Exception ex){
            OpManagerLogger.WIRELESS_ERR.fail("WLCAPSSIDDiscovery : Exception while poll and store data", ex);
            ex.printStackTrace();
        }
    }

	private void schedulePollData(String apName) {
		PollAPI pollAPI = (PollAPI)OpManagerServerUtil.getAPI("PollAPI");
		long scheduleTime = System.currentTimeMillis() + 60000; // next poll one minute from now
		updatePolledDataTime(apName,WLCConstants.AP_SSID_STATS_PD_NAME,scheduleTime,pollAPI);	
	}

	private PolledData updatePolledDataTime(String apName, String pdName, long scheduleTime, PollAPI pollAPI) {
		// Lookup key of three tab-separated parts: the polled-data name, the trimmed AP name and a
		// fixed suffix; it has to match the key the polled data was stored under.
		String key = pdName + "\t" + apName.trim() +"\t"+ "2.2.1.16";
		PolledData pd = null;
		try{
			pd = (PolledData)pollAPI.getPolledData(key);
                        // If nothing is stored under the key, nothing changes and null is
                        // returned; a failure is printed, not thrown.
                        if(pd!=null)
			{
			pd.setTimeVal(scheduleTime);
			pollAPI.modifyPoll(pd, false);
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return pd;
	}
    
    private List<String> getInstanceData(ManagedObject wlcManagedObject, WLCInstanceDataOID instanceOIDObj, String apName, String macInDecimal) 
    {
    	String instanceOid = instanceOIDObj.getOID();
    	// A template OID ending in the APMAC_DOT_ONE marker has the marker stripped, and the walk
    	// then starts at base+MAC+".1" while the subtree root stays base+MAC.
    	boolean apMacDotOne = instanceOid.endsWith("APMAC_DOT_ONE");
    	if(apMacDotOne) {
    		instanceOid = instanceOid.replace(".APMAC_DOT_ONE", "");
    	}
    	
    	SnmpTarget snmpTarget = WLCSNMPUtils.getInstance().getSnmpTarget((SnmpNode)wlcManagedObject);
    	// Root of the walk. Each instance below is the text after the stripped base OID, so it
    	// begins with the MAC part; e.g. base "1.2.3" and returned OID "1.2.3.10.20.5" give
    	// instance ".10.20.5".
    	String ssidInstanceOID = instanceOid+macInDecimal;
    	
    	if(apMacDotOne) {
    		snmpTarget.setObjectID(ssidInstanceOID + ".1");
    	} else {
    		snmpTarget.setObjectID(ssidInstanceOID);
    	}
    	
        snmpTarget.setMaxRepetitions(WLCConstants.SNMP_MAX_REPETITION_COUNT);
        snmpTarget.setAttemptPartial(true);
        
        // Error code 22 repeats the same request; starting at 3, four failed requests in total end
        // the walk with the partial list.
        int retryCount = 3;

        List<String> instanceData = new ArrayList<String>();
        boolean isInSubTree;
        // Deadline for the whole walk; once passed, the loop stops and whatever has been collected
        // is returned.
        long endTimeMillis = System.currentTimeMillis() + WLCConstants.DISCOVERY_THREAD_TIMEOUT;
        
        out:
        for (;;) {
            isInSubTree = true;
            
            if(isTimeLimitExceeded(endTimeMillis) ) {
                OpManagerLogger.WIRELESS_OUT.log("WLCAPSSIDDiscovery : Time limit exceeded for SSID Discovery", 1);
                break out;
            }
            
            SnmpVarBind[][] varBinds = snmpTarget.snmpGetBulkVariableBindings();
            
            if (varBinds != null && snmpTarget.getErrorCode() == 0) {
                // Only column 0 of each row is read, as one start OID was set; the last row
                // decides whether the whole batch is still inside the subtree.
                SnmpVarBind lastVarBind = varBinds[varBinds.length -1][0];

                if(lastVarBind.getErrindex() == 0) {
                    SnmpOID lastOID = varBinds[varBinds.length -1][0].getObjectID();
                    
                    // GETBULK returns OIDs in ascending order, so a last row still under the root
                    // means every row is; all are filtered and the next request resumes from that
                    // last OID.
                    if (SnmpTarget.isInSubTree(new SnmpOID(ssidInstanceOID), lastOID)) {
                        for (int i = 0; i < varBinds.length; i++) {
                        	
                        	String oidWithIntance = varBinds[i][0].getObjectID().toString();
                            String instance = oidWithIntance.substring(instanceOid.length());
                            
                            filterInstance(instance, varBinds[i][0].getVariable().toString(), instanceData, instanceOIDObj);
                        }
                        snmpTarget.setObjectID(lastOID.toString());
                        continue out;
                    }
                    
                    // The batch ran past the end of the subtree: rows are kept up to the first one
                    // outside it, then isInSubTree is cleared so the loop ends below.
                    for (int i = 0; i < varBinds.length; i++) {
                        if (!SnmpTarget.isInSubTree(new SnmpOID(ssidInstanceOID), varBinds[i][0].getObjectID())) {
                            isInSubTree = false;
                            break;
                        }
                        
                        String oidWithIntance = varBinds[i][0].getObjectID().toString();
                        String instance = oidWithIntance.substring(instanceOid.length());
                        
                        filterInstance(instance, varBinds[i][0].getVariable().toString(), instanceData, instanceOIDObj);
                    }
                } else {
                    // The last row carries an error index: rows inside the subtree are kept and
                    // the walk ends after this batch.
                    for (int i = 0; i < varBinds.length; i++) {
                        if (!SnmpTarget.isInSubTree(new SnmpOID(ssidInstanceOID), varBinds[i][0].getObjectID())) {
                            isInSubTree = false;
                            break;
                        }
                        
                        String oidWithIntance = varBinds[i][0].getObjectID().toString();
                        String instance = oidWithIntance.substring(instanceOid.length());
                        
                        filterInstance(instance, varBinds[i][0].getVariable().toString(), instanceData, instanceOIDObj);
                    }
                    break out;
                }
            } else {
                OpManagerLogger.printLog(1, "WLCAPSSIDDiscovery : getInstanceData: Return 1. Instance List size : " + instanceData.size() + " .Error : " + snmpTarget.getErrorString() + " for OID : " + instanceOid);
                // Any other error ends the walk: an empty list becomes a RuntimeException naming
                // the host and OID, otherwise the partial list is returned.
                if (snmpTarget.getErrorCode() != 22) {
                    String targetHost = snmpTarget.getTargetHost();
                    snmpTarget.releaseResources();
                    if (instanceData.isEmpty()) {
                        throw new RuntimeException("AP SSID Discovery failed, no response from the device " + targetHost + " for OID : " + instanceOid);
                    }
                    return instanceData;
                } else {
                    // Retries used up: returns what was gathered, possibly empty, without
                    // throwing.
                    if(retryCount == 0){
                        snmpTarget.releaseResources();
                        return instanceData;
                    }
                    retryCount--;
                    // Neither the start OID nor isInSubTree changed, so the loop sends the same
                    // request again.
                    OpManagerLogger.printLog(1, "WLCAPSSIDDiscovery : getInstanceData: Retry count : " + retryCount + ".Instance List size : " + instanceData.size()+ ". Snmp Node : " + ((SnmpNode)wlcManagedObject).getIpAddress());
                }
            }

            if (!isInSubTree) {
                break out;
            }
        }
        // Resources are released on this exit path; the early returns in the error branch
        // release them before returning.
        snmpTarget.releaseResources();
        return instanceData;
    }
    
    protected boolean isTimeLimitExceeded(long endTimeMillis) {
        return System.currentTimeMillis() > endTimeMillis;
    }
    
    /**
     * Keeps an instance by the template filter: an empty filter keeps all, "=1" keeps those whose
     * value is 1, "!=1" those whose value is not 1, and any other filter keeps none. A non-numeric
     * value under "=1" or "!=1" makes Integer.parseInt throw, which aborts the walk and reaches
     * pollAndStoreData's catch.
     */
    protected void filterInstance(String clientInstance, String value,List<String> instanceData,  WLCInstanceDataOID instanceOIDObj){
    	boolean addInstanceData = false;
    	
    	if(instanceOIDObj.getFilterResult().trim().isEmpty()) {
    		addInstanceData = true;
    	} else if(instanceOIDObj.getFilterResult().equals("=1")) {
    		if(Integer.parseInt(value) == 1)
    			addInstanceData = true;
        } else if(instanceOIDObj.getFilterResult().equals("!=1")) {
        	if(Integer.parseInt(value) != 1)
        		addInstanceData = true;
        }
        
        if(addInstanceData) {
        	instanceData.add(clientInstance);
        }
    }
    
    private void pollAndFillSSIDProperties(String macInDecimal) {
    	if (!oidProps.isEmpty()) {
    		
    		SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode)wlcManagedObject);
        	// The loop below pairs result[i] with oidProps.get(i), relying on getOIDArray
        	// returning the OIDs in property order.
        	String[] oids = wlcOIDUtils.getOIDArray(oidProps, macInDecimal, instanceOID.getIndexOIDs());
        	
            target.setObjectIDList(oids);
            SnmpVarBind[] result = target.snmpGetVariableBindings();
            // A null response stores nothing for this instance.
            if(result != null) {
                for (int i = 0; i < oids.length; i++) {
                	manipulateVarBind(result[i], oidProps.get(i), macInDecimal);
                }
            }
            target.releaseResources();
        }
    }
    
    protected void manipulateVarBind(SnmpVarBind varbind, WLCOIDProps oidProps, String instance) {
    	String value = wlcsnmpUtils.convertVarBind(varbind, oidProps);
    	addDataToSave(value, oidProps, instance);
    }

	private void addDataToSave(Object valueToSave, WLCOIDProps oidProps, String instance) {
		if(removedInstance.containsKey(instance)) {
			return;
		}

		// A value is kept when present and not "NULL", or when the property's nullable flag is not
		// "false"; in that second case a missing value is stored as the string "null" through
		// valueToSave+"". Example: nullable "false" and value "NULL" removes the instance,
		// discarding properties already stored for it.
		if((valueToSave != null && !valueToSave.equals("NULL")) || !oidProps.getNullable().equals("false")) {
			WLCDiscoverdData discoveredClientData = dataToSave.get(instance);
			if(discoveredClientData == null) {
				discoveredClientData = new WLCDiscoverdData(instance);
			}

			discoveredClientData.put(oidProps.getPropertyName(), valueToSave+"");
			dataToSave.put(instance, discoveredClientData);
		} else {
			removeInsFormDataToSave(instance);
		}
	}
        
        /**
         * Records the instance as removed so no later property re-adds it while this object lives.
         */
        private void removeInsFormDataToSave(String instance)
        {
            OpManagerLogger.WIRELESS_OUT.log("DiscoveryThread : removeInsFormDataToSave: instance "+instance, 4);
            dataToSave.remove(instance);
            removedInstance.put(instance, instance);
        }
}
