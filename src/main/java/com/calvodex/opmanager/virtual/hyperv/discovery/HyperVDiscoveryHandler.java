/*
 * Checks that a Hyper-V host can be reached with one of the given credentials and really runs
 * Hyper-V, records the host's settings in VMDiscoveryStatus, then schedules a repeating inventory
 * run keyed by the host's managed object name. Each run reads the host and its VMs through a new
 * HyperVDiscoveryServer, marks the VMs outside the selection, and stores the host before its VMs.
 * The futures map keeps at most one live schedule per host, because scheduling first cancels any
 * earlier one and removeFutureTask cancels it on request.
 */
package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts and schedules the inventory discovery of Hyper-V hosts. A host whose WMI credential
 * works is discovered at once and then again every scan interval (hours), each run reading the
 * host and its VMs and storing them; the schedule is dropped when the host is deleted.
 */
public class HyperVDiscoveryHandler {

    private static final HyperVDiscoveryHandler INSTANCE = new HyperVDiscoveryHandler();

    /** Hours between inventory updates when none is given. */
    static final int DEFAULT_SCAN_INTERVAL = 2;

    /**
     * Two daemon threads, so at most two hosts are read at the same moment and the threads never
     * keep the JVM from exiting.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "HyperVDiscovery");
        t.setDaemon(true);
        return t;
    });
    /**
     * Keyed by host managed object name; concurrent because scheduling and removal can happen on
     * different threads.
     */
    private final Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    public static HyperVDiscoveryHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Used without a host name: auto VM discovery is on and the call is not user initiated. A null
     * or empty list keeps every VM.
     */
    public Map<String, Object> invokeHyperVDiscovery(String moName, String dnsName, ArrayList vmList, boolean isFirstTime, int scanInterval, String[] credentials) {
        return invokeHyperVDiscovery(moName, dnsName, vmList, isFirstTime, scanInterval, credentials, true, false, null);
    }

    /**
     * The discovery type is stored before any credential check, so it stays recorded even when
     * discovery then fails.
     */
    public Map<String, Object> invokeHyperVDiscovery(String moName, String dnsName, ArrayList vmList, boolean isFirstTime, int scanInterval, String[] credentials, int discoveryType) {
        VMDiscoveryStatus.getInstance().setDiscoveryType(dnsName, discoveryType);
        return invokeHyperVDiscovery(moName, dnsName, vmList, isFirstTime, scanInterval, credentials, true, false, null);
    }

    /**
     * Checks the credentials on the host and schedules its discovery. "status" is SUCCESS, or
     * the reason it failed; "result" is the message to show.
     *
     * @param selectedVMs      UUIDs of the VMs to monitor as devices
     * @param autoVMDiscovery  also monitor VMs that appear later
     * @param isUserInitiated  the user chose the VMs (the host's initial row is stored now)
     * @param hostName         the host's name as Hyper-V reports it, or null
     */
    public Map<String, Object> invokeHyperVDiscovery(final String moName, final String dnsName, List<String> selectedVMs, final boolean isFirstTime, int scanInterval,
                                                     String[] credentials, boolean autoVMDiscovery, boolean isUserInitiated, String hostName) {
        // Both keys start as the credential failure message, so each early return below reports a
        // failure as it stands.
        Map<String, Object> result = new HashMap<String, Object>();
        String failed = NmsUtil.GetString("webclient.virtual.hyperv.credential.failed");
        result.put("status", failed);
        result.put("result", failed);
        HyperVDiscoveryUtil util = HyperVDiscoveryUtil.getInstance();
        Map connectable = util.isHyperVConnectable(dnsName, credentials);
        if (!"true".equals(connectable.get("result"))) {
            VirtualLogger.logHyperVError(1, "HyperV Discovery : no credential works on " + dnsName);
            return result;
        }
        // The credential set that worked, or an empty Properties when the check returned none, so
        // later WMI calls never get null.
        final Properties credProps = connectable.get("credentials") instanceof Properties ? (Properties) connectable.get("credentials") : new Properties();
        final boolean isLocalHost = Boolean.TRUE.equals(connectable.get("isLocalHost"));
        final String hyperVType = util.getHyperVType(dnsName, credProps);
        if (!util.isHyperVMachine(dnsName, credProps, hyperVType)) {
            result.put("status", NmsUtil.GetString("webclient.virtual.hyperv.discovery.failed"));
            result.put("result", result.get("status"));
            return result;
        }
        VMDiscoveryStatus status = VMDiscoveryStatus.getInstance();
        status.setParentMOName(dnsName, moName);
        status.setCredentialArray(dnsName, credentials);
        status.setAutoVMDiscoveryForHost(dnsName, autoVMDiscovery);
        // Zero or negative means the default, e.g. 0 gives 2 hours while 6 stays 6.
        final int interval = scanInterval > 0 ? scanInterval : DEFAULT_SCAN_INTERVAL;
        status.setInventoryUpdtInterval(dnsName, (long) interval);
        // The host's initial row is stored here only on a first, user-initiated call and only
        // while the host ID lookup is negative.
        if (isUserInitiated && isFirstTime && HyperVUtil.getInstance().getHyperVHostID(moName) < 0) {
            Map<String, Object> hostMap = new HashMap<String, Object>();
            hostMap.put("moName", moName);
            hostMap.put("hostName", hostName != null ? hostName : dnsName);
            Map<String, Object> mo = util.getManagedObjectProps(moName);
            hostMap.put("moid", mo.get("moId"));
            util.addHyperVHostInitialData(hostMap);
        }
        // Copied, so the scheduled task keeps its own list whatever the caller later does with
        // theirs.
        final List<String> vms = selectedVMs != null ? new ArrayList<String>(selectedVMs) : new ArrayList<String>();
        // Cancels any earlier schedule for this host before the new one is put, so rediscovery
        // never leaves two repeating tasks.
        removeFutureTask(moName);
        Runnable task = new Runnable() {
            // Only the first run follows isFirstTime, and every later run is an update;
            // isFirstTime true gives isUpdate false, then true, true.
            private boolean first = isFirstTime;

            @Override
            public void run() {
                discover(moName, dnsName, hyperVType, credProps, isLocalHost, interval, vms, !first);
                first = false;
            }
        };
        // An initial delay of 0 starts discovery at once on the pool, and each later run starts
        // interval hours after the previous one ends, so this task's runs never overlap.
        futures.put(moName, scheduler.scheduleWithFixedDelay(task, 0, interval, TimeUnit.HOURS));
        result.put("status", "SUCCESS");
        result.put("result", NmsUtil.GetString("webclient.api.admin.discoverdevice.initiated"));
        return result;
    }

    private void discover(String moName, String dnsName, String hyperVType, Properties credProps, boolean isLocalHost, int interval, List<String> selectedVMs, boolean isUpdate) {
        try {
            HyperVDiscoveryServer server = new HyperVDiscoveryServer();
            Map<String, Object> inventory = server.getHostVsVMDetails(dnsName, hyperVType, credProps, isLocalHost);
            if (inventory.isEmpty()) {
                VirtualLogger.logHyperVError(1, "HyperV Discovery : no inventory read from " + dnsName);
                return;
            }
            Map<String, Object> vmInfo = new HashMap<String, Object>(inventory);
            // The host is the first key because getHostVsVMDetails puts it into a LinkedHashMap
            // before any VM; removing it leaves only VM UUIDs.
            vmInfo.remove(inventory.keySet().iterator().next());
            server.hostObj.setScanInterval(interval);
            server.hostObj.setAutoVMDiscEnabled(VMDiscoveryStatus.getInstance().isAutoVMDiscoveryEnabledForHost(dnsName));
            Map<String, Object> mo = HyperVDiscoveryUtil.getInstance().getManagedObjectProps(moName);
            if (mo.get("moId") instanceof Long) {
                server.hostObj.setHostMoid((Long) mo.get("moId"));
            }
            for (String uuid : vmInfo.keySet()) {
                // An empty selection keeps all VMs; otherwise, with selection [A] and VMs A and B,
                // only B goes to notSelectedVMList.
                if (!selectedVMs.isEmpty() && !selectedVMs.contains(uuid)) {
                    server.notSelectedVMList.add(uuid);
                }
            }
            // Treated as an update on a repeat run or whenever a host ID already exists. VMs are
            // stored only if the host was stored.
            boolean hostStored = server.updateHyperVHostObjectToDB(isUpdate || HyperVUtil.getInstance().getHyperVHostID(moName) >= 0, dnsName);
            if (hostStored) {
                server.HyperVVMObjectToDB(vmInfo, isUpdate, dnsName);
            }
            VirtualLogger.logHyperVOut(1, "HyperV Discovery of " + dnsName + " done: " + (vmInfo.size()) + " VMs");
        } catch (Exception ex) {
            // Caught so the run ends normally, because an exception thrown from a fixed-delay task
            // stops all of its later runs.
            VirtualLogger.logHyperVError(1, "HyperV Discovery of " + dnsName + " failed", ex);
        }
    }

    /** Stops the scheduled discovery of the host. */
    public void removeFutureTask(String hostMOName) {
        ScheduledFuture<?> future = futures.remove(hostMOName);
        if (future != null) {
            // Passing false lets a run already in progress finish; only later runs are stopped.
            future.cancel(false);
        }
    }
}
