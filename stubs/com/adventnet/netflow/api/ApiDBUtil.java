/* Stand-in for the flow-analyser add-on's database helper: the add-on is not installed, so it knows no router, interface, group, user, widget or licence. */
package com.adventnet.netflow.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ApiDBUtil {
    private static final ApiDBUtil INSTANCE = new ApiDBUtil();

    public static ApiDBUtil getInstance() {
        return INSTANCE;
    }

    /** No licence of the add-on is found: an empty map. */
    public HashMap getLicenseInfo() {
        return new HashMap();
    }

    public boolean isNFAEnabled(String deviceName) {
        return false;
    }

    public boolean isValidDevice(String routerID, boolean checkExternal) {
        return false;
    }

    /** The add-on owns no widget, so the owning product is none. */
    public String getProductName(Long reportID) {
        return null;
    }

    public boolean isWlcHeatMap(Long reportID) {
        return false;
    }

    public String getRID(String ipAddress) {
        return null;
    }

    public String getRIDSNMPDevice(String device) {
        return null;
    }

    public String getRName(String routerID) {
        return null;
    }

    public String getRouterIP(String routerID) {
        return null;
    }

    public ArrayList getOPMDeviceName(long routerID) {
        return new ArrayList();
    }

    public ArrayList<String> getSNMPDevice() {
        return new ArrayList<String>();
    }

    public String getFlowType(String ipAddress) {
        return null;
    }

    public String getGraphType(String graphName) {
        return null;
    }

    public List getIntfListForMulSel(long userID, String routerID) {
        return new ArrayList();
    }

    /** No device of the add-on raises alerts: an empty list. */
    public String getDevListForAlert() {
        return "";
    }

    public boolean assignCredToDevice(Long routerID, String credentialName) {
        return false;
    }

    public void deleteOPMtoNFAmapping(String routerID) {
    }

    public void disableExternalNodeProp(String routerID) {
    }

    public String getDeviceGroupID(String groupName) {
        return null;
    }

    public String getIPGroupID(String groupName) {
        return null;
    }

    public String getInfGroupID(String groupName) {
        return null;
    }

    public String getAPGroupID(String groupName) {
        return null;
    }

    public String getSSIDGroupID(String groupName) {
        return null;
    }

    public long[] getValidDevGrpIDArr(long[] ids) {
        return new long[0];
    }

    public long[] getValidIPGrpIDArr(long[] ids) {
        return new long[0];
    }

    public long[] getValidInfGrpIDArr(long[] ids) {
        return new long[0];
    }

    public long[] getValidAPGrpIDArr(long[] ids) {
        return new long[0];
    }

    public long[] getValidSSIDGrpIDArr(long[] ids) {
        return new long[0];
    }

    /** No add-on user keeps a zone of his own, so it is the server's zone. */
    public String getTimeZone(String apiKey) {
        return TimeZone.getDefault().getID();
    }

    /** No add-on user has the key: -1. */
    public long getuID(String apiKey) {
        return -1L;
    }

    public String getUserRole(String apiKey) {
        return null;
    }

    public String getDBaordID(String dashboardName) {
        return null;
    }

    public HashMap getWidgetInfo(String widgetID) {
        return new HashMap();
    }
}
