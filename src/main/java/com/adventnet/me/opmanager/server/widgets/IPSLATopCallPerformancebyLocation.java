/*
 * Builds the data for a widget that ranks locations, and the call paths under each, by call
 * performance over the window from IPSLAUtil.getLast12HrsWithCurrHr. generateWidget calls
 * getCallPerfDetails. That method gets the locations from getCallPerformanceByLocations, which
 * attaches each location's top call paths. It then turns every location's and call path's
 * timeScale map into a comma-joined colour scale and a current status from getCurrentStatus. The
 * result is a Properties holding the location list, the time-scale labels and the formatted start
 * and end times, rendered through showPage.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaReportsGenerator;
import com.adventnet.me.opmanager.ipsla.IpslaVoipRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IPSLATopCallPerformancebyLocation extends DefaultWidgetDataSource {
    public String type = "VoipTopCallPaths";
    public String showPage = "IPSLATopCallPerformancebyLocation";

    public WidgetResponse generateWidget(WidgetParams params) {
        WidgetResponse response = new WidgetResponse();
        try {
            Map widgetInfo = new HashMap();
            Properties viewData = getCallPerfDetails(params, widgetInfo);
            // The "callPerfDetails" key is always filled by getCallPerfDetails, so this cast only
            // tests for an empty list; with no locations, neither the request attribute nor
            // reportData is set.
            if (!((List) viewData.get("callPerfDetails")).isEmpty()) {
                params.request.setAttribute("viewData", viewData);
                response.reportData = viewData;
            }
            Map widgetDetails = new HashMap();
            // timeValue is read from this caller's map, so it appears only if getWidgetInfo writes
            // into the map it is given, because getCallPerfDetails rebinds its own parameter to
            // the returned map.
            widgetDetails.put("displayName", widgetInfo.get("timeValue"));
            widgetDetails.put("respRDType", "map");
            response.additionalRespData = widgetDetails;
        } catch(Exception e) {
            e.printStackTrace();
        }
        response.forward = showPage;
        return response;
    }

    public Properties getCallPerfDetails(WidgetParams params) throws Exception {
        // Passes a null map, so the caller gets no time label back.
        return getCallPerfDetails(params,null);
    }
    public Properties getCallPerfDetails(WidgetParams params,Map widgetInfo) throws Exception {
        TimeObject timeObj = IPSLAUtil.getLast12HrsWithCurrHr();
      widgetInfo = IpslaReportsGenerator.getWidgetInfo(timeObj,widgetInfo);
        String srcName = null;
        String deviceName = params.request.getParameter("name");
        // A "name" request parameter narrows both location and call-path lookups to that source;
        // without it srcName stays null and all sources are used.
        if (deviceName != null) {
            srcName = deviceName;
        }
        List list = getCallPerformanceByLocations(timeObj, srcName);
        int size = list.size();

        String timeScaleValues = "";
        String secTimeScaleValues = "";
        Map<String, String> deviceMap = IPSLADBUtil.getInstance().getMoNameVsDisplayName();
        // timeScaleValues and secTimeScaleValues are overwritten on each pass, so the returned
        // labels are those of the last location, and both stay empty strings when the list is
        // empty.
        for (int k = 0; k < size; k++) {
            Map prop = (Map) list.get(k);
            IPSLAUtil.getInstance().setMonitorSourceName(prop, deviceMap);
            Map locTimeScale = (Map) prop.get("timeScale");
            String locColrScale = IPSLAUtil.getValuesAsString(locTimeScale, ",");
            String status = getCurrentStatus(locTimeScale);
            prop.put("clrScale", locColrScale);
            prop.put("status", status);
            // secTimeScale is removed from every location map, so it survives only in the joined
            // string of the last location.
            List secTimeScaleList = (List) prop.remove("secTimeScale");
            timeScaleValues = IPSLAUtil.getKeysAsString(locTimeScale, ",");
            secTimeScaleValues = IPSLAUtil.getArrayAsString(secTimeScaleList, ",");

            List top5CallPathsList = (List) prop.get("top5CallPaths");
            int len = top5CallPathsList.size();
            for (int i = 0; i < len; i++) {
                Map top5CallPathProp = (Map) top5CallPathsList.get(i);
                // A call path's timeScale is removed and replaced by clrScale and status, whereas
                // the location's timeScale is read with get and stays in the map.
                Map callPathTimeScale = (Map) top5CallPathProp.remove("timeScale");
                String callPathColrScl = IPSLAUtil.getValuesAsString(callPathTimeScale, ",");
                String callPathStatus = getCurrentStatus(callPathTimeScale);
                top5CallPathProp.put("clrScale", callPathColrScl);
                top5CallPathProp.put("status", callPathStatus);
            }
        }
        Properties toRet = new Properties();
        toRet.put("callPerfDetails", list);
        toRet.put("timeScale", timeScaleValues);
        toRet.put("secTimeScale", secTimeScaleValues);
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String start = ReportUtil.getInstance().formatDefaultTime(stTime);
        String end = ReportUtil.getInstance().formatDefaultTime(endTime);
        toRet.put("startTime", start);
        toRet.put("endTime", end);
        return toRet;
    }

    public List getCallPerformanceByLocations(TimeObject timeObj, String srcName) {

        // Each location map must carry a SOURCE_ID string, which keys the call-path lookup below.
        List list = IpslaVoipRepGenerator.getTop5Locations(timeObj, srcName);
        int size = list.size();
        for (int k = 0; k < size; k++) {
            Map locationDetails = (Map) list.get(k);
            String sourceId = (String) locationDetails.get("SOURCE_ID");
            Map top5CallPaths = IpslaVoipRepGenerator.getTop5CallPaths(sourceId, timeObj, srcName);
            // Only the values of the returned map are kept, in that map's iteration order.
            locationDetails.put("top5CallPaths", new ArrayList(top5CallPaths.values()));
        }
        return list;
    }

    /**
     * Needs String values, or the cast throws ClassCastException. Values ["2","3","0","0"] give
     * "3"; all "0" gives "0", the last value examined; an empty map gives the default "1".
     */
    public String getCurrentStatus(Map timeScale) {
        String result = "1";
        Object[] values = timeScale.values().toArray();
        int size = values.length;
        // latest non-zero value, scanning from the end
        for (int i = size - 1; i >= 0; i--) {
            result = (String) values[i];
            if (!result.equals("0")) {
                break;
            }
        }
        return result;
    }
}
