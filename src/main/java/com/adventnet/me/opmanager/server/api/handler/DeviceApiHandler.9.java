package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.WinServicesDBUtil;
import com.adventnet.me.opmanager.server.util.CriteriaUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;

/**
 * Handles Windows (NT) service monitors on devices: associating and discovering them, listing and
 * reading them per device, and updating the action and failure threshold of one association.
 */
public class DeviceApiHandler extends DefaultAPIHandler {
	
	private Map auditOperations = OpManagerServerUtil.auditOperations;
	
	public void addNTServiceMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceNames            = request.getParameter("name");
		String isQCW                  = request.getParameter("isQCW");
		String isAdminPage            = request.getParameter("isAdminPage");
		String discoverFromDevice     = request.getParameter("discoverFromDevice");
		
		boolean isDeviceNotGiven = deviceNames == null || "".equals(deviceNames.trim()) ? true : false;
		boolean isAdminPageReq = isAdminPage != null && "true".equalsIgnoreCase(isAdminPage) ? true : false;
		boolean isDiscoverFromDevice = discoverFromDevice != null && "true".equalsIgnoreCase(discoverFromDevice) ? true : false;
		boolean isQCWReq = (isQCW == null || !isQCW.equalsIgnoreCase("true")) ? false : true;
		boolean removeService = true;
		
		// A quick-config wizard request may omit the device name. The device list is then empty,
		// the association loop does nothing, and only the dissociation step for the selected
		// services runs.
		if(isDeviceNotGiven && !isQCWReq){//when not a quickconfig wizard and device not given, we are responding with error response
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		
		String agentType = null;
		boolean updateAgent = Boolean.FALSE;
		HashSet<String> agentsToUpdate = new HashSet<String>();
		
		// Non-admin requests are rejected outright when the device has neither host resource
		// details nor agent type MON-AGENT. Admin-page requests instead skip such devices one by
		// one in the loop below and report them in the response.
		if(!isAdminPageReq){
			agentType = APIUtil.getInstance().getDeviceAgentType( deviceNames);
			HRDetails hrDetails = HostResourceAPI.getInstance().getHRDetails(deviceNames);
			if(hrDetails == null && (agentType == null || !agentType.equalsIgnoreCase("MON-AGENT"))){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.map.ntsvc.nologin")));
				return;
			}
			hrDetails=null;
		} 
		
		Map<String,String> allServices = null;
		String name = null, serviceName = null , tempID = null;
		boolean isAssocSuccess = false;
		boolean isDissocSuccess = true;
		int failureDevicesCount = 0;
		List<String> failedDevices = new ArrayList<String>();
		if(discoverFromDevice == null) {
			OpManagerLogger.printLog(4, "addNTServiceMonitors - Requested for Associate Windows Service Monitors ");
		} else {
			OpManagerLogger.printLog(4, "addNTServiceMonitors - Requested for Adding New Windows Service Monitors ");
		}
		
		String[] deviceList = null;
		if(!isDeviceNotGiven) { //condition to avoid null pointer exception when device not given
			deviceList = deviceNames.split(",");
			allServices = NTServicesDBUtil.getInstance().getAllServicesWithSvcName();
		} else {
			deviceList = new String[]{};
		}
		String serviceNames             = request.getParameter("serviceNames");
		String[] serviceNameList        = null;
		String displayNames             = request.getParameter("displayNames");
		String[] displayNameList        = null;
		String failureMessage           = "";
		Map<String,String> serviceNameMap = new LinkedHashMap<String,String>();
		try{
			// serviceNames and displayNames are parallel lists: index p pairs a service name with
			// its display name. JSON arrays are tried first. Any parse failure, including a
			// display list shorter than the service list, falls back to splitting both on commas.
			JSONArray serviceNameJSON = new JSONArray(serviceNames);
			JSONArray displayNameJSON = new JSONArray(displayNames);

			serviceNameList = new String[serviceNameJSON.length()];
			displayNameList = new String[displayNameJSON.length()];

			for(int p = 0, inputLen=serviceNameJSON.length(); p < inputLen; p++) {
				serviceNameList[p] = serviceNameJSON.getString(p);
				displayNameList[p] = displayNameJSON.getString(p);
			}
		} catch(Exception e) {
			try{
				serviceNameList = serviceNames.split(",");
				displayNameList = displayNames.split(",");
			} catch(Exception e1) {
			}
		}
		String[] selectedServices = null;
		
		String assignedNTServices = request.getParameter("assignedNTServices");
		
		if(assignedNTServices != null){
			OpManagerLogger.printLog(4, "addNTServiceMonitors - assignedNTServices List : "+Arrays.asList(assignedNTServices));
			try{
				JSONArray assignedNTServicesJSON = new JSONArray(assignedNTServices);
				selectedServices = new String[assignedNTServicesJSON.length()];
				for(int k = 0, ntLen = assignedNTServicesJSON.length(); k < ntLen; k++) {
					// toString turns numeric and string JSON elements alike into strings, so they
					// compare equal to the string IDs in existingServices.
					selectedServices[k] = assignedNTServicesJSON.get(k).toString();
				}
			}catch(Exception e){
				selectedServices = assignedNTServices.split(",");
			}
		}else{
			selectedServices = new String[]{};
		}
		
		// Devices that are not MON-AGENT and have no host resource details are counted in
		// failedDevices and skipped. That count decides the error and partial-success responses at
		// the end.
		for(int j=0, len = deviceList.length; j < len; j++) {
			String deviceName=deviceList[j];
			ArrayList svcsFromDevice = new ArrayList();
			agentType = APIUtil.getInstance().getDeviceAgentType( deviceName);
			if(agentType == null || !agentType.equalsIgnoreCase("MON-AGENT")){
				HRDetails hrDetails = HostResourceAPI.getInstance().getHRDetails(deviceName);
				if(hrDetails == null) {
					failureDevicesCount++;
					failedDevices.add(deviceName);
					OpManagerLogger.printLog(1, "addNTServiceMonitors - WMI Credentials not associated for the device ["+deviceName+"]. Hence, skipping ["+displayNames+"] Windows service association");
					continue;
				}
				hrDetails=null;
			}
			if (discoverFromDevice != null && "true".equals(discoverFromDevice)) {
				for (int i=0; i<serviceNameList.length; i++) {
					serviceName=serviceNameList[i];
					name=displayNameList[i];
					// Services are keyed by lower-cased "serviceName::displayName". For example,
					// "Spooler" and "Print Spooler" give "spooler::print spooler", so matching
					// ignores case.
					if ((tempID=allServices.get((serviceName+"::"+name).toLowerCase()))!=null) {
						svcsFromDevice.add(tempID);
						OpManagerLogger.printLog(4, "addNTServiceMonitors - Given NTService Already exist in DB  : "+serviceName+"::"+name);
					} else {
						OpManagerLogger.printLog(4, "addNTServiceMonitors - Given NTService is not already exist in DB  : "+serviceName+"::"+name);
						boolean isServiceSaved = WinServicesDBUtil.getInstance().addService(name, serviceName, 0, 1);
						if (isServiceSaved) {
							String id = WinServicesDBUtil.getInstance().getServiceID(serviceName,name);
							OpManagerLogger.printLog(4, "addNTServiceMonitors - NTService Added to DB with ServiceID : "+id);
							svcsFromDevice.add(id);
							// The new ID is cached so that later devices in the same request reuse
							// this service instead of saving it again.
							allServices.put((serviceName+"::"+name).toLowerCase(), id);
							NTServicesDBUtil.getInstance().sendNTServiceData(id, name, serviceName);
						}
					}
				}
			}
			boolean nameCheck = false;
			ArrayList existingServices = WinServicesDBUtil.getInstance().getAssociatedServiceIDs(deviceName);
			// For admin-page requests, a selected service that is already associated has its
			// action and failure threshold reset to the values stored for the service.
			if(isAdminPageReq && !existingServices.isEmpty()){
				
				for(int s=0;s<selectedServices.length;s++){
					String selectedServiceID = selectedServices[s];
						if(existingServices.contains(selectedServiceID)){
							Properties ntProp  =  WinServicesDBUtil.getInstance().getProperties(selectedServiceID);
							int defaultAction=Integer.parseInt(ntProp.getProperty("defaultAction"));
							int failureThreshold=Integer.parseInt(ntProp.getProperty("failureThreshold"));
							WinServicesDBUtil.getInstance().updateActionAndFailureThreshold(selectedServiceID, deviceName, defaultAction, failureThreshold );
							OpManagerLogger.printLog(4, "addNTServiceMonitors - Updated NTService Monitor prop in for deviceName : "+deviceName+",  ServiceID : " + selectedServiceID +", defaultAction : "+defaultAction+",failureThreshold :"+failureThreshold);
						}
				}
			}
			ArrayList addedServices = util.normalize(existingServices, selectedServices,svcsFromDevice);
			// Only IDs that have no alarm-code entry are registered with the notification handler.
			// Rules are updated only when at least one such ID was found.
			List nameList = dbUtil.getAlarmCodeForNTServices();
			Vector addNT = new Vector();
			boolean flag = false;
			if(!addedServices.isEmpty()){
				Iterator itr = addedServices.iterator();
				while(itr.hasNext()){
					String serviceID = (String)itr.next();
					nameCheck = nameList.contains(serviceID);
					if(!nameCheck){
						flag = true;
						addNT.addElement(serviceID);
					}
				}
				if(flag){
					NotificationHandler.getInstance().insertNTServicesList(addNT);
					CriteriaUtil.getInstance().updateRules();
					OpManagerLogger.printLog(4, "addNTServiceMonitors - new NTService entris are added CriteriOptions - Entries "+addNT);
				}
			}
			boolean result = true;
			// Splitting "a,,b" yields an empty name. That entry assigns nothing, but its result
			// stays true.
			if(!deviceName.equals("")){
				if(!addedServices.isEmpty()){
					result = util.assignNTServicesToDevice(deviceName, addedServices);
					OpManagerLogger.printLog(4, "addNTServiceMonitors - new NTServices "+addedServices+" are Assocated to the device "+deviceName);
					if(agentType != null && agentType.equalsIgnoreCase("MON-AGENT")){
						updateAgent=Boolean.TRUE;
						agentsToUpdate.add(deviceName);
					}
				}
			}
			// isAssocSuccess is never reset. One successful device, or one with nothing to add, is
			// enough for the non-admin success response.
			if(result) {
				isAssocSuccess=true;
			}
		}//for loop ends
		// For each selected service, devices that currently have it but are absent from this
		// request lose it. The request's device list thus becomes the complete set for those
		// services.
		if(isQCWReq){
			ArrayList currentlySelectedDeviceList = new ArrayList();
			currentlySelectedDeviceList.addAll(Arrays.asList(deviceList));
			Map editedServices = new HashMap();
			if(selectedServices!=null){
				for(int sindex=0;sindex<selectedServices.length;sindex++)
				{
					String servID = selectedServices[sindex];
					Properties alreadyAssocDevices = WinServicesDBUtil.getInstance().getDevicesForServiceID(servID);
					List<String> alreadyAssocDeviceList = (List)alreadyAssocDevices.get("list");
					// removeAll changes the list held in the returned Properties. Afterwards it
					// holds only the devices to dissociate.
					alreadyAssocDeviceList.removeAll(currentlySelectedDeviceList);
					if(alreadyAssocDeviceList.size()>0){
						
						ArrayList deleteServ = new ArrayList();
						deleteServ.add(servID);
						for(String deviceToDelete:alreadyAssocDeviceList){
							// isDissocSuccess keeps only the result of the most recent removal
							// call.
							isDissocSuccess=util.removeNTService(deviceToDelete, deleteServ);
							agentType = APIUtil.getInstance().getDeviceAgentType( deviceToDelete);
							if(agentType != null && agentType.equalsIgnoreCase("MON-AGENT")){
								updateAgent=Boolean.TRUE;
								agentsToUpdate.add(deviceToDelete);
							}
						}
						OpmanagerReportCache.getInstance().clearWidgetCache();
						OpManagerLogger.printLog(4, "addNTServiceMonitors - Dis-associated NTServices "+deleteServ+" from the devices "+alreadyAssocDeviceList);
					}
				}
			}
		}
		// The HashSet means each MON-AGENT device gets one request, even when it was touched by
		// both association and dissociation.
		Iterator agItr = agentsToUpdate.iterator();
		while(agItr.hasNext()){
			AgentUtil.sendRequestbyMoName((String)agItr.next());
		}

		if(!isAdminPageReq) {
			if(isAssocSuccess) {
				params.resp.sendResponse(response, params.resp.generateResponse(isDiscoverFromDevice ? NmsUtil.GetString("webclient.api.opmanager.ipsla.addmonitorsuccess") : NmsUtil.GetString("webclient.monitor.associate.success")));
			} else {
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, isDiscoverFromDevice ? NmsUtil.GetString("webclient.api.opmanager.ipsla.internalservererror") : NmsUtil.GetString("webclient.monitor.associate.failure")));
			}
		} else {
			if(isDeviceNotGiven){
				if(isQCWReq){
					params.resp.sendResponse(response, (isDissocSuccess ? params.resp.generateResponse(NmsUtil.GetString("webclient.monitor.dissociate.success")) : params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.monitor.dissociate.failure"))));
				} else {
					params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.monitor.associate.success")));
				}
			} else if(failureDevicesCount > 0 && failureDevicesCount == deviceList.length) { //number of devices skipped is equal to devices given in the request. Hence responding with an error
				params.resp.sendResponse(response, params.resp.getErrorResponse(5192, NmsUtil.GetString("webclient.action.ntservice.failure.nologin") + " - "+failedDevices));
			} else if(isAssocSuccess && isDissocSuccess) {
				if(failureDevicesCount > 0 && failureDevicesCount < deviceList.length) {//sending response as partial success, when number of devices skipped for assiociation is less than the device count in request
					params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.ntservice.partial.success") + " - "+failedDevices));
				} else { //sending response as success when there were no devices to be skipped
					params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.monitor.associate.success")));
				}
			} else {// else sending response for internal server error
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.action.ntservice.failure")));
			}
		}
	}
	
	public void getNTServiceMonitorDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String deviceName   = request.getParameter("deviceName");
        String serviceID    = request.getParameter("serviceID");
        // Only null is rejected here. An empty deviceName or serviceID is passed on to the lookup.
        if(deviceName==null){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if(serviceID==null){
            params.resp.prop.put("params", "serviceID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Integer> serDets = WinServicesDBUtil.getInstance().getNTServiceDetails(deviceName, serviceID);
        OpManagerLogger.printLog(4, "getNTServiceMonitorDetails - Details of the Selected NTService Monitor " + serDets +", for the device "+deviceName);
        params.resp.sendResponse(response, util.listToJSON(serDets));
    }
	
	public void getNTServiceMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("name");
		if(deviceName == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		String discoverFromDevice = request.getParameter("discoverFromDevice");
		Map serviceMap = util.getNTServiceDetails(deviceName, discoverFromDevice);
		// errorMsg is removed so that it is neither sent as a service entry nor makes the map look
		// non-empty.
		String errorMsg = (String) serviceMap.remove("errorMsg");
		if(errorMsg != null){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg));
			return;
		}
		OpManagerLogger.printLog(4, "getNTServiceMonitors - Associated NTService Monitor for the device " + deviceName +", is "+serviceMap);

		if(serviceMap.isEmpty()){
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.devices.snapshot.monitor.win.noasso")));
		}else{
			params.resp.sendResponse(response, util.mapToJSON(serviceMap));
		}
	}
	
	public void updateAssociatedNTServiceMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        Map ntServName;
        String deviceName     = request.getParameter("deviceName");
        String serviceID      = request.getParameter("serviceID");
        String action_status  = request.getParameter("actionStatus");
        String failure_threshold   = request.getParameter("failureThreshold");
        // The checks are nested, so the first missing or empty parameter is reported, in the order
        // deviceName, serviceID, actionStatus, failureThreshold.
        if(deviceName!=null && !"".equals(deviceName)){
            if(serviceID!=null && !"".equals(serviceID)){
                if(action_status!=null && !"".equals(action_status)){
                    if(failure_threshold!=null && !"".equals(failure_threshold)){
                    	
                    	// Action status 2 is refused for agent-monitored devices before anything
                    	// is stored.
                    	if(util.isAgentMonitoredDevice(deviceName) && Integer.parseInt(action_status)==2)
                    	{
                    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.ntservices.update.failed.agent")));
                    		OpManagerLogger.printLog(4,"updateAssociatedNTServiceMonitors - Failed to updated NTService properties as 'Restart this Server' Action is not supported for agent monitoring device "+deviceName+", and serviceID : "+serviceID+", action_status : "+action_status+", failure_threshold :"+failure_threshold);
                    		return;
                    	}
                        // The display name is looked up before the update so that the success
                        // message and both audit descriptions can show it.
                        ntServName = NTServicesDBUtil.getInstance().getServicesIDVsUniqueDispName(true,"id",serviceID);
                        Boolean responseFlag = WinServicesDBUtil.getInstance().updateActionAndFailureThreshold(serviceID, deviceName, Integer.parseInt(action_status), Integer.parseInt(failure_threshold) );
                        Properties auditProps = new Properties();
						String auditDescription = "";
                		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updatentservice") + "");
                		auditProps.put("TIME", System.currentTimeMillis() + "");
                		auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
                        // An audit entry is written on both paths: level 3 on success, level 1 on
                        // failure.
                        if(responseFlag){
                    		params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.map.updatesuccess"), ntServName.get(serviceID))));
                    		OpManagerLogger.printLog(4,"updateAssociatedNTServiceMonitors - updated NTService properties for the device "+deviceName+", and serviceID "+serviceID);
                    		auditProps.put("DESCRIPTION", ntServName.get(serviceID) + " - " + NmsUtil.GetString("webclient.audit.updatentservice.success"));
                            auditProps.put("LEVEL", 3);
                        }else{
                    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.ntservices.update.failed")));
                    		OpManagerLogger.printLog(4,"updateAssociatedNTServiceMonitors - Failed to updated NTService properties for the device "+deviceName+", and serviceID : "+serviceID+", action_status : "+action_status+", failure_threshold :"+failure_threshold);
                    		auditProps.put("DESCRIPTION", ntServName.get(serviceID) + " - " + NmsUtil.GetString("webclient.audit.updatentservice.failure"));
                            auditProps.put("LEVEL", 1);
                        }
                		AuditUtil.getInstance().auditEntry(auditProps);
                        return;
                    }else{
                        params.resp.prop.put("params", "failureThreshold");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                    }
                }else{
                    params.resp.prop.put("params", "actionStatus");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                    return;
                }
            }else{
                params.resp.prop.put("params", "serviceID");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
        }else{
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
    }
}
