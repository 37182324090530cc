package com.adventnet.me.opmanager.server.audit;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Settings of the poll statistics (thresholds, debug flags, simulation hosts), read once from
 * pollingstats.conf in the configuration folder. A missing file leaves every setting unset.
 */
public class PollingStatsUtil {

    public static final String POLLING_STATS_CONF = FileConstants.CONF_DIR + "pollingstats.conf";

    private static PollingStatsUtil statsUtil = null;
    private static Logger pollLogger = Logger.getLogger("MONITOR_POLLLOG");

    private final Properties statsProps = new Properties();

    private PollingStatsUtil() {
        File confFile = new File(POLLING_STATS_CONF);
        // Without the file every getProperty answers null.
        if (!confFile.exists()) {
            return;
        }
        // try-with-resources closes the stream. A read error keeps whatever was loaded before it.
        try (FileInputStream in = new FileInputStream(confFile)) {
            statsProps.load(in);
        } catch (Exception e) {
            pollLogger.info("Could not read " + POLLING_STATS_CONF + ": " + e.getMessage());
        }
    }

    /**
     * The file is read only on the first call; later changes to it are not seen.
     */
    public static synchronized PollingStatsUtil getInstance() {
        if (statsUtil == null) {
            statsUtil = new PollingStatsUtil();
        }
        return statsUtil;
    }

    /**
     * The trimmed value of the setting, null when it is not set.
     */
    public String getProperty(String key) {
        String val = statsProps.getProperty(key);
        // Properties.load keeps trailing blanks of a value, so the value is trimmed here.
        return val == null ? null : val.trim();
    }
}
