/* Stand-in for the security filter's rolling-window access lock: an access limit locked until a given time. */
package com.adventnet.iam.security;

public class RollingWindowAccessInfoLock {

    private final long lockedUntil;

    public RollingWindowAccessInfoLock(long lockedUntil) {
        this.lockedUntil = lockedUntil;
    }

    /** Milliseconds from the given time until the lock ends; 0 when it has ended. */
    public long getRemainingLockPeriodInMillis(long now) {
        return Math.max(0, lockedUntil - now);
    }
}
