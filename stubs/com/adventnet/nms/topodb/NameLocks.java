/* Stand-in helper for the host framework's stores: locks of stored objects by key while they are
   checked out (re-entrant for the thread that holds the lock). */
package com.adventnet.nms.topodb;

import java.util.HashMap;
import java.util.Map;

public class NameLocks
{
    private final Map<String, Thread> owners = new HashMap<String, Thread>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    /** Waits up to waitMillis for the key to be free and takes it; false when it stays taken. */
    public synchronized boolean lock(String key, long waitMillis)
    {
        long end = System.currentTimeMillis() + waitMillis;
        Thread me = Thread.currentThread();
        while (owners.containsKey(key) && owners.get(key) != me) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        owners.put(key, me);
        counts.merge(key, 1, Integer::sum);
        return true;
    }

    public synchronized void release(String key)
    {
        Integer n = counts.get(key);
        if (n == null) {
            return;
        }
        if (n.intValue() <= 1 || owners.get(key) != Thread.currentThread()) {
            counts.remove(key);
            owners.remove(key);
            notifyAll();
        } else {
            counts.put(key, n.intValue() - 1);
        }
    }
}
