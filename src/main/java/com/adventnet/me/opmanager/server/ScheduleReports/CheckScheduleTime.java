/*
 * Runs a loop that builds a ScheduleReports object, calls its checkScheduleTime, then sleeps for a
 * day, repeating until shutdown clears the shared static running flag. The flag is checked only at
 * the top of each pass, so shutdown takes effect after the current sleep ends. Failures are logged
 * and the loop carries on; a non-interrupt exception also prints its trace and sleeps a day before
 * the next try.
 */
package com.adventnet.me.opmanager.server.ScheduleReports;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;

public class CheckScheduleTime implements Runnable {

	private static LogUser logger=LogMgr.MISCUSER;
	private static final int REFRESH_PERIOD = 1;
	/**
	 * One day in milliseconds: 1000*60*60*24 = 86,400,000.
	 */
	protected static final int WAIT_TIME = 1000*60*60*24;
	protected static boolean running = true;
	protected static ArrayList dataStores = new ArrayList();

	public void run() 
	{
		OpManagerLogger.printLog(4,"ScheduleReports-DEBUG:Starting checkScheduleTime Thread");
		// Reset on entry, so a thread started after an earlier shutdown runs again.
		running = true;
		while(running)
		{
			try
			{			
				ScheduleReports schrep = new ScheduleReports();
				schrep.checkScheduleTime();
				Thread.sleep(WAIT_TIME);
			}
			catch (InterruptedException ie)
			{
				OpManagerLogger.printErr(1,"Exception in CheckScheduleTime, Message : "+ie.getMessage(), ie);
			}
			catch (Exception ex)
			{
				OpManagerLogger.printErr(1,"Exception in CheckScheduleTime, Message : "+ex.getMessage(), ex);
				ex.printStackTrace();
				try
				{
					Thread.sleep(WAIT_TIME);
				}
				catch (InterruptedException ie2)
				{
					OpManagerLogger.printErr(1,"Exception in CheckScheduleTime, Message : "+ie2.getMessage(), ie2);
				}
			}
		}
	}
	public static void shutdown() 
	{
		running = false;
	}
}
