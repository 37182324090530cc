/*
 * Keeps one single-threaded executor per name in a shared map. The executor is created on the
 * first request and discarded on shutdown, so the next request for that name starts a fresh one.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WLCExecutorService {

    private static Map<String, ThreadPoolExecutor> executorServices= new ConcurrentHashMap<>(4);

    public static ExecutorService getExecutorService(String name) {
        ThreadPoolExecutor executorService= executorServices.get(name);
        if(executorService == null) {
            // With one worker and a queue of one, at most one task runs and one waits; any further
            // submit is rejected with RejectedExecutionException.
            executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1));
            executorServices.put(name, executorService);
        }
        return executorService;
    }

    public static void shutDownExecutorService(String name) {
        ThreadPoolExecutor executorService= executorServices.get(name);
        if(executorService != null && executorService.getPoolSize() == 1) {
            executorService= executorServices.remove(name);
            executorService.shutdown();
        }
    }
}
