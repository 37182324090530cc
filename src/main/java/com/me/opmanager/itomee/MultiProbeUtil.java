package com.me.opmanager.itomee;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes that let several probes be installed on one Windows machine: each probe's Windows
 * service gets a name of its own, the service name and display name in conf/wrapper.conf being
 * suffixed with the probe name.
 */
public class MultiProbeUtil {

	private static final String[] SERVICE_KEYS = {"wrapper.ntservice.name", "wrapper.ntservice.displayname"};

	/** 0 when the service names were changed or already carry the probe name, 1 on failure. */
	public static int doMultiProbeChangesForEssential(String probeName, Logger logger) {
		// PureUtils.rootDir is joined to "conf" without a separator being added.
		File wrapperConf = new File(PureUtils.rootDir + "conf" + File.separator + "wrapper.conf");
		if (probeName == null || probeName.trim().isEmpty()) {
			logger.log(Level.SEVERE, "MultiProbeUtil : no probe name given");
			return 1;
		}
		if (!wrapperConf.isFile()) {
			logger.log(Level.SEVERE, "MultiProbeUtil : " + wrapperConf + " is not present");
			return 1;
		}
		// Characters other than letters, digits, '_' and '-' become '_', so probe "Site A.1" gives
		// "_Site_A_1".
		String suffix = "_" + probeName.trim().replaceAll("[^A-Za-z0-9_-]", "_");
		try {
			List<String> lines = Files.readAllLines(wrapperConf.toPath(), StandardCharsets.UTF_8);
			List<String> changed = new ArrayList<String>();
			for (String line : lines) {
				String newLine = line;
				for (String key : SERVICE_KEYS) {
					// A line already ending with the suffix is left alone, so a second run adds
					// nothing. The key must be followed directly by '='.
					if (line.trim().startsWith(key + "=") && !line.trim().endsWith(suffix)) {
						// A changed line is written trimmed; all other lines are kept as read.
						newLine = line.trim() + suffix;
						logger.log(Level.INFO, "MultiProbeUtil : " + line.trim() + " changed to " + newLine);
					}
				}
				changed.add(newLine);
			}
			// The whole file is rewritten in UTF-8, even when no line changed.
			Files.write(wrapperConf.toPath(), changed, StandardCharsets.UTF_8);
			return 0;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "MultiProbeUtil : unable to change " + wrapperConf, e);
			return 1;
		}
	}
}
