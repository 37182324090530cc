package com.adventnet.me.opmanager.service.tpiservice.queue;

import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Runs the queued tasks of one integration, one after the other, for as long as its queue is
 * enabled. A flushed queue ends the thread; enabling the integration again starts a new one.
 */
public class TPIQueueTaskDispatcher extends Thread {

	private final Integration integration;

	public TPIQueueTaskDispatcher(Integration integration) {
		super("TPIQueueTaskDispatcher-" + integration);
		this.integration = integration;
		// As a daemon, the thread does not keep the JVM alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		ArrayBlockingQueue<TPIRequestQueueTask> queue = TPIQueueHandler.getInstance().getQueue(integration);
		// The queue object is looked up again after each wait, so a flush (which drops it) or a
		// re-enable (which replaces it) ends this dispatcher.
		while (queue != null && queue == TPIQueueHandler.getInstance().getQueue(integration)) {
			try {
				// The bounded wait makes the loop recheck its queue at least every 5 seconds when
				// idle. A flush is noticed within about 5 seconds after the running task ends.
				TPIRequestQueueTask task = queue.poll(5, TimeUnit.SECONDS);
				if (task != null) {
					task.run();
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the dispatcher stops.
				Thread.currentThread().interrupt();
				break;
			} catch (Exception e) {
				// A failing task is logged and the dispatcher goes on with the next one.
				TPIQueueHandler.getInstance().getErrorLogger().log(Level.INFO, "Error while dispatching task for " + integration + " " + e.getMessage());
			}
		}
		TPIQueueHandler.getInstance().getLogger().log(Level.INFO, "Queue dispatcher stopped for " + integration + " integration");
	}
}
