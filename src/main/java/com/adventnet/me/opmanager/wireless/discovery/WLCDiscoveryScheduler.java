/*
 * Runs discovery work on a single named, thread-pooled scheduler shared by the process.
 * getInstance creates or reuses the scheduler registered as WLC_AP_SCHEDULER, sets its wait time
 * and starts it; scheduleNow queues a Runnable and worker threads take tasks first-in first-out
 * through getTheWork. releaseResources stops and drops the shared instance, so the next
 * getInstance builds a new one.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;

import java.util.Vector;

class WLCDiscoveryScheduler extends Scheduler {

    private static WLCDiscoveryScheduler handle = null;
    Vector<Runnable> runnableList = new Vector<Runnable>();

    public static synchronized WLCDiscoveryScheduler getInstance() throws BadInitializeException {

        if (handle == null) {
            handle = createScheduler();
            handle.initialize();
            handle.start();
        }
        return handle;
    }

    private static WLCDiscoveryScheduler createScheduler() throws BadInitializeException {
        String nam = "WLC_AP_SCHEDULER";
        // An existing scheduler under this name is reused only if it is of this class; any other
        // type holding the name makes creation fail.
        Scheduler sch = Scheduler.getScheduler(nam);
        if (sch != null) {
            if (sch instanceof WLCDiscoveryScheduler) {
                return (WLCDiscoveryScheduler) sch;
            }
            OpManagerLogger.WIRELESS_ERR.log("WLCAPDiscoveryScheduler : Cannot instantiate scheduler.  Scheduler with the name "
                    + nam + " already exists", 1);
            throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  " + nam + " already exists");
        }
        int maxThreadNo = Scheduler.getNoOfThreadsSpecified("accesspoint_discovery");
        WLCDiscoveryScheduler weSch;
        // -1 from the configured count takes the constructor without a thread count.
        if (maxThreadNo != -1) {
            weSch = new WLCDiscoveryScheduler(nam, maxThreadNo);
        } else {
            weSch = new WLCDiscoveryScheduler(nam);
        }
        return weSch;
    }

    private void initialize(){ 
        setWaitTime(5);
		OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryScheduler.initialize : Instantiated " + this.getName() + " scheduler with " + getNumThreads() + " threads ", 4);
    }

    private WLCDiscoveryScheduler(String nam) {
        super(nam);
    }

    private WLCDiscoveryScheduler(String nam, int maxThreads) {
        super(nam, maxThreads);
    }

    @Override
    protected synchronized Runnable getTheWork() {
        if (runnableList.isEmpty()) {
            return null;
        } else {
            return runnableList.remove(0);
        }
    }

    public boolean scheduleNow(Runnable task) {
        // Rejects the task, returning false, once SCHEDULER_MAX_TASKS tasks are pending; tasks
        // already taken by a thread no longer count.
        if (runnableList.size() >= WLCConstants.SCHEDULER_MAX_TASKS) {
            OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryScheduler.scheduleNow : WLCAPDiscoveryScheduler Pending taks count exceeds " + WLCConstants.SCHEDULER_MAX_TASKS, 1);
            return false;
        }
        return runnableList.add(task);
    }

    public void releaseResources() {
        // Acts on the static handle, not on this, and nulls it even when stopping fails.
        try {
            if (handle != null) {
                handle.stopThis();
                handle.cleanUp();
            }
            handle = null;
        } catch (Exception ex) {
            handle = null;
            ex.printStackTrace();
        }
    }
}
