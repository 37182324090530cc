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

public class DashboardApiHandler extends DefaultAPIHandler {

	public static final Pattern COMMON_URL = Pattern
			.compile("^[0-9a-zA-Z.\\/]([-.\\w]*[0-9a-zA-Z])*(:(0-9)*)*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\;\\'\\/\\\\\\+=&amp;%\\$#_!@\\*]*)?$");
	public static final Pattern USERNAME = Pattern.compile("@[A-Za-z0-9@._]+\\s");

	public static Map apiKeyVsUserIdMap = null;
	public static Map userIdVsUserNameMap = null;
	public static List mentionedUsersList = null;
	public static List mentionedUsersIdList = null;
	public static String dbType = PureServerUtils.getDatabaseName();
	private static ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
    private Map auditOperations = OpManagerServerUtil.auditOperations;
    
    public void getAvailabilityDashboardDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String filter = request.getParameter("filter");
        String period = request.getParameter("period");
        String category = request.getParameter("category");
        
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
        if (filter.endsWith("_bv")) {// checking that the BV exists before getting data.
            String bvName = filter.split("_bv")[0];
            MapAPI mapApi = (MapAPI)NmsUtil.getAPI("MapAPI");
            Vector<String> mapNames = mapApi.getMapNames();
            String temp = bvName+"_bview.netmap";
            if(!mapNames.contains(temp)){
            	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.bvnotexist"), bvName)));
                return ;
            }
            if (temp.contains("..")) {
            	params.resp.prop.put("param", "filter");
            	params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            	return ;
            }
            String userName = util.getUserName();
            if (userName != null && !dbUtil.isBVAuthorised(filter)) {
            	params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return ;
            }
        }
        if (!filter.equalsIgnoreCase("CategoryDashboard") && !filter.endsWith("_bv")) {
        	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), "filter")));
            return ;
        }
        if (category != null && !category.trim().equals("")) {
            category = CategoryHandler.getInstance().getAvailCategories(category);
        }
        if (Boolean.parseBoolean(request.getParameter("ViewAsPDF"))) {
            AvailabilityDashboard availObj = new AvailabilityDashboard();
            availObj.generateBVDasboardPDF(period, filter, request, response, category);
            return;
        }
        Map availDash = util.getAvailabilityDashboardData(period, filter, request, response, category);
        params.resp.sendResponse(response, util.mapToJSON(availDash));
    }	

    public void setDefaultDashboard (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	boolean isSuccess=false;
    	String dashName = request.getParameter("dashboardName");
		String dashboardId = request.getParameter("dashboardId");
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
		if (dashId != -1 && util.isNumber(dashId + "")) {
			if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(dashId))
    		{
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
	    		return ;
    		}
            try {
				Long userID = Long.valueOf(util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID"));
				SelectQuery sq = new SelectQueryImpl(new Table("UserDefaultDashboard"));
	        	sq.addSelectColumn(new Column("UserDefaultDashboard", "*"));
	        	sq.setCriteria(new Criteria(new Column("UserDefaultDashboard", "USERID"), userID, 0));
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
			        updateCriteria.setCriteria(new Criteria(new Column("UserDefaultDashboard", "USERID"), userID, 0));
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
        Map graphs =  this.dbUtil.getWidgetPerformanceMonitorGraphs(request.getParameter("vendorID"));
        params.resp.sendResponse(response,util.mapToJSON(graphs));
	}
	
	/*
	 * Method for getting the various services monitored for the associated device
	 */
	public void getWidgetServicesForDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map servicesMOIDMap = OpManagerDBUtil.getInstance().getServicesMOIDMap(new Long(request.getParameter("deviceID")), new Integer(request.getParameter("availConst")));
		params.resp.sendResponse(response,util.mapToJSON(servicesMOIDMap));
	}
	
	/*
	 * Method for getting the list of devices of a vendor
	 */
	
	public void getWidgetDeviceListForVendor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String assocID = (request.getParameter("assocID") != null)?request.getParameter("assocID") : request.getAttribute("assocID").toString();
		
		Properties criteriaProps = (Properties)request.getSession().getAttribute(assocID);
		String userName=APIUtil.getInstance().getUserName();
        
        if(criteriaProps == null){
			
			criteriaProps= new Properties();
		}
		if (userName != null){
			criteriaProps.put("userName", userName);
		}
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
			Map monitors = OpManagerDBUtil.getInstance().getAllMonitorsForDevice(new Long(request.getParameter("deviceID")));
			params.resp.sendResponse(response, new JSONObject(monitors).toString());
		}
	
	/*
	 * Method for fetching the instances present for the associated monitor
	 */
	
	public void getWidgetInstancesForDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long pollID = new Long(request.getParameter("pollID"));
		String tableName = ReportUtil.getInstance().getTodayRawTableName(WidgetUtil.isNumericPoll(pollID));
	    Vector instances = new PollMgr().getInstances(pollID, tableName);
	    if(instances == null) {
            instances = new Vector();
        }
        params.resp.sendResponse(response,util.listToJSON(instances));
	}
	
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
			String[] cctvName = CCTVUtil.getInstance().getCCTVName(cctvId);
			cctvProps.put("cctvName",NmsUtil.GetString(cctvName[0]));
			cctvProps.put("cctvDescription",NmsUtil.GetString(cctvName[2]));
			cctvProps.put("timeVal",cctvName[1]);
		}
		
		List dashboardList = this.dbUtil.getDashboardsForCCTV(cctvId);
		cctvProps.put("dashboardList", dashboardList);
		
		params.resp.sendResponse(response,util.mapToJSON(cctvProps));
	}
	
	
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
		
		Pattern regex   = Pattern.compile("[#~^@*&!+`%(){}=\\<>$\\[\\]\\'\":,;]+");
		if(regex.matcher(cctvName).find()) {
        	APIError.sendResponse(request,response,5002,NmsUtil.GetString("check.special.character"));
            return ;
        }
	    int time = Integer.parseInt(interval);
		String[] dashboards = dashboardId.split(",");
		Long.valueOf(APIUtil.getInstance().getUserId());
		for(String dashID : dashboards) {
			if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(Long.valueOf(dashID))) { 
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
				return ;
			}
		}
		
		String cctvID = CCTVUtil.getInstance().createCCTV(dashboards,cctvName,time,desc);
		MessageProvider msgProvider = MessageProvider.getInstance();
		msgProvider.hideMessageForAction("Dashboard_actionName_nocview");
        msgProvider.hideMessageForAction("NFA_Dashboard_Nocview");
        JSONObject json = new JSONObject();
        json.put("cctvID", cctvID);
		params.resp.sendResponse(response,json.toString());
		
	}
	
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
	
}
