/* Stand-in for the startup checks' file constants: the file the database start writes its errors to, under the server home. */
package com.adventnet.start.opm;

import java.io.File;

public class StartupFileConstants {

    public static final String PGSQL_ERR_FILE = System.getProperty("server.home", System.getProperty("user.dir")) + File.separator + "logs" + File.separator + "pgsql_err.txt";
}
