package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * TraceTCPUtil
 *
 * The tracetcp command of the network path polls: where it is, whether its file changed since it
 * was first run (a changed file is not run), and whether a destination may be handed to it.
 */

public class TraceTCPUtil {

	/**
	 * Decided once, at class load, from the OS name.
	 */
	private static final String CMD_NAME = System.getProperty("os.name", "").toLowerCase().contains("windows") ? "tracetcp.exe" : "tracetcp";

	/**
	 * Each octet is 0 to 255 without leading zeros, so "01" fails.
	 */
	private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
	/**
	 * Only hex digits and colons, with an optional zone such as %eth0.
	 */
	private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:]+(%[0-9A-Za-z]+)?$");
	/**
	 * Labels are 1 to 63 letters, digits or hyphens, not starting or ending with a hyphen; one
	 * trailing dot is allowed.
	 */
	private static final Pattern HOST_NAME = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?$");

	/** Modification time and size of the command file when first seen. */
	private static long knownModifiedTime = -1;
	private static long knownLength = -1;

	private TraceTCPUtil() {
	}

	private static File getCmdFile() throws IOException {
		File file = new File(FileConstants.NETWORK_PATH_DIR, CMD_NAME);
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		return file;
	}

	/** The full path of the tracetcp command. */
	public static String getCmd() throws IOException {
		return getCmdFile().getCanonicalPath();
	}

	/**
	 * True when the command file was changed (time or size) since it was first seen by this run of
	 * the server.
	 */
	public static synchronized boolean hasModifiedTimeChanged() throws IOException {
		File file = getCmdFile();
		long modified = file.lastModified();
		long length = file.length();
		// The first call records the file and reports no change; later calls compare against that
		// record.
		if (knownModifiedTime == -1) {
			knownModifiedTime = modified;
			knownLength = length;
			return false;
		}
		return modified != knownModifiedTime || length != knownLength;
	}

	/** An IPv4 or IPv6 address or a host name, nothing that could be read as an option. */
	public static boolean isValidDestination(String destination) {
		if (destination == null) {
			return false;
		}
		String dest = destination.trim();
		// Surrounding whitespace is rejected, not trimmed, and more than 253 characters is too
		// long.
		if (dest.length() == 0 || dest.length() > 253 || dest.startsWith("-") || !dest.equals(destination)) {
			return false;
		}
		if (IPV4.matcher(dest).matches()) {
			return true;
		}
		// Any colon sends it to the IPv6 check only, so "host:80" is rejected.
		if (dest.indexOf(':') >= 0) {
			return IPV6.matcher(dest).matches();
		}
		return HOST_NAME.matcher(dest).matches();
	}
}
