package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.nutanix.NutanixDBUtil;
import com.calvodex.opmanager.nutanix.NutanixDiscoveryUtil;
import com.calvodex.opmanager.nutanix.NutanixLogger;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

public class DeviceApiHandler extends DefaultAPIHandler {

	public void getNxInventoryForUpdate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		if (isLicenseRestrictionNeeded(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, params, response)) {
			return;
		}

		String nameOfTheMO = request.getParameter("name");
		if(nameOfTheMO == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		TopoAPI api = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		OpManagerObject obj = (OpManagerObject)api.getByName(nameOfTheMO);
		if(obj == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		if(!obj.getManaged()) {
			NutanixLogger.printLog(4, "Rediscovery not proceeding for "+nameOfTheMO+" since it is not managed");
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.rediscovery.unmanaged")));
			return;
		}

		if(VirtualizationUtil.isDevicePrimaryStateDown(nameOfTheMO)){
			NutanixLogger.printLog(4, "Rediscovery not proceeding for "+nameOfTheMO+" since HA Primary state is down");
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.admin.addnode.error.notreachable")));
			return ;
		}

		Map discoverDetails = new NutanixDiscoveryUtil().getDiscoverableEntities(nameOfTheMO, obj.getVirtualType(), null, true);
		if(discoverDetails != null && discoverDetails.get("ErrorMessage") == null && discoverDetails.get("entityProps") != null) {
			HashMap nxInventory = new HashMap();
			Map inventoryDetails = (Map)discoverDetails.get("entityProps");
			nxInventory.put("clusters", inventoryDetails.get("clusters"));
			nxInventory.put("host_first_node", inventoryDetails.get("host_first_node"));
			nxInventory.put("cluster_first_node", inventoryDetails.get("cluster_first_node"));
			nxInventory.put("hostSelectedList", inventoryDetails.get("hostSelectedList"));
			nxInventory.put("vmSelectedList", inventoryDetails.get("vmSelectedList"));
			nxInventory.put("containsPoweredOffVms", inventoryDetails.get("containsPoweredOffVms"));
			nxInventory.put("autoVmDiscovery", inventoryDetails.get("autoVmDiscovery"));
			nxInventory.put("updateInterval", inventoryDetails.get("updateInterval"));
			nxInventory.put("deviceName", nameOfTheMO);
			nxInventory.put("moid", obj.getMoID());
			params.resp.prop.put("deviceMap", nxInventory);
			params.resp.addDeviceResponse(params, request, params.response);

		}else if(discoverDetails != null && discoverDetails.get("ErrorMessage") != null){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, (String)discoverDetails.get("ErrorMessage")));
		}
	}
	public void updateNutanixInventory(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		if (isLicenseRestrictionNeeded(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, params, response)) {
			return;
		}

		String parentUuid = request.getParameter("parentUuid");
		DataObject entDO = NutanixDBUtil.getInstance().getIDFromUUID(parentUuid);
		if (entDO != null && !entDO.isEmpty()) {
		}else {
			params.resp.prop.put("param", "parentUuid");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return ;
		}

		String virtualMachines = request.getParameter("virtualMachines");
		String selectedCreds = request.getParameter("credentialNames");
		String isFirstTimeDiscovery = request.getParameter("isFirstTimeDiscovery");
		String autoVmDiscovery = request.getParameter("isAutoDiscovery");

		boolean isFirstTimeDisc = false;
		if(isFirstTimeDiscovery != null && isFirstTimeDiscovery.equals("true")){
			isFirstTimeDisc = true;
		}

		String msg = NmsUtil.GetString("webclient.nutanix.discovery.failed");
		String status = "false";
		Properties resultProp = new Properties();
		try {
			String[] credArray = null;

			if(selectedCreds != null) {
				credArray = APIUtil.getInstance().trimArray(selectedCreds.split(","));
			}
			List<String> selectedVMs = new ArrayList<String>(Arrays.asList(APIUtil.getInstance().trimArray(virtualMachines.split(","))));
			String updateInterval = request.getParameter("updateInterval");
			resultProp = NutanixDiscoveryUtil.performNXInventoryDiscovery(parentUuid, selectedVMs, credArray, isFirstTimeDisc, updateInterval, autoVmDiscovery);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		msg = (String)resultProp.get("result");
		status = (String)resultProp.get("status");
		if(status != null && status.equals("true")) {
			params.resp.sendResponse(response, params.resp.generateResponse(msg));
		} else {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
		}
	}
	public void getNutanixMapViewDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String moName = request.getParameter("name");
		if(moName == null || moName.length() < 1) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return ;
		}
		else if(util.getUserName() != null && !dbUtil.isAuthorised(moName)) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}

		Map mapDetails = NutanixUtil.getNutanixRelationshipMappings(moName);
		if(!mapDetails.isEmpty()) {
			params.resp.sendResponse(response, util.mapToJSON(mapDetails));
		} else {
			params.resp.prop.put("param", moName);
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
	}
	public void getDeviceAssociatedProcessMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String nameOfTheMO = request.getParameter("name");
		OpManagerObject obj = util.getMO(nameOfTheMO);
		if(obj == null) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		} else if(util.getUserName() != null && !dbUtil.isAuthorised(nameOfTheMO)) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}

		long moid = obj.getMoID();
		List<Properties> procList = ProcessMonitorDBUtil.getInstance().getProcesses(moid, false);
		List<Properties> toRet = new ArrayList<Properties>();
		for(int ind=0; ind<procList.size(); ind++) {
			Properties each = procList.get(ind);
			Properties temp = new Properties();
			toRet.add(temp);
			temp.setProperty("displayName", each.getProperty("name"));
			temp.setProperty("processName", each.getProperty("proName"));
			temp.setProperty("path", each.getProperty("path"));
			temp.setProperty("cmdLineArgs", each.getProperty("cmdLineArgs"));
			temp.setProperty("status", each.getProperty("statusStr"));
		}

		if(!toRet.isEmpty()) {
			params.resp.sendResponse(response, util.listToJSON(toRet));
		} else {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.notavailable")));
		}
	}
	public void getDeviceAssociatedServiceMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String nameOfTheMO = request.getParameter("name");
		OpManagerObject obj = this.util.getMO(nameOfTheMO);
		if (obj == null) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		if ((this.util.getUserName() != null) && (!this.dbUtil.isAuthorised(nameOfTheMO))) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}
		Vector servObjects = OpManagerServerUtil.getDiscoveredServiceObjects(nameOfTheMO);

		APIUtil util = this.util;
		Map servMon = APIUtil.getServiceStatus(servObjects, new Properties(), nameOfTheMO);

		List<Properties> servList = (List)servMon.get("monitors");
		List<Properties> toRet = new ArrayList();
		if (servList == null) {
			servList = new ArrayList();
		}
		for (int ind = 0; ind < servList.size(); ind++) {
			Properties each = (Properties)servList.get(ind);
			Properties temp = new Properties();
			toRet.add(temp);
			temp.setProperty("name", each.getProperty("name"));
			temp.setProperty("portNo", each.getProperty("portNo"));
			temp.setProperty("status", each.getProperty("statusStr"));
		}
		if (!toRet.isEmpty()) {
			params.resp.sendResponse(response, this.util.listToJSON(toRet));
		} else {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.notavailable")));
		}
	}
	public void getDeviceAssociatedWindowsServiceMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String nameOfTheMO = request.getParameter("name");
		OpManagerObject obj = util.getMO(nameOfTheMO);
		if(obj == null) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		} else if(util.getUserName() != null && !dbUtil.isAuthorised(nameOfTheMO)) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}

		Properties moProps = obj.getProperties();
		String protocol = "";
		if(!moProps.getProperty("type").equalsIgnoreCase("Unknown")) {
			protocol = util.getProtocolForDevice(nameOfTheMO, obj.getMoID(), moProps.getProperty("type"));
		}
		obj.getType();
		String vendorName = OpManagerUtil.getVendorName(nameOfTheMO);
		Map winServices = null;
		if(vendorName != null && (vendorName.toLowerCase().indexOf("microsoft") != -1 || HyperVUtil.isHyperV(obj) || protocol.equalsIgnoreCase("WMI"))) {
			winServices = util.fetchDeviceNTServiceDetails(nameOfTheMO);
			Vector<Properties> winServVec = (Vector<Properties>) winServices.get("monitors");
			List<Properties> toRet = new ArrayList<Properties>();
			for(int ind=0; ind<winServVec.size(); ind++) {
				Properties each = winServVec.get(ind);
				Properties temp = new Properties();
				toRet.add(temp);
				temp.setProperty("displayName", each.getProperty("name"));
				temp.setProperty("serviceName", each.getProperty("serviceName"));
				temp.setProperty("status", each.getProperty("statusStr"));
				temp.setProperty("serviceID", each.getProperty("serviceID"));
			}

			if(!toRet.isEmpty()) {
				params.resp.sendResponse(response, util.listToJSON(toRet));
				return;
			}
		}

		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.devices.snapshot.vithresholdmonitors.notavailable")));
	}
	public void listSnmpEnabledDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		ResultSet rs = null;
		PreparedStatement ps = null;
		Map devicesMap  = null;
		String query = null;
		String username = null;

		try {
			devicesMap  = new HashMap();
			username = APIUtil.getInstance().getUserName();
			query = "select mo.Name, mo.DisplayName from ManagedObject mo inner join OpManagerObject opm on mo.name = opm.name inner join TopoObject tob on mo.name = tob.name AND tob.issnmp='true' ";
			if(username != null){
				String bvQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("opm.NAME", username);
				query +=bvQuery;
			}

			ps = RelationalAPI.getInstance().getConnection().prepareStatement(query);
			rs = ps.executeQuery();
			while(rs.next()){
				devicesMap.put(rs.getString(1), rs.getString(2));
			}
			params.resp.sendResponse(response, util.mapToJSON(devicesMap));
		} catch(Exception ex){
			ex.printStackTrace();
			params.resp.sendResponse(response, NmsUtil.GetString("webclient.api.xml.generr"));
		}finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void getAllVmHosts(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String moID = request.getParameter("deviceID");
		if(moID == null) {
			params.resp.prop.put("param", "deviceID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		List retList = dbUtil.getAllVmHosts(new Long(moID));
		params.resp.sendResponse(response, util.listToJSON(retList));
	}
	public void updatePollInterval(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String deviceName = request.getParameter("name");
		if(deviceName == null){
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		String interval = request.getParameter("pollInterval");
		if(interval == null){
			params.resp.prop.put("param", "pollInterval");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		// the requested interval is multiplied by 60 before it is stored
		this.util.updatePollInterval(deviceName, (Integer.valueOf(interval).intValue() * 60));
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.pollinterval.update")));
	}
	public void addToGroup(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String groupName = request.getParameter("groupName");
		if(groupName == null){
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}else if(groupName.trim().equals("")){
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		String groupType = request.getParameter("groupType");
		if(groupType == null){
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}else if(groupType.trim().equals("")){
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}

		boolean isGroupNameExists = LogicalGroupUtil.getInstance().isGroupNameExist(groupName);
		if(isGroupNameExists == false){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.logicalgroup.groupname.notfound")));
			return;
		}

		String selectedMembers = request.getParameter("selectedMembers");
		int responseID=0;
		String selType=null;
		if(selectedMembers !=null && !selectedMembers.trim().equals("")){
			ArrayList newMoidList = (ArrayList)MODBUtil.getInstance().getIdForMONames(selectedMembers.split(","));
			if(newMoidList.isEmpty()){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), selectedMembers)));
				return;
			}
			if("device".equals(groupType)){
				responseID = LogicalGroupUtil.getInstance().addToGroup(groupName,groupType,newMoidList,"LOGICALGROUPTODEVICE");
				selType = NmsUtil.GetString("webclient.logicalgroup.devices");
			}
			else if("interface".equals(groupType)){
				responseID = LogicalGroupUtil.getInstance().addToGroup(groupName,groupType,newMoidList,"LOGICALGROUPTOINTERFACE");
				selType = NmsUtil.GetString("webclient.logicalgroup.interfaces");
			}
		}
		if(selType!=null){
			if(responseID==0)
				params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.associate.success"), selType)));
			else if(responseID==7505)
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.associate.failed"), selType)));
			else{
				params.resp.sendResponse(response, getResponseData(params.resp, responseID));
			}
		}
	}
	public void updateSnapshotDials(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String deviceMOName = request.getParameter("deviceMOName");
		OpManagerObject obj = util.getMO(deviceMOName);
		if(obj == null){
			params.resp.prop.put("param", "deviceMOName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		String deviceType = obj.getType();
		OpManagerLogger.printLog(4, "EnableDisableDials:::deviceType is "+deviceType);
		if(deviceType != null && dbUtil.updateSnapshotDials(request, deviceType))
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("UpdatedSuccessFully")));
		else
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
	}
}
