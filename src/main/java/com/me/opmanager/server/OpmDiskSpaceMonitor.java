/*
 * Switches the disk-space check period according to the status the disk monitor reports. A
 * critical status reschedules at the minimum period (default 15 minutes) with the upper limit
 * raised by 1024 MB. A clear status reschedules at the maximum period (default 60 minutes). The
 * current period is kept in the system property diskcheck.period so that a callback already on the
 * wanted period does nothing. createMickeyDiskSpaceScheduler starts the first schedule, and
 * preInvokeServerShutDown restarts the product.
 */
package com.me.opmanager.server;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.diskutil.DiskSpaceMonitor;
import com.adventnet.mfw.diskutil.DiskSpaceMonitorConstants;
import com.adventnet.mfw.diskutil.DiskSpaceMonitorConstants.DISKSPACE_STATUS;
import com.adventnet.mfw.diskutil.DiskSpaceMonitorHandler;
import com.adventnet.mfw.diskutil.DiskSpaceStatus;

import java.io.File;
import java.util.logging.Logger;

public class OpmDiskSpaceMonitor implements com.adventnet.mfw.diskutil.DiskSpaceMonitorHandler {

	static final Logger LOGGER =  Logger.getLogger(OpmDiskSpaceMonitor.class.getName());
	/**
	 * Static because each schedule loads a new handler instance by class name; sharing the field
	 * lets the new instance cancel the schedule made earlier.
	 */
	private static DiskSpaceMonitor mickeyDiskSpaceMonitor = null;
	
	/**
	 * Periods are in minutes and limits in MB, matching the units passed in
	 * createDiskSpaceScheduler.
	 */
	private Long minperiod = Long.parseLong(System.getProperty("diskcheck.minperiod", "15"));
	private Long maxperiod = Long.parseLong(System.getProperty("diskcheck.maxperiod", "60"));
	private Long maxLimit = Long.parseLong(System.getProperty("diskcheck.max", "5120"));
	private DISKSPACE_STATUS clearStatus = DISKSPACE_STATUS.THRESHOLD_NOT_REACHED;
	private DISKSPACE_STATUS criticalStatus = DISKSPACE_STATUS.CRITICAL_LIMIT_REACHED;
	private DISKSPACE_STATUS previousStatus = clearStatus;
	
	@Override
	public void monitoredDiskUsage(DiskSpaceStatus monitorStatus){
		DISKSPACE_STATUS status = monitorStatus.getDiskSpaceStatusConstant();
		// Stays -1 in the log line if reading free space fails.
		long freeSpace= -1;
		try{
			freeSpace = (new File(monitorStatus.getMonitoringPath())).getFreeSpace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		//if status is critical and period does not equal to minperiod reschedule with the minimum period
		LOGGER.log(java.util.logging.Level.INFO,"DiskSpaceMonitor :: status : "+status+" diskspace:"+freeSpace+" previous status:"+previousStatus);
		// Example: a critical status while diskcheck.period is "60" reschedules at 15 minutes with
		// upper limit 5120 + 1024 = 6144 MB; if the period is already "15", nothing changes.
		// Statuses other than critical and clear take neither branch.
		if(status.equals(criticalStatus) && !minperiod.toString().equals(System.getProperty("diskcheck.period")))//critical
		{
			cancelExistingAndRescheduleMonitor(minperiod, maxLimit+1024, status);
		}
		//else if status is clear and period does not equal to maxperiod reschedule with the maximum period
		else if(status.equals(clearStatus) && !maxperiod.toString().equals(System.getProperty("diskcheck.period")))//clear
		{
			cancelExistingAndRescheduleMonitor(maxperiod, maxLimit, status);
		}
		previousStatus = status;
	}
	
	private void cancelExistingAndRescheduleMonitor(long period, long upperlimit, DISKSPACE_STATUS status){
		
		//cancel created watcher
		if(mickeyDiskSpaceMonitor != null)
		{
			mickeyDiskSpaceMonitor.cancelDiskSpaceScheduler();
			LOGGER.log(java.util.logging.Level.INFO,"DiskSpaceMonitor :: stopped the created schedule");
		}
		
		//schedule new
		System.setProperty("diskcheck.period", period+"");
		createDiskSpaceScheduler(period, upperlimit, status);
	}
	
	//CreateDiskSpaceSchedule for particular period
	private void createDiskSpaceScheduler(long period, long upperlimit, DiskSpaceMonitorConstants.DISKSPACE_STATUS status)
	{
		try{
			String handler = System.getProperty("diskcheck.handler", "com.me.opmanager.server.OpmDiskSpaceMonitor");
			// Lower limit in MB, default 1024.
			Long lowerlimit = Long.parseLong(System.getProperty("diskcheck.min", "1024")) ;
			mickeyDiskSpaceMonitor = new DiskSpaceMonitor();
			// Watches the working directory "."; the handler class comes from diskcheck.handler,
			// defaults to this class, and is loaded through the context class loader.
			mickeyDiskSpaceMonitor.createDiskSpaceSchedule(
					".", lowerlimit, upperlimit, DiskSpaceMonitorConstants.SPACEUNIT.MB, period, 
					DiskSpaceMonitorConstants.TIMEUNIT.MINUTES,  
					(DiskSpaceMonitorHandler) ((Thread.currentThread()).getContextClassLoader()).loadClass(handler).newInstance()
					);
			LOGGER.log(java.util.logging.Level.SEVERE,"DiskSpaceMonitor :: status "+status+" So scheduled CriticalDiskSpaceMonitor for period of "+period+" minutes");
		}
		catch(Exception e){
			LOGGER.log(java.util.logging.Level.SEVERE,"DiskSpaceMonitor :: status "+status+" - Error while scheduling CriticalDiskSpaceMonitor for period of "+period+" minutes"+e);
		}
	}
	
	public void createMickeyDiskSpaceScheduler()
	{
		// diskcheck.period is not set here, so the first critical or clear callback always
		// reschedules, because the comparison against the unset property fails.
		createDiskSpaceScheduler(minperiod, maxLimit, null);
	}

	@Override
	public DISKSPACE_STATUS preInvokeServerShutDown(){
		ConsoleOut.println("DiskSpaceMonitor :: disk space is too low.. Restarting the server in maintenance mode..");
		// The restart is requested before null is returned to the monitor.
		OpManagerUtil.getInstance().restartTheProduct();
		return null;
	}
}
