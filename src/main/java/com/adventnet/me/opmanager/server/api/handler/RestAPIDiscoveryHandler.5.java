package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.utils.SANUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * REST handlers that delete devices and business views and remove devices from a
 * business view, plus a helper that collects NCM-allowed managed object IDs.
 */
public class RestAPIDiscoveryHandler extends DefaultAPIHandler{

    /**
     * Delete the devices named in deviceName (comma separated)
     * deviceName=router1 - Return 3001 - Success
     * deviceName= - Return 5003 - mandatory parameter missing
     * deviceName=Router2 - Return 5053 - device not present
     */
    public int deleteDevice(final APIRequestParams reqParams,final HttpServletRequest request) throws Exception {
        
        final Properties userProps = (Properties)APIThreadLocal.get();
        final boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
        if(!isUserAuthorized){
            return 5050;
        }
        final boolean fromLicensePage = Boolean.parseBoolean(request.getParameter("isLicense"));
        int errCode = -1;
        final Properties auditProps = new Properties();
        final Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.deletedevice")+"");
        auditProps.put("TIME",System.currentTimeMillis()+"");
        final String userId = userProps.getProperty("USERID");
        final String userName = userProps.getProperty("USERNAME");
        auditProps.put("USERNAME",userName);
        auditProps.put("CLIENTADDRESS",userProps.getProperty("clientAddress"));
        String deviceName = request.getParameter("deviceName");
        if(deviceName == null){
            deviceName = (String)request.getAttribute("deviceName");
        }
        auditProps.put("MOID",MODBUtil.getInstance().getMoID(deviceName)+"");
        if (deviceName != null && !deviceName.equals("")) {
            String[] deviceNames = deviceName.split(",");
            DataObject dataObj = dbUtil.getDevicesDO(deviceNames);
            if (!dataObj.isEmpty()) {
                    final boolean isCustomer = (Boolean)userProps.get("isCustomer");
                    if(isCustomer){
                        deviceName = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), deviceName);
                        if("".equals(deviceName)){
                            errCode = 5050;
                            return errCode;
                        }
                    }
                    
                    Long[]  ncmRsidArr        = null;
                    ArrayList moidList        = null;
                    
                    if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense()){
                    	moidList   = getMoidListNcmCategory(deviceName);
                    }
                    
                    try {
                        if(fromLicensePage) {
                            final Map<String, OpManagerObject> storageMoNames = new HashMap<>();
                            for(final String name : deviceName.split(",")) {
                                OpManagerObject obj = util.getMO(name);
                                if(obj != null) {
                                    final String category = obj.getCategory().toLowerCase();
                                    if(SANUtil.storageTypes.contains(category)) {
                                        storageMoNames.put(obj.getName(), obj);
                                    }
                                }
                            }
                            if(!storageMoNames.isEmpty()) {
                                SANUtil.addIntoUMDStorageData(storageMoNames);
                            }
                        }
                        
                        boolean deleteApi= true;
                        deviceNames = deviceName.split(",");
                        
                        if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) {
                        	ncmRsidArr = RESTApiQueryUtil.getInstance().getRsidArrFromMoidList(moidList);
                        }
                        if(deviceNames.length > 10) {
                            DiscoveryAPI.println("********************Bulk deletion for devices is triggered********************");
                            String devicesToBeDeleted = deviceName;
                            List<String> list = new ArrayList<>(Arrays.asList(deviceNames));
                            List<String> exNodesList = MODBUtil.getInstance().getExternalObjects(list);
                            List<String> virtualDevices = MODBUtil.getInstance().getVirtualDeviceNames(list); 
                            if(DiscoveryUtil.discoverExternalNode && !LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) {
                            	list = MODBUtil.getInstance().getNonExternalObjects(list);
                                if(!list.isEmpty()) {
                                	deviceNames = list.toArray(new String[0]);
                                	devicesToBeDeleted = String.join(",", deviceNames);
                                    if(!exNodesList.isEmpty()) { 
                                        deviceName = String.join(",", exNodesList);
                                        DiscoveryAPI.println("Delete device invoked for " + deviceName.split(",").length + " externalNode devices. Device List:" + deviceName);
                                        DiscoverySettingsApi.getHandle();
                                        errCode = DiscoverySettingsApi.deleteObject(userId, deviceName);
                                        if(errCode != 1 && errCode != 2){ 
                                            OpManagerLogger.printLog(1,"Delete Device failed for externalNode devices : "+deviceName);
                                            auditProps.put("LEVEL",1);
                                            DiscoveryUtil.getInstance().doAuditEntryForMultipleDevices(auditProps,deviceName,"webclient.audit.actions.deleteobject.failure");
                                        }
                                        else {
                                            int deleteDevCount = deviceName.split(",").length;
                                            OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession(),deleteDevCount);
                                            DiscoveryAPI.println("deleteObject succeeded for the external node devices. Proceeding with normal device deletion.");
                                            auditProps.put("LEVEL",3);
                                            DiscoveryUtil.getInstance().doAuditEntryForMultipleDevices(auditProps,deviceName,"webclient.audit.deletedevice.success");
                                        }
                                    }
                                }
                            }
                            if(!virtualDevices.isEmpty()) {
                            	deleteApi = true;
                            	list.removeAll(virtualDevices);
                            	if(!list.isEmpty()) {
                            		deviceNames = list.toArray(new String[0]);
                            		deviceName = String.join(",", virtualDevices);
                            		devicesToBeDeleted = String.join(",", deviceNames);
                            	}
                            }
                            else {
                            	deleteApi = false;
                            }
                            if(!list.isEmpty()) {
                            	DeleteDevices deleteObj = new DeleteDevices();
                            	errCode = deleteObj.delete(userId, deviceNames);
                            	if(errCode != 1){
                            		OpManagerLogger.printLog(1,"Delete Device failed: deviceName: " + devicesToBeDeleted);
                            		auditProps.put("LEVEL",1);
                            		DiscoveryUtil.getInstance().doAuditEntryForMultipleDevices(auditProps, devicesToBeDeleted, "webclient.audit.actions.deleteobject.failure");
                            		return 5111;
                            	}
                            	else {
                            		final int deleteDeviceCount = deviceNames.length;
                            		OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession(),deleteDeviceCount);
                            		auditProps.put("LEVEL",3);
                            		DiscoveryUtil.getInstance().doAuditEntryForMultipleDevices(auditProps, devicesToBeDeleted, "webclient.audit.deletedevice.success");
                            		SPMUtil.deleteSwitchFromOpUtils(devicesToBeDeleted);
                            		if(request.getParameter("diskCount") != null){
                                        final int diskCount = Integer.parseInt(request.getParameter("diskCount"));
                                        OpManagerUtil.getInstance().setStorageInSession(request.getSession(),diskCount);
                                    }
                            	}
                            }
                        }
                        if(deleteApi) {
                        	DiscoveryAPI.println("Delete Device invoked for the devices: " + deviceName);
                        	DiscoveryAPI.println("********************Deleting devices one by one********************");
                        	DiscoverySettingsApi.getHandle();
                            errCode = DiscoverySettingsApi.deleteObject(userId, deviceName);
                            if(errCode == 2){
                            	final int deleteDeviceCount = deviceName.split(",").length;
                                OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession(),deleteDeviceCount);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.deletedevice.success"),deviceName));
                                auditProps.put("LEVEL",3);
                                AuditUtil.getInstance().auditEntry(auditProps);
                                SPMUtil.deleteSwitchFromOpUtils(deviceName);
                                {
                                    final String diskCountStr = request.getParameter("diskCount");
                                    if(diskCountStr != null){
                                        final int diskCount = Integer.parseInt(diskCountStr);
                                        OpManagerUtil.getInstance().setStorageInSession(request.getSession(),diskCount);
                                    }
                                }
                                errCode = 3001; 
                                if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense() && ncmRsidArr != null) {
                                	try {
                                		RESTApiQueryUtil.getInstance().removeResources(ncmRsidArr, userName, deviceName); 
                                		DiscoveryUtil.getInstance().deleteExternalObject(moidList); 
                                	} catch (final Exception e) {
                                		e.printStackTrace();
                                	}
                                }
                                return errCode;                             
                            }
                            else {
                            	OpManagerLogger.printLog(1,"Delete Device failed: deviceName: " + deviceName + " - Error Code: " + errCode);
                            	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.actions.deleteobject.failure"),deviceName + " - Error Code: " + errCode));
                            	auditProps.put("LEVEL",1);
                            	AuditUtil.getInstance().auditEntry(auditProps);
                            	return 5111;
                            }
                        }
                    } catch(final Exception e) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.actions.deleteobject.failure"),deviceName));
                        auditProps.put("LEVEL",1);
                        AuditUtil.getInstance().auditEntry(auditProps);
                        e.printStackTrace();
                        return 5111;
                    }
                    if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense() && ncmRsidArr != null) {
                    	try {
                    		RESTApiQueryUtil.getInstance().removeResources(ncmRsidArr, userName, deviceName);
                    		DiscoveryUtil.getInstance().deleteExternalObject(moidList);
                    	} catch (final Exception e) {
                    		e.printStackTrace();
                    	}
                    }
                    return 3001;
            }
            else{
                errCode = 5053;
                reqParams.resp.prop.put("deviceName",deviceName);
            }
        }
        else {
            errCode = 5003;
            reqParams.resp.prop.put("params", "deviceName");
        }
        
        return errCode;
        
    }
    
    private int deleteBusinessView(final APIRequestParams params,final HttpServletRequest request) throws Exception{
        final Properties userProps = (Properties)APIThreadLocal.get();
        final boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
        final boolean isCustomer = (Boolean)userProps.get("isCustomer");
        String bvName = request.getParameter("bvName");
        if(bvName == null) {
            params.resp.prop.put("params", "bvName");
            return 5003;
        }
        else if(bvName.equals("")){
            params.resp.prop.put("params", "bvName");
            return 5006;
        }
        else{ 
            String bvLabel ="";
            String[] bvNames = bvName.split(",");
            MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
            Vector<String> mapNames = mapAPI.getMapNames();
            List<Long> mapsToDelete = new ArrayList<Long>();
            HashMap<Long, String> centralBVs = BusinessViewUtil.getInstance().getCentralUserBVsInProbe();
            for(String bv : bvNames){
               
                String temp = bv+ "_bview.netmap";
               String tempBvLabel = ((MapAPI)NmsUtil.getAPI("MapAPI")).getMap(temp).getProperties().getProperty("label");
                if(mapNames.contains(temp) && !centralBVs.containsValue(bv+ "_bv")){
                    Properties reqProps = new Properties();    
                   if(NmsUtil.isMSPCentral && request.getParameter("selCustomerID").equals("-1")){
                        reqProps.setProperty("selCustomerID", request.getParameter("selCustomerID"));
                		reqProps.setProperty("probeID", CustomerHandler.getInstance().getSelProbeForCustomer(bv + "_bv"));
                	}
                    reqProps.setProperty("nodeName", temp);
                    Properties prop = RequestDispatcher.getInstance().getResultForRequest(reqProps, 235, 0);
                    if(prop.containsKey("bvId")){
                      mapsToDelete.add((Long)prop.get("bvId"));  
                    }
                    BusinessViewUtil.businessViewVsShortcut.remove(bv + "_bv");
                    BusinessViewUtil.getInstance().updateBVStatus(bv + "_bv");
                    bvLabel +=tempBvLabel + ",";
                } 
            }
            Map scopeInfo = new HashMap();
            if(NmsUtil.isOPMCentral){
                 if(( mapsToDelete != null && (!mapsToDelete.isEmpty()))){
                     scopeInfo.put("type", "BusinessView");
                     scopeInfo.put("action", "DELETE");
                     scopeInfo.put("bvsToDelete", mapsToDelete);
                     UserScopeSyncUtil.getInstance().sendDataToProbes(scopeInfo);
                }
             }
            
            if(bvLabel.length() > 0)
              bvLabel = bvLabel.substring(0, bvLabel.length()-1);
            final Properties auditProps = new Properties();
            final Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID",auditOperations.get("webclient.businessview.delete.success")+"");
            auditProps.put("TIME",System.currentTimeMillis()+"");
            auditProps.put("MOID",-1);
            auditProps.put("DESCRIPTION",bvLabel+" "+NmsUtil.GetString("webclient.businessview.delete.success"));
            auditProps.put("LEVEL",3);
            AuditUtil.getInstance().auditEntry(auditProps);
            BusinessViewUtil.businessViewNames.remove(bvName + "_bv");
            return 3060;
       }
        
    }
    
    private int removeDeviceFromBV(final APIRequestParams params,final HttpServletRequest request) throws Exception{
    	
        final String deviceName = request.getParameter("deviceName");
        final String bvName = request.getParameter("bvName");
        Vector errList = new Vector();
        if(deviceName == null) {
            errList.add("deviceName");
        }
        if(bvName == null) {
        	errList.add("bvName");
        }
        if(!errList.isEmpty()){
        	params.resp.prop.put("params", util.getListAsString(errList));
        	return 5003;
        }
        else if(deviceName.trim().equals("")) {
        	errList.add("deviceName");
        }
        if(bvName.trim().equals("")) {
        	errList.add("bvName");
        }
        if(!errList.isEmpty()) {
        	params.resp.prop.put("params", util.getListAsString(errList));
        	return 5006;
        }
        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        Vector mapNames = mapAPI.getMapNames();
        if(!mapNames.contains(bvName)){
        	params.resp.prop.put("bvName", bvName);
        	return 5131;
        }
      if(BusinessViewUtil.getInstance().isCentralUserBV(bvName.replace("_bview.netmap","_bv"))) {
          params.resp.prop.put("bvName", NmsUtil.GetString("widget.name.bv"));
          return 5131;
      }
        List nonMoList = MODBUtil.getInstance().getNonMoList(Arrays.asList(deviceName.split(",")));
        if (nonMoList != null && nonMoList.size() > 0) {
        	OpManagerLogger.printLog(4, "removeDeviceFromBV api ::: The following devices were not present in OpManager ::: "+nonMoList);
            params.resp.prop.put("param","deviceName");
            return 5009;
        }
        final boolean isRemoved = BusinessViewUtil.getInstance().removeBVElements(bvName, deviceName);
        if(!isRemoved){
            return 3063;
        }
         if(NmsUtil.isOPMCentral){
                Map scopeInfo = new HashMap();
                scopeInfo.put("type", "BusinessView");
                scopeInfo.put("action", "UPDATE"); 
                scopeInfo.put("associcatedBVNames", bvName);
                UserScopeSyncUtil.getInstance().sendDataToProbes(scopeInfo);
            }
        return 3061;
    }
    
    private ArrayList getMoidListNcmCategory(final String deviceName) {
    	final ArrayList moidList     =   new ArrayList();
    	try {
	    	final String[] deviceNames = deviceName.split(",");
	        for (final String name : deviceNames) {
	            final OpManagerObject obj = util.getMO(name);
	            if (obj != null) {
	                final String category = obj.getCategory();
	                boolean isCategoryPresent = RESTApiQueryUtil.getInstance().isNcmAllowedCategory(category);
	                if(isCategoryPresent) {
	                	moidList.add(Long.valueOf(obj.getMoID()));
	                }
	            }
	        }
    	} catch (final Exception e) {
    		e.printStackTrace();
    	}
    	return moidList;
    }
}
