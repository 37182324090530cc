package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportBuilder;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.calvodex.opmanager.server.util.BusinessHoursInReport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ReportsApiHandler extends DefaultAPIHandler {
	private Map auditOperations = OpManagerServerUtil.auditOperations;

	static final int PERFORMANCE = 1;
	static final int AVAILABILITY = 2;
	static final int RESPONSE = 3;
	static final int INVENTORY = 4;
	
	//Reports Category
	static final int CPUMEM = 1;
	static final int TRAFFIC = 2;
	static final int EXCHANGE = 3;
	static final int MSSQL=4;
	static final int AD = 5;
	static final int PERFMON=6;
	
	static final int CPU_UTIL = 1;
	static final int MEM_UTIL = 2;
	static final int DISK_UTIL = 3;
	static final int DISK_DRIVE = 4;
	static final int CPU_PROCESS = 5;
	static final int MEM_PROCESS = 6;
	static final int ABSMEM_PROCESS = 7;
	
	//traffic
	
	static final int UTIL = 1;
	static final int IN_UTIL = 2;
	static final int OUT_UTIL = 3;
	static final int IN_TRAFFIC = 4;
	static final int OUT_TRAFFIC = 5;
	static final int IN_ERR = 6;
	static final int OUT_ERR = 7;
	static final int IN_DISC = 8;   
	static final int OUT_DISC = 9;                 
	static final int TOT_TRAFFIC = 10;
	
	static final int RESP_DEVICE = 1;
	static final int PACKET_LOSS = 2;
	static final int RESP_URL = 3;
	static final int RESP_SERVICE = 4;
	
	static final int SUMMARY = 1;
	static final int TABULAR = 2;
	static final int GROUP_BY = 3;
	static final int DEFAULT = 0;
	
	// Matches characters that are not allowed in a report name; the handlers shown here do not use
	// it.
	Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");
    
	public void getReportModules(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List moduleData = new AdvancedReportsUtil().getModuleData();
		long userID = APIUtil.getInstance().getUserId();
		// The Applications module (ID 7) is listed only when the edition supports it, the plugin
		// is installed, and the user passes the authorization check. Otherwise the list holds only
		// the local modules.
		if(ReportDataUtil.getInstance().checkAPMReportsCompatibleEditions()&&AppManagerAuthUtil.isAppManagerInstalled() && ReportDataUtil.getInstance().checkAPMAuthorizationForReports(Long.valueOf(userID), false,true)){
			Map moduleIdVsName=new HashMap<>();
	    	moduleIdVsName.put("ID", 7);
	    	moduleIdVsName.put("displayName", NmsUtil.GetString("ncm.server.rest.Applications"));
	    	moduleData.add(moduleIdVsName);
    	}
    	params.resp.sendResponse(response, util.listToJSON(moduleData));
	}
    
	public void getReportModuleData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String id         = request.getParameter("id");
    	// A blank id is answered with code 5009 here, while a missing mandatory parameter in
    	// generateAdvancedReport gets 5003.
    	if(id==null||id.trim().isEmpty()) {
    		params.resp.prop.put("params", "id");
    		params.resp.sendResponse(response, getResponseData(params.resp, 5009));
    		return;		
    	}
    	if(("7").equals(id)) {
    		// Same checks and order as in generateAdvancedReport: edition, installation and
    		// privilege first, then the plugin's token state.
    		if (!checkAPMCompatibleForReports(params, response)) {
    			return ;
    		}
    		if (!checkAPMStatusForReports(params, response)) {
    			return ;
    		}
    		StringBuffer paramString = new StringBuffer();
    		paramString.append("id=").append(id);
    		String apmUserName = OpManagerUtil.getInstance().getUserName(request);
    		String  jsonString= AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.advModuleDataApi,paramString.toString(),
    				"GET",apmUserName,"localhost","APM AdvancedReport");
    		String respData = validateAPMResponse(jsonString, params, response, "API : getReportModuleData, ModuleId; "+id);
    		if (!respData.isEmpty()) {
    			params.resp.sendResponse(response, respData);
    		}
        	return;
    	}
    	Map moduleData = new AdvancedReportsUtil().getModuleData(id);
    	
    	params.resp.sendResponse(response, util.mapToJSON(moduleData));
    }
    
	  /**
	   * <h6>To generate advanced report</h6>
	   * Request parameters: moduleId, selectedColumns and headerSequence are mandatory;
	   * filtersData and groupBy are optional.
	   * @throws Exception
	   */
	 public void generateAdvancedReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    	String moduleId            = request.getParameter("moduleId");
	    	String selectedColumns		= request.getParameter("selectedColumns");
	    	String criteria		        = request.getParameter("filtersData");
	    	String groupBy             = request.getParameter("groupBy");
	    	String headerSequence = request.getParameter("headerSequence");
	    	String userName=null;
	    
	        // Presence is the only check here; empty strings pass through to the builder.
	        if(moduleId==null) {
	    		params.resp.prop.put("params", "moduleId");
	    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    		return;		
	    	}
	        if(selectedColumns==null){
	        	params.resp.prop.put("params", "selectedColumns");
	    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    		return;	
	        }
	        if(headerSequence == null){
	        	params.resp.prop.put("params", "headerSequence");
	    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    		return;	
	        }
			// Module 7 is the Applications entry added by getReportModules. Its report is built by
			// the plugin through the caller's user token, not by the local report builder.
			if(("7").equals(moduleId)) {
				// Each check writes its own error response before returning false, so returning at
				// once here avoids sending a second response.
				if (!checkAPMCompatibleForReports(params, response)) {
	    			return ;
	    		}
	    		if (!checkAPMStatusForReports(params, response)) {
	    			return ;
	    		}
	    		// Parameter values are appended without URL encoding, so a value containing '&' or
	    		// '=' would split into extra parameters in the forwarded query.
	    		StringBuilder paramString = new StringBuilder();
	    		paramString.append("moduleId=").append(moduleId);
	    		paramString.append("&selectedColumns=").append(selectedColumns);
				paramString.append("&headerSequence=").append(headerSequence);
	    		if(groupBy!=null) {
	    			paramString.append("&groupBy=").append(groupBy);
	    		}
	    		if(criteria!=null) {
					// The filter text must be valid JSON here; malformed input makes the
					// constructor throw and ends the request with an exception.
					JSONObject filter = new JSONObject(criteria);
	    			// A business-hours rule id is replaced by that rule's time settings before
	    			// forwarding, so only the resolved settings are passed to the plugin. If the
	    			// rule has no timeSettings, the id is still removed and nothing takes its
	    			// place.
	    			if((filter.keySet()).contains("businessRuleID")) {
	    				String bhRuleId = filter.get("businessRuleID").toString();
	    				Map bhRuleData= BusinessHoursInReport.getBusinessRuleDetails(bhRuleId);
		    			filter.remove("businessRuleID");
						 			if(bhRuleData.containsKey("timeSettings")){
							  				filter.put("businessRuleData", bhRuleData.get("timeSettings"));
										}
					    paramString.append("&filtersData=").append(filter);
		    			}else{
		    		// Filters without a business rule are passed on exactly as received. This path
		    		// never parses them as JSON.
		    		paramString.append("&filtersData=").append(criteria);
		    			}
	    		}
	    		String apmUserName = OpManagerUtil.getInstance().getUserName(request);
	    		String  jsonString= AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.advReportDataApi,paramString.toString(), 
	    				"POST",apmUserName,"localhost","APM AdvancedReport");
	    		String respData = validateAPMResponse(jsonString, params, response, "API : generateAdvancedReport, ModuleId: "+moduleId);
	    		if (!respData.isEmpty()) {
	        		params.resp.sendResponse(response, respData);
	    		}
	        	return;
			}
	        userName = APIUtil.getInstance().getUserName();
	    	AdvancedReportsUtil advancedReportsUtil = new AdvancedReportsUtil();
	    	// Reports generated through this API are built as previews.
	    	advancedReportsUtil.setIsPreviewReport(true);
	    	AdvancedReportBuilder builder = new AdvancedReportBuilder();
	    	builder.moduleId = moduleId;
	    	builder.setSelectedColumnsData(selectedColumns);
	    	builder.criteria=criteria;
	    	builder.groupBy = groupBy;
	    	builder.userName = userName;
			builder.headerSequence = headerSequence;
	    	Map reportData = advancedReportsUtil.generateReport(builder, null);
	    	// The builder reports failures as an "error" entry in the map instead of throwing; it
	    	// becomes a 5000 response.
	    	if(reportData.containsKey("error")){
	    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000,reportData.get("error").toString()));
	    		return;
	    	}
	    	params.resp.sendResponse(response, util.mapToJSON(reportData));
	    }
	    /**
	     * For checking the license and authorization/privileges of user for predefined AppManager reports
	     * @param params
	     * @param response
	     * @return boolean
	     * @throws Exception
	     */
	    public boolean checkAPMCompatibleForReports(APIRequestParams params, HttpServletResponse response) throws Exception {
	    	return checkAPMCompatibleForReports(params,response,true);
	    }
		/**
		 * For checking the license and authorization/privileges of user for predefined AppManager reports and service
		 * @param params
		 * @param response
		 * @param moduleVisibleCheck 
		 * @return boolean
		 * @throws Exception
		 */
	    public boolean checkAPMCompatibleForReports(APIRequestParams params, HttpServletResponse response, Boolean moduleVisibleCheck) throws Exception {
	    	// The checks run in order and stop at the first failure, each writing one error
	    	// response. Only a full pass returns true without writing anything.
	    	if (!ReportDataUtil.getInstance().checkAPMReportsCompatibleEditions()) {
	    		OpManagerLogger.printLog(1,"APM AdvancedReport:: Edition not compatible for fetch data from Applications Manager");
	    		params.resp.sendResponse(response,getResponseData(params.resp,5050));
	    	}else if (!AppManagerAuthUtil.isAppManagerInstalled()) {
	    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.apm.inventory.notinstalled")));
	    	}else {
	    		long userID = APIUtil.getInstance().getUserId();
	    		// The second argument differs from the call in getReportModules, which passes
	    		// false when only deciding whether to list the module.
	    		if (!ReportDataUtil.getInstance().checkAPMAuthorizationForReports(Long.valueOf(userID), true, moduleVisibleCheck)) {
	    			OpManagerLogger.printLog(1,"APM AdvancedReport:: User not have privilege to fetch data from Applications Manager");
	    			params.resp.sendResponse(response,getResponseData(params.resp,5050));
	    		}else {
					return true;
	    		}
	    	}
	    	return false;
	    }
		/**
		 * For checking status of token based apm plugin for predefined AppManager reports 
		 * @param params
		 * @param response
		 * @return boolean
		 */
	    public boolean checkAPMStatusForReports(APIRequestParams params, HttpServletResponse response) {
	    	// Reports from the plugin need both token-based authentication and loaded user tokens;
	    	// otherwise the request is refused before any call is made.
	    	if (!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.apm.inventory.notrun")));
	    	}else {
		    	if (!AppManagerAuthUtil.isLoadUserTokenSuccess) {
		    		OpManagerLogger.printLog(1, "APM AdvancedReport [checkAPMStatusForReports]:: User tokens are not loaded");
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));	    		
		    	}else {
		    		return true;
		    	}
	    	}
    		return false;
	    }

		/**
		 * For validate the response from apm plugin rest api call for predefined AppManager reports
		 * @param jsonString
		 * @param params
		 * @param response
		 * @param messageString
		 * @return String
		 */
	  public String validateAPMResponse(String jsonString, APIRequestParams params, HttpServletResponse response, String messageString) {
		  // An empty result means an error response has already been written. Callers must send
		  // nothing more and only forward a non-empty string.
		  String respData = "";
		  if (jsonString != null && !jsonString.isEmpty()) {
				// The plugin answers with the literal text "unauthorized" instead of JSON, so this
				// has to be checked before parsing, or the JSONObject constructor would throw.
				if(jsonString.equals("unauthorized")){
					params.resp.sendResponse(response, getResponseData(params.resp,5050));
					OpManagerLogger.printLog(1,"APM AdvancedReport::  User not authorized to get data from Applications Manager, "+messageString);
	    			return respData;
	    		}
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("data")) {
					// Only the first element of the "data" array is sent back; any further
					// elements are dropped. An empty array makes get(0) throw instead of returning
					// an empty string.
					respData = jsonObject.getJSONArray("data").get(0).toString();
	    		}else{
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
					OpManagerLogger.printLog(1,"APM AdvancedReport:: Data not return from Applications Manager, "+messageString);
	    		} 
	    	}else{
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
				OpManagerLogger.printLog(1,"APM AdvancedReport:: Response not return from Applications Manager,  "+messageString);
	    	}
		  return respData;
	  }
	    
	public void getReportSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String showAllSites = (String)OpManagerServerUtil.systemSettingsProps.get("REPORT_ALLSITES");
		HashMap toRet = new HashMap();
		// If the setting is missing, Boolean.valueOf(null) gives false, so all-sites display is
		// off by default.
		toRet.put("showAllSites", Boolean.valueOf(showAllSites));
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}
    
	public void updateReportSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String showAllSites = request.getParameter("showAllSites");
		if(showAllSites == null) {
			params.resp.prop.put("params", "showAllSites");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		// An empty value is rejected. Any other string is stored as given, and later reads treat
		// everything except "true" (any case) as false.
		if("".equals(showAllSites)) {
			params.resp.prop.put("params", "showAllSites");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		Properties prop = new Properties();
		prop.setProperty("REPORT_ALLSITES",showAllSites);
		OpManagerServerUtil util = new OpManagerServerUtil();
		util.updateSystemSettings(prop);
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.edituser.sucess")));
	}

}
