package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.VPNDBUtil;
import com.adventnet.me.opmanager.switchstack.SwitchStackUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.ipmi.IPMIDBUtil;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * API handlers for device-related requests such as switch stack details, HA pair checks,
 * IPMI sensor management and VPN monitoring.
 */
public class DeviceApiHandler extends DefaultAPIHandler{

    private Map auditOperations = OpManagerServerUtil.auditOperations;

    public void getSwitchStackDataPortDetails ( APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            OpManagerLogger.printLog(4, "getSwitchStackDataPortDetails :: DEVICE NAME IS NULL");
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Map<String,Object> obj = SwitchStackUtil.getInstance().getMOProperties(deviceName);
        if(obj == null) {
            OpManagerLogger.printLog(4, "getSwitchStackDataPortDetails :: OpManagerObject is null for " + deviceName);
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if(util.getUserName() != null && !dbUtil.isAuthorised(deviceName)) {
            OpManagerLogger.printLog(4, "getSwitchStackDataPortDetails :: NOT AUTHORISED for " + deviceName);
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        Map stackToplogyData = SwitchStackUtil.getInstance().getStackTopologyMap(obj);
        OpManagerLogger.printLog(4, "SwitchStack Topology Details :: stackData = " + stackToplogyData);
        
        params.resp.sendResponse (response, util.mapToJSON(stackToplogyData));
        
    }

    public void getSwitchStackSensorDetails ( APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception {
        
    	String deviceName = request.getParameter("deviceName");
		if (deviceName == null) {
			OpManagerLogger.printLog(4, "getSwitchStackSensorDetails :: Device name IS NULL");
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
        Map<String,Object> obj = SwitchStackUtil.getInstance().getMOProperties(deviceName);
        if(obj == null) {
            OpManagerLogger.printLog(4,"getSwitchStackSensorDetails :: OpManagerObject is null for " + deviceName);
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if(util.getUserName() != null && !dbUtil.isAuthorised(deviceName)) {
            OpManagerLogger.printLog(4, "getSwitchStackSensorDetails :: NOT AUTHORISED for " + deviceName);
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        
        List stackSensorData = new ArrayList();
        Long hardwareMOID = HardwareSensorUtil.getMOIDByMOName(deviceName);
        if(hardwareMOID!=-1)
         stackSensorData = HardwareSensorUtil.getSwitchStackHardwareHealth(hardwareMOID);
        
        params.resp.sendResponse (response, util.listToJSON(stackSensorData));
        
    }

    public void validateHAPair ( APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception {
        String secondaryIP = request.getParameter("secondaryIP");
        String primaryDevName = request.getParameter("primaryDevName");
        String secondaryDevName = request.getParameter("secondaryDevName");
        boolean mode = "true".equalsIgnoreCase(request.getParameter("mode"));

        long secondaryMoid = -1;
        
        if(primaryDevName==null || "".equals(primaryDevName)){
        	params.resp.prop.put("params", "primaryDevName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
        if((secondaryDevName==null || "".equals(secondaryDevName)) && mode){
        	params.resp.prop.put("params", "secondaryDevName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
        
        OpManagerObject obj = util.getMO(primaryDevName);
        if(obj == null) {
            params.resp.prop.put("param", "primaryDevName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (util.getUserName() != null && !dbUtil.isAuthorised(primaryDevName)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        if (secondaryIP != null && !secondaryIP.trim().equals("") && !secondaryIP.equalsIgnoreCase("None")) {
            if (!util.isValidIP(secondaryIP)) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.adddevice.invalidip")));
                return;
            }
        }
        if(!(secondaryDevName == null || "".equals(secondaryDevName))){
            secondaryMoid = MODBUtil.getInstance().getMoID(secondaryDevName);
            if (secondaryMoid == -1) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), new Object[]{"secondaryDevName"})));
                return;
            }
            secondaryIP = "-1";
        }

        params.resp.sendResponse(response, params.resp.generateResponse("HAPair is valid"));

    }

    public void updateHAMonitoringDetails ( APIRequestParams params , HttpServletRequest request, HttpServletResponse response) throws Exception {
        String secondaryIP = request.getParameter("secondaryIP");
        String primaryDevName = request.getParameter("primaryDevName");
        String secondaryDevName = request.getParameter("secondaryDevName");
        int mode = Integer.parseInt(request.getParameter("mode"));
        boolean isDelete = "true".equalsIgnoreCase(request.getParameter("toDelete"));
        int primaryState= 1;

        long secondaryMoid = -1;
        
        if(primaryDevName==null || "".equals(primaryDevName)){
        	params.resp.prop.put("params", "primaryDevName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
        if((secondaryDevName==null || "".equals(secondaryDevName)) && mode==1){
        	params.resp.prop.put("params", "secondaryDevName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
        }
        if (!(primaryDevName == null || primaryDevName.trim().equals(""))) {
			DataObject dataObj = dbUtil.getDevicesDO(primaryDevName.split(","));
			if (dataObj.isEmpty()) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), new Object[] { primaryDevName })));
				return;
			}
		}
		
		if (!(secondaryDevName == null || secondaryDevName.trim().equals(""))) {
			DataObject dataObj = dbUtil.getDevicesDO(secondaryDevName.split(","));
			if (dataObj.isEmpty()) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), new Object[] { secondaryDevName })));
				return;
			}
		}
        
        OpManagerObject obj = util.getMO(primaryDevName);
        if(obj == null) {
            params.resp.prop.put("param", "primaryDevName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (util.getUserName() != null && !dbUtil.isAuthorised(primaryDevName)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        
        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(primaryDevName);
        if(deviceCache != null && deviceCache.getHAMode() == 2 && deviceCache.getPrimaryState() == 2){
            primaryState = 2;
        }
        
        long primaryMoid = obj.getMoID();
        if (secondaryIP != null && !secondaryIP.trim().equals("")) {
            if (!util.isValidIP(secondaryIP)) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.adddevice.invalidip")));
                return;
            }
            if(mode==1){
            	params.resp.prop.put("param", "mode");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
        }
        if(!(secondaryDevName == null || "".equals(secondaryDevName))){
            if(mode==2){
            	params.resp.prop.put("param", "mode");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
        	secondaryMoid = MODBUtil.getInstance().getMoID(secondaryDevName);
            if (secondaryMoid == -1) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), new Object[]{"secondaryDevName"})));
                return;
            }
            secondaryIP = "-1";
        }

        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
        
    	
    }

    public void suppressIPMISensorAlarms (APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
    	String[] param = new String[]{"sensorIDs","suppressFlag"};
    	List errList = util.getMissingParams( request, param );
    	if( !errList.isEmpty() )
    	{
    		params.resp.prop.put("params", util.getListAsString( errList ));
    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    		return;
    	}
    	List emptyList = util.getEmptyParams( request, param );
    	if( !emptyList.isEmpty() )
    	{
    		params.resp.prop.put("params",  util.getListAsString( emptyList ));
    		params.resp.sendResponse(response,  getResponseData(params.resp, 5006));
    		return;
    	}
    	String sensorId = request.getParameter("sensorIDs");
    	String suppressFlag = request.getParameter(param[1]);
    	
    	String[] sensorIDs = sensorId.split(",");
		Map toReturn = new HashMap();
		boolean isSuppressed = IPMIDBUtil.getInstance().suppressSensorAlerts(sensorIDs,suppressFlag);
		Properties auditProps = new Properties();
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("LEVEL",3);
		Long moid = IPMIDBUtil.getInstance().getDeviceMOIDFromSensorID(sensorIDs);
		List<String> sensorNames = IPMIDBUtil.getInstance().getSensorNamesFromIDs(sensorId);
		auditProps.put("MOID",moid.toString());
		auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.sensor.suppress")+"");
		if (isSuppressed) {
			String key = "true".equalsIgnoreCase(suppressFlag) ? "suppress" : "unsuppress";
			toReturn.put("message", NmsUtil.GetString("webclient.device.hardware.sensor." + key));
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.device.hardware.sensor." + key) + " - " + sensorNames);
		} else {
			toReturn.put("errorMessage", NmsUtil.GetString("webclient.device.hardware.sensor.error"));
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.device.hardware.sensor.error"));
		}
		AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, util.mapToJSON(toReturn));
    }
    
    public void enableOrDisableIPMISensors (APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
    	String[] param = new String[]{"sensorIDs","flag"};
    	List errList = util.getMissingParams( request, param );
    	if( !errList.isEmpty() )
    	{
    		params.resp.prop.put("params", util.getListAsString( errList ));
    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    		return;
    	}
    	List emptyList = util.getEmptyParams( request, param );
    	if( !emptyList.isEmpty() )
    	{
    		params.resp.prop.put("params",  util.getListAsString( emptyList ));
    		params.resp.sendResponse(response,  getResponseData(params.resp, 5006));
    		return;
    	}
    	String sensorId = request.getParameter("sensorIDs");
    	String flag = request.getParameter(param[1]);
    	String[] sensorIDs = sensorId.split(",");
		Map toReturn = new HashMap();
		boolean isUpdated = IPMIDBUtil.getInstance().enableDisableSensors(sensorIDs, flag);
		Properties auditProps = new Properties();
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("LEVEL",3);
		Long moid = IPMIDBUtil.getInstance().getDeviceMOIDFromSensorID(sensorIDs);
		List<String> sensorNames = IPMIDBUtil.getInstance().getSensorNamesFromIDs(sensorId);
		auditProps.put("MOID",moid.toString());
		auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.sensor.manage")+"");
		if (isUpdated) {
			String key = "true".equalsIgnoreCase(flag) ? "manage" : "unmanage";
			toReturn.put("message", NmsUtil.GetString("webclient.device.hardware.sensor." + key));
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.device.hardware.sensor." + key) + " - " + sensorNames);
		} else {
			toReturn.put("errorMessage", NmsUtil.GetString("webclient.device.hardware.sensor.error"));
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.device.hardware.sensor.error"));
		}
		AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, util.mapToJSON(toReturn));
    }
    
    public void getHardwareCategoryState (APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
    	String device = request.getParameter("deviceName");
    	if( device == null)
    	{
    		params.resp.prop.put("params", "deviceName");
    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    		return;
    	}
    	if("".equals(device)){
    		params.resp.prop.put("params",  "deviceName");
    		params.resp.sendResponse(response,  getResponseData(params.resp, 5006));
    		return;
    	}
    	List stateList = IPMIDBUtil.getInstance().getParameterStateDetails(device);
    	params.resp.sendResponse(response, util.listToJSON(stateList));
    }
	
	public void getIPMIManagingServerDetails(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
		String device = request.getParameter("deviceName");
    	if( device == null)
    	{
    		params.resp.prop.put("params","deviceName");
    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    		return;
    	}
    	if("".equals(device)){
    		params.resp.prop.put("params",  "deviceName");
    		params.resp.sendResponse(response,  getResponseData(params.resp, 5006));
    		return;
    	}
    	List managingServers = IPMIDBUtil.getInstance().getIPMIManagedServers(device);
    	
		params.resp.sendResponse(response, util.listToJSON(managingServers));
    }

    
	public void getIPMISensorDetails(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
		String[] param = new String[]{"sensorID"};
		String sensorIDstr=request.getParameter("sensorID");
    	if( sensorIDstr == null)
    	{
    		params.resp.prop.put("params", param[0]);
    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    		return;
    	}
    	if("".equals(sensorIDstr)){
    		params.resp.prop.put("params",  param[0]);
    		params.resp.sendResponse(response,  getResponseData(params.resp, 5006));
    		return;
    	}
    	Long sensorID = Long.parseLong(request.getParameter("sensorID"));
    	Map toReturn = IPMIUtil.getInstance().getIPMISensorProps(sensorID);
        params.resp.sendResponse(response, util.mapToJSON(toReturn));
    }
	
	public void editSensorThresholdDetails(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
		String[] param = new String[]{"sensorID","sensorName","failureThreshold","alertEnabled","thresholdEnabled"};
    	List errList = util.getMissingParams( request, param );
    	if( !errList.isEmpty() )
    	{
    		params.resp.prop.put("params", util.getListAsString( errList ));
    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    		return;
    	}
    	List emptyList = util.getEmptyParams( request, param );
    	if( !emptyList.isEmpty() )
    	{
    		params.resp.prop.put("params",  util.getListAsString( emptyList ));
    		params.resp.sendResponse(response,  getResponseData(params.resp, 5006));
    		return;
    	}
    	Properties thresholdProps = new Properties();
    	for(int i = 0; i<param.length;i++){
    		thresholdProps.setProperty(param[i], request.getParameter(param[i]));
    	}
    	StringBuilder fieldExceeds = new StringBuilder();
    	Set<Properties> thresholdSet= new HashSet<Properties>();
    	for(OpmCommonUtil.Severity sev: OpmCommonUtil.Severity.values()){
    		String sevInLowCase = sev.toString().toLowerCase();
    		if(request.getParameter(sevInLowCase + "Value")!=null && !request.getParameter(sevInLowCase + "Value").toString().trim().equals("")){
    			thresholdSet.add(IPMIUtil.getInstance().getThresholdProps(sev, request));
    			if(request.getParameter(sevInLowCase + "Message") != null && request.getParameter(sevInLowCase + "Message").length() > 250){
    				fieldExceeds.append(sevInLowCase).append("Message, ");
    			}
    		}
    	}
    	if(!"".equals(fieldExceeds.toString())){
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5008, MessageFormat.format(NmsUtil.GetString("webclient.admin.url.name.length"), new Object[]{fieldExceeds.substring(0,fieldExceeds.length()-2),Integer.valueOf(250)})));
    		return;
    	}
    	if(thresholdSet.isEmpty()){
    		thresholdProps.put("THRESHOLDENABLED","false");
    	}else{
    		thresholdProps.put("thresholdSet",thresholdSet);
    		thresholdProps.put("THRESHOLDENABLED","true");
    	}
    	String message = IPMIDBUtil.getInstance().saveSensorThresholds(thresholdProps);
        params.resp.sendResponse(response, params.resp.generateResponse(message));
	}
    
    public void getVPNDetails(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception{
    	if(isLicenseRestrictionNeeded(Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, params, response)){return;}
    	String deviceName = request.getParameter("deviceName");
    	if( deviceName == null)
    	{
    		params.resp.prop.put("params", "deviceName");
    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    		return;
    	}
    	if("".equals(deviceName.trim())){
    		params.resp.prop.put("params",  "deviceName");
    		params.resp.sendResponse(response,  getResponseData(params.resp, 5006));
    		return;
    	}
    	Map vpnDetails=VPNDBUtil.getInstance().getVPNDetails(deviceName);
    	params.resp.sendResponse(response, util.mapToJSON(vpnDetails));
    }
    
    public void getVPNMonitoringSummary(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception{
    	if(isLicenseRestrictionNeeded(Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, params, response)){return;}
    	String deviceName = request.getParameter("deviceName");
    	if( deviceName == null)
    	{
    		params.resp.prop.put("params", "deviceName");
    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    		return;
    	}
    	if("".equals(deviceName.trim())){
    		params.resp.prop.put("params",  "deviceName");
    		params.resp.sendResponse(response,  getResponseData(params.resp, 5006));
    		return;
    	}
    	List vpnSummary=VPNDBUtil.getInstance().getVPNMonitoringSummary(deviceName);
    	params.resp.sendResponse(response, util.listToJSON(vpnSummary));
    }
}
