package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoading;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoadingTask;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler {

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

}
