/*
 * Stand-in for the startup checks' repairs of general start failures. No repair is available here
 * (no MSSQL master key to recreate, no module files to restore), so each reports that it did not
 * repair anything and the failure takes its usual course.
 */
package com.adventnet.start.checks;

import java.util.logging.Logger;

public class GeneralStartupHandler {

    private static final GeneralStartupHandler INSTANCE = new GeneralStartupHandler();
    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    public static GeneralStartupHandler getInstance() {
        return INSTANCE;
    }

    public boolean handleMSSQLMasterKeyError() {
        LOGGER.info("No MSSQL master key repair is available");
        return false;
    }

    public boolean handleModuleLoadFailure() {
        LOGGER.info("No module repair is available");
        return false;
    }
}
