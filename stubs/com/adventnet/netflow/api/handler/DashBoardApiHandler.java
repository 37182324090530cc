/* Stand-in for the flow-analyser add-on's dashboard API: the add-on is not installed, so its heat maps add no data. */
package com.adventnet.netflow.api.handler;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DashBoardApiHandler {
    public void getHeatMapData(HttpServletRequest request, HashMap result) {
    }

    public void getWlcHeatMapData(HttpServletRequest request, HashMap result) {
    }
}
