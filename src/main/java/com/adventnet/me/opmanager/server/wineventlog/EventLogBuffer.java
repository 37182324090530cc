package com.adventnet.me.opmanager.server.wineventlog;

/**
 * The events read from a device's event log, kept until they are filtered: stored one by one,
 * then read back in order after initiateReading, and dropped by cleanup.
 */
public interface EventLogBuffer {

    public void storeEvent(String event);

    /**
     * Call after the last storeEvent and before hasMoreEvents or nextEvent.
     */
    public void initiateReading() throws Exception;

    public boolean hasMoreEvents() throws Exception;

    public String nextEvent() throws Exception;

    public void cleanup();
}
