/* Stand-in for the host framework's PureUtils: the installation folder, from the system property
 * server.home, else the working directory; when the working directory holds no conf folder (a run
 * from the project folder, such as the tests), the class path folder that holds the installation's
 * settings (conf/serverparameters.conf, which NmsUtil reads from the class path). */
package com.adventnet.nms.util;

import java.io.File;
import java.net.URL;

public class PureUtils
{
    /** The installation folder, with a trailing separator. */
    public static String rootDir = withSeparator(home());

    /** The installation's conf folder, with a trailing separator. */
    public static String confDir = rootDir + "conf" + File.separator;

    private static String home()
    {
        if (System.getProperty("server.home") != null) {
            return System.getProperty("server.home");
        }
        String dir = System.getProperty("user.dir");
        URL settings = PureUtils.class.getClassLoader().getResource("conf/serverparameters.conf");
        if (!new File(dir, "conf").isDirectory() && settings != null && "file".equals(settings.getProtocol())) {
            try {
                return new File(settings.toURI()).getParentFile().getParent();
            } catch (Exception e) {
                return dir;
            }
        }
        return dir;
    }

    private static String withSeparator(String dir)
    {
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
