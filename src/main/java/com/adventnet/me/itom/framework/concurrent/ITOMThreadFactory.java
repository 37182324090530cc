/*
 * Makes each pool thread a daemon ITOMThread, so its uncaught exceptions are logged and it does
 * not keep the JVM running.
 */
package com.adventnet.me.itom.framework.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes the ITOMThreads of a named pool: poolName-1, poolName-2, ... */
class ITOMThreadFactory implements ThreadFactory {

	private final String poolName;
	private final AtomicInteger count = new AtomicInteger();

	ITOMThreadFactory(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The counter starts at 0 and is incremented before use, so the first thread is
		// poolName-1, and names stay unique when threads are made concurrently.
		Thread t = new ITOMThread(r, poolName + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
