package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.server.util.ForecastTrendUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler
{
    /**
     * Returns list of graph names for a vmware non-ip entity
     */
    public void getVirtualNonIPEntityGraphNames(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
    	TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
		ManagedObject obj = tApi.getByName(nameOfTheMO);
		if(obj == null){
          params.resp.prop.put("param", "name");
          params.resp.sendResponse(response, getResponseData(params.resp, 5009));
          return;
       }
		Boolean isAuthorised = false;
		Long moid=VMwareDBUtil.getInstance().getMoidIFDatastore(nameOfTheMO);
		if(moid!=null)
		{
			String name=VMwareUtil.getInstance().getVcNameForDsMoid(moid);
			isAuthorised = dbUtil.isAuthorised(name);
		}
		
		Properties userProps = (Properties) APIThreadLocal.get();
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        if (isCustomer) {
            if (!isAuthorised) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return;
            }
        }
  
        List list = dbUtil.getGraphNames(nameOfTheMO);
        params.resp.prop.put("graphNames", list);
        params.resp.listGraphNamesResponse(params, request, response);
    }
    
    /**
     * Returns list of graph names for the given MO
     */
    public void getGraphNames(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        OpManagerObject obj = util.getMO(nameOfTheMO);
        if (obj == null) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (util.getUserName() != null && !dbUtil.isAuthorised(nameOfTheMO)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        List list = dbUtil.getGraphNames(nameOfTheMO);
        params.resp.prop.put("graphNames", list);
        params.resp.listGraphNamesResponse(params, request, response);
    }
    
    public void exportDeviceGraphs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	String nameOfTheMO = request.getParameter("deviceName");
    	if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
    	ManagedObject obj = null;
    	if(nameOfTheMO.indexOf("_datastore-") !=-1){
    		TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
    		obj = tApi.getByName(nameOfTheMO);
    	}else{
    		obj = util.getMO(nameOfTheMO);
    	}
    	  if (obj == null) {
              params.resp.prop.put("param", "name");
              params.resp.sendResponse(response, getResponseData(params.resp, 5009));
              return;
          }
    	if(nameOfTheMO.indexOf("_datastore-") !=-1){
    		Boolean isAuthorised = false;
    		Long moid=VMwareDBUtil.getInstance().getMoidIFDatastore(nameOfTheMO);
    		if(moid!=null)
    		{
    			String name=VMwareUtil.getInstance().getVcNameForDsMoid(moid);
    			isAuthorised = dbUtil.isAuthorised(name);
    		}
    		Properties userProps = (Properties) APIThreadLocal.get();
    		boolean isCustomer = (Boolean) userProps.get("isCustomer");
    		if (isCustomer && !isAuthorised) {
    			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
    			return;
    		}
    	}else if (util.getUserName() != null && !dbUtil.isAuthorised(nameOfTheMO)) {
    		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
    		return;
    	}
    	List<Properties> monitorsList =	dbUtil.getGraphNames(nameOfTheMO);
    	List<Map> graphsDataList = new ArrayList<>();
    	for(Properties monitorProps:monitorsList){
    		String policyName = monitorProps.getProperty("policyName");
    		String index = monitorProps.getProperty("name");
    		Map data = new HashMap();
            data.put("timeZone", System.getProperty("user.timezone"));
            data.put("format", ReportUtil.getInstance().getDefaultDateTimeformat().toPattern());
            data.put("RMName", policyName);
            if(policyName != null && policyName.indexOf("VMware-datastore") !=-1) {
                    Properties pollDataProps = dbUtil.getPollDataProps(index, nameOfTheMO, null, policyName,null);
                    data.putAll(dbUtil.getGraphData(nameOfTheMO, policyName, index, null, (String)pollDataProps.get("id"), null,null,null,(String)pollDataProps.get("oid"), true, true));
                    data.put("pollID", pollDataProps.get("id"));
                    graphsDataList.add(data);
            }else{
            	Properties pollDataProps = dbUtil.getPollDataProps(index, nameOfTheMO, null, policyName,null);
            	String id = (String)pollDataProps.get("id");
            	String oid = (String)pollDataProps.get("oid");
            	data.putAll(dbUtil.getGraphData(nameOfTheMO, policyName, index, null, id, null, null, null,oid, false,true));
            	graphsDataList.add(data);
            }
    	}
    	Map jsonMap = new HashMap(){{
    		put("DataArray",graphsDataList);
    	}};
    	String timeKey = null;
    	CustomReportParams cs = new CustomReportParams();
    	String deviceDisplayName = MODBUtil.getInstance().getDisplayName(nameOfTheMO);
    	cs.reportName= deviceDisplayName != null ? deviceDisplayName : nameOfTheMO;
    	cs.policyName="DeviceGraphsPolicyName";
    	cs.timeKey="Today";
    	cs.timeToDisplay="Today";
    	cs.inventorysnapType="MonitoringDevice";
    	cs.moduleTypeForExport="12";
    	try{
    		CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(APIUtil.getInstance().mapToJSONObject(jsonMap), null, cs), response,"Graphs Report");
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}	
    }
    
    /**
     * Returns graph data for the given MO
     */
    public void getGraphData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String nameOfTheMO = request.getParameter("name");
        String policyName = request.getParameter("policyName");
        String index = request.getParameter("index");
        String period = request.getParameter("period");
        String instance = request.getParameter("instance");
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Date startDate = null;
        Date endDate = null;
        String isHardwareGraph = request.getParameter("isHardwareGraph");
        String parameterName = request.getParameter("parameterName");
        boolean isHardware = "true".equals(isHardwareGraph);
        boolean withMMA = "true".equals(request.getParameter("withMMA")) ? true : false;
        Map data = new HashMap();

        Properties userProps = (Properties) APIThreadLocal.get();


        List<String> periodList = new ArrayList<String>(Arrays.asList("custom", "Today", "onehour", "twohours", "fourhours", "sixhours", "eighthours", "twelvehours", "twfourhours", "Last_7_Days", "WEEK",
"Last_30_Days", "MONTH", "Last_60_Days", "Last_90_Days", "Yesterday", "thisweek", "lastweek", "thismonth", "Last_Month"));

        String period1 = period;
	    if(period1 !=null && !periodList.contains(period1))
	    {
	    	params.resp.prop.put("param", "period");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
	    }

        if ("custom".equalsIgnoreCase(period)) {
            String[] param = { "startDate", "endDate" };
            List errList = util.getMissingParams(request, param);
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            List emptyList = util.getEmptyParams(request, param);
            if (!emptyList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(emptyList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
            startDate = formatter.parse(request.getParameter("startDate"));
            endDate = formatter.parse(request.getParameter("endDate"));
        }
        if (isHardware) {
            Properties hwProps = new Properties();
            hwProps.put("moName", nameOfTheMO);
            hwProps.put("parameterName", parameterName);
            hwProps.put("period", period);
            if ("custom".equalsIgnoreCase(period)) {
                hwProps.put("startDate", startDate);
                hwProps.put("endDate", endDate);
            }
            data.put("hardwareData", util.getHardwareSensorDetails(hwProps, false));
            params.resp.sendResponse(response, util.mapToJSON(data));
            return;
        }
        data.put("timeZone", System.getProperty("user.timezone"));
        data.put("format", ReportUtil.getInstance().getDefaultDateTimeformat().toPattern());
        data.put("RMName", policyName);
        if (index != null && ("packetLoss".equalsIgnoreCase(index) || "responseTime".equalsIgnoreCase(index) || "urlResponseTime".equalsIgnoreCase(index))) {
            boolean isValidMO = dbUtil.isValidMO(nameOfTheMO);
            if (!isValidMO) {
                params.resp.prop.put("param", "name");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            PollAPI pollApi = (PollAPI)NmsUtil.getAPI("PollAPI");
            String pollDataKey = "stat\t" + nameOfTheMO.toLowerCase().trim() + "\t2.2.1.16";
            String statusPollOID = "2.2.1.16";
            String pollid = null;
            String pdIndex = null;
            PolledData pd = pollApi.getPolledData(pollDataKey);
            if (pd != null) {
                policyName = pd.getPolicyName();
                pdIndex = pd.getName();
                pollid = String.valueOf(pd.getId());
                data = dbUtil.getGraphData(nameOfTheMO, policyName, pdIndex, period, pollid, index, startDate, endDate, statusPollOID, withMMA, true);
                data.put("showForecastIcon", false);
                params.resp.sendResponse(response, util.mapToJSON(data));
                return;
            }
        }
        if (policyName != null && policyName.indexOf("VMware-datastore") != -1) {
            boolean isValidMO = dbUtil.isValidMO(nameOfTheMO);
            if (!isValidMO) {
                params.resp.prop.put("param", "name");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            if (index == null) {
                params.resp.prop.put("param", "index");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            String moName = null;
            Properties pollDataProps = dbUtil.getPollDataProps(index, nameOfTheMO, moName, policyName,request.getParameter("instanceName"));
            data.putAll(dbUtil.getGraphData(nameOfTheMO, policyName, index, period, (String)pollDataProps.get("id"), instance, startDate, endDate, (String)pollDataProps.get("oid"),true,true));
            Map pdProps = ForecastTrendUtil.getInstance().getPDPropsForPerformanceMonitor(request.getParameter("selCustomerID"), request.getParameter("regionID"), nameOfTheMO, Long.valueOf(Long.parseLong((String)pollDataProps.get("id"))));
            if (pdProps != null && ITOMAAAUtil.checkUserPermission("monitoringRead") && !NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition) {
                data.put("showForecastIcon", true);
            }
            data.put("pollID", pollDataProps.get("id"));
            params.resp.sendResponse(response, util.mapToJSON(data));
            return;
        }
        HashMap opmObjDetails = dbUtil.checkAndGetOpManagerObjectDetails(nameOfTheMO);
        if (opmObjDetails.isEmpty()) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (policyName == null) {
            params.resp.prop.put("param", "policyName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (index == null) {
            params.resp.prop.put("param", "index");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (util.getUserName() != null && !dbUtil.isAuthorised(nameOfTheMO)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        Properties pollDataProps = dbUtil.getPollDataProps(index, nameOfTheMO, null, policyName,request.getParameter("instanceName"));
        String id = (String)pollDataProps.get("id");
        String oid = (String)pollDataProps.get("oid");
        data.putAll(dbUtil.getGraphData(nameOfTheMO, policyName, index, period, id, instance, startDate, endDate, oid, withMMA, true));
        Map pdProps = ForecastTrendUtil.getInstance().getPDPropsForPerformanceMonitor(request.getParameter("selCustomerID"), request.getParameter("regionID"), nameOfTheMO, Long.valueOf(Long.parseLong(id)));
        if (pdProps != null && ITOMAAAUtil.checkUserPermission("monitoringRead") && !NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition) {
            data.put("showForecastIcon", true);
        }
        params.resp.sendResponse(response, util.mapToJSON(data));
    }

}
