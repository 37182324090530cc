/* Stand-in for the configuration-manager add-on's alert queue: the add-on is not installed, so its alerts are not queued. */
package com.adventnet.ncm.api;

import com.adventnet.nms.alertdb.Alert;

public class NCMAlertListener {
    private static final NCMAlertListener INSTANCE = new NCMAlertListener();

    public static NCMAlertListener getInstance() {
        return INSTANCE;
    }

    public void addAlertToNCMQueue(Alert alert) {
    }
}
