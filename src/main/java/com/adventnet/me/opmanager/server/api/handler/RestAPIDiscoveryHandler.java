/*
 * Handles the REST actions for device discovery and the features around it: adding devices (plain,
 * WLC, IPMI, storage and SDN), deleting devices, business views and interfaces, VLAN and Layer 2
 * map work, discovery profiles and agent deployment. Each public method reads HttpServletRequest
 * parameters, checks them, calls the discovery, credential, topology, license and persistence
 * utilities, and writes a single reply through params.resp. Most actions are split into a public
 * wrapper and a private worker that returns a numeric code. The wrapper turns that code into text
 * with getResponseData, unless the worker has already written the reply itself (3002 adds, most
 * 5123 duplicates, Layer 2 results returned as 0). Audit data is gathered in a Properties object
 * that the worker fills and the wrapper writes afterwards. The caller's identity comes from
 * APIThreadLocal, and the inherited util and dbUtil helpers do lookups and JSON conversion.
 */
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
import com.calvodex.opmanager.server.layer2.Layer2Constants;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.persistence.Row;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.DiscoveryApiUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscoveryUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OPMCommonTopoListener;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.fw.util.OpmAddSwitchQue;
import com.adventnet.netutils.fw.util.SnmpUtil;
import com.adventnet.netutils.spm.SPMCsvModifyAction;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.WatchUtil;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixCredential;
import com.calvodex.opmanager.nutanix.NutanixCredentialUtil;
import com.calvodex.opmanager.nutanix.NutanixDiscoveryUtil;
import com.calvodex.opmanager.nutanix.NutanixRestAPIHandler;
import com.calvodex.opmanager.nutanix.NutanixStoreData;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryHandler;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryUtil;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.utils.SANUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.server.layer2.Layer2DiscoveryHandler;
import java.util.Iterator;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.nms.eventdb.TrapUtil;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;
import java.util.Enumeration;
import org.json.JSONObject;
import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.me.opmanager.server.util.DisplayNameUpdater;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.me.opstor.discovery.util.SANDiscoveryUtil;
import com.me.opstor.framework.exception.StorageException;
import com.me.opstor.license.SANLicenseChecker;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.apache.commons.io.FilenameUtils;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.sdn.ACIDiscoveryHandler;
import com.me.opmanager.server.discovery.intf.ShallowInterfaceDiscovery;
import java.net.UnknownHostException;
import org.apache.commons.io.IOUtils;

/**
 * REST entry points that add, delete and query devices, business views, interfaces,
 * VLANs and Layer 2 maps, and send their responses.
 *
 * REST entry points for Layer 2 mapping and device discovery, plus the add-WLC-device logic.
 *
 * REST handlers that delete devices and business views and remove devices from a
 * business view, plus a helper that collects NCM-allowed managed object IDs.
 *
 * REST handler for discovery requests. getResponseData turns a numeric response code into a
 * message for the client. Codes not listed there still reach getErrorResponse, with a null
 * message.
 */
public class RestAPIDiscoveryHandler extends DefaultAPIHandler{

    /**
     * Log user taken from LogMgr under the NOTIFLOGS name once per handler instance; nothing in
     * the methods shown here writes to it.
     */
    private  LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");
    
    /**
     * Five search category names held in one public static array, so every instance shares the
     * same entries.
     */
    public static String[] searchTypes = {"DEVICE","INTERFACE","ALERT", "URL", "NOTE"};
    
    
    /*
     * API key to add a monitor[s].
     */
    public void addDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        // Empty audit bag that the private addDevice fills with TIME, MOID, OPERATIONID and,
        // depending on the path, DESCRIPTION and LEVEL. It is written as one audit entry after the
        // reply decision below, so the audit reflects whichever branch the worker ended on.
        Properties auditProps = new Properties();
        // The overload taking Properties does the whole add and returns a code. On several paths
        // it has already written the HTTP reply itself through addDeviceResponse or a hand-built
        // error JSON, which is why the wrapper below filters codes before sending.
        int respCode = addDevice(params, request, auditProps);
        // UCS adds are told apart because the UCS branch of the worker returns 5123 on a duplicate
        // without writing any reply, while the other duplicate paths write their own error JSON
        // first. The wrapper therefore has to know whether a 5123 still needs a message.
        String addDeviceType=request.getParameter("addDeviceType");
        boolean isUCS=false;
        if(addDeviceType!=null){
            isUCS=addDeviceType.equalsIgnoreCase("UCS");
        }
        // No reply is sent here for 3002, where the worker already sent the deviceMap. None is
        // sent for any request that carries isOpUSPM, because that switch-mapping flow writes its
        // own replies. None is sent for 5123 unless the add was UCS. Example: a plain add that
        // hits an existing device returns 5123 after the error JSON has gone out, so nothing more
        // is written; a UCS duplicate gets the alreadyexist text here.
        if(respCode != 3002 && request.getParameter("isOpUSPM")==null && (respCode !=5123 || isUCS)){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }

        // Runs on every path that returns normally, validation failures included. Because the
        // worker puts TIME and OPERATIONID in the bag before its first check, even a missing
        // deviceName produces an audit entry.
        AuditUtil.getInstance().auditEntry(auditProps);
    }
    public void addWLCDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        // Same pattern as addDevice: the worker fills this bag and it is audited after the reply
        // decision.
        Properties auditProps = new Properties();
        int respCode = addWLCDevice(params, request, auditProps);
        // The WLC worker writes its own reply for 3002 (deviceMap through addDeviceResponse) and
        // for 5123 (the duplicate error JSON). Every other code, including the license code
        // returned first, is turned into text here.
        if(respCode != 3002 && respCode !=5123){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        else{
            // The WLC feature-usage counter is bumped only for 3002 and 5123, the two outcomes
            // where the add got as far as discovery and found or created a device.
            APIDBUtil.getInstance().updateMETrackFeatureDetails("WLC");
        }
        AuditUtil.getInstance().auditEntry(auditProps);
        // The worker puts deviceName into the WLC cache before discovery. It is removed here on
        // every normal return, whether or not the worker reached the add, so the entry only lasts
        // for the request.
        String deviceName = request.getParameter("deviceName");
        if(deviceName != null){
            WLCAPIUtil.getInstance().removeWLCFromCache(deviceName);
        }
    }
    public void addIPMIDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        // Audit bag for the IPMI worker, written after the reply decision below.
        Properties auditProps = new Properties();
        int respCode = addIPMIDevice(params, request, auditProps);
        // 3002 and 5123 are left to the IPMI worker, which writes deviceMap or the duplicate error
        // JSON on its success and duplicate paths. Validation, credential and vendor failures
        // (5003, 5007, 5600-5603) get their text here.
        if(respCode != 3002 && respCode !=5123){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    /*
     * API key to delete a monitor[s].
     */
    public void deleteDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        // The public deleteDevice returns a code and writes nothing itself. 3001 maps to the
        // delete-success text, and 5003, 5050, 5053 and 5111 map to error messages. The same
        // method is reused by deleteEndpoint through a request attribute.
        int respCode = deleteDevice(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    /*
     * API key to delete a monitor group[s].
     */
    public void deleteBusinessView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        // 3060 from the worker becomes the deletebv success text; 5003, 5006 and 5050 become error
        // replies.
        int respCode = deleteBusinessView(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    /*
     * API key to removeMonitorFromGroup
     */
    public void removeDeviceFromBV(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        // 3061 maps to the remove-device success text, 3063 to the remove-failed error; 5003,
        // 5006, 5009 and 5131 read their placeholders from the prop keys the worker set.
        int respCode = removeDeviceFromBV(params, request);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
    }

    /**
     * API Key to add device to gmap
     */
    public void addDeviceToGMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        // The worker returns 3004 after the map symbol has been added, or an error code with its
        // placeholder already in params.resp.prop.
        int respCode = addDeviceToGMap(params, request);

        if(respCode == 3004){
            // Once a device has been placed, the prompt asking the user to add devices to the
            // world map is hidden.
            MessageProvider.getInstance().hideMessageForAction("ADD_GMAP_ZMAP_ACTION");
            
            // A missing isAPIClient session attribute counts as false. When it is present it must
            // hold a Boolean, because of the cast.
            boolean isApiclient = (request.getSession().getAttribute("isAPIClient") == null) ? false: (Boolean)request.getSession().getAttribute("isAPIClient");
            if(isApiclient){
                // API clients get the stored map details for the device (the GMapDetails list) as
                // JSON in place of the plain success text, and the method returns so that only one
                // reply goes out.
                Map deviceMap   = dbUtil.getGMapObjects(request.getParameter("deviceName"));
                java.util.List deviceList = (java.util.List)deviceMap.get("GMapDetails");
                params.resp.sendResponse(response, util.listToJSON(deviceList));
                return;
            }
        }
            // Reached for every error code and for browser sessions on success; 3004 maps to the
            // gm.adddevice.success text.
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));

    }

    /**
     * API key to discover VLANs
     */
    public void discoverVLANs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Lite edition answers with the 5800 blocked-URL message before any parameter is read.
        if (NmsUtil.isOPMLiteEdition) {
        params.resp.sendResponse(response, getResponseData(params.resp, 5800));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        if(deviceName != null && !deviceName.isEmpty()){
            String[] deviceList = deviceName.split(",");
        // The comma list is resolved to managed objects by VlanUtil. An empty result means no name
        // resolved, which is reported as an invalid deviceName value (5009).
        java.util.List moList = com.calvodex.opmanager.server.vlan.util.VlanUtil.getInstance().getManagedObjects(Arrays.asList(deviceList));
            if(moList.isEmpty()){
                // 5009 reads its placeholder from the 'param' key, while 5003 at the end of the
                // method reads 'params'. Each branch sets the key that its code's message expects.
                params.resp.prop.put("param","deviceName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            // The VLAN limit check and the discovery start are both inside this edition test. On
            // builds where neither isOPM nor isOPMPLUS is set, the initiated message is sent
            // without these two steps.
            if(NmsUtil.isOPM || NmsUtil.isOPMPLUS){
                int existingVLANsCount = VlanObjectPersistence.PERSISTENCE.getAllVlansCount();
            // maxVlansCount from DiscoveryUtil is boxed through new Integer, and -1 means no
            // limit. Example: a limit of 500 with 500 VLANs already stored gives count >= limit,
            // so a 5000 error carrying the formatted limit text is sent and discovery does not
            // start.
            int maxVLANsCount = new Integer(DiscoveryUtil.getInstance().maxVlansCount);
                if(maxVLANsCount != -1 && existingVLANsCount >= maxVLANsCount){
                    String vlanLimitMsg = MessageFormat.format(NmsUtil.GetString("webclient.vlan.discovery.limitation"), maxVLANsCount);
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, vlanLimitMsg));
                    return;
                }
            com.calvodex.opmanager.server.vlan.discovery.VlanDiscoveryServer.getInstance().startVlanDiscovery(moList, true);
           }
            // The reply only reports that discovery was started; the discovery itself runs in
            // VlanDiscoveryServer after the reply has gone.
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.vlan.discovery.initiated")));
            return;
        }
        // Reached when deviceName is missing or empty; the prop key 'params' fills the
        // parametermissing text for 5003.
        params.resp.prop.put("params","deviceName");
        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    }

    /**
     * API key to delete VLANs
     */
    public void deleteVLANs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String vlanName = request.getParameter("vlanName");
        if(vlanName != null && !vlanName.isEmpty()){
            // The comma list goes straight to the persistence layer, which returns the VLAN names
            // it recognises; an empty list leads to 5009 on vlanName and nothing is deleted.
            java.util.List<String> vlanList = VlanObjectPersistence.PERSISTENCE.getVlanList(vlanName.split(","));
            if(vlanList.isEmpty()){
                params.resp.prop.put("param","vlanName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            // Everything that was resolved is deleted in one call, then the localized
            // delete-success message is sent.
            VlanObjectPersistence.PERSISTENCE.deleteObject(vlanList);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.vlan.delete.success")));
            return;
        }
        params.resp.prop.put("params","vlanName");
        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
    }

    /**
     * Puts the URL monitor view list built by UrlDataUtils under alarmList, where
     * APIResponse.allUrlResponse reads it and writes the reply. The return value of 0 carries no
     * status.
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
        
        // Lite edition is refused with 5800 before the device is looked up.
        if (NmsUtil.isOPMLiteEdition) {
        params.resp.sendResponse(response, getResponseData(params.resp, 5800));
            return;
        }
        String deviceName = request.getParameter("deviceName");
        // Only a missing parameter is rejected here with 5003; any supplied value goes on to the
        // device lookup.
        if(deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }   
        // getDevicesDO is given the split list, so the existence check passes if at least one of
        // the names is known; an empty DataObject gives 5051 with the raw deviceName in the
        // message.
        DataObject dataObj = dbUtil.getDevicesDO(deviceName.split(","));
        if(dataObj.isEmpty()){
            params.resp.prop.put("deviceName",deviceName);
            params.resp.sendResponse(response, getResponseData(params.resp, 5051));
            return;
        }
        CredentialsUtil cuHandle = CredentialsUtil.getInstance();
        Long moID = MODBUtil.getInstance().getMoID(deviceName);
        // Interface listing needs SNMP. When no SNMP credential is mapped to the device's MOID,
        // the no-snmpcred text is sent through generateResponse, the success-style reply, not an
        // error code.
        DataObject snmpcredDO = cuHandle.getSnmpCredMapDO(moID);
        if(snmpcredDO.isEmpty()){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.opm.nosnmpcred")));
            return;
        }
        // intfList is filled in place by getAllInterfacesFromDevice. intfMap, keyed by Long, holds
        // the per-interface data plus the negative control slots used below.
        java.util.List intfList = new ArrayList();
        Map intfMap = new TreeMap();
           try {
          ReDiscoverIntfAPI discIntf = new ReDiscoverIntfAPI(deviceName);
          intfMap=discIntf.getAllInterfacesFromDevice(intfList);
              // Control slots: -1 holds the fetch time in milliseconds, -3 holds the list, and -2,
              // when the fetch put it there, holds an error text. Only the text 'No Interfaces' is
              // answered, with the listintf.notfound message.
              intfMap.put( (long) -1 , Long.valueOf(System.currentTimeMillis()));
              intfMap.put((long)-3 , intfList);
              if(intfMap.containsKey((long)-2)){
                  String msgErr = (String)intfMap.get((long)-2);
                  if(msgErr.equals("No Interfaces")){
                      params.resp.prop.put("params", "deviceName");
                      params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.listintf.notfound")));
                  }
              }else{
                  // Without an error, the whole map including the control slots is stored through
                  // setIntfDetails. updateInterfaces later reads it back with getIntfDetails, so a
                  // list call has to come before an update for the same device.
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
        // Only a missing deviceName is checked before ReDiscoverIntfAPI is built from the raw
        // string.
        if(deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        try {
            ReDiscoverIntfAPI discIntf = new ReDiscoverIntfAPI(deviceName);
            String update = request.getParameter("update");
            // update is mandatory (5003 when missing). The value 'false' only calls getIntfDetails
            // and reports success, without adding or changing any interface.
            if(update==null){
                params.resp.prop.put("params", "update");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            if("false".equals(update)){
                discIntf.getIntfDetails();
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.interfaces.update.success")));
                return;
            }

            // interfaceIDs must be a JSON array of numbers. Parsing errors, a missing value
            // included, fall to the catch at the end, which prints the stack trace.
            JSONArray interfaceIDs = new JSONArray(request.getParameter("interfaceIDs"));
            if(interfaceIDs == null || interfaceIDs.isEmpty()){
                params.resp.prop.put("params", "interfaceIDs");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
           
            java.util.List<String> selectedIntfs = new ArrayList();
            // Each element is read as a long and stored as its decimal text, e.g. [101,102]
            // becomes "101" and "102", the form passed to addIntfDetails.
            for(int i = 0; i < interfaceIDs.length(); i++){
                selectedIntfs.add(String.valueOf(interfaceIDs.getLong(i)));
            }

            // Reads the details stored by the earlier getAllInterfacesForDevice call. Null or
            // empty means no listing was stored for this device, and the discovery-failed error is
            // sent.
            Map intfMap = discIntf.getIntfDetails();
            if(intfMap == null || intfMap.isEmpty()){
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.discovery.interface.failed")));
                return;
            }
        // The -1 fetch-time slot is dropped so that it is not handed to addIntfDetails with the
        // selected interfaces.
        intfMap.remove(Long.valueOf(-1));
        // true reports that adding the selection would break the interface limit. The message is
        // formatted with InterfaceHandlingDBUtil.MAX_INTF_COUNT, e.g. a limit of 1000 shows the
        // number 1000 to the user.
        boolean isExceeded = discIntf.addIntfDetails(intfMap, selectedIntfs);
            if(isExceeded){
                String msg=MessageFormat.format(NmsUtil.GetString("webclient.topo.actions.intf.count.exceeded"), InterfaceHandlingDBUtil.MAX_INTF_COUNT);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
            }else{
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.interfaces.update.success")));
            }
            // Runs after either reply, on both the exceeded path and the success path, so the
            // interface messages are refreshed in both cases.
            OpManagerUtil.getInstance().handleInterfaceMsgs();
        }catch (Exception ex) {
            ex.printStackTrace();
        } 
    }

    /**
     * Fetches every interface of the device from the device and keeps the ones whose index is in
     * the comma list. Example: indexList "3,x,7" keeps 3 and 7 if the device reports them; "x"
     * fails parsing, is printed and skipped. Returns the kept entries as JSON, or null when none
     * matched or the fetch failed.
     */
    private String getJsonDataForIdex(String deviceName, String indexList){
        try {
            ReDiscoverIntfAPI discIntf = new ReDiscoverIntfAPI(deviceName);
            Map<Long, Properties> intfProps = discIntf.getAllInterfacesFromDevice();
            Map<Object, Object> returnProps = new HashMap<Object, Object>();
            String[] indices = indexList.split(",");
            for(int i=0;i<indices.length;i++){
                try {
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

        // The worker returns 3015 on success, 5242 or 5187 when discovery ended without a usable
        // map, or a validation code.
        int respCode  =  addLayer2Mapping(params, request, response);
        String mapName = request.getParameter("mapName");
        // The map id is looked up after the worker has run, so on success it is the id of the new
        // map and on a validation failure it is -1; both values go into the custom replies below.
        long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
        // On 3015 a success JSON with the map ID is sent, and nothing further is written.
        if(respCode == 3015){
            Map respMap = new HashMap();
            respMap.put("mapId", mapId);
            respMap.put("mapName", mapName);
            respMap.put("message", NmsUtil.GetString("webclient.api.layer2.addmapsuccess"));
            respMap.put("code", 3015);
            params.resp.sendResponse(response, util.mapToJSON(respMap));
            return;
        }
        if(respCode == 0) {
            // The add-Layer-2-map prompt is hidden when the code is 0.
            MessageProvider.getInstance().hideMessageForAction("ADD_LAYER2MAP_ACTION");
        }
        if(respCode != 0) {
            // 5242 (the seed credential failed) and 5187 (no mapping found) get a custom error
            // object that carries mapId and mapName, instead of the generic text, so the client
            // learns which map was created even though discovery did not succeed.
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
                // Validation failures such as 5003, 5009, 5126, 5184 or 5800 use the generic
                // code-to-text table.
                params.resp.sendResponse(response, getResponseData(params.resp, respCode));
            }
        }
    }

    public void editLayer2Configuration(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Both mapsWrite and discoveryWrite are needed because checkUserHasAllPermission requires
        // every listed permission; a user holding only one of them gets 5050.
        java.util.Collection allowedPermissions = new HashSet();
        allowedPermissions.add("mapsWrite");
        allowedPermissions.add("discoveryWrite");
        if(!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)){
          params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        // The edit worker returns 3017 on success or 3018 on failure, or a validation code, and
        // each of these goes through the text table.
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
        // The delete worker returns 3016 when the maps are gone, 5185 when the delete call fails,
        // or a validation code.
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
        // 0 means getDiscoveredLayer2Mapping has already written the discovered map data, so
        // nothing more is sent.
        int respCode  =  discoverLayer2Mapping(params, request, response);
        if(respCode != 0){
            if(respCode == 5242 || respCode == 5187){
                Map resp = new HashMap();
                Map respMap = new HashMap();
                // 5242 and 5187 only come back after the worker has confirmed that mapId is
                // numeric and names a map, so the Long.valueOf and name lookup here work on a
                // known id.
                String l2MapId = request.getParameter("mapId");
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

    public void getDiscoveredLayer2Map(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike the edit, delete and discover wrappers, this read path runs without the
        // mapsWrite/discoveryWrite permission check.
        int respCode = getDiscoveredLayer2Mapping(params, request, response);
        if(respCode != 0) {
            if (respCode == 5242 || respCode == 5187) {
                Map resp = new HashMap();
                Map respMap = new HashMap();
                String l2MapId = request.getParameter("mapId");
                // Long.valueOf parses the same mapId that the worker has already parsed, so a
                // non-numeric value would have thrown before reaching this line.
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
            // Other non-zero codes are 5003 for a missing mapId and 5009 for an unknown layOut
            // value.
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    public void getLayer2Configuration(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Collection allowedPermissions = new HashSet();
        allowedPermissions.add("mapsWrite");
        allowedPermissions.add("discoveryWrite");
        if (!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        int respCode = getL2Configuration(params, request, response);
        // 0 means the configuration JSON has already been sent; otherwise the code is 5003 or
        // 5278.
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
        // Non-zero codes are the validation results: 5800 on Lite, 5003 for a missing parameter,
        // 5278 for an unknown map, and 15210 when none of the named devices belongs to the map.
        if(respCode != 0){
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    private int addWLCDevice(APIRequestParams params,HttpServletRequest request, Properties auditProps) throws Exception{
        // License gate comes first: any non-zero code from WLCLicenseUtil for ADD_ACTION on
        // WLCOBJECT is returned unchanged and turned into text by the wrapper, before any
        // parameter is read.
        int responseCode = WLCLicenseUtil.getInstance().isActionAllowed("ADD_ACTION", "WLCOBJECT");
        if(responseCode != 0){
            return responseCode;
        }
        String deviceName = request.getParameter("deviceName");
        if(deviceName == null){
            params.resp.prop.put("params", "deviceName");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName"));
            auditProps.put("LEVEL", 1);
            return 5003;
        }
        String netmask = null, networkAddr = null;
        boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
        if (isIPv6Addr) {
            if (networkAddr == null) {
                int index = deviceName.lastIndexOf(":");
                networkAddr = deviceName.substring(0, index) + ":0";
            }
        } else {
            netmask = "255.255.255.0";
        }
        // credentialName and wlcModel are both mandatory and non-empty; each missing one gets 5003
        // with its own name in the params placeholder and a level-1 audit description.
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
        auditProps.put("MOID", -1); // INITIALIZING FIRST
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") +"");
        // The model name is looked up in WLCAPIUtil's model table. 5129 uses the wlcModel prop
        // placeholder to name the unknown model.
        String sysOIDOfGivenModel = WLCAPIUtil.getInstance().getSysOIDforWLCModelName(wlcModel);
        if(sysOIDOfGivenModel == null){ //Model does not exist
            params.resp.prop.put("wlcModel", wlcModel);
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelnotexist"), wlcModel));
            auditProps.put("LEVEL", 1);
            return 5129;
        }
        // For a vendor entry the device only has to report a sysOID that starts with the vendor's
        // sysOID. For a single-model entry the device sysOID must match it exactly.
        boolean isVendorModel = WLCAPIUtil.getInstance().isVendorModel(wlcModel);
        // Credential names are split on commas and trimmed. errorType starts as CREDENTIAL_FAILED,
        // so if no credential gives a usable sysOID and none of the fatal errors occurs, the
        // result is the wrong-credential code 5133.
        String[] credNames = util.trimArray(credName.split(","));
        CredentialTest credTest = new CredentialTest();
        String errorType = "CREDENTIAL_FAILED";
        // A one-element array, because performNmapDiscoveryForADevice and
        // DiscoverySettingsApi.addDevice both take credential arrays; it ends up holding only the
        // credential that matched.
        String[] correctCredential = new String[1];
        // The first credential that returns a sysOID decides the outcome: a match records the
        // credential and stops with NONE, while a mismatch returns 5130 at once without trying the
        // remaining credentials. CREDENTIAL_NOT_EXIST or EXCEPTION also stops the loop.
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
                if(isVendorModel){//if a vendor name is given as input, check whether the device sysOID starts with the vendor sysOID
                    // isVendorModel is overwritten with the prefix result, so from here on it
                    // means that the device sits under the vendor prefix. Example: vendor OID P
                    // with device OID P.12.3 gives true, and the device is accepted.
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
        // After the loop errorType is NONE only when a credential matched. CREDENTIAL_FAILED
        // becomes 5133, while CREDENTIAL_NOT_EXIST and EXCEPTION both become 5120 with the same
        // not-exist audit text.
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
        try{
            // Group rule sets are reloaded into the static DiscoveryUtil.ruleSets before
            // discovery. A failure is only printed, and discovery continues with whatever rule
            // sets were already loaded.
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try{
            // The resolved IP and the canonical DNS name, lower-cased and without a trailing dot
            // (e.g. "Core1." becomes "core1"), are handed to deleteExternalObjectMO so that
            // entries recorded for the device as an external node are cleared before it is added
            // as managed. Resolution errors are printed and do not stop the add.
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

        // Added to the WLC cache before discovery; the public wrapper removes the same name after
        // this method returns.
        WLCAPIUtil.getInstance().addWLCToCache(deviceName);

        Discovery discovery = new Discovery();
        // Single-device discovery runs with only the matched credential. A message of "Device
        // already exists" ends the add here, and an empty map means the device did not answer.
        HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName,netmask,networkAddr, correctCredential,isIPv6Addr,null,null,true);
        if(masterMap != null ) {
            String message = (String) masterMap.get("message");
            if (message != null && message.equalsIgnoreCase("Device already exists")) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName));
                auditProps.put("LEVEL", 3);
                try {
                    // With a known moname the duplicate error JSON (code 5123, existing name,
                    // alreadyexist text) is written here, so the wrapper skips 5123. Without one,
                    // the stored entry is treated as stray and 5135 is returned for the wrapper to
                    // send.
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
        
        // API clients (session flag isAPIClient) get 7000 with deviceName for the formatted
        // not-reachable text; browser sessions get 5124.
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

        // The network id from this discovery run is passed with the discovered data to
        // DiscoverySettingsApi.addDevice, which creates the database records.
        long rangeID = discovery.getNetworkID();
        Long moid = null;
        String moName = null;
        String ipAddress = null;
        Properties userProps = new Properties();
        // addDeviceType tells DiscoverySettingsApi.addDevice that the record is a wireless LAN
        // controller. DNSName is removed from masterMap before the map is handed over.
        userProps.setProperty("addDeviceType", "WirelessLANController");
        masterMap.remove("DNSName");
        Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, correctCredential, rangeID, userProps);
        // The add result is text, and the branches below match it either by exact string or by
        // substring, so the outcome here depends on the exact wording that DiscoverySettingsApi
        // produces.
        String resStr = respProp.get("result").toString().trim();
        if(resStr.equals("Node already exists in the database")) {
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist") , deviceName));
            auditProps.put("LEVEL", 3);
            // Same duplicate rule as after discovery: with a moname the error JSON is sent here
            // and 5123 returned; without one, 5135.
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
            String resStrMsg = respProp.get("resultMsg").toString().trim();
            params.resp.prop.put("resultMsg", resStrMsg);
            return 5274;
        } else if(resStr.indexOf("successfully") != -1 && resStr.indexOf("added") != -1) {
            //deviceName may hold a host name; resolve it to the device IP
            try{
                // The name is resolved to its IP because the new record is read back by IP
                // address; if resolution fails, the given name is kept and logged.
                deviceName = InetAddress.getByName(deviceName).getHostAddress();
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,"REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex);
            }
            // An empty read-back after a reported success becomes 5127, and the raw result text is
            // logged to the wireless log for diagnosis.
            DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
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
            if(topoObjRow != null){
                ipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
            }
        }
        Map deviceMap = new HashMap();
        deviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
        deviceMap.put("moid", moid);
        deviceMap.put("deviceName", moName);
        deviceMap.put("deviceIP", ipAddress);

        // addDeviceResponse writes the reply from the deviceMap prop (message, moid, deviceName,
        // deviceIP); this is why the wrapper does not send 3002 again.
        params.resp.prop.put("deviceMap", deviceMap);
        params.resp.addDeviceResponse(params,request,params.response);
        // The audit MOID, set to -1 at the start, is replaced with the new device id.
        auditProps.put("MOID", String.valueOf(moid));
        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
        auditProps.put("LEVEL", 3);

        MessageProvider msgProvider = MessageProvider.getInstance();
        // The ADD_WLC prompt is hidden only while its status shows it as visible.
        if(msgProvider.getStatusForAction("ADD_WLC")) {
            msgProvider.hideMessageForAction("ADD_WLC");
        }
        return 3002;
    }
    
    public void discoverExternalDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // The worker returns 0 as soon as the background discovery thread has started; the only
        // non-zero code is 5003 for a missing deviceNames.
        int respCode = discoverExternalObjects(params, request, response);
        if(respCode != 0) {
            params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        }
    }

    /**
     * Adds a device from the REST API request: validates the request parameters, runs
     * discovery, and builds the response for the kind of device added.
     */
    @SuppressWarnings("unchecked")
    private int addDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception {
        String deviceName = request.getParameter("deviceName");
        String netmask = request.getParameter("netmask");
        String credName = request.getParameter("credentialName");
        String deviceType = request.getParameter("type");
        String displayName = request.getParameter("displayName");
        String networkAddr = request.getParameter("networkAddress");
        String isOpUSPM = request.getParameter("isOpUSPM");
        // Adding to the two extra modules is requested either through a parameter or forced by the
        // product flags (isNCM, isOpUtils). Both end up as the strings "true" or "false" for
        // addDevicesToOtherModules on the plain success path.
        String addDeviceToNCM = (("true".equalsIgnoreCase(request.getParameter("addDeviceToNCM"))) || (NmsUtil.isNCM)) ? "true" : "false";
        String addDeviceToOpU = (("true".equalsIgnoreCase(request.getParameter("addDeviceToIPAM"))) || (NmsUtil.isOpUtils)) ? "true" : "false";
        // Audit fields are set before any validation, so even a missing deviceName is audited
        // under the add-device operation id.
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new Object[]{"deviceName"}));
            auditProps.put("LEVEL", Integer.valueOf(1));
            return 5003;
        }
        // A name is refused with 5007 when HTML is found in it or when isValidDeviceName returns
        // true; the message names "<>" and deviceName through param1 and param2.
        if (util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
            params.resp.prop.put("param1", "<>");
            params.resp.prop.put("param2", "deviceName");
            return 5007;
        }
        
                MessageProvider msgProvider = MessageProvider.getInstance();
                String addVirtualType = request.getParameter("addType");
                String addDeviceType = request.getParameter("addDeviceType");
                // Standard and Lite editions refuse virtualization adds (by addType) and UCS adds
                // (by addDeviceType): 5500 on Standard, 5800 on Lite.
                if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
                    if ((addVirtualType != null) && ((addVirtualType.equals("addVMwareVC")) || (addVirtualType.equals("addVMwareESX")) || (addVirtualType.equals("addXen")) || (addVirtualType.equalsIgnoreCase("addHyperV")) || (addVirtualType.equalsIgnoreCase("addNutanix")))) {
                        if (NmsUtil.isOPMStandardEdition) {
                            return 5500;
                        }
                        if (NmsUtil.isOPMLiteEdition) {
                            return 5800;
                        }
                    }
                    if ((addDeviceType != null) && (!addDeviceType.equals("")) && (addDeviceType.equals("UCS"))) {
                        if (NmsUtil.isOPMStandardEdition) {
                            return 5500;
                        }
                        if (NmsUtil.isOPMLiteEdition) {
                            return 5800;
                        }
                    }
                }
                try {
                    // Group rule sets are reloaded first. For a single name, entries for its IP
                    // and its lower-cased canonical DNS name are then cleared as external nodes;
                    // the extra true argument is passed on as given. Errors are printed and the
                    // add goes on.
                    DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
                    if (!deviceName.contains(",")) {
                        InetAddress inetAddr = InetAddress.getByName(deviceName);
                        String ipAddr = inetAddr.getHostAddress();
                        String dnsName = inetAddr.getCanonicalHostName();
                        if (dnsName.endsWith(".")) {
                            dnsName = dnsName.substring(0, dnsName.length() - 1);
                        }
                        dnsName = dnsName.toLowerCase();
                        List<String> exNodes = new ArrayList<String>();
                        exNodes.add(ipAddr);
                        exNodes.add(dnsName);
                        DiscoveryUtil.getInstance().deleteExternalObjectMO(exNodes, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean isNonSNMP = false;
                // Boolean.valueOf reads a missing isNonSNMP as false. When it is true, discovery
                // is skipped and the device is created by RESTApiQueryUtil.addDevice from the
                // request fields DEVICE_BEHAVIOUR, SERIES, MODEL and the two column names.
                isNonSNMP = Boolean.valueOf(request.getParameter("isNonSNMP"));
                if (isNonSNMP) {
                    HashMap map = new HashMap();
                    map.put("UserName", APIUtil.getInstance().getUserName());
                    map.put("IPADDRESS", deviceName);
                    map.put("DEVICE_BEHAVIOUR", params.request.getParameter("DEVICE_BEHAVIOUR"));
                    map.put("SERIES", params.request.getParameter("SERIES"));
                    map.put("MODEL", params.request.getParameter("MODEL"));
                    map.put("COLUMNNAME1", params.request.getParameter("COLUMNNAME1"));
                    map.put("COLUMNNAME2", params.request.getParameter("COLUMNNAME2"));
                    // The license-check flag passed on is false only when isRMMEdition is set.
                    boolean handleLicenseCheck = !NmsUtil.isRMMEdition;
                    HashMap resultMap = (HashMap) RESTApiQueryUtil.getInstance().addDevice(map, handleLicenseCheck);
                    boolean flag = ((Boolean) resultMap.get("isSuccess")).booleanValue();
                    // Success writes the returned map as deviceMap and returns 3002; any other
                    // result becomes 5127 with a level-1 audit.
                    if (flag) {
                        params.resp.prop.put("deviceMap", resultMap);
                        params.resp.addDeviceResponse(params, request, params.response);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 3002;
                    }
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(1));
                    return 5127;
                }
                boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
                // IPv6: a missing networkAddress is built by cutting at the last colon and adding
                // ":0". The mask is then derived from the address pair, and networkAddr must
                // itself be a valid IPv6 address, otherwise 5009.
                if (isIPv6Addr) {
                    if (networkAddr == null) {
                        int index = deviceName.lastIndexOf(":");
                        networkAddr = deviceName.substring(0, index) + ":0";
                    }
                    if (networkAddr == null) {
                        params.resp.prop.put("params", "networkAddress");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new Object[]{"networkAddress"}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5003;
                    }
                    netmask = IPv6UtilManager.getIpv6Util().getNetMask(deviceName, networkAddr);
                    if (!IPv6UtilManager.getIpv6Util().isIpv6Address(networkAddr)) {
                        params.resp.prop.put("params", "networkAddress");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), new Object[]{"networkAddress"}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5009;
                    }
                } else {
                    if (netmask != null) {
                        if (!netmask.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                            params.resp.prop.put("param", "netmask");
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), new Object[]{"netmask"}));
                            auditProps.put("LEVEL", Integer.valueOf(1));
                            return 5009;
                        }
                    } else {
                        netmask = "255.255.255.0";
                    }
                }
                // On the IPv6 path netmask holds what getNetMask returned, and a null there is
                // replaced with the IPv4 default here.
                netmask = netmask == null ? "255.255.255.0" : netmask;
                StringBuilder sb = new StringBuilder();
                FillCredentialDetails credDetails = new FillCredentialDetails();
                HashMap selCredTypeMap = null;
                // Only requested names that appear in getAllCredentials are kept, joined with a
                // trailing comma. If none exists, 5126 is returned with the original list.
                // Example: "snmpA, nope" with only snmpA defined gives "snmpA,", which becomes
                // {snmpA}.
                if (credName != null) {
                    List credList = Arrays.asList(credDetails.getAllCredentials());
                    String[] credArray = util.trimArray(credName.split(","));
                    for (String credentialName : credArray) {
                        if (credList.contains(credentialName)) {
                            sb.append(credentialName).append(",");
                        }
                    }
                    if (sb.toString().equals("")) {
                        params.resp.prop.put("credName", credName);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.crednotexist"), new Object[]{credName}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5126;
                    }
                }
                // credNames stays null when no credentialName was given. getCredentialsListByType
                // then groups the kept names by type, and the later branches test its keys vmware,
                // nutanix, windows and citrix.
                String[] credNames = null;
                if (!sb.toString().isEmpty()) {
                    credNames = util.trimArray(sb.toString().split(","));
                }
                selCredTypeMap = credDetails.getCredentialsListByType(credNames);
                DataObject dataObj = dbUtil.getDeviceTypeDO(deviceType);
                // A given type must match a DevicePackage row (5128 otherwise), and that row's
                // DEVICETYPE replaces the request text. A missing type skips the check and
                // discovery chooses the type.
                if (deviceType != null) {
                    if (dataObj.isEmpty()) {
                        params.resp.prop.put("deviceType", deviceType);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.categorynotexist"), new Object[]{deviceType}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5128;
                    }
                    deviceType = dataObj.getFirstRow("DevicePackage").get("DEVICETYPE").toString();
                }

                // UCS adds skip the generic discovery: UCSDiscovery.discover returns a text result
                // that is mapped to codes here. Its 5123 comes back with no reply written, which
                // the wrapper handles through its isUCS test.
                if ((addDeviceType != null) && (!addDeviceType.equals("")) && (addDeviceType.equals("UCS"))) {
                    // The user id is taken from the owner of the apiKey parameter and passed to
                    // the UCS discovery.
                    Properties userProp = util.getUserDetailsForKey(request.getParameter("apiKey"));
                    String userID = userProp.getProperty("USERID");
                    UCSDiscovery ucsdis = new UCSDiscovery();
                    String resultStr = ucsdis.discover(deviceName, netmask, credNames, userID);
                    if (resultStr.equals("Device added successfully")) {
                        // On UCS success the new record is read back by the given name, and its
                        // MOID, name and, when a TopoObject row exists, IP are sent as deviceMap.
                        DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
                        Map deviceMap = new LinkedHashMap();
                        Row row = deviceDO.getRow("ManagedObject");
                        deviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
                        deviceMap.put("moid", row.get("MOID"));
                        deviceMap.put("deviceName", row.get("NAME"));
                        Row topoObjRow = deviceDO.getRow("TopoObject");
                        if (topoObjRow != null) {
                            deviceMap.put("deviceIp", topoObjRow.get("IPADDRESS"));
                        }
                        params.resp.prop.put("deviceMap", deviceMap);
                        params.resp.addDeviceResponse(params, request, params.response);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 3002;
                    }
                    if (resultStr.equals("No UCS Credential present in OpManager")) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.discovery.nocredential.error"), new Object[]{addDeviceType}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5203;
                    }
                    if (resultStr.equals("Node already exists in the database")) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 5123;
                    }
                    if (resultStr.equals("Unable to get device details")) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5127;
                    }
                    // Any UCS result text not listed above is reported the same way as "Unable to
                    // get device details": 5127.
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(1));
                    return 5127;
                }
                // Several comma-separated names start a background network discovery with the kept
                // credentials and return 7008 (discovery initiated). None of the single-device
                // steps below run for them.
                if (deviceName.indexOf(",") != -1) {
                    List devicesList = Arrays.asList(deviceName.split(","));
                    NetworkDiscovery.getInstance().startDiscovery(null, null, devicesList, credNames, netmask, networkAddr, false, 0, false);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.discoverdevice.initiated"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(3));
                    return 7008;
                }
                OpmCommonUtil.getInstance();
                // The single name must pass OpmCommonUtil.isIPValid; otherwise 5121 is returned
                // with an invalidip audit.
                if (!OpmCommonUtil.isIPValid(deviceName)) {
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.invalidip"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(1));
                    return 5121;
                }
                // WatchUtil turns the name into an IP. netmask is put into auditProps before
                // validateIPForDiscovery, which receives the same bag. Any non-zero code is
                // returned with deviceName set to that IP for its message.
                String ipAddress = WatchUtil.getIP(deviceName);
                auditProps.put("netmask", netmask);
                int validatedIPCode = DiscoveryUtil.getInstance().validateIPForDiscovery(ipAddress, auditProps);
                if (validatedIPCode != 0) {
                    params.resp.prop.put("deviceName", ipAddress);
                    return validatedIPCode;
                }
                // When the extra module was requested, switch parameters from the request are
                // stored for the IP through PluginUtil before discovery runs.
                if("true".equalsIgnoreCase(addDeviceToOpU)) {
		    addOpUtilsParamstoMap(ipAddress, request);
		}
                // 'addVMware' adds need a vmware-type credential that answers the web service.
                // "SUCCESS" and "VM-103" both count as a pass, and the first pass stops the loop;
                // if no credential passes, 5276 is returned.
                if ((selCredTypeMap.containsKey("vmware")) && (addVirtualType != null) && (addVirtualType.indexOf("addVMware") != -1)) {
                    String vcResult = "FAILED";
                    List<VMwareCredInfo> credList = VMwareCredentialUtil.getVMwareCredList(credNames);
                    for (VMwareCredInfo credInfo : credList) {
                        VMwareCredentialUtil.getInstance();
                        vcResult = VMwareCredentialUtil.checkWebService(deviceName, credInfo, false, true);
                        if ((vcResult.equals("SUCCESS")) || (vcResult.equals("VM-103"))) {
                            break;
                        }
                    }
                    if ((!(vcResult.equals("SUCCESS"))) && (!(vcResult.equals("VM-103")))) {
                         return  5276;
                    }
                } else if((selCredTypeMap.containsKey("nutanix")) && (addVirtualType != null) && (addVirtualType.indexOf("addNutanix") != -1)) {
                   Map<String, String> result =  new HashMap<String, String>();
                   List<NutanixCredential>  credList = NutanixCredentialUtil.getInstance().getNutanixCredentialList(credNames);
                   for (NutanixCredential credInfo : credList) {
                       result = new NutanixDiscoveryUtil().testCredential(deviceName, credInfo , NutanixConstants.nutanix_CLUSTER, false);
                       if(result.get("Success").equals("true")){
                           break;
                       }
                   }
                   if(result.get("Success").equals("false")){
                       if(result.get("ErrorMsg") != null && result.get("ErrorMsg").equals(NutanixConstants.proxy_ENABLED)){
                           auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.err.proxy"), new Object[]{deviceName}));
                           auditProps.put("LEVEL", Integer.valueOf(1));
                           return 5284;  
                       }
                       auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.err.credential"), new Object[]{deviceName}));
                       auditProps.put("LEVEL", Integer.valueOf(1));
                       return 5282;   
                   } 
                }

                Map hyperVCredential = null;
                // 'addHyperv' adds need a windows-type credential (5281 otherwise) and a host that
                // isHyperVConnectable can reach ("false" gives 5280). The returned map is kept for
                // the inventory step after the add.
                if ((addVirtualType != null) && (addVirtualType.indexOf("addHyperv") != -1)) {
                    if (!(selCredTypeMap.containsKey("windows"))) {
                        return 5281;
                    } else {
                        hyperVCredential = HyperVDiscoveryUtil.getInstance().isHyperVConnectable(deviceName, credNames);
                        if (hyperVCredential.get("result").equals("false")) {
                            return 5280;
                        }
                    }
                }

                Discovery discovery = new Discovery();
                // Single-device discovery with every kept credential, the display name and the
                // type. Its message field reports duplicates and subnet addresses, and an empty
                // map means no answer.
                HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName, netmask, networkAddr, credNames, isIPv6Addr, displayName, deviceType, true);
                String dnsName = deviceName;
                if (masterMap != null) {
                    String message = (String) masterMap.get("message");
                    if (message != null) {
                        OpManagerLogger.printLog(1, "Add device - deviceName : " + deviceName + " - message : " + message);
                        // Duplicate: with a moname the error JSON is written here and 5123
                        // returned, so the wrapper sends nothing more. Without one, 5135 goes back
                        // for the wrapper to send. A failure while writing is printed and 5123 is
                        // still returned.
                        if (message.equalsIgnoreCase("Device already exists")) {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            try {
                                if (masterMap.get("moname") != null) {
                                    Map tempMap = new HashMap();
                                    Map returnMap = new HashMap();
                                    tempMap.put("code", 5123);
                                    tempMap.put("deviceName", masterMap.get("moname"));
                                    tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                                    returnMap.put("error", tempMap);
                                    params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                                } else {
                                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), new Object[]{deviceName}));
                                    auditProps.put("LEVEL", Integer.valueOf(3));
                                    return 5135;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 5123;
                        }
                        // The given address is a network address, so 7006 is returned and the
                        // networkip text is audited.
                        if ("IPAddress_As_Subnet".equals(message)) {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkip"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 7006;
                        }
                    }
                    // DNSName is taken out of masterMap before it reaches addDevice. It is used
                    // below to match the shallow-discovery lists, with the request name as
                    // fallback when it is empty.
                    dnsName = (String) masterMap.remove("DNSName");
                    dnsName = (dnsName != null) && (!dnsName.isEmpty()) ? dnsName : deviceName;
                }

                // An empty discovery result means the device did not answer: 7000 with deviceName
                // for API clients, 5124 for browser sessions.
                boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ? false : ((Boolean) request.getSession().getAttribute("isAPIClient")).booleanValue();
                if (masterMap.isEmpty()) {
                    if (isApiclient) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        params.resp.prop.put("deviceName", deviceName);
                        return 7000;
                    }
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(3));
                    return 5124;
                }
                long rangeID = discovery.getNetworkID();
                Properties addDevUserProps = new Properties();
                // isAddDevice marks the call for DiscoverySettingsApi.addDevice, which can write
                // back into the same Properties (isMOName_Conflict, conflictedMOName); these are
                // read right after.
                addDevUserProps.setProperty("isAddDevice", "true");
                Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credNames, rangeID, addDevUserProps);
                String resStr = respProp.get("result").toString().trim();
                // isTimeOut_AddDev is read from the result, so a reported success whose record
                // cannot be read back becomes 7007 (timeout) instead of 5127.
                boolean isTimeOut_AddDev = Boolean.parseBoolean(respProp.getProperty("isTimeOut_AddDev", "false"));
                // newDevAdded and the new* values are only set by the success read-back below, and
                // they select the post-add branch.
                boolean newDevAdded = Boolean.FALSE.booleanValue();
                Long newMoid = null;
                String newMOName = null;
                String newDeviceIp = null;
                String newDNSName = null;
                OpManagerLogger.printLog(1, "Add device - deviceName: " + deviceName + " - Output: " + resStr);
                boolean isMOName_Conflict = Boolean.parseBoolean(addDevUserProps.getProperty("isMOName_Conflict", "false"));
                // A name clash reported by addDevice is answered at once as a duplicate (5123),
                // with the conflicting name in the error JSON.
                if (isMOName_Conflict) {
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(3));
                    Map tempMap = new HashMap();
                    Map returnMap = new HashMap();
                    tempMap.put("code", 5123); 
                    tempMap.put("deviceName", addDevUserProps.getProperty("conflictedMOName"));
                    tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                    returnMap.put("error", tempMap);
                    params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                    return 5123;
                }

                // A successful add removes the device from the unapproved or the ignored
                // shallow-discovery list, matching by IP or DNS name, and records an ADD report;
                // the ignored case passes true as an extra flag.
                if (resStr.contains("Device added successfully.")) {
                    List<String> unapprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
                    List<String> ignoredDevices = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
                    ShallowDiscoveryUtil shallowUtil = ShallowDiscoveryUtil.getInstance();
                    List deviceList = new ArrayList();
                    deviceList.add(ipAddress);
                    deviceList.add(dnsName);
                    if ((unapprovedDevices.contains(ipAddress)) || (unapprovedDevices.contains(dnsName))) {
                        shallowUtil.removeFromUnApprovedDevices(deviceList);
                        ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully",  deviceList);
                    } else if ((ignoredDevices.contains(ipAddress)) || (ignoredDevices.contains(dnsName))) {
                        shallowUtil.removeFromIgnoredDevices(deviceList);
                        ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully",  deviceList, true);
                    }

                }

                // A duplicate normally ends in 5123 or 5135. When isOpUSPM is "true", the existing
                // device is instead passed to switch port mapping, and every reply on that path is
                // written here.
                if (resStr.equals("Node already exists in the database")) {
                    if ((isOpUSPM == null) || (!(isOpUSPM.equalsIgnoreCase("true")))) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        if (respProp.getProperty("moname") != null) {
                            try {
                                Map returnMap = new HashMap();
                                Map tempMap = new HashMap();
                                tempMap.put("deviceName", respProp.getProperty("moname"));
                                tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                                tempMap.put("code", 5123);
                                returnMap.put("error", tempMap);
                                params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 5123;
                        } else {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 5135;
                        }
                    } else {
                        OpManagerLogger.printLog(1, deviceName + " || ManagedObject is present");
                        // The existing record is looked up by the request name, then by the
                        // resolved host name, then by the resolved IP, until a ManagedObject row
                        // is found.
                        DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
                        if ((deviceDO == null) || (deviceDO.size("ManagedObject") < 1)) {
                            String tempDeviceName = InetAddress.getByName(deviceName).getHostName();
                            OpManagerLogger.printLog(1, "Add device - deviceName: " + tempDeviceName + " || Going to get by name");
                            deviceDO = dbUtil.getDeviceDO(tempDeviceName);
                            if ((deviceDO == null) || (deviceDO.size("ManagedObject") < 1)) {
                                tempDeviceName = InetAddress.getByName(deviceName).getHostAddress();
                                OpManagerLogger.printLog(1, "Add device - deviceName: " + tempDeviceName + " || Going to get by address");
                                deviceDO = dbUtil.getDeviceDO(tempDeviceName);
                            }
                        }
                        if ((deviceDO != null) && (deviceDO.size("ManagedObject") > 0)) {
                            OpManagerLogger.printLog(1, "Add device - deviceName: " + deviceName + " || Got ManagedObject :: Going to add device in OpUtils");
                            Row moRow = deviceDO.getRow("ManagedObject");
                            Long moId = (Long) moRow.get("MOID");
                            deviceName = (String) moRow.get("NAME");
                            Row topoObjRow = deviceDO.getRow("TopoObject");
                            String deviceipAddress = null;
                            if (topoObjRow != null) {
                                deviceipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
                            }
                            
                            //Check for OPUTILS_LICENSE
                            if(OpUtilsLicenseManager.isSPMLicenceExceeded()){
                                // The license error is formatted with the port limit, the ports in
                                // use and a sales contact from the I18n properties. The reply is
                                // written here, and the wrapper stays silent because isOpUSPM is
                                // set.
                                String result = I18nUtil.getMsg("opu.spm.LINCESE_LIMIT_EXCEED", new Object[]{SPMUtil.getNoOfPorts(), SPMUtil.addedPortCount(), I18nUtil.getGenPropI18nValue("oputils_sales_email")});
                                OpManagerLogger.printLog(1, "Error While adding device :: " + result);
                                params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, result));
                                return 5127;
                            }
                            
                            
                            // A device already in SPM gets the duplicate message (5123 text) but
                            // the method returns 5127. The wrapper sends nothing more on this path
                            // because isOpUSPM is present.
                            if (SPMUtil.isExist(deviceipAddress, deviceName)) {
                                OpManagerLogger.printLog(1, "Error While adding device :: " + getResponseData(params.resp, 5123));
                                params.resp.sendResponse(params.response, getResponseData(params.resp, 5123));
                                return 5127;
                            }

                            // Ends up holding the first credential that answers SNMP. The slower
                            // pass with retries runs only when the plain pass found none, so a
                            // device that answers at once costs one check per credential.
                            String deviceCredential = null;
                            //Test each selected credential with a plain SNMP check
                            for (String credentialNameTemp : credNames) {
                                CredentialTest credentialTest = new CredentialTest();
                                String result = credentialTest.checkSnmp(deviceName, credentialNameTemp);
                                if (result != null && result.equalsIgnoreCase("true")) {
                                    deviceCredential = credentialNameTemp;
                                    OpManagerLogger.printLog(1, "Device Credential (" + deviceCredential + ") success for the device " + deviceName);
                                    break;
                                }
                            }
                            if (deviceCredential == null) {
                                //Test the credentials again with the configured retries
                                OpManagerLogger.printLog(1, "Going to Test Credential with configured Configured Retries, Since Selected SNMP Credentials not passed for the device " + deviceName);
                                for (String credentialNameTemp : credNames) {
                                    CredentialTest credentialTest = new CredentialTest();
                                    String result = credentialTest.checkSnmpWithRetries(deviceName, credentialNameTemp).getProperty("result");
                                    if (result != null && result.equalsIgnoreCase("true")) {
                                        deviceCredential = credentialNameTemp;
                                        OpManagerLogger.printLog(1, "WITH SNMP RETRIES :::" + " Device Credential (" + deviceCredential + ") success for the device " + deviceName);
                                        break;
                                    }
                                }
                            }

                            OpManagerLogger.printLog(1, "Add device (" + deviceName + ") in SPM Module :::  " + (NmsUtil.isOpUtils ? "<== OpUtils Standalone Installation ==>" : " <== OpManager Installation ==>"));
                            OpManagerLogger.printLog(1, "SELECTED CREDENTIALS ::: " + (deviceCredential == null ? " SNMP validation FAILED for selected credentials for this device" : "Device Credential after SNMP Validation(OPM CredentialTest) :: " + deviceCredential));

                            // No working credential: when isOpUtils is set, the ManagedObject
                            // entry is deleted with deleteObject, where 2 means it succeeded. The
                            // reply reports that the device gave no SNMP response.
                            if (deviceCredential == null) {
                                if (NmsUtil.isOpUtils) {
                                    // The user for deleteObject is taken from the thread-local
                                    // properties of the current API call.
                                    Properties userProps = (Properties) APIThreadLocal.get();
                                    String userId = userProps.getProperty("USERID");
                                    DiscoverySettingsApi.getHandle();
                                    int errCode = DiscoverySettingsApi.deleteObject(userId, deviceName);
                                    if (errCode == 2) {
                                        OpManagerLogger.printLog(1, "Success :: Going to delete entry in ManagedObject, Since device is not added in OpUtils");
                                    } else {
                                        OpManagerLogger.printLog(1, "Oops!! Failure :: Unable to delete entry in ManagedObject");
                                    }
                                }
                                params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.ql.NO_RESPONSE_SNMP")));
                                return 5127;
                            }

                            if (deviceCredential != null) {
                                HashMap opuCredMap = new HashMap();
                                // SNMPv3 credentials supply user, context, auth and privacy
                                // fields. SPMCsvModifyAction turns them into the Hashtable that
                                // SnmpUtil.getIsSwitch takes, together with the credential's port.
                                // A device that is not a switch is refused with NOT_A_SWITCH and
                                // 5127.
                                DataObject snmpCredDO = CredentialsUtil.getInstance().getSnmpCredentialDO(deviceCredential);
                                if (!snmpCredDO.isEmpty()) {
                                    Row snmpRow;
                                    if ((snmpRow = snmpCredDO.getRow("SNMPV3CREDENTIALDETAILS")) != null) {
                                        opuCredMap.put("snmpVersion", "v3");
                                        opuCredMap.put("username", (String) snmpRow.get("USERNAME"));
                                        opuCredMap.put("coname", (String) snmpRow.get("CONTEXTNAME"));
                                        opuCredMap.put("authID", (String) snmpRow.get("AUTHPROTOCOL"));
                                        opuCredMap.put("authPassID", (String) snmpRow.get("AUTHPASSWORD"));
                                        opuCredMap.put("privID", (String) snmpRow.get("PRIVPROTOCOL"));
                                        opuCredMap.put("privPassID", (String) snmpRow.get("PRIVPASSWORD"));

                                        SPMCsvModifyAction spmCsv = new SPMCsvModifyAction();
                                        Hashtable snmpV3Credentials = spmCsv.getSnmpV3Settings(opuCredMap, deviceName);

                                        if (!SnmpUtil.getIsSwitch(Integer.parseInt("" + snmpRow.get("PORT")), 3, 5, snmpV3Credentials)) {
                                            OpManagerLogger.printLog(1, "Trying to add v3 device in OpUtils and ended up with Not a Switch Error while validating given ip");
                                            params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH")));
                                            return 5127;
                                        }
                                    } else if ((snmpRow = snmpCredDO.getRow("SnmpCredentialDetails")) != null) {
                                        // v1/v2c credentials test the read community twice, first
                                        // with 2 and then with 1 as the last argument; the log
                                        // texts name these the v2c and v1 checks. Either test
                                        // failing refuses the add.
                                        opuCredMap.put("snmpVersion", "v1");
                                        opuCredMap.put("readCommunity", (String) snmpRow.get("READCOMMUNITY"));
                                        opuCredMap.put("writeCommunity", (String) snmpRow.get("WRITECOMMUNITY"));

                                        boolean isSwitch = SnmpUtil.getIsSwitch(deviceName, "" + opuCredMap.get("readCommunity"), Integer.parseInt("" + snmpRow.get("PORT")), 5, 3, 2);

                                        if (!isSwitch) {
                                            OpManagerLogger.printLog(1, "Trying to add v2c device in OpUtils and ended up with Not a Switch Error while validating given ip");
                                            params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH")));
                                            return 5127;
                                        }
                                        
                                        isSwitch = SnmpUtil.getIsSwitch(deviceName, "" + opuCredMap.get("readCommunity"), Integer.parseInt("" + snmpRow.get("PORT")), 5, 3, 1);
                                        
                                        if (!isSwitch) {
                                            OpManagerLogger.printLog(1, "Trying to add v1 device in OpUtils and ended up with Not a Switch Error while validating given ip");
                                            params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH")));
                                            return 5127;
                                        }
                                    }
                                }
                                // Name, IP, the isOpUSPM flag and MOID are queued for
                                // OpmAddSwitchQue. The reply carries ADD_SWITCH_IN_PROGRESS and
                                // returns 3002, since the queue does the add after this method
                                // returns.
                                opuCredMap.put("switchName", deviceName);
                                opuCredMap.put("ipAddress", deviceipAddress);
                                opuCredMap.put("isOpUSPM", isOpUSPM);
                                opuCredMap.put("moId", moId);
                                OpmAddSwitchQue.getInstance().addSwitchInQue(opuCredMap);
                                HashMap map = new HashMap();
                                Row row = deviceDO.getRow("ManagedObject");
                                map.put("message", I18nUtil.getMsg("opu.api.ADD_SWITCH_IN_PROGRESS"));
                                map.put("deviceName", deviceName);
                                map.put("moid", row.get("MOID"));
                                map.put("deviceIp", deviceipAddress);
                                params.resp.prop.put("deviceMap", map);
                                params.resp.addDeviceResponse(params, request, params.response);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(3));
                                return 3002;
                            }
                        } else {
                            // No record found by any of the three lookups: this is only logged.
                            // newDevAdded stays false, so the method ends in the final else with
                            // 5127.
                            OpManagerLogger.printLog(1, "Add device - deviceName: " + deviceName + " in OpUtils failed");
                        }
                    }
                } else {
                    // Same not-reachable rule as after an empty discovery: 7000 with deviceName
                    // for API clients, 5124 otherwise.
                    if (resStr.indexOf("not reachable") != -1) {
                        if (isApiclient) {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            params.resp.prop.put("deviceName", deviceName);
                            return 7000;
                        }
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 5124;
                    }
                    if (resStr.equals("IP Address does not exist")) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 5125;
                    }
                    // License overflow passes the server text through resultMsg (5274), as in the
                    // WLC add.
                    if (resStr.equals("LicenseCountExecceed")) {
                        String resStrMsg = respProp.get("resultMsg").toString().trim();
                        params.resp.prop.put("resultMsg", resStrMsg);
                        return 5274;
                    }
                    if ((resStr.indexOf("successfully") != -1) && (resStr.indexOf("added") != -1)) {
                        try {
                            // The name is resolved to an IP for the read-back; on failure the
                            // given name is kept and the error logged.
                            deviceName = InetAddress.getByName(deviceName).getHostAddress();
                        } catch (Exception ex) {
                            OpManagerLogger.printErr(1, "REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex);
                        }
                        // The second argument true is passed through to dbUtil.getDeviceDO. An
                        // empty result is 7007 when addDevice reported a timeout and 5127
                        // otherwise.
                        DataObject deviceDO = dbUtil.getDeviceDO(deviceName, true);
                        if (deviceDO.isEmpty()) {
                            if (isTimeOut_AddDev) {
                                OpManagerLogger.printErr(1, "Add device - deviceName : " + deviceName + " >>> Timeout Occured >>> resStr : " + resStr, null);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.timeout"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(1));
                                return 7007;
                            } else {
                                OpManagerLogger.printErr(1, "Add device - deviceName: " + deviceName + " - Failed :: resStr" + resStr, null);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(1));
                                return 5127;
                            }
                        } else {
                            Row row = deviceDO.getRow("ManagedObject");
                            newDevAdded = Boolean.TRUE.booleanValue();
                            newMoid = (Long) row.get("MOID");
                            newMOName = (String) row.get("NAME");
                            // The Node row linked to the ManagedObject row gives the DNS name used
                            // by the virtualization and Hyper-V inventory calls below.
                            Row nodeRow = deviceDO.getRow("Node", row);
                            if (nodeRow != null) {
                                newDNSName = (String) nodeRow.get("DNSNAME");
                            }
                            Row topoObjRow = deviceDO.getRow("TopoObject");
                            if (topoObjRow != null) {
                                newDeviceIp = String.valueOf(topoObjRow.get("IPADDRESS"));
                            }
                        }
                    }
                }

                // The post-add step picks one reply according to credential types and addType:
                // vmware inventory, nutanix inventory, then the citrix/'addXen', 'addHyperv' and
                // isVMManagerPlus cases, and finally the plain success. Each branch that replies
                // returns 3002, even when its inventory step failed, in which case
                // deviceMap.message carries the error.
                if ((newDevAdded) && (!newDNSName.isEmpty())) {
                    Map viDeviceMap = new LinkedHashMap();
                    if ((selCredTypeMap.containsKey("vmware")) && (addVirtualType != null) && (addVirtualType.indexOf("addVMware") != -1)) {
                        DiscoveryApiUtil discUtil = new DiscoveryApiUtil();
                        String discoveryVType = null;
                        // 'addVMwareVC' maps to "VMware-vCenter" and 'addVMwareESX' to
                        // "VMware-Host"; any other 'addVMware' value passes null as the type.
                        if (addVirtualType.equals("addVMwareVC")) {
                            discoveryVType = "VMware-vCenter";
                        } else if (addVirtualType.equals("addVMwareESX")) {
                            discoveryVType = "VMware-Host";
                        }
                        Map inventoryDetails = discUtil.getVMwareInventoryDevices(newDNSName, newMOName, credNames, discoveryVType);
                        // A result without ErrorMessage sends the clusters and the first cluster
                        // and host nodes; an error sends its text in deviceMap. In both cases
                        // three virtualization prompts are hidden.
                        if ((inventoryDetails != null) && (inventoryDetails.get("ErrorMessage") == null)) {
                            viDeviceMap.put("clusters", inventoryDetails.get("entitydetails"));
                            viDeviceMap.put("cluster_first_node", inventoryDetails.get("cluster_first_node"));
                            viDeviceMap.put("host_first_node", inventoryDetails.get("host_first_node"));
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            params.resp.addDeviceResponse(params, request, params.response);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.add.progress"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VMWARE");
                            msgProvider.hideMessageForAction("VMWAREEVENTS_NO_VCENTER");
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                            return 3002;
                        } else {
                            viDeviceMap.put("message", inventoryDetails.get("ErrorMessage"));
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            auditProps.put("DESCRIPTION", inventoryDetails.get("ErrorMessage"));
                            auditProps.put("LEVEL", Integer.valueOf(1));
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            params.resp.addDeviceResponse(params, request, params.response);
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VMWARE");
                            msgProvider.hideMessageForAction("VMWAREEVENTS_NO_VCENTER");
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                            return 3002;
                        }
                    }else if ((selCredTypeMap.containsKey("nutanix")) && (addVirtualType != null) && (addVirtualType.contains("addNutanix"))) {
                        // Discoverable cluster entities are listed with the same nutanix
                        // credentials; success needs no ErrorMessage and an entityProps map.
                        Map discoverDetails =  new NutanixDiscoveryUtil().getDiscoverableEntities(newMOName, NutanixConstants.nutanix_CLUSTER, credNames, false);
                        HashMap nxInventory = new HashMap();
                        if ((discoverDetails != null) && (discoverDetails.get("ErrorMessage") == null) && discoverDetails.get("entityProps") != null) {
                            Map inventoryDetails = (Map) discoverDetails.get("entityProps");
                            nxInventory.put("clusters", inventoryDetails.get("clusters"));
                            nxInventory.put("host_first_node", inventoryDetails.get("host_first_node"));
                            nxInventory.put("cluster_first_node", inventoryDetails.get("cluster_first_node"));
                            nxInventory.put("containsPoweredOffVms", inventoryDetails.get("containsPoweredOffVms"));
                            nxInventory.put("deviceName", newMOName);
                            nxInventory.put("moid", newMoid);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.progress"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(1));
                            params.resp.prop.put("deviceMap", nxInventory);
                            params.resp.addDeviceResponse(params, request, params.response);
                            // Cluster data is stored right away: the first cluster entry gets the
                            // current time, updateInterval 2, MOID, name and the credential that
                            // the listing returned under the key "credentail".
                            Properties clusterProps = (Properties) NutanixRestAPIHandler.getInstance().getClusterProps(newMOName).get(0);
                            clusterProps.put("lastUpdatedTime", new Timestamp(System.currentTimeMillis()));
                            clusterProps.put("updateInterval", 2);
                            clusterProps.put("moid", newMoid);
                            clusterProps.put("moName", newMOName);
                            clusterProps.put("nxCredential", (NutanixCredential)discoverDetails.get("credentail"));
                            new NutanixStoreData().storeClusterData(clusterProps);
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_NUTANIX");
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                            return 3002;
                        } else {
                            nxInventory.put("message", discoverDetails.get("ErrorMessage"));
                            nxInventory.put("moid", newMoid);
                            nxInventory.put("deviceName", newMOName);
                            auditProps.put("DESCRIPTION", discoverDetails.get("ErrorMessage"));
                            auditProps.put("LEVEL", Integer.valueOf(1));
                            params.resp.prop.put("deviceMap", nxInventory);
                            params.resp.addDeviceResponse(params, request, params.response);
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_NUTANIX");
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                            return 3002;
                        }

                    }else {
                        // Default message is the citrix no-credential text; it changes only if a
                        // citrix credential is tried below.
                        viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.xen.nocred"));
                        // A citrix credential that passes the check replies with inventory-started
                        // and returns. A failing one switches both message and audit to the
                        // discovery-failed text, and the flow goes on to the 'addXen' test.
                        if (selCredTypeMap.containsKey("citrix")) {
                            Properties xenStatusProp = VMManagerDiscoveryUtil.checkForXenDiscovery(newMOName, newDNSName, credNames, 1);
                            String xenStatus = xenStatusProp.getProperty("success");
                            if ((xenStatus != null) && (xenStatus.equals("true"))) {
                                viDeviceMap.put("moid", newMoid);
                                viDeviceMap.put("deviceName", newMOName);
                                viDeviceMap.put("message", MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), new Object[]{deviceName}));
                                params.resp.prop.put("deviceMap", viDeviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(3));
                                msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_XEN");
                                msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                                return 3002;
                            } else {
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.virtual.xen.discovery.failed"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(1));
                                viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.xen.discovery.failed"));
                            }
                        }
                        // An 'addXen' request that gets this far replies here, with whichever
                        // citrix message was last set.
                        if ((addVirtualType != null) && (addVirtualType.equals("addXen"))) {
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            params.resp.addDeviceResponse(params, request, params.response);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 3002;
                        }

                        // From here the default message is the Hyper-V no-credential text, which
                        // is what the 'addHyperv' reply below shows when the inventory step did
                        // not reply.
                        viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.hyperv.nocred"));
                        // Inventory runs only with a windows credential, addType 'addHyperv', and
                        // an edition other than Standard or Lite; it reuses the map from
                        // isHyperVConnectable.
                        if ((selCredTypeMap.containsKey("windows")) && (addVirtualType != null) && (addVirtualType.equals("addHyperv")) && !(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition)) {
                            Map inventoryMap = HyperVDiscoveryUtil.getInstance().getHyperVInventoryDetails(newDNSName, newMOName, hyperVCredential);
                            if (inventoryMap != null) {
                                // Without ErrorMessage the host name, VM lists, scan interval and
                                // auto-discovery flag are returned and the default message is
                                // removed. With an error, that text is sent and audited at level
                                // 1.
                                if (inventoryMap.get("ErrorMessage") == null) {
                                    viDeviceMap.put("moid", newMoid);
                                    viDeviceMap.put("deviceName", newMOName);
                                    viDeviceMap.put("hostName", inventoryMap.get("hostName"));
                                    viDeviceMap.put("vmList", inventoryMap.get("vmList"));
                                    viDeviceMap.put("vmSelectedList", inventoryMap.get("vmSelectedList"));
                                    viDeviceMap.put("scanInterval", inventoryMap.get("scanInterval"));
                                    viDeviceMap.put("autoVMDiscovery", inventoryMap.get("autoVMDiscovery"));
                                    viDeviceMap.remove("message");
                                    params.resp.prop.put("deviceMap", viDeviceMap);
                                    params.resp.addDeviceResponse(params, request, params.response);
                                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hyperv.add.progress"), new Object[]{deviceName}));
                                    auditProps.put("LEVEL", Integer.valueOf(3));
                                    msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_HYPERV");
                                    msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                                    return 3002;
                                } else {
                                    viDeviceMap.put("message", inventoryMap.get("ErrorMessage"));
                                    viDeviceMap.put("moid", newMoid);
                                    viDeviceMap.put("deviceName", newMOName);
                                    auditProps.put("DESCRIPTION", inventoryMap.get("ErrorMessage"));
                                    auditProps.put("LEVEL", Integer.valueOf(1));
                                    params.resp.prop.put("deviceMap", viDeviceMap);
                                    params.resp.addDeviceResponse(params, request, params.response);
                                    return 3002;
                                }
                            }
                        }
                        if ((addVirtualType != null) && (addVirtualType.equals("addHyperv"))) {
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            params.resp.addDeviceResponse(params, request, params.response);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 3002;
                        }
                        else if (NmsUtil.isVMManagerPlus) {
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.discovery.failed"));
                            params.resp.addDeviceResponse(params, request, params.response);
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 3002;
                        }
                        // Plain success: the reply carries the new MOID, name and IP. The topology
                        // object is then passed to addDevicesToOtherModules with the two module
                        // flags worked out at the start.
                        viDeviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
                        viDeviceMap.put("moid", newMoid);
                        viDeviceMap.put("deviceName", newMOName);
                        viDeviceMap.put("deviceIp", newDeviceIp);
                        params.resp.prop.put("deviceMap", viDeviceMap);
                        params.resp.addDeviceResponse(params, request, params.response);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                        if (api != null) {
                            ManagedObject mo = api.getByName(newMOName);
                            OpManagerLogger.printErr(1, "Add device : " + newMOName + " for NCM is : " + addDeviceToNCM + " add device for OpUtils is :: " + addDeviceToOpU, null);
                            OPMCommonTopoListener.getInstance().addDevicesToOtherModules(mo, addDeviceToNCM, addDeviceToOpU);
                        }
                        return 3002;
                    }
                } else {
                    // Reached when newDevAdded is false (no success text, or the duplicate lookup
                    // found nothing) or when the new device's DNS name is empty.
                    OpManagerLogger.printErr(1, "Add device - deviceName: " + deviceName + " - Failed ", null);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(1));
                    return 5127;
                }
}

    private int addIPMIDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception
    {
        String deviceName = request.getParameter("deviceName");
            if(deviceName != null)
            {
                // Same name screen as addDevice: HTML present or isValidDeviceName true gives
                // 5007, and a missing name gives 5003 in the outermost else.
                if(!(this.util.isHTMLContentPresent(deviceName)) && !(this.util.isValidDeviceName(deviceName)))
                {
                    String netmask = null;
                    String networkAddr = null;
                    boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
                    if(isIPv6Addr)
                    {
                        if(networkAddr == null)
                        {
                            int index = deviceName.lastIndexOf(":");
                            networkAddr = deviceName.substring(0, index) + ":0";
                        }
                    }
                    else
                    {
                         netmask = "255.255.255.0";
                    }
                
                    String credName = request.getParameter("credentialName");
                    // credentialName must be non-empty (5003 otherwise, in the else at the end),
                    // and vendor must be present.
                    if((credName != null) && !credName.isEmpty())
                    {
                        String vendorName = request.getParameter("vendor");
                        if (vendorName == null)
                        {
                            params.resp.prop.put("params", "vendorName");
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "vendorName"));
                            auditProps.put("LEVEL", 1);
                            return 5003;
                        }
                        try 
                        {
                            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
                            // Resolving the name only serves to clear external-node entries for
                            // its IP and lower-cased DNS name; a failure is printed and the add
                            // continues.
                            InetAddress inetAddr = InetAddress.getByName(deviceName);
                            String ipAddr = inetAddr.getHostAddress();
                            String dnsName = inetAddr.getCanonicalHostName();
                            if (dnsName.endsWith(".")) {
                                dnsName = dnsName.substring(0, dnsName.length() - 1);
                            }
                            dnsName = dnsName.toLowerCase();
                            // remove existing external entries for this IP and DNS name before discovery
                            List<String> exNodes = new ArrayList<String>();
                            exNodes.add(ipAddr);
                            exNodes.add(dnsName);
                            DiscoveryUtil.getInstance().deleteExternalObjectMO(exNodes);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }

                        auditProps.put("TIME", System.currentTimeMillis()+"");
                        auditProps.put("MOID", -1);
                        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");
                        com.adventnet.me.opmanager.message.MessageProvider msgProvider=com.adventnet.me.opmanager.message.MessageProvider.getInstance();
                        // Credential names are split and trimmed, e.g. "a, b" gives a and b, and
                        // each one is tried in order below.
                        String credential[]=this.util.trimArray(credName.split(","));
                             
                        // ipmiCredential holds the credential that passed for discovery, whether
                        // REST or SNMP; apiCredential holds only the REST one. isRestAPI and
                        // isSNMP record which kind of access worked.
                        String[] ipmiCredential = new String[1];
                        String type= "";
                        String dellAPIVirtualType = "";
                        String apiCredential = null;
                        String ipmiVirtualType = "";
                        String uniqueType = "";
                        String oid = "";
                        boolean isRestAPI = Boolean.FALSE;
                        boolean isSNMP = Boolean.FALSE;
                        
                        Properties userProps = new Properties();
                        
                        // The switch compares vendor strings case-sensitively and accepts four
                        // values; anything else gives 5603 with the vendor placeholder. Each case
                        // sets the IPMI type, virtual type and unique type, plus an SNMP OID for
                        // the two vendors probed by SNMP. userProps carries addDeviceType into
                        // addDevice.
                        switch(vendorName) 
                        {
                        case "Dell":
                        	type = IPMIConstants.dell_IDRAC_TYPE;
                        	oid = ".1.3.6.1.4.1.674.10892.5.1.1.1.0";
                        	ipmiVirtualType = IPMIConstants.dell_LOWER_VERSION_VTYPE;
                        	userProps.setProperty("addDeviceType", ipmiVirtualType);
                        	// The first vendor keeps a second virtual type, which replaces the
                        	// first once its REST API accepts a credential.
                        	dellAPIVirtualType = IPMIConstants.dell_HIGHER_VERSION_VTYPE;
                        	uniqueType = IPMIConstants.dell_UNIQUE_TYPE;
                        	break;
                        	
                        case "HP":
                            type = IPMIConstants.hp_ILO_TYPE;
                            ipmiVirtualType = IPMIConstants.hp_ILO_VTYPE;
                            userProps.setProperty("addDeviceType", ipmiVirtualType);
                            uniqueType = IPMIConstants.hp_UNIQUE_TYPE;
                            break;
                      
                        case "IBM":
                            type = IPMIConstants.ibm_IMM_TYPE;
                            oid = ".1.3.6.1.4.1.2.3.51.3.1.5.1.1.2.1";
                            ipmiVirtualType = IPMIConstants.ibm_IMM_VTYPE;
                            userProps.setProperty("addDeviceType", ipmiVirtualType);
                            uniqueType = IPMIConstants.ibm_UNIQUE_TYPE;
                            break;
                       
                        case "Supermicro":
                            type = IPMIConstants.sm_IPMI_TYPE;
                            ipmiVirtualType = IPMIConstants.sm_IPMI_VTYPE;
                            userProps.setProperty("addDeviceType", ipmiVirtualType);
                            uniqueType = IPMIConstants.sm_UNIQUE_TYPE;
                            break;
                            
                        default:
                            params.resp.prop.put("vendor", vendorName);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendorinvalid"),deviceName));
                            auditProps.put("LEVEL", 1);
                            return 5603;
                       }

                        CredentialTest credentialTest = new CredentialTest();
                        String testAPIResult;
                        Map<String,Object> ipmiProps = new HashMap<String,Object>();
                        // errorcode starts at 200. A REST "error" value replaces it, and 404 from
                        // an "unsupported" REST answer or an SNMP "no such variable" error marks a
                        // vendor mismatch unless SNMP later succeeds.
                        int errorcode = 200;
                        // Every credential is tried on the REST API without breaking, so a later
                        // success overwrites the values from an earlier one. Example: credentials
                        // a and b both succeed, and b ends up in apiCredential, ipmiCredential and
                        // ipmiProps.
                        for(String credentialName : credential)
                        {
                            testAPIResult = credentialTest.testIPMIAPICredential(deviceName,credentialName,vendorName);
                            if("success".equals(testAPIResult)){
                            	apiCredential = credentialName;
                            	ipmiCredential[0] = credentialName;
                            	if("Dell".equalsIgnoreCase(vendorName))
                            	{
                            		ipmiVirtualType = dellAPIVirtualType;
                            		userProps.setProperty("addDeviceType", ipmiVirtualType);
                            	}
                            	
                            	ipmiProps = IPMIDiscoveryHandler.getInstance().getIPMIDetailsusingRESTAPI(deviceName, apiCredential ,vendorName);
                            	if(ipmiProps.get("error") != null){
                            		// The REST error value must be a numeric string, because
                            		// Integer.valueOf parses it into errorcode.
                            		errorcode = Integer.valueOf((String)ipmiProps.get("error"));
                            	}else{
                            		isRestAPI = Boolean.TRUE;
                            	}
                            }else if("unsupported".equals(testAPIResult)){
                            	errorcode = 404;
                            }
               
                        }
                        
                        // The two vendors without an OID skip SNMP entirely, so for them only the
                        // REST API can make the add succeed.
                        if (!("HP".equals(vendorName) || "Supermicro".equals(vendorName))) {
                            int invalidCredCount = 0;
                            // For the other vendors each credential probes the vendor OID over
                            // SNMP, and the first "true" result wins and stops. A null result
                            // counts as invalid only while REST has not worked.
                            for(String credentialName : credential)
                            {
                                Properties testResult = credentialTest.checkSnmpWithErrorMsg(deviceName, credentialName, oid);

                                if(testResult == null)
                                {
                                    if(!isRestAPI)
                                    {
                                        invalidCredCount++;
                                    }
                                    continue;
                                }
                                else if("true".equalsIgnoreCase(testResult.getProperty("result")))
                                {
                                    ipmiCredential[0] = credentialName;
                                    isSNMP = Boolean.TRUE;
                                    break;
                                }
                                else if(!isRestAPI && "false".equalsIgnoreCase(testResult.getProperty("result")))
                                {
                                	String errorMsg = testResult.getProperty("errMsg");
                                	if(errorMsg != null && errorMsg.indexOf("There is no such variable name in this mib") != -1){
                                		errorcode = 404;
                                	}
                                }
                            }
                            
                            // When every credential gave a null SNMP result and REST failed, 5600
                            // is returned. Example: two credentials, both null, no REST success:
                            // count 2 equals length 2, so 5600.
                            if(credential.length == invalidCredCount)
                            {
                                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.nocredential"));
                                auditProps.put("LEVEL", 1);
                                return 5600;
                            }
                        }
                        // 404 with no SNMP success is reported as vendor mismatch 5602, even when
                        // REST succeeded for another credential. With neither REST nor SNMP, 5601
                        // (wrong credential) follows.
                        if(errorcode == 404 && ! isSNMP){
                        	
                        	
                        	        params.resp.prop.put("vendor", vendorName);
                                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.vendormismatch"));
                                    auditProps.put("LEVEL", 1);
                                    return 5602;
                        }
                        else if(!isRestAPI && !isSNMP)
                        {
                        	auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.wrongcredential"));
                            auditProps.put("LEVEL", 1);
                            return 5601;
                        }
                        Discovery discovery = new Discovery();
                        // Discovery uses the five-argument form with the single winning
                        // credential.
                        HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName, netmask, networkAddr, ipmiCredential, isIPv6Addr);
                        if(masterMap != null){
                            String message = (String)masterMap.get("message");
                            if(message != null && message.equalsIgnoreCase("Device already exists")) {
                        	    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"),deviceName));
                        	    auditProps.put("LEVEL", 3);
                                Map tempMap = new HashMap();
                                Map returnMap = new HashMap();
                                tempMap.put("code", 5123);
                                // Unlike addDevice, a duplicate without moname still reports 5123,
                                // naming the requested device.
                                tempMap.put("deviceName", masterMap.get("moname") != null ? masterMap.get("moname") : deviceName);
                                tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                                returnMap.put("error", tempMap);
                                params.resp.sendResponse(params.response, this.util.mapToJSON(returnMap));
                                return 5123;
                            }
                        }
                        // Same not-reachable split as the other adds: 7000 with deviceName for API
                        // clients, 5124 otherwise.
                        boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ? false : (boolean) request.getSession().getAttribute("isAPIClient");
                        if(masterMap.isEmpty()){
                            if (isApiclient) {
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"),deviceName));
                                auditProps.put("LEVEL", 3);
                                params.resp.prop.put("deviceName", deviceName);
                                return 7000;
                            } else {
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"),deviceName));
                                auditProps.put("LEVEL", 3);
                                return 5124;
                            }
                    	
                        }
            
                    	long rangeID = discovery.getNetworkID();
                
                        Long moid=null;
                    	String moName = null;
                		String ipAddress = null;
                    	// userProps carries addDeviceType into addDevice, which may write
                    	// isMOName_Conflict and conflictedMOName back into it.
                    	Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap,deviceName,ipmiCredential,rangeID,userProps);
                     	String resStr = respProp.get("result").toString().trim();
                     	boolean isMOName_Conflict = Boolean.parseBoolean(userProps.getProperty("isMOName_Conflict", "false"));
                
                        if(isMOName_Conflict) {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"),deviceName));
                            auditProps.put("LEVEL", 3);
                            Map tempMap = new HashMap();
                            Map returnMap = new HashMap();
                            tempMap.put("code", 5123);
                            // The conflicting name falls back to the requested name when addDevice
                            // did not provide one.
                            tempMap.put("deviceName", userProps.getProperty("conflictedMOName", deviceName));
                            tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                            returnMap.put("error", tempMap);
                            params.resp.sendResponse(params.response, this.util.mapToJSON(returnMap));
                            return 5123;
                        }
                        if (resStr.equals("Node already exists in the database"))
                        {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"),deviceName));
                            auditProps.put("LEVEL", 3);
                            if(respProp.getProperty("moname") != null) {
                                Map tempMap = new HashMap();
                                Map returnMap = new HashMap();
                                tempMap.put("code", 5123);
                                tempMap.put("deviceName", respProp.getProperty("moname"));
                                tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                                returnMap.put("error", tempMap);
                                params.resp.sendResponse(params.response, this.util.mapToJSON(returnMap));
                                return 5123;
                            }
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"),deviceName));
                            auditProps.put("LEVEL", 3);
                            return 5135;
                        }
                        else if (resStr.indexOf("not reachable") != -1)
                        {
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"),deviceName));
                                auditProps.put("LEVEL", 3);
                                return 5124;
                        }
                        else if(resStr.equals("IP Address does not exist")){
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"),deviceName));
                            auditProps.put("LEVEL", 3);
                            return 5125;
                        }
                        else if (resStr.equals("LicenseCountExecceed")){
                                String resStrMsg = respProp.get("resultMsg").toString().trim();
                                params.resp.prop.put("resultMsg", resStrMsg);
                                return 5274;
                        }
                        else if (resStr.indexOf("successfully") != -1 && resStr.indexOf("added") != -1){
                            //success
                            try
                            {
                            	// The name is resolved to an IP so the new record can be read back
                            	// by address; on failure the given name is used.
                            	deviceName = InetAddress.getByName(deviceName).getHostAddress();
                            }
                            catch(Exception ex)
                            {
                            	OpManagerLogger.printErr(1, "REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex);
                            }
                            
                		    DataObject deviceDO = dbUtil.getDeviceDO(deviceName,true);
            		    		if(deviceDO.isEmpty()){
                    			OpManagerLogger.printLog(1, "RestAPIDiscoveryHandler.addIPMIDevice : Given DeviceName: " + deviceName + " - Failed :: resStr :: " + resStr);
                    			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"),deviceName));
                                auditProps.put("LEVEL", 1);
                                return 5127;
                		    } else {
                               	  Row row = deviceDO.getRow("ManagedObject");
                		 		  moid = (Long)row.get("MOID");
                            	  moName = (String)row.get("NAME");
                            	  Row topoObjRow = deviceDO.getRow("TopoObject");
                            	  if(topoObjRow != null) {
                            		  ipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
                            	  }
                		    }
                        }

                        //add IPMI Details
                        
                        Map<String, String> paramsMap = new HashMap<String, String>();
                        // The IPMI record is built from the vendor choices above. credentialName
                        // is the REST credential and stays null when only SNMP worked.
                        paramsMap.put("moName", moName);
                        paramsMap.put("vendor", vendorName);
                        paramsMap.put("type",type);
                        paramsMap.put("category", IPMIConstants.ipmi_CATEGORY);
                        paramsMap.put("ipmiVType", ipmiVirtualType);
                        paramsMap.put("uniqueValueType", uniqueType);
                        paramsMap.put("credentialName", apiCredential);
                        
                        Map deviceMap = new HashMap();
                        // addIPMIDetails stores the IPMI data for the new MOID, passing isRestAPI
                        // so it knows whether ipmiProps came from the REST call. An ErrorMessage
                        // still gives 3002, with the text sent in deviceMap.
                        Map ipmiMap = new IPMIDiscoveryUtil().addIPMIDetails(moid,paramsMap,ipmiProps, isRestAPI, false);
                        if (ipmiMap != null) {
                            if (ipmiMap.get("ErrorMessage") == null) {
                                deviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
                                deviceMap.put("moid",moid);
                                deviceMap.put("deviceName",moName);
                                deviceMap.put("deviceIP",ipAddress);
                                params.resp.prop.put("deviceMap", deviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                            	auditProps.put("MOID", String.valueOf(moid));
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),deviceName));
                                auditProps.put("LEVEL", 3);
                            	// On full success the ADD_IPMI prompt is hidden and feature use is
                            	// tracked under the IPMI category; the error branch does neither.
                            	msgProvider.hideMessageForAction("ADD_IPMI");
                                APIDBUtil.getInstance().updateMETrackFeatureDetails(IPMIConstants.ipmi_CATEGORY);
                                return 3002;
                            } else {								
                                deviceMap.put("message", ipmiMap.get("ErrorMessage"));
                                deviceMap.put("moid",moid);
                                deviceMap.put("deviceName",moName);
                                deviceMap.put("deviceIP",ipAddress);
                                auditProps.put("DESCRIPTION", ipmiMap.get("ErrorMessage"));
                                auditProps.put("LEVEL", 1);
                                params.resp.prop.put("deviceMap", deviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                                return 3002;
                            }
                        }
                        return 3002;
                    }
                    else
                    {
                        params.resp.prop.put("params", "credentialName");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "credentialName"));
                        auditProps.put("LEVEL", 1);
                        return 5003;
                    }
                }
                else
                {
                    params.resp.prop.put("param1", "<>");
                    params.resp.prop.put("param2", "deviceName");
                    return 5007;
                }
            }
            else
            {
                params.resp.prop.put("params", "deviceName");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName"));
                auditProps.put("LEVEL", 1);
                return 5003;
            }
    }

    /**
     * Delete the devices named in deviceName (comma separated)
     * deviceName=router1 - Return 3001 - Success
     * deviceName= - Return 5003 - mandatory parameter missing
     * deviceName=Router2 - Return 5053 - device not present
     */
    public int deleteDevice(final APIRequestParams reqParams,final HttpServletRequest request) throws Exception {
        
        // The user data comes from the thread-local properties of the current API call;
        // isUserAuthorized false gives 5050 before any parameter is read.
        final Properties userProps = (Properties)APIThreadLocal.get();
        final boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
        if(!isUserAuthorized){
            return 5050;
        }
        // isLicense=true marks a delete started from the license page. Storage-category devices
        // then have their data handed to SANUtil before they are deleted.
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
        // deleteEndpoint passes the names as a request attribute, so the attribute is used when
        // the parameter is missing.
        String deviceName = request.getParameter("deviceName");
        if(deviceName == null){
            deviceName = (String)request.getAttribute("deviceName");
        }
        // The audit MOID is looked up for the raw string, so a comma list is looked up as one
        // name.
        auditProps.put("MOID",MODBUtil.getInstance().getMoID(deviceName)+"");
        if (deviceName != null && !deviceName.equals("")) {
            String[] deviceNames = deviceName.split(",");
            // A non-empty DataObject means at least one of the names exists; 5053 otherwise, with
            // deviceName put into prop.
            DataObject dataObj = dbUtil.getDevicesDO(deviceNames);
            if (!dataObj.isEmpty()) {
                    final boolean isCustomer = (Boolean)userProps.get("isCustomer");
                    // Customer users are limited to the devices they may see. getValidDeviceNames
                    // returns the allowed subset, and an empty string means none, which gives
                    // 5050.
                    if(isCustomer){
                        deviceName = UserUtil.getInstance().getValidDeviceNames(util.getUserName(), deviceName);
                        if("".equals(deviceName)){
                            errCode = 5050;
                            return errCode;
                        }
                    }
                    
                    Long[]  ncmRsidArr        = null;
                    ArrayList moidList        = null;
                    
                    // With element-based licensing, the MOIDs of devices in NCM-allowed categories
                    // are collected while the objects still exist; the NCM resources are removed
                    // after the delete.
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
                        // More than ten names use the bulk path; ten or fewer go straight to
                        // deleteObject below. Example: 12 names with 2 external and 3 virtual
                        // devices (external-node discovery on, no element licensing): the 2
                        // external ones go through deleteObject first, DeleteDevices removes the
                        // other 7, and the 3 virtual ones go through the final deleteObject.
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
                                        // For the external batch deleteObject signals success with
                                        // 1 or 2. A failure is audited per device but does not
                                        // stop the rest of the bulk delete.
                                        if(errCode != 1 && errCode != 2){ 
                                            OpManagerLogger.printLog(1,"Delete Device failed for externalNode devices : "+deviceName);
                                            auditProps.put("LEVEL",1);
                                            DiscoveryUtil.getInstance().doAuditEntryForMultipleDevices(auditProps,deviceName,"webclient.audit.actions.deleteobject.failure");
                                        }
                                        else {
                                            int deleteDevCount = deviceName.split(",").length;
                                            // The license count in the session is adjusted by the
                                            // number of devices deleted, here and on each success
                                            // path below.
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
                            	// With no virtual devices the final deleteObject pass is skipped,
                            	// and DeleteDevices handles the whole remaining list.
                            	deleteApi = false;
                            }
                            if(!list.isEmpty()) {
                            	DeleteDevices deleteObj = new DeleteDevices();
                            	errCode = deleteObj.delete(userId, deviceNames);
                            	// DeleteDevices signals success with 1. Any other value audits a
                            	// failure for the batch and returns 5111 before the virtual
                            	// devices are touched.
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
                            		// The deleted names are also removed as switches from switch
                            		// port mapping.
                            		SPMUtil.deleteSwitchFromOpUtils(devicesToBeDeleted);
                            		// diskCount, when given, adjusts the storage count kept in the
                            		// session. A non-numeric value throws, and the catch below
                            		// turns that into 5111.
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
                            // Here deleteObject signals success with 2 only. On success the NCM
                            // resources and external objects for the collected MOIDs are also
                            // removed, and 3001 is returned.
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
                    // Reached only on the bulk path with no virtual devices; the same NCM cleanup
                    // runs before 3001 is returned.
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
        if(!isUserAuthorized){
            return 5050;
        }
        // Read here for customer users. The BV loop below goes by map names and central ownership.
        final boolean isCustomer = (Boolean)userProps.get("isCustomer");
        String bvName = request.getParameter("bvName");
        // A missing bvName gives 5003 and an empty one 5006; both use the params placeholder.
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
            // Each name maps to the map "<name>_bview.netmap", e.g. "Sales" becomes
            // "Sales_bview.netmap". Names without such a map, or whose "<name>_bv" belongs to a
            // central user's BV, are skipped.
            for(String bv : bvNames){
               
                String temp = bv+ "_bview.netmap";
                if(mapNames.contains(temp) && !centralBVs.containsValue(bv+ "_bv")){
               // The map label is read before the delete because the audit text lists labels, not
               // names.
               String tempBvLabel = ((MapAPI)NmsUtil.getAPI("MapAPI")).getMap(temp).getProperties().getProperty("label");
                    Properties reqProps = new Properties();    
                   // With isMSPCentral set and selCustomerID -1, the probe owning the BV is looked
                   // up and added to the dispatcher request.
                   if(NmsUtil.isMSPCentral && request.getParameter("selCustomerID").equals("-1")){
                        reqProps.setProperty("selCustomerID", request.getParameter("selCustomerID"));
                		reqProps.setProperty("probeID", CustomerHandler.getInstance().getSelProbeForCustomer(bv + "_bv"));
                	}
                    reqProps.setProperty("nodeName", temp);
                    // The dispatcher result may carry bvId, and those ids are collected for the
                    // probe sync below.
                    Properties prop = RequestDispatcher.getInstance().getResultForRequest(reqProps, 235, 0);
                    if(prop.containsKey("bvId")){
                      mapsToDelete.add((Long)prop.get("bvId"));  
                    }
                    // The shortcut cache entry for "<name>_bv" is dropped and its BV status
                    // updated for every BV that was processed.
                    BusinessViewUtil.businessViewVsShortcut.remove(bv + "_bv");
                    BusinessViewUtil.getInstance().updateBVStatus(bv + "_bv");
                    bvLabel +=tempBvLabel + ",";
                } 
            }
            Map scopeInfo = new HashMap();
            // With isOPMCentral set, the collected ids are sent to the probes as a BusinessView
            // DELETE scope update, and only when there is at least one.
            if(NmsUtil.isOPMCentral){
                 if(( mapsToDelete != null && (!mapsToDelete.isEmpty()))){
                     scopeInfo.put("type", "BusinessView");
                     scopeInfo.put("action", "DELETE");
                     scopeInfo.put("bvsToDelete", mapsToDelete);
                     UserScopeSyncUtil.getInstance().sendDataToProbes(scopeInfo);
                }
             }
            
            // The trailing comma is removed from the label list, e.g. "A,B," becomes "A,B".
            if(bvLabel.length() > 0)
              bvLabel = bvLabel.substring(0, bvLabel.length()-1);
            final Properties auditProps = new Properties();
            final Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID",auditOperations.get("webclient.businessview.delete.success")+"");
            auditProps.put("TIME",System.currentTimeMillis()+"");
            auditProps.put("MOID",-1);
            // The audit lists the processed labels and is written whether or not any name matched;
            // 3060 is returned in both cases.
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
        // Missing parameters are collected and reported together (5003 with both names). Blanks
        // are only checked once both are present (5006).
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
        // bvName here is the full map name, e.g. "Sales_bview.netmap", unlike deleteBusinessView,
        // which takes the bare name.
        if(!mapNames.contains(bvName)){
        	params.resp.prop.put("bvName", bvName);
        	return 5131;
        }
      // Central user BVs are refused with 5131. The message shows the generic BV widget name
      // instead of the BV's own name.
      if(BusinessViewUtil.getInstance().isCentralUserBV(bvName.replace("_bview.netmap","_bv"))) {
          params.resp.prop.put("bvName", NmsUtil.GetString("widget.name.bv"));
          return 5131;
      }
        // Any name that is not a managed object fails the whole request with 5009, and the unknown
        // names are logged.
        List nonMoList = MODBUtil.getInstance().getNonMoList(Arrays.asList(deviceName.split(",")));
        if (nonMoList != null && nonMoList.size() > 0) {
        	OpManagerLogger.printLog(4, "removeDeviceFromBV api ::: The following devices were not present in OpManager ::: "+nonMoList);
            params.resp.prop.put("param","deviceName");
            return 5009;
        }
        // false from removeBVElements gives 3063 (remove failed).
        final boolean isRemoved = BusinessViewUtil.getInstance().removeBVElements(bvName, deviceName);
        if(!isRemoved){
            return 3063;
        }
         // With isOPMCentral set, the change is pushed to the probes as a BusinessView UPDATE
         // naming the BV.
         if(NmsUtil.isOPMCentral){
                Map scopeInfo = new HashMap();
                scopeInfo.put("type", "BusinessView");
                scopeInfo.put("action", "UPDATE"); 
                scopeInfo.put("associcatedBVNames", bvName);
                UserScopeSyncUtil.getInstance().sendDataToProbes(scopeInfo);
            }
        return 3061;
    }
    
    /**
     * Places the device deviceName on the world map at latitude and longitude. Returns 3004 when
     * placed, and an error code otherwise.
     */
    private int addDeviceToGMap(final APIRequestParams params, final HttpServletRequest request) throws Exception{
        final String deviceName = request.getParameter("deviceName");
        final String latitude = request.getParameter("latitude");
        final String longitude = request.getParameter("longitude");
        // All three parameters are required; the missing ones are reported together in one 5003
        // message.
        Vector errList = new Vector();
        if(deviceName == null) {
            errList.add("deviceName");
        }
        if(latitude == null) {
            errList.add("latitude");
        }
        if(longitude == null) {
            errList.add("longitude");
        }
        if(!errList.isEmpty()){
            params.resp.prop.put("params", util.getListAsString(errList));
            return 5003;
        }
        Double lat = null, lng = null;
        // If latitude fails to parse, lat is still null and the error names latitude; if only
        // longitude fails, lat is set and the error names longitude. Example: latitude=12.5,
        // longitude=abc gives param "longitude".
        try {
            lat = Double.valueOf(latitude);
            lng = Double.valueOf(longitude);
        } catch (NumberFormatException e) {
            params.resp.prop.put("param", lat == null ? "latitude" : "longitude");
            return 5009;
        }
        // The device must exist (5051), and it may appear on the map only once (5141).
        final OpManagerObject obj = util.getMO(deviceName);
        if(obj == null){
            params.resp.prop.put("deviceName", deviceName);
            return 5051;
        }
        if(util.isDeviceExistsinGMap(deviceName)){
            params.resp.prop.put("deviceName", deviceName);
            return 5141;
        }
        // The symbol copies the device's display name and current status, so the map shows the
        // same label and colour as the device.
        com.adventnet.nms.mapdb.MapSymbol mapSymbol = new com.adventnet.nms.mapdb.MapSymbol(deviceName);
        mapSymbol.setLatitude(lat);
        mapSymbol.setLongitude(lng);
        mapSymbol.setObjName(deviceName);
        mapSymbol.setLabel(obj.getDisplayName());
        mapSymbol.setStatus(obj.getStatus());
        // The symbol is added under the requesting user as its owner, as the map import does.
        if(com.adventnet.nms.fe.map.MapFE.getMapSession().addSymbol(util.getUserId().toString(), "Google_Map.netmap", mapSymbol.getProperties())){
            return 3004;
        }
        // addSymbol returning false gives 5142 (gm.adddevice.failed).
        return 5142;
    }
    
    /**
     * Returns the MOIDs of the named devices whose category RESTApiQueryUtil accepts for NCM.
     * Unknown names are skipped, and an exception ends the scan with the MOIDs gathered so far.
     */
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
	
	/**
	 * Adds the Layer 2 map mapName (seed device, subnet range, discovery protocols, SNMP
	 * credentials, schedule interval in days) and discovers it at once. Returns 3015 when the map
	 * was discovered, 5242 or 5187 as the discovery ended, and an error code otherwise.
	 */
	private int addLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Lite edition is refused with 5800 before the parameters are read.
		if(NmsUtil.isOPMLiteEdition)
		{
			return 5800;
		}
		// All seven are required and must be non-blank; subnetMask, autoDependency and
		// autoDiscovery are optional. Every missing name is listed in one 5003 reply.
		String[] required = {"mapName", "seedDevice", "startIp", "endIp", "discoveryProtocols", "credentialName", "scheduleInterval"};
		Vector errList = new Vector();
		for (String param : required)
		{
			if (request.getParameter(param) == null || request.getParameter(param).trim().equals(""))
			{
				errList.add(param);
			}
		}
		if (!errList.isEmpty())
		{
			params.resp.prop.put("params", util.getListAsString(errList));
			return 5003;
		}
		String mapName = request.getParameter("mapName").trim();
		// A name already in use gives 5184 with mapName in the message.
		if (Layer2DBHandler.getInstance().getMapId(mapName) != -1)
		{
			params.resp.prop.put("mapName", mapName);
			return 5184;
		}
		// The value checks are shared with edit: the interval must be a positive number, the
		// protocols must be within the constant range, and the credentials must exist.
		int respCode = checkLayer2Params(params, request);
		if (respCode != 0)
		{
			return respCode;
		}
		String subnetMask = request.getParameter("subnetMask");
		int added = Layer2DiscoveryHandler.getInstance().addLayer2Map(mapName, request.getParameter("seedDevice").trim(), Integer.parseInt(request.getParameter("scheduleInterval").trim()),
				request.getParameter("startIp"), request.getParameter("endIp"), subnetMask == null ? "255.255.255.0" : subnetMask, request.getParameter("discoveryProtocols"),
				getCredentialSet(request), "true".equals(request.getParameter("autoDependency")), "true".equals(request.getParameter("autoDiscovery")));
		// A failed add removes the map again, so it is looked for before the discovery.
		if (added != 1 || Layer2DBHandler.getInstance().getMapId(mapName) == -1)
		{
			return 5000;
		}
		// The new map is discovered at once. 5242 and 5187 go back with mapName set, for the
		// wrapper's custom error; any other discovery code counts as success 3015.
		int discCode = Layer2DiscoveryHandler.getInstance().discoverLayer2Map(mapName);
		if (discCode == 5242 || discCode == 5187)
		{
			params.resp.prop.put("mapName", mapName);
			return discCode;
		}
		return 3015;
	}
	
	/**
	 * Changes the settings given of the Layer 2 map mapName; the ones left out stay as they are.
	 * Returns 3017 when changed, and an error code otherwise.
	 */
	private int editLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String mapName = request.getParameter("mapName");
		if (mapName == null || mapName.trim().equals(""))
		{
			params.resp.prop.put("params", "mapName");
			return 5003;
		}
		mapName = mapName.trim();
		// The map must already exist (5183 with its name).
		if (Layer2DBHandler.getInstance().getMapId(mapName) == -1)
		{
			params.resp.prop.put("mapName", mapName);
			return 5183;
		}
		int respCode = checkLayer2Params(params, request);
		if (respCode != 0)
		{
			return respCode;
		}
		String autoDependency = request.getParameter("autoDependency");
		String autoDiscovery = request.getParameter("autoDiscovery");
		String scheduleInterval = request.getParameter("scheduleInterval");
		String seedDevice = request.getParameter("seedDevice");
		// Absent parameters are passed as null, which tells editLayer2Map to keep the stored
		// values. A flag becomes a Boolean only when given, e.g. autoDiscovery=yes gives false
		// through Boolean.valueOf.
		int edited = Layer2DiscoveryHandler.getInstance().editLayer2Map(mapName, seedDevice == null ? null : seedDevice.trim(), scheduleInterval == null ? null : scheduleInterval.trim(),
				request.getParameter("startIp"), request.getParameter("endIp"), request.getParameter("subnetMask"), request.getParameter("discoveryProtocols"), getCredentialSet(request),
				autoDependency == null ? null : Boolean.valueOf(autoDependency), autoDiscovery == null ? null : Boolean.valueOf(autoDiscovery));
		// 1 from editLayer2Map means edited (3017); any other value gives 3018.
		return edited == 1 ? 3017 : 3018;
	}
	
	/**
	 * Deletes the Layer 2 maps of the comma separated mapId. Returns 3016 when deleted, and an
	 * error code otherwise.
	 */
	private int deleteLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String l2MapIds = request.getParameter("mapId");
		if (l2MapIds == null || l2MapIds.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			return 5003;
		}
		String[] mapIdArr = l2MapIds.split(",");
		Long[] mapIds = new Long[mapIdArr.length];
		// Every id must be numeric and name an existing map. The first bad one stops the whole
		// request with 5009 before anything is deleted. Example: "4,abc" fails at abc and map 4
		// stays.
		for (int i = 0; i < mapIdArr.length; i++)
		{
			if (!util.isNumber(mapIdArr[i].trim()) || Layer2Util.getInstance().getL2MapName(Long.valueOf(mapIdArr[i].trim())) == null)
			{
				params.resp.prop.put("param", "mapId");
				return 5009;
			}
			mapIds[i] = Long.valueOf(mapIdArr[i].trim());
		}
		// All maps are deleted in one call. On success each map's cache entry is cleared; a failed
		// call gives 5185 and leaves the caches alone.
		if (!Layer2DiscoveryHandler.getInstance().deleteLayer2Map(mapIds))
		{
			return 5185;
		}
		for (Long mapId : mapIds)
		{
			Layer2Util.getInstance().deleteL2MapCache(mapId);
		}
		return 3016;
	}
	
	/**
	 * Discovers the Layer 2 map mapId now and answers with the map found, returning 0; returns
	 * 5242 or 5187 as the discovery ended, and an error code otherwise.
	 */
	private int discoverLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Lite edition is refused with 5800, as in the add.
		if(NmsUtil.isOPMLiteEdition)
		{
			return 5800;
		}
		String l2MapId = request.getParameter("mapId");
		if (l2MapId == null || l2MapId.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			return 5003;
		}
		// A non-numeric id gives a null name; -1 is refused explicitly. Both cases give 5278.
		String mapName = util.isNumber(l2MapId.trim()) ? Layer2Util.getInstance().getL2MapName(Long.valueOf(l2MapId.trim())) : null;
		if (mapName == null || l2MapId.trim().equals("-1"))
		{
			params.resp.prop.put("params", "mapId");
			return 5278;
		}
		// 5242 and 5187 go back unchanged for the wrapper's custom error.
		int discCode = Layer2DiscoveryHandler.getInstance().discoverLayer2Map(mapName);
		if (discCode == 5242 || discCode == 5187)
		{
			return discCode;
		}
		// After discovery the result is produced by the same method the get API uses, which writes
		// the reply and returns 0, or returns 5242/5187.
		return getDiscoveredLayer2Mapping(params, request, response);
	}
	
	/**
	 * Checks the values given for a Layer 2 map: a whole number of days, the protocol numbers
	 * (Layer2Constants) and SNMP credentials that exist. 0 when they are fine.
	 */
	private int checkLayer2Params(APIRequestParams params, HttpServletRequest request) throws Exception
	{
		String scheduleInterval = request.getParameter("scheduleInterval");
		// Only values that are present are checked, so an edit can leave them out. The interval
		// must be a number of at least 1, e.g. "0" or "x" gives 5009.
		if (scheduleInterval != null && (!util.isNumber(scheduleInterval.trim()) || Integer.parseInt(scheduleInterval.trim()) < 1))
		{
			params.resp.prop.put("param", "scheduleInterval");
			return 5009;
		}
		String protocols = request.getParameter("discoveryProtocols");
		if (protocols != null)
		{
			for (String protocol : protocols.split(","))
			{
				// Every protocol number must lie between Layer2Constants.CDP and
				// Layer2Constants.LLDP_IP inclusive; one bad entry rejects the whole list.
				if (!util.isNumber(protocol.trim()) || Integer.parseInt(protocol.trim()) < Layer2Constants.CDP || Integer.parseInt(protocol.trim()) > Layer2Constants.LLDP_IP)
				{
					params.resp.prop.put("param", "discoveryProtocols");
					return 5009;
				}
			}
		}
		Set<String> credSet = getCredentialSet(request);
		if (credSet != null)
		{
			// At least one named credential must resolve to an id; otherwise 5126, with the raw
			// credentialName in the message.
			List credIds = Layer2DBHandler.getInstance().getCredentialIds(credSet.toArray());
			if (credIds == null || credIds.isEmpty())
			{
				params.resp.prop.put("credName", request.getParameter("credentialName"));
				return 5126;
			}
		}
		return 0;
	}
	
	/**
	 * The comma separated credentialName as a set; null when none is given.
	 */
	private Set<String> getCredentialSet(HttpServletRequest request)
	{
		String credNames = request.getParameter("credentialName");
		if (credNames == null || credNames.trim().equals(""))
		{
			return null;
		}
		Set<String> credSet = new HashSet<String>();
		// Pieces are trimmed and duplicates collapse, e.g. "a, a,b" gives {a, b}.
		for (String credName : credNames.split(","))
		{
			credSet.add(credName.trim());
		}
		return credSet;
	}
	
	private int getDiscoveredLayer2Mapping(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{	
		String l2MapId = request.getParameter("mapId");
		String seedDevice = request.getParameter("seedDevice");
		// Both flags are true only for the exact text "true".
		boolean isUpdate = "true".equals(request.getParameter("isUpdate")) ? true : false;
		boolean updateProps = "true".equals(request.getParameter("updateLayoutProps")) ? true : false;
		
		if (l2MapId == null || l2MapId.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			return 5003;
		}
		// Long.valueOf throws on a non-numeric id. An id of -1 together with mapName resolves the
		// id from the name instead.
		long mapId = Long.valueOf(l2MapId);
		if (mapId == -1 && request.getParameter("mapName") != null)
		{
			mapId = Layer2DBHandler.getInstance().getMapId(request.getParameter("mapName").toString());
		}
		// The stored seed device is used when none is given; it is compared with
		// Layer2DiscoveryHandler.credFail below.
		if (seedDevice == null)
		{
			seedDevice = Layer2DBHandler.getInstance().getSeedDevice(mapId);
		}
		String layOut = request.getParameter("layOut");
		if(layOut != null)
		{
			// layOut, when given, must be one of the RADIALTREE, BALLOONTREE or NODELINK
			// constants; otherwise 5009.
			if(!(layOut.equals(Layer2Constants.RADIALTREE) || layOut.equals(Layer2Constants.BALLOONTREE) || layOut.equals(Layer2Constants.NODELINK)))
			{
				params.resp.prop.put("param", "layOut");
				return 5009;
			}
		}
		// A non-empty result is written through getReportsDataResponse under reportsDataMap, and 0
		// is returned.
		Map respMap = Layer2Util.getInstance().getDiscoveredLayer2Mapping(mapId, layOut, false, isUpdate, updateProps); 
		if (respMap != null && !respMap.isEmpty())
		{
			params.resp.prop.put("reportsDataMap", respMap);
			params.resp.getReportsDataResponse(params, request, response);
			
		}
		else
		{
			// An empty result with the credFail seed marker means the seed credential failed
			// (5242); any other empty result is 5187.
			if (seedDevice.equals(Layer2DiscoveryHandler.credFail))
			{
				return 5242;
			}
			return 5187;
		}
		return 0;
	}
	
	private int getL2Configuration(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String mapId = request.getParameter("mapId");
		if (mapId == null || mapId.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			return 5003;
		}
		// Long.valueOf throws on a non-numeric id. An unknown id or -1 gives 5278; otherwise the
		// full configuration is sent as JSON and 0 returned.
		String mapName = Layer2Util.getInstance().getL2MapName(Long.valueOf(mapId));
		if (mapName == null || mapId.equals("-1"))
		{
			params.resp.prop.put("params", "mapId");
			return 5278;
		}
		Map l2Config = Layer2Util.getInstance().getCompleteL2Configuration(mapName);
		params.resp.sendResponse(response, util.mapToJSON(l2Config));
		return 0;
	}
	
	private int discoverL2Devices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Lite edition is refused with 5800.
		if(NmsUtil.isOPMLiteEdition)
		{
			return 5800;
		}
		String l2MapId = request.getParameter("mapId");
		if (l2MapId == null || l2MapId.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			return 5003;
		}
		String deviceNames = request.getParameter("deviceNames");
		if (deviceNames == null || deviceNames.trim().equals(""))
		{
			params.resp.prop.put("params", "deviceNames");
			return 5003;
		}
		String[] deviceNameArr = deviceNames.split(",");
		ArrayList<String> deviceNameList = new ArrayList(Arrays.asList(deviceNameArr));
		String mapName = Layer2Util.getInstance().getL2MapName(Long.valueOf(l2MapId));
		if (mapName == null || l2MapId.equals("-1"))
		{
			params.resp.prop.put("params", "mapId");
			return 5278;
		}
		// Both keys and values of getParentMap are taken as device names already in the map.
		Map parentMap = Layer2DBHandler.getInstance().getParentMap(Long.valueOf(l2MapId).longValue());
		if(!parentMap.isEmpty() && !deviceNameList.isEmpty())
		{
			// keep only the requested devices that already appear in this map
			ArrayList<String> deviceListDiscInMap = new ArrayList<String>();
			for(Object devName : parentMap.keySet())
			{
				if(!deviceListDiscInMap.contains(devName.toString()))
				{
					deviceListDiscInMap.add(devName.toString());
				}
				if(!deviceListDiscInMap.contains(parentMap.get(devName).toString()))
				{
					deviceListDiscInMap.add(parentMap.get(devName).toString());
				}
			}
			// Requested names not found in the map are dropped; when the map has no entries the
			// request list is kept as given. Example: map {sw2 -> sw1} with request "sw1,sw9"
			// keeps only sw1.
			deviceNameList.retainAll(deviceListDiscInMap);
		}
		// No name left gives 15210, which shows the not-discovered text.
		if(deviceNameList.isEmpty())
		{
			return 15210;
		}
		// Discovery runs for the remaining names in Layer2DiscoveryHandler and 0 is returned.
		Layer2DiscoveryHandler.getInstance().discoverL2Devices(deviceNameList,mapName);
		return 0;
	}
	
	
	private int discoverExternalObjects(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String deviceNames = request.getParameter("deviceNames");
		if (deviceNames == null || deviceNames.trim().equals(""))
		{
			params.resp.prop.put("params", "deviceNames");
			return 5003;
		}
		// The comma list is passed as given; blank names are not filtered out.
		String[] deviceNameArr = deviceNames.split(",");
		List<String> deviceNameList = Arrays.asList(deviceNameArr);
		discoverExternalObjects(deviceNameList);
		return 0;
	}

	/**
	 * Starts a new unnamed thread on each call, so the request returns without waiting. Errors are
	 * caught and logged inside startExternalNodeDiscovery.
	 */
	public void discoverExternalObjects(final List<String> deviceList) throws Exception
	{
		new Thread()
		{
			@Override
			public void run()
			{
				startExternalNodeDiscovery(deviceList);
			}
		}.start();
		
	}

	/**
	 * Order matters: credentials, external MOID mappings and the IP list are read while the
	 * external entries still exist. deleteExternalObjectMO then removes them, discovery runs on
	 * the IPs, and the saved mappings are written back.
	 */
	private void startExternalNodeDiscovery(List<String> deviceList) {
		
		String discoveryResult;
		String netMask = "255.255.255.0";
		
		new HashMap();
		try
		{
			String[] credArray = CredentialsUtil.getInstance().getAssociatedCredentials(deviceList);
			Map<String, Map> moidMap = DiscoveryUtil.getInstance().fetchExternalMoidMappings(deviceList);
			List devIPList = OpManagerDBUtil.getInstance().getIPAddressListForDevices(deviceList);
			DiscoveryUtil.getInstance().deleteExternalObjectMO(deviceList);
			// startDiscovery returns a text result, which is only logged; the caller has already
			// received its reply.
			discoveryResult = NetworkDiscovery.getInstance().startDiscovery(null, null, devIPList, credArray, netMask, netMask, false, -1, false);
			DiscoveryUtil.getInstance().insertIntoExternalMoidMappings(moidMap);
			DiscoveryAPI.println(1,"ExternalNodeDiscovery :: Devices to discover :: "+devIPList +", result : "+discoveryResult);
		}
		catch (Exception ex)
		{
			DiscoveryAPI.println(1,"ExternalNodeDiscovery :: Error Occurred while discoveringExternalObjects :: "+deviceList);
			OpManagerLogger.printErr(1, "Error Occurred while discoveringExternalObjects..", ex);
		}
	}
	
	
	public void exportToVisio(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Collection allowedPermissions = new HashSet();
		allowedPermissions.add("mapsWrite");
		allowedPermissions.add("discoveryWrite");
		
		// Export needs both mapsWrite and discoveryWrite, like the other Layer 2 writes.
		if(!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)){
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
			return;
		}
		String mapId = request.getParameter("mapId");
		
		if(mapId == null || mapId.trim().equals(""))
		{
			params.resp.prop.put("params", "mapId");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}
		
		// Layer2Util writes the export to the response. Long.valueOf throws on a non-numeric
		// mapId, and false gives a 5000 error with the mapping-not-exist text.
		boolean visioExport = Layer2Util.getInstance().exportToVisio(Long.valueOf(mapId), response, request);
		
		if(!visioExport)
		{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.layer2.mapping.notexist")));
		}
	}
	
	public void insertLayer2SampleData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Collection allowedPermissions = new HashSet();
		allowedPermissions.add("mapsWrite");
		allowedPermissions.add("discoveryWrite");
		
		if(!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)){
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
			return;
		}
		
		String mapName = request.getParameter("mapName");
		String numberOfLevels = request.getParameter("numberOfLevels");
		String numberOfNodesPerParent = request.getParameter("numberOfNodesPerParent");
		
		if(mapName == null || mapName.isEmpty()){
			params.resp.prop.put("params", "mapName");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return ;
		}
		
		// The sample data needs a new map name (5184 when taken).
		long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
		if(mapId != -1){
			params.resp.prop.put("mapName", mapName);
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5184));
			return ;
		}
		
		if(!APIUtil.getInstance().isNumber(numberOfLevels)){
			params.resp.prop.put("param", "numberOfLevels");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return ;
		}
		
		if(!APIUtil.getInstance().isNumber(numberOfNodesPerParent)){
			params.resp.prop.put("param", "numberOfNodesPerParent");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return ;
		}
		
		// Levels are capped at 7 and nodes per parent at 5, and each excess gives a 5009 error
		// with a fixed text.
		int levels = Integer.parseInt(numberOfLevels);
		if(levels > 7){
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5009, NmsUtil.GetString("numberOfLevels should be less than or equal to 7")));
			
			return ;
		}
		
		
		int nodesPerParent = Integer.parseInt(numberOfNodesPerParent);
		
		if(nodesPerParent > 5){
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5009, NmsUtil.GetString("numberOfNodesPerParent should be less than or equal to 5")));
			return ;
		}
		
		// simulateAndInsert builds and stores the sample tree; the reply states success or failure
		// with the map name appended.
		boolean isDone = Layer2Util.getInstance().simulateAndInsert(mapName, levels, nodesPerParent);
		
		if(isDone){
			params.resp.sendResponse(response,
					params.resp.generateResponse(NmsUtil.GetString("Data successfully simulated for ::::"+mapName)));
		}
		else{
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5000, NmsUtil.GetString("Error while simulating data for ::::" +mapName)));
		}
	}
	
	
	
	
	public void deleteInterfaces(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Properties userProps = (Properties)APIThreadLocal.get();
		// An unauthorized user gets 5050 before the name is read.
		boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
		if(!isUserAuthorized){
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
			return;
		}
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		String interfaceName = request.getParameter("name");
		Properties criteria = null;
		if(interfaceName == null)
		{					
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}
		// A missing name gives 5003 and an empty one 5006.
		if("".equals(interfaceName))
		{
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
			return;
		}
		
		String[] interfaces = interfaceName.split(",");
		// Every listed interface must be one the user may manage (isAuthorisedInterfaces);
		// otherwise 5050 before any query.
		if(!APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces)){
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
			return;
		}
		
		try
		{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("ManagedObject"));
			sqi.addSelectColumn(new Column("ManagedObject", "*"));
			// 8: IN comparison
			sqi.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), interfaces, QueryConstants.IN));
			DataObject dobj = DataAccess.get(sqi);
			// No ManagedObject with any of the names gives 5009.
			if(dobj.isEmpty())
			{
				params.resp.prop.put("param", "name");
				params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
				return;
			}
			criteria = new Properties();			
			// With leeEnabled set, TopoAPI deletes all SnmpInterface objects matching the raw name
			// string in one call. Otherwise each interface goes through deleteInterface, which
			// also keeps the counts and writes the audit.
			if(NmsUtil.leeEnabled){
				criteria.setProperty("name", interfaceName);
				topoAPI.deleteObjects("com.adventnet.nms.topodb.SnmpInterface", criteria);
			}else{
			    DiscoveryAPI.println("Delete interface action triggered.");
			    for(String intf : interfaces){
					deleteInterface(intf, topoAPI);
				}
			}
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.interface.delete.success")));
		}
		catch(Exception e)
		{
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
		}
	}
	
	/**
	 * Removes one interface. The global and per-device managed counts are decremented only if it
	 * was managed; then it is deleted from topology, recorded in the deleted-interfaces table as
	 * RemovedByUser, and audited under the parent device's MOID. Failures are printed only.
	 */
	private void deleteInterface(String interfaceName, TopoAPI topoAPI){

		try{
		    ManagedObject interfaceToDelete = topoAPI.getByName(interfaceName);
		    if(interfaceToDelete != null){
			boolean isManaged = interfaceToDelete.getManaged();
			// The parent node is read before the delete, because it is needed for the count, the
			// table row and the audit MOID.
			String parentNode = ((SnmpInterface)interfaceToDelete).getParentNode();
			if(isManaged){
				InterfaceHandlingDBUtil.decrementIntfCount();
				InterfaceHandlingDBUtil.decrementDevIntfCount(parentNode);
			}
			topoAPI.deleteObject(interfaceToDelete, false, false);
			SnmpInterface interfaceToBeDeleted = (SnmpInterface)interfaceToDelete;
			// The row is filled from the in-memory object after deleteObject has run.
			InterfaceHandlingDBUtil.getInstance().addToDeletedInterfacesTable(interfaceToBeDeleted.getIfIndex(), interfaceName, interfaceToBeDeleted.getParentNode(), interfaceToDelete.getDisplayName(), interfaceToBeDeleted.getIfDescr(), interfaceToBeDeleted.getIfSpeed(), interfaceToBeDeleted.getIpAddress(), interfaceToBeDeleted.getIsSubInterface(), "RemovedByUser");
			DiscoveryAPI.println("Interface Deleted: Interface Name: " + interfaceToDelete.getName() + ", Display Name: " + interfaceToDelete.getDisplayName());
			String message = NmsUtil.GetString("webclient.common.widgets.intfname") + " : " + interfaceToDelete.getDisplayName() + " " + NmsUtil.GetString("webclient.api.interface.delete.success");
			Properties auditProps = new Properties();
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("MOID", MODBUtil.getInstance().getMoID(parentNode)+"");
			auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.interface.delete.success")+"");
			auditProps.put("DESCRIPTION", message);
			AuditUtil.getInstance().auditEntry(auditProps);
		     }
		}catch(Exception x){
			x.printStackTrace();
		}
	}
	
	public void getIPMIDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String nameOfTheMO=request.getParameter("deviceName");
		if(nameOfTheMO == null)
		{					
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
			return;
		}
		if("".equals(nameOfTheMO))
		{
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
			return;
		}
		
		OpManagerObject obj = util.getMO(nameOfTheMO);
		if(obj == null)
		{
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
			return;
		}	
		Properties moProp = obj.getProperties();
		
		String ipAddress = moProp.getProperty("ipAddress");
		long moid = MODBUtil.getInstance().getMoID(nameOfTheMO);
		Properties prop = new Properties();
		prop.setProperty("ipAddress", ipAddress);
		String ipmiIP = null;
		Iterator iterator;
		// 0: EQUAL comparison
		DataObject dataObject = DataAccess.get("CONFIGIPMI", new Criteria(new Column("CONFIGIPMI", "MOID"), Long.valueOf(moid), QueryConstants.EQUAL));
		// No CONFIGIPMI row for the MOID gives an empty ipmiIP; otherwise the first row's
		// IPADDRESS is used.
		if(dataObject.isEmpty())
		{
			
			prop.setProperty("ipmiIP", "");
		}
		else
		{
			iterator = dataObject.getRows("CONFIGIPMI");
			if(iterator.hasNext())
      	{
      	Row row=(Row)  iterator.next();
      	ipmiIP= row.get("IPADDRESS").toString();
      	}
			prop.setProperty("ipmiIP", ipmiIP);
		}
		prop.setProperty("nameOfTheMO", nameOfTheMO);
		// The reply holds the device IP, the IPMI IP and the requested name.
		params.resp.sendResponse(response, util.propertiesToJson(prop));
	}

	public void updateIPMIDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String nameOfTheMO = request.getParameter("deviceName");
		String ipmiIpAddress = request.getParameter("ipmiIP");
		// Name checks come before the object lookup (5003 missing, 5006 empty, 5009 unknown);
		// ipmiIP is checked only after that.
		if (nameOfTheMO == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if ("".equals(nameOfTheMO)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		OpManagerObject obj = util.getMO(nameOfTheMO);
		if (obj == null) {
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		if (ipmiIpAddress == null) {
			params.resp.prop.put("params", "ipmiIP");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if ("".equals(ipmiIpAddress)) {
			params.resp.prop.put("params", "ipmiIP");
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		Properties moProp = obj.getProperties();
		moProp.getProperty("ipAddress");
		long moid = MODBUtil.getInstance().getMoID(nameOfTheMO);
		DataObject dataObject = DataAccess.get("CONFIGIPMI", new Criteria(new Column("CONFIGIPMI", "MOID"), Long.valueOf(moid), QueryConstants.EQUAL));
		Row row;
		// Inserts a CONFIGIPMI row when none exists for the MOID and updates it otherwise; the
		// reply text differs (save or update).
		if (dataObject.isEmpty()) {
			row = new Row("CONFIGIPMI");
			row.set("MOID", Long.valueOf(moid));
			row.set("IPADDRESS", ipmiIpAddress);
			dataObject.addRow(row);
			DataAccess.add(dataObject);
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.ipmi.ipaddress.save")));
		} else {
			row = dataObject.getRow("CONFIGIPMI");
			row.set("IPADDRESS", ipmiIpAddress);
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.ipmi.ipaddress.update")));
		}
		// The trap devices cache is reloaded after either write.
		TrapUtil.getInstance().loadTrapDevicesCache();
	}	

	/**
	 * Codes with a success text return generateResponse at once; the rest set msg and fall to
	 * getErrorResponse. Placeholders come from resp.prop keys the caller set: params for
	 * 5003/5006, param for 5009, param1/param2 for 5007/5008, and deviceName, credName, mapName,
	 * vendor and others. Example: params=deviceName with 5003 gives the parametermissing text
	 * naming deviceName.
	 */
	protected String getResponseData(final APIResponse resp, final int respCode) {
		String msg = null;
		switch (respCode) {
			case 3013:
				return resp.generateResponse(NmsUtil.GetString("webclient.interface.rediscovery.succmessage"));
			case 3014:
				return resp.generateResponse(NmsUtil.GetString("webclient.interface.rediscovery.failmessage"));
			case 3001:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.deletedevice.success"));
			case 3003:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.adddevice.success"));
			case 3004:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.gm.adddevice.success"));
			case 3005:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.np.adddevice.success"));
			case 3007:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.addbv.addsuccess"));
			case 3061:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.removedevice.success"));
			case 3063:
				msg = NmsUtil.GetString("webclient.bv.rmdevice.failed");
				break;
            case 5135:
                msg = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                break;
            case 5132:
    			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.alreadyexists"),resp.prop.get("deviceName"));
    			break;
            case 7006:
    			msg = NmsUtil.GetString("webclient.audit.adddevice.networkip");
    			break;
            case 5127:
    			msg = NmsUtil.GetString("webclient.api.adddevice.failed");
    			break;
            case 5121:
				msg = NmsUtil.GetString("webclient.api.adddevice.invalidip");
				break;
			case 5122:
				msg = NmsUtil.GetString("webclient.api.adddevice.networkipnotallowed");
				break;
			case 5123:
				msg = NmsUtil.GetString("webclient.api.adddevice.alreadyexist");
				break;
			case 5120:
				msg = NmsUtil.GetString("webclient.api.wlcdevice.snmp.crednotexist");
				break;
            case 15210:
            	msg = NmsUtil.GetString("webclient.bv.connectnow.notdiscoverd");
            	break;
			case 5152:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.invalidcriteria"), resp.prop.get("criteria"));
				break;
			case 5153:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.nocriteriagiven"), resp.prop.get("criteria"));
				break;
			case 5003:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
				break;
			case 5006:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
				break;				
			case 5007:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), resp.prop.get("param1"), resp.prop.get("param2"));
				break;
			case 5008:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterlengthexceed"), resp.prop.get("param1"), resp.prop.get("param2"));
				break;
			case 5009:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
				break;		
			case 5011:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametervaluenotexists"), resp.prop.get("categoryName"));
				break;
			case 5050:
				msg = NmsUtil.GetString("webclient.general.noprivilege");
				break;
			case 5052:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.deviceduplicated"), resp.prop.get("deviceName"));
				break;
			case 5051:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), resp.prop.get("deviceName"));
				break;
			case 5053:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("webclient.wf.category.device"));
				break;
			case 7000:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), resp.prop.get("deviceName"));
				break;
			case 5126:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.crednotexist"), resp.prop.get("credName"));
				break;
			case 5128:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.categorynotexist"), resp.prop.get("deviceType"));
				break;				
			case 5129:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelnotexist"), resp.prop.get("wlcModel"));
				break;
			case 5130:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelmismatch"), resp.prop.get("wlcModel"));
				break;
			case 5131:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.bvnotexist"), resp.prop.get("bvName"));
				break;
			case 5380:
				msg = NmsUtil.GetString("webclient.api.discovery.csv.invalid");
				break;
			case 5203:
				msg = NmsUtil.GetString("webclient.discovery.nocredential.error");
				break;
			case 5200:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.discovernetwork.success"));
			case 3060:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.deletebv.success"));
			case 5157:
				msg = NmsUtil.GetString("webclient.api.bv.addbv.addfailed");
				break;
			case 5156:
				msg = NmsUtil.GetString("webclient.api.bv.addbv.alreadyexist");
				break;
			case 5141:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.gm.adddevice.alreadyexists"), resp.prop.get("deviceName"));
				break;
			case 5142:
				msg = NmsUtil.GetString("webclient.api.gm.adddevice.failed");
				break;
			case 5151:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.profilenotexist"), resp.prop.get("profileName"));
				break;				
			case 5133:
				msg = NmsUtil.GetString("webclient.api.wlcdevice.wrongcredential");
				break;
			case 5376:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.networkdiscovery.progress"));
			case 5900:
				msg = NmsUtil.GetString("webclient.api.freeEdition.block.wlc");
				break;
			case 5500:
				msg = NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition");
				break;
			case 5800:
				msg = NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition");
				break;
			case 5375:
				msg = NmsUtil.GetString("webclient.api.admin.intfdiscovery.notallowedmsg");
				break;
			case 5274:
				// 5274 shows the server's own license text from resultMsg without formatting.
				msg = (String) resp.prop.get("resultMsg");
				break;
			case 5242:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.map.layer2.seed.credentialfailed"), resp.prop.get("mapName"));
				break;
			case 5412:
				msg = NmsUtil.GetString("webclient.map.storage.disk.length.exceeds");
				break;
			case 5183:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapnotexists"), resp.prop.get("mapName"));
				break;
			case 5184:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapalreadyexists"), resp.prop.get("mapName"));
				break;
			case 5185:
				msg = NmsUtil.GetString("webclient.api.layer2.deletemapfailed");
				break;
			case 5186:
				msg = NmsUtil.GetString("webclient.api.layer2.notarouter");
				break;
			case 5187:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapping.notexist"), resp.prop.get("mapName"));
				break;
			case 3015:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.addmapsuccess"));
			case 3016:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.deletemapsuccess"));
			case 3017:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.editmapsuccess"));
			case 3018:
				msg = NmsUtil.GetString("webclient.api.layer2.editmapfailed");
				break;
			case 5124:
				msg = NmsUtil.GetString("webclient.admin.addnode.error.notreachable");
				break;
			case 5125:
				msg = NmsUtil.GetString("webclient.admin.addnode.error.notexist");
				break;
			case 5276:
				msg = NmsUtil.GetString("webclient.vimonitor.topo.err.credential");
				break;
			case 5280:
				msg = NmsUtil.GetString("webclient.virtual.hyperv.credential.failed");
				break;
			case 5281:
				msg = NmsUtil.GetString("webclient.virtual.hyperv.nocred");
				break;
			case 5282:
				msg = NmsUtil.GetString("webclient.nutanix.discovery.err.credential");
				break;
			case 5284:
				msg = NmsUtil.GetString("webclient.nutanix.discovery.err.proxy");
				break;
			case 5374:
				msg = NmsUtil.GetString("webclient.api.admin.csvdiscovery.notallowedmsg");
				break;
			case 7010:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.broadcastipnotallowed"), resp.prop.get("deviceName"));
				break;
			case 7007:
				msg = NmsUtil.GetString("webclient.api.adddevice.timeout");
				break;
			case 7008:
				msg = NmsUtil.GetString("webclient.api.admin.discoverdevice.initiated");
				break;
			case 5600:
				msg = NmsUtil.GetString("webclient.api.ipmi.nocredential");
				break;
			case 5601:
				msg = NmsUtil.GetString("webclient.api.ipmi.wrongcredential");
				break;
			case 5602:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendormismatch"), resp.prop.get("vendor"));
				break;
			case 5603:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendorinvalid"), resp.prop.get("vendor"));
				break;
			case 8101:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.intfexist"), resp.prop.get("deviceName"));
				break;				
			case 8102:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failstale"), resp.prop.get("deviceName"));
               	break;
			case 8103:
            	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.vhost"), resp.prop.get("deviceName"));
            	break;
			case 8104:
				return resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.success"), resp.prop.get("deviceName")));
			case 8105:
				msg = NmsUtil.GetString("webclient.api.deploy.agent.notexist");
				break;
			case 8106:
				msg = NmsUtil.GetString("webclient.api.deploy.agent.configupdate");
				break;
			case 8107:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"), resp.prop.get("deviceName"));
				break;
			case 8108:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.needupgrade"), resp.prop.get("deviceName"));
				break;
			case 8109:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.diffserver"), resp.prop.get("deviceName"));
				break;
			case 8110:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure"), resp.prop.get("deviceName"));
				break;
			case 8112:
				return resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.device.alreadyexist"), resp.prop.get("deviceName")));
			case 8113:
				msg = NmsUtil.GetString("webclient.api.agent.checksum.failure");
				break;
			case 60006:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.credential"), resp.prop.get("deviceName"));
				break;
			case 60009:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.access"), resp.prop.get("deviceName"));
				break;
			case 60008:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.storage"), resp.prop.get("deviceName"));
				break;
			case 60005:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkpath"), resp.prop.get("deviceName"));
				break;
			case 60007:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkprovider"), resp.prop.get("deviceName"));
				break;
			case 8114:
				msg = NmsUtil.GetString("webclient.api.deploy.agent.filenotfound");
				break;
			default:
				break;
		}
		return resp.getErrorResponse(respCode, msg);
	}
	
	// Collects the first comma-separated column of every line in the uploaded files; null when nothing was read
	private List getDevicesList(final HttpServletRequest request) {
		final List toRet = new ArrayList();
		try{
			BufferedReader buff = null;
			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			List list = upload.parseRequest(request);
			Iterator iter = list.iterator();
			while(iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				if(!item.isFormField()) {
					buff = new BufferedReader(new InputStreamReader(item.getInputStream()));
					String line = "";
					// Example: the line "hostA,core,Router" adds "hostA".
					while((line = buff.readLine()) != null){						
						toRet.add(line.split(",")[0]);						
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(toRet.isEmpty()){
			return null;
		}
		return toRet;
	}


    /*
     * API to re-discover a UCS Device
     */
    public void rediscoverUCS(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        UCSDiscovery ucsdis = new UCSDiscovery();
        String deviceName = request.getParameter("deviceName");     
        String rediscoveryType= request.getParameter("rediscoveryType");
        // rediscoveryType defaults to "ALL" when missing or empty.
        if(rediscoveryType == null || rediscoveryType.equals("")){
            rediscoveryType = "ALL";
        }
        Properties prop = ucsdis.rediscover(deviceName,rediscoveryType);

        String result = prop.getProperty("result");
        String message=prop.getProperty("message");
        // result "true" sends the message under "message"; anything else sends it under "error".
        if (result != null && result.equals("true")) {
            params.resp.sendResponse(response,new JSONObject().put("message",message).toString());                                 
        } else {
            params.resp.sendResponse(response,new JSONObject().put("error",message).toString());
        }
    }

    public boolean addDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Properties reqProps = new Properties();
        // When getDiscoveryProps returns false it has already written the error reply.
        boolean proceed = getDiscoveryProps(params,request,response,reqProps);
        if(!proceed){
            return false;
        }
        ScheduleDiscoveryUtil.getInstance().addProfile(reqProps);
        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("webclient.discovery.addprofile.success"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION", request.getParameter("profileName") + " " +NmsUtil.GetString("webclient.discoveryprofile.add.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response,json.toString());
        // The add-profile prompt is hidden once at least one profile exists.
        int discProfilesCount =  ScheduleDiscoveryUtil.getInstance().getProfiles(null).size();
        if(discProfilesCount > 0){
            MessageProvider.getInstance().hideMessageForAction("ADD_DISCOVERY_PROFILE_ACTION");
        }
        return true;
    }

    public void editDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Properties reqProps = new Properties();
        String profileId = request.getParameter("profileId");
        if(profileId == null){
            params.resp.prop.put("params","profileId");
            params.resp.sendResponse(response,getResponseData(params.resp, 5003));
            return;
        }
        // profileId goes in first, and getDiscoveryProps then copies the request parameters
        // alongside it.
        reqProps.put("profileId",profileId);
        boolean proceed = getDiscoveryProps(params,request,response,reqProps);
        if(!proceed){
            return;
        }
        ScheduleDiscoveryUtil.getInstance().editProfile(reqProps);
        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("webclient.discovery.editprofile.success"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION", request.getParameter("profileName") + " " +NmsUtil.GetString("webclient.discoveryprofile.edit.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response,json.toString());
    }

    public void deleteDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
      
        String profileId = request.getParameter("profileId");
        if(profileId == null){
            params.resp.prop.put("params","profileId");
            params.resp.sendResponse(response,getResponseData(params.resp, 5003));
            return;
        }
        SelectQuery sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
        sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
        // parseLong throws on a non-numeric id. The name is read before the delete, for the audit
        // text; an unknown id audits an empty name and the delete call still runs.
        sq.setCriteria(new Criteria(new Column("DiscoveryProfile","PROFILEID"),Long.parseLong(profileId),QueryConstants.EQUAL));
        DataObject dataObj = DataAccess.get(sq);
        String profileName ="";
        if(!dataObj.isEmpty()){
           Row row = dataObj.getFirstRow("DiscoveryProfile");
           profileName = (String)row.get("PROFILENAME");
        }
        ScheduleDiscoveryUtil.getInstance().deleteProfile(request.getParameter("profileId"));
        JSONObject json= new JSONObject();
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION", profileName + " " +NmsUtil.GetString("webclient.discoveryprofile.delete.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response,json.put("message",NmsUtil.GetString("webclient.discoveryprofile.delete.success")).toString());
        
    }
    
     public void getDiscoveryProfiles(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
       String profileType = request.getParameter("profileType");
       // profileType is passed as given and may be null.
       params.resp.sendResponse(response,util.listToJSON(ScheduleDiscoveryUtil.getInstance().getProfiles(null,profileType)));
    }
   
    public void getDiscoveryReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
       String profileID = request.getParameter("profileId");
       String time = request.getParameter("time");
       params.resp.sendResponse(response,util.listToJSON(ScheduleDiscoveryUtil.getInstance().getReports(profileID,time)));
    }

    public void getDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String profileId = request.getParameter("profileId");
        if(profileId == null){
            params.resp.prop.put("params","profileId");
            params.resp.sendResponse(response,getResponseData(params.resp, 5003));
            return;
        }
    // parseLong throws on a non-numeric profileId.
    params.resp.sendResponse(response,util.listToJSON(ScheduleDiscoveryUtil.getInstance().getProfiles(Long.parseLong(request.getParameter("profileId")))));
    }

    /**
     * Copies every non-null request parameter into reqProps and checks the required discovery
     * parameters. It then adds client address and user name, the schedule map when asked, and
     * rangeDetails for single-device or CSV discovery. false means an error reply has been
     * written.
     */
    private boolean getDiscoveryProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, Properties reqProps) throws Exception{
		SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
		Enumeration<String> paramsList = securityRequest.getParameterNames();
		while(paramsList.hasMoreElements()){
                String paramName = paramsList.nextElement();
                if(securityRequest.getParameter(paramName) !=null){
                    reqProps.put(paramName,securityRequest.getParameter(paramName));
                }
            }
            String [] discParams = ScheduleDiscoveryUtil.getInstance().getDiscoveryParameters();
            // Each required name must be among the copied keys; a missing one gives 5003 and ends
            // the check.
            for(String paramName : discParams){
                List tempList = new ArrayList(reqProps.keySet());
                if(!tempList.contains(paramName)){
                params.resp.prop.put("params",paramName);
                params.resp.sendResponse(response,getResponseData(params.resp, 5003));
                return false;
                }else{
                String value = (String)reqProps.get(paramName);
                    if(value == null){
                    params.resp.prop.put("params",paramName);
                    params.resp.sendResponse(response,getResponseData(params.resp, 5006));
                    return false;
                    }
                }
            }
            String clientAddress = request.getRemoteHost();
            // The user name comes from the owner of the apiKey parameter.
            String userName = APIUtil.getInstance().getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME");
            reqProps.put("clientAddress",clientAddress);
            reqProps.put("userName",userName);
            String sheduleDiscovery = request.getParameter("sheduleDiscovery");
            // A schedule is built only when sheduleDiscovery is "true" (any case) and the edition
            // is not Standard.
            if(!NmsUtil.isOPMStandardEdition && sheduleDiscovery !=null && sheduleDiscovery.equalsIgnoreCase("true")){
                Map schedMap = new HashMap();
                boolean proceed = getScheduleMap(params,request,response,schedMap);
                if(!proceed){
                    return false;
                }
                reqProps.put("schedMap",schedMap);
            }
            String discoveryType = reqProps.getProperty("discoveryType");
            // "singledevice" replaces rangeDetails with just the FromIP value; "csv" builds
            // rangeDetails from the uploaded file.
            if(discoveryType.equalsIgnoreCase("singledevice"))
            {
                reqProps.put("rangeDetails",getSingleDeviceIP(request));
            }
            if(discoveryType.equalsIgnoreCase("csv")){
                return getDevices(params,securityRequest,response,reqProps);
            }
		return true;

    }
   
    /*
     *  Populates 'schedMap' for schedule discovery.
     */
    public boolean getScheduleMap(APIRequestParams params, HttpServletRequest request, HttpServletResponse response,Map schedMap) throws Exception {
        // schedType selects the fields: 1 once, 2 daily, 3 weekly, 4 monthly by date, 5 monthly by
        // week number and day, 6 yearly. A non-integer is answered with a plain message JSON.
        // Values outside 1-6 store only schedType and return true.
        int schedType = -1;
        boolean toRet =  false;
        try{
            schedType = Integer.parseInt(request.getParameter("schedType"));
        }catch(Exception x){
            JSONObject json = new JSONObject();
            json.put("message","schedType must be an integer");
            params.resp.sendResponse(response,json.toString());
            return toRet;
        }
        schedMap.put("schedType",String.valueOf(schedType));
        if(schedType == 1){
           String onceDate = request.getParameter("onceDate");
           String onceHour = request.getParameter("onceHour");
           String onceMin = request.getParameter("onceMin");
           if(onceDate == null){
             params.resp.prop.put("params","onceDate");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(onceHour == null){
             params.resp.prop.put("params","onceHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(onceMin == null){
             params.resp.prop.put("params","onceMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("onceDate",onceDate);
           schedMap.put("onceHour",onceHour);
           schedMap.put("onceMin",onceMin);
        }else if(schedType == 2){
           String dailyStartDate = request.getParameter("dailyStartDate");
           String dailyHour= request.getParameter("dailyHour");
           String dailyMin = request.getParameter("dailyMin"); 
           if(dailyStartDate == null){
             params.resp.prop.put("params","dailyStartDate");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(dailyHour == null){
             params.resp.prop.put("params","dailyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(dailyMin == null){
             params.resp.prop.put("params","dailyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("dailyStartDate",dailyStartDate);
           schedMap.put("dailyHour",dailyHour);
           schedMap.put("dailyMin",dailyMin);
        }else if(schedType == 3){
           String weeklyHour = request.getParameter("weeklyHour");
           String weeklyMin = request.getParameter("weeklyMin");
           String weeklyDay = request.getParameter("weeklyDay");
           if(weeklyHour == null){
             params.resp.prop.put("params","weeklyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(weeklyMin == null){
             params.resp.prop.put("params","weeklyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(weeklyDay == null){
             params.resp.prop.put("params","weeklyDay");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("weeklyHour",weeklyHour);
           schedMap.put("weeklyMin",weeklyMin);
           // Comma lists become String arrays, e.g. weeklyDay "1,3" gives {"1","3"}.
           schedMap.put("weeklyDay",weeklyDay.split(","));
        }else if(schedType == 4){
           String monthlyHour = request.getParameter("monthlyHour");
           String monthlyMin = request.getParameter("monthlyMin");
           String monthlyDate= request.getParameter("monthlyDate");
           if(monthlyHour == null){
             params.resp.prop.put("params","monthlyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyMin == null){
             params.resp.prop.put("params","monthlyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyDate == null){
             params.resp.prop.put("params","monthlyDate");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("monthlyHour",monthlyHour);
           schedMap.put("monthlyMin",monthlyMin);
           schedMap.put("monthlyDate",monthlyDate);
        }else if(schedType == 5){
           String monthlyHour = request.getParameter("monthlyHour");
           String monthlyMin = request.getParameter("monthlyMin");
           String monthlyDay = request.getParameter("monthlyDay");
           String monthlyWeekNum= request.getParameter("monthlyWeekNum");
           if(monthlyWeekNum == null){
             params.resp.prop.put("params","monthlyWeekNum");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyHour == null){
             params.resp.prop.put("params","monthlyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyMin == null){
             params.resp.prop.put("params","monthlyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(monthlyDay == null){
             params.resp.prop.put("params","monthlyDay");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("monthlyHour",monthlyHour);
           schedMap.put("monthlyMin",monthlyMin);
           schedMap.put("monthlyDay",monthlyDay.split(","));
           schedMap.put("monthlyWeekNum",monthlyWeekNum);
        }else if(schedType == 6){ 
           String yearlyHour = request.getParameter("yearlyHour");
           String yearlyMin = request.getParameter("yearlyMin");
           String yearlyDate= request.getParameter("yearlyDate");
           String yearlyMonth = request.getParameter("yearlyMonth");
           if(yearlyHour == null){
             params.resp.prop.put("params","yearlyHour");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(yearlyMin == null){
             params.resp.prop.put("params","yearlyMin");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(yearlyDate == null){
             params.resp.prop.put("params","yearlyDate");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           if(yearlyMonth == null){
             params.resp.prop.put("params","yearlyMonth");
             params.resp.sendResponse(response,getResponseData(params.resp, 5003));
             return toRet;
           }
           schedMap.put("yearlyHour",yearlyHour);
           schedMap.put("yearlyMin",yearlyMin);
           schedMap.put("yearlyDate",yearlyDate);
           schedMap.put("yearlyMonth",yearlyMonth.split(","));

        }
       return true;
    }

	
	/**
	 * Reads the uploaded CSV into rangeDetails as a JSON array of {ipAddress, displayName,
	 * deviceType}, skipping the header line. Format errors (wrong extension, HTML content) return
	 * false after replying.
	 */
	private boolean getDevices(APIRequestParams params,  SecurityRequestWrapper securityRequest, HttpServletResponse response, Properties reqProps ) {
		JSONArray resultObj = new JSONArray();
		try {			
			BufferedReader buff=null;
			UploadedFileItem uploadedFileItem = securityRequest.getMultipartParameter("file");
			InputStream is = null; 
			File f = null;
			if( uploadedFileItem != null )
			{
				String uploadedFileName = uploadedFileItem.getFileName();
				String fileExt=FilenameUtils.getExtension(uploadedFileName);
				if(!fileExt.equalsIgnoreCase("csv")){
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
					return false;
				}
				f = uploadedFileItem.getUploadedFile();
				is = new FileInputStream(f);
				if(is==null) {
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileerror")));
					return false;
				}
				// The file is opened a second time for the HTML scan, so the reading stream still
				// starts at the top.
				if (util.isHTMLContentPresent(new FileInputStream(f))) {
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.csv.html")));
					return false;
				}
			}
			// Column indexes come from the copied parameters and default to 0, 1 and 2.
			int ipIndex = (String)reqProps.get("ipIndex") == null ? 0 : Integer.parseInt((String)reqProps.get("ipIndex"));
			int displayIndex = (String)reqProps.get("displayIndex") == null ? 1 : Integer.parseInt((String)reqProps.get("displayIndex"));
			int typeIndex = (String)reqProps.get("typeIndex") == null ? 2 : Integer.parseInt((String)reqProps.get("typeIndex"));
			int index = 0;

			// Japanese installs read with the configured CHAR_ENCODING; all others use UTF-8.
			if(NmsUtil.language.equals("ja")) {
				buff = new BufferedReader(new InputStreamReader(is, NmsUtil.getParameter("CHAR_ENCODING")));
			} else {
				buff = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			}
			String line ="";
			buff.readLine();
			while((line=buff.readLine())!=null) {
				Map detailsMap = new HashMap<String, String>(3);
				String[] csvArry = line.split(",");
				String ipAddress ="";
				String displayName ="";
				String deviceType = "";
				// One-column lines take the IP; the name copies it only when displayIndex is 0,
				// and the type becomes Unknown only when typeIndex is 0. Two-column lines are
				// skipped when ipIndex is 2 or more. Example: "hostA,Web" with default indexes
				// gives ip hostA, name Web, type "".
				if ( csvArry.length == 1 ) {
					ipAddress = csvArry[0];
					displayName = (displayIndex == 0) ? ipAddress : "";
					deviceType = (typeIndex == 0) ? "Unknown" : "";
				} else if ( csvArry.length == 2 ) {
					if(ipIndex  >= 2) {
						continue;
					}
					ipAddress = csvArry[ipIndex];
					displayName = (displayIndex <= 1) ?  csvArry[displayIndex] : "";
					deviceType = (typeIndex <= 1) ?  csvArry[typeIndex] : "";
				} else {
					ipAddress = csvArry[ipIndex];
					displayName = csvArry[displayIndex];
					deviceType = csvArry[typeIndex];
				}

				detailsMap.put("ipAddress",ipAddress);
				detailsMap.put("displayName",displayName);	
				detailsMap.put("deviceType",deviceType);
				resultObj.put(index++,detailsMap);

			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Read errors are printed, and whatever was read is still stored; the method returns true.
		reqProps.put("rangeDetails", resultObj.toString());
		return true;
	}

	/**
	 * Expects "FromIP=<a>,ToIP=<b>" and returns <a>; on any parsing error the raw parameter is
	 * returned. Example: "FromIP=hostA,ToIP=hostA" gives "hostA".
	 */
	private String getSingleDeviceIP(HttpServletRequest request) {
		String resultStr = request.getParameter("rangeDetails");
		try {
			String rangeDetails = request.getParameter("rangeDetails");
			String[] rangeArr = rangeDetails.split(",");
			String fromIP = rangeArr[0].replaceAll("FromIP=", "");
			rangeArr[1].replaceAll("ToIP=", "");
			resultStr = fromIP;
		}catch(Exception e ) {
			e.printStackTrace();
		}
		return resultStr;
	}

	private void addOpUtilsParamstoMap(String ipAddress, HttpServletRequest request) {
		try
		{
			String deviceName = request.getParameter("deviceName");
			String groupName = request.getParameter("newgroupname");
			String selectedGroupName = request.getParameter("addGroupNameID");
			String snmpPingSweepEnable = request.getParameter("snmpPingSweepEnable");
			String sysDetails=request.getParameter("sysDetails");
			String arpDetails=request.getParameter("arpDetails");
			String parentID = request.getParameter("parentID");
			HashMap paramsMap = new HashMap();
			// With ping sweep on, subnet address and mask parameter names are collected, sorted
			// separately and paired by position; pairs with a blank side are dropped.
			if((snmpPingSweepEnable!=null) && (Boolean.valueOf(snmpPingSweepEnable))){
				Vector subAdd=new Vector();
				Vector subMask=new Vector();
				SPMCsvModifyAction.constructParamList(subAdd,subMask, request);
				Object[] addressObject=subAdd.toArray();
				Object[] maskObject=subMask.toArray();
				Arrays.sort(maskObject);
				Arrays.sort(addressObject);
				HashMap pingSweepMap = new HashMap();
				for(int i=0;i<addressObject.length;i++){
					String givenIP=request.getParameter(addressObject[i].toString()).trim();
					String givenMask=request.getParameter(maskObject[i].toString()).trim();
					if(givenIP.length()>0&&givenMask.length()>0){
						pingSweepMap.put(givenIP,givenMask);
					}
				}
				paramsMap.put("pingSweepMap", pingSweepMap);
			}
			paramsMap.put("selectedGroupName",selectedGroupName);
			// A new group name is sent only when no existing group was selected.
			if (selectedGroupName == null) 
			{
				paramsMap.put("newgroupname",groupName);
			}
			paramsMap.put("snmpPingSweepEnable",snmpPingSweepEnable);
			paramsMap.put("deviceName", deviceName);
			paramsMap.put("sysDetails", sysDetails);
			paramsMap.put("arpDetails", arpDetails);
			paramsMap.put("parentID", parentID);
			// The map is stored for the IP through PluginUtil. Errors are logged and the add
			// continues.
			PluginUtil.addSwitchParams(ipAddress, paramsMap);
		} catch(Exception ex){
			OpManagerLogger.printLog(1, "Exception occurred in processRequestAndAddOpUtilsParams in RestAPIDiscoveryHandler.java ");
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the managed object with the given name.
	 * @param objName name of the managed object
	 * @return ManagedObject, or null if it cannot be found
	 */
	public ManagedObject getManagedObject(String objName) {
		ManagedObject obj = null;
		TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		try {
			// Returns null when TopoAPI is unavailable or the name is unknown. A lookup exception
			// is printed, and null is returned because obj was never set.
			if (tApi == null || (obj = tApi.getByName(objName)) == null)
				return null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return obj;
	}

	public void addStorageDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Free edition is refused unless isRMMEdition is set.
		if (NmsUtil.isFreeEdition && !NmsUtil.isRMMEdition) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5127, NmsUtil.GetString("webclient.opstor.manageDisable")));
			return;
		}
		String missingParams = "";
		ArrayList<String> parametersRequired = new ArrayList<>(Arrays.asList("ipAddress", "deviceTemplateSelected", "provider"));
		// ipAddress, deviceTemplateSelected and provider are all required and must be non-blank.
		for (int i = 0; i < parametersRequired.size(); i++) {
			if (request.getParameter(parametersRequired.get(i)) == null || request.getParameter(parametersRequired.get(i)).trim().equals("")) {
				missingParams = missingParams + parametersRequired.get(i);
			}
		}
		if (missingParams.length() > 0) {
			params.resp.prop.put("params", missingParams);
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		Properties auditProps = new Properties();
		Properties userProps = (Properties) APIThreadLocal.get();
		SANLicenseChecker license = SANLicenseChecker.getInstance();

		// Enable the storage add-on when it is not enabled and no storage module is licensed
		if (!NmsUtil.isOPMPLUS && !license.isAddonEnabled() && LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(15) == 0) {
			license.enableStorageAddOn(request);
		}
		StorageException exception = new StorageException();
		int respCode = new SANDiscoveryUtil().addStorageDevice(params, request, auditProps, exception);
		// On failure, the first non-empty Critical message list supplies the error text; otherwise
		// the standard code text is used. The audit gets user and client address in both cases.
		if (respCode != 3002) {
			Map<String, Map<Integer, List<String>>> exceptionMap = exception.getExceptionMap();
			if (exceptionMap.containsKey(StorageException.Type.Critical.key)) {
				Map<Integer, List<String>> map = exceptionMap.get(StorageException.Type.Critical.key);
				if (!map.isEmpty()) {
					for (Integer key : map.keySet()) {
						List<String> exceptionList = map.get(key);
						if (!exceptionList.isEmpty()) {
							params.resp.sendResponse(response, params.resp.getErrorResponse(respCode, exceptionList.get(0)));
							auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
							auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
							AuditUtil.getInstance().auditEntry(auditProps);
							return;
						}
					}
				}
			}
			params.resp.sendResponse(response, getResponseData(params.resp, respCode));
		} else {
			// On success the ALARM_ACTION5 prompt is hidden; no reply is written here.
			MessageProvider msgProvider = MessageProvider.getInstance();
			msgProvider.hideMessageForAction("ALARM_ACTION5");
		}

		auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
		auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
		AuditUtil.getInstance().auditEntry(auditProps);
	}

	/**
	 * Collects the associated credentials, vendor ("Unknown" when null), type, category and sysOID
	 * ("" when null) for one device. An exception leaves the map partly filled.
	 */
	private Map getDeviceDiscoveryDetails(String moName,String credentials) {
		Map toRet = new HashMap();
		OpManagerObject opmObj = new OpManagerObject();
		try{
			opmObj = util.getMO(moName);
			String vendorName =  OIDDataUtil.getInstance().getVendorName(moName);
			Map associatedCredential = util.getAssociatedCredentials(moName);
			toRet.put("credential", associatedCredential);
			toRet.put("vendorName", vendorName == null ? "Unknown" : vendorName);
			toRet.put("moType",opmObj.getType());
			toRet.put("category",opmObj.getCategory());
			String sysOID = opmObj.getSysOID();
			toRet.put("sysOID",sysOID == null ? "" : sysOID);

		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return toRet;
	}

	/**
	 * API to update the display name of devices.<br>
	 * <i>NOTE</i>
	 * <ul>
	 * <li>Provide either the IP/Display name as an uploaded CSV file (type=csv, field "file") OR the devices in the "selectedDevices" request parameter.</li>
	 * <li>The maximum number of devices that can be updated at a time is 250.</li>
	 * <li>The first line of the CSV file is a header and is skipped; each further line holds the IP and the display name.</li>
	 * <li>The update runs in a background thread.</li>
	 * </ul>
	 * @param params see #APIRequestParams
	 * @param request see #HttpServletRequest
	 * @param response see #HttpServletResponse
	 * @throws Exception throws if exception occurs during the updating display name process
	 */
	public void updateDeviceDisplayName(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Properties userProps = (Properties) APIThreadLocal.get();
		String MOName = null;
		String selectedDevices = "";
		String type = "";
		String ipAddress = "";
		String displayName = "";
		Map<String, String> csvDevices = null;
		String[] devicesArray = null;
		String msg = "";
		String module = "webclient.module.updateDeviceName.inProgress";
		type = request.getParameter("type");
		// Requests that are not CSV take selectedDevices as a comma list of at most 250 entries.
		if (!type.equalsIgnoreCase("csv")) {
			selectedDevices = request.getParameter("selectedDevices");
			devicesArray = selectedDevices.split(",");
			if(devicesArray.length > 250) {
				msg = NmsUtil.GetString("webclient.api.file.devicescountexceeds");
				AuditUtil.getInstance().addAuditEntry(module, msg);
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
				return;				
			}
		}
		if (type.equalsIgnoreCase("csv")) {
			BufferedReader buff = null;
			SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
			ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
			UploadedFileItem uploadedFileItem = wrapper.getMultipartParameter("file");
			InputStream istream = null;
			csvDevices = new HashMap<String, String>();
			File file = null;
			if (uploadedFileItem != null) {
				String uploadedFileName = uploadedFileItem.getFileName();
				String fileExt = FilenameUtils.getExtension(uploadedFileName);
				if (!fileExt.equalsIgnoreCase("csv")) {
					msg = NmsUtil.GetString("webclient.api.file.notsupport");
					AuditUtil.getInstance().addAuditEntry(module, msg);
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
					return;
				}
				file = uploadedFileItem.getUploadedFile();
				Path path = Paths.get(file.getPath());
				long lineCount = Files.lines(path).count();
				// 251 lines are allowed: one header plus 250 devices.
				if (lineCount > 251) {
					msg = NmsUtil.GetString("webclient.api.file.devicescountexceeds");
					AuditUtil.getInstance().addAuditEntry(module, msg);
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
					return;
				}
				istream = new FileInputStream(file);
				if (istream == null) {
					msg = NmsUtil.GetString("webclient.api.import.fileerror");
					AuditUtil.getInstance().addAuditEntry(module, msg);
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
					return;
				}
				// The file is opened a second time for the HTML scan, so istream still reads from
				// the top.
				if (util.isHTMLContentPresent(new FileInputStream(file))) {
					msg = NmsUtil.GetString("webclient.api.csv.html");
					AuditUtil.getInstance().addAuditEntry(module, msg);
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
					return;
				}
			}

			int ipIndex = 0;
			int displayIndex = 1;
			String sessionLanguage = (String) request.getSession().getAttribute("language");
			OpManagerLogger.printLog(4,
					"updateDeviceDisplayname(): sessionLanguage: " + sessionLanguage + ", NmsUtil.language: " + NmsUtil.language);
			// Shift_JIS is used when the server language is Japanese, or when an English server's
			// session is Japanese; otherwise UTF-8.
			if (NmsUtil.language.equals("ja") || (NmsUtil.language.equals("en") && "ja".equals(sessionLanguage))) {
				buff = new BufferedReader(new InputStreamReader(istream, Charset.forName("Shift_JIS")));
			} else {
				buff = new BufferedReader(new InputStreamReader(istream, Charset.forName("UTF-8")));
			}
			String line = "";
			buff.readLine();
			while ((line = buff.readLine()) != null) {
				String[] csvArry = line.split(",");
				// Only two-column lines are used, and lines with a blank side are logged and
				// skipped. Example: "hostA, Web One" gives ip hostA and name "Web One".
				if (csvArry.length == 2) {
					if (ipIndex >= 2) {
						continue;
					}
					ipAddress = csvArry[ipIndex].trim();
					displayName = (displayIndex <= 1) ? csvArry[displayIndex].trim() : "";
					if ((ipAddress == null) || (ipAddress.equals("")) || (displayName == null) || (displayName.equals(""))) {
						OpManagerLogger.printLog(1,
								"UpdateDeviceDisplayName:: IpAddress/DisplayName is null or empty : IpAddress: " + ipAddress
								+ " ," + "DisplayName: " + displayName);
						continue;
					}
					// An IP containing HTML or a JS event stops the whole upload with 5007,
					// listing the forbidden characters.
					if (util.isHTMLContentPresent(ipAddress) || util.isJSEventExist(ipAddress)) {
						params.resp.prop.put("param1", "\\/:*?\"<>|%#&");
						params.resp.prop.put("param2", NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"));
						msg = getResponseData(params.resp, 5007);
						AuditUtil.getInstance().addAuditEntry(module, msg);
						params.resp.sendResponse(response, msg);
						return;
					} else {
						// Display names are also checked with dbUtil.isValidQuery; any failure
						// stops the whole upload.
						if (util.isHTMLContentPresent(displayName) || util.isJSEventExist(displayName, true) || !dbUtil.isValidQuery(displayName, true)) {
							msg = MessageFormat.format((NmsUtil.GetString("webclient.vulnerable.content.ispresent")),
									NmsUtil.GetString("webclient.map.actions.displayname"));
							AuditUtil.getInstance().addAuditEntry(module, msg);
							params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
							return;
						} else {
							// A repeated IP in the file replaces the earlier display name in the
							// map.
							csvDevices.put(ipAddress, displayName);
						}
					}
				}
			}
		}
		try {
			// The update runs on a new thread. The in-progress reply is sent without waiting, and
			// a failure to start is only logged.
			DisplayNameUpdater displayNameUpdater = new DisplayNameUpdater(devicesArray, csvDevices, type);
			new Thread(displayNameUpdater).start();
		} catch (Exception e) {
			OpManagerLogger.printErr(1,
					"UpdateDeviceDisplayName:: Error occured while trying to update display name for devices.", e);
		}
		msg = NmsUtil.GetString("webclient.module.updateDeviceName.inProgress");
		AuditUtil.getInstance().addAuditEntry(module, msg);
		params.resp.sendResponse(response, params.resp.generateResponse(msg));
	}

	/**
	 * API to get the interface discovery rule properties as JSON.
	 * @param params see #APIRequestParams
	 * @param request see #HttpServletRequest
	 * @param response see #HttpServletResponse
	 * @throws Exception throws if exception occurs during the process of getting Discovery rule properties
	 */
	public void getInterfaceDiscoveryRuleProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map criteriaMap = InterfaceDiscoveryUtil.getInstance().getIntfDiscCriteriaProps();
		params.resp.sendResponse(response, util.mapToJSON(criteriaMap));
	}

    public void startInterfaceDiscovery(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // intfRuleProps is a JSON object converted to Properties.
        Properties props = util.JSONObjectToMap(new JSONObject(request.getParameter("intfRuleProps")));

        // An entry for the shallow interface discovery is added before it starts.
        InterfaceDiscoveryUtil.getInstance().addEntryForShallowIntfDiscovery();

        String customerID =  request.getParameter("selCustomerID");
        if (customerID != null) {
            props.put("customerID", customerID);
        }
        // Outside the isMSPEdition and isRMMEdition builds, the PNS session id from the session is
        // attached.
        if (!NmsUtil.isMSPEdition && !NmsUtil.isRMMEdition) {
            props.put("sessionID",request.getSession().getAttribute("PNS_SESSION_ID").toString());
        }

        // startIntfDiscovery writes the reply itself.
        InterfaceDiscoveryUtil.getInstance().startIntfDiscovery(props, params, response);
    }

    public void importInterfaces(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Blocked with 5050 when isMSPCentral or isMSPProbe is set.
        if (!NmsUtil.isMSPCentral && !NmsUtil.isMSPProbe) {
            String intfNames = request.getParameter("interfaceNames");
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();

            ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
            // Checks run in order: valid names, none already present, count limit before the add,
            // then the add. A failed add checks the count again, so a limit reached during the add
            // is reported as such.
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

            if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
		        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand")));
                return ;
            }

            if (shallowIntf.addInterfaces(intfNames)) {
                // Imported names are removed from the shallow list only after a successful add.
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
            // A missing term gets a plain response, not an error; isNumeric defaults to false.
            if (searchText == null) {
                params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.interface.search.notempty")));
            } else {
                    ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
                    boolean isNumeric = Boolean.parseBoolean(request.getParameter("isNumeric"));
                    params.resp.sendResponse(response,util.listToJSON(shallowIntf.searchInterfaces(searchText, isNumeric)));
            }
    }

    public void deleteEndpoint(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Static flag in RMMEndpointsUtil, set at the start of every call.
        RMMEndpointsUtil.skipDeviceUpdate = true;
        int respCode;
        JSONObject jsonObject;

        if (NmsUtil.isRMMCentral) {
            // Central reads a JSON body {endpoints:[{customerID, endpointName, endpointTypeID}]};
            // an empty object gives 5003.
            String requestBody = IOUtils.toString(request.getReader());
            jsonObject = new JSONObject(requestBody);

            if (jsonObject.isEmpty()) {
                    params.resp.prop.put("params", "endpoints");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                    return ;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("endpoints");
            int size = jsonArray.length();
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

                // Example: two type-4 entries (a, b) and one type-2 entry (c) for customer 7 give
                // {7: {ipsla:[a,b], device:[c]}}.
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
            // The probe takes device and ipsla from parameters or request attributes. IP SLA ids
            // are deleted one by one, and a bad id stops the rest of that list with a printed
            // error.
            String deviceName = request.getParameter("device");
            String ipsla_endpoints = request.getParameter("ipsla");

            if (deviceName == null) {
                deviceName = (String)request.getAttribute("device");
            }
            if (ipsla_endpoints == null) {
                ipsla_endpoints = (String)request.getAttribute("ipsla");
            }

            if(ipsla_endpoints != null && !ipsla_endpoints.isEmpty()) {
                try {
                    String[] params1 = ipsla_endpoints.split(",");
                    for(String id :params1) {
                        IPSLAUtil.getInstance().deleteMonitor(Long.valueOf(id));
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            } 

            // Devices must exist (5051). Deletion reuses deleteDevice through the deviceName
            // attribute, and only a code other than 3001 gets a reply here.
            if (deviceName != null && !deviceName.isEmpty()) {
                DataObject dataObj = dbUtil.getDevicesDO(deviceName.split(","));
                if (dataObj.isEmpty()) {
                    params.resp.prop.put("deviceName", deviceName);
                    params.resp.sendResponse(response, getResponseData(params.resp, 5051));
                    return;
                }
                request.setAttribute("deviceName", deviceName);
                respCode = this.deleteDevice(params, request);
                if (respCode != 3001) {
                    params.resp.sendResponse(response, getResponseData(params.resp, respCode));  
                }
            }
        } else {
            // Neither isRMMCentral nor isRMMProbe: 5050.
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
        } 
    }

    public void deployAgent(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{

        Properties auditProps	= new Properties();
        // Every code, success codes 8104 and 8112 included, goes through getResponseData, and the
        // audit follows.
        int respCode = deployAgent(params, request, auditProps);
        params.resp.sendResponse(response, getResponseData(params.resp, respCode));
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    private int deployAgent(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception{

        // Audit fields are set before the edition check, so even a refusal is audited at level 1.
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", -1);
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.deploy")+"");
        auditProps.put("LEVEL", 1);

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

        String credName = request.getParameter("credentialName");
        userName = request.getParameter("username");
        passWord  = request.getParameter("password");
        // Either a credential name or both username and password must be given.
        if(util.checkParameter(credName) == false){
            if((util.checkParameter(userName) == false) || (util.checkParameter(passWord)) == false){
                params.resp.prop.put("params", "Credential");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "Credential"));
                return 5003;
            }
        }


        deviceName = deviceName.trim();
        // The trimmed name must be a valid IP (5121).
        if (!OpmCommonUtil.getInstance().isIPValid(deviceName)) {
		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.invalidip"), deviceName));
                passWord = null;
		return 5121;
	}
        String netmask = "255.255.255.0";
        String ipAddress = null;
        String dnsName = null;
        String displayName = null;
        // proceedDeploy=true resolves the IP directly, falling back to the given name. Otherwise
        // DiscoveryUtil supplies IP, DNS and display names, each defaulting to the one before it.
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
            Properties deviceProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(null, deviceName);
            ipAddress = deviceProps.getProperty("ipAddress",deviceName);
            dnsName = deviceProps.getProperty("DeviceName",ipAddress);
            displayName = deviceProps.getProperty("DisplayName",dnsName);
        }


            // Network addresses are refused: with the /24 mask, an address a.b.c.0 equals its own
            // network address, giving 5122.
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
                // Without proceedDeploy a pre-check runs: 5051 (device not yet known) must pass
                // the license count (5274 with the server text). 8101, 8103, and 8102 for a device
                // that is not the local host stop with the installer's message.
                if (proceedDeploy == null) {
                    resultCode = DiscoverySettingsApi.getHandle().deployAgentPreCheck(dnsName, ipAddress, displayName);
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
                // A WMI credential supplies username and password from CommonCredential, replacing
                // the request values.
                if(credName != null) {
                    CredentialTest ct = new CredentialTest();
                    DataObject credDO = ct.getWmiCredentialDetails(credName);
                    if(credDO != null) {
                        userName=(String)credDO.getFirstValue("CommonCredential", "USERNAME");
                        passWord=(String)credDO.getFirstValue("CommonCredential", "PASSWORD");
                    }
                }
                if(userName == null) {
                    params.resp.prop.put("params", "Credential");
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "Credential"));
                    passWord = null;
                    return 5003;
                }
                // Deploys to the local host use "localhost".
                if(isLocalHostDevice) {
                    ipAddress = "localhost";
                }
                int retCode = AgentUtil.getInstance().initDeployAgent(ipAddress, userName.trim(), passWord);
                passWord = null;
                // Success 8104 is reported as 8112 when the pre-check said 8112 or the target is
                // the local host.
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
        // credentialName is required and screened; childCredentialName is screened the same way.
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

		if(util.isHTMLContentPresent(childCredentialName) || util.isValidDeviceName(childCredentialName)) {
			    params.resp.prop.put("param1", "<>");
			    params.resp.prop.put("param2", "childCredentialName");
				params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                return;
        } 
        
        String netmask = "255.255.255.0";

        String ipAddress = WatchUtil.getIP(deviceName);
		auditProps.put("netmask", netmask);
        // Same IP validation as addDevice; a failure is audited and answered with its code.
        int validatedIPCode = DiscoveryUtil.getInstance().validateIPForDiscovery(ipAddress, auditProps);

        if (validatedIPCode != 0) {
		    AuditUtil.getInstance().auditEntry(auditProps);
		    params.resp.prop.put("deviceName", deviceName);
            params.resp.sendResponse(response, getResponseData(params.resp, validatedIPCode));
            return;
        }

        Properties discProps = new Properties();
        discProps.setProperty("discoveryType", "discovery");
        // discoverACI returns message "success" with deviceMap, or error text and errorCode.
        Properties respProps = ACIDiscoveryHandler.getInstance().discoverACI(deviceName, credName, childCredentialName, discProps);

        if (respProps != null) {
            String message = respProps.getProperty("message");
            if ("success".equals(message)) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
				auditProps.put("LEVEL", 3);
				AuditUtil.getInstance().auditEntry(auditProps);
                MessageProvider msgProvider = MessageProvider.getInstance();
                if (msgProvider.getStatusForAction("ADD_CISCO_ACI")) {
                    msgProvider.hideMessageForAction("ADD_CISCO_ACI");
                }
                APIDBUtil.getInstance().updateMETrackFeatureDetails("ACI");
                params.resp.prop.put("deviceMap", respProps.get("deviceMap"));
                params.resp.addDeviceResponse(params, request, params.response);
            } else {
                String errorMsg = (String) respProps.get("error");
                // errorCode is read as an Integer. "device_already_exists" replies with the
                // conflicting ACI name; other errors use the code text table.
                int errorCode = (Integer) respProps.get("errorCode");
                OpManagerLogger.printLog(1,"ADD SDN : Failed with Error message : "+errorMsg+ " >>> and Error Code ::: "+ errorCode +" for the device ::: "+deviceName );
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
