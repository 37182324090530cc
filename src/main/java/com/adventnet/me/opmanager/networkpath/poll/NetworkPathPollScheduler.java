/*
 * Keeps one scheduler named NETWORK_PATH_POLL for the process. getInstance reuses a scheduler
 * already registered under that name, or builds one, then sets its wait time and starts it. Polls
 * added by scheduleNow wait in a shared list that the scheduler's threads drain from the front
 * through getTheWork, so polls run in the order they were queued.
 */
package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Vector;

/**
 * Single named scheduler "NETWORK_PATH_POLL" that runs the network path polls in first-in
 * first-out order.
 */
public class NetworkPathPollScheduler extends Scheduler {

	private static NetworkPathPollScheduler handle = null;
	/**
	 * Cap on pending polls; scheduleNow refuses new work beyond it.
	 */
	static final int MAX_TASKS = 10000;
	/**
	 * Pending polls, shared between callers of scheduleNow and the worker threads; Vector
	 * synchronizes each single add, size and remove call.
	 */
	Vector<Runnable> runnableList = new Vector<Runnable>();

	public static synchronized NetworkPathPollScheduler getInstance() throws BadInitializeException {
		if (handle == null) {
			handle = createScheduler();
			handle.initialize();
			handle.start();
		}
		return handle;
	}

	private static NetworkPathPollScheduler createScheduler() throws BadInitializeException {
		String nam = "NETWORK_PATH_POLL";
		Scheduler sch = getScheduler(nam);
		if (sch != null) {
			if (sch instanceof NetworkPathPollScheduler) {
				return (NetworkPathPollScheduler) sch;
			}
			OpManagerLogger.printLog(1, "NetworkPathPollScheduler: Cannot instantiate scheduler.  Scheduler with the name " + nam + " already exists");
			throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  " + nam + " already exists");
		}
		// A value of -1 means no thread count is set for this name, so the base class default is
		// used.
		int maxThreadNo = getNoOfThreadsSpecified(nam);
		if (maxThreadNo != -1) {
			return new NetworkPathPollScheduler(nam, maxThreadNo);
		}
		return new NetworkPathPollScheduler(nam);
	}

	private void initialize() {
		setWaitTime(5);
		OpManagerLogger.printLog(4, "NetworkPathPollScheduler: Instantiated " + getName() + " scheduler with " + getNumThreads() + " threads ");
	}

	private NetworkPathPollScheduler(String nam) {
		super(nam);
	}

	private NetworkPathPollScheduler(String nam, int maxThreads) {
		super(nam, maxThreads);
	}

	/**
	 * Returning null tells the worker there is nothing to run; removing index 0 keeps first-in
	 * first-out order.
	 */
	@Override
	protected synchronized Runnable getTheWork() {
		if (runnableList.isEmpty()) {
			return null;
		}
		return runnableList.remove(0);
	}

	/**
	 * Queues the poll; false, and the poll is not run, when MAX_TASKS polls are already waiting.
	 */
	public boolean scheduleNow(NetworkPathPoller poller) {
		// With 10000 polls already waiting, for example, the new poll is dropped and the caller
		// gets false.
		if (runnableList.size() >= MAX_TASKS) {
			OpManagerLogger.printLog(1, "NetworkPathPollScheduler.scheduleNow: pending task count exceeds " + MAX_TASKS);
			return false;
		}
		return runnableList.add(poller);
	}
}
