package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.fa.server.FirewallLicenseManager;
import com.adventnet.la.enterprise.FwaEEReqValidator;
import com.adventnet.la.enterprise.dc.SyncUtil;
import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.BulkOperationsUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opmanager.server.recurring.RecurringDBUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handles device-related API calls. Each method reads its inputs from request parameters and
 * always answers through requestParams.resp. The dbUtil and util fields are not declared here, so
 * they come from DefaultAPIHandler.
 */
public class DeviceApiHandler extends DefaultAPIHandler{

	/**
	 * Makes one parent device the uplink of a set of dependents. The dependents come from the
	 * first source given: category, then business view, then the explicit dependents list. A
	 * missing or empty parent is answered with 5003.
	 */
	public void bulkUpLinkUpdate(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String parentDevice = request.getParameter("parent");
		String depDevices = request.getParameter("dependents");
		String category = request.getParameter("category");
        String bView = request.getParameter("bView");
        String removeAll = request.getParameter("removeAll");
        HashMap attrDetailsMap = new HashMap();
		
		Vector vec = new Vector();
		
		if(parentDevice != null && !parentDevice.equals("")) {
			
			if(parentDevice != null && !parentDevice.trim().equals("")) {
				// The parent is rejected only when the returned data object is empty.
				DataObject dataObj = dbUtil.getDevicesDO(parentDevice.split(","));
				if(dataObj.isEmpty()) {
					requestParams.resp.sendResponse(response, requestParams.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("webclient.wf.category.device"))));//No I18N
					return;
				}
			}
			
			if(depDevices != null && !depDevices.trim().equals("")) {
				DataObject dataObj = dbUtil.getDevicesDO(depDevices.split(","));
				if(dataObj.isEmpty()) {
					requestParams.resp.sendResponse(response, requestParams.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("webclient.wf.category.device"))));//No I18N
					return;
				}
			}
			
			// At least one of category, bView, dependents or removeAll must be present, or the
			// call fails with 5003 naming category.
			if(category == null && bView == null && (depDevices == null || depDevices.equals("")) && removeAll == null){
				requestParams.resp.prop.put("param", "category");
				requestParams.resp.sendResponse(response, getResponseData(requestParams.resp, 5003));
				return;
			}
			// The business view is validated only when category is null, blank or "all". A real
			// category takes precedence, so its view would never be used.
			if(!"all".equalsIgnoreCase(category) && category != null && !category.trim().equals("")) {
				if(!CategoryHandler.getInstance().isCategoryPresent(category)){
					requestParams.resp.sendResponse(response, requestParams.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("Category"))));//No I18N
					return;
				}
			} else if(!"none".equals(bView) && bView != null && !bView.trim().equals("")) {
				// The view name is the text before "_bv", and a map named "<name>_bview.netmap"
				// must exist. For example, "Core_bv" checks for "Core_bview.netmap".
				String bViewName = bView.split("_bv")[0];//No I18N
				Vector mapNames = ((MapAPI)NmsUtil.getAPI("MapAPI")).getMapNames();//No I18N
				String temp = bViewName + "_bview.netmap";//No I18N
				if(!mapNames.contains(temp)) {
					requestParams.resp.sendResponse(response, requestParams.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("widget.name.bv"))));//No I18N
					return;
				}
				// A central user business view is reported as not existing, the same as an unknown
				// one.
				if(BusinessViewUtil.getInstance().isCentralUserBV(bView)){
					requestParams.resp.sendResponse(response, requestParams.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("widget.name.bv"))));//No I18N
					return;
				}
			}
			
			Vector prevdeps = new Vector();
			Vector vec1 = new Vector();
			
			if(category != null && !category.equals("")) {
				Map deviceList;
				// "all" and a single category use different filter keys. A category whose ID is 7
				// is looked up as "iv_7".
				if("all".equals(category)){//No I18N
					deviceList = util.getFilteredDevices(String.valueOf(4));
				} else {
				Long categoryID = CategoryHandler.getInstance().getCategoryID(category);
				deviceList = util.getFilteredDevices("iv_"+categoryID);
				}
				List<String> list = new ArrayList<String>(deviceList.keySet());
				vec = new Vector(list);
			} else if(bView != null && !bView.equals("")){
				// "none" got past the map check above, so it is refused here with 5003.
				if("none".equalsIgnoreCase(bView)) {
					requestParams.resp.prop.put("param", "bView");
					requestParams.resp.sendResponse(response, getResponseData(requestParams.resp, 5003));
					return;
				}
				List list = DeviceDetailsUtil.getDevicesInBusinessView(bView);
				vec = new Vector(list);
			} else {
				// Only the explicit-list path removes dependents. The category and view paths
				// leave vec1 empty, so existing dependents stay.
				Properties props = DeviceDetailsUtil.getDependentDevices(parentDevice);
				prevdeps = (Vector) props.get("list");
				// With removeAll=true the new list is empty, so every previous dependent ends up
				// in vec1 and is detached.
				if(removeAll != null && removeAll.equals("true")) {
					vec = new Vector();
				} else {
				String[] dependentDevices = depDevices.split(",");
				vec = new Vector(Arrays.asList(dependentDevices));
				}
				// vec1 collects previous dependents that are missing from the new list. For
				// example, previous [A,B,C] and new "B,D" give vec [B,D] and vec1 [A,C].
				for(int i =0; i< prevdeps.size(); i++) {
					if(!vec.contains(prevdeps.get(i).toString())) {
						vec1.add(prevdeps.get(i).toString());
					}
				}
			}
			// The parent is dropped from its own dependents so it never becomes its own uplink.
			// Vector.remove drops only the first occurrence.
			if(!vec.isEmpty()){
				vec.remove(parentDevice);
			}
			BulkOperationsUtil.getInstance().updateDependency(vec, vec1, parentDevice);
			MessageProvider msgProvider = MessageProvider.getInstance();
			// The dependency message is hidden once dependencies have been set.
			msgProvider.hideMessageForAction("DEVICE_DEPENDENCY1");
			requestParams.resp.sendResponse(response, requestParams.resp.generateResponse(NmsUtil.GetString("webclient.uplnk.updated")));
			
		} else {
			requestParams.resp.prop.put("params", "parent");
			requestParams.resp.sendResponse(response, getResponseData(requestParams.resp, 5003));
		}
	}

	/**
	 * Returns managed devices under "remainingDevices" and unmanaged ones under "selectedDevices",
	 * each ordered by display name.
	 */
	public void getManagedVsUnManagedDevices(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String category = request.getParameter("category");
		
		// A blank category passes this check but still adds the CATEGORY filter below, where it is
		// matched literally.
		if(category != null && !category.trim().equals("") && !CategoryHandler.getInstance().isCategoryPresent(category)) {
			requestParams.resp.sendResponse(response, requestParams.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), category)));//No I18N
			return;
		}
		
		List managedDevices = new ArrayList();
		List unManagedDevices = new ArrayList();
		Map deviceMap = new HashMap();
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		
		StringBuffer manageSql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME and MANAGED ='true' ");//No I18N
		StringBuffer unManageSql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME and MANAGED ='false' ");//No I18N
		
		if(category != null) {
			manageSql.append(" and CATEGORY = ?");
			unManageSql.append(" and CATEGORY = ?");
		}
		manageSql.append(" order by DISPLAYNAME ");//No I18N
		unManageSql.append(" order by DISPLAYNAME ");//No I18N
		
		ResultSet rs = null;
		ResultSet rs2 = null;
		try {
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(manageSql.toString());
			// the placeholder only exists when a category was given
			if(category != null) {
				ps.setString(1, category);
			}
			rs = ps.executeQuery();
			ps2 = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(unManageSql.toString());
			if(category != null) {
				ps2.setString(1, category);
			}
			rs2 = ps2.executeQuery();
			
			while(rs.next()) {
				Properties p = new Properties();
				p.put("name", rs.getString(1));
				p.put("displayName", rs.getString(2));
				managedDevices.add(p);
			}
			while(rs2.next()) {
				Properties d = new Properties();
				d.put("name", rs2.getString(1));
				d.put("displayName", rs2.getString(2));
				unManagedDevices.add(d);
			}
			
			deviceMap.put("remainingDevices", managedDevices);
			deviceMap.put("selectedDevices", unManagedDevices);
			requestParams.resp.sendResponse(response, util.mapToJSON(deviceMap));
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Both statements and result sets are closed whether or not the queries succeeded.
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs2, ps2);
		}
		
	}

	/**
	 * Takes comma-separated managedList and unmanagedList parameters. A list that is absent or
	 * empty becomes an empty Vector, so manageObjects always receives two non-null vectors.
	 */
	public void updateBulkManageObjects(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String mangDevices = request.getParameter("managedList");
		String unMangDevices = request.getParameter("unmanagedList");
		Vector vec = null;
		Vector vec1 = null;
		
		if(mangDevices != null && !"".equals(mangDevices)) {
			String[] manageDevices = mangDevices.split(",");
			DataObject dataObj = dbUtil.getDevicesDO(manageDevices);
			// Each list is rejected only when the returned data object is empty.
			if(dataObj.isEmpty()) {
				requestParams.resp.sendResponse(response, requestParams.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("webclient.wf.category.device"))));//No I18N
				return;
			}
			vec = new Vector(Arrays.asList(manageDevices));
		} else {
			vec = new Vector();
		}
		if(unMangDevices != null && !"".equals(unMangDevices)) {
			String[] unManageDevices = unMangDevices.split(",");
			DataObject dataObj = dbUtil.getDevicesDO(unManageDevices);
			if(dataObj.isEmpty()) {
				requestParams.resp.sendResponse(response, requestParams.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("webclient.wf.category.device"))));//No I18N
				return;
			}
			vec1 = new Vector(Arrays.asList(unManageDevices));
		} else {
			vec1 = new Vector();
		}
		BulkOperationsUtil.getInstance().manageObjects(vec, vec1);
		requestParams.resp.sendResponse(response, requestParams.resp.generateResponse(NmsUtil.GetString("webclient.qcw.community.success")));
		
	}

	/**
	 * Updates the firewall license for the listed devices and reports the result. successStatus
	 * starts as the failure text and changes only on success or when the device count is exceeded.
	 */
	public void unManageFireWalls(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String selectedDevices = request.getParameter("deviceList");
		FirewallLicenseManager fwaLic = FirewallLicenseManager.getInstance();
        String successStatus = "webclient.license.failmsg";
        // On a collector (server.type "DS") the collector status is updated and the outcome is
        // treated as success without checking a result.
        boolean isCollector = ("DS".equals(System.getProperty("server.type"))?true:false);
        Properties prop = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
        String userName = prop.getProperty("USERNAME");
        try {
            String status = null;
            if (!isCollector) {
                status = fwaLic.getLicenseUpdateResult(selectedDevices, 0L, userName);
            } else {
                fwaLic.updateCollLicStatus(selectedDevices, 0L, userName);
                status = "success";
            }
            if ("success".equals(status)) {
                successStatus = NmsUtil.GetString("webclient.topo.actions.unmanage.success");
            }
            
            fwaLic.resetDeviceLicense();
            
            if(NmsUtil.getServerRole()==2 ) {
				int rqstID = LicenseQueryUtil.getInstance().getRequestId();
				RegionalLicenseListener.getInstance().sendLicenseDataToNOC(9,rqstID,12);//12 is module Id for fwa
			}
			String deviceCountExceeded="false";
			// When the module count is exceeded, the message reports the excess. For example, 55
			// available and 50 allowed gives 5. Status also becomes "exceed", so the sync at the
			// success check below is skipped.
			if(LicenseFrameWorkAPI.getInstance().isModuleCountExceeded(12)){
				deviceCountExceeded = "true";
				int managedDevices = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12);
				int licenseDevices = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(12);
				int excessDevices = managedDevices - licenseDevices;
				successStatus = MessageFormat.format(NmsUtil.GetString("webclient.license.fwamanage.device.exceed"), excessDevices);
				status = "exceed";
			}
			HttpSession session = request.getSession();
			// The session flag holds the string "true" or "false", not a Boolean.
			session.setAttribute("ISFWADEVICE_COUNT_EXCEEDED", deviceCountExceeded);

			// The admin server also sets the enterprise flag and marks the request with
			// licMgmtUpdate before handing it to FwaEEReqValidator. It syncs only on plain
			// success.
			if (StartUPUtil.getInstance().isAdminServer()) {
				session.setAttribute("ISFWAENTERPRISEDEVICE_COUNT_EXCEEDED", deviceCountExceeded);

                                request.setAttribute("licMgmtUpdate", "licUpdate");
                                FwaEEReqValidator.getInstance().processReq(request, response);
				if ("success".equals(status)) {
					SyncUtil.getInstance().setUnManageFWStatus();
				}
			}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This is outside the try block, so a response is sent even when license handling threw.
        requestParams.resp.sendResponse(response, requestParams.resp.generateResponse(successStatus));
	}

	public void getBVList(APIRequestParams requestParams,HttpServletRequest request, HttpServletResponse response) throws Exception {

		Map resultMap = new HashMap();
		String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
		// Stored as the string "true" or "false" according to whether APIUtil has a user name.
		String isCustomerLogin = (APIUtil.getInstance().getUserName() != null) ? "true" : "false";//No I18N
		List<Properties> viewList = OpManagerDBUtil.getInstance().getBusinessViewList(isCustomerLogin, userName, "iphone");
		resultMap.put("businessViews", viewList);//No I18N
		requestParams.resp.sendResponse(response, util.mapToJSON(resultMap));

    }

    /**
     * Makes a GLOBAL notification profile's associations match the given devices and URLs exactly.
     * Listed names are updated or added, and current associations that are not listed are deleted.
     */
    public void associateNotificationToDevices(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
    	String deviceToAssociate = request.getParameter("deviceToAssociate");//No I18N
    	String pid = request.getParameter("PID");//No I18N
    	String urlsToAssociate = request.getParameter("selectedURLs");//No I18N
    	// At least one of the device or URL lists must be non-empty, or the call fails with 5003.
    	// PID is then required as well.
    	if((deviceToAssociate != null && !deviceToAssociate.equals("")) || (urlsToAssociate != null && !urlsToAssociate.equals(""))){
    		if(pid != null && !pid.equals("")){
				
    			// A non-numeric PID throws NumberFormatException out of this method.
    			Long profileID = Long.parseLong(pid);
    			String profileType = NotificationHandler.getInstance().getProfileType(profileID);
    			// Only GLOBAL profiles can be associated here; any other type gets 5050.
    			if(!"GLOBAL".equals(profileType)) {
    				requestParams.resp.sendResponse(response, getResponseData(requestParams.resp, 5050));
    				return;
    			}
    			
    			long criteriaID = dbUtil.getCriteriaID(profileID);
    			if(criteriaID == -1) {
    			    requestParams.resp.sendResponse(response, requestParams.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.notification.nocriteria")));
    			    return;
    			}
    			
    			// Nulls become "" so the list splits below need no null checks. An empty list
    			// still removes every existing association of that kind. For example, sending only
    			// selectedURLs deletes all device associations.
    			if(deviceToAssociate == null){
    				deviceToAssociate = "";//No I18N
    			}
				if(urlsToAssociate == null){
					urlsToAssociate = "";//No I18N
				}

    			List devices = deviceToAssociate.equals("")?new ArrayList():Arrays.asList(deviceToAssociate.split(","));
                Map associatedObjects = dbUtil.getAllAssociationsForProfile(profileID);
                Map associatedDeviceList = (HashMap) associatedObjects.get("associatedDevices");//No I18N
                Map associatedURLlist = (HashMap) associatedObjects.get("associatedURLs");//No I18N
                List deviceToRemove = new ArrayList();
                if(associatedDeviceList != null){
			    Iterator itr = associatedDeviceList.keySet().iterator();
				while(itr.hasNext()) {
					String devName = (String) itr.next();
					if(!devices.contains(devName)) {
						deviceToRemove.add(devName);
					}
				}
			    }
    		        NotificationHandler handler = NotificationHandler.getInstance();
                	boolean isTWEnabled = false;
                	for(int i = 0; i < devices.size(); i++) {
				    String deviceName = (String)devices.get(i);
    				// A new association is created only when updating an existing one returns
    				// false. Its time window, recurring and severity settings are then copied from
    				// the data object fetched for the profile and the new association.
    				if(!handler.updateAssociatedProfileToDevice(profileID, criteriaID, deviceName)){
						long associationID = handler.associateProfileToDevice(profileID, criteriaID, deviceName, "NP_QCWASSOCIATE");//No I18N
    						DataObject twRecurDO = RecurringDBUtil.getInstance().getTWAndGetRecurringDO(profileID, associationID);
                            		        Row twRow = twRecurDO.getRow("NotificationTimeWindow");
                                            if(twRow != null){
                                            	DataObject twDO = DataAccess.constructDataObject();
                                            	Row newTWRow = new Row("NotificationTimeWindow");//No i18N
                                            	newTWRow.setAll(twRow.getValues());
                                            	// The copied time window row keeps every value
                                            	// except ID, which is set to the new association ID.
                                            	newTWRow.set("ID", Long.valueOf(associationID));//No I18N
                                            	twDO.addRow(newTWRow);
                                            	DataAccess.add(twDO);
                                            	// Add time window
                                            	isTWEnabled = true;
                                            }else {
                                            	// Reset for each device so one device's time window
                                            	// does not carry over to the next.
                                            	isTWEnabled= false;
                                            }
                                            // twRow is reassigned to the ProfileAssociation row
                                            // here. The recurring lookup and the ProfileCriteria
                                            // lookup below both depend on it, so this must stay
                                            // before them.
                                            twRow = twRecurDO.getRow("ProfileAssociation");//No i18N
                                            Properties recurProp = RecurringDBUtil.getInstance().getRecurringDetails(profileID.longValue(), (Long)twRow.get("ID"), twRow.get("AGENT").toString());//No i18N
                                            if(recurProp!=null){
                                            	recurProp.put("profileId", profileID);//No i18N
                                            	recurProp.put("associationId", associationID);//No i18N
                                            	recurProp.put("deviceName", deviceName);//No i18N
                                            	RecurringDBUtil.getInstance().associateRecurringNotification(recurProp,false);
                                            	// Add recurring
                                            }
                                            Iterator ite = twRecurDO.getRows("NotificationSeverity");//No i18N
                                             List<String> severityList = new ArrayList<String>();
                                             while(ite.hasNext()){
                                            	Row r = (Row)ite.next();
                                            	severityList.add((String)r.get("SEVERITY"));//No i18N
                                            }
                                            Row criRow = twRecurDO.getRow("ProfileCriteria", twRow);//No i18N
                                            // The collected severities are applied together with
                                            // the criteria row's STATUSPOLL value.
                                            RecurringDBUtil.getInstance().updateSeverityListAndStatusPoll(associationID, severityList, criRow.get("STATUSPOLL").toString());//No i18N
                                            if(isTWEnabled){
                                            	RecurringDBUtil.getInstance().updateTimeWindow(associationID, true);
                                            }//Time window enabled
    					}
    				}
    				
    				
    				// Removals run after the additions.
    				if(!deviceToRemove.isEmpty()){
    				for(int i = 0; i<deviceToRemove.size(); i++) {
    				    handler.deleteAssociatedProfile(profileID.longValue(), (String)deviceToRemove.get(i));
    				   }
    				}
    				
    				List urls = urlsToAssociate.equals("")?new ArrayList():Arrays.asList(urlsToAssociate.split(","));
                List urlsToRemove = new ArrayList();
				if(associatedURLlist != null) {
				    Iterator itr = associatedURLlist.keySet().iterator();
					while(itr.hasNext()) {
						String urlName = (String) itr.next(); 
						if(!urls.contains(urlName)) {
							urlsToRemove.add(urlName);
						}
					}
				}
						for(int i = 0; i < urls.size(); i++) {
							String urlName = (String) urls.get(i);
							// URLs go through the same association calls as devices, but new URL
							// associations get no copied time window, recurring or severity
							// settings.
							if(!handler.updateAssociatedProfileToDevice(profileID, criteriaID, urlName)){
								handler.associateProfileToDevice(profileID, criteriaID, urlName, "NP_QCWASSOCIATE");//No I18N
							}
						}
						
						if(!urlsToRemove.isEmpty()) {
							for(int i = 0; i<urlsToRemove.size(); i++) {
							    handler.deleteAssociatedProfile(profileID.longValue(), (String) urlsToRemove.get(i));
							}
						}
                        if(!devices.isEmpty()||!urls.isEmpty()){
			            // The lists are appended using their toString form. For example, devices
			            // [a, b] and no URLs give "[a, b][]".
			            NotificationUtil.auditNotificationProfileChanges(profileID, NmsUtil.GetString("webclient.admin.notifprofiles.add.success")+" "+NmsUtil.GetString("webclient.devices.snapshot.statto")+" "+devices+urls,"NP_QCWASSOCIATE");
			            }

                if(!deviceToRemove.isEmpty()||!urlsToRemove.isEmpty()){
		    	    NotificationUtil.auditNotificationProfileChanges(profileID, NmsUtil.GetString("webclient.admin.associateprofiles.remove")+" "+NmsUtil.GetString("webclient.devices.snapshot.statfrom")+" "+deviceToRemove+urlsToRemove,"NP_QCWDEASSOCIATE");//No I18N
			    }
			    requestParams.resp.sendResponse(response, requestParams.resp.generateResponse(NmsUtil.GetString("webclient.admin.notifprofiles.add.success")));//No I18N
				}else{
            			requestParams.resp.prop.put("params", "PID");//No I18N
            			requestParams.resp.sendResponse(response, getResponseData(requestParams.resp, 5003));
        		}}else{
            		requestParams.resp.prop.put("params", "deviceToAssociate");//No I18N
            		requestParams.resp.sendResponse(response, getResponseData(requestParams.resp, 5003));
    	}
    }

	public void getEventLogFiles(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception {

		Properties logFiles = new Properties();
		logFiles = APIDBUtil.getInstance().getLogFileProps();
		requestParams.resp.sendResponse(response, util.propertiesToJson(logFiles));
		
	}
	
	public void getEventLogRulesByLogID(APIRequestParams requestParams, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// A missing or non-numeric logID throws NumberFormatException out of this method.
		int logID = Integer.parseInt(request.getParameter("logID"));//No I18N
		Properties logRules = new Properties();
		logRules = EventLogDBUtil.getInstance().getAllEventLogRuleNamesByLogID(logID);
		requestParams.resp.sendResponse(response, util.propertiesToJson(logRules));

	}

}
