package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.MerakiAPIUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netflow.api.APIError;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.handler.DefaultApiHandler;
import com.adventnet.netflow.flow.collector.NetFlowService;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netutils.api.spm.SPMAPIUtil;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.sensor.util.SensorUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.ipmi.IPMIDBUtil;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.calvodex.opmanager.server.util.DeviceSynchHandler;
import com.calvodex.opmanager.storage.StorageUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler
{
	/*
	 * Builds the summary of a device (properties, status, snapshot details and
	 * widget visibility) and sends it as the device details response.
	 */
	public void getDeviceSummary(APIRequestParams objRequest, HttpServletRequest request, HttpServletResponse response) throws Exception{
		Vector servObjects = new Vector();
		Map deviceSummary = new LinkedHashMap();
		Properties respTimes = null;

		String nameOfTheMO = request.getParameter("name");
		String ipaddr = request.getParameter("ip");
		String dName = null;
		String deviceProtocol = null;
		
		Properties userProps = util.getUserDetailsForKey(request.getParameter("apiKey"));
		long userID = new Long(userProps.getProperty("USERID")).longValue();
		

		if(request.getParameter("RouterID") != null){
			if(!ApiDBUtil.getInstance().isValidDevice(request.getParameter("RouterID"),false)){
				APIError.getGeneralError(request,response,"Device ID ["+request.getParameter("RouterID")+"] is not valid");
				return;
			}
			if(request.getParameter("name") == null){
				ipaddr = ApiDBUtil.getInstance().getRouterIP(request.getParameter("RouterID"));
				ArrayList moDet = ApiDBUtil.getInstance().getOPMDeviceName(Long.parseLong(request.getParameter("RouterID")));
				if(moDet == null){
					OpManagerLogger.printLog(3, "Minor : OPM does not hav the device entry .IP="+ipaddr);      
					DeviceSynchHandler.getInstance().nfaDevices.remove(Long.valueOf(request.getParameter("RouterID")));                                                 
					ApiDBUtil.getInstance().deleteOPMtoNFAmapping(request.getParameter("RouterID"));
					DeviceSynchHandler.getInstance().addDeviceInQueue(ipaddr,"NFA",Long.valueOf(ApiDBUtil.getInstance().getRID(ipaddr)),null,new NetFlowService().getSNMPID(Long.parseLong(request.getParameter("RouterID"))));
					APIError.getGeneralError(request,response,"Device Sync in progress. Try after few minutes.");
					return;
				}
				nameOfTheMO = (String)moDet.get(0);

			}
		}
		if(NmsUtil.isRMMEdition){
			int markedState = RMMEndpointsUtil.getInstance().getDeviceMarkedState(nameOfTheMO);
                        deviceSummary.put("markedForDeletion",markedState == 2);
			deviceSummary.put("markedForUnmanage",markedState == 1);
			if(markedState == 2){
				objRequest.resp.sendResponse(response,util.mapToJSON(deviceSummary));
				return;
			}
		}
		OpManagerObject obj = null;
		
		String virtualEntity =  (String) request.getParameter("virtualEntity");
		Properties threadLocalProps = (Properties)com.adventnet.me.opmanager.server.util.APIThreadLocal.get();
		boolean isCustomer = (Boolean)threadLocalProps.get("isCustomer");
		
		if(nameOfTheMO != null){
			obj = util.getMO(nameOfTheMO);
			if(obj==null && "FlowDevice".equalsIgnoreCase(request.getParameter("snapType"))){
				//Disable the property and delete the device
				OpManagerLogger.printLog(3, "Minor : Disabling system property and readding the device .IP="+ipaddr);
				DiscoveryUtil.deviceMoidMap.remove(nameOfTheMO);
				DiscoveryUtil.externalDevices.remove(nameOfTheMO);
				DeleteDevices chk=new DeleteDevices();
				chk.delete(new String[]{nameOfTheMO});

				ApiDBUtil.getInstance().disableExternalNodeProp(request.getParameter("RouterID"));
				DeviceSynchHandler.getInstance().nfaDevices.remove(Long.valueOf(request.getParameter("RouterID")));
				DeviceSynchHandler.getInstance().addDeviceInQueue(ipaddr,"NFA",Long.valueOf(ApiDBUtil.getInstance().getRID(ipaddr)),null,new NetFlowService().getSNMPID(Long.parseLong(request.getParameter("RouterID"))));
				APIError.getGeneralError(request,response,"Device Sync in progress. Try after few minutes.");
				return;		                
			}
			if(obj == null){    	    		
				TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
				ManagedObject mObj = tApi.getByName(nameOfTheMO);

				if (mObj != null) {
					String virtualMOType=mObj.getType();

					if (virtualMOType.equals("VMware-Datastore")){
						
						if ( isLicenseRestrictionNeeded(Boolean.TRUE,Boolean.TRUE,Boolean.FALSE,objRequest, response) )
						{
							return;
						}
						
						Long moidOfDS = VMwareDBUtil.getInstance().getMoidIFDatastore(nameOfTheMO);
						if (moidOfDS != null){
							String nameOfParentDevice = VMwareUtil.getInstance().getVcNameForDsMoid(moidOfDS);
							if(isCustomer && !dbUtil.isAuthorised(nameOfParentDevice)){
								objRequest.resp.sendResponse(response, objRequest.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
								return;
							}
						}

						Properties dsProps = VMwareUtil.getEntityDetailsMODO(nameOfTheMO);
						if(dsProps!=null && dsProps.get("ENTITY_ID")!=null){
							Long datastoreID=(Long)dsProps.get("ENTITY_ID");
							Map storeSummary =VMwareUtil.getInstance().getVMDataStoreDetails(datastoreID);
							storeSummary.put("snapDetails",com.adventnet.me.opmanager.server.widgets.SnapshotDetails.getSnapDetailsList("virtualDatastore"));
							if(NmsUtil.isMSPCentral){
								long customerID = mObj.getSiteID();
								storeSummary.put("customerID", customerID+"");
							}
							objRequest.resp.sendResponse(objRequest.response,util.mapToJSON(storeSummary));
							return;
						}
					}
				}			
			}			
		}else{
			Map opmdetails = APIDBUtil.getInstance().getOPMDetails(ipaddr);		
			String name = (String)opmdetails.get("Name");
			if(name == null){
				if (virtualEntity != null){
					if (virtualEntity.equals("XenPool")){
						String poolIDStr =  (String) request.getParameter("entity");
						if (poolIDStr != null && !"".equals(poolIDStr )){
							Map poolSummary =XenUtil.getInstance().getXenPoolDetails(Long.parseLong(poolIDStr));
							poolSummary.put("isXenPool","true");
							poolSummary.put("snapDetails",com.adventnet.me.opmanager.server.widgets.SnapshotDetails.getSnapDetailsList(virtualEntity));
							objRequest.resp.sendResponse(response,util.mapToJSON(poolSummary));
							return;
						}else{
							objRequest.resp.prop.put("param", "entity");
							objRequest.resp.sendResponse(response,getResponseData(objRequest.resp,5009));
							return;
						}
					}else{
						objRequest.resp.prop.put("param", "virtualEntity");
						objRequest.resp.sendResponse(response,getResponseData(objRequest.resp,5009));
						return;
					}
				}
				long resourceID=RESTApiQueryUtil.getInstance().getResourceFromIP(ipaddr,userID);
				if (resourceID > 0){
					deviceSummary.put("isNFAAlone", true);
					deviceSummary.put("isNCMDevice", true);
					deviceSummary.put("ncmDeviceID", resourceID);
				}else{
					deviceSummary.put("isNFAAlone", false);
					deviceSummary.put("isNCMDevice", false);
				}
				objRequest.resp.prop.put("deviceDetails",deviceSummary);
				objRequest.resp.deviceDetailsResponse(objRequest,request,response);
				return;
			}
			nameOfTheMO = name;
			obj = util.getMO(nameOfTheMO);
			deviceSummary.put("isNFAAlone", false);
			deviceSummary.put("isNCMDevice", false);
			if(NmsUtil.isMSPCentral){
				long customerID = ((ManagedObject) obj).getSiteID();
				deviceSummary.put("customerID", customerID+"");
			}
		}

		if(obj == null){
			objRequest.resp.prop.put("param", "name");
			objRequest.resp.sendResponse(response,getResponseData(objRequest.resp,5009));  
			return;    		
		}
		nameOfTheMO = obj.toString();
		if(isCustomer && !dbUtil.isAuthorised(nameOfTheMO)){
			objRequest.resp.sendResponse(response, objRequest.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;    		    	        	
		}
		long probeId = obj.getProbeID();
		long moid = obj.getMoID();
		if(NmsUtil.isMSPCentral){
			long customerID = ((ManagedObject) obj).getSiteID();
			deviceSummary.put("customerID", customerID+"");
			SecurityUtil.getCurrentRequest().setAttribute("selCustomerID",customerID);
			SecurityUtil.getCurrentRequest().setAttribute("regionID",probeId);
			SecurityUtil.getCurrentRequest().setAttribute("takeMSPDetailsFromAttributes",true);
		}

		String statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);
		if(obj.getCategory().equalsIgnoreCase("server") || obj.getCategory().equalsIgnoreCase("DomainController")){
			servObjects = OpManagerServerUtil.getDiscoveredServiceObjects(nameOfTheMO);
			respTimes = ServiceResponseTime.getResponseTimes(nameOfTheMO,OpManagerServerUtil.getDiscoveredServices(nameOfTheMO,servObjects), statsTableName);
		}else{	    			
			respTimes = ServiceResponseTime.getResponseTimes(nameOfTheMO,new Properties(),statsTableName);
		}
		Properties moProps = obj.getProperties();

		//access points use the poll setting of their report server
		String pollUsingIP = moProps.getProperty("POLLUSINGIPADDRESS");
		WLCAPDetails apDetails = WLCTopoUtil.getInstance().getAPDetailsIfAPMO(obj);
		boolean isAPDevice = false;
		if(apDetails != null){
			isAPDevice = true;
			pollUsingIP = APIUtil.getInstance().getPollString(apDetails.getReportServer());
		}
		if(pollUsingIP.equalsIgnoreCase("true")){
			deviceSummary.put("pollUsingIPorDNS", "PollUsingIP");
		}else{
			deviceSummary.put("pollUsingIPorDNS", "PollUsingDNS");
		}

		dName = Boolean.valueOf(pollUsingIP).booleanValue()? moProps.getProperty("ipAddress") : moProps.getProperty("dnsName");
		deviceSummary.put("dName", dName);
		Map<String, String> isIPMIServer=IPMIDBUtil.getInstance().getIPMIFromManagedServerMOID(moid);
		if(!isIPMIServer.isEmpty()){
			deviceSummary.put("ipmiDetails", isIPMIServer);
		}
		//guarding DeviceReachable property to send proper status
		if(obj.getUserProperty("DeviceReachable")!=null && obj.getUserProperty("DeviceReachable").equalsIgnoreCase("no") && !"virtualdevice".equalsIgnoreCase(obj.getCategory()) ){
			deviceSummary.put("status",NmsUtil.GetString("webclient.snapshot.notreachable.title"));
			deviceSummary.put("managed",moProps.getProperty("managed"));
			deviceSummary.put("statusImg","/images/devices/status7.gif");
			deviceSummary.put("isDevicePingable",String.valueOf(false));
		}else{
			deviceSummary.put("status",NmsUtil.GetString(moProps.getProperty("stringstatus")));
			deviceSummary.put("managed",moProps.getProperty("managed"));
			deviceSummary.put("statusImg","/images/devices/status"+moProps.getProperty("status")+".gif");
			deviceSummary.put("isDevicePingable",String.valueOf(true));
		}
		deviceSummary.put("statusNum",moProps.getProperty("status"));
		deviceSummary.put("statusNum",moProps.getProperty("status"));
		deviceSummary.put("state",moProps.getProperty("state"));
		//guarding DeviceReachable property to send proper status
		if(obj.getUserProperty("DeviceReachable")!=null && obj.getUserProperty("DeviceReachable").equalsIgnoreCase("no") && !"virtualdevice".equalsIgnoreCase(obj.getCategory())){
			deviceSummary.put("statusStr",NmsUtil.GetString("webclient.snapshot.notreachable.title"));
			deviceSummary.put("statusNum",7);
		}else{
			if(moProps.getProperty("stringstatus").equals("Unknown") && moProps.getProperty("status").equals("7")){
				deviceSummary.put("statusStr",NmsUtil.GetString("UnManaged"));
			}
			else{
				deviceSummary.put("statusStr",NmsUtil.GetString(moProps.getProperty("stringstatus")));
			}
		}
		deviceSummary.put("statusStr", deviceSummary.get("status"));

		deviceSummary.put("category",moProps.getProperty("category"));

		String ipAddress = moProps.getProperty("ipAddress");
		long resourceID=RESTApiQueryUtil.getInstance().getResourceFromIP(ipAddress,userID);
		if (resourceID > 0){
			deviceSummary.put("isNCMDevice", true);
			deviceSummary.put("ncmDeviceID", resourceID);
		}else{
			deviceSummary.put("isNCMDevice", false);
		}

		deviceSummary.put("displayCategory",NmsUtil.GetString(CategoryHandler.getInstance().getMapDisplay(moProps.getProperty("category"))));
		String parentCategory = CategoryHandler.getInstance().getParentCategory(moProps.getProperty("category"));
		if(parentCategory != null){
			deviceSummary.put("isADEnabled",parentCategory.equalsIgnoreCase("DomainController"));
			deviceSummary.put("parentCategory",parentCategory);
		}else{
			deviceSummary.put("isADEnabled",obj.getCategory().equalsIgnoreCase("DomainController"));
		}
		deviceSummary.put("ipAddress",moProps.getProperty("ipAddress"));
		deviceSummary.put("deviceName", moProps.getProperty("name"));
		if(NmsUtil.isMSPCentral){
			deviceSummary.put("regionID", "" + probeId);
		}
		int hardDiskSize = Integer.valueOf(moProps.getProperty("hardDiskSize"));
		deviceSummary.put("hardDiskSize", hardDiskSize >0 ? hardDiskSize : "NA");
		deviceSummary.put("moID",moProps.getProperty("moID"));
		SDPDao.getInstance();
		deviceSummary.put("enableAssetLink",SDPDao.getAssetIDForDevice(moProps.getProperty("moID")));
		deviceSummary.put("sysName", moProps.getProperty("sysName"));
		int ramSize = Integer.valueOf(moProps.getProperty("ramSize"));
		deviceSummary.put("ramSize", ramSize >0 ? ramSize : "NA");

		deviceSummary.put("hardDiskSizeWithUnit",hardDiskSize> 0? (hardDiskSize >= 1024 ? ((hardDiskSize/1024) + " " + NmsUtil.GetString("webclient.size.terabyte") ) : (hardDiskSize + " " + NmsUtil.GetString("webclient.map.filefoldermonitor.units.gigabyte"))) : "NA" );
		double ramSizeInMB = Double.valueOf(moProps.getProperty("ramSize"));
		deviceSummary.put("ramSizeWithUnit",ramSizeInMB > 0 ? (ramSizeInMB >= 1024 ? (Math.round(ramSizeInMB/1024) + " " + NmsUtil.GetString("webclient.map.filefoldermonitor.units.gigabyte")) : (Math.round(ramSizeInMB) + " " + NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte"))) : "NA" );
		deviceSummary.put("isDHCP", Boolean.valueOf(moProps.getProperty("isDHCP")));
		deviceSummary.put("snmpport",moProps.getProperty("snmpport"));
		deviceSummary.put("displayName",moProps.getProperty("displayName"));
		deviceSummary.put("sysDescr",moProps.getProperty("sysDescr"));
		deviceSummary.put("trimmedsysDescr", util.getCompactName(moProps.getProperty("sysDescr"),255));
		deviceSummary.put("dnsName", moProps.getProperty("dnsName"));
		deviceSummary.put("isSNMP",Boolean.valueOf(moProps.getProperty("isSNMP")));
		deviceSummary.put("isRouter",Boolean.valueOf(moProps.getProperty("isRouter")));
		deviceSummary.put("isInterface",Boolean.valueOf(moProps.getProperty("isInterface")));
		String type = moProps.getProperty("type");
		deviceSummary.put("type", moProps.getProperty("type"));
		deviceSummary.put("Encoding", obj.getEncoding());
		deviceSummary.put("isNetwork",Boolean.valueOf(moProps.getProperty("isNetwork")));

		SDPDao.getInstance();
		String assetID = SDPDao.getAssetIDForDevice(moProps.getProperty("moID"));
		if(!("".equals(assetID))){
			String assetURL = SDPTPIHandler.getInstance().getAssetLinkForDevice(assetID);
			if(!("".equals(assetURL))){
				deviceSummary.put("enableAssetLink", true);
				deviceSummary.put("assetID", assetID);
				deviceSummary.put("assetURL", assetURL);
			}
		}
		
		//ipaddr	
		ipaddr = (ipaddr != null) ? ipaddr : moProps.getProperty("ipAddress");
		Long rID=((Long)NetFlowExtendedUtil.mipVsrid.get(ipaddr)!= null) ? (Long)NetFlowExtendedUtil.mipVsrid.get(ipaddr) : (((Long)NetFlowUtil.ipVsId.get(ipaddr) != null)? (Long)NetFlowUtil.ipVsId.get(ipaddr) :(-1L));
		deviceSummary.put("nfaID",rID);
		if(rID > -1){
			deviceSummary.put("isNFARouter",true);
		} else {
			deviceSummary.put("isNFARouter",false);
		}
		
		if(NFAEEUtil.getInstance().isEnterpriseEdition()){
			deviceSummary.put("collectorID", NFAEEUtil.getInstance().isCollectorServer() ? NFAEEConstants.collDetails.getCollID() : (NFAEEUtil.getInstance().isReportingServer() ? CollectorDetails.getCollIDforRouter(rID) : ""));
		}
		
		String nfaDispName = ApiDBUtil.getInstance().getRName(rID.toString());
		if(nfaDispName != null){
			deviceSummary.put("NFADisplayName",nfaDispName);
		}
		String nfaManagementIP = (String)NetFlowExtendedUtil.ridVsmip.get(rID);
		if(nfaManagementIP != null){
			deviceSummary.put("NFAManagementIP",nfaManagementIP);
		}

		if(request.getParameter("snapType") != null && request.getParameter("snapType").equals("FlowDevice")){
			String associatedCred=NetFlowExtendedUtil.getInstance().getNFASnmpAssociatedCredential(request.getParameter("RouterID")); 		    
			if(!"".equals(associatedCred)){
				deviceSummary.put("isSNMP",true);
			}
			if(!ipaddr.equalsIgnoreCase(nfaManagementIP)){
				deviceSummary.put("isSNMP",false);
			}
		}
		getApplicationMonitorsDeviceSummary(deviceSummary, obj);
		boolean isDeviceExistinGMap = util.isDeviceExistsinGMap(nameOfTheMO);
		deviceSummary.put("isDeviceExistInMap", isDeviceExistinGMap);
		if(isDeviceExistinGMap){
			deviceSummary.put("coordinateList",util.getDeviceCoordinates(nameOfTheMO));
		}

		if(!moProps.getProperty("type").equalsIgnoreCase("Unknown")){
			String protocol = util.getProtocolForDevice(nameOfTheMO,moid,moProps.getProperty("type"));
			deviceProtocol = protocol;
			deviceSummary.put("deviceProtocol",protocol);
		}
		if("Switch".equals(parentCategory)){
			deviceSummary.put("isSwitch",true);
		}
		else{
			deviceSummary.put("isSwitch",false);
		}

		deviceSummary.putAll(OpmStatusPollDAO.getInstance().getStatusPollProps(obj));
		
		String deviceType = moProps.getProperty("type");
		if((deviceType != null && deviceType.equals("Netapp Filer")) || deviceType.equals("Netapp Clustered Filer")){
			deviceSummary.put("isStorage",true);
			deviceSummary.putAll(StorageUtil.getInventoryDetails(moid));
		}else{
			deviceSummary.put("isStorage",false);
		}

		if(moProps.getProperty("category").equalsIgnoreCase("Router")){
			Map routerGraphDetailsForToday  = dbUtil.getRouterGraphDetailsForToday(nameOfTheMO, "-1", statsTableName);
			deviceSummary.put("routergraphs",routerGraphDetailsForToday);
			boolean isNetFlowEnabled = APIUtil.getInstance().isNetFlowSupported(type);
			deviceSummary.put("isNetFlowEnabled",isNetFlowEnabled);
		}

		getVirtualizationDeviceSummary(deviceSummary, obj,statsTableName);
		getWirelessDeviceDetails(deviceSummary,obj);
		deviceSummary.put("ISHWMONITORED",HardwareSensorUtil.isMonitored(moid));
		boolean isMerakiCtrlr = false;
		if(obj.getCategory().equals("MerakiController") && MerakiAPIUtil.getInstance().isMerakiController(obj.getName())){
			isMerakiCtrlr = true;
			getMerakiCtrlrDetails(deviceSummary, obj);
		}
		
		DeviceDetailsUtil.getPollInformation(moProps); 
		if(NmsUtil.isOPMLiteEdition){
			int  pollPeriod =Integer.valueOf(moProps.getProperty("pollPeriod","900"));
			if(pollPeriod<60){
				deviceSummary.put("pollPeriod",pollPeriod+"");
				deviceSummary.put("pollIntInSeconds", "true");
			}
			else if(pollPeriod>60&&pollPeriod%60!=0){
				deviceSummary.put("pollPeriod",pollPeriod+"");
				deviceSummary.put("pollIntInSeconds", "true");
			}
			else {
				deviceSummary.put("pollPeriod",pollPeriod/60+"");
				deviceSummary.put("pollIntInSeconds", "false");
			}
		}else{
			deviceSummary.put("pollPeriod",Integer.valueOf(moProps.getProperty("pollPeriod"))/60+"");
		}
		deviceSummary.put("protocol",moProps.getProperty("protocol"));
		String vendor=OIDDataUtil.getInstance().getVendorName(nameOfTheMO); 
		if(vendor!=null){
			deviceSummary.put("vendorName",vendor);
		}
		else{
			deviceSummary.put("vendorName","Unknown");
		}

		getUCSDeviceSummary(deviceSummary, nameOfTheMO, deviceType);

		String dependency = moProps.getProperty("dependent");
		if(dependency!=null && !dependency.trim().equals("")){
			deviceSummary.put("dependencyDispName",OpManagerDBUtil.getInstance().getDisplayName(dependency));
			OpManagerObject parentObj = util.getMO(dependency);
			if(parentObj!=null){
				deviceSummary.put("parentStatus",new Integer(parentObj.getStatus())+"");
			}
		}
		else{
			dependency = "None";
		}
		deviceSummary.put("dependency",dependency);
		boolean isAgentMonitoring = Boolean.FALSE;
		if(obj.getAgentType()!=null && obj.getAgentType().equalsIgnoreCase("MON-AGENT")){
			deviceSummary.put("isAgentMonitoring",Boolean.TRUE);
			isAgentMonitoring =Boolean.TRUE;
		}
		Properties data=AvailRepGenerator.getInstance().getAvailData(moid,null);		

		String responseTime = respTimes.getProperty("DEVICE","");
		if(responseTime.equals("")) {
			responseTime = "-1";
		}
		long pollID = -1;
		PolledData pollData = null;
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		String pollDataKey = "stat\t" + nameOfTheMO.toLowerCase().trim() + "\t2.2.1.16";
		pollData = pollAPI.getPolledData(pollDataKey);
		if(pollData != null){
			pollID = pollData.getId();
			try{
				int state= Integer.valueOf(moProps.getProperty("state"));
				deviceSummary.put("statusPollEnabled",true);
				if(state!=4 && state!=5 && !pollData.getActive()){
					deviceSummary.put("statusPollEnabled",false);
					MessageProvider msgProvider=MessageProvider.getInstance();
					msgProvider.unhideMessageForAction("DEVICE_STATUS_POLLING_DISABLED");
				}
				if((Boolean)deviceSummary.get("statusPollEnabled")){
					MessageProvider msgProvider=MessageProvider.getInstance();
					msgProvider.hideMessageForAction("DEVICE_STATUS_POLLING_DISABLED");
				}
			}catch(Exception e){e.printStackTrace();}
		}else{
			MessageProvider msgProvider=MessageProvider.getInstance();
			msgProvider.hideMessageForAction("DEVICE_STATUS_POLLING_DISABLED");
		}

		if(obj.getPortNumber()>0){
			try{
				Properties prop = obj.getProperties();
				long currTime=System.currentTimeMillis();
				if(pollData!=null){
					long ONEMINUTE = 60*1000;
					long time = pollData.getLastTimeValue() - ONEMINUTE;
					long currT = currTime - ONEMINUTE;
					long compTime= currT - Long.parseLong((prop.getProperty("pollPeriod")).trim())*1000;
					if(compTime>time){
						responseTime  = "-1";
					}
				}
			}catch(Exception ee){}
		}
		Properties resProps = null;
		if(!responseTime.equals("")&&!responseTime.equals("-1")){
			resProps  = util.getFormattedTimeValue(responseTime);
			responseTime = (String)resProps.getProperty("timeVal")+(String)resProps.getProperty("Units");
		}else responseTime ="NA";
		//we need to get probe details here 
		if(NmsUtil.getServerRole() == 2){
			String probeName = APIDBUtil.getInstance().getProbeName(moid);		
			deviceSummary.put("probeName",probeName);
			deviceSummary.put("probeDisplayName",OpmeeHandler.getInstance().getProbeDisplayName(probeName));
		}
		if(obj.getCategory().equalsIgnoreCase("UPS")){
			TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
			UPSObject upsObj = (UPSObject) tApi.getByName(nameOfTheMO);
			Properties upsProps = new Properties();
			String model = upsObj.getModel();
			upsProps.put("model",model);
			String linkStatus = upsObj.getLinkStatus();
			upsProps.put("linkStatus",linkStatus);
			String batteryStatus = upsObj.getBatteryStatus();
			upsProps.put("batteryStatus",batteryStatus);
			String batteryHealth = upsObj.getBatteryHealth();
			upsProps.put("batteryHealth",batteryHealth);
			String runTimeRemaining = upsObj.getRuntimeRemaining();
			upsProps.put("runTimeRemaining",runTimeRemaining);
			String outputVolts = upsObj.getOutputVolts();
			upsProps.put("outputVolts",outputVolts);
			String outputCurrent = upsObj.getOutputCurrent();
			upsProps.put("outputCurrent",outputCurrent);
			String lastSelfTestResult = upsObj.getLastSelfTestResult();
			upsProps.put("lastSelfTestResult",lastSelfTestResult);
			String lastSelfTestDate = upsObj.getLastSelfTestDate();
			upsProps.put("lastSelfTestDate",lastSelfTestDate);
			deviceSummary.put("upsStatus",upsProps);
		}	
		deviceSummary.put("responseTime",responseTime);
		String packetLoss = dbUtil.getPacketLossString(nameOfTheMO, pollID,statsTableName);        
		deviceSummary.put("packetLoss",packetLoss);
		deviceSummary.put("availdata",data);
		List customLinks = APIDBUtil.getInstance().getCustomLinks(moid);
		deviceSummary.put("customLinks", customLinks);
		if(request.getParameter("isFluidic") == null){
			getDialsListforDevice(deviceSummary, obj, statsTableName, request.getParameter("isFluidic"));
		}

		try{
			List graphData = dbUtil.getAvailGraphDataForDevice(nameOfTheMO);
			deviceSummary.put("availability",graphData);
		}catch (Exception e){}
		
		String snapType = "";

		String snapshotName = "";
		boolean isStorage = false;

		if(request.getParameter("snapType") != null){
			snapType = (String) request.getParameter("snapType");
			if(snapType.equals("MonitoringDevice")){
				snapshotName = "General";
				if(deviceSummary.get("category").equals("Router") || (deviceSummary.get("parentCategory") != null && deviceSummary.get("parentCategory").equals("Router"))){
					snapshotName = "Router";
				}
				else if(deviceSummary.get("category").equals("Switch") || (deviceSummary.get("parentCategory") != null && deviceSummary.get("parentCategory").equals("Switch"))){
					snapshotName = "Switch";
				}
				else if(deviceSummary.get("category").equals("Firewall") ||  (deviceSummary.get("parentCategory") != null && deviceSummary.get("parentCategory").equals("Firewall"))){
					snapshotName = "Firewall";
				}
				else if(deviceSummary.get("category").equals("UCS")){
					snapshotName = "UCSDevice";
				}
				else if(deviceSummary.get("entityType").equals("VMware-VM")){
					snapshotName = "VMWareVMs";
				}
				else if(deviceSummary.get("entityType").equals("VMware-Host")){
					snapshotName = "VMWareHosts";
				}
				else if(deviceSummary.get("entityType").equals("Xen-Host")){
					snapshotName = "XenHosts";
				}
				else if(deviceSummary.get("entityType").equals("HyperV-Host")){
					snapshotName = "HyperVHosts";
				}
				else if(deviceSummary.get("entityType").equals("Xen-VM")){
					snapshotName = "XenVMs";
				}
				else if(deviceSummary.get("entityType").equals("Nutanix-Cluster")){
					snapshotName = "Nutanix-Cluster";
				}
				else if(deviceSummary.get("entityType").equals("Nutanix-Host")){
					snapshotName = "Nutanix-Host";
				}
				else if(deviceSummary.get("entityType").equals("Nutanix-VM")){
					snapshotName = "Nutanix-VM";
				}
				else if(deviceSummary.get("entityType").equals("HyperV-VM")){
					snapshotName = "HyperVVMs";
				}
				else if((Boolean)deviceSummary.get("isvCenter")){
					snapshotName = "vCenters" ;
				}
				else if((Boolean)deviceSummary.get("isStorage")){
                    snapshotName = "NetAppFiler";
                }
				else if(deviceSummary.get("category").equals("Server") || deviceSummary.get("category").equals("Desktop")){
					snapshotName = (String)deviceSummary.get("category");
				}
				else if(deviceSummary.get("parentCategory") != null && deviceSummary.get("parentCategory").equals("Server")){
					snapshotName = "Server";
				}else if("RAID".equals(parentCategory) || "TapeLibrary".equals(parentCategory) || "FCSwitch".equals(parentCategory))
				{
					    isStorage = true;
						snapshotName = parentCategory.toUpperCase() ;
				}
				else if(deviceSummary.get("category").equals("IPMI")){
					snapshotName = "IPMI";
				}
				if(deviceSummary.get("isDatastore") != null && (Boolean)deviceSummary.get("isDatastore")){
					snapshotName = "virtualDatastore";
				}
				if (ACIUtil.getInstance().isACIObject(obj)){
					snapshotName = "SDN";
					getSDNDeviceSummary(deviceSummary,obj) ;			
				}
				
				obj.getUserProperty("addDeviceType");
				deviceSummary.put("isOPMWLC",false);

				if(isAPDevice){
					snapshotName = "WirelessAccessPoint";
				}else if(WLCTopoUtil.getInstance().isWLCObj(obj)) 
				{
					deviceSummary.put("isOPMWLC",true);
					snapshotName = "WLC_OPM";
				}
				

				AvailabilityUtil availUtil = AvailabilityUtil.getInstance();
				Properties haPairDetails = availUtil.getHAPairDetails(obj.getName());
				if(haPairDetails!=null){
					deviceSummary.put("haInfo",haPairDetails);
				}

				deviceSummary.put("showHAConfigOption",availUtil.showHAConfigOption(obj));

				if(NmsUtil.getServerRole() == 1 || NmsUtil.getServerRole() == 2){
					deviceSummary.put("probeID",obj.getProbeID());
				}
				String category = (String)deviceSummary.get("category");
				if(isMerakiCtrlr){
					deviceSummary.put("isopmMeraki", true);
					snapshotName = "OPMMerakiController";
				}else if(category.startsWith("Meraki") && MerakiAPIUtil.getInstance().isMerakiDevice(obj.getName(),obj.getMoID())){
					if(category.equals("MerakiVision")){
							snapshotName="OPMMerakiMV";						
					}else if(category.equals("MerakiRadio")){
							snapshotName="OPMMerakiMR";
					}else if(category.equals("MerakiSwitch")){
							snapshotName="OPMMerakiMS";
					}else if(category.equals("MerakiSecurity")){
							snapshotName="OPMMerakiMX";
					}else if(category.equals("MerakiCellularGateway")){
							snapshotName="OPMMerakiMG";
					}
				}
				
			}
			else{
				boolean isNFGDevice = SensorUtil.isNFGDevice(ipaddr);;				
				deviceSummary.put("isNFGDevice",isNFGDevice);
				snapshotName = DefaultApiHandler.getNFASnapName(snapType, isNFGDevice);
			}
		}	
		if(isStorage){
			deviceSummary.put("snapDetails",com.adventnet.me.opmanager.server.widgets.SnapshotDetails.getStorageSnapDetails(snapshotName,nameOfTheMO));	
			deviceSummary.put("isStorageDevice",true);
		}
		else{
			boolean getIpslaTabs = ((String)deviceSummary.get("vendorName")).toLowerCase().contains("cisco");
			boolean isHWMonitored = (Boolean)deviceSummary.get("ISHWMONITORED");
			if(((!isIPMIServer.isEmpty() && HardwareSensorUtil.hardwarePDs.contains(moid)) )|| ("IPMI".equalsIgnoreCase((String)deviceSummary.get("category"))) || (deviceSummary.get("parentCategory")!=null && "IPMI".equalsIgnoreCase((String)deviceSummary.get("parentCategory")))){
				isHWMonitored = true;
			}
			boolean isDC = false;
			if("DomainController".equalsIgnoreCase((String)deviceSummary.get("category")) ||(deviceSummary.get("parentCategory")!=null && "DomainController".equalsIgnoreCase((String)deviceSummary.get("parentCategory")))){
				isDC = true;
			}
			boolean isADEnabled=Boolean.FALSE;
			boolean isExchangeEnabled = Boolean.FALSE;
			if(!NmsUtil.isOPMStandardEdition){
				if(deviceSummary.get("isADEnabled")!=null){
					isADEnabled = util.isADEnabled(nameOfTheMO);
				}
				if(dbUtil.getExchangeVersion(obj.getName())!=-1){
					isExchangeEnabled = Boolean.TRUE;	
				}
			}
			if(!snapshotName.equals("")){
				deviceSummary.put("snapDetails",com.adventnet.me.opmanager.server.widgets.SnapshotDetails.getSnapDetailsList(snapshotName,getIpslaTabs,isHWMonitored,isADEnabled,isExchangeEnabled,isDC,obj.getName(),isAgentMonitoring));
			}
			deviceSummary.put("isStorageDevice",false);
		}
		deviceSummary.put("isAutoDiscovered",false);
		if(obj.getUserProperty("DEVICE_AUTO_DISCOVERED")!=null && obj.getUserProperty("DEVICE_AUTO_DISCOVERED").equalsIgnoreCase("yes")){
			deviceSummary.put("isAutoDiscovered",true);
			java.util.Map credMap =util.getAssociatedCredentials(nameOfTheMO);
			if(credMap!=null && (credMap.containsKey("loginUserName") || "global".equals(credMap.get("nonSnmpCredType")) || !"None".equals(credMap.get("SnmpCredentialName")))){
				deviceSummary.put("credentialAssociated","true");
			}
			else{
				deviceSummary.put("credentialAssociated","false");
			}   
		}
		if(deviceSummary.get("category").equals("Switch")){
			SPMAPIUtil spm=new SPMAPIUtil();
			if(spm.isShowOpUtilsSPMSampleData(""+deviceSummary.get("ipAddress"),obj.getDnsName())){
				deviceSummary.put("showSPMSampleData","YES");
			}	
		}
		try{
			if(snapType.equals("MonitoringDevice")||snapType.equals("FlowDevice")){
				boolean isEvalUser = LicenseUtil.isEvaluationUserNew();
				HashSet skipWidgetList = new HashSet();
				String[] ncmSkipWidgetArr = new String[] {"ncm.config.diff","opm.config.details","opm.backup.summary","opm.change.trend","ncm.device.compliance","ncm.device.changes","ncm.device.firmwarevulnerability"};
				String ncmPromWidgetName = "ncm.promotion.top.band";
				String[] nfaSkipWidgetArr = new String[]{"opm.routers.application","opm.routers.topsource","opm.routers.topdest","opm.routers.topqos","opm.routers.topconv"};
				String nfaPromWidgetName = "nfa.promotion.top.band";
				String[] fwaSkipWidgetArr = new String[]{"fwa.device.attack.status", "fwa.device.virus.status", "fwa.device.allowedwebsites", "fwa.device.deniedwebsites", "fwa.device.vpn.activevpnusers"};
				String fwaPromWidgetName = "fwa.promotion.top.band";
				String[] opuSkipWidgetArr = new String[]{"spm.ports.view", "opu.spm.Ports"};
				
				boolean isHideAllAddon = NmsUtil.isMSPCentral || NmsUtil.isMSPProbe || ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && NmsUtil.isFreeEdition);
				boolean isNcmDevice = false;
				boolean isNcmPromNeeded = false;
				if(isHideAllAddon){
					if(!NmsUtil.isMSPEdition || !RESTApiQueryUtil.getInstance().isNCMAddOnEnabled()){
						skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
					}
					skipWidgetList.add(ncmPromWidgetName);
					skipWidgetList.addAll(Arrays.asList(nfaSkipWidgetArr));
					skipWidgetList.add(nfaPromWidgetName);
					skipWidgetList.addAll(Arrays.asList(fwaSkipWidgetArr));
					skipWidgetList.add(fwaPromWidgetName);
					skipWidgetList.addAll(Arrays.asList(opuSkipWidgetArr));
				}else{
					isNcmDevice = (boolean)deviceSummary.getOrDefault("isNCMDevice", false);
					isNcmPromNeeded = RESTApiQueryUtil.getInstance().isPromotionNeededNew("isNCMVisible",isNcmDevice, resourceID);
					if(NFAEEUtil.getInstance().isCollectorServer() &&  request.getParameter("collOpt")!=null){
						deviceSummary.put("isDeviceManagedInNCM", RESTApiQueryUtil.getInstance().isDeviceMangedinNcm(resourceID));
					}
				}
				if(snapType.equals("MonitoringDevice")){
					boolean isNFAEnabled = UserUtil.getInstance().isModuleVisible("isNFAVisible");
					boolean isNFADevice = (boolean)deviceSummary.getOrDefault("isNFARouter", false);
					boolean isNfaPromNeeded = RESTApiQueryUtil.getInstance().isPromotionNeededNew("isNFAVisible", isNFADevice, resourceID);
					boolean isFWAEnabled = UserUtil.getInstance().isModuleVisible("isFWAVisible");
					boolean isFwaPromNeeded = !isFWAEnabled;
					if (!isHideAllAddon && (deviceSummary.get("category").equals("Router") || (deviceSummary.get("parentCategory") != null && deviceSummary.get("parentCategory").equals("Router")))) {
						if(!RESTApiQueryUtil.getInstance().isNCMAddOnEnabled()){
							skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
							skipWidgetList.add(ncmPromWidgetName);
						} else if(isNcmPromNeeded) {
							skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));	
					 	} else {
							skipWidgetList.add(ncmPromWidgetName);
			                                }
						if ((!isEvalUser && !NmsUtil.isFreeEdition && !RESTApiQueryUtil.getInstance().isAddOnDevicesBought("NFA")) || isNFAEnabled) {
							if(isNfaPromNeeded) {
								skipWidgetList.addAll(Arrays.asList(nfaSkipWidgetArr)); 
							} else {					
								skipWidgetList.add(nfaPromWidgetName);
							}
						} else {
							skipWidgetList.addAll(Arrays.asList(nfaSkipWidgetArr));
							skipWidgetList.add(nfaPromWidgetName);
						}
					} else if (!isHideAllAddon && (deviceSummary.get("category").equals("Switch") || (deviceSummary.get("parentCategory")!=null && deviceSummary.get("parentCategory").equals("Switch")))) {
						if(!RESTApiQueryUtil.getInstance().isNCMAddOnEnabled()){
							skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
							skipWidgetList.add(ncmPromWidgetName);
						} else if(isNcmPromNeeded) {
						 	skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
						} else {
							skipWidgetList.add(ncmPromWidgetName);
						}
						if ((!isEvalUser && !NmsUtil.isFreeEdition && !RESTApiQueryUtil.getInstance().isAddOnDevicesBought("NFA")) || isNFAEnabled) {
							if(isNfaPromNeeded) {
								skipWidgetList.addAll(Arrays.asList(nfaSkipWidgetArr)); 
							} else {					
								skipWidgetList.add(nfaPromWidgetName);
							}
						} else {
							skipWidgetList.addAll(Arrays.asList(nfaSkipWidgetArr));
							skipWidgetList.add(nfaPromWidgetName);
						}
					} else if (!isHideAllAddon && (deviceSummary.get("category").equals("Firewall") ||  (deviceSummary.get("parentCategory") != null && deviceSummary.get("parentCategory").equals("Firewall")))) {
						if(!RESTApiQueryUtil.getInstance().isNCMAddOnEnabled()){
							skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
							skipWidgetList.add(ncmPromWidgetName);
						} else if(isNcmPromNeeded) {
							skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));	
					 	} else {
							skipWidgetList.add(ncmPromWidgetName);
						}
						if ((!isEvalUser && !NmsUtil.isFreeEdition && !RESTApiQueryUtil.getInstance().isAddOnDevicesBought("NFA")) || isNFAEnabled) {
							if(isNfaPromNeeded) {
								skipWidgetList.addAll(Arrays.asList(nfaSkipWidgetArr)); 
							} else {					
								skipWidgetList.add(nfaPromWidgetName);
							}
						} else {
							skipWidgetList.addAll(Arrays.asList(nfaSkipWidgetArr));
							skipWidgetList.add(nfaPromWidgetName);
						}
						String resourceName =com.adventnet.la.LaCacheManager.getInstance().getResourceName(ipaddr);
						Long resId = (Long)com.adventnet.la.LaCacheManager.getInstance().getResourceID(resourceName);
						if(resId!=null && resId > 0){
							deviceSummary.put("isFWADevice",true);
							deviceSummary.put("fwaresId",resId);
						}
						else{
							deviceSummary.put("isFWADevice",false);
							isFwaPromNeeded = true;
						}
						if ((!isEvalUser && !NmsUtil.isFreeEdition && !RESTApiQueryUtil.getInstance().isAddOnDevicesBought("FWA")) || isFWAEnabled) {
							if(isFwaPromNeeded) {
								skipWidgetList.addAll(Arrays.asList(fwaSkipWidgetArr)); 
							} else {					
								skipWidgetList.add(fwaPromWidgetName);
							}
						} else {
							skipWidgetList.addAll(Arrays.asList(fwaSkipWidgetArr));
							skipWidgetList.add(fwaPromWidgetName);
						}
					} else if(!RESTApiQueryUtil.getInstance().isNcmAllowedCategory(String.valueOf(deviceSummary.get("category"))) && (deviceSummary.get("parentCategory") == null || !RESTApiQueryUtil.getInstance().isNcmAllowedCategory(String.valueOf(deviceSummary.get("parentCategory"))))){
						if(!isHideAllAddon){
							skipWidgetList.clear();
						}
						
						skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
						skipWidgetList.add(ncmPromWidgetName);
					} else if(!RESTApiQueryUtil.getInstance().isNCMAddOnEnabled()){
						skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
						skipWidgetList.add(ncmPromWidgetName);
					} else if(isNcmPromNeeded){
						skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));	
				 	} else {
						skipWidgetList.add(ncmPromWidgetName);
					}
				} else if(snapType.equals("FlowDevice") || snapType.equals("FlowWLC")){
					if(!isHideAllAddon){
						ncmPromWidgetName= "nfancm.promotion.top.band";
						if(!RESTApiQueryUtil.getInstance().isNCMAddOnEnabled()){
							skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
							skipWidgetList.add(ncmPromWidgetName);
						} else if(isNcmPromNeeded){
							skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));	
					 	} else {
							skipWidgetList.add(ncmPromWidgetName);
						}
					}
					if(request.getParameter("RouterID") != null){
						if(NetFlowExtendedUtil.getInstance().isTempDetWidAccessible(Long.parseLong(request.getParameter("RouterID")))){//temporary template details
							skipWidgetList.add("nfa.widget.flowTemplateDetails");
						}
						if(!(NetFlowUtil.getInstance().isSFlowDevice(Long.valueOf(Long.parseLong(request.getParameter("RouterID"))),true))) {
							JSONObject snapDetails = (JSONObject)deviceSummary.get("snapDetails");
							NetFlowExtendedUtil.getInstance().nfa_removeSnapWidgetParameter(snapDetails,"opm.device.traffic","isCounterTraffic");
						}	
					}	       		 	               
					if(!(ITOMAAAUtil.checkUserPermission("attacksRead"))){
						skipWidgetList.add("opm.interface.attacks");
					}
				}
				
				//hide vpn details for firewalls of other vendors and for lite or free editions
				if(deviceSummary.get("category").equals("Firewall") || (deviceSummary.get("parentCategory") != null && deviceSummary.get("parentCategory").equals("Firewall")))
				{
					String vendorName = (String)deviceSummary.get("vendorName");
					if(NmsUtil.isOPMLiteEdition || NmsUtil.IsFreeEdition() || !("Cisco".equals(vendorName) || "Fortinet".equals(vendorName) || "WatchGuard".equals(vendorName)) ){
						skipWidgetList.add("webclient.fwa.user.vpndetails");
					}
				}
				
				if(deviceSummary.containsKey("snapDetails") && !skipWidgetList.isEmpty()){
					JSONObject snapDetails = (JSONObject)deviceSummary.get("snapDetails");
					JSONArray snapList = (JSONArray)snapDetails.get("snapList");
					for(int i = 0, len = snapList.length(); i < len; i++){
						JSONObject map = (JSONObject)snapList.get(i);
						String widgetName = String.valueOf(map.get("name"));
						if(skipWidgetList.contains(widgetName)){
							map.put("isEnabled", false);
						}
						snapList.put(i,map);    			
					}
				}
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
		
		MessageProvider msgProvider = MessageProvider.getInstance();
		String ssl = "https";
		if (deviceProtocol != null){
			switch(deviceProtocol){
			case "StorageAPI": ssl = CredentialsUtil.getInstance().getOpStorStorageAPIDeviceCredentials(moid).getProperty("ssl");
							   break;
			case "SMI":		   ssl = CredentialsUtil.getInstance().getOpStorSMIDeviceCredentials(moid).getProperty("ssl");
							   break;
			}
		}
		if(ssl.equalsIgnoreCase("https") || ssl.equalsIgnoreCase("Enabled")) {
			msgProvider.hideMessageForAction("DEVICESNAPSHOT_STORAGE_ACTION1");
		}
		else{
			msgProvider.unhideMessageForAction("DEVICESNAPSHOT_STORAGE_ACTION1");
		}
		objRequest.resp.prop.put("deviceDetails",deviceSummary);
		objRequest.resp.deviceDetailsResponse(objRequest,request,response);
		return;
	}
}
