/* Stand-in for the flow-analyser add-on's message board: the add-on is not licensed here, so each of its messages is hidden and none has content. */
package com.adventnet.netflow.help;

import javax.servlet.http.HttpServletRequest;

public class MessagingUtil {
    private static final MessagingUtil INSTANCE = new MessagingUtil();

    /** Whether the messages that point to the configuration manager may show. */
    public static boolean showNCMMessages = false;

    public static MessagingUtil getInstance() {
        return INSTANCE;
    }

    public boolean checkLicenseAndHideMessage(String messageName) {
        return true;
    }

    public boolean isImpMessage(String messageName) {
        return false;
    }

    public void hideMessage(long userID, String messageName) {
    }

    public String getUnAvailablePorts() {
        return "";
    }

    public String getBcpErrorString() {
        return "";
    }

    public boolean showAssociateSNMP(HttpServletRequest request) {
        return false;
    }

    public String getassociateSNMPDevices(HttpServletRequest request) {
        return "";
    }

    public String[][] getCollectorFosFailed() {
        return null;
    }

    public String[][] getCentralFosFailed() {
        return null;
    }

    public boolean isDevicePresent(HttpServletRequest request) {
        return false;
    }

    public boolean isWLCDevicePresent(HttpServletRequest request) {
        return false;
    }

    public String getNoFlowHashInterfaces() {
        return "";
    }

    public String getTimeUnSyncDevices() {
        return "";
    }

    public String getLinkDownHashInterfaces() {
        return "";
    }

    public String getVectorWiseErrorString() {
        return "";
    }
}
