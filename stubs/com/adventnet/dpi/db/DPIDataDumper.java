/* Stand-in for the packet-inspection add-on's data store: the add-on is not installed, so it is not enabled and holds no trial users. */
package com.adventnet.dpi.db;

public class DPIDataDumper {
    public static boolean dpiEnabled = false;

    public static long trialUserCount = 0L;
}
