package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportLogDataSource;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.BusinessHoursInReport;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler{

    private Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Characters refused in business-rule names: backslash, slash, colon, star, question mark,
     * double quote, backtick, angle brackets, pipe, ampersand, semicolon, percent, hash and comma.
     * Comma matters because rule IDs for delete are comma-separated.
     */
    Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");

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
            Criteria businessRuleCriteria = new Criteria(new Column("BusinessRule", "RULEID"), bids, 8);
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
        Boolean isAPMVisible = (Boolean)apicache.getVisibleModuleMap().get("isAPMVisible");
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
