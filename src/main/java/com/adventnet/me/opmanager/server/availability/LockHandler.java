package com.adventnet.me.opmanager.server.availability;

import com.adventnet.nms.util.TimeoutException;

import java.util.HashSet;
import java.util.Set;

/**
 * Locks on elements, so that the availability changes of one element are stored one at a time.
 */
public class LockHandler {

    private static LockHandler handler = null;

    /**
     * The keys locked now, compared by equals. The set is guarded by this instance's monitor.
     */
    private final Set<Object> locked = new HashSet<Object>();

    private LockHandler() {
    }

    public static synchronized LockHandler getInstance() {
        if (handler == null) {
            handler = new LockHandler();
        }
        return handler;
    }

    /**
     * Waits up to timeoutSeconds for the element to be free and locks it.
     */
    public synchronized Lock lock(Object key, int timeoutSeconds) throws TimeoutException {
        // The deadline is absolute, so wake-ups caused by other keys do not restart the wait. With
        // a timeout of 0 or less, a locked key throws at once.
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (locked.contains(key)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new TimeoutException("The element " + key + " stayed locked for " + timeoutSeconds + " seconds");
            }
            try {
                // wait releases the monitor, so unlock can run while callers wait.
                wait(left);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored before giving up.
                Thread.currentThread().interrupt();
                throw new TimeoutException("Interrupted while waiting for the lock of " + key);
            }
        }
        locked.add(key);
        return new Lock(this, key);
    }

    synchronized void unlock(Object key) {
        locked.remove(key);
        // Waiters for all keys share this monitor, so all of them are woken. Each one checks its
        // own key again.
        notifyAll();
    }
}
