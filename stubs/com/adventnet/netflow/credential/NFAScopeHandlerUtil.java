/* Stand-in for the flow-analyser add-on's scope checks: the add-on is not installed, so it has no device or link to authorise and no administrator of its own. */
package com.adventnet.netflow.credential;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class NFAScopeHandlerUtil {
    private static final NFAScopeHandlerUtil INSTANCE = new NFAScopeHandlerUtil();

    public static NFAScopeHandlerUtil getInstance() {
        return INSTANCE;
    }

    public boolean isReqFromAdminUser() {
        return false;
    }

    public boolean isAuthorisedDevice(Long[] deviceIDs, int deviceType, boolean isReqFromCS) {
        return false;
    }

    public boolean isAuthorisedAlertEvent(HttpServletRequest request) {
        return false;
    }

    public Long[] getDeviceIDs(String deviceIPs) {
        return new Long[0];
    }

    public ArrayList getMapLinkIDs(String linkID) {
        return new ArrayList();
    }
}
