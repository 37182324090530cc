/* Stand-in for the configuration-manager add-on's user management: the add-on is not installed, so it knows no user and no resource. */
package com.adventnet.ncm.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class NCMUserMgmtUtil {
    private static final NCMUserMgmtUtil INSTANCE = new NCMUserMgmtUtil();

    public static NCMUserMgmtUtil getInstance() {
        return INSTANCE;
    }

    public Long getLoginID(String userName) {
        return null;
    }

    public String getLoginName(Long loginID) {
        return null;
    }

    public String getLoginNameForUserId(long userId) {
        return null;
    }

    /** No add-on user holds the all-devices role. */
    public boolean isAdminServer(Long loginID) {
        return false;
    }

    public boolean isOperator(Long loginID) {
        return false;
    }

    public boolean isPowerUser(Long loginID) {
        return false;
    }

    public boolean isResourceAvailableForUser(Long loginID, Long resourceID) {
        return false;
    }

    /** The add-on's resources are not there, so none is restricted. */
    public boolean isResourceAccessRestricted(Long resourceID, Long loginID) {
        return false;
    }

    public LinkedHashMap getAvailableResourcesInfoForUser(Long loginID) {
        return new LinkedHashMap();
    }

    public HashMap getMOIDsForUser(Long loginID) {
        return new HashMap();
    }
}
