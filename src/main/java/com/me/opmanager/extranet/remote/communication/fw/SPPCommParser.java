package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings of the probe and central communication, kept in conf/SPPCommunication.properties:
 * main properties such as ReadInterval (seconds) and InitImpl, the class that starts the
 * communication on this server (plain or HTTPS).
 */
public class SPPCommParser {

	/**
	 * Read once, by the single instance, so edits made to the file elsewhere are not seen.
	 */
	private static final String FILE = FileConstants.CONF_DIR + "SPPCommunication.properties";
	private static final String INIT_IMPL = "InitImpl";

	private static SPPCommParser instance = null;

	private final Properties props = new Properties();

	/**
	 * A missing or unreadable file leaves the settings empty, so every property reads null.
	 */
	private SPPCommParser() {
		File file = new File(FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "SPPCommParser : unable to read " + FILE, e);
			}
		}
	}

	public static synchronized SPPCommParser getInstance() {
		if (instance == null) {
			instance = new SPPCommParser();
		}
		return instance;
	}

	/** A main property of the communication; null when it is not set. */
	public synchronized String getMainProperty(String name) {
		return props.getProperty(name);
	}

	/** The class that starts the communication; null when none is set. */
	synchronized String getInitImpl() {
		return props.getProperty(INIT_IMPL);
	}

	/** Sets the class that starts the communication and saves the settings. */
	public synchronized void editInitImpl(String className) {
		// Properties rejects null, so className must be set. The value changes in memory even when
		// the file cannot be written.
		props.setProperty(INIT_IMPL, className);
		File file = new File(FILE);
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(file)) {
				// store rewrites the whole file from the loaded properties, and comments in the
				// file are not kept.
				props.store(out, "Probe and central communication settings");
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "SPPCommParser : unable to write " + FILE, e);
		}
	}
}
