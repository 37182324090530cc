/*
 * Serves the alarm, event, push-registration, note and RCA endpoints. Each public method reads
 * servlet request parameters, checks them, hands the work to helper singletons, and writes JSON or
 * a message through params.resp. Alarm ids are first turned into a comma-joined entity string
 * through the shared fault manager field, and most lookups work on that string. Failed checks
 * become numeric codes that the private getResponseData turns into localized error text. Alarm
 * operations branch three ways: a collector server forwards the request, a fluidic request gets a
 * short status, and type=Multi handles many alarms at once.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.server.NotificationFilter;
import com.adventnet.me.opmanager.server.alert.AlarmNotesHandler;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.RunBookLogs;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.nfaee.util.CriticalDataSender;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.GenericUtility;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.rca.RCADBUtil;
import com.calvodex.opmanager.server.rca.RCANotesUtil;
import com.calvodex.opmanager.server.rca.RCAUtil;
import com.calvodex.server.pns.PNSManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javapns.devices.exceptions.InvalidDeviceTokenFormatException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The util, dbUtil and other unqualified helpers used throughout come from the superclass chain,
 * not from this class, so their behaviour is set there; only fmgr is declared here.
 */
public class AlarmApiHandler extends DefaultAPIHandler{

	/**
	 * Created when the handler instance is built and shared by every request it serves. Each
	 * method that takes an alarmId splits the ids on commas and asks this fault manager for the
	 * matching entities. Later code splits the returned string on commas again, so it is treated
	 * as a comma-joined list.
	 */
	FaultMgr fmgr = EventMgr.getFaultMgr();
	
    /**
     * <p>Registers a device for push notification</p>
     */
	public void pnsRegisterDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	// Both deviceToken and isAndroid are required. They are stored unchanged with the caller's
    	// user id, so all checks run before the push manager is called.
    	String deviceToken = request.getParameter("deviceToken");
    	String isAndroid = request.getParameter("isAndroid");
    	
    	List errList = new ArrayList();
		// The first pass collects only absent (null) parameters. For example, a request with
		// deviceToken but no isAndroid gets code 5003 naming only isAndroid, and the empty-value
		// checks below never run.
		if(deviceToken == null){
			errList.add("deviceToken");
		}
    	if(isAndroid == null){
			errList.add("isAndroid");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		// The second pass reuses the same list, which is empty at this point. It therefore reports
		// only parameters that were sent with an empty value, and does so under code 5006 instead
		// of 5003.
		if("".equals(deviceToken)){
			errList.add("deviceToken");
		}
		if("".equals(isAndroid)){
			errList.add("isAndroid");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params",util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp,5006));
			return;
		}
		
    	// The user record is looked up from the apiKey request parameter. Its USERID becomes the
    	// loginID that the push manager stores against the device token, so one token is tied to
    	// one login.
    	Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
    	Properties prop = new Properties();
    	prop.setProperty("deviceToken", deviceToken);
    	prop.setProperty("loginID", userProp.getProperty("USERID"));
    	prop.setProperty("isAndroid", isAndroid);
    	boolean success = false;
    	// A malformed-token exception from the push library becomes the generic 5000 failure
    	// response instead of leaving the method. Any other exception from addDevice is not caught
    	// here and reaches the caller.
    	try{
            PNSManager.getInstance().addDevice(prop);
            success = true;
    	} catch(InvalidDeviceTokenFormatException idtf){
    		success = false;
    	}
    	if(success){
    		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.admin.filemonitor.template.resultsuccess")));
    	}
    	else{
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("widget.status.failure")));
    	}
    	
	}

	/**
     * <p>Update the device notification settings</p>
     */
	public void pnsUpdateNotificationSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Severity and selectedDevices go through the same two-pass check as registration: absent
		// values give 5003, then empty values give 5006.
		String severity = request.getParameter("severity");
    	String selectedDevices = request.getParameter("selectedDevices");
    	// notificationEnabled is read but not checked by either validation pass; it is placed in
    	// the settings as received.
    	String isNotificationEnabled = request.getParameter("notificationEnabled");
    	
    	List errList = new ArrayList();
		if(severity == null){
			errList.add("severity");
		}
    	if(selectedDevices == null){
			errList.add("selectedDevices");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		if("".equals(severity)){
			errList.add("severity");
		}
		if("".equals(selectedDevices)){
			errList.add("selectedDevices");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params",util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp,5006));
			return;
		}
		
    	// Settings are always stored under the caller's USERID, taken from the API key rather than
    	// from any request field. Severity and the device list are passed as raw strings, and the
    	// boolean result picks the success or the 5000 failure response.
    	Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
		String loginID = userProp.getProperty("USERID");
		
		Properties settingsProp = new Properties();
		settingsProp.setProperty("loginID", loginID);
		settingsProp.setProperty("severity", severity);
		settingsProp.setProperty("devices", selectedDevices);
		settingsProp.setProperty("notificationEnabled", isNotificationEnabled); //no I18N

		boolean success = PNSManager.getInstance().updateNotificationSettings(settingsProp);
		if(success){
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.edituser.sucess")));
		}else{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("widget.status.failure")));
		}
    }

	/**
     * <p>Gets the notification settings of the user</p>
     */
    public void pnsGetNotificationSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// The login id comes from the stored user record, not from the request. The 5003 and 5006
    	// replies below therefore name loginID when the key's user has no usable USERID, not when
    	// the caller left out a parameter.
    	Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
		String loginID = userProp.getProperty("USERID");
		if(loginID == null){
			params.resp.prop.put("params", "loginID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		if("".equals(loginID)){
			params.resp.prop.put("params", "loginID");
			params.resp.sendResponse(response, getResponseData(params.resp,5006));
			return;
		}
		
        // The push manager returns a map of the user's settings, which is serialized to JSON as
        // the whole response body.
        params.resp.sendResponse(response, util.mapToJSON(PNSManager.getInstance().getNotificationSettingsForUser(loginID)));
    }
    
    /**
     * <p>Read silently the alarm along with other instances in the same device</p>
     */
    public void pnsReadNotifySilently(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	// alarmId is converted to entity names before validation, so the null and empty checks
    	// below apply to the resolved entity string, not to the raw ids sent by the client.
    	String deviceToken = request.getParameter("deviceToken");
    	String alarmid = request.getParameter("alarmId");
        String entityID = null;
        
        //Getting all entities received in the request
        entityID = fmgr.getEntityForAlarm(alarmid.split(","));


        List errList = new ArrayList();
		if(deviceToken == null){
			errList.add("deviceToken");
		}
		// A null entity here means the fault manager found no entity for the given ids. It is
		// reported as a missing entityID parameter under 5003.
		if(entityID == null){
			errList.add("entityID");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		if("".equals(deviceToken)){
			errList.add("deviceToken");
		}
		if("".equals(entityID)){
			errList.add("entityID");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp,5006));
			return;
		}
		
        
    	
    	// As in the other push methods, the login comes from the API key. The device token and
    	// entity are passed together so the push manager can act on the user's other registered
    	// devices for that entity.
    	Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
		String loginID = userProp.getProperty("USERID");
		
		Properties deviceProp = new Properties();
		deviceProp.setProperty("loginID", loginID);
		deviceProp.setProperty("deviceToken", deviceToken);
		deviceProp.setProperty("entityID", entityID);
		
		// This call is the only effect on success; the method writes no response body of its own
		// on this path.
		PNSManager.getInstance().removeOtherDevicesSilently(deviceProp);
    }
    
    /**
     * <p>De-register the device from PNS server</p>
     */
    public void pnsDeRegisterDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// The only required parameter is deviceToken. It goes through the same absent-then-empty
		// check as the other push endpoints.
		String deviceToken = request.getParameter("deviceToken");
		
		List errList = new ArrayList();
		if(deviceToken == null){
			errList.add("deviceToken");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		if("".equals(deviceToken)){
			errList.add("deviceToken");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp,5006));
			return;
		}
		
		Properties userProp = UserUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey"));
		String loginID = userProp.getProperty("USERID");

		// Removal is keyed on both the caller's USERID and the token. The boolean result chooses
		// between the success text and the 5000 failure response.
		boolean success = PNSManager.getInstance().removeDeviceDetails(loginID, deviceToken);
		if(success){
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("DeRegisterd App Device Successfully")));
		}
		else{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("widget.status.failure")));
		}
	}
    
    /**
     * <p>Trigger the notification profile</p>
     */
    public void triggerNotificationProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
    	// Only profileID is validated here. The alarmId is used directly below, so it must be
    	// present for the entity lookup to work.
    	String profileId = request.getParameter("profileID");
		String alarmid = request.getParameter("alarmId");
    	List errList = new ArrayList();
		if(profileId == null){
			errList.add("profileID");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		if("".equals(profileId)){
			errList.add("profileID");
		}
		if(!errList.isEmpty()){
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp,5006));
			return;
		}
		
        // The alarm ids are resolved to an entity string, which is then used as the key for
        // fetching the Alert object through the AlertAPI obtained from NmsUtil.
        String entity =  fmgr.getEntityForAlarm(alarmid.split(","));

		NotificationHandler notifHandler = NotificationHandler.getInstance();
		AlertAPI alertAPI = (AlertAPI)NmsUtil.getAPI("AlertAPI");
		try {
			Alert alt = alertAPI.getAlert(entity);
			if(alt != null){
                String deviceName = alt.getSource();
	            // Code 5050 (no privilege) is returned in two cases. One is a customer login that
	            // is not authorised for the alarm's source device. The other is a profile that is
	            // not among the profiles attached to that device. So a profile can only be fired
	            // for an alarm on a device it is associated with.
	            if( (UserUtil.getInstance().isCustomerLogin(util.getUserId()) && !dbUtil.isAuthorised(deviceName)) || !notifHandler.getAssociatedProfileIds(deviceName).contains(profileId)){
	                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
	            }
				// The notification handler receives the profile's filter action, the profile id
				// and the alert itself, and sends the notification synchronously before the
				// success message is written.
				notifHandler.notify(NotificationFilter.getInstance().getFilterAction(profileId),profileId,alt);
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.testaction.successmsg")));
			}
			else{
				// A missing Alert is logged and answered with 5195, the same code used when the
				// remote lookup throws.
				OpManagerLogger.printLog((byte)1,"Alert object is not present for the entity :"+entity+"to trigger notification profile");
				params.resp.sendResponse(response, getResponseData(params.resp, 5195));
			}
			
		} catch (RemoteException e) {
			// A RemoteException from the alert lookup is logged with its stack and reported as
			// 5195, so callers cannot tell a lookup failure apart from a missing alert.
			OpManagerLogger.printErr((byte)1,"Exception Occurred while processing the request trigger notification profile",e);
			params.resp.sendResponse(response, getResponseData(params.resp, 5195));
		}
    }
    
    /**
     * <p>Gets the Alarm Actions</p>
     */
    public void getAlarmActions(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	// alarmId is required here. It is split on commas and resolved to an entity string that
    	// drives every lookup in this method.
    	String alarmid = request.getParameter("alarmId");
        String entity = null;

        //Getting all entities received in the request
        entity = fmgr.getEntityForAlarm(alarmid.split(","));
    	
		String apiKey = request.getParameter("apiKey");
		
		// The user is identified from the API key. USERNAME and DOMAINNAME feed the permission
		// checks below, with the literal string NULL standing in when no domain is recorded.
		Properties userDetails = util.getUserDetailsForKey(apiKey);
		String userName= userDetails.getProperty("USERNAME");
		//Gets domain name from user details, if NULL then set to NULL.
		String domainName = userDetails.getProperty("DOMAINNAME", "NULL");
		Map toRet = new HashMap();
		//Test Actions Authorisation for user
		toRet.put("showTestActions", GenericUtility.isAuthorized(userName, domainName, "TestActions"));
		//execute workflow
		toRet.put("showExecuteWorkflow", GenericUtility.isAuthorized(userName, domainName, "ExecuteWorkflow"));
		//manage unmanage
		toRet.put("showManageUnManage", GenericUtility.isAuthorized(userName, domainName, "ManageUnManage"));
		
		// The raw alert properties are passed through customizeTheProperties. The returned
		// Properties, not alarmProps, is what the rest of the method fills in and finally
		// serializes.
		Properties alarmProps = AlarmApiUtil.getInstance().getAlertProperties(userName, entity);
		Properties customizedValue = AlarmApiUtil.getInstance().customizeTheProperties(userName, alarmProps);
		// This branch covers entities carrying either of the two marker strings tested here. It
		// sets two request attributes, the second being the IP address of the alarm's source. Any
		// failure is only printed, and the response is still produced.
		if((entity.contains("DeviceExpert Change Management"))||(entity.contains("DeviceExpert Operation Failure"))){
			try{
				request.setAttribute("DeviceExpert", "true");
				request.setAttribute("ipAddress", OpManagerDBUtil.getIPAddress(customizedValue.getProperty("source")));
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(entity.endsWith("_URL_Poll")){
			String sourceStr = customizedValue.getProperty("source");
			customizedValue.put("parentObj", sourceStr);
			if(sourceStr.endsWith("_URL")){
				customizedValue.put("entType", "Url");
			}
		}
		else if(entity.endsWith("_Url")){
			int length=entity.length();
			long pollId=Long.parseLong(entity.substring(0,length-4));
			ResultSet rs = null;
			PreparedStatement ps = null;
			// Plain JDBC with a prepared statement. On success the first PARENTOBJ found becomes
			// parentObj. The result set and statement are closed separately in finally, so a
			// failure closing one does not skip the other. Query errors are only printed, and
			// entType is set to Url either way.
			try{
				String query = "select PARENTOBJ from PolledData where ID=?";
				ps = NmsUtil.relapi.getConnection().prepareStatement(query);
				ps.setLong(1,pollId);
				rs = ps.executeQuery();
				if(rs.next()){
					customizedValue.put("parentObj", rs.getString(1));
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(rs != null){
					try{
						rs.close();
					}catch(Exception e){}
				}
				if(ps != null){
					try{
						ps.close();
					}catch(Exception e){}
				}
			}
			customizedValue.put("entType", "Url");
		}

		
		// This local dbUtil hides the inherited field for the rest of the method.
		// isDeviceAvailable is true only when the entity maps to a managed-object id.
		OpManagerDBUtil dbUtil = OpManagerDBUtil.getInstance();
		customizedValue.put("isDeviceAvailable", dbUtil.getMoIDForEntity(entity)!=null);
		
		// For entities containing NCM, the device IP is added only when one is found, so the key
		// is absent rather than null otherwise.
		if(entity.contains("NCM")){
			  String ipAddress = dbUtil.getIPAddressForEntity(entity);
			  if(ipAddress != null){
				  customizedValue.put("NCM_IP_ADDRESS", ipAddress);
			  }
		}
		
		// isDatastore is true only when the entity's type string equals the datastore type tested
		// here; all other types, including an empty one, give false.
		String typeOfEntity = dbUtil.getTypeForEntity(entity);
		boolean isDatastore=false;
		if(typeOfEntity.equals("VMware-Datastore")){
			isDatastore=true;
		}
		customizedValue.put("isDatastore", isDatastore);
		// Both helpers change customizedValue in place: first the message text is adjusted, then
		// the allowed actions are added. It is then converted to JSON as the response.
		AlarmApiUtil.getInstance().customizeAlarmMessage(customizedValue);
		AlarmApiUtil.getInstance().setAlarmActions(customizedValue);
		params.resp.sendResponse(response,util.propertiesToJson(customizedValue));    
    }
    
    /**
     * <p>Gets all the device events</p>
     */
    public void listEvents(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	
    	// Each optional filter is copied into props only when the parameter is present. An absent
    	// parameter therefore adds no filter, instead of filtering on an empty value.
    	Properties props = new Properties();
              
        String deviceName = request.getParameter("deviceName");
        if(deviceName != null) {
            props.setProperty("source", deviceName);       
        }        
         
        String entity = request.getParameter("entity");
        if(entity != null) {  
            props.setProperty("entity", entity); 
        }
        
        String period = request.getParameter("period");
        if(period != null) {  
            props.setProperty("period", period); 
        }        
        
        String severity = request.getParameter("severity");
        if(severity != null) {
            props.setProperty("severity", severity);
        }       
        
        String category = request.getParameter("category");
        if(category != null) {
            props.setProperty("category", category);
        }
   
        // eventCount is capped at 10000. If absent it becomes 10000, 25000 is lowered to 10000,
        // and 50 is kept. A value that does not parse as an int makes Integer.parseInt throw out
        // of the method.
        String eventCount = request.getParameter("eventCount");
        String eventCountMax = "10000";
        if(eventCount == null){
        	eventCount = eventCountMax;
        }
        else{
        	int eventCountVal = Integer.parseInt(eventCount);
        	int eventCountMaxVal = Integer.parseInt(eventCountMax);
            if(eventCountVal > eventCountMaxVal){
            	eventCount = eventCountMax;
            }
        }
      
      String statusNum = request.getParameter("statusNum");
        if(statusNum != null) {
            props.setProperty("statusNum", statusNum);
        }
    
       String eventType = request.getParameter("eventType");
        if(eventType != null) {
            props.setProperty("eventType", eventType);
        }

                //Checking if it is NCM in  Admin Server and then checking for the authorization and marking it as UnAuthorized
       if (NmsUtil.isNCM || NmsUtil.isNCMEE) {
            if (!NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getLoginId())) {
                props.put("isNCMUnAuthorisedUser", "true");
            }
       }

       if(NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){

        // On the two NetFlow editions, an API key whose user is not authorized adds isAdmin=false
        // to the filters. Authorized users add nothing, so the default is left to the event query.
        if (!UserUtil.getInstance().isUserAuthorized(request.getParameter("apiKey"))) {//checking for authorisation when viewing events
          props.setProperty("isAdmin","false");
        }
       }
       
       // On a reporting server, collOpt is forwarded as the collector filter. The value -1 adds no
       // collector restriction.
       if (NFAEEUtil.getInstance().isReportingServer()) {
           if(!"-1".equals(request.getParameter("collOpt")))
               props.setProperty("nfaCollID",request.getParameter("collOpt"));
          
      }
	   // For the FWA edition, users without adminAccess have the query limited with their own
	   // USERID, read from the per-request user properties stored in APIThreadLocal.
	   if (NmsUtil.isFWA && !ITOMAAAUtil.checkUserPermission("adminAccess")) {
           props.setProperty("fwaOpr", ((Properties) APIThreadLocal.get()).getProperty("USERID"));
       }
       
       String selCustomerID = request.getParameter("selCustomerID");
       String regionID = request.getParameter("regionID");
       // On MSP central, customer and region ids are forwarded only when they are numeric and not
       // -1, so stray values never reach the query.
       if(NmsUtil.isMSPCentral){
    	   if(!"-1".equals(selCustomerID) && APIUtil.getInstance().isNumber(selCustomerID))
               props.setProperty("selCustomerID",selCustomerID);
           if(!"-1".equals(regionID) && APIUtil.getInstance().isNumber(regionID))
               props.setProperty("regionID",regionID);
       }
       props.setProperty("eventCount", eventCount);
       String withCount = request.getParameter("isCountNeeded");
       
       String sortingType =  request.getParameter("sortByCategory");
       // Only the exact string true turns category sorting on. Any other value, or none, stores
       // false, and props always carries the flag as a string.
       boolean sorByCategory = sortingType != null ? sortingType.equals("true") : false ;
       
       props.setProperty("sortByCategory", sorByCategory +"" );
       
       // isCountNeeded switches to the map response; only its presence matters, not its value.
       // getAllEvents fills the three Properties passed in as output parameters while it also
       // returns the event list.
       if(withCount != null) {
    	   Map map = new LinkedHashMap();
    	   Properties countProp = new Properties();
    	   Properties catCountProp = new Properties();
    	   Properties sevCountProp = new Properties();
    	   map.put("List", AlarmApiUtil.getInstance().getAllEvents(props,countProp,sevCountProp,catCountProp));
    		    	   
    	   // countProp maps each key to a Properties of severity label to count. Each pair becomes
    	   // a {label, status, value} entry, where status is the numeric severity that
    	   // SeverityInfo gives for the label. For example, a label with 4 events becomes
    	   // label=that name, status=its number, value=4.
    	   Iterator keys = countProp.keySet().iterator();
           
    	   // A LinkedHashMap keeps the Details entries in the order countProp's iterator produced
    	   // them.
    	   LinkedHashMap detailsMap = new LinkedHashMap();
    	   String peoperty, severityTemp;
    	   while(keys.hasNext()){
    		   peoperty = (String)keys.next();
    		   Properties tempProp = (Properties)countProp.get(peoperty);
    		   Iterator tempPropKeys = tempProp.keySet().iterator();
    		   
    		   ArrayList al = new ArrayList();
    		   while(tempPropKeys.hasNext()){
    			   severityTemp = (String)tempPropKeys.next();
    			   Properties tProp = new Properties();
    			   tProp.put("label", severityTemp);
    			   tProp.put("status", SeverityInfo.getInstance().getValue(severityTemp));
    			   tProp.put("value", tempProp.get(severityTemp));
    			   al.add(tProp);
    		   }
    		   detailsMap.put(peoperty, al);
    	   }
    	   // Only one summary is included: the severity breakdown normally, or the category
    	   // breakdown when sortByCategory was true.
    	   if(!sorByCategory)
    		   map.put("severityVsCount",  sevCountProp);
    	   else
    		   map.put("categoryVsCount", catCountProp);
    	   
    	   map.put("Details",  detailsMap);
           params.resp.sendResponse(response, new JSONObject(map).toString());
       }
       else {

    	   // Without the count flag, the plain event list is returned as a JSON array with no
    	   // summaries.
    	   List eventList = AlarmApiUtil.getInstance().getAllEvents(props);
    	   params.resp.sendResponse(response, util.listToJSON(eventList));
       }
    }
        
    /**
     * <p>Gets the alarm properties</p>
     */
    public void alarmProperties(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	// The whole body is inside one try. Any exception is printed and the method returns
    	// without writing a response.
    	try{
	        String alarmid = request.getParameter("alarmId");
	        String entity = request.getParameter("entity");

	        //Getting all entities received in the request
	        if((alarmid != null)&&(!"".equals(alarmid))){
	        	entity = null;
	        	entity = fmgr.getEntityForAlarm(alarmid.split(","));
	        }
	    
	        String apiKey = request.getParameter("apiKey");

	          // When the alarm does not exist, code 5139 names whichever identifier the caller
	          // actually sent: the alarm ids if given, otherwise the entity.
	          if(!AlarmApiUtil.getInstance().checkAlarmExists(new String[]{entity})){
	        	  if((alarmid != null)&&(!"".equals(alarmid))){
	        		  params.resp.prop.put("entity", alarmid);
	        	  }
	        	  else{
	        		  params.resp.prop.put("entity", entity);
	        	  }
	        	  params.resp.sendResponse(response, getResponseData(params.resp, 5139));
	              return;
	          }
	      
	          Properties userDetailsForKey = APIUtil.getInstance().getUserDetailsForKey(apiKey);
	          Properties returnProp = AlarmApiUtil.getInstance().getAlertProperties(userDetailsForKey.getProperty("USERNAME"), entity);
	          // On MSP editions the device's customer id (first array slot) is always added when
	          // the device is found. The region id (second slot) is added only on MSP central.
	          if(NmsUtil.isMSPEdition){
	              String[] deviceProps = OpManagerDBUtil.getInstance().getDeviceProps(returnProp.getProperty("source"));
	                  if(deviceProps != null){
	                	  returnProp.put("customerID", deviceProps[0]);
	                	  if(NmsUtil.isMSPCentral){
	                		  returnProp.put("regionID", deviceProps[1]);
	                	  }
	                  }  
	            }
	          /** Setting instance name of Mssql alarm in alarm properties **/
	          if(returnProp!=null){
                      String message = (String)returnProp.get("message"); 
                      if(message!=null && message.startsWith("MSSQL Instance [") && message.contains("] - ")){
                          String instanceName=message.substring(message.indexOf("[")+1,message.indexOf("] - "));
                          if(instanceName.equals("Default")){
                          	instanceName=instanceName.toUpperCase();
                          }
                          returnProp.setProperty("instanceName", instanceName);
                      }
                    }
	          // The order matters. statusNum and statusStr copy the raw severity values before
	          // severity is replaced by an image path, so severity 2 becomes
	          // /images/devices/status2.gif while statusNum keeps 2.
	          returnProp.setProperty("statusNum",returnProp.getProperty("severity"));
	          returnProp.setProperty("statusStr",returnProp.getProperty("stringseverity"));
	          returnProp.setProperty("severity",("/images/devices/status"+returnProp.getProperty("statusNum")+".gif"));
	          // The raw category is kept in a local variable because the property is overwritten
	          // with its localized text, and the comparisons below need the untranslated value.
	          String category = returnProp.getProperty("category");
	          returnProp.setProperty("category", NmsUtil.GetString(category));
	          String severityString = returnProp.getProperty("stringseverity");
	          returnProp.setProperty("stringseverity", NmsUtil.GetString(severityString));
	          // events always appears in the response: the fetched vector when there is one, or an
	          // empty list when the lookup returns null.
	          Vector eventVec = AlarmApiUtil.getInstance().getData("Events",userDetailsForKey.getProperty("USERNAME"), entity);
	          	          
	          if(eventVec!=null){
	        	  returnProp.put("events", eventVec);
	          	}
	            else{
	           	  returnProp.put("events", new ArrayList());
	          	}
	         	          
	          // For logical-group alarms, the group type is derived from the source of the first
	          // event in the vector.
	          if(category.equals("LogicalGroup") && eventVec != null){
	        	  Properties prop = (Properties)eventVec.get(0);
	        	  returnProp.setProperty("groupType",LogicalGroupUtil.getInstance().getGroupType(prop.getProperty("source")));
	          }
	          if(category.equals("NetworkPath")){
	        	  returnProp.setProperty("moID",MODBUtil.getInstance().getMoID(returnProp.getProperty("source"))+"");
	          }

                  // Runbook logs are fetched only when the user has workflowWrite and module id 1
                  // is among the enabled modules. A missing-data exception is ignored, so the
                  // workflow list then stays empty.
                  Set<Integer> enabledModules = OpManagerServerUtil.getEnabledModuleIds();
                  boolean isOPMEnabled = enabledModules.contains(1);
	          if(ITOMAAAUtil.checkUserPermission("workflowWrite") && isOPMEnabled) {
		          RunBookLogs rbLogs = new RunBookLogs();
		          try {
		          // The device-wide log view is used only when alarmSpecific is exactly false and
		          // a deviceID parameter is present; every other combination uses the per-alarm
		          // initialisation.
		          if("false".equals(request.getParameter("alarmSpecific")) && (request.getParameter("deviceID") != null)) {
		        	  rbLogs.getAlarmLogs(request, response);
		          }else {
		        	  rbLogs.initAlarmLogs(request,response);
		          }
		          }catch(DataNotFoundException e) {
		          }
	          }
	          
	          // When the logData request attribute is set and not the empty string, it is read as
	          // a TreeMap keyed by Long. Walking its keySet yields the entries in ascending key
	          // order, which becomes the order of workflows.
	          if(request.getAttribute("logData") != null && !(request.getAttribute("logData").equals("") )) {
	    		  TreeMap<Long, Map> logData = (TreeMap<Long, Map>) request.getAttribute("logData");
	    		  List rblogs = new ArrayList();
	    		  Iterator itr = logData.keySet().iterator();
	    		  
	    		  while(itr.hasNext()) {
	    			  
	    			  Map temp = logData.get((Long)itr.next());
	    			  rblogs.add(temp);
	    		  }
	    		  returnProp.put("workflows", rblogs);
	    	  }else {
	    		  returnProp.put("workflows", new ArrayList());
	    	  }
	          
	          // deviceID is added except on the NetFlow and FWA editions. A failed lookup is
	          // printed and only leaves the key out.
	          if(!(NmsUtil.isNetFlow || NmsUtil.isFWA)){
	              try {
	            	  Long moid = OpManagerDBUtil.getMoIDForEntity(entity);
	            	  returnProp.put("deviceID", moid);
				} catch (Exception e) {
					e.printStackTrace();
				}
	          }
	          
	          /** Interface details for bandwidth and interface status alarms **/
	          String alarmCode = returnProp.getProperty("ALARMCODE") ;
	          // For these interface threshold codes, the regex takes a run of digits that ends
	          // just before _Poll or at the end of the entity. For example, 12345_Poll yields
	          // 12345, which is parsed as the managed-object id whose display name and name are
	          // added.
	          if(alarmCode.startsWith("IF_UTIL_DOWN") || alarmCode.startsWith("IF_ERROR_DOWN") 
	        		  || alarmCode.startsWith("IF_DISCARD_DOWN") || alarmCode.startsWith("IF_UTIL_UP") 
	        		  || alarmCode.startsWith("IF_ERROR_UP") || alarmCode.startsWith("IF_DISCARD_UP") 
	        		  || alarmCode.startsWith("IF_BANDWIDTH_EXCEEDED") ) {
	        	   
	        	 Pattern pattern = Pattern.compile("\\d*(?=_Poll|$)");
	        	 Matcher matcher = pattern.matcher(entity);
	        	 if(matcher.find()) {
	        		  Map intfDetails = MODBUtil.getInstance().getMoDetailsForID(Long.parseLong(matcher.group(0)));
	        		  // Interface display name
	        		  returnProp.put("Interfacedisplayname", intfDetails.get("displayname"));
	        		  // Interface Name
	        		  returnProp.put("InterfaceName", intfDetails.get("name"));
	        	 }
	          }
	          else if(alarmCode.startsWith("IF-DOWN") || alarmCode.startsWith("IF-UP")){
	        	  // For interface up and down alarms, the text before the first _Poll is the
	        	  // interface name. For example, ifA_Poll gives ifA, and its display name is
	        	  // looked up separately.
	        	  String interfaceName = entity.split("_Poll")[0]; //interface name
	        	  // Interface display name
	        	  String dispName = OpManagerDBUtil.getInstance().getDisplayName(interfaceName);
	        	  returnProp.put("Interfacedisplayname", dispName);
	        	  // Interface Name
	        	  returnProp.put("InterfaceName", interfaceName);
	        	  
	          }    
			 if(entity.contains("NCM")){
				  String ipAddress = OpManagerDBUtil.getIPAddressForEntity(entity);
				  if(ipAddress != null){
				   returnProp.put("NCM_IP_ADDRESS", ipAddress);
				  }
			}
	          // The assembled properties are placed under alarmList, and the response object
	          // renders them.
	          params.resp.prop.put("alarmList", returnProp);
	          params.resp.alarmPropertiesResponse(params, request, response);
	    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * <p>Add an event</p>
     */
     public void addEvent(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

		// Users with the bvRestricted permission are rejected with 5050 before any parameter is
		// read.
		if(ITOMAAAUtil.checkUserPermission("bvRestricted")) {
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
    	// The private overload only validates and generates the event. It returns a code, and
    	// getResponseData turns that code into either the success message (3000) or the error
    	// text.
    	int respCode = addEvent(params,request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));

	 }
     
     /**
      * <p>Gets the top devices by alarm count</p>
      */
     public void getTopDevicesByAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	 String eventType = request.getParameter("eventType");
    	 String selCustomerID = request.getParameter("selCustomerID");
    	 String regionID = request.getParameter("regionID");
    	 
    	 // eventType is required. An absent value gives 5003 under the params key, while a value
    	 // that is blank after trim gives 5009 under the param key, which is the key
    	 // getResponseData reads for that code.
    	 if(eventType == null) {
    		 params.resp.prop.put("params", "eventType");
    		 params.resp.sendResponse(response,getResponseData(params.resp, 5003));
    		 return;
    	 }
    	 if("".equals(eventType.trim())) {
    		 params.resp.prop.put("param", "eventType");
    		 params.resp.sendResponse(response,getResponseData(params.resp, 5009));
    		 return;
    	 }
    	 
    	 Map filters = new HashMap();
    	 // Filters apply only on MSP central: selCustomerID becomes siteID and regionID becomes
    	 // probeID. Either is skipped when absent or equal to -1.
    	 if(NmsUtil.isMSPCentral){
    		 if(selCustomerID!=null && !"-1".equals(selCustomerID)){
        		 filters.put("siteID", selCustomerID);
        	 }
        	 if(regionID!=null && !"-1".equals(regionID)){
        		 filters.put("probeID", regionID);
        	 }
    	 }
    	 // The ranked counts come from the inherited dbUtil and are returned as a JSON array.
    	 List alarmsList = dbUtil.getTopAlarmsCount(eventType,filters);
    	 params.resp.sendResponse(response,util.listToJSON(alarmsList));
     }
     
     /**
      * <p>Gets the top devices by event count</p>
      */
     public void getTopDevicesByEvents(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	 String eventType = request.getParameter("eventType");
    	 String selCustomerID = request.getParameter("selCustomerID");
    	 String regionID = request.getParameter("regionID");
    	 
    	 // The same validation and MSP filter mapping as the alarm ranking above, but the counts
    	 // come from getTopEventsCount.
    	 if(eventType == null) {
    		 params.resp.prop.put("params", "eventType");
    		 params.resp.sendResponse(response,getResponseData(params.resp, 5003));
    		 return;
    	 }
    	 if("".equals(eventType.trim())) {
    		 params.resp.prop.put("param", "eventType");
    		 params.resp.sendResponse(response,getResponseData(params.resp, 5009));
    		 return;
    	 }
    	 
    	 Map filters = new HashMap();
    	 if(NmsUtil.isMSPCentral){
    		 if(selCustomerID!=null && !"-1".equals(selCustomerID)){
        		 filters.put("siteID", selCustomerID);
        	 }
        	 if(regionID!=null && !"-1".equals(regionID)){
        		 filters.put("probeID", regionID);
        	 }
    	 }	  
    	 List alarmsList = dbUtil.getTopEventsCount(eventType,filters);
    	 params.resp.sendResponse(response,util.listToJSON(alarmsList));
     }
     
     /**
      * <p>set the probeId for alert popup</p>
      * @param params
      * @param request
      * @param response
      * @throws Exception
      */
     public void setProbeIdForAlertPopup(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	 // probeId must parse as a long. getSession() with no argument creates a session if none
    	 // exists, and the id is stored as a session attribute so later requests in the same
    	 // session can read the selected probe.
    	 long probeId = Long.parseLong(request.getParameter("probeId"));
    	 HttpSession session = request.getSession();
    	 if(session != null) {
    		 session.setAttribute("eeSelectedProbeInUI", probeId);
    		 params.resp.sendResponse(response, params.resp.generateResponse("Successfully updated the selected probe"));
    	 }
    	 else {
    		 params.resp.sendResponse(response, params.resp.generateResponse("Failed to update the selected probe"));
    	 }
     }
    
/**
 * Returns a response code instead of writing output: 5003 or 5006 for parameter problems, 5051 or
 * 5052 for device lookup problems, 5009 for a bad severity, and 3000 once the event has been
 * generated.
 */
private int addEvent(APIRequestParams params, HttpServletRequest request) throws Exception{
		
    	String source = request.getParameter("source");
    	String severity = request.getParameter("severity"); 
    	String message = request.getParameter("message");
    	String alarmCode = request.getParameter("alarmCode"); 
    	String entity = request.getParameter("entity");    	
    	String eventType = request.getParameter("eventType");    	
    	// pollID is optional and defaults to -1. It must parse as a long when sent, and it reaches
    	// the event only on the APM branch below.
    	String pollIDStr = request.getParameter("pollID");
    	long pollID  = -1;
    	if( pollIDStr != null ){
    		pollID = Long.parseLong(pollIDStr);
    	}
    	Vector errList = new Vector();
    	// Five parameters must be present. Only message and entity are then checked for emptiness,
    	// and entity is also rejected when it is the literal text null.
    	if(source == null) {
    		errList.add("source");
    	}
    	if(severity == null) {
    		errList.add("severity");
    	}
    	if(message == null) {
    		errList.add("message");
    	}
    	if(alarmCode == null) {
    		errList.add("alarmCode");
    	}
    	if(entity == null) {
    		errList.add("entity");
    	}

    	if(!errList.isEmpty()){
    		params.resp.prop.put("params", util.getListAsString(errList));    		
    		return 5003;
    	}
    	if(message.equals("")) {
    		errList.add("message");
    	}    	
    	if(entity.equals("") || entity.equals("null")) {
    		errList.add("entity");
    	}    	
    	
    	if(!errList.isEmpty()) {
    		params.resp.prop.put("params", util.getListAsString(errList));    		
    		return 5006;
    	}
    	   	
    	// Looks up managed-object rows for the source, optionally narrowed by the probeName
    	// parameter. The row counts below decide whether the device is unknown, ambiguous or
    	// usable.
    	DataObject dataObj = dbUtil.getMoValuesDO( new String[] { source }, request.getParameter("probeName"));
		// The syncAlarmsFromAPM system setting is parsed as a boolean; a missing setting parses to
		// false.
		boolean allAPMAlarmCheck = Boolean.parseBoolean((String)OpManagerServerUtil.systemSettingsProps.get("syncAlarmsFromAPM")); 
		// An unknown device gives 5051 unless the setting is true and the request came in under
		// /apmplugin. In that case the event is accepted for a device that has no managed-object
		// row.
		if (dataObj.isEmpty() ) {
			if( ! allAPMAlarmCheck || ! request.getRequestURI().startsWith("/apmplugin")) { //No I18n
			params.resp.prop.put("deviceName", source);
	    	return 5051;
			}
		}
     	// More than one Node row means the source name is ambiguous, and 5052 is returned. This
     	// check runs before severity validation, so device problems are reported first.
     	if (dataObj.size("Node") > 1) {
    		params.resp.prop.put("deviceName", source);
    		return 5052;
    	}
    	// Severity is validated only after the device checks; an invalid value gives 5009 naming
    	// severity.
    	if (!(util.isValidSeverity(severity))) {
    		params.resp.prop.put("param", "severity");
    		return 5009;
    	}
    	String deviceName = null;
    	String category = null;
    	// The device name comes from the Node row when several ManagedObject rows exist, and from
    	// the single ManagedObject row otherwise. When there are no rows and the request came from
    	// /apmplugin, the raw source and the APM category are used instead.
    	if( ! dataObj.isEmpty()) {
        if (dataObj.size("ManagedObject") > 1) {
        	deviceName = dataObj.getRow("Node").get("NAME").toString(); //No I18n
        }
        else {
        	deviceName = dataObj.getRow("ManagedObject").get("NAME").toString(); //No I18n
        }
    	}
    	else if(request.getRequestURI().startsWith("/apmplugin")){ //No I18n
    			deviceName = source;
    			category = "APM" ; //NO I18n
    	}
        // eventTime is optional epoch milliseconds. An absent or blank value falls back to the
        // current time, so every event carries a timestamp.
        String eventTimeStr = request.getParameter("eventTime");
        long eventTime = -1L;
        if(eventTimeStr != null && !eventTimeStr.trim().equals("")){            
        	eventTime = Long.parseLong(eventTimeStr);
        }
        else{
            eventTime = System.currentTimeMillis();
        }
        
    	OpManagerLogger.printLog((byte)4,"DefaultAPIHandler:: processRequest:: deviceName : " + deviceName);
        
        // The topology object decides which generateEvent form is used. With no object and no
        // category, the category is No Detail and the device name doubles as the display name.
        // With no object but the APM category, pollID is also passed. With an object, its own
        // name, category and display name are used.
        OpManagerObject opmObj = (OpManagerObject) NmsWrapperUtil.getTopoAPI().getByName(deviceName);
        
        if(opmObj == null && category == null) {
            OpManagerServerUtil.generateEvent(deviceName,Integer.parseInt(severity),entity,"No Detail", message, alarmCode, deviceName, eventType, eventTime);
        } else if( opmObj == null && category != null){
            OpManagerServerUtil.generateEvent(deviceName,Integer.parseInt(severity),entity,category, message, alarmCode, deviceName, eventType, eventTime,pollID);
        } else{
            OpManagerServerUtil.generateEvent(opmObj.getName(),Integer.parseInt(severity),entity,opmObj.getCategory(), message, alarmCode, opmObj.getDisplayName(), eventType, eventTime);
        }
    	
    	return 3000;
    }
    
    /**
     * <p>Gets all alarms filtered by params</p>
     */
    public void listAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // getAlarms writes the success response itself and returns 0. Any other value is an error
        // code rendered here, so exactly one response is written either way.
        int respCode = getAlarms(params, request, response);
        if(respCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }
   
    private int getAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{

        //Optional Request Params
        String deviceName = request.getParameter("deviceName");
        String severity = request.getParameter("severity");
        String category = request.getParameter("category");
        String period = request.getParameter("period");
        String entity = request.getParameter("entity"); 
        String alarmCode = request.getParameter("alarmCode");

        String eventType = request.getParameter("eventType");

        String alertType = request.getParameter("alertType");
        String fromTime = request.getParameter("fromTime");
        String toTime = request.getParameter("toTime");
        String isFromIPSLA = request.getParameter("isFromIPSLA");
        String monitorType = request.getParameter("monitorType");
        String selCustomerID = request.getParameter("selCustomerID");
        String regionID = request.getParameter("regionID");
        String ipslaProbeID = null;
        // The IPSLA probe id is read only when isFromIPSLA is true and monitorType starts with
        // IPSLA; otherwise it stays null and adds no criterion.
        if("true".equals(isFromIPSLA) && monitorType!=null && monitorType.startsWith("IPSLA")){
        	ipslaProbeID = request.getParameter("probeId");
        }
        String limit = request.getParameter("limit");
        String pageNumber = request.getParameter("pageNumber");
        String isAcknowledge= request.getParameter("isAcknowledge");
        String sortingType =  request.getParameter("sortByCategory");
        String page = request.getParameter("page");
    	String rows = request.getParameter("rows");
        String isNotes = request.getParameter("isNotes");

        // matches() tests the whole string against the alternatives. TrapAlarms passes, while Trap
        // fails and returns 5009 naming alertType. Because of the double bars, the pattern also
        // contains empty alternatives, so an empty alertType matches too.
        if(alertType != null && !alertType.matches("ActiveAlarms||EventLogAlarms||SyslogAlarms||TrapAlarms||NCMAlarms||NFAAlarms||WebAlarms||FWAAlarms||StorageAlarms||APMAlarms")) {
            params.resp.prop.put("param", "alertType");
                return 5009;
        }
        
        Map filters = new HashMap();
        // The selected customer is added to the filters only on MSP central, and never when it is
        // -1.
        if(NmsUtil.isMSPCentral && selCustomerID!=null && !"-1".equals(selCustomerID)){
        	filters.put("selCustomerID", selCustomerID);
        }
        if(deviceName != null) {
            //Optional Parameter
            //returns the MO properties
            String deviceProp[] = OpManagerDBUtil.getInstance().getDeviceProps(deviceName);

            // A device name with no managed-object record gives 5051 unless the request is exempt:
            // URL category, fromNFA, fromFWA or isVirtualEntity. Exempt requests still filter on
            // the name.
            if(deviceProp == null && !"URL".equalsIgnoreCase(category) && !"true".equals(request.getParameter("fromNFA")) && !"true".equals(request.getParameter("fromFWA")) && !"true".equals(request.getParameter("isVirtualEntity"))) {
            	params.resp.prop.put("deviceName", deviceName);
                return 5051;
            }
            else if(deviceProp == null && ("URL".equalsIgnoreCase(category) || "true".equals(request.getParameter("fromNFA")) || "true".equals(request.getParameter("fromFWA")) || "true".equals(request.getParameter("isVirtualEntity")) )) {
            	filters.put("deviceName", deviceName);
            }
            else{
            	// For a known device, showHWAlarms=true also sets eventType to Hardware. An
            	// explicit eventType parameter is written later and replaces it.
            	if("true".equals(request.getParameter("showHWAlarms"))){
		filters.put("deviceName", deviceName);
            	filters.put("eventType", "Hardware");
            	}
            	else{
            	filters.put("deviceName", deviceName);
            	}

            }
        }

        // To get filters
        org.json.JSONArray rulesList = new org.json.JSONArray();

        // Only the first filters value is read. It must be a JSON object with a rules array. A
        // parse error is printed and leaves rulesList empty, and an empty list adds no rulesList
        // filter.
        String[] reqParamsVal = request.getParameterValues("filters");
        // Getting rules object from request
        if(reqParamsVal != null ){
            try{
                org.json.JSONObject obj = new org.json.JSONObject(reqParamsVal[0]);
                rulesList = obj.getJSONArray("rules");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        if(rulesList != null && rulesList.length() != 0 ){
            filters.put("rulesList",rulesList);
        }


        // period takes precedence over an explicit range and is converted into start and end time
        // strings.
        if(period != null) {
            Properties timeprop = util.getTimeForGraph(period);
            String startTime = timeprop.getProperty("startTime");
    		String endTime = timeprop.getProperty("endTime");
    		filters.put("fromTime",startTime);
    		filters.put("toTime",endTime);
        }
        else if((fromTime != null)&&(toTime != null)){
        	Date fromDate = util.getDate(fromTime);
        	if(fromDate == null){
        		params.resp.prop.put("param", "fromTime");
                return 5009;
        	}
        	Date toDate = util.getDate(toTime);
        	if(toDate == null){
        		params.resp.prop.put("param", "toTime");
                return 5009;  
        	}
        	if(toDate.before(fromDate)){
                return 5136;   
        	}
        	filters.put("toTime", Long.toString(toDate.getTime()));
            filters.put("fromTime", Long.toString(fromDate.getTime()));
        }
        if(isAcknowledge != null) {
            filters.put("isAcknowledge",isAcknowledge);
        }
        if(severity != null) {
            filters.put("severity",severity);
        }
        if(category != null) {
            filters.put("category",category);
        }
        if(entity != null) {
            filters.put("entity",entity);
        }
        if(alarmCode != null) {
            filters.put("alarmCode",alarmCode);
        }

        if(eventType != null) {
            filters.put("eventType",eventType);
        }
        // Any value of sortByCategory, even false, turns category sorting on, because only its
        // presence is tested here.
        if(sortingType != null)
        	filters.put("sortByCategory","true");
        if(alertType != null)
        	filters.put("viewId", alertType);
        // Paging values are used only when they parse as integers. rows and page are written after
        // limit and pageNumber and override them. For example, limit=50&rows=25 leaves limit at
        // 25.
        if(limit != null && isValidInteger(limit))
        	filters.put("limit",limit);
        if(pageNumber != null && isValidInteger(pageNumber))
        	filters.put("pageNumber",pageNumber);
        
        // Parameter for Fluidic View
        if( rows != null && isValidInteger(rows))
        	filters.put("limit",rows);
        if( page != null && isValidInteger(page))
        	filters.put("pageNumber",page);
        String sortByColumn = request.getParameter("sortByColumn");
        if(sortByColumn != null){
        	filters.put("sortByColumn",sortByColumn);
        }
        String sortByType= request.getParameter("sortByType");
        if(sortByType != null){
        	filters.put("sortByType",sortByType);
        }
        if(isNotes != null) {
            filters.put("isNotes","true");
        }
        // When the server role is 1, a probeName is accepted only if it names a known probe;
        // unknown names are ignored rather than rejected.
        if(NmsUtil.getServerRole() == 1){
        	String probeName = request.getParameter("probeName");
            List probeNames = OpmeeHandler.getInstance().getAllProbeNames();
            if(probeName != null && probeNames.contains(probeName)){
            filters.put("probeName",probeName);
            }
        }
        // On MSP central with a region other than -1, the region's probe name replaces any probe
        // filter set above, provided the region resolves to a name.
        if(NmsUtil.isMSPCentral && !"-1".equals(regionID)){
        	String probeName = OpmeeHandler.getInstance().getProbeName(regionID);
        	if(probeName!=null){
        		filters.put("probeName",probeName);
        	}
        }
        // Web alarms are always limited to the calling user, whose USERID is looked up from the
        // API key.
        if(alertType != null && alertType.equals("WebAlarms")){
            String userId = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
            filters.put("userID",userId);
        }
        
        if (NFAEEUtil.getInstance().isReportingServer()) {
            if(!"-1".equals(request.getParameter("collOpt")))
                filters.put("nfaCollID",request.getParameter("collOpt"));
           
       }

        // For IPSLA requests, a LIKE criterion on ENTITY with a placeholder is added, together
        // with the monitor type and probe id entries that accompany it.
        if(ipslaProbeID!=null && !"".equals(ipslaProbeID)){
        	filters.put("customIPSLACriteria", " ENTITY like ? ");
        	filters.put("monitorType", monitorType);
        	filters.put("ipslaProbeID", ipslaProbeID);
        }

        String sdpRequest = request.getParameter("sdpRequest");
        // sdpRequest is added only when it equals true, ignoring case.
        if(sdpRequest != null && sdpRequest.equalsIgnoreCase("true")){
        	filters.put("sdpRequest",sdpRequest);
        }
       
        // The fluidic view gets the detail map. Its rows entry is renamed List unless isWebclient
        // is present, because fluidic clients read List.
        if(request.getParameter("isFluidic")!=null){
             Map toRet = AlarmApiUtil.getInstance().getAlertDetails(filters);
             // to convert the rows to List as fluidic uses List Object 
             if(request.getParameter("isWebclient")==null){
                 toRet.put("List", toRet.remove("rows"));
            } 
            params.resp.sendResponse(response, util.mapToJSON(toRet));
        }
        else{
            // The plain view returns a JSON array. An empty result becomes a message object
            // instead of an empty array.
            List alarmList = AlarmApiUtil.getInstance().getAlarms(filters);
            if(alarmList.isEmpty()){
                JSONObject json = new JSONObject();
                json.put("message",NmsUtil.GetString("webclient.api.listalarms.notfound"));
                params.resp.sendResponse(response, json.toString());
            }
            else{
            params.resp.sendResponse(response, APIUtil.getInstance().listToJSON(alarmList));
            }
        }
        return 0;
    }
    /**
     * Reports whether the text parses as an int. For example, -5 passes, while 5.0, text beyond
     * the int range and null all return false.
     */
    private boolean isValidInteger(String str){
    	try{
    		Integer.parseInt(str);
    		return true;
    	}
    	catch(Exception ex){
    		return false;
    	}
    }
    
    /**
     * <p>Exports the alarm as pdf, csv, email(pdf)</p>
     */
    public void exportAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception    {
        // alarmId is required here. The resolved entity string is checked entity by entity, and
        // any missing alarm gives 5139.
        String alarmid = request.getParameter("alarmId");
        String entity = null;

        //Getting all entities received in the request
        entity = fmgr.getEntityForAlarm(alarmid.split(","));
        
        if(!AlarmApiUtil.getInstance().checkAlarmExists(entity.split(","))){
        	  if((alarmid != null)&&(!"".equals(alarmid))){
        		  params.resp.prop.put("entity", alarmid);
        	  }
        	  else{
        		  params.resp.prop.put("entity", entity);
        	  }
              params.resp.sendResponse(response, getResponseData(params.resp, 5139));
              return;
          }

        // retType is required; an absent or blank value gives 5003 naming retType.
        String retType = request.getParameter("retType");
        if(retType == null || "".equals(retType.trim())){
        	params.resp.prop.put("params", "retType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
       
        //conditional param retType exports the file and return it as a attachement or as a mail
        //Other param entity(List) fetches the selected entities
        
        Map<String,String> filters = new HashMap<String, String>();
        // Only the resolved entity list is passed as a filter, so exactly the selected alarms are
        // exported.
        filters.put("entity", entity);

        // The export helper receives both the response and the request. Its int result, 0 meaning
        // success, chooses between the mail messages for EMAIL and the export messages for every
        // other type.
        int success = AlarmApiUtil.getInstance().exportAlarms(AlarmApiUtil.getInstance().getAlarmData(filters), retType, response,request);
        if(retType.equalsIgnoreCase("EMAIL")) {
        	if(success == 0) {
            		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.general.mailsentsucc")));
            	}else {
            		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.support.upload.mail.failure")));
            	}
        }
        else {
        	if(success == 0) {
        		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.alarms.exportsuccess")));
        	}else {
        		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.alarms.exportfail")));
        	}
        }
    } 

    /**
     * <p>Mails the alarm as pdf attachement</p>
     */
    public void emailAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception    {
        // Follows the same resolution, existence check and retType check as exportAlarms.
        String alarmid = request.getParameter("alarmId");
        String entity = null;

        //Getting all entities received in the request
        entity = fmgr.getEntityForAlarm(alarmid.split(","));
        
        if(!AlarmApiUtil.getInstance().checkAlarmExists(entity.split(","))){
        	  if((alarmid != null)&&(!"".equals(alarmid))){
        		  params.resp.prop.put("entity", alarmid);
        	  }
        	  else{
        		  params.resp.prop.put("entity", entity);
        	  }
              params.resp.sendResponse(response, getResponseData(params.resp, 5139));
              return;
          }

        String retType = request.getParameter("retType");
        if(retType == null || "".equals(retType.trim())){
        	params.resp.prop.put("params", "retType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
       
        //conditional param retType exports the file and return it as a attachement or as a mail
        //Other param entity(List) fetches the selected entities
        
        Map<String,String> filters = new HashMap<String, String>();
        filters.put("entity", entity);

        int success = AlarmApiUtil.getInstance().exportAlarms(AlarmApiUtil.getInstance().getAlarmData(filters), retType, response,request);
        // A status message is added only when retType is EMAIL; for other types, nothing further
        // is sent from this method after the helper returns.
        if(retType.equalsIgnoreCase("EMAIL")) {
        	if(success == 0) {
            		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.general.mailsentsucc")));
            	}else {
            		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.support.upload.mail.failure")));
            	}
        }
    } 

	/**
	 * <p>Gets all URL alarms filtered by params(if a specific URL has been configured
	 * thenDevice Name will be null)</p>
	 */
	public void listUrlAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// getUrlAlarms writes the list itself and returns 0; a nonzero code is rendered here.
		int respCode = getUrlAlarms(params, request, response);
		if(respCode != 0) {
			params.resp.sendResponse(response, getResponseData(params.resp, respCode));
		}
    }
   
	private int getUrlAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{

	    //Optional Request Params
	    String deviceName = request.getParameter("deviceName");
	    String urlName = request.getParameter("urlName");

	    // urlName is mandatory. A missing or empty value returns 5006 before any lookup.
	    if(urlName == null || urlName.isEmpty()) {
	    	params.resp.prop.put("params", "deviceName");
	    	return 5006;
	    }
	    Map<String, String> filters = new HashMap<String, String>();
	    // With no device (null, empty or the literal NULL), the URL name is used as the device
	    // filter. This covers URLs monitored on their own.
	    if(deviceName == null || deviceName.isEmpty() || deviceName.equals("NULL"))  {//to fetch for individual urls
	        filters.put("deviceName", urlName);
	    }else {//to fetch for urls inside device
	    	//to get poll id and apply custom criteria
	    	PollAPI pollApi = (PollAPI)NmsUtil.getAPI("PollAPI"); //No I18N
            // For URLs inside a device, the poll key is stat, the lower-cased and trimmed URL
            // name, and a fixed id, joined by tabs. For example, " Shop " gives stat, shop and the
            // id. When that poll exists, a two-entity criterion carries the poll id and the URL
            // name; otherwise a one-entity criterion carries just the name.
            String pollDataKey = "stat\t" + urlName.toLowerCase().trim() + "\t2.2.1.16";
            PolledData pd = pollApi.getPolledData(pollDataKey);
	    	if(pd != null){
    			String pollid = String.valueOf(pd.getId());
	    		filters.put("customCriteria", " ENTITY = ?  or ENTITY = ? ");
		        filters.put("isPdNull", "false");
		        filters.put("pollID", pollid);
		        filters.put("urlName", urlName);
		        
		    }else {
		    	filters.put("customCriteria", " ENTITY = ? ");
		    	filters.put("urlName", urlName);
		    }
	    }
	    
	    // When the server role is 1, the probe filter is accepted only for a probe name the
	    // handler knows.
	    if(NmsUtil.getServerRole() == 1){
	        	String probeName = request.getParameter("probeName");
	            List probeNames = OpmeeHandler.getInstance().getAllProbeNames();
	            if(probeName != null && probeNames.contains(probeName)){
	            filters.put("probeName",probeName);
	        }
	        }	  
	    // Empty results return a message object; otherwise a JSON array of alarms is returned.
	    List alarmList = AlarmApiUtil.getInstance().getAlarms(filters);
	    if(alarmList.isEmpty()){
	        JSONObject json = new JSONObject();
	        json.put("message",NmsUtil.GetString("webclient.api.listalarms.notfound"));
	        params.resp.sendResponse(response, json.toString());
	    }else{
	    	params.resp.sendResponse(response, APIUtil.getInstance().listToJSON(alarmList));
	    }
	        
	    return 0;
	}

    
    /**
     * <p>acknowledge alarm</p>
     */
    public void acknowledgeAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// On a collector server, a request carrying sendConf is handed to cstocollUpdater and no
		// local acknowledge runs; all other requests go through ackAndUnAckAlarm.
		if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){
			Logger.getLogger(NFAEEUtil.class.getName()).log(Level.FINER, "From cs accessing acknowledgeAlarm");
			AlarmApiUtil.getInstance().cstocollUpdater(params,request, response);
		}else{
			int respCode = ackAndUnAckAlarm("Ack", params, request, response);
			if(respCode != 0) {
                params.resp.sendResponse(response, getResponseData(params.resp,respCode));
			}
		}
	}
    
    /**
     * <p>Un-Acknowledging the alarm</p>
     */
    public void unAcknowledgeAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Same routing as acknowledgeAlarm, but the local path runs the UnAck operation.
		if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){
			  Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing unAcknowledgeAlarm");
			  AlarmApiUtil.getInstance().cstocollUpdater(params,request, response);
		
	}else{
	        int respCode = ackAndUnAckAlarm("UnAck", params, request, response);
	        if(respCode != 0) {
	             params.resp.sendResponse(response, getResponseData(params.resp,respCode));
	        }
	    }
	}

    /**
     * Returns 0 once it has written a response itself, or an error code for the caller to render.
     * type=Multi switches to the batch method after the existence check.
     */
    private int ackAndUnAckAlarm(String operation, APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	String alarmid = request.getParameter("alarmId");
        String entity = request.getParameter("entity");

        // A non-empty alarmId takes precedence, and the entity parameter is discarded in favour of
        // the resolved ids.
        if((alarmid != null)&&(!"".equals(alarmid))){
        	entity = null;
        	//Getting all entities received in the request
        	entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
        
	    // Every comma-separated entity must exist, otherwise 5139 names the identifier the client
	    // used.
	    if(!AlarmApiUtil.getInstance().checkAlarmExists(entity.split(","))){	  
	    	if((alarmid != null)&&(!"".equals(alarmid))){
	    		params.resp.prop.put("entity", alarmid);
	    		return  5139;
	    	}
	    	else{
	    		params.resp.prop.put("entity", entity);
	    		return 5139;
	    	}
	    } 
	    
	    String type = request.getParameter("type");
	    if((type!=null) && (type.equals("Multi"))){
	    	return ackAndUnAckAlarms(operation, params, request, response);
	    }
	    
        String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        Properties returnProp = AlarmApiUtil.getInstance().getAlertProperties(userName, entity);
        // Empty alert properties for this user are treated as a missing alarm and return 5139.
        if((returnProp==null)||(returnProp.size()==0)){
        		if((alarmid != null)&&(!"".equals(alarmid))){
        			params.resp.prop.put("entity", alarmid);
        			return 5139;
        		}
        		else{
        			params.resp.prop.put("entity", entity);
        			return 5139;
        		}
        }
        else{
	        Properties  customizedValue = AlarmApiUtil.getInstance().customizeTheProperties(userName, returnProp);        
	        AlarmApiUtil.getInstance().customizeAlarmMessage(customizedValue);
	        // For fluidic requests, performOperation returns the text true on success. On success,
	        // an NFA alarm also triggers handleNFAAlarm: code 39 with ALS_PICKUP_ALERT for Ack, or
	        // 40 with ALS_UNPICK_ALERT for UnAck. A failure returns 5255 or 5252.
	        if(request.getParameter("isFluidic")!=null){
                    String status=AlarmApiUtil.getInstance().performOperation(entity, operation, userName, customizedValue, "true");
                    if(operation.equalsIgnoreCase("Ack")){
                       if(status.equalsIgnoreCase("true")){
                          if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null){
                               handleNFAAlarm(request, entity, null,userName,39,"ALS_PICKUP_ALERT");
                          }
                          params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.success"))); 
                       }else {
                          return 5255; 
                       }
                    }else{
                       if(status.equalsIgnoreCase("true")){
                          if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null){
                               handleNFAAlarm(request, entity, null, userName,40,"ALS_UNPICK_ALERT");
                          } 
                          params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.unacknowledge.status.success")));
                       }else {
                          return 5252; 
                       }
                    }
               }else{
            	   // On the non-fluidic path, the alarm properties are fetched again after the
            	   // operation, so the response shows the acknowledged state and owner rather than
            	   // the earlier snapshot.
            	   String message = AlarmApiUtil.getInstance().performOperation(entity, operation, userName, customizedValue, null);

            	   returnProp = AlarmApiUtil.getInstance().getAlertProperties(userName, entity);        
            	   customizedValue = AlarmApiUtil.getInstance().customizeTheProperties(userName, returnProp);        
            	   AlarmApiUtil.getInstance().customizeAlarmMessage(customizedValue);
            	   params.resp.prop.put("operationStatus", message);
            	   // Display-only keys are dropped. ALARMCODE and EVENTTYPE are copied to
            	   // alarmCode and eventType before the originals are removed; removing first
            	   // would lose the values.
            	   returnProp.remove("strCreateTime");
            	   returnProp.remove("groupName");
            	   returnProp.remove("stringpreviousseverity");
            	   returnProp.remove("strModTime");
            	   returnProp.setProperty("alarmCode",returnProp.getProperty("ALARMCODE"));
            	   returnProp.setProperty("eventType",returnProp.getProperty("EVENTTYPE"));
            	   returnProp.remove("owner");
            	   returnProp.remove("ALARMCODE");
            	   returnProp.remove("EVENTTYPE");
    		   		params.resp.prop.put("alarmProp", returnProp);
    		   		params.resp.alarmOperationsResponse(params,request, response);
               }	
		    // Returning 0 tells the public wrapper that a response has already been written.
		    return 0;
    	}
    }
    
    /**
     * <p>clear the alarm</p>
     */
     public void clearAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Collector servers forward the request when sendConf is present; otherwise the local
		// Clear runs.
		if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){
			  Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing clearAlarm");
			  AlarmApiUtil.getInstance().cstocollUpdater(params,request, response);
		}else{
		        int respCode = clearDeleteAlarm("Clear", params, request, response);
		        if(respCode != 0) {
		                   params.resp.sendResponse(response, getResponseData(params.resp,respCode));
		        }
		}
     }   

   /**
    * <p>Delete the Alarm</p>
    */
     public void deleteAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	    if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){
		      Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing deleteAlarm");
		      AlarmApiUtil.getInstance().cstocollUpdater(params,request, response);
	    }else {
	      // Delete also requires the isUserAuthorized flag stored in the per-request user
	      // properties. Without it the reply is 5050 and no alarm is touched.
	      Properties userProps = (Properties)APIThreadLocal.get();
	      boolean isUserAuthorized = (Boolean) userProps.get("isUserAuthorized");

	      if(!isUserAuthorized){
	        params.resp.prop.put("params", "name"); //No I18N
	        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
	        return;
	      }   
	      
                int respCode = clearDeleteAlarm("Delete", params, request, response);
                if(respCode != 0) {
                         params.resp.sendResponse(response, getResponseData(params.resp,respCode));
                } 
            }
    }
         
    
    private int clearDeleteAlarm(String operation, APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	String alarmid = request.getParameter("alarmId");
        String entity = request.getParameter("entity");
        String probeId = request.getParameter("eeProbeID");

        // When both entity and eeProbeID are given and non-empty, alarmId is ignored, so the
        // explicit entity is used instead of ids resolved locally.
        if((entity!=null)&&(!"".equals(entity))&&(probeId!=null)&&(!"".equals(probeId))){
        	alarmid = null;
        }

        if((alarmid != null)&&(!"".equals(alarmid))){
        	entity = null;
        	//Getting all entities received in the request
        	entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
        // The entity is URL-decoded as UTF-8 before it is split. For example, a%2Cb becomes a,b
        // and is then treated as two entities.
        entity = URLDecoder.decode(entity, "UTF-8");
	    if(!AlarmApiUtil.getInstance().checkAlarmExists(entity.split(","))){	  
	    	if((alarmid != null)&&(!"".equals(alarmid))){
	    		params.resp.prop.put("entity", alarmid);
	    		return 5139;
	    	}
	    	else{
	    		params.resp.prop.put("entity", entity);
	    		return 5139;
	    	}
	    } 
	    
	    // type=Multi switches to the batch clear or delete method after the existence check.
	    String type = request.getParameter("type");
	    if((type!=null) && (type.equals("Multi"))){
	    	return clearDeleteAlarms(operation, params, request, response);
	    }
	    
        String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        Properties alarmProp = AlarmApiUtil.getInstance().getAlertProperties(userName, entity);
        if((alarmProp==null)||(alarmProp.size()==0)){
        		if((alarmid != null)&&(!"".equals(alarmid))){
        			params.resp.prop.put("entity", alarmid);
        			return 5139;
        		}
        		else{
        			params.resp.prop.put("entity", entity);
        			return 5139;
        		}
        }
        else{
        	// The customizer's return value is ignored here, so this path relies on it updating
        	// alarmProp in place before isDeviceAvailable is added.
        	AlarmApiUtil.getInstance().customizeTheProperties(userName, alarmProp);   
	        OpManagerDBUtil dbUtil = OpManagerDBUtil.getInstance();

	        alarmProp.put("isDeviceAvailable", dbUtil.getMoIDForEntity(entity)!=null);
	        AlarmApiUtil.getInstance().customizeAlarmMessage(alarmProp);
	        // For fluidic requests, a status of true counts as success. NFA alarms are then
	        // propagated with code 37 and ALS_CLEAR_ALERT for Clear, or 38 and ALS_DELETE_ALERT
	        // for Delete. A failure returns 5253 or 5254.
	        if(request.getParameter("isFluidic")!=null){
                        String status=AlarmApiUtil.getInstance().performOperation(entity, operation, userName, alarmProp, "true");
                        Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "entity :"+entity+"  operation:"+operation+ " status:"+status);
                        if(operation.equalsIgnoreCase("Clear")){
                           if(status.equalsIgnoreCase("true")){
                               if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null){
                                  handleNFAAlarm(request, entity, null, userName, 37,"ALS_CLEAR_ALERT");
                               } 
                               params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.clear.status.success")));
                           }else {
                               return 5253; 
                           }    
                        }else{
                           if(status.equalsIgnoreCase("true")){
                               if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null){
                                  handleNFAAlarm(request,entity,null, userName, 38,"ALS_DELETE_ALERT");
                               }
                               params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.delete.status.success")));
                           }else {
                               return 5254; 
                           }
                        }
                }else{
                   // After a Clear, the alarm is read again, and when it still exists its numeric
                   // status is taken from stringseverity. Delete skips this read and keeps the
                   // pre-operation properties.
                   String message = AlarmApiUtil.getInstance().performOperation(entity, operation, userName, alarmProp, null);
                   if(!operation.equals("Delete")){
                   alarmProp = AlarmApiUtil.getInstance().getAlertProperties(userName, entity);
	           if((alarmProp!=null) && (alarmProp.size()>0)){
	        	AlarmApiUtil.getInstance().customizeTheProperties(userName, alarmProp); 
	        	int status = SeverityInfo.getInstance().getValue(alarmProp.getProperty("stringseverity"));
	        	alarmProp.setProperty("status", String.valueOf(status));
	           }   
                   }
	           params.resp.prop.put("operationStatus", message);
	           // The Clear response strips the same display keys as acknowledge. eventType is
	           // copied only when EVENTTYPE exists, because Properties.setProperty throws on a
	           // null value.
	           if(operation.equals("Clear")){
	        	   params.resp.prop.put("operationStatus", message);
			   alarmProp.remove("strCreateTime");
			   alarmProp.remove("groupName");
			   alarmProp.remove("stringpreviousseverity");
			   alarmProp.remove("strModTime");
			   alarmProp.setProperty("alarmCode",alarmProp.getProperty("ALARMCODE"));
			   if(alarmProp.getProperty("EVENTTYPE") != null){
			      alarmProp.setProperty("eventType",alarmProp.getProperty("EVENTTYPE"));
		           }
			   alarmProp.remove("owner");
			   alarmProp.remove("ALARMCODE");
			   alarmProp.remove("EVENTTYPE");
			   params.resp.prop.put("alarmProp", alarmProp);
			   params.resp.alarmOperationsResponse(params,request, response);
                    }
                   // Delete replies with the operation status through the same renderer, but
                   // without putting alarmProp into the response.
                   if(operation.equals("Delete")){
                    	params.resp.alarmOperationsResponse(params,request, response);
                    }
               }	
        	return 0;
        }
    }
    
    /**
     * <p>Update the existing note associated with an entity. </p>
     * <p>There is no distinction between annotations and notes by the end user.</p>
     */
    public void updateAlarmNote(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	// Collector servers with sendConf hand the note update to the notes handler's forwarding
	// routine instead of updating locally.
	if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){
	  	Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing updateAlarmNote");
	  	AlarmNotesHandler.getInstance().cstoCollUpdaterForNotes(request);
	}else{
		String selectedNoteID = request.getParameter("noteID");
	        String notes = request.getParameter("notes");
	        
	        // The author recorded on the note is the USERNAME from the per-request user
	        // properties, not a request field.
	        Properties userProps = (Properties)APIThreadLocal.get();
	        Properties noteProps = new Properties();
                noteProps.setProperty("noteID",selectedNoteID);

	        noteProps.setProperty("notes",notes);
	        noteProps.setProperty("who", userProps.getProperty("USERNAME"));

	        if(AlarmNotesHandler.getInstance().updateNote(noteProps)){
	            // The note's entity is looked up only after a successful update, and noteID must
	            // parse as a long. It decides whether the NFA note update (code 3010) is sent.
	            String entity = AlarmNotesHandler.getInstance().getEntityForNoteID(Long.parseLong(selectedNoteID));
	            if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null){
	                AlarmNotesHandler.getInstance().handleNFAAlarmNotes(request, entity,null,noteProps, 3010,"ALS_UPDATE_NOTES");
	            }
	            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("opmee.alarm.notes.update.success")));
	         }else{
	                  params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.alarm.notes.update.failure")));
	        }
	    }
	}
    
    /**
     * <p>Delete the note using note id</p><br/>
     */
    public void deleteAlarmNote(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){ 
			Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing deleteAlarmNote");
	  		AlarmNotesHandler.getInstance().cstoCollUpdaterForNotes(request);
		}else{
		 	String selectedNoteID = request.getParameter("noteID");
	        Properties userProps = (Properties)APIThreadLocal.get();
	        // The entity is resolved before deleteNote runs. After a successful delete, the NFA
	        // notification (code 3011) uses that entity.
	        String entity = AlarmNotesHandler.getInstance().getEntityForNoteID(Long.parseLong(selectedNoteID));
	        if(AlarmNotesHandler.getInstance().deleteNote(Long.valueOf(Long.parseLong(selectedNoteID)))){
	        	if(AlarmApiUtil.getInstance().isNfaAlarm(entity)!=null){
	                Properties noteProps = new Properties();
	                noteProps.setProperty("noteID",selectedNoteID);
	                noteProps.setProperty("who", userProps.getProperty("USERNAME"));
	                AlarmNotesHandler.getInstance().handleNFAAlarmNotes(request, entity,null,noteProps, 3011,"ALS_DELETE_NOTES");
	            }
	        	 params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.alarm.notes.delete.success")));	 
	        }else{
	        	 params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.alarm.notes.delete.failure")));			}
	    }
	}
    
    /**
     * <p>Add a note to an entity.</p>
     * <p>There is no distinction between annotations and notes by the end user.</p>
     */
    public void addNotes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("sendConf")!=null){ 
	 	Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing addNotes");
	 	AlarmNotesHandler.getInstance().cstoCollUpdaterForNotes(request);
	}else{
	        String alarmid = request.getParameter("alarmId");
	        String entity = request.getParameter("entity");

	        //Getting all entities received in the request
	        if((alarmid != null)&&(!"".equals(alarmid))){
	        	entity = null;
	        	entity = fmgr.getEntityForAlarm(alarmid.split(","));
	        }
	       
	    
	        String notes = request.getParameter("notes");
	    
	        // Requests carrying an APM_AUTHTOKEN header record the author as System; all others
	        // use the logged-in user's USERNAME.
	        String apmAuthToken = request.getHeader("APM_AUTHTOKEN");
		String userName = "";
		if(apmAuthToken != null){
		 userName = "System";
		}else{
	        Properties userProps = (Properties)APIThreadLocal.get();
	        userName = userProps.getProperty("USERNAME");
		}	
	        Properties noteProps = new Properties();
	        noteProps.setProperty("entity", entity);
	        noteProps.setProperty("notes", notes);
	        noteProps.setProperty("who", userName);

	        // The entity may be comma-joined; addMultipleNote adds one note per entity and reports
	        // overall success.
	        if(addMultipleNote(noteProps,request)){
        	   params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.notes.success")));
	        }else{
        	   params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.fault.alarm.notes.failure")));
	        }
	    }
	}
    /**
     * Returns false when any single note fails or an exception occurs, but keeps going through the
     * remaining entities. For example, with entities a,b,c and b failing, a and c still get notes
     * and the result is false.
     */
    private boolean addMultipleNote(Properties noteProps,HttpServletRequest request){
    	boolean isAddedProperly = true;
    	try{
	    	String[] entityArr = noteProps.getProperty("entity").split(",");
	    	// Notes are added from a clone, so noteProps keeps the comma-joined entity that the
	    	// NFA check reads.
	    	Properties clone = (Properties)noteProps.clone();
	    	clone.remove("entity");
	    	String nfaAlarmEntity=AlarmApiUtil.getInstance().isNfaAlarm(noteProps.getProperty("entity")); 
	    	for(String entity : entityArr){
	    		clone.setProperty("entity", entity);
	    		if(!AlarmNotesHandler.getInstance().addNote(clone)){
	    			isAddedProperly = false;
	    		}
	    	}
	    	// The NFA notification is sent once for the whole batch, with the Multi type and code
	    	// 3009. It is skipped when the check returns null or an empty string.
	    	if( !"".equals(nfaAlarmEntity) && nfaAlarmEntity!=null){
	    	    AlarmNotesHandler.getInstance().handleNFAAlarmNotes(request,nfaAlarmEntity.toString(),"Multi", clone, 3009,"ALS_ADD_NOTES");
	        }	
    	}catch(Exception ex){
    		isAddedProperly = false;
    		ex.printStackTrace();
    	}
    	return isAddedProperly;
    }
    
    /**
     * <p>Get the annotations associated with an entity.</p>
     * <p>There is no distinction between annotations and notes by the end user.</p>
     */
    public void getAnnotation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{
    	String alarmid = request.getParameter("alarmId");
        String entity = request.getParameter("entity");

        //Getting all entities received in the request
        if((alarmid != null)&&(!"".equals(alarmid))){
        	entity = null;
        	entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
    	
    	// The alert properties act only as an existence check; the notes come from the notes
    	// handler for the same entity.
    	String userName = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
	    Properties returnProp = AlarmApiUtil.getInstance().getAlertProperties(userName, entity);    
	    if((returnProp != null)&&(!returnProp.isEmpty())){
	        Vector v =AlarmNotesHandler.getInstance().getNotesWithoutAlarmCycle(entity);
	        // notesList is added only when notes exist, so an alarm with no notes yields a
	        // response without that key.
	        if(v != null && v.size()>0){
	        	params.resp.prop.put("notesList", v);
	               
	        }
	        params.resp.getAnnotationResponse(params,request, response);
	    }
	    else{
	    	if((alarmid != null)&&(!"".equals(alarmid))){
	    		params.resp.prop.put("entity", alarmid);
	    	}
	    	else{
	    		params.resp.prop.put("entity", entity);
	    	}
	    	// Missing alarms are answered with 5139, naming alarm ids when they were sent and the
	    	// entity otherwise.
	    	params.resp.sendResponse(response, getResponseData(params.resp, 5139));  
	    } 
    }

    
    
    /**
     * Batch clear or delete. Entities are resolved the same way as in the single-alarm method,
     * then processed one by one.
     */
    private int clearDeleteAlarms(String operation, APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	String alarmid = request.getParameter("alarmId");
        String entity = request.getParameter("entity");
        String probeId = request.getParameter("eeProbeID");

        if((entity!=null)&&(!"".equals(entity))&&(probeId!=null)&&(!"".equals(probeId))){
        	alarmid = null;
        }
        
        if((alarmid != null)&&(!"".equals(alarmid))){
        	entity = null;
        	//Getting all entities received in the request
        	entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
	
        // Each comma-separated entity is trimmed. They are URL-decoded one by one inside the loops
        // below.
        String entitystr[]= APIUtil.getInstance().trimArray(entity.split(","));
        String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        
        // This local util hides the inherited helper; the server utility instance performs each
        // per-entity action.
        OpManagerServerUtil util = new OpManagerServerUtil();
        // The NFA check runs once on the whole comma-joined string, and its result drives a single
        // Multi notification.
        String nfaAlarmDetails = AlarmApiUtil.getInstance().isNfaAlarm(entity);
        if(request.getParameter("isFluidic")!=null){
            boolean status = false;
            boolean failed = false;
            ArrayList list = new ArrayList();
            // status ends true only if no entity failed: after a success it becomes the negation
            // of the latched failed flag. For example, success, failure, success ends with status
            // false.
            for(String entityvalue : entitystr){
                entityvalue = URLDecoder.decode(entityvalue, "UTF-8");
                Properties alarmProp = AlarmApiUtil.getInstance().getAlertProperties(userName, entityvalue);
                alarmProp.getProperty("source");
                if((alarmProp!=null) && util.actionForClearOrDeleteAlarm(alarmProp.getProperty("source"), entityvalue, operation, userName)){
                    status = !failed;
                }else{
                    status =false;
                    failed = true;
                    }
            }
               if(operation.equalsIgnoreCase("Clear")){
                  if(status){
                      if(nfaAlarmDetails!=null){
                          handleNFAAlarm(request,nfaAlarmDetails, "Multi", userName, 37,"ALS_CLEAR_ALERT");
                      } 
                      params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.clear.status.success")));
                  }else{
                      return 5253; 
                  }
               }else {
                  if(status){
                      if(nfaAlarmDetails!=null){
                          handleNFAAlarm(request,nfaAlarmDetails,"Multi", userName,38,"ALS_DELETE_ALERT");
                      }
                      params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.delete.status.success")));
                  }else {
                      return 5254; 
                  }
               }
        }else{
            ArrayList list = new ArrayList();
            // The non-fluidic path reports each entity on its own with source, operation, entity
            // and success or failure, so a partial batch is visible to the client.
            for(String entityvalue : entitystr){
                entityvalue = URLDecoder.decode(entityvalue, "UTF-8");
                Properties alarmProp = AlarmApiUtil.getInstance().getAlertProperties(userName, entityvalue);
                String source = alarmProp.getProperty("source");
                if((alarmProp!=null) && util.actionForClearOrDeleteAlarm(alarmProp.getProperty("source"), entityvalue, operation, userName)){
                    Properties prop = new Properties();
                    prop.setProperty("source",source);
                    prop.setProperty("operation",operation);                    
                    prop.setProperty("entity",entityvalue);                       
                    prop.setProperty("result","success");                      
                    list.add(prop);                    
                }else{
                    Properties prop = new Properties();
                    prop.setProperty("source",source);
                    prop.setProperty("operation",operation);
                    prop.setProperty("entity",entityvalue);
                    prop.setProperty("result","failure");
                    list.add(prop);
                    }
            }
                params.resp.prop.put("operationList", list);
                params.resp.alarmModuleOperation(params, request, response);
            }
            return 0;	        
    	      
    } 
    
    /**
     * Batch acknowledge. The whole comma-joined entity string goes to one handleAckUnAck call, so
     * the batch succeeds or fails as a unit.
     */
    private int ackAndUnAckAlarms(String operation, APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	String alarmid = request.getParameter("alarmId");
        String entity = request.getParameter("entity");

        if((alarmid != null)&&(!"".equals(alarmid))){
        	entity = null;
        	//Getting all entities received in the request
        	entity = fmgr.getEntityForAlarm(alarmid.split(","));
        }
	
        String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
        OpManagerServerUtil util = new OpManagerServerUtil();
	   	ArrayList list = new ArrayList();
	   	boolean status = false;

	       	// The helper takes the action as the text true for Ack and false for every other
	       	// operation.
	       	String action = operation.equals("Ack")?"true":"false";
	       	Properties prop = new Properties();
                String nfaAlarmDetails = AlarmApiUtil.getInstance().isNfaAlarm(entity);
               if(request.getParameter("isFluidic")!=null){
                    status = AlarmApiUtil.getInstance().handleAckUnAck(entity, action, userName);
                    if(operation.equalsIgnoreCase("Ack")){
                        if(status){
                            if(nfaAlarmDetails!=null){
                                handleNFAAlarm(request,nfaAlarmDetails, "Multi", userName,39,"ALS_PICKUP_ALERT");
                            }
                            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.success"))); 
                        }else {
                            return 5255; 
                        }
                    }else{
                        if(status){
                            if(nfaAlarmDetails!=null){
                                handleNFAAlarm(request,nfaAlarmDetails,"Multi", userName, 40,"ALS_UNPICK_ALERT");
                            }
                            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.fault.alarm.unacknowledge.status.success")));
                        }else {
                            return 5252; 
                        }
                    }
               }else{
                   // The non-fluidic response lists a single entry for the whole batch, with
                   // operation, result and the acting user as owner.
                   if(AlarmApiUtil.getInstance().handleAckUnAck(entity, action, userName) ){
                       prop.setProperty("Operation",operation);
                       prop.setProperty("result","success");
                       prop.setProperty("owner", userName);
                   }else{
                       prop.setProperty("Operation",operation);
                       prop.setProperty("result","failure");
                       prop.setProperty("owner", userName);
                   }
                   list.add(prop);                    
                   params.resp.prop.put("operationList", list);
                   params.resp.alarmModuleOperation(params, request, response);
               }
               return 0;	        
    	      
    }
    
    /**
     * Turns a code into response text. 3000 returns the success message directly. The other known
     * codes fill a localized template from resp.prop: params for 5003 and 5006, param for 5009,
     * deviceName for 5051 and 5052, and entity for 5139. Unknown codes produce an error response
     * with a null message.
     */
    private String getResponseData(APIResponse resp, int respCode){
    	String msg = null;
    	switch(respCode){
    		case 3000 : return resp.generateResponse(NmsUtil.GetString("webclient.api.event.successmsg"));
    		// MessageFormat places the stored value into the template. For example,
    		// params=severity gives the missing-parameter text with severity in its placeholder.
    		case 5003 : msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
    											break;
    		case 5006 : msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
											break;
    		case 5009 : msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
                                            break;
		    case 5050 : msg = NmsUtil.GetString("webclient.general.noprivilege");
											break;
    		case 5051 : msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), resp.prop.get("deviceName"));
											break;
			case 5052 : msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.deviceduplicated"), resp.prop.get("deviceName"));
											break;
			case 5136 : msg = NmsUtil.GetString("webclient.api.listalarms.invalidtime");
                            break;
    		case 5139 : msg = MessageFormat.format(NmsUtil.GetString("webclient.api.alarmdetails.notfound"), resp.prop.get("entity"));
											break;
			case 5174 : msg = NmsUtil.GetString("webclient.api.rca.addon.notenabled"); 
			        break;
            case 5194 : msg = NmsUtil.GetString("webclient.fault.alarm.nodeviceassoc"); 
			        break;
            case 5195 : msg = NmsUtil.GetString("webclient.fault.testaction.errormsg"); 
			        break;
			case 5252 : msg = NmsUtil.GetString("webclient.alarm.unacknowledge.status.failure");
                                                                                        break;
			case 5253 : msg = NmsUtil.GetString("webclient.fault.alarm.clear.status.failure");
                                                                                        break;
			case 5254 : msg = NmsUtil.GetString("webclient.fault.alarm.delete.status.failure");
                                                                                        break;
			case 5255 : msg = NmsUtil.GetString("webclient.alarm.acknowledge.status.failure");
                                                                                        break;
			
    		default : break;
    	}
    	return resp.getErrorResponse(respCode, msg);
    }
    
    /**
     * To mute web alarms
     */
    public void muteWebAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{
    	    // alarmId is required. Each resolved entity is muted only in WebAlarms rows that also
    	    // match the session's userId, so other users' copies stay unchanged.
    	    String alarmid = request.getParameter("alarmId");
        	String entities = "";
        	//Getting all entities received in the request
    	    entities = fmgr.getEntityForAlarm(alarmid.split(","));
    	    String entityNames[] = entities.split(",");
    	    String userId = (String)request.getSession().getAttribute("userId");
    	    try {
    	    	// All updates share one try. The first failure stops the loop, leaves earlier rows
    	    	// muted, and returns a generic 5000 error.
    	    	for(int i=0;i<entityNames.length;i++) {
    	    		Criteria cr = new Criteria(new Column("WebAlarms", "ENTITY"), entityNames[i], QueryConstants.EQUAL);
    	    		cr = cr.and(new Column("WebAlarms", "USERID"), userId, QueryConstants.EQUAL);
    	    		UpdateQueryImpl muteWebAlarm = new UpdateQueryImpl("WebAlarms");
    	    		muteWebAlarm.setUpdateColumn("MUTE", true);
    	    		muteWebAlarm.setCriteria(cr);
    	    		DataAccess.update(muteWebAlarm);  
    	    	}
    	    	params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.mute.webalarms")));
    	    }catch(Exception ex) {
    	    	 params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
    			 ex.printStackTrace();
            }
    }
    /**
     * To delete web alarms
     */
    public void deleteWebAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Deletes matching WebAlarms rows per entity, limited to the session's userId. A failure
        // stops the loop after any rows already deleted.
        String alarmid = request.getParameter("alarmId");
    	String entities = "";
    	//Getting all entities received in the request
    	entities = fmgr.getEntityForAlarm(alarmid.split(","));
    	String entityNames[] = entities.split(",");
    	String userId = (String)request.getSession().getAttribute("userId");
    	try {
    		for(int i=0;i<entityNames.length;i++) {
    	    Criteria cr = new Criteria(new Column("WebAlarms", "ENTITY"), entityNames[i], QueryConstants.EQUAL);
    	    cr = cr.and(new Column("WebAlarms", "USERID"), userId, QueryConstants.EQUAL);
    	    DataAccess.delete(cr);
    		}
    		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.dismis.webalarm")));	
        }catch(Exception ex) {
    	 params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
		 ex.printStackTrace();
        }
    }

    /**
     * Keeps only entities that contain _Traffic_ and takes the text after the last underscore as
     * the event id.
     */
    private ArrayList<String> getNFAEventIds(String[] entitystr) {
    	ArrayList<String> eventIds = new ArrayList<>();
    	for(String entity : entitystr) {
    		if(isNfaAlarm(entity)) {
    			int index = entity.lastIndexOf("_");
    			// Trimming to contain only the Event id. eg: 1376298406781
    			eventIds.add(entity.substring(index+1));
    		}
    	}
    	return eventIds;
	}

	private boolean isNfaAlarm(String entity) {
		// A plain substring test on the entity name, unlike the string-returning NFA check on
		// AlarmApiUtil used elsewhere.
		return entity.contains("_Traffic_");
	}

    /**
    * Checks whether alarms of the device are suppressed and sends the suppression message
    */
    public void isDeviceInSuppressionState(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    	// deviceName is required; an absent or empty value gives 5003.
    	String deviceName = request.getParameter("deviceName");
    	if(deviceName!=null && !deviceName.equals(""))
    	{
    		boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(deviceName);
    		String message="";
    		if(isAlarmSuppressed)
    		{
    			// The in-memory rule map is keyed by the trimmed device name. A missing or empty
    			// rule leaves the message empty even when suppression is reported.
    			HashMap rulemap = (HashMap)SuppressAlarmDBUtil.suppressAlarmMap.get(deviceName.trim());
    			if(rulemap!=null && !rulemap.isEmpty())
    			{
    				Long endtime = (Long)rulemap.get("ENDTIME");
    				Long starttime = (Long)rulemap.get("STARTTIME");
    				long diff;
    				// An ENDTIME of -1 means the forever message. Since -1 never exceeds the
    				// current time, that message is kept.
    				if(endtime == -1){
    					diff = -1;
    					message = NmsUtil.GetString("webclient.action.suppressalarm.forever");
    				}
    				else{
    					diff = endtime - starttime;
    				}
    				// A future end time always wins and shows the formatted end. A past end with
    				// equal start and end shows the never message. Any other past end leaves the
    				// message empty.
    				if(endtime>System.currentTimeMillis())	  {
    					message = NmsUtil.GetString("webclient.action.suppressalarm.time")+" "+ReportUtil.getInstance().formatDefaultTime(new Date(endtime));
    				}
    				else if(diff == 0)
    				{
    					message = NmsUtil.GetString("webclient.action.suppressalarm.never");
    				}
    			}
    		}

    		params.resp.sendResponse(response, new JSONObject().put("isAlarmSuppressed", isAlarmSuppressed).put("message", message).toString());
    	}
    	else
    	{
    		params.resp.prop.put("params", "deviceName");
    		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    	}
    }

    /**
     * Propagates an alarm or note operation according to the server role. A reporting server
     * stores the details in NFAEEThreadLocal, a collector sends them upstream through
     * CriticalDataSender, and any other role does nothing. On a reporting server, collOpt must be
     * present and numeric.
     */
    public void handleNFAAlarm(HttpServletRequest request, String entity, String type, String userName, int operation,String data_Reg) {
        if(NFAEEUtil.getInstance().isReportingServer()){
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From cs accessing data_Reg :"+entity);
            
            NFAEEThreadLocal.setVal("entity",entity);
            // For batches, ApplyConfTo is alarm when collOpt is -1 and collOpt otherwise. For
            // single alarms it is always collOpt, and -1 is replaced by the collector id stored
            // for the entity.
            if(type!=null && "Multi".equalsIgnoreCase(type)){
                NFAEEThreadLocal.setVal("ApplyConfTo",Integer.parseInt(request.getParameter("collOpt")) == -1 ? "alarm":"collOpt");
                NFAEEThreadLocal.setVal("collOpt",request.getParameter("collOpt")); 
            }else{
                NFAEEThreadLocal.setVal("ApplyConfTo","collOpt");
                NFAEEThreadLocal.setVal("collOpt", Integer.parseInt(request.getParameter("collOpt")) == -1 ? AlarmApiUtil.getInstance().getNfaCollectorID(entity) :request.getParameter("collOpt"));
            }
                NFAEEThreadLocal.setVal("sendConf","true");
                // Operation 40 records the who value as Unacknowledge; every other operation
                // records the user name.
                NFAEEThreadLocal.setVal("who",40== operation?"Unacknowledge":userName);
                NFAEEThreadLocal.setVal("userName",userName);
                 // Operation 38 stamps the current time as modTime; all others reuse the entity's
                 // stored modification time.
                 if(38==operation){
                    NFAEEThreadLocal.setVal("modTime",String.valueOf(System.currentTimeMillis()));
                }else{
                     NFAEEThreadLocal.setVal("modTime",AlarmApiUtil.getInstance().getModTime(entity));
                }
                NFAEEThreadLocal.setVal("operation",operation);
                NFAEEThreadLocal.setVal("NOC_CLIENTADDRESS", "NOC\\"+request.getRemoteAddr());

        } else if(NFAEEUtil.getInstance().isCollectorServer()){
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "From collector accessing data_Reg :"+entity);
            
            // The collector builds one row with the same who and modTime rules, plus its own
            // collector name and the client address. It sends the row under the data_Reg key given
            // by the caller.
            HashMap row  =   new HashMap();
            if(type!=null && "Multi".equalsIgnoreCase(type)){
                row.put("type",type);
            }
            row.put("entity",entity);
            row.put("who",40== operation?"Unacknowledge":userName);
            row.put("userName",userName);
            row.put("operation",operation);
            row.put("alertUpdate","true");
            if(38==operation){
                row.put("modTime",String.valueOf(System.currentTimeMillis()));
            }else{
                 row.put("modTime",AlarmApiUtil.getInstance().getModTime(entity));
            }
            row.put("clientAddress",request.getRemoteAddr());
            row.put("collectorName", NFAEEConstants.collDetails.getCollectorName());
            CriticalDataSender.getInstance().informServer(row, data_Reg,false);
            
        }
        
    }
    
    public void markFalseAlarm(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// pollID is required and must parse as a long for the false-alarm counter update.
    	String pollID = request.getParameter("pollID");
    	if(pollID == null){
    		params.resp.prop.put("params", "pollID"); //No I18n
	        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	        return;
    	}
    	Properties result = AdaptiveThresholdDBUtil.getInstance().increaseFalseAlarmCountForPD(Long.parseLong(pollID));
    	String isAtDisabled = result.getProperty("isAtDisabled"); 
    	String isUpdationSuccess = result.getProperty("isUpdationSuccess"); 
    	// A disabled adaptive threshold takes precedence and is reported as an error even if the
    	// update succeeded. Otherwise the success flag picks between the success and failure
    	// messages.
    	if(isAtDisabled != null && isAtDisabled.equals("true")) {
    		String errorMsg = "webclient.atthreshold.falsealarm.disabled";
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(errorMsg)));
    	}
    	else if (isUpdationSuccess != null && isUpdationSuccess.equals("true")) {
    		String successMsg = "webclient.atthreshold.falsealarm.success";
    		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString(successMsg)));
    	}
    	else {
    		String errorMsg = "webclient.atthreshold.falsealarm.failure";
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(errorMsg)));
    	}
    }
    
    public void fetchMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // This edition gate repeats in every RCA method below. It writes a plain text notice and
        // returns before any parameter is read.
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" fetchMonitors API is not supported in this Edition of OpManager"));
            return;
       }
        // The device list is passed as received. Absent boolean flags parse to false, and a null
        // result writes no body.
        String deviceNames = request.getParameter("deviceNames");
        boolean isInterfaceSelected=Boolean.parseBoolean(request.getParameter("isInterfaceSelected"));
        boolean isUrlsSelected=Boolean.parseBoolean(request.getParameter("isUrlsSelected"));
        List monitorsList=new RCAUtil().fetchMonitors(deviceNames, isInterfaceSelected, isUrlsSelected);
        if(monitorsList != null){
            params.resp.sendResponse(response, util.listToJSON(monitorsList));
        }
    }
    
    public void generateRCAGraph(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" generateRCAGraph API is not supported in this Edition of OpManager"));
            return;
       }
       // The whole request goes to the graph builder, which reads its own parameters; a null
       // result writes no body.
       Map rcaGraph=new RCAUtil().generateRCAGraphForMultiSeries(request);
            if(rcaGraph != null){
                    params.resp.sendResponse(response, util.mapToJSON(rcaGraph));
            }
    }   
    
    public void saveRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" saveRCA API is not supported in this Edition of OpManager"));
            return;
       }
        // The feature-usage record is updated after the response is sent, so a failure there
        // cannot change the reply the client has already received.
        Map reponseMap=new RCAUtil().saveRCA(request.getParameter("rcaData"));
            params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(reponseMap));    
            APIDBUtil.getInstance().updateMETrackFeatureDetails("Root Cause Analysis");
       }
       
    public void getRCAData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" getRCAData API is not supported in this Edition of OpManager"));
            return;
       }
        // Like the graph endpoint, the request is handed over whole, and a null map writes
        // nothing.
        Map rcaData=new RCAUtil().getRCAData(request);
        if(rcaData != null){
                    params.resp.sendResponse(response, util.mapToJSON(rcaData));
            }  
       }   
    
     public void listRCAProfiles(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" listRCAProfiles API is not supported in this Edition of OpManager"));
            return;
       }
        // Profiles are listed for the calling user's id together with the selected customer
        // parameter, as received.
        List rcaDetails = new RCADBUtil().listAllRCA(util.getUserId(), request.getParameter("selCustomerID"));
        params.resp.sendResponse(response, util.listToJSON(rcaDetails));
    }
     
     public void markAsFavoriteRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" markAsFavoriteRCA API is not supported in this Edition of OpManager"));
            return;
       }
        String rcaId=request.getParameter("rcaId");
        // rcaId must be present and non-empty. The favourite mark is recorded against the caller's
        // user id.
        if(rcaId != null && !rcaId.equals("")){
            long userId = APIUtil.getInstance().getUserId();
            Map markedAsFav=new RCADBUtil().markRCAAsFav(Long.parseLong(rcaId), userId);
                    params.resp.sendResponse(response, util.mapToJSON(markedAsFav));
        }
        else{
            params.resp.prop.put("params", "rcaId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }
     
     public void unMarkAsFavoriteRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" unMarkAsFavoriteRCA API is not supported in this Edition of OpManager"));
            return;
       }
        String rcaId=request.getParameter("rcaId");
        // The same rcaId rule as marking; removal is scoped to the caller's user id.
        if(rcaId != null && !rcaId.equals("")){
           long userId = APIUtil.getInstance().getUserId();
            Map unMarkedAsFav=new RCADBUtil().unMarkRCAAsFav(Long.parseLong(rcaId),userId );
                    params.resp.sendResponse(response, util.mapToJSON(unMarkedAsFav));
       }
        else{
            params.resp.prop.put("params", "rcaId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    } 
     
    public void getRCAEditDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" getRCAEditDetails API is not supported in this Edition of OpManager"));
            return;
       }
       String rcaId=request.getParameter("rcaId");
       // rcaId is required and must parse as a long for the edit details lookup.
       if(rcaId != null && !rcaId.equals("")){ 
           Map editDetailsForRCA=new RCAUtil().getEditDetailsForRCA(Long.parseLong(rcaId));
                params.resp.sendResponse(response, util.mapToJSON(editDetailsForRCA));
       }
       else{
            params.resp.prop.put("params", "rcaId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }
    
    public void getMonitorInstances(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" getMonitorInstances API is not supported in this Edition of OpManager"));
            return;
       }
       String policyName=request.getParameter("policyName");
       // Checks policyName, then entityMoName, then timePeriod; the first missing one is reported
       // with 5003. The start and end date and hour values are optional and passed raw.
       if(policyName != null && !policyName.equals("")){ 
       String entityMoName=request.getParameter("entityMoName");
       if(entityMoName != null && !entityMoName.equals("")){
       String timePeriod=request.getParameter("timePeriod");
       if(timePeriod != null && !timePeriod.equals("")){
           String startDate=request.getParameter("startDate");
           String startHour=request.getParameter("startHour");
           String endDate=request.getParameter("endDate");
           String endHour=request.getParameter("endHour");
           List monitorInstances=new RCAUtil().getMonitorInstances(policyName, entityMoName, timePeriod, startDate, startHour, endDate, endHour);
                params.resp.sendResponse(response, util.listToJSON(monitorInstances));
       }
       else{
            params.resp.prop.put("params", "timePeriod");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
       }
       else{
            params.resp.prop.put("params", "entityMoName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
       }
       else{
            params.resp.prop.put("params", "policyName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }
    
    public void getDeviceAncestorAndChildDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" getDeviceAncestorAndChildDetails API is not supported in this Edition of OpManager"));
            return;
       }
        String deviceNames=request.getParameter("deviceNames");
        // The required device list is split on commas before the parent and child lookup; a null
        // result writes no body.
        if(deviceNames != null && !deviceNames.equals("")){
        List parentAndChildDevices=new RCAUtil().getParentAndChildDevices(deviceNames.split(","));
        if(parentAndChildDevices != null){
                    params.resp.sendResponse(response, util.listToJSON(parentAndChildDevices));
        }
        }
        else{
            params.resp.prop.put("params", "deviceNames");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }
    
    public void deleteRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" deleteRCA API is not supported in this Edition of OpManager"));
            return;
       }
         String rcaId=request.getParameter("rcaId");
        // rcaId is required and parsed as a long before deletion. The helper's result map is
        // returned as JSON.
        if(rcaId != null && !rcaId.equals("")){
        Map responseMap=new RCADBUtil().deleteRCA(Long.parseLong(rcaId));
            params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(responseMap)); 
        }
        else{
            params.resp.prop.put("params", "rcaId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
       }
       
    public void copyRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" copyRCA API is not supported in this Edition of OpManager"));
            return;
       }
        String rcaId=request.getParameter("rcaId");
        // rcaId and rcaName are required; the description is passed as received, including null.
        if(rcaId != null && !rcaId.equals("")){
        String rcaName=request.getParameter("rcaName");
        if(rcaName != null && !rcaName.equals("")){
        String rcaDescription=request.getParameter("rcaDescription");
        if(rcaName != null && !rcaName.equals("")){
        Map responseMap=new RCAUtil().copyExistingRCA(Long.parseLong(rcaId), rcaName, rcaDescription);
            params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(responseMap)); 
        }
        else{
            params.resp.prop.put("params", "rcaDescription");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
        }
        else{
            params.resp.prop.put("params", "rcaName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
        }
        else{
            params.resp.prop.put("params", "rcaId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        }
    }
    
    public void getEventsForRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" getEventsForRCA API is not supported in this Edition of OpManager"));
            return;
       }
        // The raw rcaData string is given to the event lookup without checks, and the resulting
        // map is returned.
        String rcaData=request.getParameter("rcaData");
        Map rcaEvents=new RCAUtil().getRCAEvents(rcaData);
        params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(rcaEvents)); 
    }
    
    public void getGroupAssociatedRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" getGroupAssociatedRCA API is not supported in this Edition of OpManager"));
            return;
       }
         String groupId=request.getParameter("groupId");
         // groupId must be present and numeric, since it is parsed directly.
         RCADBUtil dbUtil=new RCADBUtil();
        List groupAssociatedRCA=dbUtil.getGroupAssociatedRCA(Long.parseLong(groupId));
        params.resp.sendResponse(response,APIUtil.getInstance().listToJSON(groupAssociatedRCA)); 
    }
    
    public void getRCADetailsForEvent(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" getRCADetailsForEvent API is not supported in this Edition of OpManager"));
            return;
       }
        String entity=request.getParameter("entity");
        Map responseMap=new HashMap();
        RCAUtil util=new RCAUtil();
        // The response always carries Message, either Qualified or Not Qualified.
        // associatedRCADetails is added only for a qualified alarm that already has an RCA linked
        // to it.
        boolean isQualified=util.checkIfAlarmIsQualifiedForRCA(entity);
        if(isQualified){
            RCADBUtil dbUtil=new RCADBUtil();
            Map associatedRCADetails=dbUtil.getAlarmAssociatedRCA(entity);
            if(associatedRCADetails == null){
               responseMap.put("Message", "Qualified");
            }
            else{
               responseMap.put("Message", "Qualified");
               responseMap.put("associatedRCADetails", associatedRCADetails);
            }
        }
        else{
            responseMap.put("Message", "Not Qualified");
        }
        params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(responseMap)); 
    }
    
     public void exportRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" exportRCA API is not supported in this Edition of OpManager"));
            return;
       }
         // The response object is handed to the export helper; this method writes nothing itself.
         RCAUtil util = new RCAUtil();
         util.exportRCA(request.getParameter("rcaData"),response);
      }
     
    public void addRCANotes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" addRCANotes API is not supported in this Edition of OpManager"));
            return;
       }
        RCANotesUtil util=new RCANotesUtil();
        // An absent isEdit parses to false. rcaId must be numeric, while notesId is passed as a
        // string and may be null.
        boolean isEdit=Boolean.parseBoolean(request.getParameter("isEdit"));
        Map responseMap=util.addOrUpdateRCANotes(Long.parseLong(request.getParameter("rcaId")), request.getParameter("notes"),request.getParameter("notesId"),isEdit);
        params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(responseMap));
    }
    
     public void deleteRCANotes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" deleteRCANotes API is not supported in this Edition of OpManager"));
            return;
       }
        RCADBUtil util=new RCADBUtil();
        // Both notesId and rcaId must parse as longs.
        Map responseMap=util.deleteRCANotes(Long.parseLong(request.getParameter("notesId")),Long.parseLong(request.getParameter("rcaId")));
        params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(responseMap));
    }
     
     public void getRCANotes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" getRCANotes API is not supported in this Edition of OpManager"));
            return;
       }
        RCADBUtil util=new RCADBUtil();
        // rcaId must parse as a long; the notes list is returned as a JSON array.
        List rcaNotes=util.getNotes(Long.parseLong(request.getParameter("rcaId")));
        params.resp.sendResponse(response,APIUtil.getInstance().listToJSON(rcaNotes));
    }
    
    public void changeRCAStatus(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" changeRCAStatus API is not supported in this Edition of OpManager"));
            return;
       }
        RCADBUtil util=new RCADBUtil();
        // The status text is passed through unchecked to the status change, keyed by the numeric
        // rcaId.
        Map responseMap=util.changeRCAStatus(Long.parseLong(request.getParameter("rcaId")),request.getParameter("status"));
        params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(responseMap));
    }
     
     public void addGraphAnnotationFromRCA(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" addGraphAnnotationFromRCA API is not supported in this Edition of OpManager"));
            return;
       }
        boolean isEdit=Boolean.parseBoolean(request.getParameter("isEdit"));
        RCANotesUtil util=new RCANotesUtil();
        String notesId=request.getParameter("notesId");
        // An absent notesId becomes -1. collectedTime must parse as a long and collectedValue as a
        // double, or the method throws before the helper runs.
        long updateNotesId=-1;
        if(notesId!=null){
         updateNotesId=Long.parseLong(notesId);
        }
        Map responseMap=util.addOrUpdateMonitorAnnotation(request.getParameter("graphData"),request.getParameter("notes"),Long.parseLong(request.getParameter("collectedTime")),Double.parseDouble(request.getParameter("collectedValue")),isEdit,updateNotesId);
        params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(responseMap));
    }
     
      public void deleteGraphAnnotation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" deleteGraphAnnotation API is not supported in this Edition of OpManager"));
            return;
       }
        String notesId=request.getParameter("notesId");
        RCANotesUtil util=new RCANotesUtil();
        // notesId must parse as a long; monitorType is passed as received.
        Map responseMap=util.deleteGraphAnnotation(Long.parseLong(notesId),request.getParameter("monitorType"));
        params.resp.sendResponse(response,APIUtil.getInstance().mapToJSON(responseMap));
    }
      
      public void getRCAProperties(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isFreeEdition) {
            params.resp.sendResponse(response,(" getRCAProperties API is not supported in this Edition of OpManager"));
            return;
       }
        // The RCA properties map is returned as JSON with no parameters read.
        params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(new RCAUtil().getRCAProperties()));
      }
}
