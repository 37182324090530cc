package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.layer2.Layer2DBHandler;
import com.calvodex.opmanager.server.layer2.Layer2DiscoveryHandler;
import com.calvodex.opmanager.server.layer2.Layer2Util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler
{	
	
	private int getDiscoveredLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{	
		String l2MapId = request.getParameter("mapId");
		String seedDevice = request.getParameter("seedDevice");
		boolean isUpdate = "true".equals(request.getParameter("isUpdate")) ? true : false;
		boolean updateProps = "true".equals(request.getParameter("updateLayoutProps")) ? true : false;
		
		if (l2MapId == null || l2MapId.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			return 5003;
		}
		long mapId = Long.valueOf(l2MapId);
		if (mapId == -1 && request.getParameter("mapName") != null)
		{
			mapId = Layer2DBHandler.getInstance().getMapId(request.getParameter("mapName").toString());
		}
		if (seedDevice == null)
		{
			seedDevice = Layer2DBHandler.getInstance().getSeedDevice(mapId);
		}
		String layOut = request.getParameter("layOut");
		if(layOut != null)
		{
			if(!(layOut.equals("RadialTree") || layOut.equals("BalloonTree") || layOut.equals("NodeLink")))
			{
				params.resp.prop.put("param", "layOut");
				return 5009;
			}
		}
		Map respMap = Layer2Util.getInstance().getDiscoveredLayer2Mapping(mapId, layOut, false, isUpdate, updateProps); 
		if (respMap != null && !respMap.isEmpty())
		{
			params.resp.prop.put("reportsDataMap", respMap);
			params.resp.getReportsDataResponse(params, request, response);
			
		}
		else
		{
			if (seedDevice.equals(Layer2DiscoveryHandler.credFail))
			{
				return 5242;
			}
			return 5187;
		}
		return 0;
	}
	
	private int getL2Configuration(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String mapId = request.getParameter("mapId");
		if (mapId == null || mapId.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			return 5003;
		}
		String mapName = Layer2Util.getInstance().getL2MapName(Long.valueOf(mapId));
		if (mapName == null || mapId.equals("-1"))
		{
			params.resp.prop.put("params", "mapId");
			return 5278;
		}
		Map l2Config = Layer2Util.getInstance().getCompleteL2Configuration(mapName);
		params.resp.sendResponse(response, util.mapToJSON(l2Config));
		return 0;
	}
	
	private int discoverL2Devices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(NmsUtil.isOPMLiteEdition)
		{
			return 5800;
		}
		String l2MapId = request.getParameter("mapId");
		if (l2MapId == null || l2MapId.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			return 5003;
		}
		String deviceNames = request.getParameter("deviceNames");
		if (deviceNames == null || deviceNames.trim().equals(""))
		{
			params.resp.prop.put("params", "deviceNames");
			return 5003;
		}
		String[] deviceNameArr = deviceNames.split(",");
		ArrayList<String> deviceNameList = new ArrayList(Arrays.asList(deviceNameArr));
		String mapName = Layer2Util.getInstance().getL2MapName(Long.valueOf(l2MapId));
		if (mapName == null || l2MapId.equals("-1"))
		{
			params.resp.prop.put("params", "mapId");
			return 5278;
		}
		Map parentMap = Layer2DBHandler.getInstance().getParentMap(Long.valueOf(l2MapId).longValue());
		if(!parentMap.isEmpty() && !deviceNameList.isEmpty())
		{
			// keep only the requested devices that already appear in this map
			ArrayList<String> deviceListDiscInMap = new ArrayList<String>();
			for(Object devName : parentMap.keySet())
			{
				if(!deviceListDiscInMap.contains(devName.toString()))
				{
					deviceListDiscInMap.add(devName.toString());
				}
				if(!deviceListDiscInMap.contains(parentMap.get(devName).toString()))
				{
					deviceListDiscInMap.add(parentMap.get(devName).toString());
				}
			}
			deviceNameList.retainAll(deviceListDiscInMap);
		}
		if(deviceNameList.isEmpty())
		{
			return 15210;
		}
		Layer2DiscoveryHandler.getInstance().discoverL2Devices(deviceNameList,mapName);
		return 0;
	}
	
	
	private int discoverExternalObjects(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String deviceNames = request.getParameter("deviceNames");
		if (deviceNames == null || deviceNames.trim().equals(""))
		{
			params.resp.prop.put("params", "deviceNames");
			return 5003;
		}
		String[] deviceNameArr = deviceNames.split(",");
		List<String> deviceNameList = Arrays.asList(deviceNameArr);
		discoverExternalObjects(deviceNameList);
		return 0;
	}

	public void discoverExternalObjects(final List<String> deviceList) throws Exception
	{
		new Thread()
		{
			@Override
			public void run()
			{
				startExternalNodeDiscovery(deviceList);
			}
		}.start();
		
	}

	private void startExternalNodeDiscovery(List<String> deviceList) {
		
		String discoveryResult;
		String netMask = "255.255.255.0";
		
		new HashMap();
		try
		{
			String[] credArray = CredentialsUtil.getInstance().getAssociatedCredentials(deviceList);
			Map<String, Map> moidMap = DiscoveryUtil.getInstance().fetchExternalMoidMappings(deviceList);
			List devIPList = OpManagerDBUtil.getInstance().getIPAddressListForDevices(deviceList);
			DiscoveryUtil.getInstance().deleteExternalObjectMO(deviceList);
			discoveryResult = NetworkDiscovery.getInstance().startDiscovery(null, null, devIPList, credArray, netMask, netMask, false, -1, false);
			DiscoveryUtil.getInstance().insertIntoExternalMoidMappings(moidMap);
			DiscoveryAPI.println(1,"ExternalNodeDiscovery :: Devices to discover :: "+devIPList +", result : "+discoveryResult);
		}
		catch (Exception ex)
		{
			DiscoveryAPI.println(1,"ExternalNodeDiscovery :: Error Occurred while discoveringExternalObjects :: "+deviceList);
			OpManagerLogger.printErr(1, "Error Occurred while discoveringExternalObjects..", ex);
		}
	}
	
	
	public void exportToVisio(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Collection allowedPermissions = new HashSet();
		allowedPermissions.add("mapsWrite");
		allowedPermissions.add("discoveryWrite");
		
		if(!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)){
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
			return;
		}
		String mapId = request.getParameter("mapId");
		
		if(mapId == null || mapId.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}
		
		boolean visioExport = Layer2Util.getInstance().exportToVisio(Long.valueOf(mapId), response, request);
		
		if(!visioExport)
		{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.layer2.mapping.notexist")));
		}
	}
	
	public void insertLayer2SampleData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Collection allowedPermissions = new HashSet();
		allowedPermissions.add("mapsWrite");
		allowedPermissions.add("discoveryWrite");
		
		if(!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)){
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
			return;
		}
		
		String mapName = request.getParameter("mapName");
		String numberOfLevels = request.getParameter("numberOfLevels");
		String numberOfNodesPerParent = request.getParameter("numberOfNodesPerParent");
		
		if(mapName == null || mapName.isEmpty()){
			params.resp.prop.put("params", "mapName");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return ;
		}
		
		long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
		if(mapId != -1){
			params.resp.prop.put("mapName", mapName);
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5184));
			return ;
		}
		
		if(!APIUtil.getInstance().isNumber(numberOfLevels)){
			params.resp.prop.put("param", "numberOfLevels");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return ;
		}
		
		if(!APIUtil.getInstance().isNumber(numberOfNodesPerParent)){
			params.resp.prop.put("param", "numberOfNodesPerParent");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return ;
		}
		
		int levels = Integer.parseInt(numberOfLevels);
		if(levels > 7){
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5009, NmsUtil.GetString("numberOfLevels should be less than or equal to 7")));
			
			return ;
		}
		
		
		int nodesPerParent = Integer.parseInt(numberOfNodesPerParent);
		
		if(nodesPerParent > 5){
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5009, NmsUtil.GetString("numberOfNodesPerParent should be less than or equal to 5")));
			return ;
		}
		
		boolean isDone = Layer2Util.getInstance().simulateAndInsert(mapName, levels, nodesPerParent);
		
		if(isDone){
			params.resp.sendResponse(response,
					params.resp.generateResponse(NmsUtil.GetString("Data successfully simulated for ::::"+mapName)));
		}
		else{
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5000, NmsUtil.GetString("Error while simulating data for ::::" +mapName)));
		}
	}
	
	
	
	
	public void deleteInterfaces(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Properties userProps = (Properties)APIThreadLocal.get();
		boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
		if(!isUserAuthorized){
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
			return;
		}
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		String interfaceName = request.getParameter("name");
		Properties criteria = null;
		if(interfaceName == null)
		{					
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}
		if("".equals(interfaceName))
		{
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
			return;
		}
		
		String[] interfaces = interfaceName.split(",");
		if(!APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces)){
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
			return;
		}
		
		try
		{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("ManagedObject"));
			sqi.addSelectColumn(new Column("ManagedObject", "*"));
			// 8: IN comparison
			sqi.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), interfaces, 8));
			DataObject dobj = DataAccess.get(sqi);
			if(dobj.isEmpty())
			{
				params.resp.prop.put("param", "name");
				params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
				return;
			}
			criteria = new Properties();			
			if(NmsUtil.leeEnabled){
				criteria.setProperty("name", interfaceName);
				topoAPI.deleteObjects("com.adventnet.nms.topodb.SnmpInterface", criteria);
			}else{
			    DiscoveryAPI.println("Delete interface action triggered.");
			    for(String intf : interfaces){
					deleteInterface(intf, topoAPI);
				}
			}
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.interface.delete.success")));
		}
		catch(Exception e)
		{
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
		}
	}
	
	private void deleteInterface(String interfaceName, TopoAPI topoAPI){

		try{
		    ManagedObject interfaceToDelete = topoAPI.getByName(interfaceName);
		    if(interfaceToDelete != null){
			boolean isManaged = interfaceToDelete.getManaged();
			String parentNode = ((SnmpInterface)interfaceToDelete).getParentNode();
			if(isManaged){
				InterfaceHandlingDBUtil.decrementIntfCount();
				InterfaceHandlingDBUtil.decrementDevIntfCount(parentNode);
			}
			topoAPI.deleteObject(interfaceToDelete, false, false);
			SnmpInterface interfaceToBeDeleted = (SnmpInterface)interfaceToDelete;
			InterfaceHandlingDBUtil.getInstance().addToDeletedInterfacesTable(interfaceToBeDeleted.getIfIndex(), interfaceName, interfaceToBeDeleted.getParentNode(), interfaceToDelete.getDisplayName(), interfaceToBeDeleted.getIfDescr(), interfaceToBeDeleted.getIfSpeed(), interfaceToBeDeleted.getIpAddress(), interfaceToBeDeleted.getIsSubInterface(), "RemovedByUser");
			DiscoveryAPI.println("Interface Deleted: Interface Name: " + interfaceToDelete.getName() + ", Display Name: " + interfaceToDelete.getDisplayName());
			String message = NmsUtil.GetString("webclient.common.widgets.intfname") + " : " + interfaceToDelete.getDisplayName() + " " + NmsUtil.GetString("webclient.api.interface.delete.success");
			Properties auditProps = new Properties();
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("MOID", MODBUtil.getInstance().getMoID(parentNode)+"");
			auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.interface.delete.success")+"");
			auditProps.put("DESCRIPTION", message);
			AuditUtil.getInstance().auditEntry(auditProps);
		     }
		}catch(Exception x){
			x.printStackTrace();
		}
	}
	
	public void getIPMIDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String nameOfTheMO=request.getParameter("deviceName");
		if(nameOfTheMO == null)
		{					
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}
		if("".equals(nameOfTheMO))
		{
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
			return;
		}
		
		OpManagerObject obj = util.getMO(nameOfTheMO);
		if(obj == null)
		{
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return;
		}	
		Properties moProp = obj.getProperties();
		
		String ipAddress = moProp.getProperty("ipAddress");
		long moid = MODBUtil.getInstance().getMoID(nameOfTheMO);
		Properties prop = new Properties();
		prop.setProperty("ipAddress", ipAddress);
		String ipmiIP = null;
		Iterator iterator;
		// 0: EQUAL comparison
		DataObject dataObject = DataAccess.get("CONFIGIPMI", new Criteria(new Column("CONFIGIPMI", "MOID"), Long.valueOf(moid), 0));
		if(dataObject.isEmpty())
		{
			
			prop.setProperty("ipmiIP", "");
		}
		else
		{
			iterator = dataObject.getRows("CONFIGIPMI");
			if(iterator.hasNext())
      	{
      	Row row=(Row)  iterator.next();
      	ipmiIP= row.get("IPADDRESS").toString();
      	}
			prop.setProperty("ipmiIP", ipmiIP);
		}
		prop.setProperty("nameOfTheMO", nameOfTheMO);
		params.resp.sendResponse(response, util.propertiesToJson(prop));
	}
		
	
}
