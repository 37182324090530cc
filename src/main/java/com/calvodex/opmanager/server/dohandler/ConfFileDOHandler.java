package com.calvodex.opmanager.server.dohandler;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Owns the scheduler that applies the configuration data objects (ConfFile data) queued for
 * this server. The migration to a central server stops it first, so no queued data object is
 * applied while the tables are moved.
 */
public class ConfFileDOHandler {

    private static final ConfFileDOHandler INSTANCE = new ConfFileDOHandler();

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> future;

    public static ConfFileDOHandler getInstance() {
        return INSTANCE;
    }

    /** Cancels the pending run and waits up to a minute for a running one to finish. */
    public synchronized void stopScheduler() {
        if (future != null) {
            // cancel(false) does not interrupt a run already under way; the wait below lets that
            // run finish.
            future.cancel(false);
            future = null;
        }
        if (scheduler == null) {
            OpManagerLogger.printLog(1, "ConfFileDOHandler :: DO handling scheduler is not running");
            return;
        }
        scheduler.shutdown();
        try {
            // After shutdown no new run starts. A run still going after 60 seconds is interrupted
            // by shutdownNow.
            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException ex) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        // Cleared so a second call only logs that the scheduler is not running.
        scheduler = null;
        OpManagerLogger.printLog(1, "ConfFileDOHandler :: DO handling scheduler stopped");
    }
}
