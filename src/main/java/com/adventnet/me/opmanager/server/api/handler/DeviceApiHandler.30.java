package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler{
    private Map auditOperations = OpManagerServerUtil.auditOperations;

    public void getOutageHistoryGraphData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String nameOfTheMO = request.getParameter("name");
        String instance = request.getParameter("instance");
        String period = request.getParameter("period");
        String exportPdf = request.getParameter("exportPdf");
        
        String[] param = new String[]{"name", "period"};
        List errList = util.getMissingParams(request, param);              
        if(!errList.isEmpty()){sendErrorResponse(params,response,errList);return;}
        
        List emptyList = util.getEmptyParams(request, param);
        if(!emptyList.isEmpty()){
            params.resp.prop.put("params", util.getListAsString(emptyList));            
            params.resp.sendResponse(response, getResponseData(params.resp,5006));
            return;            
        }
        if(("Interface".equals(instance) || instance == null ) && util.getUserName() != null && !dbUtil.isAuthorised(nameOfTheMO)){
            params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));            
            return;
        }        
        
        TimeObject tObj= new TimeObject();
        if("custom".equals(period)){
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            param = new String[]{"startDate", "endDate"};
            errList = util.getMissingParams(request, param);              
            if(!errList.isEmpty()){
                params.resp.prop.put("params", util.getListAsString(errList));            
                params.resp.sendResponse(response, getResponseData(params.resp,5003));
                return;            
            }
            emptyList = util.getEmptyParams(request, param);
            if(!emptyList.isEmpty()){
                params.resp.prop.put("params", util.getListAsString(emptyList));            
                params.resp.sendResponse(response, getResponseData(params.resp,5006));
                return;            
            }
            
            Date startDate = formatter.parse(request.getParameter("startDate"));
            Date endDate   = formatter.parse(request.getParameter("endDate"));
            tObj.startTime = new OpManagerTimeStamp(startDate.getTime());
            tObj.endTime = new OpManagerTimeStamp(endDate.getTime());
            if (tObj.endTime.getTime() > System.currentTimeMillis()) {
                tObj.endTime = new OpManagerTimeStamp(System.currentTimeMillis());
            }
            tObj = AvailRepGenerator.getTimeObject("23", tObj);            
        }else{
             tObj = dbUtil.constructAvailTimeQuery(period,null);
            if(period.equalsIgnoreCase("Today")){
                tObj.endTime=new OpManagerTimeStamp(System.currentTimeMillis());
            }
        }    

        AvailRepGenerator repGen = AvailRepGenerator.getInstance();  
        
        long moid = -1;
        moid = MODBUtil.getInstance().getMoID(nameOfTheMO);
        
        if (moid == -1) {            
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp,5009));
            return;
        }
        
        Map toReturn = new HashMap();
        toReturn.put("elementID",moid);
        toReturn.put("fromTime", ReportUtil.getInstance().formatDefaultTime(tObj.startTime));
        toReturn.put("toTime", ReportUtil.getInstance().formatDefaultTime(tObj.endTime));
        toReturn.put("timeRange", period);      
        
        Map linkedMap = new LinkedHashMap();
        linkedMap.put("data", (LinkedList) repGen.getStateHistoryPropsGraphData(moid, tObj));
        List dataList = new LinkedList();
        dataList.add(linkedMap);    
        toReturn.put("graphData", dataList);
        if("true".equals(exportPdf)){
            String outagePeriod = request.getParameter("outagePeriod");
            outagePeriod = outagePeriod == null ? "Today" : outagePeriod;
            Map outageHistoryMap = APIUtil.getInstance().getAvailabilityOutageHistory(nameOfTheMO, instance, outagePeriod, request);
            Map displayTable = new HashMap();
            String displayName = OpManagerDBUtil.getInstance().getDisplayName(nameOfTheMO);
            displayTable.put("Device Name", displayName);
            Map translatedKeys = new HashMap();
            translatedKeys.put("from",NmsUtil.GetString("webclient.devices.snapshot.statfrom"));
            translatedKeys.put("to",NmsUtil.GetString("webclient.devices.snapshot.statto"));
            translatedKeys.put("reason",NmsUtil.GetString("webclient.devices.snapshot.statreason"));
            if(("Interface".equals(instance) || instance == null )){
                Properties data = null;
                Map uptimeDataMap = new HashMap();                
                String[] timePeriod = new String[]{"twelvehours","Today","twfourhours", "Yesterday","thisweek","Last_7_Days","lastweek","thismonth","Last_30_Days","Last_Month"};
                String[] timeObj = new String[]{NmsUtil.GetString("webclient.reports.timeframe.last12hrs"),NmsUtil.GetString("webclient.reports.timeframe.today"),NmsUtil.GetString("webclient.reports.timeframe.last24hrs"),NmsUtil.GetString("webclient.reports.timeframe.yesterday"),NmsUtil.GetString("webclient.reports.timeframe.thisweek"),NmsUtil.GetString("webclient.reports.timeframe.last7days"),NmsUtil.GetString("webclient.reports.timeframe.lastweek"),NmsUtil.GetString("webclient.reports.timeframe.thismonth"),NmsUtil.GetString("webclient.reports.timeframe.last30days"),NmsUtil.GetString("webclient.reports.timeframe.lastmonth")};
                for(int i =0; i<timePeriod.length;i++){
                TimeObject tObject;                
                    tObject = dbUtil.constructAvailTimeQuery(timePeriod[i], null); 
                    data = repGen.getAvailData(moid, tObject);           
                    Object obj = data.get("Up");                    
                    if(obj == null){obj = 0;}                    
                    uptimeDataMap.put(timeObj[i], obj);
              }                
                
                exportAvailabilityPdf("{\"availGraphData\" :"+ util.listToJSON(dataList)+" , \"uptimeData\" :"+util.mapToJSON(uptimeDataMap)+" , \"outageHistoryMap\" :"+util.mapToJSON(outageHistoryMap)+",\"translatedKeys\":"+util.mapToJSON(translatedKeys)+"}",response,util.mapToJSON(displayTable),"Availability History");
               return;
            }
            exportAvailabilityPdf("{\"availGraphData\" :"+util.listToJSON(dataList)+" , \"outageHistoryMap\" :"+util.mapToJSON(outageHistoryMap)+",\"translatedKeys\":"+util.mapToJSON(translatedKeys)+"}",response,util.mapToJSON(displayTable),"Availability History");
        }else{
            params.resp.sendResponse(response, util.mapToJSON(toReturn));                  
        }
            
    }
    
public void editFileFolderMonitorPage(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map responseMap = new HashMap();
		Long monitorID = null;
		String fromSnapshot = null;
		try {
			monitorID = Long.valueOf(request.getParameter("monitorId"));
			String monitorType = request.getParameter("monitorType");
			if (request.getParameter("editAs") != null) {
				fromSnapshot = request.getParameter("editAs");
			}
		    if (monitorType.equalsIgnoreCase("FILE")) {
				responseMap.putAll(FileMonitorUtil.getInstance().intializeFormElements("FILE"));
				responseMap.putAll(dbUtil.getFileMonitorDetails(monitorID, fromSnapshot));
			} else {
				responseMap.putAll(FileMonitorUtil.getInstance().intializeFormElements("FOLDER"));
				responseMap.putAll(dbUtil.getFolderMonitorDetails(monitorID, fromSnapshot));
			}
			
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		params.resp.sendResponse(response, util.mapToJSON(responseMap));
	}
	
public void updateFileDetails(APIRequestParams params,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("devicename");
		String filePath = request.getParameter("filepath");
		Long monitorId = Long.valueOf(request.getParameter("monitorId"));
		String interval = request.getParameter("interval");
		String searchString = request.getParameter("fileContains");
		int position = filePath.lastIndexOf('.');
		int filepath_len = filePath.length();
		String file_extension;
		if(filePath.startsWith("\"")){
			if(!filePath.endsWith("\"")){
				params.resp.prop.put("param1", filePath);			
				params.resp.sendResponse(response, getResponseData(params.resp,5016));
				return;                
			}
			file_extension  = filePath.substring(position,filepath_len-1);
		}else{
			file_extension  = filePath.substring(position,filepath_len);			
		}		
			
		if (searchString != null && !"".equals(searchString) && AgentConstants.EXTENSION_LIST.contains(file_extension.toLowerCase())) { 
			params.resp.prop.put("param1", filePath);			
		      params.resp.sendResponse(response, getResponseData(params.resp,5015));
		      return;			
		}
		if(interval == null){
			params.resp.prop.put("params", "Interval");            
			params.resp.sendResponse(response, getResponseData(params.resp,5003));
			return;
		}
		if(interval.trim().equals("")){
			params.resp.prop.put("params", "Interval");            
			params.resp.sendResponse(response, getResponseData(params.resp,5006));
			return;
		}
		long PollInterval=Long.parseLong(interval);			
		boolean isIntervalWithinDay = util.isIntervalWithinDay(PollInterval);
		if(!isIntervalWithinDay){
			params.resp.prop.put("param", "Interval");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;		
		}

		boolean updateResult = false;
		try{
			Map dataFetchVal = null;
			OpManagerObject opmObj = OpManagerDBUtil.getInstance().getMO(deviceName);
			boolean toUpdateAgent = Boolean.FALSE;
			if(opmObj.getAgentType() != null && opmObj.getAgentType().equals("MON-AGENT")){
				toUpdateAgent = Boolean.TRUE;	
				dataFetchVal = FileMonitorUtil.getInstance().checkFileExistsUsingAgent(deviceName, monitorId.toString(), filePath);
			}else{
				HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, opmObj.getType());
				Hashtable dataFetchHash = FileMonitorUtil.getInstance().executeVBScripting(OpManagerDBUtil.getInstance().getDNSName(deviceName), opmObj, hrd,filePath,"File.vbs", 1);
				dataFetchVal = FileMonitorUtil.getInstance().getMonitorvalues(dataFetchHash);				
				hrd=null;
			}			
			updateResult = FileMonitorDBUtil.getInstance().updateFileInformation(request,monitorId,dataFetchVal);
			if(toUpdateAgent){
				AgentUtil.sendRequestbyMoName(deviceName);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		if(updateResult){
			AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.editfilefoldertemplate"), request.getParameter("monitorname")+" -"+NmsUtil.GetString("webclient.map.filemonitor.updated.successfully"), (int) 3, MODBUtil.getInstance().getMoID(deviceName)+"");
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.map.filemonitor.updated.successfully")));
			return;
		}
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.error.page.title")));
	}
	
public void updateFolderDetails(APIRequestParams params,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("devicename");
		String folderPath = request.getParameter("folderpath");
		String interval = request.getParameter("interval");
		long monitorId = Long.parseLong(request.getParameter("monitorId"));
		if(interval == null){
			params.resp.prop.put("params", "Interval");            
			params.resp.sendResponse(response, getResponseData(params.resp,5003));
			return;
		}
		if(interval.trim().equals("")){
			params.resp.prop.put("params", "Interval");            
			params.resp.sendResponse(response, getResponseData(params.resp,5006));
			return;
		}
		long PollInterval=Long.parseLong(interval);			
		boolean isIntervalWithinDay = util.isIntervalWithinDay(PollInterval);
		if(!isIntervalWithinDay){
			params.resp.prop.put("param", "Interval");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;		
		}
		boolean updateResult = false;
		try{
			OpManagerObject opmObj = OpManagerDBUtil.getInstance().getMO(deviceName);
			HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, opmObj.getType());
			Hashtable<String, String> args = new Hashtable<String, String>();
			args.put("folderPath", folderPath);
			args.put("operation", String.valueOf(1));
			Hashtable dataFetchHash = FileMonitorUtil.getInstance().executeVBScripting(opmObj, hrd, args);
			Map dataFetchVal = FileMonitorUtil.getInstance().getMonitorvalues(dataFetchHash);			
			updateResult = FileMonitorDBUtil.getInstance().updateFolderInformation(request,monitorId,dataFetchVal);
			hrd=null;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		if(updateResult){
			AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.editfilefoldertemplate"), request.getParameter("monitorname")+" -"+NmsUtil.GetString("webclient.map.foldermonitor.updated.successfully"), (int) 3, MODBUtil.getInstance().getMoID(deviceName)+"");
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.map.foldermonitor.updated.successfully")));
			return;
		}
		params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.error.page.title")));		
	}

	public void showFileMonitorsTemplates(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map responseMap = FileMonitorDBUtil.getInstance().showFileMonitorsTempDetails(request);
		params.resp.sendResponse(response, util.mapToJSON(responseMap));
	}
	
public void showFolderMonitorsTemplates(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map responseMap = FileMonitorDBUtil.getInstance().showFolderMonitorsTempDetails(request);
		params.resp.sendResponse(response, util.mapToJSON(responseMap));
	}
	
public void saveFileDetails(APIRequestParams params,
		HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("devicename");
		String filePath = request.getParameter("filepath");  
		String monitorId = request.getParameter("monitorId");
		String tempName = request.getParameter("monitorname");
		String interval = request.getParameter("interval");		
		String searchString = request.getParameter("fileContains");
		String file_extension;
		try{
		 int position = filePath.lastIndexOf('.');
		 int filepath_len = filePath.length();
		
		 if(filePath.startsWith("\"")){
			if(!filePath.endsWith("\"")){
				params.resp.prop.put("param1", filePath);			
				params.resp.sendResponse(response, getResponseData(params.resp,5016));
				return;                
			}
			file_extension  = filePath.substring(position,filepath_len-1);
		 }else{
			file_extension  = filePath.substring(position,filepath_len);			
		 }	
		 Pattern pat = Pattern.compile("^.([a-zA-Z0-9]{1,20})$");		
		 Matcher m = pat.matcher(file_extension);
		if(!m.find()){
				params.resp.prop.put("param1", filePath);			
				params.resp.sendResponse(response, getResponseData(params.resp,5016));
				return;                
			}
		}catch (Exception e) {
			params.resp.prop.put("param1", filePath);			
                    params.resp.sendResponse(response, getResponseData(params.resp,5016));
                    return;                
		}
		if (searchString != null && !"".equals(searchString) && AgentConstants.EXTENSION_LIST.contains(file_extension.toLowerCase())) { 
			params.resp.prop.put("param1", filePath);			
		        params.resp.sendResponse(response, getResponseData(params.resp,5015));
		        return;			
		}
            if(interval == null){
                    params.resp.prop.put("params", "Interval");            
                    params.resp.sendResponse(response, getResponseData(params.resp,5003));
                    return;
            }
            if(interval.trim().equals("")){
                    params.resp.prop.put("params", "Interval");            
                    params.resp.sendResponse(response, getResponseData(params.resp,5006));
                    return;
            }
		long PollInterval=Long.parseLong(interval);			
		boolean isIntervalWithinDay = util.isIntervalWithinDay(PollInterval);
		if(!isIntervalWithinDay){
                    params.resp.prop.put("param", "Interval");
                    params.resp.sendResponse(response, getResponseData(params.resp,5009));
                    return;		
                }
		boolean monPresent = FileMonitorDBUtil.getInstance().isMonitorNamePresent(tempName,"FILE");
            if(monPresent){
                    params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.map.filemonitor.monitorname.alreadyexist.alert")));
                    return;   
            }		
            MODBUtil.getInstance().getMoID(request.getParameter("devicename"));		              
            try{
                Map dataFetchVal = null;
                OpManagerObject opmObj = OpManagerDBUtil.getInstance().getMO(deviceName);
                boolean isAgent = Boolean.FALSE;
                if(opmObj.getAgentType() != null && opmObj.getAgentType().equalsIgnoreCase("MON-AGENT")){
					isAgent = Boolean.TRUE;
					dataFetchVal = FileMonitorUtil.getInstance().checkFileExistsUsingAgent(deviceName, monitorId, filePath);
				}else{
					HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, opmObj.getType());
					Hashtable dataFetchHash = FileMonitorUtil.getInstance().executeVBScripting(OpManagerDBUtil.getInstance().getDNSName(deviceName), opmObj, hrd,filePath,"File.vbs", 1);
					dataFetchVal = FileMonitorUtil.getInstance().getMonitorvalues(dataFetchHash);					
					hrd=null;
				}                
                long commonPollId=FileMonitorDBUtil.getInstance().saveFileInformation(request, dataFetchVal);
                
                if(isAgent){
					AgentUtil.sendRequestbyMoName(deviceName);
				}
                                
                if (request.getParameter("chksaveAsTemplate") != null) {
                        Properties tempProps = new Properties();
                        tempProps.setProperty("tempName", request.getParameter("monitorname"));
                        String description=request.getParameter("tempDesc");
                        if(description!=null){
                            tempProps.setProperty("tempDesc", description);
                        }else{
							tempProps.setProperty("tempDesc", NmsUtil.GetString("No Description"));
						}
                        tempProps.setProperty("tempMonPath", filePath);
                        tempProps.setProperty("tempMoninterval", request.getParameter("interval"));
                        DataObject templateDO = FileMonitorDBUtil.getInstance().saveTemplate(request, tempProps, "FILE");
                        FileMonitorDBUtil.getInstance().saveMonAssocTem(request, commonPollId, templateDO);
                }				
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.map.filemonitor.added.successfully")));
	}
	
}
