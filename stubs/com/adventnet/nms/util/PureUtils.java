/* Stand-in for the host framework's PureUtils: the installation folder, from the system property
 * server.home, else the working directory. */
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils
{
    /** The installation folder, with a trailing separator. */
    public static String rootDir = withSeparator(System.getProperty("server.home") != null
            ? System.getProperty("server.home") : System.getProperty("user.dir"));

    /** The installation's conf folder, with a trailing separator. */
    public static String confDir = rootDir + "conf" + File.separator;

    private static String withSeparator(String dir)
    {
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
