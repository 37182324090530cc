package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.sdn.ACIDiscoveryHandler;
import com.me.opmanager.server.discovery.intf.ShallowInterfaceDiscovery;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler {

    public void startInterfaceDiscovery(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The rule JSON is required; a missing intfRuleProps parameter makes the JSONObject
        // constructor throw before discovery is set up.
        Properties props = util.JSONObjectToMap(new JSONObject(request.getParameter("intfRuleProps")));

        InterfaceDiscoveryUtil.getInstance().addEntryForShallowIntfDiscovery();

        String customerID =  request.getParameter("selCustomerID");
        if (customerID != null) {
            props.put("customerID", customerID);
        }
        // A session ID is added only outside the MSP and RMM editions; there the session must hold
        // PNS_SESSION_ID, otherwise toString throws.
        if (!NmsUtil.isMSPEdition && !NmsUtil.isRMMEdition) {
            props.put("sessionID",request.getSession().getAttribute("PNS_SESSION_ID").toString());
        }

        InterfaceDiscoveryUtil.getInstance().startIntfDiscovery(props, params, response);
    }

    public void importInterfaces(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The MSP central and probe roles are refused with 5050, and no interface checks run for
        // them.
        if (!NmsUtil.isMSPCentral && !NmsUtil.isMSPProbe) {
            String intfNames = request.getParameter("interfaceNames");
            // Rule sets are reloaded into shared static state before the validation, existence and
            // add steps run.
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();

            ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
            boolean valid = shallowIntf.checkValidInterfaces(intfNames);
            if (!valid) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.interface.invalid")));
                return;
            }

            List existIntf = shallowIntf.checkIfInterfaceExist(intfNames);
            if (!existIntf.isEmpty()) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.discovery.interface.exists")));
                return;
            }

            // The count limit is checked both before the add and again after a failed add, so that
            // a failure caused by reaching the limit reports the count message instead of the
            // generic failure.
            if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
		        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand")));
                return ;
            }

            if (shallowIntf.addInterfaces(intfNames)) {
                // Interfaces are removed from the shallow-discovery list only after a successful
                // add.
                shallowIntf.removeFromShalloInterfaces(intfNames);
                params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.interface.added")));
                 return;
            }
            if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
             params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand")));
            return ;
            }
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.discovery.interface.failed")));
        } else {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
        }
    }

    public void stopInterfaceDiscovery(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
            ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
            shallowIntf.stopShallowInterface();
            params.resp.sendResponse(response,  params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.interface.stopped")));
    }

    public void searchInterfacesDuringShallow(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
            String searchText = request.getParameter("searchTerm");
            // Only a missing term is rejected, and that case still goes out as a normal response
            // rather than an error code. An empty term goes on to the search.
            if (searchText == null) {
                params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.interface.search.notempty")));
            } else {
                    ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
                    // An absent or non-"true" isNumeric value parses as false.
                    boolean isNumeric = Boolean.parseBoolean(request.getParameter("isNumeric"));
                    params.resp.sendResponse(response,util.listToJSON(shallowIntf.searchInterfaces(searchText, isNumeric)));
            }
    }

    public void deleteEndpoint(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // This static flag is set on every call, before the edition check, and nothing in this
        // method resets it.
        RMMEndpointsUtil.skipDeviceUpdate = true;
        int respCode;
        JSONObject jsonObject;

        if (NmsUtil.isRMMCentral) {
            String requestBody = IOUtils.toString(request.getReader());
            jsonObject = new JSONObject(requestBody);

            // An empty body is reported as a missing "endpoints" parameter. A body that has other
            // keys but no "endpoints" array makes getJSONArray throw instead.
            if (jsonObject.isEmpty()) {
                    params.resp.prop.put("params", "endpoints");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                    return ;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("endpoints");
            int size = jsonArray.length();
            // Deletions are grouped as customer ID, then "ipsla" or "device", then a list of
            // endpoint names, so each customer is handled in a single pass. Repeated names are
            // kept as separate entries.
            Map<Long, HashMap> customerEndpoints = new HashMap<Long, HashMap>();
            for (int i = 0; i < size; i++) {
                JSONObject endpoint = jsonArray.getJSONObject(i);
                Long customerID = endpoint.getLong("customerID");
                String endpointName = endpoint.getString("endpointName");
                Integer endpointTypeID = endpoint.getInt("endpointTypeID");
                // endpoints are grouped per customer and per type (type 4 is an IP SLA monitor)
                String endpointType;
                if (endpointTypeID.equals(4)) {
                    endpointType = "ipsla";
                } else {
                    endpointType = "device";
                }

                HashMap<String, ArrayList> endpointTypeMap = customerEndpoints.get(customerID);
                if (endpointTypeMap == null) {
                    endpointTypeMap = new HashMap<String, ArrayList>();
                }
                ArrayList endpoints = endpointTypeMap.get(endpointType);
                if (endpoints == null) {
                    endpoints = new ArrayList<String>();
                }
                endpoints.add(endpointName);
                endpointTypeMap.put(endpointType, endpoints);
                customerEndpoints.put(customerID, endpointTypeMap);
            }
            RMMEndpointsUtil.getInstance().handleEndpointDeletion(customerEndpoints, request, response);
        } else if (NmsUtil.isRMMProbe) {
            String deviceName = request.getParameter("device");
            String ipsla_endpoints = request.getParameter("ipsla");

            // Values from the request attributes are used only when the matching query parameter
            // is absent, which lets an internal forward pass in the targets.
            if (deviceName == null) {
                deviceName = (String)request.getAttribute("device");
            }
            if (ipsla_endpoints == null) {
                ipsla_endpoints = (String)request.getAttribute("ipsla");
            }

            if(ipsla_endpoints != null && !ipsla_endpoints.isEmpty()) {
                // The IDs are comma-separated monitor IDs. The first one that fails to parse or
                // delete ends the loop, the error is only printed, and device deletion still goes
                // ahead.
                try {
                    String[] params1 = ipsla_endpoints.split(",");
                    for(String id :params1) {
                        IPSLAUtil.getInstance().deleteMonitor(Long.valueOf(id));
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            } 

            if (deviceName != null && !deviceName.isEmpty()) {
                // The comma-separated device names are all looked up together; only when none of
                // them exists is error 5051 returned with the full list as given.
                DataObject dataObj = dbUtil.getDevicesDO(deviceName.split(","));
                if (dataObj.isEmpty()) {
                    params.resp.prop.put("deviceName", deviceName);
                    params.resp.sendResponse(response, getResponseData(params.resp, 5051));
                    return;
                }
                request.setAttribute("deviceName", deviceName);
                respCode = this.deleteDevice(params, request);
                // 3001 counts as success here, and no response is written for it in this method.
                if (respCode != 3001) {
                    params.resp.sendResponse(response, getResponseData(params.resp, respCode));  
                }
            }
        } else {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
        } 
    }

    public void deployAgent(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        Properties auditProps	= new Properties();
        // The audit entry is written only after the response is sent. It records whatever
        // DESCRIPTION the private overload set, and on some early returns it set none.
        int respCode = deployAgent(params, request, auditProps);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    private int deployAgent(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception{

        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", -1);
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.deploy")+"");
        auditProps.put("LEVEL", 1);

         	// The Standard and Lite editions are refused before any parameter is read, but the
         	// audit time, operation and level are already filled in at that point.
         	if (NmsUtil.isOPMStandardEdition) {
                 return 5500;
            }else if(NmsUtil.isOPMLiteEdition){
            	return 5800;
            }

        String userName = null;
        String passWord = null;
        String deviceName = request.getParameter("deviceName");
        String proceedDeploy  = request.getParameter("proceedDeploy");

		if(util.checkParameter(deviceName) == false){
			params.resp.prop.put("params", "deviceName");
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName"));
			return 5003;
		}
		if(util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
			params.resp.prop.put("param1", "<>");
			params.resp.prop.put("param2", "deviceName");
			return 5007;
		}

        // Username and password are required only when no credential name is given.
        String credName = request.getParameter("credentialName");
        if(util.checkParameter(credName) == false){
            userName = request.getParameter("username");
            passWord  = request.getParameter("password");
            if((util.checkParameter(userName) == false) || (util.checkParameter(passWord)) == false){
                params.resp.prop.put("params", "Credential");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "Credential"));
                return 5003;
            }
        }


        deviceName = deviceName.trim();
        if (!OpmCommonUtil.getInstance().isIPValid(deviceName)) {
		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.invalidip"), deviceName));
                passWord = null;
		return 5121;
	}
        String netmask = "255.255.255.0";
        String ipAddress = null;
        String dnsName = null;
        String displayName = null;
        // With proceedDeploy "true" the name is resolved directly, and an unresolvable name is
        // used as the address itself. dnsName and displayName stay null in that branch, so later
        // audit messages get a null display name.
        if(proceedDeploy != null && proceedDeploy.equalsIgnoreCase("true")){
            try{
                InetAddress inet =  InetAddress.getByName(deviceName);
                ipAddress = inet.getHostAddress();
            }
            catch(UnknownHostException uHE){
                ipAddress = deviceName;
            }
        }
        else{
            // Each property falls back to the one before it: a missing address falls back to the
            // given name, a missing DNS name to the address, and a missing display name to the DNS
            // name.
            Properties deviceProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(null, deviceName);
            ipAddress = deviceProps.getProperty("ipAddress",deviceName);
            dnsName = deviceProps.getProperty("DeviceName",ipAddress);
            displayName = deviceProps.getProperty("DisplayName",dnsName);
        }


            String networkIP = WatchUtil.getNetAddr(ipAddress, netmask);
            if (networkIP.equals(ipAddress)) {
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkipnotallowed"), networkIP));
                        passWord = null;
			return 5122;
            }

		params.resp.prop.put("deviceName", deviceName);
                // add trackfeatures value
                APIDBUtil.getInstance().updateMETrackFeatureDetails("AgentMonitoring");
                boolean isLocalHostDevice = new WindowsScriptExecuter().isResourceLocalHost(ipAddress);
                int resultCode = 0;
                // The pre-check runs only when proceedDeploy is absent. Any value, even "false",
                // skips it and leaves resultCode at 0, so the later 8112 remapping then depends on
                // the local-host test alone.
                if (proceedDeploy == null) {
                    resultCode = DiscoverySettingsApi.getHandle().deployAgentPreCheck(dnsName, ipAddress, displayName);
                    // A pre-check result of 5051 is the only one that leads to a license-count
                    // check; when no license is free, the deploy stops with 5274 and the license
                    // message goes to both the audit entry and the response.
                    if(resultCode == 5051) {
                        if(!DiscoverySettingsApi.getHandle().checkLicenseCnt()) {
                        Properties resultProp = DiscoverySettingsApi.getHandle().getLicenseExceedErrorMsg();
                        String resStrMsg = resultProp.get("resultMsg").toString().trim();
                        auditProps.put("DESCRIPTION", resStrMsg);
                        params.resp.prop.put("resultMsg", resStrMsg);
                        passWord = null;
                            return 5274;
                        }
                    } else if(resultCode == 8101 || (!isLocalHostDevice && resultCode == 8102) || resultCode == 8103){
                        auditProps.put("DESCRIPTION", AgentRemInstaller.getErrorMsgForErrorCode(resultCode, displayName));
                        passWord = null;
                        return resultCode;
                    }
                }
                // A stored credential name takes precedence over the username and password sent in
                // the request; when no credential by that name is found, the request values stay
                // in use.
                if(credName != null) {
                    CredentialTest ct = new CredentialTest();
                    DataObject credDO = ct.getWmiCredentialDetails(credName);
                    if(credDO != null) {
                        userName=(String)credDO.getFirstValue("CommonCredential", "USERNAME");
                        passWord=(String)credDO.getFirstValue("CommonCredential", "PASSWORD");
                    }
                }
                // The local-host test uses the resolved address, and only after that is the target
                // replaced with "localhost" for the installer call.
                if(isLocalHostDevice) {
                    ipAddress = "localhost";
                }
                int retCode = AgentUtil.getInstance().initDeployAgent(ipAddress, userName.trim(), passWord);
                passWord = null;
                // When the pre-check reported 8112, or the target is this server itself, a deploy
                // result of 8104 is reported as 8112, so both cases end with the same code and
                // audit text.
                if((resultCode == 8112 || isLocalHostDevice) && retCode == 8104) {
                    retCode = 8112;
                }
                auditProps.put("DESCRIPTION", AgentRemInstaller.getErrorMsgForErrorCode(retCode, displayName));
                return retCode;
        }

    public void addSDNDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties auditProps = new Properties();
        auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", -1);
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");

        String deviceName = request.getParameter("deviceName");
		if(util.checkParameter(deviceName) == false) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
		}
		if(util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
			params.resp.prop.put("param1", "<>");
			params.resp.prop.put("param2", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5007));
            return;
		}

        String credName = request.getParameter("credentialName");
		String childCredentialName = request.getParameter("childCredentialName");
        if(util.checkParameter(credName) == false) {
		    params.resp.prop.put("params", "credentialName");
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
		} else if(util.isHTMLContentPresent(credName) || util.isValidDeviceName(credName)) {
			    params.resp.prop.put("param1", "<>");
			    params.resp.prop.put("param2", "credentialName");
				params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                return;
        } 

		// The child credential is optional and is not checked for presence, but when given it must
		// pass the same content checks as the other names.
		if(util.isHTMLContentPresent(childCredentialName) || util.isValidDeviceName(childCredentialName)) {
			    params.resp.prop.put("param1", "<>");
			    params.resp.prop.put("param2", "childCredentialName");
				params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                return;
        } 
        
        String netmask = "255.255.255.0";

        // The netmask is added to auditProps before validation so that the validator can use it.
        // When validation fails, the audit entry is written here with that code.
        String ipAddress = WatchUtil.getIP(deviceName);
		auditProps.put("netmask", netmask);
        int validatedIPCode = DiscoveryUtil.getInstance().validateIPForDiscovery(ipAddress, auditProps);

        if (validatedIPCode != 0) {
		    AuditUtil.getInstance().auditEntry(auditProps);
		    params.resp.prop.put("deviceName", deviceName);
            params.resp.sendResponse(response, getResponseData(params.resp, validatedIPCode));
            return;
        }

        Properties discProps = new Properties();
        discProps.setProperty("discoveryType", "discovery");
        Properties respProps = ACIDiscoveryHandler.getInstance().discoverACI(deviceName, credName, childCredentialName, discProps);

        // A null result from the ACI discovery sends no response at all.
        if (respProps != null) {
            String message = respProps.getProperty("message");
            if ("success".equals(message)) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
				auditProps.put("LEVEL", 3);
				AuditUtil.getInstance().auditEntry(auditProps);
                MessageProvider msgProvider = MessageProvider.getInstance();
                // The ADD_CISCO_ACI prompt is hidden only while it is still shown, after the first
                // successful addition.
                if (msgProvider.getStatusForAction("ADD_CISCO_ACI")) {
                    msgProvider.hideMessageForAction("ADD_CISCO_ACI");
                }
                APIDBUtil.getInstance().updateMETrackFeatureDetails("ACI");
                params.resp.prop.put("deviceMap", respProps.get("deviceMap"));
                params.resp.addDeviceResponse(params, request, params.response);
            } else {
                String errorMsg = (String) respProps.get("error");
                // errorCode is unboxed from the result properties and must be present as an
                // Integer on every failure path.
                int errorCode = (Integer) respProps.get("errorCode");
                OpManagerLogger.printLog(1,"ADD SDN : Failed with Error message : "+errorMsg+ " >>> and Error Code ::: "+ errorCode +" for the device ::: "+deviceName );
                // For a duplicate device, the response reports the existing ACI object's name, not
                // the name given in the request.
                if ("device_already_exists".equals(errorMsg) ) {
                    Map tempMap = new HashMap();
                    Map returnMap = new HashMap();
                    tempMap.put("code", errorCode);
                    tempMap.put("deviceName", respProps.get("aciMOName"));
                    tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                    returnMap.put("error", tempMap);
                    params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                } else {
                    params.resp.prop.put("deviceName", deviceName);
		            params.resp.sendResponse(response, getResponseData(params.resp, errorCode));
                }
            }
        }

    }
}
