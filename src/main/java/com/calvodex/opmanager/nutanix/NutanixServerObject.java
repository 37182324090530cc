package com.calvodex.opmanager.nutanix;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The rediscovery task of one Nutanix cluster, by cluster uuid. run() rediscovers the cluster's
 * inventory (unless it is in downtime or its HA primary state is down) and reschedules itself
 * after the cluster's update interval in hours.
 */
public class NutanixServerObject implements Runnable {

    /**
     * Membership here decides whether run() works and reschedules, so removing an entry stops the
     * cycle after at most one more run.
     */
    private static final Map<String, NutanixServerObject> SERVER_HANDLER = new HashMap<String, NutanixServerObject>(5);

    private String uuid;
    /**
     * The defaults (2 hours, automatic VM discovery on) stay when the cluster has no stored
     * properties.
     */
    private int updtInterval = 2;
    private boolean autoVMDiscovery = true;

    private NutanixServerObject(String uuid) {
        this.uuid = uuid;
        readProps();
    }

    public static synchronized NutanixServerObject getInstance(String uuid) {
        NutanixServerObject serverObj = SERVER_HANDLER.get(uuid);
        if (serverObj == null) {
            serverObj = new NutanixServerObject(uuid);
            SERVER_HANDLER.put(uuid, serverObj);
        }
        return serverObj;
    }

    private Map<String, String> readProps() {
        Map<String, String> props = NutanixUtil.getInstance().getServerProps(uuid);
        if (props != null && !props.isEmpty()) {
            try {
                // The key is read exactly as "updtIntervel". A non-numeric value is logged and the
                // previous interval is kept.
                this.updtInterval = Integer.parseInt(props.get("updtIntervel"));
            } catch (Exception ex) {
                NutanixLogger.printErr(1, "Invalid update interval for the cluster " + uuid, ex);
            }
            // A missing value parses as false.
            this.autoVMDiscovery = Boolean.parseBoolean(props.get("autoVMDiscovery"));
        }
        return props;
    }

    public int getUpdtInterval() {
        return updtInterval;
    }

    /**
     * Stops the task: a removed cluster is neither rediscovered nor rescheduled again.
     */
    public synchronized void deleteRediscoveryTask() {
        // Also takes the class lock that getInstance and run() use for the map.
        synchronized (NutanixServerObject.class) {
            SERVER_HANDLER.remove(uuid);
        }
    }

    @Override
    public void run() {
        synchronized (NutanixServerObject.class) {
            if (!SERVER_HANDLER.containsKey(uuid)) {
                return;
            }
        }
        try {
            // Reread on every run, so a changed interval applies to the next schedule.
            Map<String, String> props = readProps();
            if (props != null && !props.isEmpty()) {
                String moName = props.get("moName");
                if (VirtualizationUtil.isDeviceInDownTime(moName)) {
                    NutanixLogger.printLog(1, moName + " is in downtime... so skipping this schedule for Nutanix updateinventory");
                } else if (VirtualizationUtil.isDevicePrimaryStateDown(moName)) {
                    NutanixLogger.printLog(1, moName + " HA Primary state is down... so skipping this schedule for Nutanix updateinventory");
                } else if (!NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition) {
                    NutanixDiscoveryUtil.performRediscovery(props.get("dnsName"), moName, uuid, Long.parseLong(props.get("entID")));
                }
            }
        } catch (Exception ex) {
            NutanixLogger.printErr(1, "Exception in the scheduled rediscovery of the cluster " + uuid, ex);
        }
        // Rescheduled after a skip or a failure too. With an interval of 2, the next run is 2 × 60
        // × 60 × 1000 = 7200000 ms later; the long cast keeps the product from overflowing int.
        synchronized (NutanixServerObject.class) {
            if (SERVER_HANDLER.containsKey(uuid)) {
                NutanixUtil.scheduleNutanixRediscovery(this, System.currentTimeMillis() + (long) updtInterval * 60L * 60L * 1000L);
            }
        }
    }
}
