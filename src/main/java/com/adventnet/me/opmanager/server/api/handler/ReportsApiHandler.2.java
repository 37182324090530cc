package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.util.CompareDataUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.util.ForecastTrendUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportsApiHandler extends DefaultAPIHandler{


	/**
	 * Characters not allowed in a new schedule name: backslash, slash, colon, asterisk, question
	 * mark, quotes, backtick, angle brackets, pipe, ampersand, semicolon, percent, hash and comma.
	 */
	Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");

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
}
