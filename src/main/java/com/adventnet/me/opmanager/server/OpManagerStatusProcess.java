/*
 * Watches whether this server can still reach its own network address, and runs a set of recurring
 * license and housekeeping jobs on one shared scheduler named "Status_Checker". callMain reads
 * interval overrides and starts a StartSchduler thread. That thread resolves the host address,
 * settles any alarm left from an earlier run and schedules each task. Each Runnable task
 * reschedules itself on the same scheduler at the end of its run. The connectivity checker and the
 * alarm-clearing step share the outer fields hostName, currentStatus, schedulingInterval and
 * nextAlertTime, and they flip data polling off and on through the PollAPI.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.banner.BannerScheduler;
import com.adventnet.me.opmanager.server.loginad.LoginAdNotifier;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.ApplyFreeLicense;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.vacuumscheduler.VacuumAnalyzeTask;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Connection;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class OpManagerStatusProcess implements RunProcessInterface {
	
	/**
	 * Set true only after callMain has started the scheduler thread; the thread itself may still
	 * be running.
	 */
	boolean initialized;
	/**
	 * Address that is pinged: the IP address on Windows, the canonical host name elsewhere. Null
	 * means no usable non-loopback address was found, and the checkers then fall back to dnsName.
	 */
	String hostName;
	/**
	 * Set when the connectivity-lost event had to be raised under dnsName. The recovery path then
	 * raises the clear event under dnsName too, and re-runs the alarm-clearing step.
	 */
	boolean isNameUsed = false;
	String dnsName;
	
	/**
	 * Last known connectivity state. Events fire only when a ping result differs from this flag,
	 * so each outage yields one lost event and one restored event.
	 */
	boolean currentStatus = true;
	private PollAPI pApi = null;
	
	/**
	 * Delay before the next StatusChecker run. It switches between activeInterval while the
	 * network is up and passiveInterval while it is down, so an outage is re-checked every 10
	 * seconds instead of every 5 minutes.
	 */
	long schedulingInterval;
	
	/**
	 * Twelve hours (43,200,000 ms) between LicenseExpiryChecker runs.
	 */
	long licenseCheckInterval = 1000*60*60*12;
	long notificationCheckInterval = 1000*60*60;
	long activeInterval = 1000 * 60 * 5;
	long passiveInterval = 1000 * 10;
	int retries = 2;
	long modemCheckInterval = 1000 * 60 * 5;
	
	/**
	 * Hour of day (0 to 23) at which LicenseExpiryAlerter runs; 9 gives a daily 09:00 run.
	 */
	int licenseAlerterScheduleTime = 9;
	/**
	 * Ten days (864,000,000 ms) between runs of the database log cleanup.
	 */
	long pgsqlLogsCleanupInterval = 1000*60*60*24*10; 
	long bannerScheduleInterval = 1000*60*60*6; 

	/**
	 * Days left, stored by LicenseExpiryAlerter just before it sends the mail so that
	 * getHtmlMessage and sendMail can put the number into the subject and body.
	 */
	public static long remainingEvaluationDays = -1;
	/**
	 * Filled as a side effect of getMailingList and inserted into the expiry mail body, so it must
	 * be read only after getMailingList has run.
	 */
	public static String primaryContactMailID = "";
	
	private static final String CONFIG_FILE = FileConstants.SMSSERVER_CONF;
    public final String shutDownStr = "shutDown";
    public final String licExpiryStr = "licExpiry";
	
	/**
	 * Time after which the next disconnection push notification is due; -1 means none is pending.
	 * It is static and shared with clearThePreviousAlert.
	 */
	private static long nextAlertTime = -1;
	
	/**
	 * Arguments come as name/value pairs, with values given in seconds for the two intervals. For
	 * example "ACTIVE_INTERVAL 30" gives 30,000 ms. A value that does not parse leaves the default
	 * in place. A name with no value after it, or an unknown name, only prints an error and the
	 * loop goes on.
	 */
	public void callMain(String args[]) {
		int argc=args.length;
		for(int argn = 0;argn < argc;argn++) {
			if(args[argn].equals("ACTIVE_INTERVAL") && argn+1  < argc ) {
				try {
					argn++;
					activeInterval= Long.parseLong(args[argn])*1000;
				}
				catch(Exception e) {
					System.err.println(NmsUtil.GetString("Invalid activeInterval"));
				}
			}
			else if(args[argn].equals("PASSIVE_INTERVAL") && argn+1  < argc ) {
				argn++;
				try {
					passiveInterval= Long.parseLong(args[argn]) * 1000;
				}catch(Exception e) {
					System.err.println(NmsUtil.GetString("Invalid passiveInterval"));
				}
			}
			else if(args[argn].equals("PING_RETRIES") && argn+1  < argc ) {
				argn++;
				try {
					retries = Integer.parseInt(args[argn]);
				}catch(Exception e) {
					System.err.println(NmsUtil.GetString("Invalid retry count"));
				}
			}
			else {
			System.err.println(NmsUtil.GetString("Invalid arguments for OpManagerStatusProcess"));
			}
		}
		// The scheduler is started even when some arguments were rejected, so bad input falls back
		// to the field defaults instead of stopping the process.
		startScheduler();
		this.initialized=true;
    }
	
	/**
	 * Registers add-on modules from the add-on XML file only for non-free ("F") user types. The
	 * file is then deleted in every case, so it is consumed at most once.
	 */
	private static void enableAddOnLicense(){
		File addonFile = new File(FileConstants.ADDON_XML);
		Validation valid;
   		Wield licenseObj = Wield.getInstance();
		System.out.println("licenseObj.getUserType() "+licenseObj.getUserType());
   		if(!licenseObj.getUserType().equalsIgnoreCase("F")&&addonFile.exists()) {
   			System.out.println("Registering Add-On modules.");
   		    valid=Validation.getInstance();
   		    valid.doValidation(".","AddOn User",addonFile.toString(),false);
   		}
		if(addonFile.exists()){
			addonFile.delete();
		}
	}
	
	/**
	 * The StartSchduler constructor starts its own thread, so creating it is enough to begin all
	 * the work in its run method.
	 */
	private void startScheduler() {
		StartSchduler startSch=new StartSchduler();
	}
	
	public boolean isInitialized() {
		return this.initialized;
	} 
	
	/**
	 * Stops the scheduler by the same name it was created under in StartSchduler.run. Tasks
	 * already queued on it do not run after cleanUp.
	 */
	public void shutDown() {
		Scheduler statusChecker = Scheduler.getScheduler("Status_Checker");
		statusChecker.stopThis();
		statusChecker.cleanUp();
	}

	/**
	 * Builds and queues an event whose entity is the source plus a fixed suffix. That is the same
	 * key clearThePreviousAlert checks out, which lets a later run find and clear this alarm.
	 * Failures in addEvent are printed and swallowed.
	 */
	public void generateEvent(int severity, String message,String source,
			String alarmCode,String eventType)
	{
	  InputEvent eventObj=new InputEvent();
	  Properties eventProp=new Properties();
	  eventProp.put("entity",source+"_OpManager");
	  eventProp.put("source",source);
	  eventProp.put("severity",Integer.toString(severity));
	  eventProp.put("displayName",source);
	  eventProp.put("category",SelfMonitoringUtil.getInstance().getProductName());
	  eventProp.put("text",message);
	  eventProp.put("ALARMCODE", alarmCode);
	  eventProp.put("EVENTTYPE", eventType);
	  eventProp.put("time",System.currentTimeMillis()+"");
	  eventObj.setProperties(eventProp);
	  EventAPI eventAPI = (EventAPI) NmsWrapperUtil.getAPI("EventAPI");
	  try{
	  	eventAPI.addEvent(eventObj);
	  }catch (Exception e) {
		e.printStackTrace();
	  }
	}
	
	/**
	 * Settles any connectivity alarm left over from before startup. If no host address can be
	 * resolved, even after waiting for the web modules to start, polling stops and a critical lost
	 * event is raised under dnsName. Otherwise the leftover alarm is cleared when a ping succeeds,
	 * or polling is suspended when it fails.
	 */
	private void clearThePreviousAlert() {
		if(this.hostName == null) {
			// Waiting here means the event and alert APIs used below are available before the
			// second lookup.
			NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
			updateHostName();
		}
		if(this.hostName == null) {
			boolean result = false;
			try {
				result = pApi.stopDataPoll();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Uses the same state as the StatusChecker down branch, so the first recovery is
			// handled as a normal transition. isNameUsed routes that recovery event to dnsName.
			currentStatus = false;
			schedulingInterval = passiveInterval;
			isNameUsed = true;
			String message = java.text.MessageFormat.format(NmsUtil.GetString("webclient.alarm.networkdown.msg"),SelfMonitoringUtil.getInstance().getProductName());
			generateEvent(NmsWrapperUtil.getSeverityInfo().getValue("Critical"),
					message,this.dnsName, "Network_Connectivity_Lost", "Network Connectivity Lost");
			// Resetting to -1 means no push notification is queued for this outage.
			nextAlertTime = -1; 
			return;
		}
		boolean status = OpManagerPing.ping(hostName, retries);
		AlertAPI api = null;
		try {
			api = (AlertAPI)NmsWrapperUtil.getAPI("AlertAPI");
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}
		Alert alert = null;
		try {
		// Locks the alarm under the same key generateEvent uses for this host. A null result means
		// no such alarm exists, and the method returns early.
		alert = api.checkOutIfAvailable(this.hostName+"_OpManager");
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}
		
		if(alert == null) {
			return;
		}
		try {
			// Only an alarm that is not already at clear severity is acted on.
			boolean toClear = ! NmsWrapperUtil.getSeverityInfo().isClear(alert.getSeverity());
			if(toClear) {
				
				// The host is still unreachable, so polling stays stopped and the checker moves to
				// the fast 10-second interval without raising a second lost event.
				if(status == false) {
					pApi.stopDataPoll();
					currentStatus = false;
					schedulingInterval = passiveInterval;
				}
				else {
					api.clearAlert(alert,true);
				}
			}
			// Releases the lock taken by checkOutIfAvailable. It is reached whether or not the
			// alarm was cleared, as long as no exception was thrown.
			api.unlock(alert);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Startup thread that prepares shared state and schedules every recurring task on one
	 * scheduler.
	 */
	class StartSchduler extends Thread{
		public StartSchduler() {
			start();
		}
		
		@SuppressWarnings("static-access")
		public void run() {
			// hostName and pApi must be set before clearThePreviousAlert, which pings hostName and
			// may call pApi.
			updateHostName();
			pApi = (PollAPI)NmsWrapperUtil.getAPI("PollAPI");
			Scheduler ss = Scheduler.createScheduler("Status_Checker", 1);
			// Set to active here, though clearThePreviousAlert may switch it to passive. The first
			// StatusChecker run below is timed from the value it leaves.
			schedulingInterval = activeInterval;
			clearThePreviousAlert();
			try {
				ss.start();
			}
			catch(IllegalThreadStateException ex) {
				Thread sThread = new Thread(ss);
				sThread.start();
			}
			
			String canproceed = NmsUtil.getParameter("CHECK_LOCAL_CONNECTIVITY");
			
			// A missing CHECK_LOCAL_CONNECTIVITY parameter counts as enabled; only an explicit
			// value other than "true" turns the checker off.
			if(canproceed==null || canproceed.equalsIgnoreCase("true")){
				System.out.println("Starting Task - StatusChecker... ");
				StatusChecker sc = new StatusChecker(ss);
				long schStartTime = System.currentTimeMillis() + schedulingInterval;
				ss.scheduleTask(sc,schStartTime);
			}

			if(!NmsUtil.isRMMEdition){
				System.out.println("Starting Task - LicenseChecker... ");
				// The counts are refreshed once here, before the first LicenseExpiryChecker run 15
				// minutes later.
				LicenseQueryUtil.updateDeviceAndIntfCount();
				LicenseUtil.getInstance().getManagedDeviceIntfCount();
				AgentUtil.checkLicenseForAgents();
				if(NmsUtil.IsFreeEdition()){
					WLCLicenseUtil.getInstance().updateWLCDevices();
				}
				LicenseExpiryChecker lcheck = new LicenseExpiryChecker(ss);
				long schStartTime = System.currentTimeMillis() + (1000 * 60 * 15);
				ss.scheduleTask(lcheck,schStartTime);
			}
			
			// The daily expiry alerter runs only when the server role is not 2, the server is not
			// a collector and the edition is not RMM.
			if(NmsUtil.getServerRole() != 2 && !NFAEEUtil.getInstance().isCollectorServer() && !StartUPUtil.getInstance().isCollectorServer() && !NmsUtil.isRMMEdition) {
				LicenseExpiryAlerter licExpiryAltr = new LicenseExpiryAlerter(ss);
				// The first run is at the next 09:00 from nextScheduleTime, and later runs are
				// scheduled by the task itself.
				long scheduleTime = nextScheduleTime(licenseAlerterScheduleTime);
				OpManagerLogger.printLog(2, "LicenseExpiryAlerter Scheduler initialized - next schedule at :: " +new Date(scheduleTime));
				ss.scheduleTask(licExpiryAltr, scheduleTime);
			}

			ProductNotificationScheduler notificationScheduler=new ProductNotificationScheduler(ss);
			ss.scheduleTask(notificationScheduler,notificationCheckInterval);

			//Vacuum Analyze Script Scheduler
			try {
				DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
				String dbType= parser.getDatabaseName();
				if(dbType.equalsIgnoreCase("POSTGRESQL")){
					// An absent VACUUM_ANALYZE_ENABLED property counts as enabled. Otherwise the
					// value is parsed, so any text other than "true" (in any case) disables the
					// task.
					boolean isVacuumAnalyzeEnabled = System.getProperty("VACUUM_ANALYZE_ENABLED", null) == null ? true
							: Boolean.parseBoolean(System.getProperty("VACUUM_ANALYZE_ENABLED"));
					if (isVacuumAnalyzeEnabled) {
						VacuumAnalyzeTask vacuumAnalyzeScheduler = new VacuumAnalyzeTask(ss);
						long vacuumAnalyzeTime = vacuumAnalyzeScheduler.nextScheduleTime( vacuumAnalyzeScheduler.vacuumAnalyzeScheduleHour,vacuumAnalyzeScheduler.vacuumAnalyzeScheduleMinute );
						ss.scheduleTask(vacuumAnalyzeScheduler,vacuumAnalyzeTime);
					}
					else {
						OpManagerLogger.printLog(4, "VACUUM_ANALYZE_ENABLED property is set to false. Hence skipping Vacuum Analyze task.");
					}
				}
				else {
					OpManagerLogger.printLog(4, "dbType is "+ dbType +". Hence skipping Vacuum Analyze task.");
				}
			}catch(Exception ex){
				ex.printStackTrace();	
			}
			
			//PGSQLLOG CLEANUP TASK SCHEDULER
			try {
				PgsqlLogsCleanupTask pglogCleanup = new PgsqlLogsCleanupTask(ss);
				// The first log cleanup runs one hour after startup, and after that every
				// pgsqlLogsCleanupInterval.
				long pglogCleanupInitialDelay = System.currentTimeMillis() + 60*60*1000;
				OpManagerLogger.printLog(2, "PgsqlLogsCleanupTask scheduler initialized. " +
						"Next Schedule will run at "+ new Date(pglogCleanupInitialDelay));
				ss.scheduleTask(pglogCleanup,pglogCleanupInitialDelay);
			}catch(Exception ex) {
				ex.printStackTrace();
			}

			//Banner TASK SCHEDULER
			try {
				// The banner task is skipped for the listed editions, for server roles 1 and 2,
				// and for the online demo. When it runs, it starts two minutes after startup.
				if(!NmsUtil.isNetFlowDE && !NmsUtil.isNCMEE && !NmsUtil.isFWADistributed && NmsUtil.getServerRole() != 2 && NmsUtil.getServerRole() != 1 && !OnLineDemoXMLParser.getInstance().isOnLineDemo() && !NmsUtil.isMSPEdition) {
					BannerSchedulerTask bannerSchedule = new BannerSchedulerTask(ss);
					long bannerScheduleInitialDelay = System.currentTimeMillis() + 2*60*1000;
					OpManagerLogger.printLog(2, "BannerSchedulerTask scheduler initialized. " +
							"Next Schedule will run at " + new Date(bannerScheduleInitialDelay));
					ss.scheduleTask(bannerSchedule, bannerScheduleInitialDelay);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Schedule is for checking whether network connection is working or not
	 * 
	 */
	class StatusChecker implements Runnable  {
		private Scheduler schd;
		
		public StatusChecker(Scheduler ss) {
     		this.schd = ss;
		}
		
		public void run() {
			// Without an address the check cannot ping, so it retries the lookup and simply
			// reschedules until an address appears.
			if(hostName == null) {
				updateHostName();
				if(hostName == null) {
					schd.scheduleTask(this,System.currentTimeMillis()+schedulingInterval);
					return;
				}
			}
			boolean status = OpManagerPing.ping(hostName,retries);
			// The network is up but was down. Polling resumes, and the state flips back only if
			// startDataPoll returns true. On a false result the state stays down and the next run
			// tries again.
			if(status && !currentStatus) { // if network is now up & previous status was down
				boolean result = false;
				try {
					result = pApi.startDataPoll();
				}catch(Exception e) {
					e.printStackTrace();
				}
				if(result == true) {
					currentStatus = true;
					String clear_message = NmsUtil.GetString("webclient.alarm.networkup.msg");
					if(isNameUsed) {
						generateEvent(NmsWrapperUtil.getSeverityInfo().getClear(),clear_message,
								 dnsName, "Network_Connectivity_Reestablished", 
								 "Network Connectivity Reestablished");
						// The lost alarm was raised under dnsName, so clearThePreviousAlert is run
						// again to settle any alarm kept under the host key.
						clearThePreviousAlert();
					}
					else {
						generateEvent(NmsWrapperUtil.getSeverityInfo().getClear(),clear_message,
								 hostName, "Network_Connectivity_Reestablished", 
								 "Network Connectivity Reestablished");
					}
					schedulingInterval = activeInterval;
					nextAlertTime = -1;
				}
			}
			else if(!status && currentStatus) {
				boolean result = false;
				try {
					result = pApi.stopDataPoll();
				}catch(Exception e) {
					e.printStackTrace();
				}
				currentStatus = false;
				String message = MessageFormat.format(NmsUtil.GetString("webclient.alarm.networkdown.msg"),SelfMonitoringUtil.getInstance().getProductName());
				generateEvent(NmsWrapperUtil.getSeverityInfo().getValue("Critical"),
						message,hostName, "Network_Connectivity_Lost", "Network Connectivity Lost");
				schedulingInterval = passiveInterval;
				nextAlertTime = System.currentTimeMillis() + 1000*60*5;
			}
			
			Long currTime = System.currentTimeMillis();
			// Each pending reminder fires once and then moves one hour ahead. Example: lost at
			// 10:00, notified at about 10:05, then about 11:05, until recovery sets the time back
			// to -1.
			if(nextAlertTime != -1 && currTime >= nextAlertTime) {
				showPushNotification(MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.network.disconnectivity"),SelfMonitoringUtil.getInstance().getProductName()));
				nextAlertTime = currTime + 1000*60*60;
			}
			// currTime was captured before the notification, so the next run is timed from the
			// start of this step.
			schd.scheduleTask(this,currTime + schedulingInterval);
		}
		
		/**
		 * Queues an admin-only, one-time instant alert carrying the message as JSON data. Failures
		 * are logged and do not stop the checker.
		 */
		private void showPushNotification(String message) {
			try {
				Properties dataProps = new Properties();
				dataProps.put("showInstantNotification", message);
				JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);
				Map notifProps = new Properties();
				notifProps.put("data", jsonObj.toString());
				notifProps.put("showAdminOnly", Boolean.TRUE);
				notifProps.put("oneTimeNotification", Boolean.TRUE);
				OpManagerInfoFetcher.getInstance().addInstantAlert("NetworkDisConnection", notifProps);
				OpManagerLogger.printLog(4, "Push Notificaiton is sent for NetworkDisConnection -"+message);
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "Failed to send Push Notificaiton for NetworkDisConnection -"+message, e);
			}
		}
	}
	
	/**
	 * Periodically checks the license state, purges old MySQL binary logs and
	 * shuts the server down or applies the free license when the license has expired.
	 */
	class LicenseExpiryChecker implements Runnable{
		private Scheduler schd1;
		public LicenseExpiryChecker(Scheduler ss) {
			this.schd1 = ss;
		}
		
		/**
		 * Refreshes the license counts, purges old MySQL binary logs, then acts on the license
		 * state. It reschedules itself in 12 hours only on the branch that does not shut down a
		 * standby server.
		 */
		public void run() {
			long licenseRemainingDays = LicenseUtil.getInstance().getRemainingEvalDays();
			System.out.println("Checking License - Remaining number of days..... : " + licenseRemainingDays);
			LicenseQueryUtil.updateDeviceAndIntfCount();
			LicenseUtil.getInstance().getManagedDeviceIntfCount();
			AgentUtil.checkLicenseForAgents();
			// A server counts as primary when the primary-server properties file is absent; the
			// file's presence marks a standby server.
			boolean primaryRole = new File(FileConstants.PRIMARYSERVER_PROPERTIES).exists()?false:true;
			Connection con = null;
			Statement stat = null;
			try{
				DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
				int cleanUpInterval=15;
				try{
					// A missing or non-numeric MYSQL_LOG_CLEANUP_DAYS makes parseInt throw, which
					// keeps the 15-day default.
					cleanUpInterval = Integer.parseInt(NmsUtil.getParameter("MYSQL_LOG_CLEANUP_DAYS"));
				}
				catch(Exception ex)
				{
					cleanUpInterval=15;
				}
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				// For example, 15 days is 15 × 86,400,000 = 1,296,000,000 ms before now. The 1000L
				// keeps the product in long arithmetic.
				long time = System.currentTimeMillis()-(cleanUpInterval*1000L*60*60*24);
				if (parser.getDatabaseName().equals("MYSQL")) {
					con = ConnectionPool.getInstance().getConnection();
					stat = con.createStatement();
					// Flushing first starts a new binary log, so the purge below can remove every
					// log older than the cutoff time.
					stat.execute("FLUSH LOGS");
					stat.execute("PURGE BINARY LOGS BEFORE '"+dateformat.format(new Date(time))+"'");
				}
			}catch(Exception exp){
				exp.printStackTrace();
			}
			finally{
				if(stat!=null)try{stat.close();}catch(Exception e){}
			}
			boolean failOver = LicenseUtil.getInstance().isAddonEnabled("FailOver");
			// A standby server without the FailOver add-on shuts itself down, and this task is not
			// scheduled again.
			if(!primaryRole && !failOver) {
				System.out.println("FailOver License Expired... Shutting down the server .... ");
				new ShutDownServer().shutDownNMSServer(true,0);
			}
			else {
			if(LicenseUtil.isSubscriptionUser()) {

                OpManagerLogger.printLog(1, "Inside Subscription License check !!!!!! ");

                if (LicenseUtil.isSubscriptionLicenseExpired()) {
                    OpManagerLogger.printLog(1, "Subscription License expired !!!!!!!!!!!!!");
                    OpManagerLogger.printLog(1, "Sending Subscription License expired Mail and Shutting down the product");
                    // The mail is sent before the process exits. The 10-second pause gives it time
                    // to go out before exit(-1).
                    sendMail(shutDownStr);

                    try {
                        Thread.sleep(1000 * 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Runtime.getRuntime().exit(-1);
                }
            }
			else if (LicenseUtil.getInstance().isEvaluationUserNew() && licenseRemainingDays == -1)	{
				if(NmsUtil.isCIM){
					OpManagerLogger.printLog(3, "Evaluation Period Expired...Shutting down the server....");
					new ShutDownServer().shutDownNMSServer(true,0);
				}
				// If a free license file is shipped, the server switches to it and updates the
				// wireless controller device list. Without that file, the process exits.
				if((new File(FileConstants.FREELICENSE_XML)).exists()){
					OpManagerLogger.printLog(3, "Evaluation Period Expired...Applying Free License....");
					ApplyFreeLicense.getInstance();
					ApplyFreeLicense.applyLicense();
					WLCLicenseUtil.getInstance().updateWLCDevices();
				}
				else {
					OpManagerLogger.printLog(3, "Evaluation Period Expired...Shutting down the server....");
					Runtime.getRuntime().exit(-1);
				}
			 
			}
			
			// Re-reads the license, then turns off the Exchange, Active Directory and MSSQL
			// monitors whose add-ons are not licensed. Licensed monitors are left unchanged.
			LicenseUtil.getInstance().updateLicenseObject();
			boolean isEnabled = LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring");
			if(!isEnabled){
				ExchangeMonitoringUtil.enableExchangeMonitors(isEnabled);
			}
			
			isEnabled = LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring");
			if(!isEnabled){
				ExchangeMonitoringUtil.enableADMonitors(isEnabled);
			}
			
			isEnabled = LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring");
			if(!isEnabled){
				MSSQLMonitoringUtil.enableMSSQLMonitors(isEnabled);
			}
			
			System.out.println("LicenseCheck next scheduled @ "+new Date(System.currentTimeMillis()+licenseCheckInterval));
			try{
			    // For a free ("F") license whose managed devices exceed the allowed count, the
			    // surplus is unmanaged on a separate thread so this task is not held up.
			    if( LicenseUtil.getInstance().getUserType()!=null && LicenseUtil.getInstance().getUserType().equalsIgnoreCase("F") && LicenseFrameWorkAPI.getInstance().isModuleCountExceeded(1)){
				OpManagerLogger.printLog(3, "Managed device Count is exceeded licensed count in OpManager Free License");
				Thread unmanageThread = new DeviceUnManagingThread("Free License device unmanaging thread");
				unmanageThread.start();
			    }
			}catch(Exception e){
			    OpManagerLogger.printErr(1,"Exception while starting the device unmanaging thread(OpManager Free License)", e);
			}
			schd1.scheduleTask(this,System.currentTimeMillis()+licenseCheckInterval);
			}
		}
	}

	class DeviceUnManagingThread extends Thread{
	    
	    public DeviceUnManagingThread(String name){
		super(name);
	    }
	    
	    /**
	     * Asks for managed devices ordered by discovery time, passing 400 and the allowed device
	     * count, and unmanages them. When fewer than 400 names come back, global URLs are also
	     * fetched and unmanaged. It then raises a count-exceeded event and unhides the matching
	     * user message.
	     */
	    public void run(){

			int maxAllowedDeviceCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(1);
			List<String> moNamesList = APIDBUtil.getInstance().getManagedDeviceByDiscoveredTime(400, maxAllowedDeviceCount);
		 	OpManagerLogger.printLog(3, "List of devices to be unmanaged " + moNamesList);
			APIUtil.getInstance().unManageDevices(moNamesList, "Device");
			
			if (moNamesList.size() < 400) {
				moNamesList = APIDBUtil.getInstance().getManagedGlobalURLs(400);
				OpManagerLogger.printLog(3, "List of URLs to be unmanaged " + moNamesList);
				APIUtil.getInstance().unManageDevices(moNamesList, "URL");
			}

			generateDeviceCountExceedEvent(
				1,
				"FreeLicenseDeviceCountExceeded",
	  			NmsUtil.GetString("opm.license.exceeded.deviceOrURL.unmanaged"),
	  			"OpManager",
	  			"Free_License_Device_Count_Exceeded",
	  			"Device Count Exceeded"
			);
			MessageProvider.getInstance().unhideMessageForAction("OPM_FREE_EDITION_DEVICE_UNMANAGE_ACTION");
	    }
	}
		
	/**
	 * Sets hostName from the local address. On Windows a loopback result leaves hostName null and
	 * records the host name once in dnsName. When failover is enabled and the local address equals
	 * the shared virtual IP, the machine's own address is used instead.
	 */
	private void updateHostName() {
		
		String osName = System.getProperty("os.name");
		InetAddress local = null;
		try {
			local = InetAddress.getLocalHost();
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}
		if(osName.toLowerCase().indexOf("windows") != -1)
		{
			hostName = local.getHostAddress();
			ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
			if(hostName.equals("127.0.0.1")) {
				hostName = null;
				if(dnsName == null)
					dnsName = local.getHostName();
			}
			else if(itomFosUtil.isMickeyFosEnabled() && hostName.equals(itomFosUtil.getVirtualIP())) {
				hostName = getIPAddressFromFos();
			}
		}
		else {
			// On systems other than Windows the canonical host name is pinged, and the loopback
			// check is not applied.
			hostName  = local.getCanonicalHostName();
		}
	}
	
	/**
	 * Returns the first non-loopback IPv4 address that differs from the failover virtual IP,
	 * walking the interfaces in the order the platform lists them. It returns null if none is
	 * found or the lookup fails.
	 */
	private String getIPAddressFromFos() {
		try {
			String virtualIP = ITOMFosUtil.getInstance().getVirtualIP();
			NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface nic1 = en.nextElement();
				for (Enumeration<InetAddress> en1 = nic1.getInetAddresses(); en1.hasMoreElements(); ) {
					InetAddress inet1 = en1.nextElement();
					if (inet1 instanceof Inet4Address && !inet1.isLoopbackAddress()) {
						if (virtualIP.equals(inet1.getHostAddress())) {
							continue;
						}
						return inet1.getHostAddress();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses String.replaceAll, so findString is a regular expression and "$" or "\" in
	 * replacementStr have special meaning. On any exception the input is returned unchanged.
	 */
	public String findAndReplace(String msgStr, String findString, String replacementStr) {
		String htmlMsg = msgStr;
		try {
			htmlMsg = msgStr.replaceAll( findString, replacementStr );	
		}catch(Exception e) {
			e.printStackTrace();
		}
	return htmlMsg;	
	}

	/**
	 * Builds the "licensed for" text from the add-on settings of the running edition: interfaces,
	 * devices, IP addresses or firewalls. Editions not listed use the allowed count of module 1.
	 */
	private String getLicensedForMsg() {
		String typeStr = "";
		Map addonMap = LicenseUtil.getInstance().getAllAddonModuleProps();
		if(NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){
			Map moduleMap = (Map) addonMap.get("NA");
			String intfCount = (String)moduleMap.get("NumberOfInterfaces");
			typeStr = MessageFormat.format(NmsUtil.GetString("license.expired.msg.netflow.infStr"),intfCount);
		} 
		else if(NmsUtil.isNCM){
			Map moduleMap = (Map) addonMap.get("NCM");
			String ncmDevices = (String)moduleMap.get("NumberOfDevices");
			typeStr = MessageFormat.format(NmsUtil.GetString("license.expired.msg.opm.deviceStr"),ncmDevices);
		} 
		else if(NmsUtil.isOpUtils){
			Map moduleMap = (Map) addonMap.get("IPAddressManager");
			String ipCount = (String)moduleMap.get("NumberOfIPs");
			typeStr = MessageFormat.format(NmsUtil.GetString("license.expired.msg.opUtils.ips"),ipCount);
		}
		else if(NmsUtil.isFWA || NmsUtil.isFWADistributed){
			Map moduleMap = (Map) addonMap.get("FWA");
			String fireWallCount = (String)moduleMap.get("NumberOfFirewalls");
			typeStr = MessageFormat.format(NmsUtil.GetString("license.expired.msg.firewalls.devices"),fireWallCount);
		}
		else{
			String deviceCountStr = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(1);
			typeStr = MessageFormat.format(NmsUtil.GetString("license.expired.msg.opm.deviceStr"),deviceCountStr);
		}
		return typeStr;
	}

	/**
	 * Reads a template from the HTML directory. On failure it returns an empty string, so the mail
	 * body ends up empty rather than the call failing.
	 */
	private String getHtmlContent(String htmlFileName) {
		String msg = "";
		try {
				msg = FailOverUtil.getContentsAsString(FileConstants.HTML_DIR + htmlFileName);
			} 
		catch (Exception e) {
				e.printStackTrace();
			}
		return msg;
	}
	
	/**
	 * Fills the "~name~" tokens of either the shutdown template or the expiry-alert template. The
	 * choice is a case-insensitive match on shutDownStr, and any other type uses the alert
	 * template.
	 */
	private String getHtmlMessage(String productName, String mailType) {
	String htmlMsg = "";
	try {
		if(this.shutDownStr.equalsIgnoreCase(mailType)) { //for Shuting down the product
			String msg = getHtmlContent("ShutDownMail.html");
			htmlMsg = this.findAndReplace ( msg,"~subject~",MessageFormat.format(NmsUtil.GetString("license.expired.msg.mail.sub"),productName));
			htmlMsg = this.findAndReplace ( htmlMsg,"~hi~",NmsUtil.GetString("license.expired.msg.hi"));
			htmlMsg = this.findAndReplace ( htmlMsg,"~thanksMsg~",MessageFormat.format(NmsUtil.GetString("license.expired.msg.thanks"),productName));
			htmlMsg = this.findAndReplace ( htmlMsg,"~mailcontent~",MessageFormat.format(NmsUtil.GetString("license.expired.msg.mail.shutdownMsg"),productName));
			htmlMsg = this.findAndReplace ( htmlMsg,"~paysubscriptionMsg~",NmsUtil.GetString("license.expired.msg.paysubscriptionMsg"));
		}
		else {
			String reNewBeforeStr = LicenseUtil.getInstance().getLicenseExpiryDate();
			String msg = getHtmlContent("LicenseAlertMail.html");
			// remainingEvaluationDays must already hold the value stored by LicenseExpiryAlerter,
			// or the subject and body show its previous value.
			htmlMsg = this.findAndReplace ( msg,"~subject~",MessageFormat.format(NmsUtil.GetString("license.expired.msg.subject"),productName,remainingEvaluationDays));
			htmlMsg = this.findAndReplace ( htmlMsg,"~hi~",NmsUtil.GetString("license.expired.msg.hi"));
			htmlMsg = this.findAndReplace ( htmlMsg,"~thanksMsg~",MessageFormat.format(NmsUtil.GetString("license.expired.msg.thanks"),productName));
			htmlMsg = this.findAndReplace ( htmlMsg,"~mailcontent~",MessageFormat.format(NmsUtil.GetString("license.expired.msg.mailcontent"),remainingEvaluationDays,productName,reNewBeforeStr));
			htmlMsg = this.findAndReplace ( htmlMsg,"~licenseDetails~",NmsUtil.GetString("license.expired.msg.licenseDetailsMsg"));
			htmlMsg = this.findAndReplace ( htmlMsg,"~licensedfor~",NmsUtil.GetString("license.expired.msg.licensedforMsg"));
			htmlMsg = this.findAndReplace ( htmlMsg,"~deviceCount~",getLicensedForMsg());
			htmlMsg = this.findAndReplace ( htmlMsg,"~registeredto~",NmsUtil.GetString("license.expired.msg.registeredto"));
			htmlMsg = this.findAndReplace ( htmlMsg,"~mailid~",primaryContactMailID);
			htmlMsg = this.findAndReplace ( htmlMsg,"~paysubscriptionMsg~",NmsUtil.GetString("license.expired.msg.paysubscriptionMsg"));
		}
	}catch(Exception e) {e.printStackTrace();}
	return htmlMsg;
	}

	/**
	 * Collects the primary and secondary license contacts, then the comma-separated addresses of
	 * the active mail server. Duplicates are kept and split entries are used as they are. Null is
	 * returned instead of an empty array.
	 */
	private String[] getMailingList() {
		List<String> mailIDlist = new ArrayList<String>();
		try{
			Properties licDetailsProps = LicenseUtil.getInstance().getLicenseDetails();
			if(licDetailsProps!=null) {
				String primayContactID = licDetailsProps.getProperty("PrimaryContact");
				String secondaryContactID = licDetailsProps.getProperty("SecondaryContact");			
				if(primayContactID!=null && !primayContactID.equals(""))
				{
					primaryContactMailID = primayContactID;
					mailIDlist.add(primayContactID);
				}
				if(secondaryContactID!=null && !secondaryContactID.equals("")) {
					mailIDlist.add(secondaryContactID);
				}
			}
		}catch(Exception e) {e.printStackTrace();}
		
		try{
			Properties activeMailProps = OpManagerUtil.getInstance().getActiveMailProps();
			if(activeMailProps!=null && activeMailProps.size()!=0) {
				String[] mailServerToMailIds = activeMailProps.getProperty("emailid").split(",");
				for(String mailIDStr : mailServerToMailIds ){
					mailIDlist.add(mailIDStr);
				}
			}
		}catch(Exception e){e.printStackTrace();}

	OpManagerLogger.printLog(2, "License expiry mailing Address " + mailIDlist);
	// A null return makes sendMail skip sending altogether.
	return ( !mailIDlist.isEmpty()) ? mailIDlist.toArray(new String[]{}):null;
	}
	
	/**
	 * getMailingList runs first, which also fills primaryContactMailID before getHtmlMessage
	 * inserts it. A mail type matching neither constant sends nothing.
	 */
	private void sendMail(String mailType) {

		String[] toEmail = getMailingList(); 
		try {
			if(toEmail != null) {
				Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
				String productName = rebrandProps.getProperty("productName");
				// Removes HTML line breaks from the configured product name so it can be used in a
				// plain subject line.
				productName = productName.replaceAll("<br />","");
				String fromAddress = rebrandProps.getProperty("notificationMailId");			
				if(this.shutDownStr.equalsIgnoreCase(mailType)) {
					String sub = MessageFormat.format(NmsUtil.GetString("license.expired.msg.mail.sub"),productName);
					OpManagerLogger.printLog(2, "OpManager Shutdown message sending from " + fromAddress + "  toEmail : " + toEmail );
					OpManagerUtil.getInstance().sendMail("",getHtmlMessage(productName,"shutDown"),"BOTH",null,sub,toEmail,fromAddress,null);
				}
				else if(this.licExpiryStr.equalsIgnoreCase(mailType)) {
					String sub = MessageFormat.format(NmsUtil.GetString("license.expired.msg.subject"),productName,remainingEvaluationDays);
					OpManagerUtil.getInstance().sendMail("",getHtmlMessage(productName,"licExpiry"),"BOTH",null,sub,toEmail,fromAddress,null);
				}
			}
		}catch(Exception e) {
			OpManagerLogger.printLog(2, "Exception while sending License expiry mail");
			e.printStackTrace();
		}

	}
	
	class LicenseExpiryAlerter implements Runnable {
		private Scheduler licenseExpiryScheduler;
		public LicenseExpiryAlerter(Scheduler ss) {
			licenseExpiryScheduler = ss;
		}	
		/**
		 * For subscription users, mails are sent on days 15, 10 and 5, and on the last day (1).
		 * For example, 10 days passes the modulo-5 test and 7 days sends nothing. The task is
		 * rescheduled for the next 09:00 even after an exception.
		 */
		public void run() {
			try{				
				if(LicenseUtil.isSubscriptionUser()) {
					long remainingDays = LicenseUtil.getInstance().getRemainingEvalDays();
					if(remainingDays<=15 && remainingDays>0 && (remainingDays%5==0 || remainingDays==1)) {
						remainingEvaluationDays = remainingDays;
						OpManagerLogger.printLog(2, "License expiry alert Mail sending for " + remainingDays + " days");
						sendMail(licExpiryStr);
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			long nextSchTime = nextScheduleTime(licenseAlerterScheduleTime);
			OpManagerLogger.printLog(2, "Next License Alerter scheduled at "+ new Date(nextSchTime));
			licenseExpiryScheduler.scheduleTask(this,nextSchTime);
		}
	}
	
	/**
	 * Returns today at the given hour with minutes and seconds set to zero, moved forward one day
	 * if that time is already past. For example, called at 10:30 with hour 9, it returns tomorrow
	 * at 09:00; called at 08:00, it returns today at 09:00.
	 */
	private long nextScheduleTime(int hoursOfTheDay) {
		long scheduleTime = 0;
		try{
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hoursOfTheDay);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			scheduleTime = cal.getTimeInMillis();
			if(scheduleTime <= System.currentTimeMillis()){
				scheduleTime = scheduleTime + (1000*60*60*24);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return scheduleTime;
	}
	
	class PgsqlLogsCleanupTask implements Runnable {
		private Scheduler pgsqlLogsCleanScheduler;
		public PgsqlLogsCleanupTask(Scheduler ss) {
			pgsqlLogsCleanScheduler = ss;
		}	
		/**
		 * If the log directory cannot be listed, run returns here before reaching the reschedule
		 * block, so no further cleanup is scheduled.
		 */
		public void run() {
			try{
				OpManagerLogger.printLog(2, "Inside PgsqlLogsCleanupTask...");
				File directory = new File(FileConstants.PGSQL_LOGS_DIR);
				File[] files = directory.listFiles();
				if (files == null) {
					return;	
				}
				// Any log last modified more than 365 days ago is deleted regardless of size.
				long oneYear = System.currentTimeMillis()-(365L * 24 * 60 * 60 * 1000);
				long sevenDays =  System.currentTimeMillis()-(7L * 24 * 60 * 60 * 1000);
				OpManagerLogger.printLog(2, "CutOffDate for Pgsql Logs cleanup:: "+new Date(oneYear));
				OpManagerLogger.printLog(2, "CutOffDate for Pgsql Logs cleanup if dir size is larger than 1 GB:: "+new Date(sevenDays));
				long size = 0;
				Long oneGB =  1024*1024*1024L; //1 GB;
				// Files are sorted newest first, so the running size counts recent logs before
				// older ones.
				Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
				for (File f : files) {
					if(f.isFile()) {
						long fileLastModifiedTime = f.lastModified(); 
						if (fileLastModifiedTime  < oneYear) {
							try {
								if (f.delete()) {
									OpManagerLogger.printLog(2, f.getCanonicalPath() + " deleted successfully");
								}
								else {
									OpManagerLogger.printLog(2, f.getCanonicalPath() + " could not be deleted");
								}
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						else{
							// Size stops growing once it passes 1 GB. From then on, every
							// newer-than-a-year file older than 7 days is deleted. For example,
							// with 0.6 GB of newer files, a 0.5 GB file that is 10 days old brings
							// the total to 1.1 GB and is itself deleted.
							if(size <= oneGB) {
								size += f.length();
							}
							if(size > oneGB && fileLastModifiedTime < sevenDays) {
								try {
									if (f.delete()) {
										OpManagerLogger.printLog(2, f.getCanonicalPath() + " deleted successfully..");
									}
									else {
										OpManagerLogger.printLog(2, f.getCanonicalPath() + " could not be deleted..");
									}
								}
								catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();	
			}
			try{
				Long nextSchTime = System.currentTimeMillis()+pgsqlLogsCleanupInterval;
				pgsqlLogsCleanScheduler.scheduleTask(this,nextSchTime);
				OpManagerLogger.printLog(2, "PGSQL Logs Cleanup Scheduler will next run at "+ new Date(nextSchTime));			
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	class ProductNotificationScheduler implements Runnable{
		private Scheduler schd1;
		LoginAdNotifier notifyChecker=LoginAdNotifier.getInstance();
		public ProductNotificationScheduler(Scheduler ss) {
			this.schd1 = ss;
		}
		/**
		 * Fetches login-ad notifications, plus the demo set on the online demo, and reschedules in
		 * one hour. An exception skips the reschedule, so the task stops.
		 */
		public void run(){
			try{
				OpManagerLogger.printLog(3, "Push_Notification:creating schedule");
				notifyChecker.getLoginAdNotificationsFromCreator();
				if(OnLineDemoXMLParser.getInstance().isOnLineDemo()){
					notifyChecker.getDemoLoginAdNotificationsFromCreator();
				}
				Long schTime = System.currentTimeMillis()+notificationCheckInterval;
				schd1.scheduleTask(this,schTime);
				OpManagerLogger.printLog(3, "Push_Notification: will run next at" + new Date(schTime));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	class BannerSchedulerTask implements Runnable {

		private Scheduler scheduler;
		BannerScheduler bannerScheduler = BannerScheduler.getInstance();

		public BannerSchedulerTask(Scheduler ss) {
			this.scheduler = ss;
		}

		/**
		 * Shows banner details and then reschedules in six hours. An exception before scheduleTask
		 * leaves the task unscheduled.
		 */
		public void run() {
			try{
				bannerScheduler.showBannerDetailsForUser();
				Long nextTime = System.currentTimeMillis()+bannerScheduleInterval;
				scheduler.scheduleTask(this, nextTime);
				OpManagerLogger.printLog(3, "BannerSchedulerTask will run next at" + new Date(nextTime));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Works like generateEvent, but the caller supplies the entity, the display name is empty and
	 * the category is fixed. Because of that, the event is not keyed to this host.
	 */
	public void generateDeviceCountExceedEvent(int severity, String entity, String message,String source, 
			String alarmCode,String eventType) {
		  InputEvent eventObj=new InputEvent();
		  Properties eventProp=new Properties();
		  eventProp.put("entity",entity);
		  eventProp.put("source",source);
		  eventProp.put("severity",Integer.toString(severity));
		  eventProp.put("displayName","");
		  eventProp.put("category","OpManager");
		  eventProp.put("text",message);
		  eventProp.put("ALARMCODE", alarmCode);
		  eventProp.put("EVENTTYPE", eventType);
		  eventProp.put("time",System.currentTimeMillis()+"");
		  eventObj.setProperties(eventProp);
		  EventAPI eventAPI = (EventAPI) NmsWrapperUtil.getAPI("EventAPI");
		  try{
		        eventAPI.addEvent(eventObj);
		  }catch (Exception e) {
			e.printStackTrace();
		  }
	}

}
