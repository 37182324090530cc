/* Stand-in for the startup checks' StartupLogUtil: the startup log (java.util.logging logger STARTUPLOG). */
package com.adventnet.start.checks;

import java.util.logging.Logger;

public class StartupLogUtil {

    private static final StartupLogUtil INSTANCE = new StartupLogUtil();
    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    public static StartupLogUtil getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        LOGGER.info(message);
    }

    public void logMessage(String module, String message) {
        LOGGER.info(module + " " + message);
    }

    public void logMessage(String module, String message, long timeTakenMillis) {
        LOGGER.info(module + " " + message + " in " + timeTakenMillis + " ms");
    }
}
