package com.adventnet.me.opmanager.server.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the discoveries that traps from unknown devices start, a few at a time, with a bounded
 * queue: a discovery that finds the queue full is not scheduled.
 */
public class TrapDiscoveryScheduler {

    private static TrapDiscoveryScheduler instance = null;

    /**
     * Two fixed daemon threads share a queue of 500. Once 500 tasks wait, execute throws, and
     * daemon threads never hold up JVM exit.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(500), r -> {
                Thread t = new Thread(r, "TrapDiscoveryScheduler");
                t.setDaemon(true);
                return t;
            });

    public static synchronized TrapDiscoveryScheduler getInstance() {
        if (instance == null) {
            instance = new TrapDiscoveryScheduler();
        }
        return instance;
    }

    /** Queues the task; false when the queue is full. */
    public boolean scheduleNow(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            // A rejected task is dropped, not retried.
            return false;
        }
    }
}
