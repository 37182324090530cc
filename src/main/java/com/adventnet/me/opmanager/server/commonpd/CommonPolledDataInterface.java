package com.adventnet.me.opmanager.server.commonpd;

import java.util.List;

/**
 * The handler of a common poll scheduler: it sets up its polls once (false when it has none yet)
 * and gives the runnables of the polls due in a time range.
 */
public interface CommonPolledDataInterface {

    public boolean initializePDsScheduling();

    /**
     * The raw List holds the runnables to run for the polls due between fromTime and toTime.
     */
    public List getRunnablesInTimeRange(long fromTime, long toTime);
}
