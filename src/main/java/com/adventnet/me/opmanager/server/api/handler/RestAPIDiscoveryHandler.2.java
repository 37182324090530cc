package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.layer2.Layer2Util;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REST entry points for Layer 2 mapping and device discovery, plus the add-WLC-device logic.
 */
public class RestAPIDiscoveryHandler extends DefaultAPIHandler {

    public void getDiscoveredLayer2Map(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int respCode = getDiscoveredLayer2Mapping(params, request, response);
        // 0 means the called method has already written the response itself.
        if(respCode != 0) {
            // These two codes get a body naming the map. Both rebuild the map name from the mapId
            // request parameter, so a missing or non-numeric mapId throws here. Every other
            // non-zero code uses the generic response data.
            if (respCode == 5242 || respCode == 5187) {
                Map resp = new HashMap();
                Map respMap = new HashMap();
                String l2MapId = request.getParameter("mapId");
                Long mapId = Long.valueOf(l2MapId);
                String mapName = Layer2Util.getInstance().getL2MapName(mapId);
                respMap.put("mapId", mapId);
                respMap.put("mapName", mapName);
                if (respCode == 5242) {
                    respMap.put("message", MessageFormat.format(NmsUtil.GetString("webclient.map.layer2.seed.credentialfailed"), mapName));
                    respMap.put("code", 5242);
                } else if (respCode == 5187) {
                    respMap.put("message", NmsUtil.GetString("webclient.api.layer2.mapping.notexist"));
                    respMap.put("code", 5187);
                }
                resp.put("error", respMap);
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void getLayer2Configuration(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The user needs both permissions, not just one. Without them the call returns 5050 before
        // any work is done.
        Collection allowedPermissions = new HashSet();
        allowedPermissions.add("mapsWrite");
        allowedPermissions.add("discoveryWrite");
        if (!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        int respCode = getL2Configuration(params, request, response);
        if(respCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void discoverLayer2Devices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Collection allowedPermissions = new HashSet();
        allowedPermissions.add("mapsWrite");
        allowedPermissions.add("discoveryWrite");
        if(!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)){
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        int respCode = discoverL2Devices(params, request, response);
        if(respCode != 0){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    /**
     * Adds one WLC device from the request parameters and returns a response code. 0 is never
     * returned; 3002 means success, and every other value is an error code. Failure paths put
     * DESCRIPTION and LEVEL into auditProps. The 5123 paths have already written a JSON body to
     * params.response, so the caller must not send a second one.
     */
    private int addWLCDevice(APIRequestParams params,HttpServletRequest request, Properties auditProps) throws Exception{
        int responseCode = WLCLicenseUtil.getInstance().isActionAllowed("ADD_ACTION", "WLCOBJECT");
        if(responseCode != 0){
            return responseCode;
        }
        String deviceName = request.getParameter("deviceName");
        // Unlike the credential and model parameters, an empty deviceName is not rejected here.
        if(deviceName == null){
            params.resp.prop.put("params", "deviceName");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName"));
            auditProps.put("LEVEL", 1);
            return 5003;
        }
        String netmask = null, networkAddr = null;
        boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
        // An IPv6 device is discovered by network address. The last group after the final colon is
        // replaced with 0, so "fe80::1:5" becomes "fe80::1:0". An IPv4 device gets a fixed /24
        // netmask instead.
        if (isIPv6Addr) {
            // networkAddr was just set to null, so this test is always true.
            if (networkAddr == null) {
                int index = deviceName.lastIndexOf(":");
                networkAddr = deviceName.substring(0, index) + ":0";
            }
        } else {
            netmask = "255.255.255.0";
        }
        String credName = request.getParameter("credentialName");
        if(credName == null || credName.isEmpty()){
            params.resp.prop.put("params", "credentialName");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "credentialName"));
            auditProps.put("LEVEL", 1);
            return 5003;
        }
        String wlcModel = request.getParameter("wlcModel");
        if(wlcModel == null || wlcModel.isEmpty()){
            params.resp.prop.put("params", "wlcModel");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "wlcModel"));
            auditProps.put("LEVEL", 1);
            return 5003;
        }
        auditProps.put("TIME", (System.currentTimeMillis()+""));
        // -1 is a placeholder until the device has been added. It is replaced with the real MOID
        // on success.
        auditProps.put("MOID", -1); // INITIALIZING FIRST
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") +"");
        String sysOIDOfGivenModel = WLCAPIUtil.getInstance().getSysOIDforWLCModelName(wlcModel);
        if(sysOIDOfGivenModel == null){ //Model does not exist
            params.resp.prop.put("wlcModel", wlcModel);
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelnotexist"), wlcModel));
            auditProps.put("LEVEL", 1);
            return 5129;
        }
        boolean isVendorModel = WLCAPIUtil.getInstance().isVendorModel(wlcModel);
        String[] credNames = util.trimArray(credName.split(","));
        CredentialTest credTest = new CredentialTest();
        String errorType = "CREDENTIAL_FAILED";
        // A one-element array, so discovery and addDevice get only the credential that passed. It
        // stays null if no credential passed, but that case returns before it is used.
        String[] correctCredential = new String[1];
        // Credentials are tried in the given order. The loop stops at the first credential that
        // answers with a matching model. It also stops at the first CREDENTIAL_NOT_EXIST or
        // EXCEPTION error. Any other error moves on to the next name, and errorType stays
        // CREDENTIAL_FAILED if every name fails that way.
        for(String credentialProfileName : credNames){
            Properties testResult = credTest.checkWLCModel(deviceName, credentialProfileName);
            String error = testResult.getProperty("ERROR");
            if (error != null) {
                if(error.equals("CREDENTIAL_NOT_EXIST") || error.equals("EXCEPTION")){
                    errorType = error;
                    break;
                }
            }
            else{
                String sysOIDOfDevice = testResult.getProperty("SYS_OID");
                // With a vendor model, the given sysOID only has to be a prefix of the device
                // sysOID. For example, a vendor sysOID of 1.3.6.1.4.1.9 accepts a device reporting
                // 1.3.6.1.4.1.9.1.999. The flag is overwritten here, so a later credential in the
                // loop is checked by exact match only. That never happens in practice, because a
                // mismatch returns at once.
                if(isVendorModel){//if a vendor name is given as input, check whether the device sysOID starts with the vendor sysOID
                    isVendorModel = sysOIDOfDevice.startsWith(sysOIDOfGivenModel);
                }
                if(isVendorModel || sysOIDOfDevice.equals(sysOIDOfGivenModel)){//If both sysOids are same or isVendor is true then the device is valid
                    errorType = "NONE";
                    correctCredential[0] = credentialProfileName;
                    break;
                } else{//Given device model and device model are not matching
                    params.resp.prop.put("wlcModel", wlcModel);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelmismatch"), wlcModel));
                    auditProps.put("LEVEL", 1);
                    return 5130;
                }
            }
        }
        if("CREDENTIAL_FAILED".equals(errorType)){ //Given Credential is wrong
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.wlcdevice.wrongcredential"));
            auditProps.put("LEVEL", 1);
            return 5133;
        } else if(errorType.equals("CREDENTIAL_NOT_EXIST")){// Given Credential does not exist
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.wlcdevice.snmp.crednotexist"));
            auditProps.put("LEVEL", 1);
            return 5120;
        } else if(errorType.equals("EXCEPTION")){ // Credential check threw an exception
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.wlcdevice.snmp.crednotexist"));
            auditProps.put("LEVEL", 1);
            return 5120;
        }
        // Refreshes the shared rule sets before discovery uses them. If loading fails, the
        // previous value is kept.
        try{
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Removes any external-object entry recorded under the device's IP or its lower-cased DNS
        // name, so the device can be added as a managed node. A trailing dot is dropped from the
        // DNS name first so it matches the stored form. A failure to resolve or delete is only
        // printed, and the add still goes ahead.
        try{
            InetAddress inetAddr = InetAddress.getByName(deviceName);
            String ipAddr = inetAddr.getHostAddress();
            String dnsName = inetAddr.getCanonicalHostName();
            if(dnsName.endsWith(".")){
                dnsName = dnsName.substring(0, dnsName.length()-1);
            }
            dnsName = dnsName.toLowerCase();
            List<String> exNodes = new ArrayList();
            exNodes.add(ipAddr);
            exNodes.add(dnsName);
            DiscoveryUtil.getInstance().deleteExternalObjectMO(exNodes);
        } catch(Exception e){
            e.printStackTrace();
        }

        // The device is cached as a WLC before discovery runs. None of the error returns below
        // remove it from the cache.
        WLCAPIUtil.getInstance().addWLCToCache(deviceName);

        Discovery discovery = new Discovery();
        // A null masterMap skips the "already exists" check. It then reaches masterMap.isEmpty()
        // below, so only a non-null result is handled without an exception.
        HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName,netmask,networkAddr, correctCredential,isIPv6Addr,null,null,true);
        if(masterMap != null ) {
            String message = (String) masterMap.get("message");
            if (message != null && message.equalsIgnoreCase("Device already exists")) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName));
                auditProps.put("LEVEL", 3);
                try {
                    if(masterMap.get("moname") != null) {
                        Map tempMap = new HashMap();
                        Map returnMap = new HashMap();
                        tempMap.put("code", 5123);
                        tempMap.put("deviceName", masterMap.get("moname"));
                        tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                        returnMap.put("error", tempMap);
                        params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                        return 5123;
                    } else {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), deviceName));
                        auditProps.put("LEVEL", 3);
                        return 5135;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return 5123;
                }
            }
        }
        
        // A missing session attribute counts as a non-API client. Only API clients get 7000 and
        // the deviceName response property. Other clients get 5124.
        boolean isApiclient = request.getSession().getAttribute("isAPIClient" )== null ? false : (Boolean)request.getSession().getAttribute("isAPIClient");
        if(masterMap.isEmpty()) {
            if (isApiclient) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), deviceName));
                auditProps.put("LEVEL", 3);
                params.resp.prop.put("deviceName", deviceName);
                return 7000;
            } else {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable") , deviceName));
                auditProps.put("LEVEL", 3);
                return 5124;
            }
        }

        long rangeID = discovery.getNetworkID();
        Long moid = null;
        String moName = null;
        String ipAddress = null;
        Properties userProps = new Properties();
        userProps.setProperty("addDeviceType", "WirelessLANController");
        // The DNSName entry from discovery is dropped before the map is handed to addDevice.
        masterMap.remove("DNSName");
        Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, correctCredential, rangeID, userProps);
        // The result text is matched as a string. The two "not reachable" and "successfully …
        // added" checks are substring matches, and the rest are exact matches after trim(). If the
        // text matches none of the branches, the code still falls through to the success response,
        // with moid, moName and ipAddress left null.
        String resStr = respProp.get("result").toString().trim();
        if(resStr.equals("Node already exists in the database")) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist") , deviceName));
            auditProps.put("LEVEL", 3);
            // Without a moname, the duplicate is reported as stray entries (5135), and the JSON
            // body is not sent.
            if(respProp.getProperty("moname") != null) {
                try {
                    Map tempMap = new HashMap();
                    Map returnMap = new HashMap();
                    tempMap.put("code", 5123);
                    tempMap.put("deviceName", respProp.getProperty("moname"));
                    tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                    returnMap.put("error", tempMap);
                    params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 5123;
            } else {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), deviceName));
                auditProps.put("LEVEL", 3);
                return 5135;
            }
        } else if(resStr.indexOf("not reachable") != -1) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable") , deviceName));
            auditProps.put("LEVEL", 3);
            return 5124;
        } else if(resStr.equals("IP Address does not exist")) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"), deviceName));
            auditProps.put("LEVEL", 3);
            return 5125;
        } else if(resStr.equals("LicenseCountExecceed")) {
            // This path returns 5274 without setting any audit description or level.
            String resStrMsg = respProp.get("resultMsg").toString().trim();
            params.resp.prop.put("resultMsg", resStrMsg);
            return 5274;
        } else if(resStr.indexOf("successfully") != -1 && resStr.indexOf("added") != -1) {
            //deviceName may hold a host name; resolve it to the device IP
            try{
                // Lookups in the device table are by IP, so a host name is resolved here. If
                // resolution fails, the original name is used for the lookup.
                deviceName = InetAddress.getByName(deviceName).getHostAddress();
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,"REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex);
            }
            DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
            // The device was reported as added but no row was found for it, so the call fails with
            // 5127.
            if(deviceDO.isEmpty()){
                OpManagerLogger.WIRELESS_OUT.log("RestAPIDiscoveryHandler.addWLCDevice : Given DeviceName: " +deviceName+" - Failed :: resStr :: "
                        +resStr,1);
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem") , deviceName));
                auditProps.put("LEVEL", 1);
                return 5127;
            }
            Row row = deviceDO.getRow("ManagedObject");
            moid = (Long)row.get("MOID");
            moName = (String)row.get("NAME");
            Row topoObjRow = deviceDO.getRow("TopoObject");
            // ipAddress stays null when there is no TopoObject row.
            if(topoObjRow != null){
                ipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
            }
        }
        Map deviceMap = new HashMap();
        deviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
        deviceMap.put("moid", moid);
        deviceMap.put("deviceName", moName);
        deviceMap.put("deviceIP", ipAddress);

        params.resp.prop.put("deviceMap", deviceMap);
        params.resp.addDeviceResponse(params,request,params.response);
        // Replaces the -1 placeholder MOID set earlier with the new device's MOID, stored as a
        // string.
        auditProps.put("MOID", String.valueOf(moid));
        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
        auditProps.put("LEVEL", 3);

        MessageProvider msgProvider = MessageProvider.getInstance();
        // Hides the ADD_WLC prompt once a WLC has been added, but only while that prompt's status
        // is set.
        if(msgProvider.getStatusForAction("ADD_WLC")) {
            msgProvider.hideMessageForAction("ADD_WLC");
        }
        return 3002;
    }
    
    public void discoverExternalDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        int respCode = discoverExternalObjects(params, request, response);
        if(respCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }
}
