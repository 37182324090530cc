package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.util.ForecastTrendUtil;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler
{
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
    

}
