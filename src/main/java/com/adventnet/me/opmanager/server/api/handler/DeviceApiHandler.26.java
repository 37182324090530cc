package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler {
	
	public void listVirtualDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String vType=request.getParameter("virtualDeviceType");
        if(vType==null||"".equals(vType)){
            params.resp.prop.put("param", "virtualDeviceType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        
        Properties userProps=(Properties)APIThreadLocal.get();
        // The thread-local user properties must hold a Boolean under "isCustomer"; the cast and
        // unboxing fail on a missing or non-Boolean value.
        boolean isBVUser= (Boolean)userProps.get("isCustomer");
        // Business-view (customer) users may not list these host, VM and storage types and get
        // 5050. VCENTER, HyperV-Host, Xen-Host and Nutanix-Cluster stay open to them.
        if(isBVUser && (vType.equals("VHOST") || vType.equals("VDATASTORE") || vType.equals("VM") || vType.equals("HyperV-VM") || 
        		vType.equals("HyperV-Disk") || vType.equals("Xen-VM") || vType.equals("Xen-SR") || vType.equals("Xen-Pool") || 
        		vType.equals("Nutanix-Host") || vType.equals("Nutanix-VM"))) {
        	params.resp.sendResponse(response, getResponseData(params.resp, 5050));
        	return;
        }
        if(NmsUtil.isMSPCentral && request!=null) {
            String customerID=request.getParameter("selCustomerID");
            // A missing customer ID or "-1" counts as no customer selected, so the check below is
            // skipped.
            if(!(customerID==null || customerID.equals("-1"))) {
                // These three lists are fetched without the request, so they cannot be narrowed to
                // the selected customer. They are refused instead of returning every customer's
                // entries.
                if(vType.equals("HyperV-Disk") || vType.equals("Xen-SR") || vType.equals("Xen-Pool")){
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
            }
        }
        // Every branch below replaces this list. An unknown type returns 5009 before the list is
        // sent, the same code as a missing type.
        List deviceList=new ArrayList();
        if(vType.equals("VHOST")){
            deviceList=VMwareUtil.getVwHostList(request);
        }
        else if(vType.equals("VDATASTORE")){
            deviceList=VMwareUtil.getVwDataStoreList(request);
        }
        else if(vType.equals("VM")){
            deviceList=VMwareUtil.getVmList(request);
        }
        else if(vType.equals("VCENTER") || vType.equals("VMware-Parent")){
            deviceList=VMwareUtil.getVCenterList(request);
        }
        else if(vType.equals("HyperV-Host")) {
            deviceList=HyperVUtil.getInstance().getHyperVHostList(request);
        }
        else if(vType.equals("HyperV-VM")) {
            deviceList=HyperVUtil.getInstance().getHyperVVMList(request);
        }
        else if(vType.equals("HyperV-Disk")) {
            deviceList = HyperVUtil.getInstance().getHyperVDiskList();
        }
        else if(vType.equals("Xen-Host")) {
            deviceList = XenUtil.getInstance().getXenServerList(request);
        }
        else if(vType.equals("Xen-VM")) {
            deviceList = XenUtil.getInstance().getXenVMList(request);
        }
        else if(vType.equals("Xen-SR")) {
            deviceList = XenUtil.getInstance().getXenSRList();
        }
        else if(vType.equals("Xen-Pool")) {
            deviceList = XenUtil.getInstance().getServerPools();
        }
        else if(vType.equals("Nutanix-Cluster")) {
            deviceList = NutanixUtil.getInstance().getNxClusterList(true, 0L, request);
        }
        else if(vType.equals("Nutanix-Host")) {
            deviceList = NutanixUtil.getInstance().getNxHostList(true, 0L, request);
        }
        else if(vType.equals("Nutanix-VM")) {
            deviceList = NutanixUtil.getInstance().getNxVmList(true, 0L, request);
        }
        else{
            params.resp.prop.put("param", "virtualDeviceType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        params.resp.sendResponse(response,util.listToJSON(deviceList));
    }
	
	public void listSubnets(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map subnets = dbUtil.getSubnetDevicesByStatus();
        
        params.resp.sendResponse(response, util.mapToJSON(subnets));
    }
	
	public void listDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        
        // On an MSP central that is not RMM central, a device listing must name both a customer
        // and a region. A blank or missing value is treated as unauthorized access.
        if(!NmsUtil.isRMMCentral && NmsUtil.isMSPCentral) {
            String customerID=request.getParameter("selCustomerID");
            String regionID=request.getParameter("regionID");
            if(customerID==null || "".equals(customerID.trim()) || regionID==null || "".equals(regionID.trim())) {
                com.adventnet.me.opmanager.server.api.APIError.unAuthorizedAccess(request,response);
                return;
            }
        }
        String isSubnet = request.getParameter("isSubnet");
        // Only the exact, case-sensitive string "true" selects the subnet listing. Any other value
        // falls through to the filtered listing.
        if(isSubnet != null && isSubnet.equals("true")){
            String subnetName = request.getParameter("subnetName");
            // An empty subnetName is accepted here; only a missing one is rejected.
            if(subnetName==null){
                params.resp.prop.put("params", "subnetName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            params.resp.prop.put("deviceList", dbUtil.getDevicesBySubNet(subnetName));
        }
        else{
            Map filters = new HashMap();
            setDeviceFiltersMap(filters, request);
            
            params.resp.prop.put("deviceList", dbUtil.getOnlyDevices(filters));
        }
		params.resp.listDeviceResponse(params, request, response);
    }
	
	public void getDeviceTree(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

		String groupBy = request.getParameter("groupBy");
		// groupBy has no default; a missing or empty value returns 5003.
		if(groupBy == null || groupBy.isEmpty()) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                    return;
                }
		
		boolean isIntfGroupUser=GroupUserUtil.getInstance().isIntfGroupUser();
		// Interface-group users may only ask for the group tree from the groups page. Any other
		// groupBy or pageName is refused.
		if(isIntfGroupUser && (!"group".equals(groupBy) || !"groups".equals(request.getParameter("pageName"))))
		{
			params.resp.sendResponse(response,params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return; 
		}
		
		// Group trees are refused in several cases: when an API user name is set, on MSP central,
		// or when a non-interface-group user lacks the group read permission. Interface-group
		// users skip the permission check because the step above already limited them.
		if(groupBy.equals("group") && (APIUtil.getInstance().getUserName()!= null || (!isIntfGroupUser && !ITOMAAAUtil.checkUserPermission("deviceAndInterfaceGroupsRead")) || NmsUtil.isMSPCentral)) {
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
		}
		Map filters = new HashMap();
		
		String probeID = request.getParameter("probeID");
		// Optional parameters are added only when present and non-empty, so blank values never
		// reach the query as filters.
		if(probeID!=null && !probeID.isEmpty()) {
                    filters.put("probeID", probeID);
                }
		String offset = request.getParameter("offset");
		if(offset!=null && !offset.isEmpty()) {
                    filters.put("offset", offset);
                }
		String limit = request.getParameter("limit");
		if(limit!=null && !limit.isEmpty()) {
                    filters.put("limit", limit);
                }
		String pageName = request.getParameter("pageName");
		if(pageName!=null && !pageName.isEmpty()) {
                    filters.put("pageName", pageName);
                }
				String vendor = request.getParameter("vendor");
		if(vendor!=null && !vendor.isEmpty()) {
                    filters.put("vendor", vendor);
                }
		
		String bvName = request.getParameter("bvName");
		if(bvName!=null && !bvName.isEmpty()) {
			// A business view name must already be known, otherwise a "not exists" error is
			// returned instead of an empty tree.
			if(!BusinessViewUtil.businessViewNames.containsKey(bvName)) {
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("widget.name.bv"))));
				return; 
			}
			filters.put("bvName", bvName);
		}
		
		String groupName = request.getParameter("groupName");
		if(groupName!=null && !groupName.isEmpty()) {
			filters.put("groupName", groupName);
		}
		String deviceType = request.getParameter("deviceType");
		if(deviceType!=null && !deviceType.isEmpty()) {
			filters.put("deviceType", deviceType);
		}
		String category = request.getParameter("category");
		if(category!=null && !category.isEmpty()) {
			// An unknown category is rejected the same way. A known one is stored under
			// "categoryName", not "category".
			if(!CategoryHandler.getInstance().isCategoryPresent(category)) {
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("Category"))));
				return;
			}
			filters.put("categoryName", category);
		}
		
		String customerID = request.getParameter("selCustomerID");
        if(customerID!=null && !customerID.isEmpty()) {
        	filters.put("customerID", customerID);
        }
		String regionID = request.getParameter("regionID");
        if(regionID!=null && !regionID.isEmpty()) {
        	filters.put("regionID", regionID);
        }
		
		List deviceTree = APIDBUtil.getInstance().getDeviceTree(groupBy,filters);
        params.resp.sendResponse(response,util.listToJSON(deviceTree));
    }
	  
    // Builds the device filter map from the request parameters
	protected void setDeviceFiltersMap(Map filters, HttpServletRequest request) {
        String customFields = request.getParameter("customFields");
        String type = request.getParameter("type");
        String categoryName = request.getParameter("category");
        String classification = request.getParameter("classification");
        String isMapView = request.getParameter("isMapView");
        request.getParameter("isSubnet");
        String deviceName = request.getParameter("deviceName");
        String app = request.getParameter("app");
        String bvName = request.getParameter("bvName");
        String vendorName = request.getParameter("vendorName");
        String vendor = request.getParameter("vendor");
        String protocol = request.getParameter("protocol");
        String severity = request.getParameter("severity");
        String subnet = request.getParameter("subnet");
        String page = request.getParameter("page");
        String rows = request.getParameter("rows");
        String sortByType = request.getParameter("sortByType");
        String sortByColumn = request.getParameter("sortByColumn");
        String selectedVTypes = request.getParameter("selectedVTypes");
        String fileTemplate = request.getParameter("fileTemplate");
        String folderTemplate = request.getParameter("folderTemplate");
        String getInterfaces = request.getParameter("getInterfaces");
        String isStorage = request.getParameter("isStorage");
        String storageCategory = request.getParameter("storageCategory");
        String excludeStorage = request.getParameter("excludeStorage");
        String excludeAP = request.getParameter("excludeAP");
        String excludeIPMI = request.getParameter("excludeIPMI");
        String groupName = request.getParameter("groupName");
        String skipLocalhost = request.getParameter("skipLocalhost");
        String getMonitors = request.getParameter("getMonitors");
        String selectedMonType = request.getParameter("selectedMonType");
        String hideEmptyDevices=request.getParameter("hideEmptyDevices");
        String deviceProps=request.getParameter("deviceProps");
        String customerID = request.getParameter("selCustomerID");
        String regionID = request.getParameter("regionID");
        String isLicenseView=request.getParameter("isLicenseView");
        String isManaged=request.getParameter("isManaged");
        String pageName=request.getParameter("pageName");
        
        
        // Maps managed-object type names to the virtual type labels used by the selectedVTypes
        // filter, e.g. "ESXServer" to "VMware-Host". Types not listed map to themselves.
        Properties vProps=new Properties();
        vProps.setProperty("ESXServer", "VMware-Host");
        vProps.setProperty("VMwareVirtualMachine", "VMware-VM");
        vProps.setProperty("HyperV-Host", "HyperV-Host");
        vProps.setProperty("HyperV-VM", "HyperV-VM");
        vProps.setProperty("XenServer", "Xen-Host");
        vProps.setProperty("XenVirtualMachine", "Xen-VM");
	    vProps.setProperty(NutanixConstants.nutanix_HOST_MOTYPE, NutanixConstants.nutanix_HOST);
        vProps.setProperty(NutanixConstants.nutanix_VM_MOTYPE, NutanixConstants.nutanix_VM);
        vProps.setProperty(NutanixConstants.nutanix_CLUSTER_MOTYPE, NutanixConstants.nutanix_CLUSTER);
        
        JSONArray rulesList = new JSONArray();
        String[] reqParamsVal = request.getParameterValues("filters");
        // Only the first "filters" value is parsed. If it is not JSON with a "rules" array, the
        // error is printed and rulesList stays empty.
        if(reqParamsVal != null) {
                        JSONObject obj;
            try {
                obj = new JSONObject(reqParamsVal[0]);
				rulesList = obj.getJSONArray("rules");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        

        // rulesList is stored whenever a "filters" parameter was sent, even when parsing failed.
        // The filter then carries an empty rule array.
        if(reqParamsVal !=null){
            filters.put("rulesList", rulesList);
        }
		
		// Blank IDs are skipped, but a non-blank one is stored untrimmed.
		if(customerID!=null && !"".equals(customerID.trim())) {
			filters.put("customerID", customerID);
		}
		
		if(regionID!=null && !"".equals(regionID.trim())) {
			filters.put("regionID", regionID);
		}


        if(type!=null){
            // A comma-separated list or a non-virtual type filters on deviceType. A single virtual
            // type goes through vProps into selectedVTypes, e.g. "XenServer" becomes "Xen-Host".
            if(type.contains(",") || (!(type.contains("HyperV") || type.contains("VMware") || type.contains("Xen") || type.contains("ESXServer") || type.contains("Nutanix")))){
                filters.put("deviceType", type);
            }
            else{
                filters.put("selectedVTypes", vProps.getProperty(type,type));
            }
        }
        if(sortByType !=null){
            filters.put("sortByType", sortByType);
        }
        if(sortByColumn !=null){
            filters.put("sortByColumn", sortByColumn);
        }
        if(categoryName !=null){
            filters.put("categoryName", categoryName);
        }
        if(classification !=null){
            filters.put("classification", classification);
            // An explicit category wins over the categories derived from the classification.
            if(categoryName == null){
                filters.put("categoryName", dbUtil.getCategoryListForClassification(classification));
            }
            // Vendor and app set here can be overwritten further down by explicit vendor or app
            // parameters, or by selectedMonType. The order of these steps decides which value
            // wins.
            if("PhysicalServer".equalsIgnoreCase(classification)){
                filters.put("excludeVirtualServers","PhysicalServer");
            }
            else if("Windows".equalsIgnoreCase(classification)) {
                filters.put("vendor","Microsoft");
            }
            else if("Linux".equalsIgnoreCase(classification)) {
                filters.put("vendor","net-snmp#Linux");
            }
            else if("Exchange".equalsIgnoreCase(classification)){
                filters.put("app","Exchange");
            }
            else if("MSSQL".equalsIgnoreCase(classification)){
                filters.put("app","MSSQL");
            }
        }
        if(isLicenseView !=null)
         filters.put("isLicenseView", isLicenseView);
        if(isManaged !=null)
         filters.put("isManaged", isManaged);
        if(isMapView !=null){
            filters.put("isMapView", isMapView);
        }
       
        if(deviceName !=null)
             filters.put("deviceName", deviceName);
        if(app !=null)
             filters.put("app", app);
        if(bvName !=null)
             filters.put("bvName", bvName);
        if(vendorName !=null)
             filters.put("vendorName", vendorName);
        if(vendor !=null)
             filters.put("vendor", vendor);
        if(protocol !=null)
             filters.put("protocol", protocol);
        if(severity !=null)
             filters.put("severity", severity);
        if(subnet !=null)
             filters.put("subnet", subnet);
        if(page !=null)
             filters.put("page", page);
        if(rows !=null)
             filters.put("rows", rows);
        // An explicit selectedVTypes replaces any value derived from a single virtual type above.
        if(selectedVTypes !=null)
             filters.put("selectedVTypes", selectedVTypes);
        if(fileTemplate !=null)
             filters.put("fileFolderTemplate", fileTemplate);
        // Both templates share one key, so folderTemplate wins when both are sent.
        if(folderTemplate !=null)
             filters.put("fileFolderTemplate", folderTemplate);
        if(getInterfaces !=null)
             filters.put("getInterfaces", getInterfaces);
        if(isStorage !=null)
             filters.put("isStorage", isStorage);
        if(storageCategory !=null)
             filters.put("storageCategory", storageCategory);
        if(excludeStorage!=null)
             filters.put("excludeStorage", excludeStorage);
        if(excludeIPMI!=null)
             filters.put("excludeIPMI", excludeIPMI);
        if(excludeAP!=null)
             filters.put("excludeAP", excludeAP);
        if(groupName!=null){
        	 Vector<String> devicesVec = new Vector<>();
        	 // Each comma-separated group is expanded to its child groups and their device names.
        	 // Devices in several groups may appear more than once in the joined list.
        	 String[] grpNames = groupName.split(",");
        	 for(String grpName : grpNames) {
        		String subGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(grpName);
 	 			if(subGroupIds != null && !subGroupIds.equals("")){	
 	 				devicesVec.addAll(LogicalGroupUtil.getInstance().getDeviceNamesFromMultipleGroups(subGroupIds));
 	 			}
        	 }
        	  	
        	  
             // groupDevicesNames is set only when at least one device was found. groupName is kept
             // either way.
             if(devicesVec!=null && !devicesVec.isEmpty()) {
            	 filters.put("groupDevicesNames", String.join(",", devicesVec));
            }
             filters.put("groupName", groupName);
        }
        // getMonitors and deviceProps are stored only when they equal "true" in any case, and
        // always as the lower-case string.
        if(getMonitors!=null && getMonitors.equalsIgnoreCase("true")){
             filters.put("getMonitors", "true");
        }
        if(deviceProps!=null && deviceProps.equalsIgnoreCase("true")){
            filters.put("deviceProps", "true");
       }
        if(selectedMonType!=null && !selectedMonType.trim().equals("")){
            filters.put("selectedMonType", selectedMonType);
            // "All" and the generic monitor kinds add no vendor or app restriction. Only the more
            // specific kinds narrow the device list.
            if(!(selectedMonType.equals("All") ||
                    selectedMonType.contains("performanceMonitors") || 
                    selectedMonType.contains("scriptMonitors") ||
                    selectedMonType.contains("urlMonitors") || 
                    selectedMonType.contains("serverMonitors") ||
                    selectedMonType.contains("processMonitors")
                    )){
               // Windows-only monitor kinds restrict the list to Microsoft devices.
               if(selectedMonType.contains("ntServiceMonitors") || 
                        selectedMonType.contains("fileMonitors") || 
                        selectedMonType.contains("folderMonitors")){
                       filters.put("vendor", "Microsoft");
               }else{
                   // The app filter is a comma-joined list, e.g. "adServices,mssqlMonitors" gives
                   // "Domain Controller,MSSQL". It is only set when at least one app matched.
                   String appList="";
                   if(selectedMonType.contains("adMonitors") || selectedMonType.contains("adServices")){
                       appList="Domain Controller";
                   }
                   if(selectedMonType.contains("exchangeMonitors") || selectedMonType.contains("exchangeServices")){
                       if(!appList.equals("")){
                           appList+=",";
                       }
                       appList+="Exchange";
                   }
                   if(selectedMonType.contains("mssqlMonitors") || selectedMonType.contains("mssqlServices")){
                       if(!appList.equals("")){
                           appList+=",";
                       }
                       appList+="MSSQL";
                   }
                   if(!appList.equals("")){
                       filters.put("app", appList);
                   }
               }
            }
        }
        
        if(hideEmptyDevices!=null && !hideEmptyDevices.trim().equals("")){
            filters.put("hideEmptyDevices", hideEmptyDevices);
        }
        if(skipLocalhost!=null){
             filters.put("skipLocalhost", skipLocalhost);
        }
        if(customFields!=null){
        	filters.put("customFields", customFields);
        }
        if(pageName!=null){
        	filters.put("pageName", pageName);
        }
    }
    
    public void getPingResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String deviceName = request.getParameter("deviceName");
        // Boolean.valueOf is true only for "true" ignoring case; a missing or other value gives
        // false.
        boolean fromAddDevice = Boolean.valueOf(request.getParameter("fromAddDevice")) ? Boolean.TRUE : Boolean.FALSE;
        if(fromAddDevice){
            // In the add-device path the name is pinged directly, with no device lookup. Names are
            // rejected if they are blank or contain whitespace, shell metacharacters or quotes, or
            // start with "-", which a ping command could read as an option.
            if(deviceName == null || deviceName.trim().equals("") || deviceName.indexOf(" ") != -1 || deviceName.contains("&") || deviceName.contains("|")
                  || deviceName.contains(";") || deviceName.contains(">") || deviceName.contains("<")|| deviceName.contains("'")|| deviceName.contains("\"")
                  || deviceName.contains("`") || deviceName.contains("$") || deviceName.contains("\n") || deviceName.contains("\r") || deviceName.contains("\t")
                  || deviceName.startsWith("-") ){
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.device.invalid")));
            }else{
                String output = OpManagerPing.getPingResultFromSnapShotPage(deviceName);
                // Carriage returns are stripped so the output keeps plain newline line breaks.
                params.resp.prop.put("getPing", output.replaceAll("\\r", ""));
                params.resp.getPingResponse(params, request, response);
            }
            // The add-device path always ends here, whether the ping ran or the name was rejected.
            return;
        }
        if(deviceName==null){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // Here the name only has to be free of spaces, since it must match a stored device before
        // anything is pinged.
        if(deviceName == null || deviceName.trim().equals("") || deviceName.indexOf(" ") != -1){
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.device.invalid")));
        }else{
            DataObject dataObj = dbUtil.getDeviceDO(deviceName);
            if(dataObj.isEmpty()){
                params.resp.prop.put("deviceName", deviceName);
                params.resp.sendResponse(response, getResponseData(params.resp, 5051));
                return;
            }
            // The ping goes to the device's poll address from getPollUsing, not to the name as
            // typed.
            String output = OpManagerPing.getPingResultFromSnapShotPage(APIUtil.getInstance().getPollUsing(deviceName));
            params.resp.prop.put("getPing", output.replaceAll("\\r", ""));
            params.resp.getPingResponse(params, request, response);
        }
    }
}
