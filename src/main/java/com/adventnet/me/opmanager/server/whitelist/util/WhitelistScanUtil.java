/*
 * Walks the server directory tree, hashing files with tracked extensions, and checks them against
 * stored whitelists. Files whose SHA-256 differs from a default entry are marked tampered; unknown
 * files, or files whose checksum differs from a custom entry, are marked blacklisted.
 * updateVariables must run first: it loads the four maps from WhitelistDao, reads the base
 * directory from the server.dir property and resets the result lists. scanForBlackListFiles then
 * runs scanDirectory, hands both lists to BlacklistedFiles, raises or clears alarms and pushes a
 * status code to open websocket sessions. clearVariables empties the maps afterwards.
 */
package com.adventnet.me.opmanager.server.whitelist.util;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.whitelist.constants.WhitelistConstants;
import com.adventnet.me.opmanager.server.whitelist.dao.WhitelistDao;
import com.adventnet.me.opmanager.server.whitelist.model.FileIntegrityDetailsModel;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.pns.PNSProvider;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.Session;

import org.json.JSONObject;

public class WhitelistScanUtil {

	private static WhitelistScanUtil handle = null;

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static WhitelistScanUtil getInstance() {
		if (handle == null) {
			synchronized (WhitelistScanUtil.class) {
				handle = new WhitelistScanUtil();
			}
		}
		return handle;
	}

	/**
	 * Keys include the leading dot, because lookups use substring(extIndex), which keeps it:
	 * "Report.jsp" is looked up as ".jsp".
	 */
	private Map<String, String> extensions = new HashMap<String, String>();
	/**
	 * Maps a path relative to baseDirectory to its expected checksum. A mismatch for one of these
	 * files adds it to tamperedFiles.
	 */
	private Map<String, String> defaultFiles = new HashMap<String, String>();
	/**
	 * Same key form as defaultFiles, but a checksum mismatch here is reported as blacklisted
	 * rather than tampered.
	 */
	private Map<String, String> customFiles = new HashMap<String, String>();
	/**
	 * Paths here are skipped only when they are not also in defaultFiles.
	 */
	private Map<String, String> excludedFiles = new HashMap<String, String>();
	/**
	 * Static result lists, replaced by updateVariables and filled by scanDirectory.
	 */
	private static List<FileIntegrityDetailsModel> blackListedFiles = new ArrayList<FileIntegrityDetailsModel>();
	private static List<FileIntegrityDetailsModel> tamperedFiles = new ArrayList<FileIntegrityDetailsModel>();
	/**
	 * Every relative key is made by cutting this prefix off an absolute path.
	 */
	private static String baseDirectory = null;

	/**
	 * Must run before any scan: with baseDirectory still null, the startsWith call in
	 * scanDirectory throws a NullPointerException.
	 */
	public void updateVariables() throws Exception {
		extensions = WhitelistDao.getInstance().getWhitelistedExtensionsMap();
		defaultFiles = WhitelistDao.getInstance().getDefaultWhitelistedFilesMap();
		customFiles = WhitelistDao.getInstance().getCustomFilesMap("Whitelisted");
		excludedFiles = WhitelistDao.getInstance().getCustomFilesMap("Excluded");
		baseDirectory = System.getProperty("server.dir");
		// New lists are created so that entries from a previous scan are not reported again.
		blackListedFiles = new ArrayList<FileIntegrityDetailsModel>();
		tamperedFiles = new ArrayList<FileIntegrityDetailsModel>();
	}

	/**
	 * When isScanNow is false, alarms are updated and a push is sent only if something was found.
	 * When it is true, a push is always sent, with 2600 if anything was found and 2601 if not.
	 */
	public void scanForBlackListFiles(Boolean isScanNow) throws Exception {
		try {

			// The lists must be filled before they are handed to BlacklistedFiles below.
			scanDirectory(baseDirectory); // Calls Main function to scan for
											// blacklisted files

			BlacklistedFiles.getInstance().addBlackList(blackListedFiles);
			BlacklistedFiles.getInstance().addTamperedFilesList(tamperedFiles);

			BlacklistedFiles.setLastScanTime(System.currentTimeMillis());
			if (isScanNow == false) {
				JSONObject object = new JSONObject();
				JSONObject innerJson = new JSONObject();
				
				// Existing alarms are read so that a clear event goes out only when that entity is
				// currently critical. If nothing was found and no critical alarm exists, no event
				// is sent.
				Alert externalFilesAlert = FaultMgr.alertapi.getAlert("localhost_FILEINTEGRITY_BLACKLISTED");
				Alert productFilesAlert = FaultMgr.alertapi.getAlert("localhost_FILEINTEGRITY_TAMPERED");

				if (blackListedFiles.size() > 0) {
					generateFileIntegrityEvents(OpManagerUtil.getInstance().getCriticalSeverity(), "localhost_FILEINTEGRITY_BLACKLISTED", NmsUtil.GetString("webclient.security.fileintegrity") + " : " + NmsUtil.GetString("webclient.security.fileintegrity.blacklistedfound"), "FILEINTEGRITY_EXTERNALFILES");
				} else if (externalFilesAlert != null && externalFilesAlert.getSeverity() == OpManagerUtil.getInstance().getCriticalSeverity()) {
					generateFileIntegrityEvents(OpManagerUtil.getInstance().getClearSeverity(), "localhost_FILEINTEGRITY_BLACKLISTED", NmsUtil.GetString("webclient.security.fileintegrity") + " : " + NmsUtil.GetString("webclient.security.fileintegrity.blacklistedfound"), "FILEINTEGRITY_EXTERNALFILES");
				}

				if (tamperedFiles.size() > 0) {
					generateFileIntegrityEvents(OpManagerUtil.getInstance().getCriticalSeverity(), "localhost_FILEINTEGRITY_TAMPERED", NmsUtil.GetString("webclient.security.fileintegrity") + " : " + NmsUtil.GetString("webclient.security.fileintegrity.tamperedfound"), "FILEINTEGRITY_PRODUCTFILES");
				} else if (productFilesAlert != null && productFilesAlert.getSeverity() == OpManagerUtil.getInstance().getCriticalSeverity()) {
					generateFileIntegrityEvents(OpManagerUtil.getInstance().getClearSeverity(), "localhost_FILEINTEGRITY_TAMPERED", NmsUtil.GetString("webclient.security.fileintegrity") + " : " + NmsUtil.GetString("webclient.security.fileintegrity.tamperedfound"), "FILEINTEGRITY_PRODUCTFILES");
				}

				// Both kinds found gives 2500, only blacklisted gives 2501, only tampered gives
				// 2502, and neither gives 0, which suppresses the push.
				if ((tamperedFiles.size() > 0) && (blackListedFiles.size() > 0)) {
					innerJson.put("code", 2500);
				} else if (blackListedFiles.size() > 0) {
					innerJson.put("code", 2501);
				} else if (tamperedFiles.size() > 0) {
					innerJson.put("code", 2502);
				} else {
					innerJson.put("code", 0);
				}
				if (innerJson.getInt("code") != 0) {
					object.put("whiteListAlert", innerJson);
					for (Object sessionObject : PNSProvider.getAllSessions().values()) {
						Session webSocketSession = (Session) sessionObject;
						PNSProvider.sendToSession(webSocketSession, object.toString());
					}
				}
			} else {
				JSONObject object = new JSONObject();
				JSONObject innerJson = new JSONObject();
				if ((tamperedFiles.size() > 0) || (blackListedFiles.size() > 0)) {
					innerJson.put("code", 2600);
				} else {
					innerJson.put("code", 2601);
				}
				object.put("whiteListAlert", innerJson);
				for (Object sessionObject : PNSProvider.getAllSessions().values()) {
					Session webSocketSession = (Session) sessionObject;
					PNSProvider.sendToSession(webSocketSession, object.toString());
				}
			}
		} catch (Exception e) {
			// The error is logged and rethrown, so the caller still sees the failure.
			OpManagerLogger.printErr(1, "Exception in File Integrity Scanning.", e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Recursive walk. Relative keys are built as dir minus baseDirectory, plus separator and child
	 * name. With base "/opt/srv" and dir "/opt/srv/conf", child "a.xml" becomes "/conf/a.xml". At
	 * the base itself it becomes "/a.xml".
	 */
	public void scanDirectory(String dir) throws Exception {
		if (!dir.startsWith(baseDirectory)) {
			OpManagerLogger.printLog(1, "FILE INTEGRITY :: Other Directory Received instead of OpManager Server Directory!!!");
			throw new Exception("FILE INTEGRITY :: Invalid Directory Received in Scanning");
		}
		File directory = new File(dir);
		String childEntry;
		int extIndex;
		int iter;
		// list() returns null for a path that is not a readable directory, and such a path is
		// skipped.
		String childEntries[] = directory.list();
		if (childEntries != null && childEntries.length > 0) {
			for (iter = 0; iter < childEntries.length; iter++) {
				// The default exclusion list is matched against the relative path. An excluded
				// directory is also not descended into.
				if (WhitelistConstants.FILES_TO_EXCLUDE.contains(new File(dir.substring(baseDirectory.length()).trim() + File.separator + childEntries[iter]).toString())) {
					OpManagerLogger.printLog(1, "FILE INTEGRITY :: |" + new File(dir.substring(baseDirectory.length()).trim() + File.separator + childEntries[iter]) + "| EXCLUDED FROM SCANNING BY DEFAULT");
				} else {
					childEntry = childEntries[iter];
					extIndex = childEntry.lastIndexOf('.');
					File childType = new File(dir + File.separator + childEntry);
					// Directories are recursed into whatever their name, so the extension check
					// applies only to files.
					if (childType.isDirectory()) {
						scanDirectory(dir + File.separator + childEntry);
					} else {
						// Files with no dot, or with an untracked extension, are ignored entirely.
						if (extIndex != -1 && extensions.containsKey(childEntry.substring(extIndex))) {
							String currentChecksum;
							String fullFileName = (new File(dir.substring(baseDirectory.length()) + File.separator + childEntry)).toString();
							// Checks run in order: regex exclusion, then defaultFiles, then
							// excludedFiles, then customFiles, then the unknown-file rule. A
							// default file is therefore checked even if it is listed in
							// excludedFiles.
							if (isFileExcludedWithRegex(childType)) {
								OpManagerLogger.printLog(1, "FILE INTEGRITY :: |" + (new File(childType.toString().substring(baseDirectory.length()))) + "| EXCLUDED FROM SCANNING BY DEFAULT(REGEX)");
							} else if (defaultFiles.containsKey(fullFileName)) {
								// getFileChecksum prepends server.dir again to resolve the
								// relative path.
								currentChecksum = getFileChecksum(fullFileName);
								if (!defaultFiles.get(fullFileName).equals(currentChecksum)) {
									String filePath = "";
									// The parent of "/a.xml" is the separator itself, so files
									// directly under the base are recorded with an empty path.
									// Otherwise the path is the relative parent, such as "/conf".
									if (!(new File(fullFileName)).getParent().toString().equalsIgnoreCase(File.separator)) {
										filePath = new File(fullFileName).getParent();
									}
									// Tampered entries carry both the current and the expected
									// checksum. Blacklisted entries carry only the current one.
									FileIntegrityDetailsModel tamperedObj = new FileIntegrityDetailsModel(new File(fullFileName).getName(), filePath, currentChecksum, defaultFiles.get(fullFileName));
									tamperedFiles.add(tamperedObj);
								}
							} else if (!excludedFiles.containsKey(fullFileName)) {
								if (customFiles.containsKey(fullFileName)) {
									currentChecksum = getFileChecksum(fullFileName);
									if (!customFiles.get(fullFileName).equals(currentChecksum)) {
										String filePath = "";
										if (!(new File(fullFileName)).getParent().toString().equalsIgnoreCase(File.separator)) {
											filePath = new File(fullFileName).getParent();
										}
										FileIntegrityDetailsModel blackListedObj = new FileIntegrityDetailsModel(new File(fullFileName).getName(), filePath, currentChecksum);
										blackListedFiles.add(blackListedObj);
									}
								} else if (!WhitelistConstants.ADDITIONAL_EXTENSION.contains(childEntry.substring(extIndex))) {
									// Files with an additional extension are not blacklisted
									String filePath = "";
									if (!(new File(fullFileName)).getParent().toString().equalsIgnoreCase(File.separator)) {
										filePath = new File(fullFileName).getParent();
									}
									FileIntegrityDetailsModel blackListedObj = new FileIntegrityDetailsModel(new File(fullFileName).getName(), filePath, getFileChecksum(fullFileName));
									blackListedFiles.add(blackListedObj);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the lowercase hex SHA-256 of server.dir + separator + fileName. If that file does
	 * not exist, it returns an empty string, which differs from any stored non-empty checksum.
	 */
	public String getFileChecksum(String fileName) throws Exception {
		String baseDir = System.getProperty("server.dir");
		FileInputStream fis = null;
		StringBuilder checkSum = new StringBuilder();
		try {
			MessageDigest md5Digest = MessageDigest.getInstance("SHA-256");
			File inputFile = new File((baseDir + File.separator + fileName));
			if (inputFile.exists()) {
				// Get file input stream for reading the file content
				fis = new FileInputStream(inputFile);

				// Create byte array to read data in chunks
				byte[] byteArray = new byte[1024];
				int bytesCount = 0;

				// Read file data and update in message digest
				while ((bytesCount = fis.read(byteArray)) != -1) {
					// Only the bytes actually read are digested, so a short final chunk does not
					// hash stale buffer contents.
					md5Digest.update(byteArray, 0, bytesCount);
				}

				// Get the hash's bytes' data
				byte[] bytes = md5Digest.digest();

				// Convert the hash bytes to hexadecimal format

				for (int i = 0; i < bytes.length; i++) {
					// Adding 0x100 forces three hex digits and substring(1) drops the first,
					// keeping leading zeros: 0x0a becomes "10a", then "0a". A 32-byte digest gives
					// 64 characters.
					checkSum.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception in getFileChecksum() whitelist Checksum Util " + e.getMessage(), e);
			e.printStackTrace();
			throw e;
		} finally {
			// Close errors are swallowed, so the caller gets the checksum or the original
			// exception instead.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {

			}
		}
		return checkSum.toString();
	}

	/**
	 * Returns without generating anything for empty arguments, for entity and code pairs other
	 * than the two file-integrity pairs, and for any severity other than critical or clear.
	 */
	public void generateFileIntegrityEvents(int severity, String entity, String message, String alarmCode) {
		if ((entity == null) || entity.equals("") || (alarmCode == null) || alarmCode.equals("")) {
			return;
		}

		if (!((entity.equals("localhost_FILEINTEGRITY_TAMPERED") && alarmCode.equals("FILEINTEGRITY_PRODUCTFILES")) || (entity.equals("localhost_FILEINTEGRITY_BLACKLISTED") && alarmCode.equals("FILEINTEGRITY_EXTERNALFILES")))) {
			return;
		}

		if (severity != OpManagerUtil.getInstance().getCriticalSeverity() && severity != OpManagerUtil.getInstance().getClearSeverity()) {
			return;
		}

		OpManagerServerUtil.generateEvent("System", severity, entity, "Security settings" /* NO I18N */, message /*
																											 * NO
																											 * I18N
																											 * */
		, alarmCode /* NO I18N */
		, "System", "FileIntegrityEvents"); /* NO I18N */

	}

	/**
	 * Both patterns are matched against the path relative to baseDirectory. Any exception is
	 * logged and the file is treated as not excluded.
	 */
	public boolean isFileExcludedWithRegex(File file) {
		try {
			String fileSubPath = new File(file.toString().substring(baseDirectory.length())).toString();
			if (fileSubPath.matches(WhitelistConstants.AGENT_DCFILE_REGEX) || fileSubPath.matches(WhitelistConstants.QUERYCONF_REGEX)) {
				return true;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception in isFileExcludedWithRegex() WhitelistScanUtil for file :: " + file.toString() + ", Exception " + e.getMessage(), e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only the maps are emptied; the result lists and baseDirectory are kept. Until
	 * updateVariables runs again, the empty extensions map means no file gets checked.
	 */
	public void clearVariables() {
		extensions.clear();
		defaultFiles.clear();
		customFiles.clear();
		excludedFiles.clear();
	}
}
