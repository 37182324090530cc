/* Stand-in for the framework's OSCheckUtil: the operating system the server runs on (os.name). */
package com.zoho.framework.utils;

public class OSCheckUtil {

    public static String getOS() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows(String os) {
        return os != null && os.toLowerCase().startsWith("windows");
    }
}
