/*
 * Runs IPMI monitoring tasks on a shared, named worker pool created once and started by
 * getInstance. scheduleNow adds a task to the end of a pending queue, refusing it at 10000
 * entries. The worker threads take tasks one at a time, in order, through getTheWork. If a
 * scheduler of this class is already registered under the name, it is reused.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.management.scheduler.Scheduler;

import java.util.Vector;

public class IPMIMonitoringScheduler extends Scheduler
{
	private static IPMIMonitoringScheduler handle = null;
	static final int MAX_TASKS = 10000;
	Vector runnableList = new Vector();
	
	public static synchronized IPMIMonitoringScheduler getInstance() throws Exception
	{
		if(handle==null)
		{
			handle = createScheduler();
			handle.initialize();
			handle.start();
		}
		return handle;
	}
	
	private static IPMIMonitoringScheduler createScheduler() throws Exception
	{
		String name="IPMIMonitoring_EXEC";
		Scheduler sch = getScheduler(name);
		IPMIMonitoringScheduler pmSch;
		// A registered scheduler of another class with the same name is an error, not replaced.
		if(sch!=null )
		{
			if(sch instanceof IPMIMonitoringScheduler)
			{
				return (IPMIMonitoringScheduler)sch;
			}
			else
			{
				System.err.println("Cannot instantiate Scheduler. Scheduler with the name "+name+" already exists");
				throw new Exception("Cannot instantiate Scheduler. Scheduler with the name "+name+" already exists");
			}
		}
		// A result of -1 means no thread count is configured for the name, and the six-thread
		// constructor is used.
		int maxThreadNo = getNoOfThreadsSpecified(name);
		if(maxThreadNo!=-1)
		{
			pmSch = new IPMIMonitoringScheduler(name,maxThreadNo);
		}
		else
		{
			pmSch = new IPMIMonitoringScheduler(name);
		}
		return pmSch;
	}
	
	private void initialize()
	{
		setRunnableControlCount(10);
		setWaitTime(5);
	}
	
	private IPMIMonitoringScheduler(String name)
	{
		super(name,6);
	}

	private IPMIMonitoringScheduler(String name,int maxThreads)
	{
		super(name,maxThreads);
	}

		
	protected synchronized Runnable getTheWork()
	{
		if(runnableList.isEmpty())
		{
			return null;
		}
		// Removes from the head, so tasks run in the order scheduleNow added them; null tells the
		// scheduler there is no work.
		return (Runnable)runnableList.remove(0);
	}
	
	public boolean scheduleNow(Runnable task)
	{
		if(runnableList.size()>=MAX_TASKS)
		{
			System.err.println("IPMIMonitoringScheduler Pending task count exceeds "+MAX_TASKS);
			return false;
		}
		return runnableList.add(task);
	}
}
