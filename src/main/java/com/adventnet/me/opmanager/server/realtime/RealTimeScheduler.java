package com.adventnet.me.opmanager.server.realtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The threads that process the real-time polls' data, shared by all real-time graphs.
 */
public class RealTimeScheduler {

    private static RealTimeScheduler scheduler = null;

    private final ExecutorService executor = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
        Thread t = new Thread(r, "RealTimeScheduler");
        t.setDaemon(true);
        return t;
    });

    private RealTimeScheduler() {
    }

    public static synchronized RealTimeScheduler getInstance() {
        if (scheduler == null) {
            scheduler = new RealTimeScheduler();
        }
        return scheduler;
    }

    public void executeTask(Runnable task) {
        executor.execute(task);
    }
}
