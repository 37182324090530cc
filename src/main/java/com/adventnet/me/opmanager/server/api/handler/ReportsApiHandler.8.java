package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportData;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataHelper;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportsCache;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.ReportsLogHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler {
	
	private Map auditOperations = OpManagerServerUtil.auditOperations;
	
	/**
	 * Report names may not contain any of \ / : * ? " ` < > | & ; % # or a comma. find() rejects a
	 * name if even one such character appears anywhere in it, so "CPU;Mem" is refused while "CPU
	 * Mem" passes.
	 */
	Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");
	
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
	        ReportsDataHelper.addReportIdInCache(repWidgetId, repName, "Advanced Reports");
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
        ReportsDataHelper.addReportIdInCache(repWidgetId, repName, "Custom Reports");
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
        if (reportDataFromCache.reportType.equals("Advanced Reports")) {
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

}
