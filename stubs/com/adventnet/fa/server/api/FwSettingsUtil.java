/* Stand-in for the firewall-analyser add-on's settings checks: the add-on is not installed, so no user holds any of its objects. */
package com.adventnet.fa.server.api;

public class FwSettingsUtil {
    private static final FwSettingsUtil INSTANCE = new FwSettingsUtil();

    public static FwSettingsUtil getInstance() {
        return INSTANCE;
    }

    public boolean isAuthorisedFWAvailAlert(long userID, String value) {
        return false;
    }

    public boolean isAuthorisedArchivedFile(long userID, String value) {
        return false;
    }
}
