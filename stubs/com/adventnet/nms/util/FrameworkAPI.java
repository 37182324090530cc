/* Stand-in for the host framework's FrameworkAPI: sets up the framework's texts and logs. */
package com.adventnet.nms.util;

public class FrameworkAPI
{
    /** Reads the texts again for the current language and country. */
    public static void initializeResourceBundle()
    {
        NmsUtil.reloadBundle();
    }

    /** Sets up the framework's logs. */
    public static void init()
    {
        NmsLogMgr.init();
    }
}
