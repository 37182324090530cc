/*
 * Starts and stops an external Applications Manager server as a child process of the host, using
 * platform-specific start and stop scripts run from APM_HOME. callMain gates startup on several
 * checks: the plugin is installed, no plugin installation is in progress, the build is recent
 * enough and the PG migration check passes. It then hands the launch to a background thread and
 * returns. The isInitialized flag is raised on every early return from callMain, by the start
 * thread after launching, and by shutDown, and callers poll it through isInitialized().
 * ProcessStreamThread drains each child's standard output into a start or stop log file.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.appmanager.install.DownloadAndInstallAPMPlugin;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.calvodex.itom.postgres.migrate.historical.PGHistoricalMigrateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/* <p>
 * This 'AppManagerProcess` class starts the Applications Manager thread during OpManager startup
 * <p>
 */
public class AppManagerProcess implements RunProcessInterface
{
	/**
	 * Written by callMain, shutDown and the start thread, which runs on its own thread, and read
	 * back through isInitialized().
	 */
	boolean isInitialized = false;
	public AppManagerProcess() 
	{
		OpManagerLogger.printLog(1, "AppManagerProcess Constructor");
	}

	@Override
	public void callMain(String args[]) 
	{
		OpManagerLogger.printLog(1,"AppManagerProcess callMain");
		// Defaults to false, so if the install-status lookup throws, startup goes ahead as if no
		// installation were running.
		boolean restrictPluginStartup = false;
		try
		{
			restrictPluginStartup = DownloadAndInstallAPMPlugin.isOpmShutdownDuringApmInstallation || (APMPluginConstants.STATUS.INSTALLATION_INPROGRESS == DownloadAndInstallAPMPlugin.getInstance().getInstallationStatus());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// When the plugin is missing or an installation is under way, the else branch only marks
		// the process initialized and starts nothing.
		if(CommonUtil.isAppManagerInstalled() && !restrictPluginStartup)
		{
			File amLock = new File(CommonUtil.APM_HOME + CommonUtil.FS + "working" + CommonUtil.FS + "am.lock");
			// A lock file still present at startup is treated as left behind by an abrupt stop,
			// and it is deleted so the plugin can start.
			if(amLock.exists()) 
			{
				OpManagerLogger.printLog(1,"===AppManagerProcess has been killed abruptly last time. hence removing 'am.lock' file to start AppManager===");
				amLock.delete();
			}

			// An older plugin build is never launched, but the flag is still set so anything
			// waiting on isInitialized() is released.
			if(CommonUtil.fetchBuildNumber() < CommonUtil.PREFERRED_PLUGIN_BUILD_NO) 
			{
				OpManagerLogger.printLog(1,"Application Manager Plugin not upto date");
				isInitialized = true;
				OpManagerLogger.printLog(1, CommonUtil.MSG_BUILD_NOT_COMPATIBLE);
				
				return;
			}
			// These four preparation steps run on every start attempt that passes the build check,
			// before the migration check and before any process is launched.
			CommonUtil.InitializeDBDetails();
			CommonUtil.updateDatabaseDetails();	
			CommonUtil.writeAPMEarKeyToFile();
			CommonUtil.updateInjectorInfo();
			// If the migration check fails, the method returns with the flag set and no process
			// started.
			if(!PGHistoricalMigrateUtil.getInstance().checkForAPMPGMigrateStatus()) {

				OpManagerLogger.printLog(1, "PG Migrate for Application Manager Plugin has failed. Hence returning without starting the process.");
				isInitialized = true;
				return;
			}
			
			OpManagerLogger.printLog(1, "Before starting thread..");
			
			// The launch is asynchronous, so callMain returns, and isAPMStarted is set, before the
			// script has necessarily started; isInitialized becomes true later from that thread.
			new AppManagerStartThread().start();
			System.setProperty("isAPMStarted","true");
		}
		else
		{
			isInitialized = true;			
			OpManagerLogger.printLog(1,"Application Manager Plug-In not installed");
		}
	}

	//Indicates the Initialization of Class AppManagerProcess
		@Override
		public boolean isInitialized() {
			OpManagerLogger.printLog(1,"AppManagerProcess isInitialized: " + isInitialized);
			return isInitialized;
		}

		//Shuts down the AppManager server by executing shutdownApplicationsManager.bat or shutdownApplicationsManager.sh
		@Override
		public void shutDown() 
		{
			// The timeout is 60 seconds unless APM_SHUTDOWN_TIMEOUT is set. For example, "120"
			// gives 120, "0" or "-5" falls back to 60, and "abc" throws in parseInt before any
			// assignment, so the catch logs and 60 is kept.
			int timeoutInSecs = 60;
			try
			{
				String APM_TIMEOUT_KEY = "APM_SHUTDOWN_TIMEOUT";
				if(NmsUtil.getParameter(APM_TIMEOUT_KEY) != null)
				{
					timeoutInSecs = Integer.parseInt(NmsUtil.getParameter(APM_TIMEOUT_KEY));
				}
				
				if(timeoutInSecs <= 0)
				{
					timeoutInSecs = 60;
				}
			}
			catch(Exception ex)
			{
				OpManagerLogger.printLog(1, "AppManagerProcess :: Exception in getting timeout value. Setting timeout to "+timeoutInSecs+" seconds");
			}
			
			OpManagerLogger.printLog(1,"AppManagerProcess shutDown");
			try
			{
				// If the plugin is not installed, shutDown does nothing, and that includes leaving
				// the flag unchanged.
				if(CommonUtil.isAppManagerInstalled())
				{
					String osName = System.getProperty("os.name");
					List<String> cmdList = new ArrayList<String>();
					if(osName.toLowerCase().startsWith("windows"))
					{
						cmdList.add("cmd");
						cmdList.add("/c");
						cmdList.add("shutdownApplicationsManager.bat");
						cmdList.add("-force");
							
						ProcessBuilder pb = new ProcessBuilder(cmdList);
						pb.directory(new File(CommonUtil.APM_HOME));
						try
						{
							Process proc = pb.start();
							// The monitor drains the script's stdout into PLUGIN_STOP_LOG_FILE,
							// which keeps the child from stalling on a full output pipe.
							ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(),CommonUtil.PLUGIN_STOP_LOG_FILE);
							monitor.start();
							
							OpManagerLogger.printLog(1,"AppManagerProcess :: Going to Stop APM under " +timeoutInSecs+" seconds");
							
							// waitFor returns at process exit or after the timeout, whichever
							// comes first. A script still running then is destroyed, and the
							// "killed" message is logged in both cases.
							proc.waitFor(timeoutInSecs,TimeUnit.SECONDS);
							if(proc.isAlive()){
								proc.destroy();
							}
							
							OpManagerLogger.printLog(1,"AppManagerProcess :: Appmanager process killed");
						}
						catch(Exception e)
						{
							OpManagerLogger.printLog(1,"AppManagerProcess :: Exception occured while stopping APM : " +e.getMessage());
						}
					}
					else
					{
						// Same sequence as the Windows branch, run through sh with the .sh script.
						cmdList.add("sh");
						cmdList.add("shutdownApplicationsManager.sh");
						cmdList.add("-force");
							
						ProcessBuilder pb = new ProcessBuilder(cmdList);
						pb.directory(new File(CommonUtil.APM_HOME));
						try
						{
							Process proc = pb.start();
							ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(),CommonUtil.PLUGIN_STOP_LOG_FILE);
							monitor.start();
							
							OpManagerLogger.printLog(1,"AppManagerProcess :: Going to Stop APM under " +timeoutInSecs+" seconds");
							
							proc.waitFor(timeoutInSecs,TimeUnit.SECONDS);
							if(proc.isAlive()){
								proc.destroy();
							}
							
							OpManagerLogger.printLog(1,"AppManagerProcess :: Appmanager process killed");
						}
						catch(Exception e)
						{
							OpManagerLogger.printLog(1,"AppManagerProcess :: Exception occured while stopping APM : " +e.getMessage());
						}
					}
					// The lock is removed after the stop attempt even when it failed, because
					// exceptions from starting or waiting on the script are caught above.
					File amLock= new File(CommonUtil.APM_HOME + CommonUtil.FS + "working" + CommonUtil.FS + "am.lock");
					if(amLock.exists())
					{
						amLock.delete();
					}
					isInitialized = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Copies lines from a child process stream into a file until the stream ends, and swallows
		 * every exception.
		 */
		class ProcessStreamThread extends Thread
		{
			InputStream in ;
			String outputFile;

			ProcessStreamThread(InputStream in,String outputFile)
			{
				this.in = in;
				this.outputFile = outputFile;
			}

			public void run(){
				try
				{
					InputStreamReader isr = new InputStreamReader(in);
					BufferedReader br = new BufferedReader(isr);
					// The do-while writes this seed value as the first line before any process
					// output is read.
					String output = "AppManager";

						if(!new File(outputFile).exists())
						{
							new File(outputFile).createNewFile();
						}

								// FileWriter opens without append, so each start or stop run
								// replaces the previous log content.
								PrintWriter fwriter  = new PrintWriter(new FileWriter(outputFile));
						// The loop prints and then reads, so it ends when readLine returns null at
						// end of stream, and that null is never written.
						do
						{
							fwriter.println(output);
							fwriter.flush();
							output = br.readLine();


						}while(output != null);
						isr.close();
						br.close();
					fwriter.close();
				}
				catch(Exception e)
				{

				}
			}
		}
		
		/**
		 * Launches the start script without waiting for it to exit, and sends its stdout to
		 * PLUGIN_START_LOG_FILE.
		 */
		class AppManagerStartThread extends Thread
		{
			public void run()
			{
				try
				{
					String osName = System.getProperty("os.name");
					List<String> cmdList = new ArrayList<String>();
						OpManagerLogger.printLog(1, "OS Name: "+osName);
					// An exception from the Windows launch reaches the outer catch and skips
					// setting the flag. The non-Windows branch catches its own exceptions, so the
					// flag is still set there.
					if(osName.toLowerCase().startsWith("windows"))
					{
						cmdList.add("cmd");
						cmdList.add("/c");
						cmdList.add("startApplicationsManager.bat");
						
						ProcessBuilder pb = new ProcessBuilder(cmdList);
						pb.directory(new File(CommonUtil.APM_HOME));
						Process proc = pb.start();
						ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(),CommonUtil.PLUGIN_START_LOG_FILE);
						monitor.start();
					}
					else
					{
						try
						{
							{
							cmdList.add("sh");
							cmdList.add("startApplicationsManager.sh");
							}
							
							ProcessBuilder pb = new ProcessBuilder(cmdList);
							pb.directory(new File(CommonUtil.APM_HOME));
							Process proc = pb.start();
							ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(),CommonUtil.PLUGIN_START_LOG_FILE);
							monitor.start();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					
					try
					{
						// The fixed one-second pause does not check whether the server is actually
						// ready before the flag is raised.
						Thread.sleep(1000L); //pausing for 1 sec
					}
					catch(Exception ex) {}
					isInitialized = true;
				}
				catch(Exception ae)
				{
					ae.printStackTrace();
				}
			}
		}
}
