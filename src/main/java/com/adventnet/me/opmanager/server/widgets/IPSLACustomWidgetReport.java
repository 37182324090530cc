/*
 * Produces an IP SLA availability chart over the window from IPSLAUtil.getLast12HrsWithCurrHr. The
 * report name chooses between a violation-trend graph and the top-10 least-available view.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaReportsGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IPSLACustomWidgetReport extends DefaultWidgetDataSource {

	public String type = "VoipTopCallPaths";
	public String showPage = "IpslaRttViolTrend";

	@Override
	public WidgetResponse generateWidget(WidgetParams params) {
		
		TimeObject timeObj = IPSLAUtil.getLast12HrsWithCurrHr(10,true);
		WidgetResponse response = new WidgetResponse();
		boolean reqFromDBWidget = false; 
		try {
			Properties viewData = null;			
			String reportName = params.request.getParameter("reportType");
			// With no reportType parameter the call counts as a dashboard widget. The widget name
			// then picks the report, and only the WidgetData sub-map becomes reportData.
			if(reportName == null){
				reqFromDBWidget = true;
				reportName = params.widgetName;
			}
			if ("rttViolTrend".equals(reportName) || "webclient.ipsla.reoprts.ViolTrend".equals(reportName)) {
				viewData = IpslaReportsGenerator.fetchIpslaAvgAvailabilityGraph(params.request, timeObj, params.deviceName);
				showPage = "IpslaRttViolTrend";
			} else {
				viewData = IpslaReportsGenerator.fetchTop10LeastAvailabilityGraph(params.request, timeObj, params.deviceName);
			}		
			// reportData stays unset when nothing comes back or WidgetData is empty. Errors are
			// printed, and the response is returned anyway.
			if(viewData != null && !((Map)viewData.get("WidgetData")).isEmpty()){
				response.reportData = reqFromDBWidget ? (Map)viewData.get("WidgetData") : (Map)viewData;
			}
			Map widgetDetails = new HashMap();
			widgetDetails.put("displayName", timeObj.subTitle);
			widgetDetails.put("respRDType","map");
			response.additionalRespData = widgetDetails;
			response.forward = showPage;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

}
