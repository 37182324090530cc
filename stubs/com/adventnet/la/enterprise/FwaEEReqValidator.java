/* Stand-in for the firewall-analyser enterprise add-on's request check: the add-on is not installed, so it handles no request. */
package com.adventnet.la.enterprise;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FwaEEReqValidator {
    private static final FwaEEReqValidator INSTANCE = new FwaEEReqValidator();

    public static FwaEEReqValidator getInstance() {
        return INSTANCE;
    }

    /** Whether the request was handled here: never. */
    public boolean processReq(HttpServletRequest request, HttpServletResponse response) {
        return false;
    }
}
