/*
 * Serves the dashboard REST API: availability dashboards, default-dashboard choice, dashboard and
 * widget creation, editing and deletion, widget data, CCTV (NOC) views and their saved layouts,
 * product overview tiles and bell notifications. Each public handler takes APIRequestParams with
 * the servlet request and response, checks parameters and rights, then calls the util and dbUtil
 * helpers, UserApiUtil, CCTVUtil or DataAccess, and writes one JSON body through params.resp.
 * Widget data runs in a fixed order: getWidgetData puts the widget ID under the request attribute
 * "wID", getWidgetParams or getCSWidgetParams read it to build a WidgetParams, and the widget's
 * data source turns that into a WidgetResponse that is then reshaped by forward page. The static
 * apiKeyVsUserIdMap and userIdVsUserNameMap caches are shared by all requests and are rebuilt
 * whole by getApiKeyVsUserDetails when a key is missing.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.AvailabilityDashboard;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.widgets.CCTVUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.me.opmanager.itomee.OpmeeDistributionHandler;
import java.util.Iterator;
import com.adventnet.dpi.db.DPIDataDumper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.netflow.flow.collector.NbaServiceUtil;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.netutils.api.admin.AdminAPIUtil;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import org.json.JSONArray;
import com.adventnet.fa.server.api.FwaApiDBUtil;
import com.adventnet.fa.server.api.util.FWAWidgetUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opstor.integration.helper.report.SummaryReportHelper;
import com.me.opstor.integration.helper.report.SummaryReportHelperImpl;
import java.util.ResourceBundle;
import com.adventnet.la.LaUtil;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardDetails;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEReportUtil;
import java.text.SimpleDateFormat;
import java.util.TreeMap;
import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.nfaee.util.NFAEEConstants;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import javax.servlet.http.HttpSession;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.WidgetApiUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardOperations;
import com.adventnet.persistence.DataAccessException;
import java.util.Collections;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.widgets.MonitorView;

/**
 * Most handlers share one shape: read parameters, reject a null one with code 5003 and an empty or
 * invalid one with 5006 or 5009 after putting its name under "params" in params.resp.prop, check
 * the caller's rights, then send JSON. getResponseData reads that "params" entry, so it must be
 * set just before each error call.
 */
public class DashboardApiHandler extends DefaultAPIHandler {

	public static final Pattern COMMON_URL = Pattern
			.compile("^[0-9a-zA-Z.\\/]([-.\\w]*[0-9a-zA-Z])*(:(0-9)*)*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\;\\'\\/\\\\\\+=&amp;%\\$#_!@\\*]*)?$");
	public static final Pattern USERNAME = Pattern.compile("@[A-Za-z0-9@._]+\\s");

	/**
	 * Decrypted API key to user ID (a Long). It stays null until getApiKeyVsUserDetails first
	 * runs, and each rebuild swaps in a new map holding only logins that have an API key.
	 */
	public static Map apiKeyVsUserIdMap = null;
	/**
	 * User ID to login name, filled in the same pass as apiKeyVsUserIdMap and replaced together
	 * with it.
	 */
	public static Map userIdVsUserNameMap = null;
	public static List mentionedUsersList = null;
	public static List mentionedUsersIdList = null;
	/**
	 * Read once when the class loads, so a database change needs a restart to be seen here.
	 */
	public static String dbType = PureServerUtils.getDatabaseName();
	/**
	 * Shared cache; the "userIdcache" region, keyed by the current user ID, yields the
	 * OpManagerAPICache whose isMSPCustomer flag blocks MSP customers from the CCTV and
	 * dashboard-changing handlers.
	 */
	private static ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
    /**
     * Maps an audit message key to the operation ID that is cast to Long and passed to
     * AuditUtil.doAudit; a key absent from this map would make that cast unbox null.
     */
    private Map auditOperations = OpManagerServerUtil.auditOperations;
    
    /**
     * Checks run in a fixed order so the first problem found is the one reported: filter, then
     * period, then category (only for the category dashboard), then the business view, then the
     * filter kind. Only two filter kinds pass: "CategoryDashboard" in any case, or a name ending
     * in "_bv".
     */
    public void getAvailabilityDashboardDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String filter = request.getParameter("filter");
        String period = request.getParameter("period");
        String category = request.getParameter("category");
        
        // A missing parameter and a blank one get different codes: null gives 5003 (missing),
        // while "   " trims to "" and gives 5006 (empty). The same pair of checks follows for
        // period.
        if (filter == null) {
        	params.resp.prop.put("params", "filter");
        	params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return ;
        }
        if (filter.trim().equals("")) {
        	params.resp.prop.put("params", "filter");
        	params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return ;
        }
        if (period == null) {
        	params.resp.prop.put("params", "period");
        	params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return ;
        }
        if (period.trim().equals("")) {
        	params.resp.prop.put("params", "period");
        	params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return ;
        }
        // A category is needed only for the category dashboard. The empty check below can call
        // trim safely because a null category has already been rejected here for that filter.
        if (filter.equalsIgnoreCase("CategoryDashboard") && category == null) {
        	params.resp.prop.put("params", "category");
        	params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return ;
        }
        if (filter.equalsIgnoreCase("CategoryDashboard") && category.trim().equals("")) {
        	params.resp.prop.put("params", "category");
        	params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return ;
        }
        // For filter "Core_bv" the name before the first "_bv" is "Core", and the map
        // "Core_bview.netmap" must be among the map names, or the handler answers that the
        // business view does not exist.
        if (filter.endsWith("_bv")) {// checking that the BV exists before getting data.
            String bvName = filter.split("_bv")[0];
            MapAPI mapApi = (MapAPI)NmsUtil.getAPI("MapAPI");
            Vector<String> mapNames = mapApi.getMapNames();
            String temp = bvName+"_bview.netmap";
            if(!mapNames.contains(temp)){
            	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.bvnotexist"), bvName)));
                return ;
            }
            // A name that contains ".." is answered with 5009 and the "filter" parameter, even
            // when such a map exists.
            if (temp.contains("..")) {
            	params.resp.prop.put("param", "filter");
            	params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            	return ;
            }
            // Authorisation is checked only when a user name is known, and isBVAuthorised gets the
            // full filter string with its "_bv" suffix, not the bare view name.
            String userName = util.getUserName();
            if (userName != null && !dbUtil.isBVAuthorised(filter)) {
            	params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return ;
            }
        }
        // Any other filter value falls through the checks above and is refused with the
        // missing-parameters message naming "filter".
        if (!filter.equalsIgnoreCase("CategoryDashboard") && !filter.endsWith("_bv")) {
        	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), "filter")));
            return ;
        }
        // A non-blank category is replaced by what CategoryHandler returns for availability before
        // it reaches the report code.
        if (category != null && !category.trim().equals("")) {
            category = CategoryHandler.getInstance().getAvailCategories(category);
        }
        // parseBoolean is true only for "true" in any case, so a missing or other value gives the
        // JSON response; the PDF path writes to the response itself and returns.
        if (Boolean.parseBoolean(request.getParameter("ViewAsPDF"))) {
            AvailabilityDashboard availObj = new AvailabilityDashboard();
            availObj.generateBVDasboardPDF(period, filter, request, response, category);
            return;
        }
        Map availDash = util.getAvailabilityDashboardData(period, filter, request, response, category);
        params.resp.sendResponse(response, util.mapToJSON(availDash));
    }	

    /**
     * Finds the dashboard by ID or by name, checks that the caller may see it, then records it as
     * the caller's default by inserting or updating the single UserDefaultDashboard row keyed by
     * user ID.
     */
    public void setDefaultDashboard (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	boolean isSuccess=false;
    	String dashName = request.getParameter("dashboardName");
		String dashboardId = request.getParameter("dashboardId");
		// A null pair is refused with 5003 and a pair of empty strings with 5006; one null and one
		// empty value pass on to the next step.
		if ((dashName == null) && (dashboardId == null)) {
			params.resp.prop.put("params", "dashboardName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		if (("".equals(dashName)) && ("".equals(dashboardId))) {
			params.resp.prop.put("params", "dashboardName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		long dashId=-1;
		// A dashboardId wins when both are given; Long.valueOf runs outside the try, so a
		// non-numeric ID throws NumberFormatException out of the handler.
		if (dashboardId != null) {
			dashId=Long.valueOf(dashboardId);
		}
		else {
			if (dashName != null) {
			dashId = dbUtil.getDashboardId(dashName);
			}
			else {
				params.resp.prop.put("params", "dashboardId");
				params.resp.sendResponse(response, getResponseData(params.resp, 5006));
				return;
			}
		}
		// getDashboardId gives -1 for an unknown name, which ends in the 5009 invalid-value reply
		// for "dashboardName".
		if (dashId != -1 && util.isNumber(dashId + "")) {
			if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(dashId))
    		{
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
	    		return ;
    		}
            try {
				// The user is found from the apiKey's USERID property; a user has at most one
				// default row, so an existing row is updated in place instead of a second row
				// being added.
				Long userID = Long.valueOf(util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID"));
				SelectQuery sq = new SelectQueryImpl(new Table("UserDefaultDashboard"));
	        	sq.addSelectColumn(new Column("UserDefaultDashboard", "*"));
	        	sq.setCriteria(new Criteria(new Column("UserDefaultDashboard", "USERID"), userID, QueryConstants.EQUAL));
	        	final DataObject dObj = DataAccess.get(sq);
	        	if(dObj.isEmpty()) {
	            	DataObject dashData = DataAccess.constructDataObject();
	            	Row row = new Row("UserDefaultDashboard");
	            	row.set("USERID", userID);
	            	row.set("DASHBOARDID", Long.valueOf(dashId));
	            	dashData.addRow(row);
	            	DataAccess.add(dashData);
	            }else {
	            	UpdateQueryImpl updateCriteria = new UpdateQueryImpl("UserDefaultDashboard");
			        updateCriteria.setCriteria(new Criteria(new Column("UserDefaultDashboard", "USERID"), userID, QueryConstants.EQUAL));
			        updateCriteria.setUpdateColumn("DASHBOARDID", dashId);
			        DataAccess.update(updateCriteria);
	            }
				isSuccess=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
            if(!isSuccess) {
            	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.dashboard.default.failure")));
            	}
            	else {
                	// The audit text runs the given dashboard name through GetString so a
                	// localisation key such as "dashboard.name.ping" appears in its display form.
                	String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.dashboard.default.success"),
                			NmsUtil.GetString(dashName));
                	AuditUtil.getInstance().doAudit(((Long)this.auditOperations.get("webclient.audit.dashboard.defaultview")), message,3,null);	
                	params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.dashboard.default.success")));
              	}
            return;
		}
		else {
			params.resp.prop.put("params", "dashboardName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}    
    }
	
	public void getWidgetPerformanceMonitorGraphs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The vendorID parameter goes to dbUtil as given, and the returned map is sent as JSON.
        Map graphs =  this.dbUtil.getWidgetPerformanceMonitorGraphs(request.getParameter("vendorID"));
        params.resp.sendResponse(response,util.mapToJSON(graphs));
	}
	
	/*
	 * Method for getting the various services monitored for the associated device
	 */
	public void getWidgetServicesForDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both deviceID and availConst are parsed as numbers, so a missing or non-numeric value
		// throws NumberFormatException out of the handler.
		Map servicesMOIDMap = OpManagerDBUtil.getInstance().getServicesMOIDMap(new Long(request.getParameter("deviceID")), new Integer(request.getParameter("availConst")));
		params.resp.sendResponse(response,util.mapToJSON(servicesMOIDMap));
	}
	
	/*
	 * Method for getting the list of devices of a vendor
	 */
	
	public void getWidgetDeviceListForVendor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The association ID comes from the parameter first and the request attribute second; one
		// of them has to be present, since toString is called on the attribute.
		String assocID = (request.getParameter("assocID") != null)?request.getParameter("assocID") : request.getAttribute("assocID").toString();
		
		// The session may hold filter Properties under the association ID; when it does not, a new
		// empty set is used and is not stored back in the session.
		Properties criteriaProps = (Properties)request.getSession().getAttribute(assocID);
		String userName=APIUtil.getInstance().getUserName();
        
        if(criteriaProps == null){
			
			criteriaProps= new Properties();
		}
		if (userName != null){
			criteriaProps.put("userName", userName);
		}
		// The vendor ID follows the same parameter-then-attribute order as the association ID.
		String vendorID = (request.getParameter("vendorid") != null) ? request.getParameter("vendorid") : request.getAttribute("vendorid").toString();
		
		List widgetDeviceListForVendor= this.dbUtil.getWidgetDeviceListForVendor(assocID,vendorID ,criteriaProps);
		
		params.resp.sendResponse(response,util.listToJSON(widgetDeviceListForVendor));
	}
	
	/*
	 * Method for getting the list of interfaces associated with a given device
	 */
	
	 public void getWidgetInterfacesForDevice (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map interfaces = new LinkedHashMap();
		Long deviceMOID = new Long(request.getParameter("deviceID"));
		// A user tied to an interface group sees only the interfaces GroupUserUtil authorises on
		// that device; everyone else gets all interfaces of the device.
		Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
		if(intfGrpLoginID != null) {
			interfaces = GroupUserUtil.getInstance().getAuthorisedIntfs(intfGrpLoginID, deviceMOID);
		}
		else{
			interfaces = OpManagerDBUtil.getInstance().getInterfaces(deviceMOID.longValue());
		}
		params.resp.sendResponse(response, util.mapToJSON(interfaces));
	}
		
		
	/*
	 * Method for getting all the monitors associated with a device
	 */
		public void getWidgetMonitorsForDevice (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
			// This reply is built with org.json's JSONObject directly rather than util.mapToJSON.
			Map monitors = OpManagerDBUtil.getInstance().getAllMonitorsForDevice(new Long(request.getParameter("deviceID")));
			params.resp.sendResponse(response, new JSONObject(monitors).toString());
		}
	
	/*
	 * Method for fetching the instances present for the associated monitor
	 */
	
	public void getWidgetInstancesForDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long pollID = new Long(request.getParameter("pollID"));
		// The raw table for today is picked by whether the poll is numeric, so the instances are
		// read from the table that matches the poll's data kind.
		String tableName = ReportUtil.getInstance().getTodayRawTableName(WidgetUtil.isNumericPoll(pollID));
	    Vector instances = new PollMgr().getInstances(pollID, tableName);
	    // A null result becomes an empty Vector so the JSON body is an empty list rather than
	    // null.
	    if(instances == null) {
            instances = new Vector();
        }
        params.resp.sendResponse(response,util.listToJSON(instances));
	}
	
	/**
	 * With no cctvID, "-1" is sent to dbUtil and the reply has only the dashboard list. With an
	 * ID, getValidCCTVID returns the subset of the given IDs the user may use, so an empty array
	 * means no access.
	 */
	public void getDashBoardsForCCTV(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String cctvId = request.getParameter("cctvID");
		Map cctvProps = new HashMap();
		
		if(cctvId == null) {
			cctvId = "-1";
		}else {
			String[] validID = CCTVUtil.getInstance().getValidCCTVID(new String[]{cctvId});
			if(validID.length == 0) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
				return ;
			}
			// The name array is read by position: index 0 is the name, 1 the time value and 2 the
			// description, and both text fields are localised.
			String[] cctvName = CCTVUtil.getInstance().getCCTVName(cctvId);
			cctvProps.put("cctvName",NmsUtil.GetString(cctvName[0]));
			cctvProps.put("cctvDescription",NmsUtil.GetString(cctvName[2]));
			cctvProps.put("timeVal",cctvName[1]);
		}
		
		List dashboardList = this.dbUtil.getDashboardsForCCTV(cctvId);
		cctvProps.put("dashboardList", dashboardList);
		
		params.resp.sendResponse(response,util.mapToJSON(cctvProps));
	}
	
	
	/**
	 * Creates a CCTV view from a comma-separated list of dashboard IDs. MSP customers and a
	 * central server in scalability mode get 5050 before any parameter is read.
	 */
	public void addCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		if(NmsUtil.isMSPCentral){
			OpManagerAPICache apicache = (OpManagerAPICache)DashboardApiHandler.cacheUtil.get("userIdcache", this.util.getUserId());
	        if (apicache.isMSPCustomer()) {
	        	params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
            }
		}
		if(EEFrameworkUtil.isScalabilityModeCentral()){
    	params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		 return;
		}
		String dashboardId = request.getParameter("dashboardId");
		String cctvName = request.getParameter("cctvName");
		String interval=  request.getParameter("time");
		String desc = request.getParameter("cctvDescription");
		List errList = new ArrayList();
		
		// Validation runs in two passes so every bad parameter is reported at once: first all
		// missing ones with 5003, then all empty or non-numeric ones with 5009. A missing
		// description is allowed and becomes "".
		if(dashboardId == null) {
			errList.add("dashboardId");
		}
		if(cctvName == null) {
			errList.add("cctvName");
		}
		if(interval == null) {
			errList.add("time");
		}
		if(desc == null) {
			desc = "";
		}
		
		if(!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
        	params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return ;
		}
		
		if("".equals(dashboardId)) {
			errList.add("dashboardId");
		}
		if("".equals(cctvName)) {
			errList.add("cctvName");
		}
		if("".equals(interval) || ! this.util.isNumber(interval)) {
			errList.add("time");
		}
		
		if(!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return ;
		}
		
		// Names holding any of these punctuation marks are refused with 5002; "NOC 1" passes,
		// while "NOC#1" or "NOC(1)" fail.
		Pattern regex   = Pattern.compile("[#~^@*&!+`%(){}=\\<>$\\[\\]\\'\":,;]+");
		if(regex.matcher(cctvName).find()) {
        	APIError.sendResponse(request,response,5002,NmsUtil.GetString("check.special.character"));
            return ;
        }
	    int time = Integer.parseInt(interval);
		// Each listed dashboard must be accessible before anything is created, so one forbidden ID
		// in "3,7,9" stops the whole request; a non-numeric ID throws NumberFormatException.
		String[] dashboards = dashboardId.split(",");
		Long.valueOf(APIUtil.getInstance().getUserId());
		for(String dashID : dashboards) {
			if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(Long.valueOf(dashID))) { 
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
				return ;
			}
		}
		
		// createCCTV returns the new view's ID, which is sent back as {"cctvID": id}; the two
		// NOC-view prompts are hidden once a view exists.
		String cctvID = CCTVUtil.getInstance().createCCTV(dashboards,cctvName,time,desc);
		MessageProvider msgProvider = MessageProvider.getInstance();
		msgProvider.hideMessageForAction("Dashboard_actionName_nocview");
        msgProvider.hideMessageForAction("NFA_Dashboard_Nocview");
        JSONObject json = new JSONObject();
        json.put("cctvID", cctvID);
		params.resp.sendResponse(response,json.toString());
		
	}
	
	/**
	 * Same rules as addCCTVView plus a required cctvID, which must be among the IDs getValidCCTVID
	 * allows before the dashboards are checked and the view is updated.
	 */
	public void editCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		if(NmsUtil.isMSPCentral){
			OpManagerAPICache apicache = (OpManagerAPICache)DashboardApiHandler.cacheUtil.get("userIdcache", this.util.getUserId());
	        if (apicache.isMSPCustomer()) {
	        	params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
            }
		}
		
		String dashboardId = request.getParameter("dashboardId");
		String cctvName = request.getParameter("cctvName");
		String interval=  request.getParameter("time");
		String desc = request.getParameter("cctvDescription");
		String cctvID = request.getParameter("cctvID");
		List errList = new ArrayList();
		
		if(dashboardId == null) {
			errList.add("dashboardId");
		}
		if(cctvName == null) {
			errList.add("cctvName");
		}
		if(interval == null) {
			errList.add("time");
		}
		if(desc == null) {
			desc = "";
		}
		if(cctvID == null) {
			errList.add("cctvID");
		}
		
		if(!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
        	params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return ;
		}
		
		if("".equals(dashboardId)) {
			errList.add("dashboardId");
		}
		if("".equals(cctvName)) {
			errList.add("cctvName");
		}
		if("".equals(interval) || ! this.util.isNumber(interval)) {
			errList.add("time");
		}
		if("".equals(cctvID)) {
			errList.add("cctvID");
		}
		
		if(!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return ;
		}
		
		Pattern regex   = Pattern.compile("[#~^@*&!+`%(){}=\\<>$\\[\\]\\'\":,;]+");
		if(regex.matcher(cctvName).find()) {
        	APIError.sendResponse(request,response,5002,NmsUtil.GetString("check.special.character"));
            return ;
        }
		
		// The CCTV ID is checked for access before the dashboard IDs, so a foreign view is refused
		// even when its dashboards are allowed.
		String[] validID = CCTVUtil.getInstance().getValidCCTVID(new String[]{cctvID});
		if(validID.length == 0) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
			return ;
		}
	    int time = Integer.parseInt(interval);
		String[] dashboards = dashboardId.split(",");
		for(String dashID : dashboards) {
			if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(Long.valueOf(dashID))) { 
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
				return ;
			}
		}
		
		CCTVUtil.getInstance().updateCCTV(dashboards,cctvID,cctvName,time,desc);
		
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
	}
	
	public void deleteCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		if(NmsUtil.isMSPCentral){
			OpManagerAPICache apicache = (OpManagerAPICache)DashboardApiHandler.cacheUtil.get("userIdcache", this.util.getUserId());
	        if (apicache.isMSPCustomer()) {
	        	params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
            }
		}
		
		// Accepts one or more comma-separated view IDs and deletes only those that getValidCCTVID
		// allows.
		String cctvID = request.getParameter("cctvID");
		if (cctvID == null) {
			params.resp.prop.put("params", "cctvID");
        	params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return ;
		}
		if("".equals(cctvID)) {
			params.resp.prop.put("params", "cctvID");
        	params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return ;
		}
		
		// Duplicates are dropped before the count check: "4,5,4" becomes {4,5}, and if only view 4
		// is allowed then 2 > 1 and the whole request is refused with 5050, deleting nothing.
		Set<String> ids  = new HashSet<>(Arrays.asList(cctvID.split(",")));
		String[] validIds = CCTVUtil.getInstance().getValidCCTVID(ids.toArray(new String[0]));
		
		// every requested view must be one the user may access
		if(validIds.length == 0 ||  ids.size() > validIds.length) {
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return ;
		}
		
		this.dbUtil.deleteCCTVView(validIds);
		
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.cctv.delete.success")));
	}

	// Handles the dashboard and CCTV view API endpoints: fetching a CCTV view with its dashboards,
	// listing CCTV views, embedding a CCTV view, and listing the dashboards available to the requesting user.
	public void getCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {//getCCTVView
		// MSP customers are refused with 5050 before the cctvID is read; a missing ID gives 5003
		// and an empty one 5009.
		if(NmsUtil.isMSPCentral) {
			OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
			if(apicache.isMSPCustomer()) {
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
		}
		String cctvID = request.getParameter("cctvID");
		if(cctvID == null) {
			params.resp.prop.put("params", "cctvID");
			params.resp.sendResponse(response,getResponseData(params.resp, 5003));
			return;
		} else if("".equals(cctvID)) {
			params.resp.prop.put("params", "cctvID");
			params.resp.sendResponse(response,getResponseData(params.resp, 5009));
			return;
		} 
		
		Map cctvProps = new HashMap();
		String[] validCCTVID = CCTVUtil.getInstance().getValidCCTVID(new String[]{cctvID});
		if(validCCTVID.length == 0) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
			return;
		}
		// The name array is read by position: 0 name, 1 time value, 2 description.
		String[] cctvName = CCTVUtil.getInstance().getCCTVName(cctvID);
		cctvProps.put("cctvName", NmsUtil.GetString(cctvName[0]));
		cctvProps.put("cctvDescription", NmsUtil.GetString(cctvName[2]));
		cctvProps.put("timeVal", cctvName[1]);
		
		List dashList = new ArrayList();
		// Dashboards are inner-joined to CctvViews on DASHBOARDID with the CCTV ID inside the join
		// criteria, so only dashboards belonging to this view come back.
		SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
		sq.addSelectColumn(new Column("Dashboard", "*"));
		sq.addSelectColumn(new Column("CctvViews", "*"));
		Criteria cri = new Criteria(new Column("Dashboard", "DASHBOARDID"),new Column("CctvViews", "DASHBOARDID"),QueryConstants.EQUAL);
		cri = cri.and(new Criteria(new Column("CctvViews", "CCTVID"),cctvID,QueryConstants.EQUAL));
		sq.addJoin(new Join("Dashboard", "CctvViews",cri,Join.INNER_JOIN));
		DataObject dashboardNamesDO = (DataObject)DataAccess.get(sq);
		
		// The exclude list matters only in lite-mode central, where its dashboards are left out of
		// the view's list.
		ArrayList excludeDashboardList = OpmeeDistributionHandler.getCentralScalabilityExcludeDashboards();
		
		Iterator it = dashboardNamesDO.getRows("Dashboard");
		while(it.hasNext()) {
			Properties tempProp = new Properties();
			Row tempRow = (Row)it.next();
			tempProp.put("dashboardName", tempRow.get("DASHBOARDNAME").toString());
			tempProp.put("displayName", NmsUtil.GetString(tempRow.get("DASHBOARDNAME").toString()));
			// The MSP dashboard is listed only on an MSP central server; every other dashboard
			// passes this test.
			if(tempProp.get("dashboardName") == null || 
					    !tempProp.get("dashboardName").toString().equals("dashboard.name.mspdashboard") || 
						NmsUtil.isMSPCentral) {
				if(EEFrameworkUtil.isLiteModeCentral() && excludeDashboardList.contains(tempProp.get("dashboardName").toString())) {
					continue;
				}
				dashList.add(tempProp);
			}
		}
		cctvProps.put("dashboardList", dashList);
		params.resp.sendResponse(response, util.mapToJSON(cctvProps)); //result
	}//getCCTVView
	
	public void listCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {//listCCTVView
		if(NmsUtil.isMSPCentral) {
			OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
			if(apicache.isMSPCustomer()) {
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
		}
		// The list comes from dbUtil without further filtering here; only the MSP customer check
		// above guards it.
		List cctvList = dbUtil.getCCTVList();
		params.resp.sendResponse(response, util.listToJSON(cctvList)); //result
	}//listCCTVView

	public void embedCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {//embedCCTVView
		if(NmsUtil.isMSPCentral) {
			OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
			if(apicache.isMSPCustomer()) {
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
		}
		// util.embedCCTV reads what it needs from the request itself and returns a map sent as
		// JSON.
		Map embedCCTV = util.embedCCTV(request);
		params.resp.sendResponse(response, util.mapToJSON(embedCCTV)); //result
	}//embedCCTVView

	public void getDashboardList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {//getDashboardList
		List dashboardList = new ArrayList();
		try {
			// tabFrom picks whose dashboards to list; when absent it becomes "", which means the
			// product licence flags decide instead.
			String reqFrom = request.getParameter("tabFrom") != null ? request.getParameter("tabFrom") : ""; //No I18N
			
			// Dashboard is left-joined to DefaultDashboards and to the user and role mapping
			// tables so dashboards without a mapping still come back; rows are sorted by ascending
			// DASHBOARDID.
			SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
			sq.addSelectColumn(new Column("Dashboard", "*"));
			sq.addSortColumn(new SortColumn(new Column("Dashboard", "DASHBOARDID"),true));
			
			sq.addSelectColumn(new Column("DefaultDashboards", "*"));
			sq.addJoin(new Join("Dashboard", "DefaultDashboards", new String[] {"DASHBOARDID"}, new String[] {"DASHBOARDID"}, Join.LEFT_JOIN));
			
			sq.addSelectColumn(new Column("DashboardUserMapping", "*"));
			sq.addSelectColumn(new Column("DashboardRoleMapping", "*"));
			sq.addJoin(new Join("Dashboard", "DashboardUserMapping",new String[] {"DASHBOARDID"},  new String[] {"DASHBOARD_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("Dashboard", "DashboardRoleMapping",new String[] {"DASHBOARDID"},  new String[] {"DASHBOARD_ID"}, Join.LEFT_JOIN));
			
			// Branches are tried in order NFA, FWA, OPUtils, NCM, then the default, and the first
			// match wins; each matches either by licence flag when tabFrom is empty or by an
			// explicit tabFrom name in any case.
			boolean licBased = "".equals(reqFrom);
			if((licBased && (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) || 
					"NFA".equalsIgnoreCase(reqFrom)) {
				// On the NFA reporting server the two exclude lists differ in one place:
				// admin-privileged users keep NFADB.across and lose NFADB.collector, other users
				// the reverse.
				if(NFAEEUtil.getInstance().isReportingServer()) {
					String[] dbName = null;
					if(UserUtil.getInstance().isUserAuthorized(request.getParameter("apiKey"))) {
						dbName = new String[] { "NFADB.traffic", "NFADB.qos", "NFADB.attack", "NFADB.wlc", "NFADB.collAcross", "NFADB.collector", "NFADB.collTop", "NFADB.collQos", "NFADB.collAttack", "NFADB.collWLC", "NFADB.topNetworkSnapshot" };
					} else {
						dbName = new String[] { "NFADB.traffic", "NFADB.qos", "NFADB.attack", "NFADB.wlc", "NFADB.across", "NFADB.topNetworkSnapshot", "NFADB.collTop", "NFADB.collQos", "NFADB.collAttack", "NFADB.collWLC", "NFADB.collAcross" };
					}
					sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), dbName, QueryConstants.NOT_IN).and(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "NFA", QueryConstants.EQUAL)));
				} else {
					// Without a reporting server, full NetFlow hides the per-collector and fixed
					// NFA dashboards, while any other case, including tabFrom "NFA" on a
					// non-NetFlow product, hides only the collector-level set.
					String[] pdType = { "NFA" };
					String[] dbName = null;
					if(NmsUtil.isNetFlow) {
						dbName = new String[] { "NFADB.traffic", "NFADB.qos", "NFADB.attack", "NFADB.wlc", "NFADB.Apps", "NFADB.Wan", "NFADB.across", "NFADB.collTop", "NFADB.collQos", "NFADB.collAttack", "NFADB.collWLC", "NFADB.collAcross", "NFADB.collector", "NFADB.topNetworkSnapshot" };
					} else {
						dbName = new String[] {"NFADB.across","NFADB.collTop","NFADB.collQos","NFADB.collAttack","NFADB.collWLC","NFADB.collAcross", "NFADB.collector"};
					}
					sq.setCriteria(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), pdType, QueryConstants.IN).and(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), dbName, QueryConstants.NOT_IN)));
				}
			} else if((licBased && NmsUtil.isFWA) || "FWA".equalsIgnoreCase(reqFrom)) {
				sq.setCriteria(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "FWA", QueryConstants.EQUAL));
			} else if((licBased && NmsUtil.isOpUtils) || "OPUtils".equalsIgnoreCase(reqFrom)) {
				// OpUtils itself sees every OPUTILS dashboard; another product showing the OpUtils
				// tab gets them all except dashboard.name.ping.
				if(NmsUtil.isOpUtils){
					sq.setCriteria(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "OPUTILS", QueryConstants.EQUAL));
				} else {
				Criteria opuCriteria = (new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "OPUTILS", QueryConstants.EQUAL));
				opuCriteria = opuCriteria.and(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "dashboard.name.ping", QueryConstants.NOT_EQUAL));
				sq.setCriteria(opuCriteria);
				}
			} else if((licBased && NmsUtil.isNCM) || "NCM".equalsIgnoreCase(reqFrom)) {
				sq.setCriteria(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "NCM", QueryConstants.EQUAL));
			} else {
				// The default branch lists every product's dashboards except NFA collector-level
				// ones, the OpStor widgets and the opmee summary dashboards.
				String[] dbName = new String[] { "NFADB.across", "NFADB.collTop", "NFADB.collQos", "NFADB.collAttack", "NFADB.collWLC", "NFADB.collAcross", "dashboard.name.OpStorWidgets", "opmee.summary.dashboard", "opmee.summary.inventory", "opmee.summary.network", "opmee.summary.servers", "opmee.summary.virtualization", "opmee.summary.storage" };
				sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), dbName, QueryConstants.NOT_IN));
			}
			
			// Access is ANDed onto the product filter: a user mapping for this user, or a role
			// mapping for the user's first role, or ALL_USER_ACCESS true. The role list must not
			// be empty, since its first element is read.
			long userID = APIUtil.getInstance().getUserID(request.getParameter("apiKey"));
			sq.setCriteria(sq.getCriteria().and(new Criteria(new Column("DashboardUserMapping", "USER_ID"), userID, QueryConstants.EQUAL).or(Column.getColumn("DashboardRoleMapping", "ROLE_ID"), AuthUtil.getRoleId(UserUtil.getInstance().getRoleListForUser(userID).get(0)), QueryConstants.EQUAL).or(Column.getColumn("Dashboard", "ALL_USER_ACCESS"), true, QueryConstants.EQUAL)));
			
			// Interface-group restricted users only see dashboards they created
			if (ITOMAAAUtil.checkUserPermission("intfGroupRestricted")) {
				Criteria cri = new Criteria(new Column("Dashboard", "CREATEDBY"), userID, QueryConstants.EQUAL);
				sq.setCriteria(sq.getCriteria().and(cri));
			}

			DataObject dashboardNamesDO = (DataObject) DataAccess.get(sq);
			SelectQuery dq = new SelectQueryImpl(new Table("UserDefaultDashboard"));
			dq.addSelectColumn(new Column("UserDefaultDashboard", "*"));
			dq.setCriteria(new Criteria(new Column("UserDefaultDashboard", "USERID"), userID, QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(dq);
			// The default ID is kept as a string, "" when the user has none, so no dashboard ID
			// can match it.
			String defaultDashID = dObj.isEmpty() ? "" : dObj.getFirstValue("UserDefaultDashboard", "DASHBOARDID").toString();
			boolean isAdminPrivilegedUser = UserUtil.getInstance().isUserAuthorized(request.getParameter("apiKey"));
			Iterator it = dashboardNamesDO.getRows("Dashboard");
			while(it.hasNext()) {
				Row row = (Row)it.next();
				Properties prop = new Properties();
				String dashBoardName = row.get("DASHBOARDNAME").toString();
				// dashboard.name.nwconfigee is skipped unless NCM is enterprise edition and the
				// server role is 1, and the MSP dashboard is skipped outside MSP central.
				if((dashBoardName.equalsIgnoreCase("dashboard.name.nwconfigee") &&
						(!NCMEEUtil.getInstance().isEnterpriseEdition() || NmsUtil.getServerRole() != 1)) || 
						(dashBoardName != null && dashBoardName.equalsIgnoreCase("dashboard.name.mspdashboard") && !NmsUtil.isMSPCentral)) {
					continue;
				}
				prop.put("Name", dashBoardName);
				String dashboardID = row.get("DASHBOARDID").toString();
				if(dashboardID.equals(defaultDashID)) {
					prop.put("isDefault", true);
				}
				prop.put("Id", dashboardID);
				prop.put("Desc", row.get("DESCRIPTION").toString());
				// The cast Long is unboxed for the == test, so ownership is compared by value, not
				// by object identity.
				boolean isDashboardOwner = userID == (Long) row.get("CREATEDBY");
				// A dashboard counts as a default one when the left join produced a
				// DefaultDashboards row for it.
				boolean isDefaultDashboard = dashboardNamesDO.getRow("DefaultDashboards", row) != null;
				// assessDashboardPermission writes the edit and configure flags for this user into
				// prop, based on default status, admin privilege and ownership.
				UserApiUtil.getInstance().assessDashboardPermission(prop, isDefaultDashboard, isAdminPrivilegedUser, isDashboardOwner);
				prop.put("isDefaultDashboard", isDefaultDashboard);
				dashboardList.add(prop);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		params.resp.prop.put("DashboardList", dashboardList);
		params.resp.getDashboardListResponse(params, request, response);
	}//getDashboardList

    /**
     * Builds the NetFlow overview tiles. Each tile is a map with dataDName, header, value1 and
     * value2 with their labels field1 and field2, a CSS class, and the dashboard name and ID it
     * opens. isSamplePage marks a tile whose main count is zero so the client can show a sample
     * page.
     */
    private void populateNetflowOverview(final List dashboards, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final HashMap nfa = com.adventnet.netflow.api.APIUtil.getInstance().getNFAOverviewData(request, response);
        Map dashboard = new HashMap();
        dashboard.put("dataDName", "NFA");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.overview"));
        dashboard.put("value1", nfa.get("intfCount"));
        dashboard.put("value2", nfa.get("alert"));
        dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));
        dashboard.put("className", "opmDashType-2");
        dashboard.put("activeClass", "active");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
        // isSamplePage compares the count's string form with "0", so 0 gives true and any other
        // count false; a null count would throw on toString.
        dashboard.put("isSamplePage", "0".equals(dashboard.get("value1").toString()));
        final long userID = APIUtil.getInstance().getUserID(request.getParameter("apiKey"));
        // A user without a default dashboard gets "" here. On a reporting server, an administrator
        // with collOpt=-1 and no default then opens NFADB.across, while a specific collector
        // always opens NFADB.traffic, whatever the saved default.
        String dBoardName = (String)APIDBUtil.getInstance().getDefaultDashboardDetails(userID).get("defaultDashboardName");
        // Pick the overview dashboard depending on server role, user role and the selected collector
        if (NFAEEUtil.getInstance().isReportingServer() && NFACredentialThreadLocal.isUserRole("Administrator") && "-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            dBoardName = ("".equals(dBoardName) ? "NFADB.across" : dBoardName);
        }
        else if (NFAEEUtil.getInstance().isReportingServer() && !NFACredentialThreadLocal.isUserRole("Administrator") && "-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            dBoardName = ("".equals(dBoardName) ? "NFADB.collAcross" : dBoardName);
        }
        else if (NFAEEUtil.getInstance().isReportingServer() && !"-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            dBoardName = "NFADB.traffic";
        }
        else {
            dBoardName = ("".equals(dBoardName) ? "NFADB.traffic" : dBoardName);
        }
        dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId(dBoardName));
        dashboard.put("dashBoardName", dBoardName);
        dashboards.add(dashboard);
        // The Apps and QoS tiles are for the Administrator role only; on a collector server
        // reached with reqFrm=CServ they also need CSUser to be unset or "Administrator".
        if (NFACredentialThreadLocal.isUserRole("Administrator") && (!NFAEEUtil.getInstance().isCollectorServer() || !"CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || NFAEEThreadLocal.getVal("CSUser") == null || "Administrator".equalsIgnoreCase((String)NFAEEThreadLocal.getVal("CSUser")))) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "Apps");
            dashboard.put("header", NmsUtil.GetString("NFADB.Apps"));
            dashboard.put("value1", nfa.get("l4"));
            dashboard.put("value2", nfa.get("l7"));
            dashboard.put("field1", NmsUtil.GetString("nfa.overview.l4"));
            dashboard.put("field2", NmsUtil.GetString("nfa.overview.l7"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
            dashboard.put("isSamplePage", "0".equals(nfa.get("intfCount").toString()));
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.Apps"));
            dashboard.put("dashBoardName", "NFADB.Apps");
            dashboards.add(dashboard);
            dashboard = new HashMap();
            dashboard.put("dataDName", "Qos");
            dashboard.put("header", NmsUtil.GetString("nfa.overview.Qos"));
            dashboard.put("value1", nfa.get("qos"));
            dashboard.put("value2", "-");
            dashboard.put("field1", NmsUtil.GetString("nfa.overview.Qos"));
            dashboard.put("field2", "-");
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-server.png");
            dashboard.put("isSamplePage", "0".equals(nfa.get("intfCount").toString()));
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.qos"));
            dashboard.put("dashBoardName", "NFADB.qos");
            dashboards.add(dashboard);
            // An absent collOpt counts as a specific collector, because
            // "-1".equalsIgnoreCase(null) is false, so the WAN tile is shown then too.
            if (!"-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
                dashboard = new HashMap();
                dashboard.put("dataDName", "WAN");
                dashboard.put("header", NmsUtil.GetString("WAN Monitors"));
                dashboard.put("value1", nfa.get("sla"));
                dashboard.put("value2", "-");
                dashboard.put("field1", NmsUtil.GetString("nfa.overview.monitors"));
                dashboard.put("field2", NmsUtil.GetString("nfa.overview.availability"));
                dashboard.put("className", "opmDashType-2");
                dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
                dashboard.put("isSamplePage", false);
                dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.Wan"));
                dashboard.put("dashBoardName", "NFADB.Wan");
                dashboards.add(dashboard);
            }
        }
        // WLC and the tiles after it are left out only on a reporting server viewing all
        // collectors (collOpt=-1).
        if (!NFAEEUtil.getInstance().isReportingServer() || !"-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "WLC");
            dashboard.put("header", NmsUtil.GetString("NFADB.wlc"));
            dashboard.put("value1", nfa.get("wlc"));
            dashboard.put("value2", nfa.get("controller"));
            dashboard.put("field1", NmsUtil.GetString("nfa.overview.controllers"));
            dashboard.put("field2", NmsUtil.GetString("NFAWidget.WLSSID"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
            dashboard.put("isSamplePage", "0".equals(dashboard.get("value1").toString()));
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.wlc"));
            dashboard.put("dashBoardName", "NFADB.wlc");
            dashboards.add(dashboard);
            if (NFACredentialThreadLocal.isUserRole("Administrator") && (!NFAEEUtil.getInstance().isCollectorServer() || !"CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || NFAEEThreadLocal.getVal("CSUser") == null || "Administrator".equalsIgnoreCase((String)NFAEEThreadLocal.getVal("CSUser")))) {
                // The attack tile needs the NBA licence; since that is already true here, its
                // isSamplePage reduces to whether the NBA engine is not running.
                if (LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable()) {
                    dashboard = new HashMap();
                    dashboard.put("dataDName", "Attacks");
                    dashboard.put("header", NmsUtil.GetString("nfa.widget.security.title"));
                    dashboard.put("value1", nfa.get("asam"));
                    dashboard.put("value2", nfa.get("attacks"));
                    dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
                    dashboard.put("field2", NmsUtil.GetString("nfa.widget.security.title"));
                    dashboard.put("className", "opmDashType-2");
                    dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
                    dashboard.put("isSamplePage", !LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable() || !NbaServiceUtil.isNbaEngineRunning());
                    dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.attack"));
                    dashboard.put("dashBoardName", "NFADB.attack");
                    dashboards.add(dashboard);
                }
                // Without an apiKey the login ID stays null and is passed on as null to the NCM
                // count query.
                final String apiKey = request.getParameter("apiKey");
                Long loginID = null;
                if (apiKey != null) {
                    loginID = Long.valueOf(util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("LOGIN_ID"));
                }
                final HashMap ncmMap = (HashMap)RESTApiQueryUtil.getInstance().getNCMDashBoardCountforOPM(loginID);
                dashboard = new HashMap();
                dashboard.put("dataDName", "NCM");
                dashboard.put("header", NmsUtil.GetString("webclient.ncm.header"));
                dashboard.put("value1", ncmMap.get("DeviceCount"));
                dashboard.put("value2", ncmMap.get("ChangeCount"));
                dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
                dashboard.put("field2", NmsUtil.GetString("dashboard.name.ncmchanges"));
                dashboard.put("className", "opmDashType-3");
                dashboard.put("percentage", ncmMap.get("changePercent"));
                dashboard.put("isPositive", ncmMap.get("isPositive"));
                dashboard.put("isSamplePage", "0".equals(dashboard.get("value1").toString()));
                dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("dashboard.name.nwconfig"));
                dashboard.put("dashBoardName", "dashboard.name.nwconfig");
                dashboards.add(dashboard);
                dashboard = new HashMap();
                dashboard.put("dataDName", "DPI");
                dashboard.put("header", NmsUtil.GetString("webclient.dpi.header"));
                dashboard.put("value1", nfa.get("DPI_APP"));
                dashboard.put("value2", nfa.get("DPI_URL"));
                dashboard.put("field1", NmsUtil.GetString("NFADB.Apps"));
                dashboard.put("field2", NmsUtil.GetString("dpi.urls"));
                dashboard.put("className", "opmDashType-2");
                dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
                // The DPI tile is a sample only when there are no DPI applications and DPI
                // collection is disabled.
                dashboard.put("isSamplePage", "0".equals(dashboard.get("value1").toString()) && !DPIDataDumper.dpiEnabled);
                dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.dpi"));
                dashboard.put("dashBoardName", "NFADB.dpi");
                dashboards.add(dashboard);
            }
        }
        // The collectors tile is for a reporting server viewing all collectors; its count is the
        // size of the full collector details list.
        if (NFAEEUtil.getInstance().isReportingServer() && "-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "Collectors");
            dashboard.put("header", NmsUtil.GetString("nfa.overview.collector"));
            dashboard.put("value1", CollectorDetails.getAllCollDetails().size());
            dashboard.put("value2", "-");
            dashboard.put("field1", NmsUtil.GetString("nfa.overview.collector"));
            dashboard.put("field2", "-");
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-server.png");
            dashboard.put("isSamplePage", false);
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.collector"));
            dashboard.put("dashBoardName", "NFADB.collector");
            dashboards.add(dashboard);
        }
    }

	/**
	 * Builds the NCM overview tiles in fixed order: overview, backup, EOL, config sync, firmware,
	 * changes, compliance, PCI and baseline sync. The counts and chart data come from
	 * RESTApiQueryUtil queries scoped to the caller's LOGIN_ID, which is null when no apiKey is
	 * given.
	 */
	private void populateNCMOverview(List dashboards, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String apiKey = request.getParameter("apiKey");
		Long loginID = null;
		if (apiKey != null) {
			loginID = Long.valueOf(util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("LOGIN_ID"));			
		}

		long backedup = 0, notBackedup = 0, notStarted = 0;
		// backupCount's list is read by position: each of the first three entries is a map whose
		// "value" is a Long, stored into the three counters in order.
		List tList = RESTApiQueryUtil.getInstance().backupCount(loginID);

		backedup = ((Long) ((HashMap) tList.get(0)).get("value")).longValue();
		notBackedup = ((Long) ((HashMap) tList.get(1)).get("value")).longValue();
		notStarted = ((Long) ((HashMap) tList.get(2)).get("value")).longValue();

		HashMap conflictMap = (HashMap) RESTApiQueryUtil.getInstance().conflictsCountDetailsforOPM(loginID);
        // A missing "Total" becomes 0 instead of unboxing null.
        long totalConfig = conflictMap.get("Total") != null ? ((Long) conflictMap.get("Total")).longValue() : 0;
		Map opmAlertData = APIDBUtil.getInstance().getAlertCountWithZCBar(APIUtil.getInstance().getUserName());
		
		// The device count is the number of resources NCM makes available to this login.
		int ncmDeviceCount = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginID).size();
		Map dashboard = new HashMap<>();
		dashboard.put("dataDName", "NCM");
		dashboard.put("header", "Overview");
		dashboard.put("dashBoardName", "dashboard.name.nwconfig");
		dashboard.put("value1", ncmDeviceCount);
		dashboard.put("value2", opmAlertData.get("activeAlarmCount"));
		dashboard.put("field1", NmsUtil.GetString("webclient.ncm.dashboard.devies"));
		dashboard.put("field2", NmsUtil.GetString("webclient.devices.details.alarm"));
		dashboard.put("bar", opmAlertData.get("allAlarmBar"));
		HashMap credMap = (HashMap) RESTApiQueryUtil.getInstance().getDevwithCredential(loginID);
		dashboard.put("pie",(ArrayList) credMap.get("pie") );
		dashboard.put("className", "opmDashType-1");
		// Unlike the other overview builders this tile stores isSamplePage as the string "true" or
		// "false", true when the device count is 0 or less.
		dashboard.put("isSamplePage",ncmDeviceCount <= 0 ? "true" : "false");
		dashboards.add(dashboard);
		
		//Backup
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Backup");
		dashboard.put("dashBoardName", "dashboard.name.ncmbackup");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.backup"));
		dashboard.put("value1", backedup);
		dashboard.put("value2", notBackedup);
		dashboard.put("field1", NmsUtil.GetString("widget.status.success"));
		dashboard.put("field2", NmsUtil.GetString("widget.status.failure"));
		dashboard.put("className", "opmDashType-2");
		dashboard.put("pie", RESTApiQueryUtil.getInstance().topBandBackupChart(loginID));
		// The colour array is sent next to the pie data, one colour per slice in order: green,
		// red, then orange here.
		JSONArray colorJson = new JSONArray();
		colorJson.put("#46BB7D");
		colorJson.put("#FA5B5A");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		dashboards.add(dashboard);
		
		//EOL
		tList = RESTApiQueryUtil.getInstance().eolCount(loginID);
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "EOL");
		dashboard.put("dashBoardName", "dashboard.name.ncmeol");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.ncmeol"));
		dashboard.put("value1", ((HashMap) tList.get(0)).get("value"));
		dashboard.put("value2", ((HashMap) tList.get(1)).get("value"));
		dashboard.put("field1", NmsUtil.GetString("jsp.commonstr.eoled"));
		dashboard.put("field2", NmsUtil.GetString("webclient.common.nodata"));
		dashboard.put("className", "opmDashType-2");
		colorJson = new JSONArray();
		colorJson.put("#FA5B5A");
		colorJson.put("#E8DE65");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		// For EOL, as for compliance, PCI and baseline, the list is read by position: entries 0
		// and 1 hold the two counts in their "value" keys and entry 3 is the pie data.
		dashboard.put("pie",tList.get(3));
		dashboards.add(dashboard);

		
		// Config
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Config");
		dashboard.put("dashBoardName", "dashboard.name.ncmconfigconflict");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.configSync"));
		dashboard.put("value1", conflictMap.get("Conflict"));
		dashboard.put("value2", conflictMap.get("Unchanged"));
		dashboard.put("field1", NmsUtil.GetString("dashboard.configSync.Conflict"));
		dashboard.put("field2", NmsUtil.GetString("dashboard.configSync.Sync"));
		dashboard.put("className", "opmDashType-2");
		dashboard.put("pie",RESTApiQueryUtil.getInstance().topBandConflictChart(loginID));
		colorJson = new JSONArray();
		colorJson.put("#FA5B5A");
		colorJson.put("#FAAD5A");
		colorJson.put("#46BB7D");
		dashboard.put("Color",colorJson);
		dashboards.add(dashboard);
		
		//firmware
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Firmware");
		dashboard.put("dashBoardName", "dashboard.name.firmwarevulnerability");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.firmwarevulnerability"));
		dashboard.put("className", "opmDashType-2");
		// The firmware tile carries only its header, class and dashboard name; it has no counts or
		// chart.
		dashboards.add(dashboard);
		
		HashMap changesMap = (HashMap) RESTApiQueryUtil.getInstance().getNCMDashBoardCountforOPM(loginID);
		long authorized = 0, unauthorized = 0;
		// Counts are read only when ChangeCount is present; otherwise both stay 0. When present,
		// AuthorizedCount and UnAuthorizedCount are assumed to be Longs too.
		if (changesMap.get("ChangeCount") != null) {
			authorized = ((Long) changesMap.get("AuthorizedCount")).longValue();
			unauthorized = ((Long)changesMap.get("UnAuthorizedCount")).longValue();
		}

		// changes
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Change");
		dashboard.put("dashBoardName", "dashboard.name.ncmchanges");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.ncmchanges"));
		// Unauthorised changes come first to match field1 and the first colour (yellow);
		// authorised ones second, in green.
		dashboard.put("value1", unauthorized);
		dashboard.put("value2", authorized);
		dashboard.put("field1", NmsUtil.GetString("ncm.ReportPdfUtil.Unauthorized"));
		dashboard.put("field2", NmsUtil.GetString("ncm.ReportPdfUtil.Authorized"));
		dashboard.put("className", "opmDashType-2");
		dashboard.put("pie",changesMap.get("chartdata"));
		colorJson = new JSONArray();
		colorJson.put("#E8DE65");
		colorJson.put("#46BB7D");
		dashboard.put("Color",colorJson);
		dashboards.add(dashboard);

		// Compliance
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Compliance");
		dashboard.put("dashBoardName", "dashboard.name.ncmcompliance");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.ncmcompliance"));
		tList = RESTApiQueryUtil.getInstance().complianceCountforOPM(loginID);
		dashboard.put("value1", ((HashMap) tList.get(0)).get("value"));
		dashboard.put("value2", ((HashMap) tList.get(1)).get("value"));
		dashboard.put("field1", NmsUtil.GetString("webclient.common.compliant"));
		dashboard.put("field2", NmsUtil.GetString("jsp.commonstr.Violation"));
		dashboard.put("className", "opmDashType-2");
		colorJson = new JSONArray();
		colorJson.put("#46BB7D");
		colorJson.put("#FA5B5A");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		dashboard.put("pie",tList.get(3));
		dashboards.add(dashboard);

		tList = RESTApiQueryUtil.getInstance().pciReviewStatusforOPM(loginID);

		// PCI
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "PCI");
		dashboard.put("dashBoardName", "dashboard.name.ncmpci");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.ncmpci"));
		dashboard.put("value1", ((HashMap) tList.get(0)).get("value"));
		dashboard.put("value2", ((HashMap) tList.get(1)).get("value"));
		dashboard.put("field1", NmsUtil.GetString("webclient.common.compliant"));
		dashboard.put("field2", NmsUtil.GetString("jsp.commonstr.Violation"));
		dashboard.put("className", "opmDashType-2");
		colorJson = new JSONArray();
		colorJson.put("#46BB7D");
		colorJson.put("#FA5B5A");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		dashboard.put("pie", tList.get(3));
		dashboards.add(dashboard);

		tList = RESTApiQueryUtil.getInstance().baseRunningconfCount(loginID);
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "BaseRunning");
		dashboard.put("dashBoardName", "dashboard.name.baserunning");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.baselinesync"));
		dashboard.put("value1", ((HashMap) tList.get(0)).get("value"));
		dashboard.put("value2", ((HashMap) tList.get(1)).get("value"));
		dashboard.put("field1", NmsUtil.GetString("dashboard.configSync.Conflict"));
		dashboard.put("field2", NmsUtil.GetString("dashboard.configSync.Sync"));
		dashboard.put("className", "opmDashType-2");
		colorJson = new JSONArray();
		colorJson.put("#FA5B5A");
		colorJson.put("#46BB7D");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		dashboard.put("pie", tList.get(3));
		dashboards.add(dashboard);
	}

	/**
	 * Builds the OpUtils tiles: IP address manager, switch port mapper and rogue detection, plus
	 * the ping monitor only on the OpUtils product itself. Each count comes from
	 * AdminAPIUtil.getOverViewCount under a fixed key.
	 */
	private void populateOputilsOverview(List dashboards, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		request.getSession();
		String tabView = "horizontal";
		boolean isVerticalView = false;
		if(tabView != null && !tabView.equalsIgnoreCase("horizontal")) {
			isVerticalView = true;
		}

		Map dashboard = new HashMap<>();
		dashboard.put("dataDName", "IPAM");
		dashboard.put("header",I18nUtil.getMsg("opu.tools.IP_ADDRESS_MANAGER"));

		if(isVerticalView) {
			dashboard.put("header", "IPAM");
		}

		dashboard.put("value1", AdminAPIUtil.getOverViewCount("ipam_total"));
		dashboard.put("value2", AdminAPIUtil.getOverViewCount("ipam_free"));

		dashboard.put("field1", I18nUtil.getMsg("opu.ipam.IPAddresses"));
		dashboard.put("field2", NmsUtil.GetString("webclient.oputils.fieldname.freeip"));

		dashboard.put("className", "opmDashType-2");
		dashboard.put("activeClass", "active");
		dashboard.put("dashBoardName", "dashboard.name.ipam");
		// The chart is built from the two counts' string forms, so for 254 total and 40 free the
		// helper gets "254" and "40".
		JSONArray chartDataJSON = AdminAPIUtil.getDashBoardChartDataForIPAM(dashboard.get("value1").toString(),
				dashboard.get("value2").toString());
		dashboard.put("pie", chartDataJSON);
		dashboards.add(dashboard);

		dashboard = new HashMap<>();
		dashboard.put("dataDName", "SPM");
		dashboard.put("header",I18nUtil.getMsg("opu.tools.SWITCH_PORT_MAPPER"));

		if(isVerticalView) {
			dashboard.put("header", "SPM");
		}

		dashboard.put("value1", AdminAPIUtil.getOverViewCount("spm_total"));
		dashboard.put("value2", AdminAPIUtil.getOverViewCount("spm_free"));
		dashboard.put("field1", I18nUtil.getMsg("opu.spm.Ports"));
		dashboard.put("field2", I18nUtil.getMsg("opu.spm.Freeports"));
		dashboard.put("className", "opmDashType-2");
		dashboard.put("dashBoardName", "dashboard.name.spm");
		chartDataJSON = AdminAPIUtil.getDashBoardChartDataForSPM(dashboard.get("value1").toString(),
				dashboard.get("value2").toString());
		dashboard.put("pie", chartDataJSON);
		dashboards.add(dashboard);

		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Rogue");
		dashboard.put("header",I18nUtil.getMsg("opu.tools.ROGUE_DETECTION"));

		if(isVerticalView) {
			dashboard.put("header", "Rogue");
		}
		dashboard.put("value1", AdminAPIUtil.getOverViewCount("rogue_discovered"));		
		dashboard.put("value2", AdminAPIUtil.getOverViewCount("rogue_trusted"));
		dashboard.put("field1", I18nUtil.getMsg("opu.common.DISCOVERED"));
		dashboard.put("field2", I18nUtil.getMsg("opu.common.TRUSTED"));

		dashboard.put("className", "opmDashType-2");
		dashboard.put("dashBoardName", "dashboard.name.rouge");
		chartDataJSON = AdminAPIUtil.getDashBoardChartDataForRogue(dashboard.get("value1").toString(),dashboard.get("value2").toString());
		// The rogue tile's chart goes under "bar", while the other OpUtils tiles use "pie".
		dashboard.put("bar", chartDataJSON);
		dashboards.add(dashboard);

		if (NmsUtil.isOpUtils) {
			dashboard = new HashMap<>();
			dashboard.put("dataDName", "Ping");
			dashboard.put("header", I18nUtil.getMsg("opu.tools.NETWORK_MONITOR"));

			if (isVerticalView) {
				dashboard.put("header", "Ping");
			}

			dashboard.put("value1", AdminAPIUtil.getOverViewCount("ping_total"));		
			dashboard.put("value2", AdminAPIUtil.getOverViewCount("ping_free"));
			dashboard.put("field1", I18nUtil.getMsg("opu.views.TOTAL"));
			dashboard.put("field2", I18nUtil.getMsg("opu.common.Failure"));

			dashboard.put("className", "opmDashType-2");
			dashboard.put("dashBoardName", "dashboard.name.ping");
			chartDataJSON = AdminAPIUtil.getDashBoardChartData(dashboard.get("value1").toString(),dashboard.get("value2").toString());
			dashboard.put("pie", chartDataJSON);
			dashboards.add(dashboard);
		}
	}

    private void populateFWAOverview(List dashboards, HttpServletRequest request, HttpServletResponse response) {    	
    	String apiKey = request.getParameter("apiKey");
    	// The cache is rebuilt when it was never built or does not know this key, such as a key
    	// made after the last rebuild; a key still unknown after the rebuild makes the unboxing
    	// below throw.
    	if (apiKeyVsUserIdMap == null || apiKeyVsUserIdMap.get(apiKey) == null) {
            getApiKeyVsUserDetails();
        }
    	
        long userId = (long) apiKeyVsUserIdMap.get(apiKey);
        Map overviewMap = FWAWidgetUtil.getInstance().getFWAOverviewMap(userId); 
        Map dashboard = new HashMap();
        int fwaDevCount = (int) overviewMap.get("devCount");
        // Every FWA tile shares this one flag, so with zero firewall devices all of them show as
        // sample pages.
        boolean fwaSamplePage = fwaDevCount == 0 ? true : false;
        ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        dashboard.put("dataDName", "FWA");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.overview"));
        dashboard.put("value1", overviewMap.get("devCount"));
        dashboard.put("value2", overviewMap.get("alarmCount"));
        dashboard.put("field1", bundle.getString("ViewPage.Device"));
        dashboard.put("field2", NmsUtil.GetString("webclient.audit.alarms"));
        dashboard.put("className", "info opm_overview");
        dashboard.put("dashBoardName", "dashboard.name.firewallsummary");
        dashboard.put("activeClass", "active");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);
        
        // The live traffic tile is left out for users FwaApiDBUtil reports as operators.
        if (!FwaApiDBUtil.getInstance().isOperator(userId)) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "LiveTraffic");
            dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallLive"));
            dashboard.put("value1", overviewMap.get("intfCount"));
            dashboard.put("value2", overviewMap.get("totalBytes"));
            dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
            dashboard.put("field2", NmsUtil.GetString("NFAWidget.trfc") + "(" + overviewMap.get("traffUnit") + ")");
            dashboard.put("className", "info");
            dashboard.put("dashBoardName", "dashboard.name.firewallLive");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
            dashboard.put("isSamplePage", fwaSamplePage);
            dashboards.add(dashboard);
        }
        dashboard = new HashMap();
        dashboard.put("dataDName", "CloudControl");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallcloud"));
        dashboard.put("value1", overviewMap.get("cloudService"));
        dashboard.put("value2", overviewMap.get("cloudCat"));
        dashboard.put("field1", NmsUtil.GetString("webclient.audit.service"));
        dashboard.put("field2", bundle.getString("Application.ColHeader2"));
        dashboard.put("className", "info");
        dashboard.put("dashBoardName", "dashboard.name.firewallcloud");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-server.png");
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);

        dashboard = new HashMap();
        dashboard.put("dataDName", "Users");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallUser"));
        dashboard.put("value1", overviewMap.get("deniedUser"));
        dashboard.put("value2", overviewMap.get("vpnUser"));
        dashboard.put("field1", bundle.getString("dashboard.user.failedlogin"));
        dashboard.put("field2", bundle.getString("dashboard.user.vpnuser"));
        dashboard.put("className", "info");
        dashboard.put("dashBoardName", "dashboard.name.firewallUser");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-server.png");
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);

        dashboard = new HashMap();
        dashboard.put("dataDName", "VPN");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallvpn"));
        dashboard.put("value1", overviewMap.get("liveVpn"));
        dashboard.put("value2", overviewMap.get("vpnTraffic"));
        dashboard.put("field1", bundle.getString("dashboard.vpn.user"));
        dashboard.put("field2", bundle.getString("Home.Dash.Traffic.Total") + "(" + overviewMap.get("vpnUnit") + ")");
        dashboard.put("className", "info");
        dashboard.put("dashBoardName", "dashboard.name.firewallvpn");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);

        // Rule management and, further down, standards compliance are left out of the FWA standard
        // edition.
        if (!NmsUtil.isFWAStdEdition) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "RuleMgmt");
            dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallpolicyopt"));
            dashboard.put("value1", overviewMap.get("unusedObj"));
            dashboard.put("value2", overviewMap.get("anomalies"));
            dashboard.put("field1", bundle.getString("dashboard.policyopt.obj"));
            dashboard.put("field2", bundle.getString("dashboard.policyopt.anomaly"));
            dashboard.put("className", "info");
            dashboard.put("dashBoardName", "dashboard.name.firewallpolicyopt");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
            dashboard.put("isSamplePage", fwaSamplePage);
            dashboards.add(dashboard);
        }

        dashboard = new HashMap();
        dashboard.put("dataDName", "Security");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallsecurity"));
        dashboard.put("value1", overviewMap.get("attacks"));
        dashboard.put("value2", overviewMap.get("virus"));
        dashboard.put("field1", bundle.getString("fsecurity.Attacks"));
        dashboard.put("field2", bundle.getString("fsecurity.Virus"));
        dashboard.put("className", "info");
        dashboard.put("dashBoardName", "dashboard.name.firewallsecurity");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);

        if (!NmsUtil.isFWAStdEdition) {

            dashboard = new HashMap();
            dashboard.put("dataDName", "FWACompliance");
            dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallstandards"));
            dashboard.put("value1", overviewMap.get("totalCon"));
            dashboard.put("value2", overviewMap.get("failureCon"));
            dashboard.put("field1", bundle.getString("dashboard.std.configured"));
            dashboard.put("field2", bundle.getString("dashboard.std.failed"));
            dashboard.put("className", "info");
            dashboard.put("dashBoardName", "dashboard.name.firewallstandards");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
            dashboard.put("isSamplePage", fwaSamplePage);
            dashboards.add(dashboard);
        }

    }
    
    public void getOverviewList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws java.lang.Exception {
        List dashboards = new ArrayList();
        // Product flags are tried in order NetFlow, NDP, NCM, OpUtils, FWA, and the first true one
        // picks the builder; the OpManager overview is the fallback. The reply goes out through
        // params.response, not the response argument.
        if ((NmsUtil.isNetFlow)) {
        	this.populateNetflowOverview(dashboards, request, response);
        } else if ((NmsUtil.isNDP)) {
        	this.populateNDPOverview(dashboards, request, response);
        }else if ((NmsUtil.isNCM)) {
			this.populateNCMOverview(dashboards, request, response);
        } else if ((NmsUtil.isOpUtils)) {
		    this.populateOputilsOverview(dashboards, request, response);
        } else if ((NmsUtil.isFWA)) {
            this.populateFWAOverview(dashboards, request, response);
        } else {
            populateOpmOverview(dashboards, request, response);
        }
        params.resp.sendResponse(params.response, util.listToJSON(dashboards));
    }
    
    private void populateNDPOverview(List dashboards, HttpServletRequest request, HttpServletResponse response) {
        // The time zone comes from the NetFlow device handler, and getAttackData fills oView with
        // the "asam" and "attacks" counts; the labels here are fixed English strings, not resource
        // keys.
        String tZone = new com.adventnet.netflow.api.handler.DeviceApiHandler().getTZone(request, response);
        HashMap oView = new HashMap();
        com.adventnet.netflow.api.APIUtil.getInstance().getAttackData(oView, tZone);
        Map dashboard = new HashMap();
        dashboard.put("dataDName", "Attacks");
        dashboard.put("header", "Overview");
        dashboard.put("value1", oView.get("asam"));
        dashboard.put("value2", oView.get("attacks"));
        dashboard.put("field1", "Interfaces");
        dashboard.put("field2", "Alarms");
        dashboard.put("className", "info opm_overview");
        dashboard.put("activeClass", "active");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
        dashboards.add(dashboard);
    }
    
   /**
    * This method will aggregate the data reqd for the dashboard
    */
    private void populateOpmOverview(List dashboards, HttpServletRequest req, HttpServletResponse res) throws java.lang.Exception {

    	// All counts, bars and pies in this map are scoped to the current user name, and each tile
    	// reads its own keys from it.
    	Map opmOverviewMap = APIDBUtil.getInstance().getOverViewCount(APIUtil.getInstance().getUserName());
        Map dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Overview");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.overview"));
        dashboard.put("value1", opmOverviewMap.get("allDeviceCount"));
        dashboard.put("value2", opmOverviewMap.get("activeAlarmCount"));
        dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));

        dashboard.put("className", "opmDashType-1");
        dashboard.put("bar", opmOverviewMap.get("allAlarmBar"));
        dashboard.put("pie", opmOverviewMap.get("allDevicesPie"));
        // isSamplePage is true when the device count's string form is "0", so a fresh install
        // shows sample tiles.
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        dashboards.add(dashboard);

        dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Network");
        dashboard.put("header", NmsUtil.GetString("webclient.dashboard.header.network"));
        dashboard.put("value1", opmOverviewMap.get("networkCount"));
        dashboard.put("value2", opmOverviewMap.get("nwkAlertCount"));
        dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));

        dashboard.put("bar", opmOverviewMap.get("networkAlarmBar"));
        dashboard.put("pie", opmOverviewMap.get("networkDevicesPie"));
        dashboard.put("className", "opmDashType-2");
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        dashboards.add(dashboard);

        dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Server");
        dashboard.put("header", NmsUtil.GetString("Servers"));
        dashboard.put("value1", opmOverviewMap.get("serverCount"));
        dashboard.put("value2", opmOverviewMap.get("alertServerCount"));
        dashboard.put("field1", NmsUtil.GetString("webclient.reports.servers.id"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));
        dashboard.put("bar", opmOverviewMap.get("serverAlarmBar"));
        dashboard.put("pie", opmOverviewMap.get("serverDevicesPie"));
        dashboard.put("className", "opmDashType-2");
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        dashboards.add(dashboard);

        dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Virtual");
        dashboard.put("header", NmsUtil.GetString("webclient.dashboard.header.virtual"));
        dashboard.put("value1", opmOverviewMap.get("virtualDevCount"));
        dashboard.put("value2", opmOverviewMap.get("virtualAlertCount"));
        dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));

        dashboard.put("className", "opmDashType-2");
        dashboard.put("bar", opmOverviewMap.get("virtualAlertBar"));
        dashboard.put("pie", opmOverviewMap.get("virtualDevPie"));
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        dashboards.add(dashboard);

        dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Storage");
        dashboard.put("header", NmsUtil.GetString("dashboard.desc.opstor"));
        // The storage tile has only a total and a severity pie; totalDisks is parsed through its
        // string form into an int.
        SummaryReportHelper helper = new SummaryReportHelperImpl();
        Map<String, Integer> diskStatusInfo = helper.getDiskSummaryListForOverview(APIUtil.getInstance().getUserName());
        dashboard.put("className", "opmDashType-1");
        dashboard.put("field1", NmsUtil.GetString("dashboard.opstor.total.disks.header"));
        dashboard.put("value1", Integer.parseInt(diskStatusInfo.get("totalDisks").toString()));
        dashboard.put("pie", helper.getDiskCountBySeverity(APIUtil.getInstance().getUserName()));
        dashboards.add(dashboard);

        // On server role 1 the NFA, NCM and FWA tiles use licence counts and alarm counts per
        // event type; otherwise they are filled from live NetFlow, NCM, firewall and DPI data.
        if (NmsUtil.getServerRole() == 1) {
        	dashboard = new HashMap();
        	dashboard.put("dataDName", "NFA");
        	dashboard.put("header", NmsUtil.GetString("webclient.netflow.header"));
        	dashboard.put("value1", LicenseQueryUtil.getManagedNfaIntfCount());
        	dashboard.put("value2", OpmCommonUtil.getAlarmsCountFromEventType("NFA"));
            dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
            dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));
        	dashboard.put("className", "opmDashType-2");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        	dashboards.add(dashboard);
        	
        	dashboard = new HashMap();
        	dashboard.put("dataDName", "NCM");
        	dashboard.put("header", NmsUtil.GetString("webclient.ncm.header"));
        	dashboard.put("value1",  LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(11));
        	dashboard.put("value2",OpmCommonUtil.getAlarmsCountFromEventType("NCM"));
        	dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
        	dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));
        	dashboard.put("className", "opmDashType-2");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        	dashboards.add(dashboard);
        	
        	dashboard = new HashMap();
        	dashboard.put("dataDName", "FWA");
        	dashboard.put("header", NmsUtil.GetString("webclient.firewallanalyser.header"));
        	dashboard.put("value1",  LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12));
        	dashboard.put("field1", NmsUtil.GetString("webclient.firewall.header"));
        	dashboard.put("value2", OpmCommonUtil.getAlarmsCountFromEventType("FWA"));
        	dashboard.put("field2", "Alarms");
        	dashboard.put("className", "opmDashType-2");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        	dashboards.add(dashboard);
        		
        } else {

            HashMap temp = com.adventnet.netflow.api.APIUtil.getInstance().getNFAOverviewForOPM(req, res);
            dashboard = new HashMap();
            dashboard.put("dataDName", "NFA");
            dashboard.put("header", NmsUtil.GetString("webclient.netflow.header"));
            dashboard.put("value1", temp.get("intfCount"));
            dashboard.put("value2", temp.get("LastUnitVolume"));
            dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
            dashboard.put("field2", NmsUtil.GetString("webclient.netflow.fieldname.transfered"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
            dashboards.add(dashboard);
            
            String apiKey = req.getParameter("apiKey");
    		Long loginID=null;
    		if (apiKey != null) {
    			// The firewall tab details are looked up with the USERID property, while the NCM
    			// counts below use LOGIN_ID from the same user details.
    			loginID = Long.valueOf(APIUtil.getInstance().getUserDetailsForKey(apiKey).getProperty("USERID"));
    		}
            HashMap ncmMap = (HashMap) RESTApiQueryUtil.getInstance().getNCMDashBoardCountforOPM(Long.valueOf(APIUtil.getInstance().getUserDetailsForKey(apiKey).getProperty("LOGIN_ID")));
            dashboard = new HashMap();
            dashboard.put("dataDName", "NCM");
            dashboard.put("header", NmsUtil.GetString("webclient.ncm.header"));
            dashboard.put("value1", ncmMap.get("DeviceCount"));
            dashboard.put("value2", ncmMap.get("ChangeCount"));
            dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
            dashboard.put("field2", NmsUtil.GetString("dashboard.name.ncmchanges"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("pie", ncmMap.get("chartdata"));
            dashboard.put("Authorized", ncmMap.get("AuthorizedCount"));
            dashboard.put("Color", ncmMap.get("Color"));
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
            dashboards.add(dashboard);
            Map overviewMap = FWAWidgetUtil.getInstance().getOPMTabDetails(loginID);
            dashboard = new HashMap();
            dashboard.put("dataDName", "FWA");
            dashboard.put("header", NmsUtil.GetString("webclient.firewallanalyser.header"));
            dashboard.put("value1", overviewMap.get("devCount"));
            dashboard.put("value2", overviewMap.get("blockedUrls"));
            dashboard.put("field1", NmsUtil.GetString("webclient.firewall.header"));
            dashboard.put("field2", NmsUtil.GetString("webclient.firewall.fieldname.blockedurls"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("pie", overviewMap.get("chartdata"));
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
            dashboards.add(dashboard);

            HashMap nfa = com.adventnet.netflow.api.APIUtil.getInstance().getDPIOverviewForOPM(req, res);
            dashboard = new HashMap();
            dashboard.put("dataDName", "DPI");
            dashboard.put("header", NmsUtil.GetString("webclient.dpi.header"));
            dashboard.put("value1", nfa.get("DPI_APP"));
            dashboard.put("value2", nfa.get("DPI_URL"));
            dashboard.put("field1", NmsUtil.GetString("NFADB.Apps"));
            dashboard.put("field2", NmsUtil.GetString("dpi.urls"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.dpi"));
            dashboards.add(dashboard);
        }
        // The OpUtils tile is added in both server-role branches, so it is always the last tile.
        dashboard = new HashMap();
        dashboard.put("dataDName", "OPUTILS");
        dashboard.put("header", NmsUtil.GetString("webclient.oputils.header"));
        dashboard.put("value1", AdminAPIUtil.getOverViewCount("ipam_total"));
        dashboard.put("value2", AdminAPIUtil.getOverViewCount("ipam_free"));
        dashboard.put("field1", NmsUtil.GetString("webclient.switchport.header.ips"));
        dashboard.put("field2", NmsUtil.GetString("webclient.oputils.fieldname.freeip"));
        dashboard.put("className", "opmDashType-2");
        dashboard.put("dashBoardName", "dashboard.name.ipam");
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        JSONArray chartDataJSON = AdminAPIUtil.getDashBoardChartData(dashboard.get("value1").toString(),dashboard.get("value2").toString());
        dashboard.put("pie", chartDataJSON);
        dashboards.add(dashboard);
        
    }

	public void getWidgetsList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String dashboardName = request.getParameter("dashboardName");
    	boolean isEmbedReq = Boolean.valueOf((String)request.getAttribute("isEmbed"));
    	
    	Set<Integer> enableModules = OpManagerServerUtil.getEnabledModuleIds();
		// FWA statistics for this dashboard are prepared first on FWA, OPM Plus, or OPM with
		// module 3 enabled, before the dashboard's details are read.
		if(NmsUtil.isFWA || NmsUtil.isOPMPLUS || ((NmsUtil.isOPM) && enableModules.contains(3))){
			LaUtil.getInstance().populateFWADashboardStatistics(dashboardName);
		}
		long userID = APIUtil.getInstance().getUserID(request.getParameter("apiKey"));
		// A null result, such as for an unknown name, still sends the widgets-list response, just
		// without a "WidgetsList" entry.
		DashboardDetails dashDetails = DashboardDetails.constructDashboardDetails(dashboardName, userID);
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
    	if(!isEmbedReq){ // if external app request, dashboard permission not required
    		// Outside embedding, the edit and configure flags depend on default status, admin
    		// privilege and whether the caller owns the dashboard.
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

    /**
     * Resolves the widget, checks view access, builds its WidgetParams, asks its data source for a
     * WidgetResponse and reshapes the data by forward page. Results go into params.resp.prop under
     * WidgetName, WidgetData, forward, WidgetHeaders, WidgetAdditionalData and Name. Callers with
     * isFluidic get one JSON map; others get getWidgetDataResponse.
     */
    public void getWidgetData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String isFluidic = request.getParameter("isFluidic");
		WidgetParams widgetParameters = null;
		String widgetType = "";
		String interval = "";
		String dynamicDispName = "";
		try{
			String widgetID = request.getParameter("widgetID");
			// The widget ID must be stored as "wID" before building params, since getWidgetParams
			// and getCSWidgetParams read it from this attribute.
			request.setAttribute("wID", widgetID);
			Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetID));
			if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(dashboardId)){
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
				return;
			}
 			response.setContentType("text/html;charset=UTF-8");
			boolean isReFrmCS = false;
			// A request to a collector server marked reqFrm=CServ gets its params straight from
			// request parameters, and the per-user access check below is skipped for it.
			if(NFAEEUtil.getInstance().isCollectorServer() && "CServ".equalsIgnoreCase(request.getParameter("reqFrm"))) {
				widgetParameters = getCSWidgetParams(request);
				isReFrmCS = true;
			} else {
				widgetParameters = getWidgetParams(request);
				// A null result means getWidgetParams has stored the widget in thread-local
				// values; on a reporting server the request is then handed to handleCSRequest with
				// the chosen collector, which writes the reply.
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
			// Graph type, interval and display name are saved here for the fluidic reply, before
			// the real-time branches below replace additionalRespData.
			if(widgetResponse.additionalRespData != null){
				HashMap wAddiResp = new HashMap();
				wAddiResp = (HashMap)widgetResponse.additionalRespData;
				widgetType = (String)wAddiResp.get("graphType");
				interval = (String)wAddiResp.get("interval");
				dynamicDispName = (String)wAddiResp.get("widgetDispName");
			}

			// Real-time graphs start polling outside the Standard and Lite editions, and their
			// additional data is rebuilt from request attributes: source device, display name,
			// poll interval and time window.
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
				// The nested choice works like this: "BusinessView" sends mapProps,
				// "BusinessViewDevices" sends devList, and any other name containing
				// "BusinessView" copies reportData into a list; addAll returns false for an empty
				// list, so that case sends "".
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
				// CollectionTime is removed first so that every key left is a series name; with
				// keys "In" and "Out" the result has two series, each copied from its Double[] and
				// paired with the shared times.
				List times = Arrays.asList((Long[]) prop.remove("CollectionTime"));
				Iterator itr = prop.keySet().iterator();
				String[] seriesNames = new String[prop.keySet().size()];
				List[] data = new ArrayList[prop.keySet().size()];
				int i=0;
				while(itr.hasNext()){
					seriesNames[i] = (String) itr.next();
					Double[] values = (Double[]) prop.get(seriesNames[i]);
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
				// For each instance the points are keyed by date in epoch seconds, and each value
				// is truncated to long, so "12.9" becomes 12. The TreeMap orders points by time,
				// and two points at the same second keep the later one.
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
        		// Event log rows are positional lists: index 0 display name, 1 device, 2 tooltip,
        		// 3 message, 4 severity, 5 category, 6 time, 7 entity.
        		List eventLogs = (List)widgetResponse.reportData;
        		List toRet = new ArrayList();
        		Iterator itr = eventLogs.iterator();
        		while(itr.hasNext()){
        			List dataList = (List)itr.next();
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
        		// Interface traffic rows go straight into WidgetData rather than reportData, so
        		// the generic step below will not overwrite them.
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
        			// A six-item row has the service name at index 2 and min, max and avg after
        			// it; shorter rows lack the service, so min, max and avg shift down one index.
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
        			// Index 2 of a down-device row is not sent; the time is taken from index 3.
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
				// WidgetData is filled from reportData only when no branch above set it already,
				// and falls back to "".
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
			if(widgetResponse.headers != null){
				params.resp.prop.put("WidgetHeaders", widgetResponse.headers);
			}
			if(widgetResponse.additionalRespData != null){
				// Each additional entry is also copied onto the request as an attribute before the
				// whole map is put in the response.
				Iterator it = widgetResponse.additionalRespData.keySet().iterator();
				Object key;
				while(it.hasNext()){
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
			// Keys are moved out of params.resp.prop into one map; String.valueOf turns a missing
			// Name into the text "null", which then just finds no grid entry.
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
			// For a grid widget known to the API grid container, non-empty column names are
			// localised while empty ones are kept as "", and the column model is passed through as
			// stored.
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
			// The graph type from the widget's additional data wins; otherwise the widget's load
			// type is sent.
			if(widgetType != null && !"".equals(widgetType)){
				toRet.put("WidgetType", widgetType);
			}
			else{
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

    /**
     * Loads the widget association with its default rows (category, business view, SSID, logical
     * group, range, time period, settings) in one query and turns them into WidgetParams. It
     * returns null after handing the widget to handleNCMWidget when internal collection applies.
     */
    public WidgetParams getWidgetParams(HttpServletRequest request) throws Exception {
        int rangeType = 0, showOnly = 0;
        // Defaults used when the widget has no saved range or period: range type 0, show-only 0,
        // and "twfourhours", which getDates turns into the last 24 hours.
        String time = "twfourhours", timeWindow = null;
        final WidgetParams widgetParams = new WidgetParams();
        widgetParams.apiCall = true;
        widgetParams.parameterMap = new Hashtable();
        final String widgetAssocIDStr = String.valueOf(request.getAttribute("wID"));
        final Long widgetAssocID = new Long(widgetAssocIDStr);
        widgetParams.reportID = widgetAssocID;
        // The width is fixed at 587 for API calls.
        widgetParams.width = Integer.parseInt("587");
        final HttpSession session = request.getSession();
        // A customer login takes its user name from the session; everyone else uses the API user
        // name.
        final String customerLoginStr = (String)session.getAttribute("isCustomer");
        if (customerLoginStr != null && customerLoginStr.equals("true")){
            widgetParams.userName = (String)session.getAttribute("userName");
        }else{
            widgetParams.userName = APIUtil.getInstance().getUserName();
        }
        final DataObject widgetParamsDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
        final Row widgetAssocRow = widgetParamsDO.getRow("WidgetAssociation");
        // Without an association row a plain Exception is thrown; getWidgetData logs it and
        // replies with empty widget data.
        if (widgetAssocRow == null) {
            throw new Exception();
        }
        Row tempRow = widgetParamsDO.getRow("ReportDefaultCategory", widgetAssocRow);
        if (tempRow != null) {
            widgetParams.category = widgetParamsDO.getRow("CategoryDefinition", tempRow).get("CATEGORYNAME").toString();
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultBV", widgetAssocRow);
        if (tempRow != null) {
            widgetParams.bview = tempRow.get("BVNAME").toString();
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultSSID", widgetAssocRow);
        if (tempRow != null) {
            widgetParams.ssidName = tempRow.get("SSID").toString();
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultLogicalGroup", widgetAssocRow);
        if (tempRow != null) {
            widgetParams.logicalGroupId = (Long) tempRow.get("LOGICALGROUPID");
            widgetParams.groupSubCategory = LogicalGroupUtil.getInstance().getGroupType(widgetParams.logicalGroupId);
            // For interface widgets the child groups come from the interface group tree and the
            // sub-category is forced to "interface"; other widgets use the ordinary child groups.
            Row widgetRow = widgetParamsDO.getRow("Widget");
            widgetParams.widgetName = widgetRow.get("WIDGETNAME").toString();
            List interfacewidgetsList = Arrays.asList(WidgetUtil.interfaceWidgetsArray);
            if(interfacewidgetsList.contains(widgetParams.widgetName)){
                widgetParams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(widgetParams.logicalGroupId);
                widgetParams.groupSubCategory="interface";
            }
            else{
                widgetParams.selectedGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(widgetParams.logicalGroupId);
            }
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultRange", widgetAssocRow);
        if (tempRow != null) {
            rangeType = Integer.parseInt(tempRow.get("RANGETYPE").toString());
            showOnly = Integer.parseInt(tempRow.get("RANGEVALUE").toString());
        }
        final Row widgetRow = widgetParamsDO.getRow("Widget");
        widgetParams.widgetName = widgetRow.get("WIDGETNAME").toString();
        widgetParams.loadType = widgetRow.get("LOADTYPE").toString();
        // On server role 1 the two "currently down" widgets collect the probe IDs linked to this
        // association joined by commas, so probes 3 and 7 give "3,7"; no linked probes leaves
        // probeId null.
        if(NmsUtil.getServerRole() == 1 && widgetParams.widgetName != null && widgetParams.widgetName.equalsIgnoreCase("widget.name.currentdevicesdown")){
            String probeNames=null;
            Iterator<Row> itr=widgetParamsDO.getRows("PROBEWIDGETS",widgetParamsDO.getRow("WidgetAssociation"));
            List<String> list=new ArrayList<String>();
            while(itr.hasNext()){
                Row r=itr.next();
                list.add(r.get("PROBEID").toString());
            }
            if(!list.isEmpty()){
                probeNames=String.join(",", list);
            }
            widgetParams.probeId = probeNames;
        }
        else if(NmsUtil.getServerRole() == 1 && widgetParams.widgetName != null && widgetParams.widgetName.equalsIgnoreCase("widget.name.currentinterfacesdown")){
            String probeNames=null;
            Iterator<Row> itr=widgetParamsDO.getRows("PROBEWIDGETS",widgetParamsDO.getRow("WidgetAssociation"));
            List<String> list=new ArrayList<String>();
            while(itr.hasNext()){
                Row r=itr.next();
                list.add(r.get("PROBEID").toString());
            }
            if(!list.isEmpty()){
                probeNames=String.join(",", list);
            }
            widgetParams.probeId = probeNames;
        }
        // RANGEBASED and TIMEBASED are unboxed from the Widget row; a widget without range use
        // never gets a range object.
        if ((boolean)widgetRow.get("RANGEBASED")) {
        	updateRange(widgetParams, rangeType, showOnly);
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
        if (tempRow != null) {
            time = tempRow.get("TIMEPERIOD").toString();
            timeWindow = tempRow.get("TIMEWINDOW").toString();
        }
        // The time period is put in parameterMap even for widgets that are not time based.
        widgetParams.parameterMap.put("time", time);
        if ((boolean)widgetRow.get("TIMEBASED")) {
        	updateTime(widgetParams, time, timeWindow);
        }
        widgetParams.name = (String) widgetAssocRow.get("NAME");
        widgetParams.widgetDataSource = DataSourceHandler.getInstance().getWidgetDataSource(widgetRow.get("DATASOURCEID"));
        tempRow = widgetParamsDO.getRow("ReportSettings", widgetAssocRow);
        if (tempRow != null && tempRow.get("CUSTOMERID") != null) {
            widgetParams.customerId = (Long)tempRow.get("CUSTOMERID");
        }
        widgetParams.addnlParams = ReportUtil.getReportAddnlParams(widgetParamsDO);

        // Such widgets are processed by handleNCMWidget; the caller gets no params back
        if(NFAEEUtil.getInstance().allowForInternalColl() && NFAEEConstants.dataSrcID != (Long)widgetRow.get("DATASOURCEID") && !NFAEEConstants.skippedWidgetDataSrcList.containsKey((Long)widgetRow.get("DATASOURCEID")) && !"-1".equals(request.getParameter("collOpt"))){
            // handleNCMWidget copies the params into thread-local values, and the null return
            // tells getWidgetData to send the request on through handleCSRequest on a reporting
            // server.
            handleNCMWidget(widgetParams);
            return null;
        }
        return widgetParams;
    }

    /**
     * Returns false when the widget has no NFAWidgetInfo row or the lookup fails, and true when
     * COLLECTOR_ID is anything other than "-1".
     */
    private boolean sendReqToColl(String assoID) {
        SelectQuery sq = new SelectQueryImpl(new Table("NFAWidgetInfo"));
        sq.addSelectColumn(new Column("NFAWidgetInfo", "*"));
        sq.setCriteria(new Criteria(new Column("NFAWidgetInfo", "ASSOCIATIONID"), Long.parseLong(assoID), QueryConstants.EQUAL));
        try {
            DataObject dObj = DataAccess.get(sq);
            if(dObj.isEmpty())
                return false;
            Row data = dObj.getRow("NFAWidgetInfo");
            if(!((String)data.get("COLLECTOR_ID")).equalsIgnoreCase("-1")) // i.e remote device is associated
                return true;
            if(Long.parseLong((String)data.get("DEVICE_ID")) == -1L && Long.parseLong((String)data.get("DEVICE_ID")) == 1L)
                return false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the widget's start and end times from the period keyword and, for a window such as
     * "9-17", restricts each day to start hour 9 and end hour 17. An empty window or "0-24" keeps
     * the whole day.
     */
    private void updateTime(WidgetParams params, String time, String timeWindow) {

        params.initializeTimeObject();

        Date dt1 = new Date();
        Date dt2 = new Date();

        params.time.timePeriod = time;

        // getDates returns both times as strings of epoch milliseconds, so they are parsed back to
        // long here.
        if (time != null && !time.equals("")) {
            final HashMap dates = getDates(time);
            dt1 = new Date(Long.parseLong((String) dates.get("StartTime")));
            dt2 = new Date(Long.parseLong((String) dates.get("EndTime")));
            params.time.startTime = dt1.getTime();
            params.time.endTime = dt2.getTime();
        }
        if (timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24")) {
            params.time.timeWindow = true;
            params.time.startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
            params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
        }
    }

    private void updateRange(WidgetParams params, int type, int showOnly) {

        // The range object is created before its fields are set; type and showOnly are stored
        // exactly as given.
        params.initializeRange();
    	params.range.type = type;
    	params.range.showOnly = showOnly;
    }

    /**
     * Changes the given Date in place with the old Date setters, which use the default time zone;
     * milliseconds are left as they were.
     */
    public Date setDate(Date dt, int hr, int min, int sec) {
        dt.setHours(hr);
        dt.setMinutes(min);
        dt.setSeconds(sec);
        return dt;
    }

    /**
     * Turns a period keyword into "StartTime" and "EndTime" strings of epoch milliseconds. The end
     * defaults to now and the start to 0, so an unknown keyword covers everything from the epoch
     * up to now.
     */
    public HashMap getDates(String time) {
        final HashMap dateHash = new HashMap();
        final long currTime = System.currentTimeMillis();
        final Date currDay = new Date();
        final long currDayInLong = currDay.getTime();
        long startTime = 0L;
        long endTime = currTime;
        Date date = new Date();
        final SimpleDateFormat standardDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        // A null keyword is treated like "Today": start at midnight today, end now. "onehour" and
        // "lastpolled" both give the last hour.
        if (time != null && !time.equals("Today")) {
            if (!time.equals("onehour") && !time.equals("lastpolled")) {
                if (time.equals("twohours")) {
                    startTime = currTime - 2 * 60 * 60 * 1000L;
                }
                else if (time.equals("fourhours")) {
                    startTime = currTime - 4 * 60 * 60 * 1000L;
                }
                else if (time.equals("sixhours")) {
                    startTime = currTime - 6 * 60 * 60 * 1000L;
                }
                else if (time.equals("twelvehours")) {
                    startTime = currTime - 12 * 60 * 60 * 1000L;
                }
                else if (time.equals("twfourhours")) {
                    startTime = currTime - 24 * 60 * 60 * 1000L;
                }
                else if (time.equals("Last_7_Days")) {
                    // Calendar fields used here: 5 is DATE, 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND,
                    // 14 MILLISECOND. Today counts as one of the seven days, so on the 10th the
                    // start is the 4th at 00:00; the lenient calendar rolls a negative date back
                    // into the previous month.
                    endTime = currDayInLong;
                    final Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(endTime);
                    cal.set(5, cal.get(5) - 6);
                    cal.set(11, 0);
                    cal.set(12, 0);
                    cal.set(13, 0);
                    cal.set(14, 0);
                    startTime = cal.getTimeInMillis();
                }
                else if (time.equals("Last_30_Days")) {
                    endTime = currDayInLong;
                    final Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(endTime);
                    // Same as seven days with 29 days back, so on the 30th the start is the 1st at
                    // midnight.
                    cal.set(5, cal.get(5) - 29);
                    cal.set(11, 0);
                    cal.set(12, 0);
                    cal.set(13, 0);
                    cal.set(14, 0);
                    startTime = cal.getTimeInMillis();
                }
                else if (time.equals("Yesterday")) {
                    // Yesterday runs from 00:00:00.000 to 23:59:59.000, both computed from the
                    // current date minus one.
                    final Calendar start = Calendar.getInstance();
                    start.set(5, start.get(5) - 1);
                    start.set(11, 0);
                    start.set(12, 0);
                    start.set(13, 0);
                    start.set(14, 0);
                    final Calendar end = Calendar.getInstance();
                    end.set(5, end.get(5) - 1);
                    end.set(11, 23);
                    end.set(12, 59);
                    end.set(13, 59);
                    end.set(14, 0);
                    startTime = start.getTimeInMillis();
                    endTime = end.getTimeInMillis();
                }
                else if (time.equals("thisweek")) {
                    final Calendar start2 = Calendar.getInstance();
                    // Field 7 is DAY_OF_WEEK, whose actual minimum is Calendar.SUNDAY, and field 5
                    // is DATE: the date moves back to Sunday, so the week starts on Sunday whatever
                    // the locale's first day is. Milliseconds are not zeroed here, so the start
                    // keeps the current millisecond.
                    start2.add(5, start2.getActualMinimum(7) - start2.get(7));
                    start2.set(11, 0);
                    start2.set(12, 0);
                    start2.set(13, 0);
                    startTime = start2.getTimeInMillis();
                    endTime = currTime;
                }
                else if (time.equals("lastweek")) {
                    // getDay is 0 for Sunday, so subtracting it and one more lands on the previous
                    // Saturday: on Wednesday the 15th the end is Saturday the 11th at 23:59:59 and
                    // the start Sunday the 5th.
                    final Timestamp endTimeIs = AvailRepGenerator.getInstance().getCurrentDay();
                    endTimeIs.setDate(endTimeIs.getDate() - endTimeIs.getDay() - 1);
                    final Timestamp startTimeIs = (Timestamp)endTimeIs.clone();
                    startTimeIs.setDate(startTimeIs.getDate() - 6);
                    startTime = startTimeIs.getTime();
                    endTimeIs.setHours(23);
                    endTimeIs.setMinutes(59);
                    endTimeIs.setSeconds(59);
                    endTime = endTimeIs.getTime();
                }
                else if (time.equals("thismonth")) {
                    final Calendar start2 = Calendar.getInstance();
                    // Sets year, month and day 1 at 00:00:00; milliseconds keep their current
                    // value.
                    start2.set(start2.get(1), start2.get(2), 1, 0, 0, 0);
                    startTime = start2.getTimeInMillis();
                    endTime = currTime;
                }
                else if (time.equals("Last_Month")) {
                    final Calendar cal2 = Calendar.getInstance();
                    final int month = cal2.get(2);
                    // Month minus one is rolled back by the lenient calendar, so in January this
                    // gives December of the last year; the end is that month's last day, such as
                    // 29 February in a leap year, at 23:59:59.
                    cal2.set(cal2.get(1), cal2.get(2) - 1, 1, 0, 0, 0);
                    startTime = cal2.getTimeInMillis();
                    cal2.set(cal2.get(1), cal2.get(2), cal2.getActualMaximum(5), 23, 59, 59);
                    endTime = cal2.getTimeInMillis();
                }
            }
            else {
                startTime = currTime - 1 * 60 * 60 * 1000L;
            }
        }
        else {
            date = new Date();
            date = setDate(date, 0, 0, 0);
            startTime = date.getTime();
        }
        dateHash.put("StartTime", startTime + "");
        dateHash.put("EndTime", endTime + "");
        return dateHash;
    }

    public void clearUserNotification(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            Properties userDetails = this.util.getUserDetailsForKey(request.getParameter("apiKey"));//No I18N
            // Marks the caller's approved NCM requests as read; any failure, including an unknown
            // apiKey, sends the failure message.
            RESTApiQueryUtil.getInstance().setApprovedRequestRead(Long.valueOf(userDetails.getProperty("LOGIN_ID")));
        } catch (Exception e) {
            e.printStackTrace();
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.socialit.notification.read.failure")));
            return;
        }
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.socialit.notification.read.success")));
    }
    
    /**
     * Synchronized so only one rebuild runs at a time. Both maps are replaced by new empty ones
     * before the query, so after a failed query they stay empty until the next call.
     */
    public static synchronized void getApiKeyVsUserDetails() {
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));//No I18N
            sq.addSelectColumn(new Column("AaaLogin", "*"));//No I18N
            sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));//No I18N
            sq.addSelectColumn(new Column("ApiKey", "*"));//No I18N
            // Inner joins keep only logins that have an API key, so a user without a key never
            // appears in either map.
            final Join join1 = new Join("AaaLogin", "ApiKeyToUserMap", new String[]{ "USER_ID" }, new String[]{ "USERID" }, Join.INNER_JOIN);//No I18N
            final Join join2 = new Join("ApiKeyToUserMap", "ApiKey", new String[]{ "APIKEYID" }, new String[]{ "APIKEYID" }, Join.INNER_JOIN);//No I18N
            sq.addJoin(join1);
            sq.addJoin(join2);
            apiKeyVsUserIdMap = new HashMap();
            userIdVsUserNameMap = new HashMap();
            final DataObject obj = DataAccess.get(sq);
            if (!obj.isEmpty()) {
                final Iterator<Row> itr = obj.getRows("AaaLogin");//No I18N
                while (itr.hasNext()) {
                    final Row userRow = itr.next();
                    final long userId = (long)userRow.get("USER_ID"); // NO I18N
                    final String userName = (String)userRow.get("NAME"); // NO I18N
                    final Row apiUserMapRow = obj.getFirstRow("ApiKeyToUserMap", userRow);//No I18N
                    final Row apiRow = obj.getFirstRow("ApiKey", apiUserMapRow);//No I18N
                    final  String apiKeyFromDB = (String)apiRow.get("APIKEY");//No I18N
                    // Keys are stored decrypted, so callers look them up with the raw apiKey from
                    // the request.
                    final  String  apiKey = new APIKeyGenerator().decryptAPIKey(apiKeyFromDB);
                    apiKeyVsUserIdMap.put(apiKey, userId);
                    userIdVsUserNameMap.put(userId, userName);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void getUserNotification(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Map notifMaps = new HashMap();
        try {
            final String apiKey = request.getParameter("apiKey");
            // The cache is rebuilt when it was never built or does not know this key; a key still
            // unknown makes the unboxing below throw, which the catch block absorbs.
            if (apiKeyVsUserIdMap == null || apiKeyVsUserIdMap.get(apiKey) == null) {
                getApiKeyVsUserDetails();
            }
            final long userId = (long)apiKeyVsUserIdMap.get(apiKey);
            final List webAlarmsNotifList = new ArrayList();
            final HashMap filters = new HashMap();
            filters.put("viewId", "WebAlarms");//No I18N
            filters.put("userID", String.valueOf(userId));//No I18N
            filters.put("hideNotification", "'false'");//No I18N
            filters.put("sortByType", "asc");//No I18N
            final List webAlarmsList = AlarmApiUtil.getInstance().getAlarms(filters);
            final Iterator webAlarmsItr = webAlarmsList.iterator();
            while (webAlarmsItr.hasNext()) {
                final Map alarmProp = (Map)webAlarmsItr.next();
                // Alarm fields are renamed for the bell view: message becomes Content, mute
                // becomes Read and modTimeLong becomes Time.
                alarmProp.put("Content", alarmProp.remove("message"));//No I18N
                alarmProp.put("Read", alarmProp.remove("mute"));//No I18N
                alarmProp.put("Time", alarmProp.remove("modTimeLong"));//No I18N
                webAlarmsNotifList.add(alarmProp);
            }
            notifMaps.put("webAlarmNotifications", webAlarmsNotifList);//No I18N
            Properties userDetails = this.util.getUserDetailsForKey(request.getParameter("apiKey"));//No I18N
            List ncmRequestList = new ArrayList();
            // Admin-privileged users see pending NCM requests they may approve, others their own
            // approved ones; pending OpUtils IP requests are listed only for admin-privileged
            // users.
            if(UserUtil.getInstance().isUserAuthorized(userId))
                ncmRequestList.addAll(RESTApiQueryUtil.getInstance().getPendingRequestForAdmin(Long.valueOf(userDetails.getProperty("LOGIN_ID"))));
            else {
               ncmRequestList.addAll(RESTApiQueryUtil.getInstance().getApprovedRequestForOperator(Long.valueOf(userDetails.getProperty("LOGIN_ID"))));
            }
            notifMaps.put("ncmRequestNotifications", ncmRequestList);//No I18N
	    		IPAMAPIUtil ipamapiutil = new IPAMAPIUtil();
            List opuRequestList = new ArrayList();
            if(UserUtil.getInstance().isUserAuthorized(userId)) {
                opuRequestList.addAll(ipamapiutil.getPendingIPRequestForAdmin());
            }
            notifMaps.put("opuRequestNotifications", opuRequestList);
            // An MSP central server that is not RMM adds the licence threshold notice when one
            // exists.
            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                JSONObject notifObj = MSPAllocatedLicenseQueryUtil.getInstance().getAlarmObject();
                if (notifObj !=null) {
                    notifMaps.put("mspThresholdNotification",notifObj);
                }
        	}
        }
        catch (Exception ex) {
            // Any failure is only printed; the notifications gathered so far are still sent, so
            // the reply may be an empty map.
            ex.printStackTrace();
        }
        params.resp.sendResponse(response, this.util.mapToJSON(notifMaps));
    }

    public void hideNotifications(APIRequestParams params, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        try {
            // The user ID comes from the cache without rebuilding it; a key the cache lacks ends
            // in the catch block with the failure message.
            long userId = (Long) apiKeyVsUserIdMap.get(request.getParameter("apiKey"));
            final String type = request.getParameter("type");
            final boolean clearAll = request.getParameter("clearAll") == null ? false : Boolean.parseBoolean(request.getParameter("clearAll"));
            String entity = request.getParameter("entity");
            request.getParameter("mentionIds");
            List<String> errList = new ArrayList();
            // Type is checked in two passes, missing then empty, as in the other handlers.
            if (type == null) {
                errList.add("type");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            if (type.equals("")) {
                errList.add("type");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            // Only types containing "webalarm" change anything; any other type returns the success
            // message with no update.
            if (type.contains("webalarm")) {
                // An entity is needed unless clearAll is true; it narrows the update to that
                // entity's web alarms.
                if (!clearAll && entity == null) {
                    errList.add("entity");
                }
                if (!errList.isEmpty()) {
                    params.resp.prop.put("params", util.getListAsString(errList));
                    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                    return;
                }
                if (!clearAll && entity.equals("")) {
                    errList.add("entity");
                }
                if (!errList.isEmpty()) {
                    params.resp.prop.put("params", util.getListAsString(errList));
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
                // Hiding sets HIDE_NOTIFICATION on the caller's WebAlarms rows, either all of them
                // or one entity's, rather than deleting them.
                UpdateQuery uq = new UpdateQueryImpl("WebAlarms");
                Criteria crit = new Criteria(new Column("WebAlarms", "USERID"), Long.valueOf(userId), QueryConstants.EQUAL);
                if (!clearAll) {
                    Criteria entityCrit = new Criteria(new Column("WebAlarms", "ENTITY"), entity, QueryConstants.EQUAL);
                    crit = crit.and(entityCrit);
                }
                uq.setCriteria(crit);
                uq.setUpdateColumn("HIDE_NOTIFICATION", true);
                DataAccess.update(uq);
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bellnotification.remove.success")));
        } catch (Exception e) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.bellnotification.remove.failure")));
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: the user may create dashboards, the server is not scalability-mode
     * central, and the caller is not an MSP customer; the name is then checked for duplicates
     * before the special-character test.
     */
    public void createDashboard(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!UserApiUtil.getInstance().allowDashboardCreation(request.getParameter("apiKey"))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.create.restrict")));
            return;
        }

        if (EEFrameworkUtil.isScalabilityModeCentral()) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.create.restrict")));
            return;
        }

        //MSP customer not allowed to create dashboard
        if (NmsUtil.isMSPCentral) {
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
            if (apicache.isMSPCustomer()) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
        }
        try {
            String dashName = request.getParameter("dashboardName");
            boolean isNameExist = new DashboardOperations().isDashBoardNameExist(dashName);
            if (isNameExist) {
                APIError.sendResponse(request, response, 5002, NmsUtil.GetString("dash.exist"));
                return;
            }
            // The same punctuation set as for CCTV names: any one of these characters in the name
            // is refused with 5002.
            Pattern regex = Pattern.compile("[#~^@*&!+`%(){}=\\<>$\\[\\]\\'\":,;]+");
            if (regex.matcher(request.getParameter("dashboardName")).find()) {
                APIError.sendResponse(request, response, 5002, NmsUtil.GetString("check.special.character"));
                return;
            }
            // On success the custom-dashboard prompts are hidden, the creation is audited, and the
            // result is sent as {"result": saveDash}; any exception gives the add-failure message.
            Map saveDash = util.createDashboard(request);
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("Dashboard_actionName_customDashboard");
            msgProvider.hideMessageForAction("NFA_Dashboard_Customdashboard");
            String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.dashboard.create.success"), dashName);
            AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.create")).longValue()), message, 3, null);
            params.resp.sendResponse(response, util.mapToJSON(Collections.singletonMap("result", saveDash)));
        } catch (Exception e) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.dashboard.add.failure")));
        }
    }

    public void updateDashboardLayout(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String dashboardId = request.getParameter("dashboardId");
            String dashName = request.getParameter("dashboardName");
            if (dashboardId == null) {
                params.resp.prop.put("params", "dashboardId");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            } else if ("".equals(dashboardId)) {
                params.resp.prop.put("params", "dashboardId");
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            } else if (dashboardId.equals("-1") || !util.isNumber(dashboardId)) {
                params.resp.prop.put("params", "dashboardId");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            if (dashName == null) {
                params.resp.prop.put("params", "dashboardName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            } else if ("".equals(dashName)) {
                params.resp.prop.put("params", "dashboardName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
            Pattern regex = Pattern.compile("[#~^@*&!+`%(){}=\\<>$\\[\\]\\'\":,;]+");
            if (regex.matcher(dashName).find()) {
                APIError.sendResponse(request, response, 5002, NmsUtil.GetString("check.special.character"));
                return;
            }
            String apiKey = request.getParameter("apiKey");
            Long loggedInUsrID = APIUtil.getInstance().getUserId();
            // Layout changes need the stronger isUserAuthorizedForDashboard check, not only view
            // access.
            if (!UserApiUtil.getInstance().isUserAuthorizedForDashboard(Long.valueOf(Long.parseLong(dashboardId)))) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
                return;
            }
            Long dashOwnerUserID = UserApiUtil.getInstance().getDashbordOwnerID(Long.parseLong(dashboardId));
            boolean updateDashboardOwnerId = false;
            // An owner ID of -2 makes the caller the owner, and the flag asks
            // updateDashboardLayout to store that owner.
            if (dashOwnerUserID.longValue() == -2L) {
                dashOwnerUserID = loggedInUsrID;
                updateDashboardOwnerId = true;
            }
            String selectedUserIDs = request.getParameter("selectedUserIDs");
            Set<Long> associateUserIDList = new HashSet<>();
            Set<Long> associateRoleIDList = new HashSet<>();
            // Users restricted to interface groups cannot share; for them both sets stay empty
            // whatever the request holds.
            if (!ITOMAAAUtil.checkUserPermission("intfGroupRestricted")) {
                if (!StringUtils.isEmpty(selectedUserIDs)) {
                    JSONArray userIDArr = new JSONArray(selectedUserIDs);
                    for (int iter = 0; iter < userIDArr.length(); iter++) {
                        associateUserIDList.add(userIDArr.getLong(iter));
                    }
                    // The owner is removed before validation, so sharing [5, 9] on a dashboard
                    // owned by 5 checks and keeps only {9}.
                    associateUserIDList.remove(dashOwnerUserID);
                    String errorMsg = UserApiUtil.getInstance().validateUserIDForDash(new HashSet<>(associateUserIDList), loggedInUsrID, apiKey);
                    if (!StringUtils.isEmpty(errorMsg)) {
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg));
                        return;
                    }
                }
                String selectedRoleIDs = request.getParameter("selectedRoleIDs");
                if (!StringUtils.isEmpty(selectedRoleIDs)) {
                    JSONArray roleIDArr = new JSONArray(selectedRoleIDs);
                    for (int iter = 0; iter < roleIDArr.length(); iter++) {
                        associateRoleIDList.add(roleIDArr.getLong(iter));
                    }
                }
            }

            Map saveDash = util.updateDashboardLayout(request, associateUserIDList, associateRoleIDList, dashOwnerUserID, updateDashboardOwnerId);
            params.resp.sendResponse(response, util.mapToJSON(saveDash));
        } catch (DataAccessException dae) {
            // A DataAccessException with error code 1001 is reported as the dashboard name already
            // existing, under code 5265; others give the generic update failure.
            if (dae.getErrorCode() == 1001) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5265, NmsUtil.GetString("dash.exist")));
            } else {
                dae.printStackTrace();
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.dashboardLayout.update.failure")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.dashboardLayout.update.failure")));
        }
    }

    /**
     * Finds the dashboard by ID or name as setDefaultDashboard does, requires
     * isUserAuthorizedForDashboard, then deletes it and audits the deletion under the given name.
     */
    public void deleteDashboard(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
            if (apicache.isMSPCustomer()) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
        }
        String dashName = request.getParameter("dashboardName");
        String dashboardId = request.getParameter("dashboardId");
        if (dashName == null && dashboardId == null) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if ("".equals(dashName) && "".equals(dashboardId)) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        long dashId = -1L;
        if (dashboardId != null) {
            dashId = Long.valueOf(dashboardId);
        } else if (dashName != null) {
            dashId = dbUtil.getDashboardId(dashName);
        } else {
            params.resp.prop.put("params", "dashboardId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        // -1 from getDashboardId means an unknown name, answered with 5009.
        if (dashId == -1 || !util.isNumber(dashId + "")) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        request.getParameter("apiKey");
        if (!UserApiUtil.getInstance().isUserAuthorizedForDashboard(Long.valueOf(dashId))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
            return;
        }
        try {
            util.deleteDashboard(dashId);
            String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.dashboard.delete.success"), dashName);
            AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.delete")).longValue()), message, 1, null);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.dashboard.delete.success")));
        } catch (Exception e) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.dashboard.delete.failure")));
        }
    }

    public void showWidgets(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // tabFrom is passed as "" when absent, which the helper uses to choose which widgets to
        // offer.
        List widgets = util.showWidgets(request.getParameter("tabFrom") != null ? request.getParameter("tabFrom") : "", request);
        params.resp.sendResponse(response, util.listToJSON(widgets));
    }

    public void addWidgets(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
            if (apicache.isMSPCustomer()) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
        }
        String dashboardName = request.getParameter("dashboardName");
        if (dashboardName == null) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if ("".equals(dashboardName)) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        // The dashboard is looked up by name, and the caller needs the edit-level check, not only
        // view access.
        Long dashboardId = UserApiUtil.getInstance().getDashboardId(dashboardName);
        if (!UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
            return;
        }
        String widgetStatus = "false";
        // Widget actions are treated as off when the settings are not loaded; while off, widgets
        // cannot be added to default dashboards and the reply is 5402.
        if (OpManagerServerUtil.systemSettingsProps != null) {
            widgetStatus = (String) OpManagerServerUtil.systemSettingsProps.get("isWidgetActions");
        }
        if (widgetStatus.trim().equalsIgnoreCase("false") && WidgetApiUtil.isDefaultDashBoard(dashboardName)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5402, NmsUtil.GetString("webclient.api.widget.delete.disable")));
            return;
        }
        Long[] widgetAssocIDArray = util.addWidgets(request);
        // An empty array means nothing was added; on success the new association IDs are returned
        // with the message.
        if (widgetAssocIDArray.length > 0) {
            Properties prop = new Properties();
            prop.setProperty("message", NmsUtil.GetString("webclient.api.widget.add.success"));
            prop.put("widgetAssociationID", widgetAssocIDArray);
            // Positions for the new widgets are stored only when saveWidgetPosition is present,
            // whatever its value.
            if (request.getParameter("saveWidgetPosition") != null) {
                dbUtil.addPositionToNewWidgets(widgetAssocIDArray, request);
            }
            UserApiUtil userApiUtil = UserApiUtil.getInstance();
            // The cache of widget associations for this dashboard is updated so later access
            // checks find the new widgets.
            userApiUtil.updateCacheForWidgetAssociation(userApiUtil.getDashboardId(dashboardName), widgetAssocIDArray, null);
            HashMap toRet = new HashMap();
            toRet.put("result", prop);
            String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.dashboard.addWidget.success"), dashboardName);
            AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.widget.add")).longValue()), message, 3, null);
            params.resp.sendResponse(response, util.mapToJSON(toRet));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5402, NmsUtil.GetString("webclient.api.widget.add.failure")));
        }
    }

    public void editWidget(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String widgetID = request.getParameter("widgetID");
        // Editing needs isUserAuthorizedForDashboard on the widget's dashboard; a non-numeric
        // widgetID throws NumberFormatException.
        Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetID));
        if (!UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
            return;
        }
        Map editWidget = util.editWidget(request);
        params.resp.sendResponse(response, util.mapToJSON(editWidget));
    }

	public void updateWidget(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Every value of every parameter is checked for XSS except htmlText, which carries custom
		// HTML; the first hit is refused with 5400, naming the parameter.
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
		// For an interface-group user the widget may not point at a business view or category, and
		// any logical group, group list, parent device or interface given must be one
		// GroupUserUtil authorises; otherwise 5050.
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
			// A business view that belongs to a central user is reported as not existing rather
			// than updated.
			if(BusinessViewUtil.getInstance().isCentralUserBV(null, bvMOID)){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("widget.name.bv"))));
				return;
			}
		}
		// The widget name for the audit text is read before the update, so the audit shows the
		// name the widget had before the change.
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
		// Embedding needs only view access to the widget's dashboard, while edit, update and
		// delete need the stronger authorisation check.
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
		// Deletion checks run in order: widgetID present, non-empty and numeric, then the
		// widget-actions setting for widgets on default dashboards (refused with 5401), then
		// rights on the widget's dashboard.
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
		// IDs are comma-separated and each one is stopped separately; monitorViewGraphs=true
		// clears monitor-view sessions instead of stopping the real-time polls. An empty widgetID
		// splits into one empty ID.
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

	/**
	 * Builds an error body for the common codes; the message placeholder is filled from resp.prop
	 * ("params", or "param1" and "param2" for 5007 and 5008). Any other code gets a null message.
	 */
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

	/**
	 * Builds WidgetParams for a request forwarded to a collector server, taking the widget name,
	 * time frame, show-only count and extra filters from request parameters instead of saved rows.
	 */
	public WidgetParams getCSWidgetParams(HttpServletRequest request) throws Exception {
		int rangeType = 0;
		int showOnly = 0;
		// An absent or empty range.showOnly leaves showOnly at 0; a non-numeric one throws
		// NumberFormatException.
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
		// Examples of the mapping above: "Hourly" becomes "LastHour", "Daily" becomes
		// "Last24Hour", and an absent or unknown value such as "weekly" becomes "yesterday".
		String timeWindow = null;
		WidgetParams widgetParams = new WidgetParams();
		widgetParams.apiCall = true;
		widgetParams.parameterMap = new Hashtable<>();
		String widgetAssocIDStr = String.valueOf(request.getAttribute("wID"));
		Long widgetAssocID = new Long(widgetAssocIDStr);
		widgetParams.reportID = widgetAssocID;
		// The width is fixed at 587 for API calls, as in getWidgetParams.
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
		// The range type is always 1 here, with the requested show-only count.
		updateRange(widgetParams, 1, showOnly);
		widgetParams.name = request.getParameter("widgetName");
		widgetParams.widgetName = request.getParameter("widgetWtName");
		// The widget type is looked up by widgetWtName, and the first matching Widget row supplies
		// the data source and load type.
		SelectQuery sq = new SelectQueryImpl(new Table("Widget"));
		sq.addSelectColumn(new Column("Widget", "*"));
		sq.setCriteria(new Criteria(new Column("Widget", "WIDGETNAME"), widgetParams.widgetName,
				QueryConstants.EQUAL));
		DataObject dObj = DataAccess.get(sq);
		Row row = dObj.getFirstRow("Widget");
		widgetParams.widgetDataSource = DataSourceHandler.getInstance().getWidgetDataSource(row.get("DATASOURCEID"));
		widgetParams.loadType = row.get("LOADTYPE").toString();
		// The extra-parameter map is created only when at least one of the three addnlParam values
		// is sent, so it stays null otherwise.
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

	/**
	 * Stores the widget's settings as thread-local strings so the collector request built later on
	 * this thread can carry them: flags, extra filters, time frame, widget IDs and names, and the
	 * show-only count. A null display name is stored as "".
	 */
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
	
	/**
	 * Creates a widget and, when a dashboard name is given, attaches it to that dashboard; default
	 * dashboards are refused with 5050 and a duplicate widget name with 5000.
	 */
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
    	// Without a dashboard name the widget is only created, and the reply is an empty JSON
    	// object with no message.
    	Long widgetID = WidgetUtil.createWidget(request);
		Long[] widgetIDArr = { widgetID };
		Long widgetAssoicationID = null;
		JSONObject json = new JSONObject();
		if (dashBoardName != null && !dashBoardName.equals("")) {
			Long dashBoardID = dbUtil.getDashboardId(dashBoardName);
			// The association ID of the new widget on that dashboard is what the report-builder
			// poll details are saved against.
			widgetAssoicationID = new DashboardOperations().associateWidgets(dashBoardID, widgetIDArr)[0];
			WidgetUtil.saveReportBuilderPollIDDetails(widgetAssoicationID, request);
			String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.dashboard.createWidget.success"), widgetName, dashBoardName);
			AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.widget.create")).longValue()), message, 3, null);
			json.put("message", NmsUtil.GetString("webclient.createwidget.success"));
		}
		params.resp.sendResponse(response, json.toString());
    }

	/*
	 Input param "type":
	 	Value can be either "dashboard" or "cctv"
	 Input param "name":
	 	Value is the dashboard name
	 Input param "id":
	 	Value is the cctv id
	 */
	public void getWidgetPosition(APIRequestParams params,HttpServletRequest request, 	HttpServletResponse response ) throws Exception {
		// Returns the saved layout of a dashboard or a CCTV view; type must be "dashboard" or
		// "cctv", else 5009. Any exception is rethrown to the caller.
		try {
			String type = request.getParameter("type");
			if (type == null) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5003));
				return;
			} else if ("".equals(type)) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5006));
				return;
			} else if (!("dashboard".equals(type) || "cctv".equals(type))) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5009));
				return;
			}
			
			if (type.equals("dashboard")) {
				String dashboardName = request.getParameter("name");
				if (dashboardName == null) {
					params.resp.prop.put("params", "name");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5003));
					return;
				} else if ("".equals(dashboardName)) {
					params.resp.prop.put("params", "name");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5006));
					return;
				} else {
					// Dashboard is inner-joined to DashboardProperties and DashboardPosition, so a
					// dashboard without a saved layout returns no rows and the reply is an empty
					// map.
					SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
					sq.addSelectColumn(new Column("DashboardProperties", "*"));
					sq.addSelectColumn(new Column("DashboardPosition", "*"));
					sq.addSelectColumn(new Column("Dashboard",
							"*"));
					Criteria crit = new Criteria(new Column(
							"Dashboard", "DASHBOARDNAME"), dashboardName,
							QueryConstants.EQUAL);
					sq.setCriteria(crit);
					sq.addJoin(new Join("Dashboard", "DashboardProperties",
							new String[] { "DASHBOARDID" },
							new String[] { "DASHBOARDID" }, Join.INNER_JOIN));
					sq.addJoin(new Join("DashboardProperties",
							"DashboardPosition",
							new String[] { "DASH_PROP_ID" },
							new String[] { "DASH_PROP_ID" }, Join.INNER_JOIN));
					DataObject obj = DataAccess.get(sq);
					Map toRet = new HashMap();
					List widgetList = new ArrayList();

					Iterator itr = obj.getRows("DashboardProperties");

					// Only the first properties row is used; x is the row position and y the
					// column position of each widget.
					if (itr.hasNext()) {
						Row r = (Row) itr.next();
						int noOfColumns = (Integer) r.get("NO_OF_COLUMNS");
						toRet.put("numberOfCols", noOfColumns);
						toRet.put("dashboardName", dashboardName);
						Iterator wItr = obj.getRows("DashboardPosition", r);

						while (wItr.hasNext()) {
							Row wRow = (Row) wItr.next();

							Map widgetMap = new HashMap();
							widgetMap.put("x", wRow.get("ROW_POSITION"));
							widgetMap.put("y",
									wRow.get("COLUMN_POSITION"));
							widgetMap.put("width", wRow.get("WIDTH"));
							widgetMap.put("height", wRow.get("HEIGHT"));
							widgetMap.put("wid", wRow.get("ASSOCIATIONID"));
							widgetMap.put("wtype", wRow.get("WIDGET_TYPE"));
							widgetList.add(widgetMap);
						}
						toRet.put("widgetProps", widgetList);
					}
					params.resp.sendResponse(response, util.mapToJSON(toRet));
				}
			} else if (type.equals("cctv")) {
				String cctvid = request.getParameter("id");
				if (cctvid == null) {
					params.resp.prop.put("params", "id");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5003));
					return;
				} else if ("".equals(cctvid)) {
					params.resp.prop.put("params", "id");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5006));
					return;
				} else {
					// The CCTV layout is read from CCTVProperties joined to CCTVPosition, and only
					// the first properties row is used.
					SelectQuery sq = new SelectQueryImpl(new Table(
							"CCTVProperties"));
					sq.addSelectColumn(new Column("CCTVProperties", "*"));
					sq.addSelectColumn(new Column("CCTVPosition", "*"));
					Criteria crit = new Criteria(new Column(
							"CCTVProperties", "CCTVID"), Long.valueOf(cctvid),
							QueryConstants.EQUAL);
					sq.setCriteria(crit);
					sq.addJoin(new Join("CCTVProperties", "CCTVPosition",
							new String[] { "CCTV_PROP_ID" },
							new String[] { "CCTV_PROP_ID" }, Join.INNER_JOIN));
					DataObject obj = DataAccess.get(sq);
					Map toRet = new HashMap();
					Map widgetList = new HashMap();

					Iterator itr = obj.getRows("CCTVProperties");
					List widArr = new ArrayList();
					if (itr.hasNext()) {
						Row r = (Row) itr.next();
						int noOfColumns = (Integer) r.get("NO_OF_COLUMNS");
						int zoom = (Integer) r.get("ZOOM");
						String theme = (String) r.get("THEME");
						toRet.put("numberOfCols", noOfColumns);
						toRet.put("theme", theme);
						toRet.put("zoom", zoom);
						toRet.put("cctvid", Long.valueOf(cctvid));
						Iterator wItr = obj.getRows("CCTVPosition", r);
						// fetching dashboard names associated with the CCTVID, keyed by dashboard id
						Map dashMap = dbUtil.getDashboardNamesForCCTV(cctvid);
						while (wItr.hasNext()) {
							Row wRow = (Row) wItr.next();

							Map widgetMap = new HashMap();
							widgetMap.put("x", wRow.get("ROW_POSITION"));
							widgetMap.put("y",
									wRow.get("COLUMN_POSITION"));
							widgetMap.put("width", wRow.get("WIDTH"));
							widgetMap.put("height", wRow.get("HEIGHT"));
							widgetMap.put("wid", wRow.get("ASSOCIATIONID"));
							widgetMap.put("wtype", wRow.get("WIDGET_TYPE"));
							String dashId = wRow.get("DASHBOARDID").toString();
							// Widgets are grouped under their dashboard's name: two widgets whose
							// DASHBOARDID maps to "Home" give {"Home": [w1, w2]}.
							if ((widArr = (List) widgetList.get((String) dashMap
									.get(dashId))) == null) {
								widArr = new ArrayList();
								widgetList.put((String) dashMap.get(dashId),
										widArr);
							}
							widArr.add(widgetMap);
						}
						toRet.put("widgetProps", widgetList);
					}
					params.resp.sendResponse(response, util.mapToJSON(toRet));
				}
			} else {
				return;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/*
	 Input param "type":
	 	Value can be either "dashboard" or "cctv"
	 Input param "data":
	 	Data stored in the JSONObject format for dashboard:
	 			{
				    "numberOfCols":"3",
				    "dashboardName":"Home",
				    "widgetProps": [{
				    	"x":"0",
				    	"y":"1",
				    	"width":"1",
				    	"height":"1",
				    	"wid":"known widget id",
				    	"wtype":"opm1,opm2,msp"
				    },{
				    	"x":"1",
				    	"y":"1",
				    	"width":"1",
				    	"height":"1",
				    	"wid":"known widget id",
				    	"wtype":"opm1,opm2,msp"
				    }]
				}
		
		  Data stored in JSONObject format for CCTV view:
				{
				    "numberOfCols":"3",
				    "cctvid":"cctv id",
				    "zoom":"cctv view zoom id",
				    "theme":"cctv view theme",
				    "widgetProps": {
				    "dashboardname1": [{
				    	"x":"0",
				    	"y":"1",
				    	"width":"1",
				    	"height":"1",
				    	"wid":"known widget id",
				    	"wtype":"opm1,opm2,msp"
				    },{
				    	"x":"1",
				    	"y":"1",
				    	"width":"1",
				    	"height":"1",
				    	"wid":"known widget id",
				    	"wtype":"opm1,opm2,msp"
				    }],
				    "dashboardname2":[{"wid":"widget id" , "wtype":"widget type", ...},{}]
				    }
				 }
	 */
	public void saveWidgetPosition(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Replaces the saved layout of a dashboard or CCTV view with the one in the "data" JSON.
		// Any exception, including malformed JSON or a missing key, is only printed and no
		// response is written.
		try {
			String type = request.getParameter("type");
			if (type == null) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5003));
				return;
			} else if ("".equals(type)) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5006));
				return;
			} else if (!("dashboard".equals(type) || "cctv".equals(type))) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5009));
				return;
			}
			String jsondata = request.getParameter("data");
			if (jsondata == null) {
				params.resp.prop.put("params", "data");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5003));
				return;
			}
			JSONObject json = new JSONObject(jsondata);
			Long dashboardId = -1L;
			long cctvID = -1;
			int zoom = 100;
			String theme = "Dark";
			// numberOfCols is read before the type branch, so it is required in both layouts.
			int noOfColumns = json.getInt("numberOfCols");
			Long userID = Long.valueOf(util.getUserDetailsForKey(
					request.getParameter("apiKey")).getProperty("USERID"));
			DataObject obj = DataAccess.constructDataObject();
			if (type.equals("dashboard")) {
				String dashboardName = json.getString("dashboardName");
				dashboardId = dbUtil.getDashboardId(dashboardName);
				boolean isMSPCustomerUsers = false;
				// On MSP central an MSP customer may not save the MSP dashboard's layout, even
				// when otherwise authorised.
				if(NmsUtil.isMSPCentral && "dashboard.name.mspdashboard".equals(dashboardName)) {
					isMSPCustomerUsers = UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()).equals("Customer"); 
				}
				if(!UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId) || isMSPCustomerUsers){
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
					return;
				}
				// The old properties row is deleted first, then the new one and its positions are
				// added together in one DataAccess.add.
				DataAccess.delete("DashboardProperties", new Criteria(
						new Column("DashboardProperties", "DASHBOARDID"),
						dashboardId, QueryConstants.EQUAL));

				Row dashRow = new Row("DashboardProperties");
				dashRow.set("USER_ID", userID);
				dashRow.set("DASHBOARDID", dashboardId);
				dashRow.set("NO_OF_COLUMNS", noOfColumns);
				obj.addRow(dashRow);

				JSONArray widgetArr = (JSONArray) json.get("widgetProps");
				for (int i = 0; i < widgetArr.length(); i++) {
					JSONObject widgetJSON = (JSONObject) widgetArr.get(i);
					Row r = new Row("DashboardPosition");
					// Each position takes DASH_PROP_ID from the properties row in the same
					// DataObject, which ties the positions to the new layout row.
					r.set("DASH_PROP_ID",
							obj.getFirstValue("DashboardProperties",
									"DASH_PROP_ID"));
					r.set("ROW_POSITION", widgetJSON.getInt("x"));
					r.set("COLUMN_POSITION", widgetJSON.getInt("y"));
					r.set("WIDTH", widgetJSON.getInt("width"));
					r.set("HEIGHT", widgetJSON.getInt("height"));
					r.set("ASSOCIATIONID", widgetJSON.getLong("wid"));
					r.set("WIDGET_TYPE", widgetJSON.getString("wtype"));
					obj.addRow(r);
				}
				obj = DataAccess.add(obj);
				params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil
								.GetString("webclient.api.widget.position.update.success")));
			} else if (type.equals("cctv")) {
				// The CCTV ID must be one getValidCCTVID allows before its old layout is deleted.
				cctvID = json.getLong("cctvid");
				String[] validCCTVID = CCTVUtil.getInstance().getValidCCTVID(new String[]{String.valueOf(cctvID)});
				if (validCCTVID.length == 0) {
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
					return;
				}
				zoom = json.getInt("zoom");
				theme = json.getString("theme");
				DataAccess.delete("CCTVProperties", new Criteria(
						new Column("CCTVProperties", "CCTVID"), cctvID,
						QueryConstants.EQUAL));

				Row cctvRow = new Row("CCTVProperties");
				cctvRow.set("USER_ID", userID);
				cctvRow.set("CCTVID", cctvID);
				cctvRow.set("NO_OF_COLUMNS", noOfColumns);
				cctvRow.set("THEME", theme);
				cctvRow.set("ZOOM", zoom);
				obj.addRow(cctvRow);

				JSONObject widgetList = (JSONObject) json.get("widgetProps");
				Iterator<String> keys = widgetList.keys();
				// fetching dashboards associated with the given CCTVID as
				// name to id pairs
				Map dashMap = dbUtil.getDashboardIdsForCCTV(String
						.valueOf(cctvID));
				while (keys.hasNext()) {
					String dashName = keys.next();
					// Dashboard names not linked to this CCTV view are skipped, so their widgets
					// are not saved.
					if (dashMap.get(dashName) == null) {
						continue;
					}
					// The map holds dashboard IDs as strings, parsed here into the DASHBOARDID of
					// each position row.
					long dashId = Long.valueOf((String) dashMap
							.get(dashName)).longValue();
					JSONArray widgetArr = (JSONArray) widgetList.get(dashName);
					for (int i = 0; i < widgetArr.length(); i++) {
						JSONObject widgetJSON = (JSONObject) widgetArr.get(i);
						Row r = new Row("CCTVPosition");
						r.set("CCTV_PROP_ID",obj.getFirstValue("CCTVProperties","CCTV_PROP_ID"));
						r.set("ROW_POSITION", widgetJSON.getInt("x"));
						r.set("COLUMN_POSITION", widgetJSON.getInt("y"));
						r.set("WIDTH", widgetJSON.getInt("width"));
						r.set("HEIGHT", widgetJSON.getInt("height"));
						r.set("ASSOCIATIONID", widgetJSON.getLong("wid"));
						r.set("DASHBOARDID", dashId);
						r.set("WIDGET_TYPE", widgetJSON.getString("wtype"));
						obj.addRow(r);
					}
				}
				obj = DataAccess.add(obj);
				params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil
								.GetString("webclient.configuration.updatedsuccessfully")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 Input param "type":
	 	Value can be either "dashboard" or "cctv"
	 Input param "name":
	 	Value is the dashboard name
	 Input param "id":
	 	Value is the cctv id
	 Input param "isAll":
	 	Value can be either true or false
	 */
	public void resetWidgetPosition(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Removes a saved layout so the default one is used again; dashboards also lose their
		// business-view zoom settings, and CCTV views lose zoom settings for one dashboard or all
		// of them.
		try {
			String type = request.getParameter("type");
			
			if (type == null) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5003));
				return;
			} else if ("".equals(type)) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5006));
				return;
			} else if (!("dashboard".equals(type) || "cctv".equals(type))) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5009));
				return;
			}
			
			if (type.equals("dashboard")) {
				String dashboardName = request.getParameter("name");
				if (dashboardName == null) {
					params.resp.prop.put("params", "name");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5003));
					return;
				} else if ("".equals(dashboardName)) {
					params.resp.prop.put("params", "name");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5006));
					return;
				} else {
					// The caller needs the edit-level check on the dashboard before its layout and
					// zoom rows are deleted.
					long dashboardId = dbUtil.getDashboardId(dashboardName);
					if(!UserApiUtil.getInstance().isUserAuthorizedForDashboard(Long.valueOf(dashboardId))){
						params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
						return;
					}
					DataAccess.delete("DashboardProperties", new Criteria(
							new Column("DashboardProperties", "DASHBOARDID"),
							Long.valueOf(dashboardId),
							QueryConstants.EQUAL));
					List widgetList = dbUtil.getWidgetList(dashboardId);
					// Zoom rows are deleted only when the dashboard has widgets, since an IN
					// criteria needs at least one value.
					if (!widgetList.isEmpty()) {
						DataAccess.delete("BVIEWZOOM", new Criteria(new Column(
								"BVIEWZOOM", "ASSOCIATIONID"),
								widgetList.toArray(),
								QueryConstants.IN));
					}
				}
			} else if (type.equals("cctv")) {
				String cctvid = request.getParameter("id");
				if (cctvid == null) {
					params.resp.prop.put("params", "id");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5003));
					return;
				} else if ("".equals(cctvid)) {
					params.resp.prop.put("params", "id");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5006));
					return;
				} else {
					String[] validCCTVID = CCTVUtil.getInstance().getValidCCTVID(new String[]{cctvid});
					if (validCCTVID.length == 0) {
						params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
						return;
					}
					// The CCTV ID must pass getValidCCTVID before its layout row is deleted.
					DataAccess.delete("CCTVProperties", new Criteria(
							new Column("CCTVProperties", "CCTVID"), Long
									.valueOf(cctvid),
									QueryConstants.EQUAL));
					String isAllDashboard = request.getParameter("isAll");
					if (isAllDashboard == null) {
						params.resp.prop.put("params", "isAll");
						params.resp.sendResponse(response, getResponseData(
								params.resp, 5003));
						return;
					}
					// Any isAll value other than "true" in any case means one dashboard: only the
					// zoom rows of that dashboard's widgets in this view are removed, and a name
					// is then required.
					if (!isAllDashboard.equalsIgnoreCase("true")) {
						String dashboardName = request.getParameter("name");
						if (dashboardName == null) {
							params.resp.prop.put("params", "name");
							params.resp.sendResponse(response, getResponseData(
									params.resp, 5003));
							return;
						}
						// fetching dashboard id for the given dashboard name
						long dashboardId = dbUtil
								.getDashboardId(dashboardName);
						List widgetList = dbUtil.getWidgetList(dashboardId);
						if (!widgetList.isEmpty()) {
							DataAccess.delete(
									"CCTVZOOM",
									new Criteria(new Column("CCTVZOOM", "CCTVID"), Long
											.valueOf(cctvid),
											QueryConstants.EQUAL).and(new Column(
											"CCTVZOOM", "ASSOCIATIONID"),
											widgetList.toArray(),
											QueryConstants.IN));
						}
					} else {
						// Reset zoom settings of all dashboards in this CCTV view
						DataAccess.delete("CCTVZOOM", new Criteria(new Column(
								"CCTVZOOM", "CCTVID"), Long.valueOf(cctvid),
								QueryConstants.EQUAL));
					}
				}
			}
			// The reset message is sent for both types once their deletes have finished.
			params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil
							.GetString("webclient.api.widget.position.reset")));
		} catch (Exception e) {
			throw e;
		}
	}
	
}//class
