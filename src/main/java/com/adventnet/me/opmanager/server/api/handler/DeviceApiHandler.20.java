package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.SnapshotDetails;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler {

    public void getInterfaceSummary(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        String interfaceName = request.getParameter("interfaceName");
        TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject mo = api.getByName(interfaceName);
        if(mo == null){
            params.resp.prop.put("param", "interfaceName");
            params.resp.sendResponse(response, getResponseData(params.resp,5009));
            return;
        }

        Properties info = new Properties();
        String deviceName = util.getDeviceAndPopulateInfo(mo, info);

        OpManagerObject deviceObj = null;
        if(deviceName != null){
            deviceObj = (OpManagerObject) api.getByName(deviceName);
        }
        if(deviceName == null || deviceObj == null){
            params.resp.prop.put("param", "interfaceName");
            params.resp.sendResponse(response, getResponseData(params.resp,5009));
            return;
        }

        if(util.getUserName() != null && !dbUtil.isAuthorised(deviceName)){
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }

        if(mo instanceof SnmpInterface){
            Properties prop = mo.getProperties();
            String traffic = prop.getProperty("hcTraffic");
            boolean trafficCounter = Boolean.valueOf(traffic);
            if(trafficCounter){
                info.setProperty("trafficCounter","64 bit");
            }else{
                info.setProperty("trafficCounter","32 bit");
            }

            info.setProperty("transBandwidth", info.getProperty("ifSpeedOut"));
            info.setProperty("recBandwidth", info.getProperty("ifSpeedIn"));
            info.setProperty("isSubInterface",prop.getProperty("isSubInterface"));
            info.setProperty("pollInterval",prop.getProperty("pollInterval"));

        }

        info.setProperty("name", deviceName);
        info.setProperty("category", deviceObj.getCategory());
        info.setProperty("displayName", deviceObj.getDisplayName());
        info.setProperty("managed",deviceObj.getManaged()+"");
        String instance = null;
        instance = info.getProperty("instance");
        String category = deviceObj.getCategory();
        String managed = "";
        if(NmsUtil.isMSPCentral){
            long probeId = mo.getProbeID();
            long customerID = mo.getSiteID();
            info.setProperty("customerID", customerID + "");
            info.setProperty("regionID", probeId + "");
        }

        if (category.equalsIgnoreCase("Router") || category.equalsIgnoreCase("Switch") || (category.equalsIgnoreCase("Firewall") && deviceObj.getType().toLowerCase().indexOf("asa") != -1)) { // for routers, switches and ASA firewalls only
            Properties myProp = deviceObj.getProperties();
            String IP = myProp.getProperty("ipAddress");
            String rName = deviceObj.getDisplayName();
            boolean buse = true;
            String bValue = OpManagerUtil.getInstance().getUIProps().getProperty("_netflow_enabled", "false");
            if(buse) {
                LinkedList whereCri = new LinkedList();
                whereCri.add(IP);
		whereCri.add(Long.parseLong(info.getProperty("instance")));
                String nfaId = DBQueryUtil.getInstance().executeQueryForSingleValue("select INTERFACE_ID from NetFlow_Interface where ROUTER_ID="+
                        		"(select ROUTER_ID from NetFlow_Router where ROUTER_IP= ? ) and INTERFACE_INDEX= ?",whereCri);
                nfaId = (nfaId == null) ? "" : nfaId;
                info.setProperty("NFA_ID", nfaId);
                info.setProperty("isAddedToNFA", "".equals(nfaId) ? "false" : "true");
            }
            managed = info.getProperty("intfmanaged");
        } else {
            managed = info.getProperty("managed");
        }
	Properties availData = AvailRepGenerator.getInstance().getAvailData(mo.getMoID(), null);
	info.put("availability", availData);
	info.putAll(OpmStatusPollDAO.getInstance().getStatusPollProps((SnmpInterface)mo));
        if(request.getParameter("snapType") != null){
            String snapType = request.getParameter("snapType");

            String snapshotName ="";
            if(snapType.equals("MonitoringInterface")){
                snapshotName ="OPMInterface";
                if(info.get("isAddedToNFA") != null && info.get("isAddedToNFA").equals("true")){
                    snapshotName ="OPMInterface_NFA";
                }
            }
            JSONObject snapDetails = SnapshotDetails.getSnapDetailsList(snapshotName);
            if(snapshotName.equals("OPMInterface_NFA")) {
                try {
                    Long intfID = Long.parseLong(info.getProperty("NFA_ID", "-1"));
                    if(!NetFlowUtil.getInstance().isSFlowDevice(intfID)) {
                        snapDetails = NetFlowExtendedUtil.getInstance().nfa_removeSnapWidgetParameter(snapDetails, "opm.interface.traffic", "isCounterTraffic");
                    }
                } catch(Exception ie) {}
            }
            info.put("snapDetails",snapDetails);
        }

        List graphData = dbUtil.getAvailGraphDataForDevice(interfaceName);
        info.put("availabilityTimeLine", graphData);
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "getInterfaceSummary response for " +interfaceName+" :" +info);

        params.resp.sendResponse(response, util.mapToJSON(info));

    }

    public void updateDeviceStatus(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if(nameOfTheMO.trim().equals("")){
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        nameOfTheMO = URLDecoder.decode(nameOfTheMO,"UTF-8");
        String type = request.getParameter("type");
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        if(isCustomer) {
            if (type != null && "URL".equals(type)) {
                if (!APIDBUtil.getInstance().isAuthorisedURL(nameOfTheMO)) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.noprivilege")));
                    return;
                }
            }
            if (!APIDBUtil.getInstance().isAuthorised(nameOfTheMO)) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.noprivilege")));
                return;
            }
        }

        if(nameOfTheMO != null && !nameOfTheMO.trim().equals("")){
            List obj = MODBUtil.getInstance().getMoNames(Arrays.asList(nameOfTheMO));
            if(obj.isEmpty()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"),nameOfTheMO)));
                return;
            }
        }

        ManagedObject mObj;
        if(type != null && "URL".equals(type)){
            UrlObject uobj = util.getURLObject(nameOfTheMO);
            if(uobj == null){
                params.resp.prop.put("param", "name");
                params.resp.sendResponse(response, getResponseData(params.resp,5009));
                return;
            }else if(uobj.getParentKey() != null && util.isAgentMonitoredDevice(uobj.getParentKey())){
                    params.resp.sendResponse(response, getResponseData(params.resp, 5283));
                    return;
            }
        } else{
            mObj = util.getMO(nameOfTheMO);
        }

        boolean status = util.UpdateStatus(nameOfTheMO);
        if(status){
            if(nameOfTheMO != null && util.isAgentMonitoredDevice(nameOfTheMO) && util.isDeviceActive(nameOfTheMO)){
                AgentUtil.sendRequestToAgentDevice(nameOfTheMO);
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.devices.details.updatesuccess")));
        } else {
             params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.devices.details.unabletoupdate")+" "+nameOfTheMO));
        }
    }

    public void getInterfaceUtilization (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String interfaceList = request.getParameter("interfaceList");
        if(interfaceList == null || interfaceList.isEmpty()) {
            params.resp.prop.put("params", "interfaceList");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else {
            if (util.getUserName() != null && !APIDBUtil.getInstance().isAuthorisedInterfaces(interfaceList.split(","))) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return;
            }
            List moList = MODBUtil.getInstance().getMoNames(Arrays.asList(interfaceList.split(",")));
            if (moList.isEmpty()) {
                params.resp.prop.put("param", "interfaceList");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            Map filters = new HashMap();
            filters.put("interfaceList", interfaceList);
            String period = request.getParameter("period");
            if (period != null) {
                filters.put("period", period);
            }
            Map map = dbUtil.getReportData(filters);
            params.resp.sendResponse(response, util.mapToJSON(map));
            return ;
        }
    }

    public void fetchDevicesList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String probeID = request.getParameter("probeID");
        String apiKey = request.getParameter("apiKey");
        Properties userDetailsForKey = util.getUserDetailsForKey(apiKey);
        String userName = userDetailsForKey.getProperty("USERNAME");

        String category = request.getParameter("category");
        Map filters = new HashMap();
        if ("true".equalsIgnoreCase(request.getParameter("interfaceDiscovery"))) {
            filters.put("snmpCriteria", true);
        }
        if(!ITOMAAAUtil.getSuperAdminUserName().equals(userName)){
            filters.put("userName", userName);
        }

        if (category != null && !"".equals(category)) {
            category = CategoryHandler.getInstance().getAvailCategories(category);
            if (category.length() == 0) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), request.getParameter("category"))));
                return;
            }
            filters.put("category", category);
        }
        String bview = request.getParameter("bview");
        if (bview != null && !bview.trim().equals("")) {
            List bviewObj = MODBUtil.getInstance().getMoNames(Arrays.asList(bview.split(",")));
            if (bviewObj.isEmpty()) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), bview)));
                return;
            }
            filters.put("bview", bviewObj);
        }
        String vtype = request.getParameter("vtype");
        if (vtype != null && !"".equals(vtype)) {
            filters.put("vtype", vtype);
        }

        String excludeWLC = request.getParameter("excludeWLC");
        if (excludeWLC != null && excludeWLC.equals("true")) {
            filters.put("excludeWLC", "true");
        }

        if (probeID != null && !"".equals(probeID)) {
            filters.put("probeID", new Long(probeID));
        }

	String excludeAgentDevice = request.getParameter("excludeAgentDevice");
	if (excludeAgentDevice != null && excludeAgentDevice.equals("true")) {
	    filters.put("excludeAgentDevice", "true");
	}

	String excludeIPMI = request.getParameter("excludeIPMI");
	if (excludeIPMI != null && excludeIPMI.equals("true")) {
	    filters.put("excludeIPMI", "true");
	}

        List deviceList = dbUtil.fetchDevicesList(filters);
        params.resp.sendResponse(response, util.listToJSON(deviceList));
    }

	public void fetchInterfacesList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    	String deviceList = request.getParameter("deviceList");

    	if (deviceList == null) {
    		params.resp.prop.put("param","deviceList");
    		params.resp.sendResponse(response, getResponseData(params.resp,5003));
    		return ;
    	}
        if ("".equals(deviceList.trim())) {
            params.resp.prop.put("param", "deviceList");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

    	String ipsla = request.getParameter("ipsla");
        String apiKey = request.getParameter("apiKey");
        Properties userDetailsForKey = util.getUserDetailsForKey(apiKey);
        String userName = userDetailsForKey.getProperty("USERNAME");
        Map filters = new HashMap();
        if(!ITOMAAAUtil.getSuperAdminUserName().equals(userName)){
            filters.put("userName", userName);
        }
        List<String> devices = new ArrayList<String>(Arrays.asList(deviceList.split(",")));
        filters.put("deviceList", devices);
    	List interfaceList = dbUtil.fetchInterfacesList(filters);

    	if (ipsla != null && "true".equalsIgnoreCase(ipsla)) {

    		Map toRet = new HashMap();
    		Properties requestProps = new Properties();
            String source = request.getParameter("source");
            if (source == null) {
        		params.resp.prop.put("param","source");
        		params.resp.sendResponse(response, getResponseData(params.resp,5003));
        		return ;
            } else if ("".equals(source.trim())) {
        		params.resp.prop.put("param","source");
        		params.resp.sendResponse(response, getResponseData(params.resp,5009));
        		return ;
            }

            String target = request.getParameter("target");
            if (target == null) {
        		params.resp.prop.put("param","target");
        		params.resp.sendResponse(response, getResponseData(params.resp,5003));
        		return ;
            } else if ("".equals(target.trim())) {
        		params.resp.prop.put("param","target");
        		params.resp.sendResponse(response, getResponseData(params.resp,5009));
        		return ;
            }

            requestProps.put("source", source);
            requestProps.put("target", target);
            requestProps.put("modifyFlag", "true");
            Properties props = RequestDispatcher.getInstance().getResultForRequest(requestProps, 238, 0);
            if (props.get("IpSlaMonitors") != null) {
            	toRet.put("IpSlaMonitors", props.get("IpSlaMonitors"));
            } else {
            	Properties failProps = new Properties();
            	failProps.put("Message", NmsUtil.GetString("webclient.common.nodata"));
            	toRet.put("IpSlaMonitors", failProps);
            }

            toRet.put("interfaceList", interfaceList);
            params.resp.sendResponse(response, util.mapToJSON(toRet));
            return ;
    	}

        params.resp.sendResponse(response, util.listToJSON(interfaceList));
    }




	public void fetchMonitorsList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    	String deviceList = request.getParameter("deviceList");

    	if (deviceList == null) {
    		params.resp.prop.put("param","deviceList");
    		params.resp.sendResponse(response, getResponseData(params.resp,5003));
    		return ;
    	}

        if ("".equals(deviceList.trim())) {
            params.resp.prop.put("param", "deviceList");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        List monitorsList = new ArrayList();
        Properties prop = new Properties();
        prop.put("policyName", "DevicesAvailability");
        prop.put("monitorName", NmsUtil.GetString("Devices Availability"));
        monitorsList.add(prop);
        prop = new Properties();
        prop.put("policyName", "Packet_Loss");
        prop.put("monitorName", NmsUtil.GetString("PacketLoss"));
        monitorsList.add(prop);
        prop = new Properties();
        prop.put("policyName", "ResponseTime");
        prop.put("monitorName", NmsUtil.GetString("ResponseTime"));
        monitorsList.add(prop);
        List monitorList = dbUtil.fetchMonitorsList(deviceList);
        monitorsList.addAll(monitorList);
        ProcessMonitorUtil.getInstance().getMonitorsList(deviceList.split(","), monitorsList);
        params.resp.sendResponse(response, util.listToJSON(monitorsList));
    }

	public void getProbeURL(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

    	Map toRet = DistributedNocUtil.getInstance().getProbeURLDetails(request);

    	if (!toRet.isEmpty()) {
    		params.resp.sendResponse(response, util.mapToJSON(toRet));
    		return ;
    	}

        params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.ams.errormsg")));
    }

    public void getVirtualNonIPEntityAssociatedMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
        ManagedObject obj = tApi.getByName(nameOfTheMO);
        if(obj == null){
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp,5009));
            return;
        }
        Boolean isAuthorised = Boolean.FALSE;
        Long moid = VMwareDBUtil.getInstance().getMoidIFDatastore(nameOfTheMO);
        if(moid != null){
            String name = VMwareUtil.getInstance().getVcNameForDsMoid(moid);
            isAuthorised = dbUtil.isAuthorised(name);
        }
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        if(isCustomer && !isAuthorised){
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        String statsTableName = ReportUtil.getInstance().getTodayRawTableName(obj.getProbeID());
        Map monitorsMap = new LinkedHashMap();
        monitorsMap.put("performanceMonitors", util.getDevicePerformanceMonitors(nameOfTheMO, statsTableName));
        monitorsMap.put("isDCMEnabled", FailedPDUtil.isWatchDogEnabled());
        monitorsMap.put("showPollingStatusColumn", FailedPDConstants.showPollingStatusColumn);
        params.resp.prop.put("deviceDetails", monitorsMap);
        params.resp.deviceDetailsResponse(params, request, response);
    }
}
