/*
 * Builds named polling schedulers and feeds their worker requests from a handler object.
 * createScheduler loads the handler class by name and registers the scheduler in the static map,
 * so startScheduler can find it later; createScheduler must therefore run first. getTheWork hands
 * out runnables one at a time from a cached list. When that list runs dry it waits out the rest of
 * queryInterval, then asks the handler for the runnables that fall between the previous query time
 * and now.
 */
package com.adventnet.me.opmanager.server.commonpd;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CommonPollScheduler extends Scheduler
{
	/**
	 * Minimum gap in milliseconds between two handler queries; createScheduler replaces this
	 * default.
	 */
	private long queryInterval = 2000;
	/**
	 * Start of the next query window; it is set at construction, so the first window begins when
	 * the scheduler is built.
	 */
	private long lastQuriedTime = System.currentTimeMillis(); 
	public CommonPolledDataInterface handlerClassInst = null;
	/**
	 * Shared by every instance and keyed by scheduler name; startScheduler reads it.
	 */
	public static Map scheduleNameVsScheduler = new Hashtable();

	public static CommonPollScheduler createScheduler(String schedulerName, String handlerClass, int maxThreadNo, long queryInterval) throws BadInitializeException, InstantiationException, ClassNotFoundException
	{
		Scheduler sch = Scheduler.getScheduler(schedulerName);
		// A name that is already taken returns that scheduler if it is of this class, or null
		// otherwise, so no second instance is built.
		if (sch != null)
		{
			if ((sch instanceof CommonPollScheduler))
			{
				System.err.println("Scheduler with the name  " + schedulerName + " already exists");
				return (CommonPollScheduler)sch;
			}
			System.err.println("Cannot instantiate scheduler.  Scheduler with the name  " + schedulerName + " already exists");
			return null;
		}

		CommonPollScheduler cpScheduler;
		// Passing -1 for maxThreadNo selects the superclass constructor without a thread count.
		if (maxThreadNo != -1)
		{
			cpScheduler = new CommonPollScheduler(schedulerName, maxThreadNo);
		}
		else
		{
			cpScheduler = new CommonPollScheduler(schedulerName);
		}

		cpScheduler.setRunnableControlCount(10);
		cpScheduler.setWaitTime(5L);

		cpScheduler.queryInterval = queryInterval;

		try
		{
			// The handler class needs a public no-argument constructor and must implement
			// CommonPolledDataInterface.
			cpScheduler.handlerClassInst = (CommonPolledDataInterface)(Class.forName(handlerClass).newInstance());
		}
		catch (Exception ex)
		{
			System.err.println("Error while creating a new instance : " + ex.getMessage());
		}
		scheduleNameVsScheduler.put(schedulerName, cpScheduler);

		// A false result is only logged; the scheduler is still returned and stays registered.
		if (!cpScheduler.handlerClassInst.initializePDsScheduling())
		{
			System.err.println("No " + schedulerName + " has been added yet. So we can schedule later..");
		}
		return cpScheduler;
	}

	private CommonPollScheduler(String schedulerName)
	{
		super(schedulerName);
	}

	private CommonPollScheduler(String schedulerName, int maxThreads)
	{
		super(schedulerName, maxThreads);
	}

	public static void startScheduler(String schedulerName)
	{
		CommonPollScheduler cpScheduler = (CommonPollScheduler)scheduleNameVsScheduler.get(schedulerName);
		if (!cpScheduler.isAlive())
		{
			cpScheduler.start();
		}
		else
		{
			System.out.println("Scheduler for " + schedulerName + " is already running..");
		}
	}

	private List runnableList = null;

	protected synchronized Runnable getTheWork()
	{
		if ((this.runnableList == null) || (this.runnableList.isEmpty()))
		{
			long waitInterval;
			// Example: last query at 10000, interval 2000, now 11500 gives a 500 ms wait; at 12500
			// the result is negative and the query runs at once.
			if ((waitInterval = this.lastQuriedTime + this.queryInterval - System.currentTimeMillis()) > 0L)
			{
				try
				{
					// wait releases the monitor, so addAsFirstRunnable can run meanwhile; a notify
					// may end the wait early.
					wait(waitInterval);
				}
				catch (Exception e)
				{
					System.err.println("Error while trying to wait in CommonPollScheduler " + e.getMessage());
				}
			}
			// The first argument reads the old lastQuriedTime before the assignment updates it, so
			// consecutive windows meet with no gap.
			this.runnableList = this.handlerClassInst.getRunnablesInTimeRange(this.lastQuriedTime, this.lastQuriedTime = System.currentTimeMillis());
		}

		// Null signals that the handler had no work in this window.
		if (this.runnableList.isEmpty())
		{
			return null;
		}
		return (Runnable)this.runnableList.remove(0);
	}

	public synchronized void addAsFirstRunnable(Runnable classRunnable)
	{
		// Inserting at index 0 makes this runnable the next one getTheWork returns.
		this.runnableList.add(0, classRunnable);
	}
}
