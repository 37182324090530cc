/*
 * Receives server startup failures from the framework and picks a recovery path from the error
 * code and database type. Database-start failures on PostgreSQL go through ordered checks for
 * missing or corrupt files, blocked startup and port conflicts. On MSSQL, a master key error may
 * be handled once. Module-load and server.xml failures have their own restore or restart attempts.
 * Most paths end in handleError, which either records failure details for uninstall uploads or,
 * for listed codes when checks are enabled, shows the maintenance page once. That one-time rule is
 * kept by handleErrorDone.
 */
package com.adventnet.me.opmanager.server.mfw;

import com.adventnet.me.metracker.MeTrackUninstallUploads;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.ServerFailureException;
import com.adventnet.mfw.ServerFailureHandler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.adventnet.start.checks.GeneralStartupHandler;
import com.adventnet.start.checks.MickeyErrorAndDBChecks;
import com.adventnet.start.checks.PgSqlPortHandler;
import com.adventnet.start.checks.PgsqlErrorHandler;
import com.adventnet.start.checks.StartUpFilesCheck;
import com.adventnet.start.checks.StartupCheckHandler;
import com.adventnet.start.opm.StartupFileConstants;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ServerFailureHandlerImpl} is the server handler class implementation used by Mickey Framework to handle server failures.
 * 
 */
public class ServerFailureHandlerImpl implements ServerFailureHandler {

	private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");// No I18N

	/**
	 * Becomes true only once the maintenance page is shown, after which handleError ignores all
	 * further failures.
	 */
	private boolean handleErrorDone = false;

	@Override
	public void handle(ServerFailureException sfe) {
		LOGGER.log(Level.INFO, " ServerFailureHandler.handle() :: Mickey Error Code :: " + sfe.getErrorCode()); // No I18N
		LOGGER.log(Level.INFO, " ServerFailureHandler.handle() :: Mickey Error msg :: " + sfe.getMessage() + " localized msg:" + sfe.getLocalizedMessage()); // No I18N
		// The empty error-file check on Windows runs first and on its own; after it, only the
		// first matching condition of the chain below applies.
		if (10001 == sfe.getErrorCode() && StartupHandlerUtil.getInstance().isPgsql()) {
			File psqlFile = null;
			if (StartupHandlerUtil.getInstance().isWindows() && (psqlFile = new File(StartupFileConstants.PGSQL_ERR_FILE)).exists() && psqlFile.length() == 0) {
				FileCorruptionHandler.getInstance().handleError(1020);
			}
			if (PgsqlErrorHandler.getInstance().isPgVersionFileMissing()) {
				LOGGER.log(Level.INFO, "ServerFailureHandler.handle() :: PG_VERSION file missing. So restoring the file from data folder and restarting..");
				FileCorruptionHandler.getInstance().handleError(1010);
				handleError(sfe);
			} else if (StartupHandlerUtil.getInstance().isWindows() && PgsqlErrorHandler.getInstance().getEventsCount() > 0) {
				LOGGER.log(Level.INFO, "ServerFailureHandler.handle() :: EventLogs seem to hold traces of PGSQL home directory. Antivirus seems to be blocking pgsql from starting...");
				handleError(sfe);
			} else if (PgsqlErrorHandler.getInstance().isPgConfFileMissing()) {
				LOGGER.log(Level.INFO, "ServerFailureHandler.handle() ::Restoring the missing postgresql.conf file from backup and restarting..");
				FileCorruptionHandler.getInstance().handleError(1011);
				handleError(sfe);
			} else if (PgSqlPortHandler.getInstance().isPgsqlPreChecksFailure(sfe)) {
				LOGGER.log(Level.INFO, " ServerFailureHandler.handle() :: Pgsql Port occupied.");
				PgSqlPortHandler.getInstance().handlePgsqlPort();
			} else {
				LOGGER.log(Level.INFO, " ServerFailureHandler.handle() :: Pgsql startup failed.");
				PgsqlErrorHandler.getInstance().parseCommandAndLogsOutput();
				handleError(sfe);
			}
		} else if (10001 == sfe.getErrorCode() && StartupHandlerUtil.getInstance().isMssql()) {
			MickeyErrorAndDBChecks handler = new MickeyErrorAndDBChecks(sfe);
			StartupHandlerUtil startupHandlerUtil = StartupHandlerUtil.getInstance();
			int errorCode = handler.getMSSQLFailureCode();
			LOGGER.log(Level.INFO, " ServerFailureHandler.handle() :: MSSQL Error Code :: " + errorCode); // No I18N
			// The special handling applies only to code 15313, only if this action is not yet
			// recorded, and only if the handler succeeds; every other case falls through to
			// handleError.
			if (errorCode == 15313 && !startupHandlerUtil.isActionAlreadyPerformed("HANDLED_MSSQL_FAILURE") && GeneralStartupHandler.getInstance().handleMSSQLMasterKeyError()) { // No I18N
				LOGGER.log(Level.INFO, " ServerFailureHandler.handle() :: MSSQL Master Key Issue occurred."); // No I18N
			} else {
				handleError(sfe);
			}
		} else if (1007 == sfe.getErrorCode()) {
			LOGGER.log(Level.INFO, " ServerFailureHandler.handle() :: SYMBOLICLINK_MISSING. Error :" + sfe.getLocalizedMessage());// No I18N
			ConsoleOut.println("Error ::" + sfe.getLocalizedMessage()); //No I18N
			// Code 1007 is not in getHandledErrors, so it gets its own maintenance path instead of
			// handleError.
			handleSymbolicLinkError(sfe);
		} else if (10002 == sfe.getErrorCode()) {
			StartupHandlerUtil startupHandlerUtil = StartupHandlerUtil.getInstance();
			// Restart is tried only when this marker is not yet recorded and handling succeeds;
			// otherwise the generic path runs.
			if (!startupHandlerUtil.isActionAlreadyPerformed("HANDLED_MODULE_FAILURE") && GeneralStartupHandler.getInstance().handleModuleLoadFailure()) {
				startupHandlerUtil.updateHandleErrorPropAndRestart("HANDLED_MODULE_FAILURE");
			} else {
				LOGGER.log(Level.INFO, "ServerFailureHandler.handle() :: Module failure handling skipped. [Either already handled or action task handling failed]"); // No I18N
				handleError(sfe);
			}
		} else if (10006 == sfe.getErrorCode()) {
			// A corrupted server.xml is restored without calling handleError; any other 10006
			// failure records its time and stack trace and then goes to handleError.
			if (FileCorruptionHandler.getInstance().isXmlFileCorrupted(FileConstants.SERVER_XML)) {
				LOGGER.log(Level.INFO, "ServerFailureHandler.handle() :: Server.xml have been corrupted inspite of recent backup. So restoring backup from server_xml_bkp/server.xml and restarting..");
				FileCorruptionHandler.getInstance().handleError(1000);
			} else {
				Properties prop = new Properties();
				// Stored with put as a Long, so Properties.getProperty returns null for this key
				// and only get reads it.
				prop.put("failureTime", System.currentTimeMillis());
				prop.setProperty("failureDetails", getErrorStackTrace(sfe) + "");
				MeTrackUninstallUploads.writeUninstallProps(prop, sfe.getMessage());
				handleError(sfe);
			}
		} else {
			handleError(sfe);
		}
	}

	/**
	 * Null input is ignored, and the page is shown only when startup checks are enabled.
	 */
	public void handleSymbolicLinkError(ServerFailureException sfe) {
		if (sfe == null) {
			return;
		}
		if (StartupHandlerUtil.getInstance().isChecksEnabled()) {
			StartupHandlerUtil.getInstance().setHoldOn(true);
			StartUpFilesCheck handler = new StartUpFilesCheck(sfe);
			StartupCheckHandler.getInstance().showMaintanenceModePage(handler);
		}
	}

	/**
	 * Synchronized together with handleErrorDone, so concurrent failures show at most one
	 * maintenance page.
	 */
	public synchronized void handleError(ServerFailureException sfe) {
		if (!handleErrorDone) {
			if (sfe == null) {
				return;
			}
			List<Integer> errors = getHandledErrors();
			// An unlisted code, or checks being disabled, only records failure props and leaves
			// handleErrorDone false; e.g. 10002 with checks on goes on to the page, while 1007
			// only records props.
			if ((!StartupHandlerUtil.getInstance().isChecksEnabled() || !errors.contains(sfe.getErrorCode()))) {
				Properties prop = new Properties();
				prop.put("failureTime", System.currentTimeMillis());
				prop.setProperty("failureDetails", getErrorStackTrace(sfe) + "");
				MeTrackUninstallUploads.writeUninstallProps(prop, sfe.getMessage());
				return;
			}
			handleErrorDone = true;
			StartupHandlerUtil.getInstance().setMickeyFailure(true);
			// Only code 10001 counts as a database connection failure.
			StartupHandlerUtil.getInstance().setDBConnectionFailure(sfe.getErrorCode() == 10001);
			StartupHandlerUtil.getInstance().setHoldOn(true);
			MickeyErrorAndDBChecks handler = new MickeyErrorAndDBChecks(sfe);
			StartupCheckHandler.getInstance().showMaintanenceModePage(handler);
		}
	}

	/**
	 * Builds a new list of eight codes on each call; contains compares the boxed error code by
	 * value.
	 */
	private List<Integer> getHandledErrors() {
		List<Integer> handledErrors = new ArrayList<Integer>();
		handledErrors.add(10005);
		handledErrors.add(10001);
		handledErrors.add(10002);
		handledErrors.add(10006);
		handledErrors.add(10004);
		handledErrors.add(9002);
		handledErrors.add(19000);
		handledErrors.add(5050);
		return handledErrors;
	}

	// Returns the full stack trace of the failure as text
	private String getErrorStackTrace(ServerFailureException sfe) {
		// Falls back to the plain message if printing the trace fails.
		String error = sfe.getMessage();
		try {
			StringWriter sw = new StringWriter();
			sfe.printStackTrace(new PrintWriter(sw));
			error = sw.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return error;
	}
}
