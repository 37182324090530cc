/* Stand-in for the storage add-on's licence checker: no licence is found, so the add-on is not enabled, cannot be enabled and manages no disk. */
package com.me.opstor.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SANLicenseChecker {
    private static final SANLicenseChecker INSTANCE = new SANLicenseChecker();

    public static SANLicenseChecker getInstance() {
        return INSTANCE;
    }

    public boolean isAddonEnabled() {
        return false;
    }

    public Map enableStorageAddOn(HttpServletRequest request) throws Exception {
        throw new Exception("The storage add-on is not installed and has no licence");
    }

    /** Only records what the caller found; with no add-on there is nothing to enable. */
    public void editEnableStorageAddon(boolean enable) {
    }

    /** "Managed" and "UnManaged" disk counts: none. */
    public Map getManagedDiskMap() {
        Map map = new HashMap();
        map.put("Managed", 0L);
        map.put("UnManaged", 0L);
        return map;
    }

    public int getCountOfAddedDisks(long customerID, long probeID) {
        return 0;
    }

    public Map<String, Long> getStorageDeviceDiskCount(boolean managedOnly) {
        return new HashMap<String, Long>();
    }

    public List getStorageManagedDeviceForLicenseView(String category, String type) {
        return new ArrayList();
    }
}
