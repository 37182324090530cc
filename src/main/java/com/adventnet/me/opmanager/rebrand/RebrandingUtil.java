/*
 * Loads and saves branding settings as Java Properties files in the configuration directory,
 * choosing the file by the first edition flag set in NmsUtil, and caches the first loaded set in
 * one shared instance. updateRebrandFile merges given values into that cached set and writes it
 * back, so getRebrandProps must have loaded the cache first. Image bytes received in a map
 * overwrite the header and login-background images, and doAudit records the settings change,
 * tagging it as coming from Central when synced.
 */
package com.adventnet.me.opmanager.rebrand;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class RebrandingUtil {
	/**
	 * Created on first getInstance call and reused after that, so every caller shares one cached
	 * property set.
	 */
	public static RebrandingUtil rUtil = null;
	public boolean oemVersion = false;
	/**
	 * Null until getRebrandProps loads it; after that it is returned as-is without rereading the
	 * file.
	 */
	private Properties rebrandProps;
	public static RebrandingUtil getInstance() {
		if (rUtil == null) {
			rUtil = new RebrandingUtil();
		}
		return rUtil;
	}

	private RebrandingUtil() {
	}

	public Properties getRebrandProps() {
		try {
			if (rebrandProps != null) {
				return rebrandProps;
			}
			String fileName = "brandProps.properties";
			String fileLocation = FileConstants.CONF_DIR;

			// Flags are tested in this order and the first true one wins, e.g. with both isNCM and
			// isFWA set, brandProps_ncm.properties is read; with none set the generic name stays.
			if (NmsUtil.isCIM) {
				fileName = "brandProps_cim.properties";
			}
			else if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
				fileName = "brandProps_netflow.properties";
			} else if(NmsUtil.isNDP) {
				fileName = "brandProps_ndp.properties";
			} else if(NmsUtil.isNCM) {
				fileName = "brandProps_ncm.properties";
			} else if(NmsUtil.isOpUtils) {
				fileName = "brandProps_oputils.properties";
			} else if(NmsUtil.isFWA) {
				fileName = "brandProps_fwa.properties";
			} else if(NmsUtil.isOPMPLUS) {
				fileName = "brandProps_opmplus.properties";
			}else if (NmsUtil.isRMMEdition) {
				fileName = "brandProps_rmmone.properties";
			} else if (NmsUtil.isMSPEdition) {
				fileName = "brandProps_msp.properties";
			}
			// CONF_DIR is joined to the name directly, with no separator added here.
			File rebrandFile = new File(fileLocation + fileName);
			// An edition without its own file falls back to the generic brandProps.properties.
			if (!rebrandFile.exists()) {
				rebrandFile = new File(fileLocation
						+ "brandProps.properties");
			}

			rebrandProps = new Properties();
			rebrandProps.load(new FileInputStream(rebrandFile));
			return rebrandProps;
		} catch (Exception excep) {
			excep.printStackTrace();
			return null;
		}
	}

	public void updateRebrandFile(Properties props) {
		FileOutputStream fos = null;
		try {
			// Same flag order as getRebrandProps, but these paths add a separator and the default
			// path comes from BRANDPROP_PROPERTIES.
			String fileLocation = FileConstants.BRANDPROP_PROPERTIES;
			if (NmsUtil.isCIM) {
				fileLocation = FileConstants.CONF_DIR + File.separator
						+ "brandProps_cim.properties";
			} else if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
				fileLocation = FileConstants.CONF_DIR + File.separator
						+ "brandProps_netflow.properties";
			} else if (NmsUtil.isNDP) {
				fileLocation = FileConstants.CONF_DIR + File.separator
						+ "brandProps_ndp.properties";
			} else if (NmsUtil.isNCM) {
				fileLocation = FileConstants.CONF_DIR + File.separator
						+ "brandProps_ncm.properties";
			} else if (NmsUtil.isOpUtils) {
				fileLocation = FileConstants.CONF_DIR + File.separator
						+ "brandProps_oputils.properties";
			} else if (NmsUtil.isFWA) {
				fileLocation = FileConstants.CONF_DIR + File.separator
						+ "brandProps_fwa.properties";
			} else if (NmsUtil.isOPMPLUS) {
				fileLocation = FileConstants.CONF_DIR + File.separator
						+ "brandProps_opmplus.properties";
			}else if (NmsUtil.isRMMEdition) {
				fileLocation = FileConstants.CONF_DIR + File.separator
						+ "brandProps_rmmone.properties";
			} else if (NmsUtil.isMSPEdition) {
				fileLocation = FileConstants.CONF_DIR + File.separator
						+ "brandProps_msp.properties";
			}
			File rebrandFile = new File(fileLocation);
			// Values on disk are loaded over the cached set first, then the incoming props are
			// laid over both, so for a shared key the caller's value wins. This step needs
			// rebrandProps already loaded by getRebrandProps.
			if (rebrandFile.exists()) {
				rebrandProps.load(new FileInputStream(rebrandFile));
			} else {
				rebrandFile.createNewFile();
			}

			String key = null;
			String value = null;

			// propertyNames also yields keys found only in the defaults of props.
			Enumeration keys = props.propertyNames();

			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				value = props.getProperty(key);
				rebrandProps.setProperty(key, value);
			}

			// Opening the stream truncates the file, and the whole merged set is written back, not
			// just the changed keys.
			fos = new FileOutputStream(rebrandFile);

			rebrandProps.store(fos, null);
		} catch (Exception excep) {
			excep.printStackTrace();
		} finally {
			// A failure while closing is ignored.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Read fresh on every call and never cached; null if the file cannot be read.
	 */
	public Properties getDefaultRebrandProps() {
		try {
			String fileLocation = FileConstants.CONF_DIR
					+ "DefaultBrandProps.properties";
			File defaultRebrandFile = new File(fileLocation);
			Properties defaultRebrandProps = new Properties();
			defaultRebrandProps.load(new FileInputStream(defaultRebrandFile));
			return defaultRebrandProps;
		} catch (Exception excep) {
			excep.printStackTrace();
			return null;
		}
	}

	public void handleFileLevelChanges(Map<String, Object> rebrandData) {
		OpManagerLogger
				.printLog(1,
						"RebrandingUtil.handleFileLevelChanges() :: Going to handle images received from central.");
		OutputStream headerImageOS = null;
		OutputStream bgImageOS = null;
		try {
			// Both entries must be byte arrays; a missing entry makes its write throw, which is
			// only logged.
			byte[] headerImageBytes = (byte[]) rebrandData.get("headerImage");
			byte[] bgImageBytes = (byte[]) rebrandData.get("bgImage");

			// To replace the images, deleting the existing files and storing
			// the files with the same name
			File headerImage = new File(NmsUtil.AIM_ROOT
					+ FileConstants.FLUIDICV2_IMG_DIR
					+ "opmanager_logo_report.gif");
			File bgImage = new File(NmsUtil.AIM_ROOT
					+ FileConstants.FLUIDICV2_IMG_DIR + "login"
					+ File.separator + "login-bg.png");

			// The file is deleted and the same path rebuilt, so the new stream writes a fresh file
			// with the same name.
			if (headerImage.exists()) {
				if (headerImage.delete()) {
					headerImage = new File(NmsUtil.AIM_ROOT
							+ FileConstants.FLUIDICV2_IMG_DIR
							+ "opmanager_logo_report.gif");
				}
			}
			if (bgImage.exists()) {
				if (bgImage.delete()) {
					bgImage = new File(NmsUtil.AIM_ROOT
							+ FileConstants.FLUIDICV2_IMG_DIR + "login"
							+ File.separator + "login-bg.png");
				}
			}
			// Both streams are opened before either write, so both files exist, possibly empty,
			// before any bytes are written.
			headerImageOS = new FileOutputStream(headerImage);
			bgImageOS = new FileOutputStream(bgImage);
			headerImageOS.write(headerImageBytes);
			bgImageOS.write(bgImageBytes);
		} catch (Exception e) {
			OpManagerLogger.printLog(1,
					"RebrandingUtil.handleFileLevelChanges() : Exception occurred :: "
							+ e.getMessage());
		} finally {
			try {
				if (headerImageOS != null) {
					headerImageOS.close();
				}
				if (bgImageOS != null) {
					bgImageOS.close();
				}
			} catch (Exception e) {
				OpManagerLogger.printLog(1,
						"RebrandingUtil.handleFileLevelChanges() : Exception occurred :: "
								+ e.getMessage());
			}
		}
	}

	public void doAudit(boolean isSettingsSyncFromCentral) {
		try {
			Properties auditProps = new Properties();
			// Appending "" turns a missing operation id into the text "null" rather than failing.
			Map auditOperations = OpManagerServerUtil.auditOperations;
			auditProps.put("OPERATIONID", auditOperations
					.get("webclient.audit.modifyRebrandingSettings")
					+ "");
			auditProps.put("TIME", System.currentTimeMillis() + "");
			// LEVEL and MOID are stored as Integer objects while the other fields are strings.
			auditProps.put("LEVEL", 3);
			auditProps.put("MOID", -1);
			auditProps.put("DESCRIPTION", NmsUtil
					.GetString("webclient.audit.rebrandingsettings.success"));
			// For local changes no user or client address is set here.
			if (isSettingsSyncFromCentral) {
				auditProps.put("USERNAME", "System");
				auditProps.put("CLIENTADDRESS", "Central");
			}
			AuditUtil.getInstance()
					.auditEntry(auditProps);
		} catch (Exception e) {
			// Audit failures are only logged; the caller is not told.
			OpManagerLogger
					.printLog(1,
							"RebrandingUtil.doAudit() : Exception occurred :: "
									+ e.getMessage());
		}
	}

}
