package com.me.opmanager.server.poll;

import com.adventnet.me.itom.framework.concurrent.ITOMScheduledThreadPoolExecutor;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.InterfaceCache;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the polls of the light polling engine: each cached interface is polled at its own
 * interval (at least a minute) by a pool of INTF_POLL_THREADS threads (a server parameter, 10 by
 * default).
 */
public class DevicePollScheduler {

	private static DevicePollScheduler instance = null;

	private final ITOMScheduledThreadPoolExecutor executor;

	private DevicePollScheduler() {
		int threads = 10;
		try {
			String value = NmsUtil.getParameter("INTF_POLL_THREADS");
			if (value != null) {
				// Values below 1 become 1. A value that is not a number falls back to 10.
				threads = Math.max(1, Integer.parseInt(value.trim()));
			}
		} catch (NumberFormatException e) {
			threads = 10;
		}
		executor = new ITOMScheduledThreadPoolExecutor("INTF_DATA_POLLER", threads);
	}

	public static synchronized DevicePollScheduler getInstance() {
		if (instance == null) {
			instance = new DevicePollScheduler();
		}
		return instance;
	}

	/** Starts the periodic polls of the interface, replacing a poller it already had. */
	public void scheduleIntfPolling(InterfaceCache intf) {
		IntfDataPoller old = intf.getPoller();
		if (old != null) {
			// The old task is stopped first so that an interface never has two pollers running.
			old.abortTask();
		}
		IntfDataPoller poller = new IntfDataPoller(intf);
		// Intervals under 60 seconds are raised to 60: 30 gives 60, while 300 stays 300.
		long interval = Math.max(60, intf.getPollInterval());
		// The first poll comes one interval after scheduling. A fixed delay counts from the end of
		// each poll, so a slow poll pushes back the next one.
		poller.setTask(executor.scheduleWithFixedDelay(poller, interval, interval, TimeUnit.SECONDS));
		intf.setPoller(poller);
		ApplnLogManager.APPLNOUT.log("DevicePollScheduler: polling of the interface " + intf.getName() + " scheduled every " + interval + " seconds", 4);
	}
}
