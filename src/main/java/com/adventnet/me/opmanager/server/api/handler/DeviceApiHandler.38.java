package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.WindowsMgmtUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opstor.utils.SANUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler {

    /**
     * Builds the "deviceDetails" map of monitor groups for the device named by the "name"
     * parameter. It returns early for an unknown device (5009), a failed authorisation check, a
     * storage device or VM Manager Plus, so later groups appear only for devices that pass all of
     * these.
     */
    public void getDeviceAssociatedMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Vector servObjects = new Vector();
        Properties respTimes = null;
        String category = null;
        long moid = 0;
        String nameOfTheMO=request.getParameter("name");
        OpManagerObject obj=this.util.getMO(nameOfTheMO);
        if(obj==null){
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        // The authorisation check runs only when a user name is set. With no user name the request
        // goes on without calling isAuthorised.
        if(this.util.getUserName()!=null && !dbUtil.isAuthorised(nameOfTheMO)){
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        // Agent devices skip the event log, folder, script, server service, URL and ACI groups.
        // They also get fixed values for the two flags at the end.
        boolean isAgentDevice = Boolean.FALSE;
        if (obj.getAgentType() != null && obj.getAgentType().equalsIgnoreCase("MON-AGENT")) {
            isAgentDevice = Boolean.TRUE;
        }
        long probeId=obj.getProbeID();
        moid = obj.getMoID();
        category =  obj.getCategory();
        // Today's raw table for the device's probe. The performance, file, folder, Exchange, AD
        // and MSSQL lookups below all read from it.
        String statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);
        
        servObjects = OpManagerServerUtil.getDiscoveredServiceObjects(nameOfTheMO);
    	// These response times are used only by getServiceStatus for the server monitor group.
    	// They are still fetched when a later branch returns early.
    	respTimes =  ServiceResponseTime.getResponseTimes(nameOfTheMO, OpManagerServerUtil.getDiscoveredServices(nameOfTheMO,servObjects),statsTableName);
        Map monitorsMap=new LinkedHashMap();

        // Storage devices get only "storageMonitors". These are read from all of the device's raw
        // tables rather than today's table alone, and every other group is skipped.
        if(SANUtil.storageTypes.contains(obj.getCategory().toLowerCase())){
            List<String> statsTables = ReportUtil.getInstance().getDeviceRawTables(nameOfTheMO, probeId); 
            monitorsMap.put("storageMonitors", util.getStorageInstanceDetails(nameOfTheMO, "", statsTables));
            params.resp.prop.put("deviceDetails", monitorsMap);
            params.resp.deviceDetailsResponse(params, request,response);
            return;
        }
        
        Map perfMonitors = this.util.getDevicePerformanceMonitors(nameOfTheMO,statsTableName);
        monitorsMap.put("performanceMonitors",perfMonitors);

        // Under VM Manager Plus the response holds only the performance monitors.
        if(NmsUtil.isVMManagerPlus) {
        	params.resp.prop.put("deviceDetails", monitorsMap);
	    	params.resp.deviceDetailsResponse(params, request,response);
	    	return;
        }
        
        Properties moProps = obj.getProperties();
        String protocol = "";
        // Devices of type "Unknown" keep an empty protocol, so the WMI tests below never match for
        // them.
        if(!moProps.getProperty("type").equalsIgnoreCase("Unknown"))
        {
            protocol = this.util.getProtocolForDevice(nameOfTheMO,obj.getMoID(),moProps.getProperty("type"));
        }
        monitorsMap.put("deviceProtocol", protocol);

        if(WindowsMgmtUtil.doesOpMSupportWinMgmt()){
            // show event logs
            if (!isAgentDevice) {
            	Map eventLogMap = dbUtil.getDeviceEventLogMonitorDetails(nameOfTheMO);
            	monitorsMap.put("eventlogMonitors",eventLogMap);
            }

            obj.getType();
            boolean isMicrosoftEntity = false;
            String vendorName = OpManagerUtil.getVendorName(nameOfTheMO);
            // Any vendor name that contains "microsoft", in any case, counts as a Microsoft
            // entity.
            if (vendorName != null && vendorName.toLowerCase().indexOf("microsoft") != -1) {
                isMicrosoftEntity = true;
            }
            // A null vendor name hides NT services even for Hyper-V or WMI devices.
            if(vendorName != null && (isMicrosoftEntity || HyperVUtil.isHyperV(obj) || protocol.equalsIgnoreCase("WMI"))){
                Map ntServices = this.util.fetchDeviceNTServiceDetails(nameOfTheMO);
                monitorsMap.put("ntServiceMonitors",ntServices);
                
              }
            // show file monitors
            boolean fileFolderExists = FileMonitorDBUtil.getInstance().isFileMonitorConfigured(moid);
            if(fileFolderExists){
                Map fileMap = FileMonitorDBUtil.getInstance().showFileMonitorsInSnapshot(moid,statsTableName,APIUtil.getInstance().getUserName());
                List fileMonitors = new ArrayList();
                Map temp = null;
                int clr = 0;
                int down = 0;
                int status = 2;
                // Status 5 counts as clear and every other status counts as down. A missing or
                // non-numeric status makes parseInt throw, which fails the whole request. Example:
                // statuses 5, 1, 5 give total 3, down 1 and the down icon.
                for(Iterator itr=fileMap.keySet().iterator();itr.hasNext();){
                    temp = (Map)fileMap.get(itr.next());
                    fileMonitors.add(temp);
                    status = Integer.parseInt((String)temp.get("status"));
                    if(status == 5){
                        clr ++;
                    }
                    else{
                        down ++;
                    }
                }
                int total = down + clr;
                Map fileMon = new HashMap();
                fileMon.put("monitors", fileMonitors);
                fileMon.put("total", total);
                fileMon.put("down", down);
                if(down == 0){
                    fileMon.put("statusIcon", this.util.statusClearIcon);
                }
                else{
                    fileMon.put("statusIcon", this.util.statusDownIcon);
                }
                monitorsMap.put("fileMonitors",fileMon);
    //show folder monitors
            	if (!isAgentDevice) {
	                Map folderMap = FileMonitorDBUtil.getInstance().showFolderMonitorsInSnapshot(moid,statsTableName,APIUtil.getInstance().getUserName());
	                List folderMonitors = new ArrayList();
	                temp = null;
	                clr = 0;
	                down = 0;
	                status = 2;
	                for(Iterator itr=folderMap.keySet().iterator();itr.hasNext();){
	                    temp = (Map)folderMap.get(itr.next());
	                    folderMonitors.add(temp);
	                    status = Integer.parseInt((String)temp.get("status"));
	                    if(status == 5){
	                        clr ++;
	                    }
	                    else{
	                        down ++;
	                    }
	                }
	                total = down + clr;
	                Map folderMon = new HashMap();
	                folderMon.put("monitors", folderMonitors);
	                folderMon.put("total", total);
	                folderMon.put("down", down);
	                if(down == 0){
	                    folderMon.put("statusIcon", this.util.statusClearIcon);
	                }
	                else{
	                    folderMon.put("statusIcon", this.util.statusDownIcon);
	                }
	                monitorsMap.put("folderMonitors",folderMon);
            	}
            }
            else{
                // When nothing is configured, Microsoft, Hyper-V and WMI devices still get empty
                // file and folder groups with zero counts and the clear icon. One map instance is
                // stored under both keys.
                if(vendorName != null && (vendorName.toLowerCase().indexOf("microsoft") != -1 || HyperVUtil.isHyperV(obj) || protocol.equalsIgnoreCase("WMI"))){
                	Map temp = new HashMap();
                	temp.put("monitors", new ArrayList());
                	temp.put("total", 0);
                	temp.put("down", 0);
                	temp.put("statusIcon", this.util.statusClearIcon);
                	monitorsMap.put("fileMonitors",temp);
               		if (!isAgentDevice){
               			monitorsMap.put("folderMonitors",temp);
               		}
                }
            }      
        }
        
        String parentCategory = com.adventnet.me.opmanager.server.category.CategoryHandler.getInstance().getParentCategory(category);
        // A category counts for process monitors if its parent is Server, DomainController or
        // Desktop, compared without case.
        boolean doesParentCatProcess = "Server".equalsIgnoreCase(parentCategory) || "DomainController".equalsIgnoreCase(parentCategory) || "Desktop".equalsIgnoreCase(parentCategory);
        boolean processMonitorsConfigured = ProcessMonitorDBUtil.getInstance().isProcessConfigured(moid);
        // Configured processes are counted the same way as file monitors: status 5 is clear and
        // anything else is down. Without configured processes, only the listed categories, their
        // children and virtual servers get an empty group.
        if(processMonitorsConfigured){
            // show process monitors for intended categories
        	List procListArr = ProcessMonitorDBUtil.getInstance().getProcesses(moid);
            int clr = 0;
            int down = 0;
            Properties pr = null;
            int status = 2;
            for(Iterator<Properties> itr=procListArr.iterator();itr.hasNext();){
                pr = itr.next();
                status = Integer.parseInt(pr.getProperty("status"));
                if(status == 5){
                    clr ++;
                }
                else{
                    down ++;
                }
            }
            Map procMon = new HashMap();
            procMon.put("monitors",procListArr);
            procMon.put("total", down + clr);
            procMon.put("down", down);
            if(down == 0){
                procMon.put("statusIcon", this.util.statusClearIcon);
            }
            else{
                procMon.put("statusIcon", this.util.statusDownIcon);
            }
            monitorsMap.put("processMonitors",procMon);
        }
        else if(category!=null && ("Server".equalsIgnoreCase(category) || "DomainController".equalsIgnoreCase(category) || "Desktop".equalsIgnoreCase(category) || doesParentCatProcess || VirtualizationUtil.isVirtualServer(obj))){
            Map temp = new HashMap();
        	temp.put("monitors", new ArrayList());
        	temp.put("total", 0);
        	temp.put("down", 0);
        	temp.put("statusIcon", this.util.statusClearIcon);
        	monitorsMap.put("processMonitors",temp);
        }

        if (!isAgentDevice) {
	        // show script monitors
	        Map scriptMap = dbUtil.getDeviceSnapshotScriptDetails(nameOfTheMO,probeId);
	        monitorsMap.put("scriptMonitors",scriptMap);
        }

		// A version of -1 means no Exchange version is stored for the device, so the Exchange
		// groups are left out. Standard edition leaves out Exchange, AD and MSSQL whatever the
		// data says.
		int xchgVersion = OpManagerDBUtil.getInstance().getExchangeVersionFromDB(nameOfTheMO);
		if(!NmsUtil.isOPMStandardEdition && xchgVersion!=-1){	
		    // Show Exchange Monitors
			monitorsMap.put("exchangeMonitors", this.util.getDeviceExchangeDetails(nameOfTheMO, moid, statsTableName));   
			monitorsMap.put("exchangeServices",this.util.getExchangeServices(nameOfTheMO,xchgVersion));//No I18N      
		}
		// Show ActiveDirectory Monitors
		if(!NmsUtil.isOPMStandardEdition && "DomainController".equalsIgnoreCase(parentCategory)){//No I18N
		    monitorsMap.put("adMonitors",this.util.getDeviceADDetails(nameOfTheMO, statsTableName));   
		    monitorsMap.put("adServices",this.util.getADServices(nameOfTheMO));            
		}

        //mssql
        List instanceList =this.util.getMSSQLInstanceNames(nameOfTheMO);
	    String instanceName = null;
	    if(!NmsUtil.isOPMStandardEdition && !instanceList.isEmpty()){
            // The "DEFAULT" instance is preferred. Otherwise the first listed instance is shown,
            // and only that instance's services are fetched.
            if(instanceList.contains("DEFAULT")){
		    instanceName = "DEFAULT";
            }else{
		    instanceName = instanceList.get(0).toString();
            }
	        monitorsMap.put("selectedInstance",instanceName);
	        monitorsMap.put("instanceList",instanceList);
            List selectedInstanceList = new ArrayList();
            selectedInstanceList.add(instanceName);
            
	        monitorsMap.put("mssqlMonitors",this.util.getMSSQLInstanceDetails(nameOfTheMO,instanceName, statsTableName));   
            monitorsMap.put("mssqlServices",this.util.getMSSQLServices(nameOfTheMO,selectedInstanceList));     
        }

        if (!isAgentDevice) {
         // Show Server Service Monitors
            Map serverMon = this.util.getServiceStatus(servObjects, respTimes, nameOfTheMO);
            monitorsMap.put("serverMonitors",serverMon);	
        }
        // Show URL Monitors
        if (!isAgentDevice) {
            Map urlMonitors = this.util.getDeviceURLPropertiesForDevice(nameOfTheMO , request);
            List urlMonitorsToRet = new ArrayList();
            // Each URL entry is copied into a new Properties that holds only the listed keys, and
            // "url" repeats "completeURL". Properties rejects null values, so an entry missing any
            // of these keys makes setProperty throw NullPointerException.
            for (Iterator i = ((List)urlMonitors.get("monitors")).iterator(); i.hasNext();) {
                Properties urlProps = (Properties)i.next();
                Properties urlPropsToRet = new Properties();
                urlPropsToRet.setProperty("name",urlProps.getProperty("name"));
                urlPropsToRet.setProperty("deviceName",urlProps.getProperty("deviceName"));
                urlPropsToRet.setProperty("urlName",urlProps.getProperty("urlName"));
                urlPropsToRet.setProperty("compactURL",urlProps.getProperty("compactURL"));
                urlPropsToRet.setProperty("completeURL",urlProps.getProperty("completeURL"));
                urlPropsToRet.setProperty("url",urlProps.getProperty("completeURL"));
                urlPropsToRet.setProperty("RESPONSETIME",urlProps.getProperty("RESPONSETIME"));
                urlPropsToRet.setProperty("availPercentage",urlProps.getProperty("availPercentage"));
		urlPropsToRet.setProperty("statusNum",urlProps.getProperty("statusNum"));
		urlPropsToRet.setProperty("stringstatus",urlProps.getProperty("stringstatus"));				
                urlMonitorsToRet.add(urlPropsToRet);
            }
            // The copied list replaces the original list, and the other keys of urlMonitors are
            // kept as they are.
            urlMonitors.remove("monitors");
            urlMonitors.put("monitors", urlMonitorsToRet);
            monitorsMap.put("urlMonitors",urlMonitors);
        }

        //ACI
        if (!isAgentDevice && ACIUtil.getInstance().isSDNDT(obj.getType())) {
            Map faultMon = new HashMap();
            List faultMonitors = ACIUtil.getInstance().getACIFaults(nameOfTheMO, null);
            faultMon.put("monitors", faultMonitors);
            monitorsMap.put("faultMonitors", faultMon);        
        }
        // Agent devices always report DCM as enabled and hide the polling status column. Other
        // devices take both values from the watchdog settings.
        monitorsMap.put("isDCMEnabled", isAgentDevice?true:FailedPDUtil.isWatchDogEnabled());
        monitorsMap.put("showPollingStatusColumn", (isAgentDevice)?false:FailedPDConstants.showPollingStatusColumn);

        //setting the monitor details to the response
        params.resp.prop.put("deviceDetails", monitorsMap);
    	params.resp.deviceDetailsResponse(params, request,response);
    }

    /**
     * Returns the MSSQL monitors and services for one instance of a device, as plain JSON rather
     * than inside "deviceDetails". A null parameter gives 5003 and an empty one gives 5006. The
     * device is resolved and authorised before instanceName is checked.
     */
    public void getMSSQLInstanceMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String nameOfTheMO=request.getParameter("name");
        if(nameOfTheMO==null){
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if("".equals(nameOfTheMO))
        {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        OpManagerObject obj =util.getMO(nameOfTheMO);
        if(obj==null){
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if(this.util.getUserName()!=null && !dbUtil.isAuthorised(nameOfTheMO)){
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }

        String instanceName = request.getParameter("instanceName");
        if(instanceName==null){
            params.resp.prop.put("params", "instanceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if("".equals(instanceName))
        {
            params.resp.prop.put("params", "instanceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        long probeId = obj.getProbeID();
        String statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);

        Map mssqlMap = new HashMap();
        List instanceList = new ArrayList();
        instanceList.add(instanceName);
        mssqlMap.put("mssqlMonitors",this.util.getMSSQLInstanceDetails(nameOfTheMO,instanceName, statsTableName));   
        mssqlMap.put("mssqlServices",this.util.getMSSQLServices(nameOfTheMO,instanceList)); 


        // Unlike getDeviceAssociatedMonitors, the instance is used exactly as given and is not
        // checked against the device's instance list.
        params.resp.sendResponse(response,util.mapToJSON(mssqlMap));
    }

    /**
     * Lists the MSSQL module display names and all MSSQL graphs. It takes no request parameters
     * and does no device or authorisation check.
     */
    public void listMSSQLMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map mssqlMonitors = new HashMap();
        mssqlMonitors.put("MSSQLModuleDisplayNames",MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsProps());
        mssqlMonitors.put("MSSQLMonitors", CustomGraphInfoParser.getInstance().getAllGraphForMSSQL());
        params.resp.sendResponse(response, util.mapToJSON(mssqlMonitors));
    }

    /**
     * Returns the OID column of every PolledData row that matches both agent and name. Any
     * exception is printed and an empty list is returned. The statement and result set are closed
     * in finally, but the connection is not.
     */
    private List getOIDDataObject(String agentName,String name){
        PreparedStatement pollStatement = null;
        ResultSet pollResult = null;
        try{
            List<String> oid = new ArrayList();
            String pollQuery = "select * from PolledData where AGENT=? and NAME=?";//No I18N
            NmsUtil.relapi.getConnectionPool();
            pollStatement = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(pollQuery);
            pollStatement.setString(1,agentName);
            pollStatement.setString(2,name);
            pollResult =  APIDBUtil.getInstance().getResultSet(pollStatement);
            while(pollResult.next())
            {
                oid.add(pollResult.getString("OID"));//No I18N
            }
            return oid;
        }catch(Exception e ){
            e.printStackTrace();
        }
        finally{
            try{
                if(pollResult!=null) pollResult.close();
                if(pollStatement!=null) pollStatement.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return new ArrayList(0);
    }
    /**
     * Requires a "version" parameter: a missing or empty value gives 5006. A non-numeric value
     * makes parseInt throw, and that exception propagates to the caller.
     */
    public void listExchangeMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map toRet = new HashMap();
        int excVersion = 0;
        if(request.getParameter("version")!=null && !"".equals(request.getParameter("version"))){
	        excVersion = Integer.parseInt(request.getParameter("version"));
	        Map exchangeGraphs =  com.adventnet.me.opmanager.server.util.GraphInfoDBUtil.getInstance().getAllGraphForExchange(excVersion);	        
	        Object[] graphObjInfo = null;
	        Map moduleDispNames = null;
	        Map modulesInfo = com.adventnet.me.opmanager.xchg.XchgUtil.getInstance().getXchgModulesDetails(excVersion);
	        graphObjInfo = (Object[])(Object[]) modulesInfo.get("modulesInfo");
	        moduleDispNames = (Map)modulesInfo.get("modulesDispInfo");
	        Map newExchangeGraph = new HashMap();
	        // Keeps only graphs whose key has a module display name for this version, so graphs of
	        // modules the version lacks are dropped.
	        for (Iterator iterator = exchangeGraphs.entrySet().iterator(); iterator.hasNext();) {
	            Map.Entry mapEntry = (Map.Entry)iterator.next();
	            String key = (String)mapEntry.getKey();
	            if(moduleDispNames.get(key) != null) {
	                newExchangeGraph.put(key, mapEntry.getValue());
	            }
	        }
	        List xchgVersionList = XchgUtil.getInstance().getXchgVersions();
	        JSONObject json = new JSONObject();
	        // Labels every known Exchange version from the resource key "exchange.<version>",
	        // whatever version was requested.
	        for(int i=0;i<xchgVersionList.size();i++){
	            json.put(xchgVersionList.get(i).toString(), NmsUtil.GetString("exchange."+xchgVersionList.get(i)));            
	        }
	        toRet.put("ExchangeVersionList", json);
	        toRet.put("ExchangeVersion", String.valueOf(excVersion));
	        toRet.put("ExchangeModuleDisplayNames",moduleDispNames);
	        toRet.put("ExchangeGraphInfo", newExchangeGraph);
        }
		else{
			params.resp.prop.put("params", "version");
        	params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
		}
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    /**
     * Lists the AD module display names and all AD graphs. It takes no parameters and does no
     * authorisation check.
     */
    public void listADMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map toRet = new HashMap();
        toRet.put("ADModuleDisplayNames",ExchangeMonitoringUtil.getADModulesAndDispNamesAsProps());
        Map adGraphs =  com.adventnet.me.opmanager.server.util.CustomGraphInfoParser.getInstance().getAllGraphForAD();
        toRet.put("ADGraphInfo",adGraphs);                
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }  
}
