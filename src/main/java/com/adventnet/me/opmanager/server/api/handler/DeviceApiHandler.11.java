package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.process.ProcessDetails;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.report.ReportingAPI;
import com.adventnet.me.opmanager.server.script.ScriptObject;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.ServiceObject;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.services.ServiceEditingAPI;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.util.SnapShotInfoParser;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler {
    private Map auditOperations = OpManagerServerUtil.auditOperations;

    //Update choosen script monitor details for a device
   public void updateScriptMonitorDetails(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
       String scriptID = request.getParameter("scriptID");
       String deviceName = request.getParameter("deviceName");
       String interval        = request.getParameter("interval");
       
       if (deviceName == null) {
           params.resp.prop.put("params", "deviceName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
       }
       if (interval == null) {
           params.resp.prop.put("params", "interval");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
       }
       
       
       if(XSSUtil.detectXSS(request.getParameter("commandLine")))  {
           params.resp.prop.put("param","commandLine");
           params.resp.sendResponse(response,getResponseData(params.resp,5009));
           return;
       }
       if(XSSUtil.detectXSS(request.getParameter("scriptBody")))  {
           params.resp.prop.put("param","scriptBody");
           params.resp.sendResponse(response,getResponseData(params.resp,5009));
           return;
       }
       
       long PollInterval      = Long.parseLong(interval);
       boolean isIntervalWithinDay = util.isIntervalWithinDay(PollInterval);
       if(!isIntervalWithinDay) {
           params.resp.prop.put("param", "Interval");
           params.resp.sendResponse(response,getResponseData(params.resp,5009));
           return ;
       }
       
      String monitorName = ScriptUtil.getInstance().getMonitorNameFromScriptId(scriptID);
      String graphName = ScriptUtil.getInstance().getGraphNameFromScriptId(scriptID);
       /*
        scriptDetailsMap should be constructed with reqeust parameters
       */
       Map scriptDetailsMap = new HashMap();
       scriptDetailsMap.put("monitorDescription", request.getParameter("monitorDescription"));
       scriptDetailsMap.put("interval", request.getParameter("interval"));
       scriptDetailsMap.put("yaxisText", request.getParameter("yaxisText"));
       scriptDetailsMap.put("commandLine", request.getParameter("commandLine"));
       scriptDetailsMap.put("scriptBody", request.getParameter("scriptBody"));
       scriptDetailsMap.put("timeout", request.getParameter("timeout"));
       scriptDetailsMap.put("executeFrom", request.getParameter("executeFrom"));
       scriptDetailsMap.put("workingDir", request.getParameter("workingDir"));
       scriptDetailsMap.put("scriptID", request.getParameter("scriptID"));
       scriptDetailsMap.put("graphID", request.getParameter("graphID"));
       scriptDetailsMap.put("deviceName", request.getParameter("deviceName"));
       scriptDetailsMap.put("thresholdName", request.getParameter("thresholdName"));
       scriptDetailsMap.put("failureThreshold", request.getParameter("failureThreshold"));
       scriptDetailsMap.put("thresholdEnabled", request.getParameter("thresholdEnabled"));
       if (request.getParameter("rearmValue")!= null) {
           scriptDetailsMap.put("rearmValue",request.getParameter("rearmValue"));
       }
       else if (request.getParameter("rearmTextValue") != null) {
           scriptDetailsMap.put("rearmTextualType",request.getParameter("rearmTextualType"));
           scriptDetailsMap.put("rearmTextValue", request.getParameter("rearmTextValue"));
       }
       scriptDetailsMap.put("clrMessage", request.getParameter("clrMessage"));
       if (request.getParameter("warningThresholdType")!= null) {
           scriptDetailsMap.put("warningThresholdType", request.getParameter("warningThresholdType"));
           scriptDetailsMap.put("warningThresholdValue", request.getParameter("warningThresholdValue"));
       } else if (request.getParameter("warningThresholdTextualType") != null) {
           scriptDetailsMap.put("warningThresholdTextualType", request.getParameter("warningThresholdTextualType"));
           scriptDetailsMap.put("warningThresholdTextValue", request.getParameter("warningThresholdTextValue"));
       }
       scriptDetailsMap.put("warningMessage", request.getParameter("warningMessage"));
       if (request.getParameter("troubleThresholdType")!=null) {
           scriptDetailsMap.put("troubleThresholdType", request.getParameter("troubleThresholdType"));
           scriptDetailsMap.put("troubleThresholdValue", request.getParameter("troubleThresholdValue"));
       } else if (request.getParameter("troubleThresholdTextualType") != null) {
           scriptDetailsMap.put("troubleThresholdTextualType", request.getParameter("troubleThresholdTextualType"));
           scriptDetailsMap.put("troubleThresholdTextValue", request.getParameter("troubleThresholdTextValue"));
       }
       scriptDetailsMap.put("troubleMessage", request.getParameter("troubleMessage"));
       if (request.getParameter("criticalThresholdType") != null) {
           scriptDetailsMap.put("criticalThresholdType", request.getParameter("criticalThresholdType"));
           scriptDetailsMap.put("criticalThresholdValue", request.getParameter("criticalThresholdValue"));
       } else if (request.getParameter("criticalThresholdTextualType")!= null) {
           scriptDetailsMap.put("criticalThresholdTextualType", request.getParameter("criticalThresholdTextualType"));
           scriptDetailsMap.put("criticalThresholdTextValue", request.getParameter("criticalThresholdTextValue"));
       }
       scriptDetailsMap.put("criticalMessage", request.getParameter("criticalMessage"));
       scriptDetailsMap.put("dataType",request.getParameter("dataType"));
       
       //update the script details
       ScriptObject sObj = new ScriptObject(scriptDetailsMap);
       boolean isUpdated = ScriptUtil.getInstance().updateScriptDetails(sObj);
        
       Properties pollProp = new Properties();
       pollProp.setProperty("numericType", String.valueOf(sObj.getDataType()));
       pollProp.setProperty(GraphConstants.GRAPHNAME,graphName);
       pollProp.setProperty(GraphConstants.OID, String.valueOf(sObj.getScriptID()));
       pollProp.setProperty(GraphConstants.TIMEINTERVAL,String.valueOf(sObj.getTimeIntervalInMins()));
       pollProp.setProperty("FAILURETHRESHOLD",sObj.getFailureThreshold());
       pollProp.setProperty(GraphConstants.GRAPHTYPENAME,"multiple");
       pollProp.setProperty(GraphConstants.THRESHOLDENABLED, String.valueOf(sObj.isThresholdEnabled()));
       pollProp.setProperty(GraphConstants.THRESHOLDNAME,String.valueOf(System.currentTimeMillis()));
       if (sObj.isThresholdEnabled()) {
           Set thresholdSet = new HashSet();
           Map<OpmCommonUtil.Severity, Properties> thMap = sObj.getThresholdMap();
           for (Map.Entry<OpmCommonUtil.Severity, Properties> entry : thMap.entrySet())
           {
               Properties thProp = entry.getValue();
               ScriptUtil.getInstance().setDefaultThresholdProps(thProp);
               thProp.setProperty("THRESHOLDNAME",ThresholdSupport.getInstance().getThresholdName(entry.getKey().getSeverity()));
               thresholdSet.add(thProp);
           }
           pollProp.put("thresholdSet", thresholdSet);
       }
    sObj = null;
    
    Vector v = new Vector();  
	        v.add(pollProp);  
	        //Calling the API method
           DataCollectionForDevice.getInstance().editAssociationsForDevice(deviceName, v);
	       Properties auditProps = new Properties();
	       
	       auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.updateMonitor") + "");
	       auditProps.put("TIME", System.currentTimeMillis() + "");
	       if (isUpdated) {
	           auditProps.put("LEVEL", 3);
	           auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
	           auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.updateMonitor"), monitorName, deviceName));
	           AuditUtil.getInstance().auditEntry(auditProps);
	           params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.devices.scripttemplate.update.success")));
	       } else {
	           auditProps.put("LEVEL", 2);
	           auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
	           auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.script.updateMonitorFailure"), monitorName, deviceName));
	           AuditUtil.getInstance().auditEntry(auditProps);
	           params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.devices.scripttemplate.update.failure")));
	       }
       
   }
   
   //Associate process monitor for a device with list of choosen process names
   public void associateProcessMonitor(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
       String deviceName = request.getParameter("deviceName");
       if (deviceName == null) {
           params.resp.prop.put("params", "deviceName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
       }
       String processId = request.getParameter("processId");
       if (processId == null) {
           params.resp.prop.put("params", "processId");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
       }
       
       OpManagerObject opmObj = util.getMO(deviceName);
       Long objMoid = opmObj.getMoID(); 
       String protocol; 
       if((protocol = request.getParameter("protocol")) == null){
           protocol = "WMI" ;
       }
       List successList = new ArrayList(); 
       List failedList = new ArrayList(); 
       Map activeProcess = ProcessMonitorUtil.getInstance().getActiveProcesses4Device(deviceName, protocol, request);
       boolean updateAgent = Boolean.FALSE;
       List<String> processIdList = Arrays.asList(processId.split(","));
       if(activeProcess!=null) {
           if((opmObj.getAgentType() != null) && opmObj.getAgentType().equalsIgnoreCase("MON-AGENT")){
               if(ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(objMoid)<1){ 
                   updateAgent = Boolean.TRUE; 
             }
          }
        for(String procId:processIdList){
        Properties processDet =(Properties) activeProcess.get(Long.valueOf(procId));
        if(processDet == null){
            OpManagerLogger.printLog(4, "DeviceApiHandler:: process doesn't exists:so dropped the process:processid:"+procId);
            continue;
         }
        String processPath = processDet.getProperty("path");
        String processArgs = processDet.getProperty("cmdLineArgs");
        String dispName = processDet.getProperty("name");
       
       ProcessDetails processDets = new ProcessDetails(dispName, dispName, processPath, processArgs, true, true);
       Long returnId = ProcessMonitorDBUtil.getInstance().addProcess(objMoid, processDets, protocol);
       if(returnId!=null){
           successList.add(dispName);
       }
       else{
           failedList.add(dispName);
       }
       }
      }
      if(failedList.isEmpty()){
          if(updateAgent)
            AgentUtil.sendRequestbyMoName(deviceName);
          params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.monitor.process.associate.success")));
      }
      else{
          params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.credential.snmp.failed")));
      }
   }
   
   
   //Delete associated ServiceMonitor from a device with list of service names
   public void deleteAssocitedServiceMonitors(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
       Properties auditProps =new Properties();
       auditProps.put("TIME",System.currentTimeMillis()+"");
       auditProps.put("LEVEL",3);
       auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.deleteservice")+"");
       
       String deviceName = request.getParameter("deviceName");
       if (deviceName == null) {
           params.resp.prop.put("params", "deviceName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
       }
       String serviceNames = request.getParameter("serviceName");
       if (serviceNames == null) {
           params.resp.prop.put("params", "serviceName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
       }
       //get the moid
	       long moID = MODBUtil.getInstance().getMoID(deviceName);
	       if (moID != -1) {
	    	   auditProps.put("MOID",moID+"");
		       try {
		           String portNo = "";
			       Properties allServices = OpManagerServerUtil.getDiscoveredServices(deviceName);//getting all services
			       String service = null;
			       Vector vecRemoved = new Vector();
			       StringTokenizer tokenizer = new StringTokenizer(serviceNames, ",");
		                while(tokenizer.hasMoreTokens()) {
		                    String serviceName =(String) tokenizer.nextToken();
		                    String port = (String)allServices.getProperty(serviceName);
		                    service = serviceName + "_" +port;
		                    vecRemoved.addElement(service);
		                }
                        ServiceEditingAPI.getInstance();
                        ServiceEditingAPI.deleteServicesForMO(deviceName, vecRemoved); //Delete Services MO
			            // clear the widget cache
                        OpmanagerReportCache.getInstance().clearWidgetCache();
			            auditProps.put("LEVEL",3);
			            auditProps.put("DESCRIPTION",serviceNames+" - "+NmsUtil.GetString("webclient.audit.deleteservice.success"));
			            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.snp.service.successmsg2")));
		            } catch(Exception e) {
		                auditProps.put("DESCRIPTION", serviceNames + " - " + NmsUtil.GetString("webclient.audit.deleteservice.failure"));
		                auditProps.put("LEVEL", 1);
		                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.snp.service.failuremsg")));
		                return;
		            }
                finally{
                	AuditUtil.getInstance().auditEntry(auditProps);
                }
       }else{
           params.resp.prop.put("param", "deviceName");
           params.resp.sendResponse(response,getResponseData(params.resp,5009));
       }	  
   }
   
 //Get associated ServiceMonitor details for a device
   public void getAssociatedServiceMonitorDetails(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
       String deviceName = request.getParameter("name");
       if (deviceName == null) {
           params.resp.prop.put("params", "name");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
       }
       String instanceName = request.getParameter("instanceName");
       if (instanceName == null) {
           params.resp.prop.put("params", "instanceName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
       }
       DeviceCache devCache= DeviceCacheHandler.getInstance().getDevice(deviceName);
       if(devCache == null){
           params.resp.prop.put("param", "name");
           params.resp.sendResponse(response,getResponseData(params.resp,5009));
           return;
       }
       APIDBUtil dbUtil = this.dbUtil;
       Map serviceDets = APIDBUtil.getServiceMonitorDetails(deviceName,instanceName);
       Properties timeProps = OpManagerChartUtil.getInstance().getTimeForGraph("Today");
       long startTimeMilli = Long.parseLong(timeProps.getProperty("startTime"));
       long endTimeMilli = Long.parseLong(timeProps.getProperty("endTime"));
       Vector chartsVect = SnapShotInfoParser.getInstance().getSingleSnapShotInfo("ResponseTime");
       String polledDataName = "";
       String polledDataKey = "";
       Enumeration enu = chartsVect.elements();
       while (enu.hasMoreElements()) {
           Hashtable chartProps = (Hashtable) enu.nextElement();
           Vector chartInfoVect = (Vector) chartProps.get("ChartInfo");
           Enumeration enu1 = chartInfoVect.elements();
           while (enu1.hasMoreElements()) {
               Properties chartInfoProps2 = (Properties) enu1.nextElement();
               Properties chartInfoProps = new Properties();
               chartInfoProps = chartInfoProps2;
               polledDataName = chartInfoProps.getProperty("PolledDataName");
           }
       }
       polledDataKey = polledDataName + "\t" + deviceName + "\t2.2.1.16";
       Properties props = new Properties();
       Properties prop = ReportingAPI.getInstance().getCollectedDataForDevice(instanceName, polledDataKey, startTimeMilli, endTimeMilli,props);
       if (!prop.isEmpty()) {
           Double[] timeArr = (Double[]) (Double[]) prop.get("Times");
           Double[] values = (Double[]) (Double[]) prop.get("Values");
           Double[] minValues = (Double[]) (Double[]) prop.get("minValues");
           Double[] maxValues = (Double[]) (Double[]) prop.get("maxValues");
           Properties serviceStats = new Properties();
           if(values.length > 0){
               ChartGenerator.getInstance();
               serviceStats = ChartGenerator.getRequiredSeriesNameFromValues("service", values, minValues, maxValues);
	       }
           serviceStats.put("seriesName", instanceName);
           serviceStats.remove("min");
           serviceStats.remove("max");
           serviceStats.remove("avg");
           serviceDets.put("consolidatedValues", serviceStats);
        }
       params.resp.sendResponse(response, util.mapToJSON(serviceDets));
   }
   
   
 //Get all associated ServiceMonitor for a device
   public void getAssociatedServiceMonitors(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
       String deviceName = request.getParameter("name");
       if (deviceName == null) {
           params.resp.prop.put("params", "name");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
       }
       long deviceMoid = MODBUtil.getInstance().getMoID(deviceName);
       if (deviceMoid == -1) {
           params.resp.prop.put("param", "deviceName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5009));
           return;
       }
       
       int requestid = 203 ;
       RequestDispatcher req = RequestDispatcher.getInstance();
       Properties notificationProps = new Properties();
       notificationProps.setProperty("ObjectName",deviceName);
      Properties notifProps = req.getResultForRequest(notificationProps,requestid,1);
      if (notifProps == null) {
          params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.devices.details.unabletofetch")));
          return;
      } 
               List service = new ArrayList();
              List servicestobeassigned = new ArrayList();
              boolean flag = false ;
              Properties deviceServices = (Properties) notifProps.get("DISCOVERED_SERVICES");//discovered service
              Map<String, ServiceObject> tcp_services = ServicesUtil.getInstance().getServiceDetails();
              if(tcp_services.isEmpty()){
                  params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.devices.details.noservice")));
                  return;
              }
              if(deviceServices != null) {
               for(Enumeration en =deviceServices.keys();en.hasMoreElements();) {
	        	  String temp = en.nextElement().toString();
	        	  if(temp.startsWith("Exchange")) {
	        		  flag = true;
	        		  }
	        	  service.add(temp+"("+deviceServices.get(temp)+")");//discovered service
                 }
              }
		      for (Map.Entry<String, ServiceObject> map : tcp_services.entrySet()) {//all the services
	        	  String services = map.getKey();
	        	  if(services.startsWith("Exchange") && flag ){
	        		   continue;
	        	  }
	        	  String servName = services+"("+map.getValue().getPortNo()+")";
	        	  if(!service.contains(servName))	  
	        	  servicestobeassigned.add(servName);
               }
              Map serviceMap = new HashMap();
              serviceMap.put("selectedServices", service);
              serviceMap.put("remainingServices", servicestobeassigned); 
              params.resp.sendResponse(response,util.mapToJSON(serviceMap));   
   }
}
