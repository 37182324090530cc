/*
 * Downloads the APM plugin installer in the background, verifies its SHA-256 checksum, checks disk
 * space and ports, then runs a silent install, pushing progress to administrators over web
 * sockets. One shared instance holds the current status, the last error code and message, and the
 * user and host that started the run. Status is also kept in a single-row table, so a later run or
 * restart can read it back lazily. initiate sets a static in-progress flag under a class lock and
 * hands off to downloadAndInstall on a pool thread, which clears the flag in its finally block.
 */
package com.adventnet.me.appmanager.install;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.appmanager.install.APMPluginConstants.EDITIONS;
import com.adventnet.me.appmanager.install.APMPluginConstants.STATUS;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.server.pns.PNSProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramSocket;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.InterruptedByTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class DownloadAndInstallAPMPlugin {
	/**
	 * Last failure, set by the async task's catch blocks in initiate or restored from the status
	 * table's COMMENTS by getInstallationStatus.
	 */
	private int errorCode;	
	private String errorMessage;
	/**
	 * Null means not loaded yet: getInstallationStatus fills it from the table on first read, and
	 * updateStatus sets it before writing to the table.
	 */
	private STATUS installationStatus= null;
	/**
	 * Filled by setAuditData, or read back lazily from the AUDIT_DATA column by the getters when
	 * still null.
	 */
	private String triggeredUserName = null;
	private String triggeredHostIp = null;
	/**
	 * Volatile so that when the pool thread clears the flag in downloadAndInstall's finally block,
	 * a later initiate on another thread sees it.
	 */
	private static volatile boolean installationInProgress = false;
	public static boolean isOpmShutdownDuringApmInstallation = false;
	
	private DownloadAndInstallAPMPlugin() {
		
	}
	private static DownloadAndInstallAPMPlugin installation = null;
	
	/**
	 * Creates the instance on first call; initiate's async task and every caller then read and
	 * write the same fields.
	 */
	public static DownloadAndInstallAPMPlugin getInstance() {
		if (installation == null) {
			installation = new DownloadAndInstallAPMPlugin();
		}
		return installation;
	}
	
	/**
	 * Returns once the task is scheduled; the outcome is reported only through status, GUI pushes
	 * and notifications. It throws 5292 when the plugin is already installed and 5286 when a run
	 * is already in progress.
	 */
	public void initiate(JSONObject auditData) throws APMPluginInstallerException,Exception{

		OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.initiate() | At entry point | installationInProgress : " + installationInProgress);
		
		// The flag is checked and set under a class-level lock, so only one of two racing calls
		// can pass the check.
		synchronized (DownloadAndInstallAPMPlugin.class) {
		if (!installationInProgress){
			if (CommonUtil.isAppManagerInstalled()) {
				OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.initiate() | APM Plugin already installed");
				throw new APMPluginInstallerException(5292,
						NmsUtil.GetString("apm.silent.installation.already.found"));
			}
			installationInProgress = true;
			OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.initiate() | Asynchronously starting the silent download and install | Updated the status of installationInProgress");
			// runAsync with no executor runs on the common ForkJoinPool, so the caller never waits
			// for the download or the install.
			CompletableFuture.runAsync(() -> {
				try {
					if (auditData != null) {
						try {
							setAuditData(auditData);
						} catch (RuntimeException e) {
							// The flag is cleared here because downloadAndInstall, whose finally
							// block normally clears it, is never reached. The rethrown exception
							// then falls into the generic catch below and is reported as 5000.
							installationInProgress = false;
							throw e;
						}
					}
					downloadAndInstall();
				} catch (APMPluginInstallerException e) {
					// Known failures keep the code and message that downloadAndInstall chose; that
					// method has usually written the status to the table already.
					errorCode=e.getErrorCode();
					errorMessage=e.getMessage();
					sendUpdateToGUI();
					generateNotification(errorMessage);
				} catch(Exception e) {
					e.printStackTrace();
					// The status is set in memory only, not through updateStatus, so the table
					// keeps whatever status was last written.
					installationStatus=STATUS.ERROR;
					errorCode = 5000;
					errorMessage= NmsUtil.GetString("webclient.general.unknownerror")+ 
									NmsUtil.GetString("apm.silent.download.compatibility.page.redirection");
					sendUpdateToGUI();
					generateNotification(errorMessage);
				}

			});
		}
		else {
			throw new APMPluginInstallerException(5286,NmsUtil.GetString("apm.silent.installation.already.inprogress"));
		}
		}
	}
	
	/**
	 * On a resume, when the last known status is a prerequisite check, the installer already in
	 * the plugin folder is reused if its checksum still matches; otherwise it is downloaded again.
	 * Then ports are chosen, the installer runs, and the plugin folder is emptied. Failures become
	 * codes: 5287 for network or download errors, 5288 for an HTTPS hostname error, 5289 for
	 * access denied, 5290 for installer failure, and 5291 for a bad checksum.
	 */
	private synchronized void downloadAndInstall() throws APMPluginInstallerException,Exception{
		File installer = null;
		try {
			// Example: after a restart the table row says PREREQUISITE_CHECK_FAILED,
			// getInstallationStatus loads it, and the download step is skipped when the file is
			// still valid.
			if ((getInstallationStatus() == STATUS.PREREQUISITE_CHECK_FAILED) || getInstallationStatus() == STATUS.CHECKING_PREREQUISITES) {
				updateStatus(STATUS.CHECKING_PREREQUISITES,"File availability check started");
				sendUpdateToGUI();
				OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.downloadAndInstall() | Download already completed | Proceeding to get file paths");
				installer = getDownloadedFile();
			}
			// Also reached when getDownloadedFile returns null because the file was missing or
			// failed its checksum and was deleted.
			if (installer == null) {
				OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.downloadAndInstall() | Initiating download process by calling SilentDownload.download()");
				updateStatus(STATUS.DOWNLOAD_INPROGRESS,"Download started at "+ new Date(System.currentTimeMillis())) ;
				sendUpdateToGUI();
				installer = SilentDownload.download(EDITIONS.PROFESSIONAL);
				Properties auditProps = new Properties();
				auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.apmplugin.checksum")+"");
				auditProps.put("USERNAME", Objects.toString(getInstance().getTriggereduserName(), ""));
				auditProps.put("CLIENTADDRESS", Objects.toString(getInstance().getTrigggeredHostAddrr(), ""));
				String checksumFromDB =  SilentDownload.getChecksumValue();
				OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.downloadAndInstall() | Checksum value from database is non null : " + (checksumFromDB !=null));
				
				// A missing stored checksum counts as a failure, so an unverified file is never
				// installed. validateCheckSum reads the stored value again itself.
				if ((checksumFromDB == null) || (!validateCheckSum(installer))) {
					getInstance().updateStatus(APMPluginConstants.STATUS.DOWNLOAD_ERROR, "Checksum mismatch");
					try {
						// The file is deleted only when its canonical path starts with the plugin
						// folder's canonical path.
						if(installer.getCanonicalPath().startsWith(new File(APMPluginConstants.PLUGIN_CONF_FOLDER_PATH).getCanonicalPath())) {
							installer.delete();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.checksum.failure"));
					auditProps.put("LEVEL", 1);
					AuditUtil.getInstance().auditEntry(auditProps);
					throw new APMPluginInstallerException(5291,
							NmsUtil.GetString("apm.silent.download.security.error"));
				}
				
				auditProps.put("TIME", System.currentTimeMillis()+"");
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.checksum.success"));
				auditProps.put("LEVEL", 3);
				AuditUtil.getInstance().auditEntry(auditProps);
				
				OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.downloadAndInstall() | Donwload completed | Checksum verification done | Checking port availability");
			}
			// The PROFESSIONAL edition is used here and in the download call above, so the two
			// match.
			SilentInstallation install = new SilentInstallation(EDITIONS.PROFESSIONAL);
			
			updateStatus(STATUS.CHECKING_PREREQUISITES,"Prerequisite check started at "+ new Date(System.currentTimeMillis())) ;
			sendUpdateToGUI();
			checkPrerequisites(install);
			
			OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.downloadAndInstall() | Proceeding to silently install APM Plugin");
			updateStatus(STATUS.INSTALLATION_INPROGRESS,"Silent installation started at "+ new Date(System.currentTimeMillis())) ;
			sendUpdateToGUI();
			install.silentInstall(installer.getCanonicalPath());
			String pluginConfFolder = new File(APMPluginConstants.PLUGIN_CONF_FOLDER_PATH).getCanonicalPath();
			OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.downloadAndInstall() | Going to clean up the files under " + pluginConfFolder);
			// The folder is emptied only when its canonical path starts with server.home. A
			// failure to clean up is logged and does not fail the install.
			if (pluginConfFolder.startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
				try {
					FileUtils.cleanDirectory(new File(pluginConfFolder));
				} catch(Exception e) {
					e.printStackTrace();
					OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.downloadAndInstall() | Failed to remove the files under " +pluginConfFolder + " due to " + e.getMessage());
				}
			}
			
			// This notification is the only success signal this method sends; no final status is
			// written here.
			generateNotification(NmsUtil.GetString("apm.silent.installation.success.message"));
			
		} catch (SSLException | MalformedURLException | ProtocolException | InterruptedIOException | UnknownHostException | InterruptedByTimeoutException | SocketException iioe) {
			OpManagerLogger.printErr(1, "Exception while downloading APM Plugin installation data ", iioe);
			// The message adds the manual download link, wrapped in single quotes and passed as a
			// MessageFormat argument, when SilentDownload.downloadUrl is known. Otherwise it adds
			// the compatibility page hint.
			String errorMessage = NmsUtil.GetString("apm.silent.download.connection.error")
					+
					(
							SilentDownload.downloadUrl == null ?
							NmsUtil.GetString("apm.silent.download.compatibility.page.redirection")
							:
								MessageFormat.format(NmsUtil.GetString("apm.silent.manual.download.message"),
										new StringBuffer("'").append(SilentDownload.downloadUrl).append("'").toString())						
							);
			
			updateStatus(STATUS.DOWNLOAD_ERROR, errorMessage) ;
			throw new APMPluginInstallerException(5287,errorMessage);
		} catch(FileNotFoundException fnf) {
			cleanupErrorInstallation();
			OpManagerLogger.printErr(1, "Exception during file operations in APM Plugin silent installation ", fnf);
			String errorMessage = NmsUtil.GetString("apm.silent.file.access.denied")
					+
					(
					SilentDownload.downloadUrl == null ?
					NmsUtil.GetString("apm.silent.download.compatibility.page.redirection")
					:
						MessageFormat.format(NmsUtil.GetString("apm.silent.manual.download.message"),
								new StringBuffer("'").append(SilentDownload.downloadUrl).append("'").toString())						
					);
			
			updateStatus(STATUS.DOWNLOAD_ERROR, errorMessage);
			if (fnf.getMessage().contains("Access is denied")) {
				throw new APMPluginInstallerException(5289,errorMessage);
			} else {
				throw fnf;
			}	
		}  catch (IOException ioe) {
			cleanupErrorInstallation();
			OpManagerLogger.printErr(1, "IOException during silent download and install process", ioe);
			String errorMessage = null;
			// The null check guards against IOExceptions that carry no message before matching the
			// hostname text.
			if(ioe.getMessage() != null && ioe.getMessage().contains("HTTPS hostname wrong:")){
				errorMessage = NmsUtil.GetString("apm.silent.download.connection.error")
						+
						(
						SilentDownload.downloadUrl == null ?
						NmsUtil.GetString("apm.silent.download.compatibility.page.redirection")
						:
							MessageFormat.format(NmsUtil.GetString("apm.silent.manual.download.message"),
									new StringBuffer("'").append(SilentDownload.downloadUrl).append("'").toString())						
						);
				updateStatus(STATUS.DOWNLOAD_ERROR, errorMessage) ;
				throw new APMPluginInstallerException(5288,errorMessage);
			}
			else if(installationStatus == STATUS.DOWNLOAD_INPROGRESS) { //Download process not completed and exception being thrown
				errorMessage = NmsUtil.GetString("apm.silent.download.connection.error")
						+
						(
						SilentDownload.downloadUrl == null ?
						NmsUtil.GetString("apm.silent.download.compatibility.page.redirection")
						:
							MessageFormat.format(NmsUtil.GetString("apm.silent.manual.download.message"),
									new StringBuffer("'").append(SilentDownload.downloadUrl).append("'").toString())						
						);
				updateStatus(STATUS.DOWNLOAD_ERROR, errorMessage) ;
				throw new APMPluginInstallerException(5287,errorMessage);
			}else {
				//Exception thrown by installing exe
				String exePath = installer.getCanonicalPath();
				
				// Example: exePath "/srv/app/conf/Plugin.bin" fills {0} with "Plugin.bin" and {1}
				// with "/srv/app/conf", so the message can point the user at the file to run by
				// hand.
				errorMessage = MessageFormat.format(NmsUtil.GetString("apm.silent.installation.failed.message")
						+
						NmsUtil.GetString("apm.silent.installation.binary.location.message"), 
						exePath.substring(exePath.lastIndexOf(File.separator)+1), exePath.substring(0, exePath.lastIndexOf(File.separator)));
				updateStatus(STATUS.INSTALLATION_ERROR, errorMessage) ;
				throw new APMPluginInstallerException(5290,errorMessage);
			}
		} catch(APMPluginInstallerException ape) {
			cleanupErrorInstallation();
			throw ape;
		} catch(Exception e) {
			cleanupErrorInstallation();
			throw e;
		} finally {
			// Runs on success and on every failure, so a new initiate call can start afterwards.
			installationInProgress = false;
		}
	}
	
	/**
	 * Ports are picked on the fly and not reserved. Each failure stores PREREQUISITE_CHECK_FAILED
	 * with code 5293, which lets the next run reuse the downloaded file.
	 */
	private void checkPrerequisites(SilentInstallation install) throws APMPluginInstallerException,NoSuchAlgorithmException,IOException {
		if (isDiskSpaceLow()) {
			String errorMessage =  NmsUtil.GetString("apm.silent.installation.no.diskspace.message");
			 updateStatus(STATUS.PREREQUISITE_CHECK_FAILED, errorMessage) ;
			throw new APMPluginInstallerException(5293,errorMessage);
		}
		int port = 9090;
		int tryCount = 1;
		// Ten candidates are tried, 9090 through 9099. Example: if 9090 to 9098 are busy, the loop
		// stops at 9099 with tryCount 10, and 9099 is used. If all ten are busy, tryCount reaches
		// 11 and the check fails; the probe of 9100 is made but ignored.
		while (isPortOccupied(port) && tryCount<=10) {
			port +=1;
			tryCount++;
		}
		if (tryCount != 11 ) {
			install.setWebServerPort(port);
		} else {
			String errorMessage =  NmsUtil.GetString("apm.silent.installation.webport.occupied.message");
			 updateStatus(STATUS.PREREQUISITE_CHECK_FAILED, errorMessage) ;
			throw new APMPluginInstallerException(5293,errorMessage);
		}
		
		// SSL candidates are 8443 through 8452, counted the same way; this range does not overlap
		// the web range.
		port = 8443;
		tryCount = 1;
		while (isPortOccupied(port) && tryCount<=10) {
			port +=1;
			tryCount++;
		}
		if (tryCount != 11 ) {
			install.setSslPort(port);
		} else {
			String errorMessage =  NmsUtil.GetString("apm.silent.installation.sslport.occupied.message");
			 updateStatus(STATUS.PREREQUISITE_CHECK_FAILED, errorMessage) ;
			throw new APMPluginInstallerException(5293,errorMessage);
		}
	}
	
	/**
	 * A port counts as occupied if binding either a TCP server socket or a UDP socket to it fails.
	 * Both sockets are closed at once, so the probe leaves the port free.
	 */
	private boolean isPortOccupied(int port) {
		try (ServerSocket ss = new ServerSocket(port)){ 
			ss.close();
		} catch (IOException e) {
			 return true;
		}
		try (DatagramSocket ss = new DatagramSocket(port)) {
			ss.close();
		} catch (IOException e) {
            return true;
        }
		return false;
	}
	
	/**
	 * Deletes the whole APM home folder recursively. Errors are only logged, so callers carry on
	 * either way.
	 */
	public void cleanupErrorInstallation() {
		try {
			FileUtils.deleteDirectory(new File(CommonUtil.APM_HOME));
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "Exception while removing AppManager folder", e);
		}
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	//read from db initially and write as you go
	public STATUS getInstallationStatus() throws Exception{
		// Only the first call reads the table, taking the first row. It restores code 5293 for a
		// failed prerequisite check, and 5290 for an install error or a shutdown during install,
		// with the message from COMMENTS. An empty table leaves the status null, and an unknown
		// STATUS text makes valueOf throw.
		if(installationStatus == null) {
			SelectQuery sq = new SelectQueryImpl(new Table("APMPluginSilentInstallationStatus"));
			sq.addSelectColumn(new Column("APMPluginSilentInstallationStatus", "*"));
	        DataObject dObject = DataAccess.get(sq);
	         if(!dObject.isEmpty()) {
	        	Row row = dObject.getRow("APMPluginSilentInstallationStatus");
				installationStatus = STATUS.valueOf((String) row.get("STATUS"));
				if(installationStatus == STATUS.PREREQUISITE_CHECK_FAILED) {
					errorCode = 5293;
					errorMessage = (String) row.get("COMMENTS");
				} else if (installationStatus == STATUS.INSTALLATION_ERROR || installationStatus == STATUS.OPM_SHUTDOWN_DURING_INSTALLATION) {
					errorCode = 5290;
					errorMessage = (String) row.get("COMMENTS");
				}
	        }
		}
		return this.installationStatus;
	}
	
	/**
	 * Sent only to web socket sessions whose HTTP session userId belongs to an administrator. Any
	 * exception, such as a session with no httpSession attribute, ends the loop for the rest and
	 * is only logged.
	 */
	public static void generateNotification(String message) {
		try {
			OpManagerLogger.printLog(1, "Going to generate silent installation completed notification for the users");
			Properties props = new Properties();
			props.setProperty("message", message);
			JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(props);
    		JSONObject notifObj = new JSONObject();
    		notifObj.put("showWebSocketMessage", dataObj);
    		for (Object session : PNSProvider.getAllSessions().values()) {
            	Session webSocketSession = (Session) session;
                HttpSession httpSession = (HttpSession) (webSocketSession.getUserProperties()).get("httpSession");
                String sessionUserId = (String)httpSession.getAttribute("userId");
                if(sessionUserId != null && UserUtil.getInstance().isAdministratorUser(Long.parseLong(sessionUserId))) {
                	PNSProvider.sendToSession(webSocketSession, notifObj.toString());
                }
            }
			OpManagerLogger.printLog(1, "Generating silent installation completed notification for the users is successful");
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "Exception occurred while generating notification", e);
		}
	}
	
	/**
	 * The payload carries no status value; it only tells the same administrator sessions that the
	 * status changed. Errors are printed and not thrown.
	 */
	public static void sendUpdateToGUI() {
		try {
			JSONObject notifObj = new JSONObject();
			notifObj.put("silentAPMInstallStatus", "");
			for (Object session : PNSProvider.getAllSessions().values()) {
				HttpSession httpSession = (HttpSession) (((Session) session).getUserProperties()).get("httpSession");
	            String sessionUserId = (String)httpSession.getAttribute("userId");
	            if(sessionUserId != null && UserUtil.getInstance().isAdministratorUser(Long.parseLong(sessionUserId))) {
	            	PNSProvider.sendToSession((Session) session, notifObj.toString());
	            }
	        }
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The field is set before the database write, so the in-memory status changes even when the
	 * write fails. A status with no statusMap entry fails on unboxing and is caught like any other
	 * error.
	 */
	public void updateStatus(STATUS status,String comments) {
		try {
			installationStatus = status;
			int statusId = APMPluginConstants.statusMap.get(status);
			if(statusId == APMPluginConstants.statusMap.get(STATUS.YET_TO_START) || statusId == APMPluginConstants.statusMap.get(STATUS.DOWNLOAD_ERROR)) {
				// YET_TO_START and DOWNLOAD_ERROR replace the row, which also drops AUDIT_DATA;
				// later lazy reads of the triggering user then return null. Here the enum itself
				// is stored in STATUS, while the update path stores its text.
				DataAccess.delete("APMPluginSilentInstallationStatus", (Criteria) null); //clearing the table for cleaning the older data and starting fresh
				Row r = new Row("APMPluginSilentInstallationStatus");
				r.set("STATUS_ID", statusId);
				r.set("STATUS", status);
				if(comments != null) {
					r.set("COMMENTS", comments);
				}
				DataObject obj = DataAccess.constructDataObject();
				obj.addRow(r);
				DataAccess.add(obj);
			}else {
				// Every other status updates all rows in place; on an empty table nothing is
				// written.
				UpdateQuery updateQuery = new UpdateQueryImpl("APMPluginSilentInstallationStatus");
				updateQuery.setUpdateColumn("STATUS_ID", statusId);
				updateQuery.setUpdateColumn("STATUS", status.toString());
				updateQuery.setUpdateColumn("COMMENTS", comments);
				DataAccess.update(updateQuery);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The name gets "_64bit" when the JVM reports a 64-bit data model, and ".exe" on Windows or
	 * ".bin" elsewhere. Example: a 64-bit Linux JVM gives "..._64bit.bin". findFile uses it as a
	 * regex, where the dot matches any character.
	 */
	private File getDownloadedFile() {
		return findFile(APMPluginConstants.PLUGIN_CONF_FOLDER_PATH, "CalvoDex_OpManager_APM_PlugIn" + (System.getProperty("sun.arch.data.model").equals("64")? "_64bit" : "") + 
				(CommonUtil.isWindows? ".exe" : ".bin" )); 
								
	}
	
	/**
	 * Walks the folder recursively and matches the regex anywhere in each full path string, taking
	 * the first match in walk order. A file whose checksum fails is deleted and null is returned,
	 * which makes the caller download again. Any exception, such as a missing folder, is printed
	 * and also gives null.
	 */
	private File findFile(String path, String fileRegex) {
		try {
			Properties auditProps = new Properties();
			auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.apmplugin.find.downloaded.file")+"");
			auditProps.put("USERNAME", Objects.toString(getInstance().getTriggereduserName(), ""));
			auditProps.put("CLIENTADDRESS", Objects.toString(getInstance().getTrigggeredHostAddrr(), ""));			
			Pattern pattern = Pattern.compile(fileRegex);
			OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.findFile() | Path to find: " + path + 
					" | Regex to search : " +
					fileRegex);
			List<String> file = Files.walk(Paths.get(path))
		    .map(p -> p.toString())
		    .filter(f -> pattern.matcher(f).find())
		    .collect(Collectors.toList());
		    OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.findFile() | List of files : " + file.toString());
		    if(file.size() > 0) {
				auditProps.put("TIME", System.currentTimeMillis()+"");
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.find.downloaded.file.success"));
				auditProps.put("LEVEL", 3);
				AuditUtil.getInstance().auditEntry(auditProps);
		    	File installer = new File(file.get(0));
		    	String checksumFromDB =  SilentDownload.getChecksumValue();
		    	OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.downloadAndInstall() | Checksum value from database is non null : " + (checksumFromDB !=null));
		    	// The same audit properties are reused, with the operation switched so the
		    	// checksum result is audited separately from the file search.
		    	auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.apmplugin.checksum")+"");
				if (checksumFromDB !=null && validateCheckSum(installer)) {
					OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.findFile() | Check sum validation passed | Going to audit");
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.checksum.success"));
					auditProps.put("LEVEL", 3);
					AuditUtil.getInstance().auditEntry(auditProps);
					return installer;
				} else {
					OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.findFile() | Check sum validation failed | Deleting the installer found");
					try {
						installer.delete();
					} catch(Exception e) {
						e.printStackTrace();
					}
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.checksum.failure"));
					auditProps.put("LEVEL", 1);
					AuditUtil.getInstance().auditEntry(auditProps);
					return null;
				}
		    }
		    auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.find.downloaded.file.failure"));
			auditProps.put("LEVEL", 1);
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Compares with exact equals, so case matters: the computed hex is lowercase. Callers check
	 * that the stored value is not null first, since equals is called on it.
	 */
	private boolean validateCheckSum(File installer) throws NoSuchAlgorithmException, IOException { 	

		String checkSumOfDownloadedFile = getFileChecksum(installer);
		String correctCheckSumValue = SilentDownload.getChecksumValue();
		boolean isChecksumMatched = correctCheckSumValue.equals(checkSumOfDownloadedFile);
		if(!isChecksumMatched) {
			OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.downloadAndInstall() | Checksum value calculated : " + checkSumOfDownloadedFile + " | Correct checksum value : " + correctCheckSumValue);
		}
		return isChecksumMatched;
	}
	
	private String getFileChecksum(File installer) throws NoSuchAlgorithmException, IOException {
		    FileInputStream fis = null;
		    StringBuilder checkSum = new StringBuilder();
	        try {
	        	MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
	        	fis = new FileInputStream(installer);
	        	// The file is streamed in 1024-byte chunks, so a large installer is never held in
	        	// memory at once.
	        	byte[] byteArray = new byte[1024];
		        int bytesCount = 0;
		        while ((bytesCount = fis.read(byteArray)) != -1) {
		        	sha256Digest.update(byteArray, 0, bytesCount);
		        }
		        byte[] bytes = sha256Digest.digest();
		        for(int i=0;i< bytes.length ;i++){
		        	// Adding 0x100 forces three hex digits, and dropping the first keeps two.
		        	// Example: byte 0x0a gives 10 + 256 = 266, which is "10a" and becomes "0a"; a
		        	// negative byte is masked to 0 to 255 first.
		        	checkSum.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
                }
	        } catch ( NoSuchAlgorithmException | IOException e) {
				// Rethrown unchanged; the catch exists only so that the finally block closes the
				// stream.
				throw  e;
			} finally {
	            try{
	                if(fis !=null)
	                    fis.close();
	            }
	            catch( Exception e){
	            }
			}
        return checkSum.toString();
   }
	
	/**
	 * getString throws if USERNAME or HOSTADDRESS is missing; initiate handles that. The JSON is
	 * also saved to AUDIT_DATA on the existing row, and nothing is saved when the table is empty.
	 */
	private void setAuditData(JSONObject auditData) {
		triggeredUserName = auditData.getString("USERNAME");
		triggeredHostIp = auditData.getString("HOSTADDRESS");
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("APMPluginSilentInstallationStatus");
			updateQuery.setUpdateColumn("AUDIT_DATA", auditData.toString());
			DataAccess.update(updateQuery);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the first row's AUDIT_DATA when the field is empty. A missing row, column or key is
	 * printed and gives null, which callers turn into an empty string.
	 */
	public String getTriggereduserName() {
		if(triggeredUserName == null) {
			try {
				SelectQuery sq = new SelectQueryImpl(new Table("APMPluginSilentInstallationStatus"));
				sq.addSelectColumn(new Column("APMPluginSilentInstallationStatus", "*"));
		        DataObject dObject = DataAccess.get(sq);
		         if(!dObject.isEmpty()) {
		        	Row row = dObject.getRow("APMPluginSilentInstallationStatus");
		        	JSONObject auditData = new JSONObject((String)row.get("AUDIT_DATA"));
		        	triggeredUserName = auditData.getString("USERNAME");
		         }
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return triggeredUserName;
	}
	
	 /**
	  * Same lazy lookup as getTriggereduserName, but for the host address.
	  */
	 public String getTrigggeredHostAddrr() {
		 if(triggeredHostIp == null) {
			 try {
					SelectQuery sq = new SelectQueryImpl(new Table("APMPluginSilentInstallationStatus"));
					sq.addSelectColumn(new Column("APMPluginSilentInstallationStatus", "*"));
			        DataObject dObject = DataAccess.get(sq);
			         if(!dObject.isEmpty()) {
			        	Row row = dObject.getRow("APMPluginSilentInstallationStatus");
			        	JSONObject auditData = new JSONObject((String)row.get("AUDIT_DATA"));
			        	triggeredHostIp = auditData.getString("HOSTADDRESS");
			         }
				}catch(Exception e) {
					e.printStackTrace();
				}
		 }
		 return triggeredHostIp;
	 }
	 
	 
	/**
	 * On Windows the check looks at the root of the server folder's drive; elsewhere it looks at
	 * the server folder's real path. Any failure, such as an unresolvable path, returns false, so
	 * the install is not blocked.
	 */
	private boolean isDiskSpaceLow() {
		 try {			
			 boolean isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
			 String serverDir = PureUtils.rootDir;
			 if (isWindows) {
					serverDir = Paths.get(serverDir).toRealPath().getRoot().toString();
				} else {
					serverDir = Paths.get(serverDir).toRealPath().toString();
			 }
			 File drive = new File(serverDir);	
			 // 1024 * 1024 * 1024 = 1,073,741,824 bytes (1 GiB), which still fits in an int before
			 // the cast.
			 long minFreeSpaceRequired = (long) (1024 * 1024 * 1024);
			 OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.isDiskSpaceLow() :: "+(drive.getUsableSpace() < minFreeSpaceRequired)+" Drive free space  :: "+drive.getUsableSpace()+" :: Min free space required  :: "+minFreeSpaceRequired);
			 return drive.getUsableSpace() < minFreeSpaceRequired ;
		 } catch (Exception e) {
			OpManagerLogger.printLog(1, "DownloadAndInstallAPMPlugin.isDiskSpaceLow() :: Unable to calculate Free disk space");
		 }	
		return false ;
	 }
}
