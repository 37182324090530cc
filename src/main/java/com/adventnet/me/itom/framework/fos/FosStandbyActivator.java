/*
 * Command-line entry point for a standby failover node. main reads the action from args[0], loads
 * system properties, and reports its result only through the process exit code. For activate it
 * starts the database and writes the secondary address and its NIC into the FOS conf. It then runs
 * the prerequisite checks and exits with a product code from getProductBasedExitCode, first
 * marking the conf as central or probe standby. For start_opm it exits with doNotStart or
 * canStart, depending on whether any FOSNodeDetails row is serving. startDB and stopDB share the
 * dbStarted flag.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.log.LogMgr;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.netflow.flow.util.NFAProperties;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FosStandbyActivator {

	/**
	 * Set only after PersistenceInitializer.initialize succeeds and cleared after a successful
	 * stop, so stopDB does nothing when no database was started.
	 */
	private static boolean dbStarted = false;

	/**
	 * Exit codes for the caller: failure for bad input or failed checks, and for start_opm
	 * doNotStart when a primary is serving or canStart otherwise.
	 */
	private static int failure = 1;
	private static int doNotStart = 10;
	private static int canStart = 20;

	/**
	 * Product codes used as the exit status of a successful activate; none of them equals failure,
	 * doNotStart or canStart, so the caller can tell them apart.
	 */
	private static int opm = 100;
	private static int opmCentral = 200;
	private static int opmProbe = 300;
	private static int opmPlus = 400;
	private static int nfa = 500;
	private static int ncm = 600;
	private static int fwa = 700;
	private static int oputils = 800;
	private static int ncmCentral = 900;
	private static int ncmProbe = 1000;
	private static int nfaCentral = 1100;
	private static int nfaProbe = 1200;
	private static int mspCentral = 1300;
	private static int mspProbe = 1400;

	public static void main(String[] args) throws IllegalAccessException, ParserConfigurationException, IOException, SAXException {
		// args[0] is the action, and for activate on a probe product args[1] is the probe name.
		if (args.length == 0) {
			ConsoleOut.println("No action specified.");
			throw new IllegalAccessException("No action specified.");
		}

		LogMgr.init(PureUtils.rootDir, FileConstants.LOGGING_PARAMETERS_CONF);
		ConsoleOut.println("Logger initialized..");
		String action = args[0];
		// Copies conf/system_properties.conf into JVM system properties before any database or
		// product lookup runs.
		setSystemProps();

		if ("activate".equalsIgnoreCase(action)) {
			startDB();
			ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
			Properties itomFosProps = loadProperties(FileConstants.ITOM_FOS_CONF);
			// A missing or blank fos.secondary.server means failover was never configured, so
			// activation ends with failure.
			String secondaryServer = itomFosProps.getProperty("fos.secondary.server", "").trim();

			if ("".equals(secondaryServer)) {
				ConsoleOut.println("Failover settings are not configured ..");
				System.exit(failure);
			}

			// The secondary address is stored as ipaddr, the key ITOMFosDbUtil reads through
			// getFosConfProps to find this node's rows.
			itomFosProps.setProperty("ipaddr", secondaryServer);
			itomFosProps.setProperty("publicIP.Ifname", itomFosUtil.getNICForIP());
			saveFOSConf(itomFosProps);

			ConsoleOut.println("");
			ConsoleOut.println("Failover has been configured.");
			ConsoleOut.println("");
			ConsoleOut.println("Going to Check Prerequisities.");
			ConsoleOut.println("");
			// Errors are collected instead of exiting at the first one, so the user sees every
			// failed prerequisite together.
			StringBuilder errors = new StringBuilder("");
			boolean preCheckError = false;

			if(!itomFosUtil.hasRemoteDB()){
				preCheckError = true;
				errors.append("=> Database is not located in remote macine.").append("\n");
			}

			String sharedFolder =  itomFosUtil.getSharedFolder();
			ConsoleOut.println("Shared Folder : "+sharedFolder);
			// Stops the database started above; nothing later in this branch starts it again.
			stopDB();

			// A null shared folder skips the access check rather than counting as an error.
			if (sharedFolder != null && !itomFosUtil.checkFolderWriteAccess(sharedFolder)) {
				preCheckError = true;
				errors.append("=> The shared folder ["+sharedFolder+"] does not has read/write access.").append("\n");
			}

			if (preCheckError) {
				ConsoleOut.println("");
				ConsoleOut.println("-------------------------------------------------");
				ConsoleOut.println("Fix the below errors to start the failover server");
				ConsoleOut.println("-------------------------------------------------");
				ConsoleOut.println("");
				ConsoleOut.println(errors.toString());
				System.exit(failure);
			}
			int exitCode = getProductBasedExitCode();
			// Only probe products need a name. It must be non-blank and match letters, digits,
			// underscores and whitespace, so "Branch Probe_2" passes but "probe-2" fails on the
			// hyphen.
			if (opmProbe == exitCode || mspProbe == exitCode) {
				String probeName = args.length > 1 ? args[1] : null;
				ConsoleOut.println("probeName :: "+ probeName);
				if (probeName == null || "".equals(probeName.trim())) {
					ConsoleOut.println("-------------------------------------------------");
					ConsoleOut.println("Probe name is empty.");
					ConsoleOut.println("-------------------------------------------------");
					System.exit(failure);
				}
				String probeNameRegex = "[\\p{L}\\p{N}_\\s]+";
				if (!Pattern.matches(probeNameRegex, probeName)) {
					ConsoleOut.println("-------------------------------------------------");
					ConsoleOut.println("Invalid probe name.");
					ConsoleOut.println("-------------------------------------------------");
					System.exit(failure);
				}
			}
			// Each branch reloads the conf from disk so the flag is added on top of what
			// saveFOSConf wrote earlier; nfaCentral and nfaProbe set neither flag.
			if ((opmCentral == exitCode) || (ncmCentral==exitCode) || (mspCentral==exitCode)) {
				Properties centralItomFosProps = loadProperties(FileConstants.ITOM_FOS_CONF);
				centralItomFosProps.setProperty("fos.central.standby", "true");
				saveFOSConf(centralItomFosProps);
			} else if (opmProbe == exitCode || (ncmProbe==exitCode) || (mspProbe==exitCode)) {
				Properties probeItomFosProps = loadProperties(FileConstants.ITOM_FOS_CONF);
				probeItomFosProps.setProperty("fos.probe.standby", "true");
				saveFOSConf(probeItomFosProps);
			}

			ConsoleOut.println("Product code : " + exitCode);
			System.exit(exitCode);
		} else if ("start_opm".equalsIgnoreCase(action)) {
			startDB();
			// A query error inside isPrimaryAlive counts as not alive, which leads to canStart.
			boolean isPrimaryAlive = isPrimaryAlive();
			stopDB();
			ConsoleOut.println("Is Primary server alive : " + isPrimaryAlive);
			System.exit(isPrimaryAlive ? doNotStart : canStart);
		} else {
			System.exit(failure);
		}
	}

	/**
	 * Starts from opm and tests the product flags in order, so an MSP edition is handled before
	 * the OPM check. For MSP, OPM and NCM the serverRole class name picks probe or central. An MSP
	 * edition with any other role keeps opm, while OPM and NCM fall back to their own base code.
	 * For NetFlow, WORKING_MODE 1 gives nfaCentral, 2 gives nfaProbe and anything else gives nfa;
	 * a non-numeric value throws NumberFormatException.
	 */
	private static int getProductBasedExitCode() {
		int exitCode;
		NmsUtil.setProductType();
		exitCode = opm;
		if (NmsUtil.isMSPEdition) {
			Properties p = NmsUtil.loadInterfacesList();
			String serverRoleImpl = p.getProperty("serverRole", "");
			if (serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")) {
				exitCode = mspProbe;
			} else if (serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")) {
				exitCode = mspCentral;
			}
		} else if (NmsUtil.isOPM) {
			Properties p = NmsUtil.loadInterfacesList();
			String serverRoleImpl = p.getProperty("serverRole", "");
			if (serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")) {
				exitCode = opmProbe;
			} else if (serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")) {
				exitCode = opmCentral;
			} else {
				exitCode = opm;
			}
		} else if (NmsUtil.isOPMPLUS) {
			exitCode = opmPlus;
		} else if (NmsUtil.isNetFlow) {
			if (1 == Integer.parseInt(NFAProperties.getInstance().getProperty("WORKING_MODE", String.valueOf(0)))) {
				exitCode = nfaCentral;
			} else if (2 == Integer.parseInt(NFAProperties.getInstance().getProperty("WORKING_MODE", String.valueOf(0)))) {
				exitCode = nfaProbe;
			} else {
				exitCode = nfa;
			}
		} else if (NmsUtil.isNCM) {
			Properties p = NmsUtil.loadInterfacesList();
			String serverRoleImpl = p.getProperty("serverRole", "");
			if (serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")) {
				exitCode = ncmProbe;
			} else if (serverRoleImpl.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")) {
				exitCode = ncmCentral;
			} else {
				exitCode = ncm;
			}
		} else if (NmsUtil.isFWA) {
			exitCode = fwa;
		} else if(NmsUtil.isOpUtils) {
			exitCode = oputils;
		}
		return exitCode;
	}

	private static void startDB() {
		// initialize is given server.home plus conf. Any failure exits with 1, the same value as
		// failure, so activate and start_opm both stop there.
		System.setProperty("server.home", PureUtils.rootDir);
		System.setProperty("skipOpmPreProcessor", "true");
		try {
			PersistenceInitializer.initialize(System.getProperty("server.home") + File.separator + "conf");
			dbStarted = true;
		} catch (Exception ex) {
			ConsoleOut.println("******* Failed to connect to the Database *******");
			ex.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * A failed stop is only printed and dbStarted stays true, so a later call would try again.
	 */
	private static void stopDB() {
		if (!dbStarted) {
			return;
		}

		try {
			PersistenceInitializer.stopDB();
			dbStarted = false;
		} catch (Exception ex) {
			ConsoleOut.println("Exception while stoppping database");
			ex.printStackTrace();
		}
	}

	/**
	 * Any FOSNodeDetails row with STATUS serving counts as a live primary, whichever node it
	 * belongs to.
	 */
	private static boolean isPrimaryAlive() {
		Boolean isAlive = Boolean.FALSE;
		try{
			Criteria c  = new Criteria(new Column("FOSNodeDetails", "STATUS"),"serving",QueryConstants.EQUAL);
			DataObject d = DataAccess.get("FOSNodeDetails",c);
			if (!d.isEmpty())
			{
				isAlive =Boolean.TRUE;
			}
		} catch (Exception ex) {
			ConsoleOut.println("Exception in checking primary status");
			ex.printStackTrace();
		}
		return isAlive;
	}

	/**
	 * Rewrites the whole conf file from the given properties, so any comments in it are lost; the
	 * returned success flag is ignored by every caller here.
	 */
	private static boolean saveFOSConf(Properties updatedProps) {
		try {
			try (FileOutputStream fos = new FileOutputStream(FileConstants.ITOM_FOS_CONF)) {
				updatedProps.store(fos, null);
				ConsoleOut.println("Itom fos conf updated successfully");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ConsoleOut.println("Failed to update Itom fos conf");
			return false;
		}
	}

	/**
	 * A missing or unreadable file gives an empty or partly loaded Properties instead of an
	 * exception, so callers fall back to their defaults.
	 */
	private static Properties loadProperties(String fileName) {
		Properties props = new Properties();
		File propsFile = new File(fileName);

		if (propsFile.exists()) {
			try (FileInputStream fs = new FileInputStream(propsFile)) {
				props.load(fs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return props;
	}

	/**
	 * Every key in the file overwrites any JVM property of the same name.
	 */
	private static void setSystemProps() {
		Properties systemProps = loadProperties(PureUtils.rootDir + File.separator + "conf" + File.separator + "system_properties.conf");
		Set<Object> keySet = systemProps.keySet();

		for (Object keyStr : keySet) {
			String key = String.valueOf(keyStr);
			System.setProperty(key, systemProps.getProperty(key));
		}
	}

}
