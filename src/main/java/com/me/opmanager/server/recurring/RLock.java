package com.me.opmanager.server.recurring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock per key: threads locking the same key run one at a time, in arrival order; different
 * keys do not wait for each other. A key's lock is dropped when no thread holds or waits for it.
 */
public class RLock<K> {

	private final Map<K, LockEntry> locks = new ConcurrentHashMap<K, LockEntry>();

	/** The lock of one key, with the number of threads holding or waiting for it. */
	public static class LockEntry {
		private final Object key;
		private final ReentrantLock lock = new ReentrantLock(true);
		private int users = 0;

		private LockEntry(Object key) {
			this.key = key;
		}
	}

	/** Waits for and takes the key's lock; give the entry back to unLock. */
	public LockEntry lock(K key) {
		// Creating the entry and counting the user happen in one atomic step. An unLock of the
		// same key therefore cannot drop the entry between lookup and locking.
		LockEntry entry = locks.compute(key, (k, e) -> {
			LockEntry le = e == null ? new LockEntry(k) : e;
			le.users++;
			return le;
		});
		entry.lock.lock();
		return entry;
	}

	/** Releases a lock taken with lock; nothing for null. */
	@SuppressWarnings("unchecked")
	public void unLock(LockEntry entry) {
		if (entry == null) {
			return;
		}
		entry.lock.unlock();
		// When the count reaches 0 the entry is removed, and the next lock of the key creates a
		// new one.
		locks.computeIfPresent((K) entry.key, (k, e) -> {
			e.users--;
			return e.users <= 0 ? null : e;
		});
	}
}
