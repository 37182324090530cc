/* Stand-in for the startup checks' constants: the failover status page and its template, under the server home. */
package com.adventnet.start.opm;

import java.io.File;

public class StartupConstants {

    private static final String HOME = System.getProperty("server.home", System.getProperty("user.dir"));

    public static final String FOS_TEMPLATE_HTML_FILE = HOME + File.separator + "conf" + File.separator + "fos_template.html";
    public static final String FOS_HTML_FILE = HOME + File.separator + "webapps" + File.separator + "fos.html";
}
