package com.calvodex.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.ConfPopulator;

import java.io.File;

/**
 * Loads the OpManager module's configuration files (listed in conf/OpManager/conf-files.xml of
 * the server directory) into the database when the service starts on a new database. A missing
 * list is logged; the start goes on.
 */
public class DBConfPopulator {

    public void populate() {
        // server.dir is used first, then server.home, then the working directory.
        String serverDir = System.getProperty("server.dir", System.getProperty("server.home", "."));
        String confDir = serverDir + File.separator + "conf" + File.separator + "OpManager";
        try {
            ConfPopulator.populate(confDir, "conf-files.xml", "OpManager");
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "DBConfPopulator: the configuration files of " + confDir + " were not loaded", ex);
        }
    }
}
