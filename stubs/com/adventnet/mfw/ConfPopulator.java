/*
 * Stand-in for the host framework's ConfPopulator, which loads a module's configuration files
 * into the database. No module configuration files come with this installation, so it checks that
 * the named list exists and loads nothing; a missing list is reported as an exception.
 */
package com.adventnet.mfw;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Logger;

public class ConfPopulator {

    private static final Logger LOGGER = Logger.getLogger(ConfPopulator.class.getName());

    public static void populate(String confDir, String confFileList, String moduleName) throws Exception {
        File list = new File(confDir, confFileList);
        if (!list.isFile()) {
            throw new FileNotFoundException("Configuration list " + list.getPath() + " of module " + moduleName + " not found");
        }
        LOGGER.info("Configuration of module " + moduleName + " listed in " + list.getPath() + " is left as it is in the database");
    }
}
