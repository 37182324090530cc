/*
 * Keeps the task inputs waiting to run in a TreeMap keyed by due time, guarded by the map's own
 * monitor. addToTimeMap inserts an input and starts the single dispatcher thread on the first add.
 * The dispatcher sleeps until the earliest key is due, takes that whole entry, and passes each
 * input to a pool of four threads. Before doing so it skips any input whose instance is already in
 * executingTasks. Each run stamps its start time, calls the store's executeTask and then, even
 * after a failure, its notifyListener.
 */
package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled task inputs by the time they are due. A dispatcher thread runs each due input on
 * its store (executeTask) and then hands it back to the store (notifyListener), which reschedules
 * it; executingTasks holds the instances that are running.
 */
public class TimeMap {

    private static final Logger logger = Logger.getLogger(TimeMap.class.getName());

    /**
     * Shared with other classes. addToTimeMap turns away instances that are in it, and the
     * dispatcher adds each instance just before submitting it.
     */
    public static final Set<Long> executingTasks = ConcurrentHashMap.newKeySet();

    private static final TreeMap<Long, List<TaskInputWrapper>> timeMap = new TreeMap<Long, List<TaskInputWrapper>>();
    /**
     * Daemon threads, so a pending task does not keep the JVM alive.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "OPMScheduleTask");
        t.setDaemon(true);
        return t;
    });
    /**
     * Only read and set while holding the timeMap lock, because startDispatcher is called only
     * from inside addToTimeMap's synchronized block.
     */
    private static Thread dispatcher = null;

    /**
     * Queues the input for its schedule time; false when it has none or is running.
     */
    public static boolean addToTimeMap(TaskInputWrapper wrapper) {
        long time = wrapper.getScheduleTime();
        Long instanceID = wrapper.getInstanceID();
        // getScheduleTime gives -1 when the input has no TI_SCHEDULETIME, so such an input is
        // rejected here.
        if (time < 0 || (instanceID != null && executingTasks.contains(instanceID))) {
            return false;
        }
        synchronized (timeMap) {
            // Inputs due in the same millisecond share one list, in the order they were added.
            timeMap.computeIfAbsent(Long.valueOf(time), k -> new ArrayList<TaskInputWrapper>()).add(wrapper);
            startDispatcher();
            // Wakes a dispatcher that is waiting on a later key so it works out its wait again.
            // For example, if it waits 60 s for now+60 s and an input is added for now+5 s, it
            // wakes and waits 5 s instead.
            timeMap.notifyAll();
        }
        return true;
    }

    /**
     * Drops the queued inputs of the schedule.
     */
    public static void removeFromTimeMap(Long scheduleID) {
        synchronized (timeMap) {
            for (Iterator<Map.Entry<Long, List<TaskInputWrapper>>> it = timeMap.entrySet().iterator(); it.hasNext();) {
                List<TaskInputWrapper> list = it.next().getValue();
                // A null scheduleID matches nothing.
                list.removeIf(w -> scheduleID != null && scheduleID.equals(w.getScheduleID()));
                if (list.isEmpty()) {
                    // Drops emptied times so that isEmpty and firstKey reflect only inputs that
                    // are still queued.
                    it.remove();
                }
            }
        }
    }

    private static void startDispatcher() {
        if (dispatcher != null) {
            return;
        }
        dispatcher = new Thread("OPMScheduleDispatcher") {
            public void run() {
                dispatch();
            }
        };
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    private static void dispatch() {
        while (true) {
            List<TaskInputWrapper> due = null;
            synchronized (timeMap) {
                try {
                    if (timeMap.isEmpty()) {
                        // wait releases the lock; continue re-reads the map after any wakeup.
                        timeMap.wait();
                        continue;
                    }
                    // For example, with a first key of 10:00:05.000 and a current time of
                    // 10:00:03.500, the wait is 1500 ms.
                    long wait = timeMap.firstKey().longValue() - System.currentTimeMillis();
                    if (wait > 0) {
                        timeMap.wait(wait);
                        continue;
                    }
                    // Removes the whole time slot, so its inputs are handed out once, and they are
                    // submitted outside the lock so adds are not blocked.
                    due = timeMap.pollFirstEntry().getValue();
                } catch (InterruptedException ie) {
                    return;
                }
            }
            for (final TaskInputWrapper w : due) {
                final Long instanceID = w.getInstanceID();
                // add returns false when the instance is already running, and that input is then
                // dropped. Inputs with no instance ID always run.
                if (instanceID != null && !executingTasks.add(instanceID)) {
                    continue;
                }
                executor.execute(() -> run(w));
            }
        }
    }

    private static void run(TaskInputWrapper w) {
        DataObject taskInput = w.getTaskInput();
        Row row = taskInput.getFirstRow("TaskInput");
        if (row != null) {
            // The start time is written into the input's own TaskInput row before the task runs.
            row.set("TI_EXECUTION_START_TIME", new Timestamp(System.currentTimeMillis()));
            taskInput.updateRow(row);
        }
        try {
            w.getStore().executeTask(taskInput);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while running the task input " + w.getInstanceID(), e);
        } finally {
            // In finally, so the store gets the input back for rescheduling even when executeTask
            // throws.
            w.getStore().notifyListener(taskInput);
        }
    }
}
