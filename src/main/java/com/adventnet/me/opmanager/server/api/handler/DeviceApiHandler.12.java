package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsUpdateObservable;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.me.opstor.utils.SANUtil;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler{
	
	private Map auditOperations = OpManagerServerUtil.auditOperations; //Audit Msgs

	public void addPerformanceMonitors(APIRequestParams  params, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String deviceName =request.getParameter("name");
		OpManagerObject obj = util.getMO(deviceName);
		
		String category = obj.getCategory().toLowerCase();
		
		ArrayList newMonitors = new ArrayList();
		List newGraphDetails = new ArrayList();
		Map resultMap = new LinkedHashMap();
		String[] selectedMonitors = request.getParameter("selectedMonitors").split(",");
		
		Long[] selMonitors =  new Long[selectedMonitors.length];
		int len =selectedMonitors.length;
		for(int i =0;i<len;i++){
			selMonitors[i]=Long.valueOf(selectedMonitors[i]);
		}
		
        List graphDetails = dbUtil.getGraphDetails(selMonitors);
        Properties monitors = dbUtil.getGraphIDSAssociatedWithAgent(deviceName);
        
        MonitoringLogger.printLog(4,"addPerformanceMonitors API : deviceName -> "+deviceName + " , selectedMonitors -> "+request.getParameter("selectedMonitors")+" , monitors -> "+monitors.keySet());
        
        Iterator itr =graphDetails.iterator();
        while(itr.hasNext()){
        	Properties graphProp = (Properties)itr.next();
        	String graphId = graphProp.get(GraphConstants.GRAPHID).toString();
    		String type =graphProp.get(GraphConstants.GRAPHTYPENAME).toString();
    		
    		if(!monitors.containsKey(Long.valueOf(graphId))){
    			newMonitors.add(graphId);
        		newGraphDetails.add(graphProp);
	    	}
    		if(type.equals("multiplenode")){	
	    		if(!(newMonitors.contains(graphId))){
	    			newMonitors.add(graphId);
	    	    	newGraphDetails.add(graphProp);	
	    		}
    		}
    		
        }
        int size = newGraphDetails.size();
        
        
        String errMsg = "";
        String responceMsg ="";
        String successMsg =  NmsUtil.GetString("webclient.devices.details.graphconf");
        if(size == 0 && SANUtil.storageTypes.contains(category)){
        	MonitoringLogger.printLog(1,"addPerformanceMonitors API : monitors size is zero and category is Storage related");
        	params.resp.sendResponse(response,params.resp.generateResponse(successMsg));
        	return;
        }

        for(int i=0;i<size;i++){
    	
			TopoAPI topo = null;
			Node mo = null;
			Properties graphProp = null;
			String type = null;
			String message = null;
    		graphProp = (Properties)newGraphDetails.get(i);
        	String graphName = graphProp.get(GraphConstants.GRAPHNAME).toString();
    		type =graphProp.get(GraphConstants.GRAPHTYPENAME).toString();
    		
					
			topo = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			mo = (Node)topo.getByName(deviceName);
			String provider = "";
			String deviceType = mo.getType(); 
			String vendorName = OpManagerUtil.getVendorName(deviceName);
			
			if(vendorName == null){
				MonitoringLogger.printLog(1,"addPerformanceMonitors API : vendor not found for -> "+deviceName);
				message =NmsUtil.GetString("webclient.devices.graphs.error.unknown");
				params.resp.sendResponse(response,params.resp.generateResponse(message));
				return;
			}
			
			graphProp.setProperty("VendorName",vendorName);	
			
			
			if(graphProp.getProperty(GraphConstants.PROTOCOLNAME)!=null){
				provider = graphProp.getProperty(GraphConstants.PROTOCOLNAME);
			}
			if(obj.getAgentType() != null && obj.getAgentType().equals("MON-AGENT")){
				if(provider.equals("SNMP")){
					message = NmsUtil.GetString("webclient.device.addmonitor.agenterr.snmp");
					if(resultMap.containsKey(message)){
						resultMap.put(message,resultMap.get(message)+", "+graphName);
						continue;
					}
					else{
						resultMap.put(message,graphName);
						continue;
					}	
				}
				else{
					graphProp.setProperty("reportServer",deviceName);
				}
				
			}
			if(deviceType.toLowerCase().equals("unknown")){
				MonitoringLogger.printLog(1,"addPerformanceMonitors API : deviceType is unknown for -> "+deviceName);
				if(!provider.equals("")){
					message = NmsUtil.GetString("webclient.devices.graphs.error.unknown");
				}
			}
			
			else if(provider.equals("CLI")) {					
				if(deviceType.toLowerCase().startsWith("win")) {
					message = NmsUtil.GetString("webclient.api.device.addmonitor.telneterror") + " " + deviceType;
				}
			}
			else if(provider.equals("WMI") && !vendorName.equalsIgnoreCase("microsoft")) {					
				message = NmsUtil.GetString("webclient.api.device.addmonitor.wmierror") + " " + deviceType;
			}
			if(type.equals("multiplenode")){
				if(!provider.equals("SNMP") ){
					
					if(vendorName != null && vendorName.equalsIgnoreCase("microsoft")) {
						deviceType = "Windows";
					}
					
					try{
						util.setNonSNMPData(deviceName,deviceType,graphProp,mo.getDnsName());
					}
					catch(UnknownHostException ex){
						message =  NmsUtil.GetString("webclient.general.unknownhost")+" : " + deviceName;
						OpManagerLogger.printErr(1,"Exception occoured when adding  : " +graphName,ex);
						ex.printStackTrace();
					}
					catch(Exception ex){
						message = ex.getMessage();
						ex.printStackTrace();
						OpManagerLogger.printErr(1,"Exception occoured when adding  : " +graphName,ex);
					}
				}
				else{
					message = util.setSNMPData(deviceName,graphName, mo.getProperties(), graphProp);
				}
			}
			else {
				//setting port,community,SNMP Version props for polling for a monitor.
				graphProp.setProperty("port", String.valueOf(mo.getSnmpport()));
				graphProp.setProperty("community",mo.getCommunity());
				graphProp.setProperty("snmpVersion",mo.getVersion());
				
				
				if(graphName.indexOf("VMware-") != -1 || graphName.indexOf("HyperV-") != -1 || graphName.indexOf("Xen-") != -1 || graphName.indexOf("Nutanix-") != -1){
					
					String vType = obj.getVirtualType();
					
					String reportServer = null;
					if(vType != null && !vType.equals("") && !vType.equals("OPM-DEVICE")){
						graphProp.setProperty("community",graphProp.getProperty("COMMUNITY"));
					
						Long objMoid = obj.getMoID();
						if(vType.equals("VMware-Host") || vType.equals("VMware-VM")){
							reportServer = VMwareUtil.getvCenterMONameForEntity(objMoid);
						}
						else if(vType.equals("HyperV-Host")){
							reportServer = obj.getName();
						}
						else if(vType.equals("HyperV-VM")){
							reportServer = HyperVUtil.getInstance().getHyperVVMHostMOName(obj.getName());
						}
						else if(vType.equals("Xen-Host")||vType.equals("Xen-VM")){
							reportServer = XenUtil.getXenEntityMasterMO(obj.getName());
						}else if(vType.equals(NutanixConstants.nutanix_VM) || vType.equals(NutanixConstants.nutanix_HOST) || vType.equals(NutanixConstants.nutanix_CLUSTER)){
							reportServer = NutanixUtil.getParentMOName(obj.getName(),vType,objMoid);
						}
					}
					graphProp.setProperty("reportServer", reportServer);
				}
				
				//An AP managed through a WLC uses the WLC's report server.
				WLCAPDetails apDetails = WLCTopoUtil.getInstance().getAPDetailsIfAPMO(obj);
				if(apDetails != null){
					graphProp.setProperty("reportServer",apDetails.getReportServer());
				}
				
				message = util.savePolledData(deviceName, graphProp);
			}
    		
    		if(message == null ||message.equalsIgnoreCase(NmsUtil.GetString("webclient.devices.details.graphconf")) || message.equals("")){
    		    message = successMsg;
			}
	    	
    		if(resultMap.containsKey(message)){
				resultMap.put(message,resultMap.get(message)+", "+graphName);
			}
			else{
				resultMap.put(message,graphName);
			}
	    }

      	MonitoringLogger.printLog(4,"addPerformanceMonitors API : resultMap -> "+resultMap);
    	
		if("MON-AGENT".equals(obj.getAgentType()) && resultMap.containsKey(successMsg)){
    		AgentUtil.sendRequestbyMoName(deviceName);
    	}
		if(resultMap.containsKey(successMsg) && resultMap.size()==1){
			params.resp.sendResponse(response,params.resp.generateResponse(successMsg));
		}
		else{
			resultMap.remove(successMsg);
	        Set<String> resultKeySet =resultMap.keySet();
			Iterator<String>  setItr = resultKeySet.iterator();
	        while(setItr.hasNext()){		    	           	                
	               String error  = setItr.next();
	               errMsg =errMsg+error+" --> for Monitors ["+resultMap.get(error) +"], ";
	               responceMsg =responceMsg+error;
	               if(setItr.hasNext())
	            	   responceMsg = responceMsg +", \n";
	        }
	        if(responceMsg.indexOf("CScript Error:") != -1){
	        	params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.windows.cscript.disabled")));
	        	return ;
	        }
	        else if (errMsg.contains("WMI") && !errMsg.contains(NmsUtil.GetString("webclient.mounted.partitions.does.not.exist.for.this.device"))){
	        	responceMsg = responceMsg + ", \n"+NmsUtil.GetString("webclient.devicerechable.wmi.credential.passed");
	        }
			MonitoringLogger.printLog(1,"Add Monitor failed for device "+deviceName+", Reason : "+ errMsg);
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.ipsla.addmonitorfailed"), responceMsg)));
		}
	}

	public void getPerformanceMonitors(APIRequestParams  params, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String deviceName = request.getParameter("deviceName");//required
		OpManagerObject opmObj = util.getMO(deviceName);
		if(opmObj == null) {
			params.resp.prop.put("params","deviceName");//No I18N
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return;
		}
		
		Properties graphvec = dbUtil.getGraphIDSAssociatedWithAgent(deviceName);
		Object[] graphArr = graphvec.keySet().toArray();
		
		Collection graphNames = graphvec.values();
		ArrayList graphList = new ArrayList();
		Iterator iter = graphNames.iterator();
		while(iter.hasNext()){
			graphList.add(iter.next());
		}
		
		Long selectedMonitors[] =new Long[graphArr.length];
		System.arraycopy(graphArr, 0,selectedMonitors, 0,graphArr.length);
		
		String category = request.getParameter("category");//required		
		String type = request.getParameter("type");//required
		String vendorName = OIDDataUtil.getInstance().getVendorName(deviceName);
		String virtualType = opmObj.getVirtualType();
		
		MonitoringLogger.printLog(4,"getPerformanceMonitors API : deviceName -> "+deviceName + " , type -> "+type + " , vendorName -> "+vendorName+" , virtualType -> "+virtualType+" , category -> "+category+" , graphNames -> "+graphNames);
		if(vendorName == null){
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.snapshot.select.add")));
			return;
		}
		
		if((type.startsWith("Windows") || vendorName.indexOf("Microsoft") != -1)&&(category.equals("Server") || category.equals("DomainController"))){
			request.setAttribute("showAddOnMonitors","true");	
		}
		else{
			request.setAttribute("showAddOnMonitors","false");
		}
		Map venMap = new TreeMap();			
		if(virtualType !=null && (virtualType.equals("VMware-VM") || virtualType.equals("VMware-Host") || virtualType.equals("HyperV-Host") || virtualType.equals("HyperV-VM")||virtualType.equals("Xen-Host") || virtualType.equals("Xen-VM") || virtualType.equals(NutanixConstants.nutanix_CLUSTER) || virtualType.equals(NutanixConstants.nutanix_HOST) || virtualType.equals(NutanixConstants.nutanix_VM)))
		{
			venMap = dbUtil.getVendorGraphs(DevicePackageHandler.getInstance().getVendorID(vendorName), graphvec, virtualType, true);
			
		}
		else{
			venMap = dbUtil.getVendorGraphs(DevicePackageHandler.getInstance().getVendorID(vendorName),graphvec, null,true);
		}
		if(vendorName.indexOf("Cisco")!= -1 && category.indexOf("UCS") == -1){
			venMap.remove("UCS Monitors");
		}
		if(!"Firewall".equalsIgnoreCase(category)){
			venMap.remove("VPN Monitors");
		}
		
		MonitoringLogger.printLog(4,"getPerformanceMonitors API : venMap -> "+venMap);
			
		String parentCategory = CategoryHandler.getInstance().getParentCategory(category);			
		Long categoryIDObj = CategoryHandler.getInstance().getCategoryID(parentCategory);
		
		if(categoryIDObj == null){
			categoryIDObj = new Long(dbUtil.getCategoryID(deviceName));
		}
		

		Map stdMap =dbUtil.getStandardGraphs(categoryIDObj, vendorName, graphvec);
		Map customGraphMap = dbUtil.getCustomGraphsForVendor(graphvec,vendorName);
		venMap.putAll(stdMap);
		venMap.putAll(customGraphMap);
		
		MonitoringLogger.printLog(4,"getPerformanceMonitors API : stdMap -> "+stdMap);	      
		MonitoringLogger.printLog(4,"getPerformanceMonitors API : customGraphMap -> "+customGraphMap);	      
    	
    	params.resp.sendResponse(response,util.mapToJSON(venMap));
    }

	public void UpdateAdditionalFields(APIRequestParams  params, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String module = "webclient.audit.customfields.updateAdditionalFields.msg";
		String descrpMsg = "";
		String msg = "";
		String type = request.getParameter("type");
		if(type == null) {
			params.resp.prop.put("params", "type");//No I18N
			params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
			return;
		}

		type = URLDecoder.decode(type,"UTF-8");//No I18N
		if(!"Device".equals(type.trim()) && !"Interface".equals(type.trim())) {
			params.resp.prop.put("params", "type");
			params.resp.sendResponse(response, this.getResponseData(params.resp,5009));
			return;
		}
		descrpMsg = MessageFormat.format(NmsUtil.GetString("webclient.audit.customfields.updateAdditionalFields.msg")+" ",type);
		Long intfGrpLoginID =  GroupUserUtil.getInstance().getIntfGroupUserLoginID();
		boolean isDevice = type.trim().equals("Device");
		if(intfGrpLoginID != null && isDevice){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}
		Properties userProps = (Properties)APIThreadLocal.get();
		boolean isCustomer =(Boolean)userProps.get("isCustomer");
		String tableName = null;
		String deviceName = null;
		Integer objectType = new Integer(1)	;
		
		if(isDevice){
			tableName = new String("CustomFieldsForDevices");
			deviceName = request.getParameter("deviceName");
			if(isCustomer && !dbUtil.isAuthorised(deviceName)){						
					params.resp.sendResponse(response, params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
					return;
			}
		}
		else if(type.trim().equals("Interface")){
			tableName = new String("CustomFieldsForInterfaces");
			if(request.getParameter("firstTime")!=null && request.getParameter("firstTime").trim().equals("true")){
				deviceName = request.getParameter("interfacename");
			}
			else{
				deviceName = request.getParameter("deviceName");
			}
			if(intfGrpLoginID != null && !GroupUserUtil.getInstance().isAuthorisedIntfs(intfGrpLoginID,deviceName)){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}	
			if(isCustomer){
				boolean isAuthorised = APIDBUtil.getInstance().isAuthorisedInterfaces(deviceName.split(","));
				if(!isAuthorised){
					params.resp.sendResponse(response, params.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
					return;
				}
				
			}
			objectType = new Integer(2);
		}
		if(deviceName != null){
			deviceName = URLDecoder.decode(deviceName,"UTF-8");
		}
		
		Properties reqProps = AgentUtil.getRequestParameters(request);
		reqProps = util.getDecodedValues(reqProps);
		boolean isItUpdation = CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(deviceName,tableName);
		Map fieldProps = util.constructDetailsForUpdate(deviceName,tableName,objectType,isItUpdation);
		boolean result = util.saveData(fieldProps,reqProps,deviceName,tableName,isItUpdation);
		if(result){
			if(type.trim().equals("Device") && Boolean.valueOf((String)OpManagerServerUtil.systemSettingsProps.get("UPDATE_GROUP_ON_CF_UPDATE"))){
				Vector vec = new Vector();
				vec.add(deviceName);
				vec.add(reqProps);
				CustomFieldsUpdateObservable.getInstance().notify(vec);
			}				
			OpManagerLogger.printLog(1,"Custom fields updated :: Device Name: " + deviceName);		
			msg = MessageFormat.format(NmsUtil.GetString("webclient.map.updatesuccess"),NmsUtil.GetString("webclient.commontext.customfields"));

			
			Properties auditProps = new Properties();
			Map auditOperations = OpManagerServerUtil.auditOperations;
	        auditProps.put("OPERATIONID", auditOperations.get(module)+"");//No I18N
	        auditProps.put("TIME", System.currentTimeMillis()+"");//No I18N
	        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName)+"");//No I18N
	        auditProps.put("DESCRIPTION", (descrpMsg+msg));
	        auditProps.put("LEVEL", 3);
	        AuditUtil.getInstance().auditEntry(auditProps);

	        params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.devices.customfields.addfieldvalue.success")));
	        MessageProvider.getInstance().hideMessageForAction("ADD_CUSTOM_FIELDS_ACTION");//No I18N
		}
		else{
			OpManagerLogger.printLog(1,"Custom fields update failed :: Device Name: " + deviceName);
			msg = MessageFormat.format(NmsUtil.GetString("webclient.map.updatefailed"),NmsUtil.GetString("webclient.commontext.customfields"));

			Properties auditProps = new Properties();
			Map auditOperations = OpManagerServerUtil.auditOperations;
	        auditProps.put("OPERATIONID", auditOperations.get(module)+"");//No I18N
	        auditProps.put("TIME", System.currentTimeMillis()+"");//No I18N
	        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName)+"");//No I18N
	        auditProps.put("DESCRIPTION", (descrpMsg+msg));
	        auditProps.put("LEVEL", 3);
	        AuditUtil.getInstance().auditEntry(auditProps);
		    params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.devices.customfields.propervalue")));
		}
	}
    
}
