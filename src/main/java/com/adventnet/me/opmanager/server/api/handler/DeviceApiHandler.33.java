package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;

// Handler methods that answer device and virtualization API requests for Nutanix, VMware,
// Hyper-V, Xen and IPMI entities.
public class DeviceApiHandler extends DefaultAPIHandler {
    /**
     * Answers with one Nutanix entity's details, looked up by deviceName. The entityType values
     * "Nutanix-Cluster", "Nutanix-Host" and "Nutanix-VM" each use their own id lookup. A missing
     * parameter is reported as error 5009, with "param" naming it.
     */
    public void getNutanixDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO=request.getParameter("deviceName");
        if(nameOfTheMO!=null && !"".equals(nameOfTheMO)){
            String type=request.getParameter("entityType");
            if(type!=null && !"".equals(type)){
                if(type.equals("Nutanix-Cluster")){
                    Long nxClusterId=NutanixUtil.getInstance().getClusterId(nameOfTheMO);
                    // A lookup result of null or -1 means no Nutanix cluster has this name. The
                    // null test must come first, because comparing the Long with -1 unboxes it and
                    // would throw on null.
                    if(nxClusterId==null || nxClusterId==-1){
                        params.resp.prop.put("param","deviceName");
                        params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                        return;
                    }else{
                        // Only the first entry of the list filtered to this cluster id is
                        // returned, as a single JSON object rather than an array.
                        Map clusterMap=(Map)NutanixUtil.getInstance().getNxClusterList(false,nxClusterId).get(0);
                        params.resp.sendResponse(params.response,util.mapToJSON(clusterMap));
                    }
                }
                else if(type.equals("Nutanix-Host")){
                    // As with clusters, a null or -1 host id means the name is unknown.
                    Long nxHostId=NutanixUtil.getInstance().getHostId(nameOfTheMO);
                    if(nxHostId==null || nxHostId==-1){
                        params.resp.prop.put("param","deviceName");
                        params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                        return;
                    }else{
                        Map hostMap=(Map)NutanixUtil.getInstance().getNxHostList(false,nxHostId).get(0);
                        params.resp.sendResponse(params.response,util.mapToJSON(hostMap));
                    }
                }
                else if(type.equals("Nutanix-VM")){
                    // As with clusters, a null or -1 VM id means the name is unknown.
                    Long nxVmId=NutanixUtil.getInstance().getVMId(nameOfTheMO);
                    if(nxVmId==null || nxVmId==-1){
                        params.resp.prop.put("param", "deviceName");
                        params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                        return;
                    }else{
                        Map vmMap=(Map)NutanixUtil.getInstance().getNxVmList(false,nxVmId).get(0);
                        params.resp.sendResponse(params.response,util.mapToJSON(vmMap));
                    }
                }
            }else{
                // The error names "type" even though the request parameter read above is
                // "entityType".
                params.resp.prop.put("param", "type");
                params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                return;
            }
        }else{
            params.resp.prop.put("param","deviceName");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Lists the volume groups of the Nutanix cluster given by "name". An unknown cluster name gets
     * the same 5009 error as a missing one.
     */
    public void getNutanixVGroups(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO=request.getParameter("name");
        if(nameOfTheMO!=null && !"".equals(nameOfTheMO)){
            Long nxClusterId=NutanixUtil.getInstance().getClusterId(nameOfTheMO);
            if(nxClusterId==null || nxClusterId==-1){
                params.resp.prop.put("param","name");
                params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                return;
            }
            else{
                JSONArray jsonData=com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getClusterVGProps(nxClusterId));
                params.resp.sendResponse(params.response,jsonData.toString());
            }
        }else{
            params.resp.prop.put("param","name");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Lists the virtual disks of the Nutanix VM given by "name". Null or -1 from the VM lookup
     * means the VM is unknown.
     */
    public void getNutanixVDisks(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO=request.getParameter("name");
        if(nameOfTheMO!=null && !"".equals(nameOfTheMO)){
            Long nxVmId=NutanixUtil.getInstance().getVMId(nameOfTheMO);
            if(nxVmId==null || nxVmId==-1){
                params.resp.prop.put("param","name");
                params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                return;
            }
            else{
                JSONArray jsonData=com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getVDiskProps(nxVmId));
                params.resp.sendResponse(params.response,jsonData.toString());
            }
        }else{
            params.resp.prop.put("param","name");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Lists VMware datastores for a vCenter, host or VM given by "name". An optional "type" of
     * VCENTER, HOST or VM picks which lookup is used. Any other non-empty type is rejected with
     * "param" set to "type".
     */
    public void getVMWareDataStores(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO=request.getParameter("name");
        if(nameOfTheMO!=null && !"".equals(nameOfTheMO)){
            String type=request.getParameter("type");
            if(type!=null && !"".equals(type)){
                if(type.equals("VCENTER")){
                    Long vcenterID=VMwareUtil.getvCenterId(nameOfTheMO);
                    if(vcenterID!=null){
                        JSONArray jsonData=com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getDataStoreDetailsForVcenter(vcenterID));
                        params.resp.sendResponse(params.response,jsonData.toString());
                    }else{
                        params.resp.prop.put("param","name");
                        params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                        return;
                    }
                }else if(type.equals("HOST")){
                    Long hostID=VMwareUtil.getHostID(nameOfTheMO);
                    if(hostID!=null){
                        JSONArray jsonData=com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getDataStoreDetailsForHost(hostID));
                        params.resp.sendResponse(params.response,jsonData.toString());
                    }else{
                        params.resp.prop.put("param","name");
                        params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                        return;
                    }
                }else if (type.equals("VM")){
                    Long vmID=VMwareUtil.getVMID(nameOfTheMO);
                    if(vmID!=null){
                        JSONArray jsonData=com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getDataStoreDetailsForVM(vmID));
                        params.resp.sendResponse(params.response,jsonData.toString());
                    }else{
                        params.resp.prop.put("param","name");
                        params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                        return;
                    }
                }else{
                    params.resp.prop.put("param","type");
                    params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                    return;
                }
            }else{
                Long vcenterID=VMwareUtil.getvCenterId(nameOfTheMO);
                if(vcenterID!=null){
                    JSONArray jsonData=com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getDataStoreDetailsForVcenter(vcenterID));
                    params.resp.sendResponse(params.response,jsonData.toString());
                }else{
                    Long hostID=VMwareUtil.getHostID(nameOfTheMO);
                    if(hostID!=null){
                        JSONArray jsonData=com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getDataStoreDetailsForHost(hostID));
                        params.resp.sendResponse(params.response,jsonData.toString());
                    }else{
                        params.resp.prop.put("param","name");
                        params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                        return;
                    }
                }
            }
        }else{
            params.resp.prop.put("param","name");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Lists monitors for a virtualType and entityType pair. The literal text "null", in any case
     * and ignoring surrounding spaces, counts as missing in the same way as an absent or blank
     * value.
     */
    public void getVirtualMonitors(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String virtualType=request.getParameter("virtualType");
        if(virtualType==null || "null".equalsIgnoreCase(virtualType.trim()) || "".equals(virtualType.trim())){
            params.resp.prop.put("param","virtualType");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        String entityType=request.getParameter("entityType");
        if(entityType==null || "null".equalsIgnoreCase(entityType.trim()) || "".equals(entityType.trim())){
            params.resp.prop.put("param","entityType");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        List monitorList=dbUtil.getVirtualMonitors(virtualType,entityType);
        params.resp.sendResponse(response, util.listToJSON(monitorList));
    }

    /**
     * Returns details for the VMware entity given by a numeric moID. Unlike the other handlers,
     * entityType is matched here without regard to case.
     */
    public void getVirtualDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.getParameter("deviceName");
        String moIDStr = request.getParameter("moID");
        // moID must pass util.isNumber before Long.valueOf below converts it.
        if(moIDStr == null ||"".equals(moIDStr.trim())||!(util.isNumber(moIDStr))){
            params.resp.prop.put("param","moID");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        long moID = Long.valueOf(moIDStr);
        String entityType=request.getParameter("entityType");
        if(entityType==null || "".equals(entityType.trim())){
            params.resp.prop.put("param","entityType");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        Map virtualMap=new HashMap();
        // The vcenter and vcenterVM branches send their own reply and return. The vmwareHost and
        // vmwareVM branches fall through to the shared send at the end of the method.
        if(entityType.equalsIgnoreCase("vcenter")){
            virtualMap=VMwareUtil.getvCenterInfo(moID);
            params.resp.sendResponse(response, util.mapToJSON(virtualMap));
            return;
        } else if(entityType.equalsIgnoreCase("vmwareHost")){
            virtualMap=VMwareUtil.getHostDetails(moID);
        }
        else if(entityType.equalsIgnoreCase("vmwareVM")){
            virtualMap=VMwareUtil.getVMDetails(moID);
        }
        else if(entityType.equalsIgnoreCase("vcenterVM")){
            // For vcenterVM the reply is the VM details map plus one extra key,
            // "vcenterPropsList", which holds the vCenter property counts for the same moID.
            List vcenterPropsList = VMwareUtil.getvCenterPropsCount(moID);
            virtualMap=VMwareUtil.getVMDetails(moID);
            virtualMap.put("vcenterPropsList", vcenterPropsList);
            params.resp.sendResponse(response, util.mapToJSON(virtualMap));
            return;
        }
        else{
            params.resp.prop.put("param","entityType");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        params.resp.sendResponse(response,util.mapToJSON(virtualMap));
    }

    /**
     * Lists VMware cluster details for moID. Only null and blank moID values are rejected before
     * Long.valueOf converts it.
     */
    public void getClusterDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String moIDStr=request.getParameter("moID");
        if(moIDStr==null || "".equals(moIDStr.trim())){
            params.resp.prop.put("param","moID");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        else{
            List clusterList=VMwareUtil.getClusterDetails(Long.valueOf(moIDStr));
            params.resp.sendResponse(response, util.listToJSON(clusterList));
        }
    }

    /**
     * Lists VMware datacenter details for moID. Only null and blank moID values are rejected
     * before Long.valueOf converts it.
     */
    public void getDataCenterDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String moIDStr=request.getParameter("moID");
        if(moIDStr==null || "".equals(moIDStr.trim())){
            params.resp.prop.put("param","moID");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        else{
            List dcList=VMwareUtil.getDataCenterDetails(Long.valueOf(moIDStr));
            params.resp.sendResponse(response, util.listToJSON(dcList));
        }
    }

    /**
     * Lists the VMware virtual NICs for "name". The name goes straight to VMwareUtil with no id
     * lookup, so this method never reports an unknown name as error 5009.
     */
    public void getVirtualNICDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO=request.getParameter("name");
        if(nameOfTheMO!=null && !"".equals(nameOfTheMO)){
            List vnicList=VMwareUtil.getVNicDetailsForVMware(nameOfTheMO);
            params.resp.sendResponse(response, util.listToJSON(vnicList));
        }else{
            params.resp.prop.put("param","name");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Lists the NICs of the VMware host given by "name". As above, the name is passed on without
     * an existence check.
     */
    public void getVmWareNetworkAdapterDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO=request.getParameter("name");
        if(nameOfTheMO!=null && !"".equals(nameOfTheMO)){
            List hostNicList=VMwareUtil.getHostNicDetails(nameOfTheMO);
            params.resp.sendResponse(response, util.listToJSON(hostNicList));
        }else{
            params.resp.prop.put("param","name");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Lists the storage adapters of the VMware host given by "name".
     */
    public void getVMWareStorageAdapterDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO != null && !"".equals(nameOfTheMO)) {
            List storageList = new ArrayList();
            storageList = VMwareUtil.getHostStorageAdapterDetails(nameOfTheMO);
            params.resp.sendResponse(response, util.listToJSON(storageList));
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Links a virtual or IPMI entity to a managed object. The Lite edition is refused up front
     * with error 5000, before any parameter is read.
     */
    public void mapEntity(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isOPMLiteEdition) {
        	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition")));
            return;
        }
        String entityID=request.getParameter("entityID");
        // entityID must be numeric, because every branch below converts it with Long.valueOf.
        if(entityID==null || "".equals(entityID) || !util.isNumber(entityID)){
            params.resp.prop.put("param","entityID");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        String virtualType=request.getParameter("virtualType");
        if(virtualType==null || "".equals(virtualType)){
            params.resp.prop.put("param","virtualType");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        // Datastore mapping needs only the entity id. It returns here, before ipAddress becomes
        // required for the other types.
        if(virtualType.equals("VMware-Datastore")){
            Map result=VMwareUtil.getInstance().mapDataStoreEntity(Long.valueOf(entityID));
            params.resp.sendResponse(response,util.mapToJSON(result));
            return;
        }

        String ipAddress=request.getParameter("ipAddress");
        if(ipAddress==null || "".equals(ipAddress)){
            params.resp.prop.put("param","ipAddress");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        // credentialName is an optional comma-separated list whose entries are trimmed. When it is
        // absent or empty, credNames stays null and is passed on as null.
        String credName=request.getParameter("credentialName");
        String[] credNames=null;
        if(credName!=null && !"".equals(credName)){
            credNames = util.trimArray(credName.split(","));
        }
        // VMware and Nutanix serve both host and VM through one call and receive virtualType to
        // tell them apart. The Hyper-V and Xen calls cover VMs only.
        if(virtualType.equals("VMware-VM") || virtualType.equals("VMware-Host")){
            Map result=VMwareUtil.getInstance().mapVMWithMO(ipAddress,Long.valueOf(entityID),credNames,null,virtualType);
            params.resp.sendResponse(response,util.mapToJSON(result));
        }
        else if(virtualType.equals("HyperV-VM")){
            Map result=HyperVUtil.getInstance().mapVMWithMO(ipAddress,Long.valueOf(entityID),credNames,null);
            params.resp.sendResponse(response,util.mapToJSON(result));
        }
        else if(virtualType.equals("Xen-VM")){
            Map result=XenUtil.getInstance().mapVMWithMO(ipAddress,Long.valueOf(entityID),credNames,null);
            params.resp.sendResponse(response,util.mapToJSON(result));
        }
        else if(virtualType.equals("Nutanix-Host") || virtualType.equals("Nutanix-VM")){
            Map result=NutanixUtil.getInstance().mapVMWithMO(ipAddress,Long.valueOf(entityID),credNames,null,virtualType);
            params.resp.sendResponse(response,util.mapToJSON(result));
        }else if(virtualType.contains("IPMI")){
            Map result=IPMIUtil.getInstance().mapServersWithMO(ipAddress,Long.valueOf(entityID),credNames,virtualType);
            params.resp.sendResponse(response,util.mapToJSON(result));
        }
        else{
            params.resp.prop.put("param","virtualType");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Removes the link set up by mapEntity. The Lite edition is blocked with error 5000, the same
     * as in mapEntity. No ipAddress or credentials are needed; only entityID and virtualType are.
     */
    public void unMapEntity(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isOPMLiteEdition) {
        	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition")));
            return;
        }
        String entityID=request.getParameter("entityID");
        if(entityID==null || "".equals(entityID) || !util.isNumber(entityID)){
            params.resp.prop.put("param","entityID");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        String virtualType=request.getParameter("virtualType");
        if(virtualType==null || "".equals(virtualType)){
            params.resp.prop.put("param","virtualType");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        if(virtualType.equals("VMware-VM") || virtualType.equals("VMware-Host")){
            Map result=VMwareUtil.getInstance().unMapEntity(Long.valueOf(entityID),virtualType);
            params.resp.sendResponse(response,util.mapToJSON(result));
        }
        else if(virtualType.equals("HyperV-VM")){
            Map result=HyperVUtil.getInstance().unMapEntity(Long.valueOf(entityID));
            params.resp.sendResponse(response,util.mapToJSON(result));
        }
        else if(virtualType.equals("Xen-VM")){
            Map result=XenUtil.getInstance().unMapEntity(Long.valueOf(entityID));
            params.resp.sendResponse(response,util.mapToJSON(result));
        }
        else if(virtualType.equals("Nutanix-Host") || virtualType.equals("Nutanix-VM")){
            Map result=NutanixUtil.getInstance().unMapEntity(Long.valueOf(entityID),virtualType);
            params.resp.sendResponse(response,util.mapToJSON(result));
        }else if(virtualType.contains("IPMI")){
            Map result=IPMIUtil.getInstance().unMapEntity(Long.valueOf(entityID));
            params.resp.sendResponse(response,util.mapToJSON(result));
        }
        else{
            params.resp.prop.put("param","virtualType");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
    }

    /**
     * Returns Hyper-V host or VM details by deviceName. The accepted entityType values are
     * "HyperV-Host" and "HyperV-VM", matched with case.
     */
    public void getHyperVDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null || "".equals(deviceName.trim())) {
            params.resp.prop.put("param", "deviceName");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        String entityType = request.getParameter("entityType");
        if (entityType == null || "".equals(entityType.trim())) {
            params.resp.prop.put("param", "entityType");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
        // This empty map is what gets sent when entityType is neither of the two Hyper-V values.
        Map hyperVMap = new HashMap();
        if (entityType.equals("HyperV-Host")) {
            hyperVMap = HyperVUtil.getInstance().getHyperVHostDetails(deviceName);
        } else if (entityType.equals("HyperV-VM")) {
            hyperVMap = HyperVUtil.getInstance().getHyperVVMDetails(deviceName);
        }
        params.resp.sendResponse(response, util.mapToJSON(hyperVMap));
    }

    /**
     * Lists the VMs on the Hyper-V host given by "name".
     */
    public void getHyperVVMDetails(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO != null && !"".equals(nameOfTheMO)) {
            long hostID = HyperVUtil.getInstance().getHyperVHostID(nameOfTheMO);
            // The host id is a primitive long here, so the only value that marks an unknown host
            // is -1.
            if (hostID != -1) {
                JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(HyperVUtil.getInstance().getHyperVVMListForHost(hostID));
                params.resp.sendResponse(params.response, jsonData.toString());
            } else {
                params.resp.prop.put("param", "name");
                params.resp.sendResponse(response,getResponseData(params.resp, 5009));
                return;
            }
        } else {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
            return;
        }
    }
}
