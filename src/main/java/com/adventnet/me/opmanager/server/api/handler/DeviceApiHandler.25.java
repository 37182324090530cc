package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.WindowsMgmtUtil;
import com.adventnet.me.opmanager.server.widgets.SnapshotDetails;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.vlan.db.VlanObjectPersistence;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opstor.common.SANLogger;
import com.me.opstor.utils.SANUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

// Handlers that answer device, interface, and VLAN API requests by gathering monitor data and writing responses.
public class DeviceApiHandler extends DefaultAPIHandler {

    private static SANLogger out = new SANLogger(DeviceApiHandler.class.getName());

   /* Method for getting the Associate Monitor details
    *
    */

    public void getAssociatedMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Vector servObjects = new Vector();
        Properties respTimes = null;
        String statsTableName = null;
        String category = null;

        String nameOfTheMO=request.getParameter("name");// get Mo Name to for checking its ID
        OpManagerObject obj=this.util.getMO(nameOfTheMO);// To get ID for Mo Name
        if(obj == null){
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if(this.util.getUserName() != null && !dbUtil.isAuthorised(nameOfTheMO)){
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }

        long probeId=obj.getProbeID();// Get  ProbeID
        long moid=obj.getMoID();//Get Mo ID

        category = obj.getCategory();
        //FOR GETTING THE STATS DATA TABLE NAME -> GET TODAY'S RAW STATS TABLE USING REPORT UTIL

        statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);

        servObjects = OpManagerServerUtil.getDiscoveredServiceObjects(nameOfTheMO);
        respTimes = ServiceResponseTime.getResponseTimes(nameOfTheMO, OpManagerServerUtil.getDiscoveredServices(nameOfTheMO, servObjects), statsTableName); // Query to get last polled value for service & response time

        /*
        *DB call for getting Performance Monitors
        * */
        Map monitorsMap = new LinkedHashMap();

        Map perfMonitors= this.util.getPerformanceMonitors(nameOfTheMO,statsTableName);
        monitorsMap.put("performanceMonitors", perfMonitors);


        if(SANUtil.storageTypes.contains(category)){ //No I18N
            String agentName = nameOfTheMO;

            String statsName = null;
            String statsDataTableName = "STATSDATA%"; //No I18N
            String tableName = "PolledData";      //No I18N
            ResultSet rs = null;
            PreparedStatement ps = null;
            String statsTableNameWithDate = null;
            statsTableName = null;
            SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
            selectQuery.addSelectColumn(new Column(tableName, "STATSDATATABLENAME"));
            Criteria criteria = new Criteria(new Column(tableName, " AGENT"), agentName, 0);  //No I18N
            if (statsName != null) {
                criteria = criteria.and(new Column(tableName, "NAME"), statsName, 0);  //No I18N
            }
            selectQuery.setCriteria(criteria);
            try {
                ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT STATSDATATABLENAME FROM PolledData WHERE AGENT = ?");  //No I18N
                ps.setString(1, agentName);
                rs = ps.executeQuery();
                while(rs.next()) {
                    statsDataTableName = (rs.getString("STATSDATATABLENAME") != null ? rs.getString("STATSDATATABLENAME").toString() : null);
                }
                statsDataTableName = statsDataTableName.replace("%", "").trim();
                Calendar todayInstance = Calendar.getInstance();
                int year = todayInstance.get(Calendar.YEAR);
                int month = todayInstance.get(Calendar.MONTH) + 1;
                int day = todayInstance.get(Calendar.DATE);
                statsTableNameWithDate = statsDataTableName + month + "_" + day + "_" + year;
                statsTableName = statsTableNameWithDate;
            } catch (SQLException e) {
                out.warning("DeviceApiHandler.getStatsDataTableName] Excpetion while retrieving the Stats table name from the polled data table :: Message :" + e.getMessage()); //No I18N
                out.throwing(e);
            } catch(Exception e) {
                out.throwing(e);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        out.warning("DeviceApiHandler.getStatsDataTableName] Exception while closing the data set.."); //No I18N
                        out.throwing(e);
                    }
                }

                if (ps != null) {
                    try {
                        ps.close();
                    } catch (Exception ee) {

                    }
                }
            }

            perfMonitors= this.util.getPerformanceMonitors(nameOfTheMO,statsTableName);
            monitorsMap.put("performanceMonitors", perfMonitors);

            // Storage devices respond with performance monitors only.
            params.resp.prop.put("deviceDetails", monitorsMap);
            params.resp.deviceDetailsResponse(params,request,response);
            return;
        }


        //---------------------------------------------------------------------------------------------------------------------------------
       // When WMI is enabled, check whether file/folder and process monitors has been configured
        // If yes get the details.
       // ---------------------------------------------------------------------------------------------------------------------------------
        boolean fileFolderExists = false;
        boolean processMonitorsConfigured = false;
        if(WindowsMgmtUtil.doesOpMSupportWinMgmt()) { //Check whether win mgmt config files exists
            /* NT Services to be displayed only to Windows or Hyper-V Device */
            String type = obj.getType();
            if( type != null && ( (type.toLowerCase().indexOf("win")!=-1) || HyperVUtil.isHyperV(obj) ) ) {
                Map ntServices= this.util.fetchNTServiceDetails(nameOfTheMO);
                monitorsMap.put("ntServiceMonitors", ntServices);
            }

            fileFolderExists = FileMonitorDBUtil.getInstance().isFileMonitorConfigured(moid);

            if(fileFolderExists) {

                int clr=0,down=0;

                 /** Getting file monitor details and populating in a map.
                  *
                  */

                Map fileMap =FileMonitorDBUtil .getInstance().showFileMonitorsInSnapshot(moid, statsTableName, APIUtil.getInstance().getUserName());
                List fileMonitors=new ArrayList();
                clr=0;down=0;
                for(Iterator itr = fileMap.keySet().iterator(); itr.hasNext();){

                    Map temp = (Map)fileMap.get(itr.next());

                    fileMonitors.add(temp);

                    int status = Integer.parseInt((String)temp.get("status"));

                    if (status == 5) {
                        clr++;
                    }
                    else {
                        down++;
                    }
                }

                int total=down + clr;
                Map fileMon = new HashMap();

                fileMon.put("monitors", (List) fileMonitors);
                fileMon.put("total", total);
                fileMon.put("down", down);

                monitorsMap.put("fileMonitors", fileMon);
          

                 /** Getting folder monitor details and populating in a map.
                  *
                  */

                Map folderMap = FileMonitorDBUtil .getInstance().showFolderMonitorsInSnapshot(moid, statsTableName, APIUtil.getInstance().getUserName());
                List folderMonitors=new ArrayList();
                clr=0;down=0;
                for(Iterator itr = folderMap.keySet().iterator(); itr.hasNext();){

                    Map temp = (Map)folderMap.get(itr.next());

                    folderMonitors.add(temp);
                    int status = Integer.parseInt((String)temp.get("status"));

                    if (status == 5) {
                        clr++;
                    }
                    else {
                        down++;
                    }
                }


                 total=down + clr;

                Map folderMon = new HashMap();

                folderMon.put("monitors", (List) folderMonitors);
                folderMon.put("total", total);
                folderMon.put("down", down);

                monitorsMap.put("folderMonitors", folderMon);
          

            } else {
                if( type != null && ( (type.toLowerCase().indexOf("win")!=-1) || HyperVUtil.isHyperV(obj) ) ) {
                        Map temp = new HashMap();

                        temp.put("monitors", (List) new ArrayList());
                        temp.put("total", 0);
                        temp.put("down", 0);

                        monitorsMap.put("fileMonitors", temp);
                    

                        monitorsMap.put("folderMonitors", temp);
                   
                }
            }

        }

        /** Getting process monitor details and populating in a map.
         */        
        processMonitorsConfigured = ProcessMonitorDBUtil.getInstance().isProcessConfigured(moid);

        if(processMonitorsConfigured) {
            List procListArr= ProcessMonitorDBUtil.getInstance().getProcesses(moid);
            int clr=0,down=0;

            for(Iterator itr = procListArr.iterator(); itr.hasNext();){

                Properties pr = (Properties)itr.next();
                int status = Integer.parseInt(pr.getProperty("status"));

                if (status == 5) {
                    clr++;
                } else {
                    down++;
                }
            }

            Map procMon = new HashMap();

            procMon.put("monitors", (List) procListArr);
            procMon.put("total", down+clr);
            procMon.put("down", down);

            monitorsMap.put("processMonitors", procMon);
           

        } else {    // return empty object for servers, desktops and virtual servers without process monitors
            if((category != null) && ("Server".equalsIgnoreCase(category) || "DomainController".equalsIgnoreCase(category) || "Desktop".equalsIgnoreCase(category)  || VirtualizationUtil.isVirtualServer(obj)) ) {
                  Map temp = new HashMap();

                  temp.put("monitors", (List) new ArrayList());
                  temp.put("total", 0);
                  temp.put("down", 0);

                  monitorsMap.put("processMonitors", temp);
            }
        }


        /** Getting script monitor details and populating in a map.
         */
        Map scriptMap = dbUtil.getSnapshotScriptDetails(nameOfTheMO);

        monitorsMap.put("scriptMonitors", scriptMap);
        

        /**Getting event log monitor details and populating in a map.
         */
        Map eventLogMap = dbUtil.getEventLogMonitorDetails(nameOfTheMO);

        monitorsMap.put("eventlogMonitors", eventLogMap);
       

        /** Getting service monitor details and populating in a map.
         *         
         */

        Map serverMon = APIUtil.getDeviceServiceStatus(servObjects,respTimes);

        monitorsMap.put("serverMonitors", serverMon);
        

        Map urlMonitors = this.util.getURLPropertiesForDevice(nameOfTheMO, request);
        monitorsMap.put("urlMonitors", urlMonitors);

        params.resp.prop.put("deviceDetails", monitorsMap);

        params.resp.deviceDetailsResponse(params,request,response);
    }

    public void listInterfaces(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map ifList = null;

        String apiKey = request.getParameter("apiKey");
        JSONArray rulesList = new JSONArray();
        String[] reqParamsVal = request.getParameterValues("filters");

        if(request.getParameter("type") != null){  //No I18N
            Criteria cri = new Criteria(new Column("InterfaceDefinitionTemplate", "NAME"), request.getParameter("type").split(","), 8);  //No I18N
            DataObject dobj = DataAccess.get("InterfaceDefinitionTemplate",cri);
            if(dobj.getRow("InterfaceDefinitionTemplate") == null){
                params.resp.prop.put("params", "type");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
        }

        if(reqParamsVal != null){
            try{
                JSONObject obj = new JSONObject(reqParamsVal[0]);
                rulesList = obj.getJSONArray("rules");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        Properties userDetailsForKey = this.util.getUserDetailsForKey(apiKey);
        Map<String, String> filters = new HashMap<String, String>();
        filters.put("userName",  userDetailsForKey.getProperty("USERNAME"));
        ifList = dbUtil.getInterfacesList(request, rulesList);
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"DeviceApiHandler :: listInterfaces : ifList : "+ifList);
        params.resp.prop.put("interfaceList", ifList);
        params.resp.listInterfaceResponse(params,request,response);
    }

    public void getInterfaces(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("name");
        Map toRet = new HashMap();
        if(deviceName != null){
            OpManagerObject obj = this.util.getMO(deviceName);
            if(obj == null){
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"getInterfaces :: OpManagerObject is null for "+deviceName);
                params.resp.prop.put("param", "name");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            if(this.util.getUserName() != null && !dbUtil.isAuthorised(deviceName)){
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"getInterfaces :: NOT AUTHORISED for "+deviceName);
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return;
            }
            IntfTemplatesDBUtil.getInstance().getInterfaceData(obj, toRet);
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"API RESPONSE FOR getInterfaces for device "+deviceName+" : "+toRet);
            toRet.put("showPollingStatusColumn", FailedPDUtil.isWatchDogEnabled()?true:FailedPDConstants.showPollingStatusColumn);
            params.resp.prop.put("interfaceList", toRet);
            params.resp.listInterfaceResponse(params,request,response);
        }else{
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"getInterfaces :: DEVICE NAME IS NULL");
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }
    }

    public void getInterfaceTypes(APIRequestParams params, HttpServletRequest request,  HttpServletResponse response) throws Exception{
        params.resp.sendResponse(response, this.util.listToJSON(TopoDBUtil.getInstance().execAndGetDBProps("Select TYPEID,NAME from InterfaceDefinitionTemplate", null, null)));
    }

     /*
     * Get the list of VLAN available for the specified switch
     * @params : apikey and switch name is mandatory
     */
    public void getDeviceVlans(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String switchName = request.getParameter("deviceName");
        if(switchName == null || switchName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if(this.util.getUserName() != null && !dbUtil.isAuthorised(switchName)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }

        List vlanList = VlanObjectPersistence.PERSISTENCE.getDeviceVlanInfo(switchName, null);
        if(vlanList.isEmpty()) {
             params.resp.sendResponse(response, params.resp.generateResponse("webclient.vlan.notfound"));
             return;
        }
        params.resp.sendResponse(response, this.util.listToJSON(vlanList));
    }

    /*
     * Get the VLAN details for the specified VLAN name
     * @params : apikey and  vlanName are mandatory
     */
    public void getVlanInfo(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
         String vlanName = request.getParameter("vlanName");
         if(vlanName == null || vlanName.isEmpty()) {
            params.resp.prop.put("params", "vlanName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

         List vlanList = VlanObjectPersistence.PERSISTENCE.geVlanInfoDetails(vlanName);
         if(vlanList.isEmpty()) {
             params.resp.sendResponse(response, params.resp.generateResponse("webclient.vlan.notfound"));
             return;
         }
         Map vLanDetails = new HashMap();
         if(!vlanList.isEmpty()) {
            vLanDetails.put("vLanInfo",vlanList.get(0));
         }
        vLanDetails.put("snapDetails",SnapshotDetails.getSnapDetailsList("OPMVLAN"));
        params.resp.sendResponse(response, this.util.mapToJSON(vLanDetails));
    }

    /*
     * Get the list of VLAN details for the specified user
     * @params : apikey is mandatory
     */
    public void getAllVlans(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        List vlanList = null;
        String userIDInSession = (String) request.getSession().getAttribute("userId");
        Long userID = (userIDInSession==null)?-1:Long.parseLong(userIDInSession) ;
        String customerID = request.getParameter("selCustomerID");

        if(UserUtil.getInstance().isCustomerLogin(userID)){
            String userName = (String)request.getSession().getAttribute("userName");
            vlanList = VlanObjectPersistence.PERSISTENCE.getAllVlans(userName, customerID);
        }else{
            vlanList = VlanObjectPersistence.PERSISTENCE.getAllVlans(customerID);
        }
        if(vlanList.isEmpty()) {
            params.resp.sendResponse(response, params.resp.generateResponse("webclient.vlan.notfound"));
            return;
        }
        params.resp.sendResponse(response, this.util.listToJSON(vlanList));
    }

    /*
    *Get the VLAN monitors for the specified VLAN name
    *@params : apikey and  vlanName are mandatory
    */
    public void getVlanMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String vlanName = request.getParameter("vlanName");
        if(vlanName == null || vlanName.isEmpty()) {
           params.resp.prop.put("params", "vlanName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
        }

        List vlanMonitors = VlanUtil.getInstance().getVlanMonitorProps(vlanName);
        params.resp.sendResponse(response, this.util.listToJSON(vlanMonitors));
    }
    /*
    *Get the graph data for the specified VLAN name
    *@params : apikey,vlanName,graphName are mandatory
    *period : custom needs startDate and endDate
    */
     public void getVlanGraphData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String vlanName = request.getParameter("vlanName");
        if(vlanName == null || vlanName.isEmpty()) {
           params.resp.prop.put("params", "vlanName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
        }
        String graphName = request.getParameter("graphName");
        if(graphName == null || graphName.isEmpty()) {
           params.resp.prop.put("params", "graphName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5003));
           return;
        }
        String period = request.getParameter("period");
        request.getParameter("instance");
        Date startDate = null;
        Date endDate = null;
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        if("custom".equalsIgnoreCase(period)){  //No I18N
            String []param = {"startDate","endDate"};
            List errList = this.util.getMissingParams(request,param);
            if(!errList.isEmpty()){
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            List emptyList = this.util.getEmptyParams(request,param);
            if(!emptyList.isEmpty()){
                params.resp.prop.put("params", util.getListAsString(emptyList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
            startDate = formatter.parse(request.getParameter("startDate"));  //No I18N
            endDate = formatter.parse(request.getParameter("endDate"));  //No I18N
        }
        Map data = VlanUtil.getInstance().getVlanGraphData(vlanName, graphName, period, startDate, endDate);
        params.resp.sendResponse(response, this.util.mapToJSON(data));
    }
}
