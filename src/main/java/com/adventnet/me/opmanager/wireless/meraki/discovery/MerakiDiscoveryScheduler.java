/*
 * Provides one shared, lazily created scheduler for Meraki discovery tasks, backed by a capped
 * first-in, first-out list of Runnables. getInstance builds or reuses the named scheduler, then
 * initializes and starts it the first time it is called. scheduleNow queues tasks, and getTheWork
 * removes the oldest one. releaseResources stops and cleans up the shared instance, then clears it
 * so a later getInstance builds a new one.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;

import java.util.Vector;

class MerakiDiscoveryScheduler extends Scheduler{
    private static MerakiDiscoveryScheduler handle = null;
    Vector<Runnable> runnableList = new Vector<>();

    public synchronized static MerakiDiscoveryScheduler getInstance() throws BadInitializeException {
        if (handle == null) {
            handle = createScheduler();
            handle.initialize();
            handle.start();
        }
        return handle;
    }

    private static MerakiDiscoveryScheduler createScheduler() throws BadInitializeException {
        String nam = "MERAKI_DEVICE_SCHEDULER";
        // A scheduler already registered under this name is reused only if it is this type; any
        // other type under the name fails initialization.
        Scheduler sch = Scheduler.getScheduler(nam);
        if (sch != null) {
            if (sch instanceof MerakiDiscoveryScheduler) {
                return (MerakiDiscoveryScheduler) sch;
            } else {
                OpManagerLogger.WIRELESS_ERR.log("MerakiDiscoveryScheduler : Cannot instantiate scheduler.  Scheduler with the name " + nam + " already exists", 1);
                throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  " + nam + " already exists");
            }
        }
        int maxThreadNo = Scheduler.getNoOfThreadsSpecified("accesspoint_discovery");
        MerakiDiscoveryScheduler weSch;
        // A value of -1 means no thread count is configured for this key, so the single-argument
        // base constructor is used.
        if (maxThreadNo != -1) {
            weSch = new MerakiDiscoveryScheduler(nam, maxThreadNo);
        } else {
            weSch = new MerakiDiscoveryScheduler(nam);
        }
        return weSch;
    }

    private void initialize() {
        this.setWaitTime(5L);
        OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryScheduler.initialize : Instantiated " + this.getName() + " scheduler with " + this.getNumThreads() + " threads ", 4);
    }

    private MerakiDiscoveryScheduler(String nam) {
        super(nam);
    }

    private MerakiDiscoveryScheduler(String nam, int maxThreads) {
        super(nam, maxThreads);
    }

    /**
     * Returns null when nothing is queued; otherwise removing index 0 keeps tasks in arrival
     * order.
     */
    protected synchronized java.lang.Runnable getTheWork() {
        if (runnableList.isEmpty()) {
            return null;
        }
        return runnableList.remove(0);
    }

    public boolean scheduleNow(Runnable task) {
        // Once the pending count reaches the cap, the task is not queued and false is returned.
        if (runnableList.size() >= WLCConstants.SCHEDULER_MAX_TASKS) {
            OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryScheduler.scheduleNow : MerakiDiscoveryScheduler Pending taks count exceeds " + WLCConstants.SCHEDULER_MAX_TASKS, 1);
            return false;
        }
        return runnableList.add(task);
    }

    public void releaseResources() {
        try {
            if (handle != null) {
                handle.stopThis();
                handle.cleanUp();
            }
            // The handle is cleared on both paths, so the next getInstance creates a fresh
            // scheduler.
            handle = null;
        } catch (Exception ex) {
            handle = null;
            ex.printStackTrace();
        }

    }
}
