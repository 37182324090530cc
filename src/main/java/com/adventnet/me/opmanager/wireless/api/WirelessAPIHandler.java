/*
 * Exposes wireless LAN controller and Meraki operations as API handler methods, each taking the
 * request wrapper, the servlet request and the servlet response. A handler reads query parameters
 * and rejects missing ones. It often checks license, edition or user privilege, then hands the
 * real work to the WLCAPIUtil or MerakiAPIUtil singleton and writes the outcome through
 * params.resp.sendResponse. Error replies go through getResponseData, which turns a numeric code
 * into a localized message; for some codes it reads a value the caller must first store in
 * params.resp.prop. Actions that change state write audit entries whose OPERATIONID is looked up
 * by message key in OpManagerServerUtil.auditOperations.
 */
package com.adventnet.me.opmanager.wireless.api;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.handler.DefaultAPIHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.wireless.meraki.discovery.MerakiControllerDiscovery;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.me.opmanager.wireless.utils.WLCDBUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.text.MessageFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Declares no fields of its own. The mutable state its methods touch is params.resp.prop, which
 * carries values into getResponseData, and static members of other classes such as
 * DiscoveryUtil.ruleSets and OpManagerServerUtil.auditOperations. The util member is not declared
 * in this class; its listToJSON and mapToJSON build each reply body.
 */
public class WirelessAPIHandler extends DefaultAPIHandler {  

    /**
     * Starts or stops advance monitoring for one or more access points named in a comma-separated
     * deviceName. After the parameter and license checks it lets WLCAPIUtil prune the list,
     * applies the action to what remains, sends exactly one reply, and then audits. A single
     * failed start audits once and returns early. Every other path falls through to the per-device
     * audit loop at the end, keyed by whichever message key was chosen.
     */
    public void updateAdvanceMonitoring(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            // The missing parameter's name must be stored in params.resp.prop before
            // getResponseData runs, because code 5003 fills the webclient.api.parametermissing
            // template with resp.prop.get("params").
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // Only the exact string "start" counts as a start. Any other non-empty value, for example
        // "Stop" or "pause", takes the stop branches of this method and skips both license checks,
        // though WLCAPIUtil still receives the raw action text.
        String action = request.getParameter("action"); //start/stop 
        if (action == null || action.isEmpty()) {
            params.resp.prop.put("params", "action");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // The license verdict is computed for every action but consulted only for a start. A
        // nonzero code blocks the start and goes straight to getResponseData, which has no message
        // for codes it does not list.
        int responseCode = WLCLicenseUtil.getInstance().isActionAllowed("ADVANCE_MONITORING", "APOBJECT");
        if ("start".equals(action) && responseCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, responseCode));
            return;
        }
        else if ("start".equals(action) && LicenseFrameWorkAPI.getInstance().isModuleCountReached(16)) {
            // An exceeded AP module count is answered as a generic 5000 error with the license
            // text inline, not through getResponseData.
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.license.manage.aps.exceed")));
            return;
        }
        // Copying into an ArrayList gives a resizable list, since Arrays.asList is a fixed-size
        // view of the split array. Example: "ap1,ap2," splits to [ap1, ap2] because trailing empty
        // strings are dropped, while "," yields an empty list.
        List<String> deviceList = new ArrayList(Arrays.asList(deviceName.split(",")));
        // The list is passed to removeExistingAPs with "true" for start and "false" otherwise.
        // Every size check below reads the list after this call, so any entries that call removes
        // are neither updated nor audited.
        WLCAPIUtil.getInstance().removeExistingAPs(deviceList, action.equals("start") ? "true"  : "false");
        boolean result = true;
        // If the list is empty, result stays true and no update is attempted. The flow then
        // reaches the single-device success reply, and the audit loop runs zero times.
        if(deviceList.size() > 0){
           result = WLCAPIUtil.getInstance().updateAdvanceMonitoring(deviceList, action);
        }
        String message;
        if (result) {
            // With several devices, the reply announces a scheduled action, and then message is
            // switched to the success key so the audit loop records success for each device. For
            // "ap1,ap2" started successfully, the caller sees the start.schedule text, and two
            // audit rows carry the start.success operation and description.
            if (deviceList.size() > 1) {
                if (action.equals("start")) {
                    message = "webclient.api.wireless.advancemonitoring.start.schedule";
                    // The reply is sent here, before any audit write, so the caller's answer does
                    // not wait on or depend on the audit loop.
                    params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString(message)).toString());
                    message = "webclient.api.wireless.advancemonitoring.start.success";
                } else {
                    message = "webclient.api.wireless.advancemonitoring.stop.schedule";
                    params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString(message)).toString());
                    message = "webclient.api.wireless.advancemonitoring.stop.success";
                }
            } else {
                if (action.equals("start")) {
                    message = "webclient.api.wireless.advancemonitoring.start.success";
                    params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString(message)).toString());
                } else {
                    message = "webclient.api.wireless.advancemonitoring.stop.success";
                    params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString(message)).toString());
                }
            }
        } else {
            //For a single AP, report when its IP already exists as a device.
            if (deviceList.size() == 1 && action.equals("start")) {
                // For a failed start of exactly one AP, its details are reloaded so the reply can
                // say whether its IP already belongs to a managed device. The same IP is passed as
                // both arguments of isDeviceExist.
                deviceName = deviceList.get(0);
                WLCAPDetails apDetails = WLCDBUtils.getAPDetails(deviceName);
                boolean isExists = OpManagerUtil.getInstance().isDeviceExist(apDetails.getIpAddress(), apDetails.getIpAddress());
                String operationID = "";
                Map auditOperations = OpManagerServerUtil.auditOperations;
                message = "webclient.api.wireless.advancemonitoring.start.failed";
                if (isExists) {
                    // When the IP already exists, message becomes localized text: the start-failed
                    // string, then " . ", then the exists template filled with the IP. Because
                    // message no longer holds a key, the operation ID is looked up with the
                    // literal start.failed key instead.
                    message = NmsUtil.GetString(message) + " . " + MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), apDetails.getIpAddress());
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, message));
                    operationID = auditOperations.get("webclient.api.wireless.advancemonitoring.start.failed")+ "";
                } else {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.wireless.advancemonitoring.startaction.failed")));
                    // Here the lookup must come before message is localized, because
                    // auditOperations is keyed by message key. Swapping these two lines would
                    // search the map with display text.
                    operationID = auditOperations.get(message) + "";
                    message = NmsUtil.GetString(message);
                }
                // One audit entry is written for this AP and the method returns. The shared audit
                // loop at the end never runs for this case, and this entry's DESCRIPTION is
                // already localized text.
                String time = System.currentTimeMillis() + "";
                    Properties auditProps = new Properties();
                    auditProps.put("TIME", time);
                    auditProps.setProperty("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
                    auditProps.put("OPERATIONID", operationID);
                    auditProps.put("DESCRIPTION", message);
                    AuditUtil.getInstance().auditEntry(auditProps);
                return;
            }
            // Failures with several devices, and any failed stop, reply with the generic
            // startaction or stopaction failure text. Meanwhile message keeps the start.failed or
            // stop.failed key for the audit loop.
            if (action.equals("start")) {
                message = "webclient.api.wireless.advancemonitoring.start.failed";
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.wireless.advancemonitoring.startaction.failed")));
            } else {
                message = "webclient.api.wireless.advancemonitoring.stop.failed";
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.wireless.advancemonitoring.stopaction.failed")));
            }
        }
        // Every device left in the pruned list gets its own audit entry, and all entries share one
        // timestamp, operation ID and description. Concatenating auditOperations.get(message) with
        // "" turns a key absent from the map into the text "null".
        Map auditOperations = OpManagerServerUtil.auditOperations;
        String operationID = auditOperations.get(message) + "";
        String description = NmsUtil.GetString(message);
        String time = System.currentTimeMillis() + "";
        for (String tempDeviceName : deviceList) {
            Properties auditProps = new Properties();
            auditProps.put("TIME", time);
            auditProps.setProperty("MOID", MODBUtil.getInstance().getMoID(tempDeviceName) + "");
            auditProps.put("OPERATIONID", operationID);
            auditProps.put("DESCRIPTION", description);
            AuditUtil.getInstance().auditEntry(auditProps);
        }
    }

    /**
     * Like the other WLC read handlers below, it answers 5003 naming deviceName when that
     * parameter is absent or empty. It answers 5050 with the no-privilege text when WLCAPIUtil
     * rejects the device for the calling user. Otherwise it replies with the returned Properties
     * list rendered by util.listToJSON.
     */
    public void getAllDownAPs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // The rows come back typed as AbstractList and are handed unchanged to util.listToJSON.
        AbstractList<Properties> toRet = WLCAPIUtil.getInstance().getAllDownAPs(deviceName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Lists rogue access points, behind the same deviceName and privilege gates as getAllDownAPs.
     */
    public void getAllRogueAPs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        AbstractList<Properties> toRet = WLCAPIUtil.getInstance().getAllRogueAPs(deviceName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * The reply is built from WLCAPIUtil.getSSIDAPClientList, whose result rows are sent as
     * returned.
     */
    public void getSSIDAPClientCount(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        AbstractList<Properties> toRet = WLCAPIUtil.getInstance().getSSIDAPClientList(deviceName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Lists active clients behind the standard gates, with an optional schedule flag forwarded as
     * a boolean.
     */
    public void getActiveClients(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // schedule is optional. Boolean.valueOf yields true only for "true" in any letter case, so
        // null, "yes" or "1" all pass false.
        String schedule = request.getParameter("schedule");
        AbstractList<Properties> toRet = WLCAPIUtil.getInstance().getActiveClients(deviceName, Boolean.valueOf(schedule));
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Ranks access points by network usage, with the number of entries taken from the top
     * parameter.
     */
    public void getTopAPByNetworkUsage(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // top is validated only after the privilege check, so a caller without rights to the
        // device gets 5050 even when top is missing.
        String top = request.getParameter("top");
        if (top == null || top.isEmpty()) {
            params.resp.prop.put("params", "top");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // Integer.parseInt throws NumberFormatException for a value such as "ten" or "5.0", and
        // the exception leaves this method before any reply is written here.
        AbstractList<Properties> toRet = WLCAPIUtil.getInstance().getTopAPByNetworkUsage(deviceName, Integer.parseInt(top));
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Returns network usage for a controller behind the standard gates, with an optional schedule
     * flag.
     */
    public void getNetworkUsage(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // Uses the same flag handling as getActiveClients: anything but a case-insensitive "true"
        // becomes false.
        String schedule = request.getParameter("schedule");
        AbstractList<Properties> toRet = WLCAPIUtil.getInstance().getNetworkUsage(deviceName, Boolean.valueOf(schedule));
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Returns SSID client data for a controller after the standard deviceName and privilege gates.
     */
    public void getSSIDClientList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // This variant returns a Map, so the body is produced with util.mapToJSON rather than
        // listToJSON.
        Map toRet =WLCAPIUtil.getInstance().getSSIDClientList(deviceName);
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    /**
     * Returns client details for one SSID of a controller.
     */
    public void getClientDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // ssidName is required too and is checked after the privilege test. Both values go
        // unchanged to WLCAPIUtil.getClientDetails.
        String ssidName = request.getParameter("ssidName");
        if (ssidName == null || ssidName.isEmpty()) {
            params.resp.prop.put("params", "ssidName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet =WLCAPIUtil.getInstance().getClientDetails(deviceName, ssidName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Returns wireless network rows for a controller behind the standard gates.
     */
    public void getWirelessNetworkDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        AbstractList<Properties> toRet = WLCAPIUtil.getInstance().getWirelessNetworkDetails(deviceName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Returns the access point list of a controller behind the standard gates.
     */
    public void getWirelessAPList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        AbstractList<Properties> toRet = WLCAPIUtil.getInstance().getWirelessAPList(deviceName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Unlike the neighbouring handlers, this one is addressed by a numeric deviceID. The ID is
     * resolved to the managed object's name before the privilege check.
     */
    public void getWirelessSSIDList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceID = request.getParameter("deviceID");
        if (deviceID == null || deviceID.isEmpty()) {
            params.resp.prop.put("params", "deviceID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String deviceName;
        // Long.valueOf throws NumberFormatException for non-numeric input such as "abc", ending
        // the method before any reply is written here.
        deviceName = MODBUtil.getInstance().getMONameForId(Long.valueOf(deviceID));
        if (!WLCAPIUtil.getInstance().isValidDeviceForUser(deviceName)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // Because the name is resolved first, both the privilege test and the SSID lookup use the
        // resolved name, not the raw ID.
        Map toRet = WLCAPIUtil.getInstance().getSSIDForWLCDevice(deviceName);
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    /**
     * Takes no parameters. It replies with a JSON object whose single wlcModel entry holds the
     * model names from WLCAPIUtil.
     */
    public void getWLCModel(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<Object, Object> wlcModel = new HashMap();
        List<String> wlcModelList = WLCAPIUtil.getInstance().getWLCModelNames();
        // Sorting is done in place on the returned list in String natural order, which compares
        // character codes, so "Z100" comes before "a200".
        Collections.sort(wlcModelList);
        wlcModel.put("wlcModel", wlcModelList);
        params.resp.sendResponse(response, util.mapToJSON(wlcModel));
    }

    /**
     * Triggers AP rediscovery on a controller. The UPDATE_ACTION license check runs before
     * parameter validation, so an unlicensed request without deviceName gets the license code, not
     * 5003.
     */
    public void reDiscoverAPs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int responseCode = WLCLicenseUtil.getInstance().isActionAllowed("UPDATE_ACTION", "APOBJECT");
        if (responseCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, responseCode));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // The outcome is a plain boolean, so the reply can only be a fixed success or failure
        // text.
        boolean result = WLCAPIUtil.getInstance().reDiscoverAPs(deviceName);
        String message = "";
        String auditOperation = "";
        // Both outcomes are audited at level 3. On failure, the audit operation is looked up with
        // the accesspoint.failed key, while the reply and the audit description use the more
        // general rediscover.failed text.
        if (result) {
            message = "webclient.wlc.rediscover.accesspoint.success";
            auditOperation = message;
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString(message)));
        } else {
            message = "webclient.wlc.rediscover.failed";
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(message)));
            auditOperation = "webclient.wlc.rediscover.accesspoint.failed";
        }
        Properties auditProps = new Properties();
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get(auditOperation) + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString(message));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    /**
     * Uses the same license gate and parameter check as reDiscoverAPs, but writes an audit entry
     * only when rediscovery succeeds.
     */
    public void reDiscoverRogueSSIDs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int responseCode = WLCLicenseUtil.getInstance().isActionAllowed("UPDATE_ACTION", "APOBJECT");
        if (responseCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, responseCode));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        boolean result = WLCAPIUtil.getInstance().reDiscoverRogueSSIDs(deviceName);
        if (result) {
            String message = "webclient.wlc.rediscover.roguessid.success";
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString(message)));
            Properties auditProps = new Properties();
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
            auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get(message) + "");
            // The operation ID comes from the roguessid.success key, while the description uses a
            // separate audit-specific text key.
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.wlc.rediscover.roguessid.success"));
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
        } else {
            // A failed rogue SSID rediscovery replies with the shared rediscover.failed text and
            // leaves no audit record.
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.wlc.rediscover.failed")));
        }
    }

    /**
     * Client rediscovery is carried out by scheduling SSID statistics polling with false as the
     * second argument. Neither outcome is audited.
     */
    public void reDiscoverClients(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int responseCode = WLCLicenseUtil.getInstance().isActionAllowed("UPDATE_ACTION", "APOBJECT");
        if (responseCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, responseCode));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        boolean result = WLCAPIUtil.getInstance().scheduleSSIDStatsPolling(deviceName, false);
        if (result) {
            // Success and failure differ only in the reply text and its success or error form.
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.wlc.rediscover.clients.success")));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.wlc.rediscover.clients.failed")));
        }
    }

    /**
     * Returns the APs known to a controller. Access depends on the caller having all modules
     * enabled, not on isValidDeviceForUser.
     */
    public void getDiscoveredAPsInWLC(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // The user's Properties must already sit in APIThreadLocal with a numeric USERID. A
        // missing or non-numeric value makes Long.parseLong throw before any reply is sent.
        Properties userProps = (Properties) APIThreadLocal.get();
        long userId = Long.parseLong(userProps.getProperty("USERID"));
        if (!UserUtil.getInstance().isAllModulesEnabled(userId)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // isManaged is optional and passed through unparsed, so it may be null.
        String isManaged = request.getParameter("isManaged");
        List<Properties> apList = WLCAPIUtil.getInstance().getDiscoveredAPsInWLC(deviceName, isManaged);
        params.resp.sendResponse(response, util.listToJSON(apList));
    }
    
    /**
     * Lists controllers under the same all-modules gate as getDiscoveredAPsInWLC.
     */
    public void getWLCDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties userProps = (Properties) APIThreadLocal.get();
        long userId = Long.parseLong(userProps.getProperty("USERID"));
        if (!UserUtil.getInstance().isAllModulesEnabled(userId)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // All five filters are optional raw strings. They reach WLCAPIUtil.getWLCDevices without
        // validation and may be null.
        String deviceType = request.getParameter("deviceType"); //Wireless LAN Controller
        String isAPLicenseView = request.getParameter("isAPLicenseView");//for license management
        String isAPExceedView = request.getParameter("isAPCountExceedView");
        String customerID = request.getParameter("selCustomerID"); //For license management
        String regionID = request.getParameter("regionID"); //License management
        List<Properties> wlcDetails = WLCAPIUtil.getInstance().getWLCDevices(deviceType, isAPLicenseView, isAPExceedView, 
                customerID, regionID);
        params.resp.sendResponse(response, util.listToJSON(wlcDetails));
    }
    
    /**
     * Asks MerakiAPIUtil for the organizations visible to the supplied API key and relays them.
     */
    public void fetchMerakiOrganizations(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String merakiAPIKey = request.getParameter("merakiAPIKey");
        // A whitespace-only key is rejected because the value is trimmed before the emptiness
        // test.
        if (merakiAPIKey == null || "".equals(merakiAPIKey.trim())) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        Map<Object, Object> merakiOrgs = MerakiAPIUtil.getInstance().fetchMerakiOrganizations(merakiAPIKey);
        // A null or empty map is reported first, as 5135 with the no-organization text. The
        // API_ERROR test below therefore only runs on a non-empty map.
        if (merakiOrgs == null || merakiOrgs.isEmpty()) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5135));
            return;
        }
        // An API_ERROR entry carries ready-made text that is sent as a 5000 error. Otherwise the
        // whole map, with every key, becomes the reply.
        if (merakiOrgs.containsKey("API_ERROR")) {
            String errorMsg = (String) merakiOrgs.get("API_ERROR");
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg));
            return;
        }
        params.resp.sendResponse(response, util.mapToJSON(merakiOrgs));
    }
    
     /**
      * Adds a Meraki organization as a monitored controller. The steps run in order: edition
      * block, three required parameters, license count, rule set refresh, the add itself, then one
      * audit entry for whichever outcome occurs. That entry has LEVEL 1 for failures and 3 for
      * success.
      */
     public void addMeraki(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The lite edition is refused with 5800 before any parameter is read.
        if(NmsUtil.isOPMLiteEdition) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5800));
            return;
        }
        String merakiAPIKey = request.getParameter("merakiAPIKey");
        if (merakiAPIKey == null || "".equals(merakiAPIKey.trim())) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String orgID = request.getParameter("orgID");
        if (orgID == null || "".equals(orgID.trim())) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String orgName = request.getParameter("orgName");
        if (orgName == null || "".equals(orgName.trim())) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // check license
        DiscoverySettingsApi discApi = DiscoverySettingsApi.getHandle();
        // When the license count check fails, the message from getLicenseExceedErrorMsg is stored
        // in resp.prop under resultMsg, because getResponseData for 5274 sends exactly that value.
        if (!discApi.checkLicenseCnt()) {
            String resStrMsg = (discApi.getLicenseExceedErrorMsg()).getProperty("resultMsg");
            params.resp.prop.put("resultMsg", resStrMsg);
            params.resp.sendResponse(response, getResponseData(params.resp, 5274));
            return;
        }
        try {
            // The static DiscoveryUtil.ruleSets is reloaded before the organization is added. A
            // failure here is printed, and the add goes ahead with whatever that field already
            // held.
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The outcome is read from keys of the returned Properties: API_ERROR first, then ERROR,
        // and otherwise success with the new object's moid.
        Properties result = MerakiControllerDiscovery.getInstance().addMerakiOrg(orgID, orgName, merakiAPIKey);
        Properties auditProps = new Properties();
        auditProps.put("TIME", System.currentTimeMillis() + "");
        // The operation ID is looked up once and reused by whichever audit branch runs.
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");
        if (result.containsKey("API_ERROR")) {
            String errMessage = result.getProperty("API_ERROR");
            // A failed add has no managed object, so MOID is recorded as -1.
            auditProps.put("MOID", -1);
            auditProps.put("DESCRIPTION", errMessage);
            auditProps.put("LEVEL", 1);
            AuditUtil.getInstance().auditEntry(auditProps);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errMessage));
            return;
        }
        // ERROR must hold an Integer. getResponseData turns it into the reply, and
        // getMessageForAudit turns it into audit text, but the latter fills only codes 5125, 5127,
        // 5145 and 5137. Properties refuses null values, so any other code would make the
        // DESCRIPTION put throw.
        if (result.containsKey("ERROR")) {
            int err = (Integer) result.get("ERROR");
            auditProps.put("MOID", -1);
            auditProps.put("DESCRIPTION", getMessageForAudit(err, orgName));
            auditProps.put("LEVEL", 1);
            AuditUtil.getInstance().auditEntry(auditProps);
            params.resp.sendResponse(response, getResponseData(params.resp, err));
            return;
        }
            // On success the result must carry moid, since Properties rejects a null value.
            auditProps.put("MOID", result.get("moid"));
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addmeraki.success"), orgName));
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
            // Usage of the MERAKI feature is recorded. The whole result is then placed in
            // resp.prop as deviceMap before addDeviceResponse is called to answer.
            APIDBUtil.getInstance().updateMETrackFeatureDetails("MERAKI");
            params.resp.prop.put("deviceMap", result);
            params.resp.addDeviceResponse(params, request, params.response);
    }
     
     /**
      * Lists Meraki MX devices under a controller. The networkMOName filter is optional and passed
      * through as is, possibly null. The MS, MR, MV and MG handlers below follow the same shape,
      * each with its own MerakiAPIUtil call.
      */
     public void getMXDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String nwFilter = request.getParameter("networkMOName");
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMXDevices(controllerName, nwFilter);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }
     
    /**
     * Same shape as getMXDevices, backed by getMSDevices.
     */
    public void getMSDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String nwFilter = request.getParameter("networkMOName");
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMSDevices(controllerName, nwFilter);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }
     
     /**
      * Same shape as getMXDevices, backed by getMRDevices.
      */
     public void getMRDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String nwFilter = request.getParameter("networkMOName");
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMRDevices(controllerName, nwFilter);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }
     
    /**
     * Same shape as getMXDevices, backed by getMVDevices.
     */
    public void getMVDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String nwFilter = request.getParameter("networkMOName");
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMVDevices(controllerName, nwFilter);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Same shape as getMXDevices, backed by getMGDevices.
     */
    public void getMGDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String nwFilter = request.getParameter("networkMOName");
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMGDevices(controllerName, nwFilter);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Shares MerakiAPIUtil.getDownMerakiDevices with getDownMerakiAPs. This handler passes false,
     * and the AP handler passes true.
     */
    public void getDownMerakiDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getDownMerakiDevices(controllerName, false);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Same call as getDownMerakiDevices, but with true as the second argument.
     */
    public void getDownMerakiAPs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getDownMerakiDevices(controllerName, true);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Requires only deviceName and relays the rows from getCtrlrNetwrokMRSummary.
     */
    public void getCtrlrNetwrokMRSummary(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getCtrlrNetwrokMRSummary(deviceName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * The number of entries requested is fixed at 5 here, unlike getTopAPByNetworkUsage, which
     * takes its count from the request.
     */
    public void getTopDevicesByNwUsage(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getTopDevicesByNwUsage(deviceName, 5);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Also requests a fixed count of 5, here for SSIDs.
     */
    public void getTopSSIDByNwUsage(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getTopSSIDByNwUsage(deviceName, 5);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Lists Meraki clients for a controller, requiring only deviceName.
     */
    public void getMerakiClientsList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMerakiClientsList(deviceName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Requires both the controller name and networkMOName, and names whichever is missing in the
     * 5003 reply.
     */
    public void getMerakiClientsForNetwork(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String networkMOName = request.getParameter("networkMOName");
        if (networkMOName == null || networkMOName.isEmpty()) {
            params.resp.prop.put("params", "networkMOName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMerakiClientsForNetwork(deviceName, networkMOName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }
    
    /**
     * page and row are optional and reach getMRClients as unparsed strings, possibly null. The
     * result map is rendered with mapToJSON.
     */
    public void getMRClients(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String page = request.getParameter("page");
        String row = request.getParameter("row");
        Map clients = MerakiAPIUtil.getInstance().getMRClients(deviceName, page, row);
        params.resp.sendResponse(response, util.mapToJSON(clients));
    }
    
    /**
     * Lists MR SSIDs for a device, requiring only deviceName.
     */
    public void getMRSSIDs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMRSSIDs(deviceName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Requires both deviceName and networkMOName, and returns the topology Map through mapToJSON.
     */
    public void getMerakiNetworkTopology(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String networkMOName = request.getParameter("networkMOName");
        if (networkMOName == null || networkMOName.isEmpty()) {
            params.resp.prop.put("params", "networkMOName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        Map toRet = MerakiAPIUtil.getInstance().getMerakiNetworkTopology(controllerName, networkMOName);
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    /**
     * Backed by getMerakiDeviceByNetwork, whose Map result is sent as returned.
     */
    public void getDeviceCountForNetwork(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        Map toRet = MerakiAPIUtil.getInstance().getMerakiDeviceByNetwork(controllerName);
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    /**
     * Returns network detail rows for a controller, requiring only deviceName.
     */
    public void getMerakiNetworkDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMerakiNetworkDetails(controllerName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Returns Meraki rogue SSID rows for a controller, requiring only deviceName.
     */
    public void getMerakiRogueSSIDs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List<Properties> toRet = MerakiAPIUtil.getInstance().getMerakiRogueSSIDs(controllerName);
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Has no required parameters. deviceName, model and moID may each be null, and all three are
     * forwarded to getMerakiNetworkList.
     */
    public void getMerakiNetworkList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        String model = request.getParameter("model");
        String deviceMoid = request.getParameter("moID");
        Map toRet = MerakiAPIUtil.getInstance().getMerakiNetworkList(controllerName, model, deviceMoid);
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    /**
     * Returns a summary Map for a controller, requiring only deviceName.
     */
    public void getMerakiDeviceSummary(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        Map summary = MerakiAPIUtil.getInstance().getMerakiDeviceSummary(controllerName);
        params.resp.sendResponse(response, util.mapToJSON(summary));
    }

    /**
     * Pages port details like getMRClients, passing page and row through unparsed.
     */
    public void getMSPortsDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String controllerName = request.getParameter("deviceName");
        if (controllerName == null || controllerName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String page = request.getParameter("page");
        String row = request.getParameter("row");
        Map portDetails = MerakiAPIUtil.getInstance().getMSPortsDetails(controllerName, page, row);
        params.resp.sendResponse(response, util.mapToJSON(portDetails));

    }
    
    /**
     * Takes no parameters and relays the organization map from MerakiAPIUtil.
     */
    public void getAllOrganizations(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map org = MerakiAPIUtil.getInstance().getAllOrganizations();
        params.resp.sendResponse(response, util.mapToJSON(org));

    }

    /**
     * Meraki counterpart of updateAdvanceMonitoring. It gates by edition instead of license count
     * and does no pruning of the list. After a successful multi-device request it returns without
     * auditing.
     */
    public void updateMerakiDeviceAdvMonitoring(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String action = request.getParameter("action"); //start/stop 
        if (action == null || action.isEmpty()) {
            params.resp.prop.put("params", "action");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // The list is split before the edition checks, so a blocked edition gets 5800 or 5900 only
        // after both parameters were validated. Input "," gives an empty list, which leaves result
        // true and reaches the success reply with no audit rows.
        List<String> deviceList = new ArrayList(Arrays.asList(deviceName.split(",")));
        boolean result = true;
        // The lite edition is tested first and gets 5800; the free edition gets 5900.
        // getResponseData maps each code to its own block message.
        if (NmsUtil.isOPMLiteEdition) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5800));
            return;
        }
        if (NmsUtil.IsFreeEdition()) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5900));
            return;
        }

        if (deviceList.size() > 0) {
            // MerakiAPIUtil applies the action to the whole list in one call and reports a single
            // boolean for all devices.
            result = MerakiAPIUtil.getInstance().updateDeviceAdvanceMonitoring(deviceList, action);
        }
        // A successful request for two or more devices answers with the schedule text and returns
        // before auditing. A failed multi-device request falls through and is audited per device.
        if (deviceList.size() > 1 && result) {
            if (action.equals("start")) {
                String message = "webclient.api.meraki.advancemonitoring.start.schedule";
                params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString(message)).toString());
            } else {
                String message = "webclient.api.meraki.advancemonitoring.stop.schedule";
                params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString(message)).toString());
            }
            return;
        }
        String message;
        // Every value of action other than "start" is treated as stop here, for both the reply and
        // the audit key.
        if (result) {
            if (action.equals("start")) {
                message = "webclient.api.wireless.advancemonitoring.start.success";
                params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString(message)).toString());
            } else {
                message = "webclient.api.wireless.advancemonitoring.stop.success";
                params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString(message)).toString());
            }

        } else {
            if (action.equals("start")) {
                message = "webclient.api.wireless.advancemonitoring.start.failed";
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.wireless.advancemonitoring.startaction.failed")));
            } else {
                message = "webclient.api.wireless.advancemonitoring.stop.failed";
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.wireless.advancemonitoring.stopaction.failed")));
            }

        }
        // Audits each device as updateAdvanceMonitoring does: one shared timestamp, and the
        // OPERATIONID found by message key.
        Map auditOperations = OpManagerServerUtil.auditOperations;
        String operationID = auditOperations.get(message) + "";
        String description = NmsUtil.GetString(message);
        String time = System.currentTimeMillis() + "";
        for (String tempDeviceName : deviceList) {
            Properties auditProps = new Properties();
            auditProps.put("TIME", time);
            auditProps.setProperty("MOID", MODBUtil.getInstance().getMoID(tempDeviceName) + "");
            auditProps.put("OPERATIONID", operationID);
            auditProps.put("DESCRIPTION", description);
            AuditUtil.getInstance().auditEntry(auditProps);
        }
    }
    
    /**
     * Checks an API key against a controller. The result map is read in a fixed order: API_ERROR
     * text becomes a 5000 error, and an ERROR Integer becomes its own code. Otherwise SUCCESS must
     * hold an Integer, because unboxing a missing value throws NullPointerException.
     */
    public void testMerakiAPIKey(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String merakiAPIKey = request.getParameter("merakiAPIKey");
        if (merakiAPIKey == null || merakiAPIKey.isEmpty()) {
            params.resp.prop.put("params", "merakiAPIKey");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        Map result = MerakiAPIUtil.getInstance().testMerakiAPIKey(deviceName, merakiAPIKey);
        if(result.containsKey("API_ERROR")) {
            String errorMsg = (String) result.get("API_ERROR");
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg));
            return;
        }
        if(result.containsKey("ERROR")) {
            int errorMsg = (Integer) result.get("ERROR");
            params.resp.sendResponse(response, getResponseData(params.resp, errorMsg));
            return;
        }
        // Of the codes getResponseData knows, only 5147 returns a generateResponse reply, with the
        // key-valid text. Any other SUCCESS code would be sent through getErrorResponse.
        params.resp.sendResponse(response, getResponseData(params.resp, (Integer) result.get("SUCCESS")));
    } 
    
     /**
      * Stores a new API key for a controller. Both parameters are required, and an audit entry at
      * level 3 is written whether the update succeeds or fails, always with the apiKey.update
      * operation ID.
      */
     public void updateMerakiAPIKey(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String merakiAPIKey = request.getParameter("merakiAPIKey");
        if (merakiAPIKey == null || merakiAPIKey.isEmpty()) {
            params.resp.prop.put("params", "merakiAPIKey");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || deviceName.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // A single boolean decides both the reply and the value recorded as the audit description.
        boolean result = MerakiAPIUtil.getInstance().updateMerakiAPIKey(deviceName, merakiAPIKey);
        String msg = "";
        if (result) {
            msg = "webclient.meraki.apiKey.success";
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString(msg)));
        } else {
            msg = "webclient.meraki.apiKey.failed";
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(msg)));
        }
        Properties auditProps = new Properties();
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.meraki.apiKey.update") + "");
        auditProps.put("DESCRIPTION", msg);
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    /**
     * Builds a reply body from a response code. Each listed code selects a localized message, and
     * the result goes to resp.getErrorResponse with that same code. Codes 5003 and 5274 depend on
     * the params and resultMsg values the caller stored in resp.prop beforehand. A code not
     * listed, such as a license code from WLCLicenseUtil that matches none of these cases, reaches
     * getErrorResponse with a null message.
     */
    private String getResponseData(APIResponse resp, int respCode) {
        String msg = null;
        switch (respCode) {
            case 5003:
                // Example: with resp.prop params set to "top", the parametermissing template is
                // filled with top as its first argument.
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
                break;
            case 5050:
                msg = NmsUtil.GetString("webclient.general.noprivilege");
                break;
            case 5125:
                msg = NmsUtil.GetString("webclient.admin.addnode.error.notexist");
                break;
            case 5127:
                msg = NmsUtil.GetString("webclient.api.adddevice.failed");
                break;
            case 5145:
                msg = NmsUtil.GetString("webclient.api.addmeraki.alreadyexist");
                break;
            case 5147:
                // The only case that returns a non-error reply, built with generateResponse and
                // bypassing getErrorResponse.
                return resp.generateResponse(NmsUtil.GetString("webclient.meraki.apiKey.valid"));
            case 5274:
                // 5274 has no fixed text: the message is the resultMsg that addMeraki copied into
                // resp.prop from the license-exceeded details.
                msg = (String) resp.prop.get("resultMsg");
                break;
            case 5135:
                msg = NmsUtil.GetString("webclient.api.meraki.noOrganization");
                break;
            case 5800:
                msg = NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition");
                break;
            case 5900:
                msg = NmsUtil.GetString("webclient.api.freeEdition.block.wlc");
                break;
            case 5137:
                msg = NmsUtil.GetString("webclient.api.meraki.noOrganization.notExists");
                break;
            case 6000:
                msg = NmsUtil.GetString("webclient.api.wlcap.unauthorized");
                break;
        }
        return resp.getErrorResponse(respCode, msg);
    }

    /**
     * Produces audit text for a failed Meraki add by filling the organization name into a template
     * chosen by code. Only 5125, 5127, 5145 and 5137 are mapped; any other code returns null.
     */
    private String getMessageForAudit(int respCode, String orgName) {
        String msg = null;
        switch (respCode) {
            case 5125:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"), orgName);
                break;
            case 5127:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), orgName);
                break;
            case 5145:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.audit.addmeraki.error.exist"), orgName);
                break;
            case 5137:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.audit.meraki.organization.notExists"), orgName);
                break;
        }
        // Callers that store this result in Properties need a mapped code, since a null value
        // cannot be put there.
        return msg;
    }
}
