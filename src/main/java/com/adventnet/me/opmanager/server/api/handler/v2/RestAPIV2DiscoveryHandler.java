/*
 * Serves the V2 REST endpoints for network discovery: it creates and edits discovery profiles,
 * moves devices found by shallow discovery between the unapproved, ignored and approved states,
 * and reads schedules, reports and Active Directory details. The profile endpoints share one path.
 * getDiscoveryProps copies the multipart request parameters into a Properties object and validates
 * them. It also attaches a schedule map from getScheduleMap and, for CSV or single-device
 * discovery, rewrites rangeDetails through getDevices or getSingleDeviceIP. ScheduleDiscoveryUtil
 * then stores the profile and an audit entry is written. Each public method writes its own reply
 * through params.resp, so a caller that gets false from a helper must stop without writing again.
 */
package com.adventnet.me.opmanager.server.api.handler.v2;

import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.RestAPIDiscoveryHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.util.ADComputer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the parent's add and edit of discovery profiles and adds endpoints for
 * device-discovery profiles, shallow-discovery device lists, schedules, reports and Active
 * Directory checks; getResponseData and util are used here but not declared in this class.
 */
public class RestAPIV2DiscoveryHandler extends RestAPIDiscoveryHandler {
	@Override
	public boolean addDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Properties reqProps = new Properties();
		boolean proceed = getDiscoveryProps(params, request, response, reqProps);
        if (!proceed) {
            return false;
        }

        // reqProps now holds every request parameter plus clientAddress and userName, and possibly
        // schedMap or a rewritten rangeDetails, all added by getDiscoveryProps.
        ScheduleDiscoveryUtil.getInstance().addProfile(reqProps);

        JSONObject json = new JSONObject();
        json.put("message", NmsUtil.GetString("webclient.discovery.addprofile.success"));

        // The add and edit methods in this class all build the audit record the same way: an
        // operation id taken from auditOperations and turned into a string, the current time in
        // milliseconds, MOID -1, a description that starts with the profile name, and LEVEL 3.
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION", reqProps.get("profileName") + " " + NmsUtil.GetString("webclient.discoveryprofile.add.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);

        params.resp.sendResponse(response, json.toString());
        // The profile count is read after the reply has been sent, so a failure here can no longer
        // change the client's result. getProfiles is called with null and only its size is used.
        int discProfilesCount = ScheduleDiscoveryUtil.getInstance().getProfiles(null).size();
        if (discProfilesCount > 0) {
            MessageProvider.getInstance().hideMessageForAction("ADD_DISCOVERY_PROFILE_ACTION");
        }
        return true;
        
	}
	
	@Override
	public void editDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Follows the same flow as addDiscoveryProfile. The difference is that a profileId must be
        // among the request parameters, because editProfile is given no other way to find the
        // profile.
        Properties reqProps = new Properties();
        boolean proceed = getDiscoveryProps(params, request, response, reqProps);
        if (!proceed) {
            return;
        }
        // The profileId comes from the multipart parameters that getDiscoveryProps copied, not
        // from the query string. When it is absent, the name "profileId" goes into resp.prop under
        // "params" before code 5003 is sent.
        if ((String) reqProps.get("profileId") == null) {
            params.resp.prop.put("params", "profileId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        ScheduleDiscoveryUtil.getInstance().editProfile(reqProps);

        JSONObject json = new JSONObject();
        json.put("message", NmsUtil.GetString("webclient.discovery.editprofile.success"));

        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        // The edit audit reuses the same operation key as add; only the description text differs.
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION", reqProps.get("profileName") + " " + NmsUtil.GetString("webclient.discoveryprofile.edit.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, json.toString());
    }
	
	public void validateDiscoveryCSVFields(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Reads only the header row of an uploaded CSV and returns a JSON map from column position
		// to header text, so a client can choose the ipIndex, displayIndex and typeIndex values
		// that getDevices reads. For example, the header "IP,Name,Type" gives
		// {0:"IP",1:"Name",2:"Type"}. Any exception is only printed, so no reply is written in
		// that case.
		try {
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			// The capacity of 3 is only a starting size; a header with more columns still gets
			// every entry.
			Map detailsMap = new HashMap(3);
			if (isMultipart) {
				SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
				BufferedReader buff = null;
				ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
				// The CSV is expected in the multipart field named "file"; a request without it
				// reaches the reader with a null stream.
				UploadedFileItem uploadedFileItem  = wrapper.getMultipartParameter("file");
				InputStream is = null;
				File f = null;
				if (uploadedFileItem != null) {
					String uploadedFileName = uploadedFileItem.getFileName();
					String fileExt = FilenameUtils.getExtension(uploadedFileName);
					// The extension check ignores case, so "hosts.CSV" is accepted and "hosts.txt"
					// is rejected before the file is opened.
					if (!fileExt.equalsIgnoreCase("csv")) {
						params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
						return;
					} else {
						f = uploadedFileItem.getUploadedFile();
						is = new FileInputStream(f);
						if (is == null) {
							params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileerror")));
							return;
						}
					}
				}
				String sessionLanguage = (String) request.getSession().getAttribute("language");
				// Shift_JIS is used when either the server language or the session language is
				// "ja", otherwise UTF-8. getDevices uses a narrower rule, so the same file can be
				// decoded differently by the two methods.
				if ("ja".equalsIgnoreCase(NmsUtil.language) || "ja".equalsIgnoreCase(sessionLanguage)) {
					buff = new BufferedReader(new InputStreamReader(is, Charset.forName("Shift_JIS")));
				} else {
					buff = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
				}
				String line = "";
				line = buff.readLine();
				if (line != null) {
					// The split is a plain comma split with no quote handling. String.split also
					// drops trailing empty strings, so a header of only commas such as ",," yields
					// an empty array and takes the invalid-file branch below.
					String[] csvArry = line.split(",");
					int count = 0;
					if (csvArry.length == 0) {
						params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileinvalid")));
						return;
					}
					for (String header : csvArry) {
						// Keys are the Integer positions 0, 1, 2 and so on, in the order the
						// columns appear.
						detailsMap.put(count++, header);
					}
				} else {
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileinvalid")));
					return;
				}
				params.resp.sendResponse(response, APIUtil.getInstance().mapToJSON(detailsMap));
			} else {
				// A request that is not multipart cannot carry the file, so it gets the
				// invalid-file error straight away.
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileinvalid")));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public  void addDeviceDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
		Properties reqProps = new Properties();
		if (!DiscoverySettingsApi.getHandle().checkLicenseCnt()) {
			// The reply carries code 5274 and the resultMsg text that getLicenseExceedErrorMsg
			// supplies.
			Properties resultProp = DiscoverySettingsApi.getHandle().getLicenseExceedErrorMsg();			
			params.resp.sendResponse(response,params.resp.getErrorResponse(5274, resultProp.getProperty("resultMsg")));
			return;
		}
			
		boolean proceed = getDiscoveryProps(params, request, response, reqProps);
		if (!proceed) {
			return;
		}
		String profileName = reqProps.getProperty("profileName");
		if (ScheduleDiscoveryUtil.getInstance().doesProfileExist(profileName)) {
			// The name is inserted into the webclient.map.exists text through MessageFormat, so
			// the reply tells which profile name collides.
			params.resp.sendResponse(params.response,params.resp.getErrorResponse(5000, (MessageFormat.format(NmsUtil.GetString("webclient.map.exists"), profileName))));
			return;
		}
		String credentialNames = reqProps.getProperty("credentialNames");
		// An absent or empty credentialNames skips the existence check. Otherwise the whole string
		// is passed unsplit to doesCredentialExist.
		if(credentialNames!=null && !credentialNames.equals("") && !ScheduleDiscoveryUtil.getInstance().doesCredentialExist((String) reqProps.get("credentialNames"))){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, "Credential does not exist"));
			return;
		}
		// This overwrites whatever shallowDiscovery value the client sent. getDiscoveryProps has
		// already used the client's own value to choose which parameters were required.
		reqProps.setProperty("shallowDiscovery", "true");
		Properties userProps = (Properties) APIThreadLocal.get();
		// APIThreadLocal holds the caller's Properties for this thread. String.valueOf turns an
		// absent isClientRequest into "null", which is not "false", so only an explicit "false"
		// outside the MSP edition turns shallow discovery and executeNow off.
		if(!NmsUtil.isMSPEdition && String.valueOf(userProps.get("isClientRequest")).equals("false")){
		    reqProps.setProperty("shallowDiscovery", "false");
		    reqProps.setProperty("executeNow","false");            
		}
		reqProps.setProperty("interfaceDiscovery", "false");
		if (!NmsUtil.isMSPEdition) {
			// Outside the MSP edition the PNS_SESSION_ID session attribute is stored with the
			// profile; the call needs that attribute to be set on the session.
			reqProps.setProperty("sessionId", request.getSession().getAttribute("PNS_SESSION_ID").toString());
		}
		Long responseCode = ScheduleDiscoveryUtil.getInstance().addProfile(reqProps);
		// 3 means the discovery count limit is exceeded
		if (responseCode == 3L) {
			// The same number 3 is passed as the argument of the localized exceed message.
			String message = MessageFormat.format(NmsUtil.GetString("webclient.api.discovery.exceed.error"), 3);
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000,message));
			return;
		} 

		JSONObject json = new JSONObject();
		json.put("message", NmsUtil.GetString("webclient.discovery.addprofile.success"));
		// discoveryId is read from reqProps after addProfile, so it shows whatever profileId
		// reqProps holds at that point.
		json.put("discoveryId", reqProps.getProperty("profileId"));

		Properties auditProps = new Properties();
		Map auditOperations = OpManagerServerUtil.auditOperations;
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", -1);
		auditProps.put("DESCRIPTION", reqProps.get("profileName") + " " + NmsUtil.GetString("webclient.discoveryprofile.add.success"));
		auditProps.put("LEVEL", 3);
		AuditUtil.getInstance().auditEntry(auditProps);

		params.resp.sendResponse(response, json.toString());
		int discProfilesCount = ScheduleDiscoveryUtil.getInstance().getProfiles(null).size();
		if (discProfilesCount > 0) {
			MessageProvider.getInstance().hideMessageForAction("ADD_DISCOVERY_PROFILE_ACTION");
		}
        
	}
	
	public void editDeviceDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	    Properties reqProps = new Properties();
	    if (!DiscoverySettingsApi.getHandle().checkLicenseCnt()) {
	        Properties resultProp = DiscoverySettingsApi.getHandle().getLicenseExceedErrorMsg();			
	        params.resp.sendResponse(response,params.resp.getErrorResponse(5274, resultProp.getProperty("resultMsg")));
	        return;
	    }
	        
	    boolean proceed = getDiscoveryProps(params, request, response, reqProps);
	    if (!proceed) {
	        return;
	    }
	    if ((String) reqProps.get("profileId") == null) {
	        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	        return;
	    }
	    // Long.valueOf throws NumberFormatException on a non-numeric profileId, and the exception
	    // leaves the method without a reply written here.
	    if (!ScheduleDiscoveryUtil.getInstance().doesProfileIDExist(Long.valueOf((String) reqProps.get("profileId")))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, "Profile Id does not exist"));
            return;
        }
	    // Here credentialNames is read with get and a String cast; an empty value skips the check
	    // as in the add path.
	    String credentialNames = (String) reqProps.get("credentialNames");
	    if(credentialNames!=null && !credentialNames.equals("") && !ScheduleDiscoveryUtil.getInstance().doesCredentialExist(credentialNames)){
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, "Credential does not exist"));
            return;
        }
	    reqProps.setProperty("shallowDiscovery", "true");
	    reqProps.setProperty("interfaceDiscovery", "false");
	    if (!NmsUtil.isMSPEdition) {
	        reqProps.setProperty("sessionId", request.getSession().getAttribute("PNS_SESSION_ID").toString());
	    }
	    Long responseCode = ScheduleDiscoveryUtil.getInstance().editProfile(reqProps);
	    // 3 means the discovery count limit is exceeded
	    if (responseCode == 3L) {
	        String message = MessageFormat.format(NmsUtil.GetString("webclient.api.discovery.exceed.error"), 3);
	        params.resp.sendResponse(response, params.resp.getErrorResponse(5000,message));
	        return;
	    }

	    JSONObject json = new JSONObject();
	    json.put("message", NmsUtil.GetString("webclient.discovery.editprofile.success"));
	    // discoveryId echoes the profileId the client supplied.
	    json.put("discoveryId", reqProps.get("profileId"));               

	    Properties auditProps = new Properties();
	    Map auditOperations = OpManagerServerUtil.auditOperations;
	    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
	    auditProps.put("TIME", System.currentTimeMillis() + "");
	    auditProps.put("MOID", -1);
	    auditProps.put("DESCRIPTION", reqProps.get("profileName") + " " + NmsUtil.GetString("webclient.discoveryprofile.edit.success"));
	    auditProps.put("LEVEL", 3);
	    AuditUtil.getInstance().auditEntry(auditProps);

	    params.resp.sendResponse(response, json.toString());
	}
	
	public void moveToIgnoredDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	    String profileID = request.getParameter("profileId");
	    String deviceList = request.getParameter("deviceList");
	    String isShallow = request.getParameter("isShallow");
	    if(deviceList != null  && !deviceList.isEmpty()){
	        String[] deviceArray = deviceList.split(",");
	        // Arrays.asList returns a fixed-size list whose remove throws
	        // UnsupportedOperationException, so the filtering works on a LinkedList copy.
	        List<String> devicesList=new LinkedList<>(Arrays.asList(deviceArray)); 
	        if(!Boolean.parseBoolean(isShallow)){
	            int length = deviceArray.length;
	            List<String> existUnApprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
	            for(int i=0;i<length;i++){
	                if(!existUnApprovedDevices.contains(deviceArray[i])){
	                    // remove(Object) drops one occurrence per call, but the loop visits every
	                    // array entry, so a repeated unknown entry such as "x,x" is removed once
	                    // for each occurrence.
	                    devicesList.remove(deviceArray[i]);
	                }
	            }
	            if(devicesList.isEmpty()){
	                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.logicalgroup.device.notfound")));
	                return;
	            }
	        }

	        // profileId is optional here; a null is passed on as a null Long, while a non-numeric
	        // value throws from parseLong.
	        Long pID = profileID != null ? Long.valueOf(Long.parseLong(profileID)) : null;
	        // Display names are fetched from the DiscoveryUnapprovedDevices table before the move
	        // call, and the network discovery reports are updated with them only when the move
	        // reports success.
	        List<String> deviceDisplayNameList = ShallowDiscoveryUtil.getInstance().getDevicesDisplayName("DiscoveryUnapprovedDevices", devicesList);
	        boolean moved = ShallowDiscoveryUtil.getInstance().moveToIgnoredDevices(devicesList, pID);           
	        if (moved) {
	            ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("IGNORED", deviceDisplayNameList);
	            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.discovery.ignored.shallow.success")));
	        } else {
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.discovery.ignored.error")));
	        }
	    } else {
	        params.resp.prop.put("params", "deviceList");
	        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    }	    
	}
	
	public void removeFromIgnoredDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	    String deviceList = request.getParameter("deviceList");
	    if(deviceList != null && !deviceList.isEmpty()){
	        String[] deviceArray = deviceList.split(",");
	        // This fixed-size view is never modified, so Arrays.asList is enough here.
	        List<String> devicesList=Arrays.asList(deviceArray);

	        List<String> removeApproveDeviceList = new LinkedList<>(Arrays.asList(deviceArray));	       

	        int length = deviceArray.length;
	        List<String> existignoredDevices = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
	        for(int i=0;i<length;i++){
	            if(!existignoredDevices.contains(deviceArray[i])){
	                removeApproveDeviceList.remove(deviceArray[i]);
	            }
	        }
	        if(removeApproveDeviceList.isEmpty()){
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.logicalgroup.device.notfound")));
	            return;
	        }
	        boolean moved = ShallowDiscoveryUtil.getInstance().removeFromIgnoredDevices(devicesList);
	        if(moved){
	            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.discovery.remignore.success")));
	        } else {	                       
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.discovery.remignore.error")));
	        }
	    } else {
	        params.resp.prop.put("params", "deviceList");
	        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    }
	}
	
	public void approveDevicesToDiscover (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // Approves devices for full discovery. When isShallow is not true, two filters run.
	    // removeApproveDeviceList keeps the entries that are currently unapproved and is used for
	    // display names, and approveDeviceList drops entries already present as managed IPs or DNS
	    // names. For example, "a,b" with both unapproved and b already managed gives display names
	    // for a and b and approves only a.
	    String deviceList=request.getParameter("deviceList");
	    String profileId=request.getParameter("profileId");
	    String isShallow = request.getParameter("isShallow");
	    if(deviceList != null && !deviceList.isEmpty()){
	        String[] deviceArray = deviceList.split(",");
	        List<String> approveDeviceList=new LinkedList<>(Arrays.asList(deviceArray));  

	        List<String> removeApproveDeviceList = new LinkedList<>(Arrays.asList(deviceArray));  

	        if(!Boolean.parseBoolean(isShallow)){
	            int length = deviceArray.length;
	            List<String> existUnApprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
	            List<String> existDevices = DiscoveryUtil.getInstance().getExistingDeviceIPDNSList();
	            for(int i=0;i<length;i++){
	                if(!existUnApprovedDevices.contains(deviceArray[i])){
	                    removeApproveDeviceList.remove(deviceArray[i]);
	                }
	            }
	            // The first check fails when no requested entry is unapproved; the second fails
	            // when every requested entry is already a managed device. Each gets its own
	            // message.
	            if(removeApproveDeviceList.isEmpty()){
	                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.logicalgroup.device.notfound")));
	                return;
	            }
	            for(int i=0;i<length;i++){
	                if(existDevices.contains(deviceArray[i])){
	                    approveDeviceList.remove(deviceArray[i]);
	                }
	            }	   
	            if(approveDeviceList.isEmpty()){
	                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.adddevice.alreadyexist")));
	                return;
	            }
	        }
	        Long pID = profileId != null ? Long.valueOf(Long.parseLong(profileId)) : null;
	        List<String> deviceDisplayNameList = ShallowDiscoveryUtil.getInstance().getDevicesDisplayName("DiscoveryUnapprovedDevices", removeApproveDeviceList);
	        // The shared static ruleSets field is refreshed from LogicalGroupUtil right before
	        // approval, so the approval call runs after the latest rule sets have been loaded.
	        DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
	        boolean moved = ShallowDiscoveryUtil.getInstance().approveDevicesToDiscover(approveDeviceList,pID);
	        if(moved){
	            // The network discovery reports are updated only for non-shallow approvals, the
	            // only case where the display name list came from filtered input.
	            if(!Boolean.parseBoolean(isShallow)){
	                ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("APPROVED", deviceDisplayNameList);
	            }
	            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.discovery.approve.success")));
	        } else {
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.discovery.approve.error")));
	        }
	    } else {
	        params.resp.prop.put("params", "deviceList");
	        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    }
	} 
	
	public void stopDeviceDiscovery (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // Requires a non-empty numeric profileId. The success reply is sent once
	    // stopDeviceDiscovery returns, and any exception from it propagates to the caller.
	    String profileId=request.getParameter("profileId");	    
	    if(profileId != null && !profileId.isEmpty()){
	        Long pID = profileId != null ? Long.valueOf(Long.parseLong(profileId)) : null;
	        ShallowDiscoveryUtil.getInstance().stopDeviceDiscovery(pID);
	        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.discovery.finish.success")));	        
	    } else {
	        params.resp.prop.put("params", "profileId");
	        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    }	      
	}

	public void moveToUnApprovedDevices (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // Restricted to admin users, with code 5050 for others. Both deviceList and profileId are
	    // required, and the list is passed on without being checked against the current device
	    // lists.
	    if (!UserUtil.getInstance().isAdminUser()) {
	        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
	        return;
	    }
	    String deviceList=request.getParameter("deviceList");
	    String profileId=request.getParameter("profileId");   
	    if(deviceList != null && !deviceList.isEmpty()){
	        if(profileId != null && !profileId.isEmpty()){
	            String[] deviceArray = deviceList.split(",");
	            List<String> devicesList=Arrays.asList(deviceArray);
	            Long pID = profileId != null ? Long.valueOf(Long.parseLong(profileId)) : null;
	            boolean moved = ShallowDiscoveryUtil.getInstance().moveToUnApprovedDevices(devicesList,pID);
	            if(moved){
	                // The success and error texts reuse the approve message keys.
	                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.discovery.approve.success")));
	            } else {
	                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.discovery.approve.error")));
	            }
	        } else {
	            params.resp.prop.put("params", "profileId");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	        }
	    } else {
	        params.resp.prop.put("params", "deviceList");
	        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    }	    
	}	

	public void getShallowDiscoveredDevices (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // profileId must be numeric; searchText is optional and passed through as given, including
	    // null.
	    String profileId=request.getParameter("profileId");
	    if(profileId != null && !profileId.isEmpty()){
	        String searchText = request.getParameter("searchText");
	        List deviceList = ShallowDiscoveryUtil.getInstance().getShallowDiscoveredDevicesList(Long.parseLong(profileId),searchText);

	        params.resp.sendResponse(response, util.listToJSON(deviceList));
	    } else {
	        params.resp.prop.put("params", "profileId");
	        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    }	        
	}
	
	public void verifyADDomainDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // Passes the four request values unchecked to ADComputer.validateDomainCredentials. The
	    // result map's "KEY" entry decides success only when it equals "SUCCESS". formatADMessage
	    // builds the reply text in both cases.
	    String domainName=request.getParameter("domainName");
	    String domainControllerName=request.getParameter("domainControllerName");
	    String userName=request.getParameter("userName");
	    String pswd=request.getParameter("password");

	    HashMap resultMap = new ADComputer().validateDomainCredentials(domainName, domainControllerName, userName,pswd);
	    String message = DiscoveryUtil.getInstance().formatADMessage(resultMap);
	    if ("SUCCESS".equals(resultMap.get("KEY"))) {
	        params.resp.sendResponse(response,  params.resp.generateResponse(message));
	    } else {
	        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, message));
	    }
	}
	
	public void getDiscoveryIgnoredDevices (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // Returns every ignored device with its details as a JSON array; it takes no request
	    // parameters.
	    List<Map<String, Object>> ignoredDevices = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevicesDetails();
	    params.resp.sendResponse(response, util.listToJSON(ignoredDevices));
	}

	public void getDiscoveryUnApprovedDevices (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // Returns every unapproved device with its details as a JSON array, in the same shape as
	    // the ignored-device endpoint.
	    List<Map<String, Object>> ignoredDevices = ShallowDiscoveryUtil.getInstance().getAllUnApprovedDevicesDetails();
	    params.resp.sendResponse(response, util.listToJSON(ignoredDevices));
	}
	
	public void getNetworkDiscoveryReports (APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
	    // A fresh filter map is filled only with the parameters the request actually contains,
	    // then passed to ScheduleDiscoveryUtil.
	    Map filters = new HashMap();
	    setNetworkReportsParams(request, filters);

	    Map discoveryReportsList = ScheduleDiscoveryUtil.getInstance().getNetworkDiscoveryReports(filters);
	    params.resp.sendResponse(response, util.mapToJSON(discoveryReportsList));
	}

	private void setNetworkReportsParams(HttpServletRequest request, Map filters) {
	    // Copies only the report parameters that are present, keeping page and rows as strings.
	    // From "filters" only the first value is parsed, and only its "rules" array is kept. For
	    // example, {"rules":[{...}]} stores that array, while text that is not JSON is printed and
	    // stores an empty array, because the parameter was present.
	    String sortByType = request.getParameter("sortByType");
	    String profileId = request.getParameter("profileId");
	    String sortByColumn = request.getParameter("sortByColumn");
	    String page = request.getParameter("page");
	    String rows = request.getParameter("rows");

	    JSONArray rulesList = new JSONArray();
	    String[] reqParamsVal = request.getParameterValues("filters");
	    if (reqParamsVal != null) {
	        try {
	            JSONObject obj = new JSONObject(reqParamsVal[0]);
	            rulesList = obj.getJSONArray("rules");
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }
	    if (reqParamsVal != null) {
	        filters.put("rulesList", rulesList);
	    }
	    if (sortByType != null) {
	        filters.put("sortByType", sortByType);
	    }

	    if (sortByColumn != null) {
	        filters.put("sortByColumn", sortByColumn);
	    }

	    if (page != null) {
	        filters.put("page", page);
	    }

	    if (rows != null) {
	        filters.put("rows", rows);
	    }
	    if(profileId!=null){
	        filters.put("profileId", profileId);
	    }
	}
	
	public void addDiscoverySchedule(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	    String profileId = request.getParameter("profileID");
	    // Note the parameter spelling profileID here, while the other handlers read profileId. At
	    // least one of profileID and profileName must be non-empty.
	    String profileName = request.getParameter("profileName");
	    if ((profileId == null || profileId.isEmpty()) && (profileName == null || profileName.isEmpty())) {
	        // Both puts use the key "params", so the second replaces the first and the reply names
	        // profileName.
	        params.resp.prop.put("params", "profileId");
	        params.resp.prop.put("params", "profileName");
	        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	        return;
	    }
	    if (profileId != null) {
	        // A profileID that is empty but not null still reaches Long.valueOf, which throws
	        // NumberFormatException out of the method.
	        if (!ScheduleDiscoveryUtil.getInstance().doesProfileIDExist(Long.valueOf(profileId))) {
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, "Profile Id does not exist"));
	            return;
	        }
	    } 
	    // A given profileName must exist. A request with only profileID skips this check.
	    if (profileName != null && !profileName.isEmpty() && !ScheduleDiscoveryUtil.getInstance().doesProfileExist(profileName)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, "Profile Name does not exist"));
            return;
        }
	    
	            
	    // The schedule fields themselves are read from the raw request inside
	    // addDiscoveryProfileSchedule; this method only checks that the profile exists.
	    boolean success = ScheduleDiscoveryUtil.getInstance().addDiscoveryProfileSchedule(params,request, response);
	    if (success) {
	        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.discovery.schedule.success")));
	    } else {
	        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.discovery.schedule.error")));
	    }
	}
	
	public void getDiscoverySchedule(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
        
        if (!UserUtil.getInstance().isAdminUser()) {
            
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
	    String profileId = request.getParameter("profileID");
        String profileName = request.getParameter("profileName");
        if ((profileId == null || profileId.isEmpty()) && (profileName == null || profileName.isEmpty())) {
            params.resp.prop.put("params", "profileId");
            params.resp.prop.put("params", "profileName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        Object profileID = request.getParameter("profileID");        
        if(profileID==null){
            // profileID is held as an Object because it is either the raw request string or
            // whatever getProfileID returns for the name.
            profileID = ScheduleDiscoveryUtil.getInstance().getProfileID(profileName);
        }
        params.resp.sendResponse(response, util.mapToJSON(ScheduleDiscoveryUtil.getInstance().getDiscoveryProfileSchedule(profileID)));
    }
	
	private boolean getDiscoveryProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response,
	        Properties reqProps) throws Exception {
	    if (!ServletFileUpload.isMultipartContent(request)) {
	        JSONObject json = new JSONObject();
	        // A request that is not multipart gets a plain message JSON rather than an error
	        // response, and false.
	        json.put("message", NmsUtil.GetString("webclient.discovery.multipart.error"));
	        params.resp.sendResponse(response, json.toString());
	        return false;
	    }

	    SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
	    Enumeration<String> paramsList = securityRequest.getParameterNames();

	    while (paramsList.hasMoreElements()) {
	        String paramName = paramsList.nextElement();
	        // Properties is a Hashtable and rejects null values, so only parameters with a value
	        // are copied.
	        if (securityRequest.getParameter(paramName) != null) {
	            reqProps.put(paramName, securityRequest.getParameter(paramName));
	        }
	    }
	    String shallowDiscovery = request.getParameter("shallowDiscovery");
	    // A shallowDiscovery value of "true", in any case, swaps in the shorter shallow parameter
	    // list for the required check below.
	    String[] discParams = ScheduleDiscoveryUtil.getInstance().getDiscoveryParameters();
	    if(shallowDiscovery != null && shallowDiscovery.equalsIgnoreCase("true")){
	        discParams = ScheduleDiscoveryUtil.getInstance().getShallowDiscoveryParameters();
	    }    

	    String rangeDetails = request.getParameter("rangeDetails");
	    String discoveryType = request.getParameter("discoveryType");

	    // Only iprange and CIDR discovery types get IP checking. An ipVersion of exactly "6"
	    // selects IPv6 and anything else IPv4. isIpv6 is stored as a Boolean object, so it must be
	    // read with get, because getProperty returns null for non-String values.
	    if("iprange".equalsIgnoreCase(discoveryType) || "CIDR".equalsIgnoreCase(discoveryType)){
	        String version = request.getParameter("ipVersion");
	        boolean isIpv6 = "6".equals(version);
	        reqProps.put("isIpv6", isIpv6);
	        if(!checkIPFormat(rangeDetails,isIpv6,discoveryType)){
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, "Invalid IP"));
	            return false;
	        }
	    }    

	    String existingDevices = request.getParameter("existingDevices");
	    // existingDevices must be exactly "true". With type "bv", any member name that appears
	    // among the central user business views in the probe stops the request.
	    if("true".equals(existingDevices)){ 
	        String type = request.getParameter("type");
	        String members = request.getParameter("members");
	        if("bv".equalsIgnoreCase(type) && members != null){
	            String bvArr[] = members.split(",");
	            HashMap<Long, String> centralBVs = BusinessViewUtil.getInstance().getCentralUserBVsInProbe();
	            for (String bvMOName : bvArr) {
	                if(centralBVs.containsValue(bvMOName)){
	                    return false;
	                }
	            }
	        }    
	    }

	    // Each required name must be a key in reqProps. Because only non-null values were copied,
	    // a parameter sent without a value counts as absent and gets code 5003 with its name.
	    for (String paramName : discParams) {
	        List tempList = new ArrayList(reqProps.keySet());
	        if (!tempList.contains(paramName)) {
	            params.resp.prop.put("params", paramName);
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return false;
	        }
	        String value = (String) reqProps.get(paramName);
	        if (value == null) {
	            params.resp.prop.put("params", paramName);
	            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
	            return false;
	        }
	    }
	    String clientAddress = request.getRemoteHost();
	    // The user name comes from looking up the request's apiKey parameter, and the remote host
	    // is stored as clientAddress for the profile.
	    String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");

	    reqProps.put("clientAddress", clientAddress);
	    reqProps.put("userName", userName);
	    // The key is spelled sheduleDiscovery. A schedule is built only outside the OPM standard
	    // edition and only when this value is "true" in any case.
	    String sheduleDiscovery = (String) reqProps.get("sheduleDiscovery");
	    if (!NmsUtil.isOPMStandardEdition && sheduleDiscovery != null && sheduleDiscovery.equalsIgnoreCase("true")) {

	        Map schedMap = new HashMap();
	        boolean proceed = getScheduleMap(params, response, reqProps, schedMap);
	        if (!proceed) {
	            return false;
	        }
	        // The schedule is stored as a Map object in reqProps, next to the string properties.
	        reqProps.put("schedMap", schedMap);
	    }

	    // singledevice replaces rangeDetails with its bare from-address. csv replaces it with the
	    // JSON rows from getDevices, and activedirectory hands the rest to DiscoveryUtil. Any
	    // other type returns true with rangeDetails as sent.
	    if (discoveryType.equalsIgnoreCase("singledevice")) {
	        reqProps.put("rangeDetails", getSingleDeviceIP(reqProps));
	    }
	    if (discoveryType.equalsIgnoreCase("csv")) {
	        return getDevices(params, securityRequest, response, reqProps, request);
	    }
	    if (discoveryType.equalsIgnoreCase("activedirectory")) {
	        return DiscoveryUtil.getInstance().getADDomainDetails(params, request, response, reqProps);
	    }
	    return true;
	}
	    

	  public boolean checkIPFormat(String rangeDetails, boolean isIPv6,String discoveryType){
	    if(discoveryType.equalsIgnoreCase("CIDR")){
	        String fromIP = rangeDetails.replaceAll("FromIP=", "");
	        if( !APIUtil.getInstance().isValidIP(fromIP.trim())){
	            return false;	                
	        }	       
	    } else {
	    if(isIPv6){
	        String rangeArr[] = rangeDetails.split(",");
	        String fromIP = rangeArr[0].replaceAll("FromIP=", "");
	        String toIP = rangeArr[1].replaceAll("ToIP=", "");
	        if(!APIUtil.getInstance().isValidIP(fromIP.trim()) || !APIUtil.getInstance().isValidIP(toIP.trim())){
	            return false;
	        }
	    } else {
	        String ipInputArr[] = rangeDetails.split(":");
	        for(String ipInput : ipInputArr){
	            String rangeArr[] = ipInput.split(",");
	            String fromIP = rangeArr[0].replaceAll("FromIP=", "");
	            String toIP = rangeArr[1].replaceAll("ToIP=", "");
	            if(!APIUtil.getInstance().isValidIP(fromIP.trim()) || !APIUtil.getInstance().isValidIP(toIP.trim())){
	                return false;
	            }
	        }
	    }
	    }
	    return true;		        
	 }
	
	public void getDefaultADDetails(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
        // Returns the default domain details from DiscoveryUtil as JSON, with no parameters read.
        params.resp.sendResponse(response, util.mapToJSON(DiscoveryUtil.getInstance().getDomainDetails()));
    }
	
	private boolean getScheduleMap(APIRequestParams params, HttpServletResponse response, Properties reqProps,
	        Map schedMap) throws Exception {
	    int schedType = -1;
	    boolean toRet = false;
	    try {
	        schedType = Integer.parseInt((String) reqProps.get("schedType"));
	    } catch (Exception x) {
	        JSONObject json = new JSONObject();
	        json.put("message", "schedType must be an integer");
	        params.resp.sendResponse(response, json.toString());
	        return toRet;
	    }
	    // The type is stored re-stringified from the parsed int, so "+2", which Integer.parseInt
	    // accepts, is stored as "2".
	    schedMap.put("schedType", String.valueOf(schedType));

	    if (schedType == 1)
	    {
	        // schedType 1 requires onceDate, onceHour and onceMin, stored as given.
	        String onceDate = (String) reqProps.get("onceDate");
	        String onceHour = (String) reqProps.get("onceHour");
	        String onceMin = (String) reqProps.get("onceMin");

	        if (onceDate == null) {
	            params.resp.prop.put("params", "onceDate");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (onceHour == null) {
	            params.resp.prop.put("params", "onceHour");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (onceMin == null) {
	            params.resp.prop.put("params", "onceMin");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        schedMap.put("onceDate", onceDate);
	        schedMap.put("onceHour", onceHour);
	        schedMap.put("onceMin", onceMin);
	    } else if (schedType == 2)
	    {
	        // schedType 2 requires dailyStartDate, dailyHour and dailyMin, stored as given.
	        String dailyStartDate = (String) reqProps.get("dailyStartDate");
	        String dailyHour = (String) reqProps.get("dailyHour");
	        String dailyMin = (String) reqProps.get("dailyMin");

	        if (dailyStartDate == null) {
	            params.resp.prop.put("params", "dailyStartDate");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (dailyHour == null) {
	            params.resp.prop.put("params", "dailyHour");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (dailyMin == null) {
	            params.resp.prop.put("params", "dailyMin");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        schedMap.put("dailyStartDate", dailyStartDate);
	        schedMap.put("dailyHour", dailyHour);
	        schedMap.put("dailyMin", dailyMin);
	    } else if (schedType == 3)
	    {
	        String weeklyHour = (String) reqProps.get("weeklyHour");
	        String weeklyMin = (String) reqProps.get("weeklyMin");
	        String weeklyDay = (String) reqProps.get("weeklyDay");

	        if (weeklyHour == null) {
	            params.resp.prop.put("params", "weeklyHour");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (weeklyMin == null) {
	            params.resp.prop.put("params", "weeklyMin");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (weeklyDay == null) {
	            params.resp.prop.put("params", "weeklyDay");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        schedMap.put("weeklyHour", weeklyHour);
	        schedMap.put("weeklyMin", weeklyMin);
	        // weeklyDay is stored as a String array; for example "1,3,5" becomes ["1","3","5"],
	        // while the hour and minute stay strings.
	        schedMap.put("weeklyDay", weeklyDay.split(","));
	    } else if (schedType == 4)
	    {
	        // schedType 4 takes a single monthlyDate string, unlike type 5, which uses week number
	        // and day.
	        String monthlyHour = (String) reqProps.get("monthlyHour");
	        String monthlyMin = (String) reqProps.get("monthlyMin");
	        String monthlyDate = (String) reqProps.get("monthlyDate");

	        if (monthlyHour == null) {
	            params.resp.prop.put("params", "monthlyHour");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (monthlyMin == null) {
	            params.resp.prop.put("params", "monthlyMin");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (monthlyDate == null) {
	            params.resp.prop.put("params", "monthlyDate");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        schedMap.put("monthlyHour", monthlyHour);
	        schedMap.put("monthlyMin", monthlyMin);
	        schedMap.put("monthlyDate", monthlyDate);
	    } else if (schedType == 5)
	    {
	        String monthlyHour = (String) reqProps.get("monthlyHour");
	        String monthlyMin = (String) reqProps.get("monthlyMin");
	        String monthlyDay = (String) reqProps.get("monthlyDay");
	        String monthlyWeekNum = (String) reqProps.get("monthlyWeekNum");

	        // For schedType 5, monthlyWeekNum is checked before the hour, minute and day, so a
	        // request missing several of them is told about monthlyWeekNum first.
	        if (monthlyWeekNum == null) {
	            params.resp.prop.put("params", "monthlyWeekNum");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (monthlyHour == null) {
	            params.resp.prop.put("params", "monthlyHour");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (monthlyMin == null) {
	            params.resp.prop.put("params", "monthlyMin");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (monthlyDay == null) {
	            params.resp.prop.put("params", "monthlyDay");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        schedMap.put("monthlyHour", monthlyHour);
	        schedMap.put("monthlyMin", monthlyMin);
	        schedMap.put("monthlyDay", monthlyDay.split(","));
	        schedMap.put("monthlyWeekNum", monthlyWeekNum);
	    } else if (schedType == 6)
	    {
	        String yearlyHour = (String) reqProps.get("yearlyHour");
	        String yearlyMin = (String) reqProps.get("yearlyMin");
	        String yearlyDate = (String) reqProps.get("yearlyDate");
	        String yearlyMonth = (String) reqProps.get("yearlyMonth");

	        if (yearlyHour == null) {
	            params.resp.prop.put("params", "yearlyHour");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (yearlyMin == null) {
	            params.resp.prop.put("params", "yearlyMin");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (yearlyDate == null) {
	            params.resp.prop.put("params", "yearlyDate");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        if (yearlyMonth == null) {
	            params.resp.prop.put("params", "yearlyMonth");
	            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	            return toRet;
	        }

	        schedMap.put("yearlyHour", yearlyHour);
	        schedMap.put("yearlyMin", yearlyMin);
	        schedMap.put("yearlyDate", yearlyDate);
	        // Only yearlyMonth is split into an array; yearlyDate stays a single string.
	        schedMap.put("yearlyMonth", yearlyMonth.split(","));
	    }
	    return true;

	}

	/**
	 * Reads the uploaded CSV into a JSON array of {ipAddress, displayName, deviceType} objects and
	 * stores it as rangeDetails. Any exception while reading is printed, an error response is
	 * sent and the method returns false.
	 */
	private boolean getDevices(APIRequestParams params, SecurityRequestWrapper securityRequest,
	        HttpServletResponse response, Properties reqProps, HttpServletRequest request) {
	    // Rows are collected into this array in file order and written to rangeDetails only after
	    // every row has passed.
	    JSONArray resultObj = new JSONArray();
	    try {
	        BufferedReader buff = null;
	        ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
	        UploadedFileItem uploadedFileItem  = wrapper.getMultipartParameter("file");
	        InputStream is = null;
	        File f = null;
	        // Without a "file" part the stream stays null, so building the reader below throws,
	        // and the catch turns that into the file-error reply.
	        if (uploadedFileItem != null) {
	            String uploadedFileName = uploadedFileItem.getFileName();
	            String fileExt = FilenameUtils.getExtension(uploadedFileName);
	            if (!fileExt.equalsIgnoreCase("csv")) {
	                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
	                return false;
	            } else {
	                f = uploadedFileItem.getUploadedFile();
	                is = new FileInputStream(f);
	                if (is == null) {
	                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileerror")));
	                    return false;
	                }
	                // The HTML check opens a second stream on the same uploaded file, so the first
	                // stream is still at the start when the rows are read.
	                if(util.isHTMLContentPresent(new FileInputStream(f))){
	                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.csv.html")));
	                    return false;
	                    
	                }
	            }
	        }
	        // The column indexes default to 0, 1 and 2 when absent; a non-numeric value throws
	        // NumberFormatException, which the catch turns into the file-error reply.
	        int ipIndex = (String) reqProps.get("ipIndex") == null ? 0 : Integer.parseInt((String) reqProps.get("ipIndex"));
	        int displayIndex = (String) reqProps.get("displayIndex") == null ? 1 : Integer.parseInt((String) reqProps.get("displayIndex"));
	        int typeIndex = (String) reqProps.get("typeIndex") == null ? 2 : Integer.parseInt((String) reqProps.get("typeIndex"));
	        int index = 0;
	        String sessionLanguage = (String) securityRequest.getSession().getAttribute("language");
	        OpManagerLogger.printLog(4, "CSVDiscovery_getDevices(): sessionLanguage: " + sessionLanguage + ", NmsUtil.language: " + NmsUtil.language);
	        // && binds tighter than ||, so Shift_JIS is used when the server language is "ja", or
	        // when it is "en" and the session language is "ja". A server language of "fr" with
	        // session "ja" reads UTF-8.
	        if (NmsUtil.language.equals("ja") || NmsUtil.language.equals("en") && "ja".equals(sessionLanguage)) {
	            buff = new BufferedReader(new InputStreamReader(is, Charset.forName("Shift_JIS")));
	        } else {
	            buff = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
	        }
	        String line = "";
	        // skip the header row
	        buff.readLine();
	        while ((line = buff.readLine()) != null) {
	            Map detailsMap = new HashMap(3);
	            String[] csvArry = line.split(",");
	            String ipAddress = "";
	            String displayName = "";
	            String deviceType = "";
	            if (csvArry.length == 1) {
	                ipAddress = csvArry[0];
	                displayName = displayIndex == 0 ? ipAddress : "";
	                deviceType = typeIndex == 0 ? "Unknown" : "";
	            } else if (csvArry.length == 2) {
	                if (ipIndex >= 2) {
                            continue;
	                }
	                ipAddress = csvArry[ipIndex];
	                displayName = displayIndex <= 1 ? csvArry[displayIndex] : "";
	                deviceType = typeIndex <= 1 ? csvArry[typeIndex] : "";
	            } else {
	                // Rows with three or more columns use the indexes directly. An index past the
	                // row's length throws, and the catch then fails the whole import rather than
	                // that row.
	                ipAddress = csvArry[ipIndex];
	                displayName = csvArry[displayIndex];
	                deviceType = csvArry[typeIndex];
	            }
	            detailsMap.put("ipAddress", ipAddress);
	            detailsMap.put("displayName", displayName);
	            // The pattern allows letters, digits, whitespace and the listed punctuation, and
	            // is compiled again for every row. A blank deviceType skips the check. One failing
	            // row rejects the whole file.
	            Pattern regPat = Pattern.compile("^([\\p{L}\\p{N}\\,\\.\\s\\-\\_\\()\\/+!@#$\\[\\]^:;='&])+$");
	            if(deviceType != null && !"".equals(deviceType.trim())){
	            if (util.isJSEventExist(deviceType) || !regPat.matcher(deviceType).matches()) {
	                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,
	                        MessageFormat.format(NmsUtil.GetString("webclient.vulnerable.content.ispresent"), NmsUtil.GetString("webclient.deviceType.csv"))));
	                return false;
	            }
	            }
	            detailsMap.put("deviceType", deviceType);
	            // JSONArray.put with a Map wraps it as a JSONObject, so each row serialises as
	            // {"ipAddress":…,"displayName":…,"deviceType":…}.
	            resultObj.put(index++, detailsMap);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        try {
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileerror")));
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        return false;
	    }
	    // This overwrites any rangeDetails the client sent, so CSV profiles always store the
	    // parsed rows.
	    reqProps.put("rangeDetails", resultObj.toString());
	    return true;
	}
	
	private String getSingleDeviceIP(Properties reqProps) {
	    String resultStr = (String) reqProps.get("rangeDetails");
	    try {
	        String rangeDetails = (String) reqProps.get("rangeDetails");
	        String rangeArr[] = rangeDetails.split(",");

	        String fromIP = rangeArr[0].replaceAll("FromIP=", "");
	        // a value without a ToIP part fails here and is returned unchanged
	        rangeArr[1].replaceAll("ToIP=", "");

	        resultStr = fromIP;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return resultStr;
	}

}
