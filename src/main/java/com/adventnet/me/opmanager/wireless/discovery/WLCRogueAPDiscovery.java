/*
 * Runs rogue access point discovery for wireless controllers as one shared task. initDiscovery
 * records a controller name, or ALL_WLC, and submits the singleton to the executor named
 * WLCRogueAPDiscovery. run then works out which controllers to poll, clears each one's stored
 * rogue AP details and walks its rogue AP instance table by SNMP GETBULK. The instances go in
 * batches to WLCDiscoveryScheduler as WLCRogueAPDiscoveryThread jobs. When a pass ends, even after
 * an error, the current device list is cleared and that executor is shut down, so the next
 * initDiscovery builds a new one.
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class WLCRogueAPDiscovery extends WLCDiscoveryThread {

    /**
     * Created lazily under the class lock in initDiscovery and reused for every submission.
     */
    private static WLCRogueAPDiscovery rogueAPDiscoveryThread= null;

    public static boolean initDiscovery() {
        return initDiscovery("ALL_WLC");
    }

    /**
     * Returns true when the task was submitted or the executor refused it. Returns false when
     * addDeviceToDiscover declines the name or another exception occurs. Synchronized so
     * concurrent callers cannot create two instances.
     */
    public static synchronized boolean initDiscovery(String wlcMoName) {
        try {
            if(rogueAPDiscoveryThread == null) {
                rogueAPDiscoveryThread= new WLCRogueAPDiscovery();
            }
            if(rogueAPDiscoveryThread.addDeviceToDiscover(wlcMoName, null)) {
                // On this one-thread, one-slot executor, a submit while a pass is running queues a
                // second pass, and a submit while one is already queued is rejected.
                WLCExecutorService.getExecutorService("WLCRogueAPDiscovery") .submit(rogueAPDiscoveryThread);
                return true;
            }
        } catch(RejectedExecutionException e) {
            // rogueAPDiscoveryThread is already in runnable state.
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private WLCRogueAPDiscovery() {
        //Private constructor
    }

    @Override
    public void run() {
        try {
            OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.run : Wireless Rogue AP Discovery initialized", 1);
            pollAndStoreData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized on the singleton, so passes never overlap, even when an old executor and a
     * fresh one each hold a run of it.
     */
    private synchronized void pollAndStoreData() throws DataAccessException {
        try {
            Map<String, String> toDiscover= getAlldevicesToDiscover();
            if(toDiscover.isEmpty()) {
                OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.pollAndStoreData : getAllObjectsToDiscover no WLCObjects to schedule", 1);
                return ;
            }
            for(String wlcMoName : toDiscover.keySet()) {
                // Stored rows are removed before the controller is looked up or polled, so a
                // controller that is skipped or fails below keeps no old rogue AP rows.
                WLCTopoUtil.getInstance().deleteRogueAPDetails(wlcMoName);
                OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.pollAndStoreData : Going to discover Rogue AP for WLC : "+wlcMoName, 4);

                TopoAPI topoAPI= (TopoAPI) NmsUtil.getAPI("TopoAPI");
                ManagedObject wlcObject= topoAPI.getByName(wlcMoName);
                if(wlcObject == null) {
                    OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.pollAndStoreData :: MO not found : " + wlcMoName, 1);
                    continue;
                }
                // The cast requires the controller object to be an SNMP node; anything else throws
                // ClassCastException and ends the whole pass through the outer catch.
                SnmpNode snmpNode= (SnmpNode) wlcObject;
                WLCInstanceDataOID instanceOIDObj= WLCOIDCacheUtils.getInstance().getRogueAPInstanceOID(wlcObject.getType());
                List<String> instanceData= getInstanceData(snmpNode, instanceOIDObj);

                OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.pollAndStoreData : Going to discover Rogue SSID/AP for  " + wlcObject.getName() + ". Instance List size : " + instanceData.size() + " .", 4);

                // The instance list is cut into batches of SNMP_MAX_REPETITION_COUNT. For example,
                // with 25 instances and a size of 10 the loop runs twice, for [0,10) and [10,20),
                // and the remainder block then takes [20,25). With exactly 20 instances the
                // remainder block is skipped.
                int maxPartionSize= WLCConstants.SNMP_MAX_REPETITION_COUNT;
                for (int i = 0; i < (instanceData.size() / maxPartionSize); i++) {
                    int partionFrom= (i * maxPartionSize);
                    int partionTo= (i * maxPartionSize) + maxPartionSize;
                    OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.pollAndStoreData : Going to discover Rogue SSID/AP for  " + wlcObject.getName()+ ". Partioned from "+partionFrom+" to "+partionTo+".", 4);
                    // subList is only a view of the backing list, so it is copied before it goes
                    // to another thread.
                    List<String> instanceTodiscover= new ArrayList<>(instanceData.subList(partionFrom, partionTo));
                    scheduleDiscovery(instanceTodiscover, wlcObject);
                }
                if((instanceData.size() % maxPartionSize) != 0) {
                     int partionFrom= instanceData.size() - (instanceData.size() % maxPartionSize);
                     int partionTo=  instanceData.size();
                    OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.pollAndStoreData : Going to discover Rogue SSID/AP for  " + wlcObject.getName() + ". Partioned from "+partionFrom+" to "+partionTo+".", 4);
                    List<String> instanceTodiscover= new ArrayList<>(instanceData.subList(partionFrom, partionTo));
                    scheduleDiscovery(instanceTodiscover, wlcObject);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCRogueAPDiscovery : Exception while poll and store data", ex);
            ex.printStackTrace();
        } finally {
            // Runs on every exit path, from inside the executor's own worker.
            // ThreadPoolExecutor.shutdown still lets the running task and an already queued one
            // finish. Removing the map entry means the next initDiscovery gets a new executor.
            clearCurrentDevices();
            WLCExecutorService.shutDownExecutorService("WLCRogueAPDiscovery");
        }
    }

    /**
     * Uses the names queued through initDiscovery. A null result gives an empty map without
     * touching the current-device list, and an empty one falls back to every managed controller in
     * the database. The map chosen is then recorded with updateCurrentDevices.
     */
    @Override
    protected Map<String, String> getAlldevicesToDiscover() throws DataAccessException {
        Map<String, String> returnMap= super.getAlldevicesToDiscover();
        if(returnMap == null) {
            return new HashMap();
        }
        if(returnMap.isEmpty()) {
            returnMap= WLCDiscoveryUtils.getWLCListForAPDiscovery();
        } else {
            OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.getAllObjectsToDiscover : Scheduled objects for discovery  " + returnMap, 4);
        }
        super.updateCurrentDevices(returnMap);
        return returnMap;
    }

    /**
     * Wraps one batch in a WLCRogueAPDiscoveryThread and schedules it to run at once. Empty
     * batches are ignored, and a scheduler that fails to initialize only prints its exception, so
     * that batch is dropped.
     */
    private void scheduleDiscovery(List<String> instanceTodiscover, ManagedObject wlcMo) {
        if(instanceTodiscover.isEmpty()) {
            return;
        }
        try {
            WLCDiscoveryScheduler discoveryScheduler= WLCDiscoveryScheduler.getInstance();
            WLCRogueAPDiscoveryThread discoveryThread= new WLCRogueAPDiscoveryThread(instanceTodiscover, wlcMo);
            discoveryScheduler.scheduleNow(discoveryThread);
        } catch(BadInitializeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the controller's rogue AP table with repeated GETBULK requests from the instance OID.
     * Each returned instance and value goes through filterInstance, and whatever that returns is
     * scheduled. The walk stops when results leave the OID subtree, when DISCOVERY_THREAD_TIMEOUT
     * has passed since the start, or on an SNMP error. Error code 22 is retried; other errors
     * throw if nothing was collected and otherwise return what was.
     */
    private List<String> getInstanceData(ManagedObject wlcManagedObject, WLCInstanceDataOID instanceOIDObj) {
        SnmpTarget snmpTarget = WLCSNMPUtils.getInstance().getSnmpTarget((SnmpNode) wlcManagedObject);
        String instanceOid = instanceOIDObj.getOID();
        snmpTarget.setObjectID(instanceOid);
        snmpTarget.setMaxRepetitions(WLCConstants.SNMP_MAX_REPETITION_COUNT);
        snmpTarget.setAttemptPartial(true);
        // Error code 22 gets three retries: the counter goes from 3 to 2 to 1 to 0 on the first
        // three failures, and the fourth failure returns the list.
        int retryCount = 3;
        List<String> instanceData = new ArrayList<>();


        OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.getInstanceData : getInstanceData: going to poll instance using oid : " + instanceOid + " for device " + snmpTarget.getTargetHost(), 4);
        long endTimeMillis = System.currentTimeMillis() + WLCConstants.DISCOVERY_THREAD_TIMEOUT;
        boolean isInSubTree = true;
        SnmpVarBind[][] varBinds;
        while (true) {
            if (isTimeLimitExceeded(endTimeMillis) == true) {
                OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.getInstanceData : Time limit exceeded for ROGUE AP Discovery", 1);
                break;
            }

            isInSubTree = true;
            varBinds = snmpTarget.snmpGetBulkVariableBindings();
            if (varBinds != null && snmpTarget.getErrorCode() == 0) {
                // Only the first column of each row is read, since a single OID is requested. The
                // last row shows whether the bulk reply ran past the table.
                SnmpVarBind lastVarBind = varBinds[varBinds.length - 1][0];
                if (lastVarBind.getErrindex() == 0) {
                    SnmpOID lastOID = varBinds[varBinds.length - 1][0].getObjectID();
                    // If the last returned OID is still under the base OID, every row of this
                    // reply belongs to the table. All of them are processed and the next request
                    // starts from that last OID.
                    if (SnmpTarget.isInSubTree(new SnmpOID(instanceOid), lastOID)) {
                        for (int i = 0; i < varBinds.length; i++) {
                            String oidWithIntance = varBinds[i][0].getObjectID().toString();
                            // The instance is what remains after dropping as many characters as
                            // the base OID string has; for a base of 1.2.3 and a returned
                            // 1.2.3.5.7 it is .5.7.
                            String instance = oidWithIntance.substring(instanceOid.length());
                            List<String> returnLst = filterInstance(instance, varBinds[i][0].getVariable().toString(), instanceData, instanceOIDObj);
                            scheduleDiscovery(returnLst, wlcManagedObject);

                        }
                        snmpTarget.setObjectID(lastOID.toString());
                        continue;
                    } else {
                        // The reply crossed the end of the table, so rows are processed up to the
                        // first one outside the subtree. That row clears isInSubTree and ends the
                        // walk.
                        for (int i = 0; i < varBinds.length; i++) {
                            if (!SnmpTarget.isInSubTree(new SnmpOID(instanceOid), varBinds[i][0].getObjectID())) {
                                isInSubTree = false;
                                break;
                            }

                            String oidWithIntance = varBinds[i][0].getObjectID().toString();
                            String instance = oidWithIntance.substring(instanceOid.length());
                            List<String> returnLst = filterInstance(instance, varBinds[i][0].getVariable().toString(), instanceData, instanceOIDObj);
                            scheduleDiscovery(returnLst, wlcManagedObject);
                        }
                    }
                } else {
                    // A non-zero error index on the last binding ends the walk once the in-subtree
                    // rows of this reply are processed, whatever the subtree check finds.
                    for (int i = 0; i < varBinds.length; i++) {
                        if (!SnmpTarget.isInSubTree(new SnmpOID(instanceOid), varBinds[i][0].getObjectID())) {
                            isInSubTree = false;
                            break;
                        }

                        String oidWithIntance = varBinds[i][0].getObjectID().toString();
                        String instance = oidWithIntance.substring(instanceOid.length());
                        List<String> returnLst = filterInstance(instance, varBinds[i][0].getVariable().toString(), instanceData, instanceOIDObj);
                        scheduleDiscovery(returnLst, wlcManagedObject);
                    }
                    isInSubTree = false;
                }
            } else {
                OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.getInstanceData : getInstanceData: Return 1. Instance List size : " + instanceData.size() + " .Error : " + snmpTarget.getErrorString() + " for OID : " + instanceOid, 4);
                // isInSubTree stays true on this path, so after a retry the loop resends the same
                // request from the current OID.
                if (snmpTarget.getErrorCode() == 22 ) {
                    if (retryCount ==0) {
                         snmpTarget.releaseResources();
                         return instanceData;
                     }
                     retryCount--;
                    OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.getInstanceData : getInstanceData: Retry count : " + retryCount + ".Instance List size : " + instanceData.size() + ". Snmp Node : " + ((SnmpNode) wlcManagedObject).getIpAddress(), 4);
                } else {

                    // Other errors fail the walk only when nothing has been collected yet;
                    // otherwise the partial list is returned. In both cases the SNMP target is
                    // released first.
                    if (instanceData.isEmpty()) {
                        snmpTarget.releaseResources();
                        throw new RuntimeException("WLC Rogue AP Discovery failed, no response from the device " + snmpTarget.getTargetHost() + " for OID : " + instanceOid);
                    } else {
                        snmpTarget.releaseResources();
                        return instanceData;
                    }
                }
            }
            if (!isInSubTree) {
                break;
            }
        }
        // Resources are released here on the break paths; the early returns above release them first.
        snmpTarget.releaseResources();
        return instanceData;
    }

}
