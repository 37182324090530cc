package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.me.opmanager.server.credential.OpManagerCredentialTester;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This Class is for managing the periodic watchdog tasks, hourly and daily.
 */
public class DataCollWatchDogScheduler extends Thread {

	private static DataCollWatchDogScheduler dcWatchDogScheduler = null;

	private static boolean isWatchDogEnabled = false;
	private static boolean isCredentialTestEnabled = false;

	ScheduledExecutorService wdScheduler = null;

	/**
	 * Lazy singleton without synchronisation; concurrent first calls may build separate instances.
	 */
	public static DataCollWatchDogScheduler getInstance() {
		if (dcWatchDogScheduler == null) {
			dcWatchDogScheduler = new DataCollWatchDogScheduler();
		}
		return dcWatchDogScheduler;
	}
	private DataCollWatchDogScheduler() {
	}
	@Override
	public void run() {
		FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: Scheduler Initiated!!!! ");
		this.setName("DataCollection_WatchDog");
		FailedPDUtil.setLastScheduleRunTime(System.currentTimeMillis());
		FailedPDCacheHandler.loadDiagnosticSettingsProps();
		// Only the exact text "true", case ignored, enables the feature; a missing or other value
		// leaves it off.
		isWatchDogEnabled = "true".equalsIgnoreCase(FailedPDCacheHandler.getDiagnosticSettingsProp("isWatchDogEnabled"));
		isCredentialTestEnabled = "true".equalsIgnoreCase(FailedPDCacheHandler.getDiagnosticSettingsProp("isCredentialTestEnabled"));
		FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: Scheduler Enabled? - "+isWatchDogEnabled+
				", Credential Test Enabled? - "+isCredentialTestEnabled);
		if(isWatchDogEnabled) {
			FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: WathcDog process is geting Started ....!!!!");
			FailedPDUtil.enableDataCollWatchDog();
			// Disabled path still runs startScheduler, and each run then returns early while
			// FailedPDUtil reports the watchdog disabled.
			FailedPDConstants.showPollingStatusColumn = true;
		} else {
			FailedPDCacheHandler.detuctFailureMonitorInterfaceDevices();
		}
		startScheduler();
	}

	/**
	 * This function is used to start the schedule at the next hh:14 that is at least 20 minutes away.
	 * It then repeats every schedule running interval.
	 */
	private void startScheduler() {
		Calendar scheduleTime  = Calendar.getInstance();
		// Hour is kept, so the first candidate is hh:14 of the current hour, which may already be
		// past.
		scheduleTime.set(Calendar.MINUTE, 14);
		scheduleTime.set(Calendar.SECOND, 0);
		Long currentTime = System.currentTimeMillis();
		// Advances an hour at a time until at least 20 minutes ahead. At 10:00 the first try,
		// 10:14, is only 14 minutes away, so 11:14 is used; at 10:50 it skips 10:14 and picks
		// 11:14 (24 minutes).
		while ((scheduleTime.getTimeInMillis()-currentTime) < (20 * 60 * 1000)) {
			scheduleTime.set(Calendar.HOUR_OF_DAY, scheduleTime.get(Calendar.HOUR_OF_DAY)+1);
		}
		long offSet = 45000; //45 sec margin added before converting the delay to whole minutes
		// Integer division truncates to whole minutes; adding 45 s rounds up delays within 15 s of
		// the next minute. 24m50s gives 25, 24m10s gives 24.
		long timeDelayInMin = (scheduleTime.getTimeInMillis()-currentTime+offSet)/(60 * 1000);
		FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: Hourly Schedule has been initiated to start at "+
				FailedPDUtil.dateFrmt.format(Long.valueOf(scheduleTime.getTimeInMillis())));
		Runnable task = new Runnable() {
			@Override
			public void run() {
				executeTask();
			}
		};
		// A new executor is created per call; calling startScheduler twice would run the task on
		// two schedules.
		wdScheduler = Executors.newSingleThreadScheduledExecutor();
		// With a fixed rate, a run that overruns the interval delays the next one rather than
		// overlapping it.
		wdScheduler.scheduleAtFixedRate(task, timeDelayInMin, FailedPDConstants.scheduleRunIntervalInMins, TimeUnit.MINUTES);
	}

	/**
	 * This function is used to execute the periodic task based on schedule running interval time.
	 */
	private void executeTask() {
		// Catching everything keeps the periodic task alive: an exception escaping a
		// scheduleAtFixedRate task cancels all later runs.
		try {
			if(!FailedPDUtil.isWatchDogEnabled()) {
				FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: WatchDog Not Enabled Hence skpping Hourly tasks !!!!");
				return;
			}
			FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: Hourly Scheduler Execution Started !!!!");
			FailedPDUtil.setLastScheduleRunTime(System.currentTimeMillis());
			int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// lastCredentialTestRunTime of 0 makes the test run on the first eligible tick,
			// whatever the hour.
			if(isCredentialTestEnabled && (FailedPDConstants.lastCredentialTestRunTime==0 || currentHour == FailedPDConstants.credentialTestRunningHour)) {
				try {
					FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: Daily Credential Test Execution Started !!!!");
					OpManagerCredentialTester dailyCredTest = new OpManagerCredentialTester();
					dailyCredTest.start();
					// When both jobs share an hour, waits for the credential test before emailing
					// the report in the same run.
					if(FailedPDConstants.credentialTestRunningHour == FailedPDConstants.diagnosticReportSendingHour) {
						int t = -1;
						// t starts at -1 and advances on every pass; with additional logging the
						// message prints on the first pass and every tenth, and the wait stops after
						// about 32 passes (about 16 minutes).
						while(!OpManagerCredentialTester.isTestCredCompleted()) {
							Thread.sleep(30000);//Wait for 30 sec each
							t++;
							if(FailedPDConstants.isAdditionalLog) {
								if(t%10 == 0) {
									FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: Daily Credential Test Still Running ....");
								}
							}
							if(t > 30) { //Stop waiting once the counter passes 30
								break;
							}
						}
						FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: Daily Credential Test Execution Stopped !!!!");
					}
				} catch(Exception e) {
					FailedPDLogger.printErr(1, "DataCollWatchDogScheduler :: Exception :: In Daily Credential Test :: "+e.getMessage(),e);
				}
			}
			if(currentHour == FailedPDConstants.diagnosticReportSendingHour) {
				FailedPDUtil.getInstance().emailDiagnosticReport();
			}
			if(currentHour == FailedPDConstants.cleanupScheduleRunningHour) {
				FailedPDUtil.getInstance().disableLongTimeFailingPDs();
			}
			//Run after 1 hour gap from long time failing device check
			if(currentHour == (FailedPDConstants.cleanupScheduleRunningHour+1)%24) {
				FailedPDUtil.getInstance().disableUnManagedDevicePDs();
				FailedPDUtil.getInstance().checkAndCleanStaleCacheVsDBEntries();
			}
			//Check poll time expired PDs and update them
			FailedPDUtil.getInstance().checkAndUpdatePollTimeExpiredPDs();
			//Called after the other checks
			FailedPDUtil.getInstance().detuctFailureDevices();
			FailedPDUtil.getInstance().printCaches(true);
			FailedPDCacheHandler.refereshCache = true;
		} catch (Exception e) {
			FailedPDLogger.printErr(1, "DataCollWatchDogScheduler :: Exception :: In WathcDog Hourly Schedule :: "+e.getMessage(), e);
		}
		FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: Hourly Scheduler Execution Ended !!!!");
	}

	public static boolean isCredentialTestEnabled() {
		return isCredentialTestEnabled;
	}

	/**
	 * This function is used to enable or disable the daily credential testing task.
	 * @param isCredentialTestEnabled whether the daily credential test runs
	 */
	public static void setCredentialTestEnabled(boolean isCredentialTestEnabled) {
		// Static flag read by executeTask on the scheduler thread; it is not volatile, so a change
		// may not be seen there immediately.
		DataCollWatchDogScheduler.isCredentialTestEnabled = isCredentialTestEnabled;
		FailedPDLogger.printLog(1, "DataCollWatchDogScheduler :: Daily Credential Test status updated to :"+isCredentialTestEnabled);
	}

	
}
