/*
 * Serves three HTTP API actions that manage a high-availability pairing between a primary device
 * and a secondary: creating the pair, listing the secondaries and removing the pair. Each action
 * reads and checks request parameters, then resolves the primary from its numeric id. It also
 * checks that the caller may act on that device before changing anything. Creating and removing a
 * pair go through the shared availability utility, then write an audit entry built from the
 * per-thread user properties. Errors answer with a numeric code, which getResponseData turns into
 * a formatted message.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HAMonitoringAPIHandler extends DefaultAPIHandler{
	
	/**
	 * Parameters are checked in a fixed order, and the first problem found is answered. The value
	 * "passive" selects mode 2. Any other non-empty value selects mode 1, which pairs two known
	 * devices by id. Mode 2 pairs the primary with a bare IP address and may first delete a device
	 * already discovered at that IP. Ids that fail Long.parseLong propagate as exceptions to the
	 * caller.
	 */
	public void configurePair(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String modeStr = request.getParameter("mode");
		String primaryMOIDStr = request.getParameter("primaryMOID");
		String secondaryMOIDStr = request.getParameter("secondaryMOID");
		String secondaryIP = request.getParameter("secondaryIP");
		// The edition check comes before any parameter check. getResponseData has no case for
		// 6001, so the error is sent with a null message.
		if(NmsUtil.IsFreeEdition()){ 
			params.resp.sendResponse(response, getResponseData(params.resp, 6001));
			return;
		}
		if(modeStr == null || "".equals(modeStr)){
			params.resp.prop.put("params", "mode");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}else{
	    	if(primaryMOIDStr == null){
				params.resp.prop.put("params", "primaryMOID");
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
	    	}
			int mode = 1;
			if(modeStr.equals("passive")){
				mode = 2;
			}
			// Each mode needs only its own secondary parameter. Mode 1 ignores secondaryIP, and
			// mode 2 ignores secondaryMOID.
			if(mode==1 && secondaryMOIDStr == null){
				params.resp.prop.put("params", "secondaryMOID");
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
			}
			if(mode==2 && (secondaryIP == null || "".equals(secondaryIP))){
				params.resp.prop.put("params", "secondaryIP");
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
			}
			Long primaryMOID = Long.parseLong(primaryMOIDStr); 
			DeviceCache primaryDeviceCache = DeviceCacheHandler.getInstance().getDevice(primaryMOID);
			if(primaryDeviceCache == null){
				// The key is "param" here but "params" for 5003, because getResponseData reads a
				// different key for each of the two codes.
				params.resp.prop.put("param", "primaryMOID");
				params.resp.sendResponse(response, getResponseData(params.resp, 5009));
				return;
			}
			String primaryDevice = primaryDeviceCache.getName();
			// When util reports no user name, the per-device authorisation check is skipped
			// entirely.
			if(util.getUserName() != null && !dbUtil.isAuthorised(primaryDevice)) {
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
			// These thread-local properties supply the USERNAME and clientAddress recorded in
			// every audit entry this method writes.
			Properties userProps = (Properties)APIThreadLocal.get();
			if(mode==1){
				Long secondaryMOID = Long.parseLong(secondaryMOIDStr); 
				DeviceCache secondaryDeviceCache = DeviceCacheHandler.getInstance().getDevice(secondaryMOID);
				if(secondaryDeviceCache == null){
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.hamonitoring.invalidSecondaryDevice")));
					return;
				}
				String secondaryDevice = secondaryDeviceCache.getName();
				// The pair is stored before the audit entry is built. If storing throws, no audit
				// is written and the exception leaves the method.
				AvailabilityUtil.getInstance().configureActiveActive(primaryMOID, primaryDevice, secondaryMOID, secondaryDevice);
				Properties auditProps = new Properties();
				Map auditOperations = OpManagerServerUtil.auditOperations;
				// The operation id is appended to an empty string, so a key absent from
				// auditOperations is recorded as the text "null".
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.hamonitoring.configSaved")+"");
				auditProps.put("TIME", System.currentTimeMillis()+"");
				auditProps.put("MOID", primaryDeviceCache.getMoID()+"");
				auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
				auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
				String secondaryDeviceDisplayName = secondaryDeviceCache.getDisplayName(); 
				Object[] args = new Object[]{secondaryDeviceDisplayName};
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hamonitoring.active.configSaved.success"), args));
				auditProps.put("LEVEL", 3);
				AuditUtil.getInstance().auditEntry(auditProps);
				
			} else if(mode==2){
				String primaryDevIP = primaryDeviceCache.getIpAddress();
				// The match is an exact string comparison, so the primary's own address is
				// rejected as its secondary.
				if(primaryDevIP.equals(secondaryIP)){
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.hamonitoring.invalidSecondaryIP")));
					return;
				}
				// An IP that already belongs to a pair is refused, so each secondary IP takes part
				// in at most one pair through this path.
				boolean pairExist = AvailabilityUtil.getInstance().isPairExist(secondaryIP);
				if(pairExist){
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.hamonitoring.pairExist")));
					return;
				}
				boolean isTopoObjPresent = DiscoverySettingsApi.getHandle().checkIP(secondaryIP);
				if(isTopoObjPresent){
					// A device already discovered at the secondary IP is deleted only when
					// rmConfirmed is "true", in any case. Otherwise the caller is told the device
					// exists and nothing changes.
					boolean deleteSecondaryDevice = "true".equalsIgnoreCase(request.getParameter("rmConfirmed"));
					if(!deleteSecondaryDevice){
						params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.hamonitoring.secondaryDeviceExist")));
						return;
					}
					// The deletion audit entry is written before the delete runs. Any exception in
					// the lookup, audit or delete is printed, and the method then carries on to
					// configure the pair.
					try{
						String secondaryDeviceName = OpManagerDBUtil.getInstance().getDeviceNameForIP(secondaryIP);
						Properties auditProps = new Properties();
						Map auditOperations = OpManagerServerUtil.auditOperations;
						auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.hamonitoring.deleteAndConfig")+"");
						auditProps.put("TIME", System.currentTimeMillis()+"");
						auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
						auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
						DeviceCache secondaryDevice = DeviceCacheHandler.getInstance().getDevice(secondaryDeviceName);
						// The secondary is looked up by name. When it is not in the cache, the
						// entry is audited without a MOID.
						if(secondaryDevice != null){
							auditProps.put("MOID", secondaryDevice.getMoID()+"");
						}
						String primaryDeviceDisplayName = primaryDeviceCache.getDisplayName();
						Object[] args = new Object[]{secondaryDeviceName, primaryDeviceDisplayName};
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hamonitoring.passive.deleteDevice.confirm"), args));
						auditProps.put("LEVEL", 3);
						AuditUtil.getInstance().auditEntry(auditProps);
                        RestAPIDiscoveryHandler restAPIDiscoveryHandler = new RestAPIDiscoveryHandler();
						// The delete handler receives the device name through a request attribute
						// rather than a parameter.
						request.setAttribute("deviceName", secondaryDeviceName);
						int responseCode = restAPIDiscoveryHandler.deleteDevice(params, request);
						// Any result other than 3001 is passed straight to getResponseData and
						// ends the request before the pair is configured.
						if(responseCode != 3001){ //no i18n
							params.resp.sendResponse(response, getResponseData(params.resp, responseCode));
							return;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				AvailabilityUtil.getInstance().configureActivePassive(primaryDevice, secondaryIP);
				Properties auditProps = new Properties();
				Map auditOperations = OpManagerServerUtil.auditOperations;
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.hamonitoring.configSaved")+"");
				auditProps.put("TIME", System.currentTimeMillis()+"");
				auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
				auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
				auditProps.put("MOID", primaryDeviceCache.getMoID()+"");
				Object[] args = new Object[]{secondaryIP};
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hamonitoring.passive.configSaved.success"), args));
				auditProps.put("LEVEL", 3);
				AuditUtil.getInstance().auditEntry(auditProps);
			}
			// Both modes answer with the same generic action message once their audit entry is
			// written.
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
		}
	}
	
	/**
	 * Unlike the other actions, this one resolves the primary's name through MODBUtil rather than
	 * the device cache. It then fetches the managed object and returns its secondaries as a JSON
	 * list.
	 */
	public void listSecondaryDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String primaryMOIDStr = request.getParameter("primaryMOID");
		if(primaryMOIDStr == null){
			params.resp.prop.put("params", "primaryMOID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		Long primaryMOID = Long.parseLong(primaryMOIDStr); 
		String primaryDevice = MODBUtil.getInstance().getMONameForId(primaryMOID);
		if(primaryDevice == null){
			params.resp.prop.put("param", "primaryMOID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		if(util.getUserName() != null && !dbUtil.isAuthorised(primaryDevice)) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}
		OpManagerObject obj = util.getMO(primaryDevice);
		List<Properties> secondaryDevices = AvailabilityUtil.getInstance().listSecondaryDevices(obj); 
		params.resp.sendResponse(response, APIUtil.getInstance().listToJSON(secondaryDevices));
	}
	
	/**
	 * The audit description is built from the cached HA fields before removeHAConfig runs. The
	 * audit entry is written only when removal reports success.
	 */
	public void detachPair(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String primaryMOIDStr = request.getParameter("primaryMOID");
		if(primaryMOIDStr == null){
			params.resp.prop.put("params", "primaryMOID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		Long primaryMOID = Long.parseLong(primaryMOIDStr); 
		DeviceCache primaryDeviceCache = DeviceCacheHandler.getInstance().getDevice(primaryMOID);
		if(primaryDeviceCache == null){
			params.resp.prop.put("param", "primaryMOID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		if(util.getUserName() != null && !dbUtil.isAuthorised(primaryDeviceCache.getName())) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}
		Properties auditProps = new Properties();
		// HA mode 1 is active-active, anything else is active-passive
		if(primaryDeviceCache.getHAMode() == 1){
			Long secondaryDeviceMOID = primaryDeviceCache.getHASecondaryMoID();
			DeviceCache secondaryDevice = DeviceCacheHandler.getInstance().getDevice(secondaryDeviceMOID);
			if(secondaryDevice != null){
				Object[] args = new Object[]{secondaryDevice.getDisplayName()};
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hamonitoring.active.configRemoved"), args));
			}else{
				// When the secondary is no longer cached, the message shows its raw MOID in place
				// of a display name.
				Object[] args = new Object[]{primaryDeviceCache.getHASecondaryMoID()}; 
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hamonitoring.active.configRemoved"), args));
			}
		}else{
			Object[] args = new Object[]{primaryDeviceCache.getSecondaryIP()};
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hamonitoring.passive.configRemoved"), args));
		}
		boolean removed = AvailabilityUtil.getInstance().removeHAConfig(primaryDeviceCache);
		if(!removed){
			// A failed removal is answered through generateResponse, not an error response, and
			// nothing is audited.
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.hamonitoring.configRemoveFailed")));
			return;
		}
		Properties userProps = (Properties)APIThreadLocal.get();
		Map auditOperations = OpManagerServerUtil.auditOperations;
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.hamonitoring.configRemoved")+"");
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
		auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
		auditProps.put("MOID", primaryDeviceCache.getMoID()+"");
		auditProps.put("LEVEL", 3);
		AuditUtil.getInstance().auditEntry(auditProps);
		params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.hamonitoring.configRemoved")));
	}
	
	
	/**
	 * Only codes 5003 and 5009 get a formatted text. For example, 5003 with "params" set to "mode"
	 * fills the missing-parameter message with "mode". Any other code reaches getErrorResponse
	 * with a null message.
	 */
	private String getResponseData(APIResponse resp, int respCode) {
        String msg=null;
        switch(respCode){
        case 5003:
        	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
            break;
        case 5009:
        	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
        }
        return resp.getErrorResponse(respCode, msg);
    }

}
