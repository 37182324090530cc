package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.la.LaUtil;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardDetails;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEReportUtil;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardApiHandler extends DefaultAPIHandler {

	public void getWidgetsList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String dashboardName = request.getParameter("dashboardName");
    	boolean isEmbedReq = Boolean.valueOf((String)request.getAttribute("isEmbed"));
    	
    	Set<Integer> enableModules = OpManagerServerUtil.getEnabledModuleIds();
		// FWA dashboard statistics are populated for FWA or OPM Plus builds, and for OPM builds
		// only when module id 3 is enabled. This runs before the dashboard lookup, so it happens
		// even when the dashboard is not found.
		if(NmsUtil.isFWA || NmsUtil.isOPMPLUS || ((NmsUtil.isOPM) && enableModules.contains(3))){
			LaUtil.getInstance().populateFWADashboardStatistics(dashboardName);
		}
		long userID = APIUtil.getInstance().getUserID(request.getParameter("apiKey"));
		DashboardDetails dashDetails = DashboardDetails.constructDashboardDetails(dashboardName, userID);
		// An unknown dashboard still sends the widget list response, without a WidgetsList entry.
		if(dashDetails == null){
			params.resp.getWidgetsListResponse(params, request, response);
			return;
		}
    	Map dashboardDetails = new HashMap();
    	dashboardDetails.put("dashboardID", dashDetails.getDashboardIDStr());
    	dashboardDetails.put("dashName", NmsUtil.GetString(dashDetails.dashboardName));
    	dashboardDetails.put("dashDesc", NmsUtil.GetString(dashDetails.dashboardDescription));
    	dashboardDetails.put("noOfCols", dashDetails.getNoOfColumnsStr());
    	dashboardDetails.put("isDashPropsAvailable", dashDetails.isDashPropsAvailable);
    	dashboardDetails.put("colWidths", dashDetails.columnWidths);
    	dashboardDetails.put("widgetList", dashDetails.widgetList);
    	dashboardDetails.put("isDefaultDashboard", dashDetails.isDefault);
    	// Embedded requests skip the permission assessment, and edit and configure are always
    	// forced off for them.
    	if(!isEmbedReq){ // if external app request, dashboard permission not required
    		boolean isAdminPrivilegedUser= UserUtil.getInstance().isUserAuthorized(request.getParameter("apiKey"));
    		UserApiUtil.getInstance().assessDashboardPermission(dashboardDetails, dashDetails.isDefault, isAdminPrivilegedUser, userID == dashDetails.dashboardOwnerID);
    	}
    	else{
    		dashboardDetails.put("editDashboard", false);
    		dashboardDetails.put("configureWidget", false);
    	}
		params.resp.prop.put("WidgetsList", dashboardDetails);
		params.resp.getWidgetsListResponse(params, request, response);
	}

    public void getWidgetData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String isFluidic = request.getParameter("isFluidic");
		WidgetParams widgetParameters = null;
		String widgetType = "";
		String interval = "";
		String dynamicDispName = "";
		try{
			String widgetID = request.getParameter("widgetID");
			request.setAttribute("wID", widgetID);
			Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetID));
			// Access is checked against the dashboard that owns the widget, before any parameters
			// are parsed. A non-numeric widgetID throws NumberFormatException, which is logged by
			// the generic handler.
			if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(dashboardId)){
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
				return;
			}
 			response.setContentType("text/html;charset=UTF-8");
			boolean isReFrmCS = false;
			// A request tagged reqFrm=CServ on a collector server uses collector-side params and
			// skips the per-user report access check below.
			if(NFAEEUtil.getInstance().isCollectorServer() && "CServ".equalsIgnoreCase(request.getParameter("reqFrm"))) {
				widgetParameters = getCSWidgetParams(request);
				isReFrmCS = true;
			} else {
				widgetParameters = getWidgetParams(request);
				// A null result on a reporting server means the widget is served through the
				// collector path. The collOpt value is stored thread-locally for that handler, and
				// the method returns without building a response here.
				if(widgetParameters == null && NFAEEUtil.getInstance().isReportingServer()) {
					NFAEEThreadLocal.setVal("collOpt", request.getParameter("collOpt"));
					NFAEEReportUtil.getInstance().handleCSRequest(request,response);
					return;
				}
			}
			widgetParameters.request = request;
			widgetParameters.response = response;
			if(!isReFrmCS && widgetParameters.userName != null){
				if(!widgetParameters.widgetDataSource.checkUserAccess(widgetParameters.reportID, widgetParameters.userName)){
					params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.dashboards.errorMsg.notauth")));
				return ;
				}
			}
			WidgetResponse widgetResponse = widgetParameters.widgetDataSource.generateWidget(widgetParameters);
			if(widgetResponse.additionalRespData != null){
				HashMap wAddiResp = new HashMap();
				wAddiResp = (HashMap)widgetResponse.additionalRespData;
				widgetType = (String)wAddiResp.get("graphType");
				interval = (String)wAddiResp.get("interval");
				dynamicDispName = (String)wAddiResp.get("widgetDispName");
			}

			// Real-time graphs start a live poll only outside the Standard and Lite editions. In
			// those editions, the forward falls through to the generic WidgetData handling. The
			// fresh map replaces any additionalRespData, dropping graphType, interval and
			// widgetDispName, although those were already captured above.
			if(!(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) && widgetResponse.forward.equals("RealTimeGraph")) {
				RealTimeMonitors.getInstance().startWidgetMonitorPoll(request);
				widgetResponse.additionalRespData  = new HashMap();
				widgetResponse.additionalRespData.put("source", request.getAttribute("deviceName"));
				widgetResponse.additionalRespData.put("displayName", request.getAttribute("chartDispName"));
				widgetResponse.additionalRespData.put("pollInterval", request.getAttribute("pollInterval"));
				widgetResponse.additionalRespData.put("timeWindow", request.getAttribute("timeWindow"));
			}else if(!(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) && widgetResponse.forward.equals("RealTimeTrafficGraph")) {
				RealTimeMonitors.getInstance().startWidgetTrafficPoll(request);
				widgetResponse.additionalRespData  = new HashMap();
				widgetResponse.additionalRespData.put("source", request.getAttribute("deviceName"));
				widgetResponse.additionalRespData.put("displayName", MODBUtil.getInstance().getDisplayNameForID(Long.parseLong(request.getAttribute("intfID").toString())));
				widgetResponse.additionalRespData.put("pollInterval", request.getAttribute("pollInterval"));
				widgetResponse.additionalRespData.put("timeWindow", request.getAttribute("timeWindow"));
			}else if(widgetResponse.forward.equals("sampleBusinessView")){
				widgetResponse.reportData = params.request.getAttribute("imageLocation");
			}
			else if(widgetResponse.forward.contains("BusinessView")){
				List bvList = new ArrayList();
				// The nested ternary picks the data by forward name: "BusinessView" takes the
				// mapProps attribute, "BusinessViewDevices" takes devList, and any other name
				// containing "BusinessView" copies reportData into a new list. addAll returns
				// false when reportData is empty, so an empty list becomes "" and is not kept as
				// an empty list.
				Object bvDetails = widgetResponse.forward.equals("BusinessView") ? widgetParameters.request.getAttribute("mapProps") : widgetResponse.forward.equals("BusinessViewDevices") ? widgetParameters.request.getAttribute("devList") : (bvList.addAll((List)widgetResponse.reportData)) ? bvList : "";
				widgetResponse.reportData = bvDetails;
			}
			else if(widgetResponse.forward.equals("MonPollVal")){
				Object value = widgetParameters.request.getAttribute("value") != null ? widgetParameters.request.getAttribute("value") : "";
				widgetResponse.reportData = value;
			}
			else if(widgetResponse.forward.equals("RecentAlarms") && widgetParameters.request.getAttribute("viewData") != null && "true".equals((String)widgetParameters.request.getAttribute("DevicesWithAlarms"))){
				List alarmList = new ArrayList();
				Map viewData = (Map)widgetParameters.request.getAttribute("viewData");
				Set<String> keySet = viewData.keySet();
				for(String key : keySet){
					Properties prop = (Properties)viewData.get(key);
					prop.setProperty("name", key);
					alarmList.add(prop);
				}
				widgetResponse.reportData = alarmList;
			}
			else if(widgetResponse.forward.equals("IntfMonitor") && widgetParameters.request.getAttribute("data") != null){
				Properties prop = (Properties) widgetParameters.request.getAttribute("data");
				// CollectionTime is removed from the properties before the loop, so every key left
				// over is a series name mapped to a Double[]. The series arrays are indexed in
				// keySet iteration order, and seriesNames[i] and data[i] are filled in the same
				// pass so their positions always match.
				List times = Arrays.asList((Long[])(Long[]) prop.remove("CollectionTime"));
				Iterator itr = prop.keySet().iterator();
				String[] seriesNames = new String[prop.keySet().size()];
				List[] data = new ArrayList[prop.keySet().size()];
				int i=0;
				while(itr.hasNext()){
					seriesNames[i] = (String) itr.next();
					Double[] values = (Double[])(Double[]) prop.get(seriesNames[i]);
					data[i] = new ArrayList();
					for(Double value : values){
						data[i].add(value);
					}
					i++;
				}
				Properties reportData = util.getRickshawFormatData(seriesNames, times, data);
				widgetResponse.reportData = reportData;
			}else if(widgetResponse.forward.equals("ShowImage") && widgetParameters.request.getAttribute("data") != null){
				Properties graphData = new Properties();
				Properties dataProps = (Properties)widgetParameters.request.getAttribute("data");
				SimpleDateFormat sdf = ReportUtil.getInstance().getDefaultDateTimeformat();
				Set<Object> instanceSet = dataProps.keySet();
				for(Object instance : instanceSet){
					List graphList = new ArrayList();
					Properties data = (Properties) dataProps.get(instance);
					List temp = new ArrayList();
					temp.addAll(data.values());
					TreeMap graphMap = new TreeMap();
					int len = temp.size();
					for(int i=0;i<len;i++){
						Properties valueProp = (Properties)temp.get(i);
						String date = valueProp.getProperty("Date");
						String value = valueProp.getProperty("Values");
						// The x value is the timestamp in epoch seconds (for example,
						// 1700000000123 ms becomes 1700000000). The y value is truncated to a
						// long, so 12.9 becomes 12. Because TreeMap sorts by time, the series is
						// emitted in ascending order, and a repeated second keeps only its last
						// value.
						graphMap.put((sdf.parse(date).getTime())/1000, Double.valueOf(value).longValue());
					}
					Set keySet = graphMap.keySet();
					for(Object key : keySet){
						Properties graphProp = new Properties(); 
						graphProp.put("x", key);
						graphProp.put("y", graphMap.get(key));
						graphList.add(graphProp);
					}
					graphData.put(instance, graphList);
				}
				widgetResponse.reportData = graphData;
        	}else if(widgetResponse.forward.equals("CustomHtml")){
        		widgetResponse.reportData = params.request.getAttribute("htmltext");
        	}else if(widgetResponse.forward.equals("CustomLinks")){
        		widgetResponse.reportData = params.request.getAttribute("Links");
        	}else if(widgetResponse.forward.equals("EventLogs")){
        		List eventLogs = (List)widgetResponse.reportData;
        		List toRet = new ArrayList();
        		Iterator itr = eventLogs.iterator();
        		while(itr.hasNext()){
        			List dataList = (List)itr.next();
        			// Each row is positional: indices 0 to 7 map to the keys below, and a row with
        			// fewer than eight elements throws IndexOutOfBoundsException. That exception
        			// is caught by the generic handler, which leaves the response partly filled.
        			Map dataMap = new HashMap(dataList.size());
        			dataMap.put("displayName", dataList.get(0));
        			dataMap.put("deviceName", dataList.get(1));
        			dataMap.put("tooltipmessage", dataList.get(2));
        			dataMap.put("message", dataList.get(3));
        			dataMap.put("severity", dataList.get(4));
        			dataMap.put("category", dataList.get(5));
        			dataMap.put("ttime", dataList.get(6));
        			dataMap.put("entity", dataList.get(7));
        			toRet.add(dataMap);
        		}
        		widgetResponse.reportData = toRet;
        	}else if(widgetResponse.forward.equals("intfTraffic")){
        		List intfData = (List)widgetResponse.reportData;
        		OpManagerLogger.printLog(1, intfData);
        		List toRet = new ArrayList();
        		Iterator itr = intfData.iterator();
        		while(itr.hasNext()){
        			List dataList = (List)itr.next();
        			Map dataMap = new HashMap(dataList.size());
        			dataMap.put("displayName", dataList.get(0));
        			dataMap.put("interfaceDisplayName", dataList.get(1));
        			dataMap.put("deviceName", dataList.get(2));
        			dataMap.put("name", dataList.get(3));
        			dataMap.put("avg", dataList.get(4));
        			dataMap.put("rxTraffic", dataList.get(5));
        			dataMap.put("txTraffic", dataList.get(6));
        			toRet.add(dataMap);
        		}
        		params.resp.prop.put("WidgetData", toRet);
        	}else if(widgetResponse.forward.equals("ResponseTime")){
        		List respList = (List)widgetResponse.reportData;
        		List toRet = new ArrayList();
        		Iterator itr = respList.iterator();
        		while(itr.hasNext()){
        			List dataList = (List)itr.next();
        			Map dataMap = new HashMap(dataList.size());
        			dataMap.put("displayName", dataList.get(0));
        			dataMap.put("deviceName", dataList.get(1));
        			// A six-element row carries serviceName at index 2, which shifts min, max and
        			// avg to indices 3 to 5. Any other size reads min, max and avg from indices 2
        			// to 4.
        			if(dataList.size() == 6){
        				dataMap.put("serviceName", dataList.get(2));
        				dataMap.put("min", dataList.get(3));
        				dataMap.put("max", dataList.get(4));
        				dataMap.put("avg", dataList.get(5));
        			}else{
            			dataMap.put("min", dataList.get(2));
            			dataMap.put("max", dataList.get(3));
            			dataMap.put("avg", dataList.get(4));
        			}
        			toRet.add(dataMap);
        		}
        		params.resp.prop.put("WidgetData", toRet);
        	}else if(widgetResponse.forward.equals("DevicesDownPage")){
        		List downDevices = (List)widgetResponse.reportData;
        		List toRet = new ArrayList();
        		Iterator itr = downDevices.iterator();
        		while(itr.hasNext()){
        			List dataList = (List)itr.next();
        			Map dataMap = new HashMap(dataList.size());
        			dataMap.put("deviceName", dataList.get(0));
        			dataMap.put("displayName", dataList.get(1));
        			// Index 3 is read for the time and index 2 is skipped, so each row must have
        			// at least four elements.
        			dataMap.put("time", dataList.get(3));
        			toRet.add(dataMap);
        		}
        		widgetResponse.reportData = toRet;
        	}else if(widgetResponse.forward.equals("elementAvailability") && params.request.getAttribute("availProps")!=null){
        		widgetResponse.reportData = params.request.getAttribute("availProps");
        	}else if(widgetResponse.forward.equals("NFAWidget")){
        		params.resp.prop.put("WidgetData", widgetResponse.reportData);
        	}else if(widgetResponse.forward.equals("OpUtilsWidget")){
        		params.resp.prop.put("WidgetData", widgetResponse.reportData);
        	}else if(widgetResponse.forward.equals("PluginWidget")){
        		params.resp.prop.put("WidgetData", widgetResponse.reportData);
        	}
			params.resp.prop.put("WidgetName", widgetParameters.name);
			if(widgetResponse != null){
				// WidgetData set by an earlier branch (intfTraffic, ResponseTime, NFAWidget,
				// OpUtilsWidget, PluginWidget) takes precedence here. reportData only fills the
				// key when no branch has set it, and "" is the fallback when neither is present.
				if(widgetResponse.reportData != null && params.resp.prop.get("WidgetData") == null){
					params.resp.prop.put("WidgetData", widgetResponse.reportData);
				}
				else if(params.resp.prop.get("WidgetData") == null){
					params.resp.prop.put("WidgetData", "");
				}
				if(widgetResponse.forward != null){
					params.resp.prop.put("forward", widgetResponse.forward);
				}
				else{
					params.resp.prop.put("forward", "");
				}
			}
			else{
				params.resp.prop.put("WidgetData", "");
				params.resp.prop.put("forward", "");
			}
			// This dereference and the ones after it have no null guard on widgetResponse, unlike
			// the check above. A null return from generateWidget would therefore fail before
			// reaching here anyway, at the forward comparisons.
			if(widgetResponse.headers != null){
				params.resp.prop.put("WidgetHeaders", widgetResponse.headers);
			}
			if(widgetResponse.additionalRespData != null){
				Iterator it = widgetResponse.additionalRespData.keySet().iterator();
				Object key;
				while(it.hasNext()){
					// Every additional data entry is also copied into the request attributes,
					// keyed by toString, so that the non-fluidic response path can read them.
					request.setAttribute((key = it.next()).toString(),widgetResponse.additionalRespData.get(key));
				}
				params.resp.prop.put("WidgetAdditionalData", widgetResponse.additionalRespData);
			}
			if(widgetParameters.widgetName!=null){
				params.resp.prop.put("Name", widgetParameters.widgetName);
			}
			else{
				params.resp.prop.put("Name", "");
			}
		}catch(DataNotFoundException dnfe){
			OpManagerLogger.printErr(4,"DataNotFound exception occurs while getting WidgetData ",dnfe);
		}catch(WidgetException we){
			OpManagerLogger.printErr(4,"Widget exception occurs while getting WidgetData ",we);
		}catch(Exception e){
			OpManagerLogger.printErr(4,"Exception occurs while getting WidgetData ",e);
		}
		if(isFluidic != null) {
			// Name, WidgetName, WidgetData, WidgetHeaders, WidgetAdditionalData and forward are
			// removed from resp.prop, not just read, so only the repacked JSON map below carries
			// them. After a caught exception, String.valueOf turns a missing Name into "null", and
			// that string is then used for the grid lookup.
			String name = String.valueOf(params.resp.prop.remove("Name"));
			HashMap toRet = new HashMap();
			toRet.put("WidgetName", params.resp.prop.remove("WidgetName"));
			toRet.put("WidgetData", params.resp.prop.remove("WidgetData"));
			toRet.put("WidgetHeaders", params.resp.prop.remove("WidgetHeaders"));
			toRet.put("WidgetAdditionalData", params.resp.prop.remove("WidgetAdditionalData"));
			toRet.put("WidgetForwardPage", params.resp.prop.remove("forward"));
			toRet.put("Name", name);
			JSONObject gridElements =  new JSONObject();
			Map gridWidgetMap = APIUtil.getInstance().getAPIGridContainer();
			JSONObject tempObj = new JSONObject();
			// Column names are localized through GetString, except empty names, which are passed
			// through unchanged. Widgets without a grid definition get an empty GridWidget object.
			if(gridWidgetMap.containsKey(name)) {
				gridElements = (JSONObject) gridWidgetMap.get(name);
				JSONArray arr = gridElements.getJSONArray("colNamesList");
				List list = new ArrayList();
				for(int i =0; i<arr.length(); i++) {
					String colName = arr.getString(i);
					if(!"".equals(colName)) {
						colName = NmsUtil.GetString(colName);
					}
					list.add(colName);
				}
				tempObj.put("colNamesList", list);
				tempObj.put("colModelList", gridElements.get("colModelList"));
			}
			toRet.put("GridWidget", tempObj);
			if(widgetType != null && !"".equals(widgetType)){
				toRet.put("WidgetType", widgetType);
			}
			else{
				// widgetParameters is still null if the failure happened before getWidgetParams
				// returned, so this line throws outside the try block. The graphType value from
				// additionalRespData takes precedence over loadType.
				toRet.put("WidgetType", widgetParameters.loadType);
			}
			if(interval != null && !"".equals(interval)){
				toRet.put("interval", interval);
			}
			if(dynamicDispName != null && !"".equals(dynamicDispName)){
				toRet.put("dynamicDispname", dynamicDispName);
			}
			params.resp.sendResponse(response,util.mapToJSON(toRet));
		}else {
			params.resp.getWidgetDataResponse(params, request, response);
		}
    }

}
