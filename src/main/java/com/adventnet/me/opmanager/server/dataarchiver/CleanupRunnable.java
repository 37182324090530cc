/*
 * Builds one cleanup job from its properties and keeps it running on a fixed delay. initialize
 * loads the cleanup class reflectively and asks DataMgmtHandler to run this object one interval
 * later. Each run calls doCleanup and then schedules the next run. The properties object is handed
 * out through getProperties and changed in place by setProperty, so a new SCHEDULE_INTERVAL takes
 * effect the next time a run is scheduled.
 */
package com.adventnet.me.opmanager.server.dataarchiver;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Properties;

/**
 * Runs one cleanup of the data management settings at its interval: the class named by CLASS
 * (DefaultDataCleanupIfcImpl when none) with the cleanup's properties, every
 * SCHEDULE_INTERVAL milliseconds (a day when none).
 */
public class CleanupRunnable implements Runnable {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DEFAULT_INTERVAL = 24 * 60 * 60 * 1000L;

    private Properties cleanupProps = new Properties();
    private DataCleanupIfc cleanup = null;

    public void initialize(Properties props) {
        // A null argument becomes an empty set, so the lookups below fall back to the default
        // class and the default interval.
        cleanupProps = props == null ? new Properties() : props;
        String className = cleanupProps.getProperty("CLASS", DefaultDataCleanupIfcImpl.class.getName());
        try {
            cleanup = (DataCleanupIfc) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "CleanupRunnable: cannot create the cleanup " + className + " of " + cleanupProps.getProperty("id") + ": " + e);
            // A class that cannot be loaded, cast or built is only logged, and this object is then
            // never scheduled.
            return;
        }
        DataMgmtHandler.scheduleTask(this, System.currentTimeMillis() + getInterval());
    }

    public Properties getProperties() {
        return cleanupProps;
    }

    public void setProperty(String key, String value) {
        cleanupProps.setProperty(key, value);
    }

    private long getInterval() {
        try {
            // A missing or non-numeric SCHEDULE_INTERVAL gives one day. For example, "3600000"
            // gives hourly runs and "1h" falls back to 86,400,000.
            return Long.parseLong(cleanupProps.getProperty("SCHEDULE_INTERVAL", String.valueOf(DEFAULT_INTERVAL)));
        } catch (NumberFormatException nfe) {
            return DEFAULT_INTERVAL;
        }
    }

    public void run() {
        try {
            boolean done = cleanup.doCleanup(cleanupProps);
            OpManagerLogger.printLog(4, "CleanupRunnable: cleanup " + cleanupProps.getProperty("id") + (done ? " done" : " failed"));
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "CleanupRunnable: exception in the cleanup " + cleanupProps.getProperty("id") + ": " + e);
        } finally {
            // Scheduling in finally keeps the cycle going after a false result or an exception
            // from doCleanup.
            DataMgmtHandler.scheduleTask(this, System.currentTimeMillis() + getInterval());
        }
    }
}
