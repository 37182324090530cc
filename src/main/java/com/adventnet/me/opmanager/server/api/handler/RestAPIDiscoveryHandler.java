package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlDataUtils;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.layer2.Layer2DBHandler;
import com.calvodex.opmanager.server.layer2.Layer2Util;
import com.calvodex.opmanager.server.vlan.db.VlanObjectPersistence;
import com.me.opmanager.server.discovery.intf.ReDiscoverIntfAPI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;

/**
 * REST entry points that add, delete and query devices, business views, interfaces,
 * VLANs and Layer 2 maps, and send their responses.
 */
public class RestAPIDiscoveryHandler extends DefaultAPIHandler{

    private  LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");
    
    public static String[] searchTypes = {"DEVICE","INTERFACE","ALERT", "URL", "NOTE"};
    
    
    /*
     * API key to add a monitor[s].
     */
    public void addDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        Properties auditProps = new Properties();
        // The overload fills auditProps while it runs, so the audit entry below records what this
        // call did.
        int respCode = addDevice(params, request, auditProps);
        String addDeviceType=request.getParameter("addDeviceType");
        boolean isUCS=false;
        if(addDeviceType!=null){
            isUCS=addDeviceType.equalsIgnoreCase("UCS");
        }
        // The response is sent unless the code is 3002, the isOpUSPM parameter is present, or the
        // code is 5123 for a non-UCS device; a UCS add always sends its 5123 response. The audit
        // entry is written in every case.
        if(respCode != 3002 && request.getParameter("isOpUSPM")==null && (respCode !=5123 || isUCS)){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }

        AuditUtil.getInstance().auditEntry(auditProps);
    }
    public void addWLCDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        Properties auditProps = new Properties();
        int respCode = addWLCDevice(params, request, auditProps);
        // Codes 3002 and 5123 send no response here and instead update the WLC feature tracking;
        // every other code is answered directly.
        if(respCode != 3002 && respCode !=5123){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        else{
            APIDBUtil.getInstance().updateMETrackFeatureDetails("WLC");
        }
        AuditUtil.getInstance().auditEntry(auditProps);
        // The controller named by deviceName is removed from the WLC cache after the add and
        // audit, whatever the result code was.
        String deviceName = request.getParameter("deviceName");
        if(deviceName != null){
            WLCAPIUtil.getInstance().removeWLCFromCache(deviceName);
        }
    }
    public void addIPMIDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        Properties auditProps = new Properties();
        int respCode = addIPMIDevice(params, request, auditProps);
        // Codes 3002 and 5123 send no response from this method; the audit entry is still written.
        if(respCode != 3002 && respCode !=5123){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    /*
     * API key to delete a monitor[s].
     */
    public void deleteDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        int respCode = deleteDevice(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    /*
     * API key to delete a monitor group[s].
     */
    public void deleteBusinessView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        int respCode = deleteBusinessView(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    /*
     * API key to removeMonitorFromGroup
     */
    public void removeDeviceFromBV(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        int respCode = removeDeviceFromBV(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    /**
     * API Key to add device to gmap
     */
    public void addDeviceToGMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        int respCode = addDeviceToGMap(params, request);

        // Code 3004 hides the pending "add to GMap/ZMap" prompt before the response is chosen.
        if(respCode == 3004){
            MessageProvider.getInstance().hideMessageForAction("ADD_GMAP_ZMAP_ACTION");
            
            // A missing isAPIClient session attribute counts as false, so only API clients get the
            // GMap object list in place of the plain result.
            boolean isApiclient = (request.getSession().getAttribute("isAPIClient") == null) ? false: (Boolean)request.getSession().getAttribute("isAPIClient");
            if(isApiclient){
                Map deviceMap   = dbUtil.getGMapObjects(request.getParameter("deviceName"));
                java.util.List deviceList = (java.util.List)deviceMap.get("GMapDetails");
                params.resp.sendResponse(response, util.listToJSON(deviceList));
                return;
            }
        }
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));

    }

    /**
     * API key to discover VLANs
     */
    public void discoverVLANs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The Lite edition rejects this call with 5800 before any parameter is read.
        if (NmsUtil.isOPMLiteEdition) {
        params.resp.sendResponse(response, getResponseData(params.resp, 5800));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if(deviceName != null && !deviceName.isEmpty()){
            String[] deviceList = deviceName.split(",");
        java.util.List moList = com.calvodex.opmanager.server.vlan.util.VlanUtil.getInstance().getManagedObjects(Arrays.asList(deviceList));
            // None of the comma-separated names matched a managed object, so the call is answered
            // with 5009 against deviceName.
            if(moList.isEmpty()){
                params.resp.prop.put("param","deviceName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            // The VLAN limit check and the discovery start run only on OPM or OPMPLUS; other
            // editions skip both and still get the "discovery initiated" response.
            if(NmsUtil.isOPM || NmsUtil.isOPMPLUS){
                int existingVLANsCount = VlanObjectPersistence.PERSISTENCE.getAllVlansCount();
            int maxVLANsCount = new Integer(DiscoveryUtil.getInstance().maxVlansCount);
                // A limit of -1 means no limit. Otherwise discovery is refused once the stored
                // VLAN count has reached the limit; with a limit of 500 and 500 stored VLANs it is
                // refused.
                if(maxVLANsCount != -1 && existingVLANsCount >= maxVLANsCount){
                    String vlanLimitMsg = MessageFormat.format(NmsUtil.GetString("webclient.vlan.discovery.limitation"), maxVLANsCount);
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, vlanLimitMsg));
                    return;
                }
            com.calvodex.opmanager.server.vlan.discovery.VlanDiscoveryServer.getInstance().startVlanDiscovery(moList, true);
           }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.vlan.discovery.initiated")));
            return;
        }
        // This branch is reached for a missing or empty deviceName; it answers with 5003.
        params.resp.prop.put("params","deviceName");
        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    }

    /**
     * API key to delete VLANs
     */
    public void deleteVLANs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String vlanName = request.getParameter("vlanName");
        if(vlanName != null && !vlanName.isEmpty()){
            // Only VLAN names that exist in persistence are returned, so unknown names in the
            // comma list are skipped without error.
            java.util.List<String> vlanList = VlanObjectPersistence.PERSISTENCE.getVlanList(vlanName.split(","));
            // If none of the names exist, nothing is deleted and the call is answered with 5009.
            if(vlanList.isEmpty()){
                params.resp.prop.put("param","vlanName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            VlanObjectPersistence.PERSISTENCE.deleteObject(vlanList);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.vlan.delete.success")));
            return;
        }
        params.resp.prop.put("params","vlanName");
        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    }

    /**
     * The caller gets the response written by allUrlResponse; the return value is always 0.
     */
    private int getUrlDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Vector viewList = UrlDataUtils.getInstance().getMapProperties(request);
        params.resp.prop.put("alarmList", viewList);
        params.resp.allUrlResponse(params, request, response);
        return 0;
    }

    /**
     * API key to get all interfaces of a device
     */
    public void getAllInterfacesForDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        if (NmsUtil.isOPMLiteEdition) {
        params.resp.sendResponse(response, getResponseData(params.resp, 5800));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if(deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }   
        // deviceName may hold several comma-separated names for this existence check, but the MO
        // ID lookup below uses the whole string.
        DataObject dataObj = dbUtil.getDevicesDO(deviceName.split(","));
        if(dataObj.isEmpty()){
            params.resp.prop.put("deviceName",deviceName);
            params.resp.sendResponse(response, getResponseData(params.resp, 5051));
            return;
        }
        CredentialsUtil cuHandle = CredentialsUtil.getInstance();
        Long moID = MODBUtil.getInstance().getMoID(deviceName);
        DataObject snmpcredDO = cuHandle.getSnmpCredMapDO(moID);
        // Interfaces are fetched from the device over SNMP, so a device with no SNMP credential
        // mapping is answered with a message before any fetch.
        if(snmpcredDO.isEmpty()){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.opm.nosnmpcred")));
            return;
        }
        java.util.List intfList = new ArrayList();
        Map intfMap = new TreeMap();
           try {
          ReDiscoverIntfAPI discIntf = new ReDiscoverIntfAPI(deviceName);
          intfMap=discIntf.getAllInterfacesFromDevice(intfList);
              // Reserved negative keys sit next to the interface entries. -1 holds the fetch time,
              // -3 holds the collected list, and -2, when present, holds an error text.
              intfMap.put( (long) -1 , Long.valueOf(System.currentTimeMillis()));
              intfMap.put((long)-3 , intfList);
              if(intfMap.containsKey((long)-2)){
                  String msgErr = (String)intfMap.get((long)-2);
                  // A -2 error other than "No Interfaces" sends no response at all.
                  if(msgErr.equals("No Interfaces")){
                      params.resp.prop.put("params", "deviceName");
                      params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.listintf.notfound")));
                  }
              }else{
                  // The fetched map, with its -1 and -3 entries, is stored on the rediscovery
                  // object before the list is returned.
                  discIntf.setIntfDetails(intfMap);
                  params.resp.sendResponse(response, util.listToJSON(intfList));
              }
          }
         catch (Exception x) {
             x.printStackTrace();
            String msg=NmsUtil.GetString("webclient.interface.rediscovery.failmessage");
               params.resp.prop.put("params", "deviceName");
               params.resp.sendResponse(response, params.resp.getErrorResponse(3014, msg));
          }
    }

    public void updateInterfaces(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
            String deviceName = request.getParameter("deviceName");
        if(deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        try {
            ReDiscoverIntfAPI discIntf = new ReDiscoverIntfAPI(deviceName);
            String update = request.getParameter("update");
            if(update==null){
                params.resp.prop.put("params", "update");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            // With update=false only the stored details are read and success is reported; nothing
            // is added.
            if("false".equals(update)){
                discIntf.getIntfDetails();
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.interfaces.update.success")));
                return;
            }

            // A missing or non-array interfaceIDs parameter makes the JSONArray constructor throw.
            // The catch below then only logs it and sends no response.
            JSONArray interfaceIDs = new JSONArray(request.getParameter("interfaceIDs"));
            if(interfaceIDs == null || interfaceIDs.isEmpty()){
                params.resp.prop.put("params", "interfaceIDs");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
           
            java.util.List<String> selectedIntfs = new ArrayList();
            for(int i = 0; i < interfaceIDs.length(); i++){
                // Each ID must be numeric because getLong throws otherwise. IDs are compared as
                // strings, so 0012 becomes "12".
                selectedIntfs.add(String.valueOf(interfaceIDs.getLong(i)));
            }

            Map intfMap = discIntf.getIntfDetails();
            if(intfMap == null || intfMap.isEmpty()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.discovery.interface.failed")));
                return;
            }
        // The -1 timestamp entry is dropped so that only interface entries and the remaining
        // reserved keys reach addIntfDetails.
        intfMap.remove(Long.valueOf(-1));
        boolean isExceeded = discIntf.addIntfDetails(intfMap, selectedIntfs);
            // True means adding the selection would exceed InterfaceHandlingDBUtil.MAX_INTF_COUNT.
            if(isExceeded){
                String msg=MessageFormat.format(NmsUtil.GetString("webclient.topo.actions.intf.count.exceeded"), InterfaceHandlingDBUtil.MAX_INTF_COUNT);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
            }else{
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.interfaces.update.success")));
            }
            // Interface messages are refreshed after either outcome of the add.
            OpManagerUtil.getInstance().handleInterfaceMsgs();
        }catch (Exception ex) {
            ex.printStackTrace();
        } 
    }

    /**
     * This returns the JSON of the requested interface indexes that exist on the device, or null
     * when none match or the fetch fails.
     */
    private String getJsonDataForIdex(String deviceName, String indexList){
        try {
            ReDiscoverIntfAPI discIntf = new ReDiscoverIntfAPI(deviceName);
            Map<Long, Properties> intfProps = discIntf.getAllInterfacesFromDevice();
            Map<Object, Object> returnProps = new HashMap<Object, Object>();
            String[] indices = indexList.split(",");
            for(int i=0;i<indices.length;i++){
                try {
                    // A non-numeric index is logged and skipped, and the remaining indexes are
                    // still processed.
                    Long index = Long.parseLong(indices[i]);
                    Properties props = intfProps.get(index);
                    if(props != null){
                        returnProps.put(index, props);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(returnProps.isEmpty()){
                return null;
            }
            return util.mapToJSON(returnProps);
        } 
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void addLayer2Map(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        int respCode  =  addLayer2Mapping(params, request, response);
        String mapName = request.getParameter("mapName");
        // The map ID is looked up by name before the result is checked, so error responses also
        // carry whatever ID that name resolves to.
        long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
        // On 3015 a success JSON with the map ID is sent. Code 3015 is not 0, so it also falls
        // into the branch below and a second response is sent through getResponseData.
        if(respCode == 3015){
            Map respMap = new HashMap();
            respMap.put("mapId", mapId);
            respMap.put("mapName", mapName);
            respMap.put("message", NmsUtil.GetString("webclient.api.layer2.addmapsuccess"));
            respMap.put("code", 3015);
            params.resp.sendResponse(response, util.mapToJSON(respMap));
        }
        // Code 0 sends no response from this method; it only hides the pending "add Layer 2 map"
        // prompt.
        if(respCode == 0) {
            MessageProvider.getInstance().hideMessageForAction("ADD_LAYER2MAP_ACTION");
        }
        if(respCode != 0) {
            // 5242 (seed credential failure) and 5187 (mapping not found) get an error object that
            // carries the map ID and name; other codes use the standard response.
            if(respCode == 5242 || respCode == 5187){
                Map resp = new HashMap();
                Map respMap = new HashMap();
                respMap.put("mapId", mapId);
                respMap.put("mapName", mapName);
                if(respCode == 5242){
                    respMap.put("message", MessageFormat.format(NmsUtil.GetString("webclient.map.layer2.seed.credentialfailed"), mapName));
                    respMap.put("code", 5242);
                }else if(respCode == 5187){
                    respMap.put("message", NmsUtil.GetString("webclient.api.layer2.mapping.notexist"));
                    respMap.put("code", 5187);
                }
                resp.put("error", respMap);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            }else{
                params.resp.sendResponse(response, getResponseData(params.resp, respCode));
            }
        }
    }

    public void editLayer2Configuration(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        java.util.Collection allowedPermissions = new HashSet();
        allowedPermissions.add("mapsWrite");
        allowedPermissions.add("discoveryWrite");
        // The user must hold both mapsWrite and discoveryWrite; lacking either gives 5050.
        if(!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)){
          params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        int respCode  =  editLayer2Mapping(params, request, response);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void deleteLayer2Map(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        java.util.Collection allowedPermissions = new HashSet();
        allowedPermissions.add("mapsWrite");
        allowedPermissions.add("discoveryWrite");
        if(!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)){
             params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        int respCode  =  deleteLayer2Mapping(params, request, response);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    public void discoverLayer2Map(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        java.util.Collection allowedPermissions = new HashSet();
        allowedPermissions.add("mapsWrite");
        allowedPermissions.add("discoveryWrite");
        if(!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)){
              params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        int respCode  =  discoverLayer2Mapping(params, request, response);
        // Code 0 sends no response from this method.
        if(respCode != 0){
            if(respCode == 5242 || respCode == 5187){
                Map resp = new HashMap();
                Map respMap = new HashMap();
                String l2MapId = request.getParameter("mapId");
                // mapId is only read on these two error codes; a missing or non-numeric value
                // throws here.
                Long mapId = Long.valueOf(l2MapId);
                String mapName = Layer2Util.getInstance().getL2MapName(mapId);
                respMap.put("mapId", mapId);
                respMap.put("mapName", mapName);
                if(respCode == 5242){
                    respMap.put("message", MessageFormat.format(NmsUtil.GetString("webclient.map.layer2.seed.credentialfailed"), mapName));
                    respMap.put("code", 5242);
                }else if(respCode == 5187){
                    respMap.put("message", NmsUtil.GetString("webclient.api.layer2.mapping.notexist"));
                    respMap.put("code", 5187);
                }
                resp.put("error", respMap);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            }else{
                params.resp.sendResponse(response, getResponseData(params.resp, respCode));
            }
        }

    }
}
