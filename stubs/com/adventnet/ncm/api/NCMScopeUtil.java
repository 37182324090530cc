/* Stand-in for the configuration-manager add-on's user-scope checks: the add-on is not installed, so no user holds any of its objects. */
package com.adventnet.ncm.api;

import java.util.ArrayList;
import java.util.List;

public class NCMScopeUtil {
    private static final NCMScopeUtil INSTANCE = new NCMScopeUtil();

    public static NCMScopeUtil getInstance() {
        return INSTANCE;
    }

    public ArrayList getUserConfigletAudits(Long userID) {
        return new ArrayList();
    }

    public ArrayList getSchedulesForUser(Long userID) {
        return new ArrayList();
    }

    public ArrayList getChangeRulesForUser(Long userID) {
        return new ArrayList();
    }

    public ArrayList getCustomTerminalDevicesForUser(Long userID) {
        return new ArrayList();
    }

    public ArrayList getAvailableReportsForUser(Long userID) {
        return new ArrayList();
    }

    public ArrayList getIPAddressForUser(Long userID) {
        return new ArrayList();
    }

    public ArrayList getResIDsForLabelDissociate(Long labelID, List fileIDList) {
        return new ArrayList();
    }

    public ArrayList getResourcesForDrafts(long[] draftIDs) {
        return new ArrayList();
    }

    public ArrayList getResourceIdsFromVersion(long[] versionIDs) {
        return new ArrayList();
    }

    public Long getResourceForDraft(Long draftID) {
        return null;
    }

    public Long getResourceFromResPolicy(Long resPolicyID) {
        return null;
    }

    public Long getResourceIdFromFileId(Long fileID) {
        return null;
    }

    public Long getResourceIdFromVersion(Long versionID) {
        return null;
    }

    public boolean isDeviceGroupAllowed(Long userID, String deviceGroupID, Boolean isAlarmGroup) {
        return false;
    }

    public boolean isDeviceGroupsAllowed(Long userID, ArrayList<String> deviceGroupIDs, Boolean isAlarmGroup) {
        return false;
    }

    public boolean isDiffVersionsAllowedForUser(Long userID, String leftConfigType, String rightConfigType, Long leftConfigID, Long rightConfigID) {
        return false;
    }

    public boolean isFilterAllowedForUser(Long userID, Long filterID) {
        return false;
    }
}
