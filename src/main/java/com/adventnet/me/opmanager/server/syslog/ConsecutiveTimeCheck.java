package com.adventnet.me.opmanager.server.syslog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The repeat condition of syslog rules: a rule raises its alarm on a device only when it matched
 * consecutiveTime times within timeInterval seconds.
 */
public class ConsecutiveTimeCheck {

    private static ConsecutiveTimeCheck check = null;

    /** device and rule -> times of the recent matches */
    private final Map<String, Deque<Long>> matches = new ConcurrentHashMap<String, Deque<Long>>();

    private ConsecutiveTimeCheck() {
    }

    public static synchronized ConsecutiveTimeCheck getInstance() {
        if (check == null) {
            check = new ConsecutiveTimeCheck();
        }
        return check;
    }

    /**
     * Counts this match and tells whether the count is reached; the count starts over once it is.
     */
    public boolean checkConsecutiveTime(Properties msgProps, SysLogObject rule, Long moid) {
        long now = System.currentTimeMillis();
        // The key joins MOID and rule ID with a tab, so each device keeps a separate count for
        // each rule.
        Deque<Long> times = matches.computeIfAbsent(moid + "\t" + rule.getRuleID(), k -> new ArrayDeque<Long>());
        // ArrayDeque is not thread-safe; locking the deque serialises matches of the same device
        // and rule.
        synchronized (times) {
            times.addLast(Long.valueOf(now));
            // The interval is in seconds. E.g. 3 times in 60 s: matches at 0, 20 and 50 s fire at
            // 50 s; at 0, 20 and 70 s the 0 s match drops out and two remain.
            long windowStart = now - rule.getTimeInterval() * 1000L;
            while (!times.isEmpty() && times.peekFirst().longValue() < windowStart) {
                times.removeFirst();
            }
            // A count of 0 or 1 fires on every match. Clearing on success makes the next alarm
            // need a full new count.
            if (times.size() >= rule.getConsecutiveTime()) {
                times.clear();
                return true;
            }
            return false;
        }
    }
}
