/* Stand-in for the installation helper: the web server's settings file under the server home. */
package com.adventnet.netflow.dbutils;

import java.io.File;

public class NFInstallUtil {
    public static String getServerXML() {
        return System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "server.xml";
    }
}
