/*
 * Stand-in for the host framework's Scheduler: a named dispatcher thread that hands work to a
 * fixed pool of worker threads (java.util.concurrent). The work is what getTheWork returns: by
 * default the tasks given to scheduleTask whose time (epoch milliseconds) has come, earliest
 * first; subclasses return their own queued work. Schedulers are registered by name. The thread
 * count of a name can be set in conf/threads.conf under the server home, one "NAME count" a line.
 */
package com.adventnet.management.scheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler extends Thread {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    private static final int DEFAULT_THREADS = 4;

    private static final Map<String, Scheduler> SCHEDULERS = new LinkedHashMap<>();
    private static Properties threadsConf;

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static final class TimedTask implements Comparable<TimedTask> {
        final Runnable task;
        final long time;
        final long seq = SEQUENCE.incrementAndGet();

        TimedTask(Runnable task, long time) {
            this.task = task;
            this.time = time;
        }

        @Override
        public int compareTo(TimedTask o) {
            return time != o.time ? Long.compare(time, o.time) : Long.compare(seq, o.seq);
        }
    }

    private final String schedulerName;
    private final int maxThreads;
    private final PriorityQueue<TimedTask> tasks = new PriorityQueue<>();
    private final AtomicInteger activeThreads = new AtomicInteger();
    private final Semaphore freeWorkers;
    private final ExecutorService workers;
    private volatile boolean stopped = false;
    private volatile long waitTime = 100;
    private volatile int runnableControlCount;

    protected Scheduler(String name) {
        this(name, DEFAULT_THREADS);
    }

    protected Scheduler(String name, int maxThreads) {
        super(name);
        setDaemon(true);
        this.schedulerName = name;
        this.maxThreads = maxThreads > 0 ? maxThreads : DEFAULT_THREADS;
        this.runnableControlCount = this.maxThreads;
        this.freeWorkers = new Semaphore(this.maxThreads);
        final AtomicInteger count = new AtomicInteger();
        this.workers = Executors.newFixedThreadPool(this.maxThreads, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        synchronized (SCHEDULERS) {
            SCHEDULERS.put(name, this);
        }
    }

    /** A new scheduler of the name, or the one already registered under it. Not started. */
    public static Scheduler createScheduler(String name) {
        return createScheduler(name, DEFAULT_THREADS);
    }

    public static Scheduler createScheduler(String name, int maxThreads) {
        synchronized (SCHEDULERS) {
            Scheduler existing = SCHEDULERS.get(name);
            return existing != null ? existing : new Scheduler(name, maxThreads);
        }
    }

    public static Scheduler getScheduler(String name) {
        synchronized (SCHEDULERS) {
            return SCHEDULERS.get(name);
        }
    }

    public static Vector getAllSchedulerNames() {
        synchronized (SCHEDULERS) {
            return new Vector(SCHEDULERS.keySet());
        }
    }

    /** The thread count threads.conf gives the name, or -1 when it gives none. */
    public static int getNoOfThreadsSpecified(String name) {
        Properties conf = getThreadsConf();
        Object value = conf.get(name);
        return value == null ? -1 : (Integer) value;
    }

    private static synchronized Properties getThreadsConf() {
        if (threadsConf == null) {
            threadsConf = new Properties();
            File file = new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf" + File.separator + "threads.conf");
            if (file.isFile()) {
                try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        StringTokenizer tok = new StringTokenizer(line);
                        if (tok.countTokens() == 2) {
                            String key = tok.nextToken();
                            try {
                                threadsConf.put(key, Integer.valueOf(tok.nextToken()));
                            } catch (NumberFormatException e) {
                                LOGGER.warning("Invalid thread count in " + file + ": " + line);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Cannot read " + file, e);
                }
            }
        }
        return threadsConf;
    }

    /** Runs the task once its time, in epoch milliseconds, has come. */
    public void scheduleTask(Runnable task, long time) {
        synchronized (tasks) {
            tasks.add(new TimedTask(task, time));
            tasks.notifyAll();
        }
    }

    /** Drops every pending run of the task; a run in progress goes on. */
    public void removeTask(Runnable task) {
        synchronized (tasks) {
            for (Iterator<TimedTask> it = tasks.iterator(); it.hasNext();) {
                if (it.next().task == task) {
                    it.remove();
                }
            }
        }
    }

    /** The next task due now, or null when none is. */
    protected Runnable getTheWork() {
        synchronized (tasks) {
            TimedTask next = tasks.peek();
            if (next != null && next.time <= System.currentTimeMillis()) {
                return tasks.poll().task;
            }
            return null;
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                freeWorkers.acquire();
            } catch (InterruptedException e) {
                break;
            }
            Runnable work = null;
            try {
                work = stopped ? null : getTheWork();
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Scheduler " + schedulerName + " could not get its work", t);
            }
            if (work == null) {
                freeWorkers.release();
                if (!stopped && !hasDueTask()) {
                    pause();
                }
                continue;
            }
            final Runnable task = work;
            activeThreads.incrementAndGet();
            try {
                workers.execute(() -> {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        LOGGER.log(Level.WARNING, "Task " + task.getClass().getName() + " of scheduler " + schedulerName + " failed", t);
                    } finally {
                        activeThreads.decrementAndGet();
                        freeWorkers.release();
                    }
                });
            } catch (Exception e) {
                activeThreads.decrementAndGet();
                freeWorkers.release();
                break;
            }
        }
    }

    private boolean hasDueTask() {
        synchronized (tasks) {
            TimedTask next = tasks.peek();
            return next != null && next.time <= System.currentTimeMillis();
        }
    }

    /** Waits the wait time, or less when a task comes due or is added meanwhile. */
    private void pause() {
        synchronized (tasks) {
            TimedTask next = tasks.peek();
            long wait = next == null ? waitTime : Math.min(waitTime, next.time - System.currentTimeMillis());
            if (wait > 0) {
                try {
                    tasks.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Stops handing out work and removes the scheduler from the register; runs in progress finish. True once stopped. */
    public boolean stopThis() {
        stopped = true;
        synchronized (tasks) {
            tasks.clear();
            tasks.notifyAll();
        }
        synchronized (SCHEDULERS) {
            if (SCHEDULERS.get(schedulerName) == this) {
                SCHEDULERS.remove(schedulerName);
            }
        }
        workers.shutdown();
        interrupt();
        return true;
    }

    /** Drops the pending tasks and, once stopped, lets the worker threads end when idle. True when done. */
    public boolean cleanUp() {
        synchronized (tasks) {
            tasks.clear();
        }
        if (stopped) {
            workers.shutdown();
        }
        return true;
    }

    public void deregisterThisScheduler(String name) {
        synchronized (SCHEDULERS) {
            if (SCHEDULERS.get(name) == this) {
                SCHEDULERS.remove(name);
            }
        }
        stopThis();
    }

    /** The wait, in milliseconds, between looks for work when none is due. */
    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime > 0 ? waitTime : 1;
    }

    public void setRunnableControlCount(int count) {
        this.runnableControlCount = count;
    }

    public int getRunnableControlCount() {
        return runnableControlCount;
    }

    public int getNumThreads() {
        return maxThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public int getActiveThreads() {
        return activeThreads.get();
    }

    public int getIdleThreads() {
        return maxThreads - activeThreads.get();
    }
}
