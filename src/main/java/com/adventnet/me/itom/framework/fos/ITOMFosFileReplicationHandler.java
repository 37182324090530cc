/*
 * Replicates configured directories from the peer server of a failover pair by running an external
 * script once per directory, either on a fixed-delay schedule or once on demand. initialize reads
 * the replication properties and builds one ReplicationTask bound to the peer IP. startReplication
 * hands that task to a single-thread scheduler, and stopReplication shuts the scheduler down and
 * polls until it ends. The static scheduleRunning flag makes replicateOnce refuse to run while a
 * schedule is active. Each script's exit code goes to the error handler, and failed COPY passes
 * raise a counter that triggers a notification email.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.fos.FOSConfig;
import com.adventnet.persistence.fos.FOSErrorCode;
import com.adventnet.persistence.fos.FOSErrorHandler;
import com.adventnet.persistence.fos.FOSException;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.persistence.fos.IPHandler;
import com.adventnet.persistence.fos.filereplication.DefaultFileReplicationHandler;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMFosFileReplicationHandler extends DefaultFileReplicationHandler {

	private static final Logger LOGGER = Logger.getLogger(ITOMFosFileReplicationHandler.class.getName());
	/**
	 * Static, so it is shared by every instance. It is set after scheduling and cleared only when
	 * stopReplication sees the executor end within the wait limit.
	 */
	private static boolean scheduleRunning = false;
	private ScheduledThreadPoolExecutor executor;
	private FOSErrorHandler replErrorHandler;
	private ReplicationTask replTask = null;
	private String masterIP;
	/**
	 * Minutes between the end of one pass and the start of the next; the default is 2.
	 */
	private long delay = 0;
	private int waitForCompletionInSecs;
	/**
	 * Reset at the start of each replicateFiles pass, cleared by processErrorCode, and read by
	 * processFailures at the end of the pass.
	 */
	private boolean isCopyReplSuccess = true;
	/**
	 * When true, the pass does not record its execution time or result, and exit codes are not
	 * handled.
	 */
	private boolean isPPM = false;
	private ITOMFosUtil itomFosUtil;
	/**
	 * Must run before startReplication, stopReplication or completePendingReplication, because
	 * those use the executor, the task and the error handler created here.
	 */
	public void initialize(FOSConfig config, String confPath) throws FOSException
	{
		try
		{
			itomFosUtil = ITOMFosUtil.getInstance();
			File replFile = new File(confPath);
			Properties replProps = FileUtils.readPropertyFile(replFile);
			LOGGER.log(Level.INFO, "ITOMFosFileReplicationHandler :: Replication propertie is: " + replProps);
			// A non-numeric value throws NumberFormatException, which is not an IOException and so
			// is not wrapped by the catch below.
			delay = Long.parseLong(replProps.getProperty("repl.scheduledelay", "2")); //repl.scheduledelay in minutes
			waitForCompletionInSecs = Integer.parseInt(replProps.getProperty("repl.waitforcompletion", "120")); //in seconds
			replErrorHandler = config.errorHandler();
			masterIP = config.getPeerIP();
			// A single worker thread means scheduled passes never overlap.
			executor = new ScheduledThreadPoolExecutor(1);
			// The task captures the peer IP now, so every scheduled pass targets this address.
			replTask = new ReplicationTask(masterIP, replErrorHandler, replProps);
			isPPM = Boolean.valueOf(System.getProperty("fos.isppm", "false"));
			LOGGER.log(Level.INFO, "ITOMFosFileReplicationHandler :: isPPM ::" + " " + isPPM);
		}
		catch (IOException exp)
		{
			throw new FOSException(FOSErrorCode.ERROR_MISC, exp.getMessage());
		}
	}

	public void startReplication() throws FOSException
	{
		// The initial delay of 0 runs the first pass at once; each later pass starts delay minutes
		// after the previous one finishes.
		executor.scheduleWithFixedDelay(replTask, 0, delay, TimeUnit.MINUTES);
		scheduleRunning = true;
	}

	public void stopReplication() throws FOSException {
		try
		{
			// shutdownNow interrupts a running pass. A shut-down executor rejects new tasks, so
			// restarting needs initialize again.
			executor.shutdownNow();
			int cnt = 0;
			// Polls every 2 seconds, with cnt counting seconds; a limit of 120 allows at most 60
			// sleeps.
			while (!executor.isTerminated() && cnt < waitForCompletionInSecs)
			{
				Thread.sleep(1000 * 2);
				cnt += 2;
			}
			// A timeout is reported through the error handler rather than thrown. scheduleRunning
			// then stays true, so replicateOnce keeps refusing.
			if (cnt >= waitForCompletionInSecs)
			{
				replErrorHandler.handleError(new FOSException(FOSErrorCode.ERROR_IN_STOPPING_REPLICATION_SCHEDULE,
						"Replication schedule termination did not completein [" + waitForCompletionInSecs + "]. Try starting the build"));
			}
			else
			{
				LOGGER.log(Level.INFO, "ITOMFosFileReplicationHandler :: Scheduler is shutdown successfully.");
				scheduleRunning = false;
			}
		}
		catch (Exception exp)
		{
			throw new FOSException(FOSErrorCode.ERROR_MISC, exp.getMessage());
		}
	}

	/**
	 * Runs one final synchronous pass with onTakeOver set, after confirming that the peer answers
	 * a ping. It returns false only when the ping fails or throws outside a takeover.
	 */
	public boolean completePendingReplication()
	{
		LOGGER.log(Level.INFO, "ITOMFosFileReplicationHandler :: Completing pending replication in slave");
		try
		{
			if (!IPHandler.ping(masterIP))
			{
				// During a takeover an unreachable old master is tolerated: replication is skipped
				// and the method reports success.
				if (Boolean.valueOf(itomFosUtil.getFosConfProps().getProperty("fos.is.takeover", "false")))
				{
					LOGGER.log(Level.INFO, "ITOMFosFileReplicationHandler :: Previous master server is down. Ignoring file replication during take over. This might lead to some inconsistency");
					return true;
				}
				// Thrown into the local catch so that it reaches the error handler as a ping
				// failure and the method returns false.
				throw new Exception("Remote host unreachable while trying to replicate pending files");
			}
		}
		catch (Exception e)
		{
			replErrorHandler.handleError(new FOSException(FOSErrorCode.ERROR_PING_FAILURE_DURING_REPLICATION, e.getMessage()));
			return false;
		}
		// Runs on the caller's thread, not on the executor.
		replTask.replicateFiles(true); // trying to complete the replication process
		return true;
	}
	/**
	 * Mirrors each listed path with a new task, without exclusions, against the peer returned by
	 * ITOMFosUtil rather than config.getPeerIP(). Script failures go to the error handler and are
	 * not thrown, so this still returns true.
	 */
	public boolean replicateOnce(com.adventnet.persistence.fos.FOSConfig config, List<String> files) throws FOSException {
		if (scheduleRunning)
		{
			LOGGER.log(Level.INFO, "ITOMFosFileReplicationHandler :: Replication cannot be done as replication schedule is already running.");
			return false;
		}
		try
		{
			File replFile = new File(config.replConf());
			Properties replProps = FileUtils.readPropertyFile(replFile);
			// May be called without initialize, so the helper is fetched here when missing.
			if(itomFosUtil == null)
			{
				itomFosUtil = ITOMFosUtil.getInstance();
			}
			String peer = itomFosUtil.getPeerIP();
			if (peer == null) {
				throw new Exception("No other node is present in FOS");
			}
			ReplicationTask task = new ReplicationTask(peer, config.errorHandler(), replProps);
			for (String entry : files) {
				task.invokeReplScript("MIRROR", entry, null, null, true);
			}
			return true;
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			throw new FOSException(FOSErrorCode.ERROR_MISC, exp.getMessage());
		}
	}

	/**
	 * Holds the parsed replication settings. The directory maps and exclusion maps share integer
	 * keys, so the exclusions for a directory are looked up by that directory's index.
	 */
	class ReplicationTask implements Runnable {

		private boolean useCredentials; //Use credentials
		private String shareName;
		private String userName;
		private String password;
		private String remoteInstallationDir;
		private String replLog;
		private String replScriptFile; //replication script file name.
		private String masterIP;
		private Map<Integer, String> mirrorDirMap = new HashMap<Integer, String>();
		private Map<Integer, String> copyDirMap = new HashMap<Integer, String>();
		private Map<Integer, List<String>> mirror_excludeDirMap = new HashMap<Integer, List<String>>();
		private Map<Integer, List<String>> mirror_excludeFileMap = new HashMap<Integer, List<String>>();
		private Map<Integer, List<String>> copy_excludeDirMap = new HashMap<Integer, List<String>>();
		private Map<Integer, List<String>> copy_excludeFileMap = new HashMap<Integer, List<String>>();
		private FOSErrorHandler replErrorHandler;

		public ReplicationTask(String masterIP, FOSErrorHandler errHandler, Properties replProps) throws FOSException
		{
			// Share name, user and password are read only when credentials are enabled; otherwise
			// they stay null and the script receives "shareEnabled".
			this.useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false"));
			if (useCredentials)
			{
				LOGGER.log(Level.INFO, "Use credentials enabled");
				this.shareName = FOSUtil.getValue(replProps, "repl.sharename");
				this.userName = FOSUtil.getValue(replProps, "repl.username");
				this.password = FOSUtil.getValue(replProps, "repl.password");
			}
			this.remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir", "OpManager");
			this.replLog = replProps.getProperty("repl.log", "../logs/fileRepl.txt");
			this.replScriptFile = replProps.getProperty("repl.script", "ReplicateFiles.bat");

			String prefix = ("\\\\" + masterIP + "\\" + this.remoteInstallationDir + "\\");

			this.mirrorDirMap = FOSUtil.getIndexVsDirMap(replProps.getProperty("repl.mirrorlist", ""));
			this.mirror_excludeDirMap = FOSUtil.getIndexVsExcludeDirMap(prefix, mirrorDirMap, replProps.getProperty("repl.mirror.excludedir", ""));
			this.mirror_excludeFileMap = FOSUtil.getIndexVsExcludeDirMap(prefix, mirrorDirMap, replProps.getProperty("repl.mirror.excludefile", ""));

			this.copyDirMap = FOSUtil.getIndexVsDirMap(replProps.getProperty("repl.copylist", ""));
			this.copy_excludeDirMap = FOSUtil.getIndexVsExcludeDirMap(prefix, copyDirMap, replProps.getProperty("repl.copy.excludedir", ""));
			this.copy_excludeFileMap = FOSUtil.getIndexVsExcludeDirMap(prefix, copyDirMap, replProps.getProperty("repl.copy.excludefile", ""));

			this.masterIP = masterIP;
			this.replErrorHandler = errHandler;
			print_excludeMaps();
		}

		@Override
		public void run()
		{
			replicateFiles(false);
		}

		/**
		 * Mirror entries run before copy entries. HashMap iteration does not follow key order, so
		 * directories within each group can run in any order.
		 */
		private void replicateFiles(boolean onTakeOver)
		{
			isCopyReplSuccess = true;
			if(!isPPM){itomFosUtil.updateOrAddFosParams("REPL_LAST_EXECUTION_TIME", new Date().toString());}
			for (Map.Entry<Integer, String> entry : mirrorDirMap.entrySet())
			{
				LOGGER.log(Level.INFO, "Mirroring directory :[ " + entry.getValue() + " ]");
				invokeReplScript("MIRROR", entry.getValue(), mirror_excludeDirMap.get(entry.getKey()), mirror_excludeFileMap.get(entry.getKey()), onTakeOver);
			}
			for (Map.Entry<Integer, String> entry : copyDirMap.entrySet())
			{
				LOGGER.log(Level.INFO, "Copying directory :[ " + entry.getValue() + " ]");
				invokeReplScript("COPY", entry.getValue(), copy_excludeDirMap.get(entry.getKey()), copy_excludeFileMap.get(entry.getKey()), onTakeOver);
			}
			if(!isPPM){processFailures();}
		}

		private void processFailures(){

			try{
				// The counter rises once for each pass with a failed COPY.
				if(!isCopyReplSuccess)
				{
					itomFosUtil.incrementCopyReplFailureCount();
				}

				// Because the test is == 3, the email is sent on the pass where the count reaches
				// 3, not on later passes as it keeps rising.
				if (!isCopyReplSuccess && itomFosUtil.getCopyReplFailureCount() == 3)
				{
					String subject = MessageFormat.format(NmsUtil.GetString("webclient.fos.replfailure.mail.subject"), itomFosUtil.getProductDisplayName());
					// A missing SUPPORT_MAIL_ID falls back to one default address, and the MSP
					// edition uses a different default.
					String supportMailId = StartupHandlerUtil.getInstance().getStartupProperties().getProperty("SUPPORT_MAIL_ID", "product-support@vendor.example");
					if(NmsUtil.isMSPEdition)
					{
						supportMailId = StartupHandlerUtil.getInstance().getStartupProperties().getProperty("SUPPORT_MAIL_ID", "msp-product-support@vendor.example");
					}
					String fosHost = itomFosUtil.getFosHostName(itomFosUtil.isPrimary());
					String body = MessageFormat.format(NmsUtil.GetString("webclient.fos.replfailure.mail.body"), itomFosUtil.getProductDisplayName(), fosHost,supportMailId,itomFosUtil.getProduct());
					itomFosUtil.sendFOSNotificationEmail(subject, body);
				}

				// Stores a message key, not display text.
				itomFosUtil.updateOrAddFosParams("REPL_LAST_EXECUTION_RESULT", isCopyReplSuccess?"widget.status.success":"widget.status.failure");

			}catch (Exception e)
			{
				LOGGER.log(Level.INFO, "ITOMFosFileReplicationHandler.processFailures() : Error occurred.");
				e.printStackTrace();
			}
		}

		/**
		 * The script must exist and be executable under server.home/bin. The
		 * IllegalArgumentException is caught by invokeReplScript and passed to the error handler.
		 */
		private void assertReplicationScript(String scriptFile)
		{
			File file = new File(System.getProperty("server.home") + File.separator + "bin/" + scriptFile);
			if (file.exists() && file.canExecute())
			{
				return;
			}
			throw new IllegalArgumentException("Invalid replication script :[" + scriptFile + "]. Either file not found or do not have execute permission");
		}

		/**
		 * Builds the script arguments, runs the script in server.home/bin, streams its output to
		 * the log and waits for it to end. If any step throws, exitValue stays -1, which matches
		 * no branch in processErrorCode.
		 */
		private void invokeReplScript(String operation, String dir, List<String> excludeDirList, List<String> excludeFileList, boolean onTakeOver)
		{
			Process p = null;
			int exitValue = -1;	
			try
			{
				boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
				List<String> commandList = new ArrayList<String>();
				assertReplicationScript(replScriptFile);
				// Arguments are positional: script, peer IP, either "netuse share user password"
				// or "shareEnabled", remote dir, operation, log path, directory, then /XD and /XF
				// lists. Reordering them breaks the script's parsing.
				if (isWindows) {
					commandList.add("cmd");
					commandList.add("/c");
					commandList.add(replScriptFile);
					commandList.add(masterIP);
					if (useCredentials) {
						commandList.add("netuse");
						commandList.add(shareName);
						commandList.add(userName);
						commandList.add(password);
					} else {
						commandList.add("shareEnabled");
					}
					commandList.add(remoteInstallationDir);
					commandList.add(operation);
					commandList.add(replLog);
					commandList.add(dir);
					if (excludeDirList != null && excludeDirList.size() > 0) {
						commandList.add("/XD");
						commandList.addAll(excludeDirList);
					}
					if (excludeFileList != null && excludeFileList.size() > 0) {
						commandList.add("/XF");
						commandList.addAll(excludeFileList);
					}
				} else {
					commandList.add("sh"); //NO I18N
					commandList.add("replScriptFile"); //NO I18N
					//TODO: UNIX command to be written for replication.
				}

				ProcessBuilder pb = new ProcessBuilder(commandList);
				File file = new File(System.getProperty("server.home") + File.separator + "bin/");
				pb.directory(file);
				// Masking happens after start, so the script receives the real password and only
				// the logged list is masked.
				p = pb.start();
				//Should not print the password in the log.
				if (isWindows && useCredentials)
				{
					commandList.set(commandList.lastIndexOf(password), "password=*******");
				}
				LOGGER.log(Level.INFO, "Command to be executed {0} " + commandList);
				// stdout and stderr are drained on separate threads so that the script cannot
				// stall on a full pipe while waitFor blocks.
				ProcessWriter pw = new ProcessWriter( new BufferedReader( new InputStreamReader( p.getInputStream()) ),LOGGER);
				ProcessWriter pw1 = new ProcessWriter( new BufferedReader( new InputStreamReader( p.getErrorStream()) ),LOGGER);
				pw1.start();
				pw.start();
				// waitFor does not wait for the reader threads, so the last output lines may be
				// logged afterwards.
				p.waitFor();
				exitValue = p.exitValue();
			}
			catch (Exception exp)
			{
				this.replErrorHandler.handleError(new FOSException(FOSErrorCode.ERROR_FILE_REPLICATION, exp.getMessage()));
			}finally{
				// Ensures the child ends even when waitFor is interrupted, for example by
				// shutdownNow.
				if (p != null)
				{
					p.destroy();
				}      
			}

			LOGGER.log(Level.INFO, operation + "  task Completed for dir " + dir + " Process Return code :[ " + exitValue + " ] process Error code :[ " + onTakeOver + " ]");
			if(!isPPM){processErrorCode(operation,dir,exitValue,onTakeOver);}
		}

		/**
		 * Exit codes 8 to 15 are reported as warnings and 16 as a serious error; 0 to 7 and -1 are
		 * ignored. For example, 16 on a MIRROR run is reported but leaves isCopyReplSuccess
		 * unchanged, so only COPY failures count toward the email.
		 */
		private void processErrorCode(String operation, String dir, int exitValue, boolean onTakeOver)
		{
			if (exitValue > 7 && exitValue < 16) {
				this.replErrorHandler.handleReplicationError(exitValue, dir, "Warning: Some of the files or directories could not be copied. Refer Replicaiton log", onTakeOver);
			} else if (exitValue == 16) {
				if ("COPY".equals(operation)) {
					isCopyReplSuccess = false;
				}
				this.replErrorHandler.handleReplicationError(exitValue, dir, "Error:Serious error. Robocopy did not copy any files.", onTakeOver);
			}
		}

		/**
		 * Logs only the mirror maps.
		 */
		public void print_excludeMaps()
		{
			LOGGER.log(Level.INFO, mirror_excludeDirMap.toString());
			LOGGER.log(Level.INFO, mirror_excludeFileMap.toString());
			LOGGER.log(Level.INFO, mirrorDirMap.toString());
		}
	}

	/**
	 * Copies each line of one process stream into the logger at INFO level until the stream ends
	 * or reading throws.
	 */
	private class ProcessWriter extends Thread
	{
		BufferedReader br;
		Logger log = null;

		ProcessWriter(BufferedReader br, Logger fosLogger)
		{
			this.br = br;
			log = fosLogger;
		}

		@Override
		public void run()
		{
			String line = "";
			try {
				while ((line = br.readLine()) != null)
				{
					log.log(Level.INFO, line);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				log.log(Level.INFO, "ITOMFosFileReplicationHandler.ProcessWriter.run() : Error occurred.");
			}
		}
	}
}
