/* Stand-in for the configuration-manager add-on's device chooser: the add-on is not installed, so no device group has a saved query and no resource is associated. */
package com.adventnet.ncm.client.components.devicechooser;

import java.util.ArrayList;
import java.util.List;

public class DeviceChooserUtil {
    private static final DeviceChooserUtil INSTANCE = new DeviceChooserUtil();

    public static DeviceChooserUtil getInstance() {
        return INSTANCE;
    }

    public long getDeviceGroupSelectQueryID(long deviceGroupID) {
        return -1L;
    }

    public List getAssociatedResourceIdsUsingSQForUser(long queryID, Long loginID) {
        return new ArrayList();
    }
}
