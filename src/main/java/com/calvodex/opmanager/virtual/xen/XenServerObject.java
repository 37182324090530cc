/*
 * Keeps one rediscovery task per managed object name in a shared static map, and a task counts as
 * live only while its name is in that map. getInstance creates or returns the task. run first
 * checks that membership. It then rediscovers the pool by copying the stored credential into a
 * XenCredInfo and handing it to the discovery handler, and finally reschedules itself through
 * XenUtil if it is still registered. deleteServerRediscoveryTask removes the entry, so the next
 * run returns at once and the chain ends. Every access to the map holds the XenServerObject class
 * monitor.
 */
package com.calvodex.opmanager.virtual.xen;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryHdlr;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The rediscovery task of one Xen pool master, by its managed object name. run() queues a
 * rediscovery of the pool with the master's credential (unless the master is in downtime or its
 * HA primary state is down) and reschedules itself two hours later.
 */
public class XenServerObject implements Runnable {

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms. It is added to the current time when the task reschedules
     * itself.
     */
    private static final long REDISCOVERY_INTERVAL = 2L * 60L * 60L * 1000L;
    /**
     * The key is the managed object name. Whether a name is present decides whether its task keeps
     * running; guard this map with the XenServerObject class lock.
     */
    private static final Map<String, XenServerObject> SERVER_HANDLER = new HashMap<String, XenServerObject>(5);

    private final String serverMO;

    private XenServerObject(String moName) {
        this.serverMO = moName;
    }

    /**
     * A static synchronized method locks the class object, which is the same monitor the blocks in
     * run and deleteServerRediscoveryTask use. Repeated calls with one name return the same
     * instance.
     */
    public static synchronized XenServerObject getInstance(String moName) {
        XenServerObject serverObj = SERVER_HANDLER.get(moName);
        if (serverObj == null) {
            serverObj = new XenServerObject(moName);
            SERVER_HANDLER.put(moName, serverObj);
        }
        return serverObj;
    }

    /**
     * Stops the task: a removed pool master is neither rediscovered nor rescheduled again.
     */
    public void deleteServerRediscoveryTask() {
        synchronized (XenServerObject.class) {
            SERVER_HANDLER.remove(serverMO);
        }
    }

    @Override
    public void run() {
        synchronized (XenServerObject.class) {
            // A task deleted after it was queued returns here, without doing any work and without
            // rescheduling.
            if (!SERVER_HANDLER.containsKey(serverMO)) {
                return;
            }
        }
        try {
            // Returning here leaves run before the reschedule step, so in these editions the chain
            // stops after one run.
            if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
                return;
            }
            if (VirtualizationUtil.isDeviceInDownTime(serverMO)) {
                VirtualLogger.printLog(1, serverMO + " is in downtime... so skipping this schedule for Xen updateinventory");
            } else if (VirtualizationUtil.isDevicePrimaryStateDown(serverMO)) {
                VirtualLogger.printLog(1, serverMO + " HA Primary state is down... so skipping this schedule for Xen updateinventory");
            } else {
                DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(serverMO);
                // Falls back to the managed object name when the cache has no device or the device
                // has no DNS name.
                String dnsName = dc != null && dc.getDnsName() != null ? dc.getDnsName() : serverMO;
                VMwareCredInfo cred = VMwareCredentialUtil.getInstance().getVMwareServerCredential(serverMO);
                if (cred == null) {
                    VirtualLogger.printErr(1, "No credential is mapped to the Xen pool master " + serverMO, null);
                } else {
                    XenCredInfo credInfo = new XenCredInfo();
                    credInfo.setCredentialName(cred.getCredentialName());
                    credInfo.setUserName(cred.getUserName());
                    credInfo.setPassword(cred.getPassword());
                    credInfo.setProtocol(cred.getProtocol());
                    credInfo.setPort(cred.getPort());
                    cred.clearCredential();
                    String status = VMManagerDiscoveryHdlr.getInstance().discoverXenPool(dnsName, credInfo, 2);
                    VirtualLogger.printLog(1, "Scheduled rediscovery of the Xen pool " + serverMO + " : " + status);
                }
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in the scheduled rediscovery of the Xen pool " + serverMO, ex);
        }
        // Membership is checked again under the lock, so a task deleted while the rediscovery ran
        // is not rescheduled.
        synchronized (XenServerObject.class) {
            if (SERVER_HANDLER.containsKey(serverMO)) {
                try {
                    XenUtil.getInstance().scheduleXenRediscovery(this, System.currentTimeMillis() + REDISCOVERY_INTERVAL);
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, "Exception while rescheduling the Xen pool " + serverMO, ex);
                }
            }
        }
    }
}
