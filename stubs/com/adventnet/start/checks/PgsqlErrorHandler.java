/*
 * Stand-in for the startup checks' PostgreSQL failure checks: looks in the PostgreSQL data
 * directory named by the pgsql.data.dir setting for the files a start needs. Without that setting
 * nothing is known to be missing.
 */
package com.adventnet.start.checks;

import com.adventnet.mfw.FrameworkSettings;

import java.io.File;
import java.util.logging.Logger;

public class PgsqlErrorHandler {

    private static final PgsqlErrorHandler INSTANCE = new PgsqlErrorHandler();
    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    public static PgsqlErrorHandler getInstance() {
        return INSTANCE;
    }

    private static File dataDir() {
        return FrameworkSettings.getFile("pgsql.data.dir", null);
    }

    public boolean isPgVersionFileMissing() {
        File dir = dataDir();
        return dir != null && !new File(dir, "PG_VERSION").isFile();
    }

    public boolean isPgConfFileMissing() {
        File dir = dataDir();
        return dir != null && !new File(dir, "postgresql.conf").isFile();
    }

    /** Windows event log entries that show the database being blocked: none are read here (not Windows). */
    public int getEventsCount() {
        return 0;
    }

    /** Logs what is known of the failed database start. */
    public void parseCommandAndLogsOutput() {
        File dir = dataDir();
        LOGGER.info("PostgreSQL did not start; data directory " + (dir == null ? "not set" : dir.getAbsolutePath()));
    }
}
