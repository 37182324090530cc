/*
 * Discovers the wireless clients attached to access points by walking a wireless controller's SNMP
 * tables and handing the client instances it finds, in batches, to separately scheduled worker
 * tasks. A static entry point keeps one shared instance, records the APs to discover and submits
 * that instance to a named executor. A run takes the AP set, clears old client details per AP, and
 * splits the APs into two paths by whether the client OID for their type ends in APMAC_INSTANCE.
 * The marked path walks one subtree per AP; the other walks one table per controller and sorts
 * rows to APs through a filter table. Full batches are scheduled during each walk and leftovers
 * after it; the AP set is cleared and the executor shut down when the pass ends.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.RejectedExecutionException;

public class WLCAPClientDiscovery extends WLCDiscoveryThread {
	
	/**
	 * Single shared instance, created lazily by initDiscovery; every submission hands this same
	 * object to the executor, so APs registered between runs are gathered on it.
	 */
	private static WLCAPClientDiscovery wlcClientDiscoveryThread = null;
	
	/**
	 * Requests discovery of every AP by passing the ALL_AP name with no instance.
	 */
	public static boolean initDiscovery() {
		return initDiscovery("ALL_AP", null);
	}
	
	/**
	 * Synchronized so that concurrent callers cannot interleave creating the shared instance with
	 * registering the AP. The task is submitted only when addDeviceToDiscover reports true. A
	 * rejected submission still returns true, while any other exception returns false.
	 */
	public static synchronized boolean initDiscovery(String apMoName , String apMoInstance) {
		try {
			if (wlcClientDiscoveryThread == null) {
				wlcClientDiscoveryThread = new WLCAPClientDiscovery();
			}
			
			if (wlcClientDiscoveryThread.addDeviceToDiscover(apMoName, apMoInstance)) {
				// The same shared instance is submitted each time, so overlapping runs queue up on
				// the lock of pollAndStoreData.
				WLCExecutorService.getExecutorService("WLCAPClientDiscovery").submit(wlcClientDiscoveryThread);
				return true;
			}
		}
		catch (RejectedExecutionException ex) {
			//Executor did not accept the task
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Private so that instances come only from initDiscovery.
	 */
	private WLCAPClientDiscovery() {
	}
	
	public void run() {
		try {
			// Taken before entering the synchronized pollAndStoreData so that the time spent
			// waiting for the lock can be measured there.
			long runStartedTime = System.currentTimeMillis(); 
			OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.run : Wireless AP Client Discovery initialized",1);
			pollAndStoreData(runStartedTime);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Synchronized on the shared instance, so a second submitted run waits until the current pass
	 * ends.
	 */
	private synchronized void pollAndStoreData(long runStartedTime) throws DataAccessException {
		try {
			long syncBlockWaitedTime = System.currentTimeMillis() - runStartedTime;
			// Any wait longer than one millisecond is logged as an error; for example, 250 ms
			// spent behind a running pass.
			if (syncBlockWaitedTime > 1) {
				OpManagerLogger.WIRELESS_ERR.log("WLCAPClientDiscovery.pollAndStoreData : syncBlockWaitedTime: " +syncBlockWaitedTime,1);
			}
			
			// Keys are AP MO names and values are their instance strings. On the AP-MAC path the
			// value is the AP MAC as dotted decimals, which is appended to the client OID.
			Map<String, String> apMoNames = getAlldevicesToDiscover();
			if (apMoNames.isEmpty()) {
				OpManagerLogger.WIRELESS_ERR.log("WLCAPClientDiscovery.pollAndStoreData : getAllObjectsToDiscover no Access Points to schedule",1);
				return;
			}
			// Controller objects already looked up on the AP-MAC path, so several APs on one
			// controller cost a single topology lookup.
			Map<String,ManagedObject> wlcOpmObject = new HashMap<>();
			// Maps each controller name to a map of AP instance to AP name, collected for the
			// controller-wide walk after this loop.
			Map<String,Map<String,String>> wlcSpecificClientDiscObjects = new HashMap<>();
			// Controllers whose lookup failed; later APs on them are skipped without another
			// lookup.
			Map<String,String> ignoredWLCMo = new HashMap<>();
			WLCTopoUtil wlcTopoUtil = WLCTopoUtil.getInstance();
			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			for (String apName : apMoNames.keySet()) {
				Properties apMoProps = WLCTopoUtil.getInstance().getAPMoProperties(apName);
				// An AP without properties, a type or a controller name is logged and skipped
				// rather than failing the whole pass.
				if(apMoProps == null || apMoProps.get("TYPE") == null || apMoProps.get("WLCMONAME") == null){
					OpManagerLogger.WIRELESS_ERR.log("WLCAPClientDiscovery.initDiscovery ::Not able to get device type/wlc mo name for : " + apName + " | apMoProps : "+apMoProps,1);
					continue;
				}
				String wlcMoName = apMoProps.getProperty("WLCMONAME");
				WLCInstanceDataOID instanceOIDObj = WLCOIDCacheUtils.getInstance().getClientInstanceOID(apMoProps.getProperty("TYPE"));
				
				String instanceOid = instanceOIDObj.getOID();
				// The OID suffix chooses the path. With the marker, the controller is walked once
				// per AP under an OID that includes the AP MAC; without it, the AP is grouped
				// under its controller for one shared walk.
				boolean appendAPMacInstance = instanceOid.endsWith("APMAC_INSTANCE");

				if(!appendAPMacInstance){
					Map<String, String> apList = wlcSpecificClientDiscObjects.get(wlcMoName);
					if(apList == null){
						apList = new HashMap<>();
						wlcSpecificClientDiscObjects.put(wlcMoName, apList);
					}
					String apMoInstance = apMoNames.get(apName);
					// The AP instance becomes the key so that filter-table rows, whose suffix is
					// the AP instance, can be matched back to the AP name.
					apList.put(apMoInstance, apName);
				}
				else{
					if (ignoredWLCMo.containsKey(wlcMoName)) {
						OpManagerLogger.WIRELESS_ERR.log("WLCAPClientDiscovery.pollAndStoreData :: Ignored : MO not found : " + wlcMoName + ", for Access Point: " + apName, 1);
						continue;
					}
					ManagedObject wlcMo = wlcOpmObject.get(wlcMoName);
					if(wlcMo == null){
						wlcMo = topoAPI.getByName(wlcMoName);
						if (wlcMo == null) {
							OpManagerLogger.WIRELESS_ERR.log("WLCAPClientDiscovery.pollAndStoreData :: MO not found : " + wlcMoName + ", for Access Point: " + apName, 1);
							ignoredWLCMo.put(wlcMoName, wlcMoName);
							continue;
						}
						wlcOpmObject.put(wlcMoName, wlcMo);
					}
					
					OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.pollAndStoreData : Going to discover Clientdata for Access Point : " + apName, 1);
					// Old client details are removed before the walk, so an AP whose walk finds
					// nothing is left with no clients.
					wlcTopoUtil.deleteAPClientDetails(apName);

					String macInDecimal = apMoNames.get(apName);
					List<String> instanceData = getInstanceData(wlcMo, instanceOIDObj,apName, macInDecimal);
					OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.pollAndStoreData : Going to discover Clientdata for  WLC " + wlcMoName + " for apName : " + apName+". Instance List size : " + instanceData.size()+" .", 4);

					// getInstanceData has already scheduled each full batch as it filled, so the
					// returned list is the leftover; splitting it here still caps every scheduled
					// task at this size. For 60 instances and a size of 25, the loop takes 0–25
					// and 25–50, and the remainder block takes 50–60.
					int maxPartionSize = WLCConstants.SNMP_MAX_REPETITION_COUNT;
					for (int i = 0; i < instanceData.size()/maxPartionSize; i++) {
						int partionFrom = i*maxPartionSize;
						int partionTo = i*maxPartionSize+maxPartionSize;
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.pollAndStoreData : Going to discover Clientdata for  WLC " + wlcMoName + " for apName : " + apName + ". Partioned from "+ partionFrom + " to " + partionTo + ".", 4);
						List<String> instanceTodiscover = new ArrayList<>(instanceData.subList(partionFrom, partionTo));
						scheduleDiscovery(instanceTodiscover, wlcMo, apName);
					}
					// Covers the trailing part smaller than a batch; when the size divides evenly,
					// including zero, nothing is scheduled here.
					if (instanceData.size()% maxPartionSize != 0) {
						int partionFrom = instanceData.size() - (instanceData.size()% maxPartionSize);
						int partionTo = instanceData.size( );
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.pollAndStoreData : Going to discover Clientdata for   WLC " + wlcMoName + " for apName : " + apName + ". Partioned from "+ partionFrom + " to " + partionTo + ".", 4);
						List<String> instanceTodiscover = new ArrayList<>(instanceData.subList(partionFrom, partionTo));
						scheduleDiscovery(instanceTodiscover, wlcMo, apName);
					}	
				}
			}
			
			// Second phase: one walk per controller covers all the APs grouped under it.
			for (String wlcMoName : wlcSpecificClientDiscObjects.keySet()) {
				// Looked up again rather than taken from wlcOpmObject, since that cache only holds
				// controllers from the AP-MAC path.
				ManagedObject wlcMo = topoAPI.getByName(wlcMoName);
				if (wlcMo == null) {
					OpManagerLogger.WIRELESS_ERR.log("WLCAPClientDiscovery.pollAndStoreData.WLCSpecificClientDataDiscovery :: MO not found : " + wlcMoName, 1);
					continue;
				}
				Map<String, String> apList = wlcSpecificClientDiscObjects.get(wlcMoName);
				// Here the client OID is chosen by the controller's type, not by the AP's type as
				// in the first phase.
				WLCInstanceDataOID instanceOIDObj = WLCOIDCacheUtils.getInstance().getClientInstanceOID(wlcMo.getType());
				Map<String, ArrayList<String>> apAndClientinstanceData = getInstanceData(wlcMo, apList, instanceOIDObj);
				OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.pollAndStoreData.WLCSpecificClientDataDiscovery : Going to discover Clientdata for WLC : " + wlcMoName + ", for access points: " + apList, 1);
				
				// Each AP's leftover list is split into batches in the same way as in the first
				// phase.
				int maxPartionSize = WLCConstants.SNMP_MAX_REPETITION_COUNT;
				for (String apName : apAndClientinstanceData.keySet()) {
					ArrayList<String> instanceData = apAndClientinstanceData.get(apName);
					OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.pollAndStoreData.WLCSpecificClientDataDiscovery : Going to discover Clientdata for  WLC " + wlcMoName + " for apName : " + apName+". Instance List size : " + instanceData.size()+" .", 4);

					for (int i = 0; i < instanceData.size()/maxPartionSize; i++) {
						int partionFrom = i*maxPartionSize;
						int partionTo = i*maxPartionSize+maxPartionSize;
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.pollAndStoreData.WLCSpecificClientDataDiscovery : Going to discover Clientdata for  WLC " + wlcMoName + " for apName : " + apName + ". Partioned from "+ partionFrom + " to " + partionTo + ".", 4);
						List<String> instanceTodiscover = new ArrayList<>(instanceData.subList(partionFrom, partionTo));
						scheduleDiscovery(instanceTodiscover, wlcMo, apName);
					}
					if (instanceData.size()% maxPartionSize != 0) {
						int partionFrom = instanceData.size() - (instanceData.size()% maxPartionSize);
						int partionTo = instanceData.size( );
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.pollAndStoreData.WLCSpecificClientDataDiscovery : Going to discover Clientdata for   WLC " + wlcMoName + " for apName : " + apName + ". Partioned from "+ partionFrom + " to " + partionTo + ".", 4);
						List<String> instanceTodiscover = new ArrayList<>(instanceData.subList(partionFrom, partionTo));
						scheduleDiscovery(instanceTodiscover, wlcMo, apName);
					}
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.WIRELESS_ERR.fail("WLCAPClientDiscovery.pollAndStoreData : Exception while poll and store data", ex);
			ex.printStackTrace();
		} finally {
			// Runs even after an exception, so every pass ends by clearing the current AP set and
			// shutting down the named executor.
			clearCurrentDevices();
			WLCExecutorService.shutDownExecutorService("WLCAPClientDiscovery");
		}
	}

	@Override
	protected Map<String, String> getAlldevicesToDiscover() throws DataAccessException {
		// A null result from the base class yields an empty map, which makes pollAndStoreData
		// return early.
		Map<String, String> returnMap = super.getAlldevicesToDiscover();
		if (returnMap == null) {
			return new HashMap<>();
		}
		
		// When nothing is explicitly scheduled, the full AP list for client discovery is used
		// instead.
		if (returnMap.isEmpty()) {
			returnMap = WLCDiscoveryUtils.getAPListForClientDiscovery();
		}
		else {
			OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getAllObjectsToDiscover : Scheduled Objects for discovery " + returnMap,4);
		}
		// The chosen set, whether explicit or full, is recorded as the devices currently being
		// discovered; clearCurrentDevices undoes this at the end of the pass.
		super.updateCurrentDevices(returnMap);
		return returnMap;
	}

	/**
	 * Empty lists are ignored, so callers can pass the usually empty result of filterInstance
	 * without checking it. Each non-empty batch becomes its own WLCAPClientDiscoveryThread, built
	 * from the instances, controller and AP name, and is scheduled at once.
	 */
	private void scheduleDiscovery(List<String> instanceTodiscover, ManagedObject wlcMo, String apName) {
		if (instanceTodiscover.isEmpty()) {
			return;
		}
		try {
			WLCDiscoveryScheduler discoveryScheduler = WLCDiscoveryScheduler.getInstance();
			WLCAPClientDiscoveryThread discoveryThread = new WLCAPClientDiscoveryThread(instanceTodiscover, wlcMo, apName);
			discoveryScheduler.scheduleNow(discoveryThread);
		} catch (BadInitializeException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Walks one client subtree on the controller with repeated GETBULK requests and filters each
	 * row through filterInstance. Full batches are scheduled while the walk runs, and the
	 * instances that have not yet formed a full batch are returned. The walk ends on leaving the
	 * subtree, on the time limit, on an error other than code 22, when retries of code 22 run out,
	 * or on an exception.
	 */
	private List<String> getInstanceData(ManagedObject wlcManagedObject, WLCInstanceDataOID instanceOIDObj,String apName, String macInDecimal) {

		String instanceOid = instanceOIDObj.getOID();
		boolean appendAPMacInstance = instanceOid.endsWith("APMAC_INSTANCE");
		if(appendAPMacInstance){
			// The marker is stripped so that instanceOid is the table OID. Instances are later cut
			// from this base, so they keep the AP MAC part.
			instanceOid = instanceOid.replace(".APMAC_INSTANCE", "");
		}

		SnmpTarget snmpTarget = WLCSNMPUtils.getInstance().getSnmpTarget((SnmpNode) wlcManagedObject);
		// Loop the walk of the sub tree using getBulk
		String clientInstanceOID = instanceOid;
		if(appendAPMacInstance){
			// The AP MAC decimals are appended as given, which narrows the walk to that AP's rows.
			clientInstanceOID = instanceOid+macInDecimal; //Appending AP MAC Instance
		}

		snmpTarget.setObjectID(clientInstanceOID);
		snmpTarget.setMaxRepetitions(WLCConstants.SNMP_MAX_REPETITION_COUNT);
		snmpTarget.setAttemptPartial(true);

		// Retries apply only to error code 22 and resend the same request, since the object ID is
		// unchanged; a count of 3 allows four attempts in all.
		int retryCount = 3;
		List<String> instanceData = new ArrayList<>();
		// Deadline for the whole walk. It is checked only at the top of each iteration, so a slow
		// request can run past it.
		long endTimeMillis = System.currentTimeMillis() + WLCConstants.DISCOVERY_THREAD_TIMEOUT;
		try {
			while (true) {
				if (isTimeLimitExceeded(endTimeMillis)) {
					OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getInstanceData(1) : Time limit exceeded for Client Instance Discovery", 1);
					break;
				}
				boolean isInSubTree = true;
				SnmpVarBind varBinds[][] = snmpTarget.snmpGetBulkVariableBindings();
				if ((varBinds != null) && snmpTarget.getErrorCode() == 0) {
					SnmpVarBind lastVarBind = varBinds[varBinds.length - 1][0];
					if (lastVarBind.getErrindex() == 0) {
						SnmpOID lastOID = varBinds[varBinds.length - 1][0].getObjectID();
						// If the last row is still inside the subtree, every row in the response
						// is inside it, so all rows are filtered and the walk continues.
						if (SnmpTarget.isInSubTree(new SnmpOID(clientInstanceOID), lastOID) ) {
							for (int i = 0; i < varBinds.length; i++) {
								String oidWithIntance = varBinds[i][0].getObjectID().toString();
								// The instance is the suffix after the stripped base OID, so it
								// carries the AP MAC decimals followed by the client part.
								String instance = oidWithIntance.substring(instanceOid.length());
								List<String> returnLst = filterInstance(instance, varBinds[i][0], instanceData,instanceOIDObj,macInDecimal);
								scheduleDiscovery(returnLst, wlcManagedObject, apName);
							}
							// Starting the next request at the last returned OID continues the
							// walk where this response ended.
							snmpTarget.setObjectID(lastOID.toString());
							continue;
						}
						// The last row has left the subtree, so rows are taken only up to the
						// first one outside it, and the walk then ends.
						for (int i = 0; i < varBinds.length; i++) {
							if (SnmpTarget.isInSubTree(new SnmpOID(clientInstanceOID), varBinds[i][0].getObjectID())) {
								String oidWithIntance = varBinds[i][0].getObjectID().toString();
								String instance = oidWithIntance.substring(instanceOid.length());
								List<String> returnLst = filterInstance(instance, varBinds[i][0], instanceData,instanceOIDObj, macInDecimal);
								scheduleDiscovery(returnLst, wlcManagedObject, apName);
							} else {
								isInSubTree = false;
								break;
							}
						}
					}
					else {
						// A non-zero error index gets the same treatment: in-subtree rows are used
						// up to the first outside row. The walk then stops, because the object ID
						// is not advanced here.
						for (int i = 0; i < varBinds.length; i++) {
							if (SnmpTarget.isInSubTree(new SnmpOID(clientInstanceOID), varBinds[i][0].getObjectID())) {
								String oidWithIntance = varBinds[i][0].getObjectID().toString();
								String instance = oidWithIntance.substring(instanceOid.length());
								List<String> returnLst = filterInstance(instance, varBinds[i][0], instanceData,instanceOIDObj, macInDecimal);
								scheduleDiscovery(returnLst, wlcManagedObject, apName);
							} else {
								isInSubTree = false;
								break;
							}
						}
						isInSubTree = false;
					}
				}
				else {
					// Any error other than code 22 returns what has been gathered so far at once.
					if(snmpTarget.getErrorCode() != 22){
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getInstanceData(1): Return [2]. Instance List size : " + instanceData.size()+" ."+"Error: "+ snmpTarget.getErrorString() + " for OID: " + instanceOid+", for WLC MO: "+wlcManagedObject.getName(), 1);
						return instanceData;
					}
					if (retryCount == 0) {
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getInstanceData(1): Return [1]. Instance List size : " + instanceData.size()+" ."+"Error: "+ snmpTarget.getErrorString() + " for OID: " + instanceOid+", for WLC MO: "+wlcManagedObject.getName(), 1);
						return instanceData;
					}
					retryCount--;
				}
				// The flag is false once the end of the subtree is reached or the error index is
				// non-zero; a retry of code 22 leaves it true, so the loop repeats.
				if (!isInSubTree) {
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Resources are released on every exit, including the early returns inside the loop.
			snmpTarget.releaseResources();
		}
		OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getInstanceData(1): Return [3]. Instance List size : " + instanceData.size()+" for OID: " + instanceOid+", for WLC MO: "+wlcManagedObject.getName(), 4);
		return instanceData;
	}

	/**
	 * Controller-wide variant. It first builds a map from filter value to AP, then deletes old
	 * client details for every AP in the group, then walks the client table once and assigns each
	 * row to an AP by its value. Batches per AP are scheduled as they fill, and the map of
	 * leftover lists per AP is returned.
	 */
	private Map<String,ArrayList<String>> getInstanceData(ManagedObject wlcManagedObject, Map<String, String> apList, WLCInstanceDataOID instanceOIDObj) {

		String instanceOid = instanceOIDObj.getOID();
		
		SnmpTarget snmpTarget = WLCSNMPUtils.getInstance().getSnmpTarget((SnmpNode) wlcManagedObject);
		// Loop the walk of the sub tree using getBulk
		String clientInstanceOID = instanceOid;
		OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getInstanceData(2): clientInstanceOID: " + clientInstanceOID, 4);
		snmpTarget.setObjectID(clientInstanceOID);
		snmpTarget.setMaxRepetitions(WLCConstants.SNMP_MAX_REPETITION_COUNT);
		snmpTarget.setAttemptPartial(true);

		// Two retries of error code 22, so three attempts in all.
		int retryCount = 2;
		Map<String,ArrayList<String>> instanceData = new HashMap<>();
		// On this path the filter result is used as an OID to walk, not as a comparison string.
		Map<String,String> apMoNameFilterValue = getAPMONameFilterValues(wlcManagedObject, apList, instanceOIDObj.getFilterResult());
		WLCTopoUtil wlctopologyUtil = WLCTopoUtil.getInstance();
		// Deleted before the walk, so an AP with no matching rows ends up with no clients.
		for(String apMacInstance : apList.keySet()){
			wlctopologyUtil.deleteAPClientDetails(apList.get(apMacInstance));
		}
		long endTimeMillis = System.currentTimeMillis() + WLCConstants.DISCOVERY_THREAD_TIMEOUT;
		try {
			while (true) {
				if (isTimeLimitExceeded(endTimeMillis)) {
					OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getInstanceData(2): Time limit exceeded for Client Instance Discovery", 1);
					break;
				}
				boolean isInSubTree = true;
				SnmpVarBind varBinds[][] = snmpTarget.snmpGetBulkVariableBindings();
				if ((varBinds != null) && snmpTarget.getErrorCode() == 0) {
					SnmpVarBind lastVarBind = varBinds[varBinds.length - 1][0];
					if (lastVarBind.getErrindex() == 0) {
						SnmpOID lastOID = varBinds[varBinds.length - 1][0].getObjectID();
						if (SnmpTarget.isInSubTree(new SnmpOID(clientInstanceOID), lastOID) ) {
							for (int i = 0; i < varBinds.length; i++) {
								String oidWithIntance = varBinds[i][0].getObjectID().toString();
								String instance = oidWithIntance.substring(instanceOid.length());
								// A row whose value matches no AP in the group gives an empty map
								// and is dropped.
								Map<String, ArrayList<String>> returnMap = filterInstance(instance, varBinds[i][0], instanceData,apMoNameFilterValue);
								for(String apName : returnMap.keySet()){
									scheduleDiscovery(returnMap.get(apName), wlcManagedObject, apName);
								}
							}
							snmpTarget.setObjectID(lastOID.toString());
							continue;
						}
						for (int i = 0; i < varBinds.length; i++) {
							if (SnmpTarget.isInSubTree(new SnmpOID(clientInstanceOID), varBinds[i][0].getObjectID())) {
								String oidWithIntance = varBinds[i][0].getObjectID().toString();
								String instance = oidWithIntance.substring(instanceOid.length());
								Map<String, ArrayList<String>> returnMap = filterInstance(instance, varBinds[i][0], instanceData,apMoNameFilterValue);
								for(String apName : returnMap.keySet()){
									scheduleDiscovery(returnMap.get(apName), wlcManagedObject, apName);
								}
							} else {
								isInSubTree = false;
								break;
							}
						}
					}
					else {
						for (int i = 0; i < varBinds.length; i++) {
							if (SnmpTarget.isInSubTree(new SnmpOID(clientInstanceOID), varBinds[i][0].getObjectID())) {
								String oidWithIntance = varBinds[i][0].getObjectID().toString();
								String instance = oidWithIntance.substring(instanceOid.length());
								Map<String, ArrayList<String>> returnMap = filterInstance(instance, varBinds[i][0], instanceData,
										apMoNameFilterValue);
								for(String apName : returnMap.keySet()){
									scheduleDiscovery(returnMap.get(apName), wlcManagedObject, apName);
								}
							} else {
								isInSubTree = false;
								break;
							}
						}
						isInSubTree = false;
					}
				}
				else {
					if(snmpTarget.getErrorCode() != 22){
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getInstanceData(2): Return [2]. Instance List size : " + instanceData.size()+" ."+"Error: "+ snmpTarget.getErrorString() + " for OID: " + instanceOid+", for WLC MO: "+wlcManagedObject.getName(), 1);
						return instanceData;
					}
					if (retryCount == 0) {
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getInstanceData(2): Return [1]. Instance List size : " + instanceData.size()+" ."+"Error: "+ snmpTarget.getErrorString() + " for OID: " + instanceOid+", for WLC MO: "+wlcManagedObject.getName(), 1);
						return instanceData;
					}
					retryCount--;
				}
				if (!isInSubTree) {
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			snmpTarget.releaseResources();
		}
		OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getInstanceData(2): Return [2]. Instance List size : " + instanceData.size()+" for OID: " + instanceOid+", for WLC MO: "+wlcManagedObject.getName(), 4);
		return instanceData;
	}

	/**
	 * Decides, using the filter result of the OID entry, whether a walked row is kept. A blank
	 * filter keeps every row; the two numeric forms parse the value as an integer and compare it
	 * with 1; the AP-MAC form compares the value with the AP MAC; any other filter text keeps
	 * nothing. A kept instance is added to the shared list. When the list reaches the batch size,
	 * a copy is returned and the list is emptied; otherwise an empty list is returned.
	 */
	protected List<String> filterInstance(String clientInstance, SnmpVarBind varBind, List<String> instanceData,WLCInstanceDataOID instanceOIDObj, String apMACInDecimal) {
		String value = varBind.getVariable().toString();
		List<String> returnLst = new ArrayList<>();
		boolean addInstanceData = false;
		if(instanceOIDObj.getFilterResult().trim().isEmpty()){
			addInstanceData = true;
		}
		else if (instanceOIDObj.getFilterResult().equals("=1")) {
			// Integer.parseInt throws on a non-numeric value. The exception passes out of this
			// method to the catch in getInstanceData, which ends that walk.
			if(Integer.parseInt(value) == 1){
				addInstanceData = true;
			}
		}
		else if (instanceOIDObj.getFilterResult().equals("!=1")) {
			if(Integer.parseInt(value) != 1){
				addInstanceData = true;
			}
		}
		else if (instanceOIDObj.getFilterResult().equals("=AP_MACADDRESS")) { // It will compare AP mac address  with given string
			// The value is turned into text by the MIB operations of a shared SNMP target so that
			// it can be compared with the formatted MAC.
			value = PureServerUtils.getSnmpTarget().getMibOperations().toString(varBind.getVariable(), varBind.getObjectID());
			String macAddress = "";
			String decimalVal[] = apMACInDecimal.split("\\.");
			// Only the last six dot-separated parts are used, each as two lowercase hex digits
			// joined by spaces; for example, 0.11.133.20.30.255 becomes 00 0b 85 14 1e ff.
			for(int i=(decimalVal.length - 6); i<decimalVal.length; i++){
				String toConvert =decimalVal[i].trim(); 
				// Empty parts, such as the one before a leading dot, are skipped.
				if(!toConvert.isEmpty()){
					String hexString = Integer.toHexString(Integer.parseInt(toConvert)).toLowerCase();
					if(hexString.length() == 1){
						hexString = "0"+hexString;
					}
					macAddress = macAddress+hexString+" ";
				}
			}
			macAddress = macAddress.trim();
			if (macAddress.equals(value)) {
				addInstanceData = true;
			}
			else {
				OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryExternalThread.filterInstance macAddress:" + macAddress + ", Value : " + value,4);
			}
		}
		if (addInstanceData) {
			instanceData.add(clientInstance);
			// The list is emptied whenever it reaches the batch size, so it never holds more than
			// one batch, and the leftover returned by the walk is smaller than a batch.
			if (instanceData.size() == WLCConstants.SNMP_MAX_REPETITION_COUNT) {
				returnLst = new ArrayList<String>(instanceData);
				instanceData.clear();
			}
		}
		else {
			OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryExternalThread.filterInstance : instance not added: " + clientInstance,4);
		}
		return returnLst;
	}

	/**
	 * Assigns one client row to an AP by looking up the row's value text in the map built by
	 * getAPMONameFilterValues. The AP's list in the shared map grows until it reaches the batch
	 * size; then a copy is returned under the AP name and the list is emptied. Otherwise the
	 * returned map is empty.
	 */
	protected Map<String,ArrayList<String>> filterInstance(String clientInstance, SnmpVarBind varBind, Map<String, ArrayList<String>> instanceData,Map<String,String> rhsValueVsAPMOName) {
		String lhsOIDValue = PureServerUtils.getSnmpTarget().getMibOperations().toString(varBind.getVariable(), varBind.getObjectID());
		Map<String,ArrayList<String>> returnMap = new HashMap<>();
		String apMoName = rhsValueVsAPMOName.get(lhsOIDValue);
		if(apMoName == null){
			return returnMap;
		}
		ArrayList<String> clientInstanceLst = instanceData.get(apMoName);
		if (clientInstanceLst == null) {
			clientInstanceLst = new ArrayList<String>();
			instanceData.put(apMoName, clientInstanceLst);
		}
		clientInstanceLst.add(clientInstance);
		if (clientInstanceLst.size() == WLCConstants.SNMP_MAX_REPETITION_COUNT) {
			ArrayList<String> returnLst = new ArrayList<String>(clientInstanceLst);
			clientInstanceLst.clear();
			returnMap.put(apMoName, returnLst);
		}
		return returnMap;
	}
	
	/**
	 * Walks the filter table on the controller. For each row whose instance suffix is one of the
	 * group's AP instances, it maps the row's value text to that AP's name, so if two APs share a
	 * value the later row wins. The loop structure, retries and exits match getInstanceData, with
	 * two retries of error code 22.
	 */
	private Map<String, String> getAPMONameFilterValues(ManagedObject wlcManagedObject, Map<String, String> apMacInstanceVsAPMOName, String filterOID) {
		SnmpTarget snmpTarget = WLCSNMPUtils.getInstance().getSnmpTarget((SnmpNode) wlcManagedObject);
		OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getAPMONameFilterValues : filterOID: " + filterOID, 1);
		snmpTarget.setObjectID(filterOID);
		snmpTarget.setMaxRepetitions(WLCConstants.SNMP_MAX_REPETITION_COUNT);
		snmpTarget.setAttemptPartial(true);
		int retryCount = 2;
		Map<String, String> apMoNameVsOIDOutputValue = new HashMap<String, String>();
		long endTimeMillis = System.currentTimeMillis() + WLCConstants.DISCOVERY_THREAD_TIMEOUT;
		try {
			while (true) {
				if (isTimeLimitExceeded(endTimeMillis)) {
					OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getAPMONameFilterValues : Time limit exceeded for client Discovery",1);
					break;
				}
				boolean isInSubTree = true;
				SnmpVarBind varBinds[][] = snmpTarget.snmpGetBulkVariableBindings();
				if ((varBinds != null) && snmpTarget.getErrorCode() == 0) {
					SnmpVarBind lastVarBind = varBinds[varBinds.length - 1][0];
					if (lastVarBind.getErrindex() == 0) {
						SnmpOID lastOID = varBinds[varBinds.length - 1][0].getObjectID();
						if (SnmpTarget.isInSubTree(new SnmpOID(filterOID), lastOID) ) {
							for (int i = 0; i < varBinds.length; i++) {
								String oidWithIntance = varBinds[i][0].getObjectID().toString();
								// The suffix after filterOID must exactly equal an AP instance key
								// for the row to count.
								String apInstance = oidWithIntance.substring(filterOID.length());
								if(apMacInstanceVsAPMOName.containsKey(apInstance)){
									String filterValue = PureServerUtils.getSnmpTarget().getMibOperations().toString(varBinds[i][0].getVariable(), varBinds[i][0].getObjectID());
									String apMoName = apMacInstanceVsAPMOName.get(apInstance);
									// Keyed by value rather than by AP so that client rows can be
									// resolved by their own value in filterInstance.
									apMoNameVsOIDOutputValue.put(filterValue, apMoName);
								}
							}
							snmpTarget.setObjectID(lastOID.toString());
							continue;
						}
						for (int i = 0; i < varBinds.length; i++) {
							if (SnmpTarget.isInSubTree(new SnmpOID(filterOID), varBinds[i][0].getObjectID())) {
								String oidWithIntance = varBinds[i][0].getObjectID().toString();
								String apInstance = oidWithIntance.substring(filterOID.length());
								if(apMacInstanceVsAPMOName.containsKey(apInstance)){
									String filterValue = PureServerUtils.getSnmpTarget().getMibOperations().toString(varBinds[i][0].getVariable(), varBinds[i][0].getObjectID());
									String apMoName = apMacInstanceVsAPMOName.get(apInstance);
									apMoNameVsOIDOutputValue.put(filterValue, apMoName);
								}
							} else {
								isInSubTree = false;
								break;
							}
						}
					}
					else {
						for (int i = 0; i < varBinds.length; i++) {
							if (SnmpTarget.isInSubTree(new SnmpOID(filterOID), varBinds[i][0].getObjectID())) {
								String oidWithIntance = varBinds[i][0].getObjectID().toString();
								String apInstance = oidWithIntance.substring(filterOID.length());
								if(apMacInstanceVsAPMOName.containsKey(apInstance)){
									String filterValue = PureServerUtils.getSnmpTarget().getMibOperations().toString(varBinds[i][0].getVariable(), varBinds[i][0].getObjectID());
									String apMoName = apMacInstanceVsAPMOName.get(apInstance);
									apMoNameVsOIDOutputValue.put(filterValue, apMoName);
								}
							} else {
								isInSubTree = false;
								break;
							}
						}
						isInSubTree = false;
					}
				}
				else {
					if(snmpTarget.getErrorCode() != 22){
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getAPMONameFilterValues: Return [2], returning apMoNameVsOIDOutputValue of size " + apMoNameVsOIDOutputValue.size() +  ", Target Error String: "+ snmpTarget.getErrorString() +  ", for WLC MO: "+wlcManagedObject.getName() + ", for filterOID: "+filterOID, 1);
						return apMoNameVsOIDOutputValue;
					}
					if (retryCount == 0) {
						OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getAPMONameFilterValues: Return [1], returning apMoNameVsOIDOutputValue of size " + apMoNameVsOIDOutputValue.size() +  ", Target Error String : "+ snmpTarget.getErrorString() + ", for WLC MO: "+wlcManagedObject.getName() + ", for filterOID: "+filterOID, 1);
						return apMoNameVsOIDOutputValue;
					}
					retryCount--;
				}
				if (!isInSubTree) {
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			snmpTarget.releaseResources();
		}
		OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.getAPMONameFilterValues: Return [3], returning apMoNameVsOIDOutputValue of size " + apMoNameVsOIDOutputValue.size()+", WLC MO: "+wlcManagedObject.getName(), 4);
		return apMoNameVsOIDOutputValue;
	}
}
