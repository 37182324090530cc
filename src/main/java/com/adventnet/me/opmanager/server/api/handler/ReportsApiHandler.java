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
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.util.CompareDataUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.me.opmanager.server.util.ForecastTrendUtil;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.regex.Matcher;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.report.ReportsDataHelper;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportsCache;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import java.text.MessageFormat;
import java.util.Iterator;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.reports.DeviceInventory;
import com.adventnet.me.opmanager.server.reports.DiskSpaceReports;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DOCXUtil;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import org.w3c.dom.Element;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.audit.APIAccessAuditUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.utils.StatusPollUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import com.adventnet.me.opmanager.server.report.ReportData;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.ReportsLogHandler;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;
import java.util.Arrays;
import java.util.logging.Level;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoading;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoadingTask;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.util.EncryptPDF;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.nms.mapdb.MapAPI;
import com.calvodex.opmanager.hardwaremonitoring.reports.HardwareInformationReport;
import com.calvodex.opmanager.hardwaremonitoring.reports.HardwareReport;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.Collections;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.reports.ReportLogDataSource;
import java.util.StringJoiner;

/**
 * Reports API handler: audit and server health report endpoints, scheduling and
 * range property helpers, and report definition lookup.
 *
 * This Class serves all the Request from Reports API
 */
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
	/**
	 * Characters not allowed in a new schedule name: backslash, slash, colon, asterisk, question
	 * mark, quotes, backtick, angle brackets, pipe, ampersand, semicolon, percent, hash and comma.
	 *
	 * Report names may not contain any of \ / : * ? " ` < > | & ; % # or a comma. find() rejects a
	 * name if even one such character appears anywhere in it, so "CPU;Mem" is refused while "CPU
	 * Mem" passes.
	 *
	 * Characters refused in business-rule names: backslash, slash, colon, star, question mark,
	 * double quote, backtick, angle brackets, pipe, ampersand, semicolon, percent, hash and comma.
	 * Comma matters because rule IDs for delete are comma-separated.
	 */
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

	public void scheduleReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String scheduleName =  request.getParameter("scheduleName");
		String reportID = request.getParameter("reportID");
		String scheduleType = request.getParameter("scheduleRepType");

		if(scheduleName == null) {
			params.resp.prop.put("params", "scheduleName");	
			params.resp.sendResponse(response,getResponseData(params.resp,5003));
			return;
		}

		if("".equals(scheduleName)){
			params.resp.prop.put("params", "scheduleName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}

		ScheduleReports schReports = new ScheduleReports();

		Matcher matcher = namePattern.matcher(scheduleName);

		// Name validation is skipped when toModify is "true", so an existing name may be reused
		// and edited; new schedules must contain none of the characters in namePattern.
		if(!"true".equals(request.getParameter("toModify")) && matcher.find()){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.schedulename")));
			return;
		}

		// Checked after the character test, so a name with a forbidden character reports the
		// invalid-name message rather than the duplicate-name one.
		if(!"true".equals(request.getParameter("toModify")) && schReports.checkForName(scheduleName) ) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.schedule.name.exists")));
			return;
		}

		long userID=APIUtil.getInstance().getUserId();
		if(!ReportDataUtil.getInstance().checkAPMStatusForReports(userID)){
			if (reportID != null) {
				String reportName = ReportsDataStore.getInstance().getReportNameFromId(Long.parseLong(reportID));
				// The schedule is refused when the chosen report is an APM report and the user
				// fails the APM check; reportID must parse as a long or this throws before the try
				// block, escaping the failure audit.
				List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();

				if (reportName != null && apmReportsList != null && apmReportsList.contains(reportName)) {
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
				}
			}
			// Also refused when the schedule name itself is registered as an APM schedule, even
			// without a reportID, so an existing APM schedule cannot be overwritten through
			// toModify.
			Set apmSchNameList = ReportsDataStore.getInstance().getApmScheduleNames();
			if(apmSchNameList != null && apmSchNameList.contains(scheduleName))
			{
				params.resp.sendResponse(response,getResponseData(params.resp,5050));
				return;
			}
		}

		boolean success = false;
		try
		{
			String bView = request.getParameter("bview");
			String isBusinessHour = request.getParameter("isBusinessHour");
			String businessRuleID = request.getParameter("businessRuleID");
			String logicalGroup = request.getParameter("logicalGroup");

			String site = request.getParameter("site");
			String domainRange = request.getParameter("domainRange");

			Properties schProps = new Properties();

			schProps.setProperty("scheduleName", scheduleName);

			populateScheduleProps(request, schProps);

			String excludedDays = request.getParameter("excludedDays");
			if(excludedDays != null)
			{
				schProps.setProperty("excludedDays", excludedDays);
			}

			String detailsBy = request.getParameter("detailsBy");
			if(detailsBy != null)
			{
				schProps.setProperty("detailsBy",detailsBy);
			}

			String mailSubject = request.getParameter("mailSubject");
			String mailMsg = request.getParameter("mailMsg");

			// A missing mailMsg gets a default that depends on sendtype, so populateScheduleProps
			// must run first to have set sendtype.
			if(mailMsg == null) {
				if("PUBLISH".equals(schProps.getProperty("sendtype"))) {
					schProps.setProperty("mailMsg", NmsUtil.GetString("webclient.admin.schedulerep.mailmes4"));
				}
				else {
					schProps.setProperty("mailMsg", NmsUtil.GetString("webclient.admin.schedulerep.mailmes5"));
				}
			}
			else {
				schProps.setProperty("mailMsg", mailMsg);
			} 
			if(mailSubject == null) {
				schProps.setProperty("mailSubject", NmsUtil.GetString("webclient.admin.schedulerep.mailsub"));
			} 
			else {
				schProps.setProperty("mailSubject", mailSubject);
			}

			// Business hours apply only when isBusinessHour is exactly "true" and a rule ID is
			// given; otherwise both keys stay unset.
			if(isBusinessHour != null && isBusinessHour.equals("true") && businessRuleID != null){
				schProps.setProperty("isBusinessHour","true");
				schProps.setProperty("businessRuleID",businessRuleID);
			}
			// "All Devices" means no view filter; the view name is stored with a "_bv" suffix,
			// e.g. "Core" becomes "Core_bv".
			if(bView != null && !bView.equals("All Devices"))	{
				schProps.setProperty("isBusinessView","true");
				schProps.setProperty("BusinessView",bView+"_bv");
			}

			if(logicalGroup != null && !logicalGroup.equals("All Devices")){
				schProps.setProperty("isLogicalGroup","true");
				schProps.setProperty("LogicalGroup",logicalGroup);
			}

			// Site "0" is treated as no site and leaves the key unset.
			if(site != null && !site.equals("0"))
			{
				schProps.setProperty("site", site);
			}

			ArrayList repList = new ArrayList();
			Properties repDetails = null;
			if(reportID != null)	{
				// getReportDetails is expected to return a non-null ReportName here; a null name
				// throws in equals below and the schedule is reported as failed.
				repDetails = getReportDetails(reportID);
				String repName = repDetails.getProperty("ReportName");
				String repDataSource = repDetails.getProperty("ReportDataSource", "");
				schProps.setProperty("reportID",reportID+"");
				schProps.setProperty("ReportDataSource",repDataSource);

				if( repName.equals(NmsUtil.GetString("widget.name.vmware.vmsList"))
						|| repName.equals("widget.name.vmware.vmsList")){
					schProps.setProperty("vtype",request.getParameter("vtype"));
				} else if (repDataSource.equals("com.adventnet.me.opmanager.server.reports.ForecastTrendReports")) {

					if (NmsUtil.isOPMStandardEdition){
						OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in standard ");
						params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition")));		
						return;
					}else if (NmsUtil.isOPMLiteEdition){
						OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite ");
						params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition")));		
						return;
					}

					String moid     = request.getParameter("listComponent");
					String pollID   = request.getParameter("pollID");
					String time     = request.getParameter("time");
					String siteID   = request.getParameter("customerId");
					String probeID  = request.getParameter("probeId");

					// Falls back to the alternate parameter names only when customerId is absent;
					// probeID is then replaced even if probeId was sent.
					if(siteID == null){
						siteID = request.getParameter("selCustomerID");
						probeID = request.getParameter("regionID");
					}

					if(moid == null) {
						params.resp.prop.put("params", "listComponent");	
						params.resp.sendResponse(response, getResponseData(params.resp,5003));
						return;
					}

					if(pollID == null){
						params.resp.prop.put("params", "pollID");	
						params.resp.sendResponse(response,getResponseData(params.resp,5003));
						return;
					}

					if(time == null){
						params.resp.prop.put("params", "time");	
						params.resp.sendResponse(response,getResponseData(params.resp,5003));
						return;
					}

					// Central installs require customerId; MSP and RMM central installs also
					// require probeId and an authorization check for that user, site and probe.
					if(NmsUtil.isOPMCentral) {

						if(siteID == null){
							params.resp.prop.put("params", "customerId");	
							params.resp.sendResponse(response,getResponseData(params.resp,5003));
							return;
						}
						schProps.setProperty("customerId",siteID);
					}

					if(NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {

						if(siteID == null){
							params.resp.prop.put("params", "customerId");	
							params.resp.sendResponse(response,getResponseData(params.resp,5003));
							return;
						}

						if(probeID == null){
							params.resp.prop.put("params", "probeId");	
							params.resp.sendResponse(response,getResponseData(params.resp,5003));
							return;
						}

						schProps.setProperty("customerId",siteID);
						schProps.setProperty("probeId",probeID);

						// siteID must be numeric, otherwise Long.valueOf throws and the catch
						// turns it into the generic failure response.
						if(!ForecastTrendUtil.getInstance().isAuthorizedRequest(APIUtil.getInstance().getUserId(), Long.valueOf(siteID), probeID))
						{
							OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Unauthorized Access");
							APIError.unAuthorizedAccess(request, response);
							return;
						}	
					}

					//Setting Properties
					schProps.setProperty("moid",moid);
					schProps.setProperty("pollID",pollID);
					schProps.setProperty("time",time);
					schProps.setProperty("dataSource","com.adventnet.me.opmanager.server.reports.ForecastTrendReports");
				}
				repList.add(repDetails.getProperty("ReportName"));
				// Set to "2" for any report, but overwritten with scheduleType further down when
				// scheduleType is present.
				schProps.setProperty("reportType", "2");
			}
			else
			{
				repDetails=new Properties();
			}

			// Runs for both branches; with no reportID an empty Properties is passed so range
			// handling sees no report defaults.
			setTimeAndRange(request, schProps, repDetails);

			//setting the schedule properties specific to the schedule type
			if(scheduleType != null){
				Properties props= new Properties();

				String[] requestParams = {"name", "graphName", "Instance", "oid", "chartType", "id", "domainRange", "snapshot", "requestid", "listCategory", "listComponent"};
				for (int i = 0; i < requestParams.length; i++) {
					if(request.getParameter(requestParams[i]) != null && request.getParameter(requestParams[i]).length() > 0){
						// Only the first two entries, name and graphName, are URL-decoded; the
						// rest are copied as received. Empty values are skipped.
						if (i < 2) {
							schProps.setProperty(requestParams[i], URLDecoder.decode(request.getParameter(requestParams[i]), "UTF-8"));
						}
						else
						{
	                        schProps.setProperty(requestParams[i], request.getParameter(requestParams[i]));
						}
					}
				}

				if(scheduleType.equals(String.valueOf(3))){

					schProps.setProperty("reportType","3");
					schProps.setProperty("availPeriod",request.getParameter("domainRange"));

					// A specific element overrides any view or group filter set earlier by forcing
					// both flags to "false".
					if (request.getParameter("elementID") != null && request.getParameter("elementID").length() != 0)
					{
						schProps.setProperty("isBusinessView","false");
						schProps.setProperty("isLogicalGroup","false");
						schProps.setProperty("moID",request.getParameter("elementID"));

					}

					else {
						String dataType = request.getParameter("id");
						if (dataType != null && dataType.length()> 0) {
							schProps.setProperty("dataType", dataType);
							// A data type limits the output to PDF through this request attribute.
							request.setAttribute("onlyPDF", "true");
						}
						updateCategoryAndBview(request, schProps);
						updateCategoryAndLogicalGroup(request, schProps);
						schProps.setProperty("moID","0");
					}
				}
				else if(scheduleType.equals(String.valueOf(2))){
					updateCategoryAndBview(request, schProps);
					updateCategoryAndLogicalGroup(request, schProps);

				}
				else if(scheduleType.equals(String.valueOf(14)))
				{

					// Same edition block as the forecast report branch, since type 14 can be
					// requested without a forecast reportID.
					if (NmsUtil.isOPMStandardEdition){
						OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in standard ");
						params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition")));		
						return;
					}else if (NmsUtil.isOPMLiteEdition){
						OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite ");
						params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition")));		
						return;
					}

					String index=request.getParameter("index");
					if(index != null){
						schProps.setProperty("Instance", URLDecoder.decode(index,"UTF-8"));
					}
					schProps.setProperty("graphName", request.getParameter("graphName"));
				}


				String moName = request.getParameter("name");
				if (moName !=null && moName.length()> 0)
				{
					// Only a positive MO ID replaces moID, so an unknown name keeps whatever moID
					// the type branch stored.
					long moid = MODBUtil.getInstance().getMoID(moName);
					if (moid >0) {
						schProps.setProperty("moID", moid+"");
					}
				}

				schProps.setProperty("reportType", scheduleType);
				// The false argument and repList are passed unchanged in both branches; the
				// branches differ only in the extra properties set above.
				schReports.update(schProps, repList, false);
				success=true;
			}
			else{
				schReports.update(schProps, repList, false);
				success=true;
			}

		}
		catch(Exception e){
			success =false;
			e.printStackTrace();
		}

		Map auditOperations=OpManagerServerUtil.auditOperations;

		if(success)
		{
			// Bookkeeping is done only after a successful save, so failed schedules are never
			// registered as APM or special schedules.
			if (reportID != null) {
				ReportsDataStore dataStore = ReportsDataStore.getInstance();
				List apmReportsList = dataStore.getApmReportNames();
				String reportName = dataStore.getReportNameFromId(Long.parseLong(reportID));

				if (reportName != null && apmReportsList != null && apmReportsList.contains(reportName)) {
					dataStore.setApmScheduleName(scheduleName, userID);
				}
				if (scheduleType != null && scheduleType.equals(String.valueOf(13))) {
					// getReportNameFromId may return null here; contains then decides on a null
					// name.
					if (dataStore.getSpecialAdvancedReportNames().contains(reportName)) {
						dataStore.setSpecialScheduleMap(scheduleName, String.valueOf(userID));
					}
				} else if (scheduleType != null && scheduleType.equals(String.valueOf(2))) {
					// getReportsData must return an entry for this ID, otherwise reading
					// dataSourceName throws after the success path has begun.
					if (ReportConstants.DEFAULT_REPORTS_WITH_OTHER_MODULES_DATA.contains(dataStore.getReportsData(Long.valueOf(reportID)).dataSourceName)) {
						dataStore.setSpecialScheduleMap(scheduleName, String.valueOf(userID));
					}
				}

			}
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.reports.schedule.success")));
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.schedule.this"), scheduleName+" - "+NmsUtil.GetString("webclient.api.schedulethis.success"), 3, null);
		}
		else{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")));
			AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.schedule.this"), scheduleName+" - "+NmsUtil.GetString("webclient.api.schedulethis.failure"), 1, null);
		}

	}

	public void getCompareDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Users restricted by either permission are refused with 5050; the other comparison
		// handlers follow the same rule.
		if(!(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted"))){
			CompareDataUtil cdu = new CompareDataUtil();
			HashMap toRet= new HashMap();
			toRet.put("tableNames", cdu.getDataCompareTables());
			params.resp.sendResponse(response, util.mapToJSON(toRet));}
		else{
			params.resp.sendResponse(response,getResponseData(params.resp,5050));
			}
	}

	public void getCountComparisionDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {

		if(!(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted"))){
			params.resp.sendResponse(response, util.mapToJSON(DiagnosticsApiUtil.getInstance().getCountComparisionMap())); }
		else{
			params.resp.sendResponse(response,getResponseData(params.resp,5050));
			}
	}

	public void getDataComparisionDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		if(!(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted"))){
			String tableName = request.getParameter("tablename");
			String probeName = request.getParameter("probename");
			String type = request.getParameter("type");
			if (tableName == null) {
				params.resp.prop.put("params", "tablename");
				params.resp.sendResponse(response,
						getResponseData(params.resp, 5003));
				return;
			}
			if ("".equals(tableName)) {
				params.resp.prop.put("params", "tablename");
				params.resp.sendResponse(response,
						getResponseData(params.resp, 5009));
				return;
			}
			if (probeName == null) {
				params.resp.prop.put("params", "probename");
				params.resp.sendResponse(response,
						getResponseData(params.resp, 5003));
				return;
			}
			if ("".equals(probeName)) {
				params.resp.prop.put("params", "probename");
				params.resp.sendResponse(response,
						getResponseData(params.resp, 5009));
				return;
			}

			Map dataMap = DiagnosticsApiUtil.getInstance().getDataComparisionMap(tableName, probeName);
			// Export happens only when the comparison produced no "message" entry; otherwise the
			// message is returned as JSON.
			if (dataMap.get("message") == null && type != null && type.equalsIgnoreCase("Export")) {
				XLUtil xlUtil = new XLUtil();

				String fileName = tableName + ".xlsx";
				String returnFile = NmsUtil.AIM_ROOT + "temp" + File.separator + fileName;
				// tableName comes from the request, so the resolved path must stay under the temp
				// folder; names like "../x" resolve outside and are refused.
				if (!isWithinFolder(new File(NmsUtil.AIM_ROOT + "temp"), new File(returnFile))) {
					dataMap.clear();
					dataMap.put("message", "Error occured while creating file");
				} else {
					Map dataMap1 = new HashMap();
					dataMap1.put(tableName, dataMap);
					boolean isSuccess = xlUtil.createXLFile(dataMap1, returnFile, response);
					dataMap.clear();
					if (isSuccess) {
						// On success the file is streamed and the JSON response is skipped.
						util.saveFile(returnFile, fileName, request, response, "application/vnd.ms-excel");
						return;
					} else {
						dataMap.put("message", "Error occured while creating file");
					}
				}
			}
			params.resp.sendResponse(response, util.mapToJSON(dataMap));}
		else{
			params.resp.sendResponse(response,getResponseData(params.resp,5050));
			}
	}





	/**
	 * Compares canonical paths and appends a separator so a sibling such as "temp2" does not pass
	 * as inside "temp".
	 */
	private static boolean isWithinFolder(File folder, File file) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
	}

	public String getCalendarDateString()
	{
		Calendar cal=Calendar.getInstance();
		Date date = new Date();
		cal.setTime(date);
		// Format is minute-hour-day-month-year with no padding and a 1-based month, e.g.
		// 5-9-3-7-2024 for 09:05 on 3 July.
		String tmp = cal.get(Calendar.MINUTE)+"-"+cal.get(Calendar.HOUR_OF_DAY)+
				"-"+cal.get(Calendar.DATE)+"-"+(cal.get(Calendar.MONTH)+1)+
				"-"+cal.get(Calendar.YEAR);
		return tmp;
	}

	private Properties getInterfaceGraphData(String deviceName){
		Properties tempProp = new Properties();
		Properties p = new Properties();

		tempProp.setProperty("AgentName",deviceName);
		tempProp.setProperty("PolledDataName","stat");
		tempProp.setProperty("OID","2.2.1.16");

		try{
			// Request type 116 with the stat polled data; on failure an empty Properties is
			// returned, not null.
			p = RequestDispatcher.getInstance().getResultForRequest(tempProp, 116, 0);
		}
		catch(Exception sne){
			OpManagerLogger.printLog(4, " Unable to get Asset Details for "+deviceName);
		}

		return p;
	}
    
    public void deleteReport(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String isFavRep = request.getParameter("isFavRep");
        boolean status = false;
        String reportID = request.getParameter("reportID");
		if (reportID == null) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if (!"".equals(reportID) && util.isNumber(reportID)) {
			if (isFavRep == null) {
				params.resp.prop.put("params", "isFavRep");
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
			} else {
				if (EEFrameworkUtil.isLiteModeCentral()) {
					OnDemandReportUtil onDemandReportUtil = OnDemandReportUtil.getInstance();
	                OnDemandReportsCache onDemandReportsCache = onDemandReportUtil.getReportCache(Long.parseLong(reportID));
                    if(onDemandReportsCache != null) {
	                    onDemandReportUtil.deleteFromCache(Long.parseLong(reportID));
	                }
	            }
				DataObject obj = getBaseDetails(Long.valueOf(reportID));
		        String reportName = obj.getRow("ReportDefinition").get("NAME").toString();
		        obj.getRow("ReportDefinition");
		        long userID = APIUtil.getInstance().getUserId();
		        if( !ReportDataUtil.getInstance().checkAPMStatusForReports(userID))
		        {
		            List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
		            if(apmReportsList != null && apmReportsList.contains(reportName))
		            {
		                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		                return;
		            }
		        }
				try {
					if("true".equals(isFavRep)){
		                String userId = (String)request.getSession().getAttribute("userId");
		                DataAccess.delete(new Criteria(new Column("MyFavouriteReports","USERID"), new Long(userId), QueryConstants.EQUAL)
		                        .and(new Column("MyFavouriteReports","ID"), new Long(reportID), QueryConstants.EQUAL));
					}
					else{
						DataAccess.delete(new Criteria(new Column("ReportDefinition","ID"), new Long(reportID), QueryConstants.EQUAL));
					}
					status = true;
				} catch (DataAccessException dae) {
					status = false;
					dae.printStackTrace();
				}
				if(status) {
					Map auditOperations = OpManagerServerUtil.auditOperations;
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.reports.deleted"),MessageFormat.format(NmsUtil.GetString("opm.audit.reports.deleted"),reportName,reportID),
                            3,null);
                    //Remove the reportId from the cache
                    ReportsDataHelper.removeReportIdInCache(Long.valueOf(reportID));
                    //Remove reportname from APM report list
                
                    ReportsDataStore.getInstance().removeApmReportName(reportName);
                    ReportsDataStore.getInstance().removeSpecialAdvancedReport(reportName);
                    CustomReportUtil.getInstance().updateScheduleReportDetails(reportName);
                    
                    params.resp.sendResponse(response, new JSONObject().put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.delete.success"))).toString());
				}
				else {
					params.resp.sendResponse(response, new JSONObject().put("error",NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());
				}
			} 
		} else {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
    }
    
    public void addMyFavorite(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String reportID = request.getParameter("reportID");
		if (reportID == null) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if (!"".equals(reportID) && util.isNumber(reportID)) {
			boolean status = false;
			try {
				DataObject toWrite = new WritableDataObject();
				Row favRow = new Row("MyFavouriteReports");
				favRow.set("ID", new Long(reportID));
				favRow.set("USERID", Long.valueOf(APIUtil.getInstance().getUserId()));
				toWrite.addRow(favRow);
				DataAccess.add(toWrite);
				status = true;
			} catch (DataAccessException dae) {
				status = false;
				dae.printStackTrace();
			}
			if(status){
				MessageProvider msgProvider = MessageProvider.getInstance();
				msgProvider.hideMessageForAction("REPORTS_ACTION3");
				params.resp.sendResponse(response, new JSONObject().put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.addtofavorite"))).toString());
			}
			else{
				params.resp.sendResponse(response, new JSONObject().put("error",NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());

			}
			
		} else {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
    }
    
    public void removeMyFavorite(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String reportID = request.getParameter("reportID");
		if (reportID == null) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if (!"".equals(reportID) && util.isNumber(reportID)) {
			boolean status = false;
			try {
				DataAccess.delete(new Criteria(new Column("MyFavouriteReports", "ID"), new Long(reportID), QueryConstants.EQUAL)
						.and(new Column("MyFavouriteReports", "USERID"), Long.valueOf(APIUtil.getInstance().getUserId()),
								QueryConstants.EQUAL));
				status = true;
			} catch (DataAccessException dae) {
				status = false;
				dae.printStackTrace();
			}
			if(status){
				MessageProvider msgProvider = MessageProvider.getInstance();
				msgProvider.hideMessageForAction("REPORTS_ACTION3");
				params.resp.sendResponse(response, new JSONObject().put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.removefromfavorite"))).toString());
			}
			else{
				params.resp.sendResponse(response, new JSONObject().put("error",NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());

			}
		} else {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
    }
    
    public void copyReport(APIRequestParams params,HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        String originalID = request.getParameter("reportID");
        String repName = request.getParameter("repName");
        String repFwdName = request.getParameter("repFwdName");
        if (isReportPresent(repName)) {
            params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.name.exists")));
            return;
        }
        // a missing name is reported below
        Matcher matcher = namePattern.matcher(repName == null ? "" : repName);
        if (matcher.find()){
         params.resp.sendResponse(response,new JSONObject().put("error", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.Reportname"))).toString());
         return;
      }
        if (originalID == null) {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if (!"".equals(originalID) && util.isNumber(originalID)) {
            if (repName == null) {
                params.resp.prop.put("params", "repName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            List errList = new ArrayList();
            List invalidList = new ArrayList();
            String description = request.getParameter("description");
            String category = request.getParameter("category");
            Boolean isAdvancedReports =Boolean.parseBoolean(request.getParameter("isAdvancedReports"));
            
            DataObject origDO = this.getBaseDetails(Long.valueOf(originalID));
            Row origRow = origDO.getRow("ReportDefinition");
            String origRepName = origRow.get("NAME").toString();
            long userID = APIUtil.getInstance().getUserId(); 
            if( !ReportDataUtil.getInstance().checkAPMStatusForReports(userID))
            {
                List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
                if(apmReportsList != null && apmReportsList.contains(origRepName))
                {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
            }
            DataObject toWrite = new WritableDataObject();
            Long repWidgetId = null;
            try{
            	 repWidgetId = this.getReportWidgetID();
            }
            catch(DataAccessException dae){
            	dae.printStackTrace();
            }
            Row defRow = new Row("ReportDefinition");
            defRow.set("ID", repWidgetId);
            defRow.set("NAME", repName);
            defRow.set("DESCRIPTION", description);
            defRow.set("TYPE", origRow.get("TYPE"));
            defRow.set("DATASOURCE", origRow.get("DATASOURCE"));
            defRow.set("TIMEBASED", origRow.get("TIMEBASED"));
            defRow.set("RANGEBASED", origRow.get("RANGEBASED"));
            toWrite.addRow(defRow);
            
            Object id = defRow.get("ID");
            
            Row customRow = new Row("CustomReport");
            customRow.set("ID", id);
            toWrite.addRow(customRow);

            DataSourceHandler.getInstance().getDataSource(origRow.get("DATASOURCE")).copyAs(Long.valueOf(originalID), id, toWrite);
            Row origACRow = origDO.getRow("ReportAdditionalCriteria", origRow);
            if (origACRow != null) {
                Row acRow = new Row("ReportAdditionalCriteria");
                acRow.set("REPORTID", id);
                acRow.set("CRITERIABLOCK", origACRow.get("CRITERIABLOCK"));
                
                toWrite.addRow(acRow);
            }
            
            if(repFwdName != null && repFwdName.equals("notificationProfile")) {
                String profileId = request.getParameter("profileId");
                String deviceName = request.getParameter("deviceName");
                if(profileId != null && !profileId.equals("")) {
                    Row addProfNameRow = new Row("AddnlReportParams");
                    addProfNameRow.set("ID", id);
                    addProfNameRow.set("KEYCOLUMN", "profileId");
                    addProfNameRow.set("VALUECOLUMN", profileId);
                    
                    toWrite.addRow(addProfNameRow);
            	}
                if(deviceName != null && !deviceName.equals("")) {
                    Row addDevNameRow = new Row("AddnlReportParams");
                    addDevNameRow.set("ID", id);
                    addDevNameRow.set("KEYCOLUMN", "deviceName");
                    addDevNameRow.set("VALUECOLUMN", deviceName);
                    
                    toWrite.addRow(addDevNameRow);
            	}
            }
            else {
	            Iterator origIte = origDO.getRows("AddnlReportParams", origRow);
	            while (origIte.hasNext()) {
	                Row origAddnlRow = (Row) origIte.next();
	                if (origAddnlRow == null) {
	                    continue;
	                }
	                Row addCritRow = new Row("AddnlReportParams");
	                addCritRow.set("ID", id);
	                addCritRow.set("KEYCOLUMN", origAddnlRow.get("KEYCOLUMN"));
	                addCritRow.set("VALUECOLUMN", origAddnlRow.get("VALUECOLUMN"));
	                
	                toWrite.addRow(addCritRow);
	            }
            }
            if (!Integer.toString(0).equals(category)) {
                if (category == null) {
                    errList.add("category");
                } else {
                    Row cateRow = new Row("ReportDefaultCategory");
                    cateRow.set("REPORTID", id);
                    cateRow.set("CATEGORYID", CategoryHandler.getInstance().getCategoryID(category));

                    toWrite.addRow(cateRow);
                }
            }
            String bvName = request.getParameter("bview");
            if ((bvName != null) && !bvName.equals("All")) {
                if (bvName == null) {
                    errList.add("bview");
                } else {
                    Row bvRow = new Row("ReportDefaultBV");
                    bvRow.set("REPORTID", id);
                    bvRow.set("MOID", MODBUtil.getInstance().getIdForMOName(bvName));
                    bvRow.set("BVNAME", bvName);

                    toWrite.addRow(bvRow);
                }
            }
            
            String businessRuleID = request.getParameter("businessRuleID");
            if ((businessRuleID != null)) {
                Row brRow = new Row("ReportDefaultBusinessRule");
                brRow.set("REPORTID", id);
                brRow.set("RULEID", businessRuleID);
                toWrite.addRow(brRow);
            }
            String logicalGroup = request.getParameter("logicalGroup");
            if ((logicalGroup != null) && !logicalGroup.equals("All")) {
                if (logicalGroup == null) {
                    errList.add("logicalGroup");
                } else {
                    Row groupRow = new Row("ReportDefaultLogicalGroup");
                    groupRow.set("REPORTID", id);
                    groupRow.set("LOGICALGROUPID", MODBUtil.getInstance().getIdForMOName(logicalGroup));
                    
                    toWrite.addRow(groupRow);
                }
            }
            if(!isAdvancedReports && NmsUtil.getServerRole() == 1){
               String siteParam = request.getParameter("site");
               Long site = siteParam == null ? null : Long.valueOf(siteParam);
               if (site == null || site != 0L) {
                  if (site == null) {
                     errList.add("site");
                  } else {
                     Row siteRow = new Row("ReportSettings");
                     siteRow.set("ID", id);
                     siteRow.set("CUSTOMERID",site);
                     toWrite.addRow(siteRow);
                  }
               }
            }
            if ((Boolean) defRow.get("TIMEBASED")) {
                String time = request.getParameter("time");
                String timeWindow = request.getParameter("timeWindow");
                if (time == null) {
                    errList.add("time");
                } else if (timeWindow == null) {
                    errList.add("timeWindow");
                } else {
                    Row timeRow = new Row("ReportDefaultTimePeriod");
                    timeRow.set("REPORTID", id);
                    timeRow.set("TIMEPERIOD", time);
                    timeRow.set("TIMEWINDOW", timeWindow);
                    
                    toWrite.addRow(timeRow);
                }
            }
            if ((Boolean) defRow.get("RANGEBASED")) {
                String show = request.getParameter("show");
                if (show == null) {
                    errList.add("show");
                }
                else if("".equals(show) || !util.isNumber(show)){
                    invalidList.add("show");
                }
                String showOnly = request.getParameter("showOnly");
                if (showOnly == null) {
                    errList.add("showOnly");
                }
                else if("".equals(showOnly) || !util.isNumber(showOnly)){
                    invalidList.add("showOnly");
                }
                if(errList.isEmpty() && invalidList.isEmpty()){
                    Integer range = Integer.valueOf(show);
                    Row rangeRow = new Row("ReportDefaultRange");
                    rangeRow.set("REPORTID", id);
                    rangeRow.set("RANGETYPE", range);
                    if (range.intValue() != 0) {
                        rangeRow.set("RANGEVALUE", Integer.valueOf(showOnly));
                    }
                    toWrite.addRow(rangeRow);
                }
                
            }
            if(!isAdvancedReports){
            if (!errList.isEmpty()) {
                
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            } 
            else if(!invalidList.isEmpty()){
                params.resp.prop.put("params", util.getListAsString(invalidList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            }
            DataObject dObj = DataAccess.add(toWrite);
            
            //Add the new reportId to the cache
            ReportsDataHelper.addCopiedReportIdInCache(Long.valueOf(originalID), repWidgetId, repName);
            List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
            String reportName = ReportsDataStore.getInstance().getReportNameFromId(Long.parseLong(originalID));
            if(apmReportsList != null && apmReportsList.contains(reportName))
            {
                ReportsDataStore.getInstance().setApmReportName(repName);
            }
            List specialAdvancedReportsList = ReportsDataStore.getInstance().getSpecialAdvancedReportNames();
            if(specialAdvancedReportsList != null && specialAdvancedReportsList.contains(reportName))
            {
                ReportsDataStore.getInstance().setSpecialAdvancedReport(repName);
            }
            Map auditOperations = OpManagerServerUtil.auditOperations;
            AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.reports.created"),MessageFormat.format(NmsUtil.GetString("opm.audit.reports.copied"),repName,repWidgetId.toString(),origRepName,originalID),
                    3,null);
            params.resp.sendResponse(response, getSuccessResponse(dObj));
        } else {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
        }
    }

	public void getReportsData(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		getReportsData(params, request, response, false);
	}

	public void emailThisReport(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		getReportsData(params, request, response, true);
	}

    /**
     * Loads the definition together with its optional additional criteria and parameter rows, all
     * keyed by the given report ID.
     */
    private DataObject getBaseDetails(Long originalID) throws DataAccessException{

        SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
        sq.addSelectColumn(new Column("ReportDefinition", "*"));
        sq.addSelectColumn(new Column("ReportAdditionalCriteria", "*"));
        sq.addSelectColumn(new Column("AddnlReportParams", "*"));
        sq.addJoin(new Join("ReportDefinition", "ReportAdditionalCriteria", new String[]{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("ReportDefinition", "AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column ("ReportDefinition", "ID"), originalID, QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    private Object getReportType(String typeName) throws DataAccessException{
        // Expects exactly one matching type. If the name is not found, getRow returns nothing and
        // this throws NullPointerException.
        return DataAccess.get("ReportType", new Criteria(new Column("ReportType","NAME"),typeName,QueryConstants.EQUAL)).getRow("ReportType").get("ID");
    }

    private void updateFieldParams(DataObject toWrite,Object id, HttpServletRequest request) throws DataAccessException{
        String selectedColumnsStr = request.getParameter("selectedColumnsStr");
        // The columns keep their order from the comma-separated parameter. For "5,c_3" the level
        // is 0 for property 5 and 1 for custom field 3. A null parameter makes the tokenizer
        // throw.
        StringTokenizer st2 = new StringTokenizer(selectedColumnsStr, ",");
        int i=0;
        while(st2.hasMoreElements()){
            Row fieldRow = new Row ("InventoryFieldProps");
            fieldRow.set("ID",addInventoryField(toWrite, id, (String)st2.nextElement()));
            fieldRow.set("LEVEL",new Integer(i));
            toWrite.addRow(fieldRow);
            i++;
        }
    }

    private void updateSummaryField(DataObject toWrite,Object id, HttpServletRequest request, String propKey) throws DataAccessException{
        Row fieldRow = new Row ("InventorySummaryField");
        // The request parameter must be present. A null value fails at startsWith in
        // addInventoryField.
        fieldRow.set("ID",addInventoryField(toWrite, id, request.getParameter(propKey)));
        toWrite.addRow(fieldRow);
    }

    private Object addInventoryField(DataObject toWrite,Object id, String summaryProp) throws DataAccessException{
        Row uRow = new Row ("InventoryFieldUID");
        toWrite.addRow(uRow);
        // The ID is read after the row is added to the data object, so it is the value assigned to
        // the new InventoryFieldUID row. The custom or MO field row below is linked to it.
        Object uid = uRow.get("ID");
        // A "c_" prefix marks a custom field whose integer ID follows, so "c_12" gives FIELDID 12.
        // Any other value must parse as a Long property ID, or this throws NumberFormatException.
        if(summaryProp.startsWith("c_")){
            Row custRow = new Row ("InventoryCustomFields");
            custRow.set("ID", uid);
            custRow.set("REPORTID",id );
            custRow.set("FIELDID", Integer.valueOf(summaryProp.substring(2)));
            toWrite.addRow(custRow);
        }else{
            Row moRow = new Row("InventoryMOFields");
            moRow.set("ID", uid);
            moRow.set("REPORTID",id );
            moRow.set("PROPID", Long.valueOf(summaryProp));
            toWrite.addRow(moRow);
        }
        return uid;
    }

    private Long getGraphID(HttpServletRequest request, int perfRepType){
        String fieldStr = null;
        switch(perfRepType){
            case 3:
                fieldStr = "exchangeMon";
                break;
            case 4:
                fieldStr =  "mssqlMon";
                break;
            case 5:
                fieldStr =  "adMon";
                break;
            default:
                fieldStr = "perfMon";
        }
        // Perf report types 3, 4 and 5 read their graph ID from a monitor-specific parameter, and
        // all other types read "perfMon". A missing or non-numeric value throws
        // NumberFormatException.
        return Long.valueOf(request.getParameter(fieldStr));
    }

    private String getGraphType(Object graphID) throws DataAccessException{
        SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHTYPE"));
        sqi.addSelectColumn(new Column("GRAPHTYPE", "*"));
        sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        sqi.addJoin(new Join("GRAPHTYPE","GRAPHDETAILS", new Criteria(new Column("GRAPHTYPE", "GRAPHTYPEID"), new Column("GRAPHDETAILS", "GRAPHTYPEID"), QueryConstants.EQUAL).and(new Column("GRAPHDETAILS", "GRAPHID"), graphID, QueryConstants.EQUAL), Join.INNER_JOIN));
        // Takes the type of the first matching graph. A graph ID with no details row leads to a
        // NullPointerException.
        return DataAccess.get(sqi).getRow("GRAPHTYPE").get("GRAPHTYPENAME").toString();
    }

    private Object getDataSource(String dataSrcName) throws DataAccessException{
        // Like getReportType, an unknown data source name fails with NullPointerException rather
        // than returning null.
        return DataAccess.get("ReportDataSource", new Criteria(new Column("ReportDataSource","NAME"),dataSrcName, QueryConstants.EQUAL)).getRow("ReportDataSource").get("ID");
    }

    private Long getReportWidgetID() throws DataAccessException{
        DataObject repWidgetDo = new WritableDataObject();
        Row reportWidgetRow = new Row("ReportWidgetID");
        repWidgetDo.addRow(reportWidgetRow);
        // Adding the empty row to the database is what assigns the new widget ID. The row is read
        // back from the returned data object because the ID is only set there.
        repWidgetDo = DataAccess.add(repWidgetDo);
        reportWidgetRow = repWidgetDo.getFirstRow("ReportWidgetID");
        return (Long)reportWidgetRow.get("ID");
    }

    private void setAllServiceMonitors(TreeSet services, Map servMap) {
        // Key "0" stands for the all-services choice and is put first. A service literally named
        // "0" would replace it.
        servMap.put("0", NmsUtil.GetString("webclient.reports.createreport.allservices"));
        Iterator itr = services.iterator();
        while (itr.hasNext()) {
            String service = (String) itr.next();
            servMap.put(service,service);
        }
    }
    
    private void setAllServices(DataObject serviceDO,Map servMap) throws Exception{
        // Service names are the keys and display names the values. A later row with the same name
        // overwrites an earlier one.
        servMap.put("0", NmsUtil.GetString("webclient.reports.createreport.allservices"));
        Iterator itr = serviceDO.getRows("ServicesDefinition");
        while(itr.hasNext()){
            Row serviceRow =(Row) itr.next();
            servMap.put(serviceRow.get("SERVICENAME").toString(),serviceRow.get("DISPLAYNAME").toString());
        }
    }
   
    /**
     * Process display names serve as both key and value, so distinct processes that share a
     * display name collapse into one entry.
     */
    private void setAllProcesses(Map servMap) throws Exception{
        Map procMap = ProcessMonitorDBUtil.getInstance().getProcessDispNameMap();
        Iterator itr = procMap.keySet().iterator();
        servMap.put("0", NmsUtil.GetString("webclient.reports.createreport.allprocesses"));
        while(itr.hasNext()){
            String dispName = (String)itr.next();
            servMap.put(dispName, dispName);
        }
    }

    private void setAllNTservices(Map servMap) throws Exception {
        Iterator iterator;
        // Keys are service IDs mapped to display names, alongside the "0" all-services entry.
        Map allServIDVSDistinctDispName = NTServicesDBUtil.getInstance().getAllServicesIDVsUniqueDispName();
        servMap.put("0", NmsUtil.GetString("webclient.reports.createreport.allservices"));
        for (iterator = allServIDVSDistinctDispName.keySet().iterator(); iterator.hasNext();) {
            String displayName;
            String serviceID = (String) iterator.next();
            displayName = (String) allServIDVSDistinctDispName.get(serviceID);
            servMap.put(serviceID, displayName);
        }
    }

    /**
     * Only graphs whose poll template is numeric are returned for the vendor, sorted by display
     * name.
     */
    private DataObject getVendorMonitors(Long vendorID) throws DataAccessException{

        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "PROTOCOLID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "DISPLAYNAME"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE", "GRAPHID"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE", "ISNUMERIC"));
        sq.addSelectColumn(new Column("VENDORGRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
        sq.addJoin(new Join("GRAPHDETAILS", "VENDORGRAPHDETAILS", new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS", "POLLDATATEMPLATE", new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column ("VENDORGRAPHDETAILS","VENDORID"),vendorID,QueryConstants.EQUAL);
        crit = crit.and(new Criteria(new Column ("POLLDATATEMPLATE","ISNUMERIC"),Boolean.TRUE,QueryConstants.EQUAL));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn("GRAPHDETAILS","DISPLAYNAME", true));
        return DataAccess.get(sq);
    }

    /**
     * Unlike the vendor query, standard monitors are not filtered on numeric poll templates.
     */
    private DataObject getStdMonitors(Long stdID) throws DataAccessException{

        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "PROTOCOLID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "DISPLAYNAME"));
        sq.addSelectColumn(new Column("STANDARDGRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
        sq.addJoin(new Join("GRAPHDETAILS", "STANDARDGRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column ("STANDARDGRAPHDETAILS", "STANDARDID"), stdID, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn("GRAPHDETAILS","DISPLAYNAME", true));
        return DataAccess.get(sq);
    }

    public void getReportsList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        boolean isFavourite = "true".equalsIgnoreCase(request.getParameter("isFavouriteNeeded"));
	// The user is resolved from the API key. An unknown key fails here before any query is built.
	String userId       = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
	boolean isUserAuthorized          = UserUtil.getInstance().isUserAuthorized(Long.parseLong(userId));
        
        
        
        boolean isSchedule = "true".equalsIgnoreCase(request.getParameter("isSchedule"));
        Vector toRet = new Vector();
        Map promoMap = new HashMap();
        SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));
        sqi.addSelectColumn(new Column("ReportDefinition", "*"));
        sqi.addSelectColumn(new Column("ReportType", "*"));
        sqi.addSelectColumn(new Column("CustomReport", "*"));
        sqi.addSelectColumn(new Column("MyFavouriteReports", "*"));

        sqi.addSelectColumn(new Column("ReportDataSource", "*"));
        sqi.addJoin(new Join("ReportDefinition", "ReportType", new String[]{"TYPE"}, new String[]{"ID"}, Join.INNER_JOIN));
        sqi.addJoin(new Join("ReportDefinition", "CustomReport", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));

        sqi.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[]{"DATASOURCE"}, new String[]{"ID"}, Join.LEFT_JOIN));
        // Downtime maintenance reports are always excluded. Advanced reports are excluded unless
        // the list is for scheduling.
        Criteria criteria = new Criteria(new Column("ReportType", "NAME"), ReportConstants.DOWNTIME_MAINTENANCE_REPORT_TYPE, QueryConstants.NOT_EQUAL);
        if (!isSchedule) {
            criteria = criteria.and(new Criteria(new Column("ReportType", "NAME"), ReportConstants.ADVANCED_REPORT_TYPE, QueryConstants.NOT_EQUAL));
        }
        if ("true".equalsIgnoreCase(request.getParameter("hideintegratedReports"))){
            criteria = criteria.and(new Criteria(new Column("ReportType", "NAME"), ReportConstants.INTEGRATED_REPORT_TYPE, QueryConstants.NOT_EQUAL));
        }
        if("true".equals(request.getParameter("hideForecastTrendReport"))){
            criteria = criteria.and(new Criteria(new Column("ReportDataSource","CLASSNAME"),"com.adventnet.me.opmanager.server.reports.ForecastTrendReports",QueryConstants.NOT_EQUAL));
        }
        // On a lite central console, a report is kept if its type is an allowed console type or
        // its data source class is allowed.
        if (EEFrameworkUtil.isLiteModeCentral()) {
            Criteria systemInvenAndAdv = new Criteria(new Column("ReportType", "NAME"), ReportUtil.distributeConsoleReportTypes.toArray(), QueryConstants.IN);
            Criteria allDataSources = new Criteria(new Column("ReportDataSource", "CLASSNAME"), ReportConstants.ALLOWED_DATASOURCES_FOR_EECONSOLE.toArray(), QueryConstants.IN);
            Criteria finalCriteria = systemInvenAndAdv.or(allDataSources);
            criteria = criteria.and(finalCriteria);
        }
        if (NmsUtil.isOPMLiteEdition) {
            criteria = criteria.and(new Criteria(new Column("ReportType", "NAME"), ReportConstants.LITE_EDITION_ALLOWED_REPORT_TYPES, QueryConstants.IN));
        }
        if (GroupUserUtil.getInstance().isIntfGroupUser()) {
            criteria = criteria.and(new Criteria(new Column("ReportType", "NAME"), ReportConstants.ALLOWED_REPORT_TYPES_FOR_INTERFACE_USER, QueryConstants.IN));
        }
        // The favourite join carries the user ID in its own condition rather than in the query
        // criteria, so reports that are not favourites still come back, just without a
        // MyFavouriteReports row.
        sqi.addJoin(new Join("ReportDefinition", "MyFavouriteReports", new Criteria(new Column("ReportDefinition", "ID"), new Column("MyFavouriteReports", "ID"), QueryConstants.EQUAL).and(new Column("MyFavouriteReports", "USERID"), userId, QueryConstants.EQUAL), Join.LEFT_JOIN));
        
        
        sqi.setCriteria(criteria);
        // Types come in ascending ID order, and reports within each type in descending ID order.
        sqi.addSortColumn(new SortColumn(new Column("ReportType", "ID"),true));
        sqi.addSortColumn(new SortColumn(new Column("ReportDefinition", "ID"),false));
        List apmReportsList = null;
        // The APM check uses the user ID from APIUtil, not the ID looked up from the API key
        // above.
        long userID = APIUtil.getInstance().getUserId();
        boolean status = ReportDataUtil.getInstance().checkAPMStatusForReports(userID);
        if(!status){
            apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
        }
        try {
            DataObject repDO = DataAccess.get(sqi);
            Vector favReports = new Vector();
            String url = "/reports/GenerateReports.do?firstTime=true&reportID=";
            Iterator it = repDO.getRows("ReportType");
            while (it.hasNext()) {
                Row typeRow = (Row) it.next();
                String displayNameStr = (String) typeRow.get("NAME");
                Properties p = new Properties();
                toRet.add(p);
                p.put("displayName", NmsUtil.GetString(displayNameStr));
                p.put("Name", displayNameStr);
                Vector groupList = new Vector();
                p.put("list", groupList);
                Properties grpProps = new Properties();
                groupList.add(grpProps);
                grpProps.setProperty("title", "");
                Vector reportList = new Vector();
                grpProps.put("list", reportList);
                // Report definitions are read back grouped under their type row, so each type's
                // list holds only its own reports, in the descending ID order set below.
                Iterator repIt = repDO.getRows("ReportDefinition", typeRow);
                while (repIt.hasNext()) {
                    Properties repProps = new Properties();
                    Row repDefRow = (Row) repIt.next();
                    try {
                        // A report that fails validation, or whose validation throws, is skipped
                        // alone, so one bad definition never empties the whole listing.
                        if (!(ReportDataUtil.getInstance().validateReportId((Long) repDefRow.get("ID"), request))) {
                            continue;
                        }
                    } catch (Exception ex) {
                        OpManagerLogger.printErr(1, "ReportsApiHandler:: Failed in Validate report id, Report Name: " + repDefRow.get("NAME"), ex);
                        continue;
                    }
                    // Reports named in the APM list are left out only when listing for scheduling
                    // and the APM check at the top returned false; in every other case each
                    // validated report is listed.
                    if (!(isSchedule && apmReportsList!=null &&( apmReportsList.contains(repDefRow.get("NAME").toString())))) {
                        Object reportName = repDefRow.get("NAME");
                        repProps.put("displayName", NmsUtil.GetString((String) reportName));
                        repProps.put("Name", reportName);
                        repProps.put("id", repDefRow.get("ID"));
                        repProps.setProperty("desc", NmsUtil.GetString((String) repDefRow.get("DESCRIPTION")));
                        repProps.setProperty("url", url + repDefRow.get("ID"));
                        reportList.add(repProps);
                        repProps.setProperty("isCustom", Boolean.toString(repDO.getRows("CustomReport", repDefRow).hasNext()));
                        if("True".equalsIgnoreCase(repProps.getProperty("isCustom")))
                            repProps.setProperty("customStatus", "True");
                        else
                            repProps.setProperty("customStatus", "False");
                        // A favourite report's properties object goes both into its type list and
                        // into the favourites list, so both lists hold the same object.
                        if (repDO.getRows("MyFavouriteReports", repDefRow).hasNext()) {
                            repProps.setProperty("isFavourite", "True");
                            favReports.add(repProps);
                        }
                    }
                }
                // Server health and audit entries are added in code, not from the database. They
                // appear only under the type named "System", only for a server role other than 1,
                // and never for interface group users. Audit also needs an authorized user.
                if (displayNameStr.equalsIgnoreCase("System") && NmsUtil.getServerRole() != 1 && !GroupUserUtil.getInstance().isIntfGroupUser()) {
                    Properties serverhealthRepProps = new Properties();
                    serverhealthRepProps.put("displayName", NmsUtil.GetString("webclient.reports.name.dcerrfornctlogs"));
                    serverhealthRepProps.put("id", "ServerHealthReport");
                    serverhealthRepProps.setProperty("desc", NmsUtil.GetString("webclient.reports.desc.dcerrfornctlogs"));
                    reportList.add(serverhealthRepProps);
                }
                if (displayNameStr.equalsIgnoreCase("System") && isUserAuthorized && NmsUtil.getServerRole() != 1 && !GroupUserUtil.getInstance().isIntfGroupUser()) {
                    Properties auditRepProps = new Properties();
                    auditRepProps.put("displayName", NmsUtil.GetString("webclient.auditreport.header"));
                    auditRepProps.put("id", "Audit");
                    auditRepProps.setProperty("desc", NmsUtil.GetString("webclient.auditreport.header"));
                    auditRepProps.setProperty("url", "/reports/AuditReport.do");
                    reportList.add(auditRepProps);
                }
                
            }
            // The favourites section is appended after all type sections, so it is always the last
            // type entry before the promo map.
            if (isFavourite) {
                Properties favP = new Properties();
                toRet.add(favP);
                favP.setProperty("displayName", NmsUtil.GetString("My Favorites"));
                favP.setProperty("Name", "My Favorites");
                Vector favGroup = new Vector();
                favP.put("list", favGroup);
                Properties favGrpProps = new Properties();
                favGroup.add(favGrpProps);
                favGrpProps.setProperty("title", "");
                favGrpProps.put("list", favReports);
            }
            promoMap.put("FavoriteReports",favReports.size()!=8);
            promoMap.put("ScheduleReports",ScheduleReportUtil.getInstance().isScheduleReportConfigured());
            promoMap.put("CustomReports",ReportUtil.getInstance().iscustomReportCreated());
            
            // The promo map is added as the final element of the returned list, after the type
            // sections.
            toRet.add(promoMap);
            params.resp.prop.put("reportsDataList", toRet);
            params.resp.getReportsDataResponse(params, request, response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	private void addAddOnMonitors(Map defMap){
		boolean isWinServer = OpManagerUtil.getInstance().isWinServer() ;
		boolean isExchangeAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring") ;
		boolean isMSSQLAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring") ;
		boolean isADAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring") ;//NO I18N
		defMap.put("isWinServer", String.valueOf(isWinServer));						 //NO I18N
		defMap.put("isExchangeAddOnEnabled", String.valueOf(isExchangeAddOnEnabled)); //NO I18N
		defMap.put("isMSSQLAddOnEnabled",String.valueOf(isMSSQLAddOnEnabled)); //NO I18N
		defMap.put("isADAddOnEnabled",String.valueOf(isADAddOnEnabled)); //NO I18N
		try{
			// Add-on module names and graphs are only added on a Windows server, even when the
			// add-on is licensed; the flags themselves are always put as strings.
			if(isWinServer){
				if(isExchangeAddOnEnabled){
					defMap.put("ExchangeModuleDisplayNames", XchgUtil.getInstance().getAllXchgModulesAndDispNamesAsProps());//NO I18N
					defMap.put("ExchangeGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForExchange());//NO I18N
				}
				if(isMSSQLAddOnEnabled){
					defMap.put("MSSQLModuleDisplayNames", MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsProps());//NO I18N
					defMap.put("MSSQLGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForMSSQL());//NO I18N
				}
				if(isADAddOnEnabled){
					defMap.put("ADModuleDisplayNames", ExchangeMonitoringUtil.getADModulesAndDispNamesAsProps());//NO I18N
					defMap.put("ADGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForAD());//NO I18N
				}
			}
			// Standards and vendors are loaded regardless of platform; any failure here stops the
			// remaining puts but keeps what was already added.
			defMap.put("Standards", GraphInfoDBUtil.getInstance().getAllStandardDetails());//NO I18N
			DataObject td = GraphInfoDBUtil.getInstance().getAllVendors();
			ArrayList venList = new ArrayList();
			Iterator itr = td.getRows("VENDORDETAILS");//NO I18N
			while(itr.hasNext()){
				Row venRow = (Row) itr.next();
				// VENDORID is turned into a string so the vendor list holds only string ids and
				// names.
				String vendorid = venRow.get("VENDORID").toString();//NO I18N
			    String name = (String)venRow.get("NAME");//NO I18N
			    HashMap typeProps = new HashMap();
			    typeProps.put("vendorid",vendorid);	//NO I18N
			    typeProps.put("name",name);	//NO I18N
				venList.add(typeProps);
			}
			defMap.put("Vendors", venList);//NO I18N
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void setInventoryFields(Map defMap){
		Map toSet = new TreeMap();
		SelectQuery sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));//NO I18N
		sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));//NO I18N
		sqi.addSelectColumn(new Column("CustomFieldType","*"));//NO I18N
		sqi.addSelectColumn(new Column("RelationshipTable","*"));//NO I18N
		sqi.addJoin(new Join("CustomFieldsDefinition","CustomFieldType", // NO I18N
			new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"), // NO I18N
			new Column("CustomFieldType","TYPEID"), QueryConstants.EQUAL). // NO I18N
			and(new Column("CustomFieldType","FIELDTYPE"), "Device", QueryConstants.EQUAL),Join.INNER_JOIN)); // NO I18N
		sqi.addJoin(new Join("CustomFieldsDefinition","RelationshipTable", // NO I18N
			new String [] {"CUSTOMFIELDID"}, new String [] {"CUSTOMFIELDID"},Join.INNER_JOIN)); // NO I18N
		try{
			Row fieldRow=null;
			Iterator it = DataAccess.get(sqi).getRows("CustomFieldsDefinition");
			while(it.hasNext()){
				fieldRow = (Row)it.next();
				// FIELDNAME keys are sorted by the TreeMap; a MOPropsForReport display name equal
				// to a custom field name replaces the custom field entry below.
				toSet.put(fieldRow.get("FIELDNAME"),"c_"+fieldRow.get("CUSTOMFIELDID"));//NO I18N
			}
			sqi = new SelectQueryImpl(new Table("MOPropsForReport")); //No I18N
			sqi.addSelectColumn(new Column("MOPropsForReport","*")); //No I18N
			// FIELDTYPE 1 selects the device properties here; the interface variant uses 2.
			sqi.setCriteria(new Criteria(new Column("MOPropsForReport","FIELDTYPE"), Integer.valueOf(1),QueryConstants.EQUAL)); //No I18N
			it = DataAccess.get(sqi).getRows("MOPropsForReport"); //No I18N
			while(it.hasNext()){
				fieldRow = (Row)it.next();
				toSet.put(fieldRow.get("DISPLAYNAME"),fieldRow.get("ID")); //NO I18N
			}
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		// Inventory fields, column ids and display names are published together and come from the
		// same map, so values and keys stay in matching order; a query failure leaves the map
		// partly or fully empty rather than absent.
		defMap.put("inventoryFields",toSet);//NO I18N
		defMap.put("availableColumns",toSet.values());//NO I18N
		defMap.put("availableDisplay",toSet.keySet());//NO I18N
	}
	
	private void setInventoryFieldsForInterfaces(Map defMap){
		Map toSet = new TreeMap();
		SelectQuery sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));//NO I18N
		sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));//NO I18N
		sqi.addSelectColumn(new Column("CustomFieldType","*"));//NO I18N
		sqi.addSelectColumn(new Column("RelationshipTable","*"));//NO I18N
		sqi.addJoin(new Join("CustomFieldsDefinition","CustomFieldType", // NO I18N
			new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"), // NO I18N
			new Column("CustomFieldType","TYPEID"), QueryConstants.EQUAL). // NO I18N
			and(new Column("CustomFieldType","FIELDTYPE"), "Interface", QueryConstants.EQUAL),Join.INNER_JOIN)); // NO I18N
		sqi.addJoin(new Join("CustomFieldsDefinition","RelationshipTable", // NO I18N
			new String [] {"CUSTOMFIELDID"}, new String [] {"CUSTOMFIELDID"},Join.INNER_JOIN)); // NO I18N
		try{
			Row fieldRow=null;
			Iterator it = DataAccess.get(sqi).getRows("CustomFieldsDefinition");
			while(it.hasNext()){
				fieldRow = (Row)it.next();
				toSet.put(fieldRow.get("FIELDNAME"),"c_"+fieldRow.get("CUSTOMFIELDID"));//NO I18N
			}
			sqi = new SelectQueryImpl(new Table("MOPropsForReport")); //No I18N
			sqi.addSelectColumn(new Column("MOPropsForReport","*")); //No I18N
			sqi.setCriteria(new Criteria(new Column("MOPropsForReport","FIELDTYPE"), Integer.valueOf(2),QueryConstants.EQUAL)); //No I18N
			it = DataAccess.get(sqi).getRows("MOPropsForReport"); //No I18N
			while(it.hasNext()){
				fieldRow = (Row)it.next();
				toSet.put(fieldRow.get("DISPLAYNAME"),fieldRow.get("ID")); //NO I18N
			}
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		// Same layout as the device fields but under the ForInterfaces keys, so both sets can sit
		// in one default map.
		defMap.put("inventoryFieldsForInterfaces",toSet);//NO I18N
		defMap.put("availableColumnsForInterfaces",toSet.values());//NO I18N
		defMap.put("availableDisplayForInterfaces",toSet.keySet());//NO I18N
	}
	
	private void loadDefaultOptions(Map defMap) {
		Map cateMap = new LinkedHashMap();
		try {
			SelectQuery sqi = new SelectQueryImpl(new Table("CategoryDefinition"));//NO I18N
			sqi.addSelectColumn(new Column("CategoryDefinition","CATEGORYID"));//NO I18N
			sqi.addSelectColumn(new Column("CategoryDefinition","MAPDISPLAY"));//NO I18N
			Row cateRow = null;
			Iterator it = DataAccess.get(sqi).getRows("CategoryDefinition");//NO I18N
			while(it.hasNext()){
				cateRow = (Row)it.next();
				cateMap.put(cateRow.get("CATEGORYID"),NmsUtil.GetString(cateRow.get("MAPDISPLAY").toString()));//NO I18N
			}
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		defMap.put("categories", cateMap);//NO I18N
		loadBVs(defMap);
		loadLogicalGroups(defMap);
		// Sites are added only when the server role is 1; other roles leave the key absent.
		if(NmsUtil.getServerRole() == 1)
			defMap.put("sites",OpmeeHandler.getInstance().getCustomerMap()); //NO I18N
		defMap.put("topList", ReportUtil.topList); //NO I18N
		defMap.put("timeList", ReportUtil.timeList); //NO I18N
		defMap.put("timeListValue", ReportUtil.timeListValue); //NO I18N
		defMap.put("timeWindows", ReportUtil.timeWindows); //NO I18N
		defMap.put("BusinessRuleNames", ReportUtil.businessRule); //NO I18N
		defMap.put("timeWindowsDisplay", ReportUtil.timeWindowsDisplay); //NO I18N
	}

	private void loadLogicalGroups(Map defMap){
		defMap.put("logicalGroup",LogicalGroupUtil.getInstance().getMoidGroupNames()); //NO I18N
	}

	private void loadBVs(Map defMap) {
		Map bvMap = new LinkedHashMap();
		ResultSet rs = null;
		try {
			String userName = APIUtil.getInstance().getUserName();
			// Without a logged-in user every grouped managed object is listed; with one, only
			// business views mapped to that login.
			if (userName == null) {
				rs = NmsUtil.relapi.query("select MOID,DISPLAYNAME from ManagedObject,ManagedGroupObject where ManagedObject.NAME=ManagedGroupObject.NAME order by DISPLAYNAME"); //NO I18N
			} else {
				// quotes in the login name are doubled so it stays a single SQL literal
				rs = NmsUtil.relapi.query("select MOID,DISPLAYNAME from managedobject mo inner join businessviewdetails bvd on mo.name = bvd.groupname inner join usertobusinessviewmappings ub on bvd.id = ub.bv_id inner join AaaLogin on AaaLogin.LOGIN_ID=ub.LOGIN_ID and AaaLogin.NAME='"+userName.replace("'", "''")+"'"); //NO I18N
			}
				// Keyed by MOID in a LinkedHashMap, so the order the query returns is the order
				// shown.
				while (rs.next()) {
					bvMap.put(rs.getObject(1), rs.getString(2));
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The result set is closed even when the query or the loop throws; a failing close is
			// ignored so the map is still published.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
		defMap.put("bvMap", bvMap); //NO I18N
	}

	public static String getDefaultRepName() {
		int count = 0;
		ResultSet rs = null;
		String untitledRep = NmsUtil.GetString("webclient.reports.untitled");//NO I18N
		try {
			// The untitled prefix is a localized resource string placed directly in the LIKE
			// pattern, so it counts every report whose name starts with it.
			rs = NmsUtil.relapi.query("select count(ID) from ReportDefinition where NAME like '"+untitledRep+"%'"); //NO I18N
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
		// The post-increment makes count one past the number of names already starting with the
		// untitled prefix; with none, the bare prefix is returned.
		if (count++ == 0) {
			return untitledRep;
		}
		int i = 0;
		// Probes at most eight candidates, each time doubling and adding one, so 3 taken tries 7,
		// then 15, 31; after the last probe the name is returned without rechecking.
		while (isReportPresent(untitledRep + count) && (i++ < 7)) {
			count = (count * 2 + 1);
		}
		return untitledRep +  count;
	}

	public static boolean isReportPresent(String reportName) {
		try {
			// Only a DataAccessException is treated as absence; a lookup failure therefore reports
			// the name as free.
			return !(DataAccess.get("ReportDefinition",
			new Criteria(new Column("ReportDefinition", "NAME"), reportName, QueryConstants.EQUAL, false)).isEmpty());
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sets params.time from either explicit start and end fields, a named period, or the last day
	 * by default, and then applies the hour window.
	 */
	private void updateTime(ReportParams params,HttpServletRequest request,String show,String time,String timeWindow){
		params.initializeTimeObject();
		Date dt1 = new Date();
		Date dt2 = new Date();
		// Only the literal value "Show Report" uses the explicit date and hour request parameters;
		// a parse failure keeps the current time for both ends.
		if(show != null && show.equals("Show Report")){
			try{
				dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(dt1,request.getParameter("startTime"),request.getParameter("startHour"));
				dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(dt2,request.getParameter("endTime"),request.getParameter("endHour"));
				params.parameterMap.put("time",time);
			}catch(Exception ex){ex.printStackTrace();}
			params.parameterMap.put("time",time);
		}
		else if(time != null && !time.equals("")){
			// This one-day shift is overwritten right below by the dates from the named period.
			dt1.setDate(dt1.getDate()-1);
			HashMap dates=ReportUtil.getInstance().getDates(time);
			dt1=new Date(Long.parseLong((String)dates.get("StartTime")));
			dt2=new Date(Long.parseLong((String)dates.get("EndTime")));
			params.parameterMap.put("time",time);
		}
		else{
			// With no period given the range is the last 24 hours ending now.
			dt1.setDate(dt1.getDate()-1);
		}
		// A window such as "9-17" limits each day to those hours; "0-24" means the whole day and
		// is skipped.
		if(timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24") && timeWindow.indexOf("-") != -1){
			try{
			int startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
			}catch(Exception ex){
				ex.printStackTrace();
			}
				params.time.timeWindow = true;
				params.time.startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
				params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
				params.parameterMap.put("timeWindow",timeWindow);
		}
		// A business-hour request or a business rule turns the window flag on even when no hour
		// range was given.
		if((request!= null && request.getParameter("isBusinessHour") !=null && request.getParameter("isBusinessHour").equals("true")) || params.businessRuleID != null)
				params.time.timeWindow = true;
		params.time.startTime = dt1.getTime();
		params.time.endTime = dt2.getTime();
	}
	
	public void updateRange(ReportParams params,HttpServletRequest request,int type,int showOnly){
		params.initializeRange();
		params.range.type = type;
		params.range.showOnly = showOnly;
	}

	private String generatePDF(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params,boolean sendMail){
		String reportName = params.name;
		// Spaces become underscores and slashes are removed so the report name can be part of a
		// file name under the temp directory.
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		// The date string keeps exports of the same report from sharing one file name.
		String fName = repName + "_"+util.getDateString()+".pdf"; //NO I18N
		String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName; //NO I18N
		// The page header falls back to the report name and is then looked up as a resource key.
		String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
		PDFUtil pdfUtil = new PDFUtil();
		try{
			if(resp.pageDef.equals("overview")){ //NO I18N
				pdfUtil.generateOverviewPDF((LinkedHashMap)params.request.getAttribute("Charts"),hdrMap,repName,fileName,NmsUtil.GetString(pageHdr)); //NO I18N
				
			}
			else if(resp.pageDef.equals("vmreportspage")){ //NO I18N
				pdfUtil.generateViMonitorPDF(resp,fileName);
			}
			else if(resp.pageDef.equals("StorageSummary")){ //NO I18N
				pdfUtil.generatePDFForStorage(pageHdr,fileName,resp,hdrMap,false);
			}
			else {
				Element elmt = null;
				elmt = pdfUtil.getPDFRootElementForReport(reportName,resp);
				boolean imgReqd = false;
				// Chart images are included for CPU/memory and disk detail pages, and for
				// disk-space device lists.
				if(resp.pageDef != null &&(resp.pageDef.equals("cpuMem") || resp.pageDef.equals("diskUsageDetails") || resp.pageDef.equals("diskUtilDetails") || ((resp.headers.toString() != null && params.dataSource instanceof DiskSpaceReports)&& resp.pageDef.equals("deviceList")))){  //NO I18N
					imgReqd = true; 
				}
				if(resp.additionalRespData != null){
					Object skipColumns = resp.additionalRespData.get("SKIPCOLUMNS"); //NO I18N
					if(skipColumns != null && skipColumns instanceof java.util.List)
						pdfUtil.setSkipColumns((List)skipColumns);
					Object skipHeaders = resp.additionalRespData.get("SKIPHEADERS"); //NO I18N
					if(skipHeaders != null && skipHeaders instanceof java.util.List)
						pdfUtil.setSkipTableHeader((List)skipHeaders);
					Object parentHeaders = resp.additionalRespData.get("parentHeaders"); //NO I18N
					if(parentHeaders != null)
						pdfUtil.parentHeaders = (List)parentHeaders;
					if(resp.additionalRespData.get("ShowImage") != null)
						imgReqd = true;
				}
				// Inventory reports are not time based, so the time header is left out of the PDF.
				if(params.dataSource instanceof DeviceInventory)
					hdrMap.remove("time"); //NO I18N
				pdfUtil.convertXML2PDF(NmsUtil.GetString(pageHdr),elmt,fileName,resp,hdrMap,imgReqd);
			}
			// When the PDF is for mail the file is only written and its path returned, not sent in
			// the response.
			if(!sendMail){
				util.saveFile(fileName,fName, request,response,"application/pdf");//NO I18N
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// The path is returned even if generation failed, so the file may not exist.
		return fileName;
	}
	
	private String generateXLS(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params){
		String reportName = params.name;
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		String fName = repName + "_"+util.getDateString()+".xlsx"; // NO I18N
		String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName; //NO I18N
		XLUtil xlUtil = new XLUtil();
		try{
			String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
			if(resp.additionalRespData != null){
				Object skipColumns = resp.additionalRespData.get("SKIPCOLUMNS"); //NO I18N
				if(skipColumns != null && skipColumns instanceof java.util.List)
					xlUtil.setSkipColumns((List)skipColumns);
				Object skipHeaders = resp.additionalRespData.get("SKIPHEADERS"); //NO I18N
				if(skipHeaders != null && skipHeaders instanceof java.util.List)
					xlUtil.setSkipTableHeader((List)skipHeaders);
			}
			xlUtil.createXLSFile(reportName,NmsUtil.GetString(pageHdr),fileName,resp,hdrMap);
			// Unlike the PDF path, spreadsheets are always sent in the response.
			util.saveFile(fileName,fName, request,response,"application/vnd.ms-excel"); //NO I18N
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return fileName;
	}
	
	private String generateDOCX(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params){
		String reportName = params.name;
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		String fName = repName + "_"+util.getDateString()+".docx";  //NO I18N
		String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName; //NO I18N
		DOCXUtil docxUtil = new DOCXUtil();
		try{
			String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
			if(resp.additionalRespData != null){
				Object skipColumns = resp.additionalRespData.get("SKIPCOLUMNS"); //NO I18N
				if(skipColumns != null && skipColumns instanceof java.util.List)
					docxUtil.setSkipColumns((List)skipColumns);
			}
			docxUtil.createDOCXFile(reportName,NmsUtil.GetString(pageHdr),fileName,resp,hdrMap);
			// Only skipped columns apply to the document; skipped headers are not set here.
			util.saveFile(fileName,fName, request,response,"application/msword");//NO I18N
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return fileName;
	}

		public void getAuditReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse resp) throws Exception {

			try {

				String reportType = request.getParameter("ReportType");
				// Other report types produce no response at all.
				if ("APIAccess".equalsIgnoreCase(reportType)) {

					UserUtil userUtil = UserUtil.getInstance();
					boolean isUserAuthorized = userUtil.isUserAuthorized();
					if (!isUserAuthorized) {
						params.resp.sendResponse(resp, getResponseData(params.resp, 5050));
						return;
					}

					String userName = null;
					Collection bvAdminPermissions = new HashSet();
					bvAdminPermissions.add("bvRestricted");
					bvAdminPermissions.add("adminAccess");
					// Only a user holding both permissions is narrowed to their own log entries.
					// The username comes from the per-thread API properties. Everyone else passes
					// null to getAPIAccessLog.
					if (ITOMAAAUtil.checkUserHasAllPermission(bvAdminPermissions)) {
						Properties properties = (Properties) APIThreadLocal.get();
						userName = properties.getProperty("USERNAME");
					}
					List logList = APIAccessAuditUtil.getInstance().getAPIAccessLog(userName);
					params.resp.sendResponse(resp, this.util.listToJSON(logList));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}


		}


		private String getBVDisplay(String name)

		{

			// The name is bound as a LIKE pattern, so any wildcard characters in it match. Only
			// the first row's display name is returned, or "" if there are no rows or an error
			// occurs.
			String sql = "select DISPLAYNAME from ManagedObject,ManagedGroupObject where ManagedObject.NAME=ManagedGroupObject.NAME AND ManagedGroupObject.NAME like ?";

			String dispName = "";

			PreparedStatement preparedStatement=null;

			ResultSet rs=null;

			try {

				// Only the result set and statement are closed. The connection from relapi is left
				// open.
				preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(sql);

				preparedStatement.setString(1,name);

				rs = preparedStatement.executeQuery();	

				if (rs.next()) {

					dispName = rs.getString("DISPLAYNAME");

				}



			}

			catch (Exception ex)

			{

				ex.printStackTrace();

			}
			finally
			{
				try
				{
					if(rs!=null)
					{
						rs.close();
					}
					if(preparedStatement!=null)
					{
						preparedStatement.close();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			return dispName;

		}

	public void getServerHealthReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse resp) throws Exception{

		String protocol = request.getParameter("protocol");

		String searchText = request.getParameter("searchText");

		// A null protocol is reported as missing (5003). An empty one is reported as invalid
		// (5009).
		if(protocol == null){

			params.resp.prop.put("params", "protocol");
			params.resp.sendResponse(resp, getResponseData(params.resp, 5003));
			return;
		}

		if("".equals(protocol)){

			params.resp.prop.put("params", "protocol");
			params.resp.sendResponse(resp, getResponseData(params.resp, 5009));
			return;
		}

		APIUtil raUtil = APIUtil.getInstance();

		Properties prop = new Properties();

		prop.put("consecutiveTime", OpManagerServerUtil.systemSettingsProps.get("DIAGNOSTICS_CONSECUTIVE_TIME"));

		prop.put("reportData", raUtil.getServerHealthReport(protocol, searchText));

		params.resp.sendResponse(resp, this.util.mapToJSON(prop));
	}

	public void updateConsecutiveTime(APIRequestParams params, HttpServletRequest request, HttpServletResponse resp) throws Exception {

		String consecutiveTime = request.getParameter("consecutiveTime");

		if(consecutiveTime == null){

			params.resp.prop.put("params", "consecutiveTime");
			params.resp.sendResponse(resp, getResponseData(params.resp, 5003));
			return;
		}

		// The value must be non-empty and numeric before it is stored.
		if("".equals(consecutiveTime) || !(this.util.isNumber(consecutiveTime))){
			params.resp.prop.put("params", "consecutiveTime");
			params.resp.sendResponse(resp, getResponseData(params.resp, 5009));
			return;
		}

		APIUtil util = APIUtil.getInstance();

		boolean status = util.updateConsecutiveTime(consecutiveTime);

		if(status){

			params.resp.sendResponse(resp, new JSONObject().put("message", MessageFormat.format(NmsUtil.GetString("webclient.map.details.update.success"), NmsUtil.GetString("webclient.reports.devicesHealth.consecutiveTime"))).toString());
		}

		else{

			params.resp.sendResponse(resp, new JSONObject().put("error", MessageFormat.format(NmsUtil.GetString("webclient.map.details.update.failure"), NmsUtil.GetString("webclient.reports.devicesHealth.consecutiveTime"))).toString());

		}

	}

	private String getResponseData(APIResponse resp, int respCode){

		String msg = null;

		switch (respCode){

		case 5003:

			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
			break;

		case 5050:

			msg = NmsUtil.GetString("webclient.general.noprivilege");
			// 5050 returns an error payload built by the response. The other codes return only the
			// formatted message text.
			return resp.getErrorResponse(respCode, msg);

		case 5009:

			// Codes 5009, 7001 and 7002 read the "param" key. Callers here set "params", so the
			// placeholder is filled from whatever "param" holds.
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
			break;

		case 7001:

			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATESUCCESS"), resp.prop.get("param"));
			break;

		case 7002:

			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATEFAILED"), resp.prop.get("param"));
			break;
		}

		// Unknown codes return null.
		return msg;

	}


	public void sendReportInMail(Properties mailServerProps,HttpServletRequest request,String fileLocation) throws Exception{

		String temp = "";

		String fromEmailId = request.getParameter("fromEmailid");

		String emailSubject = "";

		String message = (temp = request.getParameter("message")) != null ? temp: NmsUtil.GetString("webclient.reports.default.mailmessage");

		// A missing toEmailid throws NullPointerException here, before any mail is sent.
		StringTokenizer toEmailIds = new StringTokenizer(request.getParameter("toEmailid"), ",");

		int numberOfToIds = toEmailIds.countTokens();

		String[] toIds = new String[numberOfToIds];

		for(int i=0; i< numberOfToIds; i++){

			toIds[i] = toEmailIds.nextToken();

		}

		try
		{

			// With encodeURIString=true, subject and message are URL-decoded as UTF-8. Otherwise
			// they are re-read from ISO-8859-1 bytes as UTF-8, which repairs UTF-8 text that the
			// container decoded as Latin-1.
			if((request.getParameter("encodeURIString") != null) && (request.getParameter("encodeURIString").equals("true")))
			{
				if(request.getParameter("emailSubject") == null){
					emailSubject = NmsUtil.GetString("webclient.reports.default.mailsubject");
				}else {

					emailSubject = java.net.URLDecoder.decode(request.getParameter("emailSubject"), "UTF-8");

				}
				if(request.getParameter("message") == null){
					message = NmsUtil.GetString("webclient.reports.default.mailmessage");
				}else{

					message = java.net.URLDecoder.decode(request.getParameter("message"), "UTF-8");

				}
			}else{

				if(request.getParameter("emailSubject") == null){
					emailSubject = NmsUtil.GetString("webclient.reports.default.mailsubject");
				}else{

					emailSubject = new String(request.getParameter("emailSubject").getBytes("iso-8859-1"),"utf-8");

				}
				if(request.getParameter("message") == null){
					message = NmsUtil.GetString("webclient.reports.default.mailmessage");
				}else{

					message = new String(request.getParameter("message").getBytes("iso-8859-1"),"utf-8");
				}

			}
		}catch (Exception e){ /* ignore.. will send as normal string */ }



		OpManagerUtil.getInstance().sendMail(
				message, null, null,
				null, emailSubject, toIds, fromEmailId,fileLocation);

		try
		{
			// When attachment protection is on, the password goes to the same recipients in a
			// separate mail. Failures there are only printed, since the report mail has already
			// been sent.
			if(AttachmentSecurityUtil.isEnabled)
			{
				String passwordmailSubject = NmsUtil.GetString("webclient.pii.attachemnet.send.email.subject");
				String password = AttachmentSecurityUtil.getInstance().getPassword("Attachment");
				String passwordmailmessage = MessageFormat.format(NmsUtil.GetString("webclient.pii.attachemnet.send.email.message"),new File (fileLocation).getName(),password);
				OpManagerUtil.getInstance().sendMail(
						passwordmailmessage, null, null,
						null, passwordmailSubject, toIds, null, null);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}


	private Properties getGraphProperties(Properties dataProps) {

		Properties newProp = new Properties();

		ArrayList graphProps = new ArrayList();

		Properties pidVsPDProps = new Properties();

		Enumeration en = dataProps.keys();

		while(en.hasMoreElements())

		{

			// Each entry of dataProps must itself be a Properties object. setProperty throws
			// NullPointerException if any of the six fields is absent.
			String name = (String) en.nextElement();

			Properties eachProp = (Properties) dataProps.get(name);

			Properties prop = new Properties();

			prop.setProperty("name", eachProp.getProperty("name"));

			prop.setProperty("oid", eachProp.getProperty("oid"));

			prop.setProperty("dispName", eachProp.getProperty("DISPLAYNAME"));

			prop.setProperty("policyName", eachProp.getProperty("policyName"));

			prop.setProperty("protocol", eachProp.getProperty("Protocol"));

			prop.setProperty("id", eachProp.getProperty("id"));

			graphProps.add(prop);

			// pidVsPDProps is keyed by id, so entries with duplicate ids keep only the last one.
			// graphProps keeps them all.
			pidVsPDProps.put(eachProp.getProperty("id"), prop);

		}

		// A fixed "stat" response-time entry is always appended after the data entries. It
		// overwrites any data entry whose id is "stat".
		Properties statProp = new Properties();

		statProp.setProperty("name","stat");

		statProp.setProperty("oid","2.2.1.16");

		statProp.setProperty("dispName",NmsUtil.GetString( "Response Time"));

		statProp.setProperty("policyName","stat");

		statProp.setProperty("protocol","SNMP");

		statProp.setProperty("id","stat");

		graphProps.add(statProp);

		pidVsPDProps.put("stat",statProp);

		newProp.put("graphProps", graphProps);

		newProp.put("pidVsPDProps",pidVsPDProps);

		return newProp;

	}

	private void populateScheduleProps(HttpServletRequest request, Properties schProps)

	{


		String schFreq = request.getParameter("schFreq");

		// A null schFreq makes setProperty throw NullPointerException. The null checks below never
		// see null.
		schProps.setProperty("scheduleFrequency", schFreq);

		// Unknown frequencies set no time fields.
		if(schFreq!=null && schFreq.equals("Daily"))

		{

			schProps.setProperty("hours", request.getParameter("Hours"));

			schProps.setProperty("minutes", request.getParameter("Minutes"));

		}

		else if(schFreq!=null && schFreq.equals("Weekly"))

		{

			schProps.setProperty("hours", request.getParameter("Hours"));

			schProps.setProperty("minutes", request.getParameter("Minutes"));

			String days = request.getParameter("daysSelected");

			schProps.setProperty("dayOfTheWeek", days);

		}

		else if(schFreq!=null && schFreq.equals("Monthly"))

		{

			schProps.setProperty("hours", request.getParameter("Hours"));

			schProps.setProperty("minutes", request.getParameter("Minutes"));

			schProps.setProperty("dayOfTheMonth", request.getParameter("Day"));

			String months = request.getParameter("monthsSelected");
			schProps.setProperty("monthOfTheYear", months);

		}


		String sendtype = request.getParameter("Sendtype") == null ? "EMAIL" : request.getParameter("Sendtype");

		schProps.setProperty("sendtype", sendtype);

		String reportFormat = request.getParameter("ReportFormatType") == null ? "PDF" : request.getParameter("ReportFormatType");

		schProps.setProperty("reportFormat", reportFormat);


		// Email IDs are used only when the send type is exactly "EMAIL". Every other type uses
		// publish IDs.
		if(sendtype.equals("EMAIL"))

		{

			schProps.setProperty("emailIDs", request.getParameter("Emailto"));

		}

		else

		{

			schProps.setProperty("publishIds", request.getParameter("Publishto") );

		}


	}


	private void setTimeAndRange(HttpServletRequest request, Properties schProps, Properties repDetails)

	{

		String domainRange = request.getParameter("domainRange");

		// An empty request value falls back to the report's TimePeriod, then to "Today" if that is
		// also absent.
		if(domainRange==null || domainRange.equals(""))

		{
			domainRange=repDetails.getProperty("TimePeriod");

		}

		domainRange = (domainRange == null) ? "Today" : domainRange;

		schProps.setProperty("TimePeriod", domainRange);



		String timeWindow = request.getParameter("timeWindow");

		// A missing or empty window defaults to "0-24".
		timeWindow = (timeWindow != null && !timeWindow.equals("")) ? timeWindow : "0-24";

		String timewindowStr = timeWindow;

		int index;

		// The requested window is looked up in the display list, and the entry at the same index
		// in ReportUtil.timeWindows replaces it. The two lists must stay index-aligned. An unknown
		// window is stored as given.
		if((index=ReportUtil.timeWindowsDisplay.indexOf(timeWindow))!=-1)

		{

			timewindowStr = (String)ReportUtil.timeWindows.get(index);

		}

		String range = "All";

		String rangeType = null,rangeValue=null;

		if(request.getParameter("RangeType")!=null)

		{

			rangeType = request.getParameter("RangeType");

		}

		else

		{

			rangeType=repDetails.getProperty("RangeType");

		}

		if(request.getParameter("RangeValue")!=null)

		{

			rangeValue = request.getParameter("RangeValue");

		}

		else

		{

			rangeValue=repDetails.getProperty("RangeValue");

		}

		// The range is built only when both type and value resolve. Each comes from the request
		// first, then the report details. Otherwise Range stays "All".
		if(rangeType!=null && rangeValue!=null)

		{

			// A non-numeric RangeType throws NumberFormatException, which nothing here catches. It
			// reaches the caller.
			int typeInt = Integer.parseInt(rangeType);

			if(typeInt == 0)

			{
				range = "All";

			}

			else

			{
				// Type 0 gives "All", 1 gives "Top" and any other number gives "Bottom". For
				// example, type 2 with value 10 yields "Bottom 10".
				range = ((typeInt==1)?"Top":"Bottom")+" "+rangeValue;

			}

		}

		schProps.setProperty("Range", range);

		schProps.setProperty("TimeWindow", timewindowStr);

	}


	private void updateCategoryAndBview(HttpServletRequest request, Properties schProps)
	{

		// Category "12" is not recorded as a category selection. Site "0" is skipped in both
		// helpers.
		if(request.getParameter("category") != null && !request.getParameter("category").equals("12")){

			schProps.setProperty("DeviceOption", "CATEGORY");

			schProps.setProperty("selectedCategory", request.getParameter("category"));

		}

		if(request.getParameter("site") != null && !request.getParameter("site").equals("0")){

			schProps.setProperty("selectedSite", request.getParameter("site"));

		}

		String bview = request.getParameter("bview");

		if (bview != null && bview.trim().length() > 0)
		{

			schProps.setProperty("isBusinessView","true");

			schProps.setProperty("BusinessView", bview);
		}
		else
		{

			schProps.setProperty("isBusinessView","false");

		}




	}


	private void updateCategoryAndLogicalGroup(HttpServletRequest request, Properties schProps)
	{

		// Unlike updateCategoryAndBview, every non-null category is recorded here, including "12".
		if(request.getParameter("category") != null){

			schProps.setProperty("DeviceOption", "CATEGORY");

			schProps.setProperty("selectedCategory", request.getParameter("category"));

		}

		if(request.getParameter("site") != null && !request.getParameter("site").equals("0")){

			schProps.setProperty("selectedSite", request.getParameter("site"));

		}

		String logicalGroup = request.getParameter("logicalGroup");

		if (logicalGroup != null && logicalGroup.trim().length() > 0)
		{

			schProps.setProperty("isLogicalGroup","true");

			schProps.setProperty("LogicalGroup", logicalGroup);
		}
		else
		{

			schProps.setProperty("isLogicalGroup","false");

		}


	}


	private Properties getReportDetails(String reportID) throws DataNotFoundException

	{

		Properties repProps = new Properties();

		// reportType is always "2" regardless of the definition.
		repProps.setProperty("reportType","2");

		Row defRow = null;

		try

		{

			SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));

			sqi.addSelectColumn(new Column("ReportDefinition", "*"));

			sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));

			sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));

			sqi.addSelectColumn(new Column("ReportDefaultCategory", "*"));

			sqi.addSelectColumn(new Column("CategoryDefinition", "*"));

			sqi.addSelectColumn(new Column("ReportType", "*"));

			sqi.addSelectColumn(new Column("ReportDataSource", "*"));

			// Join type 1 is used throughout, so a report with no optional default rows still
			// yields its ReportDefinition row.
			sqi.addJoin(new Join("ReportDefinition", "ReportDefaultCategory", new String[]

					{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));

			sqi.addJoin(new Join("ReportDefinition", "CategoryDefinition", new Criteria(new Column("ReportDefaultCategory", "CATEGORYID"),

					new Column("CategoryDefinition", "CATEGORYID"), QueryConstants.EQUAL),Join.LEFT_JOIN));

			sqi.addJoin(new Join("ReportDefinition", "ReportDefaultBV", new String[]

					{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));

			sqi.addJoin(new Join("ReportDefinition", "ReportDefaultRange", new String[]

					{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));

			sqi.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[]

					{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));

			sqi.addJoin(new Join("ReportDefinition", "ReportType", new String[]

					{"TYPE"},new String[]{"ID"}, Join.LEFT_JOIN));

			sqi.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[]

					{"DATASOURCE"},new String[]{"ID"}, Join.LEFT_JOIN));

			sqi.setCriteria(new Criteria(new Column("ReportDefinition", "ID"), reportID, QueryConstants.EQUAL));

			DataObject repDO = DataAccess.get(sqi);

			defRow = repDO.getRow("ReportDefinition");

			// An unknown ID throws DataNotFoundException. Any other failure is also wrapped into
			// one below.
			if(defRow == null)

				throw new DataNotFoundException();

			Row tempRow = repDO.getRow("ReportDefaultCategory", defRow);

			Row repDataSourceRow=repDO.getRow("ReportDataSource",defRow);

			if(repDataSourceRow != null){

				String repDataSource=(String)repDataSourceRow.get("CLASSNAME");

				if(repDataSource != null){
					repProps.setProperty("ReportDataSource",repDataSource);
				}
			}

			repProps.put("ReportName", defRow.get("NAME"));

			if((tempRow = repDO.getRow("ReportDefaultTimePeriod", defRow)) != null)

				repProps.setProperty("TimePeriod",this.util.getTimeListDisplayValue(tempRow.get("TIMEPERIOD").toString()));

			// The range is applied only when the report is flagged RANGEBASED and has a default
			// range row. RANGETYPE 0 maps to "All", 1 to "Only Top" and any other value to "Only
			// Bottom". RangeValue holds that localized label, not a count.
			if(((Boolean)defRow.get("RANGEBASED")).booleanValue() && (tempRow = repDO.getRow("ReportDefaultRange", defRow)) != null)

			{

				int type = Integer.parseInt(tempRow.get("RANGETYPE").toString());

				String rangeVal = (type == 0) ? NmsUtil.GetString("All") : ((type == 1) ? NmsUtil.GetString("Only Top") : NmsUtil.GetString("Only Bottom"));

				repProps.setProperty("RangeType", tempRow.get("RANGETYPE").toString());

				repProps.setProperty("RangeValue", rangeVal);



			}
			return repProps;

		}

		catch (Exception dae)

		{

			throw new DataNotFoundException(dae);

		}

	}

  public void getAuditReportFilters(APIRequestParams params ,HttpServletRequest request,HttpServletResponse response)throws Exception{
    OpManagerAPICache apicache = (OpManagerAPICache)( ITOMCacheUtil.getInstance().get(
				"userIdcache",
				 APIUtil.getInstance().getUserId()));	
		if(!(FrameworkUtil.isOPM || FrameworkUtil.isOPMPLUS) || !ITOMAAAUtil.isCustomRole(apicache.getUserRole()
				.get(0)) || !ITOMAAAUtil.checkUserPermission("reportsRead")
				|| (request.getParameter("deviceSnapshotType") != null && request.getParameter("deviceName") != null)){
			long userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
			if(FrameworkUtil.isNetFlow && !ITOMAAAUtil.checkUserPermission(Long.valueOf(userID), "adminAccess")){
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
			String userId = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
			if(NmsUtil.isFWA){
				if(!ITOMAAAUtil.checkUserPermission(Long.parseLong(userId), "adminAccess")){
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
				}
			}
			if ((!FrameworkUtil.isNetFlow && !NmsUtil.isFWA)	|| (request.getParameter("deviceName") == null && request.getParameter("deviceSnapshotType") == null))
			{
				String deviceName = request.getParameter("deviceName");
				request.getParameter("deviceSnapshotType");
				List<String> productFilters = new ArrayList<String>();
				List<String> moduleFilters = new ArrayList<String>();
				if(deviceName != null){
					OpManagerObject obj = util.getMO(deviceName);
					if(obj != null){
						if(NmsUtil.isOPMPLUS){
							Set<Integer> enabledModuleIds = OpManagerServerUtil.getEnabledModuleIds(APIUtil.getInstance().getUserId());
							if(!enabledModuleIds.contains(1))
							{
								params.resp.sendResponse(response, getResponseData(params.resp, 5050));
								return;
							}					
						}
						if(((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && UserUtil.getInstance().isCustomerLogin(APIUtil.getInstance().getUserId())) && (obj.getMoID() != -1 && !APIDBUtil.getInstance().isAuthorisedUsingID(String.valueOf(obj.getMoID()),"moid"))){
							params.resp.sendResponse(response, getResponseData(params.resp, 5050));
							return;
						}
					}
					else{
						params.resp.sendResponse(response, getResponseData(params.resp, 5050));
						return;
					}
					Properties moProps = obj.getProperties();
					String parentCategory = dbUtil.getParentCategory(moProps.getProperty("category"));
					parentCategory = parentCategory != null ? parentCategory : moProps.getProperty("category");
					String vendor = OIDDataUtil.getInstance().getVendorName(deviceName);
					moduleFilters.add("notification");
					moduleFilters.add("alarms");
					if(OpManagerUtil.getInstance().isWinServer() && "Microsoft".equalsIgnoreCase(vendor)){
						moduleFilters.add("eventlog");	
						moduleFilters.add("filefoldertemplate");
						moduleFilters.add("windowsservice");
					}
					if(!AuditUtil.getInstance().getFilterCategories().contains(parentCategory)){
						moduleFilters.add("processtemplate");
					}
					productFilters.add("opmanager");

					if(NmsUtil.isNetFlow || AuditUtil.getInstance().getNetworkCategories().contains(parentCategory)){
						moduleFilters.add("nfa");
						productFilters.add("nfa");
					}
					if(AuditUtil.getInstance().getNetworkCategories().contains(parentCategory)){
						moduleFilters.add("ncm");
						productFilters.add("ncm");
					}
				}
				else{
					Map<String, List<String>> productAndModuleFilters = AuditUtil.getInstance().getProductAndModuleFilters();
					productFilters = productAndModuleFilters.get("productFilters");
					moduleFilters = productAndModuleFilters.get("moduleFilters");	
				}
				HashMap filterOptions= new HashMap();
				OpManagerLogger.printLog(1, "getAuditReportFilters() productFilters :: "+ productFilters + " : moduleFilters : "+moduleFilters);
				filterOptions.put("modulesList",AuditUtil.getInstance().getModulesGroupsAndValues(productFilters,moduleFilters));
				filterOptions.put("timeList",AuditUtil.getInstance().getTimeListValues());
				params.resp.sendResponse(response, util.mapToJSON(filterOptions));
			}
			else{
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			}
		}
		else{
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		}

	}

	public void getAuditReport(APIRequestParams params ,HttpServletRequest request,HttpServletResponse response) throws Exception {

		try {
			Map repProp = new LinkedHashMap();
			String devicesMOID = request.getParameter("devicesMOID");
			String startIndex = request.getParameter("fromIndex");
			String endIndex = request.getParameter("toIndex");
			String viewLength = request.getParameter("viewLength");
			request.getParameter("pageNumber");
			String[] modulesArr = null;

			repProp.put("fromIndex", startIndex);
			repProp.put("toIndex", endIndex);
			String modules = request.getParameter("modules");

			if (modules != null && !"".equals(modules)) {
				modulesArr = modules.split(",");
			}
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH");

			long start = 0;
			long end = 0;
			String startDate = request.getParameter("startDate"); 
			String endDate = request.getParameter("endDate");
			if (startDate == null || endDate == null || startDate.trim().equals("") || endDate.trim().equals("")) {
				end = System.currentTimeMillis();
				Date dt = new Date();
				dt.setHours(0);
				dt.setMinutes(0);
				dt.setSeconds(0);
				start = dt.getTime();
				startDate = df1.format(dt.getTime());
				endDate = startDate;
			} else {
				start = df1.parse(startDate).getTime();
				end = df1.parse(endDate).getTime();
			}
			repProp.put("fromDate", ReportUtil.getInstance().formatDefaultTime(start));
			repProp.put("toDate", ReportUtil.getInstance().formatDefaultTime(end));

			Long userID = Long.parseLong((String)request.getSession().getAttribute("userId"));
			String userName = (String)request.getSession().getAttribute("userName");
			AuditUtil au = AuditUtil.getInstance();
			boolean isMSSql = PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL");
			ArrayList psSetValues = new ArrayList();
			ArrayList<Integer> psSetValueTypes = new ArrayList<Integer>();
			String auditQryTemplate = au.getAuditQueryTemplate(start, end, modulesArr, devicesMOID, startIndex, endIndex, viewLength, isMSSql, psSetValues,psSetValueTypes);
			String completeQuery = au.getCompleteQuery(auditQryTemplate, start, end, startIndex, endIndex, viewLength, isMSSql, true, psSetValues, psSetValueTypes);
			boolean isCustomerLogin = Boolean.FALSE;
			if(UserUtil.getInstance().isCustomerLogin(userID)){
				completeQuery = au.getCompleteQuery(auditQryTemplate, start, end, startIndex, endIndex, viewLength, isMSSql, true, userName, psSetValues, psSetValueTypes);
				isCustomerLogin = Boolean.TRUE;
			}	

			if(completeQuery == null){
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.nodataavailable")));	
				return;
			}
			repProp.put("auditDataCount",new Long(au.getAuditDataCount(completeQuery, psSetValues, psSetValueTypes)));
			String auditDataQuery = "";
			if(isCustomerLogin){
				auditDataQuery = au.getCompleteQuery(auditQryTemplate, start, end, startIndex, endIndex, viewLength, isMSSql, false, userName, psSetValues, psSetValueTypes);
			}
			else{
				auditDataQuery = au.getCompleteQuery(auditQryTemplate, start, end, startIndex, endIndex, viewLength, isMSSql, false, psSetValues, psSetValueTypes);
			}
			List auditData = au.getAuditData(auditDataQuery, psSetValues, psSetValueTypes);
			if(auditData.isEmpty()){
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.nodataavailable")));
				return;	
			}
			repProp.put("auditData",au.getAuditData(auditDataQuery, psSetValues, psSetValueTypes));
			params.resp.sendResponse(response, util.mapToJSON(repProp));
		} 
		catch (Exception e) {
			e.printStackTrace();			
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.exceptionmsg")));
		}
	}

	public void getNPCriteria(APIRequestParams params ,HttpServletRequest request,HttpServletResponse response) throws Exception {
		String criteriaID = request.getParameter("criteriaID");
		if(criteriaID == null && !UserUtil.getInstance().isAdminUser()) {
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		String pName = request.getParameter("profileName");
		Map criteriaMap = getCriteria(criteriaID,pName);
		params.resp.sendResponse(response, util.mapToJSON(criteriaMap));
	}

	public Map getCriteria(String criteriaID,String pName){
		Set criteriaList=null;
		//Map to Maintain Agent Criteria combination.
		HashMap deviceMap = new HashMap();
		try {
			SelectQueryImpl  sqi = new SelectQueryImpl(new Table("ProfileAssociation"));
			sqi.addSelectColumn(new Column("ProfileAssociation", "*"));
			sqi.addSelectColumn(new Column("NotificationProfile", "*")); 
			sqi.addSelectColumn(new Column("ProfileCriteria", "*"));
			Criteria selCrit = new Criteria(new Column("ProfileAssociation", "PROFILEID"), new Column("NotificationProfile", "PROFILEID"), QueryConstants.EQUAL);
			sqi.addJoin(new Join("ProfileAssociation", "NotificationProfile", selCrit, Join.INNER_JOIN));
			Criteria selCrit2 = new Criteria(new Column("ProfileAssociation", "CRITERIAID"), new Column("ProfileCriteria", "CRITERIAID"), QueryConstants.EQUAL);
			sqi.addJoin(new Join("ProfileAssociation", "ProfileCriteria", selCrit2, Join.INNER_JOIN));

			Criteria devCrit=new Criteria(new Column("NotificationProfile","PROFILENAME"),pName,QueryConstants.EQUAL,false);
			if(criteriaID!=null)
			{
				devCrit=devCrit.and(new Column("ProfileAssociation","CRITERIAID"), Long.parseLong(criteriaID),QueryConstants.EQUAL);
			}
			else
			{
				devCrit=devCrit.and(new Column("ProfileCriteria","CRITERIANAME"), new String[]{"GLOBAL_URL","GLOBAL_NETWORKPATH","DEVICE_IPSLA"},QueryConstants.NOT_IN);
			}
			sqi.setCriteria(devCrit);
			DataObject dObj = DataAccess.get(sqi);
			String deviceName = null;
			String profileName = null;
			OpManagerLogger.printLog(4, "Getting Criteria in ViewAssociation :: "+RelationalAPI.getInstance().getSelectSQL(sqi));
			Map<String,String> critMsgMap = NotificationUtil.getCriteriaMap();
			Iterator iterator = dObj.getRows("ProfileAssociation");
			while (iterator.hasNext()) { //Multiple agents are possible in profile Association
				Row profileRow = dObj.getRow("ProfileAssociation", (Row) iterator.next());
				Row notifyRow = dObj.getRow("NotificationProfile", profileRow);
				Row critRow = dObj.getRow("ProfileCriteria", profileRow);
				criteriaList= new HashSet();
				deviceName = (String) profileRow.get("AGENT");
				profileName = (String) notifyRow.get("PROFILENAME");
				List columnList = critRow.getColumns();
				Iterator itr = columnList.iterator();
				String critMsg = null;
				while (itr.hasNext()) {
					String columnName = (String) itr.next();
					if(APIUtil.getInstance().isNPCriteriaRestrictedForStdEdition(columnName)  || columnName.equals("CRITERIADESCRIPTION")){
						continue;
					}
					String columnValue = critRow.get(columnName).toString();
					if (!"no".equalsIgnoreCase(columnValue)) {
						critMsg = NmsUtil.GetString(critMsgMap.get(columnName));
						if(critMsg == null){
							continue;
						}
						if (columnName.equals("STATUSPOLL")) {
							Map devicePollingMap = StatusPollUtil.getDevicePollingConfigurations();
							String statuspollval ="";
							if(columnValue.contains("1")){
								statuspollval += devicePollingMap.get("attentionPollCount")+",";
							}
							if(columnValue.contains("2")){
								statuspollval += devicePollingMap.get("troublePollCount")+",";
							}
							if(columnValue.contains("3")){
								statuspollval += devicePollingMap.get("criticalPollCount")+",";
							}
							critMsg=critMsg+" "+statuspollval.substring(0, statuspollval.length() - 1)+" ";
							critMsg=critMsg+NmsUtil.GetString("webclient.admin.notification.criteria.poll");
						}
						criteriaList.add(new String[]{critMsg});
					}
				}
				deviceMap.put(deviceName+":"+profileName, criteriaList);
				deviceMap.put("criteriaId",critRow.get("CRITERIAID"));
				deviceMap.put("profileId",notifyRow.get("PROFILEID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceMap;
	}		
	
	public void createAdvancedReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String repName = request.getParameter("repName");
		
		if(repName == null) {
			params.resp.prop.put("params", "repName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		
		Matcher matcher = namePattern.matcher(repName);
        if (matcher.find()) {
        	params.resp.sendResponse(response, 
        			new JSONObject().put("error", new JSONObject().put("message",
        					NmsUtil.GetString("webclient.reports.Reportname"))).toString());
        	return;
        }
        
    	Boolean isEdit = Boolean.parseBoolean(request.getParameter("isEdit"));
    	if(!isEdit && isReportPresent(repName)) {
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.name.exists")));
    		return;
		}
    	
        String description = request.getParameter("description");
        String moduleId = request.getParameter("moduleId");
        String reportFormat = request.getParameter("reportFormat");
        
        String selectedColumns = request.getParameter("selectedColumns");
        
        String criteria = request.getParameter("filtersData");
        String groupBy = request.getParameter("groupBy");
        String headerSequence = request.getParameter("headerSequence");
        
        String reportIdtoEdit = request.getParameter("reportID");
        
        if(moduleId == null || moduleId.trim().isEmpty()) {
			params.resp.prop.put("params", "moduleId");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
        if(selectedColumns == null || selectedColumns.trim().isEmpty()) {
			params.resp.prop.put("params", "selectedColumns");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
        if(headerSequence == null || headerSequence.trim().equals("")) {
			params.resp.prop.put("params", "headerSequence");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
        
    	long userID = APIUtil.getInstance().getUserId();
        
        // Module "7" needs the APM check to pass for the current user, otherwise error 5050 is
        // returned. The same module value later stores the name as the APM report name.
        if("7".equals(moduleId) && !ReportDataUtil.getInstance().checkAPMStatusForReports(userID)) {
        	params.resp.sendResponse(response, getResponseData(params.resp, 5050));
        	return;
        }
        
        // The edit path skips the duplicate-name check above, so an edit may keep its current
        // name. It updates through saveEditedAdvancedReport and never builds the rows that the
        // create path writes.
        if(isEdit) { // editing flow
        	// In lite-mode central, an edit is refused while the report has an on-demand cache
        	// entry. The message says whether it came from the UI or from a schedule, where
        	// generation type 3 means schedule.
        	if(EEFrameworkUtil.isLiteModeCentral()) {
        		// This runs before the reportID emptiness check below, so a missing or non-numeric
        		// reportID here throws NumberFormatException rather than returning error 5003.
        		OnDemandReportsCache reportCache = OnDemandReportUtil.getInstance().getReportCache(Long.parseLong(reportIdtoEdit));
				if(reportCache != null) {
					String via = "UI";
					if(reportCache.getGenerationType() == 3) {
						via = "schedule";
					}
					Map error = new HashMap();
					Map errorMessage = new HashMap();
					errorMessage.put("message",MessageFormat.format(NmsUtil.GetString("opmanager.advreports.reportEditRestricted"),via));
					error.put("error", errorMessage);
					params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(error));
					return;
				}
        	}
        	if(reportIdtoEdit == null || reportIdtoEdit.trim().equals("")) {
    			params.resp.prop.put("params", "reportID");
    			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    			return;
            }
        	CustomReportUtil.getInstance().saveEditedAdvancedReport(reportIdtoEdit, repName, description,
        			moduleId, selectedColumns, criteria, groupBy, headerSequence, reportFormat);
        	JSONObject dobj = new JSONObject();
        	dobj.put("ID", reportIdtoEdit);
        	dobj.put("message", NmsUtil.GetString("opm.advreports.editsuccess"));
        	JSONObject obj = new JSONObject();
        	obj.put("result",dobj);
        	Map auditOperations = OpManagerServerUtil.auditOperations;
    		AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.advreports.edited"),
    				MessageFormat.format(NmsUtil.GetString("opm.audit.advreports.edited"), request.getParameter("repName"),reportIdtoEdit), 3, null);
        	// The response is sent before the lite-mode log entry is written, so a failure while
        	// logging cannot change the success reply the client already got.
        	params.resp.sendResponse(response, obj.toString());
        	if(EEFrameworkUtil.isLiteModeCentral()) {
        		ReportsLogHandler.getInstance().addLogEntry(Long.parseLong(reportIdtoEdit), CustomReportUtil.advReportType, MessageFormat.format(NmsUtil.GetString("opm.audit.advreports.edited"), request.getParameter("repName"),reportIdtoEdit), "INFO");
        	}
        	return;
        } else {
        	
			Long repType = CustomReportUtil.advReportType;
			Long originalID = CustomReportUtil.customreportID;
	        DataObject toWrite = new WritableDataObject();
	        
	        Long repWidgetId = null;
			// If the widget ID lookup throws, the error is only printed and repWidgetId stays
			// null. The rows are still built with a null ID, and repWidgetId.toString() in the
			// audit call further down would then throw.
			try {
				repWidgetId = getReportWidgetID();
			} catch (DataAccessException dae) {
				dae.printStackTrace();
			}
			
	        Row defRow = new Row("ReportDefinition");
	        defRow.set("ID", repWidgetId);
	        defRow.set("NAME", repName);
	        defRow.set("DESCRIPTION", description);
	        defRow.set("TYPE", repType);
	        defRow.set("DATASOURCE", originalID);
	        defRow.set("TIMEBASED", Boolean.valueOf(true));
	        defRow.set("RANGEBASED", Boolean.valueOf(true));
	        toWrite.addRow(defRow);
	        
	        // The ID is read back from the row instead of reusing repWidgetId, so every child row
	        // below carries the same key the definition row holds.
	        Object id = defRow.get("ID");
	     	        
		    Row customRow = new Row("CustomReport");
	        customRow.set("ID", id);
	        toWrite.addRow(customRow);
	        
	        // selectedColumns, groupBy-independent moduleId and headerSequence were already
	        // checked as non-null above, so those guards always pass. Only criteria and groupBy
	        // can really be absent, and then their rows are left out.
	        if(selectedColumns != null) {
	        	Row selectedColumnsRow = new Row("AddnlReportParams");
	        	selectedColumnsRow.set("ID", id);
	        	selectedColumnsRow.set("KEYCOLUMN", "selectedColumns");
	        	selectedColumnsRow.set("VALUECOLUMN", selectedColumns);
	        	toWrite.addRow(selectedColumnsRow);
	        }
	        
	        if(criteria != null) {
	        	Row criteriaRow = new Row("AddnlReportParams");
	        	criteriaRow.set("ID", id);
	        	criteriaRow.set("KEYCOLUMN", "criteria");
	        	criteriaRow.set("VALUECOLUMN", criteria);
	        	toWrite.addRow(criteriaRow);
	        }
	        
	        if(groupBy != null) {
	        	Row groupByRow = new Row("AddnlReportParams");
	        	groupByRow.set("ID", id);
	        	groupByRow.set("KEYCOLUMN", "groupBy");
	        	groupByRow.set("VALUECOLUMN", groupBy);
	        	toWrite.addRow(groupByRow);
	        }
	        
	        if(moduleId != null) {
	        	Row moduleIdRow = new Row("AddnlReportParams");
	        	moduleIdRow.set("ID", id);
	        	moduleIdRow.set("KEYCOLUMN", "moduleId");
	        	moduleIdRow.set("VALUECOLUMN", moduleId);
	        	toWrite.addRow(moduleIdRow);
	        }
	        
	        if(headerSequence != null) {
	        	Row moduleIdRow = new Row("AddnlReportParams");
	        	moduleIdRow.set("ID", id);
	        	moduleIdRow.set("KEYCOLUMN", "headerSequence");
	        	moduleIdRow.set("VALUECOLUMN", headerSequence);
	        	toWrite.addRow(moduleIdRow);
	        }
	        
	        // reportFormat is stored only in lite-mode central. Elsewhere it is accepted but
	        // dropped.
	        if(reportFormat!=null && EEFrameworkUtil.isLiteModeCentral()){
	        	Row reportFormatRow = new Row("AddnlReportParams");
	        	reportFormatRow .set("ID", id);
	        	reportFormatRow .set("KEYCOLUMN", "reportFormat");
	        	reportFormatRow .set("VALUECOLUMN", reportFormat);
	        	toWrite.addRow(reportFormatRow);
	        }
	        
	        // The definition, the CustomReport row and all parameter rows are added together in
	        // one DataAccess.add call. The cache and the audit are updated only after that call
	        // returns.
	        DataObject dObj = DataAccess.add(toWrite);
	        // The cache category string must match the reportType that getCustomReportData
	        // compares against, "Advanced Reports", so that API can turn these reports away.
	        ReportsDataHelper.addReportIdInCache(repWidgetId, repName, ReportConstants.ADVANCED_REPORT_TYPE);
	        if ("7".equals(moduleId)) {
	        	ReportsDataStore.getInstance().setApmReportName(repName);
	        } else if("5".equals(moduleId)){
	        	ReportsDataStore.getInstance().setSpecialAdvancedReport(repName);
	        }
	        Map auditOperations = OpManagerServerUtil.auditOperations;
	        AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.reports.created"), MessageFormat.format(NmsUtil.GetString("opm.audit.reports.created"), request.getParameter("repName"),repWidgetId.toString()), 3, null);
	        params.resp.sendResponse(response, getSuccessResponse(dObj));
        }
        
	}
	
	/**
	 * Creates a time-based custom report. It is refused outright when the webkit component is
	 * missing.
	 */
	public void createCustomReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!CustomReportUtil.webkitExistence){			
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
    		return;
		}
		
        String deviceList = request.getParameter("deviceList");
        String monitorList = request.getParameter("monitorList");
        String timePeriod = request.getParameter("timePeriod");
        String repName = request.getParameter("repName");
        String description = request.getParameter("description");
        String timeWindow = request.getParameter("timeWindow");
        String tableview = request.getParameter("tableview");
        String tabletype = request.getParameter("tabletype");
        String view = request.getParameter("view");
        String combinedTable = request.getParameter("combinedTable");
        
        String startHour = request.getParameter("startHour");
        String endHour = request.getParameter("endHour");
        String startTime  = request.getParameter("startDate");
        String endTime = request.getParameter("endDate");
        String type = request.getParameter("type");
        String graphType = request.getParameter("graphType");
        String graphReportType = request.getParameter("graphReportType");
        
        if(repName == null) {
			params.resp.prop.put("params", "repName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
        Matcher matcher = namePattern.matcher(repName);
        if (matcher.find()) {
        	params.resp.sendResponse(response, 
        			new JSONObject().put("error", new JSONObject().put("message",
        					NmsUtil.GetString("webclient.reports.Reportname"))).toString());
        	return;
        }
        
        // Unlike the advanced flow, there is no edit mode here, so any existing name is always
        // rejected.
        if (isReportPresent(repName)) {
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.name.exists")));
    		return;
		}
        if(type == null) {
			params.resp.prop.put("params", "type");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
        // Missing repName or type gives 5003, while blank list or time fields give 5009. Clients
        // may tell the two cases apart by these codes.
        if(deviceList == null || deviceList.trim().equals("")) {
			params.resp.prop.put("params", "deviceList");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));	
			return;
        }
        if(monitorList == null || monitorList.trim().equals("")) {
			params.resp.prop.put("params", "monitorList");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
        }
        if(timePeriod == null || timePeriod.trim().equals("")) {
			params.resp.prop.put("params", "timePeriod");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
        }
        if(timeWindow == null || timeWindow.trim().equals("")) {
			params.resp.prop.put("params", "timeWindow");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
        }
        
    	Long repType = CustomReportUtil.reportType;
    	Long originalID = CustomReportUtil.customreportID;
        DataObject toWrite = new WritableDataObject();
        
        Long repWidgetId = null;
		try {
			repWidgetId = getReportWidgetID();
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		
        Row defRow = new Row("ReportDefinition");
        defRow.set("ID", repWidgetId);
        defRow.set("NAME", repName);
        defRow.set("DESCRIPTION", description);
        defRow.set("TYPE", repType);
        defRow.set("DATASOURCE", originalID);
        defRow.set("TIMEBASED", Boolean.valueOf(true));
        defRow.set("RANGEBASED", Boolean.valueOf(true));
        toWrite.addRow(defRow);
        
        Object id = defRow.get("ID");
     	        
	    Row customRow = new Row("CustomReport");
        customRow.set("ID", id);
        toWrite.addRow(customRow);
        
        Row devRow = new Row("AddnlReportParams");
        devRow.set("ID", id);
        devRow.set("KEYCOLUMN", "deviceList");
        devRow.set("VALUECOLUMN", deviceList);
        toWrite.addRow(devRow);
           
        if(graphType!=null){
        	Row graphtyperow =  new Row("AddnlReportParams");
            graphtyperow.set("ID",id);
            graphtyperow.set("KEYCOLUMN","graphType");
            graphtyperow.set("VALUECOLUMN", graphType);
        	toWrite.addRow(graphtyperow);
        }
        
        if(graphReportType!=null && !graphReportType.isEmpty()){
        	Row graphReportTyperow =  new Row("AddnlReportParams");
        	graphReportTyperow.set("ID",id);
        	graphReportTyperow.set("KEYCOLUMN","graphReportType");
        	graphReportTyperow.set("VALUECOLUMN", graphReportType);
        	toWrite.addRow(graphReportTyperow);
        }
        
        Row typeofreport=new Row("AddnlReportParams");
        typeofreport.set("ID",id);
        typeofreport.set("KEYCOLUMN", "ReportCategory");
        typeofreport.set("VALUECOLUMN",type);
        toWrite.addRow(typeofreport);
        
        Row monRow = new Row("AddnlReportParams");
        monRow.set("ID", id);
        monRow.set("KEYCOLUMN", "monitorList");
        monRow.set("VALUECOLUMN", monitorList);
        toWrite.addRow(monRow);
        
        
        if(tableview!=null) {
        	Row tableviewRow = new Row("AddnlReportParams");
        	tableviewRow.set("ID", id);
        	tableviewRow.set("KEYCOLUMN", "tableview");
        	tableviewRow.set("VALUECOLUMN", tableview);
        	toWrite.addRow(tableviewRow);
        }
        
        if(tabletype!=null) {
        	Row tabletyperow = new Row("AddnlReportParams");
        	tabletyperow.set("ID", id);
        	tabletyperow.set("KEYCOLUMN", "tableType");
        	tabletyperow.set("VALUECOLUMN", tabletype);
        	toWrite.addRow(tabletyperow);
        }

        // The view row is always written, even when view is null, so the stored parameter can hold
        // a null value.
        Row viewRow = new Row("AddnlReportParams");
		viewRow.set("ID", id);
		viewRow.set("KEYCOLUMN", "view");
		viewRow.set("VALUECOLUMN", view);
		toWrite.addRow(viewRow);
        
		if (combinedTable != null) {
			Row comRow = new Row("AddnlReportParams");
			comRow.set("ID", id);
			comRow.set("KEYCOLUMN", "combinedTable");
			comRow.set("VALUECOLUMN", combinedTable);
			toWrite.addRow(comRow);
		}
        
        // The four start and end rows are stored only for the "custom" period, and their values
        // may be null. timePeriod cannot be null here because it was checked above.
        if(timePeriod.equals("custom")){
        	Row startRow = new Row("AddnlReportParams");
        	startRow.set("ID", id);
        	startRow.set("KEYCOLUMN","startHour");
        	startRow.set("VALUECOLUMN",startHour);
        	toWrite.addRow(startRow);
        	
        	Row endRow = new Row("AddnlReportParams");
        	endRow.set("ID", id);
        	endRow.set("KEYCOLUMN","endHour");
        	endRow.set("VALUECOLUMN",endHour);
        	toWrite.addRow(endRow);
        	
        	Row starttimeRow = new Row("AddnlReportParams");
        	starttimeRow.set("ID", id);
        	starttimeRow.set("KEYCOLUMN","startTime");
        	starttimeRow.set("VALUECOLUMN",startTime);
        	toWrite.addRow(starttimeRow);
        	
        	Row endTimeRow = new Row("AddnlReportParams");
        	endTimeRow.set("ID", id);
        	endTimeRow.set("KEYCOLUMN","endTime");
        	endTimeRow.set("VALUECOLUMN",endTime);
        	toWrite.addRow(endTimeRow);
        }
        
        // The default time period goes to its own table, keyed by REPORTID rather than ID.
        Row timeRow = new Row("ReportDefaultTimePeriod");
        timeRow.set("REPORTID", id);
        timeRow.set("TIMEPERIOD", timePeriod);
        timeRow.set("TIMEWINDOW", timeWindow);
        toWrite.addRow(timeRow);
        
        DataObject dObj = DataAccess.add(toWrite);
        ReportsDataHelper.addReportIdInCache(repWidgetId, repName, ReportConstants.INTEGRATED_REPORT_TYPE);
        Map auditOperations = OpManagerServerUtil.auditOperations;
        AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.reports.created"), MessageFormat.format(NmsUtil.GetString("opm.audit.reports.created"), repName,repWidgetId.toString()), 3, null);
        params.resp.sendResponse(response, getSuccessResponse(dObj));
	}
	
	/**
	 * Returns the created report's ID read from the added DataObject. If building the JSON fails,
	 * the exception is printed and an empty string is sent as the response body.
	 */
	private String getSuccessResponse(DataObject dObj) {
		JSONObject json = new JSONObject();
		try {
			json.put("message", NmsUtil.GetString("webclient.reports.create.success"));
			json.put("ID", dObj.getFirstValue("ReportDefinition", "ID"));
			return new JSONObject().put("result", json).toString();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public void getCustomReportData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String repID = request.getParameter("reportID");
		if(repID == null) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
		// The number check runs only after the null check, so Long.parseLong below always gets a
		// numeric string. Values that overflow a long depend on what util.isNumber accepts.
		if("".equals(repID) || !util.isNumber(repID)) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		
		// In lite-mode central, only report types in distributeConsoleReportTypes are served. When
		// no type name is found for the ID, the request falls through and is still served.
		if(EEFrameworkUtil.isLiteModeCentral()) {
			String reportType = ReportUtil.getReportTypeNameById(Long.parseLong(repID));
			if(reportType != null) {
				if(!ReportUtil.distributeConsoleReportTypes.contains(reportType)){
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
				}
			}
		}
		
		// The cached ReportData is dereferenced without a null check, so an ID missing from the
		// cache throws here.
		ReportData reportDataFromCache = ReportDataUtil.getInstance().getReportDataFromCache(Long.parseLong(repID));
        if (reportDataFromCache.reportType.equals(ReportConstants.ADVANCED_REPORT_TYPE)) {
        	Map responseData = new HashMap();
        	responseData.put("Error Message", "Advanced Reports cannot be accessed from this API. Please use getAdvancedReportData API");
        	params.resp.sendResponse(response,util.mapToJSON(responseData));
        	return;
        }
		String userName = null;
		userName = APIUtil.getInstance().getUserName();
			
		Object reportData = CustomReportUtil.getInstance().getdata(repID, userName, request);
			
		params.resp.sendResponse(response,util.mapToJSON((Map) reportData));
	}

    public void getAdvancedReportData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Map advReportData=new HashMap();
        Properties paginationProps = null;
        boolean getOnlyColumnDetails="true".equalsIgnoreCase(request.getParameter("getColumnDetails"));
        CustomReportParams cusParams=new CustomReportParams();
        // reportID must be a decimal number; Long.parseLong throws NumberFormatException when it
        // is missing or not numeric, before any response is sent.
        DataObject obj= CustomReportUtil.getInstance().getCustomReportDetails(Long.parseLong(request.getParameter("reportID")));
                
        CustomReportUtil.getInstance().getcustomReportParams(cusParams,obj);

        // In lite-mode central, pagination and the module "7" branch are both skipped, so
        // paginationProps stays null and the local report builder gets every row.
        if(!EEFrameworkUtil.isLiteModeCentral()){
            // When only column details are asked for, no paging parameters are needed, and
            // paginationProps stays null for the call at the end.
            if (!getOnlyColumnDetails) {

            paginationProps = new Properties();

            String fetchFromRowNumber = request.getParameter("fetchFromRowNumber");
            if (fetchFromRowNumber == null || fetchFromRowNumber.equals("")) {
                advReportData.put("error","fetchFromRowNumber parameter is missing");
                params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(advReportData));
                return;
            }

            String rowsToFetch = request.getParameter("rowsToFetch");
            if (rowsToFetch == null || rowsToFetch.equals("")) {
                advReportData.put("error","rowsToFetch parameter is missing");
                params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(advReportData));
                return;
            }

            paginationProps.put("fetchFromRowNumber", fetchFromRowNumber);
            paginationProps.put("rowsToFetch", rowsToFetch);
        }
            // reports of module "7" are served by the APM add-on
            if("7".equals(cusParams.advancedReportsData.get("moduleId"))){
            // If either APM check fails, the method still returns here and never falls back to the
            // local report data below.
            if (checkAPMCompatibleForReports(params, response, false) && checkAPMStatusForReports(params, response)) {
                StringBuilder paramString = new StringBuilder();
                if (!getOnlyColumnDetails) {
                // paginationProps is only non-null in this branch, which is why the
                // getColumnDetails branch does not read it.
                paramString.append("fetchFromRowNumber=").append(paginationProps.get("fetchFromRowNumber"));
                paramString.append("&rowsToFetch=").append(paginationProps.get("rowsToFetch"));
            } else {
                paramString.append("getColumnDetails=").append(request.getParameter("getColumnDetails"));
            }
                paramString.append("&" + CustomReportUtil.getInstance().advReportDataString(cusParams));
                String apmUserName = OpManagerUtil.getInstance().getUserName(request);
                String jsonString = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.advReportDataApi, paramString.toString(), "POST", apmUserName, "localhost", "APM AdvancedReport");
                String respData = validateAPMResponse(jsonString, params, response, "API : getAdvancedReportData, ReportId: " + request.getParameter("reportID"));
                // An empty string from validateAPMResponse means nothing is sent from this method.
                if (!respData.isEmpty()) {
                        params.resp.sendResponse(response, respData);
                    }
            return;
        }else{
                return;
            }
        }
        }
        // paginationProps is null when only column details were asked for or in lite-mode central,
        // and holds the two raw strings otherwise.
        Map advancedReportData = CustomReportUtil.getInstance().getAdvancedReportData(cusParams, paginationProps, getOnlyColumnDetails, request);
        params.resp.sendResponse(response, util.mapToJSON(advancedReportData));
    }
    
    public void getExportData(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception{
        // Export is refused outright when the webkit renderer is not present.
        if(!CustomReportUtil.webkitExistence){     
            params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
            return;
        }
        Map auditOperations=OpManagerServerUtil.auditOperations;
        CustomReportParams cusparams = new CustomReportParams();
        String repID=request.getParameter("reportID");
        cusparams.reportName=request.getParameter("repName");
        cusparams.timePeriod=request.getParameter("timePeriod");
        cusparams.timeToDisplay=request.getParameter("timeToDisplay");
        cusparams.timeWindow=request.getParameter("timeWindow");
        cusparams.endHour=request.getParameter("endHour");
        cusparams.endTime=request.getParameter("endDate");
        cusparams.reportCategory=request.getParameter("reportCategory");
        cusparams.tableview=request.getParameter("tableView");
        cusparams.startHour=request.getParameter("startHour");
        cusparams.startTime=request.getParameter("startDate");
        cusparams.tableType=request.getParameter("tableType");
        cusparams.view=request.getParameter("view");
        // Any view other than "graph" or "table", including null, leaves moduleTypeForExport
        // unset.
        if("graph".equals(cusparams.view)){
            cusparams.moduleTypeForExport="2";
        }else if("table".equals(cusparams.view)){
            cusparams.moduleTypeForExport="3";
        }
        cusparams.monitorList=request.getParameter("monitorList");
        cusparams.devicelist=request.getParameter("deviceList");
        cusparams.tabletypetoView=request.getParameter("tabletypetoView");
        cusparams.combinedTable=request.getParameter("combinedTable");
        cusparams.graphType=request.getParameter("graphType");
        String graphReportType = request.getParameter("graphReportType");
        if (graphReportType != null) {
            cusparams.graphReportType = graphReportType;
        }
        String exportType=request.getParameter("exportType");
        String intfNames="";
        // Each device entry is turned into its display name and followed by a comma, so "a,b"
        // becomes "A,B," with a trailing comma. The list is only built for the "Interface"
        // category; other categories audit with an empty string.
        if("Interface".equals(cusparams.reportCategory) && cusparams.devicelist!=null){
            for (String nameOfTheMO : cusparams.devicelist.split(",")) {
                intfNames =  intfNames + OpManagerDBUtil.getInstance().getDisplayName(nameOfTheMO)+ ",";
            }
        }
        // With no reportID, the report is built ad hoc from request parameters. Both deviceList
        // and monitorList must then be non-blank, and a missing one is reported as a missing
        // reportID (5009).
        if(repID == null || repID.trim().equals("")){
            if(cusparams.devicelist == null || cusparams.devicelist.trim().equals("") || cusparams.monitorList == null || cusparams.monitorList.trim().equals("")){
                params.resp.prop.put("params", "reportID");
                params.resp.sendResponse(response, getResponseData(params.resp,5009));
                return;
            }
            ReportParams repParams = CustomReportUtil.getInstance().getReportParams(cusparams);
            if("Interface".equals(cusparams.reportCategory)){
                Map map = new ReportBuilder().getintfData(cusparams);
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map), null, cusparams), response);
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"),MessageFormat.format(cusparams.reportName + " " + NmsUtil.GetString("webclient.audit.report.builder.exportpdf"),cusparams.monitorList,intfNames), 3, null);
            } else if ("customInterface".equals(cusparams.reportCategory) || Arrays.asList(cusparams.monitorList.split(",")).contains("InterfacesAvailability")) {
                List monitorList = Arrays.asList(cusparams.monitorList.split(","));
                // This is a mutable copy because the list from Arrays.asList is fixed-size and
                // remove() on it would throw UnsupportedOperationException.
                List monitorsList = new ArrayList(monitorList);
                List devicesList = Arrays.asList(cusparams.devicelist.split(","));
                List availList = new ArrayList();
                Map intfAvailMap = null;
                Map intfPerfMap = null;
                Map map = new HashMap();
                
                // "All Traffic" is written straight to the response by ReportBuilder, and this
                // path writes no audit entry.
                if(monitorList.contains("All Traffic")){
                    new ReportBuilder().getAllTrafficData(response, cusparams, "true");
                    return;
                }

                // Availability is fetched apart from performance monitors. For example,
                // "InUtil,InterfacesAvailability" gives availList [InterfacesAvailability] and
                // monitorsList [InUtil].
                if (monitorList.contains("InterfacesAvailability")) {
                    availList.add("InterfacesAvailability");
                    monitorsList.remove("InterfacesAvailability");
                }

                // Availability data is only fetched for graphs; in table view it comes through
                // getintfTableData with repParams. view must not be null here.
                if (monitorList.contains("InterfacesAvailability") && cusparams.view.equals("graph")) {
                    intfAvailMap = new HashMap();
                    intfAvailMap = CustomReportUtil.getInstance().getDataFromDB(devicesList, monitorsList, availList, repParams);
                }
                if (cusparams.view.equals("table")) {
                    if (monitorList.contains("InterfacesAvailability")) {
                        intfPerfMap = new ReportBuilder().getintfTableData(cusparams, repParams);
                    } else {
                        intfPerfMap = new ReportBuilder().getintfTableData(cusparams);
                    }
                } else {
                    intfPerfMap = new ReportBuilder().getintfData(cusparams);
                }

                if (intfPerfMap != null) {
                    map.putAll(intfPerfMap);
                }
                // The availability map is merged last, so its entries replace performance entries
                // that share a key.
                if (intfAvailMap != null) {
                    map.putAll(intfAvailMap);
                }

                DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportsApiHandler.java :: " + cusparams.view + " : map : " + map);
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map), null, cusparams), response,"Interface_Report");
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportpdf"), MessageFormat.format(cusparams.reportName + " " + NmsUtil.GetString("webclient.audit.report.builder.exportpdf"), cusparams.monitorList, intfNames), 3, null);
            } else {
                List devicesList = Arrays.asList(cusparams.devicelist.split(","));
                List monitorList = Arrays.asList(cusparams.monitorList.split(","));
                // The three availability-style metrics are split from the rest. For example,
                // "CPU,DevicesAvailability,ResponseTime" gives availList [DevicesAvailability,
                // ResponseTime] and monitorsList [CPU].
                List availList = new ArrayList(); //[DevicesAvailability,Packet_Loss,ResponseTime]
                List monitorsList = new ArrayList(monitorList);
                if( monitorList.contains("DevicesAvailability") ){
                    availList.add("DevicesAvailability");
                    monitorsList.remove("DevicesAvailability");
                }
                if ( monitorList.contains("Packet_Loss") ){
                    availList.add("Packet_Loss");
                    monitorsList.remove("Packet_Loss");
                }
                if ( monitorList.contains("ResponseTime") ){
                    availList.add("ResponseTime");
                    monitorsList.remove("ResponseTime");
                }
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(CustomReportUtil.getInstance().getDataFromDB(devicesList, monitorsList, availList, repParams)),null, cusparams),response);
                // Unlike the interface paths, this audit entry records the raw device list instead
                // of display names and has no report name prefix.
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"),MessageFormat.format(NmsUtil.GetString("webclient.audit.report.builder.exportpdf"),cusparams.monitorList,cusparams.devicelist), 3, null);
            }
            return;
        }   
        // Saved report: its stored settings are loaded. Only timeToDisplay and graphType are taken
        // from the request below.
        CustomReportParams cs=new CustomReportParams();
        DataObject obj=CustomReportUtil.getInstance().getCustomReportDetails(Long.parseLong(repID));
        CustomReportUtil.getInstance().getcustomReportParams(cs, obj);
        Map servletRequestProperties = new HashMap();
        //this is taken care for tabular format
        servletRequestProperties.put("combinedTable", cs.combinedTable);
        servletRequestProperties.put("tabletype", cs.tableType);

        Map timePeriodFilterProperties = new HashMap();
        if (cs.timePeriod != null) {
            timePeriodFilterProperties.put("timePeriod", cs.timePeriod);
            // Start and end values are only carried for a "custom" period, compared without regard
            // to case.
            if (cs.timePeriod.equalsIgnoreCase("custom")){
                timePeriodFilterProperties.put("startTime", cs.startTime);
                timePeriodFilterProperties.put("endTime", cs.endTime);
                timePeriodFilterProperties.put("startHour", cs.startHour);
                timePeriodFilterProperties.put("endHour", cs.endHour);
            }
        }
        if (cs.timeWindow != null){
            timePeriodFilterProperties.put("timeWindow", cs.timeWindow);
        }
        // Device or interface names are only filtered when a user name is known; otherwise the
        // saved list is used as stored.
        if(util.getUserName() != null){
            //keep only the saved devices or interfaces that are still valid
            if(!"Interface".equals(cs.reportCategory)&& !"customInterface".equals(cs.reportCategory)) {
                cs.devicelist = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), cs.devicelist);
            }else{
                cs.devicelist = UserUtil.getInstance().getValidInterfaceNames(cs.devicelist);
            }
        }
       
        // timeToDisplay comes from the request parameter read earlier, not from the saved report.
        cs.timeToDisplay = cusparams.timeToDisplay;
        cs.graphType = request.getParameter("graphType");
        if("Interface".equals(cs.reportCategory)) {
            ReportBuilder rb=new ReportBuilder();
            Map map=rb.getintfData(cs);        
            // XLS is only produced for table view; a graph asked for as xls gets error 5000.
            if("xls".equals(exportType)){            
                if("graph".equals(cs.view)){
                    params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString(" Graph Reports cannot be exported as xls")));
                    return;
                }
                // The flag is true for the interface categories and false for the device report
                // below.
                rb.generateXLS(cs.reportName, map, request, response, true, timePeriodFilterProperties, servletRequestProperties);
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportxls"),MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"),cs.monitorList,intfNames), 3, null);
            }else{
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map),null, cs), response);
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"),MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.report.builder.exportpdf"),cs.monitorList,intfNames), 3, null);
            }
        }else if("customInterface".equals(cs.reportCategory)){
            List monitorList = Arrays.asList(cs.monitorList.split(","));
            List monitorsList = new ArrayList(monitorList); 
            List devicesList = Arrays.asList(cs.devicelist.split(","));
            List availList = new ArrayList();
            ReportParams repParams = CustomReportUtil.getInstance().getReportParams(cs);
            Map intfAvailMap = null;
            Map intfPerfMap = null;
            Map map = new HashMap();
            
            // The null test cannot fail, because Arrays.asList never returns null.
            if(monitorList!=null && monitorList.contains("All Traffic")){
                new ReportBuilder().getAllTrafficData(response, cs, "true");
                return;
            }
            
            if( monitorList.contains("InterfacesAvailability")){
                availList.add("InterfacesAvailability");
                monitorsList.remove("InterfacesAvailability");
            }
            // As in the ad-hoc path, availability is only fetched separately for graphs.
            if(monitorList.contains("InterfacesAvailability") && cs.view.equals("graph") ){  //graph
                intfAvailMap = new HashMap();
                intfAvailMap = CustomReportUtil.getInstance().getDataFromDB(devicesList, monitorsList, availList, repParams); //intfAvailMap appended to data map.
            }
            if(cs.view.equals("table")){ //tabular
                if ( monitorList.contains("InterfacesAvailability")){
                    intfPerfMap=new ReportBuilder().getintfTableData(cs, repParams);
                }else{
                    intfPerfMap=new ReportBuilder().getintfTableData(cs);
                }
            }else{ //graph
                intfPerfMap=new ReportBuilder().getintfData(cs);
            }
            
            if(intfPerfMap != null){
                map.putAll(intfPerfMap);
            }
            if(intfAvailMap != null){
                map.putAll(intfAvailMap);
            }
            
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportsApiHandler.java :: "+cs.view+" : map : "+map);
            
            
            if("xls".equals(exportType)){
                if("graph".equals(cs.view)){
                    params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString(" Graph Reports cannot be exported as xls")));
                    return;
                }
                ReportBuilder rb=new ReportBuilder();
                rb.generateXLS(cs.reportName, map, request, response, true, timePeriodFilterProperties, servletRequestProperties);
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportxls"),MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"),cs.monitorList,intfNames), 3, null);
            }else{
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map), null,cs), response,"Interface_Report");
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"),MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.report.builder.exportpdf"),cs.monitorList,intfNames), 3, null);
            }
        }else{
            List monitorList = Arrays.asList(cs.monitorList.split(","));
            ReportParams repParams = CustomReportUtil.getInstance().getReportParams(cs);
            // Any view other than "graph" is exported as a table using the saved tableType.
            if(!"graph".equals(cs.view)){
                cs.tabletypetoView=cs.tableType;
                cs.moduleTypeForExport="3";
            }else{
                cs.moduleTypeForExport="2";
            }
            List devicesList = Arrays.asList(cs.devicelist.split(","));
            List availList = new ArrayList(); //[DevicesAvailability,Packet_Loss,ResponseTime]
            List monitorsList = new ArrayList(monitorList);
            if( monitorList.contains("DevicesAvailability") ){
                availList.add("DevicesAvailability");
                monitorsList.remove("DevicesAvailability");
            }
            if ( monitorList.contains("Packet_Loss") ){
                availList.add("Packet_Loss");
                monitorsList.remove("Packet_Loss");
            }
            if ( monitorList.contains("ResponseTime") ){
                availList.add("ResponseTime");
                monitorsList.remove("ResponseTime");
            }
            
            Map map=CustomReportUtil.getInstance().getDataFromDB(devicesList, monitorsList, availList, repParams);
            if("xls".equals(exportType)){                    
                if("graph".equals(cs.view)){
                    params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString(" Graph Reports cannot be exported as xls")));
                    return;
                }
                ReportBuilder rb=new ReportBuilder();
                rb.generateXLS(cs.reportName, map, request, response, false, timePeriodFilterProperties,servletRequestProperties);
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportxls"),MessageFormat.format(cs.reportName + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"),cs.monitorList,intfNames), 3, null);
            }else{
                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(map),null,cs), response);
                // This audit uses cusparams, which holds the request's monitorList and deviceList,
                // not the values saved with the report.
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"),MessageFormat.format(NmsUtil.GetString("webclient.audit.report.builder.exportpdf"),cusparams.monitorList,cusparams.devicelist), 3, null);
                
            }   
        }
    }

    public void getCustomReportList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        params.resp.sendResponse(response, util.listToJSON(CustomReportUtil.getInstance().getReportList()));
    }

    /**
     * status is required. Password and module are only checked when status is anything other than
     * exactly "false".
     */
    public void setEncryptionPassword (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
        String password = request.getParameter("password");
        String status = request.getParameter("status");
        if(status == null){
            params.resp.prop.put("params", "status");
            params.resp.sendResponse(response, getResponseData(params.resp,5003));
            return;
        }
        String module = request.getParameter("module");
        String param[] = {"password", "module"};
        // The check is case-sensitive, so "FALSE" still requires password and module.
        if(!"false".equals(status)){
        List errList = util.getMissingParams(request, param);
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp,5003));
            return;
        }
        // Parameters that are present but empty get a separate code (5006) from missing ones
        // (5003).
        List emptyList = util.getEmptyParams(request, param);
        if (!emptyList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(emptyList));
            params.resp.sendResponse(response,getResponseData(params.resp,5006));
            return;
        }
        }
        // Boolean.valueOf is true only for "true" in any case, so a value such as "no" disables
        // the password but still had to pass the checks above.
        int result = AttachmentSecurityUtil.getInstance().updatePasswordInfo(password, Boolean.valueOf(status), module);
        // 7001 is the only result treated as success; every other value gets the update-failed
        // error.
        if(result == 7001){
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATESUCCESS")));
        }
        else{
           params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATEFAILED"))); 
        }
    }

    public void getEncryptionSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {            
        String modulename = request.getParameter("module");
        if(modulename == null || modulename.equals(""))
        {
            params.resp.prop.put("params", "module");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        params.resp.sendResponse(response, util.mapToJSON(AttachmentSecurityUtil.isPasswordInfoEnabled(modulename)));
    }

    public void getExportDataForJson(APIRequestParams params,HttpServletRequest request, HttpServletResponse response){
        
       if(!CustomReportUtil.webkitExistence ){	
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.reports.webkit.download")));
                return;
            }
        
        Map auditOperations = OpManagerServerUtil.auditOperations;
        Map dataMap = null;
		String data = null;
		String starttime = null;
		String endtime = null;
        String repName = request.getParameter("repName");
        String reptime = request.getParameter("timePeriod");
        String tableView = request.getParameter("tableView");
        String policyName = request.getParameter("policyName");
        String timeKey= request.getParameter("timeKey");	
        String inventorysnapType = request.getParameter("inventorysnapType");
        String devicename=request.getParameter("devicename");
        String index = request.getParameter("index");
        starttime = request.getParameter("starttime");
        endtime = request.getParameter("endtime");
        String instance = request.getParameter("instance");
        String parametername = request.getParameter("parametername");
        String ishardware = request.getParameter("ishardware");
        String fluidic = request.getParameter("isfluidic");
        String instancename = request.getParameter("instancename");
		boolean isForecast = Boolean.valueOf(request.getParameter("isForecast"));
         if(data==null){
            if(reptime==null || reptime.equals("")){
                reptime = timeKey;
            }
            if(isForecast)
            {
                    if(NmsUtil.isOPMStandardEdition){
                                OpManagerLogger.printLog(1,"[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in standard ");
                                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition")));
                                return;
                    }else if(NmsUtil.isOPMLiteEdition){
                                    OpManagerLogger.printLog(1,"[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite ");
                                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition")));
                                    return;
                    }
                    dataMap = ForecastTrendUtil.getInstance().getForecastDataForExportingPDF(inventorysnapType, request.getParameter("selCustomerID"), request.getParameter("regionID"), devicename,policyName,index,reptime,starttime,endtime);
                    if(dataMap!=null && dataMap.get("error")!= null && dataMap.get("error").equals("insufficientdata to forecast")){
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.opm.forecasttrend.data.insufficient")));
                        return;
                    }else if(dataMap!=null && dataMap.get("error")!= null && dataMap.get("error").equals("forecasting less than 1 hour")){
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.admin.archive.timeerr")));
                        return;
                    }else if(dataMap!=null && dataMap.get("error")!= null && dataMap.get("error").equals("invalid input")){
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.tpi.jira.invalidrequest")));
                        return;
                    }
                    if(dataMap != null && !dataMap.isEmpty()){
                        dataMap.put("displayName", repName);
                    }
            }else{
                    dataMap = getJsonDataForPdf(params, response, devicename,  index,  repName,  reptime,  policyName,  inventorysnapType, timeKey,parametername,  starttime,  endtime, instance, ishardware, fluidic,instancename);
            }           
          	}
            if (dataMap!=null && !dataMap.isEmpty())
            {
                CustomReportParams cs=new CustomReportParams ();
				if("true".equalsIgnoreCase(ishardware)){
                    cs.reportName = parametername;
                    cs.policyName = "Hardware";
                             if(instancename!=null && !"".equals(instancename)){
                              dataMap.put("sensorName", instancename);
                            }
                }
                 else{
                    cs.policyName=policyName;
                    cs.reportName=repName;
                }               
                cs.timeToDisplay=reptime;
                cs.tabletypetoView=tableView;
                cs.timeKey=timeKey;
                cs.inventorysnapType=inventorysnapType;
                cs.moduleTypeForExport = "10";
				 if(isForecast){
                    cs.moduleTypeForExport = "11";

                }

                try {
                    PDFUtil pdfUtil = new PDFUtil();
                    cs.dataCount = pdfUtil.formatJSONDataForPDF(dataMap);
                    data = util.mapToJSON(dataMap);                  
                    if(data == null || data.isEmpty() || !CustomReportUtil.getInstance().isJSONValid(data))
                    {
                      throw new Exception("Data is not valid data -" + data);
                    }
                }
                catch (Exception e) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5000));
                    return;
                }

                try
                {
                    if(cs.dataCount > 0)
                    {
                        if ("MonitoringInterface".equals(inventorysnapType)) {
                            String interfaceDisplayName = OpManagerDBUtil.getInstance().getDisplayName(devicename);
                            CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(data),null,cs), response,repName+"_"+interfaceDisplayName);
                        }else{
                            CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(data),null,cs), response);
                        }
                        AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), cs.reportName+" "+NmsUtil.GetString("webclient.audit.reports.exportpdf"),3,null);
                    }
                    else
                    {
						if(isForecast)
						{
							params.resp.sendResponse(response, NmsUtil.GetString("webclient.opm.forecasttrend.data.insufficient"));
						}else{
                            params.resp.sendResponse(response, MessageFormat.format(NmsUtil.GetString("webclient.reports.tags.noDataAvailable"), params.resp.prop.get("param")));
						} 
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    return;
                }
           }
            else
            {
                params.resp.prop.put("params", "jsonData");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            }             
        }

        public Map getJsonDataForPdf(APIRequestParams params, HttpServletResponse response,String devicename, String index, String repName, String reptime,String policyname,String inventorysnaptype,String period,String parametername,String starttime,String endtime,String instance,String ishardware,String fluidic,String instancename){
            Map data = null;
            String interfacename = null;
            String graphname = null;
            String getdatafor = "device";
            try{
                String isMMA ="true";
                if(period!=null && !period.equals("") && !period.equalsIgnoreCase("custom"))
			    { 
                    if("MonitoringInterface".equals(inventorysnaptype)){
                        getdatafor = "interface";
                        interfacename = devicename;
                        graphname = policyname;
                        isMMA = "false";                        
                    }
					data = getDataFromDB( params,response, devicename, policyname,index, inventorysnaptype,getdatafor,instance,interfacename,graphname, isMMA,ishardware,parametername,period,reptime,fluidic,instancename);		
			    }else if("custom".equalsIgnoreCase(period)){
                    if("packetLoss".equals(policyname)){
                        instance = "packetLoss";
                        
                    }else if("MonitoringInterface".equals(inventorysnaptype)){
                        interfacename = devicename;
                        graphname = policyname;
                        getdatafor = "interface";   
                        isMMA = "false";                     
                    }     
					if(starttime==null || endtime == null){
						return null;
					}
					data = getDataFromDB( params,response, devicename, policyname,index, inventorysnaptype,getdatafor,instance,interfacename,graphname, isMMA,ishardware,parametername,period,reptime,starttime,endtime,fluidic,instancename);
                }
				if(data==null){
					return null;
				}
            return data;
            }
            catch (Exception e)
            {
                e.printStackTrace();
              return null;
            }
    }

    private Map getDataFromDB(APIRequestParams params, HttpServletResponse response,String devicename, String policyname, String index, String inventorysnaptype,String getdatafor,String instance,String interfacename,String graphname, String ismma,String ishardware,String parametername,String period,String reptime,String fluidic,String instancename){
        return getDataFromDB( params, response, devicename, policyname,index,inventorysnaptype,getdatafor,instance,interfacename,graphname,ismma,ishardware,parametername,period,reptime,null,null,fluidic,instancename);
    }

    private Map getDataFromDB(APIRequestParams params, HttpServletResponse response,String devicename, String policyname, String index, String inventorysnaptype,String getdatafor,String instance,String interfacename,String graphname, String ismma,String ishardware,String parametername,String period,String reptime,String starttime,String endtime,String fluidic,String instancename)
    {
		Map data = new HashMap();
            try{
				boolean isMMA = "true".equalsIgnoreCase(ismma);
                boolean ishardwaregraph ="true".equalsIgnoreCase(ishardware);
				boolean isfluidic = "true".equalsIgnoreCase(fluidic);
				 SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				 Date startdate = null;
				 Date enddate = null;
				 if("custom".equalsIgnoreCase(period)){
					   if(starttime.matches("\\d{4}/\\d{2}/\\d{2}\\s+\\d{2}:\\d{2}")){
						formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				   }
				   startdate = formatter.parse(starttime);
				   enddate = formatter.parse(endtime);
				 }
				if(getdatafor.equalsIgnoreCase("device")){
					data = getDeviceDataFromDB(params, response,devicename, policyname,index, instance,isMMA,ishardwaregraph,parametername,period,startdate,enddate,instancename);
				}else if(getdatafor.equalsIgnoreCase("interface")){
                    data = APIDBUtil.getInstance().getInterfaceDataFromDB(interfacename, graphname, period, startdate , enddate,isfluidic);
				}
            }
           catch (Exception e)
           {
               e.printStackTrace();
           }
            return data;
    }

	private Map getDeviceDataFromDB(APIRequestParams params, HttpServletResponse response,String devicename, String policyname, String index, String instance, boolean ismma,boolean ishardware, String parametername,String period,Date starttime,Date endtime,String instancename){
		Map data = new HashMap();
		 try
		 {					
					data.put("timeZone", System.getProperty("user.timezone"));
					data.put("format", ReportUtil.getInstance().getDefaultDateTimeformat().toPattern());
					if(ishardware){
						Properties hwProps = new Properties();
						hwProps.put("moName", devicename);
						hwProps.put("parameterName", parametername);
						hwProps.put("period",period);
						if("custom".equalsIgnoreCase(period))
						{
							hwProps.put("startDate",starttime);
							hwProps.put("endDate", endtime);
						}
						data.put("hardwareData", util.getHardwareSensorDetails(hwProps, false));
						return data;
					}else{
						if((index != null) && ("packetLoss".equalsIgnoreCase(index) || "responseTime".equalsIgnoreCase(index) || "urlResponseTime".equalsIgnoreCase(index)))
						{
							if(util.getUserName() != null && !dbUtil.isAuthorised(devicename)) {
								params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
								return null;
							}
							PollAPI pollApi = (PollAPI) NmsUtil.getAPI("PollAPI");
							// poll data key: "stat", the lower-cased device name and the oid, separated by tabs
							String pollDataKey = "stat"+"\t";
							pollDataKey=pollDataKey+devicename.toLowerCase().trim()+"\t";

							String ip1 = "2.2.";
							String ip2 = "1.16";
							pollDataKey=pollDataKey+ip1+ip2;
							PolledData pd=pollApi.getPolledData(pollDataKey);
							if (pd!=null) {
								String policy = pd.getPolicyName();
								String pdIndex = pd.getName();
								String pollid = String.valueOf(pd.getId());
								String ip = ip1+ip2;
								data = dbUtil.getGraphData(devicename, policy, pdIndex, period, pollid, index, starttime, endtime, ip,ismma);
								return data;
							}
						}
						if(policyname != null && policyname.indexOf("VMware-datastore") != -1)
						{
                            TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
							ManagedObject mObj = tApi.getByName(devicename);
							if (mObj == null) {
								params.resp.prop.put("param", "name");
								params.resp.sendResponse(response, getResponseData(params.resp, 5009));
								return null;
							}
							if (index == null) {
								params.resp.prop.put("param", "index");
								params.resp.sendResponse(response, getResponseData(params.resp, 5009));
								return null;
							}
							if(util.getUserName() != null && !dbUtil.isAuthorised(devicename)) {
								params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
								return null;                
							}
							Properties pollDataProps = dbUtil.getPollDataProps(index, devicename, null, policyname,instance);
							data.putAll(dbUtil.getGraphData(devicename, policyname, index, period, (String) pollDataProps.get("id"), instance, starttime, endtime, (String) pollDataProps.get("oid")));
							return data;
						}
						OpManagerObject obj = util.getMO(devicename);
						if (obj == null) {
							params.resp.prop.put("param", "name");
							params.resp.sendResponse(response, getResponseData(params.resp, 5009));
							return null;
						}
						if (policyname == null) {
							params.resp.prop.put("param", "policyName");
							params.resp.sendResponse(response, getResponseData(params.resp, 5009));
							return null;
						}
						if (index == null) {
							params.resp.prop.put("param", "index");
							params.resp.sendResponse(response, getResponseData(params.resp, 5009));
							return null;
						}
						if(util.getUserName() != null && !dbUtil.isAuthorised(devicename)) {
							params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
							return null;                
						}
						Properties pollDataProps = dbUtil.getPollDataProps(index,devicename,null,policyname,instancename);
						String id = (String)pollDataProps.get("id");
						String oid = (String) pollDataProps.get("oid");
						data.putAll(dbUtil.getGraphData(devicename,policyname,index,period,id,instance,starttime,endtime,oid,ismma));
					}
		}
		catch (Exception e)
        {
            e.printStackTrace();
        }
		return data;
    }
    
	public void editAdvancedReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
        {
	    String reportid = request.getParameter("reportID");
            if(reportid == null || reportid.trim().equals(""))
            {
                params.resp.prop.put("params", "reportID");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
	    CustomReportParams cusParams = new CustomReportParams();
		DataObject obj=null;
        try {
            obj = CustomReportUtil.getInstance().getCustomReportDetails(Long.parseLong(reportid));
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        CustomReportUtil.getInstance().getcustomReportParams(cusParams, obj);
        Map editReportData = null;
        if("7".equals(cusParams.advancedReportsData.get("moduleId").toString())){
            if          (!checkAPMCompatibleForReports(params,response) || !checkAPMStatusForReports(params,response)) {
                                return;
            }
            String userName=OpManagerUtil.getInstance().getUserName(request);
            String response1 = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.advEditReportDataApi,CustomReportUtil.getInstance().advReportDataString(cusParams,true),"POST",userName,"localhost","APM AdvancedReport");
            String respData = validateAPMResponse(response1,params,response,"API : editAdvancedReport, ReportId: "+reportid);
            if(!respData.isEmpty()){
                editReportData = APIUtil.getInstance().JSONObjectToMap(new JSONObject(respData));
                if(EEFrameworkUtil.isLiteModeCentral()) {
                    Object reportFormat = cusParams.advancedReportsData.get("reportFormat");
                    if (reportFormat == null) {
                        reportFormat = "XLS";
                    }
                    editReportData.put("reportFormat", reportFormat.toString());
                }
            }
        }
        else{
            editReportData = CustomReportUtil.getInstance().editAdvancedReport(cusParams);
        }
	if(editReportData == null)
	{
	    JSONObject object = new JSONObject();
	    object.put("STATUS","FAILED");
	    object.put("MESSAGE","Internal Error Occured");
	    params.resp.sendResponse(response,object.toString());
	    return;
	}
        Row reportDefinitionRow = obj.getRow("ReportDefinition");
        editReportData.put("reportName",reportDefinitionRow.get("NAME"));
        editReportData.put("reportDescription",reportDefinitionRow.get("DESCRIPTION"));
	params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(editReportData));
    }

    /**
     * Exports an advanced report in the viewAs format; reportID must parse as a long or
     * Long.parseLong throws.
     */
    public void exportAdvancedReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String reportID = request.getParameter("reportID");
        if (reportID == null || reportID.trim().equals("")) {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        String viewAs = request.getParameter("viewAs");
        if (viewAs == null || viewAs.trim().equals("")) {
            params.resp.prop.put("params", "viewAs");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
        String reportName = ReportsDataStore.getInstance().getReportNameFromId(Long.parseLong(reportID));
        // Reports whose name is in the APM list are exported through the APM server; all others go
        // to the lazy export queue.
        if (apmReportsList != null && apmReportsList.contains(reportName)) {
            // Each check sends its own error response when it fails, so the method just returns.
            if(!checkAPMCompatibleForReports(params, response) || !checkAPMStatusForReports(params, response)) {
                return;
            }
            Map advancedReportData = null;
            CustomReportParams cusParams = new CustomReportParams();
            DataObject obj = CustomReportUtil.getInstance().getCustomReportDetails(Long.valueOf(Long.parseLong(reportID)));
            CustomReportUtil.getInstance().getcustomReportParams(cusParams, obj);

            // Only moduleId "7" is fetched over the APM API; other APM reports fall through to the
            // queue.
            if("7".equals(cusParams.advancedReportsData.get("moduleId"))) {
                String apmUserName = OpManagerUtil.getInstance().getUserName(request);
                String jsonString = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.advReportDataApi, CustomReportUtil.getInstance().advReportDataString(cusParams), "POST", apmUserName, "localhost", "APM AdvancedReport");
                String respData = validateAPMResponse(jsonString,params,response,"API : exportAdvancedReport, ReportId; "+reportID);
                // An empty result means validateAPMResponse has already answered the request, so
                // nothing more is written.
                if (!respData.isEmpty()) {
                    advancedReportData = APIUtil.getInstance().JSONObjectToMap(new JSONObject(respData));
                    CustomReportUtil.getInstance().exportAdvancedReport(obj, advancedReportData, viewAs, request, response);
                    return;
                }
                return;
            }
        }
        ReportLazyLoadingTask rllo = new ReportLazyLoadingTask(Long.parseLong(reportID), viewAs,false);
        // The session must hold PNS_SESSION_ID, otherwise toString throws and the export is never
        // queued.
        rllo.setExportSessionId(request.getSession().getAttribute("PNS_SESSION_ID").toString());
        // The queued task runs later on another thread, so it takes the current API thread-local
        // properties with it.
        rllo.setApiThreadLocal((Properties) APIThreadLocal.get());
        Map toRet = new HashMap();
        // A false result means the task was not queued, and the client is told to wait rather than
        // given an error code.
        if (ReportLazyLoading.getInstance().addToLazyQueue(rllo)) {
            toRet.put("successResponse", NmsUtil.GetString("opm.advreports.lazyloading.download.begin"));
        } else {
            toRet.put("errorResponse", NmsUtil.GetString("opm.advreports.lazyloading.download.wait"));
        }
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(toRet));
    }

    public void listAllAdvancedReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        params.resp.sendResponse(response,util.listToJSON(CustomReportUtil.getInstance().getAllAdvancedReports()));
    }

    public void exportDeviceDependencyTreePDF(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String scheduleName = request.getParameter("scheduleName");
        String data = request.getParameter("JSONdata");
        if (data != null) {
            data = data.trim();
        }
        JSONArray jarr = null;
        // An empty JSONdata writes no response at all, only a log entry.
        if (data == null || data.equals("")) {
            OpManagerLogger.printLog(1, "JSONdata is empty or null. Unable to generate tree view pdf");
            return ;
        }
        try {
            jarr = new JSONArray(data);
        } catch(Exception e) {
            OpManagerLogger.printErr(1, "Invalid JSONdata. Unable to generate tree view pdf", e);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
            return ;
        }
        // A blank scheduleName gives the plain file name; otherwise the trimmed name is appended
        // to both the PDF content and the download name.
        if(scheduleName == null || scheduleName.equals("")) {
            CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateTreeViewPDFFile(jarr, null), response, "DeviceDependency_TreeView");
        }
        else {
            CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateTreeViewPDFFile(jarr, scheduleName.trim()), response, "DeviceDependency_TreeView_"+scheduleName.trim());
        }
  
        return ;
    }
    
    /**
     * Streams a generated advanced report to the client, locating it by stored fileId in lite
     * central mode or by name and type otherwise, and answers 5009 when a required parameter is
     * blank.
     */
    public void downloadAdvancedReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean deleteFile=false;
        String fileName = null;
        String fileDir=null;
        File file =null;
        String type=null;
        if(EEFrameworkUtil.isLiteModeCentral()){
            long fileId=Long.parseLong(request.getParameter("fileId"));
            file = CustomReportUtil.getInstance().getFileForFileId(fileId);
            if(file==null){
                Map errorMap = new HashMap();
                Map messageMap = new HashMap();
                messageMap.put("message", NmsUtil.GetString("webclient.map.filemonitor.select.filedoesnotexist"));
                errorMap.put("error", messageMap);
                params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(errorMap));
                return;
            }
            fileName = file.getName();
            fileDir=AdvReportsConstants.ODREPORT_PARENT_DIRECTORY;
            // A file ending in neither "pdf" nor "xlsx" leaves type null, and the content type
            // lookup below then throws.
            if(fileName.endsWith("pdf")){
                type="pdf";
            }else if(fileName.endsWith("xlsx")){
                type="xlsx";
            }
        }else{
            // Files reached by name are removed after they are sent, while files looked up by
            // fileId in lite central mode are kept.
            deleteFile=true;
            fileName = request.getParameter("fileName");
            type=request.getParameter("type");
            if (fileName == null || fileName.trim().equals("")) {
                params.resp.prop.put("params", "fileName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            if (type == null || type.trim().equals("")) {
                params.resp.prop.put("params", "type");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            // Any type other than "pdf" is served as xlsx, so type "csv" with fileName "r1" looks
            // for "r1.xlsx" under the xlsx directory.
            fileName = fileName+"."+(type.equals("pdf")?type:"xlsx");
            fileDir=AdvancedReportExportHelper.exportReportDirectory+(type.equals("pdf")?type:"xlsx")+File.separator;
            String name=fileDir+fileName;
            // Canonicalizing resolves ".." and symbolic links, so the containment check below
            // compares the real location.
            file=new File(name).getCanonicalFile();
        }
        File fDir = new File(fileDir);
        // Every non-pdf type is sent with the Excel content type, including xlsx files.
        String fileType = (type.endsWith("pdf") ? "application/pdf" : "application/vnd.ms-excel");
        // Only serve files that lie inside the report directory
        String dirPath = fDir.getCanonicalPath();
        // Appending the separator keeps "/reports/pdf" from matching "/reports/pdfold/x.pdf" in
        // the prefix check below.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        // The canonical path must begin with the report directory plus a trailing separator, so a
        // fileName containing ".." that resolves elsewhere, or a sibling directory sharing the
        // prefix, is rejected before any byte is read.
        if (!file.getCanonicalPath().startsWith(dirPath) || !file.exists()) {
            throw new FileNotFoundException(file.getCanonicalPath());
        }
        InputStream inputStream = null;
        OutputStream outStream = null;
        try {
            response.setContentType(fileType);
            response.setContentLengthLong(file.length());
            String userAgent = request.getHeader("USER-AGENT");
            // Firefox gets the filename* form of the header, other browsers the plain filename
            // form; both carry the URL-encoded name.
            if ((userAgent!=null) && (userAgent.contains("Gecko") && userAgent.contains("Firefox"))) {
                response.setHeader("Content-disposition", "attachment;filename*=\"" + URLEncoder.encode(fileName, "UTF-8") + "\"");
            } else {
                response.setHeader("Content-disposition", "attachment;filename=\"" + URLEncoder.encode(fileName, "UTF-8") + "\"");
            }
            inputStream = new FileInputStream(file);
            outStream = response.getOutputStream();
            byte[] buffer = new byte[1024];
            int numBytesRead;
            while ((numBytesRead = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, numBytesRead);
            }
            outStream.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(inputStream != null) {
                inputStream.close();
            }
            if(outStream != null) {
                outStream.close();
            }
        }
        // Deletion runs only after both streams are closed, since an open input stream can block
        // removal on some platforms.
        if(deleteFile){
            FileUtils.forceDelete(file);
        }
        return;
    }

    /**
     * Generates the requested report (or the audit report) and returns it, exports it or mails it.
     */

    public void getReportsData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, boolean isEmail) throws Exception {
        boolean isInterfaceReport = false;
        JSONObject mailResp = new JSONObject();
        ArrayList headersVal = null;
        String availabilityRange = null;
        String userName = null;
        try {
            String viewType = request.getParameter("viewAs");
            // DOCX export has to be switched on through the EXPORT_AS_DOCX system property.
            // Without it the request is refused before any parameter is validated.
            if (viewType != null && (viewType.equals("DOCX")) && !"true".equalsIgnoreCase(System.getProperty("EXPORT_AS_DOCX"))) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, "Export as DOCX is not enabled"));
                return;
            }
            String reportID = request.getParameter("reportID");
            String category = request.getParameter("category");

            if (category != null && !category.trim().equals("") && !"0".equalsIgnoreCase(category)) {
                if (!CategoryHandler.getInstance().isCategoryPresent(category)) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), NmsUtil.GetString("Category"))));
                    return;
                }
            }


            String selectedBV = request.getParameter("bview");

            if (selectedBV != null && !selectedBV.trim().equals("") && !"All".equalsIgnoreCase(selectedBV)) {
                // A business view id is expected as "<name>_bv...". Only the part before the first
                // "_bv" is kept and checked against the map names; for example "Core_bv" is
                // checked as "Core_bview.netmap".
                String bvName = selectedBV.split("_bv")[0];
                Vector<String> mapNames = ((MapAPI) NmsUtil.getAPI("MapAPI")).getMapNames();
                String temp = bvName + "_bview.netmap";
                if (!mapNames.contains(temp)) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), NmsUtil.GetString("Business View"))));
                    return;
                }
            }

            String devName = request.getParameter("deviceName");

            if (devName != null && !"".equals(devName.trim())) {
                // deviceName may be a comma-separated list. The request is refused only when none
                // of the names resolve to a managed object; a list with some unknown names still
                // passes.
                List devObj = MODBUtil.getInstance().getMoNames(Arrays.asList(devName.split(",")));
                if (devObj.isEmpty()) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), NmsUtil.GetString("webclient.reports.tags.DeviceName"))));
                    return;
                }
            }
            Set<Integer> enabledModuleIds = OpManagerServerUtil.getEnabledModuleIds(APIUtil.getInstance().getUserId());
            boolean isNCMEnabled = false;
            // The try treats a failed module lookup, such as a null set, as NCM not being enabled
            // instead of aborting the request.
            try {
                isNCMEnabled = enabledModuleIds.contains(4);
            } catch (Exception e) {
                //Nothing to do
            }

            // Permission based Request handling.
            String userId = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
            // Only the literal id "Audit" takes this branch. Every other reportID is parsed as a
            // Long further down, and a non-numeric id throws there and ends in the outer catch.
            if (reportID != null && reportID.equals("Audit")) {
                // Interface-group users never get the audit report.
                Boolean isIntfUser = GroupUserUtil.getInstance().isIntfGroupUser();
                if (isIntfUser) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
                // In NCM mode the audit report is only served as a device snapshot, so
                // deviceSnapshotType is required.
                if (NmsUtil.isNCM) {
                    if (request.getParameter("deviceSnapshotType") == null) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                        return;
                    }
                }
                // On OPM and OPM Plus, a user with operatorAccess is refused. On other editions
                // this check is always false.
                boolean isReportRead = NmsUtil.isOPM || NmsUtil.isOPMPLUS ? ITOMAAAUtil.checkUserPermission("operatorAccess") : false;
                if (isReportRead) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
                OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", APIUtil.getInstance().getUserId());
                // A custom-role user with reportsRead must narrow the audit report to specific
                // managed objects with moid.
                if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && ITOMAAAUtil.isCustomRole(apicache.getUserRole().get(0)) && ITOMAAAUtil.checkUserPermission("reportsRead")) {
                    if (request.getParameter("moid") == null) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                        return;
                    }
                }
                // Customer logins may only name managed objects they are authorised for. A single
                // unauthorised id in the comma list rejects the whole request.
                if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && UserUtil.getInstance().isCustomerLogin(APIUtil.getInstance().getUserId())) {
                    if (request.getParameter("moid") != null) {
                        String moIdArr[] = request.getParameter("moid").split(",");
                        for (String moid : moIdArr) {
                            if (!APIDBUtil.getInstance().isAuthorisedUsingID(moid, "moid")) {
                                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                                return;
                            }
                        }
                    }
                }
                long userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
                // These product checks are exclusive; only the first edition flag that matches
                // applies its rule. userId is parsed as a long here, so it must be numeric in FWA
                // and NCM mode.
                if (FrameworkUtil.isNetFlow && !ITOMAAAUtil.checkUserPermission(Long.valueOf(userID), "adminAccess")) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                } else if (NmsUtil.isFWA && !ITOMAAAUtil.checkUserPermission(Long.valueOf(Long.parseLong(userId)), "adminAccess")) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                } else if (FrameworkUtil.isNCM && (!ITOMAAAUtil.checkUserPermission(Long.valueOf(Long.parseLong(userId)), "adminAccess") || ITOMAAAUtil.checkUserPermission(Long.valueOf(Long.parseLong(userId)), "ncmRestricted"))) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                } else if (NmsUtil.isOPMPLUS && !enabledModuleIds.contains(1) && !enabledModuleIds.contains(2) && !enabledModuleIds.contains(3) && isNCMEnabled) {
                    if (request.getParameter("deviceSnapshotType") == null) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                        return;
                    }
                }
                // Every comma-separated module id must be valid, otherwise the request is refused.
                if (request.getParameter("moduleId") != null && !AuditUtil.getInstance().isValidModuleId(request.getParameter("moduleId").split(","))) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
                Vector graphVec = new Vector();
                // The audit report is the single entry of the data list, and the normal response
                // is written at the end of the method.
                graphVec.add(ReportUtil.getInstance().getAuditReportData(request.getParameter("moduleId"), request));
                params.resp.prop.put("reportsDataList", graphVec);
            } else {
                Map clientParams = new HashMap();
                ReportParams rparams = new ReportParams();
                availabilityRange = request.getParameter("availabilityDashboardRange");
                if (availabilityRange != null && !availabilityRange.trim().equals("")) {
                    // Whitespace is removed from the range, so "1, 2" becomes "1,2".
                    String tmpAvailabilityRange = availabilityRange.replaceAll("\\s", "");
                    rparams.availabilityRange = tmpAvailabilityRange;
                }
                String isAvailabilityDashboard = request.getParameter("isAvailabilityDashboard");
                if (isAvailabilityDashboard != null && !isAvailabilityDashboard.equals("")) {
                    // Only a value that Boolean.valueOf reads as true turns the flag on. A false
                    // value leaves it unset, and the name-based detection further down still runs
                    // only when the parameter is absent.
                    if (Boolean.valueOf(isAvailabilityDashboard)) {
                        rparams.isAvailabilityDashboard = true;
                    }
                }
                rparams.reportID = new Long(reportID);
                ReportData reportDataFromCache = ReportDataUtil.getInstance().getReportDataFromCache(rparams.reportID);
                // Reports cached as "Advanced Reports" are refused through this API with a
                // no-privilege error.
                if (reportDataFromCache != null && reportDataFromCache.reportType.equals(ReportConstants.ADVANCED_REPORT_TYPE)) { //No I18N
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
                    return;
                }

                rparams.parameterMap = new HashMap();
                // The map starts as a copy of the raw request parameters, whose values are String
                // arrays. Later puts override or add entries with plain values.
                rparams.parameterMap.putAll(request.getParameterMap());
                userName = APIUtil.getInstance().getUserName();
                if (userName != null) {
                    rparams.userName = userName;
                }

                String show = null, time = null;
                String timeWindow = null, range = null, businessRuleID = null;
                int rangeType = 0, showOnly = 0;
                DataObject repDO = null;
                Row defRow = null;

                // A single query loads the report definition together with all its optional
                // default and settings tables. Each row is later looked up relative to defRow, and
                // a missing row means that default is not set.
                SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));
                sqi.addSelectColumn(new Column("ReportDefinition", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultCategory", "*"));
                sqi.addSelectColumn(new Column("CategoryDefinition", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultBV", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultBusinessRule", "*"));
                sqi.addSelectColumn(new Column("MyFavouriteReports", "*"));
                sqi.addSelectColumn(new Column("ReportDataSource", "*"));
                sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
                sqi.addSelectColumn(new Column("ReportSettings", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultLogicalGroup", "*"));
                sqi.addSelectColumn(new Column("ReportType", "*"));

                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultCategory", new String[]{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "CategoryDefinition", new Criteria(new Column("ReportDefaultCategory", "CATEGORYID"), new Column("CategoryDefinition", "CATEGORYID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultBV", new String[]{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultLogicalGroup", new String[]{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[]{"DATASOURCE"}, new String[]{"ID"}, Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultRange", new String[]{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[]{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultBusinessRule", new String[]{"ID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
                // The favourites join also matches on the caller's USERID, so isFavourite reflects
                // only the current user's favourites.
                sqi.addJoin(new Join("ReportDefinition", "MyFavouriteReports", new Criteria(new Column("ReportDefinition", "ID"), new Column("MyFavouriteReports", "ID"), QueryConstants.EQUAL).and(new Column("MyFavouriteReports", "USERID"), userId, QueryConstants.EQUAL), Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "ReportSettings", new Criteria(new Column("ReportDefinition", "ID"), new Column("ReportSettings", "ID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
                sqi.addJoin(new Join("ReportDefinition", "ReportType", new String[]{"TYPE"}, new String[]{"ID"}, Join.LEFT_JOIN));

                // The query is limited to the requested report id.
                sqi.setCriteria(new Criteria(new Column("ReportDefinition", "ID"), rparams.reportID, QueryConstants.EQUAL));
                repDO = DataAccess.get(sqi);
                defRow = repDO.getRow("ReportDefinition");

                // An unknown report id leaves no definition row. The bare exception is caught by
                // the outer catch, and the normal response is still written without report data.
                if (defRow == null) {
                    throw new Exception();
                }
                String graphDispName = NmsUtil.GetString(defRow.get("NAME").toString());
                String reportName = defRow.get("NAME").toString();

                Properties userProps = (Properties) APIThreadLocal.get();
                List<String> userRoles = (List<String>) userProps.get("USERROLE");
                isInterfaceReport = ReportUtil.getInstance().getReportTypeForGroup(Long.parseLong(reportID));
                // Name-based detection of the availability dashboard applies only when the caller
                // did not send isAvailabilityDashboard, and only for dataType absent or "1".
                if (isAvailabilityDashboard == null) {
                    if (graphDispName.trim().equals("Devices Availability Dashboard") &&
                            (request.getParameter("dataType") == null || request.getParameter("dataType").equals("1"))) {
                        rparams.isAvailabilityDashboard = true;
                    }
                }

                Row tempRow = repDO.getRow("ReportDefaultCategory", defRow);
                if (tempRow != null) {
                    // The default category is stored as an id; the report parameters carry the
                    // category name.
                    rparams.category = ((repDO.getRow("CategoryDefinition", tempRow)).get("CATEGORYNAME")).toString();
                }

                if ((tempRow = repDO.getRow("ReportDefaultBV", defRow)) != null) {
                    rparams.bview = (tempRow.get("BVNAME")).toString();
                    // A stored default business view that this user may not see stops the request
                    // with an unauthorised marker in the response.
                    if (userName != null && !UserUtil.getInstance().isValidBVForReport(userName, rparams.bview)) {
                        params.resp.prop.put("OPMANAGER_UNAUTHORIZED", NmsUtil.GetString("webclient.general.noprivilege"));
                        params.resp.getReportsDataResponse(params, request, response);
                        return;
                    }
                }
                Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
                List authorizedIntfGrps = null; // null value intended;
                // Interface-group users are always scoped to their own authorised groups. The
                // report's stored default logical group is ignored for them, because of the
                // else-if below.
                if (intfGrpLoginID != null) {
                    authorizedIntfGrps = GroupUserUtil.getInstance().getAuthorisedGroupIDs(intfGrpLoginID, "interface");
                    if (!authorizedIntfGrps.isEmpty()) {
                        rparams.logicalGroupId = (Long) authorizedIntfGrps.get(0);
                    }
                    // If the interface-group user has no authorised interface group, the id stays
                    // 0. A "no data" entry is returned instead of an unscoped report.
                    if (rparams.logicalGroupId == 0) {
                        Vector repVec = new Vector();
                        Properties graphProps = new Properties();
                        graphProps.put("graphDispName", graphDispName);
                        String errorMessage = NmsUtil.GetString("webclient.reports.tags.noDataAvailable");
                        graphProps.put("message", errorMessage);
                        repVec.add(graphProps);
                        params.resp.prop.put("reportsDataList", repVec);
                        params.resp.getReportsDataResponse(params, request, response);
                        return;
                    }
                } else if ((tempRow = repDO.getRow("ReportDefaultLogicalGroup", defRow)) != null) {
                    rparams.logicalGroupId = (Long) tempRow.get("LOGICALGROUPID");
                }
                // The group type decides how selectedGroupIds is expanded. Interface reports,
                // whether detected by the group lookup or named in INTERFACE_REPORTS, use
                // interface child groups. Plain group and device groups use their logical child
                // groups.
                if (rparams.logicalGroupId != 0) {
                    rparams.selectedGroupIds = String.valueOf(rparams.logicalGroupId);
                    rparams.groupSubCategory = LogicalGroupUtil.getInstance().getGroupType(rparams.logicalGroupId);
                    if (isInterfaceReport && rparams.groupSubCategory.equals("group")) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                        rparams.groupSubCategory = "interface";
                    } else if (isInterfaceReport) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                    }
                    String name = reportName;
                    for (int i = 0; i < AvailabilityReportConstants.INTERFACE_REPORTS.length; i++) {
                        if (name.equals(AvailabilityReportConstants.INTERFACE_REPORTS[i])) {
                            rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                            rparams.groupSubCategory = "interface";
                        }
                    }
                    if (rparams.groupSubCategory.equals("group") || rparams.groupSubCategory.equals("device")) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(rparams.logicalGroupId);
                    }
                    // Whenever a user name is known, the expanded group selection is reset here,
                    // so the values computed above are kept only when userName is null.
                    if (userName != null) {
                        rparams.logicalGroup = null;
                        rparams.logicalGroupId = 0;
                        rparams.selectedGroupIds = null;
                    }
                }

                if ((tempRow = repDO.getRow("ReportSettings", defRow)) != null) {
                    rparams.customerId = (Long) tempRow.get("CUSTOMERID");
                }
                if ((tempRow = repDO.getRow("ReportDefaultRange", defRow)) != null) {
                    // Stored defaults for the top/bottom range. The showType and top parameters
                    // can override them later.
                    rangeType = Integer.parseInt(tempRow.get("RANGETYPE").toString());
                    showOnly = Integer.parseInt(tempRow.get("RANGEVALUE").toString());
                }
                if ((tempRow = repDO.getRow("ReportDefaultTimePeriod", defRow)) != null) {
                    time = tempRow.get("TIMEPERIOD").toString();
                    timeWindow = tempRow.get("TIMEWINDOW").toString();
                }
                // The report's default business rule applies only when the caller sent no
                // isBusinessHour. Applying it also marks the parameter map as business-hour.
                if ((tempRow = repDO.getRow("ReportDefaultBusinessRule", defRow)) != null && (request.getParameter("isBusinessHour") == null)) {
                    rparams.businessRuleID = tempRow.get("RULEID").toString();
                    businessRuleID = tempRow.get("RULEID").toString();
                    rparams.parameterMap.put("isBusinessHour", "true");
                }

                // An explicit isBusinessHour=true replaces any default rule with the request's
                // businessRuleID, which may be null.
                if ((request.getParameter("isBusinessHour") != null) && (request.getParameter("isBusinessHour").equals("true"))) { //No I18N
                    businessRuleID = request.getParameter("businessRuleID"); //No I18N
                    rparams.businessRuleID = businessRuleID;
                }

                boolean isFavourite = false;
                if ((tempRow = repDO.getRow("MyFavouriteReports", defRow)) != null) {
                    isFavourite = true;
                }
                String temp = request.getParameter("category");

                // Category "0" means all categories and clears the default category. An absent
                // parameter keeps the report's default.
                if (temp != null && !temp.equals("0")) {
                    rparams.category = temp;
                } else if (temp != null && temp.equals("0")) {
                    rparams.category = null;
                }
                temp = request.getParameter("pollingObject");
                rparams.pollingObject = temp;

                temp = request.getParameter("deviceName");
                if (temp != null) {
                    rparams.deviceName = temp;
                }
                temp = request.getParameter("profileId");
                if (temp != null) {
                    rparams.parameterMap.put("profileId", temp);
                } else {
                    // profileId is always put as a key, with a null value when absent, so later
                    // lookups see null rather than the raw request array.
                    rparams.parameterMap.put("profileId", null);
                }
                temp = request.getParameter("bview");
                // Choosing a business view clears any logical group scope, and "All" clears both.
                // The two scopes are never active together after this.
                if (temp != null && !temp.equals("") && !temp.equals("All")) {
                    rparams.bview = temp;
                    rparams.logicalGroup = null;
                    rparams.logicalGroupId = 0;
                    rparams.selectedGroupIds = null;
                } else if (temp != null && temp.equals("All")) {
                    rparams.bview = null;
                    rparams.logicalGroup = null;
                    rparams.logicalGroupId = 0;
                    rparams.selectedGroupIds = null;
                }
                temp = request.getParameter("logicalGroup");
                if (temp != null && !temp.equals("") && !temp.equals("All")) {
                    // The logical group is looked up by name and replaces the default group,
                    // business view and scope.
                    rparams.logicalGroupId = LogicalGroupUtil.getInstance().getGroupId(temp);
                    // An interface-group user may only pick one of their authorised groups.
                    if (intfGrpLoginID != null && !authorizedIntfGrps.contains(rparams.logicalGroupId)) {
                        params.resp.prop.put("OPMANAGER_UNAUTHORIZED", NmsUtil.GetString("webclient.general.noprivilege"));
                        params.resp.getReportsDataResponse(params, request, response);
                        return;
                    }
                    rparams.selectedGroupIds = String.valueOf(rparams.logicalGroupId);
                    rparams.bview = null;
                    rparams.groupSubCategory = LogicalGroupUtil.getInstance().getGroupType(temp);
                    if (isInterfaceReport && rparams.groupSubCategory.equals("group")) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                        rparams.groupSubCategory = "interface";
                    } else if (isInterfaceReport) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                    }
                    // The same expansion rules as for the default group apply, this time to the
                    // group the caller named.
                    String name = (String) defRow.get("NAME");
                    for (int i = 0; i < AvailabilityReportConstants.INTERFACE_REPORTS.length; i++) {
                        if (name.equals(AvailabilityReportConstants.INTERFACE_REPORTS[i])) {
                            rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                            rparams.groupSubCategory = "interface";
                        }
                    }
                    if (rparams.groupSubCategory.equals("group") || rparams.groupSubCategory.equals("device")) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(rparams.logicalGroupId);
                    }
                    if (userName != null) {
                        rparams.logicalGroup = null;
                        rparams.logicalGroupId = 0;
                        rparams.selectedGroupIds = null;
                    }
                } else if (temp != null && temp.equals("All")) {
                    // "All" widens the scope only for users who are not interface-group users, so
                    // those users keep their assigned group.
                    if (intfGrpLoginID == null) {
                        rparams.logicalGroupId = 0;
                        rparams.logicalGroup = null;
                        rparams.selectedGroupIds = null;
                    }
                }
                if ((request.getParameter("timeWindow")) != null) {
                    timeWindow = request.getParameter("timeWindow");
                }
                if (request.getParameter("time") != null) {
                    time = request.getParameter("time");
                }
                // A "twfourhours" period is used when neither the request nor the report supplies
                // a time. The online demo uses Last_7_Days instead.
                String defaultTime = "twfourhours";
                if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
                    defaultTime = "Last_7_Days"; //No I18N
                }
                time = time != null ? time : defaultTime;
                show = request.getParameter("show");
                if (show != null) {
                    rparams.parameterMap.put("show", show);
                } else {
                    // show is always present in the map, and is an empty string when not
                    // requested.
                    rparams.parameterMap.put("show", "");
                }
                temp = request.getParameter("showType");
                if (temp != null && !temp.equals("")) {
                    // showType and top override the stored range defaults. A non-numeric value
                    // throws and ends in the outer catch.
                    rangeType = Integer.parseInt(temp);
                    rparams.parameterMap.put("showRecordsType", temp); //No I18N
                }
                temp = request.getParameter("top");
                if (temp != null && !temp.equals("")) {
                    showOnly = Integer.parseInt(temp);
                }
                String viewAs = request.getParameter("viewAs");
                if (viewAs != null) {
                    rparams.parameterMap.put("viewAs", viewAs); //No I18N
                }
                String detailsBy = request.getParameter("detailsBy");
                if (detailsBy != null) {
                    // detailsBy is wrapped in an array to match the String[] values copied from
                    // the request map. Exactly one of viewActionDetails or viewDetails is set.
                    rparams.parameterMap.put("detailsBy", new String[]{detailsBy});
                    String actionDetails = request.getParameter("viewActionDetails");
                    if (actionDetails != null) {
                        rparams.parameterMap.put("viewActionDetails", true);
                    } else {
                        rparams.parameterMap.put("viewDetails", true);
                    }
                }
                // The customerId override is honoured only in server role 1. The value "0" keeps
                // the report's stored customer.
                if (NmsUtil.getServerRole() == 1) {
                    String customerId = request.getParameter("customerId");
                    if (customerId != null && !customerId.equals("0")) {
                        rparams.customerId = Long.parseLong(customerId);
                    }
                }

                // The action attribute points generated links back at GenerateReports.do for this
                // report.
                request.setAttribute("action", "GenerateReports.do?reportID=" + rparams.reportID);
                rparams.parameterMap.put("time", time);
                rparams.parameterMap.put("Apiclient", "true");
                rparams.name = NmsUtil.GetString((String) defRow.get("NAME"));
                // The VM list report takes its only additional parameter, vtype, from the request
                // instead of the stored report parameters.
                if (rparams.name.equals(NmsUtil.GetString("widget.name.vmware.vmsList")) || rparams.name.equals("widget.name.vmware.vmsList")) {
                    rparams.addnlParams = new HashMap();
                    rparams.addnlParams.put("vtype", request.getParameter("vtype"));
                } else {
                    rparams.addnlParams = ReportUtil.getReportAddnlParams(repDO);
                }
                rparams.parameterMap.put("defName", (String) defRow.get("NAME"));
                if (rparams.name.equals("WorkflowLogs")) {
                    // Workflow logs are fetched with a view length of 1000.
                    rparams.parameterMap.put("viewLength", 1000);
                }
                rparams.dataSource = DataSourceHandler.getInstance().getDataSource(defRow.get("DATASOURCE"));

                boolean rangeUpdate = true;
                temp = request.getParameter("fromWidget");
                // Widget requests always show all records: range type 0 is set and the stored or
                // requested range is not applied.
                if (temp != null && temp.equals("true")) {
                    rparams.initializeRange();
                    rparams.range.type = 0;
                    rangeUpdate = false;
                }
                // Time and range settings are applied only to reports whose definition is flagged
                // time-based or range-based.
                if ((Boolean) defRow.get("TIMEBASED")) {
                    updateTime(rparams, request, show, time, timeWindow);
                }
                if (rangeUpdate && (Boolean) defRow.get("RANGEBASED")) {
                    updateRange(rparams, request, rangeType, showOnly);
                }

                rparams.request = request;
                rparams.response = response;
                String orgMoid = request.getParameter("orgCtrlrMOID");
                if (orgMoid != null) {
                    rparams.orgMoid = orgMoid;
                }
                // The Meraki options are read only for the matching report, compared by localised
                // name.
                if (NmsUtil.GetString(reportName).equals(NmsUtil.GetString("webclient.opm.reports.meraki.mrdetails"))) {
                    String downAPs = request.getParameter("downAPs");
                    if (downAPs != null) {
                        rparams.downAPs = downAPs;
                    }
                    String unmanagedAPs = request.getParameter("unmanagedAPs");
                    if (unmanagedAPs != null) {
                        rparams.unmanagedAPs = unmanagedAPs;
                    }
                }

                String vmReportType = request.getParameter("vmReportType");
                String vmDeviceId = request.getParameter("deviceId");
                String perVM = request.getParameter("perVM");
                if (vmReportType != null) {
                    rparams.parameterMap.put("vmReportType", vmReportType);
                }
                if (vmDeviceId != null) {
                    rparams.parameterMap.put("vmDeviceId", vmDeviceId);
                }
                if (perVM != null) {
                    rparams.parameterMap.put("perVM", perVM);
                }

                ReportResponse reResp;
                String enable_alerthistory = NmsUtil.getParameter("enable_alerthistory");
                // The XLS marker is set only when alert history is enabled server-wide and the
                // export is XLS.
                if (enable_alerthistory != null && enable_alerthistory.equals("true") && viewAs != null && viewAs.equals("XLS")) { //No I18N
                    rparams.parameterMap.put("isXLSExport", "true");
                }
                try {
                	OpManagerLogger.printLog(4,"DefaultReports:: Going to generate report, Report Name: "+reportName);
                	Long startTime = System.currentTimeMillis();
                	// A failing data source does not abort the request. reResp then has null data,
                	// and the response is built from the other sources below.
                	reResp = rparams.dataSource.generateReport(rparams);
                	Long endTime = System.currentTimeMillis();
                	OpManagerLogger.printLog(4,"DefaultReports:: "+reportName+" Report Data generated in "+(endTime-startTime) + "ms");
                }
                catch (Exception ex) {
                    reResp = new ReportResponse();
                    reResp.reportData = null;
                    ex.printStackTrace();
                }

                Vector repVec = new Vector();
                Properties graphProps = new Properties();
                graphProps.put("graphDispName", graphDispName);
                graphProps.put("ReportGraphName", (defRow.get("NAME")).toString());
                clientParams.put("category", rparams.category);
                clientParams.put("orgCtrlrMOID", NmsUtil.GetString(rparams.orgMoid));
                clientParams.put("unmanagedAPs", NmsUtil.GetString(rparams.unmanagedAPs));
                clientParams.put("downAPs", NmsUtil.GetString(rparams.downAPs));
                // The client receives either the business rule or the time window, never both.
                if (businessRuleID != null) {
                    clientParams.put("businessRuleID", businessRuleID);
                } else {
                    clientParams.put("timeWindow", timeWindow);
                }
                clientParams.put("time", time);
                clientParams.put("showType", rangeType);
                clientParams.put("top", showOnly);
                clientParams.put("genAt", ReportUtil.getInstance().formatDefaultTime(new Date()));
                clientParams.put("genAtMilliseconds", System.currentTimeMillis());

                // The business view display name is resolved from ManagedObject. If no row is
                // found, neither bview nor its display name is sent to the client.
                if (rparams.bview != null && !"".equals(rparams.bview)) { //No I18N
                    SelectQuery query = new SelectQueryImpl(new Table("ManagedObject"));
                    query.addSelectColumn(new Column("ManagedObject", "*"));
                    query.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), rparams.bview, QueryConstants.EQUAL));
                    DataObject bvDisp = DataAccess.get(query);
                    Row moRow = bvDisp.getRow("ManagedObject");
                    if (moRow != null) {
                        clientParams.put("bvDisplayName", (String) moRow.get("DISPLAYNAME"));
                        clientParams.put("bview", rparams.bview);
                    }
                }
                // For the logical group scope, the group's managed object supplies both display
                // and internal names.
                if (rparams.logicalGroupId != 0) {
                    SelectQuery query = new SelectQueryImpl(new Table("ManagedObject"));
                    query.addSelectColumn(new Column("ManagedObject", "*"));
                    query.setCriteria(new Criteria(new Column("ManagedObject", "MOID"), rparams.logicalGroupId, QueryConstants.EQUAL));
                    DataObject groupDisplay = DataAccess.get(query);
                    Row moRow = groupDisplay.getRow("ManagedObject");
                    if (moRow != null) {
                        clientParams.put("groupDisplayName", (String) moRow.get("DISPLAYNAME"));
                        clientParams.put("logicalGroup", (String) moRow.get("NAME"));
                        if (rparams.groupSubCategory.equals("interface")) {
                            clientParams.put("logicalGroupReportType", rparams.groupSubCategory);
                        }
                    }
                }
                // Any of three conditions marks the response as an interface report: a name in
                // INTERFACE_REPORTS, a group-type report, or an interface page definition.
                for (int i = 0; i < AvailabilityReportConstants.INTERFACE_REPORTS.length; i++) {
                    if (reportName.equals(AvailabilityReportConstants.INTERFACE_REPORTS[i])) {
                        clientParams.put("logicalGroupReportType", "interface");
                    }
                }
                if (isInterfaceReport) {
                    clientParams.put("logicalGroupReportType", "interface");
                }
                if (NmsUtil.getServerRole() == 1) {
                    clientParams.put("sites", OpmeeHandler.getInstance().getCustomerMap());
                    clientParams.put("customerId", rparams.customerId);
                }
                if (reResp.pageDef != null && (reResp.pageDef.equals("intfSummary") || reResp.pageDef.equals("intfList") || reResp.pageDef.equals("intfGroupBy"))) {
                    clientParams.put("logicalGroupReportType", "interface");
                }
                clientParams.put("isFavourite", isFavourite);
                graphProps.put("clientParams", clientParams);

                if (("dataCollectionLog").equals(reResp.pageDef)) {
                    String pollingObj = rparams.pollingObject;
                    if (pollingObj != null) {
                        // "#" in polling object ids is shown as "-".
                        clientParams.put("pollingObject", (pollingObj.replace("#", "-"))); //No I18N
                    } else {
                        clientParams.put("pollingObject", "All"); //No I18N
                    }
                    if (rparams.deviceName != null) {
                        clientParams.put("deviceName", rparams.deviceName);
                    } else {
                        clientParams.put("deviceName", "None");
                    }
                }
                if (("notificationProfile").equals(reResp.pageDef)) {
                    // The profile is taken from the request first, then from the report's stored
                    // parameters, and otherwise set to "0" for all profiles.
                    if (rparams.parameterMap.get("profileId") != null) {
                        clientParams.put("profileId", rparams.parameterMap.get("profileId"));
                    } else if (rparams.addnlParams != null && (rparams.addnlParams.get("profileId") != null)) {
                        clientParams.put("profileId", rparams.addnlParams.get("profileId"));
                    } else {
                        clientParams.put("profileId", "0");
                    }
                    if (rparams.deviceName != null) {
                        clientParams.put("deviceName", rparams.deviceName);
                    } else if (rparams.addnlParams != null && (rparams.addnlParams.get("deviceName") != null)) {
                        clientParams.put("deviceName", rparams.addnlParams.get("deviceName"));
                    } else {
                        clientParams.put("deviceName", "None");
                    }
                }

                // An empty list or map still gets graphDetails plus a "no data" message. The
                // message text depends on the report type and name.
                if (reResp.reportData != null) {
                    String errorMessage = NmsUtil.GetString("webclient.reports.tags.noDataAvailable");
                    if (rparams.dataSource instanceof HardwareInformationReport) {
                        errorMessage = NmsUtil.GetString("webclient.reports.hardware.tags.datanotavailable");
                    }
                    if (rparams.name.equals(NmsUtil.GetString("widget.name.vmware.vmsList"))) {
                        errorMessage = NmsUtil.GetString("webclient.reports.tags.noVMDataAvailable");
                    }
                    if (rparams.name.equals("webclient.opm.reports.forecasttrend.name")) {
                        errorMessage = NmsUtil.GetString("webclient.opm.forecasttrend.data.insufficient");
                    }
                    if ((reResp.reportData) instanceof List && ((List) reResp.reportData).isEmpty()) {
                        graphProps.put("message", errorMessage);
                    } else if ((reResp.reportData) instanceof Map && ((Map) reResp.reportData).isEmpty()) {
                        graphProps.put("message", errorMessage); //No I18N
                    }
                    graphProps.put("graphDetails", reResp.reportData);
                } else if (rparams.request.getAttribute("logData") != null) {
                    if (rparams.request.getAttribute("logData").equals("")) {
                        graphProps.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
                    } else {
                        Map logData = (Map) rparams.request.getAttribute("logData");
                        List logDetails = new ArrayList();
                        Iterator ite = (logData.keySet()).iterator();

                        while (ite.hasNext()) {

                            Object key = ite.next();
                            Map tskMap = (Map) logData.get(key);
                            List<Map> taskList = (List) tskMap.get("taskList");

                            for (Map mObj : taskList) {

                                mObj.put("moDispName", tskMap.get("moDispName"));
                                mObj.put("moID", tskMap.get("moID"));
                                mObj.put("rbName", tskMap.get("rbName"));
                                logDetails.add(mObj);
                            }

                        }

                        reResp.reportData = logDetails;
                        graphProps.put("graphDetails", logDetails);

                    }
                }  else if (rparams.parameterMap.get("Charts") != null) {
                    graphProps.put("graphDetails", rparams.parameterMap.get("Charts"));
                }
                if (reResp.headers != null) {
                    // Map headers are sent as their key list, except for StorageSummary. Only List
                    // headers are kept for the localisation step after the try.
                    if ((reResp.headers instanceof Map) && (!reResp.pageDef.equals("StorageSummary"))) {
                        List headerList = new ArrayList();
                        for (Object key : ((Map) reResp.headers).keySet()) {
                            headerList.add(key);
                        }
                        graphProps.put("graphHeaders", headerList);
                    } else {
                        graphProps.put("graphHeaders", reResp.headers);
                        if (reResp.headers instanceof List) {
                            headersVal = (ArrayList) reResp.headers;
                        }
                    }
                }
                if (reResp.pageDef != null) {
                    graphProps.put("forward", reResp.pageDef);
                }
                if (reResp.additionalRespData != null) {
                    graphProps.put("additionalRespData", reResp.additionalRespData);
                    Map vmClientParams = new HashMap();
                    if (reResp.additionalRespData != null) {
                        String vmRepType = (String) reResp.additionalRespData.get("vmRepType");
                        String deviceId = (String) reResp.additionalRespData.get("deviceId");
                        perVM = (String) reResp.additionalRespData.get("perVM");
                        if (vmRepType != null) {
                            vmClientParams.put("vmReportType", vmRepType);
                        }
                        if (deviceId != null) {
                            vmClientParams.put("deviceId", deviceId);
                        }
                        if (perVM != null) {
                            vmClientParams.put("perVM", perVM);
                        }
                        String chassisCategory = null, hardwareDeviceMOID = null, categoryDevice = null;
                        if (request.getParameter("listCategory") != null) {
                            vmClientParams.put("listCategory", request.getParameter("listCategory"));
                        }
                        if (request.getParameter("listComponent") != null) {
                            vmClientParams.put("listComponent", request.getParameter("listComponent"));
                        }
                        Iterator it = reResp.additionalRespData.keySet().iterator();
                        while (it.hasNext()) {
                            Object key = it.next();
                            if (key.equals("RECORDS")) {
                                // RECORDS is sent as a Long, whatever type the data source used.
                                vmClientParams.put(key.toString(), (new Long(reResp.additionalRespData.get(key).toString())));
                            } else {
                                vmClientParams.put(key.toString(), reResp.additionalRespData.get(key));
                            }
                        }
                    }
                    graphProps.put("vmClientParams", vmClientParams);
                }

                Map hdrMap = new LinkedHashMap();
                if (!(rparams.dataSource instanceof IpslaReportObject)) {
                    String categoryDispName = rparams.category;
                    if (categoryDispName == null) {
                        categoryDispName = NmsUtil.GetString("webclient.reports.alldevices.id");
                    } else {
                        LinkedHashMap categoryMap = CategoryHandler.getInstance().getLocalizedCatMap();
                        // An explicit category is shown by its localised name, looked up by
                        // category name.
                        categoryDispName = categoryMap.get(rparams.category).toString();
                    }
                    hdrMap.put("Category", categoryDispName); //No I18N
                    // The business view and logical group headers fall back to "all devices" when
                    // no scope is set.
                    String bview = rparams.bview != null ? getBVDisplay(rparams.bview) : NmsUtil.GetString("webclient.reports.alldevices.id");
                    hdrMap.put("Business View", bview);  //No I18N
                    String logicalGroup = rparams.logicalGroupId != 0 ? LogicalGroupUtil.getInstance().getDisplayName(rparams.logicalGroupId) : NmsUtil.GetString("webclient.reports.alldevices.id");
                    hdrMap.put("widget.name.logicalgroup", logicalGroup);  //No I18N
                }

                String customerName = request.getParameter("customerName");
                if (customerName != null) {
                    hdrMap.put("Site", customerName);
                }
                if (rparams.orgMoid != null) {
                    hdrMap.put(NmsUtil.GetString("webclient.meraki.orgName"), MODBUtil.getInstance().getDisplayNameForID(Long.parseLong(rparams.orgMoid)));
                }
                if ((rparams.downAPs != null) && ("true".equals(rparams.downAPs))) {
                    hdrMap.put(NmsUtil.GetString("webclient.opm.downap.show"), NmsUtil.GetString("Enabled"));
                }
                if ((rparams.unmanagedAPs != null) && ("true".equals(rparams.unmanagedAPs))) {
                    hdrMap.put(NmsUtil.GetString("webclient.opm.unmangedap.show"), NmsUtil.GetString("Enabled"));
                }
                if (rparams.dataSource instanceof HardwareReport && reResp.additionalRespData != null && reResp.additionalRespData.get("selectedComponentName") != null) {
                    hdrMap.put(NmsUtil.GetString("webclient.reports.tags.DeviceName"), reResp.additionalRespData.get("selectedComponentName"));
                }
                if (time != null && !time.equals("")) {
                    String periodStr = util.getTimeListDisplayValue(time);
                    if (periodStr != null) {
                        hdrMap.put("Period", periodStr); //No I18N
                    }
                }
                if (businessRuleID != null) {
                    hdrMap.put("Business Rule", (String) ReportUtil.businessRule.get(businessRuleID)); //No I18N
                } else if ((timeWindow != null) && (!timeWindow.equals(""))) {
                    String timewindowStr = (timeWindow);
                    int index = 0;
                    // A known time window id is replaced by the display text at the same index; an
                    // unknown one is shown as given.
                    if ((index = ReportUtil.timeWindows.indexOf(timeWindow)) != -1) {
                        timewindowStr = (String) ReportUtil.timeWindowsDisplay.get(index);
                    }
                    hdrMap.put("Time Window", timewindowStr); //No I18N
                }

                if (request.getParameter("startTime") != null && request.getParameter("endTime") != null) {
                    Date dt1 = new Date();
                    Date dt2 = new Date();
                    // Hours default to "0" when not given, so the start and end dates cover whole
                    // days from midnight.
                    String startAtHour = request.getParameter("startHour") != null ? request.getParameter("startHour") : "0";
                    String endAtHour = request.getParameter("endHour") != null ? request.getParameter("endHour") : "0";
                    dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(dt1, request.getParameter("startTime"), startAtHour);
                    dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(dt2, request.getParameter("endTime"), endAtHour);
                    hdrMap.put("Start Time", ReportUtil.getInstance().formatDefaultTime(dt1));
                    hdrMap.put("End Time", ReportUtil.getInstance().formatDefaultTime(dt2));

                }

                if (request.getParameter("excludedDays") != null) {
                    HashMap hash = new HashMap(7);
                    hash.put("Sunday", NmsUtil.GetString("webclient.admin.scheduledt.sunday"));
                    hash.put("Monday", NmsUtil.GetString("webclient.admin.scheduledt.monday"));
                    hash.put("Tuesday", NmsUtil.GetString("webclient.admin.scheduledt.tuesday"));
                    hash.put("Wednesday", NmsUtil.GetString("webclient.admin.scheduledt.wednesday"));
                    hash.put("Thursday", NmsUtil.GetString("webclient.admin.scheduledt.thursday"));
                    hash.put("Friday", NmsUtil.GetString("webclient.admin.scheduledt.friday"));
                    hash.put("Saturday", NmsUtil.GetString("webclient.admin.scheduledt.saturday"));
                    // The excluded day names are localised and joined with commas. For example,
                    // "Sunday, Monday" becomes the localised "Sunday,Monday" with no space.
                    String[] daysExcluded = request.getParameter("excludedDays").split(",");
                    String excluded = "";
                    for (String days : daysExcluded) {
                        if ("".equals(excluded)) {
                            excluded = hash.get(days.trim()).toString();
                        } else {
                            excluded = excluded + ',' + hash.get(days.trim());
                        }
                    }
                    hdrMap.put("webclient.report.Excluded.Days.pdf.header", excluded);
                }


                if (rparams.range != null) {
                    // Range type 0 shows All, 1 shows the top N, and anything else the bottom N,
                    // with N appended directly. For example, type 1 with showOnly 10 gives the
                    // Only Top label followed by 10.
                    range = (rparams.range.type == 0) ? NmsUtil.GetString("All") : ((rparams.range.type == 1 ? NmsUtil.GetString("Only Top") : NmsUtil.GetString("Only Bottom")) + rparams.range.showOnly);  //No I18N
                    hdrMap.put("Showing", range); //No I18N
                }
                // Data collection logs describe the monitor and devices instead of a business
                // view. "IntfStats" is shown as Interfaces.
                if (("dataCollectionLog").equals(reResp.pageDef)) {
                    hdrMap.remove("Business View");
                    String pollingObj = request.getParameter("pollingObject");
                    if (pollingObj != null) {
                        hdrMap.put("Monitor", (pollingObj.replace("#", "-"))); //No I18N
                        if (pollingObj.equals("IntfStats")) {
                            hdrMap.put("Monitor", "Interfaces");
                        }
                    } else {
                        hdrMap.put("Monitor", "All");
                    }
                    String deviceName = request.getParameter("deviceName");
                    if (deviceName != null) {
                        hdrMap.put("webclient.filter.devices", (deviceName));
                    } else {
                        hdrMap.put("webclient.filter.devices", (NmsUtil.GetString("webclient.reports.alldevices.id")));
                    }
                }

                // The VM list ignores scope and period headers and shows the VM type instead, with
                // VMware as the default for an absent or empty vtype.
                if (("ListofAllVMs").equals(reResp.pageDef)) {
                    hdrMap.remove("Time Window");
                    hdrMap.remove("Business View");
                    hdrMap.remove("widget.name.logicalgroup");
                    hdrMap.remove("Showing");
                    hdrMap.remove("Period");
                    String vtype = request.getParameter("vtype");
                    if (vtype != null && !vtype.equals("")) {
                        if (vtype.equals("vmware")) {
                            hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), "VMware-VM");
                        } else if (vtype.equals("hyperv")) {
                            hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), "HyperV-VM");
                        } else if (vtype.equals("nutanix")) {
                            hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), NutanixConstants.nutanix_VM);
                        } else if (vtype.equals("xen")) {
                            hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), "Xen-VM");
                        }
                    } else {
                        hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), "VMware-VM");
                    }
                }

                if (("diskForecastByUsage").equals(reResp.pageDef) || ("forecastReportByUsage").equals(reResp.pageDef)) {
                    hdrMap.remove("Time Window");
                    hdrMap.remove("Business View");
                    hdrMap.remove("widget.name.logicalgroup");
                    hdrMap.remove("Showing");
                    hdrMap.remove("Period");
                }

                if (("notificationProfile").equals(reResp.pageDef)) {
                    hdrMap.remove("Time Window");
                    hdrMap.remove("Business View");
                    hdrMap.remove("widget.name.logicalgroup");
                    String deviceName = request.getParameter("deviceName");
                    String profileId = request.getParameter("profileId");
                    if (profileId != null && !profileId.equals("")) {
                        hdrMap.put("webclient.module.pii.notificationProfile", (new NotificationUtil().getProfileNameByID(Long.parseLong(profileId))));
                    } else {
                        hdrMap.put("webclient.module.pii.notificationProfile", (NmsUtil.GetString("webclient.reports.allprofiles.id")));
                    }

                    if (deviceName != null && !deviceName.equals("")) {
                        hdrMap.put("webclient.filter.devices", (deviceName));
                    } else {
                        hdrMap.put("webclient.filter.devices", (NmsUtil.GetString("webclient.reports.alldevices.id")));
                    }
                }

                // The forecast trend header lists only the device, monitor, period and site or
                // probe. Every generic header is dropped.
                if (reResp != null && "webclient.opm.reports.forecasttrend.name".equals(reResp.pageDef)) {

                    hdrMap.remove("Time Window");
                    hdrMap.remove("Business View");
                    hdrMap.remove("widget.name.logicalgroup");
                    hdrMap.remove("Showing");
                    hdrMap.remove("Period");
                    hdrMap.remove("Group");
                    hdrMap.remove("Start Time");
                    hdrMap.remove("End Time");
                    hdrMap.remove("Category");
                    hdrMap.remove("Site");

                    String moid = request.getParameter("listComponent");
                    String pollIDString = request.getParameter("pollID");
                    String timeForForecastTrend = request.getParameter("time");
                    String siteID = request.getParameter("customerId");
                    String probeID = request.getParameter("probeId");
                    // When customerId is absent, selCustomerID and regionID are used as the site
                    // and probe.
                    if (siteID == null) {
                        siteID = request.getParameter("selCustomerID");
                        probeID = request.getParameter("regionID");
                    }
                    // For interactive calls, the required forecast inputs are checked in order:
                    // listComponent, pollID, time, then the site and probe on central servers.
                    // Email calls skip these checks and read the selections from the report
                    // response below.
                    if (moid == null && !isEmail) {
                        params.resp.prop.put("params", "listComponent");
                        repVec.add(graphProps);
                        params.resp.prop.put("reportsDataList", repVec);
                        params.resp.getReportsDataResponse(params, request, response);
                        return;
                    }
                    if (pollIDString == null && !isEmail) {
                        params.resp.prop.put("params", "pollID");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                    } else if (timeForForecastTrend == null && !isEmail) {
                        params.resp.prop.put("params", "time");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                    } else {
                        if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                            if (siteID == null && !isEmail) {
                                params.resp.prop.put("params", "customerId");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                                return;
                            } else if (probeID == null && !isEmail) {
                                params.resp.prop.put("params", "probeId");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                                return;
                            } else if (!isEmail && !ForecastTrendUtil.getInstance().isAuthorizedRequest(APIUtil.getInstance().getUserId(), Long.valueOf(siteID), probeID)) {
                                OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] Unauthorized Access");
                                APIError.unAuthorizedAccess(request, response);
                                return;
                            }
                        }
                        if (NmsUtil.isOPMCentral && (siteID == null) && !isEmail) {
                            params.resp.prop.put("params", "customerId");
                            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                            return;
                        }
                    }
                    String startTime = request.getParameter("fromTime");
                    String endTime = request.getParameter("toTime");
                    Long pollID = -1L;
                    if (pollIDString != null && !"".equals(pollIDString)) {
                        pollID = Long.parseLong(pollIDString);
                    }
                    // Email requests take the device, poll, time, site, probe and custom range
                    // from the report's own selections. A missing or "Select" device aborts with a
                    // mail failure message.
                    if (isEmail) {
                        moid = (String) ((Map) reResp.additionalRespData).get("SelecteddeviceName");
                        if (moid == null || "Select".equals(moid)) {
                            mailResp.put("error", NmsUtil.GetString("webclient.support.upload.mail.failure"));
                            params.resp.sendResponse(response, mailResp.toString());
                            return;
                        }
                        pollID = (Long) ((Map) reResp.additionalRespData).get("SelectedpollID");
                        timeForForecastTrend = (String) ((Map) reResp.additionalRespData).get("Selectedtime");
                        siteID = (String) ((Map) reResp.additionalRespData).get("SelectedcustomerId");
                        probeID = (String) ((Map) reResp.additionalRespData).get("SelectedprobeId");
                        startTime = (String) ((Map) reResp.additionalRespData).get("SelectedfromTime");
                        endTime = (String) ((Map) reResp.additionalRespData).get("SelectedtoTime");
                    }

                    DeviceCache device = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(moid));
                    String deviceName = "";
                    String deviceDisplayName = "";

                    if (device != null) {
                        deviceDisplayName = device.getDisplayName();
                        deviceName = device.getName();
                    }
                    // The cached display name is tried first, then the managed object display
                    // name, and last the internal device name.
                    if (deviceDisplayName != null && !"".equals(deviceDisplayName)) {
                        hdrMap.put("webclient.reports.tags.DeviceName", deviceDisplayName);
                    } else {
                        deviceDisplayName = MODBUtil.getInstance().getDisplayNameForID(Long.valueOf(moid));
                        if (deviceDisplayName == null) {
                            deviceDisplayName = deviceName;
                        }
                        hdrMap.put("webclient.reports.tags.DeviceName", deviceDisplayName);
                    }

                    String graphDisplayName = ForecastTrendUtil.getInstance().getGraphDisplayName(deviceName, pollID);
                    if (graphDisplayName != null && !"".equals(graphDisplayName)) {
                        hdrMap.put("webclient.reports.tags.monitorname", graphDisplayName);
                    }

                    // Known period ids are turned into resource keys. "custom" becomes a formatted
                    // from-to text, and any other value is shown unchanged.
                    if (timeForForecastTrend.equals("Next_12_hours")) {
                        timeForForecastTrend = "webclient.opm.dashboard.forecasttrend.next12hours";
                    } else if (timeForForecastTrend.equals("Next_24_hours")) {
                        timeForForecastTrend = "webclient.opm.dashboard.forecasttrend.next24hours";
                    } else if (timeForForecastTrend.equals("Today")) {
                        timeForForecastTrend = "webclient.devices.graph.Today";
                    } else if (timeForForecastTrend.equals("This_Week")) {
                        timeForForecastTrend = "webclient.reports.timeframe.thisweek";
                    } else if (timeForForecastTrend.equals("Next_7_days")) {
                        timeForForecastTrend = "webclient.opm.dashboard.forecasttrend.next7days";
                    } else if (timeForForecastTrend.equals("Next_14_days")) {
                        timeForForecastTrend = "webclient.opm.dashboard.forecasttrend.next14days";
                    } else if (timeForForecastTrend.equals("custom")) {
                        Object[] args = {startTime, endTime};
                        timeForForecastTrend = NmsUtil.GetString("webclient.reports.topN.custperiod") + " " + MessageFormat.format(NmsUtil.GetString("webclient.reports.ataglance.title"), args);
                    }
                    hdrMap.put("webclient.vimonitor.devices.overview.TimePeriod", timeForForecastTrend);

                    // On MSP and RMM central the header shows customer and probe. On OPM central
                    // the customer name is shown under the probe label.
                    if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                        Properties customerInfo = CustomerHandler.getInstance().getCustomerInfo(Long.valueOf(siteID));
                        String customerDisplayName = customerInfo.getProperty("CustomerName", "");
                        hdrMap.put("msp.billing.invoicedetails.export.pdf.customerName", customerDisplayName);
                        String probeDisplayName = OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeID).longValue());
                        hdrMap.put("webclient.admin.profiledetails.message.ProbeName", probeDisplayName);
                    } else if (NmsUtil.isOPMCentral) {
                        String customerDisplayName = OpmeeHandler.getInstance().getCustomerDisplayName(Long.valueOf(siteID));
                        hdrMap.put("webclient.admin.profiledetails.message.ProbeName", customerDisplayName);
                    }
                }
                Map auditOperations = OpManagerServerUtil.auditOperations;
                if (viewAs != null) {
                    if (viewAs.equals("PDF")) { //No I18N
                        // PDF export of the Alert History Report only sets an error message and
                        // returns, so the response-writing code at the end of the method is not
                        // reached.
                        if (rparams.name.equals("Alert History Report")) {
                            params.resp.prop.put("errorMessage", "PDF Report Export is restricted for Alert History Report");
                            return;
                        } else {
                            // When there is no data, each export returns the normal data response
                            // instead of an empty file.
                            if ((graphProps.get("message") != null) && (graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable")))) { //No I18N
                                repVec.add(graphProps);
                                params.resp.prop.put("reportsDataList", repVec);
                                params.resp.getReportsDataResponse(params, request, response);
                                return;
                            }
                            // VPN summary reports are rendered through CustomReportUtil, which
                            // needs webkit to be present, rather than through generatePDF.
                            if (reResp.additionalRespData != null && reResp.additionalRespData.get("vpnReportType") != null && reResp.additionalRespData.get("vpnReportType").equals("VPNSummaryReport")) {
                                if (!CustomReportUtil.webkitExistence) {
                                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
                                    return;
                                }
                                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateVPNReport(util.listToJSONArray((List<String>) reResp.reportData), util.listToJSONArray((List<String>) reResp.headers), null), response, rparams.name);
                                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
                                return;
                            }
                            // Successful exports are audited after the file is written and return
                            // directly.
                            generatePDF(hdrMap, reResp, request, response, rparams, false);
                            AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
                            return;

                        }
                    } else if (viewAs.equals("XLS")) { //No I18N
                        if ((graphProps.get("message") != null) && (graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable")))) { //No I18N
                            repVec.add(graphProps);
                            params.resp.prop.put("reportsDataList", repVec);
                            params.resp.getReportsDataResponse(params, request, response);
                            return;
                        }
                        generateXLS(hdrMap, reResp, request, response, rparams);
                        AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportxls"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"), 3, null);
                        return;
                    } else if (viewAs.equals("DOCX")) { //No I18N
                        if ((graphProps.get("message") != null) && (graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable")))) { //No I18N
                            repVec.add(graphProps);
                            params.resp.prop.put("reportsDataList", repVec);
                            params.resp.getReportsDataResponse(params, request, response);
                            return;
                        }
                        generateDOCX(hdrMap, reResp, request, response, rparams);
                        return;
                    }
                    repVec.add(graphProps);
                    params.resp.prop.put("reportsDataList", repVec);
                }
                if (isEmail) {
                    // Customers and users holding any operator role may not email reports.
                    boolean isCustomer = (Boolean) userProps.get("isCustomer");
                    List<String> operatorRoles = new ArrayList<String>(Arrays.asList(UserUtil.OPERATOR_ROLES));
                    if (isCustomer || (!Collections.disjoint(userRoles, operatorRoles))) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                        return;
                    } else {
                        request.getParameter("emailID");
                        //send a pdfFileName attachment in email
                        String pdfFileName = null;
                        // The attachment is either the VPN summary file or the PDF written by
                        // generatePDF, with the latter in mail mode.
                        if (reResp.additionalRespData != null && reResp.additionalRespData.get("vpnReportType") != null && reResp.additionalRespData.get("vpnReportType").equals("VPNSummaryReport")) {
                            if (!CustomReportUtil.webkitExistence) {
                                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
                                return;
                            }
                            pdfFileName = CustomReportUtil.getInstance().generateVPNReport(util.listToJSONArray((List<String>) reResp.reportData), util.listToJSONArray((List<String>) reResp.headers), null);
                            AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
                        } else {
                            pdfFileName = generatePDF(hdrMap, reResp, request, response, rparams, true);
                        }
                        MailServerHandler.getInstance();
                        Properties mailServerProps = MailServerHandler.getPrimaryMailServer();
                        // Without a primary mail server, no mail is attempted and the reply
                        // carries the mail server message.
                        if (mailServerProps != null) {
                            boolean suc = false;
                            try {
                                // When attachment security is enabled, the PDF is encrypted before
                                // sending. A failure in encryption or sending gives the same
                                // failure reply, and only a successful send is audited.
                                if (AttachmentSecurityUtil.isEnabled) {
                                    EncryptPDF enc = new EncryptPDF();
                                    enc.doEncryptPDF(pdfFileName);
                                }
                                sendReportInMail(mailServerProps, request, pdfFileName);

                                suc = true;
                            } catch (Exception e) {
                                suc = false;
                                e.printStackTrace();
                            }
                            if (suc) {
                                mailResp.put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.support.upload.mail.success")));
                                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.support.upload.mail.success"), (reportName) + " - " + NmsUtil.GetString("webclient.support.upload.mail.success"), 3, null);
                            } else {
                                mailResp.put("error", NmsUtil.GetString("webclient.support.upload.mail.failure"));
                            }
                        } else {
                            mailResp.put("error", NmsUtil.GetString("webclient.admin.mailserver.message"));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This runs after the try block, so it also runs when report generation threw part way
        // through. headersVal is the same list object as reResp.headers, so these in-place
        // replacements change the headers already placed in graphProps. Only the first "Min",
        // "Max" and "Avg %" entries are localised, because indexOf returns the first match.
        if (headersVal != null && !headersVal.isEmpty()) {
            if (headersVal.contains("Min")) {
                headersVal.set(headersVal.indexOf("Min"), NmsUtil.GetString("webclient.reports.tags.min"));
            }
            if (headersVal.contains("Max")) {
                headersVal.set(headersVal.indexOf("Max"), NmsUtil.GetString("webclient.reports.tags.max"));
            }
            if (headersVal.contains("Avg %")) {
                headersVal.set(headersVal.indexOf("Avg %"), NmsUtil.GetString("webclient.reports.tags.avg") + " %");
            }
        }
        // Every path that did not return early ends here, including paths where an exception was
        // swallowed above. Email requests get the JSON built in mailResp; any other request gets
        // the normal reports response built from params.resp.prop.
        if (isEmail) {
            params.resp.sendResponse(response, mailResp.toString());
        } else {
            params.resp.getReportsDataResponse(params, request, response);
        }
    }

    public void createScheduleReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            ArrayList deviceArrayList;
            Properties prop = new Properties();
            
            boolean toModify = "true".equals(request.getParameter("toModify"));
            ScheduleReports schreports = new ScheduleReports();
            String scheduleName = request.getParameter("schedulename");
            Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");
            Matcher matcher = namePattern.matcher(scheduleName);
            if(!toModify && matcher.find()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.reports.schedulename")));
                return;
            }
            if(!toModify && schreports.checkForName(scheduleName)) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.schedule.name.exists")));
                return;
            }
            long  userID = APIUtil.getInstance().getUserId();
            if (!ReportDataUtil.getInstance().checkAPMStatusForReports(userID)) {
                String reports = request.getParameter("selectedReportList");
                if (reports != null && !reports.isEmpty()) {
                    List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
                    String[] reportList = reports.split(",");
                    for (String reportName : reportList) {
                        if (apmReportsList != null && apmReportsList.contains(reportName)) {
                            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                            return;
                        }
                    }
                }
                Set apmSchNameList = ReportsDataStore.getInstance().getApmScheduleNames();
                if (apmSchNameList != null && apmSchNameList.contains(scheduleName)) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
            } 
            String scheduleSelected = request.getParameter("scheduleSelected");
            String reportType = request.getParameter("reportType");
            String reportFormat = request.getParameter("ReportFormatType");
            String sendtype = request.getParameter("Sendtype");
            String scheduleFrequency = request.getParameter("frequencyType");
            String isBusinessView = request.getParameter("isBusinessView");
            String isBusinessHour = request.getParameter("isBusinessHour");
            String businessRuleID = request.getParameter("businessRuleID");
            String emailIDs = request.getParameter("Emailto");
            String mailSubject = request.getParameter("mailSubject");
            String mailMsg = request.getParameter("mailMsg");
            String publishIds = request.getParameter("Publishto");
            String dayOfTheWeek = request.getParameter("daysSelected");
            String monthOfTheYear = request.getParameter("monthsSelected");
            String dayOfTheMonth = request.getParameter("Day");
            String hours = request.getParameter("Hours");
            String minutes = request.getParameter("Minutes");

            String isLogicalGroup=request.getParameter("isLogicalGroup");
 
            prop.setProperty("scheduleName", scheduleName);
            prop.setProperty("scheduleSelected",scheduleSelected);
            prop.setProperty("reportType", reportType);
            prop.setProperty("reportFormat", reportFormat);
            prop.setProperty("sendtype", sendtype);
            prop.setProperty("scheduleFrequency", scheduleFrequency);
            prop.setProperty("isBusinessView", isBusinessView);
            prop.setProperty("isLogicalGroup",isLogicalGroup);
        
                   
            if(Boolean.valueOf(isBusinessHour)){
                prop.setProperty("isBusinessHour", isBusinessHour);
                prop.setProperty("businessRuleID", businessRuleID );
            }
        
            if(Boolean.valueOf(isBusinessView)){
                prop.setProperty("isBusinessView", "true");
                prop.setProperty("BusinessView", request.getParameter("selectedBView") );
            }
            if (Boolean.valueOf(isLogicalGroup)){
                    prop.setProperty("LogicalGroup", request.getParameter("selectedLogicalGroup"));
            }
            if(emailIDs != null){
                prop.setProperty("emailIDs", emailIDs);
            }
            if(mailSubject != null){
                prop.setProperty("mailSubject", mailSubject);
            }
            if(mailMsg != null){
                prop.setProperty("mailMsg", mailMsg);
            }
            if(publishIds != null){
                prop.setProperty("publishIds", publishIds);
            }
        
            prop.setProperty("dayOfTheWeek", dayOfTheWeek);
            prop.setProperty("monthOfTheYear", monthOfTheYear);
            prop.setProperty("dayOfTheMonth", dayOfTheMonth);
            prop.setProperty("hours", hours);
            prop.setProperty("minutes", minutes);

            String excludedDays = request.getParameter("excludedDays");
            if(excludedDays != null) {
                prop.setProperty("excludedDays",excludedDays);
            }

            if (reportType.equalsIgnoreCase("1"))
            {
                String DeviceOption = request.getParameter("selectedDeviceOption");
                String availPeriod = request.getParameter("periodSelect");
                String TimeWindow = request.getParameter("timeWindow");
                prop.setProperty("DeviceOption", DeviceOption);
                prop.setProperty("availPeriod", availPeriod);
                prop.setProperty("TimeWindow", TimeWindow);
                deviceArrayList=new ArrayList();
                if (DeviceOption.equals("CATEGORY"))
                {
                    String selCategory = request.getParameter("SelectedCategory");
                    prop.setProperty("selectedCategory", selCategory);
                    Properties dispProp = DeviceDetailsUtil.getDeviceLists(selCategory);
                    Vector displayList = (Vector)dispProp.get("list");
                    for(int i=0;i < displayList.size() ;i++){
                        deviceArrayList.add(i,displayList.get(i));
                    }
                }
                else if(DeviceOption.equals("BVIEW")){
                    Vector devices = DeviceDetailsUtil.getDevicesInBusinessView(request.getParameter("selectedBView"));
                    for(int i=0;i < devices.size() ;i++){
                        deviceArrayList.add(i,devices.get(i));
                    }
                }
                else if(DeviceOption.equals("LOGICALGROUP")){
                    Vector devices = LogicalGroupUtil.getInstance().getDeviceNames(request.getParameter("selectedLogicalGroup"));
                    for (int i =0; i< devices.size(); i++) {
                        deviceArrayList.add(i,devices.get(i));
                    }
                }
                else if(DeviceOption.equals("MANUAL")){
                    Vector devices = new Vector(Arrays.asList(request.getParameter("selectedDeviceList").split(",")));
                    for(int i=0;i < devices.size() ;i++){
                        deviceArrayList.add(i,devices.get(i));
                    }
                }
                prop.setProperty("reportType", "1");
                schreports.update(prop, deviceArrayList, toModify);
            }
            else if(reportType.equalsIgnoreCase("2"))
            {
                prop.setProperty("Range", request.getParameter("SelectedRange"));
                prop.setProperty("TimePeriod", request.getParameter("TimePeriodRange"));
                prop.setProperty("TimeWindow", request.getParameter("timeWindow"));
                deviceArrayList = new ArrayList();
                Vector repVector = new Vector(Arrays.asList(request.getParameter("selectedReportList").split(",")));
                for(int i=0;i < repVector.size() ;i++){
                    deviceArrayList.add(i,repVector.get(i));
                }
                prop.setProperty("reportType", "2");
                schreports.update(prop, deviceArrayList, toModify);
                toModify=false;
            }
            else if (reportType != null )
            {
                prop.setProperty("reportType", reportType);
                schreports.update(prop, null,true);
                toModify=true;
            }
            
            Map auditOperations = OpManagerServerUtil.auditOperations;
            if(toModify ){
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.schedule.added"),scheduleName+ " - " +NmsUtil.GetString("webclient.api.schedule.update.success"),3,null);
            }else{
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.schedule.added"),scheduleName+ " - " + NmsUtil.GetString("webclient.api.schedule.create.success"),3,null);
            }
            /*Hide the report action messages*/
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("REPORTS_ACTION1");
            msgProvider.hideMessageForAction("REPORTS_ACTION4");
            ReportsDataStore dataStore = ReportsDataStore.getInstance();
            List apmReportsList = dataStore.getApmReportNames();
            String selectedRepList = request.getParameter("selectedReportList");
            boolean isModify = "true".equals(request.getParameter("toModify"));
            if (selectedRepList != null)
            {
               String[] selectedReportList = selectedRepList.split(",");
               if(!isModify){
                    boolean isDuplicate = false;
                    for (String reportName : selectedReportList) {
                        if (apmReportsList != null && apmReportsList.contains(reportName)) {
                            dataStore.setApmScheduleName(scheduleName, userID);
                            break;
                        }
                        Long reportID = ReportsDataStore.getInstance().getReportIDFromName(reportName);
                        ReportData reportData = ReportDataUtil.getInstance().getReportDataFromCache(reportID);
                        if(ReportConstants.DEFAULT_REPORTS_WITH_OTHER_MODULES_DATA.contains(reportData.dataSourceName) && !isDuplicate){
                            dataStore.setSpecialScheduleMap(scheduleName, String.valueOf(userID));
                            isDuplicate = true;
                        } else if (reportData.reportType.equals(ReportConstants.ADVANCED_REPORT_TYPE) && dataStore.getSpecialAdvancedReportNames().contains(reportName) && !isDuplicate){
                           dataStore.setSpecialScheduleMap(scheduleName, String.valueOf(userID));
                           isDuplicate = true;
                        }
                    }
                }else{
                    boolean isApmReportPresent = false;
                    boolean isDuplicate = false;
                    Map<String,String> specialScheduleMap = dataStore.getSpecialScheduleNameVsUserID();
                    boolean isScheduleBeforeInCache = specialScheduleMap.containsKey(scheduleName) ? true : false;
                    boolean isScheduleNowInCache = false;
                    for (String reportName : selectedReportList) {
                        if (apmReportsList != null && apmReportsList.contains(reportName)) {
                            isApmReportPresent = true;
                            break;
                        }
                        Long reportID = ReportsDataStore.getInstance().getReportIDFromName(reportName);
                        ReportData reportData = ReportDataUtil.getInstance().getReportDataFromCache(reportID);
                        if(ReportConstants.DEFAULT_REPORTS_WITH_OTHER_MODULES_DATA.contains(reportData.dataSourceName)){
                            isScheduleNowInCache = true;
                            if(!isScheduleBeforeInCache || ((!specialScheduleMap.get(scheduleName).equals(String.valueOf(userID)))&& !isDuplicate)){
                                dataStore.setSpecialScheduleMap(scheduleName, String.valueOf(userID));
                                isDuplicate = true;
                            }
                        } else if (reportData.reportType.equals(ReportConstants.ADVANCED_REPORT_TYPE) && dataStore.getSpecialAdvancedReportNames().contains(reportName)){
                            isScheduleNowInCache = true;
                            if(!isScheduleBeforeInCache || ((!specialScheduleMap.get(scheduleName).equals(String.valueOf(userID)))&& !isDuplicate)){
                                dataStore.setSpecialScheduleMap(scheduleName, String.valueOf(userID));
                                isDuplicate = true;
                            }
                        } 
                    }
                    if(isScheduleBeforeInCache && !isScheduleNowInCache){
                        dataStore.removeSpecialScheduleMap(scheduleName);
                    }
                    if(isApmReportPresent){
                        dataStore.setApmScheduleName(scheduleName, userID);
                    }else{
                        dataStore.removeApmScheduleName(scheduleName);
                    }
                } 
            }
        } catch(Exception e){
            e.printStackTrace();
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.schedule.create.failure")));
            return ;
        }

        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.schedule.create.success")));
    }

	public void scheduleReportEditProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		Map responseMap = new HashMap();
		ScheduleReports schreports = new ScheduleReports();
		String scheduleToModify=request.getParameter("name");
		// The permission for the named schedule is checked before any schedule data is read. A
		// user without it gets only the 5050 response from the else branch.
		if(ReportDataUtil.getInstance().validateScheduleReportPermission(scheduleToModify,APIUtil.getInstance().getUserId())){
			String[] hourslist= ((ScheduleReportUtil.getInstance().getHoursList()));
			responseMap.put("HoursList",hourslist); 
			String[] minuteslist= ScheduleReportUtil.getInstance().getMinutesList();
			responseMap.put("MinutesList",minuteslist); 
			String[] reportformatlist= ScheduleReportUtil.getInstance().getReportFormatList();
			responseMap.put("ReportFormatList",reportformatlist);
			String[] DaysList=ScheduleReportUtil.getInstance().getDaysList();
			responseMap.put("DaysList",DaysList);
			long userID=APIUtil.getInstance().getUserId();
			// When the APM status check fails for this user, editing an APM schedule is refused
			// with 5050 before its properties are loaded.
			if(!ReportDataUtil.getInstance().checkAPMStatusForReports(userID)){
			Set apmSchNameList=ReportsDataStore.getInstance().getApmScheduleNames();
			if(apmSchNameList!=null && apmSchNameList.contains(scheduleToModify)){
				params.resp.sendResponse(response,getResponseData(params.resp,5050));
				return;
			}
			}
			Properties modprop = schreports.getAllValuesForScheduleName(scheduleToModify);
			ScheduleReportUtil.getInstance().setFormatAndSendType(modprop, responseMap);
			
			responseMap.put("mailSubject",modprop.getProperty("mailSub"));
	        responseMap.put("mailMsg",modprop.getProperty("mailMsg"));
	        
	        responseMap.put("excludedDays",modprop.get("excludedDays"));

        	// reportType must be a numeric string, otherwise this throws. Types 7, 9 and 10 are
        	// limited to PDF, and so is type 3 when a dataType is stored.
        	long repType = new Long(modprop.getProperty("reportType")).longValue();
              if((repType == 7)||(repType == 9)||(repType == 10)||(((repType == 3) && (modprop.getProperty("dataType")) != null))){
                  responseMap.put("onlyPDF","true");
        }
		String frequency = modprop.getProperty("frequency");
		// frequency must be present, otherwise this throws. Any value other than "Monthly" or
		// "Weekly" is shown as Daily. The hours and minutes are parsed as integers, so non-numeric
		// stored values throw.
		if ((frequency.equals("Monthly"))){
			responseMap.put("HoursMonthly",new Integer(modprop.getProperty("hours")));
                    responseMap.put("MinutesMonthly",new Integer(modprop.getProperty("minutes")));
                    String day=modprop.getProperty("dayString");
               		responseMap.put("Day",new Integer(day));
                	responseMap.put("frqType","Monthly");
                	String monthsstr=modprop.getProperty("months");
                	// A stored months value such as "1,4,7" splits into three entries before
                	// selectmonths is called. The weekdays string below is split the same way.
                	String[] months=monthsstr.split(",");
                	Properties monthsprop=ScheduleReportUtil.getInstance().selectmonths(months);
                	responseMap.put("monthsDisplay",monthsprop);
		}else if((frequency.equals("Weekly"))){
			responseMap.put("HoursWeekly",new Integer(modprop.getProperty("hours")));
			responseMap.put("MinutesWeekly",new Integer(modprop.getProperty("minutes")));
			responseMap.put("frqType","Weekly");
			String daysstr=modprop.getProperty("weekdays");
			String[] weekdays=daysstr.split(",");
			Properties props=ScheduleReportUtil.getInstance().selectDays(weekdays);
			responseMap.put("daysDisplay",props);
		}else{
			responseMap.put("HoursDaily",new Integer(modprop.getProperty("hours")));
			responseMap.put("MinutesDaily",new Integer(modprop.getProperty("minutes")));
			responseMap.put("frqType","Daily");
		}
		
            // scheduleType "1" is a device availability schedule and "2" is a top-N report
            // schedule. Any other value is treated as a per-device graph schedule with its own
            // response keys.
            if ((modprop.getProperty("scheduleType")).equals("1")){
                	responseMap.put("scheduleselected","DEVICESAVAILABILITY");
                	String deviceOpt=modprop.getProperty("deviceOption");
                	responseMap.put("selectedDeviceOption",deviceOpt);
                	responseMap.put("periodSelect", modprop.getProperty("availPeriod"));
                                     responseMap.put("periodList", AvailabilityReportConstants.PERIOD_LIST);
            		responseMap.put("periodListDisp",AvailabilityReportConstants.PERIOD_VALUES);
	            responseMap.put("timeWindows",ReportUtil.timeWindows);
	            responseMap.put("timeWindowsDisplay",ReportUtil.timeWindowsDisplay);
		// The response carries either a business rule id with the rule names, or a time window,
		// never both.
		if (modprop.getProperty("BusinessRuleID")!= null){
        			responseMap.put("BusinessRuleID", modprop.getProperty("BusinessRuleID"));
        			responseMap.put("BusinessRuleNames", ReportUtil.businessRule);
		}else
			responseMap.put("timeWindow",modprop.getProperty("TimeWin"));
		
		// deviceOption is expected to be set for type 1 schedules, otherwise this throws. An
		// unmatched option adds no device lists.
		if(deviceOpt.equalsIgnoreCase("CATEGORY")){
			String category = modprop.getProperty("categoryToSet");
                	responseMap.put("SelectedCategory",category);
                	Properties dispProp = DeviceDetailsUtil.getDeviceLists(category);
                	Vector displayList = (Vector)dispProp.get("list");
                	Vector labelDisplayList = (Vector)dispProp.get("displayList");
                 	responseMap.put("displayList",displayList);
                 	responseMap.put("labelDisplayList",labelDisplayList);
                	responseMap.put("ReportTypeDisplay",ScheduleReportUtil.getInstance().getScheduleNameVsID().get(modprop.getProperty("reportType")));	

		}else if(deviceOpt.equalsIgnoreCase("BVIEW")) {
			Properties businessViews = ScheduleReportUtil.getInstance().getAllBusinessViewList();
			String bvname = modprop.getProperty("businessView");
			Enumeration en = businessViews.keys();
		        // The stored business view name is matched to a known view regardless of case and
		        // replaced with that view's exact name, so device lookup and UI selection use the
		        // stored key. With no match, the stored name is kept unchanged.
		        while(en.hasMoreElements()){
        		    String name = (String)en.nextElement();
		            businessViews.getProperty(name);
		            if(bvname.equalsIgnoreCase(name))
		                bvname = name;
		        }
                responseMap.put("selectedBView",bvname);            	
		        Vector devices = DeviceDetailsUtil.getDevicesInBusinessView(bvname);     	
                responseMap.put("displayList",devices);
                responseMap.put("labelDisplayList",devices);  
		}else if(deviceOpt.equalsIgnoreCase("LOGICALGROUP")) {
			HashMap logicalGroups = LogicalGroupUtil.getInstance().getGroupandDisplayNames();
			String logicalGroupname = modprop.getProperty("logicalGroup");
			String logicalGroupDisplayName = (String) logicalGroups.get(logicalGroupname);
			responseMap.put("selectedGroup",logicalGroupname);
			responseMap.put("selectedLogicalGroupDisplayName", logicalGroupDisplayName);  
			Vector<String> devices = LogicalGroupUtil.getInstance().getDeviceNames(logicalGroupname);
			responseMap.put("displayList",devices);
			responseMap.put("labelDisplayList",devices);  
				
		}else if(deviceOpt.equalsIgnoreCase("MANUAL")) {
			String manualDevices = modprop.getProperty("deviceNames");
			if(manualDevices!=null) {
				String[] test=manualDevices.split(",");
                Vector selectedListmod=new Vector();
				// The stored device order is reversed when the list is built, so "a,b,c" becomes
				// [c, b, a].
				for(int i=test.length - 1;i >= 0;i--) 
					selectedListmod.add(test[i]);
				responseMap.put("selectedDeviceList",selectedListmod);
			}else {
				// With no stored device names, an empty string is sent instead of a list.
				responseMap.put("selectedDeviceList","");
			}
		}
		
		responseMap.put("SCHSELECTED","Devices Availability");
		responseMap.put("CategoryList", CategoryHandler.getInstance().getLocalizedCatMap());
		
            Properties businessViews = ScheduleReportUtil.getInstance().getAllBusinessViewList();
		Properties bvProps = ScheduleReportUtil.getInstance().getBVNamesWithDisplayNames(businessViews);
		// The business view and logical group choices are offered only when at least one exists.
		if(businessViews.size() > 0) {
			responseMap.put("showBView","true");
			responseMap.put("bviewList", (String[])bvProps.get("NamesList"));
			responseMap.put("bviewDisplayList", (String[])bvProps.get("DisplayNamesList"));
		}
            List groupList = LogicalGroupUtil.getInstance().getGroupNamesList();
            if(groupList.size() > 0){
        		responseMap.put("showLogicalGroup","true");
			responseMap.put("logicalGroupList", groupList);
			responseMap.put("logicalGroupDisplayList", LogicalGroupUtil.getInstance().getGroupDisplayNameList());
		}
		
            }else if ((modprop.getProperty("scheduleType")).equals("2")){
                	responseMap.put("scheduleselected","ALLREPORTS");
                	String Range = modprop.getProperty("reportRange");
            responseMap.put("SelectedRange",Range);
				responseMap.put("displayScheduleName",modprop.getProperty("ScheduleName"));
		    String timePeriod = modprop.getProperty("timePeriod");
		    String timeWindow = modprop.getProperty("timeWindow");
		    responseMap.put("TimePeriodRange", timePeriod);
                                 responseMap.put("timeWindows",ReportUtil.timeWindows);
		    responseMap.put("timeWindowsDisplay",ReportUtil.timeWindowsDisplay);
		    responseMap.put("selectedReportList",schreports.getReportNames(scheduleToModify));	
		    if (modprop.getProperty("BusinessRuleID")!= null){
        			responseMap.put("BusinessRuleID", modprop.getProperty("BusinessRuleID"));
        			responseMap.put("BusinessRuleNames", ReportUtil.businessRule);
		    }else
			    responseMap.put("timeWindow",timeWindow);

            ScheduleReportUtil.getInstance().updateTimePeriodList(responseMap);
		responseMap.put("RangeList",ScheduleReportUtil.getInstance().getRangeList());
            responseMap.put("RangeListDisplay",ScheduleReportUtil.getInstance().getRangeListDisplayNames());
		
            Properties businessViews = ScheduleReportUtil.getInstance().getAllBusinessViewList();
		Properties bvProps = ScheduleReportUtil.getInstance().getBVNamesWithDisplayNames(businessViews);
	        String bvname = modprop.getProperty("businessView");
		// RepBusinessViews is reset to null first and set to "BVIEW" only for a specific stored
		// view. An empty value or "all" leaves the report scoped to all views.
		responseMap.put("RepBusinessViews",null);
	        if( bvname!=null && !bvname.isEmpty() && !bvname.equalsIgnoreCase("all")){		
              responseMap.put("RepBusinessViews","BVIEW");
 	       Enumeration en = businessViews.keys();
		        while(en.hasMoreElements()){      
			    String name = (String)en.nextElement();
		            businessViews.getProperty(name);
		            if(bvname.equalsIgnoreCase(name))
	    		        bvname = name;
		        }
		        // The matched view is marked as selected only when business views exist. The full
		        // view lists are added below regardless of whether a view was stored.
		        if(businessViews.size() > 0) {
			    responseMap.put("showBView","true");
			    responseMap.put("selectedBView",bvname);
	            }
	        }
	        
		if(businessViews.size() > 0) {		
				responseMap.put("showBView","true");
		    responseMap.put("bviewList", (String[])bvProps.get("NamesList"));
		    responseMap.put("bviewDisplayList", (String[])bvProps.get("DisplayNamesList"));
		}
	        String logicalGroup = modprop.getProperty("logicalGroup");
        		HashMap groupMap = LogicalGroupUtil.getInstance().getGroupandDisplayNames();
	        // A specific logical group, meaning not empty and not "all", sets RepGroups. The
	        // selection is shown only when groups exist.
	        if(logicalGroup!=null && !logicalGroup.isEmpty() && !logicalGroup.equalsIgnoreCase("all")){
			responseMap.put("RepGroups","GROUP");
			if(groupMap.size()>0){
				responseMap.put("showLogicalGroup","true");
				responseMap.put("selectedGroup",logicalGroup);
			}
		}
		
		if(groupMap.size()>0) {
			List groupList = LogicalGroupUtil.getInstance().getGroupNamesList();
        		responseMap.put("showLogicalGroup","true");
        		responseMap.put("groupList", groupMap);
			responseMap.put("logicalGroupList",groupList );
			responseMap.put("logicalGroupDisplayList", LogicalGroupUtil.getInstance().getGroupDisplayNameList());
		}
		
// END OF Business view and Logical group code
		
            }else{                          
            		responseMap.put("schedulename",scheduleToModify);
                	responseMap.put("scheduleSelected",modprop.getProperty("scheduleType"));
                       if((modprop.getProperty("childNames"))!=null){
                       		// When child names exist, deviceNames is built as "children -
                       		// displayNames"; otherwise only the display names are sent.
                       		responseMap.put("deviceNames",(modprop.getProperty("childNames")+" - "+modprop.getProperty("displayNames")));
                       }else{
                       		responseMap.put("deviceNames",modprop.getProperty("displayNames"));
                       }
                	responseMap.put("graphNames",modprop.getProperty("graphName"));
			Vector daysvector =ScheduleReportUtil.getInstance().getdaysVector();
			responseMap.put("showList",daysvector);
			Vector monthsvector = ScheduleReportUtil.getInstance().getmonthsvector();
			responseMap.put("monthList",monthsvector);
            }
			
		params.resp.sendResponse(response,util.mapToJSON(responseMap));
		
		}else{
			 params.resp.sendResponse(response,getResponseData(params.resp,5050));
		}
	}
	
	public void scheduleReportDefaultProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		Map responseMap = new HashMap();
		
		Properties reportTypeProps = new Properties();
		reportTypeProps.setProperty("DEVICESAVAILABILITY",NmsUtil.GetString("webclient.admin.schedulereports.devavailrep"));
		reportTypeProps.setProperty("ALLREPORTS",NmsUtil.GetString("webclient.admin.schedulereports.topnrep"));
		responseMap.put("reportTypeList", reportTypeProps);
		
		// The notification profile list is added only for users who can read notification profiles
		// and are neither customer administrators nor operators.
		if(ITOMAAAUtil.checkUserPermission("notificationProfileRead")							
				&& !ITOMAAAUtil.checkUserPermission("customerAdministrator")
				&& !ITOMAAAUtil.checkUserPermission("customerOperator")){
			responseMap.put("profileList", NotificationHandler.getInstance().getProfileListForReport(null));
		}
		
		// An interface-group user gets only the interface groups linked to that user. Everyone
		// else gets categories, business views and, when permitted, logical groups.
		Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
		if(intfGrpLoginID != null){
			responseMap.put("groupList", GroupUserUtil.getInstance().getGroupsAssociatedToUser(intfGrpLoginID, "interface"));
		}else{
			responseMap.put("categoryList", CategoryHandler.getInstance().getLocalizedCatMap());
			// The thread-local user properties must be set for this request, because USERNAME is
			// read from them without a null check.
			Properties userProps = (Properties)APIThreadLocal.get();
			boolean bvRestricted = ITOMAAAUtil.checkUserPermission("bvRestricted");
			String userName = userProps.getProperty("USERNAME");
			// A business-view-restricted user sees only the views tied to that user name and is
			// never offered logical groups. Other users get the full view list.
			if(bvRestricted)
				responseMap.put("bvList", ScheduleReportUtil.getInstance().getBvlist("true",userName));
			else 
				responseMap.put("bvList", ScheduleReportUtil.getInstance().getBvlist(null,null));
			
			if(ITOMAAAUtil.checkUserPermission("deviceAndInterfaceGroupsRead") && !bvRestricted) {
				responseMap.put("groupList", LogicalGroupUtil.getInstance().getAllGroupsExceptSubGroups());
			}
		}
		
		
		responseMap.put("periodList",AvailabilityReportConstants.PERIOD_LIST);
		responseMap.put("periodListDisp",AvailabilityReportConstants.PERIOD_VALUES);
		 
		responseMap.put("timeWindows",ReportUtil.timeWindows);
		responseMap.put("timeWindowsDisplay",ReportUtil.timeWindowsDisplay);
		responseMap.put("BusinessRuleNames", ReportUtil.getBusinessRuleNames());
		
		responseMap.put("RangeList",ScheduleReportUtil.getInstance().getRangeList());
		responseMap.put("RangeListDisplay",ScheduleReportUtil.getInstance().getRangeListDisplayNames());
			
		responseMap.put("HoursList",ScheduleReportUtil.getInstance().getHoursList());
		responseMap.put("MinutesList",ScheduleReportUtil.getInstance().getMinutesList());	
		responseMap.put("ReportFormatList",ScheduleReportUtil.getInstance().getReportFormatList());
		responseMap.put("DaysList",ScheduleReportUtil.getInstance().getDaysList());
		responseMap.put("daysNameList",ScheduleReportUtil.getInstance().getdaysVector());
		responseMap.put("daysDisplay",ScheduleReportUtil.getInstance().getDaysSelected());
		
		// The value for cleanup interval id 2 is passed to the client as hourlyCleanUpInterval.
		responseMap.put("hourlyCleanUpInterval",DataMgmtHandler.getInstance().getCleanupInterval(2));
		
		ScheduleReportUtil.getInstance().updateTimePeriodList(responseMap);
		
		
		params.resp.sendResponse(response,util.mapToJSON(responseMap));
	}
	
	public void showScheduleReportList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		Map responseMap = new HashMap();
		
		ScheduleReports schreports = new ScheduleReports();
		// Only the language part of the user locale is used. For example, "en_US" becomes "en",
		// and a locale without an underscore is used as it is.
		String locale = (APIUtil.getInstance().getUserLocale().split("_"))[0];
		responseMap.put("scheduleRepList",schreports.getScheduleReportList(locale));
		
		params.resp.sendResponse(response,util.mapToJSON(responseMap));
	}

	/**
     * Enables or disables the selected scheduled reports.
     */
    
    public void enableDisableScheduleReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	
    	ScheduleReports schreports = new ScheduleReports();
    	Map auditOperations=OpManagerServerUtil.auditOperations;
    	
    	String[] ScheduleNameSelected = request.getParameterValues("ScheduleNameSelected");
		boolean accessSchedule = true;
		Long userId = APIUtil.getInstance().getUserId();
		// Each selected name is checked against the calling user before any change. One failure
		// stops the loop and rejects the whole request, so nothing is enabled or disabled in part.
		// A request without "ScheduleNameSelected" gives a null array here, which throws before
		// any check.
		for(String sn : ScheduleNameSelected ){
			if(!ReportDataUtil.getInstance().validateScheduleReportPermission(sn,userId)){
				accessSchedule=false;
				break;
			}
		}
		if(accessSchedule){
    	
        	// A requestType other than "Enable" or "Disable" changes nothing and writes no audit,
        	// yet the generic action message is still sent. A missing requestType throws here.
        	if ((request.getParameter("requestType")).equals("Enable")) {
                    String[] toenable = ScheduleNameSelected;
                    if(toenable != null){
                        schreports.enable(toenable);
                    }
                    // The audit entry lists every selected name through Arrays.toString, for
                    // example "[a, b]", under the operation id for the enabled message key.
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.schedule.enabled"), MessageFormat.format(NmsUtil.GetString("webclient.audit.schedule.enabled"), Arrays.toString(toenable)), 3,null);
        	}else if((request.getParameter("requestType")).equals("Disable")){
                    String[] todisable = ScheduleNameSelected;
                    if(todisable != null){
                    	long userID=APIUtil.getInstance().getUserId();
        			// When the APM status check fails for this user, disabling is refused if any
        			// selected name is an APM schedule. The 5050 response is sent before
        			// schreports.disable runs, so none of the batch is changed.
        			if(!ReportDataUtil.getInstance().checkAPMStatusForReports(userID)){
        				Set apmSchList=ReportsDataStore.getInstance().getApmScheduleNames();
        				for(String schRepName:todisable){
        			if(apmSchList!=null && apmSchList.contains(schRepName)){
        				params.resp.sendResponse(response,getResponseData(params.resp,5050));
        				return;
        			}
        			}
        			}
        			schreports.disable(todisable);
        	}
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.schedule.disabled"), MessageFormat.format(NmsUtil.GetString("webclient.audit.schedule.disabled"), Arrays.toString(todisable)), 3,null);           
            }
    		
    		// This success message is sent for Enable, Disable and unmatched request types alike.
    		params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
		}else{
			 params.resp.sendResponse(response,getResponseData(params.resp,5050));
		}
    }

    public void deleteScheduleReport(APIRequestParams reqParams, HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject jsonObject=new JSONObject();
        ScheduleReports schreports=new ScheduleReports();
        String[] todel=req.getParameterValues("ScheduleNameSelected");

        // Permission is all-or-nothing. One schedule the user may not access rejects the whole
        // request and deletes nothing.
        boolean accessSchedule = true;
        Long userId = APIUtil.getInstance().getUserId();
        if(todel!=null){
            for(String sn:todel){
                if((!ReportDataUtil.getInstance().validateScheduleReportPermission(sn,userId))){
                    accessSchedule = false;
                    break;
                }
            }
        }
        if(accessSchedule){
            Map auditOperations = OpManagerServerUtil.auditOperations;

            if(todel!=null){


                long userID=APIUtil.getInstance().getUserId();
                // When the APM check fails for this user, any APM-owned schedule in the list
                // aborts the request before the delete. This keeps a mixed list from being partly
                // removed.
                if(!ReportDataUtil.getInstance().checkAPMStatusForReports(userID)){
                    Set apmSchList = ReportsDataStore.getInstance().getApmScheduleNames();
                    for(String schRepName:todel)
                    {

                        if(apmSchList != null && apmSchList.contains(schRepName)){
                            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5050));
                            return;
                        }
                    }
                }

                // Deletion happens before the special-schedule map is cleaned up. An exception
                // here leaves both the schedules and the map untouched.
                schreports.delete(todel);
                ReportsDataStore dataStore = ReportsDataStore.getInstance();
                for(String schReportName:todel)
                {
                    if(ReportsDataStore.getInstance().getSpecialScheduleNameVsUserID().containsKey(schReportName)){
                        dataStore.removeSpecialScheduleMap(schReportName);
                    }
                }


                // The audit message lists every requested name, including ones that did not exist.
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.schedule.deleted"), MessageFormat.format(NmsUtil.GetString("webclient.audit.schedule.deleted"), Arrays.toString(todel)), 3, null);
            }
            // A request with no ScheduleNameSelected values still reports success, because nothing
            // is checked or deleted.
            reqParams.resp.sendResponse(res, reqParams.resp.generateResponse(NmsUtil.GetString("webclient.admin.schedulereports.schreports.delete")));
        }
        else{
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5050));
        }

    }

    public void viewScheduleReport(APIRequestParams reqParams, HttpServletRequest req, HttpServletResponse res) throws Exception {
        Map responseMap = new HashMap();
        String parentFile=req.getParameter("schedulename");
        ScheduleReports schreports=new ScheduleReports();
        long userid=APIUtil.getInstance().getUserId();
        if(ReportDataUtil.getInstance().validateScheduleReportPermission(parentFile,APIUtil.getInstance().getUserId())){

            Vector v=schreports.getFilelistPage(parentFile);
            responseMap.put("parentfile",parentFile);

            Object[] args={parentFile};
            if(v.isEmpty()) responseMap.put("resultMsg",MessageFormat.format(NmsUtil.GetString("webclient.admin.schedulereports.noreportyet"),args));
            responseMap.put("tree",v);
            String ReportOutPutType=schreports.getReportOutputType(parentFile);
            if(ReportOutPutType.startsWith("PDF")){
                responseMap.put("ReportFormatImg","images/html_small_savepdf.gif");
            }
            else if(ReportOutPutType.startsWith("XLS")){
                responseMap.put("ReportFormatImg","images/xlexport_ic.gif");
            }

            reqParams.resp.sendResponse(res, util.mapToJSON(responseMap));
        }
        else{
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5050));
        }

    }

    public void downloadScheduleReport(APIRequestParams reqParams, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String scheduleName =req.getParameter("scheduleName");
        if(scheduleName==null || scheduleName.trim().equals("")){
            reqParams.resp.prop.put("params", "scheduleName");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5003));
            return;
        }
        String fileName =req.getParameter("fileName");
        if(fileName==null || fileName.trim().equals("")){
            reqParams.resp.prop.put("params", "fileName");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5003));
            return;
        }
        // Keeps the text between the first and second '/' of the relative path, which is taken to
        // be the schedule-name-plus-date folder. A missing '/' would make these indexes invalid
        // and throw before any check runs.
        String scheduleNameWithDate=fileName.substring(ReportUtil.getInstance().ordinalIndexOf(fileName,'/',1,false)+1,ReportUtil.getInstance().ordinalIndexOf(fileName,'/',2,false));
        // Drops the trailing date part by cutting at the second '-' searched from the end (the
        // true flag). A name such as "Daily-2-x-y" yields "Daily-2", so schedule names may contain
        // '-' as long as the date adds exactly two more.
        String scheduleNameFolder=scheduleNameWithDate.substring(0,ReportUtil.getInstance().ordinalIndexOf(scheduleNameWithDate,'-',2,true));
        fileName = NmsUtil.AIM_ROOT + fileName;
        String scheduleDirectory = NmsUtil.AIM_ROOT+"OPMReports"+File.separator;
        // All three checks must pass before any bytes are written. The folder must match the
        // requested schedule, the resolved path must stay under OPMReports, and the user must hold
        // permission on that schedule. The path check runs on the AIM_ROOT-prefixed name, so it
        // sees the same path that is later served.
        if(!scheduleName.equalsIgnoreCase(scheduleNameFolder) || !ReportUtil.getInstance().checkLFI(fileName,scheduleDirectory) || !ReportDataUtil.getInstance().validateScheduleReportPermission(scheduleName, APIUtil.getInstance().getUserId())){
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5050));
            return;
        }
        // Only .pdf and .xlsx files are served, and any other extension is refused with 5050. The
        // download name is the part after the last '/', so a path built with another separator
        // keeps its directory text in the name.
        if(fileName.endsWith(".pdf")){
            ScheduleReports scheduleReports = new ScheduleReports();
            scheduleReports.saveScheduleReport(fileName, fileName.substring(fileName.lastIndexOf("/")+1), req, res, "application/pdf" );
        }
        else if(fileName.endsWith(".xlsx")){
            ScheduleReports scheduleReports = new ScheduleReports();
            scheduleReports.saveScheduleReport(fileName, fileName.substring(fileName.lastIndexOf("/")+1), req, res,"application/vnd.ms-excel" );
        }
        else{
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5050));
        }
    }

    /* BusinessHours in reports Start */

    public void addBusinessRules(APIRequestParams reqParams, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String businessRuleName = req.getParameter("businessRuleName");
        if(businessRuleName == null || businessRuleName.trim().equals("")){
            reqParams.resp.prop.put("params", "businessRuleName");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5003));
            return;
        }
        // find() rejects the name if any single forbidden character appears anywhere in it.
        Matcher matcher = namePattern.matcher(businessRuleName);
        if(matcher.find()){
            reqParams.resp.sendResponse(res,new JSONObject().put("error",new JSONObject().put("message",NmsUtil.GetString("webclient.businessrule.inavlid.rulename"))).toString());
            return;
        }
        // The duplicate-name check is done only on add. Update does not repeat it.
        if(BusinessHoursInReport.isBusinessRulePresent(businessRuleName)){
            reqParams.resp.sendResponse(res,new JSONObject().put("error",new JSONObject().put("message",NmsUtil.GetString("webclient.businessrule.rule.exist"))).toString());
            return;
        }
        String timeSettings = req.getParameter("timeSettings");
        if(timeSettings == null || timeSettings.trim().equals("")){
            reqParams.resp.prop.put("params", "timeSettings");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5003));
            return;
        }
        // Malformed JSON throws here and ends the request without a handled error response.
        JSONObject ts = new JSONObject(timeSettings);
        if(BusinessHoursInReport.addBusinessRule(businessRuleName, ts, req.getParameter("description"))) {
            reqParams.resp.sendResponse(res, reqParams.resp.generateResponse(NmsUtil.GetString("webclient.businessrule.add.success")));
            AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.businessrule.add.success"),  businessRuleName + " - "+NmsUtil.GetString("webclient.businessrule.add.success"), 3, null);
        }
        else
            reqParams.resp.sendResponse(res, reqParams.resp.generateResponse(NmsUtil.GetString("webclient.businessrule.add.failed")));

    }

    public void updateBusinessRules(APIRequestParams reqParams, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String businessRuleName = req.getParameter("businessRuleName");
        if(businessRuleName == null || businessRuleName.trim().equals("")){
            reqParams.resp.prop.put("params", "businessRuleName");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5003));
            return;
        }
        Matcher matcher = namePattern.matcher(businessRuleName);
        if(matcher.find()){
            reqParams.resp.sendResponse(res,new JSONObject().put("error",new JSONObject().put("message",NmsUtil.GetString("webclient.reports.Reportname"))).toString());
            return;
        }
        String timeSettings = req.getParameter("timeSettings");
        if(timeSettings == null || timeSettings.trim().equals("")){
            reqParams.resp.prop.put("params", "timeSettings");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5003));
            return;
        }
        JSONObject ts = new JSONObject(timeSettings);
        // businessRuleID is not validated. A missing or non-numeric value throws
        // NumberFormatException from Long.valueOf.
        if(BusinessHoursInReport.updateBusinessRule(Long.valueOf(req.getParameter("businessRuleID")),businessRuleName, ts, req.getParameter("description"))) {
            reqParams.resp.sendResponse(res, reqParams.resp.generateResponse(NmsUtil.GetString("webclient.businessrule.update.success")));
            AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.businessrule.update.success"),  businessRuleName + " - "+NmsUtil.GetString("webclient.businessrule.update.success"), 3, null);
        }
        else
            reqParams.resp.sendResponse(res, reqParams.resp.generateResponse(NmsUtil.GetString("webclient.businessrule.update.failed")));

    }

    public void listBusinessRules(APIRequestParams reqParams, HttpServletRequest req, HttpServletResponse res) throws Exception {

        List rules = BusinessHoursInReport.listBusinessRules();
        reqParams.resp.sendResponse(res, util.listToJSON(rules));

    }

    public void viewBusinessRules(APIRequestParams reqParams, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String businessRuleID = req.getParameter("businessRuleID");
        if(businessRuleID == null || businessRuleID.trim().equals("")){
            reqParams.resp.prop.put("params", "businessRuleID");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5003));
            return;
        }
        Map rules = BusinessHoursInReport.getBusinessRuleDetails(businessRuleID);
        reqParams.resp.sendResponse(res, util.mapToJSON(rules));
    }

    public void deleteBusinessRules(APIRequestParams reqParams, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String businessRuleId = req.getParameter("businessRuleId");
        if(businessRuleId == null || businessRuleId.trim().equals("")){
            reqParams.resp.prop.put("params", "businessRuleId");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5003));
            return;
        }
        // "3,7" becomes ["3","7"]. Parts are not trimmed, so "3, 7" passes " 7" on to the criteria
        // and the delete.
        String[] bids = businessRuleId.split(",");
        StringJoiner businessRuleName = new StringJoiner(", ");
        // Rule names are read before deleting so the audit can name the rules, since the rows are
        // gone afterwards. A lookup failure is only printed, and the delete still goes ahead with
        // a blank name list.
        try{
            SelectQuery businessRuleQuery = new SelectQueryImpl(new Table("BusinessRule"));
            businessRuleQuery.addSelectColumn(new Column("BusinessRule", "*"));
            // Operator 8 in this Criteria form matches RULEID against the array of IDs.
            Criteria businessRuleCriteria = new Criteria(new Column("BusinessRule", "RULEID"), bids, QueryConstants.IN);
            businessRuleQuery.setCriteria(businessRuleCriteria);
            DataObject dObj = DataAccess.get(businessRuleQuery);
            Iterator it = dObj.getRows("BusinessRule");
            while (it.hasNext()) {
                Row businessRuleRow = (Row) it.next();
                // getOriginalValue reads the value as loaded, before any change made in this
                // DataObject.
                String ruleName = (String)businessRuleRow.getOriginalValue("RULENAME");
                businessRuleName.add(ruleName);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        if(BusinessHoursInReport.deleteBusinessRule(bids)) {
            reqParams.resp.sendResponse(res, reqParams.resp.generateResponse(NmsUtil.GetString("webclient.businessrule.delete.success")));
            AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.businessrule.delete.success"),  businessRuleName + " - "+NmsUtil.GetString("webclient.businessrule.delete.success"), 3, null);
        }
        else
            reqParams.resp.sendResponse(res, reqParams.resp.generateResponse(NmsUtil.GetString("webclient.businessrule.delete.failed")));
    }

    /* BusinessHours in reports end */

    public void getAPMReportDetails(APIRequestParams reqParams,HttpServletRequest req,HttpServletResponse res) throws Exception{
        if (!AppManagerAuthUtil.isAppManagerInstalled())
        {
            reqParams.resp.sendResponse(res, reqParams.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notinstalled")));
            return;
        }
        // Each gate returns its own error, so the order decides which message is shown when
        // several conditions fail at once.
        if (!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin)
        {
            reqParams.resp.sendResponse(res, reqParams.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.apm.inventory.notrun")));
            return;
        }
        if(!AppManagerAuthUtil.isLoadUserTokenSuccess)
        {
            OpManagerLogger.printLog(1,"[listAPMMonitors] :: User tokens are not loaded");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5050));
            return;
        }
        String reportCategory = req.getParameter("reportCategory");
        if(reportCategory == null)
        {
            reqParams.resp.prop.put("params", "reportCategory");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5003));
            return;
        }
        // A missing category answers 5003, while a blank one answers 5006.
        if(reportCategory.trim().equals("")){
            reqParams.resp.prop.put("params", "reportCategory");
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5006));
            return;
        }
        OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", util.getUserId());
        // Unboxing throws if the cache has no isAPMVisible entry, and apicache itself is assumed
        // to be present for this user.
        Boolean isAPMVisible = apicache.getVisibleModuleMap().get("isAPMVisible");
        if(!isAPMVisible){
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5050));
            return;
        }
        // isAppManagerInstalled is checked again alongside the plugin configuration file, because
        // the file can be missing even when the product is installed.
        if(!AppManagerAuthUtil.isAppManagerInstalled() || !AppManagerAuthUtil.pluginConfFile.exists())
        {
            reqParams.resp.sendResponse(res, reqParams.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.common.appmanager.servertab.pluginstatus.txt")));
            return;

        }
        String userName = OpManagerUtil.getInstance().getUserName(req);
        String reportDetails = AppManagerRequestUtil.getAPMReportDetails(reportCategory,userName);

        // An empty reply is shown as a wait message rather than an error, and "unauthorized" maps
        // to 5050.
        if(reportDetails == null || reportDetails.length() == 0){
            reqParams.resp.sendResponse(res, reqParams.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.wait.message.for.response")));
            return;
        }

        if("unauthorized".equals(reportDetails)){
            reqParams.resp.sendResponse(res, getResponseData(reqParams.resp, 5050));
            return;
        }
        // For these two categories the APM list is appended as filterValues, keeping only
        // RESOURCEID and DISPLAYNAME. A failed or unauthorized lookup leaves reportDetails
        // unchanged. A response-code other than "4000" still adds an empty filterValues list.
        if(reportCategory.equals("MONITOR_GROUP")){
            String monitorGroupDetails = AppManagerRequestUtil.getAPMMonitorGroups("?type=all",userName);
            if(monitorGroupDetails != null && !"".equals(monitorGroupDetails) && !"unauthorized".equals(monitorGroupDetails)) {
                JSONObject jsonObj = new JSONObject(monitorGroupDetails);
                List monitorGroups = new ArrayList();
                // Comparing with equals against the string "4000" means a numeric response-code
                // never matches.
                if (jsonObj.get("response-code").equals("4000")) {
                    JSONArray jsonResult = jsonObj.getJSONObject("response").optJSONArray("result");
                    if(jsonResult != null && jsonResult.length()>0) {
                        for (int i = 0; i < jsonResult.length(); i++) {
                            JSONObject monGroupJsonObj = (JSONObject) jsonResult.get(i);
                            Map monitorGrpMap = new HashMap();
                            monitorGrpMap.put("RESOURCEID", monGroupJsonObj.get("RESOURCEID"));
                            monitorGrpMap.put("DISPLAYNAME", monGroupJsonObj.get("DISPLAYNAME"));
                            monitorGroups.add(monitorGrpMap);
                        }
                    }
                }
                JSONObject monitorGroupObj = new JSONObject(reportDetails);
                monitorGroupObj.put("filterValues",monitorGroups);
                reportDetails = monitorGroupObj.toString();
            }
        }
        else if(reportCategory.equals("TREND_ANALYSIS")){
            String monitorDetails = AppManagerRequestUtil.getAPMMonitors("?type=all",userName);
            if(monitorDetails != null && !"".equals(monitorDetails) && !"unauthorized".equals(monitorDetails)) {
                JSONObject jsonObj = new JSONObject(monitorDetails);
                List monitors = new ArrayList();
                if (jsonObj.get("response-code").equals("4000")) {
                    JSONArray jsonResult = jsonObj.getJSONObject("response").optJSONArray("result");
                    if(jsonResult != null && jsonResult.length()>0) {
                        for (int i = 0; i < jsonResult.length(); i++) {
                            JSONObject monGroupJsonObj = (JSONObject) jsonResult.get(i);
                            Map monitorMap = new HashMap();
                            monitorMap.put("RESOURCEID", monGroupJsonObj.get("RESOURCEID"));
                            monitorMap.put("DISPLAYNAME", monGroupJsonObj.get("DISPLAYNAME"));
                            monitors.add(monitorMap);
                        }
                    }
                }
                JSONObject monitorObj = new JSONObject(reportDetails);
                monitorObj.put("filterValues",monitors);
                reportDetails = monitorObj.toString();
            }
        }
        reqParams.resp.sendResponse(res,reportDetails);
        return;
    }


    /**
     * For ADV Reports
     */
    public void listGeneratedAdvancedReports(APIRequestParams reqParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Map responseMap = new HashMap();
        // These advanced-report endpoints run only in lite central mode. Every other edition gets
        // a FAILED status with no error code.
        if(EEFrameworkUtil.isLiteModeCentral()){
            // A missing or non-numeric reportId throws NumberFormatException out of the handler.
            long reportId = Long.parseLong(request.getParameter("reportId"));
            List filesData = CustomReportUtil.getInstance().listGeneratedAdvancedReportsForReportId(reportId);
            responseMap.put("FILESDATA", filesData);
            responseMap.put("STATUS", "SUCCESS");
        }else {
            responseMap.put("MESSAGE", "This API is Not supported for this edition");
            responseMap.put("STATUS","FAILED");
        }
        reqParams.resp.sendResponse(response, util.mapToJSON(responseMap));

    }


    public void deleteCreatedReportFile(APIRequestParams reqParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Map responseMap = new HashMap();
        if(EEFrameworkUtil.isLiteModeCentral()){
            long fileId = Long.parseLong(request.getParameter("fileId"));
            // The map returned by deleteCreatedFile replaces the local one and is sent as-is.
            responseMap = CustomReportUtil.getInstance().deleteCreatedFile(fileId);
        }else {
            responseMap.put("MESSAGE", "This API is Not supported for this edition");
            responseMap.put("STATUS","FAILED");
        }
        reqParams.resp.sendResponse(response, util.mapToJSON(responseMap));
    }

    /**
     * For Report Logs
     */
    public void viewReportLogs(APIRequestParams reqParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Map responseMap = new HashMap();
        if(EEFrameworkUtil.isLiteModeCentral()){
            long reportId = Long.parseLong(request.getParameter("reportId"));
            List logData = new ReportLogDataSource().generateReport(reportId);
            // A null from generateReport is reported as an internal error, while an empty list
            // still counts as success.
            if(logData != null){
                responseMap.put("DATA",logData);
                responseMap.put("STATUS", "SUCCESS");
            }else{
                responseMap.put("MESSAGE", "Internal Server Error");
                responseMap.put("STATUS","FAILED");
            }
        }else {
            responseMap.put("MESSAGE", "This API is Not supported for this edition");
            responseMap.put("STATUS","FAILED");
        }
        reqParams.resp.sendResponse(response, util.mapToJSON(responseMap));

    }

}
