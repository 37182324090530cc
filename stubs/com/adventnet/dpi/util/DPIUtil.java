/* Stand-in for the packet-inspection add-on's helper: the add-on is not installed, so no engine is added. */
package com.adventnet.dpi.util;

import java.util.ArrayList;

public class DPIUtil {
    private static final DPIUtil INSTANCE = new DPIUtil();

    public static DPIUtil getInstance() {
        return INSTANCE;
    }

    public ArrayList getEngineList() {
        return new ArrayList();
    }
}
