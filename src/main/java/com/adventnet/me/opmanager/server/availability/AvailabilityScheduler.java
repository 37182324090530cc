package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.DefaultLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Runs the availability state changes on one background thread, in the order they come. While
 * scheduling is suspended (the hourly archive reads the temporary tables) new tasks wait in the
 * queue and run once it is resumed.
 */
public class AvailabilityScheduler {

    private static AvailabilityScheduler scheduler = null;

    private ExecutorService executor;
    /**
     * Tasks that arrive while scheduling is suspended wait here, in the order they arrived.
     */
    private final LinkedBlockingQueue<Runnable> held = new LinkedBlockingQueue<Runnable>();
    /**
     * The executor has one thread, so this is 0 or 1.
     */
    private final AtomicInteger active = new AtomicInteger(0);
    private volatile boolean suspended = false;

    private AvailabilityScheduler() {
        // A single thread keeps tasks in submission order. It is a daemon so that it does not hold
        // the JVM open.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AvailabilityScheduler");
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized AvailabilityScheduler getInstance() throws BadInitializeException {
        if (scheduler == null) {
            try {
                scheduler = new AvailabilityScheduler();
            } catch (RuntimeException re) {
                // The field stays null, so the next getInstance tries again.
                throw new BadInitializeException("The availability scheduler could not start: " + re.getMessage());
            }
        }
        return scheduler;
    }

    /**
     * Synchronized with resumeScheduling, so a new task cannot overtake the held ones while they
     * are being resubmitted.
     */
    public synchronized void scheduleNow(Runnable task) {
        if (suspended) {
            held.add(task);
            return;
        }
        submit(task);
    }

    private void submit(final Runnable task) {
        executor.execute(() -> {
            active.incrementAndGet();
            try {
                task.run();
            } catch (Exception e) {
                DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE, "Exception in an availability task", e);
            } finally {
                active.decrementAndGet();
            }
        });
    }

    public synchronized void suspendScheduling() {
        suspended = true;
    }

    public synchronized void resumeScheduling() {
        suspended = false;
        Runnable task;
        while ((task = held.poll()) != null) {
            submit(task);
        }
    }

    /**
     * Tasks running now.
     */
    public int getActiveThreads() {
        return active.get();
    }

    /**
     * Lets queued tasks finish (up to a minute) and stops the thread; the next getInstance
     * starts a new scheduler.
     */
    public void releaseResources() {
        // Cleared first, so a getInstance call made during the drain gets a new scheduler.
        synchronized (AvailabilityScheduler.class) {
            scheduler = null;
        }
        // Held tasks are submitted before shutdown, so they run instead of being lost.
        resumeScheduling();
        executor.shutdown();
        try {
            // After 60 seconds this returns anyway. Tasks that are still running are not
            // interrupted.
            executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }
}
