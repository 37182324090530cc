package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.impl.InventoryRESTApiModule;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.storage.StorageUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler{

    public void getRuleIdVsDeviceList(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
    {          
        String ruleID = "";
        ruleID = request.getParameter("ruleID"); 
        Properties select =  EventLogDBUtil.getInstance().getDevicesForRules(ruleID);
        Vector selected = (Vector) select.get("list");
        Properties all =  DeviceDetailsUtil.getDeviceListsByType("WINDOWS");
        Vector allDev = (Vector) all.get("list");
        Vector allDevDisp = (Vector) all.get("displayList");
        for(int i=0;i<selected.size();i++)
        {
            String str = (String)selected.get(i);
            if(allDev.contains(str))
            {
                int ind = allDev.indexOf(str);
                allDev.remove(ind);
                allDevDisp.remove(ind);
            }
        }
        all.put("list", allDev); // No i18n
        all.put("displayList", allDevDisp); // No i18n
        
        Map finaldata = new HashMap();
        finaldata.put("selected", select); // No i18n
        finaldata.put("all", all); // No i18n
        params.resp.sendResponse(response, util.mapToJSON(finaldata));
    }
    
    public void assignEvntLogRulesToMultipleDevices(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String addedDevices = request.getParameter("addedList");
        String deletedDevices = request.getParameter("deleteList");
        String selectedRuleID = request.getParameter("ruleID");
        List<String> deviceAlreadyAssoList = new ArrayList<String>();
        Properties existingDetails  = EventLogDBUtil.getInstance().getDevicesForRules(selectedRuleID);
        Vector existingList = (Vector) existingDetails.get("list");
        Vector<String> addedList;
        if(addedDevices != null && !"".equals(addedDevices)) { // No I18N
            String[] selDevices = addedDevices.split(","); // No i18n
            addedList = new Vector(Arrays.asList(selDevices));
            // Validate devices which are already added
            for (int i = 0; i < addedList.size(); i++) {
                String str = addedList.get(i);
                boolean isAgentDevice = util.isAgentMonitoredDevice(str); 
                if( existingList.contains(str) ) {
                    addedList.remove(str);
                    deviceAlreadyAssoList.add(str);
                    i = i -1;
                } else if(isAgentDevice) {
                    // skipping if it is agent monitored device
                    addedList.remove(str);
                    i = i -1;
                }
            }
        } else { // No I18N
            addedList = new Vector();
        }
        
        Vector<String> deleteList;
        if(deletedDevices != null && !"".equals(deletedDevices)) { // No I18N
            String[] remDevices = deletedDevices.split(","); // No i18n
            deleteList = new Vector(Arrays.asList(remDevices));  
            for (int i = 0; i < deleteList.size(); i++) {
                String str = deleteList.get(i);
                if( !existingList.contains(str) ) {
                    deleteList.remove(str);
                    i = i -1;
                }
            }
        } else { // No I18N
            deleteList = new Vector();
        }
        
        Properties props = EventLogDBUtil.getInstance().bulkEventLogAssociation(selectedRuleID, addedList, deleteList);
        for (int i = 0; i < deviceAlreadyAssoList.size(); i++) {
            String deviceName = deviceAlreadyAssoList.get(i);
            EventLogDBUtil.getInstance().addOrUpdateEventLogRunnables(deviceName);
        }
        
        boolean result = Boolean.valueOf(props.getProperty("status", "false")); // No I18N
        if ( result ) {
            String resp = props.getProperty("response", "webclient.eventlog.associated"); // No I18N
            MessageProvider msgProvider = MessageProvider.getInstance();
            msgProvider.hideMessageForAction("ALARM_ACTION2"); // No I18N
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString(resp)));
        } else {
            String resp = props.getProperty("response", "Internal Error while executing"); // No I18N
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(resp)));
        }
      }
    
    public void getDeviceCompleteDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response)
    {
        try{
            String name = request.getParameter("name"); // No i18n
            if(name ==  null || "".equals(name)){
                params.resp.prop.put("params", "name"); // No i18n
                params.resp.sendResponse(response,getResponseData(params.resp,5003));
                return;
            }
            OpManagerObject obj = util.getMO(name);
            if(obj == null){
                params.resp.prop.put("param", "name"); // No i18n
                params.resp.sendResponse(response,getResponseData(params.resp,5009));
                return;
            }
            if (util.getUserName() != null && !dbUtil.isAuthorised(name)) {
                    params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message"))); // No I18N

                    return;
            }
            
            Map opmdetails = util.getOPMDetails(obj); 
            String ip = (String)opmdetails.get("IPAddress"); // No i18n
            
            Map resultMap = new HashMap();
            
            populateOtherModuleDetails(request, response, ip , resultMap);
            
            resultMap.put("opmdetails", opmdetails); // No i18n
            
            //fetch grid details..
            String period = request.getParameter("availperiod");
            List graphData = new ArrayList();
            
            if(period != null && !"".equals(period) ){
                if("last24hours".equals(period)){
                    graphData = dbUtil.getAvailGraphDataForDevice(name,period);
                }else{
                    params.resp.prop.put("param", "availperiod");
                    params.resp.sendResponse(response,getResponseData(params.resp,5009));
                    return;
                }
            }else{
                graphData = dbUtil.getAvailGraphDataForDevice(name);
            }
            resultMap.put("availability", graphData); // No i18n
            resultMap.put("todayTimeAvail", util.getTodayStartEndTime()); // No I18N
            //end of grid details
            Properties moProps = obj.getProperties();
            resultMap.put("statusNum", moProps.getProperty("status")); // No i18n
            resultMap.put("state", moProps.getProperty("state")); // No i18n
            if(obj.getUserProperty("DeviceReachable") != null && obj.getUserProperty("DeviceReachable").equalsIgnoreCase("no") && !"virtualdevice".equalsIgnoreCase(obj.getCategory())){
                resultMap.put("statusStr", NmsUtil.GetString("webclient.snapshot.notreachable.title"));
                resultMap.put("statusNum", 7);
                MessageProvider.getInstance().unhideMessageForAction("DEVICE_SNAP_NOTMONITORED_ACTION");
            }else{
                 if(moProps.getProperty("stringstatus").equals("Unknown") && moProps.getProperty("status").equals("7")){ // No I18N
                    resultMap.put("statusStr", NmsUtil.GetString("UnManaged")); // No i18n
                }else{
                       resultMap.put("statusStr", NmsUtil.GetString(moProps.getProperty("stringstatus"))); // No i18n
                }
                MessageProvider.getInstance().hideMessageForAction("DEVICE_SNAP_NOTMONITORED_ACTION");
            }
            if("yes".equalsIgnoreCase((String)obj.getUserProperty("DEVICE_AUTO_DISCOVERED"))){
                if(MessageProvider.getInstance().getStatusForAction("DEVICE_SNAP_NO_CREDENTIAL_ACTION") ){
                    Map credMap = util.getAssociatedCredentials(name);
                    if(credMap != null && (credMap.containsKey("loginUserName") || "global".equals(credMap.get("nonSnmpCredType")) || !"None".equals(credMap.get("SnmpCredentialName")) ) ){ // No I18N
                        resultMap.put("credentialAssociated","true"); // No i18n
                        
                    }else{
                        resultMap.put("credentialAssociated","false"); // No i18n
                    }
                }
            }
            resultMap.put("dnsName", moProps.getProperty("dnsName")); // No i18n
            resultMap.put("type", moProps.getProperty("type")); // No i18n
            
            String vendor = OIDDataUtil.getInstance().getVendorName(name);
            if(vendor != null){
                    resultMap.put("vendorName",vendor); // No i18n
            }else{
                resultMap.put("vendorName","Unknown"); // No i18n
            }
            
            long moid = obj.getMoID();
            Properties data = AvailRepGenerator.getInstance().getAvailData(moid,null);
            resultMap.put("availdata", data); // No i18n
            
            Properties respTimes = null;
            Vector servObjects = new Vector();
            long probeId = obj.getProbeID();
            String statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);
            String statsHourlyTable = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
            if(!obj.getCategory().equalsIgnoreCase("server") && !obj.getCategory().equalsIgnoreCase("DomainController")){ // No I18N
                    respTimes = ServiceResponseTime.getResponseTimes(name,new Properties(), NmsUtil.isMSPCentral ? statsHourlyTable : statsTableName);
            }else{
                    servObjects = OpManagerServerUtil.getDiscoveredServiceObjects(name);
                    respTimes = ServiceResponseTime.getResponseTimes(name,OpManagerServerUtil.getDiscoveredServices(name,servObjects), NmsUtil.isMSPCentral ? statsHourlyTable : statsTableName);
            }
                       
            String responseTime = (String)respTimes.getProperty("DEVICE","");
            if(responseTime.equals("")) responseTime = "-1"; // No I18N
            //For packet loss calculation.
            long pollID = -1;
            PollAPI pollAPI =(PollAPI) NmsUtil.getAPI("PollAPI");
            String pollDataKey = "stat"+"\t"+(name.toLowerCase().trim())+"\t2.2.1.16";
            PolledData pollData = pollAPI.getPolledData(pollDataKey);
            if(pollData != null)
                    pollID = pollData.getId();
            if(obj.getPortNumber() > 0){
                    try{
                            Properties prop = (Properties)obj.getProperties();
                            long currTime = System.currentTimeMillis();
                            if(pollData != null){
                                    long ONEMINUTE = 60*1000;//60 sec converted to miliseconds
                                    long time = (pollData.getLastTimeValue()-ONEMINUTE);
                                    long currT = (currTime-ONEMINUTE);
                                    long compTime = (currT-(Long.parseLong(prop.getProperty("pollPeriod").trim())*1000));
                                    if(!(compTime<=time)) responseTime = "-1";
                            }
                    }catch(Exception ex){}
            }

            //create storage details start.
            populateStorageDetails(moid,moProps,resultMap);
            //create storage details end.
                    
            Properties resProps = null;
            if(!responseTime.equals("") && !responseTime.equals("-1")) {
                    resProps = util.getFormattedTimeValue(responseTime);
                    responseTime = resProps.getProperty("timeVal")+resProps.getProperty("Units");
            }else{
                responseTime = "NA";
            }
            String packetLoss =  dbUtil.getPacketLossString(name,pollID, NmsUtil.isMSPCentral ? statsHourlyTable : statsTableName);
            resultMap.put("packetLoss", packetLoss); // No i18n
            resultMap.put("responseTime", responseTime); // No i18n
            resultMap.put("timeZone", System.getProperty("user.timezone")); // No i18n
            resultMap.put("format", ReportUtil.getInstance().getDefaultDateTimeformat().toPattern()); // No i18n
            
            //agent dials if the device is an agent monitored device.
            if(obj.getAgentType() != null && obj.getAgentType().equalsIgnoreCase("MON-AGENT")) { // No i18n
                            Map agentDials = util.getAgentDialValues(name,statsTableName);
                            if(agentDials != null && !agentDials.isEmpty())
                                resultMap.put("agentDials", agentDials); // No i18n
                    }
            JSONObject jsonData = com.adventnet.ncm.api.APIUtil.getInstance().mapToJSONObject(resultMap);
            params.resp.sendResponse(params.response,  jsonData.toString());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void populateStorageDetails(long moid, Properties moProps, Map resultMap) {
        try{
            String deviceType = moProps.getProperty("type"); // No i18n
            if( deviceType != null && (deviceType.equals("Netapp Filer") || deviceType.equals("Netapp Clustered Filer"))){  // No i18n
                    resultMap.put("isStorage", true); // No i18n 
                    resultMap.putAll(StorageUtil.getInventoryDetails(moid));
            } else{
                    resultMap.put("isStorage", false); // No i18n 	
            }
        }catch(Exception e){
            e.printStackTrace();
        }	
    }

    private void populateOtherModuleDetails(HttpServletRequest request, HttpServletResponse response, String ip , Map resultMap) {
    try{
            Map ncmdetails = new HashMap();
            Map nfadetails = new HashMap();
            Map configBackup=new HashMap();
            Properties userProps = util.getUserDetailsForKey(request.getParameter("apiKey"));
            long userID = new Long(userProps.getProperty("USERID"));
        
            if(ip != null ){
                    Long deviceId = RESTApiQueryUtil.getInstance().getResourceFromIP(ip, userID);
                    ncmdetails = (new InventoryRESTApiModule()).getNCMDetails(deviceId, userID);
                    String fType = "0";
                    if(checkNFADetails(ip)){
                            try{
                                    nfadetails.put("NFAStatus", "Added"); // No i18n
                                    fType = ApiDBUtil.getInstance().getFlowType(ip);
                                    nfadetails.put("FlowType", fType);	// No i18n
                                    HashMap mapResp = new HashMap();

                                    HttpSession sess = request.getSession(true);
                                    new com.adventnet.netflow.api.handler.DeviceApiHandler().getDeviceTraffic(request, response, sess, mapResp, ip);
                                    nfadetails.put("devTraffic", mapResp.get("devTraffic")); // No i18n


                                    }
                            catch(Exception e){ 
                                    OpManagerLogger.printErr(1,"Error while fetching NFA Graph details due to, ", e); // No i18n


                            }
                    }
                    else{
                            nfadetails.put("NFAStatus", "Not Added");	// No i18n
                            
                    }

                    Map ncmConfigResource = new InventoryRESTApiModule().getCurrentConfigforResource(deviceId);
                    HashMap map = (HashMap)ncmConfigResource.get("Config");
                    HashMap runningConfig = new HashMap();
                    HashMap startupConfig = new HashMap();
                    if( !map.isEmpty()){ 
                            runningConfig = (HashMap) map.get("Running"); 
                            if(runningConfig != null)
                                 runningConfig.remove("Content");
                            startupConfig = (HashMap) map.get("Startup"); 
                            if(startupConfig != null)
                                 startupConfig.remove("Content");
                    }

                    configBackup.put("RunningConfig", runningConfig); // No i18n
                    configBackup.put("StartupConfig", startupConfig); // No i18n
            }
            resultMap.put("ncmdetails", ncmdetails); // No i18n
            resultMap.put("configBackup", configBackup); // No i18n
            resultMap.put("nfadetails", nfadetails); // No i18n
            
            }catch(Exception e){
                e.printStackTrace();
            }
    }
        

    private boolean checkNFADetails(String ip){
        boolean isAdded = false;
        try{
        
            new com.adventnet.netflow.api.ApiDBUtil();
            String rID = ApiDBUtil.getInstance().getRID(ip);
            if (!"".equals(rID) && rID !=null){
                    isAdded = true;
            }
        }
        catch(Exception e){
                e.printStackTrace();
        }
        return isAdded;
    }
    
     public void startRealTimeTraffic(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap hMap = null;
                String requestID = RealTimeMonitors.getInstance().startTrafficPoll(request);
                hMap =  RealTimeMonitors.getInstance().getRealTimeCollectedData(requestID,true);  
                hMap.put("requestID", requestID); // No i18n
                params.resp.sendResponse(response, util.mapToJSON(hMap));
    }
     
    public void startRealTimeMonitor(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
    HashMap hMap = null;
    RealTimeMonitors.isUpdate=false; 
        String     requestID = RealTimeMonitors.getInstance().startMonitorPoll(request);
            hMap =  RealTimeMonitors.getInstance().getRealTimeCollectedData(requestID,false);  
            hMap.put("requestID", requestID); // No i18n
            params.resp.sendResponse(response, util.mapToJSON(hMap));
    }
    
        public void updateRealTimeMonitor(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        RealTimeMonitors.isUpdate=true; 
        RealTimeMonitors.getInstance().stopPolling(request.getParameter("requestID"), request);
        
               HashMap hMap = null;
        String   requestID = RealTimeMonitors.getInstance().startMonitorPoll(request);
            hMap =  RealTimeMonitors.getInstance().getRealTimeCollectedData(requestID,false);  
            hMap.put("requestID", requestID); // No i18n
        params.resp.sendResponse(response, util.mapToJSON(hMap));
    }
        
        public void updateRealTimeTraffic(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        RealTimeMonitors.getInstance().stopPolling(request.getParameter("requestID"), request);
        
        HashMap hMap = null;
        String  requestID = RealTimeMonitors.getInstance().startTrafficPoll(request);
            hMap =  RealTimeMonitors.getInstance().getRealTimeCollectedData(requestID,true);  
            hMap.put("requestID", requestID); // No i18n
        params.resp.sendResponse(response, util.mapToJSON(hMap));
    }
        public void getDeviceDependentsList(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String parentDevice = request.getParameter("parentDevice");
		Map deviceList= null;
		if(parentDevice == null){
			params.resp.prop.put("param","parentDevice"); // No I18N
			params.resp.sendResponse(response,getResponseData(params.resp,5003));
			return;
		}else{
			if(parentDevice != null && !parentDevice.trim().equals("")){
				DataObject dataObj = dbUtil.getDevicesDO(parentDevice.split(","));
				if (dataObj.isEmpty()) {
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"),parentDevice) ));
					return;
				}
			}
		}
		 
		deviceList = APIDBUtil.getInstance().getDeviceDependentsList(parentDevice);
		params.resp.sendResponse(response, util.mapToJSON(deviceList));
    }
}
