package com.adventnet.me.opmanager.server.wineventlog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The occurrence threshold of event log rules: a matched event raises its rule only when the
 * rule matched failureThreshold times on the device within thresholdInterval (seconds).
 */
public class AdvancedELCriteria {

    private static AdvancedELCriteria criteria = null;

    /** device and rule -> times of the recent matches */
    private final Map<String, Deque<Long>> occurrences = new ConcurrentHashMap<String, Deque<Long>>();

    private AdvancedELCriteria() {
    }

    public static synchronized AdvancedELCriteria getInstance() {
        if (criteria == null) {
            criteria = new AdvancedELCriteria();
        }
        return criteria;
    }

    /**
     * Counts this match (at the event's generatedAt, else now) and tells whether the rule's
     * threshold is reached; a threshold of one or less is reached at once.
     */
    public boolean check(String deviceName, EventLogRule rule, Properties mesgProps) {
        int threshold = rule.getFailureThreshold();
        // Nothing is counted for a threshold of one or less; EventLogRule defaults to 1.
        if (threshold <= 1) {
            return true;
        }
        long time = System.currentTimeMillis();
        Object generatedAt = mesgProps == null ? null : mesgProps.get("generatedAt");
        // Only a numeric generatedAt is used; any other value falls back to now.
        if (generatedAt instanceof Number) {
            time = ((Number) generatedAt).longValue();
        }
        String key = deviceName + "\t" + rule.getRuleID();
        Deque<Long> times = occurrences.computeIfAbsent(key, k -> new ArrayDeque<Long>());
        // Locks per device and rule so that concurrent matches cannot lose or double a count.
        synchronized (times) {
            times.addLast(Long.valueOf(time));
            // The interval is in seconds. With 60 s and time 100000 ms, windowStart is 40000 and
            // earlier matches are dropped, so a threshold of 3 needs 3 matches within 60 s.
            long windowStart = time - rule.getThresholdInterval() * 1000L;
            while (!times.isEmpty() && times.peekFirst().longValue() < windowStart) {
                times.removeFirst();
            }
            if (times.size() >= threshold) {
                // Cleared so that the next raise needs a full new set of threshold matches.
                times.clear();
                return true;
            }
            return false;
        }
    }
}
