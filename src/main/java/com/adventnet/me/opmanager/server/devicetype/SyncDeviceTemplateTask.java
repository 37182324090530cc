/*
 * Keeps the device templates of unidentified SNMP devices in step with the template sharing
 * service once a day. A lazily built singleton owns a single-thread scheduler that
 * startAutoSyncprocess arms. Each run checks DT_AUTO_SYNC and rereads the service address, then
 * checks that the service answers. It then collects the distinct sysOIDs of nodes typed Unknown
 * and fetches each one's templates, logging the returned SYNC_ code.
 */
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Once a day, fetches from the template sharing service the templates of the sysOIDs of the SNMP
 * devices that are still of the Unknown type (see SyncDeviceTemplateUtil). The device template
 * setting DT_AUTO_SYNC "false" turns it off.
 */
public class SyncDeviceTemplateTask implements Runnable {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms between runs.
     */
    private static final long PERIOD = 24 * 60 * 60 * 1000L;

    private static SyncDeviceTemplateTask task = null;

    private ScheduledExecutorService executor = null;

    private SyncDeviceTemplateTask() {
    }

    public static synchronized SyncDeviceTemplateTask getInstance() {
        if (task == null) {
            task = new SyncDeviceTemplateTask();
        }
        return task;
    }

    /** Starts the daily sync, once; the first run is an hour after the start. */
    public synchronized void startAutoSyncprocess() {
        // A second call returns here, so only one schedule is ever created.
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(this, 60 * 60 * 1000L, PERIOD, TimeUnit.MILLISECONDS);
        OpManagerLogger.printLog(1, "SyncDeviceTemplateTask : automatic template sync started");
    }

    public void run() {
        try {
            if ("false".equalsIgnoreCase(DevicePackageHandler.getInstance().getDeviceTemplateProp("DT_AUTO_SYNC"))) {
                return;
            }
            SyncDeviceTemplateUtil util = SyncDeviceTemplateUtil.getInstance();
            // Rereading the address on each run lets a changed DT_SYNC_URL take effect at the next
            // run.
            util.init();
            if (!util.checkInternetConnectivity()) {
                OpManagerLogger.printLog(2, "SyncDeviceTemplateTask : template sharing service not reachable, sync skipped");
                return;
            }
            Map<String, String> oids = new LinkedHashMap<String, String>();
            List<Object[]> rows = OpManagerDBUtil.selectRows("select sn.SYSOID, mo.NAME from ManagedObject mo inner join SnmpNode sn on sn.NAME=mo.NAME where mo.TYPE=? and sn.SYSOID is not null", "Unknown");
            for (Object[] row : rows) {
                // When several nodes share a sysOID, it is fetched once, and the first node name
                // in query order is kept for the log.
                if (row[0] != null && !oids.containsKey(String.valueOf(row[0]))) {
                    oids.put(String.valueOf(row[0]), String.valueOf(row[1]));
                }
            }
            for (Map.Entry<String, String> entry : oids.entrySet()) {
                // A version of -1 leaves the version parameter out of the address.
                int status = util.fetchAndUpdateDeviceTemplate(util.getFormURL(null, entry.getKey(), -1), entry.getKey(), null, entry.getValue());
                OpManagerLogger.printLog(4, "SyncDeviceTemplateTask : sysOID " + entry.getKey() + " sync status " + status);
            }
        } catch (Exception e) {
            // An exception escaping run would make scheduleAtFixedRate cancel every later run.
            OpManagerLogger.printErr(1, "SyncDeviceTemplateTask : automatic template sync failed", e);
        }
    }
}
