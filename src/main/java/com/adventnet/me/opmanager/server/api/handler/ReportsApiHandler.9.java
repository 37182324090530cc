package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler {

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
}
