/*
 * Provides one scheduler thread pool named HardwareMonitoring_EXEC for hardware monitoring work,
 * fed from a first-in first-out list of Runnables. getInstance builds or reuses the pool once,
 * sets it up and starts it. scheduleNow queues a task, and the pool's threads pull the oldest one
 * through getTheWork, which returns null when the list is empty.
 */
package com.calvodex.opmanager.hardwaremonitoring.hardware;

import com.adventnet.management.scheduler.Scheduler;

import java.util.Vector;

public class HardwareMonitoringScheduler extends Scheduler
{
	private static HardwareMonitoringScheduler handle = null;
	static final int MAX_TASKS = 10000;
	Vector runnableList = new Vector();
	
	public static synchronized HardwareMonitoringScheduler getInstance() throws Exception
	{
		if(handle==null)
		{
			handle = createScheduler();
			handle.initialize();
			handle.start();
		}
		return handle;
	}
	
	private static HardwareMonitoringScheduler createScheduler() throws Exception
	{
		String name="HardwareMonitoring_EXEC";
		Scheduler sch = getScheduler(name);
		HardwareMonitoringScheduler pmSch;
		if(sch!=null )
		{
			if(sch instanceof HardwareMonitoringScheduler)
			{
				return (HardwareMonitoringScheduler)sch;
			}
			else
			{
				System.err.println("Cannot instantiate Scheduler. Scheduler with the name "+name+" already exists");
				// A scheduler of another type already holding this name makes creation fail, so
				// getInstance leaves handle null and the next call tries again.
				throw new Exception("Cannot instantiate Scheduler. Scheduler with the name "+name+" already exists");
			}
		}
		int maxThreadNo = getNoOfThreadsSpecified(name);
		if(maxThreadNo!=-1)
		{
			pmSch = new HardwareMonitoringScheduler(name,maxThreadNo);
		}
		else
		{
			pmSch = new HardwareMonitoringScheduler(name);
		}
		return pmSch;
	}
	
	private void initialize()
	{
		setRunnableControlCount(10);
		setWaitTime(5);
	}
	
	private HardwareMonitoringScheduler(String name)
	{
		super(name,6);
	}

	private HardwareMonitoringScheduler(String name,int maxThreads)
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
		// Pending tasks are capped at 10000; beyond that the task is not queued and false is
		// returned.
		if(runnableList.size()>=MAX_TASKS)
		{
			System.err.println("HardwareMonitoringScheduler Pending task count exceeds "+MAX_TASKS);
			return false;
		}
		return runnableList.add(task);
	}
}
