/*
 * Serves a web MIB browser API. MIB files are loaded from the MIB directory into one shared
 * MibOperations. The loaded modules are turned into nested maps of nodes, textual conventions and
 * traps for a tree view. SNMP get, get-next, get-bulk, set and table requests run through
 * SnmpTarget objects cached in a static table. The static tables hold loaded modules and targets
 * for every caller, while the instance field module is the currently selected module: reloadMib
 * and unLoad set it, and the tree and description methods read it. Request methods first call
 * setTargetDetail, which creates or updates the target under the key "<SnmpVersion>_<address>",
 * and then fetch it with getTarget. The file also handles MIB upload, SNMPv3 discovery, choosing a
 * working credential for a device and checking OID expressions.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.Audit;
import com.adventnet.netutils.fw.util.CommonUtil;
import com.adventnet.netutils.fw.util.SnmpPing;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibModule;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.mibs.MibTC;
import com.adventnet.snmp.mibs.MibTrap;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Used as a single shared instance through getInstance. Loaded modules, targets and the
 * MibOperations are static and so seen by every instance. The selected module, the tree counter
 * and the label-key array are per instance.
 */
public class MibBrowserApiUtil {
	/**
	 * Created lazily by the synchronized getInstance and then reused for the life of the class.
	 */
	private static MibBrowserApiUtil mibBrowserUtil = null;

	/**
	 * Currently selected module. reloadMib and unLoad assign it, and a failed reload puts back the
	 * previous value. It is null until the first successful load; while it is null,
	 * getNodeForString, getModuleName and getNode return null and isTableString returns "false".
	 */
	MibModule module;

	/**
	 * Running tree-entry counter. addAllChildren and the trap and textual-convention builders only
	 * ever increment it; loadMibModulesAndNodes reads it into parentCount. addSubTree has a
	 * parameter of the same name that hides this field.
	 */
	private int count = 1;

	static StringBuffer resultstr = new StringBuffer("");

	/**
	 * Maps each module name to the MibModule for every module the shared mibOps holds. loadMib
	 * scans it case-insensitively before loading anything, and unLoad removes entries.
	 */
	static Hashtable loadedModulesTable = new Hashtable();

	/**
	 * Maps module name to the key that was passed to loadMib when the module arrived. unLoad
	 * checks it to decide whether a name is known at all.
	 */
	static Hashtable fileandmodulenames = new Hashtable();
	/**
	 * Maps a cache key to an SnmpTarget. reloadMib and getTargetDetail use the bare address as the
	 * key; setTargetDetail and the request methods use "<SnmpVersion>_<address>". The two kinds of
	 * key never refer to the same entry.
	 */
	static Hashtable targets = new Hashtable();
	/**
	 * One MibOperations shared by every caller. Each load adds modules to it, and the getSnmpOID,
	 * getMibNode and toString calls below resolve against all modules it holds.
	 */
	static MibOperations mibOps = new MibOperations();
	/**
	 * Set only in loadMib's exception handler. No code in this file resets it, so it keeps the
	 * text of the last failure seen.
	 */
	public static String errorMessage = "";
	/**
	 * Map keys used for a tree entry's label and its child list. loadMibModulesAndNodes sets them
	 * to "Text"/"ChildProp" when no API version is given and to "text"/"children" otherwise, and
	 * the add* helpers read them.
	 */
	public String[] textCaseArr = { "text", "children" };

	private static Logger logger = Logger.getLogger(MibBrowserApiUtil.class.getName());

	/**
	 * Synchronized so that two first callers cannot each create and keep a different instance.
	 */
	public static synchronized MibBrowserApiUtil getInstance() {
		if (mibBrowserUtil == null) {
			mibBrowserUtil = new MibBrowserApiUtil();
		}
		return mibBrowserUtil;
	}

	/**
	 * Returns a cached module when any cached name equals key ignoring case. Otherwise it loads
	 * urlname through mibOps and then refreshes both static tables from every module mibOps now
	 * holds. Returns null on failure: a null load is only logged, while an exception also sets
	 * errorMessage and is logged to the error log.
	 */
	public static MibModule loadMib(String urlname, String key) {
		try {
			// A linear scan is used because Hashtable.get is case-sensitive. Example: key
			// "rfc1213-mib" finds the cached "RFC1213-MIB". The cache is keyed by module name, so
			// a hit needs the file name to equal the module name apart from case.
			if ((loadedModulesTable != null) && (!loadedModulesTable.isEmpty())) {
				Enumeration en = loadedModulesTable.keys();
				while (en.hasMoreElements()) {
					String loadedKey = (String) en.nextElement();
					if (loadedKey.equalsIgnoreCase(key)) {
						return (MibModule) loadedModulesTable.get(loadedKey);
					}
				}
			}

			// loadMibModule can return null without throwing. In that case the failure is logged
			// and the tables below are still refreshed.
			MibModule mod = mibOps.loadMibModule(urlname);
			if (mod == null) {
				OpManagerLogger.printLog(4,
						"Loading of  Mib Failed");
			}
			// Walks every module rather than only the new one, so modules pulled in through
			// IMPORTS are cached too. Each of them is mapped to this key, which replaces any
			// earlier file mapping for the same module name.
			Enumeration enu = mibOps.getMibModules();
			while (enu.hasMoreElements()) {

				MibModule mod1 = (MibModule) enu.nextElement();
				loadedModulesTable.put(mod1.getName(), mod1);
				fileandmodulenames.put(mod1.getName(), key);
			}

			if (mod != null) {
				return mod;
			}
			return null;
		}

		catch (Exception e) {
			OpManagerLogger.printLog(4,
					"Exception in MibBean load Mib:" + e);
			// Stored for getErrorMessage, which reloadMib uses to append hints about missing
			// imports or unparseable files.
			MibBrowserApiUtil.errorMessage = "Exception while loading MIB:" + e.getMessage();
			NmsLogMgr.MISCERR.fail("" + e, null);
			return null;
		}
	}

	/**
	 * remoteaddress only acts as a cache key; callers in this file pass "admin". The first call
	 * for a key creates a target, loads the default RFC1213-MIB whatever mibName is, stores the
	 * target and returns. Later calls load mibName itself. The result map carries either "message"
	 * or "error".
	 */
	public Map reloadMib(String remoteaddress, String mibName, String compiledFile, String overWrite) {
		// Saved so that a failed load can put back the previously selected module instead of
		// leaving module null.
		MibModule modulebackup = this.module;
		Map toReturn = new HashMap();
		try {
			if (remoteaddress != null) {
				// compiledFile and overWrite are compared with equals, so they must not be null;
				// an exception here is reported through the catch below. Both options are switched
				// on for the shared mibOps and are never switched off in this file.
				if (compiledFile.equals("true")) {
					mibOps.setLoadFromCompiledMibs(true);
				}
				if (overWrite.equals("true")) {
					mibOps.setOverwriteCMI(true);
				}
				// First request for this key. The target is stored only if the default MIB loads,
				// so after a failure the next call is again treated as the first.
				if (!targets.containsKey(remoteaddress)) {
					SnmpTarget target = OPMSNMPUtils.getSNMPTargetInstance();
					target.setTimeout(NmsUtil.SNMP_TIMEOUT);
					this.module = loadMib(NmsUtil.MIBDIR + "RFC1213-MIB", "RFC1213-MIB");

					if (this.module != null) {
						toReturn.put("message", NmsUtil.GetString("Successfully completed parsing default MIB:") + "RFC1213-MIB");
						targets.put(remoteaddress, target);
						return toReturn;
					} else {
						if (modulebackup != null) {
							this.module = modulebackup;
						}
						toReturn.put("error", NmsUtil.GetString("Error parsing MIB reloadmib :") + mibName);

						return toReturn;
					}
				} else {
					// loadMib returns the cached module on a case-insensitive name match, so
					// selecting an already loaded MIB does not parse it again.
					this.module = loadMib(NmsUtil.MIBDIR + mibName, mibName);

					if (this.module != null) {
						toReturn.put("message", NmsUtil.GetString("Loading MIB:") + mibName);
						((SnmpTarget) targets.get(remoteaddress)).getMibOperations().loadMibModule(NmsUtil.MIBDIR + mibName);
						return toReturn;
					} else {
						this.module = modulebackup;
						String errMsg = getErrorMessage();
						// Error texts are matched by substring to add a hint, either to upload the
						// dependent MIB or about MIB syntax. The "<br>" tags are there because the
						// text is shown as HTML.
						if (errMsg.contains("IMPORTS failed: Could not find the file")) {
							errMsg = errMsg + "<br><br>" + NmsUtil.GetString("webclient.tools.mibbrowser.dependentmib.upload") + " " + mibName;
						} else if (errMsg.contains("Could not parse the file")) {
							errMsg = errMsg + "<br><br>" + NmsUtil.GetString("webclient.tools.mibbrowser.mibstandard");
						}
						toReturn.put("error", NmsUtil.GetString("Error parsing MIB:") + mibName + ".  " + errMsg);

						return toReturn;
					}
				}
			} else {
				toReturn.put("error", NmsUtil.GetString("Remote Address is null"));
				return toReturn;
			}
		} catch (Exception e) {
			// Any exception, including one from a null compiledFile or overWrite, becomes an
			// "error" entry instead of reaching the caller.
			toReturn.put("error", "Exception:Reading/Parsing MIB:" + e.toString());
			NmsLogMgr.MISCERR.fail("MibBean: " + e, null);
			return toReturn;
		}
	}

	/**
	 * Reads the MIB to unload from "unLoadMib" and the caller's current selection from
	 * "selectedMib". Returns a status message; most outcomes end with a separator line.
	 */
	public String unLoad(Properties prop) {
		String toReturn = null;
		String selectedmib = null;
		String currentmib = null;
		try {
			if (prop.containsKey("unLoadMib")) {
				selectedmib = String.valueOf(prop.getProperty("unLoadMib"));
			}
			if (prop.containsKey("selectedMib")) {
				currentmib = prop.getProperty("selectedMib");
			}

			boolean unload = false;
			if (selectedmib == null) {
				toReturn = NmsUtil.GetString("Error Selected mib cann't have null value") + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n";
				return toReturn;
			}
			// The name is accepted if it is known exactly as given or in upper case.
			if (fileandmodulenames.containsKey(selectedmib.toUpperCase()) || fileandmodulenames.containsKey(selectedmib)) {
				fileandmodulenames.remove(selectedmib);
				// If mibOps still holds the module, it is unloaded there and removed from the
				// cache by its real name. Otherwise only an upper-case cache entry is removed.
				MibModule module = mibOps.getMibModule(selectedmib);
				if (module != null) {
					mibOps.unloadMibModule(module);
					if (loadedModulesTable.containsKey(module.getName())) {
						loadedModulesTable.remove(module.getName());
					}
				} else if (loadedModulesTable.containsKey(selectedmib.toUpperCase())) {
					loadedModulesTable.remove(selectedmib.toUpperCase());
				}

				unload = true;
				if (unload) {
					// When the unloaded MIB was the selected one, another selection has to be made
					// so that module does not refer to an unloaded module.
					if (selectedmib.equalsIgnoreCase(currentmib)) {
						if (!loadedModulesTable.isEmpty()) {
							// Every remaining module is assigned in turn, so the last one in the
							// Hashtable's enumeration order becomes current. That order does not
							// depend on load order.
							Enumeration en = loadedModulesTable.keys();
							while (en.hasMoreElements()) {
								String key = String.valueOf(en.nextElement());
								this.module = (MibModule) loadedModulesTable.get(key);
							}

							toReturn = NmsUtil.GetString("Successfully unloaded Mib ") + selectedmib + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n";
							return toReturn;
						} else {
							// With nothing left, the default RFC1213-MIB is reloaded so the
							// browser always has a module to show.
							toReturn = NmsUtil.GetString("All the mib had been unLoaded.Loading Default RFC1213") + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n";
							this.module = loadMib(NmsUtil.MIBDIR + "RFC1213-MIB", "RFC1213-MIB");
							return toReturn;
						}
					} else {

						// This branch leaves out the separator line that the other messages
						// append.
						toReturn = NmsUtil.GetString("Successfully unloaded Mib ") + selectedmib;
						return toReturn;
					}
				} else {
					toReturn = MessageFormat.format(NmsUtil.GetString("Un Loading {0} of mib failed"), new String[] { selectedmib }) + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n";
					return toReturn;

				}
			} else {
				toReturn = NmsUtil.GetString("No Match was found in FileNameModule") + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n";
				return toReturn;
			}
		}

		catch (Exception e) {

			// The exception text goes back as the message, and the stack trace is printed as well.
			toReturn = NmsUtil.GetString("Exception:Unloading MIB:") + e.toString() + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n";
			NmsLogMgr.MISCERR.fail("From MibBean2: " + e, null);
			e.printStackTrace();
			return toReturn;
		}
	}

	/**
	 * Builds the key from the SnmpVersion property and the address, creating a target with the
	 * default timeout if the key is new. It then copies each supplied setting onto the target.
	 * Returns Properties that are empty, or that hold "resultstr" passed through, or that hold
	 * "error" when the address is null or port, timeout or retries is not a number.
	 */
	public Properties setTargetDetail(String remoteaddress, Properties snmpDetail) {
		SnmpTarget target = null;
		Properties result = new Properties();
		if (remoteaddress != null) {

			// Example: SnmpVersion "snmp2" with host "hostA" gives "snmp2_hostA". A missing
			// version gives "null_hostA". The same host therefore has one cached target per
			// version string.
			String targetKey = snmpDetail.getProperty("SnmpVersion") + "_" + remoteaddress;
			if (!targets.containsKey(targetKey)) {
				target = OPMSNMPUtils.getSNMPTargetInstance();
				target.setTimeout(NmsUtil.SNMP_TIMEOUT);
				targets.put(targetKey, target);
			} else {
				if (!targets.containsKey(targetKey)) {
					result.put("error", "Invalid Remote Address");
					return result;
				}
				target = getTarget(targetKey);
			}
			// Applied on every call, so each request uses the same row limit.
			target.setMaxNumRows(10000);
			// Each setting is applied only when its key is present and its value is non-null and
			// non-empty. Otherwise the cached target keeps whatever an earlier call set.
			if ((snmpDetail.containsKey("host")) && (snmpDetail.getProperty("host") != null) && !((snmpDetail.getProperty("host")).equals(""))) {
				target.setTargetHost(snmpDetail.getProperty("host"));
			}
			if ((snmpDetail.containsKey("community")) && (snmpDetail.getProperty("community") != null) && !(snmpDetail.getProperty("community").equals(""))) {
				target.setCommunity(snmpDetail.getProperty("community"));
			}

			if ((snmpDetail.containsKey("wcommunity")) && (snmpDetail.getProperty("wcommunity") != null) && !(snmpDetail.getProperty("wcommunity").equals(""))) {
				target.setWriteCommunity(snmpDetail.getProperty("wcommunity"));
			}
			// Settings are applied in order, so one parsed before a failing value stays on the
			// target. Example: port "161" with timeout "abc" sets the port and then returns the
			// error.
			try {
				if ((snmpDetail.containsKey("port")) && (snmpDetail.getProperty("port") != null) && !(snmpDetail.getProperty("port").equals(""))) {
					target.setTargetPort(Integer.parseInt(snmpDetail.getProperty("port")));
				}
				if ((snmpDetail.containsKey("timeout")) && (snmpDetail.getProperty("timeout") != null) && !(snmpDetail.getProperty("timeout").equals(""))) {
					target.setTimeout(Integer.parseInt(snmpDetail.getProperty("timeout")));
				}

				if ((snmpDetail.containsKey("retries")) && (snmpDetail.getProperty("retries") != null) && !(snmpDetail.getProperty("retries").equals(""))) {
					target.setRetries(Integer.parseInt(snmpDetail.getProperty("retries")));
				}
			} catch (Exception e) {
				result.put("error", "NumberFormatException " + e);
				return result;
			}
			// Each version accepts two spellings. A missing or unrecognised version leaves the
			// target's version unchanged. The maxrep and nonrep parses below are outside the try,
			// so a bad value there throws NumberFormatException to the caller.
			if (snmpDetail.containsKey("SnmpVersion")) {
				if ((snmpDetail.getProperty("SnmpVersion").equals("Snmp_Version1")) || (snmpDetail.getProperty("SnmpVersion").equals("snmp1"))) {
					target.setSnmpVersion(0);
				} else if ((snmpDetail.getProperty("SnmpVersion").equals("Snmp_Version2c")) || (snmpDetail.getProperty("SnmpVersion").equals("snmp2"))) {
					target.setSnmpVersion(1);
					if ((snmpDetail.containsKey("maxrep")) && (snmpDetail.getProperty("maxrep") != null) && !(snmpDetail.getProperty("maxrep").equals(""))) {
						target.setMaxRepetitions(Integer.parseInt(snmpDetail.getProperty("maxrep")));
					}
					if ((snmpDetail.containsKey("nonrep")) && (snmpDetail.getProperty("nonrep") != null) && !(snmpDetail.getProperty("nonrep").equals(""))) {
						target.setNonRepeaters(Integer.parseInt(snmpDetail.getProperty("nonrep")));
					}
				} else if (snmpDetail.getProperty("SnmpVersion").equals("SnmpVersion3") || snmpDetail.getProperty("SnmpVersion").equals("snmp3")) {
					if ((snmpDetail.containsKey("maxrep")) && (snmpDetail.getProperty("maxrep") != null) && !(snmpDetail.getProperty("maxrep").equals(""))) {
						target.setMaxRepetitions(Integer.parseInt(snmpDetail.getProperty("maxrep")));
					}
					if ((snmpDetail.containsKey("nonrep")) && (snmpDetail.getProperty("nonrep") != null) && !(snmpDetail.getProperty("nonrep").equals(""))) {
						target.setNonRepeaters(Integer.parseInt(snmpDetail.getProperty("nonrep")));
					}
					// For v3 only the user and context name are set here; authentication and
					// privacy settings are applied in snmpv3Discovery.
					target.setSnmpVersion(3);
					if ((snmpDetail.containsKey("userName")) && (snmpDetail.getProperty("userName") != null) && !(snmpDetail.getProperty("userName").equals(""))) {
						target.setPrincipal(snmpDetail.getProperty("userName"));
					}
					if ((snmpDetail.containsKey("contextName")) && (snmpDetail.getProperty("contextName") != null) && !(snmpDetail.getProperty("contextName").equals(""))) {
						target.setContextName(snmpDetail.getProperty("contextName"));
					}
				}
			}

			// Echoes the running output text back so callers can append the next response to it.
			if (snmpDetail.getProperty("resultstr") != null) {
				result.put("resultstr", snmpDetail.getProperty("resultstr"));
			}
			return result;
		}
		result.put("error", "Remote Address is null");
		return result;
	}

	/**
	 * Uses the bare address as key, unlike setTargetDetail, creating a target if none exists, and
	 * returns its settings as strings. With a null address TargetDet stays null; the first getter
	 * then throws, and the catch returns null.
	 */
	public Properties getTargetDetail(String remoteaddress) {
		SnmpTarget TargetDet = null;
		String toReturn = null;
		try {
			Properties prop = new Properties();
			if (remoteaddress != null) {

				if (!targets.containsKey(remoteaddress)) {
					TargetDet = OPMSNMPUtils.getSNMPTargetInstance();
					TargetDet.setTimeout(NmsUtil.SNMP_TIMEOUT);

					targets.put(remoteaddress, TargetDet);

				} else if (targets.containsKey(remoteaddress)) {
					TargetDet = getTarget(remoteaddress);
				} else {
					toReturn = NmsUtil.GetString("Error parsing MIB:");
					prop.put("toReturn", toReturn);

				}
			} else {
				toReturn = NmsUtil.GetString("Remote Address is null");
				prop.put("toReturn", toReturn);

			}
			prop.put("port", String.valueOf(TargetDet.getTargetPort()));
			prop.put("timeout", String.valueOf(TargetDet.getTimeout()));
			prop.put("retries", String.valueOf(TargetDet.getRetries()));
			// Only versions 0 and 1 are reported. Any other version leaves "SnmpVersion" out of
			// the result.
			if (TargetDet.getSnmpVersion() == 0) {
				prop.put("SnmpVersion", String.valueOf("Snmp_Version1"));
			}
			if (TargetDet.getSnmpVersion() == 1) {
				prop.put("SnmpVersion", String.valueOf("Snmp_Version2c"));
			}
			prop.put("maxrep", String.valueOf(TargetDet.getMaxRepetitions()));
			prop.put("nonrep", String.valueOf(TargetDet.getNonRepeaters()));
			prop.put("cid", String.valueOf(TargetDet.getContextID()));
			prop.put("cname", String.valueOf(TargetDet.getContextName()));
			return prop;
		} catch (Exception e) {
			NmsLogMgr.MISCERR.fail("MibBean: " + e, null);
			return null;
		}

	}

	/**
	 * Looks up the trap in the selected module only. Before any MIB is selected getModule returns
	 * null and the lookup throws. An unknown trap gives an empty "resultstr".
	 */
	public Properties getTrapDesc(String oidstr) {
		MibModule mm = getModule();
		MibTrap mibtrap = mm.getMibTrap(oidstr);

		String desc = "";
		if (mibtrap != null) {
			desc = mibtrap.toTagString();
		}
		Properties p = new Properties();
		p.setProperty("resultstr", desc);
		return p;
	}

	/**
	 * Same pattern as getTrapDesc, for textual conventions of the selected module.
	 */
	public Properties getTCDesc(String oidstr) {

		MibModule mm = getModule();
		MibTC mibtc = mm.getMibTC(oidstr);

		String desc = "";
		if (mibtc != null) {
			desc = mibtc.getTCDescription();
		}
		Properties p = new Properties();
		p.setProperty("resultstr", desc);
		return p;
	}

	/**
	 * Resolves across all modules in mibOps rather than only the selected one. A null description
	 * becomes "", but an OID with no node makes node.getDescription throw.
	 */
	public Properties getDesc(String oidstr) {
		Properties p = new Properties();
		SnmpOID oid = mibOps.getSnmpOID(oidstr);

		MibNode node = mibOps.getMibNode(oid);
		String res = node.getDescription();
		p.setProperty("resultstr", (res == null) ? "" : res);
		return p;
	}

	/*
	 * *********************** Function for SNMP OPERATIONS *****************
	 * *************************
	 */

	public Properties snmpGet(Properties snmpDetail, String remoteaddress) {

		// Configures the target, loads the MIB named by "MibName" and classifies the OID. An OID
		// carrying an instance gets a single get. A scalar without one gets ".0" appended and a
		// single get. Any other node fetches every binding under the OID. Returns "result" as a
		// list of strings, or "error".
		Properties snmp = new Properties();
		/* below part of Code forms the target Details */
		Properties targetProp = null;
		targetProp = setTargetDetail(remoteaddress, snmpDetail);
		if (targetProp.get("error") != null) {

			return targetProp;
		}
		String targetKey = snmpDetail.getProperty("SnmpVersion") + "_" + remoteaddress;
		SnmpTarget target = MibBrowserApiUtil.getTarget(targetKey);

		SnmpOID oid = null;
		boolean scale = false;
		SnmpVarBind responseVarBind1 = null;
		String oidstr = snmpDetail.getProperty("oid");
		oid = mibOps.getSnmpOID(oidstr);

		SnmpVarBind[][] result = (SnmpVarBind[][]) null;

		target.setSnmpOID(oid);
		String mibname = snmpDetail.getProperty("MibName");
		// The return value is ignored. The call only makes the module's nodes available to the
		// mibOps lookups that follow.
		loadMib(NmsUtil.MIBDIR + mibname, mibname);

		MibNode node = mibOps.getMibNode(oid);
		String instance = "none";
		// instance stays "none" when the library returns null, and "none" counts as an instance in
		// the test below. So only an empty instance string reaches the scalar, table and other
		// branches.
		if ((node != null) && (mibOps.getInstanceString(oid) != null)) {
			instance = (String) mibOps.getInstanceString(oid);
		}

		if (node != null) {
			if ((instance != null) && !(instance.equals(""))) {
				responseVarBind1 = target.snmpGetVariableBinding();
				scale = true;
			} else if (node.isScalar()) {
				// Appending ".0" addresses a scalar's single instance, as SNMP requires: an OID
				// "x.y" naming a scalar node becomes "x.y.0". The suffixed text is also stored in
				// "oidstr" for the caller.
				oidstr = oidstr + ".0";
				snmpDetail.put("oidstr", oidstr.toString());
				oid = mibOps.getSnmpOID(oidstr);

				scale = true;
				target.setSnmpOID(oid);
				responseVarBind1 = target.snmpGetVariableBinding();
				if ((responseVarBind1 != null) && (responseVarBind1.getObjectID() != null)) {

					// Rewrites "oid" in snmpDetail to the node's OID string plus the instance of
					// the OID actually returned.
					oid = responseVarBind1.getObjectID();
					MibNode node1 = mibOps.getMibNode(oid);
					if (node1 != null) {
						oidstr = node1.getOIDString() + mibOps.getInstanceString(oid);
					}
					snmpDetail.put("oid", oidstr.toString());
				}
			} else if (node.isTable()) {
				// Table and other non-scalar nodes both fetch all bindings under the OID.
				result = target.snmpGetAllVariableBindings();
			} else {
				result = target.snmpGetAllVariableBindings();

			}
		}
		String resultStr2 = snmpDetail.getProperty("resultstr");
		if (resultStr2 == null) {
			resultStr2 = "";
		}

		// Single-value path: the list holds one string, with the earlier output text appended to
		// it.
		if (scale) {
			if (responseVarBind1 == null) {
				snmp.put("error", "Request failed or timed out. " + target.getErrorString() + resultStr2);
				return snmp;
			} else {
				ArrayList list = new ArrayList();
				list.add(mibOps.toString(responseVarBind1) + resultStr2);
				snmp.put("result", list);
				return snmp;
			}
		} else {
			// A null first row counts as failure. Each binding is trimmed, and the earlier output
			// text is appended as the last list element.
			if ((result != null) && (result[0] != null)) {
				ArrayList buf = new ArrayList();
				try {
					for (int i = 0; i < result.length; i++) {
						for (int j = 0; j < result[i].length; j++) {
							buf.add(mibOps.toString(result[i][j]).trim());
						}
					}

					buf.add(resultStr2);
					snmp.put("result", buf);
					return snmp;
				} catch (Exception e) {
					e.printStackTrace();
					snmp.put("error", NmsUtil.GetString("webclient.tools.mibbrowser.snmpget.error") + " " + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" + snmpDetail.getProperty("resultstr"));

					return snmp;
				}

			} else {
				snmp.put("error", "Request failed or timed out. " + target.getErrorString() + resultStr2);
				return snmp;
			}
		}

	}

	public Properties snmpGetNext(Properties snmpDetail, String remoteaddress) {
		// Same target setup and MIB loading as snmpGet, but every branch issues a get-next. The
		// reply is returned as one string with the earlier output appended; a missing "resultstr"
		// appears as the text "null", because string concatenation turns null into "null".
		Properties snmp = new Properties();
		SnmpOID oid = null;

		SnmpVarBind responseVarBind = null;

		Properties targetProp = null;
		targetProp = setTargetDetail(remoteaddress, snmpDetail);
		if (targetProp.get("error") != null) {

			return targetProp;
		}
		String targetKey = snmpDetail.getProperty("SnmpVersion") + "_" + remoteaddress;
		SnmpTarget target = MibBrowserApiUtil.getTarget(targetKey);

		String oidstr = snmpDetail.getProperty("oid");
		oid = mibOps.getSnmpOID(oidstr);

		target.setSnmpOID(oid);
		String mibname = snmpDetail.getProperty("MibName");
		loadMib(NmsUtil.MIBDIR + mibname, mibname);

		MibNode node = mibOps.getMibNode(oid);

		String instance = null;
		if (node != null) {
			// This uses the two-argument instance lookup, and a null result stays null, so an OID
			// the library gives no instance for falls through to the scalar, table or other
			// branches.
			instance = mibOps.getInstanceString(oid, node);
		}
		if (node != null) {
			if ((instance != null) && !(instance.equals(""))) {
				responseVarBind = target.snmpGetNextVariableBinding();
			} else if (node.isScalar()) {
				// For a scalar, get-next starts from the ".0" instance, so the reply is the object
				// after that instance.
				oidstr = oidstr + ".0";
				oid = mibOps.getSnmpOID(oidstr);
				target.setSnmpOID(oid);
				responseVarBind = target.snmpGetNextVariableBinding();
			} else if (node.isTable()) {
				responseVarBind = target.snmpGetNextVariableBinding();
			} else {
				responseVarBind = target.snmpGetNextVariableBinding();
			}
		}
		if (responseVarBind == null) {
			snmp.put("error", "Request failed or timed out. " + target.getErrorString() + snmpDetail.getProperty("resultstr"));
			return snmp;
		} else {
			node = mibOps.getMibNode(oid);

			if ((responseVarBind != null) && (responseVarBind.getObjectID() != null)) {
				// Writes the OID that was returned back into "oid". A caller that passes the same
				// snmpDetail again therefore moves on from that point.
				oid = responseVarBind.getObjectID();
				node = mibOps.getMibNode(oid);

				if (node != null) {
					oidstr = node.getOIDString() + mibOps.getInstanceString(oid);
					snmpDetail.put("oid", oidstr.toString());
				}
				snmp.put("result", (mibOps.toString(responseVarBind) + snmpDetail.getProperty("resultstr")));
				return snmp;
			} else {
				snmp.put("result", (mibOps.toString(responseVarBind) + snmpDetail.getProperty("resultstr")));
				return snmp;
			}
		}

	}

	public Properties snmpGetBulk(Properties snmpDetail, String remoteaddress) {
		// Builds the target and issues a get-bulk. The caller's snmpDetail is modified and
		// returned, with every message or value put in front of "resultstr". Errors from
		// setTargetDetail are not checked here.
		SnmpOID oid = null;
		String oidstr = snmpDetail.getProperty("oid");
		oid = mibOps.getSnmpOID(oidstr);

		setTargetDetail(remoteaddress, snmpDetail);
		String targetKey = snmpDetail.getProperty("SnmpVersion") + "_" + remoteaddress;
		SnmpTarget target = MibBrowserApiUtil.getTarget(targetKey);

		target.setSnmpOID(oid);
		// Version 0 is refused because get-bulk is not part of that protocol version. The user is
		// told to change the version.
		if (target.getSnmpVersion() == 0) {
			snmpDetail.put("resultstr", ("Version should be SnmpVersionv2c for getBulk.\nYou can change it by clicking on parameter button\n" + "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" + snmpDetail.getProperty("resultstr")));
			return snmpDetail;
		}
		SnmpVarBind[][] iresponseVarBind = target.snmpGetBulkVariableBindings();
		if (iresponseVarBind == null) {
			snmpDetail.put("resultstr", "SNMP getbulk request timed out" + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" + snmpDetail.getProperty("resultstr"));
			return snmpDetail;
		}
		// Only the first binding of each row is used. Each one is put before the existing text, so
		// rows come out in reverse: rows A then B give "B\nA\n" followed by the old text.
		for (int j = 0; j < iresponseVarBind.length; j++) {
			for (int i = 0; i < 1; i++) {
				snmpDetail.put("resultstr", (mibOps.toString(iresponseVarBind[j][i]) + "\n" + snmpDetail.getProperty("resultstr")));
			}
		}
		return snmpDetail;
	}

	public Properties snmpSet(Properties snmpDetail, String remoteaddress) {

		setTargetDetail(remoteaddress, snmpDetail);
		String targetKey = snmpDetail.getProperty("SnmpVersion") + "_" + remoteaddress;
		SnmpTarget target = getTarget(targetKey);
		SnmpOID oid = null;
		String oidstr = snmpDetail.getProperty("oid");
		oid = mibOps.getSnmpOID(oidstr);
		target.setSnmpOID(oid);
		if ((oid == null) || (oid.toValue() == null)) {
			snmpDetail.put("resultstr", "Invalid Object Identifier was specified" + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" + snmpDetail.getProperty("resultstr"));
			return snmpDetail;
		}
		// Only an empty value is rejected. If "setvalue" is absent the check passes, and
		// String.valueOf below turns the missing value into the text "null".
		if ((snmpDetail.containsKey("setvalue")) && (snmpDetail.getProperty("setvalue").equals(""))) {
			snmpDetail.put("resultstr", "No Set Value was entered" + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" + snmpDetail.getProperty("resultstr"));
			return snmpDetail;
		}
		String value;
		try {

			value = null;
			MibNode node = mibOps.getMibNode(oid);

			String instance = null;
			if (node != null) {
				instance = (String) mibOps.getInstanceString(oid, node);
			}
			if (node != null) {
				if ((instance != null) && !(instance.equals(""))) {

					value = target.snmpSet(String.valueOf(snmpDetail.getProperty("setvalue")));
				} else if (node.isScalar()) {
					// Scalars are written at their ".0" instance, matching snmpGet, and the
					// suffixed OID is reported back.
					oidstr = oidstr + ".0";
					snmpDetail.put("oidstr", oidstr.toString());
					oid = mibOps.getSnmpOID(oidstr);
					target.setSnmpOID(oid);
					value = target.snmpSet(String.valueOf(snmpDetail.getProperty("setvalue")));

				} else if (node.isTable()) {
					value = target.snmpSet(String.valueOf(snmpDetail.getProperty("setvalue")));
				} else {
					value = target.snmpSet(String.valueOf(snmpDetail.getProperty("setvalue")));
				}
			}
			// A null value means the set failed, or that no node matched so no request was sent.
			// In both cases the target's error string is reported.
			if (value != null) {

				snmpDetail.put("resultstr", "Set Response: " + value + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" + snmpDetail.getProperty("resultstr"));
				snmpDetail.put("oid", oidstr.toString());
				return snmpDetail;
			} else {

				snmpDetail.put("resultstr", "Set Response: " + target.getErrorString() + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" + snmpDetail.getProperty("resultstr"));
				snmpDetail.put("oid", oidstr.toString());
				return snmpDetail;
			}
		} catch (Exception e) {
			snmpDetail.put("resultstr", "Error Indication in Response: " + e + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" + snmpDetail.getProperty("resultstr"));
			NmsLogMgr.MISCERR.fail("Exception in set operation " + e, null);
			return snmpDetail;
		}
	}

	public Map snmpTable(Properties snmpDetail, String remoteaddress) {
		// Fetches a whole table and returns "result" as a list of rows, each a LinkedHashMap from
		// column name to trimmed value, or "error". The table node is looked up in the selected
		// module that reloadMib sets.
		SnmpOID oid = null;
		Vector columns = null;
		String oidstr = snmpDetail.getProperty("oid");
		String mibname = snmpDetail.getProperty("MibName");
		oid = mibOps.getSnmpOID(oidstr);
		Map mapToSend = new LinkedHashMap();
		List list = new ArrayList();

		Properties targetProp = null;
		targetProp = setTargetDetail(remoteaddress, snmpDetail);
		if (targetProp.get("error") != null) {
			mapToSend.put("error", targetProp.get("error"));
			return mapToSend;
		}

		String targetKey = snmpDetail.getProperty("SnmpVersion") + "_" + remoteaddress;
		SnmpTarget target = MibBrowserApiUtil.getTarget(targetKey);
		/*
		 * The below code block finds if the mib is loaded else throws error
		 */
		Map reloadProp = reloadMib("admin", mibname, "false", "false");
		// reloadMib is called with the "admin" key shared with loadMibModulesAndNodes. On the
		// first call for that key it loads only the default MIB, not mibname.
		if (reloadProp.get("error") != null) {
			return reloadProp;
		}

		MibNode mm = module.getMibNode(oid);
		if ((mm != null) && mm.isTable()) {
			columns = mm.getTableItems();
			// If the node itself has no table items, the parent's are tried, which covers an OID
			// naming the entry below the table.
			if ((columns == null) || (columns.size() == 0)) {

				MibNode parent = mm.getParent();
				columns = parent.getTableItems();
				if ((columns == null) || (columns.size() == 0)) {
					mapToSend.put("error", "Not a table.  No columns: " + mm);
					return mapToSend;
				}
			}
			SnmpOID[] soids = new SnmpOID[columns.size()];
			for (int i = 0; i < soids.length; i++) {
				// Column entries are OID strings that mibOps resolves. The target then requests
				// every column together.
				soids[i] = mibOps.getSnmpOID((String) columns.elementAt(i));
			}
			target.setSnmpOIDList(soids);
			SnmpVarBind[][] result = (SnmpVarBind[][]) null;
			String instance = "none";
			result = target.snmpGetAllVariableBindings();
			if (result == null) {
				mapToSend.put("error", "Request failed or timed out. " + target.getErrorString());
				// The OID is written back to snmpDetail only on this failure path.
				snmpDetail.put("oid", oid.toString());
				return mapToSend;
			}

			for (int i = 0; i < result.length; i++) {
				Map map = new LinkedHashMap();
				for (int j = 0; j < result[i].length; j++) {
					// Cell j of each row is labelled with column j, so the order of each row must
					// match the column list.
					map.put(((String) columns.elementAt(j)), mibOps.toString(result[i][j].getVariable(), result[i][j].getObjectID()).trim());
				}
				list.add(map);
			}
			mapToSend.put("result", list);
			return mapToSend;

		} else {
			mapToSend.put("error", NmsUtil.GetString("webclient.admin.mibbrowser.table.msg") + mm);
			return mapToSend;
		}
	}

	/*
	 * *********************************************************** Functions
	 * returning Objects
	 * ****************************************************************
	 */

	public Hashtable getLoadedMib() {
		// Returns the live static table itself rather than a copy, or null when nothing is loaded.
		if (!loadedModulesTable.isEmpty()) {

			return loadedModulesTable;
		}
		return null;
	}

	/**
	 * Looks the name up in the selected module only. Returns null when no module is selected or
	 * the lookup throws.
	 */
	public MibNode getNodeForString(String node) {
		try {

			if (module == null) {
				return null;
			}

			return module.getMibNode(node);
		} catch (Exception e) {
			OpManagerLogger.printLog(4,
					"Exception Occurred..getNodeForString()."
					+ e);
			return null;
		}
	}

	/**
	 * Returns the strings "true" or "false", or null when the lookup throws.
	 */
	public String isTableString(String node) {
		try {

			if (module == null) {
				return "false";
			}
			MibNode mn = module.getMibNode(node);
			if ((mn == null) || !mn.isTable()) {
				return "false";
			}
			return "true";
		} catch (Exception e) {

			OpManagerLogger.printLog(4, "Exception Occurred..isTableString()." + e);
			return null;
		}
	}

	public String getModuleName() {
		try {

			if (module == null) {
				return null;
			}
			return module.getName();
		} catch (Exception e) {
			OpManagerLogger.printLog(4, "Exception Occurred..getModuleName." + e);
			return null;
		}
	}

	public MibModule getModule() {

		if (module != null) {

			return module;
		}
		return null;
	}

	/**
	 * Returns the selected module's root node, or null when none is selected or the call throws.
	 */
	public MibNode getNode() {
		try {

			if (module == null) {
				return null;
			}

			return module.getRootNode();
		} catch (Exception e) {

			OpManagerLogger.printLog(4, "Exception Occurred..getNode(node)." + e);
			return null;
		}
	}

	/**
	 * Sets the character encoding from the CHAR_ENCODING parameter on every lookup, so a change to
	 * that parameter reaches cached targets. Returns null for an unknown key.
	 */
	public static SnmpTarget getTarget(String remoteAddress) {
		SnmpTarget target = (SnmpTarget) targets.get(remoteAddress);
		if (target != null) {
			target.setCharacterEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
		}
		return target;
	}

	public static MibOperations getMibOperations() {
		return mibOps;
	}

	public static String getErrorMessage() {
		return MibBrowserApiUtil.errorMessage;
	}

	/**
	 * Builds the tree data for a MIB. An empty or null name means RFC1213-MIB. The label keys are
	 * chosen by apiVersion, the MIB is selected through reloadMib, and the node tree,
	 * textual-convention group and trap group are filled. The result maps the MibModule object to
	 * the list of those groups that are non-empty, or holds "error".
	 */
	public Map loadMibModulesAndNodes(String mibName, String apiVersion) {
		Map parent = new LinkedHashMap();

		Map trap = new LinkedHashMap();

		Map mibtc = new LinkedHashMap();

		Map selectedmib = new LinkedHashMap();

		Map textualconvention = new LinkedHashMap();

		Map trapresult = new LinkedHashMap();

		List list = new ArrayList();
		List trapList = new ArrayList();
		List tcList = new ArrayList();
		int trCount = 0;
		if ((mibName == null) || mibName.equals("")) {
			mibName = "RFC1213-MIB";
		}
		if (apiVersion == null) {
			// These keys are read by every add* helper for the rest of this call. A null
			// apiVersion gives the capitalised "Text"/"ChildProp" form.
			textCaseArr[0] = "Text";
			textCaseArr[1] = "ChildProp";
		} else {
			textCaseArr[0] = "text";
			textCaseArr[1] = "children";
		}

		Map resultstr = reloadMib("admin", mibName, "false", "false");
		if (resultstr.get("error") != null) {
			selectedmib.put("error", resultstr.get("error"));
			return selectedmib;
		}

		MibModule module = getModule();
		module.getRootNodes().elements();
		Enumeration enumer2 = module.getRootNodes().elements();
		while (enumer2.hasMoreElements()) {
			MibNode child = (MibNode) enumer2.nextElement();
			// Every root node writes into the same parent map. addAllChildren fills that map's own
			// fields because trCount starts at 0.
			addAllChildren(module, child, parent, trCount);
		}
		int parentCount = count;
		Enumeration enumer3 = module.getDefinedTCs();
		while (enumer3.hasMoreElements()) {
			// Any apiVersion other than "v2", including null, uses the grouped form, keyed
			// "TEXTUALCONVENTION" with a gif icon. "v2" uses the flat form with a text label and
			// an icon class. Each definition gets a fresh map.
			if ((apiVersion == null) || !"v2".equals(apiVersion)) {
				addAllTCChildren(module, (MibTC) enumer3.nextElement(), mibtc, selectedmib, new LinkedHashMap(), textualconvention, parentCount, tcList);
			} else {
				addAllTCChildren((MibTC) enumer3.nextElement(), mibtc, new LinkedHashMap(), textualconvention, tcList);
			}
		}
		parentCount = count;
		Enumeration enumer4 = module.getDefinedTraps();
		while (enumer4.hasMoreElements()) {
			if ((apiVersion == null) || !"v2".equals(apiVersion)) {
				addAllTrapChildren(module, (MibTrap) enumer4.nextElement(), trap, selectedmib, new LinkedHashMap(), trapresult, parentCount, trapList);
			} else {
				addAllTrapChildren((MibTrap) enumer4.nextElement(), trap, new LinkedHashMap(), trapresult, trapList);
			}
		}

		List output = new ArrayList();
		output.add(parent);
		output.add(textualconvention);
		output.add(trapresult);
		Iterator itr = output.iterator();
		while (itr.hasNext()) {
			// The cast holds because all three groups are built as LinkedHashMap. Empty groups are
			// dropped, so a MIB with no traps yields a list of two.
			Map element = (LinkedHashMap) itr.next();
			if (!element.isEmpty()) {
				list.add(element);
			}
		}

		// The key is the MibModule object itself, not its name.
		selectedmib.put(module, list);
		return selectedmib;
	}

	/**
	 * Flat v2 form. Each call appends one entry to the shared trapList and rewrites trapresult
	 * with the same list. After the loop trapresult holds the "TRAP" label, every trap and the
	 * icon class. The enterprise string stands in the Syntax field, and Status and ObjectID are
	 * always "--".
	 */
	private void addAllTrapChildren(MibTrap node, Map trap, Map trapchild, Map trapresult, List trapList) {

		count++;
		String syntax = "--";
		String status = "--";
		String description = "";
		String text = "";
		String imgStr = "images/mib_trap.gif";
		if (node.getEnterpriseString() != null) {
			syntax = node.getEnterpriseString();
		}
		if (node.getDescription() != null) {
			description = node.getDescription();
		}
		if (node.getName() != null) {
			text = node.getName();
		}

		trapchild.put("Syntax", syntax);
		trapchild.put("Status", status);
		trapchild.put("ObjectID", "--");
		trapchild.put(textCaseArr[0], text);
		trapchild.put("Description", description);
		trapchild.put("icon", "/webclient/devices/images/page.gif");
		trapList.add(trapchild);
		trap.put(textCaseArr[1], trapList);
		trapresult.put(textCaseArr[0], "TRAP");
		trapresult.put(textCaseArr[1], trapList);
		trapresult.put("icon", "icon-trap");
	}

	/**
	 * Grouped form. The list sits in trap with a gif icon, and trapresult maps "TRAP" to that map.
	 * Unlike the v2 form, entries have no ObjectID field.
	 */
	private void addAllTrapChildren(MibModule mib, MibTrap node, Map trap, Map selectedmib, Map trapchild, Map trapresult, int parent, List trapList) {

		count++;
		String syntax = "--";
		String status = "--";
		String description = "";
		String text = "";
		String imgStr = "images/mib_trap.gif";
		if (node.getEnterpriseString() != null) {
			syntax = node.getEnterpriseString();
		}
		if (node.getDescription() != null) {
			description = node.getDescription();
		}
		if (node.getName() != null) {
			text = node.getName();
		}
		trapchild.put("Syntax", syntax);
		trapchild.put("Status", status);
		trapchild.put(textCaseArr[0], text);
		trapchild.put("Description", description);
		trapchild.put("icon", "/webclient/devices/images/page.gif");
		trapList.add(trapchild);
		trap.put(textCaseArr[1], trapList);
		trap.put("icon", imgStr);
		trapresult.put("TRAP", trap);
	}

	/**
	 * Appends one map per child of node to the child list stored in parent under the children key,
	 * then descends through addSubTree. The count field is raised once per child added.
	 */
	private void addAllChildren(MibModule mib, MibNode node, Map parent, int trCount) {
		List childList = new ArrayList();
		String oidType = "multiple";

		// trCount 0 means parent is a fresh map, so the node's own fields go into it. A nonzero
		// value, as addSubTree passes, means the caller already filled the entry and only children
		// are added. Assigning trCount changes only this call's copy.
		if (trCount == 0) {
			String syntax = "--";
			String status = "--";
			String description = "";
			String oid = "";
			String[] imgStr = getIconSource(node);
			if (node.isScalar()) {
				oidType = "node";
			}
			boolean checkNumeric;
			if (node.getSyntax() != null) {
				syntax = node.getSyntax().getDescription();
			}
			if (node.getStatus() != null) {
				status = node.getStatus();
			}
			if (node.getDescription() != null) {
				description = node.getDescription();
			}
			if (node.getNumberedOIDString() != null) {
				oid = node.getNumberedOIDString();
			}
			if (!node.isTable()) {
				// checkNumeric is false only when the syntax description starts with
				// "DisplayString". Example: "DisplayString" gives false, "Counter32" gives true.
				// Tables get an isTable flag instead.
				checkNumeric = !syntax.startsWith("DisplayString");
				parent.put("checkNumeric", checkNumeric);
			} else {
				parent.put("isTable", node.isTable());
			}
			parent.put(textCaseArr[0], node.getLabel());
			parent.put("Syntax", syntax);
			parent.put("Status", status);
			parent.put("Description", description);
			parent.put("ObjectID", oid);
			parent.put("type", oidType);
			parent.put(textCaseArr[1], childList);
			// getIconSource returns {type name, image path}.
			parent.put("icon", imgStr[1]);
			parent.put("nodeType", imgStr[0]);
			trCount++;
		} else {
			trCount++;
		}
		Vector list = node.getChildList();
		if ((list == null) || (list.size() == 0)) {
			trCount = count;
			return;
		}
		boolean checkNumeric;
		int i = 0;
		Enumeration en = list.elements();
		while (en.hasMoreElements()) {
			MibNode child = (MibNode) en.nextElement();
			String childsyntax = "--";
			String childstatus = "--";
			String childdescription = "";
			String childoid = "";
			String[] childImgStr = getIconSource(child);
			if (child.isScalar()) {
				oidType = "node";
			}
			if (child.getSyntax() != null) {
				childsyntax = child.getSyntax().getDescription();
			}
			if (child.getStatus() != null) {
				childstatus = child.getStatus();
			}
			if (child.getDescription() != null) {
				childdescription = child.getDescription();
			}
			if (child.getNumberedOIDString() != null) {
				childoid = child.getNumberedOIDString();
			}
			Map children = new LinkedHashMap();
			children.put(textCaseArr[0], child.getLabel());
			children.put("Syntax", childsyntax);
			children.put("Status", childstatus);
			children.put("Description", childdescription);
			children.put("ObjectID", childoid);
			children.put("type", oidType);
			if (!child.isTable()) {
				checkNumeric = !childsyntax.startsWith("DisplayString");
				children.put("checkNumeric", checkNumeric);
			} else {
				children.put("isTable", child.isTable());
			}
			children.put("icon", childImgStr[1]);
			children.put("nodeType", childImgStr[0]);
			// A child that has children of its own gets an empty list now, which the recursion
			// below fills.
			if ((child.getChildList() != null) && !child.getChildList().isEmpty()) {
				children.put(textCaseArr[1], new ArrayList());
			}
			// Children this module cannot resolve by label are skipped together with their
			// subtrees, so the tree shows only this module's nodes.
			if (mib.getMibNodeByName(child.getLabel()) == null) {
				trCount = count;
				continue;
			}
			((List) parent.get(textCaseArr[1])).add(children);
			count++;
			// The child's map becomes the parent of the next level, so its descendants land in its
			// own list.
			addSubTree(mib, child, count, trCount, children);
		}
	}

	/**
	 * Recurses through addAllChildren only for nodes without a syntax. A node with a syntax is
	 * treated as a leaf. The method is synchronized on this instance.
	 */
	private synchronized void addSubTree(MibModule mib, MibNode node, int count, int trCount, Map parent) {
		if (node == null) {
			trCount++;

			return;
		}
		// node.getParent() must not be null here; the nodes passed in are children found through
		// their parent's child list.
		String treeCountStr = (String) parent.get(node.getParent().getLabel());
		if (treeCountStr == null) {
			treeCountStr = trCount + "";
		} else if (treeCountStr.equals("")) {
			treeCountStr = trCount + "";
		}
		String oidType = "multiple";
		String syntax = "--";
		String status = "--";
		String description = "";
		String oid = "";
		if (node.isScalar()) {
			oidType = "node";
		}
		if (node.getSyntax() != null) {
			syntax = node.getSyntax().getDescription();
		}
		if (node.getStatus() != null) {
			status = node.getStatus();
		}
		if (node.getDescription() != null) {
			description = node.getDescription();
		}

		if (node.getNumberedOIDString() != null) {
			oid = node.getNumberedOIDString();
		}

		if (node.isTableEntry()) {
			trCount++;
		}

		if (node.getSyntax() == null) {
			addAllChildren(mib, node, parent, trCount);
		}
	}

	/**
	 * Flat v2 form of the textual-convention group. Each call appends one entry to the shared
	 * tcList and rewrites the group label, list and icon class in textualconvention.
	 */
	private void addAllTCChildren(MibTC node, Map mibtc, Map tc, Map textualconvention, List tcList) {
		count++;
		String syntax = "--";
		String status = "--";
		String description = "";
		String text = "";
		String imgStr = "images/mib_textcon.gif";
		if (node.getSyntax() != null) {
			// The syntax is shown through toString, not through getDescription as node syntaxes
			// are.
			syntax = node.getSyntax().toString();
		}
		if (node.getStatus() != null) {
			status = node.getStatus();
		}
		if (node.getTCDescription() != null) {
			description = node.getTCDescription();
		}
		if (node.getName() != null) {
			text = node.getName();
		}
		tc.put(textCaseArr[0], text);
		tc.put("Syntax", syntax);
		tc.put("Status", status);
		tc.put("ObjectID", "--");
		tc.put("Description", description);
		tc.put("icon", "/webclient/devices/images/page.gif");
		tcList.add(tc);
		textualconvention.put(textCaseArr[0], "TEXTUALCONVENTION");
		textualconvention.put(textCaseArr[1], tcList);
		textualconvention.put("icon", "icon-textualconvention");
	}

	/**
	 * Grouped form. The list and gif icon sit in mibtc, which textualconvention holds under
	 * "TEXTUALCONVENTION". Entries here have no ObjectID field.
	 */
	private void addAllTCChildren(MibModule mib, MibTC node, Map mibtc, Map selectedmib, Map tc, Map textualconvention, int parent, List tcList) {
		count++;
		String syntax = "--";
		String status = "--";
		String description = "";
		String text = "";
		String imgStr = "images/mib_textcon.gif";
		if (node.getSyntax() != null) {
			syntax = node.getSyntax().toString();
		}
		if (node.getStatus() != null) {
			status = node.getStatus();
		}
		if (node.getTCDescription() != null) {
			description = node.getTCDescription();
		}
		if (node.getName() != null) {
			text = node.getName();
		}
		tc.put(textCaseArr[0], text);

		tc.put("Syntax", syntax);
		tc.put("Status", status);
		tc.put("Description", description);
		tc.put("icon", "/webclient/devices/images/page.gif");
		tcList.add(tc);

		mibtc.put(textCaseArr[1], tcList);
		mibtc.put("icon", imgStr);
		textualconvention.put("TEXTUALCONVENTION", mibtc);
	}

	/**
	 * Lists every entry name in the MIB directory, subdirectories included, sorted by a Collator
	 * for the default locale. Returns "mibList" as a Vector, or "error" when the directory is
	 * missing or empty. Exceptions are only logged, leaving empty Properties.
	 */
	public Properties getMibList() {
		Properties prop = new Properties();
		try {
			File mibdir = new File(NmsUtil.MIBDIR);
			if (mibdir.exists()) {
				Vector v = new Vector();
				String[] str = mibdir.list();
				if ((str != null) && (str.length > 0)) {
					Arrays.sort(str, Collator.getInstance());

					for (int i = 0; i < str.length; i++) {
						v.add(str[i]);

					}
					prop.put("mibList", v);
				} else {
					prop.put("error", NmsUtil.GetString("webclient.tools.mibbrowser.folder.empty"));
					OpManagerLogger.printLog(4,
							"Mibs folder is empty " + NmsUtil.MIBDIR);
				}
			} else {
				prop.put("error", NmsUtil.GetString("webclient.tools.mibbrowser.folder.missing"));
			}
		} catch (Exception ex) {
			OpManagerLogger.printLog(4, "Exception for getMibList :::::" + ex.getMessage());
		}

		return prop;
	}

	/*
	 * **************************Method to Upload Mib File to folder
	 * ****************************
	 */
	public Properties uploadMib(HttpServletRequest request) {
		// Saves an uploaded MIB under the module name found inside the file and then loads it.
		// Returns "mibname" and "message" on success, or "error". A request without a "mibFile"
		// part returns empty Properties. Exceptions are printed, and whatever was collected is
		// returned.
		Properties toReturn = new Properties();
		try {

			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			if (isMultipart) {
				InputStream is = null;
				OutputStream out = null;

				File f = null;

				SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(request);
				ITOMSecurityRequestWrapper isrWrapper = new ITOMSecurityRequestWrapper(secureRequest);

				UploadedFileItem uploadedFileItem = isrWrapper.getMultipartParameter("mibFile");
				if (uploadedFileItem != null) {

					String uploadedFileName = uploadedFileItem.getFileName();
					f = uploadedFileItem.getUploadedFile();
					is = new FileInputStream(f);
					String fileName = NmsUtil.MIBDIR + FilenameUtils.getName(uploadedFileName);
					File logoFile = new File(fileName);
					String mibFileLoc = new File(NmsUtil.MIBDIR).getCanonicalPath();
					// Skip supplied file path.
					String filename = logoFile.getName().toLowerCase();
					// Checked on the lower-cased name, so "IF-MIB.MY" passes as ".my". A name with
					// no extension is also accepted.
					if (filename.endsWith(".txt") || filename.endsWith(".mib") || filename.endsWith(".my") || filename.endsWith(".mi2") || "".equals(FilenameUtils.getExtension(logoFile.getName()))) {
						// A separate stream is used for scanning, so is still starts at the first
						// byte when the copy below runs.
						InputStream is_temp = new FileInputStream(f);
						BufferedReader br = new BufferedReader(new InputStreamReader(is_temp, "UTF-8"));
						String line;
						String orgMibName = null;
						while ((line = br.readLine()) != null) {
							if (line.contains("DEFINITIONS ::= BEGIN")) {
								// Takes the text before DEFINITIONS on the first line that has the
								// marker. Example: "IF-MIB DEFINITIONS ::= BEGIN" gives "IF-MIB".
								orgMibName = line.split("DEFINITIONS")[0].trim();
								break;
							}

						}
						if (orgMibName == null) {
							// MIB File Doesnt contain Definition text.
							logger.log(Level.WARNING, "Error:: DEFINITIONS text is missing in " + uploadedFileName);
							toReturn.put("error", NmsUtil.GetString("webclient.tools.mibbrowser.upload.fail"));
							return toReturn;
						}
						logger.log(Level.WARNING, "Original Mibs name " + orgMibName);

						if (XSSUtil.detectXSS(orgMibName)) {
							logger.log(Level.WARNING, "Import MIB is not added in OpUtils Since XSS input found in One of the param value :" + orgMibName);
							toReturn.put("error", NmsUtil.GetString("webclient.tools.mibbrowser.upload.fail"));
							return toReturn;
						}
						// Comes from the lower-cased name, so the saved file always has a
						// lower-case extension, with its dot added back.
						String fextension = FilenameUtils.getExtension(filename);
						if (fextension == null || "".equals(fextension)) {
							fextension = "";
						} else {
							fextension = "." + fextension;
						}
						// The upload is first written under a time-based name from
						// getFileNameWithDate, and the checks below run before the final name is
						// used.
						File importedFile = new File(mibFileLoc + File.separator + getFileNameWithDate(fextension));
						OpManagerLogger.printLog(4,
								" MIB file with date "
								+ importedFile.getCanonicalPath());
						out = new FileOutputStream(importedFile);
						int c = 0;
						while ((c = is.read()) != -1) {
							out.write(c);
						}
						out.flush();
						out.close();

						// The final name comes from the module name in the file's contents, not
						// from the uploaded file name.
						File destFile = new File(mibFileLoc + File.separator + orgMibName + fextension);

						// The canonical parent has to be the MIB directory itself. A module name
						// containing a separator or "..", such as "../x", resolves elsewhere, and
						// the temporary file is deleted.
						if (!mibFileLoc.equals(destFile.getCanonicalFile().getParent())) {
							logger.log(Level.WARNING, "Error:: Invalid MIB name in " + uploadedFileName);
							importedFile.delete();
							toReturn.put("error", NmsUtil.GetString("webclient.tools.mibbrowser.upload.fail"));
							return toReturn;
						}

						// An existing file of the same name is never overwritten; the temporary
						// copy is simply deleted.
						if (destFile.exists()) {
							toReturn.put("error", NmsUtil.GetString("webclient.tools.mibbrowser.file.exists"));

							importedFile.delete();

						} else {
							CommonUtil.copyFile(importedFile, destFile, 10000);
							importedFile.delete();
							// Loads through loadMibModulesAndNodes with the saved file name, for
							// example "IF-MIB.my". On a load error the new file is deleted, so a
							// broken MIB is not left in the directory.
							Map loadedFileProps = loadMibModulesAndNodes(destFile.getName(), null);
							if (((loadedFileProps.get("error")) == null) || (loadedFileProps.get("error").toString().isEmpty())) {
								toReturn.put("mibname", destFile.getName());
							} else {

								// deleting the file uploaded and returning the exact mib error
								File delFile = destFile;
								if (delFile.exists()) {
									delFile.delete();
								}
								toReturn.put("error", loadedFileProps.get("error"));

							}

							toReturn.put("message", NmsUtil.GetString("webclient.tools.mibbrowser.uploadmib.success"));

						}
					} else {
						toReturn.put("error", (String) NmsUtil.GetString("webclient.tools.mibbrowser.file.extension"));
						return toReturn;
					}
					// Reached after the exists and load outcomes as well as after success. Uploads
					// rejected earlier return before any audit entry is written.
					Audit audit = new Audit();
					audit.addAuditData("ALL_TOOLS", 1, uploadedFileName, "Device upload in mib browser", "opu.audit.UPLOAD_MIB", uploadedFileName);
					return toReturn;

				} else {
					return toReturn;
				}
			} else {
				toReturn.put("error", (String) NmsUtil.GetString("webclient.tools.mibbrowser.upload.fail"));
				return toReturn;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Sets up the target through setTargetDetail, then forces version 3 with the given user,
	 * context and protocols, and runs engine discovery. Returns "NoError" or a message for the
	 * failure.
	 */
	public String snmpv3Discovery(Properties prop) {

		String host = (String) prop.get("host");
		String port = (String) prop.get("port");
		setTargetDetail(host, prop);

		String targetKey = prop.getProperty("SnmpVersion") + "_" + host;
		SnmpTarget target = getTarget(targetKey);
		OpManagerLogger.printLog(4,
				" snmpV3Discovery Process is started...");
		String userName = (String) prop.get("userName");
		String contextName = (String) prop.get("contextName");
		String authProtocol = (String) prop.get("authProtocol");
		String privProtocol = (String) prop.get("privProtocol");
		String authPassword = (String) prop.get("authPassword");
		String privPassword = (String) prop.get("privPassword");

		target.setSnmpVersion(3);
		target.setTargetHost(host);

		// A port that is not a number is logged, and the target keeps its previous port.
		try {
			target.setTargetPort(Integer.parseInt(port));
		} catch (Exception ex) {
			OpManagerLogger.printLog(4,
					" Invalid port for Snmp V3 Discovery");
			ex.printStackTrace();
		}

		target.setPrincipal(userName);
		target.setContextName(contextName);
		target.validateUser(true);

		// The level starts at 0, goes to 1 once authentication is configured and to 3 when privacy
		// is added as well. A protocol name not in the lists below leaves the protocol as it was,
		// but still raises the level.
		target.setSecurityLevel((byte) 0);
		if (!(authProtocol == null || authProtocol.equalsIgnoreCase("none"))) {
			target.setAuthPassword(authPassword);
			if (authProtocol.equals("MD5")) {
				target.setAuthProtocol(21);
			} else if (authProtocol.equals("SHA")) {
				target.setAuthProtocol(22);
			} else if (authProtocol.equals("SHA-256")) {
				target.setAuthProtocol(23);
			} else if (authProtocol.equals("SHA-512")) {
				target.setAuthProtocol(24);
			}
			target.setSecurityLevel((byte) 1);

			// Privacy is only looked at when authentication is enabled. Without authentication any
			// privacy input is ignored.
			if (privProtocol == null || privProtocol.equalsIgnoreCase("none")) {
				target.setPrivPassword(null);
				target.setPrivProtocol(51);
			} else {
				target.setPrivPassword(privPassword);
				if (privProtocol.equals("DES")) {
					target.setPrivProtocol(50);
				} else if (privProtocol.equals("AES-128")) {
					target.setPrivProtocol(49);
				} else if (privProtocol.equals("AES-192")) {
					target.setPrivProtocol(48);
				} else if (privProtocol.equals("AES-256")) {
					target.setPrivProtocol(47);
				}
				target.setSecurityLevel((byte) 3);
			}
		} else {
			target.setAuthPassword(null);
			target.setAuthProtocol(20);
			target.setPrivPassword(null);
			target.setPrivProtocol(51);
		}

		// The SNMPV3LOG setting has to exist. If it is missing, v3Debug is null and the equals
		// call throws.
		String v3Debug = (String) OpManagerServerUtil.systemSettingsProps.get("SNMPV3LOG");
		if (v3Debug.equals("true")) {
			target.setDebug(true);
		}

		// A result of -3 is handled by manage_v3_tables and recorded as alreadyExists.
		int discoveryResult = target.create_v3_tables();

		boolean alreadyExists = false;
		if (discoveryResult == -3) {
			target.manage_v3_tables();
			alreadyExists = true;
		}

		OpManagerLogger.printLog(4, " alreadyExists " + alreadyExists + " ErrorCode " + target.getErrorCode());

		// Success needs an existing or non-negative result, together with error code -1, the value
		// this method treats as no error.
		if ((alreadyExists || discoveryResult >= 0) && target.getErrorCode() == -1) {
			if (contextName != null) {
				// verify the context by fetching sysObjectID
				target.setSnmpOID(new SnmpOID(".1.3.6.1.2.1.1.2.0"));
				target.snmpGetVariableBinding();
				// The context check treats codes -1 and 0 as passing. Codes 16 and 46 get their
				// own messages, and any other code uses the library's error text.
				if (target.getErrorCode() != -1 && target.getErrorCode() != 0) {
					if (target.getErrorCode() == 16) {
						return NmsUtil.GetString("webclient.admin.devicetype.rfc1213autherror");
					}
					if (target.getErrorCode() == 46) {
						return NmsUtil.GetString("webclient.admin.devicetype.unknownusername");
					}
					return ErrorMessages.getErrorString(target.getErrorCode());
				}
			}
			OpManagerLogger.printLog(4, " target.getErrorCode() " + target.getErrorCode() + " discoveryResult " + discoveryResult);
			return ("NoError");
		} else {
			int errorcode = target.getErrorCode();
			// Codes not listed below fall through with the default "NoError" string.
			String errorString = "NoError";
			if (errorcode == 51) {
				errorString = NmsUtil.GetString("webclient.admin.devicetype.discoveryfailed");
			} else if (errorcode == 52) {
				errorString = NmsUtil.GetString("webclient.admin.devicetype.timesyncfailed");
			} else if (errorcode == 48) {
				errorString = NmsUtil.GetString("webclient.admin.devicetype.incorrectauthprotocol");
			} else if (errorcode == 49) {
				errorString = NmsUtil.GetString("webclient.admin.devicetype.incorrectprivprotocol");
			} else if (errorcode == 47) {
				errorString = NmsUtil.GetString("webclient.admin.devicetype.incorrectengineid");
			} else if (errorcode == 46) {
				errorString = NmsUtil.GetString("webclient.admin.devicetype.unknownusername");
			} else if (errorcode == 44) {
				errorString = NmsUtil.GetString("webclient.admin.devicetype.incorrectsecuritylevel");
			} else if (errorcode == 53) {
				errorString = NmsUtil.GetString("webclient.admin.devicetype.incorrectprivprotocol");
			}

			return (errorString);
		}

	}

	/**
	 * Builds new Properties on every call. Keys are the type names returned by getIconSource
	 * followed by "_IMAGE", which is how getIconSource finds its image.
	 */
	public Properties getTreeIcons() {
		Properties treeImages = new Properties();
		String imgDir = "/apiclient/fluidicv2/img/";
		treeImages.put("DOT_IMAGE", imgDir + "mib_directory.gif");
		treeImages.put("BACK_IMAGE", imgDir + "goback.png");
		treeImages.put("FOLDER_CLOSED_IMAGE", imgDir + "folder.gif");
		treeImages.put("EXT_INDEX_IMAGE", imgDir + "mib_extkey.gif");
		treeImages.put("INDEX_IMAGE", imgDir + "mib_key.gif");
		treeImages.put("LEAF_IMAGE", imgDir + "mib_node.gif");
		treeImages.put("RESTRICTED_IMAGE", imgDir + "mib_Nonode.gif");
		treeImages.put("TABLE_IMAGE", imgDir + "mib_table.gif");
		treeImages.put("ENTRY_IMAGE", imgDir + "mib_entry.gif");
		treeImages.put("TRAP_LIST_IMAGE", imgDir + "mib_trap.gif");
		treeImages.put("TC_LIST_IMAGE", imgDir + "mib_textcon.gif");
		return treeImages;
	}

	/**
	 * Picks the icon type in a fixed order. A leaf is checked as imported, then as one of its
	 * parent's index names, then as writeable, then readable, then other. After that come table,
	 * entry, a node with children, and a node without. Example: a read-only column named among its
	 * entry's indexes gives "INDEX", not "RESTRICTED". A leaf with no parent throws.
	 */
	public String[] getIconSource(MibNode obj) {
		MibNode x = obj;
		String[] toRet = new String[2];

		if (x.isLeaf()) {

			// leaf

			MibNode y = x.getParent();
			Vector v = new Vector();
			v = y.getIndexNames();

			if (x.isImportedNode()) {

				// incoming index key

				toRet[0] = "EXT_INDEX";
				toRet[1] = getTreeIcons().getProperty("EXT_INDEX_IMAGE");
				return toRet;
			}

			else if (v != null && v.contains(x.getLabel()))
			{
				// native index key

				toRet[0] = "INDEX";
				toRet[1] = getTreeIcons().getProperty("INDEX_IMAGE");
				return toRet;
			}

			else if (x.isWriteable()) {

				// leaf

				toRet[0] = "LEAF";
				toRet[1] = getTreeIcons().getProperty("LEAF_IMAGE");
				return toRet;
			}

			else if (x.isReadable()) {

				// restricted

				toRet[0] = "RESTRICTED";
				toRet[1] = getTreeIcons().getProperty("RESTRICTED_IMAGE");
				return toRet;
			} else {
				// not accessible

				toRet[0] = "BACK";
				toRet[1] = getTreeIcons().getProperty("BACK_IMAGE");
				return toRet;
			}
		}

		else if (x.isTable())

		{
			// table

			toRet[0] = "TABLE";
			toRet[1] = getTreeIcons().getProperty("TABLE_IMAGE");
			return toRet;
		}

		else if (x.isTableEntry())

		{
			// entry

			toRet[0] = "ENTRY";
			toRet[1] = getTreeIcons().getProperty("ENTRY_IMAGE");
			return toRet;
		}

		else

		{
			Vector v = x.getChildList();

			if ((v != null) && (v.size() > 0))

			{
				// contains child(ren)

				toRet[0] = "FOLDER_CLOSED";
				toRet[1] = getTreeIcons().getProperty("FOLDER_CLOSED_IMAGE");
				return toRet;
			}

			else

			{
				// no child

				toRet[0] = "DOT";
				toRet[1] = getTreeIcons().getProperty("DOT_IMAGE");
				return toRet;
			}
		}
	}

	// Fills the SNMP details of the first credential that works for the device
	public Properties setCredentialForDevice(String deviceName, String credentialNames, Properties snmpDetail) {
		try {
			// A null or empty list, or an exception, returns snmpDetail unchanged. No usable name
			// returns null. If no credential works, the last check's Properties are returned
			// instead of snmpDetail.
			if ((credentialNames != null) && credentialNames.length() > 0) {

				ArrayList<String> finalCredList = new ArrayList<>();
				FillCredentialDetails fillCredDetails = null;
				fillCredDetails = new FillCredentialDetails();
				List credList = Arrays.asList(fillCredDetails.getAllCredentials());
				// The names are split on commas and passed through trimArray before matching.
				String[] credArray = APIUtil.getInstance().trimArray(credentialNames.split(","));
				for (String credentialName : credArray) {
					// Unknown names are dropped silently. The order given is kept and decides
					// which working credential wins.
					if (credList.contains(credentialName)) {
						finalCredList.add(credentialName);
					}
				}
				if (finalCredList.size() <= 0) {
					return null;
				}
				// get Credentials
				String actualDeviceCredential = null;
				Properties checkResult = new Properties();
				for (String credentialNameTemp : finalCredList) {
					CredentialTest credentialTest = new CredentialTest();
					checkResult = credentialTest.checkSnmpWithRetries(deviceName, credentialNameTemp);
					String result = checkResult.getProperty("result");
					if ((result != null) && result.equalsIgnoreCase("true")) {
						actualDeviceCredential = credentialNameTemp;
						break;
					}
				}
				if (actualDeviceCredential == null) {
					return checkResult;
				}
				DataObject snmpCredDO = CredentialsUtil.getInstance().getSnmpCredentialDO(actualDeviceCredential);
				if (!snmpCredDO.isEmpty()) {
					Row snmpRow = null;
					if ((snmpRow = snmpCredDO.getRow("SNMPV3CREDENTIALDETAILS")) != null) {
						String userName = (String) snmpRow.get("USERNAME");
						String coname = (String) snmpRow.get("CONTEXTNAME");
						String authProtocol = (String) snmpRow.get("AUTHPROTOCOL");
						String authPassword = (String) snmpRow.get("AUTHPASSWORD");
						// A blank protocol becomes "None" with an empty password, the value
						// snmpv3Discovery treats as disabled.
						if (authProtocol == null || "".equals(authProtocol)) {
							authProtocol = "None";
							authPassword = "";
						}
						String privProtocol = (String) snmpRow.get("PRIVPROTOCOL");
						String privPassword = (String) snmpRow.get("PRIVPASSWORD");
						if (privProtocol == null || "".equals(privProtocol)) {
							privProtocol = "None";
							privPassword = "";
						}
						snmpDetail.setProperty("SnmpVersion", "snmp3");
						snmpDetail.setProperty("contextName", (coname == null ? "" : coname));
						snmpDetail.setProperty("userName", userName);
						snmpDetail.setProperty("authProtocol", authProtocol);
						snmpDetail.setProperty("privProtocol", privProtocol);
						snmpDetail.setProperty("authPassword", authPassword);
						snmpDetail.setProperty("privPassword", privPassword);
						// Concatenating with "" turns a null column into the text "null".
						snmpDetail.setProperty("retries", "" + snmpRow.get("RETRIES"));
						snmpDetail.setProperty("port", "" + snmpRow.get("PORT"));
						snmpDetail.setProperty("timeout", "" + snmpRow.get("TIMEOUT"));
						return snmpDetail;
					} else if ((snmpRow = snmpCredDO.getRow("SnmpCredentialDetails")) != null) {
						String readCommunity = (String) snmpRow.get("READCOMMUNITY");
						snmpDetail.setProperty("SnmpVersion", "snmp1");
						snmpDetail.setProperty("community", readCommunity);
						// Defaults of 50 and 0 are filled in only when the caller did not supply
						// these keys.
						if (snmpDetail.getProperty("maxrepetitions") == null) {
							snmpDetail.setProperty("maxrepetitions", "50");
						}
						if (snmpDetail.getProperty("nonrepeaters") == null) {
							snmpDetail.setProperty("nonrepeaters", "0");
						}
						snmpDetail.setProperty("retries", "" + snmpRow.get("RETRIES"));
						snmpDetail.setProperty("port", "" + snmpRow.get("PORT"));
						snmpDetail.setProperty("timeout", "" + snmpRow.get("TIMEOUT"));
						// The version is first set to "snmp1" and then corrected by a live probe.
						setSnmpVersionV1ORV2(deviceName, snmpDetail);
						return snmpDetail;
					}
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printLog(4,
					"Exception Occurred in setCredentialForDevice() in MibBrowserApiUtil.java || Ex : {0}" + ex);
			ex.printStackTrace();
		}
		return snmpDetail;
	}

	/**
	 * Method to get the SNMP version of the device credential V1 or V2
	 *
	 * @param deviceName
	 * @param snmpDetail
	 */
	public void setSnmpVersionV1ORV2(String deviceName, Properties snmpDetail) {
		// Tries a v2 ping first and a v1 ping second; the last argument is 2 and then 1, matching
		// each log line. Port, retries and timeout are parsed from snmpDetail, so a missing or
		// non-numeric value throws NumberFormatException. If neither ping answers, SnmpVersion is
		// left as it was.
		boolean snmpV2Respond = false;
		SnmpPing snmpPing = new SnmpPing();
		snmpV2Respond = snmpPing.snmpping(deviceName, snmpDetail.getProperty("community"), Integer.parseInt("" + snmpDetail.getProperty("port")), Integer.parseInt("" + snmpDetail.getProperty("retries")), Integer.parseInt("" + snmpDetail.getProperty("timeout")), 2);

		if (snmpV2Respond) {
			logger.log(Level.WARNING,
					"Mib Browser respond to snmp version 2 for device  snmpDetail.. {0}", deviceName);
			snmpDetail.setProperty("SnmpVersion", "snmp2");
		} else {
			boolean snmpV1Respond = snmpPing.snmpping(deviceName, snmpDetail.getProperty("community"), Integer.parseInt("" + snmpDetail.getProperty("port")), Integer.parseInt("" + snmpDetail.getProperty("retries")), Integer.parseInt("" + snmpDetail.getProperty("timeout")), 1);
			if (snmpV1Respond) {
				logger.log(Level.WARNING,
						"Mib Browser respond to snmp version 1 for device  snmpDetail.. {0}", deviceName);
				snmpDetail.setProperty("SnmpVersion", "snmp1");
			} else {
				logger.log(Level.WARNING, "Mib Browser No responded to given snmp credentials for device " + deviceName);
			}
		}
	}

	// Creating a common func for get method
	public Properties getSNMPVarbind(Properties snmpDetail) {
		// Like snmpGet, but the host comes from snmpDetail, no MIB is loaded, and typed values are
		// returned. "result" is a map from OID or instance to value, with flags telling whether
		// absolute values may be saved and of which type.
		Properties snmp = new Properties();
		SnmpOID oid = null;
		SnmpTarget target = null;
		String remoteaddress = snmpDetail.getProperty("host");
		/* below part of Code forms the target Details */
		Properties targetProp = setTargetDetail(remoteaddress, snmpDetail);

		if (targetProp.get("error") != null) {

			return targetProp;
		}
		String targetKey = snmpDetail.getProperty("SnmpVersion") + "_" + remoteaddress;
		target = MibBrowserApiUtil.getTarget(targetKey);
		boolean scalar = false;
		SnmpVarBind responseVarBind1 = null;
		String oidstr = snmpDetail.getProperty("oid");
		String oidToReturn = snmpDetail.getProperty("oid");
		oid = mibOps.getSnmpOID(oidstr);

		SnmpVarBind[][] result = (SnmpVarBind[][]) null;

		target.setSnmpOID(oid);

		MibNode node = mibOps.getMibNode(oid);
		String syntax = null;
		if (node != null && node.getSyntax() != null) {
			syntax = node.getSyntax().getDescription();
		}

		String instance = null;
		if (node != null) {
			// instance stays null when the library returns null, unlike snmpGet's "none", so such
			// OIDs reach the scalar and table branches.
			if ((mibOps.getInstanceString(oid) != null)) {
				instance = mibOps.getInstanceString(oid);
			}
			if ((instance != null) && !(instance.equals("")))

			{
				responseVarBind1 = target.snmpGetVariableBinding();
				scalar = true;
			} else if (node.isScalar()) {
				oidstr = oidstr + ".0";
				snmpDetail.put("oidstr", oidstr.toString());
				oid = mibOps.getSnmpOID(oidstr);
				scalar = true;

				target.setSnmpOID(oid);
				responseVarBind1 = target.snmpGetVariableBinding();

			} else if (node.isTable()) {
				result = target.snmpGetAllVariableBindings();
			} else {
				result = target.snmpGetAllVariableBindings();
			}
		}
		String resultStr2 = snmpDetail.getProperty("resultstr");
		if (resultStr2 == null) {
			resultStr2 = "";
		}

		// type codes: 2 INTEGER, 4 OCTET STRING, 65 Counter32, 67 TimeTicks, 70 Counter64
		if (scalar) {
			if (responseVarBind1 == null) {
				snmp.put("error", NmsUtil.GetString("webclient.customoid.noresponse.error") + " " + target.getErrorString() + resultStr2);
				return snmp;
			} else {
				HashMap nodeResult = new HashMap();
				boolean showSaveAbsolutes = false;
				String saveAbsolutesType = "COUNTER";
				// Integer and both counter types enable saving absolutes; the type is "INTEGER"
				// for integers and "COUNTER" otherwise. TimeTicks is returned as a number but does
				// not enable it.
				if ((responseVarBind1.getVariable().getType() == 70) || (responseVarBind1.getVariable().getType() == 65) || (responseVarBind1.getVariable().getType() == 2)) {
					showSaveAbsolutes = true;
					saveAbsolutesType = (responseVarBind1.getVariable().getType() == 2) ? "INTEGER" : "COUNTER";
				}

				if ((responseVarBind1.getVariable().getType() == 2) || (responseVarBind1.getVariable().getType() == 70) || (responseVarBind1.getVariable().getType() == 65) || (responseVarBind1.getVariable().getType() == 67)) {

					nodeResult.put(oidToReturn, responseVarBind1.getVariable().getNumericValueAsString());
				} else {
					boolean isNumericPassed = false;
					double resultDouble = 0;
					if (responseVarBind1.getVariable().getType() == 4 && (syntax != null)) {
						try {
							byte[] respBytes = responseVarBind1.getVariable().toBytes();
							// Octet strings whose syntax is a float convention are decoded as
							// big-endian IEEE values when the length is exactly 4 or 8. Example:
							// bytes 3F 80 00 00 give bits 0x3F800000, which is 1.0.
							if (syntax.equalsIgnoreCase("Float32TC") && respBytes.length == 4) {
								int floatInt = convertBytesToInt(respBytes);
								resultDouble = Float.intBitsToFloat(floatInt);
								isNumericPassed = true;
							} else if (syntax.equalsIgnoreCase("Float64TC") && respBytes.length == 8) {
								long doubleLong = convertBytesToLong(respBytes);
								resultDouble = Double.longBitsToDouble(doubleLong);
								isNumericPassed = true;
							}
							// When neither convention matches, "0.0" is written here but replaced
							// at the next check, because isNumericPassed is still false.
							nodeResult.put(oidToReturn, String.valueOf(resultDouble));
						} catch (Exception ex) {
							ex.printStackTrace();
							isNumericPassed = false;
						}
					}
					if (!isNumericPassed) {
						nodeResult.put(oidToReturn, mibOps.toString(responseVarBind1.getVariable(), responseVarBind1.getObjectID()));
					}
				}
				snmp.put("result", nodeResult);
				snmp.put("showSaveAbsolutes", showSaveAbsolutes);
				snmp.put("saveAbsolutesType", saveAbsolutesType);
				return snmp;
			}
		} else {
			if ((result != null) && (result[0] != null)) {
				HashMap multipleResult = new HashMap();
				try {
					boolean showSaveAbsolutes = false;
					String saveAbsolutesType = "COUNTER";
					for (int i = 0; i < result.length; i++) {
						for (int j = 0; j < result[i].length; j++) {
							// An absent "processOutput" makes this call throw, and the catch turns
							// that into the generic error. "true" keys each value by its instance
							// string, holding oid and resultant. Otherwise values are keyed by
							// full OID string.
							if ((snmpDetail.getProperty("processOutput")).equalsIgnoreCase("true")) {
								String displayOID = result[i][j].getObjectID() + "";
								String instancetoRet = mibOps.getInstanceString(result[i][j].getObjectID());
								Properties varbindProp = new Properties();
								varbindProp.setProperty("oid", result[i][j].getObjectID() + "");

								if ((result[i][j].getVariable().getType() == 70) || (result[i][j].getVariable().getType() == 65) || (result[i][j].getVariable().getType() == 2)) {
									showSaveAbsolutes = true;
									// Over several bindings the flag stays on once set, and the
									// type reflects the last integer or counter binding seen.
									saveAbsolutesType = (result[i][j].getVariable().getType() == 2) ? "INTEGER" : "COUNTER";
								}

								if ((result[i][j].getVariable().getType() == 2) || (result[i][j].getVariable().getType() == 70) || (result[i][j].getVariable().getType() == 65) || (result[i][j].getVariable().getType() == 67)) {

									varbindProp.setProperty("resultant", result[i][j].getVariable().getNumericValueAsString());
								} else {
									varbindProp.setProperty("resultant", mibOps.toString(result[i][j].getVariable(), result[i][j].getObjectID()));
								}
								multipleResult.put(instancetoRet, varbindProp);
							} else {
								if ((result[i][j].getVariable().getType() == 70) || (result[i][j].getVariable().getType() == 65) || (result[i][j].getVariable().getType() == 2)) {
									showSaveAbsolutes = true;
									saveAbsolutesType = (result[i][j].getVariable().getType() == 2) ? "INTEGER" : "COUNTER";
								}
								if ((result[i][j].getVariable().getType() == 2) || (result[i][j].getVariable().getType() == 70) || (result[i][j].getVariable().getType() == 65) || (result[i][j].getVariable().getType() == 67)) {
									multipleResult.put(result[i][j].getObjectID().toString(), result[i][j].getVariable().getNumericValueAsString());
								} else {
									multipleResult.put(result[i][j].getObjectID().toString(), mibOps.toString(result[i][j].getVariable(), result[i][j].getObjectID()));
								}
							}
						}
					}
					snmp.put("result", multipleResult);
					snmp.put("showSaveAbsolutes", showSaveAbsolutes);
					snmp.put("saveAbsolutesType", saveAbsolutesType);
					return snmp;
				} catch (Exception e) {
					e.printStackTrace();
					snmp.put("error", NmsUtil.GetString("webclient.tools.mibbrowser.snmpget.error") + " " + "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" + snmpDetail.getProperty("resultstr"));

					return snmp;
				}
			} else {
				String targetStr = target.getErrorString();
				// The library's "No error" text is dropped, so the message is not contradicted.
				if (targetStr.equalsIgnoreCase("No error")) {
					targetStr = "";
				}
				snmp.put("error", NmsUtil.GetString("webclient.customoid.noresponse.error") + " " + targetStr + resultStr2);
				return snmp;
			}
		}
	}

	/**
	 * Classifies the OIDs of an expression. It returns "validOIDExpression", plus "type" of
	 * "scalar" or "multiple" when valid, or "errorMsg" when not.
	 */
	public Properties validateOIDTypes(String[] oidsFromExp) {
		Properties toReturn = new Properties();
		MibNode node;
		ArrayList invalidOIDs = new ArrayList();

		ArrayList tableOIDs = new ArrayList();
		int scalar = 0;
		int multiple = 0;
		MibNode parentNode = null;
		boolean multipleErrorFlag = false;
		for (String strOID : oidsFromExp) {
			SnmpOID oid = mibOps.getSnmpOID(strOID);
			if (oid != null) {
				node = mibOps.getMibNode(oid);
				// Once one OID is invalid, every later OID is also listed as invalid without being
				// examined.
				if ((node == null) || !invalidOIDs.isEmpty()) {
					invalidOIDs.add(strOID);
					continue;
				}
				if (node.isScalar()) {
					scalar++;
				} else if (node.isTable()) // Not allowing Table type OIDs
				{
					tableOIDs.add(strOID);
				} else {
					// A non-table OID that carries an instance counts as scalar. Without one it
					// counts as multiple, and all multiples have to share the parent of the first,
					// compared by toString.
					String instance = mibOps.getInstanceString(oid);
					if ((instance != null) && !(instance.equals(""))) {
						scalar++;
					} else {
						multiple++;
						if (multiple == 1) {
							parentNode = node.getParent();
						}
						if (multiple > 1) {
							MibNode tempParentNode = node.getParent();

							if ((parentNode == null) || (tempParentNode == null)) {
								multipleErrorFlag = true;
								break;
							}
							if (!(parentNode.toString().equals(tempParentNode.toString()))) {
								multipleErrorFlag = true;
								break;
							}
						}
					}
				}
			} else {
				invalidOIDs.add(strOID);
			}
		}
		// Checks run in priority order: table OIDs, then invalid OIDs, then a mix of scalar and
		// multiple, then the shared-parent rule. An empty array is valid with type "multiple".
		// Example: two columns of the same entry are valid "multiple", while one scalar plus one
		// column fails.
		if (!tableOIDs.isEmpty()) {
			toReturn.setProperty("validOIDExpression", "false");
			toReturn.setProperty("errorMsg", NmsUtil.GetString("webclient.customoid.invalidexp.tabular") + " " + tableOIDs.toString());
		} else if (invalidOIDs.isEmpty()) {
			if (((scalar > 0) && (multiple > 0))) {
				// scalar and multiple OIDs( table indirect OIDs)used together
				// in the
				// expression
				toReturn.setProperty("validOIDExpression", "false");
				toReturn.setProperty("errorMsg", NmsUtil.GetString("webclient.customoid.invalidexp.scalartab"));
			} else if (multiple > 1) {
				if (multipleErrorFlag) {
					toReturn.setProperty("validOIDExpression", "false");
					toReturn.setProperty("errorMsg", NmsUtil.GetString("webclient.customoid.invalidexp.multiple"));
				} else {
					toReturn.setProperty("validOIDExpression", "true");
					toReturn.setProperty("type", "multiple");
				}
			} else {
				toReturn.setProperty("validOIDExpression", "true");
				toReturn.setProperty("type", (scalar > 0) ? "scalar" : "multiple");
			}

		} else {
			toReturn.setProperty("validOIDExpression", "false");
			toReturn.setProperty("errorMsg", NmsUtil.GetString("webclient.customoid.exp.invalidoid") + " " + invalidOIDs.toString() + " " + NmsUtil.GetString("webclient.customoid.exp.uploadmib.info"));
		}
		return toReturn;
	}

	/**
	 * Method to get the siblings for given instanced OID
	 *
	 * @param oid
	 * @param mibName
	 * @return ArrayList
	 */
	public ArrayList getSiblings(String oid, String mibName) {
		// Returns one map per child of the node's parent that has a numbered OID, the node itself
		// included. "displayName" holds the MibNode object. A non-blank mibName must name a loaded
		// module, or the lookup throws. An unresolved node or a missing parent gives an empty
		// list.
		Vector childList = new Vector();
		ArrayList toRet = new ArrayList();
		HashMap oidvsName = null;
		MibNode mn = null;
		MibModule module = null;
		if (mibName != null && !mibName.trim().equals("")) {
			module = mibOps.getMibModule(mibName);
			mn = module.getMibNode(oid);
		} else {
			mn = mibOps.getMibNode(oid);
		}
		if (mn != null) {
			MibNode parentNode = mn.getParent();
			if (parentNode != null) {
				childList = parentNode.getChildList();
				if ((childList != null) && (childList.size() > 0)) {
					Enumeration en = childList.elements();
					while (en.hasMoreElements()) {
						MibNode oidName = (MibNode) en.nextElement();
						String childOID = oidName.getNumberedOIDString();
						oidvsName = new HashMap();

						if (childOID != null) {
							oidvsName.put("oid", childOID);
							oidvsName.put("displayName", oidName);
							toRet.add(oidvsName);

						}
					}

				}
			}

		}
		return toRet;
	}

	public HashMap mapIndexDisplayOIDWithResult(HashMap result, HashMap indexOIDResult, HashMap displayOIDResult) {
		// Joins three instance-keyed maps into a map from instance to {index, display, value}.
		// Each value in indexOIDResult has to be a String suffix without the leading dot. Example:
		// index value "3" becomes ".3", which is looked up in the display and result maps.
		HashMap formatedResult = new HashMap();
		// More results than index entries cannot be matched one to one, so the whole call fails at
		// once.
		if (result.size() > indexOIDResult.size()) {
			formatedResult.put("errorMsg", NmsUtil.GetString("webclient.customoid.index.display.error"));
			return formatedResult;
		}
		Iterator itr = indexOIDResult.keySet().iterator();
		while (itr.hasNext()) {
			try {
				HashMap temp = new HashMap();
				String key = (String) itr.next();
				String instanceIndex = "." + (String) indexOIDResult.get(key);

				Properties instanceDisplayProp = (Properties) displayOIDResult.get(instanceIndex);
				if (instanceDisplayProp != null) {
					String instanceDisplay = instanceDisplayProp.getProperty("resultant");
					Properties oidP = (Properties) result.get(instanceIndex);
					// An instance with a display entry but no result entry is skipped without an
					// error.
					if (oidP != null) {
						temp.put("index", instanceIndex);
						temp.put("display", instanceDisplay);
						temp.put("value", oidP.getProperty("resultant"));
						formatedResult.put(instanceIndex, temp);
					}
				} else {
					// A missing display entry ends the call straight away with only the error
					// message.
					formatedResult.put("errorMsg", NmsUtil.GetString("webclient.customoid.index.display.error"));
					return formatedResult;
				}

			} catch (Exception exc) {
				exc.printStackTrace();
				// An exception records the error but lets the loop continue with the next index.
				formatedResult.put("errorMsg", NmsUtil.GetString("webclient.customoid.index.display.error"));
			}
		}

		return formatedResult;

	}

	/**
	 * Big-endian; needs at least four bytes. The mask stops sign extension, so byte 0x80 adds 128
	 * << 24 rather than a negative value.
	 */
	private int convertBytesToInt(byte[] bytes) {
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | ((bytes[3] & 0xff) << 0);
	}

	/**
	 * Each byte is widened to long before shifting. An int shift by 56 would use only the low five
	 * bits of the distance and place the byte wrongly.
	 */
	private long convertBytesToLong(byte[] bytes) {
		return ((long) (bytes[0] & 0xff) << 56) | ((long) (bytes[1] & 0xff) << 48) | ((long) (bytes[2] & 0xff) << 40) | ((long) (bytes[3] & 0xff) << 32) | ((long) (bytes[4] & 0xff) << 24) | ((long) (bytes[5] & 0xff) << 16) | ((long) (bytes[6] & 0xff) << 8) | ((long) (bytes[7] & 0xff) << 0);
	}

	/**
	 * Builds year_day-of-month_hour_minute_millisecond plus the extension, without month, seconds
	 * or zero padding. Example: day 7, 09:05, 42 ms, ".my" gives "<year>_7_9_5_42.my".
	 */
	private String getFileNameWithDate(String fileExt) {
		java.util.Calendar rightNow = Calendar.getInstance();
		return rightNow.get(Calendar.YEAR) + "_" + rightNow.get(Calendar.DAY_OF_MONTH) + "_" + rightNow.get(Calendar.HOUR_OF_DAY) + "_" + rightNow.get(Calendar.MINUTE) + "_" + rightNow.get(Calendar.MILLISECOND) + fileExt;
	}

}
