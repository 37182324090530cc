package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.report.ReportData;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportsApiHandler extends DefaultAPIHandler {
    private Map auditOperations = OpManagerServerUtil.auditOperations;
    Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");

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
                prop.setProperty("BusinessView", (String)request.getParameter("selectedBView") );
            }
            if (Boolean.valueOf(isLogicalGroup)){
                    prop.setProperty("LogicalGroup", (String)request.getParameter("selectedLogicalGroup"));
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
                    Vector devices = new Vector(Arrays.asList(((String)request.getParameter("selectedDeviceList")).split(",")));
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
                Vector repVector = new Vector(Arrays.asList(((String)request.getParameter("selectedReportList")).split(",")));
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
                        } else if (reportData.reportType.equals("Advanced Reports") && dataStore.getSpecialAdvancedReportNames().contains(reportName) && !isDuplicate){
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
                        } else if (reportData.reportType.equals("Advanced Reports") && dataStore.getSpecialAdvancedReportNames().contains(reportName)){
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
}
