/*
 * Decides whether a probe should be sent the central server's custom fix or custom debug patch,
 * and keeps a properties file mapping each probe name to the issue IDs it last reported.
 * checkforCustomPatch first records the probe's IDs through checkForPatchDetails, which loads the
 * file into a static map on first use and rewrites the whole file through savePatchDetails when a
 * value changes. It then reads two system settings and compares patch names through
 * checkPatchResponse and parseCustomPatchBuildNo. getCustomPatchIssueIDs reads a separate fixes
 * file, and deleteProbeDetails drops a probe's entry and rewrites the file.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PatchVersionChecker {

	/**
	 * Created on the first getInstance call; getInstance is synchronized, so concurrent first
	 * calls share one instance.
	 */
	private static PatchVersionChecker patchVersionChecker = null;

	/**
	 * savePatchDetails holds this lock's write lock for the duration of each file write.
	 */
	private ReentrantReadWriteLock readWriteLock = null;

	/**
	 * Markers searched for in patch names; parseCustomPatchBuildNo skips 11 characters, which is
	 * this marker's 10 plus one separator.
	 */
	private String customfixStr = "custom_fix";

	/**
	 * Its 12 characters plus one separator give the 13-character skip in parseCustomPatchBuildNo.
	 */
	private String customdebugStr = "custom_debug";

	/**
	 * Both flags are overwritten from system settings on every checkforCustomPatch call, so a
	 * changed setting applies on the next call.
	 */
	private boolean pushCustomFixToProbes = false;

	private boolean pushCustomDebugToProbes = false;

	/**
	 * Probe name to issue IDs, shared by all callers; it stays null until the first
	 * checkForPatchDetails call loads the file.
	 */
	private static Map<String, String> probeDetailsMap = null;

	private PatchVersionChecker() {
		readWriteLock = new ReentrantReadWriteLock();
	}

	
	public static synchronized PatchVersionChecker getInstance() {
		if (patchVersionChecker == null) {
			patchVersionChecker = new PatchVersionChecker();
		}
		return patchVersionChecker;
	}

	
	/**
	 * Returns true only when the central patch is a custom fix or debug build whose push setting
	 * is "true" and checkPatchResponse finds the probe behind. Any exception gives false.
	 */
	public boolean checkforCustomPatch(final String centralPatchVersion, final String probePatchVersion,
			final String probeName, final String issueIds) {
		try {
			// Issue IDs are recorded before the version checks, so they are saved even when the
			// method returns false.
			if (probeName != null && !"".equals(probeName) && issueIds != null && !"".equals(issueIds)) {
				checkForPatchDetails(probeName, issueIds);
			}
			if (centralPatchVersion == null || centralPatchVersion.equals("")) {
				return false;
			}
			pushCustomFixToProbes = "true".equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps
					.get("PUSH_CUSTOM_FIX_TO_PROBE"));
			pushCustomDebugToProbes = "true".equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps
					.get("PUSH_CUSTOM_DEBUG_TO_PROBE"));
			// A name that matches the fix marker is handled by the first branch, so the debug
			// branch is reached only when that branch did not apply.
			if (pushCustomFixToProbes && centralPatchVersion.contains(customfixStr)) {
				return checkPatchResponse(centralPatchVersion, probePatchVersion);
			} else if (pushCustomDebugToProbes && centralPatchVersion.contains(customdebugStr)) {
				return checkPatchResponse(centralPatchVersion, probePatchVersion);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	
	/**
	 * A null probe version means push. Case-insensitively equal names mean no push, and a probe
	 * without "custom_" means push. Otherwise both build numbers are compared: central 120 against
	 * probe 118 pushes, and 118 against 120 does not. A parse failure means no push.
	 */
	private boolean checkPatchResponse(final String centralPatchStr, final String probePatchStr) {
		try {
			if (probePatchStr == null) {
				return true;
			}
			if (centralPatchStr.equalsIgnoreCase(probePatchStr)) {
				return false;
			} else if (!probePatchStr.contains("custom_")) {
				return true;
			} else if (probePatchStr.contains("custom_")) {
				long centralPatchBuildNo = parseCustomPatchBuildNo(centralPatchStr.trim());
				long probePatchBuildNo = parseCustomPatchBuildNo(probePatchStr.trim());
				if (centralPatchBuildNo <= probePatchBuildNo) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	
	/**
	 * Throws when the text after the marker is not a number or no '-' follows it;
	 * checkPatchResponse catches this and returns false.
	 */
	private long parseCustomPatchBuildNo(final String patchNameStr) throws Exception {
		long buildNo = -1;
		// the build number starts after the marker and its separator and ends at the next '-'
		if (IsCustomFix(patchNameStr)) {
			// Example: "custom_fix_120-a" has the marker at 0, so the number runs from index 11 up
			// to the '-' at 14, giving 120.
			buildNo = Long.valueOf(patchNameStr.substring(patchNameStr.indexOf(customfixStr) + 11, patchNameStr.indexOf(
							"-", patchNameStr.indexOf(customfixStr))));
		} else {
			buildNo = Long.valueOf(patchNameStr.substring(patchNameStr.indexOf(customdebugStr) + 13, patchNameStr
					.indexOf("-", patchNameStr.indexOf(customdebugStr))));
		}

		return buildNo;
	}

	/**
	 * True when "custom_fix" occurs anywhere in the name; every other name is parsed with the
	 * debug marker.
	 */
	private boolean IsCustomFix(final String buildName) {
		boolean stat = false;
		if (buildName.indexOf(customfixStr) != -1) {
			stat = true;
		}
		return stat;
	}

	
	/**
	 * A missing file, and its parent directory, is created empty first, so the first load yields
	 * an empty map rather than failing. Any failure is rethrown with the original exception as its
	 * cause.
	 */
	private void loadPatchDetails() throws Exception {
		try {
			final String patchFileName = FileConstants.CUSTOM_PROBE_PATCHDETAILS_PROPS;
			File patchFile = new File(patchFileName);
			if (!patchFile.exists()) {
				if (!patchFile.getParentFile().exists()) {
					patchFile.getParentFile().mkdir();
				}
				patchFile.createNewFile();
			}
			Properties prop = new Properties();
			prop.load(new FileInputStream(patchFile));
			probeDetailsMap = new ConcurrentHashMap<>((Map) prop);
		} catch (Exception ex) {
			throw new Exception("Exception occured while loading Patch Details ", ex);
		}
	}
	
	
	/**
	 * The file is rewritten only when the probe is new or its IDs differ, so repeated identical
	 * reports cause no disk writes. A load failure is printed and nothing is recorded.
	 */
	private void checkForPatchDetails(String probeName, String issueIds) {
		try {
			if (probeDetailsMap == null) {
				loadPatchDetails();
			}
			String ids = probeDetailsMap.get(probeName);
			if (ids == null || !ids.equals(issueIds)) {
				probeDetailsMap.put(probeName, issueIds);
				savePatchDetails();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * The map is copied into Properties before the lock is taken, and the whole file is replaced,
	 * not appended to.
	 */
	private void savePatchDetails() {
		FileOutputStream output = null;
		Lock writeLock = null;
		try {
			final String patchFileName = FileConstants.CUSTOM_PROBE_PATCHDETAILS_PROPS;
			Properties prop = new Properties();
			prop.putAll(probeDetailsMap);
			writeLock = readWriteLock.writeLock();
			writeLock.lock();
			output = new FileOutputStream(new File(patchFileName));
			prop.store(output, null);
		} catch (Exception io) {
			io.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			writeLock.unlock();
		}
	}

	/**
	 * Method used to get the fix IDs of the custom patches
	 * 
	 */
	public String getCustomPatchIssueIDs() {
		// Returns null when the fixes file is absent, unreadable, or its "unique_id" value is
		// blank; otherwise it returns the untrimmed value.
		FileReader fReader = null;
		String issueIdsString = null;
		Properties fixIdProperties = new Properties();
		try {
			File fixesIdFile = new File(FileConstants.FIXES_FILE);
			if(fixesIdFile.exists()) {
				fReader = new FileReader(fixesIdFile);
				fixIdProperties.load(fReader);
				String issueIdsStr = fixIdProperties.getProperty("unique_id", "");
				if (issueIdsStr.trim().length() != 0) {
					issueIdsString = issueIdsStr;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(fReader != null) {
					fReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return issueIdsString;
	}
	
	/**
	 * When the map was never loaded, nothing is removed and the file is not rewritten.
	 */
	public void deleteProbeDetails(String probeName) {
		try {
			if(probeDetailsMap != null) {
				probeDetailsMap.remove(probeName);
				savePatchDetails();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

}
