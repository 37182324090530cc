package com.adventnet.me.opmanager.server.billing;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The scheduler of the billing tasks: started when the server has started, shut down with it.
 * Tasks are scheduled on it with scheduleBillingTask while it runs.
 */
public class BillingScheduler {

    private static BillingScheduler scheduler = null;

    private ScheduledExecutorService executor = null;

    private BillingScheduler() {
    }

    public static synchronized BillingScheduler getInstance() {
        if (scheduler == null) {
            scheduler = new BillingScheduler();
        }
        return scheduler;
    }

    public synchronized void startBillingScheduler() {
        // Starting again while the scheduler runs does nothing.
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        // A single daemon thread runs the tasks one at a time, so a long run delays the other
        // tasks.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BillingScheduler");
            t.setDaemon(true);
            return t;
        });
        OpManagerLogger.printLog(3, "BillingScheduler started");
    }

    /**
     * Runs the task every periodMillis from now; null when the scheduler is not running.
     */
    public synchronized ScheduledFuture<?> scheduleBillingTask(Runnable task, long periodMillis) {
        if (executor == null || executor.isShutdown()) {
            return null;
        }
        // The first run is immediate. periodMillis must be above 0. If a run throws, the later
        // runs of that task are not made.
        return executor.scheduleAtFixedRate(task, 0, periodMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void shutdownBillingScheduler() {
        if (executor == null) {
            return;
        }
        // shutdownNow interrupts the running task and drops the scheduled ones. Setting executor
        // to null lets a later start build a new executor; until then, scheduleBillingTask returns
        // null.
        executor.shutdownNow();
        executor = null;
        OpManagerLogger.printLog(3, "BillingScheduler shut down");
    }
}
