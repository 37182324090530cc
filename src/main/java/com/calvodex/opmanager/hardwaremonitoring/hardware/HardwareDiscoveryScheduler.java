/*
 * Keeps one scheduler thread pool, registered under the name HardwareDiscovery_EXEC, and feeds its
 * worker threads from a first-in first-out list of Runnables. On its first call, getInstance
 * creates the pool or reuses one already registered, applies the pool's settings and starts it.
 * scheduleNow appends work, and getTheWork hands out the oldest task to the pool's threads.
 */
package com.calvodex.opmanager.hardwaremonitoring.hardware;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;

import java.util.Vector;

public class HardwareDiscoveryScheduler extends Scheduler
{
	private static HardwareDiscoveryScheduler handle = null;
	static final int MAX_TASKS = 10000;
	Vector runnableList = new Vector();
	
	public static synchronized HardwareDiscoveryScheduler getInstance() throws BadInitializeException
	{
		if(handle==null)
		{
			handle = createScheduler();
			handle.initialize();
			handle.start();
		}
		return handle;
	}
	
	private static HardwareDiscoveryScheduler createScheduler() throws BadInitializeException
	{
		String name="HardwareDiscovery_EXEC";
		Scheduler sch = getScheduler(name);
		HardwareDiscoveryScheduler pmSch;
		if(sch!=null )
		{
			if(sch instanceof HardwareDiscoveryScheduler)
			{
				return (HardwareDiscoveryScheduler)sch;
			}
			else
			{
				System.err.println("Cannot instantiate Scheduler. Scheduler with the name "+name+" already exists");
				throw new BadInitializeException("Cannot instantiate Scheduler. Scheduler with the name "+name+" already exists");
			}
		}
		// A thread count configured for this name is used; when the lookup gives -1, the
		// constructor's default of 6 threads applies.
		int maxThreadNo = getNoOfThreadsSpecified(name);
		if(maxThreadNo!=-1)
		{
			pmSch = new HardwareDiscoveryScheduler(name,maxThreadNo);
		}
		else
		{
			pmSch = new HardwareDiscoveryScheduler(name);
		}
		return pmSch;
	}
	
	private void initialize()
	{
		setRunnableControlCount(10);
		setWaitTime(5);
	}
	
	private HardwareDiscoveryScheduler(String name)
	{
		super(name,6);
	}

	private HardwareDiscoveryScheduler(String name,int maxThreads)
	{
		super(name,maxThreads);
	}

		
	protected synchronized Runnable getTheWork()
	{
		if(runnableList.isEmpty())
		{
			return null;
		}
		return (Runnable)runnableList.remove(0);
	}
	
	public boolean scheduleNow(Runnable task)
	{
		// With 10000 tasks already waiting, the next one is refused with false and a line on
		// standard error until a worker takes one.
		if(runnableList.size()>=MAX_TASKS)
		{
			System.err.println("HardwareDiscoveryScheduler Pending task count exceeds "+MAX_TASKS);
			return false;
		}
		return runnableList.add(task);
	}
}
