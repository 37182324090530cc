package com.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variables ($name) that notification messages may hold for an alarm: the alarm's properties
 * ($message, $source, $category, $severity as its name, ...), the properties of the device it is
 * raised on ($ipAddress, $displayName, ...) and $probeName. Names are matched ignoring case;
 * variables with no value are left as written.
 */
public class OpmVariables {

	/**
	 * A name starts with a letter or underscore and may hold dots, but not at its end. For "$a.b."
	 * the name is "a.b".
	 */
	public static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_](?:[A-Za-z0-9_.]*[A-Za-z0-9_])?)");

	private final Properties alertProps;
	private Properties deviceProps;
	/**
	 * The device is looked up once per instance, even when the lookup fails or finds nothing;
	 * deviceProps then stays null.
	 */
	private boolean deviceRead = false;

	public OpmVariables(Properties alertProps) {
		this.alertProps = alertProps == null ? new Properties() : alertProps;
	}

	/** The properties of the device the alarm is raised on; null when it is no known device. */
	public Properties getDeviceProps() {
		if (!deviceRead) {
			deviceRead = true;
			String source = alertProps.getProperty("source");
			try {
				TopoAPI topoAPI = NmsWrapperUtil.getTopoAPI();
				ManagedObject mo = source == null || topoAPI == null ? null : topoAPI.getByName(source);
				deviceProps = mo == null ? null : mo.getProperties();
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "OpmVariables : unable to read the device " + source, e);
			}
		}
		return deviceProps;
	}

	private static String lookup(Properties props, String name) {
		if (props == null) {
			return null;
		}
		// The exact key is tried first. Otherwise the first case-insensitive match is used, in
		// enumeration order.
		String value = props.getProperty(name);
		if (value != null) {
			return value;
		}
		for (Enumeration<?> keys = props.propertyNames(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.equalsIgnoreCase(name)) {
				return props.getProperty(key);
			}
		}
		return null;
	}

	private String probeName() {
		// Role 2 gives the region's name and role 1 the name of the device's probe. Other roles
		// give null, so $probeName is left as written.
		if (NmsUtil.getServerRole() == 2) {
			return NOCServerCommAPI.getInstance().getRegionDisplayName();
		}
		if (NmsUtil.getServerRole() == 1) {
			String probeID = lookup(getDeviceProps(), "probeID");
			if (probeID != null) {
				try {
					return OpmeeHandler.getInstance().getProbeDisplayName(Long.parseLong(probeID.trim()));
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	private String value(String name) {
		if ("probeName".equalsIgnoreCase(name)) {
			return probeName();
		}
		if ("severity".equalsIgnoreCase(name)) {
			String severity = lookup(alertProps, "severity");
			try {
				// A numeric severity becomes its name; any other value is returned unchanged.
				return severity == null ? null : SeverityInfo.getInstance().getName(Integer.parseInt(severity.trim()));
			} catch (NumberFormatException e) {
				return severity;
			}
		}
		String value = lookup(alertProps, name);
		// An alarm property takes precedence over a device property of the same name.
		return value != null ? value : lookup(getDeviceProps(), name);
	}

	/** The text with each variable replaced by its value. */
	public String replaceOpmVariables(String text) {
		// A null text is returned as null.
		if (text == null || text.indexOf('$') < 0) {
			return text;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = value(m.group(1));
			// quoteReplacement keeps $ and \ in values literal. A variable with no value keeps its
			// original text, $ included.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group(0) : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
