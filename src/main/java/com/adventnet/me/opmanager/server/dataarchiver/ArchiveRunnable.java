package com.adventnet.me.opmanager.server.dataarchiver;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.List;
import java.util.Properties;

/**
 * Runs one archiving job of the data management settings: its jobs (one Properties each) share
 * the class named by CLASS (DefaultDataArchiveIfcImpl when none) and the period DURATION in
 * milliseconds (an hour when none). At start it catches up what was missed, then archives at the
 * end of every period.
 */
public class ArchiveRunnable implements Runnable {

    private static final long DEFAULT_DURATION = 60 * 60 * 1000L;

    private Properties[] archiveProps = new Properties[0];
    private DataArchiveIfc archiver = null;
    private long duration = DEFAULT_DURATION;

    public void initialize(Properties[] props) {
        // With null or empty settings nothing is scheduled, and archiveProps stays an empty array.
        if (props == null || props.length == 0) {
            return;
        }
        archiveProps = props;
        // Only the first job's CLASS and DURATION are read, so every job of the group shares one
        // archiver and one period.
        String className = props[0].getProperty("CLASS", DefaultDataArchiveIfcImpl.class.getName());
        try {
            duration = Long.parseLong(props[0].getProperty("DURATION", String.valueOf(DEFAULT_DURATION)));
        } catch (NumberFormatException nfe) {
            duration = DEFAULT_DURATION;
        }
        try {
            archiver = (DataArchiveIfc) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            OpManagerLogger.ARCHIVE_ERR.info("ArchiveRunnable ::: cannot create the archiver " + className + ": " + e);
            // Without an archiver neither the catch-up nor the periodic run is scheduled, so the
            // group never archives.
            return;
        }
        final DataArchiveIfc startArchiver = archiver;
        // The catch-up is queued for now, on its own task, and the first periodic run is queued
        // separately for the end of the current period.
        DataMgmtHandler.scheduleTask(new Runnable() {
            public void run() {
                int res = startArchiver.startUpArchive(archiveProps);
                OpManagerLogger.ARCHIVE_OUT.info("ArchiveRunnable ::: start up archive of " + startArchiver.getClass().getName() + " returned " + RunArchiveHandler.getInstance().getResponseString(res));
            }
        }, System.currentTimeMillis());
        DataMgmtHandler.scheduleTask(this, nextRunTime());
    }

    /**
     * The end of the current period, on the clock (the next hour for hourly jobs).
     */
    private long nextRunTime() {
        long now = System.currentTimeMillis();
        // Whole hours up to a day are aligned to the local clock. With DURATION 3 h, a local
        // offset of +5:30 and local time 10:20, the local periods start at 0, 3, 6, 9 and 12, so
        // the next run is at 12:00 local. Subtracting the offset turns that back into epoch time.
        if (duration % DEFAULT_DURATION == 0 && duration <= 24 * DEFAULT_DURATION) {
            long offset = java.util.TimeZone.getDefault().getOffset(now);
            return ((now + offset) / duration + 1) * duration - offset;
        }
        // Other periods are not aligned: each run is due one period after the last one ended, so
        // the run times drift by each run's length.
        return now + duration;
    }

    /**
     * DefaultDataArchiveIfcImpl inserts into the target as named: a family there (TARGET_TABLE_NAME,
     * as STATSDATA_DAILY) is handed on as its table written to now.
     */
    private Properties[] currentTargets() {
        Properties[] props = new Properties[archiveProps.length];
        long now = System.currentTimeMillis();
        for (int i = 0; i < props.length; i++) {
            // Cloned so that archiveProps keeps the family name for the next run.
            props[i] = (Properties) archiveProps[i].clone();
            List<String> tables = DynamicTableHandler.getInstance().getTables(props[i].getProperty("TARGET_TABLE_NAME"), now, now);
            // When the family has no table for now, the family name is handed on unchanged.
            if (!tables.isEmpty()) {
                props[i].setProperty("TARGET_TABLE_NAME", tables.get(tables.size() - 1));
            }
        }
        return props;
    }

    public void run() {
        try {
            // Only the default archiver gets the current tables; other archivers get the settings
            // as they were read.
            archiver.doArchive(archiver instanceof DefaultDataArchiveIfcImpl ? currentTargets() : archiveProps);
        } catch (Exception e) {
            OpManagerLogger.ARCHIVE_ERR.info("ArchiveRunnable ::: exception while archiving: " + e);
        } finally {
            // Rescheduled in finally, so an exception in one run does not end the job.
            DataMgmtHandler.scheduleTask(this, nextRunTime());
        }
    }
}
