package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler {

	private Map auditOperations = OpManagerServerUtil.auditOperations;

	public void ConfigureMonitoringInterval(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String deviceName = request.getParameter("name");
		if (deviceName == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}
		Properties userProps = (Properties) APIThreadLocal.get();
    	boolean isCustomer = (Boolean) userProps.get("isCustomer");
    	if(isCustomer){
    		deviceName = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), deviceName);
    		if(deviceName.isEmpty()){
    			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
    		}
    	}
		boolean isAgentMonitoredDevice = util.isAgentMonitoredDevice(deviceName);
		if(NmsUtil.isOPMLiteEdition && isAgentMonitoredDevice){
			params.resp.sendResponse(response, this.getResponseData(params.resp, 8100));
			return;
		}
		if (request.getParameter("interval") == null) {
			params.resp.prop.put("params", "interval");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}

		if (!("".equals(request.getParameter("interval").trim()))
				&& util.isNumber(request.getParameter("interval")) && util.isIntervalWithinDay(Long.parseLong(request.getParameter("interval")))) {

			String interval = request.getParameter("interval");
			String pollenabled = request.getParameter("pollenabled");
			String protocol = request.getParameter("protocol");
			util.setMonitoringInterval(deviceName, pollenabled, protocol, interval);
			if (!NmsUtil.isOPMStandardEdition && isAgentMonitoredDevice) {
				AgentUtil.sendRequestbyMoName(deviceName);
			}
		 	Properties auditProps = new Properties();
		 	Map auditOperations = OpManagerServerUtil.auditOperations;
			auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.interval.statuspoll")+"");
			auditProps.put("TIME",System.currentTimeMillis()+"");
			auditProps.put("MOID", -1 );
		    boolean statuspoll = (pollenabled != null) && pollenabled.equals("on");
		    Object[] args = {interval, statuspoll};
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.interval.statuspoll.success"), args) + " : " + deviceName);
		    auditProps.put("LEVEL", 3);  // NO I18N
			AuditUtil.getInstance().auditEntry(auditProps);
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
			return;

		} else {
			params.resp.prop.put("param", "interval");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return;
		}
	}

	public void GetMonitoringInterval(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String deviceName = request.getParameter("name");
		if (deviceName == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}
		if (deviceName.trim().isEmpty()) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return;
		}
		Map map = util.getMonitoringDetails(deviceName);
		params.resp.sendResponse(response, util.mapToJSON(map));

	}

	public void ConfigureSuppressAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String type = request.getParameter("type");
		String deviceName = request.getParameter("name");
		if (deviceName == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}

		if (request.getParameter("suppressInterval") == null) {
			params.resp.prop.put("params", "suppressInterval");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}

		if (!("".equals(request.getParameter("suppressInterval").trim()))
				&& util.isNumber(request.getParameter("suppressInterval"))) {

			String suppressInterval = request.getParameter("suppressInterval");
			if (suppressInterval.equals("-2")) {
				if(request.getParameter("startTime") == null || request.getParameter("endTime") == null) {
				params.resp.prop.put("params", "StartTime/EndTime");
				params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
				return;
				}
			}


			String startTime = request.getParameter("startTime");
			String endTime = request.getParameter("endTime");
			long startTimeCon = 1L;
			long endTimeCon = 1L;

			// "-2" means a custom suppression window given by start and end time
			if (suppressInterval.equals("-2")) {

				SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm"); // NO I18N 
				Date date = null;
				try {
					date = sdf.parse(startTime);
					startTimeCon = date.getTime();

				} catch (Exception e) {
					params.resp.prop.put("param", "StartTime");
					params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
					return;

				}

				try {
					date = sdf.parse(endTime);
					endTimeCon = date.getTime();

				} catch (Exception e) {
					params.resp.prop.put("param", "EndTime");
					params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
					return;

				}

				if (startTimeCon > endTimeCon) {
					params.resp.prop.put("param", "EndTime");
					params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
					return;

				}

				if (startTimeCon <= System.currentTimeMillis()) {

					params.resp.sendResponse(response, this.getResponseData(params.resp, 5404));
					return;

				}

			}

			String[] deviceArr = deviceName.split(",");

			if (type != null && type.equals("bv")) {

				List<String> deviceList = APIDBUtil.getInstance().getBusinessViewDevices(deviceName);
				deviceArr = deviceList.toArray(deviceArr);
			}
			if(type!=null && type.equals("logicalGroup")){
				String groupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(deviceName);
				List<String> deviceList = LogicalGroupUtil.getInstance().getDeviceListFromMultipleGroups(groupIds);
				deviceArr = deviceList.toArray(deviceArr);
			}

			String failedDevices = "";
			String msg="";

			TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			int len = deviceArr.length;
			for (int i = 0; i < len; i++) {
				ManagedObject mo = topoApi.getByName(deviceArr[i]);
				Long moid = new Long(mo.getMoID());
				msg = util.configureSuppressAlarm(deviceArr[i],moid, suppressInterval, startTimeCon, endTimeCon);
				if(msg.equals(NmsUtil.GetString("webclient.action.suppressalarms.add.failure")) || msg.equals(NmsUtil.GetString("webclient.action.suppressalarms.update.failure")) ) {
					failedDevices = failedDevices.equals("") ? deviceArr[i] : failedDevices + "," + deviceArr[i]; // NO I18N
				}

			}
			if (!"".equals(failedDevices)){

				msg = NmsUtil.GetString("webclient.qcw.alarmsuppression.failure")+" "+failedDevices;
			}
			params.resp.sendResponse(response, params.resp.generateResponse(msg));
			return;
		} else {

			params.resp.prop.put("param", "suppressInterval");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return;
		}

	}

	public void GetSuppressAlarmDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String deviceName = request.getParameter("name");
		if (deviceName == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}
		Map suppressAlarmMap = util.getSuppressAlarmDetails(deviceName);
		params.resp.sendResponse(response, util.mapToJSON(suppressAlarmMap));

	}
}
