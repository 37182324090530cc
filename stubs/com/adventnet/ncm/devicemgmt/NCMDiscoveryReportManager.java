/* Stand-in for the configuration-manager add-on's discovery report: the add-on is not installed, so there is no report to record into. */
package com.adventnet.ncm.devicemgmt;

import java.util.List;

public class NCMDiscoveryReportManager {
    private static final NCMDiscoveryReportManager INSTANCE = new NCMDiscoveryReportManager();

    public static NCMDiscoveryReportManager getInstance() {
        return INSTANCE;
    }

    public void addDevicesToDiscoveryReport(List devices, String profileID) {
    }

    public void addDevicesToDiscoveryReport(List devices, String profileID, boolean isCMDB) {
    }

    public void addRecordForStatusChange(String ipAddress, String profileID, String status) {
    }

    public void addRecordForStatusChange(String ipAddress, String profileID, String status, boolean isFailure) {
    }
}
