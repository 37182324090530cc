package com.adventnet.me.opmanager.server.realtime;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The threads that process the real-time polls' data, shared by all real-time graphs.
 */
public class RealTimeScheduler {

    private static RealTimeScheduler scheduler = null;

    /**
     * With an unbounded queue the pool stays at its 2 core threads, and extra tasks wait rather
     * than raise it to 4. The threads are daemons, so they do not keep the server running.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
        Thread t = new Thread(r, "RealTimeScheduler");
        t.setDaemon(true);
        return t;
    });

    /** Waits out the time until each graph's next poll; the poll itself goes to the executor. */
    private final Timer timer = new Timer("RealTimePollTimer", true);

    private RealTimeScheduler() {
    }

    /**
     * Synchronized so that concurrent first calls still make only one instance.
     */
    public static synchronized RealTimeScheduler getInstance() {
        if (scheduler == null) {
            scheduler = new RealTimeScheduler();
        }
        return scheduler;
    }

    public void executeTask(Runnable task) {
        executor.execute(task);
    }

    /** Runs the task once after the delay in milliseconds. */
    public void schedulePoll(TimerTask task, long delay) {
        // Timer rejects a negative delay, so a poll that is already overdue runs at once.
        timer.schedule(task, Math.max(delay, 0));
    }
}
