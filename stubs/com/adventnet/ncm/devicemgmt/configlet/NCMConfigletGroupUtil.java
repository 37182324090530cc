/* Stand-in for the configuration-manager add-on's configlet groups: the add-on is not installed, so no user has a configlet group. */
package com.adventnet.ncm.devicemgmt.configlet;

import java.util.HashMap;
import java.util.Map;

public class NCMConfigletGroupUtil {
    private static final NCMConfigletGroupUtil INSTANCE = new NCMConfigletGroupUtil();

    public static NCMConfigletGroupUtil getInstance() {
        return INSTANCE;
    }

    public Map getConfigletGroupsForUser(String userID) {
        return new HashMap();
    }

    public void updateConfigletGroupSelectionForUser(Long loginID, String configletGroups) {
    }
}
