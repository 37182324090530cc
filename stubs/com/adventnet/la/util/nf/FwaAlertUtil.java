/* Stand-in for the firewall-analyser add-on's alert helper: the add-on is not installed, so no user has its alert profiles and no template is set for its alarms. */
package com.adventnet.la.util.nf;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FwaAlertUtil {
    private static final FwaAlertUtil INSTANCE = new FwaAlertUtil();

    public static FwaAlertUtil getInstance() {
        return INSTANCE;
    }

    public List getUserProfile(String userID) {
        return new ArrayList();
    }

    public List<Long> getTemplateIDsForFWAAlarm(Properties alertProps) {
        return new ArrayList<Long>();
    }

    public boolean isAuthorisedAlertProfile(long userID, String profile) {
        return false;
    }

    public boolean isAuthorisedProfileID(long userID, String profileID, String profileType) {
        return false;
    }
}
