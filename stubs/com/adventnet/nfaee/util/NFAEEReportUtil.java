/* Stand-in for the flow-analyser enterprise add-on's report relay: the add-on is not installed, so this server relays no request to collectors. */
package com.adventnet.nfaee.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NFAEEReportUtil {
    private static final NFAEEReportUtil INSTANCE = new NFAEEReportUtil();

    public static NFAEEReportUtil getInstance() {
        return INSTANCE;
    }

    /** Nothing is relayed: false. */
    public boolean handleCSRequest(HttpServletRequest request, HttpServletResponse response, boolean isAPI) {
        return false;
    }

    public boolean handleCSRequest(HttpServletRequest request, HttpServletResponse response) {
        return false;
    }

    public void replicateConf(HttpServletRequest request, HttpServletResponse response) {
    }
}
