package com.adventnet.me.opmanager.server.availability;

/**
 * The lock that LockHandler gave on one element; unlock releases it.
 */
public class Lock {

    private final LockHandler handler;
    private final Object key;

    /**
     * Package-private, so that only LockHandler creates locks.
     */
    Lock(LockHandler handler, Object key) {
        this.handler = handler;
        this.key = key;
    }

    public Object getKey() {
        return key;
    }

    /**
     * Call this once per lock. LockHandler keeps no owner, so a later call would free the key for
     * whoever holds it at that time.
     */
    public void unlock() {
        handler.unlock(key);
    }
}
