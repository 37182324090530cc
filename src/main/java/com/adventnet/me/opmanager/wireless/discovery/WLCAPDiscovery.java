/*
 * Discovers the wireless access points behind controllers. initDiscovery adds a controller name to
 * the pending set of one shared instance and submits that instance to the "WLCAPDiscovery"
 * executor. run then walks each controller's access point column with SNMP GETBULK, filters the
 * rows and hands batches of instance suffixes to WLCAPDiscoveryThread through
 * WLCDiscoveryScheduler. A static AtomicInteger of known access points caps the walk unless an
 * update flag is set. Once every controller is handled, the current device list is cleared and the
 * executor is shut down, whatever the outcome.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCDBUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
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
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves every request, so the pending controllers accumulate on that object between
 * runs.
 */
public class WLCAPDiscovery extends WLCDiscoveryThread {

    private static WLCAPDiscovery apDiscoveryThread = null;
    /**
     * Seeded once at class load from the stored access point total. The limit checks read it, and
     * reInitializeAPCount replaces it.
     */
    public static AtomicInteger apCount = new AtomicInteger(WLCTopoUtil.getInstance().getTotalAPCount(null));

    public static synchronized boolean initDiscovery(final String wlcMoName) {
        try {
            // The instance is created lazily under the class lock and never reset, so later calls
            // resubmit the same object.
            if (apDiscoveryThread == null) {
                apDiscoveryThread = new WLCAPDiscovery();
            }
            // A false result means the name was not accepted, and nothing is submitted.
            if (!apDiscoveryThread.addDeviceToDiscover(wlcMoName, null)) {
                return false;
            }
            WLCExecutorService.getExecutorService("WLCAPDiscovery").submit(apDiscoveryThread);
        } catch (final RejectedExecutionException e) {
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private WLCAPDiscovery() {
    }

    /**
     * Any exception from the poll is only printed, so a failing run returns quietly and leaves the
     * executor shutdown to the finally block below.
     */
    @Override
    public void run() {

        try {
            OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.run : Wireless AP Discovery initialized", 1);
            pollAndStoreData();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized on the shared instance, so overlapping submissions of it run one after another.
     */
    private synchronized void pollAndStoreData() throws DataAccessException {
        try {
            final Map<String, String> toDiscover = getAlldevicesToDiscover();
            // An empty map ends the run at once, but the finally block still clears the current
            // devices and shuts down the executor.
            if (toDiscover.isEmpty()) {
                OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : getAllObjectsToDiscover no WLCObjects to schedule", 1);
                return;
            }
            for (String wlcMoName : toDiscover.keySet()) {

                OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : Going to discover AP for WLC : " + wlcMoName, 4);
                final TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                final ManagedObject wlcObject = topoAPI.getByName(wlcMoName);
                if (wlcObject == null) {
                    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData :: MO not found : " + wlcMoName, 1);
                    continue;
                }
                // The cast assumes every controller object is an SnmpNode. Its system OID chooses
                // the template, and the template chooses the instance column OID and its filter.
                final String sysOid = ((SnmpNode) wlcObject).getSysOID();
                final String apTemplateName = WLCDBUtils.getAPTemplateName(sysOid);
                final WLCInstanceDataOID instanceOIDObj = WLCOIDCacheUtils.getInstance().getAPInstanceOID(apTemplateName);
                final List<String> instanceData;
                // A failure for one controller is logged and skipped, so the remaining controllers
                // are still walked.
                try {
                    instanceData = getInstanceData(wlcObject, instanceOIDObj, apTemplateName);
                } catch (final Exception ex) {
                    OpManagerLogger.WIRELESS_ERR.fail("WLCAPDiscovery : Exception while getting instance data for " + wlcMoName, ex);
                    continue;
                }

                OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : Going to discover APObject for  " + wlcObject.getName() + ". Instance List size : " + instanceData.size() + " .", 4);

                // getInstanceData has already scheduled every full batch it collected, so the
                // returned list normally holds only the leftover. For example, with a repetition
                // count of 50 and 120 accepted instances, two batches of 50 go out during the walk
                // and 20 come back. The loop below then runs zero times, and the remainder block
                // sends 20.
                final int maxPartionSize = WLCConstants.SNMP_MAX_REPETITION_COUNT;
                // Full slices are scheduled without checking the access point limit. Each slice is
                // copied so that the worker does not hold a view into instanceData.
                for (int i = 0; i < instanceData.size() / maxPartionSize; i++) {
                    final int partionFrom = i * maxPartionSize;
                    final int partionTo = (i * maxPartionSize) + maxPartionSize;
                    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : Going to discover APObject for  " + wlcObject.getName() + ". Partioned from " + partionFrom + " to " + partionTo + ".", 4);
                    final List<String> instanceTodiscover = new ArrayList<String>(instanceData.subList(partionFrom, partionTo));
                    scheduleDiscovery(instanceTodiscover, wlcObject, apTemplateName);
                }
                // Unlike the full slices, the remainder is dropped once the limit is reached,
                // unless an update flag is set.
                if ((instanceData.size() % maxPartionSize) != 0 && (!isAPMaxCountReached() || isUpdateEnabled())) {
                    final int partionFrom = instanceData.size() - (instanceData.size() % maxPartionSize);
                    final int partionTo = instanceData.size();
                    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : Going to discover APObject for  " + wlcObject.getName() + ". Partioned from " + partionFrom + " to " + partionTo + ".", 4);
                    final List<String> instanceTodiscover = new ArrayList<String>(instanceData.subList(partionFrom, partionTo));
                    scheduleDiscovery(instanceTodiscover, wlcObject, apTemplateName);
                }
            }
        } catch (final Exception ex) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCAPDiscovery : Exception while poll and store data", ex);
            ex.printStackTrace();
        } finally {
            clearCurrentDevices();
            WLCExecutorService.shutDownExecutorService("WLCAPDiscovery");
        }
    }

    /**
     * Chooses the controllers for this run. A null from the base class gives an empty map without
     * updating the current devices. An empty map means nothing was queued, so every controller
     * eligible for access point discovery is used. Otherwise only the queued controllers are used.
     */
    @Override
    protected Map<String, String> getAlldevicesToDiscover() throws DataAccessException {
        Map<String, String> returnMap = super.getAlldevicesToDiscover();
        if (returnMap == null) {
            return new HashMap<String, String>();
        } else if (returnMap.isEmpty()) {
            returnMap = WLCDiscoveryUtils.getWLCListForAPDiscovery();
        } else {
            OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getAllObjectsToDiscover : Scheduled Objects to discover " + returnMap, 1);
        }
        // Only reached with a non-null map, which becomes the current device set that
        // pollAndStoreData clears at the end.
        super.updateCurrentDevices(returnMap);
        return returnMap;
    }

    /**
     * Walks the instance column with repeated GETBULK requests and filters each row. It schedules
     * full batches as they fill and returns whatever is left over. The walk stops when the access
     * point limit or the time limit is hit, when the response leaves the column subtree, or
     * through the error handling below.
     */
    private List<String> getInstanceData(final ManagedObject wlcObject, final WLCInstanceDataOID instanceOIDObj, final String apTemplateName) {
        final String instanceOid = instanceOIDObj.getOID();
        final SnmpNode snmpNode = (SnmpNode) wlcObject;
        final SnmpTarget snmpTarget = WLCSNMPUtils.getInstance().getSnmpTarget(snmpNode);
        // Partial responses are accepted, so a bulk reply may carry fewer rows than the repetition
        // count.
        snmpTarget.setObjectID(instanceOid);
        snmpTarget.setMaxRepetitions(WLCConstants.SNMP_MAX_REPETITION_COUNT);
        snmpTarget.setAttemptPartial(true);
        int retryCount = 3;
        final List<String> instanceData = new ArrayList<>();
        final List<String> allInstances = new ArrayList<String>();
        // The deadline is fixed once, so retries and later pages all share the one time budget.
        final long endTimeMillis = System.currentTimeMillis() + WLCConstants.DISCOVERY_THREAD_TIMEOUT;

        while (true) {
            // Checked before every request. An update flag lets the walk go past the limit so that
            // existing access points are still seen.
            if (isAPMaxCountReached() && !isUpdateEnabled()) {
                OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getInstanceData : Maximum count reached for Access points", 1);
                break;
            } else if (isTimeLimitExceeded(endTimeMillis)) {
                OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getInstanceData : Time limit exceeded for AP Discovery", 1);
                break;
            }
            boolean isInSubTree = true;
            final SnmpVarBind[][] varBinds = snmpTarget.snmpGetBulkVariableBindings();
            if (varBinds != null && snmpTarget.getErrorCode() == 0) {
                // Only the first column of each row is read. If the last row is error-free and
                // still inside the column, every row in the reply belongs to it.
                final SnmpVarBind lastVarBind = varBinds[varBinds.length - 1][0];
                if (lastVarBind.getErrindex() == 0) {
                    final SnmpOID lastOID = (varBinds[varBinds.length - 1][0].getObjectID());
                    if (SnmpTarget.isInSubTree(new SnmpOID(instanceOid), lastOID)) {
                        for (int i = 0; i < varBinds.length; i++) {
                            final String oidWithIntance = varBinds[i][0].getObjectID().toString();
                            // The instance is the part of the returned OID string after the column
                            // OID's length, and it is what the worker threads receive.
                            final String instance = oidWithIntance.substring(instanceOid.length());
                            allInstances.add(instance);
                            boolean addInstance = false;
                            addInstance = filterAPInstance(varBinds[i][0], instanceOIDObj, wlcObject);
                            if (addInstance) {
                                scheduleInstanceForDiscovery(instance, instanceData, wlcObject, apTemplateName);
                            }
                        }
                        // Paging resumes from the last OID returned. The continue skips the
                        // removal check below, which therefore runs only once the walk has left
                        // the column.
                        snmpTarget.setObjectID(lastOID.toString());
                        continue;
                    } else {
                        for (int i = 0; i < varBinds.length; i++) {
                            if (!SnmpTarget.isInSubTree(new SnmpOID(instanceOid), varBinds[i][0].getObjectID())) {
                                isInSubTree = false;
                                break;
                            }
                            final String oidWithIntance = varBinds[i][0].getObjectID().toString();
                            final String instance = oidWithIntance.substring(instanceOid.length());
                            allInstances.add(instance);
                            boolean addInstance = false;
                            addInstance = filterAPInstance(varBinds[i][0], instanceOIDObj, wlcObject);
                            if (addInstance) {
                                scheduleInstanceForDiscovery(instance, instanceData, wlcObject, apTemplateName);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < varBinds.length; i++) {
                        if (!SnmpTarget.isInSubTree(new SnmpOID(instanceOid), varBinds[i][0].getObjectID())) {
                            isInSubTree = false;
                            break;
                        }
                        final String oidWithIntance = varBinds[i][0].getObjectID().toString();
                        final String instance = oidWithIntance.substring(instanceOid.length());
                        allInstances.add(instance);
                        boolean addInstance = false;
                        addInstance = filterAPInstance(varBinds[i][0], instanceOIDObj, wlcObject);
                        if (addInstance) {
                            scheduleInstanceForDiscovery(instance, instanceData, wlcObject, apTemplateName);
                        }
                    }
                    isInSubTree = false;
                }
                // Gets every instance seen on the device, including filtered ones, so that only
                // access points missing from the walk are treated as removed.
                WLCTopoUtil.getInstance().handleRemovedAccessPoints(wlcObject.getName(), allInstances);
            } else {
                OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getInstanceData : getInstanceData: Return 1. Instance List size : " + instanceData.size() + " .Error : " + snmpTarget.getErrorString() + " for OID : " + instanceOid, 4);
                // Error code 22 is retried up to three times with the same starting OID, and after
                // that whatever was collected is returned. Any other error throws only if nothing
                // was collected yet, and returns the partial list otherwise. Both early returns
                // and the throw call releaseResources first.
                if (snmpTarget.getErrorCode() == 22) {
                    if (retryCount == 0) {
                        snmpTarget.releaseResources();
                        return instanceData;
                    }
                    retryCount--;
                    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getInstanceData : getInstanceData: Retry count : " + retryCount + ".Instance List size : " + instanceData.size() + ". Snmp Node : " + snmpNode.getIpAddress(), 4);
                } else if (instanceData.isEmpty()) {
                    snmpTarget.releaseResources();
                    throw new RuntimeException("AP Discovery failed, no response from the device " + snmpTarget.getTargetHost() + " for OID : " + instanceOid);
                } else {
                    snmpTarget.releaseResources();
                    return instanceData;
                }
            }
            // Stays true after an error 22 retry, so the next pass repeats the request from the
            // same starting OID.
            if (!isInSubTree) {
                break;
            }
        }
        // Reached only after a limit stop or the end of the column. The list holds the rows not
        // yet sent in a full batch.
        snmpTarget.releaseResources();
        return instanceData;
    }

    /**
     * Decides whether one row belongs to this controller. An empty filter accepts every row, and
     * any filter value other than "CONNECTEDWLCIP" rejects every row.
     */
    protected boolean filterAPInstance(final SnmpVarBind varBind, final WLCInstanceDataOID instanceOIDObj, final ManagedObject wlcObject) {
        if (instanceOIDObj.getFilterResult().trim().isEmpty()) {
            return true;
        }
        // The row's value is rendered as text through the MIB operations so that it can be
        // compared with the controller's IP address string.
        final String lhsOIDValue = PureServerUtils.getSnmpTarget().getMibOperations().toString(varBind.getVariable(), varBind.getObjectID());
        if (instanceOIDObj.getFilterResult().equals("CONNECTEDWLCIP")) {
            final TopoObject wlcTopoObj = (TopoObject) wlcObject;
            final String rhsValue = wlcTopoObj.getIpAddress();
            if (lhsOIDValue.equals(rhsValue)) {
                return true;
            } else if (lhsOIDValue.equalsIgnoreCase("null")) {
                OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.filterAPInstance : connectedWLCOIDResponse " + lhsOIDValue + ", queriedWLC : " + wlcObject.getName(), 1);
                return true;
            } else {
                OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.filterAPInstance : Connected WLC IP and queried IPAddress are not same: connectedWLCOIDResponse " + lhsOIDValue + ", queriedWLC : " + wlcObject.getName(), 1);
                return false;
            }
        }
        return false;
    }

    /**
     * Hands one slice to a new worker thread. An empty slice schedules nothing, and a scheduler
     * initialisation failure is printed and the slice is dropped.
     */
    private void scheduleDiscovery(List<String> instanceTodiscover, final ManagedObject wlcMo, String apTemplateName) {
        if (instanceTodiscover.isEmpty()) {
            return;
        }
        try {
            final WLCDiscoveryScheduler discoveryScheduler = WLCDiscoveryScheduler.getInstance();
            final WLCAPDiscoveryThread discoveryThread = new WLCAPDiscoveryThread(instanceTodiscover, wlcMo, apTemplateName);
            discoveryScheduler.scheduleNow(discoveryThread);
        } catch (final BadInitializeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one accepted instance and schedules exactly when the buffer reaches the repetition
     * count. The buffer is copied so that clearing it does not touch the worker's list.
     */
    private void scheduleInstanceForDiscovery(String instance, List<String> instanceData, final ManagedObject wlcMo, final String apTemplateName) {
        instanceData.add(instance);
        if (instanceData.size() == WLCConstants.SNMP_MAX_REPETITION_COUNT) {
            try {
                final WLCDiscoveryScheduler discoveryScheduler = WLCDiscoveryScheduler.getInstance();
                final WLCAPDiscoveryThread discoveryThread = new WLCAPDiscoveryThread(new ArrayList<String>(instanceData), wlcMo, apTemplateName);
                discoveryScheduler.scheduleNow(discoveryThread);
                // Not reached when the scheduler fails to initialise. The buffer then keeps its
                // rows, and instances added later do not trigger scheduling, because the size is
                // never equal to the count again.
                instanceData.clear();
            } catch (final BadInitializeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when any display name, IP address or unmanage update is configured. This lets discovery
     * continue past the access point limit.
     */
    static boolean isUpdateEnabled() {
        return WLCConstants.UPDATE_AP_DISPLAYNAME || WLCConstants.UPDATE_AP_IPADDRESS || WLCConstants.UNMANAGE_AP;
    }

    /**
     * The limit counts as reached at equality, so a count of exactly the limit blocks further new
     * discovery.
     */
    static boolean isAPMaxCountReached() {
        return apCount.get() >= WLCConstants.ACCESS_POINT_LIMIT;
    }

    static int increamentAndGetAPCount() {
        return apCount.incrementAndGet();
    }

    /**
     * Swaps in a new counter from the stored total instead of setting the existing one.
     */
    public static void reInitializeAPCount() {
        apCount = new AtomicInteger(WLCTopoUtil.getInstance().getTotalAPCount(null));
    }
}
