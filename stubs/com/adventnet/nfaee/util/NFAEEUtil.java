/* Stand-in for the flow-analyser enterprise add-on's main helper: the add-on is not installed, so this is no enterprise edition, neither its reporting nor its collector server, and it counts nothing. */
package com.adventnet.nfaee.util;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class NFAEEUtil {
    private static final NFAEEUtil INSTANCE = new NFAEEUtil();

    public static NFAEEUtil getInstance() {
        return INSTANCE;
    }

    public boolean isEnterpriseEdition() {
        return false;
    }

    public boolean isReportingServer() {
        return false;
    }

    public boolean isCollectorServer() {
        return false;
    }

    public boolean allowForInternalColl() {
        return false;
    }

    public int getManagedIPAMCount() {
        return 0;
    }

    public int getManagedSPMCount() {
        return 0;
    }

    /** No central user maps to a collector user here: -1. */
    public long getNFACentralUserIDInNFACollector(HttpServletRequest request) {
        return -1L;
    }

    /** No collector takes proxy settings without the add-on. */
    public void loadProxyInformation(Properties proxyProps) {
    }
}
