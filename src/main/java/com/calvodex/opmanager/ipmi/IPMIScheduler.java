/*
 * Queues a daily inventory refresh for one IPMI device on a named scheduler pool that is shared
 * with other instances. The constructor registers the task right away, with the first run 15
 * minutes later. Each run adds or updates the device's managed-server entities, updates its
 * hardware flag and then queues itself again one interval after the run started.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.management.scheduler.Scheduler;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;

public class IPMIScheduler implements Runnable {

    private static IPMIScheduler ipmiSchd = null;
    private String moName;
    private String type;
    private String vType;
    Scheduler scheduler = null;
    // one day
    private long schdInterval = 86400000L;

    public IPMIScheduler(String moName, String type,String vType) {
        this.moName = moName;
        this.type = type;
        this.vType=vType;
        initialize();
    }

    /**
     * The pool is created and started only when no scheduler with this name exists yet. A thread
     * count of -1 falls back to 10 threads.
     */
    private void initialize() {
        String threadName = "ipmims_inventory";
        scheduler = Scheduler.getScheduler(threadName);
        if (scheduler == null) {
            int maxThreadNo = Scheduler.getNoOfThreadsSpecified(threadName);
            if (maxThreadNo == -1) {
                maxThreadNo = 10;
            }
            scheduler = Scheduler.createScheduler(threadName, maxThreadNo);
            scheduler.start();
        }
        // first run after 15 minutes
        scheduler.scheduleTask(this, (System.currentTimeMillis() + 900000L));
        HardwareLogger.critical("IPMIScheduler :: initialize : IPMI device " + moName + " [" + type + "] is added to the Scheduler.");
    }

    @Override
    public void run() {
        try {
            HardwareLogger.critical("IPMIScheduler :: run : IPMI Scheduler has started for " + moName);
            // The next run time is taken before the slow work begins, so runs stay about 24 hours
            // apart, counted from start to start.
            long nextScheduleTime = System.currentTimeMillis() + schdInterval;
            IPMIDiscoveryHandler.getInstance().addorUpdateIPMIManagedServerEntities(moName, type,vType);
            IPMIDBUtil.getInstance().updateIfManagedServerHasHardware(moName);
            // This line is reached only if both calls above succeed. An exception skips it, and
            // then no further run is queued for this device.
            scheduler.scheduleTask(this, nextScheduleTime);
            HardwareLogger.critical("IPMIScheduler :: run : IPMI Scheduler has finished for " + moName);
        } catch (Exception e) {
            HardwareLogger.error("IPMIScheduler :: run : Exception while running the IPMI scheduler for " + moName + " : " + e.getMessage(), e);
        }
    }
}
