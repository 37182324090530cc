package com.adventnet.me.opmanager.server.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs the clean-up tasks of WMI queries, such as interrupting a query that has run too long.
 */
public class WMICleanUpScheduler {

    /**
     * Two daemon threads are shared by every user. They are not shut down here and never hold up
     * JVM exit.
     */
    public static final ScheduledExecutorService cleanUpScheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "WMICleanUpScheduler");
        t.setDaemon(true);
        return t;
    });
}
