package com.adventnet.me.metracker;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps, in conf/METrackUninstall.properties, the usage details handed over when the product is
 * uninstalled: the last start, the last server failure and the sign-in page use. Nothing is sent
 * from here.
 */
public class MeTrackUninstallUploads {

	/**
	 * rootDir is joined with no separator, so it must already end with one.
	 */
	private static final String FILE = PureUtils.rootDir + "conf" + File.separator + "METrackUninstall.properties";

	/**
	 * Records a server failure (props, such as failureTime and failureDetails, and its message), or
	 * with null props a successful start, which clears the failure details.
	 */
	public static synchronized void writeUninstallProps(Properties props, String failureMessage) {
		// Each call is load, change, save under the class lock, so two writers in this JVM do not
		// lose each other's keys.
		Properties stored = load();
		if (props == null) {
			stored.remove("failureTime");
			stored.remove("failureDetails");
			stored.remove("failureMessage");
			// A successful start clears only the failure keys. loginClicks and every other key
			// stay.
			stored.setProperty("lastStartupTime", String.valueOf(System.currentTimeMillis()));
		} else {
			for (Object key : props.keySet()) {
				// values put as objects (a Long time) are kept as text
				stored.setProperty(key.toString(), String.valueOf(props.get(key)));
			}
			// A null message leaves any earlier failureMessage in place.
			if (failureMessage != null) {
				stored.setProperty("failureMessage", failureMessage);
			}
		}
		save(stored);
	}

	/** Records a successful start. */
	public static void writeUninstallProps(Properties props) {
		writeUninstallProps(props, null);
	}

	/** Counts a use of the sign-in page. */
	public static synchronized void writeLoginClick() {
		Properties stored = load();
		long clicks = 0;
		try {
			clicks = Long.parseLong(stored.getProperty("loginClicks", "0"));
		} catch (NumberFormatException e) {
			// A count that cannot be parsed starts again from 0, so this call stores 1.
			clicks = 0;
		}
		stored.setProperty("loginClicks", String.valueOf(clicks + 1));
		stored.setProperty("lastLoginClickTime", String.valueOf(System.currentTimeMillis()));
		save(stored);
	}

	private static Properties load() {
		Properties props = new Properties();
		File file = new File(FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "Unable to read " + FILE, e);
			}
		}
		return props;
	}

	private static void save(Properties props) {
		File file = new File(FILE);
		try {
			if (file.getParentFile() != null) {
				// Creates conf if it is missing, so the first write does not fail.
				file.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(file)) {
				// Properties.store also writes this comment and a date line at the top of the
				// file.
				props.store(out, "Usage details kept for the uninstallation");
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Unable to write " + FILE, e);
		}
	}
}
