/*
 * Feeds a widget of top call paths by packet loss over the last hour. generateWidget asks
 * getCallPerfDetails for the list. That method builds the window, records its details through
 * getWidgetInfo and passes the optional name parameter to getTopCallPathMetrics as the source. The
 * list goes to reportData and to the viewData request attribute, and the window's timeValue
 * becomes displayName.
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

public class IPSLATopCallPathsByPacketLoss extends DefaultWidgetDataSource{

	public String type="VoipTopCallPaths";
	public String showPage ="IPSLATopCallPathsByPacketLoss";
	
	@Override
	public WidgetResponse generateWidget(WidgetParams params) {
		WidgetResponse response = new WidgetResponse();
		try{
			Map widgetInfo = new HashMap();
			List viewData = getCallPerfDetails(params,widgetInfo);
			// With no rows, reportData and viewData stay unset. A thrown exception is printed, and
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
		// This overload passes null as widgetInfo.
		return getCallPerfDetails(params,null);		
	}
	
	public List getCallPerfDetails(WidgetParams params,Map widgetInfo) throws Exception {
		String srcName = null;
		String deviceName = params.request.getParameter("name");
		if(deviceName != null){
			srcName = deviceName;
		}
		TimeObject lastHourTimeObj = IPSLAUtil.getLastOneHour();
		widgetInfo = IpslaReportsGenerator.getWidgetInfo(lastHourTimeObj,widgetInfo);
		List callPathMetrics = getTopCallPathMetrics(lastHourTimeObj,srcName);
		return callPathMetrics;
	}
	
	public List getTopCallPathMetrics(TimeObject timeObj, String srcName)
	{
		// Packet-loss rows are tagged with a % unit and their source display name, in place on the
		// returned list.
		String unit = "%";
		List data = IpslaVoipRepGenerator.getTop5CallPathsByPacketLoss(timeObj,srcName);
		Iterator itr = data.iterator();
		Map<String, String> deviceMap = IPSLADBUtil.getInstance().getMoNameVsDisplayName();
		while(itr.hasNext())
		{
			Map toRet = (Map) itr.next();
			IPSLAUtil.getInstance().setMonitorSourceName(toRet, deviceMap);
			toRet.put("unit", unit);
		}
		return data;
	}
}
