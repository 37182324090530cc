package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.util.ForecastTrendUtil;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * API handlers for forecast-trend data and AppManager monitor lists. In RMM and MSP central
 * builds, forecast requests are checked against the caller's site and probe. AppManager requests
 * are gated on module visibility and plugin state before anything is forwarded.
 */
public class DeviceApiHandler extends DefaultAPIHandler
{
	/**
	 * Returns the performance monitors of one device together with the selectable forecast
	 * periods.
	 */
	public void getMonitorsForForecastTrend(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String siteID = request.getParameter("customerId");
		String probeID = request.getParameter("probeId");
		String moid = request.getParameter("moid");
		// In RMM and MSP central, the selCustomerID/regionID pair is read only when customerId is
		// missing entirely. A blank customerId is rejected rather than replaced. The probe is
		// swapped along with the site, so both values always come from the same parameter pair.
		if(NmsUtil.isRMMCentral || NmsUtil.isMSPCentral) {
			if(siteID == null) {
				siteID = request.getParameter("selCustomerID");
				probeID =  request.getParameter("regionID");
			}
			if(siteID == null || "".equals(siteID.trim()) || probeID == null || "".equals(probeID.trim())) {
				APIError.unAuthorizedAccess(request, response);
				return;
			}
			// Long.valueOf does not trim its input. A site id like " 5" or any non-numeric value
			// throws NumberFormatException here instead of producing the unauthorized response.
			// The user check sees the untrimmed probe string.
			if(!ForecastTrendUtil.getInstance().isAuthorizedRequest(APIUtil.getInstance().getUserId(), Long.valueOf(siteID), probeID)) {
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Unauthorized Access");
				APIError.unAuthorizedAccess(request, response);
				return;
			}
		}
		else if(NmsUtil.isOPMCentral) {
			if(siteID == null || "".equals(siteID.trim())) {
				APIError.unAuthorizedAccess(request, response);
				return;
			}
		}
		// moid is parsed in every mode. A missing or non-numeric moid throws NumberFormatException
		// before any response is written.
		Map<Long, String> data = ForecastTrendUtil.getInstance().getPerformanceMonitorsForDevice(Long.valueOf(moid),siteID, probeID);
		List<String> timeListsDisplay = new ArrayList<String>();
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next12hours"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next24hours"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.devices.graph.Today"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next7days"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next14days"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.reports.timeframe.custom"));

		// These identifiers pair with timeListsDisplay by position, so index 0 here matches the
		// next-12-hours label. Both lists must keep the same length and order.
		List<String> timeLists = new ArrayList<String>();
		timeLists.add("Next_12_hours");
		timeLists.add("Next_24_hours");
		timeLists.add("Today");
		timeLists.add("This_Week");
		timeLists.add("Next_7_days");
		timeLists.add("Next_14_days");
		timeLists.add("custom");

		Map<Object,Object> toRet = new HashMap<Object, Object>();
		toRet.put("data", data);
		toRet.put("timeListsDisplay", timeListsDisplay);
		toRet.put("timeLists", timeLists);
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}

	public void getDevicesForForecastTrend(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String siteID = request.getParameter("customerId");
		String probeID = request.getParameter("probeId");
		if(NmsUtil.isRMMCentral || NmsUtil.isMSPCentral) {
			if(siteID == null) {
				siteID = request.getParameter("selCustomerID");
				probeID =  request.getParameter("regionID");
			}
			if(siteID == null || "".equals(siteID.trim()) || probeID == null || "".equals(probeID.trim())) {
				APIError.unAuthorizedAccess(request, response);
				return;
			}
			if(!ForecastTrendUtil.getInstance().isAuthorizedRequest(APIUtil.getInstance().getUserId(), Long.valueOf(siteID), probeID)) {
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Unauthorized Access");
				APIError.unAuthorizedAccess(request, response);
				return;
			}
		}
		else if(NmsUtil.isOPMCentral) {
			if(siteID == null || "".equals(siteID.trim())) {
				APIError.unAuthorizedAccess(request, response);
				return;
			}
		}
		Map devices = ForecastTrendUtil.getInstance().getDevicesForForecastTrend(siteID, probeID);
		params.resp.sendResponse(response, util.mapToJSON(devices));
	}

	/**
	 * Unlike the two handlers above, this one reads only selCustomerID/regionID, with no fallback
	 * from customerId/probeId. Only RMM and MSP central builds check the caller.
	 */
	public void getForecastData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String customerID = request.getParameter("selCustomerID");
		String regionID = request.getParameter("regionID");
		String moName = request.getParameter("deviceName");
		request.getParameter("pollID");
		String policyName = request.getParameter("policyName");
		String index = request.getParameter("index");
		String type = request.getParameter("type");
		String period = request.getParameter("period");
		String fromTime = request.getParameter("fromTime");
		String toTime = request.getParameter("toTime");

		if(NmsUtil.isRMMCentral || NmsUtil.isMSPCentral) {
			if(customerID == null || "".equals(customerID.trim()) || regionID == null || "".equals(regionID.trim())) {
				APIError.unAuthorizedAccess(request, response);
				return;
			}
			if(!ForecastTrendUtil.getInstance().isAuthorizedRequest(APIUtil.getInstance().getUserId(), Long.valueOf(customerID), regionID)) {
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Unauthorized Access");
				APIError.unAuthorizedAccess(request, response);
				return;
			}
		}
		Map toRet = new HashMap();

		// Any type other than these two leaves toRet as an empty map. The response then carries
		// only the two time lists.
		if (type.equals("performanceMonitor"))
		{
			// The index is URL-decoded for the forecast lookup, but the raw index is passed to
			// getGraphDisplayName. For example, "a%2Fb" is looked up as "a/b" but labelled from
			// "a%2Fb".
			toRet = ForecastTrendUtil.getInstance().getForecastDataForPerformanceMonitor(customerID, regionID, moName, policyName, URLDecoder.decode(index,"UTF-8"), period,fromTime,toTime);
			toRet.put("displayName", ForecastTrendUtil.getInstance().getGraphDisplayName(moName, policyName, index));
		}
		else if (type.equals("interface"))
		{
			toRet = ForecastTrendUtil.getInstance().getForecastDataForInterface(customerID, regionID,moName, policyName, period,fromTime,toTime);
			toRet.put("displayName", policyName);
		}
		// Only these three error strings are replaced with a localized message and given errorcode
		// 1. Any other error value is passed through unchanged, with no errorcode.
		if((toRet != null && toRet.get("error") != null) && toRet.get("error").equals("insufficientdata to forecast"))
		{
			toRet.put("errorcode", 1);
			toRet.put("error", NmsUtil.GetString("webclient.opm.forecasttrend.data.insufficient"));
		}
		else if((toRet != null && toRet.get("error") != null) && toRet.get("error").equals("invalid time period"))
		{
			toRet.put("errorcode", 1);
			toRet.put("error", NmsUtil.GetString("webclient.admin.archive.timeerr"));
		}
		else if((toRet != null && toRet.get("error") != null) && toRet.get("error").equals("invalid input"))
		{
			toRet.put("errorcode", 1);
			toRet.put("error", NmsUtil.GetString("webclient.tpi.jira.invalidrequest"));
		}

		List<String> timeListsDisplay = new ArrayList<String>();
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next12hours"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next24hours"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.devices.graph.Today"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next7days"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next14days"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.reports.timeframe.custom"));

		// Same pairing as timeListsDisplay above. An entry added or reordered in one list must be
		// matched in the other.
		List<String> timeLists = new ArrayList<String>();
		timeLists.add("Next_12_hours");
		timeLists.add("Next_24_hours");
		timeLists.add("Today");
		timeLists.add("This_Week");
		timeLists.add("Next_7_days");
		timeLists.add("Next_14_days");
		timeLists.add("custom");
		toRet.put("timeListsDisplay", timeListsDisplay);
		toRet.put("timeLists", timeLists);
		params.resp.sendResponse(response, util.mapToJSON(toRet));

	}

	/**
	 * Guards run in a fixed order. A user who cannot see the APM module gets 5050 before
	 * installation is checked. A missing AppManager install or a plugin without token auth gets
	 * 5000 with a localized message. Unloaded user tokens fall back to 5050.
	 */
	public void listAPMMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Module visibility is read from the per-user API cache keyed by the current user id, not
		// from the request.
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", util.getUserId());
		Boolean isAPMVisible = (Boolean) apicache.getVisibleModuleMap().get("isAPMVisible");
		if(!isAPMVisible){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		if(!AppManagerAuthUtil.isAppManagerInstalled()){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notinstalled")));
			return;
		}
		if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notrun")));
			return;
		}
		if(!AppManagerAuthUtil.isLoadUserTokenSuccess){
			OpManagerLogger.printLog(1,"[listAPMMonitors] :: User tokens are not loaded");
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		String types = request.getParameter("types");
		String category = request.getParameter("category");
		String severity = request.getParameter("severity");
		String sortByColumn = request.getParameter("sortByColumn");
		String sortByType = request.getParameter("sortByType");
		String page = request.getParameter("page");
		String rows = request.getParameter("rows");
		String toRet;
		String userName = OpManagerUtil.getInstance().getUserName(request);
		toRet = AppManagerRequestUtil.listAPMMonitors(types,category,severity,sortByColumn,sortByType,page,rows,userName);

		userName=null;
		// AppManagerRequestUtil signals a rejected user with the string "unauthorized", which is
		// mapped to 5050 here. Any other returned string is sent verbatim as the response body.
		if("unauthorized".equals(toRet)){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}

		params.resp.sendResponse(response, toRet);
	}

	/**
	 * Uses the same guard sequence and "unauthorized" mapping as listAPMMonitors. Only the types
	 * filter and the user name are forwarded.
	 */
	public void listAPMMonitorsInDonutView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", util.getUserId());
		Boolean isAPMVisible = (Boolean) apicache.getVisibleModuleMap().get("isAPMVisible");
		if(!isAPMVisible){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		if(!AppManagerAuthUtil.isAppManagerInstalled()){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notinstalled")));
			return;
		}
		if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notrun")));
			return;
		}
		if(!AppManagerAuthUtil.isLoadUserTokenSuccess){
			OpManagerLogger.printLog(1,"[listAPMMonitorsInDonutView] :: User tokens are not loaded");
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		String userName = OpManagerUtil.getInstance().getUserName(request);
		String types = request.getParameter("types");
		String toRet;
		toRet = AppManagerRequestUtil.listAPMMonitorsInDonutView(types,userName);
		userName=null;
		if("unauthorized".equals(toRet)){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		params.resp.sendResponse(response, toRet);
	}

	/**
	 * Uses the same guard sequence as listAPMMonitors. The groupBy value is forwarded as received,
	 * including null when absent.
	 */
	public void listAPMMonitorsInTreeView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", util.getUserId());
		Boolean isAPMVisible = (Boolean) apicache.getVisibleModuleMap().get("isAPMVisible");
		if(!isAPMVisible){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		if(!AppManagerAuthUtil.isAppManagerInstalled()){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notinstalled")));
			return;
		}
		if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notrun")));
			return;
		}
		if(!AppManagerAuthUtil.isLoadUserTokenSuccess){
			OpManagerLogger.printLog(1,"[listAPMMonitorsInTreeView] :: User tokens are not loaded");
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		String userName = OpManagerUtil.getInstance().getUserName(request);
		String groupBy = request.getParameter("groupBy");
		String toRet;
		toRet = AppManagerRequestUtil.listAPMMonitorsInTreeView(groupBy,userName);
		userName=null;
		if("unauthorized".equals(toRet)){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		params.resp.sendResponse(response, toRet);
	}

	/**
	 * Uses the same guard sequence as listAPMMonitors. The manage, resourceID and reset values are
	 * forwarded as raw strings, and AppManagerRequestUtil decides what they mean.
	 */
	public void setAPMManaged(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", util.getUserId());
		Boolean isAPMVisible = (Boolean) apicache.getVisibleModuleMap().get("isAPMVisible");
		if(!isAPMVisible){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		if(!AppManagerAuthUtil.isAppManagerInstalled()){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notinstalled")));
			return;
		}
		if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notrun")));
			return;
		}
		if(!AppManagerAuthUtil.isLoadUserTokenSuccess){
			OpManagerLogger.printLog(1,"[setAPMManaged] :: User tokens are not loaded");
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		String userName = OpManagerUtil.getInstance().getUserName(request);
		String manage = request.getParameter("manage");
		String resourceID = request.getParameter("resourceID");
		String reset = request.getParameter("reset");
		String toRet;
		toRet = AppManagerRequestUtil.setAPMMonitorsManageOrUnManage(manage,resourceID,reset,userName);
		if("unauthorized".equals(toRet)){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		params.resp.sendResponse(response, toRet);
	}

	/**
	 * Uses the same guard sequence as listAPMMonitors. The resourceID is forwarded as received,
	 * including null when the parameter is absent.
	 */
	public void deleteAPMMonitor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", util.getUserId());
		Boolean isAPMVisible = (Boolean) apicache.getVisibleModuleMap().get("isAPMVisible");
		if(!isAPMVisible){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		if(!AppManagerAuthUtil.isAppManagerInstalled()){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notinstalled")));
			return;
		}
		if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notrun")));
			return;
		}
		if(!AppManagerAuthUtil.isLoadUserTokenSuccess){
			OpManagerLogger.printLog(1,"[deleteAPMMonitor] :: User tokens are not loaded");
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		String userName = OpManagerUtil.getInstance().getUserName(request);
		String resourceID = request.getParameter("resourceID");
		String toRet;
		toRet = AppManagerRequestUtil.deleteAPMMonitor(resourceID,userName);
		if("unauthorized".equals(toRet)){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		params.resp.sendResponse(response, toRet);
	}
}
