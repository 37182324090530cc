/*
 * Feeds a widget of top call paths by jitter over the last hour. generateWidget calls
 * getCallPerfDetails, which builds the one-hour window and records its details through
 * IpslaReportsGenerator.getWidgetInfo. It then passes the optional name request parameter as the
 * source filter to getTopCallPathMetrics. The annotated list becomes both the viewData request
 * attribute and reportData.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaReportsGenerator;
import com.adventnet.me.opmanager.ipsla.IpslaVoipRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IPSLATopCallPathsByJitter extends DefaultWidgetDataSource{
	
	public String type="VoipTopCallPaths";
	public String showPage ="IPSLATopCallPathsByJitter";
	
	@Override
	public WidgetResponse generateWidget(WidgetParams params){
		WidgetResponse response = new WidgetResponse();
		try{
			Map widgetInfo = new HashMap();
			List viewData = getCallPerfDetails(params,widgetInfo);
			// An empty list leaves reportData and viewData unset. Exceptions are only printed, and
			// the response still forwards to showPage.
			if(!viewData.isEmpty()){
				params.request.setAttribute("viewData",viewData);
				response.reportData = viewData;
			}
			Map widgetDetails = new HashMap();
			widgetDetails.put("displayName",widgetInfo.get("timeValue"));
			response.additionalRespData = widgetDetails;
		}catch(Exception e){
			e.printStackTrace();
		}
		response.forward=showPage;
		return response;
	}

	public List getCallPerfDetails(WidgetParams params) throws Exception {
		// Passes null as widgetInfo for callers that do not need the window details.
		return getCallPerfDetails(params,null); 
	}
	
	public List getCallPerfDetails(WidgetParams params,Map widgetInfo) throws Exception {
		String srcName = null;
		TimeObject lastHourTimeObj = IPSLAUtil.getLastOneHour();
		widgetInfo = IpslaReportsGenerator.getWidgetInfo(lastHourTimeObj,widgetInfo);
		String deviceName = params.request.getParameter("name");
		if(deviceName != null){
			srcName = deviceName;
		}
		List callPathMetrics = getTopCallPathMetrics(lastHourTimeObj,srcName);
		return callPathMetrics;
	}
	
	public List getTopCallPathMetrics(TimeObject timeObj, String srcName)
	{
		String unit = "msec";
		List data = IpslaVoipRepGenerator.getTop5CallPathsByJitter(timeObj,srcName);
		Iterator itr = data.iterator();
		Map<String, String> deviceMap = IPSLADBUtil.getInstance().getMoNameVsDisplayName();
		while(itr.hasNext())
		{
			// Each row map is changed in place: its source name is set from the
			// MO-name-to-display-name map, and its unit becomes msec.
			Map toRet = (Map) itr.next();
			IPSLAUtil.getInstance().setMonitorSourceName(toRet, deviceMap);
			toRet.put("unit", unit);
		}
		return data;
	}
}
