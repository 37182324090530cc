package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryHandler;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;

// Request handlers that look up Hyper-V and Xen entities and hardware monitoring settings
// for a device, then write the result to the response.
public class DeviceApiHandler extends DefaultAPIHandler {


    /**
     * Chooses the disk lookup by "type". "HyperV-Host" resolves the name as a host and "HyperV-VM"
     * resolves it as a VM. With no type, the host is tried first and the VM second, so a name that
     * matches both is answered as a host.
     */
    public void getHyperVDiskDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        String type = request.getParameter("type");
        long hostID = -1;
        long vmID = -1;
        if (type != null && !"".equals(type)) {
            if (type.equals("HyperV-Host")) {
                hostID = HyperVUtil.getInstance().getHyperVHostID(nameOfTheMO);
                // -1 is the "not found" value from the lookup. A miss answers with error 5009 and
                // names "name" as the bad parameter.
                if (hostID != -1) {
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(HyperVUtil.getInstance().getHyperVHostDiskDetails(hostID));
                    params.resp.sendResponse(params.response, jsonData.toString());
                } else {
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                }
            } else if (type.equals("HyperV-VM")) {
                vmID = HyperVUtil.getInstance().getHyperVVMID(nameOfTheMO);
                if (vmID != -1) {
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(HyperVUtil.getInstance().getHyperVDiskShareForVM(vmID));
                    params.resp.sendResponse(params.response, jsonData.toString());
                } else {
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                }
            }
        } else {
            hostID = HyperVUtil.getInstance().getHyperVHostID(nameOfTheMO);
            if (hostID != -1) {
                JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(HyperVUtil.getInstance().getHyperVHostDiskDetails(hostID));
                params.resp.sendResponse(params.response, jsonData.toString());
            } else {
                // Reached only when the name is not a known host; a VM by that name is tried next.
                vmID = HyperVUtil.getInstance().getHyperVVMID(nameOfTheMO);
                if (vmID != -1) {
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(HyperVUtil.getInstance().getHyperVDiskShareForVM(vmID));
                    params.resp.sendResponse(params.response, jsonData.toString());
                } else {
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                }
            }
        }
    }

    /**
     * Returns the virtual NICs of a Hyper-V VM. The name must resolve to a VM ID; host names are
     * not tried.
     */
    public void getHyperVVNICs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        long vmID = HyperVUtil.getInstance().getHyperVVMID(nameOfTheMO);
        if (vmID != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(HyperVUtil.getInstance().getHyperVNICForVM(vmID));
            params.resp.sendResponse(params.response, jsonData.toString());
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }
    }

    /**
     * Returns resource-sharing details for a Hyper-V host. The name must resolve to a host ID.
     */
    public void getHyperVResAllocationDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        long hostID = -1;

        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        hostID = HyperVUtil.getInstance().getHyperVHostID(nameOfTheMO);
        if (hostID != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(HyperVUtil.getInstance().getHyperVResourceSharingForHost(hostID));
            params.resp.sendResponse(params.response, jsonData.toString());
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }
    }

    /**
     * Returns the NIC details of a Hyper-V host, keyed by the host ID found from the name.
     */
    public void getHyperVHostNICDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        long hostID = -1;

        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        hostID = HyperVUtil.getInstance().getHyperVHostID(nameOfTheMO);
        if (hostID != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(HyperVUtil.getInstance().getHyperVHostNICDetails(hostID));
            params.resp.sendResponse(params.response, jsonData.toString());
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }

    }

    /**
     * Blocked for the lite and standard editions before any parameter is read, so those editions
     * always get the edition error whatever the request holds.
     */
    public void getHyperVInventoryForUpdate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isOPMLiteEdition) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition")));
            return;
        } else if (NmsUtil.isOPMStandardEdition) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition")));
            return;
        }
        String nameOfTheMO = request.getParameter("name");
        // Only a null name is rejected here, with error 5003.
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        // On a cache miss the device is looked up by name in the topology. If found, it is added
        // to the cache, so later calls for the same name hit the cache.
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(nameOfTheMO);
        if(device == null) {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerObject obj = (OpManagerObject) topoAPI.getByName(nameOfTheMO);
            if (obj == null) {
                params.resp.prop.put("params", "name");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            device = DeviceCacheHandler.getInstance().addDevice(obj);
        }

        if (device != null) {
            // 4 and 5 are the unmanaged device states
            if(device.getState().intValue() == 4 || device.getState().intValue() == 5) {
                VirtualLogger.printLog(1, nameOfTheMO + " is unmanaged. So cannot proceed with fetching child entities list");
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.rediscovery.unmanaged")));
                return;
            }
        }

        // Checked after the unmanaged state, so an unmanaged device reports that reason rather
        // than reachability.
        if (VirtualizationUtil.isDevicePrimaryStateDown(nameOfTheMO)) {
            VirtualLogger.printLog(1, nameOfTheMO + " HA Primary state is down... so cannot proceed with updateInventory");
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.admin.addnode.error.notreachable")));
            return;
        }

        // Only the listed inventory keys are copied out, plus moid and deviceName. A map carrying
        // "ErrorMessage" is treated as a failure, and that text is sent back as the error.
        Map inventoryMap = HyperVDiscoveryUtil.getInstance().getHyperVInventoryDetails(device.getDnsName(), nameOfTheMO, null);
        if (inventoryMap != null) {
            if (inventoryMap.get("ErrorMessage") == null) {
                Map toReturn = new HashMap();
                toReturn.put("hostName", inventoryMap.get("hostName"));
                toReturn.put("vmList", inventoryMap.get("vmList"));
                toReturn.put("vmSelectedList", inventoryMap.get("vmSelectedList"));
                toReturn.put("scanInterval", inventoryMap.get("scanInterval"));
                toReturn.put("autoVMDiscovery", inventoryMap.get("autoVMDiscovery"));
                toReturn.put("moid", device.getMoID());
                toReturn.put("deviceName", nameOfTheMO);
                params.resp.sendResponse(response, util.mapToJSON(toReturn));
            } else if (inventoryMap.get("ErrorMessage") != null) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, (String) inventoryMap.get("ErrorMessage")));
            }
        }

    }

    public void updateHyperVInventory(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isOPMLiteEdition) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition")));
            return;
        } else if (NmsUtil.isOPMStandardEdition) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition")));
            return;
        }
        // This handler reads the device from "moName", unlike the others, which use "name".
        String nameOfTheMO = request.getParameter("moName");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        // Same cache-then-topology lookup as the inventory fetch. After this point device is
        // whatever the cache returned, and its DNS name is passed to discovery.
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(nameOfTheMO);
        if(device == null) {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerObject obj = (OpManagerObject) topoAPI.getByName(nameOfTheMO);
            if (obj == null) {
                params.resp.prop.put("params", "name");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            device = DeviceCacheHandler.getInstance().addDevice(obj);
        }
        
        String dnsName = device.getDnsName();
        
        String virtualMachines = request.getParameter("virtualMachines");
        String selectedCreds = request.getParameter("credentialNames");
        String isFirstTimeDiscovery = request.getParameter("isFirstTimeDiscovery");
        String autoVmDiscovery = request.getParameter("isAutoDiscovery");
        String hostName = request.getParameter("hostName");
        // Both flags become true only for the exact, case-sensitive string "true". Anything else,
        // or an absent parameter, leaves them false.
        boolean isFirstTimeDisc = Boolean.FALSE;
        if (isFirstTimeDiscovery != null && isFirstTimeDiscovery.equals("true")) {
            isFirstTimeDisc = Boolean.TRUE;
        }
        boolean autoVmDiscovery_boolean = Boolean.FALSE;
        if (autoVmDiscovery != null && autoVmDiscovery.equals("true")) {
            autoVmDiscovery_boolean = Boolean.TRUE;
        }
        String msg = NmsUtil.GetString("webclient.virtual.hyperv.discovery.failed");
        String status = "false";
        Map resultProp = new HashMap();
        resultProp.put("result", msg);
        resultProp.put("status", status);
        // If any step in this block throws, resultProp keeps the failure message and status
        // "false" set above, so the error branch below runs. A missing "virtualMachines" parameter
        // or a non-numeric "updateInterval" ends up there.
        try {
            String[] credArray = null;
            // When "credentialNames" is absent, credArray stays null and is passed to discovery as
            // null.
            if (selectedCreds != null) {
                credArray = APIUtil.getInstance().trimArray(selectedCreds.split(","));
            }
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to make it
            // growable before it is handed to discovery.
            List<String> selectedVMs = new ArrayList<String>(Arrays.asList(APIUtil.getInstance().trimArray(virtualMachines.split(","))));
            String updateInterval = request.getParameter("updateInterval");
            int scan_interval = Integer.parseInt(updateInterval);
            resultProp = HyperVDiscoveryHandler.getInstance().invokeHyperVDiscovery(nameOfTheMO, dnsName, selectedVMs, isFirstTimeDisc, scan_interval, credArray, autoVmDiscovery_boolean, true, hostName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        status = (String) resultProp.get("status");
        // Only the exact status "SUCCESS" counts as success. Any other value, including null,
        // takes the error branch.
        if (status != null && status.equals("SUCCESS")) {
            // The localized progress text has the device's DNS name filled in by MessageFormat.
            params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.audit.hyperv.add.progress"), dnsName)));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, status));
        }

    }

    /**
     * Both parameters are trimmed before the empty check, so whitespace-only values are rejected
     * with 5009.
     */
    public void getXenDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || "".equals(deviceName.trim())) {
            params.resp.prop.put("param", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        String entityType = request.getParameter("entityType");
        if (entityType == null || "".equals(entityType.trim())) {
            params.resp.prop.put("param", "entityType");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        // An entityType other than "Xen-Host" or "Xen-VM" leaves this map empty, and that empty
        // map is what gets sent.
        Map xenMap = new HashMap();
        if (entityType.equals("Xen-Host")) {
            xenMap = XenUtil.getInstance().getXenServerDetails(deviceName);
        } else if (entityType.equals("Xen-VM")) {
            xenMap = XenUtil.getInstance().getXenVMDetails(deviceName);
        }

        params.resp.sendResponse(response, util.mapToJSON(xenMap));
    }

    /**
     * Lists the VMs on a Xen server. The name must resolve to a server ID, with -1 meaning not
     * found.
     */
    public void getXenVMDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        long serverID = -1;
        serverID = XenUtil.getInstance().getXenServerID(nameOfTheMO);
        if (serverID != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(XenUtil.getInstance().getVMListForServer(serverID));
            params.resp.sendResponse(params.response, jsonData.toString());
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }
    }

    /**
     * Lists the storage repositories of a Xen server, keyed by the server ID found from the name.
     */
    public void getXenSRDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        long serverID = -1;
        serverID = XenUtil.getInstance().getXenServerID(nameOfTheMO);
        if (serverID != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(XenUtil.getInstance().getSRListForServer(serverID));
            params.resp.sendResponse(params.response, jsonData.toString());
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }
    }

    /**
     * Lists the physical interfaces of a Xen server, keyed by the server ID.
     */
    public void getXenPNICDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        long serverID = -1;
        serverID = XenUtil.getInstance().getXenServerID(nameOfTheMO);
        if (serverID != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(XenUtil.getInstance().getPIFListForServer(serverID));
            params.resp.sendResponse(params.response, jsonData.toString());
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }
    }

    /**
     * Lists the virtual interfaces of a Xen VM. The name must resolve to a VM ID, not a server.
     */
    public void getXenVirtualNICs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        long vmID = -1;
        vmID = XenUtil.getInstance().getXenVMID(nameOfTheMO);
        if (vmID != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(XenUtil.getInstance().getVIFListForVM(vmID));
            params.resp.sendResponse(params.response, jsonData.toString());
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }
    }

    /**
     * Lists the virtual disks of a Xen VM, keyed by the VM ID found from the name.
     */
    public void getXenVirtualDisk(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        long vmID = -1;
        vmID = XenUtil.getInstance().getXenVMID(nameOfTheMO);
        if (vmID != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(XenUtil.getInstance().getVDiskListForVM(vmID));
            params.resp.sendResponse(params.response, jsonData.toString());
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }
    }

    public void changeHardwareInterval(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] parameters = {"interval", "deviceName"};
        // getMissingParams returns the names of absent parameters. Any entry stops the request
        // with an error listing them.
        List errList = util.getMissingParams(request, parameters);
        if (!errList.isEmpty()) {
            sendErrorResponse(params, response, errList);
            return;
        }
        String interval = request.getParameter("interval");
        String deviceName = request.getParameter("deviceName");
        if ("".equals(interval) && !util.isNumber(interval)) {
            errList.add("interval");
        }
        Map toReturn = new HashMap();
        try {
            // A non-numeric interval makes parseInt throw. That is caught below and answered with
            // the failure message.
            int monitoringInterval = Integer.parseInt(interval);
            toReturn = HardwareSensorUtil.changeHWPollingInterval(deviceName, monitoringInterval, Boolean.FALSE);
            // A non-empty result from the sensor utility is sent as it is. Only an empty result is
            // replaced by the success message.
            if (toReturn == null || toReturn.isEmpty()) {
                toReturn.put("message", NmsUtil.GetString("webclient.admin.hwpollinginterval.success"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            toReturn.put("message", NmsUtil.GetString("webclient.admin.hwpollinginterval.failure"));
        }
        params.resp.sendResponse(response, util.mapToJSON(toReturn));
    }

    /**
     * The "alarm" value is passed on as the raw string, not parsed to a boolean.
     */
    public void suppressHardwareAlarms(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] parameters = {"alarm", "deviceName"};
        List errList = util.getMissingParams(request, parameters);
        if (!errList.isEmpty()) {
            sendErrorResponse(params, response, errList);
            return;
        }
        String hardwareAlarm = request.getParameter("alarm");
        String deviceName = request.getParameter("deviceName");
        if ("".equals(hardwareAlarm) || !("false".equals(hardwareAlarm) || "true".equals(hardwareAlarm))) {
            errList.add("alarm");
        }
        Map toReturn = new HashMap();
        try {
            toReturn = HardwareSensorUtil.suppressHWAlarms(deviceName, hardwareAlarm);
            // A non-empty result from the sensor utility is returned as it is. Otherwise the
            // success message is added.
            if (toReturn == null || toReturn.isEmpty()) {
                toReturn.put("message", NmsUtil.GetString("webclient.admin.hwsuppressalarms.success"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            toReturn.put("message", NmsUtil.GetString("webclient.admin.hwsuppressalarms.failure"));

        }
        params.resp.sendResponse(response, util.mapToJSON(toReturn));
    }

    /**
     * The "monitoring" value is handed to the sensor utility as the raw string.
     */
    public void enableOrDisableHardwareMonitor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] parameters = {"monitoring", "deviceName"};
        List errList = util.getMissingParams(request, parameters);
        if (!errList.isEmpty()) {
            sendErrorResponse(params, response, errList);
            return;
        }
        Map toReturn = new HashMap();
        String hardwareMonitoring = request.getParameter("monitoring");
        String deviceName = request.getParameter("deviceName");
        if ("".equals(hardwareMonitoring) || !("false".equals(hardwareMonitoring) || "true".equals(hardwareMonitoring))) {
            errList.add("monitoring");
        }
        try {
            toReturn = HardwareSensorUtil.enableorDisableHWforDevice(deviceName, hardwareMonitoring);
            // A non-empty result map is passed through unchanged. An empty one gets the success
            // message.
            if (toReturn == null || toReturn.isEmpty()) {
                toReturn.put("message", NmsUtil.GetString("webclient.admin.hardwaremonitor.success"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            toReturn.put("message", NmsUtil.GetString("webclient.admin.hardwaremonitor.failed"));

        }
        params.resp.sendResponse(response, util.mapToJSON(toReturn));
    }
}
