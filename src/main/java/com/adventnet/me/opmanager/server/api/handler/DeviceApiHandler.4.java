package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler {
    public void getDeviceListForFilter(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String filterID=request.getParameter("filterID");
        String category=request.getParameter("category");
        String excludeStorage=request.getParameter("excludeStorage");
        String excludeWLC=request.getParameter("excludeWLC");
        String excludeAP=request.getParameter("excludeAP");
        String ExcludeIPMI = request.getParameter("excludeIPMI");
        String skipLocalhostStr =  request.getParameter("skipLocalhost");
        // Each flag is true only when the parameter, trimmed, equals "true" ignoring case. An
        // absent parameter or any other value gives false.
        boolean isExcludeStorage=(excludeStorage!=null && excludeStorage.trim().equalsIgnoreCase("true"))?true:false;
        boolean isExcludeWLC=(excludeWLC!=null && excludeWLC.trim().equalsIgnoreCase("true"))?true:false;
        boolean isExcludeAP=(excludeAP!=null && excludeAP.trim().equalsIgnoreCase("true"))?true:false;
        boolean isExcludeIPMI=(ExcludeIPMI!=null && ExcludeIPMI.trim().equalsIgnoreCase("true"))?true:false;
        boolean isSkipLocalHost= skipLocalhostStr != null && skipLocalhostStr.trim().equalsIgnoreCase("true")?true:false;
        String serverOS = System.getProperty("os.name");
        // At least one of filterID or category must be present. The error names only filterID,
        // even when category is the one the caller meant to send.
        if(filterID==null && category==null){
            params.resp.prop.put("params", "filterID");
            params.resp.sendResponse(response, getResponseData(params.resp,5003));
            return;
        }
        // A filterID of the form "bv_<moid>" names a business view, so "bv_123" is checked as MOID
        // 123. A non-numeric suffix makes parseLong throw, and the exception leaves this method.
        if(filterID != null && filterID.startsWith("bv_")){
          Long bvMOID = Long.parseLong(filterID.substring(3));
          if(BusinessViewUtil.getInstance().isCentralUserBV(null,bvMOID)){
              params.resp.sendResponse(response, params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"),NmsUtil.GetString("widget.name.bv"))));
              return;
          }
        }
        String managed=request.getParameter("managed");
        String criteria="";
        String sep="";
        // The managed filter also keeps unmanaged rows whose STATE is 5. Every clause that follows
        // sets sep, so later clauses are joined with AND.
        if(managed!=null && "true".equals(managed)){
            criteria="(ManagedObject.MANAGED='true' OR( ManagedObject.MANAGED='false' AND ManagedObject.STATE=5))";
            sep=" AND ";
        }
		if (util.getUserName() != null) {
            criteria += sep + " ManagedObject.NAME IN (Select ManagedObject.NAME from ManagedObject " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", util.getUserName()) + ") ";
            sep=" AND ";
        }
        Map associatedDeviceList=new HashMap();
        Map associatedURLs=null;
        Map associatedNetworkPaths=null;
        String type=request.getParameter("type");
        if(type!=null && !type.trim().equals("") && "rackView".equals(type)){
            String customerID=request.getParameter("customerID");
            String probeID=request.getParameter("probeID");
            if(NmsUtil.isMSPCentral && (customerID!=null && !customerID.trim().equals("")) && probeID!=null){
            List<Properties> probeIDList=CustomerHandler.getInstance().getProbeListForCustomer(Long.valueOf(customerID));
            if(probeIDList==null || probeIDList.isEmpty()){
        	    params.resp.sendResponse(response,params.resp.getErrorResponse(9000,NmsUtil.GetString("webclient.notify.probe.install.message")));
         		return;
         	 }
            	criteria += sep + " ManagedObject.PROBEID = "+Long.valueOf(probeID) +
	      		 " and ManagedObject.siteID = " + Long.valueOf(customerID) +
	      		 " and  ManagedObject.MOID not in (select deviceMoid from RackToDeviceMap )";
            }
            else if(probeID!=null)
            {
            	criteria += sep + " ManagedObject.PROBEID = "+Long.valueOf(probeID)+
            		" and  ManagedObject.MOID not in (select deviceMoid from RackToDeviceMap )  ";
            }
            else
	      		 criteria += sep +" ManagedObject.MOID not in (select deviceMoid from RackToDeviceMap )  ";
         }
        
         // An empty criteria is sent on as null. The license branches below turn null back into ""
         // before they append their category clause.
         if("".equals(criteria)){
        	 criteria=null;
         }
         if(type!=null && !type.trim().equals("") && "license".equalsIgnoreCase(type)){
 		   criteria = (criteria==null ? "" : criteria) + sep+" OpManagerObject.CATEGORY not in ('WirelessAccessPoint','MerakiRadio','MerakiVision','MerakiCellularGateway')";
         } 
         if(type!=null && !type.trim().equals("") && "license_APs".equalsIgnoreCase(type)){
        	  criteria = (criteria==null ? "" : criteria) + sep+" OpManagerObject.CATEGORY in ('WirelessAccessPoint','MerakiRadio','MerakiVision','MerakiCellularGateway')";
         }
		 // For Notification, a probeID replaces the whole criteria string rather than extending
		 // it. This drops the managed and user clauses built above. An absent probeID is read as
		 // -1 and adds nothing.
		 if("Notification".equals(type)) {
			String profileID = request.getParameter("profileID");
			long probeID = request.getParameter("probeID") == null ? -1 : Long.valueOf(request.getParameter("probeID"));
			if(probeID != -1) {
				criteria=" ManagedObject.PROBEID="+Long.valueOf(probeID)+" ";
			}
			if(profileID != null) {
				Map associatedObjects = this.dbUtil.getAllAssociationsForProfile(Long.valueOf(profileID)); 
				// A profile with no associated devices falls back to an empty map, so the later
				// put and getRemainingDevices calls never see null.
				associatedDeviceList = (HashMap)associatedObjects.get("associatedDevices");
				if(associatedDeviceList==null) {
					associatedDeviceList = new HashMap();	
				}
				// URLs and network paths are loaded only when the profile has that criteria
				// checked. Otherwise they stay null and are left out of the response.
				if(new NotificationUtil().isURLCriteriaChecked(Long.valueOf(profileID))) {
					associatedURLs = (HashMap)associatedObjects.get("associatedURLs");
				}
				if(new NotificationUtil().isNetworkPathCriteriaChecked(Long.valueOf(profileID))) {
					associatedNetworkPaths = (HashMap)associatedObjects.get("associatedNetworkPaths");
				}
			}
		}
         // importcategory requires category first, then that the category exists, then filterID.
         // The devices are fetched through "iv_" plus the category ID, not through filterID. They
         // become the selected list in the final branch.
         if("importcategory".equals(type)){
        		if( category ==null){
						   params.resp.prop.put("params", "category");
						   params.resp.sendResponse(response, getResponseData(params.resp,5003));
						   return;
				   }
				   if(!CategoryHandler.getInstance().isCategoryPresent(category)){
                    params.resp.prop.put("params", "category");
                     params.resp.sendResponse(response,getResponseData(params.resp,5009));
                    return; 
				   }
				   if( filterID ==null){
						   params.resp.prop.put("params", "filterID");
						   params.resp.sendResponse(response, getResponseData(params.resp,5003));
						   return;
				   }
                Long categoryID = CategoryHandler.getInstance().getCategoryID(category);
	            associatedDeviceList=this.util.getFilteredDevices("iv_"+categoryID, criteria);
          }
         Map toRet;
		 // scriptTemplate answers straight from the DB map and returns before any toRet list is
		 // built. Missing parameters are reported before empty ones, and graphID must be numeric.
		 if("scriptTemplate".equals(type)){
			String graphID=request.getParameter("graphID");
			String isRemote=request.getParameter("isRemote");
			boolean executeFrom="1".equals(isRemote);
			
			String[] param= {"isRemote","graphID"};
			List errList=util.getMissingParams(request, param);
			if(!errList.isEmpty()){
				  params.resp.prop.put("params", this.util.getListAsString(errList));
	              params.resp.sendResponse(response, getResponseData(params.resp,5003));
	              return;
			}
			List emptyList=util.getEmptyParams(request, param);
			if(!emptyList.isEmpty()){
			  params.resp.prop.put("params", this.util.getListAsString(emptyList));
              params.resp.sendResponse(response, getResponseData(params.resp,5006));
              return;
			}
			if(!util.isNumber(graphID)){
				params.resp.prop.put("param", "graphID");
	            params.resp.sendResponse(response,getResponseData(params.resp,5009));
	            return;	
			}
			 Map toSend = dbUtil.getScriptTemplateAssociatedDevicesList(graphID, executeFrom, isExcludeStorage, isExcludeAP, isExcludeIPMI);
			params.resp.sendResponse(response, new JSONObject(toSend).toString());
			   return;
		  }
		/**** create a device lists for specific type*********/
		 Map deviceList=null;
		 toRet=new LinkedHashMap();
		 String customerFilterID = request.getParameter("customerFilterID");
		 // operation is compared ignoring case. "add" marks the named device as selected. "delete"
		 // also requires a non-empty link parameter before it marks the device as selected.
		 if("customLink".equals(type)){
			String deviceName= request.getParameter("name");
			String operation= request.getParameter("operation");
			String displayName=OpManagerDBUtil.getInstance().getDisplayName(deviceName);
			String[] param= {"name","operation"};
			List errList=util.getMissingParams(request, param);
			if(!errList.isEmpty()){
	              params.resp.prop.put("params", this.util.getListAsString(errList));
	              params.resp.sendResponse(response, getResponseData(params.resp,5003));
	              return;
			}
			List emptyList=util.getEmptyParams(request, param);
			if(!emptyList.isEmpty()){
                params.resp.prop.put("params", this.util.getListAsString(emptyList));
                params.resp.sendResponse(response,getResponseData(params.resp,5006));
                return;
			}
			if(operation.equalsIgnoreCase("add"))
				associatedDeviceList.put(deviceName, displayName);
			else if(operation.equalsIgnoreCase("delete")){
                String linkName= request.getParameter("link");
                if(linkName==null){
                    params.resp.prop.put("params", "link");
                    params.resp.sendResponse(response, getResponseData(params.resp,5003));
                    return;                	
                }
                if("".equals(linkName))
                {
                    params.resp.prop.put("params", "link");
                    params.resp.sendResponse(response, getResponseData(params.resp,5006));
                    return;
                }
				deviceList=APIDBUtil.getInstance().getLinkAssociatedDevices(linkName,deviceName);
				 associatedDeviceList.put(deviceName, displayName);
			}else{
				params.resp.prop.put("param", "operation");
				params.resp.sendResponse(response,getResponseData(params.resp,5009));
				return;
			}
			 deviceList=this.util.getFilteredDevices(filterID, criteria,isExcludeStorage,isExcludeWLC,isExcludeAP,customerFilterID, isExcludeIPMI);
			 deviceList=this.util.getRemainingDevices(deviceList, associatedDeviceList);
			 toRet.put("selectedDevices",associatedDeviceList);
			 toRet.put("remainingDevices", deviceList);		 			
		 }
		 else if("businessView".equals(type) || "credential".equals(type)){
			 String embodyDCDevices=request.getParameter("embodyDCDevices");
			 Properties exParams=null;
	         if(embodyDCDevices!=null){
	        	 exParams=new Properties();
	        	 exParams.setProperty("embodyDCDevices", embodyDCDevices);
	         }
	         if(isExcludeStorage){
	        	 if(exParams==null)
	        		 exParams=new Properties();
	        	 exParams.setProperty("excludeStorage", "true");
	         }
	         if(isExcludeAP){
	        	 if(exParams==null)
	        		 exParams=new Properties();
	        	 exParams.setProperty("excludeAP", "true");
	         }
	         if(isExcludeIPMI){
	        	 if(exParams==null)
	        		 exParams=new Properties();
	        	 exParams.setProperty("excludeIPMI", "true");
	         }
	         if(isExcludeWLC){
	        	 if(exParams==null)
	        		 exParams=new Properties();
	        	 exParams.setProperty("excludeWLC", "true");
	         }
	         String customerID=request.getParameter("customerID");
        	 String probeID=request.getParameter("probeID");
	         // On MSP central, with both customerID and probeID given, the probe must belong to
	         // that customer. A customer with no probes and a probe outside the customer return
	         // different errors. Outside MSP central, a probeID alone still replaces the criteria.
	         if(NmsUtil.isMSPCentral && (customerID!=null && !customerID.trim().equals("")) && (probeID!=null && !probeID.trim().equals(""))){    
	        	HashMap probeIDList=CustomerHandler.getInstance().getProbeIdVsNameForCustomer(Long.valueOf(customerID));
	        	if(probeIDList==null || probeIDList.isEmpty() ){
	        		params.resp.sendResponse(response,params.resp.getErrorResponse(9000,NmsUtil.GetString("webclient.notify.probe.install.message")));
	         		return;
	        	 }
	        	if((probeIDList!=null &&  !probeIDList.isEmpty()) && (!probeIDList.containsKey(Long.valueOf(probeID)))){
	        		params.resp.prop.put("params", NmsUtil.GetString("webclient.admin.alarmescalation.Businessview"));
	        		params.resp.sendResponse(response, getResponseData(params.resp,5054));
	        		return;
	             }
	         	if(probeIDList.containsKey(Long.valueOf(probeID)))
	          		 criteria=" ManagedObject.PROBEID="+Long.valueOf(probeID)+" ";
	          } 
	         else if(probeID!=null  ){
	        	criteria=" ManagedObject.PROBEID="+Long.valueOf(probeID)+" ";
	         }
			 String bvName= request.getParameter("bvName");
			 if ( bvName != null ){
				 // The view name is checked with its "_bview.netmap" suffix rewritten to "_bv", so
				 // "Core_bview.netmap" is checked as "Core_bv".
				 if(BusinessViewUtil.getInstance().isCentralUserBV(bvName.replace("_bview.netmap", "_bv"))){
					 params.resp.sendResponse(response, params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"),NmsUtil.GetString("widget.name.bv"))));
		              return;	
				 }
			 }
			 deviceList=this.util.getFilteredDevicesWIthMOID(filterID, criteria,exParams);
			 associatedDeviceList=this.dbUtil.getAssociatedBVDevices(bvName);
			 deviceList=this.util.getRemainingDevices(deviceList, associatedDeviceList);
			 // Only the map values go out, so both lists hold device maps instead of keyed
			 // entries.
			 toRet.put("selectedDevices",new ArrayList(associatedDeviceList.values()));
			 toRet.put("remainingDevices", new ArrayList(deviceList.values()));
		 }
		 else if("workflow".equals(type) || "trap".equals(type)){
			 // This call applies no criteria or exclude flags, and selectedDevices is always empty
			 // for these types.
			 deviceList=this.util.getFilteredDevicesWIthMOID(filterID);
			 List remainingDev=new ArrayList();
			 Iterator itr=deviceList.values().iterator();
			 boolean isDevAvailableinNCM=true;
			 HashMap moidMap=new HashMap();
			 if(NmsUtil.isNCM)
			 {			
				 moidMap=NCMUserMgmtUtil.getInstance().getMOIDsForUser(APIUtil.getInstance().getLoginId());
			 }
			 while(itr.hasNext()){
				 Map devMap=(Map)itr.next();
				 if("workflow".equals(type)){
					 boolean isAgentDevice=this.util.isAgentMonitoredDevice((String)devMap.get("name"));	
					 if(NmsUtil.isNCM){
						 // The moid is stored as a string and is parsed to Long to match the key
						 // type of the NCM map.
						 Long moID=Long.valueOf((String)devMap.get("moid"));
						 // Under NCM, a device is kept only if its MOID is in the user's map. A
						 // null or empty map therefore drops every device.
						 isDevAvailableinNCM=(moidMap!=null && !moidMap.isEmpty())?moidMap.containsKey(moID):false;
					 }
					 if(!isAgentDevice && isDevAvailableinNCM)
						 remainingDev.add(devMap);
				 }
				 else{
					 remainingDev.add(devMap);
				 }
			 }
			 toRet.put("selectedDevices",new ArrayList());
			 toRet.put("remainingDevices", remainingDev);
		 }
		 else if("processTemplate".equals(type)){
			 String deviceName= request.getParameter("deviceName");
			 if(deviceName!=null){
				 OpManagerObject obj=APIUtil.getInstance().getMO(deviceName);
				 if(obj==null){
					 params.resp.prop.put("param", "deviceName");
		             params.resp.sendResponse(response,getResponseData(params.resp,5009));
		             return;
				 }
				 long deviceMoid = obj.getMoID();
				 // The agent type is compared ignoring case. A null agent type counts as not an
				 // agent device.
				 if(obj.getAgentType() !=null && obj.getAgentType().equalsIgnoreCase("MON-AGENT")){
					 toRet.put("isAgentDevice",true);
				 }
				 else{
					 toRet.put("isAgentDevice",false);
				 }
				 toRet.put("protocolsList", dbUtil.getProtocolsList(deviceMoid));
				 Map credMap = this.util.getAssociatedCredentials(deviceName);
				 // A login user name or a global non-SNMP credential both count as associated. The
				 // user name is removed before the map is returned, so only the flag reflects it.
				 if(credMap.containsKey("loginUserName") || "global".equals(credMap.get("nonSnmpCredType"))){
					 credMap.remove("loginUserName");
					 toRet.put("isCredentialAssociated",true);
				 }
				 else{
					 toRet.put("isCredentialAssociated",false);
				 }
				 toRet.put("credentialsList",credMap);
			 }
				 deviceList=this.util.getFilteredDevices(filterID, criteria,isExcludeStorage,isExcludeWLC,isExcludeAP,customerFilterID, isExcludeIPMI);
				 deviceList=this.util.getRemainingDevices(deviceList, associatedDeviceList);
            // Devices of the unknown category are not shown in the template association page.
                String unknownCategoryFilter = "Unknown";
                // The unknown devices are removed after the remaining list is computed, so they
                // never reach the response.
                Map unknownDevices = dbUtil.getDeviceLists(unknownCategoryFilter, null);
                Iterator itr = unknownDevices.keySet().iterator();
                while(itr.hasNext()){
                    String key = (String)itr.next();
                    deviceList.remove(key);
                }
			toRet.put("remainingDevices", associatedDeviceList);
			toRet.put("selectedDevices", deviceList);
		 }//**************************For Windows Service Monitor Template***********
		 else if("windowsServiceTemplate".equals(type)){
			 String deviceName= request.getParameter("deviceName");
			 // With a deviceName, only that device's agent and credential details are returned and
			 // no device lists are built. Without one, the device list and Windows credential
			 // names are returned.
			 if(deviceName!=null){
				 OpManagerObject obj=APIUtil.getInstance().getMO(deviceName);
				 if(obj==null){
					 params.resp.prop.put("param", "deviceName");
		             params.resp.sendResponse(response,getResponseData(params.resp,5009));
		             return;
				 }	
				 obj.getMoID();
				 if(obj.getAgentType() !=null && obj.getAgentType().equalsIgnoreCase("MON-AGENT")){
					 toRet.put("isAgentDevice",true);
				 }
				 else{
					 toRet.put("isAgentDevice",false);
				 }
				 String deveiceType = obj.getType();
				 Properties hrDetails = HostResourceAPI.getInstance().getObject(deviceName, deveiceType, true).getProperties();
         		 // The credential flag here comes from the host resource properties, not from the
         		 // credential map read below.
         		 if((hrDetails.getProperty("userName"))!=null){
         			toRet.put("isCredentialAssociated",true);
         		 }
         		 else{
         			toRet.put("isCredentialAssociated",false);
         		 } 
         		 hrDetails = null;
				 Map credMap = this.util.getAssociatedCredentials(deviceName);
				 // The credential name is returned only for a global non-SNMP credential with a
				 // non-null name.
				 if("global".equals(credMap.get("nonSnmpCredType"))){
					 if(credMap.get("nonSnmpCredentialName") != null)
						 toRet.put("nonSnmpCredentialName",credMap.get("nonSnmpCredentialName"));
				 }
			 }else{
				deviceList=this.util.getFilteredDevices(filterID, criteria,isExcludeStorage,isExcludeWLC,isExcludeAP,customerFilterID, isExcludeIPMI);
				String[] windowsCredentialList = dbUtil.getCredentials("Windows").split(",");
				Vector crdentailVector = new Vector();
				Properties credentialNames = null;
				if(windowsCredentialList!=null){
				int length = windowsCredentialList.length;
				for(int i=0;i<length;i++){
					credentialNames=new Properties();
					credentialNames.setProperty("credentialName",windowsCredentialList[i]);
					crdentailVector.add(credentialNames);
					}
				toRet.put("windowsCredentialList", crdentailVector);
				}
				Vector deviceVector = new Vector();
				Properties  devProps = null;
				if(deviceList != null && !deviceList.isEmpty()){
					Set<String> devNameSet = deviceList.keySet();
					for(String devName : devNameSet){
						devProps = new Properties();
						devProps.setProperty("name", devName);
						devProps.setProperty("displayName",(String)deviceList.get(devName));
						deviceVector.add(devProps);
					}	
				}
				toRet.put("selectedDevices", deviceVector);
			 }  		 
		 }
		 else if("AuditReport".equals(type)){
			String devicesMOID= request.getParameter("devicesMOID");
			// AuditReport needs devicesMOID. The selected devices come from it, not from a profile
			// or view.
			if(devicesMOID==null){
					params.resp.prop.put("params", "devicesMOID");
				    params.resp.sendResponse(response, getResponseData(params.resp,5003));
				    return;
			}
			
			deviceList = AuditUtil.getInstance().getFilteredDevices(filterID);
			associatedDeviceList=AuditUtil.getInstance().getSelectedDevices(devicesMOID);	
			toRet.put("selectedDevices", associatedDeviceList);
			deviceList=this.util.getRemainingDevices(deviceList, associatedDeviceList);
			toRet.put("remainingDevices", deviceList);
	     }
		 else{
			 	 deviceList=this.util.getFilteredDevices(filterID, criteria,isExcludeStorage,isExcludeWLC,isExcludeAP,customerFilterID, isExcludeIPMI);
			 	 // Associated URLs and network paths are added only for Notification, and not when
			 	 // getServerRole() returns 1.
			 	 if("Notification".equals(type) && 1 != NmsUtil.getServerRole()) {
					 if(associatedURLs != null) {
						 toRet.put("associatedURLs",associatedURLs);
					 }
					 if(associatedNetworkPaths != null) {
					 	toRet.put("associatedNetworkPaths",associatedNetworkPaths);
					 }
				 }
		        if("Notification".equals(type) && "4".equals(filterID) && !NmsUtil.isOPMStandardEdition && 1 != NmsUtil.getServerRole()){ // VMware DataStore 
		            Map<String, String> associatedVMDataStoreMap = util.getVmDataStores();
		            // The datastores join the device map before associated entries are subtracted,
		            // so a datastore that is already associated lands only in selectedDevices.
		            deviceList.putAll(associatedVMDataStoreMap);
		        }
		        // The local host is dropped only when asked for and when the server's os.name
		        // contains "windows", ignoring case.
		        if(isSkipLocalHost && serverOS.toLowerCase().indexOf("windows") != -1){
                    deviceList.remove(NmsUtil.localhostDeviceName);
                }
			     // Subtraction comes last, so an entry added above that is also associated appears
			     // only in selectedDevices, never in both lists.
			     deviceList=this.util.getRemainingDevices(deviceList, associatedDeviceList);
		         toRet.put("selectedDevices", associatedDeviceList);
		         toRet.put("remainingDevices", deviceList);
		 }


        /*****************Send devices List*****************/
		 params.resp.sendResponse(response, new JSONObject(toRet).toString());
	}
}
