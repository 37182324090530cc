package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler
{
	private Map auditOperations = OpManagerServerUtil.auditOperations;

	public void getAvailabilityGraphData(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String nameOfTheMO = request.getParameter("name");
		String instance		= request.getParameter("instance");
		String isFluidic = request.getParameter("isFluidic");
		String exportPdf = (String) request.getAttribute("exportPdf");
		boolean isDeviceorInterfaceData = false;
		AvailRepGenerator repGen = AvailRepGenerator.getInstance();
		Properties data = null;
		Properties availDataProp = new Properties();
		TimeObject tObj=null;
		OpManagerObject obj=null;
		long moid=-1;
		long devMoID = -1L;
		String intfName = "";
		Map<Object,Object> displayTable = new HashMap<Object,Object>();

		if("Interface".equals(instance))
		{
			isDeviceorInterfaceData = true;
			TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
			SnmpInterface intfObj = (SnmpInterface)tApi.getByName(nameOfTheMO);
			moid = intfObj.getMoID();

			if(!(util.getUserName() == null || dbUtil.isAuthorised(nameOfTheMO)))
			{
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
			if ("true".equals(exportPdf)) {
				String deviceName = intfObj.getParentNode();
				if (deviceName != null) {
					obj = util.getMO(deviceName);
					if (obj != null) {
						displayTable.put("Device Name", obj.getDisplayName());
						displayTable.put("Interface Name", intfObj.getDisplayName());
						displayTable.put("Interface Description", intfObj.getIfDescr());
						displayTable.put("Interface Alias", intfObj.getIfAlias());
						displayTable.put("Interface Index", intfObj.getIfIndex() + "");
						displayTable.put("Circuit ID", intfObj.getIfCircuitID());
					}
					intfName = intfObj.getDisplayName();
					if (obj != null) {
						devMoID = obj.getMoID();
					}
				}
				if (displayTable.isEmpty()) {
					displayTable.put("Interface Name", intfObj.getDisplayName());
				}
			}
		}
		else if ("URL".equals(instance))
		{
			TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
			UrlObject empObj = (UrlObject)tApi.getByName(nameOfTheMO);
			if(empObj == null)
			{
				params.resp.prop.put("param","name");
				params.resp.sendResponse(response, getResponseData(params.resp , 5009));
				return;
			}
			moid = empObj.getMoID();
			devMoID = moid;
			if ("true".equals(exportPdf)) {
				displayTable.put("URL Name", empObj.getDisplayName());
				displayTable.put("URL", empObj.getUrl());
			}
		}
		else if("process".equals(instance) || "winService".equals(instance) || "service".equals(instance))
		{
			String elementID = request.getParameter("elementID");
			if(elementID == null || elementID.equals(""))
			{
				params.resp.prop.put("param","elementID");
				params.resp.sendResponse(response, getResponseData(params.resp , 5009));
				return;
			}
			moid = Long.valueOf(elementID);
			if ("true".equals(exportPdf)) {
				if (request.getParameter("name") != null) {
					displayTable.put(NmsUtil.GetString("webclient.widget.devicename"), OpManagerDBUtil.getInstance().getDisplayName(nameOfTheMO));
				}
				if (request.getParameter("monitorName") != null) {
					displayTable.put(NmsUtil.GetString("webclient.reports.tags.monitorname"), request.getParameter("monitorName"));
				}
				if (request.getParameter("serviceName") != null) {
					displayTable.put(NmsUtil.GetString("webclient.widget.servicename"), request.getParameter("serviceName"));
				}
				if (request.getParameter("status") != null) {
					displayTable.put(NmsUtil.GetString("webclient.fault.alarm.severity"), request.getParameter("status"));
				}
			}
			devMoID = moid;
		}
		else
		{
			isDeviceorInterfaceData = true;
			obj = util.getMO(nameOfTheMO);
			if(obj == null)
			{
				params.resp.prop.put("param","name");
				params.resp.sendResponse(response, getResponseData(params.resp , 5009));
				return;
			}
			if(!(util.getUserName() == null || dbUtil.isAuthorised(nameOfTheMO)))
			{
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
			moid = obj.getMoID();
			displayTable.put("Device Name", obj.getDisplayName());
			devMoID = moid;
		}

		String[] period =  { "twelvehours","Today", "twfourhours","Yesterday","thisweek","Last_7_Days","lastweek","thismonth","Last_30_Days","Last_Month"};
		String[] timeObj = { NmsUtil.GetString("webclient.reports.timeframe.last12hrs"),
				NmsUtil.GetString("webclient.reports.timeframe.today"),
				NmsUtil.GetString("webclient.reports.timeframe.last24hrs"),
				NmsUtil.GetString("webclient.reports.timeframe.yesterday"),
				NmsUtil.GetString("webclient.reports.timeframe.thisweek"),
				NmsUtil.GetString("webclient.reports.timeframe.last7days"),
				NmsUtil.GetString("webclient.reports.timeframe.lastweek"),
				NmsUtil.GetString("webclient.reports.timeframe.thismonth"),
				NmsUtil.GetString("webclient.reports.timeframe.last30days"),
				NmsUtil.GetString("webclient.reports.timeframe.lastmonth")};

		for(int i=0;i<period.length;i++)
		{
			tObj = dbUtil.constructAvailTimeQuery(period[i],null);
			data = repGen.getAvailData(moid,tObj);
			availDataProp.put(period[i],data);
		}

		List finalList = new ArrayList();

		String[] status = null;
		String[] displayStatus = null;

		if("Interface".equals(instance) || "URL".equals(instance) || "process".equals(instance) || "winService".equals(instance) || "service".equals(instance))
		{
			status = new String[]{"Up","On Maintenance","Dependent Unavailable","On Hold","Down","Not Monitored","Parent Down"};
			displayStatus = new String[]{NmsUtil.GetString("webclient.widget.up"),
					NmsUtil.GetString("webclient.reports.tags.Onmaintenance"),
					NmsUtil.GetString("webclient.reports.tags.dependentUnavailable"),
					NmsUtil.GetString("webclient.devices.intftypes.onhold"),
					NmsUtil.GetString("webclient.widget.down"),
					NmsUtil.GetString("webclient.reports.tags.notmonitored"),
					NmsUtil.GetString("webclient.reports.tags.parentdown")};
		}
		else
		{
			status =  new String[]{"Up","On Maintenance","Dependent Unavailable","On Hold","Down","Not Monitored"};
			displayStatus = new String[]{NmsUtil.GetString("webclient.widget.up"),
					NmsUtil.GetString("webclient.reports.tags.Onmaintenance"),
					NmsUtil.GetString("webclient.reports.tags.dependentUnavailable"),
					NmsUtil.GetString("webclient.devices.intftypes.onhold"),
					NmsUtil.GetString("webclient.widget.down"),
					NmsUtil.GetString("webclient.reports.tags.notmonitored")};
		}
		
		Map uptimeDataMap = new HashMap();
		Map graphDataMap = new HashMap();
		
		String exactAvail = NmsUtil.getParameter("ABSOLUTE_AVAIL_VAL");
		boolean isExactAvail = exactAvail == null ? false : exactAvail.equalsIgnoreCase("true");
		if(isFluidic != null){
			for(int i=0;i<status.length;i++) //one series per status
			{
				List dataList = new ArrayList();
				for(int j=0;j<period.length;j++) //adding time to dataList.
				{
					Object[] arr = new Object[2];
					arr[0] = timeObj[j];
					arr[1] = ((Properties)availDataProp.get(period[j])).get(status[i]); //Value
					if(arr[1] == null){
						arr[1] = 0.0;
					}
					double avail = (Double)arr[1];
					dataList.add(arr);
					if(isDeviceorInterfaceData && displayStatus[i].equals(NmsUtil.GetString("webclient.widget.up"))){
						if(!isExactAvail){
							uptimeDataMap.put(arr[0], Math.round(avail));
						}
						else{
							uptimeDataMap.put(arr[0], Math.round(avail * 100.00)/100.00);
						}
					}
				}
				Map seriesMap = new LinkedHashMap();
				seriesMap.put("seriesname", displayStatus[i]);
				seriesMap.put("data", dataList);
				finalList.add(seriesMap);
			}
			if(!uptimeDataMap.isEmpty()){
				graphDataMap.put("uptimeData", uptimeDataMap);
				graphDataMap.put("graphData", finalList);
				if(!"true".equals(exportPdf)){
					params.resp.sendResponse(response, util.mapToJSON(graphDataMap));
					return;
				}
			}
		}
		else 
		{
			for(int i=0;i<status.length;i++)
			{
				Map periodMap = new HashMap();
				List listArr = new ArrayList();
				for(int j=0;j<period.length;j++)
				{
					Map toRet = new HashMap();
					toRet.put("period", timeObj[j]);
					toRet.put("availability", ((Properties)availDataProp.get(period[j])).get(status[i]));
					listArr.add(toRet);
				}
				periodMap.put("status", status[i]);
				periodMap.put("data",listArr);
				finalList.add(periodMap);
			}
		}

		if ("true".equals(exportPdf)) {
			String outagePeriod = request.getParameter("outagePeriod");
			outagePeriod = outagePeriod == null ?"Today" : outagePeriod ;
			Map outageHistoryMap = APIUtil.getInstance().getAvailabilityOutageHistory(nameOfTheMO, instance, outagePeriod, request);
			Map<Object,Object> translatedKeys = new HashMap <Object,Object>();
			translatedKeys.put("availStat", NmsUtil.GetString("webclient.devices.snapshot.availstat"));
			translatedKeys.put("from", NmsUtil.GetString("webclient.devices.snapshot.statfrom"));
			translatedKeys.put("to", NmsUtil.GetString("webclient.devices.snapshot.statto"));
			translatedKeys.put("reason", NmsUtil.GetString("webclient.devices.snapshot.statreason"));

			if (request.getParameter("monitorSnapshotPDF") == null || !"true".equalsIgnoreCase(request.getParameter("monitorSnapshotPDF"))) {
				if (isDeviceorInterfaceData) {
					exportAvailabilityPdf("{\"availGraphData\" :" + util.listToJSON(finalList) + " , \"uptimeData\" :" + util.mapToJSON(uptimeDataMap) + " , \"outageHistoryMap\" :" + util.mapToJSON(outageHistoryMap) + ",\"translatedKeys\":" + util.mapToJSON(translatedKeys) + "}", response, util.mapToJSON(displayTable), "Availability Statistics");
					Map auditOperations = OpManagerServerUtil.auditOperations;
					AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), NmsUtil.GetString("webclient.admin.schedulereports.availrep") + ":" + intfName+ " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, Long.toString(devMoID));
					return;
				} else {
					exportAvailabilityPdf("{\"availGraphData\" :" + util.listToJSON(finalList) + " , \"outageHistoryMap\" :" + util.mapToJSON(outageHistoryMap) + ",\"translatedKeys\":" + util.mapToJSON(translatedKeys) + "}", response, util.mapToJSON(displayTable), "Availability Statistics");
					Map auditOperations = OpManagerServerUtil.auditOperations;
					AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), NmsUtil.GetString("webclient.admin.schedulereports.availrep") + ":" + intfName+ " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, Long.toString(devMoID));
					return;
				}
			}else {
				exportMonitorSnapshotPdf("{\"availGraphData\" :" + util.listToJSON(finalList) + " , \"outageHistoryMap\" :" + util.mapToJSON(outageHistoryMap) + ",\"translatedKeys\":" + util.mapToJSON(translatedKeys) + "}", response, util.mapToJSON(displayTable));
			}
		}

		params.resp.sendResponse(response,util.listToJSON(finalList));
	}

	public void exportAvailabilityGraphData(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		String instance    = request.getParameter("instance");
		if (NmsUtil.isOPMCentral && (instance == null || (!instance.equals("winService") && !instance.equals("service")))) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.urlincorrect")));
			return;
		}
		request.setAttribute("exportPdf", "true");
		getAvailabilityGraphData(params, request, response);
	}


	private void exportAvailabilityPdf(String json, HttpServletResponse response, String deviceInfo, String reportName)
	{
		String data = json;
		String policyName = null;
		String timeKey = null;
		String dataCount = "10";
		CustomReportParams cs = new CustomReportParams();
		cs.reportName = reportName;
		cs.timeToDisplay = null;
		cs.tabletypetoView = "availabilityGraph";
		cs.policyName = policyName;
		cs.timeKey = timeKey;
		cs.inventorysnapType = null;
		cs.tableview = deviceInfo;
		if (dataCount != null && util.isNumber(dataCount)) {
			cs.dataCount = Integer.parseInt(dataCount);
		}
		cs.moduleTypeForExport = "5"; 

		try {
			CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(data),null,cs),response);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getOutageHistoryProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String nameOfTheMO = request.getParameter("name");
		String instance		= request.getParameter("instance");
		String period			= request.getParameter("period");

		String[] param = {"name","period"};
		List errList = util.getMissingParams(request,param);
		if(!errList.isEmpty())
		{
			sendErrorResponse(params,response,errList);
			return;
		}

		List emptyList = util.getEmptyParams(request,param);

		if(!emptyList.isEmpty())
		{
			params.resp.prop.put("params",util.getListAsString(emptyList));
			params.resp.sendResponse(response,getResponseData(params.resp , 5006));
			return;
		}

		TimeObject tObj = new TimeObject();

		if("custom".equals(period))
		{
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			param = new String[]{"startDate","endDate"};
			errList = util.getMissingParams(request,param);
			if(!errList.isEmpty())
			{
				params.resp.prop.put("params",util.getListAsString(errList));
				params.resp.sendResponse(response,getResponseData(params.resp , 5003));
				return;
			}
			emptyList = util.getEmptyParams(request,param);

			if(!emptyList.isEmpty())
			{
				params.resp.prop.put("params",util.getListAsString(emptyList));
				params.resp.sendResponse(response,getResponseData(params.resp , 5006));
				return;
			}

			Date startDate		= formatter.parse(request.getParameter("startDate"));
			Date endDate		= formatter.parse(request.getParameter("endDate"));
			tObj.startTime = new OpManagerTimeStamp(startDate.getTime());
			tObj.endTime = new OpManagerTimeStamp(endDate.getTime());
			tObj = AvailRepGenerator.getTimeObject("23",tObj);
		}
		else
		{
			tObj = dbUtil.constructAvailTimeQuery(period,null);
		}
		AvailRepGenerator repGen = AvailRepGenerator.getInstance();
		OpManagerObject obj=null;
		long moid = -1L;


		if("Interface".equals(instance))
		{
			if(!(util.getUserName() == null || dbUtil.isAuthorised(nameOfTheMO)))
			{
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
			TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
			SnmpInterface intfObj = (SnmpInterface)tApi.getByName(nameOfTheMO);
			moid = intfObj.getMoID();
		}
		else if ("URL".equals(instance))
		{
			TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
			UrlObject empObj = (UrlObject)tApi.getByName(nameOfTheMO);
			if(empObj == null)
			{
				params.resp.prop.put("param","name");
				params.resp.sendResponse(response, getResponseData(params.resp , 5009));
				return;
			}
			moid = empObj.getMoID();
		}
		else if("process".equals(instance) || "winService".equals(instance) || "service".equals(instance))
		{
			String elementID = request.getParameter("elementID");
			if(elementID == null || elementID.equals(""))
			{
				params.resp.prop.put("param","elementID");
				params.resp.sendResponse(response, getResponseData(params.resp , 5009));
				return;
			}
			moid = Long.valueOf(elementID);
		}
		else
		{
			obj = util.getMO(nameOfTheMO);
			if(obj == null)
			{
				params.resp.prop.put("param","name");
				params.resp.sendResponse(response, getResponseData(params.resp , 5009));
				return;
			}
			if(!(util.getUserName() == null || dbUtil.isAuthorised(nameOfTheMO)))
			{
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
			moid = obj.getMoID();
		}

		Map toReturn = new HashMap();
		toReturn.put("elementID", moid);
		toReturn.put("fromTime", ReportUtil.getInstance().formatDefaultTime(tObj.startTime));
		toReturn.put("toTime", ReportUtil.getInstance().formatDefaultTime(tObj.endTime));
		toReturn.put("timeRange", period);
		toReturn.put("stateHistoryProps", (LinkedList)repGen.getStateHistoryProps(String.valueOf(moid), tObj));
		
		params.resp.sendResponse(response, util.mapToJSON(toReturn));
	}
}
