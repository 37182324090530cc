package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler
{
    private Map auditOperations = OpManagerServerUtil.auditOperations;
	
	/**
	 * Validates each optional parameter, collects the accepted ones in moProps and dispatches them
	 * for the named device. Any invalid value returns an error before dispatch. An absent or empty
	 * value leaves that property unchanged, except Encoding, which falls back to CHAR_ENCODING.
	 */
	public void UpdateDeviceDetails(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		Properties userProps=(Properties)APIThreadLocal.get();
		boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
		 boolean isIpUpdate=false;
		if(!isUserAuthorized)
		{
			params.resp.sendResponse(response, (getResponseData(params.resp,5050)));
	        return;
		}
		
		String msg=NmsUtil.GetString("webclient.devices.snapshot.successmsgs");
		String errorMsg="";
		Properties moProps=new Properties();
		String deviceName=request.getParameter("name");
		
		if(deviceName==null || deviceName.trim().equals(""))
		{
			params.resp.prop.put("params","name");
			params.resp.sendResponse(response, (getResponseData(params.resp,5003)));
			return;	
		}
		
		// The per-device authorisation check runs only when a user name is bound to the request.
		if(util.getUserName()!=null && !dbUtil.isAuthorised(deviceName))
		{
			params.resp.prop.put("param","name");
			params.resp.sendResponse(response, (getResponseData(params.resp,5009)));
			return;
		}
		
		DataObject dataObj1 = dbUtil.getDeviceDO(deviceName);
		if(dataObj1.isEmpty())
		{
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"),"DeviceName")));
			return;
		}
		
		String dependency=request.getParameter("Dependency");
		// A device cannot be made dependent on itself.
		if(dependency!=null && !dependency.trim().equals("") && deviceName.equals(dependency))
		{
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.device.dependency.samedevice")));
			return;
		}
		
		String portNo=request.getParameter("TcpPortNumber");
		if(portNo!=null && !("").equals(portNo))
		{
			// The port must be an integer from 0 to 65535 inclusive.
			if(! isValidNum(portNo,"65535"))
			{
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.devices.customfields.propervalue")));	
				return;
			}
			else
				moProps.put("portNumber",portNo);
		}
		
		String ramSize=request.getParameter("ramSize");
		if(ramSize!=null && !("").equals(ramSize))
		{
			if(! isValidNum(ramSize,null))
			{
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.devices.customfields.propervalue")));	
				return;
			}
			else
				moProps.put("ramSize",ramSize);
		}
		
		String hardDiskSize=request.getParameter("hardDiskSize");
		if(hardDiskSize!=null && !("").equals(hardDiskSize))
		{
			if(! isValidNum(hardDiskSize,null))
			{
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.devices.customfields.propervalue")));	
				return;
			}
			else
				moProps.put("hardDiskSize",hardDiskSize);
		}
		
		String pollUsing     =request.getParameter("pollUsing");
		if(!(pollUsing==null) && !("").equals(pollUsing))
		{
			// Poll protocols other than ICMP, TCP, SNMP or NMAP are ignored silently rather than
			// rejected.
			if (pollUsing.equalsIgnoreCase("ICMP") || pollUsing.equalsIgnoreCase("TCP") || pollUsing.equalsIgnoreCase("SNMP") || pollUsing.equalsIgnoreCase("NMAP"))
				moProps.setProperty("pollUsing",pollUsing);
		}
		String dispName=request.getParameter("displayName");
		if(dispName!=null && !dispName.trim().equals(""))
		{
			// The value is decoded before the HTML and JS event checks, so encoded markup is
			// caught too.
			dispName= URLDecoder.decode(dispName,"UTF-8");
			if(util.isHTMLContentPresent(dispName)|| util.isJSEventExist(dispName,true))
			{
				params.resp.prop.put("param1","\\/:*?\"<>|%#&");
				params.resp.prop.put("param2","displayName");	
				params.resp.sendResponse(response, (getResponseData(params.resp,5007)));
				return;
			}
			moProps.put("displayName",dispName);
		}
		
		String ipAddress=request.getParameter("ipAddress");
		if(ipAddress!=null && !ipAddress.trim().equals(""))
		{
			if(!util.isValidIP(ipAddress))
			{
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.adddevice.invalidip")));
				return;
			}
			moProps.put("ipAddress",ipAddress);
		}
		String netmask=request.getParameter("Netmask");
		if(netmask!=null && !netmask.trim().equals(""))
		{
			netmask= URLDecoder.decode(netmask,"UTF-8");
			if(util.isHTMLTagPresent(netmask))
			{
				params.resp.prop.put("param1","\\/:*?\"<>|%#&");
				params.resp.prop.put("param2","Netmask");	
				params.resp.sendResponse(response, (getResponseData(params.resp,5007)));
				return;
			}
			moProps.put("netmask",netmask);
		}
		String vendor=request.getParameter("vendor");
		
		if(vendor!=null && !vendor.trim().equals("") )
		{
			// A vendor not in the known list is ignored silently.
			if(dbUtil.getVendorList().contains(vendor))
			moProps.put("vendorName",vendor);
			
		}
		String monitor=request.getParameter("Monitoring");
		// -1 marks that Monitoring was not sent, and no poll settings are put in moProps then.
		int pollPeriod=-1;
		if(monitor!=null)
		{  
			boolean isIntervalWithinDay;
			try{
			pollPeriod=Integer.parseInt(monitor);
			}catch(NumberFormatException e){
			pollPeriod=0;	
			}
			isIntervalWithinDay = util.isIntervalWithinDay(Long.parseLong(monitor));
			if(!isIntervalWithinDay)
			{
				params.resp.prop.put("param","Monitoring");	
				params.resp.sendResponse(response, (getResponseData(params.resp,5009)));
				return;
			}
			// A zero, negative or non-integer Monitoring value disables polling and stores a poll
			// period of 0.
			if (pollPeriod<= 0){
				pollPeriod=0;
				moProps.put("pollEnabled","false");
			}
			// In Lite with pollIntInSeconds=true, Monitoring is taken as seconds and must be at
			// least 30. Otherwise it is minutes and is stored as seconds, so 5 becomes "300". A
			// disabled poll (0) in seconds mode is therefore refused as too short.
			if (NmsUtil.isOPMLiteEdition) {
				String pollIntInSeconds1 = request.getParameter("pollIntInSeconds");
				if(( pollIntInSeconds1!=null ) && ( pollIntInSeconds1.equalsIgnoreCase("true") ) ) {
					if(pollPeriod>=30){
						if(OpManagerDBUtil.getInstance().isCountExceed(deviceName,pollPeriod))
						{
							params.resp.sendResponse(response,params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.liteedition.statuspoll.exceed"), "50" )));	
							return;
						}
						moProps.put("pollPeriod", "" + pollPeriod);//(Pollinterval will be in seconds, only in Lite)
					}
					else{
						params.resp.sendResponse(response,params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.liteedition.statuspoll.timeshort"), "30" )));	
						return;
					}
				}
				else{
					// By default pollPeriod value will be in minutes no need to validate for <1 since this condition is already verified above
					moProps.put("pollPeriod", "" + (pollPeriod * 60));
				}
			} else {
				// By default pollPeriod value will be in minutes no need to validate for <1 since this condition is already verified above
				moProps.put("pollPeriod", "" + (pollPeriod * 60));
			}
		}
		// opmObj can be null, and the category, hcTraffic and IP comparisons guard for that.
		OpManagerObject opmObj = util.getMO(deviceName);
		String category=request.getParameter("category");
        if(category!= null && !category.trim().equals(""))
		{
			boolean isCategoryPresent=CategoryHandler.getInstance().getCategoryVector().contains(category);
			if(!isCategoryPresent){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"),"Category")));
				return;
			}
			String categoryDispName = CategoryHandler.getInstance().getMapDisplay(category);
			if(opmObj!=null){
			String devCategory=opmObj.getCategory();
			if(devCategory!=null && !category.equals(devCategory)){
				// A move into or out of a SKIP_CATEGORY_UPDATE category is refused. So is any
				// category change for an SDN type that has a parent ACI.
				if(CategoryHandler.SKIP_CATEGORY_UPDATE.contains(category)||CategoryHandler.SKIP_CATEGORY_UPDATE.contains(devCategory)){
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.device.categoryUpdate.skip"),NmsUtil.GetString(categoryDispName))));
					return;
				}else if (ACIUtil.getInstance().isSDNDT(opmObj.getType())){
					if(ACIUtil.getInstance().getParentACI(opmObj) != null){
						params.resp.sendResponse(response, params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.device.categoryUpdate.skip"),NmsUtil.GetString(categoryDispName))));
						return;
					}
				}
			}
			}
			
		// The category is changed here, before the remaining parameters are validated and before
		// the dispatch below. A later error return does not undo it.
		util.changeCategory(deviceName,category);
		}
		
		String encoding=request.getParameter("Encoding");
	    if(encoding!=null && !encoding.trim().equals(""))
		{  
			encoding= URLDecoder.decode(encoding,"UTF-8");
			if(util.isHTMLTagPresent(encoding))
			{
				params.resp.prop.put("param1","\\/:*?\"<>|%#&");
				params.resp.prop.put("param2","Encoding");	
				params.resp.sendResponse(response, (getResponseData(params.resp,5007)));
				return;
			}
			moProps.put("encoding",encoding);
		}
        else
        	moProps.put("encoding",NmsUtil.getParameter("CHAR_ENCODING"));
		Properties dependProps= null;
		
		if(dependency !=null)
		{   
			DataObject dataObj = dbUtil.getDeviceDO(dependency);
			if(dataObj.isEmpty() && !dependency.equalsIgnoreCase("None"))
			{
				if(!dependency.equalsIgnoreCase("None"))
				{
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"),"Uplink")));
					return;
				}
			}
			else
			{
				// A dependency of "None" with no matching device also lands here, so "None" is
				// passed through as the dependency device.
				dependProps=new Properties();
				dependProps.setProperty("device",dependency);
				dependProps.setProperty("dependency","Up");
			}
		}
		
		String hcTraffic=request.getParameter("hcTraffic");
		if(hcTraffic!=null && !hcTraffic.trim().equals(""))
		{
			hcTraffic= (String) URLDecoder.decode(hcTraffic,"UTF-8");
			if(util.isHTMLTagPresent(hcTraffic))
			{
				params.resp.prop.put("param1","\\/:*?\"<>|%#&");
				params.resp.prop.put("param2","hcTraffic");	
				params.resp.sendResponse(response, (getResponseData(params.resp,5007)));
				return;
			}
			moProps.put("hcTraffic",hcTraffic);
			IntfTemplatesDBUtil intfUtil=IntfTemplatesDBUtil.getInstance();
	        if(opmObj!=null)
	        {
	            // hcTraffic is set on the live object, and its interface poll data is cleared and
	            // rebuilt right away. This happens whether or not the dispatched update later
	            // succeeds.
	            opmObj.setHcTraffic(Boolean.valueOf(hcTraffic));
	            intfUtil.clearInterfacePDs(opmObj);
	            intfUtil.addPollForInterfaces(opmObj);
	        } 
		}
	    String oldIpAddress = "";
		if(opmObj != null){
			oldIpAddress = ((TopoObject)opmObj).getIpAddress();
			if(!oldIpAddress.equals(ipAddress))
				isIpUpdate=true;
		}
		String type=request.getParameter("type");
		
		if(type!=null && !type.trim().equals(""))
		{
			
			if(!DevicePackageHandler.getInstance().doesDevPackExist(type.trim(),true) && !type.equalsIgnoreCase("Unknown"))
			{
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"),"DeviceType")));
				return;
			}
			// The SDN check runs before dispatch so that a refused type change sends none of the
			// other properties. It is repeated after dispatch as well.
			if(!type.equals(opmObj.getType())){
				if(ACIUtil.getInstance().isSDNDT(type) || (ACIUtil.getInstance().isSDNDT(opmObj.getType()) && ACIUtil.getInstance().getParentACI(opmObj) != null))
				{	
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.devicetemplate.associate.skip")));
					return;
				}
			}			
			// Any casing of "Unknown" is stored as "Unknown".
			type= type.equalsIgnoreCase("Unknown") ? "Unknown" : type;
			moProps.put("type",type);
		}
		
		String pollUsingIPorDNS=request.getParameter("pollUsingIPorDNS");
		String pollUsingIP="";
		if(! (pollUsingIPorDNS==null)&& !("").equals(pollUsingIPorDNS))
		{
			// Any value other than PollUsingDNS means poll by IP address.
			if(pollUsingIPorDNS.equalsIgnoreCase("PollUsingDNS")){
					pollUsingIP="false";
			}else{
					pollUsingIP="true";
			}
			moProps.put("pollUsingIPAddress",pollUsingIP);
		}
		
		Properties reqProps = new Properties();
		reqProps.setProperty("OBJECT_NAME",deviceName);
		reqProps.put("MO_PROPERTIES",moProps);
		
		Properties auditProps=new Properties();
	    HashMap auditOperations =  OpManagerServerUtil.auditOperations;
		auditProps.put("TIME",System.currentTimeMillis()+"");
		auditProps.put("LEVEL",3);
		if(dependProps!=null)
		{
			reqProps.put("DEPENDENCY",dependProps);	
		}
		int requestid=204;
		RequestDispatcher req = RequestDispatcher.getInstance();
		// The dispatcher returns a new property set, which replaces reqProps. isIpAddressExist and
		// nonSNMPDevice are read from that result.
		reqProps = req.getResultForRequest(reqProps,requestid,1);
		boolean result=Boolean.valueOf(reqProps.getProperty("isIpAddressExist"));
		boolean typeChanged;
		if(type!=null && !type.trim().equals("")){
			typeChanged=util.isTypeChanged(deviceName,type);
			if(typeChanged)
			{
				// Applying the device type runs after the properties were dispatched. A failure
				// here does not abort the request; it only adds to errorMsg, so the reply becomes
				// an error.
				try
				{
					if((ACIUtil.getInstance().isSDNDT(type)) || ((ACIUtil.getInstance().isSDNDT(opmObj.getType())) && (ACIUtil.getInstance().getParentACI(opmObj) != null)))
					{
						params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.devicetemplate.associate.skip")));
						return ;
					}
					ApplyDeviceType adt=new ApplyDeviceType();
					adt.applyDeviceType(deviceName,type);
				}catch(Exception exp){
					OpManagerLogger.printErr(1, "Exception occured while applying devicetype", exp);
					errorMsg=NmsUtil.GetString("webclient.devices.snapshot.errormsglogs");
				}
			}
		}
		// MON-AGENT devices are told to refresh only outside Lite and Standard editions, and only
		// when Monitoring was sent.
		if(!NmsUtil.isOPMLiteEdition && !NmsUtil.isOPMStandardEdition)
		{
			if(monitor != null)
			{
				if(opmObj!=null && opmObj.getAgentType()!=null && opmObj.getAgentType().equals("MON-AGENT"))
					AgentUtil.sendRequestbyMoName(deviceName);
			}
		}
		if(Boolean.valueOf(reqProps.getProperty("nonSNMPDevice"))){
			errorMsg = errorMsg+NmsUtil.GetString("webclient.devices.deviceprops.nonSNMPDevice");
		}
		
		if(result) {
			errorMsg = errorMsg+NmsUtil.GetString("webclient.devices.deviceprops.ipexists");
		}
		// Messages from the type apply, non-SNMP and duplicate IP outcomes are concatenated.
		// Success is reported only when none occurred. The IP change audit is written on both
		// paths, as success or failure.
		if(errorMsg.isEmpty()){
			params.resp.sendResponse(response, params.resp.generateResponse(msg));
			if(isIpUpdate) {
				auditProps.put("OPERATIONID",auditOperations.get("webclient.device.audit.ipaddress.success")+"");
				auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.success"), oldIpAddress,ipAddress));
				auditProps.setProperty("MOID", String.valueOf(opmObj.getMoID()));
	        	AuditUtil.getInstance().auditEntry(auditProps);
			}
			return;
		}else{
			if(isIpUpdate) {
				auditProps.put("OPERATIONID",auditOperations.get("webclient.device.audit.ipaddress.failure")+"");
				auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.failure"), oldIpAddress,ipAddress));
				auditProps.setProperty("MOID", String.valueOf(opmObj.getMoID()));
	        	AuditUtil.getInstance().auditEntry(auditProps);
			}
		}
		params.resp.sendResponse(response, params.resp.getErrorResponse(5000,errorMsg));
	}
	
	/**
	 * True only for an integer that is zero or greater and, when max is given, not above it. Any
	 * parse failure gives false. For example, "-1" is false, and "70000" with max "65535" is
	 * false.
	 */
	private boolean isValidNum(String val,String max){
			Integer num;
			try{
				num=Integer.parseInt(val);
				if(num<0){
					return false;
				}
				if(max==null){
					return true;
				}
				Integer maxNum=Integer.parseInt(max);
				if(num<=maxNum){
					return true;
				}else{
					return false;
				}
			}catch(NumberFormatException nfe){
				return false;
			}catch(Exception e){
				return false;
			}
		}
	/**
	 * Returns all credentials of the named device as JSON. On a probe, a central API request skips
	 * the permission and authorisation checks and treats the OPM module as enabled.
	 */
	public void GetCredentialsForDevice(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
		boolean isCentralAPIRequest = false;
		boolean isOPMModuleEnabled = false;
		if(NmsUtil.isOPMProbe){
			isCentralAPIRequest = request.getAttribute("isCentralAPIRequest") == null ? false : (Boolean)request.getAttribute("isCentralAPIRequest");
		}
        if(!isCentralAPIRequest){
		
		if (ITOMAAAUtil.checkUserPermission("bvRestricted")) {

			Map<String, Set<String>> restrictedPermissions = ITOMAAAUtil.getRestrictedPermissions(util.getUserId());
			// A bvRestricted user needs either monitoringWrite, or discoveryWrite among their
			// bvRestricted permissions.
			if (!(ITOMAAAUtil.checkUserPermission("monitoringWrite")) && !((restrictedPermissions.containsKey("bvRestricted")) && (restrictedPermissions.get("bvRestricted").contains("discoveryWrite")))) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
				return;
			}
		}
		if (NmsUtil.isNCM && ITOMAAAUtil.checkUserPermission("ncmRestricted")) {

			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		
		// In NCM or FWA builds, the toolsetWrite permission is required.
		boolean isAPIAccessRestrcited = (NmsUtil.isNCM || NmsUtil.isFWA) && !ITOMAAAUtil.checkUserPermission("toolsetWrite");
		if(isAPIAccessRestrcited)
		{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		
			Map enabledModulesMap = UserUtil.getInstance().getEnabledModules(util.getUserId());
			isOPMModuleEnabled = "true".equalsIgnoreCase(String.valueOf(enabledModulesMap.get("enableOPMModule")));	
		 }else{
			 isOPMModuleEnabled = true;
		 }
        String deviceName=request.getParameter("name");
		// Only a missing name is refused here; an empty name continues.
		if(deviceName==null)
		{
			params.resp.prop.put("params","name");
			params.resp.sendResponse(response, (getResponseData(params.resp,5003)));
			return;	
		}
		if(!isCentralAPIRequest && util.getUserName()!=null && !dbUtil.isAuthorised(deviceName))
		{
			params.resp.prop.put("param","name");
			params.resp.sendResponse(response, (getResponseData(params.resp,5009)));
			return;
		}
        TopoAPI topoApi=(TopoAPI)NmsUtil.getAPI("TopoAPI");
        OpManagerObject obj=(OpManagerObject)topoApi.getByName(deviceName);
        // Whether the OPM module is enabled is passed on to the credential lookup.
        Map map = dbUtil.getAllCredentialsForDevice(obj, isOPMModuleEnabled);
        params.resp.sendResponse(response, util.mapToJSON(map));
        
	}
 }
