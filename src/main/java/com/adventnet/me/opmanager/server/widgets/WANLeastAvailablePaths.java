/*
 * Supplies a widget that lists up to ten IP SLA paths ranked by availability over the last hour.
 * generateWidget takes an optional "name" request parameter as the source filter and calls the
 * fetch method. The fetch method builds the time window, runs the query from the query generator,
 * and tags each row with a source display name and a "%" unit. Any exception is printed, and the
 * response still forwards to the page with whatever was set before the failure.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.ipsla.IpslaReportsGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WANLeastAvailablePaths extends DefaultWidgetDataSource
{
    public String type = "WANLeastAvailPaths";
    /**
     * showPage is the forward target that both generateWidget paths set.
     */
    public String showPage = "WANLeastAvailablePaths";

    public WidgetResponse generateWidget(WidgetParams params)
    {
        WidgetResponse response = new  WidgetResponse();
        try{
            String srcName = null;
            // With no "name" parameter, srcName stays null and the query generator receives null
            // as the source.
            String deviceName = params.request.getParameter("name");
            if(deviceName != null)
            {
                srcName = deviceName;
            }
            Map widgetInfo = new HashMap();
            // widgetInfo is passed in so the time label stored under "timeValue" can be shown as
            // the widget's displayName.
            List viewData = fetchTop10RttAvailReport(params, srcName, widgetInfo);
            // An empty result sets neither the request attribute nor reportData, so the view gets
            // no rows.
            if(!viewData.isEmpty()){
            params.request.setAttribute("viewData", viewData);
                response.reportData = viewData;
            }
            Map widgetDetails = new HashMap();
            widgetDetails.put("displayName", widgetInfo.get("timeValue"));
            response.additionalRespData = widgetDetails;
        } catch (Exception e){
            e.printStackTrace();
        }
        response.forward   = showPage;
        return response;

    }
    /**
     * This overload passes a null widgetInfo for callers that need only the rows.
     */
    public List fetchTop10RttAvailReport(WidgetParams params, String srcName){
        return fetchTop10RttAvailReport(params, srcName, null);
    }
    public List fetchTop10RttAvailReport(WidgetParams params, String srcName, Map widgetInfo)
    {
        IPSLAUtil.getInstance();
        TimeObject to = IPSLAUtil.getLastOneHour();
        // Both the label map and the query use the same one-hour TimeObject, so the caption
        // matches the data window.
        widgetInfo = IpslaReportsGenerator.getWidgetInfo(to, widgetInfo);
        Map queryMap = new LinkedHashMap();
        String unit = "%";
        // The 10 here is the row limit that gives the widget its top-ten size.
        queryMap = IpslaQueryGenerator.getInstance().getRTTTopAvailabilityQry(to, 10, srcName);
        List list = IPSLADBUtil.executeQuery(queryMap);
        Iterator itr=list.iterator();
        // The name-to-display-name lookup is loaded once and reused for every row instead of being
        // fetched per row.
        Map<String,String> deviceMap = IPSLADBUtil.getInstance().getMoNameVsDisplayName();
        while(itr.hasNext())
        {
            Map me=(Map)itr.next();
            // This replaces the row's source name using deviceMap before the unit is added.
            IPSLAUtil.getInstance().setMonitorSourceName(me, deviceMap);
            me.put("unit", unit);
        }
        return list;
    }

}
