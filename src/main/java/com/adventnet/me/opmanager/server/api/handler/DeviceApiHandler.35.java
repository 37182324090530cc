package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler {

	public void getHyperVMapViewDetails(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String moName = request.getParameter("name");
		if (moName != null && moName.length() >= 1) {
			if (util.getUserName() != null && dbUtil.isAuthorised(moName) == false) {
				params.resp.sendResponse(response, params.resp.generateResponse(
						NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
			Map mapDetails = HyperVUtil.getInstance().getHyperVMapRelation(moName);
			if (mapDetails.isEmpty()) {
				params.resp.prop.put("param", moName);
				params.resp.sendResponse(response, getResponseData(params.resp, 5010));
				return;
			}
			params.resp.sendResponse(response, util.mapToJSON(mapDetails));
		} else {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
	}

	public void getXenServerMapViewDetails(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String moName = request.getParameter("name");
		if (moName != null && moName.length() >= 1) {
			if (util.getUserName() != null && dbUtil.isAuthorised(moName) == false) {
				params.resp.sendResponse(response, params.resp.generateResponse(
						NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
			XenUtil.getInstance();
			Map mapDetails = XenUtil.getXenServerMapRelations(moName);
			if (mapDetails.isEmpty()) {
				params.resp.prop.put("param", moName);
				params.resp.sendResponse(response, getResponseData(params.resp, 5010));
				return;
			}
			params.resp.sendResponse(response, util.mapToJSON(mapDetails));
		} else {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
	}

	public void getvCenterMapViewDetails(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String moName = request.getParameter("name");
		if (moName != null && moName.length() >= 1) {
			if (util.getUserName() != null && dbUtil.isAuthorised(moName) == false) {
				params.resp.sendResponse(response, params.resp.generateResponse(
						NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
			String selectedLinksType = request.getParameter("linksType");
			List linksType = new ArrayList();
			if (selectedLinksType != null) {
				linksType.addAll(Arrays.asList(selectedLinksType.split(",")));
			}
			VMwareUtil.getInstance();
			Map mapDetails = VMwareUtil.getvCenterRelationshipMappings(moName, linksType);
			if (mapDetails.isEmpty()) {
				params.resp.prop.put("param", moName);
				params.resp.sendResponse(response, getResponseData(params.resp, 5010));
				return;
			}
			params.resp.sendResponse(response, util.mapToJSON(mapDetails));
		} else {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
	}

	public void getVmwareEntityMapViewDetails(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String moName = request.getParameter("name");
		if (moName != null && moName.length() >= 1) {
			if (util.getUserName() != null && dbUtil.isAuthorised(moName) == false) {
				params.resp.sendResponse(response, params.resp.generateResponse(
						NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
			Properties entDetail = VMwareUtil.getEntityDetails(moName);
			if (entDetail == null) {
				params.resp.prop.put("param", moName);
				params.resp.sendResponse(response, getResponseData(params.resp, 5010));
				return;
			}
			String entType = entDetail.getProperty("ENTITY_TYPE");
			if (entType.equals("HostSystem") == false && entType.equals("VirtualMachine") == false) {
				params.resp.prop.put("param", entType);
				params.resp.sendResponse(response, getResponseData(params.resp, 5010));
				return;
			}
			Long entId = (Long) entDetail.get("ENTITY_ID");
			Map mapDetails = Collections.EMPTY_MAP;
			if (entType.equals("VirtualMachine")) {
				VMwareUtil.getInstance();
				mapDetails = VMwareUtil.getVMRelationshipMappings(entId);
			} else {
				VMwareUtil.getInstance();
				mapDetails = VMwareUtil.getHostRelationshipMappings(entId);
			}
			if (mapDetails.isEmpty()) {
				params.resp.prop.put("param", moName);
				params.resp.sendResponse(response, getResponseData(params.resp, 5010));
				return;
			}
			params.resp.sendResponse(response, util.mapToJSON(mapDetails));
		} else {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
	}

	public void deletevCenterAssociatedEvents(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String selectedEvents = request.getParameter("selectedEventsStr");
		List eventsList = new ArrayList();
		if (selectedEvents != null) {
			eventsList.addAll(Arrays.asList(selectedEvents.split(",")));
		}
		if (eventsList.isEmpty()) {
			params.resp.prop.put("params", "selectedEventsStr");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		String deviceName = request.getParameter("name");
		if (deviceName == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if ("".equals(deviceName)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		if (util.getUserName() != null && dbUtil.isAuthorised(deviceName) == false) {
			params.resp.sendResponse(response, params.resp.generateResponse(
					NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}
		Map retVal = new HashMap(1);
		if (VMwareUtil.dissociateEventsFromDevice(eventsList, deviceName)) {
			retVal.put("message", NmsUtil.GetString("weblcient.vmwareevents.delsuccess"));
		} else {
			retVal.put("error", NmsUtil.GetString("weblcient.vmwareevents.delfailed"));
		}
		params.resp.sendResponse(response, util.mapToJSON(retVal));
	}

	public void updatevCenterEventSeverity(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String severity = request.getParameter("severity");
		String eveName = request.getParameter("eventName");
		if (severity == null) {
			params.resp.prop.put("params", "severity");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		if (eveName == null) {
			params.resp.prop.put("params", "eventName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		String deviceName = request.getParameter("name");
		if (deviceName == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if ("".equals(deviceName)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		if (util.getUserName() != null && dbUtil.isAuthorised(deviceName) == false) {
			params.resp.sendResponse(response, params.resp.generateResponse(
					NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}
		Map retVal = new HashMap(1);

		if (VMwareUtil.updateDeviceEventSeverity(deviceName, eveName, severity)) {
			retVal.put("message", "Updated event severity");
		} else {
			retVal.put("message", "Failed updating event severity");
		}
		params.resp.sendResponse(response, util.mapToJSON(retVal));
	}

	public void getvCenterAssociatedEvents(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		if (isLicenseRestrictionNeeded(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, params, response)) {
			return;
		}

		String deviceName = request.getParameter("name");
		if (deviceName == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if ("".equals(deviceName)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}

		if (util.getUserName() != null && dbUtil.isAuthorised(deviceName) == false) {
			params.resp.sendResponse(response, params.resp.generateResponse(
					NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}

		VMwareUtil.getInstance();
		List<HashMap> eventsAssociated = VMwareUtil.getvCenterAssociatedEvents(deviceName);
		params.resp.sendResponse(response, util.listToJSON(eventsAssociated));
	}

	public void addEventsToVcenter(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String eventsData = request.getParameter("eventDetails");

		JSONObject eventsDetails = eventsData == null ? null : new JSONObject(eventsData);

		if (eventsDetails == null) {
			params.resp.prop.put("params", "eventDetails");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		String deviceName = request.getParameter("name");
		if (deviceName == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if ("".equals(deviceName)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		if (util.getUserName() != null && dbUtil.isAuthorised(deviceName) == false) {
			params.resp.sendResponse(response, params.resp.generateResponse(
					NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}
		try {
			Map retVal = VMwareUtil.updateEventsToVcenter(eventsDetails, deviceName);
			params.resp.sendResponse(response, util.mapToJSON(retVal));
		} catch (Exception e) {
			e.printStackTrace();
			Map retVal = new HashMap(1);
			retVal.put("message", "Failed adding the events to the vCenter");
			params.resp.sendResponse(response, util.mapToJSON(retVal));
		}
	}

	/*
	 ********************************* METHODS FOR CUSTOM LINKS FEATURE **********
	 */
	/*
	 * This method processes the request to associate the custom links to
	 * devices
	 */
	public void addCustomLink(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("name");
		String displayName = OpManagerDBUtil.getInstance().getDisplayName(deviceName);
		String link = request.getParameter("link");
		String option = request.getParameter("option");
		String url = request.getParameter("url");
		String param[] = {"name", "link", "option", "url"};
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
		if (util.getUserName() != null && dbUtil.isAuthorised(deviceName) == false) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		LinkedHashMap clDetails = new LinkedHashMap();
		clDetails.put("deviceName", deviceName);
		clDetails.put("displayName", displayName);
		clDetails.put("link", link);
		clDetails.put("option", option);
		clDetails.put("url", url);
		String toRet = APIDBUtil.getInstance().addCustomLink(clDetails, request);
		if ("".equals(toRet)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.customlink.add.failure")));
		} else if (toRet.equals(NmsUtil.GetString("webclient.device.customlink.exist"))) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, toRet));
		} else {
			params.resp.sendResponse(response, params.resp.generateResponse(toRet));
		}
	}

	/*
	 * This method deletes the set of links or all the links based on option
	 */
	public void deleteCustomLink(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("name");
		String displayName = OpManagerDBUtil.getInstance().getDisplayName(deviceName);
		String link = request.getParameter("link");
		String option = request.getParameter("option");
		String param[] = {"name", "link", "option"};
		List errList = util.getMissingParams(request, param);
		List emptyList = util.getEmptyParams(request, param);

		if (!errList.isEmpty()) {
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", util.getListAsString(emptyList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		if (util.getUserName() != null && dbUtil.isAuthorised(deviceName) == false) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		LinkedHashMap clDetails = new LinkedHashMap();
		clDetails.put("deviceName", deviceName);
		clDetails.put("displayName", displayName);
		clDetails.put("link", link);
		clDetails.put("option", option);

		if ("ALL".equalsIgnoreCase(option)) {
			String toRet = APIDBUtil.getInstance().deleteLink(link);
			if ("".equals(toRet)) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.customlink.delete.failure")));
			} else {
				params.resp.sendResponse(response, params.resp.generateResponse(toRet));
			}
		} else if ("ONE".equalsIgnoreCase(option)) {
			String toRet = APIDBUtil.getInstance().deleteLink(link);
			if ("".equals(toRet)) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.customlink.delete.failure")));
			} else {
				params.resp.sendResponse(response, params.resp.generateResponse(toRet));
			}
		} else if ("SELECTED".equalsIgnoreCase(option)) {
			String name = request.getParameter("name");
			String[] selectedDevices = name.split(",");
			String[] displayNames = new String[selectedDevices.length];
			for (int i = 0; i < selectedDevices.length; i++) {
				displayNames[i] = OpManagerDBUtil.getInstance().getDisplayName(selectedDevices[i]);
			}
			if (selectedDevices != null && selectedDevices.length != 0) {
				for (int i = 0; i < displayNames.length; i++) {
					APIDBUtil.getInstance().deleteAssociatedLink(displayNames[i], link);
				}
			}
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.customlink.delete.success")));
			return;
		}
	}

}
