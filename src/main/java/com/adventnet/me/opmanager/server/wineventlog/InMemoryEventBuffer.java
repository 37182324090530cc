/*
 * List-backed EventLogBuffer with a read cursor. initiateReading rewinds the cursor so the same
 * events can be read again, and cleanup empties the list. It has no synchronization.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the events in memory, for devices that return few.
 */
public class InMemoryEventBuffer implements EventLogBuffer {

    private final List<String> events = new ArrayList<String>();
    private int readIndex = 0;

    public void storeEvent(String event) {
        events.add(event);
    }

    public void initiateReading() {
        readIndex = 0;
    }

    public boolean hasMoreEvents() {
        return readIndex < events.size();
    }

    public String nextEvent() {
        // Throws IndexOutOfBoundsException if called while hasMoreEvents is false.
        return events.get(readIndex++);
    }

    public void cleanup() {
        events.clear();
        readIndex = 0;
    }
}
