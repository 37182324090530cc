/*
 * Counts two-factor attempts for each user and locks the user once the count reaches a configured
 * maximum, for a configured number of minutes. The counters live in a static concurrent map, so
 * they are shared by all callers in the process. The first lock check after expiry resets the
 * counter. unlockAccount and clearLocks drop counters outright.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class TFAAccountLockManager {

    /**
     * Both values are read once when the class loads, defaulting to 5 attempts and 5 minutes; a
     * non-numeric property makes class initialization fail.
     */
    private static final int MAX_ATTEMPTS = Integer.valueOf(System.getProperty("usermgmt.tfa.allowed.attempts","5"));
    private static final int LOCK_PERIOD = Integer.valueOf(System.getProperty("usermgmt.tfa.lock.timeout","5"));
    private static Map<Long, Lock> userLockMap = new ConcurrentHashMap<>();

    static class Lock{
        private int attemptCount = 0;
        private long timeout = 0l;

        public synchronized void incrementAttempt(){
            attemptCount = attemptCount + 1;
            // Only the attempt that first reaches the maximum sets the expiry, e.g. now plus
            // 5×60×1000 = 300,000 ms. Later attempts do not extend it.
            if(attemptCount >= MAX_ATTEMPTS && timeout == 0l){
                timeout = System.currentTimeMillis() + LOCK_PERIOD*60*1000;
            }

        }

        public synchronized boolean isLocked(){
            if(attemptCount >= MAX_ATTEMPTS){
                // Once the expiry has passed, this check resets the counter to zero, so a user
                // gets a full set of attempts again.
                if( timeout == 0l || System.currentTimeMillis() >= timeout){
                    attemptCount = 0;
                    timeout = 0l;
                    return false;
                }
                else{
                    return true;
                }
            }
            return false;
        }

        public long getTimeout(){
            return this.timeout;
        }
    }

    public static void recordAttempt(Long userId, HttpServletRequest request) {
        // computeIfAbsent creates at most one Lock per user even under concurrent calls.
        Lock lock = userLockMap.computeIfAbsent(userId, k -> new Lock());
        lock.incrementAttempt();
        if(lock.isLocked()){
            // The value stored is the absolute expiry time in epoch milliseconds, not the time
            // remaining.
            request.setAttribute("TFA_LOCK_TIMEOUT", lock.getTimeout());
        }
    }

    public static void unlockAccount(Long userId) {
        userLockMap.remove(userId);
    }

    public static boolean isAccountLocked(Long userId) {
        // A user with no entry is unlocked; for an expired lock, this check also resets the
        // counter as a side effect.
        return userLockMap.containsKey(userId) && userLockMap.get(userId).isLocked();
    }

    public static void clearLocks(){
        userLockMap.clear();
    }

    /**
     * Returns null when the user is not locked, including when this call finds the lock expired
     * and resets it.
     */
    public static Long getLockTimeOut(Long userId) {
        Long timeout=null;
        Lock lock=userLockMap.get(userId);
        if(lock.isLocked()){
            timeout = lock.getTimeout();
        }
        return timeout;
    }
}
