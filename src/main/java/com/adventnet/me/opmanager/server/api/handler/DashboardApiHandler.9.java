package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.api.WidgetApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardOperations;
import com.adventnet.me.opmanager.server.widgets.MonitorView;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class DashboardApiHandler extends DefaultAPIHandler {
	private static ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
	private Map auditOperations = OpManagerServerUtil.auditOperations;

	public void updateWidget(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
			String paramName = param.getKey();
			if (paramName.equals("htmlText")) {
				continue;
			}
			for (String paramValue : param.getValue()) {
				if (XSSUtil.detectXSS(paramValue)) {
					Object[] msgArgs = new Object[] {paramName};
					String errorMsgKey = "webclient.api.security.XSS_DETECTED";
					String message = MessageFormat.format(NmsUtil.GetString(errorMsgKey), msgArgs);
					params.resp.sendResponse(response, params.resp.getErrorResponse(5400, message));
					return;
				}
			}
		}
		String wID = request.getParameter("widgetID");
		Long widgetID = Long.valueOf(wID);
		UserApiUtil userApiUtil = UserApiUtil.getInstance();
		if (!userApiUtil.isUserAuthorizedForDashboard(userApiUtil.getAssociatedDashboardId(widgetID))) {
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
    		return;
    	}
		String widgetName = WidgetUtil.getWidgetName(wID);
		Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
		if (intfGrpLoginID != null) {
			if(request.getParameter("bview")!=null || request.getParameter("category")!=null) {
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
			String group = request.getParameter("logicalGroup");
			if (group != null) {
				Long groupID = Long.valueOf(group);
				if (group.isEmpty() || !GroupUserUtil.getInstance().isAuthorisedIntfGroup(intfGrpLoginID, groupID)) {
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
				}
			}
			String groupIDs = request.getParameter("selectedLogicalGroups");
			if (groupIDs != null && (groupIDs.isEmpty() || !GroupUserUtil.getInstance().isAuthorisedIntfGroupIDs(intfGrpLoginID, groupIDs))) {
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
			if (request.getParameter("deviceID") != null) {
				Long deviceID = Long.valueOf(request.getParameter("deviceID"));
				if (!GroupUserUtil.getInstance().isAuthorisedParentDevice(intfGrpLoginID, deviceID)) {
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
				}
			}
			if (request.getParameter("moID") != null) {
				Long intfID = Long.valueOf(request.getParameter("moID"));
				if (!GroupUserUtil.getInstance().isAuthorisedIntf(intfGrpLoginID, intfID)) {
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
				}
			}
		}
		if(request.getParameter("bview")!=null){
			Long bvMOID = Long.valueOf(request.getParameter("bview"));
			if(BusinessViewUtil.getInstance().isCentralUserBV(null, bvMOID)){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("widget.name.bv"))));
				return;
			}
		}
		boolean updateWidget = util.updateWidget(request);
		if (updateWidget) {
			String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.widget.update.success"), NmsUtil.GetString(widgetName));
			AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.widget.update")).longValue()), message, 1, null);
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.widget.update.success")));
		} else {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5400, NmsUtil.GetString("webclient.api.widget.update.failure")));
		}
	}

	public void embedWidget(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String widgetID = request.getParameter("widgetID");
		Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetID));
		if (!UserApiUtil.getInstance().isDashboardAccessibleForUser(dashboardId)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
			return;
		}
		Map embedWidget = util.embedWidget(request);
		params.resp.sendResponse(response, util.mapToJSON(embedWidget));
	}

	public void deleteWidget(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String widgetID = request.getParameter("widgetID");
		if (widgetID == null) {
			params.resp.prop.put("params", "widgetID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		else if("".equals(widgetID)) {
			params.resp.prop.put("params", "widgetID");
    		params.resp.sendResponse(response, getResponseData(params.resp, 5006));
    		return;
    	}
    	else if (!util.isNumber(widgetID)) {
    		params.resp.prop.put("params", "widgetID");
    		params.resp.sendResponse(response, getResponseData(params.resp, 5009));
    		return;
		}
		String widgetStatus = "false";
		if (OpManagerServerUtil.systemSettingsProps != null) {
    		widgetStatus = (String) OpManagerServerUtil.systemSettingsProps.get("isWidgetActions");
    	}
    	if((widgetStatus.trim()).equalsIgnoreCase("false") && WidgetApiUtil.isWidgetInDefaultDashBoard(widgetID)){
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5401, NmsUtil.GetString("webclient.api.widget.delete.disable")));
    		return;
    	}
		String widgetName = WidgetUtil.getWidgetName(widgetID);
		Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetID));
		if (!UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId)) {
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
    		return;
    	}
		
		boolean deleteWidget = util.deleteWidget(request);
		if (deleteWidget) {
			String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.widget.delete.success"), NmsUtil.GetString(widgetName));
			AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.widget.delete")).longValue()), message, 1, null);
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.widget.delete.success")));
		}
		else {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5401, NmsUtil.GetString("webclient.api.widget.delete.failure")));
		}
	}
	
	public void stopRealTimeGraphs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String widgetIDs = request.getParameter("widgetID");
		if (widgetIDs == null) {
			params.resp.prop.put("params", "widgetID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		String[] widgetIDArr = widgetIDs.split(",");
		for(int i=0; i<widgetIDArr.length; i++){
			if(request.getParameter("monitorViewGraphs")!=null && request.getParameter("monitorViewGraphs").equals("true")){
				MonitorView.removeUnusedSessionsForMonitorView(widgetIDArr[i], request);
			}else{
				RealTimeMonitors.getInstance().stopPolling(widgetIDArr[i], request);
			}
		}
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.widget.realtime.stoppoll.success")));
	}

	private String getResponseData(APIResponse resp, int respCode) {
		String msg = null;
		switch (respCode) {
		case 5003:
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
			break;
		case 5006:
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
			break;
		case 5007:
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), resp.prop.get("param1"), resp.prop.get("param2"));
			break;
		case 5008:
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterlengthexceed"), resp.prop.get("param1"), resp.prop.get("param2"));
			break;
		case 5009:
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("params"));
			break;
		case 5050:
			msg = NmsUtil.GetString("webclient.general.noprivilege");
			break;
		}
		return resp.getErrorResponse(respCode, msg);

	}

	public WidgetParams getCSWidgetParams(HttpServletRequest request) throws Exception {
		int rangeType = 0;
		int showOnly = 0;
		if (request.getParameter("range.showOnly") != null && !"".equals(request.getParameter("range.showOnly"))) {
			showOnly = Integer.parseInt(request.getParameter("range.showOnly"));
		}
		String time = request.getParameter("CSTimeFrame");
		// Normalise the requested time frame; anything unrecognised falls back to "yesterday"
		time = ("LastHour".equalsIgnoreCase(time) || "Hourly".equalsIgnoreCase(time)) ? "LastHour"
						: (("Last6Hour".equalsIgnoreCase(time) || "6hour".equalsIgnoreCase(time)) ? "Last6Hour"
								: (("Last24Hour".equalsIgnoreCase(time) || "Daily".equalsIgnoreCase(time)) ? "Last24Hour"
										: ("today".equalsIgnoreCase(time)) ? "today"
												: ("30minute".equalsIgnoreCase(time)) ? "30minute" : "yesterday"));
		String timeWindow = null;
		WidgetParams widgetParams = new WidgetParams();
		widgetParams.apiCall = true;
		widgetParams.parameterMap = new Hashtable<>();
		String widgetAssocIDStr = String.valueOf(request.getAttribute("wID"));
		Long widgetAssocID = new Long(widgetAssocIDStr);
		widgetParams.reportID = widgetAssocID;
		String widthStr = "587";
		widgetParams.width = Integer.parseInt(widthStr.trim());
		HttpSession session = request.getSession();
		String customerLoginStr = (String) session.getAttribute("isCustomer");
		if (customerLoginStr != null && customerLoginStr.equals("true")) {
			widgetParams.userName = (String) session.getAttribute("userName");
		}
		if (time == null) {
			time = "";
		}
		widgetParams.parameterMap.put("time", time);
		updateTime(widgetParams, time, "");
		updateRange(widgetParams, 1, showOnly);
		widgetParams.name = request.getParameter("widgetName");
		widgetParams.widgetName = request.getParameter("widgetWtName");
		SelectQuery sq = new SelectQueryImpl(new Table("Widget"));
		sq.addSelectColumn(new Column("Widget", "*"));
		sq.setCriteria(new Criteria(new Column("Widget", "WIDGETNAME"), widgetParams.widgetName,
				0));
		DataObject dObj = DataAccess.get(sq);
		Row row = dObj.getFirstRow("Widget");
		widgetParams.widgetDataSource = DataSourceHandler.getInstance().getWidgetDataSource(row.get("DATASOURCEID"));
		widgetParams.loadType = row.get("LOADTYPE").toString();
		if (request.getParameter("addnlParam.status") != null || request.getParameter("addnlParam.widgetType") != null
				|| request.getParameter("addnlParam.entityType") != null) {
			widgetParams.addnlParams = new HashMap<>();
			if (request.getParameter("addnlParam.status") != null) {
				widgetParams.addnlParams.put("status", request.getParameter("addnlParam.status"));
			}
			if (request.getParameter("addnlParam.widgetType") != null) {
				widgetParams.addnlParams.put("widgetType", request.getParameter("addnlParam.widgetType"));
			}
			if (request.getParameter("addnlParam.entityType") != null) {
				widgetParams.addnlParams.put("entityType", request.getParameter("addnlParam.entityType"));
			}
		}
		return widgetParams;
	}

	private void handleNCMWidget(WidgetParams params) {
		NFAEEThreadLocal.setVal("reqForDBord", "true");
		NFAEEThreadLocal.setVal("ncmDBoard", "true");
		NFAEEThreadLocal.setVal("reqToCOLL", "true");
		if (params.addnlParams != null) {
			if (params.addnlParams.get("status") != null) {
				NFAEEThreadLocal.setVal("addnlParam.status", params.addnlParams.get("status").toString());
			}
			if (params.addnlParams.get("widgetType") != null) {
				NFAEEThreadLocal.setVal("addnlParam.widgetType", params.addnlParams.get("widgetType").toString());
			}
			if (params.addnlParams.get("entityType") != null) {
				NFAEEThreadLocal.setVal("addnlParam.entityType", params.addnlParams.get("entityType").toString());
			}
		}
		if (params.time != null) {
			NFAEEThreadLocal.setVal("TimeFrame", params.time.timePeriod);
		}
		NFAEEThreadLocal.setVal("widgetID", String.valueOf(params.reportID));
		NFAEEThreadLocal.setVal("widgetName", params.name == null ? "" : params.name);
		NFAEEThreadLocal.setVal("widgetWtName", params.widgetName);
		if (params.range != null) {
			NFAEEThreadLocal.setVal("range.showOnly", String.valueOf(params.range.showOnly));
		}
	}
	
	public void createWidget(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	if(NmsUtil.isMSPCentral){
   			OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
   			if(apicache.isMSPCustomer()){
   				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
   	    		return;
   			}
    	}
    	String dashBoardName = request.getParameter("dashboardName");
    	if (dashBoardName != null && !dashBoardName.equals("") && WidgetApiUtil.isDefaultDashBoard(dashBoardName)) {
			OpManagerLogger.printLog(1, "Trying to add a widget inside a Default Dashboard");
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
    	String widgetName = request.getParameter("widgetName");
    	if (APIDBUtil.getInstance().isWidgetNameExist(widgetName)) {
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.widget.name.alreadyexist")));
    		return;
    	}
    	Long widgetID = WidgetUtil.createWidget(request);
		Long[] widgetIDArr = { widgetID };
		Long widgetAssoicationID = null;
		JSONObject json = new JSONObject();
		if (dashBoardName != null && !dashBoardName.equals("")) {
			Long dashBoardID = dbUtil.getDashboardId(dashBoardName);
			widgetAssoicationID = ((Long[]) new DashboardOperations().associateWidgets(dashBoardID, widgetIDArr))[0];
			WidgetUtil.saveReportBuilderPollIDDetails(widgetAssoicationID, request);
			String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.dashboard.createWidget.success"), widgetName, dashBoardName);
			AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.widget.create")).longValue()), message, 3, null);
			json.put("message", NmsUtil.GetString("webclient.createwidget.success"));
		}
		params.resp.sendResponse(response, json.toString());
    }
}
