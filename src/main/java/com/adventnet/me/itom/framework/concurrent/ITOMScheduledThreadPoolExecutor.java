/*
 * Runs scheduled tasks on daemon ITOMThreads named after the pool, keeping corePoolSize threads.
 */
package com.adventnet.me.itom.framework.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** A scheduled pool of named ITOMThreads. */
public class ITOMScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

	public ITOMScheduledThreadPoolExecutor(String poolName, int corePoolSize) {
		super(corePoolSize, new ITOMThreadFactory(poolName));
	}
}
