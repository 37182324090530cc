/* Stand-in for the add-on web helpers: the logged-in user is the one the current API request carries. */
package com.adventnet.netutils.fw.util;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;

import java.util.Properties;

public class WebClientUtilities {
    /** Null when the thread carries no request. */
    public static String getLoggedInUserName() {
        Properties props = (Properties) APIThreadLocal.get();
        return props == null ? null : props.getProperty("USERNAME");
    }
}
