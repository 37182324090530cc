/* Stand-in for the configuration-manager add-on's inventory API: the add-on is not installed, so it holds no inventory or configuration for any device. */
package com.adventnet.ncm.api.impl;

import java.util.HashMap;
import java.util.Map;

public class InventoryRESTApiModule {
    public Map getNCMDetails(Long resourceID, long userID) {
        return new HashMap();
    }

    /** No configuration is stored: the "Config" entry is an empty map. */
    public Map getCurrentConfigforResource(Long resourceID) {
        Map result = new HashMap();
        result.put("Config", new HashMap());
        return result;
    }
}
