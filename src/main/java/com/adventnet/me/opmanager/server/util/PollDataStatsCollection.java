package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.audit.PollDataAuditFileWriter;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * One run of the poll statistics collection, at each data collection rate interval: the
 * threshold statistics gathered in the temp file are loaded into their table and the average of
 * the poll statistics of each protocol is stored. Only one run at a time; the audit waits for a
 * running one before it stops.
 */
public class PollDataStatsCollection implements Runnable {

    private static volatile boolean running = false;

    public static boolean isPollStatsRunning() {
        return running;
    }

    @Override
    public void run() {
        // Checked and set under the class lock so two runs started together cannot both pass. The
        // second returns at once, doing nothing.
        synchronized (PollDataStatsCollection.class) {
            if (running) {
                // Returns before the try so the finally cannot clear the flag that the running one
                // owns.
                return;
            }
            running = true;
        }
        try {
            PollDataAuditFileWriter writer = PollDataAuditFileWriter.getInstance();
            writer.dumpThresholdPD();
            writer.dumpHourlyAverage();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "PollDataStatsCollection :: Unable to store the poll statistics", e);
        } finally {
            // Cleared even after a failure so later runs are not blocked. Volatile, so
            // isPollStatsRunning sees the change from other threads.
            running = false;
        }
    }
}
