/* Stand-in for the flow-analyser add-on's device API: the add-on is not installed, so it has no traffic; the zone is the one the request names, else the server's. */
package com.adventnet.netflow.api.handler;

import com.adventnet.netflow.flow.util.TimeZoneUtil;

import java.util.HashMap;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DeviceApiHandler {
    public void getDeviceTraffic(HttpServletRequest request, HttpServletResponse response, HttpSession session, HashMap result, String ipAddress) {
    }

    public String getTZone(HttpServletRequest request, HttpServletResponse response) {
        String tZone = request.getParameter("TimeZone");
        if (!TimeZoneUtil.checkForTimeZone(tZone)) {
            tZone = TimeZone.getDefault().getID();
        }
        return tZone;
    }
}
