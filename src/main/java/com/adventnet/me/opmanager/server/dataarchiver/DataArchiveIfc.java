package com.adventnet.me.opmanager.server.dataarchiver;

import java.util.Properties;

/**
 * An archiving job: runs for its period, catches up at start, and reruns (or asks for the rerun
 * of) a range of hours or days.
 */
public interface DataArchiveIfc {

    public boolean doArchive(Properties[] tableProps);

    /**
     * Returns a result code; RunArchiveHandler.getResponseString gives its text.
     */
    public int startUpArchive(Properties[] xmlProps);

    public int reRunArchive(Properties[] xmlProps, long startHour, long endHour, boolean isDailyArchive);

    public boolean reRunArchiveSender(long startTime, long endTime, boolean isDaily);
}
