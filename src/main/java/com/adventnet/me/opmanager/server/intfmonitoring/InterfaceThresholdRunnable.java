/*
 * Applies an interface-type template to one interface, chosen by index i from a list of
 * per-interface maps (name, managed, statusPoll, state, failureThreshold, moid). It works out
 * whether the managed flag, status polling, poll interval or failure threshold must change, and
 * adjusts the overall and per-device interface counts kept by InterfaceHandlingDBUtil. If anything
 * changed, it writes the object to topology once, and in every case it saves values through
 * updateValuesForTopo. When the managed state changed and the watchdog handles interface failures,
 * it queues a background action. Check parameters in the request select which parts are applied.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

class InterfaceThresholdRunnable implements Runnable{
    HttpServletRequest reqParams; 
    List intfList = new ArrayList();
    int i;
    int failureThreshold;
    /**
     * May be null. It is built from intfList only when an interface is not found in topology, then
     * kept for the rest of this task.
     */
    Map parentNodeHash = null;
    boolean templateEnabled;
    boolean statusPollEnabled;
    DataObject ifTypeDO;
    /**
     * Resolved once when the task is constructed and reused for every lookup and update.
     */
    TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
    
    InterfaceThresholdRunnable(HttpServletRequest reqParams, List intfList,int i,Map parentNodeHash,boolean templateEnabled,boolean statusPollEnabled,int failureThreshold,
    		DataObject ifTypeDO){
        this.reqParams=reqParams;
        this.intfList=intfList;
        this.i=i;
        this.parentNodeHash=parentNodeHash;
        this.templateEnabled = templateEnabled;
        this.statusPollEnabled = statusPollEnabled;
        this.failureThreshold = failureThreshold;
        this.ifTypeDO = ifTypeDO;
    }
    
    public void run() {
    	SnmpInterface intfObj = null;
	    Map intfDetails = (Map)intfList.get(i);
	    String intfName = (String)intfDetails.get("intfName"); 

    	// managed and statusPoll must be non-null strings, and state and failureThreshold non-null
    	// Integers. Otherwise run fails here, outside the try, and this class logs nothing.
    	boolean intfManaged = ((String)intfDetails.get("managed")).equals("true");
    	boolean statusPoll = ((String)intfDetails.get("statusPoll")).equals("true");
    	int state = (Integer)intfDetails.get("state");
    	int failureTh = (Integer)intfDetails.get("failureThreshold");
    	boolean statChanged = false;
    	boolean manageChanged = false;
    	
        Long intfMoID = (Long)intfDetails.get("moid");
        try {
        	intfObj = (SnmpInterface)topoAPI.getByName(intfName);
        	String deviceName = null;
        	  // The parent device name comes from the topology object or, when the name does not
        	  // resolve, from the interface-to-parent map.
        	  if(intfObj == null){
        		  if(parentNodeHash == null){
        			  parentNodeHash = APIUtil.getIntfVsParentMap(intfList);
        		  }
        		  deviceName = (String)parentNodeHash.get(intfName);
        	}else{
        		deviceName = intfObj.getParentNode();
        	}
        	
        	// Disabling the template changes only managed interfaces. Each check parameter selects
        	// whether stored template, error or disc data is removed for the moid.
        	if(!templateEnabled){
				if(intfManaged){
					statChanged = true;
					manageChanged = true;
					if("true".equals(reqParams.getParameter("checkApplyUtil"))){
						IntfTemplatesDBUtil.getInstance().removeAllTemplateDataForInterface(intfMoID);
					}
					if("true".equals(reqParams.getParameter("checkApplyError"))){
						IntfTemplatesDBUtil.getInstance().removeAllErrorDataForInterface(intfMoID);
					}
					if("true".equals(reqParams.getParameter("checkApplyDisc"))){
						IntfTemplatesDBUtil.getInstance().removeAllDiscDataForInterface(intfMoID);
					}
				}
        	}
        	else{
        		// Managing an unmanaged interface is refused when the overall or per-device
        		// interface limit is reached. This return also skips the watchdog step at the end.
        		if(!intfManaged && (InterfaceHandlingDBUtil.checkIfCountExceeds() || InterfaceHandlingDBUtil.isDevIntfExceedsMax(deviceName)) ) {
					DefaultLogger.INTF_DEBUG.printLog(Level.INFO, 
							"applyIntfTemplateToDevices() >>> Overall Intf Count or Intf count per device exceeded the MAX_INTFCOUNT_PER_DEVICE for the device : "+deviceName
							+ " >>> Unmanage / Delete some interfaces to manage this interface ::: " +intfName);
					return;
        		}
				// An unmanaged interface in state 4 has polling added and its moid recorded for
				// the idle-interface update. The object is re-read because the first lookup may
				// have returned null.
				if(!intfManaged && state == 4){
					statChanged = true;
					manageChanged = true;
					
  					intfObj = (SnmpInterface)topoAPI.getByName(intfName);
  					if(intfObj == null){
  						OpManagerLogger.printLog(1,  "intfObj is null or empty in run for the interface 1: " +intfName);
  			             return;
  			       	}
					IntfTemplatesDBUtil.getInstance().addPollForInterface(intfObj);
					APIUtil.interfacesMOIDForIdleInterfaceUpdate.add(intfMoID);
  				}
				// A current status-poll value that differs from the requested one marks a change,
				// for example requested on while currently off.
				if(!statusPollEnabled){
					if(statusPoll){
						 statChanged = true;
					}
				}
				else{
					if(!statusPoll){
						statChanged = true;
					}
				}
        	}
        	
        	Row ifTypeRow = ifTypeDO.getRow("DefaultTemplateValues");
        	Long pollInterval = (Long)ifTypeRow.get("POLLINTERVAL");
        	// The template's poll interval is applied only when monitoring is checked and it
        	// differs from the current value, so 300 against a current 600 sets 300.
        	if("true".equals(reqParams.getParameter("checkMonitoring"))){
	        	if(intfObj == null){
					intfObj = (SnmpInterface)topoAPI.getByName(intfName);
					if(intfObj == null){
						OpManagerLogger.printLog(1,  "intfObj is null or empty in run for the interface 2: " +intfName);
			             return;
			       	}
	        	}
	        	if(intfObj.getPollInterval() != pollInterval){
	        		intfObj.setPollInterval(pollInterval.intValue());
	        		statChanged = true;
	        	}
        	}
        	if(statChanged){
				if(intfObj == null){
					intfObj = (SnmpInterface)topoAPI.getByName(intfName);
					if(intfObj == null){
						OpManagerLogger.printLog(1,  "intfObj is null or empty in run for the interface 3: " +intfName);
			             return;
			       	}
				}
				// The managed flag follows templateEnabled. Counts drop when a managed interface
				// is unmanaged and rise when an unmanaged one becomes managed, except in state 5.
				intfObj.setManaged(templateEnabled);
				if("true".equals(reqParams.getParameter("checkSP"))){
					intfObj.setStatusPollEnabled(statusPollEnabled);
				}
				if(!templateEnabled && intfManaged){
					InterfaceHandlingDBUtil.decrementIntfCount();
					InterfaceHandlingDBUtil.decrementDevIntfCount(deviceName);
				}else if(templateEnabled && !intfManaged && state != 5){
					InterfaceHandlingDBUtil.incrementIntfCount();
					InterfaceHandlingDBUtil.incrementDevIntfCount(deviceName);
				}
				
        	}
        	
        	if(failureThreshold != failureTh){
        		if(intfObj == null){
    				intfObj = (SnmpInterface)topoAPI.getByName(intfName);
    				if(intfObj == null){
    					OpManagerLogger.printLog(1,  "intfObj is null or empty in run for the interface 4: " +intfName);
    		             return;
    		       	}
        		}
        		// A differing threshold is applied only when checkSP is set; without it, the
        		// object may be fetched here but no change is recorded.
        		if("true".equals(reqParams.getParameter("checkSP"))){
					intfObj.setFailureThreshold(failureThreshold);
					statChanged = true;
        		}
        	}
			// Every change reaches topology in this single update; updateValuesForTopo below runs
			// whether or not anything changed.
			if(statChanged){
				topoAPI.updateObject(intfObj,false,false);
			}
        	APIDBUtil.getInstance().updateValuesForTopo(reqParams, intfMoID, deviceName, ifTypeDO, intfName);
        }
        
        catch(Exception ex){
           OpManagerLogger.printErr(1, "InterfaceThresholdRunnable ::: Exception occured while updating threshold for interface: " + intfName, ex);
           ex.printStackTrace();
        }
        
        try{
			// Runs even after an exception above, but not after an early return, and only when the
			// managed state was changed.
			if(FailedPDUtil.isWatchDogEnabled() && FailedPDConstants.handleInterfaceFailures  && manageChanged )
			{
        		FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(intfName,15,
        				FailedPDUtil.getResumePollPreference(),(templateEnabled ? "_DeviceIsManaged": "_DeviceIsUnManaged") ));
        	}   	
        }catch(Exception e){
        	 FailedPDLogger.printErr(1,"APIUtil :: Exception :: applyIntfTemplateToDevices ::"
        			 +e.getMessage(),e);
        }
    }
}
