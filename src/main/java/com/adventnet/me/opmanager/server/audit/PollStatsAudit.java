package com.adventnet.me.opmanager.server.audit;

import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Poll statistics of one protocol: how many polls ran, how long collecting and storing took,
 * and which polls went over the processing time threshold. The counts are kept since the last
 * hourly clear; the logs since the last dump.
 */
public class PollStatsAudit {

    private static Logger pollLogger = Logger.getLogger("MONITOR_POLLLOG");

    private final String protocol;
    /**
     * Written without the lock and read inside the synchronized update; volatile makes the write
     * visible there.
     */
    private volatile boolean debugLog = false;

    private long pollCount = 0;
    private long totalCollTime = 0;
    private long totalStoreTime = 0;
    private long thresholdCount = 0;
    private long periodStart = System.currentTimeMillis();
    private double lastHourPollRate = 0;

    private List<String> statsLog = new ArrayList<String>();
    private List<String> thresholdLog = new ArrayList<String>();

    public PollStatsAudit(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean getDebugLog() {
        return debugLog;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    /**
     * Key of the record: agent/protocol.
     */
    public void updatePollDataStats(PollingInfo pd, long collTime, long storeTime, boolean isPDStatsLog, boolean isPollData) {
        update(pd.getAgent() + "/" + pd.getProtocol(), pd.getScheduleTime(), collTime, storeTime, isPDStatsLog, isPollData);
    }

    /**
     * Key of the record: id/agent/name.
     */
    public void updatePollDataStats(PolledData pd, long collTime, long storeTime, boolean isPDStatsLog, boolean isPollData) {
        update(pd.getId() + "/" + pd.getAgent() + "/" + pd.getName(), pd.getScheduleTime(), collTime, storeTime, isPDStatsLog, isPollData);
    }

    /**
     * collTime and storeTime are the times (ms since the epoch) at which the data was collected
     * and stored; the poll took collTime - scheduleTime to collect and storeTime - collTime to
     * store.
     */
    private synchronized void update(String pdKey, long scheduleTime, long collTime, long storeTime, boolean isPDStatsLog, boolean isPollData) {
        // Unknown (0) or out-of-order times count as 0. Example: scheduled 1000, collected 1250,
        // stored 1300 gives collect 250 ms and store 50 ms.
        long collDuration = scheduleTime > 0 && collTime >= scheduleTime ? collTime - scheduleTime : 0;
        long storeDuration = storeTime >= collTime && collTime > 0 ? storeTime - collTime : 0;
        pollCount++;
        totalCollTime += collDuration;
        totalStoreTime += storeDuration;
        String record = pdKey + " scheduled=" + scheduleTime + " collect=" + collDuration + "ms store=" + storeDuration + "ms" + (isPollData ? "" : " (non poll data)");
        // The threshold applies to collect plus store, 300 ms in the example above.
        if (PollDataCollAudit.getInstance().thresholdExceeded(collDuration + storeDuration)) {
            thresholdCount++;
            thresholdLog.add(record);
        }
        // A record is kept when the caller asks for it or debug logging is on.
        if (isPDStatsLog || debugLog) {
            statsLog.add(record);
        }
    }

    /**
     * Polls per second over the hour that was last cleared.
     */
    public synchronized double getLastHourPollRate() {
        return lastHourPollRate;
    }

    /**
     * The averages since the last clear as a row of the given table, and starts a new period;
     * null when nothing was polled.
     */
    public synchronized Row clearAndGetAvgPollStatistics(long currTime, String tableName) {
        // At least one second, so the rate never divides by zero. Example: 7200 polls over 3600 s
        // is 2.0 per second.
        long diffInSec = Math.max(1, (currTime - periodStart) / 1000);
        // Also updated when nothing was polled; it is then 0.
        lastHourPollRate = (double) pollCount / diffInSec;
        Row row = null;
        if (pollCount > 0) {
            row = new Row(tableName);
            row.set("PROTOCOL", protocol);
            row.set("TIME", Long.valueOf(currTime));
            row.set("TOTALPOLLS", Long.valueOf(pollCount));
            // Integer division truncates: 1000 ms over 3 polls averages 333.
            row.set("AVGCOLLECTIONTIME", Long.valueOf(totalCollTime / pollCount));
            row.set("AVGSTORETIME", Long.valueOf(totalStoreTime / pollCount));
            row.set("THRESHOLDEXCEEDED", Long.valueOf(thresholdCount));
            row.set("POLLRATE", Double.valueOf(lastHourPollRate));
        }
        // The period is reset even when no row is returned.
        pollCount = 0;
        totalCollTime = 0;
        totalStoreTime = 0;
        thresholdCount = 0;
        periodStart = currTime;
        return row;
    }

    public void dumpAndClearStatsLog() {
        List<String> toDump;
        synchronized (this) {
            // The list is swapped under the lock and logged outside it, so updates are not held up
            // by logging.
            toDump = statsLog;
            statsLog = new ArrayList<String>();
        }
        for (String record : toDump) {
            pollLogger.info("PD_STATS " + protocol + " " + record);
        }
    }

    public void dumpAndCleaTthrldStatsLog() {
        List<String> toDump;
        synchronized (this) {
            // Same swap as the stats log, for the threshold records.
            toDump = thresholdLog;
            thresholdLog = new ArrayList<String>();
        }
        for (String record : toDump) {
            pollLogger.info("PD_THRESHOLD " + protocol + " " + record);
        }
    }
}
