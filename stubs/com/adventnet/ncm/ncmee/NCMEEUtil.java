/* Stand-in for the configuration-manager add-on's enterprise edition helper: the add-on is not installed, so this is no enterprise or MSP installation of it, it has no probes and manages no device. */
package com.adventnet.ncm.ncmee;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMEEUtil {
    private static final NCMEEUtil INSTANCE = new NCMEEUtil();

    public static NCMEEUtil getInstance() {
        return INSTANCE;
    }

    public boolean isEnterpriseEdition() {
        return false;
    }

    public boolean isValidInstallation() {
        return false;
    }

    public boolean isValidOPMMSPInstallation() {
        return false;
    }

    public boolean isRequestForProbe(HttpServletRequest request, HttpServletResponse response) {
        return false;
    }

    /** Not reached while isRequestForProbe answers false; without the add-on there is no probe to serve. */
    public void handleProbeRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public int getManagedDeviceCountForCustomer(long customerID) {
        return 0;
    }

    public int getManagedDeviceCountForCustomer(long customerID, long probeID) {
        return 0;
    }

    public int getNCMDeviceCount(String probeName) {
        return 0;
    }
}
