/*
 * Builds the average-availability widget for a category, a business view or a WAN-link report.
 * Both methods build the same kind of time query from AvailRepGenerator and adjust its group ID
 * and extra groups to match the selected view; a non -1 result from getTypeID then overrides that
 * group ID. setFileNameAndGetForwardPath renders a chart image and publishes its paths and titles,
 * unless the call comes from the API. generateWidgetData returns the averages themselves as report
 * data. Both methods treat a null category as report group "12" with the title "All Devices".
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class AvgAvailability extends SLADashboard {

    /**
     * Always returns "SLAWidgetPage"; the chart is built and the response filled only when
     * params.apiCall is false.
     */
    @Override
    public String setFileNameAndGetForwardPath(WidgetParams params, Properties graphProps, WidgetResponse response) {
        AvailRepGenerator avr = AvailRepGenerator.getInstance();
        String selectedSkin = (String) params.request.getSession().getAttribute("selectedskin");
        // The skin is used only to build the Y-axis legend image path and falls back to
        // "CreamyBlue" when the session holds none.
        selectedSkin = selectedSkin == null ? "CreamyBlue" : selectedSkin;
        String timePeriod = params.time.timePeriod;
        String reportGroup = params.category;
        String title = reportGroup;
        Long customerId = params.customerId;
        String paramValue = "";
        // With no category, the report group becomes "12" and the title becomes "All Devices".
        // Otherwise the category string itself is used as the resource key passed to
        // NmsUtil.GetString.
        if (reportGroup == null) {
            title = "All Devices";
            reportGroup = "12";
        }
        String graphHeader = NmsUtil.GetString("webclient.avgavailability.title");
        paramValue = NmsUtil.GetString(title);
        TimeObject timeQuery = new TimeObject();
        timeQuery.groupID = 17;
        // The business view name must contain "_bv"; the text before it becomes the shown value,
        // e.g. "Sales_bv1" gives "Sales". Without "_bv", indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        if (params.bview != null) {
            String bvName = params.bview;
            String titleBV = bvName.substring(0, bvName.indexOf("_bv"));
            graphHeader = NmsUtil.GetString("webclient.avgavailability.bv.title");
            paramValue = titleBV;
            timeQuery = avr.getTimeQuery(timePeriod, reportGroup, params.request);
            timeQuery.groupID = 21;
            timeQuery.customerId = customerId;
            timeQuery.additionalGroups = new String[]{bvName};
        } else {
            timeQuery = avr.getTimeQuery(timePeriod, reportGroup, params.request);
            timeQuery.customerId = customerId;
        }
        // This runs after the branches, so a type ID from getTypeID replaces even the
        // business-view group ID 21 and switches the header to the WAN-links title.
        int typeID = -1;
        if ((typeID = getTypeID(params.reportID)) != -1) {
            timeQuery.groupID = typeID;
            graphHeader = NmsUtil.GetString("webclient.avgavailability.wanlinks");
        }
        if (!params.apiCall) {
            // The chart file is served from /temp/. The same six values go into request attributes
            // for the forwarded page and into a Properties object for the response.
            String chartName = avr.createAverageChart(graphProps, params.request, params.response, timeQuery);
            params.request.setAttribute("IMAGE", "/temp/" + chartName);
            params.request.setAttribute("IMAGENAME", chartName);
            params.request.setAttribute("YAXISLABEL", "/webclient/common/images/" + selectedSkin + "/Legend_Availability.png");
            params.request.setAttribute("LEGENDIMAGE", "/webclient/common/images/Legend_AverageAvail.jpg");
            params.request.setAttribute("GRAPHHEADER", graphHeader);
            params.request.setAttribute("PARAMVALUE", paramValue);
            Properties respProps = new Properties();
            respProps.setProperty("LEGENDIMAGE", "/webclient/common/images/Legend_AverageAvail.jpg");
            respProps.setProperty("YAXISLABEL", "/webclient/common/images/" + selectedSkin + "/Legend_Availability.png");
            respProps.setProperty("IMAGE", "/temp/" + chartName);
            respProps.setProperty("IMAGENAME", chartName);
            respProps.setProperty("GRAPHHEADER", graphHeader);
            respProps.setProperty("PARAMVALUE", paramValue);
            response.reportData = respProps;
        }
        return "SLAWidgetPage";
    }

    /**
     * Follows the same steps as setFileNameAndGetForwardPath, with one more branch for logical
     * groups. It fills response.reportData with data instead of rendering a chart.
     */
    @Override
    public void generateWidgetData(WidgetParams params, Properties graphProps, WidgetResponse response) {
        AvailRepGenerator avr = AvailRepGenerator.getInstance();
        String timePeriod = params.time.timePeriod;
        String reportGroup = params.category;
        String title = reportGroup;
        Long customerId = params.customerId;
        String paramValue = "";
        if (reportGroup == null) {
            title = "All Devices";
            reportGroup = "12";
        }
        String graphHeader = NmsUtil.GetString("webclient.avgavailability.title");
        paramValue = NmsUtil.GetString(title);
        TimeObject timeQuery = new TimeObject();
        timeQuery.groupID = 17;
        // A nonzero logicalGroupId is checked before bview, so it wins when both are set. It uses
        // group 52 with selectedGroupIds as the only extra group, and keeps the default header and
        // title.
        if (params.logicalGroupId != 0L) {
            timeQuery = avr.getTimeQuery(timePeriod, reportGroup, params.request);
            timeQuery.groupID = 52;
            timeQuery.customerId = customerId;
            timeQuery.additionalGroups = new String[]{params.selectedGroupIds};
        } else if (params.bview != null) {
            String bvName = params.bview;
            String titleBV = bvName.substring(0, bvName.indexOf("_bv"));
            graphHeader = NmsUtil.GetString("webclient.avgavailability.bv.title");
            paramValue = titleBV;
            timeQuery = avr.getTimeQuery(timePeriod, reportGroup, params.request);
            timeQuery.groupID = 21;
            timeQuery.customerId = customerId;
            timeQuery.additionalGroups = new String[]{bvName};
        } else {
            timeQuery = avr.getTimeQuery(timePeriod, reportGroup, params.request);
            timeQuery.customerId = customerId;
        }
        int typeID = -1;
        if ((typeID = getTypeID(params.reportID)) != -1) {
            timeQuery.groupID = typeID;
            graphHeader = NmsUtil.GetString("webclient.avgavailability.wanlinks");
        }
        // Only the exact string "v2" selects getAverageData; any other value, null included, falls
        // through to createAverageData.
        if ("v2".equals(params.apiVersion)) {
            response.reportData = avr.getAverageData(graphProps, params.request, params.response, timeQuery);
        } else {
            response.reportData = avr.createAverageData(graphProps, params.request, params.response, timeQuery);
        }
    }
}
