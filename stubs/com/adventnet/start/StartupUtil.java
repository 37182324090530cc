/* Stand-in for the launcher's StartupUtil: the web server's port, as com.adventnet.start.opm.StartupUtil finds it. */
package com.adventnet.start;

public class StartupUtil {

    public static String getServerPort(String rootDir) {
        return com.adventnet.start.opm.StartupUtil.getServerPort(rootDir);
    }
}
