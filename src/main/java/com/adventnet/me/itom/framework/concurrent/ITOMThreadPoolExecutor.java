/*
 * Runs tasks on a fixed number of daemon ITOMThreads named after the pool.
 */
package com.adventnet.me.itom.framework.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A fixed-size pool of named ITOMThreads. */
public class ITOMThreadPoolExecutor extends ThreadPoolExecutor {

	public ITOMThreadPoolExecutor(String poolName, int poolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		// Core and maximum sizes are the same, so tasks beyond poolSize wait in workQueue rather
		// than adding threads.
		super(poolSize, poolSize, keepAliveTime, unit, workQueue, new ITOMThreadFactory(poolName));
	}
}
