/*
 * Stand-in for the host framework's DiskSpaceMonitor: checks the free space of a path every period
 * on a scheduled executor. Below the upper limit the status is CRITICAL_LIMIT_REACHED, else
 * THRESHOLD_NOT_REACHED; the handler is told each result. Below the lower limit the handler is
 * told that the server is being shut down, and the started services are then destroyed.
 */
package com.adventnet.mfw.diskutil;

import com.adventnet.mfw.service.ServiceStarter;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiskSpaceMonitor {

    private static final Logger LOGGER = Logger.getLogger(DiskSpaceMonitor.class.getName());

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DiskSpaceMonitor");
        t.setDaemon(true);
        return t;
    });

    private ScheduledFuture<?> schedule;

    public synchronized void createDiskSpaceSchedule(String path, long lowerLimit, long upperLimit, DiskSpaceMonitorConstants.SPACEUNIT spaceUnit,
            long period, DiskSpaceMonitorConstants.TIMEUNIT timeUnit, DiskSpaceMonitorHandler handler) {
        cancelDiskSpaceScheduler();
        final long lowerBytes = lowerLimit * spaceUnit.bytes;
        final long upperBytes = upperLimit * spaceUnit.bytes;
        schedule = EXECUTOR.scheduleAtFixedRate(() -> check(path, lowerBytes, upperBytes, handler), period, period, timeUnit.unit);
    }

    public synchronized void cancelDiskSpaceScheduler() {
        if (schedule != null) {
            schedule.cancel(false);
            schedule = null;
        }
    }

    private void check(String path, long lowerBytes, long upperBytes, DiskSpaceMonitorHandler handler) {
        try {
            long free = new File(path).getUsableSpace();
            DiskSpaceMonitorConstants.DISKSPACE_STATUS status = free < upperBytes
                    ? DiskSpaceMonitorConstants.DISKSPACE_STATUS.CRITICAL_LIMIT_REACHED
                    : DiskSpaceMonitorConstants.DISKSPACE_STATUS.THRESHOLD_NOT_REACHED;
            handler.monitoredDiskUsage(new DiskSpaceStatus(path, free, status));
            if (free < lowerBytes) {
                LOGGER.log(Level.SEVERE, "Free disk space " + free + " bytes is below the lower limit; shutting the server down");
                cancelDiskSpaceScheduler();
                handler.preInvokeServerShutDown();
                ServiceStarter.destroyServices();
            }
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Disk space check of " + path + " failed", t);
        }
    }
}
